/*
 * Binds the journey-length screen's chart, per-distance-band text views, date controls and buttons
 * onto JourneyLengthFragment, and makes several of its dialog and graph methods run on the main
 * thread. During onCreate the fragment registers itself as a listener on its own
 * OnViewChangedNotifier. When onViewCreated fires, that notifier calls onViewChanged, which looks
 * up each widget under contentView_, wires the buttons and then calls initViews. onDestroyView
 * clears contentView_ and every view field, so lookups return null until the next view is created.
 * New instances come from builder(), which puts the argument bundle on a fresh subclass instance.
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
import com.github.mikephil.charting.charts.BarChart;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class JourneyLengthFragment_ extends JourneyLengthFragment implements HasViews, OnViewChangedListener {

    /**
     * Root view returned by onCreateView; internalFindViewById searches only under it, and it is
     * null before onCreateView and after onDestroyView.
     */
    private View contentView_;

    /**
     * Each fragment has its own notifier, so only the listener registered while it is current
     * during onCreate is told when this fragment's view exists.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier the current one so the registration in init_ lands on it,
        // then restores the previous notifier afterwards so later registrations elsewhere are not
        // caught by this one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so appLib is set and the options menu is enabled by the time
        // the parent's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null rather than throwing when there is no view, which is why onViewChanged
        // checks each button for null before wiring it.
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the parent's onCreateView takes precedence; the fixed layout is inflated
        // only when the parent returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false because the fragment framework adds the returned view to the
            // container itself.
            contentView_ = inflater.inflate(R.layout.fragment_journey_length, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping these references lets the destroyed view hierarchy be collected while the
        // fragment instance stays alive, for example on the back stack; onViewChanged fills the
        // fields again when a new view is created.
        contentView_ = null;
        journeyLengthGraph = null;
        under1kmTitle = null;
        under1kmAverage = null;
        under1kmTotal = null;
        under1kmPercentage = null;
        under1kmCommunity = null;
        to8kmTitle = null;
        to8kmAverage = null;
        to8kmTotal = null;
        to8kmPercentage = null;
        to8kmCommunity = null;
        to16kmTitle = null;
        to16kmAverage = null;
        to16kmTotal = null;
        to16kmPercentage = null;
        to16kmCommunity = null;
        to80kmTitle = null;
        to80kmAverage = null;
        to80kmTotal = null;
        to80kmPercentage = null;
        to80kmCommunity = null;
        over80kmTitle = null;
        over80kmAverage = null;
        over80kmTotal = null;
        over80kmPercentage = null;
        over80kmCommunity = null;
        txtTitleDistance = null;
        selectDateContainer = null;
        btChangeDate = null;
        monthSpinner = null;
        yearSpinner = null;
        loadingCircle = null;
        infoButton = null;
        btDailyDistanceInfo = null;
        panelDayTable = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with whichever notifier is current, which onCreate has just set to
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(getActivity());
        // Without this flag the framework would not call onCreateOptionsMenu below.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires only after super.onViewCreated has returned, so the field binding in onViewChanged
        // happens once the parent has finished with the new view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Creating the fragment through builder().build() yields this subclass, so the view binding
     * and main-thread handling below apply.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup yields null if the id is absent from the current view, and each cast assumes
        // the layout's widget has the matching type.
        journeyLengthGraph = (BarChart) hasViews.internalFindViewById(R.id.journeyLengthGraph);
        under1kmTitle = (TextView) hasViews.internalFindViewById(R.id.under1kmTitle);
        under1kmAverage = (TextView) hasViews.internalFindViewById(R.id.under1kmAverage);
        under1kmTotal = (TextView) hasViews.internalFindViewById(R.id.under1kmTotal);
        under1kmPercentage = (TextView) hasViews.internalFindViewById(R.id.under1kmPercentage);
        under1kmCommunity = (TextView) hasViews.internalFindViewById(R.id.under1kmCommunity);
        to8kmTitle = (TextView) hasViews.internalFindViewById(R.id.to8kmTitle);
        to8kmAverage = (TextView) hasViews.internalFindViewById(R.id.to8kmAverage);
        to8kmTotal = (TextView) hasViews.internalFindViewById(R.id.to8kmTotal);
        to8kmPercentage = (TextView) hasViews.internalFindViewById(R.id.to8kmPercentage);
        to8kmCommunity = (TextView) hasViews.internalFindViewById(R.id.to8kmCommunity);
        to16kmTitle = (TextView) hasViews.internalFindViewById(R.id.to16kmTitle);
        to16kmAverage = (TextView) hasViews.internalFindViewById(R.id.to16kmAverage);
        to16kmTotal = (TextView) hasViews.internalFindViewById(R.id.to16kmTotal);
        to16kmPercentage = (TextView) hasViews.internalFindViewById(R.id.to16kmPercentage);
        to16kmCommunity = (TextView) hasViews.internalFindViewById(R.id.to16kmCommunity);
        to80kmTitle = (TextView) hasViews.internalFindViewById(R.id.to80kmTitle);
        to80kmAverage = (TextView) hasViews.internalFindViewById(R.id.to80kmAverage);
        to80kmTotal = (TextView) hasViews.internalFindViewById(R.id.to80kmTotal);
        to80kmPercentage = (TextView) hasViews.internalFindViewById(R.id.to80kmPercentage);
        to80kmCommunity = (TextView) hasViews.internalFindViewById(R.id.to80kmCommunity);
        over80kmTitle = (TextView) hasViews.internalFindViewById(R.id.over80kmTitle);
        over80kmAverage = (TextView) hasViews.internalFindViewById(R.id.over80kmAverage);
        over80kmTotal = (TextView) hasViews.internalFindViewById(R.id.over80kmTotal);
        over80kmPercentage = (TextView) hasViews.internalFindViewById(R.id.over80kmPercentage);
        over80kmCommunity = (TextView) hasViews.internalFindViewById(R.id.over80kmCommunity);
        txtTitleDistance = (TextView) hasViews.internalFindViewById(R.id.txtTitleDistance);
        selectDateContainer = hasViews.internalFindViewById(R.id.selectDateContainer);
        btChangeDate = (Button) hasViews.internalFindViewById(R.id.btChangeDate);
        monthSpinner = (Spinner) hasViews.internalFindViewById(R.id.monthSpinner);
        yearSpinner = (Spinner) hasViews.internalFindViewById(R.id.yearSpinner);
        loadingCircle = (ProgressBar) hasViews.internalFindViewById(R.id.loadingCircle);
        // The floating info button is found under an id whose name differs from the field's.
        infoButton = (FloatingActionButton) hasViews.internalFindViewById(R.id.bh_road_info_button);
        btDailyDistanceInfo = (Button) hasViews.internalFindViewById(R.id.btDailyDistanceInfo);
        panelDayTable = (LinearLayout) hasViews.internalFindViewById(R.id.panelDayTable);
        // Listeners are attached only to buttons that were found, so a layout missing one leaves
        // that action unbound instead of failing.
        if (btChangeDate != null) {
            btChangeDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JourneyLengthFragment_.this.changeDateClicked();
                }
            });
        }
        if (btDailyDistanceInfo != null) {
            btDailyDistanceInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The text info button and the floating info button both open the same
                    // showInfo action.
                    JourneyLengthFragment_.this.showInfo();
                }
            });
        }
        if (infoButton != null) {
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JourneyLengthFragment_.this.showInfo();
                }
            });
        }
        // Called last so initViews can rely on every field above having been looked up and every
        // listener attached.
        initViews();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Inflates the shared driving-behaviour menu and keeps its find item before calling super,
        // so the parent's menu code already sees findMenuItem set.
        menuInflater.inflate(R.menu.menu_driving_behaviour, menu);
        findMenuItem = menu.findItem(R.id.bhFindMenuItem);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the parent method runs immediately, before this returns; from any
        // other thread it is posted to the UI thread with zero delay, so the call returns before
        // the dialog is shown. The dismiss methods and updateGraph below follow the same split.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    JourneyLengthFragment_.super.showProgressDialog(reqCode, message);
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
                    JourneyLengthFragment_.super.dismissDefaultProgressDialog();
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
                    JourneyLengthFragment_.super.dismissDialog(dialogFragment, tag);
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
                    JourneyLengthFragment_.super.dismissDialog(tag);
                }
            }, 0L);
        }
    }

    @Override
    public void updateGraph() {
        // Callers on any thread may request a redraw, but the parent's chart update itself only
        // ever runs on the main thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.updateGraph();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    JourneyLengthFragment_.super.updateGraph();
                }
            }, 0L);
        }
    }

    /**
     * Produces fragments from the argument bundle collected through the inherited builder methods.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, JourneyLengthFragment> {

        @Override
        public JourneyLengthFragment build() {
            JourneyLengthFragment_ fragment_ = new JourneyLengthFragment_();
            // Arguments are set before the fragment is returned, so the framework keeps them when
            // it recreates the fragment.
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
