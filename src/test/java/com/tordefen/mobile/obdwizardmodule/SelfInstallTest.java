package com.tordefen.mobile.obdwizardmodule;

import static com.tordefen.mobile.loginmodule.TestUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.viewpager.widget.ViewPager;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.selfinstallserver.SelfInstallServer;
import com.tordefen.mobile.shared.logger.Logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The OBD-E and BFD self-install wizards against the portal's stand-in, signed in through the server's. */
@RunWith(RobolectricTestRunner.class)
public class SelfInstallTest {

    // each user holds the demo's two contracts and then the device to install
    private static final int DEVICE = 2;
    private SelfInstallServer server;
    private CobraServerLibrary serverLib;

    @Before
    public void startThePortal() throws Exception {
        server = SelfInstallServer.start(0);
        server.lastLog = null;
        serverLib = CobraServerLibrary.getInstance();
        Logger.serverUrl = server.url("/log");
    }

    /** Signs in as the user that holds the device to install. */
    private void signIn(String user) throws Exception {
        serverLib.configure(RuntimeEnvironment.getApplication(), false, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);
        serverLib.loginUser(user, "secret", true);
        serverLib.OBD_API_URL = server.url("/portal/");
        serverLib.OBD_SDP_URL = server.url("/sdp/");
    }

    private OBDWizardActivity_ open() {
        Prefs.getAppPrefs().setCurrrentContractIndex(DEVICE).save();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OBDWizardActivity_.class).putExtra("mode_wizard", true);
        return Robolectric.buildActivity(OBDWizardActivity_.class, intent).setup().get();
    }


    private static int screen(OBDWizardActivity_ activity) {
        return ((ViewFlipper) activity.findViewById(R.id.guideContainer)).getDisplayedChild();
    }

    /** Starts the installation and sees the car model's fitting images in place of the guide image on the second screen. */
    private void startInstallation(OBDWizardActivity_ activity) throws InterruptedException {
        assertEquals(0, screen(activity));
        activity.findViewById(R.id.btProceed1).performClick();
        waitFor(() -> screen(activity) == 1);
        ViewPager images = activity.findViewById(R.id.imagesPager);
        waitFor(5000, () -> images.getAdapter() != null);
        assertEquals(2, images.getAdapter().getCount());
        assertTrue(images.isShown());
        assertFalse(activity.findViewById(R.id.guideImg1b).isShown());
        // the BFD wizard shows one more plug-in step before the check
        for (int i = 0; i < 2 && screen(activity) == 1; i++)
            activity.findViewById(R.id.btProceed1b).performClick();
        assertEquals(2, screen(activity));
    }

    /** Installs the contract's device and follows its status to the end of the installation. */
    private void installs(String user, String wizardTag) throws Exception {
        signIn(user);
        OBDWizardActivity_ activity = open();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(wizardTag));

        startInstallation(activity);

        // the portal moves one step a poll (key_on, then wait_activation); the wizard polls every 16 s
        waitFor(30000, () -> screen(activity) == 3);
        assertNull(server.lastLog);
        // the end screen offers only Done
        assertFalse(activity.findViewById(R.id.btProceed5).isShown() || activity.findViewById(R.id.btProceed6).isShown());
    }

    @Test
    public void obdeInstallationFollowsTheStatusToWaitActivation() throws Exception {
        installs("obde", "obdewizard_fragment");
    }

    @Test
    public void bfdInstallationFollowsTheStatusToWaitActivation() throws Exception {
        installs("bfd", "bfdwizard_fragment");
    }

    @Test
    public void failedInstallationShowsTheFailuresAndSendsTheLog() throws Exception {
        signIn("obde");
        Contract contract = serverLib.getUser().getContract(DEVICE);
        contract.serialNumber = "2033000009";
        OBDWizardActivity_ activity = open();

        startInstallation(activity);

        waitFor(() -> screen(activity) == 4);
        assertEquals(activity.getString(R.string.install_error_dongle_not_detected),
                ((TextView) activity.findViewById(R.id.txtErrorCode)).getText().toString());
        waitFor(() -> server.lastLog != null);
        assertTrue(server.lastLog.contains("********** LOG **********"));
    }
}
