/*
 * Represents a VM snapshot for the REST layer as a JAXB root element on ManagedEntity. It records
 * the source VM, creator, timing, size change, consistency, retention and deletion policy,
 * replication state and hypervisor. Two nested enums carry the deletion policy and how the
 * snapshot came about, and each has a case-insensitive parser that rejects blank or unknown text.
 * As a ComparatorFactory it hands out a BaseComparator for a named field so that lists of
 * snapshots can be sorted. The rest are plain accessors whose annotations choose attribute or
 * element form.
 */
package com.pelvemex.api.rest.v300.dto.domain;

import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v300.dto.domain.beans.HypervisorType;
import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.api.sorting.comparator.ComparatorFactory;

import java.util.Comparator;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

/**
 * A VM snapshot.
 */
@XmlRootElement
public class Snapshot extends ManagedEntity implements ComparatorFactory {
    private String vmSnapshotId;
    private String description;
    private String vmName;
    private Uuid vmUuid;
    private String creatorName;
    private Date createDate;
    /**
     * Boxed fields such as this one, cloneReferenceCount, replicaRetentionMinutes and
     * replicationId stay null when unset, and JAXB leaves a null attribute out of the output. The
     * primitive booleans are always written.
     */
    private Double sizeChangedMB;
    private VirtualMachineSnapshotSchedule.SnapshotConsistency consistency;
    private Date expirationTime;
    private Integer cloneReferenceCount;
    private SnapshotDeletionPolicy deletionPolicy;
    private SnapshotType type;
    private boolean isOrphaned;
    private boolean vmIsTemplate;
    private Long replicaRetentionMinutes;
    private boolean isReplica;
    private boolean isCollapsed;
    private Long replicationId;
    private boolean isLastReplicatedSnapshot;
    private boolean isDeleted;
    private Date timeDeleted;
    private String vcenterInstanceUuid;
    private HypervisorType hypervisorType;

    /**
     * XmlEnum marshals this by constant name.
     */
    @XmlEnum
    public enum SnapshotDeletionPolicy {
        DELETE_ON_EXPIRATION,

        DELETE_ON_ZERO_CLONE_REFERENCES;

        /**
         * Matches type against each constant name ignoring case, so "delete_on_expiration" yields
         * DELETE_ON_EXPIRATION. Null, empty or unmatched text all throw IllegalArgumentException
         * with the same message, so callers cannot tell which case failed.
         */
        public static SnapshotDeletionPolicy toSnapshotDeletionPolicy(String type) {
            if (StringUtils.isEmpty(type)) {
                throw new IllegalArgumentException("unknown code");
            }

            for (SnapshotDeletionPolicy k : SnapshotDeletionPolicy.values()) {
                if (k.name().equalsIgnoreCase(type)) {
                    return k;
                }
            }
            throw new IllegalArgumentException("unknown code");
        }
    }

    @XmlEnum
    public enum SnapshotType {
        SCHEDULED_SNAPSHOT,
        USER_GENERATED_SNAPSHOT,
        AUTO_GENERATED_CLONING_SNAPSHOT,
        VAAI_GENERATED_SNAPSHOT,
        ODX_GENERATED_SNAPSHOT,
        SYNCREPL_RESYNC_SNAPSHOT;

        /**
         * Follows the same rules as toSnapshotDeletionPolicy: "vaai_generated_snapshot" yields
         * VAAI_GENERATED_SNAPSHOT, while an empty, null or unrecognised kind throws.
         */
        public static SnapshotType toSnapshotKind(String kind) {
            if (StringUtils.isEmpty(kind)) {
                throw new IllegalArgumentException("unknown code");
            }

            for (SnapshotType k : SnapshotType.values()) {
                if (k.name().equalsIgnoreCase(kind)) {
                    return k;
                }
            }
            throw new IllegalArgumentException("unknown code");
        }
    }

    public Snapshot() {
        super();
    }

    public Snapshot(Uuid u) {
        super(u);
    }

    @XmlAttribute
    public String getVmSnapshotId() {
        return vmSnapshotId;
    }

    public void setVmSnapshotId(String vmSnapshotId) {
        this.vmSnapshotId = vmSnapshotId;
    }

    @XmlAttribute
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @XmlAttribute
    public String getVmName() {
        return vmName;
    }

    public void setVmName(String vmName) {
        this.vmName = vmName;
    }

    @XmlElement
    public Uuid getVmUuid() {
        return vmUuid;
    }

    public void setVmUuid(Uuid vmUuid) {
        this.vmUuid = vmUuid;
    }

    @XmlAttribute
    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    /**
     * JAXB writes a Date attribute in xs:dateTime form, and it handles expirationTime and
     * timeDeleted the same way.
     */
    @XmlAttribute
    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    @XmlAttribute
    public Double getSizeChangedMB() {
        return sizeChangedMB;
    }

