/*
 * Adds view binding, click wiring and thread hopping to BikeUsageFragment through the
 * AndroidAnnotations API. During onCreate this fragment registers itself as the view-change
 * listener. When the view exists, onViewCreated triggers onViewChanged, which looks up every view
 * field, attaches the info-button listeners and finally calls initViews. The dialog methods run
 * the parent's version at once on the main thread and post it otherwise. updateView is always
 * posted. onDestroyView drops every view reference so that the next onViewChanged can rebind them.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.json.JSONObject;

/**
 * The parent supplies the view fields, appLib, initViews, showInfo and the dialog and update
 * logic; this subclass only fills and routes them.
 */
public final class BikeUsageFragment_ extends BikeUsageFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listeners registered in init_; calling notifyViewChanged on it in onViewCreated is
     * what reaches onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view returned from onCreateView; it is null before the view is created and after
     * onDestroyView, and view lookups depend on it.
     */
    private View contentView_;

    public BikeUsageFragment_() {
    }

    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier the current one, so that registerOnViewChangedListener in
        // init_ adds this fragment to it; the previous notifier is put back after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        // Gives null instead of throwing when there is no view yet, which is why onViewChanged
        // checks the buttons for null before wiring them.
        return (contentView_ == null ? null : (T) contentView_.findViewById(id));
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view built by the parent wins; fragment_bikeusage is inflated only when the parent
        // returns null, with attachToRoot false because the fragment manager attaches the view
        // itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_bikeusage, container, false);
        }
        return contentView_;
    }

    public void onDestroyView() {
        super.onDestroyView();
        // References are cleared after super so the fragment keeps no views from a destroyed
        // hierarchy; the next onViewCreated binds fresh ones.
        contentView_ = null;
        usageView = null;
        lbPercSP = null;
        icTK = null;
        txtTK = null;
        icFD = null;
        bikeNoData = null;
        db_usage_tab_bars = null;
        txtFD = null;
        bike_text_container = null;
        btdbInfo1 = null;
        barDrivenWithSmartphoneBg = null;
        barDrivenWithSmartphone = null;
        barForecastedBg = null;
        barForecasted = null;
        infoButton = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // appLib is set before super.onCreate, so the parent's onCreate can already use it;
        // getActivity is non-null here because onCreate follows attachment.
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the parent's onViewCreated, so the parent sees unbound view fields there;
        // initViews runs only afterwards, from onViewChanged.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static BikeUsageFragment_ .FragmentBuilder_ builder() {
        return new BikeUsageFragment_ .FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        // Each field is looked up by id in contentView_, so an id missing from the layout leaves
        // its field null.
        usageView = ((UsageView) hasViews.internalFindViewById(R.id.usageView));
        lbPercSP = ((TextView) hasViews.internalFindViewById(R.id.lbPercSP));
        icTK = ((TextView) hasViews.internalFindViewById(R.id.icTK));
        txtTK = ((TextView) hasViews.internalFindViewById(R.id.txtTK));
        icFD = ((TextView) hasViews.internalFindViewById(R.id.icFD));
        bikeNoData = ((TextView) hasViews.internalFindViewById(R.id.bikeNoData));
        db_usage_tab_bars = ((LinearLayout) hasViews.internalFindViewById(R.id.db_usage_tab_bars));
        txtFD = ((TextView) hasViews.internalFindViewById(R.id.txtFD));
        bike_text_container = ((LinearLayout) hasViews.internalFindViewById(R.id.bike_text_container));
        btdbInfo1 = ((Button) hasViews.internalFindViewById(R.id.btdbInfo1));
        barDrivenWithSmartphoneBg = hasViews.internalFindViewById(R.id.barDrivenWithSmartphoneBg);
        barDrivenWithSmartphone = hasViews.internalFindViewById(R.id.barDrivenWithSmartphone);
        barForecastedBg = hasViews.internalFindViewById(R.id.barForecastedBg);
        barForecasted = hasViews.internalFindViewById(R.id.barForecasted);
        infoButton = ((FloatingActionButton) hasViews.internalFindViewById(R.id.bh_usage_info_button));
        // Both btdbInfo1 and the floating infoButton lead to the same showInfo call.
        if (btdbInfo1 != null) {
            btdbInfo1 .setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    BikeUsageFragment_ .this.showInfo();
                }

            });
        }
        if (infoButton != null) {
            infoButton .setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    BikeUsageFragment_ .this.showInfo();
                }

            });
        }
        // Comes last, so initViews sees every bound field and the click listeners already
        // attached.
        initViews();
    }

    public void showProgressDialog(final int reqCode, final String message) {
        // Called on the main thread, the parent method runs synchronously; from any other thread
        // it is posted and this call returns before it has run.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            // Posted with an empty id and a delay of 0, so it runs on the main thread's next turn.
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    BikeUsageFragment_ .super.showProgressDialog(reqCode, message);
                }

            }, 0L);
        }
    }

    public void dismissDefaultProgressDialog() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    BikeUsageFragment_ .super.dismissDefaultProgressDialog();
                }

            }, 0L);
        }
    }

    public void dismissDialog(final DialogFragment dialogFragment, final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialogFragment, tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    BikeUsageFragment_ .super.dismissDialog(dialogFragment, tag);
                }

            }, 0L);
        }
    }

    public void dismissDialog(final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    BikeUsageFragment_ .super.dismissDialog(tag);
                }

            }, 0L);
        }
    }

    public void updateView(final JSONObject customerInfos) {
        // Unlike the dialog methods, this posts even when already on the main thread, so the
        // parent's updateView never runs inside the caller.
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                BikeUsageFragment_ .super.updateView(customerInfos);
            }

        }, 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<BikeUsageFragment_ .FragmentBuilder_, BikeUsageFragment>
    {


        /**
         * The builder's args bundle becomes the fragment's arguments, so the values set on the
         * builder are there when the fragment is created.
         */
        public BikeUsageFragment build() {
            BikeUsageFragment_ fragment_ = new BikeUsageFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
