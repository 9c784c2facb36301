/*
 * Runs the app's sign-in screen: it logs in with typed credentials, stored credentials or a demo
 * account, then steps through a fixed series of gates before handing over to another module. After
 * a login succeeds, or offline mode is chosen with a cached user, jumpToPasscode checks privacy
 * acceptance, terms acceptance and the stored passcode. If none of those takes over, resumeProcess
 * may force or offer the device-install wizard before it launches the navigation module. Network
 * calls run on background threads and their results come back on the UI thread. Dialogs and child
 * activities report back through onActivityResult, keyed by the request codes below, and the
 * flow's state lives in this fragment's flags and in the app-wide Prefs store.
 */
package com.tordefen.mobile.loginmodule;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.tordefen.mobile.appframework.KeyboardUtils;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.LongClick;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity calls back into this fragment on the back key, so back closes whichever overlay
 * panel is showing instead of leaving the screen; see backButtonPressed.
 */
public class LoginFragment extends CobraBaseFragment implements CobraBaseActivity.BackButtonHandler {
    private static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * Request codes handed to dialogs and child activities. onActivityResult picks its branch by
     * exact match, so every value must differ from the others and from codes the superclass
     * handles.
     */
    private static final int REQUESTCODE_LOGIN_ERROR = 1;
    private static final int REQUESTCODE_USE_PASSCODE = 2;
    private static final int REQUESTCODE_PASSCODE_RESULT = 3;
    private static final int REQUESTCODE_ASK_INSTALL_OBD = 500;
    private static final int REQUESTCODE_ASK_INSTALL_OBDE = 501;
    private static final int REQUESTCODE_ASK_INSTALL_BFD = 502;
    private static final int REQUESTCODE_VERSION_ERROR = 4;
    private static final int REQUESTCODE_FORGOT_PASSWORD_SMI = 400;
    private static final int REQUESTCODE_LOGIN_FAILED_ASK_TO_CONTINUE = 888;
    /**
     * Public request code that showOBDEContractSelection sets on the contract picker dialog when
     * it makes this fragment its target.
     */
    public static final int OBDE_CONTRACT_SELECTION = 488;

    /**
     * AndroidAnnotations injects these views, matching each field name to a layout id. They hold
     * null until the views are bound, so initViews is the first place they can safely be read.
     */
    @ViewById
    RelativeLayout rootView;

    @ViewById
    ImageView bgImageView;

    @ViewById
    MaterialEditText txtUsername;

    @ViewById
    MaterialEditText txtPassword;

    @ViewById
    Button btLogin;

    @ViewById
    Button btDemo;

    @ViewById
    Button btWeb;

    @ViewById
    TextView lblLoginTitle;

    @ViewById
    ViewGroup loginPanel;

    /**
     * Only some layouts contain these logo views, which is why initViews tests each one for null
     * before using it.
     */
    @ViewById
    ImageView ivLogoLoginTablet;

    @ViewById
    ImageView ivLogoTermsTablet;

    @ViewById
    ImageView ivLogoPrivacyTablet;

    @ViewById
    ImageView ivLogoLogin;

    /**
     * Overlay panels for terms and privacy. backButtonPressed and the show/accept/refuse methods
     * switch them by visibility, and that visibility is the only record of which overlay is open.
     */
    @ViewById
    View login_termsLayout;

    @ViewById
    View login_privacyLayout;

    @ViewById
    Button btAcceptPrivacy;

    @ViewById
    Button btRefusePrivacy;

    @ViewById
    Button btAcceptTerms;

    @ViewById
    Button btRefuseTerms;

    @ViewById
    ImageView ivLogoTerms;

    @ViewById
    ImageView ivLogoPrivacy;

    @ViewById
    TextView txt_terms;

    @ViewById
    TextView title_privacy;

    @ViewById
    TextView txt_privacy;

    /**
     * Panel that asks whether to set a passcode (showAskPasscode), and the panel that asks for the
     * account address in the forgot-password flow.
     */
    @ViewById
    ViewGroup askPasscodePanel;

    @ViewById
    ViewGroup askEmailForgotPassword;

    @ViewById
    MaterialEditText txtUsernameForgotPassword;

    @ViewById
    Button btSetPasscode;

    @ViewById
    Button btIgnorePasscode;

    @ViewById
    Button btAskEmailForgotPassword;

    @ViewById
    Button btCancelForgotPassword;

    @ViewById
    TextView txtVersion;

    @ViewById
    Button btForgotPassword;

    @ViewById
    Button btVideoTutorial;

    @ViewById
    LinearLayout llVideoTutorial;

    @ViewById
    CheckBox chkShowPwd;

    /**
     * Set by the demo button and cleared when terms or privacy are refused. While true,
     * checkUserStatus tries a login even with no stored credentials.
     */
    private boolean demoMode = false;
    /**
     * True while the forgot-password address panel is open. onStart then returns before
     * checkUserStatus, so coming back to the screen does not auto-login underneath the panel.
     */
    private boolean askingForgotPassword = false;
    /**
     * Set after a successful login or an offline start. checkUserStatus then skips the network
     * call and goes straight to the gates. Because the instance is retained, the flag survives
     * configuration changes.
     */
    private boolean userLoggedIn = false;
    /**
     * Set just before the passcode activity starts. The next onStart consumes it and skips the
     * terms reload and the status check, leaving the passcode result to onActivityResult.
     */
    private boolean returnedFromPasscode = false;
    /**
     * True when the passcode activity was opened from the set-passcode button, so any result
     * continues the flow. It is false when an existing passcode is being checked, and then a
     * non-OK result sends the user back to the login panel.
     */
    private boolean acceptInvalidPasscode = false;
    /**
     * Host context, set in onAttach and cleared in onDetach. Every method that reads it assumes
     * the fragment is attached at that moment.
     */
    private Context mContext = null;

    public LoginFragment() { // To speed-up things, we tell the OS not to dispose this Fragment!
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items added by the activity or other fragments before inflating menu_splash, so
        // only the splash menu shows while this screen is up.
        menu.clear();
        inflater.inflate(R.menu.menu_splash, menu);
    }

    /**
     * Runs once the injected views are bound and styles the screen from appConfig: colors, logos,
     * tints, the version label, visibility flags and the app font. It needs mContext, which
     * onAttach sets before the views exist.
     */
    @AfterViews
    void initViews() {
        setHasOptionsMenu(true);

        login_termsLayout.setVisibility(View.INVISIBLE);
        bgImageView.setBackgroundColor(appConfig().getDefaultBgColor());
        txtUsername.setPrimaryColor(appConfig().getPrimaryColor());
        txtUsername.setBaseColor(Color.BLACK);
        txtUsername.setMetHintTextColor(0xFF666666);
        txtUsername.setFloatingLabelTextColor(Color.BLACK);
        txtPassword.setBaseColor(Color.BLACK);
        txtPassword.setMetHintTextColor(0xFF666666);
        txtPassword.setFloatingLabelTextColor(Color.BLACK);
        txtUsernameForgotPassword.setPrimaryColor(appConfig().getPrimaryColor());
        txtUsernameForgotPassword.setBaseColor(Color.BLACK);
        txtUsernameForgotPassword.setMetHintTextColor(0xFF666666);
        txtUsernameForgotPassword.setFloatingLabelTextColor(Color.BLACK);
        txtUsernameForgotPassword.setPrimaryColor(appConfig().getPrimaryColor());

        btVideoTutorial.setText(Utils.getString(appConfig().videoTutorialTitleString, mContext.getApplicationContext()));
        // Hides the video tutorial row when no URL key is configured, because showVideoTutorial
        // resolves its URL from the same key.
        if (appConfig().videoTutorialUrlString.isEmpty())
            llVideoTutorial.setVisibility(View.GONE);

        // setAllCaps(false) must come before the title-cased text is set, or the button's caps
        // transform would still show it in upper case.
        if (appConfig().titleCaseButtons) {
            btLogin.setAllCaps(false);
            btDemo.setAllCaps(false);
            btWeb.setAllCaps(false);
            btLogin.setText(Utils.toTitleCase(btLogin.getText()));
            btDemo.setText(Utils.toTitleCase(btDemo.getText()));
            btWeb.setText(Utils.toTitleCase(btWeb.getText()));
        }

        // Picks the accent logo and falls back to the plain icon when no accent bitmap is
        // configured.
        if(ivLogoLogin!=null) {
            Bitmap bmp = appConfig().getAppLogoAccent();
            if(bmp==null)
                bmp = appConfig().getAppLogoIcon();

            ivLogoLogin.setImageBitmap(bmp);

            if(appConfig().centerLoginLogo) {
                // These fresh wrap-content params replace the XML ones, so any other layout rules
                // on the logo are dropped and only centering and top alignment remain.
                // requestLayout on the view and its parent makes the change take effect.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                ivLogoLogin.setLayoutParams(lp);
                ivLogoLogin.requestLayout();
                ivLogoLogin.getParent().requestLayout();
            }
        }

        if(ivLogoTerms!=null) {
            Bitmap bmp = appConfig().getTermsLogo();

            if(bmp==null)
                bmp = appConfig().getAppLogoIcon();

            ivLogoTerms.setImageBitmap(bmp);

            if(appConfig().centerLoginLogo) {

                // This logo sits in a FrameLayout, so it is centered with gravity rather than
                // relative rules.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                ivLogoTerms.setLayoutParams(lp);
                ivLogoTerms.requestLayout();
                ivLogoTerms.getParent().requestLayout();
            }
        }

        if(ivLogoPrivacy!=null) {
            Bitmap bmp = appConfig().getTermsLogo();
            if(bmp==null)
                bmp = appConfig().getAppLogoIcon();

            ivLogoPrivacy.setImageBitmap(bmp);

            if(appConfig().centerLoginLogo) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                ivLogoPrivacy.setLayoutParams(lp);
                ivLogoPrivacy.requestLayout();
                ivLogoPrivacy.getParent().requestLayout();
            }
        }

