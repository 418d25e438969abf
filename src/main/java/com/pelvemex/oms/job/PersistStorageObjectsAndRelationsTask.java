/*
 * Creates new storage objects and relations as a workflow task and removes them again on revert.
 * execute first filters out objects already in the database and relations between two such
 * objects, then writes the rest to the key-value store and the SQL database, recording after each
 * write which ids it holds. Before writing relations it snapshots their current key-value entries
 * into kvStoreBackup. revert deletes the recorded relations, restores that snapshot, then deletes
 * the objects permanently from the database and drops those of their key-value entries that still
 * exist.
 */
package com.pelvemex.oms.job;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.ipc.generated.KeyValueReadResult;
import com.pelvemex.oms.KeyValueStoreData;
import com.pelvemex.oms.StorageObjectDataCollection;
import com.pelvemex.oms.StorageObjectOperationsUtil;
import com.pelvemex.oms.exception.StorageObjectException;
import com.pelvemex.tso.StorageObject;
import com.pelvemex.tso.StorageObjectRelation;
import com.pelvemex.util.Log;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * A wrapper class to call the library to persist StorageObjects and Relations in the database.
 */
@XStreamAlias("PersistStorageObjectsAndRelations")
public class PersistStorageObjectsAndRelationsTask extends TaskImpl {
    private static Logger logger = Logger.getLogger("oms.task");

    /**
     * When true, execute throws after all writes, so tests reach the failure outcome with data
     * persisted and revert has work to undo.
     */
    public static boolean JUNIT_SET_FAILURE = false;

    /**
     * Key-value entries for the relation ids before execute wrote them; null unless that snapshot
     * was taken, and revert then skips the restore.
     */
    private KeyValueStoreData kvStoreBackup;

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void execute() {
        // Both sets are changed in place below: members that already exist are removed, and the
        // rest are stamped and versioned.
        Set<StorageObject> objectsToBeCreated = getData(900);
        Set<StorageObjectRelation> relationsToBeCreated = getData(901);

        CrashpointManagerImpl.getInstance().debugPoint(
                        "com.pelvemex.oms.job.PersistStorageObjectsAndRelationsTask.beforeTaskExecution");

        // Skip objects that already exist in the DB, e.g. after a retry.
        Set<StorageObject> existingObjects = Sets.newHashSet();
        // An object found in the database is only collected for removal and keeps its stored
        // creation time and version; absent ones are stamped and incremented here.
        for (StorageObject createObj : objectsToBeCreated) {
           try {
               // On a lookup failure the task fails before anything is persisted.
               if (getStorageObjectOpUtil().lookupStorageObject(createObj.getId()) != null)
                   existingObjects.add(createObj);
               else {
                   createObj.setCreationTimeInMs(System.currentTimeMillis());
                   createObj.incrementVersion();
               }
           } catch (StorageObjectException e) {
               logger.error("Could not lookup StorageObject by objId = " + createObj.getId() +
                               ". Reason: " + e.getLocalizedMessage());
               getWorkflowContext().getErrors().add(new TaskError(-1,
                               Log.Message.WF_STOR_OBJ_CREATION_FAILED.getFormattedMessage(),
                               new Exception(e.getLocalizedMessage(), e)));
               outcome = TaskOutcome.FINISHED_FAILED;
               return;
           }
        }
        objectsToBeCreated.removeAll(existingObjects);

        // Lists.transform returns a lazy view, so each contains call below applies getId across
        // the existing objects again.
        List<String> existingObjIds = Lists.transform(Lists.newArrayList(existingObjects),
                        new Function<StorageObject, String>() {
                            @Override
                            public String apply(StorageObject from) {
                                return from.getId();
                            }
                        });


        // Relations whose source and destination both already exist are treated as existing.
        Set<StorageObjectRelation> existingRelations = Sets.newHashSet();
        // Example: with A already stored and B new, a relation from A to A is dropped as existing,
        // while A to B and B to B are stamped and kept.
        for (StorageObjectRelation createRel : relationsToBeCreated) {
            if (existingObjIds.contains(createRel.getSourceObjId()) &&
                existingObjIds.contains(createRel.getDestinationObjId()))
                existingRelations.add(createRel);
            else {
                createRel.setCreationTimeInMs(System.currentTimeMillis());
                createRel.incrementVersion();
            }
        }
        relationsToBeCreated.removeAll(existingRelations);

        try {
            if (objectsToBeCreated != null){
                StorageObjectDataCollection storageObjectData = getStorageObjectOpUtil().getPersistableStorageObjectData(objectsToBeCreated);
                if (storageObjectData != null){
                    // Update the key-value store with the storage objects.
                    getStorageObjectOpUtil().persistStorageObjectDataInFS(storageObjectData.getIds(),
                        storageObjectData.getJsonStrings(), storageObjectData.getLastModifiedTimestamps());
                    // Ids go under 921 right after the key-value write and under 902 only after
                    // the SQL insert, so if the insert throws, revert removes the key-value
                    // entries but issues no database deletes.
                    setData(921, storageObjectData.getIds());

                    // Update the SQL database.
                    getStorageObjectOpUtil().insertJsonStorageObjects(storageObjectData.getIds(),
                        storageObjectData.getJsonStrings());
                    setData(902, storageObjectData.getIds());

                }
            }
            // If filtering left no relations, the snapshot is never taken and kvStoreBackup stays
            // null.
            if (CollectionUtils.isNotEmpty(relationsToBeCreated)){
                // persist the relations between storage objects.
                StorageObjectDataCollection storageObjRelData = getStorageObjectOpUtil().getStorageObjRelationDataForCreation(
                        relationsToBeCreated);

                if (storageObjRelData != null ){

                    KeyValueReadResult objectsBeforeUpdate = getStorageObjectOpUtil().getStorageObjectsInFS(Lists.newArrayList( storageObjRelData.getIds() ));
                    // Every relation id must come back from the snapshot read: with 3 ids and 2
                    // keys returned the task fails before writing any relation data.
                    if (objectsBeforeUpdate == null || objectsBeforeUpdate.getKeys().size() !=
                                                                    storageObjRelData.getIds().size() ){
                        // TODO: Add log for failure
                        throw new StorageObjectException(
                            "Unable to read existing values from key-value store for storage object ids : " +
                            storageObjRelData.getIds().toString());
                    }
                    kvStoreBackup = new KeyValueStoreData(objectsBeforeUpdate.getKeys(), objectsBeforeUpdate.getData(),
                                                                                         objectsBeforeUpdate.getTimestamps());

                    // persist the relation metadata to the key-value store.
                    getStorageObjectOpUtil().persistStorageObjectDataInFS(storageObjRelData.getIds(),
                            storageObjRelData.getJsonStrings(), storageObjRelData.getLastModifiedTimestamps());

                    // persist the relations and record them in the task map for revert
                    getStorageObjectOpUtil().persistStorageObjectRelations(Lists.newArrayList(relationsToBeCreated));
                    // Recorded only after both relation writes return; if the database write
                    // throws, revert still restores the key-value snapshot but deletes no
                    // relations.
                    setData(903, relationsToBeCreated);

                }
            }

            CrashpointManagerImpl.getInstance().debugPoint(
                            "com.pelvemex.oms.job.PersistStorageObjectsAndRelationsTask.DuringTaskExecution");

            if (JUNIT_SET_FAILURE) {
                throw new RuntimeException("JUNIT ERROR ");
            }

            // Runs only after every write succeeded; the status update and the 915 copy into the
            // result map precede the OK outcome, so a throw from either still ends in
            // FINISHED_FAILED.
            getWorkflowContext().updateStatusForTask(this, "persisted storage objects and relations in db");

            // Copy from parent map entry
            context.getResultMap().put(915, getData(915) );

            outcome = TaskOutcome.FINISHED_OK;
        } catch (Throwable t) {
            // Writes made before the throw are not undone here; the entries under 921, 902 and 903
            // and kvStoreBackup record what revert has to remove.
            logger.debug("PersistStorageObjectsAndRelationTask.execute failed with exception: " + Log.backtrace(t));
            TaskError te = new TaskError(
                            -1,  // TODO: Add the right error here
                            Log.Message.WF_STOR_OBJ_CREATION_FAILED.getFormattedMessage(),
                                new Exception(t.getLocalizedMessage(), t)
                            );
            getWorkflowContext().getErrors().add(te);
            outcome = TaskOutcome.FINISHED_FAILED;
        }

    }

