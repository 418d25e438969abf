/*
 * Runs as a singleton that, once it gets the HA_BECOME_PRIMARY event, starts two daemon timers.
 * One task prunes high-frequency scheduled snapshots, keeping only the latest local and the latest
 * replica per VM. It then refreshes the snapshot inventory, raises replication lag alerts and
 * reconciles high-frequency configuration entries with live VMs. The other task periodically asks
 * the RPO snapshot manager for ad-hoc scheduled snapshots of RHEV VMs. timerLock guards starting
 * and stopping the timers, while serviceLock and the per-task running flags keep the two task
 * bodies from overlapping.
 */
package com.pelvemex.job.snapshot;

import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.collector.SnapshotInventoryNotReadyException;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.platform.dataTransfer.SnapshotKind;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.repl.ReplicationLagManager;
import com.pelvemex.rposnapshot.RPOSnapshotManagerImpl;
import com.pelvemex.rposnapshot.model.RPOSnapshot;
import com.pelvemex.rposnapshot.model.RPOSnapshotException;
import com.pelvemex.rposnapshot.model.RPOSnapshotManager;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.SharedDiskMode;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineCapability;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Lifecycle comes from two sources: ManagementService supplies the server start and stop hooks,
 * and EventSubscriber supplies the HA event that actually starts the timers.
 */
public class SnapshotHighFrequencyService implements ManagementService, EventSubscriber {

    /**
     * Used as the label in start, stop and event log messages rather than as a lookup key.
     */
    public static final String SERVICE_NAME = "SnapshotHighFrequencyDeletionService";
    private static Logger logger = Logger.getLogger("job");

    /**
     * Created lazily by getInstance; the constructor subscribes the instance to HA events, so only
     * one subscription exists while the singleton is used.
     */
    protected static SnapshotHighFrequencyService instance; // singleton

    /**
     * Held by start and stop so that taskRunning and the two Timer fields change together; a start
     * racing a stop can't leave a second pair of timers behind.
     */
    protected final Object timerLock = new Object();
    /**
     * Both task bodies synchronize on this, so a deletion run and an ad-hoc snapshot run never
     * execute at the same time, even though each has its own Timer thread.
     */
    protected final Object serviceLock = new Object();
    protected Timer deletionTimer = null;
    protected Timer rhevOvfCreateTimer = null;
    protected String deletionTimerName = "ss-highfreq-svc-snapshot-deletion-task-runner";
    protected String rhevOvfCreatorTimerName = "ss-highfreq-svc-rhev-ovf-creator-task-runner";

    /**
     * Read once when the class loads, default 45000 ms; updateSnapshotInventory rebuilds RPO VM
     * info only when the last rebuild is older than this.
     */
    public static final long SS_HIGHFREQ_SVC_INVENTORY_REBUILD_THRESHOLD_MS = Constants.getAsLong("pelvemex.snapshot.high.frequency.inventory.threshold.ms", 45000);

    /**
     * True between a successful start and the next stop; start returns early while it is set,
     * which is why accept stops before starting.
     */
    protected boolean taskRunning;
    protected boolean serviceInitialized;
    /**
     * Each flag is set inside its task while it holds serviceLock and cleared when the run ends;
     * it is read before the lock, so a run that sees it set returns at once instead of queueing.
     */
    protected boolean deletionServiceTimerRunning = false;
    protected boolean rhevOvfCreatorTimerRunning = false;
    /**
     * Remembers that a run found the filesystem down, so the "active again" message is logged
     * once, on the first run after it returns.
     */
    protected boolean highFreqSnapshotServicePaused = false;

    /**
     * Toggled at the end of each deletion run that gets that far, so reconciliation happens every
     * other run: false reconciles and sets true, true skips and sets false.
     */
    protected boolean reconciledMissingVmsForConfigs = false;

    protected static final String HIGH_FREQUENCY_SNAPSHOT_OP_LOG_PREFIX_TAG = "HIGH-FREQUENCY-SNAPSHOT-OP".intern();

    /**
     * These accessors each return a shared singleton or a new helper; being protected, a subclass
     * can override them to supply other instances to the tasks.
     */
    protected SnapshotInventory getSnapshotInventory() {
        return SnapshotInventoryImpl.getInstance();
    }

    protected SnapshotManager getSnapshotManager() {
        return SnapshotManager.getInstance();
    }

    protected RPOSnapshotManager getRPOSnapshotManager() {
        return RPOSnapshotManagerImpl.getInstance();
    }

    protected UuidAssociation getUuidAssociation() {
        return UuidAssociation.getInstance();
    }

    protected ReplManager getReplManager() {
        return ReplManager.getInstance();
    }

    public HypervisorMultiplexor getHypervisorMultiplexor() {
        return HypervisorMultiplexor.getInstance();
    }

    /**
     * Builds a new lag manager on every call; the deletion run calls it once per run with that
     * run's inventory.
     */
    protected ReplicationLagManager getLagManager(SnapshotInventory snapshotInventory, ReplManager replManager) {
        return new ReplicationLagManager(snapshotInventory, replManager);
    }

    /**
     * Timers are not started here; the service stays idle until accept receives HA_BECOME_PRIMARY.
     */
    protected SnapshotHighFrequencyService() {
        // register for HA_BECOME_PRIMARY event.
        EventSelector selector = new EventSelector();
        selector.select(EventType.HA_BECOME_PRIMARY);
        EventService.getInstance().subscribe(this, selector, null);

        init();
    }

