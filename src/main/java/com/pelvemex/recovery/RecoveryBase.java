/*
 * Gives recovery classes shared access to singleton services, plus one routine that turns
 * replication byte counts into stored group statistics and job progress. getReplManager caches its
 * instance in a protected field; the other getters call their factory or getInstance on every use.
 * updateReplGroupStats derives rate, time remaining and percent done, saves the stats, and deletes
 * them once the sync is done. It then calls updateSyncOnceJobProgress, which records the progress
 * under the stats id as a VM snapshot sync job.
 */
package com.pelvemex.recovery;

import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.crashpoints.CrashpointManager;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.FileOperations;
import com.pelvemex.ipc.generated.Replication;
import com.pelvemex.job.JobService;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.platform.dataTransfer.RemoteCopyJobReplStats;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.persist.ReplGroupStats;
import com.pelvemex.util.Log;
import com.pelvemex.vm.HypervisorMultiplexor;

import org.apache.log4j.Logger;

public abstract class RecoveryBase {

    /**
     * Shared by every subclass through the "recovery" log category.
     */
    protected static Logger logger = Logger.getLogger("recovery");

    /**
     * Filled on the first call to getReplManager; a value a subclass sets before that is kept.
     */
    protected ReplManager replManager = null;

    public ReplManager getReplManager() {
        if (replManager == null) {
            replManager = ReplManager.getInstance();
        }
        return replManager;
    }

    protected CrashpointManager getCrashpointManager() {
        return CrashpointManagerImpl.getInstance();
    }

    protected HypervisorMultiplexor getHypervisorMultiplexor() {
        return HypervisorMultiplexor.getInstance();
    }

    protected Replication.Iface getReplService() {
        return ServiceFactory.getReplicationService();
    }

    protected FileOperations.Iface getFileOpertionService() {
        return ServiceFactory.getFileOperationsService();
    }

    protected RecoverySyncManager getRecoverySyncManager() {
        return RecoverySyncManagerImpl.getInstance();
    }

    protected SnapshotManager getSnapshotManager() {
        return SnapshotManager.getInstance();
    }

    protected ServiceGroupManager getServiceGroupManager() {
        return ServiceGroupManagerImpl.getInstance();
    }

    protected JobService getJobService() {
        return JobService.getInstance();
    }

    protected SnapshotInventory getSnapshotInventory() {
        return SnapshotInventoryImpl.getInstance();
    }

