/*
 * Shows the current contract's vehicle-security actions and sends them to the server: an
 * engine-lock switch, a timed system disarm with a live countdown, and a dissuasion (horn)
 * sequence. Each send method posts a sticky "started" event on the EventBus, calls the server
 * library and waits for the command to finish, then removes that event and posts a "completed"
 * event and a ModuleDataUpdatedEvent. The onEventMainThread handlers turn these events into
 * button, switch and dialog changes. updateView and updateDisarmStatus rebuild the screen from the
 * contract, and the disarm expiry is also kept in app preferences per contract. Events are
 * subscribed in onResume and unsubscribed in onStop.
 */
package com.tordefen.mobile.securitymodule;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.events.ModuleDataUpdatedEvent;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.CommandStatus;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.shared.logger.Logger;
import com.rey.material.widget.ProgressView;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment whose views are read from the current contract, and whose state is also written by the
 * command methods and the event handlers below.
 */
public class SecurityFragment extends CobraBaseFragment 
{
	public AppToolbar security_logintoolbar;
	TextView disclaimerIcon;
	TextView dissuasionIcon;
	TextView engineIcon;
	TextView engineDisableText;
	TextView disarmIcon;
	TextView disarm_remaining_time_text;
	ProgressView disarm_progress;  
	MenuItem refreshMenuItem;
	LinearLayout containerEngineDisclaimer;
	Button dissuasion_button;
	SwitchCompat engineSwitch;
	Button disarm_button;
 	RelativeLayout dissuasionContainer;
	RelativeLayout disarmContainer;
	RelativeLayout engineContainer;

	RelativeLayout disarm_progressbar_container;
	/**
	 * Reset in onStart and set by the countdown task once it has started the disarm_progress
	 * animation, so start() is called once per visible period rather than on every tick.
	 */
	boolean secStarted=false;
	/**
	 * Raised around every programmatic engineSwitch.setChecked so engineCheckedChanged can tell
	 * those changes from user taps and does not send an engine command for them.
	 */
	private boolean changedFromCode=false;
	/**
	 * At most one countdown runs; the task clears this field itself in onPostExecute, and
	 * updateDisarmStatus and onDestroy cancel it.
	 */
	private DisarmTimeLeftAsyncTask disarmTimeLeftTask;

