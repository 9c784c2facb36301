/*
 * Builds the settings screen and keeps it in step with stored preferences and the server library.
 * Once views are injected it adds one notification row per contract, fills the summary rows and
 * sets up the passcode, Wi‑Fi-only, GPS notification and road-snapping switches, saving each
 * toggle as soon as it changes. Tapping a summary row opens a detail SettingFragment_ in the
 * activity's mainFrame over a darkening overlay; closing and refreshing act on that same fragment,
 * found through currentFragment or the "setting_fragment" tag. The reload button reloads contracts
 * and posts a sticky OnReloadEnds event, which this fragment receives while registered between
 * onStart and onStop.
 */
package com.tordefen.mobile.settingsmodule;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentTransaction;

import com.tordefen.mobile.appframework.AppLocale;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.shared.logger.Logger;
import com.rey.material.app.Dialog;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import de.greenrobot.event.EventBus;

@EFragment(R.layout.main_settings_fragment)
public class MainFragment extends CobraBaseFragment {
    /**
     * Request code sent with the passcode activity launch and checked again in onActivityResult,
     * so both places must use this same field.
     */
    int ACTIVITY_PASSCODE_RESULT_CODE = 10001;
    /**
     * Detail fragment currently added to mainFrame, or null; when it is null, every method that
     * needs it first looks it up by the "setting_fragment" tag.
     */
    CobraBaseFragment currentFragment;
    @ViewById
    LinearLayout gpsContainer;
    @ViewById
    LinearLayout wifiContainer;
    @ViewById
    SwitchCompat passcodeSwitch, gpsSwitch, wifiSwitch, snapToRoadSwitch;
    @ViewById
    LinearLayout snapToRoadsContainer, contractsLayout, settingsLayout;
    @ViewById
    View obdSeparator;
    @ViewById
    TextView privacyLinkView;
    @ViewById
    LinearLayout
            language_item,
            distance_and_speed_item,
            date_item,
            time_item;

    /**
     * Marker event posted as sticky after a reload succeeds, so a fragment that registers later
     * through registerSticky still gets it; onEventMainThread removes it so it is handled only once.
     */
    public static final class OnReloadEnds extends AppEvent {

    }

    public MainFragment() {
        super();
        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework never invokes onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu can be built while the fragment has no activity; in that case no items are
        // added.
        if (getActivity() == null)
            return;
        getActivity().getMenuInflater().inflate(R.menu.menu_settings, menu);
        menu.findItem(R.id.info_button).setVisible(true);
        final MenuItem menuInfo = menu.findItem(R.id.info_button);
        // The info icon is drawn as text in the app icon font, using the default text color at
        // size 30; the character chosen picks the glyph.
        TextDrawable td = new TextDrawable(getActivity());
        td.setTextColor(CobraAppLib_.getInstance_(getActivity()).getAppConfig().getDefaultTextColor());
        td.setText("C");
        td.setTypeface(appLib.getAppIconsFont());
        td.setTextSize(30);
        menuInfo.setIcon(td);

        // The reload icon is built the same way, with a different glyph character.
        TextDrawable refIcon = new TextDrawable(getActivity());
        refIcon.setTextColor(CobraAppLib_.getInstance_(getActivity()).getAppConfig().getDefaultTextColor());
        refIcon.setText("F");
        refIcon.setTypeface(appLib.getAppIconsFont());
        refIcon.setTextSize(30);
        menu.findItem(R.id.reload_button).setVisible(true);
        menu.findItem(R.id.reload_button).setIcon(refIcon);
    }

