/*
 * Serves the RestProtocol calls from files bundled in the app's assets instead of from a server.
 * The device id or trip id in each file name picks the file, and the library's shared Gson
 * instance maps the content into model objects. Configuration lists are the one kind of data
 * written back: they are serialized per device to a file in the app's private files directory, and
 * add, update and delete each reload that file, edit the list and rewrite it. Read flags for
 * events are kept in memory only and are laid over events each time they are loaded. Command
 * methods wait a fixed time and report success, and some first copy the requested values onto the
 * contract. loginUser sets the user that loadUserContracts reads and caches contracts on, and
 * several analytics reads use the contract at the library's demoContractIndex.
 */
package com.tordefen.mobile.cobraserverlibrary;

import com.tordefen.mobile.cobraserverlibrary.models.CommandStatus;
import com.tordefen.mobile.cobraserverlibrary.models.Configuration;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.Event;
import com.tordefen.mobile.cobraserverlibrary.models.EventsList;
import com.tordefen.mobile.cobraserverlibrary.models.GPSPositionInfo;
import com.tordefen.mobile.cobraserverlibrary.models.GeoFence;
import com.tordefen.mobile.cobraserverlibrary.models.NotificationListItem;
import com.tordefen.mobile.cobraserverlibrary.models.ServerCommand;
import com.tordefen.mobile.cobraserverlibrary.models.Trip;
import com.tordefen.mobile.cobraserverlibrary.models.TripEvent;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods declare CobraNetworkException to match RestProtocol; here it wraps asset, JSON and
 * date-parsing failures.
 */
public class DemoRestProtocolAdapter implements RestProtocol{

    /**
     * User parsed from user.json at login. loadUserContracts returns this user's contracts once it
     * has any, and stores a freshly built list on it when forceReload is true.
     */
    private User currentUser;
    /**
     * Gives access to the Android context (assets and files directory), the Gson instance and the
     * settings demoContractIndex, useStatAPI and forceHzKPI.
     */
    private CobraServerLibrary serverLib;
    // read flags set during this session, by event id; they override the sample files
    private final Map<String, Boolean> eventReadStatus = Collections.synchronizedMap(new HashMap<String, Boolean>());

    /**
     * Only keeps the library reference; no file is read until a method needs one.
     */
    public DemoRestProtocolAdapter(CobraServerLibrary serverLib) {
        this.serverLib = serverLib;
    }

    /**
     * The credentials are not checked: every login parses the same user.json asset, replaces
     * currentUser with it and, when loadContracts is set, fills contracts through
     * loadUserContracts with events and forceReload both on. An IOException from the asset becomes
     * a CobraNetworkException carrying its message.
     */
    @Override
    public User loginUser(String userName, String password, boolean loadContracts) throws CobraNetworkException {

        try {
            InputStream inputStream = serverLib.ctx.getAssets().open("user.json");

            String userJson = Utils.readTextFile(inputStream);

            User user = serverLib.gson.fromJson(userJson, User.class);

            // Set before contracts are loaded, because loadUserContracts reads this field and,
            // with forceReload, writes contracts onto it.
            currentUser = user;

            if (loadContracts) {
                loadUserContracts(true, true);
            }

            return user;
        } catch (IOException e) {
            throw new CobraNetworkException(-10000, "err.login.failed", e.getMessage(), e);
        }
    }

    /**
     * Only logs the language and reports success; neither password is compared or stored.
     */
    @Override
    public boolean changePwd(String language, String oldPassword, String newPassword) throws CobraNetworkException {
        Logger.debug("changePwd, lang:"+language);
        return true;
    }


    /**
     * Logs the language and returns null for any input, so callers get no response object.
     */
    @Override
    public JSONObject forgotPassword(String language, String userName, String email, String phone) throws CobraNetworkException {
        Logger.debug("forgot Pwd, lang:"+language);
        return null;
    }

    /**
     * Same as forgotPassword: a log line and a null result.
     */
    @Override
    public JSONObject forgotPasswordSMI(String language, String userName) throws CobraNetworkException {
        Logger.debug("forgot Pwd SMI, lang:"+language);

        return null;
    }

    /**
     * Records the flag in memory only. loadDeviceEvents applies it the next time an event with
     * this id is read from its asset file, and a later call for the same id replaces the earlier
     * flag.
     */
    @Override
    public void updateEventStatus(String eventId, boolean readStatus) throws CobraNetworkException {
        eventReadStatus.put(eventId, readStatus);
    }

    /**
     * Applies updateEventStatus to each id in turn; if an id repeats, its last flag wins.
     */
    @Override
    public void updateEventsStatus(List<String> eventIds, boolean readStatus) throws CobraNetworkException {
        for (String eventId : eventIds) {
            eventReadStatus.put(eventId, readStatus);
        }
    }

    /**
     * Accepts the device ids and tokens and does nothing with them; the enable and disable calls
     * below behave the same.
     */
    @Override
    public void registerForNotifications(List<String> deviceIds, String accessToken, String firebaseToken) throws CobraNetworkException {
    }

    @Override
    public void disableNotifications(List<String> deviceIds, String firebaseToken) throws CobraNetworkException {
    }

    @Override
    public void enableNotifications(List<String> deviceIds, String firebaseToken) throws CobraNetworkException {
    }

    /**
     * Reads events_<deviceId>.json whatever page is asked for, so every page gives the same list.
     * The text is parsed by org.json first and turned back into text for Gson, so content that is
     * not a JSON object is rejected. Any failure, a missing file included, is wrapped in a
     * CobraNetworkException.
     */
    @Override
    public EventsList loadDeviceEvents(Contract contract, int page) throws CobraNetworkException {

        try {
            InputStream inputStream = serverLib.ctx.getAssets().open("events_" + contract.deviceId+ ".json");
            String eventsJson = Utils.readTextFile(inputStream);

            JSONObject jsonEvents = new JSONObject(eventsJson);

            EventsList events = serverLib.gson.fromJson(jsonEvents.toString(), EventsList.class);
            // A read flag recorded this session overrides alreadyRead from the file; events with
            // no recorded flag keep the value from the file.
            for (Event event : events.events) {
                Boolean read = eventReadStatus.get(event.id);
                if (read != null) {
                    event.alreadyRead = read;
                }
            }

            return events;
        } catch (Exception e) {
            throw new CobraNetworkException(-10000, null, e.getMessage(), e);
        }
    }

