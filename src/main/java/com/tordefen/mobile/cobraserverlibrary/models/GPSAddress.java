/*
 * Serializable postal address. fill copies seven string fields from a JSON object, and optString
 * turns any missing key into an empty string.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

import org.json.JSONObject;

public class GPSAddress implements Serializable {

    private static final long serialVersionUID = 1L;

    public void fill(JSONObject addressJson) {
        zip = addressJson.optString("zip");
        city = addressJson.optString("city");
        street = addressJson.optString("street");
        country = addressJson.optString("country");
        number = addressJson.optString("number");
        county = addressJson.optString("county");
        state = addressJson.optString("state");
    }
    
    public String zip;
    public String city;
    public String street;
    public String country;
    public String number;
    public String county;
    public String state;
}
