/*
 * Wraps DailyDistanceFragment in the same AndroidAnnotations wiring, and also opts into an options
 * menu. init_ registers the fragment with its notifier, sets appLib and turns on the menu before
 * the parent's onCreate runs. After the view is created, onViewChanged binds the chart, the three
 * value texts, the time-of-day dots, the date spinners and the buttons. It then attaches the
 * date-change and info listeners and calls initViews. The dialog methods and updateGraph run
 * straight away on the main thread and are posted from other threads. onDestroyView clears all
 * these references.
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

/**
 * The view fields, findMenuItem, appLib and the click targets come from the parent, which this
 * class feeds and routes calls into.
 */
public final class DailyDistanceFragment_ extends DailyDistanceFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Notifier whose registered listener, this fragment, is called back from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view from onCreateView; it is null outside the view's lifetime, so lookups during that
     * time give null.
     */
    private View contentView_;

    public DailyDistanceFragment_() {
    }

    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier so that init_ registers with it, and restores the
        // earlier one once super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        // Gives null when no view exists, which the null checks on the buttons in onViewChanged
        // rely on.
        return (contentView_ == null ? null : (T) contentView_.findViewById(id));
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates fragment_daily_distance only if the parent supplied no view; attachToRoot is
        // false because the container adds it later.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_daily_distance, container, false);
        }
        return contentView_;
    }

    public void onDestroyView() {
        // After the view is destroyed, every bound reference is dropped; findMenuItem is left as
        // it is, because it belongs to the menu and not to the view.
        super.onDestroyView();
        contentView_ = null;
        dailyDistanceGraph = null;
        txtDailyValue1 = null;
        txtDailyValue2 = null;
        txtDailyValue3 = null;
        dailyMorningDot = null;
        dailyAfternoonDot = null;
        dailyNightDot = null;
        selectDateContainer = null;
        btChangeDate = null;
        daySpinner = null;
        monthSpinner = null;
        yearSpinner = null;
        loadingCircle = null;
        infoButton = null;
        btDailyDistanceInfo = null;
        panelDayTable = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(getActivity());
        // Without this the framework would not call onCreateOptionsMenu, and findMenuItem would
        // stay unset.
        setHasOptionsMenu(true);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, which binds the views and then calls initViews, after the
        // parent's own onViewCreated has finished.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static DailyDistanceFragment_ .FragmentBuilder_ builder() {
        return new DailyDistanceFragment_ .FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        // Lookups by id in contentView_; any id absent from the layout leaves its field null.
        dailyDistanceGraph = ((BarChart) hasViews.internalFindViewById(R.id.dailyDistanceGraph));
        txtDailyValue1 = ((TextView) hasViews.internalFindViewById(R.id.txtDailyValue1));
        txtDailyValue2 = ((TextView) hasViews.internalFindViewById(R.id.txtDailyValue2));
        txtDailyValue3 = ((TextView) hasViews.internalFindViewById(R.id.txtDailyValue3));
        dailyMorningDot = hasViews.internalFindViewById(R.id.dailyMorningDot);
        dailyAfternoonDot = hasViews.internalFindViewById(R.id.dailyAfternoonDot);
        dailyNightDot = hasViews.internalFindViewById(R.id.dailyNightDot);
        selectDateContainer = hasViews.internalFindViewById(R.id.selectDateContainer);
        btChangeDate = ((Button) hasViews.internalFindViewById(R.id.btChangeDate));
        daySpinner = ((Spinner) hasViews.internalFindViewById(R.id.daySpinner));
        monthSpinner = ((Spinner) hasViews.internalFindViewById(R.id.monthSpinner));
        yearSpinner = ((Spinner) hasViews.internalFindViewById(R.id.yearSpinner));
        loadingCircle = ((ProgressBar) hasViews.internalFindViewById(R.id.loadingCircle));
        infoButton = ((FloatingActionButton) hasViews.internalFindViewById(R.id.bh_daily_info_button));
        btDailyDistanceInfo = ((Button) hasViews.internalFindViewById(R.id.btDailyDistanceInfo));
        panelDayTable = ((LinearLayout) hasViews.internalFindViewById(R.id.panelDayTable));
        // btChangeDate goes to changeDateClicked, while btDailyDistanceInfo and the floating
        // infoButton both go to showInfo.
        if (btChangeDate != null) {
            btChangeDate .setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    DailyDistanceFragment_ .this.changeDateClicked();
                }

            });
        }
        if (btDailyDistanceInfo != null) {
            btDailyDistanceInfo .setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    DailyDistanceFragment_ .this.showInfo();
                }

            });
        }
        if (infoButton != null) {
            infoButton .setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    DailyDistanceFragment_ .this.showInfo();
                }

            });
        }
        // Last step, so initViews sees every view and listener in place.
        initViews();
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated and findMenuItem is stored before super runs, so the parent's
        // onCreateOptionsMenu can already use that item.
        inflater.inflate(R.menu.menu_driving_behaviour, menu);
        findMenuItem = menu.findItem(R.id.bhFindMenuItem);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the parent method runs synchronously; otherwise it is posted and runs
        // later.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            // Empty id with a delay of 0: the parent's version runs on the main thread's next loop
            // turn.
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    DailyDistanceFragment_ .super.showProgressDialog(reqCode, message);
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
                    DailyDistanceFragment_ .super.dismissDefaultProgressDialog();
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
                    DailyDistanceFragment_ .super.dismissDialog(dialogFragment, tag);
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
                    DailyDistanceFragment_ .super.dismissDialog(tag);
                }

            }, 0L);
        }
    }

    public void updateGraph() {
        // updateGraph works the same way, so it may be called from any thread; off the main
        // thread, the redraw happens after this call has returned.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.updateGraph();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    DailyDistanceFragment_ .super.updateGraph();
                }

            }, 0L);
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<DailyDistanceFragment_ .FragmentBuilder_, DailyDistanceFragment>
    {


        /**
         * Creates the subclass, so the wiring above is in place, and hands over the builder's args
         * bundle as the arguments.
         */
        public DailyDistanceFragment build() {
            DailyDistanceFragment_ fragment_ = new DailyDistanceFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
