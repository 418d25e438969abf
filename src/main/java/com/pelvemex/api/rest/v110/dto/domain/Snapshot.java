/*
 * Carries one snapshot's properties as a JAXB root element, mostly as XML attributes, with the
 * deletion policy, snapshot type, consistency and VM uuid written as child elements. The two
 * nested enums turn incoming text into constants by a case-insensitive match on the full constant
 * name and throw IllegalArgumentException for anything else. Through ComparatorFactory the class
 * also hands out a BaseComparator so lists of snapshots can be sorted on a named property. The
 * setters are plain stores with no checks between fields, so they can be called in any order.
 */
package com.pelvemex.api.rest.v110.dto.domain;

import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.api.sorting.comparator.ComparatorFactory;

import java.util.Comparator;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

@XmlRootElement
public class Snapshot extends ManagedEntity implements ComparatorFactory
{
    private String id;
    private String vmSnapshotId;
    private String description;
    private String vmName;
    private Uuid vmUuid;
    private String creatorName;
    private Date createDate;
    /**
     * Boxed so it can stay null; JAXB writes no attribute for a null value, whereas a primitive
     * would always show up, as 0 for a number.
     */
    private Double sizeChangedMB;
    /**
     * Same enum type as the snapshot schedule bean uses, so both carry the same consistency
     * values.
     */
    private VirtualMachineSnapshotSchedule.SnapshotConsistency consistency;
    private Date expirationTime;
    /**
     * Boxed for the same reason as sizeChangedMB.
     */
    private Integer cloneReferenceCount;
    private SnapshotDeletionPolicy deletionPolicy;
    private SnapshotType type;
    /**
     * Primitive flags start as false and are always written, since a boolean attribute has no null
     * to leave out.
     */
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
    private String hypervisorType;

    /**
     * Without per-constant value annotations, each constant is bound in XML by its name, so
     * renaming a constant changes the value on the wire.
     */
    @XmlEnum
    public enum SnapshotDeletionPolicy
    {
        DELETE_ON_EXPIRATION,
        DELETE_ON_ZERO_CLONE_REFERENCES,
        DELETE_ON_SYNCREPL_RESYNC_COMPLETE;

        /**
         * Parses a policy name, ignoring case: "delete_on_expiration" gives DELETE_ON_EXPIRATION.
         * Null or empty text fails at the first check, and any unmatched text, including a partial
         * name such as "DELETE", falls through the loop to the same exception.
         */
        public static SnapshotDeletionPolicy toSnapshotDeletionPolicy(String type)
        {
            if (StringUtils.isEmpty(type))
            {
                throw new IllegalArgumentException("unknown code");
            }
            for (SnapshotDeletionPolicy k : SnapshotDeletionPolicy.values())
            {
                if (k.name().equalsIgnoreCase(type))
                {
                    return k;
                }
            }
            throw new IllegalArgumentException("unknown code");
        }
    }

    @XmlEnum
    public enum SnapshotType
    {
        SCHEDULED_SNAPSHOT,
        USER_GENERATED_SNAPSHOT,
        AUTO_GENERATED_CLONING_SNAPSHOT,
        VAAI_GENERATED_SNAPSHOT,
        ODX_GENERATED_SNAPSHOT;

        /**
         * Same rule as the deletion-policy parser: "vaai_generated_snapshot" maps to
         * VAAI_GENERATED_SNAPSHOT, but a short form like "VAAI" or a null input throws
         * IllegalArgumentException with the same message.
         */
        public static SnapshotType toSnapshotKind(String kind)
        {
            if (StringUtils.isEmpty(kind))
            {
                throw new IllegalArgumentException("unknown code");
            }

            for (SnapshotType k : SnapshotType.values())
            {
                if (k.name().equalsIgnoreCase(kind))
                {
                    return k;
                }
            }
            throw new IllegalArgumentException("unknown code");
        }
    }

    /**
     * Public no-argument constructor, which JAXB needs to create instances when reading XML.
     */
    public Snapshot()
    {
    }

    /**
     * Passes the uuid to ManagedEntity; no snapshot fields are set here.
     */
    public Snapshot(Uuid u)
    {
        super(u);
    }

    @XmlAttribute
    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    @XmlAttribute
    public String getVmSnapshotId()
    {
        return vmSnapshotId;
    }

    public void setVmSnapshotId(String vmSnapshotId)
    {
        this.vmSnapshotId = vmSnapshotId;
    }

    @XmlAttribute
    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    @XmlAttribute
    public String getVmName()
    {
        return vmName;
    }

    public void setVmName(String vmName)
    {
        this.vmName = vmName;
    }

    /**
     * Uuid is a structured type, so it is written as a child element; an XML attribute can hold
     * only simple text.
     */
    @XmlElement
    public Uuid getVmUuid()
    {
        return vmUuid;
    }

    public void setVmUuid(Uuid vmUuid)
    {
        this.vmUuid = vmUuid;
    }

