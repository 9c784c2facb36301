/*
 * Holds one GPS fix: coordinates, speed, direction, date and an optional address. It is built
 * either from a reply holding a property array, which fill walks entry by entry, or from a
 * last-position reply through the static factory. Contract also sets its fields directly from
 * device data.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import com.tordefen.mobile.cobraserverlibrary.Utils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class GPSPositionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public GPSPositionInfo() { }
    
    public GPSPositionInfo(double latitude, double longitude, Date gpsDate) {
        super();
        this.latitude = latitude;
        this.longitude = longitude;
        this.gpsDate = gpsDate;
    }

    public GPSPositionInfo(JSONObject json) {
        fill(json);
    }

    /**
     * Returns with every field untouched when there is no property array. An entry with a key sets
     * the field whose name matches it, ignoring case. An entry without a key but with an address
     * replaces the address.
     */
    public void fill(JSONObject json) {
    	JSONArray properties = json.optJSONArray("property");
    	if (properties == null) {
    		return;
    	}
    	for(int j=0;j<properties.length();j++){
	    	JSONObject property =properties.optJSONObject(j); 
			if(property.has("key")){
				String key = property.optString("key");
				// A missing value parses as 0, but a present non-numeric value makes
				// Double.parseDouble throw NumberFormatException out of fill.
				String value = property.optString("value","0");
				String updateDate = property.optString("updateDate");
				if("GPSLatitude".equalsIgnoreCase(key)){
					latitude= Double.parseDouble(value);
				}
				else if("GPSLongitude".equalsIgnoreCase(key)){
					longitude= Double.parseDouble(value);
				}
				else if("GPSSpeed".equalsIgnoreCase(key)){
					speed= Double.parseDouble(value);
				}
				else if("GPSDirection".equalsIgnoreCase(key)){
					direction= Double.parseDouble(value);
				}
			    else if("D_GPS_DATE".equalsIgnoreCase(key)) {
			    	try {
						gpsDate = Utils.dateFormatter.parse(updateDate);
					} catch (Exception e) {
					}
			    }
			}
			else if(property.has("address")){
	    		JSONObject addressJson = property.optJSONObject("address");
	    		address = new GPSAddress();
	    		address.fill(addressJson);
			}
    	}
    }
    
    public static GPSPositionInfo newInstanceFromLastPositionResponse(JSONObject json) {
    	GPSPositionInfo ret = new GPSPositionInfo();
    	// Missing coordinates and heading default to 0, and speed is not set here.
    	ret.latitude = json.optDouble("latitude",0);
    	ret.longitude = json.optDouble("longitude",0);
    	ret.direction = json.optDouble("heading",0);
    	try {
            // When systemDate is missing, the current time's text is parsed instead; any parse
            // failure sets gpsDate to the current time.
            ret.gpsDate = Utils.parseFullStringDate(json.optString("systemDate",new Date().toString()));
        } catch (Exception e) {
        	ret.gpsDate = new Date();
        }
    	return ret;
    }
    
    public double latitude;
    public double longitude;
    public double speed;
    public double direction;
    /**
     * Starts at construction time, so a fill without a date entry keeps that value.
     */
    public Date gpsDate = new Date();
    public GPSAddress address;

}
