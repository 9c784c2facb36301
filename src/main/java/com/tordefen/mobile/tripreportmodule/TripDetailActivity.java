/*
 * Shows one trip's details: a summary panel with date, duration, distance, speeds, addresses and
 * KPI score dots, plus a map that draws the route. The Trip comes serialized in the launching
 * intent. initViews fills the panel and requests the map, and onMapReady then places the camera
 * and starts one of two loaders, chosen by the snapToRoad flag. loadTripRoads fetches the raw trip
 * points and passes them to drawRoadsLines. loadTripRoadsSnapped samples those points, snaps them
 * through the Google Roads API, caches the result and draws it with drawRoadsLinesSnapped. Both
 * paths share the tripDetails and tripMapEvents fields, which also feed the optional event
 * overlay, and both fall back to a no-data dialog that closes the activity; three AsyncTask
 * classes draw a route from a directions document built by GMapV2Direction.
 */
package com.tordefen.mobile.tripreportmodule;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.KPI;
import com.tordefen.mobile.cobraserverlibrary.models.OverallScore;
import com.tordefen.mobile.cobraserverlibrary.models.Trip;
import com.tordefen.mobile.cobraserverlibrary.models.TripEvent;
import com.tordefen.mobile.drivingbehaviourmodule.DotsView;
import com.tordefen.mobile.shared.logger.Logger;
import com.tordefen.mobile.tripreportmodule.helpers.DirectionResult;
import com.tordefen.mobile.tripreportmodule.helpers.GMapV2Direction;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.maps.android.SphericalUtil;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Implements OnMapReadyCallback so that getMapAsync in initViews calls back onMapReady. All route
 * loading starts there, so no route is drawn before the map exists.
 */
public class TripDetailActivity extends CobraBaseActivity implements OnMapReadyCallback {

