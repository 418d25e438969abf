package com.pelvemex.api.rest.v310.dto.domain.beans.perf;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Every getter below is mapped as an XML attribute. The metrics are boxed, so a value that was
 * never set stays null rather than reading as zero.
 */
@XmlType
public class ReplicationStat extends PelvemexObject {

    /**
     * The number of replication paths for the api stats.
     */
    private Integer pathCount;
    /**
     * The logical throughput of this replication path in MBps
     */
    private Double throughputLogicalMBps;
    /**
     * The logical throughput of this replication path in Mbpday
     */
    private Double throughputLogicalMBpday;
    /**
     * The physical throughput of this replication path in MBps
     */
    private Double throughputPhysicalMBps;
    /**
     * The physical throughput of this replication path in MBpday
     */
    private Double throughputPhysicalMBpday;
    /**
     * The throughput of the replication path at the replication destination,
     * sourced from this machine, in MBps.
     */
    private Double throughputIncomingLogicalMBps;
    /**
     * The physical throughput of the replication path at the replication destination,
     * sourced from this machine, in MBps.
     */
    private Double throughputIncomingPhysicalMBps;
    /**
     * The number of MBytes to be replicated overall for a replication path. (not for the reporting day)
     */
    private Double bytesRemainingMB;
    /**
     * The number of MBytes to be replicated for a replication path at the replication destination,
     * sourced from this machine.
     */
    private Double bytesRemainingIncomingMB;
    /**
     * The amount of time remaining (in seconds) for replication path to complete steady-state replication per requests on it from
     * this machine
     */
    private Long timeRemainingSeconds;
    /**
     * The amount of time remaining (in seconds) for replication path to complete the one-shot replication
     */
    private Integer oneshotTimeRemainingSeconds;
    /**
     * Percent of one-shot replication completed for the lastSnapshot
     */
    private Double oneshotProgressPercent;
    /**
     * LAG is defined as (<TS of last DIFF> - <TS of last DELTA>)
     *
     * or,
     * An overloaded metric that represents -
     *  - LAG when ReplicationState is Active_SteadyState
     *  - AVG LAG for the Max and Min values (with ReplicationState)
     */
    private long lag;

    /**
     * Has no descriptive comment like the metrics. It is exposed only through getReplicationPathId
     * and setReplicationPathId.
     */
    private String replicationPathId;

    /**
     * JAXB needs a public no-argument constructor to create instances when unmarshalling.
     */
    public ReplicationStat() {};

    /**
     * Copies every field of this class, including lag, which has no accessor. Fields inherited
     * from PelvemexObject get the values of its no-argument constructor, not the source's. Passing
     * null throws NullPointerException.
     */
    public ReplicationStat(ReplicationStat replStat) {
        this.pathCount = replStat.pathCount;
        this.throughputLogicalMBps = replStat.throughputLogicalMBps;
        this.throughputLogicalMBpday = replStat.throughputLogicalMBpday;
        this.throughputPhysicalMBps = replStat.throughputPhysicalMBps;
        this.throughputPhysicalMBpday = replStat.throughputPhysicalMBpday;
        this.throughputIncomingLogicalMBps = replStat.throughputIncomingLogicalMBps;
        this.throughputIncomingPhysicalMBps = replStat.throughputIncomingPhysicalMBps;
        this.bytesRemainingMB = replStat.bytesRemainingMB;
        this.bytesRemainingIncomingMB = replStat.bytesRemainingIncomingMB;
        this.timeRemainingSeconds = replStat.timeRemainingSeconds;
        this.oneshotTimeRemainingSeconds = replStat.oneshotTimeRemainingSeconds;
        this.oneshotProgressPercent = replStat.oneshotProgressPercent;
        this.lag = replStat.lag;
        this.replicationPathId = replStat.replicationPathId;
    }

    /**
     * A null value here is left out of the XML output rather than written as an empty attribute.
     */
    @XmlAttribute
    public Double getBytesRemainingMB() {
        return bytesRemainingMB;
    }

