/*
 * Checks, before a VM sync runs, that the request, the target VMs, the snapshot and the target
 * disks fit together, and throws SyncVmException with a readable message at the first rule that
 * fails. validate runs the checks in a fixed order: capability, VMs, snapshot, then disks. Each
 * group runs a shared general step before a hypervisor-specific hook that subclasses supply. The
 * general steps leave their results in the public fields, so later steps and the hooks read the
 * VMs, snapshot attributes and disk name sets gathered earlier. These collections are never
 * cleared, so a second validate call on the same instance appends to them again.
 */
package com.pelvemex.vm;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryHelper;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotFormat;
import com.pelvemex.ipc.generated.SnapshotKind;
import com.pelvemex.job.JobService;
import com.pelvemex.job.syncvm.SyncVmException;
import com.pelvemex.job.syncvm.model.SyncVmParam;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Abstract class for pre-check prior to sync VM flow
 */
public abstract class SyncVmPreChecker {

    protected static Logger logger = Logger.getLogger("workflow");

    public static final int SUPPORTED_FULL_VM_SYNC_NUM = 1;
    public static final int SUPPORTED_MAX_SYNC_WORKFLOWS = 20;
    public static final List<HypervisorType> SUPPORTED_HYPERVISORS = Lists.newArrayList(HypervisorType.VMWARE, HypervisorType.HYPERV);
    /**
     * Snapshot kinds that validateSnapshotGeneral accepts; any other kind fails that check.
     */
    public static final List<SnapshotKind> SUPPORTED_SNAPSHOT_TYPES =
        Lists.newArrayList(SnapshotKind.USER_GENERATED_SNAPSHOT, SnapshotKind.SCHEDULED_SNAPSHOT,
                           SnapshotKind.SCHEDULED_HIGH_FREQUENCY_SNAPSHOT, SnapshotKind.AUTO_GENERATED_CLONING_SNAPSHOT);

    public SyncVmParam param;
    public boolean isSnapshotCrashConsistent;
    /**
     * Filled by validateVirtualMachinesGeneral in target order; the snapshot and disk steps and
     * the hooks iterate over it, so it stays empty if that step has not run.
     */
    public List<VirtualMachine> vms = Lists.newArrayList();
    /**
     * Filled only for DISK requests, by validateVirtualDiskGeneral.
     */
    public List<VirtualDisk> vds = Lists.newArrayList(); // all vds from all vm
    /**
     * Disk names as given in the request; being sets, a name listed twice counts once. Source
     * names are added both during snapshot validation and again during disk validation, and the
     * set absorbs the repeat.
     */
    public Set<String> targetDisks = Sets.newHashSet();
    public Set<String> sourceDisks = Sets.newHashSet();
    /**
     * Set by validateSnapshotGeneral; the label helpers read its format, so any disk label
     * comparison must come after it is loaded.
     */
    public SnapshotAttributes snapshot;

    public SyncVmPreChecker(SyncVmParam param, boolean isSnapshotCrashConsistent) {
        this.param = param;
        this.isSnapshotCrashConsistent = isSnapshotCrashConsistent;
    }

    // ======================================================================
    // public methods
    // ======================================================================

    public void validate() throws SyncVmException {
        // These are Java assertions, which run only when assertions are enabled in the JVM;
        // otherwise a bad parameter goes straight into the checks below.
        assert param != null : "SyncVmParam is invalid.";
        assert param.getType() != null : "SyncVmParam type is invalid.";
        assert CollectionUtils.isNotEmpty(param.getTargetVmPelvemexUuids()) : "SyncVmParam TargetVmPelvemexUuids is invalid.";
        assert CollectionUtils.isNotEmpty(param.getTargetVmUuids()) : "SyncVmParam TargetVmUuids is invalid.";
        assert param.getTargetVmPelvemexUuids().size() == param.getTargetVmUuids().size() :
               "TargetVmPelvemexUuids and TargetVmUuids sizes are not matching.";
        assert param.getSnapshotId() != null : "SyncVmParam snapshotId is invalid. ";
        assert SnapshotInventoryHelper.isSnapshotGlobalIdValid(param.getSnapshotId()) : "SyncVmParam snapshotId is invalid.";

        // The order matters: VM validation fills vms, which the snapshot checks read, and snapshot
        // validation loads snapshot, whose format the disk label comparison needs; checking disks
        // first would hit a null snapshot when labels are compared.
        validateCapability();
        validateVirtualMachines();
        validateSnapshot();
        validateVirtualDisks();
    }

