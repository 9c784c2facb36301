/*
 * Central app-level service: it holds the active AppConfiguration and the server library, turns
 * module names into UI module instances, loads and applies fonts, formats dates and times from
 * user preferences, picks the app language from a bundled asset and the system locale, and counts
 * the logged-in user's contracts. The static context must be set before configure, because
 * configure loads fonts from its assets; CobraAppLib_.getInstance_ does this. Configuration
 * changes travel as AppConfigurationChanged events on the default EventBus, to which this object
 * subscribes in its first configure call until releaseResources. Typefaces and the locale list are
 * loaded once and then served from fields.
 */
package com.tordefen.mobile.appframework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordefen.mobile.appframework.events.AppConfigurationChanged;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.shared.logger.Logger;
import com.drivemode.android.typeface.TypefaceHelper;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class CobraAppLib {

    /**
     * Static and shared by every instance; CobraAppLib_.init_ stores the application context here,
     * and all asset and package lookups below read it.
     */
    public static Context context;
    private AppConfiguration appConfig;
    private CobraServerLibrary serverLib;
    /**
     * Guards the one-time EventBus registration and font preload in configure.
     */
    private boolean configured = false;
    /**
     * Filled by the first getSupportedLocales call and reused afterwards.
     */
    private AppLocale[] supportedLocales;
    /**
     * Typeface caches: each is created on first request from the font file name current at that
     * moment and is not rebuilt when a later configuration names a different file.
     */
    private Typeface appFont;
    private Typeface appFontBold;
    private Typeface appIcons;
    private Typeface appIconsBold;
    private UserCredentials userCredentials;

    public boolean isConfigured(){
        return configured;
    }

    /**
     * Each call replaces the configuration and refetches the server library, but only the first
     * registers on the EventBus and preloads the regular and icon fonts.
     */
    public void configure(AppConfiguration appConfig) {
        this.appConfig = appConfig;
        this.serverLib = CobraServerLibrary.getInstance();

        if (!configured) {
            EventBus.getDefault().register(this);
            getAppFont();
            getAppIconsFont();
        }

        configured = true;
    }

    /**
     * Undoes the EventBus registration; configured stays true, so calling configure afterwards
     * does not register again.
     */
    public void releaseResources() {
        EventBus.getDefault().unregister(this);
    }

    public AppConfiguration getAppConfig() {
        return appConfig;
    }

    /**
     * Swaps in the new configuration first, so the posted event carries the new instance.
     */
    public void updateConfiguration(AppConfiguration appConfig) {
        this.appConfig = appConfig;
        updateConfiguration();

    }

    /**
     * Posts the current configuration, which is null if configure never ran, to subscribers of the
     * default bus, this object among them.
     */
    public void updateConfiguration() {
        EventBus.getDefault().post(new AppConfigurationChanged(appConfig));
    }

    /**
     * Example: availableModules ["Map"] with default names accepts "Map", "LoginModule" and
     * "NavigationModule" but rejects "map". A null list or a null configuration rejects every
     * name, login and navigation included.
     */
    public boolean isModuleAvailable(String moduleName) {
        if (moduleName != null
                && appConfig != null
                && appConfig.getAvailableModules() != null) {
            if (appConfig.getAvailableModules().contains(moduleName)) {
                return true;
            } else if (moduleName.equals(appConfig.getLoginModuleName())
                    || moduleName.equals(appConfig.getNavigationModuleName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for names isModuleAvailable rejects. The class must exist, have an accessible
     * no-argument constructor and extend CobraUIModule, otherwise the reflection exceptions or a
     * ClassCastException reach the caller; a new instance is built on every call.
     */
    public CobraUIModule getModuleWithName(final String moduleName) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        //Check if module name is in available modules
        if (!isModuleAvailable(moduleName)) {
            return null;
        }
        String className = moduleName;
        String namespace = "";
        // Three forms: "a.b.Foo" is used as the full class name; ".Foo" has its only dot at index
        // 0 and becomes base + ".foo.Foo"; "Foo" becomes base + ".foo.Foo" as well. With base
        // com.tordefen.mobile, "Trips" gives com.tordefen.mobile.trips.Trips.
        if (moduleName.lastIndexOf('.') > 0) {
            className = moduleName.substring(moduleName.lastIndexOf('.') + 1);
            namespace = moduleName;
        } else if (moduleName.startsWith(".")) {
            namespace = appConfig.getModulesBaseClassPath() + moduleName.toLowerCase() + moduleName;
        } else {
            namespace = appConfig.getModulesBaseClassPath() + "." + moduleName.toLowerCase() + "." + moduleName;
        }
        Class<?> clazz = Class.forName(namespace);
        CobraUIModule modInstance = (CobraUIModule) clazz.newInstance();
        return modInstance;
    }

    /**
     * EventBus delivers posted events here, including the AppConfigurationChanged from
     * updateConfiguration; the handler only prints them.
     */
    public void onEvent(Object event) {
        System.out.println("Ricevuto evento:" + event);
    }

    public CobraServerLibrary getServerLib() {
        return serverLib;
    }

    /**
     * Reads the configuration on every call, so it follows configuration swaps even though the
     * cached Typeface does not; before configure the configuration is null and this throws.
     */
    public String getAppFontName(){
        return appConfig.appFont;
    }

    public String getAppFontBoldName(){
        return appConfig.appFontBold;
    }

    /**
     * Both icon name methods return the same asset file, so bold icon text uses the regular icon
     * font with the bold style flag.
     */
    public String getAppIconsFontName(){
        return "appicons.ttf";
    }

    public String getAppIconsFontBoldName(){
        return "appicons.ttf";
    }

    /**
     * The first call needs the static context set and the asset present; later calls return the
     * cached Typeface without touching assets.
     */
    public Typeface getAppFont(){
        if(appFont == null){
            appFont = Typeface.createFromAsset(context.getAssets(), getAppFontName());
        }
        return appFont;
    }

    public Typeface getAppFontBold(){
        if(appFontBold == null){
            appFontBold = Typeface.createFromAsset(context.getAssets(), getAppFontBoldName());
        }
        return appFontBold;
    }

    public Typeface getAppIconsFont(){
        if(appIcons == null){
            appIcons = Typeface.createFromAsset(context.getAssets(), getAppIconsFontName());
        }
        return appIcons;
    }

    public Typeface getAppIconsFontBold(){
        if(appIconsBold == null){
            appIconsBold = Typeface.createFromAsset(context.getAssets(), getAppIconsFontBoldName());
        }
        return appIconsBold;
    }

    /**
     * Builds a new formatter per call from the stored pattern and the default locale, so a pattern
     * change in preferences applies at once; an invalid stored pattern throws
     * IllegalArgumentException here.
     */
    public String formatDate(Date d) {
        String dat = Prefs.getAppPrefs().getDateFormat();
        SimpleDateFormat sdf = new SimpleDateFormat(dat);
        return sdf.format(d);
    }

    public String formatTime(Date d) {
        String tim = Prefs.getAppPrefs().getTimeFormat();
        // Only the exact value "12h" selects the 12-hour pattern: 14:05 becomes "02:05 PM" (marker
        // text depends on the default locale). Any other value, null included, gives "14:05".
        SimpleDateFormat sdf = ("12h".equals(tim)) ? new SimpleDateFormat("hh:mm a") : new SimpleDateFormat("HH:mm");
        return sdf.format(d);
    }

    /**
     * With a logged-in user, every contract id is collected and notifications are disabled in a
     * single server call using the stored "appRegId" token, or "" if none is stored. If that call
     * throws, the exception propagates and preferences are left uncleared; otherwise, or with no
     * user, all preferences are wiped and true is returned.
     */
    public boolean resetApp() throws Exception {
        if(serverLib.getUser() != null) {
            //disableNotifications is called once for all contracts
            List<String> contracts = new ArrayList<>();
            for(int i = 0 ; i < serverLib.getUser().getNumOfContracts() ; i++) {
                Contract c = serverLib.getUser().getContract(i);
                if (c.pinCode!=null) c.pinCode.length();
                contracts.add(c.contractId);
            }

            String firebaseToken = Prefs.getAppPrefs().getString("appRegId", "");
            getServerLib().disableNotifications(contracts, firebaseToken);
        }

        Prefs.getAppPrefs().clear().save();
        return true;
    }

    /**
     * Reads the bundled properties asset as UTF-8; "supported_locales" lists codes separated by
     * commas and each code is also a key for its display name. Example: "en, it" with it=Italiano
     * gives [en, it/Italiano], a code without its own key showing "???".
     */
    public AppLocale[] getSupportedLocales(){
        if(supportedLocales == null) {
            try {
                //Get supported languages
                AssetManager assetManager = context.getAssets();
                InputStream inputStream = assetManager.open("supportedlanguages.txt");
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                Properties properties = new Properties();
                properties.load(br);
                br.close();
                String codes = properties.getProperty("supported_locales", "en");
                // Limit -1 keeps trailing empty entries, so a trailing comma adds a locale with an
                // empty code.
                String[] locales = codes.split("\\,", -1);
                List<AppLocale> languages = new ArrayList<>();
                for (String lang : locales) {
                    languages.add(new AppLocale(lang.trim(), properties.getProperty(lang.trim(), "???")));
                }
                supportedLocales = languages.toArray(new AppLocale[]{});
            } catch (Exception e) {
                supportedLocales = new AppLocale[]{new AppLocale("en", "English")};
            }
        }

        return supportedLocales;
    }

    public AppLocale getLocaleByCode(String code){
        AppLocale[] supportedLocales = getSupportedLocales();
        for(AppLocale supportedLocale : supportedLocales){
            if(supportedLocale.getCode().equalsIgnoreCase(code)){
                return supportedLocale;
            }
        }
        return null;
    }

    /**
     * Codes use the "-r" region form. Example: language "pt", country "BR" first looks for
     * "pt-rBR" and then for plain "pt", both case-insensitively, returning null if neither is
     * listed.
     */
    public AppLocale getLocaleByCode(String language, String country){
        AppLocale[] supportedLocales = getSupportedLocales();
        for(AppLocale supportedLocale : supportedLocales){
            if(supportedLocale.getCode().equalsIgnoreCase(language + "-r" + country)){
                return supportedLocale;
            }
        }
        for(AppLocale supportedLocale : supportedLocales){
            if(supportedLocale.getCode().equalsIgnoreCase(language)){
                return supportedLocale;
            }
        }
        return null;
    }

    /**
     * A stored language wins. Otherwise the system language and country are matched, then "en",
     * then the first listed locale, and the result is saved so later calls skip the lookup.
     * Example: system de-DE with only en and it supported gives "en".
     */
    public String getCurrentLanguageCode(){
        String code = Prefs.getAppPrefs().getAppLanguage(null);
        if(code == null) {
            String systemLanguage = Locale.getDefault().getLanguage();
            AppLocale foundLocale = getLocaleByCode(systemLanguage, Locale.getDefault().getCountry());
            if(foundLocale == null){
                //System locale is not in the application's supported locales, forcing to "en" locale.
                Logger.debug("System locale is " + systemLanguage + ", force to 'en'");
                foundLocale = getLocaleByCode("en");
                if(foundLocale == null){
                    // Reached only when "en" is not listed; the first entry always matches its own
                    // code, since getSupportedLocales never returns an empty array.
                    foundLocale = getLocaleByCode(getSupportedLocales()[0].getCode());
                }
            }
            Prefs.getAppPrefs().setAppLanguage(foundLocale.getCode()).save();
            code = foundLocale.getCode();
        }
        Logger.debug("CurrentLanguageCode="+code);
        return code;
    }

    public void applyAppFontToTextView(TextView textView){
        // Keeps bold text bold by choosing the style from the view's current typeface; a view with
        // no typeface counts as normal.
        applyAppFontToTextView(textView, (textView.getTypeface() != null && textView.getTypeface().isBold()) ? Typeface.BOLD : Typeface.NORMAL);
    }

    public void applyAppFontToTextView(TextView textView, int style){
        switch (style) {
            // Any style other than BOLD, such as ITALIC, falls into the regular font name but
            // still passes that style along.
            default:
            case Typeface.NORMAL:
                TypefaceHelper.getInstance().setTypeface(textView, getAppFontName(), style);
                break;
            case Typeface.BOLD:
                TypefaceHelper.getInstance().setTypeface(textView, getAppFontBoldName(), style);
                break;
        }
    }

    /**
     * Walks the view tree depth-first, recursing into nested groups and restyling each TextView
     * while keeping its own bold or normal weight.
     */
    public void applyAppFontToViewGroup(ViewGroup viewGroup){
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++){
            View subView = viewGroup.getChildAt(i);
            if(subView instanceof  ViewGroup){
                applyAppFontToViewGroup((ViewGroup) subView);
            }
            else if(subView instanceof TextView){
                applyAppFontToTextView((TextView) subView);
            }
        }
    }

    /**
     * Forces one style on every TextView in the tree, whatever weight each had before.
     */
    public void applyAppFontToViewGroup(ViewGroup viewGroup, int style){
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++){
            View subView = viewGroup.getChildAt(i);
            if(subView instanceof  ViewGroup){
                applyAppFontToViewGroup((ViewGroup) subView, style);
            }
            else if(subView instanceof TextView){
                applyAppFontToTextView((TextView) subView, style);
            }
        }
    }

    public void applyAppIconFontToTextView(TextView textView){
        // Same bold detection as applyAppFontToTextView, but with the icon font names.
        applyAppIconFontToTextView(textView, (textView.getTypeface() != null && textView.getTypeface().isBold()) ? Typeface.BOLD : Typeface.NORMAL);
    }

    public void applyAppIconFontToTextView(TextView textView, int style){
        switch (style) {
            default:
            case Typeface.NORMAL:
                TypefaceHelper.getInstance().setTypeface(textView, getAppIconsFontName(), style);
                break;
            case Typeface.BOLD:
                TypefaceHelper.getInstance().setTypeface(textView, getAppIconsFontBoldName(), style);
                break;
        }
    }

    /**
     * Any failure, for example no logged-in user, is logged and counted as zero contracts.
     */
    public int getContractsCount(){
        try{
            return getServerLib().getUser().getNumOfContracts();
        }
        catch (Exception ex){
            Logger.error("AppLib", ex, "Error gettin contracts count:");
            return 0;
        }
    }

    /**
     * A contract counts as activated when its activationDate is non-null; any failure is logged
     * and gives 0.
     */
    public int getActivatedContractsCount(){
        try{
            int activeCount = 0;
            CobraServerLibrary serverLib = getServerLib();
            Iterator<Contract> iterator = serverLib.getUser().getContracts().iterator();
            while(iterator.hasNext()) {
                Contract c = iterator.next();
                if (c.activationDate != null)
                    activeCount++;
            }
            return activeCount;
        }
        catch (Exception ex){
            Logger.error("AppLib", ex, "Error gettin contracts count:");
            return 0;
        }
    }

    /**
     * Returns the zero-based position in the user's contract order. Example: activation dates
     * [null, set, set] give 1; none set, or any failure, gives -1.
     */
    public int getFirstActiveContractIndex(){
        try{
            int index = 0;
            CobraServerLibrary serverLib = getServerLib();
            Iterator<Contract> iterator = serverLib.getUser().getContracts().iterator();
            while(iterator.hasNext()) {
                Contract c = iterator.next();
                if (c.activationDate != null)
                    return index;
                index++;
            }
            return -1;
        }
        catch (Exception ex){
            Logger.error("AppLib", ex, "Error gettin contracts count:");
            return -1;
        }
    }

    /**
     * Reads a string from the application's manifest meta-data; when none is declared the bundle
     * is null, and that exception is logged and null returned, as for a missing package.
     */
    public String getMetaData(String attr){
        try{
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            return aBundle.getString(attr);
        }
        catch (Exception ex){
            Logger.error("AppLib", ex, "Error retrieving metadata "+attr);
            return null;
        }
    }
}
