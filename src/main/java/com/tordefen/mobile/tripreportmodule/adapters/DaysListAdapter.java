/*
 * Shows a trip report as a list with one row per calendar day, and each row holds a card for every
 * trip that started that day. updateData turns the trip list into a list of distinct days. getView
 * builds each day row from the trips that match its day, and createTripItem fills each trip card.
 * When a trip has no start or stop address yet, resolveAddress geocodes its coordinates on a
 * shared background thread and writes the result back into the Trip. The list is then redrawn,
 * either at once if it is idle or later from onScrollStateChanged when scrolling stops.
 */
package com.tordefen.mobile.tripreportmodule.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.models.Trip;
import com.tordefen.mobile.shared.logger.Logger;
import com.tordefen.mobile.tripreportmodule.R;
import com.tordefen.mobile.tripreportmodule.TripDetailActivity_;
import com.tordefen.mobile.tripreportmodule.TripReportActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens to the list's scroll state, so that rows refreshed after geocoding are not redrawn
 * in the middle of a scroll.
 */
public class DaysListAdapter extends BaseAdapter implements AbsListView.OnScrollListener{
	private TripReportActivity _activity;
	private int currentSelectedIndex = -1;
	private ArrayList<Trip> _trips = new ArrayList<Trip>();
	private ArrayList<Date> _dates = new ArrayList<Date>();
	private String ccn;
	Geocoder geocoder;

	/**
	 * Holds the ids of trips already sent to the geocoder. Ids are removed only by updateData, so
	 * each trip is geocoded at most once per data set.
	 */
	private Vector<String>processingTrips = new Vector<String>();

	/**
	 * Static, so every adapter instance shares this one thread, and geocoding requests run one at
	 * a time in the order they were submitted.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(1);

	/**
	 * Set by the geocoding thread when an address arrives, and read on the UI thread in
	 * onScrollStateChanged to trigger a redraw that was postponed.
	 */
	private volatile boolean needUpdate = false;
	private int scrollState = 0;

	String cacheString = null;
	JSONObject cache = null;
	
	/**
	 * Registers itself as the activity list's scroll listener, so the list field must already
	 * exist when the adapter is built.
	 */
	public DaysListAdapter(TripReportActivity activity) {
		_activity = activity;

		geocoder = new Geocoder(_activity, Locale.getDefault());

		_activity.list.setOnScrollListener(this);

		loadCahedAddresses();
	}

	/**
	 * Expects the trips in the order the list shows them, and casts the List straight to
	 * ArrayList. Builds one Date per distinct yyyy.MM.dd day. Example: trips incomplete(day A),
	 * done(A), done(A), done(B) give [A, A, B] after the loop, and the same-day check below
	 * reduces this to [A, B].
	 */
	public void updateData(List<Trip> trips, String userCcn) {
		_trips = (ArrayList) trips;
		_dates = new ArrayList<Date>();

		// Clearing lets every trip in the new set be geocoded again.
		processingTrips.clear();

		this.ccn = userCcn;

		loadCahedAddresses();
		
		boolean firstIncomplete = false;
		for(Trip trip: _trips) {
			// An incomplete trip's date is always added, even when its day is already in the list.
			if(trip.isIncomplete()){
				_dates.add(trip.getStartDate());
				firstIncomplete = true;
			} else {
				boolean alreadyIn = false;
				String formattedTime = new SimpleDateFormat("yyyy.MM.dd",Locale.getDefault()).format(trip.getStartDate());
				// Once an incomplete trip has been seen, the scan starts at index 1, so a
				// completed trip is not matched against the first entry.
				for(int i=firstIncomplete?1:0;i<_dates.size();i++){
					Date time = _dates.get(i);
					if(formattedTime.compareTo(new SimpleDateFormat("yyyy.MM.dd",Locale.getDefault()).format(time))==0)
						alreadyIn = true;
				}
				if(!alreadyIn)
					_dates.add(trip.getStartDate());
			}
		}

		//handle the case when incomplete+completed trip are on the same date
		if(_dates.size()>1){
			//A day should be displayed only once, so if we have first two items with same date day check if date is the same
			//and then remove the first (incomplete)date
			SimpleDateFormat sdf;
			sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
			String firstIncompleteDate = sdf.format(_dates.get(0));
			String completedDate = sdf.format(_dates.get(1));
			if(firstIncompleteDate.equalsIgnoreCase(completedDate))
				_dates.remove(0);
		}

		// Tells the list to rebuild its rows from the new day list.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return _dates.size();
	}

