/*
 * Stand-in for the app-rating library com.tordefen.googleapprate (not served by any registry).
 * Own code with the members MainActivity calls: monitor() keeps the install day and the number of
 * launches in preferences; showRateDialogIfMeetsConditions shows the rate dialog once enough days
 * and launches have passed. "Rate" opens the store page, "Later" waits the remind interval, "No
 * thanks" stops the prompt.
 */
package com.tordefen.googleapprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public final class AppRate {

    private static final String PREFS_NAME = "app_rate";
    private static final String KEY_INSTALL_DATE = "install_date";
    private static final String KEY_LAUNCH_TIMES = "launch_times";
    private static final String KEY_REMIND_DATE = "remind_date";
    private static final String KEY_NEVER = "never_show";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static AppRate current;

    private final SharedPreferences prefs;
    private int installDays = 10;
    private int launchTimes = 10;
    private int remindInterval = 1;
    private boolean showLaterButton = true;
    private boolean showNeverButton = true;
    private boolean debug = false;
    private OnClickButtonListener listener;

    private AppRate(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static AppRate with(Context context) {
        current = new AppRate(context);
        return current;
    }

    public AppRate setInstallDays(int days) {
        installDays = days;
        return this;
    }

    public AppRate setLaunchTimes(int times) {
        launchTimes = times;
        return this;
    }

    public AppRate setRemindInterval(int days) {
        remindInterval = days;
        return this;
    }

    public AppRate setShowLaterButton(boolean show) {
        showLaterButton = show;
        return this;
    }

    public AppRate setShowNeverButton(boolean show) {
        showNeverButton = show;
        return this;
    }

    public AppRate setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public AppRate setOnClickButtonListener(OnClickButtonListener listener) {
        this.listener = listener;
        return this;
    }

    public void monitor() {
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(KEY_INSTALL_DATE)) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1).apply();
    }

    private boolean meetsConditions() {
        if (debug) {
            return true;
        }
        long now = System.currentTimeMillis();
        return !prefs.getBoolean(KEY_NEVER, false)
                && prefs.getInt(KEY_LAUNCH_TIMES, 0) >= launchTimes
                && now - prefs.getLong(KEY_INSTALL_DATE, now) >= installDays * DAY
                && now - prefs.getLong(KEY_REMIND_DATE, 0) >= remindInterval * DAY;
    }

    public static boolean showRateDialogIfMeetsConditions(final Activity activity) {
        final AppRate rate = current;
        if (rate == null || !rate.meetsConditions()) {
            return false;
        }
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        // no store on this device
                    }
                }
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    rate.prefs.edit().putLong(KEY_REMIND_DATE, System.currentTimeMillis()).apply();
                } else {
                    rate.prefs.edit().putBoolean(KEY_NEVER, true).apply();
                }
                if (rate.listener != null) {
                    rate.listener.onClickButton(which);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.rate_dialog_ok, onClick);
        if (rate.showLaterButton) {
            builder.setNeutralButton(R.string.rate_dialog_later, onClick);
        }
        if (rate.showNeverButton) {
            builder.setNegativeButton(R.string.rate_dialog_never, onClick);
        }
        builder.show();
        return true;
    }
}
