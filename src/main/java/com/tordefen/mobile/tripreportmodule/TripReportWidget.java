/*
 * Builds a UIWidget view that shows the latest trip as a static map image with its duration and
 * distance. getView inflates the layout once and records the requested pixel size, then
 * updateWidgetView and loadData start a LoadTripTask. That task shows a progress bar and fetches
 * this month's trips on a background thread. It picks the first entry that has a trip and turns
 * its events into a Google Static Maps request, caching the returned image per device and trip in
 * the app cache directory. onPostExecute fills the labels, or falls back to a no-trip message,
 * using the trip field the background step stored.
 */
package com.tordefen.mobile.tripreportmodule;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.Trip;
import com.tordefen.mobile.cobraserverlibrary.models.TripEvent;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TripReportWidget implements UIWidget {

    /**
     * Charset passed to URLEncoder.encode for every marker icon URL placed in the map request.
     */
    private static final String UTF_8 = "UTF-8";
    /**
     * Divisor that thins the path of an incomplete trip into roughly twenty position markers
     * instead of a drawn line.
     */
    private static final int INCOMPLETE_TRIP_EVENTS_STEP_SIZE = 20;
    /**
     * Static Maps marker parameter prefix; the encoded icon URL, an encoded pipe and the
     * coordinates follow it.
     */
    private static final String MARKERS_ICON_URL_PATH = "&markers=icon:";
    /**
     * Root of the inflated layout; it stays null until the first getView call, which is what
     * updateWidgetView checks before loading.
     */
    private View view;
    private LinearLayout trip_details;
    private TextView trip_time;
    private TextView trip_distance;
    private TextView date;
    private ImageView imgView;
    private View date_sep;
    private ProgressBar progressBar;
    private View text_sep;
    private TextView txtInfo;
    /**
     * Trip currently shown. The background task compares each new result with it to decide whether
     * the cached map file is stale, and replaces it when they differ.
     */
    private Trip trip = null;
    /**
     * Requested size in pixels from getView; zero means unknown, and the map request then falls
     * back to 320x280.
     */
    private int pref_w = 0;
    private int pref_h = 0;

    @Override
    public void updateWidgetView(Context context) {
        // Loading before getView has inflated the layout would touch null view fields, so a call
        // without a view or context does nothing.
        if (view == null || context == null) {
            return;
        }
        loadData(context);
    }

    /**
     * Hides every content view and shows only the spinner; onPreExecute calls it, and hideProgress
     * undoes it in onPostExecute.
     */
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        imgView.setVisibility(View.GONE);
        txtInfo.setVisibility(View.GONE);
        trip_details.setVisibility(View.GONE);
        trip_time.setVisibility(View.GONE);
        trip_distance.setVisibility(View.GONE);
        date_sep.setVisibility(View.GONE);
        text_sep.setVisibility(View.GONE);
        date.setVisibility(View.GONE);
    }

    /**
     * Makes every content view visible again; onPostExecute then hides whichever ones do not apply
     * to the result.
     */
    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
        imgView.setVisibility(View.VISIBLE);
        txtInfo.setVisibility(View.VISIBLE);
        trip_details.setVisibility(View.VISIBLE);
        trip_time.setVisibility(View.VISIBLE);
        trip_distance.setVisibility(View.VISIBLE);
        date_sep.setVisibility(View.VISIBLE);
        text_sep.setVisibility(View.VISIBLE);
        date.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the loading text and starts a new LoadTripTask; each call starts a separate task,
     * which re-fetches trips and may reuse the cached map.
     */
    private void loadData(Context context) {

        txtInfo.setText(R.string.tripreport_loading);
        Logger.debug("arrival icon:" + context.getString(R.string.arrival_marker_complete_url)
                + ", " + context.getString(R.string.start_marker_url));
        new LoadTripTask(this).execute();
    }

    /**
     * Always returns null; the map size comes instead from the w and h passed to getView.
     */
    public Point getPreferredSize() {
        return null;
    }

    public String getTitle() {
        return CobraAppLib_.context.getString(R.string.last_trip_widget_title);
    }

    /**
     * Stores the requested size before anything else, so the task started below already sees it
     * when it builds the map size. Only the first call inflates and loads; later calls return the
     * same view but still update pref_w and pref_h for the next load.
     */
    public View getView(Context context, int w, int h) {

        this.pref_w = w;
        this.pref_h = h;

        // Configures the shared ImageLoader with memory and disk caching on every call, before any
        // view work.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(CobraAppLib_.context).defaultDisplayImageOptions(defaultOptions).build();
        ImageLoader.getInstance().init(config);

        // Inflating and loading happen only once, because the view is kept in the field and
        // reused.
        if (view == null) {
            initViews(context);
            updateWidgetView(context);
        }

        return view;
    }

    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the caller attaches the returned view itself; the white
        // background is set here rather than by a parent.
        view = inflater.inflate(R.layout.tripreport_widget_layout, null);
        view.setBackgroundColor(Color.WHITE);

        imgView = (ImageView) view.findViewById(R.id.tripreport_imgView);
        trip_details = (LinearLayout) view.findViewById(R.id.trip_details);
        trip_time = (TextView) view.findViewById(R.id.trip_time);
        trip_distance = (TextView) view.findViewById(R.id.trip_distance);
        date = (TextView) view.findViewById(R.id.date);
        date_sep = view.findViewById(R.id.date_sep);
        text_sep = view.findViewById(R.id.text_sep);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // Placeholder icon drawn as the glyph "l" in the app primary color. CENTER scaling keeps
        // it unscaled until a map bitmap replaces it with FIT_XY.
        TextDrawable bestTimeTextDrawable = new TextDrawable(context);
        bestTimeTextDrawable.setText("l");
        bestTimeTextDrawable.setTextColor(CobraAppLib_.getInstance_(context).getAppConfig().getPrimaryColor());
        Logger.debug("getView for TripReport:custom font");

        Typeface iconsTypeface = CobraAppLib_.getInstance_(null).getAppIconsFont();

        // Without the icons font the drawable keeps its default typeface and size, and only a
        // debug line records it.
        if (iconsTypeface != null) {
            bestTimeTextDrawable.setTypeface(iconsTypeface);
            bestTimeTextDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Utils.getFloatResource(context, R.dimen.widget_icon_size));
        } else {
            Logger.debug("icons font is null!");
        }
        imgView.setScaleType(ImageView.ScaleType.CENTER);
        imgView.setImageDrawable(bestTimeTextDrawable);

        // txtInfo is looked up last, but loadData uses it, so initViews must finish before
        // updateWidgetView runs.
        txtInfo = (TextView) view.findViewById(R.id.txtInfo);
        txtInfo.setTextColor(CobraAppLib_.getInstance_(context).getAppConfig().getDefaultTextColor());
    }


    /**
     * Runs on the task's background thread before trips are fetched. It finds the vehicle whose
     * ccn matches the current analytic contract number and stores that vehicle's index as the
     * "driving_index" preference. Every failure, including missing JSON nodes, is logged and
     * swallowed, so trip loading continues either way.
     */
    private void loadCustomerInfos() {
        try {
            CobraAppLib appLib = CobraAppLib_.getInstance_(CobraAppLib_.context);
            User user = appLib.getServerLib().getUser();
            // Only SMI accounts have customer infos, so other accounts return at once and leave
            // driving_index unchanged.
            if (!user.getSmiAccount()) return;

            Contract contract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());

            Logger.debug("TripReport loadcustomerInfos");
            JSONObject output = appLib.getServerLib().getSMICustomerInfos(Prefs
                    .getAppPrefs().getAppLanguage());
            JSONArray obj_vehicles;

            // The stat API, outside demo mode, returns a top-level "vehicles" array; otherwise the
            // array sits at customer.vehicles.vehicle.
            if (CobraServerLibrary.getInstance().useStatAPI && !CobraServerLibrary.getInstance().isDemoMode()) {
                obj_vehicles = output.optJSONArray("vehicles");
            } else {
                obj_vehicles = output.optJSONObject("customer").optJSONObject("vehicles").optJSONArray("vehicle");
            }
            String ccn = contract.getAnalyticContractNumber(Prefs.getAppPrefs().getCurrentAnalyticContractIndex());
            int len = obj_vehicles.length();
            // The match is case-insensitive and the loop stops at the first hit. When nothing
            // matches, the stored driving_index keeps its previous value.
            for (int i = 0; i < len; i++) {
                JSONObject obj = obj_vehicles.optJSONObject(i);
                if (obj.optString("ccn").equalsIgnoreCase(ccn)) {
                    Logger.debug("driving index set to " + i);
                    Prefs.getAppPrefs().setInt("driving_index", i).save();

                    // load hz flag
                    if (CobraServerLibrary.getInstance().useStatAPI && !CobraServerLibrary.getInstance().isDemoMode()) {
                        // The hzDataFlow flag exists only in the stat API payload and defaults to
                        // false when absent.
                        CobraServerLibrary.getInstance().getUser().setHzValues(obj.optBoolean("hzDataFlow", false));
                    }
                    break;
                }
            }

            Logger.debug("CustomerInfos loaded:" + output);

        } catch (Exception e) {
            Logger.error("TripReportActivity", e, "Failed to load customerInfos");
        }

    }


    /**
     * View state for "no trip": the info text and placeholder image stay, the map details and text
     * separator are hidden, and the time, distance and date views remain visible.
     */
    private void showViewsWhenNoTrips() {
        txtInfo.setVisibility(View.VISIBLE);
        imgView.setVisibility(View.VISIBLE);
        imgView.setBackgroundColor(Color.WHITE);
        text_sep.setVisibility(View.GONE);
        trip_details.setVisibility(View.GONE);
        trip_time.setVisibility(View.VISIBLE);
        trip_distance.setVisibility(View.VISIBLE);
        date_sep.setVisibility(View.VISIBLE);
        date.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the latest trip and its map bitmap off the UI thread, then updates the widget's views
     * on the UI thread. A null result means no map could be shown.
     */
    protected class LoadTripTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * The widget is reached only through this reference; onPostExecute returns early when it
         * has been cleared.
         */
        private final WeakReference<TripReportWidget> tripReportWidgetWeakReference;

        LoadTripTask(TripReportWidget widget) {
            tripReportWidgetWeakReference = new WeakReference<>(widget);
            
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        /**
         * Picks the trip source by account type, chooses the first trip that has data, then
         * returns a map bitmap either from the cache file or freshly downloaded. Every failure
         * ends in a null result; only the final catch logs it.
         */
        @Override
        protected Bitmap doInBackground(Void... params) {

            
            // load latest trip
            CobraAppLib appLib = CobraAppLib_.getInstance_(CobraAppLib_.context);
            User user = appLib.getServerLib().getUser();
            final Contract contract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
            List<Trip> latestTrips = null;

            try {
                // SMI accounts outside demo mode use the SMI endpoints; all other accounts and
                // demo mode use the device trip endpoint.
                if (user.getSmiAccount() && !appLib.getServerLib().isDemoMode()) {

                    // SMI
                    GregorianCalendar startDate = new GregorianCalendar();
                    // The lenient calendar turns day 0 into the last day of the previous month.
                    // For example, 15 March plus one month is 15 April, and day 0 then gives 31
                    // March, the end of the current month.
                    startDate.add(GregorianCalendar.MONTH, 1);
                    startDate.set(GregorianCalendar.DAY_OF_MONTH, 0);
                    Date endDate = startDate.getTime();
                    startDate.setTimeInMillis(System.currentTimeMillis());
                    startDate.set(GregorianCalendar.DAY_OF_MONTH, 1);
                    Date startTime = startDate.getTime();

                    // Only the date part is sent, so the time of day left in startDate and endDate
                    // does not matter.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    tripReportWidgetWeakReference.get()
                            .loadCustomerInfos();

                    String ccn = contract.getAnalyticContractNumber(Prefs.getAppPrefs().getCurrentAnalyticContractIndex());

                    // Incomplete trips are tried first; an exception counts the same as an empty
                    // list.
                    try {
                        latestTrips = appLib.getServerLib().getIncompleteTripDetails(
                                ccn);
                    } catch (Exception e) {
                        // incomplete trips not loaded
                    }

                    // Falls back to this month's completed SMI trips, from the first day to the
                    // last day, only when no incomplete trip came back.
                    if (latestTrips == null || latestTrips.size() == 0) {

                        try {
                            latestTrips = appLib.getServerLib().getSMITrips(ccn,
                                    Prefs.getAppPrefs().getAppLanguage(),
                                    sdf.format(startTime), sdf.format(endDate));
                        } catch (Exception e) {
                            // SMI trips not loaded
                        }

                    }

                } else {

                    // non-SMI account or demo mode
                    GregorianCalendar cal = new GregorianCalendar();
                    // Same month bounds as above, but with full timestamps: the last day at
                    // 23:59:59.999 and the first day at 00:00:00.000, so the whole month is
                    // covered.
                    cal.add(GregorianCalendar.MONTH, 1);
                    cal.set(GregorianCalendar.DAY_OF_MONTH, 0);
                    cal.set(GregorianCalendar.HOUR_OF_DAY, 23);
                    cal.set(GregorianCalendar.MINUTE, 59);
                    cal.set(GregorianCalendar.SECOND, 59);
                    cal.set(GregorianCalendar.MILLISECOND, 999);
                    Date endTime = cal.getTime();
                    cal.setTimeInMillis(System.currentTimeMillis());
                    cal.set(GregorianCalendar.DAY_OF_MONTH, 1);
                    cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
                    cal.set(GregorianCalendar.MINUTE, 0);
                    cal.set(GregorianCalendar.SECOND, 0);
                    cal.set(GregorianCalendar.MILLISECOND, 0);
                    Date startTime = cal.getTime();

                    latestTrips = appLib.getServerLib().getDeviceTripsAM(contract.deviceId, startTime, endTime);
                }
            } catch (Exception e) {
                // trips not loaded
            }

            try {
                // A null or empty list skips everything and returns null, which shows the no-trip
                // message.
                if (latestTrips != null && latestTrips.size() != 0) {

                    boolean hasChanged = false;
                    // Only the first trip with isHasTrip is considered. When none has one,
                    // hasChanged stays false and the previously stored trip is reused.
                    for (Trip trip : latestTrips) {
                        if (trip.isHasTrip()) {
                            hasChanged = !trip.isSameTo(tripReportWidgetWeakReference.get().trip);
                            if (hasChanged) {
                                tripReportWidgetWeakReference.get().trip = trip;
                            }
                            break;
                        }
                    }

                    // try to get image from local cache (and check if valid)
                    File localMapFile = new File(CobraAppLib_.context.getCacheDir(), "trip_" + contract.deviceId + "_" +
                            tripReportWidgetWeakReference.get().trip.getTripId() + ".dat");
                    // A new trip invalidates the cached image. An unchanged trip is served from
                    // disk when the bytes decode to a bitmap; otherwise the code goes on to
                    // download it again.
                    if (hasChanged) {
                        localMapFile.delete();
                    } else if (localMapFile.exists()) {
                        // return from file
                        try {
                            byte[] imageData = Utils.readFile(localMapFile);
                            Bitmap traceImage = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                            if (traceImage != null) {
                                Logger.debug("Trip image restored from cache:" + localMapFile.getCanonicalPath());
                                return traceImage;
                            }
                        } catch (Exception e) {
                            Logger.error("MCC", e, "Error");
                        }
                    }

                    // Complete trips need their events fetched separately. Incomplete trips keep
                    // the events they already carry.
                    if (!tripReportWidgetWeakReference.get().trip.isIncomplete()) {// load full trip events

                        final String DEVICE_ID = contract.deviceId;
                        final int TRIP_ID = (int) tripReportWidgetWeakReference.get().trip.getTripId();
                        List<TripEvent> events = appLib.getServerLib().getTripDetails(DEVICE_ID, TRIP_ID);
                        tripReportWidgetWeakReference.get().trip.setTripEvents(events);
                    }
                    // BUILD MAP IMAGE URL
                    final int MAX_POINTS = 240;

                    // Default map size; with a known widget size, Utils.pxToDp converts both
                    // sides, doubles the width, and takes 40 off the height before doubling it.
                    // For example, 180 and 150 give "360x220".
                    String imageSize = "320x280";
                    if (tripReportWidgetWeakReference.get().pref_w > 0 && tripReportWidgetWeakReference.get().pref_h > 0) {
                        int w = Utils.pxToDp(tripReportWidgetWeakReference.get().pref_w, CobraAppLib.context.getResources()) * 2;
                        int h = Utils.pxToDp(tripReportWidgetWeakReference.get().pref_h, CobraAppLib.context.getResources()) - 40;
                        imageSize = w + "x" + (h * 2);
                    }

                    Logger.debug("trip image size:" + imageSize);

                    // The key comes from the app string "staticMapApiKey" unless the configuration
                    // asks for the manifest's Google Maps key.
                    String keyString = Utils.getString(CobraAppLib_.context, "staticMapApiKey");
                    if (appLib.getAppConfig().useGMSKeyForStaticMap) {
                        keyString = appLib.getMetaData("com.google.android.geo.API_KEY");
                    }

                    StringBuilder url = new StringBuilder("https://maps.googleapis.com/maps/api/staticmap?size=" + imageSize + "&key=" + keyString);

                    // A latitude of exactly 0 is treated as "no position", both for the start and
                    // for the stop.
                    final boolean HAS_START_POSITION = tripReportWidgetWeakReference.get().trip.getStartLatitude() != 0;
                    boolean start_marker_added = false;
                    boolean HAS_END_POSITION = tripReportWidgetWeakReference.get().trip.getStopLatitude() != 0;
                    final boolean HAS_EVENTS = tripReportWidgetWeakReference.get().trip.getTripEvents() != null && tripReportWidgetWeakReference.get().trip.getTripEvents().size() > 0;
                    // The path, bounding box and markers can only be built from events. Without
                    // them the branch further down returns null.
                    if (HAS_EVENTS) {

                        ArrayList<LatLng> pathPoints = new ArrayList<>();

                        // The start point opens the path only when the integer part of its
                        // latitude is non-zero.
                        if ((int) tripReportWidgetWeakReference.get().trip.getStartLatitude() != 0) {
                            LatLng start = new LatLng(tripReportWidgetWeakReference.get().trip.getStartLatitude(), tripReportWidgetWeakReference.get().trip.getStartLongitude());
                            pathPoints.add(start);
                        }

                        final int tripEventsSize = tripReportWidgetWeakReference.get().trip.getTripEvents().size();
                        // Thins long traces to at most 240 points. For example, 500 events give
                        // ceil(500/240) = 3, so every third event is used; 240 or fewer events use all
                        // of them.
                        final int step = tripEventsSize > MAX_POINTS ? (int) Math.ceil(tripEventsSize / (double) MAX_POINTS) : 1;
                        double minLat = 0;
                        double maxLat = 0;
                        double minLng = 0;
                        double maxLng = 0;
                        boolean HAS_VISIBLE_POINT = false;
                        TripEvent prev = null;
                        TripEvent event;

                        for (int i = 0; i < tripEventsSize; i += step) {
                            event = tripReportWidgetWeakReference.get().trip.getTripEvents().get(i);
                            // Events with a zero latitude or longitude are skipped entirely; they
                            // are not added to the path and do not count toward the bounds.
                            if (event.getLatitude() == 0 || event.getLongitude() == 0) {
                                continue;
                            }
                            HAS_VISIBLE_POINT = true;
                            // A zero bound marks the box as unset, so the first visible event
                            // seeds all four bounds before the min/max checks.
                            if (minLat == 0 || maxLat == 0 || minLng == 0 || maxLng == 0) {
                                minLat = event.getLatitude();
                                maxLat = event.getLatitude();
                                minLng = event.getLongitude();
                                maxLng = event.getLongitude();
                            }

                            if (minLat > event.getLatitude()) {
                                minLat = event.getLatitude();
                            }
                            if (maxLat < event.getLatitude()) {
                                maxLat = event.getLatitude();
                            }
                            if (minLng > event.getLongitude()) {
                                minLng = event.getLongitude();
                            }
                            if (maxLng < event.getLongitude()) {
                                maxLng = event.getLongitude();
                            }

                            pathPoints.add(new LatLng(event.getLatitude(), event.getLongitude()));

                            // add start marker if necessary
                            if (!HAS_START_POSITION && !start_marker_added) {
                                // When the trip has no start position, the first visible event
                                // gets the start marker instead, and only once.
                                url.append(MARKERS_ICON_URL_PATH)
                                        .append(URLEncoder.encode(CobraAppLib_.context.getString(R.string.start_marker_url), UTF_8))
                                        .append("%7c")
                                        .append(String.valueOf(event.getLatitude()))
                                        .append(",")
                                        .append(String.valueOf(event.getLongitude()));
                                start_marker_added = true;

                            }
                            prev = event;
                        }

                        // add end position to path, if exists
                        if (HAS_END_POSITION) {
                            // A known stop position ends the path. Otherwise the last visible
                            // event gets the arrival marker, using the incomplete or complete
                            // icon.
                            pathPoints.add(new LatLng(tripReportWidgetWeakReference.get().trip.getStopLatitude(), tripReportWidgetWeakReference.get().trip.getStopLongitude()));
                        } else if (prev != null) {
                            url.append(MARKERS_ICON_URL_PATH)
                                    .append(URLEncoder.encode(CobraAppLib_.context
                                                    .getString(tripReportWidgetWeakReference.get().trip.isIncomplete() ?
                                                            R.string.arrival_marker_incomplete_url :
                                                            R.string.arrival_marker_complete_url),
                                            UTF_8)).append("%7c")
                                    .append(String.valueOf(prev.getLatitude()))
                                    .append(",")
                                    .append(String.valueOf(prev.getLongitude()));
                        }

                        // Incomplete trips are drawn as a chain of markers rather than a line. For
                        // example, 45 path points give a step of 2, marking indices 2, 4 and so on
                        // up to 44; 20 or fewer points mark every index from 1. Index 0 is never
                        // marked.
                        if (tripReportWidgetWeakReference.get().trip.isIncomplete()) {
                            int path_step = pathPoints.size() > INCOMPLETE_TRIP_EVENTS_STEP_SIZE ?
                                    pathPoints.size() / INCOMPLETE_TRIP_EVENTS_STEP_SIZE :
                                    1;

                            //position using marker
                            for (int i = path_step; i < pathPoints.size(); i += path_step) {
                                if (pathPoints.get(i) != null) {
                                    url.append(MARKERS_ICON_URL_PATH).
                                            append(URLEncoder.encode(CobraAppLib_.context.getString(R.string.path_marker_incomplete_url), UTF_8))
                                            .append("%7c")
                                            .append(String.valueOf(pathPoints.get(i).latitude))
                                            .append(",")
                                            .append(String.valueOf(pathPoints.get(i).longitude));
                                }
                            }
                        }else {
                            // Complete trips get one encoded polyline in the primary color, with
                            // the alpha removed by the mask. For example, 0xFF1E88E5 becomes
                            // "1e88e5", drawn at weight 5.
                            String encodedPath = Utils.encodePolyLine(pathPoints);
                            url.append("&path=color:0x")
                                    .append(String.format("%06x", appLib.getAppConfig().getPrimaryColor() & 0xffffff))
                                    .append("%7c")
                                    .append("weight:5%7cenc:")
                                    .append(encodedPath);

                        }

                        // The real start and stop markers are appended after the path, so the
                        // request lists them last.
                        if (HAS_START_POSITION) {// add start marker
                            addStartPositionToUrl(url);

                        }
                        if (HAS_END_POSITION) {// add end marker

                            addStopPositionToUrl(url);

                        }

                        // Locale.US forces '.' as the decimal point, so the map frames the
                        // bounding box of the visible events whatever the device locale.
                        if (HAS_VISIBLE_POINT) {
                            url.append(String.format(Locale.US, "&visible=%.6f,%.6f|%.6f,%.6f", minLat, minLng, maxLat, maxLng));
                        }

                        // download map link and return

                        // keep the API key out of the log
                        String loggedUrl = url.toString();
                        // The key is masked only in the logged copy; the request itself still
                        // carries it.
                        if (keyString != null && !keyString.isEmpty()) {
                            loggedUrl = loggedUrl.replace(keyString, "***");
                        }
                        Logger.debug("reqUrl:" + loggedUrl);

                        // HttpRequest.get downloads the image bytes. The file is written only
                        // when they decode to a bitmap, so error responses are never cached.
                        byte[] imageData = HttpRequest.get(url.toString()).bytes();
                        Bitmap traceImage = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        Logger.debug("TripListAdapter", "map returned:" + traceImage);
                        if (traceImage != null) {
                            Utils.writeFile(localMapFile, imageData);
                        }

                        return traceImage;

                    } else {// trip has no events

                        // No events means no map. This branch returns null, and onPostExecute
                        // shows the no-trip message.
                        if (HAS_START_POSITION) {
                            addStartPositionToUrl(url);
                        }
                        if (HAS_END_POSITION) {
                            addStopPositionToUrl(url);
                        }

                        return null;

                    }


                }
            } catch (Exception e) {
                // Any exception from here on, including a network or decode failure, is logged and
                // turns into a null result.
                Logger.error("MCC", e, "Error");
            }
            return null;
        }

        /**
         * Appends the arrival marker at the stored stop position, choosing the incomplete or
         * complete icon from the trip state.
         */
        private void addStopPositionToUrl(StringBuilder url) throws UnsupportedEncodingException {
            url.append(MARKERS_ICON_URL_PATH)
                    .append(URLEncoder.encode(CobraAppLib_.context.getString(
                            tripReportWidgetWeakReference.get().trip.isIncomplete() ?
                                    R.string.arrival_marker_incomplete_url :
                                    R.string.arrival_marker_complete_url),
                            UTF_8))
                    .append("%7c")
                    .append(String.valueOf(tripReportWidgetWeakReference.get().trip.getStopLatitude()))
                    .append(",")
                    .append(String.valueOf(tripReportWidgetWeakReference.get().trip.getStopLongitude()));

        }

        /**
         * Appends the start marker at the stored start position, using the start icon URL
         * resource.
         */
        private void addStartPositionToUrl(StringBuilder url) throws UnsupportedEncodingException {
            url.append(MARKERS_ICON_URL_PATH)
                    .append(URLEncoder.encode(CobraAppLib_.context.getString(R.string.start_marker_url), UTF_8))
                    .append("%7c")
                    .append(String.valueOf(tripReportWidgetWeakReference.get().trip.getStartLatitude()))
                    .append(",")
                    .append(String.valueOf(tripReportWidgetWeakReference.get().trip.getStartLongitude()));
        }

        /**
         * Runs on the UI thread. The date label is reset each time; a bitmap then switches to the
         * trip-details layout, while null shows the no-trip state.
         */
        @Override
        protected void onPostExecute(Bitmap traceImage) {
            // hide loading
            hideProgress();

            if (tripReportWidgetWeakReference.get() == null) return;

            // Date label icon, drawn as the glyph "y" from the icons font at 24dp in the primary
            // color.
            TextDrawable dataTextDrawable = new TextDrawable(CobraAppLib_.context);
            dataTextDrawable.setText("y");
            AppConfiguration appConfig = CobraAppLib_.getInstance_(CobraAppLib_.context).getAppConfig();
            dataTextDrawable.setTextColor(appConfig.getPrimaryColor());
            dataTextDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            Typeface iconsTypeface = CobraAppLib_.getInstance_(CobraAppLib_.context).getAppIconsFont();
            if (iconsTypeface != null) {
                dataTextDrawable.setTypeface(iconsTypeface);
            } else {
                Logger.debug("icons font is null!");
            }

            tripReportWidgetWeakReference.get().date.setText("-");
            tripReportWidgetWeakReference.get().date.setTextColor(appConfig.getDefaultTextColor());
            tripReportWidgetWeakReference.get().date.setCompoundDrawablesWithIntrinsicBounds(dataTextDrawable, null, null, null);

            // With a map the image fills its view on a light grey background. The info text and
            // date views are hidden, and the time and distance rows show instead.
            if (traceImage != null) {
                tripReportWidgetWeakReference.get().imgView.setBackgroundColor(0xffeeeeee);
                tripReportWidgetWeakReference.get().imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                tripReportWidgetWeakReference.get().imgView.setImageBitmap(traceImage);
                tripReportWidgetWeakReference.get().imgView.setPadding(0, 0, 0, 0);
                tripReportWidgetWeakReference.get().txtInfo.setVisibility(View.GONE);

                tripReportWidgetWeakReference.get().trip_details.setVisibility(View.VISIBLE);

                tripReportWidgetWeakReference.get().date.setVisibility(View.GONE);

                tripReportWidgetWeakReference.get().date_sep.setVisibility(View.GONE);

                tripReportWidgetWeakReference.get().text_sep.setVisibility(View.VISIBLE);

                // Time row icon, drawn as the glyph "H" at 20dp.
                TextDrawable bestTimeTextDrawable = new TextDrawable(CobraAppLib_.context);
                bestTimeTextDrawable.setText("H");
                bestTimeTextDrawable.setTextColor(appConfig.getPrimaryColor());
                bestTimeTextDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                if (iconsTypeface != null) {
                    bestTimeTextDrawable.setTypeface(iconsTypeface);
                } else {
                    Logger.debug("icons font is null!");
                }

                TextDrawable distanceTextDrawable = new TextDrawable(CobraAppLib_.context);
                // The distance row icon is "n" for incomplete trips and "B" for complete ones.
                distanceTextDrawable.setText(tripReportWidgetWeakReference.get().trip.isIncomplete() ? "n" : "B");
                distanceTextDrawable.setTextColor(appConfig.getPrimaryColor());
                distanceTextDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                if (iconsTypeface != null) {
                    distanceTextDrawable.setTypeface(iconsTypeface);
                } else {
                    Logger.debug("icons font is null!");
                }

                // Incomplete trips have no duration yet, so the start date and time appear in its
                // place.
                if (tripReportWidgetWeakReference.get().trip.isIncomplete()) {

                    tripReportWidgetWeakReference.get().trip_time.setText(Utils.formatDateTime(tripReportWidgetWeakReference.get().trip.getStartDate(), false));

                } else {

                    tripReportWidgetWeakReference.get().trip_time.setText(tripReportWidgetWeakReference.get().trip.getTripDurationString(false));

                }
                tripReportWidgetWeakReference.get().trip_time.setTextColor(appConfig.getDefaultTextColor());
                tripReportWidgetWeakReference.get().trip_time.setCompoundDrawablesWithIntrinsicBounds(bestTimeTextDrawable, null, null, null);

                // DISTANCE

                String units = Prefs.getAppPrefs().getDistanceUnits();

                // Incomplete trips hide the distance. Otherwise the raw value is scaled by 0.1 for
                // Km or divided by 16.1 for Miles; for example, 250 gives 25.0 Km or 15.5 Miles.
                if (tripReportWidgetWeakReference.get().trip.isIncomplete()) {
                    tripReportWidgetWeakReference.get().trip_distance.setVisibility(View.GONE);
                } else {
                    if ("Km".equals(units)) {
                        tripReportWidgetWeakReference.get().trip_distance.setText(String.format("%.1f %s", tripReportWidgetWeakReference.get().trip.getDistance() * 0.1f, "Km"));
                    } else {
                        tripReportWidgetWeakReference.get().trip_distance.setText(String.format("%.1f %s", tripReportWidgetWeakReference.get().trip.getDistance() / 16.1f, "Miles"));
                    }

                    tripReportWidgetWeakReference.get().trip_distance.setVisibility(View.VISIBLE);
                    tripReportWidgetWeakReference.get().trip_distance.setTextColor(appConfig.getDefaultTextColor());
                    tripReportWidgetWeakReference.get().trip_distance.setCompoundDrawablesWithIntrinsicBounds(distanceTextDrawable, null, null, null);
                }
            } else {//no trip
                // A null bitmap, whatever its cause, shows the no-trip text and layout.
                tripReportWidgetWeakReference.get().txtInfo.setText(R.string.tripreport_no_trips_widget);
                showViewsWhenNoTrips();
            }
        }
    }
}
