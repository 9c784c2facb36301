/*
 * Hosts the login screen. buildView adds a LoginFragment_ to login_container under the tag
 * login_fragment only if none exists, so recreating the activity adds no second copy.
 */
package com.tordefen.mobile.loginmodule;

import androidx.fragment.app.FragmentManager;

import com.tordefen.mobile.appframework.ui.CobraBaseActivity;

public class LoginActivity extends CobraBaseActivity {

	public void buildView() {

		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentByTag("login_fragment") == null) {
			fm.beginTransaction()
					.add(R.id.login_container, new LoginFragment_(), "login_fragment")
					.commit();
		}

	}

}
