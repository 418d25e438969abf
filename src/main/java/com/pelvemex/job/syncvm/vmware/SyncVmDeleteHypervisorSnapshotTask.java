/*
 * Deletes one VMware snapshot from every reverted VM moref in a single deleteSnapshots call. The
 * VMware snapshot id comes from the snapshot inventory entry for the workflow's snapshot id. The
 * per-VM errors are folded into slot 0 so that one decision covers them all. After a system
 * restart a SnapshotNotFoundException is taken to mean the snapshot is already gone. Other errors
 * retry with a snapshot-specific delay, then fail once tryCount passes tryLimit.
 */
package com.pelvemex.job.syncvm.vmware;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.SnapshotNotFoundException;
import com.pelvemex.vm.VirtualMachineManager;
import com.vmware.vim25.NoPermission;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

@XStreamAlias("SyncVmDeleteHypervisorSnapshotTask")
public class SyncVmDeleteHypervisorSnapshotTask extends Task {
    private transient SyncVmWorkflow workflow;
    /**
     * Saved with the task and recomputed each run; it controls whether snapshot-not-found errors
     * are tolerated.
     */
    private boolean systemRestarted;

    public SyncVmDeleteHypervisorSnapshotTask() {
        tryLimit = Constants.getAsInt("pelvemex.workflow.clone.vc.op.retry.limit");
        tryDelay = Constants.getAsLong("pelvemex.workflow.clone.vc.op.retry.delay.in.ms");
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        this.workflow = (SyncVmWorkflow)context;

        String message = this.getClass().getSimpleName() + " starts.";
        logDebug(this, workflow.getId(), message);

        workflow.updateTaskStatus(this, message);
        this.systemRestarted = isSystemRestarted(workflow, true);

        // Get the list of VM ids for which to delete the snapshot
        List<String> revertedMors = workflow.getRevertedVmMors();
        // An empty or null list is reported through handleFailure before any hypervisor call is
        // made.
        if (CollectionUtils.isEmpty(revertedMors)) {
            String possibleError = "Reverted VM list is invalid";
            message = Log.log(Log.Message.WF_SYNC_VM_DELETE_HYPERVISOR_SNAPSHOT_ARGUMENT_INVALID, possibleError);
            logError(this, workflow.getId(), message);
            handleFailure(workflow, message);
        }
        logDebug(this, workflow.getId(), "revertedMors: " + revertedMors);

        // Get the VIM
        VirtualMachineManager vmm = workflow.getVirtualMachineManager(this, workflow.getvCenterName());

        // Get vmware snapshotId
        SnapshotAttributes snap = WorkflowHelper.getSnapshotInventoryImpl().getSnapshotAttributes(
                workflow.getSnapshotId());
        assert (snap != null) : "Failed to find snapshot for: " + workflow.getSnapshotId();

        // The VMware-side snapshot id, not the workflow's own snapshot id, is what deleteSnapshots
        // expects.
        String vmwareSnapshotId = snap.getVmSnapshotId();
        assert (StringUtils.isNotBlank(vmwareSnapshotId)) : "Failed to find VMware snapshot id in snapshot for: "
                + workflow.getSnapshotId();
        logDebug(this, workflow.getId(), "vmwareSnapshotId: " + vmwareSnapshotId);

        // Get VM name for log and status messages
        List<String> cloneNames = workflow.getCloneNames();
        assert (CollectionUtils.isNotEmpty(cloneNames) ) : "cloneNames is invalid.";
        // The first clone name is used only to label log and status messages.
        String vmName = cloneNames.get(0);
        logDebug(this, workflow.getId(), "vmName: " + vmName);

        // Call hypervisor and delete snapshot
        String[] vmMors = revertedMors.toArray(new String[0]);
        String[] snapIds = new String[vmMors.length]; // initialized to null.
        // The same snapshot id goes with every moref, paired by index in the deleteSnapshots call.
        Arrays.fill(snapIds, vmwareSnapshotId);

        CrashpointManagerImpl.getInstance().debugPoint(
                "com.pelvemex.job.syncvm.vmware.SyncVmDeleteHypervisorSnapshot.Before");
        context.updateTaskStatus(this, "vcenter starts: delete hypervisor snapshot");

        // One entry per moref, with null meaning that VM's snapshot was deleted; the assertions
        // below check this length.
        Throwable[] errors = vmm.deleteSnapshots(vmMors, snapIds);

        context.updateTaskStatus(this, "vcenter ends: delete hypervisor snapshot");
        CrashpointManagerImpl.getInstance().debugPoint(
                "com.pelvemex.job.syncvm.vmware.SyncVmDeleteHypervisorSnapshot" + ".After");

        assert (errors != null) : "errors is null.";
        assert (errors.length == vmMors.length) : "errors and vmMors length are different.";

        // Move the first error that must be handled into slot 0, so every moref is covered below.
        for (Throwable t : errors) {
            // Example after a restart with errors [SnapshotNotFound, null, NoPermission]: slot 0
            // starts as SnapshotNotFound, the null is skipped, and NoPermission replaces it.
            // Without a restart, the first non-null error stays in slot 0.
            if (t != null && (errors[0] == null
                    || (this.systemRestarted && errors[0] instanceof SnapshotNotFoundException))) {
                errors[0] = t;
            }
        }

        if (errors[0] != null) {
            // With slot 0 still holding SnapshotNotFound after the fold, no VM reported any other
            // kind of error, so the task finishes as success.
            if (this.systemRestarted && errors[0] instanceof SnapshotNotFoundException) {
                logDebug(this, workflow.getId(),
                        "Got SnapshotNotFoundException and systemRestart is true. Assume the VMware snapshot has been deleted.");
            } else {
                // The permission error is reported first, and execution then continues to the
                // retry check below.
                if (errors[0] instanceof NoPermission) {
                    NoPermission noPermissionError = (NoPermission) errors[0];
                    message = Log.log(Log.Message.WF_SYNC_VM_DELETE_HYPERVISOR_SNAPSHOT_PERMISSION,
                            noPermissionError.privilegeId);
                    logDebug(this, workflow.getId(), message);
                    handleFailure(workflow, message);
                }

                // Uses <=, so with tryLimit 3 tries 1 to 3 return RETRY and try 4 fails.
                if (tryCount <= tryLimit) {
                    // Replaces the constructor's delay with the snapshot timeout delay for the
                    // remaining retries of this instance.
                    tryDelay = Constants.getAsLong("pelvemex.workflow.snapshot.retry_delay_timeout_err");

                    logDebug(this, workflow.getId(), "Will retry DeleteHypervisorSnapshot task for VM: " + vmName);
                    message = Log.log(Log.Message.WF_TASK_RETRY, vmName, getClass().getSimpleName(), tryCount, tryLimit);
                    logDebug(this, workflow.getId(), message);
                    message = getClass().getSimpleName() + " will retry.";
                    workflow.updateTaskStatus(this, message);
                    outcome = TaskOutcome.RETRY;
                    return;
                }

                Log.log(Log.Message.WF_TASK_RETRY_REACH_LIMIT, vmName, getClass().getSimpleName(), tryCount, tryLimit);
                logError(this, workflow.getId(),
                        "error deleting hypervisor snapshot for vm:" + vmName + ":" + Log.backtrace(errors[0]));

                // Uses the error message when it is not blank and falls back to toString.
                String reasonMessage = StringUtils.isNotBlank(errors[0].getMessage()) ? errors[0].getMessage()
                        : errors[0].toString();
                message = Log.log(Log.Message.WF_SYNC_VM_DELETE_HYPERVISOR_SNAPSHOT_FAILED, reasonMessage);
                logDebug(this, workflow.getId(), message);
                handleFailure(workflow, message);
            }
        }

        // Clear previous exceptions before success:
        message = this.getClass().getSimpleName() + " completed.";
        logDebug(this, workflow.getId(), message);
        setLastKnownException(null);
        workflow.updateTaskStatus(this, message);
        outcome = TaskOutcome.FINISHED_OK;
    }
}
