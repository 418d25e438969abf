/*
 * Turns Java objects, query parameters and files into request bodies or URLs, then hands them to
 * the inherited HTTP methods. POST and PUT bodies are objects serialized to a UTF-8 JSON string
 * through JsonProvider. GET requests get a query string appended to the relative uri. Files go out
 * as a browser-compatible multipart POST, and deletes pass straight through. Both constructors
 * delegate to the parent, so the base URL, connection manager, compression and retry count are all
 * fixed there.
 */
package com.pelvemex.api.client.impl;

import com.pelvemex.api.client.PelvemexHttpParams;
import com.pelvemex.api.client.PelvemexHttpResponse;
import com.pelvemex.api.client.PelvemexRestApiClient;
import com.pelvemex.api.rest.JsonProvider;
import com.pelvemex.api.rest.v110.dto.PageFilterSpec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.ws.rs.core.MediaType;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

public class PelvemexRestApiClientImpl extends PelvemexHttpClientImpl implements PelvemexRestApiClient {

    public PelvemexRestApiClientImpl(String fullHostName, int port, boolean secure) {
        super(fullHostName, port, secure);
    }

    public PelvemexRestApiClientImpl(String fullHostName, int port, boolean secure, boolean compression, int maxRetry) {
        super(fullHostName, port, secure, compression, maxRetry);
    }

    /**
     * Writes dsRead through JsonProvider into an in-memory buffer as application/json, with
     * Object.class as the declared type and objClass as the generic type, then decodes the
     * collected bytes as UTF-8.
     */
    public static String getJsonRepresentation(final Object dsRead, Class objClass)
            throws IOException {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        final JsonProvider jsonProvider = new JsonProvider();

        jsonProvider.writeTo(dsRead, Object.class, objClass, null,
                MediaType.APPLICATION_JSON_TYPE, null, os);
        return os.toString("UTF-8");
    }

    @Override
    public PelvemexHttpResponse sendPostRequest(String uri, PelvemexHttpParams params,
                                              Object contentEntity) throws IOException {
        // contentEntity must not be null, because its runtime class is read before serialization;
        // sendPutRequest has the same precondition.
        String postBody = getJsonRepresentation(contentEntity, contentEntity.getClass());
        return execPostRequest(uri, params, postBody);
    }

    @Override
    public PelvemexHttpResponse sendPutRequest(String uri, PelvemexHttpParams params,
                                             Object contentEntity) throws IOException {
        String postBody = getJsonRepresentation(contentEntity, contentEntity.getClass());
        return execPutRequest(uri, params, postBody);
    }

    @Override
    public PelvemexHttpResponse sendDeleteRequest(String uri, PelvemexHttpParams params) throws IOException {
        return execDeleteRequest(uri, params);
    }

    @Override
    public PelvemexHttpResponse sendGetRequest(String uri,
                                             PelvemexHttpParams params, Object requestParams) throws IOException {
        return sendGetRequestImpl(uri,params,requestParams);
    }

    /**
     * Appends the query string built from the request parameters to the uri
     * and sends a GET request.
     */
    protected PelvemexHttpResponse sendGetRequestImpl(String uri,
                                                    PelvemexHttpParams params, Object requestParams) throws IOException {
        // A null requestParams gives an empty query string. Either PageFilterSpec version builds
        // its own with toQueryString, and any other object falls back to toString.
        String queryString = null;
        if (requestParams == null) {
            queryString = "";
        } else if (requestParams instanceof PageFilterSpec) {
            queryString = ((PageFilterSpec) requestParams).toQueryString();
        } else if (requestParams instanceof com.pelvemex.api.rest.v310.dto.PageFilterSpec) {
            queryString = ((com.pelvemex.api.rest.v310.dto.PageFilterSpec)requestParams).toQueryString();
        } else {
            queryString = requestParams.toString();
        }
        // The query string is concatenated with no separator added, so any "?" must already be in
        // the uri or the query string itself.
        String getRequestUri = uri + queryString;

        return executeGetRequest(getRequestUri,params);
    }

    @Override
    public PelvemexHttpResponse sendPostRequest(String uri,
                                              PelvemexHttpParams params, File fileToUpload) throws IOException {
        // The file part is typed multipart/form-data and named after the file, under the form
        // field "Filename". The built entity carries a Content-Type with the multipart boundary,
        // which the parent's HttpEntity POST copies over the Content-Type set from params.
        FileBody uploadFilePart = new FileBody(fileToUpload, ContentType.MULTIPART_FORM_DATA, fileToUpload.getName());
        HttpEntity reqEntity = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                .addPart("Filename",uploadFilePart).build();
        return execPostRequest(uri,params,reqEntity);
    }
}
