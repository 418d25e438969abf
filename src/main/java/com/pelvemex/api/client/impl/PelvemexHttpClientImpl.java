package com.pelvemex.api.client.impl;

import com.pelvemex.api.client.HttpConnectionManager;
import com.pelvemex.api.client.PelvemexHttpClient;
import com.pelvemex.api.client.PelvemexHttpParams;
import com.pelvemex.api.client.PelvemexHttpResponse;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DecompressingHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.StandardHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.log4j.Logger;

/**
 * Pelvemex http client implementation. This can be used directly or can be
 * extended based on user's need.
 *
 */
public class PelvemexHttpClientImpl implements PelvemexHttpClient {
    private static final String REQUEST_TYPE_ERROR = "Request type can be only POST or PUT";

    private static Logger logger = Logger.getLogger("tintrihttpclient");

    static final int DEFAULT_MAX_REQUEST_RETRY = 3;

    /**
     * Return the connection manager being used by this pelvemex http client.
     *
     * @return The connection manager
     */
    protected ClientConnectionManager getConnectionManager() {
        // The value returned by getSingletonInstance is not used. The call runs before the static
        // getClientConnectionManager is read, and every client built by this class takes its
        // connection manager from that accessor.
        HttpConnectionManager.getSingletonInstance();
        return HttpConnectionManager.getClientConnectionManager();
    }

    /**
     * HTTP request type
     */
    public enum HttpRequestType {
        /**
         * HTTP DELETE request type
         */
        DELETE,
        /**
         * HTTP GET request type
         */
        GET,
        /**
         * HTTP POST request type
         */
        POST,
        /**
         * HTTP PUT request type
         */
        PUT
    }

    // http client object
    private HttpClient httpclient = null;

    // base URL
    private String url;

    /**
     * Defaults to compression on and DEFAULT_MAX_REQUEST_RETRY (3) retries.
     */
    public PelvemexHttpClientImpl(String fullHostName, int port, boolean secure) {
        this(fullHostName, port, secure, true, DEFAULT_MAX_REQUEST_RETRY);
    }

    public PelvemexHttpClientImpl(String fullHostName, int port, boolean secure, boolean compression, int maxRetry) {
        if (fullHostName == null) {
            throw new IllegalArgumentException("Expected host name, got null");
        }

        // Set the http url from the hostname and port values
        if (secure) {
            this.url = "https://" + fullHostName + ":" + port;
        } else {
            this.url = "http://" + fullHostName + ":" + port;
        }

        // createClient also assigns the httpclient field itself, so this assignment stores the
        // same object.
        httpclient = createClient(compression, maxRetry);
    }

    private HttpClient createClient() {
        return createClient(true, DEFAULT_MAX_REQUEST_RETRY);
    }

    private HttpClient createClient(boolean compression, int maxRetry) {
        HttpParams params = new BasicHttpParams();

        // With expect-continue, a request body is sent only after the server answers 100 Continue
        // or the wait times out, so a rejected request does not upload its body.
        params.setParameter("http.protocol.expect-continue", Boolean.TRUE);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // Cookies from responses are never stored or sent back. The session travels only in the
        // Cookie header built from the session id in the request params.
        HttpClientParams.setCookiePolicy(params, CookiePolicy.IGNORE_COOKIES);
        HttpConnectionParams.setTcpNoDelay(params, true);

        DefaultHttpClient defaultClient = new DefaultHttpClient(getConnectionManager(), params);
        // Retries at most maxRetry times after an IOException. Methods treated as idempotent (such
        // as GET, PUT and DELETE) are retried even after being sent. Because the second argument
        // is false, POST is retried only if it was not yet fully sent.
        defaultClient.setHttpRequestRetryHandler(new StandardHttpRequestRetryHandler(maxRetry, false));

        // When compression is on, the decompressing wrapper is what gets stored and used for every
        // request.
        if (compression) {
            // Wrap the client so compressed responses are decompressed
            httpclient = new DecompressingHttpClient(defaultClient);
        } else {
            httpclient = defaultClient;
        }
        return httpclient;
    }

