/*
 * Extends CarFinderActivity with the AndroidAnnotations wiring for view binding, click routing,
 * state saving and thread dispatch. In onCreate it injects the app library and restores saved
 * fields before the base onCreate runs, then sets the layout. Every setContentView call fires
 * onViewChanged, which looks up views through internalFindViewById, attaches click listeners and
 * finally calls initViews. Map-marker updates always run on the main thread, while the horn,
 * car-location and address work runs on a background executor. IntentBuilder_ starts this activity
 * from a Context or a support Fragment.
 */
package com.tordefen.mobile.carfindermodule;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.carfindermodule.helpers.DirectionResult;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CarFinderActivity_
    extends CarFinderActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * This notifier belongs to this instance. Listeners registered during init_ are added to it,
     * and the setContentView overrides fire it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this activity's notifier the current one means the static
        // registerOnViewChangedListener call in init_ attaches to onViewChangedNotifier_ rather
        // than to whatever notifier was current before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so that appLib and the restored fields are already set when
        // the base onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts back the previous notifier so that registrations made elsewhere afterwards are not
        // routed to this activity.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after super.onCreate, so the view fields are still unbound while the base onCreate
        // runs; this call triggers onViewChanged, which binds them.
        setContentView(R.layout.activity_carfinder);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Lets onViewChanged resolve ids against this activity's view hierarchy; an id absent from
        // the layout yields null.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        // Must run while onViewChangedNotifier_ is the current notifier, as arranged in onCreate;
        // otherwise onViewChanged would never be called.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The base class field is filled before super.onCreate runs.
        CarFinderActivity_.super.appLib = CobraAppLib_.getInstance_(this);
        // A null bundle on a fresh start leaves the fields at their declared defaults.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant calls super first and then notifies, so the lookups see the
        // new hierarchy; setting a layout again rebinds every field and listener.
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

    /**
     * Returns a builder bound to the given context for launching this activity.
     */
    public static CarFinderActivity_.IntentBuilder_ intent(Context context) {
        return new CarFinderActivity_.IntentBuilder_(context);
    }

    /**
     * The builder keeps the fragment, so startForResult delivers the result to that fragment.
     */
    public static CarFinderActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new CarFinderActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each cast assumes the layout declares the id with that widget type. A wrong type throws
        // ClassCastException, while a missing id leaves the field null.
        button_horn = ((FloatingActionButton) hasViews.internalFindViewById(R.id.button_horn));
        button_directions = ((FloatingActionButton) hasViews.internalFindViewById(R.id.button_directions));
        button_center = ((FloatingActionButton) hasViews.internalFindViewById(R.id.button_center));
        button_directions_car = ((FloatingActionButton) hasViews.internalFindViewById(R.id.button_directions_car));
        button_directions_foot = ((FloatingActionButton) hasViews.internalFindViewById(R.id.button_directions_foot));
        button_center_car = ((FloatingActionButton) hasViews.internalFindViewById(R.id.button_center_car));
        button_center_man = ((FloatingActionButton) hasViews.internalFindViewById(R.id.button_center_man));
        directions_view = ((RelativeLayout) hasViews.internalFindViewById(R.id.directions_view));
        button_directions_mode_car = ((FloatingActionButton) hasViews.internalFindViewById(R.id.button_directions_mode_car));
        button_directions_mode_walk = ((FloatingActionButton) hasViews.internalFindViewById(R.id.button_directions_mode_walk));
        button_close_directions = ((ImageView) hasViews.internalFindViewById(R.id.button_close_directions));
        label_directions_time = ((TextView) hasViews.internalFindViewById(R.id.label_directions_time));
        label_directions_estimate = ((TextView) hasViews.internalFindViewById(R.id.label_directions_estimate));
        button_right_container = ((LinearLayout) hasViews.internalFindViewById(R.id.button_right_container));
        direction_container = ((View) hasViews.internalFindViewById(R.id.direction_container));
        direction_back = ((ImageView) hasViews.internalFindViewById(R.id.direction_back));
        direction_name = ((TextView) hasViews.internalFindViewById(R.id.direction_name));
        direction_next = ((ImageView) hasViews.internalFindViewById(R.id.direction_next));
        buttons_directions_container = ((RelativeLayout) hasViews.internalFindViewById(R.id.buttons_directions_container));
        buttons_center_container = ((RelativeLayout) hasViews.internalFindViewById(R.id.buttons_center_container));
        logintoolbar = ((AppToolbar) hasViews.internalFindViewById(R.id.logintoolbar));
        steps_list = ((ListView) hasViews.internalFindViewById(R.id.steps_list));
        start_address = ((TextView) hasViews.internalFindViewById(R.id.start_address));
        end_address = ((TextView) hasViews.internalFindViewById(R.id.end_address));
        direction_header = ((LinearLayout) hasViews.internalFindViewById(R.id.direction_header));
        distance_label = ((TextView) hasViews.internalFindViewById(R.id.distance_label));
        duration_label = ((TextView) hasViews.internalFindViewById(R.id.duration_label));
        {
            // Each block looks the view up again and attaches a listener only if the view exists,
            // so a layout without a given button skips that handler. Each listener forwards to the
            // matching Clicked method on this activity.
            View view = hasViews.internalFindViewById(R.id.button_horn);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CarFinderActivity_.this.button_hornClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.button_directions);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CarFinderActivity_.this.button_directionsClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.button_center);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CarFinderActivity_.this.button_centerClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.button_center_car);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CarFinderActivity_.this.button_center_carClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.button_center_man);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CarFinderActivity_.this.button_center_manClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.button_directions_car);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CarFinderActivity_.this.button_directions_carClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.button_directions_foot);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CarFinderActivity_.this.button_directions_footClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.button_directions_mode_car);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CarFinderActivity_.this.button_directions_mode_carClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.button_directions_mode_walk);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CarFinderActivity_.this.button_directions_mode_walkClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.button_close_directions);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CarFinderActivity_.this.button_close_directionsClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.direction_back);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CarFinderActivity_.this.direction_backClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.direction_next);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CarFinderActivity_.this.direction_nextClicked();
                    }

                }
                );
            }
        }
        // Called last, after every field and listener is in place, so initViews can rely on all
        // the bindings.
        initViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match those read in restoreSavedInstanceState_; renaming one on only one
        // side silently loses that value on restore.
        outState.putInt("_buttonStatus", _buttonStatus);
        outState.putString("currentDirectionsMode", currentDirectionsMode);
        // putSerializable requires DirectionResult to be Serializable; null directions are stored
        // as null.
        outState.putSerializable("directions", directions);
        outState.putInt("currentDirectionStep", currentDirectionStep);
        outState.putBoolean("firstPositionAcquired", firstPositionAcquired);
        outState.putBoolean("centered", centered);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A fresh launch passes null, so nothing is restored.
        if (savedInstanceState == null) {
            return ;
        }
        // A missing key yields a default: 0 for the ints, false for the booleans, and null for the
        // string and for directions.
        _buttonStatus = ((int) savedInstanceState.getInt("_buttonStatus"));
        currentDirectionsMode = ((String) savedInstanceState.getString("currentDirectionsMode"));
        directions = ((DirectionResult) savedInstanceState.getSerializable("directions"));
        currentDirectionStep = ((int) savedInstanceState.getInt("currentDirectionStep"));
        firstPositionAcquired = ((boolean) savedInstanceState.getBoolean("firstPositionAcquired"));
        centered = ((boolean) savedInstanceState.getBoolean("centered"));
    }

    @Override
    void updateMapMarkers(final int centerOn) {
        // On the main thread the base update runs synchronously. From any other thread it is
        // posted with zero delay, so the caller returns before the markers change.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.updateMapMarkers(centerOn);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    CarFinderActivity_.super.updateMapMarkers(centerOn);
                }

            }
            , 0);
        }
    }

    @Override
    void performHorn() {
        // The base horn logic runs off the calling thread. The caller returns at once and receives
        // neither a result nor an exception.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    CarFinderActivity_.super.performHorn();
                } catch (Throwable e) {
                    // A Throwable is handed to the default uncaught handler on the worker thread,
                    // so it is reported rather than lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Same background pattern as performHorn; byPassCache is captured as a final for the task.
     */
    @Override
    void getCarLocation(final boolean byPassCache) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    CarFinderActivity_.super.getCarLocation(byPassCache);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Returns before the base updateAddress finishes; lat, lng and direction_start are captured as
     * finals for the background task.
     */
    @Override
    public void updateAddress(final double lat, final double lng, final boolean direction_start) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    CarFinderActivity_.super.updateAddress(lat, lng, direction_start);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds the launch intent. fragmentSupport_ is set only by the Fragment constructor, and it
     * decides how startForResult launches.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<CarFinderActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CarFinderActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's host activity serves as the context, so the fragment must be attached
            // when the builder is created; Fragment.getActivity returns null otherwise.
            super(fragment.getActivity(), CarFinderActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment takes priority so that its onActivityResult receives the result.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    // Passes along any options stored in lastOptions.
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    // A non-Activity context cannot receive results, so requestCode is dropped and
                    // the activity is started plainly.
                    context.startActivity(intent);
                }
            }
            // Returned whichever branch performed the launch.
            return new PostActivityStarter(context);
        }

    }

}
