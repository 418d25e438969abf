/*
 * Gathers, for each VM in the sync workflow, the file paths to snapshot, and stores them together
 * with a (name, template) stub on the workflow by VM index. Each VM is refreshed from the
 * hypervisor. Null paths and paths that isBinVsvFile matches are dropped. A non-empty list is
 * recorded together with the stub. When a VM cannot be found or its file list is empty, nothing is
 * recorded for it. When an exception occurs, the error text goes into the VM's snapshot result
 * instead. The task always finishes FINISHED_OK, so one failing VM does not stop the others.
 */
package com.pelvemex.job.syncvm.hyperv;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.hyperv.HyperVGetFileLists;
import com.pelvemex.job.hyperv.HyperVUtil;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.Log;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.hyperv.HyperVVirtualMachine;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Get names of files in VM for snapshot.
 */
@XStreamAlias("HyperVSyncVmGetFileLists")
public class HyperVSyncVmGetFileLists extends HyperVGetFileLists {
    private static Logger logger = Logger.getLogger("workflow");

    /**
     * Transient, so it is reassigned from the context on every run.
     */
    protected transient Map<Integer, Object> dataMap;
    private transient HyperVSyncVmWorkflow workflow;

    public HyperVSyncVmGetFileLists() {
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        assert (context.getId() != null);
        context.updateTaskStatus(this, "starts");
        dataMap = context.getDataMap();
        workflow = (HyperVSyncVmWorkflow) context;
        List<String> vmIds = workflow.getVmIds();

        List<List<String>> fileNames = new ArrayList<List<String>>(vmIds.size());
        List<Tuple<String, Boolean>> vmStubs = new ArrayList<Tuple<String, Boolean>>(vmIds.size());
        for (int i = 0; i < vmIds.size(); i++) {
            fileNames.add(null);
            vmStubs.add(new Tuple<String, Boolean>("", false));
        }
        context.updateTaskStatus(this, "hyperv starts: get vm files");
        boolean scheduled = workflow.isScheduled();

        for (int i = 0; i < vmIds.size(); i++) {
            String vmId = vmIds.get(i);
            try {
                // A null VM means it could not be retrieved. The VM is logged and skipped, and no
                // file names are recorded for its index.
                HyperVVirtualMachine vm = HyperVUtil.refreshVm(vmId);
                if (vm == null) {
                    logScheduleMessage(scheduled, Log.Message.WF_SNAP_FAIL_GETFILE_SCHEDULED, vmId, null,
                            "Unable to retrieve VM from the hypervisor cache, likely the VM is deleted.");
                    continue;
                }
                Collection<VirtualMachineFile> files = vm.snapshotFiles(false);
                List<String> vmFilenames = new ArrayList<String>();
                for (VirtualMachineFile f : files) {
                    assert (f != null);
                    // Skips null paths and paths that isBinVsvFile matches, so they never reach
                    // the snapshot request.
                    if (f.path() != null && !HyperVVirtualMachineFile.isBinVsvFile(f.path())) {
                        vmFilenames.add(f.path());
                    }
                }
                // Runs for every VM that was found, whether or not any files were collected.
                getSnapshotManager().removeOrphanSnapshotSchedule(vmId);
                // An empty list is only logged. The VM keeps no file names and no stub.
                if (vmFilenames.size() == 0) {
                    logger.warn("file list is empty for " + vmId);
                } else {
                    workflow.setFileNames(i, vmFilenames);
                    workflow.setVmStub(i, new Tuple<String, Boolean>(vm.name(), vm.template()));
                }
            } catch(Throwable e) {
                logger.error("exception " + e.getClass().getName() + ":" + e.getMessage()
                        + " getting files for vm:" + vmIds.get(i) + " skipping:" + Log.backtrace(e));
                logScheduleMessage(scheduled, Log.Message.WF_SNAP_FAIL_GETFILE_SCHEDULED, vmId,
                        null, e.getMessage());
                Tuple<SnapshotGlobalIdWrapper, String> tuple = workflow.getSnapshotResult(i);
                tuple.setT1("exception " + e.getClass().getName() + ":" + e.getMessage()
                        + " getting files for vm:" + vmIds.get(i));
                workflow.setSnapshotResult(i, tuple);
            }
        }
        context.updateTaskStatus(this, "hyperv ends: get vm files");
        outcome = TaskOutcome.FINISHED_OK;
    }
}
