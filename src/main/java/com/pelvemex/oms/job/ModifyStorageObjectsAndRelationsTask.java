/*
 * Applies updates to existing storage objects and relations as one workflow task, and undoes them
 * on revert. execute reads the objects and relations from the task data and snapshots their
 * current key-value entries into the two backup fields. It rejects stale versions and file
 * shrinks, grows files on disk where needed, then writes the new metadata to the key-value store
 * and the SQL database and records what it changed in the task data. revert reads those records,
 * the entries under 918 and 919 that it treats as the earlier state, and the backup fields, and
 * writes the old relation and then object metadata back. Both methods reach storage only through
 * getStorageObjectOpUtil, which subclasses can override.
 */
package com.pelvemex.oms.job;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.ipc.generated.KeyValueReadResult;
import com.pelvemex.oms.KeyValueStoreData;
import com.pelvemex.oms.StorageObjectDataCollection;
import com.pelvemex.oms.StorageObjectOperationsUtil;
import com.pelvemex.oms.exception.StaleObjectStateException;
import com.pelvemex.oms.exception.StorageObjectException;
import com.pelvemex.tso.FileStorageObject;
import com.pelvemex.tso.StorageObject;
import com.pelvemex.tso.StorageObjectRelation;
import com.pelvemex.util.Log;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * A wrapper class to call the library to persist any changes to StorageObjects and Relations in the database.
 *
 * ***** IMPORTANT *******
 * Revert restores the previous metadata, but it cannot shrink a file that was grown in the file system
 * during execute.
 */
@XStreamAlias("ModifyStorageObjectsAndRelationsTask")
public class ModifyStorageObjectsAndRelationsTask extends TaskImpl {
    /**
     * Logs under the "oms.task" category, the same name the sibling tasks in this package use.
     */
    private static Logger logger = Logger.getLogger("oms.task");

    /**
     * Public mutable switch: when true, execute throws after every write has completed, so tests
     * reach the failure outcome with data already persisted.
     */
    public static boolean JUNIT_SET_FAILURE = false;

