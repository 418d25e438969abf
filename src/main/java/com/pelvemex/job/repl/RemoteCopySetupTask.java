/*
 * Creates, or after a system restart recovers, the one-shot replication configuration for a remote
 * copy workflow, and records its id on the workflow. If the data map's restart flag is set, the
 * task clears it and searches the ONESHOT_ALL configurations for one whose link and destination
 * directory match the workflow, reusing it instead of creating a duplicate. Otherwise, or when
 * nothing matches, it calls createRemoteCopyRequest. On success it saves progress and finishes OK.
 * A null configuration or any throwable saves error progress and retries until tryLimit, then
 * saves a final failure status.
 */
package com.pelvemex.job.repl;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.repl.RemoteCopyManager;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.util.Constants;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

@XStreamAlias("SetupRemoteCopyTask")
public class RemoteCopySetupTask extends Task {
    private static transient Logger logger = Logger.getLogger("workflow");

    public RemoteCopySetupTask() {
        // The retry limit is read at construction and compared with the inherited tryCount after
        // each failed attempt.
        tryLimit = Constants.getRemoteCopySetupMaxRetry();
        logger.debug("Retry limit: " + tryLimit);
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        logger.debug("RemoteCopySetupTask is running.");
        RemoteCopyWorkflow wf = (RemoteCopyWorkflow) context;

        // Cancellation is checked before any manager call, so a cancelled workflow creates
        // nothing.
        if (wf.isCancelled()) {
            outcome = TaskOutcome.CANCELLED;
            return;
        }

        ArrayList<String> vmIds = new ArrayList<String>();
        vmIds.add(wf.getVmId());

        boolean hasProgressError = false;
        String status = "";

        try {
            ReplVmConfiguration replVmConfiguration = null;
            ReplVmConfiguration targetConfig = null;
            boolean systemRestart = false;
            // Data map key of the system restart flag
            Object systemRestartObject = wf.getDataMap().get(219);
            if (systemRestartObject != null) {
                // The cast expects a Boolean; any other type throws ClassCastException, which the
                // catch below turns into the retry path.
                systemRestart = (Boolean) systemRestartObject;
            }
            if (systemRestart) {
                logger.debug("starting task from a system restart or failover");
                // Clear the restart flag so that a later retry creates a new request.
                wf.getDataMap().put(219, Boolean.FALSE);
                RemoteCopyManager.getReplManager().refresh();
                Collection<ReplVmConfiguration> configs = RemoteCopyManager.getReplManager()
                        .getOneshotReplVmConfigurations(ReplManager.ReplVmConfigurationType.ONESHOT_ALL);
                // The first configuration that matches both the link id and the destination
                // directory wins. Each configuration's link is found through
                // findReplLinkByReplDestId using its repl id.
                for (ReplVmConfiguration config : configs) {
                    ReplLink replLink = RemoteCopyManager.getReplManager().findReplLinkByReplDestId(config.getReplId());
                    // Make sure that the repl link configuration is matching the current workflow
                    if (replLink != null && replLink.getId().equals(wf.getReplLinkId())) {
                        // Also, make sure the target directory is still matching.
                        if (wf.getDestinationDirectory().equals(config.getOneShotDestDir())) {
                            replVmConfiguration = config;
                            logger.debug("Found a matching repl configuration: " + replVmConfiguration.toString());
                            break;
                        }
                    }
                }
            }

            // A new request is made both on a normal start and on a restart with no match. A null
            // return from createRemoteCopyRequest falls through to the retry path.
            if (replVmConfiguration == null) {
                targetConfig = RemoteCopyManager.getReplManager().createRemoteCopyRequest(wf.getVmId(), wf.getSnapshotId(), wf.getReplLinkId(),
                        wf.getDestinationDirectory(), wf.getVmPelvemexUuid());
            } else {
                targetConfig = replVmConfiguration;
            }

            if (targetConfig != null) {
                // The polling task reads this id to query state, and the cleanup task deletes the
                // configuration by it and rejects values of 0 or less.
                wf.setReplVmConfigId(targetConfig.getReplId());
                status = "Remote clone setup task is successful";
                JobProgress progress = RemoteCopyWorkflow.buildJobProgress(vmIds, wf.getId(), wf.getReplLinkId(), wf.getJobState(),
                        getTaskName(), status, wf.getLastReplStats(), hasProgressError);
                wf.saveJobProgress(progress);

                outcome = TaskOutcome.FINISHED_OK;
                return;
            }
        } catch (Throwable t) {
            // Any throwable is only logged at debug level and then handled exactly like a null
            // configuration.
            logger.debug("Remote clone setup task has failed. Reason: " + t.toString());
        }

        hasProgressError = true;

        status = "Attempting remote clone setup...";
        JobProgress progress = RemoteCopyWorkflow.buildJobProgress(vmIds, wf.getId(), wf.getReplLinkId(), wf.getJobState(), getTaskName(), status,
                null, hasProgressError);
        wf.saveJobProgress(progress);

        logger.debug("Retry: " + tryCount + ", retry limit: " + tryLimit);
        // With tryLimit 3, tryCount 2 gives RETRY and tryCount 3 gives FINISHED_FAILED.
        if (tryCount < tryLimit) {
            outcome = TaskOutcome.RETRY;
        } else {
            // On the last attempt two progress records are saved: the "Attempting" one above, then
            // this final failure status.
            status = "Unable to setup remote clone";
            progress = RemoteCopyWorkflow.buildJobProgress(vmIds, wf.getId(), wf.getReplLinkId(), wf.getJobState(), getTaskName(), status, null,
                    hasProgressError);
            wf.saveJobProgress(progress);
            outcome = TaskOutcome.FINISHED_FAILED;
        }
    }
}
