package com.pelvemex.vm;

import com.pelvemex.job.relocate.RelocateVmWorkflow;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.BaseSnapshotWorkflow;
import com.pelvemex.job.syncvm.SyncVmException;
import com.pelvemex.job.syncvm.model.SyncVmParam;
import com.pelvemex.management.UpdatableTimestamp;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.util.VirtualMachineOperationConfigException;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.vcenter.VmGuestOsInfo;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Represents the basic virtual machine and provides and interface to access
 * meta data and perform snapshot and sync operations.
 */
public interface VirtualMachine extends UpdatableTimestamp
{
    /**
     * Returns name of the VM.
     */
    String name();

    /**
     * Returns UUID of this object.
     */
    String uuid();

    /**
     * get Managed Object Reference.
     */
    String getMor();

    /**
     * Return the virtual machine file that tracks VM's existence.
     */
    VirtualMachineFile getConfigurationFile();

    /**
     * Returns the pelvemexUuid stored in configFile of this VM, if present.
     */
    String getPelvemexUuid();

    /**
     * Sets the pelvemexUuid in configFile of this VM to provided value if VM is editable.
     */
    void setPelvemexUuid(String pelvemexUuid);

    /**
     * Returns the hostname of the host that is currently running this VM.
     * This is host name returned by infrastructure; actual DNS name may be different.
     */
    String hostname();

    /**
     * Type of the VM.
     */
    VirtualMachineType syntheticType();

    /**
     * Whether this VM is a template.
     */
    boolean template();

    /**
     * Returns whether this VM has snapshots.
     */
    boolean hasSnapshots();

    /**
     * Returns power state of this VM. Normally it is on or off but it can also be other values
     * like suspended.
     */
    String powerState();

    /**
     * Returns support mode of this VM.
     */
    SupportMode supportMode();

    /**
     * Returns a human-readable description of the VM.
     */
    String typeDescription();

    /**
     * Returns provisioned memory size in MB of the VM.
     */
    Integer getMemoryProvisionedMB();

    /**
     * Returns number of CPU cores.
     */
    Integer getNumCpu();

    /**
     * Returns the Virtual Machine Manager that owns this virtual machine.
     */
    VirtualMachineManager manager();

    /**
     * Returns list of files included in VM metadata.
     */
    Collection<VirtualMachineFile> vmOnlyFiles();

    /**
     * Returns list of all files included in VM metadata. This list will include vmFiles and vmdk file(s).
     */
    Collection<VirtualMachineFile> allVmFiles();

    /**
     * Returns swap file of this VM.
     */
    VirtualDisk swapFile();

    /**
     * Returns a collection of disks attached to this VM.
     */
    Collection<VirtualDisk> disks();

    /**
     * Returns a list of all files that is included in snapshots of this VM.
     * These are collection of delta files and snapshot meta data files.
     *
     * @param allowSnapshotIncompleteVm - return the files even if some files of the VM lie elsewhere
     */
    Collection<VirtualMachineFile> snapshotFiles(boolean allowSnapshotIncompleteVm) throws IncompleteVmException;

    /**
     * Returns a list of all files that is included in snapshots of this VM.
     * These are collection of delta files and snapshot meta data files.
     *
     * @param allowSnapshotIncompleteVm - return the files even if some files of the VM lie elsewhere
     * @param loggingLevel - logging level
     */
    Collection<VirtualMachineFile> snapshotFiles(boolean allowSnapshotIncompleteVm, int loggingLevel) throws IncompleteVmException;

    /**
     * If this VM or VM's attached files are on mislocated arrays, return those files.
     */
    Collection<VirtualMachineFile> mislocatedFiles();

