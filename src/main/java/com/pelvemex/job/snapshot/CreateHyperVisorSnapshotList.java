/*
 * Takes hypervisor snapshots for a list of VMs in batches, one batch per run of the task, and
 * keeps progress in the workflow data map. The map holds the VM ids under key 1, per-VM file lists
 * under key 2, the next start index under key 11 and the snapshot id array under key 8. Within a
 * batch, VMs are grouped by manager and each group goes to doSnapshots, with all groups but one on
 * separate threads. A null snapshot id marks a failure; the whole batch is retried until the limit
 * is reached, after which CONTINUE with an advanced key 11 signals that more batches remain.
 */
package com.pelvemex.job.snapshot;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.util.vmware.VCenterNoPermissionHelper;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.vmware.vim25.NoPermission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@XStreamAlias("CreateHyperVisorSnapshotList")
public class CreateHyperVisorSnapshotList extends Task {
    private static Logger logger = Logger.getLogger("workflow");

    public CreateHyperVisorSnapshotList()  {
        // The limit is read from a configuration key and defaults to 3; it applies per batch
        // because tryCount is reset whenever a batch is accepted.
        this.tryLimit =
            Constants.getAsInt("pelvemex.workflow.snapshot.vc.op.retry.limit", 3);
        logger.debug("Retry limit: "+this.tryLimit);
    }

