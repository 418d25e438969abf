/*
 * Creates or deletes one snapshot of the VM held by a Hyper-V relocate workflow through the
 * hypervisor manager for that VM. On success it stores the VM UUID and snapshot ID in the
 * workflow's data map and marks the task FINISHED_OK; any error from the manager marks it
 * FINISHED_FAILED.
 */
package com.pelvemex.job.relocate;

import com.pelvemex.job.TaskExceptionWithExternalKey;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.util.Log;
import com.pelvemex.vm.VirtualMachineManager;

import java.util.Map;

/**
 * Create or delete a snapshot for HyperV based VM
 *
 */
public class HyperVCreateDeleteSnapshotTask extends Task {
    // operation = true "create", "false" "delete"
    private boolean operation;

    /**
     * Debug point names: the workflow passes the first to the crashpoint manager before queuing
     * the create task, and the second when it handles that task's result.
     */
    public static final String BEFORE_DELAY_POINT =
            "com.pelvemex.job.relocate.HyperVCreateDeleteSnapshotTask.before.delaypoint";

    public static final String AFTER_DELAY_POINT =
            "com.pelvemex.job.relocate.HyperVCreateDeleteSnapshotTask.after.delaypoint";

    /**
     * True builds a create task and false a delete task; the workflow builds it with true first
     * and with false after relocation.
     */
    HyperVCreateDeleteSnapshotTask(boolean trueMeansCreate) {
        this.operation = trueMeansCreate;
    }

    /**
     * The context is cast to HyperVRelocateVmOffloadWorkflow, so any other workflow type causes a
     * ClassCastException. A cancelled workflow returns before any hypervisor call.
     */
    @Override
    protected void execImpl(Workflow context) throws Exception {
        HyperVRelocateVmOffloadWorkflow workflow = (HyperVRelocateVmOffloadWorkflow) context;

        String message = this.getClass().getSimpleName() + " starts.";
        workflow.updateTaskStatus(this, message);
        logDebug(this, workflow.getId(), message);

        if (workflow.isCancelled()) {
            workflowCancelled(workflow);
            return;
        }

        Map<Integer, Object> dataMap = context.getDataMap();
        String vmInstanceUuid = workflow.getVmInstanceUuid();
        VirtualMachineManager vmm = workflow.getHypervisorMultiplexor().getManagerForVM(vmInstanceUuid);

        if (vmm == null) {
            final String errorId = Log.Message.RELOCATE_VM_RESOURCE_NOT_FOUND_ERROR.getIdentifier();
            final String errorSummary = "Failed to find manager for VMID: " + workflow.getVmInstanceUuid();
            final String errorDetail = Log.log(Log.Message.RELOCATE_VM_RESOURCE_NOT_FOUND_ERROR,
                    workflow.getVmName(), workflow.getVmInstanceUuid(), workflow.getDestination());

            workflow.handleFailure(this, errorId, errorSummary, errorDetail,
                    TaskExceptionWithExternalKey.Type.RESOURCE_NOT_FOUND, null);
        }

        // The manager calls take parallel arrays, so one VM is wrapped as a one-element array, and
        // snapIds gives the slot the create call fills with the snapshot ID.
        final String[] ids = new String[] { vmInstanceUuid };
        final String[] snapIds = new String[1];
        final Throwable[] errors;

        if (operation == true) {
            workflow.updateTaskStatus(this, "Hyper-V starts: create snapshot");

            // The workflow's creation time in milliseconds, as a decimal string, is the signature,
            // so every create run of the same workflow uses the same signature.
            final String snapshotSignature = String.valueOf(workflow.getCreateTime().getTime());

            errors = vmm.createSnapshots(ids, snapIds, snapshotSignature);

            workflow.updateTaskStatus(this, "Hyper-V ends: create snapshot");
        } else {
            workflow.updateTaskStatus(this, "Hyper-V starts: delete snapshot");

            errors = vmm.deleteSnapshots(ids, snapIds);

            workflow.updateTaskStatus(this, "Hyper-V ends: delete snapshot");
        }

        // A null error array means success. Otherwise only the first error's backtrace is logged.
        // The data map entries are written after delete as well as after create.
        if (errors == null) {
            // Workflow data map keys for the VM instance UUID and the snapshot ID
            dataMap.put(101, vmInstanceUuid);
            dataMap.put(110, snapIds[0]);
            this.outcome = TaskOutcome.FINISHED_OK;
        } else {
            logger.debug("Error creating snapshot for VMID: " + workflow.getVmPelvemexUuid() +
                    ", details: " + Log.backtrace(errors[0]));
            this.outcome = TaskOutcome.FINISHED_FAILED;
        }
    }
}
