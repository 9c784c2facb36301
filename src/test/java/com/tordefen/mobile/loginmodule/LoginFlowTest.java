/*
 * Robolectric tests of the sign-in flow in LoginActivity_ and its LoginFragment, tagged
 * "login_fragment". They cover demo and user/password sign-in, the privacy, terms and passcode
 * steps, sign-in from stored credentials, installation offers, continuing offline, forgotten
 * passwords, choosing an environment and the minimum-version check. storeCredentials seeds the
 * preferences before start builds the activity, so the start-up sign-in finds them. Dialogs are
 * read and pressed through the TestUi helpers by fragment tag, and asynchronous steps are awaited
 * with waitFor. When the flow moves on, the tests check the intent recorded for the next activity
 * instead of running that activity.
 */
package com.tordefen.mobile.loginmodule;

import static com.tordefen.mobile.loginmodule.TestUi.dialogText;
import static com.tordefen.mobile.loginmodule.TestUi.press;
import static com.tordefen.mobile.loginmodule.TestUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.WhichButton;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.ServerRestProtocol;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.devicemodule.DeviceActivity_;
import com.tordefen.mobile.navigationmodule.MainActivity_;
import com.tordefen.mobile.obdwizardmodule.OBDWizardActivity_;
import com.tordefen.mobile.passcodemodule.PasscodeActivity_;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    private LoginActivity_ activity;
    private LoginFragment fragment;

    private void start() throws Exception {
        activity = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        // Looked up right after setup; findFragmentByTag returns null if the fragment has not been
        // added during creation, and the tests would then fail on their first access.
        fragment = (LoginFragment) activity.getSupportFragmentManager().findFragmentByTag("login_fragment");
    }

    private void startAtThePanel() throws Exception {
        start();
        // Tests that start with a click wait here first, so the buttons they press are on screen.
        waitFor(() -> fragment.loginPanel.getVisibility() == View.VISIBLE);
    }

    private static void storeCredentials(String user, String seccode) {
        // Password "secret" and both consents are always stored. Only the user and the security
        // code vary, and an empty code leads straight on to navigation
        // (storedCredentialsSignInOnStartWithoutThePanel) while "1234" brings up the passcode
        // screen (aStoredPasscodeIsAskedOnStartAndACancelReturnsToThePanel).
        Prefs.getAppPrefs().setUsername(user).setPassword("secret").setPrivacyAccepted(true).setTermsAccepted(true)
                .setSecurityCode(seccode).save();
    }

    private void waitVisible(View view) throws InterruptedException {
        waitFor(() -> view.getVisibility() == View.VISIBLE);
    }

    private void assertHandedOnToNavigation() throws InterruptedException {
        // The activity finishing and its recorded next intent naming MainActivity_ is what counts
        // as passing sign-in.
        waitFor(() -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void demoGoesThroughPrivacyTermsAndThePasscodeOffer() throws Exception {
        startAtThePanel();
        fragment.btDemo.performClick();
        waitVisible(fragment.login_privacyLayout);
        // The demo click has already signed in as "demo" by the time the privacy step shows.
        assertTrue(CobraServerLibrary.getInstance().isDemoMode());
        assertEquals("demo", CobraServerLibrary.getInstance().getUser().getUser());

        fragment.btAcceptPrivacy.performClick();
        waitVisible(fragment.login_termsLayout);
        fragment.btAcceptTerms.performClick();
        waitVisible(fragment.askPasscodePanel);
        fragment.btIgnorePasscode.performClick();
        // Skipping the passcode leaves the security code empty, and demo credentials are never
        // written to the preferences.
        assertEquals("", Prefs.getAppPrefs().getSeccode());
        assertNull("demo credentials are not stored", Prefs.getAppPrefs().getUsername());
        assertHandedOnToNavigation();
    }

    @Test
    public void refusingPrivacyOrTermsStaysAtSignIn() throws Exception {
        startAtThePanel();
        fragment.btDemo.performClick();
        waitVisible(fragment.login_privacyLayout);
        fragment.btRefusePrivacy.performClick();
        // Refusing privacy clears that consent and leaves demo mode before the panel returns.
        assertFalse(Prefs.getAppPrefs().getPrivacyAccepted());
        waitVisible(fragment.loginPanel);
        assertFalse(CobraServerLibrary.getInstance().isDemoMode());

        fragment.btDemo.performClick();
        waitVisible(fragment.login_privacyLayout);
        fragment.btAcceptPrivacy.performClick();
        waitVisible(fragment.login_termsLayout);
        fragment.btRefuseTerms.performClick();
        assertFalse(Prefs.getAppPrefs().getTermsAccepted());
        // Refusing terms clears the privacy consent given a moment earlier as well.
        assertFalse(Prefs.getAppPrefs().getPrivacyAccepted());
        waitVisible(fragment.loginPanel);
    }

    @Test
    public void userAndPasswordSignInThroughTheServerAndAreStored() throws Exception {
        startAtThePanel();
        fragment.btLogin.performClick();
        // With both fields empty, a message dialog tagged "msg" asks for them and nothing is
        // stored.
        assertEquals(activity.getString(R.string.provide_user_pwd), dialogText(activity, "msg"));
        assertNull(Prefs.getAppPrefs().getUsername());

        fragment.txtUsername.setText("rider");
        fragment.txtPassword.setText("secret");
        fragment.btLogin.performClick();
        waitVisible(fragment.login_privacyLayout);
        assertFalse(CobraServerLibrary.getInstance().isDemoMode());
        // The credentials are already saved when the privacy step appears, before either consent
        // is given.
        assertEquals("rider", Prefs.getAppPrefs().getUsername());
        assertEquals("secret", Prefs.getAppPrefs().getPassword());

        fragment.btAcceptPrivacy.performClick();
        waitVisible(fragment.login_termsLayout);
        fragment.btAcceptTerms.performClick();
        waitVisible(fragment.askPasscodePanel);
        fragment.btSetPasscode.performClick();
        Intent passcode = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PasscodeActivity_.class.getName(), passcode.getComponent().getClassName());
        // The passcode screen is started for a result with mode extra 1.
        assertEquals(1, passcode.getIntExtra("mode", 0));

        // the store as a new process opens it, and the screens that open their own
        Prefs restarted = new Prefs(activity.getApplicationContext());
        assertEquals("rider", restarted.getUsername());
        assertTrue(restarted.getTermsAccepted());
        // The device screen loads its own data; at least one car row shows it finds the user
        // signed in here.
        DeviceActivity_ devices = Robolectric.buildActivity(DeviceActivity_.class).setup().get();
        waitFor(() -> ((ViewGroup) devices.findViewById(R.id.car_list_container)).getChildCount() > 0);
    }

    @Test
    public void storedCredentialsSignInOnStartWithoutThePanel() throws Exception {
        storeCredentials("rider", "");
        start();
        assertHandedOnToNavigation();
        assertEquals("rider", CobraServerLibrary.getInstance().getUser().getUser());
        // The panel never has to appear for a stored sign-in.
        assertTrue(fragment.loginPanel.getVisibility() != View.VISIBLE);
    }

    /** Signs in as the user, accepts the installation offered and returns the contract that its wizard opens on. */
    private Contract acceptTheOfferAfterSignIn(String user, int offer) throws Exception {
        // The offer dialog tagged "ask_dialog" must show the given string. Accepting it finishes
        // the activity and starts the wizard with mode_wizard true, and the contract returned is
        // the one at the index the preferences hold afterwards.
        storeCredentials(user, "");
        start();
        assertEquals(activity.getString(offer), dialogText(activity, "ask_dialog"));

        press(activity, "ask_dialog", WhichButton.POSITIVE);

        waitFor(() -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OBDWizardActivity_.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("mode_wizard", false));
        return CobraServerLibrary.getInstance().getUser().getContract(Prefs.getAppPrefs().getCurrentContractIndex());
    }

    @Test
    public void aDongleNotInstalledYetIsOfferedItsWizardAfterSignIn() throws Exception {
        assertEquals("1234", acceptTheOfferAfterSignIn("obd", R.string.ask_configure_obd).pinCode);
    }

    @Test
    public void aBfdDeviceNotInstalledYetIsOfferedItsWizardAfterSignIn() throws Exception {
        assertEquals("2510", acceptTheOfferAfterSignIn("bfd", R.string.ask_configure_bfd).productCode);
    }

    @Test
    public void aStoredPasscodeIsAskedOnStartAndACancelReturnsToThePanel() throws Exception {
        storeCredentials("rider", "1234");
        start();
        // A stored security code makes start-up ask for the passcode through an activity started
        // for a result.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent passcode = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PasscodeActivity_.class.getName(), passcode.getComponent().getClassName());

        // Feeding back a cancel result shows the panel again with the password field emptied.
        shadowOf(activity).receiveResult(passcode, Activity.RESULT_CANCELED, null);
        waitVisible(fragment.loginPanel);
        assertEquals("", fragment.txtPassword.getText().toString());
    }

    @Test
    public void aServerErrorOffersToContinueOfflineWithTheCachedUser() throws Exception {
        CobraServerLibrary serverLib = CobraServerLibrary.getInstance();
        // Logging the library in as "rider" first gives it the cached user, and a null active
        // network makes the start-up sign-in fail.
        serverLib.configure(RuntimeEnvironment.getApplication(), false, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);
        serverLib.loginUser("rider", "secret", true);
        storeCredentials("rider", "");
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);

        start();
        // The neutral button of the error dialog is the one that continues offline with the cached
        // user.
        press(activity, "ask_login_error_continue", WhichButton.NEUTRAL);
        assertHandedOnToNavigation();
        assertEquals("rider", serverLib.getUser().getUser());
    }

    @Test
    public void forgotPasswordWithAnEmailGoesThroughTheSmiRequest() throws Exception {
        startAtThePanel();
        fragment.btForgotPassword.performClick();
        assertEquals(View.VISIBLE, fragment.askEmailForgotPassword.getVisibility());
        // An email address here and a plain name in the next test lead to different paths: this
        // one to a confirmation and a message naming the address.
        fragment.txtUsernameForgotPassword.setText("rider@example.org");
        fragment.btAskEmailForgotPassword.performClick();
        press(activity, "confirm", WhichButton.POSITIVE);
        assertTrue(dialogText(activity, "msg").contains("rider@example.org"));
    }

    @Test
    public void forgotPasswordWithANameAsksTheSecurityQuestions() throws Exception {
        startAtThePanel();
        fragment.btForgotPassword.performClick();
        fragment.txtUsernameForgotPassword.setText("rider");
        fragment.btAskEmailForgotPassword.performClick();
        // The forgot-password fragment is added asynchronously, and its question label is bound
        // only once its view exists, hence the two waits.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("forgot_password") != null);
        ForgotPasswordFragment forgot = (ForgotPasswordFragment) activity.getSupportFragmentManager().findFragmentByTag("forgot_password");
        waitFor(() -> forgot.lbQuestion1 != null);
        assertTrue(forgot.lbQuestion1.getText().toString().contains("rider"));

        forgot.txtAnswer1.setText("red");
        forgot.txtAnswer2.setText("blue");
        forgot.btRequestPassword.performClick();
        assertEquals("A new password has been sent to rider.", dialogText(activity, "msg"));
        press(activity, "msg", WhichButton.POSITIVE);
        // Pressing OK on the message removes the forgot-password fragment.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("forgot_password") == null);
    }

    @Test
    public void aLongPressOnLoginChoosesTheEnvironment() throws Exception {
        startAtThePanel();
        // Selection is enabled on the fragment's configuration before the long press; list item 4
        // is the fifth choice.
        fragment.appConfig().enableEnvironmentSelection = true;
        fragment.btLogin.performLongClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices, 4, 4);

        SharedPreferences env = activity.getSharedPreferences("env_prefs", 0);
        // The choice is saved in "env_prefs": "env" holds "STUB" and "SVR" the stub address from
        // resources, on the loopback host. The library's SVR_URL takes the same address, and the
        // version label ends with the environment name.
        assertEquals("STUB", env.getString("env", ""));
        assertEquals(activity.getString(R.string.stub_svr_address), env.getString("SVR", ""));
        assertTrue(env.getString("SVR", "").startsWith("http://127.0.0.1"));
        assertEquals(env.getString("SVR", ""), CobraServerLibrary.getInstance().SVR_URL);
        assertTrue(fragment.txtVersion.getText().toString().endsWith("STUB"));
    }

    @Test
    public void aMinimumVersionAboveTheAppsAsksForTheUpdate() throws Exception {
        startAtThePanel();
        CobraServerLibrary serverLib = CobraServerLibrary.getInstance();
        serverLib.configure(activity.getApplicationContext(), true, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);
        // With the library configured without a custom protocol the check passes. With a protocol
        // that reports minimumAppVersion 2, it returns false and shows the "appversion_dialog"
        // message.
        assertTrue(fragment.checkAppVersion());

        serverLib.configure(activity.getApplicationContext(), false, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY,
                new ServerRestProtocol(serverLib) {
                    @Override
                    public JSONObject getMinAppVersion() {
                        return minimum(2);
                    }
                });
        assertFalse(fragment.checkAppVersion());
        assertEquals(activity.getString(R.string.old_app_error_message), dialogText(activity, "appversion_dialog"));
    }

    private static JSONObject minimum(int version) {
        // JSONObject.put declares the checked JSONException, so it is wrapped here and the
        // overriding getMinAppVersion needs no throws clause.
        try {
            return new JSONObject().put("minimumAppVersion", version);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