    /**
     * Synchronized on the class so concurrent first callers get the same instance and only one
     * event subscription is made.
     */
    public synchronized static SnapshotHighFrequencyService getInstance() {
        if (instance == null) {
            instance = new SnapshotHighFrequencyService();
        }
        return instance;
    }

    /**
     * Resets both state flags; serviceInitialized becomes true only after a successful start in
     * accept.
     */
    protected void init() {
        serviceInitialized = false;
        taskRunning = false;
    }

    /**
     * A null message is dropped; anything else is logged at debug with the service tag in front,
     * for example "HIGH-FREQUENCY-SNAPSHOT-OP: deleting 3 snapshots."
     */
    public static void logDebugMessage(String msg) {
        if (msg == null) {
            return;
        }
        msg = HIGH_FREQUENCY_SNAPSHOT_OP_LOG_PREFIX_TAG + ": " + msg;
        logger.debug(msg);
    }

    public static void logErrorMessage(String msg) {
        if (msg == null) {
            return;
        }
        msg = HIGH_FREQUENCY_SNAPSHOT_OP_LOG_PREFIX_TAG + ": " + msg;
        logger.error(msg);
    }

    /**
     * Every other event type falls through to the default branch; only becoming HA primary
     * restarts the timers.
     */
    @Override
    public void accept(Event event, Object handback) {
        EventType type = event.getType();

        logger.debug(SERVICE_NAME + " received event:" + type);

        switch (type) {
            case HA_BECOME_PRIMARY:
                try {
                    Log.log(Log.Message.SERVICE_STARTING, "Got " + type.name() + " event, starting " + SERVICE_NAME);
                    // Start refuses to run while taskRunning is set, so running timers are
                    // cancelled first; each new primary transition thus gets fresh timers that
                    // fire immediately.
                    if (taskRunning) {
                        stopHighFrequencyTimerTasks();
                    }
                    startHighFrequencyTimerTasks(true);
                    serviceInitialized = true;
                    Log.log(Log.Message.SERVICE_STARTED, SERVICE_NAME + " started successfully");
                } catch (Throwable t) {
                    // Throwable is caught so a failed start is only logged as an event and never
                    // propagates back into the event service; serviceInitialized then keeps its
                    // old value.
                    Log.log(Log.Message.SERVICE_START_FAILED, SERVICE_NAME, "Failed to start " + SERVICE_NAME + " when accepting " + type.name() + " event: " +
                            com.pelvemex.util.Log.backtrace(t));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onServerStart() throws Exception {
    }

    /**
     * Clears serviceInitialized before cancelling the timers; a task already executing finishes
     * its current run.
     */
    @Override
    public void onServerStop() throws Exception {
        logger.debug(SERVICE_NAME + " shutting down");
        serviceInitialized = false;
        stopHighFrequencyTimerTasks();
        Log.log(Log.Message.SERVICE_STOPPED, SERVICE_NAME + " stopped.");
    }

    /**
     * No-op if already running. Leftover Timer objects are cancelled before new ones are made, so
     * at most one timer of each kind exists.
     */
    protected void startHighFrequencyTimerTasks(boolean reinitRPOVmsWithFs) {
        synchronized (timerLock) {
            if (taskRunning) {
                logDebugMessage("start(): snapshot high frequency deletion timer already running");
                return;
            }
            logDebugMessage("start(): Starting snapshot high frequency deletion timer");
            if (deletionTimer != null) {
                deletionTimer.cancel();
                deletionTimer = null;
            }
            if (rhevOvfCreateTimer != null) {
                rhevOvfCreateTimer.cancel();
                rhevOvfCreateTimer = null;
            }

            // Both intervals are read on every start, so configuration changes apply at the next
            // start. With the defaults, deletion runs every 60000 ms and the ad-hoc task every 9
            // minutes.
            long SS_HIGHFREQ_SVC_TASK_INTERVAL_MS = Constants.getAsLong("pelvemex.snapshot.high.frequency.service.interval.ms", 60000);
            double SS_HIGHFREQ_SVC_RHEV_OVF_CREATE_MIN = Constants.getAsDouble("pelvemex.snapshot.high.frequency.rhev.ovf.create.interval.min", 9);

            deletionTimer = new Timer(deletionTimerName, true/*daemon*/);
            // A delay of zero runs the first deletion pass immediately; daemon threads don't keep
            // the JVM alive on shutdown.
            deletionTimer.schedule(new SnapshotHighFrequencyDeletionTask(), 0L/*now*/, SS_HIGHFREQ_SVC_TASK_INTERVAL_MS);

            rhevOvfCreateTimer = new Timer(rhevOvfCreatorTimerName, true/*daemon*/);
            // Minutes become milliseconds with the fraction truncated: the default 9 gives 9 * 60
            // * 1000 = 540000 ms, and 0.5 would give 30000 ms.
            long ovfCreateIntervalMs = (long) (SS_HIGHFREQ_SVC_RHEV_OVF_CREATE_MIN * 60 * 1000);
            rhevOvfCreateTimer.schedule(new SnapshotHighFrequencyRhevOvfCreatorTask(), 0, ovfCreateIntervalMs);
            taskRunning = true;
        }
    }

    /**
     * Safe to call when nothing runs. Timer.cancel drops future executions but doesn't interrupt a
     * task already executing, and the fields are nulled so the next start builds new timers.
     */
    protected void stopHighFrequencyTimerTasks() {
        synchronized (timerLock) {
            if (!taskRunning) {
                logDebugMessage("stop(): snapshot high frequency deletion timer already stopped");
                return;
            }
            if (deletionTimer != null) {
                deletionTimer.cancel();
                deletionTimer = null;
                logDebugMessage("stop(): snapshot high frequency deletion timer canceled");
            }
            if (rhevOvfCreateTimer != null) {
                rhevOvfCreateTimer.cancel();
                rhevOvfCreateTimer = null;
                logDebugMessage("stop( );: snapshot high frequency rhev ovf creation timer canceled");
            }
            taskRunning = false;
            logDebugMessage("stop(): snapshot high frequency deletion timer stopped successfully");
        }
    }

    /**
     * Maps the Pelvemex UUID to an instance UUID through UuidAssociation; a blank mapping, an
     * unknown VM or a VM whose synthetic type isn't live all give false.
     */
    private boolean doesVMExist(String pelvemexUUID) {
        // Get VM object from HypervisorMultiplexor.
        String instanceUUID = getUuidAssociation().getInstanceUuid(pelvemexUUID);
        if (StringUtils.isBlank(instanceUUID)) {
            return false;
        }
        VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(instanceUUID);
        if ((vm != null) && (vm.syntheticType().isLiveVM())) {
            return true;
        }
        return false;
    }

    /**
     * Returns false when the UUID has no mapping or no VM is found, so a missing VM counts as
     * lacking the capability. A found VM, live or not, is refused only when all four conditions
     * hold.
     */
    private boolean hasSnapshotCapabilityForRsvdVMs(String pelvemexUUID) {
        // Check VM object from HypervisorMultiplexor.
        String instanceUUID = getUuidAssociation().getInstanceUuid(pelvemexUUID);
        if (StringUtils.isBlank(instanceUUID)) {
            return false;
        }
        VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(instanceUUID);
        if (vm == null) {
            return false;
        }
        // The blocked case is a Hyper-V VM with RSVD shared disks that owns the base extents and
        // whose capabilities don't include SNAPSHOT; any other hypervisor or disk mode passes.
        if (vm.getHypervisorType() == HypervisorType.HYPERV &&
            vm.getSharedModeOfDisks().contains(SharedDiskMode.RSVD) &&
            vm.isOwnerOfBaseExtents() &&
            !vm.getCapability().isSupported(VirtualMachineCapability.VirtualMachineCapabilityType.SNAPSHOT)) {
            return false;
        }
        return true;
    }

    private boolean doesVmAndReplConfigExistByPelvemexUuid(String pelvemexUUID) {
        // The VM must be live and have an enabled outgoing replication configuration.
        if (!doesVMExist(pelvemexUUID)) {
            return false;
        }
        // The instance UUID is looked up again because doesVMExist returns only a boolean; the
        // replication check is keyed by instance UUID.
        String instanceUUID = getUuidAssociation().getInstanceUuid(pelvemexUUID);
        return getReplManager().hasOutgoingReplVmConfigurationEnabled(instanceUUID);
    }

    /**
     * Execution of the task only runs in the FS on HA;
     */
    protected class SnapshotHighFrequencyRhevOvfCreatorTask extends TimerTask {

        @Override
        public void run() {
            // Skips the run when this task is already marked running, without waiting on
            // serviceLock.
            if (rhevOvfCreatorTimerRunning) {
                return;
            }

            // The filesystem check happens before the lock is taken, so a down filesystem costs
            // this run nothing and the run is simply skipped.
            boolean filesystemIsDown = !Util.isRealstoreAcceptingFiles();
            if (filesystemIsDown) {
                return;
            }

            synchronized (serviceLock) {
                rhevOvfCreatorTimerRunning = true;
                try {
                    // One instance UUID is taken from every RHEV RPO snapshot entry, and the whole
                    // list goes to the manager in a single call; nothing is requested when no
                    // entries exist.
                    List<RPOSnapshot> rhevRPOSnapshots = getRPOSnapshotManager().getRPOSnapshotsByHypervisorType(HypervisorType.RHEV);
                    if (CollectionUtils.isNotEmpty(rhevRPOSnapshots)) {
                        List<String> instanceUuids = new ArrayList<>();
                        for (RPOSnapshot rpoSnapshot : rhevRPOSnapshots) {
                            instanceUuids.add(rpoSnapshot.getVmInstanceUUID());
                        }

                        try {
                            // Failures of the ad-hoc call are only logged; the next timer tick
                            // tries again with a freshly read entry list.
                            getRPOSnapshotManager().createAdhocScheduledSnapshot(instanceUuids, 1);
                        } catch (RPOSnapshotException e) {
                            logger.error("High frequency snapshot service failed to create ad-hoc scheduled snapshots. Error: " + e.getMessage());
                        } catch (Exception e) {
                            logger.error("Error creating an ad-hoc scheduled snapshot, reason: " + e.toString());
                        }
                    }
                } finally {
                    // Cleared in finally so an exception from the entry lookup can't leave the
                    // flag set and block every later run.
                    rhevOvfCreatorTimerRunning = false;
                }
            }
        }
    }

    /**
     * Execution of the task only runs in the FS on HA;
     * <p>
     * High Frequency Snapshot handling.
     * 1. get all high frequency snapshots.
     * 2. keep the latest local and the latest replica snapshot per Vm, delete the rest.
     * 3. update the snapshot inventory with the latest replica snapshot per Vm.
     * 4. process replication lag alerts, refresh RPO Vms and reconcile high frequency configurations.
     */
    protected class SnapshotHighFrequencyDeletionTask extends TimerTask {

        @Override
        public void run() {
            // A deletion run that sees its own flag set returns at once rather than waiting for
            // the lock.
            if (deletionServiceTimerRunning) {
                return;
            }

            boolean filesystemIsDown = !Util.isRealstoreAcceptingFiles();
            if (filesystemIsDown) {
                return;
            }

            synchronized (serviceLock) {
                deletionServiceTimerRunning = true;

                // Checked again after acquiring serviceLock because the filesystem can go down
                // while this thread waits for the other task; only this path marks the service
                // paused.
                if (!Util.isRealstoreAcceptingFiles()) {
                    Log.log(Log.Message.WF_SNAPSHOT_HIGHFREQ_DEL_SERVICE_PAUSED, "Filesystem is down.");
                    highFreqSnapshotServicePaused = true;
                    deletionServiceTimerRunning = false;
                    return;
                } else {
                    if (highFreqSnapshotServicePaused) {
                        highFreqSnapshotServicePaused = false;
                        Log.log(Log.Message.WF_SNAPSHOT_HIGHFREQ_DEL_SERVICE_ACTIVE_AGAIN);
                    }
                }

                long startTime = System.currentTimeMillis();
                // Declared outside the try so the finally block can clear it on every exit path.
                List<SnapshotGlobalIdWrapper> deleteIds = new ArrayList<>();
                try {
                    SnapshotInventory snapshotInventory = getSnapshotInventory();
                    SnapshotManager snapshotManager = getSnapshotManager();
                    // Gathers the replication ids of VMs that have an outgoing replication config
                    // and high-frequency snapshots, for the lag alert step; a Set keeps one entry
                    // per id.
                    Set<Long> replIdsToGather = new HashSet<>();

                    // find all snapshots for vms, handling replication vms with expiration dates.
                    // build deletion list with exception of last snapshots of repen vms which may be expired but never deleted, to maintain RPO.
                    try {
                        // Attributes are fetched in batches to bound each inventory call; the
                        // default batch size is 2000.
                        int batchSize = Constants.getSnapshotBatchSize(2000);
                        // get all high frequency snapshots.
                        List<SnapshotKind> snapshotKinds = new ArrayList<>();
                        snapshotKinds.add(SnapshotKind.SCHEDULED_HIGH_FREQUENCY_SNAPSHOT);
                        // The kind is checked again per attribute in
                        // addSnapshotDeleteIdsForSnapshotAttributes, so a returned snapshot of
                        // another kind is neither deleted nor kept.
                        List<SnapshotGlobalIdWrapper> snapIds = snapshotInventory.getSnapshotIdsBySnapshotKinds(snapshotKinds);

                        Map<String, SnapshotAttributes> vmIdtoLastHighFreqReplSnapshotMap = new HashMap<>();
                        Map<String, SnapshotAttributes> vmIdToLastHighFreqSnapshotMap = new HashMap<>();

                        logDebugMessage("total snapshot Ids found: " + snapIds.size());
                        int totalSize = snapIds.size();
                        int size;
                        // Walks the ids in fixed-size slices. For 4500 ids and a batch of 2000, it
                        // reads [0,2000), then [2000,4000), then [4000,4500), and stops when
                        // leftLen reaches 0.
                        for (int leftLen = totalSize; leftLen > 0; leftLen -= size) {
                            size = Math.min(leftLen, batchSize);
                            List<SnapshotGlobalIdWrapper> callIds = snapIds.subList(totalSize - leftLen, (totalSize - leftLen) + size);
                            logger.trace("snapshot high frequency service call size is " + size + " calling realstore from index " + (totalSize - leftLen));
                            List<SnapshotAttributes> snapshotAttrs = snapshotInventory.getSnapshotAttributes(callIds);
                            logger.trace("snapshot high frequency service snapshotAttributes count: " + snapshotAttrs.size());
                            // Every snapshot in the batch is added to deleteIds here, while the
                            // two maps track the current latest per VM across all batches.
                            addSnapshotDeleteIdsForSnapshotAttributes(deleteIds, snapshotAttrs, replIdsToGather, vmIdtoLastHighFreqReplSnapshotMap, vmIdToLastHighFreqSnapshotMap);
                        }

                        // prevent deletion of last snapshot for each vm and replica.
                        // 1. remove locals.
                        for (SnapshotAttributes attr : vmIdToLastHighFreqSnapshotMap.values()) {
                            // The kept snapshots are removed only after all batches, because a
                            // later batch can replace a VM's latest entry. Removal uses
                            // SnapshotGlobalIdWrapper equality on a freshly built wrapper.
                            deleteIds.remove(new SnapshotGlobalIdWrapper(attr.getSnapshotGlobalId()));
                        }
                        // 2. remove replicas but update latest attributes belonging to replicas to memory cache.
                        for (SnapshotAttributes attr : vmIdtoLastHighFreqReplSnapshotMap.values()) {
                            // Only the latest replica per VM is pushed to the inventory cache;
                            // latest local snapshots are kept but not published.
                            deleteIds.remove(new SnapshotGlobalIdWrapper(attr.getSnapshotGlobalId()));
                            // update latest replica snapshot attributes.
                            getSnapshotInventory().updateLatestCreatedHighFrequencyReplSnapshot(attr.getVcenterInstanceUUID(), attr);
                        }
                    } catch (PersistenceException t) {
                        // If any batch fails, the whole delete list is dropped so nothing is
                        // deleted on partial information. Replication ids already gathered still
                        // reach the lag step.
                        deleteIds.clear();
                        logger.debug("snapshot high frequency service failure to get snapshot attributes:" + Log.backtrace(t));
                    } catch (SnapshotInventoryNotReadyException t) {
                        deleteIds.clear();
                        logger.debug("snapshot high frequency service failure to get snapshot attributes:" + Log.backtrace(t));
                    }

                    // delete all but the latest snapshots
                    logDebugMessage("deleting " + deleteIds.size() + " snapshots.");
                    // Runs even when the list is empty; deleteHighFrequencySnapshots then logs
                    // nothing.
                    deleteHighFrequencySnapshots(deleteIds, snapshotManager);

                    // Lag alerts run after the deletions, so they see the inventory without the
                    // snapshots just removed.
                    ReplicationLagManager lagManager = getLagManager(snapshotInventory, getReplManager());
                    // determine if any expired or nearing expiration snapshots such that replication lag will fall below threshold.
                    lagManager.processHighFrequencyLagThresholdAlerts(replIdsToGather);

                    updateSnapshotInventory();
                    // This step throws when it disabled any VM, which sends control to the catch
                    // below. The reconciliation block is then skipped and the every-other-run
                    // toggle keeps its value for that run.
                    disableHighFrequencySnapshotConfigsForRsvdVmMissingVmCapability();

                    // Reconcile high frequency snapshot config entries with VMs and replication on every other run:
                    // re-enable OR delete disabled entries, then disable entries of missing VMs.
                    if (!reconciledMissingVmsForConfigs) {
                        // Re-enabling or deleting disabled entries runs before the missing-VM
                        // check, so an entry re-enabled here for a live VM is not disabled again
                        // in the same run.
                        reEnableOrDeleteDisabledHighFrequencySnapshotConfigs();
                        disableHighFrequencySnapshotConfigsForMissingVMs();
                        reconciledMissingVmsForConfigs = true;
                    } else {
                        reconciledMissingVmsForConfigs = false;
                    }
                } catch (Exception e) {
                    // Any failure in the steps after deletion is logged at error, and the
                    // remaining steps of this run are skipped until the next tick.
                    logErrorMessage("failed: " + Log.backtrace(e));
                } finally {
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    // A run holding serviceLock for more than 3000 ms is logged, for example
                    // "elapsed time of : 3500 (ms)".
                    if (elapsedTime > 3000) {
                        logDebugMessage("SnapshotHighFrequencyDeletionService locked for an elapsed time of : " + elapsedTime + " (ms)");
                    }
                    deleteIds.clear();
                    // Cleared in finally so the next tick can run even after an exception.
                    deletionServiceTimerRunning = false;
                }
            }
        }

        /**
         * Deletes the whole list in one call and sorts the per-item results for logging. An
         * exception from the call is logged at debug only, and nothing is then counted or
         * reported.
         */
        protected void deleteHighFrequencySnapshots(final List<SnapshotGlobalIdWrapper> deleteIds, SnapshotManager snapshotManager) {
            Map<String, List<Long>> failedDeletesErrToIdMap = new HashMap<>();
            List<Long> successfullDeletes = new ArrayList<>();

            if (CollectionUtils.isNotEmpty(deleteIds)) {
                try {
                    List<SnapshotErrorCode> errorCodes = snapshotManager.deleteSnapshot(deleteIds, false);
                    if (CollectionUtils.isNotEmpty(errorCodes)) {
                        // Result codes are matched to ids by position: errorCodes[i] belongs to
                        // deleteIds[i]. An empty or null result list logs neither successes nor
                        // failures.
                        for (int i = 0; i < errorCodes.size(); i++) {
                            SnapshotErrorCode err = errorCodes.get(i);
                            SnapshotGlobalIdWrapper snapshotGlobalIdWrapper = deleteIds.get(i);
                            // "In progress" and "not found" count as success because the snapshot
                            // is already gone or going. For example, ids A, B, C with codes
                            // NO_ERROR, X, SNAPSHOT_NOT_FOUND log A and C as deleted and B under
                            // X.
                            if (err != SnapshotErrorCode.NO_ERROR && err != SnapshotErrorCode.DELETION_IN_PROGRESS && err != SnapshotErrorCode.SNAPSHOT_NOT_FOUND) {
                                List<Long> snapshotGlobalIdWrappers = failedDeletesErrToIdMap.get(err.name());
                                if (snapshotGlobalIdWrappers == null)
                                    snapshotGlobalIdWrappers = new ArrayList<Long>();
                                // Creator snapshot ids, not the full global ids, are what the
                                // success and failure logs show.
                                snapshotGlobalIdWrappers.add(snapshotGlobalIdWrapper.getCreatorSnapshotId());
                                failedDeletesErrToIdMap.put(err.name(), snapshotGlobalIdWrappers);
                            }
                            else
                                successfullDeletes.add(snapshotGlobalIdWrapper.getCreatorSnapshotId());
                        }
                    }
                } catch (Exception t) {
                    SnapshotHighFrequencyService.logDebugMessage("failed to delete: " + Log.backtrace(t));
                }
            }

            if(CollectionUtils.isNotEmpty(successfullDeletes)) {
                Log.log(Log.Message.WF_SNAPSHOT_HIGHFREQ_DEL_SERVICE_SUCCESSFULLY_DELETED, Util.printableString(successfullDeletes, 50));
            }

            // Printing what we failed deleting;
            if (!failedDeletesErrToIdMap.isEmpty()) {
                // One entry per error name, such as "ERR:[ids]"; the entries are joined with
                // commas into a single event.
                List<String> listOfErrorsToSnapshotIds = new ArrayList<String>();
                for (String key : failedDeletesErrToIdMap.keySet()) {
                    String failedSnapshotIds = Util.printableString(failedDeletesErrToIdMap.get(key), 15);
                    listOfErrorsToSnapshotIds.add(key + ":[" + failedSnapshotIds + "]");
                }
                Log.log(Log.Message.WF_SNAPSHOT_HIGHFREQ_DEL_SERVICE_FAILED_DELETING, StringUtils.join(listOfErrorsToSnapshotIds, ","));
            }
        }

        // enumerate snapshots found, fill list of actual snapshots to delete, and capture replica snapshots that are the most recent created replicated snapshots per repen vm to keep.
        private void addSnapshotDeleteIdsForSnapshotAttributes(final List<SnapshotGlobalIdWrapper> deleteIds, List<SnapshotAttributes> snapshotAttrs,
                Set<Long> replIdsToGather, Map<String, SnapshotAttributes> vmIdtoLastHighFreqReplSnapshotMap, Map<String, SnapshotAttributes> vmIdToLastHighFreqSnapshotMap) {
            // "Latest" means the greatest expirationTimeMs, not creation order, and a tie keeps
            // the first one seen. For example, local expirations 100, 300, 200 for one VM leave
            // 300 in the local map.
            if (CollectionUtils.isNotEmpty(snapshotAttrs)) {
                for (SnapshotAttributes attr : snapshotAttrs) {
                    String vmInstanceUuid = attr.getVcenterInstanceUUID();

                    // Compares with the IPC SnapshotKind enum; the query in run used the platform
                    // SnapshotKind, so each attribute is re-filtered here.
                    if (attr.snapshotKind != com.pelvemex.ipc.generated.SnapshotKind.SCHEDULED_HIGH_FREQUENCY_SNAPSHOT) {
                        continue;
                    }
                    SnapshotGlobalIdWrapper snapshotGlobalIdWrapper = new SnapshotGlobalIdWrapper(attr.getSnapshotGlobalId());

                    // We only keep latest local snapshot per vm;
                    SnapshotAttributes lastLocalAttr = vmIdToLastHighFreqSnapshotMap.get(vmInstanceUuid);
                    // We only keep the latest remote snapshot per vm;
                    SnapshotAttributes lastReplAttr = vmIdtoLastHighFreqReplSnapshotMap.get(vmInstanceUuid);

                    // Local and replica snapshots are tracked in separate maps under the same
                    // vCenter instance UUID, so each VM keeps one of each.
                    if (!attr.isReplica && (lastLocalAttr == null || attr.expirationTimeMs > lastLocalAttr.expirationTimeMs)) {
                        vmIdToLastHighFreqSnapshotMap.put(vmInstanceUuid, attr);
                    } else if (attr.isReplica && (lastReplAttr == null || attr.expirationTimeMs > lastReplAttr.expirationTimeMs)) {
                        vmIdtoLastHighFreqReplSnapshotMap.put(vmInstanceUuid, attr);
                    }

                    // every snapshot is a delete candidate; the latest local and remote ones are removed later.
                    ReplVmConfiguration replVmConfig = getReplManager().findAllOutgoingReplVmConfigurationInDB(vmInstanceUuid);
                    // The replication config is read from the database once per snapshot, not once
                    // per VM; duplicate ids collapse in the Set.
                    if (replVmConfig != null) {
                        replIdsToGather.add(replVmConfig.getReplId());
                    }

                    // Added unconditionally; run later removes the per-VM latest entries, so what
                    // remains are the older ones.
                    deleteIds.add(snapshotGlobalIdWrapper);
                }
            }
        }

        // Rebuild snapshot info of RPO enabled VMs once the last inventory rebuild is older than the threshold.
        private void updateSnapshotInventory() {
            // The rebuild time is read twice; a value of zero or less means no rebuild yet and
            // forces one.
            SnapshotInventory inventory = getSnapshotInventory();
            long lastElapsedSnapshotRebuild = System.currentTimeMillis() - inventory.getLastSnapshotRebuildTime();
            // With the 45000 ms default, a rebuild 50 s ago triggers a refresh and one 30 s ago
            // doesn't; at the default 60 s run interval, most runs refresh.
            if (inventory.getLastSnapshotRebuildTime() <= 0 || lastElapsedSnapshotRebuild > SS_HIGHFREQ_SVC_INVENTORY_REBUILD_THRESHOLD_MS) {

                // Without RPO enabled VMs, it is useless to refresh VMs in SS db;
                PerformanceTimer timer = new PerformanceTimer("SnapshotHighFrequencyService-simpleUpdateAllVirtualMachines.ofRPOvms");
                timer.start();
                List<String> instanceUuidsOfVMsWithHighFreqSnapshots = getRPOSnapshotManager().getEnabledRPOVmInstanceUuids();
                logDebugMessage("Rebuilding snapshot info for RPO " + instanceUuidsOfVMsWithHighFreqSnapshots.size() + " VMs.");
                // The inventory update and the refreshed event happen only when at least one VM is
                // enabled for RPO; the timing log below still runs.
                if (CollectionUtils.isNotEmpty(instanceUuidsOfVMsWithHighFreqSnapshots)) {
                    inventory.simpleUpdateAllVirtualMachines(instanceUuidsOfVMsWithHighFreqSnapshots, getReplManager());
                    logDebugMessage("Posting HIGH_FREQUENCY_SNAPSHOT_INVENTORY_REFRESHED");
                    // The event carries the same instance UUID list that was refreshed, so
                    // subscribers get exactly the VMs updated.
                    Event event = new Event(EventType.HIGH_FREQUENCY_SNAPSHOT_INVENTORY_REFRESHED, instanceUuidsOfVMsWithHighFreqSnapshots);
                    EventService.getInstance().publish(event);
                }
                long ellapsed = timer.getLast();
                timer.stop();
                // Runs over 5000 ms are logged as a notice event with the VM count and time;
                // shorter ones only at debug.
                if (ellapsed > 5000) { // more than 5 seconds.
                    Log.log(Log.Message.WF_SNAPSHOT_HIGHFREQ_REFRESH_VM_ELLAPSED_TIME_NOTICE, instanceUuidsOfVMsWithHighFreqSnapshots.size(), ellapsed);
                } else {
                    logDebugMessage(timer.toString() + "Total RPO VMs=" + instanceUuidsOfVMsWithHighFreqSnapshots.size() + ". TotalTimeToRebuild RPO VMs=" + ellapsed);
                }
            }
        }

        // Re-enable or if the configuration entry is pending for deletion for more than pre-defined days then, delete the entry.
        private void reEnableOrDeleteDisabledHighFrequencySnapshotConfigs() throws RPOSnapshotException, PelvemexException {
            // Each disabled entry takes one of three branches: re-enable when its own Pelvemex
            // UUID still maps to a live VM with outgoing replication; replace it when the instance
            // UUID finds a live VM; otherwise delete it after the expiry period.
            List<RPOSnapshot> disabledRpoSnapshotEntries = getRPOSnapshotManager().getDisabledRPOSnapshots();

            if (CollectionUtils.isNotEmpty(disabledRpoSnapshotEntries)) {
                int rpoEntryExpireDays = Constants.getAsInt("pelvemex.snapshot.high.frequency.entry.deletion.expire.days", 7);
                // Default 7 days gives 24 * 60 * 60 * 1000 * 7 = 604800000 ms; diff is the cutoff
                // time, and entries last updated at or before it are old enough to delete.
                long daysInMillis = 24L * 60 * 60 * 1000 * rpoEntryExpireDays;
                long diff = System.currentTimeMillis() - daysInMillis;
                for (RPOSnapshot disabledRpoEntry : disabledRpoSnapshotEntries) {
                    // Whole days since the entry was last updated, truncated, so 7.9 days reports
                    // as 7; it is used only in messages and alerts.
                    int daysPendingDeletion = (int) ((System.currentTimeMillis() - disabledRpoEntry.getUpdateTime().getTime()) / (24L * 60 * 60 * 1000));
                    String pelvemexUUID = disabledRpoEntry.getVmPelvemexUUID();
                    String instanceUUID = disabledRpoEntry.getVmInstanceUUID();
                    // Looked up by the entry's instance UUID directly, while the check below goes
                    // through the Pelvemex UUID. This lets the else branch find a live VM whose
                    // Pelvemex UUID no longer maps.
                    VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(instanceUUID);
                    // The VM is live under the entry's own Pelvemex UUID with enabled outgoing
                    // replication. The entry is taken out of pending delete and enabled with fresh
                    // state.
                    if (doesVmAndReplConfigExistByPelvemexUuid(pelvemexUUID)) {
                        // Pending delete is cleared on the in-memory entry before enabling, so the
                        // save below persists the entry as no longer pending.
                        disabledRpoEntry.setPendingDelete(false);
                        try {
                            // The high frequency snapshots on SS would be re-enabled with fresh state;
                            getRPOSnapshotManager().enableHighFrequencySnapshots(pelvemexUUID, false);
                            // Saved only after enabling succeeds; if either call throws, the entry
                            // isn't saved and an alert is raised instead.
                            getRPOSnapshotManager().saveRPOSnapshot(disabledRpoEntry);
                            logger.debug("Enabled high frequency snapshots for the returning VM '" + pelvemexUUID + "' after missing for " + daysPendingDeletion + " days.");
                        } catch (Exception e) {
                            // Raise an alert that re-enabling failed.
                            Log.log(Log.Message.WF_SNAPSHOT_HIGHFREQ_REAPPLY_FAILED_ALERT, pelvemexUUID, Log.backtrace(e));
                        }
                    } else {
                        // The old entry's snapshots are removed without a local try, so a failure
                        // there leaves the loop; remaining entries wait for a later reconciliation
                        // run.
                        if (vm != null && vm.syntheticType().isLiveVM()) {
                            // The VM is live but the old entry no longer matches it; drop the old entry.
                            getRPOSnapshotManager().deleteHighFrequencySnapshots(pelvemexUUID);
                            // Replication is checked by instance UUID, which still identifies the
                            // VM even if its Pelvemex UUID changed.
                            if (getReplManager().hasOutgoingReplVmConfigurationEnabled(instanceUUID)) {
                                // The VM may have been recreated under a new Pelvemex UUID; re-enable high frequency
                                // snapshots with it and save a fresh configuration entry.
                                String newPelvemexUuid = vm.getPelvemexUuid();
                                try {
                                    // The high frequency snapshots on SS would be re-enabled with fresh state;
                                    getRPOSnapshotManager().enableHighFrequencySnapshots(newPelvemexUuid, false);
                                } catch (RPOSnapshotException e) {
                                    Log.log(Log.Message.UI_ENABLE_HIGH_FREQUENCY_STATE_FAILED, e.getMessage());
                                    // Skips saving a new entry when enabling under the new Pelvemex
                                    // UUID failed.
                                    continue;
                                }
                                // The new entry pairs the VM's current Pelvemex UUID with the same
                                // instance UUID and its hypervisor type; a failed save is only
                                // logged.
                                RPOSnapshot rpoSnapshot = new RPOSnapshot(newPelvemexUuid, instanceUUID, vm.getHypervisorType());
                                try {
                                    getRPOSnapshotManager().saveRPOSnapshot(rpoSnapshot);
                                } catch (RPOSnapshotException e) {
                                    logger.error("Enable high frequency snapshot persistence for VM " + newPelvemexUuid + " failed, reason: " + e.toString());
                                }
                            } else {
                                // The old entry was already removed above, so this VM is left
                                // without a high-frequency entry until it is configured again.
                                Log.log(Log.Message.UI_ENABLE_HIGH_FREQUENCY_STATE_FAILED, "Unable to recreate high frequency snapshot configuration for VM '" + vm.name()
                                        + "'. Missing previous repl config information.");
                            }
                        } else {
                            // Let's delete, if high frequency expire days is passed.
                            long pendingDeletionUpdateTime = disabledRpoEntry.getUpdateTime().getTime();
                            // Deletion happens only past the cutoff; a younger entry for a missing
                            // VM is kept and checked again on a later reconciliation run.
                            if (diff >= pendingDeletionUpdateTime) {
                                logger.debug("The high frequency snapshot policy entry for Pelvemex Uuid '" + pelvemexUUID + "' has been pending deletion for " + daysPendingDeletion +
                                        " days, it will now be deleted.");
                                try {
                                    getRPOSnapshotManager().deleteHighFrequencySnapshots(pelvemexUUID);
                                    Log.log(Log.Message.WF_SNAPSHOT_HIGHFREQ_DELETE_SUCCESS_ALERT, pelvemexUUID, daysPendingDeletion);
                                } catch (Exception e) {
                                    Log.log(Log.Message.WF_SNAPSHOT_HIGHFREQ_DELETE_FAILED_ALERT, pelvemexUUID, daysPendingDeletion, Log.backtrace(e));
                                }
                            }
                        }
                    }
                }
            }
        }

        // Disable the enabled high frequency snapshot entries whose VM or enabled outgoing replication config is missing.
        private void disableHighFrequencySnapshotConfigsForMissingVMs() throws RPOSnapshotException {
            // Every enabled entry is checked; one exception from disabling stops the loop and
            // leaves the rest for a later run.
            List<String> enabledPelvemexUuids = getRPOSnapshotManager().getEnabledRPOVmPelvemexUuids();
            if (CollectionUtils.isNotEmpty(enabledPelvemexUuids)) {
                for (String pelvemexUUID : enabledPelvemexUuids) {
                    if (!doesVmAndReplConfigExistByPelvemexUuid(pelvemexUUID)) {
                        // Disabling an entry places it in the disabled list read by
                        // reEnableOrDeleteDisabledHighFrequencySnapshotConfigs, which can bring it
                        // back if the VM returns.
                        getRPOSnapshotManager().disableHighFrequencySnapshots(pelvemexUUID);
                        logDebugMessage("disabled high frequency snapshots on FS and SM for VM '" + pelvemexUUID + "'");
                    }
                }
            }
        }

        // Procedure:
        // Iterate over enabled high frequency entries and query the HypervisorMultiplexor for each VM. Disable the entry
        // when the VM is not found, or is a Hyper-V RSVD VM owning the base extents without the snapshot capability.
        // In addition, raise an alert.
        private void disableHighFrequencySnapshotConfigsForRsvdVmMissingVmCapability() throws RPOSnapshotException {
            // Runs on every deletion pass, unlike the every-other-run reconciliation.
            List<String> enabledPelvemexUuids = getRPOSnapshotManager().getEnabledRPOVmPelvemexUuids();
            List<String> deletedPelvemexUuids = new ArrayList<String>();
            if (CollectionUtils.isNotEmpty(enabledPelvemexUuids)) {
                for (String pelvemexUUID : enabledPelvemexUuids) {
                    // A VM that can't be found is also disabled here, since
                    // hasSnapshotCapabilityForRsvdVMs returns false in that case.
                    if (!hasSnapshotCapabilityForRsvdVMs(pelvemexUUID)) {
                        getRPOSnapshotManager().disableHighFrequencySnapshots(pelvemexUUID);
                        deletedPelvemexUuids.add(pelvemexUUID);
                        logDebugMessage("disabled high frequency snapshots on FS and SM for VM '" + pelvemexUUID + "'. Missing VM snapshot capability.");
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(deletedPelvemexUuids)) {
                // All affected entries are processed before the alert; the message returned by
                // Log.log becomes the exception text, and throwing ends the run's remaining steps.
                String err = Log.log(Log.Message.HYPERV_HIGH_FREQ_SNAPSHOT_NOT_ALLOWED, deletedPelvemexUuids.toString());
                throw new RPOSnapshotException(err);
            }
        }
    }

}
