package com.pelvemex.qos.model;

import com.pelvemex.util.PelvemexException;

/**
 * Checked exception for QoS config save and delete failures. The constructors only pass through to
 * PelvemexException.
 */
public class QoSConfigException extends PelvemexException {

    private static final long serialVersionUID = 291397317151864486L;

    public QoSConfigException() {
        super();
    }

    public QoSConfigException(String message) {
        super(message);
    }

    public QoSConfigException(Throwable cause) {
        super(cause);
    }

    public QoSConfigException(String message, Throwable cause) {
        super(message, cause);
    }

}
