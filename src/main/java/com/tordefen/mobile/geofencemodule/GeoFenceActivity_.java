/*
 * Extends GeoFenceActivity with the wiring the base class relies on: onCreate injects the shared
 * app library and registers for view-change callbacks, and each setContentView overload then looks
 * up the layout's views, attaches the add button's handler and calls initViews. Progress-dialog
 * calls run directly on the main thread or are posted to it from other threads.
 * markGeoFenceAsCurrent and completeViews are always posted to the UI thread, while queryData,
 * saveGeoFence and loadConfigurations run on a background executor. A nested builder creates the
 * Intent that opens this screen from a Context or a Fragment.
 */
package com.tordefen.mobile.geofencemodule;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.cobraserverlibrary.models.GeoFence;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GeoFenceActivity_ extends GeoFenceActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier; onCreate makes it the current one while init_ runs so the
     * registration lands here, and every setContentView overload fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only around init_ and super.onCreate, and the previous one is
        // restored afterwards, so the listener registered in init_ attaches to this activity's own
        // notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout here fires onViewChanged through the overridden setContentView, which
        // binds the view fields and calls initViews.
        setContentView(R.layout.activity_geofence);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // appLib is assigned before super.onCreate, so it is already set when the base onCreate
        // runs.
        appLib = CobraAppLib_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notification comes after the view is attached, so findViewById can see the new layout's
        // views.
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

    public static GeoFenceActivity_.IntentBuilder_ intent(Context context) {
        return new GeoFenceActivity_.IntentBuilder_(context);
    }

    public static GeoFenceActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new GeoFenceActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing id leaves its field null.
        container = ((RelativeLayout) hasViews.internalFindViewById(R.id.container));
        toolbar = ((AppToolbar) hasViews.internalFindViewById(R.id.toolbar));
        empty_message = ((TextView) hasViews.internalFindViewById(R.id.empty_message));
        list = ((AbsListView) hasViews.internalFindViewById(R.id.list));
        empty_icon = ((ImageView) hasViews.internalFindViewById(R.id.empty_icon));
        addgeofence = ((FloatingActionButton) hasViews.internalFindViewById(R.id.addgeofence));
        geofenceLoadingContainer = ((FrameLayout) hasViews.internalFindViewById(R.id.geofenceLoadingContainer));
        if (addgeofence!= null) {
            addgeofence.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    addgeofenceClicked();
                }

            }
            );
        }
        // initViews runs last, after every field has been assigned.
        initViews();
    }

    @Override
    public void showProgressDialog() {
        // Runs synchronously on the main thread; from any other thread it is posted with no delay
        // and this call returns before the dialog is shown.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    GeoFenceActivity_.super.showProgressDialog();
                }

            }, 0L);
        }
    }

    @Override
    public void showProgressDialog(final int msgId) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(msgId);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    GeoFenceActivity_.super.showProgressDialog(msgId);
                }

            }, 0L);
        }
    }

    @Override
    public void hideProgressDialog() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.hideProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    GeoFenceActivity_.super.hideProgressDialog();
                }

            }, 0L);
        }
    }

    @Override
    protected void markGeoFenceAsCurrent(final GeoFence geofence) {
        // Always posted, even from the main thread, so the base method runs on a later loop turn
        // and not before this call returns.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GeoFenceActivity_.super.markGeoFenceAsCurrent(geofence);
            }

        }, 0L);
    }

    @Override
    protected void completeViews() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GeoFenceActivity_.super.completeViews();
            }

        }, 0L);
    }

    @Override
    public void queryData() {
        // Runs the base query on a background thread with no delay; any Throwable is handed to the
        // default uncaught exception handler, so it is reported as an uncaught failure.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    GeoFenceActivity_.super.queryData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Same background pattern as queryData; the caller returns before the save has happened.
     */
    @Override
    protected void saveGeoFence(final GeoFence geoFence, final boolean closeActivityOnEnd) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    GeoFenceActivity_.super.saveGeoFence(geoFence, closeActivityOnEnd);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void loadConfigurations(final boolean fetchAgain) {
        // Scheduled with a 1000 ms delay, so loading starts about one second after the call.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {


            @Override
            public void execute() {
                try {
                    GeoFenceActivity_.super.loadConfigurations(fetchAgain);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<GeoFenceActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, GeoFenceActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The context is the fragment's host activity as of this call.
            super(fragment.getActivity(), GeoFenceActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment receives the result in its own callback; an Activity context uses
            // ActivityCompat with the options last set on the builder; any other Context cannot
            // receive a result, so the activity is started plainly and requestCode is ignored.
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
