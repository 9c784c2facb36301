/*
 * Shows the signed-in user's account: a toolbar with a reload action, the vehicle list held in a
 * ContractContainerFragment, and buttons that open a change password form or sign out. The
 * AccountActivity_ subclass binds the view fields and calls initViews once the layout is set.
 * Reload and logout are passed on to the contract fragment. The nested ChangePasswordFragment
 * checks its three fields locally, then asks the server on a worker thread and reports the result
 * on the UI thread. It closes itself through close_password_fragment only when the change
 * succeeded.
 */
package com.tordefen.mobile.accountmodule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;

/**
 * The account screen: the user's vehicles (ContractContainerFragment), reload, change password
 * and sign out.
 */
public class AccountActivity extends CobraBaseActivity {

    /**
     * These view fields are assigned from the layout by AccountActivity_ and stay null until its
     * content view is set.
     */
    LinearLayout main_layout;

    public AppToolbar account_logintoolbar;

    TopCropImageView account_bg;

    TextView account_image;

    Button btChangePassword;

    Button btLogout;

    /**
     * Found again after recreation, or added once in initViews; reload and logout both call into
     * it.
     */
    ContractContainerFragment contractFragment;

    /**
     * The change password form while it is open, else null.
     */
    public ChangePasswordFragment changePasswordFragment;

    /**
     * Draws the reload icon as the glyph "F" in the app icons font, tinted with the default text
     * colour, in place of an image resource.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_account, menu);
        TextDrawable icon = new TextDrawable(this);
        icon.setText("F");
        icon.setTextSize(25);
        icon.setTextColor(appConfig().getDefaultTextColor());
        icon.setTypeface(appLib.getAppIconsFont());
        menu.findItem(R.id.reload_button).setIcon(icon);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.reload_button) {
            contractFragment.forceReload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after the views are bound, so every view field above can be used here.
     */
    public void initViews() {
        applyAppFontToViewGroup(main_layout);

        account_logintoolbar.configure(this);
        account_logintoolbar.setTitle(getString(R.string.title_activity_account));

        if (appConfig().getAccountBackgroundImage() != null) {
            account_bg.setImageBitmap(appConfig().getAccountBackgroundImage());
        }
        account_image.setTypeface(appLib.getAppIconsFont());
        account_image.setTextColor(appConfig().getPrimaryColor());

        Utils.tintButton(btChangePassword, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton(btLogout, appConfig().getAccentColorDark(), appConfig().getAccentTextColor());

        // Looks the fragment up before adding one: after recreation the fragment manager restores
        // it, and adding another would put a second fragment in the container.
        contractFragment = (ContractContainerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (contractFragment == null) {
            contractFragment = new ContractContainerFragment_();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, contractFragment).commit();
        }
    }

    void changePasswordClick() {
        // A second tap while the form is open does nothing, so the form is not added twice.
        if (changePasswordFragment != null) {
            return;
        }
        changePasswordFragment = new ChangePasswordFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.password_container, changePasswordFragment, "change_password").commit();
    }

    void logoutClick() {
        contractFragment.logoutCall();
    }

    /**
     * Returns at once when no form is open. commitAllowingStateLoss lets the removal go ahead even
     * after the activity saved its state, which can happen when the worker's result arrives late.
     * Resetting the field lets the form be opened again.
     */
    public void close_password_fragment() {
        if (changePasswordFragment == null) {
            return;
        }
        getSupportFragmentManager().beginTransaction().remove(changePasswordFragment).commitAllowingStateLoss();
        changePasswordFragment = null;
    }

    /**
     * Shows the current vehicle's plate and last update in the toolbar.
     */
    public void updateInfoBar() {
        // When there is no current contract, the toolbar is left unchanged.
        Contract contract = getCurrentContract();
        if (contract == null) {
            return;
        }
        account_logintoolbar.setPlate(contract.asset.plateNumber);
        account_logintoolbar.setLastUpdate(Utils.getLastUpdateString(contract.lastUpdateDate));
    }

    /**
     * The change password form: old password, new password and its repeat. The old one must be
     * the signed-in user's, the new one not empty and repeated alike; then the server changes it.
     */
    public static class ChangePasswordFragment extends CobraBaseFragment {

