/*
 * Shows one contract's vehicle in a row with a switch that turns push notifications for that
 * contract on or off. Only the constructor taking a Contract stores the data, styles the switch
 * and wires the listener; the other constructors just inflate the layout. Toggling shows a
 * progress dialog on the host SettingsActivity and calls the server library on a new thread. On
 * success it updates the stored preference, the contract object and status on the main thread.
 */
package com.tordefen.mobile.settingsmodule;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.shared.logger.Logger;
import com.securepreferences.SecurePreferences;

import java.util.ArrayList;

public class NotificationsListItem
    extends LinearLayout
{

    /**
     * The contract behind this row; the listener reads its id and writes its notificationsActive
     * flag back after a successful update.
     */
    Contract data;
    CobraAppLib appLib;

    /**
     * Last state confirmed by the server, or the initial contract flag; it changes only after a
     * successful enable or disable call.
     */
    public boolean status;

    public NotificationsListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public NotificationsListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public NotificationsListItem(Context context) {
        super(context);
        init();
    }

    public NotificationsListItem(Context context, Contract value) {
        super(context);
        this.data = value;
        init(value);
    }


    public void init() {
        inflate(getContext(), R.layout.push_notify_item, this);
    }

    public void init(Contract value) {
        // appLib is only set on this path; the primary colour read for the track tint depends on
        // it.
        appLib = CobraAppLib_.getInstance_(getContext());

        inflate(getContext(), R.layout.push_notify_item, this);

        ((TextView) findViewById(R.id.option_label)).setText(value.asset.maker + " " + value.asset.model);

        SwitchCompat switchCompat = ((SwitchCompat) findViewById(R.id.item_switch));


        // Two state sets: the minus sign selects "not checked", the second entry "checked". Both
        // get the same constant, so the thumb colour does not change with the switch state.
        ColorStateList thumbStates = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                },
                new int[]{
                        -921103,
                        -921103
                }
        );

        // Wrapping with DrawableCompat lets the tint list take effect on older API levels as well.
        Drawable thumbDrawable = DrawableCompat.wrap(switchCompat.getThumbDrawable());
        DrawableCompat.setTintList(thumbDrawable, thumbStates);
        switchCompat.setThumbDrawable(thumbDrawable);


        // Unchecked track uses a fixed colour constant; checked track follows the app
        // configuration's primary colour.
        ColorStateList trackStates = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                },
                new int[]{
                        -3750459,
                        appLib.getAppConfig().getPrimaryColor()
                }
        );

        Drawable trackDrawable = DrawableCompat.wrap(switchCompat.getTrackDrawable());
        DrawableCompat.setTintList(trackDrawable, trackStates);
        switchCompat.setTrackDrawable(trackDrawable);

        status = value.notificationsActive;
        // The initial state is set before the listener is attached, so it does not trigger a
        // server call.
        switchCompat.setChecked(status);


        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {


                // The row must live in a SettingsActivity; any other context makes this cast throw
                // when the switch is toggled.
                final SettingsActivity activity = (SettingsActivity) getContext();
                activity.showDefaultProgressDialog(0, "Updating preference...");
                final CompoundButton.OnCheckedChangeListener listener = this;

                new Thread(){
                    @Override
                    public void run() {




                        // The server calls take a list of contract ids; here it always holds this
                        // row's single id.
                        final ArrayList<String> list = new ArrayList<String>();
                        list .add(data.contractId);

                        // Registration id read from secure preferences; the empty-string default
                        // is sent as is if none has been stored.
                        String appRegId = new SecurePreferences(CobraServerLibrary.getInstance().ctx).getString("appRegId", "");



                        try {
                            // Waits one second before the network call, keeping the progress
                            // dialog visible at least that long.
                            Thread.sleep(1000);
                            if (!isChecked) {
                                CobraServerLibrary.getInstance().disableNotifications(list, appRegId);
                            } else {
                                CobraServerLibrary.getInstance().enableNotifications(list, appRegId);
                            }

                            // The result is applied on the main thread because it dismisses a
                            // dialog and changes state that UI code also reads.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    activity.dismissDefaultProgressDialog();
                                    status= isChecked;
                                    // Preference key is "push_" plus the contract id, for example
                                    // contract "123" switched on stores push_123 = true.
                                    Prefs.getAppPrefs()
                                            .setBoolean("push_" + data.contractId, status)
                                            .save();
                                    data.notificationsActive=status;
                                    Logger.debug("Setting push_" + data.contractId+" to "+status);
                                }
                            });


                        } catch (Exception e) {

                            // On failure the dialog is dismissed and the switch is set back to
                            // status; status, the stored preference and the contract flag keep
                            // their previous values.
                            Logger.error("MCC", e, "Error");
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (activity == null)
                                        return;

                                    activity.dismissDefaultProgressDialog();
                                    buttonView.setOnCheckedChangeListener(null);
                                    buttonView.setChecked(status);
                                    buttonView.setOnCheckedChangeListener(listener);
                                }
                            });
                        }

                    }
                }.start();

            }
        });


    }
}
