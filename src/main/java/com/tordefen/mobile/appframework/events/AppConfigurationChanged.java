/*
 * Event object carrying a replacement app configuration, which subscribers read through
 * getNewAppConfig; only the two-argument constructor sets a source, so it stays null otherwise.
 */
package com.tordefen.mobile.appframework.events;

import com.tordefen.mobile.appframework.AppConfiguration;

public class AppConfigurationChanged extends AppEvent {

    private AppConfiguration newAppConfig;

    public AppConfigurationChanged() {
    }

    public AppConfigurationChanged(Object source, AppConfiguration newAppConfig) {
        super(source);
        this.newAppConfig = newAppConfig;
    }

    public AppConfigurationChanged(AppConfiguration newAppConfig) {
        this.newAppConfig = newAppConfig;
    }

    public AppConfiguration getNewAppConfig() {
        return newAppConfig;
    }
}
