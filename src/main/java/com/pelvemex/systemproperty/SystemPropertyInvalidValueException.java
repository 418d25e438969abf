package com.pelvemex.systemproperty;

import com.pelvemex.api.rest.v310.dto.PelvemexException;

/**
 * This exception is thrown when an invalid custom value is set for a system property.
 */
public class SystemPropertyInvalidValueException extends PelvemexException {
    /**
     * Extends the PelvemexException from the REST DTO package, not com.pelvemex.util.
     */
    public SystemPropertyInvalidValueException(String message) {
        super(message);
    }
}
