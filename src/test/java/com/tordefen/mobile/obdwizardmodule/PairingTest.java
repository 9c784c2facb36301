/*
 * Robolectric tests of the OBD pairing wizard against a local SelfInstallServer. Setup logs in as
 * "obd", sends the logger's uploads to that server, enables the shadow Bluetooth adapter, selects
 * contract OBD, and opens OBDWizardActivity_ in wizard mode. startDiscovery clicks through to the
 * discovery screen, and discoveryFinishes plays the adapter's found and finished broadcasts. Tests
 * drive pairing only through these broadcasts and read the flipper child index: success ends on
 * screen 3 with the dongle's pin stored, and repeated empty discoveries end on screen 4 with a log
 * uploaded.
 */
package com.tordefen.mobile.obdwizardmodule;

import static com.tordefen.mobile.loginmodule.TestUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.navigationmodule.MainActivity_;
import com.tordefen.mobile.selfinstallserver.SelfInstallServer;
import com.tordefen.mobile.shared.logger.Logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The OBD dongle's Bluetooth pairing wizard; Robolectric's Bluetooth adapter stands in for the phone's. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    /**
     * Index of the contract the wizard opens on; the success test expects the wizard to select it
     * again.
     */
    private static final int OBD = 2;
    private SelfInstallServer server;
    private BluetoothAdapter adapter;
    private OBDWizardActivity_ activity;

    @Before
    public void signInAndOpenTheWizard() throws Exception {
        server = SelfInstallServer.start(0);
        // Cleared so that a non-null lastLog can only come from this test's upload.
        server.lastLog = null;
        CobraServerLibrary serverLib = CobraServerLibrary.getInstance();
        serverLib.configure(RuntimeEnvironment.getApplication(), false, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);
        serverLib.loginUser("obd", "secret", true);
        // Sends Logger uploads to the local server's /log path, where lastLog and lastLogQuery can
        // be read.
        Logger.serverUrl = server.url("/log");
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // the phone's own Bluetooth address, which Android keeps in its secure settings
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "bluetooth_address", "02:00:00:00:00:01");
        Prefs.getAppPrefs().setCurrrentContractIndex(OBD).save();
        // "mode_wizard" opens the pairing flow rather than the diagnosis that DiagnosisTest runs.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OBDWizardActivity_.class).putExtra("mode_wizard", true);
        activity = Robolectric.buildActivity(OBDWizardActivity_.class, intent).setup().get();
    }


    private int screen() {
        return ((ViewFlipper) activity.findViewById(R.id.guideContainer)).getDisplayedChild();
    }

    /** Accepts the terms and follows the plug-in steps up to the Bluetooth discovery. */
    private void startDiscovery() {
        activity.findViewById(R.id.btAcceptTerms).performClick();
        activity.findViewById(R.id.btProceed1).performClick();
        // The six taps on btProceed1b walk through the plug-in steps; after idling, the discovery
        // screen (child 2) is showing.
        for (int i = 0; i < 6; i++)
            activity.findViewById(R.id.btProceed1b).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The adapter's discovery ends, as a real one's does, with the devices it found. */
    private void discoveryFinishes(BluetoothDevice... found) {
        for (BluetoothDevice device : found)
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Stops the shadow adapter's discovery before the finished broadcast, so isDiscovering
        // reads false, as it would on a real adapter.
        adapter.cancelDiscovery();
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void acceptingTheTermsShowsTheFirstStepAndIsKept() {
        View terms = activity.findViewById(R.id.obd_termsLayout);
        assertEquals(View.VISIBLE, terms.getVisibility());

        activity.findViewById(R.id.btAcceptTerms).performClick();

        assertEquals(View.INVISIBLE, terms.getVisibility());
        assertEquals(0, screen());
        assertTrue(Prefs.getAppPrefs().getBoolean("obd_terms_accepted", false));
    }

    @Test
    public void leavingTheWizardOpensTheDashboardOnTheFirstActiveContract() {
        activity.findViewById(R.id.btRefuseTerms).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals(0, new Prefs(RuntimeEnvironment.getApplication()).getCurrentContractIndex());
    }

    @Test
    public void theContractsDongleIsPairedRegisteredAndTheSuccessScreenShows() throws Exception {
        startDiscovery();
        assertEquals(2, screen());
        assertTrue(adapter.isDiscovering());
        // Moving to contract 0 first means the wait below only passes if the wizard itself picks
        // contract OBD from the dongle it found.
        Prefs.getAppPrefs().setCurrrentContractIndex(0).save();

        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:01");
        shadowOf(other).setName("1070_99999999999");
        BluetoothDevice dongle = adapter.getRemoteDevice("00:11:22:33:44:03");
        shadowOf(dongle).setName("1070_10700000000");
        // Both devices are reported, and the wizard has to choose the dongle over other by its
        // name.
        discoveryFinishes(other, dongle);

        waitFor(() -> Prefs.getAppPrefs().getCurrentContractIndex() == OBD);
        assertEquals(2, screen());

        // the phone's Bluetooth reports the bond that the wizard asked for
        Intent bonded = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, dongle)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        // Sending the broadcast before the wizard registers its bond-state receiver would reach no
        // one, so this waits for the receiver first.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(bonded));
        activity.sendBroadcast(bonded);
        waitFor(() -> screen() == 3);
        // The pin is stored under the dongle's address followed by "_pinCode".
        assertEquals("1234", Prefs.getAppPrefs().getString("00:11:22:33:44:03_pinCode", null));
    }

    @Test
    public void noDongleFoundShowsTheConnectionErrorAndSendsTheLog() throws Exception {
        startDiscovery();
        // Plays eleven empty discovery rounds (attempts 0 through 10) before the error screen is
        // expected.
        for (int attempt = 0; attempt <= 10; attempt++)
            discoveryFinishes();

        assertEquals(4, screen());
        assertEquals(activity.getString(R.string.pairing_error1), ((TextView) activity.findViewById(R.id.txtErrorCode)).getText().toString());
        waitFor(() -> server.lastLog != null);
        // The uploaded log's query has to carry serialnumber=1003.
        assertTrue(server.lastLogQuery.contains("serialnumber=1003"));
    }
}
