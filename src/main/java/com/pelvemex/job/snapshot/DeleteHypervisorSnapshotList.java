/*
 * Deletes hypervisor snapshots for a list of VMs as one workflow task that can retry, with one
 * batch per VM manager. execImpl takes the VM ids and snapshot ids, or on later tries the retry
 * lists it stored in the data map. It skips VMs whose revert did not succeed and groups the rest
 * by manager. Each batch runs doDeleteSnapshots, all but the last in its own thread, and every
 * batch appends its failures to two shared synchronized retry lists. After the joins, empty retry
 * lists finish OK; otherwise the task retries with the error delay, or ends FINISHED_FAILED once
 * tryCount exceeds tryLimit.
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

import org.apache.log4j.Logger;

/*
 * delete hypervisor snapshots for a list of VMs and their snapshot ids.
 */

@XStreamAlias(value = "DeleteHypervisorSnapshotList")
public class DeleteHypervisorSnapshotList extends Task {

    private static Logger logger = Logger.getLogger("workflow");

    /**
     * Retry settings come from Constants; the retry branch at the end replaces tryDelay with the
     * error delay.
     */
    public DeleteHypervisorSnapshotList() {
        tryLimit = Constants
                .getAsInt("pelvemex.workflow.snapshot.del_hyp_snapshot.retry_count");
        tryDelay = Constants
                .getAsLong("pelvemex.workflow.snapshot.del_hyp_snapshot.retry_delay_timeout");
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        context.updateTaskStatus(this, "starts");
        Map<Integer, Object> dataMap = context.getDataMap();
        @SuppressWarnings("unchecked")
        List<String> revertedMors = (List<String>) dataMap.get(237);
        Map<String, String> addedUuidToMorMap = null;

        // The revert filter is only built when key 237 holds a non-empty list. Lists 222 and 236
        // are paired by index, so list 236 needs at least as many entries as list 222. A duplicate
        // uuid keeps its last mor.
        if (revertedMors != null && !revertedMors.isEmpty()) {
            @SuppressWarnings("unchecked")
            List<String> addedUuids = (List<String>) dataMap.get(222);
            @SuppressWarnings("unchecked")
            List<String> addedMors = (List<String>) dataMap.get(236);
            addedUuidToMorMap = new HashMap<String, String>();

            for (int i = 0; i < addedUuids.size(); i++) {
                addedUuidToMorMap.put(addedUuids.get(i), addedMors.get(i));
            }
        }

        // vmIds and snapshotIds are parallel: snapshotIds[i] belongs to vmIds.get(i), so the array
        // must be at least as long as the list.
        @SuppressWarnings("unchecked")
        List<String> vmIds = (List<String>) dataMap.get(1);
        String[] snapshotIds = (String[]) dataMap.get(8);

        // Any try after the first reads keys 61 and 62, which only the RETRY branch below writes.
        // A missing or empty list means nothing is left to do.
        if (tryCount > 1) {
            // retry
            vmIds = (List<String>) dataMap.get(61);
            snapshotIds = (String[]) dataMap.get(62);
            if (vmIds == null || vmIds.size() == 0) {
                outcome = TaskOutcome.FINISHED_OK;
                return;
            }
        }
        // Synchronized because batch threads append to these lists concurrently.
        final List<String> retryVmUuids = Collections
                .synchronizedList(new ArrayList<String>());
        final List<String> retrySnapshotIds = Collections
                .synchronizedList(new ArrayList<String>());

        String[] ids = new String[vmIds.size()];
        for (int i = 0; i < vmIds.size(); i++) {
            ids[i] = vmIds.get(i);
        }
        // Holds only VMs with no manager, not VMs whose delete call failed.
        List<String> failedVmList = new ArrayList<String>();

        // group the VMs by their VM manager
        Map<VirtualMachineManager, List<com.pelvemex.platform.dataTransfer.Tuple<String, String>>> vmap =
                new HashMap<VirtualMachineManager, List<com.pelvemex.platform.dataTransfer.Tuple<String, String>>>();
        for (int i = 0; i < ids.length; i++) {
            String instanceUuid = ids[i];
            // Entries with a null snapshot id are dropped entirely and are never queued for retry.
            if (snapshotIds[i] != null) {
                if (addedUuidToMorMap != null) {
                    String mor = addedUuidToMorMap.get(instanceUuid);

                    // A uuid missing from the map gives a null mor. That VM is skipped unless
                    // revertedMors itself contains null.
                    if (!revertedMors.contains(mor)) {
                        // skip the deletion due to revert operation failed and the VM is not restored to the same
                        // status as snapshot
                        logger.info("skip deleting the VMware snapshot due to revert operation had failed for VM : " + instanceUuid);
                        continue;
                    }
                }
                VirtualMachineManager vmm = WorkflowHelper
                        .getHypervisorMultiplexor()
                        .getManagerForVM(instanceUuid);
                // Batches are keyed by VirtualMachineManager in a HashMap, so which VMs share a
                // batch follows that type's equals and hashCode.
                if (null != vmm) {
                    List<com.pelvemex.platform.dataTransfer.Tuple<String, String>> list = vmap
                            .get(vmm);
                    if (null == list) {
                        list = new ArrayList<com.pelvemex.platform.dataTransfer.Tuple<String, String>>();
                        vmap.put(vmm, list);
                    }
                    com.pelvemex.platform.dataTransfer.Tuple<String, String> t = new com.pelvemex.platform.dataTransfer.Tuple<String, String>(
                            instanceUuid,
                            snapshotIds[i]);
                    list.add(t);
                } else {
                    // A VM without a manager is queued for retry, and its manager is refreshed so
                    // the next try can find it.
                    failedVmList.add(instanceUuid);
                    // queue the VM for the retry
                    retryVmUuids.add(instanceUuid);
                    retrySnapshotIds.add(snapshotIds[i]);

                    if (context instanceof BaseSnapshotWorkflow) {
                        // refresh the hypervisor VM manager and try again
                        ((BaseSnapshotWorkflow) context).refreshWorkflowHypervisorVmManagerByInstanceUuid(instanceUuid);
                    }
                }
            }
        }

        // report the VMs without a manager once the retry limit is exceeded
        if (tryCount > tryLimit && !failedVmList.isEmpty()) {
            // Only logs; the outcome is decided after the deletes.
            String vmNames = Util.rangeCompactedRepresentation(failedVmList, "-", logger);
            logger.error("Failed to delete hypervisor snapshot. Reason: Cannot find manager for: "
                    + vmNames);
            Log.log(Log.Message.WF_SNAP_FAIL_DEL_HYPERV_SNAP_NO_VMM_MGR, vmNames);
        }

        if (vmap.size() > 0) {
            logger.debug("deleting snapshot across " + vmap.size()
                    + " vcenter(s)");
            context.updateTaskStatus(this, "vcenter starts: delete snapshots");
            List<Thread> threads = new ArrayList<Thread>();
            int i = 0;
            // The batch for the last key runs inline during this loop, so it completes before any
            // thread is started. With three managers, two threads start only after that third
            // batch is done.
            for (VirtualMachineManager v : vmap.keySet()) {
                if (i == vmap.size() - 1)
                    doDeleteSnapshots(v, vmap.get(v), retryVmUuids,
                            retrySnapshotIds);
                else {
                    DeleteSnapshotsPerVCenter dspv = new DeleteSnapshotsPerVCenter(
                            this, v, vmap.get(v), retryVmUuids, retrySnapshotIds);
                    threads.add(new Thread(dspv));
                }
                i++;
            }

            for (Thread t : threads) {
                t.start();
            }
            // Joining every thread makes the retry lists complete before they are read below.
            for (Thread t : threads) {
                t.join();
            }
            context.updateTaskStatus(this, "vcenter ends: delete snapshots");
        } else {
            logger.warn("No manager found for all vms, no vm snapshot deleted");
        }
        // Built from VMs without a manager only; VMs whose delete failed are not named here.
        String vmNames = Util.rangeCompactedRepresentation(failedVmList, "-", logger);

        // Empty retry lists mean every selected VM was deleted, skipped by the revert filter, or
        // reported its snapshot as not found. This branch check also overrides any FINISHED_FAILED
        // set in a batch's catch block, because that block always queues its VMs.
        if (retryVmUuids.isEmpty()) {
            outcome = TaskOutcome.FINISHED_OK;
            logger.debug("Successfully deleted snapshots for vms  " + vmNames);
        } else if (tryCount > tryLimit) {
            outcome = TaskOutcome.FINISHED_FAILED;
            logger.error("Failed to delete hypervisor snapshot. " + vmNames);
            Log.log(Log.Message.WF_DEL_HYPERVISOR_SS_FAILED_FOR_VM_CONSISTENT_CLONE_WORKFLOW,
                    vmNames, "Reached retry limit " + tryLimit);
        } else {
            tryDelay = Constants
                    .getAsLong("pelvemex.workflow.snapshot.retry_delay_timeout_err");
            logger.debug("Will retry DeleteHypervisorSnapshot task for VMs: "
                    + vmNames);
            Log.log(Log.Message.WF_TASK_RETRY, vmNames, getClass()
                    .getSimpleName(), tryCount, tryLimit);
            outcome = TaskOutcome.RETRY;
            // Saved for the next try, which reads them back at the top of execImpl. Snapshot ids
            // are stored as an array to match the String[] cast there.
            dataMap.put(61, retryVmUuids);
            String[] retrySnapshotIdsAsArray = retrySnapshotIds
                    .toArray(new String[0]);
            dataMap.put(62,
                    retrySnapshotIdsAsArray);
        }
    }

