package com.pelvemex.api.client;

import java.io.IOException;

import org.apache.http.HttpEntity;

/**
 * An interface to a subset of the functionality of the HTTPClient library.
 * <p>
 * Whereas the regular HTTPClient interface uses RequestWrapper objects to
 * collect a request and then execute it by calling .execute(), this one sends
 * the request to the server and returns a PelvemexHttpResponse object containing
 * the results.
 *
 */
public interface PelvemexHttpClient {

    /**
     * The caller should call releaseConnection on the returned response so the pooled connection
     * is freed.
     */
    public PelvemexHttpResponse execPostRequest(String url, PelvemexHttpParams params, String
        content) throws IOException;

    public PelvemexHttpResponse execPutRequest(String url, PelvemexHttpParams params, String
        content) throws IOException;

    public PelvemexHttpResponse executeGetRequest(String url, PelvemexHttpParams params) throws IOException;

    public PelvemexHttpResponse execDeleteRequest(String url, PelvemexHttpParams params) throws IOException;

    /**
     * This overload sends a ready-made HttpEntity as the POST body instead of a String.
     */
    public PelvemexHttpResponse execPostRequest(String url, PelvemexHttpParams params, HttpEntity
        entity) throws IOException;

}
