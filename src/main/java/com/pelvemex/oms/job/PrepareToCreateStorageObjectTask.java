/*
 * Prepares the creation of stored objects by collecting, for each object that does not yet exist,
 * its full hierarchy of descendants and relations. It then queues the tasks that build the
 * physical files and persist everything. Objects come from the constructor or, when that is null,
 * from data key 916. Existing ids are only logged, while new ones are expanded into shared,
 * ordered sets. The results are published under data keys 904, 900 and 901, and the follow-up
 * tasks are inserted right after this one in the task chain.
 */
package com.pelvemex.oms.job;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.oms.StorageObjectOperationsUtil;
import com.pelvemex.tso.StorageObject;
import com.pelvemex.tso.StorageObjectRelation;
import com.pelvemex.util.Log;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * PrepareToCreateStorageObjectTask obtains the entire hierarchy that needs to be processed and puts them in the object collection. It creates tasks for file system creation and
 * persistence.
 * 
 * @see CreateFileStorageObjectsTask
 * @see PersistStorageObjectsAndRelationsTask
 */
@XStreamAlias("PrepareToCreateStorageObjectTask")
public class PrepareToCreateStorageObjectTask extends TaskImpl {
    
    private static Logger logger = Logger.getLogger("oms.task");

    /**
     * When null, execute takes the objects to create from data key 916, and task identifiers use
     * the suffix "INPUT" in place of an id.
     */
    private StorageObject specifiedObj = null;
    
    public PrepareToCreateStorageObjectTask(StorageObject obj) {
        specifiedObj = obj;
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }
    
