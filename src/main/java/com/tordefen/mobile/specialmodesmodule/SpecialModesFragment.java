/*
 * Shows the current contract's three special modes (garage, transport, and the item labelled with
 * the protection-mode texts) and turns them on or off through the server, coordinating work across
 * threads with EventBus. A ModeChangeEvent is handled on a background thread: it snapshots the
 * contract's mode fields, posts a sticky pending event, sends the command, and leaves the wait for
 * completion to an AsyncTask. That task answers with a sticky ModeChangeCompleteEvent or
 * ModeChangeCompleteWithErrorEvent, and their handlers reset the item and remove the sticky event.
 * reloadData copies expiry dates and durations from the contract into the items, and a one-second
 * timer refreshes the items while the fragment is resumed. The item fields stay null until
 * initializeViews builds them, and the handlers and reloadData dereference them.
 */
package com.tordefen.mobile.specialmodesmodule;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.events.ModuleDataUpdatedEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.CommandStatus;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SpecialModesFragment extends CobraBaseFragment {

	/**
	 * Cleared and refilled by initializeViews; only items the contract's privileges allow are
	 * added to it.
	 */
	LinearLayout modesList;
	TextView update_date;
	private DialogFragment progressDialog;
	/**
	 * All three items are built in initializeViews even when not added to modesList, so reloadData
	 * and the event handlers can update them regardless of privileges.
	 */
	SpecialModeItem garage_mode;
	SpecialModeItem transport_mode;
	SpecialModeItem disabled_mode;
	/**
	 * A new Timer and task are created in each onStart and cancelled in onStop, because a
	 * cancelled java.util.Timer cannot be scheduled again.
	 */
	Timer timer;
    TimerTask timerTask;

    /**
     * Posted at the end of reloadData and after a successful mode change, so the toolbar's
     * last-update text and plate are refreshed by the UpdateInfobar handler.
     */
    public static class UpdateInfobar extends AppEvent {
        public UpdateInfobar(Object source) {
            super(source);
        }
    }

	/**
	 * Bound to the Looper of the thread that constructs the fragment; timer ticks and the second
	 * pass of a forced reload are posted through it so they run on that thread.
	 */
	final Handler handler = new Handler();

	public SpecialModesFragment() {
		// needed to persist on rotation
		this.setRetainInstance(true);
		// Without this the framework does not call onCreateOptionsMenu, and the reload button
		// stays hidden.
		setHasOptionsMenu(true);
	}

	/**
	 * Shows the reload button with its icon font glyph
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// TextDrawable needs a Context, so the icon is only set up while the fragment is attached.
		if (getActivity() != null) {
			menu.findItem(R.id.specialmodes_reload_button).setVisible(true);

			// Icon font
			Typeface iconsFont = appLib.getAppIconsFont();
			MenuItem reloadButton = menu.findItem(R.id.specialmodes_reload_button);
			TextDrawable reloadButtonIcon = new TextDrawable(getActivity());
			reloadButtonIcon.setTypeface(iconsFont);
			reloadButtonIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
			reloadButtonIcon.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getDefaultTextColor());
			// The letter is drawn with the icon font, so it selects a glyph rather than showing
			// the letter itself.
			reloadButtonIcon.setText("F");
			reloadButton.setIcon(reloadButtonIcon);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Reloads the special modes data when the reload button is pressed
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.specialmodes_reload_button) {
			Logger.debug("Reload clicked");

			// The dialog is dismissed at the end of the second, non-forced reloadData pass, which
			// runs even when the server fetch fails because that error is only logged.
			showProgressDialog(0, getString(R.string.progress_reload_timers));
			reloadData(true);

			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onStart() {
		timer = new Timer();
        // The task runs on the Timer's own thread and only posts to the handler, so the item
        // updates happen on the handler's thread.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
						// The timer keeps running until onStop, so ticks that arrive while the
						// fragment is paused are skipped here.
						if (!isResumed()) {
							return;
						}
                        if (garage_mode != null && transport_mode != null && disabled_mode != null) {
                            garage_mode.update();
                            transport_mode.update();
                            disabled_mode.update();
                        }
                    }
                });
            }
        };
        // First tick immediately, then every 1000 ms.
        timer.schedule(timerTask, 0, 1000);
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// registerSticky also delivers the latest sticky pending or completion event at once, so a
		// fragment resuming while a command is in flight or just finished picks up its state; the
		// guard avoids a second registration.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().registerSticky(this);
		}
	}

	@Override
	public void onStop() {
		timer.cancel();
        timerTask.cancel();
		EventBus.getDefault().unregister(this);

		super.onStop();
	}

	/**
	 * Reverts the item to the values the event carries, which are the snapshot taken before the
	 * command was sent, and re-enables its button. Returning early while not resumed leaves the
	 * sticky event in place, so it is delivered again on the next registerSticky in onResume.
	 */
	public void onEventBackgroundThread(SpecialModeItem.ModeChangeCompleteWithErrorEvent event) {
		if (!isResumed()) {
			return;
		}

		dismissDefaultProgressDialog();
		switch (event.getItemChanged()) {
			case SpecialModeItem.GARAGE_MODE:
			garage_mode.setWaiting(SpecialModeItem.WAIT_NONE);
			garage_mode.setState(event.getStatus());
			garage_mode.setDuration(event.getDuration());
			garage_mode.setExpire(event.getExpire());
			garage_mode.setButtonState(true);
			break;
			case SpecialModeItem.TRANSPORT_MODE:
				transport_mode.setWaiting(SpecialModeItem.WAIT_NONE);
				transport_mode.setState(event.getStatus());
				transport_mode.setDuration(event.getDuration());
				transport_mode.setExpire(event.getExpire());
				transport_mode.setButtonState(true);
				break;
			case SpecialModeItem.DISBLED_MODE:
				disabled_mode.setWaiting(SpecialModeItem.WAIT_NONE);
				disabled_mode.setState(event.getStatus());
				disabled_mode.setDuration(event.getDuration());
				disabled_mode.setExpire(event.getExpire());
				disabled_mode.setButtonState(true);
				break;
			default:
				break;
		}
		// Removing the sticky event stops it from being replayed on the next registration.
		EventBus.getDefault().removeStickyEvent(event);
		showAlertError(event.getError());
	}

	/**
	 * Runs on the main thread. As with the error handler, an early return while not resumed keeps
	 * the sticky event for redelivery after onResume.
	 */
	public void onEventMainThread(SpecialModeItem.ModeChangeCompleteEvent event) {
		if (!isResumed()) {
			return;
		}

		switch (event.getItemChanged()) {
		case SpecialModeItem.GARAGE_MODE:
			garage_mode.setWaiting(SpecialModeItem.WAIT_NONE);
			garage_mode.setState(event.getStatus());
			garage_mode.setButtonState(true);
			break;
		case SpecialModeItem.TRANSPORT_MODE:
			transport_mode.setWaiting(SpecialModeItem.WAIT_NONE);
			transport_mode.setState(event.getStatus());
			transport_mode.setButtonState(true);
			break;
		case SpecialModeItem.DISBLED_MODE:
			disabled_mode.setWaiting(SpecialModeItem.WAIT_NONE);
			disabled_mode.setState(event.getStatus());
			disabled_mode.setButtonState(true);
			break;
		default:
			break;
		}
		EventBus.getDefault().removeStickyEvent(event);
			// A mode was turned off or on, reload the data to update expire dates
			reloadData(true);
	}

	/**
	 * The pending events are sticky, so after re-registration they put the progress dialog and
	 * waiting state back for a command still being awaited; the AsyncTask removes them once the
	 * wait ends.
	 */
	public void onEventBackgroundThread(SpecialModeItem.ModeGaragePendingEvent event) {
		Logger.debug("garage pending event received");
		showProgressDialog(0, null);
		if (event.getStatus()) {
			garage_mode.setWaiting(SpecialModeItem.WAIT_ACTIVATING);
		} else {
			garage_mode.setWaiting(SpecialModeItem.WAIT_DEACTIVATING);
		}
	}

	public void onEventBackgroundThread(SpecialModeItem.ModeTransportPendingEvent event) {
		showProgressDialog(0, null);
		if (event.getStatus()) {
			transport_mode.setWaiting(SpecialModeItem.WAIT_ACTIVATING);
		} else {
			transport_mode.setWaiting(SpecialModeItem.WAIT_DEACTIVATING);
		}
	}

	public void onEventBackgroundThread(SpecialModeItem.ModeDisabledPendingEvent event) {
		showProgressDialog(0, null);
		if (event.getStatus()) {
			disabled_mode.setWaiting(SpecialModeItem.WAIT_ACTIVATING);
		} else {
			disabled_mode.setWaiting(SpecialModeItem.WAIT_DEACTIVATING);
		}
	}

    public void onEventBackgroundThread(final SpecialModeItem.ModeChangeEvent event) {
		User user = appLib.getServerLib().getUser();
		if (user == null) {
			return;
		}
		// The contract comes from the cached user, and the fields below are changed on that same
		// object.
		final Contract contract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());

		// Before making the changes, keep a backup of the values, if fails should restore the values to make
		// sure the app has the correct info

		contract.garageModeActive = false;
		// Active flags are recomputed from expiry against the current time before the snapshot,
		// e.g. garageModeExp 10:05 with the clock at 10:00 gives true, at 10:06 false.
		if (contract.garageModeExp != null && contract.garageModeExp.getTime() > System.currentTimeMillis()) {
			contract.garageModeActive = true;
		}
		contract.transportModeActive = false;
		if (contract.transportModeExp != null && contract.transportModeExp.getTime() > System.currentTimeMillis()) {
			contract.transportModeActive = true;
		}
		contract.protectionDeactivationActive = false;
		if (contract.forceUnsetModeExp != null && contract.forceUnsetModeExp.getTime() > System.currentTimeMillis()) {
			contract.protectionDeactivationActive = true;
		}
		boolean old_garageModeActive = contract.garageModeActive;
		Date old_garageModeExp = contract.garageModeExp;
		long old_garageModeDuration = contract.garageModeDuration;
		boolean old_transportModeActive = contract.transportModeActive;
		Date old_transportModeExp = contract.transportModeExp;
		long old_transportModeDuration = contract.transportModeDuration;
		boolean old_protectionModeActive = contract.protectionDeactivationActive;
		Date old_protectionModeExp = contract.forceUnsetModeExp;
		long old_protectionModeDuration = contract.protectionDeactivationDuration;

        try {
            final CommandStatus res;

			// Post a sticky pending event, then send the command to the server
            switch (event.getItemChanged()) {
                case SpecialModeItem.GARAGE_MODE:
                    // Show pending message
						EventBus.getDefault().postSticky(new SpecialModeItem.ModeGaragePendingEvent(this, event.getStatus()));
						res = appLib.getServerLib().setGarageMode(contract, event.getNewExpire());
						// Only for garage mode: when the contract has a non-empty pinCode and the
						// server answers CREATED or PENDING, the status is rewritten to SUCCESS
						// before it is awaited.
						if (contract.pinCode != null && contract.pinCode.length() > 0 && (res.highStatus.equalsIgnoreCase("CREATED") || res.highStatus.equalsIgnoreCase("PENDING"))) {
							res.highStatus = "SUCCESS";
						}
                    break;
                case SpecialModeItem.TRANSPORT_MODE:
						EventBus.getDefault().postSticky(new SpecialModeItem.ModeTransportPendingEvent(this, event.getStatus()));
						res = appLib.getServerLib().setTransportMode(contract, event.getNewExpire());
                    break;
                case SpecialModeItem.DISBLED_MODE:
						EventBus.getDefault().postSticky(new SpecialModeItem.ModeDisabledPendingEvent(this, event.getStatus()));
						res = appLib.getServerLib().setProtectionMode(contract, event.getNewExpire());
                    break;
                default:
                    res = null;
                    break;
            }

            switch (event.getItemChanged()) {
                case SpecialModeItem.GARAGE_MODE:
					if (event.getStatus()) {
						garage_mode.setWaiting(SpecialModeItem.WAIT_ACTIVATING);
					} else {
						garage_mode.setWaiting(SpecialModeItem.WAIT_DEACTIVATING);
					}
					// The button stays disabled until a completion handler calls
					// setButtonState(true), so no second request can be issued for this item
					// meanwhile.
					garage_mode.setButtonState(false);
                    break;
                case SpecialModeItem.TRANSPORT_MODE:
					if (!event.getStatus()) {
						transport_mode.setWaiting(SpecialModeItem.WAIT_DEACTIVATING);
					} else {
						transport_mode.setWaiting(SpecialModeItem.WAIT_ACTIVATING);
					}
					transport_mode.setButtonState(false);
                    break;
                case SpecialModeItem.DISBLED_MODE:
					if (!event.getStatus()) {
						disabled_mode.setWaiting(SpecialModeItem.WAIT_DEACTIVATING);
					} else {
						disabled_mode.setWaiting(SpecialModeItem.WAIT_ACTIVATING);
					}
					disabled_mode.setButtonState(false);
                    break;
            }

			final CommandStatus finalRes = res;
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// Waits up to 1000 * 60 * 3 = 180000 ms on the AsyncTask executor, then
						// refetches contracts so the result is applied to the freshly loaded
						// contract rather than the one captured above.
						final CommandStatus status = appLib.getServerLib().waitForCommandCompleted(finalRes, 1000 * 60 * 3); // 3 minutes wait
						appLib.getServerLib().loadUserContracts(true, true);
						Contract contract = getCurrentContract();
						switch (event.getItemChanged()) {
							case SpecialModeItem.GARAGE_MODE:
								EventBus.getDefault().removeStickyEvent(SpecialModeItem.ModeGaragePendingEvent.class);
								if (status.isSuccess()) {
									// A null new expiry means the mode is being switched off; the
									// requested expiry is copied only when the refreshed server
									// data left it null.
									contract.garageModeActive = (event.getNewExpire()!=null);
									if (contract.garageModeExp == null) {
										contract.garageModeExp = event.getNewExpire();
									}
								}
								break;
							case SpecialModeItem.TRANSPORT_MODE:
								EventBus.getDefault().removeStickyEvent(SpecialModeItem.ModeTransportPendingEvent.class);
								if (status.isSuccess()) {
									contract.transportModeActive = (event.getNewExpire()!=null);
									if (contract.transportModeExp == null) {
										contract.transportModeExp = event.getNewExpire();
									}
								}
								break;
							case SpecialModeItem.DISBLED_MODE:
								EventBus.getDefault().removeStickyEvent(SpecialModeItem.ModeDisabledPendingEvent.class);
								if (status.isSuccess()) {
									contract.protectionDeactivationActive = (event.getNewExpire()!=null);
									if (contract.forceUnsetModeExp == null) {
										contract.forceUnsetModeExp = event.getNewExpire();
									}
								}
								break;
							default:
								break;
						}

						if (status.isSuccess()) {
							// A status date of now is used when the server supplied none, so the
							// infobar has a time to show.
							if (contract.specialModeStatusDate == null)
								contract.specialModeStatusDate = new Date();
							EventBus.getDefault().postSticky(new SpecialModeItem.ModeChangeCompleteEvent(this, event.getStatus(), event.getItemChanged()));
							EventBus.getDefault().post(new UpdateInfobar(this));
							EventBus.getDefault().post(new ModuleDataUpdatedEvent("SpecialModesModule"));
							Date dateWhenToReload = null;
							if (event.getNewExpire() != null) {
								// Schedules one more refresh one minute after the new expiry, e.g.
								// expiry 12:00:00 gives a reload at 12:01:00 (getTime() + 60000
								// ms); a date already past makes Timer run it at once.
								dateWhenToReload = new Date(event.getNewExpire().getTime() + (60 * 1000));
							}
							if (dateWhenToReload != null) {
								final Timer reloadTimer = new Timer();
								reloadTimer.schedule(new TimerTask() {
									@Override
									public void run() {
										try {
											appLib.getServerLib().loadUserContracts(true, true);
											EventBus.getDefault().post(new ModuleDataUpdatedEvent("SpecialModesModule"));
										} catch (Exception e) {
											Logger.error("MCC", e, "Error");
										} finally {
											// Cancelling in finally ends this one-shot Timer's
											// thread whether or not the refresh succeeds.
											reloadTimer.cancel();
										}
									}
								}, dateWhenToReload);
							}
						} else {
							// On an unsuccessful status the error event carries the pre-command
							// snapshot for the changed item, which the error handler applies back
							// to the item.
							Exception ex = new Exception(getString(R.string.special_mode_not_saved));
							switch (event.getItemChanged()) {
								case SpecialModeItem.GARAGE_MODE:
									EventBus.getDefault().postSticky(new SpecialModeItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_garageModeActive, old_garageModeExp, old_garageModeDuration, ex));
									break;
								case SpecialModeItem.TRANSPORT_MODE:
									EventBus.getDefault().postSticky(new SpecialModeItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_transportModeActive, old_transportModeExp, old_transportModeDuration, ex));
									break;
								case SpecialModeItem.DISBLED_MODE:
									EventBus.getDefault().postSticky(new SpecialModeItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_protectionModeActive, old_protectionModeExp, old_protectionModeDuration, ex));
									break;
								default:
									break;
							}
						}
					} catch (CobraNetworkException e) {
						// We need to restore the original values because it didn't work
						switch (event.getItemChanged()) {
							// Unlike the outer catch, this path leaves the contract fields as they
							// are and only informs the UI through the error event.
							case SpecialModeItem.GARAGE_MODE:
								EventBus.getDefault().removeStickyEvent(SpecialModeItem.ModeGaragePendingEvent.class);
								EventBus.getDefault().postSticky(new SpecialModeItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_garageModeActive, old_garageModeExp, old_garageModeDuration, e));
								break;
							case SpecialModeItem.TRANSPORT_MODE:
								EventBus.getDefault().removeStickyEvent(SpecialModeItem.ModeTransportPendingEvent.class);
								EventBus.getDefault().postSticky(new SpecialModeItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_transportModeActive, old_transportModeExp, old_transportModeDuration, e));
								break;
							case SpecialModeItem.DISBLED_MODE:
								EventBus.getDefault().removeStickyEvent(SpecialModeItem.ModeDisabledPendingEvent.class);
								EventBus.getDefault().postSticky(new SpecialModeItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_protectionModeActive, old_protectionModeExp, old_protectionModeDuration, e));
								break;
							default:
								break;
						}
					}
				}
			});
        } catch (CobraNetworkException e) {
			// Reached when sending the command throws before the AsyncTask starts; all nine mode
			// fields are put back from the snapshot, not only those of the changed item.
			contract.garageModeActive = old_garageModeActive;
		    contract.garageModeExp = old_garageModeExp;
		    contract.garageModeDuration = old_garageModeDuration;
		    contract.transportModeActive = old_transportModeActive;
		    contract.transportModeExp = old_transportModeExp;
		    contract.transportModeDuration = old_transportModeDuration;
		    contract.protectionDeactivationActive = old_protectionModeActive;
		    contract.forceUnsetModeExp = old_protectionModeExp;
		    contract.protectionDeactivationDuration = old_protectionModeDuration;
			switch (event.getItemChanged()) {
				case SpecialModeItem.GARAGE_MODE:
					EventBus.getDefault().removeStickyEvent(SpecialModeItem.ModeGaragePendingEvent.class);
					garage_mode.setWaiting(SpecialModeItem.WAIT_NONE);
					break;
				case SpecialModeItem.TRANSPORT_MODE:
					EventBus.getDefault().removeStickyEvent(SpecialModeItem.ModeTransportPendingEvent.class);
					transport_mode.setWaiting(SpecialModeItem.WAIT_NONE);
					break;
				case SpecialModeItem.DISBLED_MODE:
					EventBus.getDefault().removeStickyEvent(SpecialModeItem.ModeDisabledPendingEvent.class);
					disabled_mode.setWaiting(SpecialModeItem.WAIT_NONE);
					break;
				default:
					break;
			}
			// The dialog shown by the pending handler is dismissed here because no completion
			// event will follow on this path.
			dismissDefaultProgressDialog();
            showAlertError(e);
        }
    }

	/**
	 * Restarts the app when there is no current contract; otherwise rebuilds all three items and
	 * adds each one only when its privilege check passes.
	 */
	public void initializeViews() {
		if (getCurrentContract() == null) {
			restartApp(this+"", "contract null");
			return;
		}
		modesList.removeAllViews();
		garage_mode = SpecialModeItem_.build(getActivity());
		garage_mode.setTexts(this.getString(R.string.garage_mode_title),
		this.getString(R.string.garage_mode_description), "g");
		garage_mode.setModeItem(SpecialModeItem.GARAGE_MODE);
		// Garage is shown with either the general special-modes privilege or its own garage
		// privilege.
		if (getCurrentContract().hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_SPECIAL_MODES) || getCurrentContract().hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_GARAGE_MODE)) {
			modesList.addView(garage_mode);
		}

		transport_mode = SpecialModeItem_.build(getActivity());
		transport_mode.setTexts(this.getString(R.string.transport_mode_title),
		this.getString(R.string.transport_mode_description), "L");
		transport_mode.setModeItem(SpecialModeItem.TRANSPORT_MODE);
		// Transport needs pay-per-use mode switched off plus one of its two privileges; the next
		// item needs pay-per-use off and MOB_SM_FORCE_UNSET.
		if (!appConfig().enablePayPerUseMode && (getCurrentContract().hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_SPECIAL_MODES) || getCurrentContract().hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_TRANSPORT_MODE))) {
			modesList.addView(transport_mode);
		}

		disabled_mode = SpecialModeItem_.build(getActivity());
		disabled_mode.setTexts(this.getString(R.string.protection_mode_title),
		this.getString(R.string.protection_mode_description), "K");
		disabled_mode.setModeItem(SpecialModeItem.DISBLED_MODE);
		if (!appConfig().enablePayPerUseMode && (getCurrentContract().hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_SM_FORCE_UNSET))) {
			modesList.addView(disabled_mode);
		}

		// reloadData(false) fills the new items from cached data and dismisses this dialog when
		// done.
		showProgressDialog(0, getString(R.string.progress_reload_timers));
		reloadData(false);
	}

	/**
	 * With forceReload true, contracts are refetched on an AsyncTask and reloadData(false) is then
	 * posted to the handler; the user and contract read first are only used on the false path.
	 */
	public void reloadData(boolean forceReload) {
		Logger.debug("Reload data:"+forceReload);
		User user;
		Contract contract;
		try {
			user = appLib.getServerLib().getUser();
			if (user == null) {
				// User doesn't exist anymore, exit
				restartApp(this + "", "user null");
				return;
			}
			contract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
		} catch (Exception e) {
			Logger.error("Special Modes Fragment", e, "Error loading special modes data");
			restartApp(this + "", "user or contract null");
			return;
		}

		if (forceReload) {
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					try {
						appLib.getServerLib().loadUserContracts(true, true);
					} catch (CobraNetworkException e) {
						Logger.error("MCC", e, "Error");
					}
					handler.post(new Runnable() {
						public void run() {
							reloadData(false);
						}
					});
				}
			});
			return;
		}

		// While isUnderTheft(true) reports true, the items are left untouched and no infobar
		// update is posted.
		if (isUnderTheft(true)) {
			return;
		}

		// A mode counts as on only while its expiry is strictly in the future; a null expiry means
		// off.
		if (contract.garageModeExp != null && contract.garageModeExp.getTime() > System.currentTimeMillis()) {
			garage_mode.setState(true);;
		} else {
			garage_mode.setState(false);;
		}
		garage_mode.setExpire(contract.garageModeExp);
		// A duration saved in preferences under a per-contract key wins over the contract's value,
		// e.g. contractId 42 reads "garage_mode_duration_42" and falls back to garageModeDuration.
		garage_mode.setDuration(Prefs.getAppPrefs().getLong("garage_mode_duration_"+contract.contractId, contract.garageModeDuration));

		if (contract.transportModeExp != null && contract.transportModeExp.getTime() > System.currentTimeMillis()) {
			transport_mode.setState(true);;
		} else {
			transport_mode.setState(false);;
		}
		transport_mode.setExpire(contract.transportModeExp);
		transport_mode.setDuration(Prefs.getAppPrefs().getLong("transport_mode_duration_"+contract.contractId, contract.transportModeDuration));

		if (contract.forceUnsetModeExp != null && contract.forceUnsetModeExp.getTime() > System.currentTimeMillis()) {
			disabled_mode.setState(true);;
		} else {
			disabled_mode.setState(false);;
		}
		disabled_mode.setExpire(contract.forceUnsetModeExp);
		disabled_mode.setDuration(Prefs.getAppPrefs().getLong("protection_deactivation_duration_"+contract.contractId, contract.protectionDeactivationDuration));

		dismissDefaultProgressDialog();

		EventBus.getDefault().post(new UpdateInfobar(this));
	}

    /**
     * Returns when the user has no contracts; otherwise shows the contract's status date, or now
     * when none is set, plus the plate number. The cast requires the hosting activity to be
     * SpecialModesActivity_.
     */
    public void onEventBackgroundThread(UpdateInfobar infobar) {
		if (appLib.getServerLib().getUser().getContracts().isEmpty()) {
			return;
		}
		Date lastRefreshTime = getCurrentContract().specialModeStatusDate;
		if (lastRefreshTime == null) {
			lastRefreshTime = new Date();
		}
        final String lastUpdateText = Utils.getLastUpdateString(lastRefreshTime);
		if (((SpecialModesActivity_)getActivity()).specialmodes_logintoolbar != null ) {
			((SpecialModesActivity_) getActivity()).specialmodes_logintoolbar.setLastUpdate(
					lastUpdateText);
			((SpecialModesActivity_) getActivity()).specialmodes_logintoolbar.setPlate(getCurrentContract().asset.plateNumber);
		}
    }

	void showAlertError(Exception e) {
		if (!isResumed()) {
			return;
		}
		// An exception without a message falls back to toString, which then yields at least its
		// class name.
		String errorMsg = e.getMessage();
		if (errorMsg == null)
			errorMsg = e.toString();
		buildAlertDialog(1002, getString(R.string.alert), errorMsg, getString(android.R.string.ok), true)
				.show(getFragmentManager(), "login_failed_dialog");
	}

	void showAlertError(String msg) {
		buildAlertDialog(1003, getString(R.string.alert), msg, getString(android.R.string.ok), true)
				.show(getFragmentManager(), "general_error_dialog");
	}
}
