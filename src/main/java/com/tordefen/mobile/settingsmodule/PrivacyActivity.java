/*
 * Shows a privacy screen: a toolbar, an optional app logo and a title and body whose resource key
 * names can be overridden by the app configuration. The view fields are bound by the subclass
 * before initViews is called.
 */
package com.tordefen.mobile.settingsmodule;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;

public class PrivacyActivity
    extends CobraBaseActivity
{

    LinearLayout mainLayout;

    ImageView privacy_applogo;

    TextView txtPrivacy_privacy;

    TextView titlePrivacy_privacy;

    /**
     * Must be bound before initViews runs, since it is used without a null check, unlike the logo.
     */
    public AppToolbar settings_logintoolbar;

    public void initViews() {
        settings_logintoolbar.configure(this, false);
        settings_logintoolbar.setTitle(getResources().getString(R.string.settings_toolbar_title));

        if (privacy_applogo != null) {
            privacy_applogo.setImageBitmap(appConfig().getAppLogo());
        }

        txtPrivacy_privacy.setTypeface(appLib.getAppFont());
        // Default key names; a non-empty configuration string replaces each one, and a null or
        // empty one keeps the default.
        String privacyTitleString =   "privacy_title";
        String privacyTxtString="privacy_text";

        // The try covers the config reads and both setText calls; an exception there is caught and
        // ignored, leaving any text not yet set unchanged.
        try {
        if (appConfig().privacy_title_string!=null && appConfig().privacy_title_string.length()>0)
            privacyTitleString = appConfig().privacy_title_string;
        if (appConfig().privacy_txt_string!=null && appConfig().privacy_txt_string.length() > 0)
            privacyTxtString = appConfig().privacy_txt_string;
            titlePrivacy_privacy.setText(Utils.getString(privacyTitleString));
            txtPrivacy_privacy.setText(Utils.getString(privacyTxtString));


        } catch (Exception e){
        }
    }

}
