/*
 * Exercises the security screen's vehicle commands against the demo sign-in: disarming with its
 * countdown, the horn-and-lights button and the engine lock switch. Each test signs in, passing
 * either null or the name of one command, then registers itself on the default EventBus to collect
 * the names of modules that report updated data, and builds the activity. The After method hands
 * the controller and this subscriber to the shared close helper. Assertions compare what the views
 * show with the demo contract's flags, a stored rearm time and, for the engine lock, the text of a
 * freshly built widget.
 */
package com.tordefen.mobile.securitymodule;

import static com.tordefen.mobile.VehicleCommandsTestSupport.demoContract;
import static com.tordefen.mobile.VehicleCommandsTestSupport.signInDemo;
import static com.tordefen.mobile.DemoSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.tordefen.mobile.VehicleCommandsTestSupport;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.events.ModuleDataUpdatedEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class SecurityFragmentTest {

    private ActivityController<SecurityActivity_> controller;
    private SecurityActivity_ activity;
    /**
     * Holds the names from every ModuleDataUpdatedEvent received while registered; the tests check
     * that "SecurityModule" is among them.
     */
    private final List<String> updatedModules = new ArrayList<String>();

    /**
     * Public and named onEvent because greenrobot EventBus finds handler methods by that name.
     */
    public void onEvent(ModuleDataUpdatedEvent event) {
        updatedModules.add(event.moduleName);
    }

    private void open(String failingCommand) throws Exception {
        // Sign-in runs before registering and building the activity, so the screen opens on the
        // demo contract; the failure test passes "setEngineLock" here and the others pass null.
        signInDemo(failingCommand);
        EventBus.getDefault().register(this);
        controller = Robolectric.buildActivity(SecurityActivity_.class).setup();
        activity = controller.get();
    }

    /**
     * After runs even when a test fails, so the controller and this subscriber always reach the
     * close helper before the next test.
     */
    @After
    public void close() {
        VehicleCommandsTestSupport.close(controller, this);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void disarmCountsDownAndRearmStopsIt() throws Exception {
        open(null);
        final Button disarm = activity.findViewById(R.id.disarm_button);
        final View progress = activity.findViewById(R.id.disarm_progressbar_container);
        assertEquals(activity.getString(R.string.sec_disarm_start), disarm.getText().toString());

        disarm.performClick();
        await(() -> progress.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.sec_disarm_stop), disarm.getText().toString());
        // The countdown text must start with "04:", and the stored rearm time must lie more than 4
        // × 60 × 1000 = 240000 ms ahead.
        assertTrue(text(R.id.disarm_remaining_time_text).startsWith(activity.getString(R.string.security_remaining_time) + " 04:"));
        // The key is "system_rearm_expire_time" followed by the contract id, so each contract
        // keeps its own rearm time.
        long rearm = Prefs.getAppPrefs().getLong("system_rearm_expire_time" + demoContract().contractId, 0L);
        assertTrue(rearm > System.currentTimeMillis() + 4 * 60 * 1000L);
        assertFalse(demoContract().systemArmed);

        disarm.performClick();
        await(() -> activity.getString(R.string.sec_disarm_start).equals(disarm.getText().toString()) && disarm.isEnabled());
        assertEquals(View.GONE, progress.getVisibility());
        // Stopping stores 0; the default of -1 passed here tells a cleared value apart from a
        // missing key.
        assertEquals(0L, Prefs.getAppPrefs().getLong("system_rearm_expire_time" + demoContract().contractId, -1L));
        assertTrue(demoContract().systemArmed);
        assertTrue(updatedModules.contains("SecurityModule"));
    }

    @Test
    public void hornAndLightsRunsTheSequence() throws Exception {
        open(null);
        final Button horn = activity.findViewById(R.id.dissuasion_button);
        // With the default config the engine disclaimer is hidden; the engine lock test turns it
        // on.
        assertEquals(View.GONE, activity.findViewById(R.id.containerEngineDisclaimer).getVisibility());

        horn.performClick();
        await(() -> activity.getString(R.string.sec_dissuasion_progress).equals(horn.getText().toString()));
        assertTrue(horn.isEnabled());
    }

    @Test
    public void engineLockGoesOnAndOffAndTheWidgetFollows() throws Exception {
        // The flag is set before the activity is built, since the test expects the disclaimer to
        // be visible as soon as the screen opens.
        CobraAppLib_.getInstance_(null).getAppConfig().showDisclamerEngine = true;
        open(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.containerEngineDisclaimer).getVisibility());
        final SwitchCompat engine = activity.findViewById(R.id.engineSwitch);
        assertFalse(engine.isChecked());

        engine.performClick();
        await(() -> engine.isEnabled() && activity.getString(R.string.sec_engine_enabled).equals(text(R.id.engineDisableText)));
        assertTrue(engine.isChecked());
        assertTrue(demoContract().engineLockActive);
        assertTrue(updatedModules.contains("SecurityModule"));
        // A new widget view is built after the change, so its info text reflects the engine lock
        // as it now stands.
        View widget = new SecurityModule().getWidget().getView(activity, 1, 400);
        assertEquals(activity.getString(R.string.sec_widget_inibit), ((TextView) widget.findViewById(R.id.txtInfo)).getText().toString());

        engine.performClick();
        await(() -> engine.isEnabled() && activity.getString(R.string.sec_engine_disabled).equals(text(R.id.engineDisableText)));
        assertFalse(engine.isChecked());
        assertFalse(demoContract().engineLockActive);
        widget = new SecurityModule().getWidget().getView(activity, 1, 400);
        assertEquals(activity.getString(R.string.sec_widget_no_set), ((TextView) widget.findViewById(R.id.txtInfo)).getText().toString());
    }

    @Test
    public void failedEngineCommandShowsTheErrorAndKeepsTheState() throws Exception {
        open("setEngineLock");
        final SwitchCompat engine = activity.findViewById(R.id.engineSwitch);

        engine.performClick();
        // The failed command shows an error dialog under the tag "errFragment", whose "content"
        // argument carries the server connection error text.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("errFragment") != null);
        DialogFragment alert = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("errFragment");
        assertEquals(activity.getString(R.string.server_connection_error), alert.getArguments().getString("content"));
        assertFalse(engine.isChecked());
        assertTrue(engine.isEnabled());
        assertFalse(demoContract().engineLockActive);
        // After the failure the switch is enabled again but stays off, and both the contract flag
        // and the label still show the lock as off.
        assertEquals(activity.getString(R.string.sec_engine_disabled), text(R.id.engineDisableText));
    }
}
