/*
 * Shows a seven-day bar chart of distance driven, split into morning, afternoon and night, and a
 * per-day table in landscape or a three-value summary in portrait. The user picks a reference date
 * with year, month and day spinners. changeDateClicked asks the hosting DrivingBehaviourActivity
 * to load data for that date. The result comes back as a sticky EventBus event, which stores the
 * JSON in dailyDataObj and calls updateGraph. updateGraph picks the days, fills the chart and
 * table, and records dataOffset so that later chart taps in updateValues map back to the right
 * JSON entry.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.shared.logger.Logger;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.greenrobot.event.EventBus;

import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment that owns the date pickers, chart and value panels; the view fields are assigned
 * outside the code shown here and are used directly, apart from the few null checks for views that
 * only some layouts provide.
 */
public class DailyDistanceFragment extends CobraBaseFragment {

    Button btChangeDate;

    View dailyNightDot;

    View dailyAfternoonDot;

    View dailyMorningDot;

    BarChart dailyDistanceGraph;

    MenuItem findMenuItem;

    Spinner yearSpinner;

    Spinner monthSpinner;

    Spinner daySpinner;

    View selectDateContainer;

    FloatingActionButton infoButton;

    LinearLayout panelDayTable;

    TextView txtDailyValue1;

    TextView txtDailyValue2;

    TextView txtDailyValue3;

    ProgressBar loadingCircle;

    Button btDailyDistanceInfo;

    /**
     * Date whose data is requested and displayed; the spinner listeners change it in place, and
     * updateGraph takes the end of the shown window from it.
     */
    private GregorianCalendar refDate = (GregorianCalendar)GregorianCalendar.getInstance();

    /**
     * Last successful payload; kept across recreation because the instance is retained, so
     * initViews only fetches when it is still null.
     */
    private JSONObject dailyDataObj;

    /**
     * Factor applied to every distance from the payload, which is read as kilometres; it is 1 for
     * Km or the km-to-mile ratio when the user prefers miles.
     */
    private double multiplier = 1D;
    private String um = " Km";

    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Label format for chart x values and table rows: abbreviated weekday plus two-digit day of
     * month.
     */
    private SimpleDateFormat sdf2 = new SimpleDateFormat("EEE dd");
    private SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Compact numeric date key: as a long, yyyyMMdd numbers compare in calendar order because year
     * digits outrank month digits, which outrank day digits.
     */
    private SimpleDateFormat sdf4 = new SimpleDateFormat("yyyyMMdd");

    /**
     * Position in the JSON day array of the first day shown; chart x index 0 corresponds to this
     * entry, so index = xIndex + dataOffset.
     */
    private int dataOffset = 0;

    /**
     * Child index in panelDayTable of the row currently highlighted in landscape, or -1 when none
     * is highlighted.
     */
    private int prevSelIndex = -1;

    /**
     * Retained so that the loaded data and the chosen date survive configuration changes such as
     * rotation; the default date is yesterday.
     */
    public DailyDistanceFragment() {
        super();
        setRetainInstance(true);
        setHasOptionsMenu(true);
        refDate.setTimeInMillis(System.currentTimeMillis());
        refDate.add(GregorianCalendar.DATE, -1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // registerSticky delivers the most recently posted DailyMileageDataUpdated at once, so a
        // result that arrived while the fragment was stopped is still shown; the guard avoids
        // registering twice when onResume runs again without an intervening onStop.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // In landscape the date pickers are handled by the layout itself, so the find action is
        // hidden; in portrait it gets an icon drawn as the glyph "Y" from the app icon font and
        // toggles the date bar.
        if (isLandscape()) {
            findMenuItem.setVisible(false);
        } else {
            TextDrawable d = new TextDrawable(CobraAppLib_.context);
            d.setTextColor(appConfig().getDefaultTextColor());
            d.setText("Y");
            d.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
            android.graphics.Typeface iconsFont = Typeface.createFromAsset(CobraAppLib_.context.getAssets(), appLib.getAppIconsFontName());
            d.setTypeface(iconsFont);
            findMenuItem.setIcon(d);
            findMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    toggleFindBar();
                    return true;
                }
            });
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up action closes the whole activity rather than popping a back stack.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void toggleFindBar() {
        selectDateContainer.setVisibility(selectDateContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
    /**
     * Rebuilds the day spinner for the month in cal and selects cal's current day, so a month
     * change shows the right number of days; for example, a 30-day month yields the entries 1
     * through 30, and day 15 is selected at position 14.
     */
    void updateDaysSpinnerList(GregorianCalendar cal) {

        int maxDays = cal.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);

        List<String> days = new ArrayList<String>();

        for (int i=1; i<=maxDays;i++) {
            days.add("" + i);
        }
        ArrayAdapter<String> monthsAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, days);
        monthsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        daySpinner.setAdapter(monthsAdapter);
        daySpinner.setSelection(cal.get(GregorianCalendar.DAY_OF_MONTH) -1);
    }

