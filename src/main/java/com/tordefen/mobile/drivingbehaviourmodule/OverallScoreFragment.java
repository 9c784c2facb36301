/*
 * Shows the driving score for the vehicle of the current contract: a circular overall-score view,
 * three horizontal KPI bars with their names, three dot rows, and a list of KPI rows with five-dot
 * ratings. Data arrives as a sticky EventBus event on the main thread. The handler caches the JSON
 * in infosData and calls updateView, and onResume replays the cached JSON one second after
 * resuming. updateView picks the JSON layout by whether the stat API is on and demo mode is off,
 * fills the header and bars, then rebuilds the list through addKpis, which also collects per-KPI
 * help text into infoMessage for showInfo.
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

import org.json.JSONArray;
import org.json.JSONObject;

/***
 * OverallScoreFragment:
 *    - displays the overall info retrieved by the server, including the graphical "usage view" and the proper text
 *    - It also displays the three main kpi graphs and the list of all the kpis
 *    - this last list is dynamic, we add rows to that LinearLayout
 *      kpiContainer
 */
public class OverallScoreFragment extends CobraBaseFragment {

	// DOTS VIEW REFERENCES
	DotsView dotsSpeed;
	DotsView dotsRoadType;
	DotsView dotsAcc;
	// DOTS VIEW ICONS
	TextView icSPD;
	TextView icRoadType;
	TextView icAcc;
	// DOTS VIEW TEXTS
	TextView txtRatingSpeed;
	TextView txtRatingRoadType;
	TextView txtRatingAcc;
	TextView txtScoreSpeed;
	TextView txtScoreRoadType;
	TextView txtScoreAcc;
	TextView txtScoreDesc;
	TextView txtScoreValue;
	UsageView overallScoreView;
	FrameLayout fr_overall_container;
	// BAR
	View barBg;
	View bar1;
	View bar2;
	View bar3;
	// KPI LINEARLAYOUT
	LinearLayout kpiContainer;
	Button btdbInfo1;
	TextView txtKpi1Name;
	TextView txtKpi2Name;
	TextView txtKpi3Name;
	FloatingActionButton infoButton;
	
	/**
	 * Last data received from the event. onResume reads it to redraw, and the retained instance
	 * keeps it across configuration changes.
	 */
	private JSONObject infosData;
	/**
	 * Collects "\n\n"-prefixed help texts while addKpis runs. updateView resets it before each
	 * list rebuild, and showInfo falls back to a default string when it is empty.
	 */
	private String infoMessage = "";
	
	public OverallScoreFragment(){		
		// Keeps this instance, and so infosData and infoMessage, when the activity is recreated on
		// rotation.
		setRetainInstance(true);		
	}

