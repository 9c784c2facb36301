/*
 * Subclass of DashboardFragment that binds the dashboard layout's views to the inherited fields,
 * attaches their click handlers and moves some inherited calls onto the right thread. During
 * onCreate it swaps in its own OnViewChangedNotifier, so init_ can register this fragment as a
 * listener and set appLib before the parent's onCreate runs. onCreateView keeps the root view in
 * contentView_. onViewCreated then fires the notifier, and onViewChanged looks up each view
 * through internalFindViewById, attaches listeners and finally calls fillViews. Dialog calls made
 * off the main thread are posted to it, updateGpsAddress runs the parent's work on a background
 * executor, and FragmentBuilder_ creates instances with arguments.
 */
package com.tordefen.mobile.dashboardmodule;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.gridlayout.widget.GridLayout;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.cobraserverlibrary.models.GPSPositionInfo;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DashboardFragment_ extends DashboardFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listeners registered in init_; calling notifyViewChanged on it drives
     * onViewChanged once the view exists.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view returned by onCreateView; it is non-null only between onCreateView and
     * onDestroyView, and it is the only source for view lookups.
     */
    private View contentView_;

    public DashboardFragment_() {
    }

    public void onCreate(Bundle savedInstanceState) {
        // Installs this fragment's notifier as the current one so that the registration in init_
        // lands on onViewChangedNotifier_; the previous notifier is restored afterwards.
        org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so that appLib is already set when the parent's onCreate
        // executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        // Yields null when no root view is held, and findViewById yields null for ids absent from
        // the layout; in both cases the bound field stays null.
        return contentView_ != null ? (T) contentView_.findViewById(id) : null;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Prefers a view from the parent's onCreateView and inflates fragment_dashboard only when
        // that returns null; attachToRoot is false because the fragment manager attaches the view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_dashboard, container, false);
        }
        return contentView_;
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Clears the root and every bound view field, so a fragment that outlives its view holds
        // no references to the destroyed hierarchy; the next onViewCreated rebinds them.
        contentView_ = null;
        dashboard_root = null;
        opacityLayer = null;
        carnameShadow = null;
        txtCarAddress = null;
        txtCarPosDate = null;
        gridContainer = null;
        scrollView = null;
        carnamebar = null;
        txtCarTitle = null;
        tvCarIconName = null;
        tvCarIconImageName = null;
        txtCarSubTitle = null;
        ivCarIcon = null;
        ivCarIconLayout = null;
        ivCarIconImageLayout = null;
        ivCarIconImage = null;
        mainViewContainer = null;
        sosButton = null;
        sosPanel = null;
        btEmergencyCall = null;
        btCustomerCall = null;
        btDeclareBreakdown = null;
        btDeclareTheft = null;
        sosPanelMask = null;
        sosPanelOpacityLayer = null;
    }

    private void init_(Bundle savedInstanceState) {
        org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The instance comes from getActivity(), so this needs the fragment to be attached, which
        // holds during onCreate.
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged with this fragment as the HasViews source, so every field is
        // bound from contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        // Entry point for creating the fragment with arguments; see FragmentBuilder_.build.
        return new FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        // Any lookup may yield null if the id is missing from the inflated layout; each cast
        // follows the field type declared in DashboardFragment.
        dashboard_root = ((ViewGroup) hasViews.internalFindViewById(R.id.dashboard_root));
        opacityLayer = hasViews.internalFindViewById(R.id.opacityLayer);
        carnameShadow = hasViews.internalFindViewById(R.id.carnameShadow);
        txtCarAddress = ((TextView) hasViews.internalFindViewById(R.id.txtCarAddress));
        txtCarPosDate = ((TextView) hasViews.internalFindViewById(R.id.txtCarPosDate));
        gridContainer = ((GridLayout) hasViews.internalFindViewById(R.id.gridContainer));
        scrollView = ((ScrollView) hasViews.internalFindViewById(R.id.scrollView));
        carnamebar = hasViews.internalFindViewById(R.id.carnamebar);
        txtCarTitle = ((TextView) hasViews.internalFindViewById(R.id.txtCarTitle));
        tvCarIconName = ((TextView) hasViews.internalFindViewById(R.id.tvCarIconName));
        tvCarIconImageName = ((TextView) hasViews.internalFindViewById(R.id.tvCarIconImageName));
        txtCarSubTitle = ((TextView) hasViews.internalFindViewById(R.id.txtCarSubTitle));
        ivCarIcon = ((TextView) hasViews.internalFindViewById(R.id.ivCarIcon));
        ivCarIconLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.ivCarIconLayout));
        ivCarIconImageLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.ivCarIconImageLayout));
        ivCarIconImage = ((ImageView) hasViews.internalFindViewById(R.id.ivCarIconImage));
        mainViewContainer = ((RelativeLayout) hasViews.internalFindViewById(R.id.mainViewContainer));
        sosButton = ((Button) hasViews.internalFindViewById(R.id.sos_button));
        sosPanel = ((LinearLayout) hasViews.internalFindViewById(R.id.sosPanel));
        btEmergencyCall = ((Button) hasViews.internalFindViewById(R.id.btEmergencyCall));
        btCustomerCall = ((Button) hasViews.internalFindViewById(R.id.btCustomerCall));
        btDeclareBreakdown = ((Button) hasViews.internalFindViewById(R.id.btDeclareBreakdown));
        btDeclareTheft = ((Button) hasViews.internalFindViewById(R.id.btDeclareTheft));
        sosPanelMask = ((FrameLayout) hasViews.internalFindViewById(R.id.sosPanelMask));
        sosPanelOpacityLayer = ((FrameLayout) hasViews.internalFindViewById(R.id.sosPanelOpacityLayer));
        // Listeners are attached only to views that were found, and each one forwards to the
        // matching DashboardFragment handler.
        if (sosButton != null) {
            sosButton.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    sosButtonClicked();
                }

            }
            );
        }
        if (sosPanelMask != null) {
            sosPanelMask.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    clickedSosPanelMask();
                }

            }
            );
        }
        if (btDeclareTheft != null) {
            btDeclareTheft.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    callDeclareTheft();
                }

            }
            );
        }
        if (btDeclareBreakdown != null) {
            btDeclareBreakdown.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    callDeclareBreakdown();
                }

            }
            );
        }
        if (btCustomerCall != null) {
            btCustomerCall.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    callCustomerNumber();
                }

            }
            );
        }
        if (btEmergencyCall != null) {
            btEmergencyCall.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    callEmergencyNumber();
                }

            }
            );
        }
        // A tap on the opacity layer overlay goes to the car finder handler.
        if (opacityLayer != null) {
            opacityLayer.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    clickedCarfinder();
                }

            }
            );
        }
        // Runs after all fields and listeners are set, so fillViews can rely on the bound views.
        fillViews();
    }

    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the parent is called directly; from any other thread the call is
        // posted through UiThreadExecutor with an empty id and zero delay, so the caller returns
        // before the dialog appears.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    DashboardFragment_.super.showProgressDialog(reqCode, message);
                }

            }
            , 0L);
        }
    }

    /**
     * Same main-thread dispatch as showProgressDialog.
     */
    public void dismissDefaultProgressDialog() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    DashboardFragment_.super.dismissDefaultProgressDialog();
                }

            }
            , 0L);
        }
    }

    /**
     * Same dispatch; dialogFragment and tag are final so the posted runnable can capture them.
     */
    public void dismissDialog(final DialogFragment dialogFragment, final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialogFragment, tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    DashboardFragment_.super.dismissDialog(dialogFragment, tag);
                }

            }
            , 0L);
        }
    }

    /**
     * Same dispatch for the tag-only overload.
     */
    public void dismissDialog(final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    DashboardFragment_.super.dismissDialog(tag);
                }

            }
            , 0L);
        }
    }

    public void updateGpsAddress(final GPSPositionInfo gpsPositionInfo) {
        // Always queues the parent's updateGpsAddress on BackgroundExecutor with no delay and an
        // empty serial key, even when called from a background thread, and returns at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    DashboardFragment_.super.updateGpsAddress(gpsPositionInfo);
                } catch (Throwable e) {
                    // Anything thrown by the background work goes to the default uncaught
                    // exception handler instead of being lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, DashboardFragment>
    {


        public DashboardFragment build() {
            // Creates the DashboardFragment_ subclass, so view binding and thread dispatch apply,
            // and sets the builder's accumulated args bundle as the fragment arguments.
            DashboardFragment fragment_ = new DashboardFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
