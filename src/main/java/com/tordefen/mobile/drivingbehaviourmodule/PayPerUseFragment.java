/*
 * Shows the pay-per-use distance summary for the vehicle of the current contract: distance
 * purchased, driven and remaining, in kilometres or miles. Customer data arrives as a sticky
 * EventBus event while the fragment is started, is cached in infosData and is drawn by updateView.
 * onResume redraws the cached data after a one-second delay. Views are bound by PayPerUseFragment_
 * before initViews styles the icons and info controls, and updateView returns early when the views
 * are not bound. The instance is retained across configuration changes, so the cached data
 * outlives the rebuilt views.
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
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.shared.logger.Logger;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class PayPerUseFragment extends CobraBaseFragment {

	/**
	 * Distance factor and unit suffix. Each updateView call resets them to 1 and Km, and changes
	 * them only when the preference is Miles.
	 */
	private double multiplier = 1;
	private String um = " Km";
	
	UsageView usageView;
	
	TextView lbPercSP;
	
	TextView icTK;
	
	TextView txtTK;

	TextView txtRK;

	TextView icFD;

	TextView bikeNoData;
	
	LinearLayout db_usage_tab_bars;

	TextView txtFD;
	
	LinearLayout bike_text_container;
	
	Button btdbInfo1;

	View barDrivenWithSmartphoneBg;

	View barDrivenWithSmartphone;

	View barForecastedBg;

	View barForecasted;
	
	FloatingActionButton infoButton;
	
	private JSONObject infosData;

	public PayPerUseFragment() {
    super();
    // Retaining the instance keeps infosData across configuration changes, while the views are
    // recreated and bound again.
    setRetainInstance(true);
  }
	
	public void initViews() {
		
    //apply the primary color to the icon backgrounds
		GradientDrawable bgShape = (GradientDrawable)getResources().getDrawable(R.drawable.db_shape);
		// The same drawable instance is then set as the background of both icons.
		bgShape.setColor(appConfig().getPrimaryColor());
		
		icTK.setBackgroundDrawable(bgShape);
		icTK.setTypeface(appLib.getAppIconsFont());
		icTK.setTextColor(appConfig().getPrimaryTextColor());
		// Icons are single letters drawn in the app icon font.
		icTK.setText("f");
		
		icFD.setBackgroundDrawable(bgShape);
		icFD.setTypeface(appLib.getAppIconsFont());
		icFD.setTextColor(appConfig().getPrimaryTextColor());
		icFD.setText("M");
		
		// Either info control may be missing from the current layout, hence the null checks.
		if(btdbInfo1!=null) {
			btdbInfo1.setTypeface(appLib.getAppIconsFont());
			btdbInfo1.setTextColor(appConfig().getFabColor());
		}
		if(infoButton!=null) {
			infoButton.setBackgroundTintList(ColorStateList.valueOf(appConfig().getFabColor()));
			// Draws the info glyph as text on the floating button, using a typeface loaded from
			// the assets by the icon font's name.
			TextDrawable textDrawable = new TextDrawable(CobraAppLib_.context);
			textDrawable.setTextColor(appConfig().getAccentTextColor());
			textDrawable.setText("C");
			textDrawable.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			textDrawable.setTypeface(Typeface.createFromAsset(CobraAppLib_.context.getAssets(), appLib.getAppIconsFontName()));
			infoButton.setImageDrawable(textDrawable);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// A sticky registration delivers the last posted CustomerInfosDataUpdated straight away,
		// so data posted before the fragment started is still shown; onStop unregisters so no
		// updates arrive while the fragment is stopped.
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}
	
	/**
	 * Delivered on the main thread; the payload is cached for onResume and then drawn.
	 */
	public void onEventMainThread(DrivingBehaviourActivity.CustomerInfosDataUpdated ciu) {
		Logger.debug("PayPerUseFragment, customer infos updated event");
		this.infosData=ciu.customerInfosData;
		updateView(ciu.customerInfosData);
	}

	public void onResume() {
		super.onResume();

		// update the view if data has already been received
		if (infosData!=null) {
			Logger.debug("Usage Updating after resume");
			Handler handler = new Handler(Looper.getMainLooper());

			// The redraw of cached data is posted to the main looper with a one-second delay.
			handler.postDelayed(new Runnable() {
                @Override
                public void run() {
						updateView(infosData);
                }
            }, 1000);
		}
	}
	
	public void updateView(JSONObject jObj) {
		// Returns without drawing when the fragment is detached, when views are not bound (txtTK
		// serves as the marker), or when the vehicle is missing or cannot be read.
		if (getActivity()==null) {
			return;
		}
		if (txtTK==null) {
			Logger.debug("PayPerUseFragment updateView not possible: views are null");
			return;
		}
		// Reset on every call, so switching the preference back to kilometres takes effect.
		multiplier = 1.0 ;
		um = " Km";
		Prefs appPrefs = Prefs.getAppPrefs();
		String distUnit = appPrefs.getDistanceUnits();
		if (distUnit.equals("Miles")) {
			// Example: 1000 purchased gives round(1000 × 0.62111…) = 621 Miles.
			multiplier = 0.6211180124223602 ;
			um = " Miles";
		}
		JSONObject vehicleObj;
		try {
			vehicleObj = DrivingBehaviourActivity.getVehicleObjectForCurrentContract(jObj);
			if (vehicleObj==null) {
				Logger.error("vehicle not found");
				return;
			}
		} catch (Exception e) {
			Logger.error("Error loading usage fragment data:", e);
			return;
		}
		// A missing key yields -1, which stays negative after scaling (round(-0.62) is -1), so tot
		// < 0 means no purchased distance was returned.
		int tot = (int) Math.round(vehicleObj.optDouble("purchasedDistance", -1) * multiplier);
		int rem = (int) Math.round(vehicleObj.optDouble("remainingDistance", -1) * multiplier);
		
		// On no data, the bar container is hidden in landscape and the gauge otherwise, along with
		// the text block, and the no-data label is shown.
		if (tot<0) {
			// no data returned
			if(isLandscape()) db_usage_tab_bars.setVisibility(View.GONE);
			else 							usageView.setVisibility(View.GONE);
			bike_text_container.setVisibility(View.GONE);
			bikeNoData.setVisibility(View.VISIBLE);
		} else {
			// Driven distance defaults to 0 when the key is missing.
			int used =  (int) Math.round(vehicleObj.optDouble("totDistanceKm", 0.0) * multiplier);

			if(usageView!=null) {
				TextDrawable textDrawable = new TextDrawable(getActivity());
				textDrawable.setTextColor(appConfig().getPrimaryTextColor());
				textDrawable.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
				textDrawable.setTypeface(appLib.getAppIconsFont());
				textDrawable.setText("M");
				Bitmap textBitmap = Utils.drawableToBitmap(textDrawable);
				usageView.setIcon1(textBitmap);

				textDrawable = new TextDrawable(getActivity());
				textDrawable.setTextColor(appConfig().getPrimaryTextColor());
				textDrawable.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
				textDrawable.setTypeface(appLib.getAppIconsFont());
				textDrawable.setText("f");
				textBitmap = Utils.drawableToBitmap(textDrawable);
				usageView.setIcon2(textBitmap);
				// Second value is 270 scaled by the share of distance used, capped at 345. Used
				// 500 of 1000 gives 135; used 1500 gives 405, which is capped to 345.
				usageView.setValues(270, (float) Math.min(345, 270.0*used/tot), null);
			}

			// The driven bar is 75 percent of the background width when any distance remains and
			// zero otherwise; a 400 px background gives a 300 px bar, 32 dp high.
			double fr = rem>0 ? 75 : 0;
			double desired_width = 100;
			if(isLandscape()) {
				barDrivenWithSmartphoneBg.requestLayout();
				barDrivenWithSmartphoneBg.invalidate();
				// Despite its name, this holds the background bar's width as last laid out.
				float my_height = barDrivenWithSmartphoneBg.getWidth();
				barDrivenWithSmartphone.setLayoutParams(new FrameLayout.LayoutParams((int) (fr * my_height / desired_width), Utils.dpToPx(32,getResources())));
				barDrivenWithSmartphone.setBackgroundColor(appConfig().getPrimaryColor());
				FrameLayout.LayoutParams fl_params = (FrameLayout.LayoutParams) barForecasted.getLayoutParams();
				// Forecast width is the remaining share of the background width, for example 400 ×
				// 250 / 1000 = 100 px; when tot is 0 it falls back to 75 percent instead of
				// dividing by zero.
				if(tot==0) fl_params.width = (int) (my_height * 0.75);
				else        fl_params.width = (int) (my_height * rem / tot);
				barForecasted.setLayoutParams(fl_params);
				barForecasted.setBackgroundColor(appConfig().getPrimaryColor());
			}
			// The text values are set in both orientations, with the unit suffix chosen above.
			txtTK.setText(used + um);
			txtFD.setText(tot + um);
			txtRK.setText(rem + um);
		}
	}
	
	public void showInfo() {
		// Opens an alert with the pay-per-use info text and an OK button, shown under the tag
		// info.
		CobraDialogFragment dialogFragment = CobraDialogFragment.buildAlertDialog(null, 0,
			 getString(R.string.info),
			 getString(R.string.payperuse_info),
			 true,
			 getString(R.string.bt_ok));
        dialogFragment.show(getFragmentManager(), "info");
	}
	
}
