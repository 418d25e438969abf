/*
 * Keeps the service's scheduled jobs and its running workflows. Job records are persisted,
 * mirrored in an in-memory set and given schedules on the shared Quartz scheduler. Live workflows
 * are kept in an LRU map, in per-type statistics and in a per-VM map of SYNC_VM and RELOCATE_VM
 * workflows, and their progress sits in an LRU cache that writes through to a database repository.
 * start() reschedules persisted jobs, loads progress, starts the executor, launches a daemon
 * thread that resubmits unfinished workflows and sets isReady when it finishes, and arms an hourly
 * statistics timer. Events drive three things: a restart when the node becomes HA primary,
 * bookkeeping when a workflow completes, and resubmission of sync-repl workflows when a group is
 * promoted.
 */
package com.pelvemex.job;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.db.JobProgressDBRepository;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ha.SyncDataWithKVStore;
import com.pelvemex.job.repl.RemoteCopyWorkflow;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.runtime.WorkflowResult;
import com.pelvemex.job.snapshot.BaseSnapshotWorkflow;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.persist.PersistenceService.Txn;
import com.pelvemex.persist.Updatable;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.svg.event.ServiceGroupStateChangedEvent;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfigState;
import com.pelvemex.svg.persist.SyncReplPersistanceService;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.Util;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Matcher;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.EverythingMatcher;
import org.quartz.listeners.TriggerListenerSupport;

/**
 * Singleton reached through getInstance. All state below is per instance, so setInstanceForTest or
 * resetInstance gives callers a different set of caches and maps.
 */
public class JobService implements EventSubscriber {

    public static final String JOB_SERVICE_NAME = "JobService";
    /**
     * JobBridge looks up the Job to run under this key in the merged job data map. If nothing is
     * stored under it, a trigger fire does nothing.
     */
    static final String OBJ_KEY = "job-object";
    /**
     * 16 * 1,048,576 = 16,777,216 bytes. The constructor passes it with JOB_FILES_LIMIT when it
     * registers Job with the persistence layer.
     */
    private static final long JOB_COMPACT_LIMIT = 16 * (1024L * 1024);
    private static final int JOB_FILES_LIMIT = 1;
    public static final String SYNC_REPL_WORKFLOW_FILE = "workflow.log";
    public static final String waitForSyncDataWithKVStore = "com.pelvemex.job.WaitForSyncDataWithKVStore";
    /**
     * 32 * 1,048,576 = 33,553,432 bytes. It is shared by the Workflow and JobProgress
     * registrations, both of which use WORKFLOW__FILES_LIMIT (2).
     */
    private static final long WORKFLOW_COMPACT_LIMIT = (1024L * 1024) * 32;
    private static final int WORKFLOW__FILES_LIMIT = 2;
    /**
     * Serves as the capacity of wfCache and as the cap passed to the repository when loading live
     * progresses or listing their ids.
     */
    private static final int WORKFLOW_PROGRESS_LIMIT = 1100;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, the period of the stats timer that start() arms.
     */
    private static final long SYNC_JOBSTATS_INTERVAL_MS = 60 * 60 * 1000L;
    /**
     * Capacity of wfMap. getWorkflow, cancelJob, getJobs and the statistics resync can only see
     * workflows that wfMap still holds.
     */
    private static final int WORKFLOW_CACHE_SIZE = 850;

    protected static PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("job");

    /**
     * Created lazily under the class lock in getInstance. setInstanceForTest replaces it and
     * resetInstance clears it, and neither of those two takes the class lock.
     */
    protected static JobService instance;

    private PersistenceService persistence;
    private Scheduler scheduler = JobScheduler.getInstance().getScheduler();
    /**
     * Progress keyed by workflow id. Every access synchronizes on the cache itself, and
     * getJobProgress falls back to JobProgressDBRepository when an id is absent.
     */
    private final com.pelvemex.sm.common.util.LRUCache<String, JobProgress> wfCache;
    /**
     * Live workflows keyed by id. trackNewWorkflow puts entries and trackCompletedWorkflow removes
     * them, and every read or write synchronizes on the map.
     */
    private final com.pelvemex.sm.common.util.LRUCache<String, Workflow> wfMap;
    /**
     * Jobs as last written by add, update or start. Access synchronizes on the set, and remove
     * drops entries when a job is marked deleted.
     */
    private final Set<Job> jobCache;

    /**
     * One JobStatistics per job type, created on first use by incrementStats. Access synchronizes
     * on the map itself.
     */
    protected Map<JobType, JobStatistics> jobStats;
    private Timer syncJobStatsTimer = null;
    private PerformanceTimer jobResynchPerfTimer;

    /**
     * Keyed by VM instance UUID, so each VM holds at most one record, and a later workflow on the
     * same VM replaces the earlier record. Guarded by restrictedMapLock.
     */
    private final Map<String, RestrictedWorkflowRecord> restrictedWorkflowMap;

    private final Object restrictedMapLock = new Object();

    /**
     * start() sets this false. The unfinished-workflow loader sets it true when it finishes, and
     * processWorkflows may set it true sooner. stop() clears it.
     */
    private final AtomicBoolean isReady = new AtomicBoolean(false);
    private final AtomicBoolean isStopped = new AtomicBoolean(false);
    /**
     * Stays -1 until unfinished std workflows are handled. It then holds either the wall-clock
     * time they were submitted or, when hypervisors were not ready, the largest restricted
     * resubmit delay.
     */
    private AtomicLong unfinishStdWorkflowExecTime = new AtomicLong(-1);

    /**
     * Decides whether a workflow may run and executes it. start() starts it, and resetInstance is
     * the only place in this class that stops it.
     */
    WorkflowExecutor wfExecutor;
    /**
     * Started at the top of start(). It is stopped when the unfinished-workflow loader ends, and
     * again at the end of a sync-repl promotion.
     */
    PerformanceTimer readyPerfTimer = new PerformanceTimer("JobService-Ready");

    /**
     * The first call runs the constructor, which also subscribes the instance to events, so accept
     * can be invoked before start().
     */
    public static synchronized JobService getInstance() {
        if (instance == null) {
            instance = new JobService();
        }
        return instance;
    }

    /**
     * Swaps the singleton without stopping the previous instance, whose event subscription and
     * timers stay as they were.
     */
    public static void setInstanceForTest(JobService js) {
        instance = js;
    }

    /**
     * Registers the three persisted classes, builds the caches and subscribes to three event
     * types. Because the subscription happens here, HA_BECOME_PRIMARY reaches accept, and through
     * it start(), even if nobody calls start() directly.
     */
    protected JobService() {
        persistence = PersistenceService.getInstance();
        // Each class gets its compaction size and file-count limits: 16 MiB and 1 file for jobs,
        // 32 MiB and 2 files for workflows and progress.
        persistence.register(Job.class, JOB_COMPACT_LIMIT, JOB_FILES_LIMIT);
        persistence.register(Workflow.class, WORKFLOW_COMPACT_LIMIT, WORKFLOW__FILES_LIMIT);
        persistence.register(JobProgress.class, WORKFLOW_COMPACT_LIMIT, WORKFLOW__FILES_LIMIT);
        wfCache = new com.pelvemex.sm.common.util.LRUCache<String, JobProgress>(WORKFLOW_PROGRESS_LIMIT);
        wfMap = new com.pelvemex.sm.common.util.LRUCache<String, Workflow>(WORKFLOW_CACHE_SIZE);
        jobStats = new HashMap<JobType, JobStatistics>();
        jobResynchPerfTimer = new PerformanceTimer("JobServiceStats");

        restrictedWorkflowMap = new HashMap<String, RestrictedWorkflowRecord>();
        jobCache = new HashSet<Job>();

        wfExecutor = new WorkflowExecutor();

        EventSelector filter = new EventSelector();
        filter.select(EventType.HA_BECOME_PRIMARY);
        filter.select(EventType.WF_COMPLETED);
        filter.select(EventType.SYNC_REPL_STATE_CHANGED);
        // The handback is null, and accept never reads it.
        EventService.getInstance().subscribe(this, filter, null);
    }

    /**
     * Rejects a job already marked deleted. The job goes through the transaction when one is
     * given, otherwise straight to persistence, and the returned object is the one cached and
     * returned. Without assertions enabled, a null job fails with a NullPointerException at
     * getDeleted.
     */
    public <T extends Job> T add(T job, Txn txn) throws IOException {
        assert job != null : "job is null.";
        if (job.getDeleted() == 1) {
            throw new IllegalArgumentException("job has already been deleted");
        }
        T res;
        if (txn != null) {
            res = (T) txn.write(job);
        } else {
            res = (T) persistence.write(Job.class, job);
        }
        synchronized (jobCache) {
            // HashSet.add leaves an existing equal element in place, so the stale entry is removed
            // first and the freshly written instance takes its place.
            jobCache.remove(res);
            jobCache.add(res);
        }
        return res;
    }

    /**
     * Persists first, then starts the schedule. A SchedulerException is only logged, so the job
     * can be stored and cached without a running schedule. Scheduling uses the argument, while the
     * caller gets back the written copy.
     */
    public <T extends Job> T addAndSchedule(T job, Txn txn) throws IOException {
        T res = add(job, txn);
        try {
            scheduleJob(job);
        } catch (SchedulerException e) {
            logger.error("unable to schedule job:" + job, e);
        }
        return res;
    }

    /**
     * The double cast is unchecked. A persisted element that is not of the expected type only
     * fails with ClassCastException when a caller uses it.
     */
    private <T extends Job> List<T> readJobsFromDb(Class<? extends Job> c) throws IOException {
        List<Updatable> ret = persistence.read(c);
        return (List<T>) (List<?>) ret;
    }

