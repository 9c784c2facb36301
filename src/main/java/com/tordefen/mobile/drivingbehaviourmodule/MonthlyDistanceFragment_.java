/*
 * Binds the monthly-distance screen's chart, daily value texts, time-of-day dots, day/month/year
 * spinners and buttons onto MonthlyDistanceFragment, and makes its dialog and graph methods run on
 * the main thread. onCreate registers the fragment on its own notifier. onViewCreated then
 * triggers onViewChanged, which fills the fields, attaches the click handlers and finally runs
 * initViews. onDestroyView nulls all of them again. Instances are created through builder(), which
 * sets the argument bundle on a new subclass instance.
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

public final class MonthlyDistanceFragment_ extends MonthlyDistanceFragment implements HasViews, OnViewChangedListener {

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Temporarily makes this fragment's notifier current so that init_ registers on it, then
        // puts the previous notifier back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before the parent's onCreate, so appLib and the options-menu flag are already in
        // place when it executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // With no view yet, or after it was destroyed, lookups return null instead of failing.
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view takes precedence; the fixed layout is inflated, unattached, only when
        // the parent supplies none.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_monthly_distance, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releasing these references lets the old view hierarchy be collected while the fragment
        // survives; they are refilled when the next view is created.
        contentView_ = null;
        monthlyDistanceGraph = null;
        txtDailyValue1 = null;
        txtDailyValue2 = null;
        txtDailyValue3 = null;
        selectDateContainer = null;
        dailyMorningDot = null;
        dailyAfternoonDot = null;
        dailyNightDot = null;
        btChangeDate = null;
        daySpinner = null;
        monthSpinner = null;
        yearSpinner = null;
        loadingCircle = null;
        infoButton = null;
        btMonthlyDistanceInfo = null;
        panelDayTable = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Lands on onViewChangedNotifier_, because onCreate made it current just before this call.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifies only after super.onViewCreated, so binding starts once the parent has handled
        // the new view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any id missing from the current layout yields null here, and each cast assumes the
        // widget has the matching type.
        monthlyDistanceGraph = (BarChart) hasViews.internalFindViewById(R.id.monthlyDistanceGraph);
        txtDailyValue1 = (TextView) hasViews.internalFindViewById(R.id.txtDailyValue1);
        txtDailyValue2 = (TextView) hasViews.internalFindViewById(R.id.txtDailyValue2);
        txtDailyValue3 = (TextView) hasViews.internalFindViewById(R.id.txtDailyValue3);
        selectDateContainer = hasViews.internalFindViewById(R.id.selectDateContainer);
        // The three time-of-day dots are bound as plain View, with no cast.
        dailyMorningDot = hasViews.internalFindViewById(R.id.dailyMorningDot);
        dailyAfternoonDot = hasViews.internalFindViewById(R.id.dailyAfternoonDot);
        dailyNightDot = hasViews.internalFindViewById(R.id.dailyNightDot);
        btChangeDate = (Button) hasViews.internalFindViewById(R.id.btChangeDate);
        daySpinner = (Spinner) hasViews.internalFindViewById(R.id.daySpinner);
        monthSpinner = (Spinner) hasViews.internalFindViewById(R.id.monthSpinner);
        yearSpinner = (Spinner) hasViews.internalFindViewById(R.id.yearSpinner);
        loadingCircle = (ProgressBar) hasViews.internalFindViewById(R.id.loadingCircle);
        infoButton = (FloatingActionButton) hasViews.internalFindViewById(R.id.bh_monthly_info_button);
        btMonthlyDistanceInfo = (Button) hasViews.internalFindViewById(R.id.btMonthlyDistanceInfo);
        panelDayTable = (LinearLayout) hasViews.internalFindViewById(R.id.panelDayTable);
        // Only buttons that were found get listeners, so a missing one leaves its action unbound
        // rather than failing.
        if (btChangeDate != null) {
            btChangeDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MonthlyDistanceFragment_.this.changeDateClicked();
                }
            });
        }
        if (btMonthlyDistanceInfo != null) {
            btMonthlyDistanceInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both the text info button and the floating info button open showInfo.
                    MonthlyDistanceFragment_.this.showInfo();
                }
            });
        }
        if (infoButton != null) {
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MonthlyDistanceFragment_.this.showInfo();
                }
            });
        }
        // Runs after every field is bound and every listener attached, so initViews can use them
        // all.
        initViews();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_driving_behaviour, menu);
        // findMenuItem is stored before super runs, so the parent's menu handling can rely on it.
        findMenuItem = menu.findItem(R.id.bhFindMenuItem);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the parent method runs at once; elsewhere it is posted to the UI
        // thread with zero delay, and this method returns before it runs. The other dismiss
        // methods and updateGraph repeat this split.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    MonthlyDistanceFragment_.super.showProgressDialog(reqCode, message);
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
                    MonthlyDistanceFragment_.super.dismissDefaultProgressDialog();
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
                    MonthlyDistanceFragment_.super.dismissDialog(dialogFragment, tag);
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
                    MonthlyDistanceFragment_.super.dismissDialog(tag);
                }
            }, 0L);
        }
    }

    @Override
    public void updateGraph() {
        // Lets any thread ask for a chart refresh while the parent's update runs only on the main
        // thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.updateGraph();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    MonthlyDistanceFragment_.super.updateGraph();
                }
            }, 0L);
        }
    }

    /**
     * Builds fragments from the bundle gathered by the inherited builder methods.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, MonthlyDistanceFragment> {

        @Override
        public MonthlyDistanceFragment build() {
            MonthlyDistanceFragment_ fragment_ = new MonthlyDistanceFragment_();
            // Setting arguments before returning keeps them available when the framework recreates
            // the fragment.
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