    @Override
    protected void execImpl(final Workflow context) throws Exception {
        context.updateTaskStatus(this, "starts");
        Map<Integer, Object> dataMap = context.getDataMap();
        int batchSize = Constants.getAsInt("pelvemex.workflow.vmsnapshot.batch");
        List<String> vmIds = (List<String>)dataMap.get(1);
        List<List<String>> fileNames = (List<List<String>>)dataMap.get(2);
        Integer startIndex = (Integer)dataMap.get(11);
        if (startIndex == null) {
            startIndex = 0;
        }
        // Example: 25 VMs, batch size 10 and start index 20 give a batch of 5 and an end index of
        // 25, which is the last batch.
        int batch = Math.min(batchSize, vmIds.size() - startIndex);
        int endIndex = startIndex + batch;
        logger.debug("creating hypervisor snapshot, starting from index:"+startIndex+" ending at:"+endIndex
            +" total size:"+vmIds.size());
        String[] ids = new String[batch];
        for(int i = 0; i < batch; i++) {
            ids[i] = vmIds.get(i+startIndex);
        }
        // The array covers all VMs rather than just this batch, and it is reused from earlier runs
        // so that their ids are kept.
        String[] snapshotIds = (String[])dataMap.get(8);
        if (snapshotIds == null) {
            snapshotIds = new String[vmIds.size()];
        }
        Map<VirtualMachineManager, List<Tuple<String, Integer>>> vmap =
            new HashMap<VirtualMachineManager, List<Tuple<String, Integer>>>();
        boolean scheduled = (Boolean) dataMap.get(4);
        for(int i = 0; i < ids.length; i++) {
            // A VM with a null file list entry gets no snapshot attempt, and its slot in
            // snapshotIds is not written in this run.
            if (fileNames.get(startIndex+i) == null) {
                continue;
            }
            VirtualMachineManager vmm =
                WorkflowHelper.getHypervisorMultiplexor().getManagerForVM(ids[i]);
            if(vmm != null) {
                List<Tuple<String, Integer>> list = vmap.get(vmm);
                if (list == null) {
                    list = new ArrayList<Tuple<String, Integer>>();
                    vmap.put(vmm, list);
                }
                // The tuple keeps the VM's position within the batch; later that position is added
                // to startIndex to find its slot in snapshotIds.
                Tuple<String, Integer> t = new Tuple<String, Integer>(ids[i], i);
                list.add(t);
            }
            else {
                // A VM without a manager is only logged, using the same exact-class workflow test,
                // and it does not set foundError, so it never causes a retry.
                if (context.getClass().equals(CloneWorkflow.class)) {
                    Log.log(Log.Message.WF_SNAP_FAIL_CREATE_HYPERV_SNAP_AUTO, ids[i], "Cannot find the manager of VM.");
                } else if (scheduled) {
                    Log.log(Log.Message.WF_SNAP_FAIL_CREATE_HYPERV_SNAP_SCHEDULED, ids[i], "Cannot find the manager of VM.");
                } else {
                    Log.log(Log.Message.WF_SNAP_FAIL_CREATE_HYPERV_SNAP_MAN, ids[i], "Cannot find the manager of VM.");
                }
                logger.warn("Cannot find manager for "+ids[i]);
            }
        }
        boolean foundError = false;
        if (vmap.size() > 0) {
            logger.debug("creating snapshot across "+vmap.size()+" vcenter(s)");
            final List<List<String>> snapIdList = new ArrayList<List<String>>();
            final List<List<Tuple<String, Integer>>> vmIdList = new ArrayList<List<Tuple<String, Integer>>>();
            final String snapshotSignature = context.getCreateTime().getTime()+"";
            List<Thread> threads = new ArrayList<Thread>();
            int i = 0;
            context.updateTaskStatus(this, "vcenter starts: create snapshot");
            // the last manager is handled on the calling thread, the others on their own threads
            for(final VirtualMachineManager v : vmap.keySet()) {
                if (i == vmap.size()-1) {
                    // This group runs during the loop, before any thread has started, so its
                    // vCenter call finishes before the other groups begin; those groups then run
                    // concurrently.
                    List<String> snapIds = doSnapshots(context, v, vmap.get(v), snapshotSignature);
                    // Both lists are appended inside one locked block, so index k of snapIdList
                    // always belongs to the group at index k of vmIdList.
                    synchronized(snapIdList) {
                        snapIdList.add(snapIds);
                        vmIdList.add(vmap.get(v));
                    }
                }
                else {
                    threads.add(new Thread() {
                        @Override
                        public void run() {
                            List<String> snapIds = doSnapshots(context, v, vmap.get(v), snapshotSignature);
                            synchronized(snapIdList) {
                                snapIdList.add(snapIds);
                                vmIdList.add(vmap.get(v));
                            }
                        }
                    });
                }
                i++;
            }
            // Starting and joining happen in separate loops so the threads overlap; join makes
            // every result visible before the lists are read.
            for(Thread t : threads) {
                t.start();
            }
            for(Thread t : threads) {
                t.join();
            }
            context.updateTaskStatus(this, "vcenter ends: create snapshot");
            for(i = 0; i < snapIdList.size(); i++) {
                List<String> snapIds = snapIdList.get(i);
                List<Tuple<String, Integer>> vms = vmIdList.get(i);
                // doSnapshots returns one entry per input VM even when its call throws, so the
                // sizes match for its results.
                if (snapIds.size() != vms.size()) {
                    throw new RuntimeException("snapIds, vms unequal size");
                }
                for(String snapshotId : snapIds) {
                    // A null id in any group marks the whole batch as failed.
                    if (snapshotId == null) {
                        foundError = true;
                        break;
                    }
                }
                for(int j = 0; j < snapIds.size(); j++) {
                    // Example: with start index 20, the VM at batch position 3 lands in slot 23.
                    snapshotIds[vms.get(j).getT1() + startIndex] = snapIds.get(j);
                }
            }
            // The array is stored even when errors were found, so a retried batch overwrites the
            // same slots.
            dataMap.put(8, snapshotIds);
            logger.debug("result hypervisor snapshots:"+Util.printableString(snapshotIds, 32));
        }
        else {
            logger.warn("No manager found for all vms, hypervisor snapshot will not be taken for this batch of snapshots:"+vmIds);
        }
        // The batch is accepted when no error was found or when the next try would pass the limit;
        // for example, with tryLimit 3 and tryCount 3, 4 > 3 accepts it with its null ids.
        if(!foundError || tryCount + 1 > tryLimit) {
            if (endIndex >= vmIds.size()) {
                logger.debug("all vm snapshots completed");
                dataMap.put(11, endIndex);
                outcome = TaskOutcome.FINISHED_OK;
            }
            else {
                logger.debug("moving on to the next batch of vm snapshots");
                dataMap.put(11, endIndex);
                // Resetting the count gives each new batch the full retry allowance.
                tryCount = 0;
                outcome = TaskOutcome.CONTINUE;
            }
        } else {//error found during the vmWare snapshot creation, and still have retry left
            logger.debug(String.format("error found during the Vmware snapshot creation [startIndex:%s batchSize:%s total:%s], retry......", startIndex, batchSize, vmIds.size()));
            // Key 11 is left unchanged, so the retry repeats the whole batch, including VMs that
            // already succeeded.
            outcome = TaskOutcome.RETRY;
        }
    }

