/*
 * Builds one expandable row of a device list from a Contract. init(Contract) picks a layout from
 * whether pinCode has exactly four characters, fills the header, and sets a click that collapses
 * every sibling row before toggling its own details panel through the static expand and collapse
 * animations, which also turn the arrow. With a four-character PIN the row only offers a button
 * that opens the OBD wizard, or a dialog in demo mode. Otherwise it fills the detail containers
 * with DeviceInfoItem rows and writes the derived armed state back into the contract.
 */
package com.tordefen.mobile.devicemodule;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.shared.logger.Logger;

import java.util.Date;

public class DeviceListItem extends LinearLayout {

    /**
     * Set only by init(Contract); items built by the other constructors keep it null.
     */
    private Contract contract;
    /**
     * Assigned only in init(Contract), so it is null for items built without a contract.
     */
    CobraAppLib_ appLib;

    public DeviceListItem(Context context) {
        super(context);

        init();
    }
    public DeviceListItem(Context context, Contract contractVal) {
        super(context);

        init(contractVal);
    }
    /**
     * The AttributeSet constructors serve XML inflation and, like the plain one, inflate the
     * default layout with no data bound.
     */
    public DeviceListItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }
    public DeviceListItem(Context context, AttributeSet attrs, int defStyleAtr) {
        super(context, attrs, defStyleAtr);

        init();
    }

    public void init(){
        inflate(getContext(), R.layout.device_list_item, this);
    }

    public void init(final Contract data) {
        this.contract = data;
        appLib = (CobraAppLib_) CobraAppLib_.getInstance_(null);
        // Exactly four characters: "1234" gives true, while null or "123" gives false.
        boolean _isOBDInstalled = (data.pinCode != null && data.pinCode.length() == 4);
        String _devId = "OBD Dongle";

        if (_isOBDInstalled)
            inflate(getContext(), R.layout.device_list_item_not_installed, this);
        else
            inflate(getContext(), R.layout.device_list_item, this);

        // When the flag is true the header reads "OBD Dongle" with type "Cobra 1070"; otherwise
        // "Telematic Box" with the contract's productCode.
        final String _devType = (_isOBDInstalled?"Cobra 1070":data.productCode);
        final String _devFriendlyName = (_isOBDInstalled?_devId:"Telematic Box");

        ((TextView)findViewById(R.id.device_name)).setText(_devFriendlyName);
        ((TextView)findViewById(R.id.device_info)).setText(_devType);
        ((TextView)findViewById(R.id.id_value)).setText(data.deviceId);

        ((TextView)findViewById(R.id.device_name)).setTypeface(appLib.getAppFont());
        ((TextView)findViewById(R.id.device_info)).setTypeface(appLib.getAppFont());
        ((TextView)findViewById(R.id.id_value)).setTypeface(appLib.getAppFont());
        ((TextView)findViewById(R.id.arrow)).setTypeface(appLib.getAppIconsFont());

        TextView devIcon = (TextView)findViewById(R.id.device_icon);
        devIcon.setTypeface(appLib.getAppIconsFont());
        // The cast needs R.drawable.shape to be a shape drawable, otherwise it throws
        // ClassCastException; its colour is set to the configured primary colour.
        GradientDrawable gradientDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.shape);
        gradientDrawable.setColor(appLib.getAppConfig().getPrimaryColor());
        devIcon.setBackgroundDrawable(gradientDrawable);
        devIcon.setTextColor(appLib.getAppConfig().getPrimaryTextColor());
        if (_isOBDInstalled)
            devIcon.setText("X");
        else
            devIcon.setText("q");

        //
        // On Click
        //
        setOnClickListener(new OnClickListener() {

            // Needs the item's parent to be a LinearLayout whose children all contain
            // contract_info_main_container. Collapsing leaves a view VISIBLE until its animation
            // ends, so the check below still sees the state from before the click: an open panel
            // is collapsed again and a closed one expands, leaving at most one open.
            public void onClick(View view) {
                LinearLayout linear = (LinearLayout) view.findViewById(R.id.contract_info_main_container);

                //
                // Just close all
                //
                LinearLayout listContainer = (LinearLayout)view.getParent();
                for(int i=0;i<listContainer.getChildCount();i++)
                {
                    View itemView = listContainer.getChildAt(i);
                    DeviceListItem.collapse(itemView.findViewById(R.id.contract_info_main_container));
                }

                if (linear.getVisibility() == View.GONE)
                    DeviceListItem.expand(linear);
                else
                    DeviceListItem.collapse(linear);
            }
        });

        // OBD not Installed, no infos: just open the wizard
        if (_isOBDInstalled){
            Utils.tintButton((Button)findViewById(R.id.btShowOBDInfos), appLib.getAppConfig().getPrimaryColor(), appLib.getAppConfig().getPrimaryTextColor());
        }

        if (_isOBDInstalled) {
            ((Button)findViewById(R.id.btShowOBDInfos)).setText(getContext().getString(R.string.dev_install_now));
            ((TextView)findViewById(R.id.txtOBDTitle)).setText(getContext().getString(R.string.dev_obd_not_installed));
            ((LinearLayout)findViewById(R.id.obd_device_container)).setVisibility(View.VISIBLE);
            ((Button)findViewById(R.id.btShowOBDInfos)).setOnClickListener(new OnClickListener() {
                @Override public void onClick(View view) {
                    try {
                        // In demo mode an info dialog is shown and nothing is launched; the cast
                        // needs the context to be a CobraBaseActivity.
                        if (appLib.getServerLib().isDemoMode())
                        {
                            CobraDialogFragment.build(null, 0, getContext().getString(R.string.info), getContext().getString(R.string.feature_not_available_in_demo), true, false, false, 0, getContext().getString(R.string.bt_ok), null, null).show(((CobraBaseActivity)getContext()).getSupportFragmentManager(), "dialog");
                            return;
                        }

                        // Any exception from the lookup, the cast or the launch is logged here
                        // rather than thrown out of the click.
                        CobraUIModule module = appLib.getModuleWithName("OBDWizardModule");
                        Intent intent = new Intent(getContext(), module.getActivityClass());
                        // mode_wizard true tells the started activity to run in wizard mode.
                        intent.putExtra("mode_wizard", true);
                        getContext().startActivity(intent);
                    } catch(Exception x) {
                        Logger.error("Error on device OBD wizard click", x);
                    }
                }
            });
            // Early return: with a four-character PIN none of the detail rows below are added.
            return ;
        }


        LinearLayout container;
        Resources lang = this.getResources();

        ///
        /// OBD Installed
        ///

        //
        // Special mode
        //
        container = (LinearLayout)findViewById(R.id.device_info_container);
        // Enabled when any of garage mode, transport mode or protection deactivation is active.
        String _specialModeState = (data.garageModeActive || data.transportModeActive || data.protectionDeactivationActive?lang.getString(R.string.enabled):lang.getString(R.string.disabled));
        container.addView(new DeviceInfoItem(getContext(), lang.getString(R.string.label_special_mode), _specialModeState));

        //
        // Battery Value
        //
        String _batteryState = "--";
        // A NaN value prints as "NaN", so the text check keeps it out: 12.6 shows "12.6 V" and NaN
        // shows "-- V".
        if (data.vehicleBatteryValue != Double.NaN && !Double.toString(data.vehicleBatteryValue).equalsIgnoreCase("nan"))
            _batteryState = Double.toString(data.vehicleBatteryValue);
        container.addView(new DeviceInfoItem(getContext(), lang.getString(R.string.label_battery_value), _batteryState + " V"));

        //
        // GPS Position
        //
        container = (LinearLayout)findViewById(R.id.gps_info_container);
        // Position counts as known only when the info exists and latitude is not NaN; either
        // branch adds the same four rows, in the same order.
        if (data.gpsPositionInfo != null && !Double.isNaN(data.gpsPositionInfo.latitude))
        {

            container.addView(new DeviceInfoItem(getContext(), lang.getString(R.string.label_gps_date), getDate(data.gpsPositionInfo.gpsDate, true)));
            container.addView(new DeviceInfoItem(getContext(), lang.getString(R.string.label_latitude), Double.toString(data.gpsPositionInfo.latitude)));
            container.addView(new DeviceInfoItem(getContext(), lang.getString(R.string.label_longitude), Double.toString(data.gpsPositionInfo.longitude)));
            container.addView(new DeviceInfoItem(getContext(), lang.getString(R.string.device_label_gps_speed), Double.toString(data.gpsPositionInfo.speed)));
        }else
        {
            container.addView(new DeviceInfoItem(getContext(), lang.getString(R.string.label_gps_date), lang.getString(R.string.unknown)));
            container.addView(new DeviceInfoItem(getContext(), lang.getString(R.string.label_latitude), lang.getString(R.string.unknown)));
            container.addView(new DeviceInfoItem(getContext(), lang.getString(R.string.label_longitude), lang.getString(R.string.unknown)));
            container.addView(new DeviceInfoItem(getContext(), lang.getString(R.string.device_label_gps_speed), lang.getString(R.string.unknown)));
        }

        //
        // Engine
        container = (LinearLayout)findViewById(R.id.engine_info_container);
        // Yes/no and on/off texts come from the app's string resources.
        container.addView(new DeviceInfoItem(getContext(), lang.getString(R.string.label_engine_lock), data.engineLockActive?getContext().getString(R.string.bt_yes):getContext().getString(R.string.bt_no)));
        container.addView(new DeviceInfoItem(getContext(), lang.getString(R.string.label_engine_status), data.engineStatus?getContext().getString(R.string.device_on):getContext().getString(R.string.device_off)));
        container.addView(new DeviceInfoItem(getContext(), lang.getString(R.string.label_engine_date), getDate(data.engineStatusUpdateDate, true)));

        //
        // Status
        container = (LinearLayout)findViewById(R.id.device_status_container);
        container.addView(new DeviceInfoItem(getContext(), lang.getString(R.string.label_under_theft), data.isUnderTheft?getContext().getString(R.string.bt_yes):getContext().getString(R.string.bt_no)));

        //
        // Check also if expiretime has expired: a rearm whose expire time
        // is already past is treated as armed.
        //
        long rearmExpireTime = Prefs.getAppPrefs().getLong("system_rearm_expire_time" + data.contractId, 0);
        if (data.systemRearmExpireTime == null && rearmExpireTime != 0)
            data.systemRearmExpireTime = new Date(rearmExpireTime);
        // Armed unless deviceStatus equals "UNSET" ignoring case; a null deviceStatus also counts
        // as armed.
        data.systemArmed = !"UNSET".equalsIgnoreCase(data.deviceStatus);
        // An expiry already past forces armed and clears it: with an expiry of 10:00 and the clock
        // at 10:05, systemArmed becomes true and systemRearmExpireTime null. The contract object
        // itself is changed, so other holders of it see these values.
        if(data.systemRearmExpireTime != null && data.systemRearmExpireTime.before(new Date()))
        {
            Logger.debug("Deactivate Expire Time");
            data.systemArmed = true;
            data.systemRearmExpireTime = null;
        }


        container.addView(new DeviceInfoItem(getContext(), lang.getString(R.string.label_device_status), data.systemArmed?lang.getString(R.string.device_armed):lang.getString(R.string.device_disarmed)));

        //
        // Last Update Time
        //
        Date dataDateTime = data.deviceDataDate != null ? data.deviceDataDate : data.engineStatusUpdateDate;
        dataDateTime = (dataDateTime == null) ? data.lastUpdateDate   : dataDateTime;
        container = (LinearLayout)findViewById(R.id.device_date_container);
        container.addView(new DeviceInfoItem(getContext(), lang.getString(R.string.label_device_data), getDate(dataDateTime, true)));
        container.addView(new DeviceInfoItem(getContext(), lang.getString(R.string.label_engine_lock_status), getDate(data.engineLockStatusDate, true)));
        container.addView(new DeviceInfoItem(getContext(), lang.getString(R.string.label_zone1_status), getDate(data.geoFenceStatusDate, true)));
        container.addView(new DeviceInfoItem(getContext(), lang.getString(R.string.label_special_mode_status), getDate(data.specialModeStatusDate, true)));
        container.addView(new DeviceInfoItem(getContext(), lang.getString(R.string.label_speed_limit_status), getDate(data.speedLimitStatusDate, true)));
        container.addView(new DeviceInfoItem(getContext(), lang.getString(R.string.label_speed_status), getDate(data.speedStatusDate, true)));
        container.addView(new DeviceInfoItem(getContext(), lang.getString(R.string.label_mileage_status), getDate(data.mileageStatusDate, true)));


        //
        // Geo Fence Expire
        //
        String _zoneExpireTime = lang.getString(R.string.unset);
        // Null or empty shows the localized unset text, exactly "UNLIMITED" shows the localized
        // unlimited text, and any other text is shown as it is.
        if (data.zoneDefinitionExp != null && data.zoneDefinitionExp.length() > 0)
        {
            _zoneExpireTime = data.zoneDefinitionExp;
            if ("UNLIMITED".equals(_zoneExpireTime))
                _zoneExpireTime = lang.getString(R.string.dev_unlimited);
        }
        container.addView(new DeviceInfoItem(getContext(), lang.getString(R.string.label_zone_definition_exp), _zoneExpireTime));

        ///
        /// OBD Not Installed
        ///
        if (_isOBDInstalled) {
            View odbContainer = findViewById(R.id.obd_device_container);
            odbContainer.setVisibility(View.VISIBLE);
            findViewById(R.id.btShowOBDInfos).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Logger.debug("cliccato OBD Infos");
                    // Opens OBDSettingsFragment with the serial number under "sn" in
                    // fragment_container and adds it to the back stack, so Back returns to the
                    // list; the context must be a FragmentActivity.
                    OBDSettingsFragment obdSettings = new OBDSettingsFragment();
                    Bundle args = new Bundle();
                    args.putString("sn", data.serialNumber);
                    obdSettings.setArguments(args);

                    ((FragmentActivity)DeviceListItem.this.getContext()).getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, obdSettings, "OBDInfos").addToBackStack("OBDInfos").commit();
                }
            });

            // Applies the app font to every view in the OBD container.
            CobraAppLib_.getInstance_(null).applyAppFontToViewGroup((ViewGroup)odbContainer);
        }
    }

    /**
     * Every call in this class passes showTime true.
     */
    public String getDate(Date date, boolean showTime)
    {
        String _time = Utils.formatDateTime(date, showTime);
        if (_time == "") return getResources().getString(R.string.device_date_unset);
        return _time;
    }

    public void setCarName()
    {
    }

    public static void expand(final View v) {
        int v2 = v.getVisibility();
        // Nothing to do when the panel is already visible.
        if (v2 == View.VISIBLE) return ;

        // Measures at the parent's exact width with unbounded height to learn the panel's natural
        // height before it is shown.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targtetHeight = v.getMeasuredHeight();

        // Height 0 before becoming visible makes the panel start from nothing instead of flashing
        // at full size.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Height grows with the interpolated time: a target of 300 px gives 150 px at 0.5.
                // The last frame switches to WRAP_CONTENT so later content changes can still
                // resize it.
                v.getLayoutParams().height = interpolatedTime == 1 ? LayoutParams.WRAP_CONTENT
                        : (int)(targtetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds()
            {
                return true;
            }
        };

        a.setDuration(700);
        a.setInterpolator(new DecelerateInterpolator(2));
        v.startAnimation(a);

        View parentView = (View) v.getParent();
        TextView text;
        text = (TextView) parentView.findViewById(R.id.arrow);
        // Turns the arrow from 0 to 180 degrees around its centre; it must sit in the panel's
        // parent, and its size is 0 if it has not been laid out yet.
        RotateAnimation rotate = new RotateAnimation(0, 180, text.getWidth()/2, text.getHeight()/2);
        rotate.setDuration(400);
        // fillAfter keeps the arrow turned once the animation ends.
        rotate.setFillAfter(true);
        text.startAnimation(rotate);
    }

    public static void collapse(final View v) {

        // A panel already gone is left alone, which is why the click loop can call this on every
        // sibling.
        if (v.getVisibility() == View.GONE) return ;



        // The last measured height is the start value, so a panel never laid out collapses from 0.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Shrinks linearly: 300 px at 0.25 gives 300 - 75 = 225. On the last frame the
                // panel becomes GONE but keeps its last height, which expand resets to 0 before
                // reopening.
                if(interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                }else{
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(700);
        a.setInterpolator(new DecelerateInterpolator(2));
        v.startAnimation(a);

        // Rotate Arrow
        View parentView = (View) v.getParent();
        TextView text;
        text = (TextView) parentView.findViewById(R.id.arrow);
        // The reverse of expand's turn, from 180 back to 0 degrees.
        RotateAnimation rotate = new RotateAnimation(180, 0, text.getWidth()/2, text.getHeight()/2);
        rotate.setDuration(400);
        rotate.setFillAfter(true);
        text.startAnimation(rotate);
    }

    public void toast(String content)
    {
        // The shown text is the content prefixed with "Click ".
        Toast.makeText(getContext(), "Click " + content, Toast.LENGTH_SHORT).show();
    }
}
