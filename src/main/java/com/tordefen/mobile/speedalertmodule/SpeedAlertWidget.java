/*
 * Dashboard widget that shows the current contract's speed limit. The view is inflated once in
 * getView, its child views are cached in fields, and the icon and text colour are set from the app
 * config. updateWidgetView then fills in the text for the contract whose index is stored in Prefs.
 * It does this on every getView and whenever the framework calls it.
 */
package com.tordefen.mobile.speedalertmodule;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;

/**
 * Dashboard widget of the speed alert module: the active speed limit of the current contract, or
 * a "not set" text, with the date of the last speed limit status.
 */
public class SpeedAlertWidget implements UIWidget {

    /**
     * Null until the first getView; updateWidgetView does nothing until then.
     */
    private View view;
    private ImageView imgView;
    private TextView txtInfo;
    private TextView lastUpdate;

    @Override
    public void updateWidgetView(Context context) {
        // Returns early on a null view or context, so the widget can be refreshed before it is
        // built.
        if (view == null || context == null)
            return;

        User user = CobraAppLib_.getInstance_(context).getServerLib().getUser();
        // When there is no user or no contract, the texts keep whatever they showed before.
        if (user == null || user.getContracts().isEmpty())
            return;
        // The index comes from Prefs. A null contract for that index leaves the texts unchanged.
        Contract c = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
        if (c == null)
            return;

        // Both conditions are needed: an active limit with speed 0 shows the "not set" text. A
        // stored 50 with "Km" units shows "80 Km/h" through speedText.
        if (c.speedLimitActive && c.speedLimitSpeed > 0) {
            txtInfo.setText(SpeedAlertsAdapter.speedText(c.speedLimitSpeed));
        } else {
            txtInfo.setText(R.string.speed_alert_no_set);
        }
        // The date line is updated whether or not a limit is shown.
        lastUpdate.setText(Utils.formatDate(c.speedLimitStatusDate, ""));
    }

    @Override
    public String getTitle() {
        return CobraAppLib_.context.getString(R.string.speed_alert_title);
    }

    @Override
    public View getView(Context context, int wSpecs, int hSpecs) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so layout params on the layout's root are not applied. The
            // background is set to white here.
            view = inflater.inflate(R.layout.speedalert_widget_layout, null);
            view.setBackgroundColor(Color.WHITE);

            imgView = (ImageView) view.findViewById(R.id.imgView);
            txtInfo = (TextView) view.findViewById(R.id.txtInfo);
            lastUpdate = (TextView) view.findViewById(R.id.speedalertW_last_update);

            // The icon is text drawn in the app's icon font. It uses the primary colour and is
            // sized in dip from widget_icon_size.
            TextDrawable icon = new TextDrawable(context);
            icon.setText("O");
            icon.setTextColor(CobraAppLib_.getInstance_(context).getAppConfig().getPrimaryColor());
            icon.setTypeface(CobraAppLib_.getInstance_(context).getAppIconsFont());
            icon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Utils.getFloatResource(context, R.dimen.widget_icon_size));
            imgView.setImageDrawable(icon);
            txtInfo.setTextColor(CobraAppLib_.getInstance_(context).getAppConfig().getDefaultTextColor());
        }

        // Runs on every getView, not only on first creation, so each call returns the view with
        // current data.
        updateWidgetView(context);

        return view;
    }

    @Override
    public Point getPreferredSize() {
        return null;
    }
}
