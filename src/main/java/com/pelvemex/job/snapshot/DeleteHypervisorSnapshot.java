/*
 * Deletes one hypervisor snapshot of a single VM as a workflow task that can retry. execImpl reads
 * the VM id and snapshot id from the workflow data map, looks up the VM's manager through the
 * hypervisor multiplexor, and calls deleteSnapshots with one-element arrays. A missing manager or
 * a returned error sets outcome to RETRY with the error delay while tryCount is at most tryLimit.
 * Past the limit the task ends FINISHED_FAILED; the missing-manager path also throws
 * TaskException. A null snapshot id finishes OK at once.
 */
package com.pelvemex.job.snapshot;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.TaskException;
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

/*
 * delete hypervisor snapshot for a single VM based on a VM UUID (and a snapshot id)
 */

@XStreamAlias(value = "DeleteHypervisorSnapshot")
public class DeleteHypervisorSnapshot extends Task {

    private static Logger logger = Logger.getLogger("workflow");

    /**
     * Retry limit and first delay come from Constants; both failure paths below overwrite tryDelay
     * with the error delay.
     */
    public DeleteHypervisorSnapshot() {
        tryLimit = Constants
                .getAsInt("pelvemex.workflow.snapshot.del_hyp_snapshot.retry_count");
        tryDelay = Constants
                .getAsLong("pelvemex.workflow.snapshot.del_hyp_snapshot.retry_delay_timeout");
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        context.updateTaskStatus(this, "starts");
        Map<Integer, Object> dataMap = context.getDataMap();

        String uuid = (String) dataMap.get(101);
        String snapId = (String) dataMap.get(110);
        // Without a snapshot id there is nothing to delete, so the task succeeds without
        // contacting any manager.
        if (null == snapId) {
            logger.debug("snapshot id is null, nothing to do");
            outcome = TaskOutcome.FINISHED_OK;
            return;
        }
        // The name is only used in log messages, so a failed VM lookup just leaves the uuid in its
        // place.
        String vmName = uuid; // use uuid for error msg in case vm can't be found
        final VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(uuid);
        if (null != vm) {
            vmName = vm.name();
        }

        VirtualMachineManager vmm = WorkflowHelper.getHypervisorMultiplexor().getManagerForVM(uuid);
        if (null == vmm) {
            // Strict comparison: with tryLimit 3, a tryCount of 3 still retries and only a
            // tryCount of 4 fails.
            if (tryCount > tryLimit) {
                outcome = TaskOutcome.FINISHED_FAILED;
                String errMsg = String.format("Failed to delete hypervisor snapshot for VM '%s'. "
                        + "Unable to find a registered VM manager using VM ID '%s' after %d tries.",
                        vmName, uuid, tryCount);
                logger.error(errMsg);
                Log.log(Log.Message.WF_SNAP_FAIL_DEL_HYPERV_SNAP_NO_VMM_MGR, new Object[] {vmName});
                // Unlike the delete-error path below, this path also throws after setting the
                // outcome.
                throw new TaskException(errMsg);
            }

            // refresh the hypervisor VM manager and try again
            if (context instanceof BaseSnapshotWorkflow) {
                ((BaseSnapshotWorkflow) context).refreshWorkflowHypervisorVmManagerByInstanceUuid(uuid);
            }

            // This assignment stays in the field, so later tries also wait the error delay.
            tryDelay = Constants
                    .getAsLong("pelvemex.workflow.snapshot.retry_delay_timeout_err");
            logger.debug("Will retry DeleteHypervisorSnapshot task for VM: " + uuid);
            Log.log(Log.Message.WF_TASK_RETRY, uuid, getClass()
                    .getSimpleName(), tryCount, tryLimit);
            outcome = TaskOutcome.RETRY;
            return;

        }
        // One-element arrays, so errors[0] is the result for this VM and a null entry means the
        // delete succeeded.
        String[] ids = { uuid };
        String[] snapIds = { snapId };
        context.updateTaskStatus(this, "vcenter starts: delete snapshot");
        Throwable[] errors = vmm.deleteSnapshots(ids, snapIds);
        context.updateTaskStatus(this, "vcenter ends: delete snapshot");
        if (null != errors[0]) {
            // The missing privilege is logged on every failing try, before the retry decision.
            if (errors[0] instanceof NoPermission) {
                NoPermission noPermissionError = (NoPermission)errors[0];
                VCenterNoPermissionHelper.logNoPermissionError("remove VM-Consistent snapshot", noPermissionError.privilegeId);
            }

            // Past the limit the failure is logged and returned as FINISHED_FAILED without
            // throwing.
            if (tryCount > tryLimit) {
                String reasonMessage = errors[0].getClass().getSimpleName();
                Log.log(Log.Message.WF_DEL_HYPERVISOR_SS_FAILED_FOR_VM_CONSISTENT_CLONE_WORKFLOW,
                        vmName, reasonMessage);
                logger.error("error deleting hypervisor snapshot for vm:"
                        + vmName + ":" + Log.backtrace(errors[0]));
                Log.log(Log.Message.WF_TASK_RETRY_REACH_LIMIT, vmName,
                        getClass().getSimpleName(), tryCount, tryLimit);
                outcome = TaskOutcome.FINISHED_FAILED;
                return;
            }
            tryDelay = Constants
                    .getAsLong("pelvemex.workflow.snapshot.retry_delay_timeout_err");
            logger.debug("Will retry DeleteHypervisorSnapshot task for VM: "
                    + vmName);
            Log.log(Log.Message.WF_TASK_RETRY, vmName, getClass()
                    .getSimpleName(), tryCount, tryLimit);
            outcome = TaskOutcome.RETRY;
            return;
        }
        outcome = TaskOutcome.FINISHED_OK;
    }
}
