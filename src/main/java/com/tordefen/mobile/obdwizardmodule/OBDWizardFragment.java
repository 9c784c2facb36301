/*
 * Walks the user through pairing an OBD Bluetooth adapter with one of their contracts and then
 * hands off to another app module. The steps are a terms overlay, a series of instruction pages,
 * Bluetooth discovery, bonding and contract reload. Each step is a child of a ViewFlipper, and
 * every screen change goes through activateScreen, which also starts or tears down the broadcast
 * receivers that step needs. A discovery receiver collects devices; analyzeFoundDevices matches
 * their names against the user's contract serial numbers; startPairing bonds the match while a
 * pairing receiver watches bond states; on success the pin is stored and contracts are reloaded
 * before the success screen appears. Dialog results, plus onActivityResult calls made directly by
 * buttons, drive aborting and the Bluetooth and GPS enable flows, and pairingErrorCode carries the
 * failure stage into the error screen.
 */
package com.tordefen.mobile.obdwizardmodule;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.AppCompatButton;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

/**
 * Fragment hosting the whole pairing wizard; all progress lives in instance fields, so the
 * retained instance keeps the wizard's position across configuration changes.
 */
public class OBDWizardFragment extends CobraBaseFragment {
    /**
     * Screen constants double as ViewFlipper child indices through setDisplayedChild, so their
     * values must match the order of the flipper's children in the layout.
     */
    private static final int STEP_FIRST_SCREEN = 0;
    private static final int STEP_SECOND_SCREEN = 1;
    private static final int STEP_CHECK_CONNECTION_SCREEN = 2;
    private static final int STEP_EVERYTHING_OK_SCREEN = 3;
    private static final int STEP_CONNECTION_ERROR_SCREEN = 4;
    private static final int STEP_BLUETOOTH_ERROR_SCREEN = 5;
    private static final int STEP_GPS_ERROR_SCREEN = 6;
    /**
     * Failure stages stored in pairingErrorCode; the connection error screen picks its message
     * from them, and any other value, including 0, shows an empty text.
     */
    public static final int ERROR_CODE_NOT_FOUND = 1;
    public static final int ERROR_CODE_CONNECTION_FAILED = 2;
    public static final int ERROR_CODE_DIAG_FAILED = 3;
    public static final int ERROR_CODE_ACTIVATION_FAILED = 4;

    /**
     * Dispatches message 999 to handleMessage and also runs the delayed UI steps posted by this
     * fragment.
     */
    protected BaseFragmentHandler handler;
    private BluetoothAdapter btAdapter;
    /**
     * Filled by the discovery receiver on each found device, cleared just before each discovery
     * starts, and scanned by analyzeFoundDevices once discovery finishes.
     */
    private ArrayList<BluetoothDevice> devicesFound = new ArrayList<BluetoothDevice>();
    /**
     * Static device chosen by analyzeFoundDevices; the pairing receiver compares every bond
     * event's address against it to ignore other devices.
     */
    public static BluetoothDevice selectedDevice;
    boolean bondedDevices = true;

    /**
     * Index of the screen last passed to activateScreen; starts on the first screen and is
     * redisplayed by onCreateView when the view is rebuilt.
     */
    int currentScreen = 0;

    private TextView txtPaired;
    private TextView txtServiceActivated;

    private ViewFlipper viewFlipper;
    /**
     * Retaining the instance keeps currentScreen, subStep and the counters across activity
     * re-creation; the options menu flag lets onOptionsItemSelected see the home button.
     */
    public OBDWizardFragment() {
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }


    /**
     * Handler that holds the fragment only weakly, so pending messages do not keep it alive; a
     * message arriving after the fragment is collected is dropped.
     */
    private static class BaseFragmentHandler extends Handler {
        private WeakReference<OBDWizardFragment> mFragment;

        public BaseFragmentHandler() {
            super();
        }

        public BaseFragmentHandler(OBDWizardFragment frag) {
            super();
            mFragment = new WeakReference<OBDWizardFragment>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            OBDWizardFragment base = mFragment.get();
            if (base != null) {
                base.handleMessage(msg);
            }
        }

        /**
         * Returns null both when no reference was ever set and when the fragment has been
         * collected.
         */
        public OBDWizardFragment getRefFragment() {
            if (mFragment == null) {
                return null;
            }
            return mFragment.get();
        }

        public void setFragmentReference(OBDWizardFragment frag) {
            mFragment = new WeakReference<OBDWizardFragment>(frag);
        }

    }

