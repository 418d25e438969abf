/*
 * Exception for shelf-configuration failures, such as a failed RAID group lookup or a failed write
 * of the persisted shelf state; each constructor passes its arguments to PelvemexException.
 */
package com.pelvemex.platform.shelf.model;

import com.pelvemex.util.PelvemexException;

public class ShelfConfigException extends PelvemexException {

    private static final long serialVersionUID = 1461444979096963682L;

    public ShelfConfigException() {
        super();
    }

    /**
     * @param message
     */
    public ShelfConfigException(String message) {
        super(message);
    }

    /**
     * @param cause
     */
    public ShelfConfigException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message
     * @param cause
     */
    public ShelfConfigException(String message, Throwable cause) {
        super(message, cause);
    }

}
