/*
 * Describes the dashboard to the framework as a CobraUIModule of activity type, with a new
 * DashboardFragment_ as its screen. hasWidget reports false, matching the null widget. The allowed
 * device and contract types, the requested privileges, the activity class and the menu items are
 * all returned as null.
 */
package com.tordefen.mobile.dashboardmodule;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class DashboardModule implements CobraUIModule {

    public static final String VERSIONSTRING = "0.0.1";
    public static final int VERSIONCODE = 1;

    @Override
    public String getName() {
        return "DashboardModule";
    }

    @Override
    public String getVersionString() {
        return VERSIONSTRING;
    }

    @Override
    public int getVersionCode() {
        return VERSIONCODE;
    }

    @Override
    public boolean hasWidget() {
        return false;
    }

    @Override
    public ModuleType getType() {
        return ModuleType.TYPE_ACTIVITY;
    }

    @Override
    public Fragment getFragment() {
        // Returns a fresh fragment on each call; it is built without FragmentBuilder_, so it
        // carries no arguments.
        return new DashboardFragment_();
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
    public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {
        return null;
    }

    @Override
    public Class getActivityClass() {
        return null;
    }

    @Override
    public UIWidget getWidget() {
        return null;
    }

    @Override
    public MenuItem[] getMenuItems(Context ctx) {
        return null;
    }
}
