/*
 * Gives typed access to one SecurePreferences store. A static field holds the Prefs last built
 * with a context; getAppPrefs creates one when that field is empty and returns a copy that shares
 * its store. Getters read the committed store, so values set on the same instance are not seen
 * until save. clear followed by save also reopens the store, and the two contract index setters
 * push their value into the server library singleton at once.
 */
package com.tordefen.mobile.appframework;

import android.content.Context;
import android.content.SharedPreferences;

import com.securepreferences.SecurePreferences;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;

/**
 * The app's stored settings: credentials, acceptances, passcode, language, units and formats,
 * the selected contract. Kept in SecurePreferences, the same store that
 * {@code new SecurePreferences(ctx)} opens. Setters chain and write on {@link #save()}; each
 * {@link #getAppPrefs()} has an editor of its own, so what a caller sets and never saves is dropped.
 */
public class Prefs {

    /**
     * Keys within the store; renaming one leaves whatever was saved under the old key unread.
     */
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String TERMS_ACCEPTED = "termsAccepted";
    private static final String PRIVACY_ACCEPTED = "privacyAccepted";
    private static final String SECURITY_CODE = "securityCode";
    private static final String APP_LANGUAGE = "appLanguage";
    private static final String CONTRACT_INDEX = "currentContractIndex";
    private static final String ANALYTIC_CONTRACT_INDEX = "currentAnalyticContractIndex";
    private static final String CONTRACT_TYPE = "contractType";
    private static final String DISTANCE_UNITS = "distanceUnits";
    private static final String TIME_FORMAT = "timeFormat";
    private static final String DATE_FORMAT = "dateFormat";

    /**
     * Replaced by every Prefs(Context), including the one that save builds after a clear; copies
     * never replace it.
     */
    private static Prefs appPrefs;

    private final Context context;
    /**
     * Replaced by save after a clear; the copy constructor shares it with the instance being
     * copied.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Set by clear and reset by save once the store has been reopened.
     */
    private boolean cleared;

    /** Opens the store of the current preferences (the app's, when there are none yet). */
    public Prefs() {
        // Falls back to CobraAppLib.context when no Prefs has a context yet; through the other
        // constructor, this instance becomes appPrefs.
        this(appPrefs != null ? appPrefs.context : CobraAppLib.context);
    }

    public Prefs(Context context) {
        this.context = context;
        preferences = new SecurePreferences(context);
        appPrefs = this;
    }

    /**
     * Shares the store but starts with no editor and cleared false, and does not touch appPrefs.
     */
    private Prefs(Prefs store) {
        context = store.context;
        preferences = store.preferences;
    }

    public static Prefs getAppPrefs() {
        if (appPrefs == null) {
            new Prefs();
        }
        // Returns a new instance on each call, each with its own editor field.
        return new Prefs(appPrefs);
    }

    public static String getKeyWifiOnly(Contract contract) {
        // One key per device; for example, deviceId 42 gives "wifionly_42".
        return "wifionly_" + contract.deviceId;
    }

    public SharedPreferences.Editor edit() {
        // Created once per instance and then reused, so chained setters all land in the same
        // pending batch.
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }

    public void save() {
        // commit writes synchronously on the calling thread.
        edit().commit();
        if (cleared) {
            // the store's key went with the rest: open it anew, so that it makes one that later stores read
            preferences = new Prefs(context).preferences;
            editor = null;
            cleared = false;
        }
    }

    public Prefs clear() {
        // Only queues the clear and flags it; the store is wiped when save commits.
        edit().clear();
        cleared = true;
        return this;
    }

    /**
     * Reads committed values only, so a value set on this instance shows up here only after save.
     */
    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public Prefs setString(String key, String value) {
        edit().putString(key, value);
        return this;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public Prefs setBoolean(String key, boolean value) {
        edit().putBoolean(key, value);
        return this;
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public Prefs setInt(String key, int value) {
        edit().putInt(key, value);
        return this;
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public Prefs setLong(String key, long value) {
        edit().putLong(key, value);
        return this;
    }

    public String getUsername() {
        return getString(USERNAME, null);
    }

    public Prefs setUsername(String username) {
        return setString(USERNAME, username);
    }

    public String getPassword() {
        return getString(PASSWORD, null);
    }

    public Prefs setPassword(String password) {
        return setString(PASSWORD, password);
    }

    public boolean getTermsAccepted() {
        return getBoolean(TERMS_ACCEPTED, false);
    }

    public Prefs setTermsAccepted(boolean accepted) {
        return setBoolean(TERMS_ACCEPTED, accepted);
    }

    public boolean getPrivacyAccepted() {
        return getBoolean(PRIVACY_ACCEPTED, false);
    }

    public Prefs setPrivacyAccepted(boolean accepted) {
        return setBoolean(PRIVACY_ACCEPTED, accepted);
    }

    /** null: never asked; "": no passcode. */
    public String getSeccode() {
        return getString(SECURITY_CODE, null);
    }

    public Prefs setSecurityCode(String code) {
        return setString(SECURITY_CODE, code);
    }

    public String getAppLanguage() {
        // With no stored choice, falls back to the framework's current language code.
        return getAppLanguage(CobraAppLib_.getInstance_(CobraAppLib.context).getCurrentLanguageCode());
    }

    public String getAppLanguage(String defaultValue) {
        return getString(APP_LANGUAGE, defaultValue);
    }

    public Prefs setAppLanguage(String language) {
        return setString(APP_LANGUAGE, language);
    }

    public int getCurrentContractIndex() {
        return getInt(CONTRACT_INDEX, 0);
    }

    public Prefs setCurrrentContractIndex(int index) {
        // The server library sees the new index at once, even if save is never called; the
        // analytic index setter below works the same way.
        CobraServerLibrary.getInstance().demoContractIndex = index;
        return setInt(CONTRACT_INDEX, index);
    }

    public int getCurrentAnalyticContractIndex() {
        return getInt(ANALYTIC_CONTRACT_INDEX, 0);
    }

    public Prefs setCurrrentAnalyticContractIndex(int index) {
        CobraServerLibrary.getInstance().currentAnalyticContractIndex = index;
        return setInt(ANALYTIC_CONTRACT_INDEX, index);
    }

    public CobraServerLibrary.CONTRACT_TYPE getContractType() {
        String type = getString(CONTRACT_TYPE, null);
        // valueOf throws IllegalArgumentException when the stored text names no CONTRACT_TYPE
        // constant.
        return type == null ? null : CobraServerLibrary.CONTRACT_TYPE.valueOf(type);
    }

    /** "Km" or "Miles". */
    public String getDistanceUnits() {
        AppConfiguration config = CobraAppLib_.getInstance_(CobraAppLib.context).getAppConfig();
        // The default follows the configuration's defaultUnitsMiles; without a configuration it is
        // "Km".
        return getString(DISTANCE_UNITS, config != null && config.defaultUnitsMiles ? "Miles" : "Km");
    }

    public Prefs setDistanceUnits(String units) {
        return setString(DISTANCE_UNITS, units);
    }

    /** "12h" or "24h". */
    public String getTimeFormat() {
        return getString(TIME_FORMAT, "24h");
    }

    public Prefs setTimeFormat(String format) {
        return setString(TIME_FORMAT, format);
    }

    /** A SimpleDateFormat date pattern. */
    public String getDateFormat() {
        return getString(DATE_FORMAT, "dd/MM/yyyy");
    }

    public Prefs setDateFormat(String format) {
        return setString(DATE_FORMAT, format);
    }
}
