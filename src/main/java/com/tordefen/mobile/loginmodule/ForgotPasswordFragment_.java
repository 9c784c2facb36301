/*
 * Subclass of ForgotPasswordFragment that binds its views and routes its work to the right thread
 * using AndroidAnnotations helpers. onCreate registers it with its own OnViewChangedNotifier. Once
 * the view exists, onViewCreated notifies it, and onViewChanged looks up every widget, wires the
 * two buttons and calls initViews. UI methods run directly on the main thread or are posted there
 * from other threads, the two result handlers are always posted, and requestNewPassword runs on
 * BackgroundExecutor. FragmentBuilder_ creates instances of this class with a prepared argument
 * Bundle.
 */
package com.tordefen.mobile.loginmodule;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.json.JSONObject;

public final class ForgotPasswordFragment_
        extends ForgotPasswordFragment
        implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listener registered during onCreate, so only this fragment is notified through it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view from onCreateView, used by internalFindViewById and cleared in onDestroyView.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener adds to whichever notifier is current. This notifier is
        // therefore swapped in around init_ and the previous one restored afterwards, so the
        // registration goes only to this fragment's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView_;
        // Returns null when no view exists yet or it has already been destroyed.
        if (view == null) {
            return null;
        }
        return (T) view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // fragment_forgot_password is inflated only when the base class supplies no view of its
        // own.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Because the instance is retained across configuration changes, every view reference is
        // dropped here so the old view hierarchy is not kept alive. onViewChanged fills the fields
        // again for the next view.
        this.contentView_ = null;
        this.rootView = null;
        this.bgImageView = null;
        this.btRequestPassword = null;
        this.btAbortPassword = null;
        this.lbQuestion1 = null;
        this.lbQuestion2 = null;
        this.txtAnswer1 = null;
        this.txtAnswer2 = null;
        this.ivLogoLogin = null;
        this.ivLogoLoginTablet = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // appLib is the CobraAppLib_ instance obtained for the hosting activity.
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, which needs contentView_ already set by onCreateView.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ForgotPasswordFragment_.FragmentBuilder_ builder() {
        return new ForgotPasswordFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews)
    {
        // Each lookup goes through internalFindViewById, so any id missing from the layout leaves
        // its field null.
        this.rootView = ((RelativeLayout) hasViews.internalFindViewById(R.id.forgotpassword_view_root));
        this.bgImageView = ((ImageView) hasViews.internalFindViewById(R.id.bgImageView));
        this.btRequestPassword = ((Button) hasViews.internalFindViewById(R.id.btRequestPassword));
        this.btAbortPassword = ((Button) hasViews.internalFindViewById(R.id.btAbortPassword));
        this.lbQuestion1 = ((TextView) hasViews.internalFindViewById(R.id.lbQuestion1));
        this.lbQuestion2 = ((TextView) hasViews.internalFindViewById(R.id.lbQuestion2));
        this.txtAnswer1 = ((EditText) hasViews.internalFindViewById(R.id.txtAnswer1));
        this.txtAnswer2 = ((EditText) hasViews.internalFindViewById(R.id.txtAnswer2));
        this.ivLogoLogin = ((ImageView) hasViews.internalFindViewById(R.id.ivLogoLogin));
        this.ivLogoLoginTablet = ((ImageView) hasViews.internalFindViewById(R.id.ivLogoLoginTablet));

        if (btAbortPassword != null)
        {
            btAbortPassword.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    ForgotPasswordFragment_.this.abortRequestPassword();
                }
            });
        }

        if (btRequestPassword != null) {
            btRequestPassword.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    ForgotPasswordFragment_.this.requestPasswordClicked();
                }
            });
        }
        // Runs after all fields are bound; it sets the logos, button tints, question texts and app
        // font.
        initViews();
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message)
    {
        // Main-thread calls go straight to the base method. Calls from other threads are posted to
        // the UI thread with no delay, so the work happens later and this method returns at once.
        if (Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            super.showProgressDialog(reqCode, message);
        } else
        {
            UiThreadExecutor.runTask("", new Runnable()
            {
                @Override
                public void run() {
                    ForgotPasswordFragment_.super.showProgressDialog(reqCode, message);
                }
            }, 0L);
        }

    }

    @Override
    public void dismissDefaultProgressDialog() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable()
            {
                @Override
                public void run() {
                    ForgotPasswordFragment_.super.dismissDefaultProgressDialog();
                }
            }, 0L);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment dialogFragment, final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            super.dismissDialog(dialogFragment, tag);
        } else
        {
            UiThreadExecutor.runTask("", new Runnable()
            {
                @Override
                public void run() {
                    ForgotPasswordFragment_.super.dismissDialog(dialogFragment, tag);
                }
            }, 0L);
        }
    }

    @Override
    public void dismissDialog(final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            super.dismissDialog(tag);
        } else
        {
            UiThreadExecutor.runTask("", new Runnable()
            {
                @Override
                public void run() {
                    ForgotPasswordFragment_.super.dismissDialog(tag);
                }
            }, 0L);
        }
    }

    /**
     * requestPasswordClicked calls this from a button click on the main thread, so it normally
     * runs directly.
     */
    @Override
    void showProgressDialog(final String msg)
    {
        if (Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            super.showProgressDialog(msg);
        } else
        {
            UiThreadExecutor.runTask("", new Runnable()
            {
                @Override
                public void run() {
                    ForgotPasswordFragment_.super.showProgressDialog(msg);
                }
            }, 0L);
        }
    }

    /**
     * Reached from the result handlers, which already run on the UI thread, so the direct branch
     * is taken there.
     */
    @Override
    void dismissProgressDialog() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            super.dismissProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable()
            {
                @Override
                public void run() {
                    ForgotPasswordFragment_.super.dismissProgressDialog();
                }
            }, 0L);
        }
    }

    @Override
    public void showForgotPasswordResult(final JSONObject response)
    {
        // Always posted, even from the main thread, because requestNewPassword calls it from a
        // background thread.
        UiThreadExecutor.runTask("", new Runnable()
        {
            @Override
            public void run() {
                ForgotPasswordFragment_.super.showForgotPasswordResult(response);
            }
        }, 0L);
    }

    @Override
    public void showForgotPasswordError(final CobraNetworkException e)
    {
        // Posted to the UI thread like the success path, so the error dialog is shown there.
        UiThreadExecutor.runTask("", new Runnable()
        {
            @Override
            public void run() {
                ForgotPasswordFragment_.super.showForgotPasswordError(e);
            }
        }, 0L);
    }

    @Override
    public void requestNewPassword() {
        // The server call runs on BackgroundExecutor with an empty id and serial and no delay. Any
        // Throwable, including runtime exceptions not caught in the base method, goes to the
        // default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "")
        {
            @Override
            public void execute()
            {
                try {
                    ForgotPasswordFragment_.super.requestNewPassword();
                } catch (Throwable localThrowable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), localThrowable);
                }
            }
        });
    }

    /**
     * The Bundle collected by the builder becomes the fragment arguments that initViews and
     * requestNewPassword read (q1, q2, userid).
     */
    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, ForgotPasswordFragment>
    {
        @Override
        public ForgotPasswordFragment build()
        {
            ForgotPasswordFragment_ fragment = new ForgotPasswordFragment_();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
