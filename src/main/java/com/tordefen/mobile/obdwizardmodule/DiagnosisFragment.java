/*
 * Runs a connection check for the current contract and shows the result on a ViewFlipper. Its
 * children serve as progress (0), success (1), error (2) and a Bluetooth-off prompt (3). onResume
 * picks one of two checks. The OBD path, taken when the contract has a non-empty PIN code, needs
 * Bluetooth on and then sends one server request for the device; the other path loads device
 * events and then asks for the car's last GPS position. Both paths report through updateProgress,
 * showOKScreen and showErrorScreen, which record the outcome in currentStep so that a later
 * onResume shows the stored result instead of running the check again.
 */
package com.tordefen.mobile.obdwizardmodule;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.GPSPositionInfo;
import com.tordefen.mobile.shared.logger.Logger;

public class DiagnosisFragment extends CobraBaseFragment
{

	private static final int MODE_AM = 1;
	private static final int MODE_OBD = 2;
	/**
	 * Set on each onResume that finds a contract: MODE_OBD for a non-empty PIN code, otherwise
	 * MODE_AM; clickedRetry reads it to rerun the same check.
	 */
	private int mode = 0;
	
	/**
	 * Set by the abort handlers and cleared when a check starts; the server-check path reads it
	 * between its blocking steps and stops quietly once it is set.
	 */
	private boolean shouldAbort = false;
	
	private boolean obdNotConfigured = false;
	/**
	 * 0 while no result exists, 1 after showOKScreen, 2 after showErrorScreen; onResume branches
	 * on it so a finished check is not repeated when the screen comes back.
	 */
	private int currentStep = 0;
	/**
	 * True when the contract product code is "2510" or "2515"; selects the alternative guide
	 * images in the non-OBD branch of onResume and makes startSVRDiagnosis leave them in place.
	 */
	boolean isBFD = false;
	
	ViewFlipper guideContainer;
	
	TextView txtProgressMessage;
	
	ProgressBar diagnosisProgress;
	
	TextView txtErrorCode;
	
	ImageView guideImg2;
	
	ImageView guideImg3;
	
	ImageView guideImg4;
	
	AppToolbar toolbar;
	
	ViewGroup rootView;
	
	View btTryAgain;
	
	View btAbortPairing3;
	
	View txtTryAgain;
	
	public DiagnosisFragment()
	{
		// Keeping the instance across activity recreation preserves mode and currentStep, which
		// onResume needs to redisplay a result rather than restart the check.
		setRetainInstance(true);
	}
	