    /**
     * Copies jobCache under its lock and casts every element to SnapshotJob, so a cached Job of
     * another subclass raises ClassCastException. The list is unmodifiable, but its elements are
     * the cached objects themselves.
     */
    public List<SnapshotJob> getSnapshotJobs() throws IOException {
        synchronized (jobCache) {
            ArrayList<SnapshotJob> list = new ArrayList<>();
            for (Job j : jobCache) {
                list.add((SnapshotJob) j);
            }
            return Collections.unmodifiableList(list);
        }
    }

    @VisibleForTesting
    WorkflowExecutor getWfExecutor() {
        return this.wfExecutor;
    }

    /**
     * Soft delete. A clone marked deleted=1 is written, so the caller's object keeps deleted=0.
     * The job then leaves jobCache and its schedule is stopped. If the job was already deleted, it
     * is returned unchanged and nothing is written.
     */
    public <T extends Job> T remove(T job, Txn txn) throws IOException {
        if (job.getId() == null) {
            throw new IllegalArgumentException("job ID is null, it has never been added");
        }

        if (job.getDeleted() == 1) {
            logger.debug("Trying to delete a already deleted job: " + job.getId());
            return job;
        }

        T clone = (T) job.clone();
        clone.setDeleted((byte)1);
        T res;
        if (txn != null) {
            res = (T) txn.write(clone);
        } else {
            res = (T) persistence.write(Job.class, clone);
        }

        // Removal works only if the written copy equals the cached instance under Job.equals.
        synchronized (jobCache) {
            jobCache.remove(res);
        }
        // These checks run after the deletion write. A missing schedule or a SchedulerException
        // therefore surfaces as IOException while the record is already written as deleted.
        try {
            if (job.getSchedule() == null) {
                throw new IOException("Schedule not found for job id " + job.getId() + ", not unscheduled");
            }
            job.getSchedule().stop(scheduler, clone);
            return res;
        } catch (SchedulerException e) {
            logger.error("Unable to unschedule job:" + clone, e);
            throw new IOException("Failed to unschedule, please retry");
        }
    }

    /**
     * Persists and recaches the job, then restarts its schedule in place. Service-group jobs whose
     * failover group exists are skipped, and scheduler errors are only logged.
     */
    public <T extends Job> T update(T job, Txn txn) throws IOException {
        if (job.getId() == null) {
            throw new IllegalArgumentException("job ID is null, it has never been added");
        }

        if (job.getDeleted() == 1) {
            throw new IllegalArgumentException("job has already been deleted");
        }

        T res;
        if (txn != null) {
            res = (T) txn.write(job);
        } else {
            res = (T) persistence.write(Job.class, job);
        }
        synchronized (jobCache) {
            jobCache.remove(res);
            jobCache.add(res);
        }
        try {
            if (usesMemberSchedules(job)) {
                logger.debug("service group schedule updated but will use the member schedules.");
            } else {
                job.getSchedule().restart(scheduler, job);
            }
        } catch (SchedulerException e) {
            logger.error("unable to reschedule job:" + job, e);
        }
        return res;
    }

    /**
     * Reads the entry count under the same lock that every other wfMap access uses.
     */
    public int getWorkflowMapUsedEntrySize() {
        synchronized(wfMap) {
            return wfMap.usedEntries();
        }
    }

    /**
     * Public form that always reschedules.
     */
    public <T extends Job> T update(T oldJob, T newJob, Txn txn) throws IOException {
        return update(oldJob, newJob, txn, true);
    }

    /**
     * Writes newJob after forcing its target to a clone of oldJob's target. A target change is
     * therefore logged and then discarded. Afterwards the old schedule is stopped and the new one
     * started, and both steps only log scheduler errors.
     */
    private <T extends Job> T update(T oldJob, T newJob, Txn txn, boolean toReschedule) throws IOException {
        assert oldJob != null : "oldJob is null";
        assert newJob != null : "newJob is null";
        if (newJob.getId() == null) {
            throw new IllegalArgumentException("job ID is null, it has never been added");
        }

        if (newJob.getDeleted() == 1) {
            throw new IllegalArgumentException("job has already been deleted");
        }

        logger.debug("old job ID: " + oldJob.getId() + ", new job ID: " + newJob.getId());
        // A null target on newJob skips the warning. oldJob's target must not be null, because
        // this line and the clone below both dereference it.
        if (newJob.getTarget() != null && !oldJob.getTarget().equals(newJob.getTarget())) {
            logger.warn("While updating jobs, old job's JobTarget and new job's JobTarget differ. If this is an attempt to update " +
                    "the job type, this operation is not supported");
        }

        newJob.setTarget((JobTarget)oldJob.getTarget().clone());

        T res;
        if (txn != null) {
            res = (T) txn.write(newJob);
        } else {
            res = (T) persistence.write(Job.class, newJob);
        }
        synchronized (jobCache) {
            jobCache.remove(res);
            jobCache.add(res);
        }

        // With toReschedule false, only the store and jobCache change, and the old schedule keeps
        // running.
        if (!toReschedule) {
            return res;
        }

        // The old schedule is stopped before the new one starts. A failed stop is logged and the
        // start is still attempted.
        try {
            logger.debug("stopping old schedule: " + oldJob.getId());
            oldJob.getSchedule().stop(scheduler, oldJob);
        } catch (SchedulerException e) {
            logger.error("unable to reschedule job:" + newJob, e);
        }

        try {
            if (usesMemberSchedules(newJob)) {
                logger.debug("service group schedule updated but will use the member schedules.");
            } else {
                logger.debug("Job updated: " + newJob);
                newJob.getSchedule().start(scheduler, newJob);
            }
        } catch (SchedulerException e) {
            logger.error("Failed to update the job: " + newJob);
        }

        return res;
    }

    /**
     * The detail runs JobBridge under the job's key. No data is added here, so the OBJ_KEY entry
     * that JobBridge reads has to reach the merged data map from elsewhere, such as the trigger.
     */
    static JobDetail createJobDetail(Job job) {
        return JobBuilder
        .newJob(JobBridge.class)
        .withIdentity(getQuartzJobKey(job))
        .build();
    }

    /**
     * Name is the job id and group is the concrete class's simple name. For example, a SnapshotJob
     * with id "j1" gets the key ("j1", "SnapshotJob"). Job and trigger keys are built the same
     * way, so ids only have to be unique within one subclass.
     */
    static TriggerKey getQuartzTriggerKey(Job job) {
        String name = job.getId();
        String group = job.getClass().getSimpleName();
        return new TriggerKey(name, group);
    }

    static JobKey getQuartzJobKey(Job job) {
        String name = job.getId();
        String group = job.getClass().getSimpleName();
        return new JobKey(name, group);
    }

    /**
     * Starts the job's schedule unless its service-group members carry the schedules. A job
     * without a schedule fails with NullPointerException on the start path.
     */
    private void scheduleJob(Job job) throws SchedulerException {
        JobSchedule schedule = job.getSchedule();

        if (usesMemberSchedules(job)) {
            logger.debug("service group schedule updated but will use the member schedules.");
        } else {
            logger.debug("starting new schedule");
            schedule.start(scheduler, job);
        }
    }

    /**
     * Target type 4 is a service group; while the group exists, its members carry the schedules.
     */
    private static boolean usesMemberSchedules(Job job) {
        // A job with a null target fails here with NullPointerException. The check only tells the
        // scheduling callers to skip the group's own schedule.
        return 4 == job.getTarget().getType()
                && ServiceGroupManagerImpl.getInstance().getFailoverGroup(job.getTarget().getUUID()) != null;
    }

    /**
     * Must run before the executor sees the workflow, so that getWorkflow, cancelJob and the
     * statistics find it. The VM count is only logged.
     */
    protected void trackNewWorkflow(Workflow w) {
        int targetedVmIdsCount = 0;
        List<String> ids = w.getTargetVmIds();
        if (ids != null) {
            targetedVmIdsCount = ids.size();
        }
        logger.debug("addWorkflow(" + w.getId() + "), targetedVmIdsCount: " + targetedVmIdsCount);
        synchronized(wfMap) {
            wfMap.put(w.getId(), w);
        }
        incrementStats(w);
        trackRestrictiveWorkflow(w);
    }

    /**
     * Reverses trackNewWorkflow. It is reached from the synchronous doWorkflow path and from
     * WF_COMPLETED events, and the event is ignored when the id is no longer in wfMap.
     */
    protected void trackCompletedWorkflow(Workflow w) {
        logger.debug("removeWorkflow(" + w.getId() + ")");
        synchronized(wfMap) {
            wfMap.remove(w.getId());
        }
        decrementStats(w);
        untrackRestrictiveWorkflow(w);
    }

    @SuppressWarnings("unused")
    protected void processSyncReplPrimaryChangedToSecondaryEvent(ServiceGroupStateChangedEvent event) {
        assert event.getUserData() != null : "Invalid user data for the event " + event.getType();
        List<String> svgIds = (ArrayList<String>)event.getUserData();
        for (String svgId : svgIds) {
            SyncReplConfigState state = ServiceGroupManagerImpl.getInstance().getSyncReplConfigState(svgId);
            if (state.getIsPrimary()) {

            }
        }
    }

