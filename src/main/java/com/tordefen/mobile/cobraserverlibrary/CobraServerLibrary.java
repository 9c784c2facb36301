/*
 * A single shared instance holds the back-end settings as public fields, a Gson with custom date
 * and double deserializers, and the current and cached users. Nearly every call is handed straight
 * to the RestProtocol set by configure. Only a few methods add logic of their own: sign-in writes
 * the user to a file, and the stored user stands in while no one is signed in. Command statuses
 * are polled until they settle. Notifications, KPIs and geofences are picked out of data that is
 * already loaded. configure should run first, because networkAvailable and the user file both use
 * ctx.
 */
package com.tordefen.mobile.cobraserverlibrary;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tordefen.mobile.cobraserverlibrary.helpers.JsonDateDeserializer;
import com.tordefen.mobile.cobraserverlibrary.helpers.JsonDoubleDeserializer;
import com.tordefen.mobile.cobraserverlibrary.models.CommandStatus;
import com.tordefen.mobile.cobraserverlibrary.models.Configuration;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.Event;
import com.tordefen.mobile.cobraserverlibrary.models.EventsList;
import com.tordefen.mobile.cobraserverlibrary.models.GPSPositionInfo;
import com.tordefen.mobile.cobraserverlibrary.models.GeoFence;
import com.tordefen.mobile.cobraserverlibrary.models.LatLng;
import com.tordefen.mobile.cobraserverlibrary.models.NotificationListItem;
import com.tordefen.mobile.cobraserverlibrary.models.Property;
import com.tordefen.mobile.cobraserverlibrary.models.ServerCommand;
import com.tordefen.mobile.cobraserverlibrary.models.Trip;
import com.tordefen.mobile.cobraserverlibrary.models.TripEvent;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's access to the back end: sign-in, contracts, events, configurations, vehicle commands,
 * trips and statistics. Each call goes to the RestProtocol that configure() picks: the demo
 * adapter over the sample data in the assets, or the back-end server's protocol.
 */
public class CobraServerLibrary {

    public enum APP_PRIVILEGE {
        MOB_ACTIVATE_HORN, MOB_CONTACT_SOC, MOB_DECLARE_EMERGENCY, MOB_DOOR_LOCK, MOB_DRIVING_BEHAVIOR,
        MOB_ENGINE_LOCK, MOB_FENCE, MOB_FIND_MY_CAR_ACCESS, MOB_GARAGE_MODE, MOB_MESSAGE_ACCESS,
        MOB_REPORT_BREAKDOWN, MOB_SELF_INSTALL, MOB_SMS_COUNTER, MOB_SM_FORCE_UNSET, MOB_SPECIAL_MODES,
        MOB_TRANSPORT_MODE, MOB_TRIP_REPORT
    }

    public enum CONTRACT_TYPE {
    }

    public enum DEVICETYPE {
        DEVICE_TYPE_OBD, DEVICE_TYPE_SCD
    }

    public enum ALLOWED_NETWORK_MODE {
        /**
         * With WIFI_ONLY, networkAvailable reports false on a connected network of any other type.
         */
        NETWORK_MODE_ANY, NETWORK_MODE_WIFI_ONLY
    }

    /**
     * Stored in the app's files directory. loginUser writes it only outside demo mode, and
     * getCachedUser reads it whenever ctx is set.
     */
    private static final String CACHED_USER_FILE = "cached_user.dat";
    /**
     * Pause between status checks in waitForCommandCompleted. Assuming instant requests, a 30 s
     * timeout allows about six checks, at 0, 5, 10, 15, 20 and 25 s.
     */
    private static final long COMMAND_POLL_MILLIS = 5000;

    /**
     * Created on the first getInstance call. The method is synchronized, so two threads can't
     * create two instances.
     */
    private static CobraServerLibrary instance;

