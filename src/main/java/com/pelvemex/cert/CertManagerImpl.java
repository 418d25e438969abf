/*
 * Manages the appliance's certificate material: CA certificates as trusted entries in the trust
 * store, one host key entry with its chain in the key store, and PEM files written from uploaded
 * content. Each store change follows the same path: load the store file, edit it in memory, write
 * it back through a temporary file and a rename, and, for the trust store, ask the reloadable
 * trust manager to reload. Every public method that loads or saves a store is synchronized on the
 * single instance, or reaches the stores only through one that is. Bouncy Castle parses PEM, while
 * key-to-certificate matching and CA alias naming come from the platform's hash calls. Store paths
 * and passwords are read again from system properties on each call.
 */
package com.pelvemex.cert;

import com.pelvemex.cert.custom.ReloadableX509KeyManager;
import com.pelvemex.cert.custom.ReloadableX509TrustManager;
import com.pelvemex.cert.custom.ReloadableX509TrustManagerFactory;
import com.pelvemex.cert.model.Certificate;
import com.pelvemex.cert.model.Certificate.CertificateType;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Keeps the appliance's TLS identity and trusted CA certificates in the JKS key and trust stores
 * that the reloadable key and trust managers read (system properties pelvemex.keystore and
 * pelvemex.truststore). CA certificates are stored under their OpenSSL subject hash name, so a
 * certificate with the same subject replaces the earlier one when overwriting is asked for.
 */
public class CertManagerImpl implements CertManager {
    /**
     * Events are logged under the category named security, not under this class's name.
     */
    private static final Logger logger = Logger.getLogger("security");

    /** Alias of the appliance's own key and certificate chain in the key store. */
    public static final String HOST_ALIAS = "host";

    /**
     * RSA modulus size in bits for keys made by generateHostKeyAndCertWithSAN.
     */
    private static final int HOST_KEY_SIZE = 2048;
    /**
     * About ten years counted from generation; the start of validity is separately set one day in
     * the past.
     */
    private static final long HOST_CERT_VALIDITY_DAYS = 3650;

    /**
     * Built eagerly and the constructor is private, so every synchronized method locks this one
     * object.
     */
    private static final CertManagerImpl instance = new CertManagerImpl();

    private CertManagerImpl() {
    }

    public static CertManager getInstance() {
        return instance;
    }

    @Override
    public void createCaCert(String content) throws PelvemexException {
        // Always overwrites, so an existing CA entry under the same alias is replaced.
        createCaCerts(Collections.singletonList(content), true);
    }

    @Override
    public synchronized void createCaCerts(Collection<String> contents, boolean overwrite) throws PelvemexException {
        // The store is loaded outside the try, so a load failure surfaces with its own message.
        KeyStore ts = loadStore(truststorePath(), truststorePassword());
        try {
            for (String content : contents) {
                List<X509Certificate> certs = parseCertificates(content);
                // One content without a certificate aborts the whole call, and because the store
                // is saved only after the loop, certificates from earlier contents are not written
                // either.
                if (certs.isEmpty()) {
                    throw new CertificateManagementException("No certificate found in the content.");
                }
                for (X509Certificate cert : certs) {
                    String alias = caAlias(cert);
                    // With overwrite false the first certificate seen under an alias wins, even
                    // within this call; with overwrite true the last one wins.
                    if (ts.containsAlias(alias) && !overwrite) {
                        logger.debug("CA certificate " + alias + " already exists, skipped.");
                        continue;
                    }
                    ts.setCertificateEntry(alias, cert);
                    logger.info("CA certificate " + alias + " added: " + cert.getSubjectX500Principal());
                }
            }
        } catch (java.security.KeyStoreException e) {
            throw new CertificateManagementException("Failed to add the CA certificate: " + e.getMessage(), e);
        }
        // Saved before the refresh so the trust manager reloads the new file.
        saveStore(ts, truststorePath(), truststorePassword());
        refreshTrustStore();
    }

