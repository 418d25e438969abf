/*
 * Builds in-memory clones of a stored object and its whole descendant hierarchy, one full copy per
 * requested destination folder, and queues follow-up tasks that copy the data from a snapshot and
 * persist the copies. execute checks its inputs and requires exactly one snapshot id, then expands
 * the hierarchy. For each destination it clones every object, remaps every relation onto the new
 * ids, and sets file paths under that destination. It then writes the per-clone directories, clone
 * objects and clone relations back into the task data map and inserts the new tasks right after
 * this one. revert puts the original destination list back, because execute overwrites it.
 */
package com.pelvemex.oms.job;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.oms.StorageObjectOperationsUtil;
import com.pelvemex.oms.exception.StorageObjectException;
import com.pelvemex.oms.job.snapshot.SnapshotCreationResult;
import com.pelvemex.oms.job.snapshot.StorageObjectSnapshotId;
import com.pelvemex.tso.FileStorageObject;
import com.pelvemex.tso.StorageObject;
import com.pelvemex.tso.StorageObjectRelation;
import com.pelvemex.util.Log;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.InvalidAttributesException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * PrepareToCloneStorageObjectTask: Takes in storage object to clone, finds children, and adds CloneFromSnapshotTask and
 * PersistStorageObjectsAndRelationsTask to the current flow.
 */
@XStreamAlias("PrepareToCloneStorageObjectTask")
public class PrepareToCloneStorageObjectTask extends TaskImpl {
    private static Logger logger = Logger.getLogger("oms.task");

    /**
     * Id of the object whose hierarchy is cloned; when null or empty, execute takes it from data
     * key 1061.
     */
    private String baseObjectId = null;

    //Saving the destination paths provided in the task input data map in a variable so that it can be reused
    //in a case of clone failure and retry
    private List<String> destinationPathsFromInput = Lists.newArrayList();

    public PrepareToCloneStorageObjectTask(String objId) {
        this();
        this.baseObjectId = objId;
    }

