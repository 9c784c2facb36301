/*
 * One dialog fragment serves alerts, confirmations and progress dialogs. The static builders pack
 * title, message, button labels, progress options and request code into the arguments bundle.
 * onCreateDialog reads them back to build either a ProgressDialog or a MaterialDialog. Button
 * presses and cancels are reported through onActivityResult, either to the target fragment when
 * one was set or to the hosting CobraBaseActivity with the request code from the arguments. The
 * instance is retained across configuration changes. show and onDestroyView are overridden so that
 * showing after a state save and tearing down the view do not lose the dialog.
 */
package com.tordefen.mobile.appframework.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.tordefen.mobile.appframework.R;
import com.tordefen.mobile.shared.logger.Logger;

import java.lang.reflect.Field;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Universal dialogfragment to be called by all Fragments and Activities
 */
public class CobraDialogFragment extends AppCompatDialogFragment {

    /**
     * Keys of the arguments bundle; build omits the string ones when their value is null, and
     * onCreateDialog adds a title, message or button only when its key is present.
     */
    public static final String ARG_REQUEST_CODE = "requestCode";
    public static final String ARG_TITLE = "title";
    public static final String ARG_CONTENT = "content";
    public static final String ARG_POSITIVE_TEXT = "positiveText";
    public static final String ARG_NEGATIVE_TEXT = "negativeText";
    public static final String ARG_NEUTRAL_TEXT = "neutralText";
    public static final String ARG_SHOWPROGRESS = "showProgress";
    public static final String ARG_MAXVAL = "maxVal";
    public static final String ARG_SHOWMINMAX = "showMinMax";
    public static final String ARG_CANCELABLE = "cancelable";

    /**
     * Intent extra for a dialog result to indicate which button was pressed
     */
    public static final String EXTRA_BUTTON_PRESSED = "buttonPressed";

    /**
     * Intent extra for a dialog result to indicate which dialog this result came from
     */
    public static final String EXTRA_DIALOG_TAG = "dialogTag";

    /**
     * Retaining the instance keeps the fragment and its arguments across a configuration change;
     * onDestroyView works with this so the retained dialog is not dismissed along the way.
     */
    public CobraDialogFragment() {
        super();
        setRetainInstance(true);
    }

    /**
     * Sets only the target and request code; no arguments bundle is attached.
     */
    public static CobraDialogFragment build(Fragment targetFragmentOrActivity, int reqCode) {
        CobraDialogFragment dialog = new CobraDialogFragment();
        dialog.setTargetFragment(targetFragmentOrActivity, reqCode);
        return dialog;
    }

    public static CobraDialogFragment buildAlertDialog(Fragment targetFragmentOrActivity, int reqCode, String title, String content, boolean cancelable, String okLabel) {
        return build(targetFragmentOrActivity, reqCode, title, content, cancelable, false, false, 0, okLabel, null, null);
    }

    /**
     * Indeterminate spinner variant; buildProgressDialog instead shows a horizontal bar from 0 to
     * maxVal. Neither variant adds buttons.
     */
    public static CobraDialogFragment buildProgressDialogIndeterminate(Fragment targetFragmentOrActivity, int reqCode, String title, String content, boolean cancelable) {
        return build(targetFragmentOrActivity, reqCode, title, content, cancelable, true, false, 0, null, null, null);
    }

    public static CobraDialogFragment buildProgressDialog(Fragment targetFragmentOrActivity, int reqCode, String title, String content, boolean cancelable, int maxVal) {
        return build(targetFragmentOrActivity, reqCode, title, content, cancelable, true, true, maxVal, null, null, null);
    }


