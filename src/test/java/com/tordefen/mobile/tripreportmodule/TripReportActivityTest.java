/*
 * Tests the monthly trip report against the demo account. Each test starts with the activity open
 * and its adapter holding at least one day row. Rows are days with trips, newest first; each row's
 * inner list holds one view per trip, and the calendar enables only the days that have trips. The
 * tests move between months, check the limit at the activation month, feed an empty result through
 * EventBus, follow a tap to the detail screen, and load the report widget.
 */
package com.tordefen.mobile.tripreportmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Trip;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.threeten.bp.LocalDate;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TripReportActivityTest {

    private TripReportActivity_ activity;

    @Before
    public void openTheTripReportOfTheDemoBike() throws Exception {
        CobraServerLibrary serverLib = CobraServerLibrary.getInstance();
        serverLib.configure(RuntimeEnvironment.getApplication(), true, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);
        serverLib.loginUser("demo", "demo", true);
        serverLib.loadUserContracts(false, true);
        activity = Robolectric.buildActivity(TripReportActivity_.class).setup().get();
        // The trips load in the background. Waiting here lets each test start from a filled list.
        waitFor(() -> activity.adapter.getCount() > 0);
    }

    /**
     * Checks the condition before each idle, so it returns at once when the condition already
     * holds. idle() runs only what is due now and does not move the looper clock forward, unlike
     * UiWait. Fails after 10 s.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private View dayCell(int dayOfMonth) {
        // Builds the day in the current month. 5, 6 and 9 exist in every month, so withDayOfMonth
        // never rejects them.
        CalendarDay day = CalendarDay.from(LocalDate.now().withDayOfMonth(dayOfMonth));
        // Finds the day view by its CalendarDay tag.
        return activity.calendar.findViewWithTag(day);
    }

    private LinearLayout tripsOfRow(int row) {
        View view = activity.adapter.getView(row, null, activity.list);
        // The row's inner list holds one child view per trip of that day.
        return view.findViewById(R.id.list);
    }

    private static int month(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // The month is zero-based and read in the default time zone.
        return c.get(Calendar.MONTH);
    }

    @Test
    public void theMonthListsTheDaysWithTripsAndEnablesOnlyThoseDays() {
        // trips_1001.json: one trip on the 9th, two on the 5th, newest first
        assertEquals(2, activity.adapter.getCount());
        assertEquals(1, tripsOfRow(0).getChildCount());
        assertEquals(2, tripsOfRow(1).getChildCount());
        TextView firstTripTime = tripsOfRow(0).getChildAt(0).findViewById(R.id.time_label);
        // The trip time is a range, so its text holds " - " between start and end.
        assertTrue(firstTripTime.getText().toString().contains(" - "));
        assertEquals(View.VISIBLE, activity.list.getVisibility());

        assertTrue(dayCell(5).isEnabled());
        assertTrue(dayCell(9).isEnabled());
        // a day with no trips cannot be picked
        assertFalse(dayCell(6).isEnabled());
    }

    @Test
    public void pickingADayHidesTheCalendarAndSelectsThatDayInTheList() {
        assertEquals(View.VISIBLE, activity.calendar.getVisibility());

        dayCell(5).performClick();
        // Moves the looper clock on by 1.5 s so that work posted with a delay after the pick also
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        assertEquals(View.GONE, activity.calendar.getVisibility());
        // Index 1 is the 5th, since the newest day, the 9th, is row 0.
        assertEquals(1, activity.adapter.getCurrentSelectedIndex());
    }

    @Test
    public void movingToThePreviousMonthLoadsItsTrips() throws Exception {
        ViewGroup header = (ViewGroup) activity.calendar.getChildAt(0);
        // The header's children are found by position: 0 is previous, 2 is next.
        Button previous = (Button) header.getChildAt(0);
        Button next = (Button) header.getChildAt(2);
        // the calendar ends with the current month
        assertFalse(next.isEnabled());
        int thisMonth = month(new Date());

        previous.performClick();
        // Waits until the first row's date falls in another month, which shows the previous
        // month's trips have loaded.
        waitFor(() -> month((Date) activity.adapter.getItem(0)) != thisMonth);

        Calendar expected = Calendar.getInstance();
        // Calendar.add rolls over the year, so in January the expected month is December.
        expected.add(Calendar.MONTH, -1);
        assertEquals(expected.get(Calendar.MONTH), month((Date) activity.adapter.getItem(0)));
        assertTrue(next.isEnabled());
    }

    @Test
    public void theCalendarStartsAtTheActivationMonth() throws Exception {
        ViewGroup header = (ViewGroup) activity.calendar.getChildAt(0);
        Button previous = (Button) header.getChildAt(0);

        // contracts.json: activated on 2024-03-01
        activity.calendar.setCurrentDate(CalendarDay.from(LocalDate.of(2020, 1, 15)), false);
        Calendar shown = Calendar.getInstance();
        waitFor(() -> {
            shown.setTime((Date) activity.adapter.getItem(0));
            return shown.get(Calendar.YEAR) == 2024;
        });

        assertEquals(Calendar.MARCH, shown.get(Calendar.MONTH));
        // The activation month is the first one, so previous is disabled.
        assertFalse(previous.isEnabled());
    }

    @Test
    public void aMonthWithoutTripsShowsTheNoTripMessage() {
        // Posts an empty result straight onto the default bus, with no server call, and idles to
        // run what it left on the main looper.
        EventBus.getDefault().post(new TripReportActivity.TripsLoadedEvent(new ArrayList<Trip>()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.txtNoTripMessage.getVisibility());
        assertEquals(View.GONE, activity.list.getVisibility());
        assertEquals(View.VISIBLE, activity.calendar.getVisibility());
    }

    @Test
    public void tappingATripOpensItsDetail() {
        // Row 1 is the 5th; its second trip is 1011.
        tripsOfRow(1).getChildAt(1).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TripDetailActivity_.class.getName(), started.getComponent().getClassName());
        // The trip travels as a Serializable under the same key TripDetailActivityTest uses.
        Trip trip = (Trip) started.getSerializableExtra("TRIPSREPORT_INTENT_KEY");
        assertEquals(1011, trip.getTripId());
    }

    @Test
    public void theWidgetLoadsTheLatestTripWithItsTrack() throws Exception {
        TripReportWidget widget = new TripReportWidget();
        assertEquals("Last trip", widget.getTitle());

        View view = widget.getView(activity, 400, 300);
        // The progress bar hides once the widget finishes loading.
        waitFor(() -> view.findViewById(R.id.progressBar).getVisibility() == View.GONE);

        // The widget keeps the loaded trip in a private field, read here by reflection.
        Field field = TripReportWidget.class.getDeclaredField("trip");
        field.setAccessible(true);
        Trip latest = (Trip) field.get(widget);
        // 1013 is the trip on the 9th, the newest of the month, loaded with its 24 events.
        assertEquals(1013, latest.getTripId());
        assertEquals(24, latest.getTripEvents().size());
        // the static map is Google's web API: without it the widget falls back to its message
        TextView info = view.findViewById(R.id.txtInfo);
        // Passes in either case: the info text is hidden, or it shows the no-trips message.
        assertTrue(info.getVisibility() == View.GONE
                || activity.getString(R.string.tripreport_no_trips_widget).equals(info.getText().toString()));
    }
}