    /**
     * For each group id in the event, groups that are missing or still secondary are skipped. The
     * unfinished workflows of each remaining group's submount are gathered and passed to
     * processWorkflows. Any exception is logged at debug and swallowed. processWorkflows can wait
     * in five-second steps, and it does so on the thread that delivered the event.
     */
    protected void processSyncReplSecondaryChangedToPrimaryEvent(ServiceGroupStateChangedEvent event) {
        assert event.getUserData() != null : "Invalid user data for the event " + event.getType();
        Collection<String> svgs = (ArrayList<String>)event.getUserData();
        try {
            List<Updatable> unfinishedSyncReplWorkflowList = new ArrayList<>();
            for (String svgId : svgs) {
                com.pelvemex.svg.model.ServiceGroup svg = ServiceGroupManagerImpl.getInstance().getServiceGroup(svgId);
                if (svg != null) {
                    assert (svg instanceof GenericServiceGroup) : "svg is not GenericServiceGroup";
                    String subMount = ((GenericServiceGroup)svg).getSyncReplSubmount();
                    // Only groups whose submount is no longer a sync-repl secondary have workflows
                    // reloaded.
                    if (ServiceGroupHelper.isSyncReplSecondary(subMount)) {
                        continue;
                    }
                    // The workflow cache is rebuilt once per promoted group, right before that
                    // group's submount is read.
                    SyncReplPersistanceService.getInstance().buildSyncReplWorkflowCache();
                    List<Updatable> syncReplWorkflowList = SyncReplPersistanceService.getInstance().readUnfinishedSyncReplWorkflow(subMount);
                    if (CollectionUtils.isEmpty(syncReplWorkflowList)) {
                        continue;
                    }
                    unfinishedSyncReplWorkflowList.addAll(syncReplWorkflowList);
                }
            }

            logger.debug("Count of existing unfinished sync repl workflow after cluster failover :" + unfinishedSyncReplWorkflowList.size() + ", " + unfinishedSyncReplWorkflowList);
            if (CollectionUtils.isEmpty(unfinishedSyncReplWorkflowList)) {
                return;
            }
            // These workflows go through the same classification and resubmission as workflows
            // found at startup.
            processWorkflows(unfinishedSyncReplWorkflowList);
        } catch (Exception ex) {
            logger.debug("exception caught processing unfinished workflow: " + Log.backtrace(ex));
            return;
        } finally {
            readyPerfTimer.stop();
            logger.info(readyPerfTimer.toString());
        }
    }


    /**
     * Asynchronous form, with no check for restricted workflows.
     */
    public WorkflowResult doWorkflow(Workflow wf, long due) {
        return doWorkflow(wf, due, false, false);
    }

    public WorkflowResult doWorkflow(Workflow wf, long due, boolean isSynchronous) {
        return doWorkflow(wf, due, isSynchronous, false);
    }

    /**
     * Synchronous: if canRun passes, the workflow runs in the caller's thread and is tracked only
     * while it runs. Its result is returned unless the error is a TaskExceptionWithExternalKey,
     * which is turned into a rejection. Asynchronous: canRun is checked only on request, then the
     * workflow is tracked, queued with due, and null is returned. If a synchronous canRun fails,
     * control falls to the final rejection.
     */
    public WorkflowResult doWorkflow(Workflow wf, long due, boolean isSynchronous, boolean checkRestrictedWorkflow) {
        // This list goes to canRun and then into the rejection log message.
        List<String> activeWorkflowNames = new ArrayList<String>();
        if (isSynchronous) {
            if (wfExecutor.canRun(wf, true, activeWorkflowNames)) {
                logger.debug("run wf synchronously: " +wf.getId());
                trackNewWorkflow(wf);
                try {
                    WorkflowResult wfResult = wfExecutor.manualRunWorkflow(wf);
                    // A null result, a result without an error, or an error of any other type is
                    // returned unchanged.
                    if (wfResult == null ||
                            wfResult.getError() == null ||
                            !(wfResult.getError() instanceof TaskExceptionWithExternalKey)) {
                        return wfResult;
                    }
                    return handleWorkflowRejection(wf, activeWorkflowNames);
                } finally {
                    trackCompletedWorkflow(wf);
                }
            }
        } else {
            if (checkRestrictedWorkflow) {
                boolean canRun = wfExecutor.canRun(wf, true, activeWorkflowNames);
                if (!canRun) {
                    return handleWorkflowRejection(wf, activeWorkflowNames);
                }
            }
            // Tracking happens before queueing, so the workflow is already in wfMap and the
            // restricted map when the executor picks it up.
            trackNewWorkflow(wf);
            wfExecutor.execute(wf, due);
            return null;
        }
        return handleWorkflowRejection(wf, activeWorkflowNames);
    }

    /**
     * Records the rejection on the workflow: an error result naming the targeted VMs,
     * deleted-failed state, persistence, the last known exception on the current task, and task
     * status and progress updates. It then publishes WF_RESULT at HIGH priority and returns that
     * result. setResult must come first, because the later steps read wf.getResult().
     */
    private WorkflowResult handleWorkflowRejection(Workflow wf, List<String> activeWorkflowNames) {
        List<String> vmNames = WorkflowHelper.getVmNames(wf.getTargetVmIds());
        wf.setResult(WorkflowResult.createError(wf.getId(),
                String.format(ANOTHER_WORKFLOW_ACTIVE_ON_SAME_VM, Util.printableString(vmNames, 20))));
        // The rejected workflow is marked deleted-failed before it is persisted.
        wf.setDeletedFailed();
        wf.persist();
        String loggedMessage = Log.log(Log.Message.WF_REJECTED_ANOTHER_ACTIVE, wf.toString(), Util.printableString(activeWorkflowNames, 3));
        RejectedTaskException lastException = new RejectedTaskException(Log.Message.WF_REJECTED_ANOTHER_ACTIVE.getIdentifier(),
                loggedMessage, loggedMessage, TaskExceptionWithExternalKey.Type.CONFIG_ERROR, null);
        // A workflow that has no current task gets no last-known exception, but the status update
        // below still runs.
        if (wf.current() != null) {
            wf.current().setLastKnownException(lastException);
        }
        wf.updateTaskStatus(wf.current(), wf.getResult().getError().getMessage());
        // Registers the progress so that pollers see the rejection in wfCache and the repository.
        registerWorkflowProgress(wf);
        Event event = new Event(EventType.WF_RESULT, wf.getResult(), EventPriority.HIGH);
        EventService.getInstance().publish(event);
        return wf.getResult();
    }

    /**
     * Passes -1 as due. A synchronous call ignores due altogether.
     */
    public WorkflowResult doManualWorkflow(Workflow wf, boolean isSynchronous) {
        return doWorkflow(wf, -1, isSynchronous);
    }

    /**
     * The map lookup and creation happen under the lock. workflowStart runs outside it, except
     * when syncJobStats calls this while already holding the lock. A null job type fails with
     * NullPointerException at the switch.
     */
    protected void incrementStats(Workflow w) {
        logger.debug5("incrementStats(" + w.getId() +")");
        JobType jobType = w.getJobType();
        JobStatistics jobStat = null;
        synchronized(jobStats) {
            jobStat = jobStats.get(jobType);
            if (jobStat == null) {
                // SNAPSHOT and CLONE get dedicated realtime statistics classes. Every other type
                // shares the generic JobStatistics.
                switch (jobType) {
                case SNAPSHOT:
                    jobStat = new SnapshotJobRealtimeStats();
                    break;
                case CLONE:
                    jobStat = new CloneJobRealtimeStats();
                    break;
                default:
                    jobStat = new JobStatistics(jobType);
                    break;
                }
                jobStats.put(jobType, jobStat);
            }
        }

        jobStat.workflowStart(w);
    }

    /**
     * If no statistics exist for the type, for example a completion for a type whose start was
     * never counted since this instance was built, the method only logs an error.
     */
    protected void decrementStats(Workflow w) {
        logger.debug5("decrementStats(" + w.getId() + ")");
        JobType jobType = w.getJobType();
        JobStatistics jobStat = null;
        synchronized(jobStats) {
            jobStat = jobStats.get(jobType);
            if (jobStat == null) {
                logger.error("Job stats not found for wf: " + w.toString());
                return;
            }
        }
        jobStat.workflowCompleted(w);
    }

    /**
     * Returns null for a type that has never had a workflow counted.
     */
    public JobStatistics getJobStatistics(JobType type) {
        synchronized (jobStats) {
            return jobStats.get(type);
        }
    }

    /**
     * A null list is replaced locally, so in that case the caller gets no names back.
     */
    public boolean canRun(Workflow wf, List<String> activeWorkflowNames) {
        if (activeWorkflowNames == null) {
            activeWorkflowNames = new ArrayList<String>();
        }
        return wfExecutor.canRun(wf, true, activeWorkflowNames);
    }

