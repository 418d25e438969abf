package com.pelvemex.collector;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.db.BatchInsertableDataPoint;
import com.pelvemex.db.ChangeRateHistory;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SnapshotAttributesDataPoint;
import com.pelvemex.db.transactions.ClearDatabaseTable;
import com.pelvemex.db.transactions.GetChangeRateHistoryForVm;
import com.pelvemex.db.transactions.GetSnapshotAttributesDataPoint;
import com.pelvemex.db.transactions.GetSnapshotCount;
import com.pelvemex.db.transactions.GetSnapshotGlobalId;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.CloudPerVMSnapshots;
import com.pelvemex.ipc.generated.CloudRepl;
import com.pelvemex.ipc.generated.CloudReplDeleteSnapshotRequest;
import com.pelvemex.ipc.generated.CloudReplDeleteSnapshotsReply;
import com.pelvemex.ipc.generated.CloudReplDeleteVMSnapshotsReply;
import com.pelvemex.ipc.generated.CloudReplErrorCode;
import com.pelvemex.ipc.generated.CloudReplSnapshotFilter;
import com.pelvemex.ipc.generated.EventNotificationEventsInfo;
import com.pelvemex.ipc.generated.EventNotificationInfo;
import com.pelvemex.ipc.generated.EventNotificationType;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.ipc.generated.PerVmSnapshotAttributes;
import com.pelvemex.ipc.generated.Snapshot;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotCreationInfo;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.ipc.generated.SnapshotFilter;
import com.pelvemex.ipc.generated.SnapshotFilterKind;
import com.pelvemex.ipc.generated.SnapshotFormat;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.job.syncvm.SyncVmException;
import com.pelvemex.job.syncvm.hyperv.HyperVXmlFileParser;
import com.pelvemex.job.syncvm.vmware.VmsdFileParser;
import com.pelvemex.job.syncvm.vmware.VmxFileParser;
import com.pelvemex.job.syncvm.vmware.model.SyncVmSavedVmSetting;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.platform.Platform;
import com.pelvemex.platform.dataTransfer.GetSnapshotFilter;
import com.pelvemex.platform.dataTransfer.SnapshotKind;
import com.pelvemex.platform.model.SnapshotCloudBackupInfo;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.repl.ReplLastMigratedSnapshotVmInfo;
import com.pelvemex.repl.ReplLastSnapshotReplicatedInfo;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.repl.model.CloudReplLinkDestination;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.snapshot.Adapter;
import com.pelvemex.snapshot.CloudReplException;
import com.pelvemex.snapshot.SnapshotAdoptionException;
import com.pelvemex.snapshot.model.SnapshotRepositoryPartition;
import com.pelvemex.util.Constants;
import com.pelvemex.util.DelayLogThrottler;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceDbMonitorService;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.PelvemexException;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.SnapshotException;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManagerUtil;
import com.pelvemex.vm.generic.info.Utils;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineFile;
import com.pelvemex.vm.synthetic.SnapshotVm;
import com.pelvemex.vm.vcenter.SnapshotPelvemexUuid;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;

/**
 * Keep track of a list of snapshots and VM relationships in memory for faster
 * lookups
 */
public class SnapshotInventoryImpl extends SnapshotInventory implements EventSubscriber, ManagementService {

    /**
     * Name that onServerStop logs in its stopping and stopped messages.
     */
    public static final String SERVICE_NAME = "SnapshotInventoryMangerService";
    private PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("collector");

    /**
     * Static, so every instance shares it, including one built after resetInstance;
     * notifySnapshotInventoryUpdate wakes all threads waiting on it, and
     * getSnapshotInventoryUpdateMonitor hands it out so callers can wait on it.
     */
    private final static Object snapshotInventoryUpdateMonitor = new Object();
    /**
     * Throttle key, registered for one hour in the static block;
     * updateChangeRateHistory(allPoints, ...) asks it whether the per-VM totals may be logged on
     * the current pass.
     */
    private static final String THROTTLED_SNAPSHOT_VM_CHANGE_RATE_LOGGER_KEY = "com.pelvemex.collector.throttledSnaphotVmChangeRateLogger";
    /**
     * Filesystem snapshot service: the source of events, snapshot creation and deletion, and local
     * id listings; setSnapshotService can replace it.
     */
    protected Snapshot.Iface snapshotService;
    /**
     * Cloud replication service, used directly by deleteRemoteSnapshots and handed to the
     * CloudSnapshotSyncManager in init.
     */
    protected CloudRepl.Iface cloudSnapshotService;
    private DelayLogThrottler delayLogThrotter = new DelayLogThrottler();
    /**
     * Per-VM index keyed by VM instance uuid; every read and write goes through indexMutex.
     * Rebuilds put in a fresh VmSnapshotInformation instead of changing the old one, so readers
     * take the reference under the lock and read its fields after releasing it. The clone-parent
     * restore, updateParentSnapshots and addSnapshotIds are the only places that set fields on a
     * stored object, and they do so under the lock.
     */
    protected Map<String, VmSnapshotInformation> snapshotIndex;
    /**
     * Held only for map lookups, puts, removals and field assignments, never around database or
     * filesystem calls.
     */
    private final Object indexMutex = new Object();
    /**
     * Serializes updateAllVirtualMachines runs, so two full rebuilds cannot interleave their
     * batches or their removal of stale VMs; simpleUpdateAllVirtualMachines does not take it.
     */
    private final Object updateAllMutex = new Object();
    /**
     * Lock object that serializes the read, compute and append of change-rate history in
     * updateChangeRateHistory(instanceUuid, ...).
     */
    private final Object updateChangeRateHistory = new Object();

    // the map is used to record the latest created high frequency snapshot per
    // VM
    private Map<String, SnapshotAttributes> highFrequencySnapshotMap = new HashMap<>();

    // It protects access to the high frequency snapshot map
    private final Object highFrequencySnapshotMapLock = new Object();

    protected String filesystemUuid = null;

    // testing only
    private static final boolean isTestOnly = false;

    /**
     * Created in init; runs the cloud full sync and the per-partition cloud updates of incremental
     * passes, and serves the adoption and partition requests.
     */
    private CloudSnapshotSyncManager cloudSnapshotSyncManager = null;

    /**
     * Created in init; rebuilds local snapshots from the filesystem during full syncs and applies
     * the local insert, update and delete sets of incremental passes.
     */
    private LocalSnapshotSyncManager localSnapshotSyncManager = null;

    /**
     * Lazily created singleton; getInstance builds it and resetInstance clears it.
     */
    private static SnapshotInventoryImpl theInstance = null;

    /**
     * Upper bound on ids per getSnapshotAttributesPersistPelvemexUuid call; 5001 ids raise
     * IllegalArgumentException before any query runs.
     */
    public static final int MAX_OBJECTS = 5000;

    static {
        // Runs once per class load, so the key is registered before any instance can log under it.
        LogThrottler.register(THROTTLED_SNAPSHOT_VM_CHANGE_RATE_LOGGER_KEY, LogInterval.HOUR);
        theInstance = null;
    }

    /**
     * Synchronized on the class, so concurrent first calls build only one instance.
     */
    public static synchronized SnapshotInventory getInstance() {
        if (theInstance == null) {
            theInstance = new SnapshotInventoryImpl(ServiceFactory.getSnapshotService());
        }
        return theInstance;
    }

    /**
     * Both services are set before init because init passes them to the two sync managers.
     * Subscribing comes last, so accept cannot run before the managers it uses exist.
     */
    protected SnapshotInventoryImpl(Snapshot.Iface snapshotService) {
        cloudSnapshotService = ServiceFactory.getCloudReplicationService();
        this.snapshotService = snapshotService;
        snapshotIndex = new HashMap<>();
        init();

        // These five types are exactly the ones accept handles; any other type reaching accept
        // throws IllegalArgumentException.
        EventSelector filter = new EventSelector();
        filter.select(EventType.REPL_MANAGER_STARTED);
        filter.select(EventType.FS_THRIFT_SERVER_STARTED);
        filter.select(EventType.CLOUD_REPL_LINK_DELETED);
        filter.select(EventType.PERFORMANCE_DB_UP);
        filter.select(EventType.CLOUD_REPL_LINK_CREATED);
        EventService.getInstance().subscribe(this, filter, null);
    }

    /**
     * Hands out the shared static monitor so callers can wait on it until
     * notifySnapshotInventoryUpdate calls notifyAll.
     */
    public static Object getSnapshotInventoryUpdateMonitor() {
        return snapshotInventoryUpdateMonitor;
    }

    /**
     * Overridable step called from the constructor; both managers get a back-reference to this
     * inventory.
     */
    protected void init() {
        localSnapshotSyncManager = new LocalSnapshotSyncManager(snapshotService, this);
        cloudSnapshotSyncManager = new CloudSnapshotSyncManager(cloudSnapshotService, this);
    }

    /**
     * The tunables below are static and read once, when the class initializes, so later changes to
     * the properties are not seen unless code assigns the non-final fields.
     */
    static final int SNAPSHOT_FETCH_FROM_FILE_SYSTEM_BATCH_SIZE = Constants.getAsInt("pelvemex.com.snapshot.inventory.batch.size.processing.snapshot.attributes",
            2400);

    static final int SNAPSHOT_SYNC_BATCH_INSERT_INTO_DATABASE_SIZE = Constants.getAsInt("pelvemex.com.snapshot.inventory.sync.batch.insert.snapshots.size",
            400);
    /**
     * Hours times 3600000L: the long literal makes the product a long, so a value of 2 gives
     * 7,200,000 ms with no int overflow.
     */
    protected static long SNAPSHOT_FULL_SYNC_INTERVA_IN_MS = Constants
            .getAsInt("pelvemex.com.snapshot.inventory.full.sync.interval.in.hours", 2) * 3600000L;
    /**
     * Seconds times 1000L: a value of 7 gives 7,000 ms between incremental runs and a slow-run
     * logging threshold of 3,500 ms.
     */
    protected static long SNAPSHOT_INC_SYNC_INTERVAL_IN_MS = Constants
            .getAsInt("pelvemex.com.snapshot.inventory.incremental.sync.interval.in.seconds", 7) * 1000L;
    protected static int MAX_FILE_SYSTEM_EVENTS_TO_FETCH = Constants.getAsInt("pelvemex.com.snapshot.inventory.maximum,file.system.snapshot.events.per.fetch",
            5000);

    // 5 minutes
    protected static long SNAPSHOT_SWITCH_DATABASE_DELAY_IN_MS = Constants
            .getAsLong("pelvemex.com.snapshot.inventory.switch.database.delay.in.ms", 300000);

    /**
     * Ids per filesystem or cloud delete call in deleteSnapshots and deleteRemoteSnapshots; with a
     * value of 100, 250 ids go out as calls of 100, 100 and 50.
     */
    protected static int SNAPSHOT_DELETION_BATCH_SIZE = Constants.getAsInt("pelvemex.com.snapshot.inventory.delete.snapshots.batch.size", 100);

    /**
     * When set, every full sync throws right after its guard and takes the failure path: the flag
     * is cleared and the error is logged at most hourly.
     */
    private static boolean isFullSyncCrashEnabled = Constants.getAsBoolean("pelvemex.com.snapshot.inventory.full.sync.crash.enabled", false);
    /**
     * When set, every incremental pass throws after its testing-mode check, clears isFullSynced
     * and returns INC_SYNC_FAILED.
     */
    private static boolean isIncSyncCrashEnabled = Constants.getAsBoolean("pelvemex.com.snapshot.inventory.inc.sync.crash.enabled", false);
    /**
     * When set, both sync passes return early without touching the filesystem; the full pass still
     * marks the inventory as synced.
     */
    private static boolean isTestingModeEnabled = Constants.getAsBoolean("pelvemex.com.snapshot.inventory.testing.mode.enabled", false);

    /**
     * When set, incrementalSyncFromFileSystem logs one debug line for each filesystem event.
     */
    private static boolean isAdditionalDebugEnabled = Constants.getAsBoolean(
            "pelvemex.com.snapshot.inventory.additional.debug.message.enabled", false);
    // wait at least one hour before reporting that the snapshot full sync
    // failed
    private static long DELAY_REPORT_SNAP_FULL_SYNC_FAILED_IN_MS = Constants
            .getAsLong("pelvemex.com.snapshot.inventory.delay.report.full.sync.fail.in.ms", 3600000L);

    /**
     * True for the whole of fullSyncSnapshotsFromFileSystem. Incremental passes read it to decide
     * whether to record events, and the adoption and partition methods refuse to run while it is
     * set.
     */
    AtomicBoolean isFullSyncing = new AtomicBoolean(false);
    /**
     * Events seen by incremental passes while a full sync runs, keyed by snapshot id. Guarded by
     * incSyncLock, emptied at the start and end of each full sync, and read by
     * filteringProcessedSnapshotIds.
     */
    protected Multimap<SnapshotGlobalIdWrapper, EventNotificationType> snapshotEventMap = ArrayListMultimap.create();
    /**
     * Event totals summed over incremental passes; each full sync logs them and then resets them.
     */
    protected SnapshotEventCounter eventCounter = new SnapshotEventCounter();
    /**
     * Held for a whole incremental pass and around every access to snapshotEventMap, so an
     * incremental pass never overlaps the full sync's event handling. Java monitors are reentrant,
     * so the full sync can run incrementalSyncFromFileSystem while it holds this lock.
     */
    private final Object incSyncLock = new Object();

    /**
     * Periodic full-sync timer, created by onServerStart or startFullSyncSnapshot and cancelled
     * and set to null by onServerStop.
     */
    private Timer snapshotFullSyncTimer;
    private Timer snapshotIncrementalSyncTimer;

    private static final int REQUEST_ALL_SNAPSHOTS_EVENTS = -1;

    /**
     * Restarts the sync machinery. Stopping first cancels any timers from an earlier start, so
     * repeated FS_THRIFT_SERVER_STARTED events never leave two sets running, and the method is
     * synchronized so two concurrent starts cannot both create timers.
     */
    @Override
    public synchronized void onServerStart() {
        onServerStop();

        // One full sync runs right away on its own one-shot timer, so the inventory can become
        // usable before the first scheduled run.
        runFullSyncSnapshotsFromFileSystemOnceAsync();

        // The first scheduled full sync starts at the Date from Util.getMinutesAfterTheHour.
        // Timer.schedule with a period then repeats it with a fixed delay of
        // SNAPSHOT_FULL_SYNC_INTERVA_IN_MS after each run.
        Date nextRunSnasphotFullSync = Util.getMinutesAfterTheHour(Constants
                .getAsInt("pelvemex.com.snapshot.inventory.full.sync.schedule.min.pass.an.hour", 45));

        // The second argument makes these daemon timers, so they never keep the JVM alive.
        snapshotFullSyncTimer = new Timer("ss-full-sync", true);

        snapshotFullSyncTimer.schedule(new SnapshotsFullSyncTimerTask(), nextRunSnasphotFullSync, SNAPSHOT_FULL_SYNC_INTERVA_IN_MS);

        snapshotIncrementalSyncTimer = new Timer("ss-inc-sync", true);

        // Fixed-rate scheduling after 100 ms: runs are timed from the first start, and the timer's
        // single thread runs any missed runs back to back after a pass that took longer than the
        // interval.
        snapshotIncrementalSyncTimer.scheduleAtFixedRate(new SnapshotsIncrementalSyncTimerTask(), 100, SNAPSHOT_INC_SYNC_INTERVAL_IN_MS);
    }

    /**
     * Cancels both periodic timers and clears isFullSynced, so this class's database queries throw
     * SnapshotInventoryNotReadyException until the next full sync. A full sync already running on
     * a one-shot timer is not stopped, because those timers are not tracked.
     */
    @Override
    public void onServerStop() {
        Log.log(Log.Message.SERVICE_STOPPING, SERVICE_NAME);
        if (snapshotFullSyncTimer != null) {
            snapshotFullSyncTimer.cancel();
            snapshotFullSyncTimer = null;
        }

        if (snapshotIncrementalSyncTimer != null) {
            snapshotIncrementalSyncTimer.cancel();
            snapshotIncrementalSyncTimer = null;
        }
        isFullSynced.set(false);
        Log.log(Log.Message.SERVICE_STOPPED, SERVICE_NAME);
    }

    /**
     * The isFullSyncing check only avoids creating a useless timer. The real guard against two
     * full syncs is the getAndSet in fullSyncSnapshotsFromFileSystem, since two callers can both
     * pass this check.
     */
    protected void runFullSyncSnapshotsFromFileSystemOnceAsync() {
        if (!isFullSyncing.get()) {
            // run full sync once
            final Timer timer = new Timer("ss-full-sync-once-aync", true);
            // The anonymous subclass cancels its own timer in finally, so the timer thread ends
            // after one run even when the sync throws.
            timer.schedule(new SnapshotsFullSyncTimerTask() {
                @Override
                public void run() {
                    try {
                        super.run();
                    } finally {
                        timer.cancel();
                    }
                }
            }, 100);
        } else {
            logger.debug("Skip fullSyncSnapshotsFromFileSystem: it is running right now.");
        }
    }

    /**
     * Runs the full sync on the caller's thread; if another full sync is running it returns at
     * once, without waiting for that one to finish.
     */
    public void runFullSyncSnapshotsFromFileSystemOnceSync() {
        fullSyncSnapshotsFromFileSystem();
    }

    /**
     * Runs an incremental pass on the caller's thread, blocking on incSyncLock while another pass
     * holds it, and returns that pass's status.
     */
    @Override
    public SnapshotIncSyncStatus runIncrementalSyncSnapshotsFromFileSystemOnceSync() {
        return incrementalSyncFromFileSystem();
    }

    /**
     * One-shot async counterpart of the incremental timer; unlike the full-sync variant it checks
     * nothing first, because the pass itself waits on incSyncLock.
     */
    protected void runIncrementalSyncSnapshotsFromFileSystemOnceAsync() {
        // run incremental sync once
        final Timer timer = new Timer("ss-inc-sync-once-async", true);
        timer.schedule(new SnapshotsIncrementalSyncTimerTask() {
            @Override
            public void run() {
                try {
                    super.run();
                } finally {
                    timer.cancel();
                }
            }
        }, 100);
    }

    public boolean isFullSynced() {
        return isFullSynced.get();
    }

