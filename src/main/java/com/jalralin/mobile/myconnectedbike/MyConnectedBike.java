/*
 * Configures the shared app framework for the bike app and handles its push messaging callbacks.
 * configureApp runs in a fixed order: logging first, then Firebase, then an AppConfiguration
 * filled with modules, colours and logos is handed to appLib. After that it opens the preference
 * store and gives the server library singleton its context, its saved contract indexes and its
 * endpoints. Incoming push messages are only logged. When a registration id arrives, it is kept in
 * SecurePreferences and every contract of the signed-in user is registered with the server for
 * notifications.
 */
package com.jalralin.mobile.myconnectedbike;

import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.securepreferences.SecurePreferences;
import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.CobraApp;
import com.tordefen.mobile.appframework.ui.FirebaseListener;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;
import com.tordefen.mobile.shared.logger.LoggerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The bike app: its configuration of the framework (modules, colours, logos, server settings). */
public class MyConnectedBike extends CobraApp implements FirebaseListener {

    /**
     * Key under which the push registration id is kept in SecurePreferences, the same default
     * store that Prefs opens.
     */
    private static final String REGISTRATION_ID = "appRegId";

    void configureApp() {
        // Logging is initialised before any later step that may call Logger; log files go to a
        // logs folder under the app's files directory.
        Logger.init(new LoggerImpl(this, getString(R.string.log_server_url), true,
                getFilesDir().getAbsolutePath() + "/logs", "app", ".log", 512 * 1024));
        Logger.serverUrl = getString(R.string.log_server_url);
        // AppConfiguration reads the Firebase instance id when it loads
        initFirebase(getString(R.string.gcm_defaultSenderId), getString(R.string.notification_channel));

        AppConfiguration config = new AppConfiguration();
        // One module name a line; "DashboardModule" comes first when it is there.
        config.setAvailableModules(new ArrayList<String>(Arrays.<String>asList(
                "DashboardModule",
                "TripReportModule",
                "DeviceModule",
                "SpeedAlertModule",
                "GeoFenceModule",
                "PasscodeModule",
                "AccountModule",
                "SecurityModule",
                "SpecialModesModule",
                "DrivingBehaviourModule",
                "OBDWizardModule",
                "MessagesModule",
                "CarFinderModule",
                "SettingsModule"
        )));
        config.appType = AppConfiguration.APP_TYPE_BIKE;
        config.appName = getString(R.string.app_name);

        // Each colour is resolved through color(), so the setters receive ARGB ints rather than
        // resource ids.
        config.setPrimaryColor(color(R.color.primary));
        config.setPrimaryColorDark(color(R.color.primary_dark));
        config.setPrimaryColorBase(color(R.color.primary_base));
        config.setPrimaryTextColor(color(R.color.primary_text));
        config.setAccentColor(color(R.color.accent));
        config.setAccentColorDark(color(R.color.accent_dark));
        config.setAccentColorBase(color(R.color.accent_base));
        config.setAccentTextColor(color(R.color.accent_text));
        config.setDefaultBgColor(color(R.color.default_bg));
        config.setDefaultTextColor(color(R.color.default_text));
        config.setAltTextColor(color(R.color.alt_text));
        config.setFabColor(color(R.color.fab));
        config.setBarilottoBaseColor(color(R.color.barilotto_base));
        config.setBarilottoLevel1Color(color(R.color.barilotto_level1));
        config.setBarilottoLevel2Color(color(R.color.barilotto_level2));

        // Each logo is decoded once here into a bitmap that the configuration holds.
        config.setAppLogo(BitmapFactory.decodeResource(getResources(), R.drawable.logo));
        config.setAppLogoIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo_icon));
        config.setAppLogoAccent(BitmapFactory.decodeResource(getResources(), R.drawable.logo_accent));
        config.setAppLogoIconAccent(BitmapFactory.decodeResource(getResources(), R.drawable.logo_icon_accent));
        config.setAppLogoPrimary(BitmapFactory.decodeResource(getResources(), R.drawable.logo));
        config.setAppLogoIconPrimary(BitmapFactory.decodeResource(getResources(), R.drawable.logo_icon_primary));
        config.setTermsLogo(BitmapFactory.decodeResource(getResources(), R.drawable.terms_logo));

        // The configuration is handed to appLib only after all modules, colours and logos are set.
        appLib.configure(config);

        // Constructing Prefs with this context makes it the store that Prefs.getAppPrefs copies in
        // the two index reads below.
        new Prefs(this);
        // The server library is a singleton that is configured by assigning its fields directly;
        // each saved contract index defaults to 0 when none was stored.
        CobraServerLibrary serverLib = CobraServerLibrary.getInstance();
        serverLib.ctx = this;
        serverLib.demoContractIndex = Prefs.getAppPrefs().getCurrentContractIndex();
        serverLib.currentAnalyticContractIndex = Prefs.getAppPrefs().getCurrentAnalyticContractIndex();
        // Copies hzKPI from the configuration as it stands after appLib.configure.
        serverLib.forceHzKPI = config.hzKPI;
        // Every endpoint, OAuth setting and key below is read from string resources; none of them
        // is computed here.
        serverLib.SVR_URL = getString(R.string.prod_svr_address);
        serverLib.SI_URL = getString(R.string.prod_smi_address);
        serverLib.SERVER_OAUTH_URL = getString(R.string.prod_oauth_address);
        serverLib.SI_STATAPI_URL = getString(R.string.prod_smi_statapi_address);
        serverLib.OAUTH_SCOPE = getString(R.string.prod_oauth_scope);
        serverLib.OAUTH_BASIC = getString(R.string.prod_oauth_basic);
        serverLib.APIGEE_API_KEY = getString(R.string.prod_apikey);
        serverLib.OBD_API_URL = getString(R.string.obd_api_url);
        serverLib.OBD_SDP_URL = getString(R.string.obd_sdp_url);
        serverLib.OBD_SDP_PWD = getString(R.string.obd_sdp_pwd);
        serverLib.OBD_APIKEY = getString(R.string.obd_apikey);
    }

    /**
     * Resolves a colour resource id to its ARGB int through ContextCompat.
     */
    private int color(int resId) {
        return ContextCompat.getColor(this, resId);
    }

    @Override
    public void onMessage(String from, Bundle data) {
        Logger.debug("Push message from " + from + ": " + data);
    }

    @Override
    public void sendRegistrationIdToBackend(String registrationId) {
        // The id is stored first, with a synchronous commit, so it is kept even when no user is
        // signed in or the server call below fails.
        new SecurePreferences(this).edit().putString(REGISTRATION_ID, registrationId).commit();
        User user = CobraServerLibrary.getInstance().getUser();
        // Without a signed-in user there is nothing to register, so the method stops after storing
        // the id.
        if (user == null) {
            return;
        }
        // Collects contract ids in the order the user's contracts are listed; a user with no
        // contracts sends an empty list.
        List<String> contracts = new ArrayList<>();
        for (Contract contract : user.getContracts()) {
            contracts.add(contract.contractId);
        }
        // A network failure is logged and swallowed, so the caller gets no sign of it.
        try {
            CobraServerLibrary.getInstance().registerForNotifications(contracts, user.getAccess_token(), registrationId);
        } catch (CobraNetworkException e) {
            Logger.error("MyConnectedBike", e, "Registration id not sent");
        }
    }
}
