/*
 * Tests the car finder screen on Robolectric with a fake map whose recorded markers the tests
 * inspect. signIn configures the server library in demo or non-demo mode and grants location
 * permission. It can also simulate a GPS fix near Milan, then starts the activity and swaps in a
 * geocoder that answers with a fixed address. The tests hand the fake map to onMapReady, wait for
 * the car marker, and check reload, the horn command, directions through the maps app or in the
 * app, and the case with no user position. close tears the activity down after each test.
 */
package com.tordefen.mobile.carfindermodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.testsupport.FakeGoogleMap;
import com.tordefen.mobile.testsupport.UiWait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CarFinderTest {

    private ActivityController<CarFinderActivity_> controller;
    private CarFinderActivity_ finder;
    /**
     * Tests read map.markers to find what the screen added and pass map.map to onMapReady in place
     * of a real map.
     */
    private final FakeGoogleMap map = new FakeGoogleMap();

    private void signIn(boolean demo, boolean userLocated) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CobraServerLibrary serverLib = CobraServerLibrary.getInstance();
        // A null protocol is passed, so the library picks its own adapter for the given demo flag.
        serverLib.configure(app, demo, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);
        serverLib.loginUser(demo ? "demo" : "rider", demo ? "demo" : "secret", true);
        // Selects the first contract as the current one before the screen opens.
        Prefs.getAppPrefs().setCurrrentContractIndex(0).save();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        if (userLocated) {
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(45.46);
            here.setLongitude(9.18);
            // The coordinates 45.46 and 9.18 come back later as saddr in the directions test.
            here.setAccuracy(10);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .simulateLocation(here);
        }
        controller = Robolectric.buildActivity(CarFinderActivity_.class).setup();
        finder = controller.get();
        Address address = new Address(Locale.ITALY);
        address.setAddressLine(0, "Piazza del Duomo, Milano");
        // Replaced after setup so that the shadowed geocoder answers address lookups with the
        // fixed Milan address.
        finder.geocoder = new Geocoder(finder);
        shadowOf(finder.geocoder).setFromLocation(Collections.singletonList(address));
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private MarkerOptions carMarker() {
        for (MarkerOptions m : map.markers) {
            // The car marker's title joins the model and the plate, here Bike 900 and AB123CD.
            if ("Bike 900 AB123CD".equals(m.getTitle())) return m;
        }
        return null;
    }

    private DialogFragment dialog(String tag) {
        // Dialog fragments do not appear at once, so the lookup waits until one with the tag is
        // present.
        UiWait.until(() -> finder.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) finder.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void press(WhichButton button) {
        MaterialDialog ask = (MaterialDialog) dialog("ask_directions_dialog").getDialog();
        DialogActionExtKt.getActionButton(ask, button).performClick();
    }

    private void locateInDemo() throws Exception {
        signIn(true, true);
        finder.onMapReady(map.map);
        // The marker can first appear without its address, so the wait also requires the geocoded
        // snippet.
        UiWait.until(() -> carMarker() != null && "Piazza del Duomo, Milano".equals(carMarker().getSnippet()));
    }

    @Test
    public void demoPlacesTheVehicleNearTheUserWithMarkerAndAddressAndReloads() throws Exception {
        locateInDemo();
        MarkerOptions car = carMarker();
        // Demo mode places the car near the user, within 0.2 degrees of the simulated latitude
        // 45.46.
        assertTrue(Math.abs(car.getPosition().latitude - 45.46) <= 0.2);
        // Exactly two markers, and still two after reload, so reload replaces the old car marker
        // instead of adding another one.
        assertEquals(2, map.markers.size());

        finder.findViewById(R.id.button_reload).performClick();
        // Reload builds a new MarkerOptions, so the identity check tells the fresh marker from the
        // old one.
        UiWait.until(() -> carMarker() != null && carMarker() != car);
        assertEquals(2, map.markers.size());
    }

    @Test
    public void serverStandInAnswersWithTheDevicesLastPosition() throws Exception {
        signIn(false, false);
        finder.onMapReady(map.map);

        UiWait.until(() -> carMarker() != null);
        // With demo false and no user fix, the position is the device's last one, 45.4642 and
        // 9.19.
        assertEquals(45.4642, carMarker().getPosition().latitude, 1e-9);
        assertEquals(9.19, carMarker().getPosition().longitude, 1e-9);
    }

    @Test
    public void hornReportsTheCompletedCommand() throws Exception {
        signIn(true, true);
        finder.findViewById(R.id.button_horn).performClick();

        // The outcome is shown in the dialog tagged error_dialog even on success, and its content
        // argument carries the message.
        assertEquals(finder.getString(R.string.operation_completed),
                dialog("error_dialog").getArguments().getString(CobraDialogFragment.ARG_CONTENT));
    }

    @Test
    public void directionsAreHandedToTheMapsApp() throws Exception {
        locateInDemo();
        finder.findViewById(R.id.button_directions_car).performClick();
        press(WhichButton.POSITIVE);

        Intent maps = shadowOf(finder).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // saddr is the simulated user fix, daddr is the car position, and dirflg=d asks for
        // driving directions.
        assertTrue(maps.getDataString().startsWith("http://maps.google.com/maps?saddr=45.46,9.18&daddr="));
        assertTrue(maps.getDataString().endsWith("&dirflg=d"));
    }

    @Test
    public void inAppDirectionsShowTheirErrorWhenTheDirectionsServiceFails() throws Exception {
        locateInDemo();
        finder.findViewById(R.id.button_directions_foot).performClick();
        // NEUTRAL picks in-app directions; here that service fails and the screen reports it with
        // a toast.
        press(WhichButton.NEUTRAL);

        UiWait.until(() -> finder.getString(R.string.carfinder_directions_erorr).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withoutAPositionTheVehicleCannotBePlaced() throws Exception {
        signIn(true, false);
        finder.onMapReady(map.map);

        // With no user fix in demo mode, the screen shows the error with an empty detail and adds
        // no car marker.
        assertEquals(finder.getString(R.string.unable_update_car_pos, ""),
                dialog("error_dialog").getArguments().getString(CobraDialogFragment.ARG_CONTENT));
        assertNull(carMarker());
    }
}