    // ======================================================================
    // protected methods
    // ======================================================================

    protected void validateCapability() throws SyncVmException {
        // Each target VM is fetched fresh from the hypervisor multiplexor and must report the
        // snapshot capability. The first missing or unsupported VM ends the check, and because
        // logAndThrowSyncVmException always throws, vm is never used while null.
        List<String> instanceUuids = param.getTargetVmUuids();
        for (String instanceUuid : instanceUuids) {
            VirtualMachine vm = getHypervisorMultiplexor().refreshVm(instanceUuid);
            if (vm == null) {
                logAndThrowSyncVmException("VM " + instanceUuid + " cannot be found.");
            }
            boolean support = vm.getCapability()
                    .isSupported(VirtualMachineCapability.VirtualMachineCapabilityType.SNAPSHOT);
            if (!support) {
                String message = "Virtual machine does not support Snapshot operation.";
                logAndThrowSyncVmException(message);
            }
        }
    }

    protected void validateVirtualMachines() throws SyncVmException {
        // General rules run first, so the subclass hook can rely on vms being filled.
        validateVirtualMachinesGeneral();
        validateVirtualMachinesHypervisor();
    }

    protected void validateVirtualDisks() throws SyncVmException {
        validateVirtualDiskGeneral();
        validateVirtualDisksHypervisor();
    }

    protected void validateSnapshot() throws SyncVmException {
        validateSnapshotGeneral();
        validateSnapshotHypervisor();
    }

    public void validateVirtualMachinesGeneral() throws SyncVmException {
        List<String> instanceUuids = param.getTargetVmUuids();
        // VM and FILE_RESTORE requests allow at most one target, so two UUIDs of either type fail
        // here; DISK requests may list several.
        if ((SyncVmParam.SyncVmOperationType.VM == param.getType() || SyncVmParam.SyncVmOperationType.FILE_RESTORE == param.getType()) &&
            instanceUuids.size() > 1) {
            String message = "Only 1 VM may be restored from a snapshot at a time.";
            logAndThrowSyncVmException(message);
        }

        for (String instanceUuid : instanceUuids) {
            // The VM is fetched again rather than reused from the capability step. It must be live
            // rather than synthetic and carry no hypervisor snapshots before it is added to vms.
            VirtualMachine vm = getHypervisorMultiplexor().refreshVm(instanceUuid);
            if (vm == null) {
                logAndThrowSyncVmException("VM " + instanceUuid + " cannot be found.");
            }
            if (!vm.syntheticType().isLiveVM()) {
                logAndThrowSyncVmException("VM " + vm.name() + " is a sythentic VM.");
            }
            if (vm.hasSnapshots()) {
                logAndThrowSyncVmException("VM " + vm.name() +
                    " has one or more hypervisor snapshots. Please remove the hypervisor snapshot and retry.");
            }
            vms.add(vm);
        }

    }

    protected void validateVirtualDiskGeneral() throws SyncVmException {
        List<SyncVmParam.SyncDiskInfo> disks = param.getDisks();

        // Runs only for DISK requests; other types leave targetDisks, vds and the disk checks
        // untouched.
        if (param.getType() == SyncVmParam.SyncVmOperationType.DISK) {
            if (CollectionUtils.isEmpty(disks)) {
                logAndThrowSyncVmException("Target VM vDisks have not been specified.");
            }

            // Names from the request are stored as given, while the VM labels they are compared
            // against may be normalized by getAllVirtualDiskLabels.
            for (SyncVmParam.SyncDiskInfo disk : disks) {
                targetDisks.add(disk.getTargetDiskName());
                sourceDisks.add(disk.getSourceDiskName());
            }

            for (VirtualMachine vm : vms) {
                Collection<VirtualDisk> vds = vm.disks();
                this.vds.addAll(vds);

                // Every requested target name must be a label on every target VM. For example,
                // with a non-Hyper-V snapshot a disk labelled "Hard disk 1" yields "harddisk1", so
                // only the request name "harddisk1" matches it.
                Set<String> vdLabels = getAllVirtualDiskLabels(vds);
                if (!vdLabels.containsAll(targetDisks)) {
                    String errorMessage = "VM disk list: " + Arrays.toString(vdLabels.toArray()) +
                            "; Target disk list: " + Arrays.toString(targetDisks.toArray());
                    logAndThrowSyncVmException("At least one vDisk for target VM " +
                        vm.name() + " is missing: " + errorMessage);
                }

                // Of the disks that matched, any synthetic one fails the request.
                Collection<VirtualDisk> targetVirtualDisks = getVirtualDiskWithLabels(vds, targetDisks);
                for (VirtualDisk vd : targetVirtualDisks) {
                    if (vd.synthetic()) {
                        logAndThrowSyncVmException("At least one vDisk for target VM " +
                            vm.name() + " is synthetic: " + vd);
                    }
                }
            }
        }
    }

