/*
 * Describes the messages feature to the app framework through the CobraUIModule contract. It gives
 * a fixed name and version, the activity type with MessagesActivity_ as its screen, a new
 * MessagesFragment_ per request and one requested privilege for message access. The contract
 * filter, the device filter and the menu items are returned as null.
 */
package com.tordefen.mobile.messagesmodule;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class MessagesModule implements CobraUIModule {


    /**
     * getVersionString returns this value as is, and getVersionCode does the same with
     * VERSIONCODE.
     */
    public static final String VERSIONSTRING="0.0.1";
    public static final int VERSIONCODE=1;

    @Override
    public String getName() {
        return "MessagesModule";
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
    public boolean hasWidget() {
        return false;
    }

    @Override
    public UIWidget getWidget() {
        // Builds a new MessagesWidget on every call, so each caller gets its own separately cached
        // view.
        return new MessagesWidget();
    }

    @Override
    public ModuleType getType() {
        return ModuleType.TYPE_ACTIVITY;
    }

    @Override
    public Class getActivityClass() {
        return MessagesActivity_.class;
    }

    @Override
    public Fragment getFragment() {
        // Each call returns a new fragment instance with no arguments set.
        return new MessagesFragment_();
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
    public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {



        // A new array is built on each call, so a caller that changes it does not affect later
        // results.
        CobraServerLibrary.APP_PRIVILEGE[] privileges = {
                CobraServerLibrary.APP_PRIVILEGE.MOB_MESSAGE_ACCESS

        };

        return  privileges;
    }

    @Override
    public MenuItem[] getMenuItems(Context c) {
        return null;
    }


}
