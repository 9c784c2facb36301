/*
 * Trip report screen that binds its views and click handlers once a layout is set, and runs trip
 * and customer loading on the UI thread or on named background queues. onCreate installs a
 * per-instance view notifier, so that the appLib lookup and listener registration happen before
 * the parent's onCreate, and then sets the layout. Setting any content view calls onViewChanged,
 * which fills the view fields, wires the month header clicks and only then calls initViews.
 * IntentBuilder_ starts the screen from a Context or a Fragment.
 */
package com.tordefen.mobile.tripreportmodule;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.Date;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TripReportActivity_
    extends TripReportActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects the listeners registered while it is the current notifier; setContentView uses it
     * to tell them the views exist.
     */
    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Listeners registered during init_ and the parent's onCreate go to this instance's
        // notifier; the previous one is put back afterwards so other screens are not affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after super.onCreate so appLib and the parent's setup are ready before
        // onViewChanged and initViews run.
        setContentView(R.layout.activity_tripreport);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lets onViewChanged look up views through the HasViews interface.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every layout change rebinds all view fields and runs initViews again, so calling
        // setContentView twice repeats that setup.
        onViewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier.notifyViewChanged(this);
    }

    public static TripReportActivity_ .IntentBuilder_ intent(Context context) {
        return new TripReportActivity_ .IntentBuilder_(context);
    }

    public static TripReportActivity_ .IntentBuilder_ intent(Fragment supportFragment) {
        return new TripReportActivity_ .IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Fields are null when the layout has no view with that id; initViews sees whatever was
        // found.
        current_month = hasViews.internalFindViewById(R.id.current_month);
        current_month_arrow = hasViews.internalFindViewById(R.id.current_month_arrow);
        calendar = hasViews.internalFindViewById(R.id.calendar);
        list = hasViews.internalFindViewById(R.id.list);
        current_month_container = hasViews.internalFindViewById(R.id.current_month_container);
        logintoolbar = hasViews.internalFindViewById(R.id.logintoolbar);
        calendar_icon = hasViews.internalFindViewById(R.id.calendar_icon);
        txtNoTripMessage = hasViews.internalFindViewById(R.id.txtNoTripMessage);
        {
            View view = hasViews.internalFindViewById(R.id.current_month);
            // A click listener is attached only when the view exists, so a layout without this id
            // skips it instead of failing.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        TripReportActivity_ .this.current_monthClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.current_month_arrow);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        TripReportActivity_ .this.current_month_arrowClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.current_month_container);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        TripReportActivity_ .this.current_month_containerClicked();
                    }

                }
                );
            }
        }
        // Called last so initViews can use every field assigned above.
        initViews();
    }

    @Override
    void loadTrips(final Integer lastId, final Date month) {
        // Posts the parent's loadTrips to the main thread with no delay, so results from
        // backgroundLoadTrips can update views from any thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TripReportActivity_ .super.loadTrips(lastId, month);
            }

        }
        , 0L);
    }

    @Override
    public void loadCustomerInfos() {
        // Tasks sharing the "workerThread" serial run one after another on a background thread; an
        // exception is passed to the default uncaught handler instead of being dropped.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "workerThread") {


            @Override
            public void execute() {
                try {
                    TripReportActivity_.super.loadCustomerInfos();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void backgroundLoadTrips(final Integer lastId, final Date month) {
        // The "loadTrips" serial queues trip loads so two never run at once; they can still
        // overlap with customer-info loading on its own serial.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "loadTrips") {


            @Override
            public void execute() {
                try {
                    TripReportActivity_.super.backgroundLoadTrips(lastId, month);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<TripReportActivity_ .IntentBuilder_>
    {

        /**
         * Set only by the Fragment constructor; startForResult uses it to send the result back to
         * that fragment.
         */
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, TripReportActivity_ .class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Takes its context from the fragment, so the fragment must already be attached to an
            // activity.
            super(fragment.getActivity(), TripReportActivity_ .class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_ != null) {
                // Starting through the fragment delivers the result to the fragment rather than to
                // its host activity.
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    Activity activity = ((Activity) context);
                    ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                } else {
                    // A non-Activity context cannot get a result, so the request code and
                    // lastOptions are not used here.
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
