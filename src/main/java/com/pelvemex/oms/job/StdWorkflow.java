/*
 * Runs the chain of tasks held in a WorkflowSpec's TransitionSpec list, one task at a time, as a
 * job that JobService schedules and tracks. Each task is pushed onto the front of revertTaskList
 * before it executes, so a failure or cancellation reverts the executed tasks newest first. The
 * task's outcome decides the next step: CONTINUE runs the same task again in the loop, RETRY
 * persists the workflow and reschedules it after the task's delay, and any other outcome moves on
 * to the next spec. When the chain ends, the workflow sets its final state and result, clears
 * dataMap, marks itself deleted, persists, and publishes a WF_RESULT event that
 * StdWorkflowEventListener matches by id. At construction, the target storage object ids are
 * expanded through their hierarchies so that canParallelize can keep overlapping workflows apart.
 */
package com.pelvemex.oms.job;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.job.JobService;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.runtime.WorkflowResult;
import com.pelvemex.oms.StorageObjectOperationsUtil;
import com.pelvemex.oms.exception.StorageObjectException;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.tso.StorageObject;
import com.pelvemex.tso.StorageObjectRelation;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * Standard Workflow object. Runs the tasks of its spec in order and reverts
 * the executed tasks on failure or cancellation.
 *
 */
public class StdWorkflow extends Workflow implements WorkflowContext {

    private static final long serialVersionUID = 1L;

    /**
     * May be null, and then no task ever runs.
     */
    private WorkflowSpec spec;
    /**
     * Cursor into the transition chain, moved only by getNextTask; it becomes null once the chain
     * is used up.
     */
    private TransitionSpec currentSpec;
    /**
     * Task now running; when it is null, the run loop ends.
     */
    private Task current;
    /**
     * Tasks that have executed, with the newest at index 0; its size also drives getPercent.
     */
    private List<Task> revertTaskList;
    private Map<Integer, Object> resultMap;
    private List<TaskError> errorList;
    /**
     * Denominator for getPercent, one more than the number of specs in the chain.
     */
    private int taskTotal = 0;
    /**
     * Being transient, this flag comes back false after deserialization.
     */
    private transient boolean isFinished;
    private boolean isSynchronous;
    private long timeout;
    private List<String> expandedTargetTsoIds;

    /**
     * Static, so all workflows share it; it is filled lazily by getStorageObjectOpUtil or replaced
     * through setStorageOpUtil.
     */
    @VisibleForTesting
    public static transient StorageObjectOperationsUtil storageOpUtil = null;

    /**
     * Without a spec, current stays null, so run only publishes its event, and taskTotal 0 makes
     * the percent 1.0.
     */
    public StdWorkflow() {
        dataMap = new HashMap<>();
        timeout = -1;
        isSynchronous = false;
        init();
    }

    /**
     * A non-null spec must have a non-null transition spec, since its task is read at once.
     */
    public StdWorkflow(WorkflowSpec spec, String id, boolean isSynchronous, long timeout) {
        super();
        this.id = id;
        this.spec = spec;
        if (spec != null) {
            dataMap = spec.getDataMap();
            jobType = spec.getJobType();
            currentSpec = spec.getTransitionSpec();
            current = currentSpec.getTask();
            taskTotal = countTask(currentSpec);
            logger.debug("StdWorkflow created with id: " + id + ", workflowSpec: " + spec.toString());
        } else {
            taskTotal = 0;
            dataMap = new HashMap<>();
            logger.debug("StdWorkflow created with id: " + id + " , NULL workflowSpec.");
        }

        this.isSynchronous = isSynchronous;
        this.timeout = timeout;
        // init comes last because it reads id and spec, and the expansion it triggers looks up
        // storage objects.
        init();
    }

    private void init() {
        // 10 * 60 * 1000 = 600000 ms.
        ttl = 10 * 60 * 1000; // default life is 10 minutes.
        progress = new JobProgress(id);
        // default state is queued.
        jobState = JobState.QUEUED;
        progress.setJobState(getJobState());
        progress.setJobType(getJobType());
        if (spec != null) {
            progress.setTag(spec.getTag());
        }

        isFinished = false;

        resultMap = new HashMap<>();
        errorList = new ArrayList<>();
        revertTaskList = new LinkedList<>();

        expandTargetTsoIdList();

        // Registers the queued progress with JobService so the workflow is visible before it runs.
        JobService.getInstance().registerWorkflowProgress(this);
    }

