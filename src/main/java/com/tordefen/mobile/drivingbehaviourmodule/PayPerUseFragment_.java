/*
 * Connects PayPerUseFragment to its pay-per-use layout and keeps its UI calls on the main thread.
 * onCreate registers the fragment on a private notifier while that notifier is installed as the
 * current one. onViewCreated then triggers onViewChanged, which looks up each view, hooks both
 * info controls to showInfo and finally calls initViews. When the view is destroyed every bound
 * field is cleared, and the superclass's null check in updateView relies on that. Progress and
 * dismiss calls run inline on the main thread or are posted there from other threads, updateView
 * is always posted, and FragmentBuilder_ produces instances with arguments.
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

public final class PayPerUseFragment_
  extends PayPerUseFragment
  implements HasViews, OnViewChangedListener
{

  /**
   * Listeners registered while this notifier is current are called when onViewCreated fires it.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Null outside the span from onCreateView to onDestroyView, which makes every lookup return
   * null.
   */
  private View contentView_;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // init_ must run while this notifier is current so its registration targets this fragment's
    // notifier and not a shared one.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    // The notifier that was current before is restored once the superclass onCreate returns.
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends View> T internalFindViewById(int id) {
    // A null result instead of an exception lets early lookups simply leave fields null.
    return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The superclass view is used when there is one; otherwise the pay-per-use layout is inflated
    // without attaching it.
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.fragment_payperuse, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Clearing these fields makes updateView stop at its txtTK check once the view is gone; the
    // retained fragment keeps its cached data but no views.
    contentView_ = null;
    usageView = null;
    lbPercSP = null;
    icTK = null;
    txtTK = null;
    txtRK = null;
    icFD = null;
    bikeNoData = null;
    db_usage_tab_bars = null;
    txtFD = null;
    bike_text_container = null;
    btdbInfo1 = null;
    barDrivenWithSmartphoneBg = null;
    barDrivenWithSmartphone = null;
    barForecastedBg = null;
    barForecasted = null;
    infoButton = null;
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    // The app library is looked up from the activity the fragment is attached to at onCreate time.
    appLib = CobraAppLib_.getInstance_(getActivity());
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Binding starts only after the superclass has seen the new view.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static FragmentBuilder_ builder() {
    return new FragmentBuilder_();
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Ids absent from the current layout give null fields; the portrait and landscape branches in
    // updateView each use only some of these views.
    this.usageView = ((UsageView) hasViews.internalFindViewById(R.id.usageView));
    this.lbPercSP = ((TextView) hasViews.internalFindViewById(R.id.lbPercSP));
    this.icTK = ((TextView) hasViews.internalFindViewById(R.id.icTK));
    this.txtTK = ((TextView) hasViews.internalFindViewById(R.id.txtTK));
    this.txtRK = ((TextView) hasViews.internalFindViewById(R.id.txtRK));
    this.icFD = ((TextView) hasViews.internalFindViewById(R.id.icFD));
    this.bikeNoData = ((TextView) hasViews.internalFindViewById(R.id.bikeNoData));
    this.db_usage_tab_bars = ((LinearLayout) hasViews.internalFindViewById(R.id.db_usage_tab_bars));
    this.txtFD = ((TextView) hasViews.internalFindViewById(R.id.txtFD));
    this.bike_text_container = ((LinearLayout) hasViews.internalFindViewById(R.id.bike_text_container));
    this.btdbInfo1 = ((Button) hasViews.internalFindViewById(R.id.btdbInfo1));
    // The four bar views are used as plain View, so no cast is applied.
    this.barDrivenWithSmartphoneBg = hasViews.internalFindViewById(R.id.barDrivenWithSmartphoneBg);
    this.barDrivenWithSmartphone = hasViews.internalFindViewById(R.id.barDrivenWithSmartphone);
    this.barForecastedBg = hasViews.internalFindViewById(R.id.barForecastedBg);
    this.barForecasted = hasViews.internalFindViewById(R.id.barForecasted);
    this.infoButton = ((FloatingActionButton) hasViews.internalFindViewById(R.id.bh_usage_info_button));
    {
      // A click listener is set only when the layout contains this button; both info controls open
      // the same dialog.
      View view = hasViews.internalFindViewById(R.id.btdbInfo1);
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            PayPerUseFragment_.this.showInfo();
          }

        }
        );
      }
    }
    {
      // The floating info button gets the same handler when it exists in this layout.
      View view = hasViews.internalFindViewById(R.id.bh_usage_info_button);
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            PayPerUseFragment_.this.showInfo();
          }

        }
        );
      }
    }
    // Styling runs after all lookups, so initViews sees each field bound or null.
    initViews();
  }

  @Override
  public void showProgressDialog(final int reqCode, final String message) {
    // Runs in place on the main thread; from another thread it is posted with an empty id and zero
    // delay, so it completes after this call returns.
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.showProgressDialog(reqCode, message);
    } else {
      UiThreadExecutor.runTask("", new Runnable() {


        public void run() {
          PayPerUseFragment_.super.showProgressDialog(reqCode, message);
        }

      }
      , 0);
    }
  }

  @Override
  public void dismissDefaultProgressDialog() {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.dismissDefaultProgressDialog();
    } else {
      UiThreadExecutor.runTask("", new Runnable() {


        public void run() {
          PayPerUseFragment_.super.dismissDefaultProgressDialog();
        }

      }
      , 0);
    }
  }

  @Override
  public void dismissDialog(final DialogFragment dialogFragment, final String tag) {
    // Both dismissDialog overloads apply the same main-thread rule.
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.dismissDialog(dialogFragment, tag);
    } else {
      UiThreadExecutor.runTask("", new Runnable() {


        public void run() {
          PayPerUseFragment_.super.dismissDialog(dialogFragment, tag);
        }

      }
      , 0);
    }
  }

  @Override
  public void dismissDialog(final String tag) {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.dismissDialog(tag);
    } else {
      UiThreadExecutor.runTask("", new Runnable() {


        public void run() {
          PayPerUseFragment_.super.dismissDialog(tag);
        }

      }
      , 0);
    }
  }

  @Override
  public void updateView(final JSONObject jObj) {
    // Always posted, even from the main thread. The delayed redraw in onResume and the EventBus
    // handler both call this override, so they reach the superclass body only through this queue.
    UiThreadExecutor.runTask("", new Runnable() {


      public void run() {
        PayPerUseFragment_.super.updateView(jObj);
      }

    }
    , 0);
  }

  /**
   * Builds the binding subclass from the collected arguments, returned as PayPerUseFragment.
   */
  public static class FragmentBuilder_
      extends FragmentBuilder<FragmentBuilder_, PayPerUseFragment>
  {


    @Override
    public PayPerUseFragment build() {
      PayPerUseFragment_ fragment_ = new PayPerUseFragment_();
      // args holds whatever the builder's setters put in before build was called.
      fragment_.setArguments(args);
      return fragment_;
    }

  }

}
