/*
 * Robolectric tests that sign the server library in as the demo user, open the driving-behaviour
 * activity on a chosen contract and check what each tab's fragment shows. Data reaches the
 * fragments asynchronously, so the helpers poll. waitFor alternates idling the main looper with
 * real sleeps until a condition holds, and tab moves the pager to a page and waits for that page's
 * fragment view. The tab set is chosen by the contract index given to open and by the appType and
 * showBarilotto values written to config before the activity is built. Sticky EventBus events are
 * cleared in both setup and teardown, so events left by one test cannot reach the next.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.utils.Highlight;
import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DrivingBehaviourActivityTest {

    /**
     * Kept so close() can pause, stop and destroy the activity; it stays null in a test that never
     * calls open, such as the widget test.
     */
    private ActivityController<DrivingBehaviourActivity_> controller;
    private DrivingBehaviourActivity activity;
    /**
     * Fetched once per test after login; tests write appType and showBarilotto on it before
     * opening the activity or widget.
     */
    private AppConfiguration config;

    @Before
    public void signIn() throws Exception {
        // Cleared before signing in so sticky events posted by an earlier test are not delivered
        // to this test's subscribers.
        EventBus.getDefault().removeAllStickyEvents();
        CobraServerLibrary lib = CobraServerLibrary.getInstance();
        // The library is configured and logged in before any activity or widget is built, because
        // open() and the widget test read the user and its contracts from this singleton.
        lib.configure(RuntimeEnvironment.getApplication(), true, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);
        lib.loginUser("demo", "demo", true);
        config = CobraAppLib_.getInstance_(null).getAppConfig();
    }

    @After
    public void close() throws Exception {
        // let the loads still running deliver their events: EventBus's main-thread poster stops
        // for good if its message is dropped with the looper at the end of a test
        for (int i = 0; i < 25; i++) {
            // 25 rounds of 20 ms looper time plus a 5 ms real sleep give pending loads about 500
            // ms of simulated and 125 ms of wall time to post their results before the activity is
            // torn down.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        // Null when the test never opened the activity, as in widgetShowsTheScoreAndTheLastUpdate,
        // so teardown only drains the looper there.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        EventBus.getDefault().removeAllStickyEvents();
    }

    private void open(int contract) throws Exception {
        // Both the saved preference and the library's demo index are set before the activity is
        // built, so the contract is already chosen when the activity first reads it.
        Prefs.getAppPrefs().setCurrrentContractIndex(contract).save();
        CobraServerLibrary.getInstance().demoContractIndex = contract;
        controller = Robolectric.buildActivity(DrivingBehaviourActivity_.class).setup();
        activity = controller.get();
        // Returns only once the pager has an adapter, so tab() and tabTitles() have pages and tab
        // views to work with.
        waitFor(() -> activity.pager.getAdapter() != null);
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 300 rounds, each advancing the main looper by 20 ms and sleeping 10 ms, which is
        // about 6 s of looper time and 3 s of wall time; the loop ends early as soon as the
        // condition is true.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // The condition is evaluated once more, so a condition that never became true fails the
        // test here rather than letting it continue on stale views.
        assertTrue(condition.call());
    }

    @SuppressWarnings("unchecked")
    private <F extends Fragment> F tab(int position) throws Exception {
        activity.pager.setCurrentItem(position);
        // Running the queued main-thread work lets the pager attach the page just selected before
        // its fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        F fragment = (F) ((androidx.fragment.app.FragmentPagerAdapter) activity.pager.getAdapter()).getItem(position);
        // Polled because the fragment's layout may not yet be inflated after a single idle.
        waitFor(() -> fragment.getView() != null);
        return fragment;
    }

    private String tabTitles() {
        // Child 0 of the sliding tab layout is taken as the strip that holds one TextView per tab.
        // Each tab's text is followed by '|', so tabs "Usage" and "Road type" give "Usage|Road
        // type|".
        ViewGroup strip = (ViewGroup) activity.slidingTabLayout.getChildAt(0);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < strip.getChildCount(); i++) {
            titles.append(((TextView) strip.getChildAt(i)).getText()).append('|');
        }
        return titles.toString();
    }

    @Test
    public void bikeShowsTheBikeTabsAndATapOnATabSelectsItsPage() throws Exception {
        open(0);
        assertEquals("Usage|Time usage|Daily distance|Monthly distance|Journey length|Road type|", tabTitles());
        ((ViewGroup) activity.slidingTabLayout.getChildAt(0)).getChildAt(4).performClick();
        assertEquals(4, activity.pager.getCurrentItem());
    }

    @Test
    public void bikeUsageShowsDistanceAndForecast() throws Exception {
        open(0);
        BikeUsageFragment f = tab(0);
        waitFor(() -> "5230 Km".equals(f.txtTK.getText().toString()));
        assertEquals("12000 Km", f.txtFD.getText().toString());
    }

    @Test
    public void bikeTimeUsageShowsTheRiddenTime() throws Exception {
        open(0);
        BikeTimeUsageFragment f = tab(1);
        // Waits only for some text and then compares the exact value, so a wrong value is reported
        // as a mismatch instead of as a timeout.
        waitFor(() -> f.txtTK.getText().length() > 0);
        assertEquals("172h:30m:00s", f.txtTK.getText().toString());
    }

    private void select(android.widget.Spinner spinner, int position) {
        // Idling afterwards runs any selection callback queued on the main looper before the next
        // spinner is set.
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DailyDistanceFragment dailyDistanceOn(int day) throws Exception {
        DailyDistanceFragment f = tab(2);
        // The fragment's first load has to finish before the date is changed, otherwise its result
        // could overwrite the chosen date's data.
        waitFor(() -> f.loadingCircle.getVisibility() == View.GONE);
        // Index 2025 - 2015 = 10 relies on the year spinner's first entry being 2015. Month index
        // 5 is the sixth entry, and the day index is day - 1, so day 15 selects item 14.
        select(f.yearSpinner, 2025 - 2015);
        select(f.monthSpinner, 5);
        select(f.daySpinner, day - 1);
        f.btChangeDate.performClick();
        return f;
    }

    @Test
    public void dailyDistanceShowsTheChosenWeekAndTheValuesOfASelectedDay() throws Exception {
        open(0);
        DailyDistanceFragment f = dailyDistanceOn(15);
        // Polls on the first x label as well as on non-null data, because data from the initial
        // load may already be present before the chosen week arrives.
        waitFor(() -> f.dailyDistanceGraph.getData() != null && "Sun 01".equals(f.dailyDistanceGraph.getData().getXVals().get(0)));
        assertEquals(3, f.dailyDistanceGraph.getData().getDataSets().size());
        assertEquals(7, f.dailyDistanceGraph.getData().getXVals().size());
        // Highlight(2, 0) selects x index 2 of data set 0, the third day, and the fragment copies
        // that day's values into the two text fields.
        f.dailyDistanceGraph.highlightTouch(new Highlight(2, 0));
        assertEquals("18.5 Km", f.txtDailyValue1.getText().toString());
        assertEquals("16.2 Km", f.txtDailyValue2.getText().toString());
    }

    @Test
    public void dailyDistanceOfADayWhoseWeekStartsInTheMonthBeforeShowsTheChosenMonthsDays() throws Exception {
        open(0);
        DailyDistanceFragment f = dailyDistanceOn(3);
        // Day 3's week starts in the month before, yet the seven labels are expected to begin at
        // the chosen month's first day.
        waitFor(() -> f.loadingCircle.getVisibility() == View.GONE);
        assertEquals(7, f.dailyDistanceGraph.getData().getXVals().size());
        assertEquals("Sun 01", f.dailyDistanceGraph.getData().getXVals().get(0));
    }

    @Test
    public void distancesAreShownInMilesWhenTheUnitsAreMiles() throws Exception {
        // The unit is saved before open so the fragments format distances in miles from their
        // first load.
        Prefs.getAppPrefs().setDistanceUnits("Miles").save();
        open(0);
        DailyDistanceFragment f = dailyDistanceOn(15);
        waitFor(() -> f.dailyDistanceGraph.getData() != null && f.dailyDistanceGraph.getData().getEntryCount() > 0);
        f.dailyDistanceGraph.highlightTouch(new Highlight(2, 0));
        // The same day that shows 18.5 Km in the kilometre test shows 11.5 Miles here: 18.5 ×
        // 0.621 ≈ 11.49, rounded to one decimal.
        assertEquals("11.5 Miles", f.txtDailyValue1.getText().toString());
        JourneyLengthFragment j = tab(4);
        waitFor(() -> j.journeyLengthGraph.getBarData() != null);
        // The first journey-length bucket is labelled "< 1 km" in kilometres and "< 0.6 miles" in
        // miles.
        assertEquals("< 0.6 miles", j.journeyLengthGraph.getBarData().getXVals().get(0));
    }

    @Test
    public void monthlyDistanceShowsSixMonthsAndTheValuesOfASelectedMonth() throws Exception {
        open(0);
        MonthlyDistanceFragment f = tab(3);
        // Bar data can exist with no entries before the months arrive, so the entry count is
        // checked too.
        waitFor(() -> f.monthlyDistanceGraph.getBarData() != null && f.monthlyDistanceGraph.getBarData().getEntryCount() > 0);
        assertEquals(6, f.monthlyDistanceGraph.getBarData().getXVals().size());
        // Before any touch the value field already holds a value; highlighting the first bar
        // replaces it with that month's value.
        assertEquals("230.0 Km", f.txtDailyValue1.getText().toString());
        f.monthlyDistanceGraph.highlightTouch(new Highlight(0, 0));
        assertEquals("205.0 Km", f.txtDailyValue1.getText().toString());
    }

    @Test
    public void journeyLengthShowsTheDistributionAndTheCommunity() throws Exception {
        open(0);
        JourneyLengthFragment f = tab(4);
        // Waits for all five length buckets, so the percentage texts asserted next have been
        // filled in.
        waitFor(() -> f.journeyLengthGraph.getBarData() != null && f.journeyLengthGraph.getBarData().getEntryCount() == 5);
        assertEquals("0.4%", f.under1kmPercentage.getText().toString());
        assertEquals("10.0%", f.under1kmCommunity.getText().toString());
        assertEquals("< 1 km", f.journeyLengthGraph.getBarData().getXVals().get(0));
    }

    @Test
    public void roadTypeShowsTheSharesAndASelectedSliceShowsThePartsOfTheDay() throws Exception {
        open(0);
        RoadTypeFragment f = tab(5);
        waitFor(() -> "48.5 %".equals(f.txtUrbanUsage.getText().toString()));
        assertEquals("45.0 %", f.txtUrbanComm.getText().toString());
        // Highlighting slice 1 selects "Extra urban" and shows its parts-of-day details.
        // Highlighting null clears the selection and hides the details again.
        f.roadTypeGraph.highlightTouch(new Highlight(1, 0));
        assertEquals(View.VISIBLE, f.roadTypeDetailsContainer.getVisibility());
        assertEquals("Extra urban", f.lbRoadType.getText().toString());
        assertEquals("110.4", f.txtMorningDistanceKm.getText().toString());
        f.roadTypeGraph.highlightTouch(null);
        assertEquals(View.GONE, f.roadTypeDetailsContainer.getVisibility());
    }

    /** The car app's tabs for a registered customer: usage, overall score, ..., monthly score. */
    private void openRegisteredCar() throws Exception {
        // appType goes on the shared configuration and the pin code on the user's contract at
        // index 1. Both are set before open(1) builds the activity, and with them the tab strip
        // holds the seven titles asserted in overallScoreShowsTheScoreAndItsParts.
        config.appType = 1;
        CobraServerLibrary.getInstance().getUser().getContract(1).pinCode = "1234";
        open(1);
    }

    @Test
    public void overallScoreShowsTheScoreAndItsParts() throws Exception {
        openRegisteredCar();
        assertEquals("Usage|Overall score|Daily distance|Monthly score|Monthly distance|Journey length|Road type|", tabTitles());
        OverallScoreFragment f = tab(1);
        waitFor(() -> "78/100".equals(f.txtScoreValue.getText().toString()));
        // Four KPI rows are expected, and the fourth (index 3) is the night-driving one.
        assertEquals(4, f.kpiContainer.getChildCount());
        TextView night = f.kpiContainer.getChildAt(3).findViewById(R.id.kpi_name);
        assertEquals("Night driving", night.getText().toString());
    }

    @Test
    public void monthlyScoreShowsAMonthARow() throws Exception {
        openRegisteredCar();
        MonthlyScoreFragment f = tab(3);
        // Each month adds one row to the container and one chart entry, so both are expected to be
        // 7.
        waitFor(() -> f.monthsDataContainer.getChildCount() == 7);
        assertEquals(7, f.monthlyScoreGraph.getData().getEntryCount());
        TextView first = f.monthsDataContainer.getChildAt(0).findViewById(R.id.txtMonthValue);
        assertEquals("74", first.getText().toString());
    }

    @Test
    public void averageScoreShowsTheCurrentAndAverageScores() throws Exception {
        // The car app type on contract 0 with no pin code set puts the average-score fragment at
        // page 2.
        config.appType = 1;
        open(0);
        AverageScoreFragment f = tab(2);
        waitFor(() -> "74".equals(f.txtCurrentScore.getText().toString()));
        assertEquals("68", f.txtAverageScore.getText().toString());
        assertEquals(5, f.weeklyScoreChart.getData().getEntryCount());
    }

    @Test
    public void unregisteredCustomerWithBarilottoSeesRewardingPointsAndWeeklyScores() throws Exception {
        config.appType = 1;
        // With showBarilotto on and contract 1 opened without a pin code, page 0 holds rewarding
        // points and page 1 holds weekly scores.
        config.showBarilotto = true;
        open(1);
        RewardingPointsFragment points = tab(0);
        waitFor(() -> "120".equals(points.txtRewardingPoints.getText().toString()));
        WeeklyScoreFragment weekly = tab(1);
        waitFor(() -> weekly.monthsDataContainer.getChildCount() == 4);
        TextView last = weekly.monthsDataContainer.getChildAt(0).findViewById(R.id.txtMonthValue);
        assertEquals("80", last.getText().toString());
    }

    @Test
    public void widgetShowsTheScoreAndTheLastUpdate() throws Exception {
        // The widget test does not go through open, so it selects the contract itself, and the
        // controller stays null for close().
        config.appType = 1;
        Prefs.getAppPrefs().setCurrrentContractIndex(1).save();
        CobraServerLibrary.getInstance().demoContractIndex = 1;
        // The returned view is filled asynchronously, which is why the score text is polled next.
        View view = new DrivingBehaviourWidget().getView(RuntimeEnvironment.getApplication(), 300, 300);
        TextView score = view.findViewById(R.id.drivingTxtValue);
        waitFor(() -> "78".equals(score.getText().toString()));
        TextView update = view.findViewById(R.id.drivingW_last_update);
        // The expected text goes through the app's own parse and format helpers, so it follows
        // whatever date format the widget's formatter produces.
        assertEquals(com.tordefen.mobile.appframework.Utils.formatDate(
                com.tordefen.mobile.appframework.Utils.parseDateString("2024-05-30", "yyyy-MM-dd")), update.getText().toString());
    }
}
