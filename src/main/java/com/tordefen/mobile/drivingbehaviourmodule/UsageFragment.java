/*
 * Shows how much of a vehicle's distance was not flagged as driven without GPS, against the total
 * and the forecasted distance. Customer data arrives as a sticky EventBus event between onStart
 * and onStop. It is cached in infosData and drawn again one second after each resume. updateView
 * finds the current contract's vehicle, reads three distances and fills the arc view, the
 * percentage label, the landscape-only bars and three kilometre labels. initViews must run after
 * the view fields are bound, because it uses most of them without null checks.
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
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.shared.logger.Logger;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Displays usage information
 */

public class UsageFragment extends CobraBaseFragment {
    /**
     * Retaining the instance keeps infosData across activity recreation such as rotation, so
     * onResume can redraw without waiting for a new event.
     */
    public UsageFragment() {
        setRetainInstance(true);
    }

    /**
     * View fields are assigned once the layout exists and cleared when it is destroyed, so any of
     * them may be null outside that window.
     */
    UsageView usageView;

    TextView lbPercSP;

    TextView icDWSP;

    TextView icKWS;

    TextView txtKWS;

    TextView icTK;

    TextView txtTK;

    TextView icFD;

    TextView txtFD;

    Button btdbInfo1;

    View barDrivenWithSmartphoneBg;

    View barDrivenWithSmartphone;

    View barForecastedBg;

    View barForecasted;

    FloatingActionButton infoButton;

    /**
     * Last customer data received; it stays null until the first event and is read by onResume to
     * redraw.
     */
    private JSONObject infosData;

    public void initViews() {
        icDWSP.setTypeface(appLib.getAppIconsFont());
        icDWSP.setTextColor(appConfig().getPrimaryColor());

        // One drawable, tinted with the primary color, becomes the background of all three icon
        // views, so any later change to it shows on all three.
        GradientDrawable myDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.db_shape);
        myDrawable.setColor(appConfig().getPrimaryColor());

        icKWS.setBackgroundDrawable(myDrawable);
        icKWS.setTypeface(appLib.getAppIconsFont());
        icKWS.setTextColor(appConfig().getPrimaryTextColor());
        // Single characters select glyphs from the app icon font rather than appearing as text.
        icKWS.setText("3");

        icTK.setBackgroundDrawable(myDrawable);
        icTK.setTypeface(appLib.getAppIconsFont());
        icTK.setTextColor(appConfig().getPrimaryTextColor());
        icTK.setText("f");

        icFD.setBackgroundDrawable(myDrawable);
        icFD.setTypeface(appLib.getAppIconsFont());
        icFD.setTextColor(appConfig().getPrimaryTextColor());
        icFD.setText("M");

        // The info button and the FAB may be absent from a given layout, hence the null checks.
        if (btdbInfo1 != null) {
            btdbInfo1.setTypeface(appLib.getAppIconsFont());
            btdbInfo1.setTextColor(appConfig().getFabColor());
        }

