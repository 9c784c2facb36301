/*
 * Shows a vehicle's last known position and the user's own position as custom markers on a map,
 * and offers horn, re-centring, map-type, reload and route-guidance actions. The car position
 * comes from the server library, or is faked in demo mode. It is published as a
 * CarPositionUpdatedEvent on EventBus, and onEventMainThread draws it through updateMapMarkers,
 * while LocationManager callbacks keep userPosition current. Routes are fetched off the UI thread
 * by GetDirectionsTask into a DirectionResult, which showDirections renders as a polyline plus a
 * step-by-step panel. Nothing can be drawn until onMapReady has stored the map, and that callback
 * is also what triggers the first car-position request.
 */
package com.tordefen.mobile.carfindermodule;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.events.ModuleDataUpdatedEvent;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.carfindermodule.helpers.DirectionResult;
import com.tordefen.mobile.carfindermodule.helpers.GMapV2Direction;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.CommandStatus;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.GPSPositionInfo;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

/**
 * Activity that acts as its own location listener, map-ready callback and Play Services connection
 * listener, so every callback below writes into the same fields.
 */
public class CarFinderActivity
        extends CobraBaseActivity
        implements LocationListener, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {


    /**
     * Floating buttons; the directions and center buttons each open a sub-row of two choices (car
     * or on foot) held in their own container.
     */
    FloatingActionButton button_horn;
    FloatingActionButton button_directions;
    FloatingActionButton button_directions_car;
    FloatingActionButton button_directions_foot;
    FloatingActionButton button_center;
    FloatingActionButton button_center_car;
    FloatingActionButton button_center_man;
    TextView label_directions_time;
    TextView label_directions_estimate;
    RelativeLayout buttons_directions_container;
    RelativeLayout buttons_center_container;
    LinearLayout button_right_container;

    View direction_container;
    LinearLayout direction_header;
    TextView direction_name;
    ImageView direction_back;
    ImageView direction_next;
    ImageView button_close_directions;

    FloatingActionButton button_directions_mode_car;
    FloatingActionButton button_directions_mode_walk;

    RelativeLayout directions_view;
    TextView start_address;
    TextView end_address;
    ListView steps_list;

    TextView distance_label;
    TextView duration_label;

    protected ImageButton button_change_type;
    protected ImageButton button_reload;

    AppToolbar logintoolbar;
    GoogleApiClient mGoogleApiClient;

    protected MapFragment map_fragment;
    protected GoogleMap map;

    Geocoder geocoder;

    /**
     * Which sub-row of floating buttons is open, one of the *_DISPLAYED constants below; initViews
     * reads it to restore that layout, and _hideAll resets it to NOBUTTONS_DISPLAYED.
     */
    protected int _buttonStatus = NOBUTTONS_DISPLAYED;

    public static final int NOBUTTONS_DISPLAYED = -1;
    public static final int DIRECTIONS_DISPLAYED = 1;
    public static final int CENTERS_DISPLAYED    = 2;

    /**
     * Values passed to updateMapMarkers to choose which marker, if any, the camera moves to after
     * redrawing.
     */
    public static final int CENTER_NONE = 0;
    public static final int CENTER_CAR = 1;
    public static final int CENTER_USER = 2;

    /**
     * Zoom levels: the default is used when first centring on a marker, and the greater one when
     * focusing on a single direction step.
     */
    public static final int DEFAULT_MAP_ZOOM = 16;
    public static final int GREATER_MAP_ZOOM = 18;

    /**
     * Travel mode sent with the route request, either "driving" or "walking"; it also picks which
     * mode toggle is shown and the external maps flag.
     */
    protected String currentDirectionsMode;
    /**
     * Route currently shown, or null when no route is loaded; showDirections returns early while
     * it is null, and closing the panel clears it.
     */
    protected DirectionResult directions;
    /**
     * Zero-based index of the route step shown in the phone-layout step header or focused by the
     * camera.
     */
    protected int currentDirectionStep = 0;
    protected boolean directionsDisplayed = false;
    /**
     * Markers are removed and re-added on each redraw, so these fields always point at the latest
     * instances and their positions feed route requests and camera moves.
     */
    protected Marker carMarker;
    protected Marker userMarker;
    protected LatLng carPosition;
    protected Date carPositionUpdateDate;
    protected Location userPosition;
    /**
     * Becomes true on the first accepted location fix; until then any fix is taken, and after that
     * only a more accurate one. A reload sets it back to false.
     */
    protected boolean firstPositionAcquired = false;
    protected boolean centered = false;
    /**
     * Placeholder snippets for the markers, replaced by the reverse-geocoded address once
     * updateAddress resolves one.
     */
    protected String carAddress = "Unknown Address";
    protected String userAddress = "Unknown Address";

    protected CobraDialogFragment directionDialog;
    /**
     * Set by initViews when a route already exists, so that the next car-position update or fetch
     * redraws that route instead of leaving plain markers.
     */
    private boolean showDirectionsWhenMapReady = false;
    /**
     * True only between onResume and onPause.
     */
    boolean active = false;

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Keeps the best fix seen so far. Accuracy is a radius in metres, so a smaller value is
     * better; for example, a 12 m fix replaces a stored 30 m fix, but a 50 m one does not.
     */
    @Override
    public void onLocationChanged(Location location) {
        if(location == null) return;

        // The null check on userPosition comes first so the accuracy comparison never runs on a
        // missing fix.
        if (((!firstPositionAcquired) || (userPosition == null))
                ||  (location.getAccuracy() < userPosition.getAccuracy())) {
            Logger.debug("New location for user is better than " + userPosition);
            userPosition = location;

            if (!firstPositionAcquired) {
                firstPositionAcquired = true;
                Toast.makeText(this,R.string.user_position_acquired,Toast.LENGTH_SHORT).show();
            }

            // Redraws the markers without moving the camera, so a stream of fixes does not keep
            // pulling the view away from where the user panned.
            updateMapMarkers(CENTER_NONE);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * When a provider is switched on, updates are requested again from both GPS and network every
     * 1000 ms or 1 m. If no fix is known yet, the last known GPS fix is used, falling back to the
     * network one.
     */
    @Override
    public void onProviderEnabled(String provider) {
        Logger.debug("Provider enabled:" + provider);
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, this);

        if (userPosition == null) {
            userPosition = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (userPosition == null) {
                userPosition = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (userPosition != null) {
                Logger.debug("User position updated to:" + userPosition);
                updateMapMarkers(CENTER_NONE);
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Logger.debug("Provider disabled:" + provider);
    }

    /**
     * Styles the toolbar and every button with icon-font glyphs and theme colours, restores the
     * open button row and any route panel, then asks for the map asynchronously. onMapReady
     * continues the flow from there.
     */
    public void initViews() {

        // Runs before the map is stored, so on a first call it returns at the map null check; its
        // only effect then is dismissing the progress dialog.
        updateMapMarkers(CENTER_NONE);
        // Without a logged-in user there is no contract to show, so the app is restarted and
        // nothing else is set up.
        if(appLib.getServerLib().getUser() == null){
            this.restartApp(""+this,"user null");
            return;
        }
        String title = getString(R.string.title_activity_carfinder);
        // Bike-type apps get a different screen title.
        if (appConfig().appType == AppConfiguration.APP_TYPE_BIKE) {
            title = getString(R.string.title_activity_carfinder_bike);
        }
        Contract ct = getCurrentContract();
        String plate = "";
        if(ct != null) {
            plate = ct.asset.plateNumber;

            logintoolbar.configure(this);
            logintoolbar.setPlate(ct.asset.plateNumber);
            logintoolbar.setLastUpdate(Utils.getLastUpdateString(ct.lastUpdateDate));
            logintoolbar.setTitle(title);
            // On a tablet in landscape the back arrow first closes an open route panel; otherwise
            // it leaves the activity.
            logintoolbar.getBackButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(directionsDisplayed && isLandscape() && isTablet()){
                        button_close_directionsClicked();
                    }else{
                        finish();
                    }
                }
            });
        }
        // Each button image is a TextDrawable that draws one glyph from the app's icon font. If
        // the font is missing, the glyph is drawn in the default typeface and a debug line is
        // logged.
        Typeface icons = CobraAppLib_.getInstance_(null).getAppIconsFont();

        TextDrawable horndrawable = new TextDrawable(this);
        horndrawable.setText("p");
        horndrawable.setTextColor(appConfig().getPrimaryTextColor());
        if (icons != null) {
            horndrawable.setTypeface(icons);
        }
        else {
            Logger.debug("icons font is null!");
        }
        button_horn.setBackgroundTintList(ColorStateList.valueOf(appConfig().getFabColor()));
        button_horn.setImageDrawable(horndrawable);

        // The horn is hidden when there is no contract or the contract lacks the horn privilege.
        if(ct == null || ! ct.hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_ACTIVATE_HORN)){
            button_horn.setVisibility(View.GONE);
        }

        TextDrawable directiondrawable = new TextDrawable(this);
        directiondrawable.setText("m");
        directiondrawable.setTextColor(appConfig().getPrimaryTextColor());

        if (icons != null) {
            directiondrawable.setTypeface(icons);
        }
        else {
            Logger.debug("icons font is null!");
        }
        button_directions.setBackgroundTintList(ColorStateList.valueOf(appConfig().getFabColor()));
        button_directions.setImageDrawable(directiondrawable);

        TextDrawable directioncdrawable = new TextDrawable(this);
        directioncdrawable.setText("d");
        directioncdrawable.setTextColor(appConfig().getPrimaryColor());

        if (icons != null) {
            directioncdrawable.setTypeface(icons);
        }
        else {
            Logger.debug("icons font is null!");
        }
        button_directions_car.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
        button_directions_car.setImageDrawable(directioncdrawable);

        TextDrawable directionfdrawable = new TextDrawable(this);
        directionfdrawable.setText("k");
        directionfdrawable.setTextColor(appConfig().getPrimaryColor());

        if (icons != null) {
            directionfdrawable.setTypeface(icons);
        }
        else {
            Logger.debug("icons font is null!");
        }
        button_directions_foot.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
        button_directions_foot.setImageDrawable(directionfdrawable);

        TextDrawable ce = new TextDrawable(this);
        ce.setText("j");
        ce.setTextColor(appConfig().getPrimaryTextColor());

        if (icons != null) {
            ce.setTypeface(icons);
        }
        else {
            Logger.debug("icons font is null!");
        }
        button_center.setBackgroundTintList(ColorStateList.valueOf(appConfig().getFabColor()));
        button_center.setImageDrawable(ce);

        TextDrawable cce = new TextDrawable(this);
        cce.setText("d");
        cce.setTextColor(appConfig().getPrimaryColor());

        if (icons != null) {
            cce.setTypeface(icons);
        }
        else {
            Logger.debug("icons font is null!");
        }
        button_center_car.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
        button_center_car.setImageDrawable(cce);

        TextDrawable cme = new TextDrawable(this);
        cme.setText("k");
        cme.setTextColor(appConfig().getPrimaryColor());

        if (icons != null) {
            cme.setTypeface(icons);
        }
        else {
            Logger.debug("icons font is null!");
        }
        button_center_man.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
        button_center_man.setImageDrawable(cme);

        TextDrawable modecar = new TextDrawable(this);
        modecar.setText("d");
        modecar.setTextColor(appConfig().getPrimaryTextColor());

        if (icons != null) {
            modecar.setTypeface(icons);
        }
        else {
            Logger.debug("icons font is null!");
        }
        button_directions_mode_car.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryColor()));
        button_directions_mode_car.setImageDrawable(modecar);

        TextDrawable modewalk = new TextDrawable(this);
        modewalk.setText("k");
        modewalk.setTextColor(appConfig().getPrimaryTextColor());

        if (icons != null) {
            modewalk.setTypeface(icons);
        }
        else {
            Logger.debug("icons font is null!");
        }
        button_directions_mode_walk.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryColor()));
        button_directions_mode_walk.setImageDrawable(modewalk);

        // These two buttons are looked up by id here, not bound with the other views, and use a
        // flat background colour instead of a FAB tint.
        button_change_type = (ImageButton) this.findViewById(R.id.button_change_type);
        button_reload = (ImageButton) this.findViewById(R.id.button_reload);

        TextDrawable satellite = new TextDrawable(this);
        satellite.setText("A");
        satellite.setTextColor(appConfig().getPrimaryColor());
        satellite.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);

        if (icons != null) {
            satellite.setTypeface(icons);
        }
        else {
            Logger.debug("icons font is null!");
        }

        button_change_type.setBackgroundColor(appConfig().getPrimaryTextColor());
        button_change_type.setImageDrawable(satellite);

        TextDrawable reload = new TextDrawable(this);
        reload.setText("F");
        reload.setTextColor(appConfig().getPrimaryColor());
        reload.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);

        if (icons != null) {
            reload.setTypeface(icons);
        }
        else {
            Logger.debug("icons font is null!");
        }

        button_reload.setBackgroundColor(appConfig().getPrimaryTextColor());
        button_reload.setImageDrawable(reload);

        button_change_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonSatelliteClick();
            }
        });

        button_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonReloadClick();
            }
        });

        // The tablet-landscape layout has a separate direction header, clock and map icons, and
        // distance and duration labels, so it gets its own colour scheme; other layouts colour
        // only the step-name header.
        if(isTablet() && isLandscape()){
            label_directions_time.setTextColor(appConfig().getPrimaryTextColor());
            label_directions_estimate.setTextColor(appConfig().getPrimaryTextColor());
            direction_header.setBackgroundColor(appConfig().getPrimaryColor());
            direction_container.setBackgroundColor(appConfig().getPrimaryTextColor());

            TextDrawable clock = new TextDrawable(this);
            clock.setText("Q");
            clock.setTextColor(appConfig().getPrimaryTextColor());
            clock.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);

            if (icons != null) {
                clock.setTypeface(icons);
            }
            else {
                Logger.debug("icons font is null!");
            }

            ImageView img_clock = (ImageView) this.findViewById(R.id.clock_icon);
            img_clock.setImageDrawable(clock);

            TextDrawable map = new TextDrawable(this);
            map.setText("M");
            map.setTextColor(appConfig().getPrimaryTextColor());
            map.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);

            if (icons != null) {
                map.setTypeface(icons);
            }
            else {
                Logger.debug("icons font is null!");
            }

            ImageView img_map = (ImageView) this.findViewById(R.id.map_icon);
            img_map.setImageDrawable(map);

            distance_label.setTextColor(appConfig().getPrimaryTextColor());
            duration_label.setTextColor(appConfig().getPrimaryTextColor());


        }else{
            direction_name.setTextColor(appConfig().getPrimaryTextColor());
            direction_container.setBackgroundColor(appConfig().getPrimaryColor());
            label_directions_time.setTextColor(appConfig().getPrimaryColorDark());
            label_directions_estimate.setTextColor(appConfig().getPrimaryColorDark());
        }

        // Restores the sub-row that was open before, with the same negative margin the click
        // handlers apply, so the parent button overlaps its row.
        switch(_buttonStatus) {

            case NOBUTTONS_DISPLAYED:
                _hideAll();
                break;

            case DIRECTIONS_DISPLAYED:
                _hideAll();
                buttons_directions_container.setVisibility(View.VISIBLE);

                ViewGroup.MarginLayoutParams pass1 = (ViewGroup.MarginLayoutParams) button_directions.getLayoutParams();
                // Converts -28 dp to pixels; for example, at density 2.0 this gives -56 + 0.5 =
                // -55.5, which the int cast truncates toward zero to -55.
                pass1.topMargin = (int) (-28 * getResources().getDisplayMetrics().density + 0.5f);
                button_directions.setLayoutParams(pass1);
                break;
            case CENTERS_DISPLAYED:
                _hideAll();
                buttons_center_container.setVisibility(View.VISIBLE);

                ViewGroup.MarginLayoutParams pass2 = (ViewGroup.MarginLayoutParams) button_center.getLayoutParams();
                pass2.topMargin = (int) (-28 * getResources().getDisplayMetrics().density + 0.5f);
                button_center.setLayoutParams(pass2);
                break;
            default:
                break;
        }


        // Repeats the toolbar timestamp; when ct is null the NullPointerException is swallowed
        // here, so that case does not stop setup.
        try{
            logintoolbar.setLastUpdate(Utils.getLastUpdateString(ct.lastUpdateDate));
        }catch (Exception e){

        }

        if(directionsDisplayed){
            showDirectionsPanel();
        }

        // A route kept from before cannot be drawn until the map exists, so drawing is deferred to
        // the next car-position update or fetch.
        if(directions != null){
            showDirectionsWhenMapReady = true;
        }


        // getMapAsync calls onMapReady once the map can be used; every drawing method depends on
        // that call having stored the map.
        map_fragment  = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        map_fragment.getMapAsync(this);
    }

    /**
     * The Play Services client lives from onCreate to onDestroy. Its callbacks only log, and
     * positions come from LocationManager instead.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        buildGoogleApiClient();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onDestroy() {
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    /**
     * The event subscription and location updates are tied to onStart and onStop. Registering as
     * sticky delivers any CarPositionUpdatedEvent posted while the activity was stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().registerSticky(this);
        initLocations();
    }

    /**
     * On API 23 and above, runtime permission is asked for first, and updates start from
     * onRequestPermissionsResult once it is granted; older versions start updates directly.
     */
    private void initLocations(){
        if ((Build.VERSION.SDK_INT >= 23) &&
                (checkSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            requestLocationPermission();
        }
        else {
            enableLocationUpdating();
        }

    }

    private static final int REQUEST_LOCATION_PERMISSION_CODE = 118;
    /**
     * Starts updates only from providers present on the device, and seeds userPosition from the
     * last known GPS fix, then the network fix, when no position is held yet.
     */
    private void enableLocationUpdating() {

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
        }

        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, this);
        }

        // Each lookup runs only while userPosition is still null, so a GPS fix always takes
        // precedence over a network fix.
        if ((userPosition == null) && (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))) {
            userPosition = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        if ((userPosition == null) && (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))) {
            userPosition = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        Logger.debug("Location updates started, user position = " + userPosition);
    }

    private void requestLocationPermission() {
        requestPermissions(new String[]{ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION_CODE);
    }


    /**
     * Starts location updates once permission is granted, then reloads the car position. The
     * reload does nothing if the map is not ready yet.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_LOCATION_PERMISSION_CODE) {
            // An empty grantResults array means the request was cancelled, so it is treated as a
            // denial and nothing starts.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                enableLocationUpdating();
                handleButtonReloadClick();
            }
        }
    }

    /**
     * Unregisters from EventBus and removes location updates before the superclass call, so no
     * event or fix arrives while stopped.
     */
    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
        Logger.debug("Location updates stopped");
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        active = false;
        super.onPause();
    }


    /**
     * ******************************************************************************************
     * EVENT HANDLERS
     * ******************************************************************************************
     */

    public void onEventMainThread(CarPositionUpdatedEvent eventArgs) {
        // The progress dialog is dismissed before any checks, so it closes even when the event
        // turns out to be an error.
        Logger.debug("Car position updated event:" + eventArgs);
        dismissDefaultProgressDialog();
        if(eventArgs == null) return;
        // The sticky event is removed once handled so that a later onStart does not deliver and
        // redraw it again.
        EventBus.getDefault().removeStickyEvent(CarPositionUpdatedEvent.class);

        // A reported error, a missing position or date, or the sentinel coordinates -90 latitude
        // or -180 longitude all count as no usable position. An alert appears and the markers are
        // left unchanged.
        if ((eventArgs.error != null) ||
                (eventArgs.carPos == null) ||
                (eventArgs.carPos.gpsDate == null) ||
                (eventArgs.carPos.latitude == -90) ||
                (eventArgs.carPos.longitude == -180)) {
            String msg = getString(R.string.unable_update_car_pos, eventArgs.error == null ? "" : eventArgs.error.getMessage());
            CobraDialogFragment f = CobraDialogFragment.buildAlertDialog(null,
                    0,
                    getString(R.string.warning),
                    msg,
                    true,
                    getString(R.string.bt_ok));
            f.show(getSupportFragmentManager(), "error_dialog");
            return;

        }

        // The toolbar timestamp follows the GPS time of the fix, not the time it was received.
        if(eventArgs.carPos.gpsDate != null)
            logintoolbar.setLastUpdate(Utils.getLastUpdateString(eventArgs.carPos.gpsDate));

        // Tells other listeners that this module's data changed.
        EventBus.getDefault().post(new ModuleDataUpdatedEvent("CarFinderModule"));
        // Centres on the car; updateMapMarkers zooms only when the car marker did not exist
        // before.
        updateMapMarkers(CENTER_CAR);
        // Redraws a kept route over the new car position when initViews asked for it.
        if(showDirectionsWhenMapReady)
            showDirections();

    }

    /**
     * Carries a car position, or null when fetching failed, from getCarLocation to
     * onEventMainThread. The sender argument is passed to the AppEvent base.
     */
    public static class CarPositionUpdatedEvent extends AppEvent {

        private GPSPositionInfo carPos;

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
     * Carries no data; receiving it redraws the markers and centres on the user.
     */
    public static class UserPositionUpdatedEvent extends AppEvent {

    }

    /**
     * Delivered on the posting thread, because this is onEvent rather than onEventMainThread.
     */
    public void onEvent(UserPositionUpdatedEvent eventArgs) {
        updateMapMarkers(CENTER_USER);
    }

    /**
     * ******************************************************************************************
     * BUTTON HANDLERS
     * ******************************************************************************************
     */
    protected synchronized void buildGoogleApiClient() {
        // The client is built with the location services API only.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

    }

    /**
     * Toggles between normal and satellite map types; any other type switches back to normal.
     */
    protected void handleButtonSatelliteClick() {
        if(map != null) {
            if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        }

    }

    /**
     * Ignored until the map is ready. Otherwise it shows a loading dialog and fetches the car
     * position again.
     */
    protected void handleButtonReloadClick() {
        if(map != null) {
            showDefaultProgressDialog(0, getString(R.string.loading));
            Contract contract = getCurrentContract();
            // A contract without a PIN code counts as "manager off", which makes getCarLocation
            // skip the cached-position request and ask straight for a fresh fix.
            boolean manager_off = contract.pinCode == null || contract.pinCode.length() <= 0;
            // Resetting this lets the next location fix replace the stored one whatever its
            // accuracy.
            firstPositionAcquired = false;
            getCarLocation(manager_off);
        }
    }

    /**
     * Shows a loading dialog, then sends the horn command through performHorn.
     */
    void button_hornClicked() {
        this.showDefaultProgressDialog(0, getString(R.string.loading));
        performHorn();
    }


    /**
     * Sends the command and, if the server reports it pending, waits up to 60000 ms for
     * completion. Success and failure each end in an alert; both calls block the calling thread
     * while they run.
     */
    void performHorn() {
        try {
            CommandStatus commandStatus = appLib.getServerLib().setDissuasionSequence(getCurrentContract(), true);
            if (commandStatus.isPending()) {
                commandStatus = appLib.getServerLib().waitForCommandCompleted(commandStatus, 60 * 1000L);
            }

            this.dismissDefaultProgressDialog();

            if (commandStatus.isSuccess()) {
                CobraDialogFragment f = CobraDialogFragment.buildAlertDialog(null,
                        0,
                        getString(R.string.info),
                        getString(R.string.operation_completed),
                        true,
                        getString(R.string.bt_ok));
                f.show(this.getSupportFragmentManager(), "error_dialog");
            } else {
                CobraDialogFragment f = CobraDialogFragment.buildAlertDialog(null,
                        0,
                        getString(R.string.warning),
                        getString(R.string.server_connection_error),
                        true,
                        getString(R.string.bt_ok));
                f.show(this.getSupportFragmentManager(), "error_dialog");
            }
        }
        catch (Exception ex) {
            // Exceptions are reported only while the activity is in front, so no dialog is shown
            // over a backgrounded activity.
            if(this.isInFront) {
                this.dismissDefaultProgressDialog();
                String error = this.getString(R.string.server_connection_error);
                if (ex instanceof CobraNetworkException) {
                    CobraNetworkException cobraEx = (CobraNetworkException) ex;
                    // The server's own message replaces the generic connection error only when
                    // both an error code and a message came back.
                    if ((cobraEx.getErrCodeStr() != null) && (cobraEx.getMessage() != null)) {
                        error = cobraEx.getMessage();
                    }
                }

                CobraDialogFragment f = CobraDialogFragment.buildAlertDialog(null,
                        0,
                        getString(R.string.info),
                        error,
                        true,
                        getString(R.string.bt_ok));
                f.show(this.getSupportFragmentManager(), "error_dialog");
            }
        }
    }

    /**
     * Works as a toggle: a second tap closes the directions row, and any other state closes all
     * rows before opening this one.
     */
    void button_directionsClicked() {

        if(_buttonStatus == DIRECTIONS_DISPLAYED){
            _hideAll();
        }else{

            _hideAll();
            buttons_directions_container.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams pass = (ViewGroup.MarginLayoutParams) button_directions.getLayoutParams();
            pass.topMargin = (int) (-28 * getResources().getDisplayMetrics().density + 0.5f);

            button_directions.setLayoutParams(pass);

            _buttonStatus = DIRECTIONS_DISPLAYED;
        }

    }

    void button_centerClicked() {

        if(_buttonStatus == CENTERS_DISPLAYED){
            _hideAll();
        }else{
            _hideAll();
            buttons_center_container.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams pass = (ViewGroup.MarginLayoutParams) button_center.getLayoutParams();
            pass.topMargin = (int) (-28 * getResources().getDisplayMetrics().density + 0.5f);
            button_center.setLayoutParams(pass);
            _buttonStatus = CENTERS_DISPLAYED;
        }

    }

    /**
     * Collapses both sub-rows and resets the negative margins the open handlers set. It must run
     * before a row is opened, so only one row is ever shown.
     */
    private void _hideAll(){
        buttons_directions_container.setVisibility(View.GONE);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) button_directions.getLayoutParams();
        lp.topMargin = 0;
        button_directions.setLayoutParams(lp);

        buttons_center_container.setVisibility(View.GONE);
        ViewGroup.MarginLayoutParams lp2 = (ViewGroup.MarginLayoutParams) button_center.getLayoutParams();
        lp2.topMargin = 0;
        button_center.setLayoutParams(lp2);

        _buttonStatus = NOBUTTONS_DISPLAYED;
    }

    /**
     * Pans to the car without changing zoom; with no car marker yet, an alert explains the
     * position is unknown.
     */
    void button_center_carClicked() {
        if(carMarker != null){
            map.animateCamera(CameraUpdateFactory.newLatLng(carMarker.getPosition()));
        }else{
            CobraDialogFragment f = CobraDialogFragment.build(null,
                    0,
                    Utils.getString(this,"alert"),
                    getString(R.string.carf_car_position_unknown),
                    true,
                    false,
                    false,
                    0,
                    Utils.getString(this,"bt_ok"),
                    null,null);
            f.show(getSupportFragmentManager(), "dialog");
            return;
        }
    }

    void button_center_manClicked() {
        if(userMarker != null){
            map.animateCamera(CameraUpdateFactory.newLatLng(userMarker.getPosition()));
        }else{
            CobraDialogFragment f = CobraDialogFragment.build(null,
                    0,
                    Utils.getString(this,"alert"),
                    getString(R.string.user_position_unknown_enable_gps),
                    true,
                    false,
                    false,
                    0,
                    Utils.getString(this,"bt_ok"),
                    null,null);
            f.show(getSupportFragmentManager(), "dialog");
            return;
        }
    }

    /**
     * Both positions are needed to ask for a route, so each missing one gets its own alert.
     * Otherwise the driving mode is stored and the user chooses how to get directions.
     */
    void button_directions_carClicked() {
        if (userPosition == null) {
            CobraDialogFragment f = CobraDialogFragment.build(null,
                    0,
                    Utils.getString(this,"alert"),
                    getString(R.string.user_position_unknown_operation_not_available),
                    true,
                    false,
                    false,
                    0,
                    Utils.getString(this,"bt_ok"),
                    null,null);
            f.show(getSupportFragmentManager(), "dialog");
            return;
        }
        if (carPosition == null) {
            CobraDialogFragment f = CobraDialogFragment.build(null,
                    0,
                    Utils.getString(this,"alert"),
                    getString(R.string.car_position_unknown_operation_not_available),
                    true,
                    false,
                    false,
                    0,
                    Utils.getString(this,"bt_ok"),
                    null,null);
            f.show(getSupportFragmentManager(), "dialog");
            return;
        }
        // Only stores the mode; the route is requested after the choice made in the dialog,
        // handled in onActivityResult.
        currentDirectionsMode = "driving";
        _showDirectionSystemDialog();
    }

    void button_directions_footClicked() {
        if (userPosition == null) {
            CobraDialogFragment f = CobraDialogFragment.build(null,
                    0,
                    Utils.getString(this,"alert"),
                    getString(R.string.user_position_unknown_operation_not_available),
                    true,
                    false,
                    false,
                    0,
                    Utils.getString(this,"bt_ok"),
                    null,null);
            f.show(getSupportFragmentManager(), "dialog");
            return;
        }
        if (carPosition == null) {
            CobraDialogFragment f = CobraDialogFragment.build(null,
                    0,
                    Utils.getString(this,"alert"),
                    getString(R.string.car_position_unknown_operation_not_available),
                    true,
                    false,
                    false,
                    0,
                    Utils.getString(this,"bt_ok"),
                    null,null);
            f.show(getSupportFragmentManager(), "dialog");
            return;
        }

        currentDirectionsMode = "walking";
        _showDirectionSystemDialog();
    }


    /**
     * The car toggle is the one visible while a driving route is shown (see showDirections), so
     * tapping it fetches a walking route. The walk toggle below does the reverse.
     */
    void button_directions_mode_carClicked() {
        currentDirectionsMode = "walking";
        new GetDirectionsTask().execute(currentDirectionsMode);
    }

    void button_directions_mode_walkClicked() {
        currentDirectionsMode = "driving";
        new GetDirectionsTask().execute(currentDirectionsMode);
    }

    /**
     * Hides the route panel with slide animations, restores the normal buttons, wipes the route
     * from the map and redraws the car and user markers without the polyline.
     */
    void button_close_directionsClicked() {

        Animation slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slidedown_bottom);
        Animation slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slideup_top);

        directions_view.startAnimation(slideDownAnimation);
        directions_view.setVisibility(View.GONE);
        direction_container.startAnimation(slideUpAnimation);
        direction_container.setVisibility(View.GONE);


        // The horn reappears only when the contract has the horn privilege.
        Contract contract = getCurrentContract();
        if(contract.hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_ACTIVATE_HORN)) {
            button_horn.setVisibility(View.VISIBLE);
        }

        button_right_container.setVisibility(View.VISIBLE);

        // clear() removes every marker and polyline, but the carMarker and userMarker fields still
        // hold the removed markers, and their positions are reused below.
        this.map.clear();
        GoogleMap map1 = this.map;
        Marker marker = carMarker;
        map1.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition() ,DEFAULT_MAP_ZOOM));

        // The car marker is rebuilt with its own glyph and the same bitmap sizing as
        // updateMapMarkers.
        if (carMarker != null) {

            TextDrawable carIcon = new TextDrawable(this);
            carIcon.setText("n");
            carIcon.setTextColor(appConfig().getPrimaryColor());
            carIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 64);
            carIcon.setTypeface(appLib.getAppIconsFont());
            int width = carIcon.getIntrinsicWidth();
            if(width <= 0) width = 1;
            int height = carIcon.getIntrinsicHeight();
            if (height <= 0) height = 1;

            int verticalOffset = 20;
            height += verticalOffset;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            carIcon.setBounds(0, verticalOffset, canvas.getWidth(), canvas.getHeight() + verticalOffset);
            carIcon.draw(canvas);
            String  plate = getModelandPlate();
            this.carMarker = this.map.addMarker(new MarkerOptions()
                            .position(this.carMarker.getPosition())
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                            .title(plate)
                            .snippet(carAddress)
            );
        }
        // Closing forgets the route entirely, so a later showDirections returns early until a new
        // route is fetched.
        this.directionsDisplayed = false;
        this.directions = null;

        this.button_reload.setVisibility(View.VISIBLE);
        this.button_change_type.setVisibility(View.VISIBLE);

        if (this.userPosition != null) {
            LatLng pos =  new LatLng(this.userPosition.getLatitude(), this.userPosition.getLongitude());
            if (this.userMarker != null) {
                this.userMarker.remove();
            }

            TextDrawable userIcon = new TextDrawable(this);
            userIcon.setText("o");
            userIcon.setTextColor(appConfig().getPrimaryColor());
            userIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 64);
            userIcon.setTypeface(appLib.getAppIconsFont());
            int width = userIcon.getIntrinsicWidth();
            if(width <= 0) width = 1;
            int height = userIcon.getIntrinsicHeight();
            if (height <= 0) height = 1;

            int verticalOffset = 20;
            height += verticalOffset;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            userIcon.setBounds(0, verticalOffset, canvas.getWidth(), canvas.getHeight() + verticalOffset);
            userIcon.draw(canvas);

            String  plate = getModelandPlate();
            this.userMarker = this.map.addMarker(new MarkerOptions()
                            .position(pos)
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                            .title(getString(R.string.carfinder_user_baloon))
                            .snippet(userAddress)
            );
            updateAddress(userMarker.getPosition().latitude, userMarker.getPosition().longitude, true);
        }

    }

    /**
     * Steps back one route step, clamping at 0. The back arrow is hidden on the first step, and
     * the next arrow is shown again since a later step now exists.
     */
    void direction_backClicked() {

        currentDirectionStep--;
        if(currentDirectionStep < 0 )  currentDirectionStep = 0;

        if(currentDirectionStep == 0){
            direction_back.setVisibility(View.INVISIBLE);
        }
        direction_next.setVisibility(View.VISIBLE);

        direction_name.setText(_cleanupHtml(directions.md.getDirectionStep(directions.getDoc(), currentDirectionStep)));
        showStepLocation();
    }

    /**
     * Advances one step, clamped to the last index. For 5 steps, moving from index 4 stays at 4;
     * the next arrow hides at index 4 and the back arrow is shown.
     */
    void direction_nextClicked() {
        currentDirectionStep++;
        int size =  directions.md.getStepCount(directions.getDoc());
        if(currentDirectionStep >= size ) currentDirectionStep = size-1;
        if(currentDirectionStep >= size- 1 ){
            direction_next.setVisibility(View.INVISIBLE);
        }
        direction_back.setVisibility(View.VISIBLE);

        direction_name.setText(_cleanupHtml(directions.md.getDirectionStep(directions.getDoc(), currentDirectionStep)));
        showStepLocation();
    }

    /**
     * Used by the tablet step list. Indices beyond the last step are clamped to the last step, but
     * negative ones are not checked.
     */
    public void goToDirectionStep(int step){
        currentDirectionStep = step;
        int size =  directions.md.getStepCount(directions.getDoc());
        if(currentDirectionStep >= size ) currentDirectionStep = size-1;

        showStepLocation();

    }

    /**
     * Returns every step's instruction text with HTML tags replaced by spaces, for the tablet step
     * list.
     */
    public ArrayList<String> getDirectionsList(){
        ArrayList<String> ret = new ArrayList<String>();

        for(int i = 0; i< directions.md.getStepCount(directions.getDoc()); i++)
            ret.add(_cleanupHtml(directions.md.getDirectionStep(directions.getDoc(), i)));

        return ret;
    }



    /**
     * Request code 800 matches the dialog built in _showDirectionSystemDialog. A positive result
     * opens an external maps view from the user marker to the car marker; result 1 fetches the
     * route in-app.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if(requestCode == 800){
            // Both markers must exist, since their positions become the start and destination in
            // the query.
            if(resultCode == Dialog.BUTTON_POSITIVE) {
                if (this.userMarker == null || this.carMarker == null) {
                    return;
                }
                String uri = "http://maps.google.com/maps?saddr=" + String.valueOf(this.userMarker.getPosition().latitude)
                        + "," + String.valueOf(this.userMarker.getPosition().longitude);
                uri += "&daddr=" + String.valueOf(this.carMarker.getPosition().latitude) + "," + String.valueOf(this.carMarker.getPosition().longitude);
                // dirflg=w requests walking directions; any other mode sends d for driving.
                if (this.currentDirectionsMode.compareTo("walking") == 0) {
                    uri += "&dirflg=w";
                } else {
                    uri += "&dirflg=d";
                }
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(intent);
            }else if(resultCode == 1){
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        new GetDirectionsTask().execute(currentDirectionsMode);
                    }
                }, 800);

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Offers external maps or in-app guidance; its request code 800 routes the answer to
     * onActivityResult.
     */
    private void _showDirectionSystemDialog(){
        String title = getString(R.string.dialog_direction_title);
        String message = getString(R.string.dialog_direction_message);
        String nopositive = getString(R.string.dialog_direction_gmap);
        String nonegative = getString(R.string.dialog_direction_inapp);
        directionDialog = CobraDialogFragment.build(null,
                800,
                title,
                message,
                true,
                false,
                false,
                0,
                nopositive,
                null,
                nonegative);
        directionDialog.show(getSupportFragmentManager(), "ask_directions_dialog");
    }

    /**
     ******************************************************************************************
     * MAIN LOGIC
     * ******************************************************************************************
     */


    void getCarLocation(boolean manager_off) {
        // The dialog calls are posted to the UI thread so this method can run on any thread; the
        // server calls below block whichever thread calls it.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDefaultProgressDialog(0, getString(R.string.loading));
            }
        });


        // Demo mode waits 2 s, then places the car at a random offset of up to 0.2 degrees north
        // and east of the user. If userPosition is null, the NullPointerException lands in the
        // catch and shows the error alert.
        if (CobraServerLibrary.getInstance().isDemoMode()) {
            try {
                Thread.sleep(2000);
                Random r = new Random();
                double random = r.nextDouble() * 0.2;
                double random2 = r.nextDouble() * 0.2;

                GPSPositionInfo posInfo = new GPSPositionInfo(userPosition.getLatitude() + random, userPosition.getLongitude() + random2, new Date());
                this.carPosition = new LatLng(posInfo.latitude, posInfo.longitude);
                this.carPositionUpdateDate = posInfo.gpsDate;

                // Posted as a normal event, not sticky, so it reaches only subscribers registered
                // at that moment.
                EventBus.getDefault().post(new CarPositionUpdatedEvent(this, posInfo));
                return;
            } catch (Exception e) {
                Logger.error("Unable to update car position", e);
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String msg = getString(R.string.unable_update_car_pos, "");
                        CobraDialogFragment f = CobraDialogFragment.buildAlertDialog(null,
                                0,
                                getString(R.string.warning),
                                msg,
                                true,
                                getString(R.string.bt_ok));
                        f.show(getSupportFragmentManager(), "error_dialog");                    }
                });

                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDefaultProgressDialog();
                    }
                });
            }
            // Reached only after a demo failure, because the success path returns earlier.
            if(showDirectionsWhenMapReady)
                showDirections();
            return;
        }
        GPSPositionInfo posInfo = null;
        Logger.debug("Requesting car position: " + manager_off);

        // Without a user or a contract for the stored index there is nothing to query, so the
        // method returns silently and leaves any loading dialog showing.
        User user = appLib.getServerLib().getUser();
        if (user == null) {
            return;
        }

        Contract contract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
        if (contract == null) {
            return;
        }

        // Unless the manager is off, the cached position is tried first (second argument false,
        // wait 0). A usable result ends the method; otherwise the code falls through to a fresh
        // request.
        if (!manager_off) {
            try {
                posInfo = appLib.getServerLib().getLastDeviceGPSPosition(contract, false, 0);
            }
            catch (CobraNetworkException e) {
                Logger.error("Unable to update car position", e);
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String msg = getString(R.string.unable_update_car_pos, "");
                        CobraDialogFragment f = CobraDialogFragment.buildAlertDialog(null,
                                0,
                                getString(R.string.warning),
                                msg,
                                true,
                                getString(R.string.bt_ok));
                        f.show(getSupportFragmentManager(), "error_dialog");                    }
                });
            }
            // This dismiss runs whether the cached request succeeded or threw.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissDefaultProgressDialog();
                }
            });

            // Zero latitude or longitude is treated as no position, so the fresh request below is
            // made.
            if ((posInfo != null) &&
                    (posInfo.latitude != 0) &&
                    (posInfo.longitude != 0)) {
                carPosition = new LatLng(posInfo.latitude, posInfo.longitude);
                carPositionUpdateDate = posInfo.gpsDate;
                contract.gpsPositionInfo = posInfo;
                EventBus.getDefault().postSticky(new CarPositionUpdatedEvent(this, posInfo));
                return;
            }

        }

        // Requests a fresh fix, waiting up to 60 * 2000 = 120000 ms (two minutes).
        try{
            posInfo = appLib.getServerLib().getLastDeviceGPSPosition(contract, true, 60 * 2000L);
            if(posInfo != null) {
                carPosition = new LatLng(posInfo.latitude,posInfo.longitude);
                carPositionUpdateDate = posInfo.gpsDate;
            }

            // The event is posted even when posInfo is null; onEventMainThread then shows the
            // error alert.
            contract.gpsPositionInfo = posInfo;
            EventBus.getDefault().postSticky(new CarPositionUpdatedEvent(this, posInfo));
        }catch (CobraNetworkException e) {
            Logger.error("Unable to update car position", e);
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String msg = getString(R.string.unable_update_car_pos, "");
                    CobraDialogFragment f = CobraDialogFragment.buildAlertDialog(null,
                            0,
                            getString(R.string.warning),
                            msg,
                            true,
                            getString(R.string.bt_ok));
                    f.show(getSupportFragmentManager(), "error_dialog");
                    dismissDefaultProgressDialog();
                }
            });
        }
        // Redraws any deferred route after this fetch.
        if(showDirectionsWhenMapReady)
            showDirections();

    }


    /**
     * Rebuilds both markers from userPosition and carPosition, starts address lookups for each,
     * then optionally centres the camera. Returns early until the map is ready.
     */
    void updateMapMarkers(int centerEntity) {

        dismissDefaultProgressDialog();
        if(map == null) return;

        // When no fix is held yet and permission allows it, the last known GPS fix is read, with
        // the network fix as fallback.
        if (userPosition == null && ((Build.VERSION.SDK_INT < 23) ||
                (checkSelfPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            userPosition = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (userPosition == null) {
                userPosition = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }

        // Old markers are removed before new ones are added, so each redraw leaves exactly one
        // user marker and one car marker.
        if (userPosition != null) {
            LatLng pos = new LatLng(userPosition.getLatitude(), userPosition.getLongitude());
            if (userMarker != null) {
                userMarker.remove();
            }

            TextDrawable userIcon = new TextDrawable(this);
            userIcon.setText("o");
            userIcon.setTextColor(appConfig().getPrimaryColor());
            userIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 64);
            userIcon.setTypeface(appLib.getAppIconsFont());
            // Bitmap.createBitmap rejects zero or negative sizes, so each dimension is forced to
            // at least 1 when the drawable reports none.
            int width = userIcon.getIntrinsicWidth();
            if(width <= 0) width = 1;
            int height = userIcon.getIntrinsicHeight();
            if (height <= 0) height = 1;

            // The bitmap is 20 px taller and the glyph's bounds start 20 px down, so the glyph
            // sits lower in the marker image; the part pushed past the bottom edge is cut off.
            int verticalOffset = 20;
            height += verticalOffset;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            userIcon.setBounds(0, verticalOffset, canvas.getWidth(), canvas.getHeight() + verticalOffset);
            userIcon.draw(canvas);

            this.userMarker = map.addMarker(new MarkerOptions()
                            .position(pos)
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                            .title(getString(R.string.carfinder_user_baloon))
                            .snippet(userAddress)
            );
            updateAddress(this.userMarker.getPosition().latitude,this.userMarker.getPosition().longitude, true);
        }
        else {
            // The toast is shown only after a fix was accepted earlier, so it does not appear
            // while the first fix is still being waited for.
            if (firstPositionAcquired) {
                Logger.error("Unable to find user position");
                Toast.makeText(this, getString(R.string.error_user_location), Toast.LENGTH_SHORT).show();
            }
        }

        // Tracks whether a car marker existed before this redraw; only a first appearance zooms to
        // the default level, and later updates pan at the current zoom.
        boolean carMarkerWasNull = true;

        if (carPosition != null) {
            if (carMarker != null) {
                carMarker.remove();
                carMarkerWasNull = false;
            }
            TextDrawable carIcon = new TextDrawable(this);
            carIcon.setText(":");
            carIcon.setTextColor(appConfig().getPrimaryColor());
            carIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 64);
            carIcon.setTypeface(appLib.getAppIconsFont());
            int width = carIcon.getIntrinsicWidth();
            if(width <= 0) width = 1;
            int height = carIcon.getIntrinsicHeight();
            if (height <= 0) height = 1;

            int verticalOffset = 20;
            height += verticalOffset;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            carIcon.setBounds(0, verticalOffset, canvas.getWidth(), canvas.getHeight() + verticalOffset);
            carIcon.draw(canvas);

            String  plate = getModelandPlate();
            this.carMarker = map.addMarker(new MarkerOptions()
                            .position(carPosition)
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                            .title(plate)
                            .snippet(carAddress)
            );
            updateAddress(carMarker.getPosition().latitude, carMarker.getPosition().longitude, false);
        }

        // centered records that the camera has been moved to a marker at least once.
        if (centerEntity == CENTER_CAR) {
            if (carMarker != null) {
                if (carMarkerWasNull) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(carMarker.getPosition(), DEFAULT_MAP_ZOOM));
                }
                else {
                    map.animateCamera(CameraUpdateFactory.newLatLng(carMarker.getPosition()));
                }
                centered = true;
            }
        }
        else if (centerEntity == CENTER_USER) {
            if (userMarker != null) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(userMarker.getPosition(), DEFAULT_MAP_ZOOM));
                centered = true;
            }
        }
    }


     /**
      * Reverse-geocodes one coordinate and stores the result as the user or car address, then
      * updates the marker snippet and, on a tablet with a route shown, the start and end labels.
      * Any exception is swallowed after dismissing the progress dialog.
      */
     public void updateAddress(double lat, double lon, final boolean isUser){
        try{
            // Created on first use and kept for later lookups.
            if(geocoder == null) geocoder = new Geocoder(this, Locale.getDefault());

            // This Geocoder call blocks the calling thread until the lookup finishes; only the
            // first match is used.
            List<Address> addresses =  geocoder.getFromLocation(lat,lon, 1);
            if(addresses != null && !addresses.isEmpty()) {
                String result = "";
                Address returnedAddress = addresses.get(0);

                // Joins the non-empty address lines, each prefixed by ", ". For example, lines "1
                // Main St" and "Town" give ", 1 Main St, Town", and the substring(2) calls below
                // drop the leading separator.
                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    String ln = returnedAddress.getAddressLine(i);
                    if (ln != null && ln.length() > 0)
                        result += ", " + ln;
                }

                if(result != null && result.length() > 0) {
                    if (isUser) {
                        Logger.debug("resolved address position for user  ->" + result);
                        userAddress = result.substring(2);
                    } else {
                        Logger.debug("resolved address position for car  ->" + result);
                        carAddress = result.substring(2);
                    }

                    // Both branches set the same labels: start is always the user address and end
                    // the car address.
                    if(isTablet() && isLandscape() && directionsDisplayed) {
                        if(currentDirectionsMode.compareTo("driving") ==  0) {
                            start_address.setText(userAddress);
                            end_address.setText(carAddress);
                        }else{
                            start_address.setText(userAddress);
                            end_address.setText(carAddress);

                        }
                    }

                    // The snippet is applied through the decor view's handler on the UI thread.
                    // The marker is read when the runnable runs, so it is whichever marker the
                    // field holds by then.
                    Handler uiHandler = getWindow().getDecorView().getHandler();
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isUser) {
                                userMarker.setSnippet(userAddress);
                            } else {
                                carMarker.setSnippet(carAddress);
                            }
                        }
                    });
                }
            }

        }catch(Exception e){
            dismissDefaultProgressDialog();
        }
    }

    /**
     * Zooms to the greater level on the start location of the current step.
     */
    protected void showStepLocation(){

        CameraUpdate center = CameraUpdateFactory.newLatLngZoom(directions.md.getStepLocation(directions.getDoc(), currentDirectionStep), GREATER_MAP_ZOOM);

        map.animateCamera(center);
    }


    /**
     * Replaces the map contents with the route: a polyline from the user marker through every
     * route point to the car marker, fresh markers at both ends, and a camera fitted to all points
     * with a 100 dp margin. It then fills the step panel for the current layout.
     */
    protected void showDirections() {

        // The map is cleared before the null check on directions, so a call without a route still
        // leaves the map empty.
        this.map.clear();

        PolylineOptions rectLine = new PolylineOptions().width(10).color(appConfig().getPrimaryColor());
        // The user position is both the first polyline point and a bounds point, so it stays in
        // view even if the route starts elsewhere.
        rectLine.add(this.userMarker.getPosition());

        LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();
        latLngBuilder.include(this.userMarker.getPosition());

        if(directions == null) return;
        int size =  directions.directionPoints.size();
        for (int i = 0; i < size; i++) {
            DirectionResult.SerializableLatLng s = directions.directionPoints.get(i);
            LatLng ll = new LatLng(s.latitude, s.longitude);
            rectLine.add(ll);
            latLngBuilder.include(ll);
        }

        // The car position closes the line, joining the route's last point to the marker.
        rectLine.add(this.carMarker.getPosition());
        latLngBuilder.include(this.carMarker.getPosition());

        TextDrawable userIcon = new TextDrawable(this);
        userIcon.setText("o");
        userIcon.setTextColor(appConfig().getPrimaryColor());
        userIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 64);
        userIcon.setTypeface(appLib.getAppIconsFont());
        int width = userIcon.getIntrinsicWidth();
        if(width <= 0) width = 1;

        int height = userIcon.getIntrinsicHeight();
        if (height <= 0) height = 1;

        int verticalOffset = 20;
        height += verticalOffset;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        userIcon.setBounds(0, verticalOffset, canvas.getWidth(), canvas.getHeight() + verticalOffset);
        userIcon.draw(canvas);

        this.userMarker = map.addMarker(new MarkerOptions()
                        .position(this.userMarker.getPosition())
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                        .title(getString(R.string.carfinder_user_baloon))
                        .snippet(userAddress)
        );

        TextDrawable carIcon = new TextDrawable(this);
        carIcon.setText(":");
        carIcon.setTextColor(appConfig().getPrimaryColor());
        carIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 64);
        carIcon.setTypeface(appLib.getAppIconsFont());
        int cwidth = carIcon.getIntrinsicWidth();
        if(cwidth <= 0) cwidth = 1;
        int cheight = carIcon.getIntrinsicHeight();
        if (cheight <= 0) cheight = 1;

        verticalOffset = 20;
        cheight += verticalOffset;
        Bitmap cbitmap = Bitmap.createBitmap(cwidth, cheight, Bitmap.Config.ARGB_8888);
        Canvas ccanvas = new Canvas(cbitmap);
        carIcon.setBounds(0, verticalOffset, ccanvas.getWidth(), ccanvas.getHeight() + verticalOffset);
        carIcon.draw(ccanvas);
        String  plate = getModelandPlate();
        this.carMarker = map.addMarker(new MarkerOptions()
                        .position(this.carMarker.getPosition())
                        .icon(BitmapDescriptorFactory.fromBitmap(cbitmap))
                        .title(plate)
                        .snippet(carAddress)
        );
        map.addPolyline(rectLine);
        // Bounds padding is 100 dp converted to pixels.
        CameraUpdate center =
                CameraUpdateFactory.newLatLngBounds(latLngBuilder.build(), Utils.dpToPx(100.0F, getResources()));

        map.animateCamera(center);

        // Route distance comes in metres and is truncated to whole kilometres; for example, 2750 m
        // shows "2  Km".
        int distanceKM = (int) (directions.md.getDistanceValue(directions.getDoc())/1000.0);
        String durationText = directions.md.getDurationText(directions.getDoc());
        int durationVal = directions.md.getDurationValue(directions.getDoc());
        Date d = new Date();
        // Arrival time is now plus the route duration in seconds. The product is computed in int
        // arithmetic, so it is exact up to 2,147,483 seconds.
        d.setTime(d.getTime()+durationVal*1000);
        // The arrival time is formatted as hour without leading zero and two-digit minutes, for
        // example 9:05.
        SimpleDateFormat f = new SimpleDateFormat("H:mm");
        label_directions_time.setText(durationText+" - "+ f.format(d));
        label_directions_estimate.setText(String.valueOf(distanceKM)+"  Km");

        // Only the toggle for the current mode is shown; tapping it fetches the other mode.
        if(currentDirectionsMode.compareTo("driving") ==  0) {
            button_directions_mode_car.setVisibility(View.VISIBLE);
            button_directions_mode_walk.setVisibility(View.GONE);
        }else{
            button_directions_mode_car.setVisibility(View.GONE);
            button_directions_mode_walk.setVisibility(View.VISIBLE);
        }

        // Tablets in landscape list every step, and tapping one focuses the camera on it; other
        // layouts show one step at a time in the header with back and next arrows.
        if(isTablet() && isLandscape()) {

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.carfinder_list_dir, getDirectionsList());

            steps_list.setAdapter(adapter);
            steps_list.setTextFilterEnabled(true);

            // The list index equals the step index because getDirectionsList adds steps in order.
            steps_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CarFinderActivity.this.goToDirectionStep(position);
                }
            });

            if (currentDirectionsMode.compareTo("driving") == 0) {
                start_address.setText(userAddress);
                end_address.setText(carAddress);
            }else{
                start_address.setText(userAddress);
                end_address.setText(carAddress);
            }
        }else{

            direction_name.setText(_cleanupHtml(directions.md.getDirectionStep(directions.getDoc(), currentDirectionStep)));
            direction_back.setVisibility(View.INVISIBLE);

            // To restore a step other than the first, the index is decremented and
            // direction_nextClicked is called, which moves forward again and sets both arrows and
            // the camera. For example, step 3 goes to 2, then back to 3.
            if(currentDirectionStep > 0) {
                currentDirectionStep--;
                direction_nextClicked();
            }
        }

        // The panel slides in 800 ms later, and only the first time; the flag stops a redraw of an
        // open panel from animating it again.
        if(!directionsDisplayed) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    CarFinderActivity.this.showDirectionsPanel();
                }
            }, 800);

            directionsDisplayed = true;
        }

        // The empty listener makes the container clickable, so taps on it are consumed there
        // instead of reaching the views beneath.
        direction_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Slides in the route views and hides the horn, the right-hand buttons, the map-type button
     * and the reload button so they do not overlap the panel.
     */
    public void showDirectionsPanel(){

        Animation slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slideup_bottom);
        Animation slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slidedown_top);

        directions_view.startAnimation(slideUpAnimation);
        directions_view.setVisibility(View.VISIBLE);
        direction_container.startAnimation(slideDownAnimation);
        direction_container.setVisibility(View.VISIBLE);


        button_horn.setVisibility(View.GONE);
        button_right_container.setVisibility(View.GONE);
        button_change_type.setVisibility(View.GONE);
        button_reload.setVisibility(View.GONE);

    }

    /**
     * Stores the map so drawing can begin, then requests the car position: the cached one first,
     * then a fresh one.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        Logger.debug("Map Ready");
        getCarLocation(false);
    }

    /*
    * PRIVATE CODE
    * */
    private String _cleanupHtml(String doc) {

        // Replaces every tag with a space using a non-greedy match, so "Turn <b>left</b>" becomes
        // "Turn  left ". A null step becomes an empty string.
        return doc != null ? doc.replaceAll("\\<.*?\\>", " ") : "";
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.debug("Google api lib connected");
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    /**
     * Fetches and parses a route between the user and car markers for the mode passed to
     * execute(), then hands it to showDirections on the UI thread.
     */
    private class GetDirectionsTask extends AsyncTask<String, Void, DirectionResult>
    {
        LatLng user_position;
        LatLng car_position;

        /**
         * Marker positions are read here on the UI thread because map objects cannot be touched
         * from doInBackground. The map is then cleared while the route loads.
         */
        @Override
        protected void onPreExecute() {
            // A missing marker leaves its position null, which makes doInBackground return no
            // route.
            if(userMarker != null) user_position = userMarker.getPosition();
            if(carMarker != null) car_position = carMarker.getPosition();
            map.clear();
            CarFinderActivity.this.showDefaultProgressDialog(0, getString(R.string.loading));
        }

        @Override
        protected DirectionResult doInBackground(String... modes) {
            if(user_position == null) return null;
            if(car_position == null) return null;
            GMapV2Direction md = new GMapV2Direction();
            DirectionResult dir = null;
            try {
                // Downloads the raw route document and parses its points. The bytes are kept in
                // the result so step text, distance and duration can be read from it later.
                byte[] doc = md.getDocument(user_position, car_position, modes[0]);



                ArrayList<LatLng> directionPoints = md.getDirection(md.getDocFromBytes(doc));

                dir = new DirectionResult(doc,md,directionPoints);
            } catch (Exception e) {
                dir = null;
            }

            return dir;
        }

        @Override
        protected void onPostExecute(DirectionResult result) {
            CarFinderActivity.this.dismissDefaultProgressDialog();

            // On failure a toast is shown and the car position is reloaded, because the map was
            // cleared in onPreExecute and needs its markers again.
            if(result == null){
                Toast.makeText(CarFinderActivity.this, getString(R.string.carfinder_directions_erorr), Toast.LENGTH_LONG).show();
                getCarLocation(false);
            }

            // The route is not applied once the map fragment is gone, detached or not resumed, or
            // when there is no result.
            if (map_fragment == null || map_fragment.getActivity() == null || result == null || !map_fragment.isResumed())
            {
                return;
            }


            // A new route always starts at its first step.
            directions = result;
            currentDirectionStep = 0;

            showDirections();
        }
    }

    /**
     * Matches the toolbar back arrow: on a tablet in landscape with a route shown, back closes the
     * route first.
     */
    @Override
    public void onBackPressed() {
        if(directionsDisplayed && isLandscape() && isTablet()){
            button_close_directionsClicked();
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Builds the car marker title as model, a space, then the plate, for example "Model X 1234"; a
     * null plate becomes an empty string.
     */
    public String getModelandPlate(){
        // Bike-type apps whose name contains the given marker use a fixed label in place of the
        // asset model.
        String model = appConfig().appType == AppConfiguration.APP_TYPE_BIKE && appConfig().appName.indexOf("TMAX") >= 0  ? "My TMAX" :  getCurrentContract().asset.model;
        String plate =  getCurrentContract().asset.plateNumber;
        plate = plate == null ? "" : plate;
        return model+" "+(plate == null ? "" : plate);
    }

}
