/*
 * Holds the shared part of syncing snapshot records from the file system into a database, while
 * subclasses supply the file system reads for local and cloud snapshots. classifySnapshotsLite
 * compares file system ids with a map of database ids and fills three caller-owned sets (insert,
 * update, delete). logAndAlertInconsistencies reports those same sets, and
 * deleteSnapshotsInDatabase takes the delete set. Each database call goes through getDatabase,
 * which reads the shared snapshotInventoryImpl field, so that field must be set first.
 */
package com.pelvemex.collector;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SnapshotAttributesDataPoint;
import com.pelvemex.db.transactions.SetSnapshotAttributesDataPoint;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.ipc.generated.SnapshotGlobalIdAndUpdateTime;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapperWithLastUpdatedTs;
import com.pelvemex.snapshot.CloudReplException;
import com.pelvemex.util.BatchedCollection;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;

// this class contains some common logic in sync snapshot from file system to the database
// it will need to be subclassed for sync to the specific database
public abstract class SnapshotSyncManager {

    /** Our logger */
    protected PelvemexDebugLogger tLogger = PelvemexDebugLogger.getLogger("collector");

    /**
     * Shared state: getDatabase dereferences this, so every database-touching method here needs it
     * to be non-null.
     */
    protected SnapshotInventoryImpl snapshotInventoryImpl;

    /**
     * Subclass hook that reads attributes of snapshots held in a cloud repository; Thrift and
     * cloud replication errors pass straight to the caller.
     */
    protected abstract List<SnapshotAttributes> getCloudSnapshotAttributesFromFs(List<SnapshotGlobalIdWrapper> snapshotGlobalIds,
                                                                                 String uploaderFilesystemUuid, String repositoryId,
                                                                                 Map<SnapshotGlobalIdWrapper, String> snapshotIdToVmIdMap)
            throws PelvemexThriftException, TException, CloudReplException;

    /**
     * Subclass hook that reads attributes of local snapshots for the given ids.
     */
    protected abstract List<SnapshotAttributes> getLocalSnapshotAttributesFromFs(List<SnapshotGlobalIdWrapper> snapshotGlobalIds)
            throws PelvemexThriftException, TException;

