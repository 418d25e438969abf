/*
 * Creates, updates, deletes and queries storage objects, either right away through the
 * StorageObjectOperationsUtil helper or by packing the work into a one-task-per-object
 * WorkflowSpec that the JobService runs. The direct methods look the object up in ORS, change the
 * file system where needed and then persist objects and relations. The workflow methods build
 * target ids and a data map, then go through readyCheck, prepareToSubmitWorkflow (validation, busy
 * threshold, persist) and then execAndReturn or execAndWait. execAndWait runs the workflow on a
 * private thread and waits for its WF_RESULT event, the timeout or an interrupt. The query and
 * status methods first check that the KV store sync has finished, and where they use readyCheck,
 * that the job service is ready.
 */
package com.pelvemex.oms;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.ha.SyncDataWithKVStore;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.job.JobService;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.runtime.WorkflowResult;
import com.pelvemex.oms.exception.InvalidWorkflowSpecException;
import com.pelvemex.oms.exception.InvocationTaskException;
import com.pelvemex.oms.exception.JobServiceBusyException;
import com.pelvemex.oms.exception.NotReadyException;
import com.pelvemex.oms.exception.StorageObjectException;
import com.pelvemex.oms.exception.WorkflowConflictException;
import com.pelvemex.oms.exception.WorkflowInterruptedException;
import com.pelvemex.oms.exception.WorkflowRuntimeException;
import com.pelvemex.oms.exception.WorkflowTimeoutException;
import com.pelvemex.oms.job.DeleteStorageObjectsAndRelationsTask;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.oms.job.PrepareToCreateStorageObjectTask;
import com.pelvemex.oms.job.PrepareToUpdateStorageObjectTask;
import com.pelvemex.oms.job.StdWorkflow;
import com.pelvemex.oms.job.StdWorkflowEventListener;
import com.pelvemex.oms.job.StdWorkflowFactory;
import com.pelvemex.oms.job.Task;
import com.pelvemex.oms.job.TaskError;
import com.pelvemex.oms.job.TransitionSpec;
import com.pelvemex.oms.job.WorkflowPostExecution;
import com.pelvemex.oms.job.WorkflowSpec;
import com.pelvemex.oms.job.WorkflowStatus;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.tso.FileStorageObject;
import com.pelvemex.tso.StorageObject;
import com.pelvemex.tso.StorageObjectRelation;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PhaseTimer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class StorageObjectManagerImpl implements StorageObjectManager {

    protected static final Logger logger = Logger.getLogger("oms");

    /**
     * Helper behind every repository and file-system call. Lookups read this field directly, while
     * writes and hierarchy expansion go through getStorageObjectOpUtil, so a subclass that
     * overrides that getter changes only the write and expansion path, not the lookups.
     */
    protected StorageObjectOperationsUtil storageObjectOp;

    /**
     * Read once when the class loads. prepareToSubmitWorkflow rejects a submission only when the
     * used-entry count is strictly greater than this value, so with the default of 750 a count of
     * 750 is still accepted and 751 is rejected.
     */
    protected static final int WORKFLOW_BUSY_REJECTION_THRESHOLD = Constants
            .getAsInt("pelvemex.workflow.std.busy.rejection.threshold", 750);

    public StorageObjectManagerImpl() {
        // The production path uses the shared helper instance.
        storageObjectOp = StorageObjectOperationsUtil.getInstance();
    }

    StorageObjectManagerImpl(StorageObjectOperationsUtil op) {
        // Package-private so tests can inject their own helper.
        storageObjectOp = op;
    }

    @Override
    public WorkflowStatus createAsync(StorageObject obj, String tag)
            throws StorageObjectException, NotReadyException,
            JobServiceBusyException {
        WorkflowStatus wfs = null;
        try {
            // Delegates with runSynchronously false and timeout -1. The async path never waits, so
            // the timeout catch only logs, and in that case the method returns null instead of a
            // status.
            wfs = createAsync(obj, false, tag, -1);
        } catch (WorkflowTimeoutException te) {
            logger.error("createAsync: asynchronous call gets WorkflowTimeoutException");
        }
        return wfs;
    }

    @Override
    public WorkflowStatus createAsync(StorageObject obj,
            boolean runSynchronously, String tag, long timeout)
            throws StorageObjectException, NotReadyException,
            WorkflowTimeoutException, JobServiceBusyException {
        // The check sits before the try on purpose: an IllegalArgumentException thrown inside the
        // try would be caught by the generic catch and wrapped into StorageObjectException.
        if (obj == null) {
            throw new IllegalArgumentException(
                    "Invalid argument: StorageObject parameter cannot be null");
        }

        try {
            List<Task> tasks = new ArrayList<Task>();
            Map<Integer, Object> dataMap = new HashMap<Integer, Object>();

            // the ids of the object and of all objects in its hierarchy are
            // the target ids of this workflow
            List<String> targetIds = Lists.newArrayList();
            expandOneTsoId(obj, targetIds);

            // The create workflow carries exactly one task, which is given the whole object rather
            // than the expanded list.
            tasks.add(new PrepareToCreateStorageObjectTask(obj));

            TransitionSpec tSpec = TransitionSpec.build(tasks);

            // The list is left empty, so validateWorkflowSpec's reserved-key check has nothing to
            // reject.
            List<Integer> customDataMapKeys = new ArrayList<Integer>();
            WorkflowSpec wSpec = new WorkflowSpec(dataMap, customDataMapKeys,
                    tSpec, targetIds, JobType.CREATE_STORAGE_OBJECT, tag);

            logger.debug("Submitting workflow to create storage object "
                    + obj.getName() + " ( " + obj.getId() + " ) ");

            // The synchronous path blocks for up to timeout milliseconds in execAndWait; the
            // asynchronous path returns a QUEUED status at once.
            if (runSynchronously) {
                return submitWorkflow(wSpec, timeout);
            } else {
                return submitAsyncWorkflow(wSpec);
            }

        } catch (WorkflowTimeoutException e) {
            // WorkflowTimeoutException and NotReadyException are rethrown unchanged so callers can
            // tell them apart. Any other Exception, including the busy and invalid-spec exceptions
            // raised during submission, is wrapped in StorageObjectException by the last catch.
            logger.debug(Log.backtrace(e));
            throw e;
        } catch (NotReadyException e) {
            logger.debug(Log.backtrace(e));
            throw e;
        } catch (Exception e) {
            logger.debug(Log.backtrace(e));

            throw new StorageObjectException("Cannot create storage object "
                    + obj.getName() + " ( " + obj.getId() + " )", e);
        }
    }

    @Override
    public String create(StorageObject obj) throws StorageObjectException {
        // Each nextPhase call marks a timed step. The finally block calls done on every path,
        // including the exception paths.
        PhaseTimer timer = new PhaseTimer(logger, "CreateStorageObject");
        // Check for the validity of the inputs
        if (obj == null) {
            throw new IllegalArgumentException("Invalid argument: StorageObject parameter cannot be null");
        }

        timer.nextPhase("check for valid id parameter in storage object");
        if (StringUtils.isBlank(obj.getId())) {
            throw new IllegalArgumentException("Invalid argument: objId of the StorageObject cannot be blank");
        }

        try {
            // Check if the object already exists in the logical mapping
            timer.nextPhase("check if object already exists in ORS");
            // Only the root id must be new. Descendants that already exist are tolerated below and
            // skipped when persisting.
            StorageObject existingObj = storageObjectOp.lookupStorageObject(obj.getId());
            if (existingObj != null) {
                throw new StorageObjectException("A StorageObject ( name = "
                                + existingObj.getName() + ", type = " + existingObj.getType() +
                        " ) already exists with ID = " + obj.getId());
            }

            // Expand out the object hierarchy into a list of storage objects
            Set<StorageObject> objectsToBeCreated = Sets.newLinkedHashSet();
            // Linked hash sets keep the order in which expandStorageObjectHierarchy adds entries,
            // so persistence follows that order and duplicates are dropped.
            Set<StorageObjectRelation> relationsToBeCreated = Sets.newLinkedHashSet();
            timer.nextPhase("expand storage object hierarchy into new objects and relationships");
            getStorageObjectOpUtil().expandStorageObjectHierarchy(obj, objectsToBeCreated, relationsToBeCreated);

            timer.nextPhase("create files and directories in FS");
            // iterate through the list of objects and collect the physical
            // objects and the objects already present in ORS
            List<StorageObject> physicalObjects = Lists.newArrayList();
            Set<StorageObject> existingObjects = Sets.newHashSet();
            // Each expanded object costs one lookup. Physical objects go into the file-system list
            // even when they already exist in ORS, because existingObjects is removed from
            // objectsToBeCreated only after the file-system step.
            for (StorageObject createObj : objectsToBeCreated) {
                if (createObj.isPhysicalStorageObject()) {
                    physicalObjects.add(createObj);
                    logger.debug("FileStorageObject:  " + createObj.getName() + " ( " + createObj.getId() + " ), "
                            + "isDirectory = " + ((FileStorageObject)createObj).isDirectory()
                            + ", filePath = " + ((FileStorageObject)createObj).getPath());
                } else {
                    logger.debug("StorageObject:  " + createObj.getName() + " ( " + createObj.getId() + " )");
                }

                //check if the object is already present in ORS.  If present, add it to a list
                if (storageObjectOp.lookupStorageObject(createObj.getId()) != null) {
                    existingObjects.add(createObj);
                }
            }

            // Create the files and directories in the file system
            try {
                // File-system creation runs before any repository write, so a failure here throws
                // before anything of this hierarchy is persisted.
                getStorageObjectOpUtil().createPhysicalObjectsInFileSystem(physicalObjects);
            } catch (Exception e) {
                logger.error(Log.backtrace(e));
                throw new StorageObjectException("Unable to create the files and directories in the filesystem. ", e);
            }

            // Persist all the storage objects in the repository
            timer.nextPhase("persist all the storage objects in the repository");

            //remove any objects found in DB before persisting them to ORS
            objectsToBeCreated.removeAll(existingObjects);

            // Only the objects not yet stored are persisted, but every relation is. For example,
            // with a new root R and children A (already stored) and B (new), objects R and B are
            // written and both relations R-A and R-B are persisted.
            getStorageObjectOpUtil().createStorageObjects(Lists.newArrayList(objectsToBeCreated));
            getStorageObjectOpUtil().persistStorageObjectRelations(Lists.newArrayList(relationsToBeCreated));
            // Returns the caller's own id; no id is generated here.
            return obj.getId();
        } finally {
            timer.done();
        }
    }

    @Override
    public void update(StorageObject obj) throws StorageObjectException {
        // The timer is closed in the finally block whether the update succeeds or throws.
        PhaseTimer timer = new PhaseTimer(logger, "UpdateStorageObject");
        // Check for the validity of the inputs
        if (obj == null) {
            throw new IllegalArgumentException("Invalid argument: StorageObject parameter cannot be null");
        }
        if (StringUtils.isBlank(obj.getId())) {
            throw new IllegalArgumentException("Invalid argument: objId of the StorageObject cannot be blank");
        }

        try {
            // Check if an object with this id exists in the ORS
            timer.nextPhase("check if object exists in ORS");
            // An update requires a stored object; unlike create, a missing object is the error
            // case.
            StorageObject existingObj = storageObjectOp.lookupStorageObject(obj.getId());
            if (existingObj == null) {
                throw new StorageObjectException("A StorageObject was not found by ID = " + obj.getId());
            }

            // Resize the file if the file needs to be enlarged
            if (existingObj.isPhysicalStorageObject()) {
                FileStorageObject existingFileObj = (FileStorageObject) existingObj;
                if (!existingFileObj.isDirectory()) {
                    timer.nextPhase("check if file needs to be resized in FS");
                    FileStorageObject newFileObj = (FileStorageObject) obj;
                    if (newFileObj.getSizeInBytes() < existingFileObj.getSizeInBytes()) {
                        throw new StorageObjectException("Cannot modify the StorageObject "+newFileObj.getId()+ " New file size ( " + newFileObj.getSizeInBytes() + " ) should be greater than the original size of the file ( " +
                                existingFileObj.getSizeInBytes() + " ).");
                    } else if (newFileObj.getSizeInBytes() > existingFileObj.getSizeInBytes()) {
                        try {
                            getStorageObjectOpUtil().resizeFileInFS(newFileObj, true);
                        } catch (Exception e) {
                            logger.error(Log.backtrace(e));
                            throw new StorageObjectException("Unable to modify the Storage objects. ", e);
                        }
                    }
                }
            }

            Map<StorageObject, StorageObjectRelation> newChildStorageObjects = Maps.newHashMap();
            Map<StorageObject, StorageObjectRelation> removedChildStorageObjects = Maps.newHashMap();
            timer.nextPhase("compare children of existing storage object with the children of modified storage object");
            // Fills two maps, each keyed by a child object and holding the relation to its parent:
            // children present only in obj, and children present only in the stored object.
            getStorageObjectOpUtil().compareStorageObjectChildren(existingObj, obj, newChildStorageObjects, removedChildStorageObjects);

            // create and persist the new child storage object and its hierarchy
            timer.nextPhase("create and persist the new child storage object and its hierarchy");
            // Each new child goes through the full create, including its hierarchy and file-system
            // step. A child whose id is already stored makes create throw, which ends the update
            // after any resize already done.
            for (StorageObject newObj : newChildStorageObjects.keySet()) {
                create(newObj);
            }

            // persist all the new relations in the ORS
            timer.nextPhase("persist all the new relations in the ORS");
            // New relations are written only after all their child objects have been created.
            getStorageObjectOpUtil().persistStorageObjectRelations(Lists.newArrayList(newChildStorageObjects.values()));

            // delete relations marked for removal
            timer.nextPhase("delete removed storage object relations from ORS.");
            // Removed relations are deleted with the flag false; the child objects themselves are
            // not deleted here.
            getStorageObjectOpUtil().deleteStorageObjectRelations(Lists.newArrayList(removedChildStorageObjects.values()), false);

            // persist the updated storage object
            timer.nextPhase("persist the updated storage object in ORS");
            // The object's own record is rewritten last, after the resize, the child creation and
            // the relation changes have all succeeded.
            getStorageObjectOpUtil().updateStorageObject(obj);
        } finally {
            timer.done();
        }
    }

    @Override
    public void updateStorageObjectsOnly(List<StorageObject> objs) throws StorageObjectException {
        // Check for the validity of the inputs
        if (CollectionUtils.isEmpty(objs)) {
            // An empty or null list is reported as StorageObjectException here, not as
            // IllegalArgumentException as in the single-object methods.
            throw new StorageObjectException("At least one object should have been specified for the update operation");
        }
        // Validation and child copying happen in one pass, so a bad id or a missing object throws
        // before any write, but earlier objects in the list have already had their children
        // replaced.
        for (StorageObject obj : objs) {
            if ( StringUtils.isBlank(obj.getId())) {
                throw new IllegalArgumentException("Invalid argument: objId of the StorageObject cannot be blank");
            }
            // Check if an object with this id exists in the ORS
            StorageObject existingObj = storageObjectOp.lookupStorageObject(obj.getId());
            if (existingObj == null) {
                throw new StorageObjectException("A StorageObject was not found by ID = " + obj.getId());
            }
            // Copying the stored children onto the caller's object means this path never changes
            // child relations; only the objects' own attributes are rewritten.
            obj.setChildren(existingObj.getChildren());
        }
        // All objects are written in one batch call after every id has been checked.
        getStorageObjectOpUtil().updateStorageObjects(objs);
    }

    @Override
    public WorkflowStatus updateAsync(StorageObject obj, String tag)
            throws StorageObjectException, NotReadyException,
            JobServiceBusyException {
        WorkflowStatus wfs = null;
        try {
            // Same pattern as createAsync: an async call cannot time out, so a caught timeout only
            // logs and null is returned.
            wfs = updateAsync(obj, false, tag, -1);
        } catch (WorkflowTimeoutException e) {
            logger.error("updateAsync: asynchronous call gets WorkflowTimeoutException");
        }
        return wfs;
    }

    @Override
    public WorkflowStatus updateAsync(StorageObject obj,
            boolean runSynchronously, String tag, long timeout)
            throws StorageObjectException, NotReadyException,
            WorkflowTimeoutException, JobServiceBusyException {
        if (obj == null) {
            throw new IllegalArgumentException(
                    "Invalid argument: StorageObject parameter cannot be null");
        }
        // Unlike createAsync, the async update also rejects a blank id before submission.
        if (StringUtils.isBlank(obj.getId())) {
            throw new IllegalArgumentException(
                    "Invalid argument: objId of the StorageObject cannot be blank");
        }

        try {
            List<String> targetIds = Lists.newArrayList();
            // The target ids cover the object and its whole expanded hierarchy, the same as in
            // createAsync.
            expandOneTsoId(obj, targetIds);

            List<Task> tasks = new ArrayList<Task>();
            Map<Integer, Object> dataMap = new HashMap<Integer, Object>();

            // Prepare the update of the object in the workflow.
            tasks.add(new PrepareToUpdateStorageObjectTask(obj, false));

            TransitionSpec tSpec = TransitionSpec.build(tasks);

            List<Integer> customDataMapKeys = new ArrayList<Integer>();
            WorkflowSpec wSpec = new WorkflowSpec(dataMap, customDataMapKeys,
                    tSpec, targetIds, JobType.UPDATE_STORAGE_OBJECT, tag);
            logger.debug("Submitting workflow to update storage object "
                    + obj.toString());

            if (runSynchronously) {
                return submitWorkflow(wSpec, timeout);
            } else {
                return submitAsyncWorkflow(wSpec);
            }
        } catch (WorkflowTimeoutException e) {
            logger.debug(Log.backtrace(e));
            throw e;
        } catch (NotReadyException e) {
            logger.debug(Log.backtrace(e));
            throw e;
        } catch (Exception e) {
            logger.debug(Log.backtrace(e));
            // The message includes the cause's localized message as well as the cause itself.
            throw new StorageObjectException("Cannot update storage object "
                    + obj.getName() + " ( " + obj.getId() + " ), "
                    + "Reason: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public WorkflowStatus updateStorageObjectsOnlyAsync(List<StorageObject> objs, String tag)
            throws StorageObjectException, NotReadyException, JobServiceBusyException {
        WorkflowStatus wfs = null;
        try {
            // Delegates asynchronously; the timeout catch only logs, and null is returned in that
            // case.
            wfs = updateStorageObjectsOnlyAsync(objs, false, tag, -1);
        } catch (WorkflowTimeoutException te) {
            logger.error("updateSTorageObjectOnlyAsync: asynchronous call gets WorkflowTimeoutException");
        }
        return wfs;
    }

    @Override
    public WorkflowStatus updateStorageObjectsOnlyAsync(
            List<StorageObject> objs, boolean runSynchronously, String tag,
            long timeout) throws StorageObjectException, NotReadyException,
            WorkflowTimeoutException, JobServiceBusyException {
        // Check for the validity of the inputs
        if (CollectionUtils.isEmpty(objs)) {
            // This check is outside the try, so an empty list surfaces as this exception directly
            // and is not wrapped.
            throw new StorageObjectException("At least one object should have been specified for the update operation");
        }

        List<Task> tasks = new ArrayList<Task>();
        Map<Integer, Object> dataMap = new HashMap<Integer, Object>();
        List<String> objectIds = Lists.newArrayList();

        // Exceptions raised while building the tasks are wrapped like submission failures: a blank
        // id's IllegalArgumentException and a missing object's StorageObjectException both come
        // out as "Cannot update storage objects".
        try {
            // create a PrepareToUpdateStorageObject task for each storage object
            for (StorageObject obj : objs) {
                if ( StringUtils.isBlank(obj.getId())) {
                    throw new IllegalArgumentException("Invalid argument: objId of the StorageObject cannot be blank");
                }
                // Check if an object with this id exists in the ORS
                StorageObject existingObj = getStorageObjectById(obj.getId());
                if (existingObj == null) {
                    throw new StorageObjectException("A StorageObject was not found by ID = " + obj.getId());
                }
                // One task is created per object, in list order. The target ids are only the
                // listed ids, with no hierarchy expansion, unlike updateAsync.
                tasks.add(new PrepareToUpdateStorageObjectTask(obj, true));
                objectIds.add(obj.getId());
            }

            TransitionSpec tSpec = TransitionSpec.build(tasks);

            List<Integer> customDataMapKeys = new ArrayList<Integer>();
            WorkflowSpec wSpec = new WorkflowSpec(dataMap, customDataMapKeys,
                    tSpec, objectIds, JobType.UPDATE_STORAGE_OBJECT, tag);
            logger.debug("Submitting workflow to update storage objects "
                    + objectIds);

            if (runSynchronously) {
                return submitWorkflow(wSpec, timeout);
            } else {
                return submitAsyncWorkflow(wSpec);
            }
        } catch (WorkflowTimeoutException e) {
            logger.debug(Log.backtrace(e));
            throw e;
        } catch (NotReadyException e) {
            logger.debug(Log.backtrace(e));
            throw e;
        } catch (Exception e) {
            logger.debug(Log.backtrace(e));
            throw new StorageObjectException("Cannot update storage objects. "
                    + "Reason: " + e.getLocalizedMessage(), e);
        }
    }


    @Override
    public void delete(String objId) throws StorageObjectException {
        // This is a soft delete: the object keeps its record and its relations, and nothing is
        // removed from the file system here.
        PhaseTimer timer = new PhaseTimer(logger, "deleteStorageObject");
        if (StringUtils.isBlank(objId)) {
            throw new IllegalArgumentException("Invalid argument: objId of the StorageObject cannot be blank");
        }
        try {
            // Find the storage object
            timer.nextPhase("check for valid storage object");
            // Unknown ids are an error rather than a no-op.
            StorageObject existingObj = storageObjectOp.lookupStorageObject(objId);
            if (existingObj == null) {
                throw new StorageObjectException("StorageObject not found with ID = " + objId);
            }

            // set the storage object deleted state and update in repository
            timer.nextPhase("set the storage object deleted state and update in repository");
            // A time-to-live of zero is the only change written to the record.
            existingObj.setTimeToLiveInMs(0L);
            getStorageObjectOpUtil().updateStorageObject(existingObj);
        } finally {
            timer.done();
        }
    }

    @Override
    public WorkflowStatus deleteAsync(List<String> objIds, String tag)
            throws StorageObjectException, NotReadyException,
            JobServiceBusyException {
        WorkflowStatus wfs = null;
        try {
            // Delegates asynchronously; a caught timeout is only logged and null is returned.
            wfs = deleteAsync(objIds, false, tag, -1);
        } catch (WorkflowTimeoutException te) {
            logger.error("deleteAsync: asynchronous call gets WorkflowTimeoutException");
        }
        return wfs;
    }

    @Override
    public WorkflowStatus deleteAsync(List<String> objIds,
            boolean runSynchronously, String tag, long timeout)
            throws StorageObjectException, NotReadyException,
            WorkflowTimeoutException, JobServiceBusyException {
        // An empty or null id list throws before the try, so it is not wrapped.
        if (CollectionUtils.isEmpty(objIds)) {
            throw new IllegalArgumentException(
                    "Invalid argument: objId of the StorageObject cannot be blank");
        }

        try {
            List<Task> tasks = new ArrayList<Task>();
            // The anonymous post-execution step below captures this same map reference and reads
            // the snapshot key from it after the workflow runs.
            Map<Integer, Object> dataMap = new HashMap<Integer, Object>();
            // data map key of the ids of the storage objects to delete
            dataMap.put(907,
                    Sets.newHashSet(objIds));

            // The task takes no constructor arguments; the ids reach the workflow through the data
            // map entry above and the spec's target ids.
            tasks.add(new DeleteStorageObjectsAndRelationsTask());

            TransitionSpec tSpec = TransitionSpec.build(tasks);

            // Above workflow step deletes the mappings + objects from DB.  Post workflow
            // this step cleans up any snapshots left on the FS
            WorkflowPostExecution postExecuteSnapshotDeletionStep =
                    new WorkflowPostExecution() {
                        @Override
                        public String getDescription() {
                            return "delete snapshots for expired StorageObjects from delete workflow";
                        }
                        @Override
                        public void postExecute() {
                            // Runs after the main workflow step and works only on the snapshot
                            // list found in the captured data map.
                            logger.debug("Executing delete storageObject postExecution steps to delete snapshots on the FS.");
                            try {
                                // data map key of the snapshot ids to delete
                                @SuppressWarnings("unchecked")
                                List<SnapshotGlobalId> snapshotsToBeDeleted = (List<SnapshotGlobalId>) dataMap
                                        .get(924);

                                // A missing or empty snapshot list leaves nothing to do.
                                if (CollectionUtils.isNotEmpty(snapshotsToBeDeleted)) {
                                    // Deletes the snapshots with the flag false and inspects the
                                    // returned codes.
                                    List<SnapshotErrorCode> errorCodes =
                                            getSnapshotInventory()
                                                    .deleteSnapshots(
                                                            snapshotsToBeDeleted,
                                                            false);
                                    // iterate over the list of error codes and log the first real failure.
                                    if (CollectionUtils.isNotEmpty(errorCodes)) {
                                        // NO_ERROR and SNAPSHOT_NOT_FOUND both count as success,
                                        // so snapshots that are already gone do not warn. The
                                        // first other code is logged and the method returns, so
                                        // later codes are never looked at. For example, [NO_ERROR,
                                        // SNAPSHOT_NOT_FOUND, X, Y] logs only X.
                                        for (SnapshotErrorCode error : errorCodes) {
                                            if (SnapshotErrorCode.NO_ERROR == error
                                                    || SnapshotErrorCode.SNAPSHOT_NOT_FOUND == error) {
                                                // no errors
                                                continue;
                                            } else {
                                                // Simply log the message that a snapshot could not be deleted
                                                // There is a periodic service that will scan for leaked snapshots
                                                // outside the workflow.
                                                logger.warn("Could not delete one or more snapshots on the file system as part of the " +
                                                        "delete workflow. Periodic attemtps will be made to delete such snapshots, by " +
                                                        "the StorageObjectDeletionService. "
                                                        + "First failed operation errorCode: "
                                                        + error.toString());
                                                return;
                                            }
                                        } // end for
                                    } // end if()
                                } // end if()
                            } // end try()
                            catch (Throwable t) {
                                // Catching Throwable around the whole body keeps any failure in
                                // snapshot cleanup from leaving postExecute.
                                logger.error("Error while attempting to delete storage object snapshots, as part of " +
                                        "delete workflow. " + t.getLocalizedMessage());
                            }
                        }
                    };

            // The target ids are the raw list, while the data map holds a set. ["a","a","b"] gives
            // three target ids but two ids under the data map key.
            WorkflowSpec wSpec = new WorkflowSpec(dataMap,
                    new ArrayList<Integer>(), tSpec, objIds, JobType.DELETE_STORAGE_OBJECT, tag, postExecuteSnapshotDeletionStep);

            logger.debug("Submitting workflow to delete storage objects "
                    + objIds);

            if (runSynchronously) {
                return submitWorkflow(wSpec, timeout);
            } else {
                return submitAsyncWorkflow(wSpec);
            }
        } catch (WorkflowTimeoutException e) {
            logger.debug(Log.backtrace(e));
            throw e;
        } catch (NotReadyException e) {
            logger.debug(Log.backtrace(e));
            throw e;
        } catch (Exception e) {
            logger.debug(Log.backtrace(e));
            throw new StorageObjectException("Cannot delete storage objects. "
                    + "Reason: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public StorageObject getStorageObjectById(String objId)
            throws StorageObjectException, NotReadyException {
        // The sync check runs before the argument check, so a blank id during sync gets
        // NotReadyException, not IllegalArgumentException.
        if (!SyncDataWithKVStore.getInstance().isSyncComplete()) {
            throw new NotReadyException("SyncDataWithKVStore", "SyncDataWithKVStore is still running. Please try again after some time.");
        }
        if (StringUtils.isBlank(objId)) {
            throw new IllegalArgumentException("Invalid argument: objId cannot be blank");
        }
        // lookup the object
        return storageObjectOp.lookupStorageObject(objId);
    }

    @Override
    public StorageObjectQueryResult getStorageObject(
            StorageObjectFilterSpec filterSpec) throws StorageObjectException, NotReadyException {
        // Here too the readiness check runs before the null check on filterSpec.
        if (!SyncDataWithKVStore.getInstance().isSyncComplete()) {
            throw new NotReadyException("SyncDataWithKVStore", "SyncDataWithKVStore is still running. Please try again after some time.");
        }
        if (filterSpec == null) {
            throw new IllegalArgumentException("Invalid argument: StorageObjectFilterSpec attribute must be specified");
        }

        try {
            // An empty result is only logged and still returned. Any exception from the lookup is
            // wrapped in StorageObjectException.
            StorageObjectQueryResult result = storageObjectOp.lookupStorageObjects(filterSpec);

            if (result.getResults().size() == 0) {
                logger.warn("Specified filter spec produced no matching records for the StorageObjects in the repository");
            }
            return result;
        } catch (Exception e) {
            throw new StorageObjectException("Unable to lookup storage objects by filterSpec.", e);
        }
    }

    @Override
    public List<String> getStorageObjectIds(StorageObjectFilterSpec filterSpec)
            throws StorageObjectException, NotReadyException {
        // Unlike getStorageObject, a null filter is rejected before the sync check.
        if (filterSpec == null) {
            throw new IllegalArgumentException("Invalid argument: StorageObjectFilterSpec attribute must be specified");
        }
        if (!SyncDataWithKVStore.getInstance().isSyncComplete()) {
            throw new NotReadyException("SyncDataWithKVStore", "SyncDataWithKVStore is still running. Please try again after some time.");
        }

        try {
            List<String> results = storageObjectOp.lookupStorageObjectIds(filterSpec);

            // isEmpty also covers a null list, which is then returned to the caller as it is.
            if (CollectionUtils.isEmpty(results)) {
                logger.warn("Specified filter spec produced no matching records for the StorageObjects in the repository");
            }
            return results;
        } catch (Exception e) {
            throw new StorageObjectException("Unable to lookup storage object ids by filterSpec.", e);
        }
    }

    @Override
    public StorageObjectQueryResult getStorageObjectWithChildren(
            StorageObjectFilterSpec filterSpec) throws StorageObjectException,
            NotReadyException {
        // The argument check runs before the sync check, as in getStorageObjectIds.
        if (filterSpec == null) {
            throw new IllegalArgumentException("Invalid argument: StorageObjectFilterSpec attribute must be specified");
        }
        if (!SyncDataWithKVStore.getInstance().isSyncComplete()) {
            throw new NotReadyException("SyncDataWithKVStore", "SyncDataWithKVStore is still running. Please try again after some time.");
        }
        try {
            // Same as getStorageObject, except that the lookup also loads the children; an empty
            // result only warns.
            StorageObjectQueryResult result = storageObjectOp.lookupStorageObjectsWithChildren(filterSpec);
            if (result.getResults().size() == 0) {
                logger.warn("Specified filter spec produced no matching records for the StorageObjects in the repository");
            }
            return result;
        } catch (Exception e) {
            throw new StorageObjectException("Unable to lookup storage objects by filterSpec.", e);
        }
    }

    @Override
    public void reSync(StorageObject obj)
            throws StorageObjectException {
        if (obj == null) {
            throw new IllegalArgumentException("Invalid argument: specified obj cannot be null");
        }

        // Logical objects have nothing on disk, so they return without any lookup or write.
        if (!obj.isPhysicalStorageObject()) {
            logger.debug("resync: nothing to do for logical object " + obj
                    .getName() + " ( " + obj.getId() + " )");
            return;
        }

        FileStorageObject fileObj = obj.getPhysicalObject();
        String path = fileObj.getPath();
        // Acts only when the path is missing. An object whose path exists is left as it is, even
        // if its stored existsInFs flag differs.
        boolean existsInFs = getStorageObjectOpUtil().existsInFs(path);
        if (!existsInFs) {
            ((FileStorageObject) obj).setExistsInFs(existsInFs);
            logger.debug("recreate object " + obj.getName() + " ( " + obj.getId() + " ), in the file system");
            // Recreates the object with an empty set and the flag false. This method does not call
            // readyCheck.
            getStorageObjectOpUtil().createFileSystemStorageObject(obj, Sets.newHashSet(), false);
            // Persists through updateStorageObjectsOnly, which throws if the object is not stored
            // and copies the stored children onto obj before writing.
            updateStorageObjectsOnly(Lists.newArrayList(obj));
        }
    }

    /**
     * Override point for the write and expansion calls; lookups bypass it and use the field.
     */
    protected StorageObjectOperationsUtil getStorageObjectOpUtil() {
        return storageObjectOp;
    }

    protected StorageObjectDeletionService getStorageObjectDeletionService() {
        // Returns the deletion service singleton; protected so subclasses can supply their own.
        return StorageObjectDeletionService.getInstance();
    }

    @VisibleForTesting
    SnapshotInventory getSnapshotInventory() {
        // Package-private and marked for testing so a test can supply the inventory that the
        // delete post-execution step uses.
        return SnapshotInventoryImpl.getInstance();
    }

    protected void validateWorkflowSpec(WorkflowSpec workflowSpec) throws InvalidWorkflowSpecException {
        // A null custom key list is rejected rather than treated as empty.
        if (workflowSpec == null) {
            throw new InvalidWorkflowSpecException("workflowSpec cannot be NULL");
        }
        if (workflowSpec.getTransitionSpec() == null) {
            throw new InvalidWorkflowSpecException("transitionSpec cannot be NULL");
        }
        List<Integer> customKeys = workflowSpec.getCustomDataMapKeys();
        if (customKeys == null) {
                throw new InvalidWorkflowSpecException("customDataMapKeys cannot be NULL");
        }
        // keys up to 5000 are reserved for internal use
        for (Integer key : customKeys) {
            // The boundary is inclusive: key 5000 is rejected and 5001 is accepted.
            if (key <= 5000) {
                throw new InvalidWorkflowSpecException("customDataMapKeys contains keys that are reserved for internal use only");
            }
        }
    }

    protected StdWorkflow prepareToSubmitWorkflow(WorkflowSpec workflowSpec, boolean runSynchronously, long timeout) throws InvalidWorkflowSpecException, NotReadyException, JobServiceBusyException
    {
        // Order matters: an invalid spec or a busy job service throws before any workflow is
        // created or persisted.
        validateWorkflowSpec(workflowSpec);

        int workflowMapUsedEntrySize = JobService.getInstance().getWorkflowMapUsedEntrySize();
        // For example, with the default threshold, 751 used entries reject the submission with
        // JobServiceBusyException.
        if (workflowMapUsedEntrySize > WORKFLOW_BUSY_REJECTION_THRESHOLD) {
            logger.error("Reject workflow submission.  workflowMapUsedEntrySize is: " + workflowMapUsedEntrySize);
            throw new JobServiceBusyException("JobService workflowMap usedEntrySize reached the " + WORKFLOW_BUSY_REJECTION_THRESHOLD + " threshold");
        }

        StdWorkflow wf = StdWorkflowFactory.createWorkflow(workflowSpec, runSynchronously, timeout);
        // The workflow is persisted before it runs, in both the synchronous and the asynchronous
        // path.
        wf.persist();

        return wf;
    }

    public WorkflowStatus submitAsyncWorkflow(WorkflowSpec workflowSpec) throws InvalidWorkflowSpecException, NotReadyException, JobServiceBusyException
    {
        // Readiness is checked before validation, so a not-ready service rejects even a spec that
        // would be invalid.
        readyCheck("submitAsyncWorkflow");

        // Async workflows are created with runSynchronously false and timeout -1.
        StdWorkflow wf = prepareToSubmitWorkflow(workflowSpec, false, -1);
        return execAndReturn(wf);
    }

    public WorkflowStatus submitWorkflow(WorkflowSpec workflowSpec, long timeout)
            throws WorkflowInterruptedException, WorkflowTimeoutException, InvalidWorkflowSpecException, NotReadyException, JobServiceBusyException
    {
        // Same readiness gate as the async path.
        readyCheck("submitWorkflow");

        StdWorkflow wf = prepareToSubmitWorkflow(workflowSpec, true, timeout);

        WorkflowStatus wfStatus = null;
        // A conflict with another active workflow does not throw. It becomes a FAILED status with
        // progress 0 and one TaskError carrying the fixed code -9990 and a formatted message.
        // Timeouts and interruptions still propagate.
        try {
            wfStatus = execAndWait(wf);
        } catch (WorkflowConflictException e) {

            wfStatus = new WorkflowStatus(wf.getId(), JobState.FAILED, 0, wf.getTag(), wf.getJobType());
            String errorMessage = Log.Message.WF_REJECTED_ANOTHER_ACTIVE.getFormattedMessage(wf.getId(), "");
            TaskError taskError = new TaskError(-9990, errorMessage, null);
            List<TaskError> errorList = Lists.newArrayList();
            errorList.add(taskError);
            wfStatus.setErrors(errorList);
        } // end catch()

        return wfStatus;
    }

    @Override
    public WorkflowStatus getWorkflowStatus(String id) throws NotReadyException {
        // Fails with NotReadyException while the job service or KV sync is not ready.
        readyCheck("getWorkflowStatus: " + id);

        // lookup the progress of the workflow by id from the job service.
        JobProgress jp = JobService.getInstance().getJobProgress(id);
        if (jp != null) {
            // Builds the status from jp.clone() rather than from the progress object the job
            // service holds.
            return getWorkflowStatusFromJobProgress(id, jp.clone());
        } else {
            logger.debug("JobProgress returned by JobService.getInstance().getJobProgress is NULL");
            // Unknown workflow ids give null, not an exception.
            return null;
        }
    }

    protected void readyCheck(String callerLogData) throws NotReadyException {
        // Have the job service startup completed before
        long current = System.currentTimeMillis();

        // Two job-service conditions reject the call: the service reports not ready, or the
        // current time is at or before getUnfinishStdWorkflowExecTime. If that time is T, a call
        // at T is rejected and a call at T+1 passes. Only this case is logged.
        if (!JobService.getInstance().isReady()
                || current <= JobService.getInstance().getUnfinishStdWorkflowExecTime()) {
            logger.error(callerLogData + " failed due to JOB SERVICE IS NOT READY");
            throw new NotReadyException("JobService", "The job service is not ready.  Please retry at a later time.");
        }
        // SyncDataWithKVStore must have been completed
        if (!SyncDataWithKVStore.getInstance().isSyncComplete()) {
            // The KV sync check runs after the job-service check and is not logged.
            throw new NotReadyException("SyncDataWithKVStore", "SyncDataWithKVStore is still running. Please try again after some time.");
        }
    }

    /**
     * Adds the id of the object and the ids of all objects in its expanded
     * hierarchy to masterList, skipping ids already in it.
     *
     * @param tso
     *          object
     */
    protected void expandOneTsoId(StorageObject tso,  List<String> masterList) {
        if (tso == null) {
            return;
        }

        // first object id
        masterList.add(tso.getId());

        // then the children object ids
        Set<StorageObject> objectsToBeProcessed = Sets.newHashSet();
        Set<StorageObjectRelation> relationsToBeProcessed = Sets.newHashSet();
        // The expansion fills hash sets, so the order of the child ids added next is unspecified.
        // Ids already present, the root's included, are skipped.
        getStorageObjectOpUtil().expandStorageObjectHierarchy(tso, objectsToBeProcessed, relationsToBeProcessed);
        for (StorageObject obj : objectsToBeProcessed) {
            if (!masterList.contains(obj.getId())) {
                masterList.add(obj.getId());
            }
        }
    }


    protected WorkflowStatus createWorkflowStatus(String id, JobState jobState, String tag, JobType type) {
        // Progress is always 0 here.
        return new WorkflowStatus(id, jobState, 0, tag, type);
    }

    protected WorkflowStatus getWorkflowStatusFromJobProgress(String wfId, JobProgress jp) {
        WorkflowStatus wfs = new WorkflowStatus(wfId, jp.getJobState(), jp.getProgressPercent(), jp.getTag(), jp.getJobType());
        // The retry count is always reported as 0, whatever the job progress holds.
        wfs.setCurrentRetryCount(0);
        wfs.setCurrentTaskName(jp.getTaskName());
        // Errors and results are exposed only once the job has completed; while it is queued or
        // running both stay null, so callers never see partial results.
        if (jp.isCompleted()) {
            wfs.setErrors(jp.getErrors());
            wfs.setResults(jp.getResultMap());
        } else {
            wfs.setErrors(null);
            wfs.setResults(null);
        }
        return wfs;
    }

    protected boolean requestJobCancellation(String jobId) {
        try{
            JobProgress progress = JobService.getInstance().getJobProgress(jobId);
            // A null progress does not block the cancel request; only a completed or
            // cancel-pending job is refused here. A PelvemexException from the job service also
            // yields false.
            if ((progress != null) && ((progress.isCompleted()) || (progress.getJobState() == JobState.CANCEL_PENDING))) {
                return false;
            }
            // The result is whatever cancelJob returns, so it is also the job service that decides
            // when progress is null.
            return JobService.getInstance().cancelJob(jobId);
        }
        catch (PelvemexException e) {
            return false;
        }
    }

    protected WorkflowStatus execAndWait(StdWorkflow wf)
            throws WorkflowTimeoutException, WorkflowInterruptedException, WorkflowConflictException
    {
        WorkflowStatus wfStatus = null;
        // The waiter is passed as the subscription's third argument and is the monitor waited on
        // below. Because each wait ends after spin milliseconds anyway, a missed notify delays the
        // loop by at most one spin.
        Object waiter = new Object();

        // The listener is tied to this workflow's id, so result events of other workflows do not
        // end the wait.
        StdWorkflowEventListener listener = new StdWorkflowEventListener(wf.getId());

        EventSelector selector = new EventSelector();
        selector.select(EventType.WF_RESULT);

        // Subscribing before the workflow thread starts means a result published right after the
        // start is still seen.
        int subscription = EventService.getInstance().subscribe(listener, selector, waiter);

        long timeout = wf.getTimeout();
        // A timeout of zero or less falls back to the configured default, so -1 or 0 from a caller
        // never means "wait forever".
        if (timeout <= 0) {
            timeout = Constants.getStdWorkflowSynchronousTimeoutInMilliSecond();
        }
        long spin = Constants.getStdWorkflowSynchronousSpinInMilliSecond();

        // Each call gets its own single-thread executor. shutdown in the finally block lets the
        // workflow keep running after this method returns, whether it timed out or was
        // interrupted.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // Spawn a new thread to execute this task
            DoWorkflowRunnable myJobRunner = new DoWorkflowRunnable(wf);
            executor.execute(myJobRunner);

            // The deadline is computed after the workflow is handed to the executor.
            long due = System.currentTimeMillis() + timeout;

            // check every spin interval to see if the task is finished or timeout
            synchronized (waiter) {
                // Polls every spin milliseconds. With a timeout of 30000 and a spin of 1000, about
                // thirty waits pass before cancellation is requested; the deadline test uses <, so
                // reaching exactly due already counts as timed out.
                while (!listener.workflowFinished()) {
                    logger.debug("execAndWait: sleep for 1 second. Workflow id = " + wf.getId());
                    waiter.wait(spin);
                    if (listener.workflowFinished()) {
                        logger.debug("execAndWait: Finished synchronous workflow id = " +  wf.getId());
                        break;
                    } else if (System.currentTimeMillis() < due) {
                        continue;
                    } else {
                        // The timeout is thrown only if cancellation is accepted. If it is
                        // refused, the loop breaks and the method returns the current progress,
                        // which may still show the workflow as running.
                        boolean isCancellable = requestJobCancellation(wf.getId());
                        if (isCancellable) {
                            logger.debug("execAndWait: Timeout exception raised.  Workflow id" + wf.getId());
                            throw new WorkflowTimeoutException("Timeout waiting for operation to complete. Request to cancel workflow successful. Workflow id=" + wf.getId());
                        } else {
                            // must have already been cancelled; let the task continue to run
                            break;
                        }
                    }
                }
            }

            if (listener.workflowFinished()) {
                logger.debug("Workflow finished.  Workflow id = " + wf.getId());
                WorkflowResult wr = wf.getResult();
                Throwable err = wr.getError();
                if (err != null) {
                   // An error with a null result is read as a conflict, which submitWorkflow turns
                   // into a FAILED status. An error with a result still produces a normal status
                   // from the progress.
                   if (wr.getResult() == null) { // workflow conflict
                      throw new WorkflowConflictException("Workflow: " + wf.getId() + "conflicts with currently running and queuing workflows");
                    }
                    wfStatus = getWorkflowStatusFromJobProgress(wf.getId(), wf.getProgress());
                } else {
                    wfStatus = getWorkflowStatusFromJobProgress(wf.getId(), wf.getProgress());
                }
            } else {
                // Reached when cancellation was refused, so the status reflects whatever state the
                // workflow has at that moment.
                wfStatus = getWorkflowStatusFromJobProgress(wf.getId(), wf.getProgress());
            }
        } catch (InterruptedException e) {
            // On interruption the workflow is cancelled before the exception is rethrown. If
            // cancelJob itself throws, the caller sees the PelvemexException as the cause instead of
            // the InterruptedException.
            try {
                JobService.getInstance().cancelJob(wf.getId());
            } catch (PelvemexException te) {
                throw new WorkflowInterruptedException("Interrupted exception, and failed to cancel workflow : " + wf.getId(), te);
            }
            throw new WorkflowInterruptedException(e);
        } finally {
            // The subscription is always removed and the executor shut down, on success, timeout
            // and interrupt alike.
            EventService.getInstance().unsubscribe(subscription);
            executor.shutdown();
        }
        return wfStatus;
    }

    protected WorkflowStatus execAndReturn(StdWorkflow wf) {
        // The false flag marks a non-synchronous run, the counterpart of the true passed by
        // DoWorkflowRunnable.
        JobService.getInstance().doWorkflow(wf, System.currentTimeMillis(), false);
        logger.debug("Submitted asynchronous workflow id = " + wf.getId());

        // The QUEUED status with progress 0 is built locally and does not read the workflow's
        // actual state.
        return new WorkflowStatus(wf.getId(),
                JobState.QUEUED, 0, wf.getTag(), wf.getJobType());
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Task getTaskByName(String className) throws InvocationTaskException {
        Task task = null;
        try {
            // Needs a public no-arg constructor on the named class. Each of the three reflective
            // failures is logged with its backtrace and rethrown as InvocationTaskException.
            task = (Task) Class.forName(className).newInstance();
            return task;
        } catch (InstantiationException e) {
            logger.error("getTaskByName failed to instantiate class name: " + className + " Exception: " + Log.backtrace(e));
            throw new InvocationTaskException(e.getMessage(), e.getCause());
        } catch (IllegalAccessException ie) {
            logger.error("getTaskByName failed to instantiate class name: " + className + " Exception: " + Log.backtrace(ie));
            throw new InvocationTaskException(ie.getMessage(), ie.getCause());
        } catch (ClassNotFoundException ce) {
            logger.error("getTaskByName failed to instantiate class name: " + className + " Exception: " + Log.backtrace(ce));
            throw new InvocationTaskException(ce.getMessage(), ce.getCause());
        }
    }

    @Override
    public List<WorkflowStatus> getCurrentWorkflows(JobType type, String tag) throws NotReadyException {
        readyCheck("getCurrentWorkflows for type: " + type + " tag: " + tag);

        // Only QUEUED and RUNNING jobs are returned; completed or cancelled ones never appear.
        List<Workflow> wfList = JobService.getInstance().getJobs(type, JobState.QUEUED, JobState.RUNNING);
        if (wfList == null) {
            logger.debug("getCurrentWorkflows return null");
            // A null from the job service is passed on as null, while no matches give an empty
            // list.
            return null;
        }
        // build a return list of WorkflowStatus
        List<WorkflowStatus> resultList = new ArrayList<WorkflowStatus>();
        for (Workflow wf : wfList) {
            JobProgress jp = wf.getProgress();
            // Every job returned is cast to StdWorkflow, because the tag and id are read from it.
            StdWorkflow stdWorkflow = (StdWorkflow) wf;
            // A null tag means no filtering; otherwise the match must be exact and case-sensitive.
            if ((tag == null) || (tag.equals(stdWorkflow.getTag()))) {
                resultList.add(getWorkflowStatusFromJobProgress(stdWorkflow.getId(), jp));
            }
        }
        logger.debug("getCurrentWorkflows return size:" + resultList.size());
        return resultList;
    }

    @Override
    public List<WorkflowStatus> getCurrentWorkflows(List<JobType> types, FilterConstraint filter) throws StorageObjectException, NotReadyException {
        readyCheck("getCurrentWorkflows");

        List<JobState> states = Lists.newArrayList();
        states.add(JobState.QUEUED);
        states.add(JobState.RUNNING);
        // Same QUEUED and RUNNING states as the tag overload, but for several job types at once.
        List<Workflow> wfList = JobService.getInstance().getJobs(types, states);
        if (wfList == null) {
            logger.debug("getCurrentWorkflows return null");
            return null;
        }
        // build a return list of WorkflowStatus
        List<WorkflowStatus> resultList = new ArrayList<WorkflowStatus>();
        for (Workflow wf : wfList) {
            JobProgress jp = wf.getProgress();
            StdWorkflow stdWorkflow = (StdWorkflow) wf;
            // With no filter, every job is included without any reflection.
            if (filter == null) {
                resultList.add(getWorkflowStatusFromJobProgress(stdWorkflow.getId(), jp));
                continue;
            }

            // evaluate the constraint
            FilterConstraint.ComparisonOperator op = FilterConstraint.ComparisonOperator.EQUALS;
            boolean match = false;
            try {
                // getDeclaredField finds only fields declared on the runtime class of the progress
                // object, not inherited ones. The filter is checked only when a job is evaluated,
                // so a bad field name throws on the first job and goes unnoticed when there are
                // none.
                Field f = jp.getClass().getDeclaredField(filter.getPropertyname());
                f.setAccessible(true);
                // The field must hold a String; any other type ends up in the ClassCastException
                // branch below.
                String myValue = (String) f.get(jp);
                op = filter.getComparisonOp();

                switch (op) {
                case EQUALS:
                    // The StringUtils comparisons are null-safe: a null field equals a null value,
                    // and CONTAINS on a null field is false, so NOT_CONTAINS matches it.
                    match = StringUtils.equals(myValue, (String)filter.getPropertyValue());
                    break;
                case NOT_EQUALS:
                    match = !StringUtils.equals(myValue, (String)filter.getPropertyValue());
                    break;
                case CONTAINS:
                    match = StringUtils.contains(myValue, (String)filter.getPropertyValue());
                    break;
                case NOT_CONTAINS:
                    match = !StringUtils.contains(myValue, (String)filter.getPropertyValue());
                    break;
                case IN: {
                    // propertyValue is a List<String>
                    List<String> values = (List<String>) filter.getPropertyValue();
                    // An empty or null list matches nothing, so IN with no values excludes every
                    // job.
                    if (CollectionUtils.isNotEmpty(values)) {
                        for (String s : values) {
                            if (StringUtils.equals(myValue, s)) {
                                match = true;
                                break;
                            }
                        }
                    }
                    break;
                }
                case NOT_IN:{
                    // propertyValue is a List<String>
                    List<String> list = (List<String>) filter.getPropertyValue();
                    boolean found = false;
                    if (CollectionUtils.isNotEmpty(list)) {
                        for (String s : list) {
                            if (StringUtils.equals(myValue, s)) {
                                found = true;
                                break;
                            }
                        }
                    }
                    // With an empty or null list nothing is found, so NOT_IN includes every job.
                    match = !found;
                    break;
                }
                default:
                    // Any operator not handled above fails the whole query rather than skipping
                    // the job.
                    throw new StorageObjectException("Invalid filter constraint.  ComparisonOperator " + op + " is not supported");
                }// end switch
            } catch (ClassCastException ce) {
                String errorMessage = "Invalid filter constraint.  Field " + filter.getPropertyname() + " has to be of type String";
                // The hint about the expected value type depends on whether the operator is a list
                // operator.
                if ((op == FilterConstraint.ComparisonOperator.IN) || (op == FilterConstraint.ComparisonOperator.NOT_IN)) {
                    errorMessage = errorMessage + " and propertyValue has to be a list of String";
                } else {
                    errorMessage = errorMessage + " and propertyValue has to be a String";
                }
                throw new StorageObjectException(errorMessage);
            } catch (NoSuchFieldException ne) {
                throw new StorageObjectException("Invalid filter constraint.  Field " + filter.getPropertyname() + " does not exist");
            } catch (IllegalAccessException ie) {
                throw new StorageObjectException("IllegalAccessException while accessing field " + filter.getPropertyname());
            }

            if (match) {
                resultList.add(getWorkflowStatusFromJobProgress(stdWorkflow.getId(), jp));
            }
        }
        logger.debug("getCurrentWorkflows return size:" + resultList.size());
        return resultList;
    }

    @Override
    public void cancelWorkflow(String id) throws WorkflowRuntimeException, NotReadyException {
        // Readiness is checked before any cancellation attempt.
        readyCheck("cancelWorkflow: " + id);

        // Any false from requestJobCancellation becomes WorkflowRuntimeException, including one
        // caused by a PelvemexException.
        if (!requestJobCancellation(id)) {
            throw new WorkflowRuntimeException("Workflow " + id + " cannot be cancelled because it is already cancelled or completed");
        }
        return;
    }

    /**
     * Runs the workflow on execAndWait's executor thread, so the waiting thread can keep polling
     * and enforce its timeout.
     */
    protected class DoWorkflowRunnable implements Runnable {
        /**
         * The workflow is set once in the constructor and read only by run.
         */
        private StdWorkflow workflow;

        public DoWorkflowRunnable(StdWorkflow workflow) {
           this.workflow = workflow;
        }

        @Override
        public void run() {
            logger.debug("Submitting synchronous workflow id = " + workflow.getId());
            // The true flag marks a synchronous run, the counterpart of execAndReturn's false.
            JobService.getInstance().doWorkflow(workflow, System.currentTimeMillis(), true);
        }
    }
}
