/*
 * Acts as the JAX-RS reader and writer for JSON bodies with two separate engines: writeTo goes
 * through a Jackson ObjectMapper and readFrom through Gson. The constructor configures both once:
 * the mapper consults JAXB annotations before Jackson's own, writes dates as formatted text, skips
 * null properties and leaves the output stream open, while Gson gets custom date and bean
 * deserializers. A String body passes through unchanged in both directions, and malformed JSON on
 * input becomes a 400 response. Both directions accept a media type when it is absent or its
 * subtype ends in json.
 */
package com.pelvemex.api.rest;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Singleton;
import com.pelvemex.api.rest.client.DateJsonDeserializer;
import com.pelvemex.api.rest.client.DateTimeJsonDeserializer;
import com.pelvemex.api.rest.client.JsonTypedBeanDeserializer;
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
import java.text.SimpleDateFormat;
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
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.AnnotationIntrospector;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.introspect.JacksonAnnotationIntrospector;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;
import org.joda.time.DateTime;

/**
 * Writes the API's JSON bodies with what their XML carries (Jackson with the JAXB annotations) and
 * reads them with Gson. Dates travel as ISO 8601 text, and beans keep their typeId so that a client
 * rebuilds the same classes. A String is taken to be JSON already.
 */
@Provider
@Singleton
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class JsonProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

    /**
     * Configured once in the constructor and then shared by every write this provider performs.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    /** Reads transient fields too: a request's passwords are held in transient fields. */
    private final Gson requestGson;

    /** PelvemexObject's typeId, which its JsonTypeInfo adds to what the JAXB annotations show. */
    private abstract static class TypeIdMixIn {
        /**
         * Through the mix-in this annotation lands on PelvemexObject's own typeId field, so
         * Jackson writes it alongside the JAXB-annotated properties.
         */
        @JsonProperty
        protected String typeId;
    }

    public JsonProvider() {
        // Pair consults its first introspector before the second, so a JAXB annotation takes
        // precedence where both kinds apply.
        mapper.setAnnotationIntrospector(new AnnotationIntrospector.Pair(new JaxbAnnotationIntrospector(),
                new JacksonAnnotationIntrospector()));
        // Registered on the serialization config only, so it affects writes; reads go through Gson
        // and never see it.
        mapper.getSerializationConfig().addMixInAnnotations(PelvemexObject.class, TypeIdMixIn.class);
        mapper.configure(SerializationConfig.Feature.WRITE_DATES_AS_TIMESTAMPS, false);
        // With auto-close off, writeValue leaves the container's entity stream open.
        mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
        mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"));
        // Null properties are omitted, so a client reading the body finds absent keys rather than
        // explicit nulls.
        mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        GsonBuilder builder = new GsonBuilder()
                // a Java exception held by a bean (PelvemexError's cause) is not read
                .setExclusionStrategies(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes f) {
                        // Matches by declared type, so a field of any Throwable subclass is
                        // skipped on read, whatever its name.
                        return Throwable.class.isAssignableFrom(f.getDeclaredClass());
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                })
                .registerTypeAdapter(Date.class, new DateJsonDeserializer())
                .registerTypeAdapter(DateTime.class, new DateTimeJsonDeserializer())
                .registerTypeAdapter(PelvemexObject.class, new JsonTypedBeanDeserializer<PelvemexObject>());
        // Passing only STATIC replaces Gson's default excluded modifiers, transient and static,
        // which is what lets transient fields be read.
        requestGson = builder.excludeFieldsWithModifiers(Modifier.STATIC).create();
    }

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return isJson(mediaType);
    }

    @Override
    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
        Reader reader = new InputStreamReader(entityStream, StandardCharsets.UTF_8);
        // Checked before Gson so a String parameter receives the raw body text, even when it is
        // not valid JSON.
        if (String.class.equals(type)) {
            return IOUtils.toString(reader);
        }
        try {
            // The generic type keeps type arguments such as those of a List that the raw class
            // loses; the raw class is only the fallback.
            return requestGson.fromJson(reader, genericType != null ? genericType : type);
        } catch (JsonSyntaxException e) {
            // Only syntax errors map to 400; other Gson or I/O failures propagate unchanged.
            throw new WebApplicationException(e, Response.Status.BAD_REQUEST);
        }
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return isJson(mediaType);
    }

    @Override
    public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 tells the runtime that the length is not known in advance.
        return -1;
    }

    @Override
    public void writeTo(Object o, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
        // The writer is flushed but never closed, so the container keeps owning the stream;
        // without the flush, characters buffered in the writer would be lost.
        Writer writer = new OutputStreamWriter(entityStream, StandardCharsets.UTF_8);
        if (o instanceof String) {
            writer.write((String) o);
        } else {
            mapper.writeValue(writer, o);
        }
        writer.flush();
    }

    private static boolean isJson(MediaType mediaType) {
        // A null media type counts as JSON. application/json and a subtype such as vnd.x+json both
        // end in json, while text/plain does not.
        return mediaType == null || (mediaType.getSubtype() != null && mediaType.getSubtype().endsWith("json"));
    }
}
