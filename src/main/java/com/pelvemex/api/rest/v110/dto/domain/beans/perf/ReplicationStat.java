/*
 * Carries the figures for one direction of replication: path count, logical and physical
 * throughput per second and per day, incoming throughput, bytes and seconds remaining, and a
 * one-shot countdown and progress. It is a plain JAXB type with no logic of its own; DatastoreStat
 * nests one instance for incoming and one for outgoing traffic. Only the bytes-remaining,
 * incoming-throughput, time-remaining and one-shot getters carry @XmlAttribute; the path-count and
 * the per-second and per-day throughput getters have no JAXB annotation.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.perf;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * No constructor is declared, so the implicit no-arg one serves JAXB and every field starts null.
 */
@XmlType
public class ReplicationStat extends PelvemexObject {
    private Integer pathCount;
    private Double throughputLogicalMBps;
    private Double throughputLogicalMBpday;
    private Double throughputPhysicalMBps;
    private Double throughputPhysicalMBpday;
    private Double throughputIncomingLogicalMBps;
    private Double throughputIncomingPhysicalMBps;
    private Double bytesRemainingMB;
    /**
     * Held as a Long, while the one-shot countdown below is an Integer.
     */
    private Long timeRemainingSeconds;
    private Integer oneshotTimeRemainingSeconds;
    private Double oneshotProgressPercent;

    /**
     * Every getter returns its boxed field unchanged, so a figure that was never set comes back as
     * null.
     */
    @XmlAttribute
    public Double getBytesRemainingMB() {
        return bytesRemainingMB;
    }

    public void setBytesRemainingMB(final Double bytesRemainingMB) {
        this.bytesRemainingMB = bytesRemainingMB;
    }

    /**
     * Unannotated, like the four logical and physical throughput getters after it.
     */
    public Integer getPathCount() {
        return pathCount;
    }

    public void setPathCount(final Integer pathCount) {
        this.pathCount = pathCount;
    }

    public Double getThroughputLogicalMBps() {
        return throughputLogicalMBps;
    }

    public void setThroughputLogicalMBps(final Double logicalThroughputMBps) {
        this.throughputLogicalMBps = logicalThroughputMBps;
    }

    public Double getThroughputLogicalMBpday() {
        return throughputLogicalMBpday;
    }

    public void setThroughputLogicalMBpday(final Double logicalThroughputPerDayMBps) {
        this.throughputLogicalMBpday = logicalThroughputPerDayMBps;
    }

    public Double getThroughputPhysicalMBps() {
        return throughputPhysicalMBps;
    }

    public void setThroughputPhysicalMBps(final Double physicalThroughputMBps) {
        this.throughputPhysicalMBps = physicalThroughputMBps;
    }

    public Double getThroughputPhysicalMBpday() {
        return throughputPhysicalMBpday;
    }

    public void setThroughputPhysicalMBpday(final Double physicalThroughputPerDayMBps) {
        this.throughputPhysicalMBpday = physicalThroughputPerDayMBps;
    }

    @XmlAttribute
    public Double getThroughputIncomingLogicalMBps() {
        return throughputIncomingLogicalMBps;
    }

    public void setThroughputIncomingLogicalMBps(final Double destLogicalThroughputMBps) {
        this.throughputIncomingLogicalMBps = destLogicalThroughputMBps;
    }

    @XmlAttribute
    public Double getThroughputIncomingPhysicalMBps() {
        return throughputIncomingPhysicalMBps;
    }

    public void setThroughputIncomingPhysicalMBps(final Double destPhysicalThroughputMBps) {
        this.throughputIncomingPhysicalMBps = destPhysicalThroughputMBps;
    }

    @XmlAttribute
    public Long getTimeRemainingSeconds() {
        return timeRemainingSeconds;
    }

    public void setTimeRemainingSeconds(final Long timeRemainingInSeconds) {
        this.timeRemainingSeconds = timeRemainingInSeconds;
    }

    @XmlAttribute
    public Integer getOneshotTimeRemainingSeconds() {
        return oneshotTimeRemainingSeconds;
    }

    public void setOneshotTimeRemainingSeconds(final Integer oneshotProgressReamainingInSeconds) {
        this.oneshotTimeRemainingSeconds = oneshotProgressReamainingInSeconds;
    }

    @XmlAttribute
    public Double getOneshotProgressPercent() {
        return oneshotProgressPercent;
    }

    public void setOneshotProgressPercent(final Double oneshotProgressPercent) {
        this.oneshotProgressPercent = oneshotProgressPercent;
    }
}
