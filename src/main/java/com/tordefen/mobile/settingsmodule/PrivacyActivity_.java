/*
 * Subclass of PrivacyActivity that binds its views and starts it through an intent builder.
 * onCreate registers the instance on its own notifier, then sets the activity_privacy layout.
 * Every setContentView variant fires that notifier, which binds the fields and calls initViews.
 * IntentBuilder_ starts the activity from a context or from a fragment.
 */
package com.tordefen.mobile.settingsmodule;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.AppToolbar;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PrivacyActivity_
        extends PrivacyActivity
        implements HasViews, OnViewChangedListener {




    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();




    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes the registration in init_ go to this instance's notifier; restoring it
        // keeps other objects unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the notifier is restored. The listener is already on
        // onViewChangedNotifier_, so the override below still binds the views and runs initViews.
        setContentView(R.layout.activity_privacy);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookups go straight to the activity window, so they only find views once a content view
        // is set.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each content change rebinds the fields and runs initViews again, so a second
        // setContentView call configures the toolbar and texts again.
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

    public static PrivacyActivity_.IntentBuilder_ intent(Context context) {
        return new PrivacyActivity_.IntentBuilder_(context);
    }

    public static PrivacyActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new PrivacyActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mainLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.main_layout));
        privacy_applogo = ((ImageView) hasViews.internalFindViewById(R.id.privacy_applogo));
        txtPrivacy_privacy = ((TextView) hasViews.internalFindViewById(R.id.txtPrivacy_privacy));
        titlePrivacy_privacy = ((TextView) hasViews.internalFindViewById(R.id.titlePrivacy_privacy));
        settings_logintoolbar = ((AppToolbar) hasViews.internalFindViewById(R.id.settings_logintoolbar));
        initViews();
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<PrivacyActivity_.IntentBuilder_> {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, PrivacyActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's current activity is used as the intent's context, so the fragment
            // must be attached when the builder is created.
            super(fragment.getActivity(), PrivacyActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Through a fragment, the result goes to that fragment's onActivityResult. Through an
            // activity, it goes to the activity, and lastOptions is passed as the start options.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    // A context that is not an activity cannot receive a result, so the activity
                    // is started plainly and requestCode is ignored.
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
