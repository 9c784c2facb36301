/*
 * Checks the settings screen end to end under Robolectric: list choices for language, units, date
 * and time format; the passcode, push, wifi-only, GPS-alert and snap-to-roads switches; the terms
 * and privacy links; the about dialog; and the reload action. Before each test RecordingProtocol
 * signs in and returns the protocol whose calls list the push test reads back. Most tests build a
 * fresh activity, act on a view or menu item, idle the main looper wherever a dialog or fragment
 * must appear, and then compare the stored preferences with what the rows show.
 */
package com.tordefen.mobile.settingsmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.securepreferences.SecurePreferences;
import com.tordefen.mobile.DemoSession;
import com.tordefen.mobile.RecordingProtocol;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.passcodemodule.PasscodeActivity_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    private RecordingProtocol protocol;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        protocol = RecordingProtocol.signIn(app);
    }

    /**
     * Each call builds a new activity, so a second start shows what a newly opened screen reads
     * back from the stored settings.
     */
    private SettingsActivity_ start() {
        return Robolectric.buildActivity(SettingsActivity_.class).setup().get();
    }

    /**
     * Reads the current_value text inside a summary row, which is what the row displays for the
     * chosen option.
     */
    private static String row(SettingsActivity_ activity, int item) {
        return ((TextView) activity.findViewById(item).findViewById(R.id.current_value)).getText().toString();
    }

    /** Opens the list of a summary row, picks the option with that label and saves. */
    private static void choose(SettingsActivity_ activity, int item, String label) {
        choose(activity, item, label, R.id.button_save);
    }

    /** Opens the list of a summary row, picks the option with that label and presses that button. */
    private static void choose(SettingsActivity_ activity, int item, String label, int button) {
        // The click opens a SettingFragment; idling the main looper lets the fragment transaction
        // run before it is looked up by "setting_fragment".
        activity.findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SettingFragment fragment = (SettingFragment) activity.getSupportFragmentManager().findFragmentByTag("setting_fragment");
        ListView list = fragment.getView().findViewById(R.id.options_list);
        // Every option whose label matches is clicked; if none matches, no item is clicked but the
        // button is still pressed.
        for (int i = 0; i < list.getCount(); i++) {
            if (((Option) list.getItemAtPosition(i)).getLabel().equals(label)) {
                // The view is passed as null, and position and id are both i.
                list.performItemClick(null, i, i);
            }
        }
        fragment.getView().findViewById(button).performClick();
        // Idling again lets the save or cancel take effect before the caller reads the rows or the
        // preferences.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void languageChoiceIsStoredAndTheScreensShowItsTexts() {
        SettingsActivity_ activity = start();

        choose(activity, R.id.language_item, "Italiano");
        // Saving a language brings up a notice dialog, and the test presses its positive button
        // before checking anything.
        MaterialDialog notice = (MaterialDialog) ShadowDialog.getLatestDialog();
        DialogActionExtKt.getActionButton(notice, WhichButton.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("it", Prefs.getAppPrefs().getAppLanguage());
        assertEquals("Italiano", row(activity, R.id.language_item));
        // After the save the option fragment is removed.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("setting_fragment"));
        // A screen opened afterwards shows its title in Italian, so the choice applies to new
        // screens as well as to the stored preference.
        TextView title = start().findViewById(R.id.apptoolbar_title);
        assertEquals("Impostazioni", title.getText().toString());
    }

    @Test
    public void unitsDateAndTimeChoicesAreStoredAndUsedWhereShown() {
        SettingsActivity_ activity = start();
        assertEquals("km, km/h", row(activity, R.id.distance_and_speed_item));

        choose(activity, R.id.distance_and_speed_item, "Miles, mph");
        choose(activity, R.id.date_item, "yyyy-MM-dd");
        choose(activity, R.id.time_item, "12h");

        // The stored unit is "Miles", while the row shows the option label "Miles, mph".
        assertEquals("Miles", Prefs.getAppPrefs().getDistanceUnits());
        assertEquals("Miles, mph", row(activity, R.id.distance_and_speed_item));
        assertEquals("yyyy-MM-dd", row(activity, R.id.date_item));
        assertEquals("12h", row(activity, R.id.time_item));
        Calendar date = new GregorianCalendar(2026, Calendar.MARCH, 4, 15, 30);
        // With the yyyy-MM-dd and 12h choices, 15:30 is formatted as "03:30 PM", after the date in
        // year-month-day order.
        assertEquals("2026-03-04 03:30 PM", Utils.formatDateTime(date.getTime(), false));
    }

    @Test
    public void passcodeSwitchOpensThePasscodeScreenAndTurnsItOff() {
        SettingsActivity_ activity = start();
        SwitchCompat passcode = activity.findViewById(R.id.passcode_switch);

        // Turning the switch on starts the passcode activity with "fromsettings" set. The test
        // stores a code itself and then returns RESULT_OK as the passcode screen would, which
        // brings up the "passcode saved" dialog.
        passcode.setChecked(true);
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(PasscodeActivity_.class.getName(), asked.getComponent().getClassName());
        assertTrue(asked.getBooleanExtra("fromsettings", false));
        Prefs.getAppPrefs().setSecurityCode("1234").save();
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(com.afollestad.materialdialogs.R.id.md_text_message);
        assertEquals(activity.getString(R.string.passcode_saved), message.getText().toString());

        passcode.setChecked(false);
        // Turning the switch off stores an empty string as the passcode, not null.
        assertEquals("", Prefs.getAppPrefs().getSeccode());
    }

    @Test
    public void pushSwitchOfOneVehicleSendsTheStoredRegistrationId() throws Exception {
        // The registration id goes into SecurePreferences under "appRegId" before the screen is
        // built, so it is available when the switch sends it.
        new SecurePreferences(app).edit().putString("appRegId", "reg-1").commit();
        SettingsActivity_ activity = start();
        final Contract bike = CobraServerLibrary.getInstance().getUser().getContract(0);
        ViewGroup rows = activity.findViewById(R.id.contracts_list);
        // The contracts list has one row per contract, two here.
        assertEquals(2, rows.getChildCount());

        ((SwitchCompat) rows.getChildAt(0).findViewById(R.id.item_switch)).toggle();
        // Polls for up to 10000 ms until the first contract's notificationsActive flag is false.
        DemoSession.await(10000, () -> !bike.notificationsActive);

        // Exactly one call is recorded: disable, with the list of contract ids and the stored
        // registration id.
        assertEquals("[disable [C0001] reg-1]", protocol.calls.toString());
        // The key is "push_" followed by the contract id; the default of true means a false result
        // proves that false was written.
        assertFalse(Prefs.getAppPrefs().getBoolean("push_C0001", true));
    }

    @Test
    public void wifiOnlyAndGpsAlertsAreOfferedForObdContractsAndStored() {
        SettingsActivity_ activity = start();
        // At first the wifi container is hidden; giving contract 0 a pinCode and building the
        // screen again makes it visible.
        assertEquals(View.GONE, activity.findViewById(R.id.wifiContainer).getVisibility());

        CobraServerLibrary.getInstance().getUser().getContract(0).pinCode = "1234";
        activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wifiContainer).getVisibility());
        ((SwitchCompat) activity.findViewById(R.id.wifionly_switch)).setChecked(true);
        ((SwitchCompat) activity.findViewById(R.id.nogps_switch)).setChecked(true);

        assertTrue(Prefs.getAppPrefs().getBoolean("wifionly_1001", false));
        assertTrue(Prefs.getAppPrefs().getBoolean("gps_notif_1001", false));
        // With wifi-only switched on, the library reports that no network is available in this
        // test environment.
        assertFalse(CobraServerLibrary.getInstance().networkAvailable());
    }

    @Test
    public void snapToRoadsIsStoredWithoutAListPickCancelledBefore() {
        SettingsActivity_ activity = start();
        // Cancel drops the pick, so the row still reads "km, km/h" and the stored unit stays "Km".
        choose(activity, R.id.distance_and_speed_item, "Miles, mph", R.id.button_cancel);
        assertEquals("km, km/h", row(activity, R.id.distance_and_speed_item));
        SwitchCompat snap = activity.findViewById(R.id.snaptoroads_switch);
        // Snap to roads starts switched on; turning it off writes false under "SNAP_TO_ROADS2",
        // and the default of true means only a write can give false.
        assertTrue(snap.isChecked());

        snap.setChecked(false);

        assertFalse(Prefs.getAppPrefs().getBoolean("SNAP_TO_ROADS2", true));
        assertEquals("Km", Prefs.getAppPrefs().getDistanceUnits());
    }

    @Test
    public void termsPrivacyAndGoogleTermsOpenTheirPages() {
        SettingsActivity_ activity = start();

        activity.findViewById(R.id.mycobra_terms).performClick();
        // getNextStartedActivity removes each intent it returns, so each click is checked right
        // after it and the next read returns the next start.
        assertEquals(CobraTermsActivity_.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.privacy_title).performClick();
        assertEquals(PrivacyActivity_.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.google_terms).performClick();
        Intent google = shadowOf(app).getNextStartedActivity();
        assertEquals(GoogleTermsActivity_.class.getName(), google.getComponent().getClassName());

        // Building the Google terms activity from the intent it was started with shows which page
        // its web view loads.
        GoogleTermsActivity_ page = Robolectric.buildActivity(GoogleTermsActivity_.class, google).setup().get();
        assertEquals("https://www.google.com/help/terms_maps/", shadowOf(page.google_webview).getLastLoadedUrl());
    }

    @Test
    public void aboutShowsTheAppNameAndVersion() {
        SettingsActivity_ activity = start();

        // The info menu item opens the about dialog, which shows the app name and a version label.
        shadowOf(activity).clickMenuItem(R.id.info_button);

        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("My Connected Bike", ((TextView) about.findViewById(R.id.txtAboutAppName)).getText().toString());
        assertEquals("V 1.0 B1", ((TextView) about.findViewById(R.id.textView2)).getText().toString());
    }

    @Test
    public void reloadShowsTheNewLastUpdateInTheToolbar() throws Exception {
        SettingsActivity_ activity = start();
        final TextView lastUpdate = activity.findViewById(R.id.apptoolbar_lastupdate);
        // The first contract gets a new last-update time, and a listener is registered to collect
        // any exception an event handler throws during the reload.
        CobraServerLibrary.getInstance().getUser().getContract(0).lastUpdateDate = new GregorianCalendar(2026, Calendar.MARCH, 4, 15, 30).getTime();
        FailureListener failures = new FailureListener();
        EventBus.getDefault().register(failures);

        shadowOf(activity).clickMenuItem(R.id.reload_button);
        // Waits up to 10000 ms for the toolbar to show the new date, then sleeps 200 ms so
        // handlers still running after the text changes can report failures before the listener is
        // unregistered.
        DemoSession.await(10000, () -> lastUpdate.getText().toString().contains("04/03/2026"));
        Thread.sleep(200);

        EventBus.getDefault().unregister(failures);
        // "[]" means that no handler threw during the reload.
        assertEquals("[]", failures.failures.toString());
    }

    /** Notes what the event handlers throw. */
    public static class FailureListener {
        final List<Throwable> failures = new ArrayList<>();

        public void onEvent(SubscriberExceptionEvent event) {
            failures.add(event.throwable);
        }
    }
}
