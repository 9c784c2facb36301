/*
 * Shows how a driver's distance for one month splits across urban, extra-urban and motorway roads.
 * It sets these shares beside the community's figures in a pie chart and percentage labels, and,
 * for a chosen slice, breaks them down into morning, afternoon and night. changeDateClicked asks
 * the host DrivingBehaviourActivity to load data for refDate, and the result comes back as a
 * sticky EventBus event while the fragment is started. The event handler stores three JSON
 * objects, then updateGraph fills the main chart and labels; in landscape, fillPreviousMonthData
 * compares the month with the previous one. Keys are read in two shapes: lower-camel keys under
 * JOUData/TRIData and communityStats when the stat API is on outside demo mode, and Italian-named
 * keys under CommunityStats otherwise. Every distance is scaled by multiplier, which initViews
 * sets from the unit preference.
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
import android.widget.RelativeLayout;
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
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.greenrobot.event.EventBus;

import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * View fields that are used without a null check, such as the spinners, the colour dots, the main
 * chart and loadingCircle, must be bound before initViews or the event handler run. Fields that
 * are checked for null first (txtDistTitle, infoButton, btRoadTypeScoreInfo, txtMonthRef,
 * roadTypeGraphDetail) may be absent from the current layout.
 */
public class RoadTypeFragment extends CobraBaseFragment {
    TextView lbRoadType;
    TextView txtTotalKm;
    TextView txtTotalUsage;
    TextView txtTotalComm;
    TextView txtExtraUrbanComm;
    TextView txtExtraUrbanUsage;
    TextView txtUrbanComm;
    TextView txtUrbanUsage;
    TextView txtMotorwayComm;
    TextView txtMotorwayUsage;
    TextView txtMorningDistanceKm;
    TextView txtMorningDistanceUsage;
    TextView txtMorningDistanceComm;
    TextView txtAfternoonDistanceKm;
    TextView txtAfternoonDistanceUsage;
    TextView txtAfternoonDistanceComm;
    TextView txtNightDistanceKm;
    TextView txtNightDistanceUsage;
    TextView txtNightDistanceComm;
    PieChart roadTypeGraph;
    PieChart roadTypeGraphDetail;
    TextView txtMonthRef;
    Button btChangeDate;
    TextView txtDistTitle;
    LinearLayout roadTypeDetailsContainer;
    View selectDateContainer;
    Spinner yearSpinner;
    Button btRoadTypeScoreInfo;
    FloatingActionButton infoButton;
    View barDrivenMorningDistanceUsage;
    View barDrivenMorningDistanceComm;
    View barDrivenAfternoonDistanceUsage;
    View barDrivenAfternoonDistanceComm;
    View barDrivenNightDistanceUsage;
    View barDrivenNightDistanceComm;
    TextView txtUsagePMUrban;
    TextView txtUsagePMExtraUrban;
    /**
     * Data set of the detail pie. updateGraph rebuilds it and showDayPartDetails recolours it to
     * pick out the selected road type. It stays null until updateGraph has run with
     * roadTypeGraphDetail present.
     */
    PieDataSet dataSet2;
    Spinner monthSpinner;
    ProgressBar loadingCircle;
    View roadUrbanDot;
    View roadExtraUrbanDot;
    View roadMotorwayDot;

    TextView txtUsagePMMotorway;
    TextView txtCommPMUrban;
    TextView txtCommPMExtraUrban;
    TextView txtCommPMMotorway;

    /**
     * Dereferenced without a null check in onPrepareOptionsMenu, so it must be bound before the
     * options menu is prepared.
     */
    MenuItem findMenuItem;


    /**
     * The month being viewed. The spinner listeners change its year and month in place, and
     * changeDateClicked sends its time to the activity. Because the instance is retained, the
     * chosen month survives configuration changes.
     */
    private GregorianCalendar refDate = (GregorianCalendar) GregorianCalendar.getInstance();

    /**
     * LLL is the standalone short month name in the default locale, so the label reads as a short
     * month name followed by a four-digit year.
     */
    private SimpleDateFormat sdf2 = new SimpleDateFormat("LLL yyyy");
    private SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM");
    private SimpleDateFormat sdf4 = new SimpleDateFormat("LLLL yyyy", Locale.ENGLISH);

    /**
     * Lets onResume reset refDate to now only on the first resume of this instance; later resumes,
     * including after rotation, keep the month the user picked.
     */
    boolean firstLaunch = true;

    /**
     * 1 for kilometres, about 0.6211 for miles. updateGraph and showDayPartDetails multiply every
     * distance they read by it.
     */
    private double multiplier = 1;
    /**
     * Unit suffix with a leading space; the distance title shows it trimmed.
     */
    private String um = " Km";
    /**
     * These three objects hold either the raw event payloads or their inner RoadTypeResponse /
     * RoadTypeDayPartResponse objects, depending on the stat API mode. optJSONObject yields null
     * for an absent key, so each can be null.
     */
    private JSONObject roadTypeDayPartDataObject;
    private JSONObject roadTypeDataPreviousMonthObject;
    private JSONObject roadTypeDataObject;

