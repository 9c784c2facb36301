/*
 * Subclass of RoadTypeFragment that sets its dependencies, binds its views and click handlers, and
 * moves several UI calls onto the main thread. onCreate registers this object for view-change
 * callbacks and sets appLib before the base onCreate runs. onCreateView inflates
 * fragment_road_type when the base returns no view, and onViewCreated then fires onViewChanged,
 * which looks up every view field through internalFindViewById, attaches the click handlers and
 * calls initViews last. onDestroyView drops all those references, and builder creates instances
 * that carry arguments.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.github.mikephil.charting.charts.PieChart;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RoadTypeFragment_ extends RoadTypeFragment implements HasViews, OnViewChangedListener {

    /**
     * Root view returned by onCreateView; it is null before that call and after onDestroyView, and
     * then every lookup returns null.
     */
    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's own notifier the current one so the registration in init_ lands on
        // it; the previous notifier is put back afterwards so listeners registered later are not
        // attached here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so appLib is already set and the options menu already
        // enabled when the base class's onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // With no root view no lookup is possible; returning null lets onViewChanged assign null
        // fields and skip the listener setup.
        if (contentView_ == null) {
            return null;
        }
        // Unchecked cast: the type the caller expects must match the view found for the id,
        // otherwise a ClassCastException occurs at the assignment.
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class may supply its own view; only when it returns null is the default layout
        // inflated, and it is not attached to the container because the framework adds it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_road_type, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The fragment can outlive its view, for example on the back stack, so every bound view
        // field is cleared to stop it holding the destroyed view hierarchy; onViewChanged fills
        // them again after the next onCreateView.
        super.onDestroyView();
        contentView_ = null;
        lbRoadType = null;
        txtTotalKm = null;
        txtTotalUsage = null;
        txtTotalComm = null;
        txtExtraUrbanComm = null;
        txtExtraUrbanUsage = null;
        txtUrbanComm = null;
        txtUrbanUsage = null;
        txtMotorwayComm = null;
        txtMotorwayUsage = null;
        txtMorningDistanceKm = null;
        txtMorningDistanceUsage = null;
        txtMorningDistanceComm = null;
        txtAfternoonDistanceKm = null;
        txtAfternoonDistanceUsage = null;
        txtAfternoonDistanceComm = null;
        txtNightDistanceKm = null;
        txtNightDistanceUsage = null;
        txtNightDistanceComm = null;
        roadTypeGraph = null;
        roadTypeGraphDetail = null;
        txtMonthRef = null;
        btChangeDate = null;
        txtDistTitle = null;
        roadTypeDetailsContainer = null;
        selectDateContainer = null;
        yearSpinner = null;
        btRoadTypeScoreInfo = null;
        infoButton = null;
        barDrivenMorningDistanceUsage = null;
        barDrivenMorningDistanceComm = null;
        barDrivenAfternoonDistanceUsage = null;
        barDrivenAfternoonDistanceComm = null;
        barDrivenNightDistanceUsage = null;
        barDrivenNightDistanceComm = null;
        txtUsagePMUrban = null;
        txtUsagePMExtraUrban = null;
        monthSpinner = null;
        loadingCircle = null;
        roadUrbanDot = null;
        roadExtraUrbanDot = null;
        roadMotorwayDot = null;
        txtUsagePMMotorway = null;
        txtCommPMUrban = null;
        txtCommPMExtraUrban = null;
        txtCommPMMotorway = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registers on whichever notifier onCreate made current, which is onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(getActivity());
        // Without this flag the framework never calls onCreateOptionsMenu below.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The base onViewCreated runs first, so it cannot yet use the view fields; they are bound
        // only by the notification that follows.
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Builds a RoadTypeFragment_ rather than the base class, so the view binding and thread
     * handling in this class apply to fragments created this way.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is filled by an id lookup in the root view; a missing id leaves the field
        // null, and a view whose class differs from the cast throws ClassCastException.
        lbRoadType = (TextView) hasViews.internalFindViewById(R.id.lbRoadType);
        txtTotalKm = (TextView) hasViews.internalFindViewById(R.id.txtTotalKm);
        txtTotalUsage = (TextView) hasViews.internalFindViewById(R.id.txtTotalUsage);
        txtTotalComm = (TextView) hasViews.internalFindViewById(R.id.txtTotalComm);
        txtExtraUrbanComm = (TextView) hasViews.internalFindViewById(R.id.txtExtraUrbanComm);
        txtExtraUrbanUsage = (TextView) hasViews.internalFindViewById(R.id.txtExtraUrbanUsage);
        txtUrbanComm = (TextView) hasViews.internalFindViewById(R.id.txtUrbanComm);
        txtUrbanUsage = (TextView) hasViews.internalFindViewById(R.id.txtUrbanUsage);
        txtMotorwayComm = (TextView) hasViews.internalFindViewById(R.id.txtMotorwayComm);
        txtMotorwayUsage = (TextView) hasViews.internalFindViewById(R.id.txtMotorwayUsage);
        txtMorningDistanceKm = (TextView) hasViews.internalFindViewById(R.id.txtMorningDistanceKm);
        txtMorningDistanceUsage = (TextView) hasViews.internalFindViewById(R.id.txtMorningDistanceUsage);
        txtMorningDistanceComm = (TextView) hasViews.internalFindViewById(R.id.txtMorningDistanceComm);
        txtAfternoonDistanceKm = (TextView) hasViews.internalFindViewById(R.id.txtAfternoonDistanceKm);
        txtAfternoonDistanceUsage = (TextView) hasViews.internalFindViewById(R.id.txtAfternoonDistanceUsage);
        txtAfternoonDistanceComm = (TextView) hasViews.internalFindViewById(R.id.txtAfternoonDistanceComm);
        txtNightDistanceKm = (TextView) hasViews.internalFindViewById(R.id.txtNightDistanceKm);
        txtNightDistanceUsage = (TextView) hasViews.internalFindViewById(R.id.txtNightDistanceUsage);
        txtNightDistanceComm = (TextView) hasViews.internalFindViewById(R.id.txtNightDistanceComm);
        roadTypeGraph = (PieChart) hasViews.internalFindViewById(R.id.roadTypeGraph);
        roadTypeGraphDetail = (PieChart) hasViews.internalFindViewById(R.id.roadTypeGraphDetail);
        txtMonthRef = (TextView) hasViews.internalFindViewById(R.id.txtMonthRef);
        btChangeDate = (Button) hasViews.internalFindViewById(R.id.btChangeDate);
        txtDistTitle = (TextView) hasViews.internalFindViewById(R.id.txtDistTitle);
        roadTypeDetailsContainer = (LinearLayout) hasViews.internalFindViewById(R.id.roadTypeDetailsContainer);
        // Lookups without a cast take their type from the field being assigned.
        selectDateContainer = hasViews.internalFindViewById(R.id.selectDateContainer);
        yearSpinner = (Spinner) hasViews.internalFindViewById(R.id.yearSpinner);
        btRoadTypeScoreInfo = (Button) hasViews.internalFindViewById(R.id.btRoadTypeScoreInfo);
        infoButton = (FloatingActionButton) hasViews.internalFindViewById(R.id.bh_road_info_button);
        barDrivenMorningDistanceUsage = hasViews.internalFindViewById(R.id.barDrivenMorningDistanceUsage);
        barDrivenMorningDistanceComm = hasViews.internalFindViewById(R.id.barDrivenMorningDistanceComm);
        barDrivenAfternoonDistanceUsage = hasViews.internalFindViewById(R.id.barDrivenAfternoonDistanceUsage);
        barDrivenAfternoonDistanceComm = hasViews.internalFindViewById(R.id.barDrivenAfternoonDistanceComm);
        barDrivenNightDistanceUsage = hasViews.internalFindViewById(R.id.barDrivenNightDistanceUsage);
        barDrivenNightDistanceComm = hasViews.internalFindViewById(R.id.barDrivenNightDistanceComm);
        txtUsagePMUrban = (TextView) hasViews.internalFindViewById(R.id.txtUsagePMUrban);
        txtUsagePMExtraUrban = (TextView) hasViews.internalFindViewById(R.id.txtUsagePMExtraUrban);
        monthSpinner = (Spinner) hasViews.internalFindViewById(R.id.monthSpinner);
        loadingCircle = (ProgressBar) hasViews.internalFindViewById(R.id.loadingCircle);
        roadUrbanDot = hasViews.internalFindViewById(R.id.roadUrbanDot);
        roadExtraUrbanDot = hasViews.internalFindViewById(R.id.roadExtraUrbanDot);
        roadMotorwayDot = hasViews.internalFindViewById(R.id.roadMotorwayDot);
        txtUsagePMMotorway = (TextView) hasViews.internalFindViewById(R.id.txtUsagePMMotorway);
        txtCommPMUrban = (TextView) hasViews.internalFindViewById(R.id.txtCommPMUrban);
        txtCommPMExtraUrban = (TextView) hasViews.internalFindViewById(R.id.txtCommPMExtraUrban);
        txtCommPMMotorway = (TextView) hasViews.internalFindViewById(R.id.txtCommPMMotorway);
        // A handler is attached only to a view that exists in the current layout.
        if (btChangeDate != null) {
            btChangeDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RoadTypeFragment_.this.changeDateClicked();
                }
            });
        }
        if (btRoadTypeScoreInfo != null) {
            btRoadTypeScoreInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RoadTypeFragment_.this.showInfo();
                }
            });
        }
        // The floating info button and btRoadTypeScoreInfo both lead to showInfo.
        if (infoButton != null) {
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RoadTypeFragment_.this.showInfo();
                }
            });
        }
        // Called last, after every field is assigned, so initViews can use any bound view.
        initViews();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The menu is inflated and findMenuItem assigned before the base implementation runs, so
        // the base sees the field already set.
        menuInflater.inflate(R.menu.menu_driving_behaviour, menu);
        findMenuItem = menu.findItem(R.id.bhFindMenuItem);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the base method runs at once; from any other thread it is posted to
        // the main thread with no delay, so this call returns before the dialog is shown.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    // RoadTypeFragment_.super targets the base implementation; a plain
                    // showProgressDialog call here would go back through this override.
                    RoadTypeFragment_.super.showProgressDialog(reqCode, message);
                }
            }, 0L);
        }
    }

    @Override
    public void dismissDefaultProgressDialog() {
        // Same thread rule as showProgressDialog: the call runs directly on the main thread and is
        // otherwise posted to run there later.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    RoadTypeFragment_.super.dismissDefaultProgressDialog();
                }
            }, 0L);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment dialogFragment, final String tag) {
        // The dialog and tag are captured as finals so the posted task can still use them after
        // this method returns.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialogFragment, tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    RoadTypeFragment_.super.dismissDialog(dialogFragment, tag);
                }
            }, 0L);
        }
    }

    @Override
    public void dismissDialog(final String tag) {
        // This tag-only variant is sent to the main thread in the same way.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    RoadTypeFragment_.super.dismissDialog(tag);
                }
            }, 0L);
        }
    }

    @Override
    public void updateGraph() {
        // Graph updates change the PieChart views, which Android requires to happen on the main
        // thread, so calls made from background work are posted there.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.updateGraph();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    RoadTypeFragment_.super.updateGraph();
                }
            }, 0L);
        }
    }

    /**
     * Fluent builder whose args bundle reaches the new fragment through setArguments, so the
     * values survive when the framework recreates the fragment.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, RoadTypeFragment> {

        @Override
        public RoadTypeFragment build() {
            RoadTypeFragment_ fragment_ = new RoadTypeFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
