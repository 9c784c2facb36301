/*
 * Runs the passcode screen in one of three modes read from the host activity's intent: enter the
 * stored code, set a new one, or change it after checking the old one. initViews picks the mode
 * and shows or hides fields to match. btConfirmClicked then validates the input for that mode and
 * saves the code and an attempts counter in app preferences. The activity result starts as
 * canceled and becomes RESULT_OK only on success. When a wrong code uses up the counter, a dialog
 * with request code 1001 is shown, and onActivityResult resets the app when that code comes back.
 */
package com.tordefen.mobile.passcodemodule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.shared.logger.Logger;
import com.rengwuxian.materialedittext.MaterialEditText;

public class PasscodeFragment extends CobraBaseFragment {

		/**
		 * Values of the "mode" intent extra. Any other value matches no switch case, so the fields
		 * keep their layout defaults and the confirm button does nothing.
		 */
		public static final int MODE_ASK_PASSCODE = 0;
		public static final int MODE_SET_PASSCODE = 1;
		public static final int MODE_CHANGE_PASSCODE = 2;

		/**
		 * This is a minimum length, not an exact one: inputs are rejected only when shorter than
		 * 4, so longer codes are accepted.
		 */
		public static final int ACCESS_CODE_SYMBOLS_COUNT = 4;

		/**
		 * These view fields are filled by PasscodeFragment_.onViewChanged and cleared in its
		 * onDestroyView.
		 */
		ImageView pasc_bgImageView;
		MaterialEditText txtOldPasscode, txtPasscode, txtConfirmPasscode;
		FrameLayout passcode_container_l;
		TextView txtPasscodeBoxTitle;
		Button btConfirmPasscode;
		AppToolbar passcode_toolbar;
		private int mode = MODE_ASK_PASSCODE;
		private int trials = 1;