	public void initViews(){

		// The dot rows hold 5 dots in portrait and 7 in landscape. The dots are 7dp or 10dp wide,
		// set a few lines below.
		int maxScreenWidth= 5;

		if (isLandscape())
			maxScreenWidth = 7;

		  if (btdbInfo1!= null){
		   btdbInfo1.setTypeface(appLib.getAppIconsFont());
		   btdbInfo1.setTextColor(appConfig().getFabColor());
		  }

		  if (infoButton != null){
		   infoButton.setBackgroundTintList(ColorStateList.valueOf(appConfig().getFabColor()));

		   TextDrawable tdInfo = new TextDrawable(CobraAppLib_.context);
		   tdInfo.setTextColor(appConfig().getAccentTextColor());
		         // text and color
		   tdInfo.setText(String.valueOf("C"));
		   tdInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

		   tdInfo.setTypeface(Typeface.createFromAsset(CobraAppLib_.context.getAssets() , appLib.getAppIconsFontName()));

		   infoButton.setImageDrawable(tdInfo);

		  }   

		  int maxDotSize = 7;

		  if (isLandscape())
		   maxDotSize = 10;

		// Only dotsSpeed is null-checked, yet the block also configures the other two dot rows and
		// the three icons, so all of them must be present whenever dotsSpeed is. Every row starts
		// at score 0 until data arrives.
		if (dotsSpeed != null){
			dotsSpeed.setMaxScore(maxScreenWidth);
			dotsSpeed.setScore(0);
			dotsSpeed.setDoneColor(appConfig().getPrimaryColor());
			dotsSpeed.setDefaultColor(0xffcccccc);
			dotsSpeed.setDotSize(Utils.dpToPx(maxDotSize, getResources()));
			dotsRoadType.setMaxScore(maxScreenWidth);
			dotsRoadType.setScore(0);
			dotsRoadType.setDoneColor(appConfig().getPrimaryColor());
			dotsRoadType.setDefaultColor(0xffcccccc);
			dotsRoadType.setDotSize(Utils.dpToPx(maxDotSize, getResources()));

			dotsAcc.setMaxScore(maxScreenWidth);
			dotsAcc.setScore(0);
			dotsAcc.setDoneColor(appConfig().getPrimaryColor());
			dotsAcc.setDefaultColor(0xffcccccc);
			dotsAcc.setDotSize(Utils.dpToPx(maxDotSize, getResources()));

			// A single drawable instance is set as the background of all three icons, so they
			// share its colour.
			GradientDrawable dbShape = (GradientDrawable)getResources().getDrawable(R.drawable.db_shape);
			dbShape.setColor(appConfig().getPrimaryColor());

			//colora gli sfondi delle icone
			icSPD.setBackgroundDrawable(dbShape);
			icSPD.setTypeface(appLib.getAppIconsFont());
			icSPD.setTextColor(appConfig().getPrimaryTextColor());

			icRoadType.setBackgroundDrawable(dbShape);
			icRoadType.setTypeface(appLib.getAppIconsFont());
			icRoadType.setTextColor(appConfig().getPrimaryTextColor());

			icAcc.setBackgroundDrawable(dbShape);

			icAcc.setTypeface(appLib.getAppIconsFont());
			icAcc.setTextColor(appConfig().getPrimaryTextColor());

		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// registerSticky delivers the last posted sticky event right away, so a fragment started
		// after the data was published still receives it. The registration is undone in onStop.
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
	super.onStop();
	}

	@Override
	public void onResume()
		{
		 super.onResume();
		// refresh the view a little after resuming

		if (infosData!=null){
     Logger.debug("Updating after resume");

		     Handler h = new Handler(Looper.getMainLooper());
		     final Runnable r = new Runnable()
		     {
		         public void run() 
		         {
		        	 updateView(infosData);
		         }
		     };

		     h.postDelayed(r, 1000);

		}
	}

	/**
	 * The onEventMainThread name makes EventBus call this on the UI thread. The data is cached
	 * even when updateView skips drawing because the fragment is not resumed.
	 */
	public void onEventMainThread(DrivingBehaviourActivity.CustomerInfosDataUpdated event){
		infosData = event.customerInfosData;
		updateView(event.customerInfosData);
	}

	/**
	 * Redraws everything from one data JSON. It picks the vehicle for the current contract and
	 * chooses the overall-score object: "overallScore" when the stat API is on and demo mode is
	 * off, "qpTotal" otherwise, and "overallScore" again if the chosen key is missing. Without a
	 * vehicle it returns before touching any view.
	 */
	public void updateView(JSONObject newData){

		if (newData == null || !isResumed())
			return;

		JSONObject currentVehicle = DrivingBehaviourActivity.getVehicleObjectForCurrentContract(newData);

		JSONObject overallScoreObject = null;

		if (currentVehicle==null){
			overallScoreObject = null;
		} else {
			if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()){

				boolean hzDataFlow = currentVehicle.optBoolean("hzDataFlow",false);

				// forceHzKPI is a nullable Boolean, so it is checked for null before unboxing to
				// avoid a NullPointerException.
				Boolean useAsHz = appLib.getServerLib().forceHzKPI;

				if (useAsHz != null && useAsHz)
					overallScoreObject = currentVehicle.optJSONObject("overallScore");
				else
					overallScoreObject = currentVehicle.optJSONObject("overallScore");

				if (overallScoreObject == null)
					overallScoreObject = null;
			}
			else
				overallScoreObject = currentVehicle.optJSONObject("qpTotal");
		}


		if (currentVehicle==null)
			return;

		// In the qpTotal path, a vehicle that has no qpTotal still gets its overallScore shown.
		if (overallScoreObject == null)
			overallScoreObject = currentVehicle.optJSONObject("overallScore");

		if (overallScoreObject != null) {
			// title related info
			String desc = Utils.getString(getActivity(), overallScoreObject.optString("scoreDesc"));

			// The description lookup may return null, which becomes "" so toUpperCase does not
			// throw.
			if (desc == null)
				desc = "";

			txtScoreDesc.setText(desc.toUpperCase());
			// Uses "score", or "value" when score is absent; optString gives "" for absent keys.
			// For example {"value":72,"maxScore":100} shows "72/100".
			txtScoreValue.setText(overallScoreObject.optString("score", overallScoreObject.optString("value")) + "/" + overallScoreObject.optString("maxScore"));			

				if (overallScoreView != null) {


					TextDrawable tdInfo = new TextDrawable(getActivity());
					tdInfo.setTextColor(appConfig().getPrimaryTextColor());
					tdInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
					tdInfo.setTypeface(appLib.getAppIconsFont());
					tdInfo.setText(String.valueOf("i"));
					Bitmap textDrawableInfo = Utils.drawableToBitmap(tdInfo);

					TextDrawable tdChart = new TextDrawable(getActivity());
					tdChart.setTextColor(appConfig().getPrimaryTextColor());
					tdChart.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
					tdChart.setTypeface(appLib.getAppIconsFont());
					tdChart.setText(String.valueOf("M"));
					Bitmap textDrawableChart = Utils.drawableToBitmap(tdChart);


					overallScoreView.setIcon2(textDrawableChart);


					TextDrawable tdItem = new TextDrawable(getActivity());
					tdItem.setTextColor(appConfig().getPrimaryTextColor());
					tdItem.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
					tdItem.setTypeface(appLib.getAppIconsFont());
					tdItem.setText(String.valueOf("O"));
					Bitmap textDrawable = Utils.drawableToBitmap(tdItem);



					overallScoreView.setIcon3(textDrawable);

					// A missing score reads as 0, and a missing maxScore as 100000, which makes
					// the arc almost empty. For example, score 75 with maxScore 100 gives ratio
					// 0.75 and an angle of 270 degrees.
					double score = overallScoreObject.optDouble("score", overallScoreObject.optDouble("value", 0.0));
					// convert to angles
					double maxScore = overallScoreObject.optDouble("maxScore", 100000.0);

					double ratio = score/maxScore;
					double angle = ratio * 360.0;
					overallScoreView.setValues((float)angle, null, null);
			}
		}


		JSONArray kpis = null;

		try {

			// With the stat API the KPIs are a direct array under "kpis"; otherwise they sit under
			// kpis.kpi. If the "kpis" object is absent, the chained call throws a
			// NullPointerException. That exception is caught and logged, kpis stays null, and the
			// method returns below, so the bars and the list are left unchanged.
			if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) {
				kpis = currentVehicle.optJSONArray("kpis");
			}
			else
				kpis = currentVehicle.optJSONObject("kpis").optJSONArray("kpi");
		}
		catch(Exception e){
			Logger.debug("Error loading kpis:", e);
		}

