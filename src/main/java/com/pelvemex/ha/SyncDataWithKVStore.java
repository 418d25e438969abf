/*
 * Copies storage objects from the key-value store into the database. start submits one background
 * task that pages through the store by iteration cookie, splits each page into sub-lists of
 * GET_BATCH_SIZE and hands each sub-list to a worker on a fixed pool. Each worker compares the
 * store's modified timestamps with the database's, then inserts the missing records and updates
 * the ones whose timestamps differ. When anything throws, the task waits 60 seconds and repeats
 * the whole pass. When a pass finishes, it sets syncComplete and resets the secondary's storage
 * object sync time. start and stop are synchronized and share the running flag and the executor.
 */
package com.pelvemex.ha;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.ipc.generated.KeyValueIterationResult;
import com.pelvemex.oms.StorageObjectOperationsUtil;
import com.pelvemex.repository.StorageObjectRepository;
import com.pelvemex.repository.impl.DBStorageObjectRepository;
import com.pelvemex.util.Constants;
import com.pelvemex.util.DelayLogThrottler;
import com.pelvemex.util.Log;
import com.pelvemex.util.NamedThreadFactory;
import com.pelvemex.util.PhaseTimer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

/**
 * A singleton that kicks off data sync between key-value store and database
 * based on storage object modified timestamps.
 *
 */
public class SyncDataWithKVStore {

    /** Logger. **/
    private static final Logger logger = Logger.getLogger("ha");

    /** Singleton **/
    private static SyncDataWithKVStore instance = new SyncDataWithKVStore();

    /**
     * Read and written only inside the synchronized start and stop.
     */
    private boolean running = false;
    /**
     * Atomic because the background task sets it while isSyncComplete and setSyncComplete use it
     * from other threads.
     */
    private AtomicBoolean syncComplete = new AtomicBoolean(false);
    /**
     * Single-thread executor that runs the one SyncDataWithKVStoreTask; it is null before start
     * and again after stop.
     */
    private ExecutorService executor = null;
    /**
     * Shared by every failed pass so that repeated failure messages are throttled.
     */
    private DelayLogThrottler delayLogThrotter = new DelayLogThrottler();

    /**
     * Returns an instance.
     */
    public static SyncDataWithKVStore getInstance() {
        return instance;
    }

    /**
     * Singleton pattern.
     */
    private SyncDataWithKVStore() {}

    /**
     * Kicks off the data sync if the threads aren't running.
     */
    public synchronized void start() {
        // A second start while running returns without submitting another task.
        if (running) {
            logger.debug("SyncDataWithKVStore: Data sync between key-value store and database is already running.");
            return;
        }

        // The task is submitted only when no executor exists, and syncComplete is cleared first so
        // that the new task's loop runs at least one pass.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("SyncDataWithKVStore"));
            syncComplete.set(false);
            executor.submit(new SyncDataWithKVStoreTask());
        }

