/*
 * Extends OBDSettingsFragment with view lookup, setup hooks and main-thread dispatch from the
 * androidannotations API. During onCreate it installs its own notifier so that init_ registers
 * this fragment with it. onViewCreated then fires that notifier, which calls setupViews once the
 * views exist. contentView_ caches the root view for internalFindViewById. The four dialog methods
 * always run the base version on the main thread, posting it when called from another thread.
 * builder() creates instances and attaches their arguments.
 */
package com.tordefen.mobile.devicemodule;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.tordefen.mobile.appframework.CobraAppLib_;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OBDSettingsFragment_
    extends OBDSettingsFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier it displaces. The registration in init_ goes to
        // this fragment's own notifier, and the previous notifier is restored afterwards. init_
        // must run inside this window and before super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private View contentView_;

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView.
        View view = contentView_;
        if (view == null) {
            return null;
        } else {
            return ((T) view.findViewById(id));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base onCreateView assigns the button and text fields, so they exist before
        // onViewCreated triggers setupViews.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference makes lookups return null until a new view is created.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        appLib = CobraAppLib_.getInstance_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This fires after the base onViewCreated. It reaches onViewChanged, which calls
        // setupViews.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static OBDSettingsFragment_.FragmentBuilder_ builder() {
        return new OBDSettingsFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        setupViews();
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the base method runs directly. Otherwise it is posted with zero
        // delay, so the call returns before the dialog appears.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    OBDSettingsFragment_.super.showProgressDialog(reqCode, message);
                }
            }, 0L);
        }
    }

    @Override
    public void dismissDefaultProgressDialog() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    OBDSettingsFragment_.super.dismissDefaultProgressDialog();
                }
            }, 0L);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment dialogFragment, final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialogFragment, tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    OBDSettingsFragment_.super.dismissDialog(dialogFragment, tag);
                }
            }, 0L);
        }
    }

    @Override
    public void dismissDialog(final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    OBDSettingsFragment_.super.dismissDialog(tag);
                }
            }, 0L);
        }
    }

    /**
     * build attaches the collected arguments, and onCreateView later reads the "sn" entry from
     * them.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<OBDSettingsFragment_.FragmentBuilder_, OBDSettingsFragment>
    {


        @Override
        public OBDSettingsFragment build() {
            // build always returns this subclass, so the setup hooks and main-thread dispatch
            // above apply.
            OBDSettingsFragment_ fragment_ = new OBDSettingsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
