/*
 * Binds SettingFragment's views and click handlers through the AndroidAnnotations
 * OnViewChangedNotifier. During onCreate this instance's notifier is installed, so init_ registers
 * the fragment as listener and sets appLib. onCreateView inflates fragment_setting. onViewCreated
 * fires the notifier, which runs onViewChanged to look up the views, attach the button clicks and
 * call initView. onDestroyView drops the view references. The dialog helpers are moved onto the
 * main thread, and FragmentBuilder_ creates instances that carry their arguments.
 */
package com.tordefen.mobile.settingsmodule;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.tordefen.mobile.appframework.CobraAppLib_;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SettingFragment_
    extends SettingFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier. Listener registrations made while it is installed in onCreate belong
     * to this fragment.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    /**
     * Arguments set on the builder must include "current_list", because onCreate and initView read
     * it.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    public<T extends View >T internalFindViewById(int id) {
        // contentView_ is null before onCreateView and after onDestroyView. Lookups then return
        // null, which is why onViewChanged checks each view.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was installed before. It is restored
        // afterwards, so only the registration in init_ goes to this instance.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the parent is kept. Otherwise fragment_setting is inflated without
        // attaching, because the fragment manager attaches it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_setting, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The retained instance outlives its views, so the view fields are cleared to avoid
        // holding a destroyed hierarchy.
        contentView_ = null;
        title = null;
        button_save = null;
        button_cancel = null;
        setting_layout = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // appLib comes from the activity attached at onCreate time.
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notifier fires after super.onViewCreated, when contentView_ is already set by
        // onCreateView, so the lookups in onViewChanged find the views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup goes through internalFindViewById and returns null for an id missing from
        // the layout.
        title = ((TextView) hasViews.internalFindViewById(R.id.title));
        button_save = ((AppCompatButton) hasViews.internalFindViewById(R.id.button_save));
        button_cancel = ((AppCompatButton) hasViews.internalFindViewById(R.id.button_cancel));
        setting_layout = ((LinearLayout) hasViews.internalFindViewById(R.id.setting_layout));
        if (button_cancel!= null) {
            button_cancel.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingFragment_.this.cancelClick();
                }

            });
        }
        if (button_save!= null) {
            button_save.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingFragment_.this.saveClick();
                }

            });
        }
        if (setting_layout!= null) {
            setting_layout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingFragment_.this.layoutClicked();
                }

            });
        }
        // initView runs last, after the fields are assigned. It uses the title and both buttons
        // without null checks, so the layout must contain them.
        initView();
    }

    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the base method is called directly. From any other thread it is
        // posted through UiThreadExecutor with an empty id and no delay.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    SettingFragment_.super.showProgressDialog(reqCode, message);
                }

            }, 0L);
        }
    }

    public void dismissDefaultProgressDialog() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    SettingFragment_.super.dismissDefaultProgressDialog();
                }

            }, 0L);
        }
    }

    /**
     * Same main-thread routing as showProgressDialog, for dismissing a given dialog.
     */
    public void dismissDialog(final DialogFragment dialogFragment, final String reason) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialogFragment, reason);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    SettingFragment_.super.dismissDialog(dialogFragment, reason);
                }

            }, 0L);
        }
    }

    /**
     * Same routing, for dismissing by reason only.
     */
    public void dismissDialog(final String reason) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(reason);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    SettingFragment_.super.dismissDialog(reason);
                }

            }, 0L);
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, SettingFragment>
    {


        @Override
        public SettingFragment build() {
            // Each build returns a SettingFragment_ carrying the builder's argument bundle.
            SettingFragment_ fragment_ = new SettingFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