	/**
	 * Retaining the instance keeps fields such as disarmTimeLeftTask across activity re-creation,
	 * so a running countdown is not started twice.
	 */
	public SecurityFragment()
	{
		setHasOptionsMenu(true);
		setRetainInstance(true);	
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Lets the countdown restart the progress animation on its next tick after the fragment
		// becomes visible again.
		secStarted=false;
	}
	@Override
	public void onPrepareOptionsMenu(Menu menu) 
	{
		super.onPrepareOptionsMenu(menu);
		// Builds the refresh icon as text drawn in the app icon font; refreshMenuItem must already
		// be bound before the menu is prepared.
		TextDrawable td = new TextDrawable(CobraAppLib_.context);
		td.setTextColor(appConfig().getPrimaryTextColor());
		td.setText("F");
		// This second color call replaces the primary text color set just above, so the icon is
		// drawn in the default text color.
		td.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getDefaultTextColor());
		td.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
		td.setTypeface(Typeface.createFromAsset(CobraAppLib_.context.getAssets(), appLib.getAppIconsFontName()));
		refreshMenuItem.setIcon(td);		
	}	
	
	@Override
	public void onStop() 
	{
		// Pairs with the sticky registration in onResume; events posted while stopped remain
		// sticky until the next resume.
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public void onDestroy() 
	{
		// Cancelling interrupts the countdown's one-second sleep so its background loop ends.
		if(disarmTimeLeftTask != null)
		{
			disarmTimeLeftTask.cancel(true);
			disarmTimeLeftTask = null;
		}
		super.onDestroy();
	}

	/**
	 * Styles every control with the configured colors and icon font, then hides each action whose
	 * privilege the contract lacks; with no contract the app is restarted and nothing is styled.
	 */
	public void prepareView()
	{
		CobraBaseActivity activity = (CobraBaseActivity) getActivity();
		if (getCurrentContract() == null)
		{
			restartApp("SecurityFragment", "No contract available");
			return;
		}
		security_logintoolbar.configure((CobraBaseActivity) getActivity());
		security_logintoolbar.setTitle(getResources().getString(R.string.sec_widget_title));
		security_logintoolbar.setPlate(getCurrentContract().asset.plateNumber);

		dissuasionIcon.setTypeface(appLib.getAppIconsFont());
		dissuasionIcon.setTextColor(appConfig().getPrimaryColor());
		dissuasion_button.setBackgroundColor(appConfig().getPrimaryColor());
		dissuasion_button.setTextColor(appConfig().getPrimaryTextColor());
		dissuasion_button.setText(getResources().getString(R.string.sec_dissuasion_start));
		
		engineSwitch.setShowText(false);
		engineIcon.setTypeface(appLib.getAppIconsFont());
		engineIcon.setTextColor(appConfig().getPrimaryColor());
		engineDisableText.setText(R.string.sec_engine_disabled);
		
		// The thumb gets the same tint in both states, so only the track color below shows whether
		// the lock is on.
		ColorStateList colorStateList2 = new ColorStateList(
				new int[][] {
						new int[] { -android.R.attr.state_checked }, // unchecked
						new int[] {  android.R.attr.state_checked }  // checked
				},
				new int[] {-921103,-921103}
				);
		Drawable wrapDrawable2 = DrawableCompat.wrap(engineSwitch.getThumbDrawable());
		DrawableCompat.setTintList(wrapDrawable2, colorStateList2);
		engineSwitch.setThumbDrawable(wrapDrawable2);
		
		// Track is a fixed gray-like tint when unchecked and the app primary color when checked.
		ColorStateList colorStateList3 = new ColorStateList(
				new int[][] {
						new int[] { -android.R.attr.state_checked }, // unchecked
						new int[] {  android.R.attr.state_checked }  // checked
				},
				new int[] { -3750459,appConfig().getPrimaryColor()}
				);
		Drawable wrapDrawable3 = DrawableCompat.wrap(engineSwitch.getTrackDrawable());
		DrawableCompat.setTintList(wrapDrawable3, colorStateList3);
		engineSwitch.setTrackDrawable(wrapDrawable3);
		

		disarm_button.setBackgroundColor(appConfig().getPrimaryColor());
		disarm_button.setTextColor(appConfig().getPrimaryTextColor());
		disarmIcon.setTypeface(appLib.getAppIconsFont());
		disarmIcon.setTextColor(appConfig().getPrimaryColor());
		// Shown by default; updateDisarmStatus hides it again when no disarm is running.
		disarm_progressbar_container.setVisibility(View.VISIBLE);




		if (appConfig().showDisclamerEngine)
		{
			disclaimerIcon.setTypeface(appLib.getAppIconsFont());
			disclaimerIcon.setTextColor(appConfig().getPrimaryColor());
		} 
		else 
		{
			containerEngineDisclaimer.setVisibility(View.GONE);
		}
		// Engine lock, door lock and horn privileges gate the engine, disarm and dissuasion
		// sections respectively.
		Contract c = getCurrentContract();
		if(!c.hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_ENGINE_LOCK))
		{
			engineContainer.setVisibility(View.GONE);
		}
		if(!c.hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_DOOR_LOCK))
		{
			disarmContainer.setVisibility(View.GONE);
		}
		if(!c.hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_ACTIVATE_HORN))
		{
			dissuasionContainer.setVisibility(View.GONE);
		}

		
	}

	@Override
	public void onResume() {
		super.onResume();
		// The view is refreshed before subscribing, so sticky events delivered by registerSticky
		// then override the freshly drawn state.
		updateView();
		// Guarding with isRegistered avoids a double registration when onResume runs without a
		// matching onStop.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().registerSticky(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home) 
		{ 
			getActivity().finish();
			return true;
		} 
		else if(item.getItemId() == R.id.security_reloadMenu)
		{
			Logger.debug("clicked refresh icon!");
			// The progress dialog is dismissed by reloadData on both success and failure.
			showProgressDialog(0, getString(R.string.sec_updating_data));
			reloadData();
			return true;
		} 
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Forces a reload of the user contracts, then redraws and notifies other modules; runs on the
	 * caller's thread.
	 */
	public void reloadData()
	{
		try
		{
			appLib.getServerLib().loadUserContracts(true, true);
			dismissDefaultProgressDialog();
			updateView();
			EventBus.getDefault().post(
					new ModuleDataUpdatedEvent("SecurityModule"));
		} catch (final Exception e)
		{
			Logger.error("SecurityFragment", e, e.getMessage());
			dismissDefaultProgressDialog();
			// The error dialog is posted through the decor view's handler so it is built on the UI
			// thread.
			getActivity().getWindow().getDecorView().getHandler()
			.post(new Runnable() 
			{

				@Override
				public void run()
				{
					String errorMessage=Utils.getPrettyErrorMessage(e, getString(R.string.sec_reload_error_msg));
					CobraDialogFragment.buildAlertDialog(SecurityFragment.this, 0, getString(R.string.info),errorMessage,true, getString(R.string.bt_ok)).show(getFragmentManager(), "alert_dialog");
				}
			});
		}
	}
	/**
	 * Derives the armed state from the rearm expiry, then redraws the last-update line and the
	 * engine switch and delegates the disarm row to updateDisarmStatus.
	 */
	public void updateView() 
	{
		Contract cc=getCurrentContract(); 
		if (cc == null) 
		{
			restartApp("" + this, "contract null");
			return;
		}
		// The stored expiry, keyed by contract id, is used only when the contract has none; 0
		// means nothing stored.
		long _lastDebugTimestamp=Prefs.getAppPrefs().getLong("system_rearm_expire_time"+cc.contractId, 0L);
		if(cc.systemRearmExpireTime == null && _lastDebugTimestamp != 0L)
		{
			cc.systemRearmExpireTime = new Date(_lastDebugTimestamp);
		}
		// Armed when there is no expiry or it has passed. Example: expiry 10:05, now 10:03 gives
		// systemArmed false; at 10:06 it is true and the block below clears the expiry.
		cc.systemArmed = (cc.systemRearmExpireTime == null || cc.systemRearmExpireTime.before(new Date()));


		if (cc.systemRearmExpireTime != null
				&& cc.systemRearmExpireTime.before(new Date())) {
			Logger.debug("Deactivate Expire Time");
			cc.systemArmed = true;
			cc.systemRearmExpireTime = null;
		}

		// The last-update time falls back from device data date to engine status date to contract
		// update date.
		Date dd=cc.deviceDataDate;
		if (dd == null)
			dd = cc.engineStatusUpdateDate;
		if (dd == null)			
			dd = cc.lastUpdateDate;
		security_logintoolbar.setLastUpdate(getString(R.string.sec_lastUpdated,Utils.formatDateTime(dd, false)));
		changedFromCode=true;
		engineSwitch.setChecked(cc.engineLockActive);
		if(cc.engineLockActive)
		{
			engineDisableText.setText(R.string.sec_engine_enabled);
			engineDisableText.setTextColor(appConfig().getPrimaryColor());
		}
		else
		{
			engineDisableText.setText(R.string.sec_engine_disabled);
			engineDisableText.setTextColor(getResources().getColor(R.color.security_text_disable));
		}
		changedFromCode=false;

		updateDisarmStatus();
	}


	/**
	 * Switch listener: forwards only user changes, with isChecked as the requested lock state.
	 */
	public void engineCheckedChanged(CompoundButton buttonView,boolean isChecked)
	{
		if(changedFromCode)
			return;
		sendEngineOnCommand(isChecked);

	}


	/**
	 * A future expiry means a disarm is running, so the click stops it (false); otherwise it
	 * starts one (true).
	 */
	public void systemdisarmClicked() 
	{
		Contract c=getCurrentContract();
		if(c.systemRearmExpireTime != null && !c.systemRearmExpireTime.before(new Date())) {
			// Disarm is started. Stop
			sendSystemDisarmCommand(false);
		} else {
		    sendSystemDisarmCommand(true);
		}
	}
	public void dissuasionClicked() 
	{
		Contract c=getCurrentContract();
		sendDissuasionCommand();
	}

	/**
	 * Locks the disarm button until the completed event re-enables it.
	 */
	public void onEventMainThread(SystemDisarmCommandStartedEvent event) 
	{
		disarm_button.setEnabled(false);
		disarm_button.setText(R.string.sec_disarm_pending);
		showProgressDialog(0, null);
	}

	public void onEventMainThread(SystemDisarmCommandCompletedEvent event) 
	{
		// Returning before removeStickyEvent keeps the event sticky, so it is handled again when
		// onResume re-registers.
		if(!isResumed() || getActivity() == null)
			return;
		dismissDefaultProgressDialog();
		EventBus.getDefault().removeStickyEvent(event);

		Contract c=getCurrentContract();
		CommandStatus result=event.getResult();
		disarm_button.setEnabled(true);
		if (c != null && result != null)
		{
			Date dd = c.deviceDataDate;
			if (dd == null)
			{
				dd = c.engineStatusUpdateDate;
			}
			if (dd == null)
			{
				dd = c.lastUpdateDate;
			}
			security_logintoolbar.setLastUpdate(getString(R.string.sec_lastUpdated,Utils.formatDateTime(dd, false)));
			if(result.isSuccess()) 
			{
				if(event.disarm) 
				{
					c.systemArmed = false;

					// The local rearm time is now plus 300000 ms (5 minutes), matching the value
					// sendSystemDisarmCommand stores in preferences.
					c.systemRearmExpireTime = new Date(System.currentTimeMillis()+(5*60*1000));


					Date reloadTime = null;
					if(c.systemRearmExpireTime != null)
						reloadTime = new Date(c.systemRearmExpireTime.getTime()+5*1000);

					if(reloadTime != null)
					{
						final Timer t = new Timer();
						t.schedule(new TimerTask()
						{
							@Override
							public void run()
							{
								try
								{
									appLib.getServerLib().loadUserContracts(true, true);
									EventBus.getDefault().post(new ModuleDataUpdatedEvent("SecurityModule"));
								}
								catch(Exception ex)
								{
									Logger.error("MCC", ex, "Error");
								}
								finally
								{
									// Cancelling in finally ends the Timer's thread whether or not
									// the reload succeeded.
									t.cancel();
								}
							}
						}, reloadTime);
					}
				} 
				else 
				{
					c.systemArmed = true;
					c.systemRearmExpireTime = null;
				}
			}
			updateView();
			updateDisarmStatus();

			if (result != null && !result.isSuccess())
			{
				Exception e=event.getError();
				String errorMessage=getString(R.string.server_connection_error);
				// The server's own message is shown only when the exception carries both an error
				// code and a message; otherwise the generic connection error is used.
				if(e instanceof CobraNetworkException)
				{
					CobraNetworkException cne=(CobraNetworkException)e;
					if(cne.getErrCodeStr() != null && cne.getMessage() != null)
						errorMessage=cne.getMessage();
				}
				buildAlertDialog(0, getString(R.string.info),
						errorMessage, getString(R.string.bt_ok), true).show(getFragmentManager(), "errFragment");
			}
		}
	}

	/**
	 * Sets the disarm button text from the contract's expiry and starts a countdown unless one is
	 * already running; when no disarm is active it cancels any countdown and hides the progress
	 * row.
	 */
	public void updateDisarmStatus() 
	{
		Contract c=getCurrentContract();
		if(c == null)
			return;
		if(c.systemRearmExpireTime != null && !c.systemRearmExpireTime.before(new Date())) 
		{
			Logger.debug("disarm in progress:" + disarmTimeLeftTask);


			disarm_button.setText(R.string.sec_disarm_stop);
			// Disarm in progress. Show remaining time
			if(disarmTimeLeftTask == null || disarmTimeLeftTask.finished)
			{
				disarmTimeLeftTask = new DisarmTimeLeftAsyncTask(this);
				disarmTimeLeftTask.execute(c.systemRearmExpireTime);
			}
		} 
		else 
		{
			disarm_button.setText(R.string.sec_disarm_start);
			if(disarmTimeLeftTask != null)
			{
				disarmTimeLeftTask.cancel(true);
			}
			disarmTimeLeftTask = null;
			disarm_progressbar_container.setVisibility(View.GONE);
		}
	}



	/**
	 * Disables the horn button until the completed event arrives.
	 */
	public void onEventMainThread(DissuasionCommandStartedEvent event) 
	{
		dissuasion_button.setEnabled(false);
		dissuasion_button.setText(getResources().getString(R.string.sec_dissuasion_activating));
		dissuasion_button.setBackgroundColor(appConfig().getPrimaryColor());
	}

	public void onEventMainThread(DissuasionCommandCompletedEvent event) 
	{
		Contract c=getCurrentContract();
		dissuasion_button.setEnabled(true);
		// On failure the button returns to its start label and color before the error dialog is
		// shown.
		if (!event.getResult().isSuccess())
		{
			dissuasion_button.setText(getResources().getString(R.string.sec_dissuasion_start));
			dissuasion_button.setBackgroundColor(appConfig().getPrimaryColor());
			Exception e=event.getError();
			String errorMessage=getString(R.string.server_connection_error);
			if(e instanceof CobraNetworkException)
			{
				CobraNetworkException cne=(CobraNetworkException)e;
				if(cne.getErrCodeStr() != null && cne.getMessage() != null)
					errorMessage=cne.getMessage();
			}
			buildAlertDialog(0,getString(R.string.info),
					errorMessage, getString(R.string.bt_ok), true).show(getFragmentManager(), "errFragment");
		} 
		else
		{
			try
			{
				// Vibrates for 800 ms as feedback; a SecurityException, as thrown without the
				// vibrate permission, is logged and the rest still runs.
				Vibrator v = (Vibrator) this.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(800);
			}
			catch(SecurityException ex)
			{
				Logger.error("MCC", ex, "Error");
			}

			dissuasion_button.setText(getResources().getString(R.string.sec_dissuasion_progress));
			dissuasion_button.setBackgroundColor(getResources().getColor(android.R.color.black));
			// After 10000 ms the button goes back to its start label and primary color, but only
			// if the fragment is still attached and resumed.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getActivity()!=null && isResumed()) {
						dissuasion_button.setText(getResources().getString(R.string.sec_dissuasion_start));
						dissuasion_button.setBackgroundColor(appConfig().getPrimaryColor());
					}
				}
			}, 10000);
		}

	}

	/**
	 * The enable flag means "disarm", so setSystemArmed receives its negation. A pending command
	 * is awaited for up to 180000 ms, contracts are reloaded even when the command failed, and any
	 * exception becomes an ERROR status carrying the network error code when there is one.
	 */
	public void sendSystemDisarmCommand(boolean enable) 
	{
		EventBus.getDefault().postSticky(new SystemDisarmCommandStartedEvent());
		CommandStatus cmdStatus;
		Exception error=null;
		try 
		{
			cmdStatus = appLib.getServerLib().setSystemArmed(getCurrentContract(), !enable);
			if (cmdStatus.isPending())
				cmdStatus = appLib.getServerLib().waitForCommandCompleted(cmdStatus, 180 * 1000L);

			if (!cmdStatus.isSuccess()) 
			{
				Logger.debug("cmdStatus failed");
			}
			appLib.getServerLib().loadUserContracts(true, true);
		} 
		catch (Exception e) 
		{
			error=e;
			Logger.error("MCC", e, "Error");
			cmdStatus=new CommandStatus();
			cmdStatus.status = "ERROR";
			cmdStatus.highStatus = "ERROR";
			if(e instanceof CobraNetworkException)
			{
				cmdStatus.translationCode = ((CobraNetworkException)e).getErrCodeStr();
			}
		}
		if(cmdStatus.isSuccess())
		{
			// On success the expiry is stored as now plus 300000 ms, or 0 to clear it, which
			// updateView reads back when the contract has no expiry.
			if(enable)
			{
				long _lastUpdateTimestamp=System.currentTimeMillis();
				_lastUpdateTimestamp+=60*1000*5L;
				Prefs.getAppPrefs().setLong("system_rearm_expire_time"+getCurrentContract().contractId, _lastUpdateTimestamp).save();
			} 
			else
			{
				Prefs.getAppPrefs().setLong("system_rearm_expire_time"+getCurrentContract().contractId, 0L).save();
			}
		}
		// The started event is removed before the completed one is posted, so a later sticky
		// registration never replays the pending state after the result.
		EventBus.getDefault().removeStickyEvent(SystemDisarmCommandStartedEvent.class);
		SystemDisarmCommandCompletedEvent systemDisarmCommandCompletedEvent = new SystemDisarmCommandCompletedEvent(cmdStatus, enable);
		systemDisarmCommandCompletedEvent.setError(error);
		// Posted sticky so a fragment that is paused now still receives the result when it
		// resumes.
		EventBus
		.getDefault()
		.postSticky(
				systemDisarmCommandCompletedEvent);
		EventBus.getDefault().post(new ModuleDataUpdatedEvent("SecurityModule"));
	}

	/**
	 * Runs the horn sequence, waiting up to 60000 ms for a pending command; an exception becomes
	 * an ERROR status with the network error code, and the outcome reaches the UI through
	 * DissuasionCommandCompletedEvent.
	 */
	public void sendDissuasionCommand() 
	{
		EventBus.getDefault().postSticky(new DissuasionCommandStartedEvent());
		CommandStatus cmdStatus;
		Exception error=null;
		try 
		{
			cmdStatus = appLib.getServerLib().setDissuasionSequence(getCurrentContract(), true);
			if (cmdStatus.isPending())
				cmdStatus = appLib.getServerLib().waitForCommandCompleted(cmdStatus, 60 * 1000L);
			cmdStatus.isSuccess();
		} 
		catch (Exception e) 
		{
			error=e;
			Logger.error("MCC", e, "Error");
			cmdStatus=new CommandStatus();
			cmdStatus.status = "ERROR";
			cmdStatus.highStatus = "ERROR";
			if(e instanceof CobraNetworkException)
			{
				cmdStatus.translationCode = ((CobraNetworkException)e).getErrCodeStr();
			}
		}
		EventBus.getDefault().removeStickyEvent(DissuasionCommandStartedEvent.class);
		DissuasionCommandCompletedEvent dissuasionCommandCompletedEven = new DissuasionCommandCompletedEvent(cmdStatus);
		dissuasionCommandCompletedEven.setError(error);
		EventBus.getDefault().post(dissuasionCommandCompletedEven);
	}
	
	/**
	 * Requests the engine lock state given by status and waits up to 180000 ms for a pending
	 * command. Only on success are contracts reloaded and engineLockActive set locally; a
	 * non-success status is turned into a CobraNetworkException so the completed handler shows an
	 * error dialog.
	 */
	public void sendEngineOnCommand(boolean status) 
	{
		Exception error=null;
		showProgressDialog(0, null);
		EventBus.getDefault().postSticky(new EngineCommandStartedEvent(status));
		try 
		{
			CommandStatus cmdStatus = appLib.getServerLib().setEngineLock(getCurrentContract(), status);
			if (cmdStatus.isPending())
				cmdStatus = appLib.getServerLib().waitForCommandCompleted(cmdStatus, 180 * 1000L);

			if (cmdStatus.isSuccess()) 
			{
				appLib.getServerLib().loadUserContracts(true, true);
				getCurrentContract().engineLockActive = status;
			}
			else
			{
				error=new CobraNetworkException(-3000,"",null);
			}
		} 
		catch (Exception e) 
		{
			error = e;
			Logger.error("MCC", e, "Error");
		}
		EventBus.getDefault().removeStickyEvent(EngineCommandStartedEvent.class);
		EngineCommandCompletedEvent event=new EngineCommandCompletedEvent();
		event.setError(error);
		EventBus.getDefault().postSticky(event);
		EventBus.getDefault().post(new ModuleDataUpdatedEvent("SecurityModule"));
	}
	
	/**
	 * Shows the requested state at once without triggering a command, and disables the switch
	 * until the result arrives.
	 */
	public void onEventMainThread(EngineCommandStartedEvent event) 
	{
		changedFromCode=true;
		if(event.status)
		{
			engineDisableText.setTextColor(appConfig().getPrimaryColor());
			engineSwitch.setChecked(true);
		}
		else
		{
			engineDisableText.setTextColor(getResources().getColor(R.color.security_text_disable));
			engineSwitch.setChecked(false);
		}
		changedFromCode=false;
		engineSwitch.setEnabled(false);
		engineDisableText.setText(R.string.sec_engine_pending);
	}

	/**
	 * Redraws the switch from the contract's engineLockActive, so after a failed command it goes
	 * back to the last known state; an early return leaves the event sticky for the next resume.
	 */
	public void onEventMainThread(EngineCommandCompletedEvent event) 
	{
		if(!isResumed() || getActivity() == null)
			return;
		dismissDefaultProgressDialog();
		EventBus.getDefault().removeStickyEvent(event);
		Contract c=getCurrentContract();
		engineSwitch.setEnabled(true);
		if(c != null && c.engineLockActive)
		{
			changedFromCode=true;
			engineSwitch.setChecked(true);
			engineDisableText.setTextColor(appConfig().getPrimaryColor());
			engineDisableText.setText(R.string.sec_engine_enabled);
			changedFromCode=false;
		}
		else
		{
			changedFromCode=true;
			engineSwitch.setChecked(false);
			engineDisableText.setText(R.string.sec_engine_disabled);
			engineDisableText.setTextColor(getResources().getColor(R.color.security_text_disable));
			changedFromCode=false;
		}
		if(event.getError() != null)
		{
			Exception e=event.getError();
			String errorMessage=getString(R.string.server_connection_error);
			if(e instanceof CobraNetworkException)
			{
				CobraNetworkException cne=(CobraNetworkException)e;
				if(cne.getErrCodeStr() != null && cne.getMessage() != null)
					errorMessage=cne.getMessage();
			}
			buildAlertDialog(0, getString(R.string.info),
					errorMessage, getString(R.string.bt_ok), true).show(getFragmentManager(), "errFragment");
		}
	}
	
	/**
	 * status is the requested engine lock state, used to preview the switch while the command
	 * runs.
	 */
	public static final class EngineCommandStartedEvent extends AppEvent {
		public boolean status;
		EngineCommandStartedEvent(boolean status) {
			this.status = status;
		}
	}

	public static final class EngineCommandCompletedEvent extends AppEvent {
	}
	
	public static final class SystemDisarmCommandStartedEvent extends AppEvent
	{
	}
	public static final class DissuasionCommandStartedEvent extends AppEvent
	{
	}
	


	public static final class SystemDisarmCommandCompletedEvent extends AppEvent
	{
		private CommandStatus result;
		/**
		 * Holds the enable argument of sendSystemDisarmCommand: true when a disarm was requested,
		 * false when a disarm was stopped.
		 */
		public boolean disarm;
		public SystemDisarmCommandCompletedEvent(CommandStatus result, boolean disarm) {
			this.result = result;
			this.disarm = disarm;
		}

		public CommandStatus getResult() {
			return result;
		}
	}

	public static final class DissuasionCommandCompletedEvent extends AppEvent
	{
		private CommandStatus result;
		public DissuasionCommandCompletedEvent(CommandStatus result) {
			this.result = result;
		}

		public CommandStatus getResult() 
		{
			return result;
		}
	}

	/**
	 * Counts down to the Date passed to execute, publishing the remaining milliseconds about once
	 * a second; the fragment is held weakly so the task does not keep it from being collected.
	 */
	private static class DisarmTimeLeftAsyncTask extends AsyncTask<Date, Long, Void>
	{
		/**
		 * Formatting the remaining milliseconds as a UTC time gives a minutes:seconds duration,
		 * e.g. 125000 ms shows as 02:05.
		 */
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
		public boolean finished = false;
		private WeakReference<SecurityFragment> fragmentRef;
		private DisarmTimeLeftAsyncTask(SecurityFragment sf)
		{
			this.fragmentRef= new WeakReference<SecurityFragment>(sf);
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		@Override
		protected void onPreExecute()
		{
			finished = false;
			SecurityFragment callerFragment = fragmentRef == null ? null : fragmentRef.get();
			if(callerFragment == null || callerFragment.isResumed() == false)
				return;
		}

		@Override
		protected Void doInBackground(Date... params) 
		{
			Date date=params[0];
			long finishTime = date.getTime();
			
			long currentTime=System.currentTimeMillis();
			// Ends when the expiry is reached or the task is cancelled; cancel(true) interrupts
			// the sleep, the exception is ignored and the loop condition sees the cancellation.
			while(finishTime > currentTime && this.isCancelled() == false) 
			{
				long timeLeft = finishTime - currentTime;
				Logger.debug("Time left:" + timeLeft);
				publishProgress(timeLeft);
				try 
				{
					Thread.currentThread().sleep(1000);
				} 
				catch (InterruptedException e) 
				{
				}
				currentTime=System.currentTimeMillis();
			}
			Logger.debug("disarm expired");
			return null;
		}

		@Override
		protected void onProgressUpdate(Long... values) 
		{
			SecurityFragment callerFragment = fragmentRef == null ? null : fragmentRef.get();

			Logger.debug("callerFragment:" + callerFragment + ", resumed:" + (callerFragment != null ? callerFragment.isResumed() : null));
			// Ticks are dropped while the fragment is gone, paused or detached, but the loop keeps
			// running.
			if(callerFragment == null || callerFragment.isResumed() == false || callerFragment.getActivity() == null)
				return;
			Calendar cal=new GregorianCalendar();
			cal.setTimeInMillis(values[0]);
			callerFragment.disarm_progressbar_container.setVisibility(View.VISIBLE);
			callerFragment.disarm_remaining_time_text.setText(callerFragment.getResources().getString(R.string.security_remaining_time)+" "+simpleDateFormat.format(cal.getTime()));
			// The progress animation is started once per visible period, guarded by secStarted.
			if(callerFragment != null && !callerFragment.secStarted && callerFragment.isResumed() && callerFragment.getActivity() != null)
			{
				callerFragment.disarm_progress.start();
				callerFragment.secStarted=true;
			}
		}

		/**
		 * Runs only when the countdown ends without cancellation. It clears the fragment's task
		 * reference and marks the contract armed once the expiry has passed, even when paused; the
		 * button and progress row are reset only while resumed.
		 */
		@Override
		protected void onPostExecute(Void result)
		{
			finished = true;
			SecurityFragment callerFragment = fragmentRef == null ? null : fragmentRef.get();
			if(callerFragment != null)
			{
				callerFragment.disarmTimeLeftTask = null;
				Contract c=callerFragment.getCurrentContract();
				if(c != null && c.systemRearmExpireTime != null && c.systemRearmExpireTime.before(new Date()) )
				{
					Logger.debug("Deactivate Expire Time");
					c.systemArmed = true;
					c.systemRearmExpireTime = null;
				}

			}
			if(callerFragment == null || callerFragment.isResumed() == false)
				return;

			callerFragment.disarm_button.setText(R.string.sec_disarm_start);
			callerFragment.disarm_progressbar_container.setVisibility(View.GONE);
		}
	}

}