    public Context ctx;
    /**
     * Gson keys adapters by exact type, so the primitive double needs its own registration besides
     * Double for both to go through the custom deserializer.
     */
    public Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new JsonDateDeserializer())
            .registerTypeAdapter(Double.class, new JsonDoubleDeserializer())
            .registerTypeAdapter(double.class, new JsonDoubleDeserializer())
            .create();

    public boolean useStatAPI;
    public Boolean forceHzKPI;
    public boolean useAnalyticContracts;
    public boolean useTokenAuth;
    public int currentAnalyticContractIndex;
    public int demoContractIndex;
    public long realUtcTimeDelta;

    public String iamForgotPasswordUrl;
    /**
     * These are public and never assigned in this class, so they stay null until set from outside.
     */
    public String SVR_URL;
    public String SI_URL;
    public String SERVER_OAUTH_URL;
    public String SI_STATAPI_URL;
    public String OAUTH_SCOPE;
    public String OAUTH_BASIC;
    public String APIGEE_API_KEY;
    public String OBD_API_URL;
    public String OBD_SDP_URL;
    public String OBD_SDP_PWD;
    public String OBD_APIKEY;

    // the server's until configure() picks one: forgot password is asked before any sign-in
    private RestProtocol protocol = new ServerRestProtocol(this);
    /**
     * Set only by configure. It decides which protocol configure picks by default and whether
     * loginUser writes the user to disk.
     */
    private boolean demoMode;
    private ALLOWED_NETWORK_MODE allowedNetworkMode = ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY;
    /**
     * The current user. loginUser sets it, and getCachedUser fills it from cachedUser while it is
     * null.
     */
    private User user;
    private User cachedUser;

    public static synchronized CobraServerLibrary getInstance() {
        if (instance == null) {
            instance = new CobraServerLibrary();
        }
        return instance;
    }

    /**
     * Chooses where the calls go: the demo adapter, or the back-end server's protocol; a given
     * protocol takes the place of either.
     */
    public void configure(Context context, boolean demoMode, ALLOWED_NETWORK_MODE networkMode, RestProtocol restProtocol) {
        // Both users are cleared, so a change of mode never carries a user over. Outside demo mode
        // the user on disk is loaded again right after.
        this.ctx = context;
        this.demoMode = demoMode;
        this.allowedNetworkMode = networkMode;
        this.user = null;
        this.cachedUser = null;
        if (!demoMode) {
            // until a sign-in succeeds, the user is the last one kept on disk (for offline use)
            getCachedUser();
        }
        // A given protocol wins over the demo flag. With demoMode true and a protocol passed in,
        // that protocol is used, but the user is still not written to disk.
        if (restProtocol != null) {
            protocol = restProtocol;
        } else if (demoMode) {
            protocol = new DemoRestProtocolAdapter(this);
        } else {
            protocol = new ServerRestProtocol(this);
        }
    }

    public boolean isDemoMode() {
        return demoMode;
    }

    public User getUser() {
        return user;
    }

    /** The user of the last sign-in, kept on disk for offline use; it becomes the current user when there is none. */
    public User getCachedUser() {
        // The file is read at most once per successful load. A failed read, such as on a first run
        // with no file, is only logged, and cachedUser stays null so the next call tries again.
        if (cachedUser == null && ctx != null) {
            try {
                cachedUser = (User) Utils.deserializeObjectFromFile(new File(ctx.getFilesDir(), CACHED_USER_FILE).getAbsolutePath());
            } catch (Exception e) {
                Logger.debug("No cached user: " + e.getMessage());
            }
        }
        // Only an empty current user is filled in; a signed-in user is never replaced here.
        if (user == null) {
            user = cachedUser;
        }
        return cachedUser;
    }

    public void setAllowedNetworkMode(ALLOWED_NETWORK_MODE mode) {
        allowedNetworkMode = mode;
    }

    /** Whether a network that the allowed mode accepts is connected. */
    public boolean networkAvailable() {
        // Needs ctx from configure. A missing ConnectivityManager, or no active connected network,
        // gives false.
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        // On mobile data, WIFI_ONLY gives false and ANY gives true; on Wi-Fi both give true.
        return allowedNetworkMode != ALLOWED_NETWORK_MODE.NETWORK_MODE_WIFI_ONLY
                || info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Polls the command's status until it is no longer pending or the time is up. */
    public CommandStatus waitForCommandCompleted(CommandStatus status, long timeoutMillis) throws CobraNetworkException {
        // The deadline is fixed once. A null status, or one that is already settled, is returned
        // at once without any request.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (status != null && status.isPending() && System.currentTimeMillis() < end) {
            // Each answer replaces the previous status, and its commandId is used for the next
            // check.
            status = protocol.checkCommandStatus(status.commandId);
            // No pause follows a settled answer, so the loop ends at once.
            if (status.isPending()) {
                try {
                    Thread.sleep(COMMAND_POLL_MILLIS);
                } catch (InterruptedException e) {
                    // An interrupt stops the wait early and returns the last status, which may
                    // still be pending.
                    break;
                }
            }
        }
        // When time runs out the status can still be pending, so callers need to check isPending.
        return status;
    }

    /** The KPI of that code in the array, or the default. */
    public JSONObject getKpiObject(JSONArray kpis, String code, JSONObject defaultValue) {
        // A null array gives the default. Entries that aren't objects are skipped. The first entry
        // whose code matches, ignoring case, is returned.
        if (kpis != null) {
            for (int i = 0; i < kpis.length(); i++) {
                JSONObject kpi = kpis.optJSONObject(i);
                if (kpi != null && code.equalsIgnoreCase(kpi.optString("code"))) {
                    return kpi;
                }
            }
        }
        return defaultValue;
    }

    /** The contract's geofences, from its zone configurations. */
    public List<GeoFence> getGeofences(Contract contract) {
        List<GeoFence> fences = new ArrayList<>();
        if (contract == null || contract.configurations == null) {
            return fences;
        }
        for (Configuration configuration : contract.configurations) {
            // Configurations without a property list, or without C_ZONE1_LAT_1, are skipped; each
            // of the others gives one fence.
            Property lat1 = configuration.propertyList == null ? null : configuration.propertyList.getProperty("C_ZONE1_LAT_1");
            if (lat1 == null) {
                continue;
            }
            // The four zone-1 values are passed in the order LAT_1, LON_1, LAT_2, LON_2.
            GeoFence fence = new GeoFence(lat1.getDoubleValue(),
                    configuration.propertyList.getProperty("C_ZONE1_LON_1").getDoubleValue(),
                    configuration.propertyList.getProperty("C_ZONE1_LAT_2").getDoubleValue(),
                    configuration.propertyList.getProperty("C_ZONE1_LON_2").getDoubleValue());
            fence.id = configuration.id;
            fence.name = configuration.label;
            fences.add(fence);
        }
        return fences;
    }

    public User loginUser(String username, String password, boolean loadContracts) throws CobraNetworkException {
        // If the protocol throws, the current and cached users stay as they were. A null result
        // clears both.
        user = protocol.loginUser(username, password, loadContracts);
        cachedUser = user;
        // Only a real sign-in outside demo mode is written to disk. If the write fails it is only
        // logged, and the sign-in still returns the user.
        if (!demoMode && user != null) {
            try {
                Utils.serializeObjectToFile(new File(ctx.getFilesDir(), CACHED_USER_FILE).getAbsolutePath(), user);
            } catch (Exception e) {
                Logger.error("CobraServerLibrary", e, "User not cached");
            }
        }
        return user;
    }

    /**
     * From here on most calls add nothing of their own: they use the protocol chosen in configure,
     * and its CobraNetworkException reaches the caller unchanged.
     */
    public List<Contract> loadUserContracts(boolean loadEvents, boolean forceReload) throws CobraNetworkException {
        return protocol.loadUserContracts(loadEvents, forceReload);
    }

    public EventsList loadDeviceEvents(Contract contract, int page) throws CobraNetworkException {
        return protocol.loadDeviceEvents(contract, page);
    }

    /**
     * Built from the contract's already loaded lastEvents; nothing is fetched.
     */
    public NotificationListItem[] getUnreadEvents(Contract contract) {
        return buildNotifications(contract, false);
    }

    public NotificationListItem[] getReadEvents(Contract contract) {
        return buildNotifications(contract, true);
    }

    private NotificationListItem[] buildNotifications(Contract contract, boolean read) {
        List<NotificationListItem> items = new ArrayList<>();
        // A null contract or null event list gives an empty array.
        if (contract != null && contract.lastEvents != null) {
            for (Event event : contract.lastEvents) {
                // Each call keeps only the events whose read flag matches the side asked for.
                if (event.alreadyRead != read) {
                    continue;
                }
                // A one-element array lets the translation call return the alert level next to the
                // message; level[0] is read after the call.
                int[] level = new int[1];
                String message = Utils.getTranslatedAlertMessage(ctx, event.reason, level);
                // Any type containing SPEED, ignoring case, counts as a speed event, for example
                // OVERSPEED. Such events get kind 1 and their alert speed; the others get 0 and
                // -1.
                boolean speed = event.type != null && event.type.toUpperCase().contains("SPEED");
                // Only 0,0 counts as having no position; a point such as 0, 12.5 is still shown.
                boolean located = event.gpsLatitude != 0 || event.gpsLongitude != 0;
                // The LatLng built here is the library's own model class, not the maps one.
                NotificationListItem item = new NotificationListItem(speed ? 1 : 0, message, level[0], event.alreadyRead,
                        event.creationDate, null, event.type, located ? new LatLng(event.gpsLatitude, event.gpsLongitude) : null,
                        event.theftReason, speed ? event.alertSpeed : -1, event.showMap);
                // The event's id, reason, contract and GPS date are copied onto the item after
                // construction.
                item.code = event.id;
                item.reason = event.reason;
                item.contractId = contract.contractId;
                item.gpsDate = event.gpsDate;
                items.add(item);
            }
        }
        // Passing an empty typed array lets toArray allocate the result at the right size.
        return items.toArray(new NotificationListItem[0]);
    }

    public void updateEventStatus(String eventId, boolean isRead) throws CobraNetworkException {
        protocol.updateEventStatus(eventId, isRead);
    }

    public void updateEventsStatus(ArrayList<String> eventIds, boolean isRead) throws CobraNetworkException {
        protocol.updateEventsStatus(eventIds, isRead);
    }

    public void enableNotifications(List<String> contractIds, String registrationId) throws CobraNetworkException {
        protocol.enableNotifications(contractIds, registrationId);
    }

    public void disableNotifications(List<String> contractIds, String registrationId) throws CobraNetworkException {
        protocol.disableNotifications(contractIds, registrationId);
    }

    public void registerForNotifications(List<String> contractIds, String token, String registrationId) throws CobraNetworkException {
        protocol.registerForNotifications(contractIds, token, registrationId);
    }

    public List<Configuration> loadConfigurations(String deviceId) throws CobraNetworkException {
        return protocol.loadConfigurations(deviceId);
    }

    public List<Configuration> addConfiguration(String deviceId, Configuration configuration) throws CobraNetworkException {
        return protocol.addConfiguration(deviceId, configuration);
    }

    public List<Configuration> updateConfiguration(String deviceId, Configuration configuration) throws CobraNetworkException {
        return protocol.updateConfiguration(deviceId, configuration);
    }

    public List<Configuration> deleteConfiguration(String deviceId, int configurationId) throws CobraNetworkException {
        return protocol.deleteConfiguration(deviceId, configurationId);
    }

    /**
     * Command calls return a CommandStatus that may still be pending; waitForCommandCompleted can
     * poll it until it settles.
     */
    public CommandStatus setGeofence(Contract contract, GeoFence fence) throws CobraNetworkException {
        return protocol.setGeofence(contract, fence);
    }

    public CommandStatus setSpeedLimit(Contract contract, double speedLimit, int configurationId) throws CobraNetworkException {
        return protocol.setSpeedLimit(contract, speedLimit, configurationId);
    }

    public CommandStatus setSystemArmed(Contract contract, boolean armed) throws CobraNetworkException {
        return protocol.setSystemArmed(contract, armed);
    }

    public CommandStatus setDissuasionSequence(Contract contract, boolean enable) throws CobraNetworkException {
        return protocol.setDissuasionSequence(contract, enable);
    }

    public CommandStatus setEngineLock(Contract contract, boolean lock) throws CobraNetworkException {
        return protocol.setEngineLock(contract, lock);
    }

    public CommandStatus setGarageMode(Contract contract, Date activeTo) throws CobraNetworkException {
        return protocol.setGarageMode(contract, activeTo);
    }

    public CommandStatus setTransportMode(Contract contract, Date activeTo) throws CobraNetworkException {
        return protocol.setTransportMode(contract, activeTo);
    }

    public CommandStatus setProtectionMode(Contract contract, Date activeTo) throws CobraNetworkException {
        return protocol.setProtectionMode(contract, activeTo);
    }

    public GPSPositionInfo getLastDeviceGPSPosition(Contract contract, boolean fromCache, long tripId) throws CobraNetworkException {
        return protocol.getLastDeviceGPSPosition(contract, fromCache, tripId);
    }

    public ServerCommand getFirstCommand(String deviceId) throws CobraNetworkException {
        return protocol.getFirstCommand(deviceId);
    }

    public JSONObject getMinAppVersion() throws CobraNetworkException {
        return protocol.getMinAppVersion();
    }

    public JSONObject forgotPassword(String language, String userName, String answer1, String answer2) throws CobraNetworkException {
        return protocol.forgotPassword(language, userName, answer1, answer2);
    }

    public JSONObject forgotPasswordSMI(String language, String userName) throws CobraNetworkException {
        return protocol.forgotPasswordSMI(language, userName);
    }

    public boolean changePwd(String language, String oldPassword, String newPassword) throws CobraNetworkException {
        return protocol.changePwd(language, oldPassword, newPassword);
    }

    public JSONObject getSMICustomerInfos(String language) throws CobraNetworkException {
        return protocol.getSMICustomerInfos(language);
    }

    public JSONObject getMonthlyPolicyScores(String ccn, String language) throws CobraNetworkException {
        return protocol.getMonthlyPolicyScores(ccn, language);
    }

    public JSONObject getMonthlyMileage(String ccn, String language) throws CobraNetworkException {
        return protocol.getMonthlyMileage(ccn, language);
    }

    public JSONObject getWeeklyScore(String ccn, String language) throws CobraNetworkException {
        return protocol.getWeeklyScore(ccn, language);
    }

    /**
     * from and to are plain strings passed on unchanged, so their format is whatever the protocol
     * expects.
     */
    public JSONObject getDailyMileage(String ccn, String language, String from, String to) throws CobraNetworkException {
        return protocol.getDailyMileage(ccn, language, from, to);
    }

    public JSONObject getRoadTypeDayPart(String ccn, String language, String from, String to) throws CobraNetworkException {
        return protocol.getRoadTypeDayPart(ccn, language, from, to);
    }

    public JSONObject getRoadType(String ccn, String language, String from, String to) throws CobraNetworkException {
        return protocol.getRoadType(ccn, language, from, to);
    }

    public JSONObject getJourneyDistribution(String ccn, String language, String from, String to) throws CobraNetworkException {
        return protocol.getJourneyDistribution(ccn, language, from, to);
    }

    /**
     * Unlike getDeviceTripsAM, which takes Date values, these trip calls pass ccn, type and the
     * from/to strings through as text.
     */
    public List<Trip> getSMITrips(String ccn, String type, String from, String to) throws CobraNetworkException {
        return protocol.getSMITrips(ccn, type, from, to);
    }

    public List<Trip> getIncompleteTripDetails(String ccn) throws CobraNetworkException {
        return protocol.getIncompleteTripDetails(ccn);
    }

    public List<Trip> getDeviceTripsAM(String deviceId, Date from, Date to) throws CobraNetworkException {
        return protocol.getDeviceTripsAM(deviceId, from, to);
    }

    public List<TripEvent> getTripDetails(String deviceId, int tripId) throws CobraNetworkException {
        return protocol.getTripDetails(deviceId, tripId);
    }

    public HashMap<String, Object> getSMITripDetailsHertz(String ccn, String type, String from, String to, int tripId, int pageSize) throws CobraNetworkException {
        return protocol.getSMITripDetailsHertz(ccn, type, from, to, tripId, pageSize);
    }
}
