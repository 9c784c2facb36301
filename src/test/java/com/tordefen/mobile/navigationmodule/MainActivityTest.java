/*
 * Robolectric tests of the main screen after the demo sign-in from TestModule. They cover the side
 * menu built from the configured modules, the SMS counter entry, vehicle switching in the car
 * list, the theft screen and its timed recheck, the unread badge, the right drawer, the dashboard
 * header and the rating prompt. start builds the activity and drains the main looper, and stop
 * tears down the single controller, so each test holds at most one MainActivity_. Several tests
 * edit the signed-in user's contracts before start so the activity sees the changed data when it
 * is created.
 */
package com.tordefen.mobile.navigationmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.AnalyticContract;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.dashboardmodule.DashboardFragment;
import com.tordefen.mobile.loginmodule.LoginActivity_;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The current test's activity; stays null when a test never calls start.
     */
    private ActivityController<MainActivity_> controller;

    @Before
    public void signIn() throws Exception {
        TestModule.signInDemo();
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private MainActivity_ start() {
        controller = Robolectric.buildActivity(MainActivity_.class).setup();
        // Runs work posted during creation, such as adding the dashboard fragment, before the test
        // inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Returns the titles in adapter order, which clickMenu relies on to turn a title into a
     * position.
     */
    private static List<String> menuTitles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.menuAdapter.getCount(); i++) {
            titles.add(activity.menuAdapter.getItem(i).getTitle());
        }
        return titles;
    }

    private static void clickMenu(MainActivity activity, String title) {
        // A title not in the menu gives -1 here, and that is the position that gets clicked.
        int position = menuTitles(activity).indexOf(title);
        activity.menuList.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theMenuListsTheAllowedModulesAndOpensThemWithTheirExtras() {
        // The assertions expect a module to be listed when the contracts match its device type, or
        // hold at least one of its requested privileges. So Scd and FenceOrSelfInstall show, while
        // Obd and SelfInstall don't.
        TestModule.configure(TestModule.Scd.class, TestModule.Obd.class, TestModule.FenceOrSelfInstall.class,
                TestModule.SelfInstall.class);
        MainActivity_ activity = start();

        List<String> titles = menuTitles(activity);
        assertTrue(titles.contains("Scd"));
        assertTrue(titles.contains("FenceOrSelfInstall"));
        assertTrue(!titles.contains("Obd"));
        assertTrue(!titles.contains("SelfInstall"));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("mainFragment") instanceof DashboardFragment);

        clickMenu(activity, "Scd");
        // TestModule opens LoginActivity_ and puts a "from" extra on its menu entry, so this
        // intent shows the entry was opened together with its extras.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity_.class.getName(), started.getComponent().getClassName());
        assertEquals("Scd", started.getStringExtra("from"));
    }

    @Test
    public void theSmsCounterEntryIsTheLastAndShowsItsDialogInsteadOfAnActivity() {
        MainActivity_ activity = start();
        int last = activity.menuAdapter.getCount() - 1;
        MenuItem sms = activity.menuAdapter.getItem(last);
        assertTrue(sms.getExtras().getBoolean("showSMSCount")); // the drawer updates the last entry's count

        activity.menuList.performItemClick(null, last, last);
        shadowOf(Looper.getMainLooper()).idle();

        // A null here means no activity was started; the "sms_dialog" fragment appears instead,
        // and the entry's accessory shows 20.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("sms_dialog"));
        assertEquals("20", ((TextView) sms.getAccessory()).getText().toString());
    }

    @Test
    public void switchingVehicleChangesTheContractAndRebuildsTheScreen() {
        MainActivity_ activity = start();
        Fragment dashboard = activity.getSupportFragmentManager().findFragmentByTag("mainFragment");

        activity.btCurrentCar.performClick();
        // Child 1 is the second car, because contract 0 has no extra service rows in this test.
        activity.carListContainer.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The choice is saved as contract index 1.
        assertEquals(1, Prefs.getAppPrefs().getCurrentContractIndex());
        assertTrue(activity.btCurrentCar.getText().toString().startsWith("Auto City Car"));
        // A new fragment instance under "mainFragment" shows that the screen was rebuilt, not just
        // refreshed.
        assertNotSame(dashboard, activity.getSupportFragmentManager().findFragmentByTag("mainFragment"));
    }

    @Test
    public void eachCarListsOnlyItsOwnServices() {
        // One added service gives contract 0 a row between the two cars.
        CobraServerLibrary.getInstance().getUser().getContract(0).analyticContracts
                .add(new AnalyticContract("K1", "P1", "C1", "Tracking"));
        MainActivity_ activity = start();

        // the first car, its service, the second car
        assertEquals(3, activity.carListContainer.getChildCount());
        // The row after the service is tagged 1, the index of the second contract.
        assertEquals(1, activity.carListContainer.getChildAt(2).getTag());
    }

    @Test
    public void switchingFromAStolenVehicleTakesTheTheftScreenAway() {
        // Set before start so the activity opens directly on the theft screen.
        CobraServerLibrary.getInstance().getUser().getContract(0).isUnderTheft = true;
        MainActivity_ activity = start();

        activity.carListContainer.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After the switch, the theft views are gone from the hierarchy and the top bar is visible
        // again.
        assertNull(activity.findViewById(R.id.txtTheftVin));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.topBarContainer).getVisibility());
    }

    @Test
    public void aContractWithNoActivationDateIsRefused() {
        CobraServerLibrary.getInstance().getUser().getContract(1).activationDate = null;
        MainActivity_ activity = start();

        activity.carListContainer.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The index stays 0, and an "info_dialog" explains the refusal.
        assertEquals(0, Prefs.getAppPrefs().getCurrentContractIndex());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("info_dialog"));
    }

    @Test
    public void aContractUnderTheftShowsTheTheftScreenWithItsCallButton() {
        CobraServerLibrary.getInstance().getUser().getContract(0).isUnderTheft = true;
        MainActivity_ activity = start();

        assertEquals(View.GONE, activity.findViewById(R.id.topBarContainer).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.txtTheftVin)).getText().toString().contains("AB123CD"));
        activity.findViewById(R.id.btTheftCall).performClick();
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The call button only prepares a dial intent for this number; it does not place the call.
        assertEquals("tel:+390200000011", call.getDataString());
    }

    @Test
    public void theTheftScreenRechecksTheContractAndRestartsOnceTheTheftIsOver() throws Exception {
        Contract contract = CobraServerLibrary.getInstance().getUser().getContract(0);
        contract.isUnderTheft = true;
        MainActivity_ activity = start();

        // Only the model changes here, so the activity has to notice the change through its own
        // recheck.
        contract.isUnderTheft = false;
        // the check runs on its own timer every 30 s
        for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
            // Up to 400 rounds of 100 ms, so 40 s of real time, which covers one 30 s check. The
            // loop stops early once the activity is finishing.
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle(); // what the restart handed to the main thread

        assertTrue(activity.isFinishing());
    }

    @Test
    public void theUnreadBadgeFollowsTheMessageReadBroadcast() {
        MainActivity_ activity = start();
        View badge = activity.findViewById(R.id.notication_badge);

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity)
                .sendBroadcastSync(new Intent("message_read").putExtra("messages", 3));
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", ((TextView) activity.findViewById(R.id.tv_counter)).getText().toString());

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity)
                .sendBroadcastSync(new Intent("message_read").putExtra("messages", 0));
        // A count of 0 hides the badge with INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    @Test
    public void theMessagesBellOpensTheRightDrawer() {
        MainActivity_ activity = start();

        activity.findViewById(R.id.message_bell).performClick();
        // nothing draws here: run the drawer's slide by hand
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            // Each round advances the drawer's scroller; 20 rounds of 50 ms give one second of
            // looper time.
            activity.drawerLayout.computeScroll();
        }

        assertTrue(activity.isRightDrawerOpened());
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.right_drawer)); // the messages panel
    }

    @Test
    public void tappingTheDashboardHeaderOpensTheCarFinder() {
        MainActivity_ activity = start();

        activity.findViewById(R.id.opacityLayer).performClick();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Checked against the class name as a string, since the car finder class is not referenced
        // here.
        assertEquals("com.tordefen.mobile.carfindermodule.CarFinderActivity_", started.getComponent().getClassName());
    }

    @Test
    public void theRatingPromptShowsOnceTheInstallDaysHavePassed() {
        // Sets the install date 8 days back (8 × 24 × 60 × 60 × 1000 = 691,200,000 ms), so the
        // prompt's waiting period counts as over when start runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_rate", 0).edit()
                .putLong("install_date", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000).commit();

        start();

        assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