    /**
     * Runs jobs before workflows: it schedules every persisted job, replaces jobCache, adds the
     * trigger listener and loads progress, then publishes JOB_SERVICE_STARTED. After that it
     * starts the executor, the unfinished-workflow thread and the hourly stats timer. It shares
     * the object lock with stop(), so the stop-then-start sequence in accept cannot interleave
     * with another call.
     */
    public synchronized void start() throws IOException, JobProgressException {
        readyPerfTimer.start();
        logger.info("activating service on primary, isReady: " + isReady());
        List<SnapshotJob> list = readJobsFromDb(Job.class);
        for (Updatable u : list) {
            String jobName = ((Job) u).getId();
            try {
                scheduleJob((Job) u);
            } catch (SchedulerException e) {
                logger.error("unable to schedule job " + jobName, e);
            }
        }
        // The cache is filled only after scheduling, and the rebuilt contents replace whatever the
        // set held before.
        synchronized (jobCache) {
            jobCache.clear();
            jobCache.addAll(list);
        }
        try {
            // The listener covers every trigger. Failing to add it aborts start() with
            // RuntimeException, after the jobs have already been scheduled.
            scheduler.getListenerManager().addTriggerListener(new JobTriggerListener(),
                    new Matcher[]{EverythingMatcher.allTriggers()});
        } catch (SchedulerException e) {
            logger.error("Unable to start scheduler", e);
            throw new RuntimeException(e);
        }
        // Loads progress before the event is published, so progress reads that follow the event
        // can hit wfCache.
        loadJobProgress();

        logger.debug5("publishing JOB_SERVICE event");
        Event event = new Event(EventType.JOB_SERVICE_STARTED, null, EventPriority.LOW);
        EventService.getInstance().publish(event);

        // isReady stays false from here until LoadUnfinishWorkflowTask or processWorkflows sets it
        // true.
        isReady.set(false);

        wfExecutor.start();

        // The loader runs on a daemon thread, so start() returns without waiting for unfinished
        // workflows to be resubmitted.
        Thread t = new Thread(createLoadUnfinishWorkflowTask());
        t.setName("tt-unfinished-wf");
        t.setDaemon(true);
        t.start();

        // first stats sync at the top of the next hour, hourly afterwards
        Calendar cal = Calendar.getInstance();
        // Seconds and milliseconds are left as they are. At 10:37:42, adding 60 - 37 = 23 minutes
        // gives a first run at 11:00:42.
        cal.add(Calendar.MINUTE, 60 - cal.get(Calendar.MINUTE));

        // Daemon timer. stop() cancels it, and each start() creates a new one.
        syncJobStatsTimer = new Timer("sync-jobStats", true);
        syncJobStatsTimer.schedule(new SyncJobStatsTask(), new Date(cal.getTimeInMillis()), SYNC_JOBSTATS_INTERVAL_MS);
    }

    /**
     * Returns a new task on each call, and start() runs the returned task on its own thread.
     */
    public LoadUnfinishWorkflowTask createLoadUnfinishWorkflowTask() {
        return new LoadUnfinishWorkflowTask();
    }

    public boolean isReady() {
        return isReady.get();
    }

    /**
     * -1 means unfinished std workflows have not been handled yet.
     */
    public long getUnfinishStdWorkflowExecTime() {
        return unfinishStdWorkflowExecTime.get();
    }

    /**
     * Each live progress goes through addJobProgress, which also refreshes its timestamp and
     * writes it back to the repository.
     */
    private void loadJobProgress() throws JobProgressException {
        logger.debug("Load job progress from database to job service");
        List<JobProgress> list = JobProgressDBRepository.getInstance().getLiveJobProgresses(WORKFLOW_PROGRESS_LIMIT);
        if (CollectionUtils.isNotEmpty(list)) {
            for (JobProgress jp: list) {
                addJobProgress(jp.getWorkflowId(), jp);
            }
        }
    }

    /**
     * Serializes every persisted Workflow record to JSON, one string per record.
     */
    public List<String> getUnfinsihedWorkflows() throws IOException {
        logger.debug("called to get unfinished workflows");
        List<Updatable> workflowList = this.persistence.read(Workflow.class);
        logger.debug("existing unfinished workflow:" + workflowList);
        List<String> res = new ArrayList<String>();
        for (Updatable u: workflowList) {
            res.add(persistence.toJson(u));
        }
        return res;
    }

    /**
     * Clears readiness, cancels the stats timer and stops the schedule of every persisted job. A
     * scheduling failure is logged per job, and a read failure is logged once. The executor,
     * wfMap, wfCache and jobCache are left as they are.
     */
    public synchronized void stop() {
        isReady.set(false);
        isStopped.set(true);
        if (syncJobStatsTimer != null) {
            syncJobStatsTimer.cancel();
            syncJobStatsTimer = null;
        }
        try {
            List<Updatable> list = persistence.read(Job.class);
            for (Updatable u : list) {
                String jobName = ((Job) u).getId() + ":" + u.getId();
                try {
                    removeScheduleJob((Job) u);
                } catch (SchedulerException e) {
                    logger.error("unable to remove schedule job " + jobName, e);
                }
            }
        } catch (IOException e) {
            logger.warn("Faild to get JobList to stop unschedule them:" + Log.backtrace(e));
        }
    }

    /**
     * A job with no schedule fails here with NullPointerException, and stop() does not catch that.
     */
    private void removeScheduleJob(Job job) throws SchedulerException {
        JobSchedule schedule = job.getSchedule();
        schedule.stop(scheduler, job);
    }

    /**
     * Quartz creates this class for each fire. It runs the Job taken from the merged data map and
     * catches every Throwable, so no failure reaches Quartz.
     */
    public static class JobBridge implements org.quartz.Job {
        public void execute(JobExecutionContext ctx) throws JobExecutionException {
            JobDataMap map = ctx.getMergedJobDataMap();
            // If the map holds no job, the fire ends without any action or log.
            Job job = (Job) map.get(JobService.OBJ_KEY);
            if (job != null) {
                try {
                    job.exec();
                } catch (Throwable tx) {
                    logger.error("error executing job:" + Log.backtrace(tx));
                }
            }
        }
    }

    /**
     * Logs misfires and nothing else. start() registers it for all triggers.
     */
    public class JobTriggerListener extends TriggerListenerSupport {

        @Override
        public String getName() {
            return "tt-job-trigger-listener";
        }

        @Override
        public void triggerMisfired(Trigger trigger) {
            logger.warn("trigger " + trigger.getJobKey() + " misfired");
        }

    }


    /**
     * Dispatches on the three event types the constructor subscribed to. Exceptions from the HA
     * restart are caught and logged. The other two branches let exceptions propagate to the
     * caller.
     */
    @Override
    public void accept(Event event, Object handback) {
        EventType type = event.getType();
        // Becoming primary runs stop() and then start(), which reschedules persisted jobs and
        // reloads unfinished workflows.
        if (type == EventType.HA_BECOME_PRIMARY) {
            try {
                Log.log(Log.Message.SERVICE_STARTING, "Got HA_BECOME_PRIMARY event in JobService.");
                this.stop();
                this.start();
                Log.log(Log.Message.SERVICE_STARTED, JobService.JOB_SERVICE_NAME);
            } catch (Throwable t) {
                Log.log(Log.Message.SERVICE_START_FAILED, JobService.JOB_SERVICE_NAME,
                        "Failed to start JobService when application becomes primary: " + Log.backtrace(t));
            }
        } else if (type == EventType.WF_COMPLETED) {
            logger.debug("Got WF_COMPETED event");
            if (event.getUserData() != null) {
                // The user data is taken as a workflow id. An id no longer in wfMap is ignored.
                Workflow wf = getWorkflow((String)event.getUserData());
                if (wf != null) {
                    trackCompletedWorkflow(wf);
                }
            }
        } else if (type == EventType.SYNC_REPL_STATE_CHANGED) {
            ServiceGroupStateChangedEvent syncReplChangedEvent = (ServiceGroupStateChangedEvent)event;
            logger.debug("Got SYNC_REPL_STATE_CHANGED event with new state : " + syncReplChangedEvent.getState());
            // PRIMARY goes to the promotion handler. Every other state goes to the
            // primary-to-secondary handler.
            if (syncReplChangedEvent.getState() == ServiceGroupStateChangedEvent.State.PRIMARY) {
                processSyncReplSecondaryChangedToPrimaryEvent((ServiceGroupStateChangedEvent)event);
            } else {
                processSyncReplPrimaryChangedToSecondaryEvent((ServiceGroupStateChangedEvent)event);
            }
        }
    }

    /**
     * Progress is keyed by the workflow's id.
     */
    public void registerWorkflowProgress(Workflow workflow) {
        addJobProgress(workflow.getId(), workflow.getProgress());
    }
    /**
     * Ignores a null id. Otherwise it refreshes the timestamp, fills in a blank workflow id,
     * caches the progress and writes it to the repository while still holding the cache lock. A
     * repository failure is only logged, so the cache can then hold a value the database lacks.
     */
    public void addJobProgress(String jobId, JobProgress progress) {
        if (jobId == null) {
            logger.debug5("Trying to add a null jobId to addJobProgress.  The call will be ignored");
            return;
        }

        synchronized (wfCache) {
            // Refreshing the timestamp pushes back the expiry that isJobProgressExpired computes.
            progress.updateTimestamp();
            if (progress != null && StringUtils.isBlank(progress.getWorkflowId()))
                progress.setWorkflowId(jobId);
            wfCache.put(jobId, progress);
            try {
                JobProgressDBRepository.getInstance().setJobProgress(progress);
            } catch (JobProgressException e) {
                logger.error("addJobProgress failed to persist job progress to database: " + jobId);
            }
        }
    }

    /**
     * Lists ids from the repository, not from wfCache, and returns at most the progress limit. A
     * repository failure or a null result both give an empty list.
     */
    public List<String> getJobIds() {
        List<String> emptyList = new ArrayList<String>();
        synchronized (wfCache) {
            List<String> res;
            try {
                res = JobProgressDBRepository.getInstance().getLiveJobProgressIds(WORKFLOW_PROGRESS_LIMIT);
            } catch (JobProgressException e) {
                return emptyList;
            }
            return (res == null) ? emptyList : res;
        }
    }

