package com.pelvemex.job.cloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.snapshot.RestoreCloudSnapshotManager;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Restore cloud snapshot setup task.
 * Create file system replication configuration to restore cloud job.
 * Returns status FINISHED_OK if replication configuration is successfully created or already exists
 * Returns status FINISHED_FAILED otherwise
 *
 */
@XStreamAlias(" RestoreCloudSnapshotSetupTask ")
public class RestoreCloudSnapshotSetupTask extends Task {

    private transient static Logger logger = Logger.getLogger("workflow");

    @Override
    protected void execImpl(Workflow context) throws Exception {
        logger.debug("RestoreCloudSnapshotSetupTask is running");

        RestoreCloudSnapshotWorkflow wf = (RestoreCloudSnapshotWorkflow)context;

        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.cloud.RestoreCloudSnapshotSetupTask#CancelWorkflowBeforeSetupDelay");

        // Check if this workflow has been cancelled
        if (wf.isCancelled()) {
            outcome = TaskOutcome.CANCELLED;
            wf.updateTaskStatus(this, "Workflow is cancelled");
            return;
        }

        ArrayList<String> vmIds = new ArrayList<String>();
        vmIds.add(wf.getVmId());
        String status = "";

        try {
            if (wf.getReplId() > 0) {
                // we have already setup repl so short-circuit. This could be in the case
                // where we fail and restart, or retry the workflow.
                status = "Setup is already done.";
                outcome = TaskOutcome.FINISHED_OK;
                wf.updateTaskStatus(this, status);
                return; // we are good.
            }

            long replId = -1L; // dummy default value signifying not created yet.

            replId = RestoreCloudSnapshotManager.getSnapshotManager().
                    createRestoreCloudSnapshotRequest(wf.getVmId(), wf.getVmName(),
                            wf.getPelvemexUuid(), wf.getSnapshotGlobalId(),
                            wf.getUploaderFsUuid(), wf.getcloudDestinationId(),
                            wf.getRetentionMinutes());

            // Zero or negative means no config was created. That falls through to FINISHED_FAILED,
            // and this task sets no retry.
            if (replId > 0) {
                // The id is stored before the status update and cache refresh, so a rerun
                // short-circuits above even if those later steps throw.
                wf.setReplId(replId);

                logger.debug("create restore cloud snapshot request submitted, got replId " + replId);

                CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.cloud.RestoreCloudSnapshotSetupTask#CancelWorkflowAfterSetupDelay");

                status = "Restore cloud snapshot setup task is successful";
                outcome = TaskOutcome.FINISHED_OK;
                wf.updateTaskStatus(this, status);
                // Refresh the replication cache
                RestoreCloudSnapshotManager.getReplManager().refresh();

                return; // the repl job is set up.
            }
        } catch (Throwable t) {
            status = "Resore cloud snapshot setup task failed. Reason: " + Util.getMessage(t);
            logger.debug(status);
        }

        // Status is empty here only when replId was not positive and nothing was thrown.
        if(status.isEmpty()) {
            status = "Restore cloud snapshot setup task failed.";
        }
        outcome = TaskOutcome.FINISHED_FAILED;
        wf.updateTaskStatus(this, status);
    }
}
