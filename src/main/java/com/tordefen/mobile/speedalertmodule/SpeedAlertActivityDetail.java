/*
 * Shows and edits one speed alert. initViews fills the toolbar and takes the alert from the
 * launching intent unless one was already restored. It then clamps the limit, shows it rounded to
 * a step of 5 in the user's distance units, and wires the enable switch. The up and down arrows
 * change the shown value in steps of 5 and write it back to data, converting Km values before
 * storing. Save and delete hand data to its own saveData and delete with appLib.
 * onEventMainThread, registered between onStart and onStop, turns a completion event that carries
 * an error into a warning dialog.
 */
package com.tordefen.mobile.speedalertmodule;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.shared.logger.Logger;

import de.greenrobot.event.EventBus;

public class SpeedAlertActivityDetail extends CobraBaseActivity {
    protected AppToolbar logintoolbar;
    protected ImageView triangle_up;
    protected TextView max_speed;
    protected ImageView triangle_down;
    protected TextView disable_label;
    protected SwitchCompat enable_switch;
    protected TextView enable_label;
    protected View hr;

    protected TextView speed_alert_delete;
    protected TextView speed_alert_save;

    /**
     * Intent extra key that initViews reads to get the serialized SpeedAlert.
     */
    public static final String SPEED_ALERT_KEY = "SPEED_ALERT_KEY";
    /**
     * The alert being edited, shared by every handler here. It is taken from the intent only while
     * still null, and it always holds the limit in the non-Km unit, whatever is displayed.
     */
    protected SpeedAlert data;
    /**
     * Active flag as loaded from the intent. The switch changes data but not this flag, so delete
     * is refused for an alert that was active when opened, even after the switch is turned off.
     */
    private boolean activeOrig = false;
    /**
     * Distance unit from the app prefs. Only the exact value "Km" selects the 1.61 conversion and
     * the Km limits; any other value, including null, uses the plain values.
     */
    private String units;

    /**
     * Runs once the views are bound. It does nothing when there is no current contract, so every
     * later step can rely on one.
     */
    public void initViews() {
        final Contract current = getCurrentContract();
        if (current == null)
            return;
        logintoolbar.configure(SpeedAlertActivityDetail.this);
        logintoolbar.setPlate(current.asset.plateNumber);
        logintoolbar.setLastUpdate(Utils.getLastUpdateString(current.speedLimitStatusDate));
        logintoolbar.setTitle("Speed Alert");
        speed_alert_save.setBackgroundColor(appConfig().getPrimaryColor());
        speed_alert_save.setTextColor(appConfig().getPrimaryTextColor());
        speed_alert_delete.setBackgroundColor(appConfig().getAccentColorDark());
        speed_alert_delete.setTextColor(appConfig().getPrimaryTextColor());
        units = Prefs.getAppPrefs().getDistanceUnits();

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            final SpeedAlert orig = (SpeedAlert) extras.getSerializable(SPEED_ALERT_KEY);
            if (orig != null)
                activeOrig = orig.isActive();
        }
        // A non-null data here came from saved state, which takes precedence over the intent so
        // edits survive recreation.
        if (extras != null && data == null) {
            Logger.debug("Data recovered from intent");
            data = (SpeedAlert) extras.getSerializable(SPEED_ALERT_KEY);
            activeOrig = data.isActive();

            // A limit that truncates to zero (anything below 1) is replaced with 31 as a starting
            // value. That shows as 30, or as 50 in Km.
            if ((int) data.getSpeedLimit() == 0)
                data.setSpeedLimit(31.0);
        }

        _initStatus();

        if (activeOrig) {
            disable_label.setTextColor(getResources().getColor(R.color.disable_color));
            enable_label.setTextColor(appConfig().getPrimaryColor());
        } else {
            enable_label.setTextColor(getResources().getColor(R.color.disable_color));
            disable_label.setTextColor(appConfig().getPrimaryColor());
        }

        int calc;
        // Floor of 5 on the stored limit. It shows as 5, or as 10 in Km: 5*1.61/5 = 1.61, which
        // rounds to 2, times 5.
        if (data.getSpeedLimit() <= 5)
            data.setSpeedLimit(5.0);


        // Rounds the shown value to the nearest multiple of 5. In Km the stored limit is scaled by
        // 1.61 first: 34 gives 34*1.61/5 = 10.95, rounded to 11, times 5 = 55. Otherwise 62 gives
        // 12.4, rounded to 12, so 60.
        if ("Km".equals(units))
            calc = (int) Math.round((data.getSpeedLimit() * 1.61 / 5));
        else
            calc = (int) Math.round((data.getSpeedLimit() / 5));