    /**
     * Create a workflow to take a snapshot of this VM.
     *
     * @param scheduled -- Whether it is scheduled or manual (user initiated)
     * @param userName -- The user who asked for the snapshot
     * @param consistency -- Whether VM should be quiesced
     * @param snapshotName -- A given name of the snapshot
     * @param retentionMinutes -- snapshot retention in minutes
     * @param replicaRetentionMinutes -- replica snapshot retention in minutes
     * @param scheduleName -- the name of the schedule that takes this snapshot
     */
    BaseSnapshotWorkflow snapshotWorkflow(boolean scheduled, String userName, SnapshotConsistency consistency,
            String snapshotName, long retentionMinutes, long replicaRetentionMinutes, String scheduleName);

    /**
     * Create a workflow to synchronize this VM.
     *
     * @param username -- The user who asked for the sync
     * @param isSnapshotCrashConsistent - Whether the snapshot to sync from is crash-consistent
     * @param param -- Parameter values for the DST and target VM
     */
    Workflow syncVmWorkflow(String username, boolean isSnapshotCrashConsistent, SyncVmParam param) throws SyncVmException;

    /**
     * Get set of unique inode ids of all the files that are part of this virtual machine.
     */
    Collection<Long> getFileIds();

    /**
     * Returns a list of Snapshot Consistency types supported for this VM.
     */
    List<SnapshotConsistency> getSupportedSnapshotConsistencyTypes();

    /**
     * get the hypervisor type of this VM.
     */
    HypervisorType getHypervisorType();

    /**
     * Returns the performance statistics of the virtual machine.
     */
    VmStats vmPerformance();

    /**
     * Returns the current performance statistics of the virtual machine.
     */
    VmStats currentVmPerformance();

    /**
     * Name of the Virtual Machine Manager to which this VM belongs.
     */
    String getManagerName();
    /**
     * Display name of the Virtual Machine Manager to which this VM belongs.
     */
    String getManagerDisplayName();

    /**
     * Returns tag categories and users list for this VM.  Callers are required to ensure that tag collection
     * is not modified concurrently using getTagCollectionsLock() method.
     */
    List<TagCollection> getTagCollections();

    /**
     * Gets fine-granular lock object that has to be acquired while reading(using getTagCollections())
     * or setting tag collection for this VM.
     */
    Object getTagCollectionsLock();

    /**
     * Returns true if this object represents the same virtual machine as the other object.
     *
     * @param other The virtual machine to compare to.
     */
    boolean isSame(VirtualMachine other);

    /**
     * Return true if meta-data (like name and snapshot list) in this virtual machine
     * is same as in the other virtual machine.
     *
     * @param other The virtual machine to compare to.
     */
    boolean isSameAttributes(VirtualMachine other);

    /**
     * Returns the type of file UUID that can be used for this VM.
     */
    UuidType uuidType();

    /**
     * Return all datastores containing any of the files that make up this VM.
     */
    Set<Datastore> getDatastores();

    /**
     * Returns storage containers which are only for display purposes.
     */
    List<DisplayStorageContainer> getDisplayOnlyStorageContainers();

    /**
     * Returns VM config file path.
     */
    String getPath();

    /**
     * Return vm subdir name that we use in tx fs to represent this vm.
     */
    String getSubdir();

    /**
     * Return timestamp of last VM reconfig event, in ms.
     */
    long getLastConfigChangedTimeInMs();

    /**
     * Set timestamp of last VM reconfig event, in ms.
     */
    void setLastConfigChangedTimeInMs(long timeInMs);

    /**
     * Compare a VirtualMachineFile with the config file of this VM.
     * Returns true if they reference the same file.
     */
    boolean isConfigurationFile(VirtualMachineFile file);

