/*
 * Shows the signed-in customer's driving-behaviour statistics as a tabbed pager of fragments and
 * fetches the data behind it from the server library. On each resume, loadCustomerInfos fetches
 * the customer document, picks the vehicle whose ccn matches the current analytic contract, and
 * stores both in the customerInfos and ccn fields; showBehaviours then builds
 * BehaviourPagerAdapter from that document. Every loader publishes its result as a sticky EventBus
 * event, so a subscriber registered later still receives the latest value. The per-period loaders
 * read the ccn field, so they only query the right vehicle after loadCustomerInfos has run. The
 * activity itself subscribes to CustomerInfosDataUpdated between onStart and onStop to fill the
 * toolbar.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Driving behaviour master activity.
 */

public class DrivingBehaviourActivity extends CobraBaseActivity {

	/**
	 * Builds the day-first date strings that getMonthDates and getWeekDates hand to the server
	 * library as range bounds.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

	AppToolbar db_logintoolbar;

	SlidingTabLayout slidingTabLayout;

	ViewPager pager;

	/**
	 * progressBar and lblNoDataAvailable are null-checked at every use, so layouts without them
	 * still work.
	 */
	ProgressBar progressBar;

	TextView lblNoDataAvailable;

	/**
	 * Holds the whole customer document from getSMICustomerInfos. It stays null until a fetch
	 * succeeds, and showBehaviours does nothing while it is null. It is assigned before the
	 * vehicles are parsed, so a later parsing failure leaves it set even though an error event is
	 * posted.
	 */
	public JSONObject customerInfos;

	/**
	 * Starts as the current contract's analytic number and is replaced by the vehicle's own
	 * spelling when a case-insensitive match is found. Every load* method except loadCustomerInfos
	 * sends it to the server.
	 */
	public String ccn;

	/**
	 * Reset and recomputed each time a BehaviourPagerAdapter is built. It is true when the matched
	 * vehicle object has a TWScoreV2 key.
	 */
	public boolean isTowerWatsonProfile = false;

	/**
	 * Carries the customer document. On failure the payload is null and the error field inherited
	 * from AppEvent holds the exception; onEventMainThread checks that field first.
	 */
	public static final class CustomerInfosDataUpdated extends AppEvent {
		public JSONObject customerInfosData;

		public CustomerInfosDataUpdated(JSONObject customerInfosData) {
			this.customerInfosData = customerInfosData;
		}
	}

	/**
	 * Payload of loadMonthlyPolicyScoresData: the server's JSON, or null with error set after a
	 * network failure.
	 */
	public static final class MonthlyPolicyScoresDataUpdated extends AppEvent {
		public JSONObject monthlyPolicyScoresData;

		public MonthlyPolicyScoresDataUpdated(JSONObject monthlyPolicyScoresData) {
			this.monthlyPolicyScoresData = monthlyPolicyScoresData;
		}
	}

	/**
	 * Payload of loadMonthlyMileageData: null with error set after a network failure.
	 */
	public static final class MonthlyMileageDataUpdated extends AppEvent {
		public JSONObject monthlyMileageData;

		public MonthlyMileageDataUpdated(JSONObject monthlyMileageData) {
			this.monthlyMileageData = monthlyMileageData;
		}
	}

	/**
	 * Payload of loadWeeklyScoreData: null with error set after a network failure.
	 */
	public static final class WeeklyScoreDataUpdated extends AppEvent {
		public JSONObject weeklyData;

		public WeeklyScoreDataUpdated(JSONObject weeklyData) {
			this.weeklyData = weeklyData;
		}
	}

	/**
	 * Carries the reference date along with the data, so a receiver can tell which seven-day
	 * window the JSON covers, including on failure when the data is null.
	 */
	public static final class DailyMileageDataUpdated extends AppEvent {
		public JSONObject dailyMileageData;
		public Date refDate;

		public DailyMileageDataUpdated(JSONObject dailyMileageData, Date refDate) {
			this.dailyMileageData = dailyMileageData;
			this.refDate = refDate;
		}
	}

	/**
	 * Day-part road-type data for the calendar month containing refDate.
	 */
	public static final class RoadTypeDayPartDataUpdated extends AppEvent {
		public JSONObject roadTypeDayPartData;
		public Date refDate;

		public RoadTypeDayPartDataUpdated(JSONObject roadTypeDayPartData, Date refDate) {
			super();
			this.roadTypeDayPartData = roadTypeDayPartData;
			this.refDate = refDate;
		}
	}

	/**
	 * Bundles three responses for the month of refDate: road type, road type by day part, and road
	 * type for the month before. On a network failure all three are null together.
	 */
	public static final class RoadTypeDataUpdated extends AppEvent {
		public JSONObject roadTypeData;
		public JSONObject roadTypeDayPartData;
		public JSONObject roadTypeDataPreviousMonth;
		public Date refDate;

