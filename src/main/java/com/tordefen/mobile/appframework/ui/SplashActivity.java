package com.tordefen.mobile.appframework.ui;

import android.content.Intent;

import com.tordefen.mobile.shared.logger.Logger;

/** The launcher: once the app is configured, it hands on to the login module's activity. */
public class SplashActivity extends CobraBaseActivity {

    void startApp() {
        if (!appLib.isConfigured()) {
            Logger.error("SplashActivity", "The application is not configured");
            finish();
            return;
        }
        try {
            CobraUIModule loginModule = appLib.getModuleWithName(appConfig().getLoginModuleName());
            startActivity(new Intent(this, loginModule.getActivityClass()));
        } catch (Exception e) {
            Logger.error("SplashActivity", e, "Login module not available");
        }
        finish();
    }
}
