/*
 * Shows a customer's behaviour points on a Barilotto bar and places four labels beside it at
 * heights that match levels on the bar. Data arrives as a sticky CustomerInfosDataUpdated event
 * while the fragment is started. It is kept in infosData and drawn by updateView, which picks the
 * vehicle object for the current contract, sets the bar's scale and values, and then turns bar
 * positions into label top margins. onResume redraws the kept data, and the view fields are filled
 * in by RewardingPointsFragment_ once the view exists.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.drivingbehaviourmodule.barilotto.Barilotto;
import com.tordefen.mobile.shared.logger.Logger;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

public class RewardingPointsFragment extends CobraBaseFragment {
    TextView txtNoQuixaPoints;
    Barilotto barilotto;
    TextView txtRewardingPoints;
    AppCompatTextView txtGreatDriver;
    AppCompatTextView txtGoodDriver;
    AppCompatTextView txtPointsInfo;
    AppCompatTextView txtRewardingInfo;

    FrameLayout rewardingInfoContainer;
    FrameLayout rewardingInfoContainer2;

    /**
     * Last customer data received; kept so onResume can redraw without waiting for a new event.
     */
    private JSONObject infosData;

    public RewardingPointsFragment() {
        // A retained instance survives activity recreation, so infosData outlives the views it was
        // drawn on.
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sticky registration delivers the last posted event at once, so data posted before this
        // fragment started still reaches it; onStop unregisters to pair with this.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * EventBus calls this on the main thread because of the onEventMainThread name; the data is
     * cached first so a later resume can redraw it.
     */
    public void onEventMainThread(DrivingBehaviourActivity.CustomerInfosDataUpdated event) {
        infosData=event.customerInfosData;
        Logger.debug("rewarding points data updated");
        updateView(event.customerInfosData);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (infosData!=null) {
            Logger.debug("Updating after resume");
            // The redraw runs 100 ms later on the main looper, whether or not the fragment is
            // still resumed by then.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateView(infosData);
                }
            }, 100);
        }
    }

    public void updateView(final JSONObject data) {
        Logger.debug("Updating barilotto view");
        // Null data leaves the view as it is; a missing vehicle or any error while finding it
        // shows txtNoQuixaPoints instead.
        if(data==null)
            return;
        JSONObject jsonObject = null;
        try {
            jsonObject= DrivingBehaviourActivity.getVehicleObjectForCurrentContract(data);
            if(jsonObject==null) {
                Logger.error("vehicle not found");
                txtNoQuixaPoints.setVisibility(View.VISIBLE);
                return;
            }
        } catch (Exception e) {
            Logger.error("Error loading usage fragment data:",e);
            txtNoQuixaPoints.setVisibility(View.VISIBLE);
            return;
        }

        // bar not measured yet: retry shortly
        if(isResumed() && getActivity()!=null && barilotto.getBarHeight()==0) {
            rewardingInfoContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(isResumed() && getActivity()!=null)
                        updateView(data);
                }
            }, 100);
            return;
        }

        // A missing currentBehaviorPoints reads as -1, which shows txtNoQuixaPoints; a missing
        // frozenBehaviorPoints reads as 0, which takes the no-frozen branch below.
        float points=(float)jsonObject.optDouble("currentBehaviorPoints",-1);
        float pointsFrozen=(float)jsonObject.optDouble("frozenBehaviorPoints",0);

        if(points<0) {
            txtNoQuixaPoints.setVisibility(View.VISIBLE);
            return;
        } else {
            txtNoQuixaPoints.setVisibility(View.GONE);
        }
        // isFirstAnnuity defaults to true, which selects the 800-point scale; otherwise the
        // 1040-point scale is used.
        boolean isFirstAnnuity=jsonObject.optBoolean("isFirstAnnuity",true);
        if(isFirstAnnuity) {
            barilotto.setMaxValue(800f);
            barilotto.setLevel1Value(564f);
            barilotto.setLevel2Value(756f);
        } else {
            barilotto.setMaxValue(1040f);
            barilotto.setLevel1Value(733f);
            barilotto.setLevel2Value(983f);
        }
        barilotto.setValue(points);
        barilotto.setFrozenValue(pointsFrozen);

        barilotto.postInvalidate();

        txtGreatDriver.setSupportBackgroundTintList(ColorStateList.valueOf(0xFFABBD00));
        txtGoodDriver.setSupportBackgroundTintList(ColorStateList.valueOf(0xFFEACF00));
        txtRewardingInfo.setSupportBackgroundTintList(ColorStateList.valueOf(0xFF365A7F));
        txtPointsInfo.setSupportBackgroundTintList(ColorStateList.valueOf(0xFF6399D1));

        final FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) txtGoodDriver.getLayoutParams();
        final FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) txtGreatDriver.getLayoutParams();
        final FrameLayout.LayoutParams params3 = (FrameLayout.LayoutParams) txtRewardingInfo.getLayoutParams();
        final FrameLayout.LayoutParams params4 = (FrameLayout.LayoutParams) txtPointsInfo.getLayoutParams();

        float barHeight = barilotto.getBarHeight();
        Logger.debug("Barilotto height:"+barHeight);
        // The offset is measured down from the bar top: the share of the bar above the level, plus
        // 40dp, plus half the ovals height. For example, with barHeight 400, level1 564 and max
        // 800: 400*(1-0.705) = 118 px before the offsets.
        float top1=barHeight*(1f-barilotto.getLevel1Value()/barilotto.getMaxValue()) +
                Utils.dpToPx(40,getResources()) +
                barilotto.getOvalsHeight()/2f;
        // Subtracting 0.75 of the label height lifts this label so that most of it sits above its
        // level line.
        float top2=barHeight*(1f-barilotto.getLevel2Value()/barilotto.getMaxValue()) +
                Utils.dpToPx(40,getResources()) -
                txtGreatDriver.getHeight()*0.75f +
                barilotto.getOvalsHeight()/2f;

        float top3;
        float top4 = 0;
        // With frozen points, txtPointsInfo marks the frozen value and txtRewardingInfo is shown
        // ending at the current value. Without them, txtPointsInfo ends at the current value,
        // txtRewardingInfo is hidden, and top4 stays 0.
        if(pointsFrozen>0){
            txtPointsInfo.setBackgroundResource(R.drawable.baloon2);
            top3=barHeight*(1f-barilotto.getFrozenValue()/barilotto.getMaxValue()) +
                    Utils.dpToPx(40,getResources()) +
                    barilotto.getOvalsHeight()/2f;

            top4=barHeight*(1f-barilotto.getValue()/barilotto.getMaxValue()) +
                    Utils.dpToPx(40,getResources()) -
                    txtRewardingInfo.getHeight()*1f +
                    barilotto.getOvalsHeight()/2f;
            txtRewardingInfo.setVisibility(View.VISIBLE);
        } else {
            top3=barHeight*(1f-barilotto.getValue()/barilotto.getMaxValue()) +
                    Utils.dpToPx(40,getResources()) -
                    txtPointsInfo.getHeight()*1f +
                    barilotto.getOvalsHeight()/2f;
            txtRewardingInfo.setVisibility(View.INVISIBLE);
            txtPointsInfo.setBackgroundResource(R.drawable.baloon1);
        }

        // These two labels get all margins reset except the top one, while the level labels below
        // keep their other margins.
        params3.setMargins(0,(int)top4,0,0);
        params4.setMargins(0,(int)top3,0,0);

        params1.setMargins(params1.leftMargin,(int)top1,params1.rightMargin,params1.bottomMargin);
        params2.setMargins(params2.leftMargin,(int)top2,params2.rightMargin,params2.bottomMargin);

        txtGoodDriver.setLayoutParams(params1);
        txtGreatDriver.setLayoutParams(params2);
        txtRewardingInfo.setLayoutParams(params3);
        txtPointsInfo.setLayoutParams(params4);

        NumberFormat nf= NumberFormat.getInstance(Locale.getDefault());

        // Frozen points take precedence over current points in the big number, formatted with the
        // default locale's grouping and decimals.
        if(pointsFrozen>0)
            txtRewardingPoints.setText(nf.format(pointsFrozen));
        else
            txtRewardingPoints.setText(nf.format(points));

        Logger.debug("top1="+top1+", top2="+top2);

        // Each changed view is re-laid out and redrawn so the new margins take effect.
        txtGoodDriver.requestLayout();
        txtGoodDriver.postInvalidate();
        txtGreatDriver.requestLayout();
        txtGreatDriver.postInvalidate();
        txtRewardingInfo.requestLayout();
        txtRewardingInfo.postInvalidate();
        txtPointsInfo.requestLayout();
        txtPointsInfo.postInvalidate();
        rewardingInfoContainer.requestLayout();
        rewardingInfoContainer.postInvalidate();
        rewardingInfoContainer2.requestLayout();
        rewardingInfoContainer2.postInvalidate();
    }

}
