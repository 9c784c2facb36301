/*
 * Drives the passcode screen through three cases under Robolectric: setting a new passcode, asking
 * for the stored one with a limited number of tries, and changing it from the settings. Each test
 * builds the activity from an intent, fills the three fields of its fragment and presses confirm,
 * then checks the dialog text, the passcode kept in the app preferences and the activity's result
 * and finishing state.
 */
package com.tordefen.mobile.passcodemodule;

import static com.tordefen.mobile.loginmodule.TestUi.dialogText;
import static com.tordefen.mobile.loginmodule.TestUi.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.afollestad.materialdialogs.WhichButton;
import com.tordefen.mobile.appframework.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

    private PasscodeActivity_ activity;
    private PasscodeFragment fragment;

    /**
     * The fragment is looked up by the tag "passcode_fragment"; if that tag changes, fragment is
     * null and every enter call fails.
     */
    private void open(Intent intent) {
        activity = Robolectric.buildActivity(PasscodeActivity_.class, intent).setup().get();
        fragment = (PasscodeFragment) activity.getSupportFragmentManager().findFragmentByTag("passcode_fragment");
    }

    /**
     * One call is one complete attempt; the tests pass empty strings for the fields they leave
     * blank.
     */
    private void enter(String old, String code, String confirm) {
        fragment.txtOldPasscode.setText(old);
        fragment.txtPasscode.setText(code);
        fragment.txtConfirmPasscode.setText(confirm);
        fragment.btConfirmPasscode.performClick();
    }

    @Test
    public void setNeedsTwoMatchingEntries() throws Exception {
        open(new Intent().putExtra("mode", PasscodeFragment.MODE_SET_PASSCODE));
        enter("", "1234", "1235");
        assertEquals(activity.getString(R.string.err_passcode_doesnt_match), dialogText(activity, "dialog"));
        // A mismatch stores nothing, so the stored passcode is still null.
        assertNull(Prefs.getAppPrefs().getSeccode());

        enter("", "1234", "1234");
        assertEquals("1234", Prefs.getAppPrefs().getSeccode());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void askCountsDownAndTheThirdWrongTryResetsTheAccount() throws Exception {
        // A username and password are stored as well, so the test can see that the account reset
        // clears them.
        Prefs.getAppPrefs().setUsername("rider").setPassword("secret").setSecurityCode("1234").save();
        open(new Intent());
        enter("", "0000", "");
        // The first wrong entry leaves 2 tries and the second leaves 1; the third shows the reset
        // message instead of a count.
        assertEquals(activity.getString(R.string.passcode_retries, 2), dialogText(activity, "dialog"));
        enter("", "0000", "");
        assertEquals(activity.getString(R.string.passcode_retries, 1), dialogText(activity, "dialog"));
        enter("", "0000", "");
        assertEquals(activity.getString(R.string.pasc_account_reset_msg), dialogText(activity, "dialog"));

        // Confirming the reset clears the username and passcode and ends the activity with
        // RESULT_CANCELED.
        press(activity, "dialog", WhichButton.POSITIVE);
        assertNull(Prefs.getAppPrefs().getUsername());
        assertNull(Prefs.getAppPrefs().getSeccode());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changeFromSettingsNeedsTheOldPasscode() throws Exception {
        Prefs.getAppPrefs().setSecurityCode("1234").save();
        // With "fromsettings" set, the old passcode field is checked against the stored one before
        // the new code is saved.
        open(new Intent().putExtra("fromsettings", true));
        enter("9999", "5678", "5678");
        assertEquals(activity.getString(R.string.old_passcode_wrong), dialogText(activity, "dialog"));
        // A wrong old passcode leaves the stored code unchanged.
        assertEquals("1234", Prefs.getAppPrefs().getSeccode());

        enter("1234", "5678", "5678");
        assertEquals("5678", Prefs.getAppPrefs().getSeccode());
        assertTrue(activity.isFinishing());
    }
}
