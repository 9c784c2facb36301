/*
 * Base activity for the app's screens. In onCreate it enforces orientation and applies the chosen
 * language and a see-through status bar. It also tracks whether it is in the foreground and offers
 * shared helpers for fonts, the progress dialog and the current contract. appLib must be set
 * before onCreate, since updateAppLocale reads it there. Theft checks go through
 * getCurrentContract and, when asked, restartApp, which posts a TheftEvent for the application and
 * closes this screen. Back presses are first offered to an optional BackButtonHandler.
 */
package com.tordefen.mobile.appframework.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.AppLocale;
import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.R;
import com.tordefen.mobile.appframework.events.TheftEvent;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;

import de.greenrobot.event.EventBus;

import java.util.Locale;

public class CobraBaseActivity extends AppCompatActivity {

    /**
     * True after onStart or onResume and false after onPause or onStop, so a visible but paused
     * activity reads as not in front.
     */
    public boolean isInFront = false;
    protected CobraAppLib appLib;
    protected BackButtonHandler backButtonHandler;

    public BackButtonHandler getBackButtonHandler() {
        return backButtonHandler;
    }

    public void setBackButtonHandler(BackButtonHandler backButtonHandler) {
        this.backButtonHandler = backButtonHandler;
    }

    public AppConfiguration appConfig() {
        return appLib.getAppConfig();
    }

    public boolean allowLandscape() {
        return getResources().getBoolean(R.bool.allowLandscape);
    }