    public void setBytesRemainingMB(Double bytesRemainingMB) {
        this.bytesRemainingMB = bytesRemainingMB;
    }

    @XmlAttribute
    public Double getBytesRemainingIncomingMB() {
        return bytesRemainingIncomingMB;
    }

    public void setBytesRemainingIncomingMB(Double bytesRemainingIncomingMB) {
        this.bytesRemainingIncomingMB = bytesRemainingIncomingMB;
    }

    /**
     * Null when no count has been set. Callers must unbox with care.
     */
    @XmlAttribute
    public Integer getPathCount() {
        return pathCount;
    }

    public void setPathCount(Integer pathCount) {
        this.pathCount = pathCount;
    }

    @XmlAttribute
    public Double getThroughputLogicalMBps() {
        return throughputLogicalMBps;
    }

    public void setThroughputLogicalMBps(Double logicalThroughputMBps) {
        this.throughputLogicalMBps = logicalThroughputMBps;
    }

    @XmlAttribute
    public Double getThroughputLogicalMBpday() {
        return throughputLogicalMBpday;
    }

    public void setThroughputLogicalMBpday(Double logicalThroughputPerDayMBps) {
        this.throughputLogicalMBpday = logicalThroughputPerDayMBps;
    }

    @XmlAttribute
    public Double getThroughputPhysicalMBps() {
        return throughputPhysicalMBps;
    }

    public void setThroughputPhysicalMBps(Double physicalThroughputMBps) {
        this.throughputPhysicalMBps = physicalThroughputMBps;
    }

    @XmlAttribute
    public Double getThroughputPhysicalMBpday() {
        return throughputPhysicalMBpday;
    }

    public void setThroughputPhysicalMBpday(Double physicalThroughputPerDayMBps) {
        this.throughputPhysicalMBpday = physicalThroughputPerDayMBps;
    }

    @XmlAttribute
    public Double getThroughputIncomingLogicalMBps() {
        return throughputIncomingLogicalMBps;
    }

    public void setThroughputIncomingLogicalMBps(Double destLogicalThroughputMBps) {
        this.throughputIncomingLogicalMBps = destLogicalThroughputMBps;
    }

    @XmlAttribute
    public Double getThroughputIncomingPhysicalMBps() {
        return throughputIncomingPhysicalMBps;
    }

    public void setThroughputIncomingPhysicalMBps(Double destPhysicalThroughputMBps) {
        this.throughputIncomingPhysicalMBps = destPhysicalThroughputMBps;
    }

    /**
     * Long seconds for the steady-state estimate. The one-shot estimate below uses a separate
     * Integer field.
     */
    @XmlAttribute
    public Long getTimeRemainingSeconds() {
        return timeRemainingSeconds;
    }

    public void setTimeRemainingSeconds(Long timeRemainingInSeconds) {
        this.timeRemainingSeconds = timeRemainingInSeconds;
    }

    /**
     * Integer, unlike the Long timeRemainingSeconds, so it tops out at 2,147,483,647 seconds,
     * about 68 years.
     */
    @XmlAttribute
    public Integer getOneshotTimeRemainingSeconds() {
        return oneshotTimeRemainingSeconds;
    }

    public void setOneshotTimeRemainingSeconds(Integer oneshotProgressReamainingInSeconds) {
        this.oneshotTimeRemainingSeconds = oneshotProgressReamainingInSeconds;
    }

    @XmlAttribute
    public Double getOneshotProgressPercent() {
        return oneshotProgressPercent;
    }

    public void setOneshotProgressPercent(Double oneshotProgressPercent) {
        this.oneshotProgressPercent = oneshotProgressPercent;
    }

    @XmlAttribute
    public String getReplicationPathId() {
        return replicationPathId;
    }

    public void setReplicationPathId(String replicationPathId) {
        this.replicationPathId = replicationPathId;
    }

}
