/*
 * Turns one scheduled snapshot job into snapshot workflows and submits them. The job's target
 * decides which VMs get a workflow: type 2 covers every VM known to the hypervisor multiplexor,
 * type 4 covers the members of one service group, and any other type names a single VM by UUID.
 * exec first rebuilds the shared workflow list w and persists every workflow in it. Only then does
 * it check each workflow against the snapshot job limits, submitting it to JobService or marking
 * it failed. checkJobLimitStatus() reads the same w list that exec or setWorkflow filled.
 */
package com.pelvemex.job.snapshot;

import com.google.common.annotations.VisibleForTesting;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.Job;
import com.pelvemex.job.JobSchedule;
import com.pelvemex.job.JobService;
import com.pelvemex.job.JobStatistics;
import com.pelvemex.job.JobTarget;
import com.pelvemex.job.SnapshotJobRealtimeStats;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.recovery.RecoveryManagerImpl;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.ServiceGroupMember;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.UnexpectedInternalException;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineCapability;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This class is used to know the target, consistency and retentionFrequency of a Snapshot.
 */
    @XStreamAlias("SnapshotJob")
    public class SnapshotJob extends Job {

    /**
     * Serialization version for Java serialization of this job.
     */
    private static final long serialVersionUID = 1L;

    public static final String CLASS_ALIAS = "SnapshotJob";

    /**
     * Logger shared by every SnapshotJob instance, writing to the "job" category.
     */
    private static PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("job");

    /**
     * Throttle keys used when a workflow is refused for reaching a job limit; each key is
     * registered with its own interval in the static block below.
     */
    private static final String MAX_JOB_ERROR_THROTTLE_USER_ALERT_KEY;
    private static final String MAX_JOB_ERROR_THROTTLE_SUPPORT_KEY;
    private static final String MAX_JOB_ERROR_THROTTLE_DEBUG_KEY;

    static {
        // Registration runs once, at class initialization, so the keys exist before exec asks
        // LogThrottler.canLog about them. The intervals are a week for user alerts, an hour for
        // the support message and five minutes for debug lines.
        MAX_JOB_ERROR_THROTTLE_USER_ALERT_KEY = "jobservice-max-job-limit-user-alert";
        LogThrottler.register(MAX_JOB_ERROR_THROTTLE_USER_ALERT_KEY, LogInterval.WEEK);
        MAX_JOB_ERROR_THROTTLE_SUPPORT_KEY = "jobservice-max-job-limit-support";
        LogThrottler.register(MAX_JOB_ERROR_THROTTLE_SUPPORT_KEY, LogInterval.HOUR);
        MAX_JOB_ERROR_THROTTLE_DEBUG_KEY = "jobservice-max-job-limit-debug";
        LogThrottler.register(MAX_JOB_ERROR_THROTTLE_DEBUG_KEY, LogInterval.FIVE_MIN);
    }

    // Snapshot consistency.
    private SnapshotConsistency consistency;

    // Retention in minutes for a snapshot.
    private int retention;

    // Retention minutes for the replica.
    private int replicaRetentionMinutes;

    // Whether this job is the default schedule of a TGC service group.
    private boolean isTgcServiceGroupDefault;

    // Workflows executed with this job.
    private transient List<BaseSnapshotWorkflow> w;

    /**
     * Default constructor.
     */
    public SnapshotJob() {
    }

    /**
     * Copy constructor.
     */
    public SnapshotJob(SnapshotJob job) {
        // The copy takes over identity, timestamps, description and snapshot settings. The
        // transient workflow list is not copied, so the copy starts with no workflows.
        this.id = job.id;
        this.deleted = job.deleted;
        this.createTime = job.createTime;
        this.updateTime = job.updateTime;
        this.description = job.description;
        // clone is called on schedule and target instead of sharing the references, so both must
        // be non-null on the source job.
        this.schedule = (JobSchedule) job.schedule.clone();
        this.target = (JobTarget) job.target.clone();
        this.replicaRetentionMinutes = job.replicaRetentionMinutes;
        this.consistency = job.consistency;
        this.retention = job.retention;
        this.isTgcServiceGroupDefault = job.isTgcServiceGroupDefault();
    }

    /**
     * Setter for work flow.
     *
     * @param wf
     *            - Snapshot Workflow
     */
    public void setWorkflow(BaseSnapshotWorkflow wf) {
        // The list is created lazily because it is transient and is null after construction or
        // deserialization. Workflows are appended, never replaced, although exec later assigns a
        // fresh list.
        if (w == null) {
            w = new ArrayList<BaseSnapshotWorkflow>();
        }
        w.add(wf);
    }

    /**
     * @return the consistency
     */
    public SnapshotConsistency getConsistency() {
        return consistency;
    }

    /**
     * @param consistency
     *            the consistency to set
     */
    public void setConsistency(SnapshotConsistency consistency) {
        this.consistency = consistency;
    }

    /**
     * @return the retention
     */
    public int getRetentionMinutes() {
        // Backed by the field named retention; the value is passed unchanged into every
        // snapshotWorkflow call in exec.
        return retention;
    }

    /**
     * @param retention
     *            the retention to set
     */
    public void setRetentionMinutes(int retention) {
        this.retention = retention;
    }

    /**
     * @return the replicaRetentionMinutes
     */
    public int getReplicaRetentionMinutes() {
        return replicaRetentionMinutes;
    }

    /**
     * @param retention
     *            the replicaRetentionMinutes to set
     */
    public void setReplicaRetentionMinutes(int retention) {
        // Despite the parameter name, this sets the replica retention, not the snapshot retention.
        this.replicaRetentionMinutes = retention;
    }

    /**
     * Overridable hook so tests can swap the singleton JobService used for statistics and
     * submission.
     */
    protected JobService getJobService() {
        return JobService.getInstance();
    }

    /**
     * Overridable hook; only the service-group branch of exec uses it.
     */
    protected ServiceGroupManager getServiceGroupManager() {
        return ServiceGroupManagerImpl.getInstance();
    }

    /**
     * @return the isTgcServiceGroupDefault
     */
    public boolean isTgcServiceGroupDefault() {
        return isTgcServiceGroupDefault;
    }

    /**
     * @param isTgcServiceGroupDefault the isTgcServiceGroupDefault to set
     */
    public void setTgcServiceGroupDefault(boolean isTgcServiceGroupDefault) {
        this.isTgcServiceGroupDefault = isTgcServiceGroupDefault;
    }

    /**
     * Executes Snapshot jobs.
     *
     * @throws UnexpectedInternalException
     */
    @Override
    public void exec() throws UnexpectedInternalException {
        // Maps a VM UUID to the snapshot jobs defined for it. If loading fails the map stays
        // empty, and then no VM in the default group is skipped for having its own schedule.
        Map<String, List<SnapshotJob>> allJobs = new HashMap<>();
        // Each run starts from an empty list, so workflows added earlier through setWorkflow are
        // dropped and never submitted here.
        w = new ArrayList<BaseSnapshotWorkflow>();

        logger.debug5("creating snapshot workflow: " + id);

        // The snapshot name comes from the id prefix; for example "Daily_x" becomes "daily
        // scheduled". An id with none of the five prefixes keeps the id itself, and the single-VM
        // branch rewrites that case.
        String snapName = id;

        if (id.startsWith("Weekly_")) {
            snapName = "weekly scheduled";
        } else if (id.startsWith("Daily_")) {
            snapName = "daily scheduled";
        } else if (id.startsWith("Monthly_")) {
            snapName = "monthly scheduled";
        } else if (id.startsWith("Quarterly_")) {
            snapName = "quarterly scheduled";
        } else if (id.startsWith("Hourly_")) {
            snapName = "hourly scheduled";
        }

        try{
            // An IOException is only logged, and the job continues with the empty map.
            allJobs = SnapshotManager.getInstance().getAllJobsAsMap();
        }
        catch(IOException e1){
            logger.error("Could not get all snapshot jobs");
        }

        // target type 2: default group covering all VMs
        if (target.getType() == 2) {
            // Default-group branch: every VM passes through a chain of skip checks, and a failure
            // on one VM never stops the loop.
            logger.debug("creating snapshot workflow for group UUID: " + target.getUUID());
            List<String> skippedVms = new ArrayList<String>();

            Collection<VirtualMachine> vms = getHypervisorMultiplexor().allVirtualMachines();
            if (!vms.isEmpty()) {
                logger.debug("creating snapshot workflow for group current vm size: " + vms.size());
                for (VirtualMachine vm : vms) {
                    try {
                        // VMs owned by a recovery failover group are left to that group.
                        ServiceGroup srmSG = RecoveryManagerImpl.getInstance().getFailoverGroupOwnerForVm(vm);
                        if (srmSG != null) {
                            logger.debug("Skipped the VM "+vm.uuid()+" that belongs to a SRM svg "+ srmSG.getName());
                            continue;
                        }
                        // Secondaries of synchronous replication, identified by their
                        // subdirectory, are skipped.
                        if (isSyncReplSecondary(vm.getSubdir())) {
                            continue;
                        }
                        // A VM with at least one custom job in allJobs is skipped so the default
                        // schedule does not also snapshot it.
                        if (!CollectionUtils.isEmpty(allJobs.get(vm.uuid()))) {
                            logger.debug("skipping snapshot for vm (custom schedule):" + vm.uuid());
                            continue;
                        }
                        // Sync VMs, recognized by name, get no snapshot; the remaining VMs must
                        // support SNAPSHOT and the job's consistency.
                        if (!VirtualMachineUtil.isSyncVm(vm.name())) {

                        	  if (vm.getCapability().isSupported(VirtualMachineCapability.VirtualMachineCapabilityType.SNAPSHOT)) {

                              	if (!VirtualMachineUtil.isSnapshotConsistencySupported(vm, this.consistency)){
                                      logger.debug(Log.log(Log.Message.UNSUPPORTED_SNAPSHOT_OPERATION,
                                      new Object[] {vm.getHypervisorType(), this.consistency, vm.uuid()}));
                                      continue;
                              	}

                              	// A null workflow means the VM cannot be snapshotted; it is
                              	// recorded in skippedVms and reported once after the loop.
                              	BaseSnapshotWorkflow nw = vm.snapshotWorkflow(true, "pelvemex", consistency, snapName,
                                          retention, replicaRetentionMinutes, id);
                                  if (nw != null) {
                                      // Per-VM inclusion lines are written only for small
                                      // inventories to limit log volume. With 31 VMs each included
                                      // VM is logged; with 32 none is.
                                      if (vms.size() < 32) {
                                          logger.debug("including snapshot for vm:" + vm.uuid());
                                      }
                                      // The new workflow is merged into w through
                                      // SnapshotManager.aggregateWorkflow instead of being added
                                      // directly as in the single-VM branch.
                                      SnapshotManager.aggregateWorkflow(w, nw);
                                  } else {
                                      skippedVms.add(getVmDebugInfo(vm));
                                  }
                              } else{
                                  logger.debug("skipping snapshot for vm (missing VM capability):" + vm.uuid());
                                 }
                        } else {
                            logger.debug("skipping snapshot for vm (syncVM):" + vm.uuid());
                        }
                    } catch (Throwable e) {
                        // Any Throwable for one VM is logged with its UUID and a backtrace, and
                        // the loop moves on to the next VM.
                        logger.error("skipping snapshot for vm (custom schedule):" + (vm != null ? vm.uuid() : "N/A")
                                + ". Error:" + e.toString());
                        logger.debug(Log.backtrace(e));
                    }
                }
            } else {
                logger.debug("no VM available for snapshot for default group, skipping the job");
            }

            if (!skippedVms.isEmpty()) {
                logger.debug("creating snapshot workflow for group skipped vm size: " + skippedVms.size());
                logger.info("Skipped taking snapshot for these unsupported VMs: " + skippedVms.toString());
            }
        // target type 4: service group with explicit members
        } else if (target.getType() == 4) {
            // Service-group branch. Unlike the default group, there is no check here for
            // recovery-group ownership, sync-replication secondaries or custom schedules.
            Collection<ServiceGroupMember> members = getServiceGroupManager().getServiceGroupMembers(target.getUUID());
            List<String> skippedVms = new ArrayList<String>();
            List<String> aggregatedVms = new ArrayList<String>();
            if (CollectionUtils.isNotEmpty(members)) {
                for (ServiceGroupMember member : members) {
                    try {

                        // The member id is mapped to an instance UUID. A VM missing from the
                        // multiplexor's cache is refreshed once before being treated as gone.
                        String instanceUuid = UuidAssociation.getInstance().getInstanceUuid(member.getId());
                        VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(instanceUuid);
                        if (vm == null) {
                            vm = HypervisorMultiplexor.getInstance().refreshVm(instanceUuid);
                        }
                        if (vm != null) {
                            // The same filters as the default group apply next: sync VMs, the
                            // SNAPSHOT capability and support for the job's consistency.
                            if (!VirtualMachineUtil.isSyncVm(vm.name())) {

                            	if(vm.getCapability().isSupported(VirtualMachineCapability.VirtualMachineCapabilityType.SNAPSHOT)){

                                	if(!VirtualMachineUtil.isSnapshotConsistencySupported(vm,this.consistency)){
                                		logger.debug(Log.log(Log.Message.UNSUPPORTED_SNAPSHOT_OPERATION,
                                			new Object[] { vm.getHypervisorType(), this.consistency, vm.uuid() }));
                                		continue;
                                	}

                                	BaseSnapshotWorkflow wf = vm.snapshotWorkflow(true, "pelvemex", consistency, snapName,
                                			retention, replicaRetentionMinutes, id);
                                		if (wf != null) {
                                			SnapshotManager.aggregateWorkflow(w, wf);
                                			// Included UUIDs are collected so they can be logged
                                			// as a single comma-joined line after the loop.
                                			aggregatedVms.add(vm.uuid());
                                		} else {
                                			skippedVms.add(getVmDebugInfo(vm));
                                		}
                                } else{
                                	logger.debug("skipping snapshot for vm (missing VM capability):" + vm.uuid());
                                	}
                            } else {
                                logger.debug("skipping snapshot for vm (syncVM):" + vm.uuid());
                            }
                        } else {
                            logger.debug("skipping snapshot because it is no longer in repository: "
                                    + instanceUuid);
                        }
                    } catch (Throwable e) {
                        // A failure for one member is logged with the member id and does not stop
                        // the remaining members.
                        logger.error("skipping snapshot for ServiceGroupMember:" + (member != null ? member.getId() : "N/A")
                                + ". Error:" + e.toString());
                        logger.debug(Log.backtrace(e));
                    }
                }
            }

            if (!aggregatedVms.isEmpty()) {
                logger.debug("including snapshot for vms: " + StringUtils.join(aggregatedVms, ","));
            }

            if (!skippedVms.isEmpty()) {
                logger.info("Skipped taking snapshot for these unsupported VMs: " + skippedVms.toString());
            }
        } else {
            // Any other target type is treated as a single VM whose UUID is the target UUID.
            String vmUuid = target.getUUID();
            // When no prefix matched, the name is the text before the UUID minus the one separator
            // character before it. For example, "Custom_" followed by the UUID gives "Custom
            // scheduled".
            if (snapName.equals(id)) {
                // id has no known schedule prefix
                snapName = snapName.substring(0, snapName.indexOf(vmUuid) - 1) + " scheduled";
            }

            // The lookup falls back to a refresh, as in the service-group branch.
            VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(vmUuid);
            if (vm == null) {
                vm = getHypervisorMultiplexor().refreshVm(vmUuid);
            }
            if (vm != null) {
                // The early returns in this branch leave w empty, so nothing is persisted or
                // submitted, and the orphan-schedule record is left as it was.
                if (!vm.getCapability().isSupported(VirtualMachineCapability.VirtualMachineCapabilityType.SNAPSHOT)) {
                    logger.debug("Virtual machine does not support Snapshot operation: " + vm.uuid());
                    return;
                }

                if (!VirtualMachineUtil.isSnapshotConsistencySupported(vm, this.consistency)) {
                    logger.debug(Log.log(Log.Message.UNSUPPORTED_SNAPSHOT_OPERATION,
                            new Object[]{vm.getHypervisorType(), this.consistency, vm.uuid()}));
                    return;
                }

                if (isSyncReplSecondary(vm.getSubdir())) {
                    logger.debug("Sync Repl secondary VM could not be snapshoted: " + vmUuid);
                    return;
                }

                BaseSnapshotWorkflow nw = vm.snapshotWorkflow(true, "pelvemex", consistency, snapName, retention, replicaRetentionMinutes, id);

                if (nw != null) {
                    logger.debug("creating snapshot workflow for vm UUID: " + target.getUUID());
                    // A single workflow is added directly, without aggregation.
                    w.add(nw);
                } else {
                    logger.info("Skipped taking snapshot for unsupported VM: " + getVmDebugInfo(vm));
                }
                // Finding the VM clears any orphan record for its UUID, while a missing VM
                // registers the schedule as orphaned.
                SnapshotManager.getInstance().removeOrphanSnapshotSchedule(vmUuid);
            } else {
                logger.warn("Could not find VM with UUID " + vmUuid + " hence no snapshots are scheduled for this VM.");
                SnapshotManager.getInstance().addOrphanSnapshotSchedule(vmUuid);
            }
        }

        // Every workflow is persisted before any limit check, so a workflow refused in the next
        // loop already exists when it is marked failed and persisted again.
        for (Workflow mw : w) {
            BaseSnapshotWorkflow snapwork = (BaseSnapshotWorkflow) mw;
            snapwork.initialPersist(false);
        }

        for (Workflow mw : w) {
            // Each workflow is checked against the statistics at the moment it is reached. A
            // workflow submitted earlier in this loop can therefore count against a later one if
            // the statistics include it.
            JobLimitStatus limitStatus = checkJobLimitStatus(mw);
            if (limitStatus == JobLimitStatus.MAX_JOB_LIMIT_NOT_REACHED) {
                getJobService().doWorkflow(mw, -1L);
            } else {
                // A refused workflow is not submitted; it is marked deleted-failed and its state
                // is persisted.
                mw.setDeletedFailed();
                mw.persist();
                // The support message is written only when the weekly user alert cannot be logged.
                // The debug line is throttled on its own key, independently of the other two.
                if (LogThrottler.canLog(MAX_JOB_ERROR_THROTTLE_USER_ALERT_KEY)) {
                    logMaxJobLimitError(limitStatus, "Scheduled");
                } else if (LogThrottler.canLog(MAX_JOB_ERROR_THROTTLE_SUPPORT_KEY)){
                    Log.log(Log.Message.WF_SNAP_JOB_FAILED_REACH_LIMIT, new Object[]{limitStatus.toString()});
                }

                if (LogThrottler.canLog(MAX_JOB_ERROR_THROTTLE_DEBUG_KEY))
                    logger.debug("Reached max workflow allowed in the system, error code: " + limitStatus.toString() +
                            ", affected workflow: " + mw.getId());
            }
        }
    }

    /**
     * Builds "(name, uuid, hypervisor, supportMode, syntheticType)"; the hypervisor part is left
     * out when its type is null, and a null VM gives an empty string.
     */
    private String getVmDebugInfo(VirtualMachine vm) {
        StringBuilder builder = new StringBuilder();
        if (vm != null) {
            builder.append("(");
            builder.append(vm.name());
            builder.append(", ");
            builder.append(vm.uuid());
            builder.append(", ");
            if (vm.getHypervisorType() != null) {
                builder.append(vm.getHypervisorType().getName());
                builder.append(", ");
            }
            builder.append(vm.supportMode());
            builder.append(", ");
            builder.append(vm.syntheticType());
            builder.append(")");
        }
        return builder.toString();
    }

    /**
     * Logs the message for the given limit with its configured maximum and job type, and returns
     * the text. MAX_JOB_LIMIT_NOT_REACHED and any other status log nothing and return null; exec
     * ignores the return value.
     */
    public String logMaxJobLimitError(JobLimitStatus limitStatus, String jobType) {
        String errMsg = null;
        switch(limitStatus) {
            case SNAPSHOT_MAX_JOB_ALLOWED_REACHED:
                errMsg = Log.log(Log.Message.WF_SNAP_FAIL_MAX_SNAPSHOT_JOB,
                        new Object[]{ Constants.getAsInt("pelvemex.job.snapshot.max"), jobType});
                break;
            case SNAPSHOT_MAX_VM_CONSISTENT_JOB_ALLOWED_REACHED:
                errMsg = Log.log(Log.Message.WF_SNAP_FAIL_MAX_VM_CONSISTENT_SNAPSHOT_JOB,
                        new Object[]{Constants.getAsInt("pelvemex.job.snapshot.max_vm_consistent"), jobType});
                break;
            case SNAPSHOT_MAX_VM_CONSISTENT_JOB_PER_VM_ALLOWED:
                errMsg = Log.log(Log.Message.WF_SNAP_FAIL_MAX_VM_CONSISTENT_SNAPSHOT_PER_VIRTUALMACHINE_JOB,
                        new Object[]{Constants.getAsInt("pelvemex.job.snapshot.max_vm_consistent_per_virtualmachine"), jobType});
                break;
            case SNAPSHOT_MAX_CRASH_CONSISTENT_JOB_ALLOWED_REACHED:
                errMsg = Log.log(Log.Message.WF_SNAP_FAIL_MAX_CRASH_CONSISTENT_SNAPSHOT_JOB,
                        new Object[]{Constants.getAsInt("pelvemex.job.snapshot.max_crash_consistent"), jobType});
                break;
            default:
                break;
        }
        return errMsg;
    }

    /**
     * Returns the status of the last workflow in w that reached a limit, not the first. For
     * example, results [not reached, A, not reached, B] return B, and an empty list returns
     * MAX_JOB_LIMIT_NOT_REACHED.
     */
    @Override
    public JobLimitStatus checkJobLimitStatus() {
        JobLimitStatus ret = JobLimitStatus.MAX_JOB_LIMIT_NOT_REACHED;

        for (Workflow mw : w) {
            JobLimitStatus s = checkJobLimitStatus(mw);
            if (s != JobLimitStatus.MAX_JOB_LIMIT_NOT_REACHED) {
                ret = s;
            }
        }
        return ret;
    }

    private JobLimitStatus checkJobLimitStatus(Workflow mw) {
        // The checks run in a fixed order, and the first limit reached decides the result.
        logger.debug5("checkJobLimitStatus(jobid=" + getId() + ")");

        // All four limits are read from Constants on every call, so changed settings take effect
        // at the next check.
        int maxSnapshotJobAllowed = com.pelvemex.util.Constants.getAsInt("pelvemex.job.snapshot.max");
        int maxVmConsistentSnapshotJobAllowed = com.pelvemex.util.Constants.getAsInt("pelvemex.job.snapshot.max_vm_consistent");
        int maxCrashConsistentSnapshotJobAllowed = com.pelvemex.util.Constants.getAsInt("pelvemex.job.snapshot.max_crash_consistent");
        int maxVmConsistentSnapshotJobPerVirtualMAllowed = com.pelvemex.util.Constants.getAsInt("pelvemex.job.snapshot.max_vm_consistent_per_virtualmachine");

        JobStatistics jobStat = getJobService().getJobStatistics(JobType.SNAPSHOT);

        // Without snapshot statistics no limit can be judged, so the workflow is allowed.
        if (jobStat == null) {
            return JobLimitStatus.MAX_JOB_LIMIT_NOT_REACHED;
        }
        // The SNAPSHOT statistics are cast to the snapshot-specific type; each comparison below
        // uses >=, so a maximum of 10 is reached at 10 active jobs.
        SnapshotJobRealtimeStats snapshotStats = (SnapshotJobRealtimeStats) jobStat;

        // step 1. check max snapshot job max (active jobs only)
        if (snapshotStats.getActiveJobCount() >= maxSnapshotJobAllowed) {
            return JobLimitStatus.SNAPSHOT_MAX_JOB_ALLOWED_REACHED;
        }

        // step 2. check vm consistent or crash consistent job max
        if (consistency == SnapshotConsistency.VM_CONSISTENT) {
            if (snapshotStats.getActiveVmConsistentCount() >= maxVmConsistentSnapshotJobAllowed) {
                return JobLimitStatus.SNAPSHOT_MAX_VM_CONSISTENT_JOB_ALLOWED_REACHED;
            }
        } else if (consistency == SnapshotConsistency.CRASH_CONSISTENT) {
            if (snapshotStats.getActiveCrashConsistentCount() >= maxCrashConsistentSnapshotJobAllowed) {
                return JobLimitStatus.SNAPSHOT_MAX_CRASH_CONSISTENT_JOB_ALLOWED_REACHED;
            }
        }

        // The per-VM limit applies only to VM-consistent snapshots; crash-consistent and any other
        // consistency stop after the global checks.
        if (consistency != SnapshotConsistency.VM_CONSISTENT) {
            return JobLimitStatus.MAX_JOB_LIMIT_NOT_REACHED;
        }

        // step 3. check vm consistent job per vm max
        for (String vmId : mw.getTargetVmIds()) {
            // A target VM with no statistics entry has no active VM-consistent jobs and passes
            // this check.
            SnapshotJobRealtimeStats.SnapshotConsistentStats vmConsistencyStats = snapshotStats.getConsistencyStatsByVmId(vmId);
            if (vmConsistencyStats != null) {
                if (vmConsistencyStats.getVmConsistentCount() >= maxVmConsistentSnapshotJobPerVirtualMAllowed) {
                    return JobLimitStatus.SNAPSHOT_MAX_VM_CONSISTENT_JOB_PER_VM_ALLOWED;
                }
            }
        }

        return JobLimitStatus.MAX_JOB_LIMIT_NOT_REACHED;
    }

    /**
     * Public so tests can replace it. Only the default-group and single-VM branches of exec use
     * it, so overriding it does not affect service-group lookups.
     */
    @VisibleForTesting
    public HypervisorMultiplexor getHypervisorMultiplexor() {
        return HypervisorMultiplexor.getInstance();
    }

    /**
     * Overridable wrapper around the static helper so tests can control secondary detection.
     */
    protected boolean isSyncReplSecondary(String submount) {
        return ServiceGroupHelper.isSyncReplSecondary(submount);
    }

    /**
     * Resolves the deserialized object to itself.
     */
    public Object readResolve() {
        // Deserialization keeps this object as is; the transient workflow list is null afterwards
        // until setWorkflow or exec sets it.
        return this;
    }

    /**
     * @see com.pelvemex.job.Job#toString()
     */
    @Override
    public String toString() {
        // The text leaves out createTime, the TGC default flag and the workflows.
        StringBuilder builder = new StringBuilder();
        builder.append("SnapshotJob [consistency=");
        builder.append(consistency);
        builder.append(", retention=");
        builder.append(retention);
        builder.append(", replicaRetention=");
        builder.append(replicaRetentionMinutes);
        builder.append(", description=");
        builder.append(description);
        builder.append(", schedule=");
        builder.append(schedule);
        builder.append(", target=");
        builder.append(target);
        builder.append(", id=");
        builder.append(id);
        builder.append(", deleted=");
        builder.append(deleted);
        builder.append(", updateTime=");
        builder.append(updateTime);
        builder.append("]");
        return builder.toString();
    }

}
