/*
 * Gathers, for each VM id in a RHEV snapshot workflow, the paths of the files to snapshot and a
 * (name, isTemplate) stub, and writes both into the workflow at that VM's index. Each VM is
 * refreshed from the hypervisor. A missing VM, a VM that already has hypervisor snapshots, or any
 * exception skips that VM without stopping the rest. Failures are logged one way for scheduled
 * workflows, which also register the VM as an orphan snapshot schedule, and another way for manual
 * ones. A successful listing clears that registration.
 */
package com.pelvemex.job.rhev;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.BaseSnapshotWorkflow;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.Log;
import com.pelvemex.util.UnexpectedInternalException;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

@XStreamAlias("RhevGetFileLists")
public class RhevGetFileLists extends Task {
    private static Logger logger = Logger.getLogger("workflow");

    /**
     * Every orphan-schedule change in execImpl obtains the manager through this accessor instead
     * of the singleton call.
     */
    SnapshotManager getSnapshotManager() {
    	return SnapshotManager.getInstance();
    }
    /**
     * Asks the hypervisor multiplexor for a fresh VirtualMachine; execImpl treats a null return as
     * a VM that no longer exists.
     */
    VirtualMachine refreshVm(String vmId) {
    	return WorkflowHelper.getHypervisorMultiplexor().refreshVm(vmId);
    }

    @Override
    protected void execImpl(Workflow context)
            throws Exception
    {
        // A workflow without an id is rejected before any status update or per-VM write happens.
        if (context.getId() == null) {
            throw new UnexpectedInternalException("Executing non-persisted workflow");
        }

        context.updateTaskStatus(this, "starts");

        // This cast sits outside the per-VM try block, so a workflow of another type ends the task
        // with ClassCastException instead of being recorded against a VM.
        RhevBaseSnapshotWorkflow workflow = (RhevBaseSnapshotWorkflow)context;
        
        List<String> vmIds = workflow.getVmIds();
        List<List<String>> fileNames = new ArrayList<List<String>> (vmIds.size());
        // A tuple of <vmName, isTemplate>
        List<Tuple<String, Boolean>> vmStubs = new ArrayList<Tuple<String, Boolean>> (vmIds.size());
        
        // initialize the per-VM lists before the loop
        for (int i = 0; i < vmIds.size(); i ++) {
        	fileNames.add(null);
        	vmStubs.add(new Tuple<String, Boolean>("", false));
        }
        context.updateTaskStatus(this, "rhev starts: get vm files");

        // Read once; for every failure below it chooses between a warning plus orphan-schedule
        // tracking (scheduled) and a manual-failure log entry.
        boolean scheduled = workflow.isScheduled();
        // Index i is shared with the workflow's per-VM result, file and stub lists, so every write
        // below uses i and not a lookup by id.
        for (int i = 0; i < vmIds.size(); i++) {
            String vmId = vmIds.get(i);
            try {
                VirtualMachine vm = refreshVm(vmId);
                // A missing VM is only logged (and tracked as an orphan when scheduled); unlike
                // the other two failure paths it leaves the VM's result tuple untouched.
                if (vm == null) {
                	String failureCause = "Reason: Failed to find the virtual machine.";
        			logger.debug("not getting VM " + vmId + " from the cache, likely the vm is deleted");
        			if (scheduled) {
        			    String formattedMessage = Log.Message.WF_SNAP_FAIL_GETFILE_SCHEDULED.getFormattedMessage(vmId);
        			    logger.warn(formattedMessage);
                        getSnapshotManager().addOrphanSnapshotSchedule(vmId);
                    } else {
                    	Log.log(Log.Message.WF_SNAP_FAIL_GETFILE_MAN, vmId, failureCause);
                    }
                    continue;
                }
                // A VM that already carries hypervisor snapshots gets a failure message in its
                // result tuple, and its file list and stub stay unset.
                if (vm.hasSnapshots()) {
                	if (scheduled) {
                		String formattedMessage = Log.Message.WF_RHEV_SNAP_FAIL_RHEV_SNAP.getFormattedMessage(vmId);
                		logger.warn(formattedMessage);
                        getSnapshotManager().addOrphanSnapshotSchedule(vmId);
                	} else {
                    	Log.log(Log.Message.WF_RHEV_SNAP_FAIL_RHEV_SNAP, vmId);
                	}
                    	
                	// mark the retrieval failure
                    Tuple<SnapshotGlobalIdWrapper, String> res = workflow.getSnapshotResult(i);
                    res.setT1("Vm " + vm.name() + " has RHEV snapshots and cannot be Pelvemex snapshotted.");
                    workflow.setSnapshotResult(i, res);
                    continue;
                }
                // The workflow's allow-incomplete flag is passed on, so snapshotFiles decides
                // whether a partly readable VM still yields files.
                Collection<VirtualMachineFile> files = vm.snapshotFiles(((BaseSnapshotWorkflow)context).isAllowSnapshotIncompleteVm());
                List<String> vmFilenames = new ArrayList<String>();
                for (VirtualMachineFile f: files) {
                	vmFilenames.add(f.path());
                }
                // Runs once the listing succeeded, even for an empty list, so a VM that resolves
                // again drops any orphan schedule left by an earlier failure.
                getSnapshotManager().removeOrphanSnapshotSchedule(vmId);
                
                // An empty list is only logged: file names and stub keep whatever the workflow
                // holds for index i, and no failure message is written.
                if (vmFilenames.size() == 0) {
                    logger.warn("file list is empty for " + vmId);
                } else {
                    workflow.setFileNames(i, vmFilenames);
                    workflow.setVmStub(i, new Tuple<String, Boolean>(vm.name(), vm.template()));
                }
            } catch (Throwable e) {
                logger.error("exception " + e.getClass().getName() + ":" + e.getMessage() + " getting files for vm:" + vmIds.get(i)
                        + " skipping:" + Log.backtrace(e));
                if (scheduled) {
                    // track the orphan snapshot schedule
                	String formattedMessage = Log.Message.WF_SNAP_FAIL_GETFILE_SCHEDULED.getFormattedMessage(vmId);
                    logger.warn(formattedMessage);
                    getSnapshotManager().addOrphanSnapshotSchedule(vmId);
                } else {
                	Log.log(Log.Message.WF_SNAP_FAIL_GETFILE_MAN, vmId);
                }
                Tuple<SnapshotGlobalIdWrapper, String> tuple = workflow.getSnapshotResult(i);
                tuple.setT1("exception " + e.getClass().getName() + ":" + e.getMessage() + " getting files for vm:"
                        + vmIds.get(i));
                workflow.setSnapshotResult(i, tuple);
            }
        }
        context.updateTaskStatus(this, "rhev ends: get vm files");
        // FINISHED_OK is set even when every VM failed; per-VM failures show only in the
        // workflow's result tuples.
        this.outcome = TaskOutcome.FINISHED_OK;
    }

    @Override
    public boolean persistRequired() {
        return false;
    }

}
