/*
 * Shows the driving behaviour tile on the dashboard. getView inflates and styles the layout once,
 * then calls updateWidgetView. That method fetches customer infos on a new thread, derives a date
 * string and a score or distance string from the vehicle object for the current contract, and
 * posts them as a WidgetEvent on the default EventBus. onEventMainThread receives the event on the
 * main thread, hides the progress bar and fills in the labels. The worker thread and the main
 * thread share the view fields, so the worker's visibility changes go through progressBar.post.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrivingBehaviourWidget implements UIWidget {

	/**
	 * Filled on the first successful fetch and reused by every later update, so changed server
	 * data is not fetched again by this instance.
	 */
	public JSONObject customerInfos;
	private View view;
	private ProgressBar progressBar;
	private ImageView imgView;
	private TextView lastUpdate;

	public DrivingBehaviourWidget() {

		// Registering in the constructor means this instance receives every WidgetEvent posted on
		// the default bus, including those posted by other widget instances.
		EventBus.getDefault().register(this);
	}

	private void showProgress() {

		// post queues the visibility changes on the view's UI thread, so the worker thread in
		// updateWidgetView can call this.
		progressBar.post(new Runnable() {
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
				imgView.setVisibility(View.GONE);
				lastUpdate.setVisibility(View.GONE);
			}
		});
	}

	private void hideProgress() {

		progressBar.post(new Runnable() {
			public void run() {
				progressBar.setVisibility(View.GONE);
				imgView.setVisibility(View.VISIBLE);
				lastUpdate.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void updateWidgetView(final Context ctx) {

		// The view exists only after getView has inflated it; before that the update is skipped
		// without any effect.
		if (view == null)
			return;
		if (ctx == null)
			return;

		// lastUpdate is looked up here, not in getView, so the progress helpers and
		// onEventMainThread need this method to run first.
		lastUpdate = (TextView)view.findViewById(R.id.drivingW_last_update);

		final User u = CobraAppLib_.getInstance_(ctx).getServerLib().getUser();

		// A user with no contracts leaves the widget as it is, progress state included.
		if (u != null && u.getContracts().isEmpty())
			return;

		if (u != null) {
			showProgress();

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {

						if (customerInfos == null)
							customerInfos = CobraAppLib_.getInstance_(ctx).getServerLib().getSMICustomerInfos(Prefs.getAppPrefs().getAppLanguage());

						JSONObject vehClass = DrivingBehaviourActivity.getVehicleObjectForCurrentContract(customerInfos);
						if (vehClass == null) {
							hideProgress();
							return;
						}

						String dateString = vehClass.optString("lastUpdate");

						// lastUpdate arrives as yyyy-MM-dd and is reformatted for display by
						// Utils.formatDate.
						final String parsedDate = Utils.formatDate(Utils.parseDateString(dateString, "yyyy-MM-dd"));
						String scoreString = "";

						JSONObject quantityPoint = null;

						JSONArray kpis = null;

						// Pay-per-use mode shows the distance travelled; otherwise a TWScoreV2
						// object wins over the KPI and quantity-point lookup.
						if (CobraAppLib_.getInstance_(null).getAppConfig().enablePayPerUseMode) {
							double distUnitsMult = 1.0;
							String unitsString = " Km";

							Prefs appPrefs = Prefs.getAppPrefs();
							if (appPrefs.getDistanceUnits().equals("Miles")) {
								// km to miles
								distUnitsMult = 0.6211180124223602;
								unitsString = " Miles";
							}

							// A missing purchasedDistance defaults to -1, which stays negative
							// after scaling and rounding, so scoreString stays empty and the score
							// container is later hidden.
							final int totalDistanceNoUnits = (int)Math.round(vehClass.optDouble("purchasedDistance", -1) * distUnitsMult);
							final int remainingDistanceNoUnits = (int)Math.round(vehClass.optDouble("remainingDistance", -1) * distUnitsMult);

							if (totalDistanceNoUnits >= 0){
								final int traveledDistance = (int)Math.round(vehClass.optDouble("totDistanceKm", 0) * distUnitsMult);
								scoreString = String.valueOf(traveledDistance) + unitsString;
							}


						} else if (vehClass.has("TWScoreV2")) {
							try {
								JSONObject TWScoreObj = vehClass.optJSONObject("TWScoreV2");
								double rawScore =  TWScoreObj.optDouble("CurrentScore", 0);
								// The cast truncates, so a CurrentScore of 87.9 is shown as "87".
								scoreString = String.valueOf((int)rawScore);
							} catch (Exception ex) {
								scoreString = "--";
								Logger.error("Error loading usage fragment data: %s", ex);
								Logger.error("EXC: " + ex.getMessage());
							}
						} else {
							if (CobraServerLibrary.getInstance().useStatAPI && !CobraServerLibrary.getInstance().isDemoMode()) {
								if (vehClass.has("overallScore")) {
									quantityPoint = vehClass.optJSONObject("overallScore");
								} else {
									kpis = vehClass.optJSONArray("kpis");

									if (kpis != null) {
										// The OVHZ KPI is used when the user has Hz values and
										// forceHzKPI is unset or true; OV01 is used otherwise.
										if (u.isHzValues() && (CobraServerLibrary.getInstance().forceHzKPI == null || CobraServerLibrary.getInstance().forceHzKPI.booleanValue() == true))
											quantityPoint = CobraServerLibrary.getInstance().getKpiObject(kpis, "OVHZ", null);
										else
											quantityPoint = CobraServerLibrary.getInstance().getKpiObject(kpis, "OV01", null);
									}
								}
							} else {
								quantityPoint = vehClass.optJSONObject("qpTotal");
							}

							// If the stat API lookup or qpTotal gave nothing, overallScore is
							// tried as a last object source.
							if (quantityPoint == null)
								quantityPoint = vehClass.optJSONObject("overallScore");

							if (quantityPoint != null) {
								// The "score" field is preferred, then "value", then -1; a
								// negative result leaves scoreString empty.
								final int score = (int)quantityPoint.optDouble("score", quantityPoint.optDouble("value", -1));
								if ( score >= 0)
									scoreString = String.valueOf(score);
							} else {
								final double score = vehClass.optDouble("currentBehaviorPoints", -1);
								// Must be strictly positive, so 0 points also leaves the score
								// empty.
								if ( score > 0)
									scoreString = String.valueOf((int) score);
							}
						}

						// Posted from the worker thread; EventBus delivers it to onEventMainThread
						// on the main thread.
						EventBus.getDefault().post(new WidgetEvent(parsedDate, scoreString));
					} catch (CobraNetworkException e) {
						// On a network failure only the spinner is hidden; the previous date and
						// score texts stay.
						Logger.error("Error loading driving behaviour widget data: %s", e);
						hideProgress();

					}

				}
			}).start();

		} else {
			// With no logged-in user a placeholder date is shown and the spinner hidden without
			// any fetch.
			lastUpdate.setText("--/--/----");
			hideProgress();
		}
	}

	public void onEventMainThread(WidgetEvent event) {
		hideProgress();
		lastUpdate.setText(event.update_date);
		LinearLayout scoreContainer = (LinearLayout)view.findViewById(R.id.drivingW_score_container);
		TextView scoreValue = (TextView)view.findViewById(R.id.drivingTxtValue);

		if (CobraAppLib_.getInstance_(null).getAppConfig().enablePayPerUseMode){
			// An empty distance hides the container with INVISIBLE, which keeps its space in the
			// layout.
			if (event.score == null ||  "".equals(event.score) ){
				scoreContainer.setVisibility(View.INVISIBLE);
				scoreValue.setText(" ");
			}
			else {
				TextView scoreTxt = (TextView)view.findViewById(R.id.txtInfo);
				scoreTxt.setText(R.string.km_driven_label);


				scoreContainer.setVisibility(View.VISIBLE);
				scoreValue.setText(event.score);
			}

		} else if (CobraAppLib_.getInstance_(null).getAppConfig().appType == AppConfiguration.APP_TYPE_CAR && event.score != "" ) {
			scoreContainer.setVisibility(View.VISIBLE);
			scoreValue.setText(String.valueOf(event.score));
		} else {
			// Non-car app types outside pay-per-use mode end here with the score area hidden.
			scoreContainer.setVisibility(View.INVISIBLE);
			scoreValue.setText(" ");
		}
	}


	@Override
	public String getTitle() {

		// Follows the same precedence as the menu title: pay-per-use first, then bike, then the
		// default title.
		if (CobraAppLib_.getInstance_(null).getAppConfig().enablePayPerUseMode == true) {
			return CobraAppLib_.context.getString(R.string.payperuse_title);
		}

		if (CobraAppLib_.getInstance_(null).getAppConfig().appType == AppConfiguration.APP_TYPE_BIKE)
		{
			return CobraAppLib_.context.getString(R.string.db_title_bike);
		}

		return CobraAppLib_.context.getString(R.string.db_title);
	}


	@Override
	public View getView(final Context ctx, int w, int h) {

		// Inflated only once; w and h are ignored and later calls return the cached view without
		// starting another update.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.behaviour_widget_layout, null);
			progressBar = (ProgressBar)view.findViewById(R.id.progressBar);

			view.setBackgroundColor(Color.WHITE);

			imgView = (ImageView)view.findViewById(R.id.imgView);

			TextDrawable iconDrawable = new TextDrawable(ctx);
			String iconCode = "f";
			iconDrawable.setText(iconCode);
			iconDrawable.setTextColor(CobraAppLib_.getInstance_(ctx).getAppConfig().getPrimaryColor());
			Typeface tf = CobraAppLib_.getInstance_(ctx).getAppIconsFont();
			iconDrawable.setTypeface(tf);
			iconDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
            Utils.getFloatResource(ctx, R.dimen.widget_icon_size));
			imgView.setImageDrawable(iconDrawable);

			TextView tv = (TextView)view.findViewById(R.id.drivingW_calendar_icon);
			tv.setTextColor(CobraAppLib_.getInstance_(ctx).getAppConfig().getPrimaryColor());
			tv.setTypeface(tf);

			// Starts the first data load now that the view and progress bar exist.
			updateWidgetView(ctx);
		}

		return view;
	}

	@Override
	public Point getPreferredSize() {
		return null;
	}


	/**
	 * Carries the formatted date and the score or distance text from the worker thread to
	 * onEventMainThread; score may be empty.
	 */
	public class WidgetEvent {

		public final String update_date;
		public final String score;

		public WidgetEvent(String update_date, String score){

			this.update_date = update_date;
			this.score = score;
		}
	}
}
