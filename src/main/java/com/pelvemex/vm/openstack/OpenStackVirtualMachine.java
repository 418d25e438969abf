package com.pelvemex.vm.openstack;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.job.relocate.RelocateVmWorkflow;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.BaseSnapshotWorkflow;
import com.pelvemex.job.syncvm.SyncVmException;
import com.pelvemex.job.syncvm.model.SyncVmParam;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.CloneResult;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.SharedDiskMode;
import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.TagCollection;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineCapability;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineType;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.vm.vcenter.VmGuestOsInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * VirtualMachine view of one OpenStack server built from VmInfo. Most VMware-oriented operations
 * return null, empty collections or nothing, or throw.
 */
public class OpenStackVirtualMachine implements VirtualMachine {

    @Override
    public UuidType uuidType() {
        return UuidType.JavaUuid;
    }

    // name of the VM
    private String name;

    // uuid of the VM
    private String uuid;

    // the Pelvemex uuid associated with the VM
    private String pelvemexUuid;

    // the host where the VM runs on
    private String hostId;
    
    private String powerState;

    private long lastUpdated;

    // support mode of this VM
    private SupportMode supportMode;

    private Collection<VirtualDisk> disks;
    private String flavor;
    private String tenantId;
    private String image;

    // the VM manager which manages the VM
    private transient OpenStackVirtualMachineManager manager;

    /**
     * Lock handed out by getTagCollectionsLock. getTagCollections always returns an empty list
     * here.
     */
    private transient Object tagCollectionsLock = new Object();

    /**
     * Instantiates a new openstack virtual machine.
     *
     * @param name
     *            the name
     */
    @Deprecated
    public OpenStackVirtualMachine(String name) {
        // Sets only the name. manager, uuid, disks and supportMode all stay null.
        this.name = name;
    }

    /**
     * Instantiates a new openstack virtual machine.
     */
    @VisibleForTesting
    public OpenStackVirtualMachine() {

    }

