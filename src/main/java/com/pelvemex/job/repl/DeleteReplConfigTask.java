/*
 * Runs the recreate workflow's precondition check, which also loads the VM's outgoing
 * configurations, then removes each of them through the replication manager. The id of each
 * removed configuration is recorded on the workflow. CreateReplConfigTask recreates only those
 * ids, and the workflow compares their count with the loaded configurations. A null return or
 * thrown error for one configuration fails the task, but the loop goes on with the rest.
 */
package com.pelvemex.job.repl;

import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.util.Log;
import com.pelvemex.vm.VirtualMachine;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

public class DeleteReplConfigTask extends Task {

	private static transient Logger logger = Logger.getLogger("workflow");

	@Override
	protected void execImpl(Workflow context) throws Exception {

		RecreateReplConfigWorkflow myContext = (RecreateReplConfigWorkflow) context;
		logger.info("Starting execution of DeleteReplConfigTask for " + myContext.getVmId());

		// The check must run first because it fills the configuration collection read below; on
		// false no configuration is touched.
		if (!myContext.preconditionCheck()) {
			logger.debug("Precondition check failed (workflow id: " + myContext.getId()
					+ ") , not proceeding with repl config recreate workflow (id: " 
					+ myContext.getId() + ") for vm: " + myContext.getVmId());
			this.outcome = TaskOutcome.FINISHED_FAILED;
			return;
		}

		Collection<ReplVmConfiguration> rvc = myContext.getReplConfiguration();
		if(CollectionUtils.isNotEmpty(myContext.getReplConfiguration())) {
			logger.info("DeleteReplConfigTask for " + myContext.getVmId() + ". Existing replconfig: " + rvc.toString());	

			// The VM name only appears in log text and falls back to the id when the hypervisor
			// does not know the VM.
			String vmName = myContext.getVmId();
			VirtualMachine vm = RecreateReplConfigWorkflow.getReplManager().getHypervisorMultiplexor().virtualMachineByUuid(myContext.getVmId());
			if (vm != null) {
				vmName = vm.name();
			}

			ReplVmConfiguration currentConfig = null;
			for(ReplVmConfiguration repl : myContext.getReplConfiguration()) {
				try {
					// Kept outside the try so the catch block can name the configuration that
					// failed.
					currentConfig = repl;

					long idOfReplToBeRemoved = repl.getReplId();

					ReplVmConfiguration deletedConfig = RecreateReplConfigWorkflow.getReplManager().removeReplConfig(idOfReplToBeRemoved, false, true);

					if(deletedConfig != null) {
						myContext.addSuccessfullyRemovedReplId(idOfReplToBeRemoved);
					} else {
						logger.error("Could not delete older replication configuration for VM " + vmName + " at " + repl.getReplLink());
						this.outcome = TaskOutcome.FINISHED_FAILED;
					}
				} catch (Throwable t) {
					logger.error("Error while deleting older replication configuration: " + currentConfig.toString() + ". Reason: " + Log.backtrace(t));
					this.outcome = TaskOutcome.FINISHED_FAILED;
				}

				// Used to find if replication deleted or not
				if (TaskOutcome.FINISHED_FAILED != outcome) {
					// Once any iteration marks the task failed, later successes cannot reset it to
					// FINISHED_OK.
					this.outcome = TaskOutcome.FINISHED_OK;
				}
			}
		} else {
			// Nothing to delete; record the marker id instead of a real one.
			logger.info("DeleteReplConfigTask for " + myContext.getVmId() +", replConfigs are null");
			this.outcome = TaskOutcome.FINISHED_OK;
			// The marker keeps the removed-id list non-empty, so the workflow moves on to the
			// create step and refreshWarehouse treats something as removed.
			myContext.addSuccessfullyRemovedReplId(RecreateReplConfigWorkflow.REP_CFG_ALREADY_DELETED);
		}
		logger.info("RecreateReplConfigWorkflow for " + myContext.getVmId() + ", outcome is " + outcome.toString());
	}
}