	@Override
	public Object getItem(int i) {
		return _dates.get(i);
	}

	/**
	 * Uses the row's date in epoch milliseconds as the item id.
	 */
	@Override
	public long getItemId(int i) {
		Date date = (Date)getItem(i);
		return date.getTime();

	}

	/**
	 * Rows are recycled, so the trip container is cleared before cards are added again.
	 */
	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		Date date = (Date)getItem(i);
		View vi = view;
		if (vi == null) {
			LayoutInflater inflater = (LayoutInflater) _activity.
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(R.layout.day_list_item, null);
		}
		TextView txtDate = (TextView) vi.findViewById(R.id.date);
		TextView txtDay = (TextView) vi.findViewById(R.id.day);
		LinearLayout linearLayoutList = (LinearLayout)vi.findViewById(R.id.list);
		
		SimpleDateFormat sdf;
		sdf = new SimpleDateFormat("d", Locale.getDefault());
		String formatedDate = sdf.format(date);
		txtDate.setText(formatedDate);

		sdf = new SimpleDateFormat("E", Locale.getDefault());
		String formatedDay = sdf.format(date);
		txtDay.setText(formatedDay);

		txtDay.setTextColor(_activity.appConfig().getPrimaryColor());
		txtDate.setTextColor(_activity.getResources().getColor(R.color.black));

