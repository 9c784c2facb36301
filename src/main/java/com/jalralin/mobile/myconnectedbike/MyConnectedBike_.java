/*
 * Application subclass that keeps a static handle to the running instance, wires the app library
 * before the parent's onCreate runs, and makes restarts run on the main thread.
 */
package com.jalralin.mobile.myconnectedbike;

import android.os.Looper;

import com.tordefen.mobile.appframework.CobraAppLib_;

import org.androidannotations.api.UiThreadExecutor;

public final class MyConnectedBike_
    extends MyConnectedBike
{

    private static MyConnectedBike INSTANCE_;

    public static MyConnectedBike getInstance() {
        return INSTANCE_;
    }

    /**
     * Replaces the static instance so tests can supply their own; a later onCreate overwrites it.
     */
    public static void setForTesting(MyConnectedBike mockInstance) {
        INSTANCE_ = mockInstance;
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate, so the parent's startup code can already reach the instance
        // and appLib.
        INSTANCE_ = this;
        init_();
        super.onCreate();
    }

    private void init_() {
        appLib = CobraAppLib_.getInstance_(this);
        configureApp();
    }

    @Override
    public void restartApp(final String source, final String cause) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.restartApp(source, cause);
        } else {
            // Off the main thread, the restart is posted to the UI thread with no delay and an
            // empty id.
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MyConnectedBike_.super.restartApp(source, cause);
                }

            }
            , 0L);
        }
    }

}
