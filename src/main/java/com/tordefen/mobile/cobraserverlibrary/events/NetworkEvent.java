/*
 * Base class for library events, holding the object that raised them. The no-argument constructor
 * leaves source null.
 */
package com.tordefen.mobile.cobraserverlibrary.events;

public class NetworkEvent {

    private Object source;

    public NetworkEvent(Object source) {
        this.source = source;
    }

    public NetworkEvent() {
    }

    public Object getSource() {
        return source;
    }

    public void setSource(Object source) {
        this.source = source;
    }
}
