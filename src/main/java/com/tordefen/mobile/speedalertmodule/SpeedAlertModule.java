/*
 * Registers the speed alert feature with the app framework as a CobraUIModule. It supplies a
 * widget, one menu entry, the MOB_FENCE privilege it requests, and SpeedAlertActivity_ as the
 * screen to open. It declares itself an activity-type module with no fragment. The menu entry is
 * built with getName() as its first argument, so changing the name changes both.
 */
package com.tordefen.mobile.speedalertmodule;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class SpeedAlertModule implements CobraUIModule {
    /**
     * Reported through getVersionCode and getVersionString.
     */
    public static final int VERSIONCODE = 2;
    public static final String VERSIONSTRING = "0.0.2";

    @Override
    public boolean hasWidget() {
        return true;
    }

    @Override
    public UIWidget getWidget() {
        return new SpeedAlertWidget();
    }

    @Override
    public String getName() {
        return "SpeedAlertModule";
    }

    @Override
    public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {
        return new CobraServerLibrary.APP_PRIVILEGE[]{CobraServerLibrary.APP_PRIVILEGE.MOB_FENCE};
    }

    @Override
    public MenuItem[] getMenuItems(Context context) {
        // The icon is a one-character TextDrawable in the app's icon font, coloured with the
        // primary colour and scaled to fit an ImageView.
        TextDrawable icon = new TextDrawable(context);
        icon.setTypeface(CobraAppLib_.getInstance_(null).getAppIconsFont());
        icon.setText("O");
        icon.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());
        ImageView iconImg = new ImageView(context);
        iconImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconImg.setImageDrawable(icon);

        return new MenuItem[]{
                new MenuItem(getName(), context.getString(R.string.speed_alert_title), iconImg, null,
                        true, true, 1)
        };
    }

    @Override
    public Fragment getFragment() {
        // No fragment is offered; getType reports an activity module, and getActivityClass gives
        // the screen instead.
        return null;
    }

    @Override
    public Class getActivityClass() {
        return SpeedAlertActivity_.class;
    }

    @Override
    public int getVersionCode() {
        return VERSIONCODE;
    }

    @Override
    public String getVersionString() {
        return VERSIONSTRING;
    }

    @Override
    public ModuleType getType() {
        return ModuleType.TYPE_ACTIVITY;
    }

    @Override
    public CobraServerLibrary.DEVICETYPE[] allowedDevicesType() {
        return null;
    }

    @Override
    public CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType() {
        return null;
    }
}
