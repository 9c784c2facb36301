/*
 * Application subclass that records itself as a static singleton and sets appLib before the parent
 * onCreate runs. It also makes restartApp callable from any thread by forwarding off-main-thread
 * calls to the UI thread.
 */
package com.tordefen.mobile.appframework.ui;

import android.os.Looper;

import com.tordefen.mobile.appframework.CobraAppLib_;

import org.androidannotations.api.UiThreadExecutor;

public final class CobraApp_ extends CobraApp {

    private static CobraApp INSTANCE_;

    public static CobraApp getInstance() {
        return INSTANCE_;
    }

    /**
     * Replaces the singleton so tests can install their own application object.
     */
    public static void setForTesting(CobraApp cobraApp) {
        INSTANCE_ = cobraApp;
    }

    @Override
    public void onCreate() {
        // INSTANCE_ and appLib are set before super.onCreate, so anything that call triggers can
        // already reach them.
        INSTANCE_ = this;
        init_();
        super.onCreate();
    }

    private void init_() {
        appLib = CobraAppLib_.getInstance_(this);
    }

    @Override
    public void restartApp(final String appInstance, final String reasonDescription) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.restartApp(appInstance, reasonDescription);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    CobraApp_.super.restartApp(appInstance, reasonDescription);
                }
            }, 0L);
        }
    }

}
