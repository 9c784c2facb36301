/*
 * Hosts the passcode screen. buildView puts one PasscodeFragment_ into the passcode_container
 * view, tagged "passcode_fragment" so it can be found again.
 */
package com.tordefen.mobile.passcodemodule;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.tordefen.mobile.appframework.ui.CobraBaseActivity;

public class PasscodeActivity extends CobraBaseActivity {

		public void buildView() {

			FragmentManager fragmentManager = this.getSupportFragmentManager();
			// Lookup existing fragment
			Fragment fragment = fragmentManager.findFragmentByTag("passcode_fragment");
			// After recreation the fragment manager restores the tagged fragment, so adding only
			// when the lookup misses keeps a single fragment in the container.
			if (fragment == null) {
				// Add the passcode fragment to its container
				PasscodeFragment frg = new PasscodeFragment_();
				fragmentManager.beginTransaction().add(R.id.passcode_container, frg, "passcode_fragment").commit();
			}
		}
}
