/*
 * Recreates, in the recreate workflow, only those saved outgoing configurations whose ids the
 * workflow lists as removed, passing each one's settings to the replication manager. The first
 * configuration returned for each is recorded on the workflow, and each replication link that
 * returned nothing is collected for one failure log entry. Any empty result or thrown error sets
 * outcome to FINISHED_FAILED. If outcome is not already FINISHED_FAILED, it is set to FINISHED_OK,
 * and the workflow's next() reads this outcome.
 */
package com.pelvemex.job.repl;

import com.google.common.collect.Lists;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Second task of RecreateReplConfigWorkflow. It recreates each saved outgoing configuration for
 * the VM that the first task removed and records the first returned replId per configuration.
 */
public class CreateReplConfigTask extends Task {

	private static transient Logger logger = Logger.getLogger("workflow");


	@Override
	protected void execImpl(Workflow context) throws Exception {
		logger.debug("Starting execution of CreateReplConfigTask");
		RecreateReplConfigWorkflow myContext = (RecreateReplConfigWorkflow) context;
		List<String> failedReplLinks = Lists.newArrayList();
		try {

			long newlyCreatedReplId = -1L;

			// recreate only when no configuration was recreated yet

			if (!myContext.isConfigurationCreated()) {

				// This loop runs only when isConfigurationCreated finds no outgoing configuration
				// outside those captured before deletion. Otherwise nothing is created and the
				// task goes straight to the outcome check.
				for(ReplVmConfiguration replConfig : myContext.getReplConfiguration()) {
					// Only the configurations that the delete step removed are recreated.
					if (!myContext.getSuccessfullyRemovedReplId().contains(replConfig.getReplId())) {
						continue;
					}
					ReplVmConfiguration conf = replConfig;
					// Both lists hold one element, the VM id and false. The other literal booleans
					// are fixed, and every remaining argument is copied from the saved
					// configuration.
					Collection<ReplVmConfiguration> resultConfigs = RecreateReplConfigWorkflow.getReplManager().createVmReplConfig(Collections.singletonList(myContext.getVmId()),
							Collections.singletonList(false),
							conf.getReplLink(),
							conf.getLagThresholdMinutes(),
							true,
							conf.isSystemDefault(),
							conf.isDisabled(),
							conf.getDRFailoverState(),
							conf.getFailoverGroupId(),
							conf.getFailoverGroupName(),
							conf.getFailoverSourceDir(),
							conf.getFailoverVmDir(),
							conf.getFailoverDestDir(),
							conf.getFailoverSrmTargetKey(),
							conf.getPeerFilesystemUUID(),
							false,
							false,
							false,
							false,
							conf.getSmFlags(),
							conf.getBackupVmSchedule()
							);

					// Only the first configuration of the result is used
					if(resultConfigs.isEmpty()) {
						logger.info("CreateReplConfigTask for " + myContext.getVmId() + ", resultConfigs is empty. "
								+ "Could not recreate replicationConfig to destination " + conf.getReplLink());
						// A failed configuration does not stop the loop; the remaining removed
						// configurations are still tried.
						this.outcome = TaskOutcome.FINISHED_FAILED;
						failedReplLinks.add(conf.getReplLink());
					}else {
						newlyCreatedReplId = resultConfigs.iterator().next().getReplId();
						logger.info("CreateReplConfigTask for " + myContext.getVmId() + ", got replId " + newlyCreatedReplId);
						// Recorded ids make the workflow's refreshWarehouse update the warehouse
						// even if a later configuration fails.
						myContext.addSuccessfullyCreatedReplId(newlyCreatedReplId);
					}
				}
			} else {
				logger.info("CreateReplConfigTask for " + myContext.getVmId() +", replconfig already exist. New replId: " + newlyCreatedReplId);
			}


			// Used to find if replication created or not
			if (TaskOutcome.FINISHED_FAILED != outcome) {
				// FINISHED_OK is set only when no iteration marked the task failed, so one empty
				// result fails the whole task.
				this.outcome = TaskOutcome.FINISHED_OK;
			} else {
				Log.log(Log.Message.WF_RECREATE_REPL_CONFIG_FAILED_TO_CREATE,
						myContext.getVmId(),
						"New configurations not created for destinations: " + failedReplLinks.toString());
			}

		}  catch (Throwable t) {
			logger.error("Unexpected error while recreating new replication configurations for vm with Instance UUID " +
					myContext.getVmId() + ". Reason: " + Log.backtrace(t));

			// A thrown error stops the loop at that configuration; ids recorded before it stay on
			// the workflow.
			this.outcome = TaskOutcome.FINISHED_FAILED;
			
			Log.log(Log.Message.WF_RECREATE_REPL_CONFIG_FAILED_TO_CREATE,
					myContext.getVmId(),
					t.getLocalizedMessage());
		}
		logger.info("CreateReplConfigTask for " + myContext.getVmId() + ", outcome is " + outcome.toString());
	}
}
