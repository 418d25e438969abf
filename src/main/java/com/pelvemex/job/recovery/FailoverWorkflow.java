/*
 * Runs a failover or test failover of one failover group as a two-task job: a setup task, then a
 * clone task, then completion. The constructor checks the group's state while holding the service
 * group lock, fixes the target state and job type, persists the job and logs a start event. After
 * each task, next() reads the shared state field, moves it forward and returns the next task; it
 * returns null on failure or at the end. Every step calls saveJobProgress, which refreshes the
 * job's progress record with the group's member IDs and registers it with the job service.
 */
package com.pelvemex.job.recovery;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.api.rest.v310.ApiSessionContext;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.generated.DRFailoverState;
import com.pelvemex.job.JobService;
import com.pelvemex.job.runtime.BaseWorkflow;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.WorkflowResult;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.persist.Updatable;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.recovery.RecoveryManagerImpl;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.ServiceGroupMember;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The XStream alias fixes the element name this workflow is serialized under, so renaming the
 * class does not change the stored name.
 */
@XStreamAlias("FailoverWorkflow")
public class FailoverWorkflow extends BaseWorkflow {
    protected transient ThreadLocal<Object> failoverPollingMonitor = new ThreadLocal<Object>();

    private static final transient long serialVersionUID = 1L;

    /**
     * Steps of the workflow in the order next() walks them: setup, then creating clones, then
     * complete; a failed task jumps straight to complete.
     */
    public enum State {
        STATE_FAILOVER_SETUP,
        STATE_FAILOVER_CREATING_CLONE,
        STATE_FAILOVER_COMPLETE
    }

    /**
     * Picks both the group state to reach and the job type in the constructor, and which start and
     * complete events are logged.
     */
    public enum Type {
        FAILOVER_TEST, FAILOVER
    }

    private final String groupId;

    /**
     * Group state read when the workflow was built; this is always FailoverNormalSecondary unless
     * certification testing is enabled, which skips the state check.
     */
    private final DRFailoverState previousFailoverState;

    /**
     * Set by the constructor from the type: FailoverPromotedSecondary for FAILOVER,
     * FailoverInTestFailover for FAILOVER_TEST.
     */
    private DRFailoverState targetFailoverState;

    private State state;

    private final Type type;

    /**
     * Stays null unless the workflow was started by an SRA request; it is passed to every Log.log
     * call in logOperationEvent.
     */
    private UUID operationId = null;

    public FailoverWorkflow(String groupId, Type type) throws ServiceGroupException {
        this(groupId, type, null);
    }

    /**
     * Throws ServiceGroupException if no group has the ID or, unless certification testing is on,
     * if the group is not in FailoverNormalSecondary. The lock is held through lookup, check,
     * persist and the first progress save, and the finally block releases it even when an
     * exception is thrown.
     */
    public FailoverWorkflow(String groupId, Type type, ApiSessionContext sessionCtx) throws ServiceGroupException {
        if (sessionCtx != null && sessionCtx.isSraRequest()) {
            this.operationId = sessionCtx.getOperationId();
        }

        ServiceGroupManager.lock.lock();
        try {
            FailoverGroup group = (FailoverGroup) getServiceGroupMgr().getServiceGroup(groupId);

            if (group == null) {
                throw new ServiceGroupException("Unable to perform the " + type.name()
                        + " workflow. Unable to locate failover group using group ID '" + groupId + "'.");
            }

            DRFailoverState currentGroupState = group.getState();

            if (!Constants.isVMwareCertificationTestingEnabled()) {
                if (!currentGroupState.equals(DRFailoverState.FailoverNormalSecondary)) {
                    throw new ServiceGroupException("Unable to perform the " + type.name() + " using group ID '"
                            + groupId + "' while in state '" + currentGroupState.name() + "'.");
                }
            }

            this.state = State.STATE_FAILOVER_SETUP;
            this.groupId = groupId;
            this.previousFailoverState = currentGroupState;
            this.type = type;

            switch (this.type) {
                case FAILOVER:
                    this.targetFailoverState = DRFailoverState.FailoverPromotedSecondary;
                    jobType = JobType.FAILOVER;
                    break;
                case FAILOVER_TEST:
                    this.targetFailoverState = DRFailoverState.FailoverInTestFailover;
                    jobType = JobType.FAILOVER_TEST;
                    break;
            }

            // The setup task is made current before persisting, so the stored job starts at the
            // setup step.
            current = getSetupTask();
            // The job is persisted before the first progress save because updateJobProgress builds
            // the JobProgress from getId(); if persist returns null, the existing ID is kept.
            Updatable updatedObject = persist();

            if (updatedObject != null) {
                this.setId(updatedObject.getId());
            }

            switch (this.type) {
                case FAILOVER:
                    logOperationEvent(Log.Message.SRA_FAILOVER_START_COMMENCE_EVENT, groupId);
                    break;
                case FAILOVER_TEST:
                    logOperationEvent(Log.Message.SRA_TEST_FAILOVER_START_COMMENCE_EVENT, groupId);
                    break;
            }

            saveJobProgress("Initializing the " + this.type.name() + " workflow.");
        } finally {
            ServiceGroupManager.lock.unlock();
        }
    }

