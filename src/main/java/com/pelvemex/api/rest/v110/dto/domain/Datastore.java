/*
 * Models a datastore as hypervisors see it and maps it to XML. It holds a display name, connected
 * hypervisors, NFS access rules, snapshot schedules, the owning appliance Uuid, replication
 * settings and the latest statistics. initialize fills the defaults: a new replication info, the
 * "defaultTenant" display name, a true appliance-data flag, an empty hypervisor list and empty NFS
 * accesses. Snapshot schedules, the appliance Uuid and stat have no default and stay null until
 * set.
 */
package com.pelvemex.api.rest.v110.dto.domain;

import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.beans.DatastoreHypervisor;
import com.pelvemex.api.rest.v110.dto.domain.beans.DatastoreReplicationInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v110.dto.domain.beans.nfsaccess.DatastoreNfsAccesses;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.DatastoreStat;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents a hypervisor view of the datastore.
 *
 */
@XmlRootElement
public class Datastore extends ManagedEntity {

    public static final String DEFAULT_TENANT_NAME = "defaultTenant";

    private String displayName; // user friendly name for central administration
    private boolean  isDataFromAppliance;

    private List<DatastoreHypervisor>       hypervisors;
    private DatastoreNfsAccesses            nfsAccesses;

    private List<VirtualMachineSnapshotSchedule> snapshotSchedules;

    private Uuid                            applianceUuid;

    private DatastoreReplicationInfo        replication;

    private DatastoreStat stat;

    public Datastore() {
    }

    public Datastore(Uuid vmsUuid) {
        super(vmsUuid);
    }

    /**
     * The no-argument constructor here does not call this, so these defaults apply only where
     * initialize is run.
     */
    @Override
    protected void initialize() {
        replication = new DatastoreReplicationInfo();
        displayName = DEFAULT_TENANT_NAME;
        isDataFromAppliance = true;
        hypervisors = new ArrayList<DatastoreHypervisor>();
        nfsAccesses = new DatastoreNfsAccesses();
    }

    @XmlAttribute
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String tName) {
        this.displayName = tName;
    }

    /**
     * JAXB takes the property name from the getter, so the attribute is named isDataFromAppliance.
     */
    @XmlAttribute
    public boolean getIsDataFromAppliance() {
        return isDataFromAppliance;
    }

    public void setIsDataFromAppliance(boolean dataFromDatastore) {
        isDataFromAppliance = dataFromDatastore;
    }

    @XmlElementWrapper(name = "hypervisors")
    @XmlElement(name = "hypervisor")
    public List<DatastoreHypervisor> getHypervisors() {
        return hypervisors;
    }

    public void setHypervisors(
                               List<DatastoreHypervisor> hypervisorConnectionList) {
        this.hypervisors = hypervisorConnectionList;
    }

    /**
     * Named explicitly because the getter NFSAccesses would otherwise give an element name
     * starting with upper-case letters.
     */
    @XmlElement(name = "nfsAccesses")
    public DatastoreNfsAccesses getNFSAccesses() {
        return nfsAccesses;
    }

    public void setNFSAccesses(DatastoreNfsAccesses nfsAccessControl) {
        this.nfsAccesses = nfsAccessControl;
    }

    /**
     * The getter is singular but the wrapper is plural, holding one snapshotSchedule element per
     * entry.
     */
    @XmlElementWrapper(name = "snapshotSchedules")
    @XmlElement(name = "snapshotSchedule")
    public List<VirtualMachineSnapshotSchedule> getSnapshotSchedule() {
        return snapshotSchedules;
    }

    public void setSnapshotSchedule(List<VirtualMachineSnapshotSchedule> defaultSnapshotSchedule) {
        this.snapshotSchedules = defaultSnapshotSchedule;
    }

    /**
     * Marshalled as a nested Uuid element whose identifier string sits in its uuid attribute.
     */
    @XmlElement
    public Uuid getApplianceUuid() {
        return applianceUuid;
    }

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

    @XmlElement
    public DatastoreStat getStat() {
        return stat;
    }

    public void setStat(DatastoreStat latestPerformance) {
        this.stat = latestPerformance;
    }
}
