/*
 * Registers the passcode screen with the app framework as an activity-type module that opens
 * PasscodeActivity_. It reports version code 0 and a null version string, and offers no widget,
 * fragment or menu items.
 */
package com.tordefen.mobile.passcodemodule;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class PasscodeModule implements CobraUIModule {

	@Override
	public String getName() {

		return "PasscodeModule";
	}

	@Override
	public int getVersionCode() {

		return 0;
	}

	@Override
	public String getVersionString() {

		// Returns null, unlike OBDWizardModule, which returns a version string.
		return null;
	}

	@Override
	public boolean hasWidget() {
		return false;
	}

	@Override
	public UIWidget getWidget() {

		return null;

	}

	@Override
	public Class getActivityClass() {
		// Points at PasscodeActivity_, the subclass that sets the layout and triggers buildView.
		return PasscodeActivity_.class;
	}

	@Override
	public ModuleType getType() {
		return ModuleType.TYPE_ACTIVITY;
	}
	@Override
	public Fragment getFragment() {

		return null;
	}

	@Override
	public MenuItem[] getMenuItems(Context context) {

		// Returns null rather than an empty array, so callers receive no menu list at all.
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
	public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {
		return null;
	}
}
