/*
 * Describes the account feature to the framework's module list: an activity module that opens
 * AccountActivity_. It has no fragment and no widget, and its privilege, contract type and device
 * type lists are returned as null. getMenuItems builds its single menu entry: the glyph "a" in the
 * app icons font, tinted with the primary colour, shown in a fit-centre ImageView and titled with
 * the account screen title.
 */
package com.tordefen.mobile.accountmodule;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class AccountModule implements CobraUIModule {

    public static final int VERSIONCODE = 1;
    public static final String VERSIONSTRING = "0.0.1";

    @Override
    public String getName() {
        // Matches the "AccountModule" entry in the app's list of available modules.
        return "AccountModule";
    }

    @Override
    public Fragment getFragment() {
        return null;
    }

    @Override
    public CobraUIModule.ModuleType getType() {
        return ModuleType.TYPE_ACTIVITY;
    }

    @Override
    public Class getActivityClass() {
        return AccountActivity_.class;
    }

    @Override
    public boolean hasWidget() {
        return false;
    }

    @Override
    public UIWidget getWidget() {
        return null;
    }

    @Override
    public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {
        return null;
    }

    @Override
    public MenuItem[] getMenuItems(Context ctx) {
        TextDrawable textDrawable = new TextDrawable(ctx);
        // Reads the framework singleton through getInstance_(null); both the font and the primary
        // colour come from its current configuration.
        textDrawable.setTypeface(CobraAppLib_.getInstance_(null).getAppIconsFont());
        textDrawable.setText("a");
        textDrawable.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());

        ImageView mIconView = new ImageView(ctx);
        mIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mIconView.setImageDrawable(textDrawable);

        // The item is named after the module, which ties the menu entry to this module.
        MenuItem item = new MenuItem(getName(), ctx.getString(R.string.title_activity_account),
                mIconView, null, true, true, 1);

        return new MenuItem[]{item};
    }

    @Override
    public CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType() {
        return null;
    }

    @Override
    public CobraServerLibrary.DEVICETYPE[] allowedDevicesType() {
        return null;
    }

    @Override
    public int getVersionCode() {
        return VERSIONCODE;
    }

    @Override
    public String getVersionString() {
        return VERSIONSTRING;
    }
}
