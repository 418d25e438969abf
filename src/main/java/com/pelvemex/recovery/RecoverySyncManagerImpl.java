package com.pelvemex.recovery;

import com.google.common.collect.Multimap;
import com.pelvemex.ipc.generated.DRFailoverState;
import com.pelvemex.ipc.generated.ReplBasicStats;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.repl.ReplicationType;
import com.pelvemex.repl.common.CommonReplGetStateInfo;
import com.pelvemex.svg.model.ServiceGroupMember;
import com.pelvemex.svg.persist.ReplGroupStats;
import com.pelvemex.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections.CollectionUtils;

/**
 * Manages prepare failover.
 */
public class RecoverySyncManagerImpl extends RecoveryBase implements RecoverySyncManager {

    /**
     * Created lazily by the first getInstance call and shared after that.
     */
    private static RecoverySyncManager instance = null;                               // The one instance of this class.

    protected String querySyncStatusTimerName = "querysync-status-task-runner";       // The replgroup sync status task runner name.
    protected Timer querySyncStatusTimer = null;                                      // The timer that runs the sync status checker task.
    private final Object timerLock = new Object();                                    // The timer lock.
    private boolean syncStatusRunning = false;                                        // Is the sync status timer running?

    public static final long REPL_GROUP_SYNC_TASK_INTERVAL_MS = 10000L;               // The replgroup sync task run interval.

    public static RecoverySyncManager getInstance() {
        // The lock is the RecoverySyncManager interface's class object, so concurrent first calls
        // create only one instance.
        synchronized (RecoverySyncManager.class) {
            if (instance == null) {
                instance = new RecoverySyncManagerImpl();
            }
        }
        return instance;
    }

    /**
     * Does nothing if polling is already running. Otherwise it starts one daemon timer that runs
     * the sync task immediately and then every 10 seconds.
     */
    @Override
    public void startQuerySyncStatusTask() {
        synchronized (timerLock) {
            // Is the timer already running?
            if (syncStatusRunning) {
                logger.debug("start(): sync status timer already running");
                return;
            }

            // Launch the sync status timer.
            logger.debug("start(): Starting sync status timer");

            // Cancels any earlier timer before replacing it, so at most one timer thread is
            // polling.
            if ( querySyncStatusTimer != null) {
                querySyncStatusTimer.cancel();
            }
            querySyncStatusTimer = new Timer(querySyncStatusTimerName, true);
            querySyncStatusTimer.schedule(new ReplGroupSyncTask(), 0, REPL_GROUP_SYNC_TASK_INTERVAL_MS);
            syncStatusRunning = true;
        }
    }

    /**
     * Also called from inside ReplGroupSyncTask.run while timerLock is held. The monitor is
     * reentrant, so that call does not deadlock. Cancelling from within the task lets the current
     * run finish but prevents further runs.
     */
    protected void stopQuerySyncStatusTask() {
        synchronized (timerLock) {
            // Is the timer already stopped?
            if (!syncStatusRunning) {
                logger.debug("stop(): sync status already stopped");
                return;
            }

            // Stop the sync status timer.
            if (querySyncStatusTimer != null) {
                querySyncStatusTimer.cancel();
                querySyncStatusTimer = null;
                logger.debug("stop(): sync status timer canceled");
            }

            // Successfully cancelled timer.
            syncStatusRunning = false;
            logger.debug("stop(): sync status stopped successfully");
        }
    }

    /**
     * Runs a single progress update on demand, outside timerLock and independent of the timer.
     */
    @Override
    public void checkSyncStatus(FailoverGroup fog, ReplGroupStats replGroupStats) {
        updateReplGroupProgress(fog, replGroupStats);
    }

