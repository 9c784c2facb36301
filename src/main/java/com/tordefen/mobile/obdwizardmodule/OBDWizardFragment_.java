/*
 * Adds view wiring and thread handling on top of OBDWizardFragment. onCreate installs this
 * fragment's notifier around init_, which registers the fragment and fetches CobraAppLib_.
 * onCreateView keeps the root in contentView_ for lookups, and onViewCreated triggers
 * onViewChanged. onViewChanged stores the refuse button in the parent's btRefuseTerms field, wires
 * the accept, abort and refuse buttons, then calls prepareView. Dialog calls are moved onto the
 * main thread, and reloadContractAfterActivation runs on BackgroundExecutor after a 5000 ms delay.
 */
package com.tordefen.mobile.obdwizardmodule;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.tordefen.mobile.appframework.CobraAppLib_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OBDWizardFragment_
    extends OBDWizardFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Inflated root from the parent's onCreateView; it is null outside the view lifetime, and
     * lookups then return null.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier swap makes the registration in init_ go to this fragment's notifier; the
        // previous one is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView_;
        if (view == null) {
            return null;
        }
        return view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // btRefuseTerms is filled in onViewChanged, so it is cleared together with the view and
        // assigned again when the next view is created.
        btRefuseTerms = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // getActivity() returns the host here because the fragment is attached before onCreate
        // runs.
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     *  Returns a new builder for this fragment.
     *
     */
    public static OBDWizardFragment_.FragmentBuilder_ builder() {
        return new OBDWizardFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Only the refuse button is kept in a field; the cast throws ClassCastException if that id
        // belongs to a view that is not a Button.
        btRefuseTerms = ((Button) hasViews.internalFindViewById(R.id.btRefuseTerms));
        View view_btAcceptTerms = hasViews.internalFindViewById(R.id.btAcceptTerms);
        View view_btAbortPairing3 = hasViews.internalFindViewById(R.id.btAbortPairing3);
        // Missing buttons are skipped, so a layout without one of them still reaches prepareView.
        if (view_btAcceptTerms!= null) {
            view_btAcceptTerms.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OBDWizardFragment_.this.termsAccepted();
                }

            }
            );
        }
        if (view_btAbortPairing3!= null) {
            view_btAbortPairing3.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OBDWizardFragment_.this.abortProcedure();
                }

            }
            );
        }
        if (btRefuseTerms!= null) {
            btRefuseTerms.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OBDWizardFragment_.this.refuseTerms();
                }

            }
            );
        }
        // prepareView runs after all found buttons have their listeners.
        prepareView();
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the parent method runs directly; otherwise it is posted there with
        // zero delay and this call returns at once.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    OBDWizardFragment_.super.showProgressDialog(reqCode, message);
                }

            }
            , 0L);
        }
    }

    @Override
    public void dismissDefaultProgressDialog() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    OBDWizardFragment_.super.dismissDefaultProgressDialog();
                }

            }
            , 0L);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment dialog, final String dialogTag) {
        // Both dismissDialog overloads use the same main-thread hop, so callers on background
        // threads need no handling of their own.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialog, dialogTag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    OBDWizardFragment_.super.dismissDialog(dialog, dialogTag);
                }

            }
            , 0L);
        }
    }

    @Override
    public void dismissDialog(final String dialogTag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialogTag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    OBDWizardFragment_.super.dismissDialog(dialogTag);
                }

            }
            , 0L);
        }
    }

    @Override
    public void reloadContractAfterActivation() {
        // The parent reload runs on a background thread after a 5000 ms wait; any Throwable goes
        // to the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 5000L, "") {


            @Override
            public void execute() {
                try {
                    OBDWizardFragment_.super.reloadContractAfterActivation();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds new instances of the fragment with the given arguments.
     *
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, OBDWizardFragment>
    {


        @Override
        public OBDWizardFragment build() {
            // Each call returns a new instance carrying the args bundle collected by the builder.
            OBDWizardFragment_ fragment_ = new OBDWizardFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
