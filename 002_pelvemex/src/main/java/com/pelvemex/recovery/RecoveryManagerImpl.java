package com.pelvemex.recovery;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.pelvemex.api.rest.v310.ApiSessionContext;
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
import com.pelvemex.ipc.generated.SuperBlockSvc;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.svg.model.ServiceGroupMember;
import com.pelvemex.svg.persist.ReplGroupStats;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.Log.Message;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.warehouse.WarehouseManagerService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Singleton recovery manager service that orchestrates recovery operations
 * for failover groups.
 */
public class RecoveryManagerImpl extends RecoveryBase implements EventSubscriber, ManagementService, RecoveryManager {

    protected final Object cacheLock = new Object();
    public static final String SRM_PREPARE_FAILOVER_DELAY_POINT = "prepareFailover:takeSnapshot";

    // Display names of the snapshots taken for failover groups
    protected static enum FailoverSnapshotName {
        MANUAL("Manual"),
        SYNC_ONCE("Sync-generated snapshot"),
        CONFIGURE_FAILOVER_INIT("Failover group initialization");

        private String displayName = "";

        private FailoverSnapshotName(String displayName) {
            this.displayName = displayName;
        }
    }

    private static final String THROTTLED_RECOVERY_MGR_ERROR_KEY = "throttledRecoveryMgrErrorKey";
    static {
        // Registered once when the class loads. Messages under this key are limited to one per
        // hour.
        LogThrottler.register(THROTTLED_RECOVERY_MGR_ERROR_KEY, LogInterval.HOUR);
    }
    private static RecoveryManager instance = null;

    /**
     * Creation runs init(), which subscribes the instance to events. Building it under the class
     * lock ensures only one instance is created and subscribed.
     */
    public static RecoveryManager getInstance() {
        synchronized(RecoveryManager.class) {
            if (instance == null) {
                instance = new RecoveryManagerImpl();
            }
        }
        return instance;
    }

    protected RecoveryManagerImpl() {
        super();
        // Once this returns, the instance is subscribed and may receive events on other threads.
        init();
    }

    // Cached peer filesystem UUIDs
    protected Set<String> peerFilesystemUuids = new HashSet<String>();
    protected final Object peerFilesystemUuidsCacheLock = new Object();

    //Boolean to check if this service is ready to process requests
    protected AtomicBoolean recoveryMgrReady = new AtomicBoolean();

    // Boolean to check if the member reconciler has been executed
    protected AtomicBoolean initializedMemberReconciler = new AtomicBoolean();

    /**
     * Static, so it is shared by every instance. It is checked before running the reconciler ad
     * hoc and before rescheduling the timer.
     */
    protected static AtomicBoolean failoverGroupTimerRunning = new AtomicBoolean();

    public final String failoverGroupMemberTimerName = "failovergroup-membership-task-runner";
    protected static Timer failoverGroupMemberTimer = null;

    protected static SuperBlockSvc.Iface superblockService = null;

    protected String filesystemId = null;

    protected FailoverGroupMemberTaskTimer failoverGroupMemberTimerInstance;
    /**
     * The default is 1 * 60 * 1000 = 60000 ms, one minute between reconciler runs.
     */
    protected static long FAILOVER_GROUP_MEMBER_TASK_TIMER_INTERVAL_MS = Constants.getAsLong("dr.failover.member.reconciler.timer.interval", 1 * 60 * 1000);

    /**
     * The default is 60 * 24 = 1440 minutes.
     */
    protected static final int DEFAULT_SYNC_ONCE_SNAPSHOT_RETENTION_MIN = Constants.getAsInt("dr.sync.once.default.snapshot.retention.time.in.min",
            60 * 24); // 24 hrs
    protected static boolean REFRESH_ALL_MANAGED_HYPERVISORS = Constants.getAsBoolean("dr.refresh.all.managed.hypervisors", false);
    protected static int SYNC_ONCE_GROUP_MEMBERSHIP_REMOVAL_SUSPENDED_MIN = Constants.getAsInt("dr.sync.once.group.membership.removal.suspended.wait.in.min", 30);

