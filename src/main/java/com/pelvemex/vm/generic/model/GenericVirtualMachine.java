/*
 * Models one VM reported by a generic hypervisor, built from a VmInfo and the
 * GenericVirtualMachineManager that supplied it. The constructor creates a GenericVirtualDisk for
 * each DiskInfo, gathers their files and the VM-level files into one set, derives the support mode
 * from files whose fileId is -1, fixes the capability set, and finally passes itself to
 * UuidAssociation. Most read methods forward to the VmInfo display data or to the manager. Power,
 * disk, sync and relocate operations throw. fixFileIds lets each file correct its id and then
 * recomputes mislocatedFiles and supportMode, keeping them in line with the files.
 */
package com.pelvemex.vm.generic.model;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.ipc.generated.VirtualMachineFileFlags;
import com.pelvemex.job.WorkflowFactory;
import com.pelvemex.job.relocate.RelocateVmWorkflow;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.BaseSnapshotWorkflow;
import com.pelvemex.job.syncvm.SyncVmException;
import com.pelvemex.job.syncvm.model.SyncVmParam;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.util.Log;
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
import com.pelvemex.vm.generic.info.DiskInfo;
import com.pelvemex.vm.generic.info.FileInfo;
import com.pelvemex.vm.generic.info.VmInfo;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.vm.vcenter.VmGuestOsInfo;
import com.pelvemex.vm.vcenter.VmPelvemexUuid;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GenericVirtualMachine implements VirtualMachine {
    private static final Logger logger = Logger.getLogger("generic");

    /**
     * Logs at warn level with the throwable's text and its backtrace; the constructor calls it
     * before rethrowing.
     */
    public static void logException(Throwable e) {
        logger.warn(String.format("GenericVirtualMachine exception: %s %s", e.toString(), Log.backtrace(e)));
    }

    private VmInfo info;
    /**
     * Null until setPelvemexUuid is called; isSame dereferences it, while isSameAttributes accepts
     * null.
     */
    private String pelvemexUuid;
    protected long lastUpdatedInMs;
    protected long lastConfigChangedTimeInMs;
    /**
     * Overwritten by computeSupportMode in the constructor and in fixFileIds. A value from
     * setSupportMode lasts only until the next recompute.
     */
    private SupportMode supportMode = SupportMode.SUPPORT_MODE_YES;
    /**
     * Stored and returned exactly as passed to setSharedModeOfDisks; it is not derived from the
     * disks.
     */
    private List<SharedDiskMode> diskModes = new ArrayList<SharedDiskMode>();

    /**
     * One GenericVirtualDisk per DiskInfo, in the order given by info.getDisks().
     */
    private Collection<VirtualDisk> disks;
    /**
     * A HashSet, so a file equal to one already present is kept once; this relies on the equals
     * and hashCode of GenericVirtualMachineFile.
     */
    private Collection<VirtualMachineFile> files; // includes disk files also
    /**
     * Cleared and refilled only by computeSupportMode.
     */
    private Collection<VirtualMachineFile> mislocatedFiles; // files with -1 fileId
    private String hypervisorSubtype;

    /**
     * These transient fields are skipped by serialization; the lock object is created at the start
     * of the constructor.
     */
    private transient GenericVirtualMachineManager manager;
    private transient Object tagCollectionsLock;
    private transient VirtualMachineCapability capability = null;

    public GenericVirtualMachine(VmInfo info, GenericVirtualMachineManager manager) throws IncompleteVmException {
        this.tagCollectionsLock = new Object();
        assert info != null;
        assert manager != null;
        this.info = info;
        // The manager's subtype is read once, here, and returned later by getHypervisorSubType.
        this.hypervisorSubtype = manager.getHypervisorSubType();

        this.manager = manager;
        files = new HashSet<VirtualMachineFile>();
        disks = new ArrayList<VirtualDisk>();
        mislocatedFiles = new ArrayList<VirtualMachineFile>();
        // Disks are processed first, so their file instances are in the set before the VM-level
        // files are checked.
        for (DiskInfo dInfo : info.getDisks()) {
            GenericVirtualDisk disk = new GenericVirtualDisk(dInfo, this);
            disks.add(disk);
            for (VirtualMachineFile file : disk.files()) {
                files.add(file);
            }
        }
        for (FileInfo fInfo : info.getFiles()) {
            GenericVirtualMachineFile file = new GenericVirtualMachineFile(fInfo);
            // A VM-level file equal to a disk file is skipped, so the instance held by the disk is
            // the one kept in the set.
            if (files.contains(file)) {
                continue;
            }
            files.add(file);
        }
        // Must run after the set is complete, because it scans files.
        computeSupportMode();
        // The last-updated time starts at the moment of construction.
        this.setLastUpated(Calendar.getInstance().getTimeInMillis());

        this.capability = new VirtualMachineCapability();
        Set<VirtualMachineCapability.VirtualMachineCapabilityType> supportedTypes = new HashSet<VirtualMachineCapability.VirtualMachineCapabilityType>();
        supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.QOS);
        supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.SNAPSHOT);
        supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.REPLICATION);
        this.capability.setSupportedTypes(supportedTypes);

        // Registration runs last, after disks, files, support mode and capability are all set; any
        // exception is logged and then rethrown unchanged.
        try {
            UuidAssociation.getInstance().setPelvemexUuid(this);
        } catch (Exception e) {
            logException(e);
            throw e;
        }

    }

    @Override
    public UuidType uuidType() {
        return UuidType.JavaUuid;
    }

    @Override
    public VmStats currentVmPerformance() {
        return manager.currentVmPerformance(info.getId());
    }

    @Override
    public Collection<VirtualDisk> disks() {
        return disks;
    }

    /**
     * A file flagged FLAG_MASTERCONFIG ends the scan at once. Because files is a HashSet, the
     * choice among several flagged files follows set order. For example, with no flagged file and
     * ids 7, 3 and -1, the result is the file with id 3. The result is null when the set is empty
     * or every id is -1.
     */
    @Override
    public VirtualMachineFile getConfigurationFile() {
        VirtualMachineFile configFile = null;
        VirtualMachineFile dataFile = null;
        if (files == null || files.isEmpty()) {
            return null;
        }
        for (VirtualMachineFile f : files) {
            if (f.flags().flag(VirtualMachineFileFlags.FLAG_MASTERCONFIG)) {
                configFile = f;
                break;
            } else if (-1L != f.fileId()) {
                // In the case of multiple data files, use the file with the
                // smallest file id as the fallback configuration file.
                if (dataFile != null) {
                    if (dataFile.fileId() > f.fileId()) {
                        dataFile = f;
                    }
                } else {
                    dataFile = f;
                }
            }
        }
        return configFile == null ? dataFile : configFile;
    }

    @Override
    public Set<Datastore> getDatastores() {
        // Returns a new empty set on each call.
        return new HashSet<>();
    }

    @Override
    public List<VirtualMachine.DisplayStorageContainer> getDisplayOnlyStorageContainers() {
        // Copies the id and name of each storage container into new objects; returns an empty list
        // when the info has none.
        List<DisplayStorageContainer> ret = new ArrayList<VirtualMachine.DisplayStorageContainer>();
        if (info.getDisplay().getStorageContainers() != null) {
            for (VmInfo.Display.StorageContainer isc : info.getDisplay().getStorageContainers()) {
                DisplayStorageContainer osc = new DisplayStorageContainer();
                osc.id = isc.id;
                osc.name = isc.name;
                ret.add(osc);
            }
        }
        return ret;
    }

    @Override
    public Collection<Long> getFileIds() {
        // Collected into a set, so duplicate ids collapse. For example, ids 4, 4 and -1 give {4,
        // -1}, which means -1 is present whenever any file is mislocated.
        Collection<Long> ids = new HashSet<Long>();
        for (VirtualMachineFile f : allVmFiles()) {
            ids.add(f.fileId());
        }

        return ids;
    }

    @Override
    public HypervisorType getHypervisorType() {
        return HypervisorType.GENERIC;
    }

    @Override
    public long getLastConfigChangedTimeInMs() {
        return lastConfigChangedTimeInMs;
    }

    @Override
    public String getManagerName() {
        return manager.managerName();
    }

    @Override
    public String getMor() {
        // GENERIC hypervisor has no such notions of 'mor'; the VM id is used
        // instead.
        return info.getId();
    }

    @Override
    public String getPath() {
        return info.getDisplay().getPath();
    }

    @Override
    public String getSubdir() {
        return null;
    }

    @Override
    public List<SnapshotConsistency> getSupportedSnapshotConsistencyTypes() {
        return manager.getSupportedSnapshotConsistencyTypes();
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
    public boolean hasSnapshots() {
        // Reflects only the external-snapshot flag in the display data.
        return info.getDisplay().getHasExternalSnapshots();
    }

    @Override
    public String hostname() {
        return info.getDisplay().getHostname();
    }

    @Override
    public boolean isSame(VirtualMachine anotherVm) {
        // Requires this VM to have a non-null pelvemexUuid.
        return getPelvemexUuid().equals(anotherVm.getPelvemexUuid());
    }

    @Override
    public boolean isSameAttributes(VirtualMachine anotherVm) {
        // StringUtils.equals treats two nulls as equal. The checks stop at the first difference,
        // and file ids are compared as sets, so order and duplicates do not matter.
        if (!StringUtils.equals(getPelvemexUuid(), anotherVm.getPelvemexUuid())) {
            return false;
        }
        if (!StringUtils.equals(uuid(), anotherVm.uuid())) {
            return false;
        }
        if (!StringUtils.equals(name(), anotherVm.name())) {
            return false;
        }
        if (!StringUtils.equals(powerState(), anotherVm.powerState())) {
            return false;
        }
        if (!supportMode().equals(anotherVm.supportMode())) {
            return false;
        }
        if (!getFileIds().equals(anotherVm.getFileIds())) {
            return false;
        }
        return true;
    }

    @Override
    public VirtualMachineManager manager() {
        return manager;
    }

    @Override
    public String name() {
        return info.getName();
    }

    @Override
    public String powerState() {
        // on or off
        if (info.getDisplay().getPoweredOn()) {
            // Only these two strings are ever returned, based on the display's powered-on flag.
            return "poweredOn";
        } else {
            return "poweredOff";
        }
    }

    @Override
    public void setLastConfigChangedTimeInMs(long timestampInMs) {
        this.lastConfigChangedTimeInMs = timestampInMs;
    }

    @Override
    public BaseSnapshotWorkflow snapshotWorkflow(boolean scheduled, String userName, SnapshotConsistency consistency,
            String snapshotName, long retentionMinutes,
            long replicaRetentionMinutes, String scheduleName) {
        // The factory chooses the workflow; this VM is passed as its subject.
        return WorkflowFactory.getSnapshotListWorkflowByHypersiorType(this,
                scheduled, userName, consistency,
                snapshotName, retentionMinutes, replicaRetentionMinutes, scheduleName);
    }

    @Override
    public SupportMode supportMode() {
        return supportMode;
    }

    public void setSupportMode(SupportMode supportMode) {
        this.supportMode = supportMode;
    }

    @Override
    public VirtualDisk swapFile() {
        return null;
    }

    @Override
    public VirtualMachineType syntheticType() {
        return VirtualMachineType.LIVE;
    }

    @Override
    public boolean template() {
        return info.getDisplay().getTemplate();
    }

    @Override
    public String typeDescription() {
        return "";
    }

    @Override
    public String uuid() {
        return info.getId();
    }

    @Override
    public Collection<VirtualMachineFile> vmOnlyFiles() {
        // no config file concept for GENERIC
        return Collections.emptyList();
    }

    @Override
    public VmStats vmPerformance() {
        return manager.vmPerformance(info.getId());
    }

    @Override
    public long getLastUpdated() {
        return lastUpdatedInMs;
    }

    @Override
    public void setLastUpated(long timestampInMs) {
        lastUpdatedInMs = timestampInMs;
    }

    @Override
    public boolean isConfigurationFile(VirtualMachineFile file) {
        // GENERIC hypervisor has no such notions of config file
        return false;
    }

    @Override
    public void powerOff() throws VirtualMachineOperationException {
        throw new VirtualMachineOperationException("powerOff: Not supported for generic VMs");
    }

    @Override
    public void powerOn() throws VirtualMachineOperationException {
        throw new VirtualMachineOperationException("powerOn: Not supported for generic VMs");
    }

    @Override
    public void removeFromInventory() throws VirtualMachineOperationException {
        throw new VirtualMachineOperationException("removeFromInventory: Not supported for generic VMs");
    }

    // Sync VM

    @Override
    public Workflow syncVmWorkflow(String username,
            boolean isSnapshotCrashConsistent, SyncVmParam param)
            throws SyncVmException {
        throw new SyncVmException(
                "SyncVM failed: Operation is currently not supported for GENERIC VMs.");
    }

    @Override
    public Collection<VirtualMachineFile> allVmFiles() {
        // A read-only view of the live set; callers cannot add or remove files through it.
        return Collections.unmodifiableCollection(files);
    }

    @Override
    public Collection<VirtualMachineFile> mislocatedFiles() {
        // A view, not a copy, so a caller holding it sees the list that fixFileIds refills later.
        return Collections.unmodifiableCollection(mislocatedFiles);
    }

    @Override
    public Collection<VirtualMachineFile> snapshotFiles(boolean allowSnapshotIncompleteVm) throws IncompleteVmException {
        // Each file's id is derived from its path through VmPelvemexUuid rather than taken from
        // fileId(). The first path that gives -1 throws IncompleteVmException naming that file.
        // Duplicates are dropped with a linear contains check.
        List<VirtualMachineFile> ret = new ArrayList<VirtualMachineFile>();
        for (VirtualMachineFile file : allVmFiles()) {
            if (VmPelvemexUuid.getFileId(file.path()) == -1L) {
                throw new IncompleteVmException("VM " + this.name() + " is missing file " + file.path());
            }
            if (!ret.contains(file)) {
                ret.add(file);
            }
        }
        return ret;
    }

    @Override
    public Collection<VirtualMachineFile> snapshotFiles(boolean allowSnapshotIncompleteVm, int loggingLevel)
            throws IncompleteVmException {
        return snapshotFiles(allowSnapshotIncompleteVm);
    }

    @Override
    public CloneResult addDisks(List<String> vmdkFiles) throws VirtualMachineOperationException {
        throw new VirtualMachineOperationException("addDisks: Not supported for generic VMs");
    }

    @Override
    public void deleteDisks(List<String> vmdkFiles) throws VirtualMachineOperationException {
        throw new VirtualMachineOperationException("deleteDisks: Not supported for generic VMs");
    }

    @Override
    public List<TagCollection> getTagCollections() {
        return Collections.emptyList();
    }

    @Override
    public Object getTagCollectionsLock() {
        return tagCollectionsLock;
    }

    @Override
    public boolean snapshotPreCheckPasses() throws VirtualMachineOperationException {
        // GENERIC hypervisors do not support vmdk or delta extents
        return true;
    }

    @Override
    public Collection<VirtualMachineFile> baseExtentFiles() {
        // GENERIC hypervisors do not support vmdk or delta extents
        return null;
    }

    // Relocate VM

    @Override
    public RelocateVmWorkflow createRelocateVmWorkflow(String destination, boolean offload, int expireInSeconds)
            throws VirtualMachineOperationException, VirtualMachineManager.RefreshError {
        // GENERIC hypervisors do not support a native relocate workflow
        throw new UnsupportedOperationException();
    }

    @Override
    public String relocate(String destination) throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getManagerDisplayName() {
        return info.getDisplay().getManagerDisplayName();
    }

    @Override
    public boolean isOwnerOfBaseExtents() {
        return info.getDisplay().getIsOwnerOfBaseExtents();
    }

    @Override
    public VirtualMachineCapability getCapability() {
        return capability;
    }

    @Override
    public List<SharedDiskMode> getSharedModeOfDisks() {
        return diskModes;
    }

    @Override
    public void setSharedModeOfDisks(List<SharedDiskMode> diskModes) {
        this.diskModes = diskModes;
    }

    @Override
    public Integer getNumCpu() {
        return info.getDisplay().getNumCpu();
    }

    @Override
    public Integer getMemoryProvisionedMB() {
        return info.getDisplay().getMemoryProvisionedMB();
    }

    public String getNamespace() {
        return manager.getNamespace();
    }

    public VmInfo getInfo() {
        return info;
    }

    /**
     * Every file must be a GenericVirtualMachineFile, or the cast throws; the constructor only
     * ever adds that type. Recomputing afterwards lets files whose ids were corrected leave
     * mislocatedFiles and restores SUPPORT_MODE_YES once none has -1.
     */
    public void fixFileIds() {
        for (VirtualMachineFile f : allVmFiles()) {
            GenericVirtualMachineFile gf = (GenericVirtualMachineFile) f;
            gf.fixFileId();
        }
        computeSupportMode();
    }

    @Override
    public VmGuestOsInfo getGuestOsInfo() {
        return null;
    }

    @Override
    public void setGuestOsInfo(VmGuestOsInfo osInfo) {
    }

    @Override
    public String getBiosUuid() {
        return null;
    }

    /**
     * Clears the list first, so repeated calls do not pile up entries. For example, one file with
     * id -1 leaves a list holding that file and sets SUPPORT_MODE_MISSING_DISKS.
     */
    private void computeSupportMode() {
        // Figure out if we have files with invalid file ID
        mislocatedFiles.clear();
        for (VirtualMachineFile file : files) {
            if (file.fileId() == -1) {
                mislocatedFiles.add(file);
            }
        }
        if (!mislocatedFiles.isEmpty()) {
            supportMode = SupportMode.SUPPORT_MODE_MISSING_DISKS;
        } else {
            supportMode = SupportMode.SUPPORT_MODE_YES;
        }
    }

    @Override
    public String getHypervisorSubType() {
        return hypervisorSubtype;
    }

    @Override
    public String toString() {
        // Delegates to Util.toString, so the text comes from that helper and not from the fields
        // listed here.
        return Util.toString(this);
    }
}
