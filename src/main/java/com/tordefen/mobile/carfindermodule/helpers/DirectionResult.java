/*
 * Holds one directions response in serializable form: the raw XML bytes, the parser object that
 * reads them, and the route points copied into plain latitude/longitude pairs. The DOM is
 * transient, so getDoc rebuilds it from the bytes on first use, including after deserialization.
 */
package com.tordefen.mobile.carfindermodule.helpers;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class DirectionResult implements Serializable {

	private static final long serialVersionUID = -1061213237603419353L;
	private byte[] docBytes;
	public GMapV2Direction md;
	public ArrayList<SerializableLatLng> directionPoints;
    public int currentDirectionsIndex = -1;

	public static class SerializableLatLng implements Serializable {

		private static final long serialVersionUID = 6842162083446853001L;
		public double latitude;
		public double longitude;

		public SerializableLatLng(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}

	public DirectionResult() {
	}

	public DirectionResult(byte[] docBytes, GMapV2Direction md, ArrayList<LatLng> dp) {
		this.md = md;
		this.docBytes = docBytes;
		// Copies each point in order, so directionPoints matches dp in size and order; dp must not
		// be null.
		directionPoints = new ArrayList<SerializableLatLng>();
		for (LatLng llg : dp) {
			directionPoints.add(new SerializableLatLng(llg.latitude, llg.longitude));
		}
	}

	private transient Document doc;

	public Document getDoc() {
		// If parsing fails, including null docBytes from the no-argument constructor, doc stays
		// null and the next call parses again.
		if (doc == null) {
			try {
				final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				final DocumentBuilder builder = factory.newDocumentBuilder();
				doc = builder.parse(new ByteArrayInputStream(docBytes));
			} catch (Exception e) {

			}
		}
		return doc;
	}
	
}
