package com.pelvemex.api.rest.v310.dto.domain.beans;

import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiCredentials;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Describes an http request to another host, with the credentials for that host and the response.
 * 
 */
@XmlRootElement
@TgcOnly
@Undocumented
public class PassThroughCall extends PelvemexObject {

    private String host;

    /**
     * Credentials for the target host. They are marshalled as an element, so they are included
     * whenever this object is serialized.
     */
    private RestApiCredentials credentials;

    private String url;

    private String method;

    /**
     * Payloads are elements, not attributes, so their line breaks are not lost to XML attribute
     * value normalization.
     */
    private String requestPayload;

    private String responsePayload;

    /**
     * A primitive, so it reads 0 until a response status is set.
     */
    private int responseStatus;

    @XmlAttribute
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @XmlElement
    /**
     * @return the credentials
     */
    public RestApiCredentials getCredentials() {
        return credentials;
    }

    /**
     * @param credentials the credentials to set
     */
    public void setCredentials(RestApiCredentials credentials) {
        this.credentials = credentials;
    }

    @XmlAttribute
    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url the url to set
     */
    public void setUrl(String url) {
        this.url = url;
    }

    @XmlAttribute
    /**
     * @return the method
     */
    public String getMethod() {
        return method;
    }

    /**
     * @param method the method to set
     */
    public void setMethod(String method) {
        this.method = method;
    }

    @XmlElement
    /**
     * @return the requestPayload
     */
    public String getRequestPayload() {
        return requestPayload;
    }

    /**
     * @param requestPayload the requestPayload to set
     */
    public void setRequestPayload(String requestPayload) {
        this.requestPayload = requestPayload;
    }

    @XmlElement
    /**
     * @return the responsePayload
     */
    public String getResponsePayload() {
        return responsePayload;
    }

    /**
     * @param responsePayload the responsePayload to set
     */
    public void setResponsePayload(String responsePayload) {
        this.responsePayload = responsePayload;
    }

    @XmlAttribute
    /**
     * @return the responseStatus
     */
    public int getResponseStatus() {
        return responseStatus;
    }

    /**
     * @param responseStatus the responseStatus to set
     */
    public void setResponseStatus(int responseStatus) {
        this.responseStatus = responseStatus;
    }

    /**
     * Prints only host, url, method and status. Credentials and both payloads are left out of log
     * output; new fields holding secrets or large bodies should stay out too.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("PassThrough{Host: " + host);
        sb.append(" Url: " + url);
        sb.append(" Method: " + method);
        sb.append(" Response Status: " + responseStatus);

        return sb.toString();
    }
}