    /**
     * An id counts as valid only if it is non-null, not marked SNAPSHOT_NOT_FOUND, has a global id
     * and has a positive creator snapshot id, so a creator id of 0 or -1 is rejected.
     */
    protected boolean isSnapshotGlobalIdAndUpdateTimeValid(SnapshotGlobalIdAndUpdateTime snapshotId) {
        if (snapshotId == null) {
            return false;
        }
        if (snapshotId.getErrorCode() == SnapshotErrorCode.SNAPSHOT_NOT_FOUND) {
            return false;
        }
        if (snapshotId.getGlobalId() == null) {
            return false;
        }
        if (snapshotId.getGlobalId().getCreatorSnapshotId() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Invalid snapshot global ids are returned by file system when it can not find a snapshot. Filter it out.
     */
    protected void filteringInvalidSnapshotGlobalIds(List<SnapshotGlobalIdAndUpdateTime> snapshotIdWithUpdateTimes) {
        // A null or empty list is left as is; otherwise the list is edited in place, so it must
        // support Iterator.remove.
        if (CollectionUtils.isNotEmpty(snapshotIdWithUpdateTimes)) {
            Iterator<SnapshotGlobalIdAndUpdateTime> itr = snapshotIdWithUpdateTimes.iterator();
            while (itr.hasNext()) {
                SnapshotGlobalIdAndUpdateTime ss = itr.next();
                if (!isSnapshotGlobalIdAndUpdateTimeValid(ss)) {
                    // The null check in the message keeps logging from failing on the very entries
                    // being dropped.
                    tLogger.debug("Snapshot inventory will not process following invalid snapshot, reason:"
                            + (ss == null || ss.getGlobalId() == null ? "snapshot is null" : "SnasphotGlobalId - "
                                    + ss.getGlobalId().toString() + " errorCode - " + ss.getErrorCode()));
                    itr.remove();
                }
            }
        }
    }

    protected DatabaseOperation.DatabaseId getDatabase() {
        return snapshotInventoryImpl.getDatabase();
    }

    protected void logAndAlertInconsistencies(Set<SnapshotGlobalIdWrapper> toInsertSnapshotGlobalIds,
                                              Set<SnapshotGlobalIdWrapper> toUpdateSnapshotGlobalIds,
                                              Set<SnapshotGlobalIdWrapper> toDeleteSnapshotGlobalIds,
                                              Multimap<SnapshotGlobalIdWrapper, SnapshotAttributes> inconsistentSnapshotMap) {

        // With no inconsistent records, nothing is logged, even when the three sets are non-empty.
        if (inconsistentSnapshotMap == null || inconsistentSnapshotMap.isEmpty()) {
            return;
        }

        if (CollectionUtils.isNotEmpty(toInsertSnapshotGlobalIds)) {
            tLogger.debug3("Snapshot Inventory Inconsistency - following snapshots are missing: "
                    + SnapshotGlobalIdWrapper.convertIdsToString(toInsertSnapshotGlobalIds));
        }
        if (CollectionUtils.isNotEmpty(toUpdateSnapshotGlobalIds)) {
            tLogger.debug3("Snapshot Inventory Inconsistency - following snapshots are out of date: "
                    + SnapshotGlobalIdWrapper.convertIdsToString(toUpdateSnapshotGlobalIds));
            // Detailed records are printed only for the first five out-of-date ids;
            // SnapshotAttributesDataPoint instances are the database copies, and anything else
            // came from the file system.
            for (SnapshotGlobalIdWrapper id : Iterables.limit(toUpdateSnapshotGlobalIds, 5)) {
                if (inconsistentSnapshotMap.containsKey(id)) {
                    Collection<SnapshotAttributes> snapshots = inconsistentSnapshotMap.get(id);
                    for (SnapshotAttributes snapshot : snapshots) {
                        if (snapshot instanceof SnapshotAttributesDataPoint) {
                            tLogger.info("Database snapshot:" + snapshot.toString());
                        } else {
                            tLogger.info("File system snapshot:" + snapshot.toString());
                        }
                    }
                }

            }
            // This only clears the local parameter; the caller's map is unchanged.
            inconsistentSnapshotMap = null;
        }
        if (CollectionUtils.isNotEmpty(toDeleteSnapshotGlobalIds)) {
            tLogger.debug3("Snapshot Inventory Inconsistency - following snapshots should be deleted: "
                    + SnapshotGlobalIdWrapper.convertIdsToString(toDeleteSnapshotGlobalIds));
        }

        // All three sets must be non-null here because size() is called on each. The alert carries
        // each count plus at most five ids, so 12 missing snapshots show as 12 and five ids.
        Log.log(Log.Message.SNAPSHOT_INVENTORY_INCONSISTENCY_DETECTED, toInsertSnapshotGlobalIds.size(),
                SnapshotGlobalIdWrapper.convertIdsToString(ImmutableSet.copyOf(Iterables.limit(toInsertSnapshotGlobalIds, 5))),
                toUpdateSnapshotGlobalIds.size(),
                SnapshotGlobalIdWrapper.convertIdsToString(ImmutableSet.copyOf(Iterables.limit(toUpdateSnapshotGlobalIds, 5))),
                toDeleteSnapshotGlobalIds.size(),
                SnapshotGlobalIdWrapper.convertIdsToString(ImmutableSet.copyOf(Iterables.limit(toDeleteSnapshotGlobalIds, 5
                )))
        );
    }

    protected void classifySnapshotsLite(List<SnapshotGlobalIdAndUpdateTime> fsSnapshotIds,
                                         Map<SnapshotGlobalIdWrapper, SnapshotGlobalIdWrapperWithLastUpdatedTs> dbSnapshotIdMap,
                                         Set<SnapshotGlobalIdWrapper> toInsertSnapshotGlobalIds,
                                         Set<SnapshotGlobalIdWrapper> toUpdateSnapshotGlobalIds,
                                         Set<SnapshotGlobalIdWrapper> toDeleteSnapshotGlobalIds, String uploaderFilesystemUuid,
                                         String repositoryId) {
        // The assert only fires with assertions enabled; otherwise the check below returns
        // silently and leaves all three sets untouched.
        assert (StringUtils.isNotBlank(repositoryId) && StringUtils.isNotBlank(uploaderFilesystemUuid)) : "repositoryId and uploaderFilesystemUuid cannot be empty. "
                + "RepositoryId=" + repositoryId + ", uploaderFsId=" + uploaderFilesystemUuid;
        if (StringUtils.isBlank(repositoryId) || StringUtils.isBlank(uploaderFilesystemUuid)) {
            return;
        }

        // Only the "local" repository is checked for stale records; in other repositories a
        // matched snapshot never goes into the update set.
        boolean isLocalRepository = "local".equals(repositoryId);
        for (SnapshotGlobalIdAndUpdateTime fsSnapshotId : fsSnapshotIds) {
            // Adds the uploader filesystem uuid and repository id to the file system id so that it
            // can be looked up against the keys of the database map.
            SnapshotGlobalIdWrapper fsSnapshotIdWrapper = SnapshotGlobalIdWrapper.toSnapshotGlobalIdWrapper(fsSnapshotId.getGlobalId(),
                    uploaderFilesystemUuid, repositoryId);
            SnapshotGlobalIdWrapperWithLastUpdatedTs dbSnapshotId = dbSnapshotIdMap.get(fsSnapshotIdWrapper);
            if (dbSnapshotId == null) {
                toInsertSnapshotGlobalIds.add(fsSnapshotIdWrapper);
            } else {
                // A stale database copy is detected by timestamp, e.g. a database time of 1000
                // against a file system time of 1500 puts the id in the update set.
                if (isLocalRepository && dbSnapshotId.getLastUpdatedTs() < fsSnapshotId.getLastUpdateTimeMs()) {
                    toUpdateSnapshotGlobalIds.add(fsSnapshotIdWrapper);
                }
                // dbSnapshotIdMap is changed in place, and the removal uses the database record
                // itself as the key; entries still in the map after the loop become the delete
                // set.
                dbSnapshotIdMap.remove(dbSnapshotId);
            }
        }
        // Whatever is left in the database map is no longer on the file system
        toDeleteSnapshotGlobalIds.addAll(dbSnapshotIdMap.values());
    }

    /**
     * Null or empty input does nothing. Otherwise the ids are split into batches of
     * SNAPSHOT_FETCH_FROM_FILE_SYSTEM_BATCH_SIZE, and each batch is only marked for deletion
     * through a new SetSnapshotAttributesDataPoint; the loop stops when nextBatch returns null.
     */
    protected void deleteSnapshotsInDatabase(Set<SnapshotGlobalIdWrapper> toDeleteSnapshotGlobalIds, String uploaderFilesystemUUID,
                                             String repositoryId) throws PersistenceException {
        if (CollectionUtils.isNotEmpty(toDeleteSnapshotGlobalIds)) {
            List<SnapshotGlobalIdWrapper> batchToDelete = null;
            BatchedCollection<SnapshotGlobalIdWrapper> batchesToDelete = new BatchedCollection<>(toDeleteSnapshotGlobalIds,
                    SnapshotInventoryImpl.SNAPSHOT_FETCH_FROM_FILE_SYSTEM_BATCH_SIZE);
            batchToDelete = batchesToDelete.nextBatch();
            while (batchToDelete != null) {
                new SetSnapshotAttributesDataPoint(getDatabase()).markSnapshotsToBeDeleted(batchToDelete, uploaderFilesystemUUID,
                        repositoryId);
                batchToDelete = batchesToDelete.nextBatch();
            }
        }
    }
}
