/*
 * Shows weekly driving scores for the current analytic contract as a line chart and a list of
 * per-week rows. On each resume it shows a loading circle and asks the hosting
 * DrivingBehaviourActivity to load weekly data. The result arrives as a sticky
 * WeeklyScoreDataUpdated event on the main thread, which stores the response and rebuilds chart
 * and rows in updateGraph. The year and month spinners edit the shared refDate and, in landscape
 * only, ask the activity for monthly data instead. The host must be a DrivingBehaviourActivity,
 * since getActivity() is cast to it.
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

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeeklyScoreFragment extends CobraBaseFragment
{

	/**
	 * Reference date edited by the spinners; starts at the current time.
	 */
	private GregorianCalendar refDate;
	Button btChangeDate;
	Button btMonthlyScoreInfo;
	FloatingActionButton infoButton;
	LinearLayout monthsDataContainer;
	LineChart monthlyScoreGraph;
	View selectDateContainer;
	Spinner yearSpinner,monthSpinner;
	ProgressBar loadingCircle;
	private int dataOffset = 0;
	MenuItem findMenuItem;
	TextView txtDailyValue1,txtDailyValue2,txtDailyValue3;
	/**
	 * Response object from the last successful event; while it is null updateGraph draws nothing.
	 */
	private JSONObject weeklyDataObject;

	protected static SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd");
	
	public WeeklyScoreFragment()
	{
		refDate = (GregorianCalendar)Calendar.getInstance();
		// A retained instance keeps refDate and weeklyDataObject across configuration changes such
		// as rotation.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		refDate.setTimeInMillis(System.currentTimeMillis());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reloads on every resume; the loading circle stays visible until the result event
		// arrives.
		changeDateClicked();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home)
		{
			// Up closes the whole host activity.
			getActivity().finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void toggleFindBar()
	{
		selectDateContainer.setVisibility(selectDateContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	/**
	 * loadingCircle, both spinners, btChangeDate and monthlyScoreGraph are used without null
	 * checks, so they must be bound first; infoButton and btMonthlyScoreInfo are optional.
	 */
	public void initViews()
	{
		if(this.infoButton != null)
		{
			infoButton.setBackgroundTintList(ColorStateList.valueOf(appConfig().getFabColor()));
			TextDrawable d = new TextDrawable(CobraAppLib_.context);
			d.setTextColor(appConfig().getAccentTextColor());
			d.setText("C");
			d.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			d.setTypeface(Typeface.createFromAsset(CobraAppLib_.context.getAssets(), appLib.getAppIconsFontName()));
			infoButton.setImageDrawable(d);
		}
		
		if(btMonthlyScoreInfo != null)
		{
			btMonthlyScoreInfo.setTypeface(appLib.getAppIconsFont());
			btMonthlyScoreInfo.setTextColor(appConfig().getFabColor());
		}

		DrawableCompat.setTint(DrawableCompat.wrap(loadingCircle.getIndeterminateDrawable()), appConfig().getPrimaryColor());

		//Year SPINNER
		List<String> years = new ArrayList<String>();
		// Index i holds year 2015 + i; with refDate in 2017 the list is 2015, 2016, 2017 and index
		// 2 is selected.
		for(int i=2015; i<=refDate.get(Calendar.YEAR); i++)
		{
			years.add(""+i);
		}
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item,years);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		yearSpinner.setAdapter(arrayAdapter);
		yearSpinner.setSelection(refDate.get(Calendar.YEAR) - 2015);
		// Calendar months are 0-based, so this expects the month spinner's entries January first.
		monthSpinner.setSelection(refDate.get(Calendar.MONTH));
		yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) 
			{
				refDate.set(java.util.Calendar.YEAR, position + 2015);
				if(isLandscape())
				{
					loadingCircle.setVisibility(View.VISIBLE);
					((DrivingBehaviourActivity)getActivity()).loadMonthlyPolicyScoresData();
				}
			};
			public void onNothingSelected(android.widget.AdapterView<?> parent) { };
		});
		//Month spinner
		monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) 
			{
				// Day is set to 1 first because the lenient calendar would otherwise roll over: 31
				// January with MONTH set to February becomes 3 March in a non-leap year.
				refDate.set(java.util.Calendar.DAY_OF_MONTH, 1);
				refDate.set(java.util.Calendar.MONTH, position);
				if(isLandscape())
				{
					loadingCircle.setVisibility(View.VISIBLE);
					((DrivingBehaviourActivity)getActivity()).loadMonthlyPolicyScoresData();
				}
			};
			public void onNothingSelected(android.widget.AdapterView<?> parent) { };
		});

		// change date button
		Drawable btnDrawable = DrawableCompat.wrap(btChangeDate.getBackground());
		// The wrapped drawable carries the tint, so it must be set back on the button.
		DrawableCompat.setTint(btnDrawable, appConfig().getPrimaryColor());
		btChangeDate.setBackgroundDrawable(btnDrawable);
		btChangeDate.setTextColor(appConfig().getPrimaryTextColor());

		monthlyScoreGraph.setScaleYEnabled(false);
		monthlyScoreGraph.setScaleXEnabled(true);

		monthlyScoreGraph.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
		monthlyScoreGraph.getXAxis().resetLabelsToSkip();
		monthlyScoreGraph.getXAxis().setSpaceBetweenLabels(1);
		monthlyScoreGraph.getXAxis().setDrawGridLines(false);
		monthlyScoreGraph.getXAxis().setAxisLineColor(getResources().getColor(R.color.db_graph_lines_color));

		monthlyScoreGraph.getAxisLeft().setGridLineWidth(Utils.dpToPx(1, getResources()));
		monthlyScoreGraph.getAxisLeft().setDrawAxisLine(false);
		monthlyScoreGraph.getAxisLeft().setGridColor(getResources().getColor(R.color.db_graph_lines_color));
		monthlyScoreGraph.getAxisLeft().setTextColor(getResources().getColor(R.color.db_graph_text_color));
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// registerSticky delivers the last posted event at once, so data loaded while stopped is
		// shown on return; onStop unregisters to match.
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	public void onStop()
	{
		EventBus.getDefault().unregister(this);
		super.onStop();
	}
	
	/**
	 * The method name makes EventBus call it on the main thread. A response without error replaces
	 * weeklyDataObject (null if the response key is absent, which leaves only an empty row list);
	 * otherwise the loading circle is hidden and the cleared chart shows the unavailable text.
	 */
	public void onEventMainThread(DrivingBehaviourActivity.WeeklyScoreDataUpdated scoreData)
	{
		if(scoreData.weeklyData != null && scoreData.error == null)
		{
			weeklyDataObject = scoreData.weeklyData.optJSONObject("WeeklyPolicyScoresResponse");
			updateGraph();
		}
		else
		{
			loadingCircle.setVisibility(View.GONE);
			monthlyScoreGraph.getPaint(Chart.PAINT_INFO).setColor(appConfig().getDefaultTextColor());
			monthlyScoreGraph.setNoDataText(getString(R.string.db_activity_score_unavailable));
			monthlyScoreGraph.clear();
		}
	}

	public void changeDateClicked()
	{
		loadingCircle.setVisibility(View.VISIBLE);
		((DrivingBehaviourActivity)getActivity()).loadWeeklyScoreData();
	}

	public void updateGraph()
	{
		// Hidden before the null check so a missing response still ends loading; rows are removed
		// first so none stay from a previous load.
		loadingCircle.setVisibility(View.GONE);
		monthsDataContainer.removeAllViews();
		if(weeklyDataObject == null)
			return;
	
		ArrayList<String> xLabels = new ArrayList<String>();
		List<Entry> yValues = new ArrayList<Entry>();
		
		GregorianCalendar startDate = (GregorianCalendar)refDate.clone();
		startDate.add(Calendar.MONTH, -11);
		sdf3.format(startDate.getTime());
		
		JSONArray weeks = weeklyDataObject.optJSONArray("statistics");
		int length = weeks.length();
		dataOffset = 0;
		String ccn = getCurrentContract().getAnalyticContractNumber(Prefs.getAppPrefs().getCurrentAnalyticContractIndex());
		
		List<WeeklyData> ds = new ArrayList<WeeklyData>();
		
		for(int i=dataOffset; i<length; i++)
		{
			JSONObject data = weeks.optJSONObject(i);
			String ccn2 = data.optString("Ccn");
			// Only records whose Ccn matches the current analytic contract number, ignoring case,
			// are kept.
			if(!ccn.equalsIgnoreCase(ccn2)) continue;

			try
			{
				// A record whose dates or AdvancedKpi cannot be read throws and is dropped
				// silently.
				ds.add(new WeeklyData(data));
			}catch(Exception e){}
		}
		
		//sort by week end date
		Collections.sort(ds, new Comparator<WeeklyData>()
		{
			@Override
			public int compare(WeeklyData lhs, WeeklyData rhs)
			{
				// Nulls go last; otherwise order is ascending, so the chart runs oldest to newest.
				if(lhs == null)
					return 1;
				if(rhs == null)
					return -1;
				
				return lhs.endDate.compareTo(rhs.endDate);
			}
		});

		WeeklyData wd = null;
		for(int i=0; i<ds.size(); i++)
		{
			wd = ds.get(i);

			// dataOffset is 0 here, so entry index i matches the label added for the same week.
			yValues.add(new Entry((float)wd.value, i - dataOffset));
			Locale locale = new Locale(Prefs.getAppPrefs().getAppLanguage());
			// A failure while building a row loses only that row; its point and label were already
			// added, so the chart keeps them.
			try
			{
				if(isLandscape())
				{
					// Start day, end day, end month short name and two-digit end year: 4 to 10
					// August 2013 gives "4-10 Aug 13" in English, and 28 July to 3 August gives
					// "28-3 Aug 13".
					xLabels.add(String.format(locale,"%1$te-%2$te %2$tb %2$ty", wd.startDate, wd.endDate));

					// Landscape rows use the uppercase full month, four-digit year and the score
					// truncated to an int, so 87.9 shows 87.
					LinearLayout monthDataLayout = (LinearLayout)getLayoutInflater(null).inflate(R.layout.weekly_data_layout, null);

					TextView name = (TextView)monthDataLayout.findViewById(R.id.txtMonthName);
					name.setText(String.format(locale,"%1$te-%2$te %2$tB %2$tY", wd.startDate, wd.endDate).toUpperCase());

					TextView value = (TextView)monthDataLayout.findViewById(R.id.txtTotalScore);
					value.setText(String.format("%d",(int) wd.value));
					// Inserting at index 0 reverses order, so weeks A, B, C sorted ascending
					// appear top to bottom as C, B, A.
					monthsDataContainer.addView(monthDataLayout,0,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				}
				else
				{
					xLabels.add(String.format(locale,"%1$te-%2$te %2$tb %2$ty", wd.startDate, wd.endDate));

					FrameLayout monthDataLayout = (FrameLayout)getLayoutInflater(null).inflate(R.layout.weekly_data_layout, null);

					TextView name = (TextView)monthDataLayout.findViewById(R.id.txtMonthName);
					TextView value = (TextView)monthDataLayout.findViewById(R.id.txtMonthValue);

					name.setText(String.format(locale,"%1$te-%2$te %2$tb %2$ty", wd.startDate, wd.endDate));
					NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
					// Uses the device default locale's number format, not the app-language locale
					// used for dates.
					value.setText(nf.format(wd.value));

					monthsDataContainer.addView(monthDataLayout,0,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				}
			}
			catch(Exception e)
			{	}
		}

		LineDataSet ds1 = new LineDataSet(yValues, "Score");

		ds1.setColor(appConfig().getPrimaryColor());

		ds1.setDrawCircles(false);
		ds1.setDrawCubic(true);

		LineData data = new LineData(xLabels, ds1);
		data.setDrawValues(false);

		monthlyScoreGraph.setData(data);
		monthlyScoreGraph.getLegend().setEnabled(false);
		monthlyScoreGraph.setGridBackgroundColor(Color.TRANSPARENT);
		monthlyScoreGraph.setDescription("");

		monthlyScoreGraph.getAxisRight().setEnabled(false);
		// With scroll and touch off, the horizontal zoom enabled in initViews cannot be reached by
		// gestures.
		monthlyScoreGraph.disableScroll();
		monthlyScoreGraph.setTouchEnabled(false);
		// Left-axis labels are rounded to whole numbers, so 72.6 shows as 73.
		monthlyScoreGraph.getAxisLeft().setValueFormatter(new ValueFormatter()
		{
			@Override
			public String getFormattedValue(float value)
			{
				return String.format("%.0f", value);
			}
		});
		monthlyScoreGraph.invalidate();
	}

	public void showInfo()
	{
		CobraDialogFragment d = CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info), getString(R.string.driving_weekly_score_info), true, getString(R.string.bt_ok));

		d.show(getFragmentManager(),"info");
	}
	
	/**
	 * One week's score and date range, built from one statistics record.
	 */
	private final static class WeeklyData
	{
		public double value;
		public double quiteRidePoints, speedPoints;
		public Date startDate;
		public Date endDate;
		
		public WeeklyData()
		{}
		
		public WeeklyData(JSONObject data) throws Exception
		{
			// optString gives an empty string for a missing key, so the substring below throws and
			// the caller drops the week.
			String startDate = data.optString("StartWeekDate");
			String endDate = data.optString("EndWeekDate");
			
			// Only the first 10 characters, the length of a yyyy-MM-dd date, are parsed, so any
			// time part is ignored.
			this.startDate = sdf3.parse(startDate.substring(0, "2013-08-04".length()));
			this.endDate = sdf3.parse(endDate.substring(0, "2013-08-04".length()));
			// optJSONObject returns null when AdvancedKpi is missing, which throws here; a missing
			// Value gives NaN.
			this.value = data.optJSONObject("AdvancedKpi").optDouble("Value");
		}
		
	}
}