    private void expandTargetTsoIdList() {
        expandedTargetTsoIds = Lists.newArrayList();
        // A null or empty target list leaves the expanded list empty, and canParallelize then
        // treats this workflow as free to run alongside any other.
        if (spec != null && CollectionUtils.isNotEmpty(spec.getTargetTsoIds())) {
            for (String id : spec.getTargetTsoIds()) {
                expandOneTsoId(id, expandedTargetTsoIds);

            }
        }
    }

    public static StorageObjectOperationsUtil getStorageObjectOpUtil() {
        if (storageOpUtil == null) {
            storageOpUtil = StorageObjectOperationsUtil.getInstance();
        }
        return storageOpUtil;
    }

    @VisibleForTesting
    public static void setStorageOpUtil(StorageObjectOperationsUtil opUtil) {
        storageOpUtil = opUtil;
    }

    /**
     * The id itself is always added, even when lookup fails or returns null, so it still counts
     * for overlap; descendants are added only if they are not already present. Lookup errors are
     * logged, not thrown.
     */
    private void expandOneTsoId(String id, List<String> masterList) {
        masterList.add(id);
        try {
            StorageObject tso = getStorageObjectOpUtil().lookupStorageObject(id);
            if (tso == null) {
                logger.error("Lookup StorageObject by objId = " + id + " return NULL");
            } else {
                Set<StorageObject> objectsToBeProcessed = Sets.newHashSet();
                Set<StorageObjectRelation> relationsToBeProcessed = Sets.newHashSet();
                // Only the objects collected here feed the list; the relation set is filled but
                // not read.
                getStorageObjectOpUtil().expandStorageObjectHierarchy(tso, objectsToBeProcessed, relationsToBeProcessed);
                for (StorageObject obj : objectsToBeProcessed) {
                    if (!masterList.contains(obj.getId())) {
                        masterList.add(obj.getId());
                    }
                }
            }
        } catch (StorageObjectException e) {
            logger.error("Could not lookup StorageObject by objId = " + id + ". Reason: " + e.getLocalizedMessage());
        }
    }

    /**
     * This method returns true if this (Workflow) object and the specified
     * Workflow object can be run in parallel, i.e. their expanded target
     * storage objects do not overlap.
     */
    @Override
    public boolean canParallelize(Workflow wf) {
        // Workflows of other types never conflict with this one.
        if (!(wf instanceof StdWorkflow)) {
            return true;
        }

        List<String> otherTsoIds = ((StdWorkflow) wf).getExpandedTargetTsoIds();
        if (CollectionUtils.isEmpty(expandedTargetTsoIds) || CollectionUtils.isEmpty(otherTsoIds)) {
            return true;
        }

        // Any shared id blocks parallel runs; for example, [a, b] against [b, c] gives false.
        return !CollectionUtils.containsAny(expandedTargetTsoIds, otherTsoIds);
    }

    /*
     * @param currentSpec current transition specification
     * @return count of the transitions starting at currentSpec, plus one
     */
    private int countTask(TransitionSpec currentSpec) {
        // Example: a chain of 3 specs starts count at 1 and loops 3 times, giving 4.
        if (currentSpec == null) {
            return 0;
        }

        int count = 1;
        while (currentSpec != null) {
            currentSpec = currentSpec.next();
            count++;
        }
        return count;
    }

    @Override
    public boolean rerunUnfinishWorkflowFirst() {
        return true;
    }

    public List<String> getExpandedTargetTsoIds() {
        return expandedTargetTsoIds;
    }

