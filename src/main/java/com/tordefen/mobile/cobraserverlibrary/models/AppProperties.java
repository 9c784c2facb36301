/*
 * Keeps application properties in a string-to-string map filled from a server reply, and reads
 * them back as strings, integers, doubles or dates. fill copies each code/value pair of the
 * reply's ApplicationProperty array into the map. The typed getters parse the stored string on
 * each call and return null or a caller default when the code is absent. Dates are written and
 * read through one shared formatter, so setDateValue and getDateProperty round-trip at second
 * precision.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppProperties implements Serializable {

    private static final long serialVersionUID = 1L;
    private HashMap<String,String> properties = new HashMap<String,String>(); 

    public AppProperties() {
    }

    /**
     * A reply whose array is missing or empty is rejected with error code -3000. A later pair with
     * the same code overwrites an earlier one, and a missing code or value is stored as an empty
     * string.
     */
    public void fill(JSONObject extResult) throws CobraNetworkException {
        JSONArray appPropertiesArray = extResult.optJSONArray("ApplicationProperty");
        if( (appPropertiesArray!=null) && (appPropertiesArray.length()>0) ) {
            for(int i=0;i<appPropertiesArray.length();i++){
                JSONObject currentAppProperty = appPropertiesArray.optJSONObject(i);
                String key = currentAppProperty.optString("code");
                String value = currentAppProperty.optString("value");
                setValue(key, value);
            }
        }
        else throw new CobraNetworkException(-3000, "bad reply format", null);
    } 
    /**
     * The pattern carries no zone, so formatting and parsing both use the default time zone.
     */
    public static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    
    public void setValue(String code, String val) {
        properties.put(code,val);
    }
    
    public void setDateValue(String code, Date d) {
        properties.put(code, dateFormatter.format(d));
    }
    
    public String getProperty(String code) {
        return properties.get(code);
    }
    
    public String getProperty(String code, String defval) {
    	String ret = properties.get(code);
    	if(ret==null) ret = defval;
        return ret;
    }
    
    /**
     * Parses in base 10 with no fallback: a stored non-numeric value makes Integer.parseInt throw
     * NumberFormatException instead of returning defval.
     */
    public int getIntProperty(String code, int defval) {
    	String ret = properties.get(code);
    	if(ret==null) return defval;
    	else
    		return Integer.parseInt(ret, 10);
    }
    
    public Integer getIntProperty(String code) {
    	String ret = properties.get(code);
    	if(ret==null) return null;
    	else
    		return Integer.valueOf(ret,10);
    }
    
    public Double getDoubleProperty(String code) {
    	String ret = properties.get(code);
    	if(ret==null) return null;
    	else
    		return Double.valueOf(ret);
    }
    
    /**
     * Returns null both when the code is absent and when the stored text does not match the
     * formatter's pattern.
     */
    public Date getDateProperty(String code) {
        String s = properties.get(code);
        if(s ==null) return null;
        try {
            return dateFormatter.parse(s);
        } catch (ParseException e) {
        return null;
        }
    }
    
}
