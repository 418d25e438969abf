package com.pelvemex.oms.exception;

/**
 * Checked exception with only a message, declared by every Async method of StorageObjectManager.
 */
public class JobServiceBusyException extends Exception {
    private static final long serialVersionUID = 1L;

    public JobServiceBusyException(String message) {
        super(message);
    }
}
