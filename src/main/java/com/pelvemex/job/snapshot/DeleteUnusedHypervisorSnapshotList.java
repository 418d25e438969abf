/*
 * Deletes unused hypervisor snapshots for the VM IDs stored under data map key 1. The VMs are
 * grouped by the hypervisor manager that owns each one, and each manager gets one deletion batch.
 * All batches but one run on their own threads. Some VM IDs are collected into a shared,
 * synchronized retry list: those with a missing or disconnected manager, and those whose deletion
 * returns an error other than a missing snapshot. While attempts remain, that list is stored under
 * key 61 and the task asks to be retried. Once tryCount passes tryLimit, any failures left end the
 * task as failed.
 */
package com.pelvemex.job.snapshot;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.util.vmware.VCenterNoPermissionHelper;
import com.pelvemex.vm.SnapshotNotFoundException;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.vmware.vim25.NoPermission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Delete all unused hypervisor snapshots of a given list
 */
@XStreamAlias("DeleteUnusedHypervisorSnapshotList")
public class DeleteUnusedHypervisorSnapshotList extends Task {
     private static Logger logger = Logger.getLogger("workflow");

    public DeleteUnusedHypervisorSnapshotList() {
        // The attempt limit and the delay between attempts come from configuration. They fall back
        // to 3 attempts and 60000 ms when the keys are absent.
        tryLimit = Constants.getAsInt("pelvemex.workflow.snapshot.del_hyp_snapshot.retry_count", 3);
        tryDelay = Constants.getAsLong("pelvemex.workflow.snapshot.del_hyp_snapshot.retry_delay_timeout", 60000);
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        context.updateTaskStatus(this, "Delete unused hypervisor snapshots task starts");

        Map<Integer, Object> dataMap = context.getDataMap();
        // A null or empty list under key 1 ends the task successfully without contacting any
        // hypervisor.
        List<String> vmIds = (List<String>) dataMap.get(1);
        if (CollectionUtils.isEmpty(vmIds)) {
            outcome = TaskOutcome.FINISHED_OK;
            return;
        }
        // A tryCount above 1 marks a retry, so only the IDs that failed last time are used, read
        // from key 61. The key 1 check above still runs first.
        if (tryCount> 1) { // for retry
            vmIds =  (List<String>) dataMap.get(61); // snapshotListRetry
            if (CollectionUtils.isEmpty(vmIds)) {
                outcome = TaskOutcome.FINISHED_OK;
                return;
            }
        }
        // The retryVmUuids is used in class DeleteUnusedSnapshotsPerVCenter,
        // where it is shared so parallel threads can update it concurrently.
        List<String> retryVmUuids = Collections.synchronizedList(new ArrayList<String>());

        String[] ids = new String[vmIds.size()];
        for (int i = 0; i < vmIds.size(); i++) {
            ids[i] = vmIds.get(i);
        }
        List<String> failedVmList = new ArrayList<String>();
        // Groups the VM IDs by owning manager so that each manager receives a single batched
        // deletion call.
        Map<VirtualMachineManager, List<String>> vmap = new HashMap<VirtualMachineManager, List<String>>();
        for (int i = 0; i < ids.length; i++) {
            String instanceUuid = ids[i];
            VirtualMachineManager vmm = WorkflowHelper.getHypervisorMultiplexor().getManagerForVM(instanceUuid);
            // A VM with no reachable manager is not attempted now. It is queued for retry, and the
            // workflow is asked to refresh its manager mapping for that VM.
            if (vmm == null || !vmm.isConnected()) {
                failedVmList.add(instanceUuid);
                retryVmUuids.add(instanceUuid);
                ((BaseSnapshotWorkflow) context).refreshWorkflowHypervisorVmManagerByInstanceUuid(instanceUuid);
            } else {
                List<String> list = vmap.get(vmm);
                if (list == null) {
                    list = new ArrayList<String>();
                    vmap.put(vmm, list);
                }
                list.add(instanceUuid);
            }
        }
        // This error is logged only on the final attempt, once tryCount exceeds tryLimit.
        if (tryCount > tryLimit && !failedVmList.isEmpty()) {
            String vmNames = Util.rangeCompactedRepresentation(failedVmList, "-", logger);
            logger.error("Failed to delete unused hypervisor snapshots. Reason: Cannot find manager for: " + vmNames);
        }

        if (vmap.size() > 0) {
            logger.debug("deleting unused snapshot across " + vmap.size() + " vcenter(s)");
            context.updateTaskStatus(this, "vcenter starts: delete unused snapshots");

            List<Thread> threads = new ArrayList<Thread>();
            int i = 0;
            // With managers A, B and C in iteration order, A and B get worker threads. C, at index
            // size - 1, is processed on the calling thread inside this loop, so its batch
            // completes before the workers are started.
            for (VirtualMachineManager v : vmap.keySet()) {
                if (i == vmap.size() - 1) { //execute last vcenter in this thread
                    deleteUnusedSnapshots(v, vmap.get(v), retryVmUuids);
                } else {
                    DeleteUnusedSnapshotsPerVCenter duspv = new DeleteUnusedSnapshotsPerVCenter(v, vmap.get(v), retryVmUuids);
                    threads.add(new Thread(duspv));
                }
                i++;
            }

            for (Thread t : threads) {
                t.start();
            }

            // Joining every worker makes sure the retry list is complete before the outcome is
            // decided below.
            for (Thread t : threads) {
                t.join();
            }
            context.updateTaskStatus(this, "vcenter ends: delete unused snapshots");
        } else {
            logger.warn("No manager found for all vms, no unused snapshots deleted");
        }

        String vmNames = Util.rangeCompactedRepresentation(failedVmList, "-", logger);
        // With the default tryLimit of 3: failures at tryCount 3 give RETRY, and failures at
        // tryCount 4 give FINISHED_FAILED.
        if (retryVmUuids.isEmpty()) {
            outcome = TaskOutcome.FINISHED_OK;
            logger.debug("Successfully deleted unused hypervisor snapshots for vms  " + vmNames);
        } else {
            if (tryCount > tryLimit) { // didn't get hypervisor snapshots removed after reaching retry limit
                outcome = TaskOutcome.FINISHED_FAILED;
                logger.error("Failed to delete unused hypervisor snapshot. " + vmNames);
                Log.log(Log.Message.WF_DEL_HYPERVISOR_SS_FAILED_FOR_VM_CONSISTENT_CLONE_WORKFLOW, vmNames, "Reached retry limit " + tryLimit);
            } else {
                // Later attempts wait for a separately configured error delay instead of the
                // initial one.
                tryDelay = Constants.getAsLong("pelvemex.workflow.snapshot.retry_delay_timeout_err");
                logger.debug("Will retry DeleteUnsedHypervisorSnapshot task for VMs: " + vmNames);
                Log.log(Log.Message.WF_TASK_RETRY, vmNames, this.getClass().getSimpleName(), tryCount, tryLimit);
                outcome = TaskOutcome.RETRY;
                // The next attempt reads this list in place of the key 1 list.
                dataMap.put(61, retryVmUuids);
            }
        }
    }

