/*
 * Carries the data of one snapshot as a JAXB-bound bean serialized under this class's root
 * element. Most scalar properties map to XML attributes, while uuids, enums and the nested
 * composition map to child elements. Setters fill instances and the matching getters read them
 * back; the accessors share no state beyond the fields themselves. Sorting code gets a comparator
 * by field name through getComparator. The two nested enums turn strings into constants by
 * case-insensitive name match and throw IllegalArgumentException for anything they do not
 * recognize, while getEmptyResourceObject yields a fixed-uuid instance with an empty composition
 * already attached.
 */
package com.pelvemex.api.rest.v310.dto.domain;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.util.validation.constraints.HostName;
import com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorType;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.api.sorting.comparator.ComparatorFactory;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

@XmlRootElement
public class Snapshot extends ManagedEntity
        implements ComparatorFactory {

    /**
     * Leaves the uuid's entity type code as the base class sets it; only the Uuid-taking
     * constructor marks it as SNAPSHOT.
     */
    public Snapshot() {
        super();
    }

    /**
     * The base constructor runs first, and afterwards the uuid that getUuid() returns is tagged
     * with the SNAPSHOT entity type code.
     */
    public Snapshot(Uuid u) {
        super(u);
        getUuid().setEntityTC(ManagedEntity.EntityTypeCode.SNAPSHOT);
    }

    private String id;
    private String description;
    private String vmName;
    private Uuid vmUuid;
    private String creatorName;
    private Date createTime;
    /**
     * Sizes are boxed Double, so an unset value stays null and JAXB omits the attribute instead of
     * writing 0.0.
     */
    private Double sizeChangedMB;
    private Double sizeChangedPhysicalMB;
    private Double logicalFullSizeGiB;
    /**
     * Reuses the consistency enum nested in the snapshot schedule type, so values here come from
     * that enum's set of constants.
     */
    private VirtualMachineSnapshotSchedule.SnapshotConsistency consistency;
    private Date expirationTime;
    private Integer cloneReferenceCount;
    private SnapshotDeletionPolicy deletionPolicy;
    private SnapshotType type;
    /**
     * The flags are primitive booleans, so they default to false and their getters never return
     * null, unlike the boxed fields that can be unset.
     */
    private boolean isOrphaned;
    private boolean vmIsTemplate;
    private Long replicaRetentionMinutes;
    private boolean isReplica;
    private boolean isCollapsed;
    @Deprecated
    private Long replicationId;
    private boolean isLastReplicatedSnapshot;
    private boolean isDeleted;
    private Date timeDeleted;

    private String vcenterInstanceUuid;
    private HypervisorType hypervisorType;
    private SnapshotComposition snapshotComposition;
    private String tag;

    private String instanceId;
    private String location;
    /**
     * This field and vmstorePelvemexUuid below both carry the HostName constraint annotation, so
     * any validation driven by it treats them alike.
     */
    @HostName
    private String hostNameOrIp;
    @HostName
    private String vmstorePelvemexUuid;
    @Undocumented
    private Boolean isAdopted;

    @XmlAttribute
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    @XmlAttribute
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    @XmlAttribute
    public Double getSizeChangedMB() {
        return sizeChangedMB;
    }

    public void setSizeChangedMB(Double sizeChangedMB) {
        this.sizeChangedMB = sizeChangedMB;
    }

    @XmlAttribute
    public Double getSizeChangedPhysicalMB() {
        return sizeChangedPhysicalMB;
    }

    public void setSizeChangedPhysicalMB(Double sizeChangedPhysicalMB) {
        this.sizeChangedPhysicalMB = sizeChangedPhysicalMB;
    }

    @XmlAttribute
    public Double getLogicalFullSizeGiB() {
        return logicalFullSizeGiB;
    }

    public void setLogicalFullSizeGiB(Double logicalFullSizeGiB) {
        this.logicalFullSizeGiB = logicalFullSizeGiB;
    }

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

    @XmlAttribute
    public Integer getCloneReferenceCount() {
        return cloneReferenceCount;
    }

    public void setCloneReferenceCount(Integer cloneReferenceCount) {
        this.cloneReferenceCount = cloneReferenceCount;
    }

    @XmlElement
    public SnapshotDeletionPolicy getDeletionPolicy() {
        return this.deletionPolicy;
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
     * Getter and setter both keep the "Is" prefix, so JavaBeans and JAXB derive the single
     * property isOrphaned from them; renaming only one side would split the pair into different
     * properties.
     */
    @XmlAttribute
    public boolean getIsOrphaned() {
        return isOrphaned;
    }

    public void setIsOrphaned(boolean orphaned) {
        isOrphaned = orphaned;
    }

    @XmlAttribute
    public boolean getVmIsTemplate() {
        return vmIsTemplate;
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
        isReplica = replica;
    }

    @XmlAttribute
    public boolean getIsCollapsed() {
        return isCollapsed;
    }

    public void setIsCollapsed(boolean collapsed) {
        isCollapsed = collapsed;
    }

    /**
     * Still bound as an XML attribute despite the deprecation, so a value that has been set keeps
     * appearing in the output.
     */
    @Deprecated
    @XmlAttribute
    public Long getReplicationId() {
        return replicationId;
    }

    @Deprecated
    public void setReplicationId(Long replicationId) {
        this.replicationId = replicationId;
    }

    @XmlAttribute
    public boolean getIsLastReplicatedSnapshot() {
        return isLastReplicatedSnapshot;
    }

    public void setIsLastReplicatedSnapshot(boolean lastReplicatedSnapshot) {
        isLastReplicatedSnapshot = lastReplicatedSnapshot;
    }

    /************************************************************
     * ComparatorFactory methods.
     ***********************************************************/

    @Override
    public Comparator<?> getComparator(String fieldName, String sortOrder) {
        // StringUtils.isEmpty is true for null and for "", so a call without a field name gets
        // null back; any other name, e.g. "createTime" with "desc", goes unchecked to
        // BaseComparator together with the sort order.
        if (StringUtils.isEmpty(fieldName)) {
            return null;
        }
        return new BaseComparator(fieldName, sortOrder);
    }

    @XmlAttribute
    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean deleted) {
        isDeleted = deleted;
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

    @XmlElement
    @TgcOnly
    public SnapshotComposition getSnapshotComposition() {
        return snapshotComposition;
    }

    public void setSnapshotComposition(SnapshotComposition snapshotComposition) {
        this.snapshotComposition = snapshotComposition;
    }

    /**
     * Builds a snapshot from a fixed uuid string tagged SNAPSHOT and attaches a composition whose
     * replica map is an empty HashMap rather than null, so code walking the result finds both the
     * composition and its map present.
     */
    public static Snapshot getEmptyResourceObject() {
        Snapshot obj = new Snapshot(new Uuid("11111111-1111-1111-1111-111111111111",
                ManagedEntity.EntityTypeCode.SNAPSHOT));
        SnapshotComposition sc = new SnapshotComposition();
        sc.setDsReplicaMap(new HashMap<>());
        obj.setSnapshotComposition(sc);
        return obj;
    }

    @XmlAttribute
    public String getTag() {
        // A null tag is reported as an empty string, so the tag attribute always has a value;
        // setTag(null) still stores null, so the field and the getter can differ.
        if(tag == null) {
            return "";
        }
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * The four getters from getInstanceId to getVmstorePelvemexUuid carry no XmlAttribute or
     * XmlElement annotation, so JAXB's default rules for this class decide how they bind.
     */
    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @TgcOnly
    public String getHostNameOrIp() {
        return hostNameOrIp;
    }

    public void setHostNameOrIp(String hostNameOrIp) {
        this.hostNameOrIp = hostNameOrIp;
    }

    @TgcOnly
    public String getVmstorePelvemexUuid() {
        return vmstorePelvemexUuid;
    }

    public void setVmstorePelvemexUuid(String vmstorePelvemexUuid) {
        this.vmstorePelvemexUuid = vmstorePelvemexUuid;
    }

    @XmlAttribute
    @Undocumented
    public Boolean getIsAdopted() {
        return isAdopted;
    }

    /**
     * Takes a primitive boolean while the field and getter are boxed, so once set the value cannot
     * return to null through this setter.
     */
    public void setIsAdopted(boolean isAdopted) {
        this.isAdopted = isAdopted;
    }

    @XmlEnum
    public enum SnapshotType {
        SCHEDULED_SNAPSHOT,
        USER_GENERATED_SNAPSHOT,
        AUTO_GENERATED_CLONING_SNAPSHOT,
        VAAI_GENERATED_SNAPSHOT,
        ODX_GENERATED_SNAPSHOT,
        CINDER_GENERATED_SNAPSHOT,
        SCHEDULED_HIGH_FREQUENCY_SNAPSHOT,
        HYPERV_SHARE_SNAPSHOT,
        SYNCREPL_RESYNC_SNAPSHOT,
        ;

        /**
         * Written out by hand rather than built from values(), so adding, removing or renaming a
         * constant needs the matching edit here for the listed names to stay in step.
         */
        public static final String allValues =
                "SCHEDULED_SNAPSHOT, " +
                        "USER_GENERATED_SNAPSHOT, " +
                        "AUTO_GENERATED_CLONING_SNAPSHOT, " + 
                        "VAAI_GENERATED_SNAPSHOT, " +
                        "ODX_GENERATED_SNAPSHOT, " +
                        "CINDER_GENERATED_SNAPSHOT, " +
                        "SCHEDULED_HIGH_FREQUENCY_SNAPSHOT, " +
                        "HYPERV_SHARE_SNAPSHOT, " +
                        "SYNCREPL_RESYNC_SNAPSHOT";

        /**
         * Rejects null and "" before the loop, then compares each constant name ignoring case, so
         * "user_generated_snapshot" returns USER_GENERATED_SNAPSHOT; spaces are not trimmed, so "
         * USER_GENERATED_SNAPSHOT" matches nothing and throws.
         */
        public static SnapshotType toSnapshotKind(String kind) {
            if (StringUtils.isEmpty(kind)) {
                throw new IllegalArgumentException("unknown code");
            }
            for (SnapshotType k : values()) {
                if (k.name().equalsIgnoreCase(kind)) {
                    return k;
                }
            }
            // Empty input and an unmatched name throw the same exception with the same message, so
            // callers cannot tell the two cases apart from it.
            throw new IllegalArgumentException("unknown code");
        }
    }

    @XmlEnum
    public enum SnapshotDeletionPolicy {
        DELETE_ON_EXPIRATION,
        DELETE_ON_ZERO_CLONE_REFERENCES,
        DELETE_ON_SYNCREPL_RESYNC_COMPLETE;

        /**
         * Follows the same rules as toSnapshotKind: null or "" throws, otherwise a
         * case-insensitive name match applies, e.g. "delete_on_expiration" gives
         * DELETE_ON_EXPIRATION, and a name that matches no constant throws
         * IllegalArgumentException.
         */
        public static SnapshotDeletionPolicy toSnapshotDeletionPolicy(String type) {
            if (StringUtils.isEmpty(type)) {
                throw new IllegalArgumentException("unknown code");
            }

            for (SnapshotDeletionPolicy k : values()) {
                if (k.name().equalsIgnoreCase(type)) {
                    return k;
                }
            }
            throw new IllegalArgumentException("unknown code");
        }
    }
}
