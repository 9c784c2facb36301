/*
 * Shows one month of trips for the current contract as a day list under a month calendar.
 * initViews configures the toolbar, icons, calendar range and listeners, then calls loadTrips for
 * today. loadTrips shows a progress dialog and calls backgroundLoadTrips, which reads a
 * per-device, per-month cache file for past months or asks the server, then posts a
 * TripsLoadedEvent. onEventMainThread receives it, filters the trips, fills the adapter, marks
 * trip days on the calendar and restores the selected day. The fields trips, ccn,
 * current_selected_date and calendarVisible are shared by these steps, and events arrive only
 * between onStart and onStop.
 */
package com.tordefen.mobile.tripreportmodule;

import android.graphics.Typeface;
import android.location.Address;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.events.ModuleDataUpdatedEvent;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.Trip;
import com.tordefen.mobile.cobraserverlibrary.models.TripEvent;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;
import com.tordefen.mobile.tripreportmodule.adapters.DaysListAdapter;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneId;

public class TripReportActivity extends CobraBaseActivity {

    public final static String TRIPSREPORT_INTENT_KEY = "TRIPSREPORT_INTENT_KEY";
    public static final String TRIP_CACHE_KEY = "TRIPGEOFENCECACHE";
    /**
     * Written by loadCustomerInfos, where it ends as the matching vehicle's ccn or else the last
     * one examined, and by backgroundLoadTrips on the server path that uses it. onEventMainThread
     * passes it to the adapter with the trips.
     */
    public String ccn;
    public JSONObject customerInfos;
    /**
     * Flipped only by _toggle. onDateSelected sets it to true first, so the _toggle that follows
     * always hides the calendar.
     */
    protected boolean calendarVisible = false;
    /**
     * Holds the filtered list from the last non-empty TripsLoadedEvent. It is null until then, and
     * _toggle does nothing while it is null or empty.
     */
    protected List<Trip> trips;
    protected DaysListAdapter adapter;
    AppToolbar logintoolbar;

    RelativeLayout current_month_container;
    ImageView current_month_arrow;

    TextView current_month;
    ImageView calendar_icon;
    MaterialCalendarView calendar;
    public ListView list;
    TextView txtNoTripMessage;
    /**
     * Kept across recreation under the SELECTED_DATE key. onEventMainThread sets it to today when
     * null and selects it on the calendar.
     */
    Date current_selected_date = null;
    /**
     * Used by getMonthDates. Its strings name the cache file and bound the request on the server
     * path that uses them.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Set once the incomplete-trip request returns without throwing, so that request is made at
     * most once per activity instance. incompleteTrip is then reused for every month loaded.
     */
    private boolean incompleteTripLoaded = false;
    private Trip incompleteTrip = null;

