/*
 * Opens the Google Maps terms page in a WebView under the settings toolbar, and closes when any
 * options item is chosen. initViews expects the subclass to have bound both view fields.
 */
package com.tordefen.mobile.settingsmodule;

import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;

public class GoogleTermsActivity extends CobraBaseActivity {

    public AppToolbar settings_logintoolbar;
	/**
	 * Bound by the subclass before initViews; initViews uses it without a null check.
	 */
	WebView google_webview;
	public void initViews() {
		settings_logintoolbar.configure(this,false);
		settings_logintoolbar.setTitle(getResources().getString(R.string.settings_toolbar_title));

		
		String locale =Prefs.getAppPrefs().getAppLanguage();
		if (locale != null) {
			locale.isEmpty();
		}

	
			// Setting a WebViewClient keeps page navigation inside this WebView instead of handing
			// links to another app.
			google_webview.setWebViewClient(new WebViewClient());


		google_webview.loadUrl("https://www.google.com/help/terms_maps/");
	
	}

	 @Override  
	 public boolean onOptionsItemSelected(MenuItem item) {

		 // Every menu item, including toolbar navigation, finishes the activity before the base
		 // handling runs.
		 finish();
		 return super.onOptionsItemSelected(item);
	 }
	
}
