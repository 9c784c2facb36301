/*
 * Extends DeviceContainerFragment with dependency setup, view lookup and thread routing built on
 * AndroidAnnotations helpers. During onCreate it makes its own notifier current, so the listener
 * registration in init_ attaches to it. onViewCreated then fires that notifier, which calls
 * onViewChanged and so initViews. Dialog show and dismiss calls run at once on the main thread and
 * are posted to it from any other thread; showLoginError is always posted, and getUserInfo runs on
 * a background executor.
 */
package com.tordefen.mobile.devicemodule;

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

public final class DeviceContainerFragment_
    extends DeviceContainerFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Owned by this instance: init_ registers the fragment on it during onCreate and onViewCreated
     * fires it, so initViews runs each time a view is created.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Null before onCreateView and after onDestroyView; internalFindViewById returns null while it
     * is.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener in init_ adds to whichever notifier is current, so the
        // swap must come before init_; the old notifier is put back afterwards so later
        // registrations do not land on this fragment.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so appLib is already set when the base class's onCreate
        // executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        // The cast is unchecked: asking for the wrong view type fails with ClassCastException at
        // the caller's assignment.
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class may build its own view; the layout is inflated only when it returns null,
        // with attachToRoot false because the fragment manager adds the view to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.device_container_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        appLib = CobraAppLib_.getInstance_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static DeviceContainerFragment_.FragmentBuilder_ builder() {
        return new DeviceContainerFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        initViews();
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the base method runs at once; from any other thread it is queued to
        // the main thread with no delay, so the call returns before the dialog appears. The dialog
        // methods below follow the same rule.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run() {
                    DeviceContainerFragment_.super.showProgressDialog(reqCode, message);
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
                    DeviceContainerFragment_.super.dismissDefaultProgressDialog();
                }
            }, 0L);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment dialogFragment, final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialogFragment, tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run() {
                    DeviceContainerFragment_.super.dismissDialog(dialogFragment, tag);
                }
            }, 0L);
        }
    }

    @Override
    public void dismissDialog(final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run() {
                    DeviceContainerFragment_.super.dismissDialog(tag);
                }
            }, 0L);
        }
    }

    @Override
    void showProgressDialog(final String msg) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(msg);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run() {
                    DeviceContainerFragment_.super.showProgressDialog(msg);
                }
            }, 0L);
        }
    }

    @Override
    void dismissProgressDialog() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run() {
                    DeviceContainerFragment_.super.dismissProgressDialog();
                }
            }, 0L);
        }
    }

    @Override
    void showLoginError(final Exception x) {
        // Posted even from the main thread, so the error shows only after the current main-thread
        // work finishes.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                DeviceContainerFragment_.super.showLoginError(x);
            }
        }, 0L);
    }

    @Override
    void getUserInfo(final boolean getData) {
        // The base getUserInfo runs on a background thread starting 500 ms after this call; the
        // caller returns at once and gets no result.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 500L, "") {
            @Override
            public void execute() {
                try {
                    DeviceContainerFragment_.super.getUserInfo(getData);
                } catch (Throwable e) {
                    // Any throwable goes to the default uncaught-exception handler with the worker
                    // thread instead of being lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * build() is typed as DeviceContainerFragment but always creates this subclass, so the wiring
     * above applies.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<DeviceContainerFragment_.FragmentBuilder_, DeviceContainerFragment>
    {


        @Override
        public DeviceContainerFragment build() {
            DeviceContainerFragment_ fragment_ = new DeviceContainerFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
