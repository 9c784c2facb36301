/*
 * Drives one map screen for creating, editing and deleting a single geofence passed in through the
 * "GEOFENCE" intent extra. The fence is a fixed on-screen square around the map centre, so panning
 * or zooming the map reshapes it: the camera listener set up in onMapReady rewrites the fence
 * centre, radius, zoom and corner coordinates on every camera change. Car and user positions come
 * in on separate paths (server fetch plus a sticky EventBus event, and Google Play fused location)
 * and are shown as icon-font markers. Save and delete make blocking server calls, then finish the
 * activity from the UI thread.
 */
package com.tordefen.mobile.geofencemodule;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.models.CommandStatus;
import com.tordefen.mobile.cobraserverlibrary.models.Configuration;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.GPSPositionInfo;
import com.tordefen.mobile.cobraserverlibrary.models.GeoFence;
import com.tordefen.mobile.cobraserverlibrary.models.LatLng;
import com.tordefen.mobile.cobraserverlibrary.models.Property;
import com.tordefen.mobile.cobraserverlibrary.models.PropertyList;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Plays four roles: map-ready callback, Google API client connection callbacks, and fused-location
 * listener. Several methods hop to the UI thread with runOnUiThread because the server, geocoder
 * and sleep calls they contain block.
 */
public class GeoFenceDetailActivity extends CobraBaseActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Not referenced by the methods below; the progress dialog is handled through
     * showDefaultProgressDialog and dismissDefaultProgressDialog.
     */
    private static final String PROGRESS_DIALOG_TAG = "progress_dialog";

    // Constants for the circle:
    public static final int CIRCLE_RADIUS = 150; //in dp
    /**
     * Zoom used when centring on the user's position, both in getUserLocation and in
     * onLocationChanged.
     */
    public static final int DEFAULT_MAP_ZOOM = 15;

    // Android M Permission check
    private final static int REQUEST_PERMISSION_LOCATION_CODE = 0x7C;
    /**
     * Set when a high-accuracy location is asked for while the API client is disconnected;
     * onConnected reads and clears it, then starts location updates.
     */
    private boolean isToConnectGoogleApi = false;

    //Layout components
    View GeoFenceCircle;

    /**
     * May be null; the portrait-only slide-up behaviour below is enabled only when it exists.
     */
    SlidingUpPanelLayout sliding_layout;
    MaterialEditText name;
    RelativeLayout container;
    AppToolbar toolbar;
    EditText address_search;
    Spinner type;
    Button delete_btn, save_btn;

    FloatingActionButton center_car, center_user;
    LinearLayout detail_container;

    //Map
    GoogleMap map;
    /**
     * Created lazily on the first known position and moved afterwards, so each map shows at most
     * one car marker and one user marker.
     */
    private Marker carMarker, userMarker;
    /**
     * App model coordinates; getLatLng() converts them for map markers. Null until a position has
     * been obtained.
     */
    public LatLng carPosition, userPosition;
    //Variables to limit zoom level
    private float maxZoomLevel;
    /**
     * Both zoom limits are computed once in onMapReady from the fence centre latitude; the camera
     * listener clamps every zoom change to this range.
     */
    private float minZoomLevel;
    /**
     * Edited in place by the camera listener and the save button, then sent to the server. An id
     * of 0 marks a fence that has not been saved yet.
     */
    protected GeoFence geoFence;
    /**
     * Cleared only at the end of the first onMapReady; until then initViews fills the name field
     * and onMapReady does its one-time camera and listener setup.
     */
    boolean firstLaunch = true;

    //Use google play libraries as location provider if possible
    GoogleApiClient mGoogleApiClient;
    //Location listener
    private LocationRequest mLocationRequest;


    /**
     * Wires up every view from the current contract, app colours and the passed-in geofence, and
     * starts the async map load that ends in onMapReady. It dereferences geoFence without a null
     * check, so the intent must carry the "GEOFENCE" extra.
     */
    public void initViews() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Stored globally because calculateNewRadius later reads the screen width and height from
        // Utils.currentDisplayMetrics. This method must therefore run before the first camera
        // change.
        Utils.currentDisplayMetrics = displayMetrics;

        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);

        // Returns at once; onMapReady runs later, so nothing here may assume map is set.
        mapFragment.getMapAsync(this);

        // The geofence arrives serialised in the intent, so edits act on this activity's own
        // instance until saveCurrentGeoFence pushes them to the server.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            geoFence = (GeoFence) extras.getSerializable("GEOFENCE");
        }

        // The toolbar is configured only when both the toolbar and a current contract exist;
        // otherwise it keeps its layout defaults.
        Contract contract = getCurrentContract();

        if (toolbar != null && contract != null) {
            toolbar.configure(this);
            toolbar.setPlate(contract.asset.plateNumber);
            toolbar.setLastUpdate(com.tordefen.mobile.appframework.Utils.getLastUpdateString(contract.geoFenceStatusDate));
            toolbar.setTitle("Geo Fence");
        }


        // Each icon below is a TextDrawable glyph from the app icons font. When that font is
        // missing, the glyph is drawn in the default typeface and only a debug line is logged.
        address_search.setBackgroundColor(appConfig().getPrimaryTextColor());
        CobraAppLib_ cobraAppLib = CobraAppLib_.getInstance_(null);
        Typeface app_fonts = cobraAppLib.getAppIconsFont();

        // Same icon-building pattern is used for the car button here and for the user button next.
        TextDrawable drawable = new TextDrawable(this);
        drawable.setText("d");
        drawable.setTextColor(appConfig().getPrimaryTextColor());
        if (app_fonts != null)
            drawable.setTypeface(app_fonts);
        else
            Logger.debug("icons font is null!");

        //Get the FAB for centering on car and update state
        center_car.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryColor()));
        center_car.setImageDrawable(drawable);

        TextDrawable centerUser = new TextDrawable(this);
        centerUser.setText("k");
        centerUser.setTextColor(appConfig().getPrimaryTextColor());
        if (app_fonts != null)
            centerUser.setTypeface(app_fonts);
        else
            Logger.debug("icons font is null!");

        //Get the FAB for centering on user and update state
        center_user.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryColor()));
        center_user.setImageDrawable(centerUser);


        // Filled only before the first map-ready pass, so text typed before a second initViews
        // call is not overwritten by the stored name.
        if (firstLaunch) name.setText(geoFence.name);

        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.geofence_types, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        type.setAdapter(spinnerAdapter);

        // Maps alertType to a spinner index: "INPUT" to 0, "OUTPUT" to 1, "BOTH" to 2, and any
        // other value to 0. save_btnClicked maps the selected index back the same way, so the two
        // mappings and the order of the geofence_types array must stay in step.
        int spinnerPos = 0;
        if (geoFence.alertType.compareTo("INPUT") == 0) {
            spinnerPos = 0;
        } else if (geoFence.alertType.compareTo("OUTPUT") == 0) {
            spinnerPos = 1;
        } else if (geoFence.alertType.compareTo("BOTH") == 0) {
            spinnerPos = 2;
        }
        // Button colours come from the app configuration rather than the layout, so they follow
        // the configured theme.
        type.setSelection(spinnerPos);
        delete_btn.setTextColor(appConfig().getPrimaryColorDark());
        save_btn.setTextColor(appConfig().getDefaultTextColor());

        // Runs on any editor action, not just "search". It hides the keyboard and geocodes the
        // typed text synchronously on the UI thread.
        address_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Hide soft keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Returning true marks the action as handled, so the IME performs no default step
                // such as moving focus.
                imm.hideSoftInputFromWindow(address_search.getWindowToken(), 0);
                String viewString = address_search.getText().toString();
                updateMapPositionToAddress(viewString);
                return true;
            }
        });

        // The slide-up panel logic exists only in layouts that have sliding_layout and only in
        // portrait.
        if (isPortrait() && sliding_layout != null) {
            // Empty listener: it makes the container clickable so taps on the panel body are
            // consumed and not passed to views underneath.
            detail_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            // When the name gets focus, the panel expands and a transparent cover is laid over the
            // map. The first touch on that cover collapses the panel, hides the cover and drops
            // the name's focus.
            final View map_cover = findViewById(R.id.mapcover);
            name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b) {
                        //expand slider
                        sliding_layout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                        //show transparent layer over map
                        map_cover.setVisibility(View.VISIBLE);
                        // Returns true only for the touch that collapses the panel, so that touch
                        // never reaches the map. Once the panel is collapsed the cover passes
                        // touches through.
                        map_cover.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                SlidingUpPanelLayout layout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
                                // The layout is looked up again on each touch rather than
                                // captured, so this handler does not depend on the sliding_layout
                                // field.
                                if (layout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
                                    layout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                                    //touching map will dismiss overlay and restore slide up
                                    map_cover.setVisibility(View.GONE);
                                    name.clearFocus();
                                    InputMethodManager imm = (InputMethodManager) GeoFenceDetailActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(GeoFenceDetailActivity.this.getCurrentFocus(), 0);
                                    return true;
                                }
                                return false;
                            }
                        });
                    }
                }
            });
        }

        // Tablet landscape layouts have a header block (text, icon, coloured background) that is
        // styled here in place of the portrait slide-up panel.
        if (isLandscape() && isTablet()) {
            TextView text = (TextView) findViewById(R.id.new_geofence_text);
            ImageView image = (ImageView) findViewById(R.id.new_geofence_image);
            LinearLayout layout = (LinearLayout) findViewById(R.id.new_geofence_layout);

            TextDrawable drawIcon = new TextDrawable(this);
            drawIcon.setText("s");
            drawIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
            drawIcon.setTextColor(appConfig().getPrimaryTextColor());
            if (app_fonts != null)
                drawIcon.setTypeface(app_fonts);
            else
                Logger.debug("icons font is null!");
            text.setTextColor(appConfig().getPrimaryTextColor());
            layout.setBackgroundColor(appConfig().getPrimaryColor());
            image.setImageDrawable(drawIcon);
            // A positive id means the fence already exists on the server, so the header switches
            // to the edit text; id 0 keeps the layout's text for a new fence.
            if (geoFence.id > 0)
                text.setText(getResources().getString(R.string.geofence_edit));
        }
    }

    /**
     * <p/>
     * Custom Events handling
     */

    public static class CarPositionUpdatedEvent extends AppEvent {
        /**
         * The position that was fetched. The handler below reads the carPosition field and not
         * this payload.
         */
        private GPSPositionInfo carPos;

        /**
         * Posted sticky by getCarLocation, so an activity that registers later still receives the
         * last one.
         */
        public CarPositionUpdatedEvent(Object sender, GPSPositionInfo carPos) {
            super(sender);
            this.carPos = carPos;
        }

        public GPSPositionInfo getCarPos() {
            return carPos;
        }

        public void setCarPos(GPSPositionInfo carPos) {
            this.carPos = carPos;
        }

    }

    /**
     * Carries no data; its handler only dismisses the progress dialog.
     */
    public static class UserPositionUpdatedEvent extends AppEvent {
        public UserPositionUpdatedEvent() {
            super();
        }
    }


    /**
     * Runs on the main thread, per the EventBus onEventMainThread convention. The handled event is
     * removed from the sticky store, so registerSticky in onStart does not replay it when the
     * activity comes back to the foreground.
     */
    public void onEventMainThread(CarPositionUpdatedEvent event) {
        Logger.debug("CarPositionUpdatedEvent received");
        EventBus.getDefault().removeStickyEvent(event);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissDefaultProgressDialog();
            }
        });

        // A null carPosition means no fetch has succeeded yet. A forced fetch that returns null
        // leaves an earlier position in place, so no error toast appears in that case.
        if (carPosition != null) {
            if (carMarker == null) {
                Bitmap marker = bitmapFromTextDrawable(":", appConfig().getPrimaryColor());
                carMarker = map.addMarker(new MarkerOptions().position(carPosition.getLatLng()).icon(BitmapDescriptorFactory.fromBitmap(marker)));
            } else {
                carMarker.setPosition(carPosition.getLatLng());
            }
            map.animateCamera(CameraUpdateFactory.newLatLng(carPosition.getLatLng()));
        } else {
            Toast.makeText(this, getString(R.string.geofence_car_position_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Renders one icon-font glyph at 64 dip into a bitmap for use as a map marker icon.
     */
    public Bitmap bitmapFromTextDrawable(String text, int color) {

        TextDrawable textDrawable = new TextDrawable(this);
        textDrawable.setText(text);
        textDrawable.setTextColor(color);
        textDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 64);
        // Use the app icons font.
        textDrawable.setTypeface(appLib.getAppIconsFont());

        // Both sizes are raised to at least 1, because Bitmap.createBitmap throws for a zero or
        // negative width or height.
        int height = textDrawable.getIntrinsicHeight();
        if (height <= 0) height = 1;
        int width = textDrawable.getIntrinsicWidth();
        if (width <= 0) width = 1;

        // The bitmap is 20 px taller than the glyph and the drawable's bounds start 20 px down.
        // Example: an intrinsic size of 80x90 gives an 80x110 bitmap with bounds from y=20 to
        // y=130, so the glyph sits 20 px below the top edge.
        Bitmap b = Bitmap.createBitmap(width, height + 20, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        textDrawable.setBounds(0, 20, canvas.getWidth(), canvas.getHeight() + 20);
        textDrawable.draw(canvas);
        return b;
    }

    /**
     * Prints the event to stdout and clears any progress dialog shown while waiting for a
     * position.
     */
    public void onEventMainThread(UserPositionUpdatedEvent event) {
        System.out.println(event);

        dismissDefaultProgressDialog();
    }

    /**
     * Builds a client with only the LocationServices API. Connection results go to onConnected,
     * onConnectionSuspended and onConnectionFailed on this activity.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Connects at creation. onStop disconnects and onStart connects the client again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildGoogleApiClient();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Sticky registration delivers the most recent sticky CarPositionUpdatedEvent right away.
        // It is paired with unregister in onStop.
        EventBus.getDefault().registerSticky(this);
        mGoogleApiClient.connect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Moves focus to the toolbar so no edit field holds focus on resume, then hides any soft
        // keyboard still showing.
        toolbar.requestFocus();
        if (toolbar != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(toolbar.getWindowToken(), 0);
        }
        toolbar.invalidate();
        toolbar.requestLayout();
    }

    @Override
    protected void onStop() {
        // Unregistering before the disconnect stops further map updates from events once the
        // activity is no longer visible.
        EventBus.getDefault().unregister(this);

        // Any active location request is dropped along with the connection.
        mGoogleApiClient.disconnect();

        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the map instance and places markers for any positions already known; this part runs on
     * every call. Camera setup, the zoom limits, the camera listener and the first car fetch
     * happen only on the first call, guarded by firstLaunch.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Logger.debug("map ready");
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);

        this.map = googleMap;

        this.map.getUiSettings().setAllGesturesEnabled(true);

        // This path uses the "n" glyph, while the event handler creates the car marker with ":";
        // whichever path creates the marker first decides its icon.
        if (carPosition != null) {
            if (carMarker == null) {
                Bitmap marker = bitmapFromTextDrawable("n", appConfig().getPrimaryColor());
                carMarker = this.map.addMarker(new MarkerOptions().position(carPosition.getLatLng()).icon(BitmapDescriptorFactory.fromBitmap(marker)));
            } else {
                carMarker.setPosition(carPosition.getLatLng());
            }
        }

        // The user marker colour is the fixed int -5226061, used for every user marker in this
        // class.
        if (userPosition != null) {
            if (userMarker == null) {
                Bitmap marker = bitmapFromTextDrawable("o", -5226061);
                userMarker = this.map.addMarker(new MarkerOptions().position(userPosition.getLatLng()).icon(BitmapDescriptorFactory.fromBitmap(marker)));
            } else {
                userMarker.setPosition(userPosition.getLatLng());
            }
        }

        // Later calls return here, so a recreated map keeps the current camera and listener state
        // and does not snap back to the stored fence.
        if (!firstLaunch) return;
        //Set camera position according to geofence location and zoom level
        double latCenter = (geoFence.nwLatitude + geoFence.seLatitude) / 2;
        // Centre is the midpoint of the stored corners. Example: nwLatitude 45.10 and seLatitude
        // 45.00 give latCenter 45.05; longitude works the same way.
        double lngCenter = (geoFence.nwLongitude + geoFence.seLongitude) / 2;

        //Calculate map zoom limits
        maxZoomLevel = calculateZoomLevel(CIRCLE_RADIUS, 50, latCenter);
        // calculateZoomLevel is passed CIRCLE_RADIUS (150) as the meter argument and 50 or 5000 as
        // the pixel argument. At the equator this gives maxZoomLevel of about 18.84 and
        // minZoomLevel of about 12.20. Because of the cosine factor, both drop by 1 at latitude
        // 60.
        minZoomLevel = calculateZoomLevel(CIRCLE_RADIUS, 5000, latCenter);

        //Capture camera change and update geofence if needed
        this.map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            // Runs after every camera move, including this class's own animateCamera calls. A
            // clamping animation therefore triggers one more pass, which lands inside the limits
            // and goes on to update the fence.
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Example: with limits 12.20 to 18.84, a pinch to zoom 19.5 is clamped to 18.84
                // and userZoom becomes true, so the fence is left unchanged on this pass.
                float zoomLevel = cameraPosition.zoom;
                boolean userZoom = false;

                // Despite its name, userZoom is true only when the zoom has just been clamped back
                // into range.
                if (zoomLevel > maxZoomLevel) {
                    zoomLevel = maxZoomLevel;
                    userZoom = true;
                }
                if (zoomLevel < minZoomLevel) {
                    zoomLevel = minZoomLevel;
                    userZoom = true;
                }

                // Out-of-range zooms only move the camera back; fence fields change only for
                // in-range positions, so a saved fence never records a zoom outside the limits.
                if (userZoom) {
                    // Zoom must stay in limits so update camera
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, zoomLevel));
                } else {
                    // Zoom lies within limits so let him change
                    geoFence.setCenter(cameraPosition.target);
                    // Order matters: the radius and the bounds are both read from the live map
                    // projection, so they reflect the camera that triggered this callback.
                    geoFence.radius = calculateNewRadius();
                    geoFence.mapZoomLevel = zoomLevel;
                    updateGeofenceBounds(geoFence);
                }
            }
        });

        // A stored zoom of 0 is treated as unset. It is derived from the saved radius; for
        // example, a radius of 500 m at the equator gives about 15.52.
        if (geoFence.mapZoomLevel == 0)
            geoFence.mapZoomLevel = calculateZoomLevel(CIRCLE_RADIUS, geoFence.radius, geoFence.centerLat);

        // The camera target is the corner midpoint and not geoFence.centerLat, which is used only
        // in the zoom fallback above.
        this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new com.google.android.gms.maps.model.LatLng(latCenter, lngCenter), geoFence.mapZoomLevel));

        // Only a fence with id 0 (not yet saved) fetches the car position here, so a new fence can
        // start at the car, moved there by the CarPositionUpdatedEvent handler. The firstLaunch
        // check is redundant after the return above.
        if (geoFence.id == 0 && firstLaunch) {
            showDefaultProgressDialog(0, getString(R.string.geofence_loading));
            getCarLocation(false);
        }

        // Cleared last, so all the one-time work above happens before later passes skip it.
        firstLaunch = false;

        Logger.debug("Map Ready");
    }

    //Calculate approximate zoom level given a certain pixel diameter, pixel number and meter diameter. Only for reference
    public static float calculateZoomLevel(double meter, double pixel, double latitude) {
        // Scales meter by 156543.5977 and by the cosine of the latitude in radians, then divides
        // by pixel. Dividing the natural log by 0.69314718 (ln 2) turns the result into a base-2
        // log. Example: (150, 50, 0) gives 469630.79, whose log2 is about 18.84.
        double minRes = meter * 156543.5977 * Math.cos((Math.abs(latitude) / 180) * Math.PI) / pixel;
        return (float) (Math.log(minRes) / 0.69314718);
    }

    /**
     * Finishes a high-accuracy request that getUserLocation had to defer. The flag is cleared
     * first, so a reconnect without a new request does not start updates again.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Logger.debug("Google api lib connected");
        // A plain connection, such as the one made in onCreate, only logs.
        if (isToConnectGoogleApi) {
            isToConnectGoogleApi = false;
            initLocationUpdate();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Results from this class's dialogs come back here under their request codes. 800 is the
     * delete confirmation, and 1768 is the alert that asks the user to turn on GPS.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Deletion goes ahead only on RESULT_OK; any other result from the confirmation does
        // nothing.
        if (requestCode == 800) {
            if (resultCode == Activity.RESULT_OK) {
                showDefaultProgressDialog(0, getString(R.string.geofence_loading));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        deleteCurrentGeoFence();
                    }
                }).start();
            }
        } else if (requestCode == 1768) {
            // After the GPS alert closes, the code falls back to the last known position
            // regardless of the result code, because getUserLocation(false) skips the GPS check.
            Logger.debug("Get low accuracy position");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getUserLocation(false);
                }
            }).start();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only the GPS provider counts. A device with just network location enabled returns false, and
     * the high-accuracy path then shows the enable-GPS alert.
     */
    public boolean locationEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!gps_enabled)
            return false;
        return true;
    }

    /**
     * With highAccuracy, this checks GPS and then starts fused updates, which arrive in
     * onLocationChanged. Without it, this reads the last known fused location and updates the
     * marker directly. Nothing happens until the map is ready.
     */
    void getUserLocation(boolean highAccuracy) {
        if (map == null)
            return;

        Logger.debug("Requested User position");

        // The alert is built with request code 1768, which makes onActivityResult call back into
        // this method with highAccuracy false.
        if (highAccuracy && !locationEnabled()) {
            //GPS probably not enabled
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissDefaultProgressDialog();
                    CobraDialogFragment.buildAlertDialog(null, 1768, GeoFenceDetailActivity.this.getString(R.string.info),
                            GeoFenceDetailActivity.this.getString(R.string.gf_ask_enable_gps), false, GeoFenceDetailActivity.this.getString(R.string.bt_ok)).show(
                            GeoFenceDetailActivity.this.getSupportFragmentManager(), "alert");
                }
            });
            return;
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        // Updates start at once if the client is connected. Otherwise the request is deferred
        // through isToConnectGoogleApi until onConnected.
        if (highAccuracy) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mGoogleApiClient.isConnected()) {
                        initLocationUpdate();
                    } else {
                        isToConnectGoogleApi = true;
                        mGoogleApiClient.connect();
                    }
                }
            });
        } else {
            // This read can return null, for example when no fix has been recorded yet.
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            //Give it five seconds
            if (location == null) {
                // Blocks the calling thread for 5 seconds, then tries once more; a second null
                // just dismisses the dialog.
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ie) {
                    Logger.error("Error: " + ie);
                }
                location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            }

            // The marker and camera changes are posted to the UI thread; userPosition is set first
            // so the posted code reads the new value.
            if (location != null) {
                Logger.debug("User position updated");

                userPosition = new LatLng(location.getLatitude(), location.getLongitude());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        dismissDefaultProgressDialog();

                        com.google.android.gms.maps.model.LatLng userLoc =
                                new com.google.android.gms.maps.model.LatLng(userPosition.latitude, userPosition.longitude);

                        // Creates the marker the first time and moves it afterwards, then centres
                        // on the user at DEFAULT_MAP_ZOOM (15).
                        if (userMarker == null) {
                            Bitmap marker = bitmapFromTextDrawable("o", -5226061);
                            userMarker = map.addMarker(new MarkerOptions().position(userPosition.getLatLng()).icon(BitmapDescriptorFactory.fromBitmap(marker)));
                        } else {
                            userMarker.setPosition(userLoc);
                        }

                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(userLoc, DEFAULT_MAP_ZOOM));
                    }
                });

            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDefaultProgressDialog();
                    }
                });
            }
        }

    }

    /**
     * Shows the progress dialog and starts high-accuracy updates once fine location is permitted.
     * Below Android M, permission is granted at install time, so no runtime check is made.
     */
    private void initLocationUpdate() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            showDefaultProgressDialog(0, getString(R.string.geofence_loading));
            startLocationUpdating();
        } else {
            boolean permission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            // Without permission, the runtime request is made and onRequestPermissionsResult
            // starts updates if it is granted. No progress dialog is shown on that path.
            if (!permission) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_PERMISSION_LOCATION_CODE);
            } else {
                showDefaultProgressDialog(0, getString(R.string.geofence_loading));
                startLocationUpdating();
            }
        }

    }

    /**
     * Asks for high-accuracy fixes every 10 s, and no faster than every 2 s. onLocationChanged
     * removes the request after the first fix, so each call yields one position.
     */
    private void startLocationUpdating() {
        // The request is rebuilt on each call and replaces the previous mLocationRequest.
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(10 * 1000)
                .setFastestInterval(2 * 1000);

        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    /**
     * Acts only on this class's location request code, and only when the first result is a grant;
     * a denial leaves the screen without a user position.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grantResults.length check covers a cancelled request, which delivers an empty array.
        if (requestCode == REQUEST_PERMISSION_LOCATION_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdating();
            return;
        }
    }

    /**
     * High-accuracy request: this may show the enable-GPS alert or ask for location permission
     * before any position arrives.
     */
    void center_userClicked() {
        getUserLocation(true);
    }

    /**
     * force=true skips the cached contract position and asks the server for a fresh one.
     */
    void center_carClicked() {
        showDefaultProgressDialog(0, getString(R.string.geofence_loading));
        //Request to update the car position
        getCarLocation(true);
    }

    /**
     * Validates the name, rejects a duplicate name, maps the spinner back to alertType and then
     * saves. The fence's coordinates and radius were already updated by the camera listener.
     */
    void save_btnClicked() {

        //Check name lenght
        String geoFenceName = name.getText().toString();
        // The trimmed name must be 1 to 20 characters long, but the untrimmed text is what gets
        // stored. Example: "  Home " passes with a trimmed length of 4 and is saved with its
        // spaces.
        if (geoFenceName.trim().length() == 0 || geoFenceName.trim().length() > 20) {
            Toast.makeText(this, this.getString(R.string.geofence_provide_valid_name), Toast.LENGTH_LONG).show();
            return;
        }
        //Check if name is already existing, unless it is the same geofence
        geoFence.name = geoFenceName;
        // Names are compared case-insensitively against the contract's other fences. A fence with
        // the same id is skipped, so re-saving an edited fence under its own name is allowed.
        List<GeoFence> fences = appLib.getServerLib().getGeofences(getCurrentContract());
        if (fences != null && geoFence != null) {
            for (GeoFence gf : fences) {
                // For a new fence (id 0), any existing fence with the same name conflicts, since
                // saved fences have nonzero ids.
                if (gf.name.equalsIgnoreCase(geoFence.name) && geoFence.id != gf.id) {
                    CobraDialogFragment.buildAlertDialog(null, 0, this.getString(R.string.warning),
                            this.getString(R.string.geofence_already_exists), true, this.getString(R.string.bt_ok)).show(
                            this.getSupportFragmentManager(), "alert_dialog");

                    return;
                }
            }
        }

        //Set the geofence type
        int spinnerPos = type.getSelectedItemPosition();
        // Reverse of the mapping in initViews: 0 is "INPUT", 1 is "OUTPUT", 2 is "BOTH".
        String alertType = null;
        if (spinnerPos == 2) {
            alertType = "BOTH";
        } else if (spinnerPos == 1) {
            alertType = "OUTPUT";
        } else if (spinnerPos == 0) {
            alertType = "INPUT";
        }

        geoFence.alertType = alertType;

        //Unselect geofence
        geoFence.selected = false;

        //All set up, save geofence
        showDefaultProgressDialog(0, getString(R.string.geofence_loading));
        // Runs synchronously here; the dialog is dismissed and the activity finished from inside
        // saveCurrentGeoFence on success.
        saveCurrentGeoFence();
        if (isPortrait() && sliding_layout != null)
            sliding_layout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

    }

    /**
     * Only asks for confirmation; the actual delete runs from onActivityResult when request 800
     * returns RESULT_OK.
     */
    void delete_btnClicked() {
        // Show dialog

        CobraDialogFragment.build(null, 800, GeoFenceDetailActivity.this.getString(R.string.geofence_warning),
                GeoFenceDetailActivity.this.getString(R.string.geofence_deletion_confirm), true, false, false, 0,
                GeoFenceDetailActivity.this.getString(R.string.bt_ok), GeoFenceDetailActivity.this.getString(R.string.bt_no),
                null).show(GeoFenceDetailActivity.this.getSupportFragmentManager(), "confirm_delete_dialog");

    }

    /**
     * Moves the camera to the first address found for the typed search text. An empty list shows
     * an error toast and leaves the map where it is.
     */
    void reverseGeoCodingResult(List<Address> addresses) {
        // Runs the toast when the list is empty; the else branch below handles the non-empty case.
        if (addresses.size() == 0)

            Toast.makeText(this, getString(R.string.geofence_address_map_error), Toast.LENGTH_LONG).show();
        else {
            try {
                Address bestResult = addresses.get(0);
                com.google.android.gms.maps.model.LatLng latLang =
                        new com.google.android.gms.maps.model.LatLng(bestResult.getLatitude(), bestResult.getLongitude());
                // Zoom 11 is below minZoomLevel at most latitudes (about 12.20 at the equator), so
                // the camera listener then animates back to the minimum zoom around the found
                // address.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLang, 11));
            } catch (Exception ex) {
                Logger.error("Error: " + ex);
            }
        }
    }

    /**
     * Gets the car position and announces it with a sticky CarPositionUpdatedEvent. Without force,
     * a cached or non-forced server position is used when it has nonzero coordinates; otherwise a
     * forced server fetch is made.
     */
    void getCarLocation(boolean force) {
        if (map == null)
            return;

        Logger.debug("Requesting car position: " + force);


        // A missing user or contract just dismisses the dialog, with no error shown.
        User user = appLib.getServerLib().getUser();
        if (user == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissDefaultProgressDialog();
                }
            });
            return;
        }

        // Get current Contract
        Contract ct = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
        // The contract is taken from the app preference index here, not from getCurrentContract.
        if (ct == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissDefaultProgressDialog();
                }
            });
            return;
        }

        // First tries the contract's stored position, then a non-forced server fetch. A network
        // error here shows a toast and then falls through to the forced fetch below.
        if (!force) {
            GPSPositionInfo carPos = ct.gpsPositionInfo;
            // The false and 0 arguments ask for the last known position without forcing an update.
            if (carPos == null) {
                try {
                    carPos = appLib.getServerLib().getLastDeviceGPSPosition(ct, false, 0);
                } catch (final CobraNetworkException cne) {
                    Logger.error("Unable to update car position", cne);
                    final String err = cne.getMessage();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GeoFenceDetailActivity.this, getString(R.string.unable_update_car_pos, err), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            // A latitude or longitude of exactly 0 counts as no position. Example: lat 45.0 with
            // lon 0.0 falls through to the forced fetch.
            if (carPos != null && carPos.latitude != 0 && carPos.longitude != 0) {
                carPosition = new LatLng(carPos.latitude, carPos.longitude);
                // We're done
                EventBus.getDefault().postSticky(new GeoFenceDetailActivity.CarPositionUpdatedEvent(this, carPos));
                return;
            }
        }

        // Update the Contract position now
        try {
            // Forced fetch, with 120 * 1000 (120000) passed as the final argument.
            final GPSPositionInfo carPos = appLib.getServerLib().getLastDeviceGPSPosition(ct, true, 120 * 1000);
            if (carPos != null) {
                carPosition = new LatLng(carPos.latitude, carPos.longitude);
            } else {
                Logger.debug("Car position is NULL");
            }
            // Posted even when carPos is null; the handler then dismisses the dialog and, if no
            // earlier position exists, shows an error toast.
            EventBus.getDefault().postSticky(new GeoFenceDetailActivity.CarPositionUpdatedEvent(this, carPos));
        } catch (final CobraNetworkException cne) {
            Logger.error("Unable to update car position", cne);
            // The alert is shown only while the activity is in front and not finishing, which
            // avoids a fragment transaction on a screen that is going away.
            if (isInFront && !isFinishing())
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Dismiss the progress dialog.
                        dismissDefaultProgressDialog();

                        CobraDialogFragment.buildAlertDialog(null, 0, com.tordefen.mobile.appframework.Utils.getString(GeoFenceDetailActivity.this, "info"),
                                GeoFenceDetailActivity.this.getString(R.string.geofence_cannot_update_car_position, "\n" + cne.getMessage()), true, com.tordefen.mobile.appframework.Utils.getString(GeoFenceDetailActivity.this, "ok"))
                                .show(GeoFenceDetailActivity.this.getSupportFragmentManager(), "alert");
                    }
                });
        }
    }

    /**
     * Asks Geocoder for at most one match for the text. This call blocks while the lookup runs; an
     * IOException is only logged, and the map does not move.
     */
    void updateMapPositionToAddress(String address) {
        Geocoder geoCoder = new Geocoder(this, Locale.getDefault());
        try {
            // The list is passed on as-is, so an empty result reaches the toast branch in
            // reverseGeoCodingResult.
            List<Address> reverseGeocodingResults = geoCoder.getFromLocationName(address, 1);
            reverseGeoCodingResult(reverseGeocodingResults);
        } catch (IOException ex) {
            Logger.error("Error: " + ex);
        }
    }

    /**
     * Stores the fence as a device configuration holding its two corners and alert type. A new
     * fence is added, while an existing one is first pushed to the device if it is activated, then
     * updated. Success finishes the activity; any CobraNetworkException shows an alert and keeps
     * the screen open.
     */
    void saveCurrentGeoFence() {
        // Save the geofence in the newly added Contract system
        if (geoFence != null) {
            // This reads getUser() without a null check, unlike getCarLocation.
            Contract ct = appLib.getServerLib().getUser().getContract(Prefs.getAppPrefs().getCurrentContractIndex());
            if (ct == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDefaultProgressDialog();
                    }
                });
                return;
            }

            // The old configuration is matched by id. A new fence has id 0, so it matches only a
            // configuration whose id is also 0.
            Configuration oldConfiguration = null;
            if (ct.configurations != null) {
                for (Configuration c : ct.configurations) {
                    if (c.id == geoFence.id) {
                        oldConfiguration = c;
                        break;
                    }
                }
            }

            // Create the property list out of it
            PropertyList pl = new PropertyList();
            // The NW and SE corners are stored as decimal strings through Java string
            // concatenation, alongside the alert type; radius and zoom are not sent.
            pl.addProperty(new Property("C_ZONE1_LAT_1", geoFence.nwLatitude + ""));
            pl.addProperty(new Property("C_ZONE1_LON_1", geoFence.nwLongitude + ""));
            pl.addProperty(new Property("C_ZONE1_LAT_2", geoFence.seLatitude + ""));
            pl.addProperty(new Property("C_ZONE1_LON_2", geoFence.seLongitude + ""));
            pl.addProperty(new Property("C_ZONE1_TYPE", geoFence.alertType));

            // geoFence.selected is passed twice; save_btnClicked sets it false just before this
            // call.
            Configuration currentConfiguration =
                    new Configuration(geoFence.id, geoFence.name, geoFence.selected/*DO/DI*/, geoFence.selected, pl);

            // Server calls here block. A device command failure is turned into a
            // CobraNetworkException with code -3000, so it reaches the same error dialog as
            // network errors.
            try {
                // Check if it's a new configuration or if we update an existing one.
                if (oldConfiguration == null) {
                    // This is new configuration, add to the end.
                    List<Configuration> newConfigurations = appLib.getServerLib().addConfiguration(ct.deviceId, currentConfiguration);
                    // Update the new configurations.
                    getCurrentContract().configurations = newConfigurations;

                    // Set the id to the new geofence, as all new geofences has id 0 and the name is unique then we can set the id.
                    for (Configuration conf : newConfigurations) {
                        // The new id is found by an exact label match in the returned list. This
                        // relies on the unique name checked in save_btnClicked, though that check
                        // ignores case and this one does not.
                        if (conf.label.equals(currentConfiguration.label)) {
                            // Set the id now.
                            currentConfiguration.id = conf.id;
                            break;
                        }
                    }

                } else {
                    // If it is activated in the device, send the updated zone to the device first.
                    if (oldConfiguration.isActivated) {
                        // An activated fence is pushed to the device and the command is awaited
                        // with 180 * 1000 as the limit, before the stored configuration is
                        // replaced.
                        CommandStatus status = appLib.getServerLib().setGeofence(ct, geoFence);
                        CommandStatus resstatus = appLib.getServerLib().waitForCommandCompleted(status, 180 * 1000);
                        if (!resstatus.isSuccess()) {
                            // A negative code sends the error dialog to the exception message,
                            // because that dialog shows the HTTP-code text only for positive
                            // codes.
                            throw new CobraNetworkException(-3000,
                                    getString(R.string.err_unable_deactivate_geofence), null);
                        }
                    }

                    // This is a geofence to update. Replace the old one.
                    List<Configuration> newConfigurations = appLib.getServerLib().updateConfiguration(ct.deviceId, currentConfiguration);
                    // Update the new configurations.
                    getCurrentContract().configurations = newConfigurations;
                }
                // finish() is called before the toast; the toast uses the activity context and
                // still shows after finishing.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dismiss the progress dialog.
                        dismissDefaultProgressDialog();

                        GeoFenceDetailActivity.this.finish();
                        Toast.makeText(GeoFenceDetailActivity.this, GeoFenceDetailActivity.this.getString(R.string.geofence_saved),
                                Toast.LENGTH_LONG).show();
                    }
                });
            } catch (final CobraNetworkException cne) {
                Logger.error("Error: " + cne);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dismiss the progress dialog.
                        dismissDefaultProgressDialog();

                        String errorMessage = GeoFenceDetailActivity.this.getString(R.string.geofence_generic_error);

                        // A positive code shows the HTTP error text with that code. Otherwise the
                        // exception message is shown, and the generic text only when both are
                        // missing.
                        if (cne.getErrorCode() > 0) {
                            errorMessage = GeoFenceDetailActivity.this.getString(R.string.geofence_http_error, cne.getErrorCode());

                        } else if (cne.getMessage() != null) {
                            errorMessage = cne.getMessage();
                        }
                        CobraDialogFragment.buildAlertDialog(null, 0,
                                com.tordefen.mobile.appframework.Utils.getString("info"), errorMessage, true,
                                com.tordefen.mobile.appframework.Utils.getString("OK")).show(GeoFenceDetailActivity.this.getSupportFragmentManager(), "alert");
                    }
                });

            }
        }
    }

    /**
     * For a saved fence, this deactivates it on the device when it is active, then deletes its
     * configuration, then finishes. An unsaved fence (id 0 or no fence) has nothing on the server,
     * so it just finishes with the "deleted" toast.
     */
    void deleteCurrentGeoFence() {

        // Positive ids only; id 0 goes to the local-only branch below.
        if (geoFence != null && geoFence.id > 0) {
            // Existing GeoFence, send delete/stop commands to the remote device first, then delete its configuration
            // Get current Contract
            Contract ct = appLib.getServerLib().getUser().getContract(Prefs.getAppPrefs().getCurrentContractIndex());
            if (ct == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDefaultProgressDialog();
                    }
                });
                return;
            }

            Configuration oldConfiguration = null;
            if (ct.configurations != null) {
                for (Configuration c : ct.configurations) {
                    if (c.id == geoFence.id) {
                        oldConfiguration = c;
                        break;
                    }
                }
            }

            // Deactivation comes first, so a fence still active on the device is not left running
            // after its configuration is gone. If deactivation fails, the exception skips the
            // delete.
            try {
                // If we had it activated in device, remove it from device at first.
                if (oldConfiguration != null && oldConfiguration.isActivated) {
                    // Deactivate the zone
                    CommandStatus status = appLib.getServerLib().setGeofence(ct, null);
                    // setGeofence with null acts as the deactivation command here, and completion
                    // is awaited with 180 * 1000 as the limit.
                    CommandStatus resstatus = appLib.getServerLib().waitForCommandCompleted(status, 180 * 1000);
                    if (!resstatus.isSuccess()) {
                        throw new CobraNetworkException(-3000,
                                getString(R.string.err_unable_deactivate_geofence), null);
                    }
                    // Cleared only after a successful deactivation, so the contract does not keep
                    // pointing at a removed fence.
                    getCurrentContract().currentGeoFence = null;
                }

                // Delete the configuration
                appLib.getServerLib().deleteConfiguration(ct.deviceId, geoFence.id);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDefaultProgressDialog();

                        Toast.makeText(GeoFenceDetailActivity.this, GeoFenceDetailActivity.this.getString(R.string.geofence_deleted),
                                Toast.LENGTH_LONG).show();

                        GeoFenceDetailActivity.this.finish();
                    }
                });
            } catch (final CobraNetworkException cne) {
                Logger.error("Error: " + cne);
                // Error message
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDefaultProgressDialog();

                        String message = cne.getMessage();
                        if (message == null || message.length() == 0)
                            message = GeoFenceDetailActivity.this.getString(R.string.geofence_generic_error);
                        CobraDialogFragment.buildAlertDialog(null, 974, GeoFenceDetailActivity.this.getString(R.string.info),
                                message, true, GeoFenceDetailActivity.this.getString(R.string.bt_ok)).show(GeoFenceDetailActivity.this.getSupportFragmentManager(), "alert");
                    }
                });
            }
        } else {
            // Same UI outcome as a successful server delete: dismiss the dialog, show the toast,
            // finish.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissDefaultProgressDialog();
                    Toast.makeText(GeoFenceDetailActivity.this, GeoFenceDetailActivity.this.getString(R.string.geofence_deleted),
                            Toast.LENGTH_LONG).show();

                    GeoFenceDetailActivity.this.finish();
                }
            });
        }
    }


    /**
     * Writes the fence corners from a square centred on the camera target's screen point. The
     * square's half-side is the pixel value Utils.dpToPx gives for CIRCLE_RADIUS, and its corners
     * are projected back to coordinates.
     */
    private void updateGeofenceBounds(GeoFence fence) {
        // Despite the variable name, this is a pixel count used as the half-side of the square.
        int pixelWidthHeightInDp = Utils.dpToPx(CIRCLE_RADIUS);

        Projection projection = map.getProjection();
        CameraPosition camPos = map.getCameraPosition();


        // The square is centred on the camera target's screen location, not on the display centre
        // that calculateNewRadius uses.
        Point center = projection.toScreenLocation(camPos.target);
        Logger.info("map center:" + center);

        // Example: centre (540, 960) with a half-side of 450 gives a top-left of (90, 510) and a
        // bottom-right of (990, 1410).
        Point topLeft = new Point(center.x - pixelWidthHeightInDp, center.y - pixelWidthHeightInDp);
        Point bottomRight = new Point(center.x + pixelWidthHeightInDp, center.y + pixelWidthHeightInDp);

        com.google.android.gms.maps.model.LatLng l1, l2;
        l1 = projection.fromScreenLocation(topLeft);
        l2 = projection.fromScreenLocation(bottomRight);
        Logger.info("Rect coords:" + l1 + " -> " + l2);

        // Update view coordinates
        fence.nwLatitude = l1.latitude;
        // Projecting the top-left screen corner gives the north-west corner and bottom-right gives
        // south-east, because screen y grows southwards on an unrotated map.
        fence.nwLongitude = l1.longitude;
        fence.seLatitude = l2.latitude;
        fence.seLongitude = l2.longitude;
    }


    /**
     * Returns the ground distance in metres between two screen points that are
     * dpToPx(CIRCLE_RADIUS) pixels apart, on a horizontal line through the display centre.
     */
    private float calculateNewRadius() {
        int widthInPixelsFromHorizontalCircleSpan = Utils.dpToPx(CIRCLE_RADIUS);

        //middle of screen x-center - horizontal span
        Projection projection = map.getProjection();

        // Integer division centres the two points on the screen width. Example: width 1080 and
        // span 450 give x = 765 and x = 315, 450 px apart, both at heightPixels / 2.
        Point p1 = new Point((Utils.currentDisplayMetrics.widthPixels + widthInPixelsFromHorizontalCircleSpan) / 2, Utils.currentDisplayMetrics.heightPixels / 2);
        Point p2 = new Point((Utils.currentDisplayMetrics.widthPixels - widthInPixelsFromHorizontalCircleSpan) / 2, Utils.currentDisplayMetrics.heightPixels / 2);

        com.google.android.gms.maps.model.LatLng l1, l2;
        l1 = projection.fromScreenLocation(p1);
        l2 = projection.fromScreenLocation(p2);

        float[] results = new float[1];
        // distanceBetween writes the result into results[0]. That distance covers the whole span
        // between the points, and it is what gets stored as the fence radius.
        android.location.Location.distanceBetween(l1.latitude, l1.longitude, l2.latitude, l2.longitude, results);

        Logger.info("calculated radius meters:" + results[0]);
        return results[0];
    }

    /**
     * Receives the first fix from startLocationUpdating, shows the user marker and centres on it
     * at DEFAULT_MAP_ZOOM.
     */
    @Override
    public void onLocationChanged(final Location location) {
        Logger.debug("User position updated to " + location);

        userPosition = new LatLng(location.getLatitude(), location.getLongitude());
        // Updates are removed right after the first fix, so each request started by
        // initLocationUpdate gives one position.
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        dismissDefaultProgressDialog();

        // The dialog is dismissed both before and inside this runnable; the marker and camera
        // changes happen only inside it, on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                dismissDefaultProgressDialog();

                com.google.android.gms.maps.model.LatLng userLoc =
                        new com.google.android.gms.maps.model.LatLng(userPosition.latitude, userPosition.longitude);

                if (userMarker == null) {
                    Bitmap marker = bitmapFromTextDrawable("o", -5226061);
                    userMarker = map.addMarker(new MarkerOptions().position(userPosition.getLatLng()).icon(BitmapDescriptorFactory.fromBitmap(marker)));
                } else {
                    userMarker.setPosition(userLoc);
                }

                map.animateCamera(CameraUpdateFactory.newLatLngZoom(userLoc, DEFAULT_MAP_ZOOM));
            }
        });
    }

    /**
     * Expands the panel only in a portrait layout that has the sliding panel; otherwise it does
     * nothing.
     */
    public void nameClicked() {
        //focus on name field
        if (isPortrait() && sliding_layout != null)
            sliding_layout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Left empty on purpose so clicks on the detail container are absorbed.
     */
    void detail_containerClicked() {
        //consume click
    }
}
