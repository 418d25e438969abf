/*
 * Immutable holder that pairs an X509 certificate with an id, a file name and one of three types.
 * All four fields are final and set only by the constructor.
 */
package com.pelvemex.intg.sm.dto;

import java.security.cert.X509Certificate;

public class Certificate {

    public enum CertificateType {
        CA,
        SIGNED,
        SELF_SIGNED
    }

    private final String id;
    private final String filename;
    private final CertificateType type;
    private final X509Certificate cert;

    public Certificate(String id, String filename, CertificateType type, X509Certificate cert) {
        this.id = id;
        this.filename = filename;
        this.type = type;
        this.cert = cert;
    }

    public String getId() {
        return id;
    }

    public String getFilename() {
        return filename;
    }

    public CertificateType getType() {
        return type;
    }

    public X509Certificate getCert() {
        return cert;
    }
}
