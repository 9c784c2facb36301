/*
 * Concrete activity for SpeedAlertActivity that binds its list, add button and empty-list text,
 * wires the options menu, and moves chosen parent methods onto worker or main threads with
 * AndroidAnnotations helpers. onCreate registers this activity with its own view-change notifier
 * and sets appLib before the parent onCreate. It then sets the layout, which fires onViewChanged
 * to bind the views and call initViews. toggleNoSpeedAlertPresent is posted to the UI thread,
 * while loadConfigurations and saveData run as background tasks. No instance state is saved or
 * restored here.
 */
package com.tordefen.mobile.speedalertmodule;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SpeedAlertActivity_ extends SpeedAlertActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle bundle) {
        // Same notifier swap as the detail screen: the registration in init_ reaches only this
        // activity's notifier, and the earlier one is restored after the parent onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout binds the views and calls initViews through onViewChanged.
        setContentView(R.layout.activity_speed_alert);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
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

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment _fragment) {
        return new IntentBuilder_(_fragment);
    }

    /**
     * Binds the four views, attaches the add handler only if the button exists, then calls
     * initViews.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        logintoolbar = ((AppToolbar) hasViews.internalFindViewById(R.id.logintoolbar));
        listView = ((ListView) hasViews.internalFindViewById(R.id.listView));
        add_speed_alert = ((FloatingActionButton) hasViews.internalFindViewById(R.id.add_speed_alert));
        txtNoSpeedAlertPresent = ((TextView) hasViews.internalFindViewById(R.id.txtNoSpeedAlertPresent));
        if (add_speed_alert != null) {
            add_speed_alert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SpeedAlertActivity_.this.add_speed_alertClicked();
                }
            });
        }
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_speed_alert, menu);
        // Stores the reload item in the parent's refreshMenuItem field; it stays unset until the
        // menu has been created.
        refreshMenuItem = menu.findItem(R.id.speed_alert_reloadMenu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the reload item is handled here, returning whatever refreshMenuClicked returns.
        // Other items fall through to the parent.
        if (item.getItemId() == R.id.speed_alert_reloadMenu) {
            return refreshMenuClicked();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void toggleNoSpeedAlertPresent(final boolean show) {
        // Posts the parent's toggle to the main thread with no delay, so it can be called from the
        // background tasks below.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SpeedAlertActivity_.super.toggleNoSpeedAlertPresent(show);
            }
        }, 0L);
    }

    @Override
    protected void loadConfigurations(final boolean reloadContracts) {
        // Runs the parent load as a background task after a 1000 ms delay. Any throwable goes to
        // the default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    SpeedAlertActivity_.super.loadConfigurations(reloadContracts);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void saveData(final SpeedAlert data) {
        // Runs the parent save for the given alert in the background with no delay, forwarding
        // errors the same way.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SpeedAlertActivity_.super.saveData(data);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<SpeedAlertActivity_.IntentBuilder_> {
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SpeedAlertActivity_.class);
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), SpeedAlertActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Starts through the fragment when one was given. Otherwise it starts for result from an
         * Activity context, or starts plainly from any other context, where the request code is
         * ignored.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_ != null) {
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
