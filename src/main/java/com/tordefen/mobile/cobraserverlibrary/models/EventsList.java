/*
 * Gson wrapper whose JSON key event maps to a list of Event; the list starts empty rather than
 * null.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class EventsList implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("event")
    public ArrayList<Event> events = new ArrayList<Event>();
    
}