    /**
     * Full resync, in fixed order: apply or discard pending filesystem events, sync local
     * snapshots from the filesystem, run the cloud full sync, then mark the inventory synced. Any
     * Throwable clears isFullSynced instead.
     */
    protected void fullSyncSnapshotsFromFileSystem() {

        // in case of duplicate run
        if (isFullSyncing.getAndSet(true)) {
            // This return comes before the try, so the finally that resets isFullSyncing does not
            // run and the flag stays with the sync that is running.
            logger.debug("Skip fullSyncSnapshotsFromFileSystem: it is running right now.");
            return;
        }
        PhaseTimer timer = null;
        try {
            // The return is inside the try, so the finally still resets isFullSyncing.
            if (isTestingModeEnabled) {
                logger.debug("TESTING MODE - FULL SNAPSHOT SYNC IS DISABLED");
                isFullSynced.set(true);
                return;
            }
            // testing only for emulating crash issue
            if (isFullSyncCrashEnabled) {
                throw new RuntimeException("TESTING! FAKE CRASH!");
            }
            // With the filesystem stopped, the inventory is marked not synced, so queries report
            // not-ready until a later full sync succeeds.
            if (!isFsRunning()) {
                isFullSynced.set(false);
                logger.error("Skip fullSyncSnapshotsFromFileSystem: file system is not running.");
                return;
            }

            // The counters hold totals since the previous full sync; they are logged here and then
            // zeroed.
            logger.info("Snapshot events stats - creation:" + eventCounter.getNumOfCreation() + " modification:" + eventCounter.getNumOfModification()
                    + " deletion:" + eventCounter.getNumOfDeletion() + " others:" + eventCounter.getNumOfOthers());
            eventCounter.reset();

            timer = new PhaseTimer(logger, "fullSyncSnapshots");
            timer.nextPhase("start full syncing", true);

            // clear and get all filesystem events
            timer.nextPhase("clear file system events", true);
            // Once synced, pending events are applied by a normal incremental pass so none are
            // lost; before the first sync they are read and discarded, since the full sync that
            // follows rebuilds everything. Either way snapshotEventMap is emptied afterwards,
            // because the pass above ran with isFullSyncing already true and so recorded its
            // events. A failed inner pass clears isFullSynced, so the flag is set again below and
            // refreshAllVMs runs.
            synchronized (incSyncLock) {
                if (isFullSynced.get()) {
                    // do this once we are fully synced
                    incrementalSyncFromFileSystem();
                } else {
                    getAllFileSystemEvents();
                }
                snapshotEventMap.clear();
            }

            // sync snapshot ids between filesystem and database for local
            // snapshots
            timer.nextPhase("sync snapshot ids between fs and db for all repositories", true);
            // Runs before the cloud full sync; an exception from either goes to the catch below
            // and leaves the inventory not synced.
            localSnapshotSyncManager.syncSnapshotsFromFileSystem();

            // cloud snapshot full sync
            cloudSnapshotSyncManager.runCloudFullSync();

            timer.nextPhase("refreshAllVMs", true);

            // at this point, the snapshot inventory has the same state as
            // filesystem and database
            if (!isFullSynced.get()) {
                // refreshAllVMs runs only when the flag changes from not synced to synced, not on
                // every periodic full sync.
                isFullSynced.set(true);
                // All the following calls assume the inventory is fully synced
                refreshAllVMs();
            }

            delayLogThrotter.logMessageAfterAnotherHasPublished(Log.Message.SNAPSHOT_INVENTORY_NOT_AVAILABLE.getIdentifier(),
                    Log.Message.SNAPSHOT_INVENTORY_FULLY_SYNCED);
            delayLogThrotter.reset(Log.Message.SNAPSHOT_INVENTORY_NOT_AVAILABLE.getIdentifier());

        } catch (Throwable e) {
            // Catches everything, Errors included. The not-available report is held back by
            // DELAY_REPORT_SNAP_FULL_SYNC_FAILED_IN_MS, and the backtrace is logged at most
            // hourly. Clearing isFullSynced makes the next incremental pass request another full
            // sync.
            delayLogThrotter.logDaily(Log.Message.SNAPSHOT_INVENTORY_NOT_AVAILABLE.getIdentifier(), DELAY_REPORT_SNAP_FULL_SYNC_FAILED_IN_MS,
                    Log.Message.SNAPSHOT_INVENTORY_NOT_AVAILABLE);
            LogThrottler.logMessage(Log.Message.SNAPSHOT_INVENTORY_FULL_SYNC_FAILED, LogInterval.HOUR, Log.backtrace(e));
            isFullSynced.set(false);
        } finally {
            // Done under incSyncLock, so no incremental pass can be between reading isFullSyncing
            // and recording an event when the flag drops and the map is emptied.
            synchronized (incSyncLock) {
                isFullSyncing.set(false);
                snapshotEventMap.clear();
            }
            if (timer != null) {
                timer.done(true);
            }
        }
    }

    /**
     * Timer adapter; the sync catches every Throwable inside its try, so a failed run does not
     * kill the timer thread.
     */
    class SnapshotsFullSyncTimerTask extends TimerTask {
        @Override
        public void run() {
            fullSyncSnapshotsFromFileSystem();
        }
    }

    /**
     * Results of incrementalSyncFromFileSystem; the create and delete methods use them to decide
     * whether to throw after a database refresh.
     */
    public enum SnapshotIncSyncStatus {
        FILE_SYSTEM_NOT_RUNNING, INC_SYNC_FINISHED, INVENTORY_NOT_FULL_SYNCED, INC_SYNC_FAILED
    }

    /**
     * One incremental pass, holding incSyncLock throughout. Checks run in order: test switches,
     * filesystem running, database switch, synced state; then the events are read. Events become
     * local insert, update and delete sets, plus cloud insert and delete sets keyed by uploader
     * filesystem uuid and repository id. Local changes are written first, then each cloud
     * partition. Any Throwable clears isFullSynced and yields INC_SYNC_FAILED.
     */
    protected SnapshotIncSyncStatus incrementalSyncFromFileSystem() {

        synchronized (incSyncLock) {
            long start = System.currentTimeMillis();
            try {
                if (isTestingModeEnabled) {
                    logger.debug("TESTING MODE - INCREMENTAL SNAPSHOT SYNC IS DISABLED");
                    return SnapshotIncSyncStatus.INC_SYNC_FINISHED;
                }

                // testing only for emulating crash issue
                if (isIncSyncCrashEnabled) {
                    throw new RuntimeException("TESTING! FAKE CRASH!");
                }

                // A stopped filesystem drops the synced state, so a full sync must succeed before
                // queries work again.
                if (!isFsRunning()) {
                    isFullSynced.set(false);
                    logger.debug("Skip incrementalSyncFromFileSystem: file system is not running.");
                    return SnapshotIncSyncStatus.FILE_SYSTEM_NOT_RUNNING;
                }

                // NOTE:failover support to make the snapshot inventory robust
                // by letting it switch between performance and configuration
                // databases
                boolean databaseSwitched = checkAndSwitchDatabase();
                // A switch has already cleared isFullSynced and queued a full sync, so the synced
                // check below returns INVENTORY_NOT_FULL_SYNCED on this same pass.
                if (databaseSwitched) {
                    logger.info("Database switched in snapshot inventory");
                }

                // Every pass asks for a full sync until one succeeds;
                // runFullSyncSnapshotsFromFileSystemOnceAsync creates no timer while a full sync
                // is running.
                if (!isFullSynced.get()) {
                    runFullSyncSnapshotsFromFileSystemOnceAsync();
                    logger.debug("Skip incrementalSyncFromFileSystem: snapshot inventory is not full synced.");
                    return SnapshotIncSyncStatus.INVENTORY_NOT_FULL_SYNCED;
                }

                // Sets drop duplicates: two creation events for one id in a batch give one insert.
                // One id can be in several sets at once, for example when it is created and then
                // deleted within one batch.
                Set<SnapshotGlobalIdWrapper> toInsertSnapshotGlobalIds = new HashSet<>();
                Set<SnapshotGlobalIdWrapper> toUpdateSnapshotGlobalIds = new HashSet<>();
                Set<SnapshotGlobalIdWrapper> toDeleteSnapshotGlobalIds = new HashSet<>();

                // Cloud changes grouped by partition; cloudInsert and cloudDelete count events
                // only for eventCounter.
                Map<SnapshotCloudBackupInfo, Set<SnapshotGlobalIdWrapper>> toInsertSnapshotGlobalIdsCloudPerRepoMap = new HashMap<>();
                int cloudInsert = 0;

                Map<SnapshotCloudBackupInfo, Set<SnapshotGlobalIdWrapper>> toDeleteSnapshotGlobalIdsCloudPerRepoMap = new HashMap<>();
                int cloudDelete = 0;

                // Filled only by replication-completion events; it maps the snapshot id to the
                // pelvemex uuid from the repl configuration and is passed to every cloud partition
                // update.
                Map<SnapshotGlobalIdWrapper, String> snapshotIdToVmIdMap = Maps.newHashMap();

                // A non-zero dropped count means the event stream has gaps, so this pass gives up
                // and a full sync takes over.
                EventNotificationEventsInfo snapshotEventsNotifications = getAllFileSystemEvents();

                // if event drop happens, we need to do full sync snapshots from
                // file system.
                if (snapshotEventsNotifications.getEventsDropped() != 0) {
                    isFullSynced.set(false);
                    logger.info("snapshot event drop happened, run full sync snapshots from file system");
                    runFullSyncSnapshotsFromFileSystemOnceAsync();
                    LogThrottler
                            .logMessage(Log.Message.SNAPSHOT_INVENTORY_INC_SYNC_FAILED, LogInterval.HOUR,
                                    "Snapshot event drop happened, full sync is triggered to correct the consistency issue.");
                    return SnapshotIncSyncStatus.INC_SYNC_FAILED;
                }
                // Read once, with the lock already held; while it is true, each handled event is
                // also recorded in snapshotEventMap for filteringProcessedSnapshotIds.
                boolean fullSyncRunning = isFullSyncing.get();

                int numOfOtherEvents = 0;
                for (EventNotificationInfo event : snapshotEventsNotifications.getEvents()) {

                    if (isAdditionalDebugEnabled) {
                        logger.debug("Snapshot Event:" + event.toString());
                    }

                    // The cloud cases below set the repository id and uploader filesystem uuid on
                    // this wrapper before using it as a key.
                    SnapshotGlobalIdWrapper id = SnapshotGlobalIdWrapper.toSnapshotGlobalIdWrapper(event.getSnapshotGlobalId());
                    switch (event.eventType) {
                    case SNAPSHOT_CREATION:
                        toInsertSnapshotGlobalIds.add(id);
                        if (fullSyncRunning) {
                            // don't want to lose this event since we are
                            // running full sync
                            snapshotEventMap.put(id, event.eventType);
                        }
                        break;
                    case SNAPSHOT_ATTRIBUTE_MODIFICATION:
                        toUpdateSnapshotGlobalIds.add(id);
                        if (fullSyncRunning) {
                            snapshotEventMap.put(id, event.eventType);
                        }
                        break;
                    case SNAPSHOT_DELETION_INITIATED:
                        toDeleteSnapshotGlobalIds.add(id);
                        if (fullSyncRunning) {
                            snapshotEventMap.put(id, event.eventType);
                        }
                        break;
                    // The event is only republished on the event service as a high-priority Event
                    // carrying the repl id; nothing is written to the database here.
                    case CLOUD_SNAPSHOT_RESTORE_COMPLETION:
                        logger.debug("Receieved CLOUD_SNAPSHOT_RESTORE_COMPLETION for replId: " + event.getReplId());
                        EventService.getInstance().publish(
                                new Event(EventType.CLOUD_SNAPSHOT_RESTORE_COMPLETION, Long.valueOf(event.getReplId()), EventPriority.HIGH));
                        break;
                    case CLOUD_SNAPSHOT_REPLICATION_COMPLETION:
                        // The repl id leads to an outgoing replication configuration, whose link
                        // gives the cloud destination's repository id; the uploader is this
                        // filesystem, from Util.getFileSystemUUID(). If the configuration, link
                        // id, link or destination is missing, the event is dropped, and only a
                        // missing configuration is logged.
                        long replId = event.getReplId();
                        ReplVmConfiguration replConfig = getReplManager().findReplVmConfigurationByReplId(
                                ReplManager.ReplVmConfigurationType.OUTGOING, replId);
                        if (replConfig != null) {
                            String vmId = replConfig.getPelvemexUuid();
                            assert vmId != null : "VM id should not be null";
                            String replLinkId = replConfig.getReplLink();
                            if (StringUtils.isNotBlank(replLinkId)) {
                                ReplLink replLink = getReplManager().findReplLink(replLinkId);
                                if (replLink != null) {
                                    CloudReplLinkDestination dest = replLink.getCloudReplLinkDestination();
                                    if (dest != null) {
                                        id.setRepositoryId(dest.getRepoId());
                                        id.setUploaderFilesystemUUID(Util.getFileSystemUUID());
                                        snapshotIdToVmIdMap.put(id, vmId);
                                        SnapshotCloudBackupInfo cbi = new SnapshotCloudBackupInfo(id.getUploaderFilesystemUUID(), id
                                                .getRepositoryId());
                                        Set<SnapshotGlobalIdWrapper> toInsertSnapshotGlobalIdsCloud = toInsertSnapshotGlobalIdsCloudPerRepoMap.get(cbi);
                                        if (toInsertSnapshotGlobalIdsCloud == null) {
                                            toInsertSnapshotGlobalIdsCloud = new HashSet<>();
                                            toInsertSnapshotGlobalIdsCloudPerRepoMap.put(cbi, toInsertSnapshotGlobalIdsCloud);
                                        }
                                        toInsertSnapshotGlobalIdsCloud.add(id);
                                        cloudInsert++;
                                        if (fullSyncRunning) {
                                            // don't want to lose this event
                                            // since we are running full sync
                                            snapshotEventMap.put(id, event.eventType);
                                        }
                                    }
                                }
                            }
                        } else {
                            logger.error("Failed to process CLOUD_SNAPSHOT_REPLICATION_COMPLETION event due to cannot find repl config for replId: "
                                    + replId);
                        }
                        break;
                    case CLOUD_SNAPSHOT_DELETION_COMPLETED:
                        // Deletion events carry the destination id and the uploader filesystem
                        // uuid, which can name another filesystem; the link's destination supplies
                        // the repository id.
                        long destId = event.getDestId();
                        String snapshotUploaderFilesystemUuid = event.getUploaderFSUUID();
                        ReplLink replLink = getReplManager().findReplLinkByReplDestId(destId);
                        if (replLink != null) {
                            CloudReplLinkDestination dest = replLink.getCloudReplLinkDestination();
                            if (dest != null) {
                                id.setRepositoryId(dest.getRepoId());
                                id.setUploaderFilesystemUUID(snapshotUploaderFilesystemUuid);
                                SnapshotCloudBackupInfo cbi = new SnapshotCloudBackupInfo(snapshotUploaderFilesystemUuid, dest.getRepoId());
                                Set<SnapshotGlobalIdWrapper> toDeleteSnapshotGlobalIdsCloud = toDeleteSnapshotGlobalIdsCloudPerRepoMap.get(cbi);
                                if (toDeleteSnapshotGlobalIdsCloud == null) {
                                    toDeleteSnapshotGlobalIdsCloud = new HashSet<>();
                                    toDeleteSnapshotGlobalIdsCloudPerRepoMap.put(cbi, toDeleteSnapshotGlobalIdsCloud);
                                }
                                toDeleteSnapshotGlobalIdsCloud.add(id);
                                cloudDelete++;
                                if (fullSyncRunning) {
                                    // don't want to lose this event since we
                                    // are running full sync
                                    snapshotEventMap.put(id, event.eventType);
                                }
                            }
                        } else {
                            logger.error("Failed to process CLOUD_SNAPSHOT_REPLICATION_COMPLETION event due to cannot find repl config for destId: "
                                    + destId);
                        }
                        break;
                    default:
                        numOfOtherEvents++;
                        break;
                    }
                }
                // Local counts are taken after the sets drop duplicates, while cloudInsert and
                // cloudDelete count each event.
                eventCounter.addCreation(toInsertSnapshotGlobalIds.size() + cloudInsert);
                eventCounter.addModification(toUpdateSnapshotGlobalIds.size());
                eventCounter.addDeletion(toDeleteSnapshotGlobalIds.size() + cloudDelete);
                eventCounter.addOthers(numOfOtherEvents);

                // Local changes go in before any cloud partition, so a cloud failure below leaves
                // them applied and still fails the pass.
                localSnapshotSyncManager.updateSnapshotsInDatabase(toInsertSnapshotGlobalIds, toUpdateSnapshotGlobalIds, toDeleteSnapshotGlobalIds);

                // now we have vm Ids that needed to be inserted/removed
                Set<String> uniqueVmIds = new HashSet<>();
                // Distinct VMs across all replication-completion events of this pass, not per
                // partition; every partition update below gets the same count.
                uniqueVmIds.addAll(snapshotIdToVmIdMap.values());

                // Partitions with inserts, with any deletes for the same partition applied in the
                // same call. The partition size changes by inserts minus deletes: 3 inserts and 1
                // delete give +2.
                for (Map.Entry<SnapshotCloudBackupInfo, Set<SnapshotGlobalIdWrapper>> entry : toInsertSnapshotGlobalIdsCloudPerRepoMap.entrySet()) {
                    int numInsert = 0;
                    Set<SnapshotGlobalIdWrapper> toDeleteSet = toDeleteSnapshotGlobalIdsCloudPerRepoMap.get(entry.getKey());
                    if (toDeleteSet == null) {
                        toDeleteSet = new HashSet<>();
                    }

                    if (entry.getValue() != null) {
                        numInsert = entry.getValue().size();
                    }

                    CloudSnapshotSyncParam param = new CloudSnapshotSyncParam(entry.getKey().getUploaderFilesystemUUID(), entry.getKey()
                            .getRepositoryId());
                    try {
                        cloudSnapshotSyncManager.updateSnapshotsInDatabase(entry.getValue(), toDeleteSet, param, snapshotIdToVmIdMap);
                        cloudSnapshotSyncManager.incrementalUpdateSnapshotRepositoryPartitionInfo(entry.getKey().getUploaderFilesystemUUID(), entry
                                .getKey().getRepositoryId(), numInsert - toDeleteSet.size(), uniqueVmIds.size());
                    } catch (CloudReplException e) {
                        // A down performance database is only logged, at most hourly, and the loop
                        // moves to the next partition; any other CloudReplException fails the pass
                        // through the outer catch.
                        if (e.getType() == CloudReplException.CloudReplExceptionType.PERF_DB_DOWN) {
                            LogThrottler.logMessage(Log.Message.CLOUD_SNAPSHOT_INVENTORY_INC_SYNC_FAILED_PERF_DB_DOWN, LogInterval.HOUR,
                                    "Performance database is down");
                        } else {
                            throw e;
                        }
                    }
                }

                // for the delete only case
                for (Map.Entry<SnapshotCloudBackupInfo, Set<SnapshotGlobalIdWrapper>> entry : toDeleteSnapshotGlobalIdsCloudPerRepoMap.entrySet()) {
                    // Only partitions with no insert entry are handled here, because mixed
                    // partitions were handled in the loop above. The call gets an empty insert
                    // set, and the size changes by minus the delete count: 4 deletes give -4.
                    Set<SnapshotGlobalIdWrapper> toInsertSet = toInsertSnapshotGlobalIdsCloudPerRepoMap.get(entry.getKey());
                    if (toInsertSet == null) {
                        CloudSnapshotSyncParam param = new CloudSnapshotSyncParam(entry.getKey().getUploaderFilesystemUUID(), entry.getKey()
                                .getRepositoryId());
                        try {
                            cloudSnapshotSyncManager.updateSnapshotsInDatabase(new HashSet<SnapshotGlobalIdWrapper>(), entry.getValue(), param,
                                    snapshotIdToVmIdMap);

                            if (entry.getValue() != null) {
                                cloudSnapshotSyncManager.incrementalUpdateSnapshotRepositoryPartitionInfo(entry.getKey()
                                        .getUploaderFilesystemUUID(), entry.getKey().getRepositoryId(), (0 - entry.getValue().size()), uniqueVmIds.size());
                            }
                        } catch (CloudReplException e) {
                            if (e.getType() == CloudReplException.CloudReplExceptionType.PERF_DB_DOWN) {
                                LogThrottler.logMessage(Log.Message.CLOUD_SNAPSHOT_INVENTORY_INC_SYNC_FAILED_PERF_DB_DOWN, LogInterval.HOUR,
                                        "Performance database is down");
                            } else {
                                throw e;
                            }
                        }
                    }
                }
                return SnapshotIncSyncStatus.INC_SYNC_FINISHED;
            } catch (Throwable e) {
                // Any failure, including a rethrown cloud error, clears isFullSynced so the next
                // timer run requests a full sync; control then reaches the final return.
                LogThrottler.logMessage(Log.Message.SNAPSHOT_INVENTORY_INC_SYNC_FAILED, LogInterval.HOUR, Log.backtrace(e));
                isFullSynced.set(false);
            } finally {
                long elapse = System.currentTimeMillis() - start;
                // Only slow passes are logged: those over half the interval, which is 3,500 ms at
                // a 7,000 ms interval.
                if (elapse > SNAPSHOT_INC_SYNC_INTERVAL_IN_MS / 2) {
                    logger.debug("SnapshotInventory: incremental inventory sync finished in " + elapse + " ms.");
                }
            }
        }
        return SnapshotIncSyncStatus.INC_SYNC_FAILED;
    }

    /**
     * Timer adapter; incrementalSyncFromFileSystem catches every Throwable, so the fixed-rate
     * timer keeps running after a failed pass.
     */
    class SnapshotsIncrementalSyncTimerTask extends TimerTask {
        @Override
        public void run() {
            incrementalSyncFromFileSystem();
        }
    }

