/*
 * Concrete screen class that the MessagesActivity intent builders start. onCreate sets appLib
 * before super.onCreate and then inflates activity_messages. It binds no views and registers no
 * listener of its own, so its view-changed notifications reach nothing in this class. intent(...)
 * returns a builder that starts it from a Context or a support Fragment.
 */
package com.tordefen.mobile.messagesmodule;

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
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MessagesActivity_
    extends MessagesActivity
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped in only around init_ and super.onCreate. The previous one
        // is restored before the layout is set.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_messages);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: callers must ask for the type that the view with that id actually has.
        return ((T)findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Only appLib is set here; no view-changed listener is registered.
        appLib = CobraAppLib_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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

    public static MessagesActivity_ .IntentBuilder_ intent(Context context) {
        return new MessagesActivity_ .IntentBuilder_(context);
    }

    public static MessagesActivity_ .IntentBuilder_ intent(Fragment supportFragment) {
        return new MessagesActivity_ .IntentBuilder_(supportFragment);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<MessagesActivity_ .IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MessagesActivity_.class);
        }

        public IntentBuilder_(Fragment fragmentSupport) {
            // Uses the fragment's activity as context, so the fragment must be attached when the
            // builder is made.
            super(fragmentSupport.getActivity(), MessagesActivity_.class);
            fragmentSupport_ = fragmentSupport;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Results go to the fragment when the builder came from one, otherwise to the Activity
            // context. Any other context is started plainly, and requestCode and lastOptions are
            // dropped.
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
