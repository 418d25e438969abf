/*
 * Applies a named customization spec to cloned VMs through the manager named in the clone
 * destination parameters. It records which VMs are done so that retries only touch the rest. VM
 * ids come from data map key 222 and the spec name from key 226, and customized ids build up in a
 * list under key 225 that persists across runs. Only a TaskInProgress error leads to a retry;
 * other failures are reported with the failed VM names and reasons and end the task as failed.
 */
package com.pelvemex.job.snapshot;

import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.util.vmware.VCenterNoPermissionHelper;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.vmware.vim25.CustomizationPending;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.TaskInProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CustomizeClone extends Task {
    private static Logger logger = Logger.getLogger("workflow");

    public CustomizeClone()  {
        // Uses the same shared clone vCenter-operation retry limit as the snapshot task.
        this.tryLimit = Constants.getWorkflowCloneVcOpRetryLimit();
        logger.debug("Retry limit: "+this.tryLimit);
    }

    @Override
    protected void execImpl(final Workflow context) throws Exception {
        context.updateTaskStatus(this, "starts");
        Map<Integer, Object> dataMap = context.getDataMap();
        String vmUUID = (String)dataMap.get(101);
        CloneDestParam destParam = (CloneDestParam)dataMap.get(235);
        assert (destParam != null) : "destParam should not be null during customizaClone task";
        VirtualMachineManager vmm = WorkflowHelper.getHypervisorMultiplexor()
                .getMangerByName(destParam.getVmmName());
        // Unlike the snapshot task, this path throws nothing; the task ends failed with only a
        // debug log, and vmUUID is read only for that message.
        if (vmm == null) {
        	logger.debug("Unable to get manager for uuid:" + vmUUID);
            outcome = TaskOutcome.FINISHED_FAILED;
            return;
        }
        List<String> uuids = (List<String>) dataMap.get(222);
        List<String> customizedUuids = (List<String>) dataMap.get(225);
        if (customizedUuids == null) {
            customizedUuids = new ArrayList<String>();
            // The list is put into the map on the first run, so the additions below persist for
            // later tries.
            dataMap.put(225, customizedUuids);
        }
        List<String> targetIds = new ArrayList<String>();
        for (String vmId : uuids) {
            // VMs customized by an earlier try are skipped.
            if (customizedUuids.contains(vmId))
                continue;
            targetIds.add(vmId);
        }
        String[] vmIds = targetIds.toArray(new String[0]);
        String specName = (String) dataMap.get(226);
        context.updateTaskStatus(this, "vcenter starts: customize clone");
        // The error array is read by position, so entry i belongs to vmIds[i], which is built from
        // the same target list.
        Throwable errors[] = vmm.cutomizeClones(specName, targetIds.toArray(new String[0]));
        context.updateTaskStatus(this, "vcenter ends: customize clone");
        List<String> failedClones = new ArrayList<String>();
        List<String> failedReasons = new ArrayList<String>();

        NoPermission noPermissionError = null;
        boolean hasTaskInProgressError = false;
        for(int i = 0; i < errors.length; i++) {
            if (errors[i] != null) {
                // On a later try, with tryCount above 1, a CustomizationPending error is counted
                // as customized instead of failed.
                if(CustomizationPending.class.isInstance(errors[i]) && tryCount > 1) {
                    customizedUuids.add(vmIds[i]);
                }
                else {
                    // The cached VM is refreshed before its name is read for the report.
                    WorkflowHelper.getHypervisorMultiplexor().refreshVm(vmIds[i]);
                    String vmName = vmIds[i];
                    VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(vmIds[i]);
                    if (vm != null && vm.name() != null) {
                        vmName = vm.name();
                    }
                    failedClones.add(vmName);
                    // Only the first permission error is kept and logged in detail.
                    if(NoPermission.class.isInstance(errors[i]) && noPermissionError == null) {
                        noPermissionError = (NoPermission)errors[i];
                        VCenterNoPermissionHelper.logDebugNoPermissionError("customize VM",
                        	noPermissionError.privilegeId, vmName);
                    }
                    // A TaskInProgress error on any VM makes the whole task retry while tries
                    // remain.
                    if (TaskInProgress.class.isInstance(errors[i])) {
                        hasTaskInProgressError = true;
                        Log.log(Log.Message.WF_TASK_RETRY, vmName, getClass().getSimpleName(), tryCount, tryLimit);
                    }
                    if (!failedReasons.contains(errors[i].getClass().getSimpleName())) {
                        failedReasons.add(errors[i].getClass().getSimpleName());
                    }
                    failedReasons.add(" clone customization failed but your cloned VM might already be created.");
                    logger.error("Unable to customize clone "+vmName+":"+Log.backtrace(errors[i]));
                }
            }
            else {
                // A null entry means the VM was customized.
                customizedUuids.add(vmIds[i]);
            }
        }
        if(hasTaskInProgressError) {
            // Failed VMs are not added to the customized list, so a retry attempts them again;
            // once the limit is reached, control falls through to the failure report.
            if (tryCount < tryLimit) {
                Log.log(Log.Message.WF_TASK_RETRY_SUMMARY, getClass().getSimpleName(), tryCount, tryLimit);
                outcome = TaskOutcome.RETRY;
                return;
            } else {
                Log.log(Log.Message.WF_TASK_RETRY_REACH_LIMIT_SUMMARY, getClass().getSimpleName(), tryCount, tryLimit);
            }
        }
        if (noPermissionError != null) {
            VCenterNoPermissionHelper.logNoPermissionError("customize VM", noPermissionError.privilegeId);
        }
        if (failedClones.size() > 0) {
            String reasons;
            // The fallback text differs depending on whether any VM has been customized so far,
            // including by earlier tries.
            if (customizedUuids.size() == 0) {
                reasons = Util.listToString(failedReasons, "Unknown");
            } else {
                reasons = Util.listToString(failedReasons, "Some of VMs customized clone failed");
            }
            Log.log(Log.Message.WF_CLONE_FAIL_CUSTOMIZATION,
                Util.rangeCompactedRepresentation(failedClones, "-", logger), reasons);
            // The reasons are kept on the task as the failure cause, alongside the failed outcome.
            lastKnownException = new Exception(reasons);
            outcome = TaskOutcome.FINISHED_FAILED;
        } else {
            logger.info("all customization tasks succeeded");
            outcome = TaskOutcome.FINISHED_OK;
        }
    }
}
