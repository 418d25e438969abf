/*
 * Turns group recovery requests into calls on the recovery manager; failover and test-failover
 * starts first check the job service for a running workflow. A start request for a group that
 * already has a running FAILOVER or FAILOVER_TEST job returns that job's id instead of starting
 * another. Otherwise the manager starts a workflow and its job id is returned. The manager and job
 * service come from protected getters that return the shared singletons, so a subclass can supply
 * others.
 */
package com.pelvemex.broker.impl.v310;

import com.pelvemex.api.rest.v310.broker.GroupRecoveryBroker;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.job.JobService;
import com.pelvemex.job.recovery.FailoverWorkflow;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.recovery.RecoveryException;
import com.pelvemex.recovery.RecoveryManager;
import com.pelvemex.recovery.RecoveryManagerImpl;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Each operation delegates to the recovery manager and rewraps RecoveryException as
 * PelvemexException with the original as cause.
 */
public class GroupRecoveryBrokerImpl implements GroupRecoveryBroker {
    protected RecoveryManager getRecoveryManager() {
        return RecoveryManagerImpl.getInstance();
    }

    protected JobService getJobService() {
        return JobService.getInstance();
    }

    @Override
    public String runFailoverOperation(String groupId) throws PelvemexException {
        return runFailoverOperationByType(groupId, JobType.FAILOVER);
    }

    @Override
    public String runTestFailoverStartOperation(String groupId) throws PelvemexException {
        return runFailoverOperationByType(groupId, JobType.FAILOVER_TEST);
    }

    /**
     * The stop, prepare, reverse and restore operations return nothing; success means only that no
     * exception was thrown.
     */
    @Override
    public void runTestFailoverStopOperation(String groupId) throws PelvemexException {
        try {
            getRecoveryManager().testfailoverStop(groupId);
        } catch (RecoveryException e) {
            throw new PelvemexException(e);
        }
    }

    @Override
    public void runPrepareReverseReplicationOperation(String groupId) throws PelvemexException {
        try {
            getRecoveryManager().prepareReverseReplication(groupId);
        } catch (RecoveryException e) {
            throw new PelvemexException(e);
        }
    }

    @Override
    public void runReverseReplicationOperation(String groupId) throws PelvemexException {
        try {
            getRecoveryManager().reverseReplication(groupId, null);
        } catch (RecoveryException e) {
            throw new PelvemexException(e);
        }
    }

    @Override
    public void runRestoreReplicationOperation(String groupId) throws PelvemexException {
        try {
            getRecoveryManager().restoreReplication(groupId);
        } catch (RecoveryException e) {
            throw new PelvemexException(e);
        }
    }

    @Override
    public void runPrepareRestoreReplicationOperation(String groupId) throws PelvemexException {
        try {
            getRecoveryManager().prepareRestoreReplication(groupId);
        } catch (RecoveryException e) {
            throw new PelvemexException(e);
        }
    }

    @Override
    public String runSnapshotReplSyncOperation(String groupId) throws PelvemexException {
        JobProgress jobProgress;
        try {
            jobProgress = getRecoveryManager().syncOnce(groupId);
            if (jobProgress == null) {
                // No workflow was started for this sync request
                return null;
            }
        } catch (RecoveryException e) {
            throw new PelvemexException(e);
        }
        // This line is reached only when syncOnce returned a non-null progress, so the workflow id
        // can be read outside the try block.
        return jobProgress.getWorkflowId();
    }

    @Override
    public void runPrepareFailoverOperation(String groupId) throws PelvemexException {
        try {
            getRecoveryManager().prepareFailover(groupId);
        } catch (RecoveryException e) {
            throw new PelvemexException(e);
        }
    }

    private String runFailoverOperationByType(String groupId, JobType jobType)
            throws PelvemexException {
        // Both job types are searched whatever type was requested. A test-failover start for a
        // group with a running real failover therefore returns the real failover's id, and the
        // reverse also holds.
        List<Workflow> workflows = getJobService().getJobs(Arrays.asList(JobType.FAILOVER, JobType.FAILOVER_TEST),
                Arrays.asList(JobState.RUNNING));

        if (CollectionUtils.isNotEmpty(workflows)) {
            for (Workflow fogWorkflow : workflows) {
                // Every running job of these types is cast to FailoverWorkflow to read its group
                // id, and the ids are compared with equals, so matching is exact.
                String workflowGroupId = ((FailoverWorkflow) fogWorkflow).getGroupId();
                if (workflowGroupId.equals(groupId)) {
                    // return ID of the existing workflow
                    return fogWorkflow.getId();
                }
            }
        }

        // No running workflow -> run a new one
        try {
            RecoveryManagerImpl.FailoverWorkflowResultWrapper workflowResultWrapper = null;
            // The manager call is chosen by type: FAILOVER_TEST starts a test failover, and any
            // other type starts a full failover.
            if (jobType == JobType.FAILOVER_TEST) {
                workflowResultWrapper = getRecoveryManager().testFailoverStart(groupId);
            } else {
                workflowResultWrapper = getRecoveryManager().failover(groupId);
            }
            return workflowResultWrapper.jobId;
        } catch (RecoveryException e) {
            throw new PelvemexException(e);
        }
    }
}
