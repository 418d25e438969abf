/*
 * Builds one shared, pooled Apache HttpClient connection manager that serves "http" on port 80 and
 * "https" on port 443 over a TLS context. The pool is created by the private constructor, reached
 * only through the lazily initialised singleton, and stored in a static field that the static
 * getter returns.
 */
package com.pelvemex.api.client;

import com.pelvemex.api.rest.Constants;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * Use this utility to create SSL enabled client connection manager.
 */
public class HttpConnectionManager {
    
    public static final String               MAX_TOTAL_CONNECTIONS      = "pelvemex.max_total_connections";
    public static final String               MAX_CONNECTIONS_PER_ROUTE  = "pelvemex.max_connections_per_route";
    public static final String               SSL_VERIFY_HOSTNAME        = "pelvemex.ssl_verifiy_hostname";
    public static final int                  DEFALUT_HTTP_PORT          = 80;
    public static final int                  DEFALUT_HTTPS_PORT         = 443;
    
    /**
     * Read once at class load; a blank property falls back to TLSv1.2, and the value is passed to
     * SSLContext.getInstance.
     */
    private static final String CLIENT_HTTPS_PROTOCOL = Constants.getPropertyOrForceDefaultIfBlank("pelvemex.client.https.protocol", "TLSv1.2");
    
    private static PoolingClientConnectionManager connManager;
    public static HttpConnectionManager singletonInstance = null;
    public static synchronized HttpConnectionManager getSingletonInstance() {
        if (singletonInstance == null) {
            try {
                singletonInstance = new HttpConnectionManager();
            }
            catch (Exception e) {
                // Any construction failure yields null, and singletonInstance stays null, so the
                // next call tries again.
                return null;
            }
        }
        return singletonInstance;
    }

    private HttpConnectionManager() throws NoSuchAlgorithmException, KeyManagementException {
    	SchemeRegistry schemeRegistry  = new SchemeRegistry();
    	schemeRegistry.register(new Scheme("http", DEFALUT_HTTP_PORT, PlainSocketFactory.getSocketFactory()));   	
    	
        SSLContext sslcontext = SSLContext.getInstance(CLIENT_HTTPS_PROTOCOL);
        // Null key and trust managers make JSSE use its default ones.
        sslcontext.init(null, null, new SecureRandom());
        // Only "0" selects ALLOW_ALL_HOSTNAME_VERIFIER; any other number, including the default
        // "1", selects strict checking, and a non-numeric value throws, which getSingletonInstance
        // turns into null.
        int hostnameCheck = Integer.parseInt(System.getProperty(SSL_VERIFY_HOSTNAME, "1"));
        SSLSocketFactory ssf = new SSLSocketFactory(sslcontext, (hostnameCheck != 0 ?
            SSLSocketFactory.STRICT_HOSTNAME_VERIFIER : SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER));
        schemeRegistry.register(new Scheme("https", DEFALUT_HTTPS_PORT, ssf));
        connManager = new PoolingClientConnectionManager(schemeRegistry);
        // With the defaults, one route can hold at most 20 of the 100 pooled connections.
        int totalMaxConnections = Integer.parseInt(System.getProperty(MAX_TOTAL_CONNECTIONS,"100"));
        int maxConnectionsPerRoute = Integer.parseInt(System.getProperty(MAX_CONNECTIONS_PER_ROUTE,"20"));
        connManager.setDefaultMaxPerRoute(maxConnectionsPerRoute);
        connManager.setMaxTotal(totalMaxConnections);
    }

    /**
     * Returns null until getSingletonInstance has succeeded, because only the constructor sets
     * connManager.
     */
    public static ClientConnectionManager getClientConnectionManager() {
        return connManager;
    }

    public void shutdown(){
        connManager.shutdown();
    }

}
