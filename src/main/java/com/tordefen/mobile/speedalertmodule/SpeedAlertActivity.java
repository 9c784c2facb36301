/*
 * Lists the speed alerts of the current contract's device and drives their reloading after saves.
 * loadConfigurations fetches the device's configurations into the configurations field and posts
 * ConfigurationsLoadedEvent. Its main-thread handler turns them into sorted SpeedAlert rows for
 * SpeedAlertsAdapter and updates the empty-state text and the toolbar. SpeedAlert reports back
 * through SpeedAlertUpdatingEvent and SpeedAlertCompletedEvent, which are received while
 * registered between onStart and onStop and lead to a progress dialog, an error dialog or a
 * network reload.
 */
package com.tordefen.mobile.speedalertmodule;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import com.tordefen.mobile.cobraserverlibrary.models.Property;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SpeedAlertActivity extends CobraBaseActivity {

	protected ListView				listView;
	protected FloatingActionButton	add_speed_alert;
	TextView						txtNoSpeedAlertPresent;
	protected AppToolbar			logintoolbar;
	private SpeedAlertsAdapter		adapter;

	/**
	 * Both fields are refreshed on each successful loadConfigurations, and configurations is set
	 * to null after a failed load, which getSpeedAlerts treats as an empty list.
	 */
	protected Contract				contract;
	protected List<Configuration>	configurations;
	MenuItem						refreshMenuItem;

	/**
	 * Returns before configuring the toolbar and loading when there is no current contract. The
	 * empty-state text gets an icon-font glyph drawn above it at 48 dp.
	 */
	public void initViews() {

		add_speed_alert.setBackgroundTintList(ColorStateList.valueOf(appConfig().getFabColor()));

		Contract currentContract = getCurrentContract();
		if (currentContract == null) {
			return;
		}

		TextDrawable d = new TextDrawable(this);
		d.setText("i");
		d.setTextColor(appConfig().getPrimaryColor());
		d.setTypeface(appLib.getAppIconsFont());
		d.setTextSize(Utils.dpToPx(48, getResources()));

		txtNoSpeedAlertPresent.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
		logintoolbar.configure(this);
		logintoolbar.setPlate(currentContract.asset.plateNumber);
		logintoolbar.setLastUpdate(Utils.getLastUpdateString(currentContract.speedLimitStatusDate));
		logintoolbar.setTitle(getResources().getString(R.string.speed_alert_title));

		loadConfigurations(false);
	}

	/**
	 * Rebuilds the refresh item's icon from a glyph in the app icon font each time the menu is
	 * prepared, loading the typeface from assets on every call.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		TextDrawable d = null;
		d = new TextDrawable(CobraAppLib_.context);
		d.setTextColor(getResources().getColor(R.color.black));
		d.setText("F");
		d.setTextSize(1, 32);
		Typeface appFont = Typeface.createFromAsset(CobraAppLib_.context.getAssets(), appLib.getAppIconsFontName());
		d.setTypeface(appFont);
		refreshMenuItem.setIcon(d);

		return super.onPrepareOptionsMenu(menu);
	}

	boolean refreshMenuClicked() {

		showDefaultProgressDialog(0, getString(R.string.sa_updating_data_message));
		loadConfigurations(true);
		return true;
	}

	/**
	 * Each return to the screen reloads from the cached contracts, without forcing a network
	 * refresh of them.
	 */
	@Override
	protected void onResume() {

		super.onResume();
		showDefaultProgressDialog(0, getString(R.string.sa_updating_data_message));
		loadConfigurations(false);
	}

	@Override
	protected void onStart() {

		super.onStart();
		// registerSticky delivers the last posted sticky SpeedAlertUpdatingEvent, so a save still
		// in progress shows its progress dialog again when the screen returns.
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	protected void onStop() {

		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	void sortSpeeds(ArrayList<SpeedAlert> speedAlerts) {

		Collections.sort(speedAlerts, new Comparator<SpeedAlert>() {

			@Override
			public int compare(SpeedAlert lhs, SpeedAlert rhs) {

				// The difference is truncated to int, so limits less than 1 apart compare equal
				// (50.4 against 50 gives 0); otherwise the order is ascending by limit.
				return (int) (lhs.getSpeedLimit() - rhs.getSpeedLimit());
			}
		});
	}

	// Events
	protected class ConfigurationsLoadedEvent extends AppEvent {

	}

	/**
	 * Builds the rows from the configurations field, not from the event, so they reflect the
	 * latest loadConfigurations. The adapter is created once and only refreshed after that.
	 */
	public void onEventMainThread(ConfigurationsLoadedEvent event) {
		ArrayList<SpeedAlert> speedAlerts = getSpeedAlerts();
		sortSpeeds(speedAlerts);
		dismissDefaultProgressDialog();
		if (adapter != null) {
			adapter.setList(speedAlerts);
			adapter.notifyDataSetChanged();
			listView.invalidate();
		}
		else {
			adapter = new SpeedAlertsAdapter(speedAlerts, this);
			listView.setAdapter(adapter);
		}
		if (speedAlerts != null && speedAlerts.size() != 0) {
			toggleNoSpeedAlertPresent(false);
		}
		else {
			toggleNoSpeedAlertPresent(true);
		}

		Contract currentContract = getCurrentContract();
		if (currentContract == null) {
			return;
		}
		logintoolbar.setPlate(currentContract.asset.plateNumber);
		logintoolbar.setLastUpdate(Utils.getLastUpdateString(currentContract.speedLimitStatusDate));
	}

	/**
	 * Posted sticky by SpeedAlert.saveData, first without a status and then with the command
	 * status, and removed when the save finishes.
	 */
	public static class SpeedAlertUpdatingEvent extends AppEvent {

		private SpeedAlert	speedAlert;
		private CommandStatus commandStatus;

		public SpeedAlertUpdatingEvent(SpeedAlert speedAlert, CommandStatus commandStatus) {

			this.speedAlert = speedAlert;
			this.commandStatus = commandStatus;
		}
	}

	public void onEventMainThread(SpeedAlertUpdatingEvent event) {

		showDefaultProgressDialog(0, getString(R.string.sa_updating_data_message));
	}

	/**
	 * Posted by SpeedAlert.saveData and delete; an error set on it marks a failure.
	 */
	public static class SpeedAlertCompletedEvent extends AppEvent {

		private SpeedAlert	speedAlert;
		private CommandStatus commandStatus;

		public SpeedAlertCompletedEvent(SpeedAlert alert, CommandStatus commandStatus) {

			speedAlert = alert;
			this.commandStatus = commandStatus;
		}
	}

	/**
	 * On error, a dialog is shown, and a CobraNetworkException's message, such as the
	 * duplicate-speed text, replaces the generic text. On success, configurations are reloaded
	 * with a forced network refresh of the contracts.
	 */
	public void onEventMainThread(SpeedAlertCompletedEvent event) {

		if (event != null && event.error != null) {
			dismissDefaultProgressDialog();
			String errorMessage = getString(R.string.speed_alert_generic_error_message);

			if (event.error instanceof CobraNetworkException) {
				errorMessage = ((CobraNetworkException) event.error).getMessage();
			}

			CobraDialogFragment
					.build(null, 475, Utils.getString(this, "warning"), errorMessage, true, false, false, 0, Utils.getString(this, "ok"), null, null).show(getSupportFragmentManager(), "alert_dialog");
		}
		else {
			loadConfigurations(true);
		}
	}

	/*************************************************
	 * Utility methods. Fields.
	 *************************************************/

	// region Utility methods, Fields

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 475 is the same request code passed to CobraDialogFragment.build for the error dialog;
		// handling it reloads without forcing a network refresh.
		if (requestCode == 475) {
			showDefaultProgressDialog(0, getString(R.string.sa_updating_data_message));
			loadConfigurations(false);
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	protected void add_speed_alertClicked() {

		// The new alert is inactive and has no configuration. It reaches the detail screen as a
		// Serializable extra under "SPEED_ALERT_KEY", and its id stays 0 until saveData inserts
		// it.
		SpeedAlert alert = new SpeedAlert(false, null);

		Intent intent = new Intent(this, SpeedAlertActivityDetail_.class);
		intent.putExtra("SPEED_ALERT_KEY", alert);
		startActivity(intent);
		return;
	}

	public void toggleNoSpeedAlertPresent(boolean show) {

		// Every call also dismisses the progress dialog, including the one at the start of
		// loadConfigurations, which then shows a new dialog without a message.
		dismissDefaultProgressDialog();
		txtNoSpeedAlertPresent.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Loads pre-configured Speed Alerts for current user.
	 */
	protected void loadConfigurations(boolean forceNetworkLoad) {

		toggleNoSpeedAlertPresent(false);
		showDefaultProgressDialog(0, null);

		// Contracts are refreshed first. Network errors are only logged, and loading continues
		// with the cached user data, while a vehicle under theft ends the load without posting
		// ConfigurationsLoadedEvent.
		if (forceNetworkLoad) {
			try {
				appLib.getServerLib().loadUserContracts(true, true);

				// Stop loading if the vehicle is under theft
				if (isUnderTheft(true)) {
					dismissDefaultProgressDialog();
					return;
				}
			} catch (CobraNetworkException e) {
				Logger.error("MCC", e, "Error", new Object[0]);
			}
		}

		User user = appLib.getServerLib().getUser();
		// A missing user or contract shows the empty state and returns without posting the event,
		// so the list keeps its previous rows.
		if (user == null) {
			dismissDefaultProgressDialog();
			toggleNoSpeedAlertPresent(true);
			return;
		}

		contract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
		if (contract == null) {
			dismissDefaultProgressDialog();
			toggleNoSpeedAlertPresent(true);
			return;
		}

		try {
			// The check below only hides the empty text, and the event handler builds the rows
			// again. On failure configurations becomes null, so the handler shows an empty list.
			configurations = appLib.getServerLib().loadConfigurations(contract.deviceId);
			ArrayList<SpeedAlert> speedAlerts = getSpeedAlerts();
			if (speedAlerts != null && speedAlerts.size() > 0) {
				toggleNoSpeedAlertPresent(false);
			}
		} catch (CobraNetworkException e) {
			Logger.error("MCC", e, "Error", new Object[0]);
			configurations = null;
			dismissDefaultProgressDialog();
			toggleNoSpeedAlertPresent(true);
		}
		// Posted after both a successful and a failed configuration load, and the handler runs on
		// the main thread.
		EventBus.getDefault().post(new ConfigurationsLoadedEvent());
	}

	/**
	 * Configurations without a "C_ALERT_SPEED" property are skipped. Each alert wraps the same
	 * Configuration object from the list and takes its active flag from isActivated.
	 */
	private ArrayList<SpeedAlert> getSpeedAlerts() {

		ArrayList<SpeedAlert> speedAlerts = new ArrayList<SpeedAlert>();
		if (configurations != null && !configurations.isEmpty()) {
			for (Configuration configuration : configurations) {
				Property p = configuration.propertyList.getProperty("C_ALERT_SPEED");
				if (p != null) {
					speedAlerts.add(new SpeedAlert(configuration.isActivated, configuration));
				}
			}
		}

		return speedAlerts;
	}

	/**
	 * Saves speed alert data to the server.
	 * 
	 * @param speedAlert
	 *            Reference to {@link com.tordefen.mobile.speedalertmodule.SpeedAlert SpeedAlert}.
	 */
	public void saveData(SpeedAlert speedAlert) {

		// The progress dialog is shown before the call. The boolean that SpeedAlert.saveData
		// returns is ignored here, and the outcome arrives as SpeedAlertCompletedEvent.
		showDefaultProgressDialog(0, getString(R.string.sa_updating_data_message));
		speedAlert.saveData(appLib);
	}

	// endregion

}
