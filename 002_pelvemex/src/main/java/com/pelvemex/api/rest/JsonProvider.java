package com.pelvemex.api.rest;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.inject.Singleton;
import com.pelvemex.api.rest.client.DateJsonDeserializer;
import com.pelvemex.api.rest.client.DateTimeJsonDeserializer;
import com.pelvemex.api.rest.client.JsonTypedBeanDeserializer;
import com.pelvemex.api.rest.util.DateTimeJsonSerializer;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Reads and writes the API's JSON bodies with Gson. Dates travel as ISO 8601 text, and beans keep
 * their typeId so that a client rebuilds the same classes. A String is taken to be JSON already.
 */
@Provider
@Singleton
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class JsonProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

    private final Gson gson;
    /** Reads transient fields too: a request's passwords are transient, so that they are never written. */
    private final Gson requestGson;

    public JsonProvider() {
        GsonBuilder builder = new GsonBuilder()
                // as in the XML, a Java exception held by a bean (PelvemexError's cause) is neither sent nor read
                .setExclusionStrategies(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes f) {
                        return Throwable.class.isAssignableFrom(f.getDeclaredClass());
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                })
                .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (src, type, ctx) ->
                        new JsonPrimitive(ISODateTimeFormat.dateTime().print(new DateTime(src))))
                .registerTypeAdapter(Date.class, new DateJsonDeserializer())
                .registerTypeAdapter(DateTime.class, new DateTimeJsonSerializer())
                .registerTypeAdapter(DateTime.class, new DateTimeJsonDeserializer())
                .registerTypeAdapterFactory(new RuntimeClassAdapterFactory())
                .registerTypeAdapter(PelvemexObject.class, new JsonTypedBeanDeserializer<PelvemexObject>());
        gson = builder.create();
        requestGson = builder.excludeFieldsWithModifiers(Modifier.STATIC).create();
    }

    /**
     * Writes a bean with its own class's fields where it is held under a base class that Gson does
     * not take the runtime class for (the items of a Page, List<? extends PelvemexObject>).
     */
    private static class RuntimeClassAdapterFactory implements TypeAdapterFactory {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(final Gson g, TypeToken<T> type) {
            if (!PelvemexObject.class.isAssignableFrom(type.getRawType())) {
                return null;
            }
            final Class<? super T> declared = type.getRawType();
            final TypeAdapter<T> delegate = g.getDelegateAdapter(this, type);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    if (value == null || value.getClass() == declared) {
                        delegate.write(out, value);
                    } else {
                        ((TypeAdapter<Object>) g.getAdapter(value.getClass())).write(out, value);
                    }
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    return delegate.read(in);
                }
            };
        }
    }

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return isJson(mediaType);
    }

    @Override
    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
        Reader reader = new InputStreamReader(entityStream, StandardCharsets.UTF_8);
        if (String.class.equals(type)) {
            return IOUtils.toString(reader);
        }
        try {
            return requestGson.fromJson(reader, genericType != null ? genericType : type);
        } catch (JsonSyntaxException e) {
            throw new WebApplicationException(e, Response.Status.BAD_REQUEST);
        }
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return isJson(mediaType);
    }

    @Override
    public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return -1;
    }

    @Override
    public void writeTo(Object o, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
        Writer writer = new OutputStreamWriter(entityStream, StandardCharsets.UTF_8);
        if (o instanceof String) {
            writer.write((String) o);
        } else if (o == null || genericType == null || genericType instanceof Class) {
            // a declared class may be a base of the bean's own class
            gson.toJson(o, writer);
        } else {
            gson.toJson(o, genericType, writer);
        }
        writer.flush();
    }

    private static boolean isJson(MediaType mediaType) {
        return mediaType == null || (mediaType.getSubtype() != null && mediaType.getSubtype().endsWith("json"));
    }
}
