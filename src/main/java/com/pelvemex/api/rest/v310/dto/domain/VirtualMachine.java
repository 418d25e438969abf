/*
 * Holds the XML-bound REST view of one virtual machine: nested beans for VMware, replication,
 * migration, snapshot, QoS, service-group and placement data, plus scalar flags and timestamps.
 * Performance slices come in through addStat, which keeps a slice only if isValidStat passes; that
 * check accepts a slice whose UUID equals the VM's own UUID or one of its aliases, tested by
 * isValidPelvemexUuid. The stats container and the alias list are the state shared by these
 * synchronized methods and their setters. updateLastConfigChangedTime moves the config-change time
 * forward only, guided by replication and snapshot state. getEmptyResourceObject builds a
 * filled-in sample, and getComparator supplies sorting through ComparatorFactory.
 */
package com.pelvemex.api.rest.v310.dto.domain;

import com.google.common.collect.Lists;
import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v310.dto.domain.beans.SharedDiskMode;
import com.pelvemex.api.rest.v310.dto.domain.beans.TagCollection;
import com.pelvemex.api.rest.v310.dto.domain.beans.migration.VirtualMachineMigrationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.MigrationStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.ReplicationStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.Stats;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.VirtualMachineStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.SyncReplStateInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.PolicyError;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineAffinityRule;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineComposition;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineMigrationInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineQoSConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineReplicationInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineServiceGroupInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineVmwareInfo;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.api.sorting.comparator.ComparatorFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;

/**
 * Runtime material: A Virtual Machine object.
 * - It has properties that are common to other objects in the REST API such as UUID.
 */
@XmlRootElement
public class VirtualMachine extends ManagedEntity implements ComparatorFactory {

    /**
     * Pinning Enum {NOT PINNED, PARTIALLY PINNED, PINNED}.
     */
    @XmlEnum(value = String.class)
    public static enum PinnedType {
        NOT_PINNED,
        PARTIALLY_PINNED,
        PINNED;

        /**
         * Maps an integer code to a pinning state: 0 gives NOT_PINNED and 1 gives PINNED. Every
         * other value, such as 2 or -1, gives PARTIALLY_PINNED. This order differs from ordinal(),
         * where PINNED is 2, so ordinals cannot stand in for these codes.
         */
        public static PinnedType getPinnedTypeFromInt(int intValue) {
            if (intValue == 0) {
                return NOT_PINNED;
            } else if (intValue == 1) {
                return PINNED;
            } else {
                return PARTIALLY_PINNED;
            }
        }
    }

    /**
     * ProvisionedType {Thick, Thin, Pending}.
     */
    @XmlEnum(value = String.class)
    public static enum ProvisionedType {
        THICK,
        THIN,
        PENDING;

        /**
         * Parses provisioning text: null gives null, the empty string gives PENDING, and "thick"
         * or "thin" match in any letter case. Any other text, including "pending" itself, gives
         * null.
         */
        public static ProvisionedType toProvisionedType(final String value) {
            if (value == null) {
                return null;
            } else if (value.isEmpty()) {
                return PENDING;
            } else if (value.equalsIgnoreCase(THICK.toString())) {
                return THICK;
            } else if (value.equalsIgnoreCase(THIN.toString())) {
                return THIN;
            } else {
                return null;
            }
        }
    }

    /**
     * Policy Type {protection qos}.
     */
    @TgcOnly
    @XmlEnum(value = String.class)
    public static enum PolicyType {
        PROTECTION,
        QOS
    }

    /**
     * initialize() sets this to an empty list. The getter returns the stored list itself, so
     * changes a caller makes to it show up in this VM.
     */
    @XmlElement
    public List<SharedDiskMode> getSharedModeOfDisks() {
        return sharedModeOfDisks;
    }

    public void setSharedModeOfDisks(List<SharedDiskMode> sharedModeOfDisks) {
        this.sharedModeOfDisks = sharedModeOfDisks;
    }

