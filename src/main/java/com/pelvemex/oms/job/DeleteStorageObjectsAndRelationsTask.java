/*
 * Expires storage objects and deletes object relations, saving enough prior state in task data and
 * backup fields for revert to undo both. Relations come from entry 909 and object ids from entry
 * 907; either may be null or empty, and that section is then skipped. In each section only ACTIVE
 * items change. Each keeps a copy of its prior timestamp and version, gets a new timestamp and
 * version, and has its new data persisted. Before that write, the current key-value entries are
 * read back as a backup. Snapshot ids of expired objects go to entry 924. The changed items and
 * prior copies go to entries 908, 910, 920 and 925, which revert reads to restore versions,
 * timestamps, TTLs, relation state and the raw key-value entries.
 */
package com.pelvemex.oms.job;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.ipc.generated.KeyValueReadResult;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.oms.KeyValueStoreData;
import com.pelvemex.oms.StorageObjectDataCollection;
import com.pelvemex.oms.StorageObjectOperationsUtil;
import com.pelvemex.oms.exception.StorageObjectException;
import com.pelvemex.oms.job.snapshot.StorageObjectSnapshotId;
import com.pelvemex.tso.State;
import com.pelvemex.tso.StorageObject;
import com.pelvemex.tso.StorageObjectRelation;
import com.pelvemex.util.Log;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

@XStreamAlias("DeleteStorageObjectsAndRelationsTask")
public class DeleteStorageObjectsAndRelationsTask extends TaskImpl {
    private static Logger logger = Logger.getLogger("oms.task");