    public boolean isTablet() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Returns null when no user is loaded. A stored index beyond the user's contracts is reset and
     * saved as 0; for example, index 3 with 2 contracts becomes 0.
     */
    public Contract getCurrentContract() {
        User u = appLib.getServerLib().getUser();
        if (u == null) {
            return null;
        }
        int index = Prefs.getAppPrefs().getCurrentContractIndex();
        //Reset user preferences if they point to a nonexisting contract
        if (index >= u.getNumOfContracts()) {
            Logger.debug("Resetting contract index to 0");
            Prefs.getAppPrefs().setCurrrentContractIndex(0)
                    .save();
            index = 0;
        }
        return u.getContract(index);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // Portrait is forced unless the allowLandscape resource is true.
        if (!getResources().getBoolean(R.bool.allowLandscape))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The locale is applied before any content view is set, so layouts inflated afterwards use
        // the chosen language's resources.
        updateAppLocale();

        //Lay out the content behind a transparent/translucent status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // LAYOUT_FULLSCREEN lets content draw under the status bar. From API 21 the bar is
            // made transparent; KitKat only offers the translucent flag.
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void applyAppFontToTextView(TextView tv) {
        CobraAppLib_.getInstance_(this).applyAppFontToTextView(tv);
    }

    public void applyAppFontToTextView(TextView tv, int style) {
        CobraAppLib_.getInstance_(this).applyAppFontToTextView(tv, style);
    }

    public void applyAppFontToViewGroup(ViewGroup vg) {
        CobraAppLib_.getInstance_(this).applyAppFontToViewGroup(vg);
    }

    public void applyAppFontToViewGroup(ViewGroup vg, int style) {
        CobraAppLib_.getInstance_(this).applyAppFontToViewGroup(vg, style);
    }

    public void applyAppIconFontToTextView(TextView tv) {
        CobraAppLib_.getInstance_(this).applyAppIconFontToTextView(tv);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isInFront = true;
    }

    @Override
    protected void onStop() {
        isInFront = false;
        super.onStop();
    }

    @Override
    protected void onPause() {
        isInFront = false;
        super.onPause();
    }

    /**
     * Posts a theft event so the application can restart, then closes this activity.
     *
     * @param appInstance Description of the caller requesting the restart
     */
    public void restartApp(String appInstance, String cause) {
        Logger.debug("App restarted due to data inconsistence");
        EventBus.getDefault().post(new TheftEvent());
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInFront = true;
    }

    public void showDefaultProgressDialog(int statusIconResId, String statusText) {
        try {
            // Any earlier progress dialog is dismissed first, so only one with the progress_dialog
            // tag is shown; dismissDefaultProgressDialog finds it by that tag.
            dismissDefaultProgressDialog();
            final DialogFragment dr = CobraDialogFragment.buildProgressDialog(null, statusIconResId, null, statusText, false, 0);
            dr.show(getSupportFragmentManager(), "progress_dialog");
        } catch (Exception e) {
            //Showing after onSaveInstanceState throws; ignored
        }
    }

    public void dismissDefaultProgressDialog() {
        dismissDialog(null, "progress_dialog");
    }

    /**
     * Returns true only when a current contract exists and is flagged. With restartApp true, it
     * also posts the theft event and finishes this activity before returning.
     */
    public boolean isUnderTheft(boolean restartApp) {
        Contract currentContract = getCurrentContract();
        if (currentContract != null) {
            if (currentContract.isUnderTheft) {
                if (restartApp) {
                    restartApp(this + "", "is under theft");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Close the dialog using the reference or, if null, using the given tag.
     */
    public void dismissDialog(DialogFragment drf, String s) {

        try {
            if (drf != null) {
                drf.dismiss();

            } else {
                // Without a reference, the dialog is found by tag, and it is dismissed only if it
                // is a DialogFragment.
                Fragment prev = getSupportFragmentManager().findFragmentByTag(s);

                if (prev != null && prev instanceof DialogFragment) {
                    ((DialogFragment) prev).dismiss();
                }
            }
        } catch (Exception e) {
            //Dismissing after onSaveInstanceState throws; ignored
        }
    }

    @Override
    public void onBackPressed() {
        // A handler that returns true consumes the press; otherwise, or with no handler, normal
        // back navigation runs.
        if (this.backButtonHandler != null) {
            if (this.backButtonHandler.backButtonPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Applies the app language to the activity resources and, on Android O and
     * later, to the application resources too.
     */
    public void updateAppLocale() {
        String languageCode = appLib.getCurrentLanguageCode();
        Locale locale;
        Logger.debug("Updating locale to:" + languageCode);
        // Codes with a region have the form language-rREGION
        if (languageCode.indexOf("-") > 0) {
            // A code such as pt-rBR splits on -r into pt and BR for language and region; a plain
            // code such as en gives a language-only locale.
            String[] localeSplit = languageCode.split("-r", -1);
            locale = new Locale(localeSplit[0], localeSplit[1]);
        } else {
            locale = new Locale(languageCode);
        }
        // Setting the JVM default as well makes locale-aware formatting follow the app language,
        // not only resource lookup.
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        getBaseContext().getResources().updateConfiguration(configuration,
                getResources().getDisplayMetrics());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Resources resources = getApplicationContext().getResources();
            Configuration configuration2 = resources.getConfiguration();
            configuration2.setLocale(locale);
            resources.updateConfiguration(configuration2, resources.getDisplayMetrics());
        }
    }

    /**
     * Returns the saved language. On first use it takes the device language if a supported locale
     * has exactly that code, otherwise en, and saves the choice so later calls return it directly.
     * For example, a device in de with only en and fr supported stores en.
     */
    public String getAppLocale() {
        String lang = Prefs.getAppPrefs().getAppLanguage(null);
        if (lang == null) {
            lang = Locale.getDefault().getLanguage();
            boolean isAppSupported = false;
            for (AppLocale al : appLib.getSupportedLocales()) {

                if(al.getCode().equals(lang)){

                    isAppSupported = true;
                    break;
                }
            }
            if (!isAppSupported) {
                Logger.debug("System locale is " + lang + ", force to 'en'");
                lang = "en";
            }
            Prefs.getAppPrefs().setAppLanguage(lang).save();
            return lang;
        }
        return lang;

    }

    /**
     * Lets part of a screen intercept back presses; return true when the press was handled.
     */
    public interface BackButtonHandler {
        boolean backButtonPressed();
    }

}
