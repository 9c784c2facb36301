/*
 * Serializable set of phone numbers for one country: incoming, outgoing and data call numbers,
 * with a flag marking the default entry.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

public class PhoneNumber implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public boolean isDefault;
	public String inCallNumber;
	public String outCallNumber;
	public String dataCallNumber;
	public String country;
}