    /**
     * Returns an empty array for every contract; the read list is not built from the stored flags.
     */
    @Override
    public NotificationListItem[] getReadEvents(Contract contract) {
        return new NotificationListItem[0];
    }

    /**
     * Also an empty array for every contract, whatever flags were recorded.
     */
    @Override
    public NotificationListItem[] getUnreadEvents(Contract contract) {
        return new NotificationListItem[0];
    }

    /**
     * Reads the per-device list from configs_<deviceId>.dat in the app's files directory. A
     * missing file, or any failure while deserializing it, gives a new empty ArrayList instead of
     * an error.
     */
    @Override
    public List<Configuration> loadConfigurations(String deviceId) throws CobraNetworkException {
        String fileName = serverLib.ctx.getFilesDir().getAbsolutePath() + File.separator + "configs_" + deviceId + ".dat";
        File configFile = new File(fileName);
        if (configFile.exists()) {
            try {
                // The cast is unchecked, so it holds only while the file contains the list written
                // by add, update or delete configuration.
                List<Configuration> configurations = (List<Configuration>) Utils.deserializeObjectFromFile(configFile.getAbsolutePath());

                return configurations;
            } catch (Exception e) {
                // TODO: log error
            }
        }
        return new ArrayList<Configuration>();
    }

    /**
     * Loads the stored list, rejects a label already in use, keeps at most one entry activated or
     * selected, gives the new entry an unused random id, appends it and rewrites the file. A null
     * configuration changes nothing and returns the stored list.
     */
    @Override
    public List<Configuration> addConfiguration(String deviceId, Configuration configuration) throws CobraNetworkException {
        List<Configuration> configurations = loadConfigurations(deviceId);

        if (configuration != null) {
            // The label and flag checks run only on a non-empty list; with an empty list the new
            // configuration is added as it comes.
            if (configurations != null && configurations.size() > 0) {
                for (Configuration config : configurations) {
                    // Labels are compared with case-sensitive equals; the error text comes from
                    // the config_label_already_exists string resource.
                    if (config.label.equals(configuration.label)) {
                        throw new CobraNetworkException(-3000, CobraServerLibrary.getInstance().ctx.getString(R.string.config_label_already_exists), null);
                    }
                }

                // When the new entry is activated or selected, each stored entry with either flag
                // loses both. Example: stored A (activated) and B (no flags), new C (selected): A
                // ends with no flags and C is the only flagged entry.
                if (configuration.isActivated || configuration.isSelected) {
                    for (Configuration config : configurations) {
                        if (config.isActivated || config.isSelected) {
                            config.isActivated = false;
                            config.isSelected = false;
                        }
                    }
                }
            }

            // Exceptions from drawing the id or writing the file are caught and dropped, so the
            // returned list can hold an entry that a later loadConfigurations does not find.
            try {
                // The generator is seeded from the clock. Ids run from 0 to 9999 and are redrawn
                // until isConfigurationIdUsed finds no match, so stored ids stay distinct; the
                // loop can end only while some id in that range is free.
                Random rand = new Random(System.currentTimeMillis());
                int id =  rand.nextInt(10000);
                while (isConfigurationIdUsed(configurations, id)) {
                    id = rand.nextInt(10000);
                }
                // The id is written onto the caller's object, so the caller also sees the id that
                // was assigned.
                configuration.id = id;
                configurations.add(configuration);
                // store on file
                String fileName = serverLib.ctx.getFilesDir().getAbsolutePath() + File.separator + "configs_" + deviceId + ".dat";
                File configFile = new File(fileName);
                Utils.serializeObjectToFile(configFile.getAbsolutePath(), configurations);
            } catch (Exception e) {
                // TODO: log error
            }
        }

        return configurations;
    }

