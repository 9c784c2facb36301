/*
 * Tests the server library in demo mode without any screen. Setup configures the shared instance
 * for demo data with a null protocol. The tests sign in and load contracts, split a contract's
 * events into unread and read notification items, and check that a device without demo data fails
 * with a network exception.
 */
package com.tordefen.mobile.cobraserverlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.Event;
import com.tordefen.mobile.cobraserverlibrary.models.NotificationListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CobraServerLibraryTest {

    private CobraServerLibrary serverLib;

    @Before
    public void configureDemo() {
        serverLib = CobraServerLibrary.getInstance();
        serverLib.configure(RuntimeEnvironment.getApplication(), true, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);
    }

    @Test
    public void demoSignInLoadsTheContractsWithTheirDeviceDetails() throws Exception {
        serverLib.loginUser("demo", "demo", true);

        // The returned list is also stored on the signed-in user, as the last assertion checks.
        List<Contract> contracts = serverLib.loadUserContracts(false, true);

        assertEquals(2, contracts.size());
        Contract bike = contracts.get(0);
        assertEquals("1070", bike.productCode);
        assertTrue(bike.activationDate != null);
        assertTrue(bike.hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_TRIP_REPORT));
        // The position comes from the device details and is 45.4642 in the demo data.
        assertEquals(45.4642, bike.gpsPositionInfo.latitude, 1e-6);
        assertFalse(bike.garageModeActive);
        assertEquals(contracts, serverLib.getUser().getContracts());
    }

    @Test
    public void eventsAreSplitIntoUnreadAndRead() {
        Contract contract = new Contract("C1");
        contract.lastEvents = new ArrayList<>();
        contract.lastEvents.add(event("e1", "spd", "SPEED_ALERT", false));
        // Only e1 gets coordinates, so the test sees a position built from them and a null
        // position where there are none.
        contract.lastEvents.get(0).gpsLatitude = 45.1;
        contract.lastEvents.add(event("e2", "tha", "THEFT", false));
        contract.lastEvents.add(event("e3", "zin", "ZONE", true));

        NotificationListItem[] unread = serverLib.getUnreadEvents(contract);
        NotificationListItem[] read = serverLib.getReadEvents(contract);

        // The split follows alreadyRead and keeps the order: e1 and e2 are unread and e3 is read.
        assertEquals(2, unread.length);
        assertEquals("e1", unread[0].code);
        // The two unread events map to different eventType values, 1 and 0, based on their type
        // and reason.
        assertEquals(1, unread[0].eventType);
        assertEquals(45.1, unread[0].position.latitude, 1e-9);
        assertNull(unread[1].position);
        assertEquals(0, unread[1].eventType);
        assertEquals(1, read.length);
        assertEquals("e3", read[0].code);
        assertTrue(read[0].isRead);
    }

    @Test
    public void aMissingDemoFileSurfacesAsCobraNetworkException() {
        Contract contract = new Contract("C9");
        // There is no demo data for this device id, so loading fails, and the failure reaches the
        // caller as CobraNetworkException with the generic code.
        contract.deviceId = "no-such-device";
        try {
            serverLib.loadDeviceEvents(contract, 50);
            fail("expected CobraNetworkException");
        } catch (CobraNetworkException expected) {
            assertEquals(CobraNetworkException.ERR_GENERIC, expected.getErrorCode());
        }
    }

    private static Event event(String id, String reason, String type, boolean read) {
        Event event = new Event();
        event.id = id;
        event.reason = reason;
        event.type = type;
        event.alreadyRead = read;
        event.alertSpeed = 90;
        return event;
    }
}
