/*
 * Extends PasscodeFragment with view wiring and main-thread dispatch. onCreate registers the
 * fragment on its own notifier and fetches the app library. onCreateView inflates
 * fragment_passcode when the parent supplies no view, and onViewCreated fires the notifier.
 * onViewChanged then looks up the views, hooks the confirm button to btConfirmClicked and calls
 * initViews, while onDestroyView clears those references. The dialog and progress methods run the
 * parent version directly on the main thread and otherwise post it through UiThreadExecutor.
 */
package com.tordefen.mobile.passcodemodule;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PasscodeFragment_
    extends PasscodeFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping notifiers makes the registration inside init_ attach to this instance's
        // notifier; the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // contentView_ is null before onCreateView and after onDestroyView, so lookups then return
        // null instead of throwing.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the parent is kept. Otherwise the layout is inflated with attachToRoot
        // false, because the fragment manager attaches the returned view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_passcode, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping every view reference lets the destroyed hierarchy be freed while the fragment
        // instance lives on, for example on the back stack.
        contentView_ = null;
        pasc_bgImageView = null;
        txtOldPasscode = null;
        txtPasscode = null;
        txtConfirmPasscode = null;
        passcode_container_l = null;
        txtPasscodeBoxTitle = null;
        btConfirmPasscode = null;
        passcode_toolbar = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The activity is available here because onCreate runs after the fragment is attached.
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifying after onCreateView has stored contentView_ lets internalFindViewById resolve
        // the views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static PasscodeFragment_.FragmentBuilder_ builder() {
        return new PasscodeFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        pasc_bgImageView = hasViews.internalFindViewById(R.id.pasc_bgImageView);
        txtOldPasscode = hasViews.internalFindViewById(R.id.txtOldPasscode);
        txtPasscode = hasViews.internalFindViewById(R.id.txtPasscode);
        txtConfirmPasscode = hasViews.internalFindViewById(R.id.txtConfirmPasscode);
        passcode_container_l = hasViews.internalFindViewById(R.id.passcode_container_l);
        txtPasscodeBoxTitle = hasViews.internalFindViewById(R.id.txtPasscodeBoxTitle);
        btConfirmPasscode = hasViews.internalFindViewById(R.id.btConfirmPasscode);
        passcode_toolbar = hasViews.internalFindViewById(R.id.passcode_toolbar);
        if (btConfirmPasscode!= null) {
            btConfirmPasscode.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PasscodeFragment_.this.btConfirmClicked();
                }

            }
            );
        }
        // initViews runs last because it uses every looked-up view and reads the activity intent.
        initViews();
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the parent method runs at once, synchronously. From any other thread
        // it is posted with an empty id and zero delay, so it runs later on the UI thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);

        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    PasscodeFragment_.super.showProgressDialog(reqCode, message);
                }

            }
            , 0);
        }
    }

    @Override
    public void dismissDefaultProgressDialog() {
        // Same main-thread check as showProgressDialog, so dismissal from a worker thread is
        // deferred, not immediate.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();

        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    PasscodeFragment_.super.dismissDefaultProgressDialog();
                }

            }
            , 0);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment dialog, final String requestCode) {
        // The dialog and request code are final so the posted Runnable can capture them.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialog, requestCode);

        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    PasscodeFragment_.super.dismissDialog(dialog, requestCode);
                }

            }
            , 0);
        }
    }

    @Override
    public void dismissDialog(final String requestCode) {
        // Follows the same dispatch pattern as the other overrides in this class.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(requestCode);

        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    PasscodeFragment_.super.dismissDialog(requestCode);
                }

            }
            , 0);
        }
    }

    /**
     * build() creates a PasscodeFragment_ and hands it the argument bundle collected by the
     * builder.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<PasscodeFragment_.FragmentBuilder_, PasscodeFragment>
    {


        @Override
        public PasscodeFragment build() {
            PasscodeFragment_ fragment_ = new PasscodeFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
