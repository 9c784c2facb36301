/*
 * Subclass that connects SecurityFragment to AndroidAnnotations. onCreate registers it on its own
 * notifier and onCreateView supplies the layout. onViewCreated then notifies, so onViewChanged
 * binds the view fields and the click and switch listeners and calls prepareView; onDestroyView
 * clears those fields again. The dialog and updateView overrides move to the main thread when
 * called from elsewhere. reloadData and the three send command methods always run on the
 * BackgroundExecutor. FragmentBuilder_ builds instances with arguments.
 */
package com.tordefen.mobile.securitymodule;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.rey.material.widget.ProgressView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SecurityFragment_
        extends SecurityFragment
        implements HasViews, OnViewChangedListener {
    /**
     * Per-instance notifier; onCreate makes it current while init_ registers this fragment as its
     * listener.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view of the current view lifecycle; null before onCreateView and after onDestroyView.
     */
    private View contentView_;

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapped in before init_ so the listener registration lands on this fragment's notifier;
        // it is restored once super.onCreate has finished.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null instead of failing when no view exists yet or it has been destroyed.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the base class wins; fragment_security is inflated only when the base
        // returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false because the FragmentManager attaches the returned view to the
            // container itself.
            contentView_ = inflater.inflate(R.layout.fragment_security, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping every bound view here keeps the fragment from holding a destroyed hierarchy.
        // onViewChanged rebinds them all when a new view is created.
        contentView_ = null;
        security_logintoolbar = null;
        engineSwitch = null;
        engineIcon = null;
        engineDisableText = null;
        disarm_progress = null;
        disarm_button = null;
        disarm_remaining_time_text = null;
        disarm_progressbar_container = null;
        disarmIcon = null;
        containerEngineDisclaimer = null;
        disclaimerIcon = null;
        dissuasionIcon = null;
        dissuasion_button = null;
        engineContainer = null;
        disarmContainer = null;
        dissuasionContainer = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(getActivity());
        // Without this, the fragment's onCreateOptionsMenu is not called, so refreshMenuItem would
        // not be assigned.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base onViewCreated, so onViewChanged sees the finished view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Lookups go through internalFindViewById on contentView_; an id missing from the layout
        // yields null.
        security_logintoolbar = ((AppToolbar) hasViews.internalFindViewById(R.id.security_logintoolbar));
        engineSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.engineSwitch));
        engineIcon = ((TextView) hasViews.internalFindViewById(R.id.engineIcon));
        engineDisableText = ((TextView) hasViews.internalFindViewById(R.id.engineDisableText));
        disarm_progress = ((ProgressView) hasViews.internalFindViewById(R.id.disarm_progress));
        disarm_button = ((Button) hasViews.internalFindViewById(R.id.disarm_button));
        disarm_remaining_time_text = ((TextView) hasViews.internalFindViewById(R.id.disarm_remaining_time_text));
        disarm_progressbar_container = ((RelativeLayout) hasViews.internalFindViewById(R.id.disarm_progressbar_container));
        disarmIcon = ((TextView) hasViews.internalFindViewById(R.id.disarmIcon));
        containerEngineDisclaimer = ((LinearLayout) hasViews.internalFindViewById(R.id.containerEngineDisclaimer));
        disclaimerIcon = ((TextView) hasViews.internalFindViewById(R.id.disclaimerIcon));
        dissuasionIcon = ((TextView) hasViews.internalFindViewById(R.id.dissuasionIcon));
        dissuasion_button = ((Button) hasViews.internalFindViewById(R.id.dissuasion_button));
        engineContainer = ((RelativeLayout) hasViews.internalFindViewById(R.id.engineContainer));
        disarmContainer = ((RelativeLayout) hasViews.internalFindViewById(R.id.disarmContainer));
        dissuasionContainer = ((RelativeLayout) hasViews.internalFindViewById(R.id.dissuasionContainer));
        // Each listener is attached only if its view was found, so a layout without one of these
        // ids still binds.
        if (disarm_button != null) {
            disarm_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SecurityFragment_.this.systemdisarmClicked();
                }
            });
        }
        if (dissuasion_button != null) {
            dissuasion_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SecurityFragment_.this.dissuasionClicked();
                }
            });
        }
        if (engineSwitch != null) {
            // CompoundButton reports programmatic setChecked calls as well as user toggles, so
            // both reach engineCheckedChanged.
            engineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                    SecurityFragment_.this.engineCheckedChanged(checkBox, isChecked);
                }
            });
        }
        // Called after every field and listener is bound, so prepareView can rely on them.
        prepareView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_security, menu);
        // Holds the reload item from menu_security; findItem gives null if the menu has no
        // security_reloadMenu id.
        refreshMenuItem = menu.findItem(R.id.security_reloadMenu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // Runs inline on the main thread. Any other thread posts the call to the UI thread and
        // returns at once, so the dialog appears asynchronously.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            // The empty id and zero delay ask UiThreadExecutor to run the task as soon as the main
            // looper reaches it.
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    SecurityFragment_.super.showProgressDialog(reqCode, message);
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
                    SecurityFragment_.super.dismissDefaultProgressDialog();
                }
            }, 0L);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment dialog, final String Tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialog, Tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    SecurityFragment_.super.dismissDialog(dialog, Tag);
                }
            }, 0L);
        }
    }

    @Override
    public void dismissDialog(final String Tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(Tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    SecurityFragment_.super.dismissDialog(Tag);
                }
            }, 0L);
        }
    }

    @Override
    public void updateView() {
        // Background callers get the update queued to the main thread instead of touching views
        // off it.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.updateView();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    SecurityFragment_.super.updateView();
                }
            }, 0L);
        }
    }

    @Override
    public void reloadData() {
        // Queued on the BackgroundExecutor with a 1000 ms delay, so the reload starts about a
        // second later and this call returns immediately.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    SecurityFragment_.super.reloadData();
                } catch (Throwable e) {
                    // Any failure in the base method is handed to the thread's default
                    // uncaught-exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void sendSystemDisarmCommand(final boolean forceDisarm) {
        // No delay here: the command runs on a background thread as soon as the executor takes it.
        // forceDisarm is captured as a final for the task.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SecurityFragment_.super.sendSystemDisarmCommand(forceDisarm);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void sendDissuasionCommand() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SecurityFragment_.super.sendDissuasionCommand();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void sendEngineOnCommand(final boolean isOn) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SecurityFragment_.super.sendEngineOnCommand(isOn);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<SecurityFragment_.FragmentBuilder_, SecurityFragment> {
        @Override
        public SecurityFragment build() {
            // Builds the concrete subclass so the annotation wiring applies, then attaches the
            // arguments collected by the FragmentBuilder.
            SecurityFragment_ fragment_ = new SecurityFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
