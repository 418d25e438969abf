package com.pelvemex.api.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.pelvemex.api.rest.client.DateJsonDeserializer;
import com.pelvemex.api.rest.client.DateTimeJsonDeserializer;
import com.pelvemex.api.rest.client.JsonTypedBeanDeserializer;
import com.pelvemex.api.rest.vcommon.dto.PelvemexError;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 *
 * This class is a generic wrapper for an HTTPClient response, and provides a few
 * convenient methods to inspect the contents of the response.
 *
 */
public class PelvemexHttpResponse {
    /**
     * Set to null by releaseConnection. After that, accessors return null, -1 or false.
     */
    protected HttpResponse response;
    protected Gson gson;

    // for logging purposes
    private static Logger logger = Logger.getLogger("server");

    private static final String SessionIdToken = "JSESSIONID";

    public PelvemexHttpResponse(HttpResponse response) {
        this.response = response;
    }

    /**
     * This is a fallback for callers that never release. When it runs depends on the garbage
     * collector.
     */
    @Override
    protected void finalize() throws Throwable {
        releaseConnection();
        super.finalize();
    }

    /**
     * The parser is built once per response object and then reused.
     */
    protected void initJsonParser() {
        if (this.gson == null) {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(Date.class, new DateJsonDeserializer());
            builder.registerTypeAdapter(DateTime.class, new DateTimeJsonDeserializer());
            builder.registerTypeAdapter(PelvemexObject.class, new JsonTypedBeanDeserializer<PelvemexObject>());
            gson = builder.create();
        }
    }

    /**
     * Make sure to call this to release the connection held by the original
     * HTTPClient response object once we are done processing. If not called
     * explicitly, this is automatically done once the garbage collector
     * reclaims this object.
     * <p>
     * This call consumes the entity's content stream. If your logic
     * cares about the stream, call <code>response.getEntity().getContent()
     * </code> and read all information out of the resulting InputStream
     * before calling <code>releaseConnection()</code>
     */
    public void releaseConnection() {
        try {
            if (response != null) {
                if (response.getEntity() != null) {
                    // Draining the entity lets the pooled connection be reused. A non-repeatable
                    // entity cannot be read afterwards.
                    EntityUtils.consume(response.getEntity());
                }
            }
        } catch (Throwable e) {
            logger.warn("Failed to release HTTP connection.", e);
        } finally {
            // The reference is cleared even if consuming fails, so a second release does nothing.
            response = null;
        }
    }

    /**
     * Lines are joined without separators, so "a\nb" becomes "ab". The content is decoded as UTF-8.
     * The stream is closed at the end, so a non-repeatable entity can be read only once.
     */
    protected String getStringRepresentation(HttpEntity res) throws IOException {
        if (res == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        InputStreamReader reader = new InputStreamReader(res.getContent(), "UTF-8");
        BufferedReader br = new BufferedReader(reader);
        try {
            boolean done = false;
            while (!done) {
                String aLine = br.readLine();
                if (aLine != null) {
                    sb.append(aLine);
                } else {
                    done = true;
                }
            }
        } finally {
            br.close();
        }
        return sb.toString();
    }

    /**
     * Return the GSON representation of the response Error object.
     *
     * @return the POJO version of the returned JSON response
     */
    public PelvemexError convertToPelvemexError(final Class<?> errorVersion) {
        PelvemexError errorBean = null;
        try {
            // Any Throwable, including a ClassCastException from a non-PelvemexError type, becomes
            // an error that carries the cause.
            errorBean = (PelvemexError) this.convertToPelvemexObject(errorVersion);
            // An empty or absent body gives an error built from the status line, for example code
            // "404" with its reason phrase.
            if (errorBean == null) {
                PelvemexError error = PelvemexError.initializePelvemexErrorWithVersion(errorVersion);
                error.setMessage(this.getReasonPhrase());
                error.setCode(String.valueOf(this.getStatusCode()));
                errorBean = error;
            }
        } catch (Throwable e) {
            PelvemexError error = PelvemexError.initializePelvemexErrorWithVersion(errorVersion);
            error.setCause(e);
            errorBean = error;
        }
        return errorBean;
    }

    /**
     * Return the GSON representation of the response entity.
     *
     * @return the POJO version of the returned JSON response
     */
    public PelvemexObject convertToPelvemexObject(final Class<?> returnClassType) {
        if (response != null && response.getEntity() != null) {
            try {
                initJsonParser();
                // Only JsonParseException is caught. If reading fails, getEntity returns null and
                // the result is null.
                return (PelvemexObject) gson.fromJson(this.getEntity(), returnClassType);
            } catch (JsonParseException e) {
                logger.warn(e.toString());
                return null;
            }
        }
        return null;
    }

    /**
     * Return the GSON representation of the response entity.
     *
     * @return the POJO version of the returned JSON response
     */
    public List<? extends PelvemexObject> convertToPelvemexObjectList(final Type returnClassType) {
        if (response != null && response.getEntity() != null) {
            try {
                initJsonParser();
                return gson.fromJson(this.getEntity(), returnClassType);
            } catch (JsonParseException e) {
                logger.warn(e.toString());
                return null;
            }
        }
        return null;
    }

    /**
     * Look at the status code of the request, return true if the request was
     * executed successfully.
     */
    public boolean isStatusSuccess() {
        // Every code below 300 counts as success, including 1xx.
        return response != null && response.getStatusLine().getStatusCode() < 300;
    }

    public int getStatusCode() {
        return (response != null) ? response.getStatusLine().getStatusCode() : -1;
    }

    public String getReasonPhrase() {
        return (response != null) ? response.getStatusLine().getReasonPhrase() : null;
    }

    /**
     * Look at the entity associated with this response, and return true if the
     * entity has data.
     */
    public boolean hasContent() {
        // A chunked or unknown length is reported as -1, so this returns false even when a body is
        // present.
        return response != null && response.getEntity() != null && response.getEntity().getContentLength() > 0;
    }

    /**
     * Retrieve the textual representation of the content of the entity of this
     * response
     */
    public String getEntity() {
        if (response != null && response.getEntity() != null) {
            try {
                return getStringRepresentation(response.getEntity());
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    public Header[] getAllHeaders() {
        return (response != null) ? response.getAllHeaders() : null;
    }

    public Header[] getHeaders(String name) {
        return (response != null) ? response.getHeaders(name) : null;
    }

    /**
     * Get a reference to the unwrapped HTTPClient response.
     * <p>
     * Note to developer: try to avoid using this if possible. Because this class
     * preprocesses most information provided by the HTTPCLient response entity,
     * accessing it by extracting the HTTPResponse off this response can be a
     * source for errors. Still, some cases exist where it may not be avoidable.
     */
    public HttpResponse getHttpResponse() {
        return response;
    }

    public String getSessionId() {
        // Returns "" rather than null when no JSESSIONID cookie is found.
        Header[] headers = getHeaders("Set-Cookie");
        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                String value = headers[i].getValue();
                // The substring test only narrows the search. The element name must then match
                // exactly.
                if(value.contains(SessionIdToken)){
                    HeaderElement[] elements = headers[i].getElements();
                    for (int x = 0; x < elements.length; x++){
                        if (elements[x].getName().equals(SessionIdToken)) {
                            return elements[x].getValue();
                        }
                    }
                }
            }
        }
        return "";
    }
}
