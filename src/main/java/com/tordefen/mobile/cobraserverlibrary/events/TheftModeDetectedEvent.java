/*
 * Event for detected theft mode. It adds no data beyond NetworkEvent's source.
 */
package com.tordefen.mobile.cobraserverlibrary.events;

public class TheftModeDetectedEvent extends NetworkEvent {
    public TheftModeDetectedEvent(Object source) {
        super(source);
    }

    public TheftModeDetectedEvent() {

    }


}
