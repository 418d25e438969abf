/*
 * Models one VM as the VirtualMachine interface expects, built from a RhevM.VmInfo and the manager
 * that produced it. The constructor copies the VmInfo fields and wraps each DiskInfo in a
 * RhevVirtualDisk that points back at this VM. Only then does it hand the object to
 * UuidAssociation to set its pelvemex UUID, which snapshotFiles and isSame later read.
 * Performance, naming, version and OVF queries go through the manager, which is transient and
 * stays null after the no-argument constructor. Operations this VM type does not offer, such as
 * power changes, relocation and disk edits, throw instead of acting.
 */
package com.pelvemex.vm.rhev;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.ipc.generated.VirtualMachineFileFlags;
import com.pelvemex.job.WorkflowFactory;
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
import com.pelvemex.vm.vcenter.VmPelvemexUuid;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * To represent a RHEV virtual machine
 */
public class RhevVirtualMachine
    implements VirtualMachine {
    /**
     * Set by the field initializer under every constructor and handed out by
     * getTagCollectionsLock; transient so serialization skips it.
     */
    private transient Object tagCollectionsLock = new Object();

    private String name;
    private String uuid;
    private String pelvemexUuid;

    private String hostName;
    private RhevCluster cluster;

    // List of storage domain objects.
    private List<RhevStorageDomain> storageDomains;

    private String powerState;

    private String typeDescription;

    // Whether the VM has RHEV snapshots
    private boolean hasRhevSnapshots;

    private SupportMode supportMode;
    private boolean template;
    private long lastUpdated;
    private long lastConfigChangedTimeInMs;

    private Collection<VirtualDisk> disks;
    private String rep;
    /**
     * Transient so it is not serialized; each method that calls it without a null check needs the
     * VM to come from the two-argument constructor.
     */
    private transient RhevVirtualMachineManager manager;
    /**
     * The raw VM object from VmInfo.getVm(), kept as Object and returned unchanged by getRhevVM.
     */
    private transient Object vmBase;

    @Override
    public String name() {
        return name;
    }

    @Override
    public String uuid() {
        return uuid;
    }

    @Override
    public String getMor() {
        return uuid;
    }

    @Override
    public VirtualMachineFile getConfigurationFile() {
        return null;
    }

    @Override
    public String getPelvemexUuid() {
        return pelvemexUuid;
    }

    @Override
    public void setPelvemexUuid(String tUuid) {
        pelvemexUuid = tUuid;
    }

    @Override
    public String hostname() {
        return hostName;
    }

    @Override
    public VirtualMachineType syntheticType() {
        return VirtualMachineType.LIVE;
    }

    @Override
    public boolean template() {
        return template;
    }

    @Override
    public boolean hasSnapshots() {
        return hasRhevSnapshots;
    }

    @Override
    public String powerState() {
        return powerState;
    }

    @Override
    public SupportMode supportMode() {
        return supportMode;
    }

    @VisibleForTesting
    public void setSupportMode(SupportMode supportMode) {
        this.supportMode=supportMode;
    }

    @Override
    public String typeDescription() {
        return typeDescription;
    }

    @Override
    public VirtualMachineManager manager() {
        return manager;
    }

    @Override
    public Collection<VirtualMachineFile> vmOnlyFiles() {
        return new ArrayList<VirtualMachineFile>();
    }

    @Override
    public VirtualDisk swapFile() {
        return null;
    }

    @Override
    public Collection<VirtualDisk> disks() {
        // Read-only view over the same list, not a copy; with the no-argument constructor disks is
        // null and this call throws NullPointerException.
        return Collections.unmodifiableCollection(disks);
    }

    @Override
    public Collection<VirtualMachineFile> snapshotFiles(boolean allowSnapshotIncompleteVm)
                    throws IncompleteVmException {
        // Delegates with logging level 1.
        return snapshotFiles(allowSnapshotIncompleteVm, 1);
    }

    @Override
    public Collection<VirtualMachineFile> snapshotFiles(boolean allowSnapshotIncompleteVm, int loggingLevel)
                    throws IncompleteVmException {
        final List<VirtualMachineFile> ret = new ArrayList<VirtualMachineFile>();
        // With "/" as the separator and pelvemex UUID "u1", this gives ".pelvemex/rhev/ovf/u1.ovf".
        // The pelvemex UUID must already be set, or the name contains "null".
        final String configFileName = ".pelvemex/rhev/ovf" + File.separator + getPelvemexUuid()
                        + ".ovf";
        // The ID comes from VmPelvemexUuid.getFileId applied to the config file name alone.
        final long fileId = VmPelvemexUuid.getFileId(configFileName);
        RhevVirtualMachineFile configurationFile =
            new RhevVirtualMachineFile(configFileName, RhevVirtualMachineFile.ConfigFile, fileId);
        ret.add(configurationFile);
        // The config file always comes first, then snapshot-flagged files in disk order and,
        // within a disk, in the order of its files() collection; files without the flag are left
        // out.
        for (final VirtualDisk disk : disks) {
            for (final VirtualMachineFile file : disk.files()) {
                if (file.flags().flag(VirtualMachineFileFlags.FLAG_SNAPSHOT)) {
                    ret.add(file);
                }
            }
        }
        return ret;
    }

    @Override
    public Collection<Long> getFileIds() {
        return new ArrayList<Long>();
    }

    @Override
    public VmStats vmPerformance() {
        // Keyed by the RHEV uuid, not the pelvemex UUID.
        return manager.vmPerformance(this.uuid);
    }

    @Override
    public VmStats currentVmPerformance() {
        return manager.currentVmPerformance(this.uuid);
    }

    @Override
    public String getManagerName() {
        return manager.managerName();
    }

    @Override
    public List<TagCollection> getTagCollections() {
        // Returns null rather than an empty list, so callers must check before iterating.
        return null;
    }

    @Override
    public Object getTagCollectionsLock() {
        return tagCollectionsLock;
    }

    @Override
    public boolean isSame(VirtualMachine anotherVm) {
        // This VM's pelvemex UUID must be non-null, otherwise this throws NullPointerException.
        return pelvemexUuid.equals(anotherVm.getPelvemexUuid());
    }

    public void setLastUpated(long timestampInMs) {
        this.lastUpdated = timestampInMs;
    }

    public long getLastUpdated() {
        return this.lastUpdated;
    }

    @Override
    public boolean isSameAttributes(VirtualMachine anotherVm) {
        // Always false, so an attribute comparison never finds two RHEV VMs matching.
        return false;
    }

    @Override
    public UuidType uuidType() {
        return UuidType.JavaUuid;
    }

    @VisibleForTesting
    public RhevVirtualMachine() {
    }

    public RhevVirtualMachine(RhevM.VmInfo info, RhevVirtualMachineManager manager)
                    throws IncompleteVmException {
        name = info.name;
        uuid = info.uuid;
        hostName = info.hostName;
        cluster = info.cluster;
        storageDomains = info.storageDomains;
        powerState = info.powerState;
        typeDescription = info.typeDescription;
        hasRhevSnapshots = info.hasRhevSnapshots;
        rep = info.rep;
        this.manager = manager;
        vmBase = info.getVm();
        this.template = info.template;
        supportMode = info.supportMode;
        lastUpdated = System.currentTimeMillis();

        // The disk list is filled before the UuidAssociation call below, so that call receives the
        // VM with every field and disk already set.
        disks = new ArrayList<>();
        // Each element must be a RhevM.DiskInfo; any other type makes the cast throw
        // ClassCastException.
        List<?> infoDisks = info.getDisks();
        for (int i = 0; i < infoDisks.size(); i++) {
            RhevVirtualDisk disk = new RhevVirtualDisk(
                    (RhevM.DiskInfo) infoDisks.get(i), this);
            disks.add(disk);
        }

        // Populate the pelvemex globally unique VM ID.
        UuidAssociation.getInstance().setPelvemexUuid(this);
    }

    @Override
    public BaseSnapshotWorkflow snapshotWorkflow(boolean scheduled, String userName,
                    SnapshotConsistency snapshotMode, String snapshotName, long retentionMinutes,
                    long replicaRetentionMinutes, String scheduleName) {
        // WorkflowFactory chooses the workflow and receives this VM and all arguments unchanged.
        return WorkflowFactory.getSnapshotListWorkflowByHypersiorType(this, scheduled, userName,
                        snapshotMode, snapshotName, retentionMinutes, replicaRetentionMinutes, scheduleName);
    }

    @Override
    public List<SnapshotConsistency> getSupportedSnapshotConsistencyTypes() {
        // No manager gives an immutable empty list, and a VM that already has RHEV snapshots gives
        // a new empty list; otherwise the manager's list is returned.
        if (manager != null) {
            if (!hasSnapshots()) {
                return manager.getSupportedSnapshotConsistencyTypes();
            }
            return new ArrayList<SnapshotConsistency>();
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public Workflow syncVmWorkflow(String username, boolean isSnapshotCrashConsistent,
            SyncVmParam param) throws SyncVmException {
        // Always throws, whatever the arguments.
        throw new SyncVmException("SyncVM failed: Operation is currently not supported for RHEV VMs.");
    }

    @Override
    public Set<Datastore> getDatastores() {
        // RhevStorageDomain defines no equals or hashCode, so the set removes only repeated
        // references to the same domain object; a null storageDomains list makes the loop throw
        // NullPointerException.
        Set<Datastore> datastores = new HashSet<Datastore>();
        for (RhevStorageDomain domain : storageDomains) {
            datastores.add(domain);
        }
        return datastores;
    }

    @Override
    public List<DisplayStorageContainer> getDisplayOnlyStorageContainers() {
        return null;
    }

    @Override
    public HypervisorType getHypervisorType() {
        return HypervisorType.RHEV;
    }

    public RhevCluster getCluster() {
        return this.cluster;
    }

    @Override
    public boolean isConfigurationFile(VirtualMachineFile file) {
        return false;
    }

    public String getPath() {
        // A missing cluster gives an empty path rather than null.
        if (cluster != null) {
            return cluster.path();
        } else {
            return "";
        }
    }

    public Object getRhevVM() {
        return vmBase;
    }

    public RhevVersion getRhevVersion() {
        // Asks the manager's RhevM on each call; nothing is cached here.
        return (manager.getRhevM().getRhevVersion());
    }

    public List<RhevStorageDomain> getStorageDomains() {
        return (storageDomains);
    }

    /**
     * Gets the VM configuration as OVF.
     * @return the OVF configuration, or null if it could not be retrieved
     */
    public String getConfigurationAsOvf() {
        try {
            // Any exception, including a NullPointerException when the manager is null, is caught,
            // printed to standard error and turned into null.
            return manager.getRhevM().getConfigurationAsOvf(this);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void powerOn() throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void powerOff() throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeFromInventory() throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<VirtualMachineFile> allVmFiles() {
        // Returns null, not an empty collection, so callers must check before iterating.
        return null;
    }

    @Override
    public Collection<VirtualMachineFile> mislocatedFiles() {
        return Collections.emptyList();
    }

    @Override
    public String getSubdir() {
        return "";
    }

    @Override
    public CloneResult addDisks(List<String> vmdkFiles)
                    throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteDisks(List<String> vmdkFiles)
                    throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getLastConfigChangedTimeInMs() {
        return lastConfigChangedTimeInMs;
    }

    @Override
    public void setLastConfigChangedTimeInMs(long timestampInMs) {
        this.lastConfigChangedTimeInMs = timestampInMs;
    }

    @Override
    public boolean snapshotPreCheckPasses() throws VirtualMachineOperationException {
        // Always passes, so no snapshot request is stopped by a pre-check here.
        return true;
    }

    @Override
    public Collection<VirtualMachineFile> baseExtentFiles() {
        return new ArrayList<VirtualMachineFile>();
    }

    @Override
    public RelocateVmWorkflow createRelocateVmWorkflow(String destPath, boolean offload,
            int expireInSecondss) throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String relocate(String destPath)
            throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getManagerDisplayName() {
        return manager.displayName();
    }

    @Override
    public boolean isOwnerOfBaseExtents() {
        boolean result = false;
        // isNotEmpty also accepts null, so a VM with no disk list returns false; the loop stops at
        // the first disk that owns base extents.
        if (CollectionUtils.isNotEmpty(disks)) {
            for (VirtualDisk disk : disks) {
                if (disk.isOwnerOfBaseExtents()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
    
    @Override
    public VirtualMachineCapability getCapability() {
        // Builds a new capability and a new set of the same six types on each call, so changing
        // one result does not affect later calls.
        final VirtualMachineCapability capability = new VirtualMachineCapability();
        final Set<VirtualMachineCapability.VirtualMachineCapabilityType> supportedTypes = new HashSet<>();
        supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.QOS);
        supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.SNAPSHOT);
        supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.REPLICATION);
        supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.PIN);
        supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.UNPIN);
        supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.HIGH_FREQUENCY_SNAPSHOT);
        capability.setSupportedTypes(supportedTypes);
        return capability;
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
		// A single NONE entry, however many disks the VM has.
		List<SharedDiskMode> returnList = new ArrayList<>();
		returnList.add(SharedDiskMode.NONE);
		return returnList;
	}
	
	@Override
	public void setSharedModeOfDisks(List<SharedDiskMode> diskModes) {
		return;
	}

	@Override
	public VmGuestOsInfo getGuestOsInfo() {
		return null;
	}

	@Override
	public void setGuestOsInfo(VmGuestOsInfo guestOsInfo) {
		return;
	}

    public String toString() {
        return Util.toString(this);
    }

	@Override
	public String getBiosUuid() {
		return null;
	}

	@Override
	public String getHypervisorSubType() {
		return null;
	}
}
