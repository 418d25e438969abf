/*
 * Pairs a VM uuid string with a numeric replication id. Both are exposed as XML attributes with
 * plain getters and setters, and no checks are made.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Pairs a VM uuid with its replication id.
 * 
 */
@XmlRootElement
public class ReplicationVmReplIdObject extends PelvemexObject {
    private String vmUuid;

    /**
     * A primitive long, so an id that was never set reads and marshals as 0, not null.
     */
    private long replId;

    @XmlAttribute
    public String getVmUuid() {
        return vmUuid;
    }

    public void setVmUuid(String vmUuid) {
        this.vmUuid = vmUuid;
    }

    @XmlAttribute
    public long getReplId() {
        return replId;
    }

    public void setReplId(long replId) {
        this.replId = replId;
    }
}
