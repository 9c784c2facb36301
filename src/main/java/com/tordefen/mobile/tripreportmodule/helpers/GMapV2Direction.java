/*
 * Directions for the trip report. The car finder's GMapV2Direction already fetches a route from
 * the Google Directions web service as bytes and parses it; this class hands on to it and gives
 * the trip report the parsed Document and its points.
 */
package com.tordefen.mobile.tripreportmodule.helpers;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.w3c.dom.Document;

public class GMapV2Direction {

    private final com.tordefen.mobile.carfindermodule.helpers.GMapV2Direction md =
            new com.tordefen.mobile.carfindermodule.helpers.GMapV2Direction();

    /**
     * Returns null when the request or the parsing fails.
     */
    public Document getDocument(LatLng start, LatLng end, String mode) {
        return md.getDocFromBytes(md.getDocument(start, end, mode));
    }

    /**
     * The waypoints ("via:lat,lng") go into the same request as its waypoints parameter, which
     * follows the mode in the query string.
     */
    public Document getDocument(LatLng start, LatLng end, String mode, ArrayList<String> waypoints) throws UnsupportedEncodingException {
        return getDocument(start, end, mode + "&waypoints=" + URLEncoder.encode(TextUtils.join("|", waypoints), "UTF-8"));
    }

    public ArrayList<LatLng> getDirection(Document doc) {
        return md.getDirection(doc);
    }
}