    /**
     * Sync status task for a group that updates the repl group stats with updated progress from the file system.
     */
    protected class ReplGroupSyncTask extends TimerTask {
        @Override
        public void run() {
            // The whole tick runs under timerLock, so a start or stop cannot interleave with a
            // tick.
            synchronized (timerLock) {
                try {
                    // Iterate through failover groups and update repl group stats progress for groups that are in prepare failover.
                    Collection<FailoverGroup> groups = getServiceGroupManager().getFailoverGroups();

                    // With no failover groups, any leftover stats are marked done with their byte
                    // counts unchanged, and polling stops.
                    if (CollectionUtils.isEmpty(groups)) {
                        Collection<ReplGroupStats> statsList = getServiceGroupManager().getReplGroupStats();
                        if (CollectionUtils.isNotEmpty(statsList)) {
                            String msg = "RecoveryManager: Found non-empty repl group stats that have not yet completed when no "
                                    + "service group exists. Setting stats progress to completed.";
                            logger.debug(msg);

                            for (ReplGroupStats stats : statsList) {
                                updateReplGroupStats(stats, stats.getTotalBytesReplicated(), stats.getTotalBytesRemaining(), true);
                            }
                        }

                        stopQuerySyncStatusTask();
                        return;
                    }

                    // The timer keeps running only while some tick finds a stats entry that is not
                    // done.
                    boolean foundRunningJobs = false;
                    for (FailoverGroup fog : groups) {
                        String groupId = fog.getId();

                        // Check if the group has no members.
                        if (CollectionUtils.isEmpty(fog.getAllMembers())) {
                            continue;
                        }

                        // Update progress for all running repl group jobs.
                        if (fog.getState() == DRFailoverState.FailoverPrimary) {
                            List<ReplGroupStats> replGroupStatsList = getServiceGroupManager().getReplGroupStatsByGroup(groupId);
                            if (CollectionUtils.isEmpty(replGroupStatsList)) {
                                continue;
                            }

                            for (ReplGroupStats replGroupStats : replGroupStatsList) {
                                if (replGroupStats == null || replGroupStats.isDone()) {
                                    continue;
                                }

                                // Update stats.
                                updateReplGroupProgress(fog, replGroupStats);
                                foundRunningJobs = true;
                            }
                        }
                    }

                    // Stop if no still running jobs were found.
                    if (!foundRunningJobs) {
                        stopQuerySyncStatusTask();
                    }
                } catch (Exception e) {
                    logger.error("Error performing recovery sync monitoring. Exception: " + Log.backtrace(e));

                    // Stop the task on exception.
                    stopQuerySyncStatusTask();
                }
            }
        }
    }

