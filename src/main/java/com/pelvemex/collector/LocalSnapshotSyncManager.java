/*
 * Brings the database's record of local snapshots in line with what the snapshot service reports.
 * syncSnapshotsFromFileSystem lists snapshot ids from the service and loads the database ids
 * stored under uploader "local" and repository "local". It then sorts ids into insert, update and
 * delete sets: the advanced path compares attributes one snapshot at a time when the inventory is
 * full-synced, and the lite path handles every other case. updateSnapshotsInDatabase then fetches
 * fresh attributes in batches, writes them, deletes stale rows and notifies inventory handlers. It
 * also caches the live snapshot count that getNumOfLiveLocalSnapshots returns.
 */
package com.pelvemex.collector;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.pelvemex.db.BatchInsertableDataPoint;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SnapshotAttributesDataPoint;
import com.pelvemex.db.transactions.GetSnapshotGlobalId;
import com.pelvemex.db.transactions.SetSnapshotAttributesDataPoint;
import com.pelvemex.ipc.generated.Snapshot;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotFilter;
import com.pelvemex.ipc.generated.SnapshotFilterKind;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.ipc.generated.SnapshotGlobalIdAndUpdateTime;
import com.pelvemex.ipc.generated.SnapshotKind;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.platform.model.SnapshotCloudBackupInfo;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapperWithLastUpdatedTs;
import com.pelvemex.snapshot.CloudReplException;
import com.pelvemex.util.BatchedCollection;
import com.pelvemex.util.Log;
import com.pelvemex.util.PhaseTimer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;

/**
 * Sync manager for the local repository, where the uploader filesystem uuid and the repository id
 * are both the fixed string "local".
 */
public class LocalSnapshotSyncManager extends SnapshotSyncManager {

    /**
     * The service whose snapshot listing is the reference for the sync; every listing and
     * attribute fetch in this class goes through it, and setSnapshotService can replace it.
     */
    protected Snapshot.Iface snapshotService;

    /**
     * Refreshed on each updateSnapshotsInDatabase call before its early return, so it reflects the
     * latest sync even when nothing changed; stays 0 until the first sync reaches that call.
     */
    private long numOfLiveLocalSnapshots = 0;

    /**
     * snapshotInventoryImpl is a field of the superclass; both arguments are stored as given, with
     * no null check.
     */
    public LocalSnapshotSyncManager(Snapshot.Iface snapshotService, SnapshotInventoryImpl snapshotInventoryImpl) {
        this.snapshotService = snapshotService;
        this.snapshotInventoryImpl = snapshotInventoryImpl;
    }

    /**
     * Only calls made after the swap use the new service; the cached live count is not reset.
     */
    public void setSnapshotService(Snapshot.Iface snapshotService) {
        this.snapshotService = snapshotService;
    }

    /**
     * Returns the value cached by the last updateSnapshotsInDatabase call and does not query the
     * service.
     */
    public long getNumOfLiveLocalSnapshots() {
        return numOfLiveLocalSnapshots;
    }

    /**
     * Get all local snapshot global ids from the file system.
     */
    protected List<SnapshotGlobalIdWrapper> getAllLocalSnapshotIdsFromFileSystem() throws PelvemexThriftException, TException {
        // The wrappers are tagged with the same "local" uploader and repository pair that is used
        // when building wrappers during classification and when querying the database.
        SnapshotFilter allFilter = new SnapshotFilter(SnapshotFilterKind.RETURN_ALL_SNAPSHOTS, "");
        List<SnapshotGlobalId> snapshotIds = this.snapshotService.listSnapshotGlobalIds(allFilter);

        //convert from SnapshotGlobalId to SnapshotGlobalIdWrapper
        return SnapshotGlobalIdWrapper
                .toSnapshotGlobalIdWrappers(snapshotIds, "local", "local");
    }

    /**
     * Get all snapshot global ids with update time for local snapshots in the file system.
     */
    protected List<SnapshotGlobalIdAndUpdateTime> getAllLocalSnapshotIdWithUpdateTimeFromFileSystem() throws PelvemexThriftException, TException {
        // Variant of the listing that also carries update times; syncSnapshotsFromFileSystem uses
        // this one.
        SnapshotFilter allFilter = new SnapshotFilter(SnapshotFilterKind.RETURN_ALL_SNAPSHOTS, "");
        return this.snapshotService.listSnapshotGlobalIdsWithUpdateTime(allFilter);
    }

