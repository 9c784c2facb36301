/*
 * Renders the special-modes dashboard card for the current contract. getView inflates the layout
 * once, binds the info texts and calendar icon, sets a default glyph and then calls
 * updateWidgetView, which relies on those bound views and so must come after it. updateWidgetView
 * hides every info text and counts modes whose flag is set and whose expiry is still in the
 * future. It then shows a no-mode message, one line per active mode without an expiry, or a single
 * mode with its own glyph and formatted expiry. The last-update time comes from the contract's
 * status date, falling back to now.
 */
package com.tordefen.mobile.specialmodesmodule;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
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
import com.tordefen.mobile.shared.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SpecialModesWidget implements UIWidget {

    /**
     * Inflated once by getView and reused; while it is null, updateWidgetView does nothing.
     */
    private View view;
    private ImageView imgView;
    private TextView txtInfo;
    private TextView txtInfoGarage;
    private TextView txtInfoTransport;
    private TextView txtInfoDisabled;
    private TextView activeUntil;
    private TextView expireDate;
    private TextView lastUpdate;
    private int widget_title_max_chars_lenght = 18;


	@Override
	public void updateWidgetView(Context context) {

        // Needs both the inflated view and a context; before getView has run nothing is updated.
        if(view!=null && context != null){

            User currentUser = CobraAppLib_.getInstance_(context).getServerLib().getUser();
            // With no user there is no contract, and the method returns right after hiding the
            // info texts, leaving the icon, expiry and last-update views as they were.
            Contract contract = currentUser == null ? null : currentUser.getContract(Prefs.getAppPrefs().getCurrentContractIndex());

            imgView         = (ImageView) view.findViewById(R.id.imgView);
            activeUntil     = (TextView) view.findViewById(R.id.specialmodesW_active_until);
            expireDate     = (TextView) view.findViewById(R.id.specialmodesW_expire_date);
            lastUpdate      = (TextView) view.findViewById(R.id.specialmodesW_last_update);
            // All four info texts are hidden at the start of each refresh so a mode that has ended
            // does not stay visible; the branches below show only what applies.
            txtInfoGarage.setVisibility(View.GONE);
            txtInfoTransport.setVisibility(View.GONE);
            txtInfoDisabled.setVisibility(View.GONE);
            txtInfo.setVisibility(View.GONE);
            if (contract == null)
                return;

            TextDrawable compactTextDrawable = new TextDrawable(context);
            compactTextDrawable.setTextColor(CobraAppLib_.getInstance_(context).getAppConfig().getPrimaryColor());
            compactTextDrawable.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.getFloatResource(context, R.dimen.widget_icon_size));

            Typeface typeface = CobraAppLib_.getInstance_(context).getAppIconsFont();
            compactTextDrawable.setTypeface(typeface);

            Date now = new Date();
            Logger.debug("now:" + now);

            // A mode counts only if its flag is set and its expiry is non-null and later than now;
            // for example garageModeActive true with an expiry an hour ago adds nothing.
            int count = 0;

            // count the currently active modes
            if(contract.protectionDeactivationActive && contract.forceUnsetModeExp != null && contract.forceUnsetModeExp.after(new Date()))
                count++;

            if(contract.garageModeActive && contract.garageModeExp != null && contract.garageModeExp.after(new Date()))
                count++;

            if(contract.transportModeActive && contract.transportModeExp != null && contract.transportModeExp.after(new Date()))
                count++;

            if(CobraAppLib_.getInstance_(context).getServerLib().getUser().getContracts().isEmpty())
                return;

            // last update
            User user = CobraAppLib_.getInstance_(context).getServerLib().getUser();
            if(user != null){
                // The status date is read again from the contract at the current index; if it is
                // null, the current time is shown instead.
                Date date = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex()).specialModeStatusDate;
                if (date == null) {
                    date = new Date();
                }
                String updateDate = Utils.formatDate(date);
                lastUpdate.setText(updateDate);
            }else{
                lastUpdate.setText("");
            }


            // No active mode: default glyph, the no-mode text, and both expiry views hidden.
            if (count == 0) {
                txtInfo.setVisibility(View.VISIBLE);
                compactTextDrawable.setText("w");

                imgView.setImageDrawable(compactTextDrawable);
                txtInfo.setText(R.string.specialmodes_noset);
                activeUntil.setVisibility(View.GONE);
                expireDate.setVisibility(View.GONE);
            } else if (count > 1 ) {
                compactTextDrawable.setText("w");
                imgView.setImageDrawable(compactTextDrawable);
                activeUntil.setVisibility(View.GONE);
                expireDate.setVisibility(View.GONE);
                new ArrayList<>();

                if(contract.protectionDeactivationActive && contract.forceUnsetModeExp != null && contract.forceUnsetModeExp.after(new Date())) {
                    txtInfoDisabled.setVisibility(View.VISIBLE);
                    txtInfoDisabled.setText(context.getString(R.string.sm_protection_deactivation_active));
                }
                if (contract.garageModeActive && contract.garageModeExp != null && contract.garageModeExp.after(new Date())) {
                    txtInfoGarage.setVisibility(View.VISIBLE);
                    txtInfoGarage.setText(context.getString(R.string.sm_garage_mode_active));
                }
                if (contract.transportModeActive && contract.transportModeExp != null && contract.transportModeExp.after(new Date())) {
                    txtInfoTransport.setVisibility(View.VISIBLE);
                    txtInfoTransport.setText(context.getString(R.string.sm_transport_mode_active));
                }
            }else {
                // Exactly one active mode. The checks run in the order protection deactivation,
                // garage, transport, and the first match fills txtInfo and sets its own glyph and
                // expiry.
                if( contract.protectionDeactivationActive && contract.forceUnsetModeExp != null && contract.forceUnsetModeExp.after(new Date()) ){
                    txtInfo.setVisibility(View.VISIBLE);
                    txtInfo.setText(context.getString(R.string.sm_protection_deactivation_active));
                    compactTextDrawable.setText("K");
                    imgView.setImageDrawable(compactTextDrawable);
                    activeUntil.setVisibility(View.VISIBLE);
                    expireDate.setVisibility(View.VISIBLE);
                    // Formats as short weekday, day of month and 24-hour time in the app language;
                    // a Friday the 7th at 14:05 shows as "Fri 7 - 14:05" in English.
                    SimpleDateFormat mdformat = new SimpleDateFormat("EEE d - HH:mm", new Locale(Prefs.getAppPrefs().getAppLanguage()));
                    expireDate.setText(mdformat.format(contract.forceUnsetModeExp));
                }
                else if( contract.garageModeActive && contract.garageModeExp != null && contract.garageModeExp.after(new Date()) ){
                    txtInfo.setVisibility(View.VISIBLE);
                    txtInfo.setText(context.getString(R.string.sm_garage_mode_active));
                    compactTextDrawable.setText("g");
                    imgView.setImageDrawable(compactTextDrawable);
                    activeUntil.setVisibility(View.VISIBLE);
                    expireDate.setVisibility(View.VISIBLE);
                    SimpleDateFormat mdformat = new SimpleDateFormat("EEE d - HH:mm", new Locale(Prefs.getAppPrefs().getAppLanguage()));
                    expireDate.setText(mdformat.format(contract.garageModeExp));
                }
                else if(contract.transportModeActive && contract.transportModeExp != null && contract.transportModeExp.after(new Date())){
                    txtInfo.setVisibility(View.VISIBLE);
                    txtInfo.setText(context.getString(R.string.sm_transport_mode_active));
                    compactTextDrawable.setText("L");
                    imgView.setImageDrawable(compactTextDrawable);
                    activeUntil.setVisibility(View.VISIBLE);
                    expireDate.setVisibility(View.VISIBLE);
                    SimpleDateFormat mdformat = new SimpleDateFormat("EEE d - HH:mm", new Locale(Prefs.getAppPrefs().getAppLanguage()));
                    expireDate.setText(mdformat.format(contract.transportModeExp));
                }

            }
        }

    }

	@Override
	public String getTitle() {
		// Reads the title through the app library's static context, since this method receives no
		// context.
		return CobraAppLib_.context.getString(R.string.spmo_widget_title);
	}

	@Override
	public Point getPreferredSize() {
		return null;
	}

	
	@Override
	public View getView(Context context, int w, int h) {
		
		// The view is built only on the first call; later calls return the same instance, and the
		// width and height arguments are never used.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the root element's layout params are not applied here;
            // the caller sizes it when adding it to a container.
            view = inflater.inflate(R.layout.specialmodes_widget_layout, null);
            view.setBackgroundColor(Color.WHITE);
            
            imgView          = (ImageView) view.findViewById(R.id.imgView);

			TextDrawable compactTextDrawable = new TextDrawable(context);

	        compactTextDrawable.setText("w");

            compactTextDrawable.setTextColor(CobraAppLib_.getInstance_(context).getAppConfig().getPrimaryColor());

            Typeface appLibIconFont = CobraAppLib_.getInstance_(context).getAppIconsFont();
			compactTextDrawable.setTypeface(appLibIconFont);
            imgView.setImageDrawable(compactTextDrawable);

            txtInfo = (TextView) view.findViewById(R.id.txtInfo);

            txtInfoGarage = (TextView) view.findViewById(R.id.txtInfoGarage);

            txtInfoTransport = (TextView) view.findViewById(R.id.txtInfoTransport);

            txtInfoDisabled = (TextView) view.findViewById(R.id.txtInfoDisabled);

            // The calendar icon is a TextView drawn in the icon font and primary color; unlike the
            // other views it is not kept in a field.
            TextView calendarIcon = (TextView) view.findViewById(R.id.specialmodesW_calendar_icon);
            calendarIcon.setTextColor(CobraAppLib_.getInstance_(context).getAppConfig().getPrimaryColor());
            calendarIcon.setTypeface(appLibIconFont);

            // The first refresh runs only after all info views are bound, because updateWidgetView
            // hides them without a null check.
            updateWidgetView(context);
		}
        return view;
	}
}
