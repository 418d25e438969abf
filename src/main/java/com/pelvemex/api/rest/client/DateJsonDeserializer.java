/*
 * Gson deserializer for Date. A numeric JSON primitive is read as milliseconds since the epoch.
 * Any other value is read as text and parsed with Joda's ISO parser, which accepts a date alone or
 * a date-time with an optional offset.
 */
package com.pelvemex.api.rest.client;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

import org.joda.time.format.ISODateTimeFormat;

/**
 * Reads {@link Date} values written as ISO 8601 dates, or as milliseconds since the epoch.
 */
public class DateJsonDeserializer implements JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) {
            return new Date(json.getAsLong());
        }
        try {
            return ISODateTimeFormat.dateTimeParser().parseDateTime(json.getAsString()).toDate();
        } catch (IllegalArgumentException e) {
            // Joda's IllegalArgumentException for unparseable text is rethrown as Gson's
            // JsonParseException, with the offending text in the message.
            throw new JsonParseException("Not an ISO 8601 date: " + json.getAsString(), e);
        }
    }
}
