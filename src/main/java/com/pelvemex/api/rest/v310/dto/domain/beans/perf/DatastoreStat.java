/*
 * Holds one datastore's statistics for a reporting window as a bean that JAXB reads through its
 * getters: scalar values become attributes, and the incoming replication, outgoing replication and
 * migration blocks become nested elements. Producing code fills it through the setters, and the
 * window bounds and identifier are held by CommonStat. Two getters do more than return a field.
 * getDedupeFactor stores 1.0 the first time it finds the field unset. The total savings factor is
 * worked out on every call from the provisioned, snapshot and physical space values inherited from
 * CommonStat.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.perf;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.Uuid;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

/**
 * As a root element, a DatastoreStat can be marshalled on its own; its ReplicationStat and
 * MigrationStat values appear inside it as child elements.
 */
@XmlRootElement
public class DatastoreStat extends CommonStat {
    private static final Logger logger = Logger.getLogger("management");
    /**
     * Every value field is a boxed type, so an unset value stays null, and JAXB leaves a null
     * attribute out of the output instead of writing zero.
     */
    private Integer vmsCount;
    private Integer disksCount;
    private Integer operationsInWeekMinimumIops;
    private Integer operationsInWeekMaximumIops;
    private Double throughputInWeekMinimumMBps;
    private Double throughputInWeekMaximumMBps;
    private Double spaceUsedOtherGiB;
    private Double spaceUsedMappedGiB;
    private Double spaceUsedOtherPhysicalGiB;
    private Double spaceRemainingPhysicalGiB;
    private Double spaceTotalGiB;
    private Integer spaceRemainingDays;
    /**
     * Incoming and outgoing replication share the ReplicationStat type and are written as two
     * separate child elements, each named after its getter.
     */
    private ReplicationStat replicationIncoming;
    private ReplicationStat replicationOutgoing;
    private Integer spaceProvisionedPercent;
    private Double thickSpaceUsedGiB;
    private Double thickSpaceUsedPercent;
    private Double dedupeFactor;
    private Double logicalUniqueSpaceUsedGiB;
    private MigrationStat migration;
    private Double logicalMappedSpaceUsedWithFullSnapshotsGiB;

    /**
     * The subscribed quota total is a whole-number Long, while the provisioned share is a Double
     * percentage.
     */
    private Long totalQuotaSubscribedGiB;
    private Double quotaProvisionedPercent;

    /**
     * The no-argument constructor lets JAXB create an instance when unmarshalling; every field
     * here starts null.
     */
    public DatastoreStat() {
    }

    /**
     * The window bounds and identifier go to CommonStat; the datastore values still start null
     * until their setters run.
     */
    public DatastoreStat(Date start, Date end, Uuid uuid) {
        super(start, end, uuid);
    }

    @XmlAttribute
    public Long getTotalQuotaSubscribedGiB() {
        return totalQuotaSubscribedGiB;
    }

    public void setTotalQuotaSubscribedGiB(Long totalQuotaSubscribedGiB) {
        this.totalQuotaSubscribedGiB = totalQuotaSubscribedGiB;
    }

    @XmlAttribute
    public Double getQuotaProvisionedPercent() {
        return quotaProvisionedPercent;
    }

    public void setQuotaProvisionedPercent(Double quotaProvisionedPercent) {
        this.quotaProvisionedPercent = quotaProvisionedPercent;
    }

    @XmlAttribute
    public Integer getOperationsInWeekMinimumIops() {
        return operationsInWeekMinimumIops;
    }

    public void setOperationsInWeekMinimumIops(Integer minIopsInLast7Days) {
        this.operationsInWeekMinimumIops = minIopsInLast7Days;
    }

    @XmlAttribute
    public Integer getOperationsInWeekMaximumIops() {
        return operationsInWeekMaximumIops;
    }

    public void setOperationsInWeekMaximumIops(Integer maxIopsInLast7Days) {
        this.operationsInWeekMaximumIops = maxIopsInLast7Days;
    }

