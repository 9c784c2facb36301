/*
 * Binds a driving-score screen's views and click handlers onto WeeklyScoreFragment, fills in its
 * appLib field and moves some of its UI calls onto the main thread. onCreate briefly swaps in this
 * instance's own notifier, so init_ registers the fragment as a view-change listener on it.
 * onCreateView inflates and keeps the root view. onViewCreated then fires the notifier, and
 * onViewChanged looks up every widget through internalFindViewById, attaches the click listeners
 * and calls initViews. onDestroyView clears all the view references, and the nested builder
 * creates instances that carry an arguments bundle.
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
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WeeklyScoreFragment_
    extends WeeklyScoreFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Private to this instance, so only listeners registered during this fragment's onCreate
     * receive its view-change callback.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier it replaced, which is put back after super.onCreate
        // so registrations made elsewhere go to their own notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // init_ runs before the superclass onCreate, so appLib and the options-menu flag are
        // already set by the time that code runs.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView and after onDestroyView every lookup returns null, so onViewChanged
        // would leave all fields null and attach no listeners.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass takes priority; the layout is inflated only if it returns
        // null, with attachToRoot false because the fragment manager adds the view to the
        // container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_weekly_score, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these fields keeps the fragment from holding widgets whose view is gone; a
        // recreated view binds them again in onViewChanged.
        contentView_ = null;
        monthlyScoreGraph = null;
        txtDailyValue1 = null;
        txtDailyValue2 = null;
        txtDailyValue3 = null;
        selectDateContainer = null;
        btChangeDate = null;
        monthsDataContainer = null;
        monthSpinner = null;
        yearSpinner = null;
        loadingCircle = null;
        btMonthlyScoreInfo = null;
        infoButton = null;
    }

    private void init_(Bundle savedInstanceState) {
        // This registers on onViewChangedNotifier_, because onCreate has made it the current
        // notifier; setHasOptionsMenu(true) is what makes the framework call onCreateOptionsMenu.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs onViewChanged on this fragment; it must follow onCreateView, since the lookups read
        // contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static WeeklyScoreFragment_ .FragmentBuilder_ builder() {
        return new WeeklyScoreFragment_ .FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any id missing from the layout gives null, and a widget of another type at that id
        // throws ClassCastException at the cast.
        monthlyScoreGraph = ((LineChart) hasViews.internalFindViewById(R.id.monthlyScoreGraph));
        txtDailyValue1 = ((TextView) hasViews.internalFindViewById(R.id.txtDailyValue1));
        txtDailyValue2 = ((TextView) hasViews.internalFindViewById(R.id.txtDailyValue2));
        txtDailyValue3 = ((TextView) hasViews.internalFindViewById(R.id.txtDailyValue3));
        selectDateContainer = hasViews.internalFindViewById(R.id.selectDateContainer);
        btChangeDate = ((Button) hasViews.internalFindViewById(R.id.btChangeDate));
        monthsDataContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.monthsDataContainer));
        monthSpinner = ((Spinner) hasViews.internalFindViewById(R.id.monthSpinner));
        yearSpinner = ((Spinner) hasViews.internalFindViewById(R.id.yearSpinner));
        loadingCircle = ((ProgressBar) hasViews.internalFindViewById(R.id.loadingCircle));
        btMonthlyScoreInfo = ((Button) hasViews.internalFindViewById(R.id.btMonthlyScoreInfo));
        infoButton = ((FloatingActionButton) hasViews.internalFindViewById(R.id.bh_monthly_info_button));
        // Each listener is attached only when its widget was found; both info buttons lead to the
        // same showInfo call.
        if (btChangeDate!= null) {
            btChangeDate.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    WeeklyScoreFragment_ .this.changeDateClicked();
                }

            }
            );
        }
        if (btMonthlyScoreInfo!= null) {
            btMonthlyScoreInfo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    WeeklyScoreFragment_ .this.showInfo();
                }

            }
            );
        }
        if (infoButton!= null) {
            infoButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    WeeklyScoreFragment_ .this.showInfo();
                }

            }
            );
        }
        // Called last, so initViews sees every widget field and listener already in place.
        initViews();
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the superclass runs at once; from any other thread the call is posted
        // to the UI thread with no delay, so this method returns before the dialog is shown.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    WeeklyScoreFragment_ .super.showProgressDialog(reqCode, message);
                }

            }
            , 0L);
        }
    }

    /**
     * Same thread rule as showProgressDialog: direct on the main thread, otherwise posted and run
     * later.
     */
    @Override
    public void dismissDefaultProgressDialog() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    WeeklyScoreFragment_ .super.dismissDefaultProgressDialog();
                }

            }
            , 0L);
        }
    }

    /**
     * Same thread rule; the dialog and tag are final so the posted Runnable can use them.
     */
    @Override
    public void dismissDialog(final DialogFragment dialogFragment, final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialogFragment, tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    WeeklyScoreFragment_ .super.dismissDialog(dialogFragment, tag);
                }

            }
            , 0L);
        }
    }

    /**
     * Same thread rule as the other dismissDialog overload.
     */
    @Override
    public void dismissDialog(final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    WeeklyScoreFragment_ .super.dismissDialog(tag);
                }

            }
            , 0L);
        }
    }

    /**
     * A graph refresh asked for from a background thread is posted to the UI thread, so it may run
     * after the caller has moved on.
     */
    @Override
    public void updateGraph() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.updateGraph();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    WeeklyScoreFragment_ .super.updateGraph();
                }

            }
            , 0L);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Taken before the superclass handles the menu, so findMenuItem is set while that code
        // runs; findItem gives null if the menu has no item with that id.
        findMenuItem = menu.findItem(R.id.bhFindMenuItem);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<WeeklyScoreFragment_ .FragmentBuilder_, WeeklyScoreFragment>
    {


        @Override
        public WeeklyScoreFragment build() {
            // The builder always creates this subclass, not the plain base type, so view binding
            // and thread routing apply, and it passes on the arguments collected by
            // FragmentBuilder.
            WeeklyScoreFragment_ fragment_ = new WeeklyScoreFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
