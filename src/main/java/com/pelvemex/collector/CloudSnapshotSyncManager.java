package com.pelvemex.collector;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SnapshotAttributesDataPoint;
import com.pelvemex.db.transactions.GetSnapshotAttributesDataPoint;
import com.pelvemex.db.transactions.GetSnapshotCount;
import com.pelvemex.db.transactions.GetSnapshotGlobalId;
import com.pelvemex.db.transactions.SetSnapshotAttributesDataPoint;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.CloudPerVMSnapshotAttrs;
import com.pelvemex.ipc.generated.CloudPerVMSnapshots;
import com.pelvemex.ipc.generated.CloudRepl;
import com.pelvemex.ipc.generated.CloudReplAdoptVMstoreReply;
import com.pelvemex.ipc.generated.CloudReplAdoptVMstoreRequest;
import com.pelvemex.ipc.generated.CloudReplErrorCode;
import com.pelvemex.ipc.generated.CloudReplGetAttrSnapshotsReply;
import com.pelvemex.ipc.generated.CloudReplGetAttrSnapshotsRequest;
import com.pelvemex.ipc.generated.CloudReplGetVMstoreOwnershipStatusReply;
import com.pelvemex.ipc.generated.CloudReplGetVMstoreOwnershipStatusRequest;
import com.pelvemex.ipc.generated.CloudReplListSnapshotsReply;
import com.pelvemex.ipc.generated.CloudReplListSnapshotsRequest;
import com.pelvemex.ipc.generated.CloudReplListVmsReply;
import com.pelvemex.ipc.generated.CloudReplListVmsRequest;
import com.pelvemex.ipc.generated.CloudReplOwnershipStatus;
import com.pelvemex.ipc.generated.CloudReplSnapshotFilter;
import com.pelvemex.ipc.generated.CloudReplUnAdoptVMstoreReply;
import com.pelvemex.ipc.generated.CloudReplUnAdoptVMstoreRequest;
import com.pelvemex.ipc.generated.CloudReplVMStoreInfo;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.ipc.generated.SnapshotGlobalIdAndUpdateTime;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.JobService;
import com.pelvemex.job.cloud.adoption.AdoptCloudRepositoryWorkflow;
import com.pelvemex.job.cloud.adoption.CloudSnapshotsPerVm;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.persist.Updatable;
import com.pelvemex.platform.model.SnapshotCloudBackupInfo;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapperWithLastUpdatedTs;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.snapshot.CloudReplException;
import com.pelvemex.snapshot.CloudReplException.CloudReplExceptionType;
import com.pelvemex.snapshot.SnapshotAdoptionException;
import com.pelvemex.snapshot.model.SnapshotRepositoryPartition;
import com.pelvemex.snapshot.model.SnapshotRepositoryPartitionSyncState;
import com.pelvemex.util.BatchedCollection;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.NamedThreadFactory;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.Util;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;

/**
 * Extends SnapshotSyncManager, whose tLogger, snapshotInventoryImpl, getDatabase and
 * classification, filtering and deletion helpers are used throughout; this class supplies the
 * cloud side, turning CloudRepl replies into inserts and deletes for one partition at a time.
 */
public class CloudSnapshotSyncManager extends SnapshotSyncManager
{
    // Cloud snapshot sync thread pool
    // cloudRepoSnapshotSubmitExecutor submits jobs to cloudRepoSnapshotActionExecutor
    // cloudRepoSnapshotActionExecutor runs deletion or sync runnables
    private ExecutorService cloudRepoSnapshotSubmitExecutor;
    /**
     * The submit executor has one thread, so repo-level requests run one after another, and a
     * CloudSnapshotSyncSubmitter that is still waiting for the filesystem UUID holds up every
     * request queued behind it; the action pool size comes from a property read once in the
     * constructor.
     */
    private ExecutorService cloudRepoSnapshotActionExecutor;

    /**
     * Equals 4 * 1024 * 1024; it and FILES_LIMIT are handed to persistence.register in init for
     * the partition type, and what they bound is decided by the persistence service.
     */
    private static final long   COMPACT_LIMIT = 4194304L; // 4MB
    private static final int    FILES_LIMIT = 2;

    /**
     * Client given to the constructor and used for listVms, listSnapshots, getAttrSnapshots,
     * getNumSnapshotManagedByVMStore and adoptVMstore; unAdoptVMstore and
     * getVMstoreOwnershipStatus instead go through getCloudReplicationService(), which fetches a
     * client from ServiceFactory on each call.
     */
    private CloudRepl.Iface cloudSnapshotService;
    private PersistenceService persistence = PersistenceService.getInstance();
    /**
     * Keyed by SnapshotCloudBackupInfo built from uploader filesystem UUID and repository ID,
     * holding at most one partition per key. The map object is also the monitor for partition
     * reads and writes, and after a successful write the entry is often replaced by the object
     * that persistence.write returned.
     */
    private Map<SnapshotCloudBackupInfo, SnapshotRepositoryPartition> repoPartitionMap;
    /**
     * Per key, the sync and deletion runners that have been submitted and not yet cleaned up. The
     * submit methods keep at most one entry per action per key, and each runner removes the first
     * entry of its own action in its finally block; emptied lists stay in the map and are reused.
     * Guarded by synchronizing on this map.
     */
    private Map<SnapshotCloudBackupInfo, List<CloudSnapshotRunner>> repoRunnerMap;

    /**
     * Set true inside the partition loop of runCloudFullSync and back to false in its finally
     * block; read through isFullSyncForPartitionsRunning().
     */
    AtomicBoolean isFullSyncForPartitionsRunning = new AtomicBoolean(false);
    /**
     * Cleared at the start of runCloudFullSync and set again in its finally block, so true means
     * the last pass ended, whether it succeeded or threw.
     */
    AtomicBoolean isFullSyncForPartitionsDone = new AtomicBoolean(false);

    /**
     * Last value reported by getNumSnapshotManagedByVMStore, stored by updateSnapshotsInDatabase
     * and zero until that first call. Accessed through the synchronized getter and setter, which
     * lock on the manager instance.
     */
    long numOfReplicatedSnapshots = 0;

    /**
     * Cooperative cancellation: cancel() sets a flag and nothing more, so a running job stops only
     * where it next checks isCancelled(); isDone() is set in the runners' finally blocks and tells
     * the submit methods which entries still need cancelling.
     */
    interface CancellableRunner
    {
        void cancel();
        boolean isCancelled();
        boolean isDone();
    }

    /**
     * Kind of job recorded in repoRunnerMap; the submit methods compare it to decide whether a
     * request duplicates a pending job.
     */
    enum SnapshotRepositoryPartitionAction {
        SYNC_PARTITION(0, "sync partition"),
        DELETE_PARTITION(1, "delete partition");

        private int code;
        private String name;

        private SnapshotRepositoryPartitionAction(int code, String name)
        {
            this.code = code;
            this.name = name;
        }

        /**
         * Linear scan over the constants by numeric code, so for example 1 returns
         * DELETE_PARTITION; a code with no constant throws IllegalArgumentException.
         */
        public static SnapshotRepositoryPartitionAction valueOf(int c)
        {
            for (SnapshotRepositoryPartitionAction action : SnapshotRepositoryPartitionAction.values()) {
                if (action.code == c) {
                    return action;
                }
            }
            throw new IllegalArgumentException("unknown code");
        }

        /**
         * Finds the constant whose code equals this one, which with distinct codes is the constant
         * itself, and returns its readable name such as "sync partition", so log lines show that
         * text.
         */
        @Override
        public String toString()
        {
            for (SnapshotRepositoryPartitionAction action : SnapshotRepositoryPartitionAction.values()) {
                if (action.code == code) {
                    return name;
                }
            }
            throw new IllegalArgumentException("unknown code");
        }
    }

    /**
     * Pairs a runner with its action so entries in repoRunnerMap can be matched by kind and
     * cancelled or polled without knowing the concrete runner class.
     */
    class CloudSnapshotRunner
    {
        private CancellableRunner runner;
        private SnapshotRepositoryPartitionAction action;
        public CloudSnapshotRunner(CancellableRunner runner, SnapshotRepositoryPartitionAction action) {
            this.runner = runner;
            this.action = action;
        }

        public SnapshotRepositoryPartitionAction getAction()
        {
            return action;
        }

        public void cancel()
        {
            runner.cancel();
        }

        public boolean isCancelled()
        {
            return runner.isCancelled();
        }

        public boolean isDone()
        {
            return runner.isDone();
        }
    }

    // Submits a sync job for the repository once the filesystem UUID is available
    class CloudSnapshotSyncSubmitter implements Runnable
    {
        private String syncRepoId;

        public CloudSnapshotSyncSubmitter(String repoId)
        {
            this.syncRepoId = repoId;
        }

        /**
         * Polls Util.getFileSystemUUID until it returns a value, sleeping the configured delay
         * (10000 ms by default) between tries, then submits a sync job that uses the local
         * filesystem UUID as uploader. Anything thrown during the sleep, interruption included, is
         * swallowed and polling continues with no limit on tries; because the submit executor has
         * one thread, later requests queue behind this wait.
         */
        @Override
        public void run()
        {
            String filesystemId = null;
            while (filesystemId == null) {
                filesystemId = Util.getFileSystemUUID();
                if (filesystemId == null) {
                    try {
                        // The property is read on every wait, so a changed value applies from the
                        // next sleep.
                        int CLOUD_SNAPSHOT_SYNC_WAIT_FOR_FS_UP_IN_MS = Constants.getAsInt("pelvemex.com.cloud.snapshot.sync.wait.for.fs.up.ms", 10000);
                        Thread.sleep(CLOUD_SNAPSHOT_SYNC_WAIT_FOR_FS_UP_IN_MS);
                    } catch (Throwable t) {
                        // do nothing
                    }
                }
            }
            submitCloudSnapshotSyncJob(filesystemId, syncRepoId);
        }
    }

    // Submits deletion jobs for every partition of the deleted repository
    class CloudSnapshotDeletionSubmitter implements Runnable
    {
        private String deletedRepoId;

        public CloudSnapshotDeletionSubmitter(String repoId)
        {
            this.deletedRepoId = repoId;
        }

        /**
         * Scans under the repoPartitionMap lock and submits one deletion job for each partition
         * whose repository ID matches, one per uploader filesystem; submitCloudSnapshotDeletionJob
         * then takes the repoRunnerMap lock inside, keeping partition map before runner map. If no
         * partition has this repository ID, nothing is submitted.
         */
        @Override
        public void run()
        {
            synchronized (repoPartitionMap)
            {
                for (SnapshotCloudBackupInfo cbi : repoPartitionMap.keySet())
                {
                    if (cbi.getRepositoryId().equals(deletedRepoId))
                    {
                        submitCloudSnapshotDeletionJob(cbi.getUploaderFilesystemUUID(), deletedRepoId);
                    }
                }
            }
        }
    }

    /**
     * Removes one partition: when required it tells the filesystem to unadopt the VMstore, then
     * marks the partition deleted, deletes its cloud snapshot rows and drops it from
     * repoPartitionMap.
     */
    class CloudSnapshotDeletionRunner implements Runnable, CancellableRunner
    {
        private String deletedRepoId;
        private String deletedUploaderFsId;
        private AtomicBoolean isCancelled;
        private AtomicBoolean finished;

        public CloudSnapshotDeletionRunner(String uploaderFsId, String repoId) {
            this.deletedRepoId = repoId;
            this.deletedUploaderFsId = uploaderFsId;
            finished = new AtomicBoolean(false);
            isCancelled = new AtomicBoolean(false);
        }

        @Override
        public void cancel()
        {
            isCancelled.set(true);
        }

        @Override
        public boolean isCancelled()
        {
            return isCancelled.get();
        }

        @Override
        public boolean isDone()
        {
            return finished.get();
        }

        /**
         * The loop body runs at most once, because it either sets finished or leaves by an
         * exception; a cancel before the start skips the body, but the finally block still removes
         * the runner's entry. All partition work happens while holding the repoPartitionMap lock,
         * so a sync runner for the same key cannot change the state in between.
         */
        @Override
        public void run()
        {
            SnapshotCloudBackupInfo cbi = new SnapshotCloudBackupInfo(deletedUploaderFsId, deletedRepoId);
            try
            {
                while (!finished.get() && !isCancelled.get()) {
                    synchronized (repoPartitionMap)
                    {
                        tLogger.debug(
                                "Deleting cloud snapshots from the database, for the deleted uploaderFsId=" +
                                deletedUploaderFsId + ", repoId=" + deletedRepoId);
                        // The key is built from the runner's own IDs, so a partition already
                        // removed yields null; in that case, with assertions off, only the map
                        // removal below runs.
                        SnapshotRepositoryPartition partition = repoPartitionMap.get(cbi);
                        assert (partition != null) : "Snapshot repository partition info is null for uploaderFsId=" +
                            cbi.getUploaderFilesystemUUID() + ", repoId=" + cbi.getRepositoryId();
                        if (partition != null)
                        {
                            long deletedDestId = snapshotInventoryImpl.getDestIdFromRepositoryId(deletedRepoId);
                            CloudReplUnAdoptVMstoreRequest request =
                                    new CloudReplUnAdoptVMstoreRequest(deletedDestId, deletedUploaderFsId);
                            CloudReplUnAdoptVMstoreReply reply = null;

                            // Only a partition still in DELETE_INITIATED, as set by
                            // deleteAdoptedSnapshotPartition, contacts the filesystem; partitions
                            // in other states, such as DELETE_IN_PROGRESS or DELETE_COMPLETED
                            // loaded at startup, go straight to local cleanup with reply left
                            // null.
                            if (partition.getSyncState() == SnapshotRepositoryPartitionSyncState.DELETE_INITIATED)
                            {
                                reply = getCloudReplicationService().unAdoptVMstore(request);
                                // Because && binds tighter than ||, the request fails when there
                                // is no reply or when the code is none of NoError,
                                // VMStoreNotManaged, DestinationNotFound and
                                // DestinationStillInUse; the thrown CloudReplException reaches the
                                // catch below, which records DELETE_FAILED, and the partition
                                // stays in the map.
                                if (reply == null || (reply.errorCode != CloudReplErrorCode.CloudReplErrNoError)
                                        && reply.errorCode != CloudReplErrorCode.CloudReplErrVMStoreNotManaged
                                        && reply.errorCode != CloudReplErrorCode.CloudReplErrDestinationNotFound
                                        && reply.errorCode != CloudReplErrorCode.CloudReplErrDestinationStillInUse)
                                {
                                    String message = "Error while cleaning unadoption configuration in FS. Error = "
                                    + (reply == null ? "No reply from FS. FS may not be running." : reply.errorCode);
                                    throw new CloudReplException(CloudReplExceptionType.RUNTIME_ERROR, message);
                                }
                            }

                            // Sets the deleted flag and DELETE_COMPLETED and persists them before
                            // the rows go, so if the row deletion then throws, the catch below
                            // rewrites the same record as DELETE_FAILED while its deleted flag
                            // stays set.
                            CloudSnapshotSyncManager.this.markSnapshotPartitionDeleteComplete(partition);
                            // Rows are kept when the filesystem answered DestinationStillInUse,
                            // although the partition is still marked deleted and removed from the
                            // map; with no filesystem call, reply is null and the rows are
                            // deleted.
                            if (reply == null || (reply != null && reply.errorCode != CloudReplErrorCode.CloudReplErrDestinationStillInUse)) {
                                new SetSnapshotAttributesDataPoint(snapshotInventoryImpl.getDatabase()).deleteCloudSnapshotAttributes(deletedUploaderFsId, deletedRepoId);
                            }
                        }
                        // Removal happens even when the partition was null, so the key is cleared
                        // in both cases.
                        repoPartitionMap.remove(cbi);
                        finished.set(true);
                    }
                }
            } catch (Throwable t) {
                // On any failure the partition is rewritten as DELETE_FAILED, and an IOException
                // from that write is only logged at debug level. DELETE_FAILED is not a delete
                // state for isSnapshotPartitionDeleteOperation, so init resets it to
                // SYNC_INITIATED and runCloudFullSync may take its sync branch instead of
                // resubmitting the delete, while before a restart a queued sync runner skips it
                // because isSnapshotPartitionSyncNeeded does not accept DELETE_FAILED.
                synchronized (repoPartitionMap)
                {
                    SnapshotRepositoryPartition partition = repoPartitionMap.get(cbi);
                    try {
                        markSnapshotPartitionSyncState(partition, SnapshotRepositoryPartitionSyncState.DELETE_FAILED);
                    } catch (IOException ioe) {
                        tLogger.debug(Log.backtrace(ioe));
                    }
                }
                // Chooses the log text by failure type: filesystem communication, a rejected
                // unadopt reply, a database error, or anything else with a full backtrace.
                if (t instanceof TException) {
                    tLogger.error("Failed to communicate with FS. Error : " + Log.backtrace(t));
                } else if (t instanceof CloudReplException) {
                    tLogger.error(t.getMessage());
                } else if (t instanceof PersistenceException) {
                    tLogger.error("Error while deleting cloud snapshosts in db.", t);
                } else {
                    tLogger.error(Log.backtrace(t));
                }
            } finally {
                // Removes the first DELETE_PARTITION entry for this key, which is what lets a
                // later deletion request for the same key be accepted. Just one entry is removed,
                // and the list itself stays in the map even when it becomes empty.
                synchronized (repoRunnerMap)
                {
                    List<CloudSnapshotRunner> runnerList = repoRunnerMap.get(cbi);
                    assert (CollectionUtils.isNotEmpty(runnerList)): "there should be at least one delete entry in the runnerList";
                    if (CollectionUtils.isNotEmpty(runnerList)) {
                        Iterator<CloudSnapshotRunner> iterator = runnerList.iterator();
                        while (iterator.hasNext()) {
                            CloudSnapshotRunner runner = iterator.next();
                            if (runner.getAction() == SnapshotRepositoryPartitionAction.DELETE_PARTITION) {
                                iterator.remove();
                                tLogger.debug("Remove DeletionJob from repoRunnerMap");
                                break;
                            }
                        }
                    } else if (runnerList == null) {
                        tLogger.error("Cannot find a deletionRunner to be removed for uploaderFsId=" +
                                deletedUploaderFsId + ", repoId=" + deletedRepoId);
                    }
                }
                // Set here as well so isDone() is true after failure or cancellation, and later
                // submit calls do not try to cancel this runner.
                finished.set(true);
            }
        }
    }

