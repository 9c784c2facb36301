/*
 * Registers the special-modes feature with the app framework as an activity-type module that has a
 * dashboard widget. The framework can ask it for the activity class to launch, a new widget, menu
 * entries, version data and the privileges it requests. It supplies no fragment and returns null
 * for allowed contract and device types.
 */
package com.tordefen.mobile.specialmodesmodule;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary.APP_PRIVILEGE;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary.CONTRACT_TYPE;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary.DEVICETYPE;

public class SpecialModesModule implements CobraUIModule {
	
	public static final String VERSIONSTRING = "0.0.2";
	public static final int VERSIONCODE = 2;


	public SpecialModesModule() {
		
	}

	public ModuleType getType() {
		return ModuleType.TYPE_ACTIVITY;
	}

	public boolean hasWidget() {
		return true;
	}

	/**
	 * Each call makes a fresh widget with no view yet; getView must be called on it before
	 * updateWidgetView has any effect.
	 */
	public UIWidget getWidget() {
		return new SpecialModesWidget();
	}

	public Class getActivityClass() {
		// Points at the binding subclass, since only it binds the toolbar and calls initViews.
		return SpecialModesActivity_.class;
	}

	public Fragment getFragment() {
		return null;
	}

	public MenuItem[] getMenuItems(Context context) {
		
		// The menu icon is a text drawable drawn in the app's icon font and primary color; one
		// ImageView instance is passed to the main item and to all three sub-items.
		TextDrawable compactTextDrawable = new TextDrawable(context);
        Typeface typeface = CobraAppLib_.getInstance_(null).getAppIconsFont();
        compactTextDrawable.setTypeface(typeface);
        compactTextDrawable.setText("w");
        compactTextDrawable.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());
        ImageView iv = new ImageView(context);
        iv.setScaleType(ScaleType.FIT_CENTER);
        iv.setImageDrawable(compactTextDrawable);
		
        int menuItem_level = 1;
        boolean menuItem_enabled = true;
        boolean menuItem_visible = true;
        
        
		// The top-level entry is at level 1, enabled and visible, identified by getName and
		// labeled with the module's title string.
		MenuItem mainMenuItem = new MenuItem(getName(), CobraAppLib_.getInstance_(null).context.getString(R.string.title),iv, null, menuItem_enabled, menuItem_visible, menuItem_level);
		
		menuItem_level = 2;
		// Level 2 marks sub-entries; all three share the main item's name, title and icon view.
		MenuItem[] submenu = new MenuItem[] {
			new MenuItem(getName(), CobraAppLib_.getInstance_(null).context.getString(R.string.title),iv, null, menuItem_enabled, menuItem_visible, menuItem_level),
			new MenuItem(getName(), CobraAppLib_.getInstance_(null).context.getString(R.string.title),iv, null, menuItem_enabled, menuItem_visible, menuItem_level),
			new MenuItem(getName(), CobraAppLib_.getInstance_(null).context.getString(R.string.title),iv, null, menuItem_enabled, menuItem_visible, menuItem_level)
		};
		
		mainMenuItem.setSubMenuItems(submenu);
		
		menuItem_level = 1;
		return new MenuItem[] {
			mainMenuItem,
		};
	}

	public String getName() {
		return "SpecialModesModule";
	}

	public String getVersionString() {
		return VERSIONSTRING;
	}

	public int getVersionCode() {
		return VERSIONCODE;
	}

	public APP_PRIVILEGE[] requestedPrivileges() {
		// Four privileges are requested: special modes in general, garage mode, transport mode and
		// forced unset.
		return new APP_PRIVILEGE[] {APP_PRIVILEGE.MOB_SPECIAL_MODES, APP_PRIVILEGE.MOB_GARAGE_MODE, APP_PRIVILEGE.MOB_TRANSPORT_MODE,
                                    APP_PRIVILEGE.MOB_SM_FORCE_UNSET};
	}
	
	public CONTRACT_TYPE[] allowedContractsType() {
		return null;
	}

	public DEVICETYPE[] allowedDevicesType() {
		return null;
	}

}