    /**
     * Linear scan over the ids; an empty list gives false.
     */
    private static boolean isConfigurationIdUsed(List<Configuration> configurations, int id) {
        for (Configuration config : configurations) {
            if (config.id == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the stored entry that has the same id and rewrites the file. A label used by an
     * entry with another id throws, while keeping the entry's own label passes.
     */
    @Override
    public List<Configuration> updateConfiguration(String deviceId, Configuration configuration) throws CobraNetworkException {
        List<Configuration> configurations = loadConfigurations(deviceId);

        for (Configuration config : configurations) {
            if (config.label.equals(configuration.label) && config.id != configuration.id) {
                throw new CobraNetworkException(-3000, CobraServerLibrary.getInstance().ctx.getString(R.string.config_label_already_exists), null);
            }
        }

        // Walks backwards so that remove(i) does not shift entries still to be visited. Each entry
        // with the matching id is removed; the others lose both flags when the incoming
        // configuration is activated or selected.
        for (int i=configurations.size()-1; i>=0; i--) {
            Configuration config = configurations.get(i);
            if (config.id == configuration.id) {
                configurations.remove(i);
            } else if (configuration.isActivated || configuration.isSelected) {
                if (config.isActivated || config.isSelected) {
                    config.isActivated = false;
                    config.isSelected = false;
                }
            }
        }

        // Added at the end even when no stored id matched, so an unknown id inserts a new entry.
        // The updated entry moves to the last position: updating B in A, B, C gives A, C, B.
        configurations.add(configuration);

        // update on file
        try {
            String fileName = serverLib.ctx.getFilesDir().getAbsolutePath() + File.separator + "configs_" + deviceId + ".dat";
            File configFile = new File(fileName);
            Utils.serializeObjectToFile(configFile.getAbsolutePath(), configurations);
        } catch (Exception e) {
            // TODO: log error
        }

        return configurations;
    }

    /**
     * Removes the entry with the given id and rewrites the file; an unknown id leaves the list as
     * it was but the file is still written.
     */
    @Override
    public List<Configuration> deleteConfiguration(String deviceId, int configurationId) throws CobraNetworkException {
        List<Configuration> configurations = loadConfigurations(deviceId);

        // delete from list
        for (int i=0; i < configurations.size(); i++) {
            Configuration config = configurations.get(i);
            if (config.id == configurationId) {
                configurations.remove(i);
                // Add and update both leave at most one entry per id, so the first match is the
                // only one.
                break;
            }
        }

        // update on file
        try {
            String fileName = serverLib.ctx.getFilesDir().getAbsolutePath() + File.separator + "configs_" + deviceId + ".dat";
            File configFile = new File(fileName);
            Utils.serializeObjectToFile(configFile.getAbsolutePath(), configurations);
        } catch (Exception e) {
            // TODO: log error
        }

        return configurations;
    }

    /**
     * When the logged-in user already has contracts, they are returned as they are and both flags
     * are ignored. Otherwise a fresh list is built from the contract array in contracts.json. Any
     * exception, including a null currentUser when forceReload is set, becomes a
     * CobraNetworkException with the message No contract data found.
     */
    @Override
    public List<Contract> loadUserContracts(boolean loadEvents, boolean forceReload) throws CobraNetworkException {

        try {
            if (currentUser != null && currentUser.getContracts() != null && currentUser.getContracts().size()>0) {
                return currentUser.getContracts();
            }

            ArrayList<Contract> contracts = new ArrayList<Contract>();

            InputStream inputStream = serverLib.ctx.getAssets().open("contracts.json");

            String contractsJson = Utils.readTextFile(inputStream);
            JSONObject rootObj = new JSONObject(contractsJson);
            if (rootObj.has("contract")) {
                // optJSONArray gives null when contract is not an array; length() then throws and
                // the catch below reports it.
                JSONArray jsonArray = rootObj.optJSONArray("contract");
                for (int i = 0; i<jsonArray.length(); i++) {
                    JSONObject contractObj = jsonArray.optJSONObject(i);

                    Contract contract = serverLib.gson.fromJson(contractObj.toString(), Contract.class);
                    // Contracts flagged isUnderTheft in contracts.json skip device details and
                    // events but still join the list. loadContractDetails can set isUnderTheft
                    // from the device file after this check has passed.
                    if (!contract.isUnderTheft) {
                        // Perform demo loading
                        loadContractDetails(currentUser, contract);

                        if (loadEvents) {
                            try {
                                // The 50 reaches loadDeviceEvents as the page, which reads the
                                // whole file anyway. An event load failure is logged and the
                                // contract is kept without lastEvents.
                                EventsList eventsList = loadDeviceEvents(contract, 50);
                                //insert new events
                                if (eventsList != null) {
                                    contract.lastEvents = eventsList.events;
                                }
                            } catch (CobraNetworkException e) {
                                Logger.debug("Unable to load events:" + e.getErrorCode() + " " + e.getMessage());
                            }
                        }
                    }

                    // Taken from the raw JSON object rather than through Gson, and applied to
                    // every contract, whether under theft or not.
                    if (contractObj.has("analyticContracts")) {
                        contract.setAnalyticContracts(contractObj.optJSONArray("analyticContracts"));
                    }


                    contracts.add(contract);
                }
            }

            // Without forceReload the list is returned but not stored, so the next call parses
            // contracts.json again.
            if (forceReload) {
                currentUser.setContracts(contracts);
            }

            return contracts;
        } catch (Exception e) {
            throw new CobraNetworkException(-10000, "No contract data found", null);
        }
    }

    /**
     * Fills the contract from device_<deviceId>.json with its stored configurations, special mode
     * flags, speed limit, geofence rectangle, battery and signal readings, engine state, status
     * dates and GPS data. The currentUser parameter is not read.
     */
    @Override
    public void loadContractDetails(final User currentUser, final Contract contract) throws CobraNetworkException {
        try {
            InputStream inputStream = serverLib.ctx.getAssets().open("device_" + contract.deviceId + ".json");

            String deviceDataJSON = Utils.readTextFile(inputStream);
            JSONObject deviceDataObj = new JSONObject(deviceDataJSON);

            // Configurations come from the per-device file that add, update and delete
            // configuration write, not from the device asset.
            contract.configurations = loadConfigurations(contract.deviceId);

            // specialMode is a pipe-separated list of NAME=VALUE pairs, and any value other than N
            // turns the mode on. Example: GARAGE=Y|TRANSPORT=N sets garageModeActive true and
            // transportModeActive false, and leaves protectionDeactivationAvailable false because
            // FORCED_UNSET is absent. A missing key gives an empty string, which splits into one
            // empty item that is then skipped.
            String specialMode = deviceDataObj.optString("specialMode");
            String[] specialModeProp = specialMode.split("\\|");

            // Reset first so it is true only when this file lists FORCED_UNSET. The garage and
            // transport flags are not reset and keep their earlier values when their pair is
            // absent.
            contract.protectionDeactivationAvailable = false;

            if (specialModeProp.length>0) {
                for (int i = 0; i<specialModeProp.length; i++) {
                    String[] spMode = specialModeProp[i].split("=");
                    // Items without an = are skipped; with extra = signs only the first two pieces
                    // count, so A=B=C reads as name A and value B.
                    if (spMode.length < 2) {
                        continue;
                    }
                    String spModeName = spMode[0];
                    String spModeValue = spMode[1];

                    if (spModeName.equals("GARAGE")) {
                        contract.garageModeActive = !"N".equals(spModeValue);
                    }
                    if (spModeName.equals("TRANSPORT")) {
                        contract.transportModeActive = !"N".equals(spModeValue);
                    }
                    if (spModeName.equals("FORCED_UNSET")) {
                        contract.protectionDeactivationActive = !"N".equals(spModeValue);
                        contract.protectionDeactivationAvailable = true;
                    }
                }
            }

            // optInt gives 0 when alertSpeed is missing, and 0 means the speed limit is off
            // further down.
            contract.speedLimitSpeed = deviceDataObj.optInt("alertSpeed");

            // Null when the key is absent, which marks the geofence inactive on the next line;
            // setGeofence follows the same null or non-null rule.
            contract.zoneDefinitionExp = deviceDataObj.optString("zoneDefinitionExp", null);

            contract.geofenceActive = (contract.zoneDefinitionExp != null);

            // optDouble gives NaN, not 0, for a missing key, so an absent corner shows up as NaN
            // coordinates; the battery, signal and mileage reads below behave the same way.
            contract.zone1Lat1 = deviceDataObj.optDouble("zone1Lat1");
            contract.zone1Lon1 = deviceDataObj.optDouble("zone1Lon1");
            contract.zone1Lat2 = deviceDataObj.optDouble("zone1Lat2");
            contract.zone1Lon2 = deviceDataObj.optDouble("zone1Lon2");

            contract.zone1Type = deviceDataObj.optString("zone1Type");

            Logger.debug("Geofence active:"+contract.geofenceActive+", "+contract.zoneDefinitionExp+", currentGeoFence:"+contract.currentGeoFence);

            // Example: alertSpeed 90 gives speedLimitActive true; a missing or 0 value gives
            // false.
            contract.speedLimitActive = !(contract.speedLimitSpeed == 0);

            contract.vehicleBatteryValue = deviceDataObj.optDouble("vehicleBatteryValue");
            contract.backupBatteryValue = deviceDataObj.optDouble("backupBatteryValue");
            contract.gsmSignalLevel = deviceDataObj.optDouble("GSMSignalLevel");
            // Any non-zero engineLock counts as locked. engineStatus is compared to ON ignoring
            // case, so on and On also mean the engine is running.
            contract.engineLockActive = deviceDataObj.optInt("engineLock")!=0;
            contract.engineStatus = "ON".equalsIgnoreCase(deviceDataObj.optString("engineStatus"));
            contract.isUnderTheft = deviceDataObj.optBoolean("isUnderTheft");
            contract.deviceStatus = deviceDataObj.optString("deviceStatus");
            contract.vehicleMileage = deviceDataObj.optDouble("vehicleMileage");

            // Each date goes through Utils.parseStringDate, and a missing key hands it an empty
            // string.
            contract.engineLockStatusDate = Utils.parseStringDate(deviceDataObj.optString("engineLockStatusDate"));
            contract.engineStatusUpdateDate = Utils.parseStringDate(deviceDataObj.optString("engineStatusUpdateDate"));
            contract.deviceDataDate = Utils.parseStringDate(deviceDataObj.optString("deviceDataDate"));
            // The geofence status date is read from the zone1StatusDate key.
            contract.geoFenceStatusDate = Utils.parseStringDate(deviceDataObj.optString("zone1StatusDate"));
            contract.specialModeStatusDate = Utils.parseStringDate(deviceDataObj.optString("specialModeStatusDate"));
            contract.speedLimitStatusDate = Utils.parseStringDate(deviceDataObj.optString("speedLimitStatusDate"));
            contract.speedStatusDate = Utils.parseStringDate(deviceDataObj.optString("speedStatusDate"));
            contract.mileageStatusDate = Utils.parseStringDate(deviceDataObj.optString("mileageStatusDate"));

            contract.garageModeExp = Utils.parseStringDate(deviceDataObj.optString("garageModeExp"));
            contract.transportModeExp = Utils.parseStringDate(deviceDataObj.optString("transportModeExp"));
            contract.forceUnsetModeExp = Utils.parseStringDate(deviceDataObj.optString("forceUnsetModeExp"));

            // The contract fills its GPS fields itself from the same device object.
            contract.fillGPSInfoFromDeviceData(deviceDataObj);
        } catch (Exception e) {
            CobraNetworkException cbe = new CobraNetworkException(-10000, "No contract data found", null);
        }
    }

    /**
     * Does not touch the contract: after a 3-second sleep it reports success whatever lock state
     * was asked for. An interrupt only cuts the wait short.
     */
    @Override
    public CommandStatus setEngineLock(Contract contract, boolean deviceLocked) throws CobraNetworkException {

        try {
            // Sleep to show loader
            Thread.sleep(3000);
        } catch (InterruptedException e) {
        }

        // The same literal status that every command method here returns, so checkCommandStatus
        // and the setters agree.
        CommandStatus cmdStatus = new CommandStatus("1111", "SUCCESS", "SUCCESS");
        return cmdStatus;
    }

    /**
     * Reports success at once, with no wait and no change to the contract.
     */
    @Override
    public CommandStatus setSpecialModes(Contract contract) throws CobraNetworkException {
        CommandStatus cmdStatus = new CommandStatus("1111", "SUCCESS", "SUCCESS");
        return cmdStatus;
    }

    /**
     * Only garageModeExp is written and garageModeActive keeps its value. Loading contract details
     * again replaces this date with the one in the device file.
     */
    @Override
    public CommandStatus setGarageMode(Contract contract, Date garageModeExpiration) throws CobraNetworkException {
        contract.garageModeExp = garageModeExpiration;
        try {
            // Sleep to show loader
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }

        CommandStatus cmdStatus = new CommandStatus("1111", "SUCCESS", "SUCCESS");
        return cmdStatus;
    }

    /**
     * Like setGarageMode, but writes transportModeExp only.
     */
    @Override
    public CommandStatus setTransportMode(Contract contract, Date transportModeExpiration) throws CobraNetworkException {
        contract.transportModeExp = transportModeExpiration;

        try {
            // Sleep to show loader
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }

        CommandStatus cmdStatus = new CommandStatus("1111", "SUCCESS", "SUCCESS");
        return cmdStatus;
    }

    /**
     * Writes forceUnsetModeExp, the field loadContractDetails fills from the device file, then
     * waits 2 seconds and reports success.
     */
    @Override
    public CommandStatus setProtectionMode(Contract contract, Date forcedUnsetExpiration)  throws CobraNetworkException {
        contract.forceUnsetModeExp = forcedUnsetExpiration;

        try {
            // Sleep to show loader
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }

        CommandStatus cmdStatus = new CommandStatus("1111", "SUCCESS", "SUCCESS");
        return cmdStatus;
    }

    /**
     * Any command id, known or not, is reported as succeeded after 3 seconds.
     */
    @Override
    public CommandStatus checkCommandStatus(String commandId) throws CobraNetworkException {

        try {
            // Sleep to show loader
            Thread.sleep(3000);
        } catch (InterruptedException e) { }

        CommandStatus cmdStatus = new CommandStatus("1111", "SUCCESS", "SUCCESS");

        return cmdStatus;
    }

    /**
     * The arming state is not recorded; the call only waits 3 seconds and returns success.
     */
    @Override
    public CommandStatus setSystemArmed(Contract contract, boolean armed) throws CobraNetworkException {
        try {
            // Sleep to show loader
            Thread.sleep(3000);
        } catch (InterruptedException e) { }

        CommandStatus cmdStatus = new CommandStatus("1111", "SUCCESS", "SUCCESS");

        return cmdStatus;
    }

    /**
     * The same 3-second wait and success for both on and off.
     */
    @Override
    public CommandStatus setDissuasionSequence(Contract contract, boolean on) throws CobraNetworkException {
        try {
            // Sleep to show loader
            Thread.sleep(3000);
        } catch (InterruptedException e) { }

        CommandStatus cmdStatus = new CommandStatus("1111", "SUCCESS", "SUCCESS");

        return cmdStatus;
    }

    /**
     * The limit and bufferPercentage are not used; speedLimitSpeed on the contract keeps its
     * loaded value.
     */
    @Override
    public CommandStatus setSpeedLimit(Contract contract, double speedLimit, int bufferPercentage) throws CobraNetworkException {
        try {
            // Sleep to show loader
            Thread.sleep(1000);
        } catch (InterruptedException e) { }

        CommandStatus cmdStatus = new CommandStatus("1111", "SUCCESS", "SUCCESS");

        return cmdStatus;
    }

    /**
     * Puts the rectangle into the zone1 fields that loadContractDetails fills, with the north-west
     * corner as point 1 and the south-east corner as point 2, and sets the expiry to UNLIMITED; a
     * null geofence clears the zone.
     */
    @Override
    public CommandStatus setGeofence(Contract contract, GeoFence currentGeofence) throws CobraNetworkException {
        try {
            // Sleep to show loader
            Thread.sleep(1000);

            if (currentGeofence != null) {
                contract.zoneDefinitionExp = "UNLIMITED";
                contract.zone1Lat1 = currentGeofence.nwLatitude;
                contract.zone1Lon1 = currentGeofence.nwLongitude;
                contract.zone1Lat2 = currentGeofence.seLatitude;
                contract.zone1Lon2 = currentGeofence.seLongitude;
            } else {
                // Clearing sets zoneDefinitionExp to null, the value loadContractDetails reads as
                // geofence inactive; geofenceActive itself is not changed here.
                contract.zoneDefinitionExp = null;
                contract.zone1Lat1 = 0;
                contract.zone1Lon1 = 0;
                contract.zone1Lat2 = 0;
                contract.zone1Lon2 = 0;
            }
        } catch (InterruptedException e) { }

        CommandStatus cmdStatus = new CommandStatus("1111", "SUCCESS", "SUCCESS");

        return cmdStatus;
    }


    /**
     * A fixed credit of 200 for every device id.
     */
    @Override
    public Integer getSMSCredit(String deviceId)  throws CobraNetworkException{
        return 200;
    }

    /**
     * Only unfiltered requests are served: a non-null state returns null instead of a list. Trips
     * come from trips_<deviceId>.json, with the AAAA-MM placeholder set to the current year and
     * month so the sample trips fall in that month.
     */
    @Override
    public List<Trip> getDeviceTrips(String deviceId, Integer state) throws CobraNetworkException {

        if (state!=null) {
            return null;
        }

        try {
            // Perform demo loading
            InputStream inputStream = serverLib.ctx.getAssets().open("trips_" + deviceId + ".json");
            String tripsJSON = Utils.readTextFile(inputStream);
            // replaceAll takes a regex, but this pattern has no special characters, so it matches
            // the text literally. The default time zone and locale decide which month comes out.
            tripsJSON = tripsJSON.replaceAll("AAAA-MM", new SimpleDateFormat("yyyy-MM").format(new Date()));
            JSONObject galaxyObj = new JSONObject(tripsJSON);

            // A file without a trip array leads to an empty list rather than an error.
            JSONArray tripsArray = galaxyObj.optJSONArray("trip");

            ArrayList<Trip> trips = new ArrayList<Trip>();

            if (tripsArray!=null && tripsArray.length()>0) {

                int tripsCount = tripsArray.length();
                for (int i = 0; i<tripsCount; i++) {
                    JSONObject trip = tripsArray.optJSONObject(i);

                    // Each element goes back to text so Gson can map it. A non-object entry makes
                    // optJSONObject return null, and toString then throws into the catch below.
                    Trip gsonTrip = serverLib.gson.fromJson(trip.toString(), Trip.class);

                    trips.add(gsonTrip);
                }
            }

            return trips;
        } catch (Exception e) {
            throw new CobraNetworkException(-10000, "unable to load user data", e);
        }
    }

    /**
     * Same asset and mapping as getDeviceTrips, but the month comes from effectiveDate and there
     * is no state filter; deviceUTCDate is not read. A null effectiveDate makes format throw,
     * which ends as the CobraNetworkException.
     */
    @Override
    public List<Trip> getDeviceTripsAM(String deviceId, Date effectiveDate, Date deviceUTCDate) throws CobraNetworkException {

        try {
            // Perform demo loading
            InputStream inputStream = serverLib.ctx.getAssets().open("trips_" + deviceId + ".json");
            String tripsJSON = Utils.readTextFile(inputStream);
            tripsJSON = tripsJSON.replaceAll("AAAA-MM", new SimpleDateFormat("yyyy-MM").format(effectiveDate));

            JSONObject galaxyObj = new JSONObject(tripsJSON);
            JSONArray tripsArray = galaxyObj.optJSONArray("trip");

            ArrayList<Trip> trips = new ArrayList<Trip>();

            if (tripsArray!=null && tripsArray.length()>0) {

                int tripsCount = tripsArray.length();
                for (int i = 0; i<tripsCount; i++) {
                    JSONObject trip = tripsArray.optJSONObject(i);

                    Trip gsonTrip = serverLib.gson.fromJson(trip.toString(), Trip.class);

                    trips.add(gsonTrip);
                }
            }

            return trips;
        } catch (Exception e) {
            throw new CobraNetworkException(-10000, "unable to load user data", e);
        }
    }

    /**
     * Loads trip_<tripId>.json; contractId is not read.
     */
    @Override
    public List<TripEvent> getTripDetails(String contractId, final int tripId) throws CobraNetworkException {

        try {
            // Perform demo loading
            InputStream inputStream = serverLib.ctx.getAssets().open("trip_" + tripId + ".json");
            String tripJSON = Utils.readTextFile(inputStream);

            JSONObject galaxyObj = new JSONObject(tripJSON);
            JSONArray locationsArray = galaxyObj.optJSONArray("location");

            ArrayList<TripEvent> tripLocations = new ArrayList<TripEvent>();

            if (locationsArray!=null && locationsArray.length()>0) {
                int locationsCount = locationsArray.length();

                for (int i = 0; i<locationsCount; i++) {
                    JSONObject locationObj = locationsArray.optJSONObject(i);

                    TripEvent gsonLocation = serverLib.gson.fromJson(locationObj.toString(), TripEvent.class);
                    // Inserting at index 0 reverses the file order: points P1, P2, P3 in the file
                    // give the list P3, P2, P1.
                    tripLocations.add(0, gsonLocation);
                }
            }

            return tripLocations;
        } catch (Exception e) {
            throw new CobraNetworkException(-10000, "unable to load user data", e);
        }

    }

    /**
     * The index the analytics reads below use to pick a contract; it is kept on the library, not
     * in this adapter.
     */
    public int getCurrentContractIndex() {
        return serverLib.demoContractIndex;
    }

    /**
     * Returns the raw customerinfos file of the contract at demoContractIndex; language is not
     * used. Failures while looking up the contract or reading the file become a
     * CobraNetworkException.
     */
    @Override
    public JSONObject getSMICustomerInfos(String language) throws CobraNetworkException {
        try {
            Contract currentContract = serverLib.getUser().getContract(getCurrentContractIndex());
            InputStream inputStream = serverLib.ctx.getAssets().open("customerinfos_" + currentContract.deviceId + ".json");
            String tripsJSON = Utils.readTextFile(inputStream);

            return new JSONObject(tripsJSON);
        } catch (Exception e) {
            throw new CobraNetworkException(-10000, "unable to load user data", e);
        }
    }

    /**
     * Picks the file by the current contract's device id, not by the deviceId argument, and does
     * not read refDateStr. AAAA-MM and AAAA-M1 to AAAA-M6 become the current month and the six
     * before it. Example: in March, M1 is February and M3 is December of the year before.
     */
    @Override
    public JSONObject getMonthlyPolicyScores(String deviceId, String refDateStr) throws CobraNetworkException {

        try {

            Contract currentContract = serverLib.getUser().getContract(getCurrentContractIndex());
            InputStream inputStream = serverLib.ctx.getAssets().open("monthly_scores_" + currentContract.deviceId + ".json");
            String tripsJSON = Utils.readTextFile(inputStream);

            SimpleDateFormat sdfMY = new SimpleDateFormat("yyyy-MM");
            SimpleDateFormat sdfdmy = new SimpleDateFormat("dd-MM-yyyy");

            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime(new Date());

            // A single calendar is stepped back one month between replacements, so each step
            // builds on the one before; reordering these blocks would shift the months.
            tripsJSON = tripsJSON.replaceAll("AAAA-MM", sdfMY.format(gc.getTime()));

            gc.add(GregorianCalendar.MONTH, -1);
            tripsJSON = tripsJSON.replaceAll("AAAA-M1", sdfMY.format(gc.getTime()));

            gc.add(GregorianCalendar.MONTH, -1);
            tripsJSON = tripsJSON.replaceAll("AAAA-M2", sdfMY.format(gc.getTime()));

            gc.add(GregorianCalendar.MONTH, -1);
            tripsJSON = tripsJSON.replaceAll("AAAA-M3", sdfMY.format(gc.getTime()));

            gc.add(GregorianCalendar.MONTH, -1);
            tripsJSON = tripsJSON.replaceAll("AAAA-M4", sdfMY.format(gc.getTime()));

            gc.add(GregorianCalendar.MONTH, -1);
            tripsJSON = tripsJSON.replaceAll("AAAA-M5", sdfMY.format(gc.getTime()));

            gc.add(GregorianCalendar.MONTH, -1);
            tripsJSON = tripsJSON.replaceAll("AAAA-M6", sdfMY.format(gc.getTime()));

            return new JSONObject(tripsJSON);
        } catch (Exception e) {
            throw new CobraNetworkException(-10000, "unable to load user data", e);
        }
    }

    /**
     * Same month substitution as getMonthlyPolicyScores, applied to the monthly_mileage file of
     * the current contract; deviceId and refDateStr are not read.
     */
    @Override
    public JSONObject getMonthlyMileage(String deviceId, String refDateStr) throws CobraNetworkException {
        try {
            Contract currentContract = serverLib.getUser().getContract(getCurrentContractIndex());
            InputStream inputStream = serverLib.ctx.getAssets().open("monthly_mileage_" + currentContract.deviceId + ".json");
            String tripsJSON = Utils.readTextFile(inputStream);

            SimpleDateFormat sdfMY = new SimpleDateFormat("yyyy-MM");

            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime(new Date());

            tripsJSON = tripsJSON.replaceAll("AAAA-MM", sdfMY.format(gc.getTime()));

            gc.add(GregorianCalendar.MONTH, -1);
            tripsJSON = tripsJSON.replaceAll("AAAA-M1", sdfMY.format(gc.getTime()));

            gc.add(GregorianCalendar.MONTH, -1);
            tripsJSON = tripsJSON.replaceAll("AAAA-M2", sdfMY.format(gc.getTime()));

            gc.add(GregorianCalendar.MONTH, -1);
            tripsJSON = tripsJSON.replaceAll("AAAA-M3", sdfMY.format(gc.getTime()));

            gc.add(GregorianCalendar.MONTH, -1);
            tripsJSON = tripsJSON.replaceAll("AAAA-M4", sdfMY.format(gc.getTime()));

            gc.add(GregorianCalendar.MONTH, -1);
            tripsJSON = tripsJSON.replaceAll("AAAA-M5", sdfMY.format(gc.getTime()));

            gc.add(GregorianCalendar.MONTH, -1);
            tripsJSON = tripsJSON.replaceAll("AAAA-M6", sdfMY.format(gc.getTime()));

            return new JSONObject(tripsJSON);
        } catch (Exception e) {
            throw new CobraNetworkException(-10000, "unable to load user data", e);
        }
    }

    /**
     * Returns the weekly_score file unchanged, with no date substitution and no use of refDateStr.
     */
    @Override
    public JSONObject getWeeklyScore(String deviceId, String refDateStr) throws CobraNetworkException {
        try {
            Contract currentContract = serverLib.getUser().getContract(getCurrentContractIndex());
            InputStream inputStream = serverLib.ctx.getAssets().open("weekly_score_" + currentContract.deviceId + ".json");
            String tripsJSON = Utils.readTextFile(inputStream);

            return new JSONObject(tripsJSON);
        } catch (Exception e) {
            throw new CobraNetworkException(-10000, "unable to load user data", e);
        }
    }

    /**
     * endDate is parsed as dd-MM-yyyy and its year and month replace AAAA-MM: day 15, month 06 of
     * year Y gives Y-06. An endDate that cannot be parsed, or a null one, throws and becomes the
     * CobraNetworkException.
     */
    @Override
    public JSONObject getDailyMileage(String deviceId, String period, String startDate, String endDate) throws CobraNetworkException {
        try {
            Contract currentContract = serverLib.getUser().getContract(getCurrentContractIndex());
            InputStream inputStream = serverLib.ctx.getAssets().open("daily_mileage_" + currentContract.deviceId + ".json");
            String tripsJSON = Utils.readTextFile(inputStream);

            SimpleDateFormat sdfMY = new SimpleDateFormat("yyyy-MM");
            SimpleDateFormat sdfdmy = new SimpleDateFormat("dd-MM-yyyy");

            tripsJSON = tripsJSON.replaceAll("AAAA-MM",sdfMY.format(sdfdmy.parse(endDate)));
            return new JSONObject(tripsJSON);
        } catch (Exception e) {
            throw new CobraNetworkException(-10000, "unable to load user data", e);
        }
    }

    /**
     * Returns the file as it is; neither the period nor the dates filter it.
     */
    @Override
    public JSONObject getRoadTypeDayPart(String deviceId, String period, String startDate, String endDate) throws CobraNetworkException {
        try {
            Contract currentContract = serverLib.getUser().getContract(getCurrentContractIndex());
            InputStream inputStream = serverLib.ctx.getAssets().open("road_type_day_part_" + currentContract.deviceId + ".json");
            String tripsJSON = Utils.readTextFile(inputStream);

            return new JSONObject(tripsJSON);
        } catch (Exception e) {
            throw new CobraNetworkException(-10000, "unable to load user data", e);
        }
    }

    /**
     * Same pattern with the road_type file: the arguments other than the current contract do not
     * change the result.
     */
    @Override
    public JSONObject getRoadType(String deviceId, String period, String startDate, String endDate) throws CobraNetworkException {
        try {
            Contract currentContract = serverLib.getUser().getContract(getCurrentContractIndex());
            InputStream inputStream = serverLib.ctx.getAssets().open("road_type_" + currentContract.deviceId + ".json");
            String tripsJSON = Utils.readTextFile(inputStream);

            return new JSONObject(tripsJSON);
        } catch (Exception e) {
            throw new CobraNetworkException(-10000, "unable to load user data", e);
        }
    }

    /**
     * Reads the journey_length file of the current contract and returns it unchanged.
     */
    @Override
    public JSONObject getJourneyDistribution(String deviceId, String period, String startDate, String endDate) throws CobraNetworkException {
        try {
            Contract currentContract = serverLib.getUser().getContract(getCurrentContractIndex());
            InputStream inputStream = serverLib.ctx.getAssets().open("journey_length_" + currentContract.deviceId + ".json");
            String tripsJSON = Utils.readTextFile(inputStream);

            return new JSONObject(tripsJSON);
        } catch (Exception e) {
            throw new CobraNetworkException(-10000, "unable to load user data", e);
        }
    }

    /**
     * Builds trips by hand from raw JSON instead of mapping whole trips: it picks the array by API
     * mode, takes each trip's id and UTC start, and turns its points into TripEvents while summing
     * the distance between them. A missing or unreadable file throws; a parse or JSON error inside
     * one trip drops only that trip.
     */
    @Override
    public List<Trip> getIncompleteTripDetails(final String deviceId) throws CobraNetworkException {
        JSONObject galaxyObj = null;
        try {
            InputStream inputStream = serverLib.ctx.getAssets().open("incomplete_trips_" + deviceId + ".json");
            String tripsJSON = Utils.readTextFile(inputStream);
            galaxyObj = new JSONObject(tripsJSON);

        } catch (Exception e) {
            throw new CobraNetworkException(-10000, "unable to load incomplete trip details", e);
        }
        ArrayList<Trip> trips = new ArrayList<Trip>();

        // With useStatAPI set, the JOUData array is used when Hz values apply and TRIData
        // otherwise; without it, the result array is used. forceHzKPI, when not null, replaces the
        // user's isHzValues setting.
        boolean v2API = serverLib.useStatAPI;
        boolean useHz = serverLib.getUser().isHzValues();
        useHz = serverLib.forceHzKPI!=null?serverLib.forceHzKPI:useHz;

        JSONArray tripsArray = v2API?(useHz?galaxyObj.optJSONArray("JOUData"):galaxyObj.optJSONArray("TRIData")):
                galaxyObj.optJSONArray("result");

        if (tripsArray!=null) {
            int tripsSize = tripsArray.length();

            // A single entry whose tripID is null or absent means there is no trip, and an empty
            // list is returned.
            if (tripsSize==1) {
                JSONObject trip = tripsArray.optJSONObject(0);

                if (trip.isNull("tripID")) {
                   return trips;
                }
            }

            for (int z1 = 0; z1<tripsSize; z1++) {

                try {
                    JSONObject trip = tripsArray.optJSONObject(z1);

                    Trip gsonTrip = serverLib.gson.fromJson(trip.toString(), Trip.class);

                    // getLong throws JSONException when tripID is missing or not numeric, so that
                    // trip is skipped in the catch below.
                    gsonTrip.setTripId(trip.getLong("tripID"));

                    // The start must be in ISO form with milliseconds and a literal Z, and it is
                    // read as UTC. The stop date stays null because the trip has not ended.
                    SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    df1.setTimeZone(TimeZone.getTimeZone("UTC"));

                    gsonTrip.setStartDate(df1.parse(trip.getString("start")));
                    gsonTrip.setStopDate(null);

                    gsonTrip.setHasTrip(true);

                    gsonTrip.setKpis(new ArrayList<>());
                    gsonTrip.setTripEvents(new ArrayList<TripEvent>());

                    // Data from the stat API keeps its points in tripPoints; the other format uses
                    // trackPoints.
                    JSONArray tripPoints = v2API?trip.optJSONArray("tripPoints"):trip.optJSONArray("trackPoints");

                    // -1 for a missing array makes the loop run zero times, leaving the trip with
                    // distance 0 and no events.
                    int tripPointsSize = tripPoints!=null?tripPoints.length():-1;
                    double totalTripDistance = 0;

                    for (int z2 = 0; z2<tripPointsSize; z2++) {
                        TripEvent tripEvent = new TripEvent();
                        final JSONObject track = tripPoints.optJSONObject(z2);

                        // A non-object point stops the reading of this trip's remaining points;
                        // the points read so far are kept.
                        if (track==null)
                            break;

                        // eventType D sets the start position and A the stop position, and
                        // getString throws when eventType is missing, which drops the whole trip.
                        // isGoodForMap wins when present; without it, a latitude or longitude of 0
                        // marks the position unusable, and otherwise the flag keeps its value.
                        if (track.getString("eventType").equals("D")) {
                            gsonTrip.setStartLatitude(track.optDouble("latitude",0d));
                            gsonTrip.setStartLongitude(track.optDouble("longitude",0d));

                            if (track.has("isGoodForMap")) {
                                gsonTrip.setStartPositionGoodForMap(track.optBoolean("isGoodForMap",true));
                            } else if (gsonTrip.getStartLatitude() == 0 || gsonTrip.getStartLongitude() == 0) {
                                gsonTrip.setStartPositionGoodForMap(false);
                            }
                        }
                        if (track.getString("eventType").equals("A")) {
                            gsonTrip.setStopLatitude(track.optDouble("latitude",0d));
                            gsonTrip.setStopLongitude(track.optDouble("longitude",0d));

                            if (track.has("isGoodForMap")) {
                                gsonTrip.setStopPositionGoodForMap(track.optBoolean("isGoodForMap", true));
                            } else if (gsonTrip.getStopLatitude() == 0 || gsonTrip.getStopLongitude() == 0) {
                                gsonTrip.setStopPositionGoodForMap(false);
                            }

                        }

                        double lat = track.optDouble("latitude", 0d);
                        double lon = track.optDouble("longitude", 0d);

                        // Each step adds the great-circle distance from the previous point,
                        // skipped when that previous point has 0 latitude or longitude. Example:
                        // points (0,0), (1,1), (1,2) add only the leg from (1,1) to (1,2).
                        if (z2>0) {
                            // The last event added is always point z2-1, because each earlier
                            // point was either added or ended the loop.
                            TripEvent  prevTripEvent= gsonTrip.getTripEvents().get(gsonTrip.getTripEvents().size() - 1);
                            if (prevTripEvent!=null && prevTripEvent.getLatitude()!=0 && prevTripEvent.getLongitude()!=0) {
                                double tpMetersDist = SphericalUtil.computeDistanceBetween(new LatLng(lat, lon), new LatLng(prevTripEvent.getLatitude(), prevTripEvent.getLongitude()));
                                totalTripDistance = totalTripDistance + tpMetersDist;
                            }
                        }

                        tripEvent.setLatitude(lat);
                        tripEvent.setLongitude(lon);
                        // tripIndex keeps the point's position in the source array.
                        tripEvent.setTripIndex(z2);

                        gsonTrip.getTripEvents().add(tripEvent);

                    }

                    // The total is in metres, the unit SphericalUtil returns.
                    gsonTrip.setDistance(totalTripDistance);

                    trips.add(gsonTrip);
                } catch (ParseException e) {
                    Logger.error("MCC", e, "IncompleteTripDetails parse exception: %s", e.getMessage());
                } catch (JSONException e) {
                    Logger.error("MCC", e, "IncompleteTripDetails JSON exception: %s", e.getMessage());
                }
            }
        }

        return trips;
    }

    /**
     * Does nothing for any command id.
     */
    @Override
    public void deleteServerCommand(String cmdId) throws CobraNetworkException {

    }

    /**
     * Returns null for every device, so no server command is ever pending here.
     */
    @Override
    public ServerCommand getFirstCommand(String deviceId) throws CobraNetworkException {
        return null;
    }

    /**
     * Returns null, so no minimum app version is reported.
     */
    @Override
    public JSONObject getMinAppVersion() throws CobraNetworkException {
        return null;
    }

    /**
     * Returns null whatever the tracking flag or dates, so no GPS position is reported here.
     */
    @Override
    public GPSPositionInfo getLastDeviceGPSPosition(Contract contract, boolean trackingPeriodActive, long eventsDates) throws CobraNetworkException {
        return null;
    }

    /**
     * Returns null for every request.
     */
    @Override
    public JSONObject getTripStatistics(String deviceId, String smType, String startDate, String endDate, int loadId) throws CobraNetworkException {
        return null;
    }

    /**
     * The file name comes from contractNumber and the month from the first seven characters of
     * startDate, so a startDate of the form yyyy-MM-dd yields its yyyy-MM part. A startDate
     * shorter than seven characters throws, and the catch below wraps it; smType and endDate are
     * not read.
     */
    @Override
    public List<Trip> getSMITrips(String contractNumber, String smType, String startDate, String endDate) throws CobraNetworkException {
        try {
            // Perform demo loading
            InputStream inputStream = serverLib.ctx.getAssets().open("trips_" + contractNumber + ".json");
            String tripsJSON = Utils.readTextFile(inputStream);

            String currMonth = startDate.substring(0, 7);
            tripsJSON = tripsJSON.replaceAll("AAAA-MM", currMonth);

            JSONObject galaxyObj = new JSONObject(tripsJSON);
            JSONArray tripsArray = galaxyObj.optJSONArray("trip");

            ArrayList<Trip> trips = new ArrayList<Trip>();

            if (tripsArray!=null && tripsArray.length()>0) {

                int tripsCount = tripsArray.length();
                for (int i = 0; i<tripsCount; i++) {
                    JSONObject trip = tripsArray.optJSONObject(i);

                    Trip gsonTrip = serverLib.gson.fromJson(trip.toString(), Trip.class);

                    trips.add(gsonTrip);
                }
            }

            return trips;
        } catch (Exception e) {
            throw new CobraNetworkException(-10000, "unable to load user data", e);
        }
    }

    /**
     * Returns null for every trip.
     */
    @Override
    public List<TripEvent> getSMITripDetails(String contractNumber, String operationType, String startDate, String endDate, int tripId) throws CobraNetworkException {
        return null;
    }

    /**
     * Returns null for every request.
     */
    @Override
    public HashMap<String, Object> getSMITripDetailsHertz(String contractNumber, String resultType, String startDate, String endDate, int tripId, int pageSize) throws CobraNetworkException {
        return null;
    }

    /**
     * Returns null whatever the paging arguments.
     */
    @Override
    public JSONObject getTripTracks(String contractNumber, String smType, String startDate, String endDate, int tripId, int offset, int pageSize, int pageNumber) throws CobraNetworkException {
        return null;
    }

    /**
     * Does nothing; contracts load only through loadUserContracts.
     */
    @Override
    public void loadContractsAsync() {

    }
}
