/*
 * Wraps MainFragment with the AndroidAnnotations wiring that binds its views, routes clicks and
 * menu items, and runs some of its methods on the right thread. In onCreate it registers itself on
 * its own view-change notifier. After the view exists, onViewCreated fires that notifier, which
 * looks up the views through internalFindViewById, attaches click listeners and calls afterViews.
 * onDestroyView clears every bound reference, and the next view creation binds them again. Dialog
 * methods are forced onto the main thread, and reloadData runs on a background thread after a
 * delay.
 */
package com.tordefen.mobile.settingsmodule;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.tordefen.mobile.appframework.CobraAppLib_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MainFragment_
    extends MainFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier: onViewChanged is registered here only, so notifying it rebinds this
     * fragment and no other listener.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static current notifier is swapped for this instance's notifier so that
        // registerOnViewChangedListener in init_ lands on it. The previous notifier is restored
        // afterwards so other objects being built are not affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // appLib is assigned before super.onCreate, so MainFragment's onCreate can already use it.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no hierarchy, so every lookup yields
        // null and the null checks in onViewChanged skip those listeners.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the superclass wins; the fragment_main layout is inflated only when
        // it returns null, and never attached here, since the fragment manager adds it to the
        // container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_main, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping these references lets the old hierarchy be collected while the fragment
        // instance lives on, for example on the back stack; onViewChanged binds them again for the
        // next view.
        contentView_ = null;
        language_item = null;
        distance_and_speed_item = null;
        date_item = null;
        time_item = null;
        passcodeSwitch = null;
        settingsLayout = null;
        contractsLayout = null;
        privacyLinkView = null;
        wifiSwitch = null;
        gpsSwitch = null;
        snapToRoadSwitch = null;
        gpsContainer = null;
        wifiContainer = null;
        snapToRoadsContainer = null;
        obdSeparator = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The application library singleton is fetched with the host activity as context, which
        // getActivity only supplies once the fragment is attached.
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires the binding in onViewChanged only after the superclass has finished its own
        // onViewCreated work.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Entry point for creating the fragment. Arguments put on the builder end up as the fragment's
     * arguments in FragmentBuilder_.build.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any id missing from the current layout leaves its field null. Only the clickable views
        // below are null-checked, so the rest of MainFragment must tolerate those nulls.
        language_item = ((LinearLayout) hasViews.internalFindViewById(R.id.language_item));
        distance_and_speed_item = ((LinearLayout) hasViews.internalFindViewById(R.id.distance_and_speed_item));
        date_item = ((LinearLayout) hasViews.internalFindViewById(R.id.date_item));
        time_item = ((LinearLayout) hasViews.internalFindViewById(R.id.time_item));
        passcodeSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.passcode_switch));
        settingsLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.settings_list));
        contractsLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.contracts_list));
        privacyLinkView = ((TextView) hasViews.internalFindViewById(R.id.privacy_title));
        wifiSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.wifionly_switch));
        gpsSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.nogps_switch));
        snapToRoadSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.snaptoroads_switch));
        gpsContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.gpsContainer));
        wifiContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.wifiContainer));
        snapToRoadsContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.snapToRoadsContainer));
        obdSeparator = (hasViews.internalFindViewById(R.id.obdSeparator));
        // The two terms views are only needed for their click listeners, so they are kept as
        // locals rather than fields.
        View view_mycobra_terms = hasViews.internalFindViewById(R.id.mycobra_terms);
        View view_google_terms = hasViews.internalFindViewById(R.id.google_terms);
        if (language_item!= null) {
            language_item.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MainFragment_.this.languageClick(view);
                }

            }
            );
        }
        if (distance_and_speed_item!= null) {
            distance_and_speed_item.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MainFragment_.this.distanceClick(view);
                }

            }
            );
        }
        if (date_item!= null) {
            date_item.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MainFragment_.this.dateClick(view);
                }

            }
            );
        }
        if (time_item!= null) {
            time_item.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MainFragment_.this.timeClick(view);
                }

            }
            );
        }
        if (view_mycobra_terms!= null) {
            view_mycobra_terms.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MainFragment_.this.cobraTermsClick();
                }

            }
            );
        }
        if (privacyLinkView!= null) {
            privacyLinkView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MainFragment_.this.cobraPrivacyClick();
                }

            }
            );
        }
        if (view_google_terms!= null) {
            view_google_terms.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MainFragment_.this.googleTermsClick();
                }

            }
            );
        }
        // afterViews runs last, so it sees every field bound and every listener attached.
        afterViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId_ = item.getItemId();
        // The info button is consumed here (returns true); any other item falls through to the
        // superclass.
        if (itemId_ == R.id.info_button) {
            infoButton();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the dialog is shown synchronously. From any other thread the call is
        // posted with zero delay, so it returns before the dialog appears.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MainFragment_.super.showProgressDialog(reqCode, message);
                }

            }, 0L);
        }
    }

    @Override
    public void dismissDefaultProgressDialog() {
        // Same thread rule as showProgressDialog. A dismiss posted from a worker thread runs after
        // any show that was already queued before it.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MainFragment_.super.dismissDefaultProgressDialog();
                }

            }, 0L);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment dialog, final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialog, tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MainFragment_.super.dismissDialog(dialog, tag);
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
                    MainFragment_.super.dismissDialog(tag);
                }

            }, 0L);
        }
    }

    @Override
    public void reloadData() {
        // Task arguments are an id, a delay of 1000 ms and a serial, so super.reloadData runs off
        // the UI thread one second later and the caller returns at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {


            @Override
            public void execute() {
                try {
                    MainFragment_.super.reloadData();
                } catch (Throwable e) {
                    // Anything thrown by reloadData, errors included, goes to the process's
                    // default uncaught-exception handler instead of being lost in the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, MainFragment>
    {


        @Override
        public MainFragment build() {
            // Always builds the wrapper class, so the result has the view binding and thread
            // routing above, even though build is typed as MainFragment.
            MainFragment_ fragment_ = new MainFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
