/*
 * Subclass of GeoFenceDetailActivity that binds the layout's views to the parent's fields,
 * attaches their click listeners, keeps three state fields across recreation, and moves several
 * parent methods onto other threads. onCreate installs this instance's view-change notifier while
 * the parent's onCreate runs, then sets the detail layout. Each setContentView override fires
 * onViewChanged, which looks up the views, wires the clicks and finally calls initViews. Location
 * lookup, address search, save and delete run on BackgroundExecutor, while reverse-geocoding
 * results are posted to the UI thread. IntentBuilder_ starts the activity from a Context or a
 * support Fragment.
 */
package com.tordefen.mobile.geofencemodule;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.cobraserverlibrary.models.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GeoFenceDetailActivity_
    extends GeoFenceDetailActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Owned by this instance: it collects the listeners registered while it is installed and is
     * notified after every setContentView.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this notifier makes registrations done by init_ and the parent's onCreate
        // attach here, and restoring the previous one afterwards leaves other screens unaffected.
        // init_ comes before super.onCreate so appLib and the restored fields are already set when
        // the parent runs. setContentView comes last, after the parent's onCreate, so
        // onViewChanged and initViews see a fully created activity.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.detail_layout);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller's target type decides T, so a mismatch only fails at the
        // caller's assignment with a ClassCastException.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Registers on whichever notifier is currently installed, which during onCreate is
        // onViewChangedNotifier_, so setContentView will call onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(this);
        // Runs before the parent's onCreate, so restored positions override the field initializers
        // before anything reads them.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notified only after super.setContentView has attached the views, so findViewById in
        // onViewChanged can find them; the two overloads below follow the same order.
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

    public static GeoFenceDetailActivity_ .IntentBuilder_ intent(Context context) {
        return new GeoFenceDetailActivity_ .IntentBuilder_(context);
    }

    public static GeoFenceDetailActivity_ .IntentBuilder_ intent(Fragment supportFragment) {
        return new GeoFenceDetailActivity_ .IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup returns null when the current layout lacks the id, which is why each listener
        // below is attached only to a non-null view.
        toolbar = ((AppToolbar) hasViews.internalFindViewById(R.id.toolbar));
        container = ((RelativeLayout) hasViews.internalFindViewById(R.id.container));
        center_user = ((FloatingActionButton) hasViews.internalFindViewById(R.id.center_user));
        center_car = ((FloatingActionButton) hasViews.internalFindViewById(R.id.center_car));
        detail_container = ((LinearLayout) hasViews.internalFindViewById(R.id.detail_container));
        name = ((MaterialEditText) hasViews.internalFindViewById(R.id.name));
        type = ((Spinner) hasViews.internalFindViewById(R.id.type));
        delete_btn = ((Button) hasViews.internalFindViewById(R.id.delete_btn));
        save_btn = ((Button) hasViews.internalFindViewById(R.id.save_btn));
        address_search = ((EditText) hasViews.internalFindViewById(R.id.address_search));
        sliding_layout = ((SlidingUpPanelLayout) hasViews.internalFindViewById(R.id.sliding_layout));
        // Kept as a plain View, so no cast can fail for it.
        GeoFenceCircle = hasViews.internalFindViewById(R.id.GeoFenceCircle);
        if (detail_container != null) {
            detail_container.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GeoFenceDetailActivity_ .this.detail_containerClicked();
                }

            }
            );
        }
        if (center_user!= null) {
            center_user.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GeoFenceDetailActivity_ .this.center_userClicked();
                }

            }
            );
        }
        if (center_car!= null) {
            center_car.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GeoFenceDetailActivity_ .this.center_carClicked();
                }

            }
            );
        }
        if (save_btn!= null) {
            save_btn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GeoFenceDetailActivity_ .this.save_btnClicked();
                }

            }
            );
        }
        if (delete_btn!= null) {
            delete_btn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GeoFenceDetailActivity_ .this.delete_btnClicked();
                }

            }
            );
        }
        if (name!= null) {
            name.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GeoFenceDetailActivity_ .this.nameClicked();
                }

            }
            );
        }
        // Runs last, after every field is bound and every listener attached, so initViews can rely
        // on them, with null for any view the layout lacks.
        initViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in restoreSavedInstanceState_.
        outState.putSerializable("userPosition", userPosition);
        outState.putSerializable("carPosition", carPosition);
        outState.putBoolean("firstLaunch", firstLaunch);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // Null on a first launch, so the fields keep their initial values.
        if (savedInstanceState == null) {
            return ;
        }
        userPosition = ((LatLng) savedInstanceState.getSerializable("userPosition"));
        carPosition = ((LatLng) savedInstanceState.getSerializable("carPosition"));
        // A missing key yields false.
        firstLaunch = savedInstanceState.getBoolean("firstLaunch");
    }

    @Override
    void reverseGeoCodingResult(final List<Address> geoResults) {
        // Runs the parent's implementation on the main thread with no delay, so a caller on a
        // background thread can deliver results here and the parent can touch views.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GeoFenceDetailActivity_.super.reverseGeoCodingResult(geoResults);
            }

        }
        , 0L);
    }

    @Override
    void getUserLocation(final boolean restart) {
        // Returns at once; the parent's getUserLocation runs on a background thread with no delay.
        // Any Throwable is passed to the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    GeoFenceDetailActivity_.super.getUserLocation(restart);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void getCarLocation(final boolean restart) {
        // Same background pattern as getUserLocation, for the car position.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    GeoFenceDetailActivity_.super.getCarLocation(restart);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void updateMapPositionToAddress(final String address) {
        // The address string goes to the parent's lookup on a background thread, so the caller
        // never blocks on it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    GeoFenceDetailActivity_.super.updateMapPositionToAddress(address);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void saveCurrentGeoFence() {
        // Saving happens off the main thread; the caller returns before the save finishes.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    GeoFenceDetailActivity_.super.saveCurrentGeoFence();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void deleteCurrentGeoFence() {
        // Deletion also runs in the background and returns before it is done.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    GeoFenceDetailActivity_.super.deleteCurrentGeoFence();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds the launch intent for this activity; startForResult picks the starter according to
     * the constructor that was used.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<GeoFenceDetailActivity_ .IntentBuilder_>
    {

        /**
         * Set only by the Fragment constructor; when present, the result is delivered to that
         * fragment.
         */
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, GeoFenceDetailActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's host activity as context, which is null if the fragment is not
            // attached.
            super(fragment.getActivity(), GeoFenceDetailActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Fragment first, then an Activity context, then any other context.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    // Passes lastOptions, the options last given to the builder.
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    // A non-Activity context cannot receive a result, so requestCode is dropped
                    // and the activity is only started.
                    context.startActivity(intent);
                }
            }
            // Returned with the same context as the builder.
            return new PostActivityStarter(context);
        }

    }

}
