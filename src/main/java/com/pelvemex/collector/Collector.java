/*
 * Gathers performance, space, replication, host and service-group statistics on a schedule, stores
 * raw and normalized data points through database transactions, and purges aged or deleted
 * records. A single java.util.Timer carries two tasks: a collector task that wakes a long-lived
 * worker thread through a wait/notify handshake, and a live-update task that diffs consecutive
 * system samples into short-interval current stats. Each full collection sums a live-byte baseline
 * from the VM data points under writtenBytesLock and zeroes the running deltas, which later live
 * updates extend until the next collection. The snapshot inventory is rebuilt either inline or on
 * its own scheduled executor, from the VM list that the last collection published.
 */
package com.pelvemex.collector;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.broker.impl.v310.ComputeResourceBrokerImpl;
import com.pelvemex.db.BatchInsertableDataPoint;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PerfStatsNormalizedHostDataPoint;
import com.pelvemex.db.PerfStatsNormalizedReplDataPoint;
import com.pelvemex.db.PerfStatsNormalizedSvgDataPoint;
import com.pelvemex.db.PerfStatsNormalizedSystemDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVdDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.db.PerfStatsRawReplDataPoint;
import com.pelvemex.db.PerfStatsRawSvgDataPoint;
import com.pelvemex.db.PerfStatsRawSystemDataPoint;
import com.pelvemex.db.PerfStatsRawVmDataPoint;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetPerfStatsSvg;
import com.pelvemex.db.transactions.GetPerfStatsSystem;
import com.pelvemex.db.transactions.GetPerfStatsSystemFromRaw;
import com.pelvemex.db.transactions.PurgePerfStats;
import com.pelvemex.db.transactions.SetPerfStatsNormalized;
import com.pelvemex.db.transactions.SetPerfStatsRaw;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.fs.vm.FilesystemVirtualMachines;
import com.pelvemex.ha.HaManager;
import com.pelvemex.ha.SyncDataWithKVStore;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.client.ServiceUtils;
import com.pelvemex.ipc.generated.Performance;
import com.pelvemex.ipc.generated.Quota;
import com.pelvemex.ipc.generated.QuotaStats;
import com.pelvemex.ipc.generated.ReplBasicStats;
import com.pelvemex.ipc.generated.SyncReplGetStateInfo;
import com.pelvemex.ipc.generated.SystemPerfStats;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.oms.StorageObjectOperationsUtil;
import com.pelvemex.pindb.PinDb;
import com.pelvemex.repl.ReplErrorHandler;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplicationLagManager;
import com.pelvemex.rposnapshot.RPOSnapshotManagerImpl;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.manager.rules.ServiceGroupRules;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.SyncReplStatusDowntimeRecord;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfigState;
import com.pelvemex.svg.model.rules.SubmountBasedRule;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.PelvemexResourceUnits;
import com.pelvemex.util.Util;
import com.pelvemex.vm.ComputeResource;
import com.pelvemex.vm.ComputeResourceStats;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;

import java.util.ArrayList;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;

/**
 * One shared instance, reached through getCollector(), is used from several threads: the timer
 * thread that runs the scheduled tasks, the worker thread named "collector", the snapshot
 * inventory executor thread, and callers of runOnce() or runSnapshotInventoryBuilderNow(). Methods
 * that change the schedule or the worker are synchronized on the instance. The byte counters, the
 * collected VM list and the live service-group maps each have their own lock.
 */
public class Collector {
    /**
     * When true, start() schedules the first collection about 10 ms from now instead of at the
     * computed date, and collectStatistics() sleeps 100 seconds before collecting. It is public
     * and mutable, so it must be set before start() is called.
     */
    public static boolean TESTING_HA_MANAGER = false;
    /**
     * Converts the second-valued configuration entries below into milliseconds. It is also the
     * minimum spacing enforced between two collection runs and the delay before the first live
     * update.
     */
    private static final long ONE_SECOND_MS = 1 * 1000L;

    /**
     * Created once and reused by every handleThresholdBreaches call, so the same handler instance
     * sees the capacity percentages of successive collection runs.
     */
    private ThresholdBreachHandler thresholdBreachHandler = new ThresholdBreachHandler();

    /**
     * Counts consecutive LiveUpdateTimerTask failures. A successful live update resets it to 0,
     * and the count decides which failures get logged.
     */
    private long liveUpdateDeathCount = 0;
    /**
     * Cumulative number of collectorGo() calls dropped because the worker was busy. Nothing here
     * resets it, and it is included in each skip log entry.
     */
    private long collectorGoSkippedCount = 0;

    /**
     * Latest raw SyncRepl sample per service group id, written by liveServiceGroupUpdate. It
     * serves as the start sample of that group's next live interval. Guarded by
     * svgLiveColletionLock.
     */
    private Map<String, PerfStatsRawSvgDataPoint> svgIdToLiveRawSvgDataPointpMap;
    /**
     * Latest live normalized point per service group id, built from the two most recent raw
     * samples. getLiveNormalizedSvgDataPoint reads it under the read lock.
     */
    private Map<String, PerfStatsNormalizedSvgDataPoint> svgIdToLiveNormalizedSvgDataPointpMap;

    /**
     * A read-write lock for reading/writing the above 2 collections
     */
    private ReentrantReadWriteLock svgLiveColletionLock;
    /**
     * Non-null while the periodic snapshot inventory builder is scheduled.
     * buildSnapshotInventory(false) uses the null check so that it schedules the builder once.
     * stopBuildingSnapshotInventory shuts the executor down and clears the field, so a later call
     * can schedule a fresh one. Both methods synchronize on this instance.
     */
    private ScheduledExecutorService executorForSnapShotInventory = null;

    /**
     * Period of the timer tasks for full collection and for purging. It is read once when the
     * class loads; for example, a configured 300 seconds gives 300000 ms.
     */
    public static long CollectionIntervalMilliseconds = Constants.getAsLong("pelvemex.collector.interval.seconds") * ONE_SECOND_MS;

    /**
     * Period of the live-update timer task; also the not-in-sync duration charged for a whole live
     * interval in liveServiceGroupUpdate.
     */
    public static long LiveUpdateIntervalMilliseconds = Constants.getAsLong("pelvemex.collector.live.interval.seconds") * ONE_SECOND_MS;

    /**
     * Initial delay before the scheduled snapshot inventory builder first runs, in milliseconds.
     */
    public static long SnapshotInventoryRebuildDelayMilliseconds = Constants.getAsLong("pelvemex.snapshotinventoryrebuild.delay.seconds") *
            ONE_SECOND_MS;

    /**
     * Delay between the end of one scheduled snapshot inventory build and the start of the next,
     * in milliseconds.
     */
    public static long SnapshotInventoryRebuildIntervalMilliseconds = Constants.getAsLong("pelvemex.snapshotinventoryrebuild.interval.seconds") *
            ONE_SECOND_MS;

    /**
     * a week
     */
    public static long StorageObjectLifespanBeforePurgeMilliseconds = Constants.getAsLong(
            "pelvemex.storage.object.lifespan.before.purge.seconds", 604800) * ONE_SECOND_MS;

    /**
     * 1024^3 = 1073741824 bytes. replaceSystemTotalBytesRemaining uses it only to decide whether
     * to log a mismatch; the replacement of the system value happens either way.
     */
    private static final long MAX_SYSTEM_VM_DIFF_BYTES_THRESHOLD = 1L * 1024L * 1024L * 1024L; // 1GB

    private PelvemexDebugLogger logger;

    /**
     * Lazily created singleton. Timer tasks and the snapshot builder reach the collector through
     * getCollector(), so an instance installed with setTestCollector receives their calls.
     */
    private static Collector COLLECTOR = null;

    /**
     * Last replication-lag alert time per VM uuid. The same map instance is handed to each new
     * ReplicationLagManager, so alert timing state carries over from one collection run to the
     * next.
     */
    private Map<String, Long> uuidTolastReplicationLagAlertTimeMillisMap = new HashMap<String, Long>();

    private Performance.Iface performanceService;

    private FilesystemVirtualMachines.Iface fsVirtualMachines;

    private PelvemexResourceUnits pelvemexResourceUnits;

    private VirtualMachineManager virtualMachineManager;

    private ServiceUtils serviceUtils;

    private SnapshotInventory snapshotInventory_;

    private ReplManager replManager_;
    private ReplErrorHandler replErrorHandler_;
    /**
     * Fills the per-VM and per-virtual-disk normalized data point maps during each collection.
     */
    private VmPerformanceStatsModule vmPerf_;
    private ServiceGroupManager serviceGroupManager;

    /**
     * The first call builds the instance from the production service singletons; later calls
     * return that same object. Synchronizing on the class keeps concurrent first calls from
     * creating two collectors.
     */
    public static synchronized Collector getCollector() {
        if (COLLECTOR == null) {
            COLLECTOR = new Collector(PelvemexDebugLogger.getLogger("collector"), ServiceFactory.getPerformanceService(),
                                      FilesystemVirtualMachines.getInstance(), ServiceUtils.getInstance(),
                                      PelvemexResourceUnits.getPelvemexResourceUnits(), HypervisorMultiplexor.getInstance(),
                                      SnapshotInventoryImpl.getInstance());
        }
        return COLLECTOR;
    }

    /**
     * Replaces the shared instance, which also redirects the timer tasks and the snapshot builder,
     * since they look the collector up through getCollector().
     */
    public static void setTestCollector(Collector c) {
        // Note that this is not synchronized, since it's only for test.
        COLLECTOR = c;
    }

    /**
     * Wires dependencies and creates the locks before any task can use them; no timer, thread or
     * executor is started here. The replication manager, error handler and service group manager
     * come from their own singletons rather than from parameters.
     */
    public Collector(PelvemexDebugLogger l, Performance.Iface ps, FilesystemVirtualMachines.Iface fsvms, ServiceUtils su,
                     PelvemexResourceUnits trus, VirtualMachineManager vmm, SnapshotInventory snapshotInventory) {
        logger = l;
        writtenBytesLock = new Object();
        collectedVmsLock = new Object();
        collectorTimer = null;

        collectorThread = null;
        collectorWakeupRequested = false;
        collectorStopRequested = false;

        performanceService = ps;
        fsVirtualMachines = fsvms;
        pelvemexResourceUnits = trus;
        virtualMachineManager = vmm;
        serviceUtils = su;

        collectorRunning = false;
        collectorReady = false;
        buildingSnapshotInventory = false;

        snapshotInventory_ = snapshotInventory;

        replManager_ = ReplManager.getInstance();
        replErrorHandler_ = ReplErrorHandler.getInstance();
        vmPerf_ = new VmPerformanceStatsModule(performanceService, logger);
        serviceGroupManager = ServiceGroupManagerImpl.getInstance();
        alignmentMap_ = new AutoAlignmentMap();

        // Set to construction time so getLastCollectionTimeFinished() returns a date before the
        // first run completes.
        lastCollectionTimeFinished = new Date();

        svgIdToLiveRawSvgDataPointpMap = new HashMap<String, PerfStatsRawSvgDataPoint>();
        svgIdToLiveNormalizedSvgDataPointpMap = new HashMap<String, PerfStatsNormalizedSvgDataPoint>();
        svgLiveColletionLock = new ReentrantReadWriteLock();
    }

    /**
     * Becomes true after the first live update whose system point normalizes and is stored.
     * Nothing in this class sets it back to false, including reset() and stop().
     */
    public boolean isReady() {
        return collectorReady;
    }

    /**
     * Schedules purging without collection, and does nothing while the collector is running.
     * Cancelling the previous timer also discards any tasks it carried. A later start() replaces
     * this timer in turn, which drops the purge task, since the worker's collection loop runs the
     * purges itself.
     */
    public synchronized void prepare() {
        if (collectorRunning) {
            return;
        }

        // A failure while cancelling is only logged, so a new timer is still created and
        // scheduled.
        try {
            if (collectorTimer != null) {
                collectorTimer.cancel();
            }
        } catch (Exception e) {
            logger.debug("prepare: cancelling already cancelled timer: " + e.getMessage());
        }
        // A cancelled java.util.Timer accepts no further tasks, so a new one is created each time.
        // The second argument makes its thread a daemon, so it does not keep the JVM alive.
        collectorTimer = new Timer("collector", true);
        Date nextRunCollector = Util.getMinutesAfterTheHour(10);
        // Fixed-delay scheduling: the first run happens at the returned date, and each later run
        // follows the previous one by CollectionIntervalMilliseconds.
        collectorTimer.schedule(new PurgeTimerTask(), nextRunCollector, CollectionIntervalMilliseconds);

        logger.info("purging starting at: " + nextRunCollector.toString());
    }

