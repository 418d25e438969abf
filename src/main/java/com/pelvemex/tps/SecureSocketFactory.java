/*
 * Builds one shared Apache HttpClient SSL socket factory at class load, using the configured
 * protocol (TLSv1.2 unless overridden) and browser-compatible host name checks.
 */
package com.pelvemex.tps;

import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.log4j.Logger;

class SecureSocketFactory
{
    private static final Logger logger = Logger.getLogger("tps.security");

    private static SSLSocketFactory sslFactory;

    static final String CLIENT_HTTPS_PROTOCOL = Constants.get("pelvemex.client.https.protocol", "TLSv1.2");

    // Use the platform's default trust managers and verify host names
    static
    {
        try
        {
            SSLContext sslcontext = SSLContext.getInstance(CLIENT_HTTPS_PROTOCOL);
            // Null key managers, trust managers and random source make the context use the JSSE
            // defaults.
            sslcontext.init(null, null, null);
            sslFactory = new SSLSocketFactory(sslcontext);
            sslFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        }
        catch (NoSuchAlgorithmException e)
        {
            // Failures are only logged, so sslFactory stays null.
            Log.handleUnexpected(logger, e);
        }
        catch (KeyManagementException e)
        {
            Log.handleUnexpected(logger, e);
        }
    }

    public static SSLSocketFactory getSocketFactory()
    {
        // Returns null if the static setup failed.
        return sslFactory;
    }
}
