/*
 * Tests the speed-alert list, the detail editor and the widget against the demo store, signing in
 * with km or miles units first. Helpers put alerts straight into the store with the limit in mph
 * and read them back. The list is opened once the adapter holds the expected rows. openNext then
 * takes the intent the list started and builds the detail screen from it, so each test walks the
 * same path as a user: list, tap, detail, save or delete, then back to the store. The values shown
 * in km/h are checked against the mph values that get stored.
 */
package com.tordefen.mobile.speedalertmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import org.robolectric.RuntimeEnvironment;

import com.tordefen.mobile.DemoSession;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Configuration;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.Property;
import com.tordefen.mobile.cobraserverlibrary.models.PropertyList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeedAlertTest {

    /**
     * One library instance serves every helper and test. The store it writes to keeps alerts
     * across sign-ins.
     */
    private final CobraServerLibrary csl = CobraServerLibrary.getInstance();
    /**
     * Set by each test's sign-in before any helper runs; store and stored read its deviceId, and
     * the switch test reads its speed-limit fields.
     */
    private Contract contract;

    /** Stores an alert of the given limit (mph, as the code keeps it) in the demo store. */
    private int store(double mph, boolean active) throws Exception {
        // The alert's only property holds the limit as text, so 31 becomes "31.0". The list and
        // detail screens read the limit from this property.
        PropertyList pl = new PropertyList();
        pl.addProperty(new Property("C_ALERT_SPEED", mph + ""));
        // The name is the same text as the limit, and the active flag is passed twice.
        Configuration cfg = new Configuration(0, "" + mph, active, active, pl);
        csl.addConfiguration(contract.deviceId, cfg);
        // The id is read after addConfiguration. editUpdatesTheSameAlert compares it with the id
        // that the store reports after an edit.
        return cfg.id;
    }

    private List<Configuration> stored() throws Exception {
        // Reloads from the store on every call, so each assertion sees what the activities last
        // saved and not a cached list.
        return csl.loadConfigurations(contract.deviceId);
    }

    private double storedLimit(int i) throws Exception {
        // Index i follows the store's order, not the list's sorted order; the limit comes back as
        // the mph number that store() or the detail screen saved.
        return stored().get(i).propertyList.getProperty("C_ALERT_SPEED").getDoubleValue();
    }

    private SpeedAlertActivity_ openList(final int rows) throws Exception {
        // setup() takes the activity through create, start and resume, which starts its load of
        // the stored alerts.
        final SpeedAlertActivity_ list = Robolectric.buildActivity(SpeedAlertActivity_.class).setup().get();
        // The list loads in the background. Waiting until the adapter exists and holds exactly the
        // given number of rows stops the tests from reading a half-filled list.
        DemoSession.await(() -> list.listView.getAdapter() != null && list.listView.getAdapter().getCount() == rows);
        return list;
    }

    private View row(SpeedAlertActivity_ list, int i) {
        ListView lv = list.listView;
        // Passing null as the recycled view makes the adapter build a row view for position i.
        // Tests call this again for each check instead of reusing a view.
        return lv.getAdapter().getView(i, null, lv);
    }

    private SpeedAlertActivityDetail_ openNext(SpeedAlertActivity_ list) {
        // Takes the intent the list just started, with its extras. Each call consumes one started
        // intent, so it must follow the click that launched the detail screen.
        Intent next = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(SpeedAlertActivityDetail_.class, next).setup().get();
    }

    @Test
    public void listShowsTheStoredAlertsSortedInTheUserUnits() throws Exception {
        contract = DemoSession.signIn("Km");
        // With nothing stored the adapter ends up empty and the no-alert text becomes visible.
        SpeedAlertActivity_ empty = openList(0);
        DemoSession.await(() -> empty.txtNoSpeedAlertPresent.getVisibility() == View.VISIBLE);

        // Stored in the order 40, then 31. The list shows them sorted by limit: 31 mph is shown as
        // 50 (31 × 1.609 ≈ 49.9) and 40 mph as 65 (≈ 64.4).
        store(40, false);
        store(31, false);
        SpeedAlertActivity_ list = openList(2);
        assertEquals("50 Km/h", ((TextView) row(list, 0).findViewById(R.id.speed_alert_speed)).getText().toString());
        assertEquals("65 Km/h", ((TextView) row(list, 1).findViewById(R.id.speed_alert_speed)).getText().toString());
        assertEquals(View.GONE, list.txtNoSpeedAlertPresent.getVisibility());
    }

    @Test
    public void addConvertsTheShownSpeedToTheStoredLimit() throws Exception {
        // Km: the new alert starts at 31, shown as 50 km/h; one step up is 55 km/h, kept as 34.
        contract = DemoSession.signIn("Km");
        // Starts with an empty list, so the saved alert is the store's first entry and
        // storedLimit(0) reads it.
        SpeedAlertActivity_ list = openList(0);
        list.findViewById(R.id.add_speed_alert).performClick();
        final SpeedAlertActivityDetail_ km = openNext(list);
        TextView shown = km.findViewById(R.id.max_speed);
        assertEquals("50", shown.getText().toString());
        km.findViewById(R.id.triangle_up).performClick();
        assertEquals("55", shown.getText().toString());
        km.findViewById(R.id.speed_alert_save).performClick();
        DemoSession.await(km::isFinishing);
        // The expected 34 matches 55 km/h divided by 1.609, which is about 34.2. A new alert is
        // saved inactive.
        assertEquals(34.0, storedLimit(0), 0);
        assertFalse(stored().get(0).isActivated);

        // Miles: shown and kept as they are.
        contract = DemoSession.signIn("Miles");
        // The alert saved under km is still listed after signing in with miles, so the list must
        // show one row.
        list = openList(1);
        list.findViewById(R.id.add_speed_alert).performClick();
        final SpeedAlertActivityDetail_ mph = openNext(list);
        shown = mph.findViewById(R.id.max_speed);
        assertEquals("30", shown.getText().toString());
        mph.findViewById(R.id.triangle_down).performClick();
        mph.findViewById(R.id.speed_alert_save).performClick();
        DemoSession.await(mph::isFinishing);
        assertEquals(2, stored().size());
        // The new alert starts at 30 mph and one step down gives 25. It is stored unchanged and
        // lands at index 1, after the alert saved under km.
        assertEquals(25.0, storedLimit(1), 0);
    }

    @Test
    public void editUpdatesTheSameAlert() throws Exception {
        contract = DemoSession.signIn("Km");
        int id = store(31, false);
        // 31 mph is shown as 50 km/h, and one step down shows 45.
        SpeedAlertActivity_ list = openList(1);
        row(list, 0).performClick();
        final SpeedAlertActivityDetail_ detail = openNext(list);
        detail.findViewById(R.id.triangle_down).performClick();
        assertEquals("45", ((TextView) detail.findViewById(R.id.max_speed)).getText().toString());
        detail.findViewById(R.id.speed_alert_save).performClick();
        DemoSession.await(detail::isFinishing);
        // Saving an existing alert must update it and not add one: the count stays 1 and the id
        // matches the one store() returned.
        assertEquals(1, stored().size());
        assertEquals(id, stored().get(0).id);
        // 45 km/h is about 27.96 mph, and the test expects 27, so the saved value is below the
        // exact conversion.
        assertEquals(27.0, storedLimit(0), 0);
    }

    @Test
    public void switchEnablesAndDisablesTheSpeedLimit() throws Exception {
        contract = DemoSession.signIn("Km");
        store(31, false);
        final SpeedAlertActivity_ list = openList(1);
        ((SwitchCompat) row(list, 0).findViewById(R.id.speed_alert_switch)).setChecked(true);
        // Checking the switch on a row view runs the switch's handler. The wait covers both the
        // contract's speed-limit flag and the adapter's SpeedAlert item, which update separately.
        DemoSession.await(() -> contract.speedLimitActive
                && ((SpeedAlert) list.listView.getAdapter().getItem(0)).isActive());
        // The contract carries the limit in the stored unit, 31 mph, not the 50 km/h shown.
        assertEquals(31.0, contract.speedLimitSpeed, 0);
        assertTrue(stored().get(0).isActivated);

        ((SwitchCompat) row(list, 0).findViewById(R.id.speed_alert_switch)).setChecked(false);
        DemoSession.await(() -> !contract.speedLimitActive);
        // Turning the switch off clears the contract's speed back to 0 as well as the flag.
        assertEquals(0.0, contract.speedLimitSpeed, 0);
        assertFalse(stored().get(0).isActivated);
    }

    @Test
    public void deleteRemovesAnInactiveAlertAndRefusesAnActiveOne() throws Exception {
        contract = DemoSession.signIn("Km");
        // Stored as active, so the detail screen must refuse to delete it.
        store(31, true);
        SpeedAlertActivity_ list = openList(1);
        row(list, 0).performClick();
        SpeedAlertActivityDetail_ active = openNext(list);
        active.findViewById(R.id.speed_alert_delete).performClick();
        // Runs the posted work that shows the fragment tagged "alert". The activity stays open and
        // the store still holds the alert.
        shadowOf(active.getMainLooper()).idle();
        assertNotNull(active.getSupportFragmentManager().findFragmentByTag("alert"));
        assertFalse(active.isFinishing());
        assertEquals(1, stored().size());

        // The 40 mph alert sorts after 31, so it is row 1 of the two.
        store(40, false);
        list = openList(2);
        row(list, 1).performClick();
        SpeedAlertActivityDetail_ inactive = openNext(list);
        inactive.findViewById(R.id.speed_alert_delete).performClick();
        // Deleting an inactive alert finishes the detail screen at once. The store change is
        // awaited afterwards, and only the 31 mph alert remains.
        assertTrue(inactive.isFinishing());
        DemoSession.await(() -> stored().size() == 1);
        assertEquals(31.0, storedLimit(0), 0);
    }

    @Test
    public void widgetShowsTheActiveLimit() throws Exception {
        contract = DemoSession.signIn("Km");
        // The widget reads these contract fields directly, so no stored alert is needed.
        contract.speedLimitActive = true;
        contract.speedLimitSpeed = 31;
        SpeedAlertWidget widget = new SpeedAlertWidget();
        View view = widget.getView(RuntimeEnvironment.getApplication(), 0, 0);
        TextView info = view.findViewById(R.id.txtInfo);
        // 31 mph is shown converted, 31 × 1.609 ≈ 49.9, as "50 Km/h".
        assertEquals("50 Km/h", info.getText().toString());

        contract.speedLimitActive = false;
        // updateWidgetView must change the same view that getView returned, because info is read
        // again from it.
        widget.updateWidgetView(RuntimeEnvironment.getApplication());
        assertEquals("No speed alert active", info.getText().toString());
    }
}