    @Override
    public synchronized Collection<Certificate> getCaCert(String certId) throws PelvemexException {
        // Linear scan over a freshly loaded store; deleteCaCert uses the same string directly as
        // the store alias.
        for (Certificate c : getCaCerts()) {
            if (c.getId().equals(certId)) {
                return Collections.singletonList(c);
            }
        }
        throw new CertificateManagementException("CA certificate " + certId + " not found.");
    }

    @Override
    public synchronized Collection<Certificate> getCaCerts() {
        List<Certificate> result = new ArrayList<>();
        // Any read failure is only logged and the certificates gathered so far are returned, so an
        // unreadable store makes getCaCert report not found.
        try {
            KeyStore ts = loadStore(truststorePath(), truststorePassword());
            for (Enumeration<String> aliases = ts.aliases(); aliases.hasMoreElements();) {
                String alias = aliases.nextElement();
                // Key entries are skipped; only trusted certificate entries are listed.
                if (ts.isCertificateEntry(alias)) {
                    result.add(new Certificate(alias, alias, (X509Certificate) ts.getCertificate(alias), CertificateType.CA));
                }
            }
        } catch (Exception e) {
            logger.error("Failed to read the trust store: " + e.getMessage());
            logger.debug(Log.backtrace(e));
        }
        return result;
    }

    @Override
    public synchronized void deleteCaCert(String certId) throws PelvemexException {
        KeyStore ts = loadStore(truststorePath(), truststorePassword());
        try {
            // An absent alias and a key entry under that alias both give not found, so this cannot
            // delete the host key.
            if (!ts.isCertificateEntry(certId)) {
                throw new CertificateManagementException("CA certificate " + certId + " not found.");
            }
            ts.deleteEntry(certId);
        } catch (java.security.KeyStoreException e) {
            throw new CertificateManagementException("Failed to delete CA certificate " + certId + ": " + e.getMessage(), e);
        }
        saveStore(ts, truststorePath(), truststorePassword());
        refreshTrustStore();
        logger.info("CA certificate " + certId + " deleted.");
    }

    /**
     * The content holds the private key and the certificate chain in PEM. The certificate whose
     * modulus matches the key's leads the stored chain; it replaces the appliance's identity.
     */
    @Override
    public synchronized void createSignedCert(String content) throws PelvemexException {
        // The key is parsed first, so content without an unencrypted key fails before any
        // certificate is looked at.
        PrivateKey key = parsePrivateKey(content);
        List<X509Certificate> chain = chainForKey(content, parseCertificates(content));
        storeHostEntry(HOST_ALIAS, key, chain);
        // The first chain element is the certificate that matched the key.
        logger.info("Signed host certificate installed: " + chain.get(0).getSubjectX500Principal());
    }

