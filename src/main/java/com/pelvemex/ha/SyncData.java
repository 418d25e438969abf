/*
 * Pushes this controller's persistent data to its HA peer in two ways: three Timer-driven sync
 * tasks that start() schedules and the recreate methods replace, and two daemon worker threads fed
 * by bounded event queues. accept() receives DB_UPDATABLE_WRITE and PUSH_SESSION_TO_PEER events
 * and only enqueues them, so the event service thread never waits on a push. JsonDbPushWorker
 * drains a one-slot queue and calls pushJsonDbDeltaToSecondary, which rsyncs the JSON log root,
 * the sync directory and krb5.conf to the peer. PelvemexSessionPushWorker drains the session queue
 * and hands each session to HaManager. The synchronized methods share the singleton's lock, so a
 * JSON push and a session push never run at the same time.
 */
package com.pelvemex.ha;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.SetLastSyncedPoints;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.sm.common.management.PelvemexSession;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.PelvemexDebugLogger;

import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * This class synchronizes the persistent data to the peer controller.
 * <p>
 * It pushes the Json Logs, the sync directory and the kerberos configuration to peer.
 */
public class SyncData implements EventSubscriber {
    private static final PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("ha");

    // Default time interval for SyncDataConfigTask
    public static final long NORMAL_CONFIG_POLL_INTERVAL_MS = com.pelvemex.util.Constants.getAsLong(
            "com.pelvemex.ha.syncdata.config.interval.normal.ms", 11000L); // 11sec
    /**
     * Each interval is read through Constants under the given property key, falling back to the
     * literal default.
     */
    public static final long SLOW_CONFIG_POLL_INTERVAL_MS = com.pelvemex.util.Constants.getAsLong(
            "com.pelvemex.ha.syncdata.config.interval.slow.ms", 150000L); // 2.5min

    // Default time interval for SyncDataPerfTask
    public static final long NORMAL_PERF_POLL_INTERVAL_MS = com.pelvemex.util.Constants.getPerModelAsLong(
            "com.pelvemex.ha.syncdata.perf.interval.normal.ms", 30000L); // 0.5min

    public static final long SLOW_PERF_POLL_INTERVAL_MS = com.pelvemex.util.Constants.getAsLong(
            "com.pelvemex.ha.syncdata.perf.interval.slow.ms", 180000L); // 3min

    // Default time interval for SyncDataReportTask
    public static final long NORMAL_REPORT_POLL_INTERVAL_MS = com.pelvemex.util.Constants.getAsLong(
            "com.pelvemex.ha.syncdata.report.interval.normal.ms", 1800000L);// 30min
    public static final long SLOW_REPORT_POLL_INTERVAL_MS = com.pelvemex.util.Constants.getAsLong(
            "com.pelvemex.ha.syncdata.report.interval.slow.ms", 1800000L);// 30min

    /**
     * Each Timer runs its tasks on one thread of its own; start or a recreate method assigns it,
     * and destroy or a recreate method cancels it and clears the reference.
     */
    private Timer syncDataConfigTimer = null;
    private Timer syncDataPerfTimer = null;
    private Timer syncDataReportTimer = null;

    /**
     * Guards start and destroy, so a second start before destroy does nothing and destroy before
     * start does nothing.
     */
    private boolean scheduled = false;
    /**
     * Handle returned by subscribe in start; destroy needs it to unsubscribe.
     */
    private int eventSubscription;

    /**
     * Set only by resetStorageObjectSyncTimeOnSecondary in this class and never cleared here.
     */
    static boolean resetStorageObjectLastSyncTime = false;

    /**
     * Created in start only when absent or dead; destroy leaves them running, and only
     * cleanupForTesting interrupts them.
     */
    private Thread jsonDbPushThread = null;
    private Thread pelvemexSessionPushThread = null;

    // Set flag to restart secondary SM, only if the Storage Objects sync
    // timestamps value was reset.
    static boolean smRestartNeeded = false;

    // pushJsonDb is an expensive operation, so this queue will queue only one
    // request for pushing json log
    // as only one request is required. If there are more requests then the event
    // is skip if the queue is full.
    ArrayBlockingQueue<Event> pushJsonDbDeltaRequestQueue = new ArrayBlockingQueue<>(1);

    // pelvemexSession is not an expensive operation so we will allow up 1000
    // sessions to be push to peer controller.
    ArrayBlockingQueue<Event> pushPelvemexSessionRequestQueue = new ArrayBlockingQueue<>(Constants.getAsInt(
            "pelvemex.session.event.queue.maximum.size", 1000));
    /**
     * Number of DB_UPDATABLE_WRITE events dropped in accept because a push request was already
     * queued; it is only ever incremented.
     */
    long jsonDbRequestSkipCount = 0;

