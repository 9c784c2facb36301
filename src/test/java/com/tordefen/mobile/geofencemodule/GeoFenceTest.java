/*
 * Robolectric tests of the geofence list, the detail screen, the widget and GeoFence equality, run
 * against a contract from a demo session. store seeds a fence by adding a configuration through
 * the server library and putting the returned list on the contract, and stored reads the
 * configurations back for assertions. The screens are driven by clicks. Activities that they start
 * are not run by Robolectric, so the tests take the recorded intent and build the next activity
 * from it. Loading and saving run asynchronously, so each test polls with DemoSession.await before
 * asserting.
 */
package com.tordefen.mobile.geofencemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import org.robolectric.RuntimeEnvironment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.tordefen.mobile.DemoSession;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Configuration;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.GeoFence;
import com.tordefen.mobile.cobraserverlibrary.models.Property;
import com.tordefen.mobile.cobraserverlibrary.models.PropertyList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeoFenceTest {

    /**
     * getInstance supplies the library the tests seed and read back; the field is set once per
     * test object.
     */
    private final CobraServerLibrary csl = CobraServerLibrary.getInstance();
    private Contract contract;

    @Before
    public void signIn() throws Exception {
        // Every test works on the contract this returns; store, the switch test and the widget
        // test read or write its fields directly.
        contract = DemoSession.signIn("Km");
    }

    /** Stores a fence as the detail screen does and hands the list to the contract. */
    private void store(String name, String type, boolean active) throws Exception {
        // Every stored fence gets the same two corner points (45.1/9.0 and 45.0/9.2), so fences in
        // one test differ only in name, type and activation.
        PropertyList pl = new PropertyList();
        pl.addProperty(new Property("C_ZONE1_LAT_1", "45.1"));
        pl.addProperty(new Property("C_ZONE1_LON_1", "9.0"));
        pl.addProperty(new Property("C_ZONE1_LAT_2", "45.0"));
        pl.addProperty(new Property("C_ZONE1_LON_2", "9.2"));
        pl.addProperty(new Property("C_ZONE1_TYPE", type));
        // The new configuration gets id 0, and active is passed for both boolean arguments. The
        // list addConfiguration returns replaces contract.configurations, and the edit test later
        // reads the entry's id from there.
        contract.configurations = csl.addConfiguration(contract.deviceId, new Configuration(0, name, active, active, pl));
    }

    private List<Configuration> stored() throws Exception {
        return csl.loadConfigurations(contract.deviceId);
    }

    private GeoFenceActivity_ openList(final int rows) throws Exception {
        final GeoFenceActivity_ list = Robolectric.buildActivity(GeoFenceActivity_.class).setup().get();
        // Waits until the adapter holds exactly the expected number of rows, so a missing or extra
        // fence fails in await.
        DemoSession.await(() -> list.list.getAdapter() != null && list.list.getAdapter().getCount() == rows);
        return list;
    }

    private View row(GeoFenceActivity_ activity, int i) {
        AbsListView lv = activity.list;
        // Builds a fresh row view from the adapter instead of reading an on-screen child, so the
        // row exists even if the list has not been laid out.
        return lv.getAdapter().getView(i, null, lv);
    }

    private GeoFenceDetailActivity_ openDetail(Intent intent) {
        return Robolectric.buildActivity(GeoFenceDetailActivity_.class, intent).setup().get();
    }

    private GeoFenceDetailActivity_ openNew() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GeoFenceDetailActivity_.class);
        // A default-constructed GeoFence under the "GEOFENCE" extra opens the detail screen for a
        // new fence.
        return openDetail(intent.putExtra("GEOFENCE", new GeoFence()));
    }

    @Test
    public void listShowsTheFencesWithTheActiveOne() throws Exception {
        store("Home", "INPUT", false);
        store("Work", "BOTH", true);
        // Work is the active fence, and the contract carries the "UNLIMITED" zone definition that
        // activation is seen to set in switchActivatesAndDeactivatesTheFence.
        contract.zoneDefinitionExp = "UNLIMITED";

        GeoFenceActivity_ list = openList(2);
        assertEquals("Work", contract.currentGeoFence.name);
        // Rows are matched by name rather than by position, so the check does not depend on the
        // order of the list.
        for (int i = 0; i < 2; i++) {
            View v = row(list, i);
            boolean work = "Work".equals(((TextView) v.findViewById(R.id.name)).getText().toString());
            assertEquals(work, ((SwitchCompat) v.findViewById(R.id.geofence_status_switch)).isChecked());
            // Type INPUT is shown as "Entering" and BOTH as "Entering and leaving".
            assertEquals(work ? "Entering and leaving" : "Entering",
                    ((TextView) v.findViewById(R.id.geofence_type_name)).getText().toString());
        }
        assertEquals(View.GONE, list.empty_message.getVisibility());
    }

    @Test
    public void createStoresTheNamedFenceWithItsType() throws Exception {
        GeoFenceActivity_ list = Robolectric.buildActivity(GeoFenceActivity_.class).setup().get();
        // With nothing stored, the empty message is awaited before the add button is pressed.
        DemoSession.await(() -> list.empty_message.getVisibility() == View.VISIBLE);
        list.findViewById(R.id.addgeofence).performClick();
        // The add click only records the intent, which is then used to build the detail activity
        // here.
        final GeoFenceDetailActivity_ detail = openDetail(shadowOf(list).getNextStartedActivity());
        detail.name.setText("Home");
        // Spinner item 1 is saved as type OUTPUT, as asserted below;
        // editSavesTheSameFenceUnderItsNewNameAndType shows item 2 saved as BOTH.
        detail.type.setSelection(1);
        detail.save_btn.performClick();
        DemoSession.await(detail::isFinishing);
        assertEquals("Geofence saved", ShadowToast.getTextOfLatestToast());
        Configuration cfg = stored().get(0);
        assertEquals("Home", cfg.label);
        assertEquals("OUTPUT", cfg.propertyList.getProperty("C_ZONE1_TYPE").value);
        // A newly created fence is stored inactive.
        assertFalse(cfg.isActivated);
    }

    @Test
    public void saveRefusesAnEmptyTooLongOrTakenName() throws Exception {
        store("Home", "INPUT", false);
        GeoFenceDetailActivity_ detail = openNew();
        // A name of three spaces and a 21-letter name ("a" to "u") are both refused with the same
        // toast.
        for (String bad : new String[]{"   ", "abcdefghijklmnopqrstu"}) {
            detail.name.setText(bad);
            detail.save_btn.performClick();
            assertEquals("Enter a name of 1 to 20 characters.", ShadowToast.getTextOfLatestToast());
        }
        // "HOME" differs from the stored "Home" only in case, yet it is expected to be refused as
        // taken. That refusal comes as a dialog, so the looper is idled until its fragment is
        // committed.
        detail.name.setText("HOME");
        detail.save_btn.performClick();
        shadowOf(detail.getMainLooper()).idle();
        assertNotNull(detail.getSupportFragmentManager().findFragmentByTag("alert_dialog"));
        assertFalse(detail.isFinishing());
        // Nothing is added, and the screen stays open.
        assertEquals(1, stored().size());
    }

    @Test
    public void editSavesTheSameFenceUnderItsNewNameAndType() throws Exception {
        store("Home", "INPUT", false);
        int id = contract.configurations.get(0).id;
        GeoFenceActivity_ list = openList(1);
        // Clicking the row records an intent for the detail screen, which opens with the fence's
        // name filled in.
        row(list, 0).performClick();
        final GeoFenceDetailActivity_ detail = openDetail(shadowOf(list).getNextStartedActivity());
        assertEquals("Home", detail.name.getText().toString());
        detail.name.setText("Cabin");
        detail.type.setSelection(2);
        detail.save_btn.performClick();
        DemoSession.await(detail::isFinishing);
        Configuration cfg = stored().get(0);
        assertEquals(1, stored().size());
        // One entry with the original id shows that the fence was edited in place rather than
        // added again.
        assertEquals(id, cfg.id);
        assertEquals("Cabin", cfg.label);
        assertEquals("BOTH", cfg.propertyList.getProperty("C_ZONE1_TYPE").value);
    }

    @Test
    public void switchActivatesAndDeactivatesTheFence() throws Exception {
        store("Home", "INPUT", false);
        final GeoFenceActivity_ list = openList(1);
        // Toggling the switch is expected to set a new adapter on the list, so waiting for a
        // different adapter object tells the reload has happened.
        final Object first = list.list.getAdapter();
        ((SwitchCompat) row(list, 0).findViewById(R.id.geofence_status_switch)).setChecked(true);
        DemoSession.await(() -> contract.currentGeoFence != null && list.list.getAdapter() != first);
        assertEquals("UNLIMITED", contract.zoneDefinitionExp);
        // zone1Lat1 must equal the stored C_ZONE1_LAT_1 value exactly (delta 0).
        assertEquals(45.1, contract.zone1Lat1, 0);
        assertTrue(stored().get(0).isActivated);

        final Object second = list.list.getAdapter();
        ((SwitchCompat) row(list, 0).findViewById(R.id.geofence_status_switch)).setChecked(false);
        DemoSession.await(() -> contract.currentGeoFence == null && list.list.getAdapter() != second);
        // Deactivating clears both currentGeoFence and the zone definition.
        assertNull(contract.zoneDefinitionExp);
        assertFalse(stored().get(0).isActivated);
    }

    @Test
    public void deleteRemovesTheFenceOnceConfirmed() throws Exception {
        store("Home", "INPUT", false);
        store("Work", "BOTH", false);
        // Home was stored first and is expected first in the list getGeofences returns.
        GeoFence home = csl.getGeofences(contract).get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GeoFenceDetailActivity_.class);
        final GeoFenceDetailActivity_ detail = openDetail(intent.putExtra("GEOFENCE", home));
        detail.delete_btn.performClick();
        // The delete click adds a confirmation dialog fragment, which exists only after idling;
        // its positive button carries out the delete.
        shadowOf(detail.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("confirm_delete_dialog");
        DialogActionExtKt.getActionButton((MaterialDialog) confirm.getDialog(), WhichButton.POSITIVE).performClick();
        DemoSession.await(detail::isFinishing);
        assertEquals("Geofence deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, stored().size());
        assertEquals("Work", stored().get(0).label);
    }

    @Test
    public void widgetShowsTheActiveFence() throws Exception {
        GeoFenceWidget widget = new GeoFenceWidget();
        // At first the contract has no active fence, so once the progress bar is gone the "no
        // fence set" view is expected.
        View view = widget.getView(RuntimeEnvironment.getApplication(), 0, 0);
        DemoSession.await(() -> view.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, view.findViewById(R.id.gfWidgetNoSet).getVisibility());

        GeoFence fence = new GeoFence(45.1, 9.0, 45.0, 9.2);
        fence.name = "Home";
        fence.alertType = GeoFence.ALERT_TYPE_IN;
        // The active fence is set directly on the contract, and updateWidgetView makes the widget
        // show it; ALERT_TYPE_IN is displayed as "Entering".
        contract.currentGeoFence = fence;
        widget.updateWidgetView(RuntimeEnvironment.getApplication());
        DemoSession.await(() -> "Home".equals(((TextView) view.findViewById(R.id.txtInfo)).getText().toString()));
        assertEquals("Entering", ((TextView) view.findViewById(R.id.txtType)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.gfWidgetNoSet).getVisibility());
    }

    @Test
    public void fencesAreTheSameByNameElseByPlace() {
        GeoFence home = new GeoFence("Home", 45.46, 9.19, 500, 12);
        // Same name with different other constructor values and a different id still counts as
        // equal, and the hash codes must agree. Two unnamed fences at different positions are
        // expected to be unequal.
        GeoFence homeMoved = new GeoFence("Home", 45.50, 9.20, 800, 12);
        homeMoved.id = 7;
        assertEquals(home, homeMoved);
        assertEquals(home.hashCode(), homeMoved.hashCode());

        assertNotEquals(new GeoFence(null, 45.46, 9.19, 500, 12), new GeoFence(null, 41.90, 12.50, 500, 12));
    }
}
