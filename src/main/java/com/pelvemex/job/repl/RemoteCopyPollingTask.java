/*
 * Polls the file system's asynchronous replication state for one workflow and publishes a
 * JobProgress on every pass. The loop stops when the last replicated snapshot equals the
 * workflow's snapshot id. Each pass first checks cancellation and expiry, then
 * buildWorkflowProgress fetches state through getReplStateInfo and converts it with
 * convertToJobReplStats. That conversion keeps the previous sample in previousReplStat as the
 * baseline for the next one, and may raise the workflow's totalBytesToReplicate. A replication
 * error is only reported and does not end the loop; only cancellation, expiry, an interrupt or
 * completion end it.
 */
package com.pelvemex.job.repl;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.ipc.generated.ReplBasicStats;
import com.pelvemex.ipc.generated.ReplErrorCode;
import com.pelvemex.ipc.generated.ReplGetStateInfo;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.platform.dataTransfer.RemoteCopyJobReplStats;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.repl.RemoteCopyManager;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplicationType;
import com.pelvemex.repl.common.CommonReplGetStateInfo;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Util;

import java.util.ArrayList;

import org.apache.log4j.Logger;

@XStreamAlias("RemoteCopyPollingTask")
public class RemoteCopyPollingTask extends Task {
    private static transient Logger logger = Logger.getLogger("workflow");
    /**
     * Previous stats sample, used as the baseline for the next conversion. It is transient, so it
     * is not serialized with the task, and the first conversion after it is null skips calculate.
     */
    private transient RemoteCopyJobReplStats previousReplStat = null;

    @Override
    protected void execImpl(Workflow context) throws Exception {
        logger.debug("RemoteCopyPollingTask is running.");
        long pollIntervalInMs = Constants.getRemoteCopyPollIntervalInMs();
        long fastPollMinIntervalInMs = Constants.getRemoteCopyFastPollMinIntervalMs();

        logger.debug("pollIntervalInMs:" + pollIntervalInMs);
        RemoteCopyWorkflow wf = (RemoteCopyWorkflow) context;
        ArrayList<String> vmIds = new ArrayList<String>();
        vmIds.add(wf.getVmId());

        while (true) {
            logger.debug("RemoteCopyPolling task is checking replication state with filesystem.");
            if (wf.isCancelled()) {
                logger.debug("Remote clone workflow has been cancelled, stop polling. Workflow id: " + wf.getId());
                outcome = TaskOutcome.CANCELLED;
                return;
            }
            // A null createTime turns off the expiry check. For example, with createTime T and an
            // expiration of 3,600,000 ms, the first pass after T plus one hour fails the task.
            if (wf.getCreateTime() != null && System.currentTimeMillis() > wf.getCreateTime().getTime()
                    + Constants.getRemoteCopyExpirationTimeInMs()) {
                logger.debug("Remote clone workflow has exceeded the maximum wait time. Workflow id: " + wf.getId());
                outcome = TaskOutcome.FINISHED_FAILED;
                return;
            }

            boolean isDone = false;
            ReplProgressInfo progressInfo = buildWorkflowProgress(wf);
            String status = null;
            boolean hasProgressError = false;
            // Done takes precedence over errors, and buildWorkflowProgress never sets both,
            // because its error branch returns before any done check. A missing or unreadable
            // state leaves both unset and is reported as RUNNING.
            if (progressInfo.isDone()) {
                isDone = true;
                status = JobState.SUCCESS.toString();
            } else if (progressInfo.replErrorText != null) {
                status = progressInfo.replErrorText;
                hasProgressError = true;
            } else {
                status = JobState.RUNNING.toString();
            }

            // This can store null when no stats were obtained on this pass, and the cleanup task
            // reuses this value for its own progress.
            wf.setLastReplStats(progressInfo.stats);
            JobProgress progress = RemoteCopyWorkflow.buildJobProgress(vmIds, wf.getId(), wf.getReplLinkId(), wf.getJobState(), getTaskName(),
                    status, progressInfo.stats, hasProgressError);
            wf.saveJobProgress(progress);

            if (isDone) {
                break;
            } // done

            try {
                // Poll faster while the replication is running normally
                if (!isDone && status.equals(JobState.RUNNING.toString())) {
                    // For example, a 10000 ms poll with a 3000 ms minimum sleeps max(3000, 5000) =
                    // 5000 ms. A 4000 ms poll sleeps max(3000, 2000) = 3000 ms. Error statuses use
                    // the full interval.
                    long shortSleepTime = Math.max(fastPollMinIntervalInMs, pollIntervalInMs / 2);
                    Thread.sleep(shortSleepTime);
                } else {
                    Thread.sleep(pollIntervalInMs);
                }
            } catch (InterruptedException ex) {
                // Restoring the interrupt flag before rethrowing lets the interruption end the
                // task instead of being lost inside the loop.
                Thread.currentThread().interrupt();
                throw ex;
            } catch (Exception ex) {

            } // ignore
        } // while

        logger.debug("Remote clone workflow: " + wf.getId()
                + " detected the replication is done. Next step is cleanup");
        outcome = TaskOutcome.FINISHED_OK;
    }

