/*
 * Attaches disks to each target VM for a full VM sync. It first checks that the instance uuid and
 * pelvemex uuid lists are present and of equal length. For each index it looks up the VM through
 * the hypervisor multiplexor and, only when the real manager is a HyperVVirtualMachineManager,
 * adds the disk list stored in the workflow's add-disks map under that VM's uuid. Bad input, a
 * missing VM, a non-Hyper-V manager and add-disk errors all go through handleFailure. Crashpoints
 * mark the moments before and after the loop.
 */
package com.pelvemex.job.syncvm.hyperv;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.CloneResult;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineManager;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Add disks to the target SyncVM for full VM sync.
 */
@XStreamAlias(value = "HyperVSyncVmAddDisksForFullSyncTask")
public class HyperVSyncVmAddDisksForFullSyncTask extends Task {

	public HyperVSyncVmAddDisksForFullSyncTask() {
		tryLimit = Constants.getAsInt("pelvemex.workflow.clone.vc.op.retry.limit");
		tryDelay = Constants.getAsLong("pelvemex.workflow.clone.vc.op.retry.delay.in.ms");
	}

	private transient HyperVSyncVmWorkflow workflow = null;
	private boolean systemRestarted = false;

	@Override
	protected void execImpl(Workflow context) throws Exception {
		workflow = (HyperVSyncVmWorkflow) context;
		// Stored in a non-transient field, so the result travels with the task state.
		systemRestarted = isSystemRestarted(workflow, true);

		String message = this.getClass().getSimpleName() + " starts.";
		getWorkflow().updateTaskStatus(this, message);
		logDebug(this, getWorkflow().getId(), message);
		List<String> instanceUuids = getWorkflow().getTargetVmIds();
		List<String> pelvemexUuids = getWorkflow().getTargetVmPelvemexUuids();
		// Each check overwrites validationError, so only the last failing check is reported; with
		// both lists empty the message is "pelvemexUuids null or empty".
		String validationError = new String();
		if (CollectionUtils.isEmpty(instanceUuids)) {
			validationError = "InstanceUuids null or empty";
		}
		if (CollectionUtils.isEmpty(pelvemexUuids)) {
			validationError = "pelvemexUuids null or empty";
		}
		// The size comparison runs only when both lists are non-null, so a null list is reported
		// only by the emptiness checks above.
		if (instanceUuids != null && pelvemexUuids != null && instanceUuids.size() != pelvemexUuids.size()) {
			validationError = "instanceUuids size mismatches with pelvemexUuids.";
		}
		// An empty string means every check passed.
		if (!StringUtils.isEmpty(validationError)) {
			logError(this, getWorkflow().getId(), validationError);
			handleFailure(getWorkflow(), validationError);
		}
		getWorkflow().isFullVmSync();
		CrashpointManagerImpl.getInstance().debugPoint(
				"com.pelvemex.job.syncvm.hyperv.HyperVSyncVmAddDisksForFullSyncTask.Before");
		// instanceUuids and pelvemexUuids are paired by index, so both lists must be in the same VM
		// order.
		for (int i = 0; i < instanceUuids.size(); i++) {
			String instanceUuid = instanceUuids.get(i);
			String pelvemexUuid = pelvemexUuids.get(i);
			// Each pair must have both ids non-blank; a blank in either list fails the whole task.
			if (StringUtils.isBlank(instanceUuid) || StringUtils.isBlank(pelvemexUuid)) {
				handleFailure(getWorkflow(), "InstanceUuid or PelvemexUuid is null/blank for SyncVM");
			}
			VirtualMachine vm = getWorkflow().getHypervisorMultiplexor().virtualMachineByUuid(instanceUuid);
			if (vm == null) {
				String possibleReason = "Failed to find virtual machine with vmUuid: " + instanceUuid;
				message = Log.log(Log.Message.WF_SYNC_VM_RENAME_FILES_INVALID_ARGUMENT, possibleReason);
				logError(this, getWorkflow().getId(), message);
				handleFailure(getWorkflow(), message);
			}
			// check whether the VM can be represented as hyperv
			VirtualMachineManager virtualMachineManager = workflow.getHypervisorMultiplexor()
					.getRealManagerForVM(instanceUuid);
			if (virtualMachineManager instanceof HyperVVirtualMachineManager) {
				HyperVVirtualMachineManager manager = (HyperVVirtualMachineManager) virtualMachineManager;
				// The add-disks map is keyed by the VM's own uuid() rather than by the instance
				// uuid used for the lookup.
				List<String> addDisks = workflow.getAddDisksList().get(vm.uuid());
				CloneResult res = vm.addDisks(addDisks);
				Throwable[] errors = res.getErrors();
				// A non-null error array signals failure, and only the first error's message is
				// used; a blank message is replaced by "Failed to add disks.".
				if (errors != null) {
					assert (errors.length == 1);
					assert (errors[0] != null);
					String errorString = errors[0].getMessage();
					if (StringUtils.isBlank(errorString)) {
						errorString = "Failed to add disks.";
					}
					handleFailure(getWorkflow(), new VirtualMachineOperationException(errorString));
				}
			}
			else {
				// Any manager other than the Hyper-V one is treated as an unreachable host.
				handleFailure(getWorkflow(), "Cannot reach the Hyper-V host");
			}
		}
		CrashpointManagerImpl.getInstance().debugPoint(
				"com.pelvemex.job.syncvm.hyperv.HyperVSyncVmAddDisksForFullSyncTask.After");
		message = this.getClass().getSimpleName() + " completed.";
		logDebug(this, getWorkflow().getId(), message);
		getWorkflow().updateTaskStatus(this, message);
		outcome = TaskOutcome.FINISHED_OK;
	}

	public HyperVSyncVmWorkflow getWorkflow() {
		return workflow;
	}
}
