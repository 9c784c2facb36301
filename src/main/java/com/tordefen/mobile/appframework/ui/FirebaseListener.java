/*
 * Receives incoming messages and passes a registration id to the backend.
 */
package com.tordefen.mobile.appframework.ui;

import android.os.Bundle;

public interface FirebaseListener {
    void onMessage(String from, Bundle data);

    void sendRegistrationIdToBackend(String registrationId);
}
