/*
 * Wraps a list of Package entries so the list can be serialized as one object.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PackageList implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Gson reads and writes this list under the JSON key "package" rather than the field name.
	 */
	@SerializedName(value="package")
	public ArrayList<Package> packages;

}
