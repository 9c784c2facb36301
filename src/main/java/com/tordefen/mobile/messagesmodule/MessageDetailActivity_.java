/*
 * Concrete screen class that the intent builders start. It ties the lifecycle to view binding:
 * onCreate sets appLib, then setContentView fires the notifier. The notifier's listener, which is
 * this object, looks up each @ViewById view by id and runs initViews. intent(...) returns a
 * builder that starts this class from a Context or a support Fragment.
 */
package com.tordefen.mobile.messagesmodule;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MessageDetailActivity_
    extends MessageDetailActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier; init_ registers this object on it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped in around init_ and super.onCreate, so the registration
        // in init_ lands on this instance's notifier. The previous notifier is restored so the
        // swap does not outlast this call.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating the layout triggers onViewChanged, so views are bound and initViews runs only
        // after init_ has set appLib.
        setContentView(R.layout.activity_message_detail);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller's expected type must match the view with that id, or a
        // ClassCastException surfaces at the assignment.
        return ((T)findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView variant notifies, so each call rebinds the views and runs initViews
        // again.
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

    public static MessageDetailActivity_ .IntentBuilder_ intent(Context context) {
        return new MessageDetailActivity_ .IntentBuilder_(context);
    }

    public static MessageDetailActivity_ .IntentBuilder_ intent(Fragment supportFragment) {
        return new MessageDetailActivity_ .IntentBuilder_(supportFragment);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<MessageDetailActivity_ .IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MessageDetailActivity_.class);
        }

        public IntentBuilder_(Fragment fragmentSupport) {
            // The fragment's activity becomes the context, so the fragment must be attached when
            // the builder is made.
            super(fragmentSupport.getActivity(), MessageDetailActivity_.class);
            fragmentSupport_ = fragmentSupport;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // An intent built from a fragment starts through that fragment, so the result returns
            // to it. A non-Activity context cannot receive results, so it falls back to
            // startActivity and drops requestCode and lastOptions.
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

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is looked up by its matching id; an id missing from the layout leaves that
        // field null.
        footer_header = hasViews.internalFindViewById(R.id.footer_header);
        toolbar = hasViews.internalFindViewById(R.id.toolbar);
        clock_icon = hasViews.internalFindViewById(R.id.clock_icon);
        speed_icon = hasViews.internalFindViewById(R.id.speed_icon);
        title = hasViews.internalFindViewById(R.id.title);
        date = hasViews.internalFindViewById(R.id.date);
        speed = hasViews.internalFindViewById(R.id.speed);
        button_type = hasViews.internalFindViewById(R.id.button_type);
        duration_label = hasViews.internalFindViewById(R.id.duration_label);
        distance_label = hasViews.internalFindViewById(R.id.distance_label);
        // initViews uses the fields directly, so it is called only after every field is bound.
        initViews();
    }

}