    /**
     * Snapshots one manager's group and returns the snapshot ids in the group's order, with null
     * wherever none was produced. Errors are logged per VM, a permission error once per group, and
     * a summary lists the failed VM names with the distinct error class names. An exception from
     * the call is logged and swallowed; the unfilled entries stay null, so the caller sees the
     * failure as missing ids.
     */
    private List<String> doSnapshots(Workflow context, VirtualMachineManager vmm, List<Tuple<String, Integer>> list, String signature) {
        List<String> res = new ArrayList<String>();
        String[] vmIds = new String[list.size()];
        for(int i = 0; i < vmIds.length; i++) {
            vmIds[i] = list.get(i).getT0();
        }
        String[] snapIds = new String[vmIds.length];
        try {
            NoPermission noPermissionError = null;
            Throwable errors[] = vmm.createSnapshots(vmIds, snapIds, signature);
            // This value is read from a context attribute, not from the data map entry that
            // execImpl uses.
            boolean scheduled = context.getContextAttribVal_boolean(4);
            List<String> failedNames = new ArrayList<String>();
            List<String> failedReasons = new ArrayList<String>();
            for(int i = 0; i < errors.length; i++) {
                if(errors[i] != null) {
                    logger.error("error creating snapshot for "+vmIds[i]+":"+Log.backtrace(errors[i]));
                    String vmName = vmIds[i];
                    VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(vmIds[i]);
                    if (vm != null) {
                        vmName = vm.name();
                    }
                    failedNames.add(vmName);
                    if(errors[i] instanceof com.vmware.vim25.NoPermission) {
                        // Only the last permission error in the group is kept for the group-level
                        // log below.
                        noPermissionError = (com.vmware.vim25.NoPermission)errors[i];
                        VCenterNoPermissionHelper.logDebugNoPermissionError("create VM-Consistent snapshot",
                                noPermissionError.privilegeId, vmName);
                    }

                    // Reasons are deduplicated by simple class name, so several VMs failing the
                    // same way add one reason.
                    if (!failedReasons.contains(errors[i].getClass().getSimpleName())) {
                        failedReasons.add(errors[i].getClass().getSimpleName());
                    }
                }
            }
            if (noPermissionError != null) {
                if (scheduled) {
                    VCenterNoPermissionHelper.logNoPermissionErrorThrottling("create VM-Consistent snapshot",
                            noPermissionError.privilegeId);
                } else {
                    VCenterNoPermissionHelper.logNoPermissionError("create VM-Consistent snapshot",
                            noPermissionError.privilegeId);
                }
            }
            if (!failedNames.isEmpty()) {
                Log.Message userAction = Log.Message.WF_SNAP_FAIL_CREATE_HYPERV_SNAP_MAN;
                if (context.getClass().equals(CloneWorkflow.class)) {
                    userAction = Log.Message.WF_SNAP_FAIL_CREATE_HYPERV_SNAP_AUTO;
                } else if (scheduled) {
                    userAction = Log.Message.WF_SNAP_FAIL_CREATE_HYPERV_SNAP_SCHEDULED;
                }
                String reasons = Util.listToString(failedReasons, "Unknown");
                Log.log(userAction, Util.rangeCompactedRepresentation(failedNames, "-", logger), reasons);
            }
        }
        catch (Exception e) {
            logger.error("error creating snapshots from vc:"+vmm.managerName()+":"+Log.backtrace(e));
        }
        for(int i = 0; i < snapIds.length; i++) {
            res.add(snapIds[i]);
        }
        return res;
    }

}