    @XmlAttribute
    public String getCreatorName()
    {
        return creatorName;
    }

    public void setCreatorName(String creatorName)
    {
        this.creatorName = creatorName;
    }

    /**
     * JAXB writes java.util.Date values in xsd:dateTime text form.
     */
    @XmlAttribute
    public Date getCreateDate()
    {
        return createDate;
    }

    public void setCreateDate(Date createDate)
    {
        this.createDate = createDate;
    }

    @XmlAttribute
    public Double getSizeChangedMB()
    {
        return sizeChangedMB;
    }

    public void setSizeChangedMB(Double sizeChangedMB)
    {
        this.sizeChangedMB = sizeChangedMB;
    }

    @XmlElement
    public VirtualMachineSnapshotSchedule.SnapshotConsistency getConsistency()
    {
        return consistency;
    }

    public void setConsistency(VirtualMachineSnapshotSchedule.SnapshotConsistency consistency)
    {
        this.consistency = consistency;
    }

    @XmlAttribute
    public Date getExpirationTime()
    {
        return expirationTime;
    }

    public void setExpirationTime(Date expirationTime)
    {
        this.expirationTime = expirationTime;
    }

    @XmlAttribute
    public Integer getCloneReferenceCount()
    {
        return cloneReferenceCount;
    }

    public void setCloneReferenceCount(Integer cloneReferenceCount)
    {
        this.cloneReferenceCount = cloneReferenceCount;
    }

    @XmlElement
    public SnapshotDeletionPolicy getDeletionPolicy()
    {
        return deletionPolicy;
    }

    public void setDeletionPolicy(SnapshotDeletionPolicy deletionPolicy)
    {
        this.deletionPolicy = deletionPolicy;
    }

    @XmlElement
    public SnapshotType getType()
    {
        return type;
    }

    public void setType(SnapshotType type)
    {
        this.type = type;
    }

    /**
     * Named getIsOrphaned rather than isOrphaned, so the bean property and the XML attribute are
     * called "isOrphaned"; setIsOrphaned keeps the getter and setter paired under that name.
     */
    @XmlAttribute
    public boolean getIsOrphaned()
    {
        return isOrphaned;
    }

    public void setIsOrphaned(boolean orphaned)
    {
        isOrphaned = orphaned;
    }

    @XmlAttribute
    public boolean getVmIsTemplate()
    {
        return vmIsTemplate;
    }

    public void setVmIsTemplate(boolean vmIsTemplate)
    {
        this.vmIsTemplate = vmIsTemplate;
    }

    @XmlAttribute
    public Long getReplicaRetentionMinutes()
    {
        return replicaRetentionMinutes;
    }

    public void setReplicaRetentionMinutes(Long replicaRetentionMinutes)
    {
        this.replicaRetentionMinutes = replicaRetentionMinutes;
    }

    @XmlAttribute
    public boolean getIsReplica()
    {
        return isReplica;
    }

    public void setIsReplica(boolean replica)
    {
        isReplica = replica;
    }

    @XmlAttribute
    public boolean getIsCollapsed()
    {
        return isCollapsed;
    }

    public void setIsCollapsed(boolean collapsed)
    {
        isCollapsed = collapsed;
    }

    @XmlAttribute
    public Long getReplicationId()
    {
        return replicationId;
    }

    public void setReplicationId(Long replicationId)
    {
        this.replicationId = replicationId;
    }

    @XmlAttribute
    public boolean getIsLastReplicatedSnapshot()
    {
        return isLastReplicatedSnapshot;
    }

    public void setIsLastReplicatedSnapshot(boolean lastReplicatedSnapshot)
    {
        isLastReplicatedSnapshot = lastReplicatedSnapshot;
    }

    /**
     * Returns null when sortOn is null or empty, so callers must treat null as "no sorting";
     * otherwise builds a new BaseComparator from the property name, with sortDirection passed
     * through unchecked.
     */
    @Override
    public Comparator<?> getComparator(String sortOn, String sortDirection)
    {
        if (StringUtils.isEmpty(sortOn))
        {
            return null;
        }

        return new BaseComparator(sortOn, sortDirection);
    }

    @XmlAttribute
    public boolean getIsDeleted()
    {
        return isDeleted;
    }

    public void setIsDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    @XmlAttribute
    public Date getTimeDeleted()
    {
        return timeDeleted;
    }

    /**
     * Stored apart from isDeleted; nothing here keeps the flag and the timestamp in step.
     */
    public void setTimeDeleted(Date deletedTimestamp)
    {
        timeDeleted = deletedTimestamp;
    }

    @XmlAttribute
    public String getVcenterInstanceUuid()
    {
        return vcenterInstanceUuid;
    }

    public void setVcenterInstanceUuid(String vcenterInstanceUuid)
    {
        this.vcenterInstanceUuid = vcenterInstanceUuid;
    }
}
