/*
 * Checked exception that carries only a message and adds no fields.
 */
package com.tordefen.mobile.carfindermodule.helpers;

public class OBDException extends Exception {

	public OBDException(String message) {
		super(message);
	}

}
