/*
 * Application base class that sets up typefaces, listens on the default EventBus for theft events,
 * and can relaunch the splash screen when the current contract is flagged as stolen. A TheftEvent
 * is handled on a background thread. Contracts are reloaded from the server first, and only if
 * that succeeds is restartApp called. restartApp hops to the main thread and checks the refreshed
 * contract before starting the splash activity. initFirebase must be called explicitly. It
 * forwards tokens and pushes only when the concrete subclass implements FirebaseListener.
 */
package com.tordefen.mobile.appframework.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.events.TheftEvent;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;
import com.drivemode.android.typeface.TypefaceHelper;
import com.google.firebase.FirebaseApp;
import com.joxad.easygcm.EasyFirebase;
import com.joxad.easygcm.listener.IPushListener;
import com.joxad.easygcm.listener.ITokenListener;
import com.joxad.easygcm.model.Push;

import de.greenrobot.event.EventBus;

public class CobraApp extends MultiDexApplication {

    /**
     * Assigned by CobraApp_ before onCreate runs; appConfig and restartApp read through it.
     */
    public CobraAppLib appLib;

    public AppConfiguration appConfig() {
        return appLib.getAppConfig();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        TypefaceHelper.initialize(this);
        // Registering routes posted TheftEvents, such as those from CobraBaseActivity.restartApp,
        // to onEventBackgroundThread.
        EventBus.getDefault().register(this);
    }

    /**
     * The BackgroundThread suffix makes EventBus call this off the main thread, so the blocking
     * contract reload does not stall the UI. A CobraNetworkException skips the restart.
     */
    public void onEventBackgroundThread(TheftEvent e) {
        try {
            CobraAppLib_.getInstance_(CobraApp.this)
                    .getServerLib()
                    .loadUserContracts(true, true);
            restartApp("appInstance:" + e.getSource(), "theft event:" + e.error);
        } catch (CobraNetworkException e1) {
            //If error, no theft. DO NOTHING
        }
    }

    /**
     * The work is posted to the main looper because it starts an activity. The contract is read
     * when the runnable runs, using the stored contract index. Nothing happens when the user or
     * the contract is null or the contract is not under theft.
     */
    public void restartApp(String appInstance, String reasonDescription) {
        Logger.debug("application restart app from " + appInstance + ", cause:" + reasonDescription);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Contract con;
                User u = appLib.getServerLib().getUser();
                if (u != null) {
                    con = u.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
                } else {
                    con = null;
                }
                if (con != null && con.isUnderTheft) {
                    Logger.debug("Received theft alert, restart app");
                    Intent newIntent = new Intent(getApplicationContext(), SplashActivity_.class);
                    // CLEAR_TOP drops activities above an existing splash instance; NEW_TASK is
                    // required when starting from an application context.
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(newIntent);
                }
            }
        });
    }

    @Override
    public void onTerminate() {
        TypefaceHelper.destroy();
        super.onTerminate();
    }

    /**
     * Initialize firebase service
     *
     * @param senderId The senderId for this app
     */
    public void initFirebase(final String senderId, String channelId) {
        // Any failure in the Firebase setup is logged and swallowed, and the listeners below are
        // still installed.
        try {
            FirebaseApp.initializeApp(this);
            // Configure a new instance of Easy Firebase
            new EasyFirebase.Builder()
                    .context(this)
                    .senderId(senderId)
                    .enableLog(true)
                    .build();
            // Notification channels exist only from Android O; the channel id also serves as its
            // visible name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(channelId, channelId, importance);
                mNotificationManager.createNotificationChannel(mChannel);
            }
        } catch (Exception e) {
            Logger.error("FireBaseInitError", e);
        }
        // Set the token listener and send
        // the new token to server
        EasyFirebase.setTokenListener(new ITokenListener() {
            @Override
            public void onReceived(String token) {
                Log.d("GCM", "Received token: " + token);
                // Subclasses opt in by implementing FirebaseListener; without it, the token is
                // only logged.
                if (CobraApp.this instanceof FirebaseListener) {
                    ((FirebaseListener) CobraApp.this).sendRegistrationIdToBackend(token);
                }
            }
        });
        // Set the push listener and notify
        // the application when a new message appears
        EasyFirebase.setPushListener(new IPushListener() {
            @Override
            public void onReceive(Push message) {
                Log.d("GCM", "Received push message:" + message);
                if (CobraApp.this instanceof FirebaseListener) {
                    ((FirebaseListener) CobraApp.this).onMessage(message.getFrom(), message.getData());
                }
            }
        });
    }

}
