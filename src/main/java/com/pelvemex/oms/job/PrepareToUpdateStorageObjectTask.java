package com.pelvemex.oms.job;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.oms.StorageObjectOperationsUtil;
import com.pelvemex.oms.exception.StorageObjectException;
import com.pelvemex.tso.StorageObject;
import com.pelvemex.tso.StorageObjectRelation;
import com.pelvemex.util.Log;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Task that prepares the objects to be updated by comparing children changes. With some added tasks in the workflow spec it does the following:
 * 1- Get StorageObject that are being updated.
 * 2- Compares their children lists (child to child comparison).
 * 3- If there are children that aren't in the existing storage object that means they are new children:
 * - A prepare to create task will be added in order to prepare to create the new children StorageObjectRelations and StorageObjects.
 * 4- If there are children that aren't in the update storage object that means they were removed: 
 * - The storage object delete relationships task will be added in order to delete the relation between the StorageObject being updated and its removed children.
 * 5- After checking added and removed children, the update task will be added in order to modify the StorageObjects and relations in the database.
 * 6- The prepare to update task adds the modify task to the end of the add and delete tasks.
 */
@XStreamAlias("PrepareToUpdateStorageObjectTask")
public class PrepareToUpdateStorageObjectTask extends TaskImpl {

    private static Logger logger = Logger.getLogger("oms.task");

    /**
     * Optional single object to update. When null, the task identifiers built below end in "INPUT"
     * instead of an object ID.
     */
    private StorageObject specifiedObj = null;

    /**
     * When true, the incoming object takes the stored object's children before comparison, so only
     * the object itself is meant to change.
     */
    private boolean updateObjOnly;

    public PrepareToUpdateStorageObjectTask(StorageObject obj, boolean updateStorageObjectOnly) {
        this.specifiedObj = obj;
        this.updateObjOnly = updateStorageObjectOnly;
    }

