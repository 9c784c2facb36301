/*
 * Binds SpecialModeItem's child views and its click handler. The constructor registers this object
 * as a listener on its own notifier. onFinishInflate, guarded to run once, inflates the
 * specialmode_item layout into this view and then notifies, which calls onViewChanged.
 * onViewChanged looks up seven child views, routes button clicks to modeTimerClick and calls init
 * last, because init styles the views it just bound. build does the construction and the
 * onFinishInflate call in one step for views made in code.
 */
package com.tordefen.mobile.specialmodesmodule;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rey.material.widget.ProgressView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SpecialModeItem_
    extends SpecialModeItem
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SpecialModeItem_(Context context) {
        super(context);
        init_();
    }

    public static SpecialModeItem build(Context context) {
        SpecialModeItem_ instance = new SpecialModeItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.specialmode_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this instance's notifier only long enough to register the listener on it, then
        // restores the previous notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        modeTitle = ((TextView) hasViews.internalFindViewById(R.id.mode_title));
        modeIcon = ((TextView) hasViews.internalFindViewById(R.id.mode_icon));
        modeDecription = ((TextView) hasViews.internalFindViewById(R.id.mode_description));
        buttonText = ((Button) hasViews.internalFindViewById(R.id.button_text));
        specialmodes_progressbar_container = ((RelativeLayout) hasViews.internalFindViewById(R.id.specialmodes_progressbar_container));
        remaining_time_text = ((TextView) hasViews.internalFindViewById(R.id.remaining_time_text));
        modeProgress = ((ProgressView) hasViews.internalFindViewById(R.id.mode_progress));
        // If the layout lacks the button id, the field is null and no click listener is attached.
        if (buttonText!= null) {
            buttonText.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    SpecialModeItem_.this.modeTimerClick();
                }

            }
            );
        }
        // Runs after all lookups, because init dereferences most of the bound fields.
        init();
    }

}
