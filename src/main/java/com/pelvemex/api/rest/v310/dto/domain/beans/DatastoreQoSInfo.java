/*
 * Carries three normalized-IOPS figures for a VMstore. Each is a primitive long that a setter
 * fills and a getter exposes as an XML attribute.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Quality of service information from the VMstore.
 */
@XmlType
public class DatastoreQoSInfo extends PelvemexObject {
    /**
     * As primitives, these fields can never be null, so a figure that is never set is sent as 0
     * rather than left out.
     */
    private long totalMinNormalizedIopsAllocated = 0;
    private long currentNormalizedIops = 0;
    private long supportedMinNormalizedIops = 0;

    @XmlAttribute
    public long getTotalMinNormalizedIopsAllocated() {
        return totalMinNormalizedIopsAllocated;
    }

    /**
     * Writes totalMinNormalizedIopsAllocated even though the method name is shorter. Code that
     * fills this bean must call this name, since the class has no
     * setTotalMinNormalizedIopsAllocated.
     */
    public void setTotalMinIopsAllocated(long totalMinNormalizedIopsAllocated) {
        this.totalMinNormalizedIopsAllocated = totalMinNormalizedIopsAllocated;
    }

    @XmlAttribute
    public long getCurrentNormalizedIops() {
        return currentNormalizedIops;
    }

    public void setCurrentNormalizedIops(long currentNormalizedIops) {
        this.currentNormalizedIops = currentNormalizedIops;
    }

    @XmlAttribute
    public long getSupportedMinNormalizedIops() {
        return supportedMinNormalizedIops;
    }

    public void setSupportedMinNormalizedIops(long supportedNormalizedIops) {
        this.supportedMinNormalizedIops = supportedNormalizedIops;
    }
}
