/*
 * Drives the account screen on Robolectric against the demo data, with RecordingProtocol capturing
 * what reaches the server. Setup signs in, opens the screen and waits until both demo vehicles are
 * listed. Helpers then read vehicle names, fill and submit the change-password form, and read the
 * text of the latest dialog. The tests cover the drawer entry, the vehicle list and its details,
 * reload, a password change with its validation, and sign-out.
 */
package com.tordefen.mobile.accountmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.securepreferences.SecurePreferences;
import com.tordefen.mobile.DemoSession;
import com.tordefen.mobile.RecordingProtocol;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.SplashActivity_;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.navigationmodule.MainActivity_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    private Application app;
    private RecordingProtocol protocol;
    private AccountActivity_ activity;
    private ViewGroup list;

    @Before
    public void signInAndOpenTheAccount() throws Exception {
        app = RuntimeEnvironment.getApplication();
        protocol = RecordingProtocol.signIn(app);
        activity = Robolectric.buildActivity(AccountActivity_.class).setup().get();
        list = activity.findViewById(R.id.car_list_container);
        // The rows are not there straight after setup, so without this wait the tests would read
        // an empty container; the demo account has two vehicles.
        DemoSession.await(10000, () -> list.getChildCount() == 2);
    }

    private String carName(int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.car_name)).getText().toString();
    }

    private String changePassword(String oldPassword, String newPassword, String repeat) {
        activity.findViewById(R.id.btChangePassword).performClick();
        // Runs queued main-looper work so the form opened by the click is in place before its
        // fields are filled.
        shadowOf(Looper.getMainLooper()).idle();
        View form = activity.changePasswordFragment.getView();
        ((EditText) form.findViewById(R.id.txtOldPassword)).setText(oldPassword);
        ((EditText) form.findViewById(R.id.txtNewPassword)).setText(newPassword);
        ((EditText) form.findViewById(R.id.txtRepeatPassword)).setText(repeat);
        form.findViewById(R.id.btSavePassword).performClick();
        // Lets the save handler and any dialog it posts run, so shownMessage reads the result of
        // this submission.
        shadowOf(Looper.getMainLooper()).idle();
        return shownMessage();
    }

    private static String shownMessage() {
        // Returns null when no dialog has been shown yet; otherwise it reads the message text view
        // of the MaterialDialog.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(com.afollestad.materialdialogs.R.id.md_text_message)).getText().toString();
    }

    @Test
    public void theDrawerMenuOpensTheAccount() {
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ListView menu = main.findViewById(R.id.menuList);
        for (int i = 0; i < menu.getCount(); i++) {
            // Matches the entry by title rather than by position, so the test does not depend on
            // the menu order.
            if (((MenuItem) menu.getItemAtPosition(i)).getTitle().equals("Account")) {
                menu.performItemClick(null, i, i);
            }
        }

        // Only the start request is checked: the drawer opens the account screen as a new
        // activity.
        assertEquals(AccountActivity_.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vehicleListShowsEachVehicleWithItsDetails() {
        assertEquals("Moto Bike 900", carName(0));
        assertEquals("Auto City Car", carName(1));
        View details = list.getChildAt(0).findViewById(R.id.car_info_container);
        // Details start collapsed, and a click on the row expands them.
        assertEquals(View.GONE, details.getVisibility());

        list.getChildAt(0).performClick();

        assertEquals(View.VISIBLE, details.getVisibility());
        ViewGroup vin = (ViewGroup) ((ViewGroup) details).getChildAt(1);
        assertEquals("VIN00000000000001", ((TextView) vin.findViewById(R.id.info_item_value)).getText().toString());
        assertEquals("AB123CD", ((TextView) activity.findViewById(R.id.apptoolbar_plate)).getText().toString());
    }

    @Test
    public void reloadRebuildsTheListFromTheReloadedVehicles() throws Exception {
        // Changes the cached model directly, so the new name can only appear if reload rebuilds
        // the list. The shown name prefixes the model: Bike 900 shows as Moto Bike 900, so Bike
        // 1000 must show as Moto Bike 1000.
        CobraServerLibrary.getInstance().getUser().getContract(0).asset.model = "Bike 1000";

        shadowOf(activity).clickMenuItem(R.id.reload_button);

        DemoSession.await(10000, () -> list.getChildCount() == 2 && carName(0).equals("Moto Bike 1000"));
    }

    @Test
    public void changePasswordSendsOldAndNewAndClosesTheForm() throws Exception {
        changePassword("demo", "secret2", "secret2");
        // The form counts as closed once the field is back to null, which happens only after the
        // answer arrives.
        DemoSession.await(10000, () -> activity.changePasswordFragment == null);

        assertEquals("[changePwd demo secret2]", protocol.calls.toString());
        // The stored password changes because RecordingProtocol passes changePwd on to the demo
        // adapter.
        assertEquals("secret2", CobraServerLibrary.getInstance().getUser().getPassword());
        assertEquals(activity.getString(R.string.password_changed), shownMessage());
    }

    @Test
    public void changePasswordRefusesAWrongOldAnEmptyOrAMismatchedNewPassword() {
        // Each case is refused before any request is sent. The calls check below shows that none
        // reached the protocol, and the form stays open.
        assertEquals(activity.getString(R.string.old_password_wrong), changePassword("wrong", "secret2", "secret2"));
        assertEquals(activity.getString(R.string.err_enter_password), changePassword("demo", "", ""));
        assertEquals(activity.getString(R.string.err_password_doesnt_match), changePassword("demo", "secret2", "secret3"));

        assertEquals("[]", protocol.calls.toString());
        assertTrue(activity.changePasswordFragment != null);
    }

    @Test
    public void signOutClearsTheAppAndGoesBackToTheSplash() throws Exception {
        // Sign-out reads this stored registration id and passes it to the disable call, where it
        // shows up as reg-1.
        new SecurePreferences(app).edit().putString("appRegId", "reg-1").commit();
        Prefs.getAppPrefs().setSecurityCode("1234").save();

        activity.findViewById(R.id.btLogout).performClick();
        DemoSession.await(10000, () -> activity.isFinishing());

        // Sign-out disables notifications for both demo contract ids with the stored id, and
        // clears the security code.
        assertEquals("[disable [C0001, C0002] reg-1]", protocol.calls.toString());
        assertNull(Prefs.getAppPrefs().getSeccode());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity_.class.getName(), next.getComponent().getClassName());
    }
}