    /**
     * Leaves baseObjectId null, so execute must find the id under data key 1061.
     */
    public PrepareToCloneStorageObjectTask() {
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void execute() {
        context.updateStatusForTask(this, "starts");

        // Unchecked casts: the values are read from the shared task data map and are assumed to
        // have these types.
        List<String> destinationPaths = (List<String>) getData(1050);
        Boolean appendObjIdInDstPath = (Boolean) getData(1060);
        // An id given to the constructor takes precedence over the one in the data map.
        if (StringUtils.isEmpty(this.baseObjectId)) {
            this.baseObjectId = (String) getData(1061);
        }

        Set<StorageObject> objectsToBeCloned = Sets.newLinkedHashSet();
        Set<StorageObjectRelation> relationsToBeCloned = Sets.newLinkedHashSet();
        // A missing flag counts as false, so the destination folders are used unchanged.
        appendObjIdInDstPath = (appendObjIdInDstPath == null) ? false : appendObjIdInDstPath.booleanValue();
        try {
            if (StringUtils.isEmpty(baseObjectId)) {
                throw new IllegalArgumentException("Base object Id must be specified for the clone operation.");
            }
            StorageObject specifiedObj = getStorageObjectOpUtil().lookupStorageObject(baseObjectId);
            if (specifiedObj == null) {
                throw new IllegalArgumentException("No StorageObject found by the specified Id: " + this.baseObjectId
                        + " for the clone operation.");
            }
            if (CollectionUtils.isEmpty(destinationPaths)) {
                throw new IllegalArgumentException(
                        "At least one destination path must be specified to create at least one clone of the storageObject "
                                + specifiedObj.getId() + " ( " + specifiedObj.getName() + " )");
            }

            // Runs before any cloning, so a missing or ambiguous snapshot fails the task before
            // any objects are built.
            checkForSnapshotIdFromInputs();

            // Preserving the destination paths provided in the input since it can take on different values when
            // appendObjIdInDstPath is enabled and the path is going to be reverted in getting reattempted.
            destinationPathsFromInput = Lists.newArrayList(destinationPaths);

            // Get an exhaustive list of all storageObjects and storageObjectRelationships (recursive)
            getStorageObjectOpUtil().expandStorageObjectHierarchy(specifiedObj, objectsToBeCloned, relationsToBeCloned);

            // Preparing clone of all objects and relations
            List<String> destDirectoriesForClone = Lists.newArrayList();
            // Collects the clones made for every destination, keyed by new id; both persistence
            // and relation wiring look clones up here.
            Map<String, StorageObject> idToObjMap = Maps.newHashMap();
            Set<StorageObjectRelation> cloneRelations = Sets.newHashSet();

            context.updateStatusForTask(this, "prepare clone objects and relations");
            // Holds one root-clone id per destination; it is reported under result key 1064.
            Set<String> cloneObjectIds = Sets.newHashSet(); // ids of specifiedObjClone
            for (String destinationFolder : destinationPaths) {
                // A fresh map is made for each destination, so relations only ever link clones
                // made for the same destination.
                Map<String, String> originalToCloneObjIds = Maps.newHashMap();

                // Preparing the clone of the specified object
                StorageObject specifiedObjClone = cloneStorageObject(specifiedObj);
                originalToCloneObjIds.put(specifiedObj.getId(), specifiedObjClone.getId());
                idToObjMap.put(specifiedObjClone.getId(), specifiedObjClone);
                // The root clone is registered before the empty-path check below, so that check
                // never leaves idToObjMap empty.
                cloneObjectIds.add(specifiedObjClone.getId());

                // A null entry here would throw NullPointerException instead; the Throwable catch
                // turns that into a failed outcome as well.
                if (destinationFolder.isEmpty()) {
                    throw new InvalidAttributesException("Invalid destination path: " + destinationFolder
                            + " specified for cloning the storageObject " + specifiedObj.getId() + " ( "
                            + specifiedObj.getName() + " )");
                }

                // With "/dst/" and clone id "c1" the folder becomes "/dst/c1/". When the flag is
                // off, the given folder is kept as the clone directory.
                if (appendObjIdInDstPath) {
                    destinationFolder = destinationFolder + specifiedObjClone.getId() + "/";
                    logger.debug("Destination path for the clone operation: " + destinationFolder);
                }
                // One directory is recorded per destination, in input order; this list later
                // replaces the paths under key 1050.
                destDirectoriesForClone.add(destinationFolder);
                // only if the root node is a file, it will be cloned to the destination path specified in the request
                if (specifiedObj.isPhysicalStorageObject()) {
                    setCloneFileObjectPath(destinationFolder, specifiedObj.getPhysicalObject(), specifiedObjClone);
                }

                // cloning the objects
                for (StorageObject obj : objectsToBeCloned) {
                    // The expanded set can include the root, which was already cloned above;
                    // skipping it avoids a second clone for each destination.
                    if (obj.equals(specifiedObj)) {
                        continue;
                    }
                    StorageObject clonedStorageObject = cloneStorageObject(obj);
                    originalToCloneObjIds.put(obj.getId(), clonedStorageObject.getId());
                    idToObjMap.put(clonedStorageObject.getId(), clonedStorageObject);

                    FileStorageObject baseFileObj = obj.getPhysicalObject();
                    if (baseFileObj != null) {
                        setCloneFileObjectPath(destinationFolder, baseFileObj, clonedStorageObject);
                    }
                }

                // cloning the relations
                for (StorageObjectRelation relation : relationsToBeCloned) {
                    // Both ends of each relation must have been cloned for this destination; a
                    // missing end means the expanded hierarchy and relation set disagree.
                    String srcId = originalToCloneObjIds.get(relation.getSourceObjId());
                    String dstId = originalToCloneObjIds.get(relation.getDestinationObjId());

                    assert !StringUtils.isEmpty(srcId) : "Incorrect mapping between original and clone object Ids. Original: "
                            + relation.getSourceObjId();
                    assert !StringUtils.isEmpty(dstId) : "Incorrect mapping between original and clone object Ids. Original: "
                            + relation.getDestinationObjId();

                    // The asserts above only run when assertions are enabled; this check applies
                    // in every run.
                    if (StringUtils.isEmpty(srcId) || StringUtils.isEmpty(dstId)) {
                        throw new StorageObjectException(
                                "Unexpected error. The mapping between original and clone object Ids is not correct. "
                                        + originalToCloneObjIds.toString());
                    }
                    StorageObjectRelation cloneRelation = cloneStorageObjectRelation(relation, srcId, dstId);

                    StorageObject srcObject = idToObjMap.get(srcId);
                    StorageObject child = idToObjMap.get(dstId);
                    // Wires the clone relation into the in-memory clone tree, and the relation is
                    // also collected for persistence.
                    srcObject.addChild(child, cloneRelation);
                    cloneRelations.add(cloneRelation);
                }
                logger.debug("Cloned object (from base object " + baseObjectId + ") is: "
                        + specifiedObjClone.toString());
            }

            // Replacing the destination path list with the per-clone directories
            setData(1050, destDirectoriesForClone);

            // Task identifiers already listed under key 917 are not inserted again.
            Set<String> newlyAddedTasks = (Set<String>) getData(917);
            if (newlyAddedTasks == null) {
                newlyAddedTasks = Sets.newHashSet();
            }
            Map<String, Task> newTasks = Maps.newLinkedHashMap();
            // keySet() is a live view of newTasks, so the identifiers added below appear under key
            // 917 without a second setData.
            setData(917, newTasks.keySet());

            StringBuilder newTasksProgressMessage = new StringBuilder();

            // Always true here: destinationPaths is non-empty and each pass registers a root clone
            // before anything can throw.
            if (!idToObjMap.isEmpty()) {
                // Cloning the blocks from snapshot
                String taskIdentifier = CloneFromSnapshotTask.class.getSimpleName() + "-cloneFromSnapshot-"
                        + this.baseObjectId + "INPUT";
                if (!newlyAddedTasks.contains(taskIdentifier)) {
                    Task newTask = new CloneFromSnapshotTask();
                    if (!newTasksProgressMessage.toString().isEmpty()) {
                        newTasksProgressMessage.append(", ");
                    }
                    newTasksProgressMessage.append(newTask.getName());
                    newTasks.put(taskIdentifier, newTask);
                }

                // Save objects in the clone to db
                taskIdentifier = PersistStorageObjectsAndRelationsTask.class.getSimpleName()
                        + "-persistCloneObjsAndRels-" + this.baseObjectId + "INPUT";
                if (!newlyAddedTasks.contains(taskIdentifier)) {
                    Task newTask = new PersistStorageObjectsAndRelationsTask();
                    if (!newTasksProgressMessage.toString().isEmpty()) {
                        newTasksProgressMessage.append(", ");
                    }
                    newTasksProgressMessage.append(newTask.getName());
                    newTasks.put(taskIdentifier, newTask);

                    // setup objects and relations to be created for the new task
                    Set<StorageObject> cloneObjects = Sets.newHashSet(idToObjMap.values());
                    // Clone objects and relations are only published when the persist task is
                    // newly added, so a skipped persist task leaves keys 900 and 901 unchanged.
                    setData(900, cloneObjects);
                    setData(901, cloneRelations);
                }
            }

            if (!newTasks.isEmpty()) {
                // Insert the new tasks in the task-chain
                TransitionSpec currentTaskSpec = context.getCurrentSpec();
                // The LinkedHashMap keeps insertion order, so the snapshot clone task is inserted
                // ahead of the persist task.
                currentTaskSpec.insertNextTransition(Lists.newArrayList(newTasks.values()));
                context.updateStatusForTask(this, "Adding new tasks: " + newTasksProgressMessage.toString());
            }

            // Managing the result map
            context.getResultMap().put(1064, cloneObjectIds);
            outcome = TaskOutcome.FINISHED_OK;
        } catch (Throwable t) {
            logger.debug("PrepareToCloneStorageObjectTask.execute failed with exception: " + Log.backtrace(t));
            TaskError te = new TaskError(-1, Log.Message.WF_STOR_OBJ_CLONE_FAILED.getFormattedMessage(baseObjectId,
                    t.getLocalizedMessage()), new Exception(t.getLocalizedMessage(), t));
            getWorkflowContext().getErrors().add(te);
            outcome = TaskOutcome.FINISHED_FAILED;
        }
    }

    /**
     * Places a clone file under the destination by joining the folder and the original relative
     * path with exactly one separator. It strips one leading and one trailing separator from the
     * relative path, and one trailing separator from the folder. Example with "/" as separator:
     * folder "/dst/c1/" and relative path "/a/b.txt/" become "/dst/c1" and "a/b.txt", giving
     * "/dst/c1/a/b.txt". A folder "/dst" without a trailing slash gives the same "/dst/a/b.txt"
     * form.
     */
    private void setCloneFileObjectPath(String destinationFolder, FileStorageObject baseFileObj,
            StorageObject cloneStorageObject) throws InvalidAttributesException, StorageObjectException {
        FileStorageObject cloneFileObj = cloneStorageObject.getPhysicalObject();

        // cloneStorageObject builds a FileStorageObject whenever the original has a physical
        // object, so callers pass only such clones. The else branch covers runs with assertions
        // disabled.
        assert (cloneFileObj != null) : "clone of the file storage object should be a physical object";
        if (cloneFileObj != null) {
            String relativeFilePath = baseFileObj.getRelativePath();
            if (relativeFilePath.startsWith(File.separator)) {
                relativeFilePath = relativeFilePath.substring(1);
            }
            if (relativeFilePath.endsWith(File.separator)) {
                relativeFilePath = relativeFilePath.substring(0, relativeFilePath.length() - 1);
            }

            if (destinationFolder.endsWith(File.separator)) {
                destinationFolder = destinationFolder.substring(0, destinationFolder.length() - 1);
            }
            cloneFileObj.setPath(destinationFolder + File.separator + relativeFilePath);
        } else {
            throw new StorageObjectException("Clone of the File Storage Object should be a physical object");
        }
    }

    @Override
    public void revert() throws Exception {
        assert (this.destinationPathsFromInput != null) : "destinationPathsFromInput map should be initialized.";
        if (this.destinationPathsFromInput != null) {
            setData(1050, destinationPathsFromInput);
        }
    }

    @Override
    public List<TaskError> getErrors() {
        // Failures are reported through the workflow context's error list in execute, not through
        // this method.
        return null;
    }

    /**
     * File-backed originals become new FileStorageObjects that copy the directory flag, container
     * path, relative path, existence flag and size. The path is set later per destination. Other
     * objects become new StorageObjects of the same type. TTL, state and metadata properties are
     * applied to both kinds. Each call produces an object with its own new id.
     */
    private StorageObject cloneStorageObject(StorageObject original) {
        StorageObject cloneObj = null;
        FileStorageObject originalFileObj = original.getPhysicalObject();
        if (originalFileObj != null) {
            cloneObj = new FileStorageObject(original.getName(), originalFileObj.isDirectory(), null)
                    .withContainerPath(originalFileObj.getContainerPath())
                    .withRelativePath(originalFileObj.getRelativePath())
                    .withExistsInFs(originalFileObj.isExistsInFs()).withSize(originalFileObj.getSizeInBytes());
        } else {
            cloneObj = new StorageObject(original.getType());
            // Only a real name that differs from the id gets the suffix. For example, name
            // "reports" with new clone id "x9" becomes "reports-clone-x9". A name that just
            // repeats the id is not carried over.
            if (!StringUtils.isEmpty(original.getName()) && !original.getId().equals(original.getName())) {
                // Name will not automatically change. Doing it manually as
                // object's clone will have new id
                cloneObj.setName(original.getName() + "-clone-" + cloneObj.getId());
            }
        }
        cloneObj.setTimeToLiveInMs(original.getTimeToLiveInMs());
        cloneObj.setState(original.getState());
        cloneObj.addMetadataProperties(original.getMetadataProperties());
        return cloneObj;
    }

    private StorageObjectRelation cloneStorageObjectRelation(StorageObjectRelation original, String newSrcId,
            String newDestId) {
        // The relation points at the clone ids; its state and relationship properties come from
        // the original.
        StorageObjectRelation cloneRelation = new StorageObjectRelation(newSrcId, newDestId, null);
        cloneRelation.setState(original.getState());
        cloneRelation.addRelationshipProperties(original.getRelationshipProperties());
        return cloneRelation;
    }

    // Enforcing that there should be only one snapshot id
    private void checkForSnapshotIdFromInputs() throws InvalidAttributesException {
        // Check data map
        StorageObjectSnapshotId snapshotId = (StorageObjectSnapshotId) getData(1052);
        if (snapshotId == null) {
            // fetch snapshot ids from the snapshot creation result
            List<SnapshotCreationResult> snapshotResult = (List<SnapshotCreationResult>) getData(1003);
            if (CollectionUtils.isEmpty(snapshotResult)) {
                throw new InvalidAttributesException(
                        "Snapshot Id is missing. PrepareToCloneStorageObjectTask.finished_failed");
            }
            if (snapshotResult.size() > 1) {
                throw new InvalidAttributesException("Cannot proceed with clone operation from baseObject "
                        + this.baseObjectId + ", since more than one snapshots have been provided.");
            }
            snapshotId = snapshotResult.get(0).getSnapshotId();
            if (snapshotId == null) {
                throw new InvalidAttributesException(
                        "Snapshot Id is missing. PrepareToCloneStorageObjectTask.finished_failed");
            }
        }
        setData(1052, snapshotId);
    }

    /**
     * Protected so a subclass can supply another operations helper.
     */
    protected StorageObjectOperationsUtil getStorageObjectOpUtil() {
        return StorageObjectOperationsUtil.getInstance();
    }
}