    /**
     * Update the prepare failover progress for VMs by getting current replication status from the file system.
     * @param fog Failover group object.
     * @param replGroupStats Repl group stats object.
     */
    protected void updateReplGroupProgress(FailoverGroup fog, ReplGroupStats replGroupStats) {
        // Totals are summed over all members. The group is done only if no processed member is
        // still behind its sync snapshot. Members without a VM stat add nothing and keep done; a
        // member whose config or state cannot be read clears done, so the group is not reported
        // done until every member with a VM stat has been checked.
        Collection<ServiceGroupMember> members = fog.getAllMembers();
        List<String> snapshottedPelvemexUuids = replGroupStats.getSnapshottedPelvemexUuids();
        if (snapshottedPelvemexUuids == null) {
            snapshottedPelvemexUuids = new ArrayList<>();
        }

        long totalBytesReplicated = 0;
        long totalBytesRemaining = 0;

        // This map is fetched once per call and keyed by pelvemex UUID. A Guava Multimap returns an
        // empty collection for a missing key, which leaves replVmConfig null.
        Multimap<String, ReplVmConfiguration> realtimeOutgoingReplConfigPelvemexUuidKeyMap = getReplManager().fetchLatestFilesystemOutgoingReplConfigsWithPelvemexUuidKeys();

        boolean done = true;
        for (ServiceGroupMember member : members) {
            String pelvemexUuid = member.getId();

            // Get the repl vm stats.
            ReplGroupStats.VmStats vmStat = replGroupStats.findReplVmStat(pelvemexUuid);
            if (vmStat == null) {
                logger.error("RecoveryManager: ReplVmStats is null for vmId " + pelvemexUuid + " while updating syncOnce progress.");
                continue;
            }

            // Get the repl config.
            Collection<ReplVmConfiguration> replVmConfigs = realtimeOutgoingReplConfigPelvemexUuidKeyMap.get(pelvemexUuid);
            ReplVmConfiguration replVmConfig = null;
            // The first enabled SRM config for the member is used, and any others are ignored.
            for (ReplVmConfiguration replConfig : replVmConfigs) {
                if (getReplManager().isEnabledSrmReplConfig(replConfig)) {
                    replVmConfig = replConfig;
                    break;
                }
            }

            if (replVmConfig == null) {
                logger.error("RecoveryManager: Failed to retrieve ReplVmConfiguration from FS for group " + fog.getId() + " while updating syncOnce progress.");
                done = false;
                continue;
            }

            // Get the repl status info.
            CommonReplGetStateInfo commonReplGetStateInfo;
            try {
                commonReplGetStateInfo = getReplManager().getReplState(replVmConfig.getReplId(), ReplicationType.ASYNC, false);
            } catch (Exception e) {
                logger.error("RecoveryManager: Failed to retrieve ReplGetStateInfo from FS for replId " + replVmConfig.getReplId()
                        + " and group " + fog.getId() + ". Exception: " + Log.backtrace(e));
                done = false;
                continue;
            }

            if (commonReplGetStateInfo == null || !commonReplGetStateInfo.getErrorCode().isNoError()) {
                String errorReason = commonReplGetStateInfo == null ? "ReplGetStateInfo is null" : commonReplGetStateInfo.getErrorCode().toString();
                logger.error("RecoveryManager: Failed to retrieve ReplGetStateInfo for replId " + replVmConfig.getReplId()
                        + " while updating syncOnce progress, reason: " + errorReason);
                done = false;
                continue;
            }

            // Initialize variables.
            ReplBasicStats statsNow = commonReplGetStateInfo.getReplBasicStats();
            SnapshotGlobalId snapshotGlobalId = commonReplGetStateInfo.getReplStatusInfo().getLastReplicatedSnapshotGlobalId();
            SnapshotGlobalIdWrapper wrapper = new SnapshotGlobalIdWrapper(snapshotGlobalId);

            long syncCreatedVMSnapshotId = vmStat.getSnapshotId();
            long statsNowLastReplicatedSnapshotId = commonReplGetStateInfo.getReplStatusInfo().lastReplicatedSnapshotIdSourceOnly;
            // Bytes replicated since the T0 baseline. For example, 1000 bytes at T0 and 1600 now
            // gives 600.
            long vmStatsNowBytesReplicated = statsNow.getLogicalBytesReplicated() - vmStat.getLogicalBytesReplicatedT0();

            totalBytesReplicated += vmStatsNowBytesReplicated;
            // This per-VM remaining count goes only to the VM stat. The group's remaining total is
            // computed from the T0 figures below.
            long vmStatsNowBytesRemaining = statsNow.getLogicalBytesRemaining();

            // A failed VM stat update is only logged. The member still counts toward the totals
            // and done.
            try {
                replGroupStats.updateReplVmStat(pelvemexUuid, wrapper, vmStatsNowBytesReplicated, vmStatsNowBytesRemaining);
            } catch (RecoveryException e) {
                RecoveryManagerImpl.logRecoveryDebugMessage("Failed to update repl vm stat for group " + fog.getId() + ", reason: " + e.toString());
            }

            // The VM is complete once the last replicated snapshot id reaches the snapshot id
            // recorded for this sync. Completed VMs add nothing to totalBytesRemaining.
            if (statsNowLastReplicatedSnapshotId >= syncCreatedVMSnapshotId) {
                String msg = String.format("Recovery sync manager completed sync once for VM and found a current replicated snapshot " +
                                "{pelvemexUUID: %s, instanceUUID: %s, groupId: %s, replId: %d, vmBytesReplicated: %d, vmBytesRemaining: %d, " +
                                "totalBytesReplicated: %d, totalBytesRemaining: %d, syncCreatedVMSnapshotId: %d, lastReplicatedSnapshotId: %d}",
                        pelvemexUuid, member.getInstanceUuid(), fog.getId(), replVmConfig.getReplId(), vmStatsNowBytesReplicated,
                        vmStatsNowBytesRemaining, totalBytesReplicated, totalBytesRemaining, syncCreatedVMSnapshotId, statsNowLastReplicatedSnapshotId);
                RecoveryManagerImpl.logRecoveryDebugMessage(msg);
            } else {
                done = false;

                // Update the remaining bytes to indicate the difference between the replStatsT0 and current sum,
                // if replication for the vm has started.
                long t0ReplicatedAndRemainingSum = vmStat.getLogicalBytesReplicatedT0() + vmStat.getLogicalBytesRemainingT0();
                if (statsNow.getLogicalBytesReplicated() < t0ReplicatedAndRemainingSum) {
                    totalBytesRemaining += t0ReplicatedAndRemainingSum - statsNow.getLogicalBytesReplicated();
                }

                String msg = String.format("Recovery sync manager replication status for VM " +
                                "{pelvemexUUID: %s, instanceUUID: %s, groupId: %s, replId: %d, vmBytesReplicated: %d, vmBytesRemaining: %d, " +
                                "totalBytesReplicated: %d, totalBytesRemaining: %d, syncCreatedVMSnapshotId: %d, lastReplicatedSnapshotId: %d}",
                        pelvemexUuid, member.getInstanceUuid(), fog.getId(), replVmConfig.getReplId(), vmStatsNowBytesReplicated,
                        vmStatsNowBytesRemaining, totalBytesReplicated, totalBytesRemaining, syncCreatedVMSnapshotId, statsNowLastReplicatedSnapshotId);
                RecoveryManagerImpl.logRecoveryDebugMessage(msg);
            }
        }

        // Totals and the done flag are written even when some members were skipped.
        updateReplGroupStats(replGroupStats, totalBytesReplicated, totalBytesRemaining, done);
    }
}