		public RoadTypeDataUpdated(JSONObject roadTypeData, JSONObject roadTypeDayPartData, Date refDate,
				JSONObject roadTypeDataPreviousMonth) {
			this.roadTypeData = roadTypeData;
			this.roadTypeDayPartData = roadTypeDayPartData;
			this.roadTypeDataPreviousMonth = roadTypeDataPreviousMonth;
			this.refDate = refDate;
		}
	}

	/**
	 * Journey distribution for the calendar month containing refDate; null with error set on
	 * failure.
	 */
	public static final class JourneyDistributionDataUpdated extends AppEvent {
		public JSONObject journeyDistributionData;
		public Date refDate;

		public JourneyDistributionDataUpdated(JSONObject journeyDistributionData, Date refDate) {
			this.journeyDistributionData = journeyDistributionData;
			this.refDate = refDate;
		}
	}

	/**
	 * Picks the title with pay-per-use first, then bike, then the default, because each later
	 * check overwrites the earlier one. Applies it to both the window and the toolbar, then styles
	 * the tab strip. The divider uses the same colour as the tab bar background, so dividers do
	 * not show against it.
	 */
	public void initViews() {
		String title = getString(R.string.db_title);
		if (appConfig().appType == AppConfiguration.APP_TYPE_BIKE) {
			title = getString(R.string.db_title_bike);
		}
		if (appConfig().enablePayPerUseMode) {
			title = getString(R.string.payperuse_title);
		}
		setTitle(title);

		db_logintoolbar.configure(this);
		db_logintoolbar.setTitle(title);

		slidingTabLayout.setBackgroundColor(getResources().getColor(R.color.db_tabbar_background));
		slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				return appConfig().getPrimaryColor();
			}