    /**
     * Runs one manager's batch and may run concurrently with other batches, sharing rVmUuids and
     * rSnapshotIds. The tuples are split into parallel arrays for a single deleteSnapshots call,
     * whose errors array is indexed like vmIds.
     */
    private void doDeleteSnapshots(VirtualMachineManager vmm,
            List<com.pelvemex.platform.dataTransfer.Tuple<String, String>> list,
            List<String> rVmUuids, List<String> rSnapshotIds) {
        String[] vmIds = new String[list.size()];
        for (int i = 0; i < vmIds.length; i++) {
            vmIds[i] = list.get(i).getT0();
        }
        String[] snapIds = new String[vmIds.length];
        for (int i = 0; i < snapIds.length; i++) {
            snapIds[i] = list.get(i).getT1();
        }
        try {
            NoPermission noPermissionError = null;
            List<String> failedVmNames = new ArrayList<String>();
            List<String> failedReasons = new ArrayList<String>();
            Throwable[] errors = vmm.deleteSnapshots(vmIds, snapIds);
            for (int i = 0; i < errors.length; i++) {
                if (null != errors[i]) {
                    String vmName = vmIds[i];
                    VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(vmIds[i]);
                    if (null != vm) {
                        vmName = vm.name();
                    }

                    // NoPermission is logged at debug level per VM and then counted as a failure.
                    // A missing snapshot is only logged and is not retried.
                    if (errors[i] instanceof NoPermission) {
                        noPermissionError = (NoPermission)errors[i];
                        VCenterNoPermissionHelper.logDebugNoPermissionError("remove VM-Consistent snapshot",
                                noPermissionError.privilegeId, vmName);
                    } else if (errors[i] instanceof SnapshotNotFoundException) {
                        // snapshot no longer exists on the hypervisor side, nothing to retry
                        logger.info(errors[i].getMessage());
                        continue;
                    }

                    logger.error("error deleting snapshot for " + vmName
                            + ":" + Log.backtrace(errors[i]));

                    failedVmNames.add(vmName);
                    rVmUuids.add(vmIds[i]);
                    rSnapshotIds.add(snapIds[i]);
                    // Keeps each error class name once, for the summary message.
                    if (!failedReasons.contains(errors[i].getClass().getSimpleName())) {
                        failedReasons.add(errors[i].getClass().getSimpleName());
                    }
                }
            }

            // One summary permission message per batch, using the privilege id of the last
            // NoPermission seen.
            if (noPermissionError != null) {
                VCenterNoPermissionHelper.logNoPermissionError("remove VM-Consistent snapshot", noPermissionError.privilegeId);
            }

            // A batch that fails after the retry limit reports its failures here, while execImpl
            // still decides the task outcome.
            if (!failedVmNames.isEmpty() && tryCount > tryLimit) {
                String reasons = Util.listToString(failedReasons, "Unknown");
                Log.log(Log.Message.WF_DEL_HYPERVISOR_SS_FAILED_FOR_VM_CONSISTENT_CLONE_WORKFLOW,
                        Util.rangeCompactedRepresentation(failedVmNames, "-", logger), reasons);
            } else if (!failedVmNames.isEmpty()) {
                String vmNames = Util.rangeCompactedRepresentation(failedVmNames, "-", logger);
                Log.log(Log.Message.WF_TASK_RETRY, vmNames, getClass()
                        .getSimpleName(), tryCount, tryLimit);
            }
        } catch (Exception e) {
            // A thrown exception fails the whole batch. Its VMs are added to the retry lists.
            logger.error("error deleting snapshots from vc:"
                    + vmm.managerName() + ":" + Log.backtrace(e));
            // execImpl later replaces this outcome, since the loop below always leaves the retry
            // list non-empty.
            outcome = TaskOutcome.FINISHED_FAILED;
            for (int i = 0; i < vmIds.length; i++) {
                // Adds only VMs not already queued, so an exception thrown after some failures
                // were recorded does not queue them twice.
                if (!rVmUuids.contains(vmIds[i])) {
                    rVmUuids.add(vmIds[i]);
                    rSnapshotIds.add(snapIds[i]);
                }
            }
        }
    }

    /**
     * Runnable that carries one manager's batch and the shared retry lists into a worker thread.
     */
    private class DeleteSnapshotsPerVCenter implements Runnable {
        DeleteHypervisorSnapshotList parent;
        VirtualMachineManager vmm;
        List<com.pelvemex.platform.dataTransfer.Tuple<String, String>> list;
        List<String> rVmUuids;
        List<String> rSnapshotIds;

        DeleteSnapshotsPerVCenter(DeleteHypervisorSnapshotList p,
                VirtualMachineManager v,
                List<com.pelvemex.platform.dataTransfer.Tuple<String, String>> l,
                List<String> ru, List<String> rs) {
            parent = p;
            vmm = v;
            list = l;
            rVmUuids = ru;
            rSnapshotIds = rs;
        }

        @Override
        public void run() {
            // Delegates to the outer task so the batch reads the same tryCount and tryLimit as the
            // inline batch.
            parent.doDeleteSnapshots(vmm, list, rVmUuids, rSnapshotIds);
        }
    }

}
