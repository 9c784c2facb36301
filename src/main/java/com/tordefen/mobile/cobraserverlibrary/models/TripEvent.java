/*
 * Mutable track point that holds a position, its index in the track and a distance value, all set
 * through the setters.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

/** One track point of a trip: its position, its index in the track, and a distance used in sorting. */
public class TripEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private double latitude;
    private double longitude;
    private int tripIndex;
    private double distance;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getTripIndex() {
        return tripIndex;
    }

    public void setTripIndex(int tripIndex) {
        this.tripIndex = tripIndex;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * Compares latitude and longitude by exact double equality and requires the same index;
     * distance is ignored, so points with different distances still match, and null never matches.
     */
    public boolean isSameTo(TripEvent other) {
        return other != null && latitude == other.latitude && longitude == other.longitude
                && tripIndex == other.tripIndex;
    }
}
