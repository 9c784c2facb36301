/*
 * Fake UI modules that the main screen loads by class name from the app config. configure trims
 * the configured list to its first entry and appends the given classes, and each subclass only
 * narrows the device types or privileges it asks for. The shared base gives every module a menu
 * entry, a widget view and an activity to open, so opening a module can be observed, and it counts
 * widget refreshes in widgetUpdates. signInDemo logs in the demo user and loads its contracts, so
 * MainActivity_ has vehicles when it starts.
 */
package com.tordefen.mobile.navigationmodule;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary.APP_PRIVILEGE;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary.CONTRACT_TYPE;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary.DEVICETYPE;
import com.tordefen.mobile.loginmodule.LoginActivity_;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Modules for the tests, configured as the app configures its own (by full class name): each asks
 * for what its name says, has a menu entry titled with its simple name and a dashboard widget.
 */
public abstract class TestModule implements CobraUIModule, UIWidget {

    /**
     * One counter shared by every module instance; configure resets it and updateWidgetView
     * increments it.
     */
    public static int widgetUpdates;

    /** The demo sign-in, as the sign-in screen's demo button runs it. */
    public static void signInDemo() throws Exception {
        CobraServerLibrary serverLib = CobraServerLibrary.getInstance();
        serverLib.configure(RuntimeEnvironment.getApplication(), true, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);
        serverLib.loginUser("demo", "demo", true);
        // Loads the user's contracts after login so the car list and the contract index have data.
        serverLib.loadUserContracts(false, true);
    }

    /**
     * Leaves the dashboard (index 0) alone in the app's module list and adds the given modules
     * after it: the other modules' widgets start background loads that the tests don't need.
     */
    public static void configure(Class<?>... modules) {
        List<String> names = CobraAppLib_.getInstance_(null).getAppConfig().getAvailableModules();
        // Clearing subList(1, size) removes every entry after index 0. With a single entry the
        // range is empty and nothing is removed.
        names.subList(1, names.size()).clear();
        for (Class<?> module : modules) {
            // Full class names, the same form that getName returns.
            names.add(module.getName());
        }
        widgetUpdates = 0;
    }

    public static class Scd extends TestModule {
        @Override
        public DEVICETYPE[] allowedDevicesType() {
            return new DEVICETYPE[]{DEVICETYPE.DEVICE_TYPE_SCD};
        }
    }

    public static class Obd extends TestModule {
        @Override
        public DEVICETYPE[] allowedDevicesType() {
            return new DEVICETYPE[]{DEVICETYPE.DEVICE_TYPE_OBD};
        }
    }

    /** The demo contracts hold MOB_FENCE but not MOB_SELF_INSTALL. */
    public static class FenceOrSelfInstall extends TestModule {
        @Override
        public APP_PRIVILEGE[] requestedPrivileges() {
            return new APP_PRIVILEGE[]{APP_PRIVILEGE.MOB_FENCE, APP_PRIVILEGE.MOB_SELF_INSTALL};
        }
    }

    public static class SelfInstall extends TestModule {
        @Override
        public APP_PRIVILEGE[] requestedPrivileges() {
            return new APP_PRIVILEGE[]{APP_PRIVILEGE.MOB_SELF_INSTALL};
        }
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    @Override
    public MenuItem[] getMenuItems(Context context) {
        // The simple class name becomes the title that menuTitles and clickMenu match against.
        MenuItem item = new MenuItem(getName(), getClass().getSimpleName(), new View(context), null, true, true, 1);
        Bundle extras = new Bundle();
        // The "from" extra lets a test check that the started intent carries the module's own
        // extras.
        extras.putString("from", getClass().getSimpleName());
        item.setExtras(extras);
        return new MenuItem[]{item};
    }

    @Override
    public Class getActivityClass() {
        // Every test module opens the login screen, which gives tests a known class to look for.
        return LoginActivity_.class;
    }

    @Override
    public boolean hasWidget() {
        return true;
    }

    @Override
    public UIWidget getWidget() {
        // The module serves as its own widget, so each refresh goes through its updateWidgetView.
        return this;
    }

    @Override
    public String getTitle() {
        return getClass().getSimpleName();
    }

    @Override
    public View getView(Context context, int width, int height) {
        return new View(context);
    }

    @Override
    public void updateWidgetView(Context context) {
        widgetUpdates++;
    }

    @Override
    public Point getPreferredSize() {
        return null;
    }

    @Override
    public ModuleType getType() {
        return ModuleType.TYPE_ACTIVITY;
    }

    @Override
    public int getVersionCode() {
        return 1;
    }

    @Override
    public String getVersionString() {
        return "1";
    }

    /**
     * Subclasses override one of these three methods to narrow what they ask for; the base returns
     * null for all of them.
     */
    @Override
    public APP_PRIVILEGE[] requestedPrivileges() {
        return null;
    }

    @Override
    public CONTRACT_TYPE[] allowedContractsType() {
        return null;
    }

    @Override
    public DEVICETYPE[] allowedDevicesType() {
        return null;
    }

    @Override
    public Fragment getFragment() {
        return null;
    }
}
