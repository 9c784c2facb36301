/*
 * Wires BFDWizardFragment into the AndroidAnnotations runtime. onCreate installs this instance's
 * OnViewChangedNotifier just long enough for init_ to register the fragment and set appLib.
 * onCreateView keeps the inflated view for internalFindViewById, and onViewCreated fires the
 * notifier, so onViewChanged binds the two button listeners and calls prepareView. The progress
 * and dialog methods are moved onto the main thread, and the image, installation and contract
 * methods run on BackgroundExecutor threads. FragmentBuilder_ creates instances that carry
 * arguments.
 */
package com.tordefen.mobile.obdwizardmodule;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.tordefen.mobile.appframework.CobraAppLib_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Instances must be this subclass, obtained through builder(), for the thread routing and view
 * binding below to take effect.
 */
public final class BFDWizardFragment_
    extends BFDWizardFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * One notifier per instance; it becomes the static current notifier only while onCreate runs.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Set between onCreateView and onDestroyView and null outside that window, so lookups made
     * then return null.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current. It is put back after
        // super.onCreate, so listeners registered later by other objects do not land on this
        // fragment's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs first, so appLib is already set when super.onCreate runs.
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
        // Drops the reference so that lookups after the view is destroyed return null instead of
        // reaching into the old hierarchy.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Uses getActivity(), which the fragment lifecycle has attached before onCreate.
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after the parent's onViewCreated; contentView_ is already set by onCreateView, so
        // the lookups in onViewChanged succeed.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     *  Returns a new builder for this fragment.
     *
     */
    public static BFDWizardFragment_.FragmentBuilder_ builder() {
        // Arguments added to the builder become the fragment's arguments in
        // FragmentBuilder_.build.
        return new BFDWizardFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Both lookups go through internalFindViewById. A layout without one of these buttons just
        // gets no listener for it, because of the null checks below.
        View view_btAbortPairing3 = hasViews.internalFindViewById(R.id.btAbortPairing3);
        View view_btRefuseTerms = hasViews.internalFindViewById(R.id.btRefuseTerms);
        if (view_btAbortPairing3!= null) {
            view_btAbortPairing3.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    BFDWizardFragment_.this.abortProcedure();
                }

            }
            );
        }
        if (view_btRefuseTerms!= null) {
            view_btRefuseTerms.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    BFDWizardFragment_.this.refuseTerms();
                }

            }
            );
        }
        // Runs after the listeners are bound, and again each time the view is recreated.
        prepareView();
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the dialog is shown synchronously. From any other thread the call is
        // posted with zero delay and returns before the dialog appears.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    BFDWizardFragment_.super.showProgressDialog(reqCode, message);
                }

            }
            , 0L);
        }
    }

    @Override
    public void dismissDefaultProgressDialog() {
        // Same main-thread routing as showProgressDialog.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    BFDWizardFragment_.super.dismissDefaultProgressDialog();
                }

            }
            , 0L);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment dialog, final String dialogTag) {
        // Both dismissDialog overloads are routed the same way, so a dismissal from a background
        // task runs on the main thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialog, dialogTag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    BFDWizardFragment_.super.dismissDialog(dialog, dialogTag);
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
                    BFDWizardFragment_.super.dismissDialog(dialogTag);
                }

            }
            , 0L);
        }
    }

    @Override
    public void retrieveImage() {
        // Returns at once; super.retrieveImage runs on a BackgroundExecutor thread. Any Throwable
        // goes to the default uncaught exception handler instead of being thrown to the caller.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    BFDWizardFragment_.super.retrieveImage();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void retrieveImageV3() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    BFDWizardFragment_.super.retrieveImageV3();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void retrieveInstallation(final boolean forQueue) {
        // forQueue is captured as final so the background task sees the value passed at call time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    BFDWizardFragment_.super.retrieveInstallation(forQueue);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void initInstallation() {
        // The installation and contract calls below follow the same background pattern as
        // retrieveImage.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    BFDWizardFragment_.super.initInstallation();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void getInstallationStatus() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    BFDWizardFragment_.super.getInstallationStatus();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void checkInstallation() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    BFDWizardFragment_.super.checkInstallation();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void reloadContractAfterActivation() {
        // Unlike the other background tasks, this one is scheduled with a 500 ms delay before
        // super.reloadContractAfterActivation starts.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 500L, "") {


            @Override
            public void execute() {
                try {
                    BFDWizardFragment_.super.reloadContractAfterActivation();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void checkContractActivation() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    BFDWizardFragment_.super.checkContractActivation();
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
        extends FragmentBuilder<FragmentBuilder_, BFDWizardFragment>
    {


        /**
         * args holds whatever was put into the builder. The result is the subclass, typed as
         * BFDWizardFragment.
         */
        @Override
        public BFDWizardFragment build() {
            BFDWizardFragment_ fragment_ = new BFDWizardFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
