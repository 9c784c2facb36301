/*
 * Describes a geofence in one of two shapes: a rectangle given by north-west and south-east
 * corners, or a named circle given by a center, a radius and a map zoom level. The center
 * accessors convert to and from the maps LatLng type. equals compares by name when both sides have
 * one, and otherwise by all six coordinates within a tolerance.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.Date;

public class GeoFence implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    public GeoFence() { }
    
    /**
     * Sets only the corners; the center stays 0, 0 and radius keeps its 5000 default.
     */
    public GeoFence(double aLatitude1, double aLongitude1, double aLatitude2, double aLongitude2) {
        nwLatitude = aLatitude1;
        nwLongitude = aLongitude1;
        seLatitude = aLatitude2;
        seLongitude = aLongitude2;
    }
    
	public GeoFence(String name, double latitude, double longitude, double radius, float zoomLevel)
	{
		this.name = name;
		centerLat = latitude;
		centerLng = longitude;
		this.radius = radius;
		mapZoomLevel = zoomLevel;
	}
	
	/**
	 * Sets only the center; name stays null, so equals falls back to comparing coordinates.
	 */
	public GeoFence(double latitude, double longitude) {
		centerLat = latitude;
		centerLng = longitude;
	}
	
	public void setCenter(LatLng pos) {
		centerLat = pos.latitude;
		centerLng = pos.longitude;
	}
	
	public LatLng getCenterPosition() {
		return new LatLng(centerLat, centerLng);
	}
	
    
	public int id;
	public double radius = 5000;
	public float mapZoomLevel = 11.722f;
	public double nwLatitude = 0, nwLongitude = 0, seLatitude = 0, seLongitude = 0;
	public Date updateDate = new Date();
	/**
	 * Starts at ALERT_TYPE_BOTH, one of the three string constants declared at the end of the
	 * class.
	 */
	public String alertType = GeoFence.ALERT_TYPE_BOTH;
	public long duration;
	public double centerLat, centerLng;

	public boolean selected = false;

	public String name;

    @Override
    public boolean equals(Object o)
    {
    	if (this == o)
    		return true;
    	if (o == null)
    		return false;
    	if (getClass() != o.getClass())
    		return false;
    	GeoFence otherGF = (GeoFence) o;

    	// When both names are set, they alone decide, even if the coordinates differ. Otherwise
    	// each of the six coordinates must lie within 0.001 of the other fence's; for example,
    	// corner latitudes 45.1000 and 45.1008 pass, but 45.1000 and 45.1020 do not.
    	if (name != null && otherGF.name != null)
    		return name.equals(otherGF.name);
		if (Math.abs(nwLatitude - otherGF.nwLatitude) <= 0.001) 
			if (Math.abs(nwLongitude - otherGF.nwLongitude) <= 0.001)
				if (Math.abs(seLatitude - otherGF.seLatitude) <= 0.001)
		    		if (Math.abs(seLongitude - otherGF.seLongitude) <= 0.001)
		    			if (Math.abs(centerLat - otherGF.centerLat) <= 0.001 && Math.abs(centerLng - otherGF.centerLng) <= 0.001)
		    				return true;
    	return false;
    }
    
    @Override
    public int hashCode() {
    	// equals matches two named fences by name alone and unnamed ones only within a
    	// tolerance, so the hash is taken from the name alone.
        return (name == null) ? 0 : name.hashCode();
    }
    
    /**
     * Prints UNNAMED for a fence without a name.
     */
    public String toString() {
    	if (name == null) return "UNNAMED";
    	return name;
    }
    
    public static final String ALERT_TYPE_IN = "INPUT";
    public static final String ALERT_TYPE_OUT = "OUTPUT";
    public static final String ALERT_TYPE_BOTH = "BOTH";
    

}
