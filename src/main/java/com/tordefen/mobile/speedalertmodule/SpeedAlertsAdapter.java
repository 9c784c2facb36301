/*
 * List adapter for speed alerts. Each row shows the limit converted to the user's units, coloured
 * by whether the alert is active, and a switch that changes the alert in place and saves it
 * through the activity. A tap on the row opens the alert in SpeedAlertActivityDetail_. speedText
 * is shared with the dashboard widget.
 */
package com.tordefen.mobile.speedalertmodule;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.tordefen.mobile.appframework.Prefs;

import java.util.ArrayList;

/**
 * Rows of SpeedAlertActivity: the limit in the user's units and a switch that enables or disables
 * the alert through the activity's saveData. A tap on a row opens the alert in
 * SpeedAlertActivityDetail_.
 */
public class SpeedAlertsAdapter extends BaseAdapter {

    /**
     * Replaceable through setList. getCount treats null as empty, so the other methods are not
     * called on a null list.
     */
    private ArrayList<SpeedAlert> list;
    private final SpeedAlertActivity activity;

    public SpeedAlertsAdapter(ArrayList<SpeedAlert> list, SpeedAlertActivity activity) {
        this.list = list;
        this.activity = activity;
    }

    public void setList(ArrayList<SpeedAlert> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the alert's own id, not its position.
        return list.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row keeps its old views. The text, colour, switch state and listeners are
        // reset below on every call, so the row shows this position's alert.
        if (v == null) {
            v = LayoutInflater.from(activity).inflate(R.layout.speed_alert_item, parent, false);
        }
        final SpeedAlert alert = list.get(position);

        TextView speed = (TextView) v.findViewById(R.id.speed_alert_speed);
        speed.setText(speedText(alert.getSpeedLimit()));
        speed.setTextColor(alert.isActive() ? activity.appConfig().getPrimaryColor()
                : activity.getResources().getColor(R.color.disable_color));

        SwitchCompat sw = (SwitchCompat) v.findViewById(R.id.speed_alert_switch);
        // The old listener is removed before setChecked. Otherwise restoring the state on a
        // recycled row would fire the previous alert's listener and save that alert.
        sw.setOnCheckedChangeListener(null);
        sw.setChecked(alert.isActive());
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The alert object in the list is changed in place before saving, so the row
                // reflects the new state the next time it is drawn.
                alert.setActive(isChecked);
                activity.saveData(alert);
            }
        });

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, SpeedAlertActivityDetail_.class);
                intent.putExtra(SpeedAlertActivityDetail.SPEED_ALERT_KEY, alert);
                activity.startActivity(intent);
            }
        });
        return v;
    }

    /**
     * The limit as SpeedAlertActivityDetail shows it: the stored value, scaled by 1.61 for "Km",
     * rounded to a step of 5.
     */
    static String speedText(double limit) {
        // Any unit other than exactly "Km", null included, gives mph.
        if ("Km".equals(Prefs.getAppPrefs().getDistanceUnits())) {
            // Math.round returns a long, so the text has no decimals. For example, 50 gives 50 ×
            // 1.61 = 80.5, divided by 5 is 16.1, which rounds to 16, and 16 × 5 gives "80 Km/h".
            // In mph, 47 gives 9.4, which rounds to 9, giving "45 mph".
            return (Math.round(limit * 1.61 / 5) * 5) + " Km/h";
        }
        return (Math.round(limit / 5) * 5) + " mph";
    }
}
