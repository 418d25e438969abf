/*
 * Deletes the filesystem replication config that the restore workflow's setup created, looking it
 * up by the workflow's replId. A non-positive replId fails at once. Success or "not found"
 * finishes OK. Any other error code, or any throwable, ends in RETRY while tryCount is below
 * tryLimit, and in FINISHED_FAILED after that, with the status written back to the workflow.
 */
package com.pelvemex.job.cloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.repl.ReplicationType;
import com.pelvemex.repl.common.CommonReplErrorCode;
import com.pelvemex.snapshot.RestoreCloudSnapshotManager;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Restore cloud snapshot cleanup task.
 * This task will delete the replication config from file system
 *
 */
@XStreamAlias("RestoreCloudSnapshotCleanupTask")
public class RestoreCloudSnapshotCleanupTask extends Task {

    private transient static Logger logger = Logger.getLogger("workflow");

    /**
     * The retry limit comes from configuration and defaults to 10.
     */
    public RestoreCloudSnapshotCleanupTask() {

        // Retry limit for removing the resources created by the setup task
        this.tryLimit = Constants.getAsInt("pelvemex.cloud.restore.cleanup.maxretry", 10);
        logger.debug("Retry limit: " + tryLimit);
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        logger.debug("RestoreCloudSnapshotCleanupTask is running.");

        RestoreCloudSnapshotWorkflow wf = (RestoreCloudSnapshotWorkflow)context;
        long replId = wf.getReplId();
        // The status stays empty when the call throws, and is replaced by the error-code text when
        // one comes back.
        String status = new String();
        assert(replId > 0) : "Replication id for the restoreJob is invalid." + "vm: " + wf.getPelvemexUuid();

        // An invalid replId fails the task without retrying, because retrying cannot change the
        // id. With -ea the assert above fires first.
        if (replId <= 0) {
            outcome = TaskOutcome.FINISHED_FAILED;
            return;
        }

        // Remove the replication configuration on FileSystem
        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.cloud.RestoreCloudSnapshotCleanupTask#DelayBeforeCleanup");
        try {
            logger.debug("RestoreCloudSnapshot workflow deleting replConfig with replId: " + replId);
            // Only one id is sent, so only the first error code in the result is looked at.
            List<CommonReplErrorCode> errorCodes =
                    (RestoreCloudSnapshotManager.getReplServiceMultiplexor().deleteReplConfigs(Arrays.asList(replId), ReplicationType.CLOUD));

            assert( CollectionUtils.isNotEmpty(errorCodes)) : "deleteReplConfigs returned empty result replId: " + replId;
            if (CollectionUtils.isNotEmpty(errorCodes)) {
                final CommonReplErrorCode errorCode = errorCodes.get(0);
                status = "Remove restore cloud snapshot replication config errorCode: " + errorCode.toString();
                logger.debug(status);
                // A config that is not found counts as deleted, so running again after an earlier
                // successful delete still finishes OK.
                if (errorCode.isNoError() || errorCode.isNoErrNotFound()) {
                    outcome = TaskOutcome.FINISHED_OK;
                    return;
                } else {
                    // Filesystem error
                    LogThrottler.logOneTime(Log.Message.REPL_FILESYSTEM_ERROR.getIdentifier(),
                            Log.Message.REPL_FILESYSTEM_ERROR, "Failed to delete restore configuration for VM: " +
                                    wf.getVmName() + "replId: " + replId +
                                    ", message: " + " ErrorCode: " + errorCode.findByValue());
                }
            }
        } catch (Throwable t) {
            Log.log(Log.Message.REPL_FILESYSTEM_ERROR, "Failed to delete restore configuration for VM: " +
                    wf.getVmName() + "replId: " + replId + ", message: " + Util.getMessage(t));
        }

        logger.debug("Retry: " + tryCount + ", retry limit: " + tryLimit);
        // For example, with tryLimit 10 a tryCount of 3 gives RETRY and a tryCount of 10 gives
        // FINISHED_FAILED. Either way the status gets the class-name prefix.
        if (tryCount < tryLimit) {
            status = getClass().getSimpleName() + " retrying : " + status;
            outcome = TaskOutcome.RETRY;
        } else {
            status = getClass().getSimpleName() + " failed : " + status;
            outcome = TaskOutcome.FINISHED_FAILED;
        }

        wf.updateTaskStatus(this, getClass().getSimpleName() + ": " + status);
    }
}