    /**
     * Does nothing for accounts whose getSmiAccount is false, and then no event is posted.
     * Otherwise it fetches the customer data, finds the vehicle whose ccn matches the current
     * analytic contract, stores that vehicle's position as driving_index and posts the result as a
     * sticky event. Any failure, including a missing JSON level that yields null, is caught and
     * posted as an event with no data and the exception set.
     */
    public void loadCustomerInfos() {
        try {

            if (!this.appLib.getServerLib().getUser().getSmiAccount()) {
                return;
            }

            Logger.debug("TripReport loadcustomerInfos");


            // Copies the stored analytic contract index into the server library before the
            // request, so the request and the ccn lookup below both use the same index.
            appLib.getServerLib().currentAnalyticContractIndex=
                    Prefs.getAppPrefs().getCurrentAnalyticContractIndex();
            customerInfos = appLib.getServerLib().getSMICustomerInfos(Prefs.getAppPrefs().getAppLanguage());

            JSONArray vehicles;
            // The response shape depends on the API: nested customer, vehicles, vehicle without
            // the stat API or in demo mode, and a top-level vehicles array otherwise. A missing
            // level gives null and throws, which the catch below reports.
            if (!CobraServerLibrary.getInstance().useStatAPI || CobraServerLibrary.getInstance().isDemoMode()) {
                vehicles = customerInfos.optJSONObject("customer")
                        .optJSONObject("vehicles")
                        .optJSONArray("vehicle");
            } else {
                vehicles = customerInfos.optJSONArray("vehicles");
            }

            String current_ccn = getCurrentContract().getAnalyticContractNumber(Prefs.getAppPrefs().getCurrentAnalyticContractIndex());
            int nVehicles = vehicles.length();
            // For example, with vehicles whose ccn are A, B and C and a current ccn of b, the
            // match is case-insensitive at index 1, so driving_index becomes 1 and the loop stops.
            for (int i = 0; i < nVehicles; i++) {
                JSONObject vehicle = vehicles.optJSONObject(i);
                ccn = vehicle.optString("ccn");
                if (ccn.equalsIgnoreCase(current_ccn)) {
                    Logger.debug("driving index set to " + i);
                    Prefs.getAppPrefs()
                            .setInt("driving_index", i)
                            .save();

                    // The hz flag is read from the vehicle only with the stat API outside demo
                    // mode, and it defaults to false when absent.
                    if (CobraServerLibrary.getInstance().useStatAPI && !CobraServerLibrary.getInstance().isDemoMode()) {
                        CobraServerLibrary.getInstance().getUser().setHzValues(
                                vehicle.optBoolean("hzDataFlow", false));
                    }
                    break;
                }
            }
            Logger.debug("CustomerInfos loaded:" + customerInfos);
            CustomerInfosDataUpdated event = new CustomerInfosDataUpdated(customerInfos);
            // The event is posted as sticky so that subscribers which register after this call
            // still get the last result.
            EventBus.getDefault().postSticky(event);
        } catch (Exception ex) {
            Logger.error("TripReportActivity", ex, "Failed to load customerInfos");
            CustomerInfosDataUpdated event = new CustomerInfosDataUpdated(null);
            event.error = ex;
            EventBus.getDefault().postSticky(event);
        }
    }

    /**
     * Runs in a fixed order: the contract check, then customer data, then the theft check, then
     * view setup. On theft it returns before the toolbar, adapter or calendar are configured, so
     * no trips are loaded.
     */
    public void initViews() {

        if (getCurrentContract() == null) {
            // no contract available: restart the app
            restartApp(this + "", "contract null");
            return;
        }

        // Called synchronously here, so its request completes before the rest of the view setup
        // continues.
        loadCustomerInfos();
        final User user = this.appLib.getServerLib().getUser();
        final Contract contract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());

        if (isUnderTheft(true)) {
            return;
        }

        logintoolbar.configure(this);
        logintoolbar.setPlate(contract.asset.plateNumber);
        logintoolbar.setLastUpdate(Utils.getLastUpdateString(contract.lastUpdateDate));
        logintoolbar.setTitle(getString(R.string.trip_report_title));

        //set current month label
        Calendar cal = Calendar.getInstance();
        System.out.println();
        // LLLL gives the standalone month name, here in the app's language rather than the device
        // locale.
        SimpleDateFormat date_format = new SimpleDateFormat("LLLL", new Locale(appLib.getCurrentLanguageCode()));
        String current_month_string = date_format.format(cal.getTime());
        current_month.setText(current_month_string);

