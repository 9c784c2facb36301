/*
 * Subclass that the builder creates, which sets appLib during onCreate and keeps the inflated view
 * for internalFindViewById. It also overrides the parent's methods to pick their thread.
 * getUserInfo, forceReload and logoutCall run as BackgroundExecutor tasks. showLoginError and
 * logoutResult are always posted to the UI thread. The dialog show and dismiss methods run at once
 * on the main thread and are posted from any other thread. The parent's bodies call these methods
 * through this, so a reload or logout started in the background still shows and dismisses its
 * dialogs on the main thread.
 */
package com.tordefen.mobile.accountmodule;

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
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ContractContainerFragment_ extends ContractContainerFragment
    implements HasViews
{

    /**
     * View returned by onCreateView; it is null before the view exists and after onDestroyView.
     */
    private View contentView_;
    /**
     * Notifier made current during onCreate and told about the view in onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current before, which is put back after
        // super.onCreate, so the swap lasts only for this call.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before the parent's onCreate, so appLib is set before the parent code runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        // Returns null instead of throwing when no view exists; the cast to T is unchecked.
        return (contentView_ == null)?null:((T) contentView_.findViewById(id));
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that lookups after the view is destroyed return null and this retained
        // fragment stops holding the old view.
        this.contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Uses the activity as context; the parent's onCreateView later replaces appLib with an
        // instance fetched with a null context.
        this.appLib = CobraAppLib_.getInstance_(getActivity());
        // Calls the parent's empty hook.
        calledAfterViewInjection();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifies only after the parent has handled the new view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Entry point for creating the fragment, with arguments collected by FragmentBuilder_.
     */
    public static ContractContainerFragment_.FragmentBuilder_ builder() {
        return new ContractContainerFragment_.FragmentBuilder_();
    }

    public void showProgressDialog(final int reqCode, final String msg) {
        // Compares the calling thread with the main looper's thread. On the main thread the
        // parent's method runs at once; from any other thread it is posted through
        // UiThreadExecutor with an empty id and a delay of 0. The dialog methods below use the
        // same check.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, msg);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    ContractContainerFragment_.super.showProgressDialog(reqCode, msg);
                }
            }
            , 0);
        }
    }

    public void dismissDefaultProgressDialog() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    ContractContainerFragment_.super.dismissDefaultProgressDialog();
                }
            }
            , 0);
        }
    }

    public void dismissDialog(final DialogFragment dialog, final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialog, tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    ContractContainerFragment_.super.dismissDialog(dialog, tag);
                }
            }
            , 0);
        }
    }

    public void dismissDialog(final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    ContractContainerFragment_.super.dismissDialog(tag);
                }
            }
            , 0);
        }
    }

    void showProgressDialog(final String msg) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(msg);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    ContractContainerFragment_.super.showProgressDialog(msg);
                }
            }
            , 0);
        }
    }

    void dismissProgressDialog() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    ContractContainerFragment_.super.dismissProgressDialog();
                }
            }
            , 0);
        }
    }

    void showLoginError(final Exception x) {
        // Posts even when already on the main thread, so the alert appears after the current
        // main-thread work finishes.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ContractContainerFragment_.super.showLoginError(x);
            }
        }
        , 0);
    }

    public void logoutResult() {
        // Posted to the UI thread because logoutCall reaches this from a background task, and
        // starting an activity needs the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ContractContainerFragment_.super.logoutResult();
            }
        }
        , 0);
    }

    void getUserInfo() {
        // Runs the parent's getUserInfo off the main thread; the event it posts is handled on the
        // main thread by onEventMainThread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ContractContainerFragment_.super.getUserInfo();
                } catch (Throwable e) {
                    // Any Throwable is passed to the default uncaught-exception handler, so a
                    // failure is reported there instead of ending only the task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public void forceReload() {
        // Runs the network reload and the demo-mode wait off the main thread; the dialogs it opens
        // reach the main thread through the overrides above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ContractContainerFragment_.super.forceReload();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public void logoutCall() {
        // Runs resetApp off the main thread; success and failure come back through logoutResult
        // and showLoginError, which post to the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ContractContainerFragment_.super.logoutCall();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ContractContainerFragment_.FragmentBuilder_, ContractContainerFragment>
    {


        @Override
        public ContractContainerFragment build() {
            // Creates this subclass rather than the parent, so the thread routing above applies,
            // and attaches the builder's arguments.
            ContractContainerFragment_ fragment_ = new ContractContainerFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
