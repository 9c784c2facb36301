/*
 * Polls a condition while running Robolectric's paused main looper, and finds a dialog fragment by
 * tag to read its content argument or click one of its MaterialDialog buttons. dialogText and
 * press both wait before touching the fragment, so callers can use them right after the action
 * that schedules the dialog.
 */
package com.tordefen.mobile.loginmodule;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Waits for the app's background work and reads and presses its dialogs. */
public class TestUi {

    /**
     * Gives the condition ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(10000, condition);
    }

    /**
     * Each round runs 100 ms of main-looper time, then sleeps 10 ms so background threads can move
     * on. The deadline is checked only between rounds, so a condition that stays false fails soon
     * after millis have passed.
     */
    public static void waitFor(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** The text of the dialog shown last under that tag, once it is there. */
    public static String dialogText(FragmentActivity activity, String tag) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return dialog(activity, tag).getArguments().getString(CobraDialogFragment.ARG_CONTENT);
    }

    public static void press(FragmentActivity activity, String tag, WhichButton button) throws InterruptedException {
        // Waits for the Dialog as well as the fragment, because an added fragment whose dialog is
        // not yet created has nothing to click.
        waitFor(() -> dialog(activity, tag) != null && dialog(activity, tag).getDialog() != null);
        DialogActionExtKt.getActionButton((MaterialDialog) dialog(activity, tag).getDialog(), button).performClick();
        // Runs the main-thread work the click posted before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CobraDialogFragment dialog(FragmentActivity activity, String tag) {
        return (CobraDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
