/*
 * Collects the paths of the files to snapshot for each VM of a generic snapshot workflow and
 * stores them, with a name and template stub, in the workflow at that VM's position. A failure for
 * one VM is written into that VM's snapshot result error string and does not stop the loop.
 * Scheduled runs log failures through a daily throttle and mark the VM's schedule as orphaned, and
 * a later success removes that mark. The task finishes OK when at least one VM had its file list
 * stored.
 */
package com.pelvemex.job.generic;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.BaseSnapshotWorkflow;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.Log;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.UnexpectedInternalException;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.generic.model.GenericVirtualMachine;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@XStreamAlias("GenericGetFileLists")
public class GenericGetFileLists extends Task {
	private static final long serialVersionUID = 1L;

	protected static Logger logger = Logger.getLogger("workflow");

	/**
	 * Overridable source of the snapshot manager used to keep track of orphan schedules.
	 */
	protected SnapshotManager getSnapshotManager() {
		return SnapshotManager.getInstance();
	}

	/**
	 * Returns the refreshed VM only if it still exists and is of the generic type. Any other type
	 * yields null, because the assert runs only when assertions are enabled.
	 */
	VirtualMachine refreshVm(String vmId) {
        //The VM found before might be deleted moments later, we cannot guarantee
        //it won't happen.
		VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().refreshVm(vmId);
		if (vm == null) {
			return null;
		}
		
		assert vm.getHypervisorType() == HypervisorType.GENERIC;
		
		if (vm.getHypervisorType() == HypervisorType.GENERIC) {
			return (GenericVirtualMachine) vm;
		}
		return null;
	}

	/**
	 * Manual runs log a warning every time, while scheduled runs log through a daily throttle and
	 * mark the VM's schedule as orphaned. Every call in this class passes a null name, so the VM
	 * id is shown.
	 */
	protected void logScheduleMessage(boolean schedule, Log.Message message, String vmId, String vmName, String cause) {
        String friendlyName = vmName;
        if (friendlyName == null) {
            friendlyName = vmId;
        }

		if (!schedule) {
			String formattedMessage = null;
			formattedMessage = message.getFormattedMessage(friendlyName, cause);
			logger.warn(formattedMessage);
		} else {
			LogThrottler.logDaily(message, friendlyName, cause);
			getSnapshotManager().addOrphanSnapshotSchedule(vmId);
		}
	}
	
	@Override
	protected void execImpl(Workflow context) throws Exception {
	
		// The task needs a persisted workflow, which shows as a non-null id.
		if (context.getId() == null) {
			throw new UnexpectedInternalException("GenericGetFiles: Executing non-persisted workflow");
		}

		PhaseTimer timer = new PhaseTimer(logger, "GenericGetFileLists.java");
		try {
			context.updateTaskStatus(this, "starts");

			GenericSnapshotListWorkflow workflow = (GenericSnapshotListWorkflow )context;

			List<String> vmIds = workflow.getVmIds();
			boolean scheduled = workflow.isScheduled();

			context.updateTaskStatus(this, "Generic starts: get vm files");
			int vmFilenamesFound = 0;
			// Position i is the VM's slot in every per-VM list of the workflow, so results stay
			// aligned with the create task.
			for (int i = 0; i < vmIds.size(); i++) {
				String vmId = vmIds.get(i);
				try {
					VirtualMachine vm = refreshVm(vmId);
					if (vm == null ) {
						logScheduleMessage(scheduled, Log.Message.WF_SNAP_FAIL_GETFILE_SCHEDULED, vmId, null,
										   "GenericGetFiles: Unable to retrieve VM from the hypervisor cache, likely the VM is deleted.");

						// The error text goes into T1 of the VM's result tuple, and the tuple is
						// written back so the workflow keeps it.
						Tuple<SnapshotGlobalIdWrapper, String> tuple = workflow.getSnapshotResult(i);
                    	tuple.setT1("exception: Unable to retrieve VM from the hypervisor cache, likely the VM is deleted. VmId:" + vmId);
                    	workflow.setSnapshotResult(i, tuple);
						continue;	
					}
					List<String> vmFilenames = new ArrayList<String>();
					// Whether incomplete VMs may be snapshotted comes from the workflow settings.
					List<VirtualMachineFile> files = (List) vm.snapshotFiles(
							(((BaseSnapshotWorkflow)context).isAllowSnapshotIncompleteVm()));
					for(int j=0; j < files.size(); j++) {
						VirtualMachineFile f = files.get(j);
						 assert f != null && f.path() != null : "snapshotFile is malformed: " + f ;
						 // Entries without a path are dropped without notice when assertions are
						 // off.
						 if(f != null && f.path() != null) {
							    logger.debug("GenericGetFileLists: file path " + f.path() + " added");
							    vmFilenames.add(f.path());
						}
					}

					// Success clears any orphan mark left by an earlier scheduled failure.
					getSnapshotManager().removeOrphanSnapshotSchedule(vmId);
					workflow.setFileNames(i, vmFilenames);
					workflow.setVmStub(i, new Tuple<String,Boolean>(vm.name(), vm.template()));
					// Counts each VM whose list was stored, even when that list is empty.
					vmFilenamesFound++;
				} catch (Throwable e) {
					logger.error
						("exception " + e.getClass().getName() + ":"
												  + e.getMessage()
												  + " getting files for vm:"
												  + vmIds.get(i)
												  + " skipping:"
												  + Log.backtrace(e));
					logScheduleMessage(scheduled, Log.Message.WF_SNAP_FAIL_GETFILE_SCHEDULED, vmId, null, e.getMessage());
					Tuple<SnapshotGlobalIdWrapper, String> tuple = workflow.getSnapshotResult(i);
                                        tuple.setT1("exception " + e.getClass().getName() + ":"
                                            + e.getMessage()
                                            + " getting files for vm:"
                                            + vmIds.get(i));
                                        workflow.setSnapshotResult(i, tuple);
					if (e instanceof Exception) {
                        setLastKnownException((Exception) e);
					}

				}
			}
			CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.generic.GenericGetFileLists"+".Aftervmgetfiles");
			context.updateTaskStatus(this, "Generic ends: get vm files");
			// The task fails only when no VM got a file list. For example, with 3 VMs of which one
			// is deleted, 2 are found and the outcome is FINISHED_OK.
			if (vmFilenamesFound == 0) {
				outcome = TaskOutcome.FINISHED_FAILED;
				logger.error("No file found for all the VMs.");
			} else {
				outcome = TaskOutcome.FINISHED_OK;
			}
		} finally {
			timer.done();
		}
	}
}
