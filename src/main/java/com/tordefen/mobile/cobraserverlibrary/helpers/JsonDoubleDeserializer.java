/*
 * Gson deserializer for Double. The string "null", in any case, gives null. Other text goes to
 * Double.valueOf, which throws NumberFormatException for non-numeric input.
 */
package com.tordefen.mobile.cobraserverlibrary.helpers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class JsonDoubleDeserializer implements JsonDeserializer<Double>{

	@Override
	public Double deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		String s = json.getAsString();
		if(s == null || s.equalsIgnoreCase("null"))
			return null;
		
		return Double.valueOf(s); 
	}

}