    /**
     * Resets the collector to its starting state for a clean start.
     */
    public void reset() {
        // -1 is a sentinel that tells liveUpdate() to reseed the baseline from the newest stored
        // system point, or from the previous live sample. Clearing lastLiveUpdate makes the next
        // live update record only a baseline sample, and clearing lastCollectionTime turns off the
        // minimum-spacing wait for the next collection.
        liveBytesVm = -1;
        livePhysicalBytesVm = -1;
        deltaBytes = 0;
        deltaPhysicalBytes = 0;
        lastLiveUpdate = null;
        lastLiveUpdateCollectionTime = null;
        lastCollectionTime = null;
        lastCollectionTimeFinished = new Date();

        // Clears the resource-unit state as part of the same clean start; start() calls reset()
        // before scheduling anything.
        pelvemexResourceUnits.reset();
    }

    /**
     * Gets called in collector run
     * @param inline
     */
    public synchronized void buildSnapshotInventory(boolean inline) {
        // inline is true on the runOnce() path, which builds on the caller's thread. The worker
        // passes false on each run, so the first run creates the executor and later runs return at
        // the null check.
        if (inline) {
            buildSnapshotInventoryInline();
        } else {
            if (executorForSnapShotInventory != null) {
                // Already running
                return;
            }
            // A single-thread executor keeps builds from overlapping. scheduleWithFixedDelay
            // measures the interval from the end of one build to the start of the next.
            executorForSnapShotInventory = new ScheduledThreadPoolExecutor(1);
            executorForSnapShotInventory.scheduleWithFixedDelay(new SnapshotInventoryBuilderTask(),
                    SnapshotInventoryRebuildDelayMilliseconds, SnapshotInventoryRebuildIntervalMilliseconds, TimeUnit.MILLISECONDS);
        }

    }

    /**
     * A separate task for building the snapshot inventory, so that it does not block the
     * collector thread.
     */
    class SnapshotInventoryBuilderTask implements Runnable {

        SnapshotInventoryBuilderTask() {
            logger.debug("Created  SnapshotInventoryBuilderTask");
        }

        /**
         * Collects the non-empty uuids of the VMs from the last collection, asks the inventory to
         * update those VMs, then updates parent snapshots from the full wrapped collection. The
         * buildingSnapshotInventory flag is an outer field, so the inline path and the scheduled
         * task share the same guard. Exceptions from the parent-snapshot step are logged and
         * swallowed, which keeps a scheduled task from ending; a ScheduledExecutorService stops
         * rescheduling a task that throws.
         */
        private void buildSnapshotInventoryHelper(Collection<CollectorVirtualMachine> virtualMachines) {
            if (buildingSnapshotInventory) {
                logger.debug("Already running buildSnapshotInventoryHelper. Returning ...");
                return;
            }
            logger.debug("Running buildSnapshotInventoryHelper ...");
            buildingSnapshotInventory = true;
            Thread.currentThread().setName("SnapshotInventoryBuilder");

            if (virtualMachines == null) {
                logger.debug("vm list or all vd list is empty. NOP.");
                return;
            }

            buildSnapshotInventoryTimer.start();
            // VMs whose uuid is null or empty are logged and left out of the id list, but they
            // stay in the collection passed to updateParentSnapshots.
            List<String> vmIds = new ArrayList<String>();
            for (CollectorVirtualMachine vm : virtualMachines) {
                if (vm.vm().uuid() == null || vm.vm().uuid().isEmpty()) {
                    logger.error("buildSnapshotInventory(): vmUuid is null or empty.  VM info: " + vm.toString());
                } else {
                    vmIds.add(vm.vm().uuid());
                }
            }

            // The update of all VMs has to come before updateParentSnapshots, which works from the
            // same VM collection afterwards.
            snapshotInventory_.updateAllVirtualMachines(vmIds, replManager_, true);
            try {
                snapshotInventory_.updateParentSnapshots(virtualMachines);
            } catch (PersistenceException e) {
                Log.log(Log.Message.STATS_REQUESTING_STATS_FS_FAILED, Log.backtrace(e));
            } catch (SnapshotInventoryNotReadyException e) {
                Log.log(Log.Message.STATS_REQUESTING_STATS_THRIFT_FAILED, Log.backtrace(e));
            } catch (Exception e) {
                Log.log(Log.Message.STATS_REQUESTING_STATS_FS_FAILED, Log.backtrace(e));
            }

            buildingSnapshotInventory = false;
            buildSnapshotInventoryTimer.stop();

            logger.debug(buildSnapshotInventoryTimer.toString());
        }

        @Override
        public void run() {
            // Reads the list that the latest collectStatistics stored through
            // setCollectedVirtualMachines. Before any collection this is the initial empty list,
            // so the inventory update receives no ids.
            Collection<CollectorVirtualMachine> virtualMachines = Collector.getCollector().getCollectedVirtualMachines();
            logger.debug("snapshotInventoryBuilderTask: vm count:" + virtualMachines.size());
            buildSnapshotInventoryHelper(virtualMachines);
        }
    };

    /**
     * Does nothing if already running. Otherwise it resets live state, replaces any timer
     * (including one set up by prepare()), and schedules the collector and live-update tasks on
     * one timer. A java.util.Timer runs its tasks one at a time on a single thread, so a slow live
     * update delays the collector wakeup and the other way round.
     */
    public synchronized void start() {

        if (collectorRunning) {
            logger.debug("start(): collector already running");
            return;
        }

        // reset for starting
        reset();

        try {
            if (collectorTimer != null) {
                collectorTimer.cancel();
            }
        } catch (Exception e) {
            Log.log(Log.Message.STATS_CANCELLING_COLLECTOR_TIMER_FAILED, e.getMessage());
        }

        collectorTimer = new Timer("collector", true);
        Date nextRunCollector = Util.getMinutesAfterTheHour(10);

        // In test mode the first collector wakeup fires 10 ms from now instead of at the computed
        // date.
        if (TESTING_HA_MANAGER) {
            // schedule timer to run right now
            nextRunCollector = new Date(new Date().getTime() + 10);
        }
        // The task only wakes or starts the worker thread; the collection itself runs on that
        // worker, so this timer thread is not held for the length of a collection.
        collectorTimer.schedule(new CollectorTimerTask(), nextRunCollector, CollectionIntervalMilliseconds);

        logger.info("collector starting at: " + nextRunCollector.toString());

        // for updating live stats
        Date nextRunLiveUpdate = new Date(new Date().getTime() + ONE_SECOND_MS);
        // Live updates begin one second after start, independent of the collector schedule, so the
        // first ones run before any full collection has set a VM byte baseline.
        collectorTimer.schedule(new LiveUpdateTimerTask(), nextRunLiveUpdate, LiveUpdateIntervalMilliseconds);

        logger.info("live update starting at: " + nextRunLiveUpdate.toString());

        // Set only after both tasks are scheduled. stop() and prepare() test this flag under the
        // same monitor.
        collectorRunning = true;
    }

    /**
     * Cancels both timer tasks and asks the worker to stop without waiting, so a collection
     * already in progress runs to the end. The snapshot inventory executor is left running;
     * stopBuildingSnapshotInventory() handles it separately.
     */
    public synchronized void stop() {

        if (!collectorRunning) {
            logger.debug("stop(): collector already stopped");
            return;
        }

        collectorTimer.cancel();

        logger.debug("stop(): collector canceled");

        // With false, this returns as soon as the stop request is signalled, so stop() does not
        // block while holding this object's monitor.
        shutdown(false);

        collectorRunning = false;
        logger.debug("stop(): collector stopped successfully");
    }

    /**
     * Stops build snapshot inventory thread
     */
    public synchronized void stopBuildingSnapshotInventory() {
        // shutdown() lets a build already in progress finish but schedules no more runs.
        logger.debug("Stopping building snapshot inventory");
        if (executorForSnapShotInventory != null) {
            // Clearing the field lets the next buildSnapshotInventory(false) create a fresh
            // executor.
            executorForSnapShotInventory.shutdown();
            executorForSnapShotInventory = null;
        }

    }

    /**
     * Synchronously runs the collector.
     */
    public synchronized Collection<CollectorVirtualMachine> runOnce() {

        // Stops the timer-driven collector first and leaves it stopped afterwards. The worker
        // object is used only to call collectStatistics on the caller's thread with
        // internalCollectorRun true, so the snapshot inventory is built inline and no purges run.
        // It returns the wrapped VMs, or null if a failure happens before wrapping.
        Date collectionTime = new Date();
        logger.debug("collector run once at " + collectionTime.toString());

        if (collectorRunning) {
            stop();
        }

        // No thread is started from this object; it only gives access to the inner collection
        // methods.
        CollectorWorkerThread collector = new CollectorWorkerThread();

        Collection<CollectorVirtualMachine> vms = collector.collectStatistics(collectionTime, true);

        return vms;
    }

    /**
     * Stops any existing execution of the snapshot inventory builder and invokes it one time on
     * the caller thread.
     */
    public synchronized void runSnapshotInventoryBuilderNow() {
        logger.debug("runSnapshotInventoryBuilderNow: start");

        // After this the executor field is null, so the next worker collection schedules a new
        // periodic builder.
        stopBuildingSnapshotInventory();
        logger.debug("runSnapshotInventoryBuilderNow: Trigger SnapshotInventoryBuilderTask");
        buildSnapshotInventoryInline();
    }

    /**
     * Builds a fresh task and runs it on the caller's thread. It shares the
     * buildingSnapshotInventory guard with the scheduled task, so a build already in progress on
     * the executor makes this call return early.
     */
    private void buildSnapshotInventoryInline() {
        logger.debug("buildSnapshotInventoryInline: start");
        SnapshotInventoryBuilderTask snapshotInventoryBuilderTask = new SnapshotInventoryBuilderTask();
        snapshotInventoryBuilderTask.run();
    }

    /**
     * Three cases. A live, idle worker gets a wakeup request and a notify. A live worker that is
     * still processing gets nothing, and the skip is counted and logged. No thread, or a dead one,
     * gets a new thread, and a fresh thread runs a collection at once without waiting for a
     * wakeup.
     */
    public final synchronized void collectorGo() {
        if (collectorThread != null && collectorThread.isAlive()) {
            // The worker waits on this same object, and notify() throws
            // IllegalMonitorStateException unless the caller holds its monitor. Holding it also
            // makes the check of collectorThreadProcessing and the wakeup a single step from the
            // worker's point of view.
            synchronized (collectorThread) {
                if (!collectorThreadProcessing) {
                    collectorWakeupRequested = true;
                    collectorThread.notify();
                } else {
                    Log.log(Log.Message.STATS_COLLECTION_SKIPPED, ++collectorGoSkippedCount);
                }
            }
        } else {
            // The stop and wakeup flags are cleared before start(), so a stop request left by an
            // earlier shutdown() does not end the new thread after its first cycle.
            collectorThread = new Thread(new CollectorWorkerThread(), "collector");
            collectorStopRequested = false;
            collectorWakeupRequested = false;
            collectorThread.start();
            logger.debug5("collector running");
        }
    }

    /**
     * Sets both flags so the worker's wait loop exits and breaks out of its main loop. A worker
     * that is in the middle of a cycle finishes the collection and purges, then finds the wakeup
     * already requested and ends without waiting. When no live thread exists this does nothing.
     */
    public final synchronized void shutdown(boolean waitForShutdown) {
        if (collectorThread != null && collectorThread.isAlive()) {
            synchronized (collectorThread) {
                collectorStopRequested = true;
                collectorWakeupRequested = true;
                collectorThread.notify();
                // Thread.join() waits on the thread object itself, which releases this monitor, so
                // the worker can still enter its synchronized blocks while the caller waits.
                if (waitForShutdown) {
                    try {
                        collectorThread.join();
                    } catch (InterruptedException e) {
                        Log.log(Log.Message.STATS_WAIT_FOR_SHUTDOWN_INTERRUPTED);
                    }
                }
            }
        }
    }

    /**
     * Catches every exception, because an exception escaping a TimerTask ends the Timer's thread
     * and with it every task scheduled on that timer.
     */
    public class CollectorTimerTask extends TimerTask {