    /**
     * Static, so it affects every instance; when true, execute throws after all writes and takes
     * the failure path.
     */
    public static boolean JUNIT_SET_FAILURE = false;
    /**
     * Stays null unless object data was actually persisted, and revert restores only non-null
     * backups.
     */
    private KeyValueStoreData kvStoreObjectBackup;
    private KeyValueStoreData kvStoreRelationBackup;

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void execute() {

        Set<String> objectIdsToBeDeleted = (Set<String>) getData(907);
        Set<StorageObjectRelation> relationsToBeDeleted = (Set<StorageObjectRelation>) getData(909);

        Set<StorageObject> expiredObjects = Sets.newHashSet();
        Set<StorageObjectRelation> deletedRelations = Sets.newHashSet();
        Map<String, StorageObject> existingObjects = Maps.newHashMap();
        Map<Integer, StorageObjectRelation> existingRelations = Maps.newHashMap();

        try {
            if (CollectionUtils.isNotEmpty(relationsToBeDeleted)) {
                for (StorageObjectRelation rel : relationsToBeDeleted) {
                    if (State.ACTIVE == rel.getState()) {
                        // The prior copy is keyed by the original relation's hashCode, taken
                        // before its time and version change; revert looks it up with the same
                        // call.
                        existingRelations.put(rel.hashCode(), new StorageObjectRelation(rel.getSourceObjId(),
                                rel.getDestinationObjId(), rel.getRelationshipProperties())
                                .withLastModifiedTimeInMs(rel.getLastModifiedTimeInMs())
                                .withVersion(rel.getVersion()));
                        rel.setLastModifiedTimeInMs(System.currentTimeMillis());
                        rel.incrementVersion();
                        deletedRelations.add(rel);
                    }
                }

                // If this returns null, relation persistence, deletion and the 910/925 entries are
                // skipped, but object handling below still runs.
                StorageObjectDataCollection storageObjRelData = getStorageObjectOpUtil()
                        .getStorageObjRelationDataForDeletion(deletedRelations);

                if (storageObjRelData != null) {

                    final KeyValueReadResult objectsBeforeUpdate = getStorageObjectOpUtil().getStorageObjectsInFS(
                            Lists.newArrayList(storageObjRelData.getIds()));

                    // The read must return one key per id; a short read fails the task before
                    // anything is written, so no data is overwritten without a backup.
                    if (objectsBeforeUpdate == null
                            || objectsBeforeUpdate.getKeys().size() != storageObjRelData.getIds().size()) {
                        throw new StorageObjectException(
                                "Unable to read existing values from key-value store for storage object ids : "
                                        + storageObjRelData.getIds().toString());
                    }

                    // The backup is taken before the overwrite so revert can put back the exact
                    // prior entries and timestamps.
                    kvStoreRelationBackup = new KeyValueStoreData(objectsBeforeUpdate.getKeys(),
                            objectsBeforeUpdate.getData(), objectsBeforeUpdate.getTimestamps());
                    getStorageObjectOpUtil().persistStorageObjectDataInFS(storageObjRelData.getIds(),
                            storageObjRelData.getJsonStrings(), storageObjRelData.getLastModifiedTimestamps());

                    getStorageObjectOpUtil().deleteStorageObjectRelations(Lists.newArrayList(deletedRelations), false);
                    saveToDataMap(910, deletedRelations);
                    saveToDataMap(925, existingRelations);
                    getWorkflowContext().updateStatusForTask(this, "deleted objects and relations");
                }           
            }

            // Created even when there are no object ids, but saved to task data only inside the
            // object branch.
            List<SnapshotGlobalId> snapshotsToBeDeleted = Lists.newArrayList();

            if (CollectionUtils.isNotEmpty(objectIdsToBeDeleted)) {
                for (String objId : objectIdsToBeDeleted) {
                    StorageObject obj = getStorageObjectOpUtil().lookupStorageObject(objId);
                    // A missing object fails the task after the relation changes above are already
                    // persisted and recorded for revert.
                    if (obj == null) {
                        throw new StorageObjectException("StorageObject not found with ID = " + objId);
                    }

                    if (State.ACTIVE == obj.getState()) {
                        // The copy keeps only TTL, last-modified time and version, which is all
                        // revert restores from it.
                        existingObjects.put(obj.getId(),
                                new StorageObject().withTimeToLiveInMs(obj.getTimeToLiveInMs())
                                        .withLastModifiedTimeInMs(obj.getLastModifiedTimeInMs())
                                        .withVersion(obj.getVersion()));
                        obj.setTimeToLiveInMs(0L);
                        obj.setLastModifiedTimeInMs(System.currentTimeMillis());
                        obj.incrementVersion();
                        expiredObjects.add(obj);
                        
                        if (CollectionUtils.isNotEmpty(obj.getSnapshotIds())) {
                            // Lists.transform is a lazy view; addAll copies the converted global
                            // ids into the list right away.
                            snapshotsToBeDeleted.addAll(Lists.transform(obj.getSnapshotIds(),
                                    new Function<StorageObjectSnapshotId, SnapshotGlobalId>() {
                                        @Override
                                        public SnapshotGlobalId apply(StorageObjectSnapshotId input) {
                                            String creatorFilesystemUUID = input.getCreatorFilesystemUUID();
                                            long creatorSnapshotId = input.getCreatorSnapshotId();
                                            return new SnapshotGlobalId(creatorFilesystemUUID, creatorSnapshotId);
                                        } }));
                        }
                    }
                }

                // Saved before the backup read, so the list stays in task data even if that read
                // then fails.
                saveToDataMap(924, snapshotsToBeDeleted);
                
                // All requested ids are read, including non-ACTIVE ones, and the key count must
                // equal the id count; for example, 3 ids but 2 keys fails the task.
                final KeyValueReadResult objectsToBeDeleted = getStorageObjectOpUtil().getStorageObjectsInFS(
                        Lists.newArrayList(objectIdsToBeDeleted));

                if (objectsToBeDeleted == null
                        || objectsToBeDeleted.getKeys().size() != objectIdsToBeDeleted.size()) {
                    throw new StorageObjectException(
                            "Unable to read existing values from key-value store for storage object ids : "
                                    + objectIdsToBeDeleted.toString());
                }

                // A null result leaves the object backup null and skips writing entries 908 and
                // 920.
                StorageObjectDataCollection storageObjectData = getStorageObjectOpUtil()
                        .getPersistableStorageObjectData(expiredObjects);

                if (storageObjectData != null) {
                    kvStoreObjectBackup = new KeyValueStoreData(objectsToBeDeleted.getKeys(),
                            objectsToBeDeleted.getData(), objectsToBeDeleted.getTimestamps());
                    getStorageObjectOpUtil().persistStorageObjectDataInFS(storageObjectData.getIds(),
                            storageObjectData.getJsonStrings(), storageObjectData.getLastModifiedTimestamps());

                    getStorageObjectOpUtil().updateStorageObjects(Lists.newArrayList(expiredObjects));
                    saveToDataMap(908, expiredObjects);
                    saveToDataMap(920, existingObjects);
                }
            }

            // The crash point sits after every write but before the outcome is set.
            CrashpointManagerImpl.getInstance().debugPoint(
                    "com.pelvemex.oms.job.DeleteStorageObjectsAndRelationsTask.DuringTaskExecution");
            if (JUNIT_SET_FAILURE) {
                throw new RuntimeException("JUNIT ERROR ");
            }
            outcome = TaskOutcome.FINISHED_OK;

            // Input entries are removed only on success; after a failure they remain in task data.
            removeData(907);
            removeData(909);

        } catch (Throwable t) {
            logger.debug("DeleteStorageObjectsAndRelationsTask failed with exception: " + Log.backtrace(t));
            TaskError te = new TaskError(-1,
                    Log.Message.WF_STOR_OBJ_RELATION_DELETION_FAILED.getFormattedMessage(t.getLocalizedMessage()), new Exception(
                            t.getLocalizedMessage(), t));
            getWorkflowContext().getErrors().add(te);
            outcome = TaskOutcome.FINISHED_FAILED;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void revert() throws Exception {
        Set<StorageObject> objectsDeleted = (Set<StorageObject>) getData(908);
        Map<String, StorageObject> objectsInDBBeforeUpdate = (Map<String, StorageObject>) getData(920);
        Map<Integer, StorageObjectRelation> relationsInDBBeforeUpdate = (Map<Integer, StorageObjectRelation>) getData(925);

        if (CollectionUtils.isNotEmpty(objectsDeleted)) {
            List<StorageObject> updateObjects = Lists.newArrayList();
            for (StorageObject obj : objectsDeleted) {
                // An object with no prior copy gets a TTL of -1; otherwise its prior TTL, version
                // and last-modified time are restored.
                long timeToLive = -1L;
                if (objectsInDBBeforeUpdate != null) {
                    StorageObject objectInDBBeforeUpdate = objectsInDBBeforeUpdate.get(obj.getId());
                    if (objectInDBBeforeUpdate != null) {
                        timeToLive = objectInDBBeforeUpdate.getTimeToLiveInMs();
                        obj.setVersion(objectInDBBeforeUpdate.getVersion());
                        obj.setLastModifiedTimeInMs(objectInDBBeforeUpdate.getLastModifiedTimeInMs());
                    }
                }
                obj.setTimeToLiveInMs(timeToLive);
                updateObjects.add(obj);
            }
            // Objects are rewritten first, and the key-value backup below then replaces their
            // stored entries with the raw data read before the write.
            getStorageObjectOpUtil().updateStorageObjects(updateObjects);
        }
        if (kvStoreObjectBackup != null) {
            getStorageObjectOpUtil().restoreStorageObjectsInFS(kvStoreObjectBackup);
        }

        Set<StorageObjectRelation> relationsDeleted = (Set<StorageObjectRelation>) getData(910);
        if (CollectionUtils.isNotEmpty(relationsDeleted)) {
            List<StorageObjectRelation> updateRelations = Lists.newArrayList();
            for (StorageObjectRelation relation : relationsDeleted) {
                // Every deleted relation goes back to ACTIVE, whether or not a prior copy is
                // found.
                relation.setState(State.ACTIVE); 
                if (relationsInDBBeforeUpdate != null) {
                    StorageObjectRelation existingRel = relationsInDBBeforeUpdate.get(relation.hashCode());
                    if (existingRel != null) {
                        relation.setLastModifiedTimeInMs(existingRel.getLastModifiedTimeInMs());
                        relation.setVersion(existingRel.getVersion());
                    }
                }
                updateRelations.add(relation);
            }
            getStorageObjectOpUtil().updateStorageObjectRelations(updateRelations);
        }
        if (kvStoreRelationBackup != null) {
            getStorageObjectOpUtil().restoreStorageObjectsInFS(kvStoreRelationBackup);
        }

        getWorkflowContext().updateStatusForTask(this, "revert operation finishes");
    }

    @Override
    public List<TaskError> getErrors() {
        // Execute reports its errors through the workflow context, so nothing is collected here.
        return null;
    }

    /**
     * Protected so subclasses or tests can supply a different utility instance.
     */
    protected StorageObjectOperationsUtil getStorageObjectOpUtil() {
        return StorageObjectOperationsUtil.getInstance();
    }
}
