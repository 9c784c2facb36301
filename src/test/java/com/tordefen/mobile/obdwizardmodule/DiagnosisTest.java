/*
 * Robolectric tests of the OBD diagnosis after a demo sign-in. runDiagnosis starts
 * OBDWizardActivity_, waits until the guide flipper leaves child 0, then pauses and idles so the
 * later checks can settle, and each test reads which flipper child is shown. Network and Bluetooth
 * states are set through Robolectric shadows before the run.
 */
package com.tordefen.mobile.obdwizardmodule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tordefen.mobile.DemoSession;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiagnosisTest {

    private final CobraServerLibrary serverLib = CobraServerLibrary.getInstance();

    @Before
    public void signInDemo() throws Exception {
        DemoSession.signIn("Km");
    }

    /** Opens the diagnosis and waits until its checks leave the first screen. */
    private OBDWizardActivity_ runDiagnosis() throws Exception {
        OBDWizardActivity_ activity = Robolectric.buildActivity(OBDWizardActivity_.class).setup().get();
        // Polls for up to 10 s for the first screen change. The sleep and idle after it let the
        // remaining checks post their results to the main thread.
        DemoSession.await(10000, () -> screen(activity) != 0);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static int screen(OBDWizardActivity_ activity) {
        return ((ViewFlipper) activity.findViewById(R.id.guideContainer)).getDisplayedChild();
    }

    @Test
    public void serverChecksPassWithANetwork() throws Exception {
        assertEquals(1, screen(runDiagnosis()));
    }

    @Test
    public void noNetworkShowsTheConnectionError() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the connection check fails, which leads to screen 2 with the
        // no-data error text.
        shadowOf(cm).setActiveNetworkInfo(null);

        OBDWizardActivity_ activity = runDiagnosis();

        assertEquals(2, screen(activity));
        assertEquals(activity.getString(R.string.no_data_communication_available),
                ((TextView) activity.findViewById(R.id.txtErrorCode)).getText().toString());
    }

    @Test
    public void demoDongleChecksEndOnTheOkScreenEvenWithBluetoothOff() throws Exception {
        // Giving the contract a pin code sends the checks down the dongle path, which the test
        // expects to end on screen 1 even though Bluetooth is off.
        serverLib.getUser().getContract(0).pinCode = "1234";
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        OBDWizardActivity_ activity = runDiagnosis();
        // Waits longer than runDiagnosis alone, because the dongle checks run after the first
        // screen change.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, screen(activity));
    }
}
