/*
 * Plain stand-in of the back-end server (it signs users in and commands vehicles; it is not
 * rebuilt here). It takes the server's place behind CobraServerLibrary when the app is not in demo
 * mode: it signs in any non-empty user name and password while a network is connected, answers the
 * forgot-password requests from the user name or e-mail address they carry, answers the vehicle's
 * last position from its device data, and answers the rest from the same sample data in the assets
 * as the demo adapter. Beside the demo's
 * contracts each user gets the ones that server_contracts.json gives its user name (an OBD dongle,
 * an OBD-E or a BFD device, not installed yet), which the demo must not offer.
 */
package com.tordefen.mobile.cobraserverlibrary;

import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.GPSPositionInfo;
import com.tordefen.mobile.cobraserverlibrary.models.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.List;

public class ServerRestProtocol extends DemoRestProtocolAdapter {

    private final CobraServerLibrary serverLib;
    // the user name of the last sign-in
    private String userName;

    public ServerRestProtocol(CobraServerLibrary serverLib) {
        super(serverLib);
        this.serverLib = serverLib;
    }

    /**
     * The vehicle's last position is the one its device data holds (GPSLatitude, GPSLongitude and
     * GPSDate of device_<deviceId>.json); null when the device data holds no position.
     */
    @Override
    public GPSPositionInfo getLastDeviceGPSPosition(Contract contract, boolean fromCache, long trackingDelay) throws CobraNetworkException {
        try (InputStream in = serverLib.ctx.getAssets().open("device_" + contract.deviceId + ".json")) {
            JSONObject deviceData = new JSONObject(Utils.readTextFile(in));
            if (!deviceData.has("GPSLatitude") || !deviceData.has("GPSLongitude")) {
                return null;
            }
            contract.fillGPSInfoFromDeviceData(deviceData);
            return contract.gpsPositionInfo;
        } catch (Exception e) {
            throw new CobraNetworkException(CobraNetworkException.ERR_GENERIC, null, e.getMessage(), e);
        }
    }

    @Override
    public User loginUser(String userName, String password, boolean loadContracts) throws CobraNetworkException {
        if (!serverLib.networkAvailable()) {
            throw CobraNetworkException.buildFromException(CobraNetworkException.ERR_NO_CONNECTION, null, null);
        }
        if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
            throw new CobraNetworkException(CobraNetworkException.ERR_GENERIC, "err.login.failed", "wrong user or password", null);
        }
        this.userName = userName;
        User user = super.loginUser(userName, password, loadContracts);
        user.setUser(userName);
        user.setPassword(password);
        return user;
    }

    @Override
    public List<Contract> loadUserContracts(boolean loadEvents, boolean forceReload) throws CobraNetworkException {
        List<Contract> contracts = super.loadUserContracts(loadEvents, forceReload);
        try {
            JSONArray extra = new JSONObject(Utils.readTextFile(serverLib.ctx.getAssets().open("server_contracts.json")))
                    .getJSONArray("contract");
            for (int i = 0; i < extra.length(); i++) {
                if (!extra.getJSONObject(i).optString("userName").equals(userName))
                    continue;
                Contract contract = serverLib.gson.fromJson(extra.getJSONObject(i).toString(), Contract.class);
                boolean present = false;
                for (Contract c : contracts)
                    present |= contract.contractId.equals(c.contractId);
                if (!present)
                    contracts.add(contract);
            }
        } catch (Exception e) {
            throw new CobraNetworkException(CobraNetworkException.ERR_GENERIC, "No contract data found", null);
        }
        return contracts;
    }

    /** Without answers: the user's two security questions; with them: the new password is sent. */
    @Override
    public JSONObject forgotPassword(String language, String userName, String answer1, String answer2) throws CobraNetworkException {
        try {
            if (answer1 == null || answer2 == null) {
                return new JSONObject().put("question1", "Security question 1 of " + userName + "?")
                        .put("question2", "Security question 2 of " + userName + "?");
            }
            return new JSONObject().put("message", "A new password has been sent to " + userName + ".");
        } catch (JSONException e) {
            throw new CobraNetworkException(CobraNetworkException.ERR_JSON, e.getMessage(), e);
        }
    }

    /** The new password is sent to the given e-mail address. */
    @Override
    public JSONObject forgotPasswordSMI(String language, String email) throws CobraNetworkException {
        try {
            return new JSONObject().put("customer", new JSONObject().put("message", "A new password has been sent to " + email + "."));
        } catch (JSONException e) {
            throw new CobraNetworkException(CobraNetworkException.ERR_JSON, e.getMessage(), e);
        }
    }
}