    /**
     * In landscape the find item is hidden, since there a spinner change reloads data at once. In
     * portrait the item shows a single glyph drawn in the app's icon font, and tapping it shows or
     * hides the date picker bar.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        if (isLandscape()) {
            findMenuItem.setVisible(false);
        } else {
            TextDrawable findIcon = new TextDrawable(CobraAppLib_.context);
            findIcon.setTextColor(appConfig().getDefaultTextColor());
            findIcon.setText("Y");
            findIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
            findIcon.setTypeface(Typeface.createFromAsset(CobraAppLib_.context.getAssets(), appLib.getAppIconsFontName()));
            findMenuItem.setIcon(findIcon);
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * setRetainInstance keeps refDate, the JSON objects and firstLaunch across configuration
     * changes. setHasOptionsMenu is needed for the options menu callbacks to be called.
     */
    public RoadTypeFragment() {
        setRetainInstance(true);
        setHasOptionsMenu(true);
        refDate.setTimeInMillis(System.currentTimeMillis());
    }

    /**
     * The home/up button closes the whole host activity; every other item goes to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Any state other than VISIBLE, including INVISIBLE, turns into VISIBLE; VISIBLE turns into
     * GONE.
     */
    public void toggleFindBar() {
        selectDateContainer.setVisibility(selectDateContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * Reads the unit preference, styles the buttons and colour dots, fills the year and month
     * spinners and wires the chart selection listener. multiplier and um are reset first, so that
     * running this again after switching back to kilometres does not keep the mile factor.
     */
    public void initViews() {
        multiplier = 1;
        um = " Km";
        if (Prefs.getAppPrefs().getDistanceUnits().equals("Miles")) {
            // km to miles
            multiplier = 0.621118012422360248;
            um = " Miles";
        }
        if (txtDistTitle != null) txtDistTitle.setText(um.trim());

        if (infoButton != null) {
            infoButton.setBackgroundTintList(ColorStateList.valueOf(appConfig().getFabColor()));
            TextDrawable myIcon = new TextDrawable(CobraAppLib_.context);
            myIcon.setTextColor(appConfig().getAccentTextColor());
            myIcon.setText("C");
            myIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            myIcon.setTypeface(Typeface.createFromAsset(CobraAppLib_.context.getAssets(), appLib.getAppIconsFontName()));
            infoButton.setImageDrawable(myIcon);
        }

        // The cast expects each dot's background to be a GradientDrawable. mutate gives this view
        // its own drawable state, so setting the colour does not recolour other views that share
        // the same resource.
        GradientDrawable bgShape = (GradientDrawable) roadUrbanDot.getBackground();
        bgShape.mutate();
        bgShape.setColor(appConfig().getBarilottoBaseColor());

        GradientDrawable bgShape2 = (GradientDrawable) roadExtraUrbanDot.getBackground();
        bgShape2.mutate();
        bgShape2.setColor(appConfig().getBarilottoLevel2Color());


        GradientDrawable bgShape3 = (GradientDrawable) roadMotorwayDot.getBackground();
        bgShape3.mutate();
        bgShape3.setColor(appConfig().getBarilottoLevel1Color());

        if (btRoadTypeScoreInfo != null) {
            btRoadTypeScoreInfo.setTypeface(appLib.getAppIconsFont());
            btRoadTypeScoreInfo.setTextColor(appConfig().getFabColor());
            // The loading spinner is tinted only inside this branch, so it keeps its default
            // colour when btRoadTypeScoreInfo is absent.
            DrawableCompat.setTint(DrawableCompat.wrap(loadingCircle.getIndeterminateDrawable()), appConfig().getPrimaryColor());
        }

        // Years run from 2015 up to refDate's year, so position p stands for year 2015 + p. The
        // year listener and setSelection below both rely on that offset; for example, year 2018 is
        // position 3.
        List<String> years = new ArrayList<>();
        for (int i = 2015; i <= refDate.get(Calendar.YEAR); i++) {
            years.add(i + "");
        }
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, years);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner.setAdapter(yearAdapter);

        Logger.debug("roadType init views, ref date=" + refDate);

        // While true, both spinner listeners return at once, so that the setAdapter and
        // setSelection calls below do not move refDate or start a reload. It is cleared once the
        // selections are set.
        settingMonth = true;

        DateFormatSymbols dfs = DateFormatSymbols.getInstance(new Locale(appLib.getCurrentLanguageCode()));
        // getShortMonths returns 13 entries for the Gregorian calendar, the last empty, so only
        // the first 12 are kept. Position 0 to 11 then matches Calendar.MONTH.
        monthSpinner.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, Arrays.copyOf(dfs.getShortMonths(), 12)));
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                if (settingMonth) return;

                refDate.set(Calendar.YEAR, pos + 2015);
                // In landscape a new year reloads at once; in portrait the reload waits for a
                // later changeDateClicked call.
                if (isLandscape()) changeDateClicked();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                Logger.debug("month spinner selected:" + pos + ", setting:" + settingMonth);
                if (settingMonth) return;