    /**
     * pushJsonTimer times the push itself, while pushJsonViaDbUpdateTimer wraps the worker's call
     * and so also includes any wait for this object's lock.
     */
    PerformanceTimer pushJsonTimer = new PerformanceTimer("syncdata-pushJson");
    PerformanceTimer pushJsonViaDbUpdateTimer = new PerformanceTimer("syncdata-pushJson-via-db-update");
    PerformanceTimer pushPelvemexSessionTimer = new PerformanceTimer("PelvemexSessionPushTimer");



    /**
     * SingletonHolder
     */
    private static class SingletonHolder {
        /**
         * Holder idiom: the instance is built on the first getInstance call, and JVM class
         * initialization makes that creation thread-safe.
         */
        private static SyncData ourInstance = new SyncData();
    }

    /**
     * Gets an instance of the SyncData
     */

    public static SyncData getInstance() {
        return SingletonHolder.ourInstance;
    }

    /**
     * Constructor
     */
    private SyncData() {
        // Reduce the logging of the performance timer.
        LogThrottler.register(pushJsonViaDbUpdateTimer.getName(), LogInterval.ONE_MIN);
        // These keys must match the names later passed to LogThrottler.logDebug, or those messages
        // are not throttled at the rates set here.
        LogThrottler.register(pushJsonTimer.getName(), LogInterval.ONE_MIN);
        LogThrottler.register("jsonDbRequestSkipCount", LogInterval.TEN_MIN);
        LogThrottler.register(pushPelvemexSessionTimer.getName(), LogInterval.TEN_MIN);
    }

    public static void resetStorageObjectSyncTimeOnSecondary() {
        // Only raises the static flag; the sync tasks that read it are not in this class.
        resetStorageObjectLastSyncTime = true;
    }

    /**
     * Schedules the background tasks that sync the persistent data to the
     * peer controller.
     *
     */
    synchronized public void start() {
        logger.debug(String.format("Scheduling sync data tasks. Current schedule status: %s", scheduled));
        // Makes start idempotent: without the check a second call would create duplicate timers
        // and a second event subscription.
        if (scheduled) {
            return;
        }

        // Setup SyncDataConfigTask
        syncDataConfigTimer = new Timer("sync-data-config", false);
        SyncDataConfigTask syncDataTask = new SyncDataConfigTask();
        // schedule with only a delay runs the task once; the timer thread is non-daemon (false),
        // so it keeps the JVM alive until destroy or a recreate cancels it.
        syncDataConfigTimer.schedule(syncDataTask, 3000L);

        // Setup SyncDataPerfTask
        // Sync Perf data can take long, start Perf data task later.
        syncDataPerfTimer = new Timer("sync-data-perf", false);
        SyncDataPerfTask syncDataPerfTask = new SyncDataPerfTask();
        // First run 60 s after start, compared with 3 s for the config task.
        syncDataPerfTimer.schedule(syncDataPerfTask, 60 * 1000L);

        // Setup SyncDataReportTask
        // Sync Report data can take long, start Report task later.
        syncDataReportTimer = new Timer("sync-data-report", false);
        SyncDataReportTask syncDataReportTask = new SyncDataReportTask();
        syncDataReportTimer.schedule(syncDataReportTask, 60 * 1000L);

        // A worker is replaced only when missing or dead, so calling start again after destroy
        // reuses the still-running workers.
        if (jsonDbPushThread == null || !jsonDbPushThread.isAlive()) {
            jsonDbPushThread = new Thread(new JsonDbPushWorker());
            jsonDbPushThread.setName("JsonDbPushViaEventThread");
            jsonDbPushThread.setDaemon(true);
            jsonDbPushThread.start();
        }

        if (pelvemexSessionPushThread == null || !pelvemexSessionPushThread.isAlive()) {
            pelvemexSessionPushThread = new Thread(new PelvemexSessionPushWorker());
            pelvemexSessionPushThread.setName("PelvemexSessionPushThread");
            pelvemexSessionPushThread.setDaemon(true);
            pelvemexSessionPushThread.start();
        }

        // The subscription is made after both workers exist, so the first queued events already
        // have a consumer.
        EventSelector selector = new EventSelector();
        selector.select(EventType.DB_UPDATABLE_WRITE);
        selector.select(EventType.PUSH_SESSION_TO_PEER);
        eventSubscription = EventService.getInstance().subscribe(this, selector, null);

        scheduled = true;
    }

    /**
     * A cancelled Timer cannot accept new tasks, so each recreate cancels the old timer (dropping
     * its pending task) and builds a new one. These methods neither check nor set scheduled.
     */
    synchronized public void recreateSyncDataConfigTask(long firstRunDelay) {
        if (syncDataConfigTimer != null) {
            syncDataConfigTimer.cancel();
            syncDataConfigTimer = null;
        }

        // Setup SyncDataConfigTask
        syncDataConfigTimer = new Timer("sync-data-config", false);
        SyncDataConfigTask syncDataTask = new SyncDataConfigTask();
        syncDataConfigTimer.schedule(syncDataTask, firstRunDelay);
    }

