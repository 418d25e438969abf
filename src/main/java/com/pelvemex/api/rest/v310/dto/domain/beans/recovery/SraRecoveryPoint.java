/*
 * A JAXB bean pairing a recovery time, written as the time attribute, with an optional
 * VmImageConsistencyEnabled child element whose type is an empty marker with no fields.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The time that a device can be recovered to.
 */
@Undocumented
@XmlType(name = "RecoveryPoint")
public class SraRecoveryPoint {

    private Date time;
    /**
     * Left null, the element is omitted by JAXB's default handling, so only a set marker appears
     * in the output.
     */
    private SraVmImageConsistencyEnabled vmImageConsistencyEnabled;

    @XmlAttribute(name = "time")
    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    @XmlElement(name = "VmImageConsistencyEnabled")
    public SraVmImageConsistencyEnabled getVmImageConsistencyEnabled() {
        return vmImageConsistencyEnabled;
    }

    public void setVmImageConsistencyEnabled(SraVmImageConsistencyEnabled vmImageConsistencyEnabled) {
        this.vmImageConsistencyEnabled = vmImageConsistencyEnabled;
    }

    @Override
    public String toString() {
        // The marker has no toString of its own, so it prints as its class name and hash, or as
        // null when unset.
        return "SraRecoveryPoint [time=" + time + ", vmImageConsistencyEnabled=" + vmImageConsistencyEnabled + "]";
    }
}