    /**
     * Util method to update repl group stats.
     *
     * @param totalBytesReplicated
     * @param totalBytesRemaining
     */
    protected void updateReplGroupStats(ReplGroupStats replGroupStats, long totalBytesReplicated, long totalBytesRemaining,
            boolean isDone) {
        // This fallback rate of 1,000,000 bytes per second is used when nothing has been
        // replicated yet or no time has passed since the start.
        final long kMinTransferRateBps = 1 * 1000 * 1000; // in bytes per sec
        double rate = 0;
        long timeRemainingInSec = 0;
        long timeNow = System.currentTimeMillis();
        long T0 = replGroupStats.getStartTime().getTime();
        if (totalBytesReplicated != 0 && (timeNow != T0)) {
            // Converts milliseconds to seconds; the timeNow != T0 check keeps this divisor
            // non-zero.
            double timeDiff = (timeNow - T0) / 1000.0;
            rate = totalBytesReplicated / timeDiff;
        } else {
            rate = kMinTransferRateBps;
        }
        double percentageDone = 0;
        // The cast truncates. Example: 500,000,000 bytes replicated over 100 s gives 5,000,000
        // B/s, and 1,000,000,000 bytes remaining then gives 200 s. With nothing replicated, the
        // fallback rate gives 1,000 s for the same remainder.
        timeRemainingInSec = (long) (totalBytesRemaining / rate);
        if (totalBytesRemaining + totalBytesReplicated > 0) {
            // Guarded so that two zero counts leave 0 percent instead of dividing by zero.
            // Example: 250 replicated and 750 remaining gives 25.0.
            percentageDone = (100 * totalBytesReplicated) / (double) (totalBytesRemaining + totalBytesReplicated);
        }

        // Set the data
        replGroupStats.setDone(isDone);
        // The rate and percentage are not stored on the stats; the percentage goes only to the job
        // progress.
        replGroupStats.setTimeRemainingInSec(timeRemainingInSec);
        replGroupStats.setTotalBytesRemaining(totalBytesRemaining);
        replGroupStats.setTotalBytesReplicated(totalBytesReplicated);

        try {
            // A save failure is logged and processing continues, so the job progress is still
            // updated below.
            getServiceGroupManager().saveReplGroupStats(replGroupStats);
        } catch (ServiceGroupException e) {
            logger.error("RecoveryManager: Failed to save repl group stats for group " + replGroupStats.getGroupId() + " after collecting repl snapshot sync stats. Exception: "
                    + Log.backtrace(e));
        }

        // Delete stats if done
        if (isDone) {
            // The stats id doubles as the job id in updateSyncOnceJobProgress, so progress is
            // still written under it after this record is deleted.
            String statsId = replGroupStats.getStatsId();
            try {
                getServiceGroupManager().deleteReplGroupStats(statsId);
                RecoveryManagerImpl.logRecoveryDebugMessage("successfully deleted repl group stats " + statsId + " for group " + replGroupStats.getGroupId());
            } catch (ServiceGroupException e) {
                logger.warn("RecoveryManager: Failed to delete repl group stats " + statsId + ". Error: " + Log.backtrace(e));
            }
        }

        RecoveryManagerImpl.logRecoveryDebugMessage("Updating ReplGroupStats bytes statistics for group " + replGroupStats.getGroupId() + ". Total bytes remaining: " +
                totalBytesRemaining + ", Total bytes replicated: " + totalBytesReplicated + ", Is done: " + isDone);

        // Runs last so the job progress reads the done flag and time remaining set above.
        updateSyncOnceJobProgress(replGroupStats, totalBytesRemaining, totalBytesReplicated, percentageDone);
    }

    /**
     * Util method to update the syncOnce job progress from the repl group stats.
     *
     * @param replGroupStats
     * @param bytesRemaining
     * @param bytesReplicated
     * @param percentageDone
     */
    protected void updateSyncOnceJobProgress(ReplGroupStats replGroupStats, long bytesRemaining, long bytesReplicated, double percentageDone) {
        String jobId = replGroupStats.getStatsId();
        // Reuses the existing progress for this id when present; otherwise a new record is
        // started.
        JobProgress jobProgress = getJobService().getJobProgress(jobId);
        if (jobProgress == null) {
            jobProgress = new JobProgress(jobId);
        }

        if (replGroupStats.isDone()) {
            jobProgress.setJobState(JobState.SUCCESS);
        } else {
            jobProgress.setJobState(JobState.RUNNING);
        }

        jobProgress.setJobType(JobType.VM_SNAPSHOT_SYNC);
        jobProgress.setTargetVmIds(replGroupStats.getSnapshottedPelvemexUuids());
        jobProgress.setServiceGroupId(replGroupStats.getGroupId());

        // The start time is passed in epoch milliseconds, taken from the stats' start date.
        final RemoteCopyJobReplStats stats = new RemoteCopyJobReplStats(replGroupStats.getStartTime().getTime(),
                bytesRemaining, bytesReplicated, 0, "");
        // Done forces 100 percent whatever was computed, e.g. when both byte counts were zero and
        // the computed value is 0.
        if (replGroupStats.isDone()) {
            stats.setPercentCompleted(100);
        } else {
            stats.setPercentCompleted(percentageDone);
        }
        stats.setTimeRemainingInSecond(replGroupStats.getTimeRemainingInSec());
        jobProgress.setReplStats(stats);
        // Stores the progress under the same id read above, replacing or adding the record.
        getJobService().addJobProgress(jobId, jobProgress);
    }
}
