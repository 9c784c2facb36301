/*
 * Holds a list of Property entries, which Gson serializes under the key "property", with helpers
 * to append one and to look one up by index or by key. The list may be null until the first add or
 * until deserialization fills it. Both lookups therefore treat a null list as empty and return
 * null instead of throwing.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PropertyList implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@SerializedName(value="property")
	public ArrayList<Property> properties;

	/**
	 * Creates the list lazily, so adding works on a freshly built or deserialized object that has
	 * no properties yet.
	 */
	public void addProperty(Property property) {
		if (properties == null) {
			properties = new ArrayList<Property>();			
		}
		properties.add(property);		
	}
	
	public Property getProperty(int i) {
		// An index at or past the end returns null instead of throwing; i must not be negative,
		// since ArrayList.get throws for it.
		if (properties != null && properties.size() > i) {
			return properties.get(i);
		}
		
		return null;
	}
	
	public Property getProperty(String key) {
		if (properties != null && !properties.isEmpty()) {
			// Linear scan in list order: when keys are duplicated, the first match is returned and
			// later ones are unreachable by key.
			for (Property property : properties) 
			{
				if(property.key.equals(key)) 
				{					
					return property;
				}
			}				
		} 
		return null;
	}
}