			@Override
			public int getDividerColor(int position) {
				return getResources().getColor(R.color.db_tabbar_background);
			}
		});

		// The listener only logs the selected page; scroll callbacks are left empty.
		slidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				Logger.debug("Selected page:" + position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's home/up arrow closes this activity instead of navigating elsewhere.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registering as sticky delivers the last CustomerInfosDataUpdated at once, so the toolbar
		// is filled even when that event was posted while the activity was stopped. onStop
		// unregisters to balance this call.
		EventBus.getDefault().registerSticky(this);
		Logger.debug("Driving behaviour onstart");
	}

	@Override
	protected void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
		Logger.debug("Driving behaviour onstop");
	}

	@Override
	protected void onResume() {
		// Data is reloaded on every resume. The spinner shown here is hidden again by
		// showBehaviours or by the event handler.
		super.onResume();

		if (progressBar != null)
			progressBar.setVisibility(View.VISIBLE);

		Logger.debug("Driving behaviour onresume");

		loadDrivingBehaviourData();

	}

	/**
	 * EventBus calls this on the main thread because of the onEventMainThread name. When the post
	 * comes from the main thread, as in onResume, it runs right away inside postSticky.
	 */
	public void onEventMainThread(CustomerInfosDataUpdated event) {
		Logger.debug("Driving behaviour event received:" + event);
		if (progressBar != null)
			progressBar.setVisibility(View.GONE);

		// On error, if the contract has an asset, the toolbar shows the asset's plate with now as
		// the last update and the no-data label appears. If there is an error but no asset, the
		// code falls through and tries the vehicle lookup below.
		if (event.error != null && getCurrentContract() != null && getCurrentContract().asset != null) {
			db_logintoolbar.setPlate(getCurrentContract().asset.plateNumber);
			db_logintoolbar.setLastUpdate(getString(R.string.last_updated_msg, Utils.formatDate(new Date())));
			if (lblNoDataAvailable != null)
				lblNoDataAvailable.setVisibility(View.VISIBLE);
			return;
		} else {
			if (lblNoDataAvailable != null)
				lblNoDataAvailable.setVisibility(View.GONE);
		}
		// Reads the activity's customerInfos field, not the event payload. The vehicle's
		// lastUpdate is parsed as yyyy-MM-dd before it is reformatted for display.
		JSONObject vehData = getVehicleObjectForCurrentContract(customerInfos);
		if (vehData == null) {
			Logger.debug("Vehicle not found for customerInfos:" + customerInfos);
			return;
		}
		db_logintoolbar.setPlate(vehData.optString("plate"));
		db_logintoolbar.setLastUpdate(getString(R.string.last_updated_msg,
				Utils.formatDate(Utils.parseDateString(vehData.optString("lastUpdate"), "yyyy-MM-dd"), "")));
	}

	/**
	 * Runs the steps in order: the document must be in customerInfos before showBehaviours can
	 * build the tabs. Both steps run on the calling thread, which in onResume is the main thread.
	 */
	public void loadDrivingBehaviourData() {
		Date refDate = new Date();

		loadCustomerInfos();
		loadDataComplete();

	}

	public void loadDataComplete() {

		Logger.info("LoadDataComplete");

		showBehaviours();
	}

	/**
	 * Builds a new adapter on every call, replacing the pager's fragments. It then posts the
	 * document again as a sticky event, so the handler above receives it a second time.
	 */
	public void showBehaviours() {

		if (customerInfos == null) {
			Logger.debug("showBehaviours, infos are null");
			return;
		}

		Logger.info("Behaviour data ready, show it");

		try {
			BehaviourPagerAdapter pagerAdapter = new BehaviourPagerAdapter(getSupportFragmentManager(), customerInfos);
			pager.setAdapter(pagerAdapter);
			slidingTabLayout.setViewPager(pager);
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);

			// Post the data as a sticky event
			CustomerInfosDataUpdated data = new CustomerInfosDataUpdated(customerInfos);
			EventBus.getDefault().postSticky(data);

		} catch (Exception e) {
			Logger.error("DrivingBehaviourActivity", e, "Failed to show behaviours");
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
			if (lblNoDataAvailable != null)
				lblNoDataAvailable.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Serves two parallel arrays built once in the constructor: fragments and their tab titles,
	 * which always have the same length and order. getItem returns the prebuilt instance for a
	 * position rather than creating a new one.
	 */
	class BehaviourPagerAdapter extends FragmentPagerAdapter {

		private CobraBaseFragment[] fragments;
		private String[] titles;

		private JSONObject customerInfos = null;

		public BehaviourPagerAdapter(FragmentManager fm, JSONObject customerInfos) {
			super(fm);
			this.customerInfos = customerInfos;
			initFragments();
		}

		/**
		 * Chooses the tab set in this order of precedence: an explicit drivingBehavioursTabs list
		 * from the app configuration, then the bike app type, then the TW profile, then the
		 * default. The last two also branch on registration, the barilotto flag and product code
		 * 1070.
		 */
		private void initFragments() {

			try {
				// toString(3) pretty-prints with an indent of three spaces. The ignored
				// JSONException only affects this log line.
				Logger.debug("customer infos:\n" + (customerInfos == null ? null : customerInfos.toString(3)));
			} catch (JSONException e) {
			}

			// Resets the flag so a value from a previous adapter does not carry over.
			isTowerWatsonProfile = false;

			boolean hasBarilotto = false;
			try {
				// If no vehicle matches, vehObj is null and has throws. The catch then leaves
				// isTowerWatsonProfile and hasBarilotto false and skips the hz update.
				JSONObject vehObj = getVehicleObjectForCurrentContract(customerInfos);
				if (vehObj.has("TWScoreV2"))
					isTowerWatsonProfile = true;

				hasBarilotto = appLib.getAppConfig().hasBarilotto();

				// Uses the same stat-API-and-not-demo condition that selects the flat vehicles
				// array layout elsewhere in this class.
				if (CobraServerLibrary.getInstance().useStatAPI
						&& !appLib.getServerLib().isDemoMode())
					CobraServerLibrary.getInstance().getUser().setHzValues(vehObj.optBoolean("hzDataFlow", false));

			} catch (Exception e) {
				Logger.error(Logger.GLOBAL_TAG, e, "Error checking for tower watson");
			}

			Logger.debug("Is tower watson profile:" + isTowerWatsonProfile);

			// productCode is compared with equals below, so it must not be null on any branch that
			// reaches those checks.
			String productCode = getCurrentContract().productCode;
			AppConfiguration.DRIVING_BEHAVIOURS_TAB[] tabs = appLib.getAppConfig().drivingBehavioursTabs;

			if (tabs != null) {
				ArrayList<CobraBaseFragment> fragments = new ArrayList<CobraBaseFragment>();
				ArrayList<String> titles = new ArrayList<String>();

				// The configured order is kept. Enum values that have no case here are skipped,
				// and titles grows in step with fragments.
				for (int i = 0; i < tabs.length; i++) {
					switch (tabs[i]) {
					case DB_AVERAGE_SCORE_FRAGMENT:
						fragments.add(new AverageScoreFragment_());
						titles.add(getString(R.string.driving_average_score_title));
						break;
					case DB_BIKE_TIME_USAGE_FRAGMENT:
						fragments.add(new BikeTimeUsageFragment_());
						titles.add(getString(R.string.driving_biketimeusage_title));
						break;
					case DB_BIKE_USAGE_FRAGMENT:
						fragments.add(new BikeUsageFragment_());
						titles.add(getString(R.string.driving_usage_title));
						break;
					case DB_DAILY_DISTANCE_FRAGMENT:
						fragments.add(new DailyDistanceFragment_());
						titles.add(getString(R.string.driving_daily_distance_title));
						break;
					case DB_JOURNEY_LENGTH_FRAGMENT:
						fragments.add(new JourneyLengthFragment_());
						titles.add(getString(R.string.driving_journey_length_title));
						break;
					case DB_MONTHLY_DISTANCE_FRAGMENT:
						fragments.add(new MonthlyDistanceFragment_());
						titles.add(getString(R.string.driving_monthly_distance_title));
						break;
					case DB_MONTHLY_SCORE_FRAGMENT:
						fragments.add(new MonthlyScoreFragment_());
						titles.add(getString(R.string.driving_monthly_score_title));
						break;
					case DB_OVERALL_SCORE_FRAGMENT:
						fragments.add(new OverallScoreFragment_());
						titles.add(getString(R.string.driving_overall_score_title));
						break;
					case DB_REWARDING_POINTS_FRAGMENT:
						fragments.add(new RewardingPointsFragment_());
						titles.add(getString(R.string.db_title_rewarding_points));
						break;
					case DB_ROAD_TYPE_FRAGMENT:
						fragments.add(new RoadTypeFragment_());
						titles.add(getString(R.string.driving_road_type_title));
						break;
					case DB_USAGE_FRAGMENT:
						fragments.add(new UsageFragment_());
						titles.add(getString(R.string.driving_usage_title));
						break;
					case DB_WEEKLY_SCORE_FRAGMENT:
						fragments.add(new WeeklyScoreFragment_());
						titles.add(getString(R.string.db_weekly_score_q));
						break;
					case DB_PAYPERUSE_FRAGMENT:
						fragments.add(new PayPerUseFragment_());
						titles.add(getString(R.string.db_payperuse_tab_title));
						break;
					}
				}
				this.fragments = fragments.toArray(new CobraBaseFragment[0]);
				this.titles = titles.toArray(new String[0]);
			} else if (appLib.getAppConfig().appType == AppConfiguration.APP_TYPE_BIKE) {
				this.fragments = new CobraBaseFragment[] { new BikeUsageFragment_(), new BikeTimeUsageFragment_(),
						new DailyDistanceFragment_(), new MonthlyDistanceFragment_(), new JourneyLengthFragment_(),
						new RoadTypeFragment_() };
				this.titles = new String[] { getString(R.string.driving_usage_title),
						getString(R.string.driving_biketimeusage_title),
						getString(R.string.driving_daily_distance_title),
						getString(R.string.driving_monthly_distance_title),
						getString(R.string.driving_journey_length_title), getString(R.string.driving_road_type_title) };
			} else if (isTowerWatsonProfile) {

				// Important: check customer is registered
				boolean isRegistered = false;

				String pinCode = getCurrentContract().pinCode;
				if (pinCode != null && pinCode.length() == 4)
					isRegistered = true;

				if (appLib.getAppConfig().appType == AppConfiguration.APP_TYPE_BIKE) {
					this.fragments = new CobraBaseFragment[] { new BikeUsageFragment_(), new BikeTimeUsageFragment_(),
							new DailyDistanceFragment_(), new MonthlyDistanceFragment_(),
							new JourneyLengthFragment_(), new RoadTypeFragment_() };
					this.titles = new String[] { getString(R.string.driving_usage_title),
							getString(R.string.driving_biketimeusage_title),
							getString(R.string.driving_daily_distance_title),
							getString(R.string.driving_monthly_distance_title),
							getString(R.string.driving_journey_length_title),
							getString(R.string.driving_road_type_title) };
				} else {
					if (isRegistered) {
						// Product code 1070 puts the bike usage and bike time usage tabs in front
						// of the usual set.
						if (productCode.equals("1070")) {
							this.fragments = new CobraBaseFragment[] { new BikeUsageFragment_(),
									new BikeTimeUsageFragment_(), new AverageScoreFragment_(),
									new DailyDistanceFragment_(), new MonthlyDistanceFragment_(),
									new JourneyLengthFragment_(), new RoadTypeFragment_() };
							this.titles = new String[] { getString(R.string.driving_usage_title),
									getString(R.string.driving_biketimeusage_title),
									getString(R.string.driving_average_score_title),
									getString(R.string.driving_daily_distance_title),
									getString(R.string.driving_monthly_distance_title),
									getString(R.string.driving_journey_length_title),
									getString(R.string.driving_road_type_title) };
						} else {
							// For registered TW profiles, the usage tab comes first and the
							// average-score tab is used instead of the overall and monthly score
							// tabs.
							this.fragments = new CobraBaseFragment[] { new UsageFragment_(), new AverageScoreFragment_(),
									new DailyDistanceFragment_(), new MonthlyDistanceFragment_(),
									new JourneyLengthFragment_(), new RoadTypeFragment_() };
							this.titles = new String[] { getString(R.string.driving_usage_title),
									getString(R.string.driving_average_score_title),
									getString(R.string.driving_daily_distance_title),
									getString(R.string.driving_monthly_distance_title),
									getString(R.string.driving_journey_length_title),
									getString(R.string.driving_road_type_title) };
						}
					} else {
						if (productCode.equals("1070")) {
							this.fragments = new CobraBaseFragment[] { new BikeUsageFragment_(),
									new BikeTimeUsageFragment_(), new AverageScoreFragment_(),
									new DailyDistanceFragment_(), new MonthlyDistanceFragment_(),
									new JourneyLengthFragment_(), new RoadTypeFragment_() };
							this.titles = new String[] { getString(R.string.driving_usage_title),
									getString(R.string.driving_biketimeusage_title),
									getString(R.string.driving_average_score_title),
									getString(R.string.driving_daily_distance_title),
									getString(R.string.driving_monthly_distance_title),
									getString(R.string.driving_journey_length_title),
									getString(R.string.driving_road_type_title) };
						} else {
							// Unregistered TW profiles get the same set without any usage tab.
							this.fragments = new CobraBaseFragment[] { new AverageScoreFragment_(),
									new DailyDistanceFragment_(), new MonthlyDistanceFragment_(),
									new JourneyLengthFragment_(), new RoadTypeFragment_() };
							this.titles = new String[] { getString(R.string.driving_average_score_title),
									getString(R.string.driving_daily_distance_title),
									getString(R.string.driving_monthly_distance_title),
									getString(R.string.driving_journey_length_title),
									getString(R.string.driving_road_type_title) };
						}

					}
				}
			} else {
				boolean isRegistered = false;

				String pinCode = getCurrentContract().pinCode;
				if (pinCode != null && pinCode.length() == 4)
					isRegistered = true;

				if (isRegistered) {

					// For registered non-TW profiles, the barilotto flag only appends the
					// rewarding-points tab after the road-type tab.
					if (hasBarilotto) {
						if (productCode.equals("1070")) {
							this.fragments = new CobraBaseFragment[] { new BikeUsageFragment_(),
									new BikeTimeUsageFragment_(), new OverallScoreFragment_(),
									new DailyDistanceFragment_(), new MonthlyScoreFragment_(),
									new MonthlyDistanceFragment_(), new JourneyLengthFragment_(),
									new RoadTypeFragment_(), new RewardingPointsFragment_() };
							this.titles = new String[] { getString(R.string.driving_usage_title),
									getString(R.string.driving_biketimeusage_title),
									getString(R.string.driving_overall_score_title),
									getString(R.string.driving_daily_distance_title),
									getString(R.string.driving_monthly_score_title),
									getString(R.string.driving_monthly_distance_title),
									getString(R.string.driving_journey_length_title),
									getString(R.string.driving_road_type_title),
									getString(R.string.db_title_rewarding_points) };
						} else {
							this.fragments = new CobraBaseFragment[] { new UsageFragment_(),
									new OverallScoreFragment_(), new DailyDistanceFragment_(),
									new MonthlyScoreFragment_(), new MonthlyDistanceFragment_(),
									new JourneyLengthFragment_(), new RoadTypeFragment_(),
									new RewardingPointsFragment_() };
							this.titles = new String[] { getString(R.string.driving_usage_title),
									getString(R.string.driving_overall_score_title),
									getString(R.string.driving_daily_distance_title),
									getString(R.string.driving_monthly_score_title),
									getString(R.string.driving_monthly_distance_title),
									getString(R.string.driving_journey_length_title),
									getString(R.string.driving_road_type_title),
									getString(R.string.db_title_rewarding_points) };
						}

					} else {
						if (productCode.equals("1070")) {
							this.fragments = new CobraBaseFragment[] { new BikeUsageFragment_(),
									new BikeTimeUsageFragment_(), new OverallScoreFragment_(),
									new DailyDistanceFragment_(), new MonthlyScoreFragment_(),
									new MonthlyDistanceFragment_(), new JourneyLengthFragment_(),
									new RoadTypeFragment_() };
							this.titles = new String[] { getString(R.string.driving_usage_title),
									getString(R.string.driving_biketimeusage_title),
									getString(R.string.driving_overall_score_title),
									getString(R.string.driving_daily_distance_title),
									getString(R.string.driving_monthly_score_title),
									getString(R.string.driving_monthly_distance_title),
									getString(R.string.driving_journey_length_title),
									getString(R.string.driving_road_type_title) };
						} else {
							this.fragments = new CobraBaseFragment[] { new UsageFragment_(),
									new OverallScoreFragment_(), new DailyDistanceFragment_(),
									new MonthlyScoreFragment_(), new MonthlyDistanceFragment_(),
									new JourneyLengthFragment_(), new RoadTypeFragment_() };
							this.titles = new String[] { getString(R.string.driving_usage_title),
									getString(R.string.driving_overall_score_title),
									getString(R.string.driving_daily_distance_title),
									getString(R.string.driving_monthly_score_title),
									getString(R.string.driving_monthly_distance_title),
									getString(R.string.driving_journey_length_title),
									getString(R.string.driving_road_type_title) };
						}

					}
				} else {
					// Unregistered customers with barilotto get a different layout: rewarding
					// points and weekly score come first, monthly distance comes before daily
					// distance, and several titles use the _q string variants.
					if (hasBarilotto) {
						if (productCode.equals("1070")) {
							this.fragments = new CobraBaseFragment[] { new BikeUsageFragment_(),
									new BikeTimeUsageFragment_(), new RewardingPointsFragment_(),
									new WeeklyScoreFragment_(), new MonthlyDistanceFragment_(),
									new DailyDistanceFragment_(), new JourneyLengthFragment_(),
									new RoadTypeFragment_() };
							this.titles = new String[] { getString(R.string.driving_usage_title),
									getString(R.string.driving_biketimeusage_title),
									getString(R.string.db_title_rewarding_points), getString(R.string.db_weekly_score_q),
									getString(R.string.db_monthly_distance_q),
									getString(R.string.db_daily_distance_q),
									getString(R.string.driving_journey_length_title),
									getString(R.string.db_road_type_q) };
						} else {
							this.fragments = new CobraBaseFragment[] { new RewardingPointsFragment_(),
									new WeeklyScoreFragment_(), new MonthlyDistanceFragment_(),
									new DailyDistanceFragment_(), new JourneyLengthFragment_(),
									new RoadTypeFragment_() };
							this.titles = new String[] { getString(R.string.db_title_rewarding_points),
									getString(R.string.db_weekly_score_q),
									getString(R.string.db_monthly_distance_q),
									getString(R.string.db_daily_distance_q),
									getString(R.string.driving_journey_length_title),
									getString(R.string.db_road_type_q) };
						}

					} else {
						// Unregistered customers without barilotto get the same tabs as registered
						// customers without barilotto.
						if (productCode.equals("1070")) {
							this.fragments = new CobraBaseFragment[] { new BikeUsageFragment_(),
									new BikeTimeUsageFragment_(), new OverallScoreFragment_(),
									new DailyDistanceFragment_(), new MonthlyScoreFragment_(),
									new MonthlyDistanceFragment_(), new JourneyLengthFragment_(),
									new RoadTypeFragment_() };
							this.titles = new String[] { getString(R.string.driving_usage_title),
									getString(R.string.driving_biketimeusage_title),
									getString(R.string.driving_overall_score_title),
									getString(R.string.driving_daily_distance_title),
									getString(R.string.driving_monthly_score_title),
									getString(R.string.driving_monthly_distance_title),
									getString(R.string.driving_journey_length_title),
									getString(R.string.driving_road_type_title) };
						} else {
							this.fragments = new CobraBaseFragment[] { new OverallScoreFragment_(),
									new DailyDistanceFragment_(), new MonthlyScoreFragment_(),
									new MonthlyDistanceFragment_(), new JourneyLengthFragment_(),
									new RoadTypeFragment_() };
							this.titles = new String[] { getString(R.string.driving_overall_score_title),
									getString(R.string.driving_daily_distance_title),
									getString(R.string.driving_monthly_score_title),
									getString(R.string.driving_monthly_distance_title),
									getString(R.string.driving_journey_length_title),
									getString(R.string.driving_road_type_title) };
						}

					}
				}

			}

		}

		@Override
		public Fragment getItem(int position) {
			// Positions match the indexes of the arrays built in initFragments.
			return this.fragments[position];
		}

		@Override
		public int getCount() {
			return this.fragments.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return this.titles[position];
		}

	};

	/**
	 * Returns the first and last day of refDate's month as dd-MM-yyyy strings, in the default time
	 * zone.
	 */
	public String[] getMonthDates(Date refDate) {

		GregorianCalendar startDate = (GregorianCalendar) GregorianCalendar.getInstance();
		startDate.setTime(refDate);
		// Both calendars move to day 1 before the month is added, which avoids clamping. For
		// example, from the 31st of a 31-day month followed by a 30-day month, adding a month
		// directly would land on the 30th, and the day before would be the 29th instead of the
		// 31st of the original month.
		startDate.set(GregorianCalendar.DAY_OF_MONTH, 1);

		GregorianCalendar endDate = (GregorianCalendar) GregorianCalendar.getInstance();
		endDate.setTime(refDate);
		endDate.set(GregorianCalendar.DAY_OF_MONTH, 1);

		endDate.add(GregorianCalendar.MONTH, 1);
		// Day 1 of the next month minus one day is the last day of refDate's month, whether it has
		// 28, 29, 30 or 31 days.
		endDate.add(GregorianCalendar.DAY_OF_MONTH, -1);

		return new String[] { sdf.format(startDate.getTime()), sdf.format(endDate.getTime()) };
	}

	/**
	 * Returns an inclusive seven-day window ending on refDate. A reference date on the 10th gives
	 * the 4th through the 10th, and the subtraction crosses month boundaries correctly.
	 */
	public String[] getWeekDates(Date refDate) {

		GregorianCalendar startDate = (GregorianCalendar) GregorianCalendar.getInstance();
		startDate.setTime(refDate);
		startDate.add(GregorianCalendar.DAY_OF_MONTH, -6);

		GregorianCalendar endDate = (GregorianCalendar) GregorianCalendar.getInstance();
		endDate.setTime(refDate);

		return new String[] { sdf.format(startDate.getTime()), sdf.format(endDate.getTime()) };
	}

	/**
	 * Syncs the server library's analytic contract index from the prefs before fetching. It then
	 * locates the current vehicle, remembers its array index under driving_index, and posts the
	 * document. Any exception at any step is caught and posted as an error event with a null
	 * payload.
	 */
	public void loadCustomerInfos() {

		try {

			Logger.debug("DrivingBehaviour loadcustomerInfos");
			appLib.getServerLib().currentAnalyticContractIndex = Prefs.getAppPrefs().getCurrentAnalyticContractIndex();

			customerInfos = appLib.getServerLib().getSMICustomerInfos(Prefs.getAppPrefs().getAppLanguage());

			JSONArray vehArray;
			// With the stat API outside demo mode, vehicles sit in a top-level array. Otherwise
			// they sit under customer.vehicles.vehicle; if a level is missing, opt returns null
			// and the next call throws into the catch.
			if (CobraServerLibrary.getInstance().useStatAPI
					&& !appLib.getServerLib().isDemoMode())
				vehArray = customerInfos.optJSONArray("vehicles");
			else
				vehArray = customerInfos.optJSONObject("customer").optJSONObject("vehicles").optJSONArray("vehicle");

			// Retrieve current analytic contract number
			String ccn = getCurrentContract().getAnalyticContractNumber(Prefs.getAppPrefs().getCurrentAnalyticContractIndex());

			this.ccn = ccn;
			// Only the first vehicle with a case-insensitively equal ccn is used. If none matches,
			// this.ccn keeps the contract's value and driving_index is not written.
			int len = vehArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject vehObj = vehArray.optJSONObject(i);
				String vehCcn = vehObj.optString("ccn");
				if (vehCcn.equalsIgnoreCase(ccn)) {
					this.ccn = vehCcn;
					Logger.debug("driving index set to " + i);
					Prefs.getAppPrefs().setInt("driving_index", i).save();
					break;

				}
			}

			Logger.debug("CustomerInfos loaded:" + customerInfos);

			CustomerInfosDataUpdated data = new CustomerInfosDataUpdated(customerInfos);
			EventBus.getDefault().postSticky(data);

		} catch (Exception e) {
			Logger.error("DrivingBehaviourActivity", e, "Failed to load customerInfos");
			CustomerInfosDataUpdated data = new CustomerInfosDataUpdated(null);
			data.error = e;
			EventBus.getDefault().postSticky(data);
		}

	}

	/**
	 * Only CobraNetworkException is caught here and in the loaders below. Any other exception
	 * reaches the caller and no event is posted.
	 */
	public void loadMonthlyPolicyScoresData() {

		try {
			JSONObject jsonPolicyScores = appLib.getServerLib().getMonthlyPolicyScores(ccn,
					Prefs.getAppPrefs().getAppLanguage());

			MonthlyPolicyScoresDataUpdated data = new MonthlyPolicyScoresDataUpdated(jsonPolicyScores);
			EventBus.getDefault().postSticky(data);

		} catch (CobraNetworkException e) {
			MonthlyPolicyScoresDataUpdated data = new MonthlyPolicyScoresDataUpdated(null);
			data.error = e;
			EventBus.getDefault().postSticky(data);
		}
	}

	public void loadMonthlyMileageData() {

		try {
			JSONObject jsonMonthlyMileage = appLib.getServerLib().getMonthlyMileage(ccn,
					Prefs.getAppPrefs().getAppLanguage());

			MonthlyMileageDataUpdated data = new MonthlyMileageDataUpdated(jsonMonthlyMileage);
			EventBus.getDefault().postSticky(data);

		} catch (CobraNetworkException e) {
			MonthlyMileageDataUpdated data = new MonthlyMileageDataUpdated(null);
			data.error = e;
			EventBus.getDefault().postSticky(data);
		}
	}

	public void loadWeeklyScoreData() {

		try {
			JSONObject jsonWeeklyScore = appLib.getServerLib().getWeeklyScore(ccn,
					Prefs.getAppPrefs().getAppLanguage());

			WeeklyScoreDataUpdated data = new WeeklyScoreDataUpdated(jsonWeeklyScore);
			EventBus.getDefault().postSticky(data);

		} catch (CobraNetworkException e) {
			WeeklyScoreDataUpdated data = new WeeklyScoreDataUpdated(null);
			data.error = e;
			EventBus.getDefault().postSticky(data);
		}
	}

	public void loadDailyMileageData(Date refDate) {

		try {

			// Asks for the seven days ending at refDate, from dates[0] to dates[1].
			String[] dates = getWeekDates(refDate);
			JSONObject jsonDailyMileage = appLib.getServerLib().getDailyMileage(ccn,
					Prefs.getAppPrefs().getAppLanguage(), dates[0], dates[1]);

			DailyMileageDataUpdated data = new DailyMileageDataUpdated(jsonDailyMileage, refDate);
			EventBus.getDefault().postSticky(data);

		} catch (CobraNetworkException e) {
			DailyMileageDataUpdated data = new DailyMileageDataUpdated(null, refDate);
			data.error = e;
			EventBus.getDefault().postSticky(data);
		}
	}

	public void loadRoadTypeDayPartData(Date refDate) {
		try {
			// Asks for the whole calendar month containing refDate.
			String[] dates = getMonthDates(refDate);
			JSONObject jsonObj = appLib.getServerLib().getRoadTypeDayPart(ccn, Prefs.getAppPrefs().getAppLanguage(),
					dates[0], dates[1]);
			RoadTypeDayPartDataUpdated data = new RoadTypeDayPartDataUpdated(jsonObj, refDate);
			EventBus.getDefault().postSticky(data);
		} catch (CobraNetworkException e) {
			RoadTypeDayPartDataUpdated data = new RoadTypeDayPartDataUpdated(null, refDate);
			data.error = e;
			EventBus.getDefault().postSticky(data);
		}
	}

	public void loadRoadTypeData(Date refDate) {
		try {
			Logger.debug("Loading roadType data with ref date:" + refDate);

			// Load data for current month
			String[] dates = getMonthDates(refDate);

			// Load data for current month -1
			GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
			calendar.setTime(refDate);
			calendar.add(GregorianCalendar.MONTH, -1);

			String[] previousMonthDates = getMonthDates(calendar.getTime());

			// The three requests run one after another. A network failure in any of them discards
			// the responses already received, and the event carries three nulls.
			JSONObject jsonObj = appLib.getServerLib().getRoadType(ccn, Prefs.getAppPrefs().getAppLanguage(),
					dates[0], dates[1]);

			JSONObject jsonObjDayPart = appLib.getServerLib().getRoadTypeDayPart(ccn,
					Prefs.getAppPrefs().getAppLanguage(), dates[0], dates[1]);

			JSONObject jsonObjPreviousMonth = appLib.getServerLib().getRoadType(ccn,
					Prefs.getAppPrefs().getAppLanguage(), previousMonthDates[0], previousMonthDates[1]);

			RoadTypeDataUpdated data = new RoadTypeDataUpdated(jsonObj, jsonObjDayPart, refDate,
					jsonObjPreviousMonth);
			EventBus.getDefault().postSticky(data);
		} catch (CobraNetworkException e) {
			RoadTypeDataUpdated data = new RoadTypeDataUpdated(null, null, refDate, null);
			data.error = e;
			EventBus.getDefault().postSticky(data);
		}
	}

	public void loadJourneyDistributionData(Date refDate) {

		try {

			// Asks for the whole calendar month containing refDate.
			String[] dates = getMonthDates(refDate);
			JSONObject jsonObj = appLib.getServerLib().getJourneyDistribution(ccn,
					Prefs.getAppPrefs().getAppLanguage(), dates[0], dates[1]);
			JourneyDistributionDataUpdated data = new JourneyDistributionDataUpdated(jsonObj, refDate);
			EventBus.getDefault().postSticky(data);
		} catch (CobraNetworkException e) {
			JourneyDistributionDataUpdated data = new JourneyDistributionDataUpdated(null, refDate);
			data.error = e;
			EventBus.getDefault().postSticky(data);
		}
	}

	/**
	 * Static lookup that reads the contract index and analytic index straight from the prefs
	 * rather than from this activity. Returns the first vehicle whose ccn matches
	 * case-insensitively, or null when the user or the document is null, nothing matches, or any
	 * exception occurs.
	 */
	public static JSONObject getVehicleObjectForCurrentContract(JSONObject customerInfos) {
		try {
			// Gets the server library through CobraAppLib_.getInstance_ with a null argument,
			// since a static method has no activity instance to pass.
			CobraServerLibrary srvLib = CobraAppLib_.getInstance_(null).getServerLib();
			User user = srvLib.getUser();

			if (user == null || customerInfos == null) {
				Logger.error("getvehicleObject fails for user:" + user + ", data:" + customerInfos);
				return null;
			}

			int index = Prefs.getAppPrefs().getCurrentContractIndex();
			int analyticIndex = Prefs.getAppPrefs().getCurrentAnalyticContractIndex();

			String ccn = user.getContract(index).getAnalyticContractNumber(analyticIndex);

			JSONArray vehArray;

			// Chooses the array layout with the same rule as loadCustomerInfos, but reads demo
			// mode from CobraServerLibrary.getInstance() instead of appLib.
			if (CobraServerLibrary.getInstance().useStatAPI
					&& !CobraServerLibrary.getInstance().isDemoMode())
				vehArray = customerInfos.optJSONArray("vehicles");
			else
				vehArray = customerInfos.optJSONObject("customer").optJSONObject("vehicles").optJSONArray("vehicle");

			int len = vehArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject vehObj = vehArray.optJSONObject(i);
				if (ccn.equalsIgnoreCase(vehObj.optString("ccn"))) {
					return vehObj;
				}
			}

			Logger.debug("No vehicle found for ccn " + ccn);

		} catch (Exception e) {
			Logger.error("DrivingBehaviour", e, "error retrieving driving behaviour vehicle object");
		}
		return null;
	}
}
