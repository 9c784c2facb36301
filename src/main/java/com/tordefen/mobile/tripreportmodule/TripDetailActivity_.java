/*
 * Wires TripDetailActivity into the AndroidAnnotations runtime. onCreate registers the activity
 * with its own notifier, sets appLib, restores the previous notifier and then sets the trip detail
 * layout. Each setContentView overload fires the notifier, so onViewChanged binds all the view
 * fields and calls initViews. Road loading runs on BackgroundExecutor threads. Map configuration
 * and line drawing are always posted to the UI thread.
 */
package com.tordefen.mobile.tripreportmodule;

import android.os.Bundle;
import android.view.View;

import com.tordefen.mobile.appframework.CobraAppLib_;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TripDetailActivity_
    extends TripDetailActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is current only while init_ and super.onCreate run.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after super.onCreate and after the previous notifier is restored.
        // setContentView fires this activity's own notifier directly, so it does not need the
        // static one.
        setContentView(R.layout.activity_tripdetail);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Searches the activity's window; the result is cast to whatever type the caller assigns
        // it to.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(this);
    }

    /**
     * Every overload fires the notifier. Any later setContentView call therefore rebinds every
     * field and runs initViews again.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from the current layout leaves its field null.
        toolbar = hasViews.internalFindViewById(R.id.toolbar);
        trip_date = hasViews.internalFindViewById(R.id.trip_date);
        duration_label = hasViews.internalFindViewById(R.id.duration_label);
        duration_value = hasViews.internalFindViewById(R.id.duration_value);
        speed_label = hasViews.internalFindViewById(R.id.speed_label);
        speed_value = hasViews.internalFindViewById(R.id.speed_value);
        distance_label = hasViews.internalFindViewById(R.id.distance_label);
        distance_value = hasViews.internalFindViewById(R.id.distance_value);
        average_speed_label = hasViews.internalFindViewById(R.id.average_speed_label);
        average_speed_value = hasViews.internalFindViewById(R.id.average_speed_value);
        footer_header = hasViews.internalFindViewById(R.id.footer_header);
        clock_icon = hasViews.internalFindViewById(R.id.clock_icon);
        map_icon = hasViews.internalFindViewById(R.id.map_icon);
        speed_icon = hasViews.internalFindViewById(R.id.speed_icon);
        flag_icon = hasViews.internalFindViewById(R.id.flag_icon);
        pin_icon = hasViews.internalFindViewById(R.id.pin_icon);
        kpi_score = hasViews.internalFindViewById(R.id.kpi_score);
        kpi_label = hasViews.internalFindViewById(R.id.kpi_label);
        kpi_image = hasViews.internalFindViewById(R.id.kpi_image);
        start_address = hasViews.internalFindViewById(R.id.start_address);
        start_time = hasViews.internalFindViewById(R.id.start_time);
        stop_address = hasViews.internalFindViewById(R.id.stop_address);
        stop_time = hasViews.internalFindViewById(R.id.stop_time);
        speed_layout = hasViews.internalFindViewById(R.id.speed_layout);
        speed_separator = hasViews.internalFindViewById(R.id.speed_separator);
        button_car = hasViews.internalFindViewById(R.id.button_car);
        btEventMap = hasViews.internalFindViewById(R.id.btEventMap);
        // Runs only after all 27 fields are bound.
        initViews();
    }

    @Override
    public void loadTripRoads() {
        // Returns at once; super.loadTripRoads runs on a background thread, and its Throwables go
        // to the default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    TripDetailActivity_.super.loadTripRoads();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void loadTripRoadsSnapped() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    TripDetailActivity_.super.loadTripRoadsSnapped();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void configureMapEvents() {
        // Unlike the dialog methods in the wizard fragment, there is no main-thread check. The
        // call is always posted, so even on the main thread it runs after the caller returns.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TripDetailActivity_.super.configureMapEvents();
            }
        }, 0L);
    }

    @Override
    public void drawRoadsLines(final boolean incomplete) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TripDetailActivity_.super.drawRoadsLines(incomplete);
            }
        }, 0L);
    }

    /**
     * polylines is passed by reference. Changes the caller makes to the list before the posted
     * task runs are seen by drawRoadsLinesSnapped.
     */
    @Override
    public void drawRoadsLinesSnapped(final ArrayList<String> polylines, final boolean incomplete) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TripDetailActivity_.super.drawRoadsLinesSnapped(polylines, incomplete);
            }
        }, 0L);
    }

}
