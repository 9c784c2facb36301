/*
 * Tests the trip detail screen against demo trips loaded after signing in to the demo account.
 * Each test opens a trip through an intent extra. Where a map is needed, the test installs proxy
 * delegates in the map SDK's static factories and calls onMapReady with a GoogleMap over a proxy,
 * so the shapes the activity adds are captured in drawn. Trips are checked for the raw and snapped
 * tracks, their statistics, KPI rows, share text, the snap preference, the no-details dialog,
 * off-main-thread route requests, cached events, a contract with no device id, and month bounds in
 * UTC. Two tests swap HttpRequest's connection factory to control the network and reset it
 * afterwards.
 */
package com.tordefen.mobile.tripreportmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ShareActionProvider;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.Utils;
import com.tordefen.mobile.cobraserverlibrary.models.Trip;
import com.tordefen.mobile.drivingbehaviourmodule.DotsView;
import com.tordefen.mobile.testsupport.UiWait;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TripDetailActivityTest {

    private List<Trip> trips;

    @Before
    public void signInToTheDemo() throws Exception {
        // The library's singleton state carries the demo sign-in and the loaded contracts into the
        // activity under test.
        CobraServerLibrary serverLib = CobraServerLibrary.getInstance();
        serverLib.configure(RuntimeEnvironment.getApplication(), true, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);
        serverLib.loginUser("demo", "demo", true);
        serverLib.loadUserContracts(false, true);
        // trips_1001.json: 1013 on the 9th, then 1012 (no track points) and 1011 on the 5th
        trips = serverLib.getDeviceTripsAM("1001", new Date(), new Date());
    }

    /**
     * Uses the same extra key that the trip list puts on its intent.
     */
    private TripDetailActivity_ open(Trip trip) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TripDetailActivity_.class);
        intent.putExtra("TRIPSREPORT_INTENT_KEY", trip);
        TripDetailActivity_ activity = Robolectric.buildActivity(TripDetailActivity_.class, intent).setup().get();
        // Runs what the activity posted while starting, such as filling in the statistics, before
        // the caller reads views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Robolectric has no Google Play services, so the map never becomes ready by itself. This
     * stands in for the map's renderer: every call answers with a default value, and the options
     * of each shape added to the map are kept in drawn.
     */
    private final List<Object> drawn = new ArrayList<>();

    /**
     * Each call on the proxy records the first argument of any method named add… that has
     * arguments. Interface results get a further proxy, so chained calls keep working. A primitive
     * result gets its default from a one-element array: 0 for int, false for boolean. Void and
     * object results give null. JUnit builds a new test instance per test, so drawn starts empty
     * each time.
     */
    private Object fake(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().startsWith("add") && args != null)
                drawn.add(args[0]);
            Class<?> result = method.getReturnType();
            if (result.isInterface())
                return fake(result);
            return result.isPrimitive() && result != void.class ? Array.get(Array.newInstance(result, 1), 0) : null;
        });
    }

    private void mapBecomesReady(TripDetailActivity_ activity) {
        // The static factories get fake delegates before onMapReady, since the activity may create
        // markers or camera moves inside it.
        BitmapDescriptorFactory.zza((com.google.android.gms.internal.maps.zze) fake(com.google.android.gms.internal.maps.zze.class));
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) fake(ICameraUpdateFactoryDelegate.class));
        activity.onMapReady(new GoogleMap((IGoogleMapDelegate) fake(IGoogleMapDelegate.class)));
        // Runs the drawing work onMapReady posted, so the waits below only cover work done off the
        // main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForNoDetailsDialog(TripDetailActivity_ activity) {
        // Fails through UiWait after 15 s if the dialog never appears.
        UiWait.until(() -> activity.getSupportFragmentManager().findFragmentByTag("no_details_dialog") != null);
    }

    @Test
    public void theRawTrackIsDrawnThroughAllPointsWithStartAndEndMarkers() {
        // Turning snapping off makes the activity draw the stored track points, with no route
        // request.
        Prefs.getAppPrefs().setBoolean("SNAP_TO_ROADS2", false).save();
        TripDetailActivity_ activity = open(trips.get(2));

        mapBecomesReady(activity);
        // Three shapes are the Start and End markers and one polyline, in that order.
        UiWait.until(() -> drawn.size() == 3);

        // trip_1011.json: 30 track points
        assertEquals("Start", ((MarkerOptions) drawn.get(0)).getTitle());
        assertEquals("End", ((MarkerOptions) drawn.get(1)).getTitle());
        PolylineOptions track = (PolylineOptions) drawn.get(2);
        assertEquals(30, track.getPoints().size());
        assertEquals(45.4642, track.getPoints().get(0).latitude, 1e-6);
        assertEquals(45.4384, track.getPoints().get(29).latitude, 1e-6);
        // A trip with points must not raise the no-details dialog.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("no_details_dialog"));
    }

    @Test
    public void aTripShowsItsStatisticsAndOverallScore() {
        TripDetailActivity_ activity = open(trips.get(2));

        assertEquals("00:32:00", activity.duration_value.getText().toString());
        assertEquals("14.8 Km", activity.distance_value.getText().toString());
        assertEquals("44.0 km/h", activity.speed_value.getText().toString());
        // The average follows from the other two values: 14.8 km over 32 minutes is 14.8 / 0.533 h
        // ≈ 27.8 km/h.
        assertEquals("27.8 km/h", activity.average_speed_value.getText().toString());
        assertEquals("Piazza del Duomo, Milano", activity.start_address.getText().toString());
        assertEquals("Via Lorenteggio, Milano", activity.stop_address.getText().toString());
        assertEquals("76/100", activity.kpi_score.getText().toString());
        // the bike app lists no KPI rows
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.list)).getChildCount());
    }

    @Test
    public void aCarAppListsTheKpisWithTheirDots() {
        // Changes the app config before the activity reads it. With appType 1 the KPI list gets
        // four rows, where the default type gets none.
        CobraAppLib_.getInstance_(RuntimeEnvironment.getApplication()).getAppConfig().appType = 1;
        TripDetailActivity_ activity = open(trips.get(2));

        LinearLayout list = activity.findViewById(R.id.list);
        assertEquals(4, list.getChildCount());
        View acceleration = list.getChildAt(0);
        assertEquals("Acceleration", ((TextView) acceleration.findViewById(R.id.kpi_label)).getText().toString());
        // 72/100 is rated VERY_GOOD: four of five dots
        DotsView dots = acceleration.findViewById(R.id.kpi_dots);
        // Each KPI row carries a DotsView whose filled count reflects the rating and whose maximum
        // is five.
        assertEquals(4, dots.getScore());
        assertEquals(5, dots.getMaxScore());
    }

    @Test
    public void theShareItemSharesTheTripSummary() throws Exception {
        TripDetailActivity_ activity = open(trips.get(2));

        // ShareActionProvider keeps its intent in appcompat's package-private chooser model
        Class<?> modelClass = Class.forName("androidx.appcompat.widget.ActivityChooserModel");
        Method get = modelClass.getMethod("get", Context.class, String.class);
        Method getIntent = modelClass.getMethod("getIntent");
        // The class is package-private, so its public methods can only be called through
        // reflection after setAccessible.
        get.setAccessible(true);
        getIntent.setAccessible(true);
        // The lookup by the default history file name reaches the model the activity's share
        // provider filled, as long as the activity keeps that default.
        Object model = get.invoke(null, activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
        String text = ((Intent) getIntent.invoke(model)).getStringExtra(Intent.EXTRA_TEXT);
        // The share text must contain the date shown on screen and the formatted distance.
        assertTrue(text.contains(activity.trip_date.getText()));
        assertTrue(text.contains("14.8 Km"));
    }

    @Test
    public void theSnapToggleSwitchesToTheRawTrackAndIsRemembered() {
        TripDetailActivity_ activity = open(trips.get(2));
        // The default true stands when the preference was never saved, so a fresh run starts on
        // the snapped route.
        assertTrue(Prefs.getAppPrefs().getBoolean("SNAP_TO_ROADS2", true));

        // The handler must report the item as handled and save the flipped preference.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_snaptoroad)));

        assertFalse(Prefs.getAppPrefs().getBoolean("SNAP_TO_ROADS2", true));
    }

    @Test
    public void aTripWithoutTrackPointsShowsTheNoDetailsDialogOnEitherPath() {
        TripDetailActivity_ activity = open(trips.get(1));
        // Calls the snapped load directly, without a map, to cover that path for a trip with no
        // points.
        activity.loadTripRoadsSnapped();
        waitForNoDetailsDialog(activity);

        Prefs.getAppPrefs().setBoolean("SNAP_TO_ROADS2", false).save();
        activity = open(trips.get(1));
        // On the raw path the dialog is raised once the map is ready. No shape is added, since the
        // trip has no points.
        mapBecomesReady(activity);
        waitForNoDetailsDialog(activity);
        assertTrue(drawn.isEmpty());
    }

    @Test
    public void theSnappedRouteIsRequestedOffTheMainThread() {
        // no internet here: each connection fails, after noting the thread that opened it
        AtomicReference<Thread> requester = new AtomicReference<>();
        // The factory is static in HttpRequest, so it also applies to requests the activity makes
        // on any thread.
        HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
            public HttpURLConnection create(URL url) throws IOException {
                requester.set(Thread.currentThread());
                throw new IOException("no network");
            }

            public HttpURLConnection create(URL url, java.net.Proxy proxy) throws IOException {
                return create(url);
            }
        });
        try {
            Prefs.getAppPrefs().setBoolean("SNAP_TO_ROADS2", true).save();
            TripDetailActivity_ activity = open(trips.get(2));
            mapBecomesReady(activity);
            // The failed route request ends in the no-details dialog, so once the dialog is there
            // the factory has been called.
            waitForNoDetailsDialog(activity);
            assertNotNull(requester.get());
            // The recorded thread must differ from the main looper's thread.
            assertNotSame(Looper.getMainLooper().getThread(), requester.get());
        } finally {
            // Null puts HttpRequest back on its default factory, so later tests are not left
            // offline.
            HttpRequest.setConnectionFactory(null);
        }
    }

    private boolean drew(String title) {
        // Only markers count, matched by title. The events are expected to be drawn as markers
        // titled with their eventType.
        for (Object shape : drawn)
            if (shape instanceof MarkerOptions && title.equals(((MarkerOptions) shape).getTitle())) return true;
        return false;
    }

    @Test
    public void theEventButtonDrawsTheCachedEventsOverTheSnappedRoute() throws Exception {
        Trip trip = trips.get(2);
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // Seeds the app cache with a two-point route and two events, in files keyed by device 1001
        // and the trip id, for the activity to find without a request.
        Utils.serializeObjectToFile(new File(cache, "trdv4s_1001_" + trip.getTripId() + ".dat").getAbsolutePath(),
                new ArrayList<>(Arrays.asList("45.4642|9.19", "45.4384|9.15")));
        Utils.serializeObjectToFile(new File(cache, "trem_1001_" + trip.getTripId() + ".dat").getAbsolutePath(),
                "[{\"eventType\":\"Hard Braking Events\",\"startLatitude\":45.45,\"startLongitude\":9.17,\"endLatitude\":45.45,\"endLongitude\":9.17},"
                        + "{\"eventType\":\"Speeding Events\",\"startLatitude\":45.46,\"startLongitude\":9.18,\"endLatitude\":45.44,\"endLongitude\":9.16}]");
        // Opens on the raw path, so the switch below is what loads the snapped route.
        Prefs.getAppPrefs().setBoolean("SNAP_TO_ROADS2", false).save();
        TripDetailActivity_ activity = open(trip);

        // switched to the snapped route before the map is ready
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_snaptoroad));
        // The event button only appears once the snapped route and events are loaded, even though
        // the map is not ready yet.
        UiWait.until(() -> activity.btEventMap.getVisibility() == View.VISIBLE);
        mapBecomesReady(activity);
        UiWait.until(() -> drew("End"));
        // Events stay off the map until the button is pressed.
        assertFalse(drew("Hard Braking Events"));

        activity.btEventMap.performClick();
        UiWait.until(() -> drew("Hard Braking Events") && drew("Speeding Events"));
    }

    @Test
    public void aContractWithoutADeviceIdStillDrawsTheSnappedRoute() {
        // A two-point snapped route, served for every connection so the snapped path succeeds
        // offline.
        String reply = "{\"snappedPoints\":[{\"location\":{\"latitude\":45.4642,\"longitude\":9.19}},"
                + "{\"location\":{\"latitude\":45.4384,\"longitude\":9.15}}]}";
        HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
            public HttpURLConnection create(URL url) {
                return new HttpURLConnection(url) {
                    // Only the methods the request needs are given: an OK code, the canned body,
                    // and connect and disconnect calls that do nothing.
                    public int getResponseCode() { return HTTP_OK; }
                    public InputStream getInputStream() { return new ByteArrayInputStream(reply.getBytes()); }
                    public void connect() { }
                    public void disconnect() { }
                    public boolean usingProxy() { return false; }
                };
            }

            public HttpURLConnection create(URL url, java.net.Proxy proxy) {
                return create(url);
            }
        });
        try {
            // Clears the device id of the contract selected in the preferences before the activity
            // reads it.
            CobraServerLibrary.getInstance().getUser().getContract(Prefs.getAppPrefs().getCurrentContractIndex()).deviceId = null;
            TripDetailActivity_ activity = open(trips.get(2));
            mapBecomesReady(activity);
            UiWait.until(() -> drew("End"));
            // The route is drawn and no dialog appears, so a missing device id does not stop the
            // snapped path.
            assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("no_details_dialog"));
        } finally {
            HttpRequest.setConnectionFactory(null);
        }
    }

    @Test
    public void theMonthOfATripIsRequestedInUtc() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is JVM-wide, so it is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
        try {
            TripDetailActivity_ activity = open(trips.get(2));
            // Half past midnight on the first of March in Rome is UTC+1, so the month begins at
            // 23:00 UTC the day before. The month's last instant falls after the switch to summer
            // time, UTC+2, so it ends at 21:59:59.999 UTC.
            String[] dates = activity.getMonthDates(new GregorianCalendar(2026, Calendar.MARCH, 1, 0, 30).getTime());
            assertEquals("2026-02-28T23:00:00.000Z", dates[0]);
            assertEquals("2026-03-31T21:59:59.999Z", dates[1]);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