        calc *= 5;

        int toShow;
        if ("Km".equals(units))
            toShow = Math.round(calc);
        else
            toShow = Math.round(calc);

        // Only the display is rounded. data keeps its unrounded limit until an arrow is pressed.
        max_speed.setText(String.valueOf(toShow));

        // The state is set before the listener is attached, so this initial setChecked does not
        // run the listener.
        enable_switch.setChecked(data.isActive());
        enable_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

                final Contract actual = getCurrentContract();
                if (actual.pinCode != null) {
                    final int pinLen = actual.pinCode.length();
                }


                // Changes only the in-memory alert and the colours; nothing is stored until save
                // is pressed.
                data.setActive(checked);
                _initStatus();
            }
        });

        enable_switch.setShowText(false);

        // The thumb gets the same light colour in both states. The track below is grey when
        // unchecked and the primary colour when checked.
        int colorUnchecked = 0xfff1f1f1;
        int colorChecked = 0xfff1f1f1;
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked}, // unchecked
                new int[]{android.R.attr.state_checked}  // checked
        };
        int[] colors = new int[]{
                colorUnchecked,
                colorChecked,
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        Drawable thumbDrawable = enable_switch.getThumbDrawable();
        // Wrapping lets DrawableCompat apply the tint list to the switch's existing thumb
        // drawable.
        thumbDrawable = DrawableCompat.wrap(thumbDrawable);
        DrawableCompat.setTintList(thumbDrawable, colorStateList);
        enable_switch.setThumbDrawable(thumbDrawable);

        states = new int[][]{
                new int[]{-android.R.attr.state_checked}, // unchecked
                new int[]{android.R.attr.state_checked}  // checked
        };
        colors = new int[]{
                0xffcccccc,
                appConfig().getPrimaryColor(),
        };
        colorStateList = new ColorStateList(states, colors);
        Drawable trackDrawable = enable_switch.getTrackDrawable();
        trackDrawable = DrawableCompat.wrap(trackDrawable);
        DrawableCompat.setTintList(trackDrawable, colorStateList);
        enable_switch.setTrackDrawable(trackDrawable);
    }

    /**
     * Recolours the limit, the rule, the arrows and the labels from data's active flag. Active
     * tints the triangle drawables with the primary colour; inactive swaps in the grey ones. It
     * runs at start and on every switch change.
     */
    private void _initStatus() {
        if (data.isActive()) {
            max_speed.setTextColor(appConfig().getPrimaryColor());
            hr.setBackgroundColor(appConfig().getPrimaryColor());

            Drawable tmp = getResources().getDrawable(R.drawable.triangle_up_red);
            tmp = DrawableCompat.wrap(tmp);
            DrawableCompat.setTint(tmp, appConfig().getPrimaryColor());
            triangle_up.setImageDrawable(tmp);

            tmp = getResources().getDrawable(R.drawable.triangle_down_red);
            tmp = DrawableCompat.wrap(tmp);
            DrawableCompat.setTint(tmp, appConfig().getPrimaryColor());
            triangle_down.setImageDrawable(tmp);

            disable_label.setTextColor(getResources().getColor(R.color.disable_color));
            enable_label.setTextColor(appConfig().getPrimaryColor());


        } else {
            max_speed.setTextColor(getResources().getColor(R.color.disable_color));
            hr.setBackgroundColor(getResources().getColor(R.color.disable_color));
            triangle_up.setImageDrawable(getResources().getDrawable(R.drawable.triangle_up_grey));
            triangle_down.setImageDrawable(getResources().getDrawable(R.drawable.triangle_down_grey));

            enable_label.setTextColor(getResources().getColor(R.color.disable_color));
            disable_label.setTextColor(appConfig().getPrimaryColor());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sticky registration delivers an already posted completion event to onEventMainThread as
        // soon as the screen starts.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no alert to edit there is nothing to show, so the screen closes.
        if (data == null) {
            finish();
            return;
        }
        // Repeats the initViews rounding so the shown value matches data each time the screen
        // comes back, including after arrow presses stored a truncated Km value.
        int calc;
        if ("Km".equals(units))
            calc = (int) Math.round((data.getSpeedLimit() * 1.61 / 5));
        else
            calc = (int) Math.round((data.getSpeedLimit() / 5));

        calc *= 5;

        int toShow;
        if ("Km".equals(units))
            toShow = Math.round(calc);
        else
            toShow = Math.round(calc);

        max_speed.setText(String.valueOf(toShow));
        enable_switch.setChecked(data.isActive());
    }

    @Override
    protected void onStop() {
        // Unregistering here pairs with the sticky registration in onStart, so no events arrive
        // while the screen is stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Always dismisses the progress dialog first, then does nothing more for a null event or one
     * with no error. Otherwise it shows a warning with the generic message, or with the
     * exception's own message when the error is a CobraNetworkException.
     */
    public void onEventMainThread(final SpeedAlertActivity.SpeedAlertCompletedEvent e) {
        dismissDefaultProgressDialog();

        if (e == null)
            return;

        if (e.error == null)
            return;

        String errorMessage = getString(R.string.speed_alert_generic_error_message);

        if (e.error instanceof CobraNetworkException) {
            CobraNetworkException networkException = (CobraNetworkException) e.error;
            errorMessage = networkException.getMessage();
        }

        CobraDialogFragment.build(null, 475, Utils.getString(this, "warning"), errorMessage, true,
                false, false, 0, Utils.getString(this, "ok"), null, null).show(getSupportFragmentManager(), "alert_dialog");
    }

    /**
     * Reads the number on screen, not data, adds 5, and ignores the press beyond 255, or 410 in
     * Km. In Km the stored limit is the shown value divided by 1.61 and truncated: 50 becomes 55,
     * stored as (int) 34.16 = 34, which onResume shows again as 55. Text that is not an integer is
     * logged and the press ignored.
     */
    protected void triangle_upClicked() {

        try {
            int calc = Integer.valueOf(max_speed.getText().toString());
            int maxSpeed = 255;

            if ("Km".equals(units))
                maxSpeed = 410;

            calc += 5;
            if (calc > maxSpeed) {
                return;
            }

            if ("Km".equals(units)) {
                data.setSpeedLimit((int) ((calc) / 1.61));
            } else
                data.setSpeedLimit(calc);

            max_speed.setText((calc) + "");

        } catch (NumberFormatException nfe) {
            Logger.error("MCC", nfe, "Error");
        }
    }

    /**
     * Mirror of triangle_upClicked: it subtracts 5 and ignores the press below 10, or 20 in Km.
     * For example, 20 in Km would go to 15 and is rejected, so 20 is the lowest. The value is
     * stored the same way.
     */
    protected void triangle_downClicked() {
        try {
            int calc = Integer.valueOf(max_speed.getText().toString());

            int minSpeed = 10;

            if ("Km".equals(units))
                minSpeed = 20;


            calc -= 5;
            if (calc < minSpeed) {
                return;
            }
            if ("Km".equals(units))
                data.setSpeedLimit((int) ((calc) / 1.61));
            else
                data.setSpeedLimit(calc);

            max_speed.setText((calc) + "");
        } catch (NumberFormatException nfe) {
            Logger.error("MCC", nfe, "Error");
        }
    }

    /**
     * Delete is refused with an info dialog when the alert was active when opened. Otherwise
     * deleteData starts and the screen closes at once, without waiting for the result.
     */
    protected void speed_alert_deleteClicked() {
        if (activeOrig) {
            CobraDialogFragment.build(null, 0,
                    Utils.getString(this, "info"),
                    getString(R.string.spd_ask_disable_before_delete),
                    true,
                    false, false, 0
                    , Utils.getString(this, "ok")
                    , null, null)
                    .show(getSupportFragmentManager(), "alert");
        } else {
            deleteData();
            finish();
        }
    }

    protected void speed_alert_saveClicked() {
        saveData();
    }

    /**
     * Shows the progress dialog, then closes the screen only when data.saveData returns true. The
     * finish is posted with runOnUiThread because the subclass runs this method on a background
     * thread. On false the dialog stays up until something else dismisses it, such as
     * onEventMainThread.
     */
    protected void saveData() {
        showDefaultProgressDialog(0, getString(R.string.sa_saving_data));

        if (data.saveData(appLib)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissDefaultProgressDialog();
                    finish();
                }
            });
        }
    }

    /**
     * Hands the removal to the alert with the shared appLib; the result is not checked here.
     */
    protected void deleteData() {
        data.delete(appLib);
    }
}
