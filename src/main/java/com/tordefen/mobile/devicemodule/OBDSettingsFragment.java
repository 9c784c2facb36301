/*
 * Shows the OBD dongle settings and five phone slots. onCreateView wires the buttons to
 * confirmation dialogs under request codes 443, 888 and 999. onActivityResult matches those codes
 * (and 777) and, only when the result is RESULT_OK, runs the matching action. removeIndex carries
 * the chosen phone slot from askRemovePhone to the 888 branch. setupViews reads the button fields,
 * so it must run after onCreateView has assigned them. Actions show a progress dialog before
 * starting a thread, and onResume dismisses the dialog tagged "progress_dialog".
 */
package com.tordefen.mobile.devicemodule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.SplashActivity_;

public class OBDSettingsFragment extends CobraBaseFragment {

    private Button btPhone1;
    private Button btPhone2;
    private Button btPhone3;
    private Button btPhone4;
    private Button btPhone5;

    private TextView txtPhoneName1;
    private TextView txtPhoneName2;
    private TextView txtPhoneName3;
    private TextView txtPhoneName4;
    private TextView txtPhoneName5;

    private Button btAddNewPhone;
    private Button btClearBondingTable;

    private View phone1Panel;
    private View phone2Panel;
    private View phone3Panel;
    private View phone4Panel;
    private View phone5Panel;