    @Override
    public PelvemexHttpResponse execPostRequest(String uri, PelvemexHttpParams params, String contentEntity) throws IOException {
        return new PelvemexHttpResponse(getResponse(HttpRequestType.POST, uri, params, contentEntity));
    }

    @Override
    public PelvemexHttpResponse execPutRequest(String uri, PelvemexHttpParams params, String contentEntity) throws IOException {
        return new PelvemexHttpResponse(getResponse(HttpRequestType.PUT, uri, params, contentEntity));
    }

    @Override
    public PelvemexHttpResponse executeGetRequest(String uri, PelvemexHttpParams params) throws IOException {

        String getRequestUrl = this.url + uri;

        HttpRequest request = new HttpRequest(HttpRequestType.GET.toString(), getRequestUrl);
        request.setRequestParams(params);

        logger.debug("HTTP GET: " + getRequestUrl);

        try {
            return new PelvemexHttpResponse(httpclient.execute(request));
        } catch (IOException ioe) {
            // Aborting releases the connection this request holds instead of leaving it leased,
            // then the original exception is passed on.
            request.abort();
            throw ioe;
        }
    }

    @Override
    public PelvemexHttpResponse execDeleteRequest(String uri, PelvemexHttpParams params) throws IOException {

        HttpRequest delRequest = new HttpRequest(HttpRequestType.DELETE.toString(), this.url + uri);
        delRequest.setRequestParams(params);
        try {
            return new PelvemexHttpResponse(httpclient.execute(delRequest));
        } catch (IOException ioe) {
            delRequest.abort();
            throw ioe;
        }
    }

    /**
     * Return the {@link HttpResponse} from the given arguments When any
     * IOException is caught, the http request is aborted.
     *
     * @param requestType HTTP method to be used
     * @param uri Uri, relative to the base URL, to which the request is sent
     * @param params Request parameters
     * @param entity Request body
     *
     * @return The {@link HttpResponse}
     * @throws java.io.IOException
     */
    protected HttpResponse getResponse(HttpRequestType requestType, String uri, PelvemexHttpParams params,
            final String entity) throws IOException {

        HttpRequest request = null;
        // Only POST and PUT are accepted. Any other type throws before a request is built or sent.
        if (requestType.equals(HttpRequestType.POST)) {
            request = new HttpRequest(HttpRequestType.POST.toString(), this.url + uri);
        } else if (requestType.equals(HttpRequestType.PUT)) {
            request = new HttpRequest(HttpRequestType.PUT.toString(), this.url + uri);
        } else {
            throw new IllegalArgumentException(REQUEST_TYPE_ERROR);
        }
        // set timeout parameters
        request.setRequestParams(params);
        // setRequestParams has already set a Content-Type header, so that header is what goes out,
        // not the entity's own content type. The body is encoded as UTF-8.
        request.setEntity(new StringEntity(entity, HTTP.UTF_8));

        try {
            return httpclient.execute(request);
        } catch (IOException ioe) {
            request.abort();
            throw ioe;
        }
    }

    /**
     * Request that adds the session id and the content type to the request
     * headers.
     */
    class HttpRequest extends HttpEntityEnclosingRequestBase {

        String methodName;

        public HttpRequest(String methodName) {
            this.methodName = methodName;
        }

        public HttpRequest(String methodName, String uri) {
            this.methodName = methodName;
            // URI.create throws IllegalArgumentException for a string that is not a valid URI, for
            // example one with an unencoded space in its query.
            this.setURI(URI.create(uri));
        }

        @Override
        public String getMethod() {
            return methodName;
        }

        protected void setSessionId(String sessionId) {
            // A null or empty session id adds no cookie. setHeader replaces any Cookie header set
            // earlier by addHeaders.
            if (!StringUtils.isEmpty(sessionId)) {
                String sessionCookie = "JSESSIONID=" + sessionId;
                setHeader("Cookie", sessionCookie);
            }
        }

