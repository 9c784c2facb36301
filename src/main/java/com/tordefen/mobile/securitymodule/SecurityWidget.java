/*
 * Fills a security status panel for the current user's contract with an icon glyph, a status text,
 * an optional "active" label and the last data date. getView builds the view once, caches it in
 * view, styles its background and icon font, and then calls updateWidgetView. updateWidgetView
 * looks up the child views again on each call, reads the user from the CobraAppLib_ singleton,
 * takes the contract at the index stored in Prefs, and shows one of three states: disarmed, engine
 * lock active, or neither. For a contract whose deviceStatus is "UNSET", the armed flag is worked
 * out from a rearm expiry time, which can come from preferences under a key made for that
 * contract. updateWidgetView does nothing until getView has set view.
 */
package com.tordefen.mobile.securitymodule;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;

import java.util.Date;

public class SecurityWidget implements UIWidget {

	/**
	 * Label that is shown in the disarmed and engine-lock states and hidden in the third state.
	 */
	private TextView active;
    private TextView lastUpdate;
	
	private ImageView imgView;
	private TextView txtInfo;
	/**
	 * Root of the inflated layout, cached by getView; it stays null until then, and
	 * updateWidgetView checks it.
	 */
	private View view;

    /**
     * Builds nothing here; the view is made lazily on the first getView call.
     */
    public SecurityWidget() {

    }
	
	/**
	 * Reached from getView right after inflation and from any outside refresh; the child lookups
	 * run each time so the fields match the cached view.
	 */
	@Override
    public void updateWidgetView(Context context) {
        if (view != null && context != null) {

            imgView = (ImageView) view.findViewById(R.id.imgView);

            active = (TextView) view.findViewById(R.id.security_active);

            lastUpdate = (TextView) view
                    .findViewById(R.id.security_last_update);

            txtInfo = (TextView) view.findViewById(R.id.txtInfo);

            User u = CobraAppLib_.getInstance_(context).getServerLib().getUser();

            // A user with no contracts returns before anything is written, so the panel keeps
            // whatever it showed before (the placeholder glyph on first build).
            if (u != null && u.getContracts().isEmpty()){
                return;
            }

            Contract c = null;
            // With no user the date is cleared, c stays null and the method returns just below,
            // leaving icon and texts unchanged.
            if (u!=null) {
                c = u.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
                Date lastDate = u.getContract(Prefs.getAppPrefs().getCurrentContractIndex()).deviceDataDate;

                // A contract with no deviceDataDate shows the current time, so the label never
                // stays blank for a known user.
                if (lastDate==null)
                    lastDate = new Date();
                String updateDate = Utils.formatDate(lastDate);
                lastUpdate.setText(updateDate);
            }else{
                lastUpdate.setText("");
            }

            if (c == null) {
                return;
            }

            // Only an "UNSET" status recomputes systemArmed and can lead to the disarmed state;
            // for any other status the loaded systemArmed is not read and the engine-lock check
            // decides.
            if (c.deviceStatus!=null
                    && "UNSET".equals(c.deviceStatus)) {

                // The key joins the prefix and contractId, so contract 42 reads
                // "system_rearm_expire_time42"; 0 means nothing stored.
                long rearmExpireTime = Prefs.getAppPrefs().getLong(
                        "system_rearm_expire_time" +c.contractId, 0);
                // A time already on the contract object wins; the stored millis are copied only
                // when the contract has none.
                if (c.systemRearmExpireTime == null && rearmExpireTime != 0) {
                    c.systemRearmExpireTime = new Date(rearmExpireTime);
                }

                // Armed when there is no expiry or it has passed; an expiry ten minutes ahead
                // gives false and the disarmed branch below.
                c.systemArmed = (c.systemRearmExpireTime == null || c.systemRearmExpireTime
                        .before(new Date()));

                // A passed expiry is cleared from the contract object; the preference entry is
                // left, so a later call loads it again and clears it again.
                if (c.systemRearmExpireTime!=null && c.systemRearmExpireTime.before(new Date())){
                    Logger.debug("Deactivate Expire Time");
                    c.systemArmed = true;
                    c.systemRearmExpireTime = null;

                }

                // No puede estar desactivado y eEngineLockActive
                if (!c.systemArmed) {

                    // Desactivado
                    txtInfo.setText(context.getString(R.string.sec_system_disarm));

                    // The icon is a TextDrawable drawing one glyph of the app icons font in the
                    // primary colour, sized in dip from R.dimen.widget_icon_size.
                    TextDrawable statusIcon = new TextDrawable(context);
                    statusIcon.setTextColor(CobraAppLib_.getInstance_(context)
                            .getAppConfig().getPrimaryColor());
                    statusIcon.setTypeface(CobraAppLib_.getInstance_(context)
                            .getAppIconsFont());
                    statusIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                            Utils.getFloatResource(context,
                                    R.dimen.widget_icon_size));
                    statusIcon.setText("K");
                    imgView.setImageDrawable(statusIcon);


                    active.setText(context
                            .getString(R.string.sec_widget_active));
                    active.setVisibility(View.VISIBLE);
                    // Returning here keeps the engine-lock check from overwriting the disarmed
                    // state, so disarmed takes precedence.
                    return;
                }
            }

            // Reached when the status is not "UNSET", or when it is and the system counts as
            // armed.
            if (c.engineLockActive) {
                txtInfo.setText(context
                        .getString(R.string.sec_widget_inibit));
                TextDrawable statusIcon = new TextDrawable(context);
                statusIcon.setTextColor(CobraAppLib_.getInstance_(context)
                        .getAppConfig().getPrimaryColor());
                statusIcon.setTypeface(CobraAppLib_.getInstance_(context)
                        .getAppIconsFont());
                statusIcon.setText("T");
                statusIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                        Utils.getFloatResource(context,
                                R.dimen.widget_icon_size));
                imgView.setImageDrawable(statusIcon);

                active.setText(context
                        .getString(R.string.sec_widget_active));
                active.setVisibility(View.VISIBLE);
            } else {

                TextDrawable dr = new TextDrawable(context);
                dr.setTextColor(CobraAppLib_.getInstance_(context)
                        .getAppConfig().getPrimaryColor());
                dr.setTypeface(CobraAppLib_.getInstance_(context)
                        .getAppIconsFont());
                dr.setText("h");
                dr.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                        Utils.getFloatResource(context,
                                R.dimen.widget_icon_size));
                imgView.setImageDrawable(dr);