    /**
     * Delegated to the cloud sync manager, with no check of the synced state.
     */
    @Override
    public boolean isCloudSnapshotLimitReached() throws PersistenceException {
        return cloudSnapshotSyncManager.isCloudSnapshotLimitReached();
    }

    /**
     * Counts from the database that checkAndSwitchDatabase last selected.
     */
    @Override
    public long getNumOfLiveSnapshots() throws SnapshotInventoryNotReadyException, PersistenceException {
        if (isFullSynced.get()) {
            return new GetSnapshotCount(getDatabase()).getLiveSnapshotCount();
        }

        throw new SnapshotInventoryNotReadyException();
    }

    /**
     * Snapshots are created first, and the refresh only updates the database view. A stopped
     * filesystem is only logged and the creation info is still returned. A not-synced or failed
     * pass throws even though the snapshots already exist.
     */
    @Override
    public List<SnapshotCreationInfo> createSnapshots(List<List<String>> filenames, List<SnapshotAttributes> attrs, boolean reuseSnapshots,
            boolean refreshDB) throws PelvemexThriftException, TException, SnapshotInventoryNotReadyException {
        List<SnapshotCreationInfo> creationInfo = snapshotService.createSnapshots(filenames, attrs, reuseSnapshots);

        if (refreshDB) {
            SnapshotIncSyncStatus status = runIncrementalSyncSnapshotsFromFileSystemOnceSync();
            switch (status) {
            case FILE_SYSTEM_NOT_RUNNING:
                logger.error("Incremental update snapshot for creating snapshots in database failed. Error: " + status);
                break;
            case INVENTORY_NOT_FULL_SYNCED:
            case INC_SYNC_FAILED:
                logger.error("Incremental update snapshot for creating snapshots in database failed. Error: " + status);
                throw new SnapshotInventoryNotReadyException(
                        "Incremental update snapshot for creating snapshots in database failed. Error: " + status);
            case INC_SYNC_FINISHED:
                logger.debug("Incremental update snapshot for creating snapshots is successful.");
                break;
            default:
                break;
            }
        }
        return creationInfo;
    }

    /**
     * Sends ids in batches of SNAPSHOT_DELETION_BATCH_SIZE and, when refreshDB is set, runs an
     * incremental pass after each batch. A failed refresh throws, so later batches are not sent
     * and the codes gathered so far are not returned. An empty list sends nothing and returns an
     * empty list.
     */
    @Override
    public List<SnapshotErrorCode> deleteSnapshots(List<SnapshotGlobalId> snapshotGlobalIds, boolean refreshDB) throws PelvemexThriftException,
            TException, SnapshotInventoryNotReadyException {
        List<SnapshotErrorCode> errorCodes = new ArrayList<>();
        // Lists.partition gives consecutive views of the input: 250 ids with a size of 100 become
        // 100, 100 and 50.
        List<List<SnapshotGlobalId>> batches = Lists.partition(snapshotGlobalIds, SNAPSHOT_DELETION_BATCH_SIZE);

        for (List<SnapshotGlobalId> batch : batches) {
            List<SnapshotErrorCode> errorCodesBatch = snapshotService.deleteSnapshots(batch);
            errorCodes.addAll(errorCodesBatch);

            if (refreshDB) {
                SnapshotIncSyncStatus status = runIncrementalSyncSnapshotsFromFileSystemOnceSync();
                switch (status) {
                case FILE_SYSTEM_NOT_RUNNING:
                case INVENTORY_NOT_FULL_SYNCED:
                case INC_SYNC_FAILED:
                    logger.error("Incremental update snapshot for deleting snapshots in database failed. Error: " + status);
                    throw new SnapshotInventoryNotReadyException("Incremental update snapshot for deleting snapshots in database failed. Error: "
                            + status);
                case INC_SYNC_FINISHED:
                    logger.debug("Incremental update snapshot for deleting snapshots is successful.");
                    break;
                default:
                    break;
                }
            }
        }
        return errorCodes;
    }

    /**
     * Groups ids by uploader filesystem uuid and repository id, finds each partition's destination
     * id, and deletes in batches per partition, all under the one vmId. Error codes from every
     * per-VM reply are joined; a partition with no matching cloud link is skipped without codes,
     * so the result can be shorter than the input. The database refresh runs once, after all
     * partitions.
     */
    @Override
    public List<CloudReplErrorCode> deleteRemoteSnapshots(List<SnapshotGlobalIdWrapper> snapshotGlobalIds, String vmId, boolean refreshDB)
            throws PelvemexThriftException, TException, SnapshotInventoryNotReadyException {
        List<CloudReplErrorCode> errorCodes = new ArrayList<>();
        Map<SnapshotCloudBackupInfo, List<SnapshotGlobalId>> globalIdPerPartition = new HashMap<>();
        for (SnapshotGlobalIdWrapper idWrapper : snapshotGlobalIds) {
            SnapshotCloudBackupInfo cbi = new SnapshotCloudBackupInfo(idWrapper.getUploaderFilesystemUUID(), idWrapper.getRepositoryId());
            List<SnapshotGlobalId> globalIds = globalIdPerPartition.get(cbi);
            if (globalIds == null) {
                globalIds = Lists.newArrayList();
                globalIdPerPartition.put(cbi, globalIds);
            }
            globalIds.add(idWrapper.toSnapshotGlobalId());
        }

        // now delete snapshots partition by partition
        for (Map.Entry<SnapshotCloudBackupInfo, List<SnapshotGlobalId>> entry : globalIdPerPartition.entrySet()) {
            SnapshotCloudBackupInfo cbi = entry.getKey();
            List<SnapshotGlobalId> globalIds = entry.getValue();
            List<List<SnapshotGlobalId>> batches = Lists.partition(globalIds, SNAPSHOT_DELETION_BATCH_SIZE);

            for (List<SnapshotGlobalId> batch : batches) {
                CloudReplSnapshotFilter filter = new CloudReplSnapshotFilter();
                // Looked up again for each batch; -1 comes from getDestIdFromRepositoryId when no
                // link matches the repository.
                long destId = getDestIdFromRepositoryId(cbi.getRepositoryId());
                if (destId == -1) {
                    logger.debug("Invalid destination ID for repositoryId: " + cbi.getRepositoryId());
                    continue;
                }
                filter.setDestId(destId);
                filter.setUploaderFsUuid(cbi.getUploaderFilesystemUUID());
                CloudPerVMSnapshots perVmSnapshots = new CloudPerVMSnapshots(vmId, batch);
                List<CloudPerVMSnapshots> listPerVmSnapshots = Lists.newArrayList();
                listPerVmSnapshots.add(perVmSnapshots);
                CloudReplDeleteSnapshotRequest req = new CloudReplDeleteSnapshotRequest(filter, listPerVmSnapshots);
                // A null reply, or a reply with no entries, adds no codes for the batch.
                CloudReplDeleteSnapshotsReply reply = cloudSnapshotService.deleteSnapshots(req);
                if (reply != null) {
                    List<CloudReplDeleteVMSnapshotsReply> perVmSnapshotsReplyList = reply.getReplies();
                    if (CollectionUtils.isNotEmpty(perVmSnapshotsReplyList)) {
                        for (CloudReplDeleteVMSnapshotsReply perVmSnapshotsReply : perVmSnapshotsReplyList) {
                            List<CloudReplErrorCode> errorCodesBatch = perVmSnapshotsReply.getErrorCodes();
                            if (errorCodesBatch != null) {
                                errorCodes.addAll(errorCodesBatch);
                            }
                        }
                    }
                }
            }
        }

        if (refreshDB) {
            SnapshotIncSyncStatus status = runIncrementalSyncSnapshotsFromFileSystemOnceSync();
            switch (status) {
            case FILE_SYSTEM_NOT_RUNNING:
            case INVENTORY_NOT_FULL_SYNCED:
            case INC_SYNC_FAILED:
                logger.error("Incremental update snapshot for deleting snapshots in database failed. Error: " + status);
                throw new SnapshotInventoryNotReadyException("Incremental update snapshot for deleting snapshots in database failed. Error: "
                        + status);
            case INC_SYNC_FINISHED:
                logger.debug("Incremental update snapshot for deleting snapshots is successful.");
                break;
            default:
                break;
            }
        }

        return errorCodes;
    }

    /**
     * Results come from the database, not the filesystem; more than MAX_OBJECTS ids make the call
     * below throw IllegalArgumentException.
     */
    @Override
    public List<SnapshotAttributes> getSnapshotAttributes(List<SnapshotGlobalIdWrapper> snapshotGlobalIds) throws PersistenceException,
            SnapshotInventoryNotReadyException {
        List<SnapshotAttributes> snapshots = new ArrayList<>();
        List<SnapshotAttributesDataPoint> result = new ArrayList<>();

        if (isFullSynced.get()) {
            result = getSnapshotAttributesPersistPelvemexUuid(snapshotGlobalIds, false);

            snapshots.addAll(result);

            result = null;
        } else {
            throw new SnapshotInventoryNotReadyException();
        }
        return snapshots;
    }

    /**
     * Unlike the public queries, this performs no isFullSynced check; includeDeleted is passed
     * straight to the database query.
     */
    public List<SnapshotAttributesDataPoint> getSnapshotAttributesPersistPelvemexUuid(List<SnapshotGlobalIdWrapper> snapshotGlobalIds,
            boolean includeDeleted) throws PersistenceException, SnapshotInventoryNotReadyException {
        if (snapshotGlobalIds.size() > MAX_OBJECTS) {
            throw new IllegalArgumentException("Invalid argument. The maximum number of supported ids is " + MAX_OBJECTS);
        }
        return new GetSnapshotAttributesDataPoint(database).getSnapshotsBySnapshotGlobalIdWrapperList(
                snapshotGlobalIds, includeDeleted);
    }

    /**
     * A null or empty database result gives an empty list.
     */
    @Override
    public List<SnapshotAttributes> getSnapshotAttributesPreservePelvemexUuid(GetSnapshotFilter snapshotFilter) throws PersistenceException,
            SnapshotInventoryNotReadyException {
        List<SnapshotAttributes> snapshots = new ArrayList<>();

        if (isFullSynced.get()) {
            List<SnapshotAttributesDataPoint> result = new GetSnapshotAttributesDataPoint(database).getSnapshotsBySnapshotFilter(snapshotFilter);

            if (CollectionUtils.isNotEmpty(result)) {
                snapshots.addAll(result);
            }
        } else {
            throw new SnapshotInventoryNotReadyException();
        }
        return snapshots;
    }

    /**
     * The instance uuid is first mapped to a pelvemex uuid through UuidAssociation; the result is
     * the ids stored for that pelvemex uuid.
     */
    @Override
    public List<SnapshotGlobalIdWrapper> getSnapshotIdsForVmInstanceUuid(String instanceUuid) throws PersistenceException,
            SnapshotInventoryNotReadyException {
        // resolve
        String pelvemexUuid = UuidAssociation.getInstance().getPelvemexUuid(instanceUuid);

        return getSnapshotGlobalIdsForPelvemexUuid(pelvemexUuid);
    }

    /**
     * Reads only the in-memory index: returns a copy of the ids recorded by the last rebuild, or
     * null when the VM is not indexed.
     */
    @Override
    public List<SnapshotGlobalIdWrapper> getSnapshotIdsForVmInstanceUuidFromCache(String instanceUuid) {
        VmSnapshotInformation info = null;
        synchronized (indexMutex) {
            info = snapshotIndex.get(instanceUuid);
        }

        if (info != null) {
            return Lists.newArrayList(info.snapshotIds);
        }
        return null;
    }

    /**
     * Throws not-ready until a full sync has succeeded; the same holds for the three queries
     * below.
     */
    @Override
    public List<SnapshotGlobalIdWrapper> getSnapshotGlobalIdsForPelvemexUuid(String pelvemexUuid) throws PersistenceException,
            SnapshotInventoryNotReadyException {
        if (isFullSynced.get()) {
            // get from Database only
            return new GetSnapshotGlobalId(database)
                    .getSnapshotGlobalIdByVmPelvemexUuid(pelvemexUuid);
        } else {
            throw new SnapshotInventoryNotReadyException();
        }
    }

    @Override
    public List<SnapshotGlobalIdWrapper> getAllSnapshotIds() throws PersistenceException, SnapshotInventoryNotReadyException {
        if (isFullSynced.get()) {
            return new GetSnapshotGlobalId(database).getAllSnapshotGlobalId();
        } else {
            throw new SnapshotInventoryNotReadyException();
        }
    }

    @Override
    public List<SnapshotGlobalIdWrapper> getAllLocalSnapshotIds() throws PersistenceException, SnapshotInventoryNotReadyException {
        if (isFullSynced.get()) {
            return new GetSnapshotGlobalId(database).getAllLocalSnapshotGlobalId();
        } else {
            throw new SnapshotInventoryNotReadyException();
        }
    }

    /**
     * Expiry is decided by the database query for the given uploader filesystem and repository.
     */
    @Override
    public List<SnapshotGlobalIdWrapper> getExpiredCloudSnapshotIds(String uploaderFsId, String repositoryId) throws PersistenceException,
            SnapshotInventoryNotReadyException {
        if (isFullSynced.get()) {
            return new GetSnapshotGlobalId(database).getExpiredCloudSnapshotGlobalIds(uploaderFsId,
                    repositoryId);
        } else {
            throw new SnapshotInventoryNotReadyException();
        }
    }

    @Override
    public List<SnapshotGlobalIdWrapper> getSnapshotIdsBySnapshotKinds(List<SnapshotKind> snapshotKinds) throws PersistenceException,
            SnapshotInventoryNotReadyException {
        if (isFullSynced.get()) {
            return new GetSnapshotGlobalId(database).getSnapshotGlobalIdBySnasphotKinds(snapshotKinds);
        } else {
            throw new SnapshotInventoryNotReadyException();
        }
    }

    /**
     * Served from the index; latestCreatedReplSnapshot holds the newest snapshot of any kind from
     * the last rebuild (see buildLatestCreatedReplSnapshotMap).
     */
    @Override
    public SnapshotAttributes getLatestCreatedReplSnapshot(String instanceUuid) {
        if (StringUtils.isEmpty(instanceUuid)) {
            logger.error("getLatestCreatedReplSnapshot(): VmId is null or empty");
            return null;
        }

        VmSnapshotInformation info = null;
        synchronized (indexMutex) {
            info = snapshotIndex.get(instanceUuid);
        }
        if (info != null && info.latestCreatedReplSnapshot != null) {
            return info.latestCreatedReplSnapshot;
        }
        return null;
    }

    /**
     * The high-frequency map is separate from snapshotIndex and no rebuild touches it; only these
     * three methods change or read it.
     */
    @Override
    public void deleteLatestCreatedHighFrequencyReplSnapshot(String instanceUuid) {
        synchronized (highFrequencySnapshotMapLock) {
            highFrequencySnapshotMap.remove(instanceUuid);
        }
    }

    @Override
    public void updateLatestCreatedHighFrequencyReplSnapshot(String instanceUuid, SnapshotAttributes attr) {
        // Assertions run only with -ea; without them any attributes are stored.
        assert StringUtils.isNotBlank(instanceUuid) : "Updating latest created high frequency repl snapshot is not allowed using a null or blank vmId";
        assert attr != null : "Updating latest created high frequency repl snapshot is not allowed using a null snapshot attributes";
        assert attr.getSnapshotKind() == com.pelvemex.ipc.generated.SnapshotKind.SCHEDULED_HIGH_FREQUENCY_SNAPSHOT : "Only high frequency snapshot types allowed within latest repl high frequency snapshot map";
        assert attr.isReplica : "Updating latest created high frequency repl snapshot is not allowed using a non-replica high frequency snapshot attribute";

        synchronized (highFrequencySnapshotMapLock) {
            highFrequencySnapshotMap.put(instanceUuid, attr);
        }

        return;
    }

    /**
     * A blank uuid is logged and gives null; otherwise the result is null when nothing was
     * recorded.
     */
    @Override
    public SnapshotAttributes getLatestCreatedHighFrequencyReplSnapshot(String instanceUuid) {
        if (StringUtils.isBlank(instanceUuid)) {
            logger.error("getLatestCreatedHighFrequencyReplSnapshot(): VmId is null or empty");
            return null;
        }

        SnapshotAttributes attributes = null;

        synchronized (highFrequencySnapshotMapLock) {
            attributes = highFrequencySnapshotMap.get(instanceUuid);
        }
        return attributes;
    }

    /**
     * A recorded high-frequency replica wins; otherwise it falls back to the newest snapshot in
     * the index.
     */
    @Override
    public SnapshotAttributes getLatestCreatedHighFrequencyOrNormallyScheduledReplSnapshot(String instanceUuid) {
        SnapshotAttributes attr = getLatestCreatedHighFrequencyReplSnapshot(instanceUuid);
        if (attr == null) {
            attr = getLatestCreatedReplSnapshot(instanceUuid);
        }

        return attr;
    }

    /**
     * The getters below hold indexMutex only for the lookup and then return fields of the stored
     * VmSnapshotInformation.
     */
    @Override
    public com.pelvemex.vm.Snapshot getLatestSnapshot(String instanceUuid) {
        VmSnapshotInformation info = null;
        synchronized (indexMutex) {
            info = snapshotIndex.get(instanceUuid);
        }
        if (info == null) {
            return null;
        }
        return info.latestSnapshot;
    }

    @Override
    public SnapshotAttributes getLatestLocalSnapshot(String instanceUuid) {
        VmSnapshotInformation info = null;
        synchronized (indexMutex) {
            info = snapshotIndex.get(instanceUuid);
        }
        if (info == null) {
            return null;
        }
        return info.latestCreatedLocalSnapshot;
    }

    /**
     * cloneParent is the parent with the smallest creator snapshot id, chosen by
     * findSnapshotWithSmallestID.
     */
    @Override
    @Deprecated
    public com.pelvemex.vm.Snapshot getSnapshotForCloneVm(String instanceUuid) {
        VmSnapshotInformation info = null;
        synchronized (indexMutex) {
            info = snapshotIndex.get(instanceUuid);
        }
        if (info == null) {
            return null;
        }
        return info.cloneParent;
    }

    /**
     * Returns the stored list itself, not a copy; null when the VM is not indexed or has no
     * parents.
     */
    @Override
    public List<com.pelvemex.vm.Snapshot> getSnapshotsForCloneVm(String instanceUuid) {
        VmSnapshotInformation info = null;
        synchronized (indexMutex) {
            info = snapshotIndex.get(instanceUuid);
        }
        if (info == null) {
            return null;
        }
        return info.cloneParents;
    }

    @Override
    public com.pelvemex.vm.Snapshot getLatestReplicatedSnapshot(String instanceUuid) {
        VmSnapshotInformation info = null;
        synchronized (indexMutex) {
            info = snapshotIndex.get(instanceUuid);
        }
        if (info == null) {
            return null;
        }
        return info.latestReplicatedSnapshot;
    }

    /**
     * Info of the newest replication link that has a replicated snapshot id, as chosen by
     * buildLatestReplicatedSnapshot.
     */
    @Override
    public ReplLastSnapshotReplicatedInfo getLatestReplicatedSnapshotInfo(String instanceUuid) {
        VmSnapshotInformation info = null;
        synchronized (indexMutex) {
            info = snapshotIndex.get(instanceUuid);
        }
        if (info == null) {
            return null;
        }
        return info.latestReplicatedSnapshotInfo;
    }

    /**
     * Prefers the newest creation time reported across replication links; only when that is not
     * above zero does it use the latest replicated snapshot's own date.
     */
    @Override
    public Date getLatestReplicatedSnapshotCreationTime(String instanceUuid) {
        VmSnapshotInformation info = null;
        synchronized (indexMutex) {
            info = snapshotIndex.get(instanceUuid);
        }
        if (info != null) {
            // use the value from replication if set
            if (info.latestCreatedReplSnapshotTimeMs > 0) {
                return new Date(info.latestCreatedReplSnapshotTimeMs);
            }
            if (info.latestReplicatedSnapshot != null) {
                return info.latestReplicatedSnapshot.getCreateDate();
            }
        }
        return null;
    }

