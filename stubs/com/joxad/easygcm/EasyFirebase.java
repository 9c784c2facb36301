/*
 * Plain stand-in of the easygcm push service (not served; push needs Google's servers): keeps the
 * listeners that CobraApp sets; no token and no push arrive here.
 */
package com.joxad.easygcm;

import android.content.Context;

import com.joxad.easygcm.listener.IPushListener;
import com.joxad.easygcm.listener.ITokenListener;

public final class EasyFirebase {

    private static ITokenListener tokenListener;
    private static IPushListener pushListener;

    private EasyFirebase() {
    }

    public static void setTokenListener(ITokenListener listener) {
        tokenListener = listener;
    }

    public static void setPushListener(IPushListener listener) {
        pushListener = listener;
    }

    public static class Builder {

        public Builder context(Context context) {
            return this;
        }

        public Builder senderId(String senderId) {
            return this;
        }

        public Builder enableLog(boolean enable) {
            return this;
        }

        public EasyFirebase build() {
            return new EasyFirebase();
        }
    }
}
