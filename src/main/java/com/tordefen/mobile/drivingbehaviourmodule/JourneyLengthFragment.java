/*
 * Shows how the user's journeys split across five distance bands for a chosen month, both as a
 * table of averages, totals, own and community percentages and as a bar chart of the percentages.
 * The chosen date lives in refDate and is changed by the year and month spinners.
 * changeDateClicked asks the host DrivingBehaviourActivity to load data for that date. The result
 * comes back as a sticky EventBus event that onEventMainThread turns into journeyLengthDataObj,
 * and then updateValues fills the table and updateGraph rebuilds the chart. Distances are scaled
 * by multiplier and suffixed with um, which initViews sets from the distance-unit preference.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JourneyLengthFragment extends CobraBaseFragment {
	
	ProgressBar loadingCircle;
	FloatingActionButton infoButton;
	Button btDailyDistanceInfo;
	Button btChangeDate;
	Spinner monthSpinner;
	Spinner yearSpinner;
	View selectDateContainer;
	LinearLayout panelDayTable;
	
	BarChart journeyLengthGraph;
	TextView txtTitleDistance;
	
	TextView under1kmTitle;
	TextView to8kmTitle;
	TextView to16kmTitle;
	TextView to80kmTitle;
	TextView over80kmTitle;
	
	TextView under1kmAverage;
	TextView to8kmAverage;
	TextView to16kmAverage;
	TextView to80kmAverage;
	TextView over80kmAverage;

	TextView under1kmPercentage;
	TextView to8kmPercentage;
	TextView to16kmPercentage;
	TextView to80kmPercentage;
	TextView over80kmPercentage;

	TextView under1kmTotal;
	TextView to8kmTotal;
	TextView to16kmTotal;
	TextView to80kmTotal;
	TextView over80kmTotal;

	TextView under1kmCommunity;
	TextView to8kmCommunity;
	TextView to16kmCommunity;
	TextView to80kmCommunity;
	TextView over80kmCommunity;

	/**
	 * Month being viewed, shared by the spinners and changeDateClicked; starts at the current time
	 * (set in the constructor).
	 */
	private GregorianCalendar refDate = (GregorianCalendar) GregorianCalendar.getInstance();

	/**
	 * Converts server kilometre values for display: 1 for km, 1/1.61 for miles, so 10 km shows as
	 * about 6.2 miles. Percentages are never scaled. formatDistanceLabel also uses it to pick the
	 * km or miles wording.
	 */
	private double multiplier = 1;
	private String um = " Km";

	private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
	private SimpleDateFormat sdf2 = new SimpleDateFormat("EEE dd");
	private SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat sdf4 = new SimpleDateFormat("yyyyMMdd");
	private int dataOffset = 0;

	private int prevSelIndex = -1;
	
	boolean firstStart = true;

	/**
	 * Distribution object currently shown; null until the first successful event arrives. Because
	 * the instance is retained, it survives rotation, and initViews then skips reloading.
	 */
	private JSONObject journeyLengthDataObj;
	/**
	 * Whole stat-API payload, kept because community stats sit beside the JOUData/TRIData objects
	 * rather than inside them.
	 */
	private JSONObject journeyLengthDataObjStatApi;

	MenuItem findMenuItem;

	/**
	 * Instantiates a new journey length fragment.
	 */
	public JourneyLengthFragment() {
		super();
		// With a retained instance, fields such as refDate and journeyLengthDataObj persist across
		// configuration changes, while the views are rebound.
		this.setRetainInstance(true);
		this.setHasOptionsMenu(true);
		refDate.setTimeInMillis(System.currentTimeMillis());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers sticky, so an event posted while the fragment was stopped is delivered
		// immediately on resume; it is unregistered again in onStop.
		if(!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().registerSticky(this);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// findMenuItem must already be assigned before the menu is prepared. In landscape the item
		// is hidden, while otherwise its icon is a glyph from the app icon font drawn as text, and
		// tapping it shows or hides the date selector.
		if(isLandscape()) {
			findMenuItem.setVisible(false);
		} else {
			TextDrawable findIconDrawable = new TextDrawable(CobraAppLib_.context);
			findIconDrawable.setTextColor(appConfig().getDefaultTextColor());
			findIconDrawable.setText("Y");
			findIconDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP,32);
			findIconDrawable.setTypeface(Typeface.createFromAsset(CobraAppLib_.context.getAssets(), appLib.getAppIconsFontName()));
			findMenuItem.setIcon(findIconDrawable);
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
		// The toolbar home/up button closes the whole activity rather than popping a back stack.
		if (item.getItemId() == android.R.id.home) {
			getActivity().finish();
			return true;
		}
		else
		return super.onOptionsItemSelected(item);  
	}

	public void toggleFindBar() {
		// Flips the date selector between VISIBLE and GONE; GONE rather than INVISIBLE frees its
		// layout space.
		selectDateContainer.setVisibility(selectDateContainer.getVisibility()==View.VISIBLE? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Applies units, theme colours, spinner contents and chart styling to freshly bound views.
	 * loadingCircle, the spinners, btChangeDate and journeyLengthGraph must be non-null, while the
	 * title, info and daily-distance views are optional and null-checked.
	 */
	public void initViews() {
		
		// Any value other than exactly "Miles" falls back to kilometres.
		if(Prefs.getAppPrefs().getDistanceUnits().equals("Miles")) { 
			multiplier = 1d/1.61;
			um=" Miles";
		} else {
			multiplier = 1;
			um=" Km";
		}
		
		if(txtTitleDistance!=null)
			txtTitleDistance.setText("%"+um);
		
		if(infoButton!=null) {
			infoButton.setBackgroundTintList(ColorStateList.valueOf(appConfig().getFabColor()));
			TextDrawable infoTextDrawable = new TextDrawable(CobraAppLib_.context);
			infoTextDrawable.setTextColor(appConfig().getAccentTextColor()); 
			infoTextDrawable.setText("C");
			infoTextDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
			infoTextDrawable.setTypeface(Typeface.createFromAsset(CobraAppLib_.context.getAssets(), appLib.getAppIconsFontName()));
			infoButton.setImageDrawable(infoTextDrawable);
		}

		if(btDailyDistanceInfo!=null) {
			btDailyDistanceInfo.setTypeface(appLib.getAppIconsFont());
			btDailyDistanceInfo.setTextColor(appConfig().getFabColor());
		}

		Drawable progressIndDrawable = DrawableCompat.wrap(loadingCircle.getIndeterminateDrawable());
		DrawableCompat.setTint(progressIndDrawable, appConfig().getPrimaryColor());

		ArrayList<String> yearsList = new ArrayList<>();
		// Years run from 2015 to the current year inclusive, so a spinner position maps to a year
		// as position + 2015.
		for (int i=2015; i<=refDate.get(GregorianCalendar.YEAR); i++) {
			yearsList.add(i+"");
		}
		ArrayAdapter<String> yearsAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, yearsList);
		yearsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		yearSpinner.setAdapter(yearsAdapter);

		ArrayList<String> monthsList = new ArrayList<>();
		for (int i=0; i<12; i++) {
			// The day is set to 1 before the month so that, on the 31st, setting a 30-day month or
			// February does not roll over into the following month and repeat a name.
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat month_date = new SimpleDateFormat("MMM");
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.MONTH, i);
			String month_name = month_date.format(cal.getTime());
			// Capitalises the first letter, because some locales return lowercase month
			// abbreviations.
			month_name = month_name.substring(0,1).toUpperCase() + month_name.substring(1);
			monthsList.add(month_name);
		}
		ArrayAdapter<String> monthsAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, monthsList);
		monthsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		monthSpinner.setAdapter(monthsAdapter);

		// Uses the same offset as the list: a refDate in 2019 selects index 4.
		yearSpinner.setSelection(refDate.get(GregorianCalendar.YEAR)-2015);
		monthSpinner.setSelection(refDate.get(GregorianCalendar.MONTH));
		
		yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) {
				// In landscape a selection reloads at once. Otherwise only refDate changes until
				// changeDateClicked runs.
				refDate.set(GregorianCalendar.YEAR, position+2015);
				if(isLandscape()) {
					changeDateClicked();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) {
				// Keeps the chosen day but clamps it to the new month's length. Setting day 1
				// first means getActualMaximum is computed for the target month. Example: on 31
				// January, picking February in a non-leap year gives day 31, then 1 February, max
				// 28, so 28 February.
				int day = refDate.get(GregorianCalendar.DAY_OF_MONTH);
				refDate.set(GregorianCalendar.DAY_OF_MONTH, 1);
				refDate.set(GregorianCalendar.MONTH, position);
				refDate.set(GregorianCalendar.DAY_OF_MONTH, Math.min(day, refDate.getActualMaximum(GregorianCalendar.DAY_OF_MONTH)));
				if(isLandscape()) {
					changeDateClicked();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		Drawable changeDateBtDrawable = DrawableCompat.wrap(btChangeDate.getBackground());
		DrawableCompat.setTint(changeDateBtDrawable, appConfig().getPrimaryColor());
		btChangeDate.setBackgroundDrawable(changeDateBtDrawable);
		btChangeDate.setTextColor(appConfig().getPrimaryTextColor());
		
		journeyLengthGraph.setScaleYEnabled(false);
		journeyLengthGraph.setScaleXEnabled(false);
		journeyLengthGraph.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
		journeyLengthGraph.getXAxis().resetLabelsToSkip();
		journeyLengthGraph.getXAxis().setSpaceBetweenLabels(1);
		journeyLengthGraph.getXAxis().setDrawGridLines(false);
		journeyLengthGraph.getXAxis().setAxisLineColor(getResources().getColor(R.color.db_graph_lines_color));
		journeyLengthGraph.getAxisLeft().setDrawAxisLine(false);
		journeyLengthGraph.getAxisLeft().setGridLineWidth(Utils.dpToPx(1, getResources()));
		journeyLengthGraph.getAxisLeft().setGridColor(getResources().getColor(R.color.db_graph_lines_color));
		journeyLengthGraph.getAxisLeft().setTextColor(getResources().getColor(R.color.db_graph_text_color));
		journeyLengthGraph.setDoubleTapToZoomEnabled(false);
		journeyLengthGraph.setPinchZoom(false);
		// Only the first binding, or one after a failed load, requests data. updateValues returns
		// without touching the table while journeyLengthDataObj is null.
		if(journeyLengthDataObj==null) {
			changeDateClicked();
			updateValues(null);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		prevSelIndex=-1;
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	/**
	 * Reads the stored sticky event rather than the parameter, so it always works on the latest
	 * posted result. A null payload or a non-null error takes the failure branch.
	 */
	public void onEventMainThread(final DrivingBehaviourActivity.JourneyDistributionDataUpdated event) {
		DrivingBehaviourActivity.JourneyDistributionDataUpdated stickyEvent = EventBus.getDefault().getStickyEvent(DrivingBehaviourActivity.JourneyDistributionDataUpdated.class);
		if(stickyEvent.journeyDistributionData!=null&&stickyEvent.error==null) {
			// In stat-API mode (outside demo mode) the payload holds two variants. JOUData is used
			// when the user's hz flag is set and TRIData otherwise, and a non-null forceHzKPI
			// overrides the user flag.
			if(appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) {
				journeyLengthDataObjStatApi = stickyEvent.journeyDistributionData;
				boolean hz = appLib.getServerLib().getUser().isHzValues();
				if(appLib.getServerLib().forceHzKPI!=null) {
					hz = appLib.getServerLib().forceHzKPI;
				}
				if(hz) {
					journeyLengthDataObj = stickyEvent.journeyDistributionData.optJSONObject("JOUData");
				} else {
					journeyLengthDataObj = stickyEvent.journeyDistributionData.optJSONObject("TRIData");
				}
			} else {
				journeyLengthDataObj = stickyEvent.journeyDistributionData.optJSONObject("JourneyDistribution");
			}
			updateValues(null);
			updateGraph();
		} else {
			// On failure only the chart is cleared and shows the "unavailable" text. The table
			// keeps whatever values it last displayed.
			loadingCircle.setVisibility(View.GONE);
			journeyLengthGraph.getPaint(Chart.PAINT_INFO).setColor(appConfig().getDefaultTextColor());
			journeyLengthGraph.setNoDataText(getString(R.string.db_activity_score_unavailable));
			journeyLengthGraph.setDescriptionColor(appConfig().getPrimaryColor());
			journeyLengthGraph.clear();
		}
	}

	public void changeDateClicked() {
		Calendar cal = Calendar.getInstance();

		// Refuses to load a date later than now and shows an alert instead. The spinner can still
		// show the future month, since refDate has already been changed.
		if (refDate.getTimeInMillis() > cal.getTime().getTime()) {
			CobraDialogFragment.buildAlertDialog(this, 0,
					getString(R.string.info), getString(R.string.db_invalid_date_selected), true,
					getString(R.string.bt_ok)).show(getFragmentManager(), "alert_dialog");
			return;
		} else {
			loadingCircle.setVisibility(View.VISIBLE);
			((DrivingBehaviourActivity)getActivity()).loadJourneyDistributionData(refDate.getTime());
		}
	}
	
	public void updateValues(Entry e){
		if(journeyLengthDataObj!=null) {
			// Each value tries the capitalised key first and then the camel-case key as the
			// default, covering both payload styles. If both are absent, optDouble yields NaN,
			// which stays NaN after scaling.
			double under1km = journeyLengthDataObj.optDouble("AverageDistanceUnder1km", journeyLengthDataObj.optDouble("averageDistanceUnder1Km")) * multiplier;
			double from1to8km = journeyLengthDataObj.optDouble("AverageDistanceOver1kmTo8km", journeyLengthDataObj.optDouble("averageDistanceOver1KmTo8Km")) * multiplier;
			double from8to16km = journeyLengthDataObj.optDouble("AverageDistanceOver8kmTo16km", journeyLengthDataObj.optDouble("averageDistanceOver8KmTo16Km")) * multiplier;
			double from16to80km = journeyLengthDataObj.optDouble("AverageDistanceOver16kmTo80km", journeyLengthDataObj.optDouble("averageDistanceOver16KmTo80Km")) * multiplier;
			double over80km = journeyLengthDataObj.optDouble("AverageDistanceOver80km", journeyLengthDataObj.optDouble("averageDistanceOver80Km")) * multiplier;

			double tUnder1km = journeyLengthDataObj.optDouble("TotalDistanceUnder1km", journeyLengthDataObj.optDouble("totalDistanceUnder1Km")) * multiplier;
			double tFrom1to8km = journeyLengthDataObj.optDouble("TotalDistanceOver1kmTo8km", journeyLengthDataObj.optDouble("totalDistanceOver1KmTo8Km")) * multiplier;
			double tFrom8to16km = journeyLengthDataObj.optDouble("TotalDistanceOver8kmTo16km", journeyLengthDataObj.optDouble("totalDistanceOver8KmTo16Km")) * multiplier;
			double tFrom16to80km = journeyLengthDataObj.optDouble("TotalDistanceOver16kmTo80km", journeyLengthDataObj.optDouble("totalDistanceOver16KmTo80Km")) * multiplier;
			double tOver80km = journeyLengthDataObj.optDouble("TotalDistanceOver80km", journeyLengthDataObj.optDouble("totalDistanceOver80Km")) * multiplier;

			double pUnder1km = journeyLengthDataObj.optDouble("PercentageDistanceUnder1km", journeyLengthDataObj.optDouble("percentageDistanceUnder1Km"));
			double pFrom1to8km = journeyLengthDataObj.optDouble("PercentageDistanceOver1kmTo8km", journeyLengthDataObj.optDouble("percentageDistanceOver1KmTo8Km"));
			double pFrom8to16km = journeyLengthDataObj.optDouble("PercentageDistanceOver8kmTo16km", journeyLengthDataObj.optDouble("percentageDistanceOver8KmTo16Km"));
			double pFrom16to80km = journeyLengthDataObj.optDouble("PercentageDistanceOver16kmTo80km", journeyLengthDataObj.optDouble("percentageDistanceOver16KmTo80Km"));
			double pOver80km = journeyLengthDataObj.optDouble("PercentageDistanceOver80km", journeyLengthDataObj.optDouble("percentageDistanceOver80Km"));
			
			// Fixes exactly one decimal in the device locale, so 3 shows as "3.0", or "3,0" where
			// a comma is the decimal separator.
			NumberFormat numFormat = NumberFormat.getInstance(Locale.getDefault());
			numFormat.setMinimumFractionDigits(1);
			numFormat.setMaximumFractionDigits(1);
			
			under1kmTitle.setText(formatDistanceLabel(getString(R.string.lt1km)));
			under1kmAverage.setText(numFormat.format(under1km)+um);
			under1kmPercentage.setText(numFormat.format(pUnder1km)+"%");
			under1kmTotal.setText(numFormat.format(tUnder1km)+um);
			to8kmTitle.setText(formatDistanceLabel(getString(R.string.btw1and8)));
			to8kmAverage.setText(numFormat.format(from1to8km)+um);
			to8kmPercentage.setText(numFormat.format(pFrom1to8km)+"%");
			to8kmTotal.setText(numFormat.format(tFrom1to8km)+um);
			to16kmTitle.setText(formatDistanceLabel(getString(R.string.btw8and16)));
			to16kmAverage.setText(numFormat.format(from8to16km)+um);
			to16kmPercentage.setText(numFormat.format(pFrom8to16km)+"%");
			to16kmTotal.setText(numFormat.format(tFrom8to16km)+um);
			to80kmTitle.setText(formatDistanceLabel(getString(R.string.btw16and80)));
			to80kmAverage.setText(numFormat.format(from16to80km)+um);
			to80kmPercentage.setText(numFormat.format(pFrom16to80km)+"%");
			to80kmTotal.setText(numFormat.format(tFrom16to80km)+um);
			over80kmTitle.setText(formatDistanceLabel(getString(R.string.more80)));
			over80kmAverage.setText(numFormat.format(over80km)+um);
			over80kmPercentage.setText(numFormat.format(pOver80km)+"%");
			over80kmTotal.setText(numFormat.format(tOver80km)+um);
			try {
				// Community stats come from the stat-API payload's "communityStats" or from the
				// distribution object's "CommunityStats". getJSONObject throws JSONException when
				// the key is missing, which the catch turns into blank community cells.
				JSONObject CommunityStats = null;
				if(appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) {
					CommunityStats = journeyLengthDataObjStatApi.getJSONObject("communityStats");
				} else {
					CommunityStats = journeyLengthDataObj.getJSONObject("CommunityStats");
				}
				under1kmCommunity.setText(numFormat.format(CommunityStats.optDouble("Under1KM",CommunityStats.optDouble("under1KM")))+"%");
				to8kmCommunity.setText(numFormat.format(CommunityStats.optDouble("Over1KMTo8KM", CommunityStats.optDouble("over1KMTo8KM")))+"%");
				to16kmCommunity.setText(numFormat.format(CommunityStats.optDouble("Over8KMTo16KM", CommunityStats.optDouble("over8KMTo16KM")))+"%");
				to80kmCommunity.setText(numFormat.format(CommunityStats.optDouble("Over16KMTo80KM", CommunityStats.optDouble("over16KMTo80KM")))+"%");
				over80kmCommunity.setText(numFormat.format(CommunityStats.optDouble("Over80KM", CommunityStats.optDouble("over80KM")))+"%");
			} catch (JSONException e1) {
				under1kmCommunity.setText("");
				to8kmCommunity.setText("");
				to16kmCommunity.setText("");
				to80kmCommunity.setText("");
				over80kmCommunity.setText("");
			}
		}
	}

	/**
	 * Rebuilds the chart from the five band percentages. With no data both lists stay empty, and
	 * the chart then shows its no-data text.
	 */
	public void updateGraph() {

		ArrayList<String> xVals = new ArrayList<>();
		List<BarEntry> yVals = new ArrayList<>();

		if(journeyLengthDataObj!=null) {
			double dInt1Val = journeyLengthDataObj.optDouble("Under1KM", journeyLengthDataObj.optDouble("under1KM"));
			double dInt2Val = journeyLengthDataObj.optDouble("Over1KMTo8KM", journeyLengthDataObj.optDouble("over1KMTo8KM"));
			double dInt3Val = journeyLengthDataObj.optDouble("Over8KMTo16KM", journeyLengthDataObj.optDouble("over8KMTo16KM"));
			double dInt4Val = journeyLengthDataObj.optDouble("Over16KMTo80KM", journeyLengthDataObj.optDouble("over16KMTo80KM"));
			double dInt5Val = journeyLengthDataObj.optDouble("Over80KM", journeyLengthDataObj.optDouble("over80KM"));
			// The x index 0 to 4 ties each bar to the label added at the same position below, so
			// the two orders must match.
			yVals.add(new BarEntry((float)dInt1Val, 0));
			yVals.add(new BarEntry((float)dInt2Val, 1));
			yVals.add(new BarEntry((float)dInt3Val, 2));
			yVals.add(new BarEntry((float)dInt4Val, 3));
			yVals.add(new BarEntry((float)dInt5Val, 4));
			xVals.add(formatDistanceLabel(getString(R.string.lt1km)));
			xVals.add(formatDistanceLabel(getString(R.string.btw1and8)));
			xVals.add(formatDistanceLabel(getString(R.string.btw8and16)));
			xVals.add(formatDistanceLabel(getString(R.string.btw16and80)));
			xVals.add(formatDistanceLabel(getString(R.string.more80)));
		}

		BarDataSet set1 = new BarDataSet(yVals, "entries");
		set1.setColor(appConfig().getPrimaryColor());
		
		// Used for the bar values and the left-axis labels: 42.37 becomes "42.4 %".
		ValueFormatter formatter = new ValueFormatter() {
			@Override
			public String getFormattedValue(float value) {
				return String.format("%.1f %%", value);
			}
		};
		
		set1.setValueFormatter(formatter);

		List<BarDataSet> dataSets = new ArrayList<>();
		dataSets.add(set1);

		BarData data = new BarData(xVals, dataSets);

		journeyLengthGraph.setData(data);
		journeyLengthGraph.setGridBackgroundColor(Color.TRANSPARENT);
		// notifyDataSetChanged lets the chart recompute ranges for the new data before invalidate
		// redraws it.
		journeyLengthGraph.notifyDataSetChanged();
		journeyLengthGraph.setDescription("");
		journeyLengthGraph.setNoDataText(getString(R.string.db_activity_no_data_try_again));
		journeyLengthGraph.getLegend().setEnabled(false);
		journeyLengthGraph.getAxisRight().setEnabled(false);
		journeyLengthGraph.getAxisLeft().setValueFormatter(formatter);
		journeyLengthGraph.getBarData().setValueTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.graph_bar_text_size));
		journeyLengthGraph.invalidate();
		loadingCircle.setVisibility(View.GONE);
	}
	
	public void showInfo() {
		CobraDialogFragment.buildAlertDialog(null, 0,
				getString(R.string.info), getString(R.string.journey_graph_info_text), true,
				getString(R.string.bt_ok)).show(getFragmentManager(), "info");
	}

	/**
	 * Turns kilometre band labels into rounded mile labels when miles are chosen. The
	 * substitutions run in order, for example "8 km" becomes "8 miles" and then "5 miles". The "1
	 * " and "8 " patterns include a trailing space, so they do not hit the "16" and "80" that are
	 * mapped to "10" and "50" afterwards.
	 */
	private String formatDistanceLabel(String label) {
		if(multiplier>=1) {
			return label;
		} else {
			label = label.replace("km", "miles");
			label = label.replace("1 ", "0.6 ");
			label = label.replace("8 ", "5 ");
			label = label.replace("16", "10");
			label = label.replace("80", "50");
			return label;
		}
	}

}
