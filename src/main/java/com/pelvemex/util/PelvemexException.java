package com.pelvemex.util;

/**
 * PelvemexException extends Exception and is a general Pelvemex exception.
 * Programmers may throw PelvemexException or any sub-exception.
 */
public class PelvemexException extends Exception {

    /**
     * A checked exception: it must be declared or caught.
     */
    public PelvemexException() {
    }

    public PelvemexException(Throwable cause) {
        super(cause);
    }

    public PelvemexException(String message) {
        super(message);
    }

    public PelvemexException(String message, Throwable cause) {
        super(message, cause);
    }

}
