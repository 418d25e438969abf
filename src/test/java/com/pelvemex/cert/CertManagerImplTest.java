/*
 * Tests host certificate generation and trust-store building against files in a per-test temporary
 * folder. setUp points the key-store and trust-store system properties into that folder and
 * installs a platform whose host name ends with a newline; tearDown restores the platform and
 * clears both properties. The test generates a self-signed certificate, collects its DNS
 * alternative names, and writes a JKS trust store from it. It then loads that store into a
 * standard trust manager and shows that a regenerated certificate is rejected by it.
 */
package com.pelvemex.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvemex.cert.custom.ReloadableX509KeyManager;
import com.pelvemex.cert.custom.ReloadableX509TrustManager;
import com.pelvemex.cert.model.Certificate;
import com.pelvemex.platform.Platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertManagerImplTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds the platform that was active before setUp, so tearDown can restore it.
     */
    private Platform savedPlatform;
    /**
     * The trust-store file that the manager writes and trustManager reads. It is the same path
     * given in the trust-store system property.
     */
    private File truststore;

    @Before
    public void setUp() {
        truststore = new File(tmp.getRoot(), "truststore");
        System.setProperty(ReloadableX509KeyManager.DEFAULT_KEYSTORE_KEY, new File(tmp.getRoot(), "keystore").getPath());
        System.setProperty(ReloadableX509TrustManager.DEFAULT_TRUSTSTORE_KEY, truststore.getPath());
        savedPlatform = Platform.get();
        Platform.set(new Platform() {
            @Override
            public String getHostname() {
                // The trailing newline has to be dropped by the manager, because the assertions
                // expect localhost and localhost.cluster.example without it.
                return "localhost\n";
            }
        });
    }

    @After
    public void tearDown() {
        Platform.set(savedPlatform);
        System.clearProperty(ReloadableX509KeyManager.DEFAULT_KEYSTORE_KEY);
        System.clearProperty(ReloadableX509TrustManager.DEFAULT_TRUSTSTORE_KEY);
    }

    @Test
    public void generatedHostCertificateCarriesItsNamesAndOnlyTheBuiltStoreTrustsIt() throws Exception {
        CertManager manager = CertManagerImpl.getInstance();
        // With a null first argument and the domain cluster.example, the expected DNS names are
        // the bare host name and the host name joined to the domain.
        manager.generateHostKeyAndCertWithSAN(null, "cluster.example");
        Collection<Certificate> host = manager.getSignedCert();
        assertEquals(1, host.size());
        X509Certificate cert = host.iterator().next().getCert();
        assertEquals(Certificate.CertificateType.SELF_SIGNED, host.iterator().next().getType());
        List<Object> dnsNames = new ArrayList<>();
        for (List<?> san : cert.getSubjectAlternativeNames()) {
            // Each alternative name is a two-element list of type and value. Type 2 is dNSName in
            // X.509's GeneralName, so only DNS entries are kept.
            if ((Integer) san.get(0) == 2) {
                dnsNames.add(san.get(1));
            }
        }
        assertTrue(dnsNames.contains("localhost"));
        assertTrue(dnsNames.contains("localhost.cluster.example"));

        // The store is written under alias host with password store-secret, and the same password
        // must be used to load it below.
        manager.generateTrustStoreFile(host, "host", "store-secret");
        X509TrustManager trust = trustManager("store-secret");
        // Returns normally when the chain is trusted; a CertificateException here fails the test.
        trust.checkServerTrusted(new X509Certificate[] {cert}, "RSA");

        // A new host key replaces the old one, and the store built for the old one rejects it.
        manager.generateHostKeyAndCertWithSAN(null, null);
        Collection<Certificate> renewed = manager.getSignedCert();
        assertEquals(1, renewed.size());
        try {
            // The trust store was not rebuilt after renewal, so it holds only the old certificate
            // and must reject the new one.
            trust.checkServerTrusted(new X509Certificate[] {renewed.iterator().next().getCert()}, "RSA");
            fail("a certificate outside the trust store was trusted");
        } catch (CertificateException expected) {
        }
    }

    private X509TrustManager trustManager(String password) throws Exception {
        // Loads the JKS file with the given password. The default-algorithm factory is initialised
        // from it, and the cast takes the first trust manager as an X509TrustManager.
        KeyStore ts = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(truststore)) {
            ts.load(in, password.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        return (X509TrustManager) tmf.getTrustManagers()[0];
    }
}
