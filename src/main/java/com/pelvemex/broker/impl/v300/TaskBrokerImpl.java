/*
 * Answers task queries and commands by reading job progress from JobService and turning it into
 * Task objects. getJobs polls JobService and filters each job through isSupportedJobType,
 * isJobFilterMatch and an age check on successful jobs. It keeps the newest task per type and
 * target list and returns them in a Page. createRemoteCopyJob calls getJobs to refuse a new remote
 * copy while the snapshot's VM still has an unfinished one, then starts it through
 * RemoteCopyManager. adaptJobEntity is the shared conversion step. The jobService and
 * snapshotInventory fields come from the setters or, if still null, from their singletons the
 * first time a job method needs them.
 */
package com.pelvemex.broker.impl.v300;

import com.pelvemex.api.rest.v110.broker.BaseManagedEntityBroker;
import com.pelvemex.api.rest.v110.dto.EntityTargetType;
import com.pelvemex.api.rest.v110.dto.Task;
import com.pelvemex.api.rest.v110.dto.TaskFilterSpec;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.VirtualMachineCloneSpec;
import com.pelvemex.api.rest.v300.broker.TaskBroker;
import com.pelvemex.api.rest.v300.dto.Page;
import com.pelvemex.api.rest.v300.dto.PageFilterSpec;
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