		if (kpis == null)
			return;

		JSONObject kpi0 = null;
		JSONObject kpi1 = null;
		JSONObject kpi2 = null;

		if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode() ) {

			// The HZ lookup result is passed as the fallback argument of the GL lookup, with a
			// fresh empty object innermost, so each kpiN is a JSONObject even when neither code
			// matches.
			kpi0 = appLib.getServerLib().getKpiObject(kpis, "GL01", appLib.getServerLib().getKpiObject(kpis, "HZ01", new JSONObject()));
			kpi1 = appLib.getServerLib().getKpiObject(kpis, "GL02", appLib.getServerLib().getKpiObject(kpis, "HZ02", new JSONObject()));
			kpi2 = appLib.getServerLib().getKpiObject(kpis, "GL03", appLib.getServerLib().getKpiObject(kpis, "HZ03", new JSONObject()));
		}
		else
		{
			// This takes the first three entries by position. A missing entry becomes an empty
			// object, so the reads below get defaults instead of failing on null.
			kpi0 = kpis.optJSONObject(0) != null ? kpis.optJSONObject(0) : new JSONObject();
			kpi1 = kpis.optJSONObject(1) != null ? kpis.optJSONObject(1) : new JSONObject();
			kpi2 = kpis.optJSONObject(2) != null ? kpis.optJSONObject(2) : new JSONObject();
		}

		// An absent score and value give -1, and an absent maxScore gives NaN from optDouble.
		double score0 = kpi0.optDouble("score", kpi0.optDouble("value", -1.0));
		double max0 = kpi0.optDouble("maxScore");

		double score1 = kpi1.optDouble("score", kpi1.optDouble("value", -1.0));
		double max1 = kpi1.optDouble("maxScore");

		double score2 = kpi2.optDouble("score", kpi2.optDouble("value", -1.0));
		double max2 = kpi2.optDouble("maxScore");

		if (barBg != null) {
				String codIndicatore0 = kpi0.optString("code");
			String kpiName0 = Utils.getString(getActivity(), codIndicatore0);
				// The localized name for the KPI code is used, unless the lookup returned null or
				// equals the server's "name", in which case the server name is shown.
				if (kpiName0 == null || kpi0.optString("name", "").equals(kpiName0))
					kpiName0 = kpi0.optString("name");
			String codIndicatore1 = kpi1.optString("code");
			String kpiName1 = Utils.getString(getActivity(), codIndicatore1);
			if (kpiName1 == null || kpi1.optString("name", "").equals(kpiName1))
				kpiName1 = kpi1.optString("name");
			String codIndicatore2 = kpi2.optString("code");
			String kpiName2 = Utils.getString(getActivity(), codIndicatore2);
			if (kpiName2 == null || kpi2.optString("name", "").equals(kpiName2))
				kpiName2 = kpi2.optString("name");
			txtKpi1Name.setText(kpiName0);
			txtKpi2Name.setText(kpiName1);
			txtKpi3Name.setText(kpiName2);

			float maxBarWidth = barBg.getWidth();
			FrameLayout.LayoutParams barParams1 = (FrameLayout.LayoutParams) bar1
					.getLayoutParams();
			FrameLayout.LayoutParams barParams2 = (FrameLayout.LayoutParams) bar2
					.getLayoutParams();
			FrameLayout.LayoutParams barParams3 = (FrameLayout.LayoutParams) bar3
					.getLayoutParams();

			// Each bar is scaled to the background width. With score 3, max 5 and a 500 px
			// background the width is 300 px. For an empty KPI object, -1 * width / NaN is NaN,
			// and the int cast turns that into width 0.
			barParams1.width = (int) (score0 * maxBarWidth / max0);
			barParams2.width = (int) (score1 * maxBarWidth / max1);
			barParams3.width = (int) (score2 * maxBarWidth / max2);

			bar1.setLayoutParams(barParams1);
			bar2.setLayoutParams(barParams2);
			bar3.setLayoutParams(barParams3);
		}

		if (kpiContainer!=null){
			// The list is cleared and infoMessage emptied first, so repeated updates neither
			// duplicate rows nor repeat help texts. Additional KPIs are appended after the main
			// ones, and any failure reading them is ignored.
			kpiContainer.removeAllViews();
			infoMessage = "";
			addKpis(kpis);

			try {
				JSONObject additionalKpis = currentVehicle.optJSONObject("additionalKpi");

				if (additionalKpis != null) {
					JSONArray kpisArray = additionalKpis.optJSONArray("kpi");

					if (kpisArray != null)
						addKpis(kpisArray);
				}
			}catch(Exception e){}
		}

	}
	/**
	 * addKpis
	 * add new kpis to the list of kpis
	 */
	public void addKpis(JSONArray newKpis){

		// Appends one inflated row per KPI to kpiContainer. Each row shows the localized name, the
		// localized rating text and a five-dot rating. Rows for the overall and TF01 codes are
		// skipped, and help text found for each remaining KPI is appended to infoMessage.
		int maxDotSize = 7;

		if (isLandscape())
			maxDotSize = 10;

		int len = newKpis.length();

		for (int i = 0; i < len; i++) {

			JSONObject kpi = newKpis.optJSONObject(i);

			String name = kpi.optString("name", "");

			String kpiCode = kpi.optString("code", "");

			// fall back to "id" when no code is given
			if (kpiCode.length() == 0)
				kpiCode = kpi.optString("id", "");

			if ("OV01".equalsIgnoreCase(kpiCode) ||
					"OVHZ".equalsIgnoreCase(kpiCode) ||
					"TF01".equalsIgnoreCase(kpiCode))
				continue; // skip kpi coded with OV01 or Overall, or TF01

			double value = kpi.optDouble("score", kpi.optDouble("value", 0.0));

			double maxValue = kpi.optDouble("maxScore", 1000000);

			String kpiScoreDesc = kpi.optString("scoreDesc");

			// The row is inflated with a null parent; its width and height come from the addView
			// call at the end of the loop.
			LinearLayout view =
					(LinearLayout) getActivity().getLayoutInflater()
					.inflate(R.layout.overall_kpi_row_layout, null);

			String kpiFullDescription = Utils.getString(getActivity(), kpiCode);
			// A lookup that returns null, an empty string or the code itself counts as
			// untranslated, and the server "name" is shown instead.
			if (kpiFullDescription == null || kpiFullDescription.length()==0 || kpiFullDescription.equals(kpiCode))
				kpiFullDescription = name;

			String kpiFullDescriptionInfo = Utils.getString(getActivity(), kpiCode + "_info");
			// A lookup that echoes the key back counts as no help text. For example, code "GL01"
			// with no "GL01_info" entry adds nothing to infoMessage.
			if (kpiFullDescriptionInfo != null && kpiFullDescriptionInfo.equals(kpiCode + "_info"))
				kpiFullDescriptionInfo = "";
			
			Logger.debug("kpi info per " + kpiCode + "_info:" + kpiFullDescriptionInfo);
			
			if (kpiFullDescriptionInfo != null && kpiFullDescriptionInfo.length() > 0){
				infoMessage += "\n\n" + kpiFullDescriptionInfo;
			}

			((TextView)(view.findViewById(R.id.kpi_name))).setText(kpiFullDescription);

			((TextView)(view.findViewById(R.id.kpi_rating))).setText(Utils.getString(getActivity(), kpiScoreDesc));

			int score = 0;

			// The nested if-else chain maps EXCELLENT to 5 dots down to VERY_POOR at 1. Any other
			// text, including the "" optString returns when scoreDesc is absent, leaves 0 filled
			// dots.
			if (kpiScoreDesc != null)
				if ("EXCELLENT".equalsIgnoreCase(kpiScoreDesc))
					score = 5;
				else if ("VERY_GOOD".equalsIgnoreCase(kpiScoreDesc))
					score = 4;
				else if ("GOOD".equalsIgnoreCase(kpiScoreDesc))
					score = 3;
				else if ("POOR".equalsIgnoreCase(kpiScoreDesc))
					score = 2;
				else if ("VERY_POOR".equalsIgnoreCase(kpiScoreDesc))
					score = 1;

			DotsView dotsv = (DotsView)view.findViewById(R.id.kpi_dots);
			dotsv.setDotSize(Utils.dpToPx(maxDotSize, getResources()));
			dotsv.setDoneColor(appConfig().getPrimaryColor());
			dotsv.setDefaultColor(0xffcccccc);
			dotsv.setMaxScore(5);
			dotsv.setScore(score);

			// Each row is 44dp tall, converted to pixels for the current density, and spans the
			// container's width.
			int height = Utils.dpToPx(44.0f, getResources());

			kpiContainer.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, height);
		}
	}

	/**
	 * Redraws from "qpTotal" only and returns when it or the vehicle is missing. The first three
	 * KPIs are taken by position into the rating texts, score texts, bars and dot rows, and all
	 * three icons of the overall view are set.
	 */
	public void updateViewOLD(JSONObject newData){

		if (newData==null || !isResumed())
			return;

		JSONObject currentVehicle = DrivingBehaviourActivity.getVehicleObjectForCurrentContract(newData);

		JSONObject overallScoreObject = null;

		if (currentVehicle==null){
			overallScoreObject = null;
		} else {
			overallScoreObject = currentVehicle.optJSONObject("qpTotal");
		}

		if (currentVehicle==null || overallScoreObject == null )	
			return;

		// title related info
		txtScoreDesc.setText(overallScoreObject.optString("scoreDesc").toUpperCase());
		txtScoreValue.setText(overallScoreObject.optString("score", overallScoreObject.optString("value", "")) + "/" + overallScoreObject.optString("maxScore"));

		JSONArray kpis = null;

		try {
			kpis = currentVehicle.optJSONObject("kpis").optJSONArray("kpi");
		}
		catch(Exception e){
			Logger.debug("Error loading kpis:", e);
		}

		if (kpis==null)
			return;

		//////////////////////////////////////////////////////////////////////////////////
		// ID OF THE KPI SHOULD BE USED NOT THE PROGR/POSITION
		//////////////////////////////////////////////////////////////////////////////////
		JSONObject kpi0 = kpis.optJSONObject(0);
		JSONObject kpi1 = kpis.optJSONObject(1);
		JSONObject kpi2 = kpis.optJSONObject(2);

		txtRatingSpeed.setText(kpi0.optString("scoreDesc"));
		txtRatingRoadType.setText(kpi1.optString("scoreDesc"));
		txtRatingAcc.setText(kpi2.optString("scoreDesc"));

		txtScoreSpeed.setText(kpi0.optString("score", kpi0.optString("value", "")) + "/" + kpi0.optString("maxScore"));
		txtScoreRoadType.setText(kpi1.optString("score", kpi1.optString("value", "")) + "/" + kpi1.optString("maxScore"));
		txtScoreAcc.setText(kpi2.optString("score", kpi2.optString("value", "")) + "/" + kpi2.optString("maxScore")); 
		
		//////////////////////////////////////////////////////////////////////////////////
		// ID OF THE KPI SHOULD BE USED NOT THE PROGR/POSITION
		//////////////////////////////////////////////////////////////////////////////////
		double score0 = kpi0.optDouble("score", kpi0.optDouble("value", 0.0));
		double max0 = kpi0.optDouble("maxScore");

		double score1 = kpi1.optDouble("score", kpi1.optDouble("value", 0.0));
		double max1 = kpi1.optDouble("maxScore");

		double score2 = kpi2.optDouble("score", kpi2.optDouble("value", 0.0));
		double max2 = kpi2.optDouble("maxScore");

		// set the new progress angle.
		if (overallScoreView != null)
		{

			TextDrawable tdInfo = new TextDrawable(getActivity());
   tdInfo.setTextColor(appConfig().getPrimaryTextColor());
   tdInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
   tdInfo.setTypeface(appLib.getAppIconsFont());
			tdInfo.setText(String.valueOf("i"));

			Bitmap textDrawableInfo = Utils.drawableToBitmap(tdInfo);

			TextDrawable tdChart = new TextDrawable(getActivity());
   tdChart.setTextColor(appConfig().getPrimaryTextColor());
   tdChart.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
   tdChart.setTypeface(appLib.getAppIconsFont());
			tdChart.setText(String.valueOf("M"));

			Bitmap textDrawableChart = Utils.drawableToBitmap(tdChart);

			overallScoreView.setIcon1(textDrawableInfo);
			overallScoreView.setIcon2(textDrawableChart);
			
			TextDrawable tdItem = new TextDrawable(getActivity());
   tdItem.setTextColor(appConfig().getPrimaryTextColor());
   tdItem.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
   tdItem.setTypeface(appLib.getAppIconsFont());
			tdItem.setText(String.valueOf("O"));

			Bitmap textDrawable = Utils.drawableToBitmap(tdItem);

			overallScoreView.setIcon3(textDrawable);
			
			double score = overallScoreObject.optDouble("score", overallScoreObject.optDouble("value", 0.0));
			// convert to angles
			double maxScore = overallScoreObject.optDouble("maxScore", 100000.0);

			double ratio = score/maxScore;

			double angle = ratio * 360.0;
			
			overallScoreView.setValues((float)angle, null, null);
		}

		if(barBg != null){
			float maxBarWidth = barBg.getWidth();

			FrameLayout.LayoutParams barParams1 = (FrameLayout.LayoutParams) bar1.getLayoutParams();
			FrameLayout.LayoutParams barParams2 = (FrameLayout.LayoutParams) bar2.getLayoutParams();
			FrameLayout.LayoutParams barParams3 = (FrameLayout.LayoutParams) bar3.getLayoutParams();

			barParams1.width = (int)(score0 * maxBarWidth / max0);
			barParams2.width = (int)(score1 * maxBarWidth / max1);
			barParams3.width = (int)(score2 * maxBarWidth / max2);

			bar1.setLayoutParams(barParams1);
			bar2.setLayoutParams(barParams2);
			bar3.setLayoutParams(barParams3);
		}

		int maxScreenWidth = 5;

		if (isLandscape())
			maxScreenWidth = 7;

		int screenWidth = maxScreenWidth + 1;

		// Scores are scaled to maxScreenWidth + 1 steps and then clamped, so a full score still
		// fits. In portrait, score 80 of 100 gives (int)(80*6/100) = 4 dots, while 100 of 100
		// gives 6, clamped to 5.
		int score0d = (int)(score0 * screenWidth / max0);

		if (score0d > maxScreenWidth)
			score0d = maxScreenWidth;

		int score1d = (int)(score1 * screenWidth / max1);

		if (score1d > maxScreenWidth)
			score1d = maxScreenWidth;

		int score2d = (int)(score2 * screenWidth / max2);

		if (score2d > maxScreenWidth)
			score2d = maxScreenWidth;

		dotsSpeed.setMaxScore(maxScreenWidth);
		dotsSpeed.setScore(score0d);
		dotsRoadType.setMaxScore(maxScreenWidth);
		dotsRoadType.setScore(score1d);
		dotsAcc.setMaxScore(maxScreenWidth);
		dotsAcc.setScore(score2d);
	}

	/**
	 * Shows the help texts gathered by the last addKpis run, or the default overall info string
	 * when none were found, in a dialog added under the "info" tag.
	 */
	public void showInfo(){
		
		if (infoMessage == null || infoMessage.length() == 0)
			infoMessage = getString(R.string.overall_info_text);
		
		CobraDialogFragment dlg = CobraDialogFragment.buildAlertDialog(null,
				0, getString(R.string.info), infoMessage, true, getString(R.string.bt_ok));
		dlg.show(getFragmentManager(), "info");
	}
}
