/*
 * Powers back on the VMs whose saved setting says this workflow powered them off. Each setting
 * from the workflow is resolved to a VirtualMachineManager by its vCenter name, and then to a VM
 * by its saved managed object reference. Only flagged VMs that are not already on are powered on.
 * Failures to find a manager, find a VM, or power it on are collected, and any failure is reported
 * through handleFailure; otherwise the task finishes OK.
 */
package com.pelvemex.job.syncvm.vmware;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.syncvm.vmware.model.SyncVmSavedVmSetting;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * When all done with the sync tasks successfully, power on all the VMs that
 * were powered off by us.
 */
@XStreamAlias("SyncVmPowerOnTask")
public class SyncVmPowerOnTask extends Task {
    /**
     * The workflow is transient and is reassigned from the context on each execImpl call.
     */
    private transient SyncVmWorkflow workflow;

    public SyncVmPowerOnTask() {
        tryLimit = Constants.getAsInt("pelvemex.workflow.clone.vc.op.retry.limit");
        tryDelay = Constants.getAsLong("pelvemex.workflow.clone.vc.op.retry.delay.in.ms");
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        workflow = (SyncVmWorkflow) context;

        String message = getClass().getSimpleName() + " starts.";
        logDebug(this, workflow.getId(), message);

        workflow.updateTaskStatus(this, message);
        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.vmware.SyncVmPowerOnTask.Before");

        // Power on all the VMs that were powered off by us.
        List<String> failedVms = new ArrayList<String>();

        // This list holds every VM the power-off task could refresh, including skipped and
        // already-off ones. Only those with poweredOffByPelvemex set are powered on.
        List<SyncVmSavedVmSetting> savedVmSettings = workflow.getSavedVmSettings();
        // A null or empty list skips the loop, and the task finishes OK.
        if (CollectionUtils.isNotEmpty(savedVmSettings)) {
            for (SyncVmSavedVmSetting vmSetting : savedVmSettings) {
                logDebug(this, workflow.getId(), vmSetting.toString());
                // These asserts run only when assertions are enabled.
                assert StringUtils.isNotBlank(vmSetting.getvCenterName()) : "Invalid vCenterName from SyncVmSavedVmSetting: "
                        + vmSetting.getvCenterName();
                assert StringUtils.isNotBlank(vmSetting.getName()) : "VM name from SyncVmSavedVmSetting is invalid: "
                        + vmSetting.getName();
                assert StringUtils.isNotBlank(vmSetting.getInstanceUuid()) : "Instance UUID from SyncVmSavedVmSetting is invalid: "
                        + vmSetting.getInstanceUuid();

                // We need to use the VMM for the VM.

                VirtualMachineManager vmm = this.workflow.getVirtualMachineManager(this,
                                                                                   vmSetting.getvCenterName());
                // The manager lookup happens before the flag is checked, so a missing manager
                // counts as a failure even for a VM this task would not power on.
                if (vmm == null) {
                    logDebug(this, workflow.getId(), "Failed to power on VM: " + vmSetting.getName() + ", "
                            + vmSetting.getInstanceUuid());
                    failedVms.add(vmSetting.getName() + ":" + vmSetting.getInstanceUuid());
                    continue;
                }

                logDebug(this, workflow.getId(), "vmm manager: " + vmm.managerName() + ", " + vmm.getClass());
                // The VM is refreshed by its saved managed object reference with a null first
                // argument. This happens for every setting, but the result is used only for
                // flagged VMs.
                VirtualMachine vm = vmm.refreshVm(null, vmSetting.getMor());

                if (vmSetting.isPoweredOffByPelvemex()) {

                    // A flagged VM that can no longer be found is recorded as a failure by its
                    // saved name and instance UUID.
                    if (vm == null) {
                        // TODO: add code to scan all powered off vms to find
                        // this UUID in case of vCenter clone a VM
                        logDebug(this, workflow.getId(), "Failed to find VM for " + vmSetting.getName() + ":"
                                + vmSetting.getInstanceUuid());
                        failedVms.add(vmSetting.getName() + ":" + vmSetting.getInstanceUuid());
                        continue;
                    }

                    // The comparison ignores case, and an already-on VM counts as success.
                    if ("poweredOn".equalsIgnoreCase(vm.powerState())) {
                        // already powered on
                        continue;
                    }

                    try {
                        // Power-on failures are recorded as "name:uuid" of the refreshed VM.
                        vm.powerOn();
                    } catch (Exception ex) {
                        logDebug(this, workflow.getId(), Log.backtrace(ex));
                        logDebug(this, workflow.getId(), "Failed to power on VM: " + vm.name() + ", " + vm.uuid());
                        // TODO: check if the VM still powered on.
                        failedVms.add(vm.name() + ":" + vm.uuid());
                    }
                }
            }
        }

        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.vmware.SyncVmPowerOnTask.After");

        if (CollectionUtils.isNotEmpty(failedVms)) {
            message = Log.log(Log.Message.WF_SYNC_VM_POWER_ON_FAILED, new Object[]
                    { failedVms });
            logDebug(this, workflow.getId(), message);
            handleFailure(workflow, message);
        } else {
            message = getClass().getSimpleName() + " completed.";
            logDebug(this, workflow.getId(), message);
            workflow.updateTaskStatus(this, message);
            // Any exception recorded on the task is cleared on success.
            setLastKnownException(null);
            outcome = TaskOutcome.FINISHED_OK;
        }
    }
}
