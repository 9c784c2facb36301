/*
 * Subclass of MonthlyScoreFragment that binds its views, click handlers, app library instance and
 * options menu, and makes five UI methods (showProgressDialog, dismissDefaultProgressDialog, both
 * dismissDialog overloads and updateGraph) run on the main thread. onCreate installs this
 * fragment's notifier while init_ registers the fragment as its listener. onCreateView stores the
 * root view in contentView_, and onViewCreated fires the notifier, so onViewChanged looks up each
 * view through internalFindViewById, attaches listeners, then calls initViews. onDestroyView
 * clears those references, and the next view creation binds them again. The nested builder returns
 * this subclass with its argument bundle set.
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

public final class MonthlyScoreFragment_
    extends MonthlyScoreFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listener registered in init_; it is fired only from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view for internalFindViewById, so every lookup returns null before onCreateView or
     * after onDestroyView.
     */
    private View contentView_;

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier the current one, so registerOnViewChangedListener in
        // init_ adds the fragment to it. The previous notifier is put back afterwards, so other
        // components' registrations stay with their own notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so appLib and the options-menu flag are already set when the
        // superclass's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        return ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass may build its own view. Only when it returns null is
        // fragment_monthly_score inflated, with attachToRoot false because the fragment manager
        // adds the view to the container itself.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_monthly_score, container, false);
        }
        contentView_ = view;
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the destroyed view hierarchy. Fields stay null until the next onViewCreated
        // binds them again.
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
        tvMonthlyScoreNoData = null;
        infoButton = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Called from onCreate, when getActivity() returns the attached activity.
        appLib = CobraAppLib_.getInstance_(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any of these lookups yields null when the layout lacks that id. A view of a different
        // type makes the cast throw ClassCastException.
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
        tvMonthlyScoreNoData = ((TextView) hasViews.internalFindViewById(R.id.tvMonthlyScoreNoData));
        infoButton = ((FloatingActionButton) hasViews.internalFindViewById(R.id.bh_monthly_info_button));
        // The null check means a missing button simply gets no listener instead of causing a
        // crash.
        if (btChangeDate!= null) {
            btChangeDate.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    changeDateClicked();
                }

            }
            );
        }
        if (btMonthlyScoreInfo!= null) {
            btMonthlyScoreInfo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    showInfo();
                }

            }
            );
        }
        // Both this floating button and btMonthlyScoreInfo open the same showInfo action.
        if (infoButton!= null) {
            infoButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    showInfo();
                }

            }
            );
        }
        // Runs last, after every view field is bound and all listeners are attached.
        initViews();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_driving_behaviour, menu);
        // Stored after inflation so the superclass's onCreateOptionsMenu can use it. It is null if
        // the menu has no item with that id.
        findMenuItem = menu.findItem(R.id.bhFindMenuItem);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the superclass method runs at once. From any other thread the call is
        // posted with zero delay, so it runs later and the caller does not wait for it.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    // The qualified super call reaches the superclass version, so the posted task
                    // does not re-enter this override.
                    MonthlyScoreFragment_.super.showProgressDialog(reqCode, message);
                }

            }, 0L);
        }
    }

    @Override
    public void dismissDefaultProgressDialog() {
        // Same thread dispatch as showProgressDialog.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    MonthlyScoreFragment_.super.dismissDefaultProgressDialog();
                }

            }, 0L);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment dialogFragment, final String tag) {
        // The parameters are final so the posted Runnable can capture them.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialogFragment, tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    MonthlyScoreFragment_.super.dismissDialog(dialogFragment, tag);
                }

            }, 0L);
        }
    }

    @Override
    public void dismissDialog(final String tag) {
        // Same dispatch, for the tag-only overload.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    MonthlyScoreFragment_.super.dismissDialog(tag);
                }

            }, 0L);
        }
    }

    @Override
    public void updateGraph() {
        // A posted graph update runs after the caller returns, so code right after updateGraph
        // cannot rely on the graph being redrawn.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.updateGraph();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    MonthlyScoreFragment_.super.updateGraph();
                }

            }, 0L);
        }
    }

    /**
     * Builder whose build method creates this subclass, so the binding and thread dispatch above
     * take effect.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, MonthlyScoreFragment>
    {


        @Override
        public MonthlyScoreFragment build() {
            MonthlyScoreFragment_ fragment_ = new MonthlyScoreFragment_();
            // args is the bundle accumulated through the inherited FragmentBuilder setters.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