    public VirtualMachine() {
    }

    /**
     * After the inherited constructor stores the UUID, the UUID is tagged with the VIRTUAL_MACHINE
     * type code, so callers need not set the entity type themselves.
     */
    public VirtualMachine(Uuid vmUuid) {
        super(vmUuid);
        getUuid().setEntityTC(EntityTypeCode.VIRTUAL_MACHINE);
    }

    /**
     * Gives most nested beans, the stats container, the alias list and the shared-disk list fresh
     * empty instances, and sets pinning to NOT_PINNED. provisionedType and tagCollections are left
     * null, so their getters can return null until a setter fills them.
     */
    @Override
    protected void initialize() {
        replication = new VirtualMachineReplicationInfo();
        vmware = new VirtualMachineVmwareInfo();
        snapshot = new VirtualMachineSnapshotInfo();
        stat = new Stats<VirtualMachineStat>();
        pelvemexUuidAliasList = new ArrayList<String>();
        serviceGroup = new VirtualMachineServiceGroupInfo();
        qosConfig = new VirtualMachineQoSConfig();
        pinnedType = PinnedType.NOT_PINNED;
        provisionedType = null;
        tagCollections = null;
        sharedModeOfDisks = new ArrayList<SharedDiskMode>();
    }

    @XmlAttribute
    public boolean getIsLive() {
        return this.isLive;
    }

    public void setIsLive(boolean isLive) {
        this.isLive = isLive;
    }

    @XmlElement
    public VirtualMachineVmwareInfo getVmware() {
        return this.vmware;
    }

    @XmlElement
    public VirtualMachineReplicationInfo getReplication() {
        return this.replication;
    }

    @XmlElement
    public VirtualMachineSnapshotInfo getSnapshot() {
        return this.snapshot;
    }

    public void setSnapshot(VirtualMachineSnapshotInfo vmSnapshot) {
        this.snapshot = vmSnapshot;
    }

    @XmlElement
    public List<TagCollection> getTagCollections() {
        return this.tagCollections;
    }

    public void setTagCollections(List<TagCollection> tagCollections) {
        this.tagCollections = tagCollections;
    }

    @XmlElement
    public VirtualMachineQoSConfig getQosConfig() {
        return this.qosConfig;
    }

    public void setQosConfig(VirtualMachineQoSConfig qoSConfig) {
        this.qosConfig = qoSConfig;
    }

    public void setVmware(VirtualMachineVmwareInfo vw) {
        this.vmware = vw;
    }

    public void setReplication(VirtualMachineReplicationInfo replProperties) {
        this.replication = replProperties;
    }

    @XmlTransient
    public VirtualMachineStat getLatestStat() {
        VirtualMachineStat result = null;
        if (!CollectionUtils.isEmpty(this.stat.getSortedStats())) {
            result = this.stat.getLatestSlice();
        } else {
            // use a dummy stat object
            result = new VirtualMachineStat(getUuid());
            // Storing the new slice means later callers work with the same object instead of a new
            // one each time.
            this.stat.addSlice(result);
        }

        return result;
    }

    @XmlElement
    public Stats<VirtualMachineStat> getStat() {
        return this.stat;
    }

    /**
     * Shares the instance lock with addStat, so a replacement cannot interleave with a slice being
     * added to the old container.
     */
    public synchronized void setStat(Stats<VirtualMachineStat> s) {
        this.stat = s;
    }

    /**
     * Invalid slices are dropped silently. A null container, for example after setStat(null), is
     * recreated before the first valid slice is added.
     */
    public synchronized void addStat(VirtualMachineStat s) {
        if (isValidStat(s)) {
            if (this.stat == null) {
                this.stat = new Stats<VirtualMachineStat>(); // no stats container yet
            }
            this.stat.addSlice(s);
        }
    }