    /**
     * Get SnapshotAttributes for local snapshots from file system.
     */
    @Override
    public List<SnapshotAttributes> getLocalSnapshotAttributesFromFs(List<SnapshotGlobalIdWrapper> snapshotGlobalIdWrappers) throws PelvemexThriftException,
            TException {
        // Hard cap per call: 5001 wrappers throw IllegalArgumentException before the service is
        // contacted, while exactly 5000 pass. Callers pass batches of
        // SNAPSHOT_FETCH_FROM_FILE_SYSTEM_BATCH_SIZE, so that constant must stay at or below 5000
        // or every batch fails.
        if (snapshotGlobalIdWrappers.size() > 5000) {
            throw new IllegalArgumentException("Invalid argument. The maximum number of supported ids is 5000");
        }
        List<SnapshotGlobalId> snapshotIds = SnapshotGlobalIdWrapper.toSnapshotGlobalIds(snapshotGlobalIdWrappers);
        // classifyLocalSnapshotsAdvanced pairs this result with its ids by index, so it relies on
        // one attribute entry per id, in request order.
        return this.snapshotService.snapshotAttributes(snapshotIds);
    }

    /**
     * Classify local snapshots using advanced algorithm.
     */
    protected Multimap<SnapshotGlobalIdWrapper, SnapshotAttributes> classifyLocalSnapshotsAdvanced(List<SnapshotGlobalIdAndUpdateTime> fsSnapshotIds,
            Map<SnapshotGlobalIdWrapper, SnapshotGlobalIdWrapperWithLastUpdatedTs> dbSnapshotIdMap,
            Set<SnapshotGlobalIdWrapper> toInsertSnapshotGlobalIds, Set<SnapshotGlobalIdWrapper> toUpdateSnapshotGlobalIds,
            Set<SnapshotGlobalIdWrapper> toDeleteSnapshotGlobalIds) throws PersistenceException, SnapshotInventoryNotReadyException, PelvemexThriftException,
            TException {

        final String localHost = "local";
        // An ArrayListMultimap keeps insertion order per key. An updated id therefore maps to the
        // database entry followed by the filesystem entry, a new id maps only to the filesystem
        // entry, and a removed id maps only to the database entry.
        Multimap<SnapshotGlobalIdWrapper, SnapshotAttributes> inconsistentSnapshotMap = ArrayListMultimap.create();

        List<SnapshotGlobalIdAndUpdateTime> batchReadingFromFs = null;
        // Working in fixed-size batches bounds the size of each database lookup and service call,
        // and keeps each call under the 5000-id cap.
        BatchedCollection<SnapshotGlobalIdAndUpdateTime> batchesReadFromFs = new BatchedCollection<SnapshotGlobalIdAndUpdateTime>(fsSnapshotIds,
                SnapshotInventoryImpl.SNAPSHOT_FETCH_FROM_FILE_SYSTEM_BATCH_SIZE);
        while ((batchReadingFromFs = batchesReadFromFs.nextBatch()) != null) {
            List<SnapshotGlobalIdWrapper> snapshotIdList = new ArrayList<SnapshotGlobalIdWrapper>();
            for (SnapshotGlobalIdAndUpdateTime id : batchReadingFromFs) {
                snapshotIdList.add(SnapshotGlobalIdWrapper.toSnapshotGlobalIdWrapper(id.getGlobalId(), localHost, localHost));
            }

            List<SnapshotAttributesDataPoint> dbSnapshots = snapshotInventoryImpl.getSnapshotAttributesPersistPelvemexUuid(snapshotIdList, false);

            // Database rows are keyed by a wrapper rebuilt with the "local" pair, so each row is
            // found by id no matter what order the rows come back in.
            Map<SnapshotGlobalIdWrapper, SnapshotAttributesDataPoint> dbSnapshotMap = new HashMap<SnapshotGlobalIdWrapper, SnapshotAttributesDataPoint>();
            for (SnapshotAttributesDataPoint dbSnapshot : dbSnapshots) {
                dbSnapshotMap.put(SnapshotGlobalIdWrapper.toSnapshotGlobalIdWrapper(dbSnapshot.getSnapshotGlobalId(), localHost, localHost), dbSnapshot);
            }
            dbSnapshots = null;

            List<SnapshotAttributes> fsSnapshots = getLocalSnapshotAttributesFromFs(snapshotIdList);

            // The index i addresses both snapshotIdList and fsSnapshots, following the order
            // contract of getLocalSnapshotAttributesFromFs.
            for (int i = 0; i < snapshotIdList.size(); i++) {
                SnapshotGlobalIdWrapper snapshotId = snapshotIdList.get(i);
                SnapshotAttributes fsSnapshot = fsSnapshots.get(i);
                SnapshotAttributesDataPoint dbSnapshot = dbSnapshotMap.get(snapshotId);

                // Four outcomes: valid and absent from the database means insert; valid and
                // present but different means update; invalid and present means delete; invalid
                // and absent is ignored.
                if (SnapshotInventoryHelper.isSnapshotAttributesValid(fsSnapshot)) {
                    if (dbSnapshot != null) {
                        if (StringUtils.isBlank(fsSnapshot.cloudreplInfoTag)) {
                            fsSnapshot.cloudreplInfoTag = SnapshotCloudBackupInfo.fromJsonString(fsSnapshot.cloudreplInfoTag).toJson();
                        }
                        // Any difference other than deletion state schedules an update. Only the
                        // report of the inconsistency depends on the snapshot kind.
                        if (!dbSnapshot.equalsIgnoreDeletionState(fsSnapshot)) {
                            toUpdateSnapshotGlobalIds.add(snapshotId);
                            // High-frequency scheduled snapshots are reported only when their
                            // update times differ by at least 30000 ms. For example, fs 1,050,000
                            // and db 1,020,000 give 30,000 and are reported, while a gap of 20,000
                            // is still updated but not reported.
                            if (dbSnapshot.snapshotKind != SnapshotKind.SCHEDULED_HIGH_FREQUENCY_SNAPSHOT) {
                                inconsistentSnapshotMap.put(snapshotId, dbSnapshot);
                                inconsistentSnapshotMap.put(snapshotId, fsSnapshot);
                            } else if (Math.abs(fsSnapshot.lastUpdateTimeMs - dbSnapshot.lastUpdateTimeMs) >= 30000L) {
                                inconsistentSnapshotMap.put(snapshotId, dbSnapshot);
                                inconsistentSnapshotMap.put(snapshotId, fsSnapshot);
                            }
                        }
                    } else {
                        // Missing high-frequency snapshots are inserted without being reported.
                        toInsertSnapshotGlobalIds.add(snapshotId);
                        if (fsSnapshot.snapshotKind != SnapshotKind.SCHEDULED_HIGH_FREQUENCY_SNAPSHOT) {
                            inconsistentSnapshotMap.put(snapshotId, fsSnapshot);
                        }
                    }
                } else {
                    if (dbSnapshot != null) {
                        toDeleteSnapshotGlobalIds.add(snapshotId);
                        if (dbSnapshot.snapshotKind != SnapshotKind.SCHEDULED_HIGH_FREQUENCY_SNAPSHOT) {
                            inconsistentSnapshotMap.put(snapshotId, dbSnapshot);
                        }
                    }
                }

                // Every id from the filesystem listing is removed from the map, whatever its
                // outcome. What remains afterwards are database ids the filesystem never listed.
                dbSnapshotIdMap.remove(snapshotId);
            }
            snapshotIdList = null;
            dbSnapshotMap = null;
        }

        // For example, with A, B and C in the database and only A and B listed, C is left and is
        // deleted. Such leftovers are not added to inconsistentSnapshotMap.
        toDeleteSnapshotGlobalIds.addAll(dbSnapshotIdMap.values());

        return inconsistentSnapshotMap;
    }

