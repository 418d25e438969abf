/*
 * A separate runtime exception subtype, so callers can catch this failure apart from other
 * PelvemexRuntimeException cases. It adds no fields or logic beyond its serialization id.
 */
package com.pelvemex.api.rest.v110.dto;

/**
 * Each constructor passes its arguments unchanged to the matching PelvemexRuntimeException
 * constructor.
 */
public class LicenseException extends PelvemexRuntimeException {
    private static final long serialVersionUID = -7027989857480303238L;

    public LicenseException() {
        super();
    }

    public LicenseException(final String message) {
        super(message);
    }

    public LicenseException(final Throwable cause) {
        super(cause);
    }

    public LicenseException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
