/*
 * Concrete activity that binds SpeedAlertActivityDetail's views and moves its save and delete work
 * off the main thread, using AndroidAnnotations helpers. Before the parent onCreate, onCreate
 * installs its own view-change notifier, registers itself, sets appLib and restores data; it then
 * sets the layout. Every setContentView overload fires onViewChanged, which looks up the views,
 * attaches click handlers and finally calls initViews. Because the restore happens first,
 * initViews sees a restored data and skips the intent. IntentBuilder_ builds and starts the intent
 * from a context or a fragment.
 */
package com.tordefen.mobile.speedalertmodule;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.AppToolbar;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SpeedAlertActivityDetail_ extends SpeedAlertActivityDetail implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle bundle) {
        // The notifier is swapped only for init_ and the parent onCreate, so the registration in
        // init_ goes to this activity's own notifier. The previous notifier is put back
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout triggers onViewChanged, so the views are bound and initViews runs
        // here, after data was restored.
        setContentView(R.layout.activity_speed_alert_detail);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast to whatever view type the caller expects. findViewById returns null for
        // an id missing from the layout, which the null checks in onViewChanged allow for.
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(this);
        restoreSavedInstanceState_(savedInstanceState);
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
     * Runs on every content change. Fields are re-read by id, click handlers are attached only to
     * views that exist, and initViews is called last so it sees bound views.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        logintoolbar = ((AppToolbar) hasViews.internalFindViewById(R.id.logintoolbar));
        triangle_up = ((ImageView) hasViews.internalFindViewById(R.id.triangle_up));
        max_speed = ((TextView) hasViews.internalFindViewById(R.id.max_speed));
        triangle_down = ((ImageView) hasViews.internalFindViewById(R.id.triangle_down));
        disable_label = ((TextView) hasViews.internalFindViewById(R.id.disable_label));
        enable_switch = ((SwitchCompat) hasViews.internalFindViewById(R.id.enable_switch));
        enable_label = ((TextView) hasViews.internalFindViewById(R.id.enable_label));
        hr = hasViews.internalFindViewById(R.id.hr);
        speed_alert_delete = ((TextView) hasViews.internalFindViewById(R.id.speed_alert_delete));
        speed_alert_save = ((TextView) hasViews.internalFindViewById(R.id.speed_alert_save));
        if (triangle_up != null) {
            triangle_up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SpeedAlertActivityDetail_.this.triangle_upClicked();
                }
            });
        }
        if (triangle_down != null) {
            triangle_down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SpeedAlertActivityDetail_.this.triangle_downClicked();
                }
            });
        }
        if (speed_alert_delete != null) {
            speed_alert_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SpeedAlertActivityDetail_.this.speed_alert_deleteClicked();
                }
            });
        }
        if (speed_alert_save != null) {
            speed_alert_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SpeedAlertActivityDetail_.this.speed_alert_saveClicked();
                }
            });
        }
        initViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the edited alert so restoreSavedInstanceState_ can bring it back; the key must
        // match the one read there.
        outState.putSerializable("data", data);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A first start has no saved state, so data stays null until initViews reads the intent.
        if (savedInstanceState == null) {
            return;
        }
        data = ((SpeedAlert) savedInstanceState.getSerializable("data"));
    }

    @Override
    protected void saveData() {
        // Runs the parent save on a background executor task with no delay. Any throwable is
        // passed to the default uncaught exception handler rather than being lost in the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SpeedAlertActivityDetail_.super.saveData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void deleteData() {
        // Same background wrapping for delete. speed_alert_deleteClicked finishes the screen
        // without waiting for this task.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SpeedAlertActivityDetail_.super.deleteData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<SpeedAlertActivityDetail_.IntentBuilder_> {
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SpeedAlertActivityDetail_.class);
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), SpeedAlertActivityDetail_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Starts through the fragment when built from one, so the fragment receives the result.
         * From an Activity context it starts for result with the stored options; from any other
         * context it starts plainly, and the request code is unused.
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
