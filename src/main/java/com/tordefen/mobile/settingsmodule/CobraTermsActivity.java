/*
 * Shows the app's terms text under the toolbar with the app logo and font. initViews runs only
 * after the view fields have been bound by the subclass in CobraTermsActivity_. The text is a
 * string resource looked up by the name held in appConfig().termsKey, falling back to a resource
 * named "terms", with the matching phrase replaced by the app name.
 */
package com.tordefen.mobile.settingsmodule;

import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.shared.logger.Logger;

public class CobraTermsActivity extends CobraBaseActivity {


    /**
     * These view fields are set by the subclass before initViews runs; initViews reads them
     * without null checks.
     */
    LinearLayout mainLayout;

    ImageView terms_applogo;

    TextView txtTerms_terms;

    public AppToolbar settings_logintoolbar;


    public void initViews() {

        settings_logintoolbar.configure(this,false);

        settings_logintoolbar.setTitle(getResources().getString(R.string.settings_toolbar_title));


        //Set the logo...
        terms_applogo.setImageBitmap(appConfig().getAppLogo());

        //Load correct terms
        String terms_key;

        int terms_id = 0;

        terms_key = appConfig().termsKey;
        // A null or empty key goes straight to "terms"; an unknown key such as "terms_xx" makes
        // getIdentifier return 0, which also falls back.
        if (terms_key != null && terms_key.length() > 0) {
            terms_id = getResources().getIdentifier(terms_key, "string", getApplicationContext().getPackageName());
            if (terms_id == 0) //R.string.terms
                terms_id = getResources().getIdentifier("terms", "string", getApplicationContext().getPackageName());
        } else
            terms_id = getResources().getIdentifier("terms", "string", getApplicationContext().getPackageName());

        // If neither name resolves, the text from the layout stays, but the font below is still
        // applied.
        if (terms_id != 0)
            try {
                String notTreatedTerms = getResources().getString(terms_id);

                // Replace MY CONNECTED CAR (case insensitive) with the app name
                notTreatedTerms = notTreatedTerms.replaceAll("(?i)MY\\s+CONNECTED\\s+CAR", appConfig().appName);

                txtTerms_terms.setText(notTreatedTerms);
            } catch (Exception e) {
                // Any failure is logged and the text is left unset; the method carries on and sets
                // the typeface.
                Logger.error("MCC",e,"Error");
            }

        Typeface tf = appLib.getAppFont();
        txtTerms_terms.setTypeface(tf);
    }




}
