package com.tordefen.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;

import java.util.concurrent.Callable;

/** Signs in to the demo data and waits for the app's background work, for module tests. */
public final class DemoSession {

    private DemoSession() {
    }

    /** Demo sign-in; the distance unit is set as the settings screen would. */
    public static Contract signIn(String distanceUnits) throws Exception {
        CobraServerLibrary csl = CobraServerLibrary.getInstance();
        csl.configure(RuntimeEnvironment.getApplication(), true,
                CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);
        csl.loginUser("demo", "demo", true);
        Prefs.getAppPrefs().setCurrrentContractIndex(0).setDistanceUnits(distanceUnits).save();
        return csl.getUser().getContract(0);
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    public static void await(Callable<Boolean> condition) throws Exception {
        await(20000, condition);
    }

    /** Runs the main looper until the condition holds, for at most that many milliseconds. */
    public static void await(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
