/*
 * Fetches a route from the Google Directions web service as raw XML bytes and reads values out of
 * the parsed response. getDocument builds the request from two points, a travel mode and the app
 * language, and returns the body bytes, or null on any failure. getDocFromBytes turns those bytes
 * into a DOM Document. Each of the other public methods searches that Document by tag name on its
 * own, so they share no state and can be called in any order. getDirection walks every step to
 * build the full point list, using getNodeIndex to find named children and decodePoly to expand
 * each step's encoded points.
 */
package com.tordefen.mobile.carfindermodule.helpers;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.shared.logger.Logger;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GMapV2Direction implements Serializable {

	private static final long serialVersionUID = -1960650975739886349L;
	public static final String MODE_WALKING = "walking";
	public static final String MODE_DRIVING = "driving";

	/**
	 * Coordinates are joined with Java's default double formatting, e.g. 45.5 and 9.25 give
	 * origin=45.5,9.25; mode is inserted as given, normally MODE_WALKING or MODE_DRIVING.
	 */
	public byte[] getDocument(LatLng start, LatLng end, String mode) {
		double sLat = start.latitude;
		double sLng = start.longitude;
		double eLat = end.latitude;
		double eLng = end.longitude;
		String path = "https://maps.googleapis.com/maps/api/directions/xml?origin=" + sLat + "," + sLng + "&destination=" + eLat + "," + eLng + "&sensor=false&units=metric&mode=" + mode + "&language=" + Prefs.getAppPrefs().getAppLanguage();
		// the API key is appended after logging so it does not end up in the logs
		Logger.debug("call", path);
		path += "&key=" + CobraAppLib_.getInstance_(null).getMetaData("com.google.android.geo.API_KEY");
		byte[] buf = null;
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpContext localContext = new BasicHttpContext();
			// All parameters travel in the query string; the POST carries no body.
			HttpPost httppost = new HttpPost(path);
			HttpResponse response = httpClient.execute(httppost, localContext);
			InputStream in = response.getEntity().getContent();
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			byte[] buffer = new byte[8192]; 
			int bytesRead = -1; 
			
			// Copies the body in 8 KB chunks until read reports end of stream with -1.
			do {
			     bytesRead = in.read(buffer);
			     if (bytesRead > 0) {
			          baos.write(buffer, 0, bytesRead);
			     }
			} while (bytesRead > 0); 
			
			// Only reached when the whole body was read; any exception leaves buf null, so callers
			// must check for null before parsing.
			buf = baos.toByteArray();
		} catch (Exception e) {

		} finally {
			// Shutting down the connection manager also closes the response stream's connection.
			httpClient.getConnectionManager().shutdown();
		}
		return buf;
	}

	/**
	 * Index i counts step elements across the whole document, so it must lie between 0 and
	 * getStepCount minus 1; a document with no steps gives null.
	 */
	public LatLng getStepLocation(Document doc, int i) {
		final NodeList nl1 = doc.getElementsByTagName("step");
		if(nl1.getLength() == 0)
			return null;
		final Node node1 = nl1.item(i);
		final NodeList nlStartLocation = ((Element)node1).getElementsByTagName("start_location");
		final Element el = (Element)nlStartLocation.item(0);
		final String latitude = el.getElementsByTagName("lat").item(0).getTextContent().trim();
		final String longitude = el.getElementsByTagName("lng").item(0).getTextContent().trim();
		return new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude)); 
	}
	
	/**
	 * Counts every step element anywhere in the document, not just those of one leg.
	 */
	public int getStepCount(Document doc) {
		final NodeList nl1 = doc.getElementsByTagName("step");
		return nl1.getLength();
	}
	
	/**
	 * Returns the instruction text as stored, only trimmed, so any markup in it is left for the
	 * caller to handle.
	 */
	public String getDirectionStep(Document doc, int i) {
		final NodeList nl1 = doc.getElementsByTagName("step");
		if(nl1.getLength() == 0)
			return null;
		final Node node1 = nl1.item(i);
		final NodeList nlInstruction = ((Element)node1).getElementsByTagName("html_instructions");
		final Element el = (Element)nlInstruction.item(0);
		return el.getTextContent().trim().trim();
	}

	public String getDurationText(Document doc) {
		final NodeList nl1 = doc.getElementsByTagName("duration");
		if(nl1.getLength() == 0)
			return null;
		// Picks the last duration element in document order rather than the first, so when
		// per-step and overall durations both exist the value comes from whichever appears last.
		final Node node1 = nl1.item(nl1.getLength() - 1);
		// Children are matched by name because getChildNodes also returns whitespace text nodes,
		// so the text element is not at a fixed index.
		final NodeList nl2 = node1.getChildNodes();
		final Node node2 = nl2.item(getNodeIndex(nl2, "text"));
		Logger.info("DurationText", node2.getTextContent());
		return node2.getTextContent();
	}

	/**
	 * Returns 0 when no duration exists, so 0 cannot tell an absent value from a zero one; the
	 * value text must be a plain integer or parseInt throws.
	 */
	public int getDurationValue(Document doc) {
		final NodeList nl1 = doc.getElementsByTagName("duration");
		if(nl1.getLength() == 0)
			return 0;
		final Node node1 = nl1.item(nl1.getLength() - 1);
		final NodeList nl2 = node1.getChildNodes();
		final Node node2 = nl2.item(getNodeIndex(nl2, "value"));
		Logger.info("DurationValue", node2.getTextContent());
		return Integer.parseInt(node2.getTextContent());
	}

	public String getDistanceText(Document doc) {
		final NodeList nl1 = doc.getElementsByTagName("distance");
		if(nl1.getLength() == 0)
			return null;
		final Node node1 = nl1.item(nl1.getLength() - 1);
		final NodeList nl2 = node1.getChildNodes();
		final Node node2 = nl2.item(getNodeIndex(nl2, "text"));
		Logger.info("DistanceText", node2.getTextContent());
		return node2.getTextContent();
	}

	/**
	 * Same lookup as getDurationValue: last distance element, 0 when none, and parseInt throws on
	 * non-integer text.
	 */
	public int getDistanceValue(Document doc) {
		final NodeList nl1 = doc.getElementsByTagName("distance");
		if(nl1.getLength() == 0)
			return 0;
		final Node node1 = nl1.item(nl1.getLength() - 1);
		final NodeList nl2 = node1.getChildNodes();
		final Node node2 = nl2.item(getNodeIndex(nl2, "value"));
		Logger.info("DistanceValue", node2.getTextContent());
		return Integer.parseInt(node2.getTextContent());
	}

	/**
	 * Uses the first start_address only, so with several legs the first leg's address is returned.
	 */
	public String getStartAddress(Document doc) {
		final NodeList nl1 = doc.getElementsByTagName("start_address");
		if(nl1.getLength() == 0)
			return null;
		final Node node1 = nl1.item(0);
		Logger.info("StartAddress", node1.getTextContent());
		return node1.getTextContent();
	}

	public String getEndAddress(Document doc) {
		final NodeList nl1 = doc.getElementsByTagName("end_address");
		if(nl1.getLength() == 0)
			return null;
		final Node node1 = nl1.item(0);
		Logger.info("StartAddress", node1.getTextContent());
		return node1.getTextContent();
	}

	public String getCopyRights(Document doc) {
		final NodeList nl1 = doc.getElementsByTagName("copyrights");
		if(nl1.getLength() == 0)
			return null;
		final Node node1 = nl1.item(0);
		Logger.info("CopyRights", node1.getTextContent());
		return node1.getTextContent();
	}
	
	/**
	 * Same parsing as DirectionResult.getDoc but without caching; returns null on any failure,
	 * including null input.
	 */
	public Document getDocFromBytes(byte[] docBytes) {
		Document doc = null;
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			final DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(new ByteArrayInputStream(docBytes));
		} catch (Exception e) {

		}
		return doc;
	}
	
	/**
	 * For each step, adds the start point, then the decoded polyline points, then the end point,
	 * so two steps whose polylines hold 3 points each yield 2 × (1 + 3 + 1) = 10 points; nothing
	 * removes repeated points.
	 */
	public ArrayList<LatLng> getDirection(Document doc) {
		final ArrayList<LatLng> listGeopoints = new ArrayList<LatLng>();
		final NodeList nl1 = doc.getElementsByTagName("step");
		if(nl1.getLength() > 0) {
			for (int i = 0; i < nl1.getLength(); i++) {
				final Node node1 = nl1.item(i);
				final NodeList nl2 = node1.getChildNodes();

				// Expects start_location, polyline and end_location as direct children of each
				// step; if one is absent getNodeIndex gives -1, item returns null and the call
				// throws a NullPointerException.
				Node locationNode = nl2.item(getNodeIndex(nl2, "start_location"));
				final NodeList nl3 = locationNode.getChildNodes();
				Node latNode = nl3.item(getNodeIndex(nl3, "lat"));
				final double lat = Double.parseDouble(latNode.getTextContent());
				Node lngNode = nl3.item(getNodeIndex(nl3, "lng"));
				final double lng = Double.parseDouble(lngNode.getTextContent());
				listGeopoints.add(new LatLng(lat, lng));

				locationNode = nl2.item(getNodeIndex(nl2, "polyline"));
				final NodeList nl4 = locationNode.getChildNodes();
				latNode = nl4.item(getNodeIndex(nl4, "points"));
				final ArrayList<LatLng> arr = decodePoly(latNode.getTextContent());
				for (int j = 0; j < arr.size(); j++) {
					listGeopoints.add(new LatLng(arr.get(j).latitude, arr.get(j).longitude));
				}

				locationNode = nl2.item(getNodeIndex(nl2, "end_location"));
				final NodeList nl5 = locationNode.getChildNodes();
				latNode = nl5.item(getNodeIndex(nl5, "lat"));
				final double lat2 = Double.parseDouble(latNode.getTextContent());
				lngNode = nl5.item(getNodeIndex(nl5, "lng"));
				final double lng2 = Double.parseDouble(lngNode.getTextContent());
				listGeopoints.add(new LatLng(lat2, lng2));
			}
		}

		return listGeopoints;
	}

	/**
	 * Linear scan that returns the first child whose node name matches exactly, or -1 if none
	 * does.
	 */
	private int getNodeIndex(NodeList nl, String nodename) {
		for(int i = 0 ; i < nl.getLength() ; i++) {
			if(nl.item(i).getNodeName().equals(nodename)) {
				return i;
			}
		}
		return -1;
	}

	// Decodes a Google encoded polyline string into a list of points
	private ArrayList<LatLng> decodePoly(String encoded) {

		final ArrayList<LatLng> poly = new ArrayList<LatLng>();
		int index = 0;
		final int len = encoded.length();
		int lat = 0, lng = 0;

		// Each pass reads one latitude value and then one longitude value, so the input must hold
		// them in pairs or charAt throws StringIndexOutOfBoundsException.
		while (index < len) {
			int b;
			int shift = 0;
			int result = 0;
			do {
				// Each character minus 63 gives a 6-bit group: the low 5 bits are data, added
				// least significant first, and bit 0x20 says another group follows; '?' (63) gives
				// 0 and ends the value at 0.
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			// The lowest bit carries the sign: result 3 gives ~1, which is -2, and result 4 gives
			// 2.
			final int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
			// Values are deltas, so each point builds on the previous one and the first point is
			// measured from 0.
			lat += dlat;

			shift = 0;
			result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			final int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
			lng += dlng;

			// Coordinates are held as integers in units of 1e-5 degrees, e.g. 4550000 becomes
			// 45.5.
			final LatLng p = new LatLng((((double) lat / 1E5)), (((double) lng / 1E5)));
			poly.add(p);
		}
		return poly;
	}
}
