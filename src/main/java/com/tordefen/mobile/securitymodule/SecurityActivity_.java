/*
 * Subclass that wires SecurityActivity into AndroidAnnotations. onCreate registers the activity as
 * a listener on its own notifier and sets the activity_security layout. Every setContentView then
 * notifies that notifier, whose callback onViewChanged runs buildView to attach the fragment. The
 * nested IntentBuilder_ starts this activity from a Context or a support Fragment.
 */
package com.tordefen.mobile.securitymodule;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib_;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SecurityActivity_
    extends SecurityActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes init_'s registerOnViewChangedListener attach to this activity's notifier.
        // The previous notifier is restored only after super.onCreate, so the whole creation runs
        // against this one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs last so the container view exists when the resulting notification reaches
        // buildView.
        setContentView(R.layout.activity_security);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Set before super.onCreate, so the library is available throughout the base class's
        // onCreate.
        appLib = CobraAppLib_.getInstance_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each content change re-runs buildView, and its tag check keeps that from adding
        // duplicate fragments.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SecurityActivity_.IntentBuilder_ intent(Context context) {
        return new SecurityActivity_.IntentBuilder_(context);
    }

    public static SecurityActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new SecurityActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        buildView();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<SecurityActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SecurityActivity_.class);
        }

        /**
         * Uses the fragment's activity as the context and keeps the fragment so that results are
         * delivered back to it.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), SecurityActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Routes in this order: the fragment first, then an Activity context with lastOptions.
            // Otherwise it uses a plain startActivity, where requestCode is not used and no result
            // comes back.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