    @Override
    public synchronized Collection<Certificate> getSignedCert() throws PelvemexException {
        List<Certificate> result = new ArrayList<>();
        KeyStore ks = loadStore(keystorePath(), keystorePassword());
        try {
            for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();) {
                String alias = aliases.nextElement();
                if (ks.isKeyEntry(alias)) {
                    X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                    // Self-signed is decided by comparing subject and issuer names only; the
                    // signature is not checked.
                    CertificateType type = cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())
                            ? CertificateType.SELF_SIGNED : CertificateType.SIGNED;
                    // Unlike the CA listing, the second argument here is the key store path, not
                    // the alias.
                    result.add(new Certificate(alias, keystorePath(), cert, type));
                }
            }
        } catch (java.security.KeyStoreException e) {
            throw new CertificateManagementException("Failed to read the key store: " + e.getMessage(), e);
        }
        return result;
    }

    @Override
    public synchronized void deleteSignedCertAndPrivateKey() throws PelvemexException {
        KeyStore ks = loadStore(keystorePath(), keystorePassword());
        try {
            // Every key entry is removed, whatever its alias; trusted certificate entries stay.
            // Only the key store is rewritten and no refresh call follows.
            for (String alias : Collections.list(ks.aliases())) {
                if (ks.isKeyEntry(alias)) {
                    ks.deleteEntry(alias);
                    logger.info("Host certificate and private key " + alias + " deleted.");
                }
            }
        } catch (java.security.KeyStoreException e) {
            throw new CertificateManagementException("Failed to delete the host certificate: " + e.getMessage(), e);
        }
        saveStore(ks, keystorePath(), keystorePassword());
    }

    /**
     * Writes a trust store holding exactly the given certificates, the first under alias and the
     * others under alias followed by their position, at the trust store path.
     */
    @Override
    public synchronized void generateTrustStoreFile(Collection<Certificate> certificates, String alias, String storePassword)
            throws PelvemexException {
        try {
            KeyStore ts = KeyStore.getInstance("JKS");
            // Starts from an empty store, so the file at the trust store path is replaced, not
            // merged.
            ts.load(null, null);
            int i = 0;
            for (Certificate c : certificates) {
                // For alias ca and three certificates the entries become ca, ca1 and ca2.
                ts.setCertificateEntry(i == 0 ? alias : alias + i, c.getCert());
                i++;
            }
            // Written with the caller's password, while later loads of the trust store use
            // truststorePassword(), so they can read it only when the two match.
            saveStore(ts, truststorePath(), storePassword.toCharArray());
        } catch (PelvemexException e) {
            // Rethrown as is so the message from saveStore is not wrapped twice.
            throw e;
        } catch (Exception e) {
            throw new CertificateManagementException("Failed to generate the trust store: " + e.getMessage(), e);
        }
        refreshTrustStore();
    }

    /**
     * Generates a new RSA key and a self-signed certificate for this host, whose subject
     * alternative names are the host name, the host name in the cluster domain when one is given,
     * and the host's addresses. It replaces the appliance's identity under id (the host alias when
     * null).
     */
    @Override
    public synchronized void generateHostKeyAndCertWithSAN(String id, String clusterDomain) throws PelvemexException {
        // A null or blank id falls back to HOST_ALIAS.
        String alias = StringUtils.isBlank(id) ? HOST_ALIAS : id;
        String hostname;
        try {
            hostname = Platform.get().getHostname().trim();
        } catch (ExecFailedException e) {
            throw new CertificateManagementException("Failed to get the host name: " + e.getMessage(), e);
        }
        // Insertion order is kept for the extension and equal names are stored once.
        Set<GeneralName> names = new LinkedHashSet<>();
        names.add(new GeneralName(GeneralName.dNSName, hostname));
        // The cluster name is added only to a bare host name: node1 with domain cluster.local adds
        // node1.cluster.local, while node1.example adds nothing.
        if (StringUtils.isNotBlank(clusterDomain) && !hostname.contains(".")) {
            names.add(new GeneralName(GeneralName.dNSName, hostname + "." + clusterDomain));
        }
        try {
            // Loopback addresses are left out; a name that does not resolve leaves only DNS names
            // in the extension.
            for (InetAddress address : InetAddress.getAllByName(hostname)) {
                if (!address.isLoopbackAddress()) {
                    names.add(new GeneralName(GeneralName.iPAddress, address.getHostAddress()));
                }
            }
        } catch (UnknownHostException e) {
            logger.debug("Host name " + hostname + " does not resolve; no address in the certificate.");
        }

        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(HOST_KEY_SIZE, new SecureRandom());
            KeyPair keyPair = generator.generateKeyPair();
            X500Name subject = new X500Name("CN=" + hostname);
            // Backdated one day, so a peer whose clock runs slightly behind still sees the
            // certificate as valid.
            Date notBefore = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
            Date notAfter = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(HOST_CERT_VALIDITY_DAYS));
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject,
                    new BigInteger(64, new SecureRandom()), notBefore, notAfter, subject, keyPair.getPublic());
            // The extension is marked non-critical.
            builder.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(names.toArray(new GeneralName[names.size()])));
            X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
            // Replaces every existing key entry, as createSignedCert does.
            storeHostEntry(alias, keyPair.getPrivate(), Collections.singletonList(cert));
            logger.info("Generated host key and self-signed certificate for " + names.size() + " names of " + hostname);
        } catch (PelvemexException e) {
            throw e;
        } catch (Exception e) {
            throw new CertificateManagementException("Failed to generate the host certificate: " + e.getMessage(), e);
        }
    }

    /**
     * Splits PEM content holding a private key and its certificate chain into a certificate file
     * (the chain, the key's certificate first) and a key file.
     */
    @Override
    public void createFilesFromSignedCerts(File publicCertFile, File privateKeyFile, String content) throws PelvemexException {
        // No store is read or written, so this method needs no lock.
        PrivateKey key = parsePrivateKey(content);
        List<X509Certificate> chain = chainForKey(content, parseCertificates(content));
        StringBuilder pem = new StringBuilder();
        for (X509Certificate cert : chain) {
            pem.append(toPem(cert));
        }
        saveFile(publicCertFile, pem.toString());
        // The key is always written as unencrypted PKCS#8 under the PRIVATE KEY label, whatever
        // PEM form it arrived in.
        saveFile(privateKeyFile, pem("PRIVATE KEY", key.getEncoded()));
    }

    @Override
    public void createFilesFromCaCert(File certFile, String content) throws PelvemexException {
        // Certificates are re-encoded, so keys and text around the PEM blocks are not copied to
        // the file.
        List<X509Certificate> certs = parseCertificates(content);
        if (certs.isEmpty()) {
            throw new CertificateManagementException("No certificate found in the content.");
        }
        StringBuilder pem = new StringBuilder();
        for (X509Certificate cert : certs) {
            pem.append(toPem(cert));
        }
        saveFile(certFile, pem.toString());
    }

    /**
     * Reads the PEM certificates of the stream, skipping any key; fileLocation names their source
     * and, with the position, their ids.
     */
    @Override
    public Collection<Certificate> load(String fileLocation, InputStream inputStream, CertificateType certType)
            throws PelvemexException {
        List<Certificate> result = new ArrayList<>();
        int i = 0;
        // Closing the parser also closes the caller's stream; an empty stream gives an empty list.
        for (X509Certificate cert : parseCertificates(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            // Ids are the location plus position, for example ca.pem-0 and ca.pem-1.
            result.add(new Certificate(fileLocation + "-" + i++, fileLocation, cert, certType));
        }
        return result;
    }

    public void saveFile(File file, String content) throws PelvemexException {
        try {
            FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new CertificateManagementException("Failed to write " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * Raises an alert for each host certificate that expires within the threshold
     * (pelvemex.certificate.host.exp.alert.threshold.days, 30 by default) or has expired.
     */
    public void checkHostCertExpirationThreshold() throws PelvemexException {
        int thresholdDays = Constants.getAsInt(Constants.CERT_HOST_CERT_EXPIRATION_ALERT_THRESHOLD_IN_DAYS, 30);
        for (Certificate c : getSignedCert()) {
            // Days are truncated toward zero: 30.9 days left gives 30, which alerts at the default
            // threshold, and an expired certificate gives zero or a negative count.
            long daysLeft = TimeUnit.MILLISECONDS.toDays(c.getCert().getNotAfter().getTime() - System.currentTimeMillis());
            if (daysLeft <= thresholdDays) {
                Log.log(Log.Message.HOST_CERT_EXPIRATION_ALERT, c.getId(), c.getCert().getNotAfter());
            }
        }
    }

    private void storeHostEntry(String alias, PrivateKey key, List<X509Certificate> chain) throws PelvemexException {
        KeyStore ks = loadStore(keystorePath(), keystorePassword());
        try {
            // Every key entry goes first, so the store keeps a single identity under the new
            // alias.
            for (String a : Collections.list(ks.aliases())) {
                if (ks.isKeyEntry(a)) {
                    ks.deleteEntry(a);
                }
            }
            // The key is protected with the same password as the store.
            ks.setKeyEntry(alias, key, keystorePassword(), chain.toArray(new X509Certificate[chain.size()]));
        } catch (java.security.KeyStoreException e) {
            throw new CertificateManagementException("Failed to store the host certificate: " + e.getMessage(), e);
        }
        saveStore(ks, keystorePath(), keystorePassword());
    }

    /**
     * Orders the certificates so that the one matching the content's private key comes first,
     * comparing the modulus hashes that the platform computes.
     */
    private List<X509Certificate> chainForKey(String content, List<X509Certificate> certs) throws PelvemexException {
        // The hash is taken over the key re-encoded as PKCS#8 PEM, not over the raw content; a
        // null result means the platform rejected the key.
        String keyHash = Platform.get().getModulesHash(privateKeyPem(content), true);
        if (keyHash == null) {
            throw new CertificateManagementException("The private key is not valid.");
        }
        for (X509Certificate cert : certs) {
            // The first match wins and the rest keep their order: for [intermediate, leaf, root]
            // with the key matching leaf the chain becomes [leaf, intermediate, root].
            if (keyHash.equals(Platform.get().getModulesHash(toPem(cert), false))) {
                List<X509Certificate> chain = new ArrayList<>();
                chain.add(cert);
                for (X509Certificate other : certs) {
                    // Compared by identity, so another equal certificate in the content is still
                    // kept.
                    if (other != cert) {
                        chain.add(other);
                    }
                }
                return chain;
            }
        }
        throw new CertificateManagementException("No certificate matches the private key.");
    }

    private PrivateKey parsePrivateKey(String content) throws PelvemexException {
        try (PEMParser parser = new PEMParser(new StringReader(content))) {
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            // The first key found is returned; a PEMKeyPair comes from a traditional key block and
            // PrivateKeyInfo from a PKCS#8 one.
            for (Object o = parser.readObject(); o != null; o = parser.readObject()) {
                if (o instanceof PEMKeyPair) {
                    return converter.getPrivateKey(((PEMKeyPair) o).getPrivateKeyInfo());
                } else if (o instanceof PrivateKeyInfo) {
                    return converter.getPrivateKey((PrivateKeyInfo) o);
                }
            }
        } catch (IOException e) {
            throw new CertificateManagementException("The content is not valid PEM: " + e.getMessage(), e);
        }
        // Encrypted keys are parsed as other types and skipped, so they end here.
        throw new CertificateManagementException("No unencrypted private key found in the content.");
    }

    private String privateKeyPem(String content) throws PelvemexException {
        return pem("PRIVATE KEY", parsePrivateKey(content).getEncoded());
    }

    private List<X509Certificate> parseCertificates(String content) throws PelvemexException {
        // Checked here because a StringReader cannot wrap null.
        if (content == null) {
            throw new CertificateManagementException("No certificate content.");
        }
        return parseCertificates(new StringReader(content));
    }

    private List<X509Certificate> parseCertificates(Reader reader) throws PelvemexException {
        List<X509Certificate> certs = new ArrayList<>();
        try (PEMParser parser = new PEMParser(reader)) {
            JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
            // Objects other than certificates, such as keys, are skipped.
            for (Object o = parser.readObject(); o != null; o = parser.readObject()) {
                if (o instanceof X509CertificateHolder) {
                    certs.add(converter.getCertificate((X509CertificateHolder) o));
                }
            }
        } catch (Exception e) {
            throw new CertificateManagementException("The certificate is not valid: " + e.getMessage(), e);
        }
        return certs;
    }

    private String caAlias(X509Certificate cert) throws PelvemexException {
        String hash = Platform.get().getCertHash(toPem(cert));
        // A blank hash is refused so that no certificate is stored under an empty alias.
        if (StringUtils.isBlank(hash)) {
            throw new CertificateManagementException("Failed to hash the certificate " + cert.getSubjectX500Principal());
        }
        // Trimmed so whitespace around the platform output is not part of the alias.
        return hash.trim();
    }

    private static String toPem(X509Certificate cert) throws PelvemexException {
        try {
            return pem("CERTIFICATE", cert.getEncoded());
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new CertificateManagementException("The certificate is not valid: " + e.getMessage(), e);
        }
    }

    private static String pem(String type, byte[] der) {
        // The MIME encoder breaks lines at 64 characters and adds no trailing separator, hence the
        // newline before END: 1000 DER bytes give 1336 characters, 20 full lines and one of 56.
        return "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    /** A missing store file reads as an empty store, as the reloadable managers treat it. */
    private KeyStore loadStore(String path, char[] password) throws PelvemexException {
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            File file = new File(path);
            // A wrong password or a corrupt file fails in load and is reported as a failure to
            // load the path.
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    ks.load(in, password);
                }
            } else {
                // Loading from null initializes an empty in-memory store.
                ks.load(null, null);
            }
            return ks;
        } catch (Exception e) {
            throw new CertificateManagementException("Failed to load " + path + ": " + e.getMessage(), e);
        }
    }

    private void saveStore(KeyStore ks, String path, char[] password) throws PelvemexException {
        File file = new File(path);
        // Writing beside the target and renaming keeps readers from seeing a half-written store.
        File tmp = new File(path + ".tmp");
        try {
            if (file.getParentFile() != null) {
                // Missing parent directories are created.
                file.getParentFile().mkdirs();
            }
            try (OutputStream out = new FileOutputStream(tmp)) {
                ks.store(out, password);
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("rename of " + tmp + " failed");
            }
        } catch (Exception e) {
            // On any failure the temporary file is removed and the existing store file is left
            // untouched.
            FileUtils.deleteQuietly(tmp);
            throw new CertificateManagementException("Failed to save " + path + ": " + e.getMessage(), e);
        }
    }

    /**
     * Makes the running trust manager read the changed trust store, unless
     * pelvemex.ssl.truststore.disable is set, trying up to pelvemex.certificate.store.refresh.max.retry
     * times (3 by default).
     */
    private void refreshTrustStore() {
        if (Constants.getAsBoolean(Constants.CONTEXT_DISABLE_SSL_TRUSTSTORE, false)) {
            return;
        }
        ReloadableX509TrustManager trustManager = ReloadableX509TrustManagerFactory.getInstance().getTrustManager();
        // Without a trust manager there is nothing to reload.
        if (trustManager == null) {
            return;
        }
        int maxRetry = Constants.getAsInt(Constants.CERT_STORE_REFRESH_MAX_RETRY, 3);
        // Retries follow each other at once; a limit of zero or less makes no attempt.
        for (int attempt = 1; attempt <= maxRetry; attempt++) {
            try {
                trustManager.reloadTrustStore();
                return;
            } catch (Exception e) {
                // Failures are only logged, so the caller's change stays saved even when no reload
                // succeeds.
                logger.error("Trust store refresh attempt " + attempt + " failed: " + e.getMessage());
            }
        }
    }

    private static String keystorePath() {
        // Read on every call, so changing the property redirects all later operations.
        return System.getProperty(ReloadableX509KeyManager.DEFAULT_KEYSTORE_KEY, ReloadableX509KeyManager.DEFAULT_KEYSTORE_FILENAME);
    }

    private static char[] keystorePassword() {
        // A new array is built on every call from the property or its default.
        return System.getProperty(ReloadableX509KeyManager.DEFAULT_KEYSTORE_PASSWORD_KEY,
                ReloadableX509KeyManager.DEFAULT_KEYSTORE_PASSWORD).toCharArray();
    }

    private static String truststorePath() {
        return System.getProperty(ReloadableX509TrustManager.DEFAULT_TRUSTSTORE_KEY, ReloadableX509TrustManager.DEFAULT_TRUSTSTORE_FILENAME);
    }

    private static char[] truststorePassword() {
        return System.getProperty(ReloadableX509TrustManager.DEFAULT_TRUSTSTORE_PASSWORD_KEY,
                ReloadableX509TrustManager.DEFAULT_TRUSTSTORE_PASSWORD).toCharArray();
    }
}
