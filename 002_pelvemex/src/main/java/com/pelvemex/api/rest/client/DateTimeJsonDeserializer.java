/*
 * Turns a JSON string into a Joda DateTime by parsing it with the ISO 8601 date-time formatter, so
 * Gson can use it as a type adapter.
 */
package com.pelvemex.api.rest.client;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Used to deserialize {@link DateTime} values from ISO 8601 standard dates.
 */
public class DateTimeJsonDeserializer implements JsonDeserializer<DateTime> {

	@Override
	public DateTime deserialize(JsonElement json, Type type, JsonDeserializationContext context)
			throws JsonParseException {
		// The text must match yyyy-MM-dd'T'HH:mm:ss.SSSZZ. Other text makes parseDateTime throw
		// IllegalArgumentException.
		DateTimeFormatter fmt = ISODateTimeFormat.dateTime();
		return fmt.parseDateTime(json.getAsString());
	}
}
