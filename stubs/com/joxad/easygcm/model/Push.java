/* Plain stand-in of the easygcm push service (see EasyFirebase): one push message. */
package com.joxad.easygcm.model;

import android.os.Bundle;

public class Push {

    private final String from;
    private final Bundle data;

    public Push(String from, Bundle data) {
        this.from = from;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    public Bundle getData() {
        return data;
    }
}
