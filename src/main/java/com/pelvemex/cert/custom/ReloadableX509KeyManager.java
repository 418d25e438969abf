/*
 * Supplies TLS key material from a JKS keystore file that can be reread at runtime. reloadKeyStore
 * builds a KeyManagerFactory from the file and adopts the first X509KeyManager it yields, and each
 * X509KeyManager method forwards to that delegate. File location and password come from the
 * constructor, or from system properties with built-in defaults when the arguments are null or
 * empty. The constructor does the first load but only logs failures, so the delegate stays null
 * until some reloadKeyStore call succeeds.
 */
package com.pelvemex.cert.custom;

import java.io.FileInputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.apache.log4j.Logger;

/**
 * This Key Manager allows certificate changes without a restart.
 */
public class ReloadableX509KeyManager implements X509KeyManager {
    /**
     * System property names and fallback values read by the constructor; they apply only when the
     * matching constructor argument is null or empty.
     */
    public static String DEFAULT_KEYSTORE_KEY = "pelvemex.keystore";
    public static String DEFAULT_KEYSTORE_FILENAME = "/var/www/.keystore";
    public static String DEFAULT_KEYSTORE_PASSWORD_KEY = "pelvemex.keystore.password";
    public static String DEFAULT_KEYSTORE_PASSWORD = "changeit";

    private static Logger logger = Logger.getLogger("security");

    /**
     * Delegate for every forwarded call; it is set by reloadKeyStore and replaced by each later
     * load that finds an X509KeyManager.
     */
    private X509KeyManager default509KeyManager;
    private String keystoreFile;
    private String password;

    public ReloadableX509KeyManager() {
        this(null, null);
        logger.debug("Instantiating ReloadableX509KeyManager from no-arg constructor");
    }

    /**
     * An empty path or password is treated like null, so either falls back to its system property
     * and then to the built-in default.
     */
    public ReloadableX509KeyManager(String keystoreFile, String password) {
        logger.debug("Instantiating ReloadableX509KeyManager");
        this.keystoreFile = keystoreFile;
        if (this.keystoreFile == null || this.keystoreFile.isEmpty()) {
            this.keystoreFile = System.getProperty(DEFAULT_KEYSTORE_KEY, DEFAULT_KEYSTORE_FILENAME);
        }
        this.password = password;
        if (this.password == null || this.password.isEmpty()) {
            this.password = System.getProperty(DEFAULT_KEYSTORE_PASSWORD_KEY, DEFAULT_KEYSTORE_PASSWORD);
        }
        // Load errors are logged, not rethrown, so construction succeeds even when the keystore is
        // unreadable or the password is wrong.
        try {
            reloadKeyStore();
        } catch (Exception e) {
            logger.error("Unable to load key store: " + this.keystoreFile, e);
        }
    }

    public void reloadKeyStore() throws Exception {
        logger.debug("load key store: " + keystoreFile);
        FileInputStream fis = null;
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            KeyStore ks = KeyStore.getInstance("JKS");
            // A missing file leaves fis null, and KeyStore.load with a null stream creates an
            // empty keystore instead of failing.
            if (Files.exists(Paths.get(keystoreFile))) {
                fis = new FileInputStream(keystoreFile);
            } else {
                logger.warn(keystoreFile + " doesn't exist. Use empty keystore.");
            }
            ks.load(fis, password.toCharArray());
            // The same password both opens the store and recovers its private keys, so keys
            // protected by a different password make init fail.
            kmf.init(ks, password.toCharArray());
            KeyManager[] kms = kmf.getKeyManagers();

            // Keeps the first X509KeyManager found; if none is found, the field keeps whatever an
            // earlier load set.
            for (KeyManager km : kms) {
                if (km instanceof X509KeyManager) {
                    logger.debug("Found default X509KeyManager");
                    default509KeyManager = (X509KeyManager) km;
                    break;
                }
            }
            if (default509KeyManager == null) {
                logger.error("Unable to find default X509KeyManager");
            }
        } finally {
            // Close errors are only logged at debug level, so they cannot hide the result of the
            // load.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    logger.debug("Unable to close the key store file input stream");
                }
            }
        }
        logger.debug("Completed loading keystore: " + keystoreFile);
    }

    /**
     * Each override logs and forwards to the current delegate, so calls made after a successful
     * reload use the new keys.
     */
    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        logger. debug("ReloadableX509KeyManager.getClientAliases");
        return default509KeyManager.getClientAliases(keyType, issuers);
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        logger.debug("ReloadableX509KeyManager.chooseClientAlias");
        return default509KeyManager.chooseClientAlias(keyTypes, issuers, socket);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        logger.debug("ReloadableX509KeyManager.getServerAliases");
        return default509KeyManager.getServerAliases(keyType, issuers);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        logger.debug("ReloadableX509KeyManager.chooseServerAlias");
        return default509KeyManager.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        logger.debug("ReloadableX509KeyManager.getCertificateChain");
        return default509KeyManager.getCertificateChain(alias);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        logger.debug("ReloadableX509KeyManager.getPrivateKey");
        return default509KeyManager.getPrivateKey(alias);
    }
}
