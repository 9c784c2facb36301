/*
 * Subclasses the demo REST adapter so tests can check which account and notification requests the
 * app sent. Password changes are recorded and then passed on to the demo adapter. Enable and
 * disable calls are only recorded and go no further. signIn wires an instance into the shared
 * server library and logs in the demo user, so it must run before any screen that talks to the
 * server is opened.
 */
package com.tordefen.mobile;

import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.DemoRestProtocolAdapter;

import java.util.ArrayList;
import java.util.List;

/** The demo adapter, noting the account and notification calls that reach it. */
public class RecordingProtocol extends DemoRestProtocolAdapter {

    /**
     * One entry per call, in call order, each made of the call name and its arguments, so a test
     * can compare calls.toString() with an expected string such as [changePwd demo secret2].
     */
    public final List<String> calls = new ArrayList<>();

    public RecordingProtocol(CobraServerLibrary serverLib) {
        super(serverLib);
    }

    @Override
    public boolean changePwd(String language, String oldPassword, String newPassword) throws CobraNetworkException {
        calls.add("changePwd " + oldPassword + " " + newPassword);
        return super.changePwd(language, oldPassword, newPassword);
    }

    @Override
    public void enableNotifications(List<String> ids, String registrationId) throws CobraNetworkException {
        // Nothing is passed on to the demo adapter here or in disableNotifications, so this record
        // is the only effect of the call.
        calls.add("enable " + ids + " " + registrationId);
    }

    @Override
    public void disableNotifications(List<String> ids, String registrationId) throws CobraNetworkException {
        calls.add("disable " + ids + " " + registrationId);
    }

    /** Configures the server library in demo mode through this protocol and signs the demo user in. */
    public static RecordingProtocol signIn(android.content.Context context) throws CobraNetworkException {
        CobraServerLibrary serverLib = CobraServerLibrary.getInstance();
        RecordingProtocol protocol = new RecordingProtocol(serverLib);
        serverLib.configure(context, true, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, protocol);
        serverLib.loginUser("demo", "demo", true);
        return protocol;
    }
}