    /**
     * Message 999 is sent by btProceed3 on the success screen. It unregisters the pairing and
     * diagnosis receivers, then after 500 ms opens the navigation module and finishes the
     * activity. The finish call after the try block runs whether or not the launch succeeded.
     */
    public void handleMessage(Message msg) {
        if (msg.what == 999) {
            if (pairingReceiver != null){
                getActivity().unregisterReceiver(pairingReceiver);
            }
            pairingReceiver=null;
            stopDiagReceiver();
            handler.postDelayed(new Runnable() {
                public void run() {
                    String moduleName = appConfig().getNavigationModuleName();

                    try {
                        Contract contract = getCurrentContract();

                        if (contract != null) {
                            Logger.debug("Contract activation date:" + contract.activationDate);
                            // A contract with no activation date gets the current time on this
                            // in-memory object before the navigation module starts.
                            if (contract.activationDate == null) contract.activationDate = new Date();
                        }
                        appLib.getActivatedContractsCount();
                        CobraUIModule module = appLib.getModuleWithName(moduleName);
                        Intent intent = new Intent(getActivity(), module.getActivityClass());
                        startActivity(intent);
                        getActivity().overridePendingTransition(
                                android.R.anim.fade_in, android.R.anim.fade_out
                        );
                        getActivity().finish();
                    } catch (Exception e) {
                        Logger.error("Error launching Navigation Module", e);
                    }
                    getActivity().finish();
                }
            }, 500);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, bound to this fragment, so handleMessage and the posted runnables run on
        // the main thread.
        handler = new BaseFragmentHandler(this);

        // Get the local Bluetooth adapter
        btAdapter = BluetoothAdapter.getDefaultAdapter();

    }

    /**
     * Reads the local Bluetooth address, from the secure setting on Android M and later and from
     * the adapter before that, then strips its colons, so "AA:BB:CC" becomes "AABBCC". Runs each
     * time the first screen is activated.
     */
    public void startOBDLibraries(){
        String linkAddress="";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            linkAddress = android.provider.Settings.Secure.getString(getActivity().getContentResolver(), "bluetooth_address");
            // A missing setting becomes an empty string so the replaceAll below cannot throw.
            if (linkAddress == null) linkAddress = "";
        }else linkAddress = BluetoothAdapter.getDefaultAdapter().getAddress();
        linkAddress = linkAddress.replaceAll("\\:","");

        Logger.debug("OBD library and server Library configured and started");
    }

    View rootView;

    /**
     * Index of the current instruction page, from 2 to 7; it selects the resource names used on
     * the second screen and is reset to 2 by the Try again button.
     */
    private int subStep = 2;

    /**
     * Set when either abort dialog is confirmed so that a discovery which finishes afterwards is
     * not analyzed; cleared by Try again.
     */
    private boolean aborted = false;


    private EditText txtSecurityCode;
    private TextView txtTitle;
    private TextView txtMessage;
    private ImageView ivStep;
    private TextView txtDiagProgressMessage;
    private TextView txtErrorCode;
    private ProgressBar diagProgressBar;