    public void setSizeChangedMB(Double sizeChangedMB) {
        this.sizeChangedMB = sizeChangedMB;
    }

    /**
     * The consistency enum comes from VirtualMachineSnapshotSchedule, so snapshots and schedules
     * share one set of values.
     */
    @XmlElement
    public VirtualMachineSnapshotSchedule.SnapshotConsistency getConsistency() {
        return consistency;
    }

    public void setConsistency(VirtualMachineSnapshotSchedule.SnapshotConsistency consistency) {
        this.consistency = consistency;
    }

    @XmlAttribute
    public Date getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(Date expirationTime) {
        this.expirationTime = expirationTime;
    }

    /**
     * A null count is left out of the XML, unlike a count of zero, which is written as 0.
     */
    @XmlAttribute
    public Integer getCloneReferenceCount() {
        return cloneReferenceCount;
    }

    public void setCloneReferenceCount(Integer cloneReferenceCount) {
        this.cloneReferenceCount = cloneReferenceCount;
    }

    @XmlElement
    public SnapshotDeletionPolicy getDeletionPolicy() {
        return deletionPolicy;
    }

    public void setDeletionPolicy(SnapshotDeletionPolicy deletionPolicy) {
        this.deletionPolicy = deletionPolicy;
    }

    @XmlElement
    public SnapshotType getType() {
        return type;
    }

    public void setType(SnapshotType type) {
        this.type = type;
    }

    /**
     * JAXB takes the property name from the getter after its get prefix, so this is read as the
     * isOrphaned attribute.
     */
    @XmlAttribute
    public boolean getIsOrphaned() {
        return this.isOrphaned;
    }

    public void setIsOrphaned(boolean orphaned) {
        this.isOrphaned = orphaned;
    }

    @XmlAttribute
    public boolean getVmIsTemplate() {
        return this.vmIsTemplate;
    }

    public void setVmIsTemplate(boolean vmIsTemplate) {
        this.vmIsTemplate = vmIsTemplate;
    }

    @XmlAttribute
    public Long getReplicaRetentionMinutes() {
        return replicaRetentionMinutes;
    }

    public void setReplicaRetentionMinutes(Long replicaRetentionMinutes) {
        this.replicaRetentionMinutes = replicaRetentionMinutes;
    }

    @XmlAttribute
    public boolean getIsReplica() {
        return isReplica;
    }

    public void setIsReplica(boolean replica) {
        this.isReplica = replica;
    }

    @XmlAttribute
    public boolean getIsCollapsed() {
        return isCollapsed;
    }

    public void setIsCollapsed(boolean collapsed) {
        this.isCollapsed = collapsed;
    }

    @XmlAttribute
    public Long getReplicationId() {
        return replicationId;
    }

    public void setReplicationId(Long replicationId) {
        this.replicationId = replicationId;
    }

    @XmlAttribute
    public boolean getIsLastReplicatedSnapshot() {
        return this.isLastReplicatedSnapshot;
    }

    public void setIsLastReplicatedSnapshot(boolean lastReplicatedSnapshot) {
        this.isLastReplicatedSnapshot = lastReplicatedSnapshot;
    }

    /**
     * An empty or null fieldName yields null, so callers must handle a missing comparator.
     * Otherwise fieldName and sortOrder go to BaseComparator as given, and neither is checked
     * against this class's properties here.
     */
    @Override
    public Comparator<?> getComparator(String fieldName, String sortOrder) {
        if (StringUtils.isEmpty(fieldName)) {
            return null;
        }

        return new BaseComparator(fieldName, sortOrder);
    }

    /**
     * Pairs with timeDeleted below; the two are set independently, and nothing here keeps them
     * consistent.
     */
    @XmlAttribute
    public boolean getIsDeleted() {
        return this.isDeleted;
    }

    public void setIsDeleted(boolean deleted) {
        this.isDeleted = deleted;
    }

    @XmlAttribute
    public Date getTimeDeleted() {
        return timeDeleted;
    }

    public void setTimeDeleted(Date timeDeleted) {
        this.timeDeleted = timeDeleted;
    }

    @XmlAttribute
    public String getVcenterInstanceUuid() {
        return vcenterInstanceUuid;
    }

    public void setVcenterInstanceUuid(String vcenterInstanceUuid) {
        this.vcenterInstanceUuid = vcenterInstanceUuid;
    }

    @XmlElement
    public HypervisorType getHypervisorType() {
        return hypervisorType;
    }

    public void setHypervisorType(HypervisorType hypervisorType) {
        this.hypervisorType = hypervisorType;
    }

}
