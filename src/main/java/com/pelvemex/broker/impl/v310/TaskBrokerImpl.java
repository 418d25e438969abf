package com.pelvemex.broker.impl.v310;

import com.pelvemex.api.rest.v310.broker.TaskBroker;
import com.pelvemex.api.rest.v310.dto.EntityTargetType;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.Task;
import com.pelvemex.api.rest.v310.dto.TaskFilterSpec;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.job.JobService;
import com.pelvemex.job.repl.RemoteCopyWorkflow;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.v310.Adapter;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachine;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * REST broker for jobs. It lists jobs, polling until some are found, and acknowledges or cancels a
 * single job by id after checking its state.
 */
public class TaskBrokerImpl implements TaskBroker
{
    protected static Logger logger = Logger.getLogger("job");
    protected static long JOB_FETCH_SLEEP_TIME = 1000; // Ms of time to sleep before next fetch of jobs
    protected JobService jobService = null;
    protected SnapshotInventory snapshotInventory = null;


    public void setJobService(JobService jobService) {
        this.jobService = jobService;
    }

    public void setSnapshotInventory(SnapshotInventory snapshotInventory) { this.snapshotInventory = snapshotInventory; }

    /**
     * This method returns all the jobs in the system. It keeps polling if no
     * job was found.
     * If there are no jobs found till timeout, it will return an empty list.
     *
     * @param params - timeout and other criteria.
     * @return Page of jobs.
     */
    @Override
    public Page getJobs(TaskFilterSpec params)
    {

        // A null filter means no criteria, and the result Page is still built from it.
        if (params == null) {
            params = new TaskFilterSpec();
        }
        Page page = new Page(params);

        long startFindTime = System.currentTimeMillis();

        // A job service given through the setter takes precedence. Otherwise the shared instance
        // is fetched once and kept.
        if (jobService == null) {
            jobService = JobService.getInstance();
        }

        long sleepTime = 0;

        // Tasks are adapted with a snapshot target when the filter names none.
        EntityTargetType targetType = (params.getJobTarget() != null) ? params.getJobTarget() : EntityTargetType.SNAPSHOT;
        Task.TaskType taskType= params.getJobType();

        //timeout is specified in seconds. Let's convert it to ms
        long requestTimeout = params.getTimeoutInSeconds() * 1000;
        // In the all-jobs listing, jobs last updated more than 30 minutes (1,800,000 ms) before
        // this call are left out.
        long completionTimeout = 30 * 60 * 1000; //TODO : Eliminate this hardcoding.

        Calendar now = Calendar.getInstance();
        // Taken once, so every poll measures job age against the time the call started, not the
        // time of that pass.
        long nowTime = now.getTimeInMillis();

        // List of jobs which don't have a valid progress or Id
        List<String> jobIdsWithBlankProgress = new ArrayList<>();
        // Both lists keep growing across polls, so the same id can appear once per pass.
        List<String> jobIdsWithBlankId = new ArrayList<>();

        // Polls until at least one task is found or the slept time reaches the timeout. With a 5 s
        // timeout that is five sleeps of 1000 ms and six passes. A timeout of 0 still gives one
        // sleep and two passes.
        while (true) {

            // We know the query parameters contain an id. So, don't lookup all the jobs.
            if (params.getId() != null) {

                // Lookup by id skips the acknowledged, supported-type and age checks that the full
                // listing applies.
                JobProgress progress = jobService.getJobProgress(params.getId());

                if(progress == null)
                {
                    // A job with no progress ends polling at once and leaves the page empty.
                    jobIdsWithBlankProgress.add(params.getId());
                    break;
                }

                if(StringUtils.isBlank(progress.getWorkflowId()))
                {
                    jobIdsWithBlankId.add(params.getId());
                    break;
                }

                // A job that does not match leaves the page empty, so it is fetched again on each
                // pass until the timeout.
                if (isJobFilterMatch(params, progress, params.getId())) {
                    Task task = new Task();
                    Adapter.adaptJobProgressToTask(task, progress, jobService, targetType, taskType);
                    ((List) page.getItems()).add(task);
                }
            }
            // Get all jobs in the system
            else {
                List<String> jobIds = jobService.getJobIds();

                for (String jobId : jobIds) {
                    if (jobId != null) {

                        JobProgress progress = jobService.getJobProgress(jobId);

                       if(progress == null)
                       {
                           jobIdsWithBlankProgress.add(jobId);
                           continue;
                       }

                       if(StringUtils.isBlank(progress.getWorkflowId()))
                       {
                           jobIdsWithBlankId.add(jobId);
                           continue;
                       }

                       // Ignore jobs which are already acknowledged or are not supported.
                       if(progress.isAcknowledged() || !isSupportedJobType(progress.getJobType()))
                           continue;

                        boolean isFilterMatch = isJobFilterMatch(params, progress, jobId);
                        boolean isCompletionTimeoutMatch = true;
                        if (completionTimeout > 0)
                        {
                           // Example: a job last updated 40 minutes before the call gives
                           // 2,400,000 ms. That is over the 1,800,000 ms limit, so the job is
                           // excluded.
                           long elapsedCompletionTime = (nowTime - progress.getLastUpdatedTime());

                           // Filter match should return false if the completion time is outside the configured time out.
                           if (elapsedCompletionTime > completionTimeout) {
                               isCompletionTimeoutMatch = false;
                           }

                         }
                        // If filter does not match, move to the next progress.
                        if(isFilterMatch && isCompletionTimeoutMatch) {
                            Task task = new Task();
                            Adapter.adaptJobProgressToTask(task, progress, jobService, targetType, taskType);

                            // Every matching cloud restore task is kept. For other types only the
                            // newest task per equal target-id list and task type is kept.
                            if(Task.TaskType.CLOUD_RESTORE == taskType)
                                ((List) page.getItems()).add(task);
                            else {
                                /**
                                 * The following gets the latest job per targets.
                                 * TODO: There may be a subtle case of trying to get the latest job
                                 * when 2 jobs are submitted at the same time. Ignore this edge case for now.
                                 */

                                boolean foundYoungerJob = false;
                                boolean foundExistingJobForTargets = false;

                                // Look for existing non-cloud restore jobs perhaps already added
                                if(page.getItems().size() > 0) {
                                    // Scans from the end and stops at the first task with the same
                                    // targets and type. Each add either replaces that task or is
                                    // skipped, so the page holds at most one such task.
                                    for (int i = page.getItems().size() - 1; i >= 0; i--) {
                                        Task existingJob = (Task) page.getItems().get(i);

                                        // If there are existing jobs for the target and for the same job type...
                                        if (existingJob.getTargetIds() != null &&
                                                task.getTargetIds() != null) {
                                            if (existingJob.getTargetIds().equals(task.getTargetIds()) &&
                                                    existingJob.getType() == task.getType()) {

                                                // When the create dates are equal, the existing task
                                                // stays and the new one is dropped.
                                                foundExistingJobForTargets = true;

                                                // Found a younger job, remove the existing job...
                                                if (existingJob.getCreateDate().before(task.getCreateDate())) {
                                                    foundYoungerJob = true;
                                                    page.getItems().remove(i);
                                                }

                                                break;
                                            }
                                        }
                                    }
                                }
                                // Add the job if we found a younger job or
                                // we didn't find any jobs for the target
                                if(foundYoungerJob || !foundExistingJobForTargets) {
                                    ((List) page.getItems()).add(task);
                                }
                            }
                        }
                    }
                }
            }
            // Do we need to break out of the polling loop?
            if (page.getItems().size() > 0 ||           // Break if any jobs in the list
                    (sleepTime > 0 && sleepTime >= requestTimeout))  // or we have slept and the sleep time has reached the request timeout.
                {
                    break;
                }
                // Sleep for a sometime before searching again
            else {
                try {
                    // An interrupt ends polling and returns the page, which is empty at this
                    // point.
                    Thread.sleep(JOB_FETCH_SLEEP_TIME);
                    sleepTime += JOB_FETCH_SLEEP_TIME;
                } catch (InterruptedException e) {
                    logger.error("Error waiting to fetch jobs.", e);
                    break;
                }
            }
        }

        // Log a message if we encounter corrupt job ids
        if(jobIdsWithBlankId.size() > 0) {
            String jobIdsWithBlankIdStr = Util.listToString(jobIdsWithBlankId, "");
            // Past five ids, the count of the rest is appended. For example, 8 ids add "... (3
            // more)".
            if(jobIdsWithBlankId.size() > 5)
            {
                int howManyMore = jobIdsWithBlankId.size() - 5;
                jobIdsWithBlankIdStr += "... (" + howManyMore + " more)";
            }
            Log.log(Log.Message.WF_JOB_NULL_OR_EMPTY_PROGRESS_OR_ID, "workflow Id", jobIdsWithBlankIdStr);
        }
        // Log a message if we encounter jobs without progress
        if(jobIdsWithBlankProgress.size() > 0) {
            String jobIdsWithBlankProgressStr = Util.listToString(jobIdsWithBlankProgress, "");
            if(jobIdsWithBlankProgress.size() > 5)
            {
                int howManyMore = jobIdsWithBlankProgress.size() - 5;
                jobIdsWithBlankProgressStr += "... (" + howManyMore + " more)";
            }
            Log.log(Log.Message.WF_JOB_NULL_OR_EMPTY_PROGRESS_OR_ID, "progress", jobIdsWithBlankProgressStr);
        }
        long endFindTime = System.currentTimeMillis();
        // The reported time covers the whole call, including sleeps.
        page.setCompletedIn(endFindTime - startFindTime);

        return page;
    }

