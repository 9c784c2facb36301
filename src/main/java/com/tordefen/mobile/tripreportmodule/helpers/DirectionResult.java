/*
 * One directions result of the trip report: the parsed document (null when only the points were
 * cached), the helper that read it, and the route points.
 */
package com.tordefen.mobile.tripreportmodule.helpers;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.w3c.dom.Document;

public class DirectionResult {

    public Document doc;
    public GMapV2Direction md;
    public ArrayList<LatLng> directionPoints;

    public DirectionResult(Document doc, GMapV2Direction md, ArrayList<LatLng> directionPoints) {
        this.doc = doc;
        this.md = md;
        this.directionPoints = directionPoints;
    }
}
