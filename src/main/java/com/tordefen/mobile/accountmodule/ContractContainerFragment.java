/*
 * Shows the signed-in user's contracts as a list of CarListItem views, and offers a contract
 * reload and a logout. onStart registers with EventBus and calls getUserInfo. getUserInfo reads
 * the user from the server library and posts a ContractListLoadedEvent, which onEventMainThread
 * turns into rows. forceReload and logoutCall wrap their server work in a single tracked progress
 * dialog and turn failures into an alert dialog. A successful logout starts the splash activity
 * and closes this task's activities.
 */
package com.tordefen.mobile.accountmodule;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.SplashActivity_;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

// Background and UI-thread dispatch of the methods below is done by ContractContainerFragment_.
public class ContractContainerFragment extends CobraBaseFragment {

    /**
     * Carries a user's contract list from getUserInfo or forceReload to onEventMainThread, with
     * the posting fragment as sender.
     */
    public static class ContractListLoadedEvent extends AppEvent {
        public final ArrayList<Contract> list;

        public ContractListLoadedEvent(Object sender, ArrayList<Contract> list) {
            super(sender);
            this.list = list;
        }
    }




    /**
     * Request code passed to buildAlertDialog for the alert that showLoginError builds.
     */
    private static final int REQUESTCODE_LOGIN_ERROR = 1;

    /**
     * True only between onStart and onStop.
     */
    private boolean active = false;
    /**
     * The one progress dialog this fragment has on screen, or null when none is shown.
     */
    private DialogFragment progressDialog;


    /**
     * Returns without showing anything unless the fragment is resumed, because DialogFragment.show
     * commits a fragment transaction, which may not happen after state is saved.
     */
    void showProgressDialog(String msg) {
        if (!isResumed()) {
            return;
        }

        // Dismisses any earlier dialog first, so its reference is not overwritten while it is
        // still on screen.
        if (progressDialog != null) {
            dismissProgressDialog();
        }

        progressDialog = buildProgressDialog(0, null, msg, null, 0, false, false);
        progressDialog.show(getFragmentManager(), "progressDialog");
    }

    void dismissProgressDialog()
    {
        // When not resumed, the dialog is neither dismissed nor cleared, so progressDialog still
        // points to it.
        if (!isResumed()) {
            return;
        }

        if (progressDialog == null)
            return;

        progressDialog.dismiss();
        progressDialog = null;
    }
    @Override
    public void onStart() {
        super.onStart();
        this.active = true;
        // Registers before getUserInfo so this fragment receives the event that getUserInfo posts;
        // the unregister in onStop stops delivery while the fragment is stopped.
        EventBus.getDefault().register(this);

        getUserInfo();
    }

    @Override
    public void onStop() {
        this.active = false;
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    /**
     * EventBus calls this on the main thread. All rows are removed before the new ones are added,
     * so a reload replaces the list instead of appending to it. The host activity must be an
     * AccountActivity_, or the casts below throw.
     */
    public void onEventMainThread(ContractListLoadedEvent event) {

        LinearLayout carListContainer = (LinearLayout)getView().findViewById(R.id.car_list_container);
        carListContainer.removeAllViews();

        final ArrayList<Contract> list = event.list;

        // Closes the change-password fragment if the host has one open, so the refreshed list is
        // what shows.
        if(((AccountActivity_)getActivity()).changePasswordFragment!=null)
            ((AccountActivity_)getActivity()).close_password_fragment();

        for (Contract contract : list) {
            CarListItem item = new CarListItem(getActivity().getApplicationContext(), contract);
            carListContainer.addView(item);

        }

        ((AccountActivity_)getActivity()).updateInfoBar();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so appLib and progressDialog survive
        // when the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets appLib from the singleton with a null context. This replaces the value that the
        // subclass's onCreate stored using the activity.
        appLib = CobraAppLib_.getInstance_(null);
        return inflater.inflate(R.layout.car_container_fragment, container, false);
    }

    /**
     * Reads the current user without asking for a reload and posts its contracts; the rows are
     * built later in onEventMainThread.
     */
    void getUserInfo() {
        User uinfo = appLib.getServerLib().getUser();


        EventBus.getDefault().post(new ContractListLoadedEvent(this, uinfo.getContracts()));
    }

    void calledAfterViewInjection() {

    }



    /**
     * Reloads the contracts with loadUserContracts, posts the new list, and shows a progress
     * dialog while this runs.
     */
    public void forceReload() {
        try {
            showProgressDialog(getString(R.string.progress_reload_contracts));
            appLib.getServerLib().loadUserContracts(false, true);

            try {
                // In demo mode, waits 3000 ms so the progress dialog stays up; an interrupt only
                // ends the wait early.
                if (appLib.getServerLib().isDemoMode())
                    Thread.sleep(3000);
            } catch (InterruptedException e) {

            }

            User uinfo = appLib.getServerLib().getUser();
            // Dismisses the dialog before posting, so it is gone before the list is rebuilt.
            dismissProgressDialog();

            EventBus.getDefault().post(new ContractListLoadedEvent(this, uinfo.getContracts()));
        } catch (CobraNetworkException e) {
            dismissProgressDialog();
            showLoginError(e);
        }
    }


    void showLoginError(Exception e) {

        // Falls back to toString when the exception has no message, so the alert never shows a
        // null text.
        String m = e.getMessage();
        if (m == null)
            m = e.toString();
        DialogFragment dialog = buildAlertDialog(REQUESTCODE_LOGIN_ERROR, getString(R.string.alert), m, getString(android.R.string.ok), true);
        dialog.show(getFragmentManager(), "login_failed_dialog");
    }
    /**
     * Any exception from resetApp closes the dialog, shows it as an alert and returns without
     * navigating; only a clean reset reaches logoutResult.
     */
    public void logoutCall() {
        try {
            showProgressDialog(getString(R.string.progress_logout));
            appLib.resetApp();

        } catch (Exception e) {

            dismissProgressDialog();
            showLoginError(e);
            return;

        }
        dismissProgressDialog();
        logoutResult();

    }

    public void logoutResult() {
        // Does nothing when the fragment is detached, since there is no activity to start from or
        // to finish.
        if(getActivity()!=null)
        {
            // CLEAR_TOP with NEW_TASK starts the splash screen on top. finishAffinity then closes
            // the activities below it in this task that share its affinity, and finish closes the
            // current one.
            Intent myIntent = new Intent(getActivity(), SplashActivity_.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(myIntent);
            ActivityCompat.finishAffinity(getActivity());
            getActivity().finish();
        }
    }


}
