/*
 * Registers the driving behaviour feature with the app framework as an activity-type
 * CobraUIModule. It names DrivingBehaviourActivity_ as the screen to open and creates a new
 * DrivingBehaviourWidget on each getWidget call. It builds one menu entry whose icon and title
 * follow the shared CobraAppLib_ configuration. Version, privilege, contract and device queries
 * return fixed values.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class DrivingBehaviourModule implements CobraUIModule {

	/**
	 * Returned by getVersionCode; VERSIONSTRING is its readable form returned by getVersionString.
	 */
	public static final int VERSIONCODE = 1;

	public static final String VERSIONSTRING = "0.0.1";


	public DrivingBehaviourModule() {
	}

	@Override
	public Class getActivityClass()
	{
		return DrivingBehaviourActivity_.class;
	}

	@Override
	public String getName()
	{
		return "DrivingBehaviourModule";
	}

	@Override
	public boolean hasWidget()
	{
		return true;
	}

	@Override
	public Fragment getFragment()
	{
		// No fragment is supplied because getType reports TYPE_ACTIVITY and the screen comes from
		// getActivityClass.
		return null;
	}

	@Override
	public CobraUIModule.ModuleType getType()
	{
		return CobraUIModule.ModuleType.TYPE_ACTIVITY;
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
	public UIWidget getWidget() {
		// Each call creates a new widget, and every widget registers itself on the default
		// EventBus in its constructor.
		return new DrivingBehaviourWidget();
	}

	@Override
	public MenuItem[] getMenuItems(Context context)
	{
		// The icon is the glyph "f" drawn in the app icon font and tinted with the configured
		// primary color.
		TextDrawable iconDrawable = new TextDrawable(context);
		iconDrawable.setTypeface(CobraAppLib_.getInstance_(null).getAppIconsFont());
		iconDrawable.setText("f");
		iconDrawable.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());

		ImageView iconView = new ImageView(context);
		iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iconView.setImageDrawable(iconDrawable);

		// Later checks override earlier ones, so a bike app with pay-per-use mode enabled ends up
		// with payperuse_title.
		String menuItemText = CobraAppLib_.context.getString(R.string.db_title);
		// app type 2 uses the bike title
		if (CobraAppLib_.getInstance_(null).getAppConfig().appType == AppConfiguration.APP_TYPE_BIKE)
		{
			menuItemText = CobraAppLib_.context.getString(R.string.db_title_bike);
		}

		if (CobraAppLib_.getInstance_(null).getAppConfig().enablePayPerUseMode == true) {
			menuItemText = context.getString(R.string.payperuse_title);
		}

		// Returns a single entry keyed by getName(), so the framework can match the entry to this
		// module.
		return new MenuItem[]{new MenuItem(getName(), menuItemText, iconView, null, true, true, 1)};
	}


	@Override
	public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges()
	{
		// Demo mode and normal mode both request only MOB_DRIVING_BEHAVIOR.
		if (CobraAppLib_.getInstance_(null).getServerLib().isDemoMode()) {
			CobraServerLibrary.APP_PRIVILEGE priv[] = {CobraServerLibrary.APP_PRIVILEGE.MOB_DRIVING_BEHAVIOR};
			return priv;
		}


		CobraServerLibrary.APP_PRIVILEGE priv[] = {CobraServerLibrary.APP_PRIVILEGE.MOB_DRIVING_BEHAVIOR};
		return priv;
	}

	@Override
	public CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType()
	{
		if (CobraAppLib_.getInstance_(null).getServerLib().isDemoMode()) {
		}

		return null;
	}

	@Override
	public CobraServerLibrary.DEVICETYPE[] allowedDevicesType() {
		return null;
	}
}