    /**
     * Sets up units, colours, pickers and chart, and triggers the first load; the spinner
     * listeners write straight into refDate, so refDate stays the single source of the chosen
     * date.
     */
    public void initViews(){


        // Reset before the check so that switching the preference back from Miles restores
        // kilometres on the next call.
        multiplier = 1D;
        um = " Km";
        if (Prefs.getAppPrefs().getDistanceUnits().equals("Miles")) {
            // km to miles
            multiplier = .6211180124223602;
            um = " Miles";
        }

        if ((infoButton != null)) {
            infoButton.setBackgroundTintList(ColorStateList.valueOf(appConfig().getFabColor()));
            TextDrawable d = new TextDrawable(CobraAppLib_.context);
            d.setTextColor(appConfig().getAccentTextColor());
            d.setText("C");
            d.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            android.graphics.Typeface iconsFont = Typeface.createFromAsset(CobraAppLib_.context.getAssets(), appLib.getAppIconsFontName());
            d.setTypeface(iconsFont);
            infoButton.setImageDrawable(d);
        }
        if ((btDailyDistanceInfo != null)) {

            btDailyDistanceInfo.setTypeface(appLib.getAppIconsFont());
            btDailyDistanceInfo.setTextColor(appConfig().getFabColor());
        }



        // mutate() gives each legend dot its own drawable state, so recolouring it does not change
        // other views that share the same background resource.
        GradientDrawable mBackground = ((GradientDrawable) dailyMorningDot.getBackground());
        mBackground.mutate();
        mBackground.setColor(appConfig().getBarilottoBaseColor());
        GradientDrawable mAfternoonBackground = ((GradientDrawable) dailyAfternoonDot.getBackground());
        mAfternoonBackground.mutate();
        mAfternoonBackground.setColor(appConfig().getBarilottoLevel2Color());
        GradientDrawable mNightBackground = ((GradientDrawable) dailyNightDot.getBackground());
        mNightBackground.mutate();
        mNightBackground.setColor(appConfig().getBarilottoLevel1Color());



        Drawable mDrawable = DrawableCompat.wrap(loadingCircle.getIndeterminateDrawable());
        DrawableCompat.setTint(mDrawable, appConfig().getPrimaryColor());


        // Years start at 2015 and run up to refDate's year; position p in this adapter therefore
        // means year 2015 + p, which the listener and setSelection below rely on.
        List<String> years = new ArrayList<String>();
        for (int i = 2015; i <= refDate.get(GregorianCalendar.YEAR); i++) {
            years.add("" + i);
        }
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, years);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner.setAdapter(yearAdapter);

