/*
 * Unregisters the workflow's imported VMs from their vCenter inventory, retrying only the ones
 * that failed before. The targets are the workflow's failed-removal list when it is non-empty;
 * otherwise they are all imported VM references. Each target is refreshed through the manager for
 * the workflow's vCenter name and then removed. After a system restart, a missing VM or a NotFound
 * error counts as already removed. The failed list is written back to the workflow, and the
 * outcome is RETRY while tries remain, a handleFailure call after the limit, or FINISHED_OK.
 */
package com.pelvemex.job.syncvm.vmware;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.vmware.vim25.NotFound;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

@XStreamAlias("SyncVmRemoveFromVcenterTask")
public class SyncVmRemoveFromVcenterTask extends Task {

    private transient SyncVmWorkflow workflow;
    /**
     * This field is not transient, so it is serialized with the task, but it is recomputed at the
     * start of each run.
     */
    private boolean systemRestarted;

    public SyncVmRemoveFromVcenterTask() {
        systemRestarted = false;
        tryLimit = Constants.getAsInt("pelvemex.workflow.clone.vc.op.retry.limit");
        tryDelay = Constants.getAsLong("pelvemex.workflow.clone.vc.op.retry.delay.in.ms");
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        workflow = (SyncVmWorkflow) context;

        String message = getClass().getSimpleName() + " starts.";
        logDebug(this, workflow.getId(), message);
        workflow.updateTaskStatus(this, message);

        // This value is computed before any VM is touched, and it decides whether a missing VM
        // counts as a failure.
        systemRestarted = isSystemRestarted(workflow, true);

        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.vmware.SyncVmRemoveFromVcenterTask.Before");

        // Target the VMs that failed to be removed on a previous try; if there
        // are none, target all the imported VM MORs from the workflow.

        List<String> importedMors = workflow.getImportedVmMors();
        assert (importedMors != null) : "importedMors is invalid.";

        List<String> targetedVmMors = new ArrayList<String>();
        List<String> failedVmMors = new ArrayList<String>();

        // Retries narrow the work: if 1 of 3 imported VMs failed, the next run targets only that
        // one.
        if (CollectionUtils.isNotEmpty(workflow.getFailedRemovedVmMORs())) {
            targetedVmMors.addAll(workflow.getFailedRemovedVmMORs());
        } else {
            targetedVmMors.addAll(importedMors);
        }

        logDebug(this, workflow.getId(), "targetedVmMors: " + targetedVmMors);

        // unregister these VMs from the inventory of their VMM.
        VirtualMachineManager vmm = workflow.getVirtualMachineManager(this, workflow.getvCenterName());
        if (vmm == null) {
            message = "Failed to find VMM for: " + workflow.getvCenterName();
            logError(this, workflow.getId(), message);
            handleFailure(workflow, message);
        }

        for (String vmMOR : targetedVmMors) {

            // VMs are looked up by managed object reference with a null first argument.
            VirtualMachine vm = vmm.refreshVm(null, vmMOR);
            if (vm == null) {
                // Without a restart a missing VM is a failure; after a restart it is skipped as
                // already removed.
                if (!systemRestarted) {
                    failedVmMors.add(vmMOR);
                }
                continue;
            }

            try {
                vm.removeFromInventory();
            } catch (Exception ex) {
                logDebug(this, workflow.getId(), Log.backtrace(ex));
                // NotFound is tolerated only after a restart; any other exception, or NotFound
                // without a restart, marks the VM failed.
                if (systemRestarted && NotFound.class.isInstance(ex)) {
                    continue;
                }
                failedVmMors.add(vmMOR);
            }
        }

        logDebug(this, workflow.getId(), "failedVmInstanceUuids: " + failedVmMors);

        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.vmware.SyncVmRemoveFromVcenterTask.After");

        // The list is stored even when empty, so a later run falls back to targeting all imported
        // VMs.
        workflow.setFailedRemovedVmMORs(failedVmMors);

        if (CollectionUtils.isNotEmpty(failedVmMors)) {

            // tryCount and tryLimit are inherited Task fields. With tryLimit 3, tryCount 2 yields
            // RETRY, while tryCount 3 goes to handleFailure.
            if (tryCount < tryLimit) {
                message = Log.log(Log.Message.WF_TASK_RETRY_SUMMARY, new Object[]
                        { getClass().getSimpleName(), tryCount, tryLimit });
                logDebug(this, workflow.getId(), message);
                // RETRY returns early, so the task status is not marked completed.
                outcome = TaskOutcome.RETRY;
                return;
            } else {
                message = Log.log(Log.Message.WF_TASK_RETRY_REACH_LIMIT_SUMMARY, new Object[]
                        { getClass().getSimpleName(), tryCount, tryLimit });
                logDebug(this, workflow.getId(), message);
                message = getClass().getSimpleName() + " has failed. Failed vm: " + failedVmMors;
                logDebug(this, workflow.getId(), message);
                handleFailure(workflow, message);
            }
        } else {
            logDebug(this, workflow.getId(), "successfully unregister vms: " + targetedVmMors.toString());

            message = getClass().getSimpleName() + " completed.";
            logDebug(this, workflow.getId(), message);
            workflow.updateTaskStatus(this, message);

            // Any exception recorded on the task is cleared before it is marked finished.
            setLastKnownException(null);
            outcome = TaskOutcome.FINISHED_OK;
        }
    }

}