    private boolean isJobProgressExpired(JobProgress progress) {
        if (progress != null) {
            // For example, with lastUpdated 1,000,000 and TTL 60,000, the progress expires once
            // now passes 1,060,000. At exactly 1,060,000 it is not yet expired. A null progress
            // always counts as expired.
            if (progress.getLastUpdatedTime() + progress.getTimeToLiveInMs() < System.currentTimeMillis()) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the cache first and falls back to the repository. A repository hit is not put into
     * the cache. An expired or missing entry returns null, and an expired cached entry is also
     * evicted. A repository failure is logged and treated as missing.
     */
    public JobProgress getJobProgress(String id) {
        JobProgress res = null;
        boolean cacheMissed = false;
        synchronized (wfCache) {
            res = wfCache.get(id);
            if (res == null) {
                cacheMissed = true;
                try {
                    res = JobProgressDBRepository.getInstance().getJobProgress(id, false);
                } catch (JobProgressException e) {
                    logger.error("Failed to lookup job progress in database: " + id);
                }
            }
            // cacheMissed keeps expiry from removing a cache entry for an id that only the
            // repository answered.
            if (isJobProgressExpired(res)) {
                if (!cacheMissed)
                    wfCache.remove(id);
                return null;
            } else {
                return res;
            }
        }
    }

    /**
     * Marks the progress as acknowledged and persists it. A cached entry is updated in place.
     * Otherwise the entry is loaded from the repository, updated and cached. An unknown id does
     * nothing.
     */
    public void acknowledgeJobProgress(String jobId) throws PelvemexException {
        synchronized (wfCache) {
            try {
                JobProgress jobProgress = wfCache.get(jobId);
                if (jobProgress != null) {
                    jobProgress.setAcknowledged(true);
                    JobProgressDBRepository.getInstance().setJobProgress(jobProgress);
                } else {
                    jobProgress = JobProgressDBRepository.getInstance().getJobProgress(jobId, false);
                    if (jobProgress != null) {
                        jobProgress.setAcknowledged(true);
                        JobProgressDBRepository.getInstance().setJobProgress(jobProgress);
                        wfCache.put(jobId, jobProgress);
                    }
                }
            } catch (JobProgressException e) {
                logger.error("Failed to acknowledgeJobProgress for job: " + jobId);
                // On failure the cached entry is evicted so the next read reloads from the
                // repository, then PelvemexException is thrown.
                wfCache.remove(jobId);
                throw new PelvemexException("Failed to acknowledge job progress for job: " + jobId);
            }
        }
    }

    /**
     * Runs under the wfMap lock. Unknown and non-cancelable workflows throw, and an already
     * cancelled one returns false. Otherwise the workflow is cancelled and given a progress copy
     * set to CANCEL_PENDING, which is registered so readers see the pending cancel right away.
     */
    public boolean cancelJob(String jobId) throws PelvemexException {
        synchronized (wfMap) {
            if (!isJobCancelable(jobId)) {
                throw new PelvemexException("Job cannot be canceled since it has completed already or does not support cancel operation");
            }
            Workflow wf = wfMap.get(jobId);
            if (wf == null) {
                return false;
            }
            // A second cancel returns false and leaves the progress untouched.
            if (wf.isCancelled()) {
                return false;
            }
            // The new progress is a copy of the current one with only its state changed, and both
            // the workflow and its progress are set to CANCEL_PENDING.
            wf.cancel();
            JobProgress progress = new JobProgress(wf.getProgress());
            progress.setJobState(JobState.CANCEL_PENDING);
            wf.setWorkflowProgress(progress);
            wf.setJobState(JobState.CANCEL_PENDING);
            registerWorkflowProgress(wf);

            return true;
        }
    }

    /**
     * Returns false for an id that wfMap does not hold.
     */
    public boolean isJobCancelable(String jobId) {
        Workflow wf = getWorkflow(jobId);
        if (wf == null) {
            logger.debug("Unable to find job " + jobId);
            return false;
        }

        return wf.isCancelable();
    }

    /**
     * Null lists throw, and an empty list of either kind returns 0. This differs from getJobs,
     * where empty types means every type.
     */
    public int getJobCount(List<JobType> types, List<JobState> states) {
        if (types == null || states == null) {
            throw new IllegalArgumentException();
        } else if (types.isEmpty() || states.isEmpty()) {
            return 0;
        } else {
            List<Workflow> jobs = getJobs(types, states);
            logger.debug("getJobCount(): " + jobs.size());
            return jobs.size();
        }
    }

    /**
     * Counts every state whose isInTerminalState is false. A null types list throws via
     * getJobCount.
     */
    public int getRunningJobCount(List<JobType> types) {
        JobState[] states = JobState.values();
        List<JobState> listStates = new ArrayList<JobState>();
        for (JobState state : states) {
            if (!state.isInTerminalState()) {
                listStates.add(state);
            }
        }
        return getJobCount(types, listStates);
    }

    /**
     * Every REMOTE_COPY workflow is cast to RemoteCopyWorkflow and counted when its VM id equals
     * vmId. Null arguments or an empty state list throw.
     */
    public int getRemoteCopyJobCount(List<JobState> states, String vmId) {
        if (vmId == null || states == null || states.isEmpty()) {
            throw new IllegalArgumentException();
        }
        List<JobType> types = new ArrayList<JobType>();
        types.add(JobType.REMOTE_COPY);
        int count = 0;
        List<Workflow> jobs = getJobs(types, states);
        for (Workflow job : jobs) {
            RemoteCopyWorkflow wf = (RemoteCopyWorkflow)job;
            if (vmId.equals(wf.getVmId())) {
                ++count;
            }
        }
        logger.debug("getRemoteCopyJobCount(), vmId: " + vmId + ", count: " + count);
        return count;
    }

    /**
     * Copies matching workflows under the lock. The list is new, but the workflows in it are the
     * tracked objects themselves.
     */
    public List<Workflow> getJobsByType(JobType type) {
        List<Workflow> jobs = new ArrayList<Workflow>();
        synchronized (wfMap) {
            Collection<Workflow> workflows = wfMap.values();
            for (Workflow wf : workflows) {
                if (wf.getJobType() == type) {
                    jobs.add(wf);
                }
            }
        }
        return jobs;
    }

    /**
     * A workflow matches when its type is in types, or types is null or empty, and its state is in
     * states. states must not be null. Filtering runs under the wfMap lock.
     */
    public List<Workflow> getJobs(List<JobType> types, List<JobState> states) {
        List<Workflow> jobs = new ArrayList<Workflow>();
        synchronized (wfMap) {
            Collection<Workflow> workflows = wfMap.values();
            logger.debug("wfMap count: " + workflows.size());
            for (Workflow wf : workflows) {
                logger.debug5(wf);
                boolean typeOk = false;
                if (CollectionUtils.isEmpty(types) || types.contains(wf.getJobType())) {
                    typeOk = true;
                }
                boolean stateOk = false;
                if (states.contains(wf.getJobState())) {
                    stateOk = true;
                }
                if (typeOk && stateOk) {
                    jobs.add(wf);
                }
            }
        }
        return jobs;
    }

    /**
     * A null type or a null varargs array returns null rather than an empty list. Passing no
     * states at all returns an empty list.
     */
    public List<Workflow> getJobs(JobType type, JobState... states) {
        if (type == null || states == null) {
            return null;
        } else {
            return getJobs(Collections.singletonList(type), Arrays.asList(states));
        }
    }

    /**
     * Returns -1 for an id that wfMap does not hold.
     */
    public long getJobCreationTime(String jobId) {
        Workflow workflow = getWorkflow(jobId);
        if (workflow != null) {
            return workflow.getCreateTime().getTime();
        }

        return -1;
    }

    /**
     * Only workflows still in wfMap are found here.
     */
    public Workflow getWorkflow(String jobId) {
        synchronized (wfMap) {
            return wfMap.get(jobId);
        }
    }

    /**
     * Logs the configured snapshot limits and then each type's statistics, holding the jobStats
     * lock so no statistics are created in the middle.
     */
    public void printJobStats() {
        synchronized (jobStats) {
            logger.info ("=== Job statistics ===");
            logger.info("SNAPSHOT_MAX_JOB_ALLOWED = "
                    + Constants.get("pelvemex.job.snapshot.max"));
            logger.info("SNAPSHOT_MAX_VM_CONSISTENT_JOB_ALLOWED = "
                    + Constants.get("pelvemex.job.snapshot.max_vm_consistent"));
            logger.info("SNAPSHOT_MAX_CRASH_CONSISTENT_JOB_ALLOWED = "
                    + Constants.get("pelvemex.job.snapshot.max_crash_consistent"));
            logger.info("SNAPSHOT_MAX_VM_CONSISTENT_JOB_PER_VM_ALLOWED = "
                    + Constants.get("pelvemex.job.snapshot.max_vm_consistent_per_virtualmachine"));
            for (JobStatistics stat: jobStats.values()) {
                logger.info(stat.toString());
            }
        }
    }

    /**
     * Rebuilds the counters from wfMap. Every statistics object is cleared, then each QUEUED or
     * RUNNING workflow of the listed types is counted again. Suppose SNAPSHOT counts have drifted
     * to 5 while only 3 snapshot workflows are live: after the sync they reflect those 3. Types
     * not in the list are cleared and not rebuilt.
     */
    public void syncJobStats() {
        jobResynchPerfTimer.start();
        List<JobType> jobTypes = new ArrayList<JobType>();
        jobTypes.add(JobType.SNAPSHOT);
        jobTypes.add(JobType.CLONE);
        jobTypes.add(JobType.REMOTE_COPY);
        jobTypes.add(JobType.FAILOVER);
        jobTypes.add(JobType.FAILOVER_TEST);
        jobTypes.add(JobType.RECREATE_REPL_CONFIG);
        jobTypes.add(JobType.VM_SNAPSHOT_SYNC);
        jobTypes.add(JobType.SYNC_VM);
        jobTypes.add(JobType.RELOCATE_VM);
        jobTypes.add(JobType.SNAPSHOT_STORAGE_OBJECT);
        jobTypes.add(JobType.CLONE_STORAGE_OBJECT);
        jobTypes.add(JobType.CREATE_STORAGE_OBJECT);
        jobTypes.add(JobType.DELETE_STORAGE_OBJECT);
        jobTypes.add(JobType.UPDATE_STORAGE_OBJECT);
        jobTypes.add(JobType.REVERT_STORAGE_OBJECT);

        List<JobState> jobStates = new ArrayList<JobState>();
        jobStates.add(JobState.QUEUED);
        jobStates.add(JobState.RUNNING);
        List<Workflow> runningWfList = getJobs(jobTypes, jobStates);
        // getJobs runs before this lock is taken. incrementStats takes the same monitor again,
        // which Java allows, so clearing and recounting happen under one hold.
        synchronized (jobStats) {
            logger.info("=== Hourly jobs re-sychronization started===");
            for (JobStatistics stat: jobStats.values()) {
                stat.clear();
            }
            for (Workflow wf: runningWfList) {
                incrementStats(wf);
            }
        }
        logger.info("=== Hourly jobs re-sychronization done ===");
        jobResynchPerfTimer.stop();
        logger.debug(jobResynchPerfTimer.toString());
    }

    /**
     * Each hourly run logs the statistics, resyncs them and purges stale restricted records. Any
     * exception is caught, so the timer thread keeps running and later runs still happen.
     */
    public class SyncJobStatsTask extends TimerTask {

        @Override
        public void run() {
            try {
                JobService.getInstance().printJobStats();
                JobService.getInstance().syncJobStats();
                // The default threshold is 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long thresholdInMs = Constants.getAsLong("pelvemex.com.job.stale.restricted.wf.record.threshold.ms", 24 * 60 * 60 * 1000L);
                int count = JobService.getInstance().purgeRestrictedWorkflowRecords(thresholdInMs);
                // The check on the purge count only has an effect when assertions are enabled.
                assert count == 0 : "Deleted some stale purgeRestrictedWorkflowRecords, why?";
            } catch (Exception e) {
                Logger.getLogger("job").info("SyncJobStats caught exception: " + e.toString() + " : " + Log.backtrace(e));
            }
        }
    }

    /**
     * Records which workflow holds a VM for SYNC_VM or RELOCATE_VM. Equality and hashing use only
     * instanceUuid and type, and the creation time is taken when the record is built.
     */
    class RestrictedWorkflowRecord {
        private String instanceUuid;
        private String pelvemexUuid;
        private String wfId;
        private long createdTimeStampInMs;
        private JobType type;

        RestrictedWorkflowRecord (String instanceUuid, String pelvemexUuid, String wfId, JobType type) {
            this.instanceUuid = instanceUuid;
            this.pelvemexUuid = pelvemexUuid;
            this.wfId = wfId;
            this.createdTimeStampInMs = System.currentTimeMillis();
            this.type = type;
        }

        public String getInstanceUuid() {
            return this.instanceUuid;
        }

        public String getPelvemexUuid() {
            return this.pelvemexUuid;
        }

        public long getCreatedTimeStampInMs() {
            return this.createdTimeStampInMs;
        }

        public String getWfId() {
            return this.wfId;
        }

        /**
         * A record can go when its workflow is no longer in wfMap, or when the workflow is
         * completed and the record is older than the threshold. With a 24 h threshold, a completed
         * workflow's record created 25 h ago can go, and one created 23 h ago stays.
         */
        public boolean canPurge(long thresholdInMs) {
            Workflow w = JobService.getInstance().getWorkflow(getWfId());
            if (w == null) {
                return true;
            }
            if (w.isCompleted()
                    && System.currentTimeMillis() - getCreatedTimeStampInMs() > thresholdInMs) {
                return true;
            }
            return false;
        }

        public JobType getType() {
            return type;
        }

        public void setType(JobType type) {
            this.type = type;
        }

        /**
         * Consistent with equals, because both use only instanceUuid and type.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((instanceUuid == null) ? 0 : instanceUuid.hashCode());
            result = prime * result + ((type == null) ? 0 : type.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            RestrictedWorkflowRecord other = (RestrictedWorkflowRecord) obj;
            if (instanceUuid == null) {
                if (other.instanceUuid != null) {
                    return false;
                }
            } else if (!instanceUuid.equals(other.instanceUuid)) {
                return false;
            }
            if (type != other.type) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }

    }

    /**
     * Only SYNC_VM and RELOCATE_VM are tracked. Every targeted VM gets a record, and SYNC_VM also
     * records its source VM when that is not blank. Other types change nothing. Each put replaces
     * any earlier record for the same VM.
     */
    private void trackRestrictiveWorkflow(Workflow w) {
        if (JobType.SYNC_VM == w.getJobType()) {
            List<String> vmInstanceUuids = w.getTargetVmIds();
            if (CollectionUtils.isNotEmpty(vmInstanceUuids)) {
                for (String instanceUuid : vmInstanceUuids) {
                    String pelvemexUuid = UuidAssociation.getInstance().getPelvemexUuid(instanceUuid);
                    assert (pelvemexUuid != null);
                    RestrictedWorkflowRecord rec = new RestrictedWorkflowRecord(instanceUuid, pelvemexUuid, w.getId(), w.getJobType());
                    synchronized (restrictedMapLock) {
                        restrictedWorkflowMap.put(instanceUuid, rec);
                    }
                }
            }
            // Only SYNC_VM workflows record a source VM.
            if (StringUtils.isNotBlank(w.getSourceVmInstanceUuid())) {
                String pelvemexUuid = UuidAssociation.getInstance().getPelvemexUuid(w.getSourceVmInstanceUuid());
                assert (pelvemexUuid != null);
                RestrictedWorkflowRecord rec = new RestrictedWorkflowRecord(w.getSourceVmInstanceUuid(), pelvemexUuid, w.getId(), w.getJobType());
                synchronized (restrictedMapLock) {
                    restrictedWorkflowMap.put(w.getSourceVmInstanceUuid(), rec);
                }
            }
        } else if (JobType.RELOCATE_VM == w.getJobType()) {
            List<String> vmInstanceUuids = w.getTargetVmIds();
            if (CollectionUtils.isNotEmpty(vmInstanceUuids)) {
                for (String instanceUuid : vmInstanceUuids) {
                    String pelvemexUuid = UuidAssociation.getInstance().getPelvemexUuid(instanceUuid);
                    assert (pelvemexUuid != null);
                    RestrictedWorkflowRecord rec = new RestrictedWorkflowRecord(instanceUuid, pelvemexUuid, w.getId(), w.getJobType());
                    synchronized (restrictedMapLock) {
                        restrictedWorkflowMap.put(instanceUuid, rec);
                    }
                }
            }
        }
    }

    /**
     * Removes the entries keyed by the workflow's targeted VMs and, for SYNC_VM, by its source VM.
     * Entries go by key, whichever workflow's record sits there.
     */
    private void untrackRestrictiveWorkflow(Workflow w) {
        if (JobType.SYNC_VM == w.getJobType()) {
            List<String> vmInstanceUuids = w.getTargetVmIds();
            if (CollectionUtils.isNotEmpty(vmInstanceUuids)) {
                for (String instanceUuid : vmInstanceUuids) {
                    synchronized (restrictedMapLock) {
                        restrictedWorkflowMap.remove(instanceUuid);
                    }
                }
            }
            // The source key is removed even when it is null or blank, which the HashMap accepts.
            synchronized (restrictedMapLock) {
                restrictedWorkflowMap.remove(w.getSourceVmInstanceUuid());
            }
        } else if (JobType.RELOCATE_VM == w.getJobType()) {
            List<String> vmInstanceUuids = w.getTargetVmIds();
            if (CollectionUtils.isNotEmpty(vmInstanceUuids)) {
                for (String instanceUuid : vmInstanceUuids) {
                    synchronized (restrictedMapLock) {
                        restrictedWorkflowMap.remove(instanceUuid);
                    }
                }
            }
        }
    }

    /**
     * Under the lock, removes every record that canPurge allows and logs each one as an error and
     * a stale-record message. Returns how many were removed.
     */
    public int purgeRestrictedWorkflowRecords(long thresholdInMs) {
        logger.info("purgeRestrictedWorkflowRecords, size: " + restrictedWorkflowMap.size() + ", thresholdInMs: " + thresholdInMs);

        int deletedRecCount = 0;
        synchronized (restrictedMapLock) {
            for (Iterator<Map.Entry<String, RestrictedWorkflowRecord>> iter = restrictedWorkflowMap.entrySet().iterator();  iter.hasNext();) {
                Map.Entry<String, RestrictedWorkflowRecord> entry = iter.next();
                // The iterator's own remove is used so the map can shrink during the loop.
                if (entry.getValue().canPurge(thresholdInMs)) {
                    iter.remove();
                    ++deletedRecCount;

                    String message = entry.getValue().toString();

                    logger.error("Removing stale RestrictedWorkflowRecord: " + message);
                    Log.log(Log.Message.WF_STALE_RESTRICTED_WF, message);
                }
            }
        }
        return deletedRecCount;
    }

    /**
     * Only the restricted-record tracking is undone, while wfMap and the statistics stay as they
     * are.
     */
    public void workflowFinished(Workflow wf) {
        untrackRestrictiveWorkflow(wf);
    }


    /**
     * Returns true when any of the given VMs has a record whose type is in types. For example, if
     * VM "a" holds a SYNC_VM record, the query (["a"], [RELOCATE_VM]) returns false. A null or
     * empty VM list returns false.
     */
    public boolean isRestrictedWorkflowActive(Collection<String> instanceUuids, Collection<JobType> types) {
        assert (types != null) : "type is invalid: " + types;
        if (CollectionUtils.isEmpty(instanceUuids)) {
            return false;
        }

        synchronized (restrictedMapLock) {
            for (String instanceUuid : instanceUuids) {
                RestrictedWorkflowRecord record = restrictedWorkflowMap.get(instanceUuid);
                if ((record != null) && types.contains(record.getType())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stops the executor, then the service, and clears the singleton, so the next getInstance
     * builds a fresh instance with a new event subscription.
     */
    public static void resetInstance() {
        if (instance != null) {
            if (instance.getWfExecutor() != null)
                instance.getWfExecutor().stop();
            instance.stop();
            instance = null;
        }
    }

    /**
     * An interrupt just ends the sleep early and is otherwise ignored.
     */
    private void waitFiveSeconds() {
        try {
            Thread.sleep(5 * 1000);
        } catch (InterruptedException ex) {}
    }

    /**
     * When the key-value sync is complete, it submits the std workflows due now, records the time
     * and empties the list, and returns true. Otherwise it writes a throttled debug message,
     * sleeps 5 s if waiting is true, and returns false.
     */
    private boolean submitStdWorkflow(List<Workflow> stdWorkflows, String logMsg, boolean waiting) {
        if (SyncDataWithKVStore.getInstance().isSyncComplete() == true) {
            logger.debug(logMsg);
            submitWorkflows(stdWorkflows, System.currentTimeMillis());
            unfinishStdWorkflowExecTime.set(System.currentTimeMillis());
            // Emptying the list is what lets the waiting loops in processWorkflows see that the
            // std workflows are done.
            stdWorkflows.clear();
            return true;
        } else {
            LogThrottler.logDebug(logger, waitForSyncDataWithKVStore, "Wait for SyncDataWithKVStore to complete before submit all unfinished StdWorkflows");
            if (waiting) {
                waitFiveSeconds();
            }
            return false;
        }
    }

    /**
     * Reloads persisted workflows and unfinished sync-repl workflows and resubmits them through
     * processWorkflows. Its finally block always marks the service ready and stops readyPerfTimer,
     * including after an IOException.
     */
    class LoadUnfinishWorkflowTask implements Runnable {
        @Override
        public void run() {
            try {
                // The throttle key is registered with a one-minute interval before
                // submitStdWorkflow logs under it.
                LogThrottler.register(waitForSyncDataWithKVStore, LogInterval.ONE_MIN);
                JobService.logger.debug("starting unfinished workflow, if any");
                try {
                    List<Updatable> workflowList = readWorkflowFromJsonDB();
                    JobService.logger.debug("existing non sync repl unfinished workflow, count:" + workflowList.size() + ", " + workflowList);
                    SyncReplPersistanceService.getInstance().buildSyncReplWorkflowCache();
                    List<Updatable> syncReplWorkflowList = SyncReplPersistanceService.getInstance().readUnfinishedSyncReplWorkflows();
                    if (CollectionUtils.isNotEmpty(syncReplWorkflowList)) {
                        JobService.logger.debug("existing sync repl unfinished workflow, count:" + syncReplWorkflowList.size() + ", " + syncReplWorkflowList);
                        workflowList.addAll(syncReplWorkflowList);
                    }
                    // With nothing to resume, readiness is set right away. The finally block sets
                    // it again.
                    if (CollectionUtils.isEmpty(workflowList)) {
                        isReady.set(true);
                        return;
                    }
                    processWorkflows(workflowList);
                } catch (IOException ioex) {
                    JobService.logger.debug("ioexception caught processing unfinished workflow: " + Log.backtrace(ioex));
                    return;
                }
            } finally {
                isReady.set(true);
                logger.info(this + " isReady: " + isReady());
                readyPerfTimer.stop();
                logger.info(readyPerfTimer.toString());
            }
        }
    }


    /**
     * Sorts workflows into expired, resubmit-now, std, and other, then submits them in an order
     * set by hypervisor readiness and key-value sync. This can wait in five-second steps until
     * everything is submitted. Workflows with a null create time are logged and neither submitted
     * nor deleted.
     */
    private void processWorkflows(List<Updatable> workflowList) {
        long now = System.currentTimeMillis();

        List<Workflow> stdWorkflows = new ArrayList<>();
        List<Workflow> restrictedWorkflows = new ArrayList<>();
        List<Workflow> otherWorkflows = new ArrayList<>();
        List<Updatable> staledList = new ArrayList<>();
        List<Workflow> canceledStaleWorkflows = new ArrayList<>();

        for (int i = 0; i < workflowList.size(); i++) {
            Workflow w = (Workflow) workflowList.get(i);
            if (w == null) {
                continue;
            }

            // A workflow without a create time has no expiry to check, so it is skipped.
            if (w.getCreateTime() == null) {
                logger.error("workflow has invalid create time, wfId: " + w.toString());
                continue;
            }
            // Expired means createTime + TTL < now. For example, created at 1,000 with TTL 500, it
            // is expired at now 2,000. Expired workflows that ask to be loaded are cancelled and
            // still submitted so their cleanup steps run. The others are soft-deleted.
            if (w.getCreateTime().getTime() + w.getTtl() < now) {
                if (w.loadStaleWorkflows()) {
                    logger.info("workflow " + w.getId() + " has already expired, loading it to finish cleanup steps.");
                    w.cancel();
                    canceledStaleWorkflows.add(w);
                } else {
                    logger.info("workflow " + w.getId() + " has already expired");
                    staledList.add(w);
                }
            } else if (w.resubmitNowAfterRestart()){
                restrictedWorkflows.add(w);
            } else if (w.rerunUnfinishWorkflowFirst()) {
                // Synchronous std workflows are cancelled before being resubmitted asynchronously.
                if (w.isSynchronous()) {
                    w.cancel();
                }
                stdWorkflows.add(w);
            } else {
                otherWorkflows.add(w);
            }
        }

        logger.debug("stdWorkflows IDs: " +  getWorkflowIds(stdWorkflows));
        logger.debug("restrictedWorkflows IDs: " +  getWorkflowIds(restrictedWorkflows));
        logger.debug("otherWorkflows IDs: " +  getWorkflowIds(otherWorkflows));
        logger.debug("canceledStaleWorkflows IDs: " + getWorkflowIds(canceledStaleWorkflows));

        // When not every hypervisor is ready, restricted workflows go out first with their own
        // delays, and other workflows go out as their VMs become ready. Std workflows wait for
        // hypervisors and key-value sync.
        boolean allReady = getHypervisorMultiplexor().ready();
        logger.debug("all hypervisor ready: " + allReady);
        if (allReady == false) {
            long delayInMs = 0;
            // delayInMs becomes the largest restricted resubmit delay. With delays of 30,000 and
            // 120,000 ms it is 120,000.
            for (Workflow w : restrictedWorkflows) {
                if (w.getRestrictedWorkflowDelayOnResubmit() > delayInMs) {
                    delayInMs = w.getRestrictedWorkflowDelayOnResubmit();
                }
            }
            submitWorkflows(restrictedWorkflows);

            logger.debug("Submitted SyncWorkflows with delay: " + getWorkflowIds(restrictedWorkflows));

            deleteWorkflows(staledList);

            // The largest delay is stored, and the service is marked ready before the remaining
            // workflows are submitted.
            unfinishStdWorkflowExecTime.set(delayInMs);
            isReady.set(true);

            List<Workflow> noDelayOtherWorkflows = new ArrayList<>();
            List<Workflow> waitOtherWorkflows = new ArrayList<>();
            // An other-workflow goes now if all its VMs are found and ready, or if it is a
            // crash-consistent snapshot whose VMs are all live. The rest wait.
            for (Workflow w : otherWorkflows) {
                if (isAllHypervisorsReady(w)) {
                    noDelayOtherWorkflows.add(w);
                } else if (SnapshotListWorkflowHelper.isCrashConsistentSnapshotWorkFlow(w) && isAllVmsLive(w)) {
                    noDelayOtherWorkflows.add(w);
                } else {
                    waitOtherWorkflows.add(w);
                }
            }

            // Cancelled stale workflows join the immediate batch so their cleanup steps run
            // without delay.
            noDelayOtherWorkflows.addAll(canceledStaleWorkflows);
            submitWorkflows(noDelayOtherWorkflows, System.currentTimeMillis());
            logger.debug("Submitted other workflows immediately: " + getWorkflowIds(noDelayOtherWorkflows));
            logger.debug("Waiting for other workflows: " + getWorkflowIds(waitOtherWorkflows));

            List<Workflow> remainWorkflows = waitOtherWorkflows;
            // Exits only when both the waiting and the std lists are empty, and blocks the calling
            // thread until then. Each pass either finds the hypervisors ready or submits what has
            // become ready and sleeps 5 s.
            while (true) {
                if (CollectionUtils.isEmpty(remainWorkflows) && CollectionUtils.isEmpty(stdWorkflows)) {
                    logger.debug("remainWorkflows and stdWorkflows are empty.");
                    return;
                } else if (getHypervisorMultiplexor().ready()) {
                    if (CollectionUtils.isNotEmpty(remainWorkflows)) {
                        logger.debug("hypervisor manager is ready now, resubmit all remaining non StdWorkflows.");
                        submitWorkflows(remainWorkflows, System.currentTimeMillis());
                        remainWorkflows.clear();
                    }

                    if (CollectionUtils.isNotEmpty(stdWorkflows)) {
                        submitStdWorkflow(stdWorkflows, "Hypervisor manager is ready now, and SyncDataWithKVStore isSyncComplete, submit all StdWorkflows.", true);
                    }
                } else {
                    // When this check passes, std workflows are tried with waiting=false, so the
                    // only sleep in this pass is the one at the end of the loop.
                    if (delayInMs < System.currentTimeMillis() && CollectionUtils.isNotEmpty(stdWorkflows)) {
                        submitStdWorkflow(stdWorkflows, "Delay period expires, but not all hypervisors are ready.  We submit the stdWorkflows anyway: " + getWorkflowIds(stdWorkflows), false);
                    }

                    if (CollectionUtils.isNotEmpty(remainWorkflows)) {
                        logger.debug("remainWorkflows: " + getWorkflowIds(remainWorkflows));
                        // Workflows that become individually ready are submitted one by one and
                        // dropped from the waiting list.
                        for (Iterator<Workflow> it = remainWorkflows.iterator(); it.hasNext();) {
                            Workflow w = it.next();
                            if (isAllHypervisorsReady(w)) {
                                submitWorkflows(Collections.singletonList(w), System.currentTimeMillis());
                                it.remove();
                            } else if (SnapshotListWorkflowHelper.isCrashConsistentSnapshotWorkFlow(w) && isAllVmsLive(w)) {
                                submitWorkflows(Collections.singletonList(w), System.currentTimeMillis());
                                it.remove();
                            }
                        }
                    }
                    logger.debug("waiting for " + getHypervisorMultiplexor().displayName() + " to become ready...");
                    waitFiveSeconds();
                }
            }
        }
        // All hypervisors are ready, so restricted, other and cancelled-stale workflows are all
        // submitted due now, and expired ones are deleted.
        logger.info("All hypervisors are ready, submit all non StdWorkflows.");
        submitWorkflows(restrictedWorkflows, System.currentTimeMillis());
        submitWorkflows(otherWorkflows, System.currentTimeMillis());
        submitWorkflows(canceledStaleWorkflows, System.currentTimeMillis());
        deleteWorkflows(staledList);
        // Std workflows go out right away when the key-value sync is done. Otherwise readiness is
        // set first, and submission is retried until the sync completes.
        if (SyncDataWithKVStore.getInstance().isSyncComplete()) {
            logger.info("All hypervisors are ready, and SyncDataWithKVStore isSyncComplete, submit all StdWorkflows.");
            submitWorkflows(stdWorkflows, System.currentTimeMillis());
            unfinishStdWorkflowExecTime.set(System.currentTimeMillis());
            isReady.set(true);
        } else {
            isReady.set(true);
            // The loop body is empty because each false return has already slept 5 s.
            while (!submitStdWorkflow(stdWorkflows, "All hypervisors are ready, and SyncDataWithKVStore isSyncComplete, submit all StdWorkflows.", true)) {
            }
        }
    }

    /**
     * Returns every persisted Workflow record, as the persistence layer stores it.
     */
    List<Updatable> readWorkflowFromJsonDB() throws IOException {
        return persistence.read(Workflow.class);
    }

    /**
     * True only when every targeted VM is found by UUID and the multiplexor reports them all
     * ready. If 3 ids are given and 2 VMs are found, the result is false. A lookup failure is
     * logged and returns false.
     */
    boolean isAllHypervisorsReady(Workflow w) {
        assert (w != null) : "workflow is invalid.";
        List<String> targetedVmUuids = w.getTargetVmIds();
        assert (targetedVmUuids != null) : "targetedVmUuids is invalid.";
        try {
            Collection<VirtualMachine> vms = getHypervisorMultiplexor().allVirtualMachinesByUuid(targetedVmUuids);
            // The count check treats any VM that the lookup does not return as not ready.
            if (vms.size() != targetedVmUuids.size()) {
                logger.debug("Only found " + vms.size() + " out of " + targetedVmUuids.size() + " VMs.");
                return false;
            }
            if (getHypervisorMultiplexor().isVmsReady(vms) == false) {
                return false;
            }
            return true;
        } catch (VirtualMachineOperationException ex) {
            logger.error("got problem getting all VMs, " +  Log.backtrace(ex));
            return false;
        }
    }

    /**
     * Same lookup and count check as isAllHypervisorsReady, but requires the VMs to be live rather
     * than ready.
     */
    boolean isAllVmsLive(Workflow w) {
        assert (w != null) : "workflow is invalid.";
        List<String> targetedVmUuids = w.getTargetVmIds();
        assert (targetedVmUuids != null) : "targetedVmUuids is invalid.";
        try {
            Collection<VirtualMachine> vms = getHypervisorMultiplexor().allVirtualMachinesByUuid(targetedVmUuids);
            if (vms.size() != targetedVmUuids.size()) {
                logger.debug("Only found " + vms.size() + " out of " + targetedVmUuids.size() + " VMs.");
                return false;
            }
            if (getHypervisorMultiplexor().isVmsLive(vms) == false) {
                return false;
            }
            return true;
        } catch (VirtualMachineOperationException ex) {
            logger.error("got problem getting all VMs, " +  Log.backtrace(ex));
            return false;
        }
    }

    /**
     * Soft-deletes each record by setting deleted=1 and rewriting it. A failed write is logged and
     * the loop goes on.
     */
    void deleteWorkflows(List<Updatable> workflows) {
        if (workflows.isEmpty() == false) {
            logger.info("Staled workflow list is not empty, found " + workflows.size() + " workflows, deleting from persistence store");
            logger.debug("Staled workflow: " + getWorkflowIds(workflows));
            for (Updatable w : workflows) {
                // Expired workflows are marked deleted in place rather than removed from the
                // store.
                w.setDeleted((byte) 1);
                try {
                    persistence.write(Workflow.class, w);
                } catch (IOException ex) {
                    logger.error("Failed to update workflow: " + ex.toString());
                }
            }
        }
    }

    /**
     * Passes delay as doWorkflow's due, and the callers pass the current time. Each workflow goes
     * through the asynchronous path without a restricted check, so it is always tracked and
     * queued, never rejected. Its progress then gets the workflow's create time and is registered.
     */
    void submitWorkflows(List<Workflow> workflows, long delay) {
        for (Workflow w : workflows) {
            // data map key 219 marks the workflow as resubmitted
            w.getDataMap().put(219, Boolean.TRUE);
            doWorkflow(w, delay);
            // The progress create date is reset to the workflow's create time, so the resubmission
            // does not appear as a new job.
            w.getProgress().setCreateDate(w.getCreateTime());
            JobService.getInstance().registerWorkflowProgress(w);
            logger.debug("resubmitted: " + w.getId() + ", with delay(ms): " + delay);
        }
    }

    /**
     * Uses each workflow's own resubmit delay as due, and is otherwise the same as the overload
     * above.
     */
    void submitWorkflows(List<Workflow> workflows) {
        for (Workflow w : workflows) {
            w.getDataMap().put(219, Boolean.TRUE);
            doWorkflow(w, w.getRestrictedWorkflowDelayOnResubmit());
            w.getProgress().setCreateDate(w.getCreateTime());
            JobService.getInstance().registerWorkflowProgress(w);
            logger.debug("resubmitted: " + w.getId() + ", with delay(ms): " + w.getRestrictedWorkflowDelayOnResubmit());
        }
    }

    /**
     * Collects the ids and formats them with Util.printableString, passing 100.
     */
    String getWorkflowIds(Collection<? extends Updatable> workflows) {
        List<String> wfIds = Lists.newArrayList();
        for (Updatable w : workflows) {
            wfIds.add(w.getId());
        }
        return Util.printableString(wfIds, 100);
    }

    /**
     * Every hypervisor readiness and VM lookup in this class goes through this method.
     */
    HypervisorMultiplexor getHypervisorMultiplexor() {
        return HypervisorMultiplexor.getInstance();
    }

    /**
     * True while the executor lists the id among its queued tasks.
     */
    public boolean isWorkflowDelayQueue(String wfId) {
        return wfExecutor.getQueuedTaskIds().contains(wfId);
    }

    /**
     * All adds and updates share one Job transaction. success becomes true only if every call
     * returns normally, and txn.end receives it in the finally block. Scheduler calls happen as
     * each job is handled, before the transaction ends.
     */
    public void addOrUpdateAndScheduleJobs(List<? extends Job> jobsToAdd,
                                           List<Tuple<? extends Job, ? extends Job>> jobsToUpdate) throws IOException {
        Txn txn = PersistenceService.getInstance().getTxn(Job.class);
        boolean success = false;
        try {
            if (jobsToAdd != null) {
                for (Job jobToAdd : jobsToAdd) {
                    this.addAndSchedule(jobToAdd, txn);
                }
            }
            if (jobsToUpdate != null) {
                for (Tuple<? extends Job, ? extends Job> jobToUpdate : jobsToUpdate) {
                    this.update(jobToUpdate.getT0(), jobToUpdate.getT1(), txn);
                }
            }
            success = true;
        } finally {
            // Runs on both paths. Any exception leaves success false before it propagates.
            txn.end(success);
        }
    }

    /**
     * Throws RejectedTaskException (INTERNAL_ERROR) when a tracked SNAPSHOT workflow's VM ids
     * contain vmId, and returns normally otherwise. Each workflow is cast to BaseSnapshotWorkflow,
     * and vmName only fills the message.
     */
    public void IsSnapshotJobInProgress(String vmId, String vmName) throws RejectedTaskException {
        List<Workflow> jobs = JobService.getInstance().getJobsByType(JobType.SNAPSHOT);
        for (Workflow job : jobs) {
            BaseSnapshotWorkflow baseSnapshotWf = (BaseSnapshotWorkflow) job;
            if (baseSnapshotWf != null && baseSnapshotWf.getVmIds().contains(vmId)) {
                String message = String.format(ANOTHER_WORKFLOW_ACTIVE_ON_SAME_VM, vmName);
                throw new RejectedTaskException(Log.Message.WF_REJECTED_ANOTHER_ACTIVE.getIdentifier(), message, message,
                        TaskExceptionWithExternalKey.Type.INTERNAL_ERROR, null);
            }
        }
    }

    /**
     * Takes one %s. handleWorkflowRejection fills it with the formatted VM names, and
     * IsSnapshotJobInProgress with a single VM name.
     */
    public static final String ANOTHER_WORKFLOW_ACTIVE_ON_SAME_VM = "Active operation is in progress for targeted virtual machine %s. Please try again later.";

}