    /**
     * Key-value entries of the objects as they were before execute wrote anything; it stays null
     * if execute failed before the snapshot, and revert then skips that restore.
     */
    private KeyValueStoreData kvStoreObjectBackup;
    /**
     * The same kind of snapshot for the relation ids, taken just before the relation metadata is
     * written; null when the relation part never got that far.
     */
    private KeyValueStoreData kvStoreRelationBackup;


    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void execute() {
        // Objects come from the task data under 911 and relations under 913; either may be null or
        // empty, and the isNotEmpty checks below then skip that part entirely.
        Set<StorageObject> objectsToBeModified = getData(911);
        Set<StorageObjectRelation> relationsToBeModified = getData(913);

        // Collects each object that passed every check, so only those are recorded under 912 for
        // revert.
        Set<StorageObject> modifiedObjects = Sets.newHashSet();
        CrashpointManagerImpl.getInstance().debugPoint(
                        "com.pelvemex.oms.job.ModifyStorageObjectsAndRelationsTask.beforeTaskExecution");

        try {
            if (CollectionUtils.isNotEmpty(objectsToBeModified)) {
                // Maps each object to its id; a null element yields an empty string, so the list
                // keeps one entry per set element for the count check below.
                List<String> objectIdsToBeModified = Lists.newArrayList(Iterables.transform(objectsToBeModified,
                    new Function<StorageObject, String>() {
                        @Override
                        public String apply(StorageObject input) {
                            if (input != null)
                                return input.getId();
                            return "";
                        }
                    }));

                KeyValueReadResult objectsBeforeUpdate = getStorageObjectOpUtil().getStorageObjectsInFS(
                                Lists.newArrayList(objectIdsToBeModified));
                // The snapshot must cover every id: with 4 ids and only 3 keys returned, the task
                // throws before changing anything and sets no object backup.
                if (objectsBeforeUpdate == null || objectsBeforeUpdate.getKeys().size() != objectIdsToBeModified.size()) {
                    // TODO: Add log for failure
                    throw new StorageObjectException(
                                                     "Unable to read existing values from key-value store for storage object ids : "
                                                             + objectIdsToBeModified.toString());
                }
                // Taken before any version or size change, so revert can put back the exact prior
                // entries and their timestamps.
                kvStoreObjectBackup = new KeyValueStoreData(objectsBeforeUpdate.getKeys(),
                        objectsBeforeUpdate.getData(), objectsBeforeUpdate.getTimestamps());

                for (StorageObject obj : objectsToBeModified) {
                    StorageObject existingObj = null;
                    // A missing stored object aborts the whole task, and any file already grown
                    // for an earlier object in this loop stays grown.
                    existingObj = getStorageObjectOpUtil().lookupStorageObject(obj.getId());

                    if (existingObj == null)
                        throw new StorageObjectException("A StorageObject was not found by ID = " + obj.getId());

                    // Check for concurrency exception.
                    if (existingObj.getVersion() > obj.getVersion())
                        throw new StaleObjectStateException("Storage object with ID " + obj.getId()
                                        + " has been updated or deleted by another transaction");

                    // Reached only when the stored version is not newer than the incoming one:
                    // stored 3 with incoming 2 was rejected as stale, while incoming 3 passes and
                    // is stamped and incremented here before being written.
                    obj.setLastModifiedTimeInMs(System.currentTimeMillis());
                    obj.incrementVersion();
                    // Size rules apply only when the stored object is a non-directory file: with a
                    // stored size of 100 bytes, a new size of 80 throws, 150 grows the file on
                    // disk, and 100 leaves the file system untouched.
                    FileStorageObject existingFileObj = existingObj.getPhysicalObject();
                    if (existingFileObj != null && !existingFileObj.isDirectory()) {
                        FileStorageObject newFileObj = obj.getPhysicalObject();
                        assert (newFileObj != null) : "Storage object must be of file type, during the resize operation";

                        // do not allow file shrinking as part of this job.
                        if (newFileObj != null && newFileObj.getSizeInBytes() < existingFileObj.getSizeInBytes()) {
                            throw new StorageObjectException("Cannot modify the StorageObject "
                                            + newFileObj.getId()
                                            + " New file size ( "
                                            + newFileObj.getSizeInBytes()
                                            + " ) should be greater than the original size of the file ( "
                                            + existingFileObj.getSizeInBytes() + " ).");
                        } else if (newFileObj != null && newFileObj.getSizeInBytes() > existingFileObj.getSizeInBytes()) {
                            // The file is grown before any metadata is written, so a later failure
                            // leaves a larger file that revert cannot shrink.
                            getStorageObjectOpUtil().resizeFileInFS(newFileObj, true);
                        }
                    }
                    modifiedObjects.add(obj);
                }

                // Builds ids, JSON strings and timestamps from the whole set; the key-value store
                // is written first and the SQL database second, and the objects are recorded under
                // 912 only after both writes return.
                StorageObjectDataCollection storageObjectData = getStorageObjectOpUtil().getPersistableStorageObjectData(
                                objectsToBeModified);
                if (storageObjectData != null) {
                    // Update the key-value store with the storage object ids.
                    getStorageObjectOpUtil().persistStorageObjectDataInFS(storageObjectData.getIds(),
                            storageObjectData.getJsonStrings(), storageObjectData.getLastModifiedTimestamps());
                    // Update the SQL database.
                    getStorageObjectOpUtil().updateJsonStorageObjects(storageObjectData.getIds(),
                            storageObjectData.getJsonStrings());
                    saveToDataMap(912, modifiedObjects);
                }
            }

            // Relations are handled after objects, so a failure in the object part leaves them
            // untouched.
            if (CollectionUtils.isNotEmpty(relationsToBeModified)) {
                for (StorageObjectRelation relation : relationsToBeModified) {
                    // Each relation is stamped and versioned before its persistable data is built,
                    // so both changes are part of what gets written.
                    relation.setCreationTimeInMs(System.currentTimeMillis());
                    relation.incrementVersion();
                }

                // persist the relations between storage objects.
                StorageObjectDataCollection storageObjRelData = getStorageObjectOpUtil()
                                .getStorageObjRelationDataForCreation(relationsToBeModified);

                if (storageObjRelData != null) {
                    // Snapshots the relation ids' current key-value entries with the same count
                    // check as for objects; a mismatch aborts before the relation write and leaves
                    // kvStoreRelationBackup null.
                    KeyValueReadResult objectsBeforeUpdate = getStorageObjectOpUtil().getStorageObjectsInFS(
                                    Lists.newArrayList(storageObjRelData.getIds()));

                    if (objectsBeforeUpdate == null
                            || objectsBeforeUpdate.getKeys().size() != storageObjRelData.getIds().size()) {
                        // TODO: Add log for failure
                        throw new StorageObjectException(
                                                         "Unable to read existing values from key-value store for storage object ids : "
                                                                 + storageObjRelData.getIds().toString());
                    }

                    kvStoreRelationBackup = new KeyValueStoreData(objectsBeforeUpdate.getKeys(),
                            objectsBeforeUpdate.getData(), objectsBeforeUpdate.getTimestamps());

                    // persist updated relation metadata to the key-value store
                    getStorageObjectOpUtil().persistStorageObjectDataInFS(storageObjRelData.getIds(),
                            storageObjRelData.getJsonStrings(), storageObjRelData.getLastModifiedTimestamps());

                    // persist the relations and record them in the task map for revert
                    getStorageObjectOpUtil().persistStorageObjectRelations(Lists.newArrayList(relationsToBeModified));
                    // Recorded only after both relation writes return; if the database write
                    // throws, revert skips the relation database update but still restores the
                    // key-value snapshot through kvStoreRelationBackup.
                    saveToDataMap(914, relationsToBeModified);

                }
            }

            CrashpointManagerImpl.getInstance().debugPoint(
                            "com.pelvemex.oms.job.ModifyStorageObjectsAndRelationsTask.DuringTaskExecution");

            if (JUNIT_SET_FAILURE) {
                throw new RuntimeException("JUNIT ERROR ");
            }

            // Runs only when every write above succeeded; the status update and the copy of the
            // 915 entry into the result map both precede the outcome, so a throw from either still
            // ends in FINISHED_FAILED.
            getWorkflowContext().updateStatusForTask(this, "persisted modified storage objects and relations in db");


            // Copy the parent task map entry
            context.getResultMap().put(915, getData(915) );

            outcome = TaskOutcome.FINISHED_OK;
        } catch (StaleObjectStateException e) {
            logger.error("ModifyStorageObjectsAndRelationsTask failed with exception : ", e);
            // Stale versions get their own code, -9989, and keep the original exception as cause,
            // while every other failure below uses -1 and a wrapping Exception.
            TaskError te = new TaskError(-9989,
                   Log.Message.WF_STOR_OBJ_MODIFICATION_FAILED.getFormattedMessage(e.getLocalizedMessage()),
                    e);
            getWorkflowContext().getErrors().add(te);
            outcome = TaskOutcome.FINISHED_FAILED;
        } catch (Throwable t) {
            logger.error("ModifyStorageObjectsAndRelationsTask failed with exception : " + Log.backtrace(t));
            TaskError te = new TaskError(
                   -1,
                   Log.Message.WF_STOR_OBJ_MODIFICATION_FAILED.getFormattedMessage(t.getLocalizedMessage()),
                   new Exception(t.getLocalizedMessage(), t));
            getWorkflowContext().getErrors().add(te);
            outcome = TaskOutcome.FINISHED_FAILED;
        }

    }

