/*
 * Supplies trust decisions from a JKS truststore file that can be reread at runtime.
 * reloadTrustStore builds a TrustManagerFactory from the file and adopts its first
 * X509TrustManager, and all checks forward to it. Location and password come from the constructor
 * arguments, then system properties, then built-in defaults. Client-trust failures are logged with
 * throttling that relies on two fields shared across calls, and each failure is rethrown.
 */
package com.pelvemex.cert.custom;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

/**
 * This Trust Manager allows certificate changes without a restart.
 */
public class ReloadableX509TrustManager implements X509TrustManager {
    public static final String DEFAULT_TRUSTSTORE_KEY = "pelvemex.truststore";
    public static final String DEFAULT_TRUSTSTORE_FILENAME = "/var/www/.truststore";
    public static final String DEFAULT_TRUSTSTORE_PASSWORD_KEY = "pelvemex.truststore.password";
    public static final String DEFAULT_TRUSTSTORE_PASSWORD = "changeit";

    private static Logger logger = Logger.getLogger("security");

    private X509TrustManager defaultX509TrustManager;

    private String truststoreFile;
    private String password;

    // Repeated identical checkClientTrusted errors are logged at most once per interval
    // to reduce log spam
    private String lastCheckClientTrustedErrorMsg = "";
    /**
     * Time of the last logged failure; starting at zero means the interval test passes for the
     * first failure.
     */
    private long lastCheckClientTrustedErrorTime = 0;
    /**
     * Equals 600,000 ms; a failure with the same message as the last logged one is logged again
     * only once more than this has passed since that log.
     */
    private static final long CHECK_CLIENT_TRUSTED_ERROR_LOG_INTERVAL_MS = 10 * 60 * 1000; // 10 minutes

    public ReloadableX509TrustManager() {
        this(null, null);
        logger.trace("Exiting ReloadableX509TrustManager no-arg constructor");
    }

    /**
     * An empty path or password is treated like null and falls back to its system property, then
     * to the built-in default.
     */
    public ReloadableX509TrustManager(String truststoreFile, String password) {
        logger.debug("Instantiating ReloadableX509TrustManager");
        
        this.truststoreFile = truststoreFile;
        if (this.truststoreFile == null || this.truststoreFile.isEmpty()) {
            this.truststoreFile = System.getProperty(DEFAULT_TRUSTSTORE_KEY, DEFAULT_TRUSTSTORE_FILENAME);
        }
        this.password = password;
        if (this.password == null || this.password.isEmpty()) {
            this.password = System.getProperty(DEFAULT_TRUSTSTORE_PASSWORD_KEY, DEFAULT_TRUSTSTORE_PASSWORD);
        }

        // Failures are only logged, so the delegate stays null until a later reloadTrustStore call
        // succeeds.
        try {
            reloadTrustStore();
        } catch (Exception e) {
            logger.error("Unable to load trust store.", e);
        }
    }

    public void reloadTrustStore() throws Exception {
        logger.debug("Load trust store: " + truststoreFile);
        FileInputStream fis = null;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore ts = KeyStore.getInstance("JKS");
            // A missing file leaves fis null, and KeyStore.load with a null stream creates an
            // empty truststore.
            if (Files.exists(Paths.get(truststoreFile))) {
                fis = new FileInputStream(truststoreFile);
            } else {
                logger.warn(truststoreFile + " doesn't exist. Use empty truststore.");
            }
            ts.load(fis, password.toCharArray());
            // Unlike the key manager factory, init takes no password; here the password is used
            // only when the store is loaded.
            tmf.init(ts);
            TrustManager tms[] = tmf.getTrustManagers();
    
            // Keeps the first X509TrustManager found; if none is found, the field keeps whatever
            // an earlier load set.
            for (TrustManager tm : tms) {
                if (tm instanceof X509TrustManager) {
                    logger.debug("Found default X509TrustManager");
                    defaultX509TrustManager = (X509TrustManager) tm;
                    break;
                }
            }
            if (defaultX509TrustManager == null) {
                logger.error("Unable to find default X509TrustManager");
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    logger.debug("Unable to close the trust store file input stream");
                }
            }
        }
        logger.debug("Completed loading truststore: " + truststoreFile);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        logger.trace("ReloadableX509TrustManager.checkClientTrusted");
        // Every exception from the delegate passes through this handler, and Objects.equals copes
        // with a null message. Example: the same message again after 9 minutes is not logged,
        // after 11 minutes it is logged, and a different message is logged at once.
        try {
            defaultX509TrustManager.checkClientTrusted(chain, authType);
        } catch (Exception e) {
            // See the description for CHECK_CLIENT_TRUSTED_ERROR_LOG_INTERVAL_MS
            if (!Objects.equals(lastCheckClientTrustedErrorMsg, e.getMessage()) ||
                System.currentTimeMillis() - lastCheckClientTrustedErrorTime > CHECK_CLIENT_TRUSTED_ERROR_LOG_INTERVAL_MS) {

                logger.error("Client trust verification failed." + " The client certificate or its signing CA certificate is not found in the truststore. " + e.getMessage());
                
                // The record changes only when a log is written, so the interval counts from the
                // last logged failure, not from the last failure.
                lastCheckClientTrustedErrorMsg = e.getMessage();
                lastCheckClientTrustedErrorTime = System.currentTimeMillis();
            }
            // Rethrown unchanged, so the client is still rejected whether or not the failure was
            // logged.
            throw e;
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        logger.trace("ReloadableX509TrustManager.checkServerTrusted");
        // Server checks forward directly, with no throttled logging.
        defaultX509TrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        logger.trace("ReloadableX509TrustManager.getAcceptedIssuers");
        return defaultX509TrustManager.getAcceptedIssuers();
    }
}
