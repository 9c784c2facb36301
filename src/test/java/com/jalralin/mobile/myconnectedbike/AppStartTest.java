/*
 * Robolectric tests of app start-up and logging. The first checks the application class and its
 * configuration, then builds the splash activity and expects it to start LoginActivity_ and
 * finish. The second checks that the default log level drops debug lines and keeps info lines.
 */
package com.jalralin.mobile.myconnectedbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.SplashActivity_;
import com.tordefen.mobile.loginmodule.LoginActivity_;
import com.tordefen.mobile.shared.logger.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startConfiguresTheAppAndTheSplashHandsOnToTheLoginActivity() {
        // Robolectric instantiates the application class named in the manifest.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyConnectedBike_);
        CobraAppLib_ appLib = CobraAppLib_.getInstance_(RuntimeEnvironment.getApplication());
        assertTrue(appLib.isConfigured());
        // Only the value 2 of appType is checked here.
        assertEquals(2, appLib.getAppConfig().appType);

        // setup() drives the activity through create, start and resume.
        ActivityController<SplashActivity_> splash = Robolectric.buildActivity(SplashActivity_.class).setup();

        // This requires the splash screen to have started its next activity by the time setup
        // returns.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity_.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void atTheDefaultLevelInfoIsLoggedAndDebugIsNot() {
        Logger.debug("LevelTest", "a debug line");
        Logger.info("LevelTest", "an info line");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("LevelTest");
        // Exactly one entry for the tag, so the debug line must not reach the log while the info
        // line does.
        assertEquals(1, logs.size());
        assertEquals("an info line", logs.get(0).msg);
    }
}
