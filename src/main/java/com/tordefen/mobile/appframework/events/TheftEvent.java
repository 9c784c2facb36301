/*
 * Marker event, with an optional source, that CobraApp handles as a theft signal.
 */
package com.tordefen.mobile.appframework.events;

public class TheftEvent extends AppEvent {

    public TheftEvent() {
    }

    public TheftEvent(Object source) {
        super(source);
    }
}
