/*
 * Powers off every target VM of the sync workflow and fails the task if any VM could not be
 * powered off. Each VM is refreshed by instance UUID before powerOff is called. A VM that cannot
 * be refreshed or powered off is added to a failure list, and the loop continues with the
 * remaining VMs. After the loop, a non-empty list produces a logged message, a TaskException, and
 * FINISHED_FAILED. Otherwise the task finishes FINISHED_OK.
 */
package com.pelvemex.job.syncvm.hyperv;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.job.TaskException;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.VirtualMachine;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

@XStreamAlias("HyperVSyncVmPowerOffTask")
public class HyperVSyncVmPowerOffTask extends Task {

    private transient HyperVSyncVmWorkflow workflow;

    /**
     * The constructor reads the retry limit and delay from the clone operation constants.
     */
    public HyperVSyncVmPowerOffTask() {
        tryLimit = Constants.getAsInt("pelvemex.workflow.clone.vc.op.retry.limit");
        tryDelay = Constants.getAsLong("pelvemex.workflow.clone.vc.op.retry.delay.in.ms");
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        workflow = (HyperVSyncVmWorkflow) context;

        String message = this.getClass().getSimpleName() + " starts.";
        logDebug(this, workflow.getId(), message);
        workflow.updateTaskStatus(this, message);

        List<String> instanceUuids = workflow.getTargetVmIds();
        // This check runs only when assertions are enabled.
        assert CollectionUtils.isNotEmpty(instanceUuids) : "vmIds is null or empty";

        // Crashpoint hooks run before and after the power-off loop.
        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.hyperv.SyncVmPowerOffTask.Before");

        List<String> failedPoweredOffVms = new ArrayList<>();
        for (String instanceUuid : instanceUuids) {
            VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().refreshVm(instanceUuid);
            // A VM that cannot be refreshed is recorded by its UUID only, because no name is
            // available.
            if (vm == null) {
                logError(this, workflow.getId(), "Failed to refresh virtual machine by instance UUID: " + instanceUuid);
                failedPoweredOffVms.add(instanceUuid);
                continue;
            }
            try {
                vm.powerOff();
            } catch (Exception ex) {
                logger.debug(Log.backtrace(ex));
                logger.debug("Failed to power off VM: " + vm.name() + ", " + vm.uuid());
                failedPoweredOffVms.add(vm.name() + ":" + vm.uuid());
            }
        }
        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.hyperv.SyncVmPowerOffTask.After");

        // One failure is enough to fail the whole task. The stored exception lists every failed
        // VM.
        if (CollectionUtils.isNotEmpty(failedPoweredOffVms)) {
            message = Log.log(Log.Message.WF_SYNC_VM_POWER_OFF_FAILED, new Object[]{failedPoweredOffVms});
            logDebug(this, workflow.getId(), message);
            workflow.updateTaskStatus(this, message);
            setLastKnownException(new TaskException(message));
            outcome = TaskOutcome.FINISHED_FAILED;
        } else {
            message = this.getClass().getSimpleName() + " completed.";
            logDebug(this, workflow.getId(), message);
            workflow.updateTaskStatus(this, message);
            outcome = TaskOutcome.FINISHED_OK;
        }
    }
}
