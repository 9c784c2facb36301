/*
 * Fragment that lists the user's contracts as DeviceListItem rows and shows the current contract's
 * plate and last update time in the host toolbar. Selecting reload shows a progress dialog and
 * calls getUserInfo, which loads contracts through the server library and posts a sticky
 * ContractListLoadedEvent. The fragment handles that event on the main thread while resumed: it
 * clears the dialog, removes the sticky event and rebuilds the list. It registers with EventBus in
 * onResume and unregisters in onStop, so an event posted while stopped waits until the next
 * resume. isUpdating prevents overlapping reloads, and the instance is retained across
 * configuration changes.
 */
package com.tordefen.mobile.devicemodule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;

public class DeviceContainerFragment extends CobraBaseFragment {


    private static final String TAG = DeviceContainerFragment.class.getSimpleName();
    //===============================================================
    // CONSTANTS
    //===============================================================
    private static final int REQUEST_CODE_LOGIN_ERROR=1;


    /**
     * At most one progress dialog is kept; showProgressDialog dismisses the previous one before
     * creating another.
     */
    private DialogFragment progressDialog;

    //===============================================================
    // INSTANCE STATE
    //===============================================================
    private boolean isUpdating = false;
    /**
     * True between onResume and onStop.
     */
    private boolean active = false;

    void showProgressDialog(String message){
        // Does nothing unless resumed, so no dialog is shown while the fragment is paused or
        // stopped.
        if(!isResumed()) return;
        if(progressDialog!=null) dismissProgressDialog();

        progressDialog=buildProgressDialog(0, null, message, null, 0, false, false);
        progressDialog.show(getFragmentManager(), "progressDialog");
    }

    void dismissProgressDialog(){
        // Also needs the resumed state, so a dialog stays open if dismissal is attempted while
        // paused.
        if(!isResumed()) return;
        if(progressDialog==null) return;

        progressDialog.dismiss();
        progressDialog = null;
    }


    //===============================================================
    // Options menu
    //===============================================================

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        Logger.debug("OPTIONS ITEM");
        if (item.getItemId() == R.id.reload_button) {
            // A second reload during a running one is consumed without starting another request.
            if (isUpdating) {
                Logger.debug(TAG, "Already updating. Return");
                return true;
            }
            // Set before the request; getUserInfo's finally block clears it.
            isUpdating=true;
            showProgressDialog(getString(R.string.device_reload_contracts));
            getUserInfo(true);
        }
        return super.onOptionsItemSelected(item);
    }

    //===============================================================
    // Lifecycle
    //===============================================================
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        active=true;
        // Registers as sticky so that an event posted while stopped is delivered on resume; the
        // isRegistered check avoids EventBus's error on a duplicate registration.
        if(!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        active=false;
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    //===============================================================
    // EVENTS
    //===============================================================

    public static class ContractListLoadedEvent extends AppEvent {
        public final ArrayList<Contract> list;
        public ContractListLoadedEvent(Object obj, ArrayList<Contract> list) {
            super(obj);
            this.list = list;
        }
    }

    public void onEventMainThread(ContractListLoadedEvent event) {
        // Ignores the event unless resumed and attached; because it stays sticky, it is delivered
        // again at the next registration in onResume.
        if(!isResumed() || isRemoving() || getActivity() == null) return;
        dismissProgressDialog();
        // Removing the sticky event stops it from being applied again after a later resume.
        EventBus.getDefault().removeStickyEvent(event);
        loadContractlist(event.list);
    }

    public void loadContractlist(ArrayList<Contract> list){
        LinearLayout listContainer = (LinearLayout)getView().findViewById(R.id.car_list_container);
        // Rebuilds the list from scratch with one DeviceListItem per contract, in list order; an
        // empty list leaves the container empty.
        listContainer.removeAllViews();
        for (Contract c : list){
            DeviceListItem view = new DeviceListItem(getActivity(), c);
            listContainer.addView(view);
        }

        updateInfoBar();

    }





    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so isUpdating and progressDialog
        // survive recreation of the activity.
        setRetainInstance(true);
        // Needed for onOptionsItemSelected to receive the reload item from DeviceActivity's menu.
        setHasOptionsMenu(true);

    }


    void showLoginError(Exception e){
        if(!isResumed() || getActivity() == null) return;

        String msg = e.getMessage();
        // Falls back to toString when the exception has no message, so the alert never shows null
        // text.
        if(msg == null) msg = e.toString();

        DialogFragment dialog=buildAlertDialog(REQUEST_CODE_LOGIN_ERROR, getString(R.string.alert), msg, getString(android.R.string.ok), true);
        dialog.show(getFragmentManager(), "login_failed_dialog");
    }

    void getUserInfo(final boolean refresh) {
        try {
            Logger.debug(TAG, "Start updating");
            if(refresh) {
                Contract c = getCurrentContract();
                if(c!=null && c.pinCode!=null){
                    c.pinCode.length();
                }
            }

            // Loads contracts with the flags false and true, then reads the user that the server
            // library now holds.
            appLib.getServerLib().loadUserContracts(false, true);
            User usr = appLib.getServerLib().getUser();
            if(usr!=null) {
                // Sticky post; the event handler, not this method, dismisses the dialog, and the
                // finally block still runs after this return.
                EventBus.getDefault().postSticky(new ContractListLoadedEvent(this, usr.getContracts()));
                return;
            }else{
                isUpdating = false;
                dismissProgressDialog();
            }
        } catch (CobraNetworkException e) {
            dismissProgressDialog();
            // The finally block resets isUpdating on every path, including this error path.
            showLoginError(e);
        }finally{
            isUpdating=false;
        }
    }


    void initViews() {

        User usr = appLib.getServerLib().getUser();
        if(usr == null) return;
        // A null user leaves the list untouched; otherwise loadContractlist builds the rows and
        // itself calls updateInfoBar.
        loadContractlist(usr.getContracts());
        updateInfoBar();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.device_container_fragment, container, false);

        return v;
    }


    /**
     * Needs the host activity to be a DeviceActivity_ and the user to be loaded; the plate comes
     * from the current contract's asset.
     */
    public void updateInfoBar(){
        // Returns without touching the toolbar when the user has no contracts.
        if(appLib.getServerLib().getUser().getContracts().isEmpty()) return;

        ((DeviceActivity_)getActivity()).device_logintoolbar.setPlate(getCurrentContract().asset.plateNumber);


        // Uses the first non-null of deviceDataDate, engineStatusUpdateDate and lastUpdateDate;
        // for example, a contract with only lastUpdateDate set shows that date. If all three are
        // null, null is passed to getLastUpdateString.
        java.util.Date date = getCurrentContract().deviceDataDate;
        if(date == null) date = getCurrentContract().engineStatusUpdateDate;
        if(date == null) date = getCurrentContract().lastUpdateDate;

        Logger.debug("Device date:" + date);

        java.lang.String dateString = Utils.getLastUpdateString(date);
        ((DeviceActivity_)getActivity()).device_logintoolbar.setLastUpdate(dateString);

    }



}