        running = true;
        logger.info("SyncDataWithKVStore: Data sync between key-value store and database started.");
    }

    /**
     * Stops the data sync.
     */
    public synchronized void stop() {
        if (!running) {
            logger.debug("SyncDataWithKVStore: Data sync between key-value store and database is not running.");
            return;
        }

        // shutdown does not interrupt the running task. Clearing the reference lets the next start
        // build a fresh executor and task.
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }

        running = false;
        logger.info("SyncDataWithKVStore: Data sync between key-value store and database stopped.");
    }

    private class SyncDataWithKVStoreTask implements Runnable {

        /**
         * Read when each task instance is created, so a changed setting takes effect only when a
         * later start creates a new task.
         */
        private final int NUMBER_OF_WORKER_THREADS =
                Constants.getAsInt("pelvemex.storage.object.syncwith.kvstore.worker.thread.num", 3);

        /**
         * Maximum IDs per worker sub-list; with the default of 50, a page of 120 keys becomes
         * sub-lists of 50, 50 and 20, which means three workers.
         */
        private final int GET_BATCH_SIZE =
                Constants.getAsInt("pelvemex.storage.object.syncwith.kvstore.batch.size", 50);

        @Override
        public void run() {
            // Each batch becomes a named phase of this timer, and done closes it after the loop
            // ends.
            PhaseTimer timer = new PhaseTimer(logger, "Data sync between key-value store and database");

            // Created once per run and shut down only after the loop, so it is reused across
            // retried passes.
            ExecutorService syncDataExecutor = Executors.newFixedThreadPool(NUMBER_OF_WORKER_THREADS,
                    new NamedThreadFactory("SyncDataWithKVStore-Worker"));

            // Each iteration is one full pass over the store; a failed pass leaves syncComplete
            // false, so the loop starts again at offset 0.
            while (!syncComplete.get()) {
                try {
                    int batchNumber = 1;
                    long iterationOffset = 0;
                    // Starts empty so that, if the first iteration call returns null, the do-while
                    // condition sees size 0 and ends the pass.
                    List<String> storageObjIds = Lists.newArrayList();

                    // Iterate over the storage objects in the key-value store batch by batch
                    // until an iteration returns no keys.
                    do {
                        // The phase name records the batch and the cookie it starts from, for
                        // example batch 1, offset 0.
                        timer.nextPhase("Sync storage objects in batch " + batchNumber + ", offset " + iterationOffset);
                        batchNumber++;

                        KeyValueIterationResult iterationResult = getStorageObjectOpUtil()
                                .iterateOverStorageObjectsInFS(iterationOffset);
                        if (iterationResult != null) {
                            storageObjIds = iterationResult.getKeys();
                            List<Long> modifiedTimestamps = iterationResult.getTimestamps();
                            if (logger.isTraceEnabled()) {
                                logger.trace("Size of storage object IDs returned by iterate call on KV store = "
                                        + storageObjIds.size());
                            }

                            // The cookie returned here becomes the offset for the next call; the
                            // pass ends only when a call returns no keys.
                            iterationOffset = iterationResult.getIterationCookie();

                            // A page that lacks either keys or timestamps submits no workers.
                            if (CollectionUtils.isNotEmpty(storageObjIds)
                                    && CollectionUtils.isNotEmpty(modifiedTimestamps)) {
                                // Partition storage object IDs and their respective last modified timestamps into
                                // sub-lists based on the GET_BATCH_SIZE.
                                List<List<String>> storageObjIdSubLists = Lists.partition(storageObjIds, GET_BATCH_SIZE);
                                // Both lists are cut with the same size, and workers pair ID
                                // sub-list i with timestamp sub-list i by index.
                                List<List<Long>> storageObjTimestampSubLists = Lists.partition(modifiedTimestamps,
                                        GET_BATCH_SIZE);

                                if (logger.isTraceEnabled()) {
                                    logger.trace("Dividing storage object IDs and timestamps into "
                                            + storageObjIdSubLists.size() + " sub-lists to assign to "
                                            + NUMBER_OF_WORKER_THREADS + " worker threads");
                                }

                                // Submit one worker per sub-list of storage object IDs and timestamps
                                // to speed up the data sync.
                                List<Future<Void>> workerThreadFutures = Lists.newArrayList();
                                // One worker per sub-list rather than per thread; extra workers
                                // queue on the fixed pool until a thread is free.
                                for (int i = 0; i < storageObjIdSubLists.size(); i++) {
                                    workerThreadFutures
                                            .add(syncDataExecutor.submit(
                                                    new SyncDataWithKVStoreWorker(
                                                            storageObjIdSubLists.get(i),
                                                            storageObjTimestampSubLists.get(i))));
                                }

                                // Wait for completion
                                for (int i = 0; i < workerThreadFutures.size(); i++) {
                                    try {
                                        Future<Void> future = workerThreadFutures.get(i);
                                        // Waits for the futures in submission order, so the first
                                        // failure found ends the wait for the rest.
                                        future.get();
                                    } catch (ExecutionException e) {
                                        // Unwraps the worker's own exception; the enclosing catch
                                        // of Throwable then logs the real cause and treats the
                                        // whole pass as failed.
                                        throw e.getCause();
                                    }
                                }
                            }
                        }
                    } while (storageObjIds.size() > 0);

                    // Debug point hit after every page has been synced and before completion is
                    // recorded.
                    CrashpointManagerImpl.getInstance()
                            .debugPoint("com.pelvemex.oms.job.SyncDataWithKVStore.haltSyncComplete");
                    // Ends the while loop, so the task runs no further passes.
                    syncComplete.set(true);

                    // The storage object records in the database are now in sync with the key-value store,
                    // so reset the storage object sync time on the secondary.
                    SyncData.resetStorageObjectSyncTimeOnSecondary();
                } catch (Throwable t) {
                    // Any failure, including a worker's, arrives here with syncComplete still
                    // false.
                    logger.error("Data sync between key-value store and database failed.", t);
                    delayLogThrotter.logDaily(
                            Log.Message.HA_SYNC_STORAGE_OBJECT_RECORDS_FROM_KVSTORE_TO_DB_FAILED.getIdentifier(),
                            3600000L,
                            Log.Message.HA_SYNC_STORAGE_OBJECT_RECORDS_FROM_KVSTORE_TO_DB_FAILED,
                            t.toString());

                    // After the 60-second pause, or an interrupt that is only logged, the while
                    // loop starts a new pass from offset 0.
                    try {// Wait and retry
                        Thread.sleep(60000L);
                    } catch (InterruptedException ie) {
                        logger.debug("SyncDataWithKVStore thread interrupted", ie);
                    }
                }
            }
            // Reached only after a pass completes, because failures loop back into the while.
            syncDataExecutor.shutdown();
            timer.done();
        }
    }

    /**
     * Based on the given set of storage object IDs, their respective modified timestamps and the ones from database,
     * decides whether a storage object needs to be inserted or updated into the database.
     *
     */
    private class SyncDataWithKVStoreWorker implements Callable<Void> {

        /**
         * Index-aligned with modifiedTimestamps: element i of that list is the store's modified
         * time for element i here.
         */
        List<String> storageObjectIds = null;
        List<Long> modifiedTimestamps = null;

        public SyncDataWithKVStoreWorker(List<String> storageObjIds, List<Long> timestamps) {
            this.storageObjectIds = storageObjIds;
            this.modifiedTimestamps = timestamps;
        }

        @Override
        public Void call() throws Exception {
            // Builds a lookup of the store's timestamp by ID for the comparison below; a duplicate
            // ID keeps its last timestamp.
            Map<String, Long> idToTimestampMapFromFS = Maps.newHashMap();
            for (int i = 0; i < storageObjectIds.size(); i++) {
                idToTimestampMapFromFS.put(storageObjectIds.get(i), modifiedTimestamps.get(i));
            }

            // Get modified timestamps of storage objects existing in database.
            Map<String, Long> idToTimestampMapFromDB = getStorageObjectRepository()
                    .getLastModifiedTimestamps(storageObjectIds);

            List<String> idOfObjsToBeInserted = Lists.newArrayList();
            List<String> idOfObjsToBeUpdated = Lists.newArrayList();

            // When the database knows none of these IDs, every ID in the sub-list is inserted
            // without any comparison.
            if (MapUtils.isEmpty(idToTimestampMapFromDB)) {
                idOfObjsToBeInserted.addAll(storageObjectIds);
            } else {
                for (String storageObjId: storageObjectIds) {
                    Long timestampInFS = idToTimestampMapFromFS.get(storageObjId);
                    Long timestampInDB = idToTimestampMapFromDB.get(storageObjId);

                    // Missing from the database means insert, a timestamp that differs in either
                    // direction means update, and an equal timestamp leaves the record alone; for
                    // example, store 200 against database 150 is updated, while 200 against 200 is
                    // skipped.
                    if (timestampInDB == null) {
                        idOfObjsToBeInserted.add(storageObjId);
                    } else if (timestampInDB.compareTo(timestampInFS) != 0) {
                        idOfObjsToBeUpdated.add(storageObjId);
                    }
                }
            }

            // Reused for inserts and then updates; only entries present in the map returned by the
            // store are written.
            Map<String, String> idToStorageObjStrMap = Maps.newHashMap();

            if (CollectionUtils.isNotEmpty(idOfObjsToBeInserted)) {
                idToStorageObjStrMap = getStorageObjectOpUtil().getStorageObjectsInFSAsStrings(idOfObjsToBeInserted);

                // Insert the objects as records in database.
                if (MapUtils.isNotEmpty(idToStorageObjStrMap)) {
                    // Keys and values come from the same unmodified map, so both lists iterate in
                    // the same order and stay paired by index.
                    getStorageObjectOpUtil().insertJsonStorageObjects(
                            Lists.newArrayList(idToStorageObjStrMap.keySet()),
                            Lists.newArrayList(idToStorageObjStrMap.values()));
                }
            }

            if (CollectionUtils.isNotEmpty(idOfObjsToBeUpdated)) {
                idToStorageObjStrMap = getStorageObjectOpUtil().getStorageObjectsInFSAsStrings(idOfObjsToBeUpdated);

                // Update the existing records in database.
                if (MapUtils.isNotEmpty(idToStorageObjStrMap)) {
                    getStorageObjectOpUtil().updateJsonStorageObjects(
                            Lists.newArrayList(idToStorageObjStrMap.keySet()),
                            Lists.newArrayList(idToStorageObjStrMap.values()));
                }
            }

            // Null only satisfies Callable<Void>; failures reach the task through the Future.
            return null;
        }
    }

    /**
     * Returns true if the data sync between key-value store and database completed, false otherwise.
     */
    public boolean isSyncComplete() {
        // Set true by the task at the end of a full pass; it is cleared when start creates a new
        // executor, or through setSyncComplete.
        return syncComplete.get();
    }

    /**
     * NOTE: Used only from unit tests to set the 'syncComplete' flag manually.
     *
     * @param syncComplete - true/false
     */
    @VisibleForTesting
    public void setSyncComplete(boolean syncComplete) {
        this.syncComplete.set(syncComplete);
    }

    /**
     * Public, non-final accessor that tests can override; workers reach the database records only
     * through this.
     */
    @VisibleForTesting
    public StorageObjectRepository getStorageObjectRepository() {
        return DBStorageObjectRepository.getInstance();
    }

    /**
     * Every key-value store read and every insert or update goes through this accessor, which
     * tests can override.
     */
    @VisibleForTesting
    public StorageObjectOperationsUtil getStorageObjectOpUtil() {
        return StorageObjectOperationsUtil.getInstance();
    }
}
