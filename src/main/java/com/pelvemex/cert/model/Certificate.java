package com.pelvemex.cert.model;

import java.security.cert.X509Certificate;

/**
 * An X.509 certificate that the appliance holds, under its id in the key or trust store; the
 * filename names the store or source it was read from.
 */
public class Certificate {

    public enum CertificateType {
        CA,
        SIGNED,
        SELF_SIGNED,
    }

    private final String id;
    private final String filename;
    private final X509Certificate cert;
    private final CertificateType type;

    public Certificate(String id, String filename, X509Certificate cert, CertificateType type) {
        this.id = id;
        this.filename = filename;
        this.cert = cert;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getFilename() {
        return filename;
    }

    public X509Certificate getCert() {
        return cert;
    }

    public CertificateType getType() {
        return type;
    }
}