    /**
     * Subclasses can override these factory methods to supply other managers, services or tasks.
     */
    protected ServiceGroupManager getServiceGroupMgr() {
        return ServiceGroupManagerImpl.getInstance();
    }

    protected JobService getJobService() {
        return JobService.getInstance();
    }

    protected FailoverSetupTask getSetupTask() {
        return new FailoverSetupTask();
    }

    protected FailoverCloneTask getCloneTask() {
        return new FailoverCloneTask();
    }

    /**
     * A failed task ends the job from any step. Otherwise setup leads to the clone task, and any
     * other state finishes the job. Finishing sets an OK result, logs the complete event and
     * publishes FAILOVER_FINISHED with the group's state as it reads at that moment. The assert
     * only runs when assertions are enabled.
     */
    @Override
    public Task next(Task current) {
        assert current.getOutcome() != TaskOutcome.UNKNOWN : "Task outcome should not be unknown";

        if ((current.getOutcome() == TaskOutcome.FINISHED_FAILED)) {
            jobState = JobState.FAILED;
            // The state is set to complete before saving progress, so the saved task name reads
            // STATE_FAILOVER_COMPLETE rather than the step that failed.
            this.state = State.STATE_FAILOVER_COMPLETE;
            this.result = WorkflowResult.createError(this.id, current.getTaskName() + " has failed.");
            saveJobProgress("Failed to complete failover workflow tasks.");
            return null;
        }

        switch (this.state) {
            case STATE_FAILOVER_SETUP:
                this.state = State.STATE_FAILOVER_CREATING_CLONE;
                saveJobProgress("Creating failover clones for " + this.type.name());
                return getCloneTask();

            default:
                this.state = State.STATE_FAILOVER_COMPLETE;

                saveJobProgress("Completed cloning VMs for " + this.type.name() + ".  Failover workflow ending");

                this.result = WorkflowResult.createGenericOkInstance(getId());

                switch (this.type) {
                    case FAILOVER:
                        logOperationEvent(Log.Message.SRA_FAILOVER_START_COMPLETE_EVENT, groupId);
                        break;
                    case FAILOVER_TEST:
                        logOperationEvent(Log.Message.SRA_TEST_FAILOVER_START_COMPLETE_EVENT, groupId);
                        break;
                }

                FailoverGroup group = (FailoverGroup) getServiceGroupMgr().getServiceGroup(this.groupId);
                Event event = new Event(EventType.FAILOVER_FINISHED, group.getState());

                EventService.getInstance().publish(event);
                break;
        }

        return null;
    }

    /**
     * Synchronized so that concurrent saves do not interleave their updates to the shared progress
     * object. The task name is taken from the current step, overwriting the type name that
     * updateJobProgress uses when it first creates the record.
     */
    public synchronized void saveJobProgress(String statusMessage) {
        updateJobProgress(statusMessage);
        progress.setTaskName(getState().name());
        getJobService().registerWorkflowProgress(this);
        RecoveryManagerImpl.logRecoveryDebugMessage(progress.toString());
    }

    /**
     * Creates the progress record on first use, or again if its workflow ID is blank. The error
     * flag is recomputed on every call from whether the job is FAILED. Target VM IDs are replaced
     * only when the group has members, so an empty group keeps the previous list. A missing group
     * is only logged.
     */
    private void updateJobProgress(String statusMessage) {
        if (progress == null || StringUtils.isBlank(progress.getWorkflowId())) {
            progress = new JobProgress(getId());
            progress.setJobType(getJobType());
            progress.setJobState(getJobState());
            progress.setTaskName(type.name());
        }

        progress.setProgressError(jobState == JobState.FAILED);

        updateTaskStatus(null, statusMessage);

        FailoverGroup group = (FailoverGroup) getServiceGroupMgr().getServiceGroup(this.groupId);
        if (group != null) {
            Collection<ServiceGroupMember> members = group.getAllMembers();
            if (CollectionUtils.isNotEmpty(members)) {
                List<String> vmIds = new ArrayList<String>();
                for (ServiceGroupMember member : members) {
                    vmIds.add(member.getId());
                }
                progress.setTargetVmIds(vmIds);
            }
        } else {
            RecoveryManagerImpl.logRecoveryDebugMessage("Failed to locate the failover group by ID '" + this.groupId
                    + " while setting the target member Ids.");
        }
        progress.setServiceGroupId(this.groupId);
    }

    /**
     * Both types make the same Log.log call with operationId; a type with no case here would log
     * nothing.
     */
    protected void logOperationEvent(Log.Message m, Object... objects) {
        switch (this.type) {
            case FAILOVER:
                Log.log(operationId, m, objects);
                break;
            case FAILOVER_TEST:
                Log.log(operationId, m, objects);
                break;
        }
    }

    /**
     * @return the groupId
     */
    public String getGroupId() {
        return groupId;
    }

    /**
     * @return the previousFailoverState
     */
    public DRFailoverState getPreviousFailoverState() {
        return previousFailoverState;
    }

    /**
     * @return the targetFailoverState
     */
    public DRFailoverState getTargetFailoverState() {
        return targetFailoverState;
    }

    /**
     * @return the state
     */
    public State getState() {
        return state;
    }

    /**
     * @return the type
     */
    public Type getType() {
        return type;
    }
}