    /*
     * Is this workflow synchronous or not?
     */
    @Override
    public boolean isSynchronous() {
        return isSynchronous;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public String getTag() {
        if (spec == null) {
            return null;
        }
        return spec.getTag();
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("type=");
        buf.append(this.getClass().getSimpleName());
        buf.append(",id=");
        buf.append(getId());
        buf.append(",createdTime=");
        buf.append(createTime);
        buf.append(",ttl=");
        buf.append(ttl);
        buf.append(",isSynchronous=");
        buf.append(isSynchronous);
        buf.append(",timeout=");
        buf.append(timeout);
        buf.append(",task=");
        String currentTaskName = "";
        if (current != null) {
            currentTaskName = current.getClass().getSimpleName();
        }
        buf.append(currentTaskName);
        buf.append(",vmPelvemexUuids=[");
        List<String> pelvemexUuids = new ArrayList<>();
        // Each target VM id is mapped through UuidAssociation before it is printed.
        if (getTargetVmIds() != null) {
            for (String uuid : getTargetVmIds()) {
                String tUuid = UuidAssociation.getInstance().getPelvemexUuid(uuid);
                pelvemexUuids.add(tUuid);
            }
        }
        buf.append(Util.listToString(pelvemexUuids, "", 30));
        buf.append("]");
        return buf.toString();

    }

    /**
     * Advances currentSpec as a side effect. It must not be called once currentSpec is null, and
     * after the last spec getCurrentSpec returns null.
     */
    private Task getNextTask() {
        currentSpec = currentSpec.next();
        if (currentSpec != null) {
            return currentSpec.getTask();
        } else {
            return null;
        }
    }

    @Override
    public List<TaskError> getErrors() {
        return errorList;
    }

    @Override
    public Map<Integer, Object> getResultMap() {
        return resultMap;
    }

    private void revert() {
        if (CollectionUtils.isNotEmpty(revertTaskList)) {
            // Walks from index 0, so tasks are undone newest first; a failing revert is recorded
            // with code -9999 and the loop goes on to the rest.
            for (Task t : revertTaskList) {
                try {
                    logger.debug("Calling revert for Task: " + t.getName());
                    t.revert();
                } catch (Exception e) {
                    logger.error("StdWorkflow.revert get exception while reverting the tasks: "
                            + e.getClass() + ":" + e.getMessage() + ":" + Log.backtrace(e));
                    TaskError te = new TaskError(-9999,
                            "Exception occurs while revert task: " + t.getName(), e);
                    errorList.add(te);
                }
            }
        }
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    /**
     * default implementation for job progress update.
     */

    @Override
    public void updateJobProgress() {
        // The fields are written as one group while holding the progress lock.
        synchronized (progress) {
            progress.setWorkflowId(getId());
            progress.setJobType(getJobType());
            progress.setJobState(getJobState());
            progress.setErrors(getErrors());
            progress.setResultMap(getResultMap());
            progress.setProgressPercent(getPercent());
            progress.setTaskName(getCurrentTaskName());
            progress.setRetryCount(getRetryCount());
            if (spec != null) {
                progress.setTag(spec.getTag());
            }
        }
        logger.debug("updateJobProgress called for id: " + progress.getWorkflowId() + " progress percent: "
                + progress.getProgressPercent());
    }

    protected String getCurrentTaskName() {
        if (current != null) {
            return current.getName();
        } else {
            return "";
        }
    }

    /**
     * helper method for getting number of retries in the current task.
     */
    protected int getRetryCount() {
        if (current != null) {
            return current.getRetryCount();
        } else {
            return 0;
        }
    }

    private float getPercent() {
        if (taskTotal == 0 || isCompleted()) {
            return 1.0f;
        } else {
            // Example: with 3 specs, taskTotal is 4, and after two tasks are pushed the result is
            // 2/4 = 0.5; a task that is re-run is removed from the list, so it is not counted
            // twice.
            return (float) revertTaskList.size() / (float) taskTotal;
        }
    }

    private void recordJobProgress() {
        updateJobProgress();
        // Re-registers after each refresh so JobService holds the latest progress.
        JobService.getInstance().registerWorkflowProgress(this);
    }

    private void handleCancellation() {
        logger.debug("StdWorkflow: handleCancellation( )is called for: " + id + " ==================");
        // Revert runs before the state changes to CANCELLED, so errors from it are already in
        // errorList when progress is written.
        revert();
        jobState = JobState.CANCELLED;
        result = WorkflowResult.createGenericOkInstance(id);
        // isFinished together with CANCELLED is what makes the finally block in run break out at
        // once.
        isFinished = true;
        updateJobProgress();
        completed();
        dataMap.clear();
        setDeleted((byte)1);
        persist();
    }

    @Override
    public void run() {
        logger.debug(this.getClass().getSimpleName() + " starting, wfId: " + id);
        while (current != null) {
            try {
                // Checked before every execution, including each repeat of a CONTINUE task.
                if (isCancelled()) {
                    handleCancellation();
                    // The finally block still runs after this break. It stops at once, since the
                    // cancellation is already handled.
                    break;
                }
                // Recorded before the push, so the percent shown excludes the task about to run.
                recordJobProgress();

                // Move the current task to be reverted in the stack revertTaskList
                // to revert in the opposite order.
                revertTaskList.add(0, current);
                current.setWorkflowContext(this);

                // Task Execution
                current.execute();
            } catch (Throwable e) {
                // Catches Throwable, so Errors from a task also end the workflow as failed.
                logger.error("task execution exception:" + e.getClass() + ":"
                        + e.getMessage() + ":" + Log.backtrace(e));

                // Forcing FINISHED_FAILED makes the finally block take the advancing branch. It
                // then stops at this task, reverts and records the FAILED result.
                this.result = new WorkflowResult(id, e, null);
                isFinished = true;
                jobState = JobState.FAILED;
                current.setOutcome(TaskOutcome.FINISHED_FAILED);
                // Errors are gathered here because isFinished skips the gathering in the advancing
                // branch, which avoids adding them twice.
                if (current.getErrors() != null) {
                    errorList.addAll(current.getErrors());
                }
            } finally {
                if (isFinished && jobState == JobState.CANCELLED) {
                    break;
                }
                // Recorded after every execution, whatever its outcome.
                recordJobProgress();
                TaskOutcome outcome = current.getOutcome();
                Task previous = current;
                if (outcome == TaskOutcome.CONTINUE) {
                    logger.debug("continue with the same task");
                    // Remove the most recently added task, since the same task runs again.
                    revertTaskList.remove(0);
                } else if (outcome == TaskOutcome.RETRY) {
                    logger.debug("retrying task " + current.getClass().getSimpleName());
                    // Remove the most recently added task as it should be retried.
                    revertTaskList.remove(0);
                    // Persisted before rescheduling so the later run resumes from saved state.
                    // Returning here publishes no WF_RESULT, so a synchronous waiter keeps
                    // waiting; for example, a delay of 5000 schedules the run 5000 ms from now.
                    persist();
                    JobService.getInstance().doWorkflow(this, System.currentTimeMillis() + current.getRetryDelay());
                    return;
                } else {
                    if (!isFinished && current.getErrors() != null) {
                        errorList.addAll(current.getErrors());
                    }
                    // From here on, current refers to the next task, or null after a thrown
                    // exception, and previous keeps the one that just finished.
                    current = isFinished ? null : getNextTask();
                    // Null either at the end of the chain or after an exception, because
                    // isFinished then skips getNextTask.
                    if (current == null) {
                        logger.debug("StdWorkflow.run: getNextTask return null");
                        // An exception always lands here, so the result set in the catch block is
                        // replaced by the WF_TSO_FINISHED_FAILED result.
                        if (outcome == TaskOutcome.FINISHED_FAILED) {
                            revert();
                            jobState = JobState.FAILED;
                            this.result = new WorkflowResult(id , new Exception(
                                    Log.Message.WF_TSO_FINISHED_FAILED.getFormattedMessage(id, getJobType())) ,
                                    Log.Message.WF_TSO_FINISHED_FAILED);
                        } else if (outcome == TaskOutcome.CANCELLED) {
                            revert();
                            jobState = JobState.CANCELLED;
                            this.result = WorkflowResult.createGenericOkInstance(id);
                        }else {
                            // Any other final outcome counts as success; spec is non-null here
                            // because tasks exist only when a spec was given.
                            jobState = JobState.SUCCESS;
                            this.result = WorkflowResult.createGenericOkInstance(id);
                            if (spec.getPostExecutionInstance() != null) {
                                spec.getPostExecutionInstance().postExecute();
                            }
                        }
                        isFinished = true;
                        updateJobProgress();
                        completed();
                        logger.debug("last task state:" + previous.getOutcome() + " wokflow finished");
                        // Workflow data is dropped and the workflow is marked deleted before the
                        // persist below stores it.
                        dataMap.clear();
                        setDeleted((byte)1);
                    } else {
                        logger.debug("StdWorkflow.run: getNextTask return: " + current.getName());
                    }
                }
                // Persists after every step except RETRY, which has already persisted, and this
                // includes the final one.
                persist();
            }
        }

        logger.debug(this.getClass().getSimpleName() + " wfId: " + getId() + " has finished. Result: " +
                (getResult() == null ? "" : getResult().toString()));
        // Publish the completed event so that any waiting threads are released.
        Event event = new Event(EventType.WF_RESULT, this.result, EventPriority.HIGH);
        EventService.getInstance().publish(event);
    }

    @Override
    public void updateStatusForTask(Task task, String status) {
        updateJobProgress();
        // The status is set after the refresh and outside the progress lock.
        progress.setStatus(status);
    }

    /*
     * Returns whether the system has restarted or failed over. If so and
     * reset is true, the flag is set back to false (to prevent that a task
     * runs multiple times).
     *
     * @param reset - whether to clear the restarted flag
     */
    @Override
    public boolean isSystemRestarted(boolean reset) {
        boolean systemRestarted = false;
        // An absent key means false. A stored value that is not a Boolean would fail the cast.
        if (getDataMap().get(219) != null) {
            systemRestarted = (Boolean) getDataMap().get(219);
            if (systemRestarted) {
                logger.debug(this.getClass().getSimpleName() + " wfId: " + getId() + ": System has restarted or failover");
                if (reset) {
                    // Clearing the flag means only the first caller that passes reset=true sees
                    // true.
                    getDataMap().put(219, false);
                }
            }
        }
        return systemRestarted;
    }

    @Override
    public TransitionSpec getCurrentSpec() {
        return this.currentSpec;
    }

}
