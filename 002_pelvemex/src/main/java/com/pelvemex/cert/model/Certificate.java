package com.pelvemex.cert.model;

import java.security.cert.X509Certificate;

/**
 * An X.509 certificate that the appliance holds, under its id in the key or trust store.
 */
public class Certificate {

    public enum CertificateType {
        CA,
        SIGNED,
        SELF_SIGNED,
    }

    private final String id;
    private final X509Certificate cert;
    private final CertificateType type;

    public Certificate(String id, X509Certificate cert, CertificateType type) {
        this.id = id;
        this.cert = cert;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public X509Certificate getCert() {
        return cert;
    }

    public CertificateType getType() {
        return type;
    }
}
