/*
 * Keeps failover groups in step with this filesystem's VMs and replication configs, and carries
 * out the failover-state transitions that recovery operations request. An inner TimerTask
 * reconciles group membership on a schedule, on VM events and on synchronous calls. Each pass
 * fetches the incoming and outgoing repl configs, creates or refreshes secondary groups, drops
 * vanished members, adds matching live VMs to primary groups and pushes changed VMs to the
 * warehouse. The public operations refresh hypervisor and replication state, take
 * ServiceGroupManager.lock, check the group's DRFailoverState through
 * fetchAndValidateFailoverGroup, then change the state and persist it with updateFailoverGroup.
 * Sync once snapshots every member and tracks progress in ReplGroupStats whose id is the oldest
 * snapshot creation time. Flags set by onServerStart, onServerStop and the first reconciler pass
 * decide when events and REST calls are served.
 */
package com.pelvemex.recovery;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v310.ApiSessionContext;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceIp;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.db.DeletedVmRecord;
import com.pelvemex.db.transactions.GetDeletedVms;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.event.SnapshotEventInfo;
import com.pelvemex.ha.HaManager;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.DRFailoverState;
import com.pelvemex.ipc.generated.ReplBasicStats;
import com.pelvemex.ipc.generated.ReplErrorCode;
import com.pelvemex.ipc.generated.ReplGetGlobalConfigInfo;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotCreationInfo;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.ipc.generated.SnapshotFormatInfo;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.ipc.generated.SuperBlockSvc;
import com.pelvemex.job.JobTarget;
import com.pelvemex.job.recovery.FailoverWorkflow;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.platform.dataTransfer.RemoteCopyJobReplStats;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.SnapshotCreateRequest;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.recovery.model.sra.ReplicationSettings;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.repl.ReplicationType;
import com.pelvemex.repl.common.CommonReplErrorCode;
import com.pelvemex.repl.common.CommonReplGetStateInfo;
import com.pelvemex.rposnapshot.RPOSnapshotManagerImpl;
import com.pelvemex.rposnapshot.model.RPOSnapshot;
import com.pelvemex.rposnapshot.model.RPOSnapshotException;
import com.pelvemex.rposnapshot.model.RPOSnapshotManager;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupCreatorType;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.ServiceGroupMember;
import com.pelvemex.svg.persist.ReplGroupStats;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.Log.Message;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VirtualMachineType;
import com.pelvemex.vm.v310.Adapter;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.warehouse.WarehouseManagerService;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;

/**
 * Singleton recovery manager service that orchestrates recovery operations
 * for failover groups.
 */
public class RecoveryManagerImpl extends RecoveryBase implements EventSubscriber, ManagementService, RecoveryManager {

    /**
     * Monitor for starting and stopping the service and its reconciler timer. onServerStart,
     * onServerStop, restartFailoverMemberTaskTimer and cancelFailoverMemberTaskTimer all
     * synchronize on it. The nested synchronized blocks re-enter it on the same thread, which Java
     * monitors allow.
     */
    protected final Object cacheLock = new Object();
    /**
     * Its value is the same literal that prepareFailover passes to debugPoint just before it
     * snapshots the group members, so a delay or crash configured under this name hits that step.
     */
    public static final String SRM_PREPARE_FAILOVER_DELAY_POINT = "prepareFailover:takeSnapshot";

    // Display names of the snapshots taken for failover groups
    protected static enum FailoverSnapshotName {
        /**
         * Used by snapshotGroupVMs for live VMs when the retention is not positive, which is the
         * prepare-failover path.
         */
        MANUAL("Manual"),
        /**
         * Used by snapshotGroupVMs when a positive retention marks the call as a sync once
         * operation.
         */
        SYNC_ONCE("Sync-generated snapshot"),
        /**
         * Name of the initial crash-consistent snapshot taken after a live VM joins a primary
         * group or after the group's repl configs are rebuilt on a new link.
         */
        CONFIGURE_FAILOVER_INIT("Failover group initialization");

        /**
         * Read directly by the enclosing class when it builds SnapshotCreateRequests, because a
         * nested enum's private field is visible to its outer class.
         */
        private String displayName = "";

