/*
 * Tests the dashboard shown by the main activity, using demo data and test modules from
 * TestModule. Setup signs in, configures the modules and grants call permission. start opens the
 * main activity, runs pending main-looper work and finds the dashboard by its mainFragment tag.
 * The tests cover the header and widget grid, widget refresh by event and by timer, address
 * caching through a shadow geocoder, and the SOS buttons that start phone calls, two of them only
 * after a confirmation dialog.
 */
package com.tordefen.mobile.dashboardmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.tordefen.mobile.appframework.events.ModuleDataUpdatedEvent;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.loginmodule.LoginActivity_;
import com.tordefen.mobile.navigationmodule.MainActivity_;
import com.tordefen.mobile.navigationmodule.TestModule;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {

    private ActivityController<MainActivity_> controller;
    private MainActivity_ activity;
    private DashboardFragment dashboard;

    @Before
    public void signIn() throws Exception {
        TestModule.signInDemo();
        // Tests that need particular modules call configure again with them before start.
        TestModule.configure();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity_.class).setup();
        activity = controller.get();
        // Idles so that queued fragment work finishes before the dashboard is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        dashboard = (DashboardFragment) activity.getSupportFragmentManager().findFragmentByTag("mainFragment");
    }

    private String nextCall() {
        shadowOf(Looper.getMainLooper()).idle();
        // Each call takes the next started activity from the application shadow, so the SOS test
        // checks the calls in the order they were made.
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        return call.getDataString();
    }

    private void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        // The theft and emergency buttons ask first in a dialog tagged confirm_call, and only the
        // positive button goes on to the call.
        DialogFragment dialog = (DialogFragment) dashboard.getFragmentManager().findFragmentByTag("confirm_call");
        DialogActionExtKt.getActionButton((MaterialDialog) dialog.getDialog(), WhichButton.POSITIVE).performClick();
    }

    @Test
    public void theHeaderShowsTheCarAndTheGridAWidgetPerModuleThatHasAllItsPrivileges() {
        TestModule.configure(TestModule.Scd.class, TestModule.FenceOrSelfInstall.class);
        start();

        assertEquals("Moto Bike 900", dashboard.txtCarTitle.getText().toString());
        assertEquals("AB123CD", dashboard.txtCarSubTitle.getText().toString());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < dashboard.gridContainer.getChildCount(); i++) {
            titles.add(((TextView) dashboard.gridContainer.getChildAt(i).findViewById(R.id.db_widget_title)).getText().toString());
        }
        assertTrue(titles.contains("Scd"));
        assertTrue(!titles.contains("FenceOrSelfInstall")); // in the menu, where one privilege is enough

        dashboard.gridContainer.getChildAt(titles.indexOf("Scd")).findViewById(R.id.db_widget_viewStub).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Clicking the Scd widget starts the login screen.
        assertEquals(LoginActivity_.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void widgetsRefreshOnModuleDataUpdatedEventAndEveryThirtySeconds() {
        TestModule.configure(TestModule.Scd.class);
        start();
        // The counts are compared relative to this value because widgetUpdates is static and the
        // first display may already have raised it.
        int updates = TestModule.widgetUpdates;

        EventBus.getDefault().post(new ModuleDataUpdatedEvent(TestModule.Scd.class.getName()));
        // The update is counted straight after post returns, so the widget refreshes on the
        // posting thread.
        assertEquals(updates + 1, TestModule.widgetUpdates);

        // Advancing the looper clock by 30 seconds fires the periodic refresh once more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(updates + 2, TestModule.widgetUpdates);
    }

    /** The geocoder of a device that resolves the demo car's position. */
    @Implements(Geocoder.class)
    public static class MilanGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ITALY);
            address.setAddressLine(0, "Piazza del Duomo, Milano");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = MilanGeocoder.class)
    public void theCarAddressComesFromTheGeocoderAndIsCached() throws Exception {
        start();
        Contract contract = dashboard.getCurrentContract();

        dashboard.mapready = true; // no Play services here: the map never reports ready by itself
        dashboard.updateGpsAddress(contract.gpsPositionInfo);
        // The address arrives after updateGpsAddress returns. This polls up to 100 times, 20 ms
        // apart (about two seconds), idling the looper each time so the result can reach the text
        // view.
        for (int i = 0; i < 100 && dashboard.txtCarAddress.getText().length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("Piazza del Duomo, Milano", dashboard.txtCarAddress.getText().toString());
        // Exactly one cache file whose name starts with addr is written for the lookup.
        File[] cached = activity.getCacheDir().listFiles((dir, name) -> name.startsWith("addr"));
        assertEquals(1, cached.length);
    }

    @Test
    public void theSosPanelCallsTheContractsNumbers() {
        start();

        dashboard.btDeclareBreakdown.performClick();
        // Breakdown and customer calls start without confirmation. The numbers come from the demo
        // contract, while the emergency button dials 112.
        assertEquals("tel:+390200000010", nextCall());
        dashboard.btCustomerCall.performClick();
        assertEquals("tel:+390200000012", nextCall());
        dashboard.btDeclareTheft.performClick();
        confirm();
        assertEquals("tel:+390200000011", nextCall());
        dashboard.btEmergencyCall.performClick();
        confirm();
        assertEquals("tel:112", nextCall());
    }
}
