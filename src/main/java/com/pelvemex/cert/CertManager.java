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
     * Add the CA certificates held in PEM content to the trust store.
     *
     * @param content
     *            the PEM content holding the certificates
     * @throws PelvemexException
     *             if failed to add the cert.
     */
    void createCaCert(String content) throws PelvemexException;

    /**
     * Add the CA certificates of several PEM contents. See
     * {@link #createCaCert(String)}.
     *
     * @param contents
     *            the PEM contents holding the certificates
     * @param overwrite
     *            true to overwrite existing cert of the same subject. false to
     *            skip.
     * @throws PelvemexException
     */
    void createCaCerts(Collection<String> contents, boolean overwrite) throws PelvemexException;

    /**
     * Return an array of self signed certificate by id.
     *
     * @param certId
     *            the id to query caCerts
     * @return an array of certificates
     * @throws PelvemexException
     *             if the cert is not found
     */
    Collection<Certificate> getCaCert(String certId) throws PelvemexException;

    /**
     * Return all the self signed certificates.
     *
     * @return an array of certificates
     */
    Collection<Certificate> getCaCerts();

    void deleteCaCert(String certId) throws PelvemexException;

    void createSignedCert(String content) throws PelvemexException;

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
     * Takes a full-chain PEM file and a separate key file, which receive the certificate chain and
     * the private key held in the PEM content.
     */
    void createFilesFromSignedCerts(File fullChainPemCert, File keyFile, String content) throws PelvemexException;

    void createFilesFromCaCert(File certFile, String content) throws PelvemexException;

    /**
     * Takes both a file location and a stream. Which one an implementation reads is not fixed
     * here.
     */
    Collection<Certificate> load(String fileLocation, InputStream inputStream, Certificate.CertificateType certType) throws  PelvemexException;
}
