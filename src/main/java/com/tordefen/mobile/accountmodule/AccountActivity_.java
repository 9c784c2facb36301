/*
 * Extends AccountActivity to bind its views and click handlers and to build intents that start it.
 * onCreate registers this activity on its own view-change notifier, sets appLib, runs the base
 * onCreate and then sets the account layout. Each setContentView variant fires the notifier, which
 * calls onViewChanged to look up the fields, attach the button listeners and finally call
 * initViews. IntentBuilder_ starts the activity from a context or from a support fragment.
 */
package com.tordefen.mobile.accountmodule;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public final class AccountActivity_
    extends AccountActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only around init_ and super.onCreate, so the registration in
        // init_ lands on this activity's notifier; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout after super.onCreate triggers onViewChanged, so field binding and
        // initViews happen at this point.
        setContentView(R.layout.activity_account);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked here; a wrong view type fails at the typed assignment in
        // onViewChanged.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // appLib is set before super.onCreate runs.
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

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any of these may be null when the layout lacks the id; the two buttons are checked
        // before their listeners are set.
        main_layout = ((LinearLayout) hasViews.internalFindViewById(R.id.main_layout));
        account_logintoolbar = ((AppToolbar) hasViews.internalFindViewById(R.id.account_logintoolbar));
        account_bg = ((TopCropImageView) hasViews.internalFindViewById(R.id.account_bg));
        account_image = ((TextView) hasViews.internalFindViewById(R.id.account_image));
        btChangePassword = ((Button) hasViews.internalFindViewById(R.id.btChangePassword));
        btLogout = ((Button) hasViews.internalFindViewById(R.id.btLogout));
        if (btChangePassword!= null) {
            btChangePassword.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AccountActivity_.this.changePasswordClick();
                }

            });
        }
        if (btLogout!= null) {
            btLogout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AccountActivity_.this.logoutClick();
                }

            });
        }
        // initViews runs last, after every field is bound.
        initViews();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        /**
         * Set only when the builder was made from a fragment, so that the result goes back to that
         * fragment.
         */
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, AccountActivity_.class);
        }

        public IntentBuilder_(Fragment supportFragment) {
            super(supportFragment.getActivity(), AccountActivity_.class);
            fragmentSupport_ = supportFragment;
        }

        /**
         * From a fragment, the fragment receives the result. From an Activity context,
         * ActivityCompat starts it with the last options. Any other context simply starts it, with
         * no result and the request code unused.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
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