    /****************************************************************************
     **  API calls to manage VM lifecycle
     ****************************************************************************/
    void powerOn() throws VirtualMachineOperationException;
    /**
     * These lifecycle calls report failure only by throwing VirtualMachineOperationException. None
     * of them returns a status.
     */
    void powerOff() throws VirtualMachineOperationException;
    void removeFromInventory() throws VirtualMachineOperationException;
    /**
     * Takes disk paths, not UUIDs, and returns a CloneResult, the same type
     * VirtualMachineManager.addDisks returns.
     */
    CloneResult addDisks(List<String> diskPaths) throws VirtualMachineOperationException;
    /**
     * Takes disk paths too, and returns nothing, unlike addDisks. Failures surface only as
     * VirtualMachineOperationException.
     */
    void deleteDisks(List<String> diskPaths) throws VirtualMachineOperationException;

    /**
     * Pre check for snapshot operation.
     */
    boolean snapshotPreCheckPasses() throws VirtualMachineOperationException;

    /**
     * Returns a list of base extents for all disk(s) for this VM.
     */
    Collection<VirtualMachineFile> baseExtentFiles();
    /**
     * VM-level counterpart of VirtualDisk.isOwnerOfBaseExtents. Unlike the disk, the VM exposes no
     * setter for it.
     */
    boolean isOwnerOfBaseExtents();

    /**
     * Return a workflow to request relocation of this VM to a new location.
     *
     * @param destination -- New destination where VM should be relocated
     * @param offload - Relocate through an offload workflow
     * @param expireInSeconds - seconds after which the relocation request expires
     */
    RelocateVmWorkflow createRelocateVmWorkflow(String destination, boolean offload, int expireInSeconds) throws VirtualMachineOperationException, VirtualMachineManager.RefreshError;

    /**
     * Relocate the VM to target destination store. This is a vendor specific implementation.
     *
     * @param destination -- destination store
     * @return Information for relocation tracking
     */
    String relocate(String destination) throws VirtualMachineOperationException, VirtualMachineOperationConfigException, VirtualMachineManager.RefreshError;

    /**
     * get the capability object of the virtual machine
     */
    VirtualMachineCapability getCapability();

    /**
     * Kept at VM level, apart from each disk's getSharedDiskMode and setSharedDiskMode. This
     * interface does not say how the two stay in step.
     */
    List<SharedDiskMode> getSharedModeOfDisks();
    void setSharedModeOfDisks(List<SharedDiskMode> sharedModeOfDisks);

    VmGuestOsInfo getGuestOsInfo();
    void setGuestOsInfo(VmGuestOsInfo guestOsInfo);

    String getBiosUuid();

    String getHypervisorSubType();

    /**
     * Mutable holder with public fields. Every value starts at zero, so an instance nobody filled
     * in looks like an idle VM.
     */
    class VmStats
    {
        /**
         * In thousandths of a percent, per the toString label, so 100000 stands for 100 percent.
         */
        public long cpuUsage = 0;
        public long cpuSwapWait = 0;
        public long cpuReady = 0;
        public long cpuUsageMhz = 0;
        /**
         * Only memory usage in MB is fractional. memoryUsagePercent is a whole number, so 37.5
         * percent cannot be held exactly there.
         */
        public double memoryUsageMB = 0;
        public int memoryUsagePercent = 0;

        @Override
        public String toString() {
            // cpuUsage is printed in thousandths of a percent, so 12500 reads as 12.5 percent.
            // cpuUsageMhz is an absolute figure and is not on that scale.
            return "[VMSTAT] CPU Usage (1000th %): " + cpuUsage 
                    + " Usage Mhz: " + cpuUsageMhz
                    + " Swap: " + cpuSwapWait
                    + " Ready: " + cpuReady
                    + ", Memory Usage MB: " + memoryUsageMB 
                    + " Memory Usage Percent: " + memoryUsagePercent;
        }
    }

    /**
     * These are the values uuidType() returns. Renaming a constant changes what name() and
     * valueOf() give, so stored or compared names must follow.
     */
    enum UuidType
    {
        ConfigFileUuid,
        JavaUuid,
    }

    /**
     * Plain holder with public fields and no constructor arguments. id and name stay null until a
     * caller assigns them.
     */
    class DisplayStorageContainer {
        public String id;
        public String name;
    }
}