    /**
     * Calls loadUserContracts on the calling thread and posts the sticky event only if it returns
     * without throwing, so onEventMainThread runs only after a successful reload. On failure it logs the
     * error, dismisses the progress dialog shown by onOptionsItemSelected and shows an alert, so
     * the dialog never stays open.
     */
    public void reloadData() {
        try {
            appLib.getServerLib().loadUserContracts(true, true);
            EventBus.getDefault().postSticky(new OnReloadEnds());
        } catch (Exception e) {
            Logger.error("SecurityFragment", e, e.getMessage());
            dismissDefaultProgressDialog();
            // The alert is posted through the decor view's handler, so it is built on the thread
            // that owns the window's views, whatever thread the failure happened on.
            getActivity().getWindow().getDecorView().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Passes the exception to Utils.getPrettyErrorMessage together with the
                    // generic reload error text.
                    String prettyErrorMessage = Utils.getPrettyErrorMessage(e, getString(R.string.settings_reload_error_msg));
                    CobraDialogFragment
                            .buildAlertDialog(MainFragment.this, 0, getString(R.string.info), prettyErrorMessage, true, getString(R.string.bt_ok))
                            .show(getFragmentManager(), "alert_dialog");
                }
            });
        }
    }

    /**
     * EventBus delivers OnReloadEnds here, on the main thread, because of the method name
     * onEventMainThread and its parameter type; the event is posted from the reload's background
     * thread. The handler closes the progress dialog and rebuilds the open detail fragment so it
     * shows the reloaded data. Removing the sticky event keeps the next registerSticky in onStart
     * from delivering it again. The handler then writes the current contract's lastUpdateDate into
     * the toolbar, which requires the host activity to be a SettingsActivity_.
     */
    public void onEventMainThread(OnReloadEnds reloadEnds) {
        dismissDefaultProgressDialog();
        refreshSettingFragment();
        EventBus.getDefault().removeStickyEvent(OnReloadEnds.class);
        ((SettingsActivity_) getActivity()).settings_logintoolbar.setLastUpdate(getString(R.string.settings_lastUpdated,
                Utils.formatDateTime(getCurrentContract().lastUpdateDate, true)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button closes the whole settings activity.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        if (item.getItemId() == R.id.reload_button) {
            Logger.debug("clicked refresh icon!");
            // The progress dialog is shown before reloadData, and both the success path (onEventMainThread)
            // and the failure path dismiss it.
            showProgressDialog(0, getString(R.string.settings_updating_data));
            reloadData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * About screen on toolbar.
     */
    void infoButton() {
        LinearLayout about_layout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.about, null);
        ImageView logo_img = (ImageView) about_layout.findViewById(R.id.about_logo);
        logo_img.setImageBitmap(appConfig().getAppLogo());
        TextView app_name_text = (TextView) about_layout.findViewById(R.id.txtAboutAppName);
        app_name_text.setText(appConfig().appName);

        try {
            TextView version_text = (TextView) about_layout.findViewById(R.id.textView2);
            version_text.setText("V " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName + " B"
                    + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("MCC", e, "Error");
        }

        // The OK action dismisses the dialog; because it is cancelable, back or an outside tap
        // also closes it.
        final Dialog about_dialog = new Dialog(getContext(), R.style.DialogStyle);
        about_dialog
                .positiveAction(R.string.ok_button)
                .positiveActionTextColor(appLib.getAppConfig().getPrimaryColor())
                .contentView(about_layout)
                .positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        about_dialog.dismiss();
                    }
                })
                .setCancelable(true);
        about_dialog.show();

        // The main_layout lookup runs after show(), once the content view has been attached to the
        // dialog, so the app font can be applied to its text views.
        ViewGroup parentLayout = (ViewGroup) about_dialog.findViewById(R.id.main_layout);
        applyAppFontToViewGroup(parentLayout);
    }

    /**
     * The switch is synced again from the stored security code on every start: it is on unless the
     * code is null, empty or "0"; for example, "1234" turns it on and "0" turns it off.
     */
    @Override
    public void onStart() {
        Boolean passcodeEnabled = (Prefs.getAppPrefs().getSeccode() == null ||
                Prefs.getAppPrefs().getSeccode().isEmpty() ||
                Prefs.getAppPrefs().getSeccode().isEmpty() ||
                Prefs.getAppPrefs().getSeccode().equals("0")) ?
                false : true;
        // fillList has already attached the listener, so a changed state fires it here. For
        // example, after leaving the passcode screen without saving, the switch flips back off and
        // the stored code is set to "" again.
        passcodeSwitch.setChecked(passcodeEnabled);

        super.onStart();
        // registerSticky delivers at once any OnReloadEnds that was posted while the fragment was
        // stopped.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        // Pairs with registerSticky in onStart, so events are handled only while the fragment is
        // started.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }


    @AfterViews
    public void afterViews() {
        // Without a current contract the app is restarted, and no views are touched.
        if (getCurrentContract() == null) {
            restartApp("" + this, "contract null");
            return;
        }

        if (privacyLinkView != null) {
            // Uses the configured privacy title when it is non-empty, and the literal
            // "privacy_title" otherwise; either value is passed to Utils.getString.
            String privacyTitle = appConfig().privacy_title_string != null &&
                    appConfig().privacy_title_string.length() > 0
                    ? appConfig().privacy_title_string : "privacy_title";
            privacyLinkView.setText(Utils.getString(privacyTitle));
        }
        setStyleSwitch(passcodeSwitch);
        setStyleSwitch(gpsSwitch);
        setStyleSwitch(wifiSwitch);

        applyAppFontToViewGroup(settingsLayout);
        // Old rows are cleared first, so running afterViews again does not add the contract rows
        // twice.
        contractsLayout.removeAllViews();
        for (Contract contract : appLib.getServerLib().getUser().getContracts()) {
            final NotificationsListItem ll = new NotificationsListItem(getActivity(), contract);
            contractsLayout.addView(ll,
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        fillList();

        // Fill contract data
        Contract contract = getCurrentContract();
        // The contract is fetched again here and checked for null a second time before its fields
        // are read.
        if (contract == null) {
            restartApp("" + this, "contract null");
            return;
        }
        // The Wi‑Fi, GPS and separator views are shown only when pinCode has exactly four
        // characters; a null pinCode or "12345" hides all three.
        if (contract.pinCode == null || contract.pinCode.length() != 4) {
            wifiContainer.setVisibility(View.GONE);
            gpsContainer.setVisibility(View.GONE);
            obdSeparator.setVisibility(View.GONE);
        } else {
            // The stored Wi‑Fi-only flag, read per device id with false as the default, is applied
            // to the server library right away, so the allowed network mode matches the preference
            // as soon as the screen opens.
            boolean wifiOnly = Prefs.getAppPrefs().getBoolean("wifionly_" + contract.deviceId, false);
            wifiSwitch.setChecked(wifiOnly);
            if (wifiOnly)
                CobraServerLibrary.getInstance().setAllowedNetworkMode(CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_WIFI_ONLY);
            else
                CobraServerLibrary.getInstance().setAllowedNetworkMode(CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY);

            boolean notif = Prefs.getAppPrefs().getBoolean("gps_notif_" + contract.deviceId, false);
            // Both switches are set before their listeners are attached, so loading the initial
            // state does not save anything or change the network mode.
            gpsSwitch.setChecked(notif);

            wifiSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle is saved at once under the key from Prefs.getKeyWifiOnly, and
                    // the library's allowed network mode is switched to match.
                    Prefs.getAppPrefs().setBoolean(Prefs.getKeyWifiOnly(getCurrentContract()), isChecked).save();
                    if (isChecked)
                        CobraServerLibrary.getInstance().setAllowedNetworkMode(CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_WIFI_ONLY);
                    else
                        CobraServerLibrary.getInstance().setAllowedNetworkMode(CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY);
                }
            });

            gpsSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Stored under the same "gps_notif_" plus device id key that is read above.
                    Prefs.getAppPrefs().setBoolean("gps_notif_" + getCurrentContract().deviceId, isChecked).save();
                }
            });
        }

        // Snap to roads is only offered with the trip report privilege
        if (!getCurrentContract().hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_TRIP_REPORT)) {
            snapToRoadsContainer.setVisibility(View.GONE);
        } else {
            setStyleSwitch(snapToRoadSwitch);
            // This flag is global rather than per contract, and it defaults to on when it has
            // never been saved.
            boolean snapToRoads = Prefs.getAppPrefs().getBoolean("SNAP_TO_ROADS2", true);
            snapToRoadSwitch.setChecked(snapToRoads);
            snapToRoadSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Prefs.getAppPrefs().setBoolean("SNAP_TO_ROADS2", isChecked).save();
                }
            });
        }
    }

    /**
     * Looks up the module registered as "PasscodeModule" and starts its activity for a result,
     * with the "fromsettings" extra. If the module or its activity class is missing, or a
     * reflection exception is caught and logged, nothing is launched.
     */
    public void startPasscodeActivity() {
        try {
            CobraUIModule appModule = appLib.getModuleWithName("PasscodeModule");
            if (appModule == null) {
                Logger.error("Error loading PasscodeModule");
            } else {
                Class activityClass = appModule.getActivityClass();
                if (activityClass != null) {
                    Intent secIntent = new Intent(getActivity(), activityClass);
                    secIntent.putExtra("fromsettings", true);
                    startActivityForResult(secIntent, ACTIVITY_PASSCODE_RESULT_CODE);
                }
            }
        } catch (ClassNotFoundException e) {
            Logger.error("MCC", e, "Error");
        } catch (java.lang.InstantiationException e) {
            Logger.error("MCC", e, "Error");
        } catch (IllegalAccessException e) {
            Logger.error("MCC", e, "Error");
        }
    }

    /**
     * Fills the four summary rows and the passcode switch from Prefs. It is called from
     * afterViews, before the passcode listener exists.
     */
    public void fillList() {
        Prefs prefs = Prefs.getAppPrefs();

        //Language
        String locale = prefs.getAppLanguage();
        String mLocale = locale;
        // A null language shows the not_set text. If the stored code matches a supported locale's
        // code, the row shows that locale's label instead; for example, a stored "de" with a
        // supported locale coded "de" shows that locale's label.
        if (locale == null) {
            mLocale = getString(R.string.not_set);
        }
        setItemProperties(language_item, getString(R.string.item_language_title), mLocale);
        final AppLocale[] appLocales = appLib.getSupportedLocales();
        for (int i = 0; i < appLocales.length; i++) {
            if (mLocale.equals(appLocales[i].getCode())) {
                setItemProperties(language_item, getString(R.string.item_language_title), appLocales[i].getLabel());
            }
        }

        //Distance and speed units
        setItemProperties(
                distance_and_speed_item,
                getString(R.string.item_distance_and_speed_title),
                prefs.getDistanceUnits().equals("Km") ? "km, km/h" : "Miles, mph"
        );

        //Date
        String date = prefs.getDateFormat();

        setItemProperties(date_item, getString(R.string.item_date_title), date);

        //Time
        String time = prefs.getTimeFormat();
        setItemProperties(time_item, getString(R.string.item_time_title), time);

        //Push Notifications
        String contractsWithPN = "";
        String contractsNoPN = "";
        // Each contract's asset model is added to one of two lists, depending on
        // notificationsActive. Each entry is a space, the model and a comma; models X and Y give "
        // X, Y,", and the final comma is trimmed below to " X, Y".
        for (Contract contract : appLib.getServerLib().getUser().getContracts()) {
            if (contract.notificationsActive) contractsWithPN += " " + contract.asset.model + ",";
            else contractsNoPN += " " + contract.asset.model + ",";
        }
        if (!contractsWithPN.isEmpty()) {
            contractsWithPN = contractsWithPN.substring(0, contractsWithPN.length() - 1); //erase last comma
            String contractsWithPNEnabled = getString(R.string.push_notifications_enabled) + contractsWithPN;
        }
        if (!contractsNoPN.isEmpty()) {
            contractsNoPN = contractsNoPN.substring(0, contractsNoPN.length() - 1); //erase last comma
            String contractsNoPNEnabledSub = getString(R.string.push_notifications_disabled);
        }

        // PassCode init
        Boolean passcodeEnabled = (prefs.getSeccode() == null ||
                prefs.getSeccode().isEmpty() ||
                prefs.getSeccode().isEmpty() ||
                prefs.getSeccode().equals("0")) ? false : true;

        // Set before the listener is attached, so the starting state does not launch the passcode
        // screen.
        passcodeSwitch.setChecked(passcodeEnabled);
        passcodeSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on opens the passcode screen. Turning it off stores "", which
                // onStart and fillList read as disabled.
                if (isChecked)
                    startPasscodeActivity();
                else {
                    Logger.debug("Security code disabled");
                    Prefs.getAppPrefs().setSecurityCode("").save();
                }
            }
        });
    }

    //Set properties for each item
    public void setItemProperties(LinearLayout item, String title, String info) {
        // Every row layout must contain TextViews with the ids title and current_value; both use
        // the default text color.
        setViewProperties(R.id.title, item, appLib.getAppConfig().getDefaultTextColor(), title);
        setViewProperties(R.id.current_value, item, appLib.getAppConfig().getDefaultTextColor(), info);
    }

    public void setViewProperties(int id, View view, int color) {
        TextView tv = (TextView) view.findViewById(id);
    }

    public void setViewProperties(int id, View view, int color, String value) {
        setViewProperties(id, view, color);
        TextView tv = (TextView) view.findViewById(id);
        // If the view has no TextView with the given id, the lookup returns null and setting the
        // text throws.
        tv.setText(value);
    }

    @Click(R.id.language_item)
    public void languageClick(View v) {
        SettingFragment_ languageSetting = new SettingFragment_();
        Bundle bundle = new Bundle();
        bundle.putInt("current_list", 1);
        languageSetting.setArguments(bundle);
        setSettingFragment(languageSetting);
    }

    @Click(R.id.distance_and_speed_item)
    public void distanceClick(View v) {
        SettingFragment_ distanceSetting = new SettingFragment_();
        Bundle bundle = new Bundle();
        bundle.putInt("current_list", 2);
        distanceSetting.setArguments(bundle);
        setSettingFragment(distanceSetting);
    }

    @Click(R.id.date_item)
    public void dateClick(View v) {
        SettingFragment_ dateSetting = new SettingFragment_();
        Bundle bundle = new Bundle();
        bundle.putInt("current_list", 4);
        dateSetting.setArguments(bundle);
        setSettingFragment(dateSetting);
    }

    @Click(R.id.time_item)
    public void timeClick(View v) {

        SettingFragment_ timeFragment = new SettingFragment_();
        Bundle bundle = new Bundle();
        bundle.putInt("current_list", 3);
        timeFragment.setArguments(bundle);
        setSettingFragment(timeFragment);
    }

    @Click
    public void cobraTermsClick() {
        startActivity(new Intent(getActivity(), CobraTermsActivity_.class));
    }

    @Click
    public void cobraPrivacyClick() {
        startActivity(new Intent(getActivity(), PrivacyActivity_.class));
    }

    @Click
    public void googleTermsClick() {
        startActivity(new Intent(getActivity(), GoogleTermsActivity_.class));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful save shows the confirmation. A cancel shows nothing here, and the
        // switch is synced again in onStart.
        if (requestCode == ACTIVITY_PASSCODE_RESULT_CODE && resultCode == Activity.RESULT_OK) {
            // Success saving passcode
            CobraDialogFragment
                    .buildAlertDialog(MainFragment.this, 0, getString(R.string.info), getString(R.string.passcode_saved), true, getString(R.string.bt_ok))
                    .show(getFragmentManager(), "alert_dialog");
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The first detail fragment is added and the darkener fades in from 0 to 1 over 400 ms. Later
     * ones replace it in mainFrame under the same tag, with no fade, because the overlay is
     * already visible.
     */
    public void setSettingFragment(CobraBaseFragment fragment) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.setting_in, R.anim.setting_out);
        if (currentFragment == null) {
            // Fall back to the fragment registered under the tag
            currentFragment = (CobraBaseFragment) getActivity().getSupportFragmentManager().findFragmentByTag("setting_fragment");
        }
        if (currentFragment == null) {
            currentFragment = fragment;
            ft.add(R.id.mainFrame, fragment, "setting_fragment").commit();
            Animation a = new AlphaAnimation(0.00f, 1.00f);
            a.setDuration(400);
            View darkener_view = getActivity().findViewById(R.id.darkener);
            darkener_view.startAnimation(a);
            darkener_view.setVisibility(View.VISIBLE);
        } else {
            currentFragment = fragment;
            ft.replace(R.id.mainFrame, fragment, "setting_fragment").commit();
        }
    }

    /**
     * Removes the detail fragment and clears the field, so the next setSettingFragment adds a new
     * fragment and fades the overlay in again. If no fragment is found by the field or by the tag,
     * nothing happens.
     */
    public void closeSettingFragment() {
        if (currentFragment == null) {
            // Fall back to the fragment registered under the tag
            currentFragment = (CobraBaseFragment) getActivity().getSupportFragmentManager().findFragmentByTag("setting_fragment");
        }
        if (currentFragment == null) {
            return;
        }
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.setting_in, R.anim.setting_out);
        ft.remove(currentFragment).commit();
        currentFragment = null;

        // The darkener fades from 1 to 0 over 400 ms and becomes GONE only when the animation
        // ends, so the fade can be seen before the view disappears.
        Animation a = new AlphaAnimation(1.00f, 0.00f);
        a.setDuration(400);
        final View darkener_view = getActivity().findViewById(R.id.darkener);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                darkener_view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        darkener_view.startAnimation(a);
    }

    /**
     * Rebuilds the open detail fragment in place, so it shows data loaded after it was created; if
     * no fragment is open, it does nothing.
     */
    public void refreshSettingFragment() {
        if (currentFragment == null) {
            // Fall back to the fragment registered under the tag
            currentFragment = (CobraBaseFragment) getActivity().getSupportFragmentManager().findFragmentByTag("setting_fragment");
        }
        if (currentFragment == null) {
            return;
        }

        Logger.debug("Refreshing fragment");
        currentFragment = (CobraBaseFragment) getActivity().getSupportFragmentManager().findFragmentByTag("setting_fragment");
        getActivity().getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();

        // Forces the removal to complete before the same instance is added again, since an
        // instance that is still attached cannot be added a second time.
        getActivity().getSupportFragmentManager().executePendingTransactions();

        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.mainFrame, currentFragment, "setting_fragment").commit();

        View darkener_view = getActivity().findViewById(R.id.darkener);
        darkener_view.setVisibility(View.VISIBLE);
    }

    public void setStyleSwitch(SwitchCompat switchCompat) {
        // Each state set is paired with the color at the same index in the color arrays. A
        // negative attribute matches when the state is absent, so the first entry covers
        // "unchecked".
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked}, // unchecked
                new int[]{android.R.attr.state_checked},  // checked
        };

        // The thumb uses the same fixed color in both states.
        int[] thumb_colors = new int[] {
                0xfff1f1f1,
                0xfff1f1f1,
        };

        ColorStateList thumb_states = new ColorStateList(states, thumb_colors);

        // The drawable is wrapped so the tint list applies on all API levels, and the wrapped
        // drawable is set back because wrap may return a different object.
        Drawable wrappedDrawable = DrawableCompat.wrap(switchCompat.getThumbDrawable());
        DrawableCompat.setTintList(wrappedDrawable, thumb_states);
        switchCompat.setThumbDrawable(wrappedDrawable);

        // The track uses a fixed color when off and the app's primary color when on.
        int[] track_colors = new int[] {
                0xffc6c5c5,
                appLib.getAppConfig().getPrimaryColor(),
        };

        ColorStateList track_states = new ColorStateList(states, track_colors);

        wrappedDrawable = DrawableCompat.wrap(switchCompat.getTrackDrawable());
        DrawableCompat.setTintList(wrappedDrawable, track_states);
        switchCompat.setTrackDrawable(wrappedDrawable);
    }
}