    @Override
    public com.pelvemex.vm.Snapshot getLatestReplicatedSnapshot(String instanceUuid, long replId) {
        VmSnapshotInformation info = null;
        synchronized (indexMutex) {
            info = snapshotIndex.get(instanceUuid);
        }
        if (info == null) {
            return null;
        }
        // A per-link entry exists only for links whose info had a creation time; its snapshot is
        // null when the link's replicated id was not among the VM's valid snapshots.
        if (info.latestReplicatedSnapshotInfoMap != null && info.latestReplicatedSnapshotInfoMap.get(replId) != null) {
            return info.latestReplicatedSnapshotInfoMap.get(replId).latestReplicatedSnapshot;
        }
        return null;
    }

    @Override
    public Date getLatestReplicatedSnapshotCreationTime(String instanceUuid, long replId) {
        VmSnapshotInformation info = null;
        synchronized (indexMutex) {
            info = snapshotIndex.get(instanceUuid);
        }
        if (info != null) {
            // use the value from replication if set
            if (info.latestReplicatedSnapshotInfoMap != null && info.latestReplicatedSnapshotInfoMap.get(replId) != null) {
                // The per-link time is used when positive; otherwise the date comes from the
                // snapshot, looked up through the other overload.
                Long t = info.latestReplicatedSnapshotInfoMap.get(replId).latestCreatedReplSnapshotTimeMs;
                if (t != null && t > 0) {
                    return new Date(t);
                }
            }
            com.pelvemex.vm.Snapshot latestReplicatedSnapshot = getLatestReplicatedSnapshot(instanceUuid, replId);
            if (latestReplicatedSnapshot != null) {
                return latestReplicatedSnapshot.getCreateDate();
            }
        }
        return null;
    }

    @Override
    public com.pelvemex.vm.Snapshot getLatestMigratedSnapshot(String instanceUuid) {
        VmSnapshotInformation info = null;
        synchronized (indexMutex) {
            info = snapshotIndex.get(instanceUuid);
        }
        if (info == null) {
            return null;
        }
        return info.latestMigratedSnapshot;
    }

    /**
     * Same order: first the migrated creation time set by buildLatestMigratedSnapshot, then the
     * migrated snapshot's own date.
     */
    @Override
    public Date getLatestMigratedSnapshotCreationTime(String instanceUuid) {
        VmSnapshotInformation info = null;
        synchronized (indexMutex) {
            info = snapshotIndex.get(instanceUuid);
        }
        if (info != null) {
            // use the value from replication if set
            if (info.latestCreatedMigratedSnapshotTimeMs > 0) {
                return new Date(info.latestCreatedMigratedSnapshotTimeMs);
            }
            if (info.latestMigratedSnapshot != null) {
                return info.latestMigratedSnapshot.getCreateDate();
            }
        }
        return null;
    }

    /**
     * Snapshot and time for one replication link, stored in latestReplicatedSnapshotInfoMap under
     * the repl id.
     */
    private static class VmLatestReplicatedSnapshotInfo {
        public com.pelvemex.vm.Snapshot latestReplicatedSnapshot;
        public long latestCreatedReplSnapshotTimeMs;
        public Long replId;
    }

    /**
     * Facts derived for one VM, built from scratch by buildSnapshotIndexesForVm on every rebuild.
     */
    protected static class VmSnapshotInformation {
        @Deprecated
        public com.pelvemex.vm.Snapshot cloneParent;
        /**
         * All clone parents as shared snapshot objects, next to the deprecated single cloneParent.
         */
        public List<com.pelvemex.vm.Snapshot> cloneParents;
        public com.pelvemex.vm.Snapshot latestSnapshot;
        public com.pelvemex.vm.Snapshot latestReplicatedSnapshot;
        public ReplLastSnapshotReplicatedInfo latestReplicatedSnapshotInfo;
        public SnapshotAttributes latestCreatedReplSnapshot;
        public SnapshotAttributes latestCreatedLocalSnapshot;
        /**
         * Newest creation time across all replication links; 0 when none reported one.
         */
        public long latestCreatedReplSnapshotTimeMs;
        /**
         * File ids and paths are parallel lists: index i of each describes one file, with
         * duplicate ids across the VM's snapshots removed.
         */
        public List<Long> fileIds;
        public List<String> filePaths;
        /**
         * True when every snapshot is a VAAI, ODX, Cinder, Hyper-V share or sync-repl resync
         * snapshot; such VMs are hidden by allVmInstanceUuids and storedVmInformation.
         */
        public boolean vaaiSnapshotsOnly;
        /**
         * Set after the entry is built, from the VM's own ids whose attributes had NO_ERROR;
         * parent ids are left out.
         */
        public Collection<SnapshotGlobalIdWrapper> snapshotIds;
        /**
         * Ids of snapshots that have at least one clone reference.
         */
        public Collection<SnapshotGlobalIdWrapper> snapshotIdsWithClone;

        /**
         * Supports multiple replication links
         */
        public Map<Long, VmLatestReplicatedSnapshotInfo> latestReplicatedSnapshotInfoMap = Maps.newHashMap();

        /*
         * Instead of keeping a list of all the snapshots for each VM, we only
         * track the latest per VM pelvemex uuid for SnapshotMigration support :
         * map<VmPelvemexUuid, LatestSnapshotId>.
         */
        public LinkedHashMap<String, SnapshotGlobalIdWrapper> pelvemexUuidToLatestSnasphotIdMapForSnapshotMigration;

        /**
         * It keeps track the last snapshot migrated for this VM
         */
        public com.pelvemex.vm.Snapshot latestMigratedSnapshot;

        /**
         * It keeps track the latest snapshot creation time this VM has been
         * migrated
         */
        public long latestCreatedMigratedSnapshotTimeMs;
    }

    /**
     * Pairs an id with its attributes; updateSingleVirtualMachineInternal builds the id from the
     * attributes' own global id.
     */
    protected static class SnapshotWithId {
        public SnapshotGlobalIdWrapper id;
        public SnapshotAttributes attributes;

        public SnapshotWithId(SnapshotGlobalIdWrapper id, SnapshotAttributes attributes) {
            this.id = id;
            this.attributes = attributes;
        }
    }

    /** The caller should handle the null value */
    @SuppressWarnings("deprecation")
    private com.pelvemex.vm.Snapshot snapshotToSharedObject(SnapshotWithId s) {
        // Returns null for missing attributes or for a creator snapshot id of zero or less;
        // otherwise the snapshot uuid is built from the creator filesystem uuid and creator
        // snapshot id.
        if (s.attributes == null) {
            logger.debug("Snapshot Attributes is null for snapshot ID: " + s.id);
            return null;
        }

        if (s.attributes.snapshotGlobalId.creatorSnapshotId <= 0) {
            logger.debug("Snapshot Attributes Id is not set for snapshot ID: " + s.id);
            return null;
        }
        String ssUUID = SnapshotPelvemexUuid.buildSnapshotUuid(s.attributes.snapshotGlobalId.creatorFilesystemUUID, s.attributes.snapshotGlobalId.creatorSnapshotId);
        com.pelvemex.vm.Snapshot snapshot = new com.pelvemex.vm.Snapshot(new Uuid(ssUUID));
        Adapter.toDomainSnapshot(snapshot, s.attributes, this, null, logger);
        return snapshot;
    }

    /** The caller should handle the null value */
    @SuppressWarnings("deprecation")
    private com.pelvemex.vm.Snapshot snapshotToSharedObject(SnapshotAttributes s) {
        // Variant without the null checks: the caller must pass valid attributes, which only an
        // assertion checks.
        assert SnapshotInventoryHelper.isSnapshotAttributesValid(s) : "Invalid snapshot attributes: " + (s != null ? s : "N/A");
        String ssUUID = SnapshotPelvemexUuid.buildSnapshotUuid(s.snapshotGlobalId.creatorFilesystemUUID, s.snapshotGlobalId.creatorSnapshotId);
        com.pelvemex.vm.Snapshot snapshot = new com.pelvemex.vm.Snapshot(new Uuid(ssUUID));
        Adapter.toDomainSnapshot(snapshot, s, this, null, logger);
        return snapshot;
    }

    /**
     * Keeps input order and skips any null conversion.
     */
    private List<com.pelvemex.vm.Snapshot> snapshotsToSharedObjects(Collection<SnapshotAttributes> snapshotAttributes) {
        List<com.pelvemex.vm.Snapshot> snapshots = new ArrayList<com.pelvemex.vm.Snapshot>();
        for (SnapshotAttributes snapshotAttrs : snapshotAttributes) {
            com.pelvemex.vm.Snapshot snapshot = snapshotToSharedObject(snapshotAttrs);
            if (snapshot != null) {
                snapshots.add(snapshot);
            }
        }
        return snapshots;
    }

    /**
     * VMs per snapshotAttributesForVmInstanceUuids call in the rebuild loops.
     */
    int getBatchSize() {
        return Constants.getPerVmSnapshotBatchSize(20);
    }

    /**
     * Full index rebuild in two passes. Pass one walks the given VMs in batches and removes each
     * processed snapshot id from allSnapshotIds. Pass two finds the VMs that own the ids left over
     * and handles them the same way. Any VM that was indexed before and handled by neither pass is
     * removed at the end, and change-rate rows from both passes are inserted in one batch.
     */
    @Override
    public void updateAllVirtualMachines(List<String> instanceUuids, ReplicationInventory repl, boolean calculateSnapshotChangeRate) {
        synchronized (updateAllMutex) {
            long totalFsTime = 0;
            long startFsTime = 0;

            PhaseTimer phaseTimer = new PhaseTimer(logger, "SnapshotInv-UpdateAll");

            // Before the update, get a copy of the index keys to see which VMs
            // will be removed in the end.
            Set<String> vmsInOriginalIndex;
            // Copied under the lock so the set can be changed after the lock is released.
            synchronized (indexMutex) {
                vmsInOriginalIndex = new HashSet<>(snapshotIndex.keySet());
            }
            logger.debug("Number of VMs in original snapshot index: " + vmsInOriginalIndex.size());

            // Can't do the update per VM, because of the clone parents.
            // Instead, get all the snapshots now, and then assign them to the
            // VMs one at a time.
            phaseTimer.nextPhase("GetAllSnapshotIds");
            Set<SnapshotGlobalIdWrapper> allSnapshotIds;
            try {
                // Needs isFullSynced: when not synced, getAllSnapshotIds throws and the whole
                // rebuild is skipped with a log, leaving the index as it was.
                allSnapshotIds = new HashSet<>(getAllSnapshotIds());
            } catch (Exception ex) {
                // Print error and return.
                Log.log(Log.Message.COLLECTOR_SNAPSHOT_MAP_FAILED, "all", ex.toString());
                return;
            }
            logger.debug("Number of snapshots in filesystem: " + allSnapshotIds.size());

            phaseTimer.nextPhase("UpdateEachSingleVm");
            List<BatchInsertableDataPoint> changeRateRecords = new ArrayList<>();
            int totalSize = instanceUuids.size();
            int leftLen = totalSize;
            // Each batch covers [totalSize - leftLen, totalSize - leftLen + size); with 45 VMs and
            // a batch size of 20 the windows are [0,20), [20,40) and [40,45).
            while (leftLen > 0) {
                int size = Math.min(leftLen, getBatchSize());
                List<String> callIds = instanceUuids.subList(totalSize - leftLen, totalSize - leftLen + size);
                leftLen -= size;
                logger.trace(" call size=" + size + " calling realstore from index " + (totalSize - leftLen));
                List<PerVmSnapshotAttributes> snapshotData = new ArrayList<PerVmSnapshotAttributes>();
                try {
                    startFsTime = Calendar.getInstance().getTimeInMillis();
                    snapshotData = snapshotAttributesForVmInstanceUuids(callIds);
                    totalFsTime += Calendar.getInstance().getTimeInMillis() - startFsTime;
                } catch (Exception ex) {
                    logger.error(Log.backtrace(ex));
                    // A failed batch is skipped: its VMs stay in vmsInOriginalIndex and are
                    // removed at the end unless pass two handles them, and their snapshot ids stay
                    // in allSnapshotIds.
                    continue;
                }

                logger.trace("snapshotData size=" + snapshotData.size());

                // prepare the maps for single VM algorithm
                Map<String, List<SnapshotGlobalIdWrapper>> snapshotIdPerVm = new HashMap<>();
                Map<String, List<SnapshotAttributes>> snapshotsPerVm = new HashMap<>();
                buildMapsPerVm(callIds, snapshotData, snapshotIdPerVm, snapshotsPerVm);

                for (String instanceUuid : callIds) {
                    vmsInOriginalIndex.remove(instanceUuid);
                    // allSnapshotIds is passed as the unvisited set and shrinks as each VM's ids
                    // are removed from it.
                    updateSingleVirtualMachineInternal(instanceUuid, null, repl.lastSnapshotReplicatedForVmList(instanceUuid), repl
                            .lastSnapshotMigratedForVm(instanceUuid), allSnapshotIds, snapshotIdPerVm.get(instanceUuid), snapshotsPerVm
                            .get(instanceUuid), calculateSnapshotChangeRate, changeRateRecords);
                }
            }
            logger.debug("After processing " + instanceUuids.size() + " VMs, " + allSnapshotIds.size() + " snapshots remain.");

            // So far this loop iterates over each VM instance uuid. The second
            // step iterates over the VMs of the left over snapshots.
            phaseTimer.nextPhase("UpdateEachSingleSyntheticVm");
            // Each leftover id is mapped to the vCenter instance uuid stored in its attributes,
            // and those VMs go through the same per-VM path.
            Set<String> syntheticVmInstanceUuids = getVmInstanceUuidsForLeftoverSnapshots(allSnapshotIds);
            List<String> syntheticVmIdList = new ArrayList<>();
            syntheticVmIdList.addAll(syntheticVmInstanceUuids);
            totalSize = syntheticVmIdList.size();
            leftLen = totalSize;
            while (leftLen > 0) {
                int size = Math.min(leftLen, getBatchSize());
                List<String> callIds = syntheticVmIdList.subList(totalSize - leftLen, totalSize - leftLen + size);
                leftLen -= size;
                logger.debug("call size= " + size + " calling realstore from index " + (totalSize - leftLen));
                List<PerVmSnapshotAttributes> snapshotData = new ArrayList<>();
                try {
                    startFsTime = Calendar.getInstance().getTimeInMillis();
                    snapshotData = snapshotAttributesForVmInstanceUuids(callIds);
                    totalFsTime += Calendar.getInstance().getTimeInMillis() - startFsTime;
                } catch (Exception ex) {
                    logger.error(Log.backtrace(ex));
                    continue;
                }

                // Prepare maps for single VM algorithm
                Map<String, List<SnapshotGlobalIdWrapper>> snapshotIdPerVm = new HashMap<>();
                Map<String, List<SnapshotAttributes>> snapshotsPerVm = new HashMap<>();
                buildMapsPerVm(callIds, snapshotData, snapshotIdPerVm, snapshotsPerVm);

                for (String instanceUuid : callIds) {
                    // VMs handled here also leave vmsInOriginalIndex, so they are kept in the
                    // index.
                    vmsInOriginalIndex.remove(instanceUuid);
                    updateSingleVirtualMachineInternal(instanceUuid, null, repl.lastSnapshotReplicatedForVmList(instanceUuid), repl
                            .lastSnapshotMigratedForVm(instanceUuid), allSnapshotIds, snapshotIdPerVm.get(instanceUuid), snapshotsPerVm
                            .get(instanceUuid), calculateSnapshotChangeRate, changeRateRecords);
                }
            }
            logger.debug("Finished processing " + syntheticVmInstanceUuids.size() + " synthetic VMs, " + vmsInOriginalIndex.size()
                    + " VMs will be removed from index.");

            logger.debug("SnapshotInv-UpdateAll, totalFsTime=" + totalFsTime);

            // The leftover VMs have been deleted in the filesystem.
            removeSnapshotIndexes(vmsInOriginalIndex);

            phaseTimer.nextPhase("insertChangeRateHistory, size=" + changeRateRecords.size());
            // Change-rate rows from both passes are written together, after every VM has been
            // handled.
            DatabaseTransaction.doBatchInsert(changeRateRecords, "vm_change_rate", true, Log.Message.STATS_INSERT_CHANGE_RATE_DATAPOINT_FAILED);

            phaseTimer.done();
        }
    }

    /**
     * Pairs callInstanceUuids and snapshotData by position, so both lists must have the same size
     * and order, as snapshotAttributesForVmInstanceUuids returns them. Every VM gets an entry in
     * both maps; the entries stay empty when its data is null, has an error code or has no
     * attributes.
     */
    private void buildMapsPerVm(List<String> callInstanceUuids, List<PerVmSnapshotAttributes> snapshotData,
            Map<String, List<SnapshotGlobalIdWrapper>> snapshotIdPerVm, Map<String, List<SnapshotAttributes>> snapshotsPerVm) {
        if (callInstanceUuids.size() != snapshotData.size()) {
            throw new IllegalArgumentException(" callIds and snapshotData have different sizes: " + callInstanceUuids.size() + ", "
                    + snapshotData.size());
        }

        for (int i = 0; i < snapshotData.size(); ++i) {
            String key = callInstanceUuids.get(i);
            snapshotIdPerVm.put(key, new ArrayList<SnapshotGlobalIdWrapper>());
            snapshotsPerVm.put(key, new ArrayList<SnapshotAttributes>());

            PerVmSnapshotAttributes perVmValue = snapshotData.get(i);
            if (perVmValue != null && perVmValue.getErrorCode() == SnapshotErrorCode.NO_ERROR) {
                List<com.pelvemex.ipc.generated.SnapshotAttributes> attributes = perVmValue.getSnapshotAttributes();
                if (attributes != null) {
                    // The attributes list itself is stored, and snapshotIdPerVm gets one id per
                    // attribute at the same index, which updateSingleVirtualMachineInternal relies
                    // on.
                    snapshotsPerVm.put(key, attributes);

                    List<SnapshotGlobalIdWrapper> snapshotIdList = snapshotIdPerVm.get(key);
                    for (int j = 0; j < attributes.size(); ++j) {
                        com.pelvemex.ipc.generated.SnapshotAttributes attr = attributes.get(j);
                        SnapshotGlobalId snapGlobalId = attr.getSnapshotGlobalId();
                        // The wrapper joins the creator ids with the uploader filesystem uuid and
                        // repository id read from the attributes' cloud replication tag.
                        SnapshotCloudBackupInfo cbi = SnapshotCloudBackupInfo.fromJsonString(attr.getCloudreplInfoTag());
                        SnapshotGlobalIdWrapper wrap = new SnapshotGlobalIdWrapper(snapGlobalId.getCreatorFilesystemUUID(), snapGlobalId
                                .getCreatorSnapshotId(), cbi.getUploaderFilesystemUUID(), cbi.getRepositoryId());

                        snapshotIdList.add(wrap);
                    }
                }
            }
        }
    }