    synchronized public void recreateSyncDataPerfTask(long firstRunDelay) {
        if (syncDataPerfTimer != null) {
            syncDataPerfTimer.cancel();
            syncDataPerfTimer = null;
        }

        // Setup SyncDataPerfTask
        syncDataPerfTimer = new Timer("sync-data-perf", false);
        SyncDataPerfTask syncDataPerfTask = new SyncDataPerfTask();
        syncDataPerfTimer.schedule(syncDataPerfTask, firstRunDelay);
    }

    synchronized public void recreateSyncDataReportTask(long firstRunDelay) {
        if (syncDataReportTimer != null) {
            syncDataReportTimer.cancel();
            syncDataReportTimer = null;
        }

        // Setup SyncDataReportTask
        syncDataReportTimer = new Timer("sync-data-report", false);
        SyncDataReportTask syncDataReportTask = new SyncDataReportTask();
        syncDataReportTimer.schedule(syncDataReportTask, firstRunDelay);
    }



    /**
     * Cancels the three timers and unsubscribes; the worker threads and any events still queued
     * are left in place.
     */
    synchronized public void destroy() {
        if (!scheduled) {
            return;
        }

        syncDataConfigTimer.cancel();
        syncDataConfigTimer = null;

        syncDataPerfTimer.cancel();
        syncDataPerfTimer = null;

        syncDataReportTimer.cancel();
        syncDataReportTimer = null;

        EventService.getInstance().unsubscribe(eventSubscription);

        scheduled = false;
    }

    @VisibleForTesting
    protected synchronized void cleanupForTesting() {
        // Empties and drops both queues, then interrupts the workers and forgets them so the next
        // start creates fresh threads.
        if (pushJsonDbDeltaRequestQueue != null) {
            pushJsonDbDeltaRequestQueue.clear();
            pushJsonDbDeltaRequestQueue = null;
        }
        if (pushPelvemexSessionRequestQueue != null) {
            pushPelvemexSessionRequestQueue.clear();
            pushPelvemexSessionRequestQueue = null;
        }

        if (jsonDbPushThread != null) {
            jsonDbPushThread.interrupt();
            jsonDbPushThread = null;
        }
        if (pelvemexSessionPushThread != null) {
            pelvemexSessionPushThread.interrupt();
            pelvemexSessionPushThread = null;
        }
    }

    /**
     * Returns true without pushing when HA is off or this node is not primary. Otherwise it
     * returns true only if all three rsyncs succeed, and false if an unexpected Throwable escapes.
     */
    synchronized public boolean pushJsonDbDeltaToSecondary() {
        // kerberos configuration file
        final String KERBEROS_CONFIG = "/etc/krb5.conf";

        // Make sure current controller is primary
        if (!HaManager.isHaEnabled() || !HaManager.isPrimary()) {
            return true;
        }

        pushJsonTimer.start();

        String jsonRoot = PersistenceService.getInstance().getRootDirectory();
        String syncDir = PersistenceService.getInstance().getSyncDirectory();

        // Ensure roots are directories.
        if (!jsonRoot.endsWith("/")) {
            // For example a root of "/a/b" becomes "/a/b/", while "/a/b/" is left unchanged.
            jsonRoot += "/";
        }
        if (!syncDir.endsWith("/")) {
            syncDir += "/";
        }
        String peer = HaManager.getPeerHostname();

        // Starts true and is cleared by any failed step; later steps still run, so one failure
        // does not stop the rest from being pushed.
        boolean isPassed = true;
        try {
            // 1) Push latest files in the json log directory.
            try {
                Platform.get().rsync(true, peer, jsonRoot, jsonRoot, false);
            } catch (ExecFailedException ex) {
                logger.debug("unable to push json log to secondary:" + Log.backtrace(ex));
                isPassed = false;
            }

            // 2) Push the sync directory.
            try {
                Platform.get().rsync(true, peer, syncDir, syncDir, true);
            } catch (ExecFailedException ex) {
                logger.debug("unable to push sync directory to secondary:" + Log.backtrace(ex));
                isPassed = false;
            }

            // 3) Push krb5.conf
            try {
                Platform.get().rsync(true, peer, KERBEROS_CONFIG, KERBEROS_CONFIG, true);
            } catch (ExecFailedException ex) {
                logger.debug("unable to push sync krb5.conf to secondary:" + Log.backtrace(ex));
                isPassed = false;
            }
            // The finally block still stops and logs the timer after this return.
            return isPassed;
        } catch (Throwable e) {
            logger.error("Unexpected exception from pushJsonDbDeltaToSecondary :" + Log.backtrace(e));
        } finally {
            pushJsonTimer.stop();
            LogThrottler.logDebug(logger, pushJsonTimer.getName(), pushJsonTimer.toString());
        }
        // Reached only when the outer catch handled an unexpected Throwable.
        return false;
    }

