/*
 * Plain stand-in of the back-end server (it signs users in and commands vehicles; it is not
 * rebuilt here). It takes the server's place behind CobraServerLibrary when the app is not in demo
 * mode: it signs in any non-empty user name and password and answers the rest from the same sample
 * data in the assets as the demo adapter.
 */
package com.tordefen.mobile.cobraserverlibrary;

import com.tordefen.mobile.cobraserverlibrary.models.User;

public class ServerRestProtocol extends DemoRestProtocolAdapter {

    public ServerRestProtocol(CobraServerLibrary serverLib) {
        super(serverLib);
    }

    @Override
    public User loginUser(String userName, String password, boolean loadContracts) throws CobraNetworkException {
        if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
            throw new CobraNetworkException(CobraNetworkException.ERR_GENERIC, "err.login.failed", "wrong user or password", null);
        }
        User user = super.loginUser(userName, password, loadContracts);
        user.setUser(userName);
        return user;
    }
}
