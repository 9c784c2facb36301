/*
 * Serializable event record mapped by Gson. The annotations bind the GPS fields to the JSON keys
 * GPSLatitude, GPSLongitude, GPSSpeed, GPSDate and GPSDirection.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class Event implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public String id;
    @SerializedName("GPSLatitude")
    public double gpsLatitude;
    @SerializedName("GPSLongitude")
    public double gpsLongitude;
    public Date creationDate;
    public String reason;
    @SerializedName("GPSSpeed")
    public String gpsSpeed;
    public double alertSpeed = 0;
    /**
     * Boxed, so an absent vehicle speed stays null, unlike alertSpeed, which defaults to 0.
     */
    public Double vehicleSpeed = null;
    @SerializedName("GPSDate")
    public Date gpsDate;
    @SerializedName("GPSDirection")
    public String gpsDirection;
    public String type;
    public String theftReason;
    public String theftId;
    public boolean alreadyRead;
    public boolean showMap;
    
    public PropertyGroupList propertyList;
}