    /**
     * Sets up the toolbar, whose back button asks for confirmation before leaving the wizard.
     */
    public void prepareView(){
        CobraBaseActivity activity = (CobraBaseActivity)getActivity();
        AppToolbar toolbar =  (AppToolbar)rootView.findViewById(R.id.toolbar);
        toolbar.configure(activity,false);
        toolbar.setTitle(getResources().getString(R.string.title_activity_obdwizard));

        Utils.tintButton(btRefuseTerms, appConfig().getAccentColorDark(), appConfig().getAccentTextColor());

        toolbar.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 888 routes the dialog's answer to the branch of onActivityResult
                // that leaves the wizard.
                CobraDialogFragment dialogFragment = CobraDialogFragment.build(OBDWizardFragment.this, 888, getString(R.string.info), getString(R.string.ask_abort_pairing_procedure),false, false, false, 0, getString(R.string.bt_yes), getString(R.string.bt_no), null);
                dialogFragment.show(getFragmentManager(), "abort_dialog");
            }
        });
    }

    /**
     * Inflates the wizard layout, binds the views reused by activateScreen and
     * updateDiagnosisView, and wires each button. It then tints the buttons, shows the terms
     * overlay if needed, keeps the screen on and redisplays currentScreen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pairing_procedure_layout, container, false);
        ImageView iv = (ImageView) rootView.findViewById(R.id.ivLogoTerms);
        // Either logo view may be missing, depending on which layout variant was inflated, so both
        // are null-checked.
        if (iv!=null ) iv.setImageBitmap(appConfig().getAppLogoIcon());
        ImageView iv2= (ImageView) rootView.findViewById(R.id.ivLogoTermsTablet);
        if (iv2!=null) iv2.setImageBitmap(appConfig().getAppLogoIconAccent());

        txtTitle = (TextView) rootView.findViewById(R.id.txtPairTitle1);
        txtMessage = (TextView) rootView.findViewById(R.id.txtPairMsg1);
        ivStep = (ImageView) rootView.findViewById(R.id.guideImg1b);
        txtSecurityCode=(EditText)rootView.findViewById(R.id.txtSecurityCode);
        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.guideContainer);
        txtDiagProgressMessage= (TextView) rootView.findViewById(R.id.txtProgressMessage);
        txtErrorCode = (TextView) rootView.findViewById(R.id.txtErrorCode);
        diagProgressBar = (ProgressBar) rootView.findViewById(R.id.diagnosisProgress);
        // The diagnosis progress bar's drawable is tinted with a fixed colour using SRC_IN, so the
        // colour replaces the drawable's own while keeping its shape.
        diagProgressBar.getProgressDrawable().setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_IN);


        Button btProceed1 = (Button) rootView.findViewById(R.id.btProceed1);
        Button btProceed1b = (Button) rootView.findViewById(R.id.btProceed1b);
        Button btProceed5 = (Button) rootView.findViewById(R.id.btProceed5);
        Button btProceed6 = (Button) rootView.findViewById(R.id.btProceed6);
        Button btTryAgain = (Button) rootView.findViewById(R.id.btTryAgain);
        Button btPairBack = (Button) rootView.findViewById(R.id.btPairBack);
        Button btCallCustomerNumber = (Button) rootView.findViewById(R.id.btCallCustomerNumber);
        Button btProceed3 = (Button) rootView.findViewById(R.id.btProceed3);

        // Moves from the intro screen to the instruction pages, which start at the current
        // subStep.
        btProceed1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activateScreen(STEP_SECOND_SCREEN);
            }
        });

        // Advances one instruction page; after the last page it starts Bluetooth discovery through
        // goForwardProcedure.
        btProceed1b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goForwardProcedure();
            }
        });

        // Calls onActivityResult directly with code 111 to begin the Bluetooth enable flow, and
        // btProceed6 does the same with 333 for location settings. No real activity result arrives
        // here.
        btProceed5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OBDWizardFragment.this.onActivityResult(111, Activity.RESULT_OK, null);
            }
        });

        btProceed6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OBDWizardFragment.this.onActivityResult(333, Activity.RESULT_OK, null);
            }
        });

        // Restarts the wizard after an error: clears the abort flag so discovery results are
        // analyzed again and returns the instruction pages to their first page.
        btTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                aborted = false;
                subStep = 2;
                activateScreen(STEP_FIRST_SCREEN);
            }
        });

        btPairBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBackProcedure();
            }
        });

        btCallCustomerNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callCustomerNumber();
            }
        });

        // Finishes the wizard from the success screen through message 999, which handleMessage
        // handles.
        btProceed3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.sendEmptyMessage(999);
            }
        });

        // Request code 576 cancels pairing but keeps the user in the wizard, on the connection
        // error screen, unlike code 888, which leaves it.
        abortButton = (Button) rootView.findViewById(R.id.btAbortPairing);
        abortButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                buildConfirmDialog(576, getString(R.string.abort_procedure), getString(R.string.ask_abort_pairing_procedure), getString(R.string.bt_yes), getString(R.string.bt_no), null, false).show(getFragmentManager(), "alert_dialog");
            }
        });

        // Shares request code 888 with the toolbar back button and the home menu item, so
        // confirming leaves the wizard.
        Button btAbout=(Button) rootView.findViewById(R.id.btAbort0);
        btAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CobraDialogFragment dialogFragment = CobraDialogFragment.build(OBDWizardFragment.this, 888, getString(R.string.info), getString(R.string.ask_abort_pairing_procedure),false, false, false, 0, getString(R.string.bt_yes), getString(R.string.bt_no), null);
                dialogFragment.show(getFragmentManager(), "abort_dialog");
            }
        });

        Utils.tintButton((Button) rootView.findViewById(R.id.btProceed1), appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btPairBack), appConfig().getAccentColorDark(), appConfig().getAccentTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btAbort0), appConfig().getAccentColorDark(), appConfig().getAccentTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btProceed1b), appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btAbortPairing), appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btProceed3), appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btTryAgain), appConfig().getAccentColorDark(), appConfig().getAccentTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btAbortPairing3), appConfig().getAccentColorDark(), appConfig().getAccentTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btCallCustomerNumber), appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btProceed5), appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btProceed6), appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btAcceptTerms), appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        // The terms overlay covers the wizard until the obd_terms_accepted preference is true;
        // termsAccepted sets it and hides the overlay.
        boolean termsAccepted = Prefs.getAppPrefs().getBoolean("obd_terms_accepted", false);
        if (!termsAccepted){
            Logger.debug("Must show terms screen");
            Utils.tintButton((AppCompatButton)rootView.findViewById(R.id.btAcceptTerms), appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
            rootView.findViewById(R.id.obd_termsLayout).setVisibility(View.VISIBLE);
        }else{
            rootView.findViewById(R.id.obd_termsLayout).setVisibility(View.INVISIBLE);
        }

        // Keeps the display on while the user follows instructions and waits for discovery and
        // bonding.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Forces the flipper to show currentScreen even when the screen has not changed. After
        // re-creation with currentScreen 3, a new flipper would show child 0, and firstLaunch
        // makes activateScreen call setDisplayedChild(3).
        firstLaunch = true;
        activateScreen(currentScreen, true);
        return rootView;
    }

    private Button abortButton;
    Button btRefuseTerms;

    private BroadcastReceiver discoveryReceiver;
    private BroadcastReceiver pairingReceiver;


    /**
     * The home button shows the same confirmation as the other exit buttons, using request code
     * 888.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.debug("option menu selected:"+item);
        int id = item.getItemId();
        if (id == android.R.id.home) {
            CobraDialogFragment dialogFragment = CobraDialogFragment.build(OBDWizardFragment.this, 888, getString(R.string.info), getString(R.string.ask_abort_pairing_procedure),false, false, false, 0, getString(R.string.bt_yes), getString(R.string.bt_no), null);
            dialogFragment.show(getFragmentManager(), "abort_dialog");
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dials the current contract's customer service number with ACTION_CALL. Any failure, such as
     * no current contract or a missing call permission, is only logged.
     */
    private void callCustomerNumber(){
        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL); // android.intent.action.CALL
            callIntent.setData(Uri.parse("tel:"+getCurrentContract().customerServicePhone));
            startActivity(callIntent);
        }catch (Exception e){
            Logger.error("MCC", e, "Error", new Object[0]);
        }
    }

    /**
     * Pairing and diagnosis receivers are removed when the fragment stops; the discovery receiver
     * stays registered until onDestroy.
     */
    @Override
    public void onStop(){
        super.onStop();

        if (pairingReceiver != null) getActivity().unregisterReceiver(pairingReceiver);
        pairingReceiver = null;
        stopDiagReceiver();
    }
    /**
     * Records the stage at which pairing would have failed; updateDiagnosisView advances it as
     * progress is reported, and the connection error screen reads it.
     */
    private int pairingErrorCode = 0;
    private int diagErrorCode = 0;

    /**
     * Handles real results and the codes the buttons pass in directly. The abort codes are 888 and
     * 576, the Bluetooth flow uses 111 then 222, the location flow uses 333 then 444, and 777
     * reports completion.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,Intent data) {
        Logger.debug("PairingFragment", "onActivityResult:"+requestCode+","+resultCode,new Object[0]);


        // Leaves the wizard. With no activated contract, the stored password is cleared and the
        // login module is opened on a cleared task; otherwise control falls through to the
        // from_login check.
        if (requestCode == 888 && resultCode == Activity.RESULT_OK) {

            aborted = true;
            if (pairingReceiver!=null) getActivity().unregisterReceiver(pairingReceiver);
            pairingReceiver = null;

            stopDiagReceiver();

            try {

                int cont = appLib.getActivatedContractsCount();
                if (cont > 0) {
                    // passo al navigation module
                } else {
                    Prefs.getAppPrefs().setPassword(null).save();
                    CobraUIModule module = appLib.getModuleWithName(appConfig().getLoginModuleName());
                    Intent intent = new Intent(getActivity(), module.getActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    getActivity().overridePendingTransition(
                            android.R.anim.fade_in, android.R.anim.fade_out
                    );
                    getActivity().finish();
                    return;
                }
            } catch (Exception e) {
                Logger.error("Error launching Navigation Module", e);
            }

            // When the wizard was reached from login, the navigation module is opened; otherwise
            // finishing returns the user to whatever started this activity.
            if (getActivity().getIntent().getBooleanExtra("from_login", false) == true) {
                String moduleName = appConfig().getNavigationModuleName();
                try {
                    CobraUIModule module = appLib.getModuleWithName(moduleName);
                    Intent intent = new Intent(getActivity(), module.getActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    getActivity().overridePendingTransition(
                            android.R.anim.fade_in, android.R.anim.fade_out
                    );
                    getActivity().finish();
                } catch (Exception e) {
                    Logger.error("Error launching Navigation Module", e);
                }
            } else getActivity().finish();

            return;

        } else if (requestCode == 576 && resultCode == Activity.RESULT_OK) {

                aborted = true;
                if (pairingReceiver!=null) getActivity().unregisterReceiver(pairingReceiver);
                pairingReceiver = null;

                stopDiagReceiver();
                activateScreen(STEP_CONNECTION_ERROR_SCREEN);

        }else if (requestCode == 111) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 222);
        }else if (requestCode == 222 && resultCode == Activity.RESULT_OK) {
            LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            boolean statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (statusOfGPS==false) {
                activateScreen(STEP_GPS_ERROR_SCREEN);//blu -> gps error
            }else activateScreen(STEP_FIRST_SCREEN);
        }else if (requestCode == 333) {
            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(i, 444);
        }else if (requestCode == 444) {
            LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            boolean statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (statusOfGPS==false) {
                activateScreen(STEP_GPS_ERROR_SCREEN);
            }else activateScreen(STEP_FIRST_SCREEN);
        }
        else if (requestCode == 777 && resultCode == Activity.RESULT_OK) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    buildAlertDialog(0, getString(R.string.done), getString(R.string.operation_completed), null, true);
                }
            }, 500);
        }
        else super.onActivityResult(requestCode, resultCode, data);
    }


    public void publishPairingEvent(int eventId){
        Activity activity = getActivity();
        if (activity == null) ;
    }

    private BroadcastReceiver diagInstallReceiver;

    /**
     * The discovery receiver is unregistered here inside a try, because it may already have been
     * removed by its own finish handling. Any discovery still running is cancelled.
     */
    @Override
    public void onDestroy(){
        if (discoveryReceiver != null){
            try {
                getActivity().unregisterReceiver(discoveryReceiver);
            }catch (Exception e){}
            discoveryReceiver=null;
        }
        if (btAdapter != null && btAdapter.isDiscovering())btAdapter.cancelDiscovery();
        super.onDestroy();
    }

    /**
     * Needs an attached activity; the field is cleared only when unregistering succeeds, and
     * failures are logged.
     */
    void stopDiagReceiver(){
        if (diagInstallReceiver!=null && getActivity() != null){
            try {
                getActivity().unregisterReceiver(diagInstallReceiver);
                diagInstallReceiver=null;
            }catch (Exception e){

                Logger.error("MCC", e, "Error", new Object[0]);

            }
        }
    }



    /**
     * Runs after bonding succeeds. It reloads the user's contracts from the server, posts progress
     * 100 to the main thread, and five seconds later shows the success screen. If the reload
     * throws, the stage is marked as activation failed and the error screen is shown from the main
     * looper.
     */
    public void reloadContractAfterActivation(){
        try {
            appLib.getServerLib().loadUserContracts(true, true);
            handler.post(new Runnable() {
                public void run() {
                    updateDiagnosisView(100, 0, null);
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            activateScreen(STEP_EVERYTHING_OK_SCREEN);
                            // The receiver is removed here only while the fragment is resumed and
                            // attached; otherwise the success screen's own stopDiagReceiver call
                            // handles it.
                            if (diagInstallReceiver!= null && isResumed() && getActivity() != null) {
                                getActivity().unregisterReceiver(diagInstallReceiver);
                                diagInstallReceiver = null;
                            }

                        }
                    }, 5000);
                }
            });
        } catch (Exception e) {
            Logger.error("OBD Wizard", e, "Error reloading contract", new Object[0]);
            pairingErrorCode = ERROR_CODE_ACTIVATION_FAILED;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    activateScreen(STEP_CONNECTION_ERROR_SCREEN, true);
                }
            });
        }

    }

    private int currentProgressValue = 0;
    /**
     * Resets the progress value and replaces any previously registered diagnosis receiver with a
     * new one. The new receiver is registered with the filter built below, and its onReceive only
     * logs the action.
     */
    synchronized void startDiagReceiver(){
        currentProgressValue = 0;
        if (diagInstallReceiver!= null) getActivity().unregisterReceiver(diagInstallReceiver);
        diagInstallReceiver = new BroadcastReceiver() {
            private boolean iniSent=false;
            @Override
            public void onReceive(final Context ctx, final Intent intent) {
                Logger.debug("PairingFragment", "Diag installer Receiver action received:"+intent.getAction(), new Object[0]);
            }
        };

        IntentFilter filter = new IntentFilter();

        getActivity().registerReceiver(diagInstallReceiver,filter);

        Logger.debug("PairingFragment", "DiagInstaller Receiver registered", new Object[0]);
    }

    /**
     * Retry counters: up to 10 extra discoveries when no device matches and up to 4 extra bond
     * attempts; both are reset in goForwardProcedure before discovery starts.
     */
    private int discoveryAttempts = 0;
    private int pairingAttempts = 0;
    /**
     * Set once a BOND_BONDING event is seen, so a later BOND_NONE counts as a failed bond rather
     * than the state before bonding began.
     */
    private boolean bondingStarted=false;

    /**
     * Picks the first found device that matches an OBD contract and starts pairing it, returning
     * at once; does nothing after an abort. If none matches, discovery is retried until the
     * attempt limit, then the error screen shows the not found message.
     */
    private void analyzeFoundDevices(){
        if (aborted) return;

        for (BluetoothDevice d : devicesFound) {
            Logger.debug("Analyzing device:" + d.getName());
            if (d!= null){
                // Only devices whose name contains one of the two fixed markers are matched
                // against contracts.
                if (d.getName() != null && (d.getName().indexOf("Cobra 1070") >=0 || d.getName().indexOf("1070_") >=0)){
                    User user = appLib.getServerLib().getUser();
                    if (user == null) continue;
                    int size = user.getNumOfContracts();

                    // check all contracts associated to user, looking for a serial number matching the device name
                    for (int i = 0; i < size; i++) {
                        Contract c = user.getContract(i);
                        // Contracts without a pin code are skipped, so only contracts with a pin
                        // can select a device.
                        if (c.pinCode==null || c.pinCode.length()==0  ){
                            Logger.debug("Ignore contract["+i+"] "+c.contractId+" beacuse is not an OBD one.");
                            continue;
                        }

                        String serial = c.serialNumber;
                        // Serials longer than 11 characters are cut to 11 and prefixed, so
                        // "123456789012345" becomes "1070_12345678901", and the device name must
                        // equal this exactly. Shorter serials are compared unchanged, and a null
                        // serial matches any device name.
                        if (serial!= null && serial.length() > 11) serial = "1070_"+serial.substring(0, 11);

                        if (serial != null && !d.getName().equals(serial)){
                            Logger.debug("PairingFragment", "Ignore OBD device " + d.getName()+" because user associated SN should be "+serial, new Object[0]);
                            continue;
                        }

                        // The matching contract's index is saved as the current contract index
                        // before pairing starts.
                        Prefs.getAppPrefs().setCurrrentContractIndex(i).save();
                        Logger.debug("Set current contract index to " + i + ", associated to OBD device " + serial);

                        selectedDevice = d;
                        final BluetoothDevice mDevice=d;
                        if (Logger.LOG_ENABLED) Logger.setLogParam("serialnumber", mDevice.getName());
                        startPairing(mDevice);

                        return;
                    }
                }
            }
        }

        // The retry happens from the finish broadcast, so each retry runs one more full discovery
        // and comes back here.
        if (discoveryAttempts < 10) {
            discoveryAttempts++;
            startDiscovery();
        }else {
            try {
                if (Logger.LOG_ENABLED)
                    Logger.setLogParam("serialnumber", getCurrentContract().deviceId);

            }catch (Exception e){
                Logger.error("MCC", e, "Error", new Object[0]);
            }

            pairingErrorCode = ERROR_CODE_NOT_FOUND;
            activateScreen(STEP_CONNECTION_ERROR_SCREEN);
        }

    }

    /**
     * Starts bonding with a device and registers the bond-state receiver once; the null check
     * keeps retries from registering a second receiver. Retries are started from the receiver on a
     * new thread and pass through here again.
     */
    private void startPairing(BluetoothDevice d){
        Logger.debug("PairingFragment", "Device bond state:" + d.getBondState(), new Object[0]);
        bondingStarted=false;
        d.getBondState();
        final BluetoothDevice device = d;

        if (pairingReceiver == null){
            pairingReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context ctx, Intent intent) {
                    // A missing bond-state extra is read as 0.
                    int bs = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
                    final BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Logger.debug("PairingReceiver", "pairing receiver! bond state:" + bs + " for device:" + d.getName() + " (" + d.getAddress() + ")", new Object[0]);

                    if (d.getAddress().equals(selectedDevice.getAddress()) == false) {
                        Logger.debug("PairingReceiver", "Ignoring bond state for device " + d.getName() + " (" + d.getAddress() + ")", new Object[0]);

                        return;
                    }
                    // A bond that drops to BOND_NONE after bonding started is retried while fewer
                    // than 4 retries have run. With the first attempt that allows 5 createBond
                    // calls; the fifth failure unregisters the receiver and shows the connection
                    // failed error.
                    if (bs == BluetoothDevice.BOND_NONE && bondingStarted==true) {
                        if (pairingAttempts < 4) {
                            pairingAttempts++;
                            new Thread() {
                                public void run() {
                                    startPairing(d);
                                }
                            }.start();
                        }else{
                            if (pairingReceiver != null) getActivity().unregisterReceiver(pairingReceiver);
                            pairingReceiver = null;
                            pairingErrorCode = ERROR_CODE_CONNECTION_FAILED;
                            activateScreen(STEP_CONNECTION_ERROR_SCREEN);
                        }
                        return;
                    } else if (bs != BluetoothDevice.BOND_BONDED) {
                        if (bs == BluetoothDevice.BOND_BONDING) bondingStarted = true;

                        return;
                    }

                    // Bonded: the receiver is removed first so later bond events cannot trigger a
                    // second registration, then the device and pin are stored and contracts are
                    // reloaded.
                    try {

                        if (pairingReceiver != null)
                            getActivity().unregisterReceiver(pairingReceiver);
                        pairingReceiver = null;
                        selectedDevice = d;
                        registerDevice(d, getCurrentContract().pinCode);
                        reloadContractAfterActivation();
                    } catch (Exception e) {
                        Logger.error("MCC", e, "Error", new Object[0]);
                    }
                }

            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            getActivity().registerReceiver(pairingReceiver, filter);
        }

        // The device object is looked up again on the local adapter by address before bonding.
        final BluetoothDevice device_ = btAdapter.getRemoteDevice(device.getAddress());

        try {
            // createBond is a public method from KitKat; earlier versions call it through
            // reflection, and its Boolean result is only printed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                device_.createBond();
            } else {
                // createBond is not public before KitKat
                Method m =device_.getClass().getMethod("createBond", (Class[]) null);
                Boolean b = (Boolean)m.invoke(device_, (Object[]) null);

                System.out.println("bond result:" + b);
            }
        }catch (Exception e){
            Logger.error("MCC", e, "Error", new Object[0]);}
    }


    private void activateScreen(int screen) {
        activateScreen(screen, false);
    }

    private boolean firstLaunch = true;

    /**
     * Switches to a screen and runs its setup. An unchanged screen is ignored unless forceRefresh
     * is set; then the setup runs again without flipping, which is how a new instruction page is
     * drawn on the second screen.
     */
    private void activateScreen(int screen, boolean forceRefresh) {

        if (currentScreen == screen  && !forceRefresh) {

            return;
        }

        boolean forwardDirection = currentScreen != screen;
        currentScreen = screen;

        if (forwardDirection == true || firstLaunch ==true) {
            viewFlipper.setDisplayedChild(currentScreen);
        }
        firstLaunch = false;

        switch (screen) {
            case STEP_FIRST_SCREEN:
                startOBDLibraries();
                break;
            case STEP_SECOND_SCREEN:
                // Resources are found by name from subStep: for subStep 3 the string
                // "pairing_res13" holds the name of the drawable to show, and the title and text
                // use "pair_proc_title_13" and "pair_proc_text_13".
                String text = getString(getResources().getIdentifier("pairing_res1" + subStep, "string", getActivity().getPackageName()));
                String drawableName = text;
                int drawableId = getResources().getIdentifier(drawableName, "drawable", getActivity().getPackageName());
                Drawable draw = getResources().getDrawable(drawableId);
                ivStep.setImageDrawable(draw);
                txtTitle.setText(getResources().getIdentifier("pair_proc_title_1" + subStep, "string", getActivity().getPackageName()));

                String messText  = Utils.getString(getActivity(),"pair_proc_text_1" + subStep);
                txtMessage.setText(messText);
                txtMessage.requestLayout();
                txtMessage.postInvalidate();
                // Presets the not found error so a failure before any progress report shows that
                // message, clears the diagnosis code and starts the diagnosis receiver.
                pairingErrorCode = ERROR_CODE_NOT_FOUND;
                diagErrorCode=0;
                startDiagReceiver();
                break;
            case STEP_CHECK_CONNECTION_SCREEN:
                break;
            // On success no more pairing or diagnosis events are wanted, so both receivers are
            // removed.
            case STEP_EVERYTHING_OK_SCREEN:
                stopDiagReceiver();
                if (pairingReceiver != null && getActivity() != null) {

                    getActivity().unregisterReceiver(pairingReceiver);
                    pairingReceiver = null;
                }

                break;
            case STEP_CONNECTION_ERROR_SCREEN:
                // When logging is enabled the log is uploaded on a background thread so the error
                // screen is not delayed.
                new Thread(){
                    public void run() {

                        try {

                            if (Logger.LOG_ENABLED) {
                                Logger.sendLog();
                            }
                        }catch (Exception e){
                            Logger.error("MCC", e, "Error", new Object[0]);}
                    }
                }.start();

                stopDiagReceiver();
                if (pairingReceiver != null && getActivity() != null) {
                    getActivity().unregisterReceiver(pairingReceiver);
                    pairingReceiver = null;
                }

                if (txtErrorCode!=null){
                    switch (pairingErrorCode){
                    case ERROR_CODE_NOT_FOUND: txtErrorCode.setText(getString(R.string.pairing_error1)); break;
                    case ERROR_CODE_CONNECTION_FAILED: txtErrorCode.setText(getString(R.string.pairing_error2)); break;
                    // The diagnosis failure message includes diagErrorCode in decimal, so an
                    // errorBundle of 0x110 shows 272.
                    case ERROR_CODE_DIAG_FAILED: txtErrorCode.setText(getString(R.string.pairing_error3,""+diagErrorCode)); break;
                    case ERROR_CODE_ACTIVATION_FAILED: txtErrorCode.setText(getString(R.string.pairing_error4)); break;
                    default: txtErrorCode.setText("");
                    }
                }


                break;
                case STEP_BLUETOOTH_ERROR_SCREEN:


                break;
                case STEP_GPS_ERROR_SCREEN:


                break;
        }


    }

    /**
     * Requires Bluetooth and then GPS to be enabled, showing the matching error screen otherwise.
     * A discovery already in progress is cancelled and the wizard returns to the first screen
     * instead of starting another. Otherwise it shows the checking screen, replaces the discovery
     * receiver and starts a fresh discovery.
     */
    private void startDiscovery(){
        if (!btAdapter.isEnabled()) {
            // Bluetooth is disabled
            activateScreen(STEP_BLUETOOTH_ERROR_SCREEN);
            return;
        }

        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        boolean statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (statusOfGPS==false) {

            activateScreen(STEP_GPS_ERROR_SCREEN);
            return;
        }

        if (btAdapter.isDiscovering()) {
            btAdapter.cancelDiscovery();
            activateScreen(STEP_FIRST_SCREEN);
            return;
        }


        activateScreen(STEP_CHECK_CONNECTION_SCREEN);
        if (discoveryReceiver != null) {
            getActivity().unregisterReceiver(discoveryReceiver);
            discoveryReceiver = null;
        }

        discoveryReceiver = new BroadcastReceiver() {
            public void onReceive(final Context ctx, final Intent intent) {
                String action = intent.getAction();
                Logger.debug("PairingFragment", "reveived action notification:" + action, new Object[0]);
                // On finish the receiver removes itself before analyzing, because
                // analyzeFoundDevices may call startDiscovery, which registers a new one.
                if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                    Logger.debug("PairingFragment", "Discovery finished", new Object[0]);
                    getActivity().unregisterReceiver(discoveryReceiver);
                    discoveryReceiver = null;
                    analyzeFoundDevices();
                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    Logger.debug("PairingFragment", "discovery started", new Object[0]);

                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // When discovery finds a device, get the BluetoothDevice object from the Intent
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    Logger.debug("PairingFragment", "device found:" + device.getName() + ", address:" + device.getAddress(), new Object[0]);
                    devicesFound.add(device);
                }
            }
        };
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);


        getActivity().registerReceiver(discoveryReceiver, filter);
        // The list is cleared only after the receiver is registered and before discovery starts,
        // so it holds only devices from this run.
        devicesFound.clear();
        Logger.debug("PairingFragment", "starting Discovery...", new Object[0]);
        btAdapter.startDiscovery();
    }

    /**
     * Steps back one instruction page and redraws it; from the first page, 2, it returns to the
     * intro screen.
     */
    private void goBackProcedure(){
        if (subStep>2){
            subStep--;
            activateScreen(currentScreen, true);
        }else{
            activateScreen(STEP_FIRST_SCREEN);
        }
    }

    /**
     * Steps forward through pages 2 to 7; starting from page 2, five presses reach page 7 and the
     * sixth resets both retry counters and starts discovery.
     */
    private void goForwardProcedure(){
        if (subStep<7){
            subStep++;
            activateScreen(currentScreen, true);
        }else{
            discoveryAttempts=0;
            pairingAttempts=0;
            startDiscovery();
        }
    }

    /**
     * Saves the paired device as "name\naddress" under defaultDongle, and its pin both under
     * pinCode and under a key prefixed with the device address. It writes nothing when the
     * fragment is not resumed or is detached.
     */
    private void registerDevice(BluetoothDevice device,String pinCode){
        Logger.debug("PairingFragment", "Registering default device:" + device.getAddress(), new Object[0]);
        if (isResumed() == false || getActivity() ==null) return;
        Prefs prefs = Prefs.getAppPrefs();

        prefs.edit().putString("defaultDongle", device.getName() + "\n" + device.getAddress());
        prefs.edit().putString("pinCode", pinCode);
        prefs.edit().putString(device.getAddress() + "_pinCode", pinCode);

        prefs.edit().commit();
    }

    /**
     * Shows diagnosis progress and the message for the stage in val; values without a case only
     * move the bar. Some stages set pairingErrorCode to the failure that applies if the process
     * stops there, and stage 90 clears it. Calls while not resumed are ignored.
     */
    public void updateDiagnosisView(int val, final int errorBundle, Object installerStatusObj){
        if (isResumed() == false) return;
        diagProgressBar.setProgress(val);
        switch (val){
            case 10: {
                txtDiagProgressMessage.setText(getString(R.string.pairing_msg10));
                pairingErrorCode = ERROR_CODE_NOT_FOUND;
            }
            break;
            case 20: txtDiagProgressMessage.setText(getString(R.string.pairing_msg20)); break;
            case 25: {
                txtDiagProgressMessage.setText(getString(R.string.pairing_msg25));
                pairingErrorCode = ERROR_CODE_CONNECTION_FAILED;
            }
            break;
            case 30: txtDiagProgressMessage.setText(getString(R.string.pairing_msg30)); break;
            case 40: txtDiagProgressMessage.setText(getString(R.string.pairing_msg40)); break;
            case 50: {
                txtDiagProgressMessage.setText(getString(R.string.pairing_msg50));
                pairingErrorCode = ERROR_CODE_DIAG_FAILED;
            }
            break;
            case 55: txtDiagProgressMessage.setText(getString(R.string.pairing_msg55)); break;
            case 60: {
                String errorMessage ="";


                // Only the first matching flag group picks the message, checked in this order. An
                // errorBundle of 0x104 has no 0x10, 0x20, 0x1000 or 0x2000 bit, so 0x4 selects the
                // GPS message even though 0x100 is also set.
                if ((errorBundle & 0x10)>0 || (errorBundle & 0x20)>0) errorMessage = getString(R.string.diag_er);
                else if ((errorBundle & 0x1000)>0 || (errorBundle & 0x2000)>0) errorMessage = getString(R.string.diag_vin);
                else  if ((errorBundle & 0x4) >0) errorMessage = getString(R.string.diag_gps);
                else if ((errorBundle & 0x100) >0) errorMessage = getString(R.string.diag_engine_on);

                txtDiagProgressMessage.setText(getString(R.string.pairing_msg60,""+errorMessage));
                this.diagErrorCode = errorBundle;
            }

            break;
            case 70: txtDiagProgressMessage.setText(getString(R.string.pairing_msg70)); break;
            case 80: {
                txtDiagProgressMessage.setText(getString(R.string.pairing_msg80));
                pairingErrorCode = ERROR_CODE_ACTIVATION_FAILED;
            }
            break;
            case 90: {
                txtDiagProgressMessage.setText(getString(R.string.pairing_msg90));
                pairingErrorCode = 0;
            }
            break;
            case 100: {
                txtDiagProgressMessage.setText(getString(R.string.pairing_msg100));
            }
            break;

        }

    }



    /**
     * Saves acceptance, then opens the first screen, or the Bluetooth or GPS error screen when
     * either is disabled, and hides the terms overlay.
     */
    public void termsAccepted() {
        Prefs.getAppPrefs().setBoolean("obd_terms_accepted", true).save();

        int screen = STEP_FIRST_SCREEN;

        boolean isBlueToothEnabled = btAdapter.isEnabled();
        if (!isBlueToothEnabled) {
            Logger.debug("PairingFragment", "Bluetooth not enabled", new Object[0]);
            screen = STEP_BLUETOOTH_ERROR_SCREEN;
        }else {
            LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            boolean statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (statusOfGPS==false) {
                screen = STEP_GPS_ERROR_SCREEN;
            }
        }

        activateScreen(screen);
        rootView.findViewById(R.id.obd_termsLayout).setVisibility(View.INVISIBLE);


    }

    /**
     * Ignored while the fragment is not resumed or is being removed; otherwise the host, which
     * must be an OBDWizardActivity, closes the wizard.
     */
    public void abortProcedure() {
        if (isResumed() == false || isRemoving() == true) return;
        ((OBDWizardActivity)getActivity()).exitWizard(null);
    }

    /**
     * Refusing the terms leaves the wizard the same way as an abort.
     */
    public void refuseTerms() {
        abortProcedure();
    }
}