        if (infoButton != null) {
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
        // Sticky registration delivers the last posted CustomerInfosDataUpdated at once, so a
        // fragment started after the data arrived still draws it.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }


    /**
     * EventBus calls this on the main thread; the data is cached before drawing so onResume can
     * redraw it later.
     */
    public void onEventMainThread(DrivingBehaviourActivity.CustomerInfosDataUpdated event) {
        Logger.debug("UsageFragment, customer infos updated event");
        this.infosData = event.customerInfosData;
        updateView(event.customerInfosData);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (infosData != null) {
            Logger.debug("Usage Updating after resume");
            // The redraw is delayed by 1000 ms on the main looper, and the runnable reads
            // infosData when it runs, so it draws any newer event data that arrived in between.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateView(infosData);
                }
            }, 1000);
        }
    }

    public void updateView(JSONObject customerInfos) {
        // Returns without drawing when detached or when the views are gone; txtTK stands in for
        // all view fields, since they are cleared together.
        if (getActivity() == null) return;

        if (txtTK == null) {
            Logger.debug("UsageFragment updateView not possible: views are null");
            return;
        }

        JSONObject currentVehicle;
        try {
            // Any exception from the lookup ends the update and leaves the views unchanged.
            currentVehicle = DrivingBehaviourActivity.getVehicleObjectForCurrentContract(customerInfos);
            if (currentVehicle == null) {
                Logger.error("vehicle not found");
                return;
            }
        } catch (Exception e) {
            Logger.error("Error loading usage fragment data:", e);
            return;
        }

        // optDouble yields NaN for a missing key; the > 0 checks below are false for NaN, and the
        // int casts at the end turn NaN into 0.
        double forecastedKm = currentVehicle.optDouble("forecastedKm");
        double totDistanceKm = currentVehicle.optDouble("totDistanceKm");
        double totDistanceKmNoGps = currentVehicle.optDouble("totDistanceKmNoGps");

        if (usageView != null) {
            TextDrawable iconKm = new TextDrawable(getActivity());
            iconKm.setTextColor(appConfig().getPrimaryTextColor());
            iconKm.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            iconKm.setTypeface(appLib.getAppIconsFont());
            iconKm.setText("M");
            Bitmap icon = Utils.drawableToBitmap(iconKm);
            usageView.setIcon1(icon);

            TextDrawable iconCar = new TextDrawable(getActivity());
            iconCar.setTextColor(appConfig().getPrimaryTextColor());
            iconCar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            iconCar.setTypeface(appLib.getAppIconsFont());
            iconCar.setText("f");
            Bitmap icon2 = Utils.drawableToBitmap(iconCar);
            usageView.setIcon2(icon2);

            // The arc spans 75% of a full circle, 270 degrees; elapsedK scales that by driven over
            // forecast, e.g. 5000 of 10000 km gives 135.
            float showK = 75f * 360f / 100f;
            float elapsedK = forecastedKm > 0 ? (float) (270.0 * totDistanceKm / forecastedKm) : 0f;
            usageView.setValues(showK, elapsedK, null);
        }


        // Percentage of distance not flagged as no-GPS, e.g. 200 km total with 50 km no-GPS gives
        // 100 - 25 = 75; it stays 0 when no distance was driven.
        double perc = 0;
        if (totDistanceKm > 0) {
            perc = 100 - totDistanceKmNoGps / totDistanceKm * 100;
        }

        if (isLandscape()) {
            lbPercSP.setText(String.format("%.0f", perc) + " / 100");


            barDrivenWithSmartphoneBg.requestLayout();
            barDrivenWithSmartphoneBg.invalidate();

            // getWidth returns the width from the last layout pass, so it is 0 before the first
            // pass and both bars then get width 0.
            float bgWidth = barDrivenWithSmartphoneBg.getWidth();
            int width = barDrivenWithSmartphoneBg.getLayoutParams().width;

            // Bar height is fixed at 32 dp, and the width is perc percent of the background, e.g.
            // 75 on 400 px gives 300 px.
            FrameLayout.LayoutParams smLP = new FrameLayout.LayoutParams((int) (bgWidth * perc / 100), Utils.dpToPx(32, getResources()));
            barDrivenWithSmartphone.setLayoutParams(smLP);
            barDrivenWithSmartphone.setBackgroundColor(appConfig().getPrimaryColor());

            FrameLayout.LayoutParams forecastLP = (FrameLayout.LayoutParams) barForecasted.getLayoutParams();
            // Without a forecast the bar is drawn at 75% of the background; otherwise at driven
            // over forecast, e.g. 5000 of 10000 km on 400 px gives 200 px.
            if (forecastedKm == 0) {
                forecastLP.width = (int) (bgWidth * 0.75);
            } else {
                forecastLP.width = (int) (bgWidth * totDistanceKm / forecastedKm);
            }
            barForecasted.setLayoutParams(forecastLP);
            barForecasted.setBackgroundColor(appConfig().getPrimaryColor());

        } else {
            // Portrait shows only the number, formatted for the default locale, so 75.5 may appear
            // as 75,5.
            NumberFormat f = NumberFormat.getInstance(Locale.getDefault());
            String formatted = f.format(perc);
            lbPercSP.setText(formatted);
        }

        // The int casts truncate, e.g. 200.7 - 50.2 = 150.5 shows as 150 Km.
        txtKWS.setText((int) (totDistanceKm - totDistanceKmNoGps) + " Km");
        txtTK.setText((int) totDistanceKm + " Km");
        txtFD.setText((int) forecastedKm + " Km");
    }

    public void showInfo() {
        // Builds an alert with the info title, the usage text and an OK label, and shows it under
        // the tag "info".
        CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info), getString(R.string.usage_info_text), true, getString(R.string.bt_ok))
                .show(getFragmentManager(), "info");

    }

}
