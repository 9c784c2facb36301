package com.tordefen.mobile.appframework.ui;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public interface CobraUIModule {
    public enum ModuleType {
        TYPE_ACTIVITY,          //module is composed by an Activity other than AppMain
        TYPE_FRAGMENT,          //module is composed by a fragment
    }

    public String getName();

    public ModuleType getType();

    public int getVersionCode();

    public String getVersionString();

    public Class getActivityClass();

    public MenuItem[] getMenuItems(Context context);

    public boolean hasWidget();

    public UIWidget getWidget();

    // moduli possono richiedere l'autorizzazione per richiedere API a COBRA SERVER
    public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges();

    // moduli possono richiedere che l'utente IMEI sia relativo a contratti di tipo contract_type
    public CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType();

    // moduli possono richiedere che l'utente IMEI sia relativo a device di tipo device_type
    public CobraServerLibrary.DEVICETYPE[] allowedDevicesType();

    public Fragment getFragment();
}
