/*
 * Marker event with an optional source and no extra data of its own.
 */
package com.tordefen.mobile.appframework.events;

public class UserCredentialsUpdated extends AppEvent {

    public UserCredentialsUpdated() {
    }

    public UserCredentialsUpdated(Object source) {
        super(source);
    }

}