    @XmlAttribute
    public Double getThroughputInWeekMinimumMBps() {
        return throughputInWeekMinimumMBps;
    }

    public void setThroughputInWeekMinimumMBps(Double minThroughputInLast7Days) {
        this.throughputInWeekMinimumMBps = minThroughputInLast7Days;
    }

    @XmlAttribute
    public Double getThroughputInWeekMaximumMBps() {
        return throughputInWeekMaximumMBps;
    }

    public void setThroughputInWeekMaximumMBps(Double maxThroughputInLast7Days) {
        this.throughputInWeekMaximumMBps = maxThroughputInLast7Days;
    }

    @XmlAttribute
    public Double getSpaceUsedOtherGiB() {
        return spaceUsedOtherGiB;
    }

    /**
     * This setter sits next to getSpaceUsedOtherGiB but writes the physical field; the logical
     * field is written by setSpaceUsedOtherGiB a few lines down.
     */
    public void setSpaceUsedOtherPhysicalGiB(Double otherData) {
        this.spaceUsedOtherPhysicalGiB = otherData;
    }

    @XmlAttribute
    public Double getSpaceUsedOtherPhysicalGiB() {
        return spaceUsedOtherPhysicalGiB;
    }

    public void setSpaceUsedOtherGiB(Double otherData) {
        this.spaceUsedOtherGiB = otherData;
    }

    @XmlAttribute
    public Double getSpaceUsedMappedGiB() {
        return spaceUsedMappedGiB;
    }

    public void setSpaceUsedMappedGiB(Double spaceUsedMapped) {
        this.spaceUsedMappedGiB = spaceUsedMapped;
    }

    @XmlAttribute
    public Double getSpaceTotalGiB() {
        return spaceTotalGiB;
    }

    public void setSpaceTotalGiB(Double totalSpaceCapacity) {
        this.spaceTotalGiB = totalSpaceCapacity;
    }

    @XmlAttribute
    public Integer getSpaceRemainingDays() {
        return spaceRemainingDays;
    }

    public void setSpaceRemainingDays(Integer spaceRemainingDays) {
        this.spaceRemainingDays = spaceRemainingDays;
    }

    @XmlAttribute
    public Integer getVmsCount() {
        return vmsCount;
    }

    public void setVmsCount(Integer numberOfVms) {
        this.vmsCount = numberOfVms;
    }

    @XmlAttribute
    public Integer getDisksCount() {
        return disksCount;
    }

    public void setDisksCount(Integer numberOfDisks) {
        this.disksCount = numberOfDisks;
    }

    @XmlAttribute
    public Double getSpaceRemainingPhysicalGiB() {
        return spaceRemainingPhysicalGiB;
    }

    public void setSpaceRemainingPhysicalGiB(Double totalPhysicalFreeSpace) {
        this.spaceRemainingPhysicalGiB = totalPhysicalFreeSpace;
    }

    @XmlElement
    public ReplicationStat getReplicationIncoming() {
        return replicationIncoming;
    }

    public void setReplicationIncoming(ReplicationStat aggregateIncomingReplPerfSlice) {
        this.replicationIncoming = aggregateIncomingReplPerfSlice;
    }

    @XmlElement
    public ReplicationStat getReplicationOutgoing() {
        return replicationOutgoing;
    }

    public void setReplicationOutgoing(ReplicationStat aggregateOutgoingReplPerfSlice) {
        this.replicationOutgoing = aggregateOutgoingReplPerfSlice;
    }

    @XmlAttribute
    public Integer getSpaceProvisionedPercent() {
        return spaceProvisionedPercent;
    }

    public void setSpaceProvisionedPercent(Integer spaceProvisionedPercent) {
        this.spaceProvisionedPercent = spaceProvisionedPercent;
    }

    /**
     * Returns a constant null for every datastore, whatever the other fields hold.
     */
    @Override
    public Double getLiveLogicalFootprint() {
        return null;
    }

