package com.pelvemex.platform.config;

import com.pelvemex.util.PelvemexException;

/**
 * Declared by the ApplianceManager setters. The constructors pass straight through to
 * PelvemexException.
 */
public class ApplianceConfigException extends PelvemexException {

    private static final long serialVersionUID = 1536126079093851343L;

    public ApplianceConfigException(String message) {
        super(message);
    }

    public ApplianceConfigException(String message, Throwable cause) {
        super(message, cause);
    }

    public ApplianceConfigException(Throwable cause) {
        super(cause);
    }
}
