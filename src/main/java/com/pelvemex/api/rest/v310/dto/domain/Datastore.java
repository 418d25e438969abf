package com.pelvemex.api.rest.v310.dto.domain;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.v310.dto.domain.beans.DatastoreQoSInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.DatastoreReplicationInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorDatastore;
import com.pelvemex.api.rest.v310.dto.domain.beans.nfsaccess.DatastoreNfsAccesses;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.DatastoreStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.vcommon.dto.Uuid;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Datastores contain information about the NFS storage containers, NFS
 * accesses, replication, QoS and snapshot schedules of an appliance.
 */
@XmlRootElement
public class Datastore extends ManagedEntity {

    /**
     * This is also the initial display name set by initialize(). Changing it changes the
     * displayName of every datastore whose setDisplayName is never called.
     */
    public static final String DEFAULT_TENANT_NAME = "defaultTenant";

    private String displayName;
    private boolean isDataFromAppliance;
    private DatastoreReplicationInfo replication;
    private Uuid applianceUuid;
    private List<VirtualMachineSnapshotSchedule> snapshotSchedules;
    private List<HypervisorDatastore> storageContainers;
    private DatastoreNfsAccesses nfsAccesses;
    private DatastoreStat stat;
    private DatastoreQoSInfo qosInfo;

    // Maximum allowable high frequency snapshot schedules (inclusive).
    private int snapshotHighFrequencyVmsMax = 0;

    // Count of high frequency snapshot schedules associated with the
    // datastore
    private int snapshotHighFrequencyVmsCount = 0;

    /**
     * vaai thick support flag.
     */
    private String vaaiThickSupportDisabled;

    /**
     * No arguments constructor
     */
    public Datastore() {
    }

    /**
     * Constructor for datastore with given uuid
     *
     * @param vmsUuid
     */
    public Datastore(Uuid vmsUuid) {
        // Marks this datastore's uuid with the PLATFORM entity type code. It has to follow the
        // super call, and the no-argument constructor does not do this.
        super(vmsUuid);
        getUuid().setEntityTC(ManagedEntity.EntityTypeCode.PLATFORM);
    }

    /**
     * Gives replication, NFS accesses and an empty storage container list non-null starting
     * values, and marks the data as coming from the appliance. snapshotSchedules, stat, qosInfo
     * and applianceUuid stay null until set. The fields assigned here have no initializers. An
     * initializer added to one of them would run after the superclass constructor and would
     * overwrite the value set here if that constructor calls initialize().
     */
    @Override
    protected void initialize() {
        this.replication = new DatastoreReplicationInfo();
        this.displayName = DEFAULT_TENANT_NAME;
        this.isDataFromAppliance = true;
        this.storageContainers = new ArrayList<>();
        this.nfsAccesses = new DatastoreNfsAccesses();
    }

    /**
     * @return the name
     */
    @XmlAttribute
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @param tName the name to set
     */
    public void setDisplayName(String tName) {
        this.displayName = tName;
    }

    /**
     * @return the data from datastore
     */
    @XmlAttribute
    public boolean getIsDataFromAppliance() {
        // The getter name makes the XML attribute "isDataFromAppliance", matching the field. It is
        // true unless changed after initialize().
        return isDataFromAppliance;
    }

    /**
     * @param dataFromDatastore if the information is from datastore or appliance.
     */
    public void setIsDataFromAppliance(boolean dataFromDatastore) {
        this.isDataFromAppliance = dataFromDatastore;
    }

    /**
     * @return the storage containers
     */
    @XmlElement(name = "storageContainers")
    public List<HypervisorDatastore> getStorageContainers() {
        return storageContainers;
    }

    /**
     * @param storageContainersList the storageContainersList to set
     */
    public void setStorageContainers(List<HypervisorDatastore> storageContainersList) {
        this.storageContainers = storageContainersList;
    }

    /**
     * @return the nfs access control
     */
    @XmlElement(name = "nfsAccesses")
    public DatastoreNfsAccesses getNFSAccesses() {
        // The explicit name keeps the element as "nfsAccesses"; from the getter alone, JAXB would
        // derive "NFSAccesses".
        return nfsAccesses;
    }

    /**
     * @param nfsAccessControl the nfsAccessControl to set
     */
    public void setNFSAccesses(DatastoreNfsAccesses nfsAccessControl) {
        this.nfsAccesses = nfsAccessControl;
    }

    /**
     * @return the snapshot schedules
     */
    @XmlElement(name = "snapshotSchedules")
    public List<VirtualMachineSnapshotSchedule> getSnapshotSchedule() {
        // The explicit name gives the plural "snapshotSchedules" rather than "snapshotSchedule"
        // from the getter. The list is null until set, unlike storageContainers.
        return snapshotSchedules;
    }

    /**
     * @param defaultSnapshotSchedule the defaultSnapshotSchedule to set
     */
    public void setSnapshotSchedule(
            List<VirtualMachineSnapshotSchedule> defaultSnapshotSchedule) {
        this.snapshotSchedules = defaultSnapshotSchedule;
    }

    /**
     * @return the QoS information
     */
    @XmlElement
    public DatastoreQoSInfo getQosInfo() {
        return qosInfo;
    }

    /**
     * @param qosInfo the QoS information to set
     */
    public void setQosInfo(DatastoreQoSInfo qosInfo) {
        this.qosInfo = qosInfo;
    }

    /**
     * @return the platform uuid
     */
    @XmlElement
    public Uuid getApplianceUuid() {
        return applianceUuid;
    }

    /**
     * @param platformUuid the platformUuid to set
     */
    public void setApplianceUuid(Uuid platformUuid) {
        this.applianceUuid = platformUuid;
    }

    @XmlElement
    public DatastoreReplicationInfo getReplication() {
        return replication;
    }

    public void setReplication(DatastoreReplicationInfo replProperties) {
        this.replication = replProperties;
    }

    /**
     * Null until setStat is called, because initialize() does not create it.
     */
    @XmlElement
    public DatastoreStat getStat() {
        return stat;
    }

    public void setStat(DatastoreStat latestPerformance) {
        this.stat = latestPerformance;
    }

    /**
     * No check against snapshotHighFrequencyVmsCount is made here. The maximum is inclusive: with
     * a maximum of 5, a count of 5 is still within it.
     */
    public void setSnapshotHighFrequencyVmsMax(int snapshotHighFrequencyVmsMax) {
        this.snapshotHighFrequencyVmsMax = snapshotHighFrequencyVmsMax;
    }

    @XmlAttribute
    public int getSnapshotHighFrequencyVmsMax() {
        return snapshotHighFrequencyVmsMax;
    }

    @XmlAttribute
    public int getSnapshotHighFrequencyVmsCount() {
        return snapshotHighFrequencyVmsCount;
    }

    public void setSnapshotHighFrequencyVmsCount(int snapshotHighFrequencyVmsCount) {
        this.snapshotHighFrequencyVmsCount = snapshotHighFrequencyVmsCount;
    }

    /**
     * @return the vaaiThickSupportDisabled flag
     */
    @XmlAttribute
    public String getVaaiThickSupportDisabled() {
        // Kept as a String rather than a boolean, so null is a third state and the attribute is
        // omitted when unset.
        return vaaiThickSupportDisabled;
    }

    /**
     * @param vaaiThickSupportDisabled the vaaiThickSupportDisabled to set
     */
    public void setVaaiThickSupportDisabled(String vaaiThickSupportDisabled) {
        this.vaaiThickSupportDisabled = vaaiThickSupportDisabled;
    }

}
