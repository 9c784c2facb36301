/*
 * Registers the trip report feature with the app framework: it declares an activity-type module
 * opened through TripReportActivity_, provides a TripReportWidget, and adds one menu entry. The
 * entry's icon is a glyph from the app's icon font, tinted with the configured primary color.
 * Access requires the MOB_TRIP_REPORT privilege.
 */
package com.tordefen.mobile.tripreportmodule;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class TripReportModule implements CobraUIModule {

    public static final int VERSIONCODE = 1;
    public static final String VERSIONSTRING = "0.0.1";

    @Override
    public String getName() {
        return "TripReportModule";
    }
    
    @Override
    public int getVersionCode()
    {
        return VERSIONCODE;
    }

    @Override
    public String getVersionString()
    {
        return VERSIONSTRING;
    }
    
    @Override
    public CobraUIModule.ModuleType getType()
    {
        return ModuleType.TYPE_ACTIVITY;
    }

    @Override
    public Class getActivityClass()
    {
        // The subclass with view binding is returned, not TripReportActivity, so the screen opens
        // with its views wired.
        return TripReportActivity_.class;
    }
    
    @Override
    public boolean hasWidget() {
        return true;
    }

    @Override
    public UIWidget getWidget()
    {
        // Each call creates a new widget instance.
        return new TripReportWidget();
    }

    @Override
    public Fragment getFragment() {
        // No fragment, because getType declares this module as an activity.
        return null;
    }

    @Override
    public MenuItem[] getMenuItems(Context context)
    {
        // Menu icon is a glyph from the app's icon font
        TextDrawable vehicleIcon = new TextDrawable(context);
        vehicleIcon.setTypeface(CobraAppLib_.getInstance_(null).getAppIconsFont());
        vehicleIcon.setText("l");
        vehicleIcon.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());

        // A new ImageView is built for the given context on each call, so menu items are not
        // shared between contexts.
        ImageView iconWidget = new ImageView(context);
        iconWidget.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconWidget.setImageDrawable(vehicleIcon);
        
        // The first argument is the module name, which ties the entry to this module; the title
        // comes from the app-wide context, not the context passed in.
        return new MenuItem[]{new MenuItem(getName(), CobraAppLib_.context.getString(R.string.tripreport_widget_title), iconWidget, null, true, true, 1)};
    }

    @Override
    public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges()
    {
        return new CobraServerLibrary.APP_PRIVILEGE[]
                {
                    CobraServerLibrary.APP_PRIVILEGE.MOB_TRIP_REPORT
                };
    }

    @Override
    public CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType() {
        return null;
    }

    @Override
    public CobraServerLibrary.DEVICETYPE[] allowedDevicesType() {
        return null;
    }

}