		linearLayoutList.removeAllViews();
		sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
		int count = 0;
		boolean handleFirst = false;
		// Row 0 shows only the incomplete trip when that trip is first and no second trip shares
		// its day. This includes the case where it is the only trip.
		if(i==0 && _trips.get(0).isIncomplete()){
			Trip t1=_trips.get(0),t2=(_trips.size()>1?_trips.get(1):null);
			handleFirst = !sdf.format(t1.getStartDate()).equalsIgnoreCase((t2==null?"":sdf.format(t2.getStartDate())));
		}
		if(handleFirst){
			LinearLayout.LayoutParams layoutParams= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0,0,0,25);
			linearLayoutList.addView(createTripItem(_trips.get(0),false),layoutParams);
		} else {
			String d = sdf.format(date);
			// Otherwise adds every trip that started on this row's day. Incomplete trips are shown
			// only in row 0. Every card after the first gets a separator line.
			for(Trip trip: (ArrayList<Trip>)_trips) {
				if(!(trip.isIncomplete() && i>0) && (d.compareTo(sdf.format(trip.getStartDate()))==0)) {
					LinearLayout.LayoutParams layoutParams= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.setMargins(0,0,0,25);
					if(count>=1) {
						linearLayoutList.addView(createTripItem(trip, true), layoutParams);
					} else {
						linearLayoutList.addView(createTripItem(trip, false), layoutParams);
					}
					count++;
				}
			}
		}

		return vi;
	}

	/**
	 * Inflates a new card on each call, with no recycling. The trip is stored as the view's tag so
	 * the click handler can read it back.
	 */
	protected View createTripItem(Trip trip,boolean displayLine){
		View vi;
		LayoutInflater inflater = (LayoutInflater) _activity.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi = inflater.inflate(R.layout.trip_list_item, null);
		vi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Trip trip = (Trip)view.getTag();
				// Opens the trip detail screen, passing the trip and the user's ccn as extras.
				Intent i = new Intent(_activity, TripDetailActivity_.class);
				i.putExtra("TRIPSREPORT_INTENT_KEY", trip);
				i.putExtra("ccn",ccn);
				_activity.startActivity(i);
			}
		});
		vi.setTag(trip);

		TextView txtTime = (TextView) vi.findViewById(R.id.time_label);
		TextView txtLabelStart = (TextView) vi.findViewById(R.id.address_label_start);
		TextView txtAddressStart = (TextView) vi.findViewById(R.id.address_label_start_text);
		TextView txtLabelStop = (TextView) vi.findViewById(R.id.address_label_stop);
		TextView txtAddressStop = (TextView) vi.findViewById(R.id.address_label_stop_text);
		TextView txtLabelKpi = (TextView) vi.findViewById(R.id.kpi_overall_score);
		TextView txtKpiScore = (TextView) vi.findViewById(R.id.kpi_score);
		TextView distance = (TextView) vi.findViewById(R.id.distance);
		View separatorLine = vi.findViewById(R.id.separator_line_trip);
		ImageView mapImage  = (ImageView) vi.findViewById(R.id.mapImageItem);

		if(displayLine){
			separatorLine.setVisibility(View.VISIBLE);
		}

		if(_activity.appConfig().isStaticMapVisible()) {
			mapImage.setVisibility(View.VISIBLE);
			mapImage.setImageResource(0);
			mapImage.setImageDrawable(_activity.getResources().getDrawable(R.drawable.static_map));
		}
		distance.setTextColor(_activity.appConfig().getPrimaryColor());
		txtKpiScore.setTextColor(_activity.appConfig().getPrimaryColor());
		if(trip.isIncomplete()){
			txtTime.setText(Utils.formatTime(trip.getStartDate(), true));
		} else {
			txtTime.setText(Utils.formatTime(trip.getStartDate(), true) + " - " + Utils.formatTime(trip.getStopDate(), true));
		}


		// The icons are glyph characters drawn in the app's icon typeface.
		TextDrawable timeIcon = new TextDrawable(vi.getContext());
		timeIcon.setText("Q");
		timeIcon.setTextColor(_activity.appConfig().getPrimaryColor());
		Typeface tf = CobraAppLib_.getInstance_(_activity).getAppIconsFont();
		timeIcon.setTypeface(tf);
		txtTime.setCompoundDrawablesWithIntrinsicBounds(timeIcon, null, null, null);

		txtLabelStart.setVisibility(View.VISIBLE);
		txtAddressStart.setVisibility(View.VISIBLE);

		String startAddressText = trip.getStartAddress();
		String stopAddressText = trip.getStopAddress();

		// Starts geocoding in the background if either address is missing. This card still shows
		// the placeholder text, and the real address appears when the list redraws and rebuilds
		// its views.
		if(startAddressText == null || stopAddressText == null){
			resolveAddress(trip);
		}

		// Shows a placeholder when the start and stop latitudes are equal or the address is null
		// or empty. unknown_address is used if the start position is good for a map, otherwise
		// gps_not_available.
		if (trip.getStartLatitude() == trip.getStopLatitude() || trip.getStartAddress() == null || trip.getStartAddress().isEmpty()) {
			if (trip.getStartPositionGoodForMap()) {
				txtAddressStart.setText(_activity.getString(R.string.unknown_address));
			} else {
				txtAddressStart.setText(_activity.getString(R.string.gps_not_available));
			}
		} else {
			txtAddressStart.setText(trip.getStartAddress());
		}

		TextDrawable iconStart = new TextDrawable(vi.getContext());
		iconStart.setText("P");
		iconStart.setTextColor(_activity.appConfig().getPrimaryColor());
		tf = CobraAppLib_.getInstance_(_activity).getAppIconsFont();
		iconStart.setTypeface(tf);
		iconStart.setBounds(0,0,iconStart.getIntrinsicWidth(),iconStart.getIntrinsicHeight());
		txtLabelStart.setCompoundDrawablesWithIntrinsicBounds(iconStart, null, null, null);

		TextDrawable kpiIcon = new TextDrawable(vi.getContext());
		kpiIcon.setText("[");
		kpiIcon.setTextColor(_activity.appConfig().getPrimaryColor());
		tf = CobraAppLib_.getInstance_(_activity).getAppIconsFont();
		kpiIcon.setTypeface(tf);
		kpiIcon.setBounds(0,0,kpiIcon.getIntrinsicWidth(),kpiIcon.getIntrinsicHeight());
		txtLabelKpi.setCompoundDrawablesRelativeWithIntrinsicBounds(kpiIcon,null,null,null);


		txtLabelStop.setVisibility(View.VISIBLE);
		txtAddressStop.setVisibility(View.VISIBLE);
		// Applies the same placeholder rule to the stop address, using the stop position's map
		// flag.
		if (trip.getStartLatitude() == trip.getStopLatitude() || trip.getStopAddress() == null || trip.getStopAddress().isEmpty()) {
			if (trip.getStopPositionGoodForMap()) {
				txtAddressStop.setText(_activity.getString(R.string.unknown_address));
			} else {
				txtAddressStop.setText(_activity.getString(R.string.gps_not_available));
			}
		} else {
			txtAddressStop.setText(trip.getStopAddress());
		}

		TextDrawable iconStop = new TextDrawable(vi.getContext());
		// Uses a different stop glyph for a trip that is still in progress.
		iconStop.setText(trip.isIncomplete()?"2":";");
		iconStop.setTextColor(_activity.appConfig().getPrimaryColor());
		tf = CobraAppLib_.getInstance_(_activity).getAppIconsFont();
		iconStop.setTypeface(tf);
		txtLabelStop.setCompoundDrawablesWithIntrinsicBounds(iconStop, null, null, null);

		boolean kpiVisible = false;
		if (trip.getKpis() != null) {
			int appType = _activity.appConfig().appType;
		}

		//<<overall score logic>>
		if (trip.getOverallScore() != null) {
			// A max score of 0 hides the score. Otherwise it shows as score/max, for example 7/10.
			if (trip.getOverallScore().getMaxScore() != 0) {
				txtLabelKpi.setVisibility(View.VISIBLE);
				txtKpiScore.setVisibility(View.VISIBLE);
				txtLabelKpi.setText(Utils.getString(_activity, "driving_overall_score_title"));
				txtKpiScore.setText(String.valueOf(trip.getOverallScore().getScore()) + "/" + trip.getOverallScore().getMaxScore());
				kpiVisible = true;
			} else {
				txtLabelKpi.setVisibility(View.GONE);
				txtKpiScore.setVisibility(View.GONE);
			}
		}

		if (!kpiVisible) {
			txtLabelKpi.setVisibility(View.GONE);
			txtKpiScore.setVisibility(View.GONE);
		}

		//if last trip is not completed then distance to be displayed in first position without any value
		if(!trip.isIncomplete()){
			//distance
			String distanceUnits = Prefs.getAppPrefs().getDistanceUnits();
			// With "Km" the stored distance is multiplied by 0.1, otherwise it is divided by 16.1.
			// For example, 123 gives "12.3 Km", and 161 gives 10.0 in the other unit.
			float calculatedDistance = (float) ("Km".equals(distanceUnits) ? trip.getDistance() * 0.1f : (trip.getDistance() / 16.1f));
			distance.setText(String.format("%.1f %s", calculatedDistance, distanceUnits));
		}
		else
			distance.setText("");

		return vi;
	}

	public int getCurrentSelectedIndex() {
		return currentSelectedIndex;
	}

	public void setCurrentSelectedIndex(int currentSelectedIndex) {
		this.currentSelectedIndex = currentSelectedIndex;
	}


	/**
	 * Reads the cached JSON string from preferences. If it cannot be parsed, cache falls back to
	 * an empty JSONObject.
	 */
	private void loadCahedAddresses(){
		cacheString = Prefs.getAppPrefs().getString("TRIPGEOFENCECACHE", "");
		if(cacheString == null || cacheString.length()<0){
			cache = new JSONObject();
		}
		else {
			try {
				cache = new JSONObject(cacheString);
			} catch (JSONException ex) {
				cache = new JSONObject();
			}
		}
	}


	/**
	 * Called from createTripItem on the UI thread. The network-bound geocoding happens on the
	 * executor, and the activity's list is only touched through runOnUiThread.
	 */
	public void resolveAddress(final Trip trip){
		String index = ""+trip.getTripId();

		// each trip is geocoded only once at a time
		synchronized (processingTrips){
			if(processingTrips.contains(index)){
				return;
			}
			else {
				processingTrips.add(index);
			}
		}

		// Both the lookup and the setters run on the background thread, and they change the same
		// Trip object the list displays.
		executor.submit(new Runnable() {
			@Override
			public void run() {
				String start= null,stop = null;

				//handling here for start point
				if(trip.getStartPositionGoodForMap()){
					try {
						List<Address> addresses;

						// Asks for a single result. An empty or null result gives unknown_address.
						// An exception is logged and leaves start null, so the trip's start
						// address is not changed.
						addresses = geocoder.getFromLocation(trip.getStartLatitude(), trip.getStartLongitude(), 1);

						if(addresses !=null && addresses.size() !=0){
							Address addr = addresses.get(0);
							start = addressToString(addr);
						} else  {
							start = _activity.getString(R.string.unknown_address);
						}

					} catch (Exception e) {
						Logger.error("MCC", e, "Error");
					}

					if (start != null) {
						trip.setStartAddress(start);
					}
				} else {
					start = _activity.getString(R.string.gps_not_available);
					trip.setStartAddress(start);
				}

				//handling here for stop point
				if (!trip.getStopPositionGoodForMap() && !trip.isIncomplete()) {
					stop = _activity.getString(R.string.gps_not_available);

					trip.setStopAddress(stop);
				} else {
					try {
						List<Address> addresses;

						addresses = geocoder.getFromLocation(trip.getStopLatitude(), trip.getStopLongitude(), 1);
						if(addresses !=null && addresses.size() !=0) {
							Address addr = addresses.get(0);
							stop = addressToString(addr);
						} else {
							stop = _activity.getString(R.string.unknown_address);
						}

					} catch (Exception e) {
						Logger.error("MCC", e, "Error");
					}

					if (stop != null) {
						trip.setStopAddress(stop);
					}
				}

				// Redraws at once only if the list is idle. needUpdate is set either way, so the
				// next switch to idle redraws again.
				if(stop != null || start!=null ){
					_activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
								_activity.list.invalidate();
								_activity.list.invalidateViews();
							}
						}
					});

					needUpdate = true;
				}


			}
		});
	}

	private String addressToString(Address addr){
		int maxIndex = addr.getMaxAddressLineIndex();

		StringBuilder address = new StringBuilder();
		if (maxIndex < 0) {
			if (addr.getThoroughfare() != null) address.append(addr.getThoroughfare());
			if (addr.getFeatureName() != null) {
				if (address.length() > 0) address.append(", ");
				address.append(addr.getFeatureName());
			}

			if (addr.getLocality() != null) {
				if (address.length() > 0) address.append(", ");
				address.append(addr.getLocality());
			}

			if (addr.getCountryName() != null) {
				if (address.length() > 0) address.append(", ");
				address.append(addr.getCountryName());
			}

		} else {
			for (int i = 0; i <= maxIndex; i++) {
				String addressPart = addr.getAddressLine(i);
				if (addressPart == null) continue;
				if (addressPart.length() > 0) {
					if (i > 0) address.append(", ");
					address.append(addressPart);
				}
			}
		}

		return address.toString();
	}

	/**
	 * Records the scroll state for the geocoding callback. When scrolling stops with an update
	 * pending, it clears the flag and posts one redraw.
	 */
	@Override
	public void onScrollStateChanged(AbsListView absListView, int i) {
		scrollState = i;
		Logger.debug("scroll state changed to:"+i);
		if(needUpdate && i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
			needUpdate = false;
			_activity.list.post(new Runnable() {
				@Override
				public void run() {
					_activity.list.invalidate();
					_activity.list.invalidateViews();
				}
			});
		}
	}

	/**
	 * Required by OnScrollListener. Only the changes in scroll state are used.
	 */
	@Override
	public void onScroll(AbsListView absListView, int i, int i1, int i2) {

	}

}
