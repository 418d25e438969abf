/*
 * Records one capacity expansion event: when it happened and the RAID group size beforehand. Both
 * values are written as XML attributes of a nested XmlType bean.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.util.DateTimeAdapter;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.joda.time.DateTime;

/**
 * Capacity expansion event
 *
 */
@XmlType
public class CapacityExpansionRecord extends PelvemexObject {
    /**
     * Timestamp of capacity expansion
     */
    private DateTime timestamp;
    /**
     * Raid group size before capacity expansion
     */
    private Double raidGroupSizeBeforeExpansion;

    /**
     * Leaves both fields null; JAXB needs this no-argument constructor when unmarshalling.
     */
    public CapacityExpansionRecord() {
    }

    public CapacityExpansionRecord(DateTime timestamp, Double raidGroupSizeBeforeExpansion) {
        this.timestamp = timestamp;
        this.raidGroupSizeBeforeExpansion = raidGroupSizeBeforeExpansion;
    }

    /**
     * This adapter repeats the DateTime adapter that the package already registers, so the
     * timestamp goes through DateTimeAdapter either way.
     */
    @XmlAttribute
    @XmlJavaTypeAdapter(DateTimeAdapter.class)
    public DateTime getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(DateTime timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * A boxed Double, so null means unknown and JAXB omits the attribute.
     */
    @XmlAttribute
    public Double getRaidGroupSizeBeforeExpansion() {
        return raidGroupSizeBeforeExpansion;
    }

    public void setRaidGroupSizeBeforeExpansion(Double raidGroupSizeBeforeExpansion) {
        this.raidGroupSizeBeforeExpansion = raidGroupSizeBeforeExpansion;
    }

    @Override
    public String toString() {
        // Builds a fixed layout, e.g. CapacityExpansionRecord [timestamp=...,
        // raidGroupSizeBeforeExpansion=500.0]; null fields print as null.
        StringBuffer sb = new StringBuffer();
        sb.append("CapacityExpansionRecord [timestamp=");
        sb.append(timestamp);
        sb.append(", raidGroupSizeBeforeExpansion=");
        sb.append(raidGroupSizeBeforeExpansion);
        sb.append("]");
        return sb.toString();
    }
}
