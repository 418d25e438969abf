/*
 * Polls the filesystem for the state of a cloud snapshot restore and publishes its progress on the
 * workflow. Each run stops on cancellation or once the retry count is past its limit. Otherwise it
 * records progress from the replication stats and finishes OK when the workflow reports the
 * restore complete. The outcome starts as RETRY each run, so an incomplete restore is polled again
 * after tryDelay. Error codes found in errorCodeList fail the task. Any change in the bytes still
 * remaining resets tryCount, so the limit counts polls in a row with no progress.
 */
package com.pelvemex.job.cloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.ipc.generated.CloudReplBasicStats;
import com.pelvemex.ipc.generated.CloudReplErrorCode;
import com.pelvemex.ipc.generated.CloudReplGetStateInfo;
import com.pelvemex.ipc.generated.CloudReplStateReply;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.RestoreCloudSnapshotJobProgress;
import com.pelvemex.snapshot.RestoreCloudSnapshotManager;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

@XStreamAlias("RestoreCloudSnapshotPollingTask")
public class RestoreCloudSnapshotPollingTask extends Task {

    private transient static Logger logger = Logger.getLogger("workflow");
    /**
     * Error codes, held as decimal strings, that end polling as failed. They are matched against
     * the string form of the reply's integer codes.
     */
    List<String> errorCodeList;
    /**
     * Transient, so it is not saved with the task and starts again at 0.
     */
    private transient long lastPolledBytesRemaining = 0;

    /**
     * With the defaults, 10000 polls 20000 ms apart allow about 200,000 s, roughly 55.6 hours,
     * without progress before failing.
     */
    public RestoreCloudSnapshotPollingTask() {
        // try up to 10000 times, 20 seconds apart, by default or as per configuration
        tryLimit = Constants.getAsInt("pelvemex.cloud.restore.polling.maxretry", 10000);
        tryDelay = Constants.getAsLong("pelvemex.cloud.restore.trydelay.ms", 20000);
        String errorcodeArray[] = Constants.getAsArray("pelvemex.cloud.restore.polling.errorcodes", "39003,39002,39042,"
                + "39041,27001,39014");
        errorCodeList = Arrays.asList(errorcodeArray);
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        logger.debug("RestoreCloudSnapshotPollingTask is running.");

        RestoreCloudSnapshotWorkflow wf = (RestoreCloudSnapshotWorkflow)context;
        boolean allContinue = true;
        String message = "";
        logger.debug("RestoreCloudSnapshotPolling task is checking replication state with file system.");
        // RETRY is the default outcome. Only cancellation, the retry cap, a listed error code or
        // completion change it below.
        outcome = TaskOutcome.RETRY;
        if (wf.isCancelled()) {
            message = getClass().getSimpleName() + ": Restore cloud snapshot workflow has been cancelled. stop polling. Workflow id: " + wf.getId();
            outcome = TaskOutcome.CANCELLED;
            wf.updateTaskStatus(this, message);
            return;
        }

        // The test is strictly greater than, so a tryCount equal to tryLimit still polls once
        // more.
        if (tryCount > tryLimit) {
            message = getClass().getSimpleName() + ": reached max retry limit " + tryCount;
            outcome = TaskOutcome.FINISHED_FAILED;
            Log.log(Log.Message.WF_RESTORE_CLOUD_SNAP_COMPLETED_FAILED, wf.getVmName(), message);
            wf.updateTaskStatus(this, message);
            return;
        }

        // This call may set outcome to FINISHED_FAILED. The completion check below can still
        // replace it with FINISHED_OK.
        message = getClass().getSimpleName() + ": " +  updateWorkflowProgress(wf);

        float percentCompleted = 0;
        // Completion is decided by the workflow, not by the state reply.
        allContinue = wf.checkRestoreCompleted();
        if (allContinue) {
            logger.debug("Restore cloud snapshot workflow: " + wf.getId() +
                    " detected that restore is done. Next step is cleanup ");
            percentCompleted = 100;
            wf.updateProgressPercent(percentCompleted);
            setLastKnownException(null);
            message = getClass().getSimpleName() + " has completed successfully.";
            outcome = TaskOutcome.FINISHED_OK;
        }
        wf.updateTaskStatus(this, message);
    }