    @Override
    public List<TaskError> getErrors() {
        // Errors go to the workflow context's list in execute, not through this method.
        return null;
    }

    /**
     * Undoes in the reverse of execute's order: relations first, then the relation key-value
     * snapshot, then the objects.
     */
    @Override
    public void revert() throws Exception {
        // Read persisted relations.
        Set<StorageObjectRelation> relationsToBeDeleted = getData(903);

        if (CollectionUtils.isNotEmpty(relationsToBeDeleted)) { // This deletion should not be logical.
            getStorageObjectOpUtil()
                .deleteStorageObjectRelations(Lists.newArrayList(relationsToBeDeleted), true);

        }

        // Restore the original storage object metadata
        if(kvStoreBackup != null)
            getStorageObjectOpUtil().restoreStorageObjectsInFS(kvStoreBackup);

        // Read persisted objects.
        Collection<String> objectIdsToBeDeleted = getData(902);
        // Database deletes cover only ids under 902, that is, objects whose SQL insert completed.
        if (CollectionUtils.isNotEmpty(objectIdsToBeDeleted)){
            for(String objectId : objectIdsToBeDeleted)
                getStorageObjectOpUtil().deleteStorageObjectsPermanently(objectId);
        }
        Collection<String> objectsToBeDeleted = getData(921);

        if (CollectionUtils.isNotEmpty(objectsToBeDeleted))
        {

            // Asks which recorded ids still exist in the key-value store and deletes only those,
            // so ids already gone are not passed to the delete.
            List<String> objectIds = getStorageObjectOpUtil().getStorageObjectIdsInFS(Lists.newArrayList(objectsToBeDeleted));
            if(CollectionUtils.isNotEmpty(objectIds))
                getStorageObjectOpUtil().deleteStorageObjectsInFS(objectIds);
        }
        getWorkflowContext().updateStatusForTask(this, "cleanup finishes");
    }

    /**
     * Getter method for {@link StorageObjectOperationsUtil} required for unit testing purposes.
     */
    protected  StorageObjectOperationsUtil getStorageObjectOpUtil() {
        return StorageObjectOperationsUtil.getInstance();
    }
}
