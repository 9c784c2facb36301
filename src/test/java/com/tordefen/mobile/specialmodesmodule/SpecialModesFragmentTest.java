/*
 * Tests the special-modes screen's garage and transport modes against the demo sign-in: starting a
 * mode until a chosen time and stopping it, treating a past expiry as off, keeping a mode off when
 * its command fails, and the widget of a user without contracts. Tests sign in first; open then
 * registers this object for ModuleDataUpdatedEvent, builds the activity and waits for the progress
 * dialog to close. Mode state is read from each SpecialModeItem's button text and flags, from the
 * demo contract's expiry dates and from the info text of a freshly built widget.
 */
package com.tordefen.mobile.specialmodesmodule;

import static com.tordefen.mobile.VehicleCommandsTestSupport.demoContract;
import static com.tordefen.mobile.VehicleCommandsTestSupport.signInDemo;
import static com.tordefen.mobile.DemoSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.tordefen.mobile.VehicleCommandsTestSupport;
import com.tordefen.mobile.appframework.events.ModuleDataUpdatedEvent;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class SpecialModesFragmentTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private ActivityController<SpecialModesActivity_> controller;
    private SpecialModesActivity_ activity;
    private SpecialModesFragment fragment;
    /**
     * Names from each ModuleDataUpdatedEvent received while this test is registered; the start
     * test expects "SpecialModesModule" among them.
     */
    private final List<String> updatedModules = new ArrayList<String>();

    public void onEvent(ModuleDataUpdatedEvent event) {
        updatedModules.add(event.moduleName);
    }

    private void open() throws Exception {
        EventBus.getDefault().register(this);
        controller = Robolectric.buildActivity(SpecialModesActivity_.class).setup();
        activity = controller.get();
        fragment = (SpecialModesFragment) activity.getSupportFragmentManager().findFragmentByTag("specialModesFragment");
        // Waiting until "progress_dialog" is gone means the mode states are loaded before a test
        // reads or taps them.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("progress_dialog") == null);
    }

    @After
    public void close() {
        VehicleCommandsTestSupport.close(controller, this);
    }

    private String button(SpecialModeItem item) {
        return item.buttonText.getText().toString();
    }

    private String widgetInfo() {
        // A new widget view is built on each call, so its text reflects the contract as it stands
        // at that moment.
        View widget = new SpecialModesModule().getWidget().getView(activity, 2, 400);
        return ((TextView) widget.findViewById(R.id.txtInfo)).getText().toString();
    }

    /** Taps the mode's button, picks tomorrow in the date picker and keeps the proposed time. */
    private void startUntilTomorrow(SpecialModeItem item) throws Exception {
        item.buttonText.performClick();
        // The date picker is a dialog fragment whose dialog may appear later, so the wait needs
        // both the fragment and its dialog.
        await(() -> datePicker() != null && datePicker().getDialog() != null);
        Dialog dialog = (Dialog) datePicker().getDialog();
        ((DatePickerDialog) dialog).date(System.currentTimeMillis() + DAY);
        dialog.findViewById(Dialog.ACTION_POSITIVE).performClick();
        // Confirming the date brings up an AlertDialog with the proposed time, and its positive
        // button accepts that time.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns the first fragment of the picker's DialogFragment type in the manager's list, or
     * null when there is none.
     */
    private com.rey.material.app.DialogFragment datePicker() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.rey.material.app.DialogFragment) {
                return (com.rey.material.app.DialogFragment) f;
            }
        }
        return null;
    }

    @Test
    public void garageModeRunsUntilTheChosenTimeAndStops() throws Exception {
        signInDemo(null);
        open();
        final SpecialModeItem garage = fragment.garage_mode;
        assertEquals(activity.getString(R.string.specialmodes_noset), widgetInfo());

        startUntilTomorrow(garage);
        await(() -> activity.getString(R.string.mode_stop_text).equals(button(garage)));
        long left = demoContract().garageModeExp.getTime() - System.currentTimeMillis();
        // After the start, left must lie between 86400000 − 120000 = 86280000 ms and 86400000 ms,
        // which allows up to two minutes spent picking and sending.
        assertTrue(left > DAY - 2 * 60 * 1000L && left <= DAY);
        // Less than a full day remains, so the countdown starts with "23:".
        assertTrue(garage.remaining_time_text.getText().toString().startsWith(activity.getString(R.string.special_modes_remaining_time) + " 23:"));
        assertEquals(View.VISIBLE, garage.specialmodes_progressbar_container.getVisibility());
        assertTrue(updatedModules.contains("SpecialModesModule"));
        assertEquals(activity.getString(R.string.sm_garage_mode_active), widgetInfo());

        garage.buttonText.performClick();
        // All three must hold together: the mode is off, the button can be clicked again and it
        // reads start.
        await(() -> !garage.state && garage.click_enabled
                && activity.getString(R.string.mode_start_text).equals(button(garage)));
        // Stopping moves the expiry to the current time or earlier.
        assertFalse(demoContract().garageModeExp.after(new Date()));
        assertEquals(View.GONE, garage.specialmodes_progressbar_container.getVisibility());
        assertEquals(activity.getString(R.string.specialmodes_noset), widgetInfo());
    }

    @Test
    public void aModeWhoseExpiryHasPassedIsOff() throws Exception {
        signInDemo(null);
        demoContract().garageModeActive = true;
        // Garage mode is flagged active, but it expired an hour ago, while transport mode runs
        // until one DAY from now.
        demoContract().garageModeExp = new Date(System.currentTimeMillis() - 60 * 60 * 1000L);
        demoContract().transportModeActive = true;
        demoContract().transportModeExp = new Date(System.currentTimeMillis() + DAY);
        open();

        // The wait keys on the transport button, and the garage item must then read off despite
        // its active flag.
        await(() -> activity.getString(R.string.mode_stop_text).equals(button(fragment.transport_mode)));
        assertFalse(fragment.garage_mode.state);
        assertEquals(activity.getString(R.string.mode_start_text), button(fragment.garage_mode));
        assertEquals(activity.getString(R.string.sm_transport_mode_active), widgetInfo());
    }

    @Test
    public void failedCommandShowsTheErrorAndKeepsTheModeOff() throws Exception {
        signInDemo("setGarageMode");
        open();
        final SpecialModeItem garage = fragment.garage_mode;

        startUntilTomorrow(garage);
        // When the command fails, an error dialog appears under the tag "login_failed_dialog",
        // carrying the "mode not saved" text.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("login_failed_dialog") != null);
        DialogFragment alert = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("login_failed_dialog");
        assertEquals(activity.getString(R.string.special_mode_not_saved), alert.getArguments().getString("content"));
        assertFalse(garage.state);
        assertTrue(garage.click_enabled);
        // No expiry is stored for the failed command.
        assertNull(demoContract().garageModeExp);
        await(() -> activity.getString(R.string.mode_start_text).equals(button(garage)));
    }

    @Test
    public void theWidgetOfAUserWithoutContractsShowsNoMode() throws Exception {
        signInDemo(null);
        // Clearing the contract list of the signed-in user leaves the widget with nothing to
        // report.
        CobraServerLibrary.getInstance().getUser().getContracts().clear();

        // The widget is built from the application context, without opening the activity.
        View widget = new SpecialModesModule().getWidget().getView(RuntimeEnvironment.getApplication(), 2, 400);

        assertEquals(View.GONE, widget.findViewById(R.id.txtInfo).getVisibility());
    }
}
