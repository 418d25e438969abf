/*
 * Central service for snapshot schedules and snapshot operations. It reads, adds, updates and
 * deletes SnapshotJob schedules held by JobService, keyed by JobTarget type and UUID. It also
 * drives snapshot, clone and sync-VM workflows through JobService, blocking the caller until an
 * EventService workflow-result event arrives. Schedule changes go through
 * addAndUpdateJobsAndRefreshAndPublishEvent or the deleteJobs family, which then refresh warehouse
 * data and write audit log entries. The single instance from getInstance subscribes itself to
 * snapshot and job-service events; on JOB_SERVICE_STARTED it backfills replica retention on the
 * five system-wide default jobs and creates any of them that are absent from storage.
 */
package com.pelvemex.job.snapshot;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelvemex.api.rest.UnsupportedApiException;
import com.pelvemex.api.rest.v310.ApiSessionContext;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.domain.beans.cinder.CinderSnapshotSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.collector.Collector;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.collector.SnapshotInventoryNotReadyException;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.event.SnapshotEventInfo;
import com.pelvemex.ipc.client.ReplicationServiceMultiplexor;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.CloneSnapshotRequestInfo;
import com.pelvemex.ipc.generated.CloudReplErrorCode;
import com.pelvemex.ipc.generated.Snapshot;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotCreationInfo;
import com.pelvemex.ipc.generated.SnapshotDeletionPolicy;
import com.pelvemex.ipc.generated.SnapshotDeletionState;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.ipc.generated.SnapshotFormat;
import com.pelvemex.ipc.generated.SnapshotFormatInfo;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.ipc.generated.SnapshotKind;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.CronSchedule;
import com.pelvemex.job.Job;
import com.pelvemex.job.JobService;
import com.pelvemex.job.JobTarget;
import com.pelvemex.job.NonSchedule;
import com.pelvemex.job.RejectedTaskException;
import com.pelvemex.job.ServiceGroup;
import com.pelvemex.job.TaskException;
import com.pelvemex.job.TaskExceptionWithExternalKey;
import com.pelvemex.job.TaskTimeOutException;
import com.pelvemex.job.generic.GenericCloneWorkflow;
import com.pelvemex.job.hyperv.HyperVCloneWorkflow;
import com.pelvemex.job.rhev.RhevCloneWorkflow;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.runtime.WorkflowResult;
import com.pelvemex.job.syncvm.SyncVmException;
import com.pelvemex.job.syncvm.model.SyncVmParam;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.persist.UpdatableComparator;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.dataTransfer.CloneKind;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.SnapshotCreateRequest;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.repl.common.CommonReplConfigInfo;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.ServiceGroupMember;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.UnexpectedInternalException;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.SnapshotNotFoundException;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineCapability;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.v310.Adapter;
import com.pelvemex.vm.vcenter.SnapshotPelvemexUuid;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.warehouse.WarehouseManagerService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Implements EventSubscriber so the constructor can register the instance for SNAPSHOT_CREATED,
 * SNAPSHOT_DELETED and JOB_SERVICE_STARTED, all of which are handled in accept.
 */
public class SnapshotManager implements EventSubscriber {

    /**
     * Created lazily by getInstance under the class lock; it is package-private, so code in the
     * same package can assign it directly.
     */
    static SnapshotManager instance;
    private static Logger logger = Logger.getLogger("job");
    /**
     * Overall limit for the blocking wait helpers: 15 * 60 * 1000 = 900,000 ms, counted from just
     * after the workflow is submitted.
     */
    private static final long CLONE_TMO_MS = 15 * 60 * 1000;
    /**
     * Length of each wait slice between timeout checks. With a 900,000 ms limit, the loop wakes
     * about 30 times when no event arrives, and it can pass the limit by up to one slice.
     */
    private static final long CLONE_SPIN_MS = 30 * 1000;
    /**
     * Fallback text that getMessageFromException returns when a failed workflow's error carries no
     * message.
     */
    private static final String FAILURE_ERROR_MESSAGE = "Check the alerts tab and hypervisor manager task list for more information".intern();

    /**
     * Guards every read and write of snapshotJobInfoMap, which is a plain HashMap and not
     * thread-safe by itself.
     */
    final Object snapshotJobInfoMapLock = new Object();
    final Object rebuildSnapshotInfoLock = new Object();
    /**
     * Orphan-schedule trackers keyed by VM id; reached only through the synchronized helper
     * methods near the end of the class.
     */
    Map<String, OrphanSnapshotJobTracker> snapshotJobInfoMap = new HashMap<>();
    /**
     * Set once lazyInit finishes its backfill. resetInitializedFlag clears it before each
     * initializeSnapshotJobsData, so the backfill runs again.
     */
    AtomicBoolean initialized;
    protected JobService jobService = null;
    /**
     * Set when the JOB_SERVICE_STARTED event arrives; together with JobService.isReady, it decides
     * whether initializeSnapshotJobsData does any work.
     */
    protected AtomicBoolean jobServiceStarted = new AtomicBoolean(false);
    /**
     * Static and filled by the constructor: the IDs of the five system-wide default schedules,
     * used by lazyInit's backfill and to find which defaults must be created.
     */
    protected static List<String> systemWideScheduleNames = new ArrayList<>();
    /**
     * Static and filled by the constructor: the five prefixes used to build per-target job IDs,
     * for example Daily_ followed by a group ID.
     */
    protected static List<String> schedulePrefixNames = new ArrayList<>();

    protected SnapshotInventory snapshotInventory;
    private ReplManager replManager = null;

    private PerformanceTimer getAllJobInMapTimer = new PerformanceTimer("getAllJobInMap");
    /**
     * Thrift snapshot client, assigned in the constructor and used by cloneFileSnapshot.
     */
    protected static Snapshot.Iface snapshotService;

    /**
     * Creation is serialised on the class lock, so only one instance is built when threads race.
     * The constructor, including its event subscription and job initialization, runs while that
     * lock is held.
     */
    public static SnapshotManager getInstance() {
        synchronized (SnapshotManager.class) {
            if (instance == null) {
                instance = new SnapshotManager();
            }
        }
        return instance;
    }

    protected SnapshotManager() {

        // Registers the timer name with a five-minute interval, so the timing debug line written
        // by getJobMapInternal is throttled.
        LogThrottler.register(getAllJobInMapTimer.getName(), LogInterval.FIVE_MIN);
        initialized = new AtomicBoolean(false);
        jobService = JobService.getInstance();
        snapshotInventory = SnapshotInventoryImpl.getInstance();
        snapshotService = ServiceFactory.getSnapshotService();

        systemWideScheduleNames.add("Hourly_default");
        systemWideScheduleNames.add("Weekly_default");
        systemWideScheduleNames.add("Daily_default");
        systemWideScheduleNames.add("Monthly_default");
        systemWideScheduleNames.add("Quarterly_default");

        schedulePrefixNames.add("Hourly_");
        schedulePrefixNames.add("Weekly_");
        schedulePrefixNames.add("Daily_");
        schedulePrefixNames.add("Monthly_");
        schedulePrefixNames.add("Quarterly_");

        // The subscription is made before initializeSnapshotJobsData. If the job service is not
        // ready yet, a later JOB_SERVICE_STARTED event still triggers initialization.
        EventSelector selector = new EventSelector();
        selector.select(EventType.SNAPSHOT_CREATED);
        selector.select(EventType.SNAPSHOT_DELETED);
        selector.select(EventType.JOB_SERVICE_STARTED);
        EventService.getInstance().subscribe(this, selector, null);

        // Returns at once unless the job service has started or reports ready; otherwise it runs
        // the backfill and creates any absent default schedules.
        initializeSnapshotJobsData();

        // A failure to re-persist the default jobs is logged and does not stop construction.
        try {
            updateDefaultJob();
        } catch (Exception e) {
            logger.error("Updation of default snapshot jobs failed : " + Log.backtrace(e));
        }
    }

    /**
     * Returns the first stored job whose target has type 2 and the given UUID, or null when none
     * matches. When several match, the stored order decides which one is returned.
     */
    public SnapshotJob getJobForGroup(String groupUUID) throws IOException {
        List<SnapshotJob> jobs = getJobService().getSnapshotJobs();
        for (SnapshotJob j : jobs) {
            if (j.getTarget().getType() == 2 && groupUUID.equals(j.getTarget().getUUID())) {
                return j;
            }
        }
        return null;
    }

    /**
     * Returns the first stored job whose target has type 1 and the given UUID, or null. In this
     * class, type 1 targets are built from VM instance UUIDs.
     */
    public SnapshotJob getJobForVM(String vmUUID) throws IOException {
        List<SnapshotJob> jobs = getJobService().getSnapshotJobs();
        for (SnapshotJob j : jobs) {
            if (j.getTarget().getType() == 1 && vmUUID.equals(j.getTarget().getUUID())) {
                return j;
            }
        }
        return null;
    }

    /**
     * Sorts a new list holding the stored jobs, so the JobService list keeps its own order; the
     * comparator must accept every stored job.
     */
    public List<SnapshotJob> getAllJobs(Comparator<? super SnapshotJob> comparator) throws IOException {
        List<SnapshotJob> jobs = getJobService().getSnapshotJobs();
        List<SnapshotJob> res = new ArrayList<>(jobs);
        Collections.sort(res, comparator);
        return res;
    }

    /**
     * @return all snapshot jobs sorted with an {@link UpdatableComparator}
     * @throws IOException
     */
    public List<SnapshotJob> getAllJobs() throws IOException {
        return getAllJobs(new UpdatableComparator());
    }

    /**
     * Starts the timer that getJobMapInternal stops, so the logged time covers both fetching and
     * grouping.
     */
    public Map<String, List<SnapshotJob>> getAllJobsAsMap() throws IOException {
        getAllJobInMapTimer.start();
        List<SnapshotJob> jobs = getJobService().getSnapshotJobs();
        return getJobMapInternal(jobs);
    }

    /**
     * Groups jobs by target. All type 2 jobs share the key system-default, and every other job
     * goes under its target UUID; a job with a null target, or with a null UUID outside type 2, is
     * dropped. Example: Daily_vm1 and Hourly_vm1 on target (vm1, 1) plus Daily_default on type 2
     * give {vm1: two jobs, system-default: one job}.
     */
    private Map<String, List<SnapshotJob>> getJobMapInternal(List<SnapshotJob>jobs) {
        Map<String, List<SnapshotJob>> map = new HashMap<>();
        for (SnapshotJob job : jobs) {
            JobTarget target = job.getTarget();
            if (target == null) {
                continue;
            }
            if (2 == target.getType()) {
                List<SnapshotJob> systemDefault = map.get("system-default");
                if (systemDefault == null) {
                    systemDefault = new ArrayList<>();
                    map.put("system-default", systemDefault);
                }
                // The list receives job.clone() results rather than the stored instances.
                systemDefault.add((SnapshotJob) job.clone());
            } else {
                String id = target.getUUID();
                if (id == null) {
                    continue;
                }
                List<SnapshotJob> list = map.get(id.toString());
                if (list == null) {
                    list = new ArrayList<>();
                    map.put(id.toString(), list);
                }
                // The stored job is compared through SnapshotJob.equals against the clones already
                // in the list, so a job equal to one already added is skipped.
                if (!list.contains(job)) {
                    list.add((SnapshotJob) job.clone());
                }
            }
        }
        // Pairs with the start() call in getAllJobsAsMap, which is the only caller of this helper.
        getAllJobInMapTimer.stop();
        LogThrottler.logDebug(logger, getAllJobInMapTimer.getName(), getAllJobInMapTimer.toString());
        return map;
    }
    
    /**
     * Returns clones of the stored jobs whose target type and UUID both equal those of the
     * argument. An IOException from JobService is logged with its stack trace and rethrown
     * unchanged.
     */
    public List<SnapshotJob> getJobsByTargetIdAndType(JobTarget targetType) throws IOException {
         try {
             List<SnapshotJob> targetJobs = new ArrayList<>();
             List<SnapshotJob> jobs = getJobService().getSnapshotJobs();
             for (SnapshotJob job : jobs) {
                 JobTarget target = job.getTarget();
                 if (target ==null) {
                     continue;
                 } else {
                     if (target.getType() == targetType.getType() && target.getUUID().equals(targetType.getUUID())) {
                         targetJobs.add((SnapshotJob) job.clone());
                     }
                 }
             }
             return targetJobs;
         } catch(IOException e) {
             logger.error(ExceptionUtils.getStackTrace(e));
             throw e; 
         }
    }
    
    /**
     * Maps each VM UUID that has at least one type 1 job to whether any of its jobs has a
     * retention other than -1, the value placeholder jobs carry. A true entry is never turned back
     * to false. Example: vm1 with Daily_vm1 at -1 and Weekly_vm1 at 10080 maps to true in either
     * order, and vm2 with only -1 jobs maps to false.
     */
    public Map<String, Boolean> vmWithCustomSchedules() throws IOException {
        Map<String, Boolean> vmWithSnapshotSchedules = Maps.newHashMap();
        List<SnapshotJob> jobs = getJobService().getSnapshotJobs();
        for (SnapshotJob job : jobs) {
            if (job.getTarget() == null || job.getTarget().getType() != 1) {
                continue;
            }
            if (job.getRetentionMinutes() != -1L) {
                vmWithSnapshotSchedules.put(job.getTarget().getUUID(), true); //at least one custom schedule defined
            } else if (!vmWithSnapshotSchedules.containsKey(job.getTarget().getUUID())) {
                vmWithSnapshotSchedules.put(job.getTarget().getUUID(), false);
            }
        }
        return vmWithSnapshotSchedules;
    }

