/*
 * Hosts the main screen: a toolbar, a left drawer that lists the user's contracts and the menu of
 * enabled modules, a right drawer that other code can fill, and an area for the main fragment.
 * initViews builds the toolbar and the contract list, calls buildLeftMenuDrawer, which in turn
 * calls buildMenuEntries, and then loads the first configured module's fragment once. Picking a
 * car row or an analytic contract row saves the selected indices in Prefs and on the server
 * library, rebuilds the drawer and reloads the main fragment, unless the contract is under theft.
 * Theft mode covers the content with an overlay and polls the server on a Timer, which onStop
 * cancels and onResume starts again. A local broadcast keeps the unread messages badge up to date.
 */
package com.tordefen.mobile.navigationmodule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tordefen.googleapprate.AppRate;
import com.tordefen.googleapprate.OnClickButtonListener;
import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraApp;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.DrawerLayoutManager;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.NavigationActivity;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.AnalyticContract;
import com.tordefen.mobile.cobraserverlibrary.models.CarAsset;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements both the drawer manager and the navigation host, so modules can open, close and fill
 * the right drawer through the interface methods near the end of the class.
 */
public class MainActivity extends CobraBaseActivity implements DrawerLayoutManager, NavigationActivity {
    CobraApp appInstance;

    /**
     * Unread messages badge, found in initViews and shown or hidden by the broadcast receiver
     * below.
     */
    FrameLayout notificationBadge;

    TextView smsCounter;

    /**
     * Set by buildMenuEntries when any menu item carries a showSMSCount extra set to true; the
     * drawer listener refreshes the SMS counter only while this is true.
     */
    private boolean hasSMSCount = false;

    Toolbar navigation_toolbar;

    View statusbarbg;

    DrawerLayout drawerLayout;

    ListView menuList;

    LinearLayout carListContainer;

    ScrollView carListScrollView;

    ViewGroup leftmenuContainer;

    FrameLayout right_drawer;

    View left_drawer;

    Button btShowMenu;

    Button btCurrentCar;

    TextView ivCarIcon;

    ImageView ivCarIconImage;

    MenuAdapter menuAdapter;

    /**
     * Makes initViews commit the initial module fragment only once; contractSelected and
     * carSelected replace that fragment whatever this flag holds.
     */
    boolean fragmentCreated = false;

    /**
     * Holds the result of the last checkTheftModeActive call, so onResume knows whether to start
     * polling again after onStop cancelled the timer.
     */
    private boolean isUnderTheft = false;
    /**
     * Polling timer for theft mode; null whenever no polling is running, which is what
     * startTheftCheckTimer tests before creating one.
     */
    private Timer theftCheckTimer;
    /**
     * Kept so the overlay added to content_frame can be removed again once the contract is no
     * longer under theft.
     */
    private View theftOverlay;


    /**
     * Reads the messages extra of a message_read broadcast, defaulting to 0. A count of 0 or less
     * hides the badge with INVISIBLE, which keeps its layout space; a positive count such as 3
     * shows the badge with the text 3. Both views are null-checked because findViewById returns
     * null when the layout lacks them.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            smsCounter = findViewById(R.id.tv_counter);
            int count = intent.getIntExtra("messages", 0);
            if (count <= 0) {
                //hide badge
                if (notificationBadge != null) {
                    notificationBadge.setVisibility(View.INVISIBLE);
                }
            } else if (notificationBadge != null && smsCounter != null) {
                notificationBadge.setVisibility(View.VISIBLE);
                smsCounter.setText(Integer.toString(count));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered only in onDestroy, so the badge keeps updating while
        // the activity is stopped in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("message_read"));
        initRateDialog();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void initRateDialog() {
        // Sets the conditions and buttons of the rating prompt, with a Later button and no Never
        // button, and starts monitoring before the condition check below. Button clicks are only
        // logged with the id of the button.
        AppRate.with(this)
                .setInstallDays(7)
                .setLaunchTimes(1)
                .setRemindInterval(120)
                .setShowLaterButton(true)
                .setDebug(false)
                .setShowNeverButton(false)
                .setOnClickButtonListener(new OnClickButtonListener() {
                    @Override
                    public void onClickButton(int which) {
                        Log.d(MainActivity.class.getName(), Integer.toString(which));
                    }
                })
                .monitor();

        // Show a dialog if meets conditions
        AppRate.showRateDialogIfMeetsConditions(this);

    }

    /**
     * Builds the whole screen. The bound view fields such as navigation_toolbar, drawerLayout,
     * carListContainer and btCurrentCar are used without null checks, so they must be set before
     * this runs.
     */
    void initViews() {

        // The status bar background is only made visible from Lollipop (API 21) on; on older
        // versions its visibility is left as the layout sets it.
        if (statusbarbg != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                statusbarbg.setVisibility(View.VISIBLE);
            }
        }

