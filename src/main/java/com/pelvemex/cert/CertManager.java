package com.pelvemex.cert;

import com.pelvemex.cert.model.Certificate;
import com.pelvemex.util.PelvemexException;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;

/**
 * Creates, loads, exports and deletes self-signed and signed certificates. Failures are reported
 * as PelvemexException.
 */
public interface CertManager {
    /**
     * Generate a self signed certificate for a hostname. For example,
     * client.example.com.
     *
     * @param hostname
     *            the hostname to generate certificate
     * @throws PelvemexException
     *             if failed to generate the cert.
     */
    void createCaCert(String hostname) throws PelvemexException;

    /**
     * Generate an array of self signed certificates. See
     * {@link #createCaCert(String)}.
     *
     * @param hostnames
     *            the hostnames to generate certificates
     * @param overwrite
     *            true to overwrite existing cert of the same hostname. false to
     *            skip.
     * @throws PelvemexException
     */
    void createCaCerts(Collection<String> hostnames, boolean overwrite) throws PelvemexException;

    /**
     * Return an array of self signed certificate by hostname.
     *
     * @param hostname
     *            the hostname to query caCerts
     * @return an array of certificates
     * @throws PelvemexException
     *             if the cert is not found
     */
    Collection<Certificate> getCaCert(String hostname) throws PelvemexException;

    /**
     * Return all the self signed certificates.
     *
     * @return an array of certificates
     */
    Collection<Certificate> getCaCerts();

    void deleteCaCert(String certId) throws PelvemexException;

    void createSignedCert(String certId) throws PelvemexException;

    /**
     * Return all the signed certificates.
     *
     * @return an array of certificates
     */
    Collection<Certificate> getSignedCert() throws PelvemexException;

    /**
     * Takes no id, so it acts on the signed certificate and key as a whole rather than on one
     * certificate.
     */
    void deleteSignedCertAndPrivateKey() throws PelvemexException;

    /**
     * The given certificates are written to a trust store under the given alias and protected by
     * storePassword.
     */
    void generateTrustStoreFile(Collection<Certificate> certificates, String alias, String storePassword) throws PelvemexException;

    void generateHostKeyAndCertWithSAN(String id, String clusterDomain) throws PelvemexException;

    /**
     * Takes a full-chain PEM file and a separate key file. The alias names the entry they produce.
     */
    void createFilesFromSignedCerts(File fullChainPemCert, File keyFile, String alias) throws PelvemexException;

    void createFilesFromCaCert(File certFile, String file) throws PelvemexException;

    /**
     * Takes both a file location and a stream. Which one an implementation reads is not fixed
     * here.
     */
    Collection<Certificate> load(String fileLocation, InputStream inputStream, Certificate.CertificateType certType) throws  PelvemexException;
}