	/**
	 * Must run after the view fields are bound, because it dereferences toolbar and rootView; with
	 * no contract it restarts the app and skips the styling below.
	 */
	public void initViews()
	{
		toolbar.configure((CobraBaseActivity)getActivity(), false);
		toolbar.setTitle(getString(R.string.diagnosis_title));
		Contract currentContract = getCurrentContract();
		
		if (currentContract == null){
			restartApp("Diagnosis", "contract is null");
			return;
		}
		
		isBFD = "2510".equals(getCurrentContract().productCode) ||
				"2515".equals(getCurrentContract().productCode);
		 
		
		Utils.tintButton((Button)rootView.findViewById(R.id.btAbortPairing), appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
		Utils.tintButton((Button)rootView.findViewById(R.id.btProceed3), appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
		Utils.tintButton((Button)rootView.findViewById(R.id.btTryAgain), appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
		Utils.tintButton((Button)rootView.findViewById(R.id.btProceed5), appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
		Utils.tintButton((Button)rootView.findViewById(R.id.btAbortPairing3), appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
		
		((ProgressBar)rootView.findViewById(R.id.diagnosisProgress)).getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
		
		// Keeps the display awake while the blocking server calls of a check are in progress.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	public void updateProgress(int percDone, String progressMsg){
		
		diagnosisProgress.setProgress(percDone);
		txtProgressMessage.setText(progressMsg);
		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Without a contract nothing is shown or started; initViews handles that case by
		// restarting the app.
		if (getCurrentContract() == null)
			return;
		mode = MODE_AM;
		// For example pinCode "1234" gives MODE_OBD, while null or "" leaves MODE_AM.
		if (getCurrentContract().pinCode != null &&
				getCurrentContract().pinCode.length() > 0)
		{
			mode = MODE_OBD;
		}
		
		if (mode == MODE_OBD){
			if (guideImg2 != null)
				guideImg2.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.guide_2));
			if (guideImg3 != null)
				guideImg3.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.guide_3));
			if (guideImg4 != null)
				guideImg4.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.guide_4));
			
			// Only a fresh fragment with currentStep 0 starts the check; otherwise the stored
			// outcome is shown again, with an empty error text after a failure.
			if (currentStep == 0){
				startOBDDiagnosis();
			}else if (currentStep == 1){
				showOKScreen();
			}else{
				showErrorScreen("");
			}
		}else{
			// Images here depend on the product; startSVRDiagnosis later sets the default images
			// again unless isBFD is true.
			if (isBFD){
				if (guideImg2 != null)
					guideImg2.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.guide_2_1f));
				if (guideImg3 != null)
					guideImg3.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.guide_3_1f));
				if (guideImg4 != null)
					guideImg4.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.guide_4f_ko));
			}else{
				if (guideImg2 != null)
					guideImg2.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.guide_2_1));
				if (guideImg3 != null)
					guideImg3.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.guide_3_1));
				if (guideImg4 != null)
					guideImg4.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.guide_4b_1));
			}
			
			if (currentStep == 0){
				startSVRDiagnosis();
			}else if (currentStep == 1){
				showOKScreen();
			}else{
				showErrorScreen("");
			}
			
		}
	}
	
	/**
	 * In demo mode it shows two progress steps two seconds apart and reports success without using
	 * Bluetooth or the server. Otherwise Bluetooth must exist and be enabled, a network must be
	 * available, and getFirstCommand for the contract's device must return without throwing.
	 */
	public void startOBDDiagnosis(){
	//verify if demo mode
		if (appLib.getServerLib().isDemoMode()){
			try{
				updateProgress(30, getString(R.string.checking_obd_communication));
				Thread.sleep(2000);
				updateProgress(60, getString(R.string.checking_server_communication));
				Thread.sleep(2000);
				showOKScreen();
			}catch (Exception ex){
				showErrorScreen(getString(R.string.unable_to_contact_telematic_server));
			}
			return;
		}
		
		shouldAbort = false;
		
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// No adapter means the device has no Bluetooth, so the check fails at once with an empty
		// error code.
		if (mBluetoothAdapter == null) {
			Logger.debug("DiagnosisFragment", "Bluetooth not available");
			showErrorScreen("");
			return;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			Logger.debug("DiagnosisFragment", "Bluetooth not enabled");
			//ask to enable bluetooth
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Child 3 holds the button that asks the system to enable Bluetooth; the check
					// restarts from onActivityResult once the user agrees.
					guideContainer.setDisplayedChild(3);
				}
			});
			return;
		}
		
		// Both progress steps are posted back to back before the network test, so the bar reaches
		// 60 without waiting for any work.
		updateProgress(30, getString(R.string.checking_obd_communication));
		
		updateProgress(60, getString(R.string.checking_server_communication));
		
		if (appLib.getServerLib().networkAvailable() == false){
			// The check may finish after the fragment was paused or detached; getResources and the
			// screen change need an attached, resumed fragment.
			if ((getActivity() != null) && this.isResumed()){
				if (guideImg4 != null)
					guideImg4.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.guide_4b));
				showErrorScreen(getString(R.string.no_connection_available));
			}
			return;
		}
		
		//send a server request
		
		try{
			// Blocking request; only its completing without an exception counts, and its return
			// value is not used.
			appLib.getServerLib().getFirstCommand(getCurrentContract().deviceId);
			if ((getActivity() != null) && this.isResumed()){
				showOKScreen();
			}
		}catch (Exception ex){
			if (guideImg4 != null)
				guideImg4.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.guide_4b));
			showErrorScreen(getString(R.string.unable_to_contact_telematic_server));
		}
	}
	
	
	/**
	 * After resetting shouldAbort, runs three stages: network availability, loading one batch of
	 * device events, then fetching the last GPS position. Before each stage it checks for abort,
	 * pause or detachment, and a failing stage shows the error screen with a message for that
	 * stage. Demo mode replaces both server calls with sleeps.
	 */
	public void startSVRDiagnosis(){
		shouldAbort = false;
		
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Product-specific images chosen in onResume must stay, so only the other products
				// get their default images here.
				if (isBFD)
					return;
				if (guideImg2 != null)
					guideImg2.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.guide_2_1));
				if (guideImg3 != null)
					guideImg3.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.guide_3_1));
				if (guideImg4 != null)
					guideImg4.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.guide_4_1));
			}
		});
		
		// Returns without changing any screen, so a paused or aborted check leaves currentStep and
		// the displayed child as they are.
		if (shouldAbort || (this.isResumed() == false) || (getActivity() == null))
			return;
		
		
		updateProgress(30, getString(R.string.checking_server_communication));
		
		if (appLib.getServerLib().networkAvailable() == false){
			if ((getActivity() != null) && this.isResumed()){
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (guideImg4 != null)
							guideImg4.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.guide_4b_1));
						showErrorScreen(getString(R.string.no_data_communication_available));
					}
				});
			}
			return;
		}
		
		if (shouldAbort || (this.isResumed() == false) || (getActivity() == null))
			return;
		
		try{
			if (appLib.getServerLib().isDemoMode()){
				Thread.sleep(3000);
			}else{
				appLib.getServerLib().loadDeviceEvents(getCurrentContract(), 1);
			}
		}catch (Exception ex){
			if (getActivity() != null && this.isResumed()){
				if (guideImg4 != null)
					guideImg4.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.guide_4b_1));
				showErrorScreen(getString(R.string.unable_to_contact_telematic_server));
			}
			return;
		}
		
		if (shouldAbort || (this.isResumed() == false) || (getActivity() == null))
			return;
		
		updateProgress(60, getString(R.string.checking_car_communication));
		
		try{
			if (appLib.getServerLib().isDemoMode()){
				Thread.sleep(2000);
			}else{
				// A null position is reported as the car not being reachable, the same message
				// used when the call throws.
				GPSPositionInfo ev = appLib.getServerLib().getLastDeviceGPSPosition(getCurrentContract(), true, 310000L);
				if (ev == null){
					showErrorScreen(getString(R.string.unable_to_contact_car));
					return;
				}else{
					Logger.debug("Last car position returned:" + ev.latitude  + ", " + ev.longitude);
				}
			}
		}catch (Exception ex){
			if (getActivity() != null && this.isResumed()){
				showErrorScreen(getString(R.string.unable_to_contact_car));
			}
			return;
		}
		
		// Checked again after the last blocking call, so an abort pressed meanwhile keeps the
		// error screen set by clickedAbort.
		if (shouldAbort)
			return;
		
		if (getActivity() != null && this.isResumed()){
			showOKScreen();
		}

	}
	
	public void showOKScreen() {
		// Recorded even when the fragment is not resumed, so onResume can display this result
		// later.
		currentStep = 1;  
		if (this.isResumed() && (getActivity() != null))
			guideContainer.setDisplayedChild(1);
	}
	
	public void showErrorScreen(String errCode) {
		currentStep = 2;
		
		// The flipper and text views are touched only while the fragment is resumed and attached;
		// otherwise only currentStep changes.
		if (this.isResumed() && (getActivity() != null))
		{
			txtErrorCode.setText(errCode);
			// When set, the retry button and its text are hidden, so the error screen offers no
			// retry.
			if (obdNotConfigured)
			{
				btTryAgain.setVisibility(View.GONE);
				txtTryAgain.setVisibility(View.GONE);
			}else{
				btTryAgain.setVisibility(View.VISIBLE);
				txtTryAgain.setVisibility(View.VISIBLE);
			}
			
			guideContainer.setDisplayedChild(2);
		}
	}
	
	public void clickedBtEnableBluetooth(){
		Logger.debug("clicked enable bluetooth");
		// Request code 222 is the value onActivityResult matches to restart the OBD check.
		startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 222);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only an accepted Bluetooth request restarts the OBD check; a refusal leaves the prompt
		// showing.
		if ((requestCode == 222) && (resultCode == Activity.RESULT_OK)){
			startOBDDiagnosis();
		}
	}
	
	public void clickedProceed(){
		getActivity().finish();
	}
	
	public void clickedRetry(){
		// Returns to the progress child before restarting the same check that onResume chose.
		guideContainer.setDisplayedChild(0);
		if (mode == MODE_OBD){
			startOBDDiagnosis();
		}else{
			startSVRDiagnosis();
		} 	 
	}
	
	public void clickedAbort(){
		// A running server check stops at its next checkpoint, while the error screen shows the
		// abort message at once.
		shouldAbort = true;
		showErrorScreen(getString(R.string.procedure_aborted_by_user));
	}
	
	public void clickedAbort3(){
		// Finishes the activity and sets the flag, so a check still running stops at its next
		// checkpoint.
		shouldAbort = true;
		getActivity().finish();
	}

	
}