    @Override
    public List<TaskError> getErrors() {
        // Errors are added to the workflow context's error list in execute rather than returned
        // here.
        return null;
    }

    @Override
    public void revert() throws Exception {
        // Read persisted relations.
        Set<StorageObjectRelation> relationsModified = getData(914);
        // Each relation under 914 is matched by equals against the entries under 919, and the
        // matching 919 entry is what gets written back; a relation with no match is left out of
        // the update.
        Set<StorageObjectRelation> existingRelations = getData(919);

        if (CollectionUtils.isNotEmpty(relationsModified)) {
            List<StorageObjectRelation> updateRelations = Lists.newArrayList();
            // update each relation modified.
            for (StorageObjectRelation relation : relationsModified) {
                for (StorageObjectRelation oldRelation : existingRelations) {
                    if (oldRelation != null && oldRelation.equals(relation)) {
                        updateRelations.add(oldRelation);
                        break;
                    }
                }
            }
            getStorageObjectOpUtil().updateStorageObjectRelations(updateRelations);
        }

        // The key-value restore depends only on the snapshot, so it also runs when 914 is empty
        // because execute failed between the snapshot and the relation database write.
        if (kvStoreRelationBackup != null)
            getStorageObjectOpUtil().restoreStorageObjectsInFS(kvStoreRelationBackup);

        // Read persisted objects.
        Set<StorageObject> objectsModified = getData(912);
        Set<StorageObject> existingObjects = getData(918);

        if (CollectionUtils.isNotEmpty(objectsModified)) {
            // Generate a map to index objects by their ID for a fast lookup later.
            ImmutableMap<String, StorageObject> map = Maps.uniqueIndex(existingObjects,
                    new Function<StorageObject, String>() {
                        @Override
                        public String apply(StorageObject obj) {
                            return obj.getId();
                        }
                    });

            List<StorageObject> updateObjects = Lists.newArrayList();
            for (StorageObject obj : objectsModified) {
                // Objects with no earlier copy under 918 are skipped in the database update and
                // keep their new metadata there.
                StorageObject oldObject = map.get(obj.getId());

                if (oldObject == null)
                    continue;

                FileStorageObject oldFileObj = oldObject.getPhysicalObject();
                // For a non-directory file whose size changed, the old metadata takes the current
                // on-disk size: an old size of 100 and a modified size of 150 restore every other
                // field but write back 150.
                if (oldFileObj != null && !oldFileObj.isDirectory()) {
                    FileStorageObject modifiedObj = obj.getPhysicalObject();

                    // revert operation can't undo a file system resize, so keep the modified size.
                    if (modifiedObj != null && modifiedObj.getSizeInBytes() != oldFileObj.getSizeInBytes()) {
                        logger.debug("File " + oldFileObj.getPath() + " was modified from "
                                        + oldFileObj.getSizeInBytes() + " to " + modifiedObj.getSizeInBytes()
                                        + " bytes, but revert() cannot truncate it down.");
                        oldFileObj.setSizeInBytes(modifiedObj.getSizeInBytes());
                    }
                }
                updateObjects.add(oldObject);
            }
            // Only objects with an earlier copy are updated in the database, but the key-value
            // restore below covers every id snapshotted in execute, including objects skipped
            // here.
            getStorageObjectOpUtil().updateStorageObjects(updateObjects);
        }

        if (kvStoreObjectBackup != null)
            getStorageObjectOpUtil().restoreStorageObjectsInFS(kvStoreObjectBackup);

        // Reported even when nothing was restored, for example when execute failed before
        // recording anything.
        getWorkflowContext().updateStatusForTask(this, "revert operation finishes");
    }

    /**
     * Getter method for {@link StorageObjectOperationsUtil} required for unit testing purposes.
     */
    protected  StorageObjectOperationsUtil getStorageObjectOpUtil() {
        return StorageObjectOperationsUtil.getInstance();
    }
}