    /**
     * Value passed to the no-details alert dialog. onActivityResult treats a result with this
     * request code as the dialog being closed and finishes the activity.
     */
    public static final int NO_DATA_DISMISSED = 1000;
    Toolbar toolbar;
    TextView trip_date;
    TextView duration_label;
    TextView duration_value;
    TextView speed_label;
    TextView speed_value;
    TextView distance_label;
    TextView distance_value;
    TextView average_speed_label;
    TextView average_speed_value;
    /**
     * Trip passed by the caller under TRIPSREPORT_INTENT_KEY. Nearly every method reads it without
     * a null check, so the activity needs it in its extras.
     */
    private Trip trip;
    protected GoogleMap map;
    RelativeLayout footer_header;
    ImageView clock_icon;
    ImageView map_icon;
    ImageView speed_icon;
    ImageView flag_icon;
    ImageView pin_icon;
    TextView kpi_score;
    TextView kpi_label;
    TextView kpi_image;
    TextView start_address;
    TextView start_time;
    TextView stop_address;
    TextView stop_time;
    LinearLayout speed_layout;
    View speed_separator;
    private ShareActionProvider mShareActionProvider;
    /**
     * Chooses the loader: true runs loadTripRoadsSnapped, false runs loadTripRoads. It is read
     * from the SNAP_TO_ROADS2 preference in onCreate, and the toolbar menu item flips it and saves
     * it.
     */
    private boolean snapToRoad = false;
    /**
     * Set only by configureMapEvents, from the selected state of btEventMap. drawRoadsLines reads
     * it to switch the track colour, and both drawing methods to draw the map events on top.
     */
    private boolean showEventMap = false;
    /**
     * Date-only pattern. The loaders declare their own local sdf with a UTC timestamp pattern and
     * use that one for requests.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The pattern ends in a literal 'Z', so getMonthDates sets UTC on this formatter and sends
     * the bounds of the month in the device's zone as UTC instants.
     */
    private SimpleDateFormat sdftracks = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * Trip points from the last load, in trip order. Either loader fills it, and drawRoadsLines
     * and drawContinuousEvent read it, so each new load replaces the data that later drawing uses.
     */
    private List<TripEvent> tripDetails;
    /**
     * Event overlay data, taken from the SMI trip-details reply or from the trem_ cache file. When
     * it is null or empty, configureMapEvents hides the event map button.
     */
    private JSONArray tripMapEvents;
    /**
     * Taken from the intent extras under ccn and sent as the first argument of the SMI
     * trip-details requests.
     */
    private String ccn;
    FloatingActionButton button_car;
    Button btEventMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to true, so the snapped path runs when no value has been saved.
        snapToRoad = Prefs.getAppPrefs().getBoolean("SNAP_TO_ROADS2", true);
    }

    /**
     * Fills the summary panel and wires up the toolbar, map, sliding panel and buttons. View
     * fields such as duration_label, clock_icon and footer_header are used without null checks, so
     * they must be bound before this runs. trip must also be present in the extras, because its
     * start date is read unconditionally.
     */
    public void initViews() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            trip = (Trip) extras.getSerializable("TRIPSREPORT_INTENT_KEY");
            ccn = extras.getString("ccn");
        }

        if (toolbar != null) {
            // Above JELLY_BEAN_MR2 and in portrait, the toolbar is made 84dp tall with 24dp of top
            // padding, so its content sits in the lower 60dp.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && !isLandscape()) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(toolbar.getLayoutParams());
                layoutParams.height = Utils.dpToPx(84, getResources());
                toolbar.setLayoutParams(layoutParams);
                toolbar.setPadding(0, Utils.dpToPx(24, getResources()), 0, 0);
            }
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });


            // The navigation button is found as the toolbar's ImageButton child, so this loop must
            // run after setDisplayHomeAsUpEnabled has created it. Its image is replaced by a white
            // glyph from the icon font, tinted white with a MULTIPLY filter.
            for (int i = 0; i < toolbar.getChildCount(); ++i) {
                View child = toolbar.getChildAt(i);
                // changing navigation icon's color
                if (child instanceof ImageButton) {
                    final Typeface iconsfont = appLib.getAppIconsFont();
                    final TextDrawable drawable = new TextDrawable(this);
                    drawable.setText("D");
                    drawable.setTextColor(getResources().getColor(R.color.white));
                    drawable.setTypeface(iconsfont);
                    drawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
                    ImageButton btn = (ImageButton) child;
                    btn.setImageDrawable(drawable);
                    btn.getDrawable().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY));
                }
            }

        }

        // getMapAsync returns at once and onMapReady runs later on the main thread. map stays null
        // until then, and drawRoadsLines returns early while it is null.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        if (btEventMap != null) {
            btEventMap.setTypeface(appLib.getAppIconsFont());
            btEventMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection is toggled first because configureMapEvents reads isSelected
                    // to set showEventMap. The whole route is then reloaded and redrawn, since
                    // every draw clears the map.
                    btEventMap.setSelected(!btEventMap.isSelected());
                    showDefaultProgressDialog(0, null);
                    if (snapToRoad)
                        loadTripRoadsSnapped();
                    else
                        loadTripRoads();
                }
            });
        }

        // This line is null-safe, but the lines below read trip directly. An incomplete trip hides
        // the speed rows, shows placeholder text for distance, uses the current time as the stop
        // time and switches the pin glyph.
        boolean incomplete = trip != null && trip.isIncomplete();

        duration_label.setTextColor(getResources().getColor(R.color.grey));
        speed_label.setTextColor(getResources().getColor(R.color.grey));
        distance_label.setTextColor(getResources().getColor(R.color.grey));
        average_speed_label.setTextColor(getResources().getColor(R.color.grey));


        // Each summary icon is a TextDrawable that renders one glyph of the app icon font in the
        // primary colour, sized from trip_list_icon_size.
        TextDrawable drawable;
        drawable = new TextDrawable(this);
        drawable.setText("Q");
        drawable.setTextColor(appConfig().getPrimaryColor());
        drawable.setTypeface(appLib.getAppIconsFont());
        drawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.trip_list_icon_size));
        clock_icon.setImageDrawable(drawable);

        drawable = new TextDrawable(this);
        drawable.setText("M");
        drawable.setTextColor(appConfig().getPrimaryColor());
        drawable.setTypeface(appLib.getAppIconsFont());
        drawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.trip_list_icon_size));
        map_icon.setImageDrawable(drawable);

        drawable = new TextDrawable(this);
        drawable.setText("O");
        drawable.setTextColor(appConfig().getPrimaryColor());
        drawable.setTypeface(appLib.getAppIconsFont());
        drawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.trip_list_icon_size));
        speed_icon.setImageDrawable(drawable);

        drawable = new TextDrawable(this);
        drawable.setText("P");
        drawable.setTextColor(appConfig().getPrimaryColor());
        drawable.setTypeface(appLib.getAppIconsFont());
        drawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.trip_list_icon_size));
        flag_icon.setImageDrawable(drawable);

        drawable = new TextDrawable(this);
        drawable.setText(incomplete ? "2" : ";");
        drawable.setTextColor(appConfig().getPrimaryColor());
        drawable.setTypeface(appLib.getAppIconsFont());
        drawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.trip_list_icon_size));
        pin_icon.setImageDrawable(drawable);

        footer_header.setBackgroundColor(appConfig().getPrimaryColor());

        // The 24h preference gives HH:mm:ss. Any other value falls back to the 12-hour pattern
        // with an AM/PM marker.
        String format;
        if ("24h".equals(Prefs.getAppPrefs().getTimeFormat())) {
            format = "EEE, MMM d, " + "HH:mm:ss";
        } else {
            format = "EEE, MMM d, hh:mm:ss" + " a";
        }

        SimpleDateFormat sdfdate = new SimpleDateFormat(format);
        // The start date is formatted in the device's default time zone.
        trip_date.setText(sdfdate.format(trip.getStartDate()));
        trip_date.setTextColor(appConfig().getPrimaryTextColor());


        duration_value.setText(trip.getTripDurationString(true));

        // Distance and average speed use the same scale. The Km branch multiplies by 0.1, and
        // dividing by 16.1 equals multiplying by 0.1 and then dividing by 1.61. Top speed is left
        // as it is for Km and only divided by 1.61 for miles. Example: distance 153 gives 15.3 km
        // or about 9.5 mi, and top speed 100 gives 100 km/h or about 62.1 mph.
        String distanceUnits = Prefs.getAppPrefs().getDistanceUnits();
        double distance;
        double topSpeed;
        double averageSpeed;
        String speedUnits;
        if ("Km".equals(distanceUnits)) {
            distance = trip.getDistance() * 0.1;
            topSpeed = trip.getTopSpeed();
            averageSpeed = trip.getAverageSpeed() * 0.1f;
            speedUnits = "km/h";
        } else {
            distance = trip.getDistance() / 16.1;
            topSpeed = trip.getTopSpeed() / 1.61;
            averageSpeed = trip.getAverageSpeed() / 16.1;
            speedUnits = "mph";
        }

        // The unit after the number is the preference string itself, so any value other than Km
        // appears with mile-based numbers under its own label.
        distance_value.setText(incomplete ? getString(R.string.tripreport_incomplete_trip) : String.format("%.1f %s", distance, distanceUnits));

        // A null or empty address shows the unknown_address text.
        if (trip.getStartAddress() != null && trip.getStartAddress().length() > 0)
            start_address.setText(trip.getStartAddress());
        else
            start_address.setText(R.string.unknown_address);

        start_time.setText(Utils.formatTime(trip.getStartDate(), true));

        if (trip.getStopAddress() != null && trip.getStopAddress().length() > 0)
            stop_address.setText(trip.getStopAddress());
        else
            stop_address.setText(R.string.unknown_address);

        // An incomplete trip has no stop time yet, so the current time is shown instead.
        if (incomplete)
            stop_time.setText(Utils.formatTime(Calendar.getInstance().getTime(), true));
        else
            stop_time.setText(Utils.formatTime(trip.getStopDate(), true));

        // The separator and speed layout are optional in the layout, hence the null checks.
        if (speed_separator != null)
            speed_separator.setVisibility(incomplete ? View.GONE : View.VISIBLE);
        if (speed_layout != null)
            speed_layout.setVisibility(incomplete ? View.GONE : View.VISIBLE);

        if (!incomplete) {
            speed_value.setText(String.format("%.1f %s", topSpeed, speedUnits));
            // A negative average speed is shown as a dash instead of a number.
            if (averageSpeed >= 0)
                average_speed_value.setText(String.format("%.1f %s", averageSpeed, speedUnits));
            else
                average_speed_value.setText("-");
        }

        LinearLayout list = (LinearLayout) findViewById(R.id.list);
        List<KPI> listItems = trip.getKpis();
        OverallScore overallScore = trip.getOverallScore();

        // No KPI rows are built when the trip has no KPI list or when appType is 2.
        final int kpiCount = listItems != null && appConfig().appType != AppConfiguration.APP_TYPE_BIKE ? listItems.size() : 0;

        for (int i = 0; i < kpiCount; ++i) {


            final KPI item = listItems.get(i);

            // A null entry, or one without a code, stops the whole loop, so later KPIs are not
            // shown either.
            if (item == null || item.getCode() == null) {
                break;
            }

            // These three codes are left out of the per-KPI list.
            if (item.getCode().equals("OV01") || item.getCode().equals("OVHZ") || item.getCode().equals("TF01"))
                continue;

            // Each KPI row spans the full width, with a 5 px bottom margin.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 5);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated without a parent and gets its layout params when it is added to
            // the list.
            View v = inflater.inflate(R.layout.kpi_list_item, null);

            TextView kpi_label;
            TextView kpi_txt_rating;
            DotsView kpi_dots;

            // Dot size in dp: 7 normally and 10 in landscape, converted to pixels with dpToPx
            // before use.
            int dotsPadding = 7;

            if (isLandscape())
                dotsPadding = 10;

            // A score description picks 1 to 5 dots by name, ignoring case. An unknown description
            // leaves 0.
            int nStars = 0;
            String scoreDesc = item.getScoreDesc();
            if (scoreDesc != null) {
                if ("VERY_POOR".equalsIgnoreCase(scoreDesc)) {
                    nStars = 1;
                } else if ("POOR".equalsIgnoreCase(scoreDesc)) {
                    nStars = 2;
                } else if ("GOOD".equalsIgnoreCase(scoreDesc)) {
                    nStars = 3;
                } else if ("VERY_GOOD".equalsIgnoreCase(scoreDesc)) {
                    nStars = 4;
                } else if ("EXCELLENT".equalsIgnoreCase(scoreDesc)) {
                    nStars = 5;
                }
            } else {
                // Without a description, the value is scaled into six bands and floored, then
                // capped at 5. Example: value 70 of max 100 gives floor(4.2) = 4 dots, value 100
                // gives 6, capped to 5, and a max of 0 or less leaves 0.
                if (item.getMaxScore() > 0)
                    nStars = (int) Math.floor(((double) item.getValue() * 6 / (double) item.getMaxScore()));

                if (nStars > 5)
                    nStars = 5;
            }

            kpi_label = (TextView) v.findViewById(R.id.kpi_label);
            kpi_txt_rating = (TextView) v.findViewById(R.id.kpi_txt_rating);
            kpi_dots = (DotsView) v.findViewById(R.id.kpi_dots);


            // The dots always show 5 slots: the first nStars are filled in the primary colour and
            // the rest in light grey.
            kpi_dots.setMaxScore(5);
            kpi_dots.setScore(nStars);
            kpi_dots.setDoneColor(appConfig().getPrimaryColor());
            kpi_dots.setDefaultColor(Color.LTGRAY);
            kpi_dots.setDotSize(Utils.dpToPx(dotsPadding, getResources()));


            // Prefers a localized string named after the KPI code. When none is found (null, or
            // the code itself comes back), the name from the server is used.
            String label = Utils.getString(this, item.getCode());
            if (label == null || item.getCode().equals(label)) {
                label = item.getName();
            }


            kpi_label.setText(label);
            list.addView(v, params);
        }

        // The overall score uses the kpi_label field, not the per-row local of the same name. It
        // is shown as score/max only when max is non-zero; otherwise the three overall views are
        // hidden.
        if (overallScore != null) {
            if (overallScore.getMaxScore() != 0) {
                String label = Utils.getString(this, "driving_overall_score_title");
                kpi_label.setText(label);
                kpi_score.setText(overallScore.getScore() + "/" + overallScore.getMaxScore());
            } else {
                kpi_label.setVisibility(View.GONE);
                kpi_score.setVisibility(View.GONE);
                kpi_image.setVisibility(View.GONE);
            }
        } else {
            kpi_label.setVisibility(View.GONE);
            kpi_score.setVisibility(View.GONE);
            kpi_image.setVisibility(View.GONE);
        }

        // Tablet landscape keeps a fixed layout with a coloured toolbar. Every other configuration
        // uses the sliding panel wired below.
        if (isTablet() && isLandscape()) {
            final TextDrawable iconDrawable = new TextDrawable(this);
            iconDrawable.setText("d");
            iconDrawable.setTextColor(getResources().getColor(R.color.white));
            iconDrawable.setTypeface(appLib.getAppIconsFont());
            toolbar.setBackgroundColor(appConfig().getPrimaryColor());

            button_car.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryColor()));

            duration_value.setTextColor(getResources().getColor(R.color.text_grey));
            distance_value.setTextColor(getResources().getColor(R.color.text_grey));
            speed_value.setTextColor(getResources().getColor(R.color.black));
            average_speed_value.setTextColor(getResources().getColor(R.color.black));


        } else {
            // On phones or in portrait, a white floating button with a primary-coloured glyph
            // toggles the sliding panel.
            button_car.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));


            final TextDrawable iconDrawable = new TextDrawable(this);
            iconDrawable.setText("d");
            iconDrawable.setTextColor(appConfig().getPrimaryColor());
            iconDrawable.setTypeface(appLib.getAppIconsFont());
            button_car.setImageDrawable(iconDrawable);


            SlidingUpPanelLayout layout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

            // Dragging is off while the panel is collapsed, so gestures reach the map. The
            // listener below turns it on only in the EXPANDED state and off again in COLLAPSED.
            layout.setTouchEnabled(false);

            layout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {

                }

                @Override
                public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                    switch (newState) {
                        case EXPANDED:
                            layout.setTouchEnabled(true);
                            break;
                        case COLLAPSED:
                            layout.setTouchEnabled(false);
                            break;
                    }
                }
            });

            // Shared by the footer header and the floating button. Any state other than COLLAPSED
            // collapses the panel; otherwise the panel expands. Touch is set to match the new
            // state each time.
            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlidingUpPanelLayout layout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
                    RelativeLayout footer = (RelativeLayout) findViewById(R.id.footer_header_container);
                    if (layout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        layout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        layout.setTouchEnabled(false);
                    } else {
                        layout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                        layout.setTouchEnabled(true);
                    }
                }
            };

            footer_header.setOnClickListener(listener);
            button_car.setOnClickListener(listener);

            // While the panel is open, a touch on the map cover collapses it and is consumed by
            // returning true, so the map does not also react. When the panel is collapsed, the
            // touch passes through.
            findViewById(R.id.mapCover).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    SlidingUpPanelLayout layout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
                    if (layout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        layout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        layout.setTouchEnabled(false);
                        return true;
                    }
                    return false;
                }
            });

        }
    }

    /**
     * Starts route loading as soon as the map exists. The first camera position is the midpoint of
     * start and stop at zoom 12; for example, latitudes 45.0 and 45.2 give 45.1. The drawing
     * methods later move the camera to fit the drawn route.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);

        this.map = googleMap;
        this.map.getUiSettings().setAllGesturesEnabled(true);

        double center_lat = (trip.getStartLatitude() + trip.getStopLatitude()) / 2;
        double center_lon = (trip.getStartLongitude() + trip.getStopLongitude()) / 2;

        this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(center_lat, center_lon), 12));

        // The drawing methods or the loaders' error paths dismiss this progress dialog.
        showDefaultProgressDialog(0, null);
        if (snapToRoad)
            loadTripRoadsSnapped();
        else
            loadTripRoads();

    }

    /**
     * Builds the alert with NO_DATA_DISMISSED and the tag no_details_dialog. onActivityResult
     * checks for that value and finishes the activity.
     */
    public void showNoTripDetailsMessage() {

        CobraDialogFragment.buildAlertDialog(
                null,
                NO_DATA_DISMISSED,
                getString(R.string.info),
                getString(R.string.no_trip_details_available),
                true,
                "Close")
                .show(getSupportFragmentManager(), "no_details_dialog");
    }

    /**
     * NO_DATA_DISMISSED finishes the activity and removes the no_details_dialog fragment. Every
     * other request code goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == NO_DATA_DISMISSED) {
            finish();
            dismissDialog(null, "no_details_dialog");
            return;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Returns the first and last instants of the month that contains date. The end is found by
     * moving to day 1, adding one month and stepping back one day, which works for any month
     * length, leap Februaries included. Example: any day of a 30-day month gives day 1 at
     * 00:00:00.000 and day 30 at 23:59:59.999.
     */
    public String[] getMonthDates(Date date) {
        GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        GregorianCalendar calendarEnd = (GregorianCalendar) GregorianCalendar.getInstance();
        calendarEnd.setTime(date);

        calendarEnd.set(Calendar.DAY_OF_MONTH, 1);
        calendarEnd.add(Calendar.MONTH, 1);
        calendarEnd.add(Calendar.DAY_OF_MONTH, -1);

        calendarEnd.set(Calendar.HOUR_OF_DAY, 23);
        calendarEnd.set(Calendar.MINUTE, 59);
        calendarEnd.set(Calendar.SECOND, 59);
        calendarEnd.set(Calendar.MILLISECOND, 999);

        // Both bounds are formatted with the sdftracks pattern.
        sdftracks.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new String[]{sdftracks.format(calendar.getTime()), sdftracks.format(calendarEnd.getTime())};
    }

    /**
     * Loads raw trip points into tripDetails, then sets up the event button and draws. SMI
     * accounts outside demo mode use the SMI trip-details call, or the trip's own events when the
     * trip is incomplete; all other accounts use getTripDetails for the device. Errors are logged
     * and drawing still runs, so missing data ends in the no-details dialog.
     */
    public void loadTripRoads() {

        // Nothing is loaded or drawn without a current contract or a trip.
        if (getCurrentContract() == null || trip == null) {
            return;
        }

        File file = new File(getCacheDir(), "trd_" + getCurrentContract().deviceId +
                "_" + trip.getTripId() + ".dat");
        try {

            if (appLib.getServerLib().getUser().getSmiAccount() && !appLib.getServerLib().isDemoMode()) {
                // An incomplete trip uses the events already held by the Trip object, with no
                // server request.
                if (trip.isIncomplete()) {
                    tripDetails = trip.getTripEvents();
                } else {
                    // The request window is the whole month of the trip start. With useStatAPI,
                    // the start bound is replaced by the exact trip start formatted in UTC.
                    String dates[] = getMonthDates(trip.getStartDate());
                    if (CobraServerLibrary.getInstance().useStatAPI) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        dates[0] = sdf.format(trip.getStartDate());
                    }
                    HashMap<String, Object> data = appLib.getServerLib().getSMITripDetailsHertz(ccn, Prefs.getAppPrefs().getAppLanguage(), dates[0], dates[1], (int) trip.getTripId(), 1);
                    if (data != null) {
                        if (data.containsKey("tripevents"))
                            tripDetails = (List<TripEvent>) data.get("tripevents");
                        if (data.containsKey("mapevents"))
                            tripMapEvents = (JSONArray) data.get("mapevents");
                    }
                    // If the first request returns no events, it is repeated with 60 as the last
                    // argument instead of 1. Any keys present in that reply replace the values of
                    // both fields.
                    if (tripDetails == null || tripDetails.isEmpty()) {
                        data = appLib.getServerLib().getSMITripDetailsHertz(ccn, Prefs.getAppPrefs().getAppLanguage(), dates[0], dates[1], (int) trip.getTripId(), 60);
                        if (data != null) {
                            if (data.containsKey("tripevents"))
                                tripDetails = (List<TripEvent>) data.get("tripevents");
                            if (data.containsKey("mapevents"))
                                tripMapEvents = (JSONArray) data.get("mapevents");
                        }
                    }
                }
            } else {
                // Non-SMI accounts and demo mode fetch by device id, whether or not the trip is
                // incomplete.
                tripDetails = appLib.getServerLib().getTripDetails(getCurrentContract().deviceId, (int) trip.getTripId());
            }
        } catch (Exception ex) {
            System.out.println("Error getting roads data:" + ex);
            com.tordefen.mobile.shared.logger.Logger.debug("TripDetailActivity", "Error loading trip data", ex);
            dismissDefaultProgressDialog();
        }

        // Runs even after an exception, so the button and the track reflect whatever data was
        // loaded.
        configureMapEvents();

        drawRoadsLines(trip.isIncomplete());
    }

    /**
     * Hides btEventMap when there are no map events. Otherwise it shows the button and sets
     * showEventMap from its selected state, colouring it primary when on and light grey when off.
     */
    public void configureMapEvents() {
        if (btEventMap != null) {
            if (tripMapEvents == null || tripMapEvents.length() <= 0) {
                btEventMap.setVisibility(View.GONE);
            } else {
                btEventMap.setVisibility(View.VISIBLE);
                if (btEventMap.isSelected()) {
                    showEventMap = true;
                    btEventMap.setTextColor(appConfig().getPrimaryColor());
                } else {
                    btEventMap.setTextColor(Color.LTGRAY);
                    showEventMap = false;
                }
            }
        }
    }

    /**
     * Draws each entry of tripMapEvents according to its eventType, ignoring case. Overspeeding
     * and speeding types become a line with a marker, the four other known types become single
     * markers, and any other type is skipped. It is called only when showEventMap is true, which
     * configureMapEvents sets only for a non-empty tripMapEvents.
     */
    public void drawMapEvents() {
        for (int i = 0; i < tripMapEvents.length(); ++i) {
            JSONObject object = tripMapEvents.optJSONObject(i);
            String eventType = object.optString("eventType");
            if ("Overspeeding Events".equalsIgnoreCase(eventType) ||
                    "Overspeeding 20".equalsIgnoreCase(eventType) ||
                    "Overspeeding 50".equalsIgnoreCase(eventType)) {
                // Draw line from start to stop
                drawContinuousEvent("9", object);
            } else if ("Speeding Events".equalsIgnoreCase(eventType)) {
                drawContinuousEvent("9", object);
            } else if ("Lateral Movement Events".equalsIgnoreCase(eventType)) {
                drawPuntualEvent("+", object);
            } else if ("Hard Braking Events".equalsIgnoreCase(eventType)) {
                drawPuntualEvent("0", object);
            } else if ("Abrupt Cornering Events".equalsIgnoreCase(eventType)) {
                drawPuntualEvent("6", object);
            } else if ("Hard Acceleration Events".equalsIgnoreCase(eventType)) {
                drawPuntualEvent("(", object);
            }
        }
    }

    /**
     * Places one marker at the event start. The end coordinates are read only so that events with
     * any coordinate of exactly 0 can be rejected.
     */
    public void drawPuntualEvent(String iconChar, JSONObject event) {
        double startLat = event.optDouble("startLatitude");
        double startLng = event.optDouble("startLongitude");
        double stopLat = event.optDouble("endLatitude");
        double stopLng = event.optDouble("endLongitude");

        if (startLat == 0 || startLng == 0 || stopLat == 0 || stopLng == 0)
            return;

        // The marker is anchored at the start position; the end is not used for placement.
        LatLng position = new LatLng(startLat, startLng);

        final TextDrawable drawable = new TextDrawable(this);
        drawable.setText(iconChar);
        drawable.setTextColor(getResources().getColor(R.color.event_map_event_color));
        drawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
        drawable.setTypeface(appLib.getAppIconsFont());
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        // Width and height are clamped to at least 1 px, because Bitmap.createBitmap rejects zero
        // sizes.
        width = width > 0 ? width : 1;
        height = height > 0 ? height : 1;

        // The bitmap is 10 px taller than the glyph, and the glyph is drawn starting 10 px down.
        // With anchor (0.5, 1), the marker's bottom centre sits on the position.
        final Bitmap bitmap = Bitmap.createBitmap(width, height + 10, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 10, canvas.getWidth(), canvas.getHeight() + 10);
        drawable.draw(canvas);

        map.addMarker(new MarkerOptions()
                .anchor(0.5f, 1f)
                .position(position)
                .title(event.optString("eventType"))
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));

    }

    /**
     * Draws the event as a 14 px line plus a marker at its start. Events with any coordinate of
     * exactly 0 are skipped.
     */
    public void drawContinuousEvent(String iconChar, JSONObject event) {
        double startLat = event.optDouble("startLatitude", 0);
        double startLng = event.optDouble("startLongitude", 0);
        double stopLat = event.optDouble("endLatitude", 0);
        double stopLng = event.optDouble("endLongitude", 0);

        if (startLat == 0 || startLng == 0 || stopLat == 0 || stopLng == 0)
            return;

        PolylineOptions polylineOptions = new PolylineOptions()
                .width(14)
                .color(getResources().getColor(R.color.event_map_event_color));

        LatLng startPos = new LatLng(startLat, startLng);
        LatLng stopPos = new LatLng(stopLat, stopLng);

        // Looks for recorded points whose coordinates exactly equal the event's start and end. If
        // a coordinate repeats, the last match wins.
        int startIndex = -1;
        int stopIndex = -1;

        // tripDetails is null when the snapped route came from the cache.
        for (TripEvent tripDetail : tripDetails != null ? tripDetails : new ArrayList<TripEvent>()) {
            if (tripDetail.getLatitude() == startLat && tripDetail.getLongitude() == startLng) {
                startIndex = tripDetail.getTripIndex();
            }
            if (tripDetail.getLatitude() == stopLat && tripDetail.getLongitude() == stopLng) {
                stopIndex = tripDetail.getTripIndex();
            }
        }

        // When both ends are found, their trip indexes are used directly as positions in
        // tripDetails, and every point between them is added, so the line follows the recorded
        // path. Otherwise a straight segment joins start and end.
        if (startIndex >= 0 && stopIndex >= 0) {
            for (int j = startIndex; j <= stopIndex; ++j) {
                TripEvent tripDetail = tripDetails.get(j);
                polylineOptions.add(new LatLng(tripDetail.getLatitude(), tripDetail.getLongitude()));
            }
        } else {
            polylineOptions.add(startPos);
            polylineOptions.add(stopPos);
        }

        // Same glyph-to-bitmap steps and bottom-centre anchor as drawPuntualEvent.
        final TextDrawable drawable = new TextDrawable(this);
        drawable.setText(iconChar);
        drawable.setTextColor(getResources().getColor(R.color.event_map_event_color));
        drawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
        drawable.setTypeface(appLib.getAppIconsFont());
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        width = width > 0 ? width : 1;
        height = height > 0 ? height : 1;

        final Bitmap bitmap = Bitmap.createBitmap(width, height + 10, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 10, canvas.getWidth(), canvas.getHeight() + 10);
        drawable.draw(canvas);

        map.addMarker(new MarkerOptions()
                .anchor(0.5f, 1f)
                .position(startPos)
                .title(event.optString("eventType"))
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
        map.addPolyline(polylineOptions);
    }

    /**
     * Redraws the raw track from tripDetails. It clears the map, adds one polyline through every
     * point with non-zero coordinates (dashed when incomplete), adds start and end markers and,
     * when enabled, the event overlay, then fits the camera to the points with 100dp padding.
     * Empty data or any exception shows the no-details dialog instead.
     */
    public void drawRoadsLines(boolean incomplete) {
        // Skips drawing while the activity is finishing or before onMapReady has set map.
        if (isFinishing() || map == null)
            return;

        // Clearing removes the previous track, markers and event overlay, so each reload starts
        // from an empty map.
        map.clear();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // The track uses event_map_track_color instead of the primary colour while the event
        // overlay is on.
        int trackColor = appConfig().getPrimaryColor();

        if (showEventMap) {
            trackColor = getResources().getColor(R.color.event_map_track_color);
        }
        try {
            if (tripDetails == null || tripDetails.size() == 0) {
                showNoTripDetailsMessage();
                return;
            }

            PolylineOptions polylineOptions = new PolylineOptions().width(10).color(trackColor);
            if (incomplete) {
                // Incomplete trips get a dashed pattern of 20 px dashes and 20 px gaps.
                polylineOptions.pattern(Arrays.asList(new Dash(20), new Gap(20)));
            }

            LatLng position;
            for (int i = 0; i < tripDetails.size(); ++i) {

                TripEvent tripDetail = tripDetails.get(i);

                // Points with a latitude or longitude of exactly 0 are left out of the line and
                // the bounds. If the first or last point is such a point, its marker is not drawn.
                if (tripDetail.getLatitude() != 0 && tripDetail.getLongitude() != 0) {
                    position = new LatLng(tripDetail.getLatitude(), tripDetail.getLongitude());
                    polylineOptions.add(position);
                    builder.include(position);

                    // The start marker is drawn only at index 0, and only when the trip reports
                    // its start position as good for the map.
                    if (i == 0) {
                        if (trip.getStartPositionGoodForMap()) {
                            final TextDrawable drawable = new TextDrawable(this);
                            drawable.setText("[");
                            drawable.setTextColor(trackColor);
                            drawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
                            drawable.setTypeface(appLib.getAppIconsFont());
                            int width = drawable.getIntrinsicWidth();
                            int height = drawable.getIntrinsicHeight();

                            width = width > 0 ? width : 1;
                            height = height > 0 ? height : 1;

                            // The glyph is drawn 20 px down in a bitmap 20 px taller than it. The
                            // start anchor (0.5, 0.5) centres the bitmap on the point; the end
                            // marker uses (0.2, 0.8).
                            final Bitmap bitmap = Bitmap.createBitmap(width, height + 20, Bitmap.Config.ARGB_8888);

                            Canvas canvas = new Canvas(bitmap);
                            drawable.setBounds(0, 20, canvas.getWidth(), canvas.getHeight() + 20);
                            drawable.draw(canvas);

                            map.addMarker(new MarkerOptions()
                                    .anchor(0.5f, 0.5f)
                                    .position(position)
                                    .title("Start")
                                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
                        }
                    } else if (i == tripDetails.size() - 1 && (trip.getStopPositionGoodForMap() || trip.isIncomplete())) {
                        // The end marker is drawn at the last point when the stop position is good
                        // for the map or the trip is still incomplete, and the glyph changes for
                        // incomplete trips.
                        final TextDrawable drawable = new TextDrawable(this);
                        drawable.setText(trip.isIncomplete() ? "2" : ";");
                        drawable.setTextColor(trackColor);
                        drawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
                        drawable.setTypeface(appLib.getAppIconsFont());
                        int width = drawable.getIntrinsicWidth();
                        int height = drawable.getIntrinsicHeight();

                        width = width > 0 ? width : 1;
                        height = height > 0 ? height : 1;

                        final Bitmap bitmap = Bitmap.createBitmap(width, height + 20, Bitmap.Config.ARGB_8888);

                        Canvas canvas = new Canvas(bitmap);
                        drawable.setBounds(0, 20, canvas.getWidth(), canvas.getHeight() + 20);
                        drawable.draw(canvas);

                        map.addMarker(new MarkerOptions()
                                .anchor(0.2f, 0.8f)
                                .position(position)
                                .title("End")
                                .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));

                    }
                }
            }

            map.addPolyline(polylineOptions);

            // Events are drawn after the track polyline has been added.
            if (showEventMap) {
                drawMapEvents();
            }
        } catch (Exception ex) {
            Logger.error("MCC", ex, "Error");

            showNoTripDetailsMessage();
            return;
        }

        // Reached only on success; the bounds cover every point added above.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), Utils.dpToPx(100, getResources()));
        map.animateCamera(cameraUpdate);

        dismissDefaultProgressDialog();
    }

    /**
     * Snap-to-road path. It uses cached snapped points and map events when present. Otherwise it
     * loads trip points, samples at most 300 of them, snaps them through the Roads API in batches
     * of up to 100, caches the result and draws it. The cache files, keyed by device id and trip
     * id, are set only when a contract with a device id exists.
     */
    public void loadTripRoadsSnapped() {

        File fileRoads = null;
        File fileMapEvents = null;

        if (getCurrentContract() != null && getCurrentContract().deviceId != null) {
            fileRoads = new File(getCacheDir(), "trdv4s_" + getCurrentContract().deviceId +
                    "_" + trip.getTripId() + ".dat");
            fileMapEvents = new File(getCacheDir(), "trem_" + getCurrentContract().deviceId +
                    "_" + trip.getTripId() + ".dat");
        }

        ArrayList<String> polylines = null;

        // trdv4s_ holds the snapped points as a serialized list of 'lat|lng' strings.
        if (fileRoads != null && fileRoads.exists()) {
            try {
                polylines = (ArrayList<String>) com.tordefen.mobile.cobraserverlibrary.Utils.deserializeObjectFromFile(fileRoads.getAbsolutePath());
                Logger.debug("TripDetailActivity", "Trip roads for trip " + trip.getTripId() + " restored from cache");
            } catch (Exception e) {
                Logger.debug("TripDetailActivity", e);
            }
        }

        // trem_ holds the map events as a JSON string. If it cannot be read, polylines is cleared,
        // so both are fetched again.
        if (fileMapEvents != null && fileMapEvents.exists()) {
            try {
                String strMapEvents = (String) com.tordefen.mobile.cobraserverlibrary.Utils.deserializeObjectFromFile(fileMapEvents.getAbsolutePath());
                tripMapEvents = new JSONArray(strMapEvents);
            } catch (Exception e) {
                Logger.debug("TripDetailActivity", e);
                polylines = null;
            }
        }

        // Uses the same request logic as loadTripRoads, except that incomplete trips get no
        // special handling.
        if (polylines == null) {
            try {

                if (appLib.getServerLib().getUser().getSmiAccount() && !appLib.getServerLib().isDemoMode()) {
                    String dates[] = getMonthDates(trip.getStartDate());
                    if (CobraServerLibrary.getInstance().useStatAPI) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        dates[0] = sdf.format(trip.getStartDate());
                    }
                    HashMap<String, Object> data = appLib.getServerLib().getSMITripDetailsHertz(ccn, Prefs.getAppPrefs().getAppLanguage(), dates[0], dates[1], (int) trip.getTripId(), 1);
                    if (data != null) {
                        if (data.containsKey("tripevents"))
                            tripDetails = (List<TripEvent>) data.get("tripevents");
                        if (data.containsKey("mapevents"))
                            tripMapEvents = (JSONArray) data.get("mapevents");
                    }
                    if (tripDetails == null || tripDetails.isEmpty()) {
                        data = appLib.getServerLib().getSMITripDetailsHertz(ccn, Prefs.getAppPrefs().getAppLanguage(), dates[0], dates[1], (int) trip.getTripId(), 60);
                        if (data != null) {
                            if (data.containsKey("tripevents"))
                                tripDetails = (List<TripEvent>) data.get("tripevents");
                            if (data.containsKey("mapevents"))
                                tripMapEvents = (JSONArray) data.get("mapevents");
                        }
                    }
                } else {
                    tripDetails = appLib.getServerLib().getTripDetails(getCurrentContract().deviceId, (int) trip.getTripId());
                }

                // Samples evenly. step stays 1 up to MAX_POINTS events and is otherwise count/300,
                // and each next index is the ceiling of the running position. Example: 750 events
                // give step 2.5 and indexes 0, 3, 5, 8, 10 and so on, exactly 300 points.
                StringBuilder builder = new StringBuilder();

                float pos = 0.0f;
                float step = 1.0f;
                final int MAX_POINTS = 300;

                int tripDetailsCount = tripDetails.size();
                int fixedIndex = 0;

                if (tripDetailsCount > MAX_POINTS) {
                    step = (float) tripDetailsCount / (float) MAX_POINTS;
                }

                TripEvent tripDetail;

                Logger.info("trip has " + tripDetailsCount + " events, step=" + step);

                int count = 0;
                // The path parameter is a pipe-separated list of latitude,longitude pairs.
                while (fixedIndex < tripDetailsCount) {
                    tripDetail = tripDetails.get(fixedIndex);
                    // Each point is prefixed with '|'. The leading bar is dropped with
                    // substring(1) when a batch is sent, which leaves the pipe-separated lat,lng
                    // path.
                    builder.append('|').append(tripDetail.getLatitude()).append(',').append(tripDetail.getLongitude());
                    Logger.info("event" + fixedIndex + "=" + tripDetail.getLatitude() + "," + tripDetail.getLongitude() + ", count=" + count);
                    pos += step;
                    fixedIndex = (int) (Math.ceil(pos));
                    // Send at most 100 points per request
                    if (++count == 100 && fixedIndex <= tripDetailsCount - 1) {
                        if (polylines == null) {
                            polylines = new ArrayList<>();
                        }
                        // After 100 points, a batch is sent only if more points remain, so the
                        // final batch sent after the loop is never empty. Example: 300 sampled
                        // points go out as batches after points 100 and 200, and the last 100 go
                        // after the loop.
                        getSnappedPointsPolylines(polylines, builder.substring(1));
                        count = 0;
                        builder = new StringBuilder();
                    }
                }

                // Si nos queda sin procesar el último evento del viaje, lo capturamos
                if (fixedIndex < (tripDetailsCount - 1)) {
                    tripDetail = tripDetails.get(tripDetailsCount - 1);
                    builder.append('|').append(tripDetail.getLatitude()).append(',').append(tripDetail.getLongitude());
                    Logger.info("event" + fixedIndex + "=" + tripDetail.getLatitude() + "," + tripDetail.getLongitude());
                }

                // Also created here when fewer than 100 points were sampled and no batch has been
                // sent yet.
                if (polylines == null) {
                    polylines = new ArrayList<>();
                }

                // Snapped points from every batch are appended in order to the same list.
                getSnappedPointsPolylines(polylines, builder.substring(1));

                // Written after all batches have been sent. The map events are saved only when
                // there are some.
                if (fileRoads != null)
                    com.tordefen.mobile.cobraserverlibrary.Utils.serializeObjectToFile(fileRoads.getAbsolutePath(), polylines);

                if (fileMapEvents != null && tripMapEvents != null && tripMapEvents.length() > 0) {
                    com.tordefen.mobile.cobraserverlibrary.Utils.serializeObjectToFile(fileMapEvents.getAbsolutePath(), tripMapEvents.toString());
                }
            } catch (Exception ex) {
                // Any failure drops the partial snapped points, so the no-details dialog is shown.
                System.out.println("Error getting roads data:" + ex);
                com.tordefen.mobile.shared.logger.Logger.debug("TripDetailActivity", "Error loading trip data", ex);
                dismissDefaultProgressDialog();
                polylines = null;
            }
        }

        configureMapEvents();

        // Empty results, including a Roads reply with no snapped points, show the no-details
        // dialog on the UI thread.
        if (polylines == null || polylines.size() == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showNoTripDetailsMessage();
                }
            });
        } else {
            // Draws from the snapped list only; tripDetails is not used for this line.
            drawRoadsLinesSnapped(polylines, trip.isIncomplete());
        }

    }

    /**
     * Sends one GET to the Roads snapToRoads endpoint with interpolate=true, using the key from
     * the app's com.google.android.geo.API_KEY metadata and 60-second connect and read timeouts.
     * Each returned location is appended to polylines as a 'lat|lng' string. A non-OK status is
     * logged and adds nothing; exceptions propagate to the caller.
     */
    public void getSnappedPointsPolylines(ArrayList<String> polylines, String path) throws Exception {
        HttpRequest request = HttpRequest.get("https://roads.googleapis.com/v1/snapToRoads?path=" +
                path + "&interpolate=true&key=" + appLib.getMetaData("com.google.android.geo.API_KEY"))
                .connectTimeout(60000)
                .readTimeout(60000);
        if (request.ok()) {
            String s = request.body();
            Logger.debug("TripDetailActivity", "roads reply:\n" + s);
            JSONObject objReply = new JSONObject(s);

            // Each element of snappedPoints holds a location object with latitude and longitude.
            JSONArray obj = objReply.optJSONArray("snappedPoints");
            int size = obj.length();

            for (int i = 0; i < size; ++i) {
                JSONObject location = obj.optJSONObject(i);
                location = location.optJSONObject("location");
                polylines.add(location.optDouble("latitude") + "|" + location.optDouble("longitude"));
            }
        } else {
            Logger.debug("TripDetailActivity", "Error loading trip data:" + request.code() + " - " + request.body());
        }
    }

    /**
     * Draws the snapped list, parsing each entry by splitting 'lat|lng' at the bar; incomplete
     * trips get a dotted pattern. Unlike drawRoadsLines, it keeps points with zero coordinates and
     * shows the end glyph only when the stop position is good for the map.
     */
    public void drawRoadsLinesSnapped(ArrayList<String> polylines, boolean incomplete) {
        // Skips drawing while the activity is finishing or before onMapReady has set map.
        if (isFinishing() || map == null)
            return;

        map.clear();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        PolylineOptions polylineOptions = new PolylineOptions().width(10).color(appConfig().getPrimaryColor());
        if (incomplete) {
            polylineOptions.pattern(Arrays.asList(new Dot(), new Gap(20)));
        }

        LatLng position;

        Logger.info("polylines:" + polylines.size() + " points");

        for (int i = 0; i < polylines.size(); ++i) {
            String strPoint = polylines.get(i);

            // The bar is escaped because split takes a regular expression, and a bare | would
            // match empty strings.
            String[] coords = strPoint.split("\\|");
            position = new LatLng(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));

            polylineOptions.add(position);
            builder.include(position);

            if (i == 0) {
                if (trip.getStartPositionGoodForMap()) {
                    final TextDrawable drawable = new TextDrawable(this);
                    drawable.setText("[");
                    drawable.setTextColor(appConfig().getPrimaryColor());
                    drawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
                    drawable.setTypeface(appLib.getAppIconsFont());
                    int width = drawable.getIntrinsicWidth();
                    int height = drawable.getIntrinsicHeight();

                    width = width > 0 ? width : 1;
                    height = height > 0 ? height : 1;

                    final Bitmap bitmap = Bitmap.createBitmap(width, height + 20, Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 20, canvas.getWidth(), canvas.getHeight() + 20);
                    drawable.draw(canvas);

                    map.addMarker(new MarkerOptions()
                            .anchor(0.5f, 0.5f)
                            .position(position)
                            .title("Start")
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
                }
            } else if (i == polylines.size() - 1 && trip.getStopPositionGoodForMap()) {
                final TextDrawable drawable = new TextDrawable(this);
                drawable.setText(";");
                drawable.setTextColor(appConfig().getPrimaryColor());
                drawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
                drawable.setTypeface(appLib.getAppIconsFont());
                int width = drawable.getIntrinsicWidth();
                int height = drawable.getIntrinsicHeight();

                width = width > 0 ? width : 1;
                height = height > 0 ? height : 1;

                final Bitmap bitmap = Bitmap.createBitmap(width, height + 20, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 20, canvas.getWidth(), canvas.getHeight() + 20);
                drawable.draw(canvas);

                map.addMarker(new MarkerOptions()
                        .anchor(0.2f, 0.8f)
                        .position(position)
                        .title("End")
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
            }
        }
        map.addPolyline(polylineOptions);
        if (showEventMap) {
            drawMapEvents();
        }

        // The bounds cover every snapped point with 100dp padding. The progress dialog is closed
        // after the camera update is queued.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), Utils.dpToPx(100, getResources()));
        map.animateCamera(cameraUpdate);

        dismissDefaultProgressDialog();

    }

    /**
     * Draws a route from the trip's start and stop only. onPreExecute clears the map and takes the
     * two ends on the main thread, doInBackground fetches and parses a directions document, and
     * onPostExecute draws start, the returned points and stop as one polyline.
     */
    private class GetDirectionsTask extends AsyncTask<String, Void, DirectionResult> {
        LatLng start_position;
        LatLng stop_position;

        @Override
        protected void onPreExecute() {
            map.clear();

            start_position = new LatLng(trip.getStartLatitude(), trip.getStartLongitude());
            stop_position = new LatLng(trip.getStopLatitude(), trip.getStopLongitude());

        }

        @Override
        protected DirectionResult doInBackground(String... toPass) {

            GMapV2Direction md = new GMapV2Direction();

            try {
                // The first execute argument is passed through as the third parameter of
                // getDocument.
                Document doc = md.getDocument(start_position, stop_position, toPass[0]);

                ArrayList<LatLng> directionPoint = md.getDirection(doc);

                return new DirectionResult(doc, md, directionPoint);

            } catch (Exception ex) {
                Logger.error("MCC", ex, "Error", new Object[0]);
            }

            return null;
        }

        @Override
        protected void onPostExecute(DirectionResult result) {
            // A null result means the fetch or parse threw. A toast reports it and the map stays
            // cleared.
            if (result == null) {
                Toast.makeText(TripDetailActivity.this, getString(R.string.tripreport_directions_error), Toast.LENGTH_LONG).show();
                return;
            }

            PolylineOptions rectLine = new PolylineOptions().width(10).color(appConfig().getPrimaryColor());

            rectLine.add(start_position);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(start_position);

            // The bounds include both ends and every returned point.
            for (int i = 0; i < result.directionPoints.size(); i++) {
                rectLine.add(result.directionPoints.get(i));
                builder.include(result.directionPoints.get(i));
            }

            rectLine.add(stop_position);
            builder.include(stop_position);

            map.addPolyline(rectLine);

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), Utils.dpToPx(100, getResources()));
            map.animateCamera(cameraUpdate);

        }
    }


    /**
     * Routes through up to 8 trip points given as via: waypoints and marks each waypoint with a
     * translucent circle. It returns the DirectionResult and the waypoint strings together as a
     * two-element array.
     */
    private class GetDirectionsViaWaypointsTask extends AsyncTask<String, Void, Object[]> {
        LatLng start_position;
        LatLng stop_position;

        @Override
        protected void onPreExecute() {
            map.clear();

            start_position = new LatLng(trip.getStartLatitude(), trip.getStartLongitude());
            stop_position = new LatLng(trip.getStopLatitude(), trip.getStopLongitude());

        }

        @Override
        protected Object[] doInBackground(String... toPass) {

            // A local list, so this task never touches the activity's tripDetails field.
            List<TripEvent> tripDetails;

            GMapV2Direction md = new GMapV2Direction();

            try {
                tripDetails = appLib.getServerLib().getTripDetails(getCurrentContract().deviceId, (int) trip.getTripId());

                ArrayList<String> waypoints = new ArrayList<>();

                TripEvent tripDetail;

                float pos = 0.0f;
                float step = 1.0f;
                final int MAX_POINTS = 8;

                int tripDetailsCount = tripDetails.size();
                int fixedIndex = 0;

                // Sampling uses the floor of the running position. Example: 20 events give step
                // 2.5 and indexes 0, 2, 5, 7, 10, 12, 15 and 17, eight waypoints; with 8 events or
                // fewer, all of them are used.
                if (tripDetailsCount > MAX_POINTS) {
                    step = tripDetailsCount / (float) MAX_POINTS;
                }

                while (fixedIndex < tripDetailsCount) {
                    tripDetail = tripDetails.get(fixedIndex);
                    // onPostExecute parses this via: format back by dropping its first 4
                    // characters.
                    waypoints.add("via:" + tripDetail.getLatitude() + "," + tripDetail.getLongitude());
                    pos += step;
                    fixedIndex = (int) (pos);
                }


                Logger.debug("TripDetailArctivity", "Trip events size:" + tripDetails.size() + ", Waypoints size:" + waypoints.size());


                Document doc = md.getDocument(start_position, stop_position, toPass[0], waypoints);
                ArrayList<LatLng> directionPoint = md.getDirection(doc);

                return new Object[]{new DirectionResult(doc, md, directionPoint), waypoints};

            } catch (Exception ex) {
                Logger.error("MCC", ex, "Error", new Object[0]);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object[] obj) {
            ArrayList<String> waypoints = null;
            DirectionResult result = null;

            if (obj != null) {
                // Anything other than an array of two or more elements leaves result null and ends
                // in the error toast.
                if (obj.length > 1) {
                    result = (DirectionResult) obj[0];
                    waypoints = (ArrayList<String>) obj[1];
                }
            }

            if (result == null) {
                Toast.makeText(TripDetailActivity.this, getString(R.string.tripreport_directions_error), Toast.LENGTH_LONG).show();
                return;
            }

            PolylineOptions rectLine = new PolylineOptions().width(10).color(appConfig().getPrimaryColor());

            rectLine.add(start_position);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(start_position);

            for (int i = 0; i < result.directionPoints.size(); i++) {
                rectLine.add(result.directionPoints.get(i));
                builder.include(result.directionPoints.get(i));
            }

            rectLine.add(stop_position);
            builder.include(stop_position);

            map.addPolyline(rectLine);

            for (String waypoint : waypoints) {
                // substring(4) removes the via: prefix, and the rest splits at the comma into
                // latitude and longitude.
                String[] coords = waypoint.substring(4).split("\\,");
                LatLng waypointPos = new LatLng(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));

                // semi-transparent primary color
                CircleOptions options = new CircleOptions()
                        .center(waypointPos)
                        .fillColor((appConfig().getPrimaryColor() & 0x00FFFFFF) | 0x88000000)
                        .visible(true)
                        .radius(20);
                // The fill keeps the primary colour's RGB and sets alpha to 0x88, and each circle
                // has a 20 m radius.
                map.addCircle(options);
            }

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), Utils.dpToPx(100, getResources()));
            map.animateCamera(cameraUpdate);

        }
    }


    /**
     * Caches its result and routes through all trip points in segments. It reduces the points to
     * at most MAX_POINTS, requests directions for consecutive windows of up to 25 points, joins
     * the segments and saves the points to trip_trace_ as double pairs. A cache hit skips all
     * requests, and onPostExecute splits the result into polylines and adds start and end markers.
     */
    private class GetDirectionsInSegmentsTask extends AsyncTask<String, Void, DirectionResult> {
        /**
         * Upper bound on how many trip points are kept before the segmented requests.
         */
        private static final int MAX_POINTS = 150;
        LatLng start_position;
        LatLng stop_position;

        @Override
        protected void onPreExecute() {
            map.clear();

            start_position = new LatLng(trip.getStartLatitude(), trip.getStartLongitude());
            stop_position = new LatLng(trip.getStopLatitude(), trip.getStopLongitude());

        }

        @Override
        protected DirectionResult doInBackground(String... toPass) {

            GMapV2Direction md = new GMapV2Direction();

            // One cache file per device and trip. getCurrentContract must be non-null here,
            // because its deviceId is read without a check.
            File file = new File(getCacheDir(), "trip_trace_" + getCurrentContract().deviceId +
                    "_" + trip.getTripId() + ".dat");
            try {
                // A cached trace that cannot be read, or is empty, falls through to a fresh load.
                if (file.exists()) {
                    try {
                        ArrayList<double[]> points = (ArrayList<double[]>) com.tordefen.mobile.cobraserverlibrary.Utils.deserializeObjectFromFile(file.getAbsolutePath());
                        ArrayList<LatLng> latLngs = null;
                        if (points != null && points.size() > 0) {
                            latLngs = new ArrayList<>();
                            for (double[] p : points) {
                                latLngs.add(new LatLng(p[0], p[1]));
                            }
                            com.tordefen.mobile.shared.logger.Logger.debug("TripDetailActivity", "trace for trip " + trip.getTripId() + " restored from cache");
                            // On a cache hit the document slot of DirectionResult is null, because
                            // only the points were cached.
                            return new DirectionResult(null, md, latLngs);
                        }

                    } catch (Exception e) {
                        Logger.debug("TripDetailActivity", e);
                    }
                }
            } catch (Exception ex) {
                Logger.error("MCC", ex, "Error", new Object[0]);
                return null;
            }

            try {
                List<TripEvent> tripDetails = appLib.getServerLib().getTripDetails(getCurrentContract().deviceId, (int) trip.getTripId());
                int tripDetailsCount = tripDetails.size();

                // Points are reduced only above 150. Each inner point gets its distance in metres
                // from the previous point. The first and last get 10,000,000, so they sort last
                // and are never removed.
                if (tripDetailsCount > MAX_POINTS) {
                    for (int i = 1; i < tripDetailsCount - 1; ++i) {
                        TripEvent prevEvent = tripDetails.get(i - 1);
                        TripEvent event = tripDetails.get(i);

                        event.setDistance(Math.abs(SphericalUtil.computeDistanceBetween(
                                new LatLng(prevEvent.getLatitude(), prevEvent.getLongitude()),
                                new LatLng(event.getLatitude(), event.getLongitude()))));
                    }

                    tripDetails.get(0).setDistance(10000000);
                    tripDetails.get(tripDetailsCount - 1).setDistance(10000000);

                    // Zero-distance points repeat the previous position and are removed. The loop
                    // runs backwards so that removals do not shift indexes it has not visited yet.
                    for (int i = tripDetailsCount - 1; i >= 0; --i) {
                        if (tripDetails.get(i).getDistance() == 0) {
                            tripDetails.remove(i);
                        }
                    }

                    tripDetailsCount = tripDetails.size();

                    if (tripDetailsCount > MAX_POINTS) {
                        // Sorts by distance ascending and drops from the front, removing the
                        // points closest to their predecessor until 150 remain. Example: 200
                        // points lose the 50 with the smallest distances. Travel order is then
                        // restored by sorting on trip index.
                        Collections.sort(tripDetails, new Comparator<TripEvent>() {
                            @Override
                            public int compare(TripEvent lhs, TripEvent rhs) {
                                double diff = lhs.getDistance() - rhs.getDistance();
                                return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
                            }
                        });

                        while (tripDetailsCount > MAX_POINTS) {
                            tripDetails.remove(0);
                            tripDetailsCount--;
                        }

                        Collections.sort(tripDetails, new Comparator<TripEvent>() {
                            @Override
                            public int compare(TripEvent lhs, TripEvent rhs) {
                                int diff = lhs.getTripIndex() - rhs.getTripIndex();
                                return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
                            }
                        });

                        tripDetailsCount = tripDetails.size();
                    }
                }

                // Each window spans up to LIMIT+1 points. Its two ends become origin and
                // destination, and up to 23 points between them become via: waypoints.
                int LIMIT = 24;


                ArrayList<LatLng> directionPoints = new ArrayList<>();

                TripEvent firstEvent;
                TripEvent lastEvent;

                int firstIndex = 0;
                int maxIndex = tripDetailsCount;
                int lastIndex;


                // Windows share their end points: the last point of one window is the first of the
                // next. Example: 150 points give windows 0–24, 24–48 and so on up to 120–144, then
                // 144–149; at 149 the next window is empty and the loop breaks.
                do {

                    lastIndex = firstIndex + LIMIT;

                    if (lastIndex >= maxIndex) {
                        lastIndex = maxIndex - 1;
                    }

                    if (lastIndex > firstIndex) {
                        ArrayList<String> waypoints = new ArrayList<>();
                        firstEvent = tripDetails.get(firstIndex);
                        lastEvent = tripDetails.get(lastIndex);

                        LatLng startPos = new LatLng(firstEvent.getLatitude(), firstEvent.getLongitude());
                        LatLng stopPos = new LatLng(lastEvent.getLatitude(), lastEvent.getLongitude());

                        for (int j = firstIndex + 1; j < lastIndex; ++j) {
                            TripEvent tripDetail = tripDetails.get(j);
                            waypoints.add("via:" + tripDetail.getLatitude() + "," + tripDetail.getLongitude());
                        }

                        Document doc;

                        // A window of only two points is requested without waypoints.
                        if (waypoints.size() > 0)
                            doc = md.getDocument(startPos, stopPos, toPass[0], waypoints);
                        else
                            doc = md.getDocument(startPos, stopPos, toPass[0]);

                        ArrayList<LatLng> partialDirections = md.getDirection(doc);

                        // Segment results are appended in window order.
                        directionPoints.addAll(partialDirections);

                        firstIndex = lastIndex;
                    } else {
                        break;
                    }
                } while (firstIndex < maxIndex);

                // Each LatLng is converted to a double pair before the trace is serialized to the
                // cache file.
                ArrayList<double[]> points = new ArrayList<>();
                for (LatLng p : directionPoints) {
                    points.add(new double[]{p.latitude, p.longitude});
                }
                // Cached before returning, so later runs for the same trip take the cache branch.
                com.tordefen.mobile.cobraserverlibrary.Utils.serializeObjectToFile(file.getAbsolutePath(), points);

                return new DirectionResult(null, md, directionPoints);
            } catch (Exception ex) {
                Logger.error("MCC", ex, "Error", new Object[0]);
            }

            return null;
        }

        @Override
        protected void onPostExecute(DirectionResult result) {

            try {
                // Clears the map again before drawing, even when the result is null.
                map.clear();

                if (result == null) {
                    Toast.makeText(TripDetailActivity.this, getString(R.string.tripreport_directions_error), Toast.LENGTH_LONG).show();
                    return;
                }

                ArrayList<PolylineOptions> polylines = new ArrayList<>();

                // Points are split into polylines of about 3000 points each. Every new polyline
                // starts with the point that ended the previous one, so the line has no gap.
                // Example: 7000 points plus both ends give three polylines.
                PolylineOptions rectLine = new PolylineOptions().width(10).color(appConfig().getPrimaryColor());

                rectLine.add(start_position);

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(start_position);

                int numPoints = 0;
                int size = result.directionPoints.size();


                for (int i = 0; i < size; ++i) {
                    rectLine.add(result.directionPoints.get(i));
                    builder.include(result.directionPoints.get(i));
                    ++numPoints;
                    if (numPoints >= 3000) {
                        polylines.add(rectLine);
                        rectLine = new PolylineOptions().width(10).color(appConfig().getPrimaryColor());
                        rectLine.add(result.directionPoints.get(i));
                        numPoints = 0;
                    }
                }

                rectLine.add(stop_position);
                builder.include(stop_position);

                polylines.add(rectLine);

                com.tordefen.mobile.shared.logger.Logger.debug("TripDetailActivity", "num polylines:" + polylines.size());

                for (PolylineOptions polylineOptions : polylines) {
                    com.tordefen.mobile.shared.logger.Logger.debug("TripDetailActivity", "polyline size:" + polylineOptions.getPoints().size());

                    map.addPolyline(polylineOptions);
                }

                // add initial marker...

                final TextDrawable drawable = new TextDrawable(TripDetailActivity.this);
                // The start and end markers use 64dp glyphs and are placed at the trip's own start
                // and stop, not at the first and last direction points.
                drawable.setText("P");
                drawable.setTextColor(appConfig().getPrimaryColor());
                drawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 64);
                drawable.setTypeface(appLib.getAppIconsFont());
                int width = drawable.getIntrinsicWidth();
                int height = drawable.getIntrinsicHeight();

                width = width > 0 ? width : 1;
                height = height > 0 ? height : 1;

                final Bitmap bitmap = Bitmap.createBitmap(width, height + 20, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 20, canvas.getWidth(), canvas.getHeight() + 20);
                drawable.draw(canvas);

                map.addMarker(new MarkerOptions()
                        .anchor(0.5f, 0.5f)
                        .position(start_position)
                        .title("Start")
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));

                // add stop marker..

                final TextDrawable stopDrawable = new TextDrawable(TripDetailActivity.this);
                stopDrawable.setText(";");
                stopDrawable.setTextColor(appConfig().getPrimaryColor());
                stopDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 64);
                stopDrawable.setTypeface(appLib.getAppIconsFont());
                int stopWidth = stopDrawable.getIntrinsicWidth();
                int stopHeight = stopDrawable.getIntrinsicHeight();

                stopWidth = stopWidth > 0 ? stopWidth : 1;
                stopHeight = stopHeight > 0 ? stopHeight : 1;

                final Bitmap stopBitmap = Bitmap.createBitmap(stopWidth, stopHeight + 20, Bitmap.Config.ARGB_8888);

                Canvas canvas1 = new Canvas(stopBitmap);
                stopDrawable.setBounds(0, 20, canvas1.getWidth(), canvas1.getHeight() + 20);
                stopDrawable.draw(canvas1);

                map.addMarker(new MarkerOptions()
                        .anchor(0.2f, 0.8f)
                        .position(stop_position)
                        .title("End")
                        .icon(BitmapDescriptorFactory.fromBitmap(stopBitmap)));


                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), Utils.dpToPx(100, getResources()));
                map.animateCamera(cameraUpdate);

            } catch (Exception ex) {
                Logger.error("MCC", ex, "Error");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Call to update the share intent
     */
    private void setShareIntent(Intent shareIntent) {
        // Does nothing while mShareActionProvider is null.
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    /**
     * Inflates menu_tripdetail and gives the snap-to-road item a white 32dp icon-font glyph chosen
     * by snapToRoad, so the icon shows the current mode. The share item shares the trip's date,
     * duration and distance as text.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_tripdetail, menu);

        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_share));
        setShareIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                trip_date.getText() + "\n" + duration_value.getText() + "\n" + distance_value.getText()));

        // The font is loaded directly from appicons.ttf in the assets, not through appLib.
        Typeface font = Typeface.createFromAsset(getAssets(), "appicons.ttf");

        MenuItem item3 = menu.findItem(R.id.menu_snaptoroad);
        final TextDrawable iconDrawable = new TextDrawable(this);
        iconDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
        iconDrawable.setTextColor(getResources().getColor(R.color.white));

        if (snapToRoad)
            iconDrawable.setText("m");
        else
            iconDrawable.setText(")");
        iconDrawable.setTypeface(font);

        item3.setIcon(iconDrawable);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The snap-to-road item flips snapToRoad, refreshes its glyph, saves the flag under
     * SNAP_TO_ROADS2 for onCreate to restore, and reloads the route with the progress dialog
     * shown. Other items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_snaptoroad) {
            snapToRoad = !snapToRoad;
            TextDrawable iconDrawable = new TextDrawable(this);
            iconDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
            iconDrawable.setTextColor(getResources().getColor(R.color.white));

            if (snapToRoad)
                iconDrawable.setText("m");
            else
                iconDrawable.setText(")");
            Typeface tf = Typeface.createFromAsset(getAssets(), "appicons.ttf");
            iconDrawable.setTypeface(tf);

            item.setIcon(iconDrawable);

            Prefs.getAppPrefs().setBoolean("SNAP_TO_ROADS2", snapToRoad).save();
            showDefaultProgressDialog(0, null);
            if (snapToRoad)
                loadTripRoadsSnapped();
            else
                loadTripRoads();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
