/*
 * Serializable settings for one property group identified by its code: a refresh delay, an allowed
 * refresh count and a validity period, each an int that is 0 until set.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

public class PropertyGroup implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public String code;
	public int refreshDelay;
	public int numberAllowedRefresh;
	public int validityPeriod;
}