    /**
     * Runs one full sync of a partition on the action pool and records the outcome in the
     * partition's state and failure count.
     */
    class CloudSnapshotSyncRunner implements Runnable, CancellableRunner
    {
        private String syncRepoId;
        private String syncUploaderFsId;
        private AtomicBoolean isCancelled;
        private AtomicBoolean finished;

        public CloudSnapshotSyncRunner(String uploaderFsId, String repoId) {
            this.syncRepoId = repoId;
            this.syncUploaderFsId = uploaderFsId;
            this.finished = new AtomicBoolean(false);
            this.isCancelled = new AtomicBoolean(false);
        }

        /**
         * Skips the increment when the partition is already SYNC_FAILED, because
         * syncSnapshotsFromFileSystemForOnePartition writes SYNC_FAILED through
         * updateSnapshotRepositoryPartitionInfo, which adds one to the failure count, before it
         * rethrows a batch error. Example: with count 2, a failed batch makes it 3; the rethrown
         * exception lands here and the count stays 3. When the VM listing itself fails, no state
         * is written first, so the state is still SYNC_IN_PROGRESS and this call raises the count.
         */
        private void handleSyncFail(SnapshotRepositoryPartition partition) throws IOException
        {
            if (partition == null || partition.getSyncState() != SnapshotRepositoryPartitionSyncState.SYNC_FAILED) {
                markSnapshotPartitionSyncFail(partition);
            }
        }

        @Override
        public void cancel()
        {
            isCancelled.set(true);
        }

        @Override
        public boolean isCancelled()
        {
            return isCancelled.get();
        }

        @Override
        public boolean isDone()
        {
            return finished.get();
        }

        /**
         * Waits for the local filesystem UUID, then under the repoPartitionMap lock creates the
         * partition if absent, checks that a sync is needed and marks it SYNC_IN_PROGRESS; the
         * sync itself runs outside the lock so other partitions and updates can proceed meanwhile.
         * A CloudReplException records a failure and may raise an alert, and other failures are
         * logged by the outer catch. As in the deletion runner, the loop body runs at most once.
         */
        @Override
        public void run()
        {
            //skip a sync for that uploaderId, repoId if currently it is in sync or deletion
            SnapshotCloudBackupInfo cbi = new SnapshotCloudBackupInfo(syncUploaderFsId, syncRepoId);
            try
            {
                while (!finished.get() && !isCancelled.get()) {
                    String filesystemId = Util.getFileSystemUUID();
                    // Unlike CloudSnapshotSyncSubmitter, an exception here, such as an interrupt
                    // during the sleep, ends the runner without syncing; the return still passes
                    // through the finally block, which removes the runner's entry.
                    try {
                        while (filesystemId == null) {
                            int CLOUD_SNAPSHOT_SYNC_WAIT_FOR_FS_UP_IN_MS = Constants.getAsInt("pelvemex.com.cloud.snapshot.sync.wait.for.fs.up.ms", 10000);
                            Thread.sleep(CLOUD_SNAPSHOT_SYNC_WAIT_FOR_FS_UP_IN_MS);
                            filesystemId = Util.getFileSystemUUID();
                        }
                    } catch (Exception e) {
                        tLogger.error("Exception occurs when executing CloudSnapshotSyncRunne for uploaderFsId=" +
                                syncUploaderFsId + ", repoId=" + syncRepoId + ". Exception=" + Log.backtrace(e));
                        return;
                    }
                    // The partition counts as adopted when its uploader differs from the local
                    // filesystem UUID, compared ignoring case: with local "abc", uploader "ABC" is
                    // not adopted and uploader "xyz" is.
                    boolean isAdopted = !filesystemId.equalsIgnoreCase(syncUploaderFsId);

                    synchronized (repoPartitionMap)
                    {
                        SnapshotRepositoryPartition partition = repoPartitionMap.get(cbi);
                        if (partition == null)
                        {
                            // A partition created here is written to the store by the state write
                            // just below, not before.
                            partition = new SnapshotRepositoryPartition(syncUploaderFsId, syncRepoId, isAdopted);
                            repoPartitionMap.put(cbi, partition);
                        }

                        // Accepts SYNC_INITIATED, SYNC_FAILED, SYNC_IN_PROGRESS and
                        // SYNC_COMPLETED; any other state, for example SYNC_CANCELLED,
                        // DELETE_FAILED or a delete state, leaves the partition as it is and the
                        // runner finishes. A partition left in SYNC_CANCELLED is therefore skipped
                        // by later sync runners.
                        if (!isSnapshotPartitionSyncNeeded(partition))
                        {
                            finished.set(true);
                            tLogger.debug("CloudSnapshotSyncRunner.skip sync for uploaderFsId=" + syncUploaderFsId
                                    + ", repoId=" + syncRepoId + ", partitionSyncState="
                                    + partition.getSyncState());
                            break;
                        }
                        SnapshotRepositoryPartitionSyncState syncState =
                                SnapshotRepositoryPartitionSyncState.SYNC_IN_PROGRESS;
                        // The state is persisted before the lock is released. It does not block a
                        // second sync, since SYNC_IN_PROGRESS is itself accepted by
                        // isSnapshotPartitionSyncNeeded; duplicate sync jobs for a key are held
                        // off by repoRunnerMap in submitCloudSnapshotSyncJob.
                        markSnapshotPartitionSyncState(partition, syncState);
                    }

                    try {
                        tLogger.debug("Sync cloud snapshots for uploaderFsId=" + syncUploaderFsId + ", repoId=" + syncRepoId);
                        // Passing this runner enables cancellation between VM batches and makes
                        // the sync use the configured retry count; isAdopted selects the adopted
                        // batch sizes and stops row deletions.
                        syncSnapshotsFromFileSystemForOnePartition(cbi.getUploaderFilesystemUUID(), cbi.getRepositoryId(), this, isAdopted);
                    } catch (CloudReplException cre) {
                        tLogger.debug("Sync failed due to " + cre.getMessage() + ". Exception=" + Log.backtrace(cre));
                        synchronized (repoPartitionMap)
                        {
                            SnapshotRepositoryPartition partition = repoPartitionMap.get(cbi);
                            handleSyncFail(partition);
                        }
                        // Runs after handleSyncFail, so generateAlert sees SYNC_FAILED and the
                        // updated count when deciding whether to log.
                        generateAlert(cbi.getUploaderFilesystemUUID(), cbi.getRepositoryId(), cre);
                    }
                    finished.set(true);
                }
            } catch (Throwable t) {
                tLogger.error("Error while sync cloud snapshosts.", t);
            } finally {
                // Same cleanup as the deletion runner, for the first SYNC_PARTITION entry, so a
                // later sync request for this key is accepted.
                synchronized (repoRunnerMap) {
                    List<CloudSnapshotRunner> runnerList = repoRunnerMap.get(cbi);
                    assert (CollectionUtils.isNotEmpty(runnerList)):"there should be at least one sync entry in the runnerList";
                    if (CollectionUtils.isNotEmpty(runnerList)) {
                        Iterator<CloudSnapshotRunner> iterator = runnerList.iterator();
                        while (iterator.hasNext()) {
                            CloudSnapshotRunner runner = iterator.next();
                            if (runner.getAction() == SnapshotRepositoryPartitionAction.SYNC_PARTITION) {
                                iterator.remove();
                                break;
                            }
                        }
                    } else if (runnerList == null) {
                        tLogger.error("Cannot find a syncRunner to be removed for uploaderFsId=" +
                                syncUploaderFsId + ", repoId=" + syncRepoId);
                    }
                }

                finished.set(true);
            }
        }
    }

    /**
     * The submit executor has one thread, and the action pool gets the number of threads given by
     * a property, 4 by default. init() runs last and loads persisted partitions into
     * repoPartitionMap.
     */
    public CloudSnapshotSyncManager(CloudRepl.Iface cloudSnapshotService,
                                    SnapshotInventoryImpl snapshotInventoryImpl)
    {
        this.cloudRepoSnapshotSubmitExecutor =
                Executors.newSingleThreadExecutor(new NamedThreadFactory("cloudRepoSnapshotSubmitExecutor"));

        int CLOUD_SNAPSHOT_CONCURRENT_SYNC_THREAD =
                Constants.getAsInt("pelvemex.com.cloud.snapshot.concurrent.sync.thread", 4);
        this.cloudRepoSnapshotActionExecutor =
                Executors.newFixedThreadPool(CLOUD_SNAPSHOT_CONCURRENT_SYNC_THREAD,
                                             new NamedThreadFactory("cloudRepoSnapshotActionExecutor"));

        this.snapshotInventoryImpl = snapshotInventoryImpl;
        this.cloudSnapshotService = cloudSnapshotService;
        init();
    }

    /**
     * Loads persisted partitions. Each one not stored in a deletion state comes back as
     * SYNC_INITIATED in memory. That reset is not written back here.
     */
    protected void init()
    {
        // Registers the partition type with the persistence service, with the size and file limits
        // declared above, before its stored objects are read back below.
        persistence.register(SnapshotRepositoryPartition.class, COMPACT_LIMIT, FILES_LIMIT);

        // Both maps are recreated here, so calling init again drops in-memory runner tracking and
        // reloads partitions from the store.
        repoRunnerMap = new HashMap<SnapshotCloudBackupInfo, List<CloudSnapshotRunner>>();
        repoPartitionMap = new HashMap<SnapshotCloudBackupInfo, SnapshotRepositoryPartition>();

        try {
            Map<String, Updatable> cacheMap = persistence.getPersistedObjectMapByType(SnapshotRepositoryPartition.class);
            if (cacheMap != null && cacheMap.size() > 0) {
                for (Updatable u : cacheMap.values()) {
                    SnapshotRepositoryPartition info = (SnapshotRepositoryPartition)u;
                    if (!isSnapshotPartitionDeleteOperation(info.getSyncState())) {
                        info.setSyncState(SnapshotRepositoryPartitionSyncState.SYNC_INITIATED);
                    }
                    assert (info.getUploaderFsUuid() != null && info.getRepositoryId() != null) :
                            "Uploader FS uuid, and repositoryId cannot be null";

                    if (info.getUploaderFsUuid() != null && info.getRepositoryId() != null)
                    {
                        SnapshotCloudBackupInfo cbi = new SnapshotCloudBackupInfo(info.getUploaderFsUuid(), info.getRepositoryId());
                        synchronized (repoPartitionMap)
                        {
                            // Two stored records can share a key; the one with the later update
                            // time is kept in the map and the other is written back with the
                            // deleted flag set. Example: records at times 100 and 200 for the same
                            // key leave the 200 record in the map whichever is read first, and
                            // with equal times the one read first stays.
                            SnapshotRepositoryPartition sp = repoPartitionMap.get(cbi);
                            if (sp != null)
                            {
                                if (sp.getUpdateTime().getTime() < info.getUpdateTime().getTime())
                                {
                                    //delete older entry
                                    sp.setDeleted((byte) 1); // remove the entry in the database
                                    persistence.write(SnapshotRepositoryPartition.class, sp);
                                    repoPartitionMap.put(cbi, info);
                                } else
                                    {
                                    //delete the current entry, which is not newer
                                    info.setDeleted((byte) 1);
                                    persistence.write(SnapshotRepositoryPartition.class, info);
                                }
                            }
                            else
                            {
                                repoPartitionMap.put(cbi, info);
                            }
                        }
                    } else {
                        tLogger.error("UploaderFSUuid, and repositoryId cannot be null.  uploaderFsUuid=" +
                                        info.getUploaderFsUuid() + ", repoId=" + info.getRepositoryId());
                    }
                }
            }
        } catch (IOException ioe) {
            // An IOException while reading or writing leaves in the map whatever partitions were
            // loaded before it, and construction still completes.
            tLogger.error("Failed to initialize CloudSnapshotSyncManager.  Exception: " + Log.backtrace(ioe));
        }
        synchronized (repoPartitionMap)
        {
            tLogger.info("SnapshotRepositoryPartitionInfo count: " + repoPartitionMap.size());
        }
    }

    /**
     * Returns the live map, not a copy; callers that iterate or change it should synchronize on it
     * as the rest of the class does.
     */
    Map<SnapshotCloudBackupInfo, SnapshotRepositoryPartition> getRepoPartitionMap()
    {
        return repoPartitionMap;
    }

    /**
     * Replaces the map with a new empty one; persisted records and repoRunnerMap are untouched,
     * and later locking uses the new map object.
     */
    @VisibleForTesting
    public void resetRepoPartitionMap()
    {
        repoPartitionMap = new HashMap<SnapshotCloudBackupInfo, SnapshotRepositoryPartition>();
    }

    @VisibleForTesting
    public Map<SnapshotCloudBackupInfo, List<CloudSnapshotRunner>> getRepoRunnerMap()
    {
        return repoRunnerMap;
    }

    int getCloudSnapshotMaxLimit()
    {
        return SnapshotUtils.getCloudSnapshotMaxLimit();
    }

    synchronized long getNumOfReplicatedSnapshots()
    {
        return numOfReplicatedSnapshots;
    }

    synchronized void setNumOfReplicatedSnapshots(long count)
    {
        numOfReplicatedSnapshots = count;
    }

    /**
     * True when either count has reached the limit. Example with limit 1000: 990 live rows in the
     * database and 1000 reported by the filesystem gives true. The filesystem count is the value
     * last stored by updateSnapshotsInDatabase, zero before its first call.
     */
    boolean isCloudSnapshotLimitReached()
            throws PersistenceException
    {
        long numOfLiveCloudSnapshots = new GetSnapshotCount(getDatabase()).getLiveCloudSnapshotCount();
        long limit = getCloudSnapshotMaxLimit();
        return (numOfLiveCloudSnapshots >= limit) || (getNumOfReplicatedSnapshots() >= limit);
    }

    /**
     * Returns true once the request is queued on the submit executor, not when anything was
     * deleted; a blank ID returns false without queueing.
     */
    boolean submitCloudSnapshotDeletionJobByRepoId(String repoId)
    {
        assert (StringUtils.isNotBlank(repoId)) : "repositoryId cannot be empty";
        if (StringUtils.isBlank(repoId))
        {
            tLogger.info("Reject submitCloudSnapshotDeletionJobByRepoId request because repoId is blank");
            return false;
        }

        cloudRepoSnapshotSubmitExecutor.submit(new CloudSnapshotDeletionSubmitter(repoId));
        tLogger.info("cloudRepoSnapshotSubmitExecutor finishes submission for deletion request for repoId="
                + repoId + " to CloudSnapshotDeletionSubmitter");
        return true;
    }

    /**
     * As with deletion, true means queued; the submitter later uses the local filesystem UUID as
     * uploader, so just that partition of the repository is synced, whereas deletion covers each
     * uploader that has this repository ID.
     */
    boolean submitCloudSnapshotSyncJobByRepoId(String repoId)
    {
        assert (StringUtils.isNotBlank(repoId)) : "repositoryId cannot be empty";
        if (StringUtils.isBlank(repoId))
        {
            tLogger.info("Reject submitCloudSnapshotSyncJobByRepoId request because repoId is blank");
            return false;
        }

        cloudRepoSnapshotSubmitExecutor.submit(new CloudSnapshotSyncSubmitter(repoId));
        tLogger.info("cloudRepoSnapshotSubmitExecutor finishes submission for sync request for repoId="
                + repoId + " to CloudSnapshotSyncSubmitter");
        return true;
    }