    /**
     * Returns the vCenter instance uuids that own the given snapshot ids, reading attributes in
     * batches taken from the end of a copy.
     */
    private Set<String> getVmInstanceUuidsForLeftoverSnapshots(Set<SnapshotGlobalIdWrapper> snapIds) {
        int batchSize = Constants.getSnapshotBatchSize(2000);

        // A list allows dropping each processed batch through subList.
        List<SnapshotGlobalIdWrapper> leftoverIds = new ArrayList<>(snapIds);
        Set<String> newVmInstanceUuids = new HashSet<>();

        while (!leftoverIds.isEmpty()) {
            int end = leftoverIds.size();
            // Each batch is the last batchSize entries: 4,500 ids at 2,000 per batch give
            // [2500,4500), then [500,2500), then [0,500).
            int begin = end - batchSize;
            if (begin < 0) {
                begin = 0;
            }
            List<SnapshotGlobalIdWrapper> batch = leftoverIds.subList(begin, end);
            try {
                List<SnapshotAttributes> attributes = getSnapshotAttributes(batch);
                for (SnapshotAttributes a : attributes) {
                    // Attributes with an error code are logged and skipped.
                    if (a.errorCode == SnapshotErrorCode.NO_ERROR) {
                        // Cinder generated snapshots and snapshots used by
                        // SyncReplication to resync are skipped.
                        if (a.snapshotKind != com.pelvemex.ipc.generated.SnapshotKind.CINDER_GENERATED_SNAPSHOT
                                && a.snapshotKind != com.pelvemex.ipc.generated.SnapshotKind.SYNCREPL_RESYNC_SNAPSHOT) {
                            // Same for generic snapshots that have "vvol" in
                            // the tag.
                            String tag = StringUtils.isNotBlank(a.snapshotTag) ? a.snapshotTag.toLowerCase() : "";
                            // A generic snapshot is skipped only when its lowercased tag contains
                            // "vvol"; snapshots of other formats are kept whatever their tag.
                            if (a.snapshotFormatInfo.snapshotFormat != SnapshotFormat.GENERIC_SNAPSHOT || !tag.contains("vvol")) {
                                newVmInstanceUuids.add(a.getVcenterInstanceUUID());
                            }
                        }
                    } else {
                        logger.debug("Skipping snapshot " + a.getSnapshotId() + " for unknown VM with error code "
                                + a.errorCode.toString());
                    }
                }
            } catch (PersistenceException e) {
                // A failed batch is logged and dropped; its VMs are simply not found here.
                logger.warn("Exception accessing snapshot attributes in batch: " + e.toString());
            } catch (SnapshotInventoryNotReadyException e) {
                logger.warn("Exception accessing snapshot attributes in batch: " + e.toString());
            }

            // Clearing the subList removes those entries from leftoverIds, which is what ends the
            // loop; it runs even when the batch failed.
            batch.clear();
        }
        return newVmInstanceUuids;
    }

    // simplified version : re-index the snapshots of each VM.
    @Override
    public void simpleUpdateAllVirtualMachines(List<String> instanceUuids, ReplicationInventory repl) {
        // Lighter rebuild of only the given VMs. It takes no updateAllMutex, writes no change-rate
        // history and removes no stale VMs, apart from VMs found with no snapshots. Clone parents
        // already in the index are kept. repl may be null, and then no replication or migration
        // info is used. It sets lastSnapshotRebuildTime at the end.
        PerformanceTimer timer = new PerformanceTimer("SnapshotInv-simpleUpdateAllVirtualMachines");
        timer.start();

        long startFsTime = 0;
        long totalFsTime = 0;
        int totalSize = instanceUuids.size();
        int leftLen = totalSize;
        while (leftLen > 0) {
            int size = Math.min(leftLen, getBatchSize());
            List<String> callIds = instanceUuids.subList(totalSize - leftLen, totalSize - leftLen + size);
            leftLen -= size;
            logger.trace("call size is " + size + " calling realstore from index " + (totalSize - leftLen));
            List<PerVmSnapshotAttributes> snapshotData = new ArrayList<PerVmSnapshotAttributes>();
            try {
                startFsTime = Calendar.getInstance().getTimeInMillis();
                snapshotData = snapshotAttributesForVmInstanceUuids(callIds);
                totalFsTime += Calendar.getInstance().getTimeInMillis() - startFsTime;
            } catch (Exception ex) {
                logger.error(Log.backtrace(ex));
                continue;
            }

            // Prepare maps for single VM algorithm
            Map<String, List<SnapshotGlobalIdWrapper>> snapshotIdPerVm = new HashMap<>();
            Map<String, List<SnapshotAttributes>> snapshotsPerVm = new HashMap<>();
            buildMapsPerVm(callIds, snapshotData, snapshotIdPerVm, snapshotsPerVm);

            // call single VM algorithm
            for (String instanceUuid : callIds) {
                Collection<ReplLastSnapshotReplicatedInfo> lastReplicaInfoList = null;
                if (repl != null) {
                    lastReplicaInfoList = repl.lastSnapshotReplicatedForVmList(instanceUuid);
                }
                ReplLastMigratedSnapshotVmInfo lastMigrationInfo = null;
                if (repl != null) {
                    lastMigrationInfo = repl.lastSnapshotMigratedForVm(instanceUuid);
                }
                // Null parent ids make the private overload keep the VM's current clone parents.
                updateSingleVirtualMachine(instanceUuid, snapshotIdPerVm.get(instanceUuid), snapshotsPerVm.get(instanceUuid), null, lastReplicaInfoList, lastMigrationInfo);
            }
        }
        lastSnapshotRebuildTime = System.currentTimeMillis();

        timer.stop();

        logger.debug(timer.toString() + "Total VMs=" + instanceUuids.size() + ". TotalFsTime=" + totalFsTime);
    }

    /**
     * Rebuilds one VM from ids and attributes already fetched. buildSnapshotIndexesForVm replaces
     * the entry with a fresh object that has no clone parents unless parent ids are given, so the
     * old parents are saved first and put back afterwards. They are put back only if the saved
     * cloneParent is non-null and the VM still has an entry.
     */
    private void updateSingleVirtualMachine(String instanceUuid, List<SnapshotGlobalIdWrapper> ids, List<SnapshotAttributes> attributes,
            List<SnapshotGlobalIdWrapper> parentSnapshotIds, Collection<ReplLastSnapshotReplicatedInfo> replicationSnapshotInfoList,
            ReplLastMigratedSnapshotVmInfo migratedSnapshotInfo) {
        if (instanceUuid == null || instanceUuid.isEmpty()) {
            logger.error("updateSingleVirtualMachine(): The input vmId is null or empty.");
            return;
        }

        com.pelvemex.vm.Snapshot preservedCloneParent = null;
        List<com.pelvemex.vm.Snapshot> preservedCloneParents = null;

        if (CollectionUtils.isEmpty(parentSnapshotIds)) {
            // Without parent snapshots, preserve the current clone parents
            synchronized (indexMutex) {
                VmSnapshotInformation info = snapshotIndex.get(instanceUuid);
                if (info != null) {
                    preservedCloneParent = info.cloneParent;
                    preservedCloneParents = info.cloneParents;
                }
            }
        }

        // A fresh unvisited set and change-rate list that nothing else reads, with change-rate
        // calculation turned off.
        updateSingleVirtualMachineInternal(instanceUuid, parentSnapshotIds, replicationSnapshotInfoList, migratedSnapshotInfo, new HashSet<SnapshotGlobalIdWrapper>(), ids,
                attributes, false, new ArrayList<BatchInsertableDataPoint>());
        if (preservedCloneParent != null) {
            synchronized (indexMutex) {
                VmSnapshotInformation info = snapshotIndex.get(instanceUuid);
                if (info != null) {
                    info.cloneParent = preservedCloneParent;
                    info.cloneParents = preservedCloneParents;
                }
            }
        }
    }

    /**
     * Like the private overload, but reads the VM's ids and attributes from the database itself; a
     * failure there is logged and leaves the index unchanged.
     */
    public void updateSingleVirtualMachine(String instanceUuid, List<SnapshotGlobalIdWrapper> parentSnapshotIds,
            Collection<ReplLastSnapshotReplicatedInfo> replicationSnapshotInfoList, ReplLastMigratedSnapshotVmInfo migratedSnapshotInfo) {
        if (StringUtils.isEmpty(instanceUuid)) {
            logger.error("updateSingleVirtualMachine(): The input vmId is null or empty.");
            return;
        }

        com.pelvemex.vm.Snapshot preservedCloneParent = null;
        List<com.pelvemex.vm.Snapshot> preservedCloneParents = null;

        if (CollectionUtils.isEmpty(parentSnapshotIds)) {
            // Without parent snapshots, preserve the current clone parents
            synchronized (indexMutex) {
                VmSnapshotInformation info = snapshotIndex.get(instanceUuid);
                if (info != null) {
                    preservedCloneParent = info.cloneParent;
                    preservedCloneParents = info.cloneParents;
                }
            }
        }

        List<SnapshotGlobalIdWrapper> ids = new ArrayList<>();
        List<com.pelvemex.ipc.generated.SnapshotAttributes> attributes = new ArrayList<>();

        try {
            ids = getSnapshotIdsForVmInstanceUuid(instanceUuid);
            // Two separate queries; updateSingleVirtualMachineInternal needs their results to be
            // the same length and in matching order, and otherwise logs and leaves the entry as it
            // was.
            attributes = getSnapshotAttributes(instanceUuid);
        } catch (Exception ex) {
            logger.error(Log.backtrace(ex));
            return;
        }

        updateSingleVirtualMachineInternal(instanceUuid, parentSnapshotIds, replicationSnapshotInfoList, migratedSnapshotInfo, new HashSet<SnapshotGlobalIdWrapper>(), ids,
                attributes, false, new ArrayList<BatchInsertableDataPoint>());
        if (preservedCloneParent != null) {
            synchronized (indexMutex) {
                VmSnapshotInformation info = snapshotIndex.get(instanceUuid);
                if (info != null) {
                    info.cloneParent = preservedCloneParent;
                    info.cloneParents = preservedCloneParents;
                }
            }
        }
    }

    /**
     * Core of every rebuild; ids[i] and snapshotList[i] must describe the same snapshot. Parent
     * ids and their attributes are appended. Each NO_ERROR entry then goes either to
     * parentSnapshots, if it is a parent id, or to the VM's own snapshots. From those the entry is
     * rebuilt, change-rate history is optionally updated, and the VM's valid ids are recorded.
     * Exceptions are logged per VM, so one VM's failure does not stop a batch.
     */
    private void updateSingleVirtualMachineInternal(String instanceUuid, List<SnapshotGlobalIdWrapper> parentSnapshotIds,
            Collection<ReplLastSnapshotReplicatedInfo> replicationSnapshotInfoList, ReplLastMigratedSnapshotVmInfo migratedSnapshotInfo,
            Set<SnapshotGlobalIdWrapper> unvisitedSnapshotIds, List<SnapshotGlobalIdWrapper> snapshotIdPerVm,
            List<SnapshotAttributes> snapshotList, boolean calculateSnapshotChangeRate, List<BatchInsertableDataPoint> changeRateRecords) {
        try {
            // Copies are made only when parents are appended, so the caller's lists are never
            // changed.
            List<SnapshotGlobalIdWrapper> ids = snapshotIdPerVm;
            if (CollectionUtils.isNotEmpty(parentSnapshotIds)) {
                // Copies are made so the appended parent ids and attributes do not change the
                // caller's lists.
                ids = new ArrayList<>(ids);
                ids.addAll(parentSnapshotIds);
                snapshotList = new ArrayList<>(snapshotList);
                snapshotList.addAll(getSnapshotAttributes(parentSnapshotIds));
            }
            List<SnapshotWithId> snapshots = new ArrayList<>();
            List<SnapshotAttributes> parentSnapshots = Lists.newArrayList();

            // keeping track of all valid snapshots
            Set<SnapshotGlobalIdWrapper> validatedSnapshotIds = new HashSet<>();

            // With no ids at all, both lists stay empty and buildSnapshotIndexesForVm removes the
            // VM from the index.
            if (!ids.isEmpty()) {
                List<SnapshotAttributes> attributes = snapshotList;
                // A length mismatch throws before any index change, leaving the VM's current entry
                // in place.
                if (ids.size() != attributes.size()) {
                    logger.info("Snapshot attribute length " + attributes.size() + " != snapshot id length " + ids.size());
                    throw new Exception("Mismatched snapshot attribute array.");
                }
                int numSnapshots = ids.size();
                for (int i = 0; i < numSnapshots; ++i) {
                    SnapshotGlobalIdWrapper snapId = ids.get(i);
                    SnapshotAttributes a = attributes.get(i);
                    // Remember that this snapshot ID was visited.
                    unvisitedSnapshotIds.remove(snapId);
                    if (a.errorCode == SnapshotErrorCode.NO_ERROR) {
                        // An id that is both the VM's own and a parent counts only as a parent.
                        if (CollectionUtils.isNotEmpty(parentSnapshotIds) && parentSnapshotIds.contains(snapId)) {
                            parentSnapshots.add(a);
                        } else {
                            snapshots.add(new SnapshotWithId(SnapshotGlobalIdWrapper.toSnapshotGlobalIdWrapper(a.getSnapshotGlobalId()), a));
                            // valid snapshots
                            validatedSnapshotIds.add(snapId);
                        }
                    } else {
                        logger.warn("Skipping snapshot " + snapId + " for VM " + instanceUuid + " with error code " + a.errorCode.toString());
                    }
                }
            }

            buildSnapshotIndexesForVm(instanceUuid, parentSnapshots, replicationSnapshotInfoList, migratedSnapshotInfo, snapshots);

            // Only updateAllVirtualMachines can pass true here.
            if (calculateSnapshotChangeRate) {
                updateChangeRateHistory(instanceUuid, snapshots, changeRateRecords);
            }

            // filtering out non-existing snapshot-ids.
            addSnapshotIds(instanceUuid, validatedSnapshotIds);
        } catch (Exception e) {
            Log.log(Log.Message.COLLECTOR_SNAPSHOT_MAP_FAILED, instanceUuid, Log.backtrace(e));
        }
    }

    /**
     * Resolves clone-source snapshots for many VMs with one attribute query over the union of
     * their ids, then sets each such VM's clone parents, creating index entries where missing.
     * More than MAX_OBJECTS distinct ids make the query throw IllegalArgumentException. A VM whose
     * ids match no attributes gets null parents, replacing any earlier ones; VMs without clone
     * sources are left alone.
     */
    @Override
    public void updateParentSnapshots(Collection<CollectorVirtualMachine> vms) throws PersistenceException, SnapshotInventoryNotReadyException {
        Set<SnapshotGlobalIdWrapper> snapshotIds = new HashSet<>();

        // getting the complete set of parent snapshot (cloneFromSnapshot)
        for (CollectorVirtualMachine vm : vms) {
            if (CollectionUtils.isNotEmpty(vm.getClonedFromSnapshots())) {
                snapshotIds.addAll(vm.getClonedFromSnapshots());
            }
        }

        logger.debug("updateParentSnapshots: the total of clonedFromSnapshots is " + snapshotIds.size());

        // get snapshot attributes
        List<SnapshotAttributes> snapshots = getSnapshotAttributes(Lists.newArrayList(snapshotIds));
        SnapshotInventoryHelper.filteringInvalidSnapshot(snapshots);
        // preparing snapshot-ID & SnapshotAttributes map
        HashMap<SnapshotGlobalIdWrapper, SnapshotAttributes> snapshotIDAttributesMap = Maps.newHashMap();
        for (SnapshotAttributes snapshot : snapshots) {
            snapshotIDAttributesMap.put(SnapshotGlobalIdWrapper.toSnapshotGlobalIdWrapper(snapshot.getSnapshotGlobalId(), snapshot.getCloudreplInfoTag()),
                    snapshot);
        }

        snapshots = null;

        //for each vm we have set of cloneFromSnapshots
        for (CollectorVirtualMachine vm : vms) {
            if (CollectionUtils.isNotEmpty(vm.getClonedFromSnapshots())) {
                List<com.pelvemex.vm.Snapshot> parents = null;
                com.pelvemex.vm.Snapshot parent = null;
                // preparing cloneFromSnapshots for every vm and converting in SnapshotAttributes objects
                List<SnapshotAttributes> cloneFromSnapshots = Lists.newArrayList();
                for (SnapshotGlobalIdWrapper id : vm.getClonedFromSnapshots()) {
                    // Ids without attributes in the map are skipped.
                    SnapshotAttributes attributes = snapshotIDAttributesMap.get(id);
                    if (attributes != null) {
                        cloneFromSnapshots.add(attributes);
                    }
                }

                if (CollectionUtils.isNotEmpty(cloneFromSnapshots)) {
                    parents = snapshotsToSharedObjects(cloneFromSnapshots);
                    parent = snapshotToSharedObject(findSnapshotWithSmallestID(cloneFromSnapshots));
                }

                synchronized (indexMutex) {
                    // Create an Index object
                    VmSnapshotInformation info = snapshotIndex.get(vm.vm().uuid());

                    if (info == null) {
                        info = new VmSnapshotInformation();
                        snapshotIndex.put(vm.vm().uuid(), info);
                    }

                    info.cloneParents = parents;
                    info.cloneParent = parent;
                }
            }
        }
    }

    /**
     * The smallest creator snapshot id wins and ties keep the first seen, so ids 7, 3, 3 return
     * the first 3; null or empty input gives null.
     */
    private SnapshotAttributes findSnapshotWithSmallestID(List<SnapshotAttributes> snapshots) {
        if (CollectionUtils.isEmpty(snapshots)) {
            return null;
        }

        SnapshotAttributes smallestSnapshot = null;

        for (SnapshotAttributes snapshot : snapshots) {
            if (smallestSnapshot == null) {
                smallestSnapshot = snapshot;
                continue;
            }

            if (smallestSnapshot.getSnapshotGlobalId().getCreatorSnapshotId() > snapshot.getSnapshotGlobalId().getCreatorSnapshotId()) {
                smallestSnapshot = snapshot;
            }
        }
        return smallestSnapshot;
    }

    /**
     * Adds change-rate rows for the VM's snapshots created in the last 24 hours that have no row
     * yet; a VM with no snapshots and no history gets one placeholder row. History is read from
     * the database under the updateChangeRateHistory lock, and rows are only appended to
     * changeRateRecords for the caller to write.
     */
    @SuppressWarnings("unchecked")
    private void updateChangeRateHistory(String instanceUuid, List<SnapshotWithId> snapshots, List<BatchInsertableDataPoint> changeRateRecords) {
        if (StringUtils.isEmpty(instanceUuid)) {
            logger.error("updateChangeRateHistory(): The input vmId is null or empty.");
            if (snapshots != null) {
                logger.error("Snapshots: " + snapshots.toString());
            }
            return;
        }

        // Avoid concurrent modification of change-rate history with other code
        // paths
        synchronized (updateChangeRateHistory) {
            List<ChangeRateHistory> crHistory;
            try {
                // A read failure skips this VM and adds no rows.
                crHistory = (List) new GetChangeRateHistoryForVm(instanceUuid, true).execute();
            } catch (PersistenceException e) {
                logger.warn("Error retrieving change rate history from database for VM " + instanceUuid + ": " + e.toString());
                return;
            }

            // The placeholder is added only while history is empty.
            if (snapshots == null || snapshots.isEmpty()) {
                if (crHistory.isEmpty()) {
                    Log.log(Log.Message.COLLECTOR_CHANGE_RATE_NEW_VM, "unknown", instanceUuid);
                    changeRateRecords.add(changeRateHistoryForNewVm(instanceUuid));
                }
                return;
            }
            // More than 256 snapshots only triggers a log; all of them are still processed.
            if (snapshots.size() > 256) {
                Log.log(Log.Message.COLLECTOR_TOO_MANY_SNAPSHOTS, snapshots.size(), "unknown", instanceUuid);
            }

            // Existing rows are matched by snapshot id, so a snapshot already in history never
            // gets a second row.
            Set<Long> snapshotIdsInHistory = new HashSet<>();
            for (ChangeRateHistory crh : crHistory) {
                snapshotIdsInHistory.add(crh.snapshotId);
            }
            List<ChangeRateHistory> newCrHistory = new ArrayList<>();

            // only keep the snapshots created within the last 24 hours
            List<SnapshotWithId> filteredSnapahosts = filterOutOldSnapshot(snapshots, System.currentTimeMillis() - 86400000L);
            // The cutoff is now minus 86,400,000 ms, or 24 hours; older snapshots get no row even
            // when history lacks them.
            for (SnapshotWithId ss : filteredSnapahosts) {
                Long snapId = ss.attributes.getSnapshotId();
                if (!snapshotIdsInHistory.contains(snapId)) {
                    // A row needs the snapshot's vCenter instance uuid; snapshots without one are
                    // logged and skipped.
                    if (ss.attributes.getVcenterInstanceUUID() != null && !ss.attributes.getVcenterInstanceUUID().isEmpty()) {
                        ChangeRateHistory crh = changeRateHistoryForSnapshot(ss.id, ss.attributes);
                        // The same object goes into both lists, so the estimates computed while
                        // walking crHistory land on the rows in newCrHistory.
                        crHistory.add(crh);
                        newCrHistory.add(crh);
                    } else {
                        logger.error("updateChangeRateHistory(): snapshot attribute has vmId that is null or empty. Snapshot attribute: " + ss.toString());
                    }
                }
            }
            if (!newCrHistory.isEmpty()) {
                updateChangeRateHistory(crHistory, newCrHistory, changeRateRecords);
            }
        }
    }

