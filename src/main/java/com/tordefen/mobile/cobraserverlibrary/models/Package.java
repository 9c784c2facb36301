/*
 * Serializable record of one package: its code plus activation and expiration dates, all public
 * and null until assigned.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;
import java.util.Date;

public class Package implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String code;
	public Date activationDate;
	public Date expirationDate;
}
