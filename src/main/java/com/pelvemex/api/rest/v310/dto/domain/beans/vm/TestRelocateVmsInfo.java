/*
 * Describes one relocation problem by pairing an identifier with an error category and a free-text
 * reason, each an XML attribute. It is built either with setters or through the chaining
 * withErrorType and withReason methods. toString renders it as JSON with Gson.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.vm;

import com.google.gson.Gson;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Info returned by call for estimate of relocation errors/reasons.
 *
 */
@XmlRootElement
@TgcOnly
@Undocumented
public class TestRelocateVmsInfo extends PelvemexObject {

    /**
     * Three categories, marshalled by constant name.
     */
    @XmlEnum(String.class)
    public enum RelocateVmsErrorType {
        VMSTORE_NOT_ELIGIBLE,
        DATASTORE_NOT_ELIGIBLE,
        VM_NOT_ELIGIBLE
    }

    /**
     * All three fields are null until set, and the Gson-based toString omits any field left null.
     */
    private String pelvemexUuid;
    private RelocateVmsErrorType errorType;
    private String reason;

    @XmlAttribute
    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    @XmlAttribute
    public String getPelvemexUuid() {
        return pelvemexUuid;
    }

    public void setPelvemexUuid(String pelvemexUuid) {
        this.pelvemexUuid = pelvemexUuid;
    }

    @XmlAttribute
    public RelocateVmsErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(RelocateVmsErrorType errorType) {
        this.errorType = errorType;
    }

    /**
     * Returns this so a result can be built in one expression, for example new
     * TestRelocateVmsInfo().withErrorType(VM_NOT_ELIGIBLE).withReason(msg); pelvemexUuid has no such
     * form.
     */
    public TestRelocateVmsInfo withErrorType(RelocateVmsErrorType type) {
        setErrorType(type);
        return this;
    }

    /**
     * Same chaining pattern as withErrorType, applied to the reason text.
     */
    public TestRelocateVmsInfo withReason(String msg) {
        setReason(msg);
        return this;
    }



    @Override
    public String toString() {
        return new Gson().toJson(this);
    }


}
