/*
 * Serializable server command carrying an id, a data string, a creation date and a validity period
 * in seconds, and able to tell whether that period has run out. isExpired adds the validity to the
 * creation time and compares the result against Utils.realDate(). creationDate must therefore be
 * set before isExpired is called, because Calendar.setTime throws on null. equals and hashCode
 * both use all four fields, which keeps the two consistent for hash-based collections.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import com.tordefen.mobile.cobraserverlibrary.Utils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ServerCommand implements Serializable {

	private static final long serialVersionUID = 1L;
    private String id;
    private String data;
    private Date creationDate;
    /**
     * Added to creationDate as a number of seconds by isExpired; with 0, the command counts as
     * expired once the current time is past creationDate.
     */
    private int validityPeriod;
    
    public boolean isExpired() {
    	Calendar now = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
    	// The zones of the two calendars don't affect the result, because before compares absolute
    	// instants.
    	now.setTime(Utils.realDate());
		Calendar scheduled = new GregorianCalendar();
		scheduled.setTime(creationDate);
    	
		// Example: a command created at 10:00:00 with validityPeriod 300 has a deadline of
		// 10:05:00. It is expired only once the current time is strictly after that deadline, so
		// at exactly 10:05:00 it is still valid.
		scheduled.add(Calendar.SECOND, validityPeriod);
		if(scheduled.before(now)) {
			return true;
		}
		return false;
    }

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the data
	 */
	public String getData() {
		return data;
	}

	/**
	 * @param data the data to set
	 */
	public void setData(String data) {
		this.data = data;
	}

	/**
	 * @return the creationDate
	 */
	public Date getCreationDate() {
		return creationDate;
	}

	/**
	 * @param creationDate the creationDate to set
	 */
	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	/**
	 * @return the validityPeriod
	 */
	public int getValidityPeriod() {
		return validityPeriod;
	}

	/**
	 * @param validityPeriod the validityPeriod to set
	 */
	public void setValidityPeriod(int validityPeriod) {
		this.validityPeriod = validityPeriod;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((creationDate == null) ? 0 : creationDate.hashCode());
		result = prime * result + ((data == null) ? 0 : data.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + validityPeriod;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Dates match only when their millisecond instants are equal, per Date.equals.
		ServerCommand other = (ServerCommand) obj;
		if (creationDate == null) {
			if (other.creationDate != null)
				return false;
		} else if (!creationDate.equals(other.creationDate))
			return false;
		if (data == null) {
			if (other.data != null)
				return false;
		} else if (!data.equals(other.data))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (validityPeriod != other.validityPeriod)
			return false;
		return true;
	}
	
	
}