    /**
     * Keeps snapshots created strictly after timePoint; null or empty input is returned as it is.
     */
    protected List<SnapshotWithId> filterOutOldSnapshot(List<SnapshotWithId> snapshots, long timePoint) {
        if (CollectionUtils.isEmpty(snapshots)) {
            return snapshots;
        }

        List<SnapshotWithId> filterSnapshot = Lists.newArrayList();

        for (SnapshotWithId snapshot : snapshots) {
            if (snapshot.attributes.getCreationTimeMs() > timePoint) {
                filterSnapshot.add(snapshot);
            }
        }

        return filterSnapshot;
    }

    /**
     * Sorts all points by creation time and walks them, keeping running sums of physical bytes and
     * interval seconds. Points already in history (parent time set) only add to the sums. New
     * points (parent time -1) take the previous point's time as parent time and get an estimate of
     * bytes per day from the sums so far. Only newPoints are appended to changeRateRecords.
     */
    protected void updateChangeRateHistory(List<ChangeRateHistory> allPoints, List<ChangeRateHistory> newPoints,
            List<BatchInsertableDataPoint> changeRateRecords) {
        // Sort by snapshot creation times
        Collections.sort(allPoints, new Comparator<ChangeRateHistory>() {
            @Override
            public int compare(ChangeRateHistory a, ChangeRateHistory b) {
                return Long.valueOf(a.snapshotCreationTime).compareTo(b.snapshotCreationTime);
            }

            @Override
            public boolean equals(Object obj) {
                return false;
            }
        });

        long secondsSum = 0;
        long bytesSum = 0;
        long previousTime = -1;
        Map<String, String> totalsLogMap = new HashMap<>();
        boolean isLogChangeRate = LogThrottler.canLog(THROTTLED_SNAPSHOT_VM_CHANGE_RATE_LOGGER_KEY, false);
        for (ChangeRateHistory h : allPoints) {
            // -1 marks the rows that changeRateHistoryForSnapshot built during this call.
            if (h.snapshotParentTime == -1) {
                // The first point has no predecessor: its parent time becomes its own creation
                // time and its size is zeroed, so it adds no bytes.
                if (previousTime != -1) {
                    h.snapshotParentTime = previousTime;
                } else {
                    h.snapshotParentTime = h.snapshotCreationTime;
                    // exclude first snapshot size
                    h.snapshotPhysicalSize = 0;
                }
                bytesSum += h.snapshotPhysicalSize;
                secondsSum += h.changeIntervalSeconds();
                double days = secondsSum * 1.0 / 86400.0;

                if (isLogChangeRate) {
                    // log the detail information that the change rate is
                    // calculated on
                    String totalsLog = "Change rate estimate totals for VM: " + h.vmUuid + ", total bytes: " + bytesSum + ", total days: " + days;
                    totalsLogMap.put(h.vmUuid, totalsLog);
                }
                // Below 0.04 days (57.6 minutes) the divisor is raised to 0.04: with 1,800 s
                // summed (about 0.0208 days) and 1,000,000 bytes, the estimate is 1,000,000 / 0.04
                // = 25,000,000 bytes per day.
                if (days > 0) {
                    if (days < 0.04) {
                        // optimistic change rate for first couple of hours or
                        // if the first day shows few snapshots,
                        days = 0.04;
                    }
                    // Adding 0.5 before the cast rounds to the nearest whole byte instead of
                    // truncating.
                    h.changeRateEstimate = (long) (bytesSum / days + 0.5);
                } else {
                    // Reached when the summed seconds are not positive.
                    h.changeRateEstimate = 0; // no history
                }

            } else {
                bytesSum += h.snapshotPhysicalSize;
                secondsSum += h.changeIntervalSeconds();
            }
            // Updated for old and new points alike, so a new point's parent is the point just
            // before it in time.
            previousTime = h.snapshotCreationTime;
        }
        changeRateRecords.addAll(newPoints);
    }

    protected static PerformanceTimer updateChangeRateHistoryTimer = new PerformanceTimer("SnapshotInv-updateChangeRateHistory");

    /**
     * Row for one snapshot; a parent time of -1 marks it as new for the estimate pass.
     */
    private ChangeRateHistory changeRateHistoryForSnapshot(SnapshotGlobalIdWrapper snapId, SnapshotAttributes sa) {
        ChangeRateHistory crh = new ChangeRateHistory();
        crh.vmUuid = sa.getVcenterInstanceUUID();
        crh.snapshotId = sa.getSnapshotId();
        crh.snapshotSize = sa.totalLogicalSpaceUsed;
        crh.snapshotPhysicalSize = sa.totalPhysicalSpaceUsed;
        crh.snapshotCreationTime = sa.creationTimeMs;
        crh.snapshotParentTime = -1; // patched later
        crh.changeRateEstimate = 0;
        return crh;
    }

    /**
     * Placeholder row: snapshot id -1, zero size, created now, parent time equal to creation time,
     * zero estimate.
     */
    private ChangeRateHistory changeRateHistoryForNewVm(String instanceUuid) {
        ChangeRateHistory crh = new ChangeRateHistory();
        crh.vmUuid = instanceUuid;
        crh.snapshotId = -1;
        crh.snapshotPhysicalSize = 0;
        crh.snapshotCreationTime = new Date().getTime();
        crh.snapshotParentTime = crh.snapshotCreationTime;
        crh.changeRateEstimate = 0;
        return crh;
    }

    /**
     * Three outcomes: with own snapshots, a full entry, with parents if any; with parents only, an
     * entry holding just the clone parents; with neither, removal through removeSnapshotIndexes,
     * which can post a deletion event. The new object is built outside the lock and swapped in
     * with one put.
     */
    @SuppressWarnings("deprecation")
    private void buildSnapshotIndexesForVm(String instanceUuid, List<SnapshotAttributes> parentSnapshots,
            Collection<ReplLastSnapshotReplicatedInfo> replicatedSnapshotInfoList, ReplLastMigratedSnapshotVmInfo migratedSnapshotInfo,
            List<SnapshotWithId> snapshots) {
        // If this was a non-empty snapshot list, then it is an update or new
        // VM.
        // Otherwise, it is a deletion of a VM.
        if (snapshots != null && snapshots.size() > 0) {
            VmSnapshotInformation newInfo = new VmSnapshotInformation();
            buildLatestCreatedReplSnapshotMap(newInfo, snapshots);
            buildLatestSnapshotForVM(newInfo, snapshots);
            buildLatestReplicatedSnapshot(instanceUuid, newInfo, replicatedSnapshotInfoList, snapshots);
            buildLatestSnapshotForVmPelvemexUuidsForSnapshotMigration(newInfo, snapshots);
            buildLatestMigratedSnapshot(instanceUuid, newInfo, migratedSnapshotInfo, snapshots);
            buildSyntheticFileList(newInfo, snapshots);
            buildSnapshotHasClone(newInfo, snapshots);
            if (CollectionUtils.isNotEmpty(parentSnapshots)) {
                newInfo.cloneParent = snapshotToSharedObject(findSnapshotWithSmallestID(parentSnapshots));
                newInfo.cloneParents = snapshotsToSharedObjects(parentSnapshots);
            }
            synchronized (indexMutex) {
                snapshotIndex.put(instanceUuid, newInfo);
            }
        } else if (CollectionUtils.isNotEmpty(parentSnapshots)) {
            VmSnapshotInformation newInfo = new VmSnapshotInformation();
            newInfo.cloneParent = snapshotToSharedObject(findSnapshotWithSmallestID(parentSnapshots));
            newInfo.cloneParents = snapshotsToSharedObjects(parentSnapshots);
            synchronized (indexMutex) {
                snapshotIndex.put(instanceUuid, newInfo);
            }
        } else {
            removeSnapshotIndexes(Collections.singletonList(instanceUuid));
        }
    }

    /**
     * newInfo.latestCreatedReplSnapshot is still null here, so the outer test always passes and
     * the loop just keeps the newest by creationTimeMs, with ties keeping the first: times 5, 9, 9
     * pick the first 9. The result can be a snapshot of any kind.
     */
    private void buildLatestCreatedReplSnapshotMap(VmSnapshotInformation info, List<SnapshotWithId> snapshotAttributeList) {
        SnapshotWithId youngest = null;
        for (SnapshotWithId s : snapshotAttributeList) {
            if (info.latestCreatedReplSnapshot == null || s.attributes.creationTimeMs >= info.latestCreatedReplSnapshot.creationTimeMs) {
                if (youngest == null || s.attributes.creationTimeMs > youngest.attributes.creationTimeMs) {
                    youngest = s;
                }
            }
        }
        if (youngest != null) {
            info.latestCreatedReplSnapshot = youngest.attributes;
        }
    }

    /**
     * Same newest-first scan on a fresh object; it sets both the shared snapshot, which is null if
     * the creator id is not set, and its raw attributes.
     */
    private void buildLatestSnapshotForVM(VmSnapshotInformation info, List<SnapshotWithId> snapshotAttributeList) {
        SnapshotWithId youngest = null;
        for (SnapshotWithId s : snapshotAttributeList) {
            if (info.latestSnapshot == null || s.attributes.creationTimeMs >= info.latestSnapshot.getCreateDate().getTime()) {
                if (youngest == null || s.attributes.creationTimeMs > youngest.attributes.creationTimeMs) {
                    youngest = s;
                }
            }
        }
        if (youngest != null) {
            info.latestSnapshot = snapshotToSharedObject(youngest);
            info.latestCreatedLocalSnapshot = youngest.attributes;
        }
    }

    /**
     * Maps each pelvemex uuid found among the VM's snapshots to its latest snapshot id. Keys keep
     * the order of each uuid's oldest snapshot, which buildLatestMigratedSnapshot walks through.
     */
    protected void buildLatestSnapshotForVmPelvemexUuidsForSnapshotMigration(VmSnapshotInformation info, List<SnapshotWithId> snapshotAttributeList) {
        LinkedHashMap<String, SnapshotGlobalIdWrapper> pelvemexUuidToLatestSnasphotIdMap = Maps.newLinkedHashMap();
        List<SnapshotAttributes> snapshots = Lists.newArrayList();

        for (SnapshotWithId s : snapshotAttributeList) {
            if (s.attributes != null) {
                snapshots.add(s.attributes);
            }
        }

        // Equal times compare as 0, and Collections.sort is stable, so snapshots with equal times
        // keep their input order.
        Collections.sort(snapshots, new Comparator<SnapshotAttributes>() {
            @Override
            public int compare(SnapshotAttributes o1, SnapshotAttributes o2) {
                assert o1 != null : "SnapshotAttributes o1 is null";
                assert o2 != null : "SnapshotAttributes o2 is null";
                long diff = o1.creationTimeMs - o2.creationTimeMs;
                if (diff == 0) {
                    return 0;
                }

                if (diff > 0) {
                    return 1;
                }

                return -1;
            }
        });

        long latestCreationTs = 0;
        for (SnapshotAttributes snapshot : snapshots) {
            String pelvemexUuid = snapshot.getVmId();
            SnapshotGlobalIdWrapper lastestSnapshotId = pelvemexUuidToLatestSnasphotIdMap.get(pelvemexUuid);
            if (lastestSnapshotId != null) {
                if (snapshot.creationTimeMs > latestCreationTs) {
                    latestCreationTs = snapshot.creationTimeMs;
                    pelvemexUuidToLatestSnasphotIdMap.put(pelvemexUuid, SnapshotGlobalIdWrapper.toSnapshotGlobalIdWrapper(snapshot.getSnapshotGlobalId()));
                }
            } else {
                latestCreationTs = snapshot.creationTimeMs;
                pelvemexUuidToLatestSnasphotIdMap.put(pelvemexUuid, SnapshotGlobalIdWrapper.toSnapshotGlobalIdWrapper(snapshot.getSnapshotGlobalId()));
            }
        }

        snapshots = null;

        info.pelvemexUuidToLatestSnasphotIdMapForSnapshotMigration = pelvemexUuidToLatestSnasphotIdMap;
    }

    /**
     * For each replication info with a creation time, records a per-link entry and tracks the
     * newest time across links. latestReplicatedSnapshotInfo comes from the newest link that also
     * has a replicated id: with link A at time 100 and id X, and link B at time 200 with no id,
     * the aggregate time is 200 but the info and snapshot come from A. A null list sets nothing.
     */
    private void buildLatestReplicatedSnapshot(String instanceUuid, VmSnapshotInformation info,
            Collection<ReplLastSnapshotReplicatedInfo> replSnapInfoList, List<SnapshotWithId> snapshotAttributeList) {

        ReplLastSnapshotReplicatedInfo replSnapInfo = null;

        long latestAggregateTimeMs = 0;
        ReplLastSnapshotReplicatedInfo latestReplSnapInfo = null;

        if (replSnapInfoList != null) {

            for (Iterator<ReplLastSnapshotReplicatedInfo> iterator = replSnapInfoList.iterator(); iterator.hasNext();) {
                replSnapInfo = iterator.next();
                // Infos without a creation time are ignored entirely, even when they carry an id.
                if (replSnapInfo.latestCreatedReplSnapshotTimeMs != null) {
                    // set "latestAggregateTimeMs" to be latest creation time
                    // generically for both 'lastReplicatedSnapshotId' set and
                    // not set
                    if (latestAggregateTimeMs < replSnapInfo.latestCreatedReplSnapshotTimeMs) {
                        latestAggregateTimeMs = replSnapInfo.latestCreatedReplSnapshotTimeMs;

                        if (replSnapInfo.lastReplicatedSnapshotId != null) {
                            latestReplSnapInfo = replSnapInfo;
                        }
                    }
                    VmLatestReplicatedSnapshotInfo vmLatestReplicatedInfo = new VmLatestReplicatedSnapshotInfo();
                    vmLatestReplicatedInfo.replId = replSnapInfo.replId;
                    vmLatestReplicatedInfo.latestCreatedReplSnapshotTimeMs = replSnapInfo.latestCreatedReplSnapshotTimeMs;

                    // set latest replicated snapshot only if
                    // replSnapInfo.lastReplicatedSnapshotId is valid
                    if (replSnapInfo.lastReplicatedSnapshotId != null) {
                        for (SnapshotWithId s : snapshotAttributeList) {
                            // s.id is built from the attributes' global id; a replicated id that
                            // is not among the VM's valid snapshots leaves the snapshot null.
                            if (s.id.equals(replSnapInfo.lastReplicatedSnapshotId)) {
                                vmLatestReplicatedInfo.latestReplicatedSnapshot = snapshotToSharedObject(s);
                                break; // no need to traverse the rest of the list
                            }
                        }
                    }
                    // One entry per repl id; a repeated repl id keeps the later info.
                    info.latestReplicatedSnapshotInfoMap.put(replSnapInfo.replId, vmLatestReplicatedInfo);
                }
            }

            // set aggregate latest repl time for a VM across repls
            info.latestCreatedReplSnapshotTimeMs = latestAggregateTimeMs;
            info.latestReplicatedSnapshotInfo = latestReplSnapInfo;
            // set latest replicated snapshot only if
            // latestReplSnapInfo.lastReplicatedSnapshotId is valid
            if (latestReplSnapInfo != null) {
                for (SnapshotWithId s : snapshotAttributeList) {
                    if (s.id.equals(latestReplSnapInfo.lastReplicatedSnapshotId)) {
                        info.latestReplicatedSnapshot = snapshotToSharedObject(s);
                        break; // no need to traverse the rest of the list
                    }
                }
            }
        }
    }

    /**
     * Finds the last migrated snapshot by walking the VM's pelvemex uuids from oldest to newest. The
     * walk continues while the migrated id equals that uuid's latest snapshot. It stops at the
     * first uuid without migration info or without a migrated id. On a mismatch, it takes that
     * uuid's migrated id and stops.
     */
    protected void buildLatestMigratedSnapshot(String instanceUuid, VmSnapshotInformation info, ReplLastMigratedSnapshotVmInfo migratedSnapInfo, List<SnapshotWithId> snapshotAttributeList) {
        // Needs the per-uuid migration info and the uuid map built just before by
        // buildLatestSnapshotForVmPelvemexUuidsForSnapshotMigration; without either nothing is
        // set.
        if (migratedSnapInfo == null || migratedSnapInfo.pelvemexUuidLastMigratedSnapshotInfo == null || info.pelvemexUuidToLatestSnasphotIdMapForSnapshotMigration == null) {
            return;
        }

        SnapshotGlobalIdWrapper lastMigratedSnapshotId = null;
        long latestCreatedMigratedSnapshotTimeMs = 0;

        // For that VM, iterate over the PelvemexUuids in insertion order and find
        // the latest snapshot that was migrated. If a snapshotId is found, but
        // the latest in the VM history doesn't match, then set the
        // migratedSnapshotId as current matched snapshot and stop the search.
        for (String vmPelvemexUuid : info.pelvemexUuidToLatestSnasphotIdMapForSnapshotMigration.keySet()) {
            ReplLastSnapshotReplicatedInfo infoForPelvemexUuid = migratedSnapInfo.pelvemexUuidLastMigratedSnapshotInfo.get(vmPelvemexUuid);

            if (infoForPelvemexUuid == null) {
                break;
            } else {
                if (infoForPelvemexUuid.latestCreatedReplSnapshotTimeMs != null) {
                    // The time is taken even from the info where the walk then stops because its
                    // id is missing.
                    latestCreatedMigratedSnapshotTimeMs = infoForPelvemexUuid.latestCreatedReplSnapshotTimeMs;
                }

                if (infoForPelvemexUuid.lastReplicatedSnapshotId == null) {
                    break;
                }

                // On a match the walk moves on to the next uuid, so the result is the migrated id
                // of the last uuid reached.
                if (infoForPelvemexUuid.lastReplicatedSnapshotId.equals(info.pelvemexUuidToLatestSnasphotIdMapForSnapshotMigration.get(vmPelvemexUuid))) {
                    lastMigratedSnapshotId = infoForPelvemexUuid.lastReplicatedSnapshotId;
                } else {
                    lastMigratedSnapshotId = infoForPelvemexUuid.lastReplicatedSnapshotId;
                    break;
                }
            }
        }

        // Zero means no time was found, and the field then keeps its initial 0.
        if (latestCreatedMigratedSnapshotTimeMs != 0) {
            info.latestCreatedMigratedSnapshotTimeMs = latestCreatedMigratedSnapshotTimeMs;
        }

        if (lastMigratedSnapshotId != null) {
            // No break: if several entries have the id, the last one wins.
            for (SnapshotWithId s : snapshotAttributeList) {
                if (s.id.equals(lastMigratedSnapshotId)) {
                    info.latestMigratedSnapshot = snapshotToSharedObject(s);
                }
            }
        }
    }

