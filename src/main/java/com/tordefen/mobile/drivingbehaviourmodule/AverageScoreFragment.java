/*
 * Renders the driving-score screen for the vehicle of the currently selected analytic contract:
 * two headline numbers, two tip lines, four pairs of icon markers slid along a bar, and a line
 * chart of recent scores. Data arrives as a JSON payload through greenrobot EventBus events
 * between onStart and onStop, is cached in customerInfos, and is drawn by updateView either at
 * once (when resumed) or on the next onResume. initViews must run after the view fields are bound,
 * since it styles them with the app icon font. updateView aborts before touching any view if the
 * payload lacks the needed vehicle or score components.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.shared.logger.Logger;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AverageScoreFragment extends CobraBaseFragment {

    /**
     * Icon-font labels; initViews only sets their typeface.
     */
    TextView car1;
    TextView car2;
    Button btAverageScoreInfo;
    /**
     * Marker pairs: icCarN1 is placed at the Average and icCarN2 at the Value of score component
     * N-1.
     */
    TextView icCar11;
    TextView icCar12;
    TextView icCar21;
    TextView icCar22;
    TextView icCar31;
    TextView icCar32;
    TextView icCar41;
    TextView icCar42;
    FloatingActionButton infoButton;
    TextView txtCurrentScore;
    TextView txtAverageScore;
    /**
     * Its measured width is the bar length once laid out; before that updateView falls back to
     * 200dp.
     */
    View baseBar;
    TextView txtTip1;
    TextView txtTip2;
    LineChart weeklyScoreChart;

    /**
     * Latest payload, kept so onResume can redraw after an event that arrived while not resumed.
     */
    private JSONObject customerInfos = null;

    public AverageScoreFragment(){
        // A retained instance survives configuration changes, so the cached payload is not lost on
        // rotation.
        setRetainInstance(true);
    }

    /**
     * Uses appLib and the bound view fields, so it runs only after view lookup has filled them.
     */
    public void initViews() {
        car1.setTypeface(appLib.getAppIconsFont());
        car2.setTypeface(appLib.getAppIconsFont());

        if(btAverageScoreInfo != null)
            btAverageScoreInfo.setTypeface(appLib.getAppIconsFont());


        // The floating info button may be absent from the layout, so it is styled only when found.
        if(infoButton != null) {
            infoButton.setBackgroundTintList(ColorStateList.valueOf(appConfig().getFabColor()));
            TextDrawable d = new TextDrawable(CobraAppLib_.context);
            d.setTextColor(appConfig().getAccentTextColor());
            d.setText("C");
            d.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            d.setTypeface(Typeface.createFromAsset(CobraAppLib_.context.getAssets(), appLib.getAppIconsFontName()));
            infoButton.setImageDrawable(d);
        }

        icCar11.setTypeface(appLib.getAppIconsFont());
        icCar12.setTypeface(appLib.getAppIconsFont());
        icCar21.setTypeface(appLib.getAppIconsFont());
        icCar22.setTypeface(appLib.getAppIconsFont());
        icCar31.setTypeface(appLib.getAppIconsFont());
        icCar32.setTypeface(appLib.getAppIconsFont());
        icCar41.setTypeface(appLib.getAppIconsFont());
        icCar42.setTypeface(appLib.getAppIconsFont());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sticky registration delivers the most recent sticky event immediately, so data posted
        // before this fragment started is still received.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        // Paired with the registration in onStart, so no events are delivered while stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.debug("average resumed:" + (customerInfos != null));
        // Null until the first event; the view then keeps its layout defaults.
        if(customerInfos != null) {
            updateView(customerInfos);
        }
    }

    /**
     * Always caches the payload, but draws only when resumed; otherwise onResume draws it later.
     */
    public void onEvent(DrivingBehaviourActivity.CustomerInfosDataUpdated event) {
        this.customerInfos = event.customerInfosData;
        if(isResumed()) {
            updateView(event.customerInfosData);
        }
    }

    /**
     * Fills headline scores, marker positions, tips and the weekly chart from one payload; parse
     * failures in the first block leave every view unchanged.
     */
    public void updateView(JSONObject customerInfosData) {
        double currentScore, avgScore;
        JSONObject twscoreV2;
        JSONArray scoringDataList;
        try {
            // Each optJSONObject returns null for a missing key, so a missing level makes the next
            // call throw and the catch below ends the update.
            JSONObject customerObj = customerInfosData.optJSONObject("customer").optJSONObject("vehicles");

            String currentAnalyticContractNumber = getCurrentContract().getAnalyticContractNumber(Prefs.getAppPrefs().getCurrentAnalyticContractIndex());

            JSONArray vehicleList = customerObj.optJSONArray("vehicle");
            int contractsCount = vehicleList.length();
            JSONObject vehicleV2 = null;
            for(int i=0; i<contractsCount; i++){
                JSONObject vehicle = vehicleList.optJSONObject(i);
                String ccn = vehicle.optString("ccn");

                // Case-insensitive match on the ccn field; the first matching vehicle wins.
                if(currentAnalyticContractNumber.equalsIgnoreCase(ccn)){
                    vehicleV2 = vehicle;
                    break;
                }
            }

            // If no vehicle matched, vehicleV2 is null and this throws, which lands in the catch
            // and returns.
            twscoreV2 = vehicleV2.optJSONObject("TWScoreV2");
            currentScore = twscoreV2.optDouble("CurrentScore");
            avgScore = twscoreV2.optDouble("AverageScore");
            JSONObject scoreComponents = twscoreV2.optJSONObject("ScoreComponents");
            scoringDataList = scoreComponents.optJSONArray("ScoreComponents");
            // The four marker pairs read indices 0 to 3, so fewer components would leave markers
            // unpositioned; extra components are ignored.
            if(scoringDataList.length() < 4) throw new Exception("Not enough score components");
        }
        catch (Exception e) {
            Logger.error("Error loading usage fragment data:", e);
            return;
        }

        int barLen = Utils.dpToPx(200, getResources());
        if(baseBar != null && baseBar.getWidth() > 0) barLen = baseBar.getWidth();
        Logger.debug("barLen:" + barLen + ", icCar11Width:" + icCar11.getWidth());
        // Subtracting the icon width keeps a marker at 100 from running past the bar's right end.
        barLen -= icCar11.getWidth();
        int left = Utils.dpToPx(100, getResources());
        FrameLayout.LayoutParams lp11 = (FrameLayout.LayoutParams) icCar11.getLayoutParams();
        FrameLayout.LayoutParams lp12 = (FrameLayout.LayoutParams) icCar12.getLayoutParams();
        FrameLayout.LayoutParams lp21 = (FrameLayout.LayoutParams) icCar21.getLayoutParams();
        FrameLayout.LayoutParams lp22 = (FrameLayout.LayoutParams) icCar22.getLayoutParams();
        FrameLayout.LayoutParams lp31 = (FrameLayout.LayoutParams) icCar31.getLayoutParams();
        FrameLayout.LayoutParams lp32 = (FrameLayout.LayoutParams) icCar32.getLayoutParams();
        FrameLayout.LayoutParams lp41 = (FrameLayout.LayoutParams) icCar41.getLayoutParams();
        FrameLayout.LayoutParams lp42 = (FrameLayout.LayoutParams) icCar42.getLayoutParams();

        Logger.debug("before lp11:" + lp11.leftMargin + ", lp12:" + lp12.leftMargin + ", average:" + scoringDataList.optJSONObject(0).optInt("Average"));
        // Multiplying before dividing keeps integer precision: with barLen 560 and Average 50, the
        // margin is left + 560*50/100 = left + 280.
        lp11.leftMargin = left + barLen * scoringDataList.optJSONObject(0).optInt("Average") / 100;
        lp12.leftMargin = left + barLen * scoringDataList.optJSONObject(0).optInt("Value") / 100;
        icCar11.setLayoutParams(lp11);
        icCar12.setLayoutParams(lp12);
        Logger.debug("after lp11:" + lp11.leftMargin + ", lp12:" + lp12.leftMargin);

        // requestLayout makes the parent apply the new margins; postInvalidate schedules a redraw.
        icCar11.requestLayout();
        icCar11.postInvalidate();

        icCar12.requestLayout();
        icCar12.postInvalidate();

        lp21.leftMargin = left + barLen * scoringDataList.optJSONObject(1).optInt("Average") /100;
        lp22.leftMargin = left + barLen * scoringDataList.optJSONObject(1).optInt("Value") /100;
        icCar21.setLayoutParams(lp21);
        icCar22.setLayoutParams(lp22);
        icCar21.requestLayout();
        icCar21.postInvalidate();
        icCar22.requestLayout();
        icCar22.postInvalidate();

        lp31.leftMargin = left + barLen * scoringDataList.optJSONObject(2).optInt("Average") /100;
        lp32.leftMargin = left + barLen * scoringDataList.optJSONObject(2).optInt("Value") /100;
        icCar31.setLayoutParams(lp31);
        icCar32.setLayoutParams(lp32);
        icCar31.requestLayout();
        icCar31.postInvalidate();
        icCar32.requestLayout();
        icCar32.postInvalidate();

        lp41.leftMargin = left + barLen *  scoringDataList.optJSONObject(3).optInt("Average") / 100;
        lp42.leftMargin = left + barLen *  scoringDataList.optJSONObject(3).optInt("Value") / 100;
        icCar41.setLayoutParams(lp41);
        icCar42.setLayoutParams(lp42);
        icCar41.requestLayout();
        icCar41.postInvalidate();
        icCar42.requestLayout();
        icCar42.postInvalidate();

        // Missing CurrentScore or AverageScore give NaN from optDouble, which NumberFormat prints
        // as its NaN symbol.
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
        txtCurrentScore.setText(numberFormat.format(currentScore));
        txtAverageScore.setText(numberFormat.format(avgScore));
        // Missing tips clear the text rather than leaving earlier tips shown.
        txtTip1.setText(twscoreV2.optString("Tip_1", ""));
        txtTip2.setText(twscoreV2.optString("Tip_2", ""));

        ArrayList<String> xVals = new ArrayList<>();
        List<Entry> yVals = new ArrayList<>();
        // Separate try so a chart failure does not undo the scores, markers and tips already set
        // above.
        try {
            // No time zone is set, so dates parse in the device default zone; a parse failure
            // skips the whole chart.
            SimpleDateFormat pSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            SimpleDateFormat fSdf = new SimpleDateFormat("MMM d");
            JSONObject scoresList = twscoreV2.optJSONObject("ScoresList");
            JSONArray scoreList = scoresList.optJSONArray("ScoreList");
            int count = scoreList.length();
            // only the last five scores are shown
            int start = count - 5;
            if(start < 0) start = 0;
            // With 8 scores, start is 3 and indices 3 to 7 map to chart positions 0 to 4; with 3
            // scores, start is 0.
            for (int i=start; i<count; i++) {
                JSONObject scoreObj = scoreList.optJSONObject(i);
                Date d = pSdf.parse(scoreObj.optString("ScoreDate"));
                xVals.add(fSdf.format(d));
                yVals.add(new Entry((float)scoreObj.optDouble("ScoreValue"), i - start));
            }

            LineDataSet ds = new LineDataSet(yVals, "Weekly Score");
            ds.setColor(appConfig().getPrimaryColor());
            ds.setDrawCircles(false);
            ds.setDrawCubic(true);
            ds.setCubicIntensity(0.2f);

            // Each entry's x index selects its label from xVals, so both lists must stay the same
            // length and order.
            LineData ld = new LineData(xVals, ds);
            ld.setDrawValues(false);

            weeklyScoreChart.setData(ld);
            Legend l = weeklyScoreChart.getLegend();
            l.setEnabled(false);
            weeklyScoreChart.setGridBackgroundColor(Color.TRANSPARENT);
            // An empty description suppresses the chart's default description text.
            weeklyScoreChart.setDescription("");
            XAxis xAxis = weeklyScoreChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setTextColor(appConfig().getPrimaryColor());

            xAxis.setDrawGridLines(false);

            YAxis yAxis = weeklyScoreChart.getAxisLeft();

            // Anchors the y axis at 0 so low weekly scores are not exaggerated by auto-scaling.
            yAxis.setAxisMinValue(0f);
            yAxis.enableGridDashedLine(5f, 5f, 5f);
            yAxis.setDrawLimitLinesBehindData(true);

            weeklyScoreChart.getAxisRight().setEnabled(false);
            weeklyScoreChart.postInvalidate();
        }
        catch (Exception e) {
            Logger.error(Logger.GLOBAL_TAG, e, "Error creating weekly score graph", new Object[0]);
        }
    }


    /**
     * Bound to both the floating button and btAverageScoreInfo by the subclass's view wiring.
     */
    public void showInfo(){
        CobraDialogFragment dialog = CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info), getString(R.string.average_info_txt),
                true, getString(R.string.bt_ok));
        dialog.show(getFragmentManager(), "info");
    }
}