        EditText txtOldPassword;
        EditText txtNewPassword;
        EditText txtRepeatPassword;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // This fragment is created with new rather than through an injecting subclass, so it
            // fetches appLib itself before anything reads the configuration.
            appLib = CobraAppLib_.getInstance_(getActivity());
            View v = inflater.inflate(R.layout.change_password_fragment, container, false);
            txtOldPassword = (EditText) v.findViewById(R.id.txtOldPassword);
            txtNewPassword = (EditText) v.findViewById(R.id.txtNewPassword);
            txtRepeatPassword = (EditText) v.findViewById(R.id.txtRepeatPassword);
            Button btSave = (Button) v.findViewById(R.id.btSavePassword);
            Button btCancel = (Button) v.findViewById(R.id.btCancelPassword);
            Utils.tintButton(btSave, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
            Utils.tintButton(btCancel, appConfig().getAccentColorDark(), appConfig().getAccentTextColor());
            btSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveClick();
                }
            });
            // Cancel closes the form through the host activity, which holds the reference to it.
            btCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((AccountActivity) getActivity()).close_password_fragment();
                }
            });
            applyAppFontToViewGroup((ViewGroup) v);
            return v;
        }

        /**
         * Checks run in order and stop at the first failure, each shown as an alert: the old
         * password against the one held for the signed-in user, then a non-empty new password,
         * then the repeat. For example, a correct old password, new "abc" and repeat "abd" gives
         * the mismatch alert. The server is asked only when all three checks pass.
         */
        void saveClick() {
            String oldPassword = txtOldPassword.getText().toString();
            String newPassword = txtNewPassword.getText().toString();
            String repeatPassword = txtRepeatPassword.getText().toString();
            User user = appLib.getServerLib().getUser();

            if (!oldPassword.equals(user.getPassword())) {
                showAlert(getString(R.string.old_password_wrong));
            } else if (newPassword.isEmpty()) {
                showAlert(getString(R.string.err_enter_password));
            } else if (!newPassword.equals(repeatPassword)) {
                showAlert(getString(R.string.err_password_doesnt_match));
            } else {
                changePassword(oldPassword, newPassword);
            }
        }

        /**
         * The activity is captured here because getActivity() returns null once the fragment is
         * removed, and the callbacks below still need to reach the activity.
         */
        void changePassword(final String oldPassword, final String newPassword) {
            final AccountActivity activity = (AccountActivity) getActivity();
            // The progress dialog is shown before the worker starts and is dismissed by the UI
            // callback in every outcome, success, refusal or exception.
            activity.showDefaultProgressDialog(0, getString(R.string.progress_change_password));
            new Thread() {
                @Override
                public void run() {
                    String message;
                    boolean changed = false;
                    try {
                        CobraServerLibrary serverLib = appLib.getServerLib();
                        // The network call runs off the UI thread. On success the in-memory user
                        // gets the new password, and outside demo mode the stored password is
                        // updated too. A false result is reported as a wrong old password.
                        changed = serverLib.changePwd(appLib.getCurrentLanguageCode(), oldPassword, newPassword);
                        if (changed) {
                            serverLib.getUser().setPassword(newPassword);
                            if (!serverLib.isDemoMode()) {
                                Prefs.getAppPrefs().setPassword(newPassword).save();
                            }
                        }
                        message = activity.getString(changed ? R.string.password_changed : R.string.old_password_wrong);
                    } catch (Exception e) {
                        // Any exception leaves changed false and becomes a readable message,
                        // falling back to a generic password change error text.
                        Logger.error("AccountActivity", e, "Error changing password");
                        message = Utils.getPrettyErrorMessage(e, activity.getString(R.string.password_change_error));
                    }
                    final String result = message;
                    final boolean done = changed;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.dismissDefaultProgressDialog();
                            // Once the dialog is dismissed, nothing more is shown if the activity
                            // is finishing.
                            if (activity.isFinishing()) {
                                return;
                            }
                            // The form closes only on success; after a failure it stays open with
                            // the user's input so it can be corrected.
                            if (done) {
                                activity.close_password_fragment();
                            }
                            // The result alert is added with commitAllowingStateLoss because this
                            // can run after the activity saved its state.
                            activity.getSupportFragmentManager().beginTransaction()
                                    .add(CobraDialogFragment.buildAlertDialog(null, 0, activity.getString(R.string.info), result, true,
                                            activity.getString(R.string.bt_ok)), "dialog")
                                    .commitAllowingStateLoss();
                        }
                    });
                }
            }.start();
        }

        /**
         * Shows a validation alert under the same "dialog" tag used for the result alert.
         */
        void showAlert(String message) {
            buildAlertDialog(0, getString(R.string.alert), message, getString(R.string.bt_ok), true)
                    .show(getFragmentManager(), "dialog");
        }
    }
}
