/*
 * Gson serializer that writes a Joda DateTime as an ISO 8601 string with milliseconds and the zone
 * offset, keeping the value's own zone.
 */
package com.pelvemex.api.rest.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Writes {@link DateTime} values as ISO 8601 dates, the form that DateTimeJsonDeserializer reads.
 */
public class DateTimeJsonSerializer implements JsonSerializer<DateTime> {

    @Override
    public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(ISODateTimeFormat.dateTime().print(src));
    }
}
