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
		DateTimeFormatter fmt = ISODateTimeFormat.dateTimeParser();
		// Accepts any ISO 8601 date or date-time form. Input that cannot be parsed is
		// reported as JsonParseException.
		try {
			return fmt.parseDateTime(json.getAsString());
		} catch (IllegalArgumentException e) {
			throw new JsonParseException(e);
		}
	}
}
