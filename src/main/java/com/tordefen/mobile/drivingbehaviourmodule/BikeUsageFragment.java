/*
 * Shows one vehicle's total distance against its forecasted distance, using the same event-driven
 * flow and widgets as the time fragment. It subscribes to sticky EventBus events while started,
 * caches each CustomerInfosDataUpdated payload, and renders it at once and again one second after
 * each resume. updateView reads forecastedKm and totDistanceKm from the current contract's
 * vehicle. It then sizes the gauge or the landscape bars and shows whole-kilometre labels, or the
 * no-data label when either value is absent.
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

public class BikeUsageFragment extends CobraBaseFragment {

    /**
     * Null in layouts without the gauge, which is why updateView checks it before setting icons
     * and values.
     */
    UsageView usageView;
    TextView lbPercSP;

    TextView icTK;
    TextView txtTK;

    LinearLayout bike_text_container;

    TextView icFD;
    TextView txtFD;

    /**
     * Bar container that replaces usageView in landscape.
     */
    LinearLayout db_usage_tab_bars;

    Button btdbInfo1;

    TextView bikeNoData;

    View barDrivenWithSmartphoneBg;
    View barDrivenWithSmartphone;

    View barForecastedBg;
    View barForecasted;

    FloatingActionButton infoButton;

    /**
     * The retained instance keeps infosData through rotation, so the new orientation's views can
     * be filled on resume.
     */
    public BikeUsageFragment()
    {
        setRetainInstance(true);
    }

    /**
     * icTK and icFD must be bound before this runs, and the two info buttons are optional. Both
     * icon circles share one tinted drawable object.
     */
    public void initViews()
    {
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

        // Sticky registration hands over the last published customer data immediately, even if it
        // was posted before this fragment started.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Last payload received. onResume redraws from it.
     */
    private JSONObject infosData;
    public void onEventMainThread(DrivingBehaviourActivity.CustomerInfosDataUpdated data)
    {
        Logger.debug("BikeUsageFragment, customer infos updated event");

        infosData = data.customerInfosData;

        updateView(data.customerInfosData);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Skipped until the first event has arrived. The one-second post lets layout measure the
        // bar background, whose width is 0 before that.
        if (infosData != null)
        {
            Logger.debug("Usage Updating after resume");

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
     * Ends silently when detached or unbound. It logs and ends when the vehicle lookup returns
     * null or throws.
     */
    public void updateView(JSONObject infosData)
    {
        if (getActivity() == null)
            return;

        if (txtTK == null)
        {
            Logger.debug("BikeUsageFragment updateView not possible: views are null");
            return;
        }

        JSONObject vehicleObj;

        try
        {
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

        // The total comes from the key totDistanceKm, not totalKm. A missing key yields NaN and
        // leads to the no-data branch.
        double forecastedKm = vehicleObj.optDouble("forecastedKm");
        double totalKm = vehicleObj.optDouble("totDistanceKm");

        if (!Double.isNaN(forecastedKm) && !Double.isNaN(totalKm))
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

                int max = 270;
                // Worked example: totalKm 150 and forecastedKm 600 give 270 * 150 / 600 = 67.5. A
                // zero forecast falls back to 202.5.
                float progress = forecastedKm == 0 ? max * 0.75f : (float) (max * totalKm / forecastedKm);

                usageView.setValues(max, progress, null);
            }

            // Fixed at 75 for any positive distance and 0 otherwise, independent of the forecast.
            double totalKmBarPerc = 0;

            if (totalKm > 0)
            {
                totalKmBarPerc = 75;
            }

            if (isLandscape())
            {
                // Without a background view the bars are not sized, but the bar container is still
                // made visible below.
                if (barDrivenWithSmartphoneBg != null) {
                    barDrivenWithSmartphoneBg.requestLayout();
                    barDrivenWithSmartphoneBg.invalidate();

                    float barDrivenWithSmartphoneBgWidth = barDrivenWithSmartphoneBg.getWidth();
                    int barDWSProgressBgW = barDrivenWithSmartphoneBg.getLayoutParams().width;

                    // Example: a 400 px background gives a 300 px bar whenever totalKm is
                    // positive.
                    int barDrivenWithSmartphoneWidth = (int) (barDrivenWithSmartphoneBgWidth * totalKmBarPerc / 100);

                    barDrivenWithSmartphone.setLayoutParams(new FrameLayout.LayoutParams(barDrivenWithSmartphoneWidth,
                            Utils.dpToPx(32, getResources())));

                    barDrivenWithSmartphone.setBackgroundColor(appConfig().getPrimaryColor());

                    //forecast bar
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) barForecasted.getLayoutParams();

                    if (forecastedKm == 0) {
                        // no forecast: fixed 75% of the background width
                        lp.width = (int) (barDrivenWithSmartphoneBgWidth * 0.75);
                    } else {
                        // Example: a 400 px background with 150 of 600 km gives a 100 px forecast
                        // bar. The width is uncapped when the total exceeds the forecast.
                        lp.width = (int) (barDrivenWithSmartphoneBgWidth * totalKm / forecastedKm);
                    }

                    barForecasted.setLayoutParams(lp);

                    barForecasted.setBackgroundColor(appConfig().getPrimaryColor());
                }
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

            // The int cast truncates, so 12.9 km reads "12 Km".
            txtTK.setText( (int)totalKm + " Km");

            txtFD.setText( (int)forecastedKm + " Km");

        }
        else
        {
            // Hides whichever widget this orientation would have shown.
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
     * Same alert as the time fragment, but with the bike-distance info text, under the tag "info".
     */
    public void showInfo()
    {
        CobraDialogFragment.buildAlertDialog(null, 0,
                getString(R.string.info),
                getString(R.string.usage_bikeinfo_text),
                true,
                getString(R.string.bt_ok))
                .show(getFragmentManager(), "info");
    }
}
