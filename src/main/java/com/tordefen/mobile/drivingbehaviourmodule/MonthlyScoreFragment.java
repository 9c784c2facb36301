/*
 * Shows a driving score for a 12-month window that ends at a month the user picks, as a line chart
 * plus one row of figures per month. onResume calls changeDateClicked, which shows the progress
 * circle and asks the hosting DrivingBehaviourActivity to load monthly scores. The result comes
 * back as a sticky EventBus event in onEventMainThread, which stores the JSON in monthlyDataObject
 * and calls updateGraph to rebuild the chart and the rows. refDate is the shared state: the year
 * and month spinners write to it, and updateGraph works out the window from it. Landscape adds a
 * per-KPI breakdown to each row and reloads on every spinner change, while portrait keeps the date
 * bar behind a menu toggle.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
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
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonthlyScoreFragment extends CobraBaseFragment {

    LineChart monthlyScoreGraph;
    LinearLayout monthsDataContainer;
    ProgressBar loadingCircle;
    TextView tvMonthlyScoreNoData;
    Spinner yearSpinner, monthSpinner;
    View selectDateContainer;
    Button btChangeDate;
    FloatingActionButton infoButton;
    /**
     * Marks the last month of the window. The constructor sets it to the current time, the
     * spinners overwrite its year and month, and updateGraph only reads a clone of it.
     */
    private GregorianCalendar refDate = (GregorianCalendar) GregorianCalendar.getInstance();
    /**
     * Short month plus two-digit year, used for the chart's x-axis labels in both orientations.
     */
    private SimpleDateFormat sdf2 = new SimpleDateFormat("LLL yy");
    /**
     * Matches the first seven characters of each server month string. It builds refDateStr for the
     * window search and parses each month back into a Date for the other formats.
     */
    private SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM");
    /**
     * Full month and year in the app's configured language, used for the portrait rows.
     */
    private SimpleDateFormat sdf4 = new SimpleDateFormat("LLLL yyyy", new Locale(Prefs.getAppPrefs().getAppLanguage()));
    private SimpleDateFormat sdf5 = new SimpleDateFormat("LLLL");
    TextView txtDailyValue1, txtDailyValue2, txtDailyValue3;
    Button btMonthlyScoreInfo;
    MenuItem findMenuItem;
    /**
     * Holds the period data from the latest successful event, already unwrapped for the non-KPI
     * response shape. A null value makes updateGraph clear the rows and stop.
     */
    private JSONObject monthlyDataObject;
    /**
     * Tried in this order for each month's total score, and only the first code present in
     * kpiScores is used.
     */
    private final String[] KPI_LIST_CODE = {"OV01", "OVHZ", "TF01"};
    /**
     * Index in the period array of the first month shown. updateGraph sets it to -1 before the
     * search, and -1 means no month falls in the window.
     */
    private int dataOffset = 0;

    @SuppressLint("SimpleDateFormat")
    public MonthlyScoreFragment() {
        // A retained instance survives configuration changes such as rotation, so refDate and
        // monthlyDataObject carry over to the new views.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        refDate.setTimeInMillis(System.currentTimeMillis());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts a fresh load, so the data is refreshed each time the screen comes
        // back.
        changeDateClicked();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // In landscape the date-bar toggle is removed from the menu. In portrait its icon is a
        // TextDrawable that draws one character in the app's icon font, and a tap shows or hides
        // the date bar.
        if (isLandscape()) {
            menu.removeItem(findMenuItem.getItemId());
        } else {
            TextDrawable buttonDrawable = new TextDrawable(CobraAppLib_.context);
            buttonDrawable.setTextColor(appConfig().getDefaultTextColor());
            buttonDrawable.setText("Y");
            buttonDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
            buttonDrawable.setTypeface(Typeface.createFromAsset(CobraAppLib_.context.getAssets(), appLib.getAppIconsFontName()));
            findMenuItem.setIcon(buttonDrawable);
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
        // The home/up button finishes the whole hosting activity instead of going back in the
        // fragment stack.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void toggleFindBar() {
        // Any state other than VISIBLE, INVISIBLE included, switches to VISIBLE.
        selectDateContainer.setVisibility((selectDateContainer.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
    }

    @SuppressLint("RestrictedApi")
    @AfterViews
    public void initViews() {
        // The info button and the info text button may be missing from the current layout, so they
        // are styled only when present.
        if (infoButton != null) {
            infoButton.setBackgroundTintList(ColorStateList.valueOf(appConfig().getFabColor()));
            TextDrawable buttonDrawable = new TextDrawable(CobraAppLib_.context);
            buttonDrawable.setTextColor(appConfig().getAccentTextColor());
            buttonDrawable.setText("C");
            buttonDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            buttonDrawable.setTypeface(Typeface.createFromAsset(CobraAppLib_.context.getAssets(), appLib.getAppIconsFontName()));
            infoButton.setImageDrawable(buttonDrawable);
        }

        if (btMonthlyScoreInfo != null) {
            btMonthlyScoreInfo.setTypeface(appLib.getAppIconsFont());
            btMonthlyScoreInfo.setTextColor(appConfig().getFabColor());
        }

        // Tints the progress circle's indeterminate drawable with the app's primary colour.
        Drawable wrappedDrawable = DrawableCompat.wrap(loadingCircle.getIndeterminateDrawable());
        DrawableCompat.setTint(wrappedDrawable, appConfig().getPrimaryColor());

        ArrayList years = new ArrayList();
        // Years run from 2015 to the current year inclusive, so list position p always means year
        // 2015 + p. The listener at 184 and the selection at 178 rely on this. For example, if
        // refDate's year is 2015 + 3, there are four entries and index 3 is selected.
        for (int y = 2015; y <= refDate.get(Calendar.YEAR); y++) {
            years.add("" + y);
        }

        ArrayAdapter yearsAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, years);
        yearsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner.setAdapter(yearsAdapter);

        ArrayList months = new ArrayList();
        for (int i = 0; i < 12; i++) {
            // Month titles use the default locale's short names. The day is set to 1 before the
            // month so a day such as the 30th cannot spill February over into March, and the first
            // letter is then upper-cased.
            Calendar cal = Calendar.getInstance();
            @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("MMM");
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.MONTH, i);
            String title = format.format(cal.getTime());

            title = title.substring(0, 1).toUpperCase() + title.substring(1);
            months.add(title);
        }
        ArrayAdapter monthsAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, months);
        monthsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        monthSpinner.setAdapter(monthsAdapter);

        yearSpinner.setSelection(refDate.get(Calendar.YEAR) - 2015);
        monthSpinner.setSelection(refDate.get(Calendar.MONTH));

        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // In landscape any year change reloads at once. In portrait only refDate changes,
                // and the reload waits until changeDateClicked runs.
                refDate.set(Calendar.YEAR, position + 2015);
                if (isLandscape()) {
                    loadingCircle.setVisibility(View.VISIBLE);
                    ((DrivingBehaviourActivity) getActivity()).loadMonthlyPolicyScoresData();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Setting day 1 first keeps the chosen month from rolling over. For example, on
                // the 31st, choosing April would otherwise give May 1.
                refDate.set(Calendar.DAY_OF_MONTH, 1);
                refDate.set(Calendar.MONTH, position);
                if (isLandscape()) {
                    loadingCircle.setVisibility(View.VISIBLE);
                    ((DrivingBehaviourActivity) getActivity()).loadMonthlyPolicyScoresData();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Wraps the change-date button's background so it can be tinted with the primary colour.
        Drawable btChangeDateDrawable = DrawableCompat.wrap(btChangeDate.getBackground());
        DrawableCompat.setTint(btChangeDateDrawable, appConfig().getPrimaryColor());
        btChangeDate.setBackgroundDrawable(btChangeDateDrawable);
        btChangeDate.setTextColor(appConfig().getPrimaryTextColor());

        // Only horizontal zoom is configured here. updateGraph later turns touch off entirely once
        // data is set.
        monthlyScoreGraph.setScaleYEnabled(false);
        monthlyScoreGraph.setScaleXEnabled(true);
        monthlyScoreGraph.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        monthlyScoreGraph.getXAxis().resetLabelsToSkip();
        monthlyScoreGraph.getXAxis().setSpaceBetweenLabels(1);
        monthlyScoreGraph.getXAxis().setDrawGridLines(false);
        monthlyScoreGraph.getXAxis().setAxisLineColor(getResources().getColor(R.color.db_graph_lines_color));
        monthlyScoreGraph.getAxisLeft().setGridLineWidth(Utils.dpToPx(1.0F, getResources()));
        monthlyScoreGraph.getAxisLeft().setDrawAxisLine(false);
        monthlyScoreGraph.getAxisLeft().setGridColor(getResources().getColor(R.color.db_graph_lines_color));
        monthlyScoreGraph.getAxisLeft().setTextColor(getResources().getColor(R.color.db_graph_text_color));
        monthlyScoreGraph.setNoDataText(getString(R.string.db_activity_no_data_try_again));
    }

    @Override
    public void onStart() {
        super.onStart();
        // A sticky registration delivers the last posted MonthlyPolicyScoresDataUpdated right
        // away. A result that finished while the fragment was stopped still reaches the views. The
        // unregister in onStop pairs with this call.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEventMainThread(DrivingBehaviourActivity.MonthlyPolicyScoresDataUpdated event) {
        // On a null payload or an error, the progress circle is hidden, the chart's own no-data
        // text is blanked, and the unavailable message goes into the separate text view when the
        // layout has one.
        if (event.monthlyPolicyScoresData == null || event.error != null) {
            loadingCircle.setVisibility(View.GONE);

            monthlyScoreGraph.getPaint(Chart.PAINT_INFO).setColor(appConfig().getDefaultTextColor());
            monthlyScoreGraph.setNoDataText("");
            if (tvMonthlyScoreNoData != null) {
                tvMonthlyScoreNoData.setVisibility(View.VISIBLE);
                tvMonthlyScoreNoData.setText(getString(R.string.db_activity_score_unavailable));
            }
            monthlyScoreGraph.clear();

            return;
        }

        if (tvMonthlyScoreNoData != null)
            tvMonthlyScoreNoData.setVisibility(View.GONE);

        // This condition matches useKpis in updateGraph. Both places must agree, or updateGraph
        // will look for keys that the stored object does not have.
        if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) {
            monthlyDataObject = (event.monthlyPolicyScoresData);
        } else {
            monthlyDataObject = (event.monthlyPolicyScoresData.optJSONObject("MonthlyPolicyScoresResponse"));
        }

        updateGraph();
    }

    public void changeDateClicked() {
        // The circle stays visible until onEventMainThread hides it on error or updateGraph hides
        // it on success.
        loadingCircle.setVisibility(View.VISIBLE);
        ((DrivingBehaviourActivity) getActivity()).loadMonthlyPolicyScoresData();
    }

    /**
     * Rebuilds the chart and the month rows from monthlyDataObject and refDate. It picks the
     * period array, finds the first month not earlier than eleven months before refDate, shows up
     * to 12 months from there, and feeds the chart one rounded total per month.
     */
    public void updateGraph() {

        loadingCircle.setVisibility(View.GONE);

        // The old rows are removed before any early return, so rows from an earlier load never
        // stay on screen.
        monthsDataContainer.removeAllViews();

        if (monthlyDataObject == null)
            return;

        ArrayList<String> xVals = new ArrayList<String>();

        List<Entry> entries = new ArrayList<>();

        // Works on a clone so refDate itself is not moved back. The window starts 11 months before
        // refDate's month. For example, if refDate is in March, refDateStr names April of the
        // previous year in yyyy-MM form.
        GregorianCalendar refCalendar = (GregorianCalendar) refDate.clone();
        refCalendar.add(Calendar.MONTH, -11);
        String refDateStr = sdf3.format(refCalendar.getTime());
        boolean useKpis = (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode());

        JSONArray jsonArray = null;

        // With KPIs, the JOUData or TRIData period array is chosen from the user's flag, and
        // forceHzKPI wins whenever it is not null. With no user, jsonArray stays null and the
        // timeframe message is shown.
        if (useKpis) {
            if (appLib.getServerLib().getUser() != null) {
                boolean hasHzKPI = appLib.getServerLib().getUser().isHzValues();
                if (appLib.getServerLib().forceHzKPI != null) {
                    hasHzKPI = appLib.getServerLib().forceHzKPI;
                }
                if (hasHzKPI)
                    jsonArray = monthlyDataObject.optJSONObject("JOUData").optJSONArray("period");
                else
                    jsonArray = monthlyDataObject.optJSONObject("TRIData").optJSONArray("period");
            }
        } else {
            jsonArray = monthlyDataObject.optJSONArray("Period");
        }

        int totalMonths = 0;
        dataOffset = -1;

        // A plain string comparison orders months correctly because yyyy-MM is zero-padded. Taking
        // the first match assumes the period array is in ascending month order. Each month key is
        // read as "Month", falling back to "month".
        if (jsonArray != null && jsonArray.length() > 0) {
            totalMonths = jsonArray.length();
            for (int i = 0; i < totalMonths; i++) {
                JSONObject currentMonthJson = jsonArray.optJSONObject(i);
                if (currentMonthJson.optString("Month", currentMonthJson.optString("month")).substring(0, 7).compareTo(refDateStr) >= 0) {
                    dataOffset = i;
                    break;
                }
            }
        }

        // No month at or after the window start leads to the timeframe message and an empty chart.
        if (dataOffset < 0) {
            monthlyScoreGraph.getPaint(Chart.PAINT_INFO).setColor(appConfig().getDefaultTextColor());
            monthlyScoreGraph.setNoDataText("");
            if (tvMonthlyScoreNoData != null) {
                tvMonthlyScoreNoData.setVisibility(View.VISIBLE);
                tvMonthlyScoreNoData.setText(getString(R.string.db_monthlyscore_no_data_timeframe));
            }
            monthlyScoreGraph.clear();
            return;
        } else {
            if (tvMonthlyScoreNoData != null)
                tvMonthlyScoreNoData.setVisibility(View.GONE);
        }

        // keep a full 12-month window when the first matching month is too close to the end
        if (dataOffset > 0) {
            // Example: with 20 months and a match at 15, 15 + 12 = 27 is more than 20, so the
            // offset becomes 8 and indices 8 to 19 are shown. With 5 months the offset would be
            // -7, so it is clamped to 0. The window is bounded by array indices, not by refDate's
            // month.
            if (dataOffset + 12 > totalMonths) {
                dataOffset = totalMonths - 12;
                if (dataOffset < 0)
                    dataOffset = 0;
            }
        }

        // At most 12 months are shown, and fewer when the array ends first.
        for (int i = dataOffset; i < dataOffset + 12; i++) {
            if (i >= totalMonths) {
                break;
            }
            JSONObject currentMonthJson = jsonArray.optJSONObject(i);
            double totalScore = 0, kpi1Score = 0, kpi2Score = 0, kpi3Score = 0;
            String monthStr = currentMonthJson.optString("Month", currentMonthJson.optString("month")).substring(0, 7);

            // If none of the listed codes is found, the total stays 0 for that month.
            if (useKpis) {
                JSONArray kpis = currentMonthJson.optJSONArray("kpiScores");
                for (String KPI_CODE : KPI_LIST_CODE) {
                    JSONObject jsonKPIObj = appLib.getServerLib().getKpiObject(kpis, KPI_CODE, null);
                    if (jsonKPIObj != null) {
                        totalScore = jsonKPIObj.optDouble("value", 0);
                        break;
                    }
                }
            } else {
                totalScore = currentMonthJson.optJSONObject("Scores").optDouble("KpiTotal");
            }

            // The x index is the month's position inside the window, starting at 0, which lines up
            // with the order of labels in xVals. The value is rounded for the chart.
            entries.add(new Entry(Math.round((float) totalScore), i - dataOffset));

            try {
                if (isLandscape()) {
                    String monthName = sdf2.format(sdf3.parseObject(monthStr));

                    // Only the array's last element gets the padded label, so the padding appears
                    // only when the window reaches the end of the data.
                    if (i == totalMonths - 1) {
                        monthName += "   ";
                    }

                    xVals.add(monthName);

                    // The landscape row shows the month name, three KPI figures and the total. Any
                    // GL code missing from kpiScores leaves its figure at 0. The figures are cut
                    // by the int cast while the chart rounds, so 79.6 shows as 79 in the row but
                    // 80 on the chart.
                    final LinearLayout monthDataContainer = (LinearLayout) getLayoutInflater(null).inflate(R.layout.month_data_layout, null);
                    if (useKpis) {
                        JSONArray kpis = currentMonthJson.optJSONArray("kpiScores");
                        if (kpis != null) {
                            JSONObject jsonKPIObj = appLib.getServerLib().getKpiObject(kpis, "GL01", null);
                            if (jsonKPIObj != null) {
                                kpi1Score = jsonKPIObj.optDouble("value", 0);
                            }

                            jsonKPIObj = appLib.getServerLib().getKpiObject(kpis, "GL02", null);
                            if (jsonKPIObj != null) {
                                kpi2Score = jsonKPIObj.optDouble("value", 0);
                            }
                            jsonKPIObj = appLib.getServerLib().getKpiObject(kpis, "GL03", null);
                            if (jsonKPIObj != null) {
                                kpi3Score = jsonKPIObj.optDouble("value", 0);
                            }
                        }
                    } else {
                        kpi1Score = currentMonthJson.optJSONObject("Scores").optDouble("Kpi1");
                        kpi2Score = currentMonthJson.optJSONObject("Scores").optDouble("Kpi2");
                        kpi3Score = currentMonthJson.optJSONObject("Scores").optDouble("Kpi3");
                    }

                    ((TextView) monthDataContainer.findViewById(R.id.txtMonthName)).setText(sdf5.format(sdf3.parseObject(monthStr)).toUpperCase());
                    ((TextView) monthDataContainer.findViewById(R.id.txtSpeedScore)).setText(String.format("%d", (int) kpi1Score));
                    ((TextView) monthDataContainer.findViewById(R.id.txtRoadTypeScore)).setText(String.format("%d", (int) kpi2Score));
                    ((TextView) monthDataContainer.findViewById(R.id.txtAccBreakingScore)).setText(String.format("%d", (int) kpi3Score));
                    ((TextView) monthDataContainer.findViewById(R.id.txtTotalScore)).setText(String.format("%d", (int) totalScore));

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    monthsDataContainer.addView(monthDataContainer, lp);
                } else {
                    String monthName = sdf2.format(sdf3.parseObject(monthStr));

                    if (i == totalMonths - 1) {
                        monthName += "   ";
                    }
                    xVals.add(monthName);

                    // The same layout id is cast to FrameLayout here and to LinearLayout in
                    // landscape. This relies on the portrait variant of month_data_layout having a
                    // FrameLayout root.
                    final FrameLayout monthDataContainer = (FrameLayout) getLayoutInflater(null).inflate(R.layout.month_data_layout, null);
                    ((TextView) monthDataContainer.findViewById(R.id.txtMonthName)).setText(sdf4.format(sdf3.parseObject(monthStr)));
                    ((TextView) monthDataContainer.findViewById(R.id.txtMonthValue)).setText(String.format(Locale.ENGLISH, "%d", (int) totalScore));

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    monthsDataContainer.addView(monthDataContainer, lp);
                }
            } catch (ParseException e) {
                // months with an unparsable date get no label or row
            }
        }

        // A line needs two points, so a single month is drawn as a flat line. With one entry of 75
        // at x 0, the entries become (75, 0) and (75, 1), and the label is duplicated to match.
        if (entries.size() == 1) {
            entries.get(0).setXIndex(1);
            entries.add(0, new Entry(Math.round(entries.get(0).getVal()), 0));
            xVals.add(0, xVals.get(0).toString());
        }

        LineDataSet set1 = new LineDataSet(entries, "Score");
        set1.setColor(appConfig().getPrimaryColor());
        set1.setDrawCircles(false);
        set1.setDrawCubic(true);

        // Values, legend, right axis and touch are all switched off, so the chart is for display
        // only.
        LineData data = new LineData(xVals, set1);
        data.setDrawValues(false);
        monthlyScoreGraph.setData(data);
        monthlyScoreGraph.getLegend().setEnabled(false);
        monthlyScoreGraph.setGridBackgroundColor(Color.TRANSPARENT);
        monthlyScoreGraph.setDescription("");
        monthlyScoreGraph.getAxisRight().setEnabled(false);
        monthlyScoreGraph.disableScroll();
        monthlyScoreGraph.setTouchEnabled(false);
        // Left-axis labels are shown with no decimals, so 72.4 reads as "72".
        monthlyScoreGraph.getAxisLeft().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.format("%.0f", value);
            }
        });
        // Forces a redraw with the new data.
        monthlyScoreGraph.invalidate();
    }

    public void showInfo() {
        // Opens a simple alert holding the monthly-score info text and an OK button, shown under
        // the tag "info".
        CobraDialogFragment dialog = CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info), getString(R.string.monthly_score_info_text), true, getString(R.string.bt_ok));
        dialog.show(getFragmentManager(), "info");
    }
}