    /**
     * Calls StorageObjectOperationsUtil to get all the descendant objects and relations and sets up the input data for the following creation Tasks.
     * In case of exception, sets the task outcome to failed.
     */
    @Override
    public void execute() {
        context.updateStatusForTask(this, "starts");
        List<StorageObject> objectsToBeHandled = Lists.newArrayList();
        Set<StorageObject> objectsToBeCreated = Sets.newLinkedHashSet();
        Set<StorageObject> physicalObjects = Sets.newLinkedHashSet();
        // Relations already in the data map are kept and extended, not replaced.
        Set<StorageObjectRelation> relationsToBeCreated = (Set<StorageObjectRelation>) getData(901);
        if (relationsToBeCreated == null) {
            relationsToBeCreated = Sets.newLinkedHashSet();
        }
        Set<String> newlyAddedTasks = (Set<String>) getData(917);
        if (newlyAddedTasks == null) {
            newlyAddedTasks = Sets.newHashSet();
        }
        if (specifiedObj != null) {
            objectsToBeHandled.add(specifiedObj);
        } else {
            Set<StorageObject> objectsFromInput = (Set<StorageObject>) getData(916);
            if (CollectionUtils.isNotEmpty(objectsFromInput)) {
                objectsToBeHandled.addAll(objectsFromInput);
            }
        }
        // With assertions disabled, an empty input gives no objects, so no tasks are added and the
        // task still finishes OK.
        assert (!objectsToBeHandled.isEmpty()) : " At least one object must be specified for create";
        try {
            for (StorageObject obj : objectsToBeHandled) {
                if (StringUtils.isBlank(obj.getId())) {
                    throw new IllegalArgumentException("Invalid argument: objId of the StorageObject cannot be blank");
                }
                StorageObject existingObj = getStorageObjectOpUtil().lookupStorageObject(obj.getId());
                // An object that already exists is neither expanded nor created again; its
                // descendants are skipped too.
                if (existingObj != null) {
                    logger.debug("A StorageObject ( name = " + existingObj.getName() + ", type = " + existingObj.getType() + " ) already exists with ID = " + obj.getId());
                } else {
                    getStorageObjectOpUtil().expandStorageObjectHierarchy(obj, objectsToBeCreated, relationsToBeCreated);
                    // This walks the whole accumulated set, including objects from earlier inputs;
                    // physicalObjects is a set, so repeat visits add no duplicates.
                    for (StorageObject createObj : objectsToBeCreated) {
                        if (createObj.isPhysicalStorageObject()) {
                            physicalObjects.add(createObj);
                            logger.debug("FileStorageObject:  " + createObj.toString());
                        } else {
                            logger.debug("StorageObject:  " +  createObj.toString());
                        }
                    }
                }
            }
            // Physical objects are published as a list in discovery order, separately from the
            // full object set.
            setData(904, Lists.newArrayList(physicalObjects));
            setData(900, objectsToBeCreated);
            setData(901, relationsToBeCreated);
            
            Map<String, Task> newTasks = Maps.newLinkedHashMap();
            StringBuilder newTasksProgressMessage = new StringBuilder();

            if (CollectionUtils.isNotEmpty(physicalObjects)) {
                // Create physical objects on disk
                String taskIdentifier = CreateFileStorageObjectsTask.class.getSimpleName() + "-create-physicalObjects-"
                        + ((specifiedObj != null) ? specifiedObj.getId() : "INPUT");
                // Identifiers already listed under key 917 are not inserted a second time.
                if (!newlyAddedTasks.contains(taskIdentifier)) {
                    Task newTask = new CreateFileStorageObjectsTask();
                    newTasksProgressMessage.append(newTask.getName());
                    newTasks.put(taskIdentifier, newTask);
                }
            }

            assert (CollectionUtils.isNotEmpty(objectsToBeCreated)) : "At least one object must be persisted in db";
            if (CollectionUtils.isNotEmpty(objectsToBeCreated)) {
                // Persist the entire hierarchy to DB
                String taskIdentifier = PersistStorageObjectsAndRelationsTask.class.getSimpleName()
                        + "-create-persistObjsAndRels-"
                        + ((specifiedObj != null) ? specifiedObj.getId() : "INPUT");
                if (!newlyAddedTasks.contains(taskIdentifier)) {
                    Task newTask = new PersistStorageObjectsAndRelationsTask();
                    if (!newTasksProgressMessage.toString().isEmpty()) {
                        newTasksProgressMessage.append(", ");
                    }
                    newTasksProgressMessage.append(newTask.getName());
                    newTasks.put(taskIdentifier, newTask);
                }
            }

            if (!newTasks.isEmpty()) {
                // Insert the new tasks in the task-chain
                TransitionSpec currentTaskSpec = context.getCurrentSpec();
                currentTaskSpec.insertNextTransition(Lists.newArrayList(newTasks.values()));
                // Key 917 is replaced by the identifiers added in this run, and only when some
                // were added.
                setData(917, newTasks.keySet());
                context.updateStatusForTask(this, "Adding new tasks: " + newTasksProgressMessage.toString());
            }
            if (specifiedObj != null){
                // The id goes both into the task data map and into the workflow result map, under
                // the same key 915.
                this.saveToDataMap(915, specifiedObj.getId());
                this.context.getResultMap().put(915, specifiedObj.getId());
            }
            outcome = TaskOutcome.FINISHED_OK;
        } catch (Throwable t) {
            logger.debug("PrepareToCreateStorageObjectTask.execute failed with exception: " + Log.backtrace(t));
            TaskError te = new TaskError(-1, Log.Message.WF_STOR_OBJ_CREATION_FAILED.getFormattedMessage(),
                    new Exception(t.getLocalizedMessage(), t));
            logger.debug("PrepareToCreateStorageObjectTask get exception: " + Log.backtrace(t));
            getWorkflowContext().getErrors().add(te);
            outcome = TaskOutcome.FINISHED_FAILED;
        }
    }

    @Override
    public void revert() throws Exception {
    }

    @Override
    public List<TaskError> getErrors() {
        return null;
    }

    protected StorageObjectOperationsUtil getStorageObjectOpUtil() {
        return StorageObjectOperationsUtil.getInstance();
    }
}