        @Override
        public void run() {
            try {
                logger.debug5("collector wakeup at " + new Date()); // to make sure we know this is running.
                Collector.getCollector().collectorGo();
            } catch (Exception e) {
                Log.log(Log.Message.STATS_COLLECTOR_DIED, Log.backtrace(e));
            }

        }
    }

    /**
     * Failures are caught for the same reason as in the collector task; the death counter
     * throttles their logging.
     */
    public class LiveUpdateTimerTask extends TimerTask {

        @Override
        public void run() {
            try {
                logger.debug5("live update wakeup at " + new Date()); // to make sure we know this is running.
                Collector.getCollector().liveUpdate();
                liveUpdateDeathCount = 0;
            } catch (Exception e) {
                // this happens too frequently, and it makes it hard for other things to get captured
                // we only log it every 24 times
                if (liveUpdateDeathCount % 24 == 0) {
                    Log.log(Log.Message.STATS_LIVE_UPDATE_DIED, liveUpdateDeathCount, Log.backtrace(e));
                }
                // Trace: the first failure logs with count 0, failures 2 through 24 are silent,
                // and the 25th consecutive failure logs with count 24. A success in between resets
                // the count to 0.
                liveUpdateDeathCount++;
            }
        }
    }

    /**
     * Used by prepare(); runs the same purge sequence as a collection cycle but collects nothing.
     */
    public class PurgeTimerTask extends TimerTask {

        @Override
        public void run() {
            try {
                logger.debug5("purge wakeup at " + new Date()); // to make sure we know this is running.
                Collector.getCollector().purgeGo();
            } catch (Exception e) {
                Log.log(Log.Message.STATS_PURGING_DIED, Log.backtrace(e));
            }

        }
    }

    /**
     * Runs all purges without collecting statistics.
     */
    public void purgeGo() {
        // One timestamp is shared by all five purges so they agree on the cutoffs. Four of them
        // catch only PersistenceException, so other exceptions reach PurgeTimerTask, which logs
        // them and skips the remaining purges.
        Date collectionTime = new Date();
        purgeFutureStatistics(collectionTime);
        purgePastStatistics(collectionTime);
        purgeDeletedObjects(collectionTime);
        purgeChangeRateStatistics(collectionTime);
        purgeDeletedStorageObjects(collectionTime);
    }

    /**
     * Collects and stores the data in the database. DO NOT CALL THIS DIRECTLY, USE COLLECTOR_GO
     * INSTEAD
     */
    protected class CollectorWorkerThread extends Thread {

        CollectorWorkerThread() {
        }

