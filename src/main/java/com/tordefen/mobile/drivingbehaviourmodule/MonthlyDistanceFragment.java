/*
 * Shows monthly driving distance, split into morning, afternoon and night, as a three-series bar
 * chart. In landscape it also shows a table of per-month rows. A load starts in
 * `changeDateClicked` (and on every resume), which asks the hosting `DrivingBehaviourActivity` for
 * data. The result comes back as a `MonthlyMileageDataUpdated` EventBus event; its handler stores
 * the JSON in `monthlyDataObj`, and `updateGraph` rebuilds the chart and table from it. Tapping a
 * bar calls `updateValues`, which uses `dataOffset` (set by `updateGraph`) to map the bar back to
 * its JSON element. The spinners write the chosen year and month into `refDate`, which limits
 * which months are plotted.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.content.res.ColorStateList;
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

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonthlyDistanceFragment extends CobraBaseFragment {

    /**
     * Debounce flag for chart selection. It is set when a bar is handled and cleared by a runnable
     * posted 500 ms later. While it is set, further selections and "nothing selected" callbacks
     * are ignored.
     */
    private boolean selecting = false;

    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Label format for chart x values and table rows.
     */
    private SimpleDateFormat sdf2 = new SimpleDateFormat("MMM yyyy");
    /**
     * Parses the first ten characters of each element's month string.
     */
    private SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Turns a month's date into a plain number.
     */
    private SimpleDateFormat sdf4 = new SimpleDateFormat("yyyyMMdd");
    /**
     * Gives year*100+month as an int, so months can be compared numerically; a later month always
     * yields a larger number.
     */
    private SimpleDateFormat sdf5 = new SimpleDateFormat("yyyyMM");

    View selectDateContainer;

    BarChart monthlyDistanceGraph;

    TextView txtDailyValue1;
    TextView txtDailyValue2;
    TextView txtDailyValue3;

    Spinner yearSpinner;

    Spinner monthSpinner;

    Spinner daySpinner;

    LinearLayout panelDayTable;

    View dailyMorningDot;

    View dailyAfternoonDot;

    View dailyNightDot;

    Button btChangeDate;

    Button btMonthlyDistanceInfo;

    FloatingActionButton infoButton;

    ProgressBar loadingCircle;

    MenuItem findMenuItem;

    /**
     * Reference month: the spinners write year and month into it, and `updateGraph` plots only
     * months up to and including it. The constructor starts it at the current time.
     */
    private GregorianCalendar refDate = (GregorianCalendar) GregorianCalendar.getInstance();
    /**
     * Last successful response: either the event payload itself or its `MonthlyMileageResponse`
     * child, depending on the server mode.
     */
    private JSONObject monthlyDataObj;

    /**
     * Factor applied to every distance before display, paired with the unit suffix `um`; both are
     * reset in `initViews` from the distance-units preference.
     */
    private double multiplier = 1;
    private String um = " Km";

    /**
     * Index in the JSON array of the first plotted month; a bar's x index plus this offset gives
     * back the array index.
     */
    private int dataOffset = 0;

    /**
     * Child index in `panelDayTable` of the highlighted row, or -1 when none. Child 0 is never
     * removed by `updateGraph`, so month rows start at index 1.
     */
    private int prevSelIndex = -1;

    /**
     * Retaining the instance keeps fields such as `refDate` and `monthlyDataObj` across
     * configuration changes; `refDate` starts at the current time.
     */
    public MonthlyDistanceFragment() {
        setRetainInstance(true);
        setHasOptionsMenu(true);
        refDate.setTimeInMillis(System.currentTimeMillis());
    }

    @Override
    public void onResume() {
        // Reloads data every time the fragment resumes, using whatever month `refDate` currently
        // holds.
        super.onResume();
        changeDateClicked();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // In landscape the find item is hidden. In portrait it gets an icon-font glyph and toggles
        // the date selector. `findMenuItem` must already be bound when this runs.
        if (isLandscape()) {
            findMenuItem.setVisible(false);
        } else {
            TextDrawable find = new TextDrawable(CobraAppLib_.context);
            find.setTextColor(appConfig().getDefaultTextColor());
            find.setText("Y");
            find.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
            find.setTypeface(Typeface.createFromAsset(CobraAppLib_.context.getAssets(), appLib.getAppIconsFontName()));
            findMenuItem.setIcon(find);
            findMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    toggleFindBar();
                    return true;
                }
            });
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater mi) {
        super.onCreateOptionsMenu(menu, mi);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up button closes the whole activity rather than popping back.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lets the first `updateGraph` after `initViews` fill the three portrait value fields; later
     * rebuilds leave them to bar selection.
     */
    boolean firstStart = true;

    public void toggleFindBar() {
        // Flips the date selector between `VISIBLE` and `GONE`; any other visibility state becomes
        // `VISIBLE`.
        selectDateContainer.setVisibility(selectDateContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }


    public void initViews() {
        // Resets first-start and unit state, so calling this again re-reads the units preference.
        firstStart = true;

        multiplier = 1;
        um = " Km";
        if (com.tordefen.mobile.appframework.Prefs.getAppPrefs().getDistanceUnits().equals("Miles")) {
            // km to miles
            multiplier = 0.6211180124223602;
            um = " Miles";
        }

        // `mutate()` gives each dot its own drawable state, so recoloring one does not recolor
        // other views sharing the same background resource.
        GradientDrawable background = (GradientDrawable) dailyMorningDot.getBackground();
        background.mutate();
        background.setColor(appConfig().getBarilottoBaseColor());
        dailyMorningDot.setBackground(background);

        background = (GradientDrawable) dailyAfternoonDot.getBackground();
        background.mutate();
        background.setColor(appConfig().getBarilottoLevel2Color());
        background = (GradientDrawable) dailyNightDot.getBackground();
        background.mutate();
        background.setColor(appConfig().getBarilottoLevel1Color());

        // The info button and the info text button are optional in the layout, so each is styled
        // only when bound.
        if (infoButton != null) {
            infoButton.setBackgroundTintList(ColorStateList.valueOf(appConfig().getFabColor()));
            TextDrawable fa = new TextDrawable(CobraAppLib_.context);
            fa.setTextColor(appConfig().getAccentTextColor());
            fa.setText("C");
            fa.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            fa.setTypeface(Typeface.createFromAsset(CobraAppLib_.context.getAssets(), appLib.getAppIconsFontName()));
            infoButton.setImageDrawable(fa);
        }

        if (btMonthlyDistanceInfo != null) {
            btMonthlyDistanceInfo.setTypeface(appLib.getAppIconsFont());
            btMonthlyDistanceInfo.setTextColor(appConfig().getFabColor());
        }

        // Tints the progress spinner's indeterminate drawable with the primary color.
        DrawableCompat.setTint(DrawableCompat.wrap(loadingCircle.getIndeterminateDrawable()),
                appConfig().getPrimaryColor());

        ArrayList<String> yearList = new ArrayList<>();
        // Years run from 2015 through `refDate`'s year, so spinner position p always stands for
        // year 2015 + p; the listener below relies on the same mapping.
        for (int i = 2015; i <= refDate.get(Calendar.YEAR); i++) {
            yearList.add("" + i);
        }
        ArrayAdapter yearAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, yearList);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner.setAdapter(yearAdapter);

        ArrayList<String> monthList = new ArrayList<>();

        // Builds locale month names with the first letter uppercased. Day 1 is set before the
        // month so that a later day of month (say the 31st) does not roll into the next month.
        for (int i = 0; i < 12; i++) {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat monthDate = new SimpleDateFormat("MMM");
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.MONTH, i);
            String currMonth = monthDate.format(c.getTime());
            currMonth = currMonth.substring(0, 1).toUpperCase() + currMonth.substring(1);
            monthList.add(currMonth);
        }
        ArrayAdapter monthAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, monthList);
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        monthSpinner.setAdapter(monthAdapter);

        // Sets the initial selections from `refDate` before the listeners are attached.
        yearSpinner.setSelection(refDate.get(Calendar.YEAR) - 2015);
        monthSpinner.setSelection(refDate.get(Calendar.MONTH));

        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the chosen year. Only in landscape does this reload at once; in portrait
                // the new year is used on the next `changeDateClicked`.
                refDate.set(Calendar.YEAR, i + 2015);
                if (isLandscape()) {
                    loadingCircle.setVisibility(View.VISIBLE);
                    ((DrivingBehaviourActivity) getActivity()).loadMonthlyMileageData();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The day is set to 1 before the month so that, for example, the 31st moved to a
                // 30-day month does not roll over into the following month.
                refDate.set(Calendar.DAY_OF_MONTH, 1);
                refDate.set(Calendar.MONTH, i);
                if (isLandscape()) {
                    loadingCircle.setVisibility(View.VISIBLE);
                    ((DrivingBehaviourActivity) getActivity()).loadMonthlyMileageData();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Tints the change-date button with the primary color through a wrapped drawable.
        Drawable btBackground = DrawableCompat.wrap(btChangeDate.getBackground());
        DrawableCompat.setTint(btBackground, appConfig().getPrimaryColor());
        btChangeDate.setBackgroundDrawable(btBackground);
        btChangeDate.setTextColor(appConfig().getPrimaryTextColor());

        // Zoom and scaling are turned off so the bars stay at a fixed size and taps only select.
        monthlyDistanceGraph.setDoubleTapToZoomEnabled(false);
        monthlyDistanceGraph.setPinchZoom(false);


        monthlyDistanceGraph.setScaleYEnabled(false);
        monthlyDistanceGraph.setScaleXEnabled(false);

        monthlyDistanceGraph.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        monthlyDistanceGraph.getXAxis().resetLabelsToSkip();
        monthlyDistanceGraph.getXAxis().setSpaceBetweenLabels(1);
        monthlyDistanceGraph.getXAxis().setDrawGridLines(false);
        monthlyDistanceGraph.getXAxis().setAxisLineColor(getResources().getColor(R.color.db_graph_lines_color));
        monthlyDistanceGraph.getAxisLeft().setDrawAxisLine(false);
        monthlyDistanceGraph.getAxisLeft().setGridLineWidth(Utils.dpToPx(1, getResources()));
        monthlyDistanceGraph.getAxisLeft().setGridColor(getResources().getColor(R.color.db_graph_lines_color));
        monthlyDistanceGraph.getAxisLeft().setTextColor(getResources().getColor(R.color.db_graph_text_color));
        monthlyDistanceGraph.getXAxis().setTextSize(8);


        monthlyDistanceGraph.setDoubleTapToZoomEnabled(false);
        monthlyDistanceGraph.setPinchZoom(false);

        // Bar taps drive `updateValues`. Because of the debounce, a burst of callbacks within 500
        // ms is handled only once.
        monthlyDistanceGraph.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(final Entry entry, int i, Highlight highlight) {
                Logger.debug("selected entry " + entry + ", index:" + i + ", highlight:" + highlight + ", selecting:" + selecting);
                if (selecting) {
                    return;
                }
                selecting = true;
                updateValues(entry);
                monthlyDistanceGraph.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        selecting = false;
                    }
                }, 500);
            }

            @Override
            public void onNothingSelected() {
                Logger.debug("nothing selected:" + selecting);
                if (selecting) {
                    return;
                }
                // Clears the portrait values or only removes the landscape highlight, unless a
                // selection was handled in the last 500 ms.
                updateValues(null);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sticky registration delivers the most recent posted event right away, so data that
        // arrived while the fragment was stopped is shown on start. The highlight index is reset
        // because the table may have been rebuilt.
        EventBus.getDefault().registerSticky(this);
        prevSelIndex = -1;
    }


    @Override
    public void onStop() {
        // Unregisters before `super.onStop()` so no event handler runs against a stopped fragment.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(final DrivingBehaviourActivity.MonthlyPolicyScoresDataUpdated monthlyPolicyScoresDataUpdated) {
        // The policy-score event is used here only to hide the loading spinner.
        loadingCircle.setVisibility(View.GONE);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(final DrivingBehaviourActivity.MonthlyMileageDataUpdated monthlyMileageDataUpdated) {
        loadingCircle.setVisibility(View.GONE);
        // With no data or an error, the chart is cleared and shows the unavailable text.
        // `monthlyDataObj` keeps its previous value, so bar selection still reads the old data.
        if (monthlyMileageDataUpdated.monthlyMileageData == null || monthlyMileageDataUpdated.error != null) {
            monthlyDistanceGraph.getPaint(Chart.PAINT_INFO).setColor(appConfig().getDefaultTextColor());
            monthlyDistanceGraph.setNoDataText(getString(R.string.db_activity_score_unavailable));
            monthlyDistanceGraph.setDescriptionColor(appConfig().getPrimaryColor());
            monthlyDistanceGraph.clear();
            return;
        }

        // In stat-API mode (outside demo) the payload is the data object itself; otherwise the
        // data sits under `MonthlyMileageResponse`.
        if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) {
            monthlyDataObj = monthlyMileageDataUpdated.monthlyMileageData;
        } else {
            monthlyDataObj = monthlyMileageDataUpdated.monthlyMileageData.optJSONObject("MonthlyMileageResponse");
        }
        updateGraph();
    }

    public void changeDateClicked() {
        // Shows the spinner until the mileage event arrives or `updateGraph` finishes.
        loadingCircle.setVisibility(View.VISIBLE);
        ((DrivingBehaviourActivity) getActivity()).loadMonthlyMileageData();
    }


    /**
     * In portrait, fills the three value fields for the tapped month; in landscape, moves the
     * table highlight instead.
     */
    public void updateValues(final Entry entry) {
        if (isPortrait()) {
            if (entry == null) {
                Logger.debug("empty entry");
                txtDailyValue1.setText("---");
                txtDailyValue2.setText("---");
                txtDailyValue3.setText("---");
                return;
            }
            Logger.debug("Clicked entry:" + entry.getXIndex() + ", dataOffset = " + dataOffset);
            JSONObject dayObj;
            // Recovers the array index from the bar's x index. Example: x index 2 with
            // `dataOffset` 10 reads element 12, the same element `updateGraph` plotted at x = 12 -
            // 10.
            int i = entry.getXIndex() + dataOffset;
            if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) {
                // The user's HZ flag chooses `JOUData` over `TRIData`; a non-null `forceHzKPI`
                // overrides that flag. The same rule is repeated in `updateGraph`.
                boolean useHZ = appLib.getServerLib().getUser().isHzValues();
                if (appLib.getServerLib().forceHzKPI != null) {
                    useHZ = appLib.getServerLib().forceHzKPI;
                }
                if (useHZ) {
                    dayObj = monthlyDataObj.optJSONArray("JOUData").optJSONObject(i);
                } else {
                    dayObj = monthlyDataObj.optJSONArray("TRIData").optJSONObject(i);
                }
            } else {
                dayObj = monthlyDataObj.optJSONArray("Period").optJSONObject(i);
            }
            try {
                // Each value tries the capitalized key, then the lowercase key, then 0. A missing
                // array or element throws, which the catch turns into "---".
                final double morning = dayObj.optDouble("Morning", dayObj.optDouble("morning", 0)) * multiplier;
                final double afternoon = dayObj.optDouble("Afternoon", dayObj.optDouble("afternoon", 0)) * multiplier;
                final double night = dayObj.optDouble("Night", dayObj.optDouble("night", 0)) * multiplier;


                // Always exactly one decimal in the default locale; for example 12.34 becomes
                // "12.3" (or "12,3" where the comma is the decimal mark).
                final NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
                nf.setMaximumFractionDigits(1);
                nf.setMinimumFractionDigits(1);

                txtDailyValue1.setText(nf.format(morning) + um);
                txtDailyValue2.setText(nf.format(afternoon) + um);
                txtDailyValue3.setText(nf.format(night) + um);
            } catch (Exception e) {
                txtDailyValue1.setText("---");
                txtDailyValue2.setText("---");
                txtDailyValue3.setText("---");
                Logger.debug("null values");
                return;
            }
        } else {
            // Restores the border background of the previously highlighted row, then highlights
            // the row at x index + 1, because child 0 is not a month row.
            if (prevSelIndex >= 0) {
                final LinearLayout rowView = (LinearLayout) (panelDayTable.getChildAt(prevSelIndex));
                rowView.setBackgroundResource(R.drawable.db_border_top);
            }
            if (entry != null) {
                final LinearLayout rowView = (LinearLayout) (panelDayTable.getChildAt(entry.getXIndex() + 1));
                rowView.setBackgroundColor(0xfff3f3f3);
                prevSelIndex = entry.getXIndex() + 1;
            }
        }
    }

    public void updateGraph() {

        ArrayList<String> xVals = new ArrayList<>();
        List<BarEntry> morningDistanceValues = new ArrayList<>();
        List<BarEntry> afternoonDistanceValues = new ArrayList<>();
        List<BarEntry> nightDistanceValues = new ArrayList<>();

        int monthsFound = 0;

        // Up to six months are plotted, or twelve on tablets.
        int maxMonths = 6;
        if (isTablet()) {
            maxMonths = 12;
        }

        // `refDate` as year*100+month, the upper bound for plotted months.
        int currMonth = Integer.parseInt(sdf5.format(refDate.getTime()), 10);

        if (monthlyDataObj != null) {
            JSONArray array = null;
            if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) {
                boolean useHZ = appLib.getServerLib().getUser().isHzValues();
                if (appLib.getServerLib().forceHzKPI != null) {
                    useHZ = appLib.getServerLib().forceHzKPI;
                }
                if (useHZ) {
                    array = monthlyDataObj.optJSONArray("JOUData");
                } else {
                    array = monthlyDataObj.optJSONArray("TRIData");
                }
            } else {
                if (monthlyDataObj.has("Period")) {
                    array = monthlyDataObj.optJSONArray("Period");
                }
            }

            // If the array exists but no element qualifies, `dataOffset` stays equal to the
            // length, so the plotting loop below does not run.
            dataOffset = 0;
            if (array != null) {
                int len = array.length();
                dataOffset = len;

                JSONObject day;
                Date d;

                if (panelDayTable != null) {
                    // Removes every table row from the end down to index 1, keeping child 0, so
                    // the highlight index must be reset.
                    for (int i = panelDayTable.getChildCount() - 1; i > 0; i--) {
                        panelDayTable.removeViewAt(i);
                    }
                    prevSelIndex = -1;
                }
                // get offset
                int months = 0;
                // Walks from the last element backwards. It moves `dataOffset` onto each element
                // whose month is not after `refDate`, stopping once `maxMonths` are counted.
                // Example: length 10 with elements 8 and 9 after `refDate` and six months allowed
                // gives `dataOffset` 2, after counting 7 down to 2. An element whose date fails to
                // parse is skipped.
                for (int i = len - 1; i >= 0; i--) {
                    try {
                        day = array.optJSONObject(i);
                        d = sdf3.parse(day.optString("Month", day.optString("month")).substring(0, "yyyy-mm-dd".length()));
                        if (Integer.parseInt(sdf5.format(d)) <= currMonth) {
                            dataOffset = i;
                            months++;
                            if (months >= maxMonths) {
                                break;
                            }
                        }
                    } catch (ParseException e) {
                    }
                }

                // Plots from `dataOffset` onward, giving each bar the x index i - `dataOffset`
                // that `updateValues` reverses. Continuing the example, elements 2..7 become x
                // 0..5.
                for (int i = dataOffset; i < len; i++) {
                    day = array.optJSONObject(i);
                    try {
                        d = sdf3.parse(day.optString("Month", day.optString("month")).substring(0, "yyyy-mm-dd".length()));
                        final long date = Long.parseLong(sdf4.format(d));
                        int month = Integer.parseInt(sdf5.format(d));

                        // discard future months
                        if (month > currMonth) {
                            continue;
                        }
                        monthsFound++;
                        xVals.add(sdf2.format(d));

                        // The chart values use `optDouble` without a default, so a missing key
                        // yields NaN. The table below uses 0 instead.
                        final float morning = (float) day.optDouble("Morning", day.optDouble("morning")) * (float) multiplier;
                        morningDistanceValues.add(new BarEntry(morning, i - dataOffset));

                        final float afternoon = (float) day.optDouble("Afternoon", day.optDouble("afternoon")) * (float) multiplier;
                        afternoonDistanceValues.add(new BarEntry(afternoon, i - dataOffset));

                        final float night = (float) day.optDouble("Night", day.optDouble("night")) * (float) multiplier;
                        nightDistanceValues.add(new BarEntry(night, i - dataOffset));

                        // The table exists only in the landscape layout. Each plotted month gets a
                        // 40 dp row with morning, afternoon, night and total, each to one decimal
                        // plus the unit.
                        if (panelDayTable != null) {
                            final LinearLayout dailyRow = (LinearLayout) (getLayoutInflater(null).inflate(R.layout.daily_row, null));
                            final TextView lblDay = (TextView) dailyRow.findViewById(R.id.lblDay);
                            lblDay.setText(sdf2.format(d));

                            final double dayMorningValue = day.optDouble("Morning", day.optDouble("morning", 0)) * multiplier;
                            final double dayAfternoonValue = day.optDouble("Afternoon", day.optDouble("afternoon", 0)) * multiplier;
                            final double dayNightValue = day.optDouble("Night", day.optDouble("night", 0)) * multiplier;
                            final double dayTotalValue = day.optDouble("Total", day.optDouble("total", 0)) * multiplier;

                            final NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
                            nf.setMinimumFractionDigits(1);
                            nf.setMaximumFractionDigits(1);

                            final TextView lblMorning = (TextView) dailyRow.findViewById(R.id.lblMorning);
                            lblMorning.setText(nf.format(dayMorningValue) + um);

                            final TextView lblAfternoon = (TextView) dailyRow.findViewById(R.id.lblAfternoon);
                            lblAfternoon.setText(nf.format(dayAfternoonValue) + um);

                            final TextView lblNight = (TextView) dailyRow.findViewById(R.id.lblNight);
                            lblNight.setText(nf.format(dayNightValue) + um);

                            final TextView lblTotal = (TextView) dailyRow.findViewById(R.id.lblTotal);
                            lblTotal.setText(nf.format(dayTotalValue) + um);

                            panelDayTable.addView(dailyRow,
                                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(40, getResources())));

                        }
                    } catch (ParseException e) {
                    }
                    // Stops once `maxMonths` months have been plotted, even if later elements
                    // remain.
                    if (monthsFound >= maxMonths) {
                        break;
                    }
                }
            }
            Logger.debug("months found: " + monthsFound);
        }
        // The three series use the same colors as the legend dots set in `initViews`.
        BarDataSet setMorning, setAfternoon, setNight;
        setMorning = new BarDataSet(morningDistanceValues, "morning");
        setMorning.setColor(appConfig().getBarilottoBaseColor());
        setAfternoon = new BarDataSet(afternoonDistanceValues, "afternoon");
        setAfternoon.setColor(appConfig().getBarilottoLevel2Color());
        setNight = new BarDataSet(nightDistanceValues, "night");
        setNight.setColor(appConfig().getBarilottoLevel1Color());

        List<BarDataSet> dataSets = new ArrayList<>();
        dataSets.add(setMorning);
        dataSets.add(setAfternoon);
        dataSets.add(setNight);

        // `xVals` and the entries are built in the same loop, so each label matches its bars.
        // Value labels on bars are turned off.
        final BarData data = new BarData(xVals, dataSets);
        data.setDrawValues(false);

        monthlyDistanceGraph.setData(data);
        monthlyDistanceGraph.setGridBackgroundColor(0);
        monthlyDistanceGraph.notifyDataSetChanged();
        monthlyDistanceGraph.setDescription("");

        // This text appears when the data set built above has no entries.
        monthlyDistanceGraph.setNoDataText(getString(R.string.db_activity_no_data_try_again));
        monthlyDistanceGraph.getLegend().setEnabled(false);
        monthlyDistanceGraph.getAxisRight().setEnabled(false);
        monthlyDistanceGraph.invalidate();

        // Runs only once per `initViews`. It fills the portrait fields from the last array
        // element, whichever month that is, and skips the fields when the layout lacks them or the
        // element is null.
        if (firstStart && monthlyDataObj != null) {
            firstStart = false;

            JSONArray array = null;
            if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) {
                boolean useHZ = appLib.getServerLib().getUser().isHzValues();
                if (appLib.getServerLib().forceHzKPI != null) {
                    useHZ = appLib.getServerLib().forceHzKPI;
                }
                if (useHZ) {
                    array = monthlyDataObj.optJSONArray("JOUData");
                } else {
                    array = monthlyDataObj.optJSONArray("TRIData");
                }
            } else {
                array = monthlyDataObj.optJSONArray("Period");
            }

            if (array != null) {
                final JSONObject day = array.optJSONObject(array.length() - 1);
                if (txtDailyValue1 != null && day != null) {
                    try {
                        final double morning = day.optDouble("Morning", day.optDouble("morning", 0)) * multiplier;
                        final double afternoon = day.optDouble("Afternoon", day.optDouble("afternoon", 0)) * multiplier;
                        final double night = day.optDouble("Night", day.optDouble("night", 0)) * multiplier;

                        final NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
                        nf.setMaximumFractionDigits(1);
                        nf.setMinimumFractionDigits(1);

                        txtDailyValue1.setText(nf.format(morning) + um);
                        txtDailyValue2.setText(nf.format(afternoon) + um);
                        txtDailyValue3.setText(nf.format(night) + um);

                    } catch (Exception ignored) {
                        txtDailyValue1.setText("--");
                        txtDailyValue2.setText("--");
                        txtDailyValue3.setText("--");
                    }
                }
            }
        }


        // Hides the spinner even when no data object was available.
        loadingCircle.setVisibility(View.GONE);
    }

    /**
     * Shows a modal info dialog about monthly mileage with a single OK button.
     */
    public void showInfo() {
        final CobraDialogFragment alertDialog = CobraDialogFragment.buildAlertDialog(null, 0,
                getString(R.string.info),
                getString(R.string.driving_monthly_mileage_info), true,
                getString(R.string.bt_ok));
        alertDialog.show(getFragmentManager(), "info");
    }
}
