/*
 * Extends CommonStat with datastore figures: VM and disk counts, weekly minimum and maximum IOPS
 * and throughput, other, remaining and total space, days of space remaining, a provisioned
 * percentage, and two nested ReplicationStat children for incoming and outgoing replication. Its
 * overrides add spaceUsedOtherGiB into both used-space totals and round the result. They also make
 * isInactive return null instead of testing IOPS.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.perf;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v110.dto.Uuid;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DatastoreStat extends CommonStat {

    private Integer vmsCount;
    private Integer disksCount;
    private Integer operationsInWeekMinimumIops;
    private Integer operationsInWeekMaximumIops;
    private Double throughputInWeekMinimumMBps;
    private Double throughputInWeekMaximumMBps;
    private Double spaceUsedOtherGiB;
    private Double spaceRemainingPhysicalGiB;
    private Double spaceTotalGiB;
    /**
     * Whole days held as an Integer, stored and returned unchanged like the other fields here.
     */
    private Integer spaceRemainingDays;
    private ReplicationStat replicationIncoming;
    private ReplicationStat replicationOutgoing;
    private Integer spaceProvisionedPercent;

    /**
     * Needed by JAXB; it goes through CommonStat's no-arg constructor, so the Uuid stays null.
     */
    public DatastoreStat() {
    }

    /**
     * Start, end and Uuid are passed straight through to CommonStat.
     */
    public DatastoreStat(final Date start, final Date end, final Uuid uuid) {
        super(start, end, uuid);
    }

    @XmlAttribute
    public Integer getOperationsInWeekMinimumIops() {
        return operationsInWeekMinimumIops;
    }

    public void setOperationsInWeekMinimumIops(final Integer minIopsInLast7Days) {
        this.operationsInWeekMinimumIops = minIopsInLast7Days;
    }

    @XmlAttribute
    public Integer getOperationsInWeekMaximumIops() {
        return operationsInWeekMaximumIops;
    }

    public void setOperationsInWeekMaximumIops(final Integer maxIopsInLast7Days) {
        this.operationsInWeekMaximumIops = maxIopsInLast7Days;
    }

    @XmlAttribute
    public Double getThroughputInWeekMinimumMBps() {
        return throughputInWeekMinimumMBps;
    }

    public void setThroughputInWeekMinimumMBps(final Double minThroughputInLast7Days) {
        this.throughputInWeekMinimumMBps = minThroughputInLast7Days;
    }

    @XmlAttribute
    public Double getThroughputInWeekMaximumMBps() {
        return throughputInWeekMaximumMBps;
    }

    public void setThroughputInWeekMaximumMBps(final Double maxThroughputInLast7Days) {
        this.throughputInWeekMaximumMBps = maxThroughputInLast7Days;
    }

    @XmlAttribute
    public Double getSpaceUsedOtherGiB() {
        return spaceUsedOtherGiB;
    }

    public void setSpaceUsedOtherGiB(final Double otherData) {
        this.spaceUsedOtherGiB = otherData;
    }

    @XmlAttribute
    public Double getSpaceTotalGiB() {
        return spaceTotalGiB;
    }

    public void setSpaceTotalGiB(final Double totalSpaceCapacity) {
        this.spaceTotalGiB = totalSpaceCapacity;
    }

    @XmlAttribute
    public Integer getSpaceRemainingDays() {
        return spaceRemainingDays;
    }

    public void setSpaceRemainingDays(final Integer spaceRemainingDays) {
        this.spaceRemainingDays = spaceRemainingDays;
    }

    @XmlAttribute
    public Integer getVmsCount() {
        return vmsCount;
    }

    public void setVmsCount(final Integer numberOfVms) {
        this.vmsCount = numberOfVms;
    }

    @XmlAttribute
    public Integer getDisksCount() {
        return disksCount;
    }

    public void setDisksCount(final Integer numberOfDisks) {
        this.disksCount = numberOfDisks;
    }

    @XmlAttribute
    public Double getSpaceRemainingPhysicalGiB() {
        return spaceRemainingPhysicalGiB;
    }

    public void setSpaceRemainingPhysicalGiB(final Double totalPhysicalFreeSpace) {
        this.spaceRemainingPhysicalGiB = totalPhysicalFreeSpace;
    }

    @XmlElement
    public ReplicationStat getReplicationIncoming() {
        return replicationIncoming;
    }

    public void setReplicationIncoming(final ReplicationStat aggregateIncomingReplPerfSlice) {
        this.replicationIncoming = aggregateIncomingReplPerfSlice;
    }

    @XmlElement
    public ReplicationStat getReplicationOutgoing() {
        return replicationOutgoing;
    }

    public void setReplicationOutgoing(final ReplicationStat aggregateOutgoingReplPerfSlice) {
        this.replicationOutgoing = aggregateOutgoingReplPerfSlice;
    }

    @Override
    public double getSpaceUsedGiB() {
        // Other data, with null read as 0, is added to the parent's already rounded
        // live-plus-snapshots total, and the sum is rounded again. For example, a parent total of
        // 10.25 plus other 1.5 gives 11.75.
        final double od = spaceUsedOtherGiB != null ? spaceUsedOtherGiB : 0;
        return Util.roundToTwoDecimalPlaces(super.getSpaceUsedGiB() + od);
    }

    /**
     * Physical total is live physical plus Pelvemex snapshot physical plus other data. The sum is
     * rounded here, which the parent does not do.
     */
    @Override
    public double getSpaceUsedPhysicalGiB() {
        final double od = spaceUsedOtherGiB != null ? spaceUsedOtherGiB : 0;
        // With live physical 4.0, snapshot physical 1.0 and other 0.5, the result is 5.5;
        // hypervisor snapshots never enter the physical total.
        return Util.roundToTwoDecimalPlaces(super.getSpaceUsedPhysicalGiB() + od);
    }

    @XmlAttribute
    public Integer getSpaceProvisionedPercent() {
        return this.spaceProvisionedPercent;
    }

    public void setSpaceProvisionedPercent(Integer spaceProvisionedPercent) {
        this.spaceProvisionedPercent = spaceProvisionedPercent;
    }

    @Override
    public Boolean isInactive() {
        // Returns null for every datastore in place of the parent's IOPS test, so JAXB leaves the
        // inactive attribute out, and any caller must check for null before unboxing.
        return null;
    }
}