    /**
     * Union of files over all snapshots, keeping the first path seen for each file id; each
     * filePaths list must be at least as long as its fileIds. Also decides vaaiSnapshotsOnly: it
     * starts true and any snapshot of another kind clears it.
     */
    private void buildSyntheticFileList(VmSnapshotInformation info, List<SnapshotWithId> snapshotAttributeList) {
        Set<Long> foundFileIds = new HashSet<Long>();
        List<Long> fileIdList = new ArrayList<Long>();
        List<String> filePathList = new ArrayList<String>();
        info.vaaiSnapshotsOnly = true;
        for (SnapshotWithId s : snapshotAttributeList) {
            if (s.attributes.fileIds != null) {
                for (int i = 0; i < s.attributes.fileIds.size(); ++i) {
                    if (!foundFileIds.contains(s.attributes.fileIds.get(i))) {
                        foundFileIds.add(s.attributes.fileIds.get(i));
                        fileIdList.add(s.attributes.fileIds.get(i));
                        filePathList.add(s.attributes.filePaths.get(i));
                    }
                }
            }

            if (s.attributes.snapshotKind != com.pelvemex.ipc.generated.SnapshotKind.VAAI_GENERATED_SNAPSHOT
                    && s.attributes.snapshotKind != com.pelvemex.ipc.generated.SnapshotKind.ODX_GENERATED_SNAPSHOT
                    && s.attributes.snapshotKind != com.pelvemex.ipc.generated.SnapshotKind.CINDER_GENERATED_SNAPSHOT
                    && s.attributes.snapshotKind != com.pelvemex.ipc.generated.SnapshotKind.HYPERV_SHARE_SNAPSHOT
                    && s.attributes.snapshotKind != com.pelvemex.ipc.generated.SnapshotKind.SYNCREPL_RESYNC_SNAPSHOT) {
                info.vaaiSnapshotsOnly = false;
            }
        }

        info.fileIds = fileIdList;
        info.filePaths = filePathList;
    }

    /**
     * A fresh set on each rebuild.
     */
    private void buildSnapshotHasClone(VmSnapshotInformation info, List<SnapshotWithId> snapshotAttributeList) {
        info.snapshotIdsWithClone = new HashSet<>();
        for (SnapshotWithId s : snapshotAttributeList) {
            if (s.attributes.getNumCloneReferences() > 0) {
                info.snapshotIdsWithClone.add(s.id);
            }
        }
    }

    /**
     * Leaves out VAAI-only entries and the key equal to the default virtual disk's vm id.
     */
    @Override
    public List<String> allVmInstanceUuids() {
        ArrayList<String> uuids = new ArrayList<>();
        synchronized (indexMutex) {
            for (Map.Entry<String, VmSnapshotInformation> e : snapshotIndex.entrySet()) {
                if (!isVaai(e.getValue()) && !e.getKey().equals(com.pelvemex.ipc.generated.Constants.DefaultVirtualDisk.vm_id)) {
                    uuids.add(e.getKey());
                }
            }
        }
        return uuids;
    }

    /**
     * Null for unknown or VAAI-only VMs. VM fields come from the latest snapshot, else from the
     * latest replicated snapshot, else stay unset; file lists are read-only views of the index's
     * lists, or new empty lists.
     */
    @Override
    public StoredVmInformation storedVmInformation(String instanceUuid) {
        VmSnapshotInformation info = null;
        synchronized (indexMutex) {
            info = snapshotIndex.get(instanceUuid);
        }

        if (info != null) {
            if (isVaai(info)) {
                return null;
            }

            StoredVmInformation ret = new StoredVmInformation();
            if (info.latestSnapshot != null) {
                // Populate ret with the attributes from the latest snapshot.
                populateSnapshotAttributes(ret, info.latestSnapshot);
            } else if (info.latestReplicatedSnapshot != null) {
                // Populate ret with the attributes from the latest replicated
                // snapshot.
                populateSnapshotAttributes(ret, info.latestReplicatedSnapshot);
            }

            // Get the immutable copy of the file id and path list.
            if (info.fileIds != null) {
                // unmodifiableList wraps without copying; rebuilds assign new lists instead of
                // editing these.
                ret.setFileIds(Collections.unmodifiableList(info.fileIds));
                ret.setFilePaths(Collections.unmodifiableList(info.filePaths));
            } else { // return empty list
                ret.setFileIds(new ArrayList<Long>());
                ret.setFilePaths(new ArrayList<String>());
            }
            return ret;
        }
        return null;
    }

    /**
     * Sets the parameters of "ret" with the appropriate values from "snapshot".
     *
     * @param ret
     *            The StoredVmInformation to populate the attributes with.
     * @param snapshot
     *            The snapshot object that contains the attributes.
     */
    protected void populateSnapshotAttributes(StoredVmInformation ret, com.pelvemex.vm.Snapshot snapshot) {
        // Name and template are copied as they are; uuid, hypervisor type and subtype are set only
        // when non-null, the subtype coming from the tag entry under
        // GENERIC_OBJ_MANANGER_TYPE_KEY.
        if ((ret == null) || (snapshot == null)) {
            return;
        }
        ret.setVmName(snapshot.getVmName());
        ret.setTemplate(snapshot.getVmIsTemplate());
        if (snapshot.getVmUuid() != null) {
            ret.setPelvemexUuid(snapshot.getVmUuid().getUuid());
        }
        if (snapshot.getHypervisorType() != null) {
            ret.setHypervisorType(snapshot.getHypervisorType());
        }
        if (snapshot.getTag() != null) {
            Map<String, String> m = Utils.parseSnapshotTag(snapshot.getTag());
            if (m.get(Constants.GENERIC_OBJ_MANANGER_TYPE_KEY) != null) {
                ret.setHypervisorSubType(m.get(Constants.GENERIC_OBJ_MANANGER_TYPE_KEY));
            }
        }
    }

    /**
     * Handles the five subscribed types; FS_THRIFT_SERVER_STARTED restarts the timers, and
     * PERFORMANCE_DB_UP runs a full sync inside this call.
     */
    @Override
    public void accept(Event event, Object handback) {
        EventType type = event.getType();
        switch (type) {
        case REPL_MANAGER_STARTED:
            refreshAllVMs();
            break;
        case FS_THRIFT_SERVER_STARTED:
            onServerStart();
            break;
        // The repo id arrives as event user data; the assertions fire only with -ea, and the
        // checks below still stop a null or blank id.
        case CLOUD_REPL_LINK_DELETED:
            assert event.getUserData() != null : "repoId inside the event userData must be specified for a deleted cloudReplLink.";
            if (event.getUserData() != null) {
                String repoId = (String) event.getUserData();
                assert StringUtils.isNotBlank(repoId) : "repoId must be specified for a deleted cloudReplLink.";
                if (StringUtils.isNotBlank(repoId)) {
                    cloudSnapshotSyncManager.submitCloudSnapshotDeletionJobByRepoId(repoId);
                }
            }
            break;
        case CLOUD_REPL_LINK_CREATED:
            assert event.getUserData() != null : "repoId inside the event userData must be specified for a newly created cloudReplLink.";
            if (event.getUserData() != null) {
                String repoId = (String) event.getUserData();
                assert StringUtils.isNotBlank(repoId) : "repoId must be specified for a newly created cloudReplLink.";
                if (StringUtils.isNotBlank(repoId)) {
                    this.cloudSnapshotSyncManager.submitCloudSnapshotSyncJobByRepoId(repoId);
                }
            }
            break;
        case PERFORMANCE_DB_UP:
            fullSyncSnapshotsFromFileSystem();
            break;
        default:
            throw new IllegalArgumentException(type + " is not expected for SnapshotInventory.");
        }
    }

    /**
     * Keep track of snapshot ids that are associated with the VM.
     */
    private void addSnapshotIds(String instanceUuid, Collection<SnapshotGlobalIdWrapper> snapshotIds) {
        // Sets ids only on an existing entry; if the rebuild just removed the VM, the ids are
        // dropped.
        synchronized (indexMutex) {
            VmSnapshotInformation info = snapshotIndex.get(instanceUuid);
            if (info != null) {
                info.snapshotIds = snapshotIds;
            }
        }
    }

    /**
     * Linear scan over every indexed VM; returns the first VM whose id set contains the id, or
     * null.
     */
    @Override
    public String getVmUuid(SnapshotGlobalIdWrapper snapshotId) {
        synchronized (indexMutex) {
            for (Map.Entry<String, VmSnapshotInformation> e : snapshotIndex.entrySet()) {
                if (e.getValue().snapshotIds != null) {
                    if (e.getValue().snapshotIds.contains(snapshotId)) {
                        return e.getKey();
                    }
                }
            }
        }
        return null;
    }

    /**
     * The list overload returns one entry per input, so get(0) always exists here.
     */
    @Override
    public SnapshotGlobalIdWrapper getSnapshotGlobalIdToSnapshotId(SnapshotPelvemexUuid pelvemexUuid) {
        List<SnapshotPelvemexUuid> ids = new ArrayList<SnapshotPelvemexUuid>();
        ids.add(pelvemexUuid);
        return getSnapshotGlobalIdToSnapshotId(ids).get(0);
    }

    /**
     * Converts each element on its own; the result is empty only when the input is.
     */
    @Override
    public List<SnapshotGlobalIdWrapper> getSnapshotGlobalIdToSnapshotId(List<SnapshotPelvemexUuid> pelvemexUuid) {
        List<SnapshotGlobalIdWrapper> globalIds = new ArrayList<>();
        for (SnapshotPelvemexUuid sTUuid : pelvemexUuid) {
            SnapshotGlobalIdWrapper globalId = sTUuid.getSnapshotGlobalId();
            globalIds.add(globalId);
        }

        if (globalIds.isEmpty()) {
            logger.debug("Failed to convert to local snapshot ID for " + globalIds + ". Result is empty");
        }
        return globalIds;
    }

    /**
     * One database query for all VMs, regrouped by each row's vCenter instance uuid. The result
     * has one entry per input uuid, in input order: NO_ERROR with that VM's rows, or
     * SNAPSHOT_NOT_FOUND with none. Input [a, b] with rows only for a gives [a's rows, not-found],
     * and a uuid listed twice gets the same object twice. No isFullSynced check.
     */
    @Override
    public List<PerVmSnapshotAttributes> snapshotAttributesForVmInstanceUuids(List<String> instanceUuids)
            throws PersistenceException, SnapshotInventoryNotReadyException {
        List<PerVmSnapshotAttributes> result = new ArrayList<>();
        if (instanceUuids == null || instanceUuids.isEmpty()) {
            return result;
        }
        List<SnapshotAttributesDataPoint> snapshots = new GetSnapshotAttributesDataPoint(database).getSnapshotsByVmInstanceUuidList(instanceUuids);

        // 1. need to convert the normal list into multimap indexed by uuid
        Map<String, PerVmSnapshotAttributes> snapshotsPerVmMap = new HashMap<>();
        for (SnapshotAttributes snapshot : snapshots) {
            PerVmSnapshotAttributes snapshotsPerVm = snapshotsPerVmMap.get(snapshot.getVcenterInstanceUUID());
            if (snapshotsPerVm == null) {
                snapshotsPerVm = new PerVmSnapshotAttributes();
                snapshotsPerVm.setErrorCode(SnapshotErrorCode.NO_ERROR);
                snapshotsPerVmMap.put(snapshot.getVcenterInstanceUUID(), snapshotsPerVm);
            }
            snapshotsPerVm.addToSnapshotAttributes(snapshot);
        }

        // 2.create per-VM info objects
        for (String instanceId : instanceUuids) {
            PerVmSnapshotAttributes snapshotsPerVm = snapshotsPerVmMap.get(instanceId);
            if (snapshotsPerVm == null) {
                // if the encountered VM is not found
                snapshotsPerVm = new PerVmSnapshotAttributes();
                snapshotsPerVm.setErrorCode(SnapshotErrorCode.SNAPSHOT_NOT_FOUND);
            }
            result.add(snapshotsPerVm);
        }

        snapshots = null;
        snapshotsPerVmMap = null;

        return result;
    }

    /**
     * Null counts as not VAAI-only.
     */
    protected boolean isVaai(VmSnapshotInformation vmSnapInfo) {
        if (vmSnapInfo != null) {
            return vmSnapInfo.vaaiSnapshotsOnly;
        }
        return false;
    }

    /**
     * Lists local snapshots straight from the filesystem; each id gets "local" as both uploader
     * filesystem uuid and repository id.
     */
    protected List<SnapshotGlobalIdWrapper> getAllLocalSnapshotIdsFromFileSystem() throws PelvemexThriftException, TException {
        SnapshotFilter allFilter = new SnapshotFilter(SnapshotFilterKind.RETURN_ALL_SNAPSHOTS, "");
        List<SnapshotGlobalId> snapshotIds = snapshotService.listSnapshotGlobalIds(allFilter);
        return SnapshotGlobalIdWrapper.toSnapshotGlobalIdWrappers(snapshotIds, "local",
                "local");
    }

    /**
     * Expects zero or one result from the local sync manager; returns the first, or null.
     */
    @Override
    public SnapshotAttributes getSingleLocalSnapshotAttributesFromFileSystemBySnapshotGlobalIdWrapper(SnapshotGlobalIdWrapper snapshotGlobalIdWrapper)
            throws PelvemexThriftException, TException {
        List<SnapshotAttributes> attrs = localSnapshotSyncManager.getLocalSnapshotAttributesFromFs(Arrays.asList(snapshotGlobalIdWrapper));
        assert attrs == null || attrs.size() <= 1 : "getSingleLocalSnapshotAttributesFromFileSytemBySnapshotGlobalIdWrapper by "
                + snapshotGlobalIdWrapper.toString() + " should either return null or 1 snapshot attributes but returned " + attrs.size()
                + " snapshot attribute objects.";

        if (CollectionUtils.isNotEmpty(attrs)) {
            return attrs.get(0);
        }

        return null;
    }

    /**
     * -1 when no cloud link has this repository id; callers test for it.
     */
    protected long getDestIdFromRepositoryId(String repositoryId) {
        ReplLink replLink = this.getReplManager().findCloudReplLinkByRepositoryId(repositoryId);
        if (replLink != null) {
            return replLink.getReplDestId();
        } else {
            logger.debug("Cannot find a valid ReplLink for repositoryId: " + repositoryId);
        }
        return -1;
    }

    /**
     * Notify the <code>snapshotInventoryUpdateMonitor</code> of threads for
     * updating snapshot inventory.
     */
    public void notifySnapshotInventoryUpdate() {
        // notifyAll requires holding the monitor, hence the synchronized block.
        synchronized (snapshotInventoryUpdateMonitor) {
            try {
                snapshotInventoryUpdateMonitor.notifyAll();
            } catch (Throwable t) {
                logger.error("Error notifying snapshotInventoryUpdateMonitor. Reason: " + Log.backtrace(t));
            }
        }
    }

    /**
     * Method is used to filter out snapshotIds that were already taken care of
     * by events recorded while a full sync was running.
     */
    public void filteringProcessedSnapshotIds(Set<SnapshotGlobalIdWrapper> toInsertSnapshotGlobalIds,
            Set<SnapshotGlobalIdWrapper> toUpdateSnapshotGlobalIds, Set<SnapshotGlobalIdWrapper> toDeleteSnapshotGlobalIds) {
        // Removes ids already covered by events recorded during the full sync, with a rule per
        // set: an insert goes if any event was recorded, an update if a modification or deletion
        // was, a delete only if a deletion was. An id with only a creation event leaves the insert
        // set but stays in the other two. The lock is taken per element, so it is released between
        // checks.
        if (CollectionUtils.isNotEmpty(toInsertSnapshotGlobalIds)) {
            Iterator<SnapshotGlobalIdWrapper> itr = toInsertSnapshotGlobalIds.iterator();
            while (itr.hasNext()) {
                SnapshotGlobalIdWrapper snapshotId = itr.next();
                synchronized (incSyncLock) {
                    if (snapshotEventMap.containsKey(snapshotId)) {
                        itr.remove();
                    }
                }
            }
        }
        if (CollectionUtils.isNotEmpty(toUpdateSnapshotGlobalIds)) {
            Iterator<SnapshotGlobalIdWrapper> itr = toUpdateSnapshotGlobalIds.iterator();
            while (itr.hasNext()) {
                SnapshotGlobalIdWrapper snapshotId = itr.next();
                synchronized (incSyncLock) {
                    Collection<EventNotificationType> events = snapshotEventMap.get(snapshotId);
                    if (events != null
                            && (events.contains(EventNotificationType.SNAPSHOT_ATTRIBUTE_MODIFICATION) || events
                                    .contains(EventNotificationType.SNAPSHOT_DELETION_INITIATED))) {
                        itr.remove();
                    }
                }
            }
        }
        if (CollectionUtils.isNotEmpty(toDeleteSnapshotGlobalIds)) {
            Iterator<SnapshotGlobalIdWrapper> itr = toDeleteSnapshotGlobalIds.iterator();
            while (itr.hasNext()) {
                SnapshotGlobalIdWrapper snapshotId = itr.next();
                synchronized (incSyncLock) {
                    Collection<EventNotificationType> events = snapshotEventMap.get(snapshotId);
                    if (events != null && events.contains(EventNotificationType.SNAPSHOT_DELETION_INITIATED)) {
                        itr.remove();
                    }
                }
            }
        }
    }

    /**
     * Every event read goes through here: incremental passes and the full sync's discard before
     * the first sync.
     */
    private EventNotificationEventsInfo getAllFileSystemEvents() throws TException {
        return snapshotService.getFilesystemEvents(REQUEST_ALL_SNAPSHOTS_EVENTS);
    }

    /**
     * Replaces only this field; the sync managers built in init were given the earlier service.
     */
    public void setSnapshotService(Snapshot.Iface snapshotService) {
        this.snapshotService = snapshotService;
    }

    public void setCloudSnapshotService(CloudRepl.Iface cloudSnapshotService) {
        this.cloudSnapshotService = cloudSnapshotService;
    }

    public LocalSnapshotSyncManager getLocalSnapshotSyncManager() {
        return localSnapshotSyncManager;
    }

    public CloudSnapshotSyncManager getCloudSnapshotSyncManager() {
        return cloudSnapshotSyncManager;
    }

    /**
     * Returns the manager it stored.
     */
    public CloudSnapshotSyncManager setCloudSnapshotSyncManager(CloudSnapshotSyncManager cloudSnapshotSyncManager) {
        return this.cloudSnapshotSyncManager = cloudSnapshotSyncManager;
    }

    /**
     * Starts only when no timer exists; the first run is immediate, then runs repeat with a fixed
     * delay of interval.
     */
    protected void startFullSyncSnapshot(long interval) {
        if (snapshotFullSyncTimer == null) {
            snapshotFullSyncTimer = new Timer("fullSyncSnapshotsFromFileSystem", true);
            snapshotFullSyncTimer.schedule(new SnapshotsFullSyncTimerTask(), new Date(), interval);
        }
    }

    /**
     * Same guard; the first run comes after 100 ms, then runs repeat at a fixed rate.
     */
    protected void startIncrementalSyncSnapshot(long interval) {
        if (snapshotIncrementalSyncTimer == null) {
            snapshotIncrementalSyncTimer = new Timer("incrementalSyncSnapshotsFromFileSystem", true);
            snapshotIncrementalSyncTimer.scheduleAtFixedRate(new SnapshotsIncrementalSyncTimerTask(), 100, interval);
        }
    }

    protected Map<SnapshotCloudBackupInfo, SnapshotRepositoryPartition> getRepoPartitionMap() {
        return cloudSnapshotSyncManager.getRepoPartitionMap();
    }

    @VisibleForTesting
    protected Map<SnapshotCloudBackupInfo, List<CloudSnapshotSyncManager.CloudSnapshotRunner>> getRepoRunnerMap() {
        return cloudSnapshotSyncManager.getRepoRunnerMap();
    }

    /**
     * Both sync passes check this first and stop when the filesystem is not accepting files.
     */
    protected boolean isFsRunning() {
        return Util.isRealstoreAcceptingFiles();
    }

    /**
     * Read only by checkAndSwitchDatabase; without dual databases no switch ever happens.
     */
    public boolean isDualDB() {
        return Platform.get().isDualDb();
    }

    /**
     * Cached state of the performance database, used by checkAndSwitchDatabase to pick the
     * preferred database.
     */
    public boolean isPerfDbResponding() {
        return PerformanceDbMonitorService.getInstance().getCachedPerfDbState();
    }

    /**
     * Event totals; adds and reset are synchronized, while the getters read without the lock.
     */
    public class SnapshotEventCounter {
        private int numOfCreation = 0;
        private int numOfModification = 0;
        private int numOfDeletion = 0;
        private int numOfOthers = 0;

        public int getNumOfOthers() {
            return numOfOthers;
        }

        public int getNumOfCreation() {
            return numOfCreation;
        }

        public int getNumOfModification() {
            return numOfModification;
        }

        public int getNumOfDeletion() {
            return numOfDeletion;
        }

