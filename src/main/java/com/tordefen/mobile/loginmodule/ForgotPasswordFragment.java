/*
 * Lets a user recover a password by answering two security questions. The questions and the user
 * id arrive as the fragment arguments q1, q2 and userid, and a subclass binds the view fields
 * before initViews runs. A click validates both answers, shows a progress dialog and calls
 * requestNewPassword, which passes the server's JSON reply or network error to the show methods. A
 * success dialog with request code 500 leads, through onActivityResult, back to the previous
 * screen.
 */
package com.tordefen.mobile.loginmodule;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.shared.logger.Logger;

import org.json.JSONObject;

public class ForgotPasswordFragment extends CobraBaseFragment {

    public ForgotPasswordFragment()
    {
        // Retaining the instance keeps this object, including progressDialog, across configuration
        // changes.
        setRetainInstance(true);
    }


    RelativeLayout rootView;


    ImageView bgImageView;


    Button btRequestPassword;

    Button btAbortPassword;

    TextView lbQuestion1;


    TextView lbQuestion2;


    EditText txtAnswer1;



    EditText txtAnswer2;



    ImageView ivLogoLogin;

    ImageView ivLogoLoginTablet;


    void initViews()
    {
        if (ivLogoLogin != null)
            ivLogoLogin.setImageBitmap(appConfig().getAppLogoIcon());

        if (ivLogoLoginTablet != null)
            ivLogoLoginTablet.setImageBitmap(appConfig().getAppLogoIconAccent());

        Utils.tintButton(btRequestPassword, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton(btAbortPassword, appConfig().getAccentColorDark(), appConfig().getPrimaryTextColor());
        // The arguments must have been set and should contain q1 and q2.
        lbQuestion1.setText(getArguments().getString("q1"));
        lbQuestion2.setText(getArguments().getString("q2"));
        applyAppFontToViewGroup(rootView);
    }

    private DialogFragment progressDialog;

    void showProgressDialog(String msg) {

        // Does nothing unless resumed, because showing a dialog fragment after state is saved can
        // throw. An existing dialog is dismissed first so only one is tracked.
        if (!isResumed())
            return;

        if (progressDialog != null)
            dismissProgressDialog();

        if (msg == null)
            msg = getString(R.string.please_wait);

        progressDialog = buildProgressDialog(0, null, msg, null, 0, false, false);
        progressDialog.show(getFragmentManager(), "progressDialog");
    }

    void dismissProgressDialog() {

        // When not resumed, this returns without touching progressDialog, so the reference stays
        // until a later call made while resumed.
        if (!isResumed())
            return;

        if (progressDialog == null)
            return;

        progressDialog.dismiss();
        progressDialog = null;
    }



    public void abortRequestPassword() {

        getFragmentManager().popBackStack();
    }

    public void requestPasswordClicked() {

        // Whitespace-only answers count as empty, and the trimmed values are what get sent.
        if (txtAnswer1.getText().toString().trim().length() == 0 || txtAnswer2.getText().toString().trim().length() == 0) {

            CobraDialogFragment.buildAlertDialog(this, 0, getString(R.string.info), getString(R.string.provide_both_answers_msg), true, getString(R.string.bt_ok))
                    .show(getFragmentManager(), "alert");

            return;

        }


        showProgressDialog(getString(R.string.requesting_password));

        // The progress dialog covers the whole request and is dismissed in the result and error
        // handlers.
        requestNewPassword();
    }

    public void requestNewPassword() {

        try
        {
            String username = getArguments().getString("userid");
            CobraServerLibrary csl = CobraServerLibrary.getInstance();

            // Only CobraNetworkException is caught here. The subclass runs this method on a
            // background thread and posts both outcomes back to the UI thread.
            JSONObject res = csl.forgotPassword(Prefs.getAppPrefs().getAppLanguage(), username, txtAnswer1.getText().toString().trim(), txtAnswer2.getText().toString().trim());
            Logger.debug("res:" + res);
            showForgotPasswordResult(res);
        }
        catch (CobraNetworkException e)
        {
            Logger.error("Error: " + e);
            showForgotPasswordError(e);
        }

    }

    public void showForgotPasswordResult(JSONObject response) {

        dismissProgressDialog();

        String messageText = getString(R.string.password_sent);

        if (response != null) {
            // optString gives an empty string for a missing key, so the default password_sent text
            // is kept unless the server sends a non-empty message.
            String serverMessage = response.optString("message");
            if (serverMessage.length() > 0)
                messageText = serverMessage;
        }

        // Request code 500 is the one onActivityResult checks to leave this screen after the user
        // confirms.
        buildAlertDialog(500, getString(R.string.info), messageText, getString(android.R.string.ok), false)
                .show(getFragmentManager(), "msg");


    }

    public void showForgotPasswordError(CobraNetworkException e) {

        dismissProgressDialog();

        // Error code 401 means the answers were rejected and gets a fixed localized text. Any
        // other error shows the exception message as is.
        if (e.getErrorCode() == 401) {

            buildAlertDialog(0, getString(R.string.alert), getString(R.string.wrong_answers), getString(android.R.string.ok), false)
                    .show(getFragmentManager(), "msg");

            return;
        }

        String serverMsg = e.getMessage();

        buildAlertDialog(0, getString(R.string.alert), serverMsg, getString(android.R.string.ok), false)
                .show(getFragmentManager(), "msg");

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the 500 result with RESULT_OK pops the back stack; anything else goes to the base
        // class.
        if (requestCode == 500 && resultCode == Activity.RESULT_OK) {
            getFragmentManager().popBackStack();

            return;
        }

        super.onActivityResult(requestCode, resultCode, data);

    }
}