    /**
     * Under the repoRunnerMap lock the existing entries are scanned in order: a DELETE_PARTITION
     * entry rejects the request, and each unfinished entry met before it is cancelled. The new
     * entry is added before the runner is submitted, so the runner's finally block finds it when
     * the runner ends.
     */
    boolean submitCloudSnapshotDeletionJob(String uploaderFsId, String repoId)
    {
        assert (StringUtils.isNotBlank(uploaderFsId) && StringUtils.isNotBlank(repoId)) : "uploaderFsId and repositoryId cannot be empty";
        if (StringUtils.isBlank(uploaderFsId) || StringUtils.isBlank(repoId))
        {
            tLogger.info("Reject submitCloudSnapshotDeletionJob because uploaderFsId is blank or repoId is blank");
            return false;
        }

        synchronized (repoRunnerMap)
        {
            SnapshotCloudBackupInfo cbi = new SnapshotCloudBackupInfo(uploaderFsId, repoId);
            List<CloudSnapshotRunner> runnerList = repoRunnerMap.get(cbi);
            if (CollectionUtils.isNotEmpty(runnerList))
            {
                for (CloudSnapshotRunner runner : runnerList)
                {
                    if (SnapshotRepositoryPartitionAction.DELETE_PARTITION == runner.getAction())
                    {
                        tLogger.info("Reject submitCloudSnapshotDeletionJob for uploaderFsId= " + uploaderFsId
                                + ", repoId= " + repoId + " because a previous deletion job found");
                        return false;
                    }

                    // Cancelling only raises the flag; a sync already past its last cancellation
                    // check keeps running, so the deletion can start on another pool thread while
                    // that sync finishes.
                    if (!runner.isDone())
                    {
                        tLogger.info("Cancel a previous sync job for uploaderFsId= " + uploaderFsId
                                + ", repoId= " + repoId + " because a deletion job is requested");
                        runner.cancel();
                    }
                }
            } else if (runnerList == null)
            {
                // A missing list is created; an existing empty list is reused as it is.
                runnerList = new ArrayList<CloudSnapshotRunner>();
                repoRunnerMap.put(cbi, runnerList);
            }

            CloudSnapshotDeletionRunner deletionRunner = new CloudSnapshotDeletionRunner(uploaderFsId, repoId);
            CloudSnapshotRunner runner = new CloudSnapshotRunner(deletionRunner, SnapshotRepositoryPartitionAction.DELETE_PARTITION);
            runnerList.add(runner);
            cloudRepoSnapshotActionExecutor.submit(deletionRunner);

            tLogger.info("submitCloudSnapshotDeletionJob for uploaderFsId= " + uploaderFsId
                    + ", repoId= " + repoId + " submitted");
            return true;
        }
    }

    /**
     * Mirrors submitCloudSnapshotDeletionJob: an existing SYNC_PARTITION entry rejects the
     * request, and other unfinished entries, that is a pending deletion, are cancelled; a
     * cancelled deletion that has not started yet skips its work entirely.
     */
    boolean submitCloudSnapshotSyncJob(String uploaderFsId, String repoId)
    {
        assert (StringUtils.isNotBlank(uploaderFsId) && StringUtils.isNotBlank(repoId)) : "uploaderFsId and repositoryId cannot be empty";
        if (StringUtils.isBlank(uploaderFsId) || StringUtils.isBlank(repoId))
        {
            tLogger.info("Reject submitCloudSnapshotSyncJob because uploaderFsId is blank or repoId is blank");
            return false;
        }

        synchronized (repoRunnerMap)
        {
            SnapshotCloudBackupInfo cbi = new SnapshotCloudBackupInfo(uploaderFsId, repoId);
            List<CloudSnapshotRunner> runnerList = repoRunnerMap.get(cbi);
            if (CollectionUtils.isNotEmpty(runnerList))
            {
                for (CloudSnapshotRunner runner : runnerList)
                {
                    if (runner.getAction() == SnapshotRepositoryPartitionAction.SYNC_PARTITION)
                    {
                        tLogger.info("Reject submitCloudSnapshotSyncJob for uploaderFsId= " + uploaderFsId
                                + ", repoId= " + repoId + " because a previous sync job found");
                        return false;
                    }

                    if (!runner.isDone())
                    {
                        tLogger.info("Cancel a previous delete job for uploaderFsId= " + uploaderFsId
                                + ", repoId= " + repoId + " because a sync job is requested");
                        runner.cancel();
                    }
                }
            } else if (runnerList == null)
            {
                runnerList = new ArrayList<CloudSnapshotRunner>();
                repoRunnerMap.put(cbi, runnerList);
            }

            CloudSnapshotSyncRunner syncRunner = new CloudSnapshotSyncRunner(uploaderFsId, repoId);
            CloudSnapshotRunner runner = new CloudSnapshotRunner(syncRunner, SnapshotRepositoryPartitionAction.SYNC_PARTITION);
            runnerList.add(runner);
            cloudRepoSnapshotActionExecutor.submit(syncRunner);

            tLogger.info("submitCloudSnapshotSyncJob for uploaderFsId= " + uploaderFsId
                    + ", repoId= " + repoId + " submitted");
            return true;
        }
    }

    public ReplManager getReplManager()
    {
        return ReplManager.getInstance();
    }

    /**
     * Adds snapshotCountDiff to the stored count, so 120 with a diff of -5 gives 115, stamps the
     * update time and persists. A zero diff returns at once, so the VM count is not recorded in
     * that case, and the VM count is written just when the stored one is 0. Blank IDs and the
     * repository ID "local" are logged and ignored, and exceptions are logged rather than thrown.
     */
    void incrementalUpdateSnapshotRepositoryPartitionInfo(String uploaderFilesystemUUID,
                                                          String repositoryId,
                                                          int snapshotCountDiff,
                                                          int insertVmCount)
    {
        if (snapshotCountDiff == 0)
        {
            return;
        }

        assert (StringUtils.isNotBlank(uploaderFilesystemUUID) && StringUtils.isNotBlank(repositoryId) && !"local".equals(repositoryId)) :
                "Uploader filesytem ID and repositoryId cannot be blank";
        if (StringUtils.isNotBlank(uploaderFilesystemUUID) &&
                StringUtils.isNotBlank(repositoryId) && !"local".equals(repositoryId))
        {
            try {
                SnapshotCloudBackupInfo cbi = new SnapshotCloudBackupInfo(uploaderFilesystemUUID, repositoryId);
                synchronized (repoPartitionMap)
                {
                    SnapshotRepositoryPartition info = repoPartitionMap.get(cbi);
                    if (info != null)
                    {
                        info.setSnapshotCount(info.getSnapshotCount() + snapshotCountDiff);
                        info.setLastUpdateTime(System.currentTimeMillis());
                        if (info.getVmCount() == 0) {
                            info.setVmCount(insertVmCount);
                        }
                        // The object returned by persistence.write replaces the map entry; if it
                        // is null, the changed in-memory object stays in the map and an error is
                        // logged.
                        SnapshotRepositoryPartition infoPersistence = (SnapshotRepositoryPartition) persistence.write(SnapshotRepositoryPartition.class, info);
                        if (infoPersistence != null) {
                            repoPartitionMap.put(cbi, infoPersistence);
                        } else {
                            tLogger.error("Failed to persist snapshotRepositoryPartitionInfo: " + info.toString());
                        }
                    }
                    else
                    {
                        // With no partition for the key, a non-adopted one is created with the
                        // diff as its snapshot count and persisted, and the lookup failure is
                        // still logged as an error.
                        info = new SnapshotRepositoryPartition(uploaderFilesystemUUID, repositoryId, false);
                        info.setSnapshotCount(snapshotCountDiff);
                        info.setVmCount(insertVmCount);
                        SnapshotRepositoryPartition infoPersistence = (SnapshotRepositoryPartition) persistence.write(SnapshotRepositoryPartition.class, info);
                        if (infoPersistence != null) {
                            repoPartitionMap.put(cbi, infoPersistence);
                        } else {
                            tLogger.error("Failed to persist snapshotRepositoryPartitionInfo: " + info.toString());
                        }
                        tLogger.error("Failed to updateSnapshotRepositoryPartitionInfo.  " +
                                    "Reason: cannot lookup partition for: uploaderFsId=" +
                                    uploaderFilesystemUUID + ", repoId=" + repositoryId);
                    }
                }
            } catch (Exception e) {
                tLogger.error("Failed to updateSnapshotRepositoryPartitionInfo.  Exception: " + Log.backtrace(e));
            }
        } else {
            tLogger.error("Invalid uploader filesystem ID and repositoryId:" +
                    uploaderFilesystemUUID + ", repositoryId=" + repositoryId);
        }
    }

    // update sync status
    public void updateSnapshotRepositoryPartitionInfo(
            String uploaderFilesystemUUID,
            String repositoryId,
            int snapshotCount,
            int vmCount,
            SnapshotRepositoryPartitionSyncState syncState)
    {
        // Blank IDs fail this assertion when assertions are enabled and are otherwise logged by
        // the else branch at the end of the method.
        assert (StringUtils.isNotBlank(uploaderFilesystemUUID) && StringUtils.isNotBlank(repositoryId)) :
                "Uploader filesytem ID and repositoryId cannot be blank";
        if (StringUtils.isNotBlank(uploaderFilesystemUUID) &&
            StringUtils.isNotBlank(repositoryId))
        {
            try {
                SnapshotCloudBackupInfo cbi = new SnapshotCloudBackupInfo(uploaderFilesystemUUID, repositoryId);
                synchronized (repoPartitionMap)
                {
                    SnapshotRepositoryPartition info = repoPartitionMap.get(cbi);
                    if (info != null)
                    {
                        // Overwrites, rather than adds to, the VM and snapshot counts, then
                        // adjusts fields by state: SYNC_COMPLETED sets initial-sync-completed, the
                        // text "sync completed" and a failure count of 0; SYNC_FAILED adds one to
                        // the count; SYNC_CANCELLED resets the count to 0 and leaves
                        // initial-sync-completed alone; any other state clears
                        // initial-sync-completed. Example: count 3, then SYNC_FAILED gives 4, then
                        // SYNC_COMPLETED gives 0.
                        info.setVmCount(vmCount);
                        info.setSnapshotCount(snapshotCount);
                        if (syncState == SnapshotRepositoryPartitionSyncState.SYNC_COMPLETED)
                        {
                            info.setInitialSyncCompleted(true);
                            info.setProgressDescription("sync completed");
                            info.setSyncFailureCount(0);
                        }
                        else if (syncState == SnapshotRepositoryPartitionSyncState.SYNC_FAILED)
                        {
                            info.setSyncFailureCount(info.getSyncFailureCount() + 1);
                        }
                        else if (syncState == SnapshotRepositoryPartitionSyncState.SYNC_CANCELLED)
                        {
                            info.setSyncFailureCount(0);
                        }
                        else {
                            info.setInitialSyncCompleted(false);
                        }

                        // markSnapshotPartitionSyncState sets the state on the same object and
                        // persists it through persistSnapshotPartition, which also stamps the
                        // update time; the returned object then replaces the map entry.
                        SnapshotRepositoryPartition infoPersistence = markSnapshotPartitionSyncState(info, syncState);
                        if (infoPersistence != null) {
                            repoPartitionMap.put(cbi, infoPersistence);
                        } else {
                            tLogger.error("Failed to persist snapshotRepositoryPartitionInfo: " + info.toString());
                        }
                    }
                    else
                    {
                        tLogger.error("Failed to updateSnapshotRepositoryPartitionInfo.  " +
                                    "Reason: cannot lookup partition for: uploaderFsId=" +
                                    uploaderFilesystemUUID + ", repoId=" + repositoryId);
                    }
                }
            } catch (Exception e) {
                tLogger.error("Failed to updateSnapshotRepositoryPartitionInfo.  Exception: " + Log.backtrace(e));
            }
        } else {
            tLogger.error("Invalid uploader filesystem ID and repositoryId:" +
                    uploaderFilesystemUUID + ", repositoryId=" + repositoryId);
        }
    }

    /**
     * Sets and persists the progress text of the partition; each call is a separate persistence
     * write, and a sync calls it before listing VMs, after listing and after each batch. A missing
     * partition or a write error is logged, not thrown.
     */
    public void updateProgressDescription(
            String uploaderFilesystemUUID,
            String repositoryId,
            String progressDescription)
    {
        assert (StringUtils.isNotBlank(uploaderFilesystemUUID) && StringUtils.isNotBlank(repositoryId)) :
                "Uploader filesytem ID and repositoryId cannot be blank";
        if (StringUtils.isNotBlank(uploaderFilesystemUUID) &&
                StringUtils.isNotBlank(repositoryId))
        {
            try {
                SnapshotCloudBackupInfo cbi = new SnapshotCloudBackupInfo(uploaderFilesystemUUID, repositoryId);
                synchronized (repoPartitionMap)
                {
                    SnapshotRepositoryPartition info = repoPartitionMap.get(cbi);
                    if (info != null)
                    {
                        info.setProgressDescription(progressDescription);
                        SnapshotRepositoryPartition infoPersistence = persistSnapshotPartition(info);
                        if (infoPersistence != null) {
                            repoPartitionMap.put(cbi, infoPersistence);
                        } else {
                            tLogger.error("Failed to persist snapshotRepositoryPartitionInfo: " + info.toString());
                        }
                    }
                    else
                    {
                        tLogger.error("Failed to updateSnapshotRepositoryPartitionInfo.  " +
                                "Reason: cannot lookup partition for: uploaderFsId=" +
                                uploaderFilesystemUUID + ", repoId=" + repositoryId);
                    }
                }
            } catch (Exception e) {
                tLogger.error("Failed to updateSnapshotRepositoryPartitionInfo.  Exception: " + Log.backtrace(e));
            }
        } else {
            tLogger.error("Invalid uploader filesystem ID and repositoryId:" +
                    uploaderFilesystemUUID + ", repositoryId=" + repositoryId);
        }
    }

    /**
     * Returns null rather than throwing when the IDs are invalid or the repository maps to no
     * destination (-1). Failures map to the exception types that decide retries: a null reply or
     * null VM list gives EMPTY_RESPONSE, a cloud connection code gives CLOUD_CONNECTION_ERROR, any
     * other non-NoError code gives RUNTIME_ERROR, and a Thrift TException gives
     * FS_CONNECTION_ERROR. A null error code counts as success.
     */
    protected List<String> listCloudVms(String uploaderFsId, String repositoryId)
        throws CloudReplException
    {
        assert (StringUtils.isNotBlank(uploaderFsId) && StringUtils.isNotBlank(repositoryId) && !"local".equals(repositoryId)) :
                "uploaderFsId or repository is invalid. UploaderFsId=" + uploaderFsId + ", repoId=" + repositoryId;
        List<String> result = null;
        if (StringUtils.isNotBlank(uploaderFsId) && StringUtils.isNotBlank(repositoryId) && !"local".equals(repositoryId)) {
            long destId = snapshotInventoryImpl.getDestIdFromRepositoryId(repositoryId);
            if (destId == -1) {
                tLogger.debug("Invalid destination ID for repoId: " + repositoryId);
                return result;
            }
            CloudReplListVmsRequest req = new CloudReplListVmsRequest();
            req.setUploaderFSUUID(uploaderFsId);
            req.setDestId(destId);
            try {
                CloudReplListVmsReply reply = cloudSnapshotService.listVms(req);
                if (reply == null) {
                    throw new CloudReplException(CloudReplExceptionType.EMPTY_RESPONSE, "CloudRepl.listVms returns Null reply");
                }
                if (reply.errorCode != null && reply.errorCode != CloudReplErrorCode.CloudReplErrNoError) {
                    if (isCloudConnectionError(reply.errorCode)) {
                        throw new CloudReplException(CloudReplExceptionType.CLOUD_CONNECTION_ERROR,
                                "Connection to cloud destination error: " + reply.errorCode,
                                reply.errorCode);
                    }
                    throw new CloudReplException(CloudReplExceptionType.RUNTIME_ERROR,
                            "CloudRepl.listVms returns error: " + reply.errorCode, reply.errorCode);
                }
                if (reply.getVmIds() == null) {
                    throw new CloudReplException(CloudReplExceptionType.EMPTY_RESPONSE,
                            "CloudRepl.listVms return null vm id list");
                }
                tLogger.debug("listCloudVms for uploaderFsId:" + uploaderFsId + ", repoId=" + repositoryId + " returns " + reply.getVmIds().size() + " VMs");
                result = reply.getVmIds();
            } catch (TException t) {
                throw new CloudReplException(CloudReplExceptionType.FS_CONNECTION_ERROR,
                        "Connection to filesystem error: " + t.getMessage());
            }
        }
        return result;
    }

    /**
     * Makes at most retries + 1 calls, retrying CLOUD_CONNECTION_ERROR and FS_CONNECTION_ERROR
     * after sleeping delay ms and rethrowing other failures at once. Example with retries 5 and
     * delay 60000: connection errors at count 0 to 4 each sleep a minute, and one at count 5 is
     * rethrown, for six calls and five sleeps. With retries 0 the first failure is rethrown. A
     * null result from listCloudVms is returned as null.
     */
    public List<String> listCloudVmsWithRetry(String uploaderFsId, String repositoryId, long delay, int retries)
        throws CloudReplException
    {
        int count = 0;
        boolean done = false;
        List<String> vmIds = null;

        while (!done && count <= retries) {
            try {
                vmIds = listCloudVms(uploaderFsId, repositoryId);
                done = true;
            } catch (CloudReplException cre) {
                if (!canSleep(count, retries, delay, cre.getType() == CloudReplExceptionType.CLOUD_CONNECTION_ERROR
                        || cre.getType() == CloudReplExceptionType.FS_CONNECTION_ERROR)) {
                    throw cre;
                }
            } catch (Exception e) {
                // Rethrows unchecked exceptions unchanged; the try can raise only
                // CloudReplException as a checked type, so the throws clause still holds.
                throw e;
            }
            finally {
                count++;
            }
        }

        return vmIds;
    }