    /**
     * Returns an empty result (not done, no error, no stats) when the state is missing or its
     * error code is not no-error, so the caller keeps polling. A nonzero replication error number
     * fills in the error code and text instead.
     */
    ReplProgressInfo buildWorkflowProgress(RemoteCopyWorkflow wf) {
        ReplProgressInfo res = new ReplProgressInfo();

        ReplGetStateInfo replState = getReplStateInfo(wf);

        if (replState == null || replState.getStatus() == null) {
            logger.debug("Replication state object is invalid.");
            return res;
        }

        if (!ReplErrorCode.ReplErrNoError.equals(replState.getErrorCode())) {
            logger.debug("Failed to retrieve replication stae from filesystem.");
            return res;
        }

        if (replState.getStatus().getReplErrorNumber() != 0) {
            res.replErrorCode = replState.getStatus().getReplErrorNumber();
            // The text fetched with true becomes the user-visible status; the variant fetched with
            // false is only logged.
            res.replErrorText = ReplManager.getInstance().getErrorCodeMessage(replState.getStatus().getReplErrorNumber(), true,
                    ReplicationType.ASYNC);
            logger.warn("RemoteCopyPollingTask: errorCode: " + replState.getStatus().getReplErrorNumber() + ", errorMessage:"
                    + ReplManager.getInstance().getErrorCodeMessage(replState.getStatus().getReplErrorNumber(), false, ReplicationType.ASYNC));
            return res;
        }

        res.replErrorCode = 0;
        res.replErrorText = null;

        RemoteCopyJobReplStats stats = convertToJobReplStats(replState, wf);

        if (stats == null) {
            logger.debug("No replication statistic available, just continue");
            return res;
        }

        res.stats = stats;

        // Keep the total to replicate at least as large as what is still remaining
        if (wf.getTotalBytesToReplicate() < stats.getBytesRemaining()) {
            wf.setTotalBytesToReplicate(stats.getBytesRemaining());
        }

        SnapshotGlobalIdWrapper lastReplicatedSnapshotGlobalIdWrapper = SnapshotGlobalIdWrapper
                .toSnapshotGlobalIdWrapper(replState.getStatus().getLastReplicatedSnapshotGlobalId());

        // Completion is detected by matching the snapshot id. setIsDone runs after res.stats is
        // assigned, so those stats are forced to 100 percent.
        if (lastReplicatedSnapshotGlobalIdWrapper.equals(wf.getSnapshotId())) {
            res.setIsDone(true);
        }

        return res;
    }

    /**
     * Returns null when the manager reports an error or throws PelvemexException. Other exceptions
     * propagate to the caller.
     */
    ReplGetStateInfo getReplStateInfo(RemoteCopyWorkflow wf) {
        try {
            CommonReplGetStateInfo res = RemoteCopyManager.getReplManager()
                    .getReplState(wf.getReplVmConfigId(), ReplicationType.ASYNC, false);
            // Rebuilds the generated state type from the common result, mapping the error code by
            // its numeric value and passing through the basic stats and status info.
            if (res.getErrorCode().isNoError()) {
                return new ReplGetStateInfo(ReplErrorCode.findByValue(res.getErrorCode().getValue()), res.getReplBasicStats(),
                        res.getReplStatusInfo());
            } else {
                logger.debug("getReplState returns error, stat is not collected. ErrorCode: " + res.getErrorCode().getValue());
            }
        } catch (PelvemexException ex) {
            logger.debug("Failed to get the replication stats: " + ex.toString());
        }
        return null;
    }

    /**
     * This also replaces previousReplStat, so calling it between polls changes the baseline that
     * the next poll's calculation uses.
     */
    public synchronized RemoteCopyJobReplStats getReplStats(RemoteCopyWorkflow wf) {
        return convertToJobReplStats(getReplStateInfo(wf), wf);
    }

    RemoteCopyJobReplStats convertToJobReplStats(ReplGetStateInfo state, RemoteCopyWorkflow wf) {
        // A null state here comes from getReplStats when getReplStateInfo failed, and it yields
        // null stats without touching previousReplStat.
        if (state == null) {
            return null;
        }

        ReplBasicStats stats = state.getStats();

        // The sample is stamped with the current time. calculate then gets the previous sample and
        // the workflow's current total to work with.
        RemoteCopyJobReplStats currentStats = new RemoteCopyJobReplStats(System.currentTimeMillis(),
                stats.getLogicalBytesRemaining(), stats.getLogicalBytesReplicated(), stats.getPhysicalBytesReplicated(),
                wf.getReplLinkId());

        if (previousReplStat != null) {
            currentStats.calculate(previousReplStat, wf.getTotalBytesToReplicate());
            logger.debug("After calculated: " + currentStats.toString());
        }

        // Every non-null conversion becomes the new baseline, whether or not calculate ran.
        previousReplStat = currentStats;
        return currentStats;
    }

    /**
     * Mutable result of one poll. Its defaults mean not done, no error and no stats, which the
     * loop treats as still running.
     */
    class ReplProgressInfo {
        private boolean isDone;
        int replErrorCode = 0;
        String replErrorText;
        RemoteCopyJobReplStats stats;

        public boolean isDone() {
            return isDone;
        }

        public void setIsDone(boolean isDone) {
            // Percent is forced to complete only when stats are already attached; without stats
            // the done flag is set alone.
            if (stats != null && isDone) {
                stats.setPercentCompleted(Util.convertRealToPercent(1.0));
            }

            this.isDone = isDone;
        }
    }
}
