/*
 * Holds a position as two plain doubles so it can be serialized, and builds a new Maps SDK LatLng
 * from them on each getLatLng call.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

/** A serializable position, convertible to the Maps SDK's LatLng. */
public class LatLng implements Serializable {

    private static final long serialVersionUID = 1L;

    public double latitude;
    public double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public com.google.android.gms.maps.model.LatLng getLatLng() {
        return new com.google.android.gms.maps.model.LatLng(latitude, longitude);
    }
}