public class TaskBrokerImpl extends BaseManagedEntityBroker<Task>
        implements TaskBroker {
    /**
     * Static and shared by every instance; it writes to the log category named "job" rather than
     * one named after the class.
     */
    protected static Logger logger = Logger.getLogger("job");
    /**
     * Poll interval for getJobs. Each empty pass sleeps this long and adds it to the elapsed sleep
     * total, so the filter timeout is counted in whole intervals. It is static and not final, so
     * changing it affects every instance.
     */
    protected static long JOB_FETCH_SLEEP_TIME = 1 * 1000L; // 1 sec
    /**
     * Stays null until setJobService is called; the public job methods fall back to
     * JobService.getInstance(). adaptJobEntity reads it without that fallback, so it depends on
     * its callers having filled it first.
     */
    protected JobService jobService = null;
    /**
     * Used only by createRemoteCopyJob, which falls back to SnapshotInventoryImpl.getInstance()
     * while this is still null.
     */
    protected SnapshotInventory snapshotInventory = null;
    /**
     * Created once when the class loads and shared by all instances.
     */
    static com.pelvemex.broker.impl.v110.TaskBrokerImpl v110Broker = new com.pelvemex.broker.impl.v110.TaskBrokerImpl();
    public TaskBrokerImpl() {
    }
    
    public void setJobService(JobService jobService) {
        this.jobService = jobService;
    }

    public void setSnapshotInventory(SnapshotInventory snapshotInventory) {
        this.snapshotInventory = snapshotInventory;
    }

    @Override
    public Task getManagedEntity(Uuid meUuid) throws PelvemexException {
        // Job Ids are in string format, not Uuid format.
        return null;
    }

    /**
     * Returns null for any query, so callers of this generic search must handle a null list.
     */
    @Override
    public List<Task> searchManagedEntities(
            MultivaluedMap<String, String> queryParameters) {
        return null;
    }
    
    /*
     * Call Job Service and adapt job data to job entity objects.
     * - Acknowledged jobs and jobs of unsupported types are skipped.
     * - Successful jobs are skipped once their last update is older than 30 minutes.
     * - For jobs of the same type with the same targets, only the most recently created job is kept.
     * - If no job matches, poll again every JOB_FETCH_SLEEP_TIME until the filter timeout has elapsed.
     * - Job ids with missing progress or workflow id are logged.
     */
    @Override
    public Page getJobs(PageFilterSpec params) {
        // Page.getItems() is appended to through a raw List cast below, because its declared
        // element type does not accept Task directly.
        Page page = new Page(params);
        // The elapsed time reported through setCompletedIn is measured from here, so it includes
        // every poll and sleep.
        long startFindTime = System.currentTimeMillis();
        if ( jobService == null ) {
            jobService = JobService.getInstance();
        }
        // Total milliseconds slept so far. Only this total, not the wall clock, is compared with
        // requestTimeout.
        long sleepTime = 0L;
        TaskFilterSpec jobFilter = params.getTaskFilter();    
        long requestTimeout;
        if ( jobFilter != null ) {
            // Seconds become milliseconds. For example, 5 seconds gives 5000 ms, which allows six
            // passes with five one-second sleeps between them before the loop gives up.
            requestTimeout = (jobFilter.getTimeoutSeconds()) * 1000L;
        }
        else {
            requestTimeout = 0L;
        }
        final long MILLI_PER_MIN = 60 * 1000;
        final long LAST_STATE_CHANGE_IN_MIN = 30;
        // 30 minutes times 60000 ms gives 1,800,000 ms, the age limit applied to successful jobs.
        final long completionTimeout = LAST_STATE_CHANGE_IN_MIN * MILLI_PER_MIN;
        // Taken once before polling, so every later pass measures job age against the moment the
        // request began, not the current pass.
        long nowTime = Calendar.getInstance().getTimeInMillis();
        
        // The ids in these two lists are only logged after polling. In the all-jobs path they are
        // collected again on every pass, so one id can appear several times.
        List<String> jobIdsWithBlankProgress = new ArrayList<String>();
        List<String> jobIdsWithBlankId = new ArrayList<String>();
        
        while(true) {
            // The single-id path checks only type, state and target. It does not skip acknowledged
            // jobs, check the age of successful jobs or drop duplicate targets.
            if ( jobFilter != null && jobFilter.getJobId() != null ) {
                JobProgress progress = jobService.getJobProgress(jobFilter.getJobId());
                // A missing progress or workflow id ends polling at once, with no retry, even when
                // a timeout was requested.
                if ( progress == null ) {
                    jobIdsWithBlankProgress.add( jobFilter.getJobId() );
                    break;
                }
                if (StringUtils.isBlank(progress.getWorkflowId())) {
                    jobIdsWithBlankId.add( jobFilter.getJobId() );
                    break;
                }
                // A job that exists but does not match leaves the page empty, so polling repeats.
                // A filter with a job id and a state therefore waits until the job reaches that
                // state or the timeout runs out.
                if ( isJobFilterMatch(jobFilter, progress, jobFilter.getJobId())) {
                    Task job = new Task();
                    adaptJobEntity( job, progress );
                    ((List) page.getItems()).add(job);
                }
            }
            else {
                // The id list is fetched again on each pass, so jobs created while this method is
                // waiting are picked up.
                List<String> jobIds = jobService.getJobIds();
                for (String jobId:jobIds) {
                    // Null ids are skipped without being recorded in either log list.
                    if ( jobId == null ) {
                        continue;
                    }
                    JobProgress progress = jobService.getJobProgress(jobId);
                    if ( progress == null ) {
                        jobIdsWithBlankProgress.add( jobId );
                        continue;
                    }
                    if (StringUtils.isBlank(progress.getWorkflowId())) {
                        jobIdsWithBlankId.add( jobId );
                        continue;
                    }
                    // Acknowledged jobs and jobs whose type Task cannot map are dropped before any
                    // filter is applied.
                    if ( progress.isAcknowledged() || !isSupportedJobType(progress.getJobType()) ) {
                        continue;
                    }
                    boolean isFilterMatch = isJobFilterMatch(jobFilter, progress, jobId);
                    boolean isCompletionTimeoutMatch = true;
                    // Only SUCCESS jobs expire. FAILED and CANCELLED jobs stay listed at any age
                    // until they are acknowledged. A completionTimeout of zero would turn the age
                    // check off.
                    if ( progress.getJobState() == JobState.SUCCESS && completionTimeout > 0L) {
                        // Example: a success last updated 40 minutes before nowTime gives
                        // 2,400,000 ms, which is more than 1,800,000, so it is hidden. One updated
                        // 20 minutes earlier is kept.
                        long elapsedCompletionTime = nowTime - progress.getLastUpdatedTime();
                        if ( elapsedCompletionTime > completionTimeout ) {
                            isCompletionTimeoutMatch = false;
                        }
                    }
                    if (isFilterMatch == true && isCompletionTimeoutMatch == true) {
                        Task job = new Task();
                        adaptJobEntity( job, progress );
                        boolean foundYoungerJob = false;
                        boolean foundExistingJobForTargets = false;
                        if ( page.getItems().size() > 0) {
                            // The page holds at most one task for each pair of type and target
                            // list, so the scan can stop at the first match. Tasks whose target
                            // list is null are never treated as duplicates.
                            for (int i = page.getItems().size() - 1; i >= 0; i--) {
                                Task existingJob = (Task) page.getItems().get(i);
                                if ( existingJob.getTargetIds() != null && job.getTargetIds() != null && 
                                        existingJob.getTargetIds().equals( job.getTargetIds() ) && 
                                        existingJob.getType() == job.getType() ) {
                                    foundExistingJobForTargets = true;
                                    // The newer task replaces the older one. For example, tasks
                                    // created at t=100 and t=200 for the same VMs leave only the
                                    // t=200 task. With equal creation times, before() is false, so
                                    // the task already in the page is kept and the new one is
                                    // dropped.
                                    if ( existingJob.getCreateDate().before( job.getCreateDate() ) ) {
                                        foundYoungerJob = true;
                                        page.getItems().remove(i);
                                    }
                                    break;
                                }
                            }
                        }
                        // An equal or newer task already covers these targets, so this one is not
                        // added.
                        if (foundYoungerJob == false && foundExistingJobForTargets == true) {
                            continue;
                        }
                        ((List) page.getItems()).add(job);
                    }
                    else {
                        continue;
                    }
                }
            }
            // Any result ends polling at once, so a caller gets whatever matched on the first pass
            // that matched anything.
            if ( page.getItems().size() > 0 ) {
                break;
            }
            // The first empty pass always sleeps because sleepTime is still zero. With no filter
            // or a zero timeout there are therefore two passes and one interval of sleep before
            // this break.
            if ( sleepTime > 0L && sleepTime >= requestTimeout ) {
                break;
            }
            try {
                Thread.sleep( JOB_FETCH_SLEEP_TIME );
                sleepTime += JOB_FETCH_SLEEP_TIME;
            } catch (InterruptedException e) {
                logger.error("Error waiting to fetch jobs.", e);
                // An interrupt stops polling, and the page that is returned is still empty.
                break;
            }
        }
        if ( jobIdsWithBlankId.size() > 0 ) {
            String jobIdsWithBlankIdStr = Util.listToString(jobIdsWithBlankId, "");
            // With more than five ids, a suffix counts the ones past five. For example, 8 ids
            // append "... (3 more)".
            if ( jobIdsWithBlankId.size() > 5 ) {
                int howManyMore = jobIdsWithBlankId.size() - 5;
                jobIdsWithBlankIdStr += "... (" + howManyMore + " more)";
            }
            Log.log(Log.Message.WF_JOB_NULL_OR_EMPTY_PROGRESS_OR_ID, "workflow Id", jobIdsWithBlankIdStr );
        }
        if ( jobIdsWithBlankProgress.size() > 0 ) {
            String jobIdsWithBlankProgressStr = Util.listToString(jobIdsWithBlankProgress, "");
            if ( jobIdsWithBlankProgress.size() > 5 ) {
                int howManyMore = jobIdsWithBlankProgress.size() - 5;
                jobIdsWithBlankProgressStr += "... (" + howManyMore + " more)";
            }
            Log.log(Log.Message.WF_JOB_NULL_OR_EMPTY_PROGRESS_OR_ID, "progress", jobIdsWithBlankProgressStr );
        }
        page.setCompletedIn(System.currentTimeMillis() - startFindTime);
        return page;
    }

    /**
     * A null job type counts as supported. A type name that Task.TaskType.getType rejects with
     * IllegalArgumentException counts as unsupported.
     */
    private boolean isSupportedJobType(JobType jobType) {
        boolean isSupported = true;
        try {
            if ( jobType != null ) {
                Task.TaskType.getType( jobType.name() );
            }
        } catch (IllegalArgumentException iae) {
            isSupported = false;
        }
        return isSupported;
    }

    /**
     * A null filter, or a filter with no type, state or target set, matches every job.
     */
    private boolean isJobFilterMatch(TaskFilterSpec jobFilter, JobProgress progress, String jobId) {
        Task.TaskType paramsJobType = (jobFilter != null ? jobFilter.getJobType() : null );
        Task.TaskState paramsJobState = (jobFilter != null ? jobFilter.getJobState() : null );
        if ( paramsJobType != null ) {
            try {
                // A job whose type Task cannot map fails only when the filter asks for a type.
                // Without a type criterion it passes this check.
                if ( Task.TaskType.getType( progress.getJobType().name() ) != paramsJobType ) {
                    return false;
                }
            } catch (IllegalArgumentException iae) {
                return false;
            }
        }
        try {
            if ( paramsJobState != null ) {
                if ( Task.TaskState.getType( progress.getJobState().name() ) != paramsJobState ) {
                    return false;
                }
            }
        } catch (IllegalArgumentException iae) {
            return false;
        }
        // A target id that is null, empty or whitespace places no limit. Otherwise the job's
        // target VM list must contain it, and a job with no target list fails.
        if ( jobFilter != null && ! StringUtils.isBlank(jobFilter.getTargetId () ) ) {
            if ( progress.getTargetVmIds () == null || 
                    ( progress.getTargetVmIds () != null && !progress.getTargetVmIds().contains( jobFilter.getTargetId () ) ) ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isJobCancelable(String jobId) {
        // Job Ids are in string format
        if ( jobService == null ) {
            jobService = JobService.getInstance();
        }
        // Delegates directly to JobService and does not check first whether the job exists.
        return jobService.isJobCancelable( jobId );
    }

    /*
     * This api acknowledges the receipt of CANCELLED, FAILED, or SUCCESS for this job. 
     */
    @Override
    public void acknowledgeJob(String jobId) throws PelvemexException {
        String meaning = "";
        if ( jobService == null ) {
            jobService = JobService.getInstance();
        }
        JobProgress jobProgress = jobService.getJobProgress(jobId);
        // Job Ids are in string format
        String jobTypeStr = "Unknown Type";
        if ( jobProgress == null ) {
            meaning = "Job does not exist.";
            Log.log(Log.Message.WF_JOB_ACKNOWLEDGE_FAILED, jobTypeStr, jobId, meaning );
            throw new PelvemexException("Job does not exist");
        }
        // Only the terminal states CANCELLED, FAILED and SUCCESS can be acknowledged. For a QUEUED
        // job the log gives its actual state, but the exception text is the same for every state
        // that is not terminal.
        if ( jobProgress.getJobState() != JobState.CANCELLED && jobProgress.getJobState() != JobState.FAILED  && jobProgress.getJobState()  != JobState.SUCCESS ) {
            meaning = "Job is currently in a " + jobProgress.getJobState().name().toLowerCase() + " state." ;
            jobTypeStr = jobProgress.getJobType().name() ;
            Log.log(Log.Message.WF_JOB_ACKNOWLEDGE_FAILED, jobTypeStr, jobId, meaning );
            throw new PelvemexException("The job is currently running.");
        }
        // After this call, the all-jobs path of getJobs skips the job. A lookup by the job's id
        // still returns it.
        jobService.acknowledgeJobProgress( jobId );
    }
    
    /*
     * A workflow is canceled only while it is queued or running.
     */
    @Override
    public void cancelJob(String jobId) throws PelvemexException {
        if ( jobService == null ) {
            jobService = JobService.getInstance();
        }
        JobProgress jobProgress = jobService.getJobProgress(jobId);
        // Job Ids are in string format
        if ( jobProgress == null ) {
            String meaning = "Job does not exist." ;
            // Log.log returns the formatted message, which also becomes the exception text.
            String message = Log.log(Log.Message.WF_JOB_CANCEL_FAILED, "[not available]", meaning);
            throw new PelvemexException(message);
        }
        
        if ( jobProgress.getJobState() != JobState.QUEUED &&
                jobProgress.getJobState() != JobState.RUNNING) {
            // get the VM names 
            List<String> vmNames = new ArrayList<String>();
            // Each target VM id is resolved to its name for the error message. An id with no
            // matching VM is listed as the raw id.
            if ( jobProgress.getTargetVmIds() != null ) {
                for (String vmId:jobProgress.getTargetVmIds()) {
                    VirtualMachine legacyVm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(vmId);
                    if (legacyVm != null) {
                        vmNames.add( legacyVm.name() );
                    }
                    else {
                        // no VM found; use the VM id instead. 
                        vmNames.add( vmId );
                    }
                }
            }
            String vmList = Util.printableString( vmNames, 16 );
            String meaning = "Job is currently in a " + jobProgress.getJobState().name().toLowerCase() + " state." ;
            String message = Log.log(Log.Message.WF_JOB_CANCEL_FAILED, vmList, meaning);
            throw new PelvemexException(message);
        }
        // Reached only for QUEUED or RUNNING jobs; any other state has already thrown above.
        jobService.cancelJob( jobId );
    }

    /*
     * Create a RemoteCopyJob using a RemoteCopyConfig. Contacts RemoteCopyManager.createRemoteCopyJob to create the job.
     * Fails if a remote copy job for the snapshot's VM is still unfinished.
     * Returns the created job; throws PelvemexException if creation failed.
     */
    @Override
    public Task createRemoteCopyJob(VirtualMachineCloneSpec remoteCopyConfig) throws PelvemexException {
        if ( jobService == null ) {
            jobService = JobService.getInstance();
        }
        if ( snapshotInventory == null ) {
            snapshotInventory = SnapshotInventoryImpl.getInstance();
        }
        String existingJobValidateError = null;
        // Initialised so the variable is assigned on every path. Any path that leaves it
        // unreplaced also sets an error and throws before the remote copy call uses it.
        SnapshotGlobalIdWrapper snapshotId = new SnapshotGlobalIdWrapper("", -1L);
        // A break out of this labeled block jumps straight to the error check. Any exception
        // inside it is turned into an error message the same way.
        checkExistingJobs: {
            try {
                // first, find the vmId for the snapshot globalId in this configuration
                SnapshotPelvemexUuid snapPelvemexUuid = new SnapshotPelvemexUuid(remoteCopyConfig.getSnapshotId());
                snapshotId = snapshotInventory.getSnapshotGlobalIdToSnapshotId( snapPelvemexUuid );
                SnapshotAttributes attrs = snapshotInventory.getSnapshotAttributes( snapshotId );
                if ( attrs == null ) {
                    existingJobValidateError = "Unable to obtain the snapshot information while creating a remote clone for the selected snapshot."; 
                    break checkExistingJobs;
                }
                String vmId = attrs.getVmId();
                // Filter the job RESTful request for any existing jobs (public getJobs)
                PageFilterSpec requestParams = new PageFilterSpec();
                requestParams.setTarget( EntityTargetType.JOB );
                TaskFilterSpec jobFilter = new TaskFilterSpec();
                jobFilter.setJobType ( Task.TaskType.REMOTE_COPY );
                jobFilter.setTargetId ( vmId );
                requestParams.setTaskFilter( jobFilter );
                // Goes through the public getJobs, so only the newest unacknowledged remote copy
                // task for this VM is examined. A success older than 30 minutes is left out. When
                // no such task exists, the empty first pass makes this check wait at least one
                // JOB_FETCH_SLEEP_TIME.
                Page page = this.getJobs(requestParams);
                @SuppressWarnings("unchecked" )
                List<? extends PelvemexObject> foundItems = page.getItems();
                if ( foundItems != null ) {
                    for (PelvemexObject jobEntity:foundItems) {
                        // Any returned task that isJobDone reports as not finished blocks the new
                        // request.
                        if ( !( (Task) jobEntity).isJobDone() ) {
                            existingJobValidateError = "Cannot start a new remote clone request until the current job for VM '" + vmId + "' is finished."; 
                            break checkExistingJobs;
                        }
                    }
                }
            }
            catch ( Exception e ) {
                existingJobValidateError = "Unable to obtain the snapshot information while creating a remote clone for the selected snapshot. Error: " + e.getMessage(); 
            }
        }
        if ( existingJobValidateError != null ) {
            Log.log(Log.Message.WF_JOB_CREATE_FAILED, existingJobValidateError );
            throw new PelvemexException(existingJobValidateError);
        }
        //  Run the workflow
        String wfId = RemoteCopyManager.createRemoteCopyJob( snapshotId, remoteCopyConfig.getReplicationPathId(), remoteCopyConfig.getDirectoryName() );
        if ( wfId == null || wfId.isEmpty() ) {
            logger.debug( "Unable to obtain a workflow Id when creating a remote clone for snapshot: "  + remoteCopyConfig.getSnapshotId());
            throw new PelvemexException( "Unable to obtain a workflow Id when creating a remote clone for snapshot: "  + remoteCopyConfig.getSnapshotId());
        }
        // Progress is read at once using the returned workflow id. If it is null the call fails,
        // even though a workflow id has already been returned.
        JobProgress progress = jobService.getJobProgress(wfId);
        if ( progress == null ) {
            logger.debug( "Unable to obtain job progress when creating a remote clone for snapshot: "  + remoteCopyConfig.getSnapshotId());
            throw new PelvemexException( "Unable to obtain job progres when creating a remote clone for snapshot: "  + remoteCopyConfig.getSnapshotId());
        }
        Task job = new Task();
        adaptJobEntity( job, progress );
        return job;
    }

    /**
     * Type and state are mapped by name through Task's getType methods. isSupportedJobType and
     * isJobFilterMatch catch IllegalArgumentException from those calls, but nothing here catches
     * it, so it reaches the caller.
     */
    private void adaptJobEntity(Task job, JobProgress progress)
            throws IllegalArgumentException {
        job.setUuid (new Uuid( progress.getWorkflowId() ) );
        job.setState(Task.TaskState.getType( progress.getJobState().name() ) );
        job.setType(Task.TaskType.getType( progress.getJobType().name() ) );
        job.setTargetType( EntityTargetType.SNAPSHOT );
        job.setTargetIds( progress.getTargetVmIds() );
        job.setProgressError( progress.isProgressError() );
        List<Task.TaskProperty> propEntities = new ArrayList<>();
        // Time remaining, percent complete and the replication link label are filled only when
        // progress has stats. The label also needs the link id to resolve through ReplManager.
        if ( progress.getStats() != null ) {
            RemoteCopyJobReplStats rcReplStats = progress.getStats();
            job.setProgressSecondsRemaining( rcReplStats.getTimeRemainingInSecond() );
            job.setProgressPercent( (float) rcReplStats.getPercentCompleted() );
            ReplLink replLink = ReplManager.getInstance().findReplLink( progress.getStats().getReplLinkId() );
            if ( replLink != null ) {
                Task.TaskProperty propEntity = new Task.TaskProperty();
                propEntity.setName("replLinkName");
                propEntity.setValue( replLink.getLabel() );
                propEntities.add( propEntity );
            }
        }
        // getReplVmConfigId returns -1 when there is no remote copy workflow, so the property is
        // added only for a positive id.
        long replConfigId = getReplVmConfigId(progress.getWorkflowId());
        if ( replConfigId > 0 ) {
            Task.TaskProperty propEntity = new Task.TaskProperty();
            propEntity.setName("replConfigId");
            propEntity.setValue( Long.toString(replConfigId) );
            propEntities.add( propEntity );
        }
        job.setProperties( propEntities );
        // Cancelability and creation time are read from jobService for each task. getJobs relies
        // on this creation date to choose the newest task per target list.
        job.setIsCancelable( jobService.isJobCancelable( progress.getWorkflowId() ) ); // on or off
        job.setCreateDate( new Date( jobService.getJobCreationTime(progress.getWorkflowId()) ) );
        job.setProgressDescription( progress.getStatus() );
    }

    /**
     * Reads the workflow through the JobService singleton rather than the injected field, so it
     * works before setJobService is called. It returns -1 when the workflow is missing or is not a
     * RemoteCopyWorkflow.
     */
    public long getReplVmConfigId(String jobId) {
        Workflow workflow = JobService.getInstance().getWorkflow(jobId);
        if(workflow != null && workflow instanceof RemoteCopyWorkflow) {
            return ((RemoteCopyWorkflow)workflow).getReplVmConfigId();

        }
        return -1;
    }
}