    /**
     * Runs one manager's batch. The manager returns an error array parallel to the ID array, and a
     * null entry means that VM succeeded. Failed IDs are appended to the shared retry list. A
     * retry notice is then logged, or, past the limit, a final failure listing the distinct error
     * class names.
     */
    private void deleteUnusedSnapshots(VirtualMachineManager vmm, List<String> list, List<String> rVmUuids) {
        String[] vmIds = new String[list.size()];
        for (int i = 0; i < vmIds.length; i++) {
            vmIds[i] = list.get(i);
        }

        try {
            NoPermission noPermissionError = null;
            List<String> failedVmNames = new ArrayList<String>();
            List<String> failedReasons = new ArrayList<String>();
            Throwable[] errors = vmm.deleteUnusedSnapshots(vmIds);
            for (int i = 0; i < errors.length; i++) {
                if (errors[i] != null) {
                    // The raw ID is kept as the display name when the VM lookup returns null.
                    String vmName = vmIds[i]; //vm could be missing, use vmId instead
                    VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(vmIds[i]);
                    if (vm != null) {
                        vmName = vm.name();
                    }
                    // A permission error is logged with the missing privilege, then falls through
                    // and still counts as a failure.
                    if (errors[i] instanceof NoPermission) {
                        noPermissionError = (NoPermission) errors[i];
                        VCenterNoPermissionHelper.logDebugNoPermissionError("remove VM-Consistent snapshot", noPermissionError.privilegeId, vmName);
                    } else if (errors[i] instanceof SnapshotNotFoundException) {
                        logger.info(errors[i].getMessage());
                        continue; // a missing snapshot is not treated as a failure
                    }
                    logger.error("error deleting unused snapshots for " + vmName + ":" + Log.backtrace(errors[i]));
                    failedVmNames.add(vmName);
                    rVmUuids.add(vmIds[i]);
                    // Reasons are de-duplicated by simple class name, so two NoPermission errors
                    // give one reason.
                    if (!failedReasons.contains(errors[i].getClass().getSimpleName()))
                        failedReasons.add(errors[i].getClass().getSimpleName());
                }
            }
            if (!failedVmNames.isEmpty()) {
                if (tryCount > tryLimit) { // didn't get hypervisor snapshots removed after reaching retry limit
                    String reasons = Util.listToString(failedReasons, "Unknown");
                    Log.log(Log.Message.WF_DEL_HYPERVISOR_SS_FAILED_FOR_VM_CONSISTENT_CLONE_WORKFLOW, Util.rangeCompactedRepresentation(failedVmNames, "-", logger), reasons);
                } else {
                    String vmNames = Util.rangeCompactedRepresentation(failedVmNames, "-", logger);
                    Log.log(Log.Message.WF_TASK_RETRY, vmNames, this.getClass().getSimpleName(), tryCount, tryLimit);
                }
            }
        } catch (Exception e) {
            // If the batch call itself throws, all of this manager's VMs are added to the retry
            // list.
            logger.error("error deleting unused snapshots from vc:" + vmm.managerName() + ":" + Log.backtrace(e));
            // The contains check skips IDs that the error loop already added before the exception.
            for (String id : list) {
                if (!rVmUuids.contains(id)) rVmUuids.add(id);
            }
            outcome = TaskOutcome.FINISHED_FAILED;
        }
    }

    /**
     * Runs one manager's batch on its own thread. It shares the outer task's attempt counters and
     * the retry list.
     */
    private class DeleteUnusedSnapshotsPerVCenter implements Runnable {
        VirtualMachineManager vmm;
        List<String> list;
        List<String> rVmUuids;

        DeleteUnusedSnapshotsPerVCenter(VirtualMachineManager v,  List<String> l, List<String> ru) {
            this.vmm = v;
            this.list = l;
            this.rVmUuids = ru;
        }

        @Override
        public void run() {
            deleteUnusedSnapshots(vmm, list, rVmUuids);
        }
    }
}
