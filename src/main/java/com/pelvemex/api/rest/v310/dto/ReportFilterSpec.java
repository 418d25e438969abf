package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * This class implements a simplified filter spec for Report REST API requests.
 */
@XmlType
public class ReportFilterSpec extends PelvemexObject
{
    private long   requestExpiration;
    private String format;
    private List<String> fields;
    private String token;
    private String query;
    private String pelvemexUuid;
    private String attachment;
    private long   since;
    private long   until;

    /**
     * Query parameters
     */
    @XmlTransient
    protected MultivaluedMap<String, String> qParams;

    /**
     * Reads a report request from the URI. expiration, token and format are required, and format
     * must be csv or json in any letter case. A missing or invalid value raises PelvemexException. A
     * non-numeric expiration, since or until is turned into the same exception by the catch below.
     */
    public void parseParams(UriInfo uriInfo) throws PelvemexException
    {
        query = uriInfo.getRequestUri().getQuery();
        qParams = uriInfo.getQueryParameters();
        try {
            // Required parameters
            String value = qParams.getFirst("expiration");
            if (value == null || value.isEmpty()) {
                throw new PelvemexException("Invalid report request. Missing expiration parameter.");
            }
            requestExpiration = Long.parseLong(value);

			// The following is a 'hash' ID of some object (e.g. VmStore or
			// Service Group). The actual object type is derived from
			// and specific to the URI where this REST request
			// originates.
            pelvemexUuid = qParams.getFirst("id");

            // Optional param for attachment filename
            attachment = qParams.getFirst("attachment");

            token = qParams.getFirst("token");
            if (token == null || token.isEmpty()) {
                throw new PelvemexException("Invalid report request. Missing token parameter.");
            }

            // The raw query keeps only the text before "&token=", which drops the token and every
            // parameter after it. For example, "expiration=5&format=csv&token=abc&since=9" becomes
            // "expiration=5&format=csv". query cannot be null here, because the expiration check
            // above has already passed.
            int index = query.indexOf("&token=");
            if (index >= 0) {
                query = query.substring(0, index);
            }

            format = qParams.getFirst("format");
            if (format == null || format.isEmpty()) {
                throw new PelvemexException("Invalid report request. Missing format parameter.");
            }
            else if (!format.equalsIgnoreCase("csv") && !format.equalsIgnoreCase("json")) {
                throw new PelvemexException("Invalid report request. Invalid argument value.");
            }

            value = qParams.getFirst("fields");
            if (value != null && !value.isEmpty()) {
                // StringTokenizer drops empty tokens and keeps spaces, so "a,,b" gives [a, b] and
                // "a, b" gives [a, " b"]. fields stays null when the parameter is absent or empty.
                StringTokenizer st = new StringTokenizer(value, ",");
                fields = new ArrayList<String>();
                while (st.hasMoreTokens()) {
                    fields.add(st.nextToken());
                }
            }

            value = qParams.getFirst("since");
            if (value != null && !value.isEmpty()) {
                // since and until stay 0 when they are not given.
                setSince(Long.parseLong(value));
            }

            value = qParams.getFirst("until");
            if (value != null && !value.isEmpty()) {
                setUntil(Long.parseLong(value));
            }
        }
        catch(NumberFormatException nfe) {
            throw new PelvemexException("Invalid report request. Invalid argument value.");
        }
    }

    public String getRawQuery() {
        return query;
    }

    public void setqParams(MultivaluedMap<String, String> qParams) {
        this.qParams = qParams;
    }

    public MultivaluedMap<String, String> getQParams() {
        return qParams;
    }

    public long getRequestExpiration()
    {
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