        @Override
        public void run() {
            // Each loop iteration is one cycle: purge future stats, collect, then four purges, all
            // using the same collectionTime. A RuntimeException is logged and rethrown, which ends
            // the thread; the next collectorGo() then finds it dead and starts a new one.
            try {
                logger.debug5("running...");
                for (;;) {
                    // Marks the cycle as busy under the shared monitor, so collectorGo() skips
                    // wakeups instead of queuing them.
                    synchronized (collectorThread) {
                        collectorThreadProcessing = true;
                    }

                    // each collection run gets a fresh collection time
                    Date collectionTime = new Date();

                    // purge any future stats
                    purgeFutureStatistics(collectionTime);
                    // The return value is not used on this path; the collected VMs are published
                    // inside collectStatistics through setCollectedVirtualMachines.
                    collectStatistics(collectionTime, false);

                    // purge any old stats
                    purgePastStatistics(collectionTime);

                    // purge deleted objects
                    purgeDeletedObjects(collectionTime);

                    // purge old change rate stuff
                    purgeChangeRateStatistics(collectionTime);

                    // purge old storage objects
                    purgeDeletedStorageObjects(collectionTime);

                    // Clearing the busy flag and waiting happen under one monitor, so a
                    // collectorGo() that sees the worker idle cannot notify between these two
                    // steps and have its wakeup lost.
                    synchronized (collectorThread) {
                        collectorThreadProcessing = false;
                        // The loop guards against spurious wakeups, and interrupts are ignored:
                        // only a set wakeup flag lets the worker continue.
                        while (!collectorWakeupRequested) {
                            try {
                                collectorThread.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                        // The request is consumed here. A stop request is seen only after a
                        // wakeup, which shutdown() always sets together with it, so a stop takes
                        // effect at the end of a cycle.
                        collectorWakeupRequested = false;
                        if (collectorStopRequested) {
                            break;
                        }
                    }
                }
            } catch (RuntimeException e) {
                // Checked exceptions are handled inside the collection and purge methods, so this
                // catch sees unchecked failures that escaped them.
                Log.log(Log.Message.STATS_RUN_COLLECTOR_WORKER_THREAD_FAILED, Log.backtrace(e));
                throw e;
            }
        }

        /**
         * Pushes this run's VM list to the filesystem service, asks it which VMs remain, and
         * deletes those ids. The update must run first because the query reflects it. Any
         * exception propagates to collectStatistics, which abandons the rest of the run.
         */
        private void updateFsVirtualMachines(Collection<CollectorVirtualMachine> virtualMachines) throws
                PelvemexThriftException, TException, PelvemexException {
            PhaseTimer timer = new PhaseTimer(logger, "CollectorTiming-update-fs-vm");
            timer.nextPhase("update fs, size " + virtualMachines.size());
            fsVirtualMachines.updateVirtualMachines(virtualMachines);

            timer.nextPhase("get stale vms");
            // The ids returned here are passed straight to deleteVms.
            List<String> staleVms = fsVirtualMachines.allVmsUpdated();

            timer.nextPhase("update deleteVms");
            fsVirtualMachines.deleteVms(staleVms);

            timer.done();
        }

        /**
         * Collects and stores data.
         * @param collectionTime
         * @param internalCollectorRun
         */
        private Collection<CollectorVirtualMachine> collectStatistics(Date collectionTime, boolean internalCollectorRun) {
            // Returns the wrapped VMs, or null if a failure happens before wrapping. A checked
            // failure in any step is logged by the catch blocks at the end and skips the remaining
            // steps, but timing fields are still updated and COLLECTOR_FINISHED is still
            // published. Other throwables are logged and rethrown, which skips that bookkeeping.
            Collection<CollectorVirtualMachine> wrappedVirtualMachines = null;
            logger.debug("CollectorTiming: collection starts");
            PhaseTimer phaseTimer = new PhaseTimer(logger, "CollectorTiming");
            collectorPerfTimer.start();

            if (TESTING_HA_MANAGER) {
                try {
                    Thread.sleep(100000);
                } catch (Exception e) {
                }
            }

            // Make sure we don't run the collector too frequently.

            if (lastCollectionTime != null) {
                // Enforces at least one second between runs; a negative delta, such as after the
                // clock moves back, skips the wait. Trace: a delta of 300 ms sleeps 300 ms and
                // leaves about 600 ms, which sleeps 600 ms and leaves about 1200 ms, which ends
                // the loop with a fresh collectionTime.
                long msDelta = collectionTime.getTime() - lastCollectionTime.getTime();
                while ((msDelta < ONE_SECOND_MS) && (msDelta >= 0)) {
                    Log.log(Log.Message.STATS_COLLECTOR_RUNS_TOO_FREQUENTLY);
                    try {
                        Thread.sleep(msDelta);
                    } catch (InterruptedException e) {
                    }
                    collectionTime = new Date();
                    msDelta = collectionTime.getTime() - lastCollectionTime.getTime();
                }
                logger.trace("CollectorTiming: lastCollectionTime non null");
            }

            PerfStatsRawSystemDataPoint rdp = null;

            int vxPerfStatsInserted = 0;
            boolean serviceGroupStatsInserted = false;

            SystemPerfStats systemPerfStats = null;
            ReplBasicStats sysReplStats = null;
            ReplBasicStats sysMigrationStats = null;

            Collection<VirtualMachine> virtualMachines = null;
            List<BatchInsertableDataPoint> vmReplStatRawDps = null;

            double averageFlashPerLogicalByte = 0.5;
            Map<String, SyncReplStatusDowntimeRecord> svgIdToDownTimeRecordMap = null;

            try {
                PerfStatsNormalizedSystemDataPoint dp;

                phaseTimer.nextPhase("get vms, svg, and sys stats");
                // Down-time records per service group are fetched up front and later give the
                // not-in-sync duration of each normalized service-group point.
                svgIdToDownTimeRecordMap = serviceGroupManager.getSyncReplStateDowntime();
                averageFlashPerLogicalByte = performanceService.getFlashBytesPerLogicalByte();
                phaseTimer.nextPhase("get all vms");

                // The VM list drives wrapping, file ownership, the pinning db, the filesystem
                // update, replication stats and lag alerts later in this run.
                virtualMachines = virtualMachineManager.allVirtualMachines();

                logger.debug("collectStatistics: vm count:" + virtualMachines.size());

                long totalVmwareSnapshotBytes = 0;
                long totalVmwareSnapshotPhysicalBytes = 0;

                // A cache that is not ready is only logged; the run continues with whatever list
                // was returned.
                if (!virtualMachineManager.ready()) {
                    Log.log(Log.Message.STATS_VM_CACHE_NOT_READY_FOR_COLLECTING_STATS);
                }

                phaseTimer.nextPhase("wrap vms");
                // The wrapped objects are what the steps below update in turn and what the
                // snapshot builder later reads.
                wrappedVirtualMachines = CollectorVirtualMachine.createCollectorObjects(virtualMachines);

                phaseTimer.nextPhase("compute file owners");
                PrimaryFileOwner primaryFileOwner = new PrimaryFileOwner();
                // File ownership is computed on the wrapped VMs before the pinning db and
                // filesystem steps that follow.
                primaryFileOwner.computeFileOwners(wrappedVirtualMachines);

                phaseTimer.nextPhase("update pinning db");
                // The pinning db is refreshed from this run's VMs before the VMs are updated from
                // it in the next step.
                PinDb.instance().refresh(wrappedVirtualMachines, collectionTime);

                phaseTimer.nextPhase("update vms from pinning db");
                // The returned map is later passed to the system resource-unit calculation.
                Map<String, Integer> vmVdUUIDPinnedMap = PinDb.instance().updateVirtualMachinesFromDb(wrappedVirtualMachines);

                phaseTimer.nextPhase("update fs vms");
                // Exceptions from this step end the run through the outer catch blocks.
                updateFsVirtualMachines(wrappedVirtualMachines);

                phaseTimer.nextPhase("update fs highfreq vm filepaths");
                RPOSnapshotManagerImpl.getInstance().updateHighFrequencyVMFilePathsToFS();

                phaseTimer.nextPhase("get vm fs properties");
                fsVirtualMachines.getVmProperties(wrappedVirtualMachines);

                // Published before the snapshot inventory build because the builder reads VMs
                // through getCollectedVirtualMachines(). This way an inline build on the runOnce()
                // path sees this run's list.
                getCollector().setCollectedVirtualMachines(wrappedVirtualMachines);

                phaseTimer.nextPhase("build snapshot inventory");
                // Inline when called from runOnce(); otherwise this only makes sure the periodic
                // builder is scheduled.
                buildSnapshotInventory(internalCollectorRun);

                phaseTimer.nextPhase("update aligment map");
                // Refreshes the map read by getVdiskAutoAligned() from this run's wrapped VMs.
                alignmentMap_.updateMappings(wrappedVirtualMachines);
                phaseTimer.nextPhase("get vm stats");

                Map<String, PerfStatsNormalizedVdDataPoint> vdDataPoints = new HashMap<String, PerfStatsNormalizedVdDataPoint>();
                Map<String, PerfStatsNormalizedVmDataPoint> vmDataPoints = new HashMap<String, PerfStatsNormalizedVmDataPoint>();

                try {
                    // Fills both maps keyed by uuid. A failure is logged and the run continues
                    // with whatever was filled, possibly nothing, so later totals and inserts use
                    // that partial data.
                    vmPerf_.getAllStats(collectionTime, wrappedVirtualMachines, vmDataPoints, vdDataPoints);
                } catch (Exception e) {
                    Log.log(Log.Message.STATS_COLLECTING_STATS_THRIFT_FAILED, Log.backtrace(e));
                }
                // Sets the live-byte baselines under writtenBytesLock and returns the VM snapshot
                // totals that go into the raw system point below.
                totalVmwareSnapshotBytes = setLiveBytes(vmDataPoints);
                totalVmwareSnapshotPhysicalBytes = setLivePhysicalBytes(vmDataPoints);

                logger.trace("CollectorTiming: perfStatsVdFromNormalizedFileData");

                // Dummy entry for orphaned data.
                vmVdUUIDPinnedMap.put("orphaned_data_point", new Integer(0));

                logger.trace("CollectorTiming: vmVdUUIDPinnedMap.put");

                // Groups VM data points by VM subdir so collectSvgStats can flag every VM under a
                // service group's submount. VMs without a data point are left out. Example: VMs a
                // and b under "/s1" and c under "/s2" give {"/s1": [a, b], "/s2": [c]}.
                Map<String, List<PerfStatsNormalizedVmDataPoint>> submountToVmDataPointsMap =
                        new HashMap<String, List<PerfStatsNormalizedVmDataPoint>>();
                for (CollectorVirtualMachine vm : wrappedVirtualMachines) {
                    PerfStatsNormalizedVmDataPoint vmDp = vmDataPoints.get(vm.vm().uuid());
                    if (vmDp != null) {
                        List<PerfStatsNormalizedVmDataPoint> vmDps = submountToVmDataPointsMap.get(vm.vm().getSubdir());
                        if (vmDps == null) {
                            vmDps = new ArrayList<PerfStatsNormalizedVmDataPoint>();
                            submountToVmDataPointsMap.put(vm.vm().getSubdir(), vmDps);
                        }
                        vmDps.add(vmDp);
                    }
                }

                // Host stats are on unless the configuration turns them off; their failures are
                // contained in collectAndInsertHostStats.
                if (Constants.getAsBoolean("pelvemex.collector.get.host.stats", true)) {
                    collectAndInsertHostStats(collectionTime, phaseTimer);
                }

                phaseTimer.nextPhase("collect raw service group perf stats");
                // Also sets sync_repl_is_primary on the VM data points in the map, before those VM
                // points are inserted later in this run.
                List<BatchInsertableDataPoint> dataPointsToPersist = collectSvgStats(collectionTime,
                                                                                     svgIdToDownTimeRecordMap,
                                                                                     submountToVmDataPointsMap);
                // The grouping is not needed after the service-group step.
                submountToVmDataPointsMap.clear();

                phaseTimer.nextPhase("insert service group perf stats");

                // The result decides whether a service-group-changed event is posted after the
                // run.
                serviceGroupStatsInserted = DatabaseTransaction.doBatchInsert(dataPointsToPersist, "svg_perf_stats", false,
                                                                              Log.Message.STATS_INSERT_SVG_DATAPOINT_FAILED);

                phaseTimer.nextPhase("collect repl stats");

                // The returned list mixes raw VM points and raw replication points; the next step
                // splits them apart.
                vmReplStatRawDps = collectReplStats(collectionTime, virtualMachines, internalCollectorRun);

                // Since some of the replication data points coming from VMs also have destination id,
                // we separate and  insert it as a replication level stats.
                List<BatchInsertableDataPoint> outgoingReplStats = Lists.newArrayList(Iterables.filter(vmReplStatRawDps,
                                                                                                      Predicates.instanceOf(PerfStatsRawReplDataPoint.class)));
                // Leaves only raw VM points in vmReplStatRawDps, which
                // replaceSystemTotalBytesRemaining casts to PerfStatsRawVmDataPoint, so this split
                // must happen first. Example: [vm1, repl1, vm2] becomes outgoing [repl1] and
                // remaining [vm1, vm2].
                vmReplStatRawDps.removeAll(outgoingReplStats);

                logger.debug("collectStatistics: replStats count:" + virtualMachines.size());

                phaseTimer.nextPhase("get system perf stats");

                systemPerfStats = performanceService.getSystemPerfStats();
                sysReplStats = replManager_.getSystemReplicationStats();
                sysMigrationStats = replManager_.getSystemMigrationStats();
                // Overwrites the system's logical bytes remaining with the per-VM sum before the
                // raw system point is built from sysReplStats.
                replaceSystemTotalBytesRemaining(vmReplStatRawDps, sysReplStats);

                // Built from the replication stats as modified in place just above.
                rdp = new PerfStatsRawSystemDataPoint(systemPerfStats, collectionTime, sysReplStats, sysMigrationStats);

                rdp.written_vmware_snapshot_bytes = totalVmwareSnapshotBytes;

                rdp.written_vmware_snapshot_physical_bytes = totalVmwareSnapshotPhysicalBytes;

                // Tracked for liveUpdate()
                liveBytesVmwareSnapshot = totalVmwareSnapshotBytes;
                // These volatile fields are read by liveUpdate() on the timer thread without
                // taking writtenBytesLock.
                livePhysicalBytesVmwareSnapshot = totalVmwareSnapshotPhysicalBytes;

                phaseTimer.nextPhase("insert system perf stats");
                // An insert failure here is logged at most once every ten minutes and the run
                // continues. The normalized system point is then stored only if the newest
                // raw-derived point still carries this run's collectionTime, which the check
                // further down tests.
                try {
                    new SetPerfStatsRaw().systemStats(rdp);
                } catch (PersistenceException ex) {
                    LogThrottler.logEveryTenMins(Log.Message.STATS_DB_FAILED, "SetPerfStatsRaw", ex.toString());
                }

                boolean systemPerfStatsNormalized = false;
                // Reads the newest normalized system point derived from raw data. Its sample_ts
                // decides below whether it belongs to this run.
                dp = new GetPerfStatsSystemFromRaw().latest();
                logger.trace("CollectorTiming: GetPerfStatsSystemFromRaw().latest()");

                phaseTimer.nextPhase("insert raw vm stats");
                // Raw VM and raw replication points go to separate tables; insert failures are
                // reported through the passed log messages.
                DatabaseTransaction.doBatchInsert(vmReplStatRawDps, "vm_perf_stats_raw", false,
                                                  Log.Message.STATS_INSERT_VM_DATAPOINT_FAILED);
                DatabaseTransaction.doBatchInsert(outgoingReplStats, "repl_perf_stats_raw", false,
                                                  Log.Message.STATS_INSERT_REPL_DATAPOINT_FAILED);
                vmReplStatRawDps = null;

                // One normalized replication data point per outgoing raw replication data point.
                List<PerfStatsNormalizedReplDataPoint> normalizedReplDatapoints = Lists.newArrayList();
                // One normalized replication point per outgoing raw point. It copies the identity
                // fields and this run's timestamp, and it is normalized in the loop below.
                for (BatchInsertableDataPoint rawDp : outgoingReplStats) {
                    PerfStatsRawReplDataPoint rawReplDp = (PerfStatsRawReplDataPoint) rawDp;
                    PerfStatsNormalizedReplDataPoint newDp = new PerfStatsNormalizedReplDataPoint();
                    newDp.vcenter_uuid = rawReplDp.vmUUID;
                    newDp.pelvemex_uuid = rawReplDp.pelvemexUuid;
                    newDp.replId = rawReplDp.replId;
                    newDp.replDestinationId = rawReplDp.replDestinationId;
                    newDp.sample_ts = collectionTime;
                    normalizedReplDatapoints.add(newDp);
                }
                outgoingReplStats = null;

                // Simulated VMs are not normalized.
                boolean useSim = Constants.getAsBoolean("pelvemex.vmware.vm.sim.enable", Boolean.FALSE.booleanValue());
                // Used only when simulation is enabled.
                String simulatedVmNamePrefix = Constants.get("pelvemex.vmware.vm.sim.name.prefix");

                phaseTimer.nextPhase("normalize vm stats");
                // A VM point is left unnormalized only when simulation is enabled, the VM is found
                // by uuid, and its name starts with the prefix. Points for VMs that cannot be
                // found are normalized. Unnormalized points are still inserted later.
                Iterator<PerfStatsNormalizedVmDataPoint> vmIter = vmDataPoints.values().iterator();
                while (vmIter.hasNext()) {
                    PerfStatsNormalizedVmDataPoint vmData = vmIter.next();
                    boolean doNormalized = true;
                    if (useSim) {
                        VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(vmData.vcenter_uuid);
                        if (vm != null && StringUtils.isNotBlank(vm.name()) && vm.name().startsWith(simulatedVmNamePrefix)) {
                            doNormalized = false;
                        }
                    }
                    if (doNormalized) {
                        vmData.normalize();
                    }
                }

                phaseTimer.nextPhase("normalize repl stats");
                // Same simulation rule as for VM points, applied per replication point by its VM
                // uuid.
                Iterator<PerfStatsNormalizedReplDataPoint> replIter = normalizedReplDatapoints.iterator();
                while (replIter.hasNext()) {
                    PerfStatsNormalizedReplDataPoint replData = replIter.next();
                    boolean doNormalized = true;
                    if (useSim) {
                        VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(replData.vcenter_uuid);
                        if (vm != null && StringUtils.isNotBlank(vm.name()) && vm.name().startsWith(simulatedVmNamePrefix)) {
                            doNormalized = false;
                        }
                    }
                    if (doNormalized) {
                        replData.normalize();
                    }
                }

                // The system point is normalized and stored only when it carries this run's
                // timestamp; && means normalize() is not called for a point from an earlier run.
                if ((dp.sample_ts != null) && (dp.sample_ts.equals(collectionTime)) && dp.normalize()) {
                    phaseTimer.nextPhase("compute tru");
                    try {
                        // Resource-unit failures are logged and the run goes on to store the
                        // system point.
                        pelvemexResourceUnits.calculateSystemTRU(dp, vdDataPoints.values(), vmDataPoints.values(), vmVdUUIDPinnedMap,
                                                               averageFlashPerLogicalByte);
                    } catch (TException e) {
                        Log.log(Log.Message.STATS_COLLECTING_STATS_THRIFT_FAILED, Log.backtrace(e));
                    } catch (Exception e) {
                        Log.log(Log.Message.STATS_COLLECTING_STATS_PLATFORM_FAILED, Log.backtrace(e));
                    }

                    // The map is not used again in this run.
                    vmVdUUIDPinnedMap = null; // Conserve memory.

                    // Baselines set by setLiveBytes earlier in this run; their deltas were zeroed
                    // at the same time.
                    dp.live_bytes_vm = liveBytesVm;
                    dp.live_physical_bytes_vm = livePhysicalBytesVm;

                    // Get some fresh vc averages for the updated store

                    phaseTimer.nextPhase("collect vcenter stats");
                    VirtualMachineManager.SystemStats systemStats = virtualMachineManager.systemPerformance();
                    double latencyAdjustment = 1.0;
                    // Scales vCenter latency by the ratio of this system's average operation size
                    // to vCenter's. Example: 8,192,000 bytes/s over 1000 iops gives 8192 bytes;
                    // against an average I/O size of 4096 the factor is 2.0, so 500 us becomes
                    // 1000 us. The guards keep the factor at 1.0 rather than dividing by zero.
                    if ((dp.total_iops > 0) && (systemStats.averageIoSize > 0)) {
                        double rsAverageOpSize = ((dp.total_bytes_ps * 1.0) / dp.total_iops);
                        latencyAdjustment = rsAverageOpSize / systemStats.averageIoSize;
                    }
                    // The double product is truncated toward zero by the cast to long.
                    dp.vc_average_latency_us = (long) (systemStats.averageLatency * latencyAdjustment);

                    phaseTimer.nextPhase("normalize system stats");
                    try {
                        // The flag is used only in the summary log line.
                        new SetPerfStatsNormalized().systemStats(dp);
                        systemPerfStatsNormalized = true;
                    } catch (PersistenceException ex) {
                        Log.log(Log.Message.STATS_DB_FAILED, "SetPerfStatsNormalized", ex.toString());
                    }
                }

                phaseTimer.nextPhase("insert vm/vdisk stats", true);

                // The count returned covers the virtual-disk points handed to the insert plus all
                // VM points.
                vxPerfStatsInserted = insertPerfStatsVx(vdDataPoints, vmDataPoints, normalizedReplDatapoints);
                // The map exposed by getVmsMadeThinMap() is emptied here after each run's inserts.
                vmsMadeThin.clear();

                // these can be large. Reclaim them now for immediate garbage collection.
                vdDataPoints = null;
                vmDataPoints = null;
                normalizedReplDatapoints = null;

                phaseTimer.nextPhase("check thresholds");

                // Percentages come from the system point read above; the space figure uses the
                // cached usable disk size from ServiceUtils.
                float performanceCapacityPercent = dp.getPerformanceCapacityPercent();
                float spaceCapacityPercent = dp.getSpaceCapacityPercent(serviceUtils.getUsableDiskSizeCached());
                handleThresholdBreaches(performanceCapacityPercent, spaceCapacityPercent);

                // A new manager is built each run, but the alert-time map it receives is the one
                // kept on this collector.
                ReplicationLagManager replicationLagManager = new ReplicationLagManager(snapshotInventory_, replManager_,
                        uuidTolastReplicationLagAlertTimeMillisMap);
                replicationLagManager.handleLagThresholdBreaches(virtualMachines);

                int runtimeMilliseconds = (int) ((new Date()).getTime() - collectionTime.getTime());

                logger.info("collectStatistics -, vx data inserted: " + Integer.toString(vxPerfStatsInserted)
                                    + ", systemPerfStatsNormalized: " + Boolean.toString(systemPerfStatsNormalized) + ", runtime: "
                                    + Long.toString(runtimeMilliseconds) + " ms");

            } catch (PersistenceException e) {
                // Each catch below logs with its own message so the failing layer can be told
                // apart; the first three let the run reach the bookkeeping that follows.
                Log.log(Log.Message.STATS_PERF_STATS_DB_COMMIT_FAILED, Log.backtrace(e));
            } catch (PelvemexThriftException e) {
                Log.log(Log.Message.STATS_REQUESTING_STATS_FS_FAILED, Log.backtrace(e));
            } catch (TException e) {
                Log.log(Log.Message.STATS_REQUESTING_STATS_THRIFT_FAILED, Log.backtrace(e));
            } catch (PelvemexException e) {
                Log.log(Log.Message.STATS_REQUESTING_STATS_THRIFT_FAILED, Log.backtrace(e));
            } catch (Throwable e) {
                // Logged for completeness, then rethrown, so the timing fields and events below
                // are skipped for this run.
                Log.log(Log.Message.STATS_REQUESTING_STATS_THRIFT_FAILED, Log.backtrace(e));
                throw e;
            }
            collectorPerfTimer.stop();
            // Recorded even when a checked failure cut the run short, so the one-second spacing
            // check applies to failed runs as well.
            lastCollectionTime = collectionTime;
            lastCollectionTimeFinished = new Date();
            logger.debug(collectorPerfTimer.toString());
            phaseTimer.done(true);

            // The service-group-changed event is posted only when the service-group batch insert
            // reported success.
            if (serviceGroupStatsInserted) {
                ServiceGroupManagerImpl.postServiceGroupChangedEvent();
            }

            // Announce that the collection run has finished.
            logger.debug5("Posting COLLECTOR_FINISHED");
            // Published on every run that reaches this point, including runs that logged a failure
            // above.
            Event event = new Event(EventType.COLLECTOR_FINISHED, null);
            EventService.getInstance().publish(event);

            logger.debug("CollectorTiming: collection ends");
            return wrappedVirtualMachines;

        } // CollectorWorkerThread.collectStatistics()

        /**
         * Thresholds and alert intervals are read from Constants on each call, so configuration
         * changes take effect on the next run. One timestamp is shared by the performance and
         * space checks.
         */
        private void handleThresholdBreaches(float currentPerformanceCapacityPercent, float currentSpaceCapacityPercent) {
            long currentTimeMillis = System.currentTimeMillis();

            int performanceCapacityThreshold = Constants
                .getAsInt("com.pelvemex.performance.reservesUsedPercentAlertThreshold");
            long performanceThresholdAlertIntervalMs = Constants.getAsLong("pelvemex.performance.threshold.alert.interval.ms");
            thresholdBreachHandler.handlePerformanceThresholdBreaches(currentTimeMillis, currentPerformanceCapacityPercent,
                                                                      performanceCapacityThreshold, performanceThresholdAlertIntervalMs);

            int spaceCapacityCriticalThreshold = Constants.getAsInt("com.pelvemex.space.usedPercentAlertLowThreshold");
            int spaceCapacityCatastrophicThreshold = Constants.getAsInt("com.pelvemex.space.usedPercentAlertHighThreshold");

            long spaceThresholdAlertIntervalMs = Constants.getAsLong("pelvemex.space.threshold.alert.interval.ms");
            long maxLowThresholdAlertsBeforeDowngrade = Constants.getAsLong("pelvemex.space.threshold.max.consecutive.low.threshold.alerts");

            thresholdBreachHandler.handleSpaceThresholdBreaches(currentTimeMillis, currentSpaceCapacityPercent,
                                                                spaceCapacityCriticalThreshold, spaceCapacityCatastrophicThreshold, spaceThresholdAlertIntervalMs,
                                                                maxLowThresholdAlertsBeforeDowngrade);
        }

        /** Calculates and sets the live bytes live count.
         * @return long- the VMware live snapshot bytes.
         */
        private long setLiveBytes(Map<String, PerfStatsNormalizedVmDataPoint> vmStats) {
            // Sums live bytes and VM snapshot bytes over all VM points. Example: points with 10
            // GiB and 5 GiB live bytes give a baseline of 15 GiB. An empty map gives 0 for both
            // sums.
            long liveBytesVmLocal = 0;

            long vmwareSnapshotBytes = 0;

            for (PerfStatsNormalizedVmDataPoint s : vmStats.values()) {
                liveBytesVmLocal += s.live_bytes;

                vmwareSnapshotBytes += s.live_vmware_snapshot_bytes;
            }
            // The new baseline and the zeroed delta are set together under the lock that
            // liveUpdate() holds while extending them, so a live update never combines a new
            // baseline with an old delta.
            synchronized (writtenBytesLock) {
                liveBytesVm = liveBytesVmLocal;
                deltaBytes = 0;
            }

            return vmwareSnapshotBytes;

        } // Collector.CollectorWorkerThread.setLiveBytes()

        /** Calculates and sets the live physical bytes live count.
         * @return long- the VMware live snapshot physical bytes.
         */
        private long setLivePhysicalBytes(Map<String, PerfStatsNormalizedVmDataPoint> vmStats) {
            // Physical counterpart of setLiveBytes, summing live_physical_bytes and the VM
            // snapshot physical bytes.
            long livePhysicalBytesVmLocal = 0;

            long vmwareSnapshotPhysicalBytes = 0;

            for (PerfStatsNormalizedVmDataPoint s : vmStats.values()) {
                livePhysicalBytesVmLocal += s.live_physical_bytes;

                vmwareSnapshotPhysicalBytes += s.live_vmware_snapshot_physical_bytes;
            }
            // Same pairing as in setLiveBytes: baseline and delta change together under
            // writtenBytesLock.
            synchronized (writtenBytesLock) {
                livePhysicalBytesVm = livePhysicalBytesVmLocal;
                deltaPhysicalBytes = 0;
            }

            return vmwareSnapshotPhysicalBytes;

        } // Collector.CollectorWorkerThread.setLivePhysicalBytes()

        /**
         * Inserts virtual-disk, VM and normalized replication points in that order, as three
         * separate batches. Virtual-disk points are deduplicated by "vmUuid/diskUuid", and points
         * belonging to the default virtual disk are dropped.
         */
        private int insertPerfStatsVx(Map<String, PerfStatsNormalizedVdDataPoint> vdDataPoints,
                                      Map<String, PerfStatsNormalizedVmDataPoint> vmDataPoints, List<PerfStatsNormalizedReplDataPoint> replDataPoints) {
            PhaseTimer timer = new PhaseTimer(logger, "CollectorTiming-insert-perf-data");
            timer.nextPhase("setup");
            List<BatchInsertableDataPoint> vdBatchPerfDataPoints = new ArrayList<BatchInsertableDataPoint>();

            Set<String> virtualDisksInserted = new HashSet<String>();
            Iterator<PerfStatsNormalizedVdDataPoint> vdDataPointsIter = vdDataPoints.values().iterator();
            while (vdDataPointsIter.hasNext()) {
                PerfStatsNormalizedVdDataPoint vdData = vdDataPointsIter.next();

                // Check to see if this Virtual disk has been inserted already.
                String key = vdData.vcenter_uuid + "/" + vdData.vdisk_uuid;
                // Duplicates are logged and skipped, so the first point seen for a key is the one
                // inserted. Example: keys vm1/d1, vm1/d1 and vm1/d2 leave two points.
                if (virtualDisksInserted.contains(key)) {
                    logger.info("Virtual disk key already inserted: " + key);
                    // Virtual disk data point for this key has been inserted.
                    continue;
                }

                // Default-disk points are skipped before their key is recorded, so they never
                // enter the dedupe set.
                if (vdData.vcenter_uuid.equals(com.pelvemex.ipc.generated.Constants.DefaultVirtualDisk.vm_id)) {
                    // This virtual disk data is associated with Default_Vdisk.
                    continue;
                }

                virtualDisksInserted.add(key);
                vdBatchPerfDataPoints.add(vdData);
            }

            timer.nextPhase("insert vd perf data");
            // The insert result is not checked, so the returned count reflects points submitted,
            // not rows confirmed.
            DatabaseTransaction.doBatchInsert(vdBatchPerfDataPoints, "vd_perf_stats", false, Log.Message.STATS_INSERT_VD_DATAPOINT_FAILED);

            List<BatchInsertableDataPoint> vms = new ArrayList<BatchInsertableDataPoint>();

            vms.addAll(vmDataPoints.values());

            timer.nextPhase("insert vm perf data");
            DatabaseTransaction.doBatchInsert(vms, "vm_perf_stats", false, Log.Message.STATS_INSERT_VM_DATAPOINT_FAILED);

            // insert normalized data of vm replication
            timer.nextPhase("insert repl normalized perf data");
            List<BatchInsertableDataPoint> replBatchPerfDataPoints = new ArrayList<BatchInsertableDataPoint>();
            replBatchPerfDataPoints.addAll(replDataPoints);
            DatabaseTransaction.doBatchInsert(replBatchPerfDataPoints, "repl_perf_stats", false,
                                              Log.Message.STATS_INSERT_REPL_DATAPOINT_FAILED);

            timer.done();
            // Example: two surviving disk points and five VM points return 7.
            return vdBatchPerfDataPoints.size() + vmDataPoints.size();
        }

        /**
         * Collects the uuids into a set, so duplicate VMs are counted once, then delegates to
         * ReplStatsCollector. internalCollectorRun is passed through unchanged.
         */
        protected List<BatchInsertableDataPoint> collectReplStats(Date collectionTime,
                                                                  Collection<VirtualMachine> virtualMachines, boolean internalCollectorRun) {
            Set<String> vmIds = new HashSet();
            for (VirtualMachine vm : virtualMachines) {
                vmIds.add(vm.uuid());
            }
            ReplStatsCollector replStatsCollector = new ReplStatsCollector(collectionTime, vmIds, replManager_, replErrorHandler_, logger);
            // The returned list may contain both PerfStatsRawVmDataPoint and
            // PerfStatsRawReplDataPoint entries.
            return replStatsCollector.collectNow(internalCollectorRun);
        }

        /**
         * Collect the service group stats from the FS and return the normalized data points to
         * be written into the data base.
         */
        protected List<BatchInsertableDataPoint> collectSvgStats(Date collectionTime,
                                                                 Map<String, SyncReplStatusDowntimeRecord> svgIdToDownTimeRecordMap,
                                                                 Map<String, List<PerfStatsNormalizedVmDataPoint>> submountToVmDataPointsMap) {
            // Builds at most one raw point per service group: SyncRepl state first, then quota
            // stats merged into the same point. Each raw point is then normalized against the
            // group's latest stored normalized point. Side effect: VM points under a SyncRepl
            // group's submount get that group's sync_repl_is_primary value.
            logger.debug("Start collecting service group stats.");
            List<BatchInsertableDataPoint> dataPointsToPersist = new ArrayList<BatchInsertableDataPoint>();
            Map<String, PerfStatsRawSvgDataPoint> svgIdToCollectedRawStatsMap = new HashMap<String, PerfStatsRawSvgDataPoint>();

            // Determine the submount mapped to the service group.
            Map<String, String> serviceGroupIdToSubmountMap = new HashMap<String, String>();
            Collection<GenericServiceGroup> serviceGroups = serviceGroupManager.getSyncReplServiceGroups();
            if (CollectionUtils.isNotEmpty(serviceGroups)) {
                for (ServiceGroup svg : serviceGroups) {
                    // Only groups with a SyncRepl config and a submount-based rule with a
                    // non-blank submount are mapped; the others still get raw points but no VM
                    // flag propagation.
                    if (svg.getSyncReplConfig() != null) {
                        ServiceGroupRules rules = ((GenericServiceGroup) svg).getServiceGroupRules();
                        if (rules instanceof SubmountBasedRule) {
                            String ruleSubmount = ((SubmountBasedRule) rules).getSubmount();
                            if (StringUtils.isNotBlank(ruleSubmount)) {
                                logger.debug("Sevice group ID " + svg.getId()
                                                     + " is mapped to the submount: " + ruleSubmount);
                                serviceGroupIdToSubmountMap.put(svg.getId(), ruleSubmount);
                            } else {
                                logger.debug("No submount is mapped to sevice group ID: " + svg.getId());
                            }
                        }
                    }
                }
            }

            // SyncRepl stats.
            try {
                Map<String, SyncReplGetStateInfo> svgIdToSynReplStateMap = serviceGroupManager.getSyncReplGetStateInfoFromFs();
                if (MapUtils.isNotEmpty(svgIdToSynReplStateMap)) {
                    for (Map.Entry<String, SyncReplGetStateInfo> entry : svgIdToSynReplStateMap.entrySet()) {
                        String svgId = entry.getKey();
                        SyncReplGetStateInfo stateInfo = entry.getValue();
                        // A raw point is created for every group that has FS state, whether or not
                        // it has a submount mapping.
                        PerfStatsRawSvgDataPoint rawSvgDataPoint = new PerfStatsRawSvgDataPoint(collectionTime, svgId);
                        rawSvgDataPoint.populatePropertyValues(stateInfo);
                        svgIdToCollectedRawStatsMap.put(svgId, rawSvgDataPoint);

                        // populate SyncRepl is_primary flag to VMs associated to the service group.
                        String submount = serviceGroupIdToSubmountMap.get(svgId);
                        // Example: group g1 maps to "/s1", and the FS reports g1 as primary, so
                        // every VM point grouped under "/s1" gets the same is_primary value.
                        if (StringUtils.isNotBlank(submount)) {
                            List<PerfStatsNormalizedVmDataPoint> vmDps = submountToVmDataPointsMap.get(submount);
                            if (CollectionUtils.isNotEmpty(vmDps)) {
                                logger.debug("The submount " + submount + " contains "
                                                     + vmDps.size() + " VM stat data points.");
                                for (PerfStatsNormalizedVmDataPoint vmDp : vmDps) {
                                    vmDp.sync_repl_is_primary = rawSvgDataPoint.sync_repl_is_primary;
                                }
                            }
                        }
                    }
                } else {
                    logger.debug("No SyncRepl state is found.");
                }
            } catch (TException e) {
                // Only SyncRepl fetch failures land here; the quota step below still runs.
                Log.log(Log.Message.STATS_REQUESTING_STATS_THRIFT_FAILED, Log.backtrace(e));
            }
            // The SyncRepl submount mapping is not needed past this point.
            serviceGroupIdToSubmountMap.clear();

            // Get the submount to service group map.
            Map<String, String> submountToServiceGroupIdMap = new HashMap<String, String>();
            // The variable is reused for the quota-capable groups.
            serviceGroups = serviceGroupManager.getServiceGroupByCapability(ServiceGroupCapabilityType.QUOTA);
            if (CollectionUtils.isNotEmpty(serviceGroups)) {
                for (GenericServiceGroup svg : serviceGroups) {
                    String submount = svg.getSubmount();
                    if (StringUtils.isNotBlank(submount)) {
                        logger.debug("Sevice group ID " + svg.getId() + " is mapped to the submount: " + submount);
                        // When two quota groups share a submount, the later put wins and that
                        // submount's quota stats go to that group.
                        submountToServiceGroupIdMap.put(submount, svg.getId());
                    } else {
                        logger.debug("No submount is mapped to sevice group ID: " + svg.getId());
                        assert (false):("No submount is mapped to sevice group ID: " + svg.getId());
                    }
                }
            }

            // Quota stats.
            try {
                // Quota stats are fetched only when some quota group has a submount; stats for
                // submounts with no mapped group are ignored.
                if (MapUtils.isNotEmpty(submountToServiceGroupIdMap)) {
                    Map<String, QuotaStats> submountToQuotaStatsMap = serviceGroupManager.getQuotaStatsFromFs();
                    if (MapUtils.isNotEmpty(submountToQuotaStatsMap)) {
                        for (String submount : submountToQuotaStatsMap.keySet()) {
                            String svgId = submountToServiceGroupIdMap.get(submount);
                            if (StringUtils.isNotBlank(svgId)) {
                                PerfStatsRawSvgDataPoint rawSvgDataPoint;
                                // Merges into the SyncRepl point when one exists, so a group with
                                // both capabilities yields one raw point carrying both sets of
                                // values. Otherwise a new point is created.
                                if (svgIdToCollectedRawStatsMap.get(svgId) != null) {
                                    rawSvgDataPoint = svgIdToCollectedRawStatsMap.get(svgId);
                                } else {
                                    rawSvgDataPoint = new PerfStatsRawSvgDataPoint(collectionTime, svgId);
                                }
                                rawSvgDataPoint.populatePropertyValues(submountToQuotaStatsMap.get(submount));
                                svgIdToCollectedRawStatsMap.put(svgId, rawSvgDataPoint);
                            }
                        }
                    }
                }
            } catch (TException | PelvemexThriftException e) {
                Log.log(Log.Message.STATS_REQUESTING_STATS_THRIFT_FAILED, Log.backtrace(e));
            }

            // Generate the normalized data points if both raw data points are available.
            if (MapUtils.isNotEmpty(svgIdToCollectedRawStatsMap)) {
                // No database read happens when there are no raw points.
                try {
                    // The stored normalized points act as the start samples of this interval,
                    // indexed by group id; if two share an id, the later one wins.
                    Collection<PerfStatsNormalizedSvgDataPoint> lastNormalizedDataPoints = new GetPerfStatsSvg().svgLatestPerfStats(null);
                    Map<String, PerfStatsNormalizedSvgDataPoint> svgIdToLastNormalizedStatsMap = new HashMap<String, PerfStatsNormalizedSvgDataPoint>();
                    if (CollectionUtils.isNotEmpty(lastNormalizedDataPoints)) {
                        for (PerfStatsNormalizedSvgDataPoint lastNormalizedDataPoint : lastNormalizedDataPoints) {
                            svgIdToLastNormalizedStatsMap.put(
                                    lastNormalizedDataPoint.svg_uuid, lastNormalizedDataPoint);
                        }
                    }

                    for (PerfStatsRawSvgDataPoint collectedRawDataPoint : svgIdToCollectedRawStatsMap.values()) {
                        // Null for a group with no stored normalized point; the new point is still
                        // created and persisted whatever normalize() returns.
                        PerfStatsRawSvgDataPoint startDataPoint = svgIdToLastNormalizedStatsMap.get(
                                collectedRawDataPoint.svg_uuid);
                        long notInSyncMs = 0;
                        // Down time from the record fetched at the start of the run; groups with
                        // no record get 0.
                        SyncReplStatusDowntimeRecord downTimeRecord = svgIdToDownTimeRecordMap.get(collectedRawDataPoint.svg_uuid);
                        if (downTimeRecord != null) {
                            notInSyncMs = downTimeRecord.getDownTimeMs();
                        }
                        PerfStatsNormalizedSvgDataPoint newNormalizedDataPoint = createAndPopulateNormalizedSvgDataPoint(
                                collectionTime,
                                collectedRawDataPoint.svg_uuid,
                                notInSyncMs,
                                startDataPoint,
                                collectedRawDataPoint);
                        // A database read failure logs once per ten minutes and returns whatever
                        // points were added before it.
                        dataPointsToPersist.add(newNormalizedDataPoint);
                    }
                } catch (PersistenceException ex) {
                    LogThrottler.logEveryTenMins(Log.Message.STATS_DB_FAILED, "GetPerfStatsSvg", ex.toString());
                }
            }
            return dataPointsToPersist;
        }

        @VisibleForTesting
        public Quota.Iface getQuotaService() {
            return ServiceFactory.getQuotaService();
        }

        /**
         * Builds one normalized host point per compute host, inserts the batch, then notifies the
         * broker's update monitor. A single host's failure is logged and that host is skipped, and
         * the outer catch keeps host problems from ending the collection run.
         */
        protected void collectAndInsertHostStats(Date collectionTime, PhaseTimer phaseTimer) {
            List<BatchInsertableDataPoint> dataPointsToPersist = new ArrayList<BatchInsertableDataPoint>();

            try {
                phaseTimer.nextPhase("collect host perf stats");
                // An empty or null host list still leads to the (empty) batch insert and the
                // notify below.
                Collection<ComputeResource> computeNodes = HypervisorMultiplexor.getInstance().getComputeHosts();
                if (CollectionUtils.isNotEmpty(computeNodes)) {
                    for (ComputeResource computeNode : computeNodes) {
                        try {
                            ComputeResourceStats stats = computeNode.performanceStats();
                            PerfStatsNormalizedHostDataPoint dataPoint = new PerfStatsNormalizedHostDataPoint(collectionTime,
                                                                                                              computeNode.getId(),
                                                                                                              stats.getCpuUsageMhz(),
                                                                                                              stats.getCpuUsagePercent(),
                                                                                                              stats.getMemoryUsageMB(),
                                                                                                              stats.getMemoryUsagePercent());
                            dataPointsToPersist.add(dataPoint);
                        } catch (Exception e) {
                            // The host is skipped and the loop continues with the next host.
                            logger.error("Exception while collecting perf stats for compute resource with id = "
                                                 + computeNode.getId(), e);
                        }

                    }
                }
                phaseTimer.nextPhase("insert host perf stats");

                // Points are inserted before waking waiters, so anything woken finds this run's
                // rows already written.
                DatabaseTransaction.doBatchInsert(dataPointsToPersist, "host_perf_stats", false, Log.Message.STATS_INSERT_HOST_DATAPOINT_FAILED);
                // This will wake up polling thread
                Object updateMonitor = ComputeResourceBrokerImpl.getUpdateMonitor();
                // notifyAll() requires holding the monitor of the object it is called on.
                synchronized (updateMonitor) {
                    try {
                        updateMonitor.notifyAll();
                    } catch (Exception t) {
                        logger.error("Error notifying updateMonitor of compute resource broker", t);
                    }
                }
            } catch (Exception e) {
                // Logged and swallowed so collectStatistics continues with service-group stats.
                logger.error("Exception while collecting or inserting compute resource perf stats", e);
            }

        }

        /**
         * Every element must be a PerfStatsRawVmDataPoint, otherwise the cast throws; this is why
         * collectStatistics removes replication points first. sysDp is changed in place.
         */
        protected void replaceSystemTotalBytesRemaining(List<BatchInsertableDataPoint> dps, ReplBasicStats sysDp) {
            long total = 0;
            // An empty list gives a total of 0, which then replaces the system value.
            for (BatchInsertableDataPoint dp : dps) {
                total += ((PerfStatsRawVmDataPoint) dp).srcReplTotalBytesRemaining;
            }
            // guard against a sudden big difference between system and aggregated VM values.
            if (Math.abs(total - sysDp.logicalBytesRemaining) > MAX_SYSTEM_VM_DIFF_BYTES_THRESHOLD) {
                // Example: VM values of 2 GiB and 3 GiB sum to 5 GiB against a system value of 7
                // GiB; the 2 GiB gap exceeds 1 GiB and is logged.
                StringBuilder buf = new StringBuilder();
                buf.append("system=");
                buf.append(sysDp.logicalBytesRemaining);
                buf.append(", aggregated=");
                buf.append(total);
                buf.append(", threshold=");
                buf.append(MAX_SYSTEM_VM_DIFF_BYTES_THRESHOLD);
                Log.log(Log.Message.STATS_REPL_BYTES_REMAINING_SYSTEM_VM_CROSSED_THRESHOLD, buf.toString());
            }
            // The aggregated VM sum replaces the system value whether or not the mismatch was
            // logged.
            sysDp.logicalBytesRemaining = total;
        }
    }

    /**
     * Like the three purges after it, this builds a PurgePerfStats for the given time and catches
     * only PersistenceException; other exceptions reach the caller.
     */
    protected void purgeFutureStatistics(Date collectionTime) {
        try {
            // The worker loop runs this before collecting, with the same collectionTime as the new
            // data.
            PurgePerfStats ipt = new PurgePerfStats(collectionTime);
            ipt.purgeFutureStats();
        } catch (PersistenceException e) {
            Log.log(Log.Message.STATS_PURGING_FUTURE_PERF_STATS_FAILED, Log.backtrace(e));
        }
    }

    /**
     * Purges statistics data points that are past their history retention period
     * @param collectionTime
     */
    protected void purgePastStatistics(Date collectionTime) {
        try {
            PurgePerfStats ipt = new PurgePerfStats(collectionTime);
            ipt.purgePastStats();
        } catch (PersistenceException e) {
            Log.log(Log.Message.STATS_PURGING_PAST_PERF_STATS_FAILED, Log.backtrace(e));
        }
    }

    /**
     * Purges objects that have been deleted and past the end-date.
     * @param collectionTime
     */
    protected void purgeDeletedObjects(Date collectionTime) {
        try {
            PurgePerfStats ipt = new PurgePerfStats(collectionTime);
            ipt.purgeDeletedObjects();
        } catch (PersistenceException e) {
            Log.log(Log.Message.FAILED_TO_PURGE_DELETED_OBJECTS, Log.backtrace(e));
        }
    }

    /**
     * Purges change rate statistics.
     * @param collectionTime
     */
    protected void purgeChangeRateStatistics(Date collectionTime) {
        try {
            PurgePerfStats ipt = new PurgePerfStats(collectionTime);
            ipt.purgeVMChangeRateState();
        } catch (PersistenceException e) {
            Log.log(Log.Message.STATS_PURGING_VM_CHANGE_RATE_STATS_FAILED, Log.backtrace(e));
        }
    }

    /**
     * Purges deleted storage object records.
     *
     * @param collectionTime
     */
    protected void purgeDeletedStorageObjects(Date collectionTime) {
        try {
            // Cutoff for purgeable storage objects. With the default lifespan of 604800 s, it is
            // collectionTime minus 604,800,000 ms.
            long beforeModifiedTime = collectionTime.getTime() - StorageObjectLifespanBeforePurgeMilliseconds;
            // KV store is primary
            if (HaManager.isPrimary()) {
                // Has synced from DB to KV store completely.
                if (SyncDataWithKVStore.getInstance().isSyncComplete()) {
                    // On the primary, purging waits until the database-to-KV-store sync has
                    // completed; until then each cycle is skipped and logged.
                    List<String> deletedObjectIds = StorageObjectOperationsUtil.getInstance()
                            .lookupPurgeableStorageObjectIdsBeforeModifiedTime(beforeModifiedTime);
                    if (CollectionUtils.isEmpty(deletedObjectIds)) {
                        return;
                    }

                    // Ids the FS does not report as purged are not deleted from the database, so
                    // they can be tried again on a later cycle.
                    List<String> purgedObjectIds = StorageObjectOperationsUtil.getInstance().purgeStorageObjectsInFS(deletedObjectIds);
                    if (CollectionUtils.isEmpty(purgedObjectIds)) {
                        logger.error("No intended storage object records are purged from the key value store in FS.");
                        return;
                    }

                    // Only ids confirmed by the FS step are deleted permanently.
                    StorageObjectOperationsUtil.getInstance().deleteStorageObjectsPermanently(purgedObjectIds);
                    logger.debug("Purged " + purgedObjectIds.size() + " rows from the storage objects tables.");
                } else {
                    logger.debug("KV store syncing is in progress. Skip purging storage object for this collection cycle: " + collectionTime);
                }
            } else {
                // For Secondary, purge the storage objects records in the DB only.
                StorageObjectOperationsUtil.getInstance().purgeStorageObjectsBeforeModifiedTime(beforeModifiedTime);
            }
        } catch (Exception e) {
            // All failures are caught; the throttled message is logged at most daily while the
            // debug log gets every failure.
            logger.error("Failed to purge deleted storage object records.", e);
            LogThrottler.logDaily(Log.Message.PURGE_DELETED_STORAGE_OBJECTS_FAILED, Log.backtrace(e));
        }
    }

    /**
     * Synchronously rebuilds the snapshot information of the given virtual machines.
     * @param vmIds
     */
    public void rebuildSnapshotInfo(Set<String> vmIds) {
        // Filters out null and empty ids, asks the inventory for a simple update of the rest, then
        // announces the refresh.
        logger.info("Starting Collector.rebuildSnapshotInfo...");
        ArrayList<String> targetIdList = new ArrayList<String>();
        // A null id set throws here; null or empty entries are logged and skipped.
        for (String vmId : vmIds) {
            if (vmId != null && !vmId.isEmpty()) {
                targetIdList.add(vmId);
            } else {
                logger.error("rebuildSnapshotInfo(): The input vmIds list has a null or empty value entry.");
            }
        }
        snapshotInventory_.simpleUpdateAllVirtualMachines(targetIdList, replManager_);

        // The test is on the input set, so input that held only null or empty ids still posts the
        // event with nothing updated.
        if (!vmIds.isEmpty()) {
            logger.debug("Posting SNAPSHOT_INVENTORY_REFRESHED");
            Event event = new Event(EventType.SNAPSHOT_INVENTORY_REFRESHED, null);
            EventService.getInstance().publish(event);
        }

        logger.info("Build Collector.rebuildSnapshotInfo completed.");
    }

    public Date getLastCollectionTimeFinished() {
        return lastCollectionTimeFinished;
    }

    public Date getLastLiveUpdateCollectionTime() {
        return lastLiveUpdateCollectionTime;
    }

    /**
     * Returns a read-only view of the collection stored by the last run, not a copy. A later run
     * swaps in a new collection, and views already handed out keep showing the old one.
     */
    public Collection<CollectorVirtualMachine> getCollectedVirtualMachines() {
        synchronized (collectedVmsLock) {
            // The lock makes the read of the reference consistent with the swap in
            // setCollectedVirtualMachines.
            return Collections.unmodifiableCollection(collectedVirutalMachines);
        }
    }

    /**
     * Replaces the reference wholesale; the collection passed in is not copied.
     */
    private void setCollectedVirtualMachines(Collection<CollectorVirtualMachine> vms) {
        synchronized (collectedVmsLock) {
            collectedVirutalMachines = vms;
        }
    }

    /**
     * Returns the live concurrent map itself, so callers can add entries; collectStatistics
     * empties it after each run's inserts.
     */
    public Map<String, DefaultVmSpaceAttributes> getVmsMadeThinMap() {
        return vmsMadeThin;
    }

    /**
     * Builds a normalized service-group point from a start and an end raw sample. Property values
     * come from the end sample.
     */
    private PerfStatsNormalizedSvgDataPoint createAndPopulateNormalizedSvgDataPoint(Date collectionTime, String svgId,
            long notInSyncMilliseconds, PerfStatsRawSvgDataPoint startRawData, PerfStatsRawSvgDataPoint endRawData) {
        PerfStatsNormalizedSvgDataPoint newNormalizedDataPoint = new PerfStatsNormalizedSvgDataPoint();
        newNormalizedDataPoint.sample_ts = collectionTime;
        newNormalizedDataPoint.svg_uuid = svgId;
        newNormalizedDataPoint.populatePropertyValues(endRawData);
        newNormalizedDataPoint.startRawData = startRawData;
        newNormalizedDataPoint.endRawData = endRawData;
        // A failed normalization is only logged; the point is still returned and persisted by the
        // callers.
        if (!newNormalizedDataPoint.normalize()) {
            logger.debug("Unable to normalize stats data.");
        }
        // Assigned after normalize(), so the caller's duration is the value kept.
        newNormalizedDataPoint.sync_repl_not_in_sync_duration_ms = notInSyncMilliseconds;
        return newNormalizedDataPoint;
    }

    /**
     * Contains the default space attributes for a VM.
     * Used as a temporary cache to reduce re-computing live space for multi-vdisk VMs.
     */
    public static class DefaultVmSpaceAttributes {

        public long numThickFiles;
        public long live_mapped_bytes;
        public long live_bytes;
        public long live_physical_bytes;
        public long snapshot_only_written_bytes;
        public long snapshot_only_written_physical_bytes;
        public long logical_unique_space_used;
        public long compressed_space_used_live;
        public long compressed_space_used_snapshot_only;

        /**
         * Produces a one-line label=value dump of all nine fields, each entry preceded by three
         * spaces.
         */
        public String dumpString() {
            StringBuilder spaceAttrs = new StringBuilder("VM_Space_Attrs from collector cache: ");
            spaceAttrs.append("   numThickFiles = ").append(numThickFiles);
            spaceAttrs.append("   live_mapped_bytes = ").append(live_mapped_bytes);
            spaceAttrs.append("   live_bytes = ").append(live_bytes);
            spaceAttrs.append("   live_physical_bytes = ").append(live_physical_bytes);

            spaceAttrs.append("   snapshot_only_written_bytes = ").append(snapshot_only_written_bytes);
            spaceAttrs.append("   snapshot_only_written_physical_bytes = ").append(snapshot_only_written_physical_bytes);

            spaceAttrs.append("   logical_unique_space_used = ").append(logical_unique_space_used);
            spaceAttrs.append("   compressed_space_used_live = ").append(compressed_space_used_live);
            spaceAttrs.append("   compressed_space_used_snapshot_only = ").append(compressed_space_used_snapshot_only);
            return spaceAttrs.toString();
        }
    }

    /*
     * REAL-TIME STATS UPDATES
     */

    /** The last live update */
    private SystemPerfStats lastLiveUpdate;

    /**
     * Replication and migration stats of the previous live sample, used as start data of the next
     * interval; null if that fetch failed.
     */
    private ReplBasicStats lastLiveSysReplStats;
    private ReplBasicStats lastLiveSysMigrationStats;

    /** The last live update collection time. */
    private Date lastLiveUpdateCollectionTime;

    /**
     * The last time collection was run.
     */
    private Date lastCollectionTime;

    /** Set to the last collection time after collection has completed */
    private Date lastCollectionTimeFinished;

    /**
     * Live built up byte count. Accessed inside synchronized (writtenBytesLock)
     */
    private long liveBytesVm;

    /**
     * Physical counterpart of liveBytesVm, with the same -1 sentinel and the same lock.
     */
    private long livePhysicalBytesVm;

    /**
     * Tracks changes from parameters for live stats NOTE: delta bytes tracks the difference between
     * profiled written bytes for the system and the bytes of the VMs in our object cache. Since we
     * can only report on VMs we know of, this maintains consistency of reported stats as things
     * change NOTE: Accessed inside syncronized (writtenBytesLock)
     */
    private long deltaBytes;

    /**
     * Physical counterpart of deltaBytes, accumulated by liveUpdate() and zeroed by
     * setLivePhysicalBytes().
     */
    private long deltaPhysicalBytes;

    /**
     * Written by the worker at each collection and by liveUpdate() when reseeding, read by
     * liveUpdate(); volatile makes writes from either thread visible to the other.
     */
    private volatile long liveBytesVmwareSnapshot;

    private volatile long livePhysicalBytesVmwareSnapshot;

    /**
     * Guards liveBytesVm, livePhysicalBytesVm and both deltas, so baselines and deltas change
     * together.
     */
    private Object writtenBytesLock;

    /**
     * Guards the collectedVirutalMachines reference between the worker and readers on other
     * threads.
     */
    private Object collectedVmsLock;

    /**
     * PerformanceTimer for the collector
     */
    private PerformanceTimer collectorPerfTimer = new PerformanceTimer("collector");

    /**
     * PerformanceTimer for the snapshot inventory builder
     */
    private PerformanceTimer buildSnapshotInventoryTimer = new PerformanceTimer("Collector-buildSnapshotInventory");

    /**
     * Timer for collector/live updater
     */
    private Timer collectorTimer;

    /**
     * True once live stats have been collected and processed.
     */
    private boolean collectorReady;

    /**
     * True between start() and stop(); read and written only in methods synchronized on this
     * instance.
     */
    private boolean collectorRunning;
    /**
     * Set while a snapshot inventory build is in progress, shared by inline builds and the
     * scheduled builder as an overlap guard.
     */
    private boolean buildingSnapshotInventory;

    /**
     * The collector thread.
     */
    private Thread collectorThread;

    /** Collector object status */
    // @formatter:off
    private volatile boolean collectorWakeupRequested,
                             collectorStopRequested,
                             collectorThreadProcessing;
                             // @formatter:on
    // VMs from the last collection
    private Collection<CollectorVirtualMachine> collectedVirutalMachines = new ArrayList<CollectorVirtualMachine>();

    // Contains vm uuid->vm space attributes
    private Map<String, DefaultVmSpaceAttributes> vmsMadeThin = new ConcurrentHashMap<String, DefaultVmSpaceAttributes>();

    /**
     * Refreshed from each run's wrapped VMs; getVdiskAutoAligned reads it.
     */
    private AutoAlignmentMap alignmentMap_;

    /**
     * Answers from the mapping built in the most recent collection run.
     */
    public Boolean getVdiskAutoAligned(String vmId, String diskId) {
        return alignmentMap_.autoAligned(vmId, diskId);
    }

    /**
     * Start live collecion for SyncRepl.
     *
     * @param collectionTime The reference point in time for the collection.
     */
    private void liveServiceGroupUpdate(Date collectionTime) {
        // For each service group the FS reports, the new raw sample replaces the stored one. When
        // a stored sample existed, a normalized point over the interval is built, stored and
        // queued. A group seen for the first time only records a baseline. Groups missing from the
        // FS are dropped from both maps. Database writes happen after the lock is released, so
        // readers are not blocked by them.
        List<PerfStatsNormalizedSvgDataPoint> svgNormalizedDataPoints = new ArrayList<PerfStatsNormalizedSvgDataPoint>();
        // The write lock covers the map updates and the cleanup, so a reader sees either the old
        // or the new state of both maps.
        svgLiveColletionLock.writeLock().lock();
        try {
            if (collectionTime == null) {
                collectionTime = new Date();
            }

            // A failure here skips the whole update, cleanup included, leaving both maps
            // unchanged.
            Map<String, SyncReplGetStateInfo> currentSvgIdToSynReplStateMap = serviceGroupManager.getSyncReplGetStateInfoFromFs();
            Set<String> currentSvgIds = new HashSet<String>();
            if (MapUtils.isNotEmpty(currentSvgIdToSynReplStateMap)) {
                for (Map.Entry<String, SyncReplGetStateInfo> entry : currentSvgIdToSynReplStateMap.entrySet()) {
                    String svgId = entry.getKey();
                    currentSvgIds.add(svgId);
                    SyncReplGetStateInfo stateInfo = entry.getValue();
                    PerfStatsRawSvgDataPoint currentRawSvgDataPoint = new PerfStatsRawSvgDataPoint(collectionTime, svgId);
                    currentRawSvgDataPoint.populatePropertyValues(stateInfo);

                    // The previous sample is taken before the put below replaces it.
                    PerfStatsRawSvgDataPoint liveRawSvgDataPoint = svgIdToLiveRawSvgDataPointpMap.get(svgId);

                    // Replace the current raw data point as the live
                    // raw data point
                    svgIdToLiveRawSvgDataPointpMap.put(svgId, currentRawSvgDataPoint);

                    // A normalized point needs two samples, so the first live update after a group
                    // appears yields none.
                    if (liveRawSvgDataPoint != null) {
                        SyncReplConfigState syncReplConfigState = serviceGroupManager.getSyncReplConfigState(svgId);
                        long notInSyncDurationMs = 0;
                        // In states other than in sync and paused, the whole
                        // live update interval counts as not in sync.
                        if (syncReplConfigState != null) {
                            String state = syncReplConfigState.getState();
                            // A null config state charges nothing. Example: with a 5000 ms live
                            // interval, a group in any state other than in-sync or paused is
                            // charged 5000 ms.
                            if (!(SyncReplConfigState.IN_SYNC.equalsIgnoreCase(state)) &&
                                    !(SyncReplConfigState.PAUSED.equalsIgnoreCase(state))) {
                                notInSyncDurationMs = LiveUpdateIntervalMilliseconds;
                            }
                        }
                        // Generate the normalized data points if both raw
                        // data points are available.
                        PerfStatsNormalizedSvgDataPoint svgNormalizedDataPoint = createAndPopulateNormalizedSvgDataPoint(
                                collectionTime,
                                svgId,
                                notInSyncDurationMs,
                                liveRawSvgDataPoint,
                                currentRawSvgDataPoint);

                        svgIdToLiveNormalizedSvgDataPointpMap.put(svgId, svgNormalizedDataPoint);
                        svgNormalizedDataPoints.add(svgNormalizedDataPoint);
                    }
                }
            }

            // Remove the service group IDs that do not exist any more.
            Set<String> oldSvgIds = new HashSet<String>(svgIdToLiveRawSvgDataPointpMap.keySet());
            // Keeps both maps limited to groups present in this update.
            oldSvgIds.removeAll(currentSvgIds);
            for (String oldSvgId : oldSvgIds) {
                svgIdToLiveRawSvgDataPointpMap.remove(oldSvgId);
                svgIdToLiveNormalizedSvgDataPointpMap.remove(oldSvgId);
            }
        } catch (TException e) {
            Log.log(Log.Message.STATS_COLLECTING_STATS_THRIFT_FAILED, Log.backtrace(e));
        } finally {
            svgLiveColletionLock.writeLock().unlock();
        }
        // Persisting outside the lock; each failure is logged at most every ten minutes and the
        // next point is still tried.
        for (PerfStatsNormalizedSvgDataPoint svgNormalizedDataPoint : svgNormalizedDataPoints) {
            try {
                new SetPerfStatsNormalized().svgStatsCurrent(svgNormalizedDataPoint);
            } catch (PersistenceException ex) {
                LogThrottler.logEveryTenMins(Log.Message.STATS_IMMEDIATE_STATS_DB_COMMIT_FAILED, Log.backtrace(ex));
            }
        }
    }

    /**
     * Concurrent readers share the read lock. This returns null for an unknown group or one seen
     * in only a single live sample.
     */
    public PerfStatsNormalizedSvgDataPoint getLiveNormalizedSvgDataPoint(String svgId) {
        svgLiveColletionLock.readLock().lock();
        try {
            return svgIdToLiveNormalizedSvgDataPointpMap.get(svgId);
        } finally {
            svgLiveColletionLock.readLock().unlock();
        }
    }

    /**
     * Start(one time) live stats update
     */
    public void liveUpdate() {

        // The three fetches fail independently and each failure is only logged. A system point is
        // computed only when both the current and the previous system samples exist; replication
        // and migration stats may be null and are passed on as they are. At the end the current
        // samples become the previous ones whatever happened, so a failed fetch makes the next
        // call record only a baseline.
        SystemPerfStats currentUpdate = null;
        ReplBasicStats currentLiveSysReplStats = null;
        ReplBasicStats currentLiveSysMigrationStats = null;
        Date collectionTime = new Date();
        try {
            // The system sample is required for the system point; the two replication fetches
            // below are not.
            currentUpdate = performanceService.getSystemPerfStats();
        } catch (TException e) {
            Log.log(Log.Message.STATS_REQUEST_STATS_FAILED, Log.backtrace(e));
        }
        try {
            currentLiveSysReplStats = replManager_.getSystemReplicationStats();
        } catch (TException | PelvemexException e) {
            Log.log(Log.Message.STATS_REQUEST_STATS_FAILED, Log.backtrace(e));
        }
        try {
            currentLiveSysMigrationStats = replManager_.getSystemMigrationStats();
        } catch (TException | PelvemexException e) {
            Log.log(Log.Message.STATS_REQUEST_STATS_FAILED, Log.backtrace(e));
        }
        // We want to be able to calc live updates still, so only stop if there is a failure
        if ((currentUpdate != null) && (lastLiveUpdate != null)) {
            // The system point spans the previous live sample to this one, using the times
            // recorded with each.
            try {
                PerfStatsNormalizedSystemDataPoint dp = new PerfStatsNormalizedSystemDataPoint();
                dp.setEndData(currentUpdate, collectionTime, currentLiveSysReplStats, currentLiveSysMigrationStats);
                dp.setStartData(lastLiveUpdate, lastLiveUpdateCollectionTime, lastLiveSysReplStats, lastLiveSysMigrationStats);
                // Resource units are set on the point before normalize() is called on it.
                pelvemexResourceUnits.getSystemTRU(dp);

                // Only a normalized point gets byte totals, latency and storage; otherwise both
                // samples are logged.
                if (dp.normalize()) {

                    // This is here, not in the normalize call, as live stats doesn't track
                    // actual VM info, which is needed, so we track it in our collector
                    synchronized (writtenBytesLock) {
                        // After reset() the baseline is -1, so it is seeded from the newest stored
                        // normalized system point (descending order, limit 1), including the VM
                        // snapshot byte totals. With no stored point, it is seeded from the
                        // previous live sample's totals.
                        if (liveBytesVm == -1) {
                            ArrayList<PerfStatsNormalizedSystemDataPoint> tmp = new GetPerfStatsSystem().systemPerfStats(null, null,
                                    DatabaseOperation.Ordering.DESCENDING, 1);
                            if (tmp.size() > 0) {
                                logger.debug("From the last data point");
                                PerfStatsNormalizedSystemDataPoint lastDp = tmp.get(0);
                                liveBytesVm = lastDp.live_bytes_vm;
                                livePhysicalBytesVm = lastDp.live_physical_bytes_vm;

                                liveBytesVmwareSnapshot = lastDp.live_vmware_snapshot_bytes;
                                livePhysicalBytesVmwareSnapshot = lastDp.live_vmware_snapshot_physical_bytes;
                            } else {
                                logger.debug("For the last live update");
                                liveBytesVm = lastLiveUpdate.getTotalLiveLogicalSpaceUsed();
                                livePhysicalBytesVm = lastLiveUpdate.getTotalLivePhysicalSpaceUsed();
                            }
                        }

                        // Example: a collection sets a baseline of 100 GiB. System logical totals
                        // of 500, 502 and 501 GiB over the next live updates give deltas of 2 and
                        // then 1, so the reported live bytes are 102 and then 101 GiB. The next
                        // collection resets the baseline and zeroes the delta.
                        deltaBytes += currentUpdate.getTotalLiveLogicalSpaceUsed() - lastLiveUpdate.getTotalLiveLogicalSpaceUsed();
                        deltaPhysicalBytes += currentUpdate.getTotalLivePhysicalSpaceUsed() -
                                lastLiveUpdate.getTotalLivePhysicalSpaceUsed();

                        // Baseline plus accumulated delta gives the VM live bytes reported between
                        // full collections.
                        dp.live_bytes_vm = liveBytesVm + deltaBytes;
                        dp.live_physical_bytes_vm = livePhysicalBytesVm + deltaPhysicalBytes;

                        // Set by CollectorWorkerThread.collectStatistics
                        dp.live_vmware_snapshot_bytes = liveBytesVmwareSnapshot;
                        dp.live_vmware_snapshot_physical_bytes = livePhysicalBytesVmwareSnapshot;
                    }
                    // Get some fresh vc averages if possible for the updated
                    // store

                    VirtualMachineManager.SystemStats systemStats = virtualMachineManager.currentSystemPerformance();
                    // Same latency scaling as the full collection, but based on vCenter's current
                    // figures instead of the collection-time averages.
                    double latencyAdjustment = 1.0;
                    if ((dp.total_iops > 0) && (systemStats.averageIoSize > 0)) {
                        double rsAverageOpSize = ((dp.total_bytes_ps * 1.0) / dp.total_iops);
                        latencyAdjustment = rsAverageOpSize / systemStats.averageIoSize;
                    }
                    dp.vc_average_latency_us = (long) (systemStats.averageLatency * latencyAdjustment);

                    // A PersistenceException here skips setting collectorReady and is logged at
                    // most every ten minutes.
                    new SetPerfStatsNormalized().systemStatsCurrent(dp);

                    // log to make it clear we are still working
                    int runtimeMilliseconds = (int) ((new Date()).getTime() - collectionTime.getTime());
                    logger.trace("live stats collected & processed" + " runtime: " + (new Long(runtimeMilliseconds)).toString() + " ms");

                    // mark the collector as ready if it hasn't been
                    collectorReady = true;
                } else {
                    // Both samples are logged, and they still rotate below, so the next interval
                    // starts from this sample.
                    Log.log(Log.Message.STATS_NORMALIZE_CURRENT_UPDATE_FAILED, currentUpdate.toString(), lastLiveUpdate.toString());
                }
            } catch (PersistenceException e) {
                LogThrottler.logEveryTenMins(Log.Message.STATS_IMMEDIATE_STATS_DB_COMMIT_FAILED,
                                             Log.backtrace(e));
            }
        }

        // Update the live datapoints of the SyncReplicated service groups.
        liveServiceGroupUpdate(collectionTime);

        // These assignments run whether or not the system point was produced, making this sample
        // the start of the next interval.
        lastLiveUpdate = currentUpdate;
        lastLiveUpdateCollectionTime = collectionTime;
        lastLiveSysReplStats = currentLiveSysReplStats;
        lastLiveSysMigrationStats = currentLiveSysMigrationStats;
    }
}
