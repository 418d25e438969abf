package com.pelvemex.cert;

import com.pelvemex.util.PelvemexException;

/**
 * A certificate could not be created, loaded, stored or deleted.
 */
public class CertificateManagementException extends PelvemexException {
    private static final long serialVersionUID = -5213760594541071585L;

    public CertificateManagementException(String message) {
        super(message);
    }

    public CertificateManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
