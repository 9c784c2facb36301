/*
 * Subclass of HProgressBar that hooks it into the AndroidAnnotations view-change mechanism. Each
 * constructor calls init_. The build methods construct an instance and call onFinishInflate
 * themselves, because a view made in code is not inflated from XML. onFinishInflate notifies this
 * instance's notifier once. init_ registers no listener on that notifier, so the notification
 * reaches no listener set up here.
 */
package com.tordefen.mobile.specialmodesmodule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HProgressBar_
    extends HProgressBar
    implements HasViews
{

    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public HProgressBar_(Context context) {
        super(context);
        init_();
    }

    public HProgressBar_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public HProgressBar_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public static HProgressBar build(Context context) {
        HProgressBar_ instance = new HProgressBar_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag limits the notification to a single run even if onFinishInflate is called more
        // than once.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Makes this notifier current and at once restores the previous one, leaving the global
        // notifier as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    public static HProgressBar build(Context context, AttributeSet attrs) {
        HProgressBar_ instance = new HProgressBar_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static HProgressBar build(Context context, AttributeSet attrs, int defStyleAttr) {
        HProgressBar_ instance = new HProgressBar_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

}