                // The day is moved to 1 before the month changes, so that a lenient calendar does
                // not roll over. For example, day 31 with April selected would otherwise become
                // the first of May.
                refDate.set(Calendar.DAY_OF_MONTH, 1);
                refDate.set(Calendar.MONTH, pos);
                if (isLandscape()) changeDateClicked();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        yearSpinner.setSelection(refDate.get(Calendar.YEAR) - 2015);
        monthSpinner.setSelection(refDate.get(Calendar.MONTH));
        settingMonth = false;

        // Tints the date button's background with the primary colour and sets the matching text
        // colour.
        Drawable changePeriodButtonColours = DrawableCompat.wrap(btChangeDate.getBackground());
        DrawableCompat.setTint(changePeriodButtonColours, appConfig().getPrimaryColor());
        btChangeDate.setBackgroundDrawable(changePeriodButtonColours);
        btChangeDate.setTextColor(appConfig().getPrimaryTextColor());

        // X indices 0, 1 and 2 match the order in which updateGraph adds the urban, extra-urban
        // and motorway entries. The keys passed are the Italian names, which showDayPartDetails
        // converts in stat API mode.
        if (isLandscape()) {
            roadTypeGraph.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry entry, int i, Highlight highlight) {

                    switch (entry.getXIndex()) {
                        case 0:
                            showDayPartDetails("Urbana");
                            break;
                        case 1:
                            showDayPartDetails("ExtraUrbana");
                            break;
                        case 2:
                            showDayPartDetails("Autostrada");
                            break;
                    }
                }