        protected void setContentType(boolean xmlResponse) {
            if (xmlResponse) {
                // GET carries no body, so it gets only Accept and no Content-Type.
                if (!methodName.equals(HttpRequestType.GET.toString())) {
                    setHeader("Content-Type", "application/xml");
                }
                setHeader("Accept", "application/xml");
            } else {
                if (!methodName.equals(HttpRequestType.GET.toString())) {
                    setHeader("Content-Type", "application/json");
                }
                setHeader("Accept", "application/json");
            }
        }

        /**
         * setHeader replaces an existing header of the same name. A header in the map therefore
         * overrides the Content-Type or Accept set by setContentType.
         */
        protected void addHeaders(Map<String, String> headers) {
            if ((headers != null) && (!headers.isEmpty())) {
                Set<String> headerParams = headers.keySet();
                for (String aHeaderParam : headerParams) {
                    this.setHeader(aHeaderParam, headers.get(aHeaderParam));
                }
            }
        }

        /**
         * The order matters: content type first, then custom headers that may override it, then
         * the session cookie last, which wins over any Cookie entry in the map.
         */
        protected void setRequestParams(PelvemexHttpParams params) {
            if (params != null) {
                setContentType(params.isXmlResponse());
                addHeaders(params.getHeaders());
                HttpParams reqParams = this.getParams();
                // A timeout of zero or less leaves the client's default in place rather than
                // setting it.
                if (params.getConnectionPoolTimeout() > 0) {
                    HttpClientParams.setConnectionManagerTimeout(reqParams, params.getConnectionPoolTimeout());
                }
                if (params.getConnectionTimeout() > 0) {
                    HttpConnectionParams.setConnectionTimeout(reqParams, params.getConnectionTimeout());
                }
                if (params.getSocketTimeout() > 0) {
                    HttpConnectionParams.setSoTimeout(reqParams, params.getSocketTimeout());
                }
                // Keep-alive is always applied, so false explicitly turns it off for this request.
                HttpConnectionParams.setSoKeepalive(reqParams, params.isSocketKeepAlive());
                setSessionId(params.getSessionId());
            } else {
                // by default use JSON
                setContentType(false);
            }
        }
    }

    @Override
    public PelvemexHttpResponse execPostRequest(String uri, PelvemexHttpParams params, HttpEntity contentEntity)
            throws IOException {
        return new PelvemexHttpResponse(getResponse(HttpRequestType.POST, uri, params, contentEntity));
    }

    /**
     * Return the {@link HttpResponse} from the given arguments When any
     * IOException is caught, the http request is aborted.
     *
     * @param requestType HTTP method to be used
     * @param uri Uri, relative to the base URL, to which the request is sent
     * @param params Request parameters
     * @param httpEntity Request body
     *
     * @return The {@link HttpResponse}
     * @throws java.io.IOException
     */
    protected HttpResponse getResponse(HttpRequestType requestType, String uri, PelvemexHttpParams params,
            HttpEntity httpEntity) throws IOException {

        HttpRequest request = null;
        if (HttpRequestType.POST.equals(requestType)) {
            request = new HttpRequest(HttpRequestType.POST.toString(), this.url + uri);
        } else if (HttpRequestType.PUT.equals(requestType)) {
            request = new HttpRequest(HttpRequestType.PUT.toString(), this.url + uri);
        } else {
            throw new IllegalArgumentException(REQUEST_TYPE_ERROR);
        }
        // set timeout parameters
        request.setRequestParams(params);
        // An entity without a content type keeps the Content-Type set from params. Otherwise this
        // overrides it, which is what carries a multipart boundary.
        if (httpEntity.getContentType() != null) {
            request.setHeader("Content-Type", httpEntity.getContentType().getValue());
        }
        request.setEntity(httpEntity);

        try {
            HttpResponse httpresponse = httpclient.execute(request);
            // The response content, if any, is opened before returning. A response with no entity
            // is returned as it is.
            if (httpresponse.getEntity() != null) {
                httpresponse.getEntity().getContent();
            }
            return httpresponse;
        } catch (IOException ioe) {
            // Unlike the String overload, this one logs the failure before aborting.
            logger.error(ioe);
            request.abort();
            throw ioe;
        }
    }
}