    /**
     * A null job type counts as supported. A type whose name has no Task.TaskType counterpart does
     * not.
     */
    private boolean isSupportedJobType(JobType jobType) {
        boolean isSupported = true;
        try
        {
            if(jobType != null)
                Task.TaskType.getType(jobType.name());
            return isSupported;
        }
        catch(IllegalArgumentException iae)
        {
            return false;
        }
    }

    /**
     * Every criterion that is set must hold: type, state, target VM and id prefix. Criteria left
     * unset are ignored.
     */
    private boolean isJobFilterMatch(TaskFilterSpec jobFilter, JobProgress progress, String jobId) {

        Task.TaskType paramsJobType = (jobFilter != null) ? jobFilter.getJobType() : null;
        Task.TaskState paramsJobState = (jobFilter != null) ? jobFilter.getState() : null;

        if (paramsJobType != null) {
            // A job type or state with no API counterpart is reported as a mismatch, not raised as
            // an error.
            try
            {
                if(progress.getJobType() == null || Task.TaskType.getType(progress.getJobType().name()) != paramsJobType)
                {
                    return false;
                }
            }
            // Either client or the server is out of sync
            catch(IllegalArgumentException iae)
            {
                return false;
            }
        }

        try
        {
            if (paramsJobState != null) {
                if(Task.TaskState.getType(progress.getJobState().name()) != paramsJobState) {
                    return false;
                }
            }
        }
        // Either client or the server is out of sync
        catch(IllegalArgumentException iae)
        {
            return false;
        }

        // Job does not target the vm. It should not be added
        if((!StringUtils.isBlank(jobFilter.getTargetId())) &&
                (progress.getTargetVmIds() == null || (progress.getTargetVmIds() != null && !progress.getTargetVmIds().contains(jobFilter.getTargetId())))) {
            return false;
        }

        // If a filter is specified but it does not match the starting characters then
        // this is not the job we are looking for.
        if((!StringUtils.isBlank(jobFilter.getStartsWithId())) &&
                (StringUtils.isBlank(jobId) || !jobId.startsWith(jobFilter.getStartsWithId()))) {
            return false;
        }

        return true;
    }

