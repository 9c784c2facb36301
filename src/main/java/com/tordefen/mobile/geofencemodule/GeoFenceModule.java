/*
 * Registers the geofence feature with the app framework as an activity-type module that opens
 * GeoFenceActivity_, requests the MOB_FENCE privilege, supplies a GeoFenceWidget and one menu
 * entry. The entry's icon is an ImageView showing a character in the app icons font, tinted with
 * the configured primary color, and its title comes from a string resource.
 */
package com.tordefen.mobile.geofencemodule;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class GeoFenceModule implements CobraUIModule {

    public static final String VERSIONSTRING = "0.0.1";
    public static final int VERSIONCODE = 1;

    @Override
    public Class getActivityClass() {
        return GeoFenceActivity_.class;
    }

    @Override
    public ModuleType getType() {
        // Being an activity module goes with getActivityClass returning a class and getFragment
        // returning null.
        return ModuleType.TYPE_ACTIVITY;
    }

    @Override
    public Fragment getFragment() {
        return null;
    }

    @Override
    public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {
        return new CobraServerLibrary.APP_PRIVILEGE[]{CobraServerLibrary.APP_PRIVILEGE.MOB_FENCE};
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
    public String getName() {
        return "GeoFenceModule";
    }

    @Override
    public int getVersionCode() {
        // Returns the literal 1, which matches VERSIONCODE only because both are 1.
        return 1;
    }

    @Override
    public String getVersionString() {
        return VERSIONSTRING;
    }

    @Override
    public boolean hasWidget() {
        return true;
    }

    @Override
    public UIWidget getWidget() {
        // A new widget instance is returned on every call.
        return new GeoFenceWidget();
    }

    @Override
    public MenuItem[] getMenuItems(Context context) {
        TextDrawable iconDrawable = new TextDrawable(context);
        iconDrawable.setTypeface(CobraAppLib_.getInstance_(null).getAppIconsFont());
        // The icon is a text glyph, so the shape comes from the icons font set on the line above.
        iconDrawable.setText("s");
        iconDrawable.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());

        ImageView imgView = new ImageView(context);
        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgView.setImageDrawable(iconDrawable);

        // The entry's key is getName(), the same name the module reports to the framework.
        return new MenuItem[]{
                new MenuItem(getName(), CobraAppLib_.context.getString(R.string.geofence_title_activity_geofence), imgView, null, true, true, 1),
        };
    }
}
