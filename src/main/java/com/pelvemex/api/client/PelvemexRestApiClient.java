package com.pelvemex.api.client;

import java.io.File;
import java.io.IOException;

/**
 * An interface reflecting a subset of the functionality of the Jersey RESTful
 * API.
 * <p>
 * Whereas the regular Jersey interface works incrementally by building a request
 * and then calling .get() to send it to the server and all the results, this
 * REST client sends the request and returns a PelvemexHttpResponse object that
 * wraps the results and provides methods that provide easy access to the
 * results.
 *
 */
public interface PelvemexRestApiClient {
    /**
     * Send a POST request to the URL specified. Add the cookies in the provided
     * PelvemexHttpParams object. Add the contents provided as a JSON string.
     * Return a PelvemexHttpResponse object containing the response data.
     */
    public PelvemexHttpResponse sendPostRequest(String url, PelvemexHttpParams params, Object content) throws IOException;

    /**
     * Same contract as sendPostRequest, but uses PUT. The cookies come from the PelvemexHttpParams,
     * and the content is sent as the body. The caller should call releaseConnection on the
     * returned PelvemexHttpResponse once the results have been read, so the underlying connection is
     * freed.
     */
    public PelvemexHttpResponse sendPutRequest(String url, PelvemexHttpParams params, Object content) throws IOException;

    /**
     * Send a GET request to the URL specified. Add the cookies in the provided
     * PelvemexHttpParams object.
     * Return a PelvemexHttpResponse object containing the response data.
     */
    public PelvemexHttpResponse sendGetRequest(String url, PelvemexHttpParams params, Object requestParams) throws IOException;

    /**
     * Send a DELETE request to the URL specified. Add the cookies in the provided
     * PelvemexHttpParams object.
     * Return a PelvemexHttpResponse object containing the response data.
     */
    public PelvemexHttpResponse sendDeleteRequest(String url, PelvemexHttpParams params) throws IOException;

    /**
     * Send a file in a POST request.
     */
    public PelvemexHttpResponse sendPostRequest(String url, PelvemexHttpParams params, File file) throws IOException;

}