                // The third state hides the label with GONE, so it takes no layout space.
                active.setVisibility(View.GONE);

                txtInfo.setText(context
                        .getString(R.string.sec_widget_no_set));
            }
        }
    }
	
	@Override
	public String getTitle() {
		// Uses the library's static context because this method receives none.
		return CobraAppLib_.context.getString(R.string.sec_widget_title);
	}
	
	@Override
	public View getView(Context context, int wdgId,  int appWidth) {
		// Inflation and styling happen only once; later calls return the same view without
		// refreshing it.
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// A null root means the layout gets no parent layout params here.
			view = vi.inflate(R.layout.security_widget_layout, null);
			view.setBackgroundColor(Color.WHITE);
            // The drawable is wrapped with DrawableCompat so the white tint can be applied on all
            // API levels.
            Drawable dw =
                    DrawableCompat.wrap(context.getResources().getDrawable(R.drawable.security_widget_bg));
            DrawableCompat.setTint(dw, Color.WHITE);
			view.setBackgroundDrawable(dw);
			
			imgView = (ImageView) view.findViewById(R.id.imgView);
			
			
			// Placeholder glyph with no text size set; it stays if updateWidgetView returns early,
			// otherwise it is replaced.
			TextDrawable dr = new TextDrawable(context);
			dr.setText("h");

			dr.setTextColor(CobraAppLib_.getInstance_(context).getAppConfig().getPrimaryColor());
            Typeface tf = CobraAppLib_.getInstance_(context).getAppIconsFont();
            dr.setTypeface(tf);
			imgView.setImageDrawable(dr);
            // The calendar icon's text comes from the layout; only its colour and icon font are
            // set here.
            TextView calendarTxt = (TextView)view.findViewById(R.id.security_calendar_icon);
            calendarTxt.setTextColor(CobraAppLib_.getInstance_(context).getAppConfig().getPrimaryColor());
            calendarTxt.setTypeface(tf);

            // Fills the new view at once so the first returned view already shows the contract
            // state.
            updateWidgetView(context);

		}
		return view;
	}

	@Override
	public Point getPreferredSize() {
		// Returns null, so the widget states no preferred size.
		return null;
	}
	
}