    @Override
    public boolean isJobCancelable(String jobId)
    {
        if(jobService == null) {
            jobService = JobService.getInstance();
        }
        return jobService.isJobCancelable(jobId);
    }


    @Override
    public void acknowledgeJob(String jobId) throws PelvemexException
    {
        if(jobService == null) {
            jobService = JobService.getInstance();
        }
        JobProgress jobProgress = jobService.getJobProgress(jobId);

        // A missing job is both logged and thrown as an error.
        if(jobProgress == null)
        {
            Log.log(Log.Message.WF_JOB_ACKNOWLEDGE_FAILED, "Unknown Type", jobId, "Job does not exist.");
            throw new PelvemexException("Job does not exist");
        }

        // Only jobs in non-active state can be cleared.
        if(jobProgress.getJobState() != JobState.CANCELLED && jobProgress.getJobState() != JobState.FAILED &&
                jobProgress.getJobState() != JobState.SUCCESS)
        {
            Log.log(Log.Message.WF_JOB_ACKNOWLEDGE_FAILED, jobProgress.getJobType().name(), jobId, "Job is currently in a " + jobProgress.getJobState().name().toLowerCase() + " state.");
            throw new PelvemexException("The job is currently running.");
        }
        try
        {
            // Once acknowledged, a job is skipped by the full listing in getJobs. A lookup by id
            // still returns it.
            jobService.acknowledgeJobProgress(jobId);
        }
        catch(Exception te)
        {
            // Only the message of the failure is kept; its type and stack trace are dropped.
            throw new PelvemexException(te.getMessage());
        }
    }