    /**
     * The service is fetched once and then cached in a static field shared by all instances.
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
        // An operation id is attached only for SRA requests. Otherwise Log.log receives a null id.
        ApiSessionContext ctx = ApiSessionContext.getApiSessionContext();
        if (ctx != null && ctx.isSraRequest()) {
            operationId = ctx.getOperationId();
        }
        return Log.log(operationId, m, args);
    }

    /**
     * Logs the specified message.
     *
     * @param msg the message to log
     */
    @Override
    public void logDebugMessage(String msg) {
        logRecoveryDebugMessage(msg);
    }

    /**
     * Logs the specified message at debug level with a recovery prefix.
     *
     * @param msg the message to log
     */
    public static void logRecoveryDebugMessage(String msg) {
        // A null message is dropped silently.
        if (msg == null) {
            return;
        }
        msg = "RECOVERY-OP: " + msg;
        logger.debug(msg);
    }

    protected void debugPoint(String crashOrDelayPointName) {
        getCrashpointManager().debugPoint(crashOrDelayPointName);
    }

    protected class FailoverGroupFetchValidationWrapper {
        public FailoverGroup group = null;
        public boolean inExpectedState = false;

        /**
         * True only when the group exists and is already in the requested okState. A found group
         * with this false means the caller should carry on with the operation.
         */
        public boolean isValidGroupInExpectedState() {
            return ((group != null) && (inExpectedState == true));
        }
    }

    public class FailoverWorkflowResultWrapper {
        public String jobId = null;
        public boolean jobCompleted = false;
    }

    /**
     * Returns normally in two cases: the group is already in okState (inExpectedState true,
     * nothing left to do), or it passed the checks and the caller should proceed. It throws when
     * the group is missing, is outside validBaseState, or has no members when
     * validateNonEmptyMembers is set. A null okState or validBaseState turns that check off.
     */
    protected FailoverGroupFetchValidationWrapper fetchAndValidateFailoverGroup(String groupId, DRFailoverState okState, DRFailoverState validBaseState, boolean validateNonEmptyMembers,
            String operationDescription) throws RecoveryException {
        FailoverGroupFetchValidationWrapper failoverOpValidation = new FailoverGroupFetchValidationWrapper();
        FailoverGroup group = (FailoverGroup) getServiceGroupManager().getServiceGroup(groupId);
        failoverOpValidation.group = group;
        String errorMessage = null;
        if (group == null) {
            errorMessage = "Unable to find service group " + groupId + " for " + operationDescription + ".";
        } else {
            // if the group to configure is in the state that we want to get into, we're done
            if ((okState != null) && (group.getState() == okState)) {
                logger.warn("Group " + group.getId() + " is already in target state " + okState.name() + " no further action needed.");
                failoverOpValidation.inExpectedState = true;
            }
            // if we're given the base state to validate for, then validate
            else if ((validBaseState != null) && (group.getState() != validBaseState)) {
                errorMessage = "Service group " + groupId + " must be in " + validBaseState.name() + " before completing the " + operationDescription + " operation.";
            }
            // This runs even when the group is already in okState, so an empty group in its target
            // state still throws. If both state and member checks fail, only the member message is
            // reported.
            if (validateNonEmptyMembers) {
                Collection<ServiceGroupMember> members = group.getAllMembers();
                if (CollectionUtils.isEmpty(members)) {
                    errorMessage = "Unable to find any service group members for service group " + groupId + " for " + operationDescription + ".";
                }
            }
        }
        if (errorMessage != null) {
            logDebugMessage(errorMessage);
            throw new RecoveryException(errorMessage);
        }
        return failoverOpValidation;
    }

    protected void init() {
        // Subscribe to HA, VM cache/delete and snapshot delete events
        EventSelector filter = new EventSelector();
        filter.select(EventType.HA_BECOME_PRIMARY);
        filter.select(EventType.VM_CACHE_REFRESHED_GOT_CHANGE);
        filter.select(EventType.VM_DELETED);
        filter.select(EventType.VM_CACHE_READY);
        filter.select(EventType.SNAPSHOT_DELETED);
        EventService.getInstance().subscribe(this, filter, null);
    }