    public OpenStackVirtualMachine(OpenStackVmSource.VmInfo info,
            OpenStackVirtualMachineManager ownerManager)
            throws IncompleteVmException {
        manager = ownerManager;
        this.name = info.name;
        this.uuid = info.serverId;
        // Uses the host name when it is non-blank. Otherwise it falls back to the host id, so a
        // null, empty or whitespace-only name gives the id.
        this.hostId = StringUtils.isNotBlank(info.hostName) ? info.hostName:info.hostId;
        // Exact, case-sensitive match: only "ACTIVE" means poweredOn. Every other status,
        // including null, becomes poweredOff.
        if("ACTIVE".equals(info.status))
        	powerState = "poweredOn";
        else
        	powerState = "poweredOff";
        this.lastUpdated= info.updateTime;
        this.image = info.image;
        this.flavor = info.flavor;
        disks = new ArrayList<>();
        List<OpenStackVmSource.VolumeInfo> infoDisks = (List<OpenStackVmSource.VolumeInfo>) info.getVolumes();
        // Each volume becomes one disk. Its data, config and file lists each get a separate file
        // object for the same volume path.
        for (int i = 0; i < infoDisks.size(); i++) {
        	
        	// Passing this lets the disk reach the manager for its performance queries.
        	OpenStackVirtualDisk disk = new OpenStackVirtualDisk(infoDisks.get(i),this);
        	disk.dataFiles().add(new OpenStackVirtualMachineFile(infoDisks.get(i).path));
        	disk.configFiles().add(new OpenStackVirtualMachineFile(infoDisks.get(i).path));
        	disk.files().add(new OpenStackVirtualMachineFile(infoDisks.get(i).path));
        	disks.add(disk);    
        }
        supportMode = SupportMode.SUPPORT_MODE_YES;
        
        // Runs after every other field is set, so it receives a fully built VM. pelvemexUuid stays
        // null until setPelvemexUuid is called.
        UuidAssociation.getInstance().setPelvemexUuid(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#currentVmPerformance()
     */
    @Override
    public VmStats currentVmPerformance() {
        // Performance is looked up by the OpenStack server id, not the Pelvemex uuid.
        return manager.currentVmPerformance(uuid);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#disks()
     */
    @Override
    public Collection<VirtualDisk> disks() {
        // Return the list of disks on this openstack VM
        return disks;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#getConfigurationFile()
     */
    @Override
    public VirtualMachineFile getConfigurationFile() {
        // Returns null, not an empty value; the same holds for getDatastores and
        // getDisplayOnlyStorageContainers.
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#getDatastores()
     */
    @Override
    public Set<Datastore> getDatastores() {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#getDisplayOnlyStorageContainers()
     */
    @Override
    public List<DisplayStorageContainer> getDisplayOnlyStorageContainers() {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#getFileIds()
     */
    @Override
    public Collection<Long> getFileIds() {
        // A new empty list on every call, so callers may modify it.
        return new ArrayList<>();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#getHypervisorType()
     */
    @Override
    public HypervisorType getHypervisorType() {
        return HypervisorType.OPENSTACK;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#getLastConfigChangedTimeInMs()
     */
    @Override
    public long getLastConfigChangedTimeInMs() {
        // Always 0. setLastConfigChangedTimeInMs writes lastUpdated instead, so a set is seen
        // through getLastUpdated, not here.
        return 0L;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#getManagerName()
     */
    @Override
    public String getManagerName() {
        return manager.managerName();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#getMor()
     */
    @Override
    public String getMor() {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#getPath()
     */
    @Override
    public String getPath() {
        return "";
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#getSubdir()
     */
    @Override
    public String getSubdir() {
        return "";
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#getSupportedSnapshotConsistencyTypes()
     */
    @Override
    public List<SnapshotConsistency> getSupportedSnapshotConsistencyTypes() {
        return Collections.emptyList();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#getPelvemexUuid()
     */
    @Override
    public String getPelvemexUuid() {
        return pelvemexUuid;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#hasSnapshots()
     */
    @Override
    public boolean hasSnapshots() {
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#hostname()
     */
    @Override
    public String hostname() {
        // Holds the host name when one was given, otherwise the host id.
        return hostId;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#isSame(com.pelvemex.vm.VirtualMachine)
     */
    @Override
    public boolean isSame(VirtualMachine anotherVm) {
        // OpenStack VMs are the same if their pelvemex uuid matches

        return this.pelvemexUuid != null && this.pelvemexUuid.equals(anotherVm.getPelvemexUuid());
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#isSameAttributes(com.pelvemex.vm.VirtualMachine)
     */
    @Override
    public boolean isSameAttributes(VirtualMachine anotherVm) {
        // Compare each of the identifying attributes
        if (!StringUtils.equals(getPelvemexUuid(), anotherVm.getPelvemexUuid())) {
            // StringUtils.equals treats two nulls as equal. Disks, host and lastUpdated are not
            // compared.
            return false; // The VMs are different because the pelvemex uuid is
                          // different
        }
        if (!StringUtils.equals(this.uuid(), anotherVm.uuid())) {
            return false; // The VMs are different because the vm uuid is
                          // different
        }
        if (!StringUtils.equals(this.name(), anotherVm.name())) {
            return false; // The VMs are different because the name is different
        }
        if (!StringUtils.equals(this.powerState(), anotherVm.powerState())) {
            return false; // The VMs are different because the power state is
                          // different
        }
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#manager()
     */
    @Override
    public VirtualMachineManager manager() {
        return manager;
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualMachine#name()
     */
    @Override
    public String name() {
        return name;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#powerState()
     */
    @Override
    public String powerState() {
        return powerState;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.pelvemex.vm.VirtualMachine#setLastConfigChangedTimeInMs(long)
     */
    @Override
    public void setLastConfigChangedTimeInMs(long configTimestampInMs) {
        // Writes the same field as setLastUpated.
        this.lastUpdated = configTimestampInMs;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#setPelvemexUuid(java.lang.String)
     */
    @Override
    public void setPelvemexUuid(String pelvemexUuid) {
        this.pelvemexUuid = pelvemexUuid;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#snapshotWorkflow(boolean,
     * java.lang.String, com.pelvemex.platform.dataTransfer.SnapshotConsistency,
     * java.lang.String, long, long, java.lang.String)
     */
    @Override
    public BaseSnapshotWorkflow snapshotWorkflow(boolean scheduled,
            String userName, SnapshotConsistency consistency,
            String snapshotName, long retentionMinutes,
            long replicaRetentionMinutes, String scheduleName) {
        // No snapshot workflow exists for OpenStack VMs, so callers get null.
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#supportMode()
     */
    @Override
    public SupportMode supportMode() {
        return supportMode;
    }

    public void setSupportMode(SupportMode supportMode) {
        this.supportMode = supportMode;
    }
    
    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#swapFile()
     */
    @Override
    public VirtualDisk swapFile() {
        // OpenStack VMs do not have swap files
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#syntheticType()
     */
    @Override
    public VirtualMachineType syntheticType() {
        // OpenStack VMs are LIVE
        VirtualMachineType virtualMachineType = VirtualMachineType.LIVE;
        // Always LIVE, never a synthetic type.
        return virtualMachineType;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#template()
     */
    @Override
    public boolean template() {
        // OpenStack VMs are not considered to be templates
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#typeDescription()
     */
    @Override
    public String typeDescription() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualMachine#uuid()
     */
    @Override
    public String uuid() {
        return uuid;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#vmOnlyFiles()
     */
    @Override
    public Collection<VirtualMachineFile> vmOnlyFiles() {
        return Collections.emptyList();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#vmPerformance()
     */
    @Override
    public VmStats vmPerformance() {
        return manager.vmPerformance(uuid);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#getLastUpdated()
     */
    @Override
    public long getLastUpdated() {

        return lastUpdated;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#setLastUpated(long)
     */
    @Override
    public void setLastUpated(long lastUpdated) {

        this.lastUpdated = lastUpdated;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.pelvemex.vm.VirtualMachine#isConfigurationFile(com.pelvemex
     * .vm.VirtualMachineFile)
     */
    @Override
    public boolean isConfigurationFile(VirtualMachineFile file) {
        // OpenStack VM has no configuration file
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#powerOff()
     */
    @Override
    public void powerOff() throws VirtualMachineOperationException {
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#powerOn()
     */
    @Override
    public void powerOn() throws VirtualMachineOperationException {
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#removeFromInventory()
     */
    @Override
    public void removeFromInventory() throws VirtualMachineOperationException {
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.pelvemex.vm.VirtualMachine#syncVmWorkflow(java.lang.String, boolean,
     * com.pelvemex.job.syncvm.model.SyncVmParam)
     */
    @Override
    public Workflow syncVmWorkflow(String username, boolean isSnapshotCrashConsistent,
            SyncVmParam syncVmParam)
            throws SyncVmException {
        // Thrown as the checked SyncVmException, so callers handle it like any other sync failure.
        throw new SyncVmException("SyncVM failed: "
                + "Operation is currently not supported for OpenStack VMs.");
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#allVmFiles()
     */
    @Override
    public Collection<VirtualMachineFile> allVmFiles() {
        return Collections.emptyList();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#mislocatedFiles()
     */
    @Override
    public Collection<VirtualMachineFile> mislocatedFiles() {
        return null;
    }

    @Override
    public Collection<VirtualMachineFile> snapshotFiles(
            boolean allowSnapshotIncompleteVm) throws IncompleteVmException {
        // The default verbose level is 1. The two-argument overload always returns null.
        return this.snapshotFiles(allowSnapshotIncompleteVm, 1);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.pelvemex.vm.VirtualMachine#snapshotFiles(boolean, int)
     */
    @Override
    public Collection<VirtualMachineFile> snapshotFiles(
            boolean allowSnapshotIncompleteVm, int verboseLevel)
            throws IncompleteVmException {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#addDisks(java.util.List)
     */
    @Override
    public CloneResult addDisks(List<String> vmdkFiles)
            throws VirtualMachineOperationException {
        // Adding disks returns null without acting; deleteDisks does nothing.
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#deleteDisks(java.util.List)
     */
    @Override
    public void deleteDisks(List<String> vmdkFiles)
            throws VirtualMachineOperationException {
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#getTagCollections()
     */
    @Override
    public List<TagCollection> getTagCollections() {
        return Collections.emptyList();
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualMachine#getTagCollectionsLock()
     */
    @Override
    public Object getTagCollectionsLock() {
        return tagCollectionsLock;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#snapshotPreCheckPasses()
     */
    @Override
    public boolean snapshotPreCheckPasses()
            throws VirtualMachineOperationException {
        // Always false, so any snapshot gated on this check does not proceed.
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#baseExtentFiles()
     */
    @Override
    public Collection<VirtualMachineFile> baseExtentFiles() {
        return new ArrayList<>();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.pelvemex.vm.VirtualMachine#createRelocateVmWorkflow(java.lang.String,
     * boolean, int)
     */
    @Override
    public RelocateVmWorkflow createRelocateVmWorkflow(String destination,
            boolean offload, int expireInSeconds)
            throws VirtualMachineOperationException {
        // Relocation throws the unchecked UnsupportedOperationException, unlike syncVmWorkflow's
        // checked exception.
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.vm.VirtualMachine#relocate(java.lang.String)
     */
    @Override
    public String relocate(String destination) throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualMachine#getManagerDisplayName()
     */
    @Override
    public String getManagerDisplayName() {
        return manager.displayName();
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualMachine#isOwnerOfBaseExtents()
     */
    @Override
    public boolean isOwnerOfBaseExtents() {
        // True if at least one disk owns base extents; null or empty disks give false.
        // OpenStackVirtualDisk always answers false.
        if (CollectionUtils.isNotEmpty(disks)) {
            for (VirtualDisk vd : disks) {
                if (vd.isOwnerOfBaseExtents()) {
                    return true; // Owner of base extent(even 1) returns true
                }
            }
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.pelvemex.vm.VirtualMachine#getCapability()
     */
    @Override
    public VirtualMachineCapability getCapability() {
        // Only QoS, pin and unpin are advertised for OpenStack VMs.
        VirtualMachineCapability vmCapability = new VirtualMachineCapability();
        Set<VirtualMachineCapability.VirtualMachineCapabilityType> supported = new HashSet<>();
        supported.add(VirtualMachineCapability.VirtualMachineCapabilityType.QOS);
        supported.add(VirtualMachineCapability.VirtualMachineCapabilityType.PIN);
        supported.add(VirtualMachineCapability.VirtualMachineCapabilityType.UNPIN);
        vmCapability.setSupportedTypes(supported);
        return vmCapability;
    }

    @Override
    public Integer getMemoryProvisionedMB() {
        return null;
    }

    @Override
    public Integer getNumCpu() {
        return null;
    }

    @Override
    public List<SharedDiskMode> getSharedModeOfDisks() {
        // A single NONE entry, however many disks the VM has. The setter below ignores its
        // argument.
        List<SharedDiskMode> returnList = new ArrayList<>();
        returnList.add(SharedDiskMode.NONE);
        return returnList;
    }

    @Override
    public void setSharedModeOfDisks(List<SharedDiskMode> sharedModeOfDisk) {
    }

    @Override
    public VmGuestOsInfo getGuestOsInfo() { return null; }

    @Override
    public void setGuestOsInfo(VmGuestOsInfo guestOsInfo) {}

    @Override
    public String toString() {
        return Util.toString(this);
    }
	@Override
	public String getBiosUuid() {
		// OpenStack VM don't have this field
		return null;
	}

  @Override
  public String getHypervisorSubType() {
    return null;
  }

}
