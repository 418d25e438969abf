/*
 * Receives phase timer stat packs from events, drops ones that arrive too soon after a stored one,
 * adds cached inventory counts as metadata, and persists them, while a timer purges old
 * datapoints. Construction subscribes to HA_BECOME_PRIMARY and PHASETIMER_COMPLETED events and
 * starts a thread that truncates the tables until the manager starts. HA_BECOME_PRIMARY runs
 * onServerStart, which rebuilds the in-memory maps from stored info records, starts the purge
 * timer and a queue-draining thread, and only then sets managerStarted. PHASETIMER_COMPLETED
 * events put packs on a bounded queue, and the draining thread passes each one to
 * processAndPersistData. The timestamp and metadata maps are rebuilt on each start and are then
 * read and written by that draining thread.
 */
package com.pelvemex.profiler.phasetimer;

import com.google.gson.JsonObject;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.collector.SnapshotInventoryNotReadyException;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.phasetimer.PhaseTimerDataPoint;
import com.pelvemex.db.phasetimer.PhaseTimerRecord;
import com.pelvemex.db.phasetimer.PhaseTimerStatsPack;
import com.pelvemex.db.transactions.GetPhaseTimerStats;
import com.pelvemex.db.transactions.PurgePhaseTimerStats;
import com.pelvemex.db.transactions.SetPhaseTimerStats;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.platform.Platform;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class PhaseTimerManagerImpl
        implements PhaseTimerManager, EventSubscriber, ManagementService {
    public static final String SERVICE_NAME = "PhaseTimerManager";
    protected static Logger logger = Logger.getLogger("phasetimer");
    /**
     * Caps the info records read in initialSetup; a timer whose record falls outside the cap is
     * not seeded into latestTimestamps, so its next report is handled as a newly seen timer.
     */
    protected static final int RECORDS_LIMIT = 500;
    /**
     * Passed with PHASE_STATS_LIMIT as the two limits to getDatapoints, both in initialSetup and
     * in fetchDatapoints.
     */
    private static final int STATS_LIMIT = 2000;
    private static final int PHASE_STATS_LIMIT = 50000;

    // Intervals to truncate phasetimer tables when common operation fails
    private static long truncateIntervalMs = Constants
            .getAsLong("com.pelvemex.profiler.phasetimer.truncate.retry.interval.ms", 1800000L);
    /**
     * With the defaults of 6 attempts and 1800000 ms, the truncate thread sleeps at most 5 times,
     * so it can keep retrying for about 2.5 hours.
     */
    private static int truncateMaxAttempts = Constants
            .getAsInt("com.pelvemex.profiler.phasetimer.truncate.max.attempts", 6);

    // Phasetimer data points will be purged if the timestamp are older than
    // this threshold
    private static final int PURGE_THRESHOLD_DAYS = Constants
            .getAsInt("pelvemex.profiler.phasetimer.purge.threshold.days", 7);

    // Interval to run the purge task
    private static final long PURGE_INTERVAL_MS = Constants
            .getAsLong("pelvemex.profiler.phasetimer.purge.interval.ms", 24 * 60 * 60 * 1000L);

    // Delay to start the purge task
    private static final long PURGE_DELAY_MS = Constants
            .getAsLong("pelvemex.profiler.phasetimer.purge.delay.ms", 6 * 60 * 60 * 1000L);

    // Minimum time between two stored datapoints of the same timer
    private static final long THROTTLE_THRESHOLD_MS = Constants
            .getAsLong("pelvemex.profiler.phasetimer.throttle.threshold.ms", 9 * 60 * 1000L);

    /**
     * The following constants are used to collect metadata
     */
    // Time period to keep metadata in cache valid for
    private static final long METADATA_CACHE_VALID_TIME_MS = Constants
            .getAsLong("pelvemex.profiler.phasetimer.metadata.cache.valid.time.ms", 5 * 60 * 1000L);

    // Type of metadata that could be included
    public enum MetadataType {
        /**
         * Each constant's string becomes the JSON property name that collectMetadata writes into a
         * datapoint's metadata.
         */
        VM_COUNT ("vm_count"),
        VD_COUNT ("vd_count"),
        LIVE_SNAPSHOTS_COUNT ("live_snapshots"),
        VM_COUNT_WITH_SNAPSHOTS_SCHEDULED ("vm_count_snapshots_scheduled"),
        SNAPSHOT_JOBS_COUNT ("all_snapshot_jobs");

        /**
         * Holds the JSON key returned by toString; the constant's own name() is not affected.
         */
        private final String name;

        private MetadataType(String metadataName) {
            this.name = metadataName;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    // The timer that handles purge task
    private Timer purgeTimer = null;
    // The name of above timer
    private static final String PURGE_TIMER_NAME = "phasetimer-purge-timer".intern();
    // Status of above timer.
    protected boolean purgeTaskRunning;

    /**
     * Set once by getInstance and then returned to every later caller.
     */
    protected static PhaseTimerManager instance;
    /**
     * Volatile because the truncate thread and the event thread read it while onServerStart and
     * onServerStop write it.
     */
    protected volatile boolean managerStarted;

    // Version of the software running on the system
    protected String systemVersion;
    // Timestamp of latest datapoint from each timer
    protected Map<String, DateTime> latestTimestamps;
    // List of metadata needed by each timer
    protected Map<String, List<MetadataType>> metadataNeeded;
    // Value of metadata that could be included
    private Map<MetadataType, Integer> metadataValues;
    // Timestamp of cached metadata
    private Map<MetadataType, DateTime> metadataTimestamps;

    // Used while timer task is scheduling
    private Object timerLock = new Object();

    // Pool of PhaseTimer stats
    ArrayBlockingQueue<PhaseTimerStatsPack> waitingStatsQueue =
            new ArrayBlockingQueue<>(1000);

    /**
     * The single queue consumer; it is replaced on each start and set to null on stop.
     */
    protected Thread processThread;

    /**
     * Locks on the interface class so that concurrent first calls create only one instance; that
     * first call also subscribes to events and starts the truncate thread through init.
     */
    public static PhaseTimerManager getInstance() {
        synchronized (PhaseTimerManager.class) {
            if (instance == null) {
                instance = new PhaseTimerManagerImpl();
            }
        }

        return instance;
    }

    /**
     * Runs init, so the object is already subscribed to events before the constructor returns.
     */
    protected PhaseTimerManagerImpl() {
        init();
    }

    protected void init() {
        // Both flags start false, so events that arrive before onServerStart drop their packs, and
        // the first startPurgeTimerTask call does not return early.
        managerStarted = false;
        purgeTaskRunning = false;

        // Add filter
        EventSelector filter = new EventSelector();
        filter.select(EventType.HA_BECOME_PRIMARY);
        filter.select(EventType.PHASETIMER_COMPLETED);

        // The null user data is what accept receives as userData for these events.
        EventService.getInstance().subscribe(this, filter, null);

        // Truncate the phasetimer tables in the background, retrying on failure
        Thread truncateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                logger.info("Try to truncate phasetimer tables.");
                int attemptCount = 0;
                // The post-increment numbers the attempts 1 to truncateMaxAttempts; with the
                // default of 6 there are at most six truncate calls.
                while (attemptCount++ < truncateMaxAttempts) {
                    // Checked before each attempt, so truncation stops once the manager has
                    // started and the records it has stored are kept.
                    if (managerStarted) {
                        // Records stored by the running manager must be kept.
                        logger.info("PhaseTimerManager already started, phasetimer tables not truncated.");
                        break;
                    }
                    try {
                        logger.debug("PurgePhaseTimerStats attempt " + attemptCount + " starts.");
                        PurgePhaseTimerStats phaseTimerStats = new PurgePhaseTimerStats();
                        phaseTimerStats.truncateTables();
                        logger.debug("PurgePhaseTimerStats attempt " + attemptCount + " ends.");
                        Log.log(Log.Message.PHASETIMER_TABLES_TRUNCATE_SUCCESSFULL);
                        break;
                    } catch (Throwable ex) {
                        logger.error("Failed to purge phasetimer tables: " + Util.getMessage(ex));
                        // No sleep follows the last failed attempt; the exceeded-attempts message
                        // is logged instead and the loop ends.
                        if (attemptCount < truncateMaxAttempts) {
                            try {
                                logger.debug("Wait for " + truncateIntervalMs
                                        + "ms and try to truncate phasetimer tables again.");
                                // An interrupt during the sleep is swallowed, so the loop simply
                                // moves on to the next attempt early.
                                Thread.sleep(truncateIntervalMs);
                            } catch (Exception e) {
                                // Ignore.
                            }
                        } else {
                            Log.log(Log.Message.PHASETIMER_TABLES_TRUNCATE_EXCEEDED_MAX_ATTEMPTS,
                                    truncateMaxAttempts);
                        }
                    }
                }
            }
        }, "phasetimer-truncate-thread");

        truncateThread.start();
    }

    @Override
    public void accept(Event event, Object userData) {
        EventType type = event.getType();

        // Failures while starting are logged with a backtrace and not rethrown, so the event
        // delivery itself does not fail.
        if (type == EventType.HA_BECOME_PRIMARY) {
            try {
                Log.log(Log.Message.SERVICE_STARTING,
                        "Got HA_BECOME_PRIMARY event, restarting PhaseTimerManager");
                onServerStart();
                Log.log(Log.Message.SERVICE_STARTED, "Successfully started: PhaseTimerManager");
            } catch (Throwable t) {
                Log.log(Log.Message.SERVICE_START_FAILED, "PhaseTimerManager",
                        "Failed to start service when application becomes primary: " + Log.backtrace(t));
            }
        } else if (type == EventType.PHASETIMER_COMPLETED) {
            Log.logDebug(logger, "PhaseTimer manager received PHASETIMER_COMPLETED event");
            // Packs that arrive before the manager has started, or after it has stopped, are
            // dropped and not queued for later.
            if (managerStarted) {
                PhaseTimerStatsPack pack = (PhaseTimerStatsPack) event.getUserData();
                if (pack != null) {
                    try {
                        // add throws IllegalStateException once all 1000 queue slots are full;
                        // that pack is then lost and the failure is logged through
                        // LogThrottler.logDaily.
                        waitingStatsQueue.add(pack);
                    } catch (IllegalStateException ex) {
                        LogThrottler.logDaily(
                                Log.Message.PHASETIMER_STATS_QUEUE_UPDATE_FAILED,
                                ex.toString());
                    }
                }
            } else {
                Log.logDebug(logger, "PhaseTimer manager hasn't started, discarded data pack");
            }
        }
    }

    @Override
    public void onServerStart() throws Exception {
        // A repeated HA_BECOME_PRIMARY while already started is a no-op, so the caches and threads
        // are not rebuilt.
        if (managerStarted) {
            return;
        }

        // Must be set before initialSetup, which compares each stored record's version with it and
        // stamps new info records and datapoints with it.
        systemVersion = Platform.get().getPlatformSoftwareVersion();

        initialSetup();

        // startPurgeTimerTask returns early while a timer is flagged as running, so any existing
        // timer is cancelled first; the purge delay then counts from this start.
        if (purgeTaskRunning) {
            stopPurgeTimerTask();
        }
        startPurgeTimerTask();

        startWaitingStatsQueueProcess();
        // Set last, so packs are queued only after the maps and the consumer thread exist; if any
        // earlier step throws, it stays false and packs keep being dropped.
        managerStarted = true;
    }

    @Override
    public synchronized void onServerStop() {
        logger.debug("PhaseTimerManager shutting down");

        stopPurgeTimerTask();

        stopWaitingStatsQueueProcess();

        managerStarted = false;
        Log.log(Log.Message.SERVICE_STOPPED, "PhaseTimerManager stopped.");
    }

    /**
     * Stopping first means only the new thread is referenced; the old thread exits when its
     * blocking take sees the interrupt.
     */
    protected synchronized void startWaitingStatsQueueProcess() {
        stopWaitingStatsQueueProcess();

        processThread = new Thread(new ProcessingTask());
        processThread.setName("PhaseTimerStatsQueueThread");
        // A daemon thread, so an idle consumer blocked on take does not keep the JVM alive.
        processThread.setDaemon(true);
        processThread.start();
    }

    public final synchronized void stopWaitingStatsQueueProcess() {
        if (processThread != null) {
            processThread.interrupt();
            processThread = null;
        }
    }

    /*
     * If has previous PhaseTimer data, check if they have same software version.
     * - If so, fill in latestTimestamps for each PhaseTimer with
     *   an "old" timestamp (0 milliseconds since 1970).
     * - If not, could be server was rolled back to an old version,
     *   take out latestTimestamps for each PhaseTimer and delete all data of
     *   that PhaseTimer if the PhaseTimer only has data in AN OLD VERSION.
     */
    protected void initialSetup() throws Exception {
        // Fresh maps on every start discard the timestamps and metadata cached during any earlier
        // run.
        latestTimestamps = new HashMap<String, DateTime>();
        metadataNeeded = new HashMap<String, List<MetadataType>>();
        metadataValues = new HashMap<MetadataType, Integer>();
        metadataTimestamps = new HashMap<MetadataType, DateTime>();

        // Clear persisted PhaseTimers
        PhaseTimer.clearPersistedPhaseTimers();

        // Setup metadata cache
        setupMetadataCache();

        // Like setupMetadataCache above, this fills the maps allocated just before, so both calls
        // must come after those allocations.
        setupMetadataNeeded();

        // Purge old data
        try {
            PurgePhaseTimerStats purgePhaseTimerStats = new PurgePhaseTimerStats();
            // Purging before the records are read means an old-version timer whose datapoints are
            // all older than PURGE_THRESHOLD_DAYS (default 7) finds none below and has its info
            // record deleted.
            purgePhaseTimerStats.purgeDatapoints(new DateTime().minusDays(PhaseTimerManagerImpl.PURGE_THRESHOLD_DAYS));
        } catch (PersistenceException e) {
            Log.logDebug(logger, "Failed to purge PhaseTimer datapoints due to: " + e.toString());
        }

        // Get all info records
        GetPhaseTimerStats getTimerStats = new GetPhaseTimerStats();
        List<PhaseTimerRecord> records = getTimerStats.getAllInfoRecords(RECORDS_LIMIT);
        assert records != null : "List of records is null. It should be non-null.";

        for (PhaseTimerRecord record : records) {
            if (record.getVersion().equals(systemVersion)) {
                // The epoch timestamp marks the timer as known, so no duplicate info record is
                // inserted, and it lets the first new datapoint pass needThrottle.
                latestTimestamps.put(record.getName(), new DateTime(0)); // an old timestamp
            } else {
                // Records of another version are not put into latestTimestamps, so if that timer
                // reports under the current version a new info record is inserted for it.
                Map<String, String> filters = new HashMap<String, String>();
                filters.put(GetPhaseTimerStats.FILTER_NAME, record.getName());
                filters.put(GetPhaseTimerStats.FILTER_VERSION, record.getVersion());

                PhaseTimerStatsPack datapoints = new GetPhaseTimerStats().getDatapoints(
                        filters, false, STATS_LIMIT, PHASE_STATS_LIMIT);
                // The info record is removed only when no datapoints remain for that name and
                // version; otherwise both are kept.
                if (datapoints.getTimerDps().isEmpty()) {
                    new PurgePhaseTimerStats().deleteInfoRecord(record.getName(), record.getVersion());
                }
            }
        }
    }

    /**
     * Keys must match the reported timer names exactly; a timer that is not listed here gets an
     * empty metadata object. The three collector timers share one list instance.
     */
    private void setupMetadataNeeded() {
        List<MetadataType> listCollectorTiming = new ArrayList<MetadataType>();
        listCollectorTiming.add(MetadataType.VM_COUNT);
        listCollectorTiming.add(MetadataType.VD_COUNT);
        listCollectorTiming.add(MetadataType.LIVE_SNAPSHOTS_COUNT);
        metadataNeeded.put("CollectorTiming", listCollectorTiming);
        metadataNeeded.put("CollectorTiming-update-fs-vm", listCollectorTiming);
        metadataNeeded.put("CollectorTiming-insert-perf-data", listCollectorTiming);

        List<MetadataType> listSnapshotDeletion = new ArrayList<MetadataType>();
        listSnapshotDeletion.add(MetadataType.VM_COUNT);
        listSnapshotDeletion.add(MetadataType.LIVE_SNAPSHOTS_COUNT);
        metadataNeeded.put("SnapshotDeletion", listSnapshotDeletion);

        List<MetadataType> listSnapshotInventory = new ArrayList<MetadataType>();
        listSnapshotInventory.add(MetadataType.VM_COUNT);
        listSnapshotInventory.add(MetadataType.VM_COUNT_WITH_SNAPSHOTS_SCHEDULED);
        listSnapshotInventory.add(MetadataType.LIVE_SNAPSHOTS_COUNT);
        listSnapshotInventory.add(MetadataType.SNAPSHOT_JOBS_COUNT);
        metadataNeeded.put("fullSyncSnapshots", listSnapshotInventory);
        metadataNeeded.put("updateSnapshotsInDatabase", listSnapshotInventory);
        metadataNeeded.put("SnapshotInv-UpdateAll", listSnapshotInventory);
    }

    /**
     * Setting every entry to the epoch makes it stale at once, so the first datapoint that needs
     * each type triggers a real collection.
     */
    private void setupMetadataCache() {
        for (MetadataType metadataType: MetadataType.values()) {
            metadataValues.put(metadataType, 0);
            metadataTimestamps.put(metadataType, new DateTime(0)); // Set old timestamp
        }
    }

    /**
     * Runs on the consumer thread; it is the only writer of latestTimestamps and the metadata
     * caches after initialSetup.
     */
    protected void processAndPersistData(PhaseTimerStatsPack pack)
                                    throws IOException {
        assert pack != null : "Stats pack is null. It should be non-null.";
        assert pack.getTimerDatapoint() != null :
            "List of PhaseTimer data points is null. It should be non-null.";
        assert pack.getPhaseDps() != null :
            "List of phase data points is null. It should be non-null.";

        PhaseTimerDataPoint timerDp = pack.getTimerDatapoint();
        String name = timerDp.getName();
        // The first report of a timer since start inserts its info record; an insert failure is
        // only logged, and the timer is still marked as known.
        if (!latestTimestamps.containsKey(name)) {
            // Set up info in the database for the PhaseTimer just reported
            PhaseTimerRecord record = new PhaseTimerRecord();
            record.setName(name);
            record.setVersion(systemVersion);
            record.setMetadata(timerDp.getInfoMetadata());
            try {
                 new SetPhaseTimerStats().insertInfoRecord(record);
            } catch (PersistenceException e) {
                Log.logDebug(logger, e.toString());
            }

            // The epoch timestamp guarantees that needThrottle finds an entry and lets this first
            // datapoint through.
            latestTimestamps.put(name, new DateTime(0)); // Set an old timestamp
        }

        // A throttled pack is dropped whole, including its phase datapoints.
        if (!needThrottle(timerDp)) {
            // The timestamp is advanced before metadata collection and the insert, so a failed
            // insert or an IOException from collectMetadata still starts a new throttle window.
            latestTimestamps.put(name, timerDp.getTimestampAsDateTime());

            timerDp.setVersion(systemVersion);
            collectMetadata(timerDp);
            try {
                new SetPhaseTimerStats().insertDatapoints(pack);
            } catch (PersistenceException e) {
                Log.logDebug(logger, e.toString());
            }
        }
    }

    // A datapoint is dropped if it arrives within THROTTLE_THRESHOLD_MS of the
    // latest stored datapoint of the same timer
    private boolean needThrottle(PhaseTimerDataPoint dp) {
        // Example with the 9-minute default: if the latest stored datapoint is at 10:00:00, the
        // next valid time is 10:09:00; a datapoint at 10:08:59 is throttled, while one at exactly
        // 10:09:00 is stored because isBefore is false on equal times. The caller has always
        // seeded the entry, so get is non-null here.
        DateTime currTimestamp = dp.getTimestampAsDateTime();
        DateTime nextValidTimestamp =
                latestTimestamps.get(dp.getName())
                                .plus(THROTTLE_THRESHOLD_MS);
        if (currTimestamp.isBefore(nextValidTimestamp)) {
            return true;
        }

        return false;
    }

    private void collectMetadata(PhaseTimerDataPoint dp) throws IOException {
        String timerName = dp.getName();
        JsonObject metadata = new JsonObject();
        // Every datapoint gets a new metadata object, which is empty when the timer has no entry
        // in metadataNeeded.
        if (metadataNeeded.containsKey(timerName)) {
            List<MetadataType> metadataList = metadataNeeded.get(timerName);
            for (MetadataType dataType: metadataList) {
                // Check validity of cached metadata
                if (isCachedMetadataValid(dataType)) {
                    // Reuses a value while it is younger than METADATA_CACHE_VALID_TIME_MS
                    // (default 5 minutes), so timers reported close together share one collection.
                    metadata.addProperty(dataType.toString(), metadataValues.get(dataType));
                } else {
                    // The live-snapshot and snapshot-job collectors return -1 on failure, and that
                    // -1 is cached like any other value for the full validity window.
                    int value = 0;
                    switch (dataType) {
                        case VM_COUNT:
                            value = collectVmCount();
                            break;
                        case VD_COUNT:
                            value = collectVdCount();
                            break;
                        case LIVE_SNAPSHOTS_COUNT:
                            value = collectLiveSnapshotCount();
                            break;
                        case VM_COUNT_WITH_SNAPSHOTS_SCHEDULED:
                            // An IOException here is not caught; it leaves collectMetadata and
                            // processAndPersistData, so the datapoint is not inserted even though
                            // its timestamp was already recorded.
                            value = collectVmCountWithSnapshotsScheduled();
                            break;
                        case SNAPSHOT_JOBS_COUNT:
	                            value = collectSnapshotJobsCount();
                            	break;
                        default:
                            break;
                    }
                    metadata.addProperty(dataType.toString(), value);

                    // So we can use next time when it's still valid
                    metadataValues.put(dataType, value);
                    // The cache time is when the value was collected, not the datapoint's own
                    // timestamp.
                    metadataTimestamps.put(dataType, new DateTime());
                }
            }
        }
        // Replaces any metadata the datapoint arrived with.
        dp.setMetadata(metadata);
    }

    /**
     * Example: a value collected at 12:00 with the 5-minute default is valid until just before
     * 12:05; at 12:05 isAfterNow is false and the value is collected again.
     */
    private boolean isCachedMetadataValid(MetadataType dataType) {
        return metadataTimestamps.get(dataType)
                                 .plus(METADATA_CACHE_VALID_TIME_MS)
                                 .isAfterNow();
    }

    private int collectVmCount() {
        Collection<VirtualMachine> allVms =
                HypervisorMultiplexor.getInstance().allVirtualMachines();
        return allVms.size();
    }

    private int collectVdCount() {
        Collection<VirtualDisk> allDisks =
            VirtualMachineUtil.allVirtualDisks(HypervisorMultiplexor.getInstance());
        return allDisks.size();
    }

    private int collectLiveSnapshotCount() {
        int snapshotCount = 0;
        try {
            // The long count from the inventory is narrowed to int for the JSON property.
            snapshotCount = (int) SnapshotInventoryImpl.getInstance().getNumOfLiveSnapshots();
        } catch (SnapshotInventoryNotReadyException e) {
            Log.logDebug(logger, "Failed to get live snapshot count due to: " + e.toString());
            // -1 marks a failed collection, as distinct from a real count of zero.
            snapshotCount = -1;
        } catch (PersistenceException e) {
            Log.logDebug(logger, "Failed to get live snapshot count due to: " + e.toString());
            snapshotCount = -1;
        }
        return snapshotCount;
    }

    private int collectVmCountWithSnapshotsScheduled() throws IOException {
        return SnapshotManager.getInstance().vmWithCustomSchedules().size();
    }

	private int collectSnapshotJobsCount() {
		int snapshotJobsCount = 0;
		try {
			snapshotJobsCount = SnapshotManager.getInstance().getAllJobs().size();
		} catch (IOException e) {
			Log.logDebug(logger, "Failed to get snapshot jobs count due to: " + e.toString());
			snapshotJobsCount = -1;
		}
		return snapshotJobsCount;
	}

    @Override
    public PhaseTimerStatsPack fetchDatapoints(Map<String, String> filters) {
        PhaseTimerStatsPack pack = null;
        try {
            GetPhaseTimerStats getPtStats = new GetPhaseTimerStats();
            pack = getPtStats.getDatapoints(filters, true, STATS_LIMIT, PHASE_STATS_LIMIT);
        } catch (PersistenceException e) {
            Log.logDebug(logger, "Failed to get PhaseTimer stats due to: " + e.toString());
        }
        return pack;
    }

    @Override
    public PhaseTimerRecord getInfoRecord(String phaseTimerName, String version) {
        PhaseTimerRecord record = null;
        try {
            GetPhaseTimerStats getPtStats = new GetPhaseTimerStats();
            record = getPtStats.getInfoRecordByNameAndVersion(phaseTimerName, version);
        } catch (PersistenceException e) {
            Log.logDebug(logger, "Failed to get PhaseTimer info record due to: " + e.toString());
        }
        return record;
    }

    /**
     * A no-op when the flag says no timer is running; cancel stops future runs, but a run already
     * in progress finishes.
     */
    protected void stopPurgeTimerTask() {
        synchronized (timerLock) {
            if (!purgeTaskRunning) {
                logger.debug("stop(): phasetimer purge timer already stopped");
                return;
            }
            if (purgeTimer != null) {
                purgeTimer.cancel();
                purgeTimer = null;
                logger.debug("stop(): phasetimer purge timer canceled");
            }

            purgeTaskRunning = false;
            logger.debug("stop(): phasetimer purge timer stopped successfully");
        }
    }

    protected void startPurgeTimerTask() {
        synchronized (timerLock) {
            if (purgeTaskRunning) {
                logger.debug("start(): phasetimer purge timer already running");
                return;
            }

            logger.debug("start(): Starting phasetimer purge timer");

            // purgeTaskRunning is false at this point, so this call only logs and returns;
            // timerLock is reentrant, so calling it while holding the lock is allowed.
            stopPurgeTimerTask();

            // A daemon timer, so a pending purge does not keep the JVM alive.
            purgeTimer = new Timer(PURGE_TIMER_NAME, true);
            // The first purge runs PURGE_DELAY_MS (default 6 hours) after start and then repeats
            // with a fixed delay of PURGE_INTERVAL_MS (default 24 hours).
            purgeTimer.schedule(new PurgePhaseTimerTask(), PURGE_DELAY_MS, PURGE_INTERVAL_MS);

            purgeTaskRunning = true;
        }
    }

    /**
     * Runs on the purge timer's thread and removes datapoints older than PURGE_THRESHOLD_DAYS
     * measured from the time of each run.
     */
    private class PurgePhaseTimerTask extends TimerTask {
        @Override
        public void run() {
            this.purgeDatapoints();
        }

        protected void purgeDatapoints() {
            DateTime thresholdTime = new DateTime().minusDays(PhaseTimerManagerImpl.PURGE_THRESHOLD_DAYS);
            try {
                PurgePhaseTimerStats purgeStats = new PurgePhaseTimerStats();
                purgeStats.purgeDatapoints(thresholdTime);
            } catch (PersistenceException e) {
                // A failure is only logged; the timer keeps its schedule and tries again at the
                // next interval.
                Log.logDebug(logger, "Failed to purge PhaseTimer datapoints due to: " + e.toString());
            }
        }
    }

    /**
     * The single consumer of waitingStatsQueue, so packs are processed one at a time in arrival
     * order.
     */
    protected class ProcessingTask implements Runnable {
        @Override
        public void run() {
            PhaseTimerStatsPack pack;
            while (true) {
                logger.trace("ProcessingTask is waiting...");
                try {
                    // Blocks until a pack is available; this is where an interrupt from
                    // stopWaitingStatsQueueProcess is seen.
                    pack = waitingStatsQueue.take();
                } catch (InterruptedException e) {
                    Log.log(Log.Message.PHASETIMER_STATS_PROCESSING_INTERRUPTED);
                    // Leaving the loop ends the thread; any packs left in the queue wait for the
                    // next consumer.
                    break;
                }

                if (pack != null) {
                    logger.trace("ProcessingTask is running... Processing phase timer stats pack.");
                    try {
                        processAndPersistData(pack);
                    } catch (IOException e) {
                        // An IOException is logged and the loop goes on to the next pack.
                        logger.error(ExceptionUtils.getStackTrace(e));
                    }
                }

            }
        }
    }
}
