/*
 * Binds the overall score screen's views to the fields of OverallScoreFragment and keeps its UI
 * calls on the main thread, using the AndroidAnnotations view-notifier API. During onCreate the
 * fragment registers itself on its own OnViewChangedNotifier. Once the view exists, onViewCreated
 * fires that notifier, and onViewChanged looks up each view by id, attaches the info click
 * handlers and calls initViews. onDestroyView clears every bound field so the old view tree is not
 * held. Dialog and progress calls run directly on the main thread and are posted to it from other
 * threads, while updateView is always posted; FragmentBuilder_ creates instances carrying the
 * builder's arguments.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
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

public final class OverallScoreFragment_
  extends OverallScoreFragment
  implements HasViews, OnViewChangedListener
{

  /**
   * Per-instance notifier: the registration made in init_ is stored here, and onViewCreated fires
   * it so onViewChanged runs only once a view exists.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Root view from onCreateView. It is null before creation and after onDestroyView, and
   * internalFindViewById then returns null for every id.
   */
  private View contentView_;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Installs this fragment's notifier as the current one, so the registration in init_ lands on
    // it; init_ is called inside this window, before super.onCreate.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    // Puts the previous notifier back so components created afterwards do not register on this
    // fragment's notifier.
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Returns null instead of throwing when there is no view yet, so lookups made too early give
    // null fields.
    return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A view returned by the superclass is kept; the layout is inflated only when the superclass
    // returns null.
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      // attachToRoot is false because the fragment manager adds the returned view to the container
      // itself.
      contentView_ = inflater.inflate(R.layout.fragment_overall_score, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Each bound field is cleared after super.onDestroyView so the destroyed views are released;
    // code running later must expect these fields to be null.
    contentView_ = null;
    overallScoreView = null;
    btdbInfo1 = null;
    icSPD = null;
    icRoadType = null;
    icAcc = null;
    dotsSpeed = null;
    dotsRoadType = null;
    dotsAcc = null;
    txtScoreDesc = null;
    txtScoreValue = null;
    txtRatingSpeed = null;
    txtRatingRoadType = null;
    txtRatingAcc = null;
    txtScoreSpeed = null;
    txtScoreRoadType = null;
    txtScoreAcc = null;
    barBg = null;
    bar1 = null;
    bar2 = null;
    bar3 = null;
    txtKpi1Name = null;
    txtKpi2Name = null;
    txtKpi3Name = null;
    kpiContainer = null;
    infoButton = null;
    fr_overall_container = null;
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    // The app library instance is obtained from the activity the fragment is attached to when
    // onCreate runs.
    appLib = CobraAppLib_.getInstance_(getActivity());
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Runs after the superclass has handled the new view, passing this fragment as the lookup
    // source for onViewChanged.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static FragmentBuilder_ builder() {
    return new FragmentBuilder_();
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Each lookup returns null when the id is absent from the inflated layout; a view of another
    // type would make the cast throw ClassCastException.
    this.overallScoreView = ((UsageView) hasViews.internalFindViewById(R.id.overallScoreView));
    this.btdbInfo1 = ((Button) hasViews.internalFindViewById(R.id.btdbInfo1));
    this.icSPD = ((TextView) hasViews.internalFindViewById(R.id.icSPD));
    this.icRoadType = ((TextView) hasViews.internalFindViewById(R.id.icRoadType));
    this.icAcc = ((TextView) hasViews.internalFindViewById(R.id.icAcc));
    this.dotsSpeed = ((DotsView) hasViews.internalFindViewById(R.id.dotsSpeed));
    this.dotsRoadType = ((DotsView) hasViews.internalFindViewById(R.id.dotsRoadType));
    this.dotsAcc = ((DotsView) hasViews.internalFindViewById(R.id.dotsAcc));
    this.txtScoreDesc = ((TextView) hasViews.internalFindViewById(R.id.txtScoreDesc));
    this.txtScoreValue = ((TextView) hasViews.internalFindViewById(R.id.txtScoreValue));
    this.txtRatingSpeed = ((TextView) hasViews.internalFindViewById(R.id.txtRatingSpeed));
    this.txtRatingRoadType = ((TextView) hasViews.internalFindViewById(R.id.txtRatingRoadType));
    this.txtRatingAcc = ((TextView) hasViews.internalFindViewById(R.id.txtRatingAcc));
    this.txtScoreSpeed = ((TextView) hasViews.internalFindViewById(R.id.txtScoreSpeed));
    this.txtScoreRoadType = ((TextView) hasViews.internalFindViewById(R.id.txtScoreRoadType));
    this.txtScoreAcc = ((TextView) hasViews.internalFindViewById(R.id.txtScoreAcc));
    // The bar views are kept as plain View, so these lookups need no cast.
    this.barBg = hasViews.internalFindViewById(R.id.barBg);
    this.bar1 = hasViews.internalFindViewById(R.id.bar1);
    this.bar2 = hasViews.internalFindViewById(R.id.bar2);
    this.bar3 = hasViews.internalFindViewById(R.id.bar3);
    this.txtKpi1Name = ((TextView) hasViews.internalFindViewById(R.id.txtKpi1Name));
    this.txtKpi2Name = ((TextView) hasViews.internalFindViewById(R.id.txtKpi2Name));
    this.txtKpi3Name = ((TextView) hasViews.internalFindViewById(R.id.txtKpi3Name));
    this.kpiContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.kpiContainer));
    this.infoButton = ((FloatingActionButton) hasViews.internalFindViewById(R.id.bh_overall_info_button));
    this.fr_overall_container = ((FrameLayout) hasViews.internalFindViewById(R.id.fr_chart_container_overall));
    {
      // The handler is attached only when the layout contains this button; both this button and
      // the floating info button open showInfo.
      View view = hasViews.internalFindViewById(R.id.btdbInfo1);
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            OverallScoreFragment_.this.showInfo();
          }

        }
        );
      }
    }
    {
      // Same wiring for the floating action button, which may also be absent from the inflated
      // layout.
      View view = hasViews.internalFindViewById(R.id.bh_overall_info_button);
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            OverallScoreFragment_.this.showInfo();
          }

        }
        );
      }
    }
    // initViews runs last, so every field above is already bound, or null, when it styles the
    // views.
    initViews();
  }

  @Override
  public void showProgressDialog(final int reqCode, final String message) {
    // Runs at once on the main thread; from any other thread the call is queued through
    // UiThreadExecutor with an empty id and no delay, so the caller returns before the dialog
    // appears.
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.showProgressDialog(reqCode, message);
    } else {
      UiThreadExecutor.runTask("", new Runnable() {


        public void run() {
          OverallScoreFragment_.super.showProgressDialog(reqCode, message);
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
          OverallScoreFragment_.super.dismissDefaultProgressDialog();
        }

      }
      , 0);
    }
  }

  @Override
  public void dismissDialog(final DialogFragment dialogFragment, final String tag) {
    // Both dismissDialog overloads follow the same main-thread rule as the progress methods above.
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.dismissDialog(dialogFragment, tag);
    } else {
      UiThreadExecutor.runTask("", new Runnable() {


        public void run() {
          OverallScoreFragment_.super.dismissDialog(dialogFragment, tag);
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
          OverallScoreFragment_.super.dismissDialog(tag);
        }

      }
      , 0);
    }
  }

  @Override
  public void updateView(final JSONObject customerInfos) {
    // Unlike the dialog methods, this is posted even when called on the main thread, so the
    // superclass update runs after the current main-thread task rather than during the call.
    UiThreadExecutor.runTask("", new Runnable() {


      public void run() {
        OverallScoreFragment_.super.updateView(customerInfos);
      }

    }
    , 0);
  }

  /**
   * Collects arguments through the FragmentBuilder base and builds the binding subclass, typed as
   * OverallScoreFragment for callers.
   */
  public static class FragmentBuilder_
      extends FragmentBuilder<FragmentBuilder_, OverallScoreFragment>
  {


    @Override
    public OverallScoreFragment build() {
      OverallScoreFragment_ fragment_ = new OverallScoreFragment_();
      // args is the Bundle filled by the builder's setters before build is called.
      fragment_.setArguments(args);
      return fragment_;
    }

  }

}