    @XmlAttribute
    public Double getThickSpaceUsedGiB() {
        return thickSpaceUsedGiB;
    }

    public void setThickSpaceUsedGiB(Double thickProvisionedSpaceGiB) {
        this.thickSpaceUsedGiB = thickProvisionedSpaceGiB;
    }

    @XmlAttribute
    public Double getThickSpaceUsedPercent() {
        return thickSpaceUsedPercent;
    }

    /**
     * Takes a primitive, so once this is called the field is never null again; passing a null
     * Double fails with a NullPointerException on unboxing.
     */
    public void setThickSpaceUsedPercent(double thickSpaceUsedPercent) {
        this.thickSpaceUsedPercent = thickSpaceUsedPercent;
    }

    @XmlAttribute
    public Double getDedupeFactor() {
        // Reading the value writes 1.0 into the field when it is unset, so after the first call
        // the attribute is always written out as 1.0 instead of being left out.
        if (dedupeFactor == null) {
            dedupeFactor = 1.0;
        }
        return dedupeFactor;
    }

    public void setDedupeFactor(Double dedupeFactor) {
        this.dedupeFactor = dedupeFactor;
    }

    @XmlAttribute
    public Double getLogicalUniqueSpaceUsedGiB() {
        return logicalUniqueSpaceUsedGiB;
    }

    public void setLogicalUniqueSpaceUsedGiB(Double logicalUniqueSpaceUsedGiB) {
        this.logicalUniqueSpaceUsedGiB = logicalUniqueSpaceUsedGiB;
    }

    /**
     * Total savings: (SpaceProvisioned + SpaceUsedSnapshots) / SpaceUsedPhysical. If
     * SpaceUsedPhysicalGiB is 0, space saving is 1. If SpaceUsedPhysicalGiB is greater than SpaceProvisionedGiB
     * + SpaceUsedSnapshotsPelvemexGiB, the space saving is also 1.
     */
    @XmlAttribute
    public Double getTotalSpaceSavingsIncludingThinProvisioningFactor() {
        // All three inputs come from CommonStat getters; if any one is null the factor falls back
        // to 1.0 instead of failing on unboxing.
        if ((getSpaceProvisionedGiB() != null) && (getSpaceUsedSnapshotsPelvemexGiB() != null) &&
                (getSpaceUsedPhysicalGiB() != null)) {
            // The Double is unboxed and compared as a number, so 0.0 takes this branch and the
            // division below never divides by zero.
            if (getSpaceUsedPhysicalGiB() == 0) {
                return 1.0;
            } else if ((getSpaceUsedPhysicalGiB() > getSpaceProvisionedGiB() + getSpaceUsedSnapshotsPelvemexGiB())) {
                return 1.0;
            } else {
                // Example: provisioned 100, snapshots 20 and physical 40 gives 120 / 40 = 3.0.
                // With positive physical use that passed the check above, the result here is at
                // least 1.0.
                return (getSpaceProvisionedGiB() + getSpaceUsedSnapshotsPelvemexGiB()) / getSpaceUsedPhysicalGiB();
            }
        } else {
            return 1.0;
        }
    }

    @Undocumented
    @XmlElement
    public MigrationStat getMigration() {
        return migration;
    }

    /**
     * Null until this is called, and while it is null the migration child element is left out.
     */
    public void setMigration(MigrationStat migration) {
        this.migration = migration;
    }

    @XmlAttribute
    public Double getLogicalMappedSpaceUsedWithFullSnapshotsGiB() {
        return logicalMappedSpaceUsedWithFullSnapshotsGiB;
    }

    public void setLogicalMappedSpaceUsedWithFullSnapshotsGiB(Double logicalMappedSpaceUsedWithFullSnapshotsGiB) {
        this.logicalMappedSpaceUsedWithFullSnapshotsGiB = logicalMappedSpaceUsedWithFullSnapshotsGiB;
    }

}
