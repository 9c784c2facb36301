/*
 * Shows one vehicle's total riding time next to its forecasted time, as a gauge, as landscape bars
 * and as text labels. Between onStart and onStop the fragment is subscribed to the EventBus. Each
 * CustomerInfosDataUpdated event caches its JSON and calls updateView, and onResume replays the
 * cached JSON one second later. updateView finds the current contract's vehicle and reads
 * forecastedTime and totalTime. It then shows either the usage widgets or the no-data label. The
 * view fields stay null until a subclass binds them, and initViews styles the icons once they are
 * bound.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.shared.logger.Logger;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class BikeTimeUsageFragment extends CobraBaseFragment {

    /**
     * Receives two icon bitmaps and a max/progress pair. It is null when the layout lacks it, so
     * updateView checks it before feeding it.
     */
    UsageView usageView;

    TextView txtKWS;
    TextView icTK;
    TextView txtTK;

    LinearLayout bike_text_container;

    TextView icFD;
    TextView txtFD;

    /**
     * Container for the two bars. It is shown only in landscape, where it replaces usageView.
     */
    LinearLayout db_usage_tab_bars;

    Button btdbInfo1;

    /**
     * Shown instead of the text container and the gauge or bars when either time value is missing
     * from the vehicle JSON.
     */
    TextView bikeNoData;

    View barDrivenWithSmartphoneBg;
    View barDrivenWithSmartphone;

    View barForecastedBg;
    View barForecasted;

    FloatingActionButton infoButton;

    /**
     * Retaining the instance keeps infosData across configuration changes such as rotation, so
     * onResume can redraw the newly created views from the cached data.
     */
    public BikeTimeUsageFragment()
    {
        setRetainInstance(true);
    }

    /**
     * Needs icTK and icFD already bound, because neither is null-checked. btdbInfo1 and infoButton
     * are optional and styled only when present.
     */
    public void initViews()
    {
        // One drawable object backs both icon circles, so the primary colour set here applies to
        // icTK and icFD alike.
        GradientDrawable gradientCircleIcon = (GradientDrawable) getResources().getDrawable(R.drawable.db_shape);
        gradientCircleIcon.setColor(appConfig().getPrimaryColor());
        icTK.setBackgroundDrawable(gradientCircleIcon);
        icTK.setTypeface(appLib.getAppIconsFont());
        icTK.setTextColor(appConfig().getPrimaryTextColor());
        icTK.setText("f");

        icFD.setBackgroundDrawable(gradientCircleIcon);
        icFD.setTypeface(appLib.getAppIconsFont());
        icFD.setTextColor(appConfig().getPrimaryTextColor());
        icFD.setText("M");

        if (btdbInfo1 != null)
        {
            btdbInfo1.setTypeface(appLib.getAppIconsFont());
            btdbInfo1.setTextColor(appConfig().getFabColor());
        }

        //apply colors on fab btn
        if (infoButton != null)
        {
            infoButton.setBackgroundTintList(ColorStateList.valueOf(appConfig().getFabColor()));

            // The FAB icon is a text glyph drawn at 24dip in the app icon font, loaded from assets
            // by the font name appLib reports.
            TextDrawable infoIcon = new TextDrawable(CobraAppLib_.context);
            infoIcon.setTextColor(appConfig().getAccentTextColor());
            infoIcon.setText("C");
            infoIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);

            infoIcon.setTypeface(Typeface.createFromAsset(CobraAppLib_.context.getAssets(), appLib.getAppIconsFontName()));

            infoButton.setImageDrawable(infoIcon);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A sticky registration delivers the last posted event at once. A fragment that starts
        // after the data was published still renders it.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop means no event handler runs while the fragment is
        // stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Latest customer JSON from the event, kept so onResume can render it again without waiting
     * for a new event.
     */
    private JSONObject infosData;
    /**
     * EventBus calls this on the main thread for each CustomerInfosDataUpdated. The data is cached
     * before rendering so a later resume can reuse it.
     */
    public void onEventMainThread(DrivingBehaviourActivity.CustomerInfosDataUpdated data)
    {
        Logger.debug("BikeTimeUsageFragment, customer infos updated event");

        infosData = data.customerInfosData;

        updateView(data.customerInfosData);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (infosData != null)
        {
            Logger.debug("Usage Updating after resume");

            // The landscape branch reads the bar background's measured width, which is 0 until
            // layout has run. The redraw is therefore deferred to the main looper instead of
            // running inside onResume.
            Handler myHandler = new Handler(Looper.getMainLooper());

            myHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    updateView(infosData);
                }
            }, 1000);
        }
    }

    /**
     * Returns without changes when detached, when the views are unbound (txtTK serves as the
     * marker), when no vehicle matches, or when the lookup throws.
     */
    public void updateView(JSONObject infosData)
    {
        if (getActivity() == null)
            return;

        if (txtTK == null)
        {
            Logger.debug("BikeTimeUsageFragment updateView not possible: views are null");
            return;
        }

        JSONObject vehicleObj;

        try
        {
            // Any exception from the vehicle lookup is logged and ends the update, leaving the
            // previous view state untouched.
            vehicleObj = DrivingBehaviourActivity.getVehicleObjectForCurrentContract(infosData);

            if (vehicleObj == null)
            {
                Logger.error("vehicle not found");
                return;
            }
        }
        catch (Exception e)
        {
            Logger.error("Error loading usage fragment data:", e);
            return;
        }

        // optDouble yields NaN for a missing or non-numeric key, which sends the update to the
        // no-data branch below.
        double forecastedTime = vehicleObj.optDouble("forecastedTime");
        double totalTime = vehicleObj.optDouble("totalTime");

        if (!Double.isNaN(forecastedTime) && !Double.isNaN(totalTime))
        {
            if (usageView != null) {
                TextDrawable drawableM = new TextDrawable(getActivity());
                drawableM.setTextColor(appConfig().getPrimaryTextColor());
                drawableM.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                drawableM.setTypeface(appLib.getAppIconsFont());
                drawableM.setText("M");
                Bitmap iconM = Utils.drawableToBitmap(drawableM);
                usageView.setIcon1(iconM);

                TextDrawable drawableF = new TextDrawable(getActivity());
                drawableF.setTextColor(appConfig().getPrimaryTextColor());
                drawableF.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                drawableF.setTypeface(appLib.getAppIconsFont());
                drawableF.setText("f");
                Bitmap iconF = Utils.drawableToBitmap(drawableF);
                usageView.setIcon2(iconF);

                // Worked example: totalTime 1800 and forecastedTime 3600 give 270 * 1800 / 3600 =
                // 135. A zero forecast gives 202.5 instead of a division by zero, and a total
                // above the forecast gives a progress above max.
                int max = 270;
                float progress = forecastedTime == 0 ? (float) (max * 0.75) : (float) (max * totalTime / forecastedTime);

                usageView.setValues(max, progress, null);
            }

            // This is a flat 75 for any positive total and 0 otherwise, not a ratio of the two
            // times.
            double totalTimeBarPerc = 0;

            if (totalTime > 0)
            {
                totalTimeBarPerc = 75;
            }

            if (isLandscape())
            {
                barDrivenWithSmartphoneBg.requestLayout();
                barDrivenWithSmartphoneBg.invalidate();

                // Pixel width after the last layout pass, which is 0 if the background has not
                // been measured yet.
                float barDrivenWithSmartphoneBgWidth = barDrivenWithSmartphoneBg.getWidth();
                int barDWSProgressBgW = barDrivenWithSmartphoneBg.getLayoutParams().width;

                // Example: a 400 px background at 75 gives a 300 px bar. Its height is fixed at
                // 32dp, converted to pixels.
                int barDrivenWithSmartphoneWidth = (int) (barDrivenWithSmartphoneBgWidth * totalTimeBarPerc / 100);

                barDrivenWithSmartphone.setLayoutParams(new FrameLayout.LayoutParams(barDrivenWithSmartphoneWidth,
                        Utils.dpToPx(32, getResources())));

                barDrivenWithSmartphone.setBackgroundColor(appConfig().getPrimaryColor());

                //forecast bar
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) barForecasted.getLayoutParams();

                if (forecastedTime == 0)
                {
                    // no forecast: fixed 75% of the background width
                    lp.width = (int) (barDrivenWithSmartphoneBgWidth * 0.75);
                }
                else
                {
                    // Example: a 400 px background, 1800 total and 3600 forecast give a 200 px
                    // bar. The ratio is not capped, so a total above the forecast makes the bar
                    // wider than the background.
                    lp.width = (int) (barDrivenWithSmartphoneBgWidth * totalTime / forecastedTime);
                }

                barForecasted.setLayoutParams(lp);

                barForecasted.setBackgroundColor(appConfig().getPrimaryColor());
            }

            if (isLandscape())
            {
                db_usage_tab_bars.setVisibility(View.VISIBLE);
            }
            else if (usageView != null)
            {
                usageView.setVisibility(View.VISIBLE);
            }

            bike_text_container.setVisibility(View.VISIBLE);

            bikeNoData.setVisibility(View.GONE);

            // Both values are seconds, rendered by formatTime.
            txtTK.setText(formatTime(totalTime));

            txtFD.setText(formatTime(forecastedTime));

        }
        else
        {
            // In the no-data case the orientation decides which widget is hidden, matching the one
            // shown in the branch above.
            if (isLandscape())
            {
                db_usage_tab_bars.setVisibility(View.GONE);
            }
            else {
                usageView.setVisibility(View.GONE);
            }

            bike_text_container.setVisibility(View.GONE);

            bikeNoData.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Splits seconds by integer division on the truncated value. Example: 3725.9 gives hours 1,
     * leaving 125.9, then minutes 2, leaving 5.9, then 5 seconds, so the result is "01h:02m:05s".
     * Fractions are dropped, and hours above 99 print more digits.
     */
    public String formatTime(double totalSecs) {

        int hours = 0, minutes = 0;

        if (totalSecs >= 3600)
        {
            hours = (int)totalSecs / 3600;

            totalSecs = totalSecs - (hours * 3600);
        }

        if (totalSecs >= 60)
        {
            minutes = (int)totalSecs / 60;

            totalSecs = totalSecs - (minutes * 60);
        }

        String str = String.format("%02dh:%02dm:%02ds", hours, minutes, (int)totalSecs);

        return  str;
    }

    /**
     * Opens an alert with the usage-time info text and an OK button under the tag "info". It is
     * triggered by the info buttons' click listeners.
     */
    public void showInfo()
    {
        CobraDialogFragment.buildAlertDialog(null, 0,
                getString(R.string.info),
                getString(R.string.usage_info_time_text),
                true,
                getString(R.string.bt_ok))
                .show(getFragmentManager(), "info");
    }
}
