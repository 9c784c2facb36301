/*
 * Inflates fragment_rewarding_points and binds RewardingPointsFragment's view fields by id.
 * onCreate registers this fragment with its own OnViewChangedNotifier; onViewCreated then fires
 * that notifier, which calls onViewChanged to look each view up in contentView_. onDestroyView
 * clears the fields again. The dialog methods are routed onto the main thread, and builder()
 * creates instances with arguments.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.drivingbehaviourmodule.barilotto.Barilotto;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RewardingPointsFragment_ extends RewardingPointsFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    public RewardingPointsFragment_() {
    }

    public void onCreate(Bundle savedInstanceState) {
        // The per-fragment notifier is swapped in during init_ so that
        // registerOnViewChangedListener attaches this fragment to it; the previous notifier is
        // restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        // Returns null when no view exists, so binding before onCreateView or after onDestroyView
        // yields null fields.
        return contentView_ == null? null: (T) contentView_.findViewById(id);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view supplied by the superclass wins; otherwise the layout is inflated without
        // attaching, since the fragment manager adds it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_rewarding_points, container, false);
        }
        return contentView_;
    }

    public void onDestroyView() {
        super.onDestroyView();
        // The retained instance outlives its views, so every bound reference is dropped here and
        // holds no views from the destroyed layout.
        contentView_ = null;
        txtNoQuixaPoints = null;
        barilotto = null;
        txtRewardingPoints = null;
        txtGreatDriver = null;
        txtGoodDriver = null;
        txtPointsInfo = null;
        txtRewardingInfo = null;
        rewardingInfoContainer = null;
        rewardingInfoContainer2 = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifying after super.onViewCreated means contentView_ is already set, so onViewChanged
        // finds the views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static RewardingPointsFragment_ .FragmentBuilder_ builder() {
        return new RewardingPointsFragment_ .FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        // Each lookup casts to the field's type; an id whose view has a different class would
        // throw ClassCastException here.
        txtNoQuixaPoints = ((TextView) hasViews.internalFindViewById(R.id.txtNoQuixaPoints));
        barilotto = ((Barilotto) hasViews.internalFindViewById(R.id.barilotto));
        txtRewardingPoints = ((TextView) hasViews.internalFindViewById(R.id.txtRewardingPoints));
        txtGreatDriver = ((AppCompatTextView) hasViews.internalFindViewById(R.id.txtGreatDriver));
        txtGoodDriver = ((AppCompatTextView) hasViews.internalFindViewById(R.id.txtGoodDriver));
        txtPointsInfo = ((AppCompatTextView) hasViews.internalFindViewById(R.id.txtPointsInfo));
        txtRewardingInfo = ((AppCompatTextView) hasViews.internalFindViewById(R.id.txtRewardingInfo));
        rewardingInfoContainer = ((FrameLayout) hasViews.internalFindViewById(R.id.rewardingInfoContainer));
        rewardingInfoContainer2 = ((FrameLayout) hasViews.internalFindViewById(R.id.rewardingInfoContainer2));
    }

    @Override
    public void showProgressDialog(final int reqCode, final String text) {
        // On the main thread the call goes straight through; from any other thread it is queued
        // through UiThreadExecutor with an empty id and no delay.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, text);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    RewardingPointsFragment_.super.showProgressDialog(reqCode, text);
                }

            }, 0L);
        }
    }

    @Override
    public void dismissDefaultProgressDialog() {
        // Uses the same main-thread check and queuing as showProgressDialog.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    RewardingPointsFragment_.super.dismissDefaultProgressDialog();
                }

            }, 0L);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment newDialog, final String tag) {
        // Uses the same main-thread routing; the dialog and tag are captured as finals for the
        // queued task.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(newDialog, tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    RewardingPointsFragment_.super.dismissDialog(newDialog, tag);
                }

            }, 0L);
        }
    }

    @Override
    public void dismissDialog(final String tag) {
        // Uses the same main-thread routing for dismissal by tag alone.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    RewardingPointsFragment_.super.dismissDialog(tag);
                }

            }, 0L);
        }
    }

    /**
     * build creates a RewardingPointsFragment_ rather than the base class, so view binding takes
     * place, and hands it the arguments collected in args.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<RewardingPointsFragment_ .FragmentBuilder_, RewardingPointsFragment>
    {


        @Override
        public RewardingPointsFragment build() {
            RewardingPointsFragment_ fragment_ = new RewardingPointsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