    /**
     * True when any system-default (type 2) job has a retention other than -1. It is false when
     * there are no such jobs, when all are at -1, or when reading the jobs throws; the error is
     * logged in that case.
     */
    public boolean isSystemDefaultScheduleEnabled() {
        try {
            List<SnapshotJob> systemDefaultJobs = getAllJobsAsMap().get("system-default");
            if (CollectionUtils.isNotEmpty(systemDefaultJobs)) {
                for (SnapshotJob job : systemDefaultJobs) {
                    if(job.getRetentionMinutes() != -1L) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            logger.error("Failed to getAllJobsAsMap in SnapshotManager. \n" + Log.backtrace(e));
            return false;
        }
    }
    
    /**
     * True when vmId has no entry in getAllJobsAsMap, that is, no non-type-2 job targets that
     * UUID. Any such job, whatever its retention, makes the result false.
     */
    public boolean usingSystemDefaultSchedule(String vmId) throws IOException {
        Map<String, List<SnapshotJob>> snapshotJobs = getAllJobsAsMap();
        List<SnapshotJob> jobList = snapshotJobs.get(vmId);
        if (jobList == null) {
            return true;
        } else {
            return false;
        }
     }

    /**
     * A change of target or ID is rejected with IllegalArgumentException. lazyInit then runs so
     * the default-job backfill has happened before JobService.update writes newJob, and the result
     * is whatever JobService.update returns.
     */
    public SnapshotJob updateJob(SnapshotJob oldJob, SnapshotJob newJob) throws IOException {

        if (!oldJob.getTarget().equals(newJob.getTarget())) {
            throw new IllegalArgumentException("job target modified");
        }
        if (!oldJob.getId().equals(newJob.getId())) {
            throw new IllegalArgumentException("job ID modified");
        }
        lazyInit();

        newJob = getJobService().update(oldJob, newJob, null);
        return newJob;
    }

    public JobService getJobService() {
        return jobService;
    }

    /**
     * Looks the VM up by UUID in the hypervisor multiplexor; callers such as createClones and
     * createVmSnapshots check the result for null.
     */
    public VirtualMachine findVm(String vmUuidId) {
        return getHypervisorMultiplexor().virtualMachineByUuid(vmUuidId);
    }

    /**
     * Builds one snapshot workflow per VM and merges workflows with the same consolidation key.
     * They are persisted only after every VM succeeded; the first VM that cannot be found or
     * snapshotted aborts with an Exception, and nothing is persisted. When snapshotNames is not
     * empty it is read by the same index as vmIds, so it must be at least as long.
     */
    public List<BaseSnapshotWorkflow> createSnapshotListWorkflows(boolean scheduled, String userName,
            SnapshotConsistency consistency, List<String> vmIds, List<String> snapshotNames,
            long retentionMinutes, long replicaRetentionMinutes) throws Exception {
        List<BaseSnapshotWorkflow> workflows = new ArrayList<>();
        for ( int i = 0; i < vmIds.size(); i++) {
            String instanceUuid = vmIds.get(i);
            // When the cache has no entry, refreshVm is tried before the VM is treated as not
            // found.
            VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(instanceUuid);
            if(vm == null) {
                vm = getHypervisorMultiplexor().refreshVm(instanceUuid);
            }
            // A null or empty name list gives every VM the empty snapshot name.
            String snapshotName = CollectionUtils.isNotEmpty(snapshotNames) ? snapshotNames.get(i) : "";
            String consistencyStr = consistency != null ? consistency.name() : "";
            // Argument summary used only in the detailed debug and SRA log messages, not in the
            // message that is thrown.
            StringBuffer sb = new StringBuffer();
            sb.append("[Scheduled:").append(scheduled);
            sb.append(",Username:").append(userName);
            sb.append(",Consistency:").append(consistencyStr);
            sb.append(",SnapshotName:").append(snapshotName);
            sb.append(",LocalRetentionMin:").append(retentionMinutes);
            sb.append(",ReplicRetentionMin:").append(replicaRetentionMinutes);
            sb.append("]");
            String argsStr = sb.toString();

            ApiSessionContext sessionCtx = ApiSessionContext.getApiSessionContext();
            // For SRA requests, the detailed failure is also logged against the session's
            // operation ID.
            boolean isSraRequest = (sessionCtx != null && sessionCtx.isSraRequest());
            String errMsg = null;
            String simpleErrMsg = null;

            if (vm != null) {
                BaseSnapshotWorkflow w = vm.snapshotWorkflow(scheduled, userName, consistency, snapshotName, retentionMinutes, replicaRetentionMinutes, "");
                if (w != null) {
                    // Merging can replace an existing entry in the list, so the list may end up
                    // shorter than vmIds.
                    aggregateWorkflow(workflows, w);
                } else {
                    errMsg = "Unable to snapshot unsupported vm with id " + instanceUuid
                            + " from vm manager " + vm.getManagerName() + " using snapshot request: " + argsStr;
                    simpleErrMsg = "The VM (" + vm.name() + ") from VM manager " + vm.getManagerName()
                                 + " is in a configuration that doesn't support snapshot.";
                }
            } else {
                errMsg = "Snapshot failed. Unable to find vm with id " + instanceUuid + " using snapshot request: " + argsStr;
                simpleErrMsg = "Snapshot failed. Unable to find vm with id " + instanceUuid;
            }

            if (errMsg != null) {
                logger.debug(errMsg);
                if (isSraRequest) {
                    Log.log(sessionCtx.getOperationId(), Log.Message.SRA_SNAPSHOT_CREATE_WORKFLOW_FAILED_EVENT, errMsg);
                }
                // The caller sees only the short message; the detailed one with the request
                // arguments goes to the debug log above.
                throw new Exception(simpleErrMsg);
            }
        }

        // Persistence runs only after the loop, so a failure on any VM leaves none of the built
        // workflows persisted.
        for (BaseSnapshotWorkflow w : workflows) {
            w.initialPersist();
        }
        return workflows;
    }

    /**
     * Merges toAdd into the first workflow with an equal, non-null consolidation key, replacing
     * that entry in place with the result of consolidate. With a null key or no match, toAdd is
     * appended. Example: keys [A, B] plus a new A give [A', B], where A' is the consolidated
     * workflow.
     */
    public static void aggregateWorkflow(List<BaseSnapshotWorkflow> workflows, BaseSnapshotWorkflow toAdd)
            throws UnexpectedInternalException {
        boolean found = false;
        String consolidationKey = toAdd.consolidationKey();
        if (consolidationKey != null) {
            for (int i = 0; i < workflows.size(); i++) {
                BaseSnapshotWorkflow w = workflows.get(i);
                String key2 = w.consolidationKey();
                if (key2 != null && key2.equals(consolidationKey)) {
                    List<Workflow> cons = new ArrayList<>();
                    cons.add(toAdd);
                    workflows.set(i, (BaseSnapshotWorkflow) w.consolidate(cons));
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            workflows.add(toAdd);
        }
    }

    /**
     * Groups single-VM workflows by consolidation key. A workflow with a null key is kept as it
     * is; the first workflow with a given key seeds a bucket, and later ones are consolidated into
     * it. Null-key workflows come first, in input order, followed by the merged ones in HashMap
     * order, which is unspecified.
     */
    public static List<BaseSnapshotWorkflow> aggregateWorkflow(List<BaseSnapshotWorkflow> workflows) throws UnexpectedInternalException {
        Map<String, BaseSnapshotWorkflow> buckets = new HashMap<>();
        List<BaseSnapshotWorkflow> ret = new ArrayList<>();
        for (BaseSnapshotWorkflow wf : workflows) {
            // More than one VM in any input workflow raises IllegalArgumentException, possibly
            // after earlier buckets were already built.
            if (wf.getVmIds().size() > 1) {
                throw new IllegalArgumentException("Can not have more than 1 VM in this workflow.");
            }
            String key = wf.consolidationKey();
            if (key == null) {
                ret.add(wf);
            } else {
                if (buckets.containsKey(key)) {
                    BaseSnapshotWorkflow existingWf = buckets.get(key);
                    Workflow consolidated = existingWf.consolidate(Collections.singletonList(wf));
                    buckets.put(key, (BaseSnapshotWorkflow) consolidated);
                } else {
                    buckets.put(key, wf);
                }
            }
        }
        ret.addAll(buckets.values());
        return ret;
    }

    /**
     * Returns the stored instance that equals template under SnapshotJob.equals, or null. Callers
     * need the stored instance, not the template, as the old side of an update.
     */
    private SnapshotJob findSnapshotJob(List<SnapshotJob> jobs, SnapshotJob template) {
        if (jobs.contains(template)) {
            Iterator<SnapshotJob> it = jobs.iterator();
            while (it.hasNext()) {
                SnapshotJob j = it.next();
                if (j.equals(template)) {
                    return j;
                }
            }
        }
        return null;
    }

    /**
     * Validation for addJob that reads the stored jobs once. It rejects an ID equal, ignoring
     * case, to a stored one, and a target that already has a NonSchedule job. When containerUUID
     * is set, a type 2 job with that UUID must exist and is returned; otherwise null is returned.
     */
    private SnapshotJob sanityCheckforAdd(SnapshotJob job, String containerUUID) throws IOException {
        SnapshotJob containerJob = null;
        List<SnapshotJob> jobs = getJobService().getSnapshotJobs();
        for (SnapshotJob j : jobs) {
            if (j.getId().equalsIgnoreCase(job.getId())) {
                throw new IllegalArgumentException("The job " + job.getId() + " already exist");
            }
        }

        JobTarget target = job.getTarget();
        for (SnapshotJob j : jobs) {
            JobTarget jt = j.getTarget();
            // Compares by identity with the NonSchedule singleton, so only that shared instance
            // counts as a non-schedule.
            if (jt.equals(target) && j.getSchedule() == NonSchedule.INSTANCE) {
                throw new IllegalStateException("non-schdule for vm " + target.getUUID() + " needs to be deleted");
            }
        }
        if (containerUUID != null) {
            for (SnapshotJob j : jobs) {
                if (j.getTarget().getType() == 2
                        && j.getTarget().getUUID().equals(containerUUID)) {
                    containerJob = j;
                    break;
                }
            }
            if (containerJob == null) {
                throw new IllegalStateException("Default job schedule needs to be defined first");
            }
            return containerJob;
        }

        return containerJob;
    }

    /**
     * Single-job form of the list overload below. In both, the lowercase name of the schedule type
     * becomes the audit label, and the warehouse refresh is enabled.
     */
    public void addAndUpdateJobs(SnapshotJob job, VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType type, String userName) throws IOException {
        addAndUpdateJobsAndRefreshAndPublishEvent(Collections.singletonList(job), userName, type.name().toLowerCase(), true);
    }

    public void addAndUpdateJobs(List<SnapshotJob> jobs, VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType type, String userName) throws IOException {
        addAndUpdateJobsAndRefreshAndPublishEvent(jobs, userName, type.name().toLowerCase(), true);
    }

    /**
     * Splits the given jobs into updates (an equal stored job exists) and adds, and hands both to
     * JobService in one call. It then writes audit entries, refreshes warehouse data for type 1
     * VMs and publishes SNAPSHOT_JOB_UPDATED when any update happened. Jobs with a null ID are
     * skipped entirely; type 4 jobs are saved but get no audit entry and no warehouse refresh.
     */
    public void addAndUpdateJobsAndRefreshAndPublishEvent(List<SnapshotJob> jobsToAdd, String userName, String scheduleType,
                                                          boolean refreshWarehouse) throws IOException {
        logger.debug("addAndUpdateJobs: size:" + jobsToAdd.size());
        List<SnapshotJob> addList = new ArrayList<>();
        List<Tuple<? extends Job, ? extends Job>> updateList = new ArrayList<>();

        List<SnapshotJob> existingJobs = getJobService().getSnapshotJobs();
        for (SnapshotJob jobToAdd : jobsToAdd) {
            if (jobToAdd.getId() == null) {
                continue;
            }
            // Matching uses equals, and the stored job that matches becomes the old side of the
            // update tuple.
            SnapshotJob existingJob = findSnapshotJob(existingJobs, jobToAdd);
            if (existingJob != null) {
                logger.debug("job exist:" + existingJob.getId());
                updateList.add(new Tuple<SnapshotJob, SnapshotJob>(existingJob, jobToAdd));
            } else {
                logger.debug("New SnapshotJob without ID: " + jobToAdd.toString());
                addList.add(jobToAdd);
            }
        }

        logger.debug("jobs to add:" + addList.size() + ", jobs to update:" + updateList.size());

        // All adds and updates go in one JobService call before any logging, so an IOException
        // here leaves no audit entries and publishes no event.
        getJobService().addOrUpdateAndScheduleJobs(addList, updateList);

        Set<String> vmIds = new HashSet<>();

        // VM names are resolved after saving; a VM not found in the hypervisor cache is logged by
        // its UUID.
        for (SnapshotJob job : addList) {
            JobTarget jobTarget = job.getTarget();

            if (jobTarget.getType() == 2) {
                Log.log(Log.Message.USER_ACTION_SNAPSHOT_ADD_SYSTEM_DEFAULT_SCHEDULE, userName, scheduleType);
            } else if (jobTarget.getType() == 1) {
                VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(job.getTarget().getUUID());
                String vmName = vm != null ? vm.name() : job.getTarget().getUUID();
                vmIds.add(job.getTarget().getUUID());
                Log.log(Log.Message.USER_ACTION_SNAPSHOT_ADD_SCHEDULE_CUSTOMIZED, userName, scheduleType, vmName);
            }
        }

        // Updates of type 1 jobs are logged with the same add-customized message as adds.
        for (Tuple<? extends Job, ? extends Job> jobTuple : updateList) {
            SnapshotJob job = (SnapshotJob) jobTuple.getT1();
            JobTarget jobTarget = job.getTarget();
            if (jobTarget.getType() == 2) {
                Log.log(Log.Message.USER_ACTION_SNAPSHOT_UPDATE_SYSTEM_DEFAULT_SCHEDULE, userName, scheduleType);
            } else if (jobTarget.getType() == 1) {
                VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(job.getTarget().getUUID());
                vmIds.add(job.getTarget().getUUID());
                String vmName = vm != null ? vm.name() : job.getTarget().getUUID();
                Log.log(Log.Message.USER_ACTION_SNAPSHOT_ADD_SCHEDULE_CUSTOMIZED, userName, scheduleType, vmName);
            }
        }

        // Collecting the IDs into a set refreshes each VM once, even when several of its jobs
        // changed.
        if (!vmIds.isEmpty()&&refreshWarehouse) {
            getWarehouseManagerService().refreshVm(vmIds);
        }

        // Pure additions publish no event; only updates do.
        if (!updateList.isEmpty()) {
            Event e = new Event(EventType.SNAPSHOT_JOB_UPDATED, null, EventPriority.LOW);
            EventService.getInstance().publish(e);
        }
    }

    /**
     * Adds one job after sanityCheckforAdd. With a containerUUID, the add and a re-save of the
     * container job share one transaction, which ends with success only if both calls returned.
     */
    @VisibleForTesting
    public SnapshotJob addJob(SnapshotJob job, String containerUUID) throws IOException {
        SnapshotJob containerJob = null;

        containerJob = sanityCheckforAdd(job, containerUUID);

        SnapshotJob res;
        if (containerUUID != null) {
            PersistenceService.Txn txn = PersistenceService.getInstance().getTxn(Job.class);
            boolean success = false;
            try {

                // add the new job
                res = getJobService().add(job, txn);

                // persist a clone of the container job within the same transaction
                SnapshotJob clone = (SnapshotJob) containerJob.clone();
                // The clone is passed as both the old and the new job, so the container is
                // re-saved unchanged within the same transaction.
                getJobService().update(clone, clone, txn);
                // Copies the target from the saved clone back to the container instance that the
                // sanity check returned.
                containerJob.setTarget(clone.getTarget());

                success = true;
            } finally {
                // Ending with false when either call threw keeps the add and the container re-save
                // together.
                txn.end(success);
            }
        } else {
            // Without a container, the job is added with a null transaction.
            res = getJobService().add(job, null);
        }
        return res;
    }

    // interface to delete a target scheduler config && matched jobs
    public void deleteAllSnapshotJobsWithTarget(JobTarget jobTarget) throws IOException {
        // Type 4 targets go through deleteJobs with warehouse refresh, and other types delete
        // directly and then refresh. Either way, every stored job of the target is removed in one
        // transaction and the target UUID is refreshed.
        if(jobTarget.getType() == 4) {
            deleteJobs(jobTarget, true);
            return;
        }
        List<SnapshotJob> jobsToDelete = getJobsByTargetIdAndType(jobTarget);
        if (CollectionUtils.isEmpty(jobsToDelete)) {
            logger.debug("SnapshotManager: no  jobs to delete by job target " + jobTarget.toString());
            return;
        }
        executeSnapshotJobsDeletion(jobsToDelete);
        updateWarehouseOnDeletedJobs(jobTarget);
    }

    /**
     * Returns the matched clones that were deleted, or the empty list when there were none. The
     * warehouse refresh for the target UUID runs only when refreshWarehouse is set.
     */
    public List<SnapshotJob> deleteJobs(JobTarget jobTarget, boolean refreshWarehouse) throws IOException {
        List<SnapshotJob> jobsToDelete = getJobsByTargetIdAndType(jobTarget);
        if (CollectionUtils.isEmpty(jobsToDelete)) {
            logger.debug("SnapshotManager: no  jobs to delete by job target " + jobTarget.toString());
            return jobsToDelete;
        }

        executeSnapshotJobsDeletion(jobsToDelete);
        if(refreshWarehouse) {
            updateWarehouseOnDeletedJobs(jobTarget);
        }
        return jobsToDelete;
    }

    /**
     * Refreshes the target UUID in the warehouse and then reports its configuration deleted; a
     * null target or UUID does nothing. It is called for any target type, so a group or container
     * UUID is passed on as it is.
     */
    private void updateWarehouseOnDeletedJobs(JobTarget jobTarget) {
        String vmId = null;
        if (jobTarget != null) {
            vmId = jobTarget.getUUID();
        }
        
        if (vmId != null) {
            List<String> vmInstanceUuids = Collections.singletonList(vmId);
            getWarehouseManagerService().refreshVm(vmInstanceUuids);
            getWarehouseManagerService().updateWarehouseOnVmConfigeDeleted(vmInstanceUuids);
        }
    }
    
    /**
     * Get the list of all the customized snapshot jobs for a VM
     * @param vmVcenterInstanceId
     * @return
     * @throws IOException
     */
    public List<SnapshotJob> getCustomSnapshotJobsForVm (String vmVcenterInstanceId) throws IOException {
        // Keeps only the VM's type 1 jobs whose ID splits on underscore into exactly two tokens,
        // with a first token other than Hourly, Daily, Weekly, Monthly or Quarterly. Example:
        // MySched_vm1 is kept, Daily_vm1 is not, and an ID with three tokens is dropped (and fails
        // the assertion when assertions are enabled).
        JobTarget target = new JobTarget(vmVcenterInstanceId, 1);
        List<SnapshotJob> customJobs = new ArrayList<>();
        List<SnapshotJob> allJobs = getJobsByTargetIdAndType(target);
        for(SnapshotJob j : allJobs) {
            String jobId = j.getId();
            String[] tokens = StringUtils.splitByWholeSeparator(jobId, "_");
            // convention to post-pend the vm instance id to use this as a userdefined schedule 
            assert (tokens != null && tokens.length == 2 && StringUtils.isNotBlank(tokens[0]) && 
                    StringUtils.isNotBlank(tokens[1])) : "SnapshotJob ID should be composed of {Snapshot Schedule Type or Snapshot Schedule Name}_{vCenterInstanceId}";
            // Appending the underscore lets the first token be compared with the same prefix
            // strings used elsewhere in the class.
            if (tokens != null && tokens.length == 2 && !StringUtils.equals(tokens[0] + "_" , "Hourly_")
                        && !StringUtils.equals(tokens[0] + "_", "Daily_") && !StringUtils.equals(tokens[0] + "_", "Weekly_") 
                        && !StringUtils.equals(tokens[0] + "_", "Monthly_") 
                        && !StringUtils.equals(tokens[0] + "_", "Quarterly_") ) {
                customJobs.add(j);
            }
        }
        return customJobs;
    }
    
    /**
     * Resets VMs to the system default schedule by deleting their per-VM jobs; Pelvemex UUIDs with
     * no instance UUID are logged and skipped. VMs whose synthetic type disallows snapshots, and
     * VMs with a job referenced by an outgoing replication configuration, are left untouched. The
     * other VMs are processed first, and an exception naming the excluded VMs is thrown
     * afterwards, so a partial reset is the expected outcome when any VM is excluded.
     */
    public void updateSnapshotScheduleToDefault(List<String> pelvemexUUIDs, boolean refreshWarehouse) throws PelvemexException, IOException {
    	Set<String> syntheticVMUuids = new HashSet<>();
    	Set<String> cloudConfigsVMUuids = new HashSet<>();
    	List<String> vmUUIDs = new ArrayList<>();
        List<String> unmatchedPelvemexUuids = new ArrayList<>();
        for (String pelvemexUuid : pelvemexUUIDs) {
            String vmId = getUuid(pelvemexUuid);
            
            if (vmId != null) {
                vmUUIDs.add(vmId);
            } else {
                unmatchedPelvemexUuids.add(pelvemexUuid);
            }
        }
        
        if (unmatchedPelvemexUuids.size() > 0) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, Util.listToString(unmatchedPelvemexUuids, "", 10));
        }

        // The checks apply to the mapped list, so a request in which no UUID could be mapped
        // reaches the size check with zero entries.
        Util.checkNotNull("uuids", vmUUIDs);
        Util.checkGreaterThanZero("request size", vmUUIDs.size());
        int n = 0;

        for (String id : vmUUIDs) {
            Util.checkNotNull("uuid " + n, id);
            // Adds the VM to the synthetic set when its synthetic type disallows snapshots; the VM
            // must be found by getVmByInstanceUuid.
            syntheticVmCheck(syntheticVMUuids, id);
            n++;
        }

        // check to verify if any of the VM has snapshot schedule & replication configured
        for (String uuid : vmUUIDs) {
            // Synthetic VMs are already excluded, so replication lookups run only for the rest; a
            // VM is marked as soon as the first job in use is found.
            if (syntheticVMUuids.contains(uuid)) {
                continue;
            }

            JobTarget target = new JobTarget(uuid, 1);
            List<SnapshotJob> vmJobs = getJobsByTargetIdAndType(target);
            if (CollectionUtils.isNotEmpty(vmJobs)) {
                boolean scheduleInUse = false;
                for (SnapshotJob customJob : vmJobs) {
                    scheduleInUse = checkIfScheduleisInUse(customJob.getId(), uuid);
                    if (scheduleInUse == true) {
                        cloudConfigsVMUuids.add(uuid);
                        break;
                    }
                }
            }
            
        }

        logger.debug("request reset to default for vm (list) with size:" + vmUUIDs.size()
                + ":" + Util.printableString(vmUUIDs, 32));
            
        // Builds ID-only templates for the five standard prefixes for each eligible VM. deleteJobs
        // matches by ID, so a template with no stored job is simply ignored.
        List<SnapshotJob> weeklyJobs = getJobsToDelete("Weekly_", syntheticVMUuids, cloudConfigsVMUuids, vmUUIDs); 
        List<SnapshotJob> dailyJobs = getJobsToDelete("Daily_", syntheticVMUuids, cloudConfigsVMUuids, vmUUIDs); 
        List<SnapshotJob> hourlyJobs = getJobsToDelete("Hourly_", syntheticVMUuids, cloudConfigsVMUuids, vmUUIDs);
        List<SnapshotJob> monthlyJobs = getJobsToDelete("Monthly_", syntheticVMUuids, cloudConfigsVMUuids, vmUUIDs); 
        List<SnapshotJob> quarterlyJobs = getJobsToDelete("Quarterly_", syntheticVMUuids, cloudConfigsVMUuids, vmUUIDs); 
        List<SnapshotJob> customJobs = new ArrayList<>(); 

        // Custom schedules have arbitrary IDs, so they are looked up per VM instead of being built
        // from a prefix.
        for (String uuid : vmUUIDs) { 
           if(syntheticVMUuids.contains(uuid) || (cloudConfigsVMUuids.contains(uuid))) {
              continue;
           }
           else {
             List<SnapshotJob> vmCustomJobs = getCustomSnapshotJobsForVm(uuid);
             if (CollectionUtils.isNotEmpty(vmCustomJobs)) {
                    customJobs.addAll(vmCustomJobs);
             }
           }
        }
        
        // Each deleteJobs call uses its own transaction, so jobs deleted by earlier calls stay
        // deleted if a later call throws. The IOException becomes a PelvemexException, and the
        // single warehouse refresh covers every mapped VM, excluded ones included.
        try {
            deleteJobs(weeklyJobs, false);
            deleteJobs(dailyJobs, false);
            deleteJobs(hourlyJobs, false);
			deleteJobs(quarterlyJobs, false);
			deleteJobs(monthlyJobs, false);
            deleteJobs(customJobs, false);
            if(!vmUUIDs.isEmpty()&&refreshWarehouse) {
                getWarehouseManagerService().refreshVm(vmUUIDs);
                getWarehouseManagerService().updateWarehouseOnVmConfigeDeleted(vmUUIDs);
            }
        }catch(IOException ioex) {
            logger.debug("error resetting schedule:" + Log.backtrace(ioex));
            throw new PelvemexException("Reset snapshot schedule to default has failed: " + ioex.toString());
        }

        // add log entry for each vm
        String userName = ApiSessionContext.getApiSessionContext() == null ? RbacManagerImpl.getInstance()
                .getInternalOpAuditEventUserName() : ApiSessionContext.getApiSessionContext().getApiSessionUser();

        // The audit user is the API session user, or the internal-operation user when there is no
        // session; one entry is written for each VM that was actually reset.
        for (String uuid : vmUUIDs) {
            VirtualMachine vm = getVmByInstanceUuid(uuid);

            if (syntheticVMUuids.contains(uuid) || cloudConfigsVMUuids.contains(uuid)) {
                continue;
            }

            String vmName = vm != null ? vm.name() : uuid;
            Log.log(Log.Message.USER_ACTION_SNAPSHOT_SCHEDULE_DEFAULT, userName, vmName);

        }
        
        // Synthetic exclusions are checked before replication ones, so when both occur only the
        // synthetic message is thrown.
        if (syntheticVMUuids.size() > 0) {
        	throw new PelvemexException("Reset snapshot schedule failed: cannot set snapshot schedule to default for VMs ( " + Util.prettyPrintVmString(Lists.newArrayList(syntheticVMUuids))+ " ) that do not contain live data");
        }
        if (cloudConfigsVMUuids.size() > 0) {
        	throw new PelvemexException("Reset snapshot schedule failed: cannot set snapshot schedule to default for VMs ( " + Util.prettyPrintVmString(Lists.newArrayList(cloudConfigsVMUuids)) + " ) that have existing schedule(s) in use by one or more replication configurations.");
        }
    }

    
    /**
     * Creates one template with ID and target for each VM not in either exclusion set, the ID
     * being prefix plus UUID. Example: prefix Weekly_ and uuid vm1 give Weekly_vm1 on target (vm1,
     * 1).
     */
    private List<SnapshotJob> getJobsToDelete(String schedulePrefix, Set<String> syntheticVMUuids,
            Set<String> cloudConfigsVMUuids, List<String> vmUUIDs) {
        List<SnapshotJob> jobs = new ArrayList<>();
        for (String uuid : vmUUIDs) {
            if (!syntheticVMUuids.contains(uuid) && !cloudConfigsVMUuids.contains(uuid)) {
                JobTarget target = new JobTarget(uuid, 1);
                SnapshotJob job = new SnapshotJob();
                job.setId(schedulePrefix + uuid.toString());
                job.setTarget(target);
                jobs.add(job);
            }
        }
        return jobs;
    }

    /**
     * Protected lookup used by the reset flow; subclasses can override it.
     */
    protected VirtualMachine getVmByInstanceUuid(String uuid) {
        return HypervisorMultiplexor.getInstance().virtualMachineByUuid(uuid);
    }

    /**
     * Records the VM as synthetic when its synthetic type disallows snapshots.
     */
    protected void syntheticVmCheck(Set<String> syntheticVMUuids, String id) {
        VirtualMachine vm = getVmByInstanceUuid(id);
        if (!vm.syntheticType().snapshotAllowed()) {
            syntheticVMUuids.add(id);
        }
    }
    
    /**
     * Maps a Pelvemex UUID to the hypervisor instance UUID; the reset flow treats a null result as
     * unmatched, logs it and skips it.
     */
    protected String getUuid(String pelvemexUuid) {
        return UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
    }

    /**
     * Deletes the stored jobs whose IDs appear in jobsToDelete, so callers can pass ID-only
     * templates; IDs with no stored job are ignored. Deletion happens in one transaction. When
     * refreshVm is set, the warehouse refresh uses target UUIDs from the passed list, including
     * those of jobs that were not found.
     */
    public void deleteJobs(List<SnapshotJob> jobsToDelete, boolean refreshVm) throws IOException {
        Set<String> jobIdsToDelete = new HashSet<>();
        for (SnapshotJob job : jobsToDelete) {
            jobIdsToDelete.add(job.getId());
        }
        List<SnapshotJob> jobsToDeleteFromDb = new ArrayList<>();
        List<SnapshotJob> allJobs = getJobService().getSnapshotJobs();
        for(Job job : allJobs) {
            // The instanceof check guards the cast to SnapshotJob.
            if (job != null && job instanceof SnapshotJob && jobIdsToDelete.contains(job.getId())) {
                jobsToDeleteFromDb.add((SnapshotJob) job);
            }
        }

        executeSnapshotJobsDeletion(jobsToDeleteFromDb);

        // Refresh the VM in warehouse after removing the job.
        Set<String> vmIds = new HashSet<>();
        for (SnapshotJob job : jobsToDelete) {
            if (job.getTarget() != null && job.getTarget().getUUID() != null) {
                vmIds.add(job.getTarget().getUUID());
            }
        }
        if(refreshVm&&!vmIds.isEmpty()) {
            getWarehouseManagerService().refreshVm(vmIds);
            getWarehouseManagerService().updateWarehouseOnVmConfigeDeleted(vmIds);

        }
    }
    
    /**
     * Deletes exactly the given job, then refreshes the warehouse for its target UUID.
     */
    public void deleteJob(SnapshotJob job) throws IOException {
        executeSnapshotJobsDeletion(Arrays.asList(job));
        updateWarehouseOnDeletedJobs(job.getTarget());
    }

    /**
     * Removes all the given jobs in one transaction. If any remove throws, the transaction ends
     * with success false and the exception propagates. A null or empty list returns without
     * opening a transaction.
     */
    private void executeSnapshotJobsDeletion(List<SnapshotJob> jobsToDelete) throws IOException {
        if (CollectionUtils.isEmpty(jobsToDelete)) {
            logger.debug("The jobs to delete list is empty.  Unable to perform the snapshot jobs delete request.");
            return;
        }

        PersistenceService.Txn txn = PersistenceService.getInstance().getTxn(Job.class);
        boolean success = false;
        try {
            for (SnapshotJob job : jobsToDelete) {
                getJobService().remove(job, txn);
            }
            success = true;
        } finally {
            txn.end(success);
        }
    }

    /**
     * Returns the stored jobs whose ID is one of the five *_default names; an IOException is
     * logged and yields an empty list. The monitor of the returned list is held while iterating.
     */
    public List<SnapshotJob> getAllDefaultSnapshotJobs() {
        List<SnapshotJob> defaultJobs = new ArrayList<>();
        List<SnapshotJob> jobs = Collections.emptyList();
        try {
            jobs = getJobService().getSnapshotJobs();
        } catch (IOException e) {
            logger.debug("An error occured in getAllDefaultSnapshotJobs", e);
            return defaultJobs;
        }
        synchronized (jobs) {
            for (SnapshotJob j : jobs) {
                if (isDefaultSchedule(j)) {
                    defaultJobs.add(j);
                }
            }
        }

        return defaultJobs;
    }

    /**
     * Exact, case-sensitive match against the same five IDs as systemWideScheduleNames.
     */
    public boolean isDefaultSchedule(SnapshotJob job) {
        if (job.getId().equals("Hourly_default")
                || job.getId().equals("Daily_default")
                || job.getId().equals("Weekly_default")
                || job.getId().equals("Monthly_default")
                || job.getId().equals("Quarterly_default")
                ) {
            return true;
        }

        return false;
    }

    /**
     * Backfills replica retention on the system-wide default jobs. A job with a retention other
     * than -1 but a replica retention of -1 gets a replica retention equal to its retention, saved
     * in its own transaction; for example, Daily_default with 2880 and -1 is saved with 2880 and
     * 2880. The flag is set only after every job is processed, so an exception leaves it false and
     * the backfill runs again next time.
     */
    private void lazyInit() throws IOException {
        if (!initialized.get()) {
            if (initialized.get()) {
                return;
            }
            List<SnapshotJob> list = getJobService().getSnapshotJobs();
            if (CollectionUtils.isNotEmpty(list)) {
                for (SnapshotJob snapshotJob : list) {
                    if (systemWideScheduleNames.contains(snapshotJob.getId()) && snapshotJob.getRetentionMinutes() != -1
                            && snapshotJob.getReplicaRetentionMinutes() == -1) {
                        snapshotJob.setReplicaRetentionMinutes(snapshotJob.getRetentionMinutes());
                        PersistenceService.Txn txn = PersistenceService.getInstance().getTxn(Job.class);
                        boolean success = false;
                        try {
                            snapshotJob = getJobService().update(snapshotJob, txn);
                            success = true;
                        } finally {
                            txn.end(success);
                        }
                    }
                }
            }
            logger.debug("initialized job cache with " + list.size() + " objects");
            initialized.set(true);
        }
    }

    /**
     * @param snapshotId
     * @param baseName
     *            base name for the clones to be created
     * @param count
     *            the number of clones
     * @param dest
     *            the destination datastore to put the clones on
     * @return the clone workflow id
     */
    public String createClones(SnapshotGlobalIdWrapper snapshotId, String baseName, int count,
            String customSpec, CloneDestParam dest, boolean addToInventory) throws Exception {
        // Defaults to not preserving the Pelvemex UUID and to making clone names unique.
        return createClones(snapshotId, baseName, count, customSpec, dest, addToInventory, false, true);
    }
    
    /**
     * Picks the clone workflow from the snapshot format: RHEV and Hyper-V formats get their own
     * workflows, and a generic format whose tag contains generic gets GenericCloneWorkflow. Every
     * other case, including a generic snapshot without that tag, falls through to CloneWorkflow.
     * The call blocks until the workflow reports a result or the 15-minute limit passes, then
     * returns the workflow ID.
     */
    public String createClones(SnapshotGlobalIdWrapper snapshotId, String baseName, int count, String customSpec, 
            CloneDestParam dest, boolean addToInventory, boolean preservePelvemexUuid, boolean makeUnique) throws Exception {
        
        BaseSnapshotWorkflow workflow = null;
        // The attributes are read here for the tag, and getSnapshotFormat reads them again for the
        // format.
        SnapshotAttributes snapshotAttributeList = snapshotInventory.getSnapshotAttributes(snapshotId);
        SnapshotFormat snapshotFormat = getSnapshotFormat(snapshotId);
        String tag = snapshotAttributeList.getSnapshotTag();
        if (snapshotFormat == SnapshotFormat.RHEV_SNAPSHOT) {
            workflow = new RhevCloneWorkflow(snapshotId, baseName, count, customSpec, dest, addToInventory);
        } else if(snapshotFormat == SnapshotFormat.HYPERV_SNAPSHOT) {
            workflow = new HyperVCloneWorkflow(snapshotId, baseName, count, customSpec, dest, addToInventory);
        } else if (snapshotFormat == SnapshotFormat.GENERIC_SNAPSHOT && tag.contains("generic")) {
            workflow = new GenericCloneWorkflow(snapshotId, baseName, count, dest, addToInventory, customSpec);
        } else {
            workflow = new CloneWorkflow(snapshotId, baseName, count, customSpec, dest, addToInventory, preservePelvemexUuid, SnapshotInventoryImpl.getInstance(), makeUnique);
        }
        
        waitCloneResult(workflow);
        return workflow.getId();
    }
   
    /**
     * @param vmUUID
     * @param baseName
     *            base name for the clones to be created
     * @param count
     *            the number of clones
     * @param dest
     *            the destination datastore to put the clones on
     * @return the clone workflow id
     */
    
    public String createClones(String vmUUID, String baseName, int count, SnapshotConsistency consistency, String customSpec,
            CloneDestParam dest) throws Exception {
        // Resolves the VM, requires the SNAPSHOT capability and picks the workflow by hypervisor
        // type. An unknown type fails the assertion when assertions are enabled and otherwise
        // throws an Exception; the call then blocks as in the snapshot-based overload.
        BaseSnapshotWorkflow workflow = null;
        VirtualMachine vm = findVm(vmUUID);
        if (vm == null) {
            throw new Exception("vm is null in createClones");
        }

        if (!vm.getCapability().isSupported(VirtualMachineCapability.VirtualMachineCapabilityType.SNAPSHOT)) {
            throw new UnsupportedApiException("Virtual machine does not support Snapshot operation.");
        }
        if (vm.getHypervisorType() == HypervisorType.RHEV) {
            workflow = new RhevCloneWorkflow(vmUUID, baseName, count, consistency, customSpec, dest);
        } else if (vm.getHypervisorType() == HypervisorType.HYPERV) {
            workflow = new HyperVCloneWorkflow(vmUUID, baseName, count, consistency, customSpec, dest);
        } else if (vm.getHypervisorType() == HypervisorType.VMWARE) {
            workflow = new CloneWorkflow(vmUUID, baseName, count, consistency, customSpec, dest);
        } else if (vm.getHypervisorType() == HypervisorType.GENERIC) {
            workflow = new GenericCloneWorkflow(vmUUID, baseName, count, consistency, dest, customSpec);
        } else {
            assert (false) : "Unsupported HypervisorType for createClones: " + vm.getHypervisorType();
            throw new Exception("Unsupported HypervisorType for createClones: " + vm.getHypervisorType());
        }

        waitCloneResult(workflow);
        return workflow.getId();
    }
    
    /**
     * Runs a sync-VM workflow from a snapshot onto the first target VM and waits for it; the
     * asserts run only when assertions are enabled. After a successful, crash-consistent file
     * restore, the target VMs are refreshed in the warehouse. A SyncVmException is rethrown as a
     * PelvemexException carrying only its message.
     */
    public Workflow syncVm(String username, SyncVmParam param) throws Exception {
        assert(username!=null);
        assert(param!=null);
        assert(param.getSnapshotId()!=null);
        SnapshotGlobalIdWrapper snapshotId = param.getSnapshotId();
        
        SnapshotAttributes snapshot = SnapshotInventoryImpl.getInstance().getSnapshotAttributes(snapshotId);
        if (snapshot == null) {
            throw new SnapshotNotFoundException("Failed to find snapshot for snapshotId: " + snapshotId);
        }
        boolean isCrashConsistentSnapshot = isSnapshotCrashConsistent(snapshot);
        logger.debug("SyncVM operation, SnapshotId: " + param.getSnapshotId() + ", isCrashConsistent: " + isCrashConsistentSnapshot + ", " + param.toString());
        
        List<String> vmIds = param.getTargetVmUuids();
        if (CollectionUtils.isEmpty(vmIds)) {
            String message = "targetVmIds is empty.";
            logger.debug(message);
            throw new PelvemexException(message);
        }
        // Only the first target UUID is resolved here; the full param, with all its targets, goes
        // to the workflow.
        String vmId = vmIds.get(0);
        VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(vmId);
        if (vm == null) {
            String message = "failed to find virtual machine for vmId: " + vmId;
            logger.debug(message);
            throw new PelvemexException(message);
        }
        
        try {
            Workflow w = vm.syncVmWorkflow(username, isCrashConsistentSnapshot, param);
            logger.debug("SyncVM workflow ID: " + w.getId());
            
            // The wait also returns normally when an array clone result arrives first, so
            // completion is checked explicitly afterwards.
            waitCloneResult(w);
            if (w.isCompleted()) {
                // Success is read from the job progress record, not from the workflow result.
                JobProgress progress = getJobService().getJobProgress(w.getId());
                if (progress != null) {
                    boolean success = (JobState.SUCCESS == progress.getJobState());
                    boolean isFlrOp = (SyncVmParam.SyncVmOperationType.FILE_RESTORE == param.getType());
                    if (success && isFlrOp && isCrashConsistentSnapshot) {
                        // Refresh the warehouse upon completion of crash consistent FLR restore operation.
                        WarehouseManagerService.getInstance().refreshVm(w.getTargetVmIds(), false, true);
                    }
                }
            }
            return w;
        } catch (SyncVmException ex) {
            logger.debug(Log.backtrace(ex));
            throw new PelvemexException(ex.getMessage());
        }
    }
    
    /**
     * Only VMware and Hyper-V snapshot formats are accepted, and any other format throws
     * UnsupportedOperationException. A snapshot counts as crash consistent exactly when
     * isVmwareSnapshotTaken is false.
     */
    private boolean isSnapshotCrashConsistent(SnapshotAttributes snapshot) {
        if ((SnapshotFormat.VMWARE_SNAPSHOT != snapshot.getSnapshotFormatInfo().getSnapshotFormat()) && 
                (SnapshotFormat.HYPERV_SNAPSHOT != snapshot.getSnapshotFormatInfo().getSnapshotFormat())) {
            throw new UnsupportedOperationException("Unsupport hypervisor snapshot for SyncVm operation");
        }
        return !snapshot.isVmwareSnapshotTaken();
    }

    /**
     * Reads the format from the snapshot attributes held by the inventory.
     */
    protected SnapshotFormat getSnapshotFormat(SnapshotGlobalIdWrapper snapshotId) throws PersistenceException, SnapshotInventoryNotReadyException {
        SnapshotAttributes snapshotAttributeList = snapshotInventory.getSnapshotAttributes(snapshotId);
        SnapshotFormatInfo snapshotInfo = snapshotAttributeList.getSnapshotFormatInfo();
        return snapshotInfo.getSnapshotFormat();
    }

    /**
     * Per-wait listener that records which of two events ended the wait for one workflow ID. The
     * handback is the waiter object passed to subscribe; both flags are set while holding its
     * monitor, and the waiting thread reads them under the same monitor, so it sees the change.
     */
    private class CloneEventListener implements EventSubscriber {

        private String id;
        private boolean arrayCloneDone;
        private boolean workflowFinished;
        private List<String> paths;

        public CloneEventListener(String id) {
            this.id = id;
        }

        @Override
        public void accept(Event event, Object handback) {
            EventType type = event.getType();
            logger.debug("clone listener " + id + " received event " + type);

            if (type == EventType.ARRAY_CLONE_RESULT) {

                // Events for other workflows reach every listener and are dropped by the ID check
                // below.
                CloneNotification cn = (CloneNotification) event.getUserData();
                logger.debug("clone notification from workflow:" + cn.getWorkflowId());
                if (cn.getWorkflowId().equals(id)) {
                    // The result paths are kept so that waitCloneResult can log them.
                    paths = cn.getResultList();
                    synchronized (handback) {
                        arrayCloneDone = true;
                        handback.notify();
                    }
                } else {
                    logger.debug("not my id, dropping the event");
                }

            } else if (type == EventType.WF_RESULT) {

                WorkflowResult wr = (WorkflowResult) event.getUserData();
                logger.debug("workflow result from workflow:" + wr.getId());
                if (wr.getId().equals(id)) {
                    synchronized (handback) {
                        workflowFinished = true;
                        handback.notify();
                    }
                } else {
                    logger.debug("not my id, dropping the event");
                }
            }
        }

        public boolean arrayCloneDone() {
            return arrayCloneDone;
        }

        public boolean workflowFinished() {
            return workflowFinished;
        }
    }

    /**
     * Subscribes for WF_RESULT and ARRAY_CLONE_RESULT before submitting the workflow, so a result
     * published right after submission cannot be missed. It then waits in 30-second slices for up
     * to 15 minutes, and either event ends the wait. A TaskException from the workflow is rethrown
     * as it is; any other error is wrapped with its message or FAILURE_ERROR_MESSAGE.
     */
    protected void waitCloneResult(Workflow workflow) throws Exception {
        Object waiter = new Object();
        CloneEventListener listener;
        listener = new CloneEventListener(workflow.getId());
        EventSelector selector = new EventSelector();
        selector.select(EventType.WF_RESULT);
        selector.select(EventType.ARRAY_CLONE_RESULT);
        int subscription = EventService.getInstance().subscribe(listener, selector, waiter);
        try {
            getJobService().doWorkflow(workflow, System.currentTimeMillis(), true);
            logger.debug("waiting for workflow " + workflow.getId());
            long due = System.currentTimeMillis() + CLONE_TMO_MS;
            synchronized (waiter) {
                // The loop guards against spurious wakeups; the flags are read under the same
                // waiter monitor that the listener uses when setting them.
                while (!(listener.workflowFinished() || listener.arrayCloneDone())) {
                    waiter.wait(CLONE_SPIN_MS);
                    if (listener.workflowFinished() || listener.arrayCloneDone()) {
                        break;
                    }
                    // The timeout is checked only after each slice, so it can fire up to 30
                    // seconds past the limit.
                    if (System.currentTimeMillis() >= due) {
                        throw new Exception("timeout waiting for operation to complete");
                    }
                }
            }
            logger.debug("notified for workflow " + workflow.getId());
            if (listener.workflowFinished()) {

                logger.debug("workflow finished");
                WorkflowResult wr = workflow.getResult();
                Throwable err = wr.getError();
                if (err != null) {
                    logger.debug("workflow failed with error:" + err.getClass().getName() + ":" + err.getMessage() + ":"
                            + Log.backtrace(err));
                    Log.log(Log.Message.WF_FAILURE, err.getClass().getName(), err.getMessage());
                    if (err instanceof TaskException) {
                        throw (TaskException)err;
                    } else {
                        throw new Exception(getMessageFromException(err, FAILURE_ERROR_MESSAGE), wr.getError());
                    }
                }
            }
            // An array clone result ends the wait without consulting the workflow's error.
            if (listener.arrayCloneDone()) {
                logger.debug("array clone done");
                List<String> paths = listener.paths;
                logger.debug("paths:" + Util.printableString(paths, 16));
            }
        } finally {
            // Runs on every exit path, timeout included, so the listener never outlives the call.
            EventService.getInstance().unsubscribe(subscription);
        }
    }

    /**
     * Same wait as waitCloneResult, with three differences: it submits through the two-argument
     * doWorkflow, signals a timeout with TaskTimeOutException, and wraps every workflow error,
     * TaskException included, in a plain Exception.
     */
    private void waitDataSyncResult(Workflow workflow) throws Exception {
        Object waiter = new Object();
        CloneEventListener listener;
        listener = new CloneEventListener(workflow.getId());
        EventSelector selector = new EventSelector();
        selector.select(EventType.WF_RESULT);
        selector.select(EventType.ARRAY_CLONE_RESULT);
        int subscription = EventService.getInstance().subscribe(listener, selector, waiter);
        try {
            getJobService().doWorkflow(workflow, System.currentTimeMillis());
            logger.debug("waiting for workflow " + workflow.getId());
            long due = System.currentTimeMillis() + CLONE_TMO_MS;
            synchronized (waiter) {
                while (!(listener.workflowFinished() || listener.arrayCloneDone())) {
                    waiter.wait(CLONE_SPIN_MS);
                    if (listener.workflowFinished() || listener.arrayCloneDone()) {
                        break;
                    }
                    if (System.currentTimeMillis() >= due) {
                        throw new TaskTimeOutException("timeout waiting for operation to complete");
                    }
                }
            }
            logger.debug("notified for workflow " + workflow.getId());
            if (listener.workflowFinished()) {

                logger.debug("workflow finished");
                WorkflowResult wr = workflow.getResult();
                Throwable err = wr.getError();
                if (err != null) {
                    logger.debug("workflow failed with error:" + err.getClass().getName() + ":" + err.getMessage() + ":"
                            + Log.backtrace(err));
                    Log.log(Log.Message.WF_FAILURE, err.getClass().getName(), err.getMessage());
                    throw new Exception(getMessageFromException(err, FAILURE_ERROR_MESSAGE), wr.getError());
                }
            }
            if (listener.arrayCloneDone()) {
                logger.debug("array clone done");
                List<String> paths = listener.paths;
                logger.debug("paths:" + Util.printableString(paths, 16));
            }
        } finally {
            EventService.getInstance().unsubscribe(subscription);
        }
    }
    
    /**
     * Uses the error's message when it is non-empty, and the default otherwise. Example: a
     * NullPointerException with a null message yields FAILURE_ERROR_MESSAGE, while an error whose
     * message is disk full yields disk full.
     */
    private String getMessageFromException(Throwable err, String defaultMessage) {
        if (err == null) {
            return defaultMessage;
        }
        String message = defaultMessage;
        if (err.getMessage() != null && err.getMessage().length() > 0) {
            message = err.getMessage();
        }
        return message;
    }

    /**
     * Creates snapshots for the requested VMs and returns the tuples produced by each successful
     * workflow. Rejection by canRun fails the whole call before anything runs. After that, each
     * workflow runs in turn; failures are remembered, and the last one is thrown after the audit
     * log is written.
     */
    public List<Tuple<SnapshotGlobalIdWrapper, String>> createVmSnapshots(
            String userName, List<SnapshotCreateRequest> request, boolean refreshDB) throws Exception {
        /**
         * NOTE: For now, throw exception if any of the requested
         * vmSnapshotCreate operation failed.
         */

        // 1. gather the parameters

        // consistency level: NOTE: too stringent, to enforce a uniform
        // consistency among all

        SnapshotCreateRequest firstCreateRequest = request.get(0);
        // An empty request list fails on the get above with IndexOutOfBoundsException. Retention
        // and replica retention come from the first request only, and differing values in later
        // requests are ignored.
        SnapshotConsistency consistency = firstCreateRequest.getConsistency();
        int retentionMinutes = firstCreateRequest.getRetentionMinutes();
        int replicaRetentionMinutes = firstCreateRequest.getReplicaRetentionMinutes();

        for (SnapshotCreateRequest r : request) {
            // Consistency must be identical across all requests; a single mismatch rejects the
            // whole call before any workflow is built.
            if (r.getConsistency() != consistency) {
                throw new IllegalArgumentException("non-uniform consistency level");
            }
        }

        // the vmUUIDs and snapshot names

        List<String> uuids = new ArrayList<>(request.size());
        List<String> snapNames = new ArrayList<>(request.size());
        for (SnapshotCreateRequest r : request) {
            uuids.add(r.getSourceVmUUID());
            snapNames.add(r.getSnapshotName());
        }

        // A positive retention marks the batch as scheduled; zero or a negative value means
        // manual. For example, 60 gives scheduled and -1 gives manual.
        boolean isScheduled = checkIsScheduled(retentionMinutes);

        // 2. Aggregate workflows
        List<BaseSnapshotWorkflow> workflows = createSnapshotListWorkflows(isScheduled,
                userName, consistency, uuids, snapNames, retentionMinutes, replicaRetentionMinutes);

        // 3. Reject workflows that cannot run
        List<String> failedVmNames = new ArrayList<>();

        // Every workflow is checked before throwing, so all rejected VMs are marked failed and
        // reported, not only the first.
        for (BaseSnapshotWorkflow wf : workflows) {
            List<String> activeWorkflowNames = new ArrayList<>();
            if (!getJobService().canRun(wf, activeWorkflowNames)) {
                String vmNames = wf.vmNames();
                Log.log(Log.Message.WF_SNAP_FAIL_MAN, vmNames);
                failedVmNames.add(vmNames);

                String wfId = wf.getId();
                if (StringUtils.isBlank(wfId)) {
                    wfId = vmNames;
                }

                String message = Log.log(Log.Message.WF_REJECTED_ANOTHER_ACTIVE, wf.toString(),
                        Util.printableString(activeWorkflowNames, 3));
                RejectedTaskException lastException = new RejectedTaskException(
                        Log.Message.WF_REJECTED_ANOTHER_ACTIVE.getIdentifier(), message, message,
                        TaskExceptionWithExternalKey.Type.CONFIG_ERROR, null);
                // The rejection is recorded on the current task, the workflow is marked failed,
                // and its progress is registered with JobService.
                if (wf.current() != null) {
                    wf.current().setLastKnownException(lastException);
                }
                wf.setDeletedFailed();
                wf.updateTaskStatus(wf.current(), message);
                getJobService().registerWorkflowProgress(wf);
            }
        }

        if (failedVmNames.size() > 0) {
            // Caps how many VM names go into the exception message, using the
            // pelvemex.snapshot.max_failed_vmid_log_count setting.
            int maxLogCount = Constants.getAsInt("pelvemex.snapshot.max_failed_vmid_log_count");
            String vmNames = StringUtils.join(
                    failedVmNames.subList(0, Math.min(maxLogCount, failedVmNames.size())), ", ");
            throw new Exception(Log.Message.WF_SNAP_FAIL_MAN.getFormattedMessage(vmNames));
        }

        // 4. persist jobs

        for (BaseSnapshotWorkflow wf : workflows) {
            wf.initialPersist();
        }

        // 5. submit individual jobs

        List<Tuple<SnapshotGlobalIdWrapper, String>> result = new ArrayList<>();
        Exception exceptionToReturn = null;
        
        //Holds the VM to snapshot names pairs
        Map<String, List<String>> snapshotNamesToVmMap = new HashMap<>();
        // Starts true and turns false at the first job whose schedule is NonSchedule. It chooses
        // between throttled hourly logging and one log entry per call.
        boolean allScheduledSnapshots = true;
        for (BaseSnapshotWorkflow workflow : workflows) {
            SnapshotJob job = new SnapshotJob();
            job.setWorkflow(workflow);
            job.setConsistency(consistency);
            
            //Sets the all scheduled jobs flag
            if (allScheduledSnapshots) {
                allScheduledSnapshots = job.getSchedule() == NonSchedule.INSTANCE ? false : true;
            }
            // A workflow over the job limit is marked failed and persisted without running; its
            // error becomes the pending exception, and the loop moves on to the next workflow.
            Job.JobLimitStatus jobLimitStatus = job.checkJobLimitStatus();
            if (jobLimitStatus != Job.JobLimitStatus.MAX_JOB_LIMIT_NOT_REACHED) {
                String errMsg = job.logMaxJobLimitError(jobLimitStatus, "Manual");
                workflow.setDeletedFailed();
                workflow.persist();
                exceptionToReturn = new Exception(errMsg);
                continue;
            }

            // Read before the run: a finished workflow's data map is cleared.
            List<String> workflowVmIds = new ArrayList<>(workflow.getVmIds());
            // Blocks until this workflow's WF_RESULT arrives or 15 minutes pass. A timeout
            // propagates at once, skipping the remaining workflows and the audit log.
            WorkflowResult wr = waitSnapshotResult(workflow);

            assert wr != null : "wr is null";
            Throwable err = wr.getError();
            if (err != null) {
                logger.error("workflow failed with error:" + err.getClass().getName() + ":" + err.getMessage() + ":"
                        + Log.backtrace(err));
                exceptionToReturn = new Exception(getMessageFromException(err, FAILURE_ERROR_MESSAGE), wr.getError());
                continue;
            }

            // Names are grouped by display name for the VMs in this workflow; a VM not found in
            // the cache is keyed by its UUID.
            for (SnapshotCreateRequest r : request) {
                String vmUuid = r.getSourceVmUUID();
                if (!workflowVmIds.contains(vmUuid)) {
                    continue;
                }
                String vmName = vmUuid;
                VirtualMachine vm = findVm(vmUuid);
                if (vm != null) {
                    vmName = vm.name();
                }
                List<String> snapshotNames = snapshotNamesToVmMap.get(vmName);
                if (snapshotNames == null) {
                    snapshotNames = new ArrayList<>();
                    snapshotNamesToVmMap.put(vmName, snapshotNames);
                }
                snapshotNames.add(r.getSnapshotName());
            }

            if (wr != null) {
                // The unchecked cast relies on snapshot workflows returning a list of such tuples
                // as their result.
                result.addAll((List<Tuple<SnapshotGlobalIdWrapper, String>>)wr.getResult());
            }
        }
        
        //Logs the snapshot details
        logVmToSnapshotNamesPairs(allScheduledSnapshots, Log.Message.USER_ACTION_SNAPSHOT_CREATE, userName, snapshotNamesToVmMap);

        // Thrown after the successes were logged, so a partly failed batch still audits what
        // succeeded; the successful results are not returned to the caller.
        if (exceptionToReturn != null) {
            throw exceptionToReturn;
        }
        // 6. Trigger snapshot sync from file system to avoid delay.
        if (refreshDB) {
            // Reached only when every workflow succeeded, since any failure throws above.
            SnapshotInventoryImpl.getInstance().runIncrementalSyncSnapshotsFromFileSystemOnceSync();
        }
        return result;
    }

    public boolean checkIsScheduled(int retentionInMinutes) {
        boolean isScheduled = false;
        if(retentionInMinutes > 0) {
            isScheduled = true;
        }
        return isScheduled;
    }

    /**
     * Reads the snapshots' attributes before deleting, then logs VM and snapshot names for every
     * requested ID, whatever the per-snapshot error code. The attribute list is read by the same
     * index as snapshotIds, so it must be aligned with them. The per-snapshot outcomes are
     * returned as error codes.
     */
    public List<SnapshotErrorCode> deleteSnapshots(String userName,
            List<SnapshotGlobalIdWrapper> snapshotIds, boolean refreshDB) throws PersistenceException,
            SnapshotInventoryNotReadyException, PelvemexThriftException, TException {

        // Logs the snapshot details for future reference

        List<SnapshotAttributes> snapshotAttributeList = snapshotInventory.getSnapshotAttributes(snapshotIds);
        List<SnapshotErrorCode> result = deleteSnapshot(snapshotIds, refreshDB);

        //Holds the VM to snapshot names pairs
        Map<String, List<String>> snapshotNamesToVmMap = new HashMap<>();
        for (int i = 0; i < snapshotIds.size(); i++) {
            SnapshotAttributes attr = snapshotAttributeList.get(i);
            List<String> snapshotNames = snapshotNamesToVmMap.get(attr.getVmName());
            if (snapshotNames == null) {
                snapshotNames = new ArrayList<>();
                snapshotNamesToVmMap.put(attr.getVmName(), snapshotNames);
            }
            snapshotNames.add(attr.getSnapshotName());
        }
        
        //Logs vm to snapshot names pair
        logVmToSnapshotNamesPairs(false, Log.Message.USER_ACTION_SNAPSHOT_DELETE, userName, snapshotNamesToVmMap);
        return result;
    }

    /**
     * Logs the VM to snapshot names pairs
     * @param allScheduledSnapshots
     * @param snapshotUserAction
     * @param userName
     * @param snapshotNamesToVmMap
     */
    private void logVmToSnapshotNamesPairs(boolean allScheduledSnapshots, Log.Message snapshotUserAction,
            String userName, Map<String, List<String>> snapshotNamesToVmMap) {
        // Formats each entry as VM name plus its snapshot names joined by commas, then joins the
        // entries. With allScheduledSnapshots set, the line goes through the hourly throttle;
        // otherwise it is logged directly. An empty map logs nothing.
        List<String> vmNameToSnapshotsList = new ArrayList<String>();
        if (snapshotNamesToVmMap.size() > 0) {
            for (String vmName : snapshotNamesToVmMap.keySet()) {
                List<String> snapshotNames = snapshotNamesToVmMap.get(vmName);
                String val = "[ VM '" + vmName + "'," + " Snapshot(s) \"" + StringUtils.join(snapshotNames, ", ") + "\"" +" ]";
                vmNameToSnapshotsList.add(val);    
            }
        }
        if (CollectionUtils.isNotEmpty(vmNameToSnapshotsList)) {
            String vmToSnapshotPairStr = StringUtils.join(vmNameToSnapshotsList, ", ");
            if (!allScheduledSnapshots) {
                Log.log(snapshotUserAction, userName, vmToSnapshotPairStr);
            } else {
                //log hourly (Once per hour).
                LogThrottler.logHourly(snapshotUserAction, userName, vmToSnapshotPairStr);
            }
        }
    }

    /**
     * Converts the wrappers to global IDs and returns whatever error codes the inventory reports
     * for them.
     */
    public List<SnapshotErrorCode> deleteSnapshot(List<SnapshotGlobalIdWrapper> snapshotGlobalIdWrappers,
            boolean refreshDB) throws PelvemexThriftException, TException, SnapshotInventoryNotReadyException {
        List<SnapshotGlobalId> globalIds = SnapshotGlobalIdWrapper.toSnapshotGlobalIds(snapshotGlobalIdWrappers);
        return SnapshotInventoryImpl.getInstance().deleteSnapshots(globalIds, refreshDB);
    }
    
    /**
     * Delegates remote deletion to the inventory, identifying the VM by its Pelvemex UUID, so vm
     * must not be null.
     */
    public List<CloudReplErrorCode> deleteRemoteSnapshot(List<SnapshotGlobalIdWrapper> snapshotGlobalIdWrappers, 
            VirtualMachine vm, boolean refreshDB)
            throws SnapshotInventoryNotReadyException, PelvemexThriftException, TException {
        return SnapshotInventoryImpl.getInstance().deleteRemoteSnapshots(snapshotGlobalIdWrappers, vm.getPelvemexUuid(), refreshDB);
    }
    
    /**
     * Returns the tracker for vmId, or null. The lock covers only the lookup, so the tracker
     * object itself is shared with other callers.
     */
    public OrphanSnapshotJobTracker getSnapshotJobInfo(String vmId) {
        synchronized (snapshotJobInfoMapLock) {
            return snapshotJobInfoMap.get(vmId);
        }
    }

    /**
     * Returns a copy of the keys taken under the lock, so callers can iterate while other threads
     * change the map.
     */
    public Set<String> getSnapshotJobInfoKeySet() {
        synchronized (snapshotJobInfoMapLock) {
            Set<String> result = new HashSet<>();
            result.addAll(snapshotJobInfoMap.keySet());
            return result;
        }
    }
    
    public void removeOrphanSnapshotSchedule(String vmId) {
        synchronized (snapshotJobInfoMapLock) {
            snapshotJobInfoMap.remove(vmId);
        }
    }
    
    /**
     * Creates a tracker only when none exists for the VM, so a repeated call keeps the first
     * tracker.
     */
    public void addOrphanSnapshotSchedule(String vmId) {
        synchronized(snapshotJobInfoMapLock) {
            OrphanSnapshotJobTracker jobTracker = snapshotJobInfoMap.get(vmId);
            if (jobTracker == null) {
                jobTracker = new OrphanSnapshotJobTracker(vmId);
                snapshotJobInfoMap.put(vmId, jobTracker);
            }
        }
    }

    /**
     * Like CloneEventListener, but it waits only for the WF_RESULT of one workflow ID. The flag is
     * set under the handback monitor that waitSnapshotResult waits on.
     */
    private class SnapshotEventListener implements EventSubscriber {

        private String id;
        private boolean workflowFinished;

        public SnapshotEventListener(String id) {
            this.id = id;
        }

        @Override
        public void accept(Event event, Object handback) {
            EventType type = event.getType();
            logger.debug("snapshot listener " + id + " recieved event " + type);
            if (type == EventType.WF_RESULT) {

                WorkflowResult wr = (WorkflowResult) event.getUserData();
                logger.debug("workflow result from workflow:" + wr.getId());
                if (wr.getId().equals(id)) {
                    synchronized (handback) {
                        workflowFinished = true;
                        handback.notify();
                    }
                } else {
                    logger.debug(wr.getId() + " is not my id, dropping the event");
                }
            }
        }

        public boolean workflowFinished() {
            return workflowFinished;
        }
    }

    /**
     * Snapshot create and delete events with a SnapshotEventInfo payload rebuild collector
     * snapshot info for their VMs; a null or wrong payload is logged and ignored.
     * JOB_SERVICE_STARTED marks the job service as started and reruns initialization.
     */
    @Override
    public void accept(Event event, Object handback) {
        EventType type = event.getType();
        Object userData = event.getUserData();

        if (type == EventType.SNAPSHOT_CREATED || type == EventType.SNAPSHOT_DELETED) {
            if (userData == null) {
                Log.log(Log.Message.WF_EVENT_REBUILD_SNAPSHOT_INFO_FAILED, type.name(),
                        "Snapshot created userData is a null");
                return;
            } else if (!(userData instanceof SnapshotEventInfo)) {
                Log.log(Log.Message.WF_EVENT_REBUILD_SNAPSHOT_INFO_FAILED, type.name(),
                        "Snapshot created userData is not an instanceof SnapshotEventInfo.");
                return;
            }

            SnapshotEventInfo eventInfo = ((SnapshotEventInfo) event.getUserData());
            Set<String> vmIds = eventInfo.getVmIds();

            // The rebuild runs only when the VM set is non-null and has fewer than 10 entries.
            // Example: an event naming 3 VMs triggers a rebuild, while one naming 10 is skipped
            // silently. Rebuild errors are logged.
            if (vmIds != null && vmIds.size() < 10) {
                try {
                    Collector.getCollector().rebuildSnapshotInfo(vmIds);
                } catch (Exception e) {
                    Log.log(Log.Message.WF_EVENT_REBUILD_SNAPSHOT_INFO_FAILED, type.name(), Log.backtrace(e));
                }
            }
        } else if (type == EventType.JOB_SERVICE_STARTED) {
            Log.log(Log.Message.SERVICE_STARTING, "Got JOB_SERVICE_STARTED event in SnapshotManager.");
            jobServiceStarted.set(true);
            initializeSnapshotJobsData();
        }
    }

    /**
     * Clears the initialized flag so lazyInit repeats the backfill, then creates a placeholder for
     * each of the five default IDs absent from storage. A placeholder has a type 2 target on the
     * default service group, crash consistency, retentions of -1 and NonSchedule. A failed
     * placeholder save is logged and the others continue; an IOException from reading the jobs
     * logs a start failure.
     */
    private void initializeSnapshotJobsData() {
        if (!haveInterestedServicesStarted()) {
            return;
        }
        try {
            resetInitializedFlag();
            lazyInit();

            // create missing system/container schedules, e.g. "Daily_default" etc
            List<String> missingDefaultSchedules = new ArrayList<>(systemWideScheduleNames);
            List<SnapshotJob> jobs = getJobService().getSnapshotJobs();
            for (SnapshotJob j : jobs) {
                // Breaks after the match, so each stored job removes at most one name from the
                // list.
                for (int i = missingDefaultSchedules.size() - 1; i >= 0; --i) {
                    String defaultName = missingDefaultSchedules.get(i);
                    if (j.getId().equals(defaultName)) {
                        missingDefaultSchedules.remove(i);
                        break;
                    }
                }
            }
            if (missingDefaultSchedules.size() > 0) {
                for (String containerId : missingDefaultSchedules) {
                    JobTarget defaultTarget = new JobTarget(ServiceGroup.DEFAULT.getUUID(), 2);
                    SnapshotJob containerJob = new SnapshotJob();
                    containerJob.setId(containerId);
                    containerJob.setConsistency(SnapshotConsistency.CRASH_CONSISTENT);
                    containerJob.setRetentionMinutes(-1);
                    containerJob.setReplicaRetentionMinutes(-1);
                    containerJob.setSchedule(NonSchedule.INSTANCE);
                    containerJob.setTarget(defaultTarget);

                    try {
                        getJobService().update(containerJob, null);
                    } catch (IOException e) {
                        logger.debug("Failed to create missing default schedule: " + containerId);
                    }
                }
            }

            Log.log(Log.Message.SERVICE_STARTED, "SnapshotManager");
        } catch (IOException e) {
            Log.log(Log.Message.SERVICE_START_FAILED, "SnapshotManagerService",
                    "Failed to start SnapshotManager when application becomes primary: " + Log.backtrace(e));
        }
    }
    
    /**
     * Re-persists the system default snapshot jobs.
     * @throws IOException 
     */
    private void updateDefaultJob() throws IOException {
        // All system-default (type 2) jobs, as the clones returned by getAllJobsAsMap, are saved
        // in one transaction that ends with success only when every update returned. With no such
        // jobs, no transaction is opened.
        boolean success = false;
        List<SnapshotJob> systemDefaultJobs = getAllJobsAsMap().get("system-default");
        if(CollectionUtils.isNotEmpty(systemDefaultJobs)) {
            PersistenceService.Txn txn = PersistenceService.getInstance().getTxn(Job.class);
            try {
                for(SnapshotJob snapshotJob : systemDefaultJobs) {
                    getJobService().update(snapshotJob, txn);
                }
                success = true;
            } finally {
                txn.end(success);
            }
        }
    }

    /**
     * Returns the group's stored type 4 jobs when there are any; otherwise it builds one job per
     * schedule prefix, with ID prefix plus group ID. Example: group g1 yields Hourly_g1,
     * Weekly_g1, Daily_g1, Monthly_g1 and Quarterly_g1.
     */
    public List<SnapshotJob> fetchOrGenerateSnapshotJobsForServiceGroup(String groupId, boolean persistGenerated, String userName) throws IOException {
        List<SnapshotJob> snapshotJobs = getJobsByTargetIdAndType(new JobTarget(groupId, 4));
        if (CollectionUtils.isNotEmpty(snapshotJobs)) {
            return snapshotJobs;
        }

        snapshotJobs = new ArrayList<>();
        // generate one group snapshot schedule per schedule prefix
        for (String prefixName : schedulePrefixNames) {
            JobTarget jobTarget = new JobTarget(groupId, 4);

            String snapshotJobId = prefixName + "" + groupId;
            SnapshotJob job = new SnapshotJob();
            job.setId(snapshotJobId);
            job.setConsistency(SnapshotConsistency.CRASH_CONSISTENT);

            // Only the Daily job gets a cron schedule (02:30 every day), with retention and
            // replica retention of 2880 minutes, which is 48 hours. The others get NonSchedule
            // with -1.
            if (prefixName.startsWith("Daily_")) {
                job.setRetentionMinutes(2880);
                job.setReplicaRetentionMinutes(2880);
                String cronExpression = "0 30 2 * * ? *"; // At 2:30am every day
                CronSchedule cron = new CronSchedule(cronExpression,
                        com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.DAILY.name());
                job.setSchedule(cron);
            } else {
                job.setRetentionMinutes(-1);
                job.setReplicaRetentionMinutes(-1);
                job.setSchedule(NonSchedule.INSTANCE);
            }
            job.setTarget(jobTarget);
            snapshotJobs.add(job);

            // Each generated job is saved as it is built. A failure throws IOException, and jobs
            // saved earlier in the loop remain stored.
            if (persistGenerated) {
                try {
                    // The schedule type used for the audit label is derived from the prefix, with
                    // DAILY as the fallback.
                    VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType type = VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.DAILY;
                    if (prefixName.startsWith("Hourly_")) {
                        type = VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.HOURLY;
                    } else if (prefixName.startsWith("Weekly_")) {
                        type = VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.WEEKLY;
                    } else if (prefixName.startsWith("Monthly_")) {
                        type = VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.MONTHLY;
                    } else if (prefixName.startsWith("Quarterly_")) {
                        type = VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.QUARTERLY;
                    }
                    addAndUpdateJobs(job, type, userName);
                } catch (Exception e) {
                    logger.debug("error creating schedule " + groupId + ":" + Log.backtrace(e));
                    throw new IOException("Set snapshot schedule failed for service group " + groupId + ": " + e.toString());
                }
            }
        }
        return snapshotJobs;
    }

    /**
     * Applies schedules to a service group and its members, or resets them to the group defaults
     * when none are given; with hfsEnabled set, nothing is changed. Given schedules are converted
     * to type 4 jobs, saved, read back as templates and copied onto every member VM. Save failures
     * become a PelvemexException naming the group or the VM.
     */
    public void updateServiceGroupSchedules(List<VirtualMachineSnapshotSchedule> snapshotSchedules, String groupId, boolean hfsEnabled) throws PelvemexException, IOException {
        String userName = ApiSessionContext.getApiSessionContext() != null ? ApiSessionContext.getApiSessionContext().getApiSessionUser() : RbacManagerImpl
                .getInstance().getInternalOpAuditEventUserName();

        //pre-check if group exist
        com.pelvemex.svg.model.ServiceGroup svg = ServiceGroupManagerImpl.getInstance().getServiceGroup(groupId);
        // The assertion runs only when assertions are enabled; svg.getName() is used in the error
        // paths below.
        assert (svg != null) : "Service group should not be null when updating service group schedules";
        Collection<ServiceGroupMember> members = ServiceGroupManagerImpl.getInstance().getServiceGroupMembers(groupId);

        if (CollectionUtils.isNotEmpty(snapshotSchedules) && !hfsEnabled) {
            List<SnapshotJob> jobTemplates = new ArrayList<>();
            for (VirtualMachineSnapshotSchedule schedule : snapshotSchedules) {

                JobTarget jobTarget = new JobTarget(groupId, 4);
                SnapshotJob job = Adapter.toSnapshotJobForTarget(schedule, jobTarget);

                try {
                    addAndUpdateJobs(job, schedule.getType(), userName);
                } catch (IOException e) {
                    String logMsg = Log.log(Log.Message.SERVICE_GROUP_SCHEDULE_UPDATE_FAILED, svg.getName(), groupId);
                    logger.debug(logMsg + ", reason: " + Log.backtrace(e));
                    throw new PelvemexException("Update snapshot schedule failed for service group '" + svg.getName() + "'.");
                }
            }
            // Templates are read back from storage, so they include every stored schedule of the
            // group, not only the ones in this request.
            jobTemplates = getJobsByTargetIdAndType(new JobTarget(groupId, 4));
            assert (CollectionUtils.isNotEmpty(jobTemplates)) : "Service group job templates should not be empty after updating the service group schedules.";
            if (CollectionUtils.isNotEmpty(members)) {
                for (ServiceGroupMember member : members) {
                    VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(member.getInstanceUuid());
                    if (vm != null) {
                        try {
                            // Each member's custom schedules are deleted first, and then one job
                            // per template is saved, with a warehouse refresh for each job.
                            saveSnapshotJobsForVmFromTemplate(jobTemplates, vm, userName, true);
                        } catch (IOException e) {
                            String logMsg = Log.log(Log.Message.SERVICE_GROUP_SCHEDULE_FOR_VM_UPDATE_FAILED, "custom", svg.getName(), groupId, vm.name(),
                                    member.getInstanceUuid(), member.getId());
                            logger.debug(logMsg + ", reason: " + Log.backtrace(e));
                            throw new PelvemexException("Update snapshot schedule failed for service group VM '" + vm.name() + "'.");
                        }
                    } else {
                        // A member not found in the hypervisor cache is logged and skipped, and
                        // the remaining members are still processed.
                        logger.warn(String.format(
                                "Failed to locate a service group VM to apply snapshot schedules {groupName: %s, groupId: %s, vmInstanceUuid: %s, vmPelvemexUuid: %s}",
                                svg.getName(), groupId, member.getInstanceUuid(), member.getId()));
                    }
                }
            }

        } else if (!hfsEnabled){ //Reset the group schedules to the default ones when no schedules are given
            // Reset path: existing or newly generated group jobs are applied to the members as the
            // internal user. Per-VM failures are collected and logged, and any exception is logged
            // without being rethrown.
            try {
                List<SnapshotJob> groupSnapshotJobs = fetchOrGenerateSnapshotJobsForServiceGroup(groupId, true, RbacManagerImpl.getInstance()
                        .getInternalOpAuditEventUserName());
                if (groupSnapshotJobs != null && CollectionUtils.isNotEmpty(members)) {
                    List<String> vmIdsFailedToSchedule = new ArrayList<String>();
                    for (ServiceGroupMember member : members) {
                        VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(member.getInstanceUuid());
                        if (vm == null) {
                            vmIdsFailedToSchedule.add(member.getInstanceUuid());
                            continue;
                        }
                        try {
                            saveSnapshotJobsForVmFromTemplate(groupSnapshotJobs, vm, RbacManagerImpl.getInstance().getInternalOpAuditEventUserName(), true);
                        } catch (IOException e) {
                            vmIdsFailedToSchedule.add(vm.uuid());
                        }
                    }
                    if (CollectionUtils.isNotEmpty(vmIdsFailedToSchedule)) {
                        logger.error("Reverse replication failed to configure snapshot schedules for the group " + groupId + " members: "
                                + StringUtils.join(vmIdsFailedToSchedule, ","));
                    } else {
                        logger.debug("Updated failover group " + groupId + " members snapshot schedules after becoming a FailoverPrimary group during reverse replication.");
                    }
                }
            } catch (Exception ex) {
                logger.error("Cannot update service group " + svg.getName() + " to default snapshot schedule");
            }
           
        }
    }

    /**
     * True once JOB_SERVICE_STARTED has been seen or JobService reports ready.
     */
    private boolean haveInterestedServicesStarted() {
        return (jobServiceStarted.get() || getJobService().isReady());
    }

    /**
     * Removes only the VM's custom schedules, that is, IDs without a standard prefix, and does not
     * refresh the warehouse.
     */
    private void deleteAllCustomSnapshotSchedule(VirtualMachine vm, String userName) throws IOException {
        String vmVcenterInstanceId = vm.uuid();
        List<SnapshotJob> allVmCustomSchedules = getCustomSnapshotJobsForVm(vmVcenterInstanceId);
        if (CollectionUtils.isNotEmpty(allVmCustomSchedules)) {
            deleteJobs(allVmCustomSchedules, false);
        }
    }

    /**
     * Apply to VM for VM group schedule update request
     * 
     * @param jobTemplates
     *            group level snapshot schedules
     * @param vm
     *            For a vm schedule to be saved
     * @param userName
     * @throws IOException
     */
    public void saveSnapshotJobsForVmFromTemplate(List<SnapshotJob> jobTemplates, VirtualMachine vm, String userName,
                                                  boolean refreshWarehouse) throws IOException {

        // Custom schedules are removed first. Each template-derived job is then saved through
        // addAndUpdateJobsAndRefreshAndPublishEvent, which updates a stored job equal to it or
        // adds it otherwise.
        deleteAllCustomSnapshotSchedule(vm, userName);

        if (CollectionUtils.isNotEmpty(jobTemplates)) {
            for (SnapshotJob templateJob : jobTemplates) {
                SnapshotJob job = new SnapshotJob();
                JobTarget target = new JobTarget(vm.uuid(), 1);
                job.setTarget(target);
                String scheduleType = "daily scheduled";
                String jobId = "Daily_" + vm.uuid();

                // The template ID prefix picks the VM job ID and the audit label, and an ID
                // matching none of the checked prefixes falls back to Daily. Example: template
                // Weekly_g1 on VM vm9 gives Weekly_vm9, labelled weekly scheduled.
                if (templateJob.getId().startsWith("Weekly_")) {
                    jobId = "Weekly_" + vm.uuid();
                    scheduleType = "weekly scheduled";
                } else if (templateJob.getId().startsWith("Monthly_")) {
                    jobId = "Monthly_" + vm.uuid();
                    scheduleType = "monthly scheduled";
                } else if (templateJob.getId().startsWith("Quarterly_")) {
                    jobId = "Quarterly_" + vm.uuid();
                    scheduleType = "quarterly scheduled";
                } else if (templateJob.getId().startsWith("Hourly_")) {
                    jobId = "Hourly_" + vm.uuid();
                    scheduleType = "hourly scheduled";
                }

                job.setId(jobId);
                job.setConsistency(templateJob.getConsistency());
                job.setReplicaRetentionMinutes(templateJob.getReplicaRetentionMinutes());
                job.setRetentionMinutes(templateJob.getRetentionMinutes());
                job.setSchedule(templateJob.getSchedule());

                // Saved one job per call, so each template produces its own audit entry and, where
                // it applies, its own warehouse refresh and update event.
                addAndUpdateJobsAndRefreshAndPublishEvent(Arrays.asList(job), userName, scheduleType, refreshWarehouse);
            }
        }
    }

    /**
     * A replica snapshot with positive replica retention expires at its creation time plus that
     * retention. An expiration of -1 stays -1, and every other case returns the stored expiration.
     * Example: created at 1,000,000 ms with 60 minutes gives 1,000,000 + 3,600,000 = 4,600,000 ms.
     */
    public long getExpirationTimeInMs(SnapshotAttributes object) {
        if (object.isIsReplica()) {
            if (object.getExpirationTimeMs() == -1) {
                return -1;
            } else if (object.replicaRetentionMinutes > 0) {
                // The 1000L factor makes the final multiplication and the addition use long
                // arithmetic.
                return (object.creationTimeMs + object.replicaRetentionMinutes * 60 * 1000L);
            } else {
                return object.getExpirationTimeMs();
            }
        } else {
            return object.getExpirationTimeMs();
        }
    }
    
    /**
     * Caches ReplManager on first use unless setReplManager already supplied one. The result is
     * true when the snapshot's VM has an enabled outgoing replication configuration or any
     * incoming one.
     */
    public boolean hasReplicationConfigured(SnapshotAttributes attr) {
        if (replManager == null) {
            replManager = ReplManager.getInstance();
        }
        return (replManager.hasOutgoingReplVmConfigurationEnabled(attr.getVcenterInstanceUUID()) || replManager
                .hasIncomingReplVmConfiguration(attr.getVcenterInstanceUUID()));
    }
    
    /**
     * Forces the next lazyInit to run the backfill again.
     */
    public synchronized void  resetInitializedFlag() {
        initialized.set(false);
    }
    
    public void setReplManager(ReplManager manager) {
        replManager = manager;
    }
    
    public WarehouseManagerService getWarehouseManagerService() {
        return WarehouseManagerService.getInstance();
    }

    public UuidAssociation getUuidAssociation() {
        return UuidAssociation.getInstance();
    }

    public VirtualMachineManager getHypervisorMultiplexor() {
        return HypervisorMultiplexor.getInstance();
    }
    
    /**
     * Returns the singleton directly rather than the replManager field, so setReplManager has no
     * effect on checkIfScheduleisInUse.
     */
    @VisibleForTesting
    public ReplManager getReplManager() {
        return ReplManager.getInstance();
    }
    
    public SnapshotInventory getSnapshotInventory() {
        return SnapshotInventoryImpl.getInstance();
    }
    
    /**
     * Clones a snapshot to the given paths through the thrift service, mapping CloneKind by its
     * numeric value. An error code other than NO_ERROR throws a PelvemexException with the code
     * name, and a PelvemexThriftException is logged and wrapped in a plain Exception.
     */
    public CloneSnapshotRequestInfo cloneFileSnapshot(SnapshotGlobalIdWrapper snapshotGlobalIdWrapper,
            List<String> destPaths, CloneKind cloneKind) throws Exception {
        try {
            CloneSnapshotRequestInfo info = snapshotService.cloneSnapshot(snapshotGlobalIdWrapper.toSnapshotGlobalId(), destPaths,
                    com.pelvemex.ipc.generated.CloneKind.findByValue(cloneKind.getValue()));
            if (info.errCode != SnapshotErrorCode.NO_ERROR) {
                logger.error("Clone from snapshot operation failed for : "+snapshotGlobalIdWrapper.toString()+" output is : "+info.toString());
                throw new PelvemexException("Clone from snapshot failed " +info.errCode.name());
              }
              return info;
        } catch(PelvemexThriftException e) {
            logger.error("Clone from snapshot operation failed for : "+snapshotGlobalIdWrapper.toString()+" Error is : "+Log.backtrace(e));
            throw new Exception(e);
        }
    }
    
    /**
     * Method to create a single file snapshot from the file path
     * @param snapSpec Cinder snapshot spec holding the file path for snapshot creation
     * @return snapshot Id
     */
    public String createFileSnapshots(CinderSnapshotSpec snapSpec, boolean reuseSnapshots, boolean refreshDB)
            throws PelvemexThriftException, TException, SnapshotInventoryNotReadyException, PelvemexException {
        // Submits a single group holding a single file, with matching attributes. The inventory's
        // error code is only logged; success depends on whether a global ID with filesystem UUID
        // and snapshot ID came back, and that ID is turned into the returned UUID string.
        List<List<String>> files = new ArrayList<>();
        List<String> files1 = new ArrayList<>();
        files1.add(snapSpec.getFile());
        files.add(files1);
        List<SnapshotAttributes> attrs = new ArrayList<>();
        attrs.add(getCinderSnapshotAttr(snapSpec));
        List<SnapshotCreationInfo> infos = getSnapshotInventory().createSnapshots(files, attrs, reuseSnapshots, refreshDB);
        // infos.get(0) relies on the inventory returning one entry per file group.
        if (infos.get(0).errorCode != SnapshotErrorCode.NO_ERROR) {
            logger.error("Cinder snapshot " +attrs.get(0)+ " creation failed : "+infos.get(0).toString());
        }
        SnapshotGlobalId id = infos.get(0).snapshotGlobalId;
        if (id !=null && id.isSetCreatorFilesystemUUID() && id.isSetCreatorSnapshotId()) {
            return SnapshotPelvemexUuid.buildSnapshotUuid(id.creatorFilesystemUUID, id.creatorSnapshotId);
        }
        else {
            logger.error("SnapshotGlobalId is null or snapshotGlobalId/CreatorSnapshotId not set");
            throw new PelvemexException("Cinder snapshot creation failed ");
        }
    }

    /**
     * Keeps the part of the path after the last slash; a path that ends in a slash, or has none,
     * is used whole. Example: /vols/a/disk1 gives disk1, while /vols/a/ stays /vols/a/.
     */
    private SnapshotAttributes getCinderSnapshotAttr(CinderSnapshotSpec spec) {
        List<String> filePaths = new ArrayList<>();
        int idx = spec.getFile().lastIndexOf("/");
        if (idx != -1 && idx+1 <= spec.getFile().length()-1) {
            filePaths.add(spec.getFile().substring(idx+1));
        }
        else {
            filePaths.add(spec.getFile());
        }

        /* Explicitly set the snapshot deletion policy here. */
        if (StringUtils.isBlank(spec.getDeletionPolicy())) {
            // Only DELETE_ON_ZERO_CLONE_REFERENCES is kept as given; a blank or any other value
            // becomes DELETE_ON_EXPIRATION, and the result is written back into the caller's spec.
            spec.setDeletionPolicy(SnapshotDeletionPolicy.DELETE_ON_EXPIRATION.name());
        }
        else if (!spec.getDeletionPolicy().equals(SnapshotDeletionPolicy.DELETE_ON_ZERO_CLONE_REFERENCES.name())) {
            spec.setDeletionPolicy(SnapshotDeletionPolicy.DELETE_ON_EXPIRATION.name());
        }
        // Positional constructor whose argument order must follow the SnapshotAttributes
        // constructor. It sets the CINDER_SNAPSHOT format and the CINDER_GENERATED_SNAPSHOT kind,
        // with the current time as creation time.
        return new SnapshotAttributes(spec.getDescription(),
                       spec.getSnapshotCreator(),
                       spec.getVmName(),
                       spec.getVmPelvemexUuid(),
                       false,
                       new Date().getTime(),
                       -1L,
                       0,
                       SnapshotDeletionPolicy.valueOf(spec.getDeletionPolicy()),
                       SnapshotKind.CINDER_GENERATED_SNAPSHOT,
                       SnapshotErrorCode.NO_ERROR,
                       0L,
                       "",
                       false,
                       false,
                       false,
                       -1L,
                       new ArrayList<Long>(),
                       filePaths,
                       SnapshotDeletionState.SNAPSHOT_NOT_MARKED_FOR_DELETION,
                       spec.getInstanceId(),
                       null,
                       0L,
                       new SnapshotFormatInfo(SnapshotFormat.CINDER_SNAPSHOT, (byte) 0),
                       -1L,
                       0L,
                       false,
                       SnapshotUtils.buildSnapshotMetadataForVm(spec.getInstanceId()),
                       -1L,
                       SnapshotUtils.getLocalCloudBackupInfo(),
                       0L,
                       0L);
    }
    
    /**
     * Subscribes before submitting, waits for the workflow's WF_RESULT in 30-second slices for up
     * to 15 minutes, and returns workflow.getResult(). A timeout throws TaskTimeOutException. The
     * loop exits only once the flag is set or by throwing, so every normal exit returns the
     * result, and the subscription is removed in finally.
     */
    public WorkflowResult waitSnapshotResult(Workflow workflow) throws TaskTimeOutException, InterruptedException {
        Object waiter = new Object();
        SnapshotEventListener listener;
        listener = new SnapshotEventListener(workflow.getId());
        EventSelector selector = new EventSelector();
        selector.select(EventType.WF_RESULT);
        int subscription = EventService.getInstance().subscribe(listener, selector, waiter);
        try {
            getJobService().doWorkflow(workflow, System.currentTimeMillis(), true);
            logger.debug("waiting for workflow " + workflow.getId());
            long due = System.currentTimeMillis() + CLONE_TMO_MS;
            synchronized (waiter) {
                while (!(listener.workflowFinished())) {
                    waiter.wait(CLONE_SPIN_MS);
                    if (listener.workflowFinished()) {
                        break;
                    }
                    if (System.currentTimeMillis() >= due) {
                        throw new TaskTimeOutException("timeout waiting for operation to complete");
                    }
                }
            }
            logger.debug("notified for workflow " + workflow.getId());
            if (listener.workflowFinished()) {

                logger.debug(workflow.getId() + " workflow finished");
                return workflow.getResult();
            }
            return null;
        } finally {
            EventService.getInstance().unsubscribe(subscription);
        }
    }
    

    /**
     * Asks the replication service to restore a cloud snapshot and returns the replication ID; a
     * null snapshotId is passed on as a null global ID. Any failure, the error-code check
     * included, is rethrown as a PelvemexException carrying only the message.
     */
    public long createRestoreCloudSnapshotRequest(String vmId, String vmName, String pelvemexUuid,
            SnapshotGlobalIdWrapper snapshotId, String uploaderFsUuid,
            long destId, long retentionMinutes) throws PelvemexException {
        long replId = -1L;
        try {
            SnapshotGlobalId globalId = snapshotId != null ? snapshotId.toSnapshotGlobalId() : null;
            CommonReplConfigInfo res = ReplicationServiceMultiplexor.getInstance().restoreCloudSnapshot(vmId, vmName, pelvemexUuid, globalId, uploaderFsUuid, destId, retentionMinutes );
            if (!res.getErrorCode().isNoError()) {
                logger.debug("createRestoreCloudSnapshotRequest errorCode: " + res.getErrorCode());
                throw new PelvemexException("Failed to restore cloud snapshot, errorCode: "+res.getErrorCode());
            }
            logger.debug("createRestoreCloudSnapshotRequest SUCCESSfor" + snapshotId + " replId: "+ res.getReplId());
            replId = res.getReplId();
            return replId;
        } catch (Exception e) {
            throw new PelvemexException(e.getMessage());
        }
    }

    /**
     * True as soon as one outgoing replication configuration of the VM returns non-null from
     * isBackupSchedulePresent for the schedule name. Incoming configurations are not consulted.
     */
    public boolean checkIfScheduleisInUse(String scheduleName, String vmInstanceUuid) throws ValidationException {
        ReplManager rm = getReplManager();
        boolean scheduleInUse = false;
        Collection<ReplVmConfiguration> vmReplConfigs = rm.findOutgoingReplVmConfigurations(vmInstanceUuid);
        for (ReplVmConfiguration config : vmReplConfigs) {
            if (config.isBackupSchedulePresent(scheduleName) != null) {
                scheduleInUse = true;
                break;
            }
        }
        return scheduleInUse;
    }
}
