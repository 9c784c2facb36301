/*
 * Gson deserializer for dates in "yyyy-MM-dd'T'HH:mm:ss" form. Each instance owns a formatter
 * whose zone is fixed once in the constructor.
 */
package com.tordefen.mobile.cobraserverlibrary.helpers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class JsonDateDeserializer implements JsonDeserializer<Date>{

	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	public JsonDateDeserializer() {
		df.setTimeZone(TimeZone.getTimeZone("X"));
	}


	@Override
	public Date deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {

		String s = json.getAsString();
		
		try {
			return df.parse(s);
		} catch (ParseException e) {
			// A bad value yields a null Date instead of a JsonParseException, so the field stays
			// empty and the rest of the document still parses.
			return null;
		}
	}

}