		@Override
		public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			// Needed so onOptionsItemSelected receives the toolbar's home item.
			setHasOptionsMenu(true);
		}

		void initViews(){

			// The result defaults to canceled, and only the success branches of btConfirmClicked
			// change it, so leaving any other way reports cancel.
			getActivity().setResult(Activity.RESULT_CANCELED);

			CobraBaseActivity baseActivity = (CobraBaseActivity) getActivity();

			Utils.tintButton(btConfirmPasscode, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());

			txtOldPasscode.setPrimaryColor(appConfig().getPrimaryColor());
			txtPasscode.setPrimaryColor(appConfig().getPrimaryColor());
			txtConfirmPasscode.setPrimaryColor(appConfig().getPrimaryColor());

			// "fromsettings" overrides the mode extra. For example, with a stored code "1234" the
			// mode becomes change; with a null or empty stored code it becomes set.
			boolean fromSettings = getActivity().getIntent().getBooleanExtra("fromsettings", false);
			mode = getActivity().getIntent().getIntExtra("mode", MODE_ASK_PASSCODE);
			if (fromSettings) {
				String oldpasscode = Prefs.getAppPrefs().getSeccode();
				if (oldpasscode != null && oldpasscode.length() > 0) {
					mode = MODE_CHANGE_PASSCODE;
				}
				else {
					mode = MODE_SET_PASSCODE;
				}
			}

			switch (mode) {

				case MODE_ASK_PASSCODE:
					// Ask mode hides the old and confirm fields, leaving only txtPasscode.
					txtOldPasscode.setVisibility(View.GONE);
					txtConfirmPasscode.setVisibility(View.GONE);

					txtPasscode.setHint(R.string.insert_passcode_hint);
					txtPasscodeBoxTitle.setText(R.string.insert_passcode_msg);
					break;

				case MODE_SET_PASSCODE:
					// Set mode hides only the old-code field. Change mode leaves all three
					// visible.
					txtOldPasscode.setVisibility(View.GONE);
					txtPasscode.setHint(R.string.insert_passcode_hint);
					txtConfirmPasscode.setHint(R.string.confirm_passcode_hint);
					txtPasscodeBoxTitle.setText(R.string.set_passcode_msg);
					break;

				case MODE_CHANGE_PASSCODE:
					txtPasscode.setHint(R.string.insert_new_passcode_hint);
					txtConfirmPasscode.setHint(R.string.confirm_new_passcode_hint);
					txtPasscodeBoxTitle.setText(R.string.set_new_passcode_msg);
					break;

			}

			// Runs after the texts and hints are set, across the whole container.
			applyAppFontToViewGroup(passcode_container_l);

			passcode_toolbar.configure(baseActivity, false);
			passcode_toolbar.setTitle(getResources().getString(R.string.title_activity_passcode));
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			Logger.debug("item id clicked:" + item.getItemId());
			// Finishing here keeps the canceled result set in initViews.
			if (item.getItemId() == android.R.id.home) {
				getActivity().finish();
				return true;
			}

			return super.onOptionsItemSelected(item);
		}



		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			Logger.debug("getpasscode, activity result:" + requestCode + ", " + resultCode);
			// Code 456 only closes the screen.
			if (requestCode==456){
				getActivity().finish();
				return;
			}

			if (requestCode==1001){
				// reset the app after too many failed attempts
				try {
					// If the reset throws, the stored password and username are cleared instead,
					// and the screen closes either way.
					appLib.resetApp();
				} catch (Exception e) {
					Logger.error("MCC", e, "Error", new Object[] {});
					Prefs.getAppPrefs().setPassword(null).setUsername(null).save();
				}
				getActivity().finish();
				return;
			}

			if (requestCode == 1500) {
				// A non-OK 1500 result stops here; an OK one falls through to super.
				if (resultCode != Activity.RESULT_OK) {
					System.out.println("Request code 1500"  );
					return;
				}
			}

			if (requestCode == 2000) {
				// Code 2000 finishes the screen whatever the result; only the log line differs.
				if (resultCode == Activity.RESULT_OK) {
					System.out.println("Request Code 2000 OK" );
					getActivity().finish();

				}

				else {
					System.out.println("Request Code 2000 KO" );
					getActivity().finish();
				}

				return;
			}

			super.onActivityResult(requestCode, resultCode, data);

		}

		public void btConfirmClicked() {
			switch (mode) {

				case MODE_ASK_PASSCODE:
					String passcode = Prefs.getAppPrefs().getSeccode();

					Editable textPasscodeTxt = txtPasscode.getText();
					String textPasscode = (textPasscodeTxt!=null) ? textPasscodeTxt.toString() : "";

					// Input that is too short is rejected before comparing, so it costs no
					// attempt.
					if (textPasscode.length()<PasscodeFragment.ACCESS_CODE_SYMBOLS_COUNT){
						buildAlertDialog(0, getString(R.string.alert), getResources().getString(R.string.pasc_err_enter_passcode), Utils.getString(getActivity(), "bt_ok"), false).show(getFragmentManager(), "dialog");
					}
					else if (!passcode.equals(textPasscode))  {
						// The counter defaults to 3 when absent. Example: with 3 stored, a wrong
						// code saves 2 and shows it. With 1 stored, a wrong code yields 0, and the
						// reset dialog appears without saving 0.
						int attempts_left = Prefs.getAppPrefs().getInt("attempts_left", 3);
						if (textPasscode.length()>0) attempts_left --;

						if (attempts_left>0) {
							Prefs.getAppPrefs().setInt("attempts_left", attempts_left).save();
							buildAlertDialog(0, getString(R.string.alert), getResources().getString(R.string.passcode_retries, attempts_left), Utils.getString(getActivity(), "bt_ok"), false).show(getFragmentManager(), "dialog");
							txtPasscode.setText("");
							txtPasscode.requestFocus();
						}
						else {
							// Request code 1001 ties this dialog to the reset branch in
							// onActivityResult.
							buildAlertDialog(1001, getString(R.string.pasc_account_reset_title), getResources().getString(R.string.pasc_account_reset_msg), Utils.getString(getActivity(), "bt_ok"), false).show(getFragmentManager(), "dialog");
						}

					} else {
						// A correct code restores the counter to 3, so later failures start
						// afresh.
						Prefs.getAppPrefs().setInt("attempts_left", 3).save();
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
					}
					break;

				case MODE_SET_PASSCODE:

					Editable passcodeTxt = txtPasscode.getText();
					String passcode2 = (passcodeTxt!=null) ? passcodeTxt.toString() : "";

					Editable confirmPasscodeTxt = txtConfirmPasscode.getText();
					String confirmPasscode = (confirmPasscodeTxt!=null) ? confirmPasscodeTxt.toString() : "";

					// Only the first field's length is checked; the confirm field only has to
					// match it.
					if (passcode2.length()<PasscodeFragment.ACCESS_CODE_SYMBOLS_COUNT){
						buildAlertDialog(0, getString(R.string.alert), getResources().getString(R.string.pasc_err_enter_passcode), Utils.getString(getActivity(), "bt_ok"), false).show(getFragmentManager(), "dialog");
					} else if (!passcode2.equals(confirmPasscode)) {
						buildAlertDialog(0, getString(R.string.alert), getResources().getString(R.string.err_passcode_doesnt_match), Utils.getString(getActivity(), "bt_ok"), false).show(getFragmentManager(), "dialog");
					} else {
						//passcode set successfully
						//save to prefs
						Prefs.getAppPrefs().setSecurityCode(passcode2).setInt("attempts_left", 3).save();
						// The new code and a fresh counter of 3 are already saved before the
						// success result is reported.
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
					}
					break;

				case MODE_CHANGE_PASSCODE:
					String oldpasscode = Prefs.getAppPrefs().getSeccode();

					Editable oldTxt = txtOldPasscode.getText();
					String oldPassCode = (oldTxt!=null) ? oldTxt.toString() : "";

					Editable passcodeChangeTxt = txtPasscode.getText();
					String newPassCode = (passcodeChangeTxt!=null) ? passcodeChangeTxt.toString() : "";

					Editable confirmChangePasscodeTxt = txtConfirmPasscode.getText();
					String confirmNewPasscode = (confirmChangePasscodeTxt!=null) ? confirmChangePasscodeTxt.toString() : "";

					// The old code is checked first, so a wrong old code shows its own error even
					// when the new fields are also invalid.
					if (!oldpasscode.equals(oldPassCode)) {
						buildAlertDialog(0, getString(R.string.alert), getResources().getString(R.string.old_passcode_wrong), Utils.getString(getActivity(), "bt_ok"), false).show(getFragmentManager(), "dialog");
					}

					else if (newPassCode.length()<PasscodeFragment.ACCESS_CODE_SYMBOLS_COUNT){
						buildAlertDialog(0, getString(R.string.alert), getResources().getString(R.string.pasc_err_enter_passcode), Utils.getString(getActivity(), "bt_ok"), false).show(getFragmentManager(), "dialog");
					}

					else if (!newPassCode.equals(confirmNewPasscode)) {
						buildAlertDialog(0, getString(R.string.alert), getResources().getString(R.string.err_passcode_doesnt_match), Utils.getString(getActivity(), "bt_ok"), false).show(getFragmentManager(), "dialog");
					} else {
						//passcode set successfully
						//save to prefs
						Prefs.getAppPrefs().setSecurityCode(newPassCode).setInt("attempts_left", 3).save();
						// The new code replaces the stored one and the counter resets to 3 in the
						// same save.
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
					}

					break;

			}
		}

	}
