/*
 * Holds one virtual machine's replication settings and status as a bean that JAXB writes to and
 * reads from XML. Its JAXB annotations sit on the getters, with scalar values as attributes and
 * nested objects as elements. The full constructor fills fourteen fields. The latest replicated
 * snapshot, its time, the error, the replication state and the backup schedules are set only
 * through their setters and stay null until then.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.repl;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v310.dto.domain.Snapshot;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.ReplicationStat;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.api.rest.vcommon.dto.Uuid;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.DateTime;

@XmlRootElement
public class VirtualMachineReplicationConfig extends PelvemexObject {
    private Uuid datastoreUuid;
    private Uuid vmUuid;
    /**
     * Stays 0 when the object is built by the no-argument constructor and no setter runs.
     */
    private long id;
    private boolean isPaused;
    private DatastoreReplicationPath path;
    private boolean isSource;
    private int alertThresholdMinutes;
    private boolean replicateParentsRequested;
    private boolean isOneshot;
    private ReplicationStat stat;
    private String sourceIpAddress;
    private boolean isSystemDefault;
    private boolean isDisabled;
    private boolean isTgcServiceGroupDefault;
    private Snapshot latestReplicatedSnapshot;
    private DateTime latestReplicatedSnapshotTime;
    private PelvemexError error;
    private String replicationState;
    private List<VirtualMachineBackupScheduleInfo> backupScheduleInfo;

    /**
     * Sets every field except latestReplicatedSnapshot, latestReplicatedSnapshotTime, error,
     * replicationState and backupScheduleInfo, which stay null.
     */
    public VirtualMachineReplicationConfig(
            Uuid datastoreUuid,
            Uuid vmUuid,
            long id,
            boolean isPaused,
            DatastoreReplicationPath path,
            boolean isSource,
            int alertThresholdMinutes,
            boolean replicateParentsRequested,
            boolean isOneshot,
            ReplicationStat stat,
            String sourceIpAddress,
            boolean isSystemDefault,
            boolean isDisabled,
            boolean isTgcServiceGroupDefault) {
        this.datastoreUuid = datastoreUuid;
        this.vmUuid = vmUuid;
        this.id = id;
        this.isPaused = isPaused;
        this.path = path;
        this.isSource = isSource;
        this.alertThresholdMinutes = alertThresholdMinutes;
        this.replicateParentsRequested = replicateParentsRequested;
        this.isOneshot = isOneshot;
        this.stat = stat;
        this.sourceIpAddress = sourceIpAddress;
        this.isSystemDefault = isSystemDefault;
        this.isDisabled = isDisabled;
        this.isTgcServiceGroupDefault = isTgcServiceGroupDefault;
    }

    /**
     * Leaves all fields at Java defaults (false, 0, null), giving JAXB an empty instance to fill
     * through the setters when reading XML.
     */
    public VirtualMachineReplicationConfig() {
    }

    /**
     * Chains to the empty constructor and then sets only the id, so every other field keeps its
     * default.
     */
    public VirtualMachineReplicationConfig(long replId) {
        this();
        this.id = replId;
    }

    /**
     * With the get prefix and the setter setIsPaused, the JAXB property name keeps the "is" and
     * becomes isPaused. Renaming either method changes the XML attribute name.
     */
    @XmlAttribute
    public boolean getIsPaused() {
        return isPaused;
    }

    public void setIsPaused(boolean isPaused) {
        this.isPaused = isPaused;
    }

    @XmlElement
    public DatastoreReplicationPath getPath() {
        return path;
    }

    public void setPath(DatastoreReplicationPath replLink) {
        this.path = replLink;
    }

    @XmlAttribute
    public boolean getIsSource() {
        return isSource;
    }

    public void setIsSource(boolean isSource) {
        this.isSource = isSource;
    }

    /**
     * No range check is made, so any int, including zero or a negative, is stored and serialized
     * as given.
     */
    @XmlAttribute
    public int getAlertThresholdMinutes() {
        return alertThresholdMinutes;
    }

    public void setAlertThresholdMinutes(int lagAlertThresholdInMin) {
        this.alertThresholdMinutes = lagAlertThresholdInMin;
    }

    /**
     * Because of the is prefix, the property name drops it and the attribute is
     * replicateParentsRequested.
     */
    @XmlAttribute
    public boolean isReplicateParentsRequested() {
        return replicateParentsRequested;
    }

    public void setReplicateParentsRequested(boolean replicateParentsRequested) {
        this.replicateParentsRequested = replicateParentsRequested;
    }

    @XmlAttribute
    public boolean getIsOneshot() {
        return isOneshot;
    }

    public void setIsOneshot(boolean isOneshot) {
        this.isOneshot = isOneshot;
    }

    @XmlAttribute
    public long getId() {
        return id;
    }

    public void setId(long replConfigId) {
        this.id = replConfigId;
    }

    @XmlElement
    public Uuid getVmUuid() {
        return vmUuid;
    }

    public void setVmUuid(Uuid vmUuid) {
        this.vmUuid = vmUuid;
    }

    @XmlElement
    public Uuid getDatastoreUuid() {
        return datastoreUuid;
    }

    public void setDatastoreUuid(Uuid datastoreUuid) {
        this.datastoreUuid = datastoreUuid;
    }

    @XmlElement
    public ReplicationStat getStat() {
        return stat;
    }

    public void setStat(ReplicationStat lastReplPerfSlice) {
        this.stat = lastReplPerfSlice;
    }

    @XmlAttribute
    public String getSourceIpAddress() {
        return sourceIpAddress;
    }

    public void setSourceIpAddress(String sourceIpAddress) {
        this.sourceIpAddress = sourceIpAddress;
    }

    /**
     * Overwrites the same field as setVmUuid, wrapping the raw string in a Uuid tagged as a
     * virtual machine entity.
     */
    public void setVmUuidReference(String vmUuidRef) {
        this.vmUuid = new Uuid(vmUuidRef, ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE);
    }

    @XmlAttribute
    public boolean getIsSystemDefault() {
        return isSystemDefault;
    }

    public void setIsSystemDefault(boolean isSystemDefault) {
        this.isSystemDefault = isSystemDefault;
    }

    @XmlAttribute
    public boolean getIsDisabled() {
        return isDisabled;
    }

    public void setIsDisabled(boolean isDisabled) {
        this.isDisabled = isDisabled;
    }

    /**
     * Paired with setTgcServiceGroupDefault, this getter yields the property name
     * tgcServiceGroupDefault without "is". That differs from the field name and from the getIsX
     * style used elsewhere in the class.
     */
    @XmlAttribute
    public boolean isTgcServiceGroupDefault() {
        return isTgcServiceGroupDefault;
    }

    public void setTgcServiceGroupDefault(boolean isTgcServiceGroupDefault) {
        this.isTgcServiceGroupDefault = isTgcServiceGroupDefault;
    }

    @XmlElement
    public Snapshot getLatestReplicatedSnapshot() {
        return latestReplicatedSnapshot;
    }

    public void setLatestReplicatedSnapshot(Snapshot lastReplSnapshot) {
        this.latestReplicatedSnapshot = lastReplSnapshot;
    }

    /**
     * A Joda DateTime can be written as an attribute only because the package-level adapter
     * registration converts it.
     */
    @XmlAttribute
    public DateTime getLatestReplicatedSnapshotTime() {
        return latestReplicatedSnapshotTime;
    }

    public void setLatestReplicatedSnapshotTime(DateTime latestReplicatedSnapshotTime) {
        this.latestReplicatedSnapshotTime = latestReplicatedSnapshotTime;
    }

    @XmlElement
    public PelvemexError getError() {
        return error;
    }

    public void setError(PelvemexError error) {
        this.error = error;
    }

    @XmlAttribute
    public String getReplicationState() {
        return replicationState;
    }

    public void setReplicationState(String replicationState) {
        this.replicationState = replicationState;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it show up in this object.
     */
    @XmlElement
    public List<VirtualMachineBackupScheduleInfo> getBackupScheduleInfo() {
        return backupScheduleInfo;
    }

    public void setBackupScheduleInfo(List<VirtualMachineBackupScheduleInfo> backupScheduleInfo) {
        this.backupScheduleInfo = backupScheduleInfo;
    }

    /**
     * The output format is set by the shared Util.toString helper rather than by a field list kept
     * here.
     */
    @Override
    public String toString() {
        return Util.toString(this);
    }
}