    /**
     * Runs on the session worker thread; because it is synchronized, it waits while a JSON push
     * holds the lock.
     */
    synchronized public void pushPelvemexSessionToSecondary(PelvemexSession session) {
        logger.debug("Pushing the session with username = " + session.getUsername() + ", lastAccessedTime = "
                + session.getLastAccessedTime() + " to the peer controller");
        HaManager.get().pushCurrentSession(session);
    }

    /**
     * Writes 0 into the named last-synced column for the peer in the configuration database, and
     * also in the performance database when the platform uses dual databases.
     */
    public void clearLastSyncedPoint(String lastSyncedPointColumnName) throws PersistenceException {
        new SetLastSyncedPoints(HaManager.getPeerHostname(),
                SetLastSyncedPoints.SyncedObjectType.fromString(lastSyncedPointColumnName), 0L,
                DatabaseOperation.DatabaseId.ConfigurationDatabase).execute();
        if (Platform.get().isDualDb()) {
            new SetLastSyncedPoints(HaManager.getPeerHostname(),
                    SetLastSyncedPoints.SyncedObjectType.fromString(lastSyncedPointColumnName), 0L,
                    DatabaseOperation.DatabaseId.PerformanceDatabase).execute();
        }
    }

    @Override
    public void accept(Event event, Object handback) {
        EventType type = event.getType();

        switch (type) {
        case DB_UPDATABLE_WRITE:
            try {
                // add throws IllegalStateException when the queue is full. With one slot, if three
                // writes arrive while a request is pending, all three are dropped and the count
                // grows by 3. The pending request still covers them because the worker ignores the
                // event and pushes the current files.
                pushJsonDbDeltaRequestQueue.add(event);
            } catch (IllegalStateException ex) {
                jsonDbRequestSkipCount++;
                LogThrottler.logDebug(logger, "jsonDbRequestSkipCount", "jsonDbRequestSkipCount: "
                        + jsonDbRequestSkipCount);
            }
            break;

        case PUSH_SESSION_TO_PEER:
            try {
                pushPelvemexSessionRequestQueue.add(event);
            } catch (IllegalStateException ex) {
                // A full session queue drops this session; the failure message is throttled per
                // session id to once every ten minutes.
                PelvemexSession session = (PelvemexSession) event.getUserData();
                LogThrottler.logMessage(session.getId(), Log.Message.HA_PUSH_PELVEMEX_SESSION_TO_PEER_FAILED,
                        LogInterval.TEN_MIN, "The session request queue is full");
            }
            break;

        default:
            logger.warn("Incompatible event type: " + event.getType().name() + " for SyncData");
        }
    }

    /**
     * Blocks on the one-slot queue, discards the event itself, and performs a full push. Any
     * exception is logged with throttling and the loop continues.
     */
    public class JsonDbPushWorker implements Runnable {
        @Override
        public void run() {
            while (true) {
                try {
                    // Wait indefinitely until a message shows up.
                    pushJsonDbDeltaRequestQueue.take();

                    pushJsonViaDbUpdateTimer.start();

                    pushJsonDbDeltaToSecondary();

                    pushJsonViaDbUpdateTimer.stop();

                    LogThrottler.logDebug(logger, pushJsonViaDbUpdateTimer.getName(), pushJsonViaDbUpdateTimer
                            .toString());
                } catch (Exception ex) {
                    LogThrottler.logDebug(logger, pushJsonViaDbUpdateTimer.getName() + "-error", ex.toString());
                }
            }
        }
    }

    /**
     * Blocks on the session queue and pushes sessions one at a time in arrival order; exceptions
     * are logged with throttling and the loop continues.
     */
    public class PelvemexSessionPushWorker implements Runnable {
        @Override
        public void run() {
            while (true) {
                try {
                    // Wait indefinitely until a message shows up.
                    Event event = pushPelvemexSessionRequestQueue.take();
                    logger.debug("PelvemexSessionPushWorker is running..." + event.toString());

                    pushPelvemexSessionTimer.start();

                    // Event user data that is not a PelvemexSession raises ClassCastException,
                    // which the catch below logs before the loop moves on to the next event.
                    pushPelvemexSessionToSecondary((PelvemexSession) event.getUserData());

                    pushPelvemexSessionTimer.stop();

                    LogThrottler.logDebug(logger, pushPelvemexSessionTimer.getName(), pushPelvemexSessionTimer.toString());
                } catch (Exception ex) {
                    LogThrottler.logDebug(logger, pushPelvemexSessionTimer.getName() + "-error", ex.toString());
                }
            }
        }
    }
}
