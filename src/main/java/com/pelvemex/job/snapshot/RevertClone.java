/*
 * Reverts the clones added earlier in a workflow to a snapshot, using the hypervisor manager named
 * by the workflow. Clones already recorded as reverted under key 237 are skipped, so a retried run
 * only handles what is left. Per-clone errors are turned into failed VM names and distinct
 * reasons. A TaskInProgress error sends the task back for RETRY until tryLimit is reached. The
 * task finishes OK when at least one clone has been reverted over all tries.
 */
package com.pelvemex.job.snapshot;

import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.Log.Message;
import com.pelvemex.util.Util;
import com.pelvemex.util.vmware.VCenterNoPermissionHelper;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.TaskInProgress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RevertClone extends Task {

    private static Logger logger = Logger.getLogger("workflow");

    /**
     * The limit comes from the clone vCenter operation setting and bounds how many times
     * TaskInProgress failures may return RETRY.
     */
    public RevertClone() {
        tryLimit = Constants.getWorkflowCloneVcOpRetryLimit();
        logger.debug("Retry limit: " + tryLimit);
    }

    /**
     * @pre-conditions: TYPE_STRING, 110:(snapshotId)
     *                  TYPE_STRING, 101:(uuid of the original VM)
     *                  TYPE_STRING_LIST, String 222:(added vm ids)
     *                  TYPE_STRING_LIST, String 236:(added vm mor ids)
     *
     * @post-conditions:TYPE_STRING_LIST String 237:(the reverted VM mor ids)
     */

    @Override
    protected void execImpl(Workflow context) throws Exception {

        context.updateTaskStatus(this, "starts");
        Map<Integer, Object> dataMap = context.getDataMap();
        List<String> failedNames = null;
        String vmUUID = (String) dataMap.get(101);
        String snapId = (String) dataMap.get(110);

        VirtualMachineManager vmm = null;
        String vmmName = context.getVirtualMachineManagerName();
        // A blank manager name leaves vmm null, which fails the task just below.
        if (!StringUtils.isBlank(vmmName)) {
            vmm = WorkflowHelper.getHypervisorMultiplexor().getMangerByName(vmmName);
        }

        if (vmm == null) {
            logger.debug("Unable to get manager for uuid:" + vmUUID);
            // Each early failure first reports any failed VM names already stored under key 227,
            // then ends the task.
            generateLogMessage(dataMap, snapId);
            outcome = TaskOutcome.FINISHED_FAILED;
            return;
        }

        List<String> addedIds = (List<String>) dataMap.get(222);
        if (addedIds == null) {
            logger.info("addedIds is null.");
            generateLogMessage(dataMap, snapId);
            outcome = TaskOutcome.FINISHED_FAILED;
            return;
        }

        List<String> addedMors = (List<String>) dataMap.get(236);
        if (addedMors == null) {
            logger.info("addedMors is null.");
            generateLogMessage(dataMap, snapId);
            outcome = TaskOutcome.FINISHED_FAILED;
            return;
        }

        // addedIds and addedMors are paired by position, so lists of different sizes fail the task
        // instead of mismatching ids and mors.
        if (addedIds.size() != addedMors.size()) {
            logger.info("addedIds and addedMors lists have different size, " +
                    addedIds.toString() + ", " + addedMors.toString());
            generateLogMessage(dataMap, snapId);
            outcome = TaskOutcome.FINISHED_FAILED;
            return;
        }

        // The list is stored in the data map on first use so that it outlives this try and tells
        // later tries which clones to skip.
        List<String> revertedMors = (List<String>) dataMap.get(237);
        if (revertedMors == null) {
            revertedMors = new ArrayList<String>();
            dataMap.put(237, revertedMors);
        }

        List<String> targetIds = new ArrayList<String>();
        List<String> targetMors = new ArrayList<String>();

        // only revert the clones not reverted by an earlier try
        for (int i = 0; i < addedMors.size(); i++) {
            if (!revertedMors.contains(addedMors.get(i))) {
                targetIds.add(addedIds.get(i));
                targetMors.add(addedMors.get(i));
            }
        }

        String[] vmMors = targetMors.toArray(new String[0]);

        // One snapshot id per mor, all the same value. If every clone was reverted by an earlier
        // try, both arrays are empty.
        String[] snapIds = new String[vmMors.length];
        Arrays.fill(snapIds, snapId);

        context.updateTaskStatus(this, "vcenter starts: revert clone");

        // errors[i] is read as the result for vmMors[i] and targetIds[i]; a null entry means that
        // clone reverted.
        Throwable[] errors = vmm.revertVMs(vmMors, snapIds);
        context.updateTaskStatus(this, "vcenter ends: revert clone");
        NoPermission noPermissionError = null;
        failedNames = new ArrayList<String>();
        List<String> failedReasons = new ArrayList<String>();
        boolean hasTaskInProgressError = false;
        for (int i = 0; i < errors.length; i++) {
            if (errors[i] != null) {
                // The mor id is the fallback name when no VM is found for the clone's id.
                String vmName = vmMors[i];
                VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(targetIds.get(i));
                if (vm != null) {
                    vmName = vm.name();
                }
                if (NoPermission.class.isInstance(errors[i])) {
                    noPermissionError = (NoPermission) errors[i];
                    VCenterNoPermissionHelper.logDebugNoPermissionError("revert VM-Consistent snapshot",
                            noPermissionError.privilegeId, vmName);
                }

                logger.error("Failed to revert snapshot for VM: " + vmName + ". Reason: " +
                        Log.backtrace(errors[i]));
                failedNames.add(vmName);
                // Reasons are distinct exception class names, so ten NoPermission failures add a
                // single reason.
                if (!failedReasons.contains(errors[i].getClass().getSimpleName())) {
                    failedReasons.add(errors[i].getClass().getSimpleName());
                }
                if (TaskInProgress.class.isInstance(errors[i])) {
                    hasTaskInProgressError = true;
                    Log.log(Message.WF_TASK_RETRY, vmName, this.getClass().getSimpleName(),
                            tryCount, tryLimit);
                }
                continue;
            }

            // Only successful clones reach here, so revertedMors accumulates across tries.
            revertedMors.add(vmMors[i]);
        }
        logger.debug("number of of clones reverted:" + revertedMors.size());

        // Only the last NoPermission error seen is summarised, with its privilege id.
        if (noPermissionError != null) {
            VCenterNoPermissionHelper.logNoPermissionError("revert VM-Consistent snapshot",
                    noPermissionError.privilegeId);
         }

        // A TaskInProgress error on any clone returns RETRY while tryCount is below tryLimit,
        // which postpones the failure message and the outcome to the next try. At the limit, the
        // task goes on to report and decide its outcome.
        if (hasTaskInProgressError) {
            if (tryCount < tryLimit) {
                Log.log(Message.WF_TASK_RETRY_SUMMARY, this.getClass().getSimpleName(),
                        tryCount, tryLimit);
                outcome = TaskOutcome.RETRY;
                return;
            } else {
                Log.log(Message.WF_TASK_RETRY_REACH_LIMIT_SUMMARY, this.getClass().getSimpleName(),
                        tryCount, tryLimit);
            }
        }

        if (!failedNames.isEmpty()) {
            String reasons = Util.listToString(failedReasons, "Unknown");
            Log.log(Message.WF_CLONE_FAIL_REVERT, snapId,
                    Util.rangeCompactedRepresentation(failedNames, "-", logger), reasons);
        }

        // The count includes clones reverted in earlier tries. If try 1 reverts 2 of 3 clones and
        // try 2 fails on the third, the task still finishes OK.
        if (revertedMors.size() > 0) {
            outcome = TaskOutcome.FINISHED_OK;
            return;
        } else {
            logger.error("all revert tasks failed");
            outcome = TaskOutcome.FINISHED_FAILED;
            return;
        }
    }

    /**
     * Logs only when key 227 holds a non-empty list, and does nothing otherwise.
     */
    void generateLogMessage(Map<Integer, Object> dataMap, String snapId) {
        // 227: names of the failed VMs
        List<String> failedNames = (List<String>) dataMap.get(227);
        if (failedNames != null && ! failedNames.isEmpty()) {
            Log.log(Message.WF_CLONE_FAIL_REVERT, snapId,
                    Util.rangeCompactedRepresentation(failedNames, "-", logger));
        }
    }
}
