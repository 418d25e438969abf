/*
 * Declares storage object operations and workflow control. Each change comes in two forms: a
 * direct call that declares only StorageObjectException, and an Async form that returns a
 * WorkflowStatus and also declares NotReadyException and JobServiceBusyException. Each Async form
 * has an overload taking runSynchronously and a timeout, and only these overloads declare
 * WorkflowTimeoutException. The returned statuses can then be fetched by id, listed or cancelled
 * through the workflow methods at the end.
 */
package com.pelvemex.oms;

import com.pelvemex.oms.exception.InvocationTaskException;
import com.pelvemex.oms.exception.JobServiceBusyException;
import com.pelvemex.oms.exception.NotReadyException;
import com.pelvemex.oms.exception.StorageObjectException;
import com.pelvemex.oms.exception.WorkflowRuntimeException;
import com.pelvemex.oms.exception.WorkflowTimeoutException;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.oms.job.Task;
import com.pelvemex.oms.job.WorkflowStatus;
import com.pelvemex.tso.StorageObject;

import java.util.List;

/**
 * Creates, updates, deletes and looks up storage objects, directly or through workflows.
 */
public interface StorageObjectManager {

    WorkflowStatus createAsync(StorageObject obj, String tag) throws StorageObjectException, NotReadyException, JobServiceBusyException;

    WorkflowStatus createAsync(StorageObject obj, boolean runSynchronously, String tag, long timeout) throws StorageObjectException, NotReadyException, WorkflowTimeoutException, JobServiceBusyException;

    String create(StorageObject obj) throws StorageObjectException;

    void update(StorageObject obj) throws StorageObjectException;

    /**
     * Takes a list of objects, unlike update, which takes a single object.
     */
    void updateStorageObjectsOnly(List<StorageObject> objs) throws StorageObjectException;

    WorkflowStatus updateAsync(StorageObject obj, String tag) throws StorageObjectException, NotReadyException, JobServiceBusyException;

    WorkflowStatus updateAsync(StorageObject obj, boolean runSynchronously, String tag, long timeout) throws StorageObjectException, NotReadyException, WorkflowTimeoutException, JobServiceBusyException;

    WorkflowStatus updateStorageObjectsOnlyAsync(List<StorageObject> objs, String tag) throws StorageObjectException, NotReadyException, JobServiceBusyException;

    WorkflowStatus updateStorageObjectsOnlyAsync(List<StorageObject> objs, boolean runSynchronously, String tag, long timeout) throws StorageObjectException, NotReadyException, WorkflowTimeoutException, JobServiceBusyException;

    void delete(String objId) throws StorageObjectException;

    /**
     * Unlike delete, which takes one id, both async forms take a list of ids.
     */
    WorkflowStatus deleteAsync(List<String> objIds, String tag) throws StorageObjectException, NotReadyException, JobServiceBusyException;

    WorkflowStatus deleteAsync(List<String> objIds, boolean runSynchronously, String tag, long timeout) throws StorageObjectException, NotReadyException, WorkflowTimeoutException, JobServiceBusyException;

    StorageObject getStorageObjectById(String objId) throws StorageObjectException, NotReadyException;

    /**
     * The two query methods that return objects return a StorageObjectQueryResult page, while
     * getStorageObjectIds returns only the matching ids.
     */
    StorageObjectQueryResult getStorageObject(StorageObjectFilterSpec filterSpec) throws StorageObjectException, NotReadyException;

    List<String> getStorageObjectIds(StorageObjectFilterSpec filterSpec) throws StorageObjectException, NotReadyException;

    StorageObjectQueryResult getStorageObjectWithChildren(StorageObjectFilterSpec filterSpec) throws StorageObjectException, NotReadyException;

    void reSync(StorageObject obj) throws StorageObjectException;

    WorkflowStatus getWorkflowStatus(String id) throws NotReadyException;

    /**
     * This is the only method that declares InvocationTaskException.
     */
    Task getTaskByName(String className) throws InvocationTaskException;

    List<WorkflowStatus> getCurrentWorkflows(JobType type, String tag) throws NotReadyException;

    /**
     * Unlike the other overload, this one takes several job types and a FilterConstraint, and it
     * also declares StorageObjectException.
     */
    List<WorkflowStatus> getCurrentWorkflows(List<JobType> types, FilterConstraint filter) throws StorageObjectException, NotReadyException;

    /**
     * cancelWorkflow is the only method that declares WorkflowRuntimeException.
     */
    void cancelWorkflow(String id) throws WorkflowRuntimeException, NotReadyException;
}