        public synchronized void reset() {
            numOfCreation = 0;
            numOfModification = 0;
            numOfDeletion = 0;
            numOfOthers = 0;
        }

        public synchronized void addCreation(int delta) {
            this.numOfCreation += delta;
        }

        public synchronized void addModification(int delta) {
            this.numOfModification += delta;
        }

        public synchronized void addDeletion(int delta) {
            this.numOfDeletion += delta;
        }

        public synchronized void addOthers(int delta) {
            this.numOfOthers += delta;
        }
    }

    /**
     * Lists a snapshot's virtual disks from its stored attributes and configuration files. For
     * VMware, a VM-consistent snapshot has its vmsd file read, must hold exactly one VMware
     * snapshot, and its disks are parsed from the named vmsn file; other VMware snapshots have
     * their vmx file parsed. For Hyper-V, the disks are the files named as disk files. A missing
     * snapshot, an error code or any other format throws SnapshotException.
     */
    @Override
    public Collection<VirtualDisk> getSnapshotDisks(SnapshotGlobalIdWrapper snapId) throws PelvemexException {
        logger.info("snapId: " + snapId);

        List<SnapshotGlobalIdWrapper> snapshotIds = new ArrayList<>();
        snapshotIds.add(snapId);

        List<SnapshotAttributes> snaps = getSnapshotAttributes(snapshotIds);

        if (CollectionUtils.isEmpty(snaps)) {
            String message = "Failed to find snapshot: " + snapId.toString();
            logger.info(message);
            throw new SnapshotException(message);
        }

        // Assertion only; with more than one result the first is used.
        assert (snaps.size() == 1);

        Collection<VirtualDisk> disks = new ArrayList<>();

        if (SnapshotErrorCode.NO_ERROR != snaps.get(0).getErrorCode()) {
            String message = "Failed to find snapshot, got errorCode: " + snaps.get(0).getErrorCode();
            logger.info(message);
            throw new SnapshotException(message);
        }

        SnapshotAttributes snap = snaps.get(0);
        // Only the VMware and Hyper-V formats go further.
        if ((SnapshotFormat.VMWARE_SNAPSHOT != snap.getSnapshotFormatInfo().getSnapshotFormat())
                && (SnapshotFormat.HYPERV_SNAPSHOT != snap.getSnapshotFormatInfo().getSnapshotFormat())) {
            String message = "Unsupported hypervisor: " + snap.getSnapshotFormatInfo().getSnapshotFormat();
            logger.info(message);
            throw new SnapshotException(message);
        }

        if (SnapshotFormat.VMWARE_SNAPSHOT == snap.getSnapshotFormatInfo().getSnapshotFormat()) {
            boolean isVmConsistentSnapshot = snap.isVmwareSnapshotTaken();
            logger.debug("snapshot is VM-Consistent: " + isVmConsistentSnapshot);

            String configFilePath = null;
            if (isVmConsistentSnapshot) {
                configFilePath = SnapshotInventoryHelper.getVmwareVmsdFile(snap.getFilePaths());
            } else {
                configFilePath = SnapshotInventoryHelper.getVmwareVmxFile(snap.getFilePaths());
            }

            if (configFilePath == null) {
                String message = "Failed to find configuration file.";
                logger.info(message);
                throw new SnapshotException("Failed to find configuration file.");
            }

            logger.debug("Vmware config file: " + configFilePath);

            try {
                // Reads from inside the snapshot, addressed by its global id; a null result or an
                // error code becomes a SnapshotException.
                FileOperationsResult result = ServiceFactory.getFileOperationsService().readFileFromSnapshot(configFilePath,
                        snapId.toSnapshotGlobalId(), 1024 * 1024);
                if (result == null) {
                    throw new SnapshotException("Failed to read configuration file, got errorCode: [result is null]");
                } else if (FileOperationsErrorCode.NO_ERROR != result.getErrorCode()) {
                    logger.debug("FileOperationsResult: " + result.getErrorCode());
                    throw new SnapshotException("Failed to read configuration file, got errorCode: " + result.getErrorCode());
                }

                List<Byte> contents = result.getContents();
                String strContents = new String(SnapshotUtils.toByteArray(contents));
                // A SyncVmException thrown inside this try is caught below and rethrown as a
                // SnapshotException with the same message.
                if (isVmConsistentSnapshot) {
                    VmsdFileParser vmsdParser = new VmsdFileParser(logger);
                    VmsdFileParser.VmsdParseResult vmsdResult = vmsdParser.parse(strContents);
                    if ((vmsdResult == null) || (StringUtils.isBlank(vmsdResult.getVmsnFilename()))) {
                        String message = "Failed to find vmsn file.";
                        throw new SyncVmException(message);
                    }

                    if (vmsdResult.getNumSnapshots() != 1) {
                        throw new SyncVmException(
                                "SyncVM failed: Snapshot is expected to have 1 VMware snapshot, but the actual number is "
                                        + vmsdResult.getNumSnapshots()
                                        + ".");
                    }

                    String vmsnFullPathName = SnapshotInventoryHelper.getVmwareFile(snap.getFilePaths(), vmsdResult.getVmsnFilename());
                    if (StringUtils.isBlank(vmsnFullPathName)) {
                        String message = "Failed to find vmsn file.";
                        throw new SyncVmException(message);
                    }

                    result = ServiceFactory.getFileOperationsService().readFileFromSnapshot(vmsnFullPathName, snapId.toSnapshotGlobalId(), 1024 * 1024);
                    if (result == null) {
                        String message = "Failed to read vmsn file, got errorCode: [result is null]";
                        logger.debug(message);
                        throw new SnapshotException(message);
                    } else if (FileOperationsErrorCode.NO_ERROR != result.getErrorCode()) {
                        String message = "Failed to read vmsn file, got errorCode: " + result.getErrorCode();
                        logger.debug(message);
                        throw new SnapshotException(message);
                    }

                    contents = result.getContents();
                    strContents = new String(SnapshotUtils.toByteArray(contents));

                    VmxFileParser vmxParser = new VmxFileParser(logger);
                    disks = vmxParser.parse(snap.getFilePaths(), strContents);
                    // Assertion only; without -ea a disk count different from the vmsd count does
                    // not fail.
                    assert disks.size() == vmsdResult.getNumDisks() : "disk found from vmsn does not match numDisks from vmsd file.";
                } else {
                    VmxFileParser parser = new VmxFileParser(logger);
                    disks = parser.parse(snap.getFilePaths(), strContents);
                }
            } catch (Exception ex) {
                // Every exception is logged and replaced by a SnapshotException carrying its
                // message, or its toString when the message is null.
                String message = "Operation failed due to : " + (ex.getMessage() != null ? ex.getMessage() : ex.toString());
                logger.info(message);
                logger.error(Log.backtrace(ex));
                throw new SnapshotException(message);
            }
        } else if (snap.getSnapshotFormatInfo().getSnapshotFormat() == SnapshotFormat.HYPERV_SNAPSHOT) {
            // Note the strategy to get the virtual disks for HyperV is different from Vmware.
            // It depends on VM's files list to detect disk files.
            for (String file : snap.getFilePaths()) {
                // Hyper-V disks are found from file names alone, without reading any file, and the
                // plain name fills both fields.
                if (HyperVVirtualMachineFile.isDiskFile(file)) {
                    disks.add(new HyperVXmlFileParser.SnapshotDisk(FilenameUtils.getName(file), FilenameUtils.getName(file)));
                }
            }
        } else {
            String message = "Unsupported hypervisor: " + snap.getSnapshotFormatInfo().getSnapshotFormat();
            logger.info(message);
            throw new SnapshotException(message);
        }

        logger.debug(disks);

        return disks;
    }

    /**
     * VMware only; reads the vmx file even for VM-consistent snapshots and writes the network
     * settings into the caller's vmSetting.
     */
    @Override
    public void getSnapshotConfigData(SnapshotGlobalIdWrapper snapId, SyncVmSavedVmSetting vmSetting) throws PelvemexException {
        logger.info("snapId: " + snapId);

        List<SnapshotGlobalIdWrapper> snapshotIds = new ArrayList<SnapshotGlobalIdWrapper>();
        snapshotIds.add(snapId);

        List<SnapshotAttributes> snaps = getSnapshotAttributes(snapshotIds);

        if (CollectionUtils.isEmpty(snaps)) {
            String message = "Failed to find snapshot: " + snapId.toString();
            logger.info(message);
            throw new SnapshotException(message);
        }

        assert (snaps.size() == 1);

        if (SnapshotErrorCode.NO_ERROR != snaps.get(0).getErrorCode()) {
            String message = "Failed to find snapshot, got errorCode: " + snaps.get(0).getErrorCode();
            logger.info(message);
            throw new SnapshotException(message);
        }

        SnapshotAttributes snap = snaps.get(0);
        if (SnapshotFormat.VMWARE_SNAPSHOT != snap.getSnapshotFormatInfo().getSnapshotFormat()) {
            String message = "Unsupported hypervisor: " + snap.getSnapshotFormatInfo().getSnapshotFormat();
            logger.info(message);
            throw new SnapshotException(message);
        }

        boolean isVmConsistentSnapshot = snap.isVmwareSnapshotTaken();
        logger.debug("snapshot is VM-Consistent: " + isVmConsistentSnapshot);

        String configFilePath = SnapshotInventoryHelper.getVmwareVmxFile(snap.getFilePaths());

        if (configFilePath == null) {
            String message = "Failed to find configuration file.";
            logger.info(message);
            throw new SnapshotException("Failed to find configuration file.");
        }

        logger.debug("VM config file: " + configFilePath);

        try {
            FileOperationsResult result = ServiceFactory.getFileOperationsService().readFileFromSnapshot(configFilePath,
                    snapId.toSnapshotGlobalId(), 1024 * 1024);
            if (result == null) {
                throw new SnapshotException("Failed to read configuration file, got errorCode: [result is null]");
            } else if (FileOperationsErrorCode.NO_ERROR != result.getErrorCode()) {
                logger.debug("FileOperationsResult: " + result.getErrorCode());
                throw new SnapshotException("Failed to read configuration file, got errorCode: " + result.getErrorCode());
            }

            List<Byte> contents = result.getContents();
            String strContents = new String(SnapshotUtils.toByteArray(contents));

            VmxFileParser parser = new VmxFileParser(logger);
            parser.parseNetworkConfig(strContents, vmSetting);
        } catch (Exception ex) {
            String message = "Operation failed due to : " + (ex.getMessage() != null ? ex.getMessage() : ex.toString());
            logger.info(message);
            logger.error(Log.backtrace(ex));
            throw new SnapshotException(message);
        }

        logger.debug(vmSetting);
    }

    /**
     * Clears the singleton so the next getInstance builds and subscribes a new instance; nothing
     * here unsubscribes the old one or stops its timers.
     */
    public static void resetInstance() {
        theInstance = null;
    }

    /**
     * Marks the inventory synced without running a sync, which opens the database queries.
     */
    public void setFullSynced() {
        isFullSynced.set(true);
    }

    /**
     * Converts the snapshot uuid to a global id, loads its attributes and hands them to
     * SnapshotInventoryHelper; any lookup failure becomes a SnapshotException.
     */
    @Override
    public boolean isPartialSnapshot(String snapPelvemexUuid) throws PelvemexException {
        SnapshotGlobalIdWrapper snapshotGlobalId = getSnapshotGlobalIdToSnapshotId(new SnapshotPelvemexUuid(snapPelvemexUuid));
        if (snapshotGlobalId == null) {
            throw new SnapshotException("Failed to convert Pelvemex Snapshot UUID");
        }
        SnapshotAttributes snapshotAttributes = null;
        try {
            snapshotAttributes = getSnapshotAttributes(snapshotGlobalId);
        } catch (Exception ex) {
            throw new SnapshotException(ex.getMessage());
        }

        if (snapshotAttributes == null) {
            throw new SnapshotException("Failed to find snapshot.");
        }

        return SnapshotInventoryHelper.isPartialSnapshot(snapshotAttributes);
    }

    /**
     * For each uuid with no live VM and with stored info, a synthetic SnapshotVm is built before
     * removal, because storedVmInformation reads the index. All given uuids are then removed at
     * once, and deletion events are posted for the VMs built, with an empty map of new VMs.
     */
    protected void removeSnapshotIndexes(Collection<String> vmInstanceUuids) {
        if (CollectionUtils.isNotEmpty(vmInstanceUuids)) {
            // Create a map of deleted snapshot Vms
            Map<String, VirtualMachine> deletedSnapshotVmMap = Maps.newHashMap();
            for (String uuid : vmInstanceUuids) {
                if (getHypervisorMutiplexor().liveVirtualMachineByUuid(uuid) == null) {
                    StoredVmInformation vmInfo = storedVmInformation(uuid);
                    if (vmInfo != null) {
                        VirtualMachine snapshotVm;
                        try {
                            snapshotVm = new SnapshotVm(vmInfo, getHypervisorMutiplexor().getSnapshotVirtualMachineManager(), uuid);
                            assert snapshotVm != null : "snapshot Vm is null";
                            deletedSnapshotVmMap.put(snapshotVm.uuid(), snapshotVm);
                        } catch (IncompleteVmException e) {
                            // Per-uuid throttle key registered for a day, so a VM that keeps
                            // failing is logged at most daily.
                            LogThrottler.register(uuid + "SnapshotSyntheticVm", LogInterval.DAY);
                            LogThrottler.logDebug(logger, uuid + "SnapshotSyntheticVm", "Failed to create Snapshot Synthetic VM for uuid: " + uuid
                                    + " Error is: " + e.toString());
                        }
                    }
                }
            }

            synchronized (indexMutex) {
                // All given uuids are removed, including those that still have a live VM or
                // produced no synthetic VM.
                snapshotIndex.keySet().removeAll(vmInstanceUuids);
            }

            // Fire events for the deleted snapshot VMs
            Map<String, VirtualMachine> newVms = Maps.newHashMap();
            VirtualMachineManagerUtil.postEventsForVmChanges(deletedSnapshotVmMap, newVms, System.currentTimeMillis(), logger);
        }
    }

    public DatabaseOperation.DatabaseId getDatabase() {
        return database;
    }

    /**
     * Moves between the performance and configuration databases only when both exist; the
     * performance database is preferred unless it is not responding. A different preference must
     * last SNAPSHOT_SWITCH_DATABASE_DELAY_IN_MS: the first check records a start time, a later
     * check switches once the delay has passed, and a check that finds the current database
     * preferred again clears the start. With 300,000 ms and an outage first seen at T, the switch
     * happens on the first check at or after T plus 5 minutes.
     */
    protected synchronized boolean checkAndSwitchDatabase() {
        if (isDualDB()) {
            DatabaseOperation.DatabaseId preferredDatabase = DatabaseOperation.DatabaseId.PerformanceDatabase;
            if (!isPerfDbResponding()) {
                preferredDatabase = DatabaseOperation.DatabaseId.ConfigurationDatabase;
            }

            if (database == preferredDatabase) {
                dbSwitchDelayStart = null;
                return false;
            }

            if (dbSwitchDelayStart == null) {
                dbSwitchDelayStart = new Date();
                return false;
            }

            if (System.currentTimeMillis() - dbSwitchDelayStart.getTime() >= SNAPSHOT_SWITCH_DATABASE_DELAY_IN_MS) {
                // Switching clears isFullSynced and queues a full sync, so the new database is
                // rebuilt from the filesystem before queries use it.
                isFullSynced.set(false);
                database = preferredDatabase;
                // assume that a full snapshot synchronization is needed
                runFullSyncSnapshotsFromFileSystemOnceAsync();
                // log message
                switch (preferredDatabase) {
                case ConfigurationDatabase:
                    Log.log(Log.Message.SNAPSHOT_INVENTORY_SWITCH_TO_CONFIGURATION_DB);
                    break;
                case PerformanceDatabase:
                    // make sure the table is clear when performance database is
                    // back
                    try {
                        // Returning to the performance database empties the snapshots table in the
                        // configuration database; a failure there is only logged and the switch
                        // still goes ahead.
                        new ClearDatabaseTable("snapshots", DatabaseOperation.DatabaseId.ConfigurationDatabase).execute();
                        logger.info("[SwitchDB]Snapshots table in configuration database is truncated successfully.");
                    } catch (Throwable e) {
                        logger.error("[SwitchDB]Failed to truncate snapshots table in configuration database:" + Log.backtrace(e));
                    }
                    Log.log(Log.Message.SNAPSHOT_INVENTORY_SWITCH_TO_PERFORMANCE_DB);
                    break;
                default:
                    break;
                }

                dbSwitchDelayStart = null;
                return true;
            }

            return false;
        }
        // do nothing
        return false;
    }

    protected HypervisorMultiplexor getHypervisorMutiplexor() {
        return HypervisorMultiplexor.getInstance();
    }

    /**
     * An empty list for unknown VMs; otherwise the stored set itself.
     */
    @Override
    public Collection<SnapshotGlobalIdWrapper> getSnapshotIdsWithCloneForVm(String instanceUuid) {
        VmSnapshotInformation info = null;
        synchronized (indexMutex) {
            info = snapshotIndex.get(instanceUuid);
        }

        if (info != null) {
            return info.snapshotIdsWithClone;
        }
        return Collections.emptyList();
    }

    /**
     * Returns the ReplManager singleton; overridable.
     */
    public ReplManager getReplManager() {
        return ReplManager.getInstance();
    }

    /**
     * This and the next three adoption and partition methods throw SnapshotAdoptionException while
     * a full sync runs, and otherwise delegate to the cloud sync manager.
     */
    @Override
    public List<SnapshotRepositoryPartition> getSnapshotRepositoryPartitions() throws SnapshotAdoptionException {
        if (this.isFullSyncing.get()) {
            throw new SnapshotAdoptionException("Failed to obtain adoption snapshot partitions.  SnapshotInventory full sync is running.  Please retry later");
        }

        return this.getCloudSnapshotSyncManager().getSnapshotRepositoryPartitions();
    }

    @Override
    public List<SnapshotRepositoryPartition> getAdoptedSnapshotPartitions() throws SnapshotAdoptionException {
        if (this.isFullSyncing.get()) {
            throw new SnapshotAdoptionException("Failed to obtain adoption snapshot partitions.  SnapshotInventory full sync is running.  Please retry later");
        }

        return this.getCloudSnapshotSyncManager().getAdoptedSnapshotPartitions();
    }

    @Override
    public void deleteAdoptedSnapshotPartition(String uploaderFsId, String repositoryId) throws SnapshotAdoptionException {
        if (this.isFullSyncing.get()) {
            throw new SnapshotAdoptionException(
                    "Failed to delete adopted snapshot partition.  SnapshotInventory full sync is running.  Please retry later");
        }

        this.getCloudSnapshotSyncManager().deleteAdoptedSnapshotPartition(uploaderFsId, repositoryId);
    }

    @Override
    public Workflow adoptSnapshotPartition(String uploaderFsId, String repositoryId) throws SnapshotAdoptionException {
        if (this.isFullSyncing.get()) {
            throw new SnapshotAdoptionException("Failed to adopt snapshot partition.  SnapshotInventory full sync is running.  Please try back again later");
        }

        return this.getCloudSnapshotSyncManager().adoptSnapshotPartition(uploaderFsId, repositoryId);
    }

    /**
     * Delegated to the cloud sync manager with no sync-state check, as is getOrphanCloudSnapshots
     * below.
     */
    @Override
    public void deleteOrphanCloudSnapshotsFromDb(Set<String> vmInstanceIds) throws PersistenceException {
        this.cloudSnapshotSyncManager.deleteOrphanCloudSnapshotsFromDb(vmInstanceIds);
    }

    @Override
    public Collection<SnapshotRepositoryPartition> getAdoptedSnapshotPartitionByRepoId(String repositoryId) {
        return this.getCloudSnapshotSyncManager().getAdoptedSnapshotPartitionsByRepoId(repositoryId);
    }

    @Override
    public List<SnapshotAttributes> getOrphanCloudSnapshots() throws PersistenceException {
        return cloudSnapshotSyncManager.getOrphanCloudSnapshots();
    }
}
