/*
 * Abstract base for snapshot workflows. It holds the snapshot consistency level and a setting,
 * read once from the appliance configuration at construction, that allows snapshots of incomplete
 * VMs. Snapshot names get hint tags from each VM's current state through the hypervisor
 * multiplexor. The partial and missing-disk tags are added only when incomplete VMs are allowed,
 * and the stale tag whenever the VM's manager is missing or disconnected. The class also persists
 * the workflow, registers its progress and refreshes a VM on the workflow's own manager, while
 * subclasses supply the VM IDs, names, retention, schedule and result data.
 */
package com.pelvemex.job.snapshot;

import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.persist.Updatable;
import com.pelvemex.platform.config.ApplianceManagerImpl;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.Log;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public abstract class BaseSnapshotWorkflow extends RestrictedWorkflow {

    // Appended to snapshot descriptions of VMs that have mislocated files
    public static final String PARTIAL_SNAPSHOT_DESC_HINT = "[Partial]";

    // Appended to snapshot descriptions of VMs whose support mode is missing disks
    public static final String MISSING_DISKS_DESC_HINT = "[Missing Disks]";

    // Appended to snapshot descriptions of VMs whose hypervisor manager is
    // missing or disconnected
    public static final String STALE_SNAPSHOT_DESC_HINT = "[Stale]";

    private static final long serialVersionUID = 1L;
    // Consistency level for the snapshot of this workflow defaults to crash-consistent
    protected SnapshotConsistency consistency = SnapshotConsistency.CRASH_CONSISTENT;
    public static final float STATE_FINISHED_PCT = 100.0F;

    private boolean allowSnapshotIncompleteVm = false;

    public void completed() {
        // Marks the workflow complete through the parent, then reports progress at 100 percent.
        super.completed();
        updateProgressPercent(STATE_FINISHED_PCT); //Success
    }

    public BaseSnapshotWorkflow() {
        // If reading the appliance setting throws, the field keeps its false default and
        // construction continues.
        try {
            allowSnapshotIncompleteVm = ApplianceManagerImpl.getInstance().getAllowSnapshotIncompleteVm();
        } catch (Exception ex) {
            logger.debug("getAllowSnapshotIncompleteVm() failed, allowSnapshotIncompleteVm = false");
        }
    }

    // Getter for workflow consistency for the snapshot
    public SnapshotConsistency getConsistency() {
        return consistency;
    }

    // Setter for workflow consistency
    public void setConsistency(SnapshotConsistency consistency) {
        this.consistency = consistency;
    }

    public abstract String vmNames();

    public boolean isVmConsistentSnapshot() {
        return (consistency != null && consistency == SnapshotConsistency.VM_CONSISTENT);
    }

    /**
     * Persists the workflow, assigns the persisted ID and registers its progress.
     */
    public void initialPersist() {
        initialPersist(true);
    }

    /**
     * Persists the workflow, assigns the persisted ID and registers its progress.
     */
    public void initialPersist(boolean verbose) {
        // The ID is assigned only when persist returns an object; progress is registered either
        // way.
        Updatable updatedObject = persist(verbose);
        if (updatedObject != null) {
            setId(updatedObject.getId());
        }
        getJobService().registerWorkflowProgress(this);
    }

    public String vmNamesFromIds(List<String> vmIds) {
        return SnapshotUtils.vmNamesFromIds(vmIds);
    }

    public boolean isAllowSnapshotIncompleteVm() {
        // A VM-consistent snapshot never allows incomplete VMs, whatever the appliance setting
        // says.
        if (SnapshotConsistency.VM_CONSISTENT.equals(getConsistency())) {
            return false;
        }
        return allowSnapshotIncompleteVm;
    }

    /**
     * Returns the name unchanged when the flag is false, so in that case no tag is added, not even
     * the stale tag. Otherwise it delegates to updateSnapshotNames with one-element lists.
     */
    public String updateSnapshotName(String vmId, String snapshotName, boolean allowSnapshotIncompleteVm) {
        if (!allowSnapshotIncompleteVm) {
            return snapshotName;
        }
        List<String> result = updateSnapshotNames(Collections.singletonList(vmId), Collections.singletonList(snapshotName), allowSnapshotIncompleteVm);
        assert CollectionUtils.isNotEmpty(result) : "result is empty.";
        return result.get(0);
    }

    /**
     * Builds one name per VM ID by position, so the two lists must be the same size. For a VM
     * found by UUID, the name is trimmed and each tag is appended only if it is not already
     * present, so running this again on a tagged name adds nothing. Example: name nightly, a VM
     * with mislocated files, a disconnected manager and the flag true gives nightly [Partial]
     * [Stale]. A VM that is not found keeps its name as given, even when that name is null.
     */
    public List<String> updateSnapshotNames(List<String> vmIds, List<String> snapshotNames, boolean allowSnapshotIncompleteVm) {
        assert (vmIds.size() == snapshotNames.size()) : "vmIds and snapshotNames have different size." +
                vmIds + ", " + snapshotNames;
        List<String> result = new ArrayList<>();
        for (int i = 0; i <vmIds.size(); i++) {
            String vmId = vmIds.get(i);
            VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(vmId);
            String newName = snapshotNames.get(i);
            if (vm != null) {
                // A null name becomes empty, so a result with only a tag, such as " [Stale]", is
                // possible.
                if (newName == null) {
                    newName = "";
                }
                newName = newName.trim();
                if (allowSnapshotIncompleteVm) {
                    // Mislocated files take precedence: a VM that has both mislocated files and
                    // the missing-disks support mode gets only the Partial tag.
                    if (CollectionUtils.isNotEmpty(vm.mislocatedFiles())) {
                        if (newName.indexOf(PARTIAL_SNAPSHOT_DESC_HINT) == -1) {
                            newName = newName + " " + PARTIAL_SNAPSHOT_DESC_HINT;
                        }
                    } else if (SupportMode.SUPPORT_MODE_MISSING_DISKS == vm.supportMode()) {
                        if (newName.indexOf(MISSING_DISKS_DESC_HINT) == -1) {
                            newName = newName + " " + MISSING_DISKS_DESC_HINT;
                        }
                    }
                }
                VirtualMachineManager vmm = WorkflowHelper.getHypervisorMultiplexor().getManagerForVM(vmId);
                // The stale check runs regardless of the incomplete-VM flag.
                if ((vmm == null || !vmm.isConnected()) && newName.indexOf(STALE_SNAPSHOT_DESC_HINT) == -1) {
                    newName = newName + " " + STALE_SNAPSHOT_DESC_HINT;
                }
            }
            result.add(newName);
        }
        return result;
    }

    /**
     * Refreshes one VM on the manager named by this workflow. It does nothing when the multiplexor
     * or the manager name is missing. Exceptions from the lookup or the refresh are logged, not
     * thrown, so callers cannot tell whether the refresh happened.
     */
    public void refreshWorkflowHypervisorVmManagerByInstanceUuid(String instanceUuid) {
        HypervisorMultiplexor wfVmMgr = getHypervisorMultiplexor();
        String wfVmMgrName = getVirtualMachineManagerName();

        if (wfVmMgr == null || StringUtils.isBlank(wfVmMgrName)) {
            logger.debug("Workflow VM Manager not found for " + jobType.name() + " task.");
            return;
        }
        String mgrNameLogStr = "'" + wfVmMgrName + "' with a display name of '" + wfVmMgr.displayName() + "' for VM '" + instanceUuid + "' during " + jobType
                .name() + " task";
        logger.debug("Refreshing VirtualMachineManager " + mgrNameLogStr + ", used to create the clone.");
        try {
            VirtualMachineManager vmMgr = wfVmMgr.getMangerByName(wfVmMgrName);
            // A name with no matching manager is skipped without any log entry.
            if (vmMgr != null) {
                vmMgr.refreshVm(instanceUuid, null);
                logger.debug("Completed refreshing vmm " + mgrNameLogStr + ".");
            }
        } catch (Exception e) {
            logger.error("Failed refreshing vmm " + mgrNameLogStr + ", reason: " + Log.backtrace(e));
        }
    }

    public abstract List<String> getVmIds();

    public abstract boolean isScheduled();

    public abstract long getReplicaRetentionMinutes();

    public abstract long getRetentionMinutes();

    public abstract String getUserName();

    public abstract List<String> getSnapshotNames();

    public abstract Map<String, List<String>> getScheduleNameMap();

    public abstract List<Tuple<SnapshotGlobalIdWrapper, String>> getSnapshotResultList();
}
