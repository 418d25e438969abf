/*
 * Carries per-request options for an HTTP client as plain fields with getters and setters; nothing
 * here checks or applies them. Every field starts at Java's zero value: JSON rather than XML
 * responses, no header map, no session id, keep-alive off and all three timeouts at 0.
 */
package com.pelvemex.api.client;

import java.util.Map;

/**
 * Per-request settings of the HTTP client: response format, extra headers, session cookie,
 * keep-alive and timeouts in milliseconds (0 keeps the client's own).
 */
public class PelvemexHttpParams {

    private boolean xmlResponse;
    /**
     * May stay null. The getter returns the very map that was set, so later changes by the caller
     * show through.
     */
    private Map<String, String> headers;
    private String sessionId;
    private boolean socketKeepAlive;
    /**
     * Typed long, while connectionTimeout and socketTimeout beside it are int.
     */
    private long connectionPoolTimeout;
    private int connectionTimeout;
    private int socketTimeout;

    public boolean isXmlResponse() {
        return xmlResponse;
    }

    public void setXmlResponse(boolean xmlResponse) {
        this.xmlResponse = xmlResponse;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isSocketKeepAlive() {
        return socketKeepAlive;
    }

    public void setSocketKeepAlive(boolean socketKeepAlive) {
        this.socketKeepAlive = socketKeepAlive;
    }

    public long getConnectionPoolTimeout() {
        return connectionPoolTimeout;
    }

    public void setConnectionPoolTimeout(long connectionPoolTimeout) {
        this.connectionPoolTimeout = connectionPoolTimeout;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }
}
