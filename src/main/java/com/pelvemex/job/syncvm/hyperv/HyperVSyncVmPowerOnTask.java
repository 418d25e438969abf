/*
 * Powers on every target VM of a Hyper-V sync workflow, refreshing each one through the hypervisor
 * multiplexor first. A failing VM is recorded and the loop moves on, so one bad VM does not stop
 * the others. When the loop ends, any recorded failure sets a FINISHED_FAILED outcome with a
 * TaskException built from the list. Otherwise the outcome is FINISHED_OK.
 */
package com.pelvemex.job.syncvm.hyperv;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.job.TaskException;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.VirtualMachine;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

@XStreamAlias("HyperVSyncVmPowerOnTask")
public class HyperVSyncVmPowerOnTask extends Task {
	/**
	 * The inherited tryLimit and tryDelay are set from the clone operation retry settings in
	 * Constants.
	 */
	public HyperVSyncVmPowerOnTask() {
		tryLimit = Constants.getAsInt("pelvemex.workflow.clone.vc.op.retry.limit");
		tryDelay = Constants.getAsLong("pelvemex.workflow.clone.vc.op.retry.delay.in.ms");
	}

	/**
	 * Assigned from the context at the start of each execImpl call and marked transient so it is
	 * not stored with the serialized task.
	 */
	private transient HyperVSyncVmWorkflow workflow;

	@Override
	protected void execImpl(Workflow context) throws Exception {
		workflow = (HyperVSyncVmWorkflow) context;

		String message = getClass().getSimpleName() + " starts.";
		logDebug(this, workflow.getId(), message);
		workflow.updateTaskStatus(this, message);

		CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.hyperv.SyncVmPowerOnTask.Before");
		List<String> failedVms = new ArrayList<>();

		List<String> instanceUuids = workflow.getTargetVmIds();
		// The assert only runs when the JVM has assertions enabled; without them, an empty list
		// skips the loop and the task reports success.
		assert CollectionUtils.isNotEmpty(instanceUuids) : "vmIds is null or empty";

		CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.hyperv.SyncVmPowerOffTask.Before");

		workflow.getRenameVmInfo();
		for (String instanceUuid : instanceUuids) {
			VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().refreshVm(instanceUuid);
			// A VM that cannot be refreshed is recorded by its instance UUID alone, because no
			// name is available.
			if (vm == null) {
				logError(this, workflow.getId(), "Failed to refresh virtual machine by instance UUID: " + instanceUuid);
				failedVms.add(instanceUuid);
				continue;
			}
			// Power-on exceptions are logged at debug level and recorded as "name:uuid", for
			// example "web01:abc", so the remaining VMs are still attempted.
			try {
				vm.powerOn();
			} catch (Exception ex) {
				logger.debug(Log.backtrace(ex));
				logger.debug("Failed to power on VM: " + vm.name() + ", " + vm.uuid());
				failedVms.add(vm.name() + ":" + vm.uuid());
			}
		}

		CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.hyperv.SyncVmPowerOnTask.After");

		// The failure path sets the outcome and the last known exception instead of throwing, so
		// every failed entry appears together in one status message.
		if (CollectionUtils.isNotEmpty(failedVms)) {
			message = Log.log(Log.Message.WF_SYNC_VM_POWER_ON_FAILED, new Object[]{failedVms});
			logDebug(this, workflow.getId(), message);
			workflow.updateTaskStatus(this, message);
			setLastKnownException(new TaskException(message));
			outcome = TaskOutcome.FINISHED_FAILED;
		} else {
			message = getClass().getSimpleName() + " completed.";
			logDebug(this, workflow.getId(), message);
			workflow.updateTaskStatus(this, message);
			outcome = TaskOutcome.FINISHED_OK;
		}
	}
}