    /**
     * Returns true after sleeping when the error is a connection error and another attempt fits,
     * meaning count + 1 <= retries; count 4 with retries 5 sleeps and returns true, while count 5
     * returns false without sleeping. Non-connection errors return false at once.
     */
    private boolean canSleep(int count, int retries, long delay, boolean isConnectionError)
    {
        if (isConnectionError) {
            if ((count + 1) > retries)
            {
                return false;
            }
            else {
                sleep(delay);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null for any input; local snapshot attributes are not fetched by this manager.
     */
    @Override
    protected List<SnapshotAttributes> getLocalSnapshotAttributesFromFs(List<SnapshotGlobalIdWrapper> snapshotGlobalIds)
            throws PelvemexThriftException, TException {
        return null;
    }

    /**
     * Blocks for the given time; an interrupt ends the wait early and is swallowed, so the caller
     * goes on to its next attempt.
     */
    private void sleep(long millis)
    {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ie) {

        }
    }

    /**
     * Treats CloudReplErrCloudOpTimedOut, CloudReplErrCloudIOFailure and
     * CloudReplErrConnectingToCProxy as connection errors; the retry loops retry on these, while
     * other codes count as lasting failures.
     */
    protected boolean isCloudConnectionError(CloudReplErrorCode errorCode)
    {
        if (errorCode == CloudReplErrorCode.CloudReplErrCloudOpTimedOut ||
            errorCode == CloudReplErrorCode.CloudReplErrCloudIOFailure ||
            errorCode == CloudReplErrorCode.CloudReplErrConnectingToCProxy)
        {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Logs just for a partition now in SYNC_FAILED with a failure count above zero. LIMIT_REACHED
     * goes through LogThrottler.logWeekly on each call; other types log when the count is a
     * multiple of the threshold (4 by default), so failures 4, 8 and 12 log and 1 to 3 do not, and
     * FS_CONNECTION_ERROR, CLOUD_CONNECTION_ERROR and PERF_DB_DOWN are the types with messages.
     * With no replication link for the repository, an error is logged and nothing else happens.
     */
    protected void generateAlert(String uploaderFilesystemId, String repositoryId, CloudReplException ex)
    {
        assert (StringUtils.isNotBlank(uploaderFilesystemId) && StringUtils.isNotBlank(repositoryId) && !"local".equals(repositoryId)) :
                "uploaderFilesystemId or repositoryId cannot be empty string or local";
        if (StringUtils.isNotBlank(uploaderFilesystemId) && StringUtils.isNotBlank(repositoryId) && !"local".equals(repositoryId)) {
            ReplLink replLink = getReplManager().findCloudReplLinkByRepositoryId(repositoryId);
            if (replLink == null)
            {
                tLogger.error("Failed to lookup replLink for repositoryId: " + repositoryId);
                return;
            }
            String destDisplayName = replLink.getLabel();
            if (destDisplayName == null) {
                // A missing label is replaced by an empty string before it goes into the messages.
                destDisplayName = "";
            }

            SnapshotCloudBackupInfo cbi = new SnapshotCloudBackupInfo(uploaderFilesystemId, repositoryId);
            int CLOUD_SNAPSHOT_SYNC_FAILURE_ALERT_THRESHOLD = Constants.getAsInt("pelvemex.com.cloud.snapshot.sync.failure.alert.threshold", 4);
            synchronized (repoPartitionMap)
            {
                if (repoPartitionMap.containsKey(cbi))
                {
                    SnapshotRepositoryPartition partition = repoPartitionMap.get(cbi);
                    if (partition.getSyncState() == SnapshotRepositoryPartitionSyncState.SYNC_FAILED &&
                            partition.getSyncFailureCount() > 0)
                    {
                        if (ex.getType() == CloudReplExceptionType.LIMIT_REACHED)
                        {
                            LogThrottler.logWeekly(Log.Message.CLOUD_SNAPSHOT_INVENTORY_FULL_SYNC_FAILED_LIMIT_REACHED,
                                    destDisplayName,
                                    uploaderFilesystemId,
                                    repositoryId,
                                    String.valueOf(partition.getSyncFailureCount()),
                                    getCloudSnapshotMaxLimit());
                        } else if (partition.getSyncFailureCount() % CLOUD_SNAPSHOT_SYNC_FAILURE_ALERT_THRESHOLD == 0) {
                            if (ex.getType() == CloudReplExceptionType.FS_CONNECTION_ERROR)
                            {
                                Log.log(Log.Message.CLOUD_SNAPSHOT_INVENTORY_FULL_SYNC_FAILED_FS_ERROR,
                                        destDisplayName,
                                        uploaderFilesystemId,
                                        repositoryId,
                                        String.valueOf(partition.getSyncFailureCount()));
                            }
                            else if (ex.getType() == CloudReplExceptionType.CLOUD_CONNECTION_ERROR) {
                                Log.log(Log.Message.CLOUD_SNAPSHOT_INVENTORY_FULL_SYNC_FAILED,
                                        destDisplayName,
                                        uploaderFilesystemId,
                                        repositoryId,
                                        String.valueOf(partition.getSyncFailureCount()));
                            }
                            else if (ex.getType() == CloudReplExceptionType.PERF_DB_DOWN) {
                                Log.log(Log.Message.CLOUD_SNAPSHOT_INVENTORY_FULL_SYNC_FAILED_PERF_DB_ERROR,
                                        destDisplayName,
                                        uploaderFilesystemId,
                                        repositoryId,
                                        String.valueOf(partition.getSyncFailureCount()));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A partition is orphaned when its repository ID no longer resolves to a destination ID, that
     * is when the lookup gives -1; a null partition is not orphaned.
     */
    boolean isOrphanPartition(SnapshotRepositoryPartition partition)
    {
        if (partition == null)
        {
            return false;
        }
        long destId = snapshotInventoryImpl.getDestIdFromRepositoryId(partition.getRepositoryId());
        if (destId == -1L)
        {
            //this means that replLink is missing.
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Under the repoPartitionMap lock, marks each orphan partition deleted, persists it and
     * removes it through the iterator, which avoids a ConcurrentModificationException during the
     * scan. repoRunnerMap is not touched.
     */
    void removeOrphanPartitions()
    {
        List<SnapshotCloudBackupInfo> orphanPartitionList = new ArrayList<SnapshotCloudBackupInfo>();
        synchronized (repoPartitionMap)
        {
            Iterator<Map.Entry<SnapshotCloudBackupInfo, SnapshotRepositoryPartition>> iterator =
                    repoPartitionMap.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<SnapshotCloudBackupInfo, SnapshotRepositoryPartition> entry = iterator.next();
                SnapshotRepositoryPartition partition = entry.getValue();
                SnapshotCloudBackupInfo cbi = entry.getKey();
                if (isOrphanPartition(partition))
                {
                    try {
                        partition.setDeleted((byte)1);
                        persistSnapshotPartition(partition);
                        // Removal follows the write, so when persisting throws IOException that
                        // entry stays in the map and the scan continues with the next one.
                        iterator.remove();
                        orphanPartitionList.add(cbi);
                    } catch (IOException ioe) {
                        tLogger.error("IOException encounters in removeOrphanPartitions");
                    }
                }
            }
            if (orphanPartitionList.size() > 0) {
                tLogger.debug("remove " + orphanPartitionList + " orphan snapshot partitions.");
            }
        }
    }

    /**
     * Runs in two phases. First, for each cloud replication link, a partition keyed by the local
     * filesystem UUID is added to the map if missing. Then, holding repoPartitionMap for the whole
     * loop, each partition's ownership is queried: non-owned partitions may have rows deleted,
     * delete states get a deletion job, and the rest sync inline or get a queued sync job. An
     * exception from the ownership call, or one from an inline sync other than CloudReplException,
     * ends the pass.
     */
    void runCloudFullSync()
        throws Exception
    {
        try {
            isFullSyncForPartitionsDone.set(false);

            String filesystemUuid = Util.getFileSystemUUID();

            Collection<ReplLink> cloudReplLinks = getReplManager().getCloudReplLinks();
            // With the filesystem down or no cloud links, the first phase adds nothing and the
            // second still walks the partitions already loaded.
            if (filesystemUuid != null && CollectionUtils.isNotEmpty(cloudReplLinks))
            {
                for (ReplLink replLink : cloudReplLinks)
                {
                    assert (replLink.getCloudReplLinkDestination() != null) : "ReplLink.getCloudReplLinkDestination() return null";
                    if (replLink.getCloudReplLinkDestination() != null)
                    {
                        String repoId = replLink.getCloudReplLinkDestination().getRepoId();

                        SnapshotCloudBackupInfo cbi = new SnapshotCloudBackupInfo(filesystemUuid, repoId);
                        synchronized (repoPartitionMap)
                        {
                            if (!repoPartitionMap.containsKey(cbi))
                            {
                                // Partitions created here get isAdopted false and are not written
                                // to the store here; a later write, such as a progress or state
                                // update during sync, persists them.
                                SnapshotRepositoryPartition info = new SnapshotRepositoryPartition(filesystemUuid, repoId, false);
                                repoPartitionMap.put(cbi, info);
                            }
                        }
                    } else {
                        tLogger.error("ReplLink: " + replLink.getId() + " has null cloudReplLinkDestination");
                    }
                }
            }

            synchronized (repoPartitionMap)
            {
                // Set after the first phase and inside the lock, so it reads true while partitions
                // are being handled.
                isFullSyncForPartitionsRunning.set(true);

                for (SnapshotCloudBackupInfo cbi : repoPartitionMap.keySet())
                {
                    SnapshotRepositoryPartition partition = repoPartitionMap.get(cbi);
                    assert (partition != null) : "Snapshot repository partition info is null for uploaderFsId=" +
                            cbi.getUploaderFilesystemUUID() + ", repoId=" + cbi.getRepositoryId();
                    if (partition != null) {
                        long destId = snapshotInventoryImpl.getDestIdFromRepositoryId(partition.getRepositoryId());

                        CloudReplGetVMstoreOwnershipStatusRequest request = new CloudReplGetVMstoreOwnershipStatusRequest(destId, partition.getUploaderFsUuid());
                        // A null reply, or any code other than NoError and VMStoreNotManaged,
                        // leaves the partition untouched for this pass.
                        CloudReplGetVMstoreOwnershipStatusReply reply = getCloudReplicationService().getVMstoreOwnershipStatus(request);
                        if (reply != null && (reply.errorCode == CloudReplErrorCode.CloudReplErrNoError ||
                                reply.errorCode == CloudReplErrorCode.CloudReplErrVMStoreNotManaged))
                        {
                            // A partition whose status is neither OWNER nor ADOPTION_COMPLETE is
                            // not synced; its rows are deleted when the filesystem reports
                            // VMStoreNotManaged, UNADOPTION_INITIATED or NOT_OWNER and left alone
                            // for other statuses, and the partition record itself stays in the
                            // map.
                            if (reply.ownershipStatus != CloudReplOwnershipStatus.OWNER &&
                                reply.ownershipStatus != CloudReplOwnershipStatus.ADOPTION_COMPLETE)
                            {
                                if (reply.errorCode == CloudReplErrorCode.CloudReplErrVMStoreNotManaged ||
                                    reply.ownershipStatus == CloudReplOwnershipStatus.UNADOPTION_INITIATED ||
                                    reply.ownershipStatus == CloudReplOwnershipStatus.NOT_OWNER)
                                {
                                    //FS has finished micro deletion, check for remaining snapshot to clean up
                                    new SetSnapshotAttributesDataPoint(snapshotInventoryImpl.getDatabase()).deleteCloudSnapshotAttributes(cbi.getUploaderFilesystemUUID(), cbi.getRepositoryId());
                                }
                            }
                            else
                            {
                                // handleDeletionState returns true for the three delete states
                                // after submitting a deletion job, so such partitions are not
                                // synced in this pass.
                                if (!handleDeletionState(partition))
                                {
                                    boolean inlineSync = Constants.getAsBoolean("pelvemex.com.cloud.snapshot.sync.inline.enabled", true);
                                    // Inline sync happens for a partition whose initial sync
                                    // completed, when the inline property is true (the default)
                                    // and the partition is not adopted; it runs on this thread
                                    // with no runner, so retries are 0, nothing can cancel it and
                                    // the partition lock stays held throughout. Other partitions
                                    // get a queued sync job, which submitCloudSnapshotSyncJob
                                    // rejects if one is already pending for the key.
                                    if (partition.getInitialSyncCompleted() && inlineSync && !partition.getIsAdopted())
                                    {
                                        // The sync may already have raised the failure count by
                                        // writing SYNC_FAILED before rethrowing a batch error;
                                        // comparing with the count taken here avoids a second
                                        // increment. Example: count 2 before; a failed batch
                                        // writes 3 and rethrows, so nothing more is added. If the
                                        // VM listing fails first, the count is still 2 and
                                        // markSnapshotPartitionSyncFail makes it 3.
                                        int failureCountBefore = partition.getSyncFailureCount();
                                        try {
                                            syncSnapshotsFromFileSystemForOnePartition(cbi.getUploaderFilesystemUUID(), cbi.getRepositoryId(), null, partition.getIsAdopted());
                                        } catch (CloudReplException cre) {
                                            tLogger.debug("Exception encountered during syncSnapshotsFromFileSystemForOnePartition: " + Log.backtrace(cre));
                                            SnapshotRepositoryPartition current = repoPartitionMap.get(cbi);
                                            if (current.getSyncFailureCount() == failureCountBefore) {
                                                markSnapshotPartitionSyncFail(current);
                                            }
                                            generateAlert(cbi.getUploaderFilesystemUUID(), cbi.getRepositoryId(), cre);
                                        }
                                    } else {
                                        submitCloudSnapshotSyncJob(cbi.getUploaderFilesystemUUID(), cbi.getRepositoryId());
                                    }
                                }
                            }
                        }
                    }
                }
                isFullSyncForPartitionsDone.set(true);
                // Named debug point reached after the partition loop finishes, while the lock is
                // still held.
                CrashpointManagerImpl.getInstance().debugPoint(
                        "com.pelvemex.collector.SnapshotInventoryImpl.finishSyncSnapshotsFromFileSystemForOnePartition");
            }
            isFullSyncForPartitionsRunning.set(false);
        } catch (Throwable t) {
            throw t;
        } finally {
            isFullSyncForPartitionsRunning.set(false);
            isFullSyncForPartitionsDone.set(true);
        }
    }

    /**
     * True for DELETE_INITIATED, DELETE_IN_PROGRESS and DELETE_COMPLETED; init uses it to keep
     * those states when loading, and handleDeletionState uses it to pick the partitions that get a
     * deletion job.
     */
    protected boolean isSnapshotPartitionDeleteOperation(SnapshotRepositoryPartitionSyncState state)
    {
        if (state == SnapshotRepositoryPartitionSyncState.DELETE_INITIATED ||
                state == SnapshotRepositoryPartitionSyncState.DELETE_IN_PROGRESS ||
                state == SnapshotRepositoryPartitionSyncState.DELETE_COMPLETED) {
            return true;
        } else {
            return false;
        }
    }

    // return true if handling delete state
    protected boolean handleDeletionState(SnapshotRepositoryPartition partition)
    {
        // Re-entrant when called from runCloudFullSync, which already holds this lock; the
        // deletion submit then takes repoRunnerMap inside it. True is returned even when the
        // submit is rejected because a deletion is already pending.
        synchronized (repoPartitionMap)
        {
            SnapshotRepositoryPartitionSyncState syncState = partition.getSyncState();
            if (isSnapshotPartitionDeleteOperation(syncState))
            {
                submitCloudSnapshotDeletionJob(partition.getUploaderFsUuid(), partition.getRepositoryId());
                return true;
            } else {
                return false;
            }
        }
    }

    protected boolean isFullSyncForPartitionsRunning()
    {
        return isFullSyncForPartitionsRunning.get();
    }

    protected boolean isFullSyncForPartitionsDone()
    {
        return isFullSyncForPartitionsDone.get();
    }

    /**
     * Keeps asking for the IDs not yet returned until the total returned equals the number
     * requested or passes run out. A short pass without an exception uses up one pass with no
     * sleep; connection-type exceptions sleep param.getDelay() and retry, others are rethrown. The
     * result may hold fewer attributes than requested, with no exception. Example: 20 requested,
     * the first pass returns 18, the next asks for the 2 missing and, if both come back, 20
     * matches 20 and the loop ends.
     */
    protected List<SnapshotAttributes> getCloudSnapshotAttributesFromFsWithRetry(List<SnapshotGlobalIdWrapper> snapshotGlobalIdWrappers,
                                                                          CloudSnapshotSyncParam param,
                                                                          Map<SnapshotGlobalIdWrapper, String> snapshotIdToVmIdMap)
        throws CloudReplException
    {
        int count = 0;
        boolean done = false;
        String uploaderFilesystemUuid = param.getUploaderFsId();
        String repositoryId = param.getRepositoryId();
        List<SnapshotAttributes> attrs = new ArrayList<SnapshotAttributes>();
        List<SnapshotGlobalIdWrapper> snapshotToQuery = new ArrayList<SnapshotGlobalIdWrapper>();
        Map<SnapshotGlobalIdWrapper, Boolean> completeSnapshotIdMap =
        					new HashMap<SnapshotGlobalIdWrapper, Boolean>();
        snapshotToQuery.addAll(snapshotGlobalIdWrappers);

        while (!done && count <= param.getRetries()) {
            try
            {
                List<SnapshotAttributes> attrFromFs = getCloudSnapshotAttributesFromFs(snapshotToQuery, uploaderFilesystemUuid, repositoryId,
                                                                       snapshotIdToVmIdMap);
                if (CollectionUtils.isNotEmpty(attrFromFs)) {
                    tLogger.debug("getCloudSnapshotAttributesFromFsWithRetry(" + uploaderFilesystemUuid + ", " +
                                repositoryId + ") attrFromFs=" + attrFromFs.size() +
                                ", snapshotToQuery=" + snapshotToQuery.size());
                    for (SnapshotAttributes attr : attrFromFs) {
	                    attrs.add(attr);
	                    // The completion key is rebuilt from the returned creator filesystem UUID
	                    // and creator snapshot ID plus this partition's uploader and repository; a
	                    // requested wrapper is dropped from the next query when it compares equal
	                    // to such a key.
	                    completeSnapshotIdMap.put(new SnapshotGlobalIdWrapper(attr.snapshotGlobalId.creatorFilesystemUUID, attr.snapshotGlobalId.creatorSnapshotId,
	                                                       uploaderFilesystemUuid, repositoryId), Boolean.TRUE);
                    }
                }

            	// Compares the running total with the size of the original request, not of this
            	// pass's query.
            	if (attrs.size() == snapshotGlobalIdWrappers.size()) {
                	done = true;
            	} else {
                	//remove the snapshot in return collections
                    Iterator<SnapshotGlobalIdWrapper> iterator = snapshotToQuery.iterator();
                    while (iterator.hasNext())
                    {
                        SnapshotGlobalIdWrapper snapshotId = iterator.next();
                        if (completeSnapshotIdMap.containsKey(snapshotId)) {
                            iterator.remove();
                        }
                    }
            	}
            } catch (CloudReplException cre)
            {
                if (!canSleep(count, param.getRetries(), param.getDelay(),
                        cre.getType() == CloudReplExceptionType.CLOUD_CONNECTION_ERROR ||
                        cre.getType() == CloudReplExceptionType.FS_CONNECTION_ERROR)) {
                    throw cre;
                }
            } catch (Exception e) {
                throw e;
            }
            finally {
                count++;
            }
        }

        return attrs;
    }

    /**
     * Groups the requested IDs by VM, since the request is per VM, and keeps the attributes whose
     * per-entry code is NoError. Connection errors and other per-entry codes are just counted and
     * logged, so missing entries show up as a shorter list rather than an exception. Each kept
     * attribute gets cloudreplInfoTag set to the JSON of the partition's SnapshotCloudBackupInfo.
     * A missing destination gives INVALID_DATA, a null reply EMPTY_RESPONSE, and a Thrift
     * TException FS_CONNECTION_ERROR.
     */
    @Override
    protected List<SnapshotAttributes> getCloudSnapshotAttributesFromFs(List<SnapshotGlobalIdWrapper> snapshotGlobalIdWrappers,
                                                                        String uploaderFilesystemUuid,
                                                                        String repositoryId,
                                                                        Map<SnapshotGlobalIdWrapper, String> snapshotIdToVmIdMap)
        throws CloudReplException
    {
        long destId = snapshotInventoryImpl.getDestIdFromRepositoryId(repositoryId);
        if (destId == -1)
        {
            throw new CloudReplException(CloudReplExceptionType.INVALID_DATA, "Cannot retrieve cloud destination for repositoryId=" + repositoryId);
        }
        CloudReplSnapshotFilter filter = new CloudReplSnapshotFilter();
        filter.setUploaderFsUuid(uploaderFilesystemUuid);
        filter.setDestId(destId);

        Map<String, List<SnapshotGlobalId>> vmIdToSnapshotIdsMap = Maps.newHashMap();
        for (SnapshotGlobalIdWrapper idWrapper : snapshotGlobalIdWrappers)
        {
            // An ID with no VM in the map is logged and left out of the request, so it never comes
            // back, and the retry caller keeps asking for it until its passes run out.
            String vmId = snapshotIdToVmIdMap.get(idWrapper);
            if (vmId != null) {
                List<SnapshotGlobalId> snapshotIds = vmIdToSnapshotIdsMap.get(vmId);
                if (snapshotIds == null) {
                    snapshotIds = Lists.newArrayList();
                    vmIdToSnapshotIdsMap.put(vmId, snapshotIds);
                }
                snapshotIds.add(idWrapper.toSnapshotGlobalId());
            } else {
                tLogger.error("lookup snapshotGlobalIdWrapper: " + idWrapper.toString() + " in snapshotIdToVmIdMap returns null");
            }
        }

        List<CloudPerVMSnapshots> perVmSnapshotList = Lists.newArrayList();
        for (Map.Entry<String, List<SnapshotGlobalId>> entry : vmIdToSnapshotIdsMap.entrySet())
        {
            perVmSnapshotList.add(new CloudPerVMSnapshots(entry.getKey(), entry.getValue()));
        }

        CloudReplGetAttrSnapshotsRequest req = new CloudReplGetAttrSnapshotsRequest(filter, perVmSnapshotList);
        try {
            CloudReplGetAttrSnapshotsReply reply = cloudSnapshotService.getAttrSnapshots(req);
            if (reply == null || reply.getVmSnapshotAttrs() == null) {
                tLogger.error("getCloudSnapshotAttributesFromFs for uploaderFsId=" +
                        uploaderFilesystemUuid + ", repoId=" + repositoryId + " returns null reply");
                throw new CloudReplException(CloudReplExceptionType.EMPTY_RESPONSE,
                        "CloudRepl.getAttrSnapshots returns NULL reply");
            }
            List<CloudPerVMSnapshotAttrs> perVmSnapshotAttrs = reply.getVmSnapshotAttrs();
            List<SnapshotAttributes> attrs = Lists.newArrayList();
            int numConnectionError = 0;
            int numOtherError = 0;
            for (CloudPerVMSnapshotAttrs perVmAttr : perVmSnapshotAttrs)
            {
                assert (perVmAttr.getSnapshotAttrs() != null && perVmAttr.getSnapshotGlobalIds() != null &&
                    perVmAttr.getErrorCodes() != null) : "getAttrSnapshots thrift API should not return null response";

                if (perVmAttr.getSnapshotAttrs() != null && perVmAttr.getSnapshotGlobalIds() != null &&
                    perVmAttr.getErrorCodes() != null) {
                    // The error-code and attribute lists are read at the same index i, so the
                    // reply must keep them aligned, with the attribute list at least as long as
                    // the code list.
                    for (int i = 0; i < perVmAttr.getErrorCodes().size(); i++)
                    {
                        CloudReplErrorCode errorCode = perVmAttr.getErrorCodes().get(i);
                        if (errorCode == CloudReplErrorCode.CloudReplErrNoError)
                        {
                            SnapshotAttributes attr = perVmAttr.getSnapshotAttrs().get(i);
                            tLogger.debug5("SnapshotAttributes return: " + attr.toString());
                            attrs.add(attr);
                        } else if (isCloudConnectionError(errorCode))
                        {
                            numConnectionError++;
                        } else {
                            numOtherError++;
                        }
                    }
                } else {
                    tLogger.error("getAttrSnapshots thrift API return null response");
                }
            }

            if (CollectionUtils.isNotEmpty(attrs)) {
                for (SnapshotAttributes ssa : attrs) {
                    SnapshotCloudBackupInfo info = new SnapshotCloudBackupInfo(uploaderFilesystemUuid, repositoryId);
                    ssa.cloudreplInfoTag = info.toJson();
                }
            }
            if (numConnectionError > 0) {
                tLogger.error("getAttrSnapshots encounters " + numConnectionError + " connection errors");
            }
            if (numOtherError > 0) {
                tLogger.error("getAttrSnapshots encounters " + numOtherError + " errors");
            }
            return attrs;
        } catch (TException t) {
            throw new CloudReplException(CloudReplExceptionType.FS_CONNECTION_ERROR,
                    "CloudRepl.getAttrSnapshots encounters filesystem connection error: " + t.getMessage());
        }
    }

    private CloudReplErrorCode getAggregateCloudReplErrorCode(List<CloudReplErrorCode> errors)
    {
        CloudReplErrorCode result = CloudReplErrorCode.CloudReplErrNoError;
        if (CollectionUtils.isEmpty(errors))
        {
            return result;
        }

        for (CloudReplErrorCode errorCode : errors)
        {
            if (errorCode != CloudReplErrorCode.CloudReplErrNoError)
            {
                if (isCloudConnectionError(errorCode)) {
                    result = errorCode;
                } else {
                    //always use the first non-connection error code
                    result = errorCode;
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Outcome of a snapshot ID listing: the per-VM lists that succeeded, the VMs that failed with
     * a non-connection code, and hasError when fewer VMs succeeded than were requested.
     */
    class GetCloudVmSnapshotIdsResult
    {
        private boolean hasError;
        private List<CloudPerVMSnapshots> perVmSnapshots;
        private List<String> failedVmIds;

        public GetCloudVmSnapshotIdsResult(List<CloudPerVMSnapshots> pvmSnapshots, List<String> failedVmIds, boolean hasError)
        {
            this.perVmSnapshots = pvmSnapshots;
            this.failedVmIds = failedVmIds;
            this.hasError = hasError;
        }

        public void setPerVmSnapshots(List<CloudPerVMSnapshots> pvmSnapshots)
        {
            perVmSnapshots = pvmSnapshots;
        }

        public List<CloudPerVMSnapshots> getPerVmSnapshots()
        {
            return perVmSnapshots;
        }

        public void setFailedVmIds(List<String> failedVmIds)
        {
            this.failedVmIds = failedVmIds;
        }

        public List<String> getFailedVmIds()
        {
            return this.failedVmIds;
        }

        public boolean hasError()
        {
            return hasError;
        }

        public void setHasError(boolean hasError)
        {
            this.hasError = hasError;
        }
    }

    /**
     * Lists snapshot IDs per VM with retries. Each pass queries the VMs still pending: NoError VMs
     * succeed, VMs with a cloud connection error are retried, and VMs with another code fail for
     * good. Passes that make progress do not use up retries; a pass with no success does. The loop
     * ends once successes plus failures cover the input, or when a retryable VM remains with no
     * retry left, leaving such VMs in neither list. Non-connection exceptions, including
     * EMPTY_RESPONSE for a null reply, are rethrown.
     */
    public GetCloudVmSnapshotIdsResult getVmCloudSnapshotIdsFromFileSystemWithRetry(List<String> vmIds,
                                                                                    CloudSnapshotSyncParam param)
        throws CloudReplException
    {
        int count = 0;
        boolean done = false;
        List<CloudPerVMSnapshots> perVMSnapshots = Lists.newArrayList();
        List<String> queryVmIds = Lists.newArrayList();
        List<String> failedVmIds = Lists.newArrayList();
        List<String> successVmIds = Lists.newArrayList();
        queryVmIds.addAll(vmIds);

        while (!done && count <= param.getRetries()) {
            try {
                CloudReplListSnapshotsReply reply = getVmCloudSnapshotIdsFromFileSystem(queryVmIds, param.getUploaderFsId(), param.getRepositoryId());
                if (reply != null && reply.getVmsnapshots() != null && reply.getErrorCodes() != null) {
                    List<CloudPerVMSnapshots> vmsnapshots = reply.getVmsnapshots();
                    List<CloudReplErrorCode> errorCodes = reply.getErrorCodes();

                    assert(vmsnapshots.size() == errorCodes.size() &&
                           vmsnapshots.size() == queryVmIds.size()):
                            "queryVmIds.size(), vmsnapshots.size() and errorCodes.size() should always be same";

                    // A reply whose lists do not match the query size raises RUNTIME_ERROR, which
                    // is not a connection type, so the catch below rethrows it.
                    if (vmsnapshots.size() != errorCodes.size() ||
                        vmsnapshots.size() != queryVmIds.size()) {
                        throw new CloudReplException(CloudReplExceptionType.RUNTIME_ERROR, "CloudRepl.listSnapshots return inconsistence size for queryVmIds, vmsnapshots, and errorCodes");
                    }
                    List<String> retryVmIds = Lists.newArrayList();
                    boolean atLeastOneVmSuccess = false;
                    for (int i = 0; i < errorCodes.size(); i++)
                    {
                        CloudReplErrorCode ec = errorCodes.get(i);
                        if (ec != CloudReplErrorCode.CloudReplErrNoError) {
                            if (isCloudConnectionError(ec)) {
                                retryVmIds.add(queryVmIds.get(i));
                            } else {
                                //only retry for connection error
                                failedVmIds.add(queryVmIds.get(i));
                            }
                        } else {
                            atLeastOneVmSuccess  = true;
                            successVmIds.add(queryVmIds.get(i));
                            perVMSnapshots.add(vmsnapshots.get(i));
                        }
                    }
                    if (retryVmIds.size() > 0) {
                        // always retry but sleep depends on whether there is success
                        long delay = atLeastOneVmSuccess ? param.getDelayWhenTimeout() : param.getDelay();
                        if (!canSleep(count, param.getRetries(), delay, true)) {
                            done = true;
                        } else {
                            queryVmIds.clear();
                            queryVmIds.addAll(retryVmIds);
                        }
                    }
                    // The count rises just in passes where no VM succeeded; continuing the example
                    // with retries 5, if the 3 keep timing out, each pass sleeps 60000 ms and adds
                    // one, and at count 5 canSleep returns false and the loop stops with 6
                    // successes, 1 failure and the 3 in neither list.
                    if (!atLeastOneVmSuccess) {
                        count++;
                    }
                    // Compared with the original input size, since queryVmIds shrinks to the retry
                    // list after each pass.
                    if ((successVmIds.size() + failedVmIds.size()) >= vmIds.size()) {
                        done = true;
                    }
                } else {
                    throw new CloudReplException(CloudReplExceptionType.EMPTY_RESPONSE,
                            "CloudRepl.listSnapshots return NULL reply or NULL vmSnapshots or NULL errorCodes");
                }
            } catch (CloudReplException cre) {
                // Connection-type exceptions sleep the full delay and use up a retry; with retries
                // 0 the first such exception is rethrown.
                if (!canSleep(count, param.getRetries(), param.getDelay(),
                        cre.getType() == CloudReplExceptionType.CLOUD_CONNECTION_ERROR ||
                        cre.getType() == CloudReplExceptionType.FS_CONNECTION_ERROR)) {
                    throw cre;
                }
                count++;
            } catch (Exception e) {
                throw e;
            }
        }
        if (CollectionUtils.isNotEmpty(failedVmIds)) {
            tLogger.error("getVmCloudSnapshotsIdsFromFileSystemWithRetry for: uploaderFsId=" + param.getUploaderFsId() + ", repoId=" +
                    param.getRepositoryId() + " vmIds.size= " + vmIds.size() + ", failedVmIds.size(() " + failedVmIds.size() + " VMs");
        }
        // hasError is true whenever fewer VMs succeeded than were asked for, whether they failed
        // or ran out of retries; in the example above, 6 of 10 gives true.
        return new GetCloudVmSnapshotIdsResult(perVMSnapshots, failedVmIds, (perVMSnapshots.size() != vmIds.size()));
    }

    /**
     * Returns null, not an exception, for blank IDs or a repository with no destination; the retry
     * caller turns that null into EMPTY_RESPONSE. A Thrift TException becomes FS_CONNECTION_ERROR,
     * which the caller retries.
     */
    protected CloudReplListSnapshotsReply getVmCloudSnapshotIdsFromFileSystem(List<String> vmIds,
                                                                              String uploaderFilesystemUuid,
                                                                              String repositoryId)
        throws CloudReplException
    {
        assert (StringUtils.isNotBlank(repositoryId) && StringUtils.isNotBlank(uploaderFilesystemUuid)) :
                "uploaderFilesystemUuid and repositoryId cannot be blank";
        if (StringUtils.isBlank(repositoryId) || StringUtils.isBlank(uploaderFilesystemUuid))
        {
            return null;
        }

        tLogger.debug("getVmCloudSnapshotIdsFromFileSystem uploaderFsId=" + uploaderFilesystemUuid + ", repoId=" + repositoryId + ", vmIds=" + StringUtils.join(vmIds, ","));
        CloudReplSnapshotFilter filter = new CloudReplSnapshotFilter();
        long destId = snapshotInventoryImpl.getDestIdFromRepositoryId(repositoryId);
        if (destId == -1) {
            tLogger.debug("Invalid destination ID for repositoryId: " + repositoryId);
            return null;
        }
        filter.setUploaderFsUuid(uploaderFilesystemUuid);
        filter.setDestId(destId);

        CloudReplListSnapshotsRequest req = new CloudReplListSnapshotsRequest(filter, vmIds);
        try {
            return cloudSnapshotService.listSnapshots(req);
        } catch (TException t) {
            throw new CloudReplException(CloudReplExceptionType.FS_CONNECTION_ERROR, "CloudRepl.listSnapshots return filesystem connection error: " + t.getMessage());
        }
    }

    /**
     * Builds the lookup used to group IDs by VM when fetching attributes. Keys combine each
     * creator filesystem UUID and creator snapshot ID with this partition's uploader and
     * repository. Entries with a null VM ID or no snapshot IDs are skipped, and an ID listed under
     * two VMs maps to the one visited last.
     */
    protected Map<SnapshotGlobalIdWrapper, String> buildSnapshotGlobalIdToVmIdMap(List<CloudPerVMSnapshots> perVmSnapshotList,
                                                                                 String uploaderFsId,
                                                                                 String repositoryId)
    {
        Map<SnapshotGlobalIdWrapper, String> map = new HashMap<SnapshotGlobalIdWrapper, String>();
        if (CollectionUtils.isNotEmpty(perVmSnapshotList)) {
            for (CloudPerVMSnapshots perVmSnapshot : perVmSnapshotList)
            {
                String vmId = perVmSnapshot.getVmId();
                if (vmId != null)
                {
                    List<SnapshotGlobalId> snapshotIds = perVmSnapshot.getSnapshotGlobalIds();
                    if (CollectionUtils.isNotEmpty(snapshotIds))
                    {
                        for (SnapshotGlobalId id : snapshotIds)
                        {
                            SnapshotGlobalIdWrapper idWrapper = new SnapshotGlobalIdWrapper(
                                    id.creatorFilesystemUUID,
                                    id.creatorSnapshotId,
                                    uploaderFsId,
                                    repositoryId);
                            map.put(idWrapper, vmId);
                        }
                    }
                }
            }
        }

        return map;
    }

    /**
     * Flattens the per-VM lists into one list and gives each ID NO_ERROR and an update time of now
     * minus ten days, 10 * 24 * 60 * 60 * 1000 = 864,000,000 ms, using the clock at the moment
     * each entry is built. Null per-VM entries are skipped.
     */
    protected List<SnapshotGlobalIdAndUpdateTime> getVmCloudSnapshotIdWithUpdateTime(List<CloudPerVMSnapshots> perVmSnapshotList)
    {
        List<SnapshotGlobalId> snapshotIds = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(perVmSnapshotList))
        {
            for (CloudPerVMSnapshots perVmSnapshots : perVmSnapshotList)
            {
                if (perVmSnapshots != null)
                {
                    snapshotIds.addAll(perVmSnapshots.getSnapshotGlobalIds());
                }
            }
        }

        List<SnapshotGlobalIdAndUpdateTime> snapshotIdWithUpdateTimes = new ArrayList<SnapshotGlobalIdAndUpdateTime>();
        for (SnapshotGlobalId id : snapshotIds)
        {
            snapshotIdWithUpdateTimes.add(new SnapshotGlobalIdAndUpdateTime(id,
                    SnapshotErrorCode.NO_ERROR, System.currentTimeMillis() - 10 * 24 * 60 * 60 * 1000L));
        }
        tLogger.debug("getVmCloudSnapshotIdWithUpdateTime returns " + snapshotIdWithUpdateTimes.size());
        return snapshotIdWithUpdateTimes;
    }

    /**
     * Per-batch outcome: snapshotCount is the number of snapshot IDs the filesystem listed for the
     * batch after filtering, snapshotCollected the number of attributes fetched for insertion, and
     * hasError marks partial results; toString serializes these fields to JSON with Gson.
     */
    class CloudSnapshotSyncResult
    {
        private int snapshotCount;
        private int snapshotCollected;
        private boolean hasError;

        public CloudSnapshotSyncResult()
        {
            snapshotCount = 0;
            hasError = false;
        }

        public CloudSnapshotSyncResult(int snapshotCount, int snapshotCollected, boolean hasError)
        {
            this.snapshotCount = snapshotCount;
            this.snapshotCollected = snapshotCollected;
            this.hasError = hasError;
        }

        public int getSnapshotCount()
        {
            return snapshotCount;
        }

        public void setSnapshotCount(int snapshotCount)
        {
            this.snapshotCount = snapshotCount;
        }

        public boolean getHasError()
        {
            return hasError;
        }

        public void setHasError(boolean hasError)
        {
            this.hasError = hasError;
        }

        @Override
        public String toString()
        {
            return new Gson().toJson(this);
        }

        public int getSnapshotCollected()
        {
            return snapshotCollected;
        }

        public void setSnapshotCollected(int snapshotCollected)
        {
            this.snapshotCollected = snapshotCollected;
        }
    }

    /**
     * Syncs one batch of VMs: lists their snapshot IDs from the filesystem, reads the database IDs
     * for the same VMs, uploader and repository, classifies the two with classifySnapshotsLite
     * into insert, update and delete sets, and applies inserts and deletes through
     * updateSnapshotsInDatabase. Because the database read is limited to the batch's VMs, rows of
     * VMs outside the batch are not considered for deletion.
     */
    private CloudSnapshotSyncResult syncSnapshotsForVmsForOnePartition(List<String> vmIds, CloudSnapshotSyncParam param)
        throws PersistenceException, SnapshotInventoryNotReadyException, CloudReplException
    {
        String uploaderFilesystemUUID = param.getUploaderFsId();
        String repositoryId = param.getRepositoryId();
        PhaseTimer timer = new PhaseTimer(tLogger, "syncSnapshotsForVmsForOnePartition uploaderFsUuid: " + uploaderFilesystemUUID + " , repositoryId: "+ repositoryId);

        Set<SnapshotGlobalIdWrapper> toInsertSnapshotGlobalIds = new HashSet<SnapshotGlobalIdWrapper>();
        Set<SnapshotGlobalIdWrapper> toUpdateSnapshotGlobalIds = new HashSet<SnapshotGlobalIdWrapper>();
        Set<SnapshotGlobalIdWrapper> toDeleteSnapshotGlobalIds = new HashSet<SnapshotGlobalIdWrapper>();

        try {
            timer.nextPhase("read snapshot ids from fs", true);
            CrashpointManagerImpl.getInstance().debugPoint(
                    "com.pelvemex.collector.CloudSnapshotSyncManager.syncSnapshotsForVmsForOnePartition:getVmCloudSnapshotIdsFromFileSystemWithRetry");
            GetCloudVmSnapshotIdsResult fsPerVmSnapshotsResult =
                     getVmCloudSnapshotIdsFromFileSystemWithRetry(vmIds, param);
            List<CloudPerVMSnapshots> fsPerVmSnapshots = fsPerVmSnapshotsResult.getPerVmSnapshots();

            List<SnapshotGlobalIdAndUpdateTime> fsSnapshotIds = getVmCloudSnapshotIdWithUpdateTime(fsPerVmSnapshots);
            // Filtering works on the list in place and comes before snapshotCount is taken, so the
            // count excludes IDs it removes.
            filteringInvalidSnapshotGlobalIds(fsSnapshotIds);
            assert (fsSnapshotIds != null) : " fsSnapshotIds is null ";

            int snapshotCount = fsSnapshotIds.size();
            tLogger.debug("Number of snapshots in file system for uploaderFilesystemUUID: " + uploaderFilesystemUUID + ", repositoryId: "+ repositoryId + " = " +
                    (CollectionUtils.isEmpty(fsSnapshotIds) ? 0 : fsSnapshotIds.size()));
            timer.nextPhase("read snapshot ids from db", true);

            List<SnapshotGlobalIdWrapper> dbSnapshotIds = new GetSnapshotGlobalId(getDatabase()).
                    getSnapshotGlobalIdByVmPelvemexUuidList(vmIds, uploaderFilesystemUUID, repositoryId);
            assert (dbSnapshotIds != null) : " dbSnapshotIds is null ";

            Map<SnapshotGlobalIdWrapper, SnapshotGlobalIdWrapperWithLastUpdatedTs> dbSnapshotIdMap =
                    new HashMap<SnapshotGlobalIdWrapper, SnapshotGlobalIdWrapperWithLastUpdatedTs>();
            for (SnapshotGlobalIdWrapper dbSnapshotId : dbSnapshotIds)
            {
                // The cast requires the query to return SnapshotGlobalIdWrapperWithLastUpdatedTs
                // instances; each object serves as both key and value for lookups during
                // classification.
                dbSnapshotIdMap.put(dbSnapshotId, (SnapshotGlobalIdWrapperWithLastUpdatedTs)dbSnapshotId);
            }

            tLogger.debug("Number of snapshots in database:" + (CollectionUtils.isEmpty(dbSnapshotIds) ? 0 : dbSnapshotIds.size()));
            dbSnapshotIds = null; // reset to null

            timer.nextPhase("classifying snapshots", true);

            classifySnapshotsLite(fsSnapshotIds, dbSnapshotIdMap,
                    toInsertSnapshotGlobalIds, toUpdateSnapshotGlobalIds, toDeleteSnapshotGlobalIds,
                    uploaderFilesystemUUID, repositoryId);
            fsSnapshotIds = null;

            Map<SnapshotGlobalIdWrapper, String> snapshotIdToVmIdMap = buildSnapshotGlobalIdToVmIdMap(
                                                fsPerVmSnapshots,
                                                uploaderFilesystemUUID,
                                                repositoryId);

            timer.nextPhase("update snapshots in db", true);

            // For adopted partitions the delete set is emptied, so this sync adds rows but does
            // not remove them.
            if (param.getIsAdopted()) {
                //for adopted snapshots, no need to delete.
                toDeleteSnapshotGlobalIds.clear();
            }
            // The returned count is the number of attributes actually fetched, which can fall
            // short of the insert set.
            int snapshotCollected =
                updateSnapshotsInDatabase(toInsertSnapshotGlobalIds, toDeleteSnapshotGlobalIds, param, snapshotIdToVmIdMap);

            // Example: 20 IDs to insert with 18 fetched marks the batch as having an error, as
            // does any VM whose snapshot listing did not succeed.
            boolean hasNoError = snapshotCollected == toInsertSnapshotGlobalIds.size();
            toInsertSnapshotGlobalIds = null;
            toUpdateSnapshotGlobalIds = null;
            toDeleteSnapshotGlobalIds = null;

            return new CloudSnapshotSyncResult(snapshotCount, snapshotCollected, !hasNoError || fsPerVmSnapshotsResult.hasError());
        } catch (Exception e) {
            timer.done(true);
            throw e;
        }
    }

    /**
     * Syncs a whole partition in VM batches and records the result. With no runner, as in the
     * inline full sync, retries are 0; with a runner they come from a property, 5 by default. A
     * CloudReplException from one batch is remembered and the next batch still runs, while other
     * exceptions end the sync. The final state is SYNC_CANCELLED if cancelled, SYNC_COMPLETED if
     * no batch failed or reported an error, and SYNC_FAILED otherwise; after that write, the last
     * remembered batch exception is rethrown.
     */
    void syncSnapshotsFromFileSystemForOnePartition(
            String uploaderFilesystemUUID,
            String repositoryId,
            CancellableRunner syncRunner,
            boolean isAdopted)
        throws PersistenceException, SnapshotInventoryNotReadyException, CloudReplException
    {
        PhaseTimer timer = new PhaseTimer(tLogger, "syncSnapshotsFromFileSystemForOnePartition uploaderFsUuid: " + uploaderFilesystemUUID + " , repositoryId: "+ repositoryId);

        long delay = Constants.getAsLong("pelvemex.com.cloud.snapshot.sync.wait.for.network.up.ms", 60000);
        long delayWhenTimeout =  Constants.getAsLong("pelvemex.com.cloud.snapshot.sync.wait.due.to.fs.timeout.ms", 1000);
        int retries = (syncRunner == null) ? 0 : Constants.getAsInt("pelvemex.com.cloud.snapshot.sync.retries", 5);
        CloudReplException lastKnownCloudReplException = null;

        try {
            int currentBatch = 1;
            int numFailedBatch = 0;
            int totalSnapshotCount = 0;
            int vmCount = 0;
            int totalVmProcessed = 0;
            boolean hasError = false;
            CloudSnapshotSyncParam param = new CloudSnapshotSyncParam(uploaderFilesystemUUID, repositoryId, delay, delayWhenTimeout, retries, isAdopted);
            timer.nextPhase("read vm list from fs", true);
            updateProgressDescription(uploaderFilesystemUUID, repositoryId, "Collecting the list of VMs");
            CrashpointManagerImpl.getInstance().debugPoint(
                    "com.pelvemex.collector.CloudSnapshotSyncManager.syncSnapshotsFromFileSystemForOnePartition:listCloudVmsWithRetry");
            // A failure here propagates out before the state write at the end, so this method
            // leaves the partition's state as it was.
            List<String> vmIds = listCloudVmsWithRetry(uploaderFilesystemUUID, repositoryId, delay, retries);
            if (vmIds == null) {
                // A null VM list, returned for invalid IDs or a repository with no destination, is
                // handled as an empty list instead of failing, so vmCount is 0.
                vmIds = new ArrayList<String>(); // does not throw exception and set it to empty.
            }
            vmCount = vmIds.size();
            tLogger.info("synSnapshotsFromFileSystemForOnePartition uploaderFsUuid= " + uploaderFilesystemUUID +
                    ", repoId= " + repositoryId + " listCloudVms returns: " + vmCount + " VMs");
            updateProgressDescription(uploaderFilesystemUUID, repositoryId,
                    "Collecting snapshots for " + vmCount + " VMs");
            timer.nextPhase("sync snapshots for vm list from fs", true);

            int CLOUD_SNAPSHOT_SYNC_VM_FETCH_FROM_FILE_SYSTEM_BATCH_SIZE =
                    Constants.getAsInt("pelvemex.com.cloud.snapshot.sync.vm.fetch.from.fs.batch.size", 50);
            // Adopted partitions use their own batch-size property, 10 VMs by default instead of
            // 50. Example: 120 VMs at 50 per batch run as batches of 50, 50 and 20.
            if (isAdopted)
            {
                CLOUD_SNAPSHOT_SYNC_VM_FETCH_FROM_FILE_SYSTEM_BATCH_SIZE =
                        Constants.getAsInt("pelvemex.com.adopted.cloud.snapshot.sync.vm.fetch.from.fs.batch.size", 10);
            }
            BatchedCollection<String> batchesReadFromFs =
                    new BatchedCollection<String>(vmIds, CLOUD_SNAPSHOT_SYNC_VM_FETCH_FROM_FILE_SYSTEM_BATCH_SIZE);
            List<String> batchReadingFromFs = batchesReadFromFs.nextBatch();
            // The cancel flag is checked before each batch, so a cancel lets the current batch
            // finish and skips the rest.
            while (batchReadingFromFs != null && (syncRunner == null || !syncRunner.isCancelled())) {
                try
                {
                    CloudSnapshotSyncResult result = syncSnapshotsForVmsForOnePartition(batchReadingFromFs, param);
                    if (result.getHasError())
                    {
                        hasError = true;
                    }
                    // The total sums successful batches only; a failed batch adds nothing to the
                    // count written at the end.
                    totalSnapshotCount += result.getSnapshotCount();
                    totalVmProcessed += batchReadingFromFs.size();
                    // The "of total" figures in this text are this batch's counts, not running
                    // totals; with 120 VMs at 50 per batch, the second message reports 100 VMs
                    // done and 20 remaining.
                    updateProgressDescription(uploaderFilesystemUUID, repositoryId,
                            "Finished collecting snapshots for " + totalVmProcessed + " VMs. "
                            + (vmCount - totalVmProcessed) + " VMs remaining. "
                            + result.getSnapshotCollected() + " of total " + result.getSnapshotCount() + " snapshots collected.");
                }
                catch (CloudReplException cre)
                {
                    // currentBatch counts from 1 and is read by this message and nowhere else.
                    tLogger.error("Failed to syncSnapshots for the " + currentBatch + " VM batch " +
                            "for uploaderFsId=" + uploaderFilesystemUUID +
                            ", repoId="+ repositoryId + ". Fail reason: " + cre.getMessage());
                    lastKnownCloudReplException = cre;
                    numFailedBatch++;
                }
                batchReadingFromFs = batchesReadFromFs.nextBatch();
                currentBatch++;
            }

            timer.nextPhase("update snapshotRepositoryPartitionInfo", true);
            if (syncRunner != null && syncRunner.isCancelled())
            {
                updateProgressDescription(uploaderFilesystemUUID, repositoryId,
                        "Sync has been cancelled.");
                updateSnapshotRepositoryPartitionInfo(uploaderFilesystemUUID, repositoryId, totalSnapshotCount, vmCount, SnapshotRepositoryPartitionSyncState.SYNC_CANCELLED);
            } else {
                // Example: three batches with the second throwing LIMIT_REACHED give
                // numFailedBatch 1 and SYNC_FAILED, which raises the failure count by one, and
                // that exception is then rethrown below.
                SnapshotRepositoryPartitionSyncState syncState = (numFailedBatch <= 0 && !hasError) ?
                        SnapshotRepositoryPartitionSyncState.SYNC_COMPLETED : SnapshotRepositoryPartitionSyncState.SYNC_FAILED;
                updateSnapshotRepositoryPartitionInfo(uploaderFilesystemUUID, repositoryId,
                        totalSnapshotCount, vmCount, syncState);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            timer.done(true);
        }

        // Thrown after the finally block closes the timer and after the state write, so callers
        // that catch it must not add a second failure, which handleSyncFail and the full-sync
        // caller both check.
        if (lastKnownCloudReplException != null) {
            throw lastKnownCloudReplException;
        }
    }

    /**
     * True just on a dual-database system whose performance database is not responding; a
     * single-database system returns false without checking.
     */
    protected boolean isPerfDbDownInDualDbSystem()
    {
        if (snapshotInventoryImpl.isDualDB())
        {
            if (!snapshotInventoryImpl.isPerfDbResponding()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    /**
     * Returns 0 at once when there is nothing to insert or delete, without refreshing the
     * filesystem's snapshot count. Otherwise it refreshes that count, checks the cloud snapshot
     * limit, fetches attributes for new IDs in batches, inserts them in database batches, then
     * deletes the removed IDs and notifies the inventory. The return value is the number of
     * attributes fetched and kept after filtering, which the caller compares with the insert set.
     */
    public int updateSnapshotsInDatabase(Set<SnapshotGlobalIdWrapper> toInsertSnapshotGlobalIds,
            Set<SnapshotGlobalIdWrapper> toDeleteSnapshotGlobalIds,
            CloudSnapshotSyncParam param,
            Map<SnapshotGlobalIdWrapper, String> snapshotIdToVmIdMap) throws PersistenceException, CloudReplException {
        if ((CollectionUtils.isEmpty(toInsertSnapshotGlobalIds)) && (CollectionUtils.isEmpty(toDeleteSnapshotGlobalIds))) {
            return 0;
        }

        // get global number from filesystem
        // query counter from db
        // if db.count + to_be_inserted_count - to_be_deleted_count > max_limit
        // throws exception, to display to user
        try {
            // The count from getNumSnapshotManagedByVMStore is stored before the limit check, and
            // isCloudSnapshotLimitReached reads it later; a TException becomes
            // FS_CONNECTION_ERROR.
            setNumOfReplicatedSnapshots(cloudSnapshotService.getNumSnapshotManagedByVMStore());
        } catch (TException t) {
            throw new CloudReplException(CloudReplExceptionType.FS_CONNECTION_ERROR,
                    "CloudRepl.getNumSnapshotManagedByVMStore failed: " + t.getMessage());
        }

        int toBeInsertedCount = CollectionUtils.isNotEmpty(toInsertSnapshotGlobalIds) ? toInsertSnapshotGlobalIds.size() : 0;
        int toBeDeletedCount = CollectionUtils.isNotEmpty(toDeleteSnapshotGlobalIds) ? toDeleteSnapshotGlobalIds.size() : 0;
        long numOfLiveCloudSnapshots = new GetSnapshotCount(getDatabase()).getLiveCloudSnapshotCount();
        // Uses > so the total may reach the limit exactly. Example with limit 1000 and 990 live
        // rows: 20 inserts and 5 deletes give 1005 and throw LIMIT_REACHED, while 10 inserts and
        // no deletes give 1000 and proceed. The check uses the live database count, not the
        // filesystem count stored just above.
        if ((numOfLiveCloudSnapshots + toBeInsertedCount - toBeDeletedCount) > getCloudSnapshotMaxLimit()) {
            throw new CloudReplException(CloudReplExceptionType.LIMIT_REACHED, "Maxiumum number of cloud snapshots reached.");
        }

        String uploaderFilesystemUUID = param.getUploaderFsId();
        String repositoryId = param.getRepositoryId();
        String phaseTimerPrefix = "updateSnapshotsInDatabase for uploaderFilesystemUUID: " + uploaderFilesystemUUID + ", " + repositoryId;

        tLogger.debug(phaseTimerPrefix +
                " toInsert size: " + (CollectionUtils.isEmpty(toInsertSnapshotGlobalIds) ? 0 : toInsertSnapshotGlobalIds.size()) +
                " toDelete size:" + (CollectionUtils.isEmpty(toDeleteSnapshotGlobalIds) ? 0 : toDeleteSnapshotGlobalIds.size()));

        PhaseTimer timer = new PhaseTimer(tLogger, phaseTimerPrefix);

        int insertCount = 0;

        int CLOUD_SNAPSHOT_BATCH_SIZE_PROCESSING_SNAPSHOT_ATTRIBUTES =
            Constants.getAsInt("pelvemex.com.cloud.snapshot.sync.snapshot.attr.fetch.from.fs.batch.size", 20);

        int ADOPT_CLOUD_SNAPSHOT_BATCH_SIZE_PROCESSING_SNAPSHOT_ATTRIBUTES =
                Constants.getAsInt("pelvemex.com.adopt.cloud.snapshot.sync.snapshot.attr.fetch.from.fs.batch.size", 20);

        int batchSize = param.getIsAdopted() ? ADOPT_CLOUD_SNAPSHOT_BATCH_SIZE_PROCESSING_SNAPSHOT_ATTRIBUTES :
                            CLOUD_SNAPSHOT_BATCH_SIZE_PROCESSING_SNAPSHOT_ATTRIBUTES;
        try {
            // Write changed snapshots to database
            timer.nextPhase("Processing - toInsertSnapshotGlobalIds");

            if (CollectionUtils.isNotEmpty(toInsertSnapshotGlobalIds)) {

                List<SnapshotGlobalIdWrapper> batchReadingFromFs = null;
                BatchedCollection<SnapshotGlobalIdWrapper> batchesReadFromFs =
                    new BatchedCollection<SnapshotGlobalIdWrapper>(toInsertSnapshotGlobalIds, batchSize);

                // gather all snapshots from fs first
                batchReadingFromFs = batchesReadFromFs.nextBatch();
                // Every attribute batch is fetched before any database write, so a fetch exception
                // leaves the database unchanged by this call.
                List<SnapshotAttributes> fsSnapshots = new ArrayList<SnapshotAttributes>();
                while (batchReadingFromFs != null) {
                    List<SnapshotAttributes> fsSnapshotsOneBatch = null;

                    CrashpointManagerImpl.getInstance().debugPoint(
                            "com.pelvemex.collector.CloudSnapshotSyncManager.updateSnapshotsInDatabase:getCloudSnapshotAttributesFromFsWithRetry");
                    fsSnapshotsOneBatch = getCloudSnapshotAttributesFromFsWithRetry(batchReadingFromFs, param, snapshotIdToVmIdMap);

                    SnapshotInventoryHelper.filteringInvalidSnapshot(fsSnapshotsOneBatch);
                    // insertCount counts attributes kept after filtering, not rows confirmed by
                    // the database insert.
                    insertCount += fsSnapshotsOneBatch.size();
                    fsSnapshots.addAll(fsSnapshotsOneBatch);

                    batchReadingFromFs = batchesReadFromFs.nextBatch();
                }
                List<SnapshotAttributesDataPoint> snapshots =
                    SnapshotAttributesDataPoint.toSnapshotAttributesDataPoints(fsSnapshots);

                List<SnapshotAttributesDataPoint> batchToInsertDb = null;
                BatchedCollection<SnapshotAttributesDataPoint> batchesToInsertDb =
                    new BatchedCollection<SnapshotAttributesDataPoint>(snapshots, SnapshotInventoryImpl.SNAPSHOT_SYNC_BATCH_INSERT_INTO_DATABASE_SIZE);

                batchToInsertDb = batchesToInsertDb.nextBatch();
                while (batchToInsertDb != null) {
                    long recent = System.currentTimeMillis();
                    for (SnapshotAttributesDataPoint snapshot : batchToInsertDb) {
                        SnapshotInventoryHelper.populateUuidAssocRecordFromSnapshot(snapshot);
                        // Every data point in one database batch gets the same update timestamp,
                        // taken before the batch is written.
                        snapshot.setDbLastUpdateTs(recent);
                    }

                    // Checked before each database batch, so an outage of the performance database
                    // midway leaves earlier batches inserted, throws PERF_DB_DOWN for the rest and
                    // skips the deletes.
                    if (isPerfDbDownInDualDbSystem()) {
                        throw new CloudReplException(CloudReplExceptionType.PERF_DB_DOWN,
                                "Failed to update snapshots in database because performance database is down.");
                    }
                    boolean success = DatabaseTransaction.doBatchInsert(new ArrayList(batchToInsertDb), "snapshots", false,
                            Log.Message.STATS_BATCH_INSERT_SNAPSHOTS_FAILED);
                    // When doBatchInsert reports failure, the same batch is written again through
                    // insertKeepLastDatabaseUpdatedTimeStamp.
                    if (!success) {
                        new SetSnapshotAttributesDataPoint(getDatabase()).insertKeepLastDatabaseUpdatedTimeStamp(batchToInsertDb);
                    }

                    batchToInsertDb = batchesToInsertDb.nextBatch();
                }
            }

            timer.nextPhase("Processing - toDeleteSnapshotGlobalIds");

            // Deletes run after all inserts; an exception in the insert phase skips both the
            // deletes and notifySnapshotInventoryUpdate.
            deleteSnapshotsInDatabase(toDeleteSnapshotGlobalIds, uploaderFilesystemUUID, repositoryId);

            snapshotInventoryImpl.notifySnapshotInventoryUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            timer.done();
        }
        tLogger.debug(phaseTimerPrefix + " insertCount=" + insertCount + ", toBeInsertedCount=" + toBeInsertedCount);
        return insertCount;
    }

    /**
     * Stamps the update time and writes the partition. If the in-memory object has no ID yet, the
     * ID of the written object is copied to it so later writes of the same object carry it.
     * Returns the written object; a null partition is logged and null is returned.
     */
    protected SnapshotRepositoryPartition persistSnapshotPartition(SnapshotRepositoryPartition partition)
        throws IOException
    {
        assert (partition != null) : "Snapshot Partition cannot be null";
        if (partition != null) {
            partition.setLastUpdateTime(System.currentTimeMillis());
            SnapshotRepositoryPartition persistPartition = (SnapshotRepositoryPartition) persistence.write(SnapshotRepositoryPartition.class, partition);
            if (partition.getId() == null) {
                partition.setId(persistPartition.getId());
            }
            return persistPartition;
        }
        tLogger.error("Fail to persistSnapshotPartition.  Partition is null");
        return partition;
    }

    /**
     * The state is set on the passed object before the write, so the in-memory partition shows the
     * new state even when persisting throws.
     */
    protected SnapshotRepositoryPartition markSnapshotPartitionSyncState(SnapshotRepositoryPartition partition,
                                                                         SnapshotRepositoryPartitionSyncState syncState)
        throws IOException
    {
        assert (partition != null) : "Snapshot Partition cannot be null";
        if (partition != null) {
            partition.setSyncState(syncState);
            return persistSnapshotPartition(partition);
        }
        tLogger.error("Fail to markSnapshotPartitionSyncState.  Partition is null");
        return partition;
    }

    /**
     * Sets SYNC_FAILED and adds one to the failure count in a single write, so a count of 3
     * becomes 4.
     */
    protected SnapshotRepositoryPartition markSnapshotPartitionSyncFail(SnapshotRepositoryPartition partition)
        throws IOException
    {
        assert (partition != null) : "Snapshot Partition cannot be null";
        if (partition != null) {
            partition.setSyncState(SnapshotRepositoryPartitionSyncState.SYNC_FAILED);
            partition.setSyncFailureCount(partition.getSyncFailureCount() + 1);
            return persistSnapshotPartition(partition);
        }
        tLogger.error("Fail to markSnapshotPartitionSyncFail.  Partition is null");
        return partition;
    }

    /**
     * Sets the deleted flag and DELETE_COMPLETED together and persists them; the deletion runner
     * calls this before removing the partition from the map.
     */
    protected SnapshotRepositoryPartition markSnapshotPartitionDeleteComplete(SnapshotRepositoryPartition partition)
        throws IOException
    {
        assert (partition != null) : "Snapshot Partition cannot be null";
        if (partition != null) {
            partition.setDeleted((byte)1);
            partition.setSyncState(SnapshotRepositoryPartitionSyncState.DELETE_COMPLETED);
            return persistSnapshotPartition(partition);
        }
        tLogger.error("Fail to markSnapshotPartitionDeleteComplete.  Partition is null");
        return partition;
    }

    /**
     * The four accepted states include SYNC_COMPLETED, so a completed partition syncs again
     * whenever a sync job is submitted for it, while SYNC_CANCELLED, DELETE_FAILED and the delete
     * states are skipped; a null partition returns false.
     */
    protected boolean isSnapshotPartitionSyncNeeded(SnapshotRepositoryPartition partition)
    {
        assert (partition != null) : "Snapshot Partition cannot be null";
        // when initial optimistic sync is successful, SYNC_COMPLETED will be set
        if (partition != null) {
            return (partition.getSyncState() == SnapshotRepositoryPartitionSyncState.SYNC_INITIATED ||
                    partition.getSyncState() == SnapshotRepositoryPartitionSyncState.SYNC_FAILED ||
                    partition.getSyncState() == SnapshotRepositoryPartitionSyncState.SYNC_IN_PROGRESS ||
                    partition.getSyncState() == SnapshotRepositoryPartitionSyncState.SYNC_COMPLETED);
        }
        tLogger.error("Fail to check isSnapshotPartitionSyncNeeded. Partion is null");
        return false;
    }

    /**
     * Requires the filesystem UUID just as a check that the filesystem is up, then returns each
     * partition whose uploader is not "local", including the local filesystem's own partitions.
     * The list is new but holds the same partition objects as the map.
     */
    List<SnapshotRepositoryPartition> getSnapshotRepositoryPartitions()
            throws SnapshotAdoptionException {
        List<SnapshotRepositoryPartition> adoptedList = Lists.newArrayList();
        String myFsId = Util.getFileSystemUUID();
        if (myFsId == null) {
            throw new SnapshotAdoptionException("Failed to obtain snapshot repository partitions.  Filesystem is down", true);
        }

        String local = "local";
        synchronized (repoPartitionMap)
        {
            for (SnapshotRepositoryPartition srpi : repoPartitionMap.values()) {
                if (!local.equals(srpi.getUploaderFsUuid())) {
                    adoptedList.add(srpi);
                }
            }
        }

        return adoptedList;
    }

    /**
     * Selects by uploader, not by the isAdopted flag: partitions whose uploader differs, ignoring
     * case, from the local filesystem UUID and is not "local". Throws while the filesystem is
     * down.
     */
    public List<SnapshotRepositoryPartition> getAdoptedSnapshotPartitions()
            throws SnapshotAdoptionException
    {
        List<SnapshotRepositoryPartition> adoptedList = Lists.newArrayList();
        String myFsId = Util.getFileSystemUUID();
        if (myFsId == null) {
            throw new SnapshotAdoptionException("Failed to obtain adoption snapshot partitions.  Filesystem is down", true);
        }

        String local = "local";
        synchronized (repoPartitionMap)
        {
            for (SnapshotRepositoryPartition srpi : repoPartitionMap.values()) {
                if (!myFsId.equalsIgnoreCase(srpi.getUploaderFsUuid()) && !local.equals(srpi.getUploaderFsUuid())) {
                    adoptedList.add(srpi);
                }
            }
        }

        return adoptedList;
    }

    /**
     * Validates in order: filesystem up, non-blank IDs, an uploader other than the local
     * filesystem (ignoring case), and a repository that resolves to a destination. The matching
     * partition, found by uploader ignoring case and exact repository ID, is set to
     * DELETE_INITIATED and written directly, without the update-time stamp, before the deletion
     * job is submitted, so the deletion runner will call unAdoptVMstore. A write failure throws
     * before any job is submitted; no match throws after the scan.
     */
    void deleteAdoptedSnapshotPartition(String uploaderFsId, String repositoryId)
        throws SnapshotAdoptionException
    {
        boolean found = false;
        String myFsId = Util.getFileSystemUUID();
        if (myFsId == null) {
            throw new SnapshotAdoptionException("Failed to delete adopted snapshot partition.  Filesystem is down", true);
        }
        if (StringUtils.isBlank(uploaderFsId)) {
            throw new SnapshotAdoptionException("Uploader filesystem ID is blank or null", true);
        }
        if (StringUtils.isBlank(repositoryId)) {
            throw new SnapshotAdoptionException("Repository ID is blank or null", true);
        }
        if (uploaderFsId.equalsIgnoreCase(myFsId)) {
            throw new SnapshotAdoptionException("Uploader filesystem ID is same as self filesystem ID.", true);
        }
        long destId = snapshotInventoryImpl.getDestIdFromRepositoryId(repositoryId);
        if (destId == -1) {
            throw new SnapshotAdoptionException("SnapshotRepositoryPartition with uploaderFilesystemId=" +
                    uploaderFsId + ", repositoryId=" + repositoryId + " cannot be found", true);
        }

        synchronized (repoPartitionMap)
        {
            for (Map.Entry<SnapshotCloudBackupInfo, SnapshotRepositoryPartition> entry : repoPartitionMap.entrySet()) {
                SnapshotRepositoryPartition srpi = entry.getValue();
                if (uploaderFsId.equalsIgnoreCase(srpi.getUploaderFsUuid()) &&
                        repositoryId.equals(srpi.getRepositoryId())) {
                    found = true;
                    srpi.setSyncState(SnapshotRepositoryPartitionSyncState.DELETE_INITIATED);
                    try {
                        persistence.write(SnapshotRepositoryPartition.class, srpi);
                    } catch (IOException ioe) {
                        tLogger.debug(Log.backtrace(ioe));
                        String message = "Failed to delete adopted snapshot partition with repositoryId: " +
                                repositoryId + ", uploaderFsId: " + uploaderFsId +
                                " Reason: " + com.pelvemex.api.rest.util.Util.getMessage(ioe);
                        throw new SnapshotAdoptionException(message);
                    }
                    submitCloudSnapshotDeletionJob(uploaderFsId, repositoryId);
                    break;
                }
            }
        }

        if (!found) {
            throw new SnapshotAdoptionException("SnapshotRepositoryPartition with uploaderFilesystemId=" +
                    uploaderFsId + ", repositoryId=" + repositoryId + " cannot be found");
        }
    }

    /**
     * Looked up from ServiceFactory on every call, so tests can override this method to supply a
     * stub client.
     */
    @VisibleForTesting
    CloudRepl.Iface getCloudReplicationService()
    {
        return ServiceFactory.getCloudReplicationService();
    }

    /**
     * Checks the IDs, the cloud link for the repository, that the filesystem is up and differs
     * from the uploader, and that the uploader is among the VMstores at the link's destination,
     * matched case-sensitively. A property, false by default, then picks the path: the workflow
     * path asks the filesystem to adopt, starts an AdoptCloudRepositoryWorkflow and returns it;
     * the other path creates and persists an adopted partition in SYNC_INITIATED, queues a sync
     * job and returns null.
     */
    Workflow adoptSnapshotPartition(String uploaderFsId, String repositoryId)
        throws SnapshotAdoptionException
    {
        Workflow resultWorkflow = null;

        if (StringUtils.isBlank(uploaderFsId)) {
            throw new SnapshotAdoptionException("Uploader filesystem ID is blank or null", true);
        }
        if (StringUtils.isBlank(repositoryId)) {
            throw new SnapshotAdoptionException("Repository ID is blank or null", true);
        }

        ReplLink cloudLink = getReplManager().findCloudReplLinkByRepositoryId(repositoryId);
        if (cloudLink == null) {
            throw new SnapshotAdoptionException("Could not find a cloud datastore replication path associated with repositoryId " + repositoryId, true);
        }

        String myFsId = Util.getFileSystemUUID();
        if (myFsId == null) {
            throw new SnapshotAdoptionException("Failed to adopt snapshot partition. Filesystem may not be running");
        }
        if (uploaderFsId.equalsIgnoreCase(myFsId)) {
            throw new SnapshotAdoptionException("Uploader filesystem ID is same as self filesystem ID.", true);
        }

        boolean fsIdNotRecognized = true;
        try {
            List<CloudReplVMStoreInfo> vmstores = getReplManager().getReplicationServiceMultiplexor().
                    getVMstoresAtDestination(cloudLink.getReplDestId());
            if (vmstores != null) {
                for (CloudReplVMStoreInfo info : vmstores) {
                    if (uploaderFsId.equals(info.getFsUUID())) {
                        fsIdNotRecognized = false;
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure while listing the destination's VMstores, unchecked ones included,
            // becomes a SnapshotAdoptionException.
            tLogger.debug(Log.backtrace(e));
            throw new SnapshotAdoptionException("Could not recognize the the Uploader filesystem ID ( " + uploaderFsId + " ) for the cloud replication destination with repositoryId " + repositoryId
                    + ". " + e.getLocalizedMessage());
        }
        if (fsIdNotRecognized) {
            throw new SnapshotAdoptionException("Cannot find the Uploader filesystem ID ( " + uploaderFsId + " ) in the cloud replication destination with repositoryId = " + repositoryId, true);
        }

        boolean adoptUsingWorkflow =
                Constants.getAsBoolean("pelvemex.com.cloud.repo.adopt.use.workflow", false);
        if (adoptUsingWorkflow) {
            long destId = snapshotInventoryImpl.getDestIdFromRepositoryId(repositoryId);
            if (destId == -1) {
                tLogger.debug("Invalid destination ID for repoId: " + repositoryId);
                throw new SnapshotAdoptionException("Invalid destination ID for repoId: " + repositoryId);
            }
            CloudReplAdoptVMstoreRequest req = new CloudReplAdoptVMstoreRequest(destId, uploaderFsId);
            try {
                CloudReplAdoptVMstoreReply reply = cloudSnapshotService.adoptVMstore(req);
                if (reply == null) {
                    throw new SnapshotAdoptionException("Adoption request to FS returns Null reply");
                }
                // A null error code and CloudReplErrVMStoreAdoptionFailure are accepted along with
                // NoError, so adoption goes on after them.
                if (reply.errorCode != null && reply.errorCode != CloudReplErrorCode.CloudReplErrNoError &&
                        reply.errorCode != CloudReplErrorCode.CloudReplErrVMStoreAdoptionFailure) {
                    if (isCloudConnectionError(reply.errorCode)) {
                        throw new SnapshotAdoptionException("Connection to cloud destination error: " + reply.errorCode);
                    }
                    throw new SnapshotAdoptionException("Adoption request to FS returns error: " +  reply.errorCode);
                }
            } catch (Exception t) {
                throw new SnapshotAdoptionException("Connection to filesystem error: " + com.pelvemex.api.rest.util.Util.getMessage(t));
            }

            // These workflow checks run after the adoption request has been sent to the
            // filesystem.
            List<JobType> jobTypes = new ArrayList<JobType>();
            jobTypes.add(JobType.CLOUD_REPO_ADOPTION);
            List<JobState> jobStates = new ArrayList<JobState>();
            jobStates.add(JobState.QUEUED);
            jobStates.add(JobState.RUNNING);

            List<Workflow> wfList = JobService.getInstance().getJobs(jobTypes, jobStates);
            int maxRestoreCloudSnapJobs =
                    Constants.getAsInt("pelvemex.com.cloud.repo.adopt.workflow.max", 1);
            // With the default maximum of 1, any queued or running adoption workflow rejects a new
            // one.
            if (wfList.size() >= maxRestoreCloudSnapJobs) {
                throw new SnapshotAdoptionException(
                        "Maximum number of cloud repo adoption workflow running : " + wfList.size() +
                        ". Cannot submit new workflow.");
            }

            for (Workflow wf : wfList) {
                // The cast expects each CLOUD_REPO_ADOPTION job to be an
                // AdoptCloudRepositoryWorkflow; the duplicate test ignores case for both IDs,
                // unlike the partition lookups, which compare repository IDs exactly.
                AdoptCloudRepositoryWorkflow adoptWf = (AdoptCloudRepositoryWorkflow) wf;
                if (uploaderFsId.equalsIgnoreCase(adoptWf.getUploaderFsId()) &&
                   repositoryId.equalsIgnoreCase(adoptWf.getRepoId())) {
                    throw new SnapshotAdoptionException(
                            "Workflow already running for adopting cloud repo with Uploader FS uuid : " + uploaderFsId + " Repo Id: " + repositoryId + " Workflow Id : " + wf.getId());
                }
            }

            resultWorkflow = new AdoptCloudRepositoryWorkflow(uploaderFsId, repositoryId);
            JobService.getInstance().doWorkflow(resultWorkflow, -1);
            tLogger.debug("Submitted Cloud Repository Adoption Workflow id: " + resultWorkflow.getId());
            JobService.getInstance().registerWorkflowProgress(resultWorkflow);

            // The partition is created after the workflow is submitted and registered for
            // progress.
            createSnapshotRepositoryPartition(uploaderFsId, repositoryId);
        } else {
            int currentCount = 0;
            boolean found = false;
            synchronized (repoPartitionMap)
            {
                for (Map.Entry<SnapshotCloudBackupInfo, SnapshotRepositoryPartition> entry : repoPartitionMap.entrySet()) {
                    SnapshotRepositoryPartition srpi = entry.getValue();
                    // An existing partition with the same uploader, ignoring case, and the same
                    // repository rejects the request below.
                    if (uploaderFsId.equalsIgnoreCase(srpi.getUploaderFsUuid()) &&
                            repositoryId.equals(srpi.getRepositoryId())) {
                        found = true;
                    }
                    currentCount += srpi.getSnapshotCount();
                }

                if (found) {
                    throw new SnapshotAdoptionException(
                            "There exists an adopted snapshot repository partition with uploaderFilesystemId=" +
                                    uploaderFsId + ", repositoryId=" + repositoryId);
                }

                SnapshotRepositoryPartition newPartition =
                        new SnapshotRepositoryPartition(uploaderFsId, repositoryId, true);
                newPartition.setSyncState(SnapshotRepositoryPartitionSyncState.SYNC_INITIATED);
                try {
                    // The object returned by write goes into the map, and the sync job is queued
                    // after the lock is released.
                    newPartition = (SnapshotRepositoryPartition) persistence.write(SnapshotRepositoryPartition.class, newPartition);
                } catch (IOException ioe) {
                    throw new SnapshotAdoptionException(
                            "Failed to adopt snapshot partition.  Reason: " + ioe.getMessage());
                }
                repoPartitionMap.put( new SnapshotCloudBackupInfo(uploaderFsId, repositoryId), newPartition);
            }
            submitCloudSnapshotSyncJob(uploaderFsId, repositoryId);
        }

        return resultWorkflow;
    }

    /**
     * Reuses the partition for the key if present, keeping its isAdopted flag, or creates an
     * adopted one, then sets SYNC_INITIATED, persists it and puts the same in-memory object into
     * the map. A persistence failure throws SnapshotAdoptionException before the put, though an
     * existing partition already carries the new state.
     */
    void createSnapshotRepositoryPartition(String uploaderFsId, String repositoryId)
        throws SnapshotAdoptionException
    {
        SnapshotCloudBackupInfo cbi = new SnapshotCloudBackupInfo(uploaderFsId, repositoryId);
        synchronized (repoPartitionMap)
        {
            SnapshotRepositoryPartition info = repoPartitionMap.get(cbi);
            if (info == null)
            {
                info = new SnapshotRepositoryPartition(uploaderFsId, repositoryId, true);
            }
            info.setSyncState(SnapshotRepositoryPartitionSyncState.SYNC_INITIATED);
            try {
                persistSnapshotPartition(info);
            } catch (IOException ioe) {
                throw new SnapshotAdoptionException(
                        "Failed to adopt snapshot partition.  Reason: " + ioe.getMessage());
            }
            repoPartitionMap.put( new SnapshotCloudBackupInfo(uploaderFsId, repositoryId), info);
        }
    }

    /**
     * Collects the repository IDs of the current cloud replication links; no links give an empty
     * set.
     */
    private Set<String> getExcludeRepositoryIds()
    {
        Set<String> excludeRepoIds = new HashSet<String>();
        // do not delete current replication destination repositories
        Collection<ReplLink> cloudReplLinks = getReplManager().getCloudReplLinks();
        if (CollectionUtils.isNotEmpty(cloudReplLinks))
        {
            for (ReplLink replLink : cloudReplLinks)
            {
                excludeRepoIds.add(replLink.getCloudReplLinkDestination().getRepoId());
            }
        }
        return excludeRepoIds;
    }

    /**
     * Selects by the isAdopted flag, unlike getAdoptedSnapshotPartitions, which selects by
     * uploader ID; a null repository ID returns null rather than an empty list.
     */
    public Collection<SnapshotRepositoryPartition> getAdoptedSnapshotPartitionsByRepoId(String repositoryId)
    {
        if (repositoryId == null) {
            return null;
        }

        List<SnapshotRepositoryPartition> srpiList = new ArrayList<SnapshotRepositoryPartition>();
        synchronized (repoPartitionMap)
        {
            for (Map.Entry<SnapshotCloudBackupInfo, SnapshotRepositoryPartition> entry : repoPartitionMap.entrySet()) {
                SnapshotRepositoryPartition srpi = entry.getValue();
                if (repositoryId.equals(srpi.getRepositoryId()) && srpi.getIsAdopted())
                {
                    srpiList.add(srpi);
                }
            }
        }

        return srpiList;
    }

    /**
     * Deletes orphan cloud snapshot rows in the database first, excluding the repository IDs of
     * current cloud links and passing the given VM instance IDs, then drops partitions whose
     * repository no longer resolves to a destination.
     */
    public void deleteOrphanCloudSnapshotsFromDb(Set<String> vmInstanceIds) throws PersistenceException {
        Set<String> excludeRepoIds = getExcludeRepositoryIds();
        new SetSnapshotAttributesDataPoint(snapshotInventoryImpl.getDatabase()).
                deleteOrphanCloudSnapshotAttributes(excludeRepoIds, vmInstanceIds);
        removeOrphanPartitions();
    }

    /**
     * Reads orphan rows with the same exclusion set and returns them as a new list of
     * SnapshotAttributes.
     */
    public List<SnapshotAttributes> getOrphanCloudSnapshots() throws PersistenceException {
        Set<String> excludeRepoIds = getExcludeRepositoryIds();
        List<SnapshotAttributesDataPoint> ssDataPoints = new GetSnapshotAttributesDataPoint(
                snapshotInventoryImpl.getDatabase()).getOrphanCloudSnapshotAttributes(excludeRepoIds);
        List<SnapshotAttributes> ssAttrs = new ArrayList<SnapshotAttributes>();
        ssAttrs.addAll(ssDataPoints);
        return ssAttrs;
    }

    /**
     * Lists snapshot IDs per VM with the same retries as a sync and appends to the caller's lists.
     * Each VM's IDs are added to the front of a deque, which reverses their order: a listing of
     * s1, s2, s3 becomes s3, s2, s1. VMs with a lasting error go to the failed list, and VMs still
     * pending when retries ran out appear in neither list.
     */
    public void buildCloudSnapshotIdsForAdoptionWorkflow(List<String> vmIds, CloudSnapshotSyncParam param,
                                                         List<CloudSnapshotsPerVm> successfullVms,
                                                         List<String> failedVmPelvemexUuid) throws CloudReplException {
        GetCloudVmSnapshotIdsResult result = getVmCloudSnapshotIdsFromFileSystemWithRetry(vmIds, param);
        List<CloudPerVMSnapshots> perVmSnapshots = result.getPerVmSnapshots();
        List<CloudSnapshotsPerVm> returnList = new ArrayList<CloudSnapshotsPerVm>();
        for (CloudPerVMSnapshots entry : perVmSnapshots) {
            List<SnapshotGlobalId> snapshotList = entry.getSnapshotGlobalIds();
            /* We want the latest snapshot first in the collection */
            Deque<SnapshotGlobalIdWrapper> wrapperList = new ArrayDeque<SnapshotGlobalIdWrapper>();
            for(SnapshotGlobalId snapId : snapshotList) {
                wrapperList.addFirst(new SnapshotGlobalIdWrapper(snapId));
            }
            returnList.add(new CloudSnapshotsPerVm(entry.getVmId(), wrapperList));
        }

        successfullVms.addAll(returnList);
        failedVmPelvemexUuid.addAll(result.getFailedVmIds());
    }

    // update sync status
    public void updateSnapshotRepositoryPartitionInfo(
            String uploaderFilesystemUUID,
            String repositoryId,
            int snapshotCount,
            int vmCount,
            SnapshotRepositoryPartitionSyncState syncState,
            String progressDescription)
    {
        // Same as the five-argument overload, except that the given progress text is stored first;
        // with SYNC_COMPLETED it is then replaced by "sync completed". Failure counts and
        // initial-sync handling follow the same per-state rules, and errors are logged rather than
        // thrown.
        assert (StringUtils.isNotBlank(uploaderFilesystemUUID) && StringUtils.isNotBlank(repositoryId)) :
                "Uploader filesytem ID and repositoryId cannot be blank";
        if (StringUtils.isNotBlank(uploaderFilesystemUUID) &&
                StringUtils.isNotBlank(repositoryId))
        {
            try {
                SnapshotCloudBackupInfo cbi = new SnapshotCloudBackupInfo(uploaderFilesystemUUID, repositoryId);
                synchronized (repoPartitionMap)
                {
                    SnapshotRepositoryPartition info = repoPartitionMap.get(cbi);
                    if (info != null)
                    {
                        info.setVmCount(vmCount);
                        info.setSnapshotCount(snapshotCount);
                        info.setProgressDescription(progressDescription);
                        if (syncState == SnapshotRepositoryPartitionSyncState.SYNC_COMPLETED)
                        {
                            info.setInitialSyncCompleted(true);
                            info.setProgressDescription("sync completed");
                            info.setSyncFailureCount(0);
                        }
                        else if (syncState == SnapshotRepositoryPartitionSyncState.SYNC_FAILED)
                        {
                            info.setSyncFailureCount(info.getSyncFailureCount() + 1);
                        }
                        else if (syncState == SnapshotRepositoryPartitionSyncState.SYNC_CANCELLED)
                        {
                            info.setSyncFailureCount(0);
                        }
                        else {
                            info.setInitialSyncCompleted(false);
                        }

                        SnapshotRepositoryPartition infoPersistence = markSnapshotPartitionSyncState(info, syncState);
                        if (infoPersistence != null) {
                            repoPartitionMap.put(cbi, infoPersistence);
                        } else {
                            tLogger.error("Failed to persist snapshotRepositoryPartitionInfo: " + info.toString());
                        }
                    }
                    else
                    {
                        tLogger.error("Failed to updateSnapshotRepositoryPartitionInfo.  " +
                                "Reason: cannot lookup partition for: uploaderFsId=" +
                                uploaderFilesystemUUID + ", repoId=" + repositoryId);
                    }
                }
            } catch (Exception e) {
                tLogger.error("Failed to updateSnapshotRepositoryPartitionInfo.  Exception: " + Log.backtrace(e));
            }
        } else {
            tLogger.error("Invalid uploader filesystem ID and repositoryId:" +
                    uploaderFilesystemUUID + ", repositoryId=" + repositoryId);
        }
    }
}
