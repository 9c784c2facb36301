/*
 * Holds one notification entry for display: event type, message, priority, read and expanded
 * flags, timestamps, place and status text, an optional position with a map flag, and theft or
 * speed-alert details. Every field is public and mutable, and each constructor fills a larger
 * subset of them. A field a constructor does not take keeps the Java default of 0, false or null.
 * The two dates are the exception: they are stamped with the current time.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.util.Date;

public class NotificationListItem {
	// type of the event (allarme)
	public int eventType;
	// message
	public String msg;	
	// priority: a VMS with priority = 0 is a standard one
	public int priority;
	/**
	 * No constructor sets this, so every item starts collapsed (false).
	 */
	public boolean isExpanded;
	// read?
	public boolean isRead;
	// date of received event
	public Date eventDateTime;
	//GPS date
	public Date gpsDate;
	// place and status
	public String place;
	public String status;
	// position (and map)
	public LatLng position;
	/**
	 * Every constructor except the last one forces this to false.
	 */
	public boolean showMap;
	// reason (for theft VMS)
	public String reason;
	/**
	 * Only the last constructor fills theftReason; reason, contractId and code are left null by
	 * every constructor and must be assigned directly.
	 */
	public String theftReason;
	// contractId
	public String contractId;
	// code
	public String code;
	//speed alert
	public double speedAlert;
	
	
	public NotificationListItem() {
		super();
		this.eventType = 0;
		this.priority = 0;
		// Both dates default to the moment the object is built, not to any event or GPS time.
		this.eventDateTime = new Date();
		this.gpsDate = new Date();
		this.showMap = false;
	}
	public NotificationListItem(int eventType, String msg, int priority, boolean isRead) {
		super();
		this.eventType = eventType;
		this.msg = msg;
		this.priority = priority;
		this.isRead = isRead;
		
		this.eventDateTime = new Date();
		this.gpsDate = new Date();
		this.showMap = false;
	}
	
	public NotificationListItem(int eventType, String msg, int priority, boolean isRead, String place, String status) {
		super();
		this.eventType = eventType;
		this.msg = msg;
		this.priority = priority;
		this.isRead = isRead;
		this.place = place;
		this.status = status;
		
		this.eventDateTime = new Date();
		this.gpsDate = new Date();
		this.showMap = false;
	}
	
	public NotificationListItem(int eventType, String msg, int priority, boolean isRead, String place, String status, LatLng position) {
		super();
		this.eventType = eventType;
		this.msg = msg;
		this.priority = priority;
		this.isRead = isRead;
		this.place = place;
		this.status = status;
		this.position = position;
		
		this.eventDateTime = new Date();
		this.gpsDate = new Date();
		this.showMap = false;
	}
	
	/**
	 * The only constructor that accepts an event time, and the only one that sets showMap. gpsDate
	 * is still set to the current time.
	 */
	public NotificationListItem(int eventType, String msg, int priority, boolean isRead,
			Date eventDateTime, String place, String status, LatLng position, String theftReason, double speedAlert, boolean showMap) {
		super();
		this.eventType = eventType;
		this.msg = msg;
		this.priority = priority;
		this.isRead = isRead;
		this.eventDateTime = eventDateTime;
		this.place = place;
		this.status = status;
		this.position = position;
		this.showMap = showMap;
		this.theftReason = theftReason;
		this.speedAlert = speedAlert;
		
		this.gpsDate = new Date();
	}
	
}
