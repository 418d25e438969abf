package com.pelvemex.securevm.model;

/**
 * Result of the platform's disk encryption test or enable, read from the JSON that the platform
 * command prints.
 */
public class EncryptionResult {

    public enum EncryptionStatus {
        OK,
        FAILED,
    }

    private EncryptionStatus status;

    private String message;

    public EncryptionStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
