/*
 * Adds view binding, thread routing and a builder to SpecialModesFragment. onCreate installs a
 * private notifier around init_, which registers the listener, obtains the app library and enables
 * the options menu. onCreateView keeps the content view, and onViewCreated fires the notifier so
 * onViewChanged binds the mode list and date text and calls initializeViews. The four dialog
 * methods call straight through on the main thread and post there otherwise. The event and error
 * handlers always post to the main thread, and reloadData always runs on the background executor.
 * onDestroyView clears the view references, so lookups return null until the next view exists.
 */
package com.tordefen.mobile.specialmodesmodule;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tordefen.mobile.appframework.CobraAppLib_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SpecialModesFragment_
    extends SpecialModesFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no content view, so every lookup
        // returns null rather than throwing.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the superclass takes precedence; the module layout is inflated only
        // when that is null, and it is not attached, leaving the container to the fragment
        // manager.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_special_modes, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Dropping these references lets the old view hierarchy be released while the fragment
        // instance itself stays alive.
        super.onDestroyView();
        contentView_ = null;
        modesList = null;
        update_date = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // getActivity is used here, which gives a host only because the fragment is already
        // attached when onCreate runs.
        appLib = CobraAppLib_.getInstance_(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        modesList = ((LinearLayout) hasViews.internalFindViewById(R.id.modes_list));
        update_date = ((TextView) hasViews.internalFindViewById(R.id.update_date));
        initializeViews();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_special_modes, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // Comparing with the main looper's thread decides between a direct call and a posted one.
        // Even a zero-delay post runs later, so from a background thread the dialog appears after
        // this method has returned.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    SpecialModesFragment_.super.showProgressDialog(reqCode, message);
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
                    SpecialModesFragment_.super.dismissDefaultProgressDialog();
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
                    SpecialModesFragment_.super.dismissDialog(dialogFragment, tag);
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
                    SpecialModesFragment_.super.dismissDialog(tag);
                }
            }, 0L);
        }
    }

    /**
     * The superclass handler is always posted to the main thread, even when the caller is already
     * on it, so it never runs synchronously inside this call.
     */
    @Override
    public void onEventBackgroundThread(final SpecialModesFragment.UpdateInfobar event) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SpecialModesFragment_.super.onEventBackgroundThread(event);
            }
        }, 0L);
    }

    @Override
    void showAlertError(final Exception e) {
        // Both alert overloads always post to the main thread, so background tasks may call them;
        // the alert shows only after the current main-thread work finishes.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SpecialModesFragment_.super.showAlertError(e);
            }
        }, 0L);
    }

    @Override
    void showAlertError(final String s) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SpecialModesFragment_.super.showAlertError(s);
            }
        }, 0L);
    }

    @Override
    public void reloadData(final boolean pullToRefresh) {
        // Queued with an empty id, a 100 ms delay and an empty serial, so the superclass reload
        // starts at least 100 ms later and off the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 100L, "") {


            @Override
            public void execute() {
                try {
                    SpecialModesFragment_.super.reloadData(pullToRefresh);
                } catch (Throwable e) {
                    // Any throwable is handed to the default uncaught-exception handler instead of
                    // being lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<SpecialModesFragment_.FragmentBuilder_, SpecialModesFragment>
    {


        @Override
        public SpecialModesFragment build() {
            // build always returns the binding subclass, so the lifecycle wiring above is in
            // place; the arguments collected by the builder become the fragment's arguments.
            SpecialModesFragment_ fragment_ = new SpecialModesFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
