/*
 * Registers a module named "NavigationModule" with the app framework as an activity-type module
 * that opens MainActivity_. It supplies no fragment, widget, menu items, privileges or device and
 * contract restrictions; each of those getters returns null rather than an empty array.
 */
package com.tordefen.mobile.navigationmodule;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class NavigationModule implements CobraUIModule {

    /**
     * Read back through getVersionCode and getVersionString; the number and the string are kept in
     * step by hand.
     */
    public static final int VERSIONCODE = 1;
    public static final String VERSIONSTRING = "0.0.1";

    @Override
    public Fragment getFragment() {
        return null;
    }

    @Override
    public String getName() {
        return "NavigationModule";
    }

    @Override
    public ModuleType getType() {
        // TYPE_ACTIVITY pairs with getActivityClass below; getFragment returns null for this type.
        return ModuleType.TYPE_ACTIVITY;
    }

    @Override
    public UIWidget getWidget() {
        return null;
    }

    @Override
    public boolean hasWidget() {
        // Reports false to match getWidget returning null.
        return false;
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
        // Callers receive null, not an empty array, here and in getMenuItems, allowedDevicesType
        // and allowedContractsType.
        return null;
    }

    @Override
    public MenuItem[] getMenuItems(Context context) {
        return null;
    }

    @Override
    public CobraServerLibrary.DEVICETYPE[] allowedDevicesType() {
        return null;
    }

    @Override
    public CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType() {
        return null;
    }

    @Override
    public Class getActivityClass() {
        return MainActivity_.class;
    }

}
