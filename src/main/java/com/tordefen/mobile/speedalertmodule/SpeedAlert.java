/*
 * Wraps one server-side speed alert Configuration, whose "C_ALERT_SPEED" property holds the limit
 * as text, together with an active flag that the UI toggles. The getters and setters read or
 * rewrite that configuration, and setSpeedLimit creates one when none exists yet. saveData rejects
 * a speed within 1 of another stored alert, inserts or updates the configuration, then sends the
 * limit command to the vehicle. It reports progress and outcome on the EventBus as
 * SpeedAlertUpdatingEvent and SpeedAlertCompletedEvent, and delete posts the same completion event
 * after removing the configuration.
 */
package com.tordefen.mobile.speedalertmodule;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.models.CommandStatus;
import com.tordefen.mobile.cobraserverlibrary.models.Configuration;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.Property;
import com.tordefen.mobile.cobraserverlibrary.models.PropertyList;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class SpeedAlert implements Serializable {

	private Configuration	config;
	private boolean			active;
	/**
	 * Set by setActive when the requested state differs from config.isActivated; saveData reads it
	 * to skip the vehicle command for an alert that stays inactive.
	 */
	private boolean			statusChanged	= false;

	public SpeedAlert(boolean active, Configuration config) {

		this.config = config;
		this.active = active;

	}

	public void setConfig(Configuration config) {

		this.config = config;
	}

	/**
	 * Returns 0 when there is no configuration, and saveData treats any id of 0 or below as a new
	 * alert to insert.
	 */
	public int getId() {

		if (config == null) {
			return 0;
		}
		return config.id;
	}

	public void setId(int id) {

		if (config != null) {
			config.id = id;
		}
	}

	/**
	 * The limit is stored as text; an unset value reads as 0.
	 */
	public double getSpeedLimit() {

		if (config == null) {
			return 0;
		}
		Property property = config.propertyList.getProperty("C_ALERT_SPEED");
		if (property.getValue() != null)
			return property.getDoubleValue();
		return 0;
	}

	/**
	 * Replaces the whole property list with a single "C_ALERT_SPEED" entry, so any other
	 * properties the configuration held are dropped.
	 */
	public void setSpeedLimit(double limit) {
		PropertyList propertyList = new PropertyList();
		propertyList.addProperty(new Property("C_ALERT_SPEED", limit + ""));

		// The label is the scaled value rounded to a multiple of 5: a limit of 50 gives 50 * 1.61
		// = 80.5, then / 5 = 16.1, which rounds to 16, and 16 * 5 gives the label "80".
		int kilometers = (int) Math.round((limit * 1.61) / 5);
		int miles = kilometers * 5;
		String label = String.valueOf(miles);

		if (this.config != null) {
			this.config.label = label;
			this.config.propertyList = propertyList;
		} else {
			// A new configuration gets id 0, so the next saveData inserts it instead of updating.
			this.config = new Configuration(0, label, false, false, propertyList);
		}
	}

	public boolean isActive() {

		return active;
	}

	public void setActive(boolean active) {

		this.active = active;

		if (config == null) {
			return;
		}

		// Mark if the active status differs from the stored configuration.
		if (config.isActivated != active) {
			statusChanged = true;
		}
		else {
			statusChanged = false;
		}
		// The comparison above uses the value stored by the previous call, so calling setActive
		// twice with the same value resets statusChanged to false.
		config.isActivated = active;
	}

	/**
	 * Saves Speed Alert to the server (UPDATE or INSERT).
	 * 
	 * @return {@code True} if speed alert saved successfully.
	 */
	public boolean saveData(CobraAppLib appLib) {

		// No event is posted on this early return, unlike every other failure below.
		if (config == null) {
			return false;
		}

		try {
			User user = appLib.getServerLib().getUser();
			if (user == null) {
				return false;
			}

			Contract contract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
			Property currProperty = config.propertyList.getProperty("C_ALERT_SPEED");
			double currSpeed = currProperty.getDoubleValue();

			// Any stored alert whose speed is less than 1 away from this one blocks the save,
			// except this alert's own record when updating; for example, 80 against a stored 80.5
			// is rejected. The thrown exception, with code -3000, lands in the outer catch, which
			// posts it as the completion error so the activity can show its message.
			List<Configuration> cfgList = appLib.getServerLib().loadConfigurations(contract.deviceId);
			if (cfgList != null) {
				for (Configuration c : cfgList) {
					Property p = c.propertyList.getProperty("C_ALERT_SPEED");
					if (p != null && p.getValue() != null && p.getValue().length() != 0) {
						if (Math.abs(currSpeed - p.getDoubleValue()) < 1) {
							// allow update the same speed alert
							if (getId() > 0 && getId() == c.id) {
								continue;
							}

							String message = appLib.getServerLib().ctx.getString(R.string.speed_exists);
							throw new CobraNetworkException(-3000, message, null);
						}
					}
				}
			}

			// The server returns the full list after an insert, and the new entry is found by
			// matching label and a speed within 1. If nothing matches, the id stays 0 and a later
			// save inserts again.
			if (getId() <= 0) {
				// If speed alert does not have an Id, then a new alert is created in api
				contract.configurations = appLib.getServerLib().addConfiguration(contract.deviceId, config);

				// Match the newly created configuration by its label to obtain its Id
				for (Configuration configuration : contract.configurations) {
					Property p = configuration.propertyList.getProperty("C_ALERT_SPEED");
					if (configuration.label.equals(config.label) && p != null && p.getValue() != null
							&& p.getValue().length() != 0 && Math.abs(currSpeed - p.getDoubleValue()) < 1) {
						config.id = configuration.id;
						break;
					}
				}
			}
			else {
				// speed alert gets updated here with the new configuration attributes.
				config.updateDate = new Date();
				contract.configurations = appLib.getServerLib().updateConfiguration(contract.deviceId, config);
			}

			// An alert saved as inactive whose state did not change needs no vehicle command.
			// Completion is posted at once without an error, which makes the activity reload.
			if (!active && !statusChanged) {
				statusChanged = false;
				EventBus.getDefault().post(new SpeedAlertActivity.SpeedAlertCompletedEvent(this, null));
				return true;
			}

			// Posted sticky so that a SpeedAlertActivity registering later still receives it and
			// shows its progress dialog; the second post below adds the status returned by
			// setSpeedLimit.
			EventBus.getDefault().postSticky(new SpeedAlertActivity.SpeedAlertUpdatingEvent(this, null));

			CommandStatus commandStatus = null;

			Exception ex = null;
			try {
				// Deactivating sends a limit of 0, and the wait uses the 180000 limit passed to
				// waitForCommandCompleted. A thrown exception is kept in ex and handled by the
				// failure branch.
				commandStatus = appLib.getServerLib().setSpeedLimit(contract, active ? getSpeedLimit() : 0, getId());
				EventBus.getDefault().postSticky(new SpeedAlertActivity.SpeedAlertUpdatingEvent(this, commandStatus));

				commandStatus = appLib.getServerLib().waitForCommandCompleted(commandStatus, 180000);
			} catch (Exception e) {
				Logger.debug("Unabvle to send command to the car:", e);
				ex = e;
			}
			// On success, the contract's cached speed-limit fields, including speedLimitStatusDate
			// shown in the toolbar, are set to match the command that was sent.
			if (commandStatus != null && commandStatus.isSuccess()) {
				// store the speed alert status in the contract
				if (active) {
					contract.speedLimitActive = true;
					contract.speedLimitSpeed = getSpeedLimit();
					contract.speedLimitStatusDate = new Date();
				}
				else {
					contract.speedLimitActive = false;
					contract.speedLimitSpeed = 0;
					contract.speedLimitStatusDate = new Date();
				}
				EventBus.getDefault().removeStickyEvent(SpeedAlertActivity.SpeedAlertUpdatingEvent.class);
				EventBus.getDefault().post(new SpeedAlertActivity.SpeedAlertCompletedEvent(this, commandStatus));
				return true;
			}
			else {
				// The configuration was already saved above, so on failure the active flag is
				// flipped back and the reverted configuration is written to the server. The error
				// is the caught exception if there is one; otherwise it is a "Timeout" exception,
				// for example when the status came back unsuccessful or null.
				setActive(!active);
				statusChanged = false;
				contract.configurations = appLib.getServerLib().updateConfiguration(contract.deviceId, config);

				EventBus.getDefault().removeStickyEvent(SpeedAlertActivity.SpeedAlertUpdatingEvent.class);
				SpeedAlertActivity.SpeedAlertCompletedEvent result = new SpeedAlertActivity.SpeedAlertCompletedEvent(this, commandStatus);
				result.error = new Exception("Timeout");
				if (ex != null) {
					result.error = ex;
				}
				EventBus.getDefault().post(result);
				return false;
			}
		} catch (Exception e) {
			Logger.error("MCC", e, "Error", new Object[0]);
			SpeedAlertActivity.SpeedAlertCompletedEvent result = new SpeedAlertActivity.SpeedAlertCompletedEvent(this, null);
			result.error = e;
			EventBus.getDefault().removeStickyEvent(SpeedAlertActivity.SpeedAlertUpdatingEvent.class);
			EventBus.getDefault().post(result);
			return false;
		}
	}

	/**
	 * This method removes Speed Alert completely from the server.
	 */
	public void delete(CobraAppLib appLib) {

		// Without a user, nothing is deleted and no event is posted. Only CobraNetworkException is
		// caught, and both outcomes post SpeedAlertCompletedEvent, with error set only on failure.
		User user = appLib.getServerLib().getUser();
		if (user == null) {
			return;
		}

		Contract contract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());

		try {
			appLib.getServerLib().deleteConfiguration(contract.deviceId, getId());
			EventBus.getDefault().post(new SpeedAlertActivity.SpeedAlertCompletedEvent(this, null));

		} catch (CobraNetworkException e) {
			Logger.error("MCC", e, "Error", new Object[0]);
			SpeedAlertActivity.SpeedAlertCompletedEvent result = new SpeedAlertActivity.SpeedAlertCompletedEvent(this, null);
			result.error = e;
			EventBus.getDefault().post(result);
		}
	}

}
