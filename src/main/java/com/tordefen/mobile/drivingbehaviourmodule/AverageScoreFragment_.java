/*
 * Subclass that wires AverageScoreFragment into the AndroidAnnotations view-binding flow. onCreate
 * registers this instance with its own notifier, onCreateView inflates the layout, and
 * onViewCreated fires that notifier so onViewChanged looks up every view field, attaches showInfo
 * to both info buttons and then calls initViews. Dialog helpers run on the main thread directly or
 * are posted there otherwise, while updateView is always posted, so event handlers can call it
 * from any thread. onDestroyView drops all view references, and FragmentBuilder_ creates instances
 * carrying their arguments.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import org.json.JSONObject;

public final class AverageScoreFragment_
    extends AverageScoreFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Root of the inflated layout; null before onCreateView and after onDestroyView, when view
     * lookups return null.
     */
    private View contentView_;
    /**
     * Per-instance notifier that onCreate installs so this fragment's listener registration lands
     * here.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped in around init_ so registerOnViewChangedListener targets
        // this instance's notifier, then restored so later registrations elsewhere are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends android.view.View> T internalFindViewById(int id) {
        // Searches only this fragment's layout and yields null once the view is gone.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses a view from the base class if it supplies one; otherwise inflates
        // fragment_average_score without attaching, since the fragment manager attaches it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_average_score, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The instance is retained across configuration changes, so clearing these prevents
        // holding views of a destroyed layout.
        contentView_ = null;
        car1 = null;
        car2 = null;
        btAverageScoreInfo = null;
        icCar11 = null;
        icCar12 = null;
        icCar21 = null;
        icCar22 = null;
        icCar31 = null;
        icCar32 = null;
        icCar41 = null;
        icCar42 = null;
        infoButton = null;
        txtCurrentScore = null;
        txtAverageScore = null;
        baseBar = null;
        txtTip1 = null;
        txtTip2 = null;
        weeklyScoreChart = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // appLib must be set before initViews runs, which happens later in onViewChanged.
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, which binds fields while the view exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static AverageScoreFragment_.FragmentBuilder_ builder() {
        // Callers obtain instances through the builder so arguments are set before use.
        return new AverageScoreFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any id missing from the layout leaves its field null; initViews null-checks only
        // btAverageScoreInfo and infoButton.
        car1 = ((TextView) hasViews.internalFindViewById(R.id.car1));
        car2 = ((TextView) hasViews.internalFindViewById(R.id.car2));
        btAverageScoreInfo = ((Button) hasViews.internalFindViewById(R.id.btAverageScoreInfo));
        icCar11 = ((TextView) hasViews.internalFindViewById(R.id.icCar11));
        icCar12 = ((TextView) hasViews.internalFindViewById(R.id.icCar12));
        icCar21 = ((TextView) hasViews.internalFindViewById(R.id.icCar21));
        icCar22 = ((TextView) hasViews.internalFindViewById(R.id.icCar22));
        icCar31 = ((TextView) hasViews.internalFindViewById(R.id.icCar31));
        icCar32 = ((TextView) hasViews.internalFindViewById(R.id.icCar32));
        icCar41 = ((TextView) hasViews.internalFindViewById(R.id.icCar41));
        icCar42 = ((TextView) hasViews.internalFindViewById(R.id.icCar42));
        infoButton = ((FloatingActionButton) hasViews.internalFindViewById(R.id.bh_average_info_button));
        txtCurrentScore = ((TextView) hasViews.internalFindViewById(R.id.bh_average_txtCurrentScore));
        txtAverageScore = ((TextView) hasViews.internalFindViewById(R.id.bh_average_txtAverageScore));
        baseBar = ((View) hasViews.internalFindViewById(R.id.baseBarBg));
        txtTip1 = ((TextView) hasViews.internalFindViewById(R.id.bh_average_tip1));
        txtTip2 = ((TextView) hasViews.internalFindViewById(R.id.bh_average_tip2));
        weeklyScoreChart = ((LineChart) hasViews.internalFindViewById(R.id.averageScoreWeeklyGraph));
        {
            // Click listeners are attached only when each button exists in the layout.
            View view = ((View) hasViews.internalFindViewById(R.id.bh_average_info_button));
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        AverageScoreFragment_.this.showInfo();
                    }

                }
                );
            }
        }
        {
            View view = ((View) hasViews.internalFindViewById(R.id.btAverageScoreInfo));
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        AverageScoreFragment_.this.showInfo();
                    }

                }
                );
            }
        }
        // Called last so every field it styles has already been looked up.
        initViews();
    }

    @Override
    public void showProgressDialog(final int reqCode, final String msg) {
        // Calls straight through on the main thread; from other threads it posts to the UI thread
        // with no delay.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, msg);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    AverageScoreFragment_.super.showProgressDialog(reqCode, msg);
                }

            }
            , 0);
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
                    AverageScoreFragment_.super.dismissDefaultProgressDialog();
                }

            }
            , 0);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment fragment, final String fragTag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(fragment, fragTag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    AverageScoreFragment_.super.dismissDialog(fragment, fragTag);
                }

            }
            , 0);
        }
    }

    @Override
    public void dismissDialog(final String fragTag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(fragTag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    AverageScoreFragment_.super.dismissDialog(fragTag);
                }

            }
            , 0);
        }
    }

    @Override
    public void updateView(final JSONObject customerInfosData) {
        // Always posted, even from the main thread, so drawing happens on a later UI-thread pass
        // after the caller returns.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AverageScoreFragment_.super.updateView(customerInfosData);
            }

        }
        , 0);
    }

    @SuppressWarnings("unchecked")
    public static class FragmentBuilder_
        extends FragmentBuilder<AverageScoreFragment_.FragmentBuilder_, AverageScoreFragment> {


        @Override
        public AverageScoreFragment build() {
            // Creates the subclass so view binding and UI-thread posting apply, and attaches the
            // arguments collected by the builder.
            AverageScoreFragment_ fragment_ = new AverageScoreFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
