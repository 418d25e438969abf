/*
 * Enumerates a license's activation states, each paired with a numeric code and a name; the two
 * static lookups resolve a state from text or from a code and throw IllegalArgumentException when
 * nothing matches.
 */
package com.pelvemex.api.rest.v310.dto.domain;

import javax.xml.bind.annotation.XmlEnum;

/**
 * The License Activation Status supported on a Pelvemex Server.
 */
@XmlEnum(String.class)
public enum LicenseActivationState {
    UNKNOWN(0, "UNKNOWN"),
    INACTIVE(1, "INACTIVE"),
    ACTIVE(2, "ACTIVE"),
    EXPIRED(3, "EXPIRED");

    private int statusCode;
    private String statusName;

    LicenseActivationState(int statusCode, String statusName) {
        this.statusCode = statusCode;
        this.statusName = statusName;
    }

    /**
     * Case-insensitive; since each statusName equals its constant name, "active" and "ACTIVE" both
     * give ACTIVE. A null name matches nothing and throws IllegalArgumentException rather than
     * NullPointerException.
     */
    public static LicenseActivationState getActivationStatusFromName(final String name) throws IllegalArgumentException {
        for (LicenseActivationState status: LicenseActivationState.values()) {
            if (status.name().equalsIgnoreCase(name) || status.statusName.equalsIgnoreCase(name)) {
                return status;
            }
        }

        throw new IllegalArgumentException("License status : '" + name + "' does not match with the available statuses.");
    }

    /**
     * Codes run 0 to 3; e.g. 3 gives EXPIRED, while 4 throws.
     */
    public static LicenseActivationState getActivationStatusFromCode(int code) throws IllegalArgumentException{
        for (LicenseActivationState status: LicenseActivationState.values()) {
            if (status.statusCode == code) {
                return status;
            }
        }

        throw new IllegalArgumentException("License status code: '" + code + "' does not match with the available codes.");
    }
}
