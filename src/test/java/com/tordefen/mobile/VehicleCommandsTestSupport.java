package com.tordefen.mobile;

import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.DemoRestProtocolAdapter;
import com.tordefen.mobile.cobraserverlibrary.RestProtocol;
import com.tordefen.mobile.cobraserverlibrary.models.CommandStatus;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import de.greenrobot.event.EventBus;

/** Demo sign-in for the vehicle command tests, and waiting for their background work. */
public final class VehicleCommandsTestSupport {

    private VehicleCommandsTestSupport() {
    }

    /** Signs in to the demo data; the command named failingCommand (if any) answers ERROR. */
    public static void signInDemo(final String failingCommand) throws Exception {
        CobraServerLibrary lib = CobraServerLibrary.getInstance();
        final RestProtocol demo = new DemoRestProtocolAdapter(lib);
        RestProtocol protocol = (RestProtocol) Proxy.newProxyInstance(RestProtocol.class.getClassLoader(),
                new Class<?>[]{RestProtocol.class}, (proxy, method, args) -> {
                    if (method.getName().equals(failingCommand)) {
                        return new CommandStatus("1", "ERROR", "ERROR");
                    }
                    try {
                        return method.invoke(demo, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        lib.configure(RuntimeEnvironment.getApplication(), true,
                CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, protocol);
        lib.loginUser("demo", "demo", true);
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** The signed-in user's first contract, the one the screens show. */
    public static Contract demoContract() {
        return CobraServerLibrary.getInstance().getUser().getContract(0);
    }

    /** Ends the screen so that its subscribers and timers stop before the next test. */
    public static void close(ActivityController<?> controller, Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        EventBus.getDefault().removeAllStickyEvents();
    }
}
