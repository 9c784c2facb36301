/*
 * Abstract base for the app's fragments that gathers shared helpers. It provides resource-based
 * device and orientation checks, and the user's current contract picked by an index kept in
 * preferences. It builds, shows and dismisses CobraDialogFragment dialogs targeted back at this
 * fragment, and delegates font helpers to the library instance. A theft check can finish the host
 * activity. appLib must be set before appConfig, getCurrentContract or isUnderTheft run.
 */
package com.tordefen.mobile.appframework.ui;

import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.R;
import com.tordefen.mobile.appframework.events.TheftEvent;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;

import de.greenrobot.event.EventBus;

/*
    Class that represents a fragment of this app.
    Contains some "utility function" that can be accessible by child fragments..
 */
public abstract class CobraBaseFragment extends Fragment {

    /**
     * Read by appConfig and getCurrentContract; when it is null both throw a NullPointerException.
     */
    public CobraAppLib appLib;


    public AppConfiguration appConfig() {
        return appLib.getAppConfig();
    }

    /**
     * allowLandscape and isTablet come from boolean resources, so they follow the resource
     * qualifiers chosen for the current configuration.
     */
    public boolean allowLandscape() {
        return getResources().getBoolean(R.bool.allowLandscape);
    }

    public boolean isTablet() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Anything but landscape, including an undefined orientation, counts as portrait, so
     * isPortrait and isLandscape always disagree.
     */
    public boolean isPortrait() {
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
    //returns current contract for user. NULL otherwise
    public Contract getCurrentContract() {
        // This lookup sits outside the try, so a failure here throws instead of returning null; no
        // user means no contract.
        User user = appLib.getServerLib().getUser();
        if (user == null) {
            return null;
        }
        try {
            // A stored index past the end is reset to 0 and saved, e.g. index 3 with 2 contracts
            // returns contract 0. With no contracts index 0 is still requested, and any exception
            // is logged and null returned.
            int currIndex = Prefs.getAppPrefs().getCurrentContractIndex();
            if (currIndex >= user.getNumOfContracts()) {
                Logger.debug("Resetting contract index to 0");
                Prefs.getAppPrefs().setCurrrentContractIndex(0).save();
                currIndex = 0;
            }
            return user.getContract(currIndex);
        } catch (Exception e) {
            Logger.error("CobraBaseFragment", e, e.toString());
        }
        return null;
    }


    /**
     * The builders target this fragment with reqCode, so presses arrive in its onActivityResult:
     * positive as RESULT_OK, negative as RESULT_CANCELED, neutral as RESULT_FIRST_USER. The alert
     * has a single button because the other labels are null.
     */
    public DialogFragment buildAlertDialog(int reqCode, String title, String text, String okText, boolean cancelable) {
        return CobraDialogFragment.build(this, reqCode, title, text, cancelable, false, false, 0, okText, null, null);
    }

    public DialogFragment buildConfirmDialog(int reqCode, String title, String text, String okText, String cancelText, String neutralText, boolean cancelable) {
        return CobraDialogFragment.build(this, reqCode, title, text, cancelable, false, false, 0, okText, cancelText, neutralText);
    }

    /**
     * No positive button; showMinMax picks a horizontal bar up to maxVal, otherwise the bar is
     * indeterminate.
     */
    public DialogFragment buildProgressDialog(int reqCode, String title, String text, String cancelText, int maxVal, boolean showMinMax, boolean cancelable) {
        return CobraDialogFragment.build(this, reqCode, title, text, cancelable, true, showMinMax, maxVal, null, cancelText, null);
    }

    /*
    Main method to show progressdialog:
     */
    public void showProgressDialog(int requestCode, String strTitle) {
        // dismissDialog does nothing while not resumed, so the lookup below still removes a
        // leftover dialog under the same tag before a new one is added.
        dismissDefaultProgressDialog();
        if (getFragmentManager() != null) {
            DialogFragment dialogProgress = (DialogFragment) getFragmentManager().findFragmentByTag("progress_dialog");
            if (dialogProgress != null && !dialogProgress.isRemoving() && !dialogProgress.isDetached()) {
                // Allowing state loss lets the removal go through after the state is saved, where
                // a plain commit would throw.
                getFragmentManager().beginTransaction().remove(dialogProgress).commitAllowingStateLoss();
            }
        }
        try {
            Logger.debug("shown default progress dialog");
            // Indeterminate and not cancelable, with the please_wait text as message; the fixed
            // tag is what dismissDefaultProgressDialog looks up. Failures such as a detached
            // fragment are logged rather than thrown.
            CobraDialogFragment dialogFrag = (CobraDialogFragment) buildProgressDialog(requestCode, strTitle, getString(R.string.please_wait), null, 0, false, false);
            dialogFrag.show(getFragmentManager(), "progress_dialog");
        } catch (Exception e) {
            Logger.error("Error showing progress dialog", e);
        }
    }

    /**
     * Dismiss the default progress dialog
     * to dismiss differently-tagged progress dialogs use {@link #dismissDialog(String)} }
     */

    public void dismissDefaultProgressDialog() {
        dismissDialog("progress_dialog");
    }

    /**
     * Dismiss the dialog shown with the given tag
     * @param tag
     */
    public void dismissDialog(String tag) {
        // Does nothing unless resumed, so a call made while paused leaves the dialog in place.
        if (!isResumed()) {
            return;
        }
        // A fragment under the tag that is not a DialogFragment is left alone.
        Fragment fr = getFragmentManager().findFragmentByTag(tag);
        if (fr != null && fr instanceof DialogFragment) {
            ((DialogFragment) fr).dismiss();
            getFragmentManager().beginTransaction().remove(fr).commitAllowingStateLoss();
            Logger.debug("removed default progress dialog");
        }
    }

    /**
     * If you saved dialog fragment just pass it as first parameter
     * otherwise pass the string tag that you used when showing the dialog
     * @param dialogFragment
     *          The instance of the dialogFragment that you are using
     * @param tag
     *          the string tag passed when showing the dialog
     */
    public void dismissDialog(DialogFragment dialogFragment, String tag) {
        if (!isResumed()) {
            // If we are not currently resumed, this fragment has been paused.
            // You can not perform fragment transactions at this point so we can ignore this dialog.
            return;
        }
        // The instance wins; the tag is looked up only when the instance is null.
        if (dialogFragment != null) {
            dialogFragment.dismiss();
            getFragmentManager().beginTransaction().remove(dialogFragment).commitAllowingStateLoss();
        } else {
            Fragment fr = getFragmentManager().findFragmentByTag(tag);
            if (fr != null && fr instanceof DialogFragment) {
                ((DialogFragment) fr).dismiss();
                getFragmentManager().beginTransaction().remove(fr).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Each font helper fetches the library instance for this fragment's context and delegates to
     * it; getContext() is null once the fragment is detached.
     */
    public void applyAppFontToTextView(TextView tv) {
        CobraAppLib_.getInstance_(getContext()).applyAppFontToTextView(tv);
    }

    public void applyAppFontToTextView(TextView tv, int style) {
        CobraAppLib_.getInstance_(getContext()).applyAppFontToTextView(tv, style);
    }

    public void applyAppFontToViewGroup(ViewGroup vg) {
        CobraAppLib_.getInstance_(getContext()).applyAppFontToViewGroup(vg);
    }

    public void applyAppFontToViewGroup(ViewGroup vg, int style) {
        CobraAppLib_.getInstance_(getContext()).applyAppFontToViewGroup(vg, style);
    }

    public void applyAppIconFontToTextView(TextView tv) {
        CobraAppLib_.getInstance_(getContext()).applyAppIconFontToTextView(tv);
    }


    /**
     * Posts a TheftEvent on the default EventBus, then finishes the host activity, which must
     * still be attached.
     */
    public void restartApp(String fromWhere, String reason) {
        Logger.debug("App restarted from fragment due to data inconsistence");
        EventBus.getDefault().post(new TheftEvent());
        getActivity().finish();
    }

    public boolean isUnderTheft(boolean    doRestart) {
        // No user or no contract counts as not under theft; with doRestart set, a flagged contract
        // also calls restartApp before true is returned.
        Contract currContract = getCurrentContract();
        if(currContract != null && currContract.isUnderTheft) {
            if(doRestart) {
                restartApp(""+this, "is under theft");
            }
            return true;
        }
        return false;
    }


}
