/*
 * Adds view binding, dependency setup and thread dispatch on top of DrivingBehaviourActivity.
 * During onCreate it briefly installs its own OnViewChangedNotifier, so init_ registers this
 * activity as a view listener and sets appLib before the superclass onCreate runs. Each
 * setContentView then notifies that notifier, which calls onViewChanged to look up the view fields
 * and run initViews. showBehaviours is handed to the UI thread, and each load method is queued on
 * the BackgroundExecutor under the shared serial key "workerThread" before running the superclass
 * body. IntentBuilder_ builds and starts intents for this activity from a Context or a Fragment.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib_;

import java.util.Date;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DrivingBehaviourActivity_
    extends DrivingBehaviourActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects the listeners registered in init_; notifying it after a content view is set is what
     * triggers onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this notifier the current static one so the registration in init_ lands here; the
        // previous notifier is put back once super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so appLib is already assigned when the superclass onCreate
        // code executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The overridden setContentView below fires the view-changed notification, so the view
        // fields are bound and initViews runs only at this point.
        setContentView(R.layout.activity_driving_behaviour);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so the caller's expected type decides T; a mismatch surfaces as a
        // ClassCastException where the result is assigned.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The shared app library instance is obtained with this activity as its context.
        appLib = CobraAppLib_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView overload notifies, so replacing the content view rebinds all view
        // fields and runs initViews again.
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

    public static DrivingBehaviourActivity_.IntentBuilder_ intent(Context context) {
        return new DrivingBehaviourActivity_.IntentBuilder_(context);
    }

    public static DrivingBehaviourActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new DrivingBehaviourActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // findViewById returns null for an id the current layout lacks, so any of these fields can
        // end up null.
        pager = hasViews.internalFindViewById(R.id.pager);
        slidingTabLayout = hasViews.internalFindViewById(R.id.slidingTabLayout);
        progressBar = hasViews.internalFindViewById(R.id.progressBar);
        lblNoDataAvailable = hasViews.internalFindViewById(R.id.lb_no_data_available);
        db_logintoolbar = hasViews.internalFindViewById(R.id.db_logintoolbar);
        // Called only after all five view fields are assigned, so initViews can rely on them being
        // looked up.
        initViews();
    }

    @Override
    public void showBehaviours() {
        // The superclass body is passed to the UI thread executor with no delay, so it reaches the
        // main thread no matter which thread calls showBehaviours.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // The qualified super call reaches the parent implementation; a plain call would
                // re-enter this override and queue itself again without end.
                DrivingBehaviourActivity_.super.showBehaviours();
            }

        }
        , 0L);
    }

    @Override
    public void loadDrivingBehaviourData() {
        // Returns to the caller at once; the superclass body runs later on a background thread,
        // after earlier tasks with the same serial key.
        org.androidannotations.api.BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "workerThread") {


            @Override
            public void execute() {
                try {
                    DrivingBehaviourActivity_.super.loadDrivingBehaviourData();
                } catch (Throwable e) {
                    // Any Throwable, errors included, is passed to the default uncaught exception
                    // handler instead of ending silently inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void loadDataComplete() {
        org.androidannotations.api.BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "workerThread") {


            @Override
            public void execute() {
                try {
                    DrivingBehaviourActivity_.super.loadDataComplete();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void loadCustomerInfos() {
        org.androidannotations.api.BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "workerThread") {


            @Override
            public void execute() {
                try {
                    DrivingBehaviourActivity_.super.loadCustomerInfos();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void loadMonthlyPolicyScoresData() {
        org.androidannotations.api.BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "workerThread") {


            @Override
            public void execute() {
                try {
                    DrivingBehaviourActivity_.super.loadMonthlyPolicyScoresData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void loadMonthlyMileageData() {
        org.androidannotations.api.BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "workerThread") {


            @Override
            public void execute() {
                try {
                    DrivingBehaviourActivity_.super.loadMonthlyMileageData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void loadWeeklyScoreData() {
        org.androidannotations.api.BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "workerThread") {


            @Override
            public void execute() {
                try {
                    DrivingBehaviourActivity_.super.loadWeeklyScoreData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void loadDailyMileageData(final Date refDate) {
        org.androidannotations.api.BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "workerThread") {


            @Override
            public void execute() {
                try {
                    DrivingBehaviourActivity_.super.loadDailyMileageData(refDate);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void loadRoadTypeDayPartData(final Date refDate) {
        org.androidannotations.api.BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "workerThread") {


            @Override
            public void execute() {
                try {
                    DrivingBehaviourActivity_.super.loadRoadTypeDayPartData(refDate);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void loadRoadTypeData(final Date refDate) {
        org.androidannotations.api.BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "workerThread") {


            @Override
            public void execute() {
                try {
                    DrivingBehaviourActivity_.super.loadRoadTypeData(refDate);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void loadJourneyDistributionData(final Date refDate) {
        org.androidannotations.api.BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "workerThread") {


            @Override
            public void execute() {
                try {
                    DrivingBehaviourActivity_.super.loadJourneyDistributionData(refDate);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds the launch intent for this activity; the Fragment constructor makes results go back
     * to that fragment.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<DrivingBehaviourActivity_.IntentBuilder_>
    {

        /**
         * Stays null when the builder is created from a Context, which selects the activity or
         * plain-context route in startForResult.
         */
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, DrivingBehaviourActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), DrivingBehaviourActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The fragment route comes first so its onActivityResult receives the result;
            // otherwise an Activity context starts the activity for a result with lastOptions.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    // A non-Activity context cannot receive results, so the activity is started
                    // plainly and requestCode is not used.
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
