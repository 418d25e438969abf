/*
 * Deletes the workflow's asynchronous replication configuration from the file system, retrying up
 * to a configured limit. execImpl reads replVmConfigId from the RemoteCopyWorkflow and asks
 * RemoteCopyManager to delete that configuration. If the delete reports an error or throws, the
 * task saves an error JobProgress carrying the workflow's last replication stats. It then picks
 * RETRY or FINISHED_FAILED by comparing the inherited tryCount and tryLimit.
 */
package com.pelvemex.job.repl;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.repl.RemoteCopyManager;
import com.pelvemex.repl.ReplicationType;
import com.pelvemex.repl.common.CommonReplErrorCode;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import java.util.ArrayList;

import org.apache.log4j.Logger;

@XStreamAlias("RemoteCopyCleanupTask")
public class RemoteCopyCleanupTask extends Task {
    private static transient Logger logger = Logger.getLogger("workflow");

    public RemoteCopyCleanupTask() {
        // tryLimit is set once, when the task is built, and is compared with tryCount at the end
        // of each failed run.
        tryLimit = Constants.getRemoteCopyCleanupMaxRetry();
        logger.debug("Retry limit: " + tryLimit);
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        logger.debug("RemoteCopyCleanupTask is running.");
        RemoteCopyWorkflow wf = (RemoteCopyWorkflow) context;

        long replId = wf.getReplVmConfigId();
        // An id of 0 or less counts as missing, and the task fails at once without the retry path,
        // because nothing later in this method could supply an id.
        if (replId <= 0L) {
            logger.debug("replId is invalid.");
            outcome = TaskOutcome.FINISHED_FAILED;
            return;
        }

        try {
            logger.info("RemoteCopy workflow deleting replConfig " + replId);
            CommonReplErrorCode errorCode = RemoteCopyManager.getReplManager()
                    .deleteReplConfigFromFS(replId, ReplicationType.ASYNC);

            logger.debug("Remove remote clone replication config errorCode: " + errorCode.toString());

            // Success returns before any progress is saved, so this task writes progress only when
            // it fails.
            if (errorCode.isNoError()) {
                outcome = TaskOutcome.FINISHED_OK;
                return;
            }
            Log.log(Log.Message.REPL_FILESYSTEM_ERROR, new Object[]{"Failed to delete remote clone repl config in file system for VM " + replId
                    + ", reason: " + errorCode.toString()});
        } catch (Throwable t) {
            // Catching Throwable sends exceptions and errors down the same retry path as a
            // reported error code.
            Log.log(Log.Message.REPL_FILESYSTEM_ERROR,
                    new Object[]{"Failed to create repl configuration for VM: " + replId + ", message: " + t.toString()});
        }

        ArrayList<String> vmIds = new ArrayList<String>();
        vmIds.add(wf.getVmId());
        // The error flag marks this progress record as failed even when the outcome below is
        // RETRY.
        boolean hasProgressError = true;
        String status = "Attempting to clean-up the remote clone configuration.";
        JobProgress progress = RemoteCopyWorkflow.buildJobProgress(vmIds, wf.getId(), wf.getReplLinkId(), wf.getJobState(), getTaskName(), status,
                wf.getLastReplStats(), hasProgressError);
        wf.saveJobProgress(progress);

        logger.debug("Retry: " + tryCount + ", retry limit: " + tryLimit);
        // With tryLimit 3, tryCount 2 gives RETRY and tryCount 3 gives FINISHED_FAILED.
        if (tryCount < tryLimit) {
            outcome = TaskOutcome.RETRY;
        } else {
            outcome = TaskOutcome.FINISHED_FAILED;
        }
    }

}
