/*
 * Base event type holding the object that raised it and an optional exception; subclasses pass
 * through these constructors, and the fields are public, so listeners can read or change them
 * directly.
 */
package com.tordefen.mobile.appframework.events;

public class AppEvent {

    public Object source;
    public Exception error;

    public AppEvent() {
    }

    public AppEvent(Object source) {
        this.source = source;
    }

    public AppEvent(Object source, Exception error) {
        this.source = source;
        this.error = error;
    }

    public AppEvent(Exception error) {
        this.error = error;
    }

    public Object getSource() {
        return source;
    }

    public void setSource(Object source) {
        this.source = source;
    }

    public Exception getError() {
        return error;
    }

    public void setError(Exception error) {
        this.error = error;
    }
}
