/*
 * Shows the vehicle's geofences as a list built from unit configurations loaded from the server,
 * and lets the user add one or switch which one is active. Loading and saving report back through
 * EventBus. loadConfigurations posts ConfigurationsLoadedEvent, which hides the progress dialog
 * and rebuilds the list in completeViews. saveGeoFence posts a sticky GeoFenceUpdatingEvent while
 * a command runs and a GeoFenceCompletedEvent after it; on success, that event's handler reloads
 * the configurations. The configurations, geoFences and currentGeoFence fields are shared state:
 * loading rewrites them and a successful save updates them.
 */
package com.tordefen.mobile.geofencemodule;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.models.CommandStatus;
import com.tordefen.mobile.cobraserverlibrary.models.Configuration;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.GeoFence;
import com.tordefen.mobile.cobraserverlibrary.models.Property;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/*
 * Geo Fence
 */
public class GeoFenceActivity extends CobraBaseActivity {

    /**
     * Extra key under which a GeoFence is passed; addgeofenceClicked uses the same literal string.
     */
    public static final String GEOFENCE_INTENT_KEY = "GEOFENCE";

    protected GeoFenceAdapter adapter;
    AbsListView list;
    /**
     * Rebuilt from configurations by getGeofences, sorted newest first.
     */
    protected ArrayList<GeoFence> geoFences;
    /**
     * Active geofence as decided by loadConfigurations or a successful saveGeoFence, null when
     * none is active; activateGeoFence compares its id to choose between activating and
     * deactivating.
     */
    protected GeoFence currentGeoFence;
    CobraDialogFragment progressDialog;
    FloatingActionButton addgeofence;
    TextView empty_message;
    RelativeLayout container;
    /**
     * Contract taken by loadConfigurations from the user's current contract index; saveGeoFence
     * sends commands against it, while other methods re-read getCurrentContract.
     */
    protected Contract contract;
    ImageView empty_icon;

    FrameLayout geofenceLoadingContainer;


    /**
     * Unit configurations from the server, or the contract's cached copy when loading fails; each
     * one may describe one geofence.
     */
    protected List<Configuration> configurations;

    AppToolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Images are cached both in memory and on disk, and the shared ImageLoader singleton is
        // initialised with this on every creation of the activity.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(config);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every return to the foreground re-reads configurations without reloading contracts from
        // the server first; the dialog is hidden when ConfigurationsLoadedEvent arrives.
        showProgressDialog();
        loadConfigurations(false);
    }

    public void initViews() {

        // Without a current contract the session is treated as expired and the app restarts, so
        // the rest of the method can rely on a contract.
        Contract contract = getCurrentContract();
        if (contract == null) {
            restartApp("GeoFenceActivity", "session expired");
            return;
        }

        if (toolbar != null) {
            toolbar.configure(this);
            toolbar.setPlate(contract.asset.plateNumber);
            toolbar.setLastUpdate(Utils.getLastUpdateString(contract.geoFenceStatusDate));
            toolbar.setTitle(getResources().getString(R.string.geofence_title_activity_geofence));
        }

        Typeface iconsFont = appLib.getAppIconsFont();

        // The empty-state icon is a single glyph of the app icon font, drawn at 128 dip in the
        // primary colour.
        TextDrawable addressIcon = new TextDrawable(this);
        addressIcon.setText("s");
        addressIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 128);
        addressIcon.setTextColor(CobraAppLib_.getInstance_(this).getAppConfig().getPrimaryColor());
        addressIcon.setTypeface(iconsFont);
        empty_icon.setImageDrawable(addressIcon);

        addgeofence.setBackgroundTintList(ColorStateList.valueOf(appConfig().getFabColor()));
    }

    //##################### PROGRESS DIALOG ############################
    public void showProgressDialog() {
        // The dialog is shown only while the activity is in front and not finishing, and any
        // earlier dialog is dismissed first, so at most one is tracked.
        if (isInFront && !isFinishing()) {
            hideProgressDialog();
            progressDialog = CobraDialogFragment.buildProgressDialogIndeterminate(
                    null, 0, null, getString(R.string.geofence_loading), false);
            progressDialog.show(getSupportFragmentManager(), "progress_dialog");
        }
    }

    /**
     * Same as the no-argument form but with a caller-chosen message, used while a geofence command
     * is sent.
     */
    public void showProgressDialog(int resId) {
        if (isInFront && !isFinishing()) {
            hideProgressDialog();
            progressDialog = CobraDialogFragment.buildProgressDialogIndeterminate(
                    null, 0, null, getString(resId), false);
            progressDialog.show(getSupportFragmentManager(), "progress_dialog");
        }
    }

    public void hideProgressDialog() {
        try {
            if (isInFront && !isFinishing()) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // Also dismisses any dialog found by its tag, which covers one the field no longer
                // references, such as a fragment restored by the fragment manager.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                        "progress_dialog");
                if (fragment != null && fragment instanceof DialogFragment) {
                    ((DialogFragment) fragment).dismiss();
                }
            }
        } catch (Exception e) {
            // Dismiss failures are only logged, so hiding never throws into the event handlers.
            Logger.error("Errror: " + e);
        }
    }

    //##################### REFRESH BUTTON ##############################

    /*
     *************** menu ******************
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        Typeface iconsFont = appLib.getAppIconsFont();
        // Both menu icons are glyphs of the icon font at 32 dip in the default text colour.
        menuInflater.inflate(R.menu.menu_geofence_list, menu);

        // Inform the user
        MenuItem infoItem = menu.findItem(R.id.action_info);
        TextDrawable infoIcon = new TextDrawable(this);
        infoIcon.setText("C");
        infoIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
        infoIcon.setTextColor(CobraAppLib_.getInstance_(this).getAppConfig().getDefaultTextColor());
        infoIcon.setTypeface(iconsFont);
        infoItem.setIcon(infoIcon);

        MenuItem reloadItem = menu.findItem(R.id.geofence_action_reload);
        TextDrawable reloadIcon = new TextDrawable(this);
        reloadIcon.setText("F");
        reloadIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
        reloadIcon.setTextColor(CobraAppLib_.getInstance_(this).getAppConfig().getDefaultTextColor());
        reloadIcon.setTypeface(iconsFont);
        reloadItem.setIcon(reloadIcon);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_info) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.geofence_info));
            builder.setTitle(getResources().getString(R.string.geofence_info_menu_label));
            builder.setPositiveButton("OK", null);
            builder.setCancelable(true);
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();

            //change OK color
            final Button btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btnPositive.setTextColor(appConfig().getPrimaryColor());
            return true;
        }

        if (item.getItemId() == R.id.geofence_action_reload) {
            // A sticky GeoFenceUpdatingEvent exists only while saveGeoFence runs, so reload is
            // ignored during a geofence command; the item is still reported as handled.
            if (EventBus.getDefault().getStickyEvent(GeoFenceUpdatingEvent.class) == null) {
                showProgressDialog();
                loadConfigurations(true);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
     *********** reload *************
     */
    public void queryData() {
        try {
            // Reloads contracts from the server before configurations. If an exception escapes, an
            // error event is posted, so the handler still hides the dialog and shows the failure
            // toast.
            loadConfigurations(true);

        } catch (Exception e) {
            Logger.error("Errror: " + e);
            ConfigurationsLoadedEvent event = new ConfigurationsLoadedEvent();
            event.setError(e);

            EventBus.getDefault().post(event);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop, so results posted while the
        // activity is stopped reach it only if they are sticky.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEventMainThread(GeoFenceCompletedEvent event) {
        // A successful command triggers a full reload, whose ConfigurationsLoadedEvent later hides
        // the dialog. A null status, as sent after a network failure, counts as failure.
        if (event.commandStatus != null && event.commandStatus.isSuccess()) {
            loadConfigurations(true);
        } else {
            hideProgressDialog();

            String msg = getString(R.string.set_geofence_error);
            if (event.getError() != null
                    && event.getError() instanceof CobraNetworkException) {
                final CobraNetworkException e = (CobraNetworkException) event.getError();
                // The server message replaces the generic text only when the network error carries
                // both an error code string and a message.
                if (e.getErrCodeStr() != null && e.getMessage() != null)
                    msg = e.getMessage();
            }

            CobraDialogFragment errorDialog = CobraDialogFragment.buildAlertDialog(null, 0,
                    getString(R.string.info), msg, true, getString(R.string.bt_ok));
            errorDialog.show(getSupportFragmentManager(), "error_dialog");
        }
    }

    public void onEventMainThread(ConfigurationsLoadedEvent event) {
        hideProgressDialog();

        // The list is rebuilt even when loading failed, so the fallback configurations still show;
        // the toast then reports the failure.
        completeViews();

        if (event.getError() != null) {
            try {
                Toast.makeText(GeoFenceActivity.this,
                        R.string.unable_to_load_geofences,
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Logger.error("Errror: " + e);
            }
        }
    }

    /**
     * Posted once a save command finishes or fails; a null commandStatus means no status was
     * obtained. The outer activity reads its private fields directly.
     */
    public static class GeoFenceCompletedEvent extends AppEvent {
        private GeoFence geoFence;
        private CommandStatus commandStatus;

        public GeoFenceCompletedEvent(GeoFence geoFence, CommandStatus commandStatus) {
            this.geoFence = geoFence;
            this.commandStatus = commandStatus;
        }
    }

    /**
     * Posted as a sticky event while a save command is running and removed when it ends; while it
     * exists, manual reload is blocked.
     */
    public static class GeoFenceUpdatingEvent extends AppEvent {
        private GeoFence geoFence;
        private CommandStatus commandStatus;

        public GeoFenceUpdatingEvent(GeoFence geoFence, CommandStatus commandStatus) {
            this.geoFence = geoFence;
            this.commandStatus = commandStatus;
        }
    }

    /**
     * Carries only an optional loading error.
     */
    protected class ConfigurationsLoadedEvent extends AppEvent {
    }

    /*
     *
     * *******************Geo Fence Form*********
     */
    void addgeofenceClicked() {
        // An empty GeoFence is handed to the detail screen; the list refreshes on return because
        // onResume reloads configurations.
        GeoFence geoFence = new GeoFence();
        Intent intent = new Intent(this, GeoFenceDetailActivity_.class);
        intent.putExtra("GEOFENCE", geoFence);
        startActivity(intent);

    }

    protected void markGeoFenceAsCurrent(GeoFence geofence) {
        currentGeoFence = geofence;
        // The adapter exists only after completeViews has shown a non-empty list, so this needs
        // that to have happened first.
        adapter.setCurrentGeoFence(geofence);
    }


    /*
     * populate a list of GeoFence from server info
     */
    private ArrayList<GeoFence> getGeofences(Contract contract) {

        ArrayList<GeoFence> list = new ArrayList<>();

        if (configurations != null && !configurations.isEmpty()) {
            for (Configuration configuration : configurations) {

                // Only configurations that have the first zone latitude become geofences; the
                // other corner properties and C_ZONE1_TYPE are then read on the assumption that
                // they exist.
                Property latitude1 = configuration.propertyList.getProperty("C_ZONE1_LAT_1");
                if (latitude1 == null) {
                    continue;
                }

                GeoFence geoFence = new GeoFence();

                geoFence.nwLatitude = latitude1.getDoubleValue();
                geoFence.nwLongitude = configuration.propertyList.getProperty("C_ZONE1_LON_1").getDoubleValue();
                geoFence.seLatitude = configuration.propertyList.getProperty("C_ZONE1_LAT_2").getDoubleValue();
                geoFence.seLongitude = configuration.propertyList.getProperty("C_ZONE1_LON_2").getDoubleValue();
                geoFence.name = configuration.label;
                geoFence.id = configuration.id;
                geoFence.selected = configuration.isActivated;
                // Falls back to the creation date, so configurations that were never updated still
                // sort by a real date.
                geoFence.updateDate = configuration.updateDate != null ? configuration.updateDate : configuration.creationDate;
                geoFence.alertType = configuration.propertyList.getProperty("C_ZONE1_TYPE").value;

                // The centre is the midpoint of the NW and SE corners; for example, NW (45.0, 9.0)
                // and SE (44.9, 9.2) give (44.95, 9.1).
                geoFence.centerLat = (geoFence.nwLatitude + geoFence.seLatitude) / 2;
                geoFence.centerLng = (geoFence.nwLongitude + geoFence.seLongitude) / 2;
                geoFence.mapZoomLevel = 0;

                float[] results = new float[1];
                // The radius is half the east-west width measured along the northern edge. In the
                // example, 0.2 degrees of longitude at latitude 45 is about 15.7 km, giving a
                // radius of about 7.9 km.
                Location.distanceBetween(geoFence.nwLatitude, geoFence.nwLongitude, geoFence.nwLatitude, geoFence.seLongitude, results);
                geoFence.radius = results[0] / 2.0;

                list.add(geoFence);

            }

            if (!list.isEmpty()) {
                // Sorts newest update first; a missing date counts as now, so such entries sort to
                // the top.
                Collections.sort(list, new Comparator<GeoFence>() {
                    @Override
                    public int compare(GeoFence lhs, GeoFence rhs) {

                        Date first = lhs.updateDate != null ? lhs.updateDate : new Date();
                        Date second = rhs.updateDate != null ? rhs.updateDate : new Date();

                        return second.compareTo(first);
                    }
                });
            }
        }


        return list;
    }

    /*
     **************** load geo fence *************
     */
    protected void completeViews() {

        // The toolbar uses the app's current contract, while the list comes from the
        // configurations already loaded into the field.
        final Contract contract = getCurrentContract();
        toolbar.setPlate(contract.asset.plateNumber);
        toolbar.setLastUpdate(Utils.getLastUpdateString(contract.geoFenceStatusDate));

        // show geo fence list
        geoFences = getGeofences(this.contract);

        // An empty result swaps the list for the empty icon and message; otherwise a fresh adapter
        // is built and marked with currentGeoFence.
        if (geoFences.size() == 0) {
            empty_message.setVisibility(View.VISIBLE);
            empty_icon.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        } else {
            empty_message.setVisibility(View.GONE);
            empty_icon.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            adapter = new GeoFenceAdapter(this, currentGeoFence, geoFences);
            list.setAdapter(adapter);
        }
    }

    /*
     * ******************** Geo Fence Status *******************
     */

    // activate uses save geo fence command

    /**
     * Activate, save geo fence to device
     */
    public void activateGeoFence(final GeoFence thisGeofence) {
        final Contract contract = getCurrentContract();
        final String pincode = contract.pinCode;
        if (pincode != null && pincode.length() != 0) {
        }

        Logger.debug("Activating geofence " + thisGeofence + (thisGeofence == null ? "" : ", id:" + thisGeofence.id) + ", currentGeofence=" + currentGeoFence + (currentGeoFence != null ? (", id:" + currentGeoFence.id) : ""));

        showProgressDialog(R.string.geofence_sending_command_text);


        // Tapping the already active geofence, matched by id, deactivates it; any other geofence
        // is activated in its place.
        final GeoFence oldGeofence = currentGeoFence;
        if (oldGeofence != null && oldGeofence.id == thisGeofence.id) {
            // deactivate
            saveGeoFence(thisGeofence, false);
        } else {
            // activate
            saveGeoFence(thisGeofence, true);
        }
    }

    /**
     * save the geo fence
     */
    protected void saveGeoFence(GeoFence thisGeofence, boolean activate) {
        try {
            Logger.debug("Saving geofence...");
            // The sticky event marks a command in progress; it is posted again with the command
            // status once the server has accepted the request.
            EventBus.getDefault().postSticky(new GeoFenceUpdatingEvent(currentGeoFence, null));

            // Deactivation sends a null geofence for the contract.
            CommandStatus cmdSave = appLib.getServerLib().setGeofence(this.contract, activate ? thisGeofence : null);

            EventBus.getDefault().postSticky(new GeoFenceUpdatingEvent(currentGeoFence, cmdSave));


            // Waits up to 180000 ms for the device to finish the command, then continues with the
            // resulting status.
            cmdSave = appLib.getServerLib().waitForCommandCompleted(cmdSave, 180000L); // 3 minutes

            Logger.debug("save command status result:" + cmdSave.isPending() + ", " + cmdSave.isSuccess());
            // Local and server state change only on a success that is no longer pending; a failed
            // or still-pending command leaves them untouched but still posts the completed event.
            if (cmdSave.isSuccess() && !cmdSave.isPending()) {
                thisGeofence.selected = activate;
                //update configuration in server
                Configuration updatedConfiguration = null;
                // Finds the configuration with the same id; both branches take the first match.
                for (Configuration configuration : configurations) {
                    if (configuration.id == thisGeofence.id) {
                        if (activate) {
                            updatedConfiguration = configuration;
                            break;
                        } else {
                            updatedConfiguration = configuration;
                            break;
                        }
                    }
                }
                Logger.debug("updated configuration = " + updatedConfiguration);
                if (updatedConfiguration != null) {
                    updatedConfiguration.isActivated = activate;
                    updatedConfiguration.isSelected = activate;
                    // The activation flags are written to the server and the returned list
                    // replaces configurations; when no configuration matches, this step is
                    // skipped.
                    configurations = appLib.getServerLib().updateConfiguration(getCurrentContract().deviceId, updatedConfiguration);
                }

                if (activate) {
                    contract.currentGeoFence = thisGeofence;
                    currentGeoFence = thisGeofence;
                } else {
                    contract.currentGeoFence = null;
                    currentGeoFence = null;
                }
            }

            // The sticky event is removed before the completed event is posted, so manual reload
            // is allowed again.
            EventBus.getDefault().removeStickyEvent(GeoFenceUpdatingEvent.class);

            EventBus.getDefault().post(new GeoFenceCompletedEvent(thisGeofence, cmdSave));

        } catch (CobraNetworkException e) {
            // Only network exceptions are caught here; the completed event then carries a null
            // status plus the error, which the handler shows as a failure.
            Logger.error("Error: " + e);

            EventBus.getDefault().removeStickyEvent(GeoFenceUpdatingEvent.class);

            final GeoFenceCompletedEvent event = new GeoFenceCompletedEvent(thisGeofence, null);
            event.setError(e);
            EventBus.getDefault().post(event);
        }
    }

    /**
     * load configurations
     */
    protected void loadConfigurations(boolean reloadServer) {

        // A server reload refreshes contracts first, and under theft the method returns without
        // posting any event. Network errors here are logged and loading continues with the data
        // already held.
        if (reloadServer) {
            try {
                appLib.getServerLib().loadUserContracts(true, true);
                if (isUnderTheft(true)) {
                    return;
                }

            } catch (CobraNetworkException e) {
                Logger.error("Errror: " + e);
            }
        }

        // Without a user, or below without a contract, the method also returns without posting
        // ConfigurationsLoadedEvent.
        final User user = appLib.getServerLib().getUser();
        if (user == null) {
            return;
        }

        // Picks the contract at the stored current index and keeps it in the field for later
        // commands.
        contract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
        if (contract == null) {
            return;
        }

        Exception error = null;

        try {
            // load unit configurations
            configurations = appLib.getServerLib().loadConfigurations(contract.deviceId);
        } catch (Exception e) {
            // fall back to the configurations cached in the contract
            error = e;
            configurations = contract.configurations;
        }

        try {
            // Only a non-empty list is copied into the contract and used to pick the current
            // geofence; an empty one leaves the contract's previous currentGeoFence in place.
            if (configurations != null && configurations.size() > 0) {
                contract.configurations = configurations;

                contract.currentGeoFence = null;
                geoFences = getGeofences(this.contract);
                if (geoFences != null && geoFences.size() > 0) {
                    for (GeoFence geoFence : geoFences) {
                        // The current geofence is the first selected one in newest-first order,
                        // and only when the contract has a non-empty zoneDefinitionExp; otherwise
                        // none is current.
                        if (geoFence.selected && contract.zoneDefinitionExp != null && contract.zoneDefinitionExp.length() > 0) {
                            contract.currentGeoFence = geoFence;
                            break;
                        }
                    }
                }
            }

        } catch (Exception e) {
            Logger.error("Errror: " + e);
        }

        // Copied even when the block above changed nothing, keeping the field in step with the
        // contract.
        currentGeoFence = contract.currentGeoFence;

        ConfigurationsLoadedEvent event = new ConfigurationsLoadedEvent();
        if (error != null)
            event.setError(error);
        // A recorded error makes the handler show a toast after rebuilding the list from the
        // fallback data.
        EventBus.getDefault().post(event);
    }
}
