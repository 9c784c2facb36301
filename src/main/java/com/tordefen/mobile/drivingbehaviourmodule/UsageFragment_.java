/*
 * Concrete subclass of UsageFragment that supplies the view wiring and threading its parent relies
 * on. During onCreate it registers itself with a private notifier. After the view is created, that
 * notifier calls onViewChanged, which looks up every view field, attaches showInfo to both info
 * controls and then runs initViews. onDestroyView clears all those fields again, which is what the
 * parent's null check in updateView depends on. Dialog helpers run directly on the main thread and
 * are posted from other threads, updateView is always posted, and instances come from builder().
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.json.JSONObject;

public final class UsageFragment_ extends UsageFragment
    implements HasViews, OnViewChangedListener {

    /**
     * A per-instance notifier, so listeners registered in init_ are told about this fragment's
     * view only.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped in only around init_ and super.onCreate and then
        // restored, so the registration lands on this fragment's notifier and it is not left
        // installed afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so every lookup in
        // onViewChanged then yields null.
        return (contentView_ == null)?null:((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The parent may supply its own view; otherwise fragment_usage is inflated without
        // attaching, using the container only for layout params.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_usage, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing every view reference lets the old hierarchy go while the retained instance
        // lives on, and makes later updateView calls stop at their null check.
        contentView_ = null;
        usageView = null;
        lbPercSP = null;
        icDWSP = null;
        icKWS = null;
        txtKWS = null;
        icTK = null;
        txtTK = null;
        icFD = null;
        txtFD = null;
        btdbInfo1 = null;
        barDrivenWithSmartphoneBg = null;
        barDrivenWithSmartphone = null;
        barForecastedBg = null;
        barForecasted = null;
        infoButton = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // appLib is set before super.onCreate, so it is ready for initViews once the view exists.
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged only after the parent's onViewCreated has run.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        usageView = (UsageView) hasViews.internalFindViewById(R.id.usageView);
        lbPercSP = (TextView) hasViews.internalFindViewById(R.id.lbPercSP);
        icDWSP = (TextView) hasViews.internalFindViewById(R.id.icDWSP);
        icKWS = (TextView) hasViews.internalFindViewById(R.id.icKWS);
        txtKWS = (TextView) hasViews.internalFindViewById(R.id.txtKWS);
        icTK = (TextView) hasViews.internalFindViewById(R.id.icTK);
        txtTK = (TextView) hasViews.internalFindViewById(R.id.txtTK);
        icFD = (TextView) hasViews.internalFindViewById(R.id.icFD);
        txtFD = (TextView) hasViews.internalFindViewById(R.id.txtFD);
        btdbInfo1 = (Button) hasViews.internalFindViewById(R.id.btdbInfo1);
        barDrivenWithSmartphoneBg = hasViews.internalFindViewById(R.id.barDrivenWithSmartphoneBg);
        barDrivenWithSmartphone = hasViews.internalFindViewById(R.id.barDrivenWithSmartphone);
        barForecastedBg = hasViews.internalFindViewById(R.id.barForecastedBg);
        barForecasted = hasViews.internalFindViewById(R.id.barForecasted);
        infoButton = (FloatingActionButton) hasViews.internalFindViewById(R.id.bh_usage_info_button);
        // Both info controls are optional in the layout, and each one present opens the same
        // dialog.
        if (btdbInfo1 != null) {
            btdbInfo1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UsageFragment_.this.showInfo();
                }
            });
        }
        if (infoButton != null) {
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UsageFragment_.this.showInfo();
                }
            });
        }
        // initViews runs last because it uses the fields bound above.
        initViews();
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the parent runs at once; from another thread the call is posted with
        // no delay, so it happens later and the caller does not wait.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    UsageFragment_.super.showProgressDialog(reqCode, message);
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
                    UsageFragment_.super.dismissDefaultProgressDialog();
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
                    UsageFragment_.super.dismissDialog(dialogFragment, tag);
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
                    UsageFragment_.super.dismissDialog(tag);
                }
            }, 0L);
        }
    }

    @Override
    public void updateView(final JSONObject customerInfos) {
        // Always posted, even from the main thread, so callers such as onEventMainThread and the
        // onResume runnable return before any drawing happens.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UsageFragment_.super.updateView(customerInfos);
            }
        }, 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, UsageFragment> {

        @Override
        public UsageFragment build() {
            // build always returns UsageFragment_, so the view wiring above is present, and it
            // attaches the builder's accumulated arguments.
            UsageFragment_ fragment_ = new UsageFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