    @Override
    public void cancelJob(String jobId) throws PelvemexException
    {
        if(jobService == null) {
            jobService = JobService.getInstance();
        }

        JobProgress jobProgress = jobService.getJobProgress(jobId);

        if(jobProgress == null)
        {
            String message = Log.log(Log.Message.WF_JOB_CANCEL_FAILED, "[not available]", "Job does not exist.");
            throw new PelvemexException(message);
        }

        // Only active jobs can be cancelled.
        if(jobProgress.getJobState() != JobState.QUEUED && jobProgress.getJobState() != JobState.RUNNING)
        {
            // The error text names each target VM, or shows its raw id when the VM is not found.
            List<String> vmNames = new ArrayList<String>();

            if(jobProgress.getTargetVmIds() != null)
            {
                for(String vmId : jobProgress.getTargetVmIds())
                {
                    VirtualMachine legacyVm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(vmId);
                    if(legacyVm != null)
                    {
                        vmNames.add(legacyVm.name());
                    }
                    else
                    {
                        vmNames.add(vmId);
                    }
                }
            }

            String vmList = Util.printableString(vmNames, 16);
            String message = Log.log(Log.Message.WF_JOB_CANCEL_FAILED, vmList, "Job is currently in a " + jobProgress.getJobState().name().toLowerCase() + " state.");
            throw new PelvemexException(message);
        }
        try
        {
            jobService.cancelJob(jobId);
        }
        catch(Exception te)
        {
            throw new PelvemexException(te.getMessage());
        }
    }

    /**
     * Returns -1 when no workflow exists for the id or it is not a remote copy. Uses the shared
     * job service, not the injected one.
     */
    public long getReplVmConfigId(String jobId) {

        JobService jobsvcInstance = JobService.getInstance();
        Workflow workflow = jobsvcInstance.getWorkflow(jobId);
        if ((workflow != null) && (workflow instanceof RemoteCopyWorkflow)) {
            return ((RemoteCopyWorkflow)workflow).getReplVmConfigId();
        }

        return -1;
    }
}
