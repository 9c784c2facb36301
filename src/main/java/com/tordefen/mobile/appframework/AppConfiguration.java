/*
 * Holds one app's settings as a mutable bean: the module names the framework may load, mode flags,
 * branding bitmaps and colour values, font file names, feature switches and a free-form key/value
 * resource map. Some settings sit behind getters and setters while many are public fields read and
 * written directly, and showBarilotto is reachable both ways. CobraAppLib keeps the current
 * instance, checks module names against it, builds module class names from its base package and
 * reads the font names from it; a replaced or edited instance is announced through
 * CobraAppLib.updateConfiguration. Nothing is synchronized, so writes from several threads need
 * outside coordination.
 */
package com.tordefen.mobile.appframework;

import android.graphics.Bitmap;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppConfiguration {

    /**
     * Names that CobraAppLib.isModuleAvailable accepts by exact, case-sensitive match; it starts
     * as an empty list rather than null, so without a setter call only the login and navigation
     * module names pass that check.
     */
    private List<String> availableModules = new ArrayList<>();
    /**
     * Counted as available even when absent from availableModules. With the default base package,
     * a plain name like this resolves in CobraAppLib.getModuleWithName to
     * com.tordefen.mobile.loginmodule.LoginModule.
     */
    private String loginModuleName = "LoginModule";
    private String navigationModuleName = "NavigationModule";
    private boolean demoMode;
    private boolean allowOfflineMode;
    private boolean wifiOnlyMode;

    /**
     * Bitmap fields stay null until set; nothing here loads, copies or scales them, so getters
     * return whatever reference the matching setter stored.
     */
    private Bitmap appLogoPrimary;
    private Bitmap appLogoIconPrimary;


    private Bitmap appLogo;
    private Bitmap appLogoIcon;
    private Bitmap pageBackgroundImage;
    private Bitmap accountBackgroundImage;
    private Bitmap termsLogo;
    /**
     * Colour values are plain ints that stay 0 until a setter is called; no relation between the
     * base, normal and dark variants is derived or checked here.
     */
    private int primaryColor;
    private int primaryColorDark;
    private int primaryColorBase;
    private int accentColor;
    private int accentColorDark;
    private int accentColorBase;
    private int primaryTextColor;
    private int accentTextColor;
    private int barilottoBaseColor;
    private int barilottoLevel1Color;
    private int barilottoLevel2Color;
    public String appName = "My Connected Car";

    private int defaultBgColor;
    private int defaultTextColor;
    private int altTextColor;

    private int fabColor;

    private Bitmap appLogoAccent;
    private Bitmap appLogoIconAccent;

    /**
     * Evaluated once, when the class is first loaded, so it depends on Firebase being ready at
     * that moment and is never refreshed afterwards; getAppId hands back this cached value to
     * every caller.
     */
    private static String firebaseToken = FirebaseInstanceId.getInstance().getId();


    /**
     * Package prefix for module names without an inner dot: CobraAppLib.getModuleWithName appends
     * a dot, the lowercased module name, another dot and the name itself.
     */
    private String modulesBaseClassPath = "com.tordefen.mobile";
    /**
     * Stays null until setResource creates it lazily or setGlobalResources supplies a map.
     */
    private HashMap<String, Object> globalResources;
    private boolean isStaticMapVisible = false;
    /**
     * Values for the int field appType. APP_TYPE_BIKE shares the value 2 with SELF_INSTALL_V2, so
     * an int field set from the wrong constant group still compares equal.
     */
    public static final int APP_TYPE_CAR = 1;
    public static final int APP_TYPE_BIKE = 2;
    /**
     * Values for selfInstallType, which defaults to SELF_INSTALL_V2.
     */
    public static final int SELF_INSTALL_V2 = 2;
    public static final int SELF_INSTALL_V3 = 3;

    private float rippleSpeed = 15;

    /**
     * Identifiers that drivingBehavioursTabs can hold; that array defaults to null, not to the
     * full list of tabs.
     */
    public enum DRIVING_BEHAVIOURS_TAB {
        DB_AVERAGE_SCORE_FRAGMENT, DB_BIKE_TIME_USAGE_FRAGMENT, DB_BIKE_USAGE_FRAGMENT, DB_DAILY_DISTANCE_FRAGMENT,
        DB_JOURNEY_LENGTH_FRAGMENT, DB_MONTHLY_DISTANCE_FRAGMENT, DB_MONTHLY_SCORE_FRAGMENT, DB_OVERALL_SCORE_FRAGMENT,
        DB_REWARDING_POINTS_FRAGMENT, DB_ROAD_TYPE_FRAGMENT, DB_USAGE_FRAGMENT, DB_WEEKLY_SCORE_FRAGMENT, DB_PAYPERUSE_FRAGMENT
    }

    public String privacy_title_string = "privacy_title";
    public String privacy_txt_string = "privacy_text";
    public boolean showBarilotto = false;
    public boolean titleCaseButtons = false;

    public String videoTutorialTitleString = "";
    public String videoTutorialUrlString = "";

    public boolean useCustomCarIcons = false;

    public boolean showDisclamerEngine = false;
    public String appFont="VodafoneRg.ttf";
    public String appFontBold="VodafoneRgBd.ttf";
    public boolean hideDemoButton = false;

    public boolean enableEnvironmentSelection = false;
    public boolean defaultUnitsMiles = false;
    public AppConfiguration.DRIVING_BEHAVIOURS_TAB[] drivingBehavioursTabs = null;

    /**
     * Holds one of the APP_TYPE_ constants; being an int, any other number is accepted as well.
     */
    public int appType = APP_TYPE_CAR;
    public String customCarIconName;

    public String termsKey = null;
    public String storeAppId = null;
    public int selfInstallType = SELF_INSTALL_V2;

    public boolean enablePayPerUseMode = false;
    public boolean disableCarFinder = false;
    public boolean hideVersionString = false;

    /**
     * Boxed, so null is a third state besides true and false; reading it into a primitive boolean
     * while still null throws NullPointerException.
     */
    public Boolean hzKPI = null;

    public boolean centerLoginLogo = false;
    public boolean useGMSKeyForStaticMap = false;

    public boolean customerWebActive = false;
    public String customerWebURL = "";

    /**
     * Boxed like hzKPI, so it can be set to null even though it starts as false.
     */
    public Boolean useAppLogoIcon = false;

    public List<String> getAvailableModules() {
        return availableModules;
    }

    /**
     * Stores the caller's list itself, so later changes to that list change which modules are
     * available.
     */
    public void setAvailableModules(List<String> availableModules) {
        this.availableModules = availableModules;
    }

    public String getLoginModuleName() {
        return loginModuleName;
    }

    public void setLoginModuleName(String loginModuleName) {
        this.loginModuleName = loginModuleName;
    }

    public String getNavigationModuleName() {
        return navigationModuleName;
    }

    public void setNavigationModuleName(String navigationModuleName) {
        this.navigationModuleName = navigationModuleName;
    }

    public boolean isStaticMapVisible() {
        return this.isStaticMapVisible;
    }

    public void setStaticMapVisible(boolean isVisible) {
        this.isStaticMapVisible = isVisible;
    }

    public boolean isDemoMode() {
        return demoMode;
    }

    public void setDemoMode(boolean demoMode) {
        this.demoMode = demoMode;
    }

    public Bitmap getAppLogo() {
        return appLogo;
    }

    public void setAppLogo(Bitmap appLogo) {
        this.appLogo = appLogo;
    }

    public Bitmap getAppLogoIcon() {
        return appLogoIcon;
    }

    public void setAppLogoIcon(Bitmap appLogoIcon) {
        this.appLogoIcon = appLogoIcon;
    }

    public Bitmap getAppLogoPrimary() {
        return appLogoPrimary;
    }

    public void setAppLogoPrimary(Bitmap appLogoPrimary) {
        this.appLogoPrimary = appLogoPrimary;
    }

    public Bitmap getAppLogoIconPrimary() {
        return appLogoIconPrimary;
    }

    public void setAppLogoIconPrimary(Bitmap appLogoIconPrimary) {
        this.appLogoIconPrimary = appLogoIconPrimary;
    }

    public Bitmap getAppLogoAccent() {
        return appLogoAccent;
    }

    public void setAppLogoAccent(Bitmap appLogoAccent) {
        this.appLogoAccent = appLogoAccent;
    }

    public Bitmap getAppLogoIconAccent() {
        return appLogoIconAccent;
    }

    public void setAppLogoIconAccent(Bitmap appLogoIconAccent) {
        this.appLogoIconAccent = appLogoIconAccent;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public void setPrimaryColor(int primaryColor) {
        this.primaryColor = primaryColor;
    }

    public int getPrimaryColorDark() {
        return primaryColorDark;
    }

    public void setPrimaryColorDark(int primaryColorDark) {
        this.primaryColorDark = primaryColorDark;
    }

    public int getPrimaryColorBase() {
        return primaryColorBase;
    }

    public void setPrimaryColorBase(int primaryColorBase) {
        this.primaryColorBase = primaryColorBase;
    }

    public int getAccentColor() {
        return accentColor;
    }

    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
    }

    public int getAccentColorDark() {
        return accentColorDark;
    }

    public void setAccentColorDark(int accentColorDark) {
        this.accentColorDark = accentColorDark;
    }

    public int getAccentColorBase() {
        return accentColorBase;
    }

    public void setAccentColorBase(int accentColorBase) {
        this.accentColorBase = accentColorBase;
    }

    public int getPrimaryTextColor() {
        return primaryTextColor;
    }

    public void setPrimaryTextColor(int primaryTextColor) {
        this.primaryTextColor = primaryTextColor;
    }

    public int getBarilottoBaseColor() {
        return barilottoBaseColor;
    }

    public void setBarilottoBaseColor(int barilottoBaseColor) {
        this.barilottoBaseColor = barilottoBaseColor;
    }

    public int getBarilottoLevel1Color() {
        return barilottoLevel1Color;
    }

    public void setBarilottoLevel1Color(int barilottoLevel1Color) {
        this.barilottoLevel1Color = barilottoLevel1Color;
    }

    public int getBarilottoLevel2Color() {
        return barilottoLevel2Color;
    }

    public void setBarilottoLevel2Color(int barilottoLevel2Color) {
        this.barilottoLevel2Color = barilottoLevel2Color;
    }

    public int getAccentTextColor() {
        return accentTextColor;
    }

    public void setAccentTextColor(int accentTextColor) {
        this.accentTextColor = accentTextColor;
    }

    public int getDefaultBgColor() {
        return defaultBgColor;
    }

    public void setDefaultBgColor(int defaultBgColor) {
        this.defaultBgColor = defaultBgColor;
    }

    public int getDefaultTextColor() {
        return defaultTextColor;
    }

    public void setDefaultTextColor(int defaultTextColor) {
        this.defaultTextColor = defaultTextColor;
    }

    public Bitmap getPageBackgroundImage() {
        return pageBackgroundImage;
    }

    public void setPageBackgroundImage(Bitmap pageBackgroundImage) {
        this.pageBackgroundImage = pageBackgroundImage;
    }

    public boolean isAllowOfflineMode() {
        return allowOfflineMode;
    }

    public void setAllowOfflineMode(boolean allowOfflineMode) {
        this.allowOfflineMode = allowOfflineMode;
    }

    public boolean isWifiOnlyMode() {
        return wifiOnlyMode;
    }

    public void setWifiOnlyMode(boolean wifiOnlyMode) {
        this.wifiOnlyMode = wifiOnlyMode;
    }

    public String getModulesBaseClassPath() {
        return modulesBaseClassPath;
    }

    public void setModulesBaseClassPath(String modulesBaseClassPath) {
        this.modulesBaseClassPath = modulesBaseClassPath;
    }

    /**
     * Returns the live map, or null before any resource was stored; edits to it affect getResource
     * directly.
     */
    public HashMap<String, Object> getGlobalResources() {
        return globalResources;
    }

    public void setGlobalResources(HashMap<String, Object> globalResources) {
        this.globalResources = globalResources;
    }

    /**
     * A missing map and a missing key both give null, as does a key stored with a null value, so
     * callers cannot tell these cases apart.
     */
    public Object getResource(String key) {
        if (globalResources == null) {
            return null;
        }
        return globalResources.get(key);
    }

    /**
     * Creates the map on first use, so setResource works without setGlobalResources; a second put
     * with the same key replaces the earlier value.
     */
    public void setResource(String key, Object resource) {
        if (globalResources == null) {
            globalResources = new HashMap<>();
        }
        globalResources.put(key, resource);
    }

    public float getRippleSpeed() {
        return rippleSpeed;
    }

    public void setRippleSpeed(float rippleSpeed) {
        this.rippleSpeed = rippleSpeed;
    }

    public int getAltTextColor() {
        return altTextColor;
    }

    public void setAltTextColor(int altTextColor) {
        this.altTextColor = altTextColor;
    }

    /**
     * Reads the public showBarilotto field, which setShowBarilotto and direct assignment both
     * change.
     */
    public boolean hasBarilotto() {
        return this.showBarilotto;
    }

    public void setShowBarilotto(boolean show) {
        this.showBarilotto = show;
    }

    public int getFabColor() {
        return fabColor;
    }

    public void setFabColor(int fabColor) {
        this.fabColor = fabColor;
    }

    public Bitmap getAccountBackgroundImage() {
        return accountBackgroundImage;
    }

    public void setAccountBackgroundImage(Bitmap accountBackgroundImage) {
        this.accountBackgroundImage = accountBackgroundImage;
    }

    public Bitmap getTermsLogo() {
        return termsLogo;
    }

    public void setTermsLogo(Bitmap termsLogo) {
        this.termsLogo = termsLogo;
    }

    /**
     * Static, so every instance shares the same value, the one fetched when the class loaded.
     */
    public static String getAppId() {
        return AppConfiguration.firebaseToken;
    }
}