        notificationBadge = findViewById(R.id.notication_badge);
        smsCounter = findViewById(R.id.tv_counter);

        // The home icon and the title are turned off, so the toolbar shows only the custom back
        // button, the message bell and the logo views.
        setSupportActionBar(navigation_toolbar);
        navigation_toolbar.setBackgroundColor(appConfig().getDefaultBgColor());
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setTitle(null);

        Button backButton = findViewById(R.id.navigationtoolbar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button works as a toggle for the left drawer rather than as navigation
                // back.
                if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                } else
                    drawerLayout.openDrawer(Gravity.LEFT);
            }
        });
        appLib.applyAppIconFontToTextView(backButton);

        Button messageButton = findViewById(R.id.message_bell);

        // The bell is optional in the layout; when present it toggles the right drawer in the same
        // way the back button toggles the left one.
        if (messageButton != null) {
            messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.debug("clicked messages icon!");
                    if (isRightDrawerOpened()) {
                        closeRightDrawer();
                    } else
                        openRightDrawer();
                }
            });
            appLib.applyAppIconFontToTextView(messageButton);
        }

        ImageView logo = findViewById(R.id.navigationtoolbar_logo);
        ImageView customlogo = findViewById(R.id.navigationtoolbar_logo_custom);

        // Only one logo is shown. With useAppLogoIcon the default logo is hidden and the custom
        // view shows getAppLogoIcon; otherwise the default logo shows getAppLogo and the custom
        // view keeps the visibility set by the layout.
        if (logo != null && customlogo != null) {
            if (appConfig().useAppLogoIcon) {
                logo.setVisibility(View.GONE);
                customlogo.setVisibility(View.VISIBLE);

                customlogo.setImageBitmap(appConfig().getAppLogoIcon());
                customlogo.setAdjustViewBounds(true);
            } else {
                logo.setImageBitmap(appConfig().getAppLogo());
                logo.setAdjustViewBounds(true);
            }
        }

        // Without a current contract the app is restarted and nothing else is built: no contract
        // list, no menu and no main fragment.
        if (getCurrentContract() == null) {
            Logger.debug("MainActivity, contract is null");
            restartApp(this + "", "contract null");
            return;
        }

        User user = appLib.getServerLib().getUser();
        if (user != null) {
            int num = user.getNumOfContracts();
            Logger.debug("current user has " + num + " contacts");

            if (num > 0) {
                // Cleared first, so calling initViews again does not duplicate the rows.
                carListContainer.removeAllViews();
                for (int i = 0; i < num; i++) {
                    // Each contract i gets one car row tagged with the plain index i, followed by
                    // one row for each of its analytic contracts.
                    View car_item_view = getLayoutInflater().inflate(R.layout.car_item_layout, null);

                    TextView car_icon = car_item_view.findViewById(R.id.contracts_car_icon);
                    ImageView car_icon_img = car_item_view.findViewById(R.id.contracts_car_icon_image);

                    TextView car_text_view = car_item_view.findViewById(R.id.contracts_car_name);
                    TextView car_plate_view = car_item_view.findViewById(R.id.contracts_car_plate);

                    Contract contract = user.getContract(i);
                    // Custom car icons are drawable resources looked up by a name that
                    // Utils.getCarFileName derives from the asset model; otherwise a glyph from
                    // the app icon font is used and the image view is hidden.
                    if (appConfig().useCustomCarIcons) {
                        car_icon.setVisibility(View.GONE);
                        String icon = Utils.getCarFileName(contract.asset.model);
                        int resId = getResources().getIdentifier(icon, "drawable", getPackageName());
                        car_icon_img.setImageResource(resId);

                    } else {
                        car_icon.setTypeface(appLib.getAppIconsFont());
                        car_icon.setText("d");
                        car_icon_img.setVisibility(View.GONE);
                    }

                    // The plate text defaults to an empty string when the asset has no plate
                    // number.
                    String car_plate = "";
                    car_item_view.setTag(i);

                    if (contract.asset.plateNumber != null)
                        car_plate = contract.asset.plateNumber;

                    String car_model = contract.asset.maker + " " + contract.asset.model;


                    //TMAX CUSTOMIZATION
                    if (appConfig().appType == AppConfiguration.APP_TYPE_BIKE && appConfig().appName.indexOf("TMAX") >= 0) {
                        car_model = "My TMAX";
                    } else {
                        car_model = contract.asset.maker + " " + contract.asset.model;
                    }

                    // Appends the description of the analytic contract at the stored index, e.g.
                    // plate AB123 and description Fleet give AB123 - Fleet, and copies that stored
                    // index to the server library. Any exception, such as an index out of range,
                    // is swallowed and leaves the plate without the suffix.
                    try {
                        if (contract.analyticContracts != null && contract.analyticContracts.size() > 0) {
                            CobraServerLibrary.getInstance().currentAnalyticContractIndex = Prefs.getAppPrefs().getCurrentAnalyticContractIndex();
                            car_plate += " - " + contract.analyticContracts.
                                    get(Prefs.getAppPrefs().getCurrentAnalyticContractIndex()).description;

                        }
                    } catch (Exception ex) {
                        // Do nothing
                    }
                    car_text_view.setText(car_model);
                    car_plate_view.setText(car_plate);
                    car_item_view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            carSelected(v);
                        }
                    });
                    carListContainer.addView(car_item_view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    // Analytic contract rows follow their car row directly, so the list reads as
                    // each car followed by its contracts.
                    ArrayList<AnalyticContract> analyticContracts = contract.analyticContracts;
                    if (analyticContracts != null) {
                        if (!analyticContracts.isEmpty()) {
                            for (int j = 0; j < analyticContracts.size(); j++) {
                                View sub_item_view = getLayoutInflater().inflate(R.layout.analytic_contract_item, null);
                                TextView tv_contract_name = sub_item_view.findViewById(R.id.contract_name);

                                TextView icon = sub_item_view.findViewById(R.id.contract_item_icon);
                                icon.setTypeface(appLib.getAppIconsFont());
                                icon.setText("R");

                                tv_contract_name.setText(analyticContracts.get(j).description);
                                // tag encodes contract index * 100 + analytic contract index
                                sub_item_view.setTag(i * 100 + j);
                                sub_item_view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        contractSelected(v);
                                    }
                                });
                                carListContainer.addView(sub_item_view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            }
                        }
                    }

                }

                //update arrow icon color
                TextDrawable arrowDrawable = new TextDrawable(this);
                // The arrow on the current car button is an icon-font glyph drawn as a 24 dp text
                // drawable in the primary text color.
                arrowDrawable.setText("z");
                arrowDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
                arrowDrawable.setTextColor(appConfig().getPrimaryTextColor());
                arrowDrawable.setTypeface(appLib.getAppIconsFont());
                btCurrentCar.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowDrawable, null);
                btCurrentCar.setTextColor(appConfig().getPrimaryColor());
                // Tapping the current car button shows or hides the contract list.
                btCurrentCar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleCarList();
                    }
                });
            }
        }

        // Fills the drawer header, the menu and the drawer listener for the current contract.
        buildLeftMenuDrawer();

        Logger.debug("fragment created:" + fragmentCreated);

        if (!fragmentCreated) {
            try {
                //create the initial fragment from the first configured module
                String itemName = (String) appConfig().getAvailableModules().get(0);
                Fragment fragment = appLib.getModuleWithName(itemName).getFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.mainFragment, fragment, "mainFragment");
                transaction.commit();
                fragmentCreated = true;
            } catch (Exception e1) {
                Logger.debug("Error creating main fragment:", e1);
            }
        }

        // Switches the screen into theft mode or back to normal for the current contract.
        if (checkTheftModeActive()) {
        }
    }

    /**
     * Uses the current contract's isUnderTheft flag to decide whether the theft overlay is shown,
     * and returns that decision. Under theft it inflates theft_mode_layout over content_frame,
     * hides the top bar (or the toolbar when there is no top bar), fills in the theft details and
     * starts polling. Otherwise it shows both bars again, unlocks the drawer, removes any earlier
     * overlay and stops polling, so it can run after every contract switch.
     */
    private boolean checkTheftModeActive() {

        Contract currentContract = getCurrentContract();

        View topBarContainer = findViewById(R.id.topBarContainer);
        View navigation_toolbar = findViewById(R.id.navigation_toolbar);

        if (currentContract != null && currentContract.isUnderTheft) {
            LinearLayout theftLayout = ((LinearLayout) getLayoutInflater().inflate(R.layout.theft_mode_layout, null));
            FrameLayout container = findViewById(R.id.content_frame);
            container.addView(theftLayout);
            theftOverlay = theftLayout;

            // The overlay has its own menu button, because the toolbar that holds the drawer
            // toggle is hidden below.
            btShowMenu = theftLayout.findViewById(R.id.btShowMenu);
            appLib.applyAppIconFontToTextView(btShowMenu);
            btShowMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleShowMenu();
                }
            });


            if (topBarContainer != null) {
                topBarContainer.setVisibility(View.GONE);
            } else if (navigation_toolbar != null) {
                navigation_toolbar.setVisibility(View.GONE);
            }


            //stolen details
            TextView date = theftLayout.findViewById(R.id.txtTheftDate);
            TextView vin = theftLayout.findViewById(R.id.txtTheftVin);
            TextView color = theftLayout.findViewById(R.id.txtTheftColor);

            // Utils.formatDate gets a fallback text to use when the date is missing, and the
            // second line falls back to an empty string when there is no plate number.
            date.setText(getString(R.string.theft_date_msg, Utils.formatDate(currentContract.theftDate, "Not available")));
            vin.setText(getString(R.string.theft_vin, currentContract.asset.plateNumber == null ? "" : currentContract.asset.plateNumber));
            color.setText(getString(R.string.theft_color, currentContract.asset.color));

            //nothing more from here, we now go to theft mode
            startTheftCheckTimer();
            isUnderTheft = true;
            return true;
        } else {

            if (topBarContainer != null) {
                topBarContainer.setVisibility(View.VISIBLE);
            }
            if (navigation_toolbar != null) {
                navigation_toolbar.setVisibility(View.VISIBLE);
            }

            // Unlocks the drawer in case it was locked while in theft mode.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            if (theftOverlay != null) {
                ((FrameLayout) findViewById(R.id.content_frame)).removeView(theftOverlay);
                theftOverlay = null;
            }
            // Stops polling, since the contract now on screen is not under theft.
            if (theftCheckTimer != null) {
                theftCheckTimer.cancel();
                theftCheckTimer = null;
            }
            isUnderTheft = false;
            return false;
        }
    }

    /**
     * Starts at most one polling timer: while one exists the null check skips creating another.
     * The first check runs 30 s after scheduling and then every 30 s (30 * 1000 ms). Each run
     * reloads the user's contracts from the server and restarts the app when the current contract
     * is no longer under theft; a network error is logged and the check then reads the contract
     * data already held.
     */
    public void startTheftCheckTimer() {
        Logger.debug("Check if need to start theft check timer");
        if (theftCheckTimer == null) {
            theftCheckTimer = new Timer("CheckTheft");
            theftCheckTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Logger.debug("Checking theft mode still active...");
                    try {
                        appLib.getServerLib().loadUserContracts(true, true);
                    } catch (CobraNetworkException e) {
                        Logger.error("MCC", e, "Error");
                    }
                    Contract currentContract = getCurrentContract();
                    if (currentContract != null) {
                        if (!currentContract.isUnderTheft) {
                            //start normal!
                            Logger.debug("No more in theft, restart app");
                            // Here this is the anonymous TimerTask, so its string is what gets
                            // passed, not the activity's.
                            restartApp(this + "", "is under theft finished");
                        } else {
                            Logger.debug("Still in theft...");
                        }
                    }
                }
            }, 30 * 1000, 30 * 1000);
            Logger.debug("Theft check timer started");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isUnderTheft) {
            startTheftCheckTimer();
        }
    }

    @Override
    protected void onStop() {
        // A cancelled java.util.Timer cannot be scheduled again, so the field is cleared; onResume
        // then creates a new timer if the contract is still under theft.
        if (theftCheckTimer != null) {
            theftCheckTimer.cancel();
            theftCheckTimer = null;
        }
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Fades the contract list in or out over 250 ms, depending on whether it is visible now.
     */
    private void toggleCarList() {
        if (carListScrollView.getVisibility() == View.VISIBLE) {
            Animation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(250);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                // The list is hidden only after the fade ends; hiding it at once would cut the
                // fade-out short.
                public void onAnimationEnd(Animation animation) {
                    carListScrollView.setVisibility(View.INVISIBLE);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });

            carListScrollView.startAnimation(fadeOut);

            // The arrow drawable is rebuilt with the same glyph, size, color and font in both
            // branches.
            TextDrawable arrowDrawable = new TextDrawable(this);
            arrowDrawable.setText("z");
            arrowDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            arrowDrawable.setTextColor(appConfig().getPrimaryTextColor());
            arrowDrawable.setTypeface(appLib.getAppIconsFont());
            btCurrentCar.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowDrawable, null);

        } else {
            // The view is made visible before the fade starts, since the fade-in cannot be seen on
            // an invisible view.
            carListScrollView.setVisibility(View.VISIBLE);
            Animation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(250);

            carListScrollView.startAnimation(fadeIn);

            TextDrawable arrowDrawable = new TextDrawable(this);
            arrowDrawable.setText("z");
            arrowDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            arrowDrawable.setTextColor(appConfig().getPrimaryTextColor());

            arrowDrawable.setTextColor(appConfig().getPrimaryTextColor());
            arrowDrawable.setTypeface(appLib.getAppIconsFont());
            btCurrentCar.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowDrawable, null);

        }
    }

    /**
     * Fills the drawer header for the current contract: the car icon, the colors of the current
     * car button and a two-line label. It then rebuilds the menu entries and installs the drawer
     * listener. contractSelected and carSelected call it again after each switch.
     */
    void buildLeftMenuDrawer() {
        if (appConfig().useCustomCarIcons) {
            Contract contract = getCurrentContract();

            ivCarIcon.setVisibility(View.GONE);
            String icon = Utils.getCarFileName(contract.asset.model);

            int resId = getResources().getIdentifier(icon, "drawable", getPackageName());
            ivCarIconImage.setImageResource(resId);
        } else {
            ivCarIconImage.setVisibility(View.GONE);
            ivCarIcon.setTextColor(appConfig().getPrimaryColor());
            applyAppIconFontToTextView(ivCarIcon);
            ivCarIcon.setText("d");
        }

        btCurrentCar.setBackgroundColor(appConfig().getPrimaryColor());
        btCurrentCar.setTextColor(appConfig().getPrimaryTextColor());


        // Without a user or a current contract, the label, the menu and the drawer listener are
        // left as they were.
        if (appLib.getServerLib().getUser() == null) return;
        if (getCurrentContract() == null) return;
        CarAsset asset = getCurrentContract().asset;

        String carName = asset.maker + " " + asset.model;
        String carPlate = "";
        if (asset.plateNumber == null)
            carPlate = "";
        else
            carPlate = asset.plateNumber;

        //TMAX CUSTOMIZATION
        if (appConfig().appType == AppConfiguration.APP_TYPE_BIKE && appConfig().appName.indexOf("TMAX") >= 0) {
            carName = "My TMAX";
        }

        try {
            Contract contract = getCurrentContract();
            if (contract.analyticContracts != null && contract.analyticContracts.size() > 0) {
                CobraServerLibrary.getInstance().currentAnalyticContractIndex = Prefs.getAppPrefs().getCurrentAnalyticContractIndex();
                carPlate += " - " + contract.analyticContracts.
                        get(Prefs.getAppPrefs().getCurrentAnalyticContractIndex()).description;

            }
        } catch (Exception ex) {
            // Do nothing
        }

        // Example label: Maker Model on the first line and AB123 - Fleet on the second.
        String carDesc = carName + "\n" + carPlate;
        btCurrentCar.setText(carDesc);

        //build the menu entries
        buildMenuEntries();

        //drawer listener to check sms count
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                Logger.debug("drawer opened:" + drawerView);
                if (drawerView.getId() == R.id.left_drawer) {
                    if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                        drawerLayout.closeDrawer(Gravity.RIGHT);
                    }
                    if (hasSMSCount) {
                        MenuItem item = findSMSMenuItem();
                        // As in buildMenuEntries, a negative contract count is replaced by the
                        // stored sms_count preference, which defaults to -1.
                        int smsCount = getCurrentContract().SMSCountAvailable;
                        if (smsCount < 0) {                    //check if have in prefs
                            smsCount = Prefs.getAppPrefs().getInt("sms_count", -1);
                        }
                        ((TextView) item.getAccessory()).setText("" + smsCount);
                        menuAdapter.notifyDataSetChanged();
                        Logger.debug("updated sms count to:" + smsCount);
                    }
                } else if (drawerView.getId() == R.id.right_drawer) {
                    if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        drawerLayout.closeDrawer(Gravity.LEFT);
                    }
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Delegates to drawerClosed, which only acts for the left drawer.
                drawerClosed(drawerView);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                Logger.debug("drawer state changed:" + newState);
            }
        });
    }

    /**
     * Returns the first adapter item whose extras have showSMSCount set to true, or null when no
     * item has it.
     */
    private MenuItem findSMSMenuItem() {
        for (int i = 0; i < menuAdapter.getCount(); i++) {
            MenuItem item = menuAdapter.getItem(i);
            if (item.getExtras() != null && item.getExtras().getBoolean("showSMSCount", false))
                return item;
        }
        return null;
    }

    /**
     * Closing the left drawer collapses the contract list and resets the arrow, so the drawer
     * opens with the list hidden next time.
     */
    @Override
    public void drawerClosed(View view) {
        if (view.getId() == this.left_drawer.getId()) {
            carListScrollView.setVisibility(View.INVISIBLE);
            TextDrawable arrowDrawable = new TextDrawable(this);
            arrowDrawable.setText("z");
            arrowDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            arrowDrawable.setTextColor(appConfig().getPrimaryTextColor());
            arrowDrawable.setTypeface(appLib.getAppIconsFont());
            btCurrentCar.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowDrawable, null);
        }
    }

    /**
     * Builds the left menu in three steps: reorder the module names, filter each module against
     * the current contract, then collect the menu items of the modules that pass into a new
     * adapter.
     */
    void buildMenuEntries() {
        Logger.debug("build menu entries called");
        List<String> appMenuItems = appConfig().getAvailableModules();

        // SpecialModesModule is taken out of its configured place and inserted just before each
        // GeoFenceModule, so [A, SpecialModesModule, B, GeoFenceModule] becomes [A, B,
        // SpecialModesModule, GeoFenceModule]; without GeoFenceModule it is left out.
        List<String> finalMenuList = new ArrayList<>();
        for (String s : appMenuItems) {
            if (!s.equals("SpecialModesModule")) {
                if (s.equals("GeoFenceModule")) {
                    //add SpecialModes before
                    finalMenuList.add("SpecialModesModule");
                }
                finalMenuList.add(s);
            }
        }

        // Reset before the loop, so it reflects only the items built in this call.
        hasSMSCount = false;
        ArrayList<MenuItem> finalItems = new ArrayList<>();
        // When the customer web is active, its entry comes first in the menu.
        if (appConfig().customerWebActive)
            finalItems.add(getWebMenuItem());
        for (String name : finalMenuList) {
            try {
                CobraUIModule module = appLib.getModuleWithName(name);

                // Each of the three checks passes when the module returns null or an empty array,
                // or when at least one entry matches: the contract type stored in Prefs, the
                // current contract's device type, or a privilege the current contract holds. A
                // module that fails any check is skipped with continue.
                if (module.allowedContractsType() != null && module.allowedContractsType().length > 0) {
                    boolean allowed = false;
                    for (CobraServerLibrary.CONTRACT_TYPE type : module.allowedContractsType()) {
                        if (type.equals(Prefs.getAppPrefs().getContractType())) {
                            allowed = true;
                            break;
                        }
                    }
                    if (!allowed) continue;
                }
                if (module.allowedDevicesType() != null && module.allowedDevicesType().length > 0) {
                    boolean allowed = false;
                    for (CobraServerLibrary.DEVICETYPE type : module.allowedDevicesType()) {
                        if (type.equals(getCurrentContract().getDeviceType())) {
                            allowed = true;
                            break;
                        }
                    }
                    if (!allowed) continue;
                }

                if (module.requestedPrivileges() != null && module.requestedPrivileges().length > 0) {
                    boolean allowed = false;
                    for (CobraServerLibrary.APP_PRIVILEGE pri : module.requestedPrivileges()) {
                        if ((getCurrentContract().hasPrivilege(pri) == true)) {
                            allowed = true;
                            break;
                        }
                    }
                    if (!allowed) continue;
                }
                MenuItem[] items = module.getMenuItems(this);
                // A module's items are added in the order it returns them; an SMS item also gets
                // its counter text, which is set only when the contract count, or the stored
                // sms_count fallback, is zero or more.
                if (items != null && items.length != 0) {
                    for (MenuItem item : items) {
                        finalItems.add(item);
                        if (item.getExtras() != null && item.getExtras().getBoolean("showSMSCount", false)) {
                            hasSMSCount = true;
                            Contract contract = getCurrentContract();
                            if (contract != null) {
                                int smsCount = contract.SMSCountAvailable;

                                if (smsCount < 0) {                    //check if have in prefs
                                    smsCount = Prefs.getAppPrefs().getInt("sms_count", -1);
                                }
                                if (smsCount >= 0)
                                    ((TextView) item.getAccessory()).setText("" + smsCount);
                            }
                        }
                    }
                }
            } catch (Exception e1) {
                // A module that throws while it is looked up or built is logged and skipped; items
                // it added before the exception stay in the list.
                Logger.error("Error fetching menu item:", e1);
            }
        }

        // Holds the built items in a fresh adapter, which findSMSMenuItem and the click handler
        // then read.
        menuAdapter = new MenuAdapter(this, 0, finalItems.toArray(new MenuItem[]{}));

        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MenuItem item = menuAdapter.getItem(position);
                Logger.debug("Clicked menu at pos:" + position + ", extras: " + item.getExtras());
                // Customer portal items open customerWebURL in whatever app handles ACTION_VIEW;
                // every other item goes to startModuleFromMenu. The left drawer is closed in both
                // cases.
                if (item.getcustomerPortal()) {
                    //open any web page
                    final String url = appConfig().customerWebURL;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                } else {
                    startModuleFromMenu(item);
                }
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
        });
    }

    /**
     * Shows the number of available SMS in an info dialog instead of opening a module. The count
     * comes from the contract, or from the sms_count preference when the contract holds a negative
     * value; when both are negative, only a log line is written.
     */
    void handleSMSCount(MenuItem menuItem) {
        Logger.debug("contains extra smsCount:");
        Contract contract = getCurrentContract();
        if (contract != null) {
            int smsCount = contract.SMSCountAvailable;
            if (smsCount < 0) {                    //check if have in prefs
                smsCount = Prefs.getAppPrefs().getInt("sms_count", -1);
            }
            if (smsCount >= 0) {
                ((TextView) menuItem.getAccessory()).setText("" + smsCount);
                menuAdapter.notifyDataSetChanged();
                Logger.debug("updated sms count to:" + getCurrentContract().SMSCountAvailable);
                String alertm = getString(R.string.available_sms_info, smsCount);

                CobraDialogFragment dialog = CobraDialogFragment.build(null, 0, getString(R.string.info),
                        alertm, true, false, false, 0, getString(R.string.bt_ok), null, null);

                dialog.show(getSupportFragmentManager(), "sms_dialog");
            } else
                Logger.debug("SMSCount: " + contract.SMSCountAvailable);
        } else
            Logger.debug("contract null");
    }

    /**
     * Items flagged with showSMSCount go to handleSMSCount and never start an activity. Other
     * items start their module's activity class with the item's extras passed on. A module without
     * an activity class does nothing, and lookup errors are logged.
     */
    void startModuleFromMenu(MenuItem menuItem) {

        if (menuItem.getExtras() != null && menuItem.getExtras().getBoolean("showSMSCount", false)) {
            handleSMSCount(menuItem);
            return;
        }

        String itemName = menuItem.getModuleName();
        try {
            CobraUIModule module = appLib.getModuleWithName(itemName);
            Class activityClazz = module.getActivityClass();
            if (activityClazz != null) {
                Intent intent = new Intent(this, activityClazz);
                if (menuItem.getExtras() != null)
                    intent.putExtras(menuItem.getExtras());
                startActivity(intent);
            }
        } catch (Exception e1) {
            Logger.error("Error starting module " + itemName + " from menuItem", e1);
        }
    }

    @Override
    public boolean hasRightDrawer() {
        // Always true, so navigation code can rely on the right drawer being there.
        return true;
    }

    @Override
    public boolean isRightDrawerOpened() {
        return drawerLayout.isDrawerOpen(Gravity.RIGHT);
    }

    /**
     * Replaces whatever fragment is in right_drawer without opening the drawer.
     */
    @Override
    public void setRightDrawerContent(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.right_drawer, fragment).commit();
    }

    @Override
    public void openRightDrawer() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void closeRightDrawer() {
        drawerLayout.closeDrawer(Gravity.RIGHT);
    }

    /**
     * Opens the dialer with the contract's SOCPhone number filled in; ACTION_DIAL does not place
     * the call itself.
     */
    public void startTheftCall(View v) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + getCurrentContract().SOCPhone));
        startActivity(intent);
    }

    /**
     * Handles a tap on an analytic contract row and switches the stored selection to the contract
     * and analytic contract encoded in the row's tag. The drawer and list close first, whatever
     * the outcome.
     */
    public void contractSelected(View view) {
        Logger.debug("contractSelected");
        carListScrollView.setVisibility(View.INVISIBLE);
        drawerLayout.closeDrawer(Gravity.LEFT);

        // Example: tag 203 gives cIndex 2 and scIndex 203 - 200 = 3.
        int selIndex = (int) view.getTag();
        int cIndex = selIndex / 100;
        int scIndex = selIndex - cIndex * 100;

        int currContractIndex = Prefs.getAppPrefs().getCurrentContractIndex();
        int currSelIndex = Prefs.getAppPrefs().getCurrentAnalyticContractIndex();
        // The server library index is first set to the stored selection and is overwritten below
        // only when the selection changes.
        appLib.getServerLib().currentAnalyticContractIndex = currSelIndex;


        // Switching to another contract sets currSelIndex to -1, so the comparison below always
        // goes on to the switch. A target contract with no activationDate shows a not-activated
        // dialog and keeps the old selection.
        if (currContractIndex != cIndex) {
            currSelIndex = -1;
            User user = appLib.getServerLib().getUser();
            Contract c = user.getContract(cIndex);
            if(c.activationDate == null){
                CobraDialogFragment dialog = CobraDialogFragment.  buildAlertDialog(null, 486,
                        getString(R.string.info), getString(R.string.obd_contract_not_activated), true, getString(R.string.bt_ok));
                dialog.show(getSupportFragmentManager(), "info_dialog");
                return;
            }
        }

        Logger.debug("selIndex=" + selIndex + ", cIndex=" + cIndex + ",scIndex=" + scIndex + ", currContractIndex=" + currContractIndex +
                ", currSelIndex=" + currSelIndex);

        // Within the same contract, tapping the analytic contract that is already selected does
        // nothing. Otherwise both indices are saved, the server library is updated and the drawer
        // header and menu are rebuilt for the new selection.
        if (scIndex != currSelIndex) {
            Prefs.getAppPrefs().setCurrrentContractIndex(cIndex).save();
            Prefs.getAppPrefs().setCurrrentAnalyticContractIndex(scIndex).save();
            appLib.getServerLib().currentAnalyticContractIndex = scIndex;
            buildLeftMenuDrawer();
        } else {
            return;
        }

        // Under theft the overlay covers the content, so no new module fragment is loaded.
        if (checkTheftModeActive()) {
            Logger.debug("theft mode active...");
            return;
        }
            // Replaces the main fragment with a new one from the first configured module; unlike
            // initViews, this ignores fragmentCreated.
            try {
                //create the initial fragment from the first configured module
                String itemName = (String) appConfig().getAvailableModules().get(0);
                Fragment fragment = appLib.getModuleWithName(itemName).getFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.mainFragment, fragment, "mainFragment");
                transaction.commit();
                fragmentCreated = true;
            } catch (Exception e1) {
                Logger.debug("Error creating main fragment:", e1);
            }
    }

    /**
     * Handles a tap on a car row, whose tag is the plain contract index. Tapping the current
     * contract only closes the list and the drawer. Another contract must have an activationDate,
     * otherwise a not-activated dialog shows. If it does, it becomes current with analytic index
     * 0, and then the same theft check and fragment reload as in contractSelected follow.
     */
    public void carSelected(View view) {
        Logger.debug("selected view:" + view.getTag());
        carListScrollView.setVisibility(View.INVISIBLE);
        drawerLayout.closeDrawer(Gravity.LEFT);

        int index = (int) view.getTag();

        if (index != Prefs.getAppPrefs().getCurrentContractIndex()) {
            User user = appLib.getServerLib().getUser();
            Contract currentContract = null;
            currentContract = user.getContract(index);

                if(currentContract.activationDate == null){
                    CobraDialogFragment dialog = CobraDialogFragment.  buildAlertDialog(null, 486,
                            getString(R.string.info), getString(R.string.obd_contract_not_activated), true, getString(R.string.bt_ok));
                    dialog.show(getSupportFragmentManager(), "info_dialog");
                    return;
                }

                Prefs.getAppPrefs().setCurrrentContractIndex(index).save();
            // The analytic selection is reset to the first entry of the newly chosen contract,
            // both in Prefs and on the server library.
            Prefs.getAppPrefs().setCurrrentAnalyticContractIndex(0).save();
            appLib.getServerLib().currentAnalyticContractIndex = 0;

            buildLeftMenuDrawer();

        } else {
            return;
        }

        if (checkTheftModeActive()) {
            return;
        }
            try {
                //create the initial fragment from the first configured module
                String itemName = (String) appConfig().getAvailableModules().get(0);
                Fragment fragment = appLib.getModuleWithName(itemName).getFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.mainFragment, fragment, "mainFragment");
                transaction.commit();
                fragmentCreated = true;
            } catch (Exception e1) {
                Logger.debug("Error creating main fragment:", e1);
            }
    }

    /**
     * Used by the menu button of the theft overlay, where the toolbar toggle is hidden.
     */
    public void toggleShowMenu() {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else
            drawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * Returns null when the customer web is off; buildMenuEntries only calls this when it is on.
     * The icon is an icon-font glyph in the primary color, pushed down 1 dp by top padding, and
     * the item is flagged as customer portal so the click handler opens customerWebURL.
     */
    private MenuItem getWebMenuItem() {
        if (!appConfig().customerWebActive)
            return null;
        Context context = getBaseContext();

        TextDrawable drawable = new TextDrawable(context);
        drawable.setTypeface(CobraAppLib_.getInstance_(null).getAppIconsFont());
        drawable.setText("R");
        drawable.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());
        ImageView icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setImageDrawable(drawable);
        int px = Utils.dpToPx(1, context.getResources());
        icon.setPadding(0, px, 0, 0);

        // The label comes from the login_web_button string.
        MenuItem webMenu = new MenuItem("NoNAme", Utils.getString("login_web_button"),
                icon, null, true, true, 1);
        webMenu.setCustomerPortal(true);
        return webMenu;
    }
}