        // getMonths can return a thirteenth, empty name, so it is cut to twelve; each name is
        // shortened to three letters with the first one capitalised, and the substring end is
        // clamped for names shorter than three characters.
        String[] months = Arrays.copyOf(new DateFormatSymbols().getMonths(), 12);
        for (int i=0; i<months.length; i++) {
            months[i] = months[i].substring(0, 1).toUpperCase() + months[i].substring(1, Math.min(3, months[i].length()));
        }
        ArrayAdapter<String> monthsAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, months);
        monthsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        monthSpinner.setAdapter(monthsAdapter);

        // Month positions equal Calendar.MONTH values (0 to 11), so the index can be passed
        // directly.
        yearSpinner.setSelection(refDate.get(GregorianCalendar.YEAR) - 2015);
        monthSpinner.setSelection(refDate.get(GregorianCalendar.MONTH));

        updateDaysSpinnerList(refDate);

        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The day is set to 1 before changing the year or month; with the calendar's
                // lenient default, a day such as 31 would otherwise roll the date into the next
                // month when the new month is shorter.
                refDate.set(Calendar.DAY_OF_MONTH, 1);
                refDate.set(Calendar.YEAR, position + 2015);
                updateDaysSpinnerList(refDate);
                // In landscape every picker change reloads at once, while in portrait the load
                // waits for the change-date button.
                if (isLandscape()) {
                    changeDateClicked();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                refDate.set(Calendar.DAY_OF_MONTH, 1);
                refDate.set(Calendar.MONTH, position);
                updateDaysSpinnerList(refDate);
                if (isLandscape()) {
                    changeDateClicked();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions are 0-based, days of the month 1-based.
                refDate.set(Calendar.DAY_OF_MONTH, position + 1);
                if (isLandscape()) {
                    changeDateClicked();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        Drawable btChangeDateDrawable = DrawableCompat.wrap(btChangeDate.getBackground());
        DrawableCompat.setTint(btChangeDateDrawable, appConfig().getPrimaryColor());
        btChangeDate.setBackgroundDrawable(btChangeDateDrawable);

        btChangeDate.setTextColor(appConfig().getPrimaryTextColor());

        // Scaling and zoom are disabled, so the seven bars keep a fixed layout and the tapped x
        // index always refers to a visible day.
        dailyDistanceGraph.setScaleYEnabled(false);
        dailyDistanceGraph.setScaleXEnabled(false);


        XAxis xAxis = dailyDistanceGraph.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        dailyDistanceGraph.getXAxis().resetLabelsToSkip();
        dailyDistanceGraph.getXAxis().setSpaceBetweenLabels(1);
        dailyDistanceGraph.getXAxis().setDrawGridLines(false);//take away vertical lines
        dailyDistanceGraph.getXAxis().setAxisLineColor(getResources().getColor(R.color.db_graph_lines_color));

        dailyDistanceGraph.getAxisLeft().setDrawAxisLine(false);
        dailyDistanceGraph.getAxisLeft().setGridLineWidth(Utils.dpToPx(1f, getResources()));
        dailyDistanceGraph.getAxisLeft().setGridColor(getResources().getColor(R.color.db_graph_lines_color));
        dailyDistanceGraph.getAxisLeft().setTextColor(getResources().getColor(R.color.db_graph_text_color));
        dailyDistanceGraph.setNoDataText(getString(R.string.db_activity_no_data_try_again));

        dailyDistanceGraph.setDoubleTapToZoomEnabled(false);
        dailyDistanceGraph.setPinchZoom(false);
        // Selecting a bar shows that day's values, and clearing the selection resets them; see
        // updateValues.
        dailyDistanceGraph.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                updateValues(e);
            }

            @Override
            public void onNothingSelected() {
                updateValues(null);
            }
        });

        // Only the first setup fetches; a retained instance that already holds data just redraws
        // from it.
        if (dailyDataObj == null) {
            changeDateClicked();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The table rows may be recreated with the view, so any earlier highlight index is
        // forgotten.
        prevSelIndex = -1;
    }

    @Override
    public void onStop() {
        // Paired with the registration in onResume, so no events are delivered while the fragment
        // is stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Reads the stored sticky copy of the event rather than the parameter; both have the same
     * type.
     */
    public void onEventMainThread(DrivingBehaviourActivity.DailyMileageDataUpdated event) {
        DrivingBehaviourActivity.DailyMileageDataUpdated data = EventBus.getDefault().getStickyEvent(DrivingBehaviourActivity.DailyMileageDataUpdated.class);
        // On a missing payload or an error, the spinner stops and the chart is cleared so that it
        // shows the unavailable message in the default text colour.
        if ((data.dailyMileageData == null) || (data.error != null)) {
            loadingCircle.setVisibility(View.GONE);
            dailyDistanceGraph.getPaint(Chart.PAINT_INFO).setColor(appConfig().getDefaultTextColor());
            dailyDistanceGraph.setNoDataText(getString(R.string.db_activity_score_unavailable));
            dailyDistanceGraph.setDescriptionColor(appConfig().getPrimaryColor());
            dailyDistanceGraph.clear();
            return;
        }

        // The statistics API, outside demo mode, returns the data object directly; other sources
        // wrap it in a DailyMileageResponse object.
        if (appLib.getServerLib().useStatAPI && (!appLib.getServerLib().isDemoMode())) {
            dailyDataObj = data.dailyMileageData;
        } else {
            dailyDataObj = data.dailyMileageData.optJSONObject("DailyMileageResponse");
        }
        updateGraph();
    }

    /**
     * A date later than now is rejected with a dialog; otherwise the spinner is shown and the
     * activity starts the load, whose result arrives through onEventMainThread.
     */
    public void changeDateClicked() {
        Date refCal = new Date();
        if (refDate.getTimeInMillis() > refCal.getTime()) {
            CobraDialogFragment.buildAlertDialog(DailyDistanceFragment.this, 0, getString(R.string.info), getString(R.string.db_invalid_date_selected), true, getString(R.string.bt_ok))
                    .show(getFragmentManager(), "alert_dialog");
            return;
        }

        DailyDistanceFragment.this.loadingCircle.setVisibility(View.VISIBLE);
        ((DrivingBehaviourActivity) DailyDistanceFragment.this.getActivity()).loadDailyMileageData(DailyDistanceFragment.this.refDate.getTime());
    }

    /**
     * In portrait, fills the three summary values for the tapped bar; in landscape, it moves the
     * row highlight instead.
     */
    public void updateValues(Entry e) {

        if (isPortrait()) {
            if (e == null) {
                txtDailyValue1.setText("---");
                txtDailyValue2.setText("---");
                txtDailyValue3.setText("---");
                return;
            }

            Logger.debug("Clicked entry:" + e.getXIndex());
            // Chart x indices start at 0 for the first day shown, so dataOffset is added to get
            // back to the JSON array position; for example, a tap on x=2 with dataOffset 5 reads
            // array entry 7.
            final int index = e.getXIndex() + dataOffset;
            JSONObject dayData = null;
            // The array is chosen by the same rules as in updateGraph: JOUData or TRIData by the
            // user's flag, overridden by forceHzKPI when that is set, and Period for
            // non-statistics data.
            if (appLib.getServerLib().useStatAPI && (!appLib.getServerLib().isDemoMode())) {
                boolean showHz = appLib.getServerLib().getUser().isHzValues();
                if (appLib.getServerLib().forceHzKPI != null) {
                    showHz = appLib.getServerLib().forceHzKPI;
                }
                if (showHz) {
                    dayData = dailyDataObj.optJSONArray("JOUData").optJSONObject(index);
                } else {
                    dayData = dailyDataObj.optJSONArray("TRIData").optJSONObject(index);
                }
            } else {
                dayData = dailyDataObj.optJSONArray("Period").optJSONObject(index);
            }
            try {
                // Both capitalised and lowercase keys are accepted; a missing value counts as 0
                // before conversion to the user's unit.
                double morning = dayData.optDouble("Morning", dayData.optDouble("morning", 0D)) * multiplier;
                double afternoon = dayData.optDouble("Afternoon", dayData.optDouble("afternoon", 0D)) * multiplier;
                double night = dayData.optDouble("Night", dayData.optDouble("night", 0D)) * multiplier;

                // Exactly one decimal digit, with the default locale's separator, for example 12,3
                // or 12.3.
                NumberFormat formatter = NumberFormat.getInstance(Locale.getDefault());
                formatter.setMaximumFractionDigits(1);
                formatter.setMinimumFractionDigits(1);

                txtDailyValue1.setText(formatter.format(morning) + um);
                txtDailyValue2.setText(formatter.format(afternoon) + um);
                txtDailyValue3.setText(formatter.format(night) + um);

            } catch (Exception ex) {
                txtDailyValue1.setText("---");
                txtDailyValue2.setText("---");
                txtDailyValue3.setText("---");
            }
        } else {
            // Child 0 of panelDayTable is kept when rows are rebuilt, so the row for chart index x
            // is child x + 1; the previous row gets its border background back before the new one
            // is shaded.
            if (prevSelIndex >= 0) {
                ((LinearLayout) panelDayTable.getChildAt(prevSelIndex)).setBackgroundResource(R.drawable.db_border_top);
            }
            if (e != null) {
                ((LinearLayout) panelDayTable.getChildAt(e.getXIndex() + 1)).setBackgroundColor(0xFFF3F3F3);
                prevSelIndex = e.getXIndex() + 1;
            }
        }
    }

    /**
     * Rebuilds the chart, the landscape table and the portrait summary from dailyDataObj; if there
     * is no data, the chart receives empty data sets.
     */
    public void updateGraph() {

        ArrayList<String> xVals = new ArrayList<String>();
        List<BarEntry> morningEntries = new ArrayList<BarEntry>();
        List<BarEntry> afternoonEntries = new ArrayList<BarEntry>();
        List<BarEntry> nightEntries = new ArrayList<BarEntry>();

        if (dailyDataObj != null) {
            JSONArray infoArr = null;
            if (appLib.getServerLib().useStatAPI && (!appLib.getServerLib().isDemoMode())) {
                boolean showHz = appLib.getServerLib().getUser().isHzValues();
                if (appLib.getServerLib().forceHzKPI != null) {
                    showHz = appLib.getServerLib().forceHzKPI;
                }
                if (showHz) {
                    infoArr = dailyDataObj.optJSONArray("JOUData");
                } else {
                    infoArr = dailyDataObj.optJSONArray("TRIData");
                }
            } else if (dailyDataObj.has("Period")) {
                infoArr = dailyDataObj.optJSONArray("Period");
            }

            // Window start: the first day of refDate's month in demo mode, otherwise six days
            // before refDate, which gives a seven-day window ending on refDate.
            GregorianCalendar cfirstDay = (GregorianCalendar) GregorianCalendar.getInstance();
            cfirstDay.setTime(refDate.getTime());
            if (CobraServerLibrary.getInstance().isDemoMode()) {
                cfirstDay.set(GregorianCalendar.DAY_OF_MONTH, 1);
            } else {
                cfirstDay.add(GregorianCalendar.DATE, -6);
            }
            // The start is turned into a yyyyMMdd number, so each day in the loop can be compared
            // with a single long comparison.
            final long firstDay = Long.parseLong(sdf4.format(cfirstDay.getTime()), 10);

            int daysFound = 0;
            if (infoArr != null) {
                int count = infoArr.length();

                // Old rows are removed from the end down to index 1, which leaves child 0 in
                // place, and the highlight index is cleared because the rows it pointed to are
                // gone.
                if (panelDayTable != null) {
                    for (int i = panelDayTable.getChildCount() - 1; i > 0; i--) {
                        panelDayTable.removeViewAt(i);
                    }
                    prevSelIndex = -1;
                }

                for (int i = 0; i < count; i++) {
                    JSONObject day = infoArr.optJSONObject(i);
                    try {
                        // Only the first ten characters, yyyy-MM-dd, are parsed, so any time part
                        // after them is ignored; days before the window start are skipped.
                        String dd = day.optString("Day", day.optString("day"));
                        Date dt = sdf3.parse(dd.substring(0,10));
                        long dayYMD = Long.parseLong(sdf4.format(dt));
                        if (dayYMD < firstDay) {
                            continue;
                        }
                        // The first kept day fixes dataOffset, so its bars sit at x=0; for
                        // example, if entries 0 to 3 fall before the window, entry 4 becomes x=0.
                        if (daysFound == 0) {
                            dataOffset = i;
                        }
                        daysFound++;



                        xVals.add(sdf2.format(dt));


                        // Each period becomes a separate data set with the same x index, so every
                        // day shows three bars side by side in the period colours used for the
                        // legend dots.
                        morningEntries.add(new BarEntry((float) day.optDouble("Morning", day.optDouble("morning")) * (float) multiplier, i - dataOffset));
                        afternoonEntries.add(new BarEntry((float) day.optDouble("Afternoon", day.optDouble("afternoon")) * (float) multiplier, i - dataOffset));
                        nightEntries.add(new BarEntry((float) day.optDouble("Night", day.optDouble("night")) * (float) multiplier, i - dataOffset));

                        if (panelDayTable != null) {
                            LinearLayout row = (LinearLayout) getLayoutInflater(null).inflate(R.layout.daily_row, null);
                            ((TextView) row.findViewById(R.id.lblDay)).setText(sdf2.format(dt));
                            // Table values default to 0 for a missing key and include the day's
                            // Total, which the chart does not show.
                            double morning = day.optDouble("Morning", day.optDouble("morning", 0D)) * multiplier;
                            double afternoon = day.optDouble("Afternoon", day.optDouble("afternoon", 0D)) * multiplier;
                            double night = day.optDouble("Night", day.optDouble("night", 0D)) * multiplier;
                            double total = day.optDouble("Total", day.optDouble("total", 0D)) * multiplier;

                            NumberFormat formatter = NumberFormat.getInstance(Locale.getDefault());
                            formatter.setMaximumFractionDigits(1);
                            formatter.setMinimumFractionDigits(1);

                            ((TextView) row.findViewById(R.id.lblMorning)).setText(formatter.format(morning) + um);
                            ((TextView) row.findViewById(R.id.lblAfternoon)).setText(formatter.format(afternoon) + um);
                            ((TextView) row.findViewById(R.id.lblNight)).setText(formatter.format(night) + um);
                            ((TextView) row.findViewById(R.id.lblTotal)).setText(formatter.format(total) + um);

                            panelDayTable.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(40, getResources())));
                        }
                        // At most seven days are kept, so the chart and table never hold more than
                        // a week.
                        if (daysFound >= 7) {
                            break;
                        }
                    } catch (ParseException ex) {
                    }
                }
            }
            Logger.debug("days found: " + daysFound + ", firstDay:" + cfirstDay);
        }

        BarDataSet setMorning = new BarDataSet(morningEntries, "morning");
        setMorning.setColor(appConfig().getBarilottoBaseColor());
        BarDataSet setAfternoon = new BarDataSet(afternoonEntries, "afternoon");
        setAfternoon.setColor(appConfig().getBarilottoLevel2Color());
        BarDataSet setNight = new BarDataSet(nightEntries, "night");
        setNight.setColor(appConfig().getBarilottoLevel1Color());

        List<BarDataSet> barDataSets = new ArrayList<BarDataSet>();
        barDataSets.add(setMorning);
        barDataSets.add(setAfternoon);
        barDataSets.add(setNight);

        // xVals supplies one label per kept day; values on the bars are hidden, and the table or
        // summary shows the numbers instead.
        BarData data = new BarData(xVals, barDataSets);
        data.setDrawValues(false);
        dailyDistanceGraph.setData(data);
        dailyDistanceGraph.setGridBackgroundColor(Color.TRANSPARENT);
        dailyDistanceGraph.notifyDataSetChanged();

        dailyDistanceGraph.setDescription("");
        dailyDistanceGraph.setNoDataText(getString(R.string.db_activity_no_data_try_again));
        dailyDistanceGraph.getLegend().setEnabled(false);
        dailyDistanceGraph.getAxisRight().setEnabled(false);
        dailyDistanceGraph.invalidate();


        // The portrait summary starts with the first shown day, at dataOffset; a missing array or
        // a null dailyDataObj lands in the catch and leaves the summary unchanged.
        JSONObject dayData = null;
        try {
            if (appLib.getServerLib().useStatAPI && (!appLib.getServerLib().isDemoMode())) {
                boolean showHz = appLib.getServerLib().getUser().isHzValues();
                if (appLib.getServerLib().forceHzKPI != null) {
                    showHz = appLib.getServerLib().forceHzKPI;
                }
                if (showHz) {
                    dayData = dailyDataObj.optJSONArray("JOUData").optJSONObject(dataOffset);
                } else {
                    dayData = dailyDataObj.optJSONArray("TRIData").optJSONObject(dataOffset);
                }
            } else {
                dayData = dailyDataObj.optJSONArray("Period").optJSONObject(dataOffset);
            }

        } catch (Exception e) {
            Logger.error("Invalid data in dailyDistanceFragment");
        }
        // The summary views exist only in layouts that define them, so a null view means the
        // summary is not updated.
        if ((txtDailyValue1 != null) && (dayData != null)) {
            double morning = dayData.optDouble("Morning", dayData.optDouble("morning", 0D)) * multiplier;
            double afternoon = dayData.optDouble("Afternoon", dayData.optDouble("afternoon", 0D)) * multiplier;
            double night = dayData.optDouble("Night", dayData.optDouble("night", 0D)) * multiplier;

            NumberFormat formatter = NumberFormat.getInstance(Locale.getDefault());
            formatter.setMaximumFractionDigits(1);
            formatter.setMinimumFractionDigits(1);

            txtDailyValue1.setText(formatter.format(morning) + um);
            txtDailyValue2.setText(formatter.format(afternoon) + um);
            txtDailyValue3.setText(formatter.format(night) + um);
        }
        // The spinner is hidden on every path through this method, including when there is no
        // data.
        loadingCircle.setVisibility(View.GONE);
    }

    /**
     * Shows the static explanation of the daily graph in an alert with only an OK button.
     */
    public void showInfo() {
        CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info), getString(R.string.daily_graph_info_text), true, getString(R.string.bt_ok))
                .show(getFragmentManager(), "info");
    }
}