    protected void validateSnapshotGeneral() throws SyncVmException {
        SnapshotGlobalIdWrapper id = param.getSnapshotId();
        // The id is checked again here with a real exception, since the assertion in validate does
        // not run when assertions are disabled.
        if (!SnapshotInventoryHelper.isSnapshotGlobalIdValid(id)) {
            logAndThrowSyncVmException("Snapshot " + id.toString() + " is invalid.");
        }

        // Any failure from the inventory, including Errors because Throwable is caught, is logged
        // with its backtrace and turned into the same "cannot be found" exception as a null
        // result.
        try {
            snapshot = getSnapshotInventory().getSnapshotAttributes(id);
        } catch (Throwable e) {
            logger.error("Failed to get snapshot attributes:" + Log.backtrace(e));
            logAndThrowSyncVmException("Snapshot " + id.toString() + " cannot be found.");
        }

        if (snapshot == null) {
            logAndThrowSyncVmException("Snapshot " + id.toString() + " cannot be found.");
        }

        // The attributes must pass the helper's validity check, be of a supported kind and not be
        // partial, in that order; the first rule that fails sets the message.
        if (!SnapshotInventoryHelper.isSnapshotAttributesValid(snapshot)) {
            logAndThrowSyncVmException("Snapshot " + id.toString() + " is invalid.");
        }

        if (!SUPPORTED_SNAPSHOT_TYPES.contains(snapshot.getSnapshotKind())) {
            logAndThrowSyncVmException("Snapshot(" + snapshot.getSnapshotKind() + ") is not supported.");
        }

        if (SnapshotInventoryHelper.isPartialSnapshot(snapshot)) {
            logAndThrowSyncVmException("Partial snapshot " + id.toString() + " is not supported.");
        }

        // A template VM pairs only with a template snapshot, and a non-template VM only with a
        // non-template one; file-level restore further rejects a template on either side.
        for (VirtualMachine vm : vms) {
            if (vm.template() != snapshot.isVmIsTemplate()) {
                if (snapshot.isVmIsTemplate()) {
                    logAndThrowSyncVmException("Syncing of non-template VM " + vm.name() +" to template snapshot is not supported.");
                } else {
                    logAndThrowSyncVmException("Syncing of template VM " + vm.name() +" to non-template snapshot is not supported.");
                }

            }
            if (param.isFileLevelRestore() && (vm.template() || snapshot.isVmIsTemplate()) ) {
                logAndThrowSyncVmException("Syncing (File-Level) does not support snapshot of template VM or target VM is a template.");
            }
        }

        // Only VM and DISK have cases, so other types such as FILE_RESTORE skip both the ownership
        // check and the snapshot disk check.
        switch (param.getType()) {
            case VM:
                // Only the first target is compared, since the VM type allows one; the message
                // uses the Pelvemex UUID at the same index.
                if (!snapshot.getVcenterInstanceUUID().equals(param.getTargetVmUuids().get(0))) {
                    logAndThrowSyncVmException("Snapshot does not belong to VM " + param.getTargetVmPelvemexUuids().get(0) + ".");
                }
                break;
            case DISK: {
                // Every requested source disk name must appear among the snapshot's disk labels,
                // normalized the same way as the VM labels. An empty or null disk list from the
                // inventory fails just like a fetch error.
                Collection<VirtualDisk> snapshotVDs = null;
                try {
                    snapshotVDs = getSnapshotInventory().getSnapshotDisks(id);
                } catch (Throwable e) {
                    logger.error("Fetch snapshot disks failed:" + Log.backtrace(e));
                    logAndThrowSyncVmException("Snapshot vDisks could not be fetched.");
                }
                if (CollectionUtils.isEmpty(snapshotVDs)) {
                    logAndThrowSyncVmException("Snapshot vDisks could not be fetched.");
                } else {
                    if (param.getDisks() != null) {
                        for (SyncVmParam.SyncDiskInfo disk : param.getDisks()) {
                            sourceDisks.add(disk.getSourceDiskName());
                        }
                    }
                    Set<String> snapshotVdLabels = getAllVirtualDiskLabels(snapshotVDs);
                    if (!snapshotVdLabels.containsAll(sourceDisks)) {
                        // Hyper-V labels are compared exactly, so a renamed disk file also fails,
                        // and the message says so.
                        if (snapshot.getSnapshotFormatInfo().snapshotFormat == SnapshotFormat.HYPERV_SNAPSHOT) {
                           logAndThrowSyncVmException("One or more vDisks are missing from the snapshot or vDisks may have been renamed(vDisk filename mismatch).");
                        } else {
                           logAndThrowSyncVmException("One or more vDisks are missing from the snapshot.");
                        }
                    }
                }
                break;
            }
        }
    }

