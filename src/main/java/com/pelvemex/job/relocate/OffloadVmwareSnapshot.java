/*
 * Creates one VMware snapshot of the relocated VM as a retryable workflow task. execImpl checks
 * for cancellation and a named crashpoint, finds the VM's manager and asks it to snapshot that
 * single VM. On success it records the VM instance UUID and the new snapshot ID in the workflow's
 * data map and on the workflow. A NoPermission error fails the task at once; any other error
 * returns RETRY until tryCount reaches tryLimit, then fails.
 */
package com.pelvemex.job.relocate;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.TaskExceptionWithExternalKey;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.vmware.VCenterNoPermissionHelper;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.vmware.vim25.NoPermission;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Create a VMware snapshot for the VM being offloaded.
 */
@XStreamAlias("OffloadVmwareSnapshot")
public class OffloadVmwareSnapshot extends Task {
    private static Logger logger = Logger.getLogger("workflow");

    public static final String BEFORE_DELAY_POINT =
            "com.pelvemex.job.relocate.OffloadVmwareSnapshot.before.delaypoint";
    public static final String OFFLOAD_VMWARE_SNAPSHOT_EXCEPTION =
            "com.pelvemex.job.relocate.OffloadVmwareSnapshot";

    /**
     * Only the retry limit is set from configuration here; tryDelay is not touched.
     */
    public OffloadVmwareSnapshot() {
        super();

        tryLimit = Constants.getWorkflowCloneVcOpRetryLimit();
        logger.debug("Retry limit: " + tryLimit);
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        RelocateVmOffloadWorkflow workflow = (RelocateVmOffloadWorkflow) context;

        String message = this.getClass().getSimpleName() + " starts.";
        workflow.updateTaskStatus(this, message);
        logDebug(this, workflow.getId(), message);

        if (workflow.isCancelled()) {
            workflowCancelled(workflow);
            return;
        }

        // An exception raised at this named crashpoint is routed to the workflow's failure
        // handling as an internal error.
        try {
            WorkflowHelper.getCrashpointManager()
                    .exceptionPoint(OFFLOAD_VMWARE_SNAPSHOT_EXCEPTION);
        } catch (Exception e) {
            String errorId = Log.Message.RELOCATE_VM_FAILED.getIdentifier();
            String errorSummary = Log.log(Log.Message.WF_SNAP_FAIL_IPC_TIMEOUT_MAN,
                    workflow.getVmName());
            String errorDetail = Log.log(Log.Message.RELOCATE_VM_FAILED, workflow.getVmName(),
                    workflow.getVmInstanceUuid(), workflow.getDestination(), errorSummary);

            workflow.handleFailure(this, errorId, errorSummary, errorDetail,
                    TaskExceptionWithExternalKey.Type.INTERNAL_ERROR, null);
        }

        java.util.Map<Integer, Object> dataMap = context.getDataMap();
        String vmInstanceUuid = workflow.getVmInstanceUuid();
        VirtualMachineManager vmm = workflow.getHypervisorMultiplexor().getManagerForVM(vmInstanceUuid);
        if (vmm == null) {
            String errorId = Log.Message.RELOCATE_VM_RESOURCE_NOT_FOUND_ERROR.getIdentifier();
            String errorSummary = "Failed to find manager for  " + workflow.getManagerName();
            String errorDetail = Log.log(Log.Message.RELOCATE_VM_RESOURCE_NOT_FOUND_ERROR,
                    workflow.getVmName(), workflow.getVmInstanceUuid(), workflow.getDestination());

            workflow.handleFailure(this, errorId, errorSummary, errorDetail,
                    TaskExceptionWithExternalKey.Type.RESOURCE_NOT_FOUND, null);
        }

        // one VM, one snapshot
        String vmIds[] = new String[] {vmInstanceUuid};
        // The three arrays line up by index, one entry per VM. This slot starts as null and is
        // read back after createSnapshots as the created snapshot's ID.
        String vmSnapshotIds[] = new String[] {null};

        context.updateTaskStatus(this, "vcenter starts: create snapshot");
        // snapshot signature derived from the workflow creation time
        String snapshotSignature = String.valueOf(context.getCreateTime().getTime());
        // errors[0] holds the failure for the single VM; success is detected when it is not a
        // Throwable, such as null. The signature passed is the workflow creation time in
        // milliseconds as decimal text.
        Throwable[] errors = vmm.createSnapshots(vmIds, vmSnapshotIds, snapshotSignature);
        context.updateTaskStatus(this, "vcenter ends: create snapshot");

        NoPermission noPermissionError = null;
        if (!Throwable.class.isInstance(errors[0])) {
            dataMap.put(101, vmInstanceUuid);
            dataMap.put(110, vmSnapshotIds[0]);
            workflow.setVmwareSnaphotId(vmSnapshotIds[0]);
            outcome = TaskOutcome.FINISHED_OK;
        } else {
            String vmName = vmInstanceUuid;
            VirtualMachine vm = vmm.virtualMachineByUuid(vmInstanceUuid);
            if (vm != null) {
                vmName = vm.name();
            }

            logger.debug("error creating snapshot:" + Log.backtrace(errors[0]));

            if (NoPermission.class.isInstance(errors[0])) {
                noPermissionError = (NoPermission) errors[0];
            }

            // If error is no permission, fail workflow immediately.
            // Otherwise, retry.
            if (noPermissionError == null) {
                // Example with tryLimit 3: tryCount 2 returns RETRY, while tryCount 3 logs the
                // limit message and falls through to failure.
                if (tryCount < tryLimit) {
                    Log.log(Log.Message.WF_TASK_RETRY, vmName, this.getClass().getSimpleName(),
                            tryCount, tryLimit);
                    outcome = TaskOutcome.RETRY;
                    return;
                }

                Log.log(Log.Message.WF_TASK_RETRY_REACH_LIMIT, vmName,
                        this.getClass().getSimpleName(), tryCount, tryLimit);
            }

            // Only the exception's class name goes into the failure message; the full backtrace
            // was logged at debug level above.
            String reasonMessage = errors[0].getClass().getSimpleName();

            if (noPermissionError != null) {
                VCenterNoPermissionHelper.logNoPermissionError("create VM-Consistent snapshot",
                        vmName, noPermissionError.privilegeId);
            }

            Log.log(Log.Message.WF_SNAP_FAIL_CREATE_HYPERV_SNAP_MAN, vmName, reasonMessage);
            outcome = TaskOutcome.FINISHED_FAILED;
        }
    }
}
