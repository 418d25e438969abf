/*
 * Describes a datastore for the REST layer as a JAXB root element built on ManagedEntity. It holds
 * the display name, appliance link, replication details, snapshot schedules, hypervisor list, NFS
 * accesses and latest stat. initialize() overrides the inherited hook to seed defaults. The
 * remaining members are plain getter and setter pairs whose annotations decide whether each value
 * is written as an XML attribute or an element.
 */
package com.pelvemex.api.rest.v300.dto.domain;

import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.beans.DatastoreReplicationInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v110.dto.domain.beans.nfsaccess.DatastoreNfsAccesses;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.DatastoreStat;
import com.pelvemex.api.rest.v300.dto.domain.beans.HypervisorDatastore;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Container contains meta data about datastore.
 */
@XmlRootElement
public class Datastore extends ManagedEntity {
    /**
     * initialize() uses this as the display name a datastore has until setDisplayName replaces it.
     */
    public static final String DEFAULT_TENANT_NAME = "defaultTenant";

    /**
     * Container display name.
     */
    private String displayName;
    private boolean isDataFromAppliance;
    private DatastoreReplicationInfo replication; // Contains details on
                                                  // replication.
    private Uuid applianceUuid;
    private List<VirtualMachineSnapshotSchedule> snapshotSchedules;
    private List<HypervisorDatastore> hypervisors;
    private DatastoreNfsAccesses nfsAccesses;
    private DatastoreStat stat;

    public Datastore() {
        super();
    }

    public Datastore(Uuid vmsUuid) {
        super(vmsUuid);
    }

    /**
     * Seeds replication, the display name, the appliance flag (true), an empty mutable hypervisor
     * list and NFS accesses. snapshotSchedules, applianceUuid and stat stay null, so JAXB leaves
     * them out of the XML until they are set.
     */
    @Override
    protected void initialize() {
        replication = new DatastoreReplicationInfo();
        displayName = DEFAULT_TENANT_NAME;
        isDataFromAppliance = true;
        hypervisors = new ArrayList<>();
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
     * This is a primitive, so it is always written as an attribute; it reads true once
     * initialize() has run.
     */
    @XmlAttribute
    public boolean getIsDataFromAppliance() {
        return this.isDataFromAppliance;
    }

    public void setIsDataFromAppliance(boolean dataFromDatastore) {
        this.isDataFromAppliance = dataFromDatastore;
    }

    /**
     * The wrapper yields a hypervisors element holding one hypervisor element per entry. The
     * setter stores the caller's list itself, so later changes to that list show up here.
     */
    @XmlElementWrapper(name = "hypervisors")
    @XmlElement(name = "hypervisor")
    public List<HypervisorDatastore> getHypervisors() {
        return hypervisors;
    }

    public void setHypervisors(List<HypervisorDatastore> hypervisorConnectionList) {
        this.hypervisors = hypervisorConnectionList;
    }

    /**
     * The explicit name fixes the element as nfsAccesses, whatever the getter's capitals would
     * otherwise produce.
     */
    @XmlElement(name = "nfsAccesses")
    public DatastoreNfsAccesses getNFSAccesses() {
        return nfsAccesses;
    }

    public void setNFSAccesses(DatastoreNfsAccesses nfsAccessControl) {
        this.nfsAccesses = nfsAccessControl;
    }

    @XmlElementWrapper(name = "snapshotSchedules", required = false)
    @XmlElement(name = "snapshotSchedule", required = false)
    public List<VirtualMachineSnapshotSchedule> getSnapshotSchedule() {
        return this.snapshotSchedules;
    }

    public void setSnapshotSchedule(List<VirtualMachineSnapshotSchedule> defaultSnapshotSchedule) {
        this.snapshotSchedules = defaultSnapshotSchedule;
    }

    @XmlElement(required = false)
    public Uuid getApplianceUuid() {
        return applianceUuid;
    }

    public void setApplianceUuid(Uuid platformUuid) {
        this.applianceUuid = platformUuid;
    }

    @XmlElement(required = false)
    public DatastoreReplicationInfo getReplication() {
        return replication;
    }

    public void setReplication(DatastoreReplicationInfo replProperties) {
        replication = replProperties;
    }

    @XmlElement(required = false)
    public DatastoreStat getStat() {
        return stat;
    }

    public void setStat(DatastoreStat latestPerformance) {
        this.stat = latestPerformance;
    }
}
