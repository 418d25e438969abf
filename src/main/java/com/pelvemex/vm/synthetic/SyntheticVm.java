/*
 * Builds a VM from a collection of files alone, without calling any hypervisor. After the empty
 * constructor, populate sets the identity fields and gets files from the subclass through
 * computeFiles. updateDisk then wraps those files in one SyntheticVmDisk, which disks() exposes.
 * The getters share the identity fields, files_ and disk_. Most other VirtualMachine methods
 * return fixed values (poweredOff, no snapshots, null or empty results) or throw
 * UnsupportedOperationException. isSyntheticVm lets callers detect an instance of any subclass.
 */
package com.pelvemex.vm.synthetic;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.job.relocate.RelocateVmWorkflow;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.syncvm.SyncVmException;
import com.pelvemex.job.syncvm.model.SyncVmParam;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.CloneResult;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.SharedDiskMode;
import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.TagCollection;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VirtualMachineType;
import com.pelvemex.vm.vcenter.VmGuestOsInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Base for VMs that exist only as a set of file ids, with no hypervisor behind them. Subclasses
 * supply the files and the Pelvemex uuid. Everything else is fixed: the VM is powered off, has no
 * snapshots, and modifying calls throw UnsupportedOperationException.
 */
public abstract class SyntheticVm implements VirtualMachine {

    /**
     * Identity fields stay null after the empty constructor until populate assigns them;
     * pelvemexUuid_ can later be replaced through setPelvemexUuid.
     */
    protected String name_;
    protected String uuid_;
    protected VirtualDisk disk_;
    protected Type type_;
    protected String pelvemexUuid_;
    protected VirtualMachineType vmType_;

    /**
     * Kind of synthetic VM. typeDescription prints the constant name, such as SNAPSHOT, because
     * toString is not overridden, while getName returns the mixed-case label, such as Snapshot.
     */
    public enum Type {
        SNAPSHOT("Snapshot"),
        REPLICATION("Replication"),
        SHAREDDISK("SharedDisk"),
        OPENSTACKVOLUME("OpenStackVolume");

        private String name;