    // ======================================================================
    // abstract methods
    // ======================================================================

    public abstract void validateVirtualMachinesHypervisor() throws SyncVmException;

    /**
     * Runs after validateVirtualDiskGeneral; for DISK requests vds, targetDisks and sourceDisks
     * are already filled.
     */
    public abstract void validateVirtualDisksHypervisor() throws SyncVmException;

    /**
     * Runs after validateSnapshotGeneral, when snapshot is loaded and has passed the general
     * rules.
     */
    public abstract void validateSnapshotHypervisor() throws SyncVmException;

    // ======================================================================
    // private methods
    // ======================================================================

    private Set<String> getAllVirtualDiskLabels(Collection<VirtualDisk> virtualDisks) {
        // Hyper-V labels are kept verbatim. For any other format each label is lowercased and
        // stripped of all whitespace, e.g. "Hard Disk 2" becomes "harddisk2". The format is read
        // from snapshot for each disk, so snapshot must already be loaded.
        Set<String> labels = Sets.newHashSet();
        for (VirtualDisk vd: virtualDisks) {
            if (SnapshotFormat.HYPERV_SNAPSHOT == snapshot.getSnapshotFormatInfo().snapshotFormat) {
                labels.add(vd.label());
            } else {
                labels.add(vd.label().toLowerCase().replaceAll("\\s",""));
            }
        }
        return labels;
    }

    private List<VirtualDisk> getVirtualDiskWithLabels(Collection<VirtualDisk> virtualDisks, Collection<String> labels) {
        // Applies the same normalization as getAllVirtualDiskLabels, so a disk is kept exactly
        // when its label passed the containsAll check; kept disks stay in input order.
        List <VirtualDisk> filteredVDs = Lists.newArrayList();
        for (VirtualDisk vd: virtualDisks) {
            if (snapshot.getSnapshotFormatInfo().snapshotFormat == SnapshotFormat.HYPERV_SNAPSHOT) {
                if (labels.contains(vd.label())) {
                    filteredVDs.add(vd);
                }
            } else if (labels.contains(vd.label().toLowerCase().replaceAll("\\s",""))) {
                filteredVDs.add(vd);
            }
        }
        return filteredVDs;
    }

    public void logAndThrowSyncVmException(String message) throws SyncVmException {
        // Logged at debug level only, then always thrown, so callers never continue past this
        // call.
        logger.debug(message);
        throw new SyncVmException(message);
    }

    public SnapshotInventory getSnapshotInventory() {
        // Snapshot and VM lookups in this class go through these accessors rather than the
        // singletons directly, so overriding one redirects every such lookup.
        return SnapshotInventoryImpl.getInstance();
    }

    public JobService getJobService() {
        return JobService.getInstance();
    }

    public HypervisorMultiplexor getHypervisorMultiplexor() {
        return HypervisorMultiplexor.getInstance();
    }
}
