/*
 * Registers the car-finder feature with the app framework as an activity-type module. It launches
 * CarFinderActivity_, offers no widget or fragment, exposes one menu item and requests the
 * find-my-car privilege. getMenuItems builds the item's icon from the app icon font and primary
 * colour, and picks the title by app type.
 */
package com.tordefen.mobile.carfindermodule;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class CarFinderModule implements CobraUIModule {

    /**
     * Reported through getVersionString, with VERSIONCODE through getVersionCode; both should
     * change together.
     */
    public final static String VERSIONSTRING = "0.0.1";
    public final static int VERSIONCODE = 1;


    @Override
    public boolean hasWidget() {
        return false;
    }

    @Override
    public UIWidget getWidget() {
        return null;
    }

    @Override
    public ModuleType getType() {
        return ModuleType.TYPE_ACTIVITY;
    }

    @Override
    public Class getActivityClass() {
        // Points at the subclass that carries the view and thread wiring, not at CarFinderActivity
        // itself.
        return CarFinderActivity_.class;
    }

    @Override
    public Fragment getFragment() {
        return null;
    }

    @Override
    public String getName() {
        // Yields "CarFinderModule", the name that getMenuItems passes to the menu item.
        return CarFinderModule.class.getSimpleName();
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
    public MenuItem[] getMenuItems(Context context) {

        // The icon is a glyph drawn as text, so its appearance depends on the font returned by
        // getAppIconsFont.
        TextDrawable icon = new TextDrawable(context);
        icon.setTypeface(CobraAppLib_.getInstance_(null).getAppIconsFont());
        icon.setText("n");
        icon.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageDrawable(icon);
        // Shifts the glyph down by 1 dp, converted to pixels for the device's density.
        imageView.setPadding(0,Utils.dpToPx(1,context.getResources()),0,0);

        // Default title; it is replaced below for bike apps.
        String title = CobraAppLib_.context.getString(R.string.title_activity_carfinder);
        // app type 2 uses the bike title
        if (CobraAppLib_.getInstance_(null).getAppConfig().appType == AppConfiguration.APP_TYPE_BIKE) {
            title = CobraAppLib_.context.getString(R.string.title_activity_carfinder_bike);
        }
        // Built with this module's name so the entry is tied to this module.
        MenuItem item = new MenuItem(this.getName(), title, imageView, null, true, true, 1);

        // Always exactly one entry.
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
    public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {
        // MOB_FIND_MY_CAR_ACCESS is the only privilege requested.
        return new CobraServerLibrary.APP_PRIVILEGE[]{CobraServerLibrary.APP_PRIVILEGE.MOB_FIND_MY_CAR_ACCESS};
    }
}
