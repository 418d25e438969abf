/*
 * Reverts the VMs imported into inventory to the snapshot recorded for the workflow, using the VM
 * manager found by vCenter name. The imported instance UUIDs and managed object references are
 * paired by index. The workflow's list of reverted references lets a later attempt target only the
 * VMs that are not yet reverted. Per-VM errors from revertVMs are collected by name and exception
 * type. A TaskInProgress error makes the task return RETRY until tryLimit is reached. The task
 * finishes OK only when every imported VM has been reverted; otherwise it calls handleFailure.
 */
package com.pelvemex.job.syncvm.vmware;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.ipc.generated.SnapshotAttributes;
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

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Revert CLONE VMs that are added into inventory.
 * 
 */

@XStreamAlias("SyncVmRevertTask")
public class SyncVmRevertTask extends Task {

	{
		// Same retry settings as the restore task. tryLimit is used below only when some VM failed
		// with TaskInProgress.
		tryLimit = Constants.getAsInt("pelvemex.workflow.clone.vc.op.retry.limit");
		tryDelay = Constants.getAsLong("pelvemex.workflow.clone.vc.op.retry.delay.in.ms");
	}

	private transient SyncVmWorkflow workflow;

	@Override
	protected void execImpl(Workflow context) throws Exception {
		workflow = (SyncVmWorkflow) context;

		String message = getClass().getSimpleName() + " starts.";
		logDebug(this, workflow.getId(), message);
		workflow.updateTaskStatus(this, message);

		String vCenterName = workflow.getvCenterName();
		VirtualMachineManager vmm = WorkflowHelper.getHypervisorMultiplexor().getMangerByName(vCenterName);
		if (vmm == null) {
			String possibleReason = "Failed to find manager for: " + vCenterName;
			message = Log.log(Message.WF_SYNC_VM_REVERT_INVALID_ARGUMENT, new Object[] { possibleReason });
			logError(this, workflow.getId(), message);
			handleFailure(workflow, message);
		}

		// addedIds.get(i) and addedMors.get(i) describe the same VM, which is why their sizes are
		// compared below.
		List<String> addedIds = workflow.getImportedVmInstanceUuids();
		if (CollectionUtils.isEmpty(addedIds)) {
			String possibleReason = "Imported VM instance UUIDs is invalid.";
			message = Log.log(Message.WF_SYNC_VM_REVERT_INVALID_ARGUMENT, new Object[] { possibleReason });
			logError(this, workflow.getId(), message);
			handleFailure(workflow, message);
		}
		List<String> addedMors = workflow.getImportedVmMors();
		if (CollectionUtils.isEmpty(addedMors)) {
			String possibleReason = "Imported VM managed object reference list is invalid.";
			message = Log.log(Message.WF_SYNC_VM_REVERT_INVALID_ARGUMENT, new Object[] { possibleReason });
			logError(this, workflow.getId(), message);
			handleFailure(workflow, message);
		}

		if (addedIds.size() != addedMors.size()) {
			String possibleReason = "addedIds and addedMors lists have different size, " + addedIds.toString() + ", "
					+ addedMors.toString();
			message = Log.log(Message.WF_SYNC_VM_REVERT_INVALID_ARGUMENT, new Object[] { possibleReason });
			logError(this, workflow.getId(), message);
			handleFailure(workflow, message);
		}

		// This list is kept on the workflow so that references reverted in earlier attempts are
		// skipped. It is created on first use.
		List<String> revertedMors = workflow.getRevertedVmMors();
		if (revertedMors == null) {
			revertedMors = new ArrayList<String>();
			workflow.setRevertedVmMors(revertedMors);
		}

		List<String> targetIds = new ArrayList<String>();
		List<String> targetMors = new ArrayList<String>();
		// With added references [m1, m2, m3] and reverted [m2], the targets are m1 and m3 along
		// with the UUIDs at indexes 0 and 2.
		for (int i = 0; i < addedMors.size(); i++) {
			if (!revertedMors.contains(addedMors.get(i))) {
				targetIds.add(addedIds.get(i));
				targetMors.add(addedMors.get(i));
			}
		}

		SnapshotAttributes snap = WorkflowHelper.getSnapshotInventoryImpl().getSnapshotAttributes(
				workflow.getSnapshotId());
		assert snap != null : "Failed to find snapshot for: " + workflow.getSnapshotId();

		String vmwareSnapshotId = snap.getVmSnapshotId();
		assert StringUtils.isNotBlank(vmwareSnapshotId) : "Failed to find VMware snapshot id in snapshot for: "
				+ workflow.getSnapshotId();

		// The same VMware snapshot id is sent for every target, so snapIds has one copy per
		// reference.
		String[] vmMors = targetMors.toArray(new String[0]);
		String[] snapIds = new String[vmMors.length];
		Arrays.fill(snapIds, vmwareSnapshotId);

		assert targetIds.size() == vmMors.length : "Unexpected size for targetIds and vmMors.";
		assert targetIds.size() == snapIds.length : "Unexpected size for targetIds and snapIds.";

		// crash point for workflow testing
		CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.vmware.SyncVmRevertTask.Before");

		// revert snapshots in VMware client
		context.updateTaskStatus(this, "vcenter starts: revert clone");
		// Each entry in errors lines up with vmMors; a null entry means that VM was reverted.
		Throwable[] errors = vmm.revertVMs(vmMors, snapIds);
		context.updateTaskStatus(this, "vcenter ends: revert clone");

		// execute crash point for workflow.
		CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.vmware.SyncVmRevertTask.After");

		NoPermission noPermissionError = null;
		List<String> failedNames = new ArrayList<String>();
		List<String> failedReasons = new ArrayList<String>();
		boolean hasTaskInProgressError = false;
		for (int i = 0; i < errors.length; ++i) {
			if (errors[i] == null) {
				revertedMors.add(vmMors[i]);
			} else {
				// The reference string stands in as the name when no VM is found for the UUID.
				String vmName = vmMors[i];
				VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(targetIds.get(i));
				if (vm != null) {
					vmName = vm.name();
				}

				if (NoPermission.class.isInstance(errors[i])) {
					// Only the last NoPermission error is kept, and it is logged once after the
					// loop.
					noPermissionError = (NoPermission) errors[i];
					VCenterNoPermissionHelper.logDebugNoPermissionError("revert VM-Consistent snapshot",
							noPermissionError.privilegeId, vmName);
				}
				logger.error("Failed to revert snapshot for VM: " + vmName + ". Reason: " + Log.backtrace(errors[i]));
				failedNames.add(vmName);
				// Reasons are de-duplicated by exception class name, so ten TaskInProgress
				// failures give one reason.
				if (!failedReasons.contains(errors[i].getClass().getSimpleName())) {
					failedReasons.add(errors[i].getClass().getSimpleName());
				}
				// Only TaskInProgress marks the task for retry; other errors lead straight to the
				// failure checks below.
				if (TaskInProgress.class.isInstance(errors[i])) {
					hasTaskInProgressError = true;
					Log.log(Message.WF_TASK_RETRY, new Object[] { vmName, getClass().getSimpleName(), tryCount,
							tryLimit });
				}
			}
		}

		logger.debug("number of of clones reverted:" + revertedMors.size());
		if (noPermissionError != null) {
			VCenterNoPermissionHelper.logNoPermissionError("revert VM-Consistent snapshot",
					noPermissionError.privilegeId);
		}

		if (hasTaskInProgressError) {
			// A retry returns before the failure summary. The next attempt targets only references
			// not already in revertedMors.
			if (tryCount < tryLimit) {
				Log.log(Message.WF_TASK_RETRY_SUMMARY,
						new Object[] { getClass().getSimpleName(), tryCount, tryLimit });

				outcome = TaskOutcome.RETRY;
				return;
			} else {
				// Once the limit is reached, the task continues into the failure reporting and
				// completion check below.
				Log.log(Message.WF_TASK_RETRY_REACH_LIMIT_SUMMARY, new Object[] { getClass().getSimpleName(), tryCount,
						tryLimit });
			}
		}

		if (!failedNames.isEmpty()) {
			String reasons = Util.listToString(failedReasons, "Unknown");
			Log.log(Message.WF_CLONE_FAIL_REVERT, new Object[] { vmwareSnapshotId,
					Util.rangeCompactedRepresentation(failedNames, "-", logger), reasons });
		}

		workflow.setRevertedVmMors(revertedMors);
		// Compares the total reverted over all attempts with the number imported. For example, 2
		// reverted earlier plus 1 now gives 3 of 3, so the task finishes OK.
		if (revertedMors.size() == addedIds.size()) {
			message = getClass().getSimpleName() + " completed.";
			logDebug(this, workflow.getId(), message);
			workflow.updateTaskStatus(this, message);

			// reset lastKnownException
			setLastKnownException(null);

			// return to caller
			outcome = TaskOutcome.FINISHED_OK;
		} else {
			message = Log.log(Message.WF_SYNC_VM_REVERT_FAILED, new Object[] { failedNames });
			logDebug(this, workflow.getId(), message);
			handleFailure(workflow, message);
		}
	}
}