    @Override
    public void accept(Event event, Object handback) {
        EventType type = event.getType();
        switch (type) {
            // Startup failures are logged here and not rethrown to the event service.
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
            case VM_CACHE_REFRESHED_GOT_CHANGE:
            case VM_DELETED:
            case VM_CACHE_READY:
                // recovery service is run once on the primary
                if (HaManager.isSecondary()) {
                    return;
                }
                Log.log(Message.SERVICE_STARTING, "Got " + type.name() + " event, running RecoveryManagerService");
                try {
                    // Until onServerStart has run, failoverGroupMemberTimerInstance is unset; this
                    // flag keeps VM events received earlier from reaching it.
                    if (recoveryMgrReady.get()) {
                        // run the reconciler ad hoc unless the timer task is already running it
                        if (!failoverGroupTimerRunning.get()) {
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
                        // Assumes SNAPSHOT_DELETED events carry a SnapshotEventInfo. A different
                        // payload or any failure is only logged at debug level, so the event is
                        // dropped.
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
        // The timer and its task instance are created before the ready flag is set. Event handlers
        // test the flag before calling the task instance, so they never see it unset.
        synchronized (cacheLock) {
            Log.log(Message.SERVICE_STARTING, "RecoveryManagerService");
            restartFailoverMemberTaskTimer();
            recoveryMgrReady.set(true);
            Log.log(Message.SERVICE_STARTED, "RecoveryManagerService");
        }
    }

    @Override
    public void onServerStop() throws Exception {
        synchronized (cacheLock) {
            // The ready flag is cleared first so event handlers and synchronous membership updates
            // stop calling into the task before its timer is cancelled.
            recoveryMgrReady.set(false);
            // Cleared on stop so REST readiness must be established again after a restart.
            initializedMemberReconciler.set(false);
            cancelFailoverMemberTaskTimer();
            logDebugMessage("publishing RECOVERY_MANAGER_STOPPED event");
            Event event = new Event(EventType.RECOVERY_MANAGER_STOPPED, null, EventPriority.LOW);
            EventService.getInstance().publish(event);
            Log.log(Message.SERVICE_STOPPED, "RecoveryManagerService");
        }
    }

    @Override
    public boolean isReady() {
        return recoveryMgrReady.get();
    }

    /**
     * This follows initializedMemberReconciler, not recoveryMgrReady, so being ready for service
     * does not by itself mean ready for REST calls.
     */
    @Override
    public boolean isReadyForRestCall() {
        return initializedMemberReconciler.get();
    }

    /**
     * Resumes unfinished sync-once work. Only groups in FailoverPrimary that have members are
     * examined. A stats entry is unfinished when its snapshotted list is empty or lacks any
     * current member.
     */
    private synchronized void executeIncompleteSyncJobs() {
        // Check if there are any incomplete sync-once jobs and if
        // so restart them
        logDebugMessage("checking to see if there are any incomplete sync once jobs");
        Collection<FailoverGroup> serviceGroups = getServiceGroupManager().getFailoverGroups();
        if (CollectionUtils.isEmpty(serviceGroups)) {
            logDebugMessage("no service groups to check unfinished sync once jobs");
            return;
        }
        // iterate over all service groups that have non-empty member lists and are in the FailoverPrimary state
        Map<String, FailoverGroup> statsIdsToSyncOnceMap = new HashMap<String, FailoverGroup>();
        Set<String> groupIdsToPrepareFailover = new HashSet<String>();

        for (FailoverGroup fog : serviceGroups) {
            Collection<ServiceGroupMember> members = fog.getAllMembers();
            if (CollectionUtils.isNotEmpty(members)) {
                if (fog.getState() == DRFailoverState.FailoverPrimary) {
                    // check for replication status on members of the service group
                    // If there is no replication status, then there are no snapshot ids
                    // to check for.
                    List<ReplGroupStats> replGroupStatsList = getServiceGroupManager().getReplGroupStatsByGroup(fog.getId());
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
                        if (CollectionUtils.isEmpty(snapshottedPelvemexUuids)) {
                            // stats still targeting FailoverPrimaryPreparingToFailOver are resumed through prepare failover
                            if (replGroupStats.getTargetState() == DRFailoverState.FailoverPrimaryPreparingToFailOver) {
                                groupIdsToPrepareFailover.add(fog.getId());
                            } else {
                                statsIdsToSyncOnceMap.put(replGroupStats.getStatsId(), fog);
                            }
                        } else {
                            for (ServiceGroupMember member : members) {
                                if (!(snapshottedPelvemexUuids.contains(member.getId()))) {
                                    // stats still targeting FailoverPrimaryPreparingToFailOver are resumed through prepare failover
                                    if (replGroupStats.getTargetState() == DRFailoverState.FailoverPrimaryPreparingToFailOver) {
                                        groupIdsToPrepareFailover.add(fog.getId());
                                    } else {
                                        statsIdsToSyncOnceMap.put(replGroupStats.getStatsId(), fog);
                                    }
                                    // One member without a snapshot is enough to mark this stats
                                    // entry unfinished.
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
                    // A failure is recorded per group and does not stop the remaining stats
                    // entries from being resumed.
                    executeSnapshotForGroupVMs(group, statsId);
                } catch (RecoveryException e) {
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
                // For group g1 with failed stats s1 and s2 this yields "{g1}:{[s1,s2]}".
                String logItem = "{" + key + "}:{[" + StringUtils.join(statsIds, ",") + "]}";
                logItems.add(logItem);
            }
            Log.log(Message.SRA_SYNC_ONCE_RESTART_FAIL_EVENT, StringUtils.join(logItems, ","));
        }

        // Prepare failover runs only after all sync-once resumes have been attempted. A group can
        // appear in both lists when its stats entries have different target states.
        if (CollectionUtils.isNotEmpty(groupIdsToPrepareFailover)) {
            for (String groupId : groupIdsToPrepareFailover) {
                try {
                    prepareFailover(groupId);
                } catch (RecoveryException e) {
                    Log.log(Message.SRA_PREPARE_FAILOVER_FAILED_EVENT, groupId, e.toString());
                }
            }
        }
    }

    private void restartFailoverMemberTaskTimer() {
        synchronized (cacheLock) {
            // The cancel before creating a new Timer keeps at most one scheduled timer. The timer
            // thread is a daemon, and a delay of 0 makes the first reconcile run at once, then
            // every interval.
            if (!failoverGroupTimerRunning.get()) { //Timer not running
                cancelFailoverMemberTaskTimer();

                failoverGroupMemberTimer = new Timer(failoverGroupMemberTimerName, true);
                // The interval is read again on each restart, so a changed setting takes effect
                // the next time the timer is rescheduled.
                FAILOVER_GROUP_MEMBER_TASK_TIMER_INTERVAL_MS = Constants.getAsLong("dr.failover.member.reconciler.timer.interval", 1 * 60 * 1000);
                failoverGroupMemberTimerInstance = new FailoverGroupMemberTaskTimer();
                failoverGroupMemberTimer.schedule(failoverGroupMemberTimerInstance, 0, FAILOVER_GROUP_MEMBER_TASK_TIMER_INTERVAL_MS);
            }
        }
    }

    private void cancelFailoverMemberTaskTimer() {
        synchronized (cacheLock) {
            if (failoverGroupMemberTimer != null) {
                Log.log(Message.RECOVERY_GROUP_UPDATE_TASK_TIMER_CANCELLED, failoverGroupMemberTimer.toString());
                failoverGroupMemberTimer.cancel();
                // Set to null so a later cancel does nothing.
                failoverGroupMemberTimer = null;
            }
        }
    }

    @Override
    public void updateVmMembershipAsynchronously() {
        updateVmMembership(true);
    }

    @Override
    public void updateVmMembershipSynchronously() {
        updateVmMembership(false);
    }

    /**
     * The asynchronous path only reschedules the timer, whose first run is immediate. The
     * synchronous path runs the reconciliation on the caller's thread, and does nothing at all if
     * the manager is not ready.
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
                restartFailoverMemberTaskTimer();
            }
        } else {
            // execute the membership fetch synchronously by invoking the timer group runner handler method directly
            if (recoveryMgrReady.get()) {
                failoverGroupMemberTimerInstance.reconcileFailoverGroupMembers();
            }
        }
    }

    /**
     * The given set is stored as is, not copied, so the caller must not change it afterwards.
     */
    protected void setPeerFilesystemUuid(Set<String> list) {
        synchronized(peerFilesystemUuidsCacheLock) {
            peerFilesystemUuids = list;
        }
    }

    @Override
    public List<String> getPeerFilesystemIds() {
        // Membership is reconciled before the per-group refresh so the refresh works on current
        // members.
        updateVmMembershipSynchronously();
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
                // Closed in finally so the timing is logged even when a refresh throws.
                phaseTimer.done(true);
            }

        }
        synchronized(peerFilesystemUuidsCacheLock) {
            // A copy is returned so callers never hold the cached set itself.
            return new ArrayList<String>(peerFilesystemUuids);
        }
    }

    @Override
    public Collection<FailoverGroup> discoverDevices(){

        updateVmMembershipSynchronously();
        Collection<FailoverGroup> serviceGroups = getServiceGroupManager().getFailoverGroups();

        if (CollectionUtils.isNotEmpty(serviceGroups)){
            PhaseTimer phaseTimer = new PhaseTimer(logger, "discoverDevices phase timer");
            phaseTimer.nextPhase("discoverDevices refreshRecoveryEnvironment (skip repl refresh) phase");
            try {
                logDebugMessage("discoverDevices refreshing VM membership for " + serviceGroups.size() + " service group(s).");
                for (FailoverGroup group : serviceGroups) {
                    refreshRecoveryEnvironment(group.getId(), "discoverDevices", false, false);
                }
                // Replication info is refreshed once for all groups, after the per-group refreshes
                // that skip it.
                refreshRecoveryReplInfo();
                logDebugMessage("discoverDevices refreshing VM membership and replication state for " + serviceGroups.size() + " service group(s).");
            } finally {
                phaseTimer.done(true);
            }

        }
        // Fetched again so the result reflects changes made by the refreshes above.
        serviceGroups = getServiceGroupManager().getFailoverGroups();

        return serviceGroups;
    }

    /*
     * Timer task that reconciles the VM membership of the failover groups.
     * It runs on a schedule and can also be invoked directly for VM events.
     */
    protected class FailoverGroupMemberTaskTimer extends TimerTask {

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
        protected Set<String> vmInstanceIdsToRefresh = new HashSet<String>();
        protected Set<String> vmsWithReplConfigDeleted = new HashSet<String>();
        public FailoverGroupMemberTaskTimer() {
        }

        @Override
        public void run() {
            reconcileFailoverGroupMembers();
        }

        /**
         * Catches Throwable because an exception escaping a java.util.Timer task ends the timer
         * thread and with it all later scheduled runs.
         */
        private void refreshAllVmChangesToWarehouse() {
            try {
                getReplManager().updateWarehouse(vmInstanceIdsToRefresh);
                // The warehouse is told about deleted configurations only when there are some.
                if(CollectionUtils.isNotEmpty(vmsWithReplConfigDeleted)) {
                    getWarehouseManagerService().updateWarehouseOnVmConfigeDeleted(vmsWithReplConfigDeleted);
                }
            } catch (Throwable t) {
                logger.error("Failed to refreshWarehouse during VM membership reconciler: " + "Exception " + Log.backtrace(t));
            }finally{
                // Cleared even on failure, so the next pass starts empty and changes gathered in a
                // failed pass are not retried from here.
                vmInstanceIdsToRefresh.clear();
                vmsWithReplConfigDeleted.clear();
            }
        }
    }
}
