package com.pelvemex.securevm.model;

import com.google.gson.annotations.SerializedName;

/**
 * Data object to hold info about encryption state of the disk.
 */
public class EncryptionStatus {

    // Data
    // ----

    public enum EncryptionState {
        /**
         * Adapter maps NONE, and anything other than ENABLED or NOT_ENABLED, to a NONE DTO state.
         */
        NONE,
        NOT_ENABLED,
        ENABLED,
    }

    private EncryptionState state;

    /**
     * Gson reads and writes this field under the JSON key "fips".
     */
    @SerializedName("fips")
    private boolean isFipsEncryptionEnabled;

    private String status;

    /**
     * Adapter publishes this value as the DTO's key timestamp, and toString labels it
     * keyTimestamp.
     */
    private long keyAge;

    private String message;
    private KeyServer keyServer;

    // Accessors
    // ---------

    public EncryptionState getState() {
        return state;
    }

    public void setState(EncryptionState state) {
        this.state = state;
    }

    /**
     * The status of disk encryption.
     *
     * If the encryption state is NONE or NOT_ENABLED does not have a meaningful value.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /*
     * Does this encryption have FIPS mode enabled
     */
    public boolean getIsFipsEncryptionEnabled() {
        return isFipsEncryptionEnabled;
    }

    public void setIsFipsEncryptionEnabled(boolean isFipsEncryptionEnabled) {
        this.isFipsEncryptionEnabled = isFipsEncryptionEnabled;
    }

    public long getKeyAge() {
        return keyAge;
    }

    public void setKeyAge(long keyAge) {
        this.keyAge = keyAge;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The key server associated with the encryption.
     */
    public KeyServer getKeyServer() {
        return keyServer;
    }

    public void setKeyServer(KeyServer keyServer) {
        this.keyServer = keyServer;
    }

    @Override
    public String toString() {
        // Status is left out of this output.
        return "[ state: " + state +
                ", message: " + message +
                ", keyTimestamp: " + keyAge +
                ", keyServer: " + keyServer +
                ", isFipsEncryptionEnabled: " + getIsFipsEncryptionEnabled() +
                "]";
    }
}
