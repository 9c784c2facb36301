/*
 * Subclass that binds BikeTimeUsageFragment to its layout and marshals UI calls onto the main
 * thread. During onCreate it registers itself with its own view-change notifier. onCreateView
 * inflates fragment_biketimeusage when the base class returns no view. onViewCreated fires
 * onViewChanged, which looks up every view field by id, attaches the info click handlers and then
 * calls initViews. onDestroyView nulls every reference, so the base updateView stops at its txtTK
 * check once the view is gone.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.json.JSONObject;

public final class BikeTimeUsageFragment_
    extends BikeTimeUsageFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Root used for id lookups. It is null outside the view lifecycle, so lookups then return
     * null.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in before init_ so that its listener registration lands on this
        // fragment's notifier. The previous notifier is restored afterwards so later registrations
        // are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * The result is an unchecked cast. A view whose type differs from the field it is assigned to
     * fails with ClassCastException in onViewChanged.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView_;
        if (view == null) {
            return null;
        }
        return (T) view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the base class is preferred. The inflation fallback passes attachToRoot
        // false because the fragment manager attaches the returned view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_biketimeusage, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Clearing txtTK here is what makes a later updateView, such as the delayed resume redraw,
        // return early.
        super.onDestroyView();
        contentView_ = null;
        usageView = null;
        txtKWS = null;
        icTK = null;
        txtTK = null;
        bike_text_container = null;
        icFD = null;
        txtFD = null;
        db_usage_tab_bars = null;
        btdbInfo1 = null;
        bikeNoData = null;
        barDrivenWithSmartphoneBg = null;
        barDrivenWithSmartphone = null;
        barForecastedBg = null;
        barForecasted = null;
        infoButton = null;
    }

    /**
     * appLib must be set before initViews and updateView run, and this happens inside onCreate,
     * well before onViewCreated.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged on this fragment, which fills the view fields.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * An id missing from the layout leaves its field null. The optional buttons are null-checked,
     * but icTK and icFD are required by initViews.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        usageView = ((UsageView) hasViews.internalFindViewById(R.id.usageView));
        txtKWS = ((TextView) hasViews.internalFindViewById(R.id.txtKWS));
        icTK = ((TextView) hasViews.internalFindViewById(R.id.icTK));
        txtTK = ((TextView) hasViews.internalFindViewById(R.id.txtTK));
        bike_text_container = ((LinearLayout) hasViews.internalFindViewById(R.id.bike_text_container));
        icFD = ((TextView) hasViews.internalFindViewById(R.id.icFD));
        txtFD = ((TextView) hasViews.internalFindViewById(R.id.txtFD));
        db_usage_tab_bars = ((LinearLayout) hasViews.internalFindViewById(R.id.db_usage_tab_bars));
        btdbInfo1 = ((Button) hasViews.internalFindViewById(R.id.btdbInfo1));
        bikeNoData = ((TextView) hasViews.internalFindViewById(R.id.bikeNoData));
        barDrivenWithSmartphoneBg = hasViews.internalFindViewById(R.id.barDrivenWithSmartphoneBg);
        barDrivenWithSmartphone = hasViews.internalFindViewById(R.id.barDrivenWithSmartphone);
        barForecastedBg = hasViews.internalFindViewById(R.id.barForecastedBg);
        barForecasted = hasViews.internalFindViewById(R.id.barForecasted);
        infoButton = ((FloatingActionButton) hasViews.internalFindViewById(R.id.bh_usage_info_button));
        // Both info controls open the same dialog. Whichever exists in the current layout gets the
        // listener.
        if (btdbInfo1 != null) {
            btdbInfo1.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    BikeTimeUsageFragment_.this.showInfo();
                }

            }
            );
        }
        if (infoButton!= null) {
            infoButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    BikeTimeUsageFragment_.this.showInfo();
                }

            }
            );
        }
        // Runs last because it styles views that were looked up just above.
        initViews();
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // Runs immediately on the main thread. Otherwise it is posted through UiThreadExecutor
        // with an empty id and no delay. The three dismiss methods below follow the same rule.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    BikeTimeUsageFragment_.super.showProgressDialog(reqCode, message);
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
                    BikeTimeUsageFragment_.super.dismissDefaultProgressDialog();
                }

            }, 0L);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment dialog, final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialog, tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    BikeTimeUsageFragment_.super.dismissDialog(dialog, tag);
                }

            }, 0L);
        }
    }

    @Override
    public void dismissDialog(final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    BikeTimeUsageFragment_.super.dismissDialog(tag);
                }

            }, 0L);
        }
    }

    /**
     * Unlike the dialog helpers, this always posts, even from the main thread. The base rendering
     * therefore runs after the current message, and its null and detachment guards are checked at
     * that later time.
     */
    @Override
    public void updateView(final JSONObject infosData) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BikeTimeUsageFragment_.super.updateView(infosData);
            }

        }, 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, BikeTimeUsageFragment>
    {


        @Override
        public BikeTimeUsageFragment build() {
            BikeTimeUsageFragment_ fragment_ = new BikeTimeUsageFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