    /**
     * -1 means no slot has been picked. askRemovePhone sets it to a slot from 0 to 4 before
     * showing its dialog.
     */
    int removeIndex = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_device_obd, container, false);
        // Any throwable raised here is swallowed, so the rest of the view setup still runs. That
        // includes getArguments() returning null.
        try {
            TextView txtSN = (TextView) v.findViewById(R.id.txtSN);
            String sn = getArguments().getString("sn");
            TextView txtVersion = (TextView) v.findViewById(R.id.txtVersion);
            TextView txtERVersion = (TextView) v.findViewById(R.id.txtERVersion);
            TextView txtVIN = (TextView) v.findViewById(R.id.txtVIN);
        }catch(Throwable t){

        }

        Button btDiscovery = (Button) v.findViewById(R.id.btDiscovery);
        btDiscovery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 443 makes a positive answer reach configureNewDongle through
                // onActivityResult.
                buildConfirmDialog(443, getString(R.string.info), getString(R.string.device_ask_configure_new_obd), getString(R.string.bt_yes), getString(R.string.bt_no), null, true).show(getFragmentManager(), "ask_confignewdongle");
            }
        });

        Prefs prefs = Prefs.getAppPrefs();
        // The saved dongle is one string split on newlines, and the second part is shown as the
        // MAC address. For example, "OBD\n00:11:22:33:44:55" splits into two parts, giving
        // "00:11:22:33:44:55". A value without a newline splits into one part, so mac stays null
        // and the field is set to null. If nothing is saved, the field is left as inflated.
        String savedDongle = prefs.getString("defaultDongle", null);
        String mac = null;
        if(savedDongle!=null) {
        	String split[] = savedDongle.split("\n", -1);
            if(split.length>1)
            	mac = split[1];

            TextView txtMac = (TextView) v.findViewById(R.id.txtMacAddress);
            txtMac.setText(mac);
        }

        txtPhoneName1 = (TextView) v.findViewById(R.id.txtPhoneName1);
        txtPhoneName2 = (TextView) v.findViewById(R.id.txtPhoneName2);
        txtPhoneName3 = (TextView) v.findViewById(R.id.txtPhoneName3);
        txtPhoneName4 = (TextView) v.findViewById(R.id.txtPhoneName4);
        txtPhoneName5 = (TextView) v.findViewById(R.id.txtPhoneName5);

        btPhone1 = (Button) v.findViewById(R.id.btEditPhone1);
        btPhone2 = (Button) v.findViewById(R.id.btEditPhone2);
        btPhone3 = (Button) v.findViewById(R.id.btEditPhone3);
        btPhone4 = (Button) v.findViewById(R.id.btEditPhone4);
        btPhone5 = (Button) v.findViewById(R.id.btEditPhone5);

        // Each edit button passes its zero-based slot, 0 to 4, which later reaches removePhone as
        // the phone id.
        btPhone1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askRemovePhone(0);
            }
        });
        btPhone2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askRemovePhone(1);
            }
        });
        btPhone3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askRemovePhone(2);
            }
        });
        btPhone4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askRemovePhone(3);
            }
        });
        btPhone5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askRemovePhone(4);
            }
        });

        phone1Panel = v.findViewById(R.id.phonePanel1);
        phone2Panel = v.findViewById(R.id.phonePanel2);
        phone3Panel = v.findViewById(R.id.phonePanel3);
        phone4Panel = v.findViewById(R.id.phonePanel4);
        phone5Panel = v.findViewById(R.id.phonePanel5);

        btAddNewPhone = (Button) v.findViewById(R.id.btAddNewPhone);
        btClearBondingTable = (Button) v.findViewById(R.id.btClearBondingTable);

        btAddNewPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        btClearBondingTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 999 makes a confirmed answer reach clearBondTable through
                // onActivityResult.
                buildConfirmDialog(999, getString(R.string.confirm), getString(R.string.confirm_clear_bond_table), getString(R.string.proceed), getString(R.string.cancel_button), null, true).show(getFragmentManager(), "confirm_dialog");
            }
        });

        return v;
    }

    /**
     * Every phone button and the add button get primary colours. The clear-bond-table button gets
     * the dark accent colour so it stands apart.
     */
    public void setupViews(){
        Utils.tintButton(btPhone1, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton(btPhone2, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton(btPhone3, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton(btPhone4, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton(btPhone5, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton(btAddNewPhone, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton(btClearBondingTable, appConfig().getAccentColorDark(), appConfig().getAccentTextColor());
    }
    
    /**
     * The index is stored in the field before the dialog opens because the confirmation comes back
     * only with request code 888. onActivityResult then reads removeIndex to know which slot to
     * act on.
     */
    private void askRemovePhone(int index){
        removeIndex = index;
        buildConfirmDialog(888, getString(R.string.confirm), getString(R.string.confirm_remove_phone), getString(android.R.string.ok), getString(R.string.cancel_button), null, true).show(getFragmentManager(), "confirm_dialog");
    }

    /**
     * The progress dialog is requested on the calling thread before the worker thread starts.
     */
    private void removePhone(final int phoneId){
        showProgressDialog(0, null);
        new Thread(){
            @Override
            public void run(){
            }
        }.start();
    }

    private void clearBondTable(){
        showProgressDialog(0, null);
        new Thread(){
            @Override
            public void run(){
            }
        }.start();
    }

    private void addNewPhone(){
        showProgressDialog(0, null);
        new Thread(){
            @Override
            public void run(){
            }
        }.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each confirmation code acts only on RESULT_OK. Any other code, or a cancelled result,
        // falls through to the base class.
        if(requestCode==443 && resultCode== Activity.RESULT_OK){
            configureNewDongle();
        }else if(requestCode==777 && resultCode== Activity.RESULT_OK){
            addNewPhone();
        }else if(requestCode==888 && resultCode== Activity.RESULT_OK){
            removePhone(removeIndex);
        }else if(requestCode==999 && resultCode== Activity.RESULT_OK){
            clearBondTable();
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Clears the saved dongle and resets the askedConfigureOBD flag to false. It then restarts the
     * app at SplashActivity_ and finishes the current activity.
     */
    private void configureNewDongle(){
        Prefs prefs = Prefs.getAppPrefs();
        prefs.edit().remove("defaultDongle");
        prefs.edit().commit();
        Prefs.getAppPrefs().setBoolean("askedConfigureOBD", false).save();
        Intent discoveryActivity = new Intent(getActivity(), SplashActivity_.class);
        // NEW_TASK together with CLEAR_TASK empties the existing task before the splash screen
        // starts, so Back cannot return to this settings screen.
        discoveryActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(discoveryActivity);
        getActivity().finish();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Closes a progress dialog still open from before the fragment was paused.
        dismissDialog("progress_dialog");
    }
}