    /**
     * Smart sync snapshots from the file system. The algorithm is different for full and lite syncing.
     */
    void syncSnapshotsFromFileSystem() throws PelvemexThriftException, TException, PersistenceException, SnapshotInventoryNotReadyException, Exception {
        PhaseTimer timer = new PhaseTimer(tLogger, "syncSnapshotsFromFileSystemForLocalSnapshot");

        /* Snapshot global ids for snapshots that need to be added to db */
        Set<SnapshotGlobalIdWrapper> toInsertSnapshotGlobalIds = new HashSet<SnapshotGlobalIdWrapper>();

        /* Snapshot global ids for snapshots that need to be updated */
        Set<SnapshotGlobalIdWrapper> toUpdateSnapshotGlobalIds = new HashSet<SnapshotGlobalIdWrapper>();

        /* Snapshot Ids for snapshots that need to be removed from db */
        Set<SnapshotGlobalIdWrapper> toDeleteSnapshotGlobalIds = new HashSet<SnapshotGlobalIdWrapper>();

        try {
            timer.nextPhase("read snapshot ids from fs", true);

            List<SnapshotGlobalIdAndUpdateTime> fsSnapshotIds = getAllLocalSnapshotIdWithUpdateTimeFromFileSystem();
            filteringInvalidSnapshotGlobalIds(fsSnapshotIds);
            assert fsSnapshotIds != null : " fsSnapshotIds is null ";
            // The discarded size() call dereferences the list, so a null list fails here with
            // NullPointerException even when assertions are disabled.
            fsSnapshotIds.size();

            tLogger.debug("Number of snapshots in file system for local repository: "
                        + (CollectionUtils.isEmpty(fsSnapshotIds) ? 0 : fsSnapshotIds.size()));

            timer.nextPhase("read snapshot ids from db", true);

            // Get Snapshots Ids from DB
            String uploaderFilesystemUUID = "local";
            // Both keys must match the "local" pair used to build filesystem wrappers, or no
            // database id would match a filesystem id.
            String repositoryId = "local";

            List<SnapshotGlobalIdWrapper> dbSnapshotIds = new GetSnapshotGlobalId(getDatabase())
                    .getSnapshotGlobalIdByUploaderFsUuidAndRepositoryId(uploaderFilesystemUUID, repositoryId);

            assert dbSnapshotIds != null : " dbSnapshotIds is null ";
            Map<SnapshotGlobalIdWrapper, SnapshotGlobalIdWrapperWithLastUpdatedTs> dbSnapshotIdMap =
                    new HashMap<SnapshotGlobalIdWrapper, SnapshotGlobalIdWrapperWithLastUpdatedTs>();
            // Each row is cast to the timestamped subtype, so any other wrapper type would throw
            // ClassCastException. Duplicate ids collapse into one map entry.
            for (SnapshotGlobalIdWrapper dbSnapshotId : dbSnapshotIds) {
                dbSnapshotIdMap.put(dbSnapshotId, (SnapshotGlobalIdWrapperWithLastUpdatedTs) dbSnapshotId);
            }

            tLogger.debug("Number of snapshots in database:"
                        + (CollectionUtils.isEmpty(dbSnapshotIds) ? 0 : dbSnapshotIds.size()));

            dbSnapshotIds = null;

            timer.nextPhase("classifying snapshots", true);

            // Only the full-synced path compares attributes snapshot by snapshot, applies the
            // processed-id filter and reports inconsistencies. The lite path receives the uploader
            // and repository ids instead.
            if (snapshotInventoryImpl.isFullSynced()) {
                Multimap<SnapshotGlobalIdWrapper, SnapshotAttributes> inconsistentSnapshotMap = classifyLocalSnapshotsAdvanced(fsSnapshotIds,
                        dbSnapshotIdMap, toInsertSnapshotGlobalIds, toUpdateSnapshotGlobalIds, toDeleteSnapshotGlobalIds);

                // The filter runs before logging, so the report covers exactly the sets that are
                // later written. Those sets are passed to logging as unmodifiable views.
                snapshotInventoryImpl.filteringProcessedSnapshotIds(toInsertSnapshotGlobalIds, toUpdateSnapshotGlobalIds, toDeleteSnapshotGlobalIds);

                logAndAlertInconsistencies(Collections.unmodifiableSet(toInsertSnapshotGlobalIds), Collections.unmodifiableSet(toUpdateSnapshotGlobalIds),
                        Collections.unmodifiableSet(toDeleteSnapshotGlobalIds), inconsistentSnapshotMap);
            } else {
                classifySnapshotsLite(fsSnapshotIds, dbSnapshotIdMap, toInsertSnapshotGlobalIds, toUpdateSnapshotGlobalIds, toDeleteSnapshotGlobalIds,
                        uploaderFilesystemUUID, repositoryId);
            }
            fsSnapshotIds = null;
            dbSnapshotIdMap = null;

            // update the database
            timer.nextPhase("update snapshots in db", true);

            // Whichever classification path ran, the database is changed only here.
            updateSnapshotsInDatabase(toInsertSnapshotGlobalIds, toUpdateSnapshotGlobalIds, toDeleteSnapshotGlobalIds);

            toInsertSnapshotGlobalIds = null;
            toUpdateSnapshotGlobalIds = null;
            toDeleteSnapshotGlobalIds = null;
        } catch (Exception e) {
            // On failure the timer is closed with the error flag and the exception is rethrown.
            // The plain done() after the try runs only on success.
            timer.done(true);
            throw e;
        }
        timer.done();

    }

