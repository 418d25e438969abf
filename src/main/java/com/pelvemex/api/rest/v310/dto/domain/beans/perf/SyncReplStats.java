/*
 * Carries one slice of synchronous replication figures as a JAXB bean: the role, time out of sync,
 * logical and physical throughput rates, and running byte counts sent and received. It adds no
 * logic of its own; the time window reaches BaseStat through the constructors, and as a BaseStat
 * it can be held as a slice in Stats, whose addSlice reads that window to widen its own start and
 * end. Each getter is an XmlAttribute, so every value goes out as an attribute of the element.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.perf;

import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.SyncReplRole;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import org.joda.time.DateTime;

/**
 * Synchronous Replication related statistics.
 */
@XmlType
public class SyncReplStats extends BaseStat {
    /**
     * All figures are boxed types left null until set; a null property is left out of the
     * marshalled attributes, which is how an unreported value differs from zero.
     */
    private SyncReplRole syncReplRole;
    private Long notInSyncMs;
    private Double throughputLogicalMBps;
    private Double throughputLogicalMBpday;
    private Double throughputPhysicalMBps;
    private Double throughputPhysicalMBpday;
    private Double throughputIncomingLogicalMBps;
    private Double throughputIncomingPhysicalMBps;
    /**
     * The to-date counters are Long, not Double, so they hold whole byte totals up to
     * Long.MAX_VALUE.
     */
    private Long logicalBytesSentToDate;
    private Long logicalBytesReceivedToDate;
    private Long physicalBytesSentToDate;
    private Long physicalBytesReceivedToDate;
    private DateTime lastFailoverTime;

    /**
     * JAXB builds the object with this constructor before calling the setters while unmarshalling.
     */
    public SyncReplStats() {
        super();
    }

    /**
     * Constructor.
     *
     * @param start
     *            the start date
     * @param end
     *            the end date
     */
    public SyncReplStats(Date start, Date end) {
        // The window is passed to BaseStat as given; this class adds nothing to it.
        super(start, end);
    }

    @XmlAttribute
    public SyncReplRole getSyncReplRole() {
        return syncReplRole;
    }

    /**
     * Each setter's name must match its getter's property name for JAXB to treat the two as one
     * property when reading XML back.
     */
    public void setSyncReplRole(SyncReplRole role) {
        this.syncReplRole = role;
    }

    @XmlAttribute
    public Long getNotInSyncMs() {
        return notInSyncMs;
    }

    public void setNotInSyncMs(Long notInSyncMs) {
        this.notInSyncMs = notInSyncMs;
    }

    @XmlAttribute
    public Double getThroughputLogicalMBps() {
        return throughputLogicalMBps;
    }

    public void setThroughputLogicalMBps(Double throughputLogicalMBps) {
        this.throughputLogicalMBps = throughputLogicalMBps;
    }

    @XmlAttribute
    public Double getThroughputLogicalMBpday() {
        return throughputLogicalMBpday;
    }

    public void setThroughputLogicalMBpday(Double throughputLogicalMBpday) {
        this.throughputLogicalMBpday = throughputLogicalMBpday;
    }

    @XmlAttribute
    public Double getThroughputPhysicalMBps() {
        return throughputPhysicalMBps;
    }

    public void setThroughputPhysicalMBps(Double throughputPhysicalMBps) {
        this.throughputPhysicalMBps = throughputPhysicalMBps;
    }

    @XmlAttribute
    public Double getThroughputPhysicalMBpday() {
        return throughputPhysicalMBpday;
    }

    public void setThroughputPhysicalMBpday(Double throughputPhysicalMBpday) {
        this.throughputPhysicalMBpday = throughputPhysicalMBpday;
    }

    @XmlAttribute
    public Double getThroughputIncomingLogicalMBps() {
        return throughputIncomingLogicalMBps;
    }

    public void setThroughputIncomingLogicalMBps(Double throughputIncomingLogicalMBps) {
        this.throughputIncomingLogicalMBps = throughputIncomingLogicalMBps;
    }

    @XmlAttribute
    public Double getThroughputIncomingPhysicalMBps() {
        return throughputIncomingPhysicalMBps;
    }

    public void setThroughputIncomingPhysicalMBps(Double throughputIncomingPhysicalMBps) {
        this.throughputIncomingPhysicalMBps = throughputIncomingPhysicalMBps;
    }

    @XmlAttribute
    public Long getLogicalBytesSentToDate() {
        return logicalBytesSentToDate;
    }

    public void setLogicalBytesSentToDate(Long logicalBytesSentToDate) {
        this.logicalBytesSentToDate = logicalBytesSentToDate;
    }

    @XmlAttribute
    public Long getLogicalBytesReceivedToDate() {
        return logicalBytesReceivedToDate;
    }

    public void setLogicalBytesReceivedToDate(Long logicalBytesReceivedToDate) {
        this.logicalBytesReceivedToDate = logicalBytesReceivedToDate;
    }

    @XmlAttribute
    public Long getPhysicalBytesSentToDate() {
        return physicalBytesSentToDate;
    }

    public void setPhysicalBytesSentToDate(Long physicalBytesSentToDate) {
        this.physicalBytesSentToDate = physicalBytesSentToDate;
    }

    @XmlAttribute
    public Long getPhysicalBytesReceivedToDate() {
        return physicalBytesReceivedToDate;
    }

    public void setPhysicalBytesReceivedToDate(Long physicalBytesReceivedToDate) {
        this.physicalBytesReceivedToDate = physicalBytesReceivedToDate;
    }

    /**
     * Being a DateTime, this attribute is written through the DateTimeAdapter that the package
     * declares for every DateTime, not by JAXB's own type mapping.
     */
    @TgcOnly
    @XmlAttribute
    public DateTime getLastFailoverTime() {
        return lastFailoverTime;
    }

    public void setLastFailoverTime(DateTime lastFailoverTime) {
        this.lastFailoverTime = lastFailoverTime;
    }
}
