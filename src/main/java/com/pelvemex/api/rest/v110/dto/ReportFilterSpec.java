/*
 * Reads and checks the query parameters of a report request, keeping the request's query string
 * with the token part cut off. parseParams must be called before the getters return request
 * values. It fails with PelvemexException when expiration, token, format or fields is missing,
 * when format is neither csv nor json, or when a numeric parameter does not parse.
 */
package com.pelvemex.api.rest.v110.dto;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class ReportFilterSpec extends PelvemexObject {
    private long requestExpiration;
    private String format;
    private List<String> fields;
    private String token;
    private String query;
    private String pelvemexUuid;
    private String attachment;
    /**
     * Stay 0 unless the request supplies them.
     */
    private long since;
    private long until;

    @XmlTransient
    protected MultivaluedMap<String, String> qParams;

    public void parseParams(UriInfo uriInfo) throws PelvemexException {
        // The query string of the request URI, kept alongside the parameter map and trimmed
        // further below.
        this.query = uriInfo.getRequestUri().getQuery();
        this.qParams = uriInfo.getQueryParameters();

        try {

            String value = qParams.getFirst("expiration");
            if (value == null || value.isEmpty()) {
                throw new PelvemexException("Invalid report request. Missing expiration parameter.");
            }

            this.requestExpiration = Long.parseLong(value);

            this.pelvemexUuid = qParams.getFirst("id");

            this.attachment = qParams.getFirst("attachment");

            this.token = qParams.getFirst("token");
            if (this.token == null || this.token.isEmpty()) {
                throw new PelvemexException("Invalid report request. Missing token parameter.");
            }
            // Everything from the first "&token=" onward is dropped, so parameters after the token
            // go too: "expiration=5&token=t&format=csv" becomes "expiration=5". A token given as
            // the first parameter has no leading "&" and is not cut.
            int index = query.indexOf("&token=");
            if (index >= 0) {
                query = query.substring(0, index);
            }

            format = qParams.getFirst("format");
            if (format == null || format.isEmpty()) {
                throw new PelvemexException("Invalid report request. Missing format parameter.");
            }

            // Checked case-insensitively but stored as given, so "CSV" passes and getFormat
            // returns "CSV".
            if (!format.equalsIgnoreCase("csv") && !format.equalsIgnoreCase("json")) {
                throw new PelvemexException("Invalid report request. Invalid argument value.");
            }

            value = qParams.getFirst("fields");
            if (value == null || value.isEmpty()) {
                throw new PelvemexException("Invalid report request. Missing fields parameter.");
            }

            // Extract fields from a comma-delimited list of field names.
            StringTokenizer st = new StringTokenizer(value, ",");
            this.fields = new ArrayList<>();
            // StringTokenizer skips empty tokens, so "a,,b," yields [a, b].
            while (st.hasMoreTokens()) {
                fields.add(st.nextToken());
            }

            value = qParams.getFirst("since");
            // Parsed as a plain long; a non-numeric value reaches the NumberFormatException
            // handler below.
            if (value != null && !value.isEmpty()) {
                setSince(Long.parseLong(value));
            }

            value = qParams.getFirst("until");
            if (value != null && !value.isEmpty()) {
                setUntil(Long.parseLong(value));
            }

        } catch (NumberFormatException e) {
            // Every number parse failure above reports the same generic message, without naming
            // the parameter.
            throw new PelvemexException("Invalid report request. Invalid argument value.");
        }
    }

    /**
     * Returns the query with the token part removed, or null before parseParams.
     */
    public String getRawQuery() {
        return query;
    }

    public void setqParams(MultivaluedMap<String, String> qParams) {
        this.qParams = qParams;
    }

    public MultivaluedMap<String, String> getQParams() {
        return qParams;
    }

    public long getRequestExpiration() {
        return requestExpiration;
    }

    public String getFormat() {
        return format;
    }

    public List<String> getFields() {
        return fields;
    }

    public String getToken() {
        return token;
    }

    public String getPelvemexUuid() {
        return pelvemexUuid;
    }

    public String getAttachment() {
        return attachment;
    }

    public long getSince() {
        return since;
    }

    public void setSince(long since) {
        this.since = since;
    }

    public long getUntil() {
        return until;
    }

    public void setUntil(long until) {
        this.until = until;
    }
}
