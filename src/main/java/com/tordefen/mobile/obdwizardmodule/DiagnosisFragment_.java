/*
 * Binds the diagnosis layout's views and click handlers to the fields and handlers of
 * DiagnosisFragment, and moves its work onto the right threads. onCreate registers this fragment
 * with a view-change notifier. After onViewCreated the notifier calls onViewChanged, which looks
 * up each view, wires the buttons to the click methods and then calls initViews. The two check
 * methods run their superclass code in a BackgroundExecutor task, while progress, result screens
 * and dialog calls go to the UI thread, so blocking server calls stay off the main thread and view
 * updates stay on it. onDestroyView clears the view references again.
 */
package com.tordefen.mobile.obdwizardmodule;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.DialogFragment;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.AppToolbar;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Instances come from the builder; this subclass, not DiagnosisFragment, must be used so that view
 * binding and threading apply.
 */
public final class DiagnosisFragment_
    extends DiagnosisFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only for init_ and super.onCreate, so the registration in
        // init_ goes to this fragment's notifier; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView and after onDestroyView there is no content view, so any lookup then
        // yields null.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view supplied by the superclass takes precedence; only when there is none is
        // diagnosis_layout inflated, without attaching it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.diagnosis_layout, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the references stops the retained instance from holding destroyed views, and
        // the base class null checks then see that no view exists.
        contentView_ = null;
        guideContainer = null;
        txtProgressMessage = null;
        diagnosisProgress = null;
        txtErrorCode = null;
        guideImg2 = null;
        guideImg3 = null;
        guideImg4 = null;
        toolbar = null;
        rootView = null;
        btTryAgain = null;
        btAbortPairing3 = null;
        txtTryAgain = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Sets the inherited appLib that both checks use for their server calls.
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged with this fragment as the source of views, so binding happens
        // once the layout exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup goes through internalFindViewById, which searches the contentView_ stored by
        // onCreateView.
        guideContainer = ((ViewFlipper) hasViews.internalFindViewById(R.id.guideContainer));
        txtProgressMessage = ((TextView) hasViews.internalFindViewById(R.id.txtProgressMessage));
        diagnosisProgress = ((ProgressBar) hasViews.internalFindViewById(R.id.diagnosisProgress));
        txtErrorCode = ((TextView) hasViews.internalFindViewById(R.id.txtErrorCode));
        guideImg2 = ((ImageView) hasViews.internalFindViewById(R.id.guideImg2));
        guideImg3 = ((ImageView) hasViews.internalFindViewById(R.id.guideImg3));
        guideImg4 = ((ImageView) hasViews.internalFindViewById(R.id.guideImg4));
        toolbar = ((AppToolbar) hasViews.internalFindViewById(R.id.toolbar));
        rootView = ((ViewGroup) hasViews.internalFindViewById(R.id.rootView));
        // These three stay as fields because showErrorScreen toggles the retry controls and
        // clickedAbort3 is bound to btAbortPairing3.
        btTryAgain = hasViews.internalFindViewById(R.id.btTryAgain);
        btAbortPairing3 = hasViews.internalFindViewById(R.id.btAbortPairing3);
        txtTryAgain = hasViews.internalFindViewById(R.id.txtTryAgain);
        View view_btProceed5 = hasViews.internalFindViewById(R.id.btProceed5);
        View view_btProceed3 = hasViews.internalFindViewById(R.id.btProceed3);
        // Both btProceed3 and btCallCustomerNumber lead to clickedProceed, which finishes the
        // activity.
        View view_btCallCustomerNumber = hasViews.internalFindViewById(R.id.btCallCustomerNumber);
        View view_btAbortPairing = hasViews.internalFindViewById(R.id.btAbortPairing);
        // A listener is set only when its view exists in the layout; a missing button simply has
        // no action.
        if (view_btProceed5 != null) {
            view_btProceed5.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    clickedBtEnableBluetooth();
                }
            });
        }
        if (view_btProceed3 != null) {
            view_btProceed3.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    clickedProceed();
                }
            });
        }
        if (view_btCallCustomerNumber != null) {
            view_btCallCustomerNumber.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    clickedProceed();
                }
            });
        }
        if (btTryAgain!= null) {
            btTryAgain.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    clickedRetry();
                }
            });
        }
        if (view_btAbortPairing!= null) {
            view_btAbortPairing.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    clickedAbort();
                }
            });
        }
        if (btAbortPairing3 != null) {
            btAbortPairing3 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    clickedAbort3();
                }
            });
        }
        // Called last, once toolbar, rootView and the other fields it reads have been bound.
        initViews();
    }

    @Override
    public void showProgressDialog(final int reqCode, final String title) {
        // On the main thread the call runs directly; from any other thread it is queued on the UI
        // thread with no delay, so the background check may call it.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, title);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    DiagnosisFragment_.super.showProgressDialog(reqCode, title);
                }

            }, 0L);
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
                    DiagnosisFragment_.super.dismissDefaultProgressDialog();
                }

            }, 0L);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment dialog, final String TAG) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialog, TAG);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    DiagnosisFragment_.super.dismissDialog(dialog, TAG);
                }

            }, 0L);
        }
    }

    @Override
    public void dismissDialog(final String TAG) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(TAG);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    DiagnosisFragment_.super.dismissDialog(TAG);
                }

            }, 0L);
        }
    }

    @Override
    public void updateProgress(final int percDone, final String progressMsg) {
        // Posted even from the main thread, so progress from the background check reaches the
        // views on the UI thread once the queued task runs.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DiagnosisFragment_.super.updateProgress(percDone, progressMsg);
            }

        }, 0L);
    }

    @Override
    public void showOKScreen() {
        // Posted like updateProgress, so currentStep changes only when the queued task runs on the
        // UI thread, not at the moment of the call.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DiagnosisFragment_.super.showOKScreen();
            }

        }, 0L);
    }

    @Override
    public void showErrorScreen(final String errCode) {
        // Posted the same way as showOKScreen; the error code is captured for the later task.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DiagnosisFragment_.super.showErrorScreen(errCode);
            }

        }, 0L);
    }

    @Override
    public void startOBDDiagnosis() {
        // The superclass check runs in a background task, so its sleeps and blocking server calls
        // never stall the UI; any throwable goes to the default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    DiagnosisFragment_.super.startOBDDiagnosis();
                } catch (final Throwable e) {
                    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
                    handler.uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void startSVRDiagnosis() {
        // Runs the server check off the main thread in the same way; its runOnUiThread calls and
        // the posted screen methods bring results back to the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    DiagnosisFragment_.super.startSVRDiagnosis();
                } catch (final Throwable e) {
                    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
                    handler.uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, DiagnosisFragment>
    {


        @Override
        public DiagnosisFragment build() {
            DiagnosisFragment_ fragment_ = new DiagnosisFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