                @Override
                public void onNothingSelected() {

                }
            });
        } else {
            // Same mapping as in landscape. The difference is that clearing the selection here
            // hides the detail panel and resets the label to its neutral grey title.
            roadTypeGraph.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry entry, int i, Highlight highlight) {
                    switch (entry.getXIndex()) {
                        case 0:
                            showDayPartDetails("Urbana");
                            break;
                        case 1:
                            showDayPartDetails("ExtraUrbana");
                            break;
                        case 2:
                            showDayPartDetails("Autostrada");
                            break;
                    }
                }

                @Override
                public void onNothingSelected() {
                    roadTypeDetailsContainer.setVisibility(View.GONE);
                    lbRoadType.setText(R.string.trip_road_type);
                    lbRoadType.setTextColor(0xff999999);
                }
            });
        }
    }

    /**
     * registerSticky hands over the last RoadTypeDataUpdated posted at once, so data loaded while
     * the fragment was stopped still reaches the screen.
     */
    public void onStart() {
        super.onStart();
        EventBus.getDefault().registerSticky(this);
    }

    /**
     * Unregistering here means no event updates views while the fragment is stopped; onStart picks
     * up the latest sticky event again.
     */
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Runs on the UI thread. A null payload or a set error clears the charts so they show the
     * unavailable text. Otherwise the three objects are stored and the graph is redrawn.
     */
    public void onEventMainThread(DrivingBehaviourActivity.RoadTypeDataUpdated data) {
        if (data.roadTypeData == null || data.error != null) {

            loadingCircle.setVisibility(View.GONE);
            roadTypeGraph.getPaint(Chart.PAINT_INFO).setColor(appConfig().getDefaultTextColor());
            roadTypeGraph.setNoDataText(getString(R.string.db_activity_score_unavailable));
            roadTypeGraph.setDescriptionColor(appConfig().getPrimaryColor());
            roadTypeGraph.clear();
            lbRoadType.setText("");

            if (isLandscape()) {
                roadTypeGraphDetail.getPaint(Chart.PAINT_INFO).setColor(appConfig().getDefaultTextColor());
                roadTypeGraphDetail.setNoDataText(getString(R.string.db_activity_score_unavailable));
                roadTypeGraphDetail.setDescriptionColor(appConfig().getPrimaryColor());
                roadTypeGraphDetail.clear();
            }

        } else {

            // In stat API mode outside demo mode the payloads are used as they are; otherwise each
            // is unwrapped from its response wrapper key.
            if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) {
                roadTypeDataObject = data.roadTypeData;
                roadTypeDataPreviousMonthObject = data.roadTypeDataPreviousMonth;
                roadTypeDayPartDataObject = data.roadTypeDayPartData;
            } else {
                roadTypeDataObject = data.roadTypeData.optJSONObject("RoadTypeResponse");
                roadTypeDataPreviousMonthObject = data.roadTypeDataPreviousMonth.optJSONObject("RoadTypeResponse");
                roadTypeDayPartDataObject = data.roadTypeDayPartData.optJSONObject("RoadTypeDayPartResponse");
            }

            updateGraph();

            if (isLandscape()) {
                fillPreviousMonthData();
            }
        }
    }

    /**
     * Landscape only. For each road type it shows the change from the previous month to this
     * month, both for the user and for the community. usX/cX hold the previous month and X/cX2 the
     * current one. A negative change is shown in red; zero or more is shown in green.
     */
    public void fillPreviousMonthData() {
        double usUrban;
        double usExtraUrban;
        double usMotorway;
        double cUrban;
        double cExtraUrban;
        double cMotorway;

        double urban;
        double extraUrban;
        double motorway;
        double cUrban2;
        double cExtraUrban2;
        double cMotorway2;


        double pmUsUrbanPerc;
        double pmUsExtraUrbanPerc;
        double pmUsMotorwayPerc;
        double pmCUrbanPerc;
        double pmCExtraUrbanPerc;
        double pmCMotorwayPerc;


        // No fraction digits, so a change of 24.6 is shown as "25%".
        NumberFormat decimalFormat = NumberFormat.getInstance(Locale.getDefault());
        decimalFormat.setMaximumFractionDigits(0);

        // Without previous month data, all six labels show "n.a." instead of a percentage.
        if (roadTypeDataPreviousMonthObject == null) {
            txtUsagePMUrban.setText("n.a.");
            txtUsagePMExtraUrban.setText("n.a.");
            txtUsagePMMotorway.setText("n.a.");
            txtCommPMUrban.setText("n.a.");
            txtCommPMExtraUrban.setText("n.a.");
            txtCommPMMotorway.setText("n.a.");
        } else {
            if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) {
                // forceHzKPI, when non-null, overrides the user's setting. True reads JOUData and
                // false reads TRIData, for both months.
                boolean hzValues = appLib.getServerLib().getUser().isHzValues();
                hzValues = appLib.getServerLib().forceHzKPI != null ? appLib.getServerLib().forceHzKPI : hzValues;

                JSONObject usNewData;
                JSONObject cNewData;

                if (hzValues) {

                    usNewData = roadTypeDataPreviousMonthObject.optJSONObject("JOUData");
                    cNewData = roadTypeDataObject.optJSONObject("JOUData");

                } else {
                    usNewData = roadTypeDataPreviousMonthObject.optJSONObject("TRIData");
                    cNewData = roadTypeDataObject.optJSONObject("TRIData");
                }

                JSONObject cCommunityData = roadTypeDataPreviousMonthObject.optJSONObject("communityStats");
                JSONObject cCommunityData2 = roadTypeDataObject.optJSONObject("communityStats");

                usUrban = usNewData.optDouble("urban", 0);
                usExtraUrban = usNewData.optDouble("extraUrban", 0);
                usMotorway = usNewData.optDouble("motorway", 0);
                cUrban = cCommunityData.optDouble("totalUrban", 0);
                cExtraUrban = cCommunityData.optDouble("totalExtraUrban", 0);
                cMotorway = cCommunityData.optDouble("totalMotorway", 0);
                urban = cNewData.optDouble("urban", 0);
                extraUrban = cNewData.optDouble("extraUrban", 0);
                motorway = cNewData.optDouble("motorway", 0);
                cUrban2 = cCommunityData2.optDouble("totalUrban", 0);
                cExtraUrban2 = cCommunityData2.optDouble("totalExtraUrban", 0);
                cMotorway2 = cCommunityData2.optDouble("totalMotorway", 0);
            } else {
                usUrban = roadTypeDataPreviousMonthObject.optDouble("Urbana", 0);
                usExtraUrban = roadTypeDataPreviousMonthObject.optDouble("ExtraUrbana", 0);
                usMotorway = roadTypeDataPreviousMonthObject.optDouble("Autostrada", 0);
                cUrban = roadTypeDataPreviousMonthObject.optJSONObject("CommunityStats").optDouble("TotalUrbana", 0);
                cExtraUrban = roadTypeDataPreviousMonthObject.optJSONObject("CommunityStats").optDouble("TotalExtraUrbana", 0);
                cMotorway = roadTypeDataPreviousMonthObject.optJSONObject("CommunityStats").optDouble("TotalAutostrada", 0);

                urban = roadTypeDataObject.optDouble("Urbana", 0);
                extraUrban = roadTypeDataObject.optDouble("ExtraUrbana", 0);
                motorway = roadTypeDataObject.optDouble("Autostrada", 0);
                cUrban2 = roadTypeDataObject.optJSONObject("CommunityStats").optDouble("TotalUrbana", 0);
                cExtraUrban2 = roadTypeDataObject.optJSONObject("CommunityStats").optDouble("TotalExtraUrbana", 0);
                cMotorway2 = roadTypeDataObject.optJSONObject("CommunityStats").optDouble("TotalAutostrada", 0);

            }


            // Change = current * 100 / previous - 100. For example, 200 km then 250 km gives 25%,
            // and 200 then 150 gives -25%. When the previous value is 0, the change is 100 if the
            // current value is positive and 0 otherwise, which avoids dividing by zero.
            pmUsUrbanPerc = usUrban > 0 ? (urban * 100 / usUrban) - 100 : (urban > 0 ? 100 : 0);
            pmUsExtraUrbanPerc = usExtraUrban > 0 ? (extraUrban * 100 / usExtraUrban) - 100 : (extraUrban > 0 ? 100 : 0);
            pmUsMotorwayPerc = usMotorway > 0 ? (motorway * 100 / usMotorway) - 100 : (motorway > 0 ? 100 : 0);
            pmCUrbanPerc = cUrban > 0 ? (cUrban2 * 100 / cUrban) - 100 : (cUrban2 > 0 ? 100 : 0);
            pmCExtraUrbanPerc = cExtraUrban > 0 ? (cExtraUrban2 * 100 / cExtraUrban) - 100 : (cExtraUrban2 > 0 ? 100 : 0);
            pmCMotorwayPerc = cMotorway > 0 ? (cMotorway2 * 100 / cMotorway) - 100 : (cMotorway2 > 0 ? 100 : 0);

            txtUsagePMUrban.setText(decimalFormat.format(pmUsUrbanPerc) + "%");
            txtUsagePMExtraUrban.setText(decimalFormat.format(pmUsExtraUrbanPerc) + "%");
            txtUsagePMMotorway.setText(decimalFormat.format(pmUsMotorwayPerc) + "%");
            txtCommPMUrban.setText(decimalFormat.format(pmCUrbanPerc) + "%");
            txtCommPMExtraUrban.setText(decimalFormat.format(pmCExtraUrbanPerc) + "%");
            txtCommPMMotorway.setText(decimalFormat.format(pmCMotorwayPerc) + "%");

            if (pmUsUrbanPerc >= 0) {
                txtUsagePMUrban.setTextColor(0xff009900);
            } else {
                txtUsagePMUrban.setTextColor(0xffcc0000);
            }
            if (pmUsExtraUrbanPerc >= 0) {
                txtUsagePMExtraUrban.setTextColor(0xff009900);
            } else {
                txtUsagePMExtraUrban.setTextColor(0xffcc0000);
            }
            if (pmUsMotorwayPerc >= 0) {
                txtUsagePMMotorway.setTextColor(0xff009900);
            } else {
                txtUsagePMMotorway.setTextColor(0xffcc0000);
            }

            if (pmCUrbanPerc >= 0) {
                txtCommPMUrban.setTextColor(0xff009900);
            } else {
                txtCommPMUrban.setTextColor(0xffcc0000);
            }
            if (pmCExtraUrbanPerc >= 0) {
                txtCommPMExtraUrban.setTextColor(0xff009900);
            } else {
                txtCommPMExtraUrban.setTextColor(0xffcc0000);
            }
            if (pmCMotorwayPerc >= 0) {
                txtCommPMMotorway.setTextColor(0xff009900);
            } else {
                txtCommPMMotorway.setTextColor(0xffcc0000);
            }

        }
    }

    /**
     * Data is requested on every resume, not just the first, so returning to the screen always
     * refreshes the shown month.
     */
    public void onResume() {
        super.onResume();
        if (firstLaunch) {
            firstLaunch = false;

            refDate = (GregorianCalendar) GregorianCalendar.getInstance();
            refDate.setTimeInMillis(System.currentTimeMillis());
        }

        changeDateClicked();
    }

    /**
     * A refDate later than now shows an info dialog and requests nothing. Otherwise the spinner is
     * shown and the host activity loads the data; the answer comes back through onEventMainThread.
     * The cast expects the host to be a DrivingBehaviourActivity.
     */
    public void changeDateClicked() {
        if (refDate.getTimeInMillis() > new Date().getTime()) {
            CobraDialogFragment.buildAlertDialog(RoadTypeFragment.this, 0, getString(R.string.info), getString(R.string.db_invalid_date_selected), true, getString(R.string.bt_ok)).show(getFragmentManager(), "alert_dialog");
            return;
        }
        loadingCircle.setVisibility(View.VISIBLE);
        ((DrivingBehaviourActivity) getActivity()).loadRoadTypeData(refDate.getTime());
    }

    /**
     * type arrives as an Italian key such as "Urbana". type2 defaults to "TotalUrbana", the legacy
     * community total key. In stat API mode both are rewritten to lower-camel keys, for example
     * "urban" and "totalUrban", under communityStats.
     */
    public void showDayPartDetails(String type) {
        Logger.debug("show detail for " + type);
        String type2 = "Total" + type;

        JSONObject root;

        if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) {
            root = roadTypeDayPartDataObject.optJSONObject("communityStats");

            if ("Urbana".equalsIgnoreCase(type)) {
                type = "urban";
                type2 = "totalUrban";
            } else if ("ExtraUrbana".equalsIgnoreCase(type)) {
                type = "extraUrban";
                type2 = "totalExtraUrban";
            } else if ("Autostrada".equalsIgnoreCase(type)) {
                type = "motorway";
                type2 = "totalMotorway";
            }
        } else {
            root = roadTypeDayPartDataObject.optJSONObject("CommunityStats");
        }

        // optDouble without a default gives NaN for a missing key, and NaN then shows as "NaN" in
        // the labels.
        double morningC = root.optDouble(type + "Morning");
        double afternoonC = root.optDouble(type + "Afternoon");
        double nightC = root.optDouble(type + "Night");
        // falls back to "total" followed by the capitalised type
        double totC = root.optDouble(type2, root.optDouble("total" + type.substring(0, 1).toUpperCase() + type.substring(1)));

        // These are read first from the top level of the day-part object. In stat mode they are
        // read again from JOUData or TRIData when that object is present.
        double morningD = roadTypeDayPartDataObject.optDouble(type + "DistanceMorning") * multiplier;
        double afternoonD = roadTypeDayPartDataObject.optDouble(type + "DistanceAfternoon") * multiplier;
        double nightD = roadTypeDayPartDataObject.optDouble(type + "DistanceNight") * multiplier;
        double totD = morningD + afternoonD + nightD;

        double morningU = roadTypeDayPartDataObject.optDouble(type + "Morning");
        double afternoonU = roadTypeDayPartDataObject.optDouble(type + "Afternoon");
        double nightU = roadTypeDayPartDataObject.optDouble(type + "Night");
        double totU = morningU + afternoonU + nightU;

        if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) {
            boolean hzValues = appLib.getServerLib().getUser().isHzValues();
            hzValues = appLib.getServerLib().forceHzKPI != null ? appLib.getServerLib().forceHzKPI : hzValues;

            String jsonPropertyName = hzValues ? "JOUData" : "TRIData";

            JSONObject uRoot = roadTypeDayPartDataObject.optJSONObject(jsonPropertyName);
            Logger.debug("DayPart detail object:" + uRoot);

            if (uRoot != null) {
                morningD = uRoot.optDouble(type + "DistanceMorning") * multiplier;
                afternoonD = uRoot.optDouble(type + "DistanceAfternoon") * multiplier;
                nightD = uRoot.optDouble(type + "DistanceNight") * multiplier;
                totD = morningD + afternoonD + nightD;

                morningU = uRoot.optDouble(type + "Morning");
                afternoonU = uRoot.optDouble(type + "Afternoon");
                nightU = uRoot.optDouble(type + "Night");
                totU = morningU + afternoonU + nightU;
            }
        }

        txtMorningDistanceKm.setText(String.format("%.1f", morningD));
        txtAfternoonDistanceKm.setText(String.format("%.1f", afternoonD));
        txtNightDistanceKm.setText(String.format("%.1f", nightD));

        // With no distance at all, the usage labels show 0.0% and the bars shrink to zero width,
        // rather than showing the stored shares. A NaN total does not match this test.
        if (totD == 0) {
            txtMorningDistanceUsage.setText(String.format("%.1f %%", 0.0));
            txtAfternoonDistanceUsage.setText(String.format("%.1f %%", 0.0));
            txtNightDistanceUsage.setText(String.format("%.1f %%", 0.0));

            if (isLandscape()) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) barDrivenMorningDistanceUsage.getLayoutParams();
                params.width = 0;
                barDrivenMorningDistanceUsage.setLayoutParams(params);
                params = (RelativeLayout.LayoutParams) barDrivenAfternoonDistanceUsage.getLayoutParams();
                params.width = 0;
                barDrivenAfternoonDistanceUsage.setLayoutParams(params);
                params = (RelativeLayout.LayoutParams) barDrivenNightDistanceUsage.getLayoutParams();
                params.width = 0;
                barDrivenNightDistanceUsage.setLayoutParams(params);
            }
        } else {
            txtMorningDistanceUsage.setText(String.format("%.1f %%", morningU));
            txtAfternoonDistanceUsage.setText(String.format("%.1f %%", afternoonU));
            txtNightDistanceUsage.setText(String.format("%.1f %%", nightU));

            if (isLandscape()) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) barDrivenMorningDistanceUsage.getLayoutParams();
                // 195 dp stands for 100%, so a usage of 40 gives a bar 78 dp wide, converted to
                // pixels.
                params.width = (int) (Utils.dpToPx(195, getResources()) * (morningU * 0.01));
                barDrivenMorningDistanceUsage.setLayoutParams(params);

                params = (RelativeLayout.LayoutParams) barDrivenAfternoonDistanceUsage.getLayoutParams();
                params.width = (int) (Utils.dpToPx(195, getResources()) * (afternoonU * 0.01));
                barDrivenAfternoonDistanceUsage.setLayoutParams(params);

                params = (RelativeLayout.LayoutParams) barDrivenNightDistanceUsage.getLayoutParams();
                params.width = (int) (Utils.dpToPx(195, getResources()) * (nightU * 0.01));
                barDrivenNightDistanceUsage.setLayoutParams(params);
            }
        }

        // Community bars use the same 195 dp scale as the usage bars. They are set whatever the
        // distance total is.
        txtMorningDistanceComm.setText(String.format("%.1f %%", morningC));
        txtAfternoonDistanceComm.setText(String.format("%.1f %%", afternoonC));
        txtNightDistanceComm.setText(String.format("%.1f %%", nightC));

        if (isLandscape()) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) barDrivenMorningDistanceComm.getLayoutParams();
            params.width = (int) ((morningC * 0.01) * Utils.dpToPx(195, getResources()));
            barDrivenMorningDistanceComm.setLayoutParams(params);
            params = (RelativeLayout.LayoutParams) barDrivenAfternoonDistanceComm.getLayoutParams();
            params.width = (int) (Utils.dpToPx(195, getResources()) * (afternoonC * 0.01));
            barDrivenAfternoonDistanceComm.setLayoutParams(params);
            params = (RelativeLayout.LayoutParams) barDrivenNightDistanceComm.getLayoutParams();
            params.width = (int) (Utils.dpToPx(195, getResources()) * (nightC * 0.01));
            barDrivenNightDistanceComm.setLayoutParams(params);
        }

        txtTotalComm.setText(String.format("%.1f %%", totC));
        txtTotalKm.setText(String.format("%.1f", totD));
        txtTotalUsage.setText(String.format("%.1f %%", totU));

        // Both naming schemes are checked because stat mode rewrote type above. In the detail pie,
        // the selected slice takes the main pie's colour for that road type and the other two stay
        // grey.
        if ("Urbana".equals(type) || "urban".equals(type)) {
            lbRoadType.setText(getString(R.string.db_urban));
            lbRoadType.setTextColor(appConfig().getBarilottoBaseColor());

            if (isLandscape()) {
                dataSet2.setColors(new int[]{appConfig().getBarilottoBaseColor(), 0xff666666, 0xff666666});
                roadTypeGraphDetail.invalidate();
            }
        } else if ("ExtraUrbana".equals(type) || "extraUrban".equals(type)) {
            lbRoadType.setText(getString(R.string.db_extra_urban));
            lbRoadType.setTextColor(appConfig().getBarilottoLevel2Color());

            if (isLandscape()) {
                dataSet2.setColors(new int[]{0xff666666, appConfig().getBarilottoLevel2Color(), 0xff666666});
                roadTypeGraphDetail.invalidate();
            }
        } else if ("Autostrada".equals(type) || "motorway".equals(type)) {
            lbRoadType.setText(getString(R.string.db_motorway));
            lbRoadType.setTextColor(appConfig().getBarilottoLevel1Color());

            if (isLandscape()) {
                dataSet2.setColors(new int[]{0xff666666, 0xff666666, appConfig().getBarilottoLevel1Color()});
                roadTypeGraphDetail.invalidate();
            }
        }

        // The panel is shown at the end. updateGraph hides it in portrait until a slice is picked.
        roadTypeDetailsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Guards the spinner listeners while initViews sets the selections.
     */
    boolean settingMonth = false;

    /**
     * Hides the spinner first, even when there is no data. It then fills the user and community
     * share labels and the main pie. When a detail chart exists, it also builds the detail pie and
     * opens the urban breakdown.
     */
    public void updateGraph() {
        loadingCircle.setVisibility(View.GONE);

        if (isPortrait()) roadTypeDetailsContainer.setVisibility(View.GONE);

        if (roadTypeDataObject == null) return;

        if (txtMonthRef != null) txtMonthRef.setText(sdf2.format(refDate.getTime()));

        double urban = 0;
        double extraUrban = 0;
        double motorway = 0;

        double cUrban = 0;
        double cExtraUrban = 0;
        double cMotorway = 0;

        double urbanU;
        double extraUrbanU;
        double motorwayU;

        // Stat mode reads from JOUData or TRIData, chosen as in fillPreviousMonthData. A missing
        // object throws inside the try, and the caught error leaves the distances at 0.
        if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) {
            boolean hzValues = appLib.getServerLib().getUser().isHzValues();
            hzValues = appLib.getServerLib().forceHzKPI != null ? appLib.getServerLib().forceHzKPI : hzValues;
            try {
                if (hzValues) {
                    urban = roadTypeDataObject.optJSONObject("JOUData").optDouble("urban", 0) * multiplier;
                    extraUrban = roadTypeDataObject.optJSONObject("JOUData").optDouble("extraUrban") * multiplier;
                    motorway = roadTypeDataObject.optJSONObject("JOUData").optDouble("motorway") * multiplier;
                } else {
                    urban = roadTypeDataObject.optJSONObject("TRIData").optDouble("urban", 0) * multiplier;
                    extraUrban = roadTypeDataObject.optJSONObject("TRIData").optDouble("extraUrban") * multiplier;
                    motorway = roadTypeDataObject.optJSONObject("TRIData").optDouble("motorway") * multiplier;
                }
            } catch (Exception e) {
                Logger.error("kmError RoadType", e);
            }
        } else {
            urban = roadTypeDataObject.optDouble("Urbana") * multiplier;
            extraUrban = roadTypeDataObject.optDouble("ExtraUrbana") * multiplier;
            motorway = roadTypeDataObject.optDouble("Autostrada") * multiplier;
        }

        double total = urban + extraUrban + motorway;

        // A zero total becomes 0.001, so all three shares come out as 0 and nothing is divided by
        // zero. For example, 30, 50 and 20 km give 30.0%, 50.0% and 20.0%.
        if (total == 0) total = 0.001;

        urbanU = urban * 100 / total;
        extraUrbanU = extraUrban * 100 / total;
        motorwayU = motorway * 100 / total;

        txtUrbanUsage.setText(String.format("%.1f %%", urbanU));
        txtExtraUrbanUsage.setText(String.format("%.1f %%", extraUrbanU));
        txtMotorwayUsage.setText(String.format("%.1f %%", motorwayU));

        double cUrbanU;
        double cExtraUrbanU;
        double cMotorwayU;

        // If the community object is missing, the exception is caught and all three community
        // values fall back to 0.
        try {
            if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) {
                cUrban = roadTypeDataObject.optJSONObject("communityStats").optDouble("totalUrban", 0) * multiplier;
                cExtraUrban = roadTypeDataObject.optJSONObject("communityStats").optDouble("totalExtraUrban", 0) * multiplier;
                cMotorway = roadTypeDataObject.optJSONObject("communityStats").optDouble("totalMotorway", 0) * multiplier;
            } else {
                cUrban = roadTypeDataObject.optJSONObject("CommunityStats").optDouble("TotalUrbana", 0) * multiplier;
                cExtraUrban = roadTypeDataObject.optJSONObject("CommunityStats").optDouble("TotalExtraUrbana", 0) * multiplier;
                cMotorway = roadTypeDataObject.optJSONObject("CommunityStats").optDouble("TotalAutostrada", 0) * multiplier;
            }
        } catch (Exception e) {
            Logger.error("DrivingBehaviour", e, "Error retrieving community score");
            cUrban = 0;
            cExtraUrban = 0;
            cMotorway = 0;
        }

        double totalC = cUrban + cExtraUrban + cMotorway;

        // Same guard as for the user total. multiplier cancels out in these shares.
        if (totalC == 0) totalC = 0.0001;

        cUrbanU = cUrban * 100 / totalC;
        cExtraUrbanU = cExtraUrban * 100 / totalC;
        cMotorwayU = cMotorway * 100 / totalC;

        txtUrbanComm.setText(String.format("%.1f %%", cUrbanU));
        txtExtraUrbanComm.setText(String.format("%.1f %%", cExtraUrbanU));
        txtMotorwayComm.setText(String.format("%.1f %%", cMotorwayU));


        ArrayList<Entry> entries = new ArrayList<>();

        // All three distances at zero hide the label and clear the chart. The entries list then
        // stays empty, and so does the detail pie built from it.
        if (urban == 0 && extraUrban == 0 && motorway == 0) {
            lbRoadType.setVisibility(View.INVISIBLE);
            roadTypeGraph.clear();
        } else {
            lbRoadType.setVisibility(View.VISIBLE);
            lbRoadType.setText(R.string.trip_road_type);
            lbRoadType.setTextColor(0xff999999);
            // Clears any slice still highlighted from earlier data, so that the new data set
            // starts with no selection.
            roadTypeGraph.highlightTouch(null);

            // The x index of each entry is the slice index that the selection listener switches
            // on.
            entries.add(new Entry((float) urban, 0));
            entries.add(new Entry((float) extraUrban, 1));
            entries.add(new Entry((float) motorway, 2));
            PieDataSet dataSet = new PieDataSet(entries, "Data");
            dataSet.setColors(new int[]{appConfig().getBarilottoBaseColor(), appConfig().getBarilottoLevel2Color(), appConfig().getBarilottoLevel1Color()});
            dataSet.setSelectionShift(4f);
            PieData data = new PieData(new String[]{"Urban", "Extra Urban", "Motorway"}, dataSet);
            data.setDrawValues(false);

            roadTypeGraph.setData(data);
        }

        roadTypeGraph.getLegend().setEnabled(false);
        roadTypeGraph.setDescription("");
        roadTypeGraph.setDrawSliceText(false);
        roadTypeGraph.setDrawHoleEnabled(true);
        roadTypeGraph.setDrawCenterText(false);
        // -1 is opaque white as an ARGB int. The hole radius is a percentage of the pie radius.
        roadTypeGraph.setHoleColor(-1);
        roadTypeGraph.setHoleRadius(75);
        roadTypeGraph.invalidate();

        if (roadTypeGraphDetail != null) {
            // The detail data set shares the same entries as the main one but starts all grey;
            // showDayPartDetails then colours the chosen slice.
            dataSet2 = new PieDataSet(entries, "Data");
            dataSet2.setColors(new int[]{0xff666666, 0xff666666, 0xff666666});
            dataSet2.setSelectionShift(4f);
            PieData dataDetail = new PieData(new String[]{getString(R.string.db_urban), getString(R.string.db_extra_urban), getString(R.string.db_motorway)}, dataSet2);
            dataDetail.setDrawValues(false);

            roadTypeGraphDetail.setData(dataDetail);

            roadTypeGraphDetail.getLegend().setEnabled(false);
            roadTypeGraphDetail.setDescription("");
            roadTypeGraphDetail.setDrawSliceText(false);
            roadTypeGraphDetail.setDrawHoleEnabled(true);
            roadTypeGraphDetail.setDrawCenterText(false);
            roadTypeGraphDetail.setHoleColor(-1);
            roadTypeGraphDetail.setHoleRadius(75);
            roadTypeGraphDetail.invalidate();


            // Whenever a detail chart exists, the urban breakdown is shown by default after each
            // update.
            showDayPartDetails("Urbana");
        }
    }

    /**
     * Shows the road-type explanation in an alert dialog tagged "info", with no target fragment.
     */
    public void showInfo() {
        CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info), getString(R.string.road_info_text), true, getString(R.string.bt_ok)).show(getFragmentManager(), "info");
    }
}
