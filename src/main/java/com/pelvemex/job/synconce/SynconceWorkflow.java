/*
 * Drives a one-task workflow that syncs a failover group once: the constructor builds the id, sets
 * the single SYNCONCE state, queues a SynconceTask, persists and saves initial progress. The task
 * then sets statsId and refreshes progress, and next records the outcome and ends the workflow.
 * Each saveJobProgress call rebuilds the progress if needed, fills in the group's member ids as
 * target VMs and registers it with JobService.
 */
package com.pelvemex.job.synconce;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.JobService;
import com.pelvemex.job.runtime.BaseWorkflow;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.WorkflowResult;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.recovery.RecoveryManagerImpl;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.ServiceGroupMember;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

@XStreamAlias("SynconceWorkflow")
public class SynconceWorkflow extends BaseWorkflow
{
    public enum State
    {
        SYNCONCE
    }

    private static final transient long serialVersionUID = 1L;
    private State state;
    private String groupId;
    private String statsId = null;

    public SynconceWorkflow(String groupId)
    {
        // The id is the simple class name, an '@' and the System.nanoTime() value, e.g.
        // SynconceWorkflow@123456789.
        this.id = SynconceWorkflow.class.getSimpleName() + "@" + Long.toString(System.nanoTime());
        this.groupId = groupId;

        this.jobType = JobType.SYNCONCE;
        this.state = State.SYNCONCE;
        current = getSynconceTask();
        // The workflow is persisted before the first saveJobProgress, which registers it with
        // JobService.
        persist();
        saveJobProgress("Initializing the synconce workflow.");
    }

    @Override
    public Task next(Task current)
    {
        // Any outcome other than FINISHED_FAILED counts as success. jobState is set before
        // saveJobProgress so updateJobProgress sees it when setting the error flag, and returning
        // null ends the workflow after its one task.
        if (current.getOutcome() == TaskOutcome.FINISHED_FAILED)
        {
            jobState = JobState.FAILED;
            result = WorkflowResult.createError(id, current.getTaskName() + " has failed.");
            saveJobProgress("Failed to complete synconce workflow tasks.");
        }
        else
        {
            jobState = JobState.SUCCESS;
            result = WorkflowResult.createGenericOkInstance(id);
            saveJobProgress("Completed synconce workflow tasks successfully.");
        }
        return null;
    }

    public State getState()
    {
        return state;
    }

    /**
     * Synchronized on the workflow, so concurrent callers update and register the shared progress
     * one at a time.
     */
    public synchronized void saveJobProgress(String statusMessage)
    {
        updateJobProgress(statusMessage);
        // Set the task name to the state of the job
        progress.setTaskName(getState().name());
        JobService.getInstance().registerWorkflowProgress(this);
        RecoveryManagerImpl.logRecoveryDebugMessage(progress.toString());
    }

    public void setStatsId(String statsId)
    {
        this.statsId = statsId;
    }

    public String getStatsId()
    {
        return statsId;
    }

    public String getGroupId()
    {
        return groupId;
    }

    protected SynconceTask getSynconceTask()
    {
        return new SynconceTask();
    }

    private void updateJobProgress(String statusMessage)
    {
        // Progress is rebuilt when absent or when its workflow id is blank, taking this workflow's
        // id, job type and current job state.
        if (progress == null || StringUtils.isBlank(progress.getWorkflowId()))
        {
            // recreate the progress object
            progress = new JobProgress(getId());
            progress.setJobType(getJobType());
            progress.setJobState(this.getJobState());
        }
        // The error flag is true only when jobState is FAILED, which next sets before calling
        // here.
        progress.setProgressError(jobState == JobState.FAILED);
        updateTaskStatus(null, statusMessage);
        FailoverGroup group = (FailoverGroup) ServiceGroupManagerImpl.getInstance().getServiceGroup(groupId);
        if (group != null)
        {
            Collection<ServiceGroupMember> members = group.getAllMembers();
            // The target list is replaced only when the group has members; a null or empty member
            // collection leaves the previous list in place.
            if (CollectionUtils.isNotEmpty(members))
            {
                List<String> vmIds = new ArrayList<String>();
                for (ServiceGroupMember member : members)
                {
                    vmIds.add(member.getId());
                }
                progress.setTargetVmIds(vmIds);
            }
        }
        else
        {
            // A missing group is only logged; the service group id is still set below.
            RecoveryManagerImpl.logRecoveryDebugMessage("Failed to locate the failover group by ID '" + groupId + " while setting the target member Ids.");
        }
        progress.setServiceGroupId(groupId);
    }
}