    /**
     * Update the snapshots to the database.
     */
    protected void updateSnapshotsInDatabase(Set<SnapshotGlobalIdWrapper> toInsertSnapshotGlobalIds, Set<SnapshotGlobalIdWrapper> toUpdateSnapshotGlobalIds,
            Set<SnapshotGlobalIdWrapper> toDeleteSnapshotGlobalIds) throws PelvemexThriftException, TException, PersistenceException {

        // cache number of alive snapshots, taken from the daemon
        numOfLiveLocalSnapshots = snapshotService.numSnapshots();

        // CollectionUtils treats null as empty, so null or empty sets all return here, with no
        // deletion pass and no handler notification.
        if (CollectionUtils.isEmpty(toInsertSnapshotGlobalIds) && CollectionUtils.isEmpty(toUpdateSnapshotGlobalIds)
                && CollectionUtils.isEmpty(toDeleteSnapshotGlobalIds)) {
            return;
        }

        final String phaseTimerPrefix = "updateSnapshotsInDatabase for local snapshots: ";
        tLogger.debug(
                phaseTimerPrefix + " toInsert size: "
                        + (CollectionUtils.isEmpty(toInsertSnapshotGlobalIds) ? 0 : toInsertSnapshotGlobalIds.size()) + " toUpdate size:"
                        + (CollectionUtils.isEmpty(toUpdateSnapshotGlobalIds) ? 0 : toUpdateSnapshotGlobalIds.size()) + " toDelete size:"
                        + (CollectionUtils.isEmpty(toDeleteSnapshotGlobalIds) ? 0 : toDeleteSnapshotGlobalIds.size()));

        PhaseTimer timer = new PhaseTimer(tLogger, phaseTimerPrefix);
        try {
            timer.nextPhase("Processing - toInsertSnapshotGlobalIds");
            if (CollectionUtils.isNotEmpty(toInsertSnapshotGlobalIds)) {

                List<SnapshotGlobalIdWrapper> batchReadingFromFs = null;
                // Only ids were carried through classification, so the attributes are fetched
                // again, in batches, at insert time.
                BatchedCollection<SnapshotGlobalIdWrapper> batchesReadFromFs = new BatchedCollection<SnapshotGlobalIdWrapper>(toInsertSnapshotGlobalIds,
                        SnapshotInventoryImpl.SNAPSHOT_FETCH_FROM_FILE_SYSTEM_BATCH_SIZE);
                while ((batchReadingFromFs = batchesReadFromFs.nextBatch()) != null) {

                    List<SnapshotAttributes> fsSnapshots = null;
                    fsSnapshots = getLocalSnapshotAttributesFromFs(batchReadingFromFs);
                    // Entries judged invalid are dropped before conversion, so a batch can produce
                    // fewer data points than it had ids.
                    SnapshotInventoryHelper.filteringInvalidSnapshot(fsSnapshots);

                    List<SnapshotAttributesDataPoint> snapshots = SnapshotAttributesDataPoint.toSnapshotAttributesDataPoints(fsSnapshots);

                    List<SnapshotAttributesDataPoint> batchToInsertDb = null;
                    // A second batching by the insert size, independent of the fetch batch size.
                    BatchedCollection<SnapshotAttributesDataPoint> batchesToInsertDb = new BatchedCollection<SnapshotAttributesDataPoint>(snapshots,
                            SnapshotInventoryImpl.SNAPSHOT_SYNC_BATCH_INSERT_INTO_DATABASE_SIZE);

                    while ((batchToInsertDb = batchesToInsertDb.nextBatch()) != null) {

                        // Set the database update timestamp before the entries are persisted into db.
                        long recent = System.currentTimeMillis();
                        for (SnapshotAttributesDataPoint snapshot : batchToInsertDb) {
                            // The uuid association record is filled for each row before the
                            // insert; the update path below skips this step.
                            SnapshotInventoryHelper.populateUuidAssocRecordFromSnapshot(snapshot);
                            snapshot.setDbLastUpdateTs(recent);
                        }

                        // The copy widens the list to BatchInsertableDataPoint for the generic
                        // batch insert into the "snapshots" table.
                        boolean success = DatabaseTransaction.doBatchInsert(new ArrayList<BatchInsertableDataPoint>(batchToInsertDb),
                                "snapshots", false, Log.Message.STATS_BATCH_INSERT_SNAPSHOTS_FAILED);
                        if (!success) {
                            // The batch insert failed; fall back to individual insert.
                            new SetSnapshotAttributesDataPoint(getDatabase()).insertKeepLastDatabaseUpdatedTimeStamp(batchToInsertDb);
                        }
                    }
                }

            }
            timer.nextPhase("Procssing - toUpdateSnapshotGlobalIds");
            if (CollectionUtils.isNotEmpty(toUpdateSnapshotGlobalIds)) {
                List<SnapshotGlobalIdWrapper> batchToUpdate = null;
                BatchedCollection<SnapshotGlobalIdWrapper> batchesToUpdate = new BatchedCollection<SnapshotGlobalIdWrapper>(toUpdateSnapshotGlobalIds,
                        SnapshotInventoryImpl.SNAPSHOT_FETCH_FROM_FILE_SYSTEM_BATCH_SIZE);
                while ((batchToUpdate = batchesToUpdate.nextBatch()) != null) {

                    // Updates follow the same fetch-and-filter steps as inserts but go straight to
                    // a single call per fetch batch, with no explicit timestamp step.
                    List<SnapshotAttributes> fsSnapshots = getLocalSnapshotAttributesFromFs(batchToUpdate);
                    SnapshotInventoryHelper.filteringInvalidSnapshot(fsSnapshots);

                    List<SnapshotAttributesDataPoint> snapshots = SnapshotAttributesDataPoint.toSnapshotAttributesDataPoints(fsSnapshots);
                    new SetSnapshotAttributesDataPoint(getDatabase()).insertUpdateLastDatabaseUpdatedTimeStamp(snapshots);
                }

            }
            timer.nextPhase("Processing - toDeleteSnapshotGlobalIds");
            // The deletion pass always runs with the fixed "local" pair, even when the delete set
            // is empty. Handlers are notified only after all three phases succeed.
            deleteSnapshotsInDatabase(toDeleteSnapshotGlobalIds, "local", "local");
            // Notify snapshot inventory handlers
            snapshotInventoryImpl.notifySnapshotInventoryUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            // The finally block closes the timer on both the success and failure paths.
            timer.done();
        }
    }

    /**
     * Local snapshots have no cloud attributes, so this always returns null; callers must not use
     * it for this manager.
     */
    @Override
    protected List<SnapshotAttributes> getCloudSnapshotAttributesFromFs(List<SnapshotGlobalIdWrapper> snapshotGlobalIds, String uploaderFilesystemUuid,
        String repositoryId, Map<SnapshotGlobalIdWrapper, String> snapshotIdToVmIdMap)
            throws PelvemexThriftException, TException, CloudReplException {
        //Not needed for local snapshots
        return null;
    }
}