    /**
     * Gets one state reply and handles three cases: a missing or partial reply, an error code on
     * the state or its status, or a good reply. Only a good reply publishes a progress object, and
     * the method returns the message used for the task status.
     */
    private String updateWorkflowProgress(RestoreCloudSnapshotWorkflow wf) {
        CloudReplStateReply reply = getCloudReplStateInfo(wf);
        String message = "";
        CloudReplGetStateInfo replState = null;
        if (reply != null && reply.getReplStatesSize() > 0) {
            replState = reply.getReplStates().get(0);
        }
        // A failed query (null reply) or a reply with no state, stats or status leaves the outcome
        // as RETRY and records an exception for reporting.
        if (reply == null || replState == null || replState.getStats() == null || replState.getStatus() == null) {
            message = "Received invalid repl state from Filesystem. ";
            setLastKnownException(new Exception(message));
            logger.debug(message);
            return message;
        } else if (!(CloudReplErrorCode.CloudReplErrNoError.equals(replState.getErrorCode()) &&
                CloudReplErrorCode.CloudReplErrNoError.equals(replState.getStatus().getErrorCode()))) {
            String errorCodeValue =  Integer.toString(replState.getErrorCode().getValue());
            String statusErrorCodeValue = Integer.toString(replState.getStatus().getErrorCode().getValue());
            if (!CloudReplErrorCode.CloudReplErrNoError.equals(replState.getErrorCode())) {
                message = "Failed to retrieve restore cloud snapshot status from Filesystem. Errorcode:  " + replState.getErrorCode();
            } else {
                message = "Failed to retrieve restore cloud snapshot status from Filesystem. Status Errorcode:" + replState.getStatus().getErrorCode();
            }
            // For example, a status code of 39002 is in the default list and fails the task. An
            // unlisted code only records the error and keeps retrying.
            if (errorCodeList.contains(errorCodeValue) || errorCodeList.contains(statusErrorCodeValue)) {
                outcome = TaskOutcome.FINISHED_FAILED;
                Log.log(Log.Message.WF_RESTORE_CLOUD_SNAP_COMPLETED_FAILED, wf.getVmName(), message);
            }
            setLastKnownException(new Exception(message));
            logger.debug(message);
            return message;
        } else {
        // Keeps the last snapshot global id the filesystem replicated as the workflow's snapshot
        // id after the restore.
        if (replState.getStatus() != null && replState.getStatus().getLastReplicatedSnapshotGlobalId() != null) {
            wf.setSnapshotGlobalIdAfterRestore(replState.getStatus().getLastReplicatedSnapshotGlobalId());
        }
        RestoreCloudSnapshotJobProgress progress = new RestoreCloudSnapshotJobProgress(wf.getId());
        progress.setCloudSnapshotIdToRestoreFrom(wf.getSnapshotGlobalId());
        progress.setCloudSnapshotInstanceIdToRestoreFrom(wf.getSnapshotInstanceId());
        CloudReplBasicStats stats = replState.getStats();
        if (stats != null) {
            // On the first poll the stored value is 0, so any nonzero remaining count resets
            // tryCount too.
            if (lastPolledBytesRemaining != stats.getLogicalBytesRemaining()) {
                // any change in the remaining bytes counts as progress,
                // so the retry count starts over.
                tryCount = 0;
            }

            progress.setLogicalBytesRemaining(stats.getLogicalBytesRemaining());
            progress.setLogicalBytesReplicated(stats.getLogicalBytesReplicated());
            progress.setPhysicalBytesReplicated(stats.getPhysicalBytesReplicated());
            progress.setTimeStampInMs(System.currentTimeMillis());

            lastPolledBytesRemaining = stats.getLogicalBytesRemaining();
        }

        message = "Polling";
        // The percentage is worked out by the progress object after the byte counts above are set.
        // When stats are missing it has no byte counts to use.
        progress.setProgressPercent(progress.calculatePercentage());
        // also include the target VM ids on whose directory we are setting up restore
        progress.setTargetVmIds(wf.getTargetVmIds());
        // at least provide the status field
        progress.setStatus(getClass().getSimpleName() + ": " + message);

        wf.setWorkflowProgress(progress);
        return message;
        }
    }

    /**
     * Exceptions are logged and turned into null, which updateWorkflowProgress treats as an
     * invalid reply and retries.
     */
    private CloudReplStateReply getCloudReplStateInfo(RestoreCloudSnapshotWorkflow wf) {
        try {
            CloudReplStateReply reply = RestoreCloudSnapshotManager.getReplServiceMultiplexor().getState(wf.getReplId());
            logger.debug("getCloudReplStateInfo :" + reply);
            return reply;
        } catch (Exception ex) {
            logger.debug("Failed to get the replication stats: " + ex);
            return null;
        }
    }
}