        // The tablet login logo uses its own fallback pair, the primary icon and then the accent
        // icon, unlike the phone logo above.
        if(ivLogoLoginTablet!=null) {
            Bitmap bmp = appConfig().getAppLogoIconPrimary();
            if(bmp==null)
                bmp = appConfig().getAppLogoIconAccent();

            ivLogoLoginTablet.setImageBitmap(bmp);

            if(appConfig().centerLoginLogo) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                ivLogoLoginTablet.setLayoutParams(lp);
                ivLogoLoginTablet.requestLayout();
                ivLogoLoginTablet.getParent().requestLayout();
            }
        }

        // Both tablet overlay logos share the terms bitmap and fall back to the accent icon.
        if(ivLogoTermsTablet!=null) {
            Bitmap bmp = appConfig().getTermsLogo();
            if(bmp==null)
                bmp = appConfig().getAppLogoIconAccent();

            ivLogoTermsTablet.setImageBitmap(bmp);

            if(appConfig().centerLoginLogo) {

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                ivLogoTermsTablet.setLayoutParams(lp);
                ivLogoTermsTablet.requestLayout();
                ivLogoTermsTablet.getParent().requestLayout();
            }
        }

        if(ivLogoPrivacyTablet!=null) {
            Bitmap bmp = appConfig().getTermsLogo();
            if(bmp==null)
                bmp = appConfig().getAppLogoIconAccent();

            ivLogoPrivacyTablet.setImageBitmap(bmp);

            if(appConfig().centerLoginLogo) {

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                ivLogoPrivacyTablet.setLayoutParams(lp);
                ivLogoPrivacyTablet.requestLayout();
                ivLogoPrivacyTablet.getParent().requestLayout();
            }
        }

        // Accept and main actions get the primary color pair, while refuse and secondary actions
        // get the dark accent pair.
        Utils.tintButton(btAcceptTerms,appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton(btRefuseTerms, appConfig().getAccentColorDark(), appConfig().getAccentTextColor());
        Utils.tintButton(btAcceptPrivacy,appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton(btRefusePrivacy, appConfig().getAccentColorDark(), appConfig().getAccentTextColor());
        Utils.tintButton(btLogin, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton(btDemo, appConfig().getAccentColorDark(), appConfig().getAccentTextColor());
        Utils.tintButton(btWeb, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton(btSetPasscode,appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton(btIgnorePasscode, appConfig().getAccentColorDark(), appConfig().getAccentTextColor());
        Utils.tintButton(btAskEmailForgotPassword, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton(btCancelForgotPassword, appConfig().getAccentColorDark(), appConfig().getAccentTextColor());

        // Builds the label as "V <versionName> B<versionCode> <env>", where env is what
        // loginLongClicked last saved in env_prefs. For example, name 3.2, code 120 and env TEST
        // give "V 3.2 B120 TEST". The hide/show flags sit in the same try block, so a
        // NameNotFoundException skips them as well.
        try {
            Context ctx = mContext.getApplicationContext();
            SharedPreferences td_sp = ctx.getSharedPreferences("env_prefs", 0);
            String env = td_sp.getString("env","");
            txtVersion.setText("V "+mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName+" B"+mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode+ " "+env);
            if(appConfig().hideDemoButton)
                btDemo.setVisibility(View.INVISIBLE);
            if(appConfig().customerWebActive)
                btWeb.setVisibility(View.VISIBLE);
            if(appConfig().hideVersionString)
                txtVersion.setVisibility(View.INVISIBLE);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, e, "Error");
        }

        // Runs last so the app font reaches every text that the steps above have set.
        applyAppFontToViewGroup(rootView);
    }

    /**
     * Registers itself again as the back handler on each resume. It also reapplies the password
     * input type, because the show-password checkbox may have been restored in a checked state.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG, "Login resumed, returnedFromPasscode="+returnedFromPasscode);

        ((CobraBaseActivity)getActivity()).setBackButtonHandler(this);
        showPasswordclicked();
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug(TAG, "Login restarted, returnedFromPasscode="+returnedFromPasscode);

        // Coming back from the passcode activity: the flag is consumed and the status check is
        // skipped, because onActivityResult already handles the result.
        if(returnedFromPasscode) {
            returnedFromPasscode=false;
        } else {
            try {
                int resId;

                // Looks up the terms text resource by name: the configured termsKey if it
                // resolves, otherwise "terms". getIdentifier returns 0 for a missing name, and if
                // "terms" is also missing getString(0) throws, which the catch logs while the text
                // is left unchanged.
                if (appConfig().termsKey != null && appConfig().termsKey.length()>0) {
                    resId = getResources().getIdentifier(appConfig().termsKey, "string", mContext.getApplicationContext().getPackageName());
                    if (resId == 0)
                        resId = getResources().getIdentifier("terms", "string", mContext.getApplicationContext().getPackageName());
                }
                else {
                    resId = getResources().getIdentifier("terms", "string", mContext.getApplicationContext().getPackageName());
                }

                // The case-insensitive pattern allows any run of whitespace between the three
                // words, so a phrase split across a line break in the resource is still replaced
                // by appName.
                String updatedTermsText = getString(resId).replaceAll("(?i)MY\\s+CONNECTED\\s+CAR",appConfig().appName);
                txt_terms.setText(updatedTermsText);
            } catch (Exception e) {
                Logger.error(TAG, e, "Error");
            }

            // Both overlays are hidden so the gates that follow checkUserStatus can show them
            // again from a clean state.
            login_termsLayout.setVisibility(View.INVISIBLE);
            askPasscodePanel.setVisibility(View.INVISIBLE);

            // Stops while the forgot-password panel is open. Its cancel button and
            // backButtonPressed clear the flag and run checkUserStatus themselves.
            if(askingForgotPassword)
                return;

            checkUserStatus();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Makes a blocking server call, so it must run off the UI thread; performLogin calls it. It
     * returns false only when the server's minimumAppVersion is above this build's versionCode,
     * for example 130 against 120. A missing key reads as 0, and a null response or any exception
     * also returns true, so the login goes ahead.
     */
    public boolean checkAppVersion() {
        try {
            JSONObject res = appLib.getServerLib().getMinAppVersion();

            if (res != null) {
                int targetVersion = res.optInt("minimumAppVersion", 0);
                int currentVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;

                if (targetVersion > currentVersion) {
                    showVersionError();
                    return false;
                }
            }
        } catch (Exception e) {
            Logger.error("Error: " + e);
        }

        return true;
    }

    /**
     * Decides the start-up path on a background thread. With demo mode on or a stored username and
     * password (non-null, even if empty), it either logs in or, if a session already exists, runs
     * the gates. Otherwise it shows the login panel.
     */
    @Background
    void checkUserStatus() {
        Prefs prefs = Prefs.getAppPrefs();
        boolean hasCredentials = (prefs.getUsername() != null && prefs.getPassword() != null);

        if(demoMode || hasCredentials) {
            Logger.debug(TAG, "user logged in:"+userLoggedIn);

            if(!userLoggedIn) {
                // Configures the server library for non-demo use on any network before the login
                // that uses stored credentials.
                appLib.getServerLib().configure(mContext.getApplicationContext(), false, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);

                performLogin(prefs.getUsername(), prefs.getPassword());
            }
            else {
                // A session already exists in this instance, so the network is skipped and the
                // flow moves on to privacy, terms and passcode.
                if (!jumpToPasscode()) {
                    resumeProcess();
                }
            }
        } else {
            showLoginPanel();
        }
    }

    /**
     * Runs the actual login on a background thread: progress dialog, version check, server login,
     * credential persistence, then the gates. If the version check fails it returns early, and
     * showVersionError takes over.
     */
    @Background
    void performLogin(String user, String passw) {
        showProgressDialog(0, getString(R.string.loggin_in));

        KeyboardUtils.hideKeyboard(getActivity(), txtPassword);

        if (!checkAppVersion()) {
            return;
        }

        try {
            User u = appLib.getServerLib().loginUser(user, passw, true);
            // Outside demo mode, the username and password the server returned are written to
            // Prefs when they differ from the stored ones. Demo logins are never stored, so only
            // the demoMode flag brings a demo session back.
            if(!appLib.getServerLib().isDemoMode()) {
                Prefs appPrefs = Prefs.getAppPrefs();
                if(!u.getUser().equals(appPrefs.getUsername()) || !u.getPassword().equals(appPrefs.getPassword())) {
                    appPrefs.setUsername(u.getUser());
                    appPrefs.setPassword(u.getPassword());
                }
                appPrefs.save();
            }
            // If the fragment is no longer resumed, the method stops after saving and before
            // setting userLoggedIn, so the next onStart runs the network login again.
            if(!isResumed())
                return;

            dismissDefaultProgressDialog();
            userLoggedIn = true;

            if(!jumpToPasscode()) {
                resumeProcess();
            }
        } catch (Exception e) {
            Logger.error(TAG, e, "Error");

            Logger.error(TAG, e, "Error");
            // The failure path splits on stored credentials. With credentials, a 4xx status is
            // shown as a login error, while other failures offer retry, abort or offline unless no
            // contracts are known. Without credentials, as on a first typed login, the error is
            // shown directly and offline is not offered.
            boolean hasConfiguration = Prefs.getAppPrefs().getUsername() != null && Prefs.getAppPrefs().getPassword() != null;

            if(hasConfiguration) {
                dismissDefaultProgressDialog();

                if(isResumed() && getActivity()!=null) {
                    if(e instanceof CobraNetworkException) {
                        CobraNetworkException ne = (CobraNetworkException) e;
                        // For example, a 401 is treated as rejected credentials and goes to
                        // showLoginError, while a 503 falls through to the retry, abort or
                        // continue-offline dialog.
                        if(ne.getErrorCode()>=400 && ne.getErrorCode()<500) {
                            showLoginError(e);
                        } else {
                            // When appLib knows no contracts, continuing offline is not offered;
                            // the no-activated-contract error is shown instead.
                            if(appLib.getContractsCount()==0) {
                                showLoginError(new Exception(getString(R.string.login_no_activated_contract)));
                                return;
                            }
                            // onActivityResult reads back the three-way choice: RESULT_OK retries,
                            // RESULT_CANCELED shows the login panel, and any other code continues
                            // offline.
                            CobraDialogFragment.build(this,REQUESTCODE_LOGIN_FAILED_ASK_TO_CONTINUE,getString(R.string.info),ne.getMessage(),false,false,false,0,getString(R.string.bt_try_again),getString(R.string.login_bt_abort),getString(R.string.login_bt_continue_offline)).show(getFragmentManager(), "ask_login_error_continue");
                        }
                    }
                    else {
                        CobraDialogFragment.build(this,REQUESTCODE_LOGIN_FAILED_ASK_TO_CONTINUE,getString(R.string.info),getString(R.string.server_connection_error),false,false,false,0,getString(R.string.bt_try_again),getString(R.string.login_bt_abort),getString(R.string.login_bt_continue_offline)).show(getFragmentManager(), "ask_login_error_continue");
                    }
                }
            }
            else {
                dismissDefaultProgressDialog();
                showLoginError(e);
            }
        }
    }

    /**
     * Shows the login failure in a dialog. Because its request code is REQUESTCODE_LOGIN_ERROR,
     * dismissing it returns to the login panel through onActivityResult.
     */
    @UiThread
    void showLoginError(Exception e) {
        if(!isResumed())
            return;

        String msg = e.getMessage();
        if(msg==null)
            msg = e.toString();

        // Messages that look like raw exception text are replaced by the generic server error. For
        // example, "java.net.SocketTimeoutException" contains "java" and so shows the connection
        // error string instead.
        if(msg.indexOf("java")>=0 || msg.indexOf("xception")>=0)
            msg = getString(R.string.server_connection_error);
        buildAlertDialog(REQUESTCODE_LOGIN_ERROR, getString(R.string.alert), getString(R.string.login_error_message, msg), getString(android.R.string.ok), true).show(getFragmentManager(), "login_failed_dialog");
    }

    /**
     * Once dismissed, this dialog reaches onActivityResult with REQUESTCODE_VERSION_ERROR, which
     * opens the store page and closes the activity.
     */
    @UiThread
    void showVersionError() {
        if(!isResumed())
            return;

        buildAlertDialog(REQUESTCODE_VERSION_ERROR, getString(R.string.alert), getString(R.string.old_app_error_message), getString(android.R.string.ok), true).show(getFragmentManager(), "appversion_dialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "Login onActivityResult:"+requestCode+", "+resultCode);

        // Opens the app's store listing for the configured storeAppId, or the package name when
        // none is set. It tries the market scheme first and the web store page when no app handles
        // that scheme. The activity then finishes in either case, so an outdated build cannot
        // continue.
        if(requestCode==REQUESTCODE_VERSION_ERROR) {
            String appPackageName = mContext.getPackageName();
            if(appConfig().storeAppId!=null)
                appPackageName= appConfig().storeAppId;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }

            getActivity().finish();
        } else if(requestCode==REQUESTCODE_ASK_INSTALL_OBD) {
            // RESULT_OK opens the wizard. RESULT_FIRST_USER records the never-ask-again choice
            // before continuing, and any other result goes straight to navigation without coming
            // back into resumeProcess.
            if(resultCode==Activity.RESULT_OK) {
                launchOBDWizard(OBDTYPE_BT);
            }
            else {
                if(resultCode==Activity.RESULT_FIRST_USER) {
                    Logger.debug(TAG, "Selected never ask again");
                    Prefs.getAppPrefs().setBoolean("askedConfigureOBD", true).save();
                }
                launchNavigationModule();
            }
        } else if(requestCode==REQUESTCODE_ASK_INSTALL_OBDE) {
            if(resultCode==Activity.RESULT_OK) {
                launchOBDWizard(OBDTYPE_E);
            }
            else {
                if(resultCode==Activity.RESULT_FIRST_USER) {
                    Logger.debug(TAG, "Selected never ask again");
                    Prefs.getAppPrefs().setBoolean("askedConfigureOBDE", true).save();
                }
                launchNavigationModule();
            }
        } else if(requestCode==REQUESTCODE_ASK_INSTALL_BFD) {
            if(resultCode==Activity.RESULT_OK) {
                launchOBDWizard(BFDTYPE);
            }
            else {
                if(resultCode==Activity.RESULT_FIRST_USER) {
                    Logger.debug("Selected never ask again");
                    Prefs.getAppPrefs().setBoolean("askedConfigureBFD", true).save();
                }
                launchNavigationModule();
            }
        } else if(requestCode==REQUESTCODE_FORGOT_PASSWORD_SMI) {
            // Only a confirmed dialog starts the request. The progress dialog shown here is
            // dismissed in completeForgotPasswordSMI.
            if(resultCode==Activity.RESULT_OK) {
                Logger.debug(TAG, "confirmed forgot password smi");
                showProgressDialog(0, null);
                doForgotPasswordSMI();
            }
        } else if(requestCode==REQUESTCODE_LOGIN_ERROR) {
            showLoginPanel();
        } else if(requestCode==REQUESTCODE_PASSCODE_RESULT) {
            // When the passcode activity was opened to set a code, every result continues. When it
            // was checking an existing code, anything but RESULT_OK clears the password field and
            // returns to the login panel.
            if(resultCode==Activity.RESULT_OK || acceptInvalidPasscode) {
                resumeProcess();
            }
            else {
                txtPassword.setText("");
                showLoginPanel();
            }
        } else if(requestCode==REQUESTCODE_LOGIN_FAILED_ASK_TO_CONTINUE) {
            if(resultCode==Activity.RESULT_OK) { // Retry
                performLogin(Prefs.getAppPrefs().getUsername(), Prefs.getAppPrefs().getPassword());
            }
            else if(resultCode==Activity.RESULT_CANCELED) { // Show Login
                showLoginPanel();
            }
            else { // Continue offline
                startOffline();
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Continues without the server, but only when the server library still holds a cached user
     * from an earlier login. In that case it marks the session as logged in and runs the same
     * gates as an online login. Otherwise it shows an error whose dismissal leads back to the
     * login panel.
     */
    public void startOffline() {
        if(appLib.getServerLib().getCachedUser()!=null) {
            userLoggedIn = true;

            if(!jumpToPasscode()) {
                resumeProcess();
            }
        } else {
            buildAlertDialog(REQUESTCODE_LOGIN_ERROR, getString(R.string.alert), getString(R.string.login_offline_login_error), getString(android.R.string.ok), true).show(getFragmentManager(), "login_failed_dialog");
        }
    }

    /**
     * Final step of the flow. With zero contracts it shows the no-contract error and stops. It
     * starts the module whose name is configured, fades across, and finishes this activity so back
     * does not return to login. A failed lookup or start is logged and the user stays on this
     * screen.
     */
    @UiThread
    void launchNavigationModule()
    {
        int numContracts = appLib.getContractsCount();

        Log.d(TAG,"numContracts:"+numContracts);
        if(numContracts==0) {
            showLoginError(new Exception(getString(R.string.login_no_activated_contract)));
            return;
        }

        Logger.error("Launching navigation module from login");

        if(isResumed() && !isRemoving()) {
            String navModName = appConfig().getNavigationModuleName();
            try {
                CobraUIModule navModule = appLib.getModuleWithName(navModName);
                startActivity(new Intent(getActivity(), navModule.getActivityClass()));
                getActivity().overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                getActivity().finish();
            } catch (Exception e) {
                Logger.error("Error launching Navigation Module", e);
            }
        }
    }

    /**
     * Sends the e-mail based password request on a background thread. Both the response and any
     * exception are passed as a single Object to completeForgotPasswordSMI, which sorts out which
     * one it got.
     */
    @Background
    public void doForgotPasswordSMI() {
        try {
            String email = txtUsernameForgotPassword.getText().toString();
            Object res = CobraServerLibrary.getInstance().forgotPasswordSMI( Prefs.getAppPrefs().getAppLanguage(), email);
            completeForgotPasswordSMI(res);
        } catch (Exception e) {
            Logger.error(TAG, e, "Error");
            completeForgotPasswordSMI(e);
        }
    }

    /**
     * Turns the reply into one dialog. The progress dialog is dismissed first, even when the
     * fragment is no longer resumed. A null reply counts as a generic failure.
     */
    @UiThread
    public void completeForgotPasswordSMI(Object res) {
        dismissDefaultProgressDialog();
        Logger.debug(TAG, "forgotPwdSMI resp:" + res);

        if (!isResumed())
            return;

        if (res == null)
            res = new Exception();

        if (res instanceof Exception) {
            Exception e = (Exception) res;
            String errMsg = getString(R.string.server_connection_error);
            // Only a CobraNetworkException message reaches the user; every other exception shows
            // the generic connection error. A "{0}" in the message is replaced by the address that
            // was entered.
            if (e.getMessage() != null) {
                if(e instanceof CobraNetworkException) {
                    errMsg = e.getMessage();
                    if(errMsg!=null && errMsg.indexOf("{0}")>0)
                        errMsg = errMsg.replace("{0}", txtUsernameForgotPassword.getText().toString());
                }
            }
            buildAlertDialog(0, getString(R.string.alert), errMsg, getString(android.R.string.ok), false).show(getFragmentManager(), "msg");
        } else {
            // A successful reply carries customer.message, shown as info. Otherwise
            // errorList.error may be an array, whose first entry is used, or a single object. For
            // example, {"errorList":{"error":[{"message":"m"}]}} shows "m". With neither form
            // present, the invalid-response message is shown.
            JSONObject jres = (JSONObject) res;
            if (jres.has("customer")) {
                String msg = jres.optJSONObject("customer").optString("message");
                if(msg!=null && msg.indexOf("{0}")>0)
                    msg = msg.replace("{0}", txtUsernameForgotPassword.getText().toString());

                buildAlertDialog(0, getString(R.string.info), msg, getString(android.R.string.ok), false).show(getFragmentManager(), "msg");
            } else {
                Object errObj = jres.optJSONObject("errorList") != null ? jres.optJSONObject("errorList").opt("error") : null;
                JSONObject errJson = null;
                if (errObj instanceof JSONArray) {
                    JSONArray errArray = (JSONArray) errObj;
                    errJson = errArray.optJSONObject(0);
                } else if (errObj instanceof JSONObject) {
                    errJson = (JSONObject) errObj;
                }

                if (errJson != null) {
                    String msg = errJson.optString("message");
                    if(msg!=null && msg.indexOf("{0}")>0)
                        msg = msg.replace("{0}", txtUsernameForgotPassword.getText().toString());

                    buildAlertDialog(0, getString(R.string.alert), msg, getString(android.R.string.ok), false).show(getFragmentManager(), "msg");
                } else {
                    buildAlertDialog(0, getString(R.string.alert), getString(R.string.unable_to_recover_password_invalid_server_response), getString(android.R.string.ok), false).show(getFragmentManager(), "msg");
                }
            }
        }
    }

    /**
     * Contract picker for the install wizard. It is a static nested class so the framework can
     * recreate it from its arguments alone. Choosing an item stores that contract as current,
     * opens the wizard module through the target fragment's appLib and finishes the activity, so
     * the target must be a CobraBaseFragment.
     */
    public static class OBDEContractSelectionDialog extends AppCompatDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.select_obde_contract_title));
            builder.setItems(getArguments().getStringArray("items"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // which is a position in the displayed list, and itemsIndexes maps it back to
                    // the index in the user's contract list. For example, matches at contract
                    // indexes 1 and 4 are shown as rows 0 and 1, and tapping row 1 stores 4.
                    int[] itemsIdx = getArguments().getIntArray("itemsIndexes");
                    Prefs.getAppPrefs().setCurrrentContractIndex(itemsIdx[which]).save();
                    try {
                        CobraUIModule obdModule = ((CobraBaseFragment)getTargetFragment()).appLib.getModuleWithName("OBDWizardModule");
                        Intent intent = new Intent(getActivity(), obdModule.getActivityClass());
                        intent.putExtra("mode_wizard", true);
                        intent.putExtra("from_login", true);
                        startActivity(intent);
                        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        getActivity().finish();
                    } catch (Exception e) {
                        Logger.error("Error launching Navigation Module", e);
                    }
                }
            });
            return builder.create();
        }
    }

    /**
     * Builds two parallel arrays for the picker: labels in the form "maker model - plate (serial)"
     * and the matching contract indexes. The entries in obdeContracts must be valid indexes into
     * the user's contract list.
     */
    public void showOBDEContractSelection(ArrayList<Integer> obdeContracts) {
        OBDEContractSelectionDialog dialog = new OBDEContractSelectionDialog();
        dialog.setRetainInstance(true);
        Bundle args = new Bundle();
        ArrayList<Contract> contracts = appLib.getServerLib().getUser().getContracts();
        String[] items = new String[obdeContracts.size()];
        int[] itemsIndexes = new int[obdeContracts.size()];
        for(int i=0;i<obdeContracts.size();i++) {
            Contract c = contracts.get(obdeContracts.get(i));
            items[i] = c.asset.maker+" "+c.asset.model+" - "+c.asset.plateNumber+" ("+c.serialNumber+")";
            itemsIndexes[i] = obdeContracts.get(i);
        }
        args.putStringArray("items", items);
        args.putIntArray("itemsIndexes", itemsIndexes);
        dialog.setArguments(args);
        dialog.setTargetFragment(this, OBDE_CONTRACT_SELECTION);
        dialog.show(getFragmentManager(), "OBDESEL");
    }

    /**
     * Device-type selectors for launchOBDWizard. onActivityResult and resumeProcess pass the one
     * that matches each prompt.
     */
    public static final int OBDTYPE_BT = 1;
    public static final int OBDTYPE_E = 2;
    public static final int BFDTYPE = 3;
    /**
     * Chooses which contract the install wizard works on, then opens it with wizard and from-login
     * extras and finishes this activity. Only the BT type picks a contract by a non-empty pin
     * code; the other two collect contracts whose productCode is in a fixed list for that type.
     */
    @UiThread
    void launchOBDWizard(int type)
    {
        Logger.error("Launching obd wizard from login");

        ArrayList<Contract> contracts = appLib.getServerLib().getUser().getContracts();
        ArrayList<Integer> obdeContracts = new ArrayList<>();
        if(contracts!=null) {
            for(int i=0;i<contracts.size();i++) {
                Contract contract = contracts.get(i);
                switch(type) {
                    case OBDTYPE_BT:
                        // The first contract with a non-empty pin code becomes current and the
                        // rest are ignored.
                        if (contract.pinCode != null && contract.pinCode.length() > 0) {
                            Prefs.getAppPrefs().setCurrrentContractIndex(i).save();
                            i = contracts.size(); // end fors
                        }
                        break;
                    case OBDTYPE_E:
                        // Matching uses exact string equality on productCode, and each type has
                        // its own set of codes.
                        if ("2031".equals(contract.productCode) ||
                            "2033".equals(contract.productCode) ||
                            "2035".equals(contract.productCode) ||
                            "2037".equals(contract.productCode)) {
                            obdeContracts.add(i);
                        }
                        break;
                    case BFDTYPE:
                        if ("2510".equals(contract.productCode) ||
                                "2515".equals(contract.productCode)) {
                            obdeContracts.add(i);
                        }
                        break;
                }
            }
        }

        // With several matches, the user chooses in the picker dialog, which launches the wizard
        // itself, so this method returns. With exactly one match, that contract is made current.
        // With none, the stored index is left as it was.
        if(obdeContracts.size()>1) {
            showOBDEContractSelection(obdeContracts);
            return;
        }
        // The BT type selects its contract inside the loop and collects no list entries
        if(!obdeContracts.isEmpty())
            Prefs.getAppPrefs().setCurrrentContractIndex(obdeContracts.get(0)).save();

        // The wizard only starts while this fragment is resumed and not being removed, because
        // finishing the activity from a background state is skipped.
        if(isResumed() && !isRemoving()) {
            try {
                CobraUIModule obdModule = appLib.getModuleWithName("OBDWizardModule");
                Intent intent = new Intent(getActivity(), obdModule.getActivityClass());
                intent.putExtra("mode_wizard", true);
                intent.putExtra("from_login", true);
                startActivity(intent);
                getActivity().overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                getActivity().finish();
            } catch (Exception e) {
                Logger.error("Error launching Navigation Module", e);
            }
        }
    }

    /**
     * Shows the login form. The stored username is filled in only when the field is empty, so text
     * the user has typed is never overwritten. The fade-in runs only when the panel was hidden, so
     * repeated calls do not replay it.
     */
    @UiThread
    void showLoginPanel() {
        if(!isResumed() || isRemoving())
            return;

        if (txtUsername.getText().toString().length() == 0) {
            Prefs prefs = Prefs.getAppPrefs();
            if (prefs.getUsername() != null && prefs.getUsername().length() > 0)
                txtUsername.setText(prefs.getUsername());
        }

        if (loginPanel.getVisibility() != View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            loginPanel.setVisibility(View.VISIBLE);
            loginPanel.startAnimation(anim);
        }
    }

    /**
     * With token authentication, it opens the configured web page after replacing {country} and
     * {lang} with the device locale; for an it_IT locale they become "IT" and "it". Otherwise it
     * switches to the in-app address panel and sets askingForgotPassword so onStart leaves it
     * alone.
     */
    @Click(R.id.btForgotPassword)
    void forgotPasswordClicked() {
        Logger.debug(TAG, "Forgot Password clicked");

        if(CobraServerLibrary.getInstance().useTokenAuth) {
            String forgotPasswordWebURL = CobraServerLibrary.getInstance().iamForgotPasswordUrl;
            forgotPasswordWebURL = forgotPasswordWebURL.replace("{country}", getContext().getResources().getConfiguration().locale.getCountry().toUpperCase());
            forgotPasswordWebURL = forgotPasswordWebURL.replace("{lang}", getContext().getResources().getConfiguration().locale.getLanguage());
            forgotPasswordWebURL+= URLEncoder.encode(txtUsername.getText().toString());
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(forgotPasswordWebURL));
            startActivity(browserIntent);
        } else {
            askingForgotPassword = true;
            loginPanel.setVisibility(View.INVISIBLE);
            askEmailForgotPassword.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resolves the tutorial URL through the configured string key. initViews hides this row when
     * that key is empty.
     */
    @Click(R.id.btVideoTutorial)
    void showVideoTutorial() {
        String videoTutorialWebURL = Utils.getString(appConfig().videoTutorialUrlString, mContext.getApplicationContext());
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(videoTutorialWebURL));
        startActivity(browserIntent);
    }

    /**
     * The panel is set invisible only when the animation ends, so it stays visible until then.
     */
    void hideLoginPanel() {
        Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loginPanel.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        loginPanel.startAnimation(anim);
    }

    @Click
    void btWebClicked() {
        String customerWebURL = appConfig().customerWebURL;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(customerWebURL));
        startActivity(browserIntent);
    }

    /**
     * Input shorter than four characters is rejected. Input containing "@" goes to the e-mail
     * reset after a confirmation dialog, and anything else asks the server for security questions.
     * The flag is cleared before either path, so a later onStart runs the normal status check
     * again.
     */
    @Click(R.id.btAskEmailForgotPassword)
    void askEmailForgotPasswordClicked() {
        Logger.debug(TAG, "Ask email Forgot Password clicked");

        final String username = txtUsernameForgotPassword.getText().toString();
        if(username.length()<4) {
            buildAlertDialog(0, getString(R.string.alert), getString(R.string.provide_user), getString(android.R.string.ok), true).show(getFragmentManager(), "msg");
        } else {
            askingForgotPassword = false;
            if(username.indexOf("@")>=0) { // Attempt SMI forgot
                buildConfirmDialog(REQUESTCODE_FORGOT_PASSWORD_SMI, getString(R.string.info), getString(R.string.confirm_forgot_password_smi) + "\n" + username, getString(android.R.string.ok), getString(android.R.string.cancel), null, false).show(getFragmentManager(), "confirm");
            } else { // Attempt standard forgot
                showProgressDialog(0, null);
                retrieveSecurityQuestions();
            }
        }
    }

    /**
     * Closes the address panel and reruns the status check. That either logs in with stored
     * credentials or shows the login panel again.
     */
    @Click(R.id.btCancelForgotPassword)
    void cancelForgotPasswordClicked() {
        askEmailForgotPassword.setVisibility(View.GONE);
        askingForgotPassword = false;
        checkUserStatus();
    }

    /**
     * Asks the server for the user's two security questions by calling forgotPassword with null
     * answers. A null or empty reply shows the generic connection error. A missing question key
     * becomes an empty string through optString. Only CobraNetworkException is caught here.
     */
    @Background
    public void retrieveSecurityQuestions() {
        try {
            String username = txtUsernameForgotPassword.getText().toString();
            JSONObject questionsObj = CobraServerLibrary.getInstance().forgotPassword(Prefs.getAppPrefs().getAppLanguage(), username, null, null);
            Logger.debug(TAG, "res:" + questionsObj);
            if (questionsObj == null || questionsObj.length() == 0) {
                dismissDefaultProgressDialog();
                CobraDialogFragment.buildAlertDialog(this, 0, getString(R.string.info), getString(R.string.server_connection_error), true, getString(R.string.bt_ok)).show(getFragmentManager(), "info");
            } else {
                //TODO gestire errori ritornati dal server
                showForgotPasswordFragment(questionsObj.optString("question1"), questionsObj.optString("question2"));
            }
        } catch (CobraNetworkException e) {
            Logger.error(TAG, e, "Error");
            showForgotPasswordError(e);
        }
    }

    /**
     * Shows a network error from the question request through Utils.getPrettyErrorMessage, but
     * only while the fragment is resumed and attached.
     */
    @UiThread
    public void showForgotPasswordError(final CobraNetworkException e) {
        if (isResumed() == false || getActivity() == null) {
            return;
        }

        dismissDefaultProgressDialog();

        String errStr = Utils.getPrettyErrorMessage(e, e.getMessage());
        buildAlertDialog(0, getString(R.string.alert), errStr, getString(android.R.string.ok), false).show(getFragmentManager(), "msg");
    }

    /**
     * Replaces the login container with the question fragment and adds it to the back stack, so
     * back returns to this screen. The entered user id and both questions are passed as arguments
     * under the keys userid, q1 and q2.
     */
    @UiThread
    public void showForgotPasswordFragment(String q1, String q2) {
        if (isResumed() == false || getActivity() == null) {
            return;
        }

        dismissDefaultProgressDialog();

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        ForgotPasswordFragment forgotPwdFragment = new ForgotPasswordFragment_();

        Bundle b = new Bundle();

        b.putString("userid", txtUsernameForgotPassword.getText().toString());
        b.putString("q1", q1);
        b.putString("q2", q2);

        forgotPwdFragment.setArguments(b);

        fragmentTransaction.replace(R.id.login_container, forgotPwdFragment, "forgot_password");
        fragmentTransaction.addToBackStack("forgot_password");
        fragmentTransaction.commit();
    }


    /**
     * Hands off to the background method, which reads the fields and runs the login.
     */
    @Click(R.id.btLogin)
    void loginClicked() {
        Logger.debug(TAG, "btLogin clicked");

        performLoginClicked();
    }

    /**
     * mContext is valid only between onAttach and onDetach; code that runs after detach and reads
     * it will fail.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    /**
     * Handles a manual login on a background thread. If either field is empty, it shows an alert,
     * or does nothing when the fragment manager is already gone. Otherwise it resets app state for
     * a possibly different user and starts performLogin.
     */
    @Background
    void performLoginClicked() {
        String user = txtUsername.getText().toString();
        String passw = txtPassword.getText().toString();

        if (user.length() == 0 || passw.length() == 0) {
            if(getFragmentManager()==null)
                return;

            buildAlertDialog(0, getString(R.string.alert), getString(R.string.provide_user_pwd), getString(android.R.string.ok), true).show(getFragmentManager(), "msg");
        } else {
            try {
                // Clears the terms acceptance and the security code, so a manual login goes
                // through the terms and passcode gates again; privacy acceptance is left as it
                // was. Failures here are logged and the login still goes ahead.
                appLib.resetApp();
                Prefs.getAppPrefs().setTermsAccepted(false);
                Prefs.getAppPrefs().setSecurityCode(null);
                Prefs.getAppPrefs().save();
            } catch (Exception e) {
                Logger.error(TAG, e, "Error");
            }

            // Starts from the first contract, because the list may belong to a different account
            // than the last session.
            Prefs.getAppPrefs().setCurrrentContractIndex(0).save();

            appLib.getServerLib().configure(mContext.getApplicationContext(), false, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);

            performLogin(user, passw);
        }
    }

    /**
     * Hidden environment picker, shown only when enableEnvironmentSelection is on. The chosen
     * endpoint set is written both to env_prefs, so it persists, and to the server library
     * singleton, so it applies at once. The version label is then refreshed with the environment
     * name.
     */
    @LongClick(R.id.btLogin)
    void loginLongClicked() {
        if(!appConfig().enableEnvironmentSelection)
            return;

        AlertDialog.Builder builder;
        Context ctx = mContext.getApplicationContext();
        final SharedPreferences td_sp = ctx.getSharedPreferences("env_prefs", 0);
        final SharedPreferences.Editor editor = td_sp.edit();

        builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Select the environment to work on")
                .setItems(new CharSequence[]{"DEV", "TEST", "PIE", "PROD","STUB"},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.debug(TAG, "selezionato:" +which);
                        // which follows the item order DEV, TEST, PIE, PROD, STUB. Every case
                        // writes the same set of keys and fields, so a new endpoint must be added
                        // to all five cases or switching environments leaves a stale value behind.
                        switch(which) {
                            case 0:
                                editor.putString("SVR", getResources().getString(R.string.dev_svr_address));
                                editor.putString("SI", getResources().getString(R.string.dev_smi_address));
                                editor.putString("OAUTH", getResources().getString(R.string.dev_oauth_address));
                                editor.putString("SI_STATAPI", getResources().getString(R.string.dev_smi_statapi_address));
                                editor.putString("OAUTH_SCOPE", getResources().getString(R.string.dev_oauth_scope));
                                editor.putString("OAUTH_BASIC", getResources().getString(R.string.dev_oauth_basic));
                                editor.putString("APIGEE_APIKEY",getResources().getString(R.string.dev_apikey));
                                CobraServerLibrary.getInstance().SVR_URL = getResources().getString(R.string.dev_svr_address);
                                CobraServerLibrary.getInstance().SI_URL = getResources().getString(R.string.dev_smi_address);
                                CobraServerLibrary.getInstance().SERVER_OAUTH_URL = getResources().getString(R.string.dev_oauth_address);
                                CobraServerLibrary.getInstance().SI_STATAPI_URL = getResources().getString(R.string.dev_smi_statapi_address);
                                CobraServerLibrary.getInstance().OAUTH_SCOPE = getResources().getString(R.string.dev_oauth_scope);
                                CobraServerLibrary.getInstance().OAUTH_BASIC = getResources().getString(R.string.dev_oauth_basic);
                                CobraServerLibrary.getInstance().APIGEE_API_KEY = getResources().getString(R.string.dev_apikey);
                                editor.putString("OBD_API","https://dev-api.fleetsvc.example/sdp/vfa/compatibilityportal/v1/");
                                editor.putString("SDP_API","https://dev-api.fleetsvc.example/sdp/vfa/sdp/daoc/mcc/v1/adapter/");
                                editor.putString("SDP_API_PWD","SDP_API_PASSWORD_PLACEHOLDER");
                                editor.putString("SDP_APIKEY",getResources().getString(R.string.dev_apikey));
                                CobraServerLibrary.getInstance().OBD_API_URL = "https://dev-api.fleetsvc.example/sdp/vfa/compatibilityportal/v1/";
                                CobraServerLibrary.getInstance().OBD_SDP_URL = "https://dev-api.fleetsvc.example/sdp/vfa/sdp/daoc/mcc/v1/adapter/";
                                CobraServerLibrary.getInstance().OBD_SDP_PWD = "SDP_API_PASSWORD_PLACEHOLDER";
                                CobraServerLibrary.getInstance().OBD_APIKEY = getResources().getString(R.string.dev_apikey);
                                editor.putString("env","DEV");
                                break;
                            case 1:
                                editor.putString("SVR", getResources().getString(R.string.test_svr_address));
                                editor.putString("SI", getResources().getString(R.string.test_smi_address));
                                editor.putString("OAUTH", getResources().getString(R.string.test_oauth_address));
                                editor.putString("SI_STATAPI", getResources().getString(R.string.test_smi_statapi_address));
                                editor.putString("OAUTH_SCOPE", getResources().getString(R.string.test_oauth_scope));
                                editor.putString("OAUTH_BASIC", getResources().getString(R.string.test_oauth_basic));
                                editor.putString("APIGEE_APIKEY",getResources().getString(R.string.test_apikey));
                                CobraServerLibrary.getInstance().SVR_URL = getResources().getString(R.string.test_svr_address);
                                CobraServerLibrary.getInstance().SI_URL = getResources().getString(R.string.test_smi_address);
                                CobraServerLibrary.getInstance().SERVER_OAUTH_URL = getResources().getString(R.string.test_oauth_address);
                                CobraServerLibrary.getInstance().SI_STATAPI_URL = getResources().getString(R.string.test_smi_statapi_address);
                                CobraServerLibrary.getInstance().OAUTH_SCOPE = getResources().getString(R.string.test_oauth_scope);
                                CobraServerLibrary.getInstance().OAUTH_BASIC = getResources().getString(R.string.test_oauth_basic);
                                CobraServerLibrary.getInstance().APIGEE_API_KEY = getResources().getString(R.string.test_apikey);
                                editor.putString("OBD_API","https://test-api.fleetsvc.example/sdp/vfa/compatibilityportal/v1/");
                                editor.putString("SDP_API","https://test-api.fleetsvc.example/sdp/vfa/sdp/daoc/mcc/v1/adapter/");
                                editor.putString("SDP_API_PWD","SDP_API_PASSWORD_PLACEHOLDER");
                                editor.putString("SDP_APIKEY",getResources().getString(R.string.test_apikey));
                                CobraServerLibrary.getInstance().OBD_API_URL = "https://test-api.fleetsvc.example/sdp/vfa/compatibilityportal/v1/";
                                CobraServerLibrary.getInstance().OBD_SDP_URL = "https://test-api.fleetsvc.example/sdp/vfa/sdp/daoc/mcc/v1/adapter/";
                                CobraServerLibrary.getInstance().OBD_SDP_PWD = "SDP_API_PASSWORD_PLACEHOLDER";
                                CobraServerLibrary.getInstance().OBD_APIKEY = getResources().getString(R.string.test_apikey);
                                editor.putString("env", "TEST");
                                break;
                            case 2:
                                editor.putString("SVR", getResources().getString(R.string.pie_svr_address));
                                editor.putString("SI", getResources().getString(R.string.pie_smi_address));
                                editor.putString("OAUTH", getResources().getString(R.string.pie_oauth_address));
                                editor.putString("SI_STATAPI", getResources().getString(R.string.pie_smi_statapi_address));
                                editor.putString("OAUTH_SCOPE", getResources().getString(R.string.pie_oauth_scope));
                                editor.putString("OAUTH_BASIC", getResources().getString(R.string.pie_oauth_basic));
                                editor.putString("APIGEE_APIKEY", getResources().getString(R.string.pie_apikey));
                                CobraServerLibrary.getInstance().SVR_URL = getResources().getString(R.string.pie_svr_address);
                                CobraServerLibrary.getInstance().SI_URL = getResources().getString(R.string.pie_smi_address);
                                CobraServerLibrary.getInstance().SERVER_OAUTH_URL = getResources().getString(R.string.pie_oauth_address);
                                CobraServerLibrary.getInstance().SI_STATAPI_URL = getResources().getString(R.string.pie_smi_statapi_address);
                                CobraServerLibrary.getInstance().OAUTH_SCOPE = getResources().getString(R.string.pie_oauth_scope);
                                CobraServerLibrary.getInstance().OAUTH_BASIC = getResources().getString(R.string.pie_oauth_basic);
                                CobraServerLibrary.getInstance().APIGEE_API_KEY = getResources().getString(R.string.pie_apikey);
                                editor.putString("OBD_API","https://pie-api.fleetsvc.example/sdp/vfa/compatibilityportal/v1/");
                                editor.putString("SDP_API","https://pie-api.fleetsvc.example/sdp/vfa/sdp/daoc/mcc/v1/adapter/");
                                editor.putString("SDP_API_PWD","SDP_API_PASSWORD_PLACEHOLDER");
                                editor.putString("SDP_APIKEY", getResources().getString(R.string.pie_apikey));
                                CobraServerLibrary.getInstance().OBD_API_URL = "https://pie-api.fleetsvc.example/sdp/vfa/compatibilityportal/v1/";
                                CobraServerLibrary.getInstance().OBD_SDP_URL = "https://pie-api.fleetsvc.example/sdp/vfa/sdp/daoc/mcc/v1/adapter/";
                                CobraServerLibrary.getInstance().OBD_SDP_PWD = "SDP_API_PASSWORD_PLACEHOLDER";
                                CobraServerLibrary.getInstance().OBD_APIKEY = getResources().getString(R.string.pie_apikey);
                                editor.putString("env","PIE");
                                break;
                            case 3:
                                editor.putString("SVR", getResources().getString(R.string.prod_svr_address));
                                editor.putString("SI", getResources().getString(R.string.prod_smi_address));
                                editor.putString("OAUTH", getResources().getString(R.string.prod_oauth_address));
                                editor.putString("SI_STATAPI", getResources().getString(R.string.prod_smi_statapi_address));
                                editor.putString("OAUTH_SCOPE", getResources().getString(R.string.prod_oauth_scope));
                                editor.putString("OAUTH_BASIC", getResources().getString(R.string.prod_oauth_basic));
                                editor.putString("APIGEE_APIKEY", getResources().getString(R.string.prod_apikey));
                                CobraServerLibrary.getInstance().SVR_URL = getResources().getString(R.string.prod_svr_address);
                                CobraServerLibrary.getInstance().SI_URL = getResources().getString(R.string.prod_smi_address);
                                CobraServerLibrary.getInstance().SERVER_OAUTH_URL = getResources().getString(R.string.prod_oauth_address);
                                CobraServerLibrary.getInstance().SI_STATAPI_URL = getResources().getString(R.string.prod_smi_statapi_address);
                                CobraServerLibrary.getInstance().OAUTH_SCOPE = getResources().getString(R.string.prod_oauth_scope);
                                CobraServerLibrary.getInstance().OAUTH_BASIC = getResources().getString(R.string.prod_oauth_basic);
                                CobraServerLibrary.getInstance().APIGEE_API_KEY = getResources().getString(R.string.prod_apikey);
                                editor.putString("OBD_API","https://api.fleetsvc.example/sdp/vfa/compatibilityportal/v1/");
                                editor.putString("SDP_API","https://api.fleetsvc.example/sdp/vfa/sdp/daoc/mcc/v1/adapter/");
                                editor.putString("SDP_API_PWD","SDP_API_PASSWORD_PLACEHOLDER");
                                editor.putString("SDP_APIKEY", getResources().getString(R.string.prod_apikey));
                                CobraServerLibrary.getInstance().OBD_API_URL = "https://api.fleetsvc.example/sdp/vfa/compatibilityportal/v1/";
                                CobraServerLibrary.getInstance().OBD_SDP_URL = "https://api.fleetsvc.example/sdp/vfa/sdp/daoc/mcc/v1/adapter/";
                                CobraServerLibrary.getInstance().OBD_SDP_PWD = "SDP_API_PASSWORD_PLACEHOLDER";
                                CobraServerLibrary.getInstance().OBD_APIKEY = getResources().getString(R.string.prod_apikey);
                                editor.putString("env","PROD");
                                break;
                            case 4:
                                editor.putString("SVR", getResources().getString(R.string.stub_svr_address));
                                editor.putString("SI", getResources().getString(R.string.stub_smi_address));
                                editor.putString("OAUTH", getResources().getString(R.string.stub_oauth_address));
                                editor.putString("SI_STATAPI", getResources().getString(R.string.stub_smi_statapi_address));
                                editor.putString("OAUTH_SCOPE", getResources().getString(R.string.stub_oauth_scope));
                                editor.putString("OAUTH_BASIC", getResources().getString(R.string.stub_oauth_basic));
                                editor.putString("APIGEE_APIKEY",getResources().getString(R.string.stub_apikey));
                                CobraServerLibrary.getInstance().SVR_URL = getResources().getString(R.string.stub_svr_address);
                                CobraServerLibrary.getInstance().SI_URL = getResources().getString(R.string.stub_smi_address);
                                CobraServerLibrary.getInstance().SERVER_OAUTH_URL = getResources().getString(R.string.stub_oauth_address);
                                CobraServerLibrary.getInstance().SI_STATAPI_URL = getResources().getString(R.string.stub_smi_statapi_address);
                                CobraServerLibrary.getInstance().OAUTH_SCOPE = getResources().getString(R.string.stub_oauth_scope);
                                CobraServerLibrary.getInstance().OAUTH_BASIC = getResources().getString(R.string.stub_oauth_basic);
                                CobraServerLibrary.getInstance().APIGEE_API_KEY = getResources().getString(R.string.stub_apikey);
                                editor.putString("OBD_API","https://stub-api.fleetsvc.example/sdp/vfa/compatibilityportal/v1/");
                                editor.putString("SDP_API","https://stub-api.fleetsvc.example/sdp/vfa/sdp/daoc/mcc/v1/adapter/");
                                editor.putString("SDP_API_PWD","SDP_API_PASSWORD_PLACEHOLDER");
                                editor.putString("SDP_APIKEY",getResources().getString(R.string.stub_apikey));
                                CobraServerLibrary.getInstance().OBD_API_URL = "https://stub-api.fleetsvc.example/sdp/vfa/compatibilityportal/v1/";
                                CobraServerLibrary.getInstance().OBD_SDP_URL = "https://stub-api.fleetsvc.example/sdp/vfa/sdp/daoc/mcc/v1/adapter/";
                                CobraServerLibrary.getInstance().OBD_SDP_PWD = "SDP_API_PASSWORD_PLACEHOLDER";
                                CobraServerLibrary.getInstance().OBD_APIKEY = getResources().getString(R.string.stub_apikey);
                                editor.putString("env","STUB");
                                break;
                        }
                        try {
                            // commit writes synchronously, and the label then reads env back from
                            // the same preferences.
                            editor.commit();
                            String env = td_sp.getString("env","");
                            txtVersion.setText("V "+mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0)
                                    .versionName+" B"+mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode+ " "+env);
                        } catch (PackageManager.NameNotFoundException e) {
                            Logger.error(TAG, e, "Error");
                        }
                    }
                });
        builder.show();
    }

    /**
     * Opens the passcode module with mode 1 for a result. Both flags are set first so that, on
     * return, onStart skips the status check and any result continues the flow. The ask panel is
     * hidden only after the start succeeds, so if the module lookup fails the panel stays up.
     */
    @Click(R.id.btSetPasscode)
    void setPasscodeClicked() {
        try {
            CobraUIModule passcodeModule = appLib.getModuleWithName("PasscodeModule");
            returnedFromPasscode = true;
            acceptInvalidPasscode = true;
            Intent i = new Intent(getActivity(), passcodeModule.getActivityClass());
            i.putExtra("mode",1);
            startActivityForResult(i,REQUESTCODE_PASSCODE_RESULT);
            askPasscodePanel.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            Logger.error(TAG, e, "Error");
        }
    }

    /**
     * Sets demoMode so later status checks keep retrying the demo login, configures the server
     * library for demo use and logs in with fixed demo credentials.
     */
    @Click(R.id.btDemo)
    void demoClicked() {
        demoMode = true;
        appLib.getServerLib().configure(mContext.getApplicationContext(), true, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);

        performLogin("demo","demo");
    }

    /**
     * Swaps the login form for the panel that asks whether to set a passcode.
     */
    @UiThread
    public void showAskPasscode() {
        loginPanel.setVisibility(View.INVISIBLE);
        askPasscodePanel.setVisibility(View.VISIBLE);
    }

    /**
     * True when any contract has a non-empty pin code, and false when there is no user or no
     * contract list. resumeProcess uses it to decide whether to offer the BT wizard.
     */
    private boolean hasOBD() {
        User user = appLib.getServerLib().getUser();
        if(user==null)
            return false;
        boolean found = false;
        ArrayList<Contract> contracts = appLib.getServerLib().getUser().getContracts();
        if(contracts!=null) {
            for(Contract contract:contracts) {
                if(contract.pinCode!=null && contract.pinCode.length()>0) {
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Stores an empty security code. jumpToPasscode treats any code of one character or fewer as
     * bypassed, so later logins skip the passcode prompt.
     */
    @Click(R.id.btIgnorePasscode)
    void ignorePasscodeClicked() {
        askPasscodePanel.setVisibility(View.INVISIBLE);
        Prefs.getAppPrefs().setSecurityCode("").save();
        resumeProcess();
    }

    /**
     * Checks the three device families in order: BT, then the E type, then the BFD type. For each
     * one present, and never in demo mode, it forces the wizard when no contract is activated or
     * offers it once, then returns. A declined offer goes straight to navigation from
     * onActivityResult, so the later families are not checked in that pass.
     */
    private void resumeProcess() {
        if(hasOBD() && !appLib.getServerLib().isDemoMode()) { // don't launch Obd install for demo user
            // The BT offer only needs at least one activated contract and no never-ask flag. The
            // other two also need fewer activated contracts than total; for example, 1 of 2
            // activated prompts, while 2 of 2 does not.
            if(appLib.getActivatedContractsCount()<=0) {
                launchOBDWizard(OBDTYPE_BT);
                return;
            }
            else if(!Prefs.getAppPrefs().getBoolean("askedConfigureOBD", false)) {
                buildConfirmDialog(REQUESTCODE_ASK_INSTALL_OBD, getString(R.string.info), getString(R.string.ask_configure_obd), getString(android.R.string.yes), getString(R.string.not_now), getString(R.string.no_and_never_ask), false).show(getFragmentManager(), "ask_dialog");
                return;
            }
        }
        if(hasOBDE() && !appLib.getServerLib().isDemoMode()) { // don't launch Obd install for demo user
            if(appLib.getActivatedContractsCount()<=0) {
                launchOBDWizard(OBDTYPE_E);
                return;
            }
            else if(appLib.getActivatedContractsCount()<appLib.getContractsCount() && !Prefs.getAppPrefs().getBoolean("askedConfigureOBDE", false)) {
                buildConfirmDialog(REQUESTCODE_ASK_INSTALL_OBDE, getString(R.string.info), getString(R.string.ask_configure_obde), getString(android.R.string.yes), getString(R.string.not_now), null, false).show(getFragmentManager(), "ask_dialog");
                return;
            }
        }
        if(hasBFD() && !appLib.getServerLib().isDemoMode()) {
            if(appLib.getActivatedContractsCount()<=0) {
                launchOBDWizard(BFDTYPE);
                return;
            }
            else if(appLib.getActivatedContractsCount()<appLib.getContractsCount() && !Prefs.getAppPrefs().getBoolean("askedConfigureBFD", false)) {
                buildConfirmDialog(REQUESTCODE_ASK_INSTALL_BFD, getString(R.string.info), getString(R.string.ask_configure_bfd), getString(android.R.string.yes), getString(R.string.not_now), null, false).show(getFragmentManager(), "ask_dialog");
                return;
            }
        }

        // A wifi-only preference saved for the current contract limits the server library to Wi-Fi
        // before navigation starts.
        boolean wifiOnly = Prefs.getAppPrefs().getBoolean(Prefs.getKeyWifiOnly(getCurrentContract()),false);
        if(wifiOnly)
            CobraServerLibrary.getInstance().setAllowedNetworkMode(CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_WIFI_ONLY);
        hasOBD();
        launchNavigationModule();
    }

    /**
     * True when any contract reports OBDE auto-install, and false with no user or no contract
     * list.
     */
    private boolean hasOBDE() {
        User user = appLib.getServerLib().getUser();
        if(user==null)
            return false;
        boolean found = false;
        ArrayList<Contract> contracts = appLib.getServerLib().getUser().getContracts();
        if(contracts!=null) {
            for(Contract contract:contracts) {
                if(contract.isOBDEAutoInstall()) {
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * True when any contract reports BFD auto-install, and false with no user or no contract list.
     */
    private boolean hasBFD() {
        User user = appLib.getServerLib().getUser();
        if(user==null)
            return false;
        boolean found = false;
        ArrayList<Contract> contracts = appLib.getServerLib().getUser().getContracts();
        if(contracts!=null) {
            for(Contract contract:contracts) {
                if(contract.isBFDAutoInstall()) {
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Shows the terms overlay in place of the login form. Buttons are title-cased only when the
     * overlay first becomes visible, so repeated calls do not convert the text again.
     */
    @UiThread
    public void showTerms() {
        if(!isResumed() || isRemoving())
            return;

        dismissDefaultProgressDialog();
        dismissDefaultProgressDialog();

        if (login_termsLayout.getVisibility() != View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);

            loginPanel.setVisibility(View.INVISIBLE);
            login_termsLayout.setVisibility(View.VISIBLE);
            login_termsLayout.startAnimation(anim);

            if (appConfig().titleCaseButtons) {
                btAcceptTerms.setAllCaps(false);
                btRefuseTerms.setAllCaps(false);
                btSetPasscode.setAllCaps(false);
                btIgnorePasscode.setAllCaps(false);
                btAcceptTerms.setText(Utils.toTitleCase(btAcceptTerms.getText()));
                btRefuseTerms.setText(Utils.toTitleCase(btRefuseTerms.getText()));
                btSetPasscode.setText(Utils.toTitleCase(btSetPasscode.getText()));
                btIgnorePasscode.setText(Utils.toTitleCase(btIgnorePasscode.getText()));
            }
        }
    }

    /**
     * Loads the privacy title and text by looking up R.string fields whose names come from
     * appConfig through reflection. Any failure leaves the layout's default texts. It then fades
     * the overlay in over the hidden login form, with null checks for layouts that lack these
     * views.
     */
    @UiThread
    public void showPrivacy() {
        if(!isResumed() || isRemoving())
            return;

        dismissDefaultProgressDialog();
        dismissDefaultProgressDialog();
        try {
            int id = R.string.class.getField(appConfig().privacy_title_string).getInt(null);
            title_privacy.setText(id);
            int txtId = R.string.class.getField(appConfig().privacy_txt_string).getInt(null);
            txt_privacy.setText(txtId);
        } catch (Exception e) {
        }
        if((login_privacyLayout!=null) && (login_privacyLayout.getVisibility() != View.VISIBLE)) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            if((loginPanel!=null) && (loginPanel.getVisibility() != View.INVISIBLE)) {
                loginPanel.setVisibility(View.INVISIBLE);
            }
            login_privacyLayout.setVisibility(View.VISIBLE);
            login_privacyLayout.startAnimation(anim);

            if (appConfig().titleCaseButtons) {

                btAcceptPrivacy.setAllCaps(false);
                btRefusePrivacy.setAllCaps(false);

                btAcceptPrivacy.setText(Utils.toTitleCase(btAcceptTerms.getText()));
                btRefusePrivacy.setText(Utils.toTitleCase(btRefuseTerms.getText()));
            }
        }
    }

    /**
     * Runs the post-login gates in order: privacy, terms, then passcode. It returns true when it
     * has taken over the screen and false when the caller should continue with resumeProcess. A
     * null stored code shows the ask panel, a code longer than one character opens the passcode
     * check, and "" continues. No passcode module, or any exception, also returns false.
     */
    private boolean jumpToPasscode() {
        try {
            if (!Prefs.getAppPrefs().getPrivacyAccepted()) {
                dismissDefaultProgressDialog();
                showPrivacy();
                return true;
            }

            if (!Prefs.getAppPrefs().getTermsAccepted()) {
                dismissDefaultProgressDialog();
                dismissDefaultProgressDialog();
                showTerms();
                return true;
            }

            CobraUIModule passcodeModule = appLib.getModuleWithName("PasscodeModule");

            if(passcodeModule!=null) {
                String pc = Prefs.getAppPrefs().getSeccode();
                if (pc == null) { // Prompt for Passcode Set
                    showAskPasscode();
                } else if (pc.length() > 1) { // Prompt for Passcode Input
                    returnedFromPasscode = true;
                    acceptInvalidPasscode = false;
                    Intent i = new Intent(getActivity(), passcodeModule.getActivityClass());
                    startActivityForResult(i, REQUESTCODE_PASSCODE_RESULT);
                } else // Passcode bypassed : continue with offerings
                {
                    return false;
                }
                return true;
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex, "Error");
        }

        return false;
    }

    /**
     * Switches the password field between visible and hidden text; onResume calls it too. Setting
     * a password input type resets the field's typeface, so the app font is applied again
     * afterwards.
     */
    @CheckedChange(R.id.chkShowPwd)
    public void showPasswordclicked() {
        if(chkShowPwd.isChecked())
            txtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        else
            txtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        applyAppFontToTextView(txtPassword);
    }

    /**
     * Refusing terms returns to non-demo mode and clears the terms and privacy acceptances and the
     * stored password. The status check that follows therefore finds no credentials and shows the
     * login panel, prefilled with the username that was kept.
     */
    @Click(R.id.btRefuseTerms)
    public void termsRefused() {
        demoMode = false;
        appLib.getServerLib().configure(mContext.getApplicationContext(), false, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);
        login_termsLayout.setVisibility(View.GONE);
        Prefs.getAppPrefs().setTermsAccepted(false).save();
        Prefs.getAppPrefs().setPrivacyAccepted(false).save();
        Prefs.getAppPrefs().setPassword(null).save();
        checkUserStatus();
    }

    /**
     * Same as refusing terms, except the terms acceptance is left as it was.
     */
    @Click(R.id.btRefusePrivacy)
    public void privacyRefused() {
        demoMode = false;
        appLib.getServerLib().configure(mContext.getApplicationContext(), false, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);
        login_privacyLayout.setVisibility(View.GONE);
        Prefs.getAppPrefs().setPassword(null).save();
        checkUserStatus();
    }

    /**
     * Saves the acceptance and reruns the gates, which now go on to the passcode step or to
     * resumeProcess.
     */
    @Click(R.id.btAcceptTerms)
    public void termsAccepted() {
        Prefs.getAppPrefs().setTermsAccepted(true).save();
        login_termsLayout.setVisibility(View.GONE);

        if (!jumpToPasscode()) {
            resumeProcess();
        }
    }

    /**
     * Saves the acceptance and reruns the gates, which next check terms and then the passcode.
     */
    @Click(R.id.btAcceptPrivacy)
    public void privacyAccepted() {
        Prefs.getAppPrefs().setPrivacyAccepted(true).save();
        login_privacyLayout.setVisibility(View.GONE);

        if (!jumpToPasscode()) {
            resumeProcess();
        }
    }

    /**
     * Closes the open overlay, checking them in a fixed order, and returns true to consume the
     * key; false lets the activity handle back. Closing the passcode ask panel reruns the status
     * check, so with stored credentials and a session in place the gates show it again.
     */
    @Override
    public boolean backButtonPressed() {
        if (login_termsLayout != null && login_termsLayout.getVisibility() == View.VISIBLE) {
            termsRefused();
            return true;
        }
        else if (login_privacyLayout != null && login_privacyLayout.getVisibility() == View.VISIBLE) {
            privacyRefused();
            return true;
        }
        else if (askPasscodePanel != null && askPasscodePanel.getVisibility() == View.VISIBLE) {
            askPasscodePanel.setVisibility(View.GONE);
            checkUserStatus();
            return true;
        }
        else if (askEmailForgotPassword != null && askEmailForgotPassword.getVisibility() == View.VISIBLE) {
            askEmailForgotPassword.setVisibility(View.GONE);
            askingForgotPassword = false;
            checkUserStatus();
            return true;
        }

        return false;
    }
}