        private FailoverSnapshotName(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * Throttle key registered once at class load in the static block below, with an hourly
     * interval.
     */
    private static final String THROTTLED_RECOVERY_MGR_ERROR_KEY = "throttledRecoveryMgrErrorKey";
    static {
        LogThrottler.register(THROTTLED_RECOVERY_MGR_ERROR_KEY, LogInterval.HOUR);
    }
    /**
     * Lazily created singleton. getInstance is the only path that assigns it.
     */
    private static RecoveryManager instance = null;

    /**
     * Synchronizes on the RecoveryManager class object, so concurrent first callers build only one
     * RecoveryManagerImpl. The return statement reads the field after that thread has left its own
     * synchronized block, so it sees the published instance.
     */
    public static RecoveryManager getInstance() {
        synchronized(RecoveryManager.class) {
            if (instance == null) {
                instance = new RecoveryManagerImpl();
            }
        }
        return instance;
    }

    /**
     * init subscribes this object to the event service, so events can be delivered before the
     * constructor returns. Instance fields are already set by then, because Java runs field
     * initializers before the constructor body.
     */
    protected RecoveryManagerImpl() {
        super();
        init();
    }

    // Cached peer filesystem UUIDs
    protected Set<String> peerFilesystemUuids = new HashSet<String>();
    /**
     * Guards reads and replacements of peerFilesystemUuids. The reconciler swaps in a whole new
     * set through setPeerFilesystemUuid, and getPeerFilesystemIds copies the current set while
     * holding this lock.
     */
    protected final Object peerFilesystemUuidsCacheLock = new Object();

    //Boolean to check if this service is ready to process requests
    protected AtomicBoolean recoveryMgrReady = new AtomicBoolean();

    // Boolean to check if the member reconciler has been executed
    protected AtomicBoolean initializedMemberReconciler = new AtomicBoolean();

    /**
     * Static, so it is shared by every task instance. It is set true while a reconciler pass runs,
     * and it is cleared in the pass's finally block and on its empty-group early exit. Event
     * handlers and updateVmMembership skip their own run while it is set, and
     * restartFailoverMemberTaskTimer will not replace the timer during a pass.
     */
    protected static AtomicBoolean failoverGroupTimerRunning = new AtomicBoolean();

    /**
     * Thread name given to the daemon Timer that runs the reconciler.
     */
    public final String failoverGroupMemberTimerName = "failovergroup-membership-task-runner";
    /**
     * Static Timer replaced by restartFailoverMemberTaskTimer and cancelled and nulled by
     * cancelFailoverMemberTaskTimer, both under cacheLock.
     */
    protected static Timer failoverGroupMemberTimer = null;

    /**
     * Static, so every instance shares the client that getSuperblockService fetches the first time
     * it is needed.
     */
    protected static SuperBlockSvc.Iface superblockService = null;
    /**
     * Local filesystem UUID, read again on each reconciler pass. If a later read fails, the
     * previous value is kept; it stays null until a read succeeds. Synthetic groups and source
     * groups take their local filesystem UUID from it.
     */
    protected String filesystemId = null;

    /**
     * The currently scheduled reconciler task. Event handlers and synchronous callers call
     * reconcileFailoverGroupMembers on it directly. It is null until
     * restartFailoverMemberTaskTimer first runs, which is why those callers first check
     * recoveryMgrReady or isReady().
     */
    protected FailoverGroupMemberTaskTimer failoverGroupMemberTimerInstance;
    /**
     * Reconciler period in milliseconds. The default is 1 * 60 * 1000 = 60000 ms.
     * restartFailoverMemberTaskTimer reads the tunable again, so a changed value takes effect when
     * the timer is restarted.
     */
    protected static long FAILOVER_GROUP_MEMBER_TASK_TIMER_INTERVAL_MS = Constants.getAsLong("dr.failover.member.reconciler.timer.interval", 1 * 60 * 1000);

    /**
     * 60 * 24 = 1440 minutes. It is the retention of sync once snapshots and the fallback when a
     * group has no usable replica retention.
     */
    protected static final int DEFAULT_SYNC_ONCE_SNAPSHOT_RETENTION_MIN = Constants.getAsInt("dr.sync.once.default.snapshot.retention.time.in.min",
            60 * 24); // 24 hrs
    /**
     * Read once at class load. The default is false.
     */
    protected static boolean REFRESH_ALL_MANAGED_HYPERVISORS = Constants.getAsBoolean("dr.refresh.all.managed.hypervisors", false);
    /**
     * Minutes after a syncOnce during which removeMissingFailoverPrimaryVmsFromGroups leaves that
     * group's members alone. The default is 30, which becomes 30 * 60 * 1000 = 1,800,000 ms there.
     */
    protected static int SYNC_ONCE_GROUP_MEMBERSHIP_REMOVAL_SUSPENDED_MIN = Constants.getAsInt("dr.sync.once.group.membership.removal.suspended.wait.in.min", 30);

    /**
     * Lazy fetch without a lock. Concurrent first callers may each ask ServiceFactory for a
     * client, and the later assignment is the one kept.
     */
    protected SuperBlockSvc.Iface getSuperblockService() {
        if (superblockService == null) {
            superblockService = ServiceFactory.getSuperblockService();
        }
        return superblockService;
    }

    /**
     * @return WarehouseManagerService singleton.
     */
    public WarehouseManagerService getWarehouseManagerService() {
        // Looked up on every call rather than cached in a field.
        return WarehouseManagerService.getInstance();
    }
    /**
     * Logs the specified operation event message with the operation id taken from the
     * API session context of an SRA request; otherwise no operation id is used.
     *
     * @param m the message
     * @param args the arguments
     * @return the log entry
     */
    @Override
    public String logOperationMessage(Message m, Object ... args) {

        //Use the ApiSessionContext to set the operationId
        UUID operationId = null;
        // The thread-bound API session context, if any, supplies the operation id. That happens
        // only when isSraRequest() is true; otherwise null is passed and the entry has no
        // operation id.
        ApiSessionContext ctx = ApiSessionContext.getApiSessionContext();
        if (ctx != null && ctx.isSraRequest()) {
            operationId = ctx.getOperationId();
        }
        // Returns the formatted log text, which takeSnapshot and
        // reconfigureReplConfigsForGroupMembers reuse as exception messages.
        return Log.log(operationId, m, args);
    }

    /**
     * Logs the specified message.
     *
     * @param msg the message to log
     */
    @Override
    public void logDebugMessage(String msg) {
        // Delegates to the static variant so that code without an instance can log with the same
        // prefix.
        logRecoveryDebugMessage(msg);
    }

    /**
     * Logs the specified message at debug level with a recovery prefix.
     *
     * @param msg the message to log
     */
    public static void logRecoveryDebugMessage(String msg) {
        // A null message is dropped silently; every other message gets the prefix and goes to
        // debug level.
        if (msg == null) {
            return;
        }
        msg = "RECOVERY-OP: " + msg;
        logger.debug(msg);
    }

    protected void debugPoint(String crashOrDelayPointName) {
        // Delegates to the crash point manager from the base class. Call sites name their points
        // "method:step" so tests can stop or delay at that step.
        getCrashpointManager().debugPoint(crashOrDelayPointName);
    }

    /**
     * Result of fetchAndValidateFailoverGroup. Since that method throws when the group is missing,
     * a returned wrapper always has a non-null group. inExpectedState is true only when the group
     * already sits in the requested target state.
     */
    protected class FailoverGroupFetchValidationWrapper {
        public FailoverGroup group = null;
        public boolean inExpectedState = false;

        /**
         * Callers treat true as "already done" and return without doing any work.
         */
        public boolean isValidGroupInExpectedState() {
            return ((group != null) && (inExpectedState == true));
        }
    }

    /**
     * jobId is set when a failover workflow is started or an existing one is found. jobCompleted
     * is true, with jobId left null, when the group was already in the target state.
     */
    public class FailoverWorkflowResultWrapper {
        public String jobId = null;
        public boolean jobCompleted = false;
    }

    /**
     * Checks, in order: the group exists; it is already in okState (reported as done); otherwise
     * it is in validBaseState when one is given. Then, if asked, the group must have members.
     * Example: testFailoverStart passes InTestFailover and NormalSecondary, so a FailoverPrimary
     * group throws "must be in FailoverNormalSecondary". syncOnce passes null for both states, so
     * only existence is checked.
     */
    protected FailoverGroupFetchValidationWrapper fetchAndValidateFailoverGroup(String groupId, DRFailoverState okState, DRFailoverState validBaseState, boolean validateNonEmptyMembers,
            String operationDescription) throws RecoveryException {
        FailoverGroupFetchValidationWrapper failoverOpValidation = new FailoverGroupFetchValidationWrapper();
        // getServiceGroup may return null for an unknown id, and the check below turns that into
        // an error.
        FailoverGroup group = (FailoverGroup) getServiceGroupManager().getServiceGroup(groupId);
        failoverOpValidation.group = group;
        String errorMessage = null;
        if (group == null) {
            errorMessage = "Unable to find service group " + groupId + " for " + operationDescription + ".";
        } else {
            // if the group to configure is in the state that we want to get into, we're done
            if ((okState != null) && (group.getState() == okState)) {
                // Already in the target state, so the base-state check in the else-branch is
                // skipped.
                logger.warn("Group " + group.getId() + " is already in target state " + okState.name() + " no further action needed.");
                failoverOpValidation.inExpectedState = true;
            }
            // if we're given the base state to validate for, then validate
            else if ((validBaseState != null) && (group.getState() != validBaseState)) {
                // Only reached when the group is not already in okState.
                errorMessage = "Service group " + groupId + " must be in " + validBaseState.name() + " before completing the " + operationDescription + " operation.";
            }
            // This runs even when the group is already in okState, so an empty group in its target
            // state still fails when members are required.
            if (validateNonEmptyMembers) {
                Collection<ServiceGroupMember> members = group.getAllMembers();
                if (CollectionUtils.isEmpty(members)) {
                    errorMessage = "Unable to find any service group members for service group " + groupId + " for " + operationDescription + ".";
                }
            }
        }
        // Every failure is logged at debug level and raised as RecoveryException with the same
        // text.
        if (errorMessage != null) {
            logDebugMessage(errorMessage);
            throw new RecoveryException(errorMessage);
        }
        return failoverOpValidation;
    }

    protected void init() {
        // Subscribe to HA, VM cache/delete and snapshot delete events
        EventSelector filter = new EventSelector();
        // Only these five event types reach accept.
        filter.select(EventType.HA_BECOME_PRIMARY);
        filter.select(EventType.VM_CACHE_REFRESHED_GOT_CHANGE);
        filter.select(EventType.VM_DELETED);
        filter.select(EventType.VM_CACHE_READY);
        filter.select(EventType.SNAPSHOT_DELETED);
        // No handback object is supplied, so accept ignores its handback argument.
        EventService.getInstance().subscribe(this, filter, null);
    }

    @Override
    public void accept(Event event, Object handback) {
        // Dispatches on the event type. Each branch catches its own exceptions so that an error
        // never escapes into the event service.
        EventType type = event.getType();
        switch (type) {
            // Becoming the HA primary starts the service. No isSecondary check applies here,
            // unlike the VM and snapshot branches.
            case HA_BECOME_PRIMARY:
                try {
                    Log.log(Message.SERVICE_STARTING, "Got " + type.name() + " event, running RecoveryManagerService");
                    logDebugMessage("Got " + type.name() + " event, performing onServerStart for RecoveryManagerService");
                    // Start server operations.
                    onServerStart();
                } catch (Exception e) {
                    Log.log(Message.SERVICE_START_FAILED, "RecoveryManagerService", "Failed to perform startUp on recovery manager: " + Log.backtrace(e));
                }
                break;
            // The three VM cache and delete events share one handling path through fall-through.
            case VM_CACHE_REFRESHED_GOT_CHANGE:
            case VM_DELETED:
            case VM_CACHE_READY:
                // recovery service is run once on the primary
                if (HaManager.isSecondary()) {
                    // Only the primary node reconciles. A secondary returns without logging.
                    return;
                }
                Log.log(Message.SERVICE_STARTING, "Got " + type.name() + " event, running RecoveryManagerService");
                try {
                    // Before onServerStart the task instance may still be null, so this readiness
                    // check also keeps the direct call below from running on it.
                    if (recoveryMgrReady.get()) {
                        // run the reconciler ad hoc unless the timer task is already running it
                        if (!failoverGroupTimerRunning.get()) {
                            // The flag check above and this call are not atomic, but
                            // reconcileFailoverGroupMembers is synchronized on the task. A racing
                            // caller therefore waits for the running pass instead of overlapping
                            // it.
                            logDebugMessage("Running ad-hoc recovery manager reconciler for VM EVENT '" + type.name() + "'.");
                            failoverGroupMemberTimerInstance.reconcileFailoverGroupMembers();
                        }
                    }
                } catch (Exception e) {
                    Log.log(Message.SERVICE_START_FAILED, "RecoveryManagerService", "Failed to perform startUp on recovery manager: " + Log.backtrace(e));
                }
                break;
            case SNAPSHOT_DELETED:
                // recovery service is run once on the primary
                if (HaManager.isSecondary()) {
                    return;
                }
                try {
                    if (recoveryMgrReady.get()) {
                        // The event payload is cast to SnapshotEventInfo. Its deleted snapshot ids
                        // are dropped from the groups' lastReplicatedSnapshotIdsMap so deletion
                        // protection does not outlive the snapshots.
                        updateLastReplicatedSnapshotIdsMapForGroups(((SnapshotEventInfo) event.getUserData()).getSnapshotIds());
                    }
                } catch (Exception e) {
                    logDebugMessage("Failed to process SNAPSHOT_DELETED event:" + Log.backtrace(e));
                }
                break;
            default:
                // Ignore the rest
                break;
        }
    }

    @Override
    public void onServerStart() throws Exception {
        // The timer is started before recoveryMgrReady is set. Its first run has delay 0 on the
        // timer thread, so that pass may start while isReady() still returns false.
        synchronized (cacheLock) {
            Log.log(Message.SERVICE_STARTING, "RecoveryManagerService");
            restartFailoverMemberTaskTimer();
            // From here on, VM and snapshot events and synchronous membership updates are served.
            recoveryMgrReady.set(true);
            Log.log(Message.SERVICE_STARTED, "RecoveryManagerService");
        }
    }

    @Override
    public void onServerStop() throws Exception {
        synchronized (cacheLock) {
            // Cleared first so event handlers stop calling the reconciler before the timer is
            // cancelled.
            recoveryMgrReady.set(false);
            // Reset so that the first pass after the next start runs executeIncompleteSyncJobs
            // again.
            initializedMemberReconciler.set(false);
            cancelFailoverMemberTaskTimer();
            logDebugMessage("publishing RECOVERY_MANAGER_STOPPED event");
            // Published at low priority to let other components react to the stop.
            Event event = new Event(EventType.RECOVERY_MANAGER_STOPPED, null, EventPriority.LOW);
            EventService.getInstance().publish(event);
            Log.log(Message.SERVICE_STOPPED, "RecoveryManagerService");
        }
    }

    @Override
    public boolean isReady() {
        // True between onServerStart and onServerStop.
        return recoveryMgrReady.get();
    }

    @Override
    public boolean isReadyForRestCall() {
        // True only after the first reconciler pass since start has finished, so REST calls wait
        // for group membership to be reconciled once.
        return initializedMemberReconciler.get();
    }

    /**
     * Resumes interrupted sync once and prepare-failover work after a start. It is called from the
     * reconciler's finally block while that thread still holds ServiceGroupManager.lock. A
     * ReplGroupStats entry of a FailoverPrimary group is unfinished when its snapshotted list is
     * empty or lacks some current member. Entries targeting FailoverPrimaryPreparingToFailOver
     * resume through prepareFailover; all others resume through executeSnapshotForGroupVMs.
     * Example: members A and B; stats s1 lists only A and targets FailoverPrimary, so s1 is
     * re-run; stats s2 lists nothing and targets PreparingToFailOver, so the group is prepared
     * again.
     */
    private synchronized void executeIncompleteSyncJobs() {
        // Check if there are any incomplete sync-once jobs and if
        // so restart them
        logDebugMessage("checking to see if there are any incomplete sync once jobs");
        // Without failover groups there are no stats to resume.
        Collection<FailoverGroup> serviceGroups = getServiceGroupManager().getFailoverGroups();
        if (CollectionUtils.isEmpty(serviceGroups)) {
            logDebugMessage("no service groups to check unfinished sync once jobs");
            return;
        }
        // iterate over all service groups that have non-empty member lists and are in the FailoverPrimary state
        Map<String, FailoverGroup> statsIdsToSyncOnceMap = new HashMap<String, FailoverGroup>();
        // A set, so prepareFailover runs at most once per group even when several stats entries
        // point to it. The statsId-keyed map above likewise resumes each stats entry once.
        Set<String> groupIdsToPrepareFailover = new HashSet<String>();

        for (FailoverGroup fog : serviceGroups) {
            Collection<ServiceGroupMember> members = fog.getAllMembers();
            if (CollectionUtils.isNotEmpty(members)) {
                if (fog.getState() == DRFailoverState.FailoverPrimary) {
                    // check for replication status on members of the service group
                    // If there is no replication status, then there are no snapshot ids
                    // to check for.
                    List<ReplGroupStats> replGroupStatsList = getServiceGroupManager().getReplGroupStatsByGroup(fog.getId());
                    // A group without stats has no interrupted sync once.
                    if (CollectionUtils.isEmpty(replGroupStatsList)) {
                        continue;
                    }
                    // There could be multiple async repl statsIds
                    // so iterate over all async repl stats id and if
                    // any of the statsIds does not have snapshot ids
                    // for all VMs, then it means it has unfinished process. So make a
                    // note of it to re-run the snapshot at the end of
                    // the processing
                    for (ReplGroupStats replGroupStats : replGroupStatsList) {
                        List<String> snapshottedPelvemexUuids = replGroupStats.getSnapshottedPelvemexUuids();
                        // Nothing in this stats entry was snapshotted yet, so it is unfinished
                        // whatever the members are.
                        if (CollectionUtils.isEmpty(snapshottedPelvemexUuids)) {
                            // stats still targeting FailoverPrimaryPreparingToFailOver are resumed through prepare failover
                            if (replGroupStats.getTargetState() == DRFailoverState.FailoverPrimaryPreparingToFailOver) {
                                groupIdsToPrepareFailover.add(fog.getId());
                            } else {
                                statsIdsToSyncOnceMap.put(replGroupStats.getStatsId(), fog);
                            }
                        } else {
                            // The first member missing from the snapshotted list decides the case;
                            // the break keeps the same stats entry from being queued again for
                            // each further missing member.
                            for (ServiceGroupMember member : members) {
                                if (!(snapshottedPelvemexUuids.contains(member.getId()))) {
                                    // stats still targeting FailoverPrimaryPreparingToFailOver are resumed through prepare failover
                                    if (replGroupStats.getTargetState() == DRFailoverState.FailoverPrimaryPreparingToFailOver) {
                                        groupIdsToPrepareFailover.add(fog.getId());
                                    } else {
                                        statsIdsToSyncOnceMap.put(replGroupStats.getStatsId(), fog);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        Map<String, List<String>> failedSyncOnceJobsToRestart = new HashMap<String, List<String>>();
        Set<String> statsIdsToSyncOnce = statsIdsToSyncOnceMap.keySet();
        if (CollectionUtils.isNotEmpty(statsIdsToSyncOnce)) {
            logDebugMessage("found " + statsIdsToSyncOnce.size() + " sync once jobs still in progress");
            for (String statsId : statsIdsToSyncOnce) {
                FailoverGroup group = statsIdsToSyncOnceMap.get(statsId);
                try {
                    // Passing the existing statsId makes snapshotGroupVMs reload that stats entry
                    // and skip members it already lists.
                    executeSnapshotForGroupVMs(group, statsId);
                } catch (RecoveryException e) {
                    // Failures are grouped by group id so they can be reported in one log entry.
                    List<String> statsIds = failedSyncOnceJobsToRestart.get(group.getId());
                    if (statsIds == null) {
                        statsIds = new ArrayList<String>();
                    }
                    statsIds.add(statsId);
                    failedSyncOnceJobsToRestart.put(group.getId(), statsIds);
                }
            }
        }

        if (failedSyncOnceJobsToRestart.size() > 0) {
            List<String> logItems = new ArrayList<String>();
            for (String key : failedSyncOnceJobsToRestart.keySet()) {
                List<String> statsIds = failedSyncOnceJobsToRestart.get(key);
                // One entry per group, for example "{g1}:{[s1,s2]}" when two stats ids of group g1
                // failed to restart.
                String logItem = "{" + key + "}:{[" + StringUtils.join(statsIds, ",") + "]}";
                logItems.add(logItem);
            }
            Log.log(Message.SRA_SYNC_ONCE_RESTART_FAIL_EVENT, StringUtils.join(logItems, ","));
        }

        if (CollectionUtils.isNotEmpty(groupIdsToPrepareFailover)) {
            for (String groupId : groupIdsToPrepareFailover) {
                try {
                    // Each group is prepared separately; a failure is logged and the loop moves on
                    // to the next group.
                    prepareFailover(groupId);
                } catch (RecoveryException e) {
                    Log.log(Message.SRA_PREPARE_FAILOVER_FAILED_EVENT, groupId, e.toString());
                }
            }
        }
    }

    /**
     * Builds a fresh Timer and task unless a pass is running. A java.util.TimerTask can be
     * scheduled only once, so a new task instance is needed each time. The old timer is cancelled
     * first so two timers never run side by side.
     */
    private void restartFailoverMemberTaskTimer() {
        synchronized (cacheLock) {
            if (!failoverGroupTimerRunning.get()) { //Timer not running
                cancelFailoverMemberTaskTimer();

                // Daemon thread, so the timer does not keep the JVM alive.
                failoverGroupMemberTimer = new Timer(failoverGroupMemberTimerName, true);
                // The interval tunable is read again so a changed value applies from this restart
                // on.
                FAILOVER_GROUP_MEMBER_TASK_TIMER_INTERVAL_MS = Constants.getAsLong("dr.failover.member.reconciler.timer.interval", 1 * 60 * 1000);
                failoverGroupMemberTimerInstance = new FailoverGroupMemberTaskTimer();
                // Delay 0 runs a pass at once. Timer.schedule with a period uses fixed-delay
                // timing, and a Timer has one thread, so scheduled passes never overlap each
                // other.
                failoverGroupMemberTimer.schedule(failoverGroupMemberTimerInstance, 0, FAILOVER_GROUP_MEMBER_TASK_TIMER_INTERVAL_MS);
            }
        }
    }

    /**
     * Timer.cancel stops future runs but lets a pass in progress finish. Nulling the field lets
     * restart build a new timer.
     */
    private void cancelFailoverMemberTaskTimer() {
        synchronized (cacheLock) {
            if (failoverGroupMemberTimer != null) {
                Log.log(Message.RECOVERY_GROUP_UPDATE_TASK_TIMER_CANCELLED, failoverGroupMemberTimer.toString());
                failoverGroupMemberTimer.cancel();
                failoverGroupMemberTimer = null;
            }
        }
    }

    /**
     * Does not wait for the pass: it restarts the timer, whose immediate first run does the work
     * on the timer thread.
     */
    @Override
    public void updateVmMembershipAsynchronously() {
        updateVmMembership(true);
    }

    /**
     * Runs the pass on the calling thread when the service is ready; otherwise nothing happens.
     */
    @Override
    public void updateVmMembershipSynchronously() {
        updateVmMembership(false);
    }

    /**
     * The asynchronous path does not check readiness, so calling it before onServerStart starts
     * the timer anyway. Restarting also resets the schedule, and the next periodic run counts from
     * this immediate pass.
     */
    private void updateVmMembership(boolean runAsynchronously) {
        // recovery operations/service runs once on the primary
        if (HaManager.isSecondary()) {
            return;
        }
        logDebugMessage("Updating failover group membership.");
        if (runAsynchronously) {
            // execute the membership fetch asynchronously by adding to the scheduled timer group runner, if it has not
            // been submitted already
            if (!failoverGroupTimerRunning.get()) {
                // Only when no pass is running; a running pass keeps its timer, so this call then
                // does nothing.
                restartFailoverMemberTaskTimer();
            }
        } else {
            // execute the membership fetch synchronously by invoking the timer group runner handler method directly
            if (recoveryMgrReady.get()) {
                // Skipped before onServerStart, when the task instance may not exist yet.
                failoverGroupMemberTimerInstance.reconcileFailoverGroupMembers();
            }
        }
    }

    /**
     * Stores the caller's set object as the new cache under the lock; readers copy it under the
     * same lock.
     */
    protected void setPeerFilesystemUuid(Set<String> list) {
        synchronized(peerFilesystemUuidsCacheLock) {
            peerFilesystemUuids = list;
        }
    }

    @Override
    public List<String> getPeerFilesystemIds() {
        // The synchronous pass rebuilds the peer filesystem UUIDs. The per-group refresh below
        // passes refreshRepl false, so it does not reconcile again, and the ids returned are those
        // from this pass.
        updateVmMembershipSynchronously();
        // With no groups the refresh is skipped and the cached ids are returned as they are.
        Collection<FailoverGroup> serviceGroups = getServiceGroupManager().getFailoverGroups();
        if (CollectionUtils.isNotEmpty(serviceGroups)) {
            PhaseTimer phaseTimer = new PhaseTimer(logger, "getPeerFilesystemIds phase timer");
            phaseTimer.nextPhase("getPeerFilesystemIds refreshRecoveryEnvironment (skip repl refresh) phase");
            try {
                logDebugMessage("getPeerFilesystemIds beginning refreshing VM membership for " + serviceGroups.size() + " service group(s).");
                for (FailoverGroup group : serviceGroups) {
                    // For a getPeerFilesystemIds call, we save time by skipping the replication refresh
                    // and the refresh of all hypervisors
                    refreshRecoveryEnvironment(group.getId(), "getPeerFilesystemIds", false, false);
                }
                logDebugMessage("getPeerFilesystemIds done refreshing VM membership for " + serviceGroups.size() + " service group(s).");
            } finally {
                phaseTimer.done(true);
            }

        }
        // Returns a copy so callers cannot change the cached set.
        synchronized(peerFilesystemUuidsCacheLock) {
            return new ArrayList<String>(peerFilesystemUuids);
        }
    }

    @Override
    public Collection<FailoverGroup> discoverDevices(){

        // Membership is reconciled before the groups are read, so the refresh below works on
        // current members.
        updateVmMembershipSynchronously();
        Collection<FailoverGroup> serviceGroups = getServiceGroupManager().getFailoverGroups();

        if (CollectionUtils.isNotEmpty(serviceGroups)){
            PhaseTimer phaseTimer = new PhaseTimer(logger, "discoverDevices phase timer");
            phaseTimer.nextPhase("discoverDevices refreshRecoveryEnvironment (skip repl refresh) phase");
            try {
                logDebugMessage("discoverDevices refreshing VM membership for " + serviceGroups.size() + " service group(s).");
                for (FailoverGroup group : serviceGroups) {
                    // Per-group refresh without the replication refresh. An empty group still
                    // triggers a full hypervisor refresh inside refreshRecoveryEnvironment.
                    refreshRecoveryEnvironment(group.getId(), "discoverDevices", false, false);
                }
                // One replication refresh for all groups. It also reruns the reconciler when the
                // service is ready, which can create or delete groups.
                refreshRecoveryReplInfo();
                logDebugMessage("discoverDevices refreshing VM membership and replication state for " + serviceGroups.size() + " service group(s).");
            } finally {
                phaseTimer.done(true);
            }

        }
        // Re-read so the result includes groups created or removed by the reconcile above.
        serviceGroups = getServiceGroupManager().getFailoverGroups();

        return serviceGroups;
    }

    /*
     * Timer task that reconciles the VM membership of the failover groups.
     * It runs on a schedule and can also be invoked directly for VM events.
     */
    protected class FailoverGroupMemberTaskTimer extends TimerTask {
        // Failover groups the reconciler iterates over
        private Collection<FailoverGroup> failoverGroups = null;

        // Map of group uuid to new VMs to be added to the primary group and sent to failover secondary
        protected Map<String, List<VirtualMachine>> groupToVmsToAddToPrimaryGroupMap = new HashMap<String, List<VirtualMachine>>();

        // Map of group uuid to VMs with inconsistent snapshot schedule
        protected Map<String, List<VirtualMachine>> groupToVmsMapWithInconsistentSnapshotSchedule = new HashMap<String, List<VirtualMachine>>();

        // Map of group uuid to VMs with inconsistent replication config
        protected Map<String, List<VirtualMachine>> groupToVmsWithInconsistentReplicationConfig = new HashMap<String, List<VirtualMachine>>();

        // Map of group id to incoming replication configs to add to the normal secondary group
        protected Map<String, List<ReplVmConfiguration>> groupToIncomingReplConfigsToAddToNormalSecondaryGroupMap = new HashMap<String, List<ReplVmConfiguration>>();

        // UUIDs of peers
        protected Set<String> peerUuids = new HashSet<String>();

        // Maps of pelvemex uuid to incoming and outgoing replication configurations
        protected Map<String, ReplVmConfiguration> realTimeIncomingReplVmConfigByPelvemexUuidMap = new HashMap<String, ReplVmConfiguration>();
        /**
         * A multimap because one pelvemex uuid can have several outgoing configurations, while
         * incoming ones are kept one per uuid.
         */
        protected Multimap<String, ReplVmConfiguration> realTimeOutgoingReplVmConfigByPelvemexUuidMap = HashMultimap.create();
        /**
         * Instance UUIDs whose changes must reach the warehouse. Schedule and repl-config steps
         * add to it, and refreshAllVmChangesToWarehouse flushes and clears it.
         */
        protected Set<String> vmInstanceIdsToRefresh = new HashSet<String>();

        // VMs found to have local replication configs deleted.
        protected Set<String> vmsWithReplConfigDeleted = new HashSet<String>();
        /**
         * All state lives in field initializers; the task has no constructor arguments.
         */
        public FailoverGroupMemberTaskTimer() {
        }

        /**
         * Timer entry point. It is the same synchronized method that event handlers and
         * synchronous callers invoke directly.
         */
        @Override
        public void run() {
            reconcileFailoverGroupMembers();
        }

        /**
         * Pushes queued instance UUIDs to the warehouse, plus the deleted-config set when it is
         * not empty. Throwable is caught so a warehouse failure does not end the reconciler. Both
         * sets are cleared in finally even after a failure, so ids from a failed push are not
         * retried by this method.
         */
        private void refreshAllVmChangesToWarehouse() {
            try {
                // Called twice per pass: after live VMs are added and again in the reconciler's
                // finally block.
                getReplManager().updateWarehouse(vmInstanceIdsToRefresh);
                if(CollectionUtils.isNotEmpty(vmsWithReplConfigDeleted)) {
                    getWarehouseManagerService().updateWarehouseOnVmConfigeDeleted(vmsWithReplConfigDeleted);
                }
            } catch (Throwable t) {
                logger.error("Failed to refreshWarehouse during VM membership reconciler: " + "Exception " + Log.backtrace(t));
            }finally{
                vmInstanceIdsToRefresh.clear();
                vmsWithReplConfigDeleted.clear();
            }
        }

        // Failover group timer task
        protected synchronized void reconcileFailoverGroupMembers() {
            // Returns before setting the running flag or taking the lock, so a skipped pass
            // changes no state.
            if (!(getReplManager().isReady()&& Util.isRealstoreAcceptingFiles())) {
                return;
            }

            // Set before the lock is taken. While this thread waits for ServiceGroupManager.lock,
            // event handlers already see a pass running and skip their own.
            failoverGroupTimerRunning.set(true);
            Log.log(Log.Message.RECOVERY_MGR_RUNNING_RECONCILER_START);
            // Held for the whole pass and released in the finally block below. Every group change
            // in this pass happens under it.
            ServiceGroupManager.lock.lock();
            long startTime = System.currentTimeMillis();
            try {
                // Read the local filesystem Id.
                try {
                    // If this read fails, filesystemId keeps its previous value.
                    filesystemId = getSuperblockService().getFilesystemUUID();
                } catch (Exception e) {
                    logDebugMessage("Unable to get the filesystem Id: " + Log.backtrace(e));
                }

                // Step 0: add missing normal secondary groups
                realTimeIncomingReplVmConfigByPelvemexUuidMap = getReplManager().fetchLatestFilesystemIncomingReplConfigsWithPelvemexUuidKeys();
                // Step 0 needs the incoming configs fetched just above: it creates secondary
                // groups named by those configs before the group list is read.
                addMissingNormalSecondaryGroups();
                // Read after step 0 so groups it created are included. The later steps iterate
                // this collection.
                failoverGroups = getServiceGroupManager().getFailoverGroups();
                if (CollectionUtils.isEmpty(failoverGroups)) {
                    // The finally block still runs after this return. It releases the lock, clears
                    // the flag again and can run executeIncompleteSyncJobs.
                    failoverGroupTimerRunning.set(false);
                    return;
                }

                // Looks for at least one FailoverPrimary group to decide whether outgoing configs
                // are needed.
                boolean foundFailoverPrimaryGroups = false;
                for(FailoverGroup fog : failoverGroups) {
                    if (fog.getState() == DRFailoverState.FailoverPrimary) {
                        foundFailoverPrimaryGroups = true;
                        break;
                    }
                }
                // When there is no primary group, the outgoing multimap keeps what an earlier pass
                // fetched, or stays the initial empty HashMultimap. Peer UUIDs and later lookups
                // then use that content.
                if(foundFailoverPrimaryGroups) {
                    // if we don't have any source groups to reconcile, we will not query outgoing replication configs.
                    realTimeOutgoingReplVmConfigByPelvemexUuidMap = getReplManager().fetchLatestFilesystemOutgoingReplConfigsWithPelvemexUuidKeys();
                }

                // Step 1: remove VMs that no longer exist from normal secondary failover groups
                updatePeerFilesystemUuidsFromPeerReplConfigs();
                // Runs after the peer UUIDs are rebuilt, and uses the incoming configs fetched in
                // step 0.
                removeMissingFailoverNormalSecondaryVmsFromGroups();

                // Without a ready hypervisor, absent VMs could not be told apart from an
                // incomplete cache.
                if(getHypervisorMultiplexor().ready()) {
                    // Only run if hypervisor is ready, otherwise clean up cannot be accomplished reliably.
                    // Step 2: remove VMs that no longer exist from FAILOVERPRIMARY groups
                    removeMissingFailoverPrimaryVmsFromGroups();
                }

                // Fresh queues each pass, so additions queued in an earlier pass are not applied
                // again. The two inconsistency queues are cleared by their handlers instead.
                groupToVmsToAddToPrimaryGroupMap = new HashMap<String, List<VirtualMachine>>();
                groupToIncomingReplConfigsToAddToNormalSecondaryGroupMap = new HashMap<String, List<ReplVmConfiguration>>();

                // Step 3: add live VMs to failover primary groups
                addLiveVmsToFailoverPrimaryGroups();
                // First warehouse flush, covering the schedule and repl-config changes made while
                // adding live VMs and the removals made in step 2.
                refreshAllVmChangesToWarehouse();

                // Step 4: add all synthetic vm replicas to service groups
                addSyntheticVmsToFailoverNormalSecondaryGroups();
                // Clean up empty failover normal secondary groups.
                cleanEmptyNormalSecondaryGroups();

                // Failure here is logged and does not end the pass.
                try {
                    updateSourceGroupPeerFilesystemId();
                } catch (ServiceGroupException e) {
                    logDebugMessage("Exception updating source group peer filesystem Id: " + Log.backtrace(e));
                }
            } catch (Throwable t) {
                // Catch any exception so that the timer does not exit
                logger.error("Failed to complete VM membership reconciler: Exception" + Log.backtrace(t));
            } finally {

                // Only the first finished pass since start gets here. The flag is set before the
                // call, so a reconcile started from inside executeIncompleteSyncJobs
                // (prepareFailover refreshes the environment) skips this branch. That inner call
                // re-enters this synchronized method on the same thread.
                if (!RecoveryManagerImpl.this.initializedMemberReconciler.get()) {
                    RecoveryManagerImpl.this.initializedMemberReconciler.set(true);
                    executeIncompleteSyncJobs();
                }

                // Second flush: it covers changes made after the first flush, including those from
                // executeIncompleteSyncJobs and from passes that threw part way.
                refreshAllVmChangesToWarehouse();
                // Released before the running flag is cleared, so a handler that sees the flag
                // false can take the lock.
                ServiceGroupManager.lock.unlock();
                failoverGroupTimerRunning.set(false);
                // Elapsed wall time of the pass in milliseconds.
                long elapsedTime = System.currentTimeMillis() - startTime;
                Log.log(Log.Message.RECOVERY_MGR_RUNNING_RECONCILER_END, elapsedTime);
            }
        }

        /**
         * Update failover group with list of peer filesystemIds. source groups: add peer fsid target groups: add peer fsid
         * @throws ServiceGroupException
         */
        private void updateSourceGroupPeerFilesystemId() throws ServiceGroupException {
            // Handles FailoverNone and FailoverPrimary groups. It sets their local filesystem UUID
            // and adds the peer filesystem id of every enabled outgoing config of their members.
            // This method only adds peer ids, never removes them.
            Collection<FailoverGroup> groups = getServiceGroupManager().getFailoverGroups();
            for (FailoverGroup fog : groups) {
                // Other states are skipped; secondary groups get peer ids in
                // addSyntheticVmsToFailoverNormalSecondaryGroups instead.
                if (fog.getState() == DRFailoverState.FailoverNone || fog.getState() == DRFailoverState.FailoverPrimary) {
                    // Update local filesystemId for source / target group
                    fog.setLocalFilesystemUuid(filesystemId);
                    // Lookups use the member id, which keys the outgoing multimap.
                    Collection<ServiceGroupMember> members = fog.getAllMembers();
                    // Update peer filesystemIds.
                    for (ServiceGroupMember member : members) {
                        String pelvemexUuid = member.getId();
                        // A Guava Multimap returns an empty collection for a missing key, so
                        // members without configs just fall through.
                        Collection<ReplVmConfiguration> replVmConfigurations = realTimeOutgoingReplVmConfigByPelvemexUuidMap.get(pelvemexUuid);
                        if (CollectionUtils.isNotEmpty(replVmConfigurations)) {
                            for (ReplVmConfiguration replVmConfiguration : replVmConfigurations) {
                                // Include valid replica targets only
                                if (ReplManager.isEnabledSrmReplConfig(replVmConfiguration)) {
                                    String peerFilesystemId = replVmConfiguration.getPeerFilesystemUUID();
                                    // An enabled config may not have its peer id yet; a later pass
                                    // picks it up.
                                    if (Strings.isNullOrEmpty(peerFilesystemId)) {
                                        // Not set yet, retried on a later run.
                                        continue;
                                    }
                                    fog.addPeerFilesystemUuid(peerFilesystemId);
                                    logger.debug("Failover group " + fog.getId() + " add peer filesystemId "
                                            + peerFilesystemId);
                                }
                            }
                        }
                    }
                    // Each matching group is saved on every pass, changed or not. A
                    // ServiceGroupException here leaves the loop, so later groups wait for the
                    // next pass.
                    getServiceGroupManager().updateFailoverGroup(fog);
                    debugPoint("updateSourceGroupPeerFilesystemId:updateFailoverGroup");
                }
            }
        }

        /**
         * Deletes FailoverNormalSecondary groups that have no members. It runs after step 4, so a
         * secondary group created this pass survives only if at least one VM was added to it.
         */
        private void cleanEmptyNormalSecondaryGroups() {
            Collection<FailoverGroup> groups = getServiceGroupManager().getFailoverGroups();
            for (FailoverGroup fog : groups) {
                if (fog.getState() != DRFailoverState.FailoverNormalSecondary) {
                    continue;
                }
                if (CollectionUtils.isEmpty(fog.getAllMembers())) {
                    try {
                        logDebugMessage("Deleting failover group " + fog.getId() + " because it does not contain any members.");
                        // A failed delete is logged and the group is tried again on the next pass.
                        getServiceGroupManager().deleteServiceGroup(fog.getId());
                        debugPoint("cleanEmptyNormalSecondaryGroups:deleteServiceGroup");
                        logDebugMessage("Deleted failover group " + fog.getId());
                    } catch (InterruptedException | com.pelvemex.util.PelvemexException e) {
                        logDebugMessage("Unable to delete failover group " + fog.getId() + ". Exception: "
                                + Log.backtrace(e));
                    }
                }
            }
        }

        private boolean isSyntheticVmAllowedAsNormalSecondaryGroupMember(String groupId, String pelvemexUuid,
                String instanceUuid) {
            // Looked up by pelvemexUuid, the key of the incoming map.
            ReplVmConfiguration replVmConfig = realTimeIncomingReplVmConfigByPelvemexUuidMap.get(pelvemexUuid);
            // The incoming repl config for this pelvemexUuid must name this group; otherwise the VM
            // is never accepted.
            if (!replConfigGroupIdMatchesFailoverGroupId(replVmConfig, groupId)) {
                // The config's failover group id must name this group;
                // replConfigGroupIdMatchesFailoverGroupId also returns false for a null config.
                return false;
            }
            // Looked up by instance UUID. A missing VM, or one with another type or pelvemexUuid,
            // does not block the replica.
            final VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(instanceUuid);
            if (vm == null) {
                // Unknown to the hypervisor, so nothing can conflict.
                return true;
            }

            // Only a VM with LIVE files and the same pelvemexUuid is rejected
            if (vm.syntheticType().displayAsSynthetic() || !vm.getPelvemexUuid().equals(pelvemexUuid)) {
                // A VM shown as synthetic, or one whose pelvemexUuid differs, is accepted.
                return true;
            }

            logDebugMessage(String.format(
                    "Synthetic VM with LIVE files is not allowed as a normal secondary group member "
                            + "{groupId: %s, pelvemexUuid: %s, instanceUuid: %s}",
                    groupId, pelvemexUuid, instanceUuid));
            // The only rejection after the config check: a VM at that instance UUID with live
            // files and the same pelvemexUuid.
            return false;
        }

        /**
         * Two phases: the first loop only queues configs per group; the second reloads each group
         * and adds its queued VMs. The reading finishes before any group is changed.
         */
        private void addSyntheticVmsToFailoverNormalSecondaryGroups() {

            // VMs are incoming replicated VMs.
            // Create a map of incoming group Ids and their VMs. The VMs will be added
            // to the group later (after all reading is complete).
            Collection<ReplVmConfiguration> incomingReplConfigs = realTimeIncomingReplVmConfigByPelvemexUuidMap.values();
            // values() holds at most one config per pelvemexUuid.
            if (CollectionUtils.isNotEmpty(incomingReplConfigs)) {
                for (ReplVmConfiguration replVmConfig : incomingReplConfigs) {
                    reconcileAddingSyntheticVmsToNormalSecondaryGroups(replVmConfig.getPelvemexUuid(),
                            replVmConfig.getVcenterInstanceUuid());
                }
            }
            for (String groupId : groupToIncomingReplConfigsToAddToNormalSecondaryGroupMap.keySet()) {
                List<ReplVmConfiguration> incomingReplConfigForGroups = groupToIncomingReplConfigsToAddToNormalSecondaryGroupMap
                        .get(groupId);
                // Reloaded from the manager, which the earlier passes may have changed.
                FailoverGroup group = (FailoverGroup) getServiceGroupManager().getServiceGroup(groupId);
                if (CollectionUtils.isNotEmpty(incomingReplConfigForGroups)) {
                    List<String> vmIds = new ArrayList<String>();
                    for (ReplVmConfiguration replVmConfig : incomingReplConfigForGroups) {
                        String pelvemexUuid = replVmConfig.getPelvemexUuid();
                        try {
                            // Add peer filesystemId to local group
                            group.addPeerFilesystemUuid(replVmConfig.getPeerFilesystemUUID());
                            // Saves the group once per VM, which also persists the peer filesystem
                            // id added just before.
                            addVmToFailoverGroupAndSave(group, pelvemexUuid, replVmConfig.getVcenterInstanceUuid());
                            debugPoint("addSyntheticVmsToFailoverNormalSecondaryGroups:addVmToFailoverGroupAndSave");
                            vmIds.add(pelvemexUuid);
                        } catch (Exception e) {
                            Log.log(Log.Message.RECOVERY_ADD_VM_TO_FAILOVER_GROUP_FAILED, pelvemexUuid, groupId,
                                    Log.backtrace(e));
                        }
                    }

                    // Logged even when vmIds is empty, so a group whose additions all failed still
                    // gets a summary line.
                    Log.log(Log.Message.RECOVERY_ADD_VM_TO_FAILOVER_GROUP,
                            Util.listToString(vmIds, "", 5), groupId);
                }
            }
        }

        /**
         * Adds hypervisor VMs to the FailoverPrimary groups whose source subdir they match, then
         * handles already-known members with drifted schedules or repl configs. With no VMs it
         * returns before that handling; those queues are only filled by the first loop here or
         * left over from an earlier pass.
         */
        private void addLiveVmsToFailoverPrimaryGroups() throws IOException {
            Collection<VirtualMachine> vms = getHypervisorMultiplexor().allVirtualMachines();
            if (CollectionUtils.isEmpty(vms)) {
                return;
            }

            // Do a first pass to populate the list of VirtualMachines to add to specific groups.
            for (VirtualMachine vm : vms) {
                // Fills groupToVmsToAddToPrimaryGroupMap and both inconsistency queues; no group
                // is changed yet.
                reconcileAddingVmsToPrimaryGroups(vm);
            }

            // Add live VMs to service groups.
            for (String groupId : groupToVmsToAddToPrimaryGroupMap.keySet()) {
                // VMs queued for this group in the first pass.
                List<VirtualMachine> vmsToAdd = groupToVmsToAddToPrimaryGroupMap.get(groupId);
                // Reloaded from the manager, so the state check below uses current data.
                FailoverGroup group = (FailoverGroup) getServiceGroupManager().getServiceGroup(groupId);

                // Only FailoverPrimary groups receive new members; other queued entries are logged
                // and dropped.
                if (!isDRFailoverPrimaryGroup(group)) {
                    String groupState = group == null ? "null group" : group.getState().toString();
                    logger.error(String.format(
                            "Failed to add candiate live VMs to service group when it's not in a FailoverPrimary state: "
                                    + "{groupId: %s, groupState: %s}",
                            groupId, groupState));
                    continue;
                }

                // Get the snapshot job if it exists
                List<SnapshotJob> groupSnapshotJobs = getSnapshotManager().getJobsByTargetIdAndType(
                        new JobTarget(groupId, 4));

                // Nothing queued means no retention lookup and no log entry for this group.
                if (CollectionUtils.isNotEmpty(vmsToAdd)) {
                    // Lowest replica retention over the group's jobs, falling back to 1440
                    // minutes.
                    int retentionMinutes = getMinimumRetentionMinForGroup(groupId);
                    List<String> vmIds = new ArrayList<String>();
                    List<SnapshotCreateRequest> snapshotReqs = new ArrayList<SnapshotCreateRequest>();
                    for (VirtualMachine vm : vmsToAdd) {
                        try {
                            // Add and configure VM to the failover primary group
                            addAndConfigureLiveVmToPrimaryGroup(group, groupSnapshotJobs, vm);
                            debugPoint("addLiveVmsToFailoverPrimaryGroups:addAndConfigureLiveVmToPrimaryGroup");
                            vmIds.add(vm.getPelvemexUuid());

                            // Generate an initial snapshot for live, non-synthetic VMs
                            if (vm.syntheticType().isLiveNonSyntheticVm()) {
                                // Crash consistent, with the group's retention passed for both
                                // retention arguments.
                                SnapshotCreateRequest createReq = new SnapshotCreateRequest(vm.uuid(),
                                        FailoverSnapshotName.CONFIGURE_FAILOVER_INIT.displayName,
                                        SnapshotConsistency.CRASH_CONSISTENT, retentionMinutes, retentionMinutes);
                                snapshotReqs.add(createReq);
                            }
                        } catch (Exception e) {
                            // Consume and continue and write to error log.
                            Log.log(Log.Message.RECOVERY_ADD_VM_TO_FAILOVER_GROUP_FAILED, vm.getPelvemexUuid(), groupId,
                                    Log.backtrace(e));
                        }
                    }
                    if (CollectionUtils.isNotEmpty(snapshotReqs)) {
                        // Perform snapshots for VMs which has been added to the group.
                        performSnapshotRequests(snapshotReqs, groupId);
                    }
                    // Lists only VMs that were added; failures were logged one by one in the catch
                    // above.
                    Log.log(Log.Message.RECOVERY_ADD_VM_TO_FAILOVER_GROUP,
                            Util.listToString(vmIds, "", 5), groupId);
                }
            }
            // Runs after the new members are added. Only VMs already in a group were queued for
            // this handling.
            handleInconsistentSnapshotScheduleOrReplConfig();
        }

        /**
         * The tunables are read on each call. A disabled check neither processes nor clears its
         * queue. reconcileAddingVmsToPrimaryGroups reads the same tunables and queues nothing
         * while a check is off.
         */
        private void handleInconsistentSnapshotScheduleOrReplConfig() throws IOException {
            boolean isHandleSnapshotScheduleCheckDisabled = Constants.getAsBoolean(
                    "dr.failover.reconciler.snapshotschedule.check.disabled", false);
            boolean isHandleReplConfigCheckDisabled = Constants.getAsBoolean(
                    "dr.failover.reconciler.replconfig.check.disabled", false);
            // Runs before the repl-config check for the same pass.
            if (!isHandleSnapshotScheduleCheckDisabled) {
                handleInconsistentSnapshotSchedule();
            }
            if (!isHandleReplConfigCheckDisabled) {
                handleInconsistentReplicationConfig();
            }
        }

        /**
         * Handle VMs with inconsistent policy by updating their snapshot schedule with that of the group.
         */
        private void handleInconsistentSnapshotSchedule() throws IOException {
            // Rewrites each queued VM's snapshot schedule from the group's jobs. Groups that are
            // gone or no longer FailoverPrimary are skipped.
            for (String groupId : groupToVmsMapWithInconsistentSnapshotSchedule.keySet()) {
                List<VirtualMachine> vmToUpdate = groupToVmsMapWithInconsistentSnapshotSchedule.get(groupId);
                FailoverGroup group = (FailoverGroup) getServiceGroupManager().getServiceGroup(groupId);

                // The group may have changed state since its VMs were queued.
                if (!isDRFailoverPrimaryGroup(group)) {
                    String groupState = group == null ? "null group" : group.getState().toString();
                    logger.error(String.format("Failed to handle live VMs with inconsistent schedule when it's not in "
                            + "a FailoverPrimary state: {groupId: %s, groupState: %s}", groupId, groupState));
                    continue;
                }

                // Get the snapshot job if it exists
                List<SnapshotJob> groupSnapshotJobs = getSnapshotManager().getJobsByTargetIdAndType(
                        new JobTarget(groupId, 4));

                // Keeps going after a VM fails, so one bad VM does not block the rest of the
                // group.
                if (CollectionUtils.isNotEmpty(vmToUpdate)) {
                    // Try to update snapshot schedule of each vm. Keep trying the rest of the vms even if one of
                    // the vms fails to update its snapshot schedule.
                    for (VirtualMachine vm : vmToUpdate) {
                        try {
                            // Update snapshot schedule of a VM which has a snapshot schedule inconsistent with
                            // that of the DR service group.
                            updateSnapshotSchedule(group, groupSnapshotJobs, vm, false);
                            // The warehouse is updated in one batch at the end of the pass rather
                            // than per VM.
                            vmInstanceIdsToRefresh.add(vm.uuid());
                        } catch (Exception e) {
                            // Consume and continue and write to error log.
                            logger.error("Failed to verify and update snapshot schedule for VM " + vm
                                    + " because this exception was thrown: " + Log.backtrace(e));
                        }
                    }
                }
            }
            // Cleared even for skipped groups. Those VMs are detected again on the next pass if
            // they still differ.
            groupToVmsMapWithInconsistentSnapshotSchedule.clear();
        }

        /**
         * Handle VMs with inconsistent replication config by updating their repl config to that of the group.
         */
        private void handleInconsistentReplicationConfig() {
            // Rebuilds the repl config of each queued VM. Groups that are gone or no longer
            // FailoverPrimary are skipped.
            for (String groupId : groupToVmsWithInconsistentReplicationConfig.keySet()) {
                List<VirtualMachine> vmToUpdate = groupToVmsWithInconsistentReplicationConfig.get(groupId);
                FailoverGroup group = (FailoverGroup) getServiceGroupManager().getServiceGroup(groupId);

                // Same state recheck as for schedules.
                if (!isDRFailoverPrimaryGroup(group)) {
                    String groupState = group == null ? "null group" : group.getState().toString();
                    logger.error(String.format("Failed to handle live VMs with inconsistent replication config when "
                            + "it's not in a FailoverPrimary state: {groupId: %s, groupState: %s}", groupId,
                            groupState));
                    continue;
                }

                // verifyAndUpdateReplConfig queues the VM for the warehouse itself.
                if (CollectionUtils.isNotEmpty(vmToUpdate)) {
                    for (VirtualMachine vm : vmToUpdate) {
                        try {
                            // Update replication configuration of a VM which has a replication configuration
                            // inconsistent with that of the DR service group.
                            verifyAndUpdateReplConfig(group, vm);
                        } catch (Exception e) {
                            // Consume and continue and write to error log.
                            logger.error("Failed to verify and update inconsistent repl config for VM " + vm
                                    + " because this exception was thrown: " + Log.backtrace(e));
                        }
                    }
                }
            }
            // Cleared after processing; VMs that still differ are queued again next pass.
            groupToVmsWithInconsistentReplicationConfig.clear();
        }

        // Fix snapshot schedule inconsistency.
        private void updateSnapshotSchedule(FailoverGroup group, List<SnapshotJob> groupSnapshotJobs,
                VirtualMachine vm, boolean refreshWarehouse)
                        throws PelvemexException, ServiceGroupException, IOException {
            // Synthetic VMs are left alone. For live VMs the schedule is rewritten, then the
            // high-frequency snapshot setup is brought in line with the group.
            if (vm.syntheticType().isLiveNonSyntheticVm()) {

                logDebugMessage(String.format(
                        "Verify / update snapshot schedule: {name: %s, pelvemexUuid: %s, instanceUuid: %s, groupId: %s}",
                        vm.name(), vm.getPelvemexUuid(), vm.uuid(), group.getId()));

                // Delegates to the overload that copies the group job templates onto the VM.
                updateSnapshotSchedule(groupSnapshotJobs, vm, refreshWarehouse);

                // An RPOSnapshot record for the VM marks high-frequency snapshots as set up.
                RPOSnapshotManager rpoMgr = RPOSnapshotManagerImpl.getInstance();
                RPOSnapshot rpoSnapshot = rpoMgr.getRPOSnapshot(vm.getPelvemexUuid());

                // Mismatch in either direction triggers a fix. HFS on with no record enables it;
                // HFS off with a record deletes it. Matching states leave the VM as it is.
                if ((group.isHfsEnabled() && rpoSnapshot == null) || (!group.isHfsEnabled() && rpoSnapshot != null)) {
                    updateSrmHfsConfiguration(group.getId(), group.isHfsEnabled(), vm);
                }
            }
        }

        private void verifyAndUpdateReplConfig(FailoverGroup group, VirtualMachine vm)
                throws PelvemexException, ServiceGroupException, IOException {
            // Only live VMs that are not synthetic get their repl config rebuilt.
            if (vm.syntheticType().isLiveNonSyntheticVm()) {
                // Find the current replConfig first
                String vmInstanceUuid = vm.uuid();

                logDebugMessage(String.format(
                        "Verify / update replConfig: {name: %s, pelvemexUuid: %s, instanceUuid: %s, groupId: %s}",
                        vm.name(), vm.getPelvemexUuid(), vm.uuid(), group.getId()));

                // Real-time outgoing configs keyed by pelvemexUuid, as fetched this pass.
                Collection<ReplVmConfiguration> replVmConfigsFromFS = realTimeOutgoingReplVmConfigByPelvemexUuidMap
                        .get(vm.getPelvemexUuid());

                // Stored configs keyed by instance UUID.
                Collection<ReplVmConfiguration> replVmConfigsFromSM = getReplManager()
                        .findAllOutgoingReplVmConfigurationsInDB(vmInstanceUuid);

                // A new config is created only when both sources are empty; otherwise the existing
                // ones are removed and then rebuilt from the group settings.
                if (CollectionUtils.isEmpty(replVmConfigsFromFS) && CollectionUtils.isEmpty(replVmConfigsFromSM)) {
                    // Create a new replication config only if no replConfig is found from either the FS or SM.
                    createReplConfig(group, vm, vmInstanceUuid, false);
                } else {
                    // Otherwise remove the existing repl config and recreate it from the group.
                    removeAndRecreateReplConfig(group, vm, vmInstanceUuid);
                }
                // Queued for the batched warehouse push at the end of the pass.
                vmInstanceIdsToRefresh.add(vmInstanceUuid);
            }
        }

        /**
         * Applies the group's job templates to the VM, attributed to a user. That is the API
         * session user when a session context exists, otherwise the internal operation audit user.
         */
        private void updateSnapshotSchedule(List<SnapshotJob> groupSnapshotJobs, VirtualMachine vm, boolean refreshWarehouse)
                throws IOException {
            String userName = ApiSessionContext.getApiSessionContext() != null
                    ? ApiSessionContext.getApiSessionContext()
                            .getApiSessionUser()
                    : RbacManagerImpl.getInstance()
                            .getInternalOpAuditEventUserName();
            getSnapshotManager().saveSnapshotJobsForVmFromTemplate(groupSnapshotJobs, vm, userName, refreshWarehouse);
        }

        /**
         * Removal comes before creation, so the rebuilt config is the VM's only outgoing config.
         * isReplConfigSameAfterUpdateLagThreshold asserts that there is exactly one.
         */
        private void removeAndRecreateReplConfig(FailoverGroup group, VirtualMachine vm, String vmInstanceUuid)
                throws PelvemexException, ServiceGroupException {
            // Both callers share this debug point name.
            removeSingleMemberReplConfig(group, vm.getPelvemexUuid(), vmInstanceUuid,
                    "addAndConfigureLiveVmToPrimaryGroup:removeReplConfig");
            logDebugMessage(String.format(
                    "Creating service group repl config before adding the LIVE VM to the service group: " +
                            "{name: %s, pelvemexUuid: %s, instanceUuid: %s, groupId: %s}",
                    vm.name(), vm.getPelvemexUuid(), vm.uuid(), group.getId()));
            createReplConfig(group, vm, vmInstanceUuid, false);
        }

        /**
         * Creates one outgoing config for the VM on the group's repl link with the group's lag
         * threshold. It then configures failover to a directory named after the VM, enables the
         * config and pauses its replication. An empty result throws. Failures after creation are
         * only logged, so the caller still adds the VM to the group.
         */
        private void createReplConfig(FailoverGroup group, VirtualMachine vm, String vmInstanceUuid,
                boolean refreshWarehouse)
                throws PelvemexException, ServiceGroupException {
            // Positional boolean flags are passed through to the repl manager unchanged.
            Collection<ReplVmConfiguration> createdConfigs = getReplManager().createVmReplConfig(
                    Arrays.asList(vmInstanceUuid),
                    Collections.singletonList(Boolean.FALSE),
                    group.getReplLinkId(),
                    group.getReplConfigLagThresholdMin(),
                    false, false, true, true, false, refreshWarehouse);
            debugPoint("addAndConfigureVmToGroup:createVmReplConfig");
            // Without a created config there is nothing to configure, so the caller's catch logs
            // this VM as failed.
            if (CollectionUtils.isEmpty(createdConfigs)) {
                throw new ServiceGroupException(Log.log(Log.Message.RECOVERY_CONFIGURE_FAILOVER_FOR_VM_ADD_FAILED,
                        vmInstanceUuid, "Failed to create failover group replication configuration."));
            }
            // Checked only when assertions are enabled; otherwise the first returned config is
            // used.
            assert createdConfigs.size() == 1
                    : "createVmReplConfig returned " + createdConfigs.size()
                            + " number of repl configs; expected 1";
            ReplVmConfiguration config = createdConfigs.iterator()
                    .next();
            long replId = config.getReplId();
            logDebugMessage(String.format(
                    "Successfully created service group repl config for new failover group member: " +
                            "{name: %s, pelvemexUuid: %s, instanceUuid: %s, replId: %d, groupId: %s, groupState: %s}",
                    vm.name(), vm.getPelvemexUuid(), vmInstanceUuid, replId,
                    group.getId(), group.getState()
                            .toString()));
            // Stays null when configureFailover throws, so the check at the end logs this VM a
            // second time with the text "null".
            ReplErrorCode replErrorCode = null;
            // Configure failover for the new member, then pause its replication.
            try {
                // The VM name is used as its directory under the failover destination.
                String vmDestDir = vm.name();
                replErrorCode = getReplManager().configureFailover(replId, group, vmDestDir);
                debugPoint("addAndConfigureVmToGroup:configureFailover");
                // Order: configure failover, enable the config, then pause replication.
                getReplManager().setVmCustomConfigDisabled(vmInstanceUuid, config.getReplLink(), false, false, refreshWarehouse);
                getReplManager().pauseVmReplication(
                        Arrays.asList(vmInstanceUuid),
                        config.getReplLink(),
                        false,
                        refreshWarehouse);
                debugPoint("addAndConfigureVmToGroup:pauseVmReplication");
                logDebugMessage(String.format(
                        "Configured failover and enabled repl config for new failover group member: " +
                                "{name: %s, pelvemexUuid: %s, instanceUuid: %s, replId: %d, groupId: %s, groupState: %s}",
                        vm.name(), vm.getPelvemexUuid(), vmInstanceUuid, replId,
                        group.getId(), group.getState()
                                .toString()));
            } catch (Exception te) {
                Log.log(Log.Message.RECOVERY_CONFIGURE_FAILOVER_FOR_VM_ADD_FAILED, vmInstanceUuid,
                        Log.backtrace(te));
            }
            // A non-success code is logged and not thrown.
            if (!ReplErrorCode.ReplErrNoError.equals(replErrorCode)) {
                Log.log(Log.Message.RECOVERY_CONFIGURE_FAILOVER_FOR_VM_ADD_FAILED, vmInstanceUuid,
                        String.valueOf(replErrorCode));
            }
        }

        /**
         * Deletes every outgoing repl config of one member through removeReplConfigForSrmVm. Each
         * deleted config's instance UUID goes into both warehouse sets.
         */
        private void removeSingleMemberReplConfig(FailoverGroup group, String pelvemexUuid, String instanceUuid,
                String debugPointStr)
                throws PelvemexException {
            // Assertions, active only with -ea, require a non-null FailoverPrimary group.
            assert group != null : "Unable to delete a repl config for member " + pelvemexUuid + " of a null group.";
            assert group.getState() == DRFailoverState.FailoverPrimary : "SRM service group '" + group.getId()
                    + "' in state '" + group.getState()
                            .toString()
                    + "' should be in FailoverPrimary to perform 'removeSingleMemberReplConfig'";
            // Real-time outgoing configs collected for this run take precedence over the DB. A
            // Guava Multimap returns an empty collection for a missing key, so the DB fallback
            // also covers a UUID absent from the map. The DB lookup is keyed by instance UUID, not
            // Pelvemex UUID.
            Collection<ReplVmConfiguration> replVmConfigs = realTimeOutgoingReplVmConfigByPelvemexUuidMap.get(pelvemexUuid);
            // Also covers a member the real-time multimap does not know, since the multimap
            // returns an empty collection for it.
            if (CollectionUtils.isEmpty(replVmConfigs)) {
                // fall back to the outgoing repl configs stored in the DB
                replVmConfigs = getReplManager().findAllOutgoingReplVmConfigurationsInDB(instanceUuid);
            }
            for (ReplVmConfiguration replVmConfig : replVmConfigs) {
                // A null entry is logged as not found; the other entries are still processed.
                if (replVmConfig != null) {
                    replVmConfig.getReplId();
                    String groupState = group.getState()
                            .toString();
                    String groupId = group.getId();
                    // Hit once per config, before its deletion.
                    debugPoint(debugPointStr);

                    logDebugMessage(String.format(
                            "Recovery manager deleting repl config from FS and SM for failover group: "
                                    + "{pelvemexUuid: %s, instanceUuid: %s, groupId: %s, groupState: %s, replConfig: %s}",
                            pelvemexUuid, instanceUuid, groupId, groupState, replVmConfig.toString()));

                    // A null result means nothing was deleted, so nothing is queued for the
                    // warehouse.
                    ReplVmConfiguration deletedConfig = getReplManager().removeReplConfigForSrmVm(replVmConfig, false);
                    if (deletedConfig != null) {
                        vmInstanceIdsToRefresh.add(deletedConfig.getVcenterInstanceUuid());
                        vmsWithReplConfigDeleted.add(deletedConfig.getVcenterInstanceUuid());
                    }

                    logDebugMessage(String.format(
                            "Recovery manager COMPLETED deleting repl config from FS and SM for failover group: "
                                    + "{pelvemexUuid: %s, instanceUuid: %s, groupId: %s, groupState: %s, replConfig: %s}",
                            pelvemexUuid, instanceUuid, groupId, groupState, replVmConfig.toString()));
                } else {
                    logger.error("Failed to find an existing outgoing repl config to delete while removing VM "
                            + "{pelvemexUuid: " + pelvemexUuid + ", instanceUuid: " + instanceUuid
                            + "} from service group '" + group.getId() + "'.");
                }
            }
        }

        /**
         * Removes the member's repl configs, resets its snapshot schedule to the default when the
         * VM still exists and allows snapshots, then removes the member and saves the group. A
         * failure in the schedule step is logged and the removal still goes ahead.
         */
        private void removeVmFromFailoverPrimaryGroup(FailoverGroup group, String instanceUuid,
                String pelvemexUuid)
                throws Exception {
            // Checked only with assertions enabled; the shown callers pass FailoverPrimary groups.
            assert group.getState() == DRFailoverState.FailoverPrimary : "SRM service group '" + group.getId()
                    + "' in state '" + group.getState()
                            .toString()
                    + "' should be in FailoverPrimary to perform 'removeVmFromFailoverPrimaryGroup'";
            // Repl configs go first; an exception here aborts before the member is removed.
            removeSingleMemberReplConfig(group, pelvemexUuid, instanceUuid,
                    "removeVmFromFailoverPrimaryGroup:unConfigureFailover");
            debugPoint("removeVmFromFailoverPrimaryGroup:createSystemDefaultReplConfigForVms");

            try {
                // A null VM means it no longer exists, so it gets no default schedule.
                VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(instanceUuid);
                // Only VMs whose type allows snapshots are given a default snapshot schedule.
                if (vm != null && vm.syntheticType()
                        .snapshotAllowed()) {
                    // Default schedule keyed by pelvemexUuid. The warehouse is not refreshed here
                    // but through the sets below.
                    getSnapshotManager().updateSnapshotScheduleToDefault(Arrays.asList(pelvemexUuid), false);
                    // The refresh entry uses the instance UUID resolved from the Pelvemex UUID
                    // association, not the instanceUuid argument. Nothing is queued when the
                    // association has no entry.
                    String vmInstanceId = UuidAssociation.getInstance()
                            .getInstanceUuid(pelvemexUuid);
                    // The association may have no entry, in which case nothing is queued.
                    if (vmInstanceId != null) {
                        vmInstanceIdsToRefresh.add(vmInstanceId);
                        vmsWithReplConfigDeleted.add(vmInstanceId);
                    }
                    logDebugMessage(String.format("Completed updating snapshot schedule to default while removing " +
                            "failover group member: {pelvemexUuid: %s, instanceUuid: %s, groupId: %s}",
                            pelvemexUuid, instanceUuid, group.getId()));
                } else {
                    logDebugMessage(String.format("Deleted service group member does not support taking " +
                            "snapshots and will not be assigned a default snapshot schedule. " +
                            "{pelvemexUuid: %s, instanceUuid: %s, groupId: %s}",
                            pelvemexUuid, instanceUuid, group.getId()));
                }
            } catch (Exception e) {
                Log.log(Log.Message.UPDATE_DELETED_FAILOVER_MEMBER_DEFAULT_SNAPSHOT_SCHEDULE_FAILED, pelvemexUuid,
                        group.getId(), Log.backtrace(e));
            }

            // The probe member is built from pelvemexUuid, type and instance UUID, which identify
            // the entry to remove.
            group.removeMembers(Arrays.asList(new ServiceGroupMember(pelvemexUuid, ServiceGroupMember.Type.VIRTUAL_MACHINE,
                    instanceUuid)));
            debugPoint("removeVmFromFailoverPrimaryGroup:removeMembers");
            // Persists the reduced membership.
            getServiceGroupManager().updateFailoverGroup(group);
            logDebugMessage("Completed removing member '" + pelvemexUuid + "' for failover group '" + group.getId()
                    + "'.");
            debugPoint("removeVmFromFailoverPrimaryGroup:updateFailoverGroup");
        }

        /**
         * A null group is logged as a warning and is not an error, so callers count the VM as
         * added.
         */
        private void addVmToFailoverGroupAndSave(FailoverGroup group, String pelvemexUuid,
                String instanceUuid)
                throws Exception {
            if (group == null) {
                logger.warn("Recovery manager will not add a service group member to a null failover group.");
            } else {
                // Adds straight into the collection returned by getAllMembers, then saves the
                // group.
                group.getAllMembers()
                        .add(new ServiceGroupMember(pelvemexUuid, ServiceGroupMember.Type.VIRTUAL_MACHINE, instanceUuid));
                getServiceGroupManager().updateFailoverGroup(group);
                debugPoint("addAndConfigureVmToGroup:updateFailoverGroup");
            }
        }

        /**
         * Live VMs that are not synthetic get a rebuilt repl config, the group's snapshot
         * schedule, the group's HFS setting and a warehouse refresh, and promote a FailoverNone
         * group to FailoverPrimary. Every VM, synthetic or not, is then added as a member and
         * saved.
         */
        private void addAndConfigureLiveVmToPrimaryGroup(FailoverGroup group, List<SnapshotJob> jobTemplates,
                VirtualMachine vm)
                throws Exception {
            if (vm.syntheticType()
                    .isLiveNonSyntheticVm()) {
                String vmInstanceUuid = vm.uuid();
                logDebugMessage(String.format("Adding LIVE VM to service group. " +
                        "Deleting existing repl config if found and recreating a service group repl config: " +
                        "{name: %s, pelvemexUuid: %s, instanceUuid: %s, groupId: %s}",
                        vm.name(), vm.getPelvemexUuid(), vm.uuid(), group.getId()));
                // Delete any existing repl config of the VM and create a service group one.
                removeAndRecreateReplConfig(group, vm, vmInstanceUuid);
                // Apply the group's snapshot schedule to the VM.
                updateSnapshotSchedule(jobTemplates, vm, false);
                // Queued for the batched warehouse push of this pass.
                vmInstanceIdsToRefresh.add(vmInstanceUuid);
                // Uses the group's HFS flag, enabling or removing high-frequency snapshots to
                // match it.
                updateSrmHfsConfiguration(group.getId(), group.isHfsEnabled(), vm);
                // Once we have a live VM in the group, we move the state.
                if (group.getState() == DRFailoverState.FailoverNone) {
                    // This state change is saved by addVmToFailoverGroupAndSave below.
                    group.setState(DRFailoverState.FailoverPrimary);
                }
            }
            // Saving here persists both the new member and any state change made above.
            addVmToFailoverGroupAndSave(group, vm.getPelvemexUuid(), vm.uuid());
            debugPoint("addAndConfigureVmToGroup:updateFailoverGroup");
        }

        /**
         * pelvemexUuidToGroupId lives only for this call, so the assert catches one VM being queued
         * for two groups in a single pass. It cannot catch duplicates across calls. The queued
         * config comes from the real-time incoming map, keyed by Pelvemex UUID.
         */
        private void reconcileAddingSyntheticVmsToNormalSecondaryGroups(String pelvemexUuid, String instanceUuid) {
            Map<String, String> pelvemexUuidToGroupId = new HashMap<>();
            // Queue the synthetic VM for every FailoverNormalSecondary group that allows it and does not list it yet.
            // More than one candidate group is asserted against.
            for (FailoverGroup fog : failoverGroups) {
                String groupId = fog.getId();
                if (fog.getState() != DRFailoverState.FailoverNormalSecondary) {
                    continue;
                }

                // Already a member, so not queued again.
                boolean existsInFailoverGroup = existsInOriginalFailoverGroup(fog, pelvemexUuid, instanceUuid);
                boolean isVmAllowedAsMember = isSyntheticVmAllowedAsNormalSecondaryGroupMember(groupId, pelvemexUuid,
                        instanceUuid);
                // Queued only when the VM is not yet a member and its incoming config names this
                // group.
                if (!existsInFailoverGroup && isVmAllowedAsMember) {
                    assert !pelvemexUuidToGroupId.containsKey(pelvemexUuid)
                            : "Detected that we're adding a VM '" + pelvemexUuid + "' as a member to another " +
                                    "service group '" + groupId + "'.  It has already been added to group '"
                                    + pelvemexUuidToGroupId.get(pelvemexUuid) + ".";
                    // Not null here, because isSyntheticVmAllowedAsNormalSecondaryGroupMember
                    // returns false when there is no config.
                    ReplVmConfiguration replVmConfig = realTimeIncomingReplVmConfigByPelvemexUuidMap.get(pelvemexUuid);

                    List<ReplVmConfiguration> incomingReplConfigs = groupToIncomingReplConfigsToAddToNormalSecondaryGroupMap
                            .get(groupId);
                    if (incomingReplConfigs == null) {
                        incomingReplConfigs = new ArrayList<>();
                        groupToIncomingReplConfigsToAddToNormalSecondaryGroupMap.put(groupId, incomingReplConfigs);
                    }
                    logDebugMessage(String.format(
                            "Adding VM to failover group: {name: %s, pelvemexUuid: %s, instanceUuid: %s, groupId: %s, groupState: %s, "
                                    + "vmSubdir: %s, groupSourceDir: %s, groupDestDir: %s}",
                            replVmConfig.getVmName(), pelvemexUuid, instanceUuid, groupId, fog.getState()
                                    .toString(),
                            replVmConfig.getFailoverDestDir(), fog.getSourceSubdir(), fog.getDestSubdir()));
                    // The config itself is queued; addSyntheticVmsToFailoverNormalSecondaryGroups
                    // reads its instance UUID and peer filesystem id when adding.
                    incomingReplConfigs.add(replVmConfig);

                    pelvemexUuidToGroupId.put(pelvemexUuid, groupId);
                }
            }
        }

        /**
         * First pass of step 3 for a single VM. For each FailoverPrimary group, a VM that is not
         * yet a member and matches the source subdir is queued for addition. A VM already in the
         * group has its schedule and repl config compared and is queued for repair when they
         * differ.
         */
        private void reconcileAddingVmsToPrimaryGroups(VirtualMachine vm)
                throws IOException {
            String pelvemexUuid = vm.getPelvemexUuid();
            // Queue the VM for every FailoverPrimary group that is a candidate for it and does not list it yet,
            // and check the snapshot schedule and repl config of VMs already in a group.
            Map<String, String> pelvemexUuidToGroupId = new HashMap<>();
            // Read once per VM call, so a tunable change applies from the next VM.
            boolean isHandleSnapshotScheduleCheckDisabled = Constants.getAsBoolean(
                    "dr.failover.reconciler.snapshotschedule.check.disabled", false);
            boolean isHandleReplConfigCheckDisabled = Constants.getAsBoolean(
                    "dr.failover.reconciler.replconfig.check.disabled", false);
            for (FailoverGroup fog : failoverGroups) {
                String groupId = fog.getId();

                // Only FailoverPrimary groups take live members here.
                if (fog.getState() != DRFailoverState.FailoverPrimary) {
                    continue;
                }

                boolean existsInFailoverGroup = existsInOriginalFailoverGroup(fog, pelvemexUuid, vm.uuid());
                // Returns this group only for a live, non-synthetic VM whose non-blank subdir
                // matches the group's source subdir.
                ServiceGroup managingServiceGroup = getFailoverPrimaryCandidateGroupForVm(vm, fog);
                // A VM both new to the group and matching its subdir is queued for addition.
                if (!existsInFailoverGroup && managingServiceGroup != null) {
                    assert !pelvemexUuidToGroupId.containsKey(pelvemexUuid)
                            : "Detected that we're adding a VM '" + pelvemexUuid + "' as a member to another " +
                                    "service group '" + groupId + "'.  It has already been added to group '"
                                    + pelvemexUuidToGroupId.get(pelvemexUuid) + ".";

                    addToVMListIfNotExisting(vm, groupId);
                    logDebugMessage(String.format(
                            "Adding VM to failover group: {name: %s, pelvemexUuid: %s, instanceUuid: %s, groupId: %s, groupState: %s, "
                                    + "vmSubdir: %s, groupSourceDir: %s, groupDestDir: %s}",
                            vm.name(), pelvemexUuid, vm.uuid(), groupId, fog.getState()
                                    .toString(),
                            vm.getSubdir(), fog.getSourceSubdir(), fog.getDestSubdir()));

                    pelvemexUuidToGroupId.put(pelvemexUuid, groupId);
                }
                if (existsInFailoverGroup) {
                    // Group jobs and VM jobs are fetched for each member VM on every pass.
                    List<SnapshotJob> groupSnapshotJobs = getSnapshotManager()
                            .getJobsByTargetIdAndType(new JobTarget(groupId, 4));
                    List<SnapshotJob> vmSnapshotJobs = getSnapshotManager()
                            .getJobsByTargetIdAndType(new JobTarget(vm.uuid(), 1));
                    // The schedule is compared first and the tunable checked after, so the
                    // comparison runs even when the check is disabled.
                    if (!isSameSchedule(groupSnapshotJobs, vmSnapshotJobs)
                            && !isHandleSnapshotScheduleCheckDisabled) {
                        addToVMListWithInconsistentSnapshotSchedule(vm, groupId);
                        LogThrottler.logDaily(Log.Message.RECOVERY_INCONSISTENT_SNAPSHOT_SCHEDULE_FOUND, vm, groupId,
                                fog.getName());
                    }
                    // isReplConfigSameAfterUpdateLagThreshold runs before the tunable is checked
                    // and may update the lag threshold as a side effect. That repair therefore
                    // happens even when the repl-config check is disabled.
                    if (!isReplConfigSameAfterUpdateLagThreshold(vm.uuid(), pelvemexUuid, fog)
                            && !isHandleReplConfigCheckDisabled) {
                        addToVMListWithInconsistentReplicationConfig(vm, groupId);
                        LogThrottler.logDaily(Log.Message.RECOVERY_INCONSISTENT_REPL_CONFIG_FOUND, vm, groupId,
                                fog.getName());
                    }
                }
            }
        }

        /**
         * Get-or-create for the group's addition list. reconcileAddingVmsToPrimaryGroups visits
         * each group once per VM, so a VM is appended at most once per group in a pass.
         */
        private void addToVMListIfNotExisting(VirtualMachine vm, String groupId) {
            List<VirtualMachine> vmsToAdd = groupToVmsToAddToPrimaryGroupMap.get(groupId);
            if (vmsToAdd == null) {
                vmsToAdd = new ArrayList<>();
                groupToVmsToAddToPrimaryGroupMap.put(groupId, vmsToAdd);
            }
            vmsToAdd.add(vm);
        }

        /**
         * Get-or-create for the repl-config repair queue; handleInconsistentReplicationConfig
         * clears it.
         */
        private void addToVMListWithInconsistentReplicationConfig(VirtualMachine vm, String groupId) {
            List<VirtualMachine> vmsToAdd = groupToVmsWithInconsistentReplicationConfig.get(groupId);
            if (vmsToAdd == null) {
                vmsToAdd = new ArrayList<>();
                groupToVmsWithInconsistentReplicationConfig.put(groupId, vmsToAdd);
            }
            vmsToAdd.add(vm);
        }

        /**
         * Get-or-create for the schedule repair queue; handleInconsistentSnapshotSchedule clears
         * it.
         */
        private void addToVMListWithInconsistentSnapshotSchedule(VirtualMachine vm, String groupId) {
            List<VirtualMachine> vmsToAdd = groupToVmsMapWithInconsistentSnapshotSchedule.get(groupId);
            if (vmsToAdd == null) {
                vmsToAdd = new ArrayList<>();
                groupToVmsMapWithInconsistentSnapshotSchedule.put(groupId, vmsToAdd);
            }
            vmsToAdd.add(vm);
        }

        /**
         * True only when both ids are non-blank and equal; the comparison is case sensitive.
         */
        private boolean replConfigGroupIdMatchesFailoverGroupId(ReplVmConfiguration replVmConfig, String vmGroupId) {
            if (replVmConfig == null) {
                return false;
            } else if (StringUtils.isNotBlank(replVmConfig.getFailoverGroupId())
                    && StringUtils.isNotBlank(vmGroupId)
                    && replVmConfig.getFailoverGroupId()
                            .equals(vmGroupId)) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Determine if the memberId exists in the original failover group
         */
        private boolean existsInOriginalFailoverGroup(FailoverGroup group, String memberId, String instanceUuid) {
            // Null group or id gives false. Otherwise containsMember decides, using a probe member
            // built from the id, type and instance UUID.
            if (group != null && memberId != null) {
                ServiceGroupMember memberToLookup = new ServiceGroupMember(memberId,
                        ServiceGroupMember.Type.VIRTUAL_MACHINE, instanceUuid);
                return group.containsMember(memberToLookup);
            }
            return false;
        }

        /**
         * Removes members of FailoverPrimary groups whose VMs are missing, no longer match the membership Pelvemex
         * UUID or no longer match the group's source subdir, and deletes their snapshot schedules. Removal is
         * suspended for SYNC_ONCE_GROUP_MEMBERSHIP_REMOVAL_SUSPENDED_MIN minutes after a syncOnce on the group.
         */
        private void removeMissingFailoverPrimaryVmsFromGroups() {
            // One timestamp for the whole sweep, so every group is checked against the same
            // moment.
            Long currentTimeMs = System.currentTimeMillis();

            // Only FailoverPrimary groups are swept here.
            for (FailoverGroup fog : failoverGroups) {
                DRFailoverState state = fog.getState();
                if (state != DRFailoverState.FailoverPrimary) {
                    continue;
                }
                // prepareFailover and prepareReverseReplication set this to 0, which ends any
                // suspension.
                long syncOnceInvokedMs = fog.getSyncOnceInvokedTimeMs();
                // The tunable in minutes converted to milliseconds; 30 gives 1,800,000.
                long suspendInMs = (SYNC_ONCE_GROUP_MEMBERSHIP_REMOVAL_SUSPENDED_MIN * 60 * 1000);
                // Example: syncOnce stamped at T, now T+10 min, so the group is skipped; at T+31
                // min it is swept. A stamp later than now fails the first test, so that group is
                // swept too.
                if (currentTimeMs >= syncOnceInvokedMs && (currentTimeMs - syncOnceInvokedMs < suspendInMs)) {
                    // A syncOnce was seen recently on this group; skip it for now.
                    long timeSinceSyncOnce = currentTimeMs - syncOnceInvokedMs;
                    logDebugMessage(String.format("Not removing member(s) from groupId: %s, groupState: %s due to " +
                                    "syncOnce seen %d ms ago", fog.getId(), fog.getState(), timeSinceSyncOnce));
                    continue;
                }
                // Members are collected in membersToRemove and removed only after the scan.
                Collection<ServiceGroupMember> members = fog.getAllMembers();
                List<ServiceGroupMember> membersToRemove = new ArrayList<>();
                Set<String> syntheticVmsNotRemovedFromGroup = new HashSet<>();
                for (ServiceGroupMember member : members) {
                    // The hypervisor cache is looked up by instance UUID, while the member id
                    // holds the Pelvemex UUID compared below.
                    VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(member.getInstanceUuid());
                    String pelvemexUuid = member.getId();
                    String instanceUuid = member.getInstanceUuid();
                    String serviceGroupState = fog.getState().toString();
                    // A member whose VM is missing from the cache is removed whether or not a
                    // deleted-VM record is found. The lookup below only changes which message is
                    // logged.
                    if (vm == null) {
                        boolean isDeleted = false;
                        List<DeletedVmRecord> records = new ArrayList<>();
                        try {
                            // The query by pelvemexUuid returns at most one record, as the
                            // assertions below expect.
                            records = new GetDeletedVms(pelvemexUuid).execute();
                            if (CollectionUtils.isNotEmpty(records)) {
                                // Checked only with assertions enabled.
                                assert (records.size() == 1) : "We should only have one deleted vm record when " +
                                        "searching for these records by Pelvemex Uuid '" + pelvemexUuid
                                        + "' and using a LIMIT of 1 ";
                                DeletedVmRecord vmRec = records.get(0);
                                assert vmRec != null : "Found a deleted vm record result for Pelvemex Uuid '" +
                                        pelvemexUuid + "' but the record is null.";
                                // A deleted record counts only when its vCenter UUID equals this
                                // member's instance UUID. A record for the same Pelvemex UUID but
                                // another instance leaves isDeleted false.
                                if ((vmRec != null) && (vmRec.getVcenterUuid().equals(instanceUuid))) {
                                    isDeleted = true;
                                    logDebugMessage(String.format("Found a deleted VM and will remove " +
                                                    "it from the service group: {name: %s, pelvemexUuid: %s, " +
                                                    "instanceUuid: %s, groupId: %s, groupState: %s, vmSubdir: %s, " +
                                                    "groupSourceDir: %s, groupDestDir: %s}", vmRec.getName(),
                                            pelvemexUuid, instanceUuid, fog.getId(), serviceGroupState,
                                            "", fog.getSourceSubdir(), fog.getDestSubdir()));

                                }
                            }
                        } catch (Exception ex) {
                            logger.debug("Recovery manager failed to GetDeletedVms(), reason: " + ex.toString());
                        }
                        // Both outcomes lead to removal; only the log text differs.
                        if (isDeleted) {
                            logDebugMessage(String.format("VM has been deleted, will remove it from the SRM " +
                                            "service group: {pelvemexUuid: %s, instanceUuid: %s, groupId: %s, " +
                                            "groupState: %s}", pelvemexUuid, instanceUuid, fog.getId(),
                                    serviceGroupState));
                        } else {
                            logDebugMessage(String.format("Unable to find service group member in " +
                                            "the VM cache, will remove it from the SRM service group: " +
                                            "{pelvemexUuid: %s, instanceUuid: %s, groupId: %s, groupState: %s}",
                                    pelvemexUuid, instanceUuid, fog.getId(), serviceGroupState));
                        }
                        // Queued for removal in both cases above.
                        membersToRemove.add(member);
                    } else {
                        // The instance UUID now resolves to a VM with a different Pelvemex UUID, so
                        // the membership entry no longer describes this VM.
                        if (!vm.getPelvemexUuid().equals(pelvemexUuid)) {
                            logDebugMessage(String.format("A service group member no longer matches " +
                                            "the membership Pelvemex Uuid, will remove it from the SRM service group: " +
                                            "{pelvemexUuid: %s, instanceUuid: %s, groupId: %s, groupState: %s, " +
                                            "vmPelvemexUuid: %s}", pelvemexUuid, instanceUuid, fog.getId(),
                                    serviceGroupState, vm.getPelvemexUuid()));
                            // The membership entry no longer describes this VM, so it is removed.
                            membersToRemove.add(member);
                        } else {
                            String vmSubdir = vm.getSubdir();
                            // A VM whose subdir still matches the group's source subdir stays a
                            // member.
                            boolean matchesGroupSubdir = Util.vmSubdirMatchesGroupSourceSubdir(vmSubdir, fog.getSourceSubdir());
                            boolean isLiveVm = vm.syntheticType().isLiveVM();
                            // Either branch removes the member; liveness only selects the log
                            // message.
                            if (!matchesGroupSubdir && isLiveVm) {
                                // A live VM whose subdir no longer matches the group's source subdir.
                                logDebugMessage(String.format("VM no longer matches the service group " +
                                                "subdir, removing VM from failover group: {name: %s, " +
                                                "pelvemexUuid: %s, instanceUuid: %s, groupId: %s, groupState: %s, " +
                                                "vmSubdir: %s, groupSourceDir: %s, groupDestDir: %s}", vm.name(),
                                        pelvemexUuid, instanceUuid, fog.getId(), serviceGroupState, vm.getSubdir(),
                                        fog.getSourceSubdir(), fog.getDestSubdir()));
                                membersToRemove.add(member);
                            } else if (!matchesGroupSubdir) {
                                // A VM that is not live and whose subdir no longer matches the group's source subdir.
                                logDebugMessage(String.format("VM has been deleted or removed, removing " +
                                                "VM from failover group: {name: %s, pelvemexUuid: %s, instanceUuid: %s, " +
                                                "groupId: %s, groupState: %s, vmSubdir: %s, " +
                                                "groupSourceDir: %s, groupDestDir: %s}", vm.name(),
                                        pelvemexUuid, instanceUuid, fog.getId(), serviceGroupState, vm.getSubdir(),
                                        fog.getSourceSubdir(), fog.getDestSubdir()));
                                membersToRemove.add(member);
                            }
                        }
                    }
                }

                if (CollectionUtils.isNotEmpty(syntheticVmsNotRemovedFromGroup)) {
                    String vmNames = StringUtils.join(syntheticVmsNotRemovedFromGroup, ", ");
                    LogThrottler.logDaily(Log.Message.RECOVERY_FOUND_NON_LIVE_VM_FOR_PRIMARY_SRM_SVG,
                            fog.getName(), vmNames);
                }

                // Order for each group: remove the members and save, then for each removed member
                // drop its repl configs and reset its schedule, then delete the jobs targeted at
                // its instance UUID. If the first save throws, the rest of the steps for this
                // group are skipped.
                if (CollectionUtils.isNotEmpty(membersToRemove)) {
                    try {
                        // Removed and saved before any repl work, so a later per-member failure
                        // does not leave these members in the group.
                        fog.removeMembers(membersToRemove);
                        getServiceGroupManager().updateFailoverGroup(fog);
                        debugPoint("removeMissingFailoverPrimaryVmsFromGroups:updateFailoverGroup");

                        String groupId = fog.getId();
                        List<String> vmIds = new ArrayList<>();

                        for (ServiceGroupMember member : membersToRemove) {
                            String pelvemexUuid = member.getId();
                            try {
                                // Per-member failures are logged and the loop continues.
                                removeVmFromFailoverPrimaryGroup(fog, member.getInstanceUuid(), pelvemexUuid);
                                debugPoint("addPrimaryAndSecondaryVmsToGroups:removeVmFromFailoverPrimaryGroup");
                                vmIds.add(pelvemexUuid);
                            } catch (Exception e) {
                                Log.log(Log.Message.RECOVERY_REMOVE_VM_FROM_FAILOVER_GROUP_FAILED,
                                        new Object[]{pelvemexUuid, groupId, Log.backtrace(e)});
                            }
                        }
                        // Lists only the members whose removal steps all succeeded.
                        if (CollectionUtils.isNotEmpty(vmIds)) {
                            Log.log(Log.Message.RECOVERY_REMOVE_VM_FROM_FAILOVER_GROUP,
                                    new Object[]{Util.listToString(vmIds, "", 5), groupId});
                        }

                        if (CollectionUtils.isNotEmpty(membersToRemove)) {
                            List<String> failedSnapshotDeletions = new ArrayList<>();
                            for (ServiceGroupMember member : membersToRemove) {
                                try {
                                    // Deletes the jobs of the member's instance UUID target. Only
                                    // a non-empty result queues the VM for the warehouse.
                                    List<SnapshotJob> deletedJobs = getSnapshotManager()
                                            .deleteJobs(new JobTarget(member.getInstanceUuid(), 1),
                                                    false);
                                    if (CollectionUtils.isNotEmpty(deletedJobs)) {
                                        vmInstanceIdsToRefresh.add(member.getInstanceUuid());
                                        vmsWithReplConfigDeleted.add(member.getInstanceUuid());
                                    }
                                } catch (IOException e) {
                                    // Failures are reported by Pelvemex UUID, while the two sets
                                    // above are keyed by instance UUID.
                                    failedSnapshotDeletions.add(member.getId());
                                }
                            }
                            // One error line listing every member whose jobs could not be deleted.
                            if (CollectionUtils.isNotEmpty(failedSnapshotDeletions)) {
                                logger.error("failed to delete snapshot schedules for VMs: " +
                                        StringUtils.join(failedSnapshotDeletions, ","));
                            }
                        }

                        // Uses each member's toString for the list.
                        logDebugMessage("Removed missing members [" + StringUtils.join(membersToRemove, ",") +
                                "] from failover group '" + fog.getId() + "'.");
                    } catch (ServiceGroupException e) {
                        logger.error("failed deleting service group members for FailoverPrimary group " + fog.getId() +
                                ": " + Log.backtrace(e));
                    }

                }
            }
        }

        /**
         * Removes members of FailoverNormalSecondary groups that have no incoming repl config
         * under their Pelvemex UUID, or whose config names another failover group. The incoming map
         * is read as-is, so if it is empty, every member of such a group is removed.
         */
        private void removeMissingFailoverNormalSecondaryVmsFromGroups() {

            // Only FailoverNormalSecondary groups are checked. Their membership follows the
            // incoming configs fetched at the start of the pass.
            for (FailoverGroup fog : failoverGroups) {
                DRFailoverState state = fog.getState();
                if (state == DRFailoverState.FailoverNormalSecondary) {
                    Collection<ServiceGroupMember> members = fog.getAllMembers();

                    if (CollectionUtils.isNotEmpty(members)) {
                        List<ServiceGroupMember> membersToRemove = new ArrayList<>();
                        for (ServiceGroupMember member : members) {
                            // Keyed by the member id, which is the Pelvemex UUID, not the instance
                            // UUID.
                            ReplVmConfiguration replConfig = realTimeIncomingReplVmConfigByPelvemexUuidMap.get(member.getId());
                            // No incoming config for this member any more, so it leaves the group.
                            if (replConfig == null) {
                                logDebugMessage("Unable to find service group member " + member.getId() +
                                        " for incoming repl config for group " + fog.getId() +
                                        " in state " + fog.getState().name());
                                membersToRemove.add(member);
                            } else if (!StringUtils.equals(replConfig.getFailoverGroupId(), fog.getId())) {
                                logDebugMessage(String.format("Service group member is no longer a part of " +
                                                "a FailoverNormalSecondary service group: {pelvemexUuid: %s, " +
                                                "instanceUuid: %s, groupId: %s, groupState: %s, groupSourceSubdir: %s, " +
                                                "groupDestSubdir: %s, replId: %d, incomingReplConfigGroupId: %s}",
                                        member.getId(), member.getInstanceUuid(), fog.getId(),
                                        fog.getState().toString(), fog.getSourceSubdir(),
                                        fog.getDestSubdir(), replConfig.getReplId(), replConfig.getFailoverGroupId()));
                                // StringUtils.equals is null safe. A config with a null group id
                                // differs from a non-null group id, so the member is removed.
                                membersToRemove.add(member);
                            }
                        }
                        if (CollectionUtils.isNotEmpty(membersToRemove)) {
                            try {
                                // Removed and saved in one update per group. A failure is logged
                                // and retried on the next pass.
                                fog.removeMembers(membersToRemove);
                                getServiceGroupManager().updateFailoverGroup(fog);
                                logDebugMessage(String.format("Completed removing missing members from " +
                                        "FailoverNormalSecondary service group: {groupId: %s}", fog.getId()));
                                debugPoint("removeMissingNormalSecondaryVmsFromGroups:updateFailoverGroup");
                            } catch (ServiceGroupException e) {
                                logger.error("failed deleting service group members for FailoverNormalSecondary group " +
                                        fog.getId() + ": " + Log.backtrace(e));
                            }
                        }
                    }
                }
            }
        }

        /**
         * Collects the peer filesystem UUIDs from the outgoing and incoming repl configs and stores them
         * as the peer filesystem UUIDs.
         */
        private void updatePeerFilesystemUuidsFromPeerReplConfigs() {
            // A new set is built on every call so peers from an earlier run do not survive.
            // setPeerFilesystemUuid receives this set object, and later calls never change it.
            peerUuids = new HashSet<String>();
            // Multimap.values() yields every config under every key, so members with several
            // outgoing configs contribute all of their peers.
            Collection<ReplVmConfiguration> replConfigs =
                    (realTimeOutgoingReplVmConfigByPelvemexUuidMap.isEmpty()) ?
                            new ArrayList<ReplVmConfiguration>() : realTimeOutgoingReplVmConfigByPelvemexUuidMap.values();
            addNonEmptyPeerFilesystemUuids(replConfigs);

            // Incoming peers are merged into the same set as the outgoing ones.
            replConfigs =
                    (realTimeIncomingReplVmConfigByPelvemexUuidMap.isEmpty()) ?
                            new ArrayList<ReplVmConfiguration>() :
                            realTimeIncomingReplVmConfigByPelvemexUuidMap.values();
            addNonEmptyPeerFilesystemUuids(replConfigs);
            // Replaces the manager's cache with this set, which getPeerFilesystemIds then reports.
            setPeerFilesystemUuid(peerUuids);
        }

        /**
         * Adds each non-blank peer filesystem UUID except the fixed literal compared below;
         * duplicates fold together in the set.
         */
        private void addNonEmptyPeerFilesystemUuids(Collection<ReplVmConfiguration> replConfigs) {
            if (CollectionUtils.isNotEmpty(replConfigs)) {
                for (ReplVmConfiguration replConfig : replConfigs) {
                    // Blank values and that literal are never added.
                    if (StringUtils.isNotBlank(replConfig.getPeerFilesystemUUID()) &&
                            (!replConfig.getPeerFilesystemUUID().equals("00000000-0000-0000-0000-000000000000"))) {
                        peerUuids.add(replConfig.getPeerFilesystemUUID());
                    }
                }
            }
        }

        /**
         * Step 0. For every incoming config that names a failover group, a missing group is
         * created as FailoverNormalSecondary from the config's name, dirs, id and target key. An
         * existing group is synced to those values and saved only if something differed. Errors
         * are collected by message and logged once at the end.
         */
        private void addMissingNormalSecondaryGroups() {

            // Filled only after a successful creation. An existing group is therefore compared and
            // possibly saved once for each incoming config that names it.
            Set<String> addedOrExistingSyntheticGroupIds = new HashSet<>();
            // Maps each distinct error text to the group ids that hit it, so repeated failures
            // share one log entry.
            Map<String, List<String>> failedToCreateGroupIdsExceptionMap = new HashMap<>();

            for (ReplVmConfiguration replConfig : realTimeIncomingReplVmConfigByPelvemexUuidMap.values()) {
                String groupId = replConfig.getFailoverGroupId();

                // Configs not attached to a group are skipped.
                if (StringUtils.isBlank(groupId)) {
                    // not part of a service group; nothing to do
                    continue;
                }

                // Looked up by the config's group id, which the created group reuses.
                FailoverGroup existingFog = (FailoverGroup) getServiceGroupManager().getServiceGroup(groupId);
                boolean hasExistingSericeGroupById = (existingFog != null);
                boolean inAlreadyCheckedMap = addedOrExistingSyntheticGroupIds.contains(groupId);

                // The tag is "from " followed by the config's source address when it has one,
                // otherwise "incoming".
                String tag = StringUtils.isNotBlank(replConfig.getSourceIpAddressFromSource()) ? "from " + replConfig.getSourceIpAddressFromSource() : "incoming";

                // Creation branch: the group does not exist and was not created earlier in this
                // pass.
                if (! inAlreadyCheckedMap && ! hasExistingSericeGroupById) {
                    // A config without a failover state counts as FailoverNormalSecondary.
                    DRFailoverState state = replConfig.getDRFailoverState() == null ? DRFailoverState.FailoverNormalSecondary : replConfig.getDRFailoverState();
                    // A config in any other state cannot seed a secondary group; the error is
                    // collected for the end-of-pass log.
                    if (state != DRFailoverState.FailoverNormalSecondary){
                        String exceptionMsg = "Discovered VM replication config failover state of '" + state.name() + "' does not match the VM's current synethic state.  Unable to create synthetic failover group.";
                        logger.warn("Failed creating synthetic failover group. Failover state of VM " + replConfig.getVmName() + " from repl config is " + state + ", expecting DRFailoverState.FailoverNormalSecondary");
                        addExceptionToErrorMap(exceptionMsg, failedToCreateGroupIdsExceptionMap, groupId); // collect these for later logging
                        continue;
                    }
                    try {
                        // Seeded from the incoming config. The empty strings and positional flags
                        // are passed to the constructor unchanged.
                        FailoverGroup syntheticFailoverGroup =
                            new FailoverGroup(replConfig.getFailoverGroupName(), "", tag, replConfig.getFailoverSourceDir(), replConfig
                                .getFailoverDestDir(), "", ServiceGroupCreatorType.REPLICATION, state, ReplVmConfiguration.DEFAULT_LAG_TRESHOLD_MINUTES, true,
                                true, null, false);
                        // The group takes the id from the config, so this group has the same id as
                        // the group the config names.
                        syntheticFailoverGroup.setId(groupId);
                        syntheticFailoverGroup.setSrmTargetKey(replConfig.getFailoverSrmTargetKey());
                        syntheticFailoverGroup.setLocalFilesystemUuid(filesystemId);

                        // Expected to return that same id, which the assertion below checks when
                        // assertions are enabled.
                        String createdGroupId = getServiceGroupManager().createServiceGroup(syntheticFailoverGroup);
                        debugPoint("addMissingNormalSecondaryGroups:createServiceGroup");

                        assert createdGroupId.equals(groupId)
                            :
                            "Failed to create synthetic service group with groupId " + groupId + " sent from an incoming repl config. Instead created synthetic group Id " + createdGroupId;

                        logDebugMessage(String.format("Created FailoverNormalSecondary service group: {groupId: %s, sourceSubdir: %s, destSubdir: %s, srmTargetKey: %s}", groupId, replConfig.getFailoverSourceDir(), replConfig.getFailoverDestDir(), replConfig
                            .getFailoverSrmTargetKey()));
                        // Recorded so further configs naming the same group do not try to create
                        // it again.
                        addedOrExistingSyntheticGroupIds.add(groupId);
                    } catch (Exception e) {
                        // The message, or the backtrace when the message is blank, becomes the key
                        // that groups failed ids.
                        String exceptionMsg = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : Log.backtrace(e);
                        addExceptionToErrorMap(exceptionMsg, failedToCreateGroupIdsExceptionMap, groupId); // collect these for later logging
                    }
                }else if ( ! inAlreadyCheckedMap && hasExistingSericeGroupById){
                    // Update branch: existing group, not created in this pass. Only groups that
                    // are or become FailoverNormalSecondary are synced.
                    boolean updateGroup = false;

                    // A former primary that was waiting for reverse replication becomes a
                    // secondary again. Its live destination subdir and members are cleared.
                    if ( existingFog.getState() == DRFailoverState.FailoverFormerPrimaryExpectingReverse ){
                        existingFog.setState(DRFailoverState.FailoverNormalSecondary);
                        existingFog.setLiveDestSubdir("");
                        existingFog.removeAllMembers(); // clear out the live snapshot vms after a reverse replication
                        updateGroup = true;
                    }
                    // sync the group's config with the incoming repl config, noting whether anything changed
                    if(existingFog.getState() == DRFailoverState.FailoverNormalSecondary) {
                        // dest subdir
                        String failoverDestDir = StringUtils.isNotBlank(replConfig.getFailoverDestDir()) ? replConfig.getFailoverDestDir() : "";
                        // Null and blank both count as "", so a change from null to "" does not
                        // count as an update.
                        String existingFogDestDir = StringUtils.isNotBlank(existingFog.getDestSubdir()) ? existingFog.getDestSubdir() : "";
                        // updateGroup accumulates with OR. Setters run whether or not the value
                        // changed, so the saved group always carries the config's values.
                        updateGroup = updateGroup || ! failoverDestDir.equals(existingFogDestDir);
                        existingFog.setDestSubdir(failoverDestDir);

                        // source subdir
                        String failoverSourceDir = StringUtils.isNotBlank(replConfig.getFailoverSourceDir()) ? replConfig.getFailoverSourceDir() : "";
                        String existingFogSourceDir = StringUtils.isNotBlank(existingFog.getSourceSubdir()) ? existingFog.getSourceSubdir() : "";
                        updateGroup = updateGroup || ! failoverSourceDir.equals(existingFogSourceDir);
                        existingFog.setSourceSubdir(failoverSourceDir);

                        // srm target key
                        String failoverTargetKey = StringUtils.isNotBlank(replConfig.getFailoverSrmTargetKey()) ? replConfig.getFailoverSrmTargetKey() : "";
                        String existingSrmTargetKey = StringUtils.isNotBlank(existingFog.getSrmTargetKey()) ? existingFog.getSrmTargetKey() : "";
                        updateGroup = updateGroup || ! failoverTargetKey.equals(existingSrmTargetKey);
                        existingFog.setSrmTargetKey(failoverTargetKey);

                        // tag
                        String existingTag = StringUtils.isNotBlank(existingFog.getTag()) ? existingFog.getTag() : "";
                        // Compared against the tag derived from this config's source address.
                        updateGroup = updateGroup || ! tag.equals(existingTag);
                        existingFog.setTag(tag);

                        // group name
                        String groupName = StringUtils.isNotBlank(replConfig.getFailoverGroupName()) ? replConfig.getFailoverGroupName() : "";
                        String existingGroupName = StringUtils.isNotBlank(existingFog.getName()) ? existingFog.getName() : "";
                        updateGroup = updateGroup || ! groupName.equals(existingGroupName);
                        existingFog.setName(groupName);
                    }
                    // Saved only when a value differed or the group was converted from a former
                    // primary.
                    if (updateGroup) {
                        try {
                            // update group
                            getServiceGroupManager().updateFailoverGroup(existingFog);
                            debugPoint("addMissingNormalSecondaryGroups:updateFailoverGroup");
                        } catch (ServiceGroupException e) {
                            String exceptionMsg = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : Log.backtrace(e);
                            addExceptionToErrorMap(exceptionMsg, failedToCreateGroupIdsExceptionMap, groupId);
                        }
                    }

                }
            }
            // One log entry per distinct error text, listing the group ids that hit it.
            if (failedToCreateGroupIdsExceptionMap.size() > 0) {
                for (String exceptionMsg : failedToCreateGroupIdsExceptionMap.keySet()) {
                    List<String> failedToCreateGroupIds = failedToCreateGroupIdsExceptionMap.get(exceptionMsg);
                    Log.log(Log.Message.RECOVERY_CREATE_SYNTHETIC_FAILOVER_GROUP_FAILED,
                        new Object[] { Util.listToString(failedToCreateGroupIds, "", 10), exceptionMsg });
                }
            }
        }

        /**
         * Get-or-create list per error message, then append the group id.
         */
        private void addExceptionToErrorMap(String exceptionMsg, Map<String, List<String>> failExceptionsToIdsMap, String groupId) {
            List<String> failedToCreateGroupIds = failExceptionsToIdsMap.get(exceptionMsg);
            if (failedToCreateGroupIds == null) {
                failedToCreateGroupIds = new ArrayList<>();
                failExceptionsToIdsMap.put(exceptionMsg, failedToCreateGroupIds);
            }
            failedToCreateGroupIds.add(groupId);
        }
    }

    /**
     * Returns true when the VM's single outgoing config is on the group's repl link, is a valid
     * source config, names this group or no group, and has the group's lag threshold. A differing
     * threshold is fixed here instead. Example: group 30 min, config 60 min, so
     * setLagThresholdInMinutes sets 30 and true is returned. If that call throws, false is
     * returned and the config is rebuilt later.
     */
    private boolean isReplConfigSameAfterUpdateLagThreshold(String vmInstanceId, String pelvemexUuid, FailoverGroup fog) {
        // No outgoing config means the VM is treated as inconsistent and gets one created.
        Collection<ReplVmConfiguration> vmReplConfigs = getReplManager().findOutgoingReplVmConfigurations(vmInstanceId);
        if (CollectionUtils.isEmpty(vmReplConfigs)) {
            return false;
        }
        // Checked only with assertions enabled; otherwise the first config is examined.
        assert vmReplConfigs.size() == 1 : "vmReplConfigs size: " + vmReplConfigs.size() +  ". Number of repl configs should not exceed 1";
        ReplVmConfiguration vmReplConfig = vmReplConfigs.iterator().next();
        assert vmReplConfig != null : "vmReplConfig is null ";
        // The repl link comparison ignores case; a blank link counts as inconsistent.
        if (vmReplConfig != null && (!Strings.isNullOrEmpty(vmReplConfig.getReplLink()) && vmReplConfig.getReplLink().equalsIgnoreCase(fog.getReplLinkId()))) {
            if (!vmReplConfig.isValidSrmSourceReplConfiguration()) {
                return false;
            }
            // A blank group id on the config is accepted; a different id, compared without regard
            // to case, is not.
            if ((!Strings.isNullOrEmpty(vmReplConfig.getFailoverGroupId()) && !vmReplConfig.getFailoverGroupId().equalsIgnoreCase(fog.getId()))) {
                return false;
            }
            // Ints compared directly, so any difference triggers the update.
            if (fog.getReplConfigLagThresholdMin() != vmReplConfig.getLagThresholdMinutes()) {
                try {
                    replManager.setLagThresholdInMinutes(vmInstanceId, vmReplConfig.getReplLink(), fog.getReplConfigLagThresholdMin(),
                        true, true);
                } catch (PelvemexException e) {
                    LogThrottler.logDaily(Log.Message.RECOVERY_UPDATE_LAG_THRESHOLD_FAILED, vmInstanceId, Log.backtrace(e));
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares the group's and the VM's jobs for each of five id prefixes, using the first job of
     * each list whose id starts with the prefix. Jobs whose ids match none of the prefixes are not
     * compared. Example: the group has an Hourly_ job and the VM has none, so the result is false.
     */
    private boolean isSameSchedule(List<SnapshotJob> groupSnapshotJobs, List<SnapshotJob> vmSnapshotJobs) {
        String[] scheduleIds = new String[] { "Hourly_", "Daily_", "Weekly_", "Monthly_", "Quarterly_" };
        for (String schedule : scheduleIds) {
            SnapshotJob groupJob = getJobByType(schedule, groupSnapshotJobs);
            SnapshotJob vmJob = getJobByType(schedule, vmSnapshotJobs);

            // Any prefix whose pair differs ends the comparison with false.
            if (!hasSameParameters(groupJob, vmJob)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both missing counts as the same and exactly one missing counts as different. Otherwise
     * schedule, replica retention, consistency, retention and deleted flag must all match.
     */
    private boolean hasSameParameters(SnapshotJob groupJob, SnapshotJob vmJob) {
        if (groupJob == null && vmJob == null) {
            return true;
        } else if (groupJob != null && vmJob != null) {
            if (!groupJob.getSchedule().equals(vmJob.getSchedule())) {
                return false;
            }
            if (groupJob.getReplicaRetentionMinutes() != vmJob.getReplicaRetentionMinutes()) {
                return false;
            }
            if (!groupJob.getConsistency().equals(vmJob.getConsistency())) {
                return false;
            }
            if (groupJob.getRetentionMinutes() != vmJob.getRetentionMinutes()) {
                return false;
            }
            if (groupJob.getDeleted() != vmJob.getDeleted()) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * First non-null job whose id starts with the prefix, or null when none does.
     */
    private SnapshotJob getJobByType(String scheduleId, List<SnapshotJob> jobs) {
        for (SnapshotJob job : jobs) {
            if (job == null) {
                continue;
            }
            if (job.getId().startsWith(scheduleId)) {
                return job;
            }
        }
        return null;
    }

    /**
     * With hfsEnabled, high-frequency snapshots are enabled and an RPOSnapshot record is saved.
     * Otherwise they are deleted. The record is what updateSnapshotSchedule checks to detect
     * drift. Failures are logged with the step name ("enable", "persist", "disable") and never
     * thrown.
     */
    @Override
    public void updateSrmHfsConfiguration(String groupId, boolean hfsEnabled, VirtualMachine vm) {
        // A null VM is logged and ignored.
        if (vm == null) {
            String msg = "Failed to update SRM HFS configuration for a VM in group '" + groupId + "'.  The requested VM is null.";
            logger.error(msg);
            return;
        }
        String pelvemexUuid = vm.getPelvemexUuid();
        String instanceUuid = vm.uuid();
        HypervisorType hypervisorType = vm.getHypervisorType();
        RPOSnapshotManager rpoMgr = RPOSnapshotManagerImpl.getInstance();
        if (hfsEnabled) {
            try {
                // If enabling throws, no record is saved and the outer catch logs "enable".
                rpoMgr.enableHighFrequencySnapshots(pelvemexUuid, true);
                RPOSnapshot rpoSnapshot = new RPOSnapshot(pelvemexUuid, instanceUuid, hypervisorType);
                try {
                    // A failed save is logged as "persist" while enabling stays in effect.
                    rpoMgr.saveRPOSnapshot(rpoSnapshot);
                } catch (Exception e) {
                    Log.log(Log.Message.RECOVERY_CONFIGURE_HFS_FOR_SVG_VM_FAILED, new Object[] { "persist", groupId, pelvemexUuid, e.toString() });
                }
            } catch (Exception e) {
                Log.log(Log.Message.RECOVERY_CONFIGURE_HFS_FOR_SVG_VM_FAILED, new Object[] { "enable", groupId, pelvemexUuid, e.getMessage() });
            }
        } else {
            try {
                // Only RPOSnapshotException is caught on the disable path.
                rpoMgr.deleteHighFrequencySnapshots(pelvemexUuid);
            } catch (RPOSnapshotException e) {
                Log.log(Log.Message.RECOVERY_CONFIGURE_HFS_FOR_SVG_VM_FAILED, new Object[] { "disable", groupId, pelvemexUuid, e.getMessage() });
            }
        }
    }

    /**
     * Convert failover group to primary and reverse its replication.
     *
     * @param group the failover group to convert
     * @param replicationSettings settings sent by the SRA, may be null
     */
    protected void convertFailoverGroupToPrimary(FailoverGroup group, ReplicationSettings replicationSettings) throws RecoveryException {
        // Set from the first member that has an incoming config, or failing that an outgoing one.
        // Its source address then selects an existing repl link back to the peer.
        ReplVmConfiguration replConfig = null;
        ReplLink replLink = null;
        String syntheticGroupDestinationIp = "";
        List<VirtualMachine> groupVms = new ArrayList<>();

        logDebugMessage("Performing reverse replication: converting failover group to primary");
        // Fetch the latest repl configs for all the group members.
        // Reverse replication is attempted along the existing repl settings first. If no repl link is found,
        // look for an available path to replicate on.
        Map<String, ReplVmConfiguration> realTimeIncomingReplVmConfigByPelvemexUuidMap = getReplManager()
                .fetchLatestFilesystemIncomingReplConfigsWithPelvemexUuidKeys();
        // Local maps fetched for this call; the reconciler's maps are not used.
        Multimap<String, ReplVmConfiguration> realTimeOutgoingReplVmConfigByPelvemexUuidMap = getReplManager()
                .fetchLatestFilesystemOutgoingReplConfigsWithPelvemexUuidKeys();

        // The loop stops at the first member with a usable config. groupVms therefore holds only
        // the members visited up to that point, and the null-settings branch later applies
        // schedules to those VMs only.
        if (CollectionUtils.isNotEmpty(group.getAllMembers())) {
            // Existing failover group: look for a repl config of one of its members to reuse its path.
            Iterator<ServiceGroupMember> iter =  group.getAllMembers().iterator();
            // Walks the members in collection order until a config is found.
            while (iter.hasNext()) {
                ServiceGroupMember member = iter.next();
                // Members the hypervisor does not know are left out of groupVms.
                VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(member.getInstanceUuid());
                if (vm != null) {
                    groupVms.add(vm);
                }

                // The incoming config is preferred; the outgoing multimap is a fallback.
                replConfig = realTimeIncomingReplVmConfigByPelvemexUuidMap.get(member.getId());
                if (replConfig == null) {
                    // No incoming config: fall back to the member's outgoing configs, stopping at the
                    // first enabled SRM one (otherwise the last one examined is kept).
                    Collection<ReplVmConfiguration> replConfigs = realTimeOutgoingReplVmConfigByPelvemexUuidMap
                            .get(member.getId());
                    if (CollectionUtils.isNotEmpty(replConfigs)) {
                        for (ReplVmConfiguration candidateConfig : replConfigs) {
                            replConfig = candidateConfig;
                            if (ReplManager.isEnabledSrmReplConfig(candidateConfig)) {
                                break;
                            }
                        }
                    }
                }

                // A config was found, so no further members are visited.
                if (replConfig != null) {
                    logDebugMessage("Found an existing outgoing repl config for failover group '" + group.getId() +
                            "' while converting it to FailoverPrimary.  Will use this repl config '" +
                            replConfig.getReplId() + "'.");
                    break;
                }
            }

            if (replConfig == null) {
                logDebugMessage("Failed to find an incoming repl vm configuration for group " + group.getId()
                        + " while converting the group to FailoverPrimary");
            } else {
                logDebugMessage("Found existing repl config for group " + group.getId() +
                        ". ReplConfig Info {replId:'" + replConfig.getReplId() + "'" +
                        ", replLinkId:'" + replConfig.getReplLink() + "'" +
                        ", isSource:'" + Boolean.toString(replConfig.isSource()) + "'" +
                        ", sourceIpAddressFromSource:'" + replConfig.getSourceIpAddressFromSource() + "'}"
                );
                // The peer's source address becomes the destination of reverse replication.
                syntheticGroupDestinationIp = replConfig.getSourceIpAddressFromSource();
                if (StringUtils.isNotBlank(syntheticGroupDestinationIp)) {
                    // The first link with that destination is used.
                    Collection<ReplLink> replLinks = getReplManager()
                            .getReplLinksByDestinationIp(syntheticGroupDestinationIp);
                    if (CollectionUtils.isNotEmpty(replLinks)) {
                        replLink = replLinks.iterator().next();
                    }
                }

                if (replLink == null) {
                    logDebugMessage("Unable to locate candidate repl config with the required destination IP '" +
                            syntheticGroupDestinationIp + "'.");
                }
            }
        } else {
            // Note: Allowed to fall through to create a new replLink if this code path reached on an "empty"
            // group.
            logDebugMessage("Converting a empty failover group " + group.getId() + " to FailoverPrimary.");
        }

        // No reusable link: test this appliance's data IPs against the destination and create a
        // new link from the first one that passes.
        if (replLink == null) {
            // Get the appliance data IP addresses to use as the source of a new repl link
            List<ApplianceIp> dataIPs = Util.getApplianceDataIps();

            // The global config supplies the auth key and port; defaults are used if it is unavailable.
            ReplGetGlobalConfigInfo globalConfig = null;
            // Supplies the local auth key and server port; fixed values are used if it cannot be
            // read.
            try {
                globalConfig = getReplManager().getGlobalConfig();
            } catch (PelvemexException e1) {
                logDebugMessage("Unable to retrieve repl global config for synthetic failover group " + group.getId()
                        + ". Exception: " + Log.backtrace(e1));
            }

            // Used when the global config is unavailable.
            String destinationAuthKey = "";
            int destinationPort = 1304;
            if (globalConfig != null) {
                destinationAuthKey = globalConfig.getLocalAuthkey();
                destinationPort = globalConfig.getServerPortNumber();
            } else {
                logDebugMessage("Replication global config is not found. " +
                        "Using default values: {'destinationAuthKey':'***','destinationPort':" + destinationPort + "}");
            }

            // Find a local data IP that can reach the destination.
            String dataIpToUse = null;
            logDebugMessage("Looking for a replication link IP to use as a source IP for service group '" +
                    group.getId() + "'.");
            if (CollectionUtils.isNotEmpty(dataIPs)) {
                logDebugMessage("Found " + dataIPs.size() + " replication links to verify as " +
                        "the source IP for the service group.");
                CommonReplErrorCode errorCode;
                // Each data IP is tried in turn; the first that tests without error becomes the
                // source, and a PelvemexException only skips that IP.
                for (ApplianceIp appIp : dataIPs) {
                    // Each IP is tested in list order; the first success stops the loop.
                    String sourceIpAddress = appIp.getIp();
                    try {
                        errorCode = ReplManager.getInstance().testReplDestination(syntheticGroupDestinationIp,
                                destinationAuthKey, sourceIpAddress, destinationPort, false);
                        if (errorCode.isNoError()) {
                            dataIpToUse = sourceIpAddress;
                            logDebugMessage("Sucessfully tested and will use Repl IP '" + dataIpToUse +
                                    "' for the new destination link for service group '" + group.getId() + "'.");
                            break;
                        }
                    } catch (PelvemexException e) {
                        logDebugMessage("Failed to locate a replication link IP to use as the source IP for service " +
                                "group '" + group.getId() + "', reason: " + e.toString());
                    }
                }
            }

            // No reachable source IP. At this point the group has not been changed, so the throw
            // leaves it as it was.
            if (dataIpToUse == null) {
                String errorMessage = "Unable to find a valid data IP on this appliance to use as replication source IP while processing service group " +
                        group.getName() + " with ID " + group.getId() +
                        ". Please verify replication and network connectivity between source and destination vmstores";
                logDebugMessage(errorMessage + ".  Unable to obtain the appliance data IP.");
                throw new RecoveryException(errorMessage);
            }

            // These schedule strings and bandwidth values are passed to createReplLink as they
            // are.
            String startTime = "0 0 8 ? * mon-fri";
            String endTime = "0 0 18 ? * mon-fri";
            long peakBandwidth = 10;
            long nonPeakBandwith = 99999;

            // Create the repl link using the locally identified local IP address and given destination IP address.
            try {
                replLink = getReplManager().createReplLink(syntheticGroupDestinationIp, dataIpToUse,
                        syntheticGroupDestinationIp, destinationPort, destinationAuthKey, false,
                        startTime, endTime, peakBandwidth, nonPeakBandwith);
                // This RecoveryException is not caught by the PelvemexException handler below, so
                // it propagates unchanged.
                if (replLink == null) {
                    String nullReplLinkError = "Failed to create repl link for groupId " + group.getId() +
                            " for reverse replication.";
                    logDebugMessage(nullReplLinkError);
                    throw new RecoveryException(nullReplLinkError);
                }

                Log.log(Log.Message.SRA_REVERSE_REPLICATION_CREATE_REPL_LINK_COMPLETE_FOR_NEW_PRIMARY_GROUP_EVENT,
                        new Object[]{group.getId(), replLink.toString()});

                debugPoint("convertFailoverGroupToPrimary:createReplLink");
            } catch (PelvemexException e) {
                String errorMessage = "Unable to create replication path for synthetic failover group " + group.getId();
                logDebugMessage(errorMessage + ". Exception: " + Log.backtrace(e));
                throw new RecoveryException(errorMessage);
            }
        }

        // Update the failover group with the destination repl link.  Later updateFailoverGroup will be invoked with
        // the updated information.
        group.setReplLinkId(replLink.getId());

        // Also update FO group state
        if (group.getState() == DRFailoverState.FailoverPrimary) {
            // An existing FailoverPrimary group keeps its state and its target key.
            logger.warn("Group " + group.getName() + " with ID " + group.getId() +
                    " is already in FailoverPrimary state.");
        } else {
            // A new random target key is generated only on this transition.
            group.setState(DRFailoverState.FailoverPrimary);

            // A new SrmTargetKey is generated when the group becomes FailoverPrimary; otherwise the
            // existing key is kept.
            String srmTargetKey = UUID.randomUUID().toString();
            logDebugMessage(String.format("Generated SrmTargetKey for " +
                    "failover group during FailoverPrimary group conversion: {groupId: %s, srmTargetKey: %s}",
                    group.getId(), srmTargetKey));
            group.setSrmTargetKey(srmTargetKey);
        }

        // When an SRM group is moved to FailoverPrimary state, the live destination directory
        // becomes the source directory of the group.
        group.setSourceSubdir(group.getLiveDestSubdir());
        // Cleared after being copied to the source subdir.
        group.setLiveDestSubdir("");

        // Reset the srm tag for this group.
        group.setTag("");

        // Reverse replication runs before the group is persisted; if it fails, the group is not updated.
        List<Long> replIds = getReplIds(group, realTimeIncomingReplVmConfigByPelvemexUuidMap);
        // replIds come only from members with incoming configs. getReplIds throws on a duplicate
        // id, before any replication is reversed.
        try {
            CommonReplErrorCode replErrCode = getReplManager().getReplicationServiceMultiplexor()
                    .reverseAsyncReplication(replIds, replLink.getReplDestId(), group.getSourceSubdir(),
                            group.getDestSubdir(), group.getSrmTargetKey());

            // Stays null on success.
            String errMsg = null;
            if (!replErrCode.isNoError()) {
                errMsg = Log.log(Log.Message.SRA_REVERSE_REPLICATION_FAILED,
                        new Object[]{StringUtils.join(replIds, ","), group.toString(),
                        ReplManager.getInstance().getErrorCodeMessage(replErrCode, true, ReplicationType.ASYNC)});
            }
            // With assertions enabled a failure stops here; without them the RecoveryException
            // below is thrown.
            assert (errMsg == null) : errMsg;
            if (errMsg != null) {
                logDebugMessage(errMsg);
                throw new RecoveryException(errMsg);
            }

            Log.log(Log.Message.SRA_REVERSE_REPLICATION_CONFIGURED_FAILOVER_FOR_NEW_PRIMARY_GROUP_EVENT,
                    new Object[]{group.toString(), replLink.toString()});

            debugPoint("convertFailoverGroupToPrimary:reverseReplication");
            logDebugMessage("completed refresh replication for groupId " + group.getId());
        } catch (TException e) {
            String exceptionMsg = (StringUtils.isNotBlank(e.getMessage()))? e.getMessage() : e.toString();
            Log.log(Log.Message.SRA_REVERSE_REPLICATION_FAILED,
                    new Object[]{StringUtils.join(replIds, ","), group.toString(), exceptionMsg});
            Log.backtrace(e);
            throw new RecoveryException(e);
        }

        // Second phase: apply the caller's schedule and HFS settings, or generate group schedules,
        // then save the group once.
        try {
            debugPoint("convertFailoverGroupToPrimary:updateFailoverGroup");

            logDebugMessage("Reverse replication converted failover group "
                    + group.getId() + " to FailoverPrimary.");

            // Update SLO setting for the failover group based on the values sent by the SRA.
            List<VirtualMachineSnapshotSchedule> newSnapshotSchedules = null;
            // Settings given: the HFS flag and snapshot schedules come from them.
            if (replicationSettings != null) {
                boolean hfsEnabled = (replicationSettings != null)? replicationSettings.isHfsEnabled():false;
                group.setHfsEnabled(hfsEnabled);

                String enabledStr = (hfsEnabled)? "enabling" : "disabling";
                logDebugMessage("Reverse replication is " + enabledStr +
                        " high frequency snapshot configuration for the failover group members");

                // Compare the requested snapshot schedules with the current ones
                newSnapshotSchedules = replicationSettings.getSnapshotSchedules();
                // The group's current jobs, converted below for comparison with the requested
                // schedules.
                List<SnapshotJob> groupSnapshotJobs =
                        getSnapshotManager().getJobsByTargetIdAndType(
                                new JobTarget(group.getId(), 4));
                List<VirtualMachineSnapshotSchedule> currentSnapshotSchedules =
                        Adapter.toSnapshotSchedules(groupSnapshotJobs);
                // Decides whether the schedules must be rewritten.
                boolean updateSchedule = false;
                // Example: current [Hourly, Daily] and requested [Daily, Hourly] have equal sizes
                // but differ at index 0, so they count as changed; order matters.
                if ((newSnapshotSchedules.size() == 0 ) || hfsEnabled) {
                    // No requested schedule or HighFrequencySnapshotConfig set to true: always update.
                    updateSchedule = true;
                } else if (newSnapshotSchedules.size() != currentSnapshotSchedules.size()) {
                    updateSchedule = true;
                } else {
                    // Compared pairwise by index with Objects.equals.
                    for (int i = 0; i < newSnapshotSchedules.size(); i++) {
                        if (!Objects.equals(newSnapshotSchedules.get(i), currentSnapshotSchedules.get(i))) {
                            updateSchedule = true;
                            break;
                        }
                    }
                }

                // Only a changed schedule or the HFS flag leads to an update.
                if (updateSchedule == true) {
                    logDebugMessage("Service group " + group.getId() +
                            " has snapshotSchedule changed, so its job schedule needs update");
                    for (VirtualMachineSnapshotSchedule schedule : newSnapshotSchedules) {
                        logDebugMessage("ReplicationSettings is: " + schedule.toString());
                    }

                    // HFS off: the requested schedules become the group schedules. HFS on: the
                    // requested schedules are not applied; the lag threshold is set to the
                    // high-frequency default and each member VM gets HFS.
                    if (!hfsEnabled) {
                        // If hfs is disabled, we use snapshot schedules sent by SRM.
                        getSnapshotManager().updateServiceGroupSchedules(
                                newSnapshotSchedules, group.getId(), group.isHfsEnabled());
                    } else {
                        // If hfs is enabled, use the high frequency defaults.
                        group.setReplConfigLagThresholdMin(RPOSnapshotManagerImpl.HIGH_FREQUENCY_DEFAULT_RPO_IN_MIN);
                        // Make update to every group VMs
                        if (CollectionUtils.isNotEmpty(group.getAllMembers())) {
                            // Members the hypervisor cannot find are logged and skipped.
                            for (ServiceGroupMember member: group.getAllMembers()) {
                                VirtualMachine vm =
                                        getHypervisorMultiplexor().virtualMachineByUuid(member.getInstanceUuid());
                                if (vm != null) {
                                    updateSrmHfsConfiguration(group.getId(), group.isHfsEnabled(), vm);
                                } else {
                                    logDebugMessage(
                                            "service group member : " + member.getInstanceUuid() + "is not found.");
                                }
                            }
                        }
                    }
                } else {
                    logDebugMessage("Service group " + group.getId() + " has no snapshotSchedule changed");
                }
            } else {
                // No settings: fetch or generate the group's job templates and copy them to the
                // VMs collected earlier.
                List<SnapshotJob> groupSnapshotJobs = null;
                try {
                    // If this throws, the templates stay null and the VMs are skipped.
                    groupSnapshotJobs =
                            getSnapshotManager().fetchOrGenerateSnapshotJobsForServiceGroup(
                                    group.getId(), true,
                                    RbacManagerImpl.getInstance().getInternalOpAuditEventUserName());
                } catch (IOException e1) {
                    logDebugMessage("Failed to update service group level snapshot schedules for groupId " +
                            group.getId());
                }

                if (groupSnapshotJobs != null && CollectionUtils.isNotEmpty(groupVms)) {
                    List<String> vmIdsFailedToSchedule = new ArrayList<>();
                    Set<String> vmIdsForWarehouseRefresh = new HashSet<>();
                    // vmIdsForWarehouseRefresh grows with each VM, and the finally block pushes
                    // the whole set after every VM, so earlier ids are sent again on each later
                    // iteration.
                    for (VirtualMachine vm : groupVms) {
                        try {
                            getSnapshotManager().saveSnapshotJobsForVmFromTemplate(groupSnapshotJobs, vm,
                                    RbacManagerImpl.getInstance().getInternalOpAuditEventUserName(), false);
                            vmIdsForWarehouseRefresh.add(vm.uuid());
                        } catch (IOException e) {
                            vmIdsFailedToSchedule.add(vm.uuid());
                        } finally {
                            // Runs even when saving that VM's jobs failed.
                            getReplManager().updateWarehouse(vmIdsForWarehouseRefresh);
                        }
                        // HFS setup follows the group flag even if the schedule copy failed.
                        updateSrmHfsConfiguration(group.getId(), group.isHfsEnabled(), vm);
                    }

                    // Failed VMs are logged together and do not fail the conversion.
                    if (CollectionUtils.isNotEmpty(vmIdsFailedToSchedule)) {
                        logger.error("Reverse replication failed to configure snapshot schedules for the group " +
                                group.getId() + " members: " + StringUtils.join(vmIdsFailedToSchedule, ","));
                    } else {
                        logDebugMessage("Updated failover group " + group.getId() + " members snapshot schedules " +
                                "after becoming a FailoverPrimary group during reverse replication.");
                    }
                }
            }
            // One save persists the link, state, key, subdirs, tag, HFS flag and threshold set
            // above. Any exception in this block becomes a RecoveryException.
            getServiceGroupManager().updateFailoverGroup(group);
        } catch (Exception e) {
            logDebugMessage("Failed to update service group level snapshot schedules for groupId " + group.getId());
            throw new RecoveryException(e);
        }
    }

    /**
     * Creates a new {@code FailoverWorkflow} object.
     *
     * @param groupId The failover group ID.
     * @param type The workflow type.
     * @return {@code FailoverWorkflow} object.
     * @throws RecoveryException if the workflow cannot be created
     */
    protected FailoverWorkflow getFailoverWorkflow(String groupId, FailoverWorkflow.Type type) throws RecoveryException {
        // The current API session context is handed to the workflow.
        ApiSessionContext ctx = ApiSessionContext.getApiSessionContext();
        try {
            // A ServiceGroupException from the constructor is wrapped as RecoveryException.
            return new FailoverWorkflow(groupId, type, ctx);
        } catch (ServiceGroupException e) {
            throw new RecoveryException(e);
        }
    }

    /**
     * The refresh runs before the lock is taken, so the reconcile it may start, which takes the
     * same lock, finishes before this operation holds it.
     */
    @Override
    public FailoverWorkflowResultWrapper testFailoverStart(String groupId) throws RecoveryException {
        // Refresh the recovery environment before the operation
        refreshRecoveryEnvironment(groupId, "testFailoverStart");

        // Lock acquired to guard against concurrent failover group changes
        ServiceGroupManager.lock.lock();
        try {

            FailoverWorkflowResultWrapper resultWrapper = new FailoverWorkflowResultWrapper();

            // Target InTestFailover, base NormalSecondary, members required.
            FailoverGroupFetchValidationWrapper operationValidation = fetchAndValidateFailoverGroup(
                    groupId, DRFailoverState.FailoverInTestFailover, DRFailoverState.FailoverNormalSecondary, true,
                    "testFailoverStart");
            // Already in test failover: done, with no job id.
            if (operationValidation.isValidGroupInExpectedState() == true) {
                resultWrapper.jobCompleted = true;
                return resultWrapper;
            }

            // Perform operation.
            int groupMemberSize = operationValidation.group.getAllMembers().size();
            logDebugMessage("Performing failover on test failover group '" + groupId + "' " +
                    "containing " + groupMemberSize + " members.");
            // Returns the id of a matching running workflow or of a newly started one.
            resultWrapper.jobId = performFailoverOperation(groupId, FailoverWorkflow.Type.FAILOVER_TEST);
            logDebugMessage("Completed performing test failover on failover group '" + groupId + "'.");

            debugPoint("testFailoverStart:performFailoverOperation");

            return resultWrapper;
        } finally {
            // Unlock
            ServiceGroupManager.lock.unlock();
        }
    }

    /**
     * Unlike testFailoverStart, validation can be skipped by the certification testing flag. The
     * workflow then starts whatever state the group is in.
     */
    @Override
    public FailoverWorkflowResultWrapper failover(String groupId) throws RecoveryException {
        // Refresh the recovery environment before the operation
        refreshRecoveryEnvironment(groupId, "failover");

        // Lock acquired to guard against concurrent failover group changes
        ServiceGroupManager.lock.lock();
        try {
            FailoverWorkflowResultWrapper resultWrapper = new FailoverWorkflowResultWrapper();
            FailoverGroupFetchValidationWrapper operationValidation = new FailoverGroupFetchValidationWrapper();

            // Preloaded so the audit below has a group even when validation is skipped.
            FailoverGroup group = (FailoverGroup) getServiceGroupManager().getServiceGroup(groupId);

            operationValidation.group = group;
            operationValidation.inExpectedState = true;

            if (!Constants.isVMwareCertificationTestingEnabled()) {
                // Target PromotedSecondary, base NormalSecondary, members required.
                operationValidation = fetchAndValidateFailoverGroup(
                        groupId, DRFailoverState.FailoverPromotedSecondary, DRFailoverState.FailoverNormalSecondary,
                        true, "failover");

                if (operationValidation.isValidGroupInExpectedState() == true) {
                    resultWrapper.jobCompleted = true;
                    return resultWrapper;
                }
            }

            // Audit the failover directory used by this group
            Log.log(Log.Message.RECOVERY_CONFIGURE_FAILOVER_DIR_AUDIT,
                    new Object[]{groupId, operationValidation.group.getDestSubdir()});

            // Perform operation.
            int groupMemberSize = operationValidation.group.getAllMembers().size();
            logDebugMessage("Performing failover on failover group '" + groupId + "' " +
                    "containing " + groupMemberSize + " members.");
            // The audit entry above records the group's destination subdir before the workflow
            // starts.
            resultWrapper.jobId = performFailoverOperation(groupId, FailoverWorkflow.Type.FAILOVER);
            logDebugMessage("Completed performing failover on failover group '" + groupId + "'.");

            debugPoint("failover:performFailoverOperation");

            return resultWrapper;
        } finally {
            // Unlock
            ServiceGroupManager.lock.unlock();
        }
    }
;

    /**
     * Starts at most one failover workflow per group. Queued or running FAILOVER and FAILOVER_TEST
     * jobs are searched. A job for this group with the same type is reused and its id returned; a
     * job with a different type makes this call throw. Otherwise a new workflow is created and
     * started.
     */
    private String performFailoverOperation(String groupId, FailoverWorkflow.Type type) throws RecoveryException {
        List<Workflow> workflows = getJobService().getJobs(Arrays.asList(JobType.FAILOVER, JobType.FAILOVER_TEST),
                Arrays.asList(JobState.QUEUED, JobState.RUNNING));
        if (CollectionUtils.isNotEmpty(workflows)) {
            for (Workflow wf : workflows) {
                // isAssignableFrom is called on the job's class, so it matches when that class is
                // FailoverWorkflow or one of its supertypes.
                if (wf.getClass().isAssignableFrom(FailoverWorkflow.class)) {
                    FailoverWorkflow failoverWorkflow = (FailoverWorkflow) wf;
                    if (failoverWorkflow.getGroupId().equals(groupId)) {
                        // A test failover and a real failover cannot run side by side for one
                        // group.
                        if (type != failoverWorkflow.getType()) {
                            throw new RecoveryException("Unable to perform " + type.name() + ".  Currently running "
                                    + failoverWorkflow.getType().name() + " for group " + groupId);
                        }
                        switch (type) {
                        case FAILOVER:
                            logOperationMessage(Log.Message.SRA_FAILOVER_OPERATION_CURRENTLY_RUNNING_EVENT, groupId);
                            break;
                        case FAILOVER_TEST:
                            logOperationMessage(Log.Message.SRA_TEST_FAILOVER_OPERATION_CURRENTLY_RUNNING_EVENT,
                                    groupId);
                            break;
                        default:
                            break;
                        }
                        // currently running failover job so just exit
                        return wf.getId();
                    }
                }
            }
        }
        // There isn't a failover job running so create a new one
        FailoverWorkflow workflow = getFailoverWorkflow(groupId, type);
        // The -1L argument is passed to doWorkflow unchanged.
        getJobService().doWorkflow(workflow, -1L);
        switch (type) {
        case FAILOVER:
            logOperationMessage(Log.Message.SRA_FAILOVER_OPERATION_SCHEDULED_EVENT, groupId);
            break;
        case FAILOVER_TEST:
            logOperationMessage(Log.Message.SRA_TEST_FAILOVER_OPERATION_SCHEDULED_EVENT, groupId);
            break;
        default:
            break;
        }
        // Id of the workflow just scheduled.
        return workflow.getId();
    }

    /**
     * No environment refresh here; only the group's state decides.
     */
    @Override
    public void testfailoverStop(String groupId) throws RecoveryException {
        ServiceGroupManager.lock.lock();
        try {
            // Target NormalSecondary, base InTestFailover, members required.
            FailoverGroupFetchValidationWrapper operationValidation = fetchAndValidateFailoverGroup(groupId,
                    DRFailoverState.FailoverNormalSecondary, DRFailoverState.FailoverInTestFailover, true,
                    "testFailoverEnd");
            if (operationValidation.isValidGroupInExpectedState()) {
                logDebugMessage(
                        "Group " + groupId + " is already in expected FailoverNormalSecondary state. Nothing to do");
                return;
            }
            // Deletes the temporary clones, then saves the group as FailoverNormalSecondary.
            revertFailoverGroupToNormalSecondary(operationValidation.group);
            logDebugMessage(String.format(
                    "TEST Failover reverted FailoverInTestFailover group to FailoverNormalSecondary: {groupId: %s}",
                    groupId));
            debugPoint("testfailoverStop:revertFailoverGroupToNormalSecondary");
        } finally {
            ServiceGroupManager.lock.unlock();
        }
    }

    @Override
    public void restoreReplication(String groupId) throws RecoveryException {
        // Refreshed before the lock, like the other operations.
        refreshRecoveryEnvironment(groupId, "restoreReplication");
        ServiceGroupManager.lock.lock();
        try {
            // Target FailoverPrimary, base PreparingToFailOver; empty groups are allowed.
            FailoverGroupFetchValidationWrapper validationResult = fetchAndValidateFailoverGroup(groupId,
                    DRFailoverState.FailoverPrimary, DRFailoverState.FailoverPrimaryPreparingToFailOver, false,
                    "restoreReplication");
            if (validationResult.isValidGroupInExpectedState()) {
                // If it's already in expected state, return success without any more work to do.
                return;
            }
            // The group exists and is in one of the valid starting states, transition it to the target state.
            validationResult.group.setState(DRFailoverState.FailoverPrimary);

            // update the groupState
            try {
                // Only the state change is saved; no replication call is made.
                getServiceGroupManager().updateFailoverGroup(validationResult.group);
                debugPoint("restoreReplication:updateFailoverGroup");
            } catch (ServiceGroupException e) {
                throw new RecoveryException(e);
            }
        } finally {
            ServiceGroupManager.lock.unlock();
        }
    }

    @Override
    public void prepareRestoreReplication(String groupId) throws RecoveryException {
        // Refreshed before the lock, like the other operations.
        refreshRecoveryEnvironment(groupId, "prepareRestoreReplication");
        ServiceGroupManager.lock.lock();
        try {
            // Both timers start at the same instant, so the first elapsed figure covers validation
            // as well as the config lookup.
            long functionStart = System.currentTimeMillis();
            long incomingReplConfigLookupStart = functionStart;
            // Target NormalSecondary, base PromotedSecondary, members required.
            FailoverGroupFetchValidationWrapper operationValidation = fetchAndValidateFailoverGroup(groupId,
                    DRFailoverState.FailoverNormalSecondary, DRFailoverState.FailoverPromotedSecondary, true,
                    "restore replication");
            if (operationValidation.isValidGroupInExpectedState()) {
                // If it's already in expected state, return success without any more work to do.
                return;
            }

            Map<String, ReplVmConfiguration> realTimeIncomingReplVmConfigByPelvemexUuidMap = getReplManager()
                    .fetchLatestFilesystemIncomingReplConfigsWithPelvemexUuidKeys();
            // Members without an incoming config are skipped; a duplicate replId throws.
            List<Long> replIds = getReplIds(operationValidation.group, realTimeIncomingReplVmConfigByPelvemexUuidMap);
            logDebugMessage("Elapsed time in locating local incoming repl vm configs: "
                    + (System.currentTimeMillis() - incomingReplConfigLookupStart) + " (millis)");

            long restoreReplicationStart = System.currentTimeMillis();
            // With no replIds the replication call is skipped, but the group is still reverted
            // below.
            if (CollectionUtils.isNotEmpty(replIds)) {
                try {
                    ReplErrorCode replErrCode = getReplService().restoreReplication(replIds);
                    // Other codes are not treated as errors; only success is logged.
                    if (replErrCode == ReplErrorCode.ReplErrNoError) {
                        logDebugMessage("completed restoring replication for group ID " + groupId);
                    }
                } catch (TException e) {
                    throw new RecoveryException(e);
                }
            }
            logDebugMessage("Elapsed time in restoring replication for discovered incoming repl vm configs: "
                    + (System.currentTimeMillis() - restoreReplicationStart) + " (millis)");
            // now that we've performed a prepare replication restoration on the failover group, we can transition it
            // back to FailoverNormalSecondary
            revertFailoverGroupToNormalSecondary(operationValidation.group);
            debugPoint("prepareRestoreReplication:revertFailoverGroupToNormalSecondary");

            logDebugMessage("Elapsed total time in restore replication: "
                    + (System.currentTimeMillis() - functionStart) + " (millis)");
        } finally {
            ServiceGroupManager.lock.unlock();
        }
    }

    /**
     * Performs the work required to transition a failover group back to FailoverNormalSecondary.
     * <p>
     * <b>Note:</b> Assumes that the lock is acquired.
     * </p>
     * @param group failover group to be transitioned
     * @throws RecoveryException
     */
    protected void revertFailoverGroupToNormalSecondary(FailoverGroup group) throws RecoveryException {
        // Delete the live destination subdirectory holding the temporary clones
        long recursiveDeleteStart = System.currentTimeMillis();
        // The directory is deleted before the state changes. A failure throws and leaves the group
        // in its current state.
        try {
            logOperationMessage(Log.Message.SRA_TEST_FAILOVER_STOP_REMOVING_TEMP_CLONES_EVENT, group.getId());
            // Removes the live destination subdir and everything under it.
            getFileOpertionService().recursiveDelete(group.getLiveDestSubdir());
            logDebugMessage("recursively deleted " + group.getLiveDestSubdir());
        } catch (Exception e) {
            String errMsg = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
            logOperationMessage(Log.Message.SRA_TEST_FAILOVER_STOP_ERROR_REMOVING_TEMP_CLONES_EVENT, group.getId(),
                    errMsg);
            // Unable to clean up; return with an error and leave the group in its current state
            throw new RecoveryException(e);
        }
        logDebugMessage("Elapsed time in recursively deleting directories for restore replication: "
                + (System.currentTimeMillis() - recursiveDeleteStart) + " (millis)");
        // group --> FailoverNormalSecondary
        group.setState(DRFailoverState.FailoverNormalSecondary);
        // Nothing remains at the old live destination, so the field is cleared.
        group.setLiveDestSubdir("");
        try {
            // A save failure is rethrown after the directory is already gone.
            getServiceGroupManager().updateFailoverGroup(group);
            debugPoint("revertFailoverGroupToNormalSecondary:updateFailoverGroup");
            logOperationMessage(Log.Message.SRA_TEST_FAILOVER_STOP_SUCCESS_EVENT, group.getId());
        } catch (ServiceGroupException e) {
            throw new RecoveryException(e);
        }
    }

    /**
     * The flags say which group settings changed. A changed link rebuilds every member's repl
     * config. Otherwise, for each member's enabled configs, a changed threshold updates the
     * in-memory config, and a changed dest subdir or name re-runs configureFailover. The summary
     * logs in the finally block run after unlocking, even after a failure.
     */
    @Override
    public void updateFilesystemReplConfigs(String groupId, boolean replLinkChanged, boolean destSubDirChanged,
            boolean alertThresholdInMinChanged, boolean svgNameChanged) throws RecoveryException {
        // Filled as configs are touched and reported in the finally block.
        Set<String> updateReplLinkVms = new HashSet<String>();
        Set<String> updateDestSubDirVms = new HashSet<String>();
        Set<String> updateAlertThresholdVms = new HashSet<String>();
        String newReplLinkId = "";
        String newDestSubdir = "";
        int newAlertThresholdInMin = -1;

        ServiceGroupManager.lock.lock();
        try {
            // The group's current fields are the new values this method pushes to the configs.
            FailoverGroup fog = (FailoverGroup) getServiceGroupManager().getServiceGroup(groupId);
            if (fog == null) {
                throw new RecoveryException("Unable to locate failover group " + groupId
                        + " to update the replication destination.");
            }
            // A changed link needs the group to have a link.
            if (replLinkChanged && StringUtils.isBlank(fog.getReplLinkId())) {
                throw new RecoveryException("Unable to locate an existing replication destination for failover group "
                        + groupId + " to update.");
            }
            // Only FailoverPrimary groups own outgoing configs to update.
            if (fog.getState() != DRFailoverState.FailoverPrimary) {
                throw new RecoveryException("Unable to update replication destination on failover group " + groupId
                        + " when it's not in a failover primary state.");
            }

            // Captured for the summary logs.
            newReplLinkId = fog.getReplLinkId();
            newDestSubdir = fog.getDestSubdir();
            newAlertThresholdInMin = fog.getReplConfigLagThresholdMin();
            // Save the new destination information in the failover group.
            getServiceGroupManager().updateFailoverGroup(fog);

            // A new link cannot be applied in place, so the configs are removed and recreated.
            if (replLinkChanged) {
                logDebugMessage(
                        "ReplLink has changed, old replLink is deleted and new replLink is created for service group "
                                + groupId);
                // Reconfigure the repl configs with new repl link.
                reconfigureReplConfigsForGroupMembers(fog, fog.getReplLinkId(), updateReplLinkVms);
            } else {
                for (ServiceGroupMember member : fog.getAllMembers()) {
                    // Stored configs by instance UUID are tried first.
                    Collection<ReplVmConfiguration> replVmConfigs = getReplManager()
                            .findOutgoingReplVmConfigurations(member.getInstanceUuid());
                    // Falls back to real-time configs keyed by member id, fetched again for each
                    // member without stored configs.
                    if (CollectionUtils.isEmpty(replVmConfigs)) {
                        // Fall back to the outgoing repl vm configs keyed by the member id.
                        Multimap<String, ReplVmConfiguration> realTimeOutgoingReplVmConfigByPelvemexUuidMap = getReplManager()
                                .fetchLatestFilesystemOutgoingReplConfigsWithPelvemexUuidKeys();
                        if (realTimeOutgoingReplVmConfigByPelvemexUuidMap != null) {
                            replVmConfigs = realTimeOutgoingReplVmConfigByPelvemexUuidMap.get(member.getId());
                        }
                    }
                    for (ReplVmConfiguration replVmConfig : replVmConfigs) {
                        // Only enabled configs are updated.
                        if (ReplManager.isEnabledSrmReplConfig(replVmConfig)) {
                            if (alertThresholdInMinChanged) {
                                // Changes the config object in memory; the member is recorded for
                                // the summary log.
                                replVmConfig.setLagThresholdMinutes(fog.getReplConfigLagThresholdMin());
                                updateAlertThresholdVms.add(member.getInstanceUuid());
                                logDebugMessage("ReplVmConfig " + replVmConfig.getReplId()
                                        + " is assigned new alertThresholdInMin "
                                        + fog.getReplConfigLagThresholdMin());
                            }
                            if (destSubDirChanged || svgNameChanged) {
                                // When the destination directory or the service group name of the group is changed,
                                // failover is reconfigured for each vm in the group.
                                try {
                                    // The config's own failover VM dir is kept while the group's
                                    // new dir or name is applied.
                                    getReplManager().configureFailover(replVmConfig.getReplId(), fog,
                                            replVmConfig.getFailoverVmDir());
                                    if (destSubDirChanged) {
                                        updateDestSubDirVms.add(member.getInstanceUuid());
                                        logDebugMessage("ReplVmConfig " + replVmConfig.getReplId()
                                                + " is assigned new destSubDir " + fog.getDestSubdir());
                                    }
                                    if (svgNameChanged) {
                                        logDebugMessage("ReplVmConfig " + replVmConfig.getReplId()
                                                + " service group name has been updated for failover group " + groupId
                                                + " to " + fog.getName());
                                    }
                                } catch (PelvemexException e) {
                                    // The first failure aborts the remaining members; members
                                    // handled earlier keep their new settings.
                                    throw new RecoveryException(
                                            Log.log(Log.Message.RECOVERY_CONFIGURE_FAILOVER_FAILED_DEST_DIR_SVG_NAME,
                                                    groupId, member.getInstanceUuid(), Log.backtrace(e)));
                                }
                            }
                        }
                    }
                }
            }
        } catch (ServiceGroupException e) {
            // Only ServiceGroupException gets this operation event; a RecoveryException passes
            // through without it.
            String errorMsg = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
            logOperationMessage(Log.Message.SRA_UPDATE_REPL_LINK_FAILED_EVENT, groupId, errorMsg);
            throw new RecoveryException(e);
        } finally {
            // Unlocked before the summary logs below.
            ServiceGroupManager.lock.unlock();

            // Runs after failures too, listing whatever was updated before the error.
            if (!updateAlertThresholdVms.isEmpty()) {
                String alertThresholdChangedLog = "Updated alertThresholdInMin to '" + newAlertThresholdInMin
                        + "' for repl configs for VMs [" + StringUtils.join(updateAlertThresholdVms, ",") + "]";
                logDebugMessage(alertThresholdChangedLog);
            }
            if (!updateDestSubDirVms.isEmpty()) {
                String destSubDirChangedLog = "Updated destSubdir to '" + newDestSubdir + "' for repl configs for VMs ["
                        + StringUtils.join(updateDestSubDirVms, ",") + "]";
                logDebugMessage(destSubDirChangedLog);
                Log.log(Log.Message.RECOVERY_CONFIGURE_FAILOVER_DIR_AUDIT, groupId, newDestSubdir);
            }
            if (!updateReplLinkVms.isEmpty()) {
                String replLinkChangedLog = "Updated replLink to '" + newReplLinkId + "' for repl configs for VMs ["
                        + StringUtils.join(updateReplLinkVms, ",") + "]";
                logDebugMessage(replLinkChangedLog);
            }
        }
    }

    /**
     * Remove and recreate outgoing replication configs for all group members of the failover group. This method
     * is invoked when replLink of the group is updated and it is required to recreate the replication configs with the
     * new replLink.
     *
     * @param fog FailoverGroup
     * @param newReplLinkId new replication link id associated with the failover group
     * @param updateReplLinkVms set of vms for which the replication link changed
     * @throws RecoveryException
     */
    private void reconfigureReplConfigsForGroupMembers(FailoverGroup fog, String newReplLinkId,
            Set<String> updateReplLinkVms) throws RecoveryException {
        // A null group is an error, not a no-op.
        if (fog == null) {
            throw new RecoveryException("Unable to find failover group to reconfigure replication configurations.");
        }
        // Parallel lists, one instance UUID and one false per member, in member order.
        List<String> instanceUuids = new ArrayList<String>();
        List<Boolean> isTgcSystemDefaults = new ArrayList<Boolean>();
        Collection<ServiceGroupMember> members = fog.getAllMembers();
        String groupId = fog.getId();
        // Nothing to rebuild for an empty group.
        if (CollectionUtils.isEmpty(members)) {
            return;
        }
        for (ServiceGroupMember member : members) {
            instanceUuids.add(member.getInstanceUuid());
            isTgcSystemDefaults.add(false);
        }
        String instanceUuidsStr = StringUtils.join(instanceUuids, ",");

        // Remove the previously configured group member repl configs.
        try {
            // Deletes the existing configs without recording last-replicated snapshots.
            removeReplConfigsForFailoverGroupMembers(fog, "Reconfigure repl config",
                    "reconfigureReplConfigsForGroupMembers:removeVmReplConfig", false);

            logDebugMessage("Reconfigure repl configs for group members deleted repl configs for instance uuids ["
                    + instanceUuidsStr + "] during reconfigureReplConfigsForGroupMembers");
        } catch (RecoveryException e) {
            String message = "Failed to remove replication configurations for service group members for prepare reverse replication for group Id "
                    + groupId + ".";
            logDebugMessage(message + " Exception: " + Log.backtrace(e));
            String alertError = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
            logOperationMessage(Log.Message.SRA_RECONFIGURE_REPL_CONFIGS_FAILED_EVENT, groupId, alertError);
            throw new RecoveryException(e);
        }

        // Create the repl configs with the new repl link
        Collection<ReplVmConfiguration> createdConfigs = new ArrayList<ReplVmConfiguration>();
        try {
            // Recreates all configs on the new link in one call with the group's lag threshold.
            createdConfigs = getReplManager().createVmReplConfig(instanceUuids, isTgcSystemDefaults, newReplLinkId,
                    fog.getReplConfigLagThresholdMin(), false, false, true, true, false, true);
        } catch (PelvemexException e) {
            throw new RecoveryException(Log.log(Log.Message.RECOVERY_CONFIGURE_FAILOVER_FOR_MULTIPLE_VMS_ADD_FAILED,
                    instanceUuidsStr, e.toString()));
        }
        // Recorded before the count check, so the caller's summary lists these VMs even if this
        // method throws below.
        for (ReplVmConfiguration replVmConfig : createdConfigs) {
            updateReplLinkVms.add(replVmConfig.getVcenterInstanceUuid());
        }
        debugPoint("reconfigureReplConfigsForGroupMembers:createVmReplConfig");
        // we should get back as many configs as we asked for otherwise it's an error
        if (createdConfigs.size() != instanceUuids.size()) {
            // we didn't get a repl config object back for every VM that we requested config for
            logDebugMessage("Attempted to create repl configs for " + instanceUuids.size() + " VMs but got back "
                    + createdConfigs.size() + " configs; instanceUuids: " + instanceUuidsStr);
            // Fewer configs than members counts as a failure of the whole group.
            throw new RecoveryException(Log.log(Log.Message.RECOVERY_CONFIGURE_FAILOVER_FOR_MULTIPLE_VMS_ADD_FAILED,
                    instanceUuidsStr, "Failed to create replication configurations for all VMs."));
        }
        logDebugMessage(
                "Reconfigured repl config for " + instanceUuids.size() + " failover group members: [" + instanceUuidsStr + "]");

        // Determine what retention policy is associated with this failover group.
        int retentionMinutes;
        try {
            // Lowest replica retention of the group's jobs, falling back to 1440 minutes.
            retentionMinutes = getMinimumRetentionMinForGroup(groupId);
        } catch (IOException e) {
            throw new RecoveryException("Unable to get minimum retention minutes for group " + groupId, e);
        }
        // Configure failover and enable each created repl config, and queue an initial snapshot for its VM.
        List<SnapshotCreateRequest> snapshotReqs = new ArrayList<SnapshotCreateRequest>();
        // For each config: configure failover, enable, pause and queue a snapshot. Any exception
        // or non-success code throws, so snapshots are only requested when every config succeeded.
        for (ReplVmConfiguration config : createdConfigs) {
            long replId = config.getReplId();
            String instanceUuid = config.getVcenterInstanceUuid();
            ReplErrorCode replErrorCode = null;
            try {
                // The config's VM name becomes the VM directory under the failover destination.
                String vmDestDir = config.getVmName();
                replErrorCode = getReplManager().configureFailover(replId, fog, vmDestDir);
                debugPoint("addAndConfigureVmToGroup:configureFailover");

                // enable the replication configuration to start Replication
                config.setDisabled(false);
                // The in-memory flag is set first, then the stored config is enabled, then
                // replication is paused.
                getReplManager().setVmCustomConfigDisabled(instanceUuid, config.getReplLink(), false, false, true);
                getReplManager().pauseVmReplication(Arrays.asList(instanceUuid), config.getReplLink(), false, true);
                debugPoint("addAndConfigureVmToGroup:pauseVmReplication");
                logDebugMessage("completed configure failover and enabling the replication configuration for "
                        + "failover group member: {name:" + vmDestDir + ", instanceUuid" + instanceUuid + "}");

                // create snapshot for the vm
                SnapshotCreateRequest createReq = new SnapshotCreateRequest(instanceUuid,
                        FailoverSnapshotName.CONFIGURE_FAILOVER_INIT.displayName,
                        SnapshotConsistency.CRASH_CONSISTENT, retentionMinutes, retentionMinutes);
                // Crash consistent, with the group retention for both retention values.
                snapshotReqs.add(createReq);

                Log.log(Log.Message.RECOVERY_CONFIGURE_FAILOVER_AUDIT, instanceUuid, replId, fog.getDestSubdir());
            } catch (Exception te) {
                throw new RecoveryException(Log.log(Log.Message.RECOVERY_CONFIGURE_FAILOVER_FOR_VM_ADD_FAILED,
                        instanceUuid, te.toString()));
            }
            // A non-success code stops the loop for the remaining configs.
            if (!ReplErrorCode.ReplErrNoError.equals(replErrorCode)) {
                throw new RecoveryException(Log.log(Log.Message.RECOVERY_CONFIGURE_FAILOVER_FOR_VM_ADD_FAILED,
                        instanceUuid, replErrorCode.toString()));
            }
        }
        // All snapshots go out in one request; failures are only logged.
        if (CollectionUtils.isNotEmpty(snapshotReqs)) {
            performSnapshotRequests(snapshotReqs, groupId);
        }
    }

    /**
     * Records the repl's last replicated snapshot with the current time. isSnapshotDeletionOk then
     * refuses to delete that snapshot during the retention window.
     */
    private void updateLastReplicateSnapshotIdsMap(FailoverGroup fog, long replId) {
        // Created on first use so the put below has a map.
        if (fog.getLastReplicatedSnapshotIdsMap() == null) {
            fog.setLastReplicatedSnapshotIdsMap(new HashMap<SnapshotGlobalIdWrapper, Long>());
        }
        // Null means nothing was replicated yet; that case is only logged.
        SnapshotGlobalId snapId = getReplManager().lastSnapshotReplicatedForVm(replId);
        if (snapId != null) {
            SnapshotGlobalIdWrapper snapIdWrapper = new SnapshotGlobalIdWrapper(snapId);
            // An entry for the same snapshot is overwritten with the newer time.
            fog.getLastReplicatedSnapshotIdsMap().put(snapIdWrapper, System.currentTimeMillis());
            logDebugMessage("updateLastReplicateSnapshotIdsMap: adding snapshotId: " + snapIdWrapper
                    + " to lastReplicatedSnapshotIdsMap for failover group: " + fog.getId());
        } else {
            Log.log(Log.Message.RECOVERY_PREPARE_REVERSE_REPLICATION_NO_SNAPSHOT_FOR_REPL_CONFIG, fog.getId(), replId);
        }
    }
    
    /**
     * Removes the outgoing configs of all members. Stored configs found by instance UUID are
     * collected and removed in one batch at the end. Members without stored configs fall back to
     * real-time configs keyed by member id, and those are deleted from the filesystem one at a
     * time. When needUpdateLastReplicateIdsMap is set, each config's last replicated snapshot is
     * recorded before the delete.
     */
    private void removeReplConfigsForFailoverGroupMembers(FailoverGroup fog, String operationText, String debugPointStr, 
            boolean needUpdateLastReplicateIdsMap) throws RecoveryException {
        assert fog != null : "Unable to delete repl configs for members of a null group.";

        // Use the cached outgoing repl configs first; members without a cached config
        // are looked up on the filesystem instead
        List<ReplVmConfiguration> replVmConfigsToDelete = new ArrayList<>();
        List<String> replIdToMemberInfoList = new ArrayList<>();
        String groupId = fog.getId();
        // Every member is examined; an empty group reaches the batch removal with an empty list.
        for (ServiceGroupMember member : fog.getAllMembers()) {
            // Stored outgoing configs keyed by instance UUID.
            Collection<ReplVmConfiguration> replVmConfigs = getReplManager().findOutgoingReplVmConfigurations(member.getInstanceUuid());
            if (CollectionUtils.isNotEmpty(replVmConfigs)) {
                for (ReplVmConfiguration replVmConfig : replVmConfigs) {
                    if (replVmConfig != null) {
                        long replId = replVmConfig.getReplId();
                        String memberInfo = "{pelvemexUuid: " + member.getId() + ", instanceUuid: " + member.getInstanceUuid() + ", groupId: " + groupId + "}";
                        // Checked only with assertions enabled.
                        assert replId > 0 : "Invalid replId of " + replId + ", unable to remove repl config for failover group member: " + memberInfo;
                        logDebugMessage(operationText + " deleting replId '" + replId + "' for failover group member VM " + memberInfo);
                        replVmConfigsToDelete.add(replVmConfig);
                        replIdToMemberInfoList.add(replVmConfig.getReplId() + ":" + memberInfo);
                    }
                }
            } else {
                logDebugMessage(operationText + " unable to locate a cached repl config to delete for failover group member VM {pelvemexUuid: " + member.getId() + ", instanceUuid: " + member.getInstanceUuid() + ", groupId: " + groupId + "}");
                
                // No cached repl config for this member, so use the filesystem to find it
                Multimap<String, ReplVmConfiguration> realTimeOutgoingReplVmConfigByPelvemexUuidMap =
                        getReplManager().fetchLatestFilesystemOutgoingReplConfigsWithPelvemexUuidKeys();
                // Guards against a null multimap from the repl manager.
                if (realTimeOutgoingReplVmConfigByPelvemexUuidMap != null) {
                    replVmConfigs = realTimeOutgoingReplVmConfigByPelvemexUuidMap.get(member.getId());
                    if (CollectionUtils.isNotEmpty(replVmConfigs)) {
                        for (ReplVmConfiguration replVmConfig : replVmConfigs) {
                            try {
                                // Recorded before this config is deleted.
                                if (needUpdateLastReplicateIdsMap) {
                                    updateLastReplicateSnapshotIdsMap(fog, replVmConfig.getReplId());
                                }
                                // Deleted immediately as an async config. The first failure
                                // throws, so later members are not processed.
                                getReplManager().deleteReplConfigFromFS(replVmConfig.getReplId(), ReplicationType.ASYNC);
                            } catch (PelvemexException e) {
                                String message = "Failed to remove replication configurations for service group member {pelvemexUuid:" + member.getId()
                                        + ", instanceUuid:" + member.getInstanceUuid() + "} for " + operationText + " for group Id " + groupId + ".";
                                logDebugMessage(message + " Exception: " + Log.backtrace(e));
                                throw new RecoveryException(e);
                            }
                        }
                    }
                }
            }
        }

        try {
            // Recorded for every batched config before the batch removal.
            if (needUpdateLastReplicateIdsMap) {
                for (ReplVmConfiguration rc : replVmConfigsToDelete) {
                    // Record the repl's last snapshot in the group's lastReplicateSnapshotIdsMap
                    updateLastReplicateSnapshotIdsMap(fog, rc.getReplId());
                }
            }
            // Removes the collected stored configs; an empty list is still passed.
            getReplManager().removeReplConfigs(replVmConfigsToDelete, true);
            debugPoint(debugPointStr);
            logDebugMessage("removing replConfigs for failover group members [" + StringUtils.join(replIdToMemberInfoList, ", ") + "] during " + operationText);
        } catch (PelvemexException e) {
            String message = "Failed to remove replication configurations for service group members for prepare reverse replication for group Id " + groupId + ".";
            logDebugMessage(message + " Exception: " + Log.backtrace(e));
            throw new RecoveryException(e);
        }
    }

    /**
     * Builds a debug string. Example: one entry A recorded at 5 gives
     * "lastReplicateSnapshotIdsMap={ A -> 5,  }".
     */
    private String printLastReplicateSnapshotIdsMap(FailoverGroup fog) {
        String result = "lastReplicateSnapshotIdsMap=";
        if (fog == null) {
            result += "not known because failover group is null";
            return result;
        }
        Map<SnapshotGlobalIdWrapper, Long> lastReplicateSnapshotIdsMap = fog.getLastReplicatedSnapshotIdsMap();
        // Checked only with assertions enabled; without them a null map prints "null".
        assert lastReplicateSnapshotIdsMap != null : "lastReplicateSnapshotIdsMap is null for failover group: "+fog.getId();
        if (lastReplicateSnapshotIdsMap == null) {
            result += "null";
        } else {
            result += "{ ";
            for (Map.Entry<SnapshotGlobalIdWrapper, Long> entry : lastReplicateSnapshotIdsMap.entrySet()) {
                result += entry.getKey() + " -> " + entry.getValue() + ", ";
            }
            result += " }";
        }
        return result;
    }

    /**
     * Handles SNAPSHOT_DELETED. Each deleted id is removed from the protection map of the first
     * group, in iteration order, that holds it; only changed groups are saved. Runs under
     * ServiceGroupManager.lock.
     */
    public void updateLastReplicatedSnapshotIdsMapForGroups(Collection<SnapshotGlobalIdWrapper> snapshotIds) {
        ServiceGroupManager.lock.lock();
        try {
            // The lock is taken first, and the finally block releases it on this early return too.
            if (CollectionUtils.isEmpty(snapshotIds)) {
                return;
            }

            Collection<FailoverGroup> serviceGroups = getServiceGroupManager().getFailoverGroups();
            if (CollectionUtils.isEmpty(serviceGroups)) {
                return;
            }

            // Working copy. Ids are removed from it once matched, so later groups are not checked
            // for them.
            Collection<SnapshotGlobalIdWrapper> snapshotList = Lists.newArrayList(snapshotIds);
            for (FailoverGroup fog : serviceGroups) {

                // Groups without a map are skipped.
                Map<SnapshotGlobalIdWrapper, Long> lastReplicateSnapshotIdsMap = fog.getLastReplicatedSnapshotIdsMap();
                boolean needPersist = false;
                if (lastReplicateSnapshotIdsMap != null) {
                    Iterator<SnapshotGlobalIdWrapper> iterator = snapshotList.iterator();
                    while (iterator.hasNext()) {
                        SnapshotGlobalIdWrapper snapshot = iterator.next();
                        if (lastReplicateSnapshotIdsMap.containsKey(snapshot)) {
                            lastReplicateSnapshotIdsMap.remove(snapshot);
                            needPersist = true;
                            iterator.remove();
                        }
                    }
                }

                // Saved only when an entry was removed; failures are logged.
                if (needPersist) {
                    try {
                        getServiceGroupManager().updateFailoverGroup(fog);
                        logDebugMessage("lastReplicatedSnapshotIdsMap for group: " + fog.getId() + printLastReplicateSnapshotIdsMap(fog));
                    } catch (ServiceGroupException se) {
                        logDebugMessage("Failed to persist failover group id: " + fog.getId() + Log.backtrace(se));
                    }
                }
            }
        } finally {
            ServiceGroupManager.lock.unlock();
        }
    }

    /**
     * Decides with the first group whose map holds the id. Deletion is refused while the recorded
     * time plus the retention has not passed. The default retention 172800 s is 48 h. Example:
     * recorded at t, so deletion is refused through t + 172,800,000 ms inclusive and allowed
     * after. Ids no group holds may be deleted.
     */
    @Override
    public boolean isSnapshotDeletionOk(SnapshotGlobalIdWrapper id) {
        ServiceGroupManager.lock.lock();
        try {
            Collection<FailoverGroup> serviceGroups = getServiceGroupManager().getFailoverGroups();
            if (CollectionUtils.isEmpty(serviceGroups)) {
                return true;
            }
            // Read on each call, in seconds.
            long reverseReplicationSnapshotRetentionTime = Constants.getAsLong("dr.prepare.reverse.replication.snapshot.retention.time.in.sec",
                    172800L);
            for (FailoverGroup fog : serviceGroups) {
                Map<SnapshotGlobalIdWrapper, Long> lastReplicateSnapshotIdsMap = fog.getLastReplicatedSnapshotIdsMap();
                if (lastReplicateSnapshotIdsMap != null) {
                    Long lastPrepareReverseTime = lastReplicateSnapshotIdsMap.get(id);
                    if (lastPrepareReverseTime != null) {
                        long now = System.currentTimeMillis();
                        // Inclusive bound: at exactly the boundary instant deletion is still
                        // refused.
                        if (lastPrepareReverseTime + reverseReplicationSnapshotRetentionTime * 1000L >= now) {
                            logDebugMessage("isSnapshotDeletionOk=false for snapshotId: " + id + " because lastPrepareReverseTime=" + lastPrepareReverseTime + " reverse_replication_snapshot_retention_time=" + reverseReplicationSnapshotRetentionTime + " now=" + now);
                            return false;
                        } else {
                            // The first group holding the id decides; later groups are not
                            // checked.
                            return true;
                        }
                    }
                }
            }
            return true;
        } finally {
            ServiceGroupManager.lock.unlock();
        }
    }

    /**
     * Target FormerPrimaryExpectingReverse with no base state and no member check. NormalSecondary
     * returns early. Otherwise the group must be FailoverPrimary or PreparingToFailOver. Its repl
     * configs are removed while last snapshots are recorded, the state is saved, and its UUID
     * association records are replaced.
     */
    @Override
    public void prepareReverseReplication(String groupId) throws RecoveryException {
        ServiceGroupManager.lock.lock();
        try {
            // Validation is done under the lock; empty groups are allowed through.
            FailoverGroupFetchValidationWrapper operationValidation = fetchAndValidateFailoverGroup(
                    groupId, DRFailoverState.FailoverFormerPrimaryExpectingReverse, null, false, "prepare reverse replication");
            String errorMsg = null;
            // Already prepared: logged as a failed event, but the method returns normally.
            if (operationValidation.isValidGroupInExpectedState()) {
                errorMsg = "Group " + groupId + " already in FailoverFormerPrimaryExpectingReverse state, skipping rest of prepareReverseReplication steps";
                logOperationMessage(Log.Message.SRA_PREPARE_REVERSE_REPLICATION_FAILED_EVENT, groupId, errorMsg);
                return;
            }

            FailoverGroup fog = operationValidation.group;
            // A NormalSecondary group is logged and left as it is.
            if (fog.getState() == DRFailoverState.FailoverNormalSecondary) {
                logOperationMessage(Log.Message.SRA_PREPARE_REVERSE_REPLICATION_ALREADY_IN_NORMAL_SECONDARY, groupId);
                return;
            }

            // Any other state is an error.
            if (fog.getState() != DRFailoverState.FailoverPrimary
                    && fog.getState() != DRFailoverState.FailoverPrimaryPreparingToFailOver) {
                errorMsg = "Group " + fog.getName() + " with ID  is neither FailoverPrimary nor FailoverPrimaryPreparingToFailOver";
                logOperationMessage(Log.Message.SRA_PREPARE_REVERSE_REPLICATION_FAILED_EVENT, groupId, errorMsg);
                throw new RecoveryException(errorMsg);
            }

            // Zero members is logged; the steps below run anyway.
            if (CollectionUtils.isEmpty(fog.getAllMembers())) {
                Log.log(Log.Message.RECOVERY_PREPARE_REVERSE_REPLICATION_HAS_ZERO_MEMBERS, new Object[]{fog.getId()});
            }

            // Records are read before the configs are removed, and later replaced below.
            Map<String, UuidAssociation.UuidAssocRecord> uuidToRecMap = getGroupInstanceUuidsAndRecordsMap(fog);
            List<UuidAssociation.UuidAssocRecord> records = new ArrayList<>();
            if (uuidToRecMap != null && !uuidToRecMap.isEmpty()) {
                records = new ArrayList<>(uuidToRecMap.values());
            }
            // Counted only for the log line below.
            int liveRecords = 0;
            if (CollectionUtils.isNotEmpty(records)) {
                for (UuidAssociation.UuidAssocRecord rec : records) {
                    if (rec.isLiveVm()) {
                        liveRecords++;
                    }
                }
            }

            logDebugMessage("Prepare reverse replication found " + liveRecords + " existing LIVE VM records on new destination site.");

            try {
                // true records each config's last replicated snapshot, protecting it from deletion
                // for the retention window.
                removeReplConfigsForFailoverGroupMembers(fog, "Prepare reverse replication", "prepareReverseReplication:removeVmReplConfig", true);
                debugPoint("prepareReverseReplication:removeReplConfigsForFailoverGroupMembers");
            } catch (RecoveryException e) {
                String alertError = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
                Log.log(Log.Message.RECOVERY_PREPARE_REVERSE_REPLICATION_FAILED, new Object[]{groupId, alertError});
                logOperationMessage(Log.Message.SRA_PREPARE_REVERSE_REPLICATION_FAILED_EVENT, groupId, alertError);
                throw new RecoveryException(e);
            }

            logOperationMessage(Log.Message.SRA_FAILOVER_REFRESH_VMS_FROM_HYPERVISOR_EVENT, groupId);
            try {
                // Set only after the configs were removed.
                fog.setState(DRFailoverState.FailoverFormerPrimaryExpectingReverse);
                // Clears the sync once timestamp.
                fog.setSyncOnceInvokedTimeMs(0L);
                getServiceGroupManager().updateFailoverGroup(fog);
                debugPoint("prepareReverseReplication:updateFailoverGroup");
                logOperationMessage(Log.Message.SRA_PREPARE_REVERSE_REPLICATION_SUCCESS_EVENT, groupId);

                // Update the cached UUID records of the group's VMs

                List<String> uuidRecsUpdated = new ArrayList<>();
                UuidAssociation ua = UuidAssociation.getInstance();
                for (UuidAssociation.UuidAssocRecord rec : records) {
                    // Same pelvemexUuid, instance UUID and files, with the prepare-reverse
                    // generation type.
                    UuidAssociation.UuidAssocRecord newRec = new UuidAssociation.UuidAssocRecord(rec.getPelvemexUuid(), rec.getInstanceUuid(), rec.getFileIdList(),
                            UuidAssociation.UuidAssocRecord.GenerationType.FAILOVER_PREPARE_REVERSE);
                    // Type NONE replaces the cached record's VM type.
                    newRec.setVmType(VirtualMachineType.NONE);

                    // Invalidate the cached entry by replacing it with a record without a VM type

                    try {
                        // Failures are logged per record; the operation still succeeds.
                        ua.updateUuidAssociation(newRec);
                        uuidRecsUpdated.add(newRec.getPelvemexUuid());
                    } catch (Throwable e) {
                        logDebugMessage(Log.Message.WF_RECOVERY_PREPARE_REVERSE_REPL_UUID_REC_UPDATE_FAILED.getFormattedMessage(newRec.getPelvemexUuid(), Log.backtrace(e)));
                        Log.log(Log.Message.WF_RECOVERY_PREPARE_REVERSE_REPL_UUID_REC_UPDATE_FAILED, new Object[]{newRec.getPelvemexUuid(), e.toString()});
                    }
                }

                Log.log(Log.Message.WF_RECOVERY_PREPARE_REVERSE_REPL_UUID_REC_UPDATE_COMPLETED, new Object[]{StringUtils.join(uuidRecsUpdated, ",")});
                debugPoint("prepareReverseReplication:updateVmMembership");
            } catch (ServiceGroupException e) {
                errorMsg = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
                logOperationMessage(Log.Message.SRA_PREPARE_REVERSE_REPLICATION_FAILED_EVENT, groupId, errorMsg);
                throw new RecoveryException(e);
            }
        } finally {
            ServiceGroupManager.lock.unlock();
        }
    }

    @Override
    public void reverseReplication(String groupId, ReplicationSettings replicationSettings) throws RecoveryException {
        // Refreshed before the lock, like the other operations.
        refreshRecoveryEnvironment(groupId, "reverseReplication");

        ServiceGroupManager.lock.lock();
        try {
            // Target FailoverPrimary, base PromotedSecondary, no member check.
            FailoverGroupFetchValidationWrapper operationValidation = fetchAndValidateFailoverGroup(
                    groupId, DRFailoverState.FailoverPrimary, DRFailoverState.FailoverPromotedSecondary, false, "reverse replication");
            // Returning from inside the try still unlocks and also skips the syncOnce call below.
            if (operationValidation.isValidGroupInExpectedState()){
                return;
            }
            // Any RecoveryException from the conversion propagates after unlocking, and syncOnce
            // is not run.
            convertFailoverGroupToPrimary(operationValidation.group, replicationSettings);
        } finally {
            ServiceGroupManager.lock.unlock();
        }

        // Runs after the lock is released, because syncOnce takes the lock itself and refreshes
        // and reconciles between its locked phases.
        syncOnce(groupId);
    }

    /**
     * Three phases. Locked: check the group exists, then stamp and save syncOnceInvokedTimeMs.
     * Unlocked: full refresh plus a synchronous reconcile. Locked: require FailoverPrimary or
     * PreparingToFailOver, snapshot the members and return the job progress.
     */
    @Override
    public JobProgress syncOnce(String groupId) throws RecoveryException {
        logDebugMessage("syncOnce: invoked for fog " + groupId);
        // First locked phase.
        ServiceGroupManager.lock.lock();
        try {
            FailoverGroupFetchValidationWrapper operationValidation = fetchAndValidateFailoverGroup(
                    groupId, null, null, false, "syncOnce");
            FailoverGroup group = operationValidation.group;

            assert group != null : "Unexpected null service group for groupId " + groupId;

            // Stamped before the reconcile in the next phase.
            // removeMissingFailoverPrimaryVmsFromGroups then leaves this group's members alone for
            // the suspension window.
            group.setSyncOnceInvokedTimeMs(System.currentTimeMillis());
            try {
                getServiceGroupManager().updateFailoverGroup(group);
                debugPoint("syncOnce:updateFailoverGroup");
            } catch (ServiceGroupException e) {
                logger.warn("Failed to update service group " + groupId + ".  Error: " + Log.backtrace(e));
                throw new RecoveryException("syncOnce failed to setSyncOnceInvokedTimeMs on service group " + groupId);
            }
        } finally {
            ServiceGroupManager.lock.unlock();
        }

        // Refreshes repl state and all hypervisors, not only the group's VMs.
        refreshRecoveryEnvironment(groupId, "syncOnce", true, true);
        logDebugMessage("Completed refreshing repl and hypervisor managers for syncOnce for group '" + groupId + "'.");

        // Runs the reconciler on this thread so new or removed members are in place before
        // snapshots.
        updateVmMembershipSynchronously();
        logDebugMessage("Completed updating vm membership for syncOnce for group '" + groupId + "'.");

        // Third locked phase; the group is fetched again because the reconcile may have changed
        // it.
        ServiceGroupManager.lock.lock();
        try {
            FailoverGroupFetchValidationWrapper operationValidation = fetchAndValidateFailoverGroup(
                    groupId, null, null, false, "sync once");
            FailoverGroup group = operationValidation.group;

            // The state is only checked here, after the timestamp was already saved.
            if (group.getState() != DRFailoverState.FailoverPrimary
                    && group.getState() != DRFailoverState.FailoverPrimaryPreparingToFailOver) {
                throw new RecoveryException("syncOnce can only be triggered when device is in FaioverPrimary or FailoverPrimaryPreparingToFailover states");
            }

            logDebugMessage("executing sync once snapshots for group: " + group.getId());
            // null starts new stats instead of resuming an existing entry.
            String statsId = executeSnapshotForGroupVMs(group, null);
            debugPoint("syncOnce:executeSnapshotForGroupVMs");

            // Null when no snapshot was taken or the stats could not be found.
            ReplGroupStats replGroupStats = getServiceGroupManager().getReplGroupStats(statsId);
            JobProgress jobProgress = null;
            if (replGroupStats != null) {
                // The job progress is registered under the stats id.
                jobProgress = getJobService().getJobProgress(statsId); // statsId is also the jobProgress id
                // Finished already: the stats are deleted and the progress marked successful.
                if (replGroupStats.isDone()) {
                    // cleanup
                    try {
                        getServiceGroupManager().deleteReplGroupStats(statsId);
                        logDebugMessage("successfully deleted repl group stats " + statsId + " for group " + replGroupStats.getGroupId());
                        debugPoint("syncOnce:deleteReplGroupStats");
                        if (jobProgress != null) {
                            logDebugMessage("updating existing job progress for repl group stats ID " + statsId + " to SUCCESS");
                            completeJobProgress(jobProgress, replGroupStats);
                        }
                    } catch (ServiceGroupException e) {
                        logger.warn("Failed to delete repl group stats " + statsId + ". Error: " + Log.backtrace(e));
                    }
                }
            } else {
                // No stats: a successful progress is synthesized. Its workflow id is the stats id,
                // or the group id when that is blank.
                statsId = StringUtils.isBlank(statsId) ? group.getId() : statsId;

                jobProgress = new JobProgress();
                jobProgress.setJobState(JobState.SUCCESS);
                jobProgress.setJobType(JobType.FAILOVER);
                jobProgress.setServiceGroupId(groupId);
                jobProgress.setWorkflowId(statsId);
            }

            // Unfinished job: a task is started that polls the sync status.
            if (jobProgress != null && (jobProgress.getJobState() == JobState.QUEUED || jobProgress.getJobState() == JobState.RUNNING)) {
                // Start (throwaway) repl task to query the sync status of the replications
                getRecoverySyncManager().startQuerySyncStatusTask();
            }

            if (jobProgress != null) {
                logDebugMessage("Completing sync once. Job progress " + jobProgress.getJobState().toString() + " for group " + groupId);
            } else {
                logDebugMessage("Completing sync once. No job progress available. Repl group stats for group " + groupId + ": " + replGroupStats.toString());
            }

            return jobProgress;
        } finally {
            ServiceGroupManager.lock.unlock();
        }
    }

    /**
     * A positive retention makes snapshotGroupVMs treat this as sync once.
     */
    private String executeSnapshotForGroupVMs(FailoverGroup group, String runningStatsIdJob) throws RecoveryException {
        // Fixed 1440-minute default, not the group's retention.
        int retentionMinutes = DEFAULT_SYNC_ONCE_SNAPSHOT_RETENTION_MIN;
        return snapshotGroupVMs(group, retentionMinutes, runningStatsIdJob);
    }

    /**
     * Lowest replica retention over the group's jobs, with 1440 as the fallback. Example: jobs
     * with 120, 60 and 0 give a minimum of 0, which is not positive, so 1440 is returned. A single
     * non-positive job forces the default.
     */
    protected int getMinimumRetentionMinForGroup(String groupId) throws IOException {
        // -1 means no job seen yet.
        int retentionMinutes = -1;
        List<SnapshotJob> groupSnapshotJobs = getSnapshotManager().getJobsByTargetIdAndType(new JobTarget(groupId, 4));
        if (!CollectionUtils.isEmpty(groupSnapshotJobs)) {
            // Use the lowest replica retention minutes of the snapshot jobs found for the group
            for (SnapshotJob job : groupSnapshotJobs) {
                // The first job sets the minimum; each later one can only lower it.
                if (retentionMinutes == -1 || job.getReplicaRetentionMinutes() < retentionMinutes) {
                    retentionMinutes = job.getReplicaRetentionMinutes();
                }
            }

            // Non-positive minimum falls back to the default.
            if (retentionMinutes <= 0) {
                retentionMinutes = DEFAULT_SYNC_ONCE_SNAPSHOT_RETENTION_MIN;
            }
        } else {
            retentionMinutes = DEFAULT_SYNC_ONCE_SNAPSHOT_RETENTION_MIN;
            logDebugMessage("Unable to find any snapshot jobs for service group " + groupId + " for the sync once operation.");
        }

        return retentionMinutes;
    }

    /**
     * Reports progress of one sync once run. A newer completed run, missing stats or stats marked
     * done all yield a synthesized SUCCESS. Otherwise the live status is checked and the tracked
     * job progress returned. On SUCCESS the group's sync once time and latest stats id are saved.
     */
    @Override
    public JobProgress querySyncStatus(String groupId, String statsId) throws RecoveryException {
        ServiceGroupManager.lock.lock();
        try {
            // Existence check plus non-empty membership; no state check.
            FailoverGroupFetchValidationWrapper operationValidation = fetchAndValidateFailoverGroup(groupId, null, null, true, "query sync status");
            FailoverGroup group = operationValidation.group;
            // Live stats are preferred, then completed ones.
            ReplGroupStats replGroupStats = getLiveOrCompletedReplGroupStatsByStatsId(statsId);
            // Id of the newest stats recorded for the group.
            String latestGroupStatsId = getServiceGroupManager().getLatestReplStatsIdForGroup(groupId);

            // Ids are compared as strings with compareTo. snapshotGroupVMs builds them as decimal
            // millisecond times, which order the same way when their digit counts are equal.
            boolean laterJobAlreadyCompleted = (StringUtils.isNotBlank(latestGroupStatsId)) && (latestGroupStatsId.compareTo(statsId) > 0);
            JobProgress jobProgress = null;
            String jobProgressInfo = "";

            // If the stats are still live and no more recent job has completed,
            // then we should be tracking this sync once job.
            if ((!laterJobAlreadyCompleted) && (replGroupStats != null) && (!replGroupStats.isDone())) {
                // Updates the live stats before the job progress is read.
                getRecoverySyncManager().checkSyncStatus(group, replGroupStats);
                jobProgress = getJobService().getJobProgress(statsId);
                if (jobProgress != null) {
                    jobProgressInfo = "Found syncOnce job " + statsId + ", progress: " + jobProgress.getJobState().name();
                }
            }


            // Nothing is tracking the run, so it is reported as finished.
            if (jobProgress == null) { // consider the job completed
                jobProgress = new JobProgress();
                jobProgress.setJobState(JobState.SUCCESS);
                jobProgress.setJobType(JobType.FAILOVER);
                jobProgress.setServiceGroupId(groupId);
                jobProgress.setWorkflowId(statsId);

                // The reasons are checked in order: superseded, stats missing, stats done or
                // deleted.
                if (laterJobAlreadyCompleted) {
                    jobProgressInfo = "Found later statsId " + latestGroupStatsId + " than requested statsId " + statsId;
                } else if (replGroupStats == null) {
                    jobProgressInfo = "Unable to locate existing replication group stats based on statsId " + statsId;
                } else if (replGroupStats.isDone() || (replGroupStats.getDeleted() == 1)) {
                    jobProgressInfo = "Unable to locate job based off of repl group statsId " + statsId + ", but the repl group stats shows that replication has completed: " + replGroupStats.toString();
                }
            }

            // SUCCESS refreshes the sync once time, which starts the member-removal suspension
            // window again.
            if (jobProgress.getJobState() == JobState.SUCCESS) {
                completeJobProgress(jobProgress, replGroupStats);
                // Save failures are only logged, and the progress is still returned.
                group.setSyncOnceInvokedTimeMs(System.currentTimeMillis());
                group.setLatestStatsId(latestGroupStatsId);
                try {
                    getServiceGroupManager().updateFailoverGroup(group);
                } catch (ServiceGroupException e) {
                    logDebugMessage("Failed to update the sync once invoked timestamp for service group " + groupId + ". Exception: " + Log.backtrace(e));
                }
            }

            Log.log(Log.Message.SRA_QUERY_SYNC_STATUS_JOB_INFO_EVENT, groupId, jobProgressInfo);
            return jobProgress;
        } finally {
            ServiceGroupManager.lock.unlock();
        }
    }

    /**
     * Live stats first, then completed stats, for the same id.
     */
    private ReplGroupStats getLiveOrCompletedReplGroupStatsByStatsId(String statsId) {
        ReplGroupStats replGroupStats = getServiceGroupManager().getReplGroupStats(statsId);
        if (replGroupStats == null) {
            replGroupStats = getServiceGroupManager().getCompletedReplGroupStats(statsId);
        }
        return replGroupStats;
    }

    /**
     * Marks the progress SUCCESS. When stats exist, it attaches replication stats at 100 % and
     * registers the progress under the stats id.
     */
    private void completeJobProgress(final JobProgress jobProgress, ReplGroupStats replGroupStats) {
        jobProgress.setJobState(JobState.SUCCESS);
        // Without group stats there are no replication stats to attach.
        if (replGroupStats == null) {
            return;
        }

        // Start time in milliseconds and the byte totals from the group stats; the remaining two
        // arguments are fixed.
        RemoteCopyJobReplStats stats = new RemoteCopyJobReplStats(replGroupStats.getStartTime().getTime(),
                replGroupStats.getTotalBytesRemaining(), replGroupStats.getTotalBytesReplicated(), 0, "");
        stats.setPercentCompleted(100);
        stats.setTimeRemainingInSecond(replGroupStats.getTimeRemainingInSec());
        jobProgress.setReplStats(stats);
        // Registered under the stats id, which querySyncStatus and syncOnce use to find it.
        getJobService().addJobProgress(replGroupStats.getStatsId(), jobProgress);
    }

    /**
     * Snapshots the VMs of the given failover group. A positive retention marks a sync once
     * operation, which also records replication group stats; otherwise it prepares a failover.
     * @param group the failover group whose members are snapshotted
     * @param retentionMinutes snapshot retention; greater than zero for sync once
     * @param runningStatsIdJob stats id of an already running sync once job, if any
     * @return the stats id of the replication group stats, or null
     */
    private String snapshotGroupVMs(FailoverGroup group, int retentionMinutes, String runningStatsIdJob) throws RecoveryException {
        // prepareFailover passes -1, and executeSnapshotForGroupVMs passes 1440.
        boolean isSyncOnce = retentionMinutes > 0;
        String groupSnapshotsOperation = isSyncOnce ? "sync once" : "prepare failover";

        // Defensive programming.
        if (group == null) {
            logDebugMessage("Recovery manager unable to perform the '" + groupSnapshotsOperation + "' operation on a null service group.");
            return null;
        }

        // Empty groups return null before anything is logged as started.
        Collection<ServiceGroupMember> members = group.getAllMembers();
        if (CollectionUtils.isEmpty(members)) {
            logDebugMessage("Recovery manager unable to find any group members to perform the '" + groupSnapshotsOperation + "' operation for group '" + group.getId() + "'.");
            return null;
        }

        logOperationMessage(Log.Message.SRA_SNAPSHOT_REQUEST_COMMENCE_EVENT, group.getId(), groupSnapshotsOperation);

        // Fetched once for the whole loop.
        Multimap<String, ReplVmConfiguration> realtimeOutgoingReplConfigPelvemexUuidKeyMap = getReplManager().fetchLatestFilesystemOutgoingReplConfigsWithPelvemexUuidKeys();

        ReplGroupStats replGroupStats = null;
        List<String> snapshottedPelvemexUuids = new ArrayList<String>();

        // Sync once reuses the running stats when an id is given, live first, then completed.
        // Otherwise it starts fresh stats for the group.
        if (isSyncOnce) {
            // Fetch the stats.
            if (StringUtils.isNotBlank(runningStatsIdJob)) {
                replGroupStats = getServiceGroupManager().getReplGroupStats(runningStatsIdJob);
                if (replGroupStats == null) {
                    replGroupStats = getServiceGroupManager().getCompletedReplGroupStats(runningStatsIdJob);
                }
            }
            // No running stats found, so new stats start for this group.
            if (replGroupStats == null) {
                replGroupStats = new ReplGroupStats(group.getId());
            }

            logDebugMessage("Executing " + groupSnapshotsOperation + " for group " + group.getId());
            // Members already in the stats' snapshotted list are skipped below.
            if (replGroupStats != null) {
                snapshottedPelvemexUuids = replGroupStats.getSnapshottedPelvemexUuids();
                if (snapshottedPelvemexUuids == null) {
                    snapshottedPelvemexUuids = new ArrayList<String>();
                }
            }
        }

        // false for sync once; passed to updateReplGroupStats at the end.
        boolean done = !isSyncOnce;
        boolean foundSyncOnceSnapshot = false;
        int counter = 0;

        // Checkpoint interval for saving stats. Examples: 12 members give 3, 5 give 2, 1 gives 1.
        int modAmount = 1;
        // 12 or more members: a quarter of the count, rounded down.
        if (members.size() >= 12) {
         // 25% of the total number of members
            modAmount = members.size() / 4;
        } else if (members.size() > 1) {
            // 2 to 11 members: half the count, rounded down.
            modAmount = members.size() / 2;
        }

        // The oldest positive creation time seen so far; it becomes the stats id.
        long oldestSnapshotCreateTime = -1;
        // Members snapshotted so far, logged after each member.
        List<String> snapshottedMembers = new ArrayList<String>();

        // Members that exit early through continue do not advance the counter, so they never
        // trigger a checkpoint save.
        for (ServiceGroupMember member : members) {
            // We will need both the PelvemexUuid as the instaneUuid.
            // The latter can be looked up based on the former.
            String pelvemexUuid = member.getId();
            // The instance UUID comes from the UUID association; a member without one is skipped.
            String instanceUuid = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
            if (instanceUuid == null) {
                logDebugMessage("Unable to locate the VM's instance UUID using Pelvemex UUID '" + pelvemexUuid + "'.  No need to take a sync once snapshot.");
                continue;
            }

            // Certification testing inserts a delay before each member.
            if (Constants.isVMwareCertificationTestingEnabled()) {
                // add delay for VMware certification testing
                long sleepTime = Constants.getVMwareCertificationDelayBeforeSnapshot();
                logger.debug("snapshotGroupVMs: Delay before taking snapshot.");
                // An interrupt only ends the delay early.
                try {Thread.sleep(sleepTime);} catch (InterruptedException e) { /* ok to continue */ }
            }

            // Fetch the VM from the inventory using the HypervisorMultiplexor
            // and check whether the matching VM is live or synthetic.
            Collection<VirtualMachine> vms = getHypervisorMultiplexor().allVirtualMachinesByUuid(instanceUuid);

            // At most one of these is set, by the first VM whose pelvemexUuid matches.
            boolean foundLiveVM = false;
            boolean foundSyntheticVM = false;
            Collection<VirtualMachineFile> syntheticSnapshotFiles = new ArrayList<VirtualMachineFile>();
            if (CollectionUtils.isNotEmpty(vms)) {
                for (VirtualMachine vm : vms) {
                    // Only the first VM whose Pelvemex UUID matches is used, even if more share the
                    // instance UUID.
                    if (vm.getPelvemexUuid().equals(pelvemexUuid)) {
                        // LIVE goes through the snapshot workflow. Any other type is treated as
                        // synthetic and its snapshot files are read.
                        if (vm.syntheticType() == VirtualMachineType.LIVE) {
                            foundLiveVM = true;
                        } else {
                            foundSyntheticVM = true;
                            try {
                                // IncompleteVmException is logged, and the file list stays empty.
                                syntheticSnapshotFiles = vm.snapshotFiles(false);
                            } catch (IncompleteVmException e) {
                                logOperationMessage(Log.Message.SRA_SYNC_ONCE_SNAPSHOT_NO_SYNTHETIC_SNAPSHOT_FILES_FOUND, groupSnapshotsOperation, pelvemexUuid, group.getId(), groupSnapshotsOperation);
                            }
                        }
                        break;
                    }
                }
            }

            // No matching VM at all, so the member is skipped without advancing the counter.
            if (!(foundLiveVM || foundSyntheticVM)) {
                logOperationMessage(Log.Message.SRA_SYNC_ONCE_SNAPSHOT_NO_LIVE_FILES_FOUND, pelvemexUuid, group.getId());
                continue;
            }
            List<Tuple<SnapshotGlobalIdWrapper, String>> snapshotIdListTuple = null;

            // Sentinel with creator snapshot id -1. It stays unchanged when no snapshot is taken,
            // so the stats step below is skipped.
            SnapshotGlobalIdWrapper snapshotIdWrapper = new SnapshotGlobalIdWrapper("", -1);
            // Already snapshotted members take no new snapshot but still pass through the logging
            // and counter steps below.
            if (!snapshottedPelvemexUuids.contains(pelvemexUuid)) {
                if (foundLiveVM) {
                    FailoverSnapshotName snapshotName = isSyncOnce ? FailoverSnapshotName.SYNC_ONCE : FailoverSnapshotName.MANUAL;
                    // The snapshot is requested before the enabled config is looked up. A
                    // takeSnapshot failure throws and ends the whole loop.
                    snapshotIdListTuple = takeSnapshot(group.getId(), instanceUuid, snapshotName, retentionMinutes, groupSnapshotsOperation);
                    ReplVmConfiguration replVmConfig = null;
                    // The multimap returns an empty collection for an unknown member.
                    Collection<ReplVmConfiguration> replVmConfigs = realtimeOutgoingReplConfigPelvemexUuidKeyMap.get(pelvemexUuid);
                    // Checked only with assertions enabled. Without them an empty collection
                    // leaves replVmConfig null, and the member is skipped below.
                    assert (CollectionUtils.isNotEmpty(replVmConfigs)) : "No repl vm config found during syncOnce for VM with Pelvemex Uuid '" + pelvemexUuid + "'. It should have an outgoing repl config to perform the sync once operation.";
                    for (ReplVmConfiguration replConfig : replVmConfigs) {
                        if (ReplManager.isEnabledSrmReplConfig(replConfig)) {
                            replVmConfig = replConfig;
                            break;
                        }
                    }
                    // Without an enabled config this member is skipped, and the counter is not
                    // advanced.
                    if (replVmConfig == null) {
                        logOperationMessage(Log.Message.SRA_SYNC_ONCE_SNAPSHOT_VM_FAILED, pelvemexUuid, group.getId(), "outgoing replConfig is null");
                        continue;
                    }
                    // Only the first returned tuple is used.
                    if ((snapshotIdListTuple != null) && (snapshotIdListTuple.size() > 0)) {
                        Tuple<SnapshotGlobalIdWrapper, String> tuple = snapshotIdListTuple.get(0);
                        snapshotIdWrapper = tuple.getT0();
                        snapshottedMembers.add(pelvemexUuid);

                        // Only sync once records starting byte counts.
                        if (isSyncOnce) {

                            try {
                                // Current replication stats for this repl id, used as the starting
                                // point.
                                CommonReplGetStateInfo commonStateInfo = getReplManager().getReplState(replVmConfig.getReplId(), ReplicationType.ASYNC, true);

                                if ((commonStateInfo != null) && commonStateInfo.getErrorCode().isNoError()) {
                                    ReplBasicStats statsNow = commonStateInfo.getReplBasicStats();
                                    // Starting byte counts for this VM, stored under its
                                    // pelvemexUuid and snapshot id in the group stats.
                                    ReplGroupStats.VmStats vmState = replGroupStats.createReplVmStat(pelvemexUuid, snapshotIdWrapper, statsNow.logicalBytesReplicated, statsNow.logicalBytesRemaining);
                                    logDebugMessage(String.format("Created VM repl stats for failover group: {groupId: %s, pelvemexUUID: %s, instanceUUID: %s, logicalBytesReplicatedT0: %d, logicalBytesRemainingT0: %d}", group.getId(), pelvemexUuid, member.getInstanceUuid(), vmState.getLogicalBytesReplicatedT0(), vmState.getLogicalBytesRemainingT0()));
                                } else {
                                    String errorReason = (commonStateInfo == null) ? "ReplGetStateInfo is null" : commonStateInfo.getErrorCode().toString();
                                    logger.error("RecoveryManager: Failed to retrieve ReplGetStateInfo from FS for replId " + replVmConfig.getReplId() + " and group " + group.getId() + ", reason: " + errorReason);
                                }
                            } catch (Exception e) {
                                logger.error("RecoveryManager: Failed to retrieve ReplGetStateInfo from FS for pelvemexUuid " + pelvemexUuid + " and replId " + replVmConfig.getReplId() + " and group " + group.getId() + ". Exception: " + Log.backtrace(e));
                            }
                        }
                    } else {
                        logOperationMessage(Log.Message.SRA_SYNC_ONCE_SNAPSHOT_VM_FAILED, pelvemexUuid, group.getId(), "No snapshots created from workflow.");
                    }
                } else if (CollectionUtils.isNotEmpty(syntheticSnapshotFiles)) {
                    // Synthetic VM: copies the latest local snapshot's attributes with ids, files
                    // and space usage cleared and new times. A new snapshot is then created from
                    // the VM's snapshot file paths.
                    List<String> fileNames = new ArrayList<String>();
                    for (VirtualMachineFile vmFile : syntheticSnapshotFiles) {
                        fileNames.add(vmFile.path());
                    }
                    List<List<String>> paths = new ArrayList<List<String>>();
                    paths.add(fileNames);
                    try {
                        // Fetch from the inventory the latest snapshot attribute for the associated instanceUUID
                        SnapshotAttributes lastSnapshot = getSnapshotInventory().getLatestLocalSnapshot(instanceUuid);
                        // No earlier snapshot, so nothing to copy from; this is only logged.
                        if (lastSnapshot != null) {
                            // Get the retention duration in ms.
                            long expireTime = lastSnapshot.getExpirationTimeMs() > 0 ? (lastSnapshot.getExpirationTimeMs() - lastSnapshot.getCreationTimeMs())
                                    : -1;
                            // The new snapshot's creation and update time is now.
                            long createTime = new Date().getTime();
                            // Update these fields as we want the new snapshot.
                            lastSnapshot.setExpirationTimeMs(expireTime);
                            // Example: expiration 5000 and creation 2000 give a duration of 3000
                            // ms, which is stored in the expiration field. A non-positive
                            // expiration gives -1.
                            lastSnapshot.setCreationTimeMs(createTime);
                            lastSnapshot.setLastUpdateTimeMs(createTime);
                            lastSnapshot.setTotalLogicalSpaceUsed(0);
                            // Reset the following for the duplicate snapshot
                            lastSnapshot.setFileIds(new ArrayList<>());
                            lastSnapshot.setFilePaths(new ArrayList<>());
                            lastSnapshot.setNumCloneReferences(0);
                            lastSnapshot.setSnapshotGlobalId(null);
                            // The format is kept and the second value reset to 0.
                            if (lastSnapshot.getSnapshotFormatInfo() != null) {
                                lastSnapshot.setSnapshotFormatInfo(new SnapshotFormatInfo(lastSnapshot
                                        .getSnapshotFormatInfo().snapshotFormat, (byte) 0));
                            }
                            // The copied snapshot id is cleared as well.
                            lastSnapshot.setSnapshotId(-1);
                            lastSnapshot.setTotalPhysicalSpaceUsed(0);

                            // clear out snapshot files and files in lastesSnapshot, and will try to duplicate snapshot (which is for synthetic VM)
                            List<SnapshotCreationInfo> snapshotCreationInfos = SnapshotInventoryImpl.getInstance()
                                    .createSnapshots(paths, Arrays.asList(lastSnapshot), false, false);

                            // Only the first creation result is checked.
                            if (CollectionUtils.isNotEmpty(snapshotCreationInfos)) {
                                SnapshotCreationInfo info = snapshotCreationInfos.get(0);
                                // Success marks the member snapshotted and carries the new
                                // snapshot id.
                                if (info.errorCode == SnapshotErrorCode.NO_ERROR) {
                                    snapshotIdWrapper = new SnapshotGlobalIdWrapper(info.getSnapshotGlobalId());
                                    Log.log(Log.Message.SRA_SYNC_ONCE_SNAPSHOT_VM_SUCCESS, pelvemexUuid, group.getId());
                                    snapshottedMembers.add(pelvemexUuid);
                                } else {
                                    logOperationMessage(Log.Message.SRA_SYNC_ONCE_SNAPSHOT_VM_FAILED, pelvemexUuid, group.getId(), info.errorCode.toString());
                                }
                            }
                        } else {
                            logDebugMessage("Sync once request failed to locate a snapshot for synthetic VM '" + pelvemexUuid + "'.");
                        }
                    } catch (Exception e) {
                        logger.error("Sync once failed to take a snapshot for synthetic VM '" + pelvemexUuid + "', reason: " + Log.backtrace(e));
                    }
                }
            }

            // Logged after every member with the list so far, so the same names appear in several
            // entries.
            logOperationMessage(Log.Message.SRA_SNAPSHOT_CREATE_WORKFLOW_SUCCESS_EVENT,
                    StringUtils.join(snapshottedMembers, ", "), group.getId());

            // When no snapshot has been taken, the creator snapshot ID is -1.
            boolean hasValidSnapshotIdWrapper = snapshotIdWrapper.getCreatorSnapshotId() != -1;

            // Only a real snapshot id leads to the inventory lookup.
            if (hasValidSnapshotIdWrapper) {
                // Get more attributes about the snapshot.
                SnapshotAttributes attr = null;
                try {
                    // The creation time is read from the inventory.
                    attr = getSnapshotInventory().getSingleLocalSnapshotAttributesFromFileSystemBySnapshotGlobalIdWrapper(snapshotIdWrapper);
                    // Keeps the smallest positive creation time. foundSyncOnceSnapshot becomes
                    // true with the first one found.
                    if ((attr != null) && (attr.creationTimeMs > 0) && ((oldestSnapshotCreateTime == -1) || (oldestSnapshotCreateTime > attr.creationTimeMs)))
                    {
                        oldestSnapshotCreateTime = attr.creationTimeMs;
                        foundSyncOnceSnapshot = true;
                    } else if (attr == null) {
                        Log.log(Log.Message.SRA_SYNC_ONCE_SNAPSHOT_FETCH_FAILED_EVENT, snapshotIdWrapper.toString(), "Unable to find snapshot in inventory");
                    }
                } catch (Exception e) {
                    Log.log(Log.Message.SRA_SYNC_ONCE_SNAPSHOT_FETCH_FAILED_EVENT, snapshotIdWrapper.toString(), e.toString());
                }
            }

            // Checkpoints apply to sync once only, after at least one snapshot time is known.
            if (isSyncOnce && foundSyncOnceSnapshot) {
                // Example: with 12 members and modAmount 3, the stats are saved at counters 3, 6
                // and 9, under the oldest time known so far.
                if (((counter > 0) && (counter % modAmount) == 0)) {
                    // Have to set the statsId to something before saving it to the DB.
                    replGroupStats.setStatsId(String.valueOf(oldestSnapshotCreateTime));
                    try {
                        // A failed checkpoint save is logged and the loop goes on.
                        getServiceGroupManager().saveReplGroupStats(replGroupStats);
                        debugPoint("snapshotGroupVMs:saveReplGroupStats");
                    } catch (ServiceGroupException e) {
                        logDebugMessage("Failed to save replication group stats for group Id " + group.getId());
                    }
                }
            }
            // Advanced only for members that reach the end of the loop body.
            counter++;
        }

        // Final step for sync once: the oldest snapshot time becomes the stats id.
        if (isSyncOnce) {
            // No snapshot time means no id, and the method returns null.
            String replGroupStatsId = foundSyncOnceSnapshot ? String.valueOf(oldestSnapshotCreateTime) : null;
            if (replGroupStatsId == null) {
                logOperationMessage(Log.Message.SRA_SYNC_ONCE_FAILED_CREATING_SYNCID, group.getId(), groupSnapshotsOperation);
                return null;
            }

            // Another run may already have recorded stats with the same id.
            ReplGroupStats existingReplGroupStats = getLiveOrCompletedReplGroupStatsByStatsId(replGroupStatsId);
            if (existingReplGroupStats != null) {
                // Stats with this id already exist, so check whether a job is actually running for them.
                JobProgress jobProgress = getJobService().getJobProgress(replGroupStatsId);
                // An existing job already tracks these stats, so their id is returned unchanged.
                if (jobProgress != null) {
                    logDebugMessage(String.format("Found an existing repl group stats data and a job tracking the " + groupSnapshotsOperation + " operation: {replGroupStatsId: %s, jobState: %s}", replGroupStatsId, jobProgress.getJobState().toString()));
                    return replGroupStatsId;
                } else {
                    // No job for the existing stats: they are copied and saved again with a job
                    // below.
                    replGroupStats = (ReplGroupStats) existingReplGroupStats.clone();
                    // continue on and update the replGroupStats with a new JobProgress and saving it to the DB
                }
            }

            // The id is set before the stats are saved.
            replGroupStats.setStatsId(replGroupStatsId);
            logOperationMessage(Log.Message.SRA_SNAPSHOT_REQUEST_SYNC_ID_UPDATE_EVENT, replGroupStats.getStatsId(), group.getId(), groupSnapshotsOperation);
            // Set the stats' target state to the failover group's current state.
            replGroupStats.setTargetState(group.getState());

            // Saves the stats with their current byte totals and done set to false.
            updateReplGroupStats(replGroupStats, replGroupStats.getTotalBytesReplicated(), replGroupStats.getTotalBytesRemaining(), done);
            debugPoint("snapshotGroupVMs:updateReplGroupStats");
        }

        logOperationMessage(Log.Message.SRA_SNAPSHOT_REQUEST_COMPLETE_EVENT, group.getId(), groupSnapshotsOperation);
        // Prepare failover has no stats, so it returns null.
        return (replGroupStats != null) ? replGroupStats.getStatsId() : null;
    }

    /**
     * Single-VM helper: a crash-consistent request with the given retention for both retention
     * values.
     */
    protected List<Tuple<SnapshotGlobalIdWrapper, String>> takeSnapshot(String groupId, String vmInstanceUuid,
                                           FailoverSnapshotName snapshotName, int retentionMinutes, String opType)
            throws RecoveryException {

        // The display name of the enum constant becomes the snapshot name.
        SnapshotCreateRequest createReq = new SnapshotCreateRequest(vmInstanceUuid, snapshotName.displayName,
                SnapshotConsistency.CRASH_CONSISTENT, retentionMinutes, retentionMinutes);

        return takeSnapshot(Arrays.asList(createReq), groupId, opType);
    }

    /**
     * The user defaults to "admin" when there is no session user. Any exception is logged, and a
     * RecoveryException is thrown with the text of the failure log entry. Per-VM failures inside a
     * successful call come back as tuples.
     */
    protected List<Tuple<SnapshotGlobalIdWrapper, String>> takeSnapshot(List<SnapshotCreateRequest> reqs,
                                           String groupId, String opType) throws RecoveryException {
        try {
            String userName = "admin";
            if (ApiSessionContext.getApiSessionContext() != null
                    && ApiSessionContext.getApiSessionContext().getApiSessionUser() != null) {
                userName = ApiSessionContext.getApiSessionContext().getApiSessionUser();
            }
            // The third argument is passed unchanged.
            return getSnapshotManager().createVmSnapshots(userName, reqs, true);
        } catch (Exception e) {
            logDebugMessage("snapshot create failed for group " + groupId + ". Error: " +
                    Log.backtrace(e));

            List<String> vmIds = new ArrayList<String>();
            if (CollectionUtils.isNotEmpty(reqs)) {
                for (SnapshotCreateRequest req : reqs) {
                    vmIds.add(req.getSourceVmUUID());
                }
            }

            // Lists the source instance UUIDs of every request in the failed call.
            String errorMsg = logOperationMessage(Log.Message.SRA_SNAPSHOT_REQUEST_FAILED_EVENT,
                    StringUtils.join(vmIds, ","), groupId, opType);
            throw new RecoveryException(errorMsg);
        }
    }

    /**
     * Retrieves a map of UuidAssociation.UuidAssocRecord objects for a given failover
     * group's members.  The map's key is the VM's instance UUID, while the value is
     * the UuidAssociation.UuidAssocRecord itself.
     *
     * @param fog
     * @return
     */
    private Map<String, UuidAssociation.UuidAssocRecord> getGroupInstanceUuidsAndRecordsMap(FailoverGroup fog) {
        // Records are read from the association cache, one per member.
        UuidAssociation ua = UuidAssociation.getInstance();

        Map<String, UuidAssociation.UuidAssocRecord> uuidAssociationRecMap = new HashMap<String, UuidAssociation.UuidAssocRecord>();

        // Null or empty groups return an empty map.
        if (fog == null || CollectionUtils.isEmpty(fog.getAllMembers())) {
            String groupId = fog != null ? fog.getId() : "";
            logDebugMessage("Unable to retrieve UuidAssocRecords.  Failgroup '" + groupId + "' is null or has no members.");
            return uuidAssociationRecMap;
        }

        for (ServiceGroupMember member : fog.getAllMembers()) {
            String pelvemexUuid = member.getId();
            // Looked up by pelvemexUuid; a missing record is logged and skipped.
            UuidAssociation.UuidAssocRecord rec = ua.getUuidAssociation(member.getId());
            if (rec == null) {
                Log.log(Log.Message.WF_RECOVERY_PREPARE_REVERSE_REPL_UUID_REC_NOT_FOUND, pelvemexUuid);
                continue;
            }

            // Keyed by the record's instance UUID.
            uuidAssociationRecMap.put(rec.getInstanceUuid(), rec);
        }

        return uuidAssociationRecMap;
    }

    /**
     * Collects the incoming repl id of every member, in member order. Members without an incoming
     * config are logged and skipped. A repeated id throws. Example: members A and B both map to
     * repl id 7, so the call throws when it reaches B.
     */
    private List<Long> getReplIds(FailoverGroup group,
                                  Map<String, ReplVmConfiguration> latestFSIncomingReplConfigsByPelvemexUuidMap)
            throws RecoveryException {

        Collection<ServiceGroupMember> members = group.getAllMembers();

        List<Long> replIds = new ArrayList<Long>();

        for (ServiceGroupMember member: members) {
            // The caller supplies the incoming configs keyed by pelvemexUuid.
            ReplVmConfiguration replVmConfig = latestFSIncomingReplConfigsByPelvemexUuidMap.get(member.getId());
            if (replVmConfig == null) {
                logger.error("Failed to locate a replication configuration to restore replication " +
                        "on for service group " + group.getId() + " and member " +  member.getId());
                continue;
            }

            long replId = replVmConfig.getReplId();
            // List.contains with the autoboxed id detects a duplicate.
            if (replIds.contains(replId)) {
                throw new RecoveryException(
                        Log.log(Log.Message.WF_RECOVERY_DUPLICATE_REPL_IDS_FOUND,
                                group.getId(),
                                member.getId(),
                                replId)
                );
            }
            replIds.add(replId);
        }

        return replIds;
    }

    /**
     * Refreshes, validates (target PreparingToFailOver, base FailoverPrimary), then attempts
     * prepare-failover snapshots. Throwable from the snapshot step is caught and logged, so the
     * state moves to PreparingToFailOver even when snapshots fail. Only a failed save throws.
     */
    @Override
    public void prepareFailover(String groupId) throws RecoveryException {
        // Refreshed before the lock, like the other operations.
        refreshRecoveryEnvironment(groupId, "prepareFailover");

        ServiceGroupManager.lock.lock();
        try {
            // Members are not required; an empty group still changes state.
            FailoverGroupFetchValidationWrapper operationValidation = fetchAndValidateFailoverGroup(groupId,
                    DRFailoverState.FailoverPrimaryPreparingToFailOver,
                    DRFailoverState.FailoverPrimary, false,
                    "prepare failover");

            if (operationValidation.isValidGroupInExpectedState()) {
                logDebugMessage("Group " + groupId + " is already in expected FailoverPrimaryPreparingToFailOver state. Nothing to do");
                return;
            }

            FailoverGroup group = operationValidation.group;

            try {
                debugPoint("prepareFailover:takeSnapshot");

                logDebugMessage("Preparing to take a snapshot for group '" + groupId + "' members during prepareFailover.");

                // A testing tunable forces a NullPointerException here. The catch below absorbs
                // it, showing that the state transition survives a failed snapshot.
                boolean throwUncaughtException =
                        Constants.getAsBoolean("dr.preparefailover.npe.exception.testing.enabled", false);
                if (throwUncaughtException) {
                    throw new NullPointerException("Failing 'prepareFailover' due to the enabled testing tunable: 'dr.preparefailover.npe.exception.testing.enabled'.");
                }

                // -1 marks this call as prepare failover, so no stats are created.
                snapshotGroupVMs(group, -1, null);

                logDebugMessage("Completed attempting to take a snapshot for group '" + groupId + "' members during prepareFailover successfully.");
            } catch (Throwable e) {
                logDebugMessage(Log.Message.RECOVERY_TAKE_PREPARE_FAILOVER_SNAPSHOT_FAILED
                        .getFormattedMessage(groupId, Log.backtrace(e)));
                Log.log(Log.Message.RECOVERY_TAKE_PREPARE_FAILOVER_SNAPSHOT_FAILED,
                        groupId, e.toString());
            } finally {
                // Runs whether or not the snapshots succeeded.
                group.setState(DRFailoverState.FailoverPrimaryPreparingToFailOver);
                // Clears the sync once timestamp.
                group.setSyncOnceInvokedTimeMs(0L);

                try {
                    // A save failure throws from the finally block.
                    getServiceGroupManager().updateFailoverGroup(group);
                    debugPoint("prepareFailover:updateFailoverGroup");
                } catch (ServiceGroupException e) {
                    logDebugMessage("Failed to update service group " + groupId +
                            " to FailoverPrimaryPreparingToFailOver. Exception: " + Log.backtrace(e));
                    Log.log(Log.Message.RECOVERY_UPDDATE_FAILOVER_GROUP_FAILED,
                            groupId, DRFailoverState.FailoverPrimaryPreparingToFailOver.name(), e.toString());
                    throw new RecoveryException(e);
                }
            }
        } finally {
            ServiceGroupManager.lock.unlock();
        }
    }

    /**
     * Defaults: refresh repl state, and refresh only the group's VMs.
     */
    private void refreshRecoveryEnvironment(String groupId, String sourceOperationTag) {
        refreshRecoveryEnvironment(groupId, sourceOperationTag, true, false);
    }

    /**
     * A missing group refreshes nothing on the hypervisor side, but repl state is still refreshed
     * when asked. All hypervisors are refreshed when requested or when the group has no members;
     * otherwise only member VMs are refreshed and written to the filesystem. Hypervisor errors are
     * logged only.
     */
    private void refreshRecoveryEnvironment(String groupId, String sourceOperationTag,
                                            boolean refreshRepl, boolean refreshAllHypervisors) {
        final PhaseTimer phaseTimer = new PhaseTimer(logger, "refreshRecoveryEnvironment phase timer");
        logDebugMessage(
                String.format("Begin refreshing recovery environment: " +
                                "{groupId: %s, sourceOperationTag: %s, refreshRepl: %B, refreshAllHypervisors: %B}",
                        groupId,
                        sourceOperationTag,
                        refreshRepl,
                        refreshAllHypervisors
                )
        );
        try {
            // The group may be missing.
            FailoverGroup fog = (FailoverGroup) getServiceGroupManager().getServiceGroup(groupId);
            if (fog == null) {
                logDebugMessage("RecoveryManager=" + sourceOperationTag +
                        ": Nothing to refresh for groupId " + groupId + ". Group is null.");
            } else {
                try {
                    // An empty group has no instance UUIDs, so all hypervisors are refreshed
                    // instead.
                    if (refreshAllHypervisors || CollectionUtils.isEmpty(fog.getAllMembers())) {
                        // Refresh all managed hypervisors, only if refreshAllHypervisors is true,
                        // or if the failover group contains no members.
                        phaseTimer.nextPhase("refreshRecoveryEnvironment - refresh all managed hypervisors");
                        logDebugMessage("Refreshing all managed hypervisors for recovery operation: "
                                + sourceOperationTag);
                        // Full refresh of every managed hypervisor.
                        getHypervisorMultiplexor().refresh();
                        logDebugMessage("Completed refreshing all managed hypervisors for recovery operation: "
                                + sourceOperationTag);
                    } else {
                        // Refresh specific VM records in the respective hypervisor(s) and update Filesystem.
                        List<String> instanceUuids = new ArrayList<>();
                        for (ServiceGroupMember member : fog.getAllMembers()) {
                            instanceUuids.add(member.getInstanceUuid());
                        }
                        phaseTimer.nextPhase("refreshRecoveryEnvironment - refresh VMs and update FS by specified instanceUuids");
                        logDebugMessage(String.format("Refreshing specific failover group VMs: {groupId: %s, instanceUUIDs: [%s]}",
                                fog.getId(),
                                StringUtils.join(instanceUuids, ",")
                        ));
                        // Refreshes only the member VMs and updates the filesystem with them.
                        getHypervisorMultiplexor().refreshVMsandUpdateFs(instanceUuids);
                        logDebugMessage("[" + sourceOperationTag + "] Updated VMs for service group "
                                + fog.getId() + " on Filesystem after completing individual VM refresh.");
                        debugPoint("refreshReceoveryEnvironment.refreshVMsandUpdateFs");
                    }
                } catch (Exception e) {
                    logger.error("[" + sourceOperationTag + "] Failed to update Filesystem VMs after " +
                            "recovery manager completed individual VM refresh, reason: " + Log.backtrace(e));
                }
            }
        } finally {
            phaseTimer.done(true);
        }
        // The repl refresh also reruns the reconciler when the service is ready.
        if (refreshRepl) {
            refreshRecoveryReplInfo();
        }
        logDebugMessage(
                String.format("Finished refreshing recovery environment: " +
                                "{groupId: %s, sourceOperationTag: %s, refreshRepl: %B, refreshAllHypervisors: %B}",
                        groupId,
                        sourceOperationTag,
                        refreshRepl,
                        refreshAllHypervisors
                )
        );
    }

    /**
     * Refreshes repl links and configs, then runs a reconcile on the calling thread when the
     * service is ready. It waits on the task's monitor if a timer pass is running.
     */
    @Override
    public void refreshRecoveryReplInfo() {
        final PhaseTimer phaseTimer = new PhaseTimer(logger, "refreshRecoveryReplInfo phase timer");
        phaseTimer.nextPhase("refreshReplLinkAndVmConfigOnly phase");
        try {
            // refresh the replication links and their associated configurations
            logDebugMessage("Refreshing repl links and VM repl configs");
            // Links and VM configs are reloaded before the reconcile reads them.
            getReplManager().refreshReplLinkAndVmConfigOnly();
            logDebugMessage("Completed refreshing repl links and VM repl configs.");
            debugPoint("refreshReceoveryReplInfo.refreshReplLinkAndVmConfigOnly");

            // Before onServerStart the task instance may be null, so the reconcile is skipped.
            if (isReady()) {
                phaseTimer.nextPhase("reconcileFailoverGroupMembers phase");
                logDebugMessage("Starting failover group member reconciler");
                failoverGroupMemberTimerInstance.reconcileFailoverGroupMembers();
                logDebugMessage("Completed failover group member reconciler.");
            }
        } finally {
            phaseTimer.done(true);
        }
    }

    /**
     * Takes the batch and reports failures without throwing. A tuple with a null or -1 snapshot id
     * and a known instance UUID counts as failed. An exception from takeSnapshot counts every
     * request as failed.
     */
    protected void performSnapshotRequests(List<SnapshotCreateRequest> snapshotReqs, String groupId) {
        List<String> failedInstanceUuids = new ArrayList<String>();

        try {
            List<Tuple<SnapshotGlobalIdWrapper, String>> snapshotIdListTuple = takeSnapshot(snapshotReqs, groupId, "configure failover");
            if (CollectionUtils.isNotEmpty(snapshotIdListTuple)) {
                for (Tuple<SnapshotGlobalIdWrapper, String> tuple : snapshotIdListTuple) {
                    // Tuples without an instance UUID cannot be attributed to a VM and are not
                    // counted.
                    if ((tuple.getT0() == null || tuple.getT0().getCreatorSnapshotId() == -1) && tuple.getT1() != null) {
                        failedInstanceUuids.add(tuple.getT1());
                    }
                }
            }
        } catch (Exception e) {
            // If an exception was raised as part of "takeSnapshot()", all snapshot requests failed.
            // So, refer all InstanceUUIDs to failed InstanceUUIDs.
            for (SnapshotCreateRequest req : snapshotReqs) {
                failedInstanceUuids.add(req.getSourceVmUUID());
            }
        }

        // One log entry for all failures.
        if (CollectionUtils.isNotEmpty(failedInstanceUuids)) {
            String failedInstanceUuidsStr = Util.listToString(failedInstanceUuids, "", 15);
            Log.log(Log.Message.RECOVERY_TAKE_INITIAL_SNAPSHOT_FAILED, failedInstanceUuidsStr, groupId);
        }
    }

    @Override
    public ServiceGroup getFailoverPrimaryCandidateGroupForVm(VirtualMachine vm) {
        // Null VM gives null instead of tripping the assertion in the overload.
        if (vm == null) {
            return null;
        }
        // Null group means every failover group is searched.
        return getFailoverPrimaryCandidateGroupForVm(vm, null);
    }

    /**
     * Determines if a given VM can be a member of a service group.
     *
     * @param group optional argument.  If it is provided, it is used to determine
     *      if the VM is able to be a member of the group.  If not provided,
     *      all failover groups are checked for a source subdir match.
     * @return a member eligible service group is it exists. Otherwise null.
     */
    protected ServiceGroup getFailoverPrimaryCandidateGroupForVm(VirtualMachine vm, FailoverGroup group) {
        // Checked only with assertions enabled.
        assert (vm != null): "VM should not be null when checking if it's a service group member candidate";

        // Only live VMs that are not synthetic can be candidates.
        boolean isLiveNonSyntheticType = vm.syntheticType().isLiveNonSyntheticVm();
        String vmSubdir = vm.getSubdir();

        // A blank subdir can match no source subdir.
        if (!isLiveNonSyntheticType || StringUtils.isBlank(vmSubdir)) {
            return null;
        }

        // Searches all service groups. The first FailoverGroup in iteration order whose source
        // subdir matches wins, whatever its state.
        if (group == null) {
            Collection<ServiceGroup> serviceGroups = getServiceGroupManager().getServiceGroups();
            if (CollectionUtils.isNotEmpty(serviceGroups)) {
                for (ServiceGroup svg : serviceGroups) {
                    if (!(svg instanceof FailoverGroup)) {
                        continue;
                    }
                    group = (FailoverGroup) svg;

                    // The subdir match decides; the group's state is not checked here.
                    if (Util.vmSubdirMatchesGroupSourceSubdir(vmSubdir,
                            group.getSourceSubdir())) {
                        return group;
                    }
                }
            }
        } else {
            // The given group is checked alone.
            if (Util.vmSubdirMatchesGroupSourceSubdir(vmSubdir,
                    group.getSourceSubdir())) {
                return group;
            }
        }
        return null;
    }

    /**
     * The first incoming config with exactly this VM name decides. The result is true only if that
     * config is in FailoverNormalSecondary; no match gives false.
     */
    @Override
    public boolean isVMwareRecoveryPlaceholderVm(String vmName) {
        Collection<ReplVmConfiguration> incomingReplConfigs =
                getReplManager().getIncomingReplVmConfigurations();

        if (CollectionUtils.isNotEmpty(incomingReplConfigs)) {
            for (ReplVmConfiguration incomingReplConfig : incomingReplConfigs) {
                // Exact, case-sensitive name match.
                if (incomingReplConfig.getVmName().equals(vmName)) {
                    if (incomingReplConfig.getDRFailoverState() != null &&
                            incomingReplConfig.getDRFailoverState() == DRFailoverState.FailoverNormalSecondary) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A live VM with an empty subdir is rejected. Any owning group, by subdir match or by
     * membership, accepts the VM. Rejections are appended to the log builder as entries such as
     * "name=vm1:subdir=a/b,".
     */
    @Override
    public boolean isVmAllowedAsFailoverMember(VirtualMachine vm, StringBuilder ineligibleVmsLog) {
        assert (vm != null): "VM should not be null when checking if it's a service group member candidate";

        // Fail if we're live and subdir is not set, since no subdir match is possible then.
        if (vm.syntheticType() == VirtualMachineType.LIVE &&
                StringUtils.isEmpty(vm.getSubdir())) {
            // A live VM without a subdir is rejected even if some group lists it as a member.
            ineligibleVmsLog.append("name=" + vm.name() + ":subdir=,");
            return false;
        }
        // Either a source subdir match or an existing membership counts.
        ServiceGroup svg = getFailoverGroupOwnerForVm(vm);
        if (svg != null) {
            return true;
        }
        // Only rejected VMs that have a subdir are logged.
        if (StringUtils.isNotBlank(vm.getSubdir())) {
            ineligibleVmsLog.append("name=" + vm.name() + ":subdir=" + vm.getSubdir() + ",");
        }
        return false;
    }

    /**
     * Groups are checked one at a time: subdir first, then membership. A later group's subdir
     * match therefore does not beat an earlier group's membership match.
     */
    @Override
    public ServiceGroup getFailoverGroupOwnerForVm(VirtualMachine vm) {
        // May be blank; then only membership can match.
        String subdir = vm.getSubdir();
        Collection<ServiceGroup> serviceGroups = getServiceGroupManager().getServiceGroups();

        // Check subdir vs source subdir first, and if there is no match check if the VM id exists in
        // the group
        if (CollectionUtils.isNotEmpty(serviceGroups)) {
            // Only FailoverGroups are considered.
            for (ServiceGroup svg : serviceGroups) {
                if (!(svg instanceof FailoverGroup)) {
                    continue;
                }
                FailoverGroup fog = (FailoverGroup) svg;
                // A source subdir match returns this group without looking at its members.
                if (Util.vmSubdirMatchesGroupSourceSubdir(subdir, fog.getSourceSubdir())) {
                    return fog;
                }
                Collection<ServiceGroupMember> members = fog.getAllMembers();
                if (CollectionUtils.isNotEmpty(members)) {
                    for (ServiceGroupMember member : members) {
                        // Member ids are Pelvemex UUIDs, so membership is matched against the VM's
                        // Pelvemex UUID, not its instance UUID.
                        if (member.getId().equals(vm.getPelvemexUuid())) {
                            return fog;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Injects a failure for testing, controlled by system tunables.
     */
    @Override
    public void shouldInjectFailure(String groupId) throws RecoveryException {
        // When the system tunable dr.inject.exception.enabled=true, fail for the service group whose
        // name matches the system tunable dr.exception.servicegroup.name.
        boolean throwException = Constants.getAsBoolean("dr.inject.exception.enabled", false);
        // Read on each call, so the injection can be switched on and off at run time.
        if (throwException) {
            String groupName = Constants.get("dr.exception.servicegroup.name");
            FailoverGroup group = (FailoverGroup) getServiceGroupManager().getServiceGroup(groupId);
            // StringUtils.equals compares the names in a null-safe way.
            if (group != null && StringUtils.equals(group.getName(), groupName)) {
                throw new RecoveryException("service group " + groupName + " is disabled");
            }
        }

    }

    /**
     * Null-safe: a missing group is not FailoverPrimary.
     */
    private boolean isDRFailoverPrimaryGroup(FailoverGroup group) {
        return group != null && group.getState() == DRFailoverState.FailoverPrimary;
    }
}
