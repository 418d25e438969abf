/*
 * Carries a two-value status and a message about a disk-encryption attempt, both marshalled as XML
 * attributes.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Outcome of enabling or testing disk encryption against a key server.
 */
@XmlRootElement
public class ApplianceDiskEncryptionResult extends PelvemexObject {

    /**
     * A string-based XML enum: each constant marshals as its own name, OK or FAILED, and any other
     * text won't map to a constant on unmarshal.
     */
    @XmlEnum(String.class)
    public enum ApplianceEncryptionStatus {
        OK, FAILED
    }

    /**
     * Null until set, which is neither OK nor FAILED.
     */
    private ApplianceEncryptionStatus status;
    private String message;

    @XmlAttribute
    public ApplianceEncryptionStatus getStatus() {
        return status;
    }

    public void setStatus(ApplianceEncryptionStatus status) {
        this.status = status;
    }

    @XmlAttribute
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "ApplianceDiskEncryptionResult [status=" + status + ", message=" + message + "]";
    }
}