        private Type(String n) {
            name = n;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Starts empty, but setSharedModeOfDisks may set it to null; getSharedModeOfDisks then
     * replaces null with a new empty list.
     */
    protected List<SharedDiskMode> sharedModesOfDisks_ = new ArrayList<SharedDiskMode>();

    /**
     * Sets nothing, so name, uuid, types, files, disk and hypervisor type all read as null until
     * populate or the setters run.
     */
    protected SyntheticVm() throws IncompleteVmException {
    }

    /**
     * A blank uuid is rejected before any field is written. Order matters: computePelvemexUuid runs
     * while files_ is still unset, and files_ must be assigned before updateDisk, which builds the
     * disk from it. A non-blank vmPelvemexUuid skips computePelvemexUuid entirely.
     */
    protected void populate(Type t, String n, String u, VirtualMachineType vmt, String vmPelvemexUuid) throws IncompleteVmException {
        if (StringUtils.isBlank(u)) {
            throw new IncompleteVmException("Uuid is blank, cannot instantiate synthetic vm.");
        }

        this.type_ = t;
        this.name_ = n;
        this.uuid_ = u;
        this.vmType_ = vmt;
        this.pelvemexUuid_ = StringUtils.isNotBlank(vmPelvemexUuid) ? vmPelvemexUuid : computePelvemexUuid();
        this.files_ = computeFiles();
        // A null result from computeFiles makes this loop throw NullPointerException before
        // updateDisk runs; an empty collection passes and leaves disk_ null.
        for (VirtualMachineFile f : this.files_) {
            // Query each file id once up front; the result is not kept here.
            f.fileId();
        }
        updateDisk();
    }

    public final Type getType() {
        return type_;
    }

    @Override
    public final VirtualMachineType syntheticType() {
        return vmType_;
    }

    @Override
    public final String name() {
        return name_;
    }
    @Override
    public final String uuid() {
        return uuid_;
    }

    @Override
    public String getMor() {
        return null;
    }

    @Override
    public VirtualMachineFile getConfigurationFile() {
        return null;
    }

    @Override
    public UuidType uuidType() {
        return UuidType.ConfigFileUuid;
    }

    /**
     * Builds a fresh list on each call, skipping null entries and negative ids: files with ids 5,
     * -1 and 7 give [5, 7]. A null files_ gives an empty list.
     */
    @Override
    public List<Long> getFileIds() {
        List<Long> ret = new ArrayList<Long>();
        if (files_ != null) {
            for (VirtualMachineFile f : files_) {
                if (f != null && f.fileId() >= 0) {
                    ret.add(f.fileId());
                }
            }
        }
        return ret;
    }

    @Override
    public String hostname() {
        return "";
    }

    @Override
    public boolean template() {
        return false;
    }

    @Override
    public boolean hasSnapshots() {
        return false;
    }

    @Override
    public final String powerState() {
        return "poweredOff";
    }

    @Override
    public SupportMode supportMode() {
        return SupportMode.SUPPORT_MODE_YES;
    }

    @Override
    public String typeDescription() {
        // With type_ SNAPSHOT the text starts "Pelvemex SNAPSHOT Synthetic Virtual Machine (",
        // followed by vmType_'s string form and a closing parenthesis.
        return "Pelvemex " + type_ + " Synthetic Virtual Machine (" + vmType_ + ")".intern();
    }

    @Override
    public VirtualDisk swapFile() {
        return null;
    }

    @Override
    public Collection<VirtualMachineFile> vmOnlyFiles() {
        return new ArrayList<VirtualMachineFile>();
    }

    /**
     * Holds at most one disk. The list is empty when files_ was null or empty at the last
     * updateDisk, or when populate has not run.
     */
    @Override
    public final Collection<VirtualDisk> disks() {
        Collection<VirtualDisk> result = new ArrayList<VirtualDisk>();
        if (disk_ != null) {
            result.add(disk_);
        }
        return result;
    }

    @Override
    public Collection<VirtualMachineFile> snapshotFiles(boolean allowSnapshotIncompleteVm) throws IncompleteVmException {
        // Delegates with logging level 1, so this overload throws IncompleteVmException as well.
        return snapshotFiles(allowSnapshotIncompleteVm, 1);
    }

    @Override
    public Collection<VirtualMachineFile> snapshotFiles(boolean allowSnapshotIncompleteVm, int loggingLevel) throws IncompleteVmException {
        throw new IncompleteVmException("Can't snapshot a synthetic VM.");
    }

    @Override
    public VmStats vmPerformance() {
        return new VmStats();
    }

    @Override
    public VmStats currentVmPerformance() {
        return new VmStats();
    }

    /**
     * Returns the stored collection itself. Edits made through it show up in getFileIds, but not
     * in disk_ until updateDisk runs again.
     */
    public final Collection<VirtualMachineFile> getFiles() {
        return files_;
    }

    /**
     * Replaces files_ without rebuilding disk_, so disks() keeps the earlier files until
     * updateDisk is called.
     */
    public void setFiles(Collection<VirtualMachineFile> files) {
        this.files_ = files;
    }

    protected Collection<VirtualMachineFile> files_;

    @Override
    public HypervisorType getHypervisorType() {
        return hypervisorType;
    }

    public void setHypervisorType(HypervisorType type) {
        hypervisorType = type;
    }

    protected HypervisorType hypervisorType;

    // ------------------------ Override Tag Methods

    @Override
    public List<TagCollection> getTagCollections() {
        return null;
    }

    /**
     * Per-instance monitor handed out by getTagCollectionsLock; marked transient so that
     * serialization leaves it out.
     */
    private transient Object tagCollectionsLock = new Object();
    @Override
    public Object getTagCollectionsLock() {
        return tagCollectionsLock;
    }

    // ------------------------- Abstract Methods
    abstract protected Collection<VirtualMachineFile> computeFiles() throws IncompleteVmException;
    abstract protected String computePelvemexUuid() throws IncompleteVmException;

    // ------------------------ Standard Methods
    protected void updateDisk() {
        // Copies the file references into a new list, so the disk's list stays the same when
        // files_ is later replaced. The disk is stamped with the current time in milliseconds.
        if (this.files_ != null && !this.files_.isEmpty()) {
            List<VirtualMachineFile> files = new ArrayList<>();
            for (VirtualMachineFile f : this.files_) {
                files.add(f);
            }
            disk_ = new SyntheticVmDisk(this, files, System.currentTimeMillis());
        } else {
            disk_ = null;
        }
    }

    @Override
    public final String getPelvemexUuid() {
        return pelvemexUuid_;
    }

    @Override
    public final void setPelvemexUuid(String tUuid) {
        pelvemexUuid_ = tUuid;
    }

    /**
     * Checks with isAssignableFrom on the runtime class, so any subclass of SyntheticVm counts;
     * null gives false.
     */
    public static boolean isSyntheticVm(VirtualMachine vm) {
        boolean result = false;
        if (vm != null) {
            result = SyntheticVm.class.isAssignableFrom(vm.getClass());
        }
        return result;
    }

    /**
     * Returns true whatever the argument, including null or a non-synthetic VM.
     */
    @Override
    public boolean isSameAttributes(VirtualMachine anotherVm) {
        return true;
    }

    /**
     * Does nothing here; the timestamp lives on the disk, set when updateDisk builds it.
     */
    @Override
    public void setLastUpated(long timestampInMs) {
    }

    @Override
    public List<SnapshotConsistency> getSupportedSnapshotConsistencyTypes() {
        return Collections.emptyList();
    }

    @Override
    public boolean isConfigurationFile(VirtualMachineFile file) {
        return false;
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
    public Collection<VirtualMachineFile> mislocatedFiles() {
        return Collections.emptyList();
    }

    @Override
    public CloneResult addDisks(List<String> vmdkFiles) throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteDisks(List<String> vmdkFiles) throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean snapshotPreCheckPasses() throws VirtualMachineOperationException {
        return false;
    }

    /**
     * Returns null rather than throwing, as createRelocateVmWorkflow and relocate also do, so
     * callers must check for null.
     */
    @Override
    public Workflow syncVmWorkflow(String username, boolean isSnapshotCrashConsistent, SyncVmParam param) throws SyncVmException {
        return null;
    }

    /**
     * Throws UnsupportedOperationException, whereas vmOnlyFiles and baseExtentFiles return empty
     * lists.
     */
    @Override
    public Collection<VirtualMachineFile> allVmFiles() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<VirtualMachineFile> baseExtentFiles() {
        return new ArrayList<VirtualMachineFile>();
    }

    @Override
    public RelocateVmWorkflow createRelocateVmWorkflow(String destination, boolean offload, int expireInSeconds) throws VirtualMachineOperationException {
        return null;
    }

    @Override
    public String relocate(String destination) throws VirtualMachineOperationException {
        return null;
    }

    /**
     * True when any disk reports owning base extents. The SyntheticVmDisk built by updateDisk
     * always reports false, so with that disk the result is false.
     */
    @Override
    public boolean isOwnerOfBaseExtents() {
        boolean result = false;
        Collection<VirtualDisk> disks = disks();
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
    public Integer getMemoryProvisionedMB() {
        return null;
    }

    @Override
    public Integer getNumCpu() {
        return null;
    }

    /**
     * Returns the live list, so a caller that adds modes changes this VM's state.
     */
    @Override
    public List<SharedDiskMode> getSharedModeOfDisks() {
        if (sharedModesOfDisks_ == null){
            sharedModesOfDisks_ = new ArrayList<>();
        }
        return sharedModesOfDisks_;
    }

    @Override
    public void setSharedModeOfDisks(List<SharedDiskMode> diskModes) {
        sharedModesOfDisks_ = diskModes;
    }

    @Override
    public VmGuestOsInfo getGuestOsInfo() {
        return null;
    }

    @Override
    public void setGuestOsInfo(VmGuestOsInfo osInfo) {

    }

    @Override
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