    /**
     * A null target leaves results to the hosting activity; the request code is also written to
     * the arguments so that path still has it. For example, buildAlertDialog passes null negative
     * and neutral labels, so only ARG_POSITIVE_TEXT is written and one button appears.
     */
    public static CobraDialogFragment build(Fragment targetFragmentOrActivity, int reqCode, String title, String content, boolean cancelable, boolean showProgress, boolean showMinMax, int maxVal, String okLabel, String cancelOrNegativeButtonLabel, String neutralButtonLabel) {
        CobraDialogFragment dialog = new CobraDialogFragment();
        if (targetFragmentOrActivity != null) {
            dialog.setTargetFragment(targetFragmentOrActivity, reqCode);
        }
        Bundle args = new Bundle();
        args.putInt(ARG_REQUEST_CODE, reqCode);
        if (title != null) {
            args.putString(ARG_TITLE, title);
        }
        if (content != null) {
            args.putString(ARG_CONTENT, content);
        }
        args.putBoolean(ARG_CANCELABLE, cancelable);
        args.putBoolean(ARG_SHOWPROGRESS, showProgress);
        args.putInt(ARG_MAXVAL, maxVal);
        args.putBoolean(ARG_SHOWMINMAX, showMinMax);
        if (okLabel != null) {
            args.putString(ARG_POSITIVE_TEXT, okLabel);
        }
        if (cancelOrNegativeButtonLabel != null) {
            args.putString(ARG_NEGATIVE_TEXT, cancelOrNegativeButtonLabel);
        }
        if (neutralButtonLabel != null) {
            args.putString(ARG_NEUTRAL_TEXT, neutralButtonLabel);
        }
        dialog.setArguments(args);
        // Cancelability is set on the fragment here and also stored in the arguments, where
        // onCreateDialog applies it to the dialog itself and onCancel uses it to decide whether to
        // report.
        dialog.setCancelable(cancelable);
        return dialog;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        if (args.getBoolean(ARG_SHOWPROGRESS, false)) {
            // The theme wrapper applies ProgressDialogTheme to the context the progress dialog is
            // built with.
            ProgressDialog progress = new ProgressDialog(new ContextThemeWrapper(getContext(), R.style.ProgressDialogTheme));
            if (args.containsKey(ARG_TITLE)) {
                progress.setTitle(args.getString(ARG_TITLE));
            }
            if (args.containsKey(ARG_CONTENT)) {
                progress.setMessage(args.getString(ARG_CONTENT));
            }
            // Horizontal bar whose max comes from the arguments, falling back to 0 when the key is
            // absent; otherwise an indeterminate spinner.
            if (args.getBoolean(ARG_SHOWMINMAX, false)) {
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progress.setIndeterminate(false);
                progress.setMax(args.getInt(ARG_MAXVAL, 0));
            } else {
                progress.setIndeterminate(true);
            }
            if (args.containsKey(ARG_CANCELABLE)) {
                progress.setCancelable(args.getBoolean(ARG_CANCELABLE));
            }
            return (Dialog) progress;
        } else {
            // Built with the library's default behavior; the first argument of the title, message
            // and button calls is a resource id left null, so the given strings are used instead.
            MaterialDialog materialDialog = new MaterialDialog(getActivity(), MaterialDialog.Companion.getDEFAULT_BEHAVIOR());
            if (args.containsKey(ARG_TITLE)) {
                materialDialog.title(null, args.getString(ARG_TITLE));
            }
            if (args.containsKey(ARG_CONTENT)) {
                materialDialog.message(null, args.getString(ARG_CONTENT), null);
            }
            if(args.containsKey(ARG_CANCELABLE)) {
                materialDialog.cancelable(args.getBoolean(ARG_CANCELABLE));
            }
            if (args.containsKey(ARG_POSITIVE_TEXT)) {
                // The intent carries BUTTON_POSITIVE and this fragment's tag and is delivered with
                // RESULT_OK. With no target fragment the host activity is cast to
                // CobraBaseActivity, so a host of another type throws ClassCastException. The
                // lambda returns null in place of Kotlin's Unit.
                materialDialog.positiveButton(null, args.getString(ARG_POSITIVE_TEXT), (Function1<MaterialDialog, Unit>) (materialDialog1) -> {
                    Logger.debug("Positive button clicked:" + getTargetFragment());
                    Intent intent = new Intent();
                    Bundle extras = new Bundle();
                    extras.putInt(EXTRA_BUTTON_PRESSED, DialogInterface.BUTTON_POSITIVE);
                    extras.putString(EXTRA_DIALOG_TAG, getTag());
                    intent.putExtras(extras);
                    if (getTargetFragment() != null) {
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    } else {
                        int reqCode = getArguments().getInt(ARG_REQUEST_CODE, 0);
                        ((CobraBaseActivity) getActivity()).onActivityResult(reqCode, Activity.RESULT_OK, intent);
                    }
                    return null;
                });
            }
            if (args.containsKey(ARG_NEGATIVE_TEXT)) {
                // Same delivery with BUTTON_NEGATIVE and RESULT_CANCELED; a receiver can tell it
                // from a user cancel because onCancel sends a null intent.
                materialDialog.negativeButton(null, args.getString(ARG_NEGATIVE_TEXT), (Function1<MaterialDialog, Unit>) (materialDialog2) -> {
                    Intent intent = new Intent();
                    Bundle extras = new Bundle();
                    extras.putInt(EXTRA_BUTTON_PRESSED, DialogInterface.BUTTON_NEGATIVE);
                    extras.putString(EXTRA_DIALOG_TAG, getTag());
                    intent.putExtras(extras);
                    if (getTargetFragment() != null) {
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intent);
                    } else {
                        int reqCode = getArguments().getInt(ARG_REQUEST_CODE, 0);
                        ((CobraBaseActivity) getActivity()).onActivityResult(reqCode, Activity.RESULT_CANCELED, intent);
                    }
                    return null;
                });
            }
            if (args.containsKey(ARG_NEUTRAL_TEXT)) {
                // RESULT_FIRST_USER marks the neutral button, so a receiver can branch on
                // resultCode alone: RESULT_OK, RESULT_CANCELED or RESULT_FIRST_USER.
                materialDialog.neutralButton(null, args.getString(ARG_NEUTRAL_TEXT), (Function1<MaterialDialog, Unit>) (materialDialog3) -> {
                    Intent intent = new Intent();
                    Bundle extras = new Bundle();
                    extras.putInt(EXTRA_BUTTON_PRESSED, DialogInterface.BUTTON_NEUTRAL);
                    extras.putString(EXTRA_DIALOG_TAG, getTag());
                    intent.putExtras(extras);
                    if (getTargetFragment() != null) {
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_FIRST_USER, intent);
                    } else {
                        int reqCode = getArguments().getInt(ARG_REQUEST_CODE, 0);
                        ((CobraBaseActivity) getActivity()).onActivityResult(reqCode, Activity.RESULT_FIRST_USER, intent);
                    }
                    return null;
                });
            }
            return materialDialog;
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // Sets the private mDismissed and mShownByMe fields by name, the same state flags
            // DialogFragment's own show updates, then adds the fragment with
            // commitAllowingStateLoss so showing after onSaveInstanceState does not throw. If
            // either field lookup fails the stack trace is printed and the dialog is still added.
            Field mDismissed = DialogFragment.class.getDeclaredField("mDismissed");
            Field mShownByMe = DialogFragment.class.getDeclaredField("mShownByMe");
            mDismissed.setAccessible(true);
            mShownByMe.setAccessible(true);
            mDismissed.setBoolean(this, false);
            mShownByMe.setBoolean(this, true);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }

        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Such results carry a null intent; cancelling a non-cancelable dialog reports nothing,
        // and the superclass call runs either way.
        Bundle args = getArguments();
        // A cancel by the user on a cancelable dialog is reported as a cancelled result.
        if (args.containsKey(ARG_CANCELABLE) && args.getBoolean(ARG_CANCELABLE)) {
            if (getTargetFragment() != null) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            } else {
                int reqCode = args.getInt(ARG_REQUEST_CODE, 0);
                ((CobraBaseActivity) getActivity()).onActivityResult(reqCode, Activity.RESULT_CANCELED, null);
            }

        }
        super.onCancel(dialog);
    }

    @Override
    public void onDestroyView() {
        // For a retained instance the dialog's dismiss message is cleared before the view is torn
        // down, so a configuration change does not send a dismiss that would remove the retained
        // fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

}
