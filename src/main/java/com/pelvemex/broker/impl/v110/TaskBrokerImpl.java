/*
 * Serves job queries and job actions for the REST layer by reading JobProgress records from a
 * JobService and turning them into Task objects. getJobs polls the job service once a second until
 * at least one job matches or the filter's timeout runs out, and it keeps only the newest task for
 * each set of targets and type. acknowledgeJob and cancelJob check the job's state before passing
 * the call to the job service. createRemoteCopyJob resolves the snapshot, calls getJobs to refuse
 * a second remote copy for a VM whose earlier copy is unfinished, then starts the copy and returns
 * its Task. Public methods that need the job service or snapshot inventory fill an unset field
 * from the singleton, so the setters are optional.
 */
package com.pelvemex.broker.impl.v110;

import com.pelvemex.api.rest.v110.broker.BaseManagedEntityBroker;
import com.pelvemex.api.rest.v110.broker.TaskBroker;
import com.pelvemex.api.rest.v110.dto.EntityTargetType;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.PageFilterSpec;
import com.pelvemex.api.rest.v110.dto.Task;
import com.pelvemex.api.rest.v110.dto.TaskFilterSpec;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.VirtualMachineCloneSpec;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.job.JobService;
import com.pelvemex.job.repl.RemoteCopyWorkflow;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.platform.dataTransfer.RemoteCopyJobReplStats;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.repl.RemoteCopyManager;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.vcenter.SnapshotPelvemexUuid;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TaskBrokerImpl extends BaseManagedEntityBroker<Task> implements TaskBroker {
    protected static Logger logger = Logger.getLogger("job");

    /**
     * Stays null until setJobService or the first public call that needs it; adaptJobEntity reads
     * it directly, so it relies on its callers having filled it.
     */
    protected JobService jobService = null;
    protected SnapshotInventory snapshotInventory = null;
    // Time to sleep before issuing the soonest search, 1 second
    protected static long JOB_FETCH_SLEEP_TIME = 1000;

    public void setJobService(JobService jobService) {
        this.jobService = jobService;
    }

    public void setSnapshotInventory(SnapshotInventory snapshotInventory) {
        this.snapshotInventory = snapshotInventory;
    }

    @Override
    public Task getManagedEntity(Uuid meUuid) throws PelvemexException {
        return null;
    }

    @Override
    public List<Task> searchManagedEntities(MultivaluedMap<String, String> queryParameters) {
        return null;
    }

    /**
     * Scans every job id when the filter has no job id, otherwise looks up only that job. The loop
     * repeats with a one-second sleep until the page is non-empty, the total sleep reaches the
     * timeout, or the thread is interrupted. Example: a timeout of 3 seconds gives requestTimeout
     * 3000, and an empty result is rescanned after 1000, 2000 and 3000 ms, so there are four scans
     * in all. With a null filter requestTimeout is 0, so there are two scans.
     */
    @Override
    public Page getJobs(PageFilterSpec params) {
        Page page = new Page(params);

        long startFindTime = System.currentTimeMillis();
        if (jobService == null) {
            jobService = JobService.getInstance();
        }
        long sleepTime = 0;
        TaskFilterSpec jobFilter = params.getTaskFilter();
        // Milliseconds; zero when there is no filter.
        long requestTimeout = (jobFilter != null) ? (jobFilter.getTimeoutSeconds() * 1000) : 0;

        // filter to return completed jobs if they are less than 30 minutes old.
        final long completionTimeoutLimit = jobFilter != null ? 30 * 60 * 1000 : 0;
        // With a null filter this is 0, so successful jobs are returned whatever their age.
        long completionTimeout = completionTimeoutLimit;

        // caching time here for comparison, so there isn't a system time discrepancy.
        long nowTime = Calendar.getInstance().getTimeInMillis();
        // Collected here and logged once after the loop rather than once per id.
        List<String> jobIdsWithBlankProgress = new ArrayList<>();
        List<String> jobIdsWithBlankId = new ArrayList<>();

        do {
            // A null filter and a filter without a job id both take the full scan.
            if ((jobFilter == null || jobFilter.getJobId() == null)) {
                List<String> jobIds = jobService.getJobIds();

                for (String jobId : jobIds) {

                    if (jobId != null) {

                        JobProgress progress = jobService.getJobProgress(jobId);

                        if (progress == null) {
                            jobIdsWithBlankProgress.add(jobId);
                            continue;
                        }

                        if (StringUtils.isBlank(progress.getWorkflowId())) {
                            jobIdsWithBlankId.add(jobId);
                            continue;
                        }

                        // if use has acknowledged, then don't display the job (equivalent to delete Job)
                        // also do not display jobs that are not supported
                        if (!progress.isAcknowledged()
                                && isSupportedJobType(progress.getJobType())) {

                            boolean isFilterMatch = isJobFilterMatch(jobFilter, progress, jobId);

                            // Only SUCCESS jobs expire; failed and cancelled jobs stay visible.
                            // Example: a job last updated 31 minutes ago has an elapsed time of
                            // 1,860,000 ms, which exceeds 1,800,000, so it is dropped.
                            boolean isCompletionTimeoutMatch = true;
                            if (progress.getJobState() == JobState.SUCCESS &&
                                    completionTimeout > 0) {
                                long elapsedCompletionTime = nowTime - progress.getLastUpdatedTime();

                                if (elapsedCompletionTime > completionTimeout) {
                                    isCompletionTimeoutMatch = false;
                                }
                            }

                            if (isFilterMatch && isCompletionTimeoutMatch) {
                                Task job = new Task();
                                adaptJobEntity(job, progress);

                                // Only the most recent job for a given snapshot-jobtype should be returned
                                boolean foundYoungerJob = false;
                                boolean foundExistingJobForTargets = false;

                                // Keeps at most one task per pair of equal target-id list and
                                // type. The scan runs backwards and stops at the first match. If
                                // the task already on the page was created earlier, it is removed
                                // and the new one is added. Otherwise the new one is skipped, and
                                // that includes equal creation dates. Tasks with null target ids
                                // are never deduplicated.
                                if (page.getItems().size() > 0) {
                                    for (int i = page.getItems().size() - 1; i >= 0; i--) {
                                        Task existingJob = (Task) page.getItems().get(i);
                                        if (existingJob.getTargetIds() != null && job.getTargetIds() != null &&
                                                existingJob.getTargetIds().equals(job.getTargetIds()) &&
                                                existingJob.getType() == job.getType()) {
                                            foundExistingJobForTargets = true;
                                            if (existingJob.getCreateDate().before(job.getCreateDate())) {
                                                foundYoungerJob = true;
                                                page.getItems().remove(i);
                                            }
                                            break;
                                        }
                                    }
                                }

                                if (!foundYoungerJob && foundExistingJobForTargets) {
                                    continue;
                                }

                                ((List) page.getItems()).add(job);
                            }
                        }

                    }
                }

            } else {
                // A single-job lookup does not retry when the job is unknown or has a blank
                // workflow id; break leaves the do-while at once.
                JobProgress progress = jobService.getJobProgress(jobFilter.getJobId());

                if (progress == null) {
                    jobIdsWithBlankProgress.add(jobFilter.getJobId());
                    break;
                }

                if (StringUtils.isBlank(progress.getWorkflowId())) {
                    jobIdsWithBlankId.add(jobFilter.getJobId());
                    break;
                }

                if (isJobFilterMatch(jobFilter, progress, jobFilter.getJobId())) {
                    Task job = new Task();
                    adaptJobEntity(job, progress);
                    ((List) page.getItems()).add(job);
                }
            }

            // Stops at the first pass that finds anything, so a long timeout only adds waiting
            // when nothing matches.
            if (page.getItems().size() > 0) {
                break;
            }

            // The sleepTime > 0 test forces at least one sleep and rescan, even when
            // requestTimeout is 0.
            if (sleepTime > 0 && sleepTime >= requestTimeout) {
                break;
            }

            try {
                Thread.sleep(JOB_FETCH_SLEEP_TIME);
                sleepTime += JOB_FETCH_SLEEP_TIME;
            } catch (InterruptedException e) {
                // On interrupt the page is returned as it stands, which is empty here.
                logger.error("Error waiting to fetch jobs.", e);
                break;
            }

        } while (true);

        if (jobIdsWithBlankId.size() > 0) {
            String jobIdsWithBlankIdStr = Util.listToString(jobIdsWithBlankId, "");

            // Reduce log spam from the following message
            if (jobIdsWithBlankId.size() > 5) {
                int howManyMore = jobIdsWithBlankId.size() - 5;

                jobIdsWithBlankIdStr += "... (" + howManyMore + " more)";

            }

            Log.log(Log.Message.WF_JOB_NULL_OR_EMPTY_PROGRESS_OR_ID, "workflow Id", jobIdsWithBlankIdStr);
        }

        if (jobIdsWithBlankProgress.size() > 0) {
            String jobIdsWithBlankProgressStr = Util.listToString(jobIdsWithBlankProgress, "");

            // Reduce log spam from the following message
            if (jobIdsWithBlankProgress.size() > 5) {
                int howManyMore = jobIdsWithBlankProgress.size() - 5;

                jobIdsWithBlankProgressStr += "... (" + howManyMore + " more)";

            }
            Log.log(Log.Message.WF_JOB_NULL_OR_EMPTY_PROGRESS_OR_ID, "progress", jobIdsWithBlankProgressStr);
        }

        // Wall time of the whole search, including the sleeps between passes.
        page.setCompletedIn(System.currentTimeMillis() - startFindTime);
        return page;
    }

    /**
     * Treats a type as supported when Task.TaskType.getType accepts its name. Only an
     * IllegalArgumentException from that call makes it unsupported, and a null type counts as
     * supported.
     */
    private boolean isSupportedJobType(JobType jobType) {
        boolean isSupported = true;
        try {
            if (jobType != null) {
                Task.TaskType.getType(jobType.name());
            }

        } catch (IllegalArgumentException iae) {
            return false;
        }
        return isSupported;
    }

    /**
     * A null filter matches every job. A type or state filter fails the match when the job's value
     * differs or cannot be mapped to the Task enum (getType throws IllegalArgumentException).
     */
    private boolean isJobFilterMatch(TaskFilterSpec jobFilter, JobProgress progress, String jobId) {
        Task.TaskType paramsJobType = jobFilter != null ? jobFilter.getJobType() : null;
        Task.TaskState paramsJobState = jobFilter != null ? jobFilter.getJobState() : null;

        if (paramsJobType != null) {
            try {
                if (Task.TaskType.getType(progress.getJobType().name()) != paramsJobType) {
                    return false;
                }
            } catch (IllegalArgumentException iae) {
                return false;
            }
        }

        try {
            if (paramsJobState != null && Task.TaskState.getType(progress.getJobState().name()) != paramsJobState) {
                return false;
            }
        } catch (IllegalArgumentException iae) {
            return false;
        }

        // A blank target id means no target restriction; a job with no target list never matches a
        // non-blank target id.
        if (jobFilter != null && !StringUtils.isBlank(jobFilter.getTargetId()) &&
                (progress.getTargetVmIds() == null ||
                        (progress.getTargetVmIds() != null &&
                                !progress.getTargetVmIds().contains(jobFilter.getTargetId())))) {
            return false;
        }

        return true;
    }

    @Override
    public boolean isJobCancelable(String jobId) {
        if (jobService == null) {
            jobService = JobService.getInstance();
        }
        return jobService.isJobCancelable(jobId);
    }

    /**
     * Only jobs in a terminal state (CANCELLED, FAILED or SUCCESS) can be acknowledged. Once a job
     * is acknowledged, getJobs' full scan no longer returns it.
     */
    @Override
    public void acknowledgeJob(String jobId) throws PelvemexException {
        if (jobService == null) {
            jobService = JobService.getInstance();
        }
        JobProgress jobProgress = jobService.getJobProgress(jobId);

        if (jobProgress == null) {
            Log.log(Log.Message.WF_JOB_ACKNOWLEDGE_FAILED, "Unknown Type", jobId, "Job does not exist.");
            throw new PelvemexException("Job does not exist");
        }

        // Check is the job in terminal state.
        if (jobProgress.getJobState() != JobState.CANCELLED &&
                jobProgress.getJobState() != JobState.FAILED &&
                jobProgress.getJobState() != JobState.SUCCESS) {
            Log.log(Log.Message.WF_JOB_ACKNOWLEDGE_FAILED, jobProgress.getJobType().name(), jobId,
                    "Job is currently in a " + jobProgress.getJobState().name().toLowerCase() + " state.");
            throw new PelvemexException("The job is currently running.");
        }

        jobService.acknowledgeJobProgress(jobId);
    }

    /**
     * Only QUEUED or RUNNING jobs are passed on for cancellation. Any other state raises an error
     * whose message names the target VMs.
     */
    @Override
    public void cancelJob(String jobId) throws PelvemexException {
        if (jobService == null) {
            jobService = JobService.getInstance();
        }
        JobProgress jobProgress = jobService.getJobProgress(jobId);

        if (jobProgress == null) {
            String message = Log.log(Log.Message.WF_JOB_CANCEL_FAILED, "[not available]", "Job does not exist.");
            throw new PelvemexException(message);
        }

        if (jobProgress.getJobState() != JobState.QUEUED &&
                jobProgress.getJobState() != JobState.RUNNING) {

            List<String> vmNames = new ArrayList<>();
            if (jobProgress.getTargetVmIds() != null) {
                for (String vmId : jobProgress.getTargetVmIds()) {
                    // A VM the hypervisor cannot resolve is listed by its raw id instead of its
                    // name.
                    VirtualMachine legacyVm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(vmId);
                    if (legacyVm != null) {
                        vmNames.add(legacyVm.name());
                    } else {
                        vmNames.add(vmId);
                    }
                }
            }
            String vmList = Util.printableString(vmNames, 16);
            String message = Log.log(Log.Message.WF_JOB_CANCEL_FAILED,
                    vmList, "Job is currently in a " + jobProgress.getJobState().name().toLowerCase() + " state.");
            throw new PelvemexException(message);
        }
        jobService.cancelJob(jobId);
    }

    /**
     * Validates, starts and describes a remote copy. Every failure before the copy starts,
     * including exceptions thrown inside getJobs, becomes a single logged PelvemexException.
     */
    @Override
    public Task createRemoteCopyJob(VirtualMachineCloneSpec remoteCopyConfig) throws PelvemexException {
        if (jobService == null) {
            jobService = JobService.getInstance();
        }
        if (snapshotInventory == null) {
            snapshotInventory = SnapshotInventoryImpl.getInstance();
        }

        String existingJobValidateError = null;
        // Initialised so the value is definitely assigned after the try. Every path that throws
        // before reassigning it also sets the error, so this initial value never reaches
        // RemoteCopyManager.
        SnapshotGlobalIdWrapper snapshotId = new SnapshotGlobalIdWrapper("", -1);
        try {
            SnapshotPelvemexUuid snapPelvemexUuid = new SnapshotPelvemexUuid(remoteCopyConfig.getSnapshotId());

            snapshotId = snapshotInventory.getSnapshotGlobalIdToSnapshotId(snapPelvemexUuid);

            SnapshotAttributes attrs = snapshotInventory.getSnapshotAttributes(snapshotId);

            if (attrs == null) {
                existingJobValidateError = "Unable to obtain the snapshot information while creating a remote clone for the selected snapshot.";
            } else {
                String vmId = attrs.getVmId();

                PageFilterSpec requestParams = new PageFilterSpec();
                requestParams.setTarget(EntityTargetType.JOB);
                TaskFilterSpec jobFilter = new TaskFilterSpec();
                jobFilter.setJobType(Task.TaskType.REMOTE_COPY);
                jobFilter.setTargetId(vmId);
                requestParams.setTaskFilter(jobFilter);

                // When no REMOTE_COPY job targets this VM, getJobs sleeps at least once before
                // returning, so this check adds a delay of one second or more.
                Page page = getJobs(requestParams);
                List<? extends PelvemexObject> foundItems = page.getItems();
                if (foundItems != null) {
                    for (PelvemexObject jobEntity : foundItems) {
                        // Any unfinished remote copy for the same VM blocks the new request;
                        // finished ones do not.
                        if (!((Task) jobEntity).isJobDone()) {
                            existingJobValidateError = "Cannot start a new remote clone request until the current job for VM '" + vmId + "' is finished.";
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            existingJobValidateError = "Unable to obtain the snapshot information while creating a remote clone for the selected snapshot. Error: " + e.getMessage();
        }
        if (existingJobValidateError != null) {
            Log.log(Log.Message.WF_JOB_CREATE_FAILED, existingJobValidateError);
            throw new PelvemexException(existingJobValidateError);
        }

        String wfId = RemoteCopyManager.createRemoteCopyJob(snapshotId, remoteCopyConfig.getReplicationPathId(), remoteCopyConfig.getDirectoryName());
        if (wfId == null || wfId.isEmpty()) {
            logger.debug("Unable to obtain a workflow Id when creating a remote clone for snapshot: " + remoteCopyConfig.getSnapshotId());
            throw new PelvemexException("Unable to obtain a workflow Id when creating a remote clone for snapshot: " + remoteCopyConfig.getSnapshotId());
        }

        // The workflow id returned above also serves as the job id for the progress lookup.
        JobProgress progress = jobService.getJobProgress(wfId);
        if (progress == null) {
            logger.debug("Unable to obtain job progress when creating a remote clone for snapshot: " + remoteCopyConfig.getSnapshotId());
            throw new PelvemexException("Unable to obtain job progres when creating a remote clone for snapshot: " + remoteCopyConfig.getSnapshotId());
        }
        Task job = new Task();
        adaptJobEntity(job, progress);
        return job;


    }

    /**
     * Copies the progress record into the Task. The creation date comes from the job service and
     * drives the newest-wins deduplication in getJobs. Remaining time, percent and the link-name
     * property are set only when stats exist. The replConfigId property is added only for positive
     * ids.
     */
    private void adaptJobEntity(Task job, JobProgress progress) throws IllegalArgumentException {
        job.setUuid(new Uuid(progress.getWorkflowId()));
        job.setState(Task.TaskState.getType(progress.getJobState().name()));
        job.setType(Task.TaskType.getType(progress.getJobType().name()));
        // The target type is always SNAPSHOT, even though the target ids are VM ids.
        job.setTargetType(EntityTargetType.SNAPSHOT);
        job.setTargetIds(progress.getTargetVmIds());
        job.setProgressError(progress.isProgressError());

        List<Task.TaskProperty> propEntities = new ArrayList<>();
        if (progress.getStats() != null) {
            RemoteCopyJobReplStats rcReplStats = progress.getStats();
            job.setProgressSecondsRemaining(rcReplStats.getTimeRemainingInSecond());
            job.setProgressPercent((float) rcReplStats.getPercentCompleted());

            ReplLink replLink = ReplManager.getInstance().findReplLink(progress.getStats().getReplLinkId());
            if (replLink != null) {
                Task.TaskProperty propEntity = new Task.TaskProperty();
                propEntity.setName("replLinkName");
                propEntity.setValue(replLink.getLabel());
                propEntities.add(propEntity);
            }
        }
        long replConfigId = getReplVmConfigId(progress.getWorkflowId());
        if (replConfigId > 0) {
            Task.TaskProperty propEntity = new Task.TaskProperty();
            propEntity.setName("replConfigId");
            propEntity.setValue(Long.toString(replConfigId));
            propEntities.add(propEntity);
        }
        job.setProperties(propEntities);
        job.setIsCancelable(jobService.isJobCancelable(progress.getWorkflowId()));
        job.setCreateDate(new Date(jobService.getJobCreationTime(progress.getWorkflowId())));
        job.setProgressDescription(progress.getStatus());
    }

    /**
     * Returns -1 for unknown workflows and for workflows that are not RemoteCopyWorkflow. It
     * always asks the JobService singleton rather than the injected field.
     */
    public long getReplVmConfigId(String jobId) {
        Workflow workflow = JobService.getInstance().getWorkflow(jobId);

        if (workflow != null && (workflow instanceof RemoteCopyWorkflow)) {
            return ((RemoteCopyWorkflow) workflow).getReplVmConfigId();
        } else {
            return -1;
        }

    }

}