    /**
     * Rejects a slice that is null, whose UUID is neither this VM's UUID nor an alias, or that
     * lacks a start or an end time. It also rejects a start at or below 0 ms or a start after the
     * end. A start of 1000 and an end of 1000 passes. The slice's UUID object must be non-null,
     * because its value is read unguarded.
     */
    private boolean isValidStat(VirtualMachineStat stat) {
        if (stat == null || !isValidPelvemexUuid(stat.getUuid().getValue()) || stat.getTimeStart() == null
                || stat.getTimeEnd() == null || stat.getTimeStart().getMillis() <= 0
                || stat.getTimeStart().getMillis() > stat.getTimeEnd().getMillis()) {
            return false;
        }
        return true;
    }

    /**
     * Matching is exact and case-sensitive against the VM's UUID value first, then against each
     * alias in turn. A null argument or a null or empty alias list yields false unless the first
     * test matched. It shares the instance lock with setPelvemexUuidAliasList.
     */
    public synchronized boolean isValidPelvemexUuid(String tu) {
        if (tu != null) {
            if (tu.equals(this.getUuid().getValue())) {
                return true;
            }

            if (!CollectionUtils.isEmpty(pelvemexUuidAliasList)) {
                for (String alias : this.pelvemexUuidAliasList) {
                    if (tu.equals(alias)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @TgcOnly
    @XmlElement
    public VirtualMachineComposition getComposition() {
        return this.composition;
    }

    public void setComposition(VirtualMachineComposition datastoreLayout) {
        this.composition = datastoreLayout;
    }

    @XmlAttribute
    public String getSupportMode() {
        return this.supportMode;
    }

    public void setSupportMode(String supportMode) {
        this.supportMode = supportMode;
    }

    @XmlAttribute
    public String getDiskFormatDescription() {
        return this.diskFormatDescription;
    }

    public void setDiskFormatDescription(String diskFormatDescription) {
        this.diskFormatDescription = diskFormatDescription;
    }

    @XmlAttribute
    public PinnedType getPinnedType() {
        return this.pinnedType;
    }

    public void setPinnedType(PinnedType pinnedType) {
        this.pinnedType = pinnedType;
    }

    @XmlAttribute
    public boolean getIsDeleted() {
        return this.isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    @XmlAttribute
    public Date getTimeDeleted() {
        return timeDeleted;
    }

    public void setTimeDeleted(Date deletedTimestamp) {
        this.timeDeleted = deletedTimestamp;
    }

    @XmlAttribute
    public DateTime getLastConfigChangedTime() {
        return lastConfigChangedTime;
    }

    public void setLastConfigChangedTime(DateTime lastConfigChangedTime) {
        this.lastConfigChangedTime = lastConfigChangedTime;
    }

    /**
     * A JAXB attribute holding a list is written as one space-separated value. The stored list is
     * returned without a copy, so changing it changes which UUIDs isValidPelvemexUuid accepts.
     */
    @XmlAttribute
    public List<String> getPelvemexUuidAliasList() {
        return this.pelvemexUuidAliasList;
    }

    public synchronized void setPelvemexUuidAliasList(List<String> pelvemexUuidAliasList) {
        this.pelvemexUuidAliasList = pelvemexUuidAliasList;
    }

    @XmlElement
    public VirtualMachineServiceGroupInfo getServiceGroup() {
        return this.serviceGroup;
    }

    public void setServiceGroup(VirtualMachineServiceGroupInfo serviceGroupInfo) {
        this.serviceGroup = serviceGroupInfo;
    }

    /**
     * A null or empty field name gives null, which means no sorting. Otherwise both arguments go
     * to BaseComparator unchanged; sortOrder is not checked here.
     */
    @Override
    public Comparator<?> getComparator(String fieldName, final String sortOrder) {
        if (StringUtils.isEmpty(fieldName)) {
            return null;
        }
        return new BaseComparator(fieldName, sortOrder);
    }

    /**
     * Builds a sample VM with a fixed UUID. Replication gets one incoming and one outgoing config,
     * migration gets one outgoing config, and snapshot gets one hourly schedule plus base, latest
     * and latest-replicated Snapshot objects. VMware, the alias list and the tag list are set to
     * empty lists. The fields are assigned directly rather than through setters.
     */
    public static VirtualMachine getEmptyResourceObject() {
        VirtualMachine obj = new VirtualMachine(
                new Uuid("11111111-1111-1111-1111-111111111111", EntityTypeCode.VIRTUAL_MACHINE));

        obj.replication = new VirtualMachineReplicationInfo();
        obj.replication.addIncomingReplConfig(new VirtualMachineReplicationConfig(1L));
        obj.replication.addOutgoingReplConfig(new VirtualMachineReplicationConfig(2L));

        obj.migration = new VirtualMachineMigrationInfo();
        final VirtualMachineMigrationConfig migrationConfig = new VirtualMachineMigrationConfig();
        migrationConfig.setDestinationAddress("vmstore.example");
        migrationConfig.setSourceIP("203.0.113.1");
        obj.migration.setMigrationConfigurationOutgoing(migrationConfig);

        obj.vmware = new VirtualMachineVmwareInfo();
        obj.vmware.setInstanceUuids(new ArrayList<String>());

        obj.snapshot = new VirtualMachineSnapshotInfo();
        obj.snapshot.setSchedules(Lists.newArrayList(new VirtualMachineSnapshotSchedule(
                VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.HOURLY)));
        obj.snapshot.setBase(new Snapshot());
        obj.snapshot.setLatest(new Snapshot());
        obj.snapshot.setLatestReplicated(new Snapshot());

        obj.stat = new Stats<VirtualMachineStat>();
        // Both slices cover the same span, with the end 86,400,000 ms after the start. Each also
        // carries this VM's UUID, so each would pass isValidStat.
        final VirtualMachineStat vmStats1 = new VirtualMachineStat(new Date(1405530446000L), new Date(1405616846000L),
                obj.getUuid());
        vmStats1.setReplication(new ReplicationStat());
        vmStats1.setMigration(new MigrationStat());
        final VirtualMachineStat vmStats2 = new VirtualMachineStat(new Date(1405530446000L), new Date(1405616846000L),
                obj.getUuid());
        vmStats2.setReplication(new ReplicationStat());
        vmStats2.setMigration(new MigrationStat());

        // The slices are put straight into the container, so addStat and its validation do not run
        // for them.
        obj.stat.setSortedStats(Lists.newArrayList(vmStats1, vmStats2));
        obj.pelvemexUuidAliasList = new ArrayList<String>();
        obj.serviceGroup = new VirtualMachineServiceGroupInfo();
        obj.serviceGroup.setSyncReplStateInfo(new SyncReplStateInfo());
        obj.tagCollections = new ArrayList<TagCollection>();

        return obj;
    }

    public void updateLastConfigChangedTime(final long newTimestampInMs) {
        // Only a strictly later timestamp is taken. With 1000 stored, a new value of 1000 or 900
        // changes nothing, and a null stored time accepts any value.
        if (lastConfigChangedTime == null || newTimestampInMs > lastConfigChangedTime.getMillis()) {
            boolean outgoingReplConfigured = false;
            if (this.getReplication() != null) {
                // A null replication state does not equal NOT_CONFIGURED, so it counts as
                // configured. A null replication object counts as not configured.
                outgoingReplConfigured = !("NOT_CONFIGURED".equalsIgnoreCase(this.getReplication().getReplicationState()));
            }
            boolean usingSysDefaultSchedules = false;
            if (this.getSnapshot() != null) {
                usingSysDefaultSchedules = this.getSnapshot().getIsSystemDefaultSchedule();
            }

            // With system-default schedules and no outgoing replication, a stored time at or below
            // zero is kept. For example, a stored 0 and a new 5000 return with nothing changed,
            // while a null stored time is still replaced.
            if (usingSysDefaultSchedules && !outgoingReplConfigured) {
                if (lastConfigChangedTime != null && lastConfigChangedTime.getMillis() <= 0) {
                    return; // do not update the last changed time
                }
            }

            final DateTime newTime = new DateTime(newTimestampInMs);
            lastConfigChangedTime = newTime;
            // The inherited last-updated time gets the current clock time, not newTimestampInMs,
            // and only when the config time actually advanced.
            this.setLastUpdatedTime(new DateTime());

            return;
        }
    }

    @TgcOnly
    @XmlAttribute
    public String getVmstoreName() {
        return vmstoreName;
    }

    public void setVmstoreName(String vmstoreName) {
        this.vmstoreName = vmstoreName;
    }

    @TgcOnly
    @XmlAttribute
    public String getVmstorePelvemexUuid() {
        return vmstorePelvemexUuid;
    }

    public void setVmstorePelvemexUuid(String vmstorePelvemexUuid) {
        this.vmstorePelvemexUuid = vmstorePelvemexUuid;
    }

    @XmlAttribute
    public ProvisionedType getProvisionedType() {
        return provisionedType;
    }

    public void setProvisionedType(ProvisionedType provisionedType) {
        this.provisionedType = provisionedType;
    }

    @TgcOnly
    @XmlElement(name = "policyErrors")
    public List<PolicyError> getPolicyErrors() {
        return policyErrors;
    }

    public void setPolicyErrors(List<PolicyError> policyErrors) {
        this.policyErrors = policyErrors;
    }

    /**
     * The value is boxed, so it can be null, and JAXB then omits the attribute.
     */
    @XmlAttribute
    public Boolean getHasSyncVmFileLevelRestoreDisk() {
        return hasSyncVmFileLevelRestoreDisk;
    }

    public void setHasSyncVmFileLevelRestoreDisks(Boolean hasSyncVmFileLevelRestoreDisks) {
        this.hasSyncVmFileLevelRestoreDisk = hasSyncVmFileLevelRestoreDisks;
    }

    @XmlElement
    @Undocumented
    public VirtualMachineMigrationInfo getMigration() {
        return migration;
    }

    public void setMigration(VirtualMachineMigrationInfo migration) {
        this.migration = migration;
    }

    public VirtualMachineAffinityRule getAffinityRule() {
        return affinityRule;
    }

    public void setAffinityRule(VirtualMachineAffinityRule affinityRule) {
        this.affinityRule = affinityRule;
    }

    // attributes
    private VirtualMachineVmwareInfo vmware; // vmware object
    private VirtualMachineReplicationInfo replication;
    private VirtualMachineMigrationInfo migration;
    private VirtualMachineSnapshotInfo snapshot;
    @TgcOnly
    private VirtualMachineComposition composition; // datastore placement
    /**
     * Can be null after setStat(null). addStat recreates it in that case, but getLatestStat
     * assumes it exists.
     */
    private Stats<VirtualMachineStat> stat;
    private VirtualMachineQoSConfig qosConfig; // QoS Properties
    private boolean isLive; // this is an attribute
    private String supportMode;
    private String diskFormatDescription;
    private PinnedType pinnedType;
    private boolean isDeleted;
    private Date timeDeleted;
    /**
     * Alternate UUIDs under which stats slices for this VM are accepted. Replacing the list is
     * synchronized with isValidPelvemexUuid.
     */
    private List<String> pelvemexUuidAliasList;
    private VirtualMachineServiceGroupInfo serviceGroup;
    /**
     * Changes only through its setter or updateLastConfigChangedTime, and the latter never moves
     * it backwards.
     */
    private DateTime lastConfigChangedTime;
    private String vmstoreName;
    private String vmstorePelvemexUuid;
    private ProvisionedType provisionedType;
    private List<TagCollection> tagCollections;
    @TgcOnly
    private List<PolicyError> policyErrors;
    private Boolean hasSyncVmFileLevelRestoreDisk;
    @TgcOnly
    private VirtualMachineAffinityRule affinityRule;
    private List<SharedDiskMode> sharedModeOfDisks;
}
