/*
 * Describes the security feature to the app framework as a CobraUIModule. It opens through
 * SecurityActivity_, provides a SecurityWidget and no fragment, and adds one menu entry with an
 * icon-font glyph. It also reports its name and version and lists the server privileges it
 * requests.
 */
package com.tordefen.mobile.securitymodule;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class SecurityModule implements CobraUIModule{
    /**
     * Returned by getVersionCode; VERSIONSTRING is its readable form for getVersionString.
     */
    public static final int VERSIONCODE=1;
    public static final String VERSIONSTRING="0.0.1";

    @Override
    public Class getActivityClass() {
        return SecurityActivity_.class;
    }

    @Override
    public Fragment getFragment() {
        // Returns no fragment; getType reports TYPE_ACTIVITY and getActivityClass names
        // SecurityActivity_.
        return null;
    }

    @Override
    public UIWidget getWidget() {
        return new SecurityWidget();
    }

    @Override
    public boolean hasWidget() {
        return true;
    }

    @Override
    public ModuleType getType() {
        return ModuleType.TYPE_ACTIVITY;
    }

    @Override
    public MenuItem[] getMenuItems(Context ctx) {
        // The icon is text drawn in the app's icon font and primary color, then scaled to fit the
        // ImageView.
        TextDrawable menuIcon = new TextDrawable(ctx);
        menuIcon.setTypeface(CobraAppLib_.getInstance_(ctx).getAppIconsFont());
        menuIcon.setText("h");
        menuIcon.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());
        ImageView menuItemImage=new ImageView(ctx);
        menuItemImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        menuItemImage.setImageDrawable(menuIcon);

        // A single entry; its first argument is getName(), the same string this module reports as
        // its name.
        return new MenuItem[]{
                new MenuItem(
                        getName(),
                        ctx.getString(R.string.sec_widget_title),
                        menuItemImage,
                        null,
                        true,true,1
                )
        };
    }

    @Override
    public String getName() {
        return "SecurityModule";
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
    public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {
        // A fresh array is built on each call, so no caller can alter a list shared with another.
        return new CobraServerLibrary.APP_PRIVILEGE[]{
                CobraServerLibrary.APP_PRIVILEGE.MOB_ACTIVATE_HORN,
                CobraServerLibrary.APP_PRIVILEGE.MOB_DOOR_LOCK,
                CobraServerLibrary.APP_PRIVILEGE.MOB_ENGINE_LOCK
        };
    }

    @Override
    public CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType() {
        // Returns a new empty array rather than null, so callers can iterate without a null check;
        // allowedDevicesType does the same.
        return new CobraServerLibrary.CONTRACT_TYPE[0];
    }

    @Override
    public CobraServerLibrary.DEVICETYPE[] allowedDevicesType() {
        return new CobraServerLibrary.DEVICETYPE[0];
    }
}
