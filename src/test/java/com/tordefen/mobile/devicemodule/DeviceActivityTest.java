/*
 * Tests the device list screen on the demo data. Setup signs in through DemoSession with Km, and
 * openDevices starts the activity and idles the main looper so the list is built. The tests check
 * each device row and reload. They check that pausing, resuming and recreating the activity keeps
 * one fragment and one list. They also check that the dongle settings fragment shows the stored
 * MAC and, after an OK result, clears the stored dongle and restarts at the splash.
 */
package com.tordefen.mobile.devicemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.DemoSession;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.SplashActivity_;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {

    /**
     * The shared instance, so a change made through it is seen by the screen.
     */
    private final CobraServerLibrary serverLib = CobraServerLibrary.getInstance();

    @Before
    public void signInDemo() throws Exception {
        DemoSession.signIn("Km");
    }

    private DeviceActivity_ openDevices() {
        DeviceActivity_ activity = Robolectric.buildActivity(DeviceActivity_.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static LinearLayout list(Activity activity) {
        return activity.findViewById(R.id.car_list_container);
    }

    @Test
    public void listsEachDeviceWithItsStateAndReloads() throws Exception {
        DeviceActivity_ activity = openDevices();

        LinearLayout list = list(activity);
        assertEquals(2, list.getChildCount());
        DeviceListItem first = (DeviceListItem) list.getChildAt(0);
        assertEquals("1001", ((TextView) first.findViewById(R.id.id_value)).getText().toString());
        LinearLayout status = first.findViewById(R.id.device_status_container);
        assertTrue(status.getChildCount() > 0);
        LinearLayout gps = first.findViewById(R.id.gps_info_container);
        // The second row of the GPS block shows the demo latitude, 45.4642.
        assertEquals("45.4642", ((TextView) gps.getChildAt(1).findViewById(R.id.info_item_value)).getText().toString());

        first.performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.contract_info_main_container).getVisibility());

        // Removing a contract from the cached user means the list drops to one row only if reload
        // rebuilds it from the user's contracts.
        serverLib.getUser().getContracts().remove(1);
        // Calls the fragment's menu handler directly with a fake menu item instead of going
        // through the toolbar.
        activity.getSupportFragmentManager().getFragments().get(0)
                .onOptionsItemSelected(new RoboMenuItem(R.id.reload_button));
        // The rebuilt list is not there at once, so the test waits up to five seconds for one row.
        DemoSession.await(5000, () -> list.getChildCount() == 1);
    }

    @Test
    public void aDialogOverTheListOrARotationKeepsOneList() {
        ActivityController<DeviceActivity_> controller = Robolectric.buildActivity(DeviceActivity_.class).setup();
        // Pause and resume stand for a dialog covering the screen, and recreate for a rotation;
        // neither may add a second fragment or duplicate the rows.
        controller.pause().resume();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        assertEquals(2, list(controller.get()).getChildCount());
    }

    @Test
    public void dongleSettingsShowTheMacAndConfigureANewDongleRestartsAtTheSplash() {
        // The stored value holds the dongle id and its MAC on two lines, and the fragment shows
        // the MAC from the second line.
        Prefs.getAppPrefs().setString("defaultDongle", "1070_123\n00:11:22:33:44:55").save();
        DeviceActivity_ activity = openDevices();
        OBDSettingsFragment settings = new OBDSettingsFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putString("sn", "1070000001");
        settings.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, settings, "OBDInfos").commitNow();
        assertEquals("00:11:22:33:44:55", ((TextView) settings.getView().findViewById(R.id.txtMacAddress)).getText().toString());

        // Delivers an OK result to the fragment, after which it clears the stored dongle, opens
        // the splash and finishes the activity.
        settings.onActivityResult(443, Activity.RESULT_OK, null);

        assertNull(Prefs.getAppPrefs().getString("defaultDongle", null));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity_.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
