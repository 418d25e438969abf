package com.pelvemex.systemproperty;

import com.pelvemex.util.PelvemexException;

/**
 * This exception is thrown when an unsupported system property is accessed.
 */
public class SystemPropertyUnsupportedException extends PelvemexException {
    /**
     * Extends com.pelvemex.util.PelvemexException, unlike the invalid-value exception.
     */
    public SystemPropertyUnsupportedException(String message) {
        super(message);
    }
}