    /**
     * Leaves specifiedObj null, so only the objects supplied under data key 922 are handled.
     */
    public PrepareToUpdateStorageObjectTask() {
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void execute() {
        context.updateStatusForTask(this, "starts");
        Set<StorageObject> objectsToBeHandled = Sets.newHashSet();
        Set<StorageObject> exitingObjs = Sets.newHashSet();

        // Only a List under key 922 is used; any other type is ignored. The Set drops duplicates,
        // including a specifiedObj that is also in the list.
        Object objects = getData(922);
        if (objects != null && objects instanceof List) {
            objectsToBeHandled.addAll((List<StorageObject>) objects);
        }
        if (specifiedObj != null) {
            objectsToBeHandled.add(specifiedObj);
        }
        // Asserts run only with -ea. Without them, empty input skips the block below and the
        // method returns without setting outcome.
        assert CollectionUtils.isNotEmpty(objectsToBeHandled) : " Objects to be created should not be null or empty";

        if (CollectionUtils.isNotEmpty(objectsToBeHandled)) {
            try {
                final Map<String, Task> newTasks = Maps.newLinkedHashMap();
                StringBuilder newTasksProgressMessage = new StringBuilder();
                // Key 917 holds identifiers of tasks this step has already inserted. Checking it
                // keeps a repeated run from inserting the same follow-up task twice.
                Set<String> newlyAddedTasks = (Set<String>) getData(917);
                if (newlyAddedTasks == null) {
                    newlyAddedTasks = Sets.newHashSet();
                }

                Map<StorageObject, StorageObjectRelation> newChildStorageObjects = Maps.newHashMap();
                Map<StorageObject, StorageObjectRelation> removedChildStorageObjects = Maps.newHashMap();

                for (StorageObject obj : objectsToBeHandled) {
                    // A blank ID, or an ID with no stored object, throws. The catch below turns
                    // this into a failed outcome before any task is inserted.
                    if (StringUtils.isBlank(obj.getId())) {
                        throw new IllegalArgumentException("Invalid argument: objId of the StorageObject cannot be blank");
                    }

                    StorageObject existingObj = getStorageObjectOpUtil().lookupStorageObject(obj.getId());
                    if (existingObj == null) {
                        throw new StorageObjectException("A StorageObject was not found by ID = " + obj.getId());
                    }
                    // The stored versions are passed to the modify task under key 918.
                    exitingObjs.add(existingObj);

                    if (updateObjOnly) {
                        // The stored children are used as the new list, so the comparison runs
                        // against the stored list itself.
                        obj.setChildren(existingObj.getChildren());
                    }

                    // if the new updated object has new children, then it will be created using the prepare to create
                    // workflow spec
                    getStorageObjectOpUtil().compareStorageObjectChildren(existingObj, obj, newChildStorageObjects, removedChildStorageObjects);
                }

                if (MapUtils.isNotEmpty(newChildStorageObjects)) {

                    // For example, with no specifiedObj this is
                    // "PrepareToCreateStorageObjectTask-update-newChildren-INPUT".
                    String taskIdentifier = (PrepareToCreateStorageObjectTask.class.getSimpleName() + "-update-newChildren" + "-" + ((specifiedObj != null) ? specifiedObj.getId() : "INPUT"));
                    if (!newlyAddedTasks.contains(taskIdentifier)) {
                        // Key 916 gets the new child objects and key 901 gets their relations, for
                        // the create task.
                        setData(916, newChildStorageObjects.keySet());
                        setData(901, Sets.newHashSet(newChildStorageObjects.values()));
                        Task newTask = new PrepareToCreateStorageObjectTask(null);

                        if (!newTasksProgressMessage.toString().isEmpty()) {
                            newTasksProgressMessage.append(", ");
                        }
                        newTasksProgressMessage.append(newTask.getName());
                        newTasks.put(taskIdentifier, newTask);
                    }
                }

                if (MapUtils.isNotEmpty(removedChildStorageObjects)) {
                    String taskIdentifier =
                            (DeleteStorageObjectsAndRelationsTask.class.getSimpleName() + "-update-oldChildren" + "-" + ((specifiedObj != null) ? specifiedObj.getId() : "INPUT"));
                    if (!newlyAddedTasks.contains(taskIdentifier)) {
                        // delete the relations to the removed children
                        setData(909, Sets.newHashSet(removedChildStorageObjects.values()));
                        Task newTask = new DeleteStorageObjectsAndRelationsTask();

                        if (!newTasksProgressMessage.toString().isEmpty()) {
                            newTasksProgressMessage.append(", ");
                        }
                        newTasksProgressMessage.append(newTask.getName());
                        newTasks.put(taskIdentifier, newTask);
                    }
                }
                // for all the tasks created above, create a Modify Storage object task, set its order on the LinkedHashMap after the
                // added and deleted tasks so that it's executed last
                String taskIdentifier = (ModifyStorageObjectsAndRelationsTask.class.getSimpleName() + "-update-modifyObject"
                        + "-" + ((specifiedObj != null) ? specifiedObj.getId() : "INPUT"));
                if (!newlyAddedTasks.contains(taskIdentifier)) {
                    // Each count appears only when its map is non-empty.
                    logger.debug("Updating storageObject " + (!newChildStorageObjects.isEmpty() ? ", with add new children: " + newChildStorageObjects.size() : "") +
                            (!removedChildStorageObjects.isEmpty() ? ", with remove old children: " + removedChildStorageObjects.size() : ""));
                    // The modify task receives both the requested versions (911) and the stored
                    // versions (918).
                    setData(911, objectsToBeHandled);
                    setData(918, exitingObjs);
                    Task newTask = new ModifyStorageObjectsAndRelationsTask();
                    if (!newTasksProgressMessage.toString().isEmpty()) {
                        newTasksProgressMessage.append(", ");
                    }
                    newTasksProgressMessage.append(newTask.getName());
                    newTasks.put(taskIdentifier, newTask);
                    if (specifiedObj != null) {
                        // The updated object's ID is stored in the task data and in the workflow
                        // result map under key 915.
                        saveToDataMap(915, specifiedObj.getId());
                        context.getResultMap().put(915, specifiedObj.getId());
                    }

                }

                // The map's insertion order is create, delete, then modify. That is the order the
                // inserted transitions follow.
                if (!newTasks.isEmpty()) {
                    // the order for adding new tasks is important here as it will decide the order of the tasks execution
                    TransitionSpec currentTaskSpec = context.getCurrentSpec();
                    currentTaskSpec.insertNextTransition(Lists.newArrayList(newTasks.values()));
                    // Records this run's identifiers so a later run skips them.
                    setData(917, newTasks.keySet());
                    context.updateStatusForTask(this, "Adding new tasks: " + newTasksProgressMessage.toString());
                }

                outcome = TaskOutcome.FINISHED_OK;
            } catch (Throwable t) {
                logger.debug("PrepareToUpdateStorageObjectTask.execute failed with exception: " + Log.backtrace(t));
                TaskError te =
                        new TaskError(-1, Log.Message.WF_STOR_OBJ_MODIFICATION_FAILED.getFormattedMessage(t.getLocalizedMessage()), new Exception(t.getLocalizedMessage(), t));
                getWorkflowContext().getErrors().add(te);
                outcome = TaskOutcome.FINISHED_FAILED;
            }
        }
    }

    /**
     * No-op.
     */
    @Override
    public void revert() throws Exception {
    }

    @Override
    public List<TaskError> getErrors() {
        // Errors are reported through the workflow context, not here.
        return null;
    }

    protected StorageObjectOperationsUtil getStorageObjectOpUtil() {
        return StorageObjectOperationsUtil.getInstance();
    }
}