        // Builds the arrow icon from a glyph of the app icons font. If that font is missing, the
        // default typeface is used and the case is only logged.
        TextDrawable icon = new TextDrawable(this);
        icon.setText("z");
        icon.setTextColor(getResources().getColor(R.color.white));
        icon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48);
        Typeface font = CobraAppLib_.getInstance_(null).getAppIconsFont();
        if (font != null) icon.setTypeface(font);
        else Logger.debug("icons font is null!");

        // The adapter must exist before any TripsLoadedEvent is handled, because onEventMainThread
        // and jumpToDate both read it.
        adapter = new DaysListAdapter(this);
        this.list.setAdapter(adapter);

        //Setup arrow icon
        current_month_arrow.setImageDrawable(icon);

        TextDrawable calendarIcon = new TextDrawable(this);
        calendarIcon.setText("y");
        calendarIcon.setTextColor(getResources().getColor(R.color.white));
        calendarIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
        if (font != null) calendarIcon.setTypeface(font);
        else Logger.debug("icons font is null!");

        calendar_icon.setImageDrawable(calendarIcon);

        // Changes the process default locale. onEventMainThread formats its month label with
        // Locale.getDefault, so both labels use the same language.
        Locale.setDefault(new Locale(appLib.getCurrentLanguageCode()));

        calendar.setShowOtherDates(4);
        calendar.setSelectionColor(appConfig().getPrimaryColor());
        calendar.setSelectedDate(LocalDate.now());
        // set dates range, from the activation date to the last day of the current month
        final GregorianCalendar nextMonthLastDay = (GregorianCalendar) GregorianCalendar.getInstance();
        nextMonthLastDay.add(Calendar.MONTH, 1);
        nextMonthLastDay.set(Calendar.DATE, 1);
        nextMonthLastDay.add(Calendar.DATE, -1);
        LocalDate last_day_calendar = Instant.ofEpochMilli(nextMonthLastDay.getTimeInMillis()).atZone(ZoneId.systemDefault()).toLocalDate();

        // Days before the contract's activation date, taken in the device time zone, cannot be
        // selected.
        LocalDate activation_date = Instant.ofEpochMilli(getCurrentContract().activationDate.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();

        calendar.state()
                .edit()
                .setMaximumDate(last_day_calendar)
                .setMinimumDate(activation_date)
                .commit();


        // A tap stores the day at local midnight and hides the calendar through _toggle, but only
        // if trips are loaded. About one second later it scrolls the list to that day.
        calendar.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                Logger.debug("date changed! " + date.getDate());
                final Date selected_date = java.util.Date.from(java.time.Instant.ofEpochMilli(
                        date.getDate().
                                atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli())
                );
                current_selected_date = selected_date;
                calendarVisible = true;
                _toggle();
                getWindow().getDecorView().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // scroll to corresponding date
                        final Date selected_date = java.util.Date.from(java.time.Instant.ofEpochMilli(
                                date.getDate().
                                        atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli())
                        );
                        jumpToDate(selected_date);
                    }
                }, 1000);
            }
        });

        // Each month change starts a full reload for the date the widget reports, so the progress
        // dialog shows again and the list is replaced when the TripsLoadedEvent arrives.
        calendar.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                Date selected_date = java.util.Date.from(java.time.Instant.ofEpochMilli(date.getDate().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()));
                if (user.getSmiAccount()) {
                    loadTrips(null, selected_date);
                } else {
                    loadTrips(null, selected_date);
                }

                if (current_month != null) {
                    SimpleDateFormat date_format = new SimpleDateFormat("LLLL", new Locale(appLib.getCurrentLanguageCode()));
                    String month_string = date_format.format(selected_date);
                    current_month.setText(month_string);
                }
            }
        });

        // Moves the calendar back to today's month and scrolls the list to its first row, but does
        // not change the selected day.
        this.findViewById(R.id.calendar_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _handleCalendarClicked();
            }
        });

        // The calendar starts visible. The zero-duration 180-degree rotation with fill-after sets
        // the arrow's orientation at once and keeps it, matching what _toggle does when it shows
        // the calendar.
        calendarVisible = true;
        calendar.setVisibility(View.VISIBLE);

        RotateAnimation anim = new RotateAnimation(0.0f, 180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(0);
        anim.setFillAfter(true);
        current_month_arrow.startAnimation(anim);

        // The first load always asks for the current month.
        this.loadTrips(null, new Date());
    }

    /**
     * Restores the date selected in the calendar, if one was saved.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A value of 0 is the default when nothing was saved, so it counts as no selection.
            // The restored date is applied later, when trips arrive.
            Long selected_date = savedInstanceState.getLong("SELECTED_DATE", 0);
            if (selected_date != 0)
                current_selected_date = new Date(selected_date);
        }
    }

    /**
     * Saves the date selected in the calendar.
     *
     * @param outState
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);
        if (current_selected_date != null)
            outState.putLong("SELECTED_DATE", current_selected_date.getTime());
    }

    /**
     * Matches adapter items to the date by their yyyyMMdd string, so the time of day is ignored.
     * It expects every adapter item to be a Date and stops at the first match. If no day matches,
     * nothing changes. The list scrolls 200 ms later, after the adapter index has been set.
     */
    public void jumpToDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        final String selected_date = sdf.format(date);

        int c = adapter.getCount();
        Logger.debug("Jump to date, c=" + c + ", d=" + selected_date);

        for (int i = 0; i < c; i++) {
            Date item_date = (Date) adapter.getItem(i);
            String date_str = sdf.format(item_date);
            if (date_str.equals(selected_date)) {
                adapter.setCurrentSelectedIndex(i);
                final int index = i;
                list.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug("scroll to " + index);
                        list.setSelection(index);
                    }
                }, 200);
                break;
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The trip report menu is inflated everywhere except on a tablet in landscape.
        if (!isTablet() || !isLandscape()) {
            inflater.inflate(R.menu.menu_tripreport, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means trip events posted while the activity
        // is stopped are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Dismisses the dialog opened by loadTrips. A null or empty list shows the no-trip message and
     * the calendar, and leaves the trips field as it was.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(TripsLoadedEvent event) {
        dismissDefaultProgressDialog();
        if (event.getTrips() == null || event.getTrips().size() == 0) {
            txtNoTripMessage.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            calendar.setVisibility(View.VISIBLE);
        } else {
            txtNoTripMessage.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            trips = new ArrayList<Trip>();

            // An incomplete trip needs only a start date, while a finished trip needs both a start
            // and a stop date. Trips without these are dropped, so later code can read
            // getStartDate without a null check.
            for (Trip t : event.getTrips()) {
                if (t.isIncomplete()) {
                    if (t.getStartDate() != null) {
                        trips.add(t);
                    }
                } else if (t.getStartDate() != null && t.getStopDate() != null) {
                    trips.add(t);
                }
            }

            // The label and the first scroll use the first kept trip's start date, or today if
            // every trip was dropped.
            Date calendar_date = new Date();
            if (trips != null && trips.size() > 0) {
                calendar_date = trips.get(0).getStartDate();
            }

            if (current_month != null) {
                SimpleDateFormat date_format = new SimpleDateFormat("LLLL", Locale.getDefault());
                String month_string = date_format.format(calendar_date);
                current_month.setText(month_string);
            }


            adapter.updateData(trips, ccn);
            jumpToDate(calendar_date);

            // DisableAllDaysDecorator disables every day and is added first. EventDecorator then
            // re-enables and highlights only the days on which a kept trip starts.
            calendar.addDecorator(new DisableAllDaysDecorator());
            calendar.addDecorator(new EventDecorator(appConfig().getPrimaryColor(), trips));

            if (current_selected_date == null)
                current_selected_date = new Date();
            /*
               Once the list of trips is loaded, force the calendar selection back to the
               stored selected date.
             */
            if (current_selected_date != null) {
                calendarVisible = calendar.getVisibility() == View.VISIBLE;
                LocalDate localDate = Instant.ofEpochMilli(current_selected_date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
                calendar.setSelectedDate(localDate);
                // This jump is posted after the earlier jump to calendar_date, so the stored
                // selection decides the final scroll position.
                jumpToDate(current_selected_date);
            }

            // Tells other listeners that this module's data changed, using the module name
            // TripReportModule.
            EventBus.getDefault().post(new ModuleDataUpdatedEvent("TripReportModule"));
        }
    }

    @Deprecated
    protected ArrayList<Trip> filterTripsByDate(Date date) {
        ArrayList<Trip> res = new ArrayList<>();
        if (trips != null) {
            for (Trip t : trips) {
                if (t.getStartDate() != null && t.getStopDate() != null && t.getStartLatitude() != 0 && t.getStopLatitude() != 0) {
                    res.add(t);
                }
            }
        }
        return res;
    }

    @Deprecated
    public long getMidnightTimestamp(final Date date) {
        Calendar aCalendar = Calendar.getInstance();
        aCalendar.setTime(date);
        aCalendar.set(Calendar.HOUR_OF_DAY, 0);
        aCalendar.set(Calendar.MINUTE, 0);
        aCalendar.set(Calendar.SECOND, 0);
        aCalendar.set(Calendar.MILLISECOND, 0);
        return aCalendar.getTime().getTime();
    }


    /**
     * The month container, the arrow and the month label all toggle the calendar in the same way.
     */
    protected void current_month_containerClicked() {
        _toggle();
    }

    protected void current_month_arrowClicked() {
        _toggle();
    }

    protected void current_monthClicked() {
        _toggle();
    }

    /**
     * Invoked by the calendar icon click listener set in initViews.
     */
    private void _handleCalendarClicked() {
        calendar.setCurrentDate(CalendarDay.today(), true);
        list.setSelection(0);
    }

    /**
     * Does nothing until at least one trip is loaded. When hiding, the arrow is set to a rotation
     * of 0. When showing, it is set to 180 degrees, applied instantly and kept by the zero
     * duration with fill-after.
     */
    private void _toggle() {
        if (trips == null || trips.size() == 0)
            return;

        RotateAnimation anim = new RotateAnimation(0.0f, 180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        if (calendarVisible) {
            calendar.setVisibility(View.GONE);
            anim = new RotateAnimation(0.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            calendar.setVisibility(View.VISIBLE);
        }
        anim.setDuration(0);
        anim.setFillAfter(true);
        current_month_arrow.startAnimation(anim);
        calendarVisible = !calendarVisible;
    }

    /**
     * The dialog shown here is dismissed only when onEventMainThread handles a TripsLoadedEvent.
     * backgroundLoadTrips posts one at its end.
     */
    void loadTrips(Integer geofenceId, Date currentDate) {
        showDefaultProgressDialog(0, getString(R.string.tripreport_loading));
        backgroundLoadTrips(geofenceId, currentDate);
    }

    /**
     * Returns the local-time bounds of the month that contains the given date. For example, any
     * day of a 30-day month gives day 1 at 00:00:00.000 and day 30 at 23:59:59.999.
     */
    public Pair<Date, Date> getMonthDateRange(Date currentMonthDay) {

        Calendar c = GregorianCalendar.getInstance();
        c.setTime(currentMonthDay);
        c.set(c.DATE, c.getActualMinimum(c.DATE));
        c.set(c.HOUR_OF_DAY, 0);
        c.set(c.MINUTE, 0);
        c.set(c.SECOND, 0);
        c.set(c.MILLISECOND, 0);

        Date from = c.getTime();

        Calendar c1 = GregorianCalendar.getInstance();
        c1.setTime(currentMonthDay);
        c1.set(c1.DATE, c1.getActualMaximum(c1.DATE));
        c1.set(c1.HOUR_OF_DAY, 23);
        c1.set(c1.MINUTE, 59);
        c1.set(c1.SECOND, 59);
        c1.set(c1.MILLISECOND, 999);

        Date to = c1.getTime();
        return Pair.create(from, to);

    }

    /**
     * Returns the first and last day of the date's month as yyyy-MM-dd strings. For example,
     * mid-February in a non-leap year becomes day 1, then moves a month ahead to the first of
     * March, then steps back a day, so the result is yyyy-02-01 and yyyy-02-28.
     */
    public String[] getMonthDates(Date currentMonthDay) {
        GregorianCalendar gcal = (GregorianCalendar) GregorianCalendar.getInstance();
        gcal.setTime(currentMonthDay);
        gcal.set(Calendar.DAY_OF_MONTH, 1);
        String firstDayOfMonth = sdf.format(gcal.getTime());

        GregorianCalendar gcal1 = (GregorianCalendar) GregorianCalendar.getInstance();
        gcal1.setTime(currentMonthDay);
        gcal1.set(Calendar.DAY_OF_MONTH, 1);
        gcal1.add(Calendar.MONTH, 1);
        gcal1.add(Calendar.DAY_OF_MONTH, -1);
        String lastDayOfMonth = sdf.format(gcal1.getTime());

        return new String[]{firstDayOfMonth, lastDayOfMonth};

    }

    /**
     * Chooses between the cache, the first server path, and the device trips path in that order.
     * On every path that reaches the end, it posts whatever list was built, which may be null,
     * empty or partial.
     */
    void backgroundLoadTrips(Integer geofenceId, Date currentDate) {

        List<Trip> trpList = null;
        try {
            if (isUnderTheft(true))
                return;
            User user = this.appLib.getServerLib().getUser();

            String dates [] = getMonthDates(currentDate);

            boolean useCache = true;
            // One cache file per device and month, keyed by the month's first day.
            String filename = "tripsV6_" + getCurrentContract().deviceId + "_" + dates[0] + ".dat";
            Calendar current = Calendar.getInstance();
            int currentMonth = current.get(Calendar.MONTH);
            int currentYear = current.get(Calendar.YEAR);
            current.setTime(currentDate);
            int selectedMonth = current.get(Calendar.MONTH);
            int selectedYear = current.get(Calendar.YEAR);

            File f = new File(getCacheDir(), filename);

            // the cache is used only for months before the current one
            if (f.exists() &&
                    (
                            selectedYear < currentYear ||
                                    (selectedYear == currentYear && selectedMonth < currentMonth)
                    )
                    ) {
                try {
                    // If the file cannot be read back, the cache is skipped and the server is
                    // asked instead.
                    trpList = (List<Trip>) com.tordefen.mobile.cobraserverlibrary.Utils.deserializeObjectFromFile(f.getAbsolutePath());
                } catch (Exception ex) {
                    Logger.debug("Error restoring cached trip list file " + f.getName());
                    useCache = false;
                }
            } else useCache = false;
            if (useCache) {
                if (trpList != null) {
                    EventBus.getDefault().post(new TripsLoadedEvent(trpList));
                    return;
                }
            }

            // This path is used for accounts whose getSmiAccount is true, outside demo mode. It
            // requests trips by analytic contract number and the yyyy-MM-dd bounds, and puts the
            // incomplete trip first when it started in the selected month.
            if (user.getSmiAccount() && !appLib.getServerLib().isDemoMode()) {

                try {
                    appLib.getServerLib().currentAnalyticContractIndex=
                            Prefs.getAppPrefs().getCurrentAnalyticContractIndex();
                    ccn = getCurrentContract().getAnalyticContractNumber(Prefs.getAppPrefs().getCurrentAnalyticContractIndex());
                    List<Trip> trips = new ArrayList<Trip>();
                    // trpList shares this list before any request runs, so if a later call throws,
                    // the trips gathered so far are still posted at the end.
                    trpList = trips;
                    if (!incompleteTripLoaded) {
                        try {
                            List<Trip> loadedTrips = appLib.getServerLib().getIncompleteTripDetails(ccn);
                            incompleteTripLoaded = true;
                            if (loadedTrips != null && loadedTrips.size() > 0) {
                                incompleteTrip = loadedTrips.get(0);
                            }
                        } catch (Exception ex) {
                            Logger.error("TripReportActivity", ex, "Error fetching incomplete trip");
                        }
                    }
                    if (incompleteTrip != null) {
                        Calendar aCal = new GregorianCalendar();
                        aCal.setTime(incompleteTrip.getStartDate());
                        try {
                            // The incomplete trip's stop point is taken from its last event. With
                            // no events the lookup throws, which is only logged, and the trip is
                            // still used.
                            TripEvent lastTripEvent = (TripEvent) incompleteTrip.getTripEvents().get(incompleteTrip.getTripEvents().size() - 1);
                            incompleteTrip.setStopLatitude(lastTripEvent.getLatitude());
                            incompleteTrip.setStopLongitude(lastTripEvent.getLongitude());
                        } catch (Exception ex) {
                            Logger.error("ErrorTripEvent", ex);
                        }

                        if (aCal.get(Calendar.MONTH) == selectedMonth && aCal.get(Calendar.YEAR) == selectedYear)
                            trips.add(incompleteTrip);
                    }

                    trips.addAll(appLib.getServerLib().getSMITrips(ccn, Prefs.getAppPrefs().getAppLanguage(),
                            dates[0], dates[1]));
                    // Demo data, empty results and months not yet ended are never written to the cache.
                    if (!appLib.getServerLib().isDemoMode() && trpList.size() > 0 &&
                            (selectedYear < currentYear || (selectedYear == currentYear && selectedMonth < currentMonth)))
                        com.tordefen.mobile.cobraserverlibrary.Utils.serializeObjectToFile(f.getAbsolutePath(), trpList);
                } catch (CobraNetworkException ex) {
                    Logger.error("MCC", ex, "Error");
                } catch (Exception ex) {
                    Logger.error("MCC", ex, "Error");
                }

            } else {
                // On any other account, or in demo mode, trips are requested by device id over the
                // exact millisecond month range. On failure the list stays empty, and a null reply
                // is posted as null.
                trpList = new ArrayList<Trip>();

                try {
                    Pair<Date, Date> range = getMonthDateRange(currentDate);
                    trpList = appLib.getServerLib().getDeviceTripsAM(getCurrentContract().deviceId, range.first, range.second);

                    if (!appLib.getServerLib().isDemoMode() && trpList != null && trpList.size() > 0)
                        com.tordefen.mobile.cobraserverlibrary.Utils.serializeObjectToFile(f.getAbsolutePath(), trpList);

                } catch (Exception ex) {
                    Logger.error("MCC", ex, "Error");
                }
            }
        } catch (Exception ex) {
            Logger.error("MCC", ex, "Error");
        }
        // onEventMainThread treats a null list and an empty list in the same way.
        EventBus.getDefault().post(new TripsLoadedEvent(trpList));
    }

    @Deprecated
    private String addressToString(Address address) {
        int maxLine = address.getMaxAddressLineIndex();
        String result = "";
        for (int i = 0; i <= maxLine; i++) {
            if (i > 0) result += ", ";
            result += address.getAddressLine(i);
        }
        return result;
    }

    /**
     * Carries the customer data, or null with the error field set when loading failed.
     */
    public static final class CustomerInfosDataUpdated extends AppEvent {

        public JSONObject customerInfosData;

        public CustomerInfosDataUpdated(JSONObject customerInfosData) {
            this.customerInfosData = customerInfosData;
        }

    }

    @Deprecated
    private static class DisableAllFutureDecorator implements DayViewDecorator {
        @Override
        public boolean shouldDecorate(CalendarDay _day) {
            if (_day.isAfter(CalendarDay.today())) {
                return true;
            } else return false;
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.setDaysDisabled(true);
        }
    }

    /**
     * Carries the result of backgroundLoadTrips. The list may be null or empty.
     */
    public static class TripsLoadedEvent extends AppEvent {

        private List<Trip> _trips;

        public TripsLoadedEvent(List<Trip> trips) {
            _trips = trips;
        }

        public List<Trip> getTrips() {
            return _trips;
        }

    }

    // disables every day; days with trips are enabled again by EventDecorator
    private class DisableAllDaysDecorator implements DayViewDecorator {
        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return true;
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.setDaysDisabled(true);
        }
    }

    /**
     * Enables and highlights the local days on which a given trip starts. The trips passed in must
     * all have start dates, which the filter in onEventMainThread ensures.
     */
    private class EventDecorator implements DayViewDecorator {

        private int color;
        private HashSet<CalendarDay> dates;

        public EventDecorator(int color, List<Trip> trips) {
            this.color = color;

            List<CalendarDay> calendarDays = new ArrayList<>();
            for (Trip currentTrip : trips) {
                calendarDays.add(CalendarDay.from(Instant.ofEpochMilli(currentTrip.getStartDate().getTime()).atZone(ZoneId.systemDefault()).toLocalDate()));
            }
            // A set removes repeats when several trips start on the same day and makes each lookup
            // in shouldDecorate fast.
            dates = new HashSet<>(calendarDays);
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            if (dates.contains(day)) {
                return true;
            }
            return false;
        }

        @Override
        public void decorate(DayViewFacade view) {

            // Undoes the disabling done by DisableAllDaysDecorator for this day, then draws the event-day
            // background.
            view.setDaysDisabled(false);
            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_event_day));

        }
    }
}
