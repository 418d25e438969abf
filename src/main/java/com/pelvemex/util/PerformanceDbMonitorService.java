/*
 * Watches the performance database on a daemon thread when the platform runs two databases, and
 * turns failed probes into delayed, throttled log messages, a PERFORMANCE_DB_UP event and one
 * restart attempt. onServerStart starts the thread. run sleeps one monitor interval, then calls
 * checkAndAlertPerfDbState, which probes the database with a 15-second timeout and passes the
 * outcome to recordPerfDbDown or recordPerfDbUp. Those two share the down-time counter, the
 * restart flag and the down/up flags, and each resets the other side's delay throttler so a change
 * of state restarts its reporting delay. getCachedPerfDbState exposes the latest probe result to
 * other threads.
 */
package com.pelvemex.util;

import com.pelvemex.collector.Collector;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PerfStatsNormalizedSystemDataPoint;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetPerfStatsSystem;
import com.pelvemex.db.transactions.GetPerfStatsVd;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.ha.HaManager;
import com.pelvemex.ipc.client.UiServiceFactory;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.platform.Platform;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Log.Message;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * This class monitors the performance database state in dual database
 * configuration. The monitor checks the state periodically. If the
 * database is unreachable, we record the error in log. The error is only
 * reported once the configured delay is reached; after that it is
 * throttled to the configured reporting interval. If the database stays
 * down long enough, one restart of it is tried.
 *
 */
public class PerformanceDbMonitorService implements ManagementService, Runnable {
    public static final String SERVICE_NAME = "PerformanceDbMonitorService";

    /**
     * Each setting is read in minutes and converted to milliseconds; the 60L promotes the int to
     * long, so 1440 minutes becomes 86,400,000 ms without int overflow.
     */
    protected static long MONITOR_INTERVAL_IN_MS = Constants.getAsInt("performance.database.status.monitor.interval.in.min",
            2) * 60L * 1000;
    protected static long REPORT_DB_DOWN_DELAY_IN_MS = Constants.getAsInt("performance.database.down.reporting.delay.in.min",
            60) * 60L * 1000;
    protected static long REPORT_DB_DOWN_INTERVAL_IN_MS = Constants.getAsInt("performance.database.down.reporting.interval.in.min",
            24*60) * 60L * 1000;
    protected static long REPORT_DB_UP_DELAY_IN_MS = Constants.getAsInt("performance.database.up.reporting.delay.in.min",
            15) * 60L * 1000;
    /**
     * With the default 2-minute interval and 30-minute delay, perfDbDownTime reaches 30 minutes on
     * the fifteenth consecutive down check, which triggers the restart attempt.
     */
    protected static long RESTART_DB_DELAY_IN_MS = Constants.getAsInt("performance.database.restart.delay.in.min",
            30) * 60L * 1000;

    /**
     * Throttle key for the debug message logged on each failed probe; getInstance registers it at
     * an hourly interval.
     */
    private static final String THROTTLED_PERFORMANCE_DB_NOT_RESPONDING_KEY = "throttledPerfDbNoResponding";
    private static Logger logger = Logger.getLogger("util");

    private Thread workerThread;
    private boolean isRunnable;
    private static PerformanceDbMonitorService instance;
    /**
     * Down time is counted, not clocked: each down check adds one monitor interval, and a healthy
     * check or an unreported down state sets it back to 0.
     */
    protected long perfDbDownTime = 0;
    /**
     * Set after the first restart attempt, whether it succeeded or failed, so only one restart is
     * tried per outage.
     */
    protected boolean isRestartTried = false;
    /**
     * Written by the worker thread in isPerformanceDbResponding and read by other threads; it
     * starts true, so callers see the database as up before the first probe.
     */
    protected AtomicBoolean cachedPerfDbState = new AtomicBoolean(true);
    /**
     * Set by recordPerfDbDown and cleared only when run starts; while true, every healthy check
     * calls recordPerfDbUp.
     */
    private boolean isPerfDbDownBefore;
    /**
     * Keeps the PERFORMANCE_DB_UP event to one per outage; each down record clears it.
     */
    private boolean isPerfDbUpPublished;

    private DelayLogThrottler delayLogThrotter = new DelayLogThrottler();

    private PelvemexSystem pelvemexSystem = new PelvemexSystem();

    /**
     * Creates the singleton and registers the throttler keys on the first call only; synchronized
     * so concurrent first calls cannot create two instances or register keys twice.
     */
    public synchronized static PerformanceDbMonitorService getInstance() {
        if (instance == null) {
            instance = new PerformanceDbMonitorService();
            instance.registerDelayThrottlerKeys();
            LogThrottler.register(THROTTLED_PERFORMANCE_DB_NOT_RESPONDING_KEY, LogInterval.HOUR);
        }

        return instance;
    }

    protected PerformanceDbMonitorService() {
    }

    protected void registerDelayThrottlerKeys() {
        perfDbDownTime = 0L;
        delayLogThrotter.register(Message.PERFORMANCE_DB_IN_PRIMARY_IS_DOWN.getIdentifier(),
                Message.PERFORMANCE_DB_IN_PRIMARY_IS_DOWN,
                REPORT_DB_DOWN_DELAY_IN_MS,
                REPORT_DB_DOWN_INTERVAL_IN_MS);
        delayLogThrotter.register(Message.PERFORMANCE_DB_IN_SECONDARY_IS_DOWN.getIdentifier(),
                Message.PERFORMANCE_DB_IN_SECONDARY_IS_DOWN,
                REPORT_DB_DOWN_DELAY_IN_MS,
                REPORT_DB_DOWN_INTERVAL_IN_MS);
        delayLogThrotter.register(Message.PERFORMANCE_DB_IN_PRIMARY_IS_UP.getIdentifier(),
                Message.PERFORMANCE_DB_IN_PRIMARY_IS_UP,
                REPORT_DB_UP_DELAY_IN_MS,
                Long.MAX_VALUE,
                true);
        delayLogThrotter.register(Message.PERFORMANCE_DB_IN_SECONDARY_IS_UP.getIdentifier(),
                Message.PERFORMANCE_DB_IN_SECONDARY_IS_UP,
                REPORT_DB_UP_DELAY_IN_MS,
                Long.MAX_VALUE,
                true);
    }

    /**
     * Clears the down counter and restart flag along with the down throttlers, so the next outage
     * starts both its report delay and its restart delay from zero.
     */
    private void resetDelayThrottlerForPerfDbDown() {
        perfDbDownTime = 0L;
        isRestartTried = false;
        delayLogThrotter.reset(Message.PERFORMANCE_DB_IN_PRIMARY_IS_DOWN.getIdentifier());
        delayLogThrotter.reset(Message.PERFORMANCE_DB_IN_SECONDARY_IS_DOWN.getIdentifier());
    }

    /**
     * Called on each down record, so a later recovery must again wait the full up delay before it
     * is reported.
     */
    private void resetDelayThrottlerForPerfDbUp() {
        delayLogThrotter.reset(Message.PERFORMANCE_DB_IN_PRIMARY_IS_UP.getIdentifier());
        delayLogThrotter.reset(Message.PERFORMANCE_DB_IN_SECONDARY_IS_UP.getIdentifier());
    }
    @Override
    public void onServerStart() throws Exception {
        // Without a dual database no thread is started, and onServerStop makes the same check.
        if (isDualDb()) {
            Log.log(Message.SERVICE_STARTING, SERVICE_NAME);
            workerThread = new Thread(this);
            workerThread.setName("performanceDb-monitor");
            workerThread.setDaemon(true);
            // Set before start so the loop in run does not exit at once.
            isRunnable = true;
            workerThread.start();
            Log.log(Message.SERVICE_STARTED, SERVICE_NAME);
        } else {
            Log.logDebug(logger, "Dual db is not supported. Skip starting " + SERVICE_NAME);
        }
    }

    @Override
    public void onServerStop() throws Exception {
        if (isDualDb()) {
            Log.log(Message.SERVICE_STOPPING, SERVICE_NAME);
            // Clearing isRunnable and then interrupting wakes the thread from its sleep; run
            // catches the interruption and its loop condition then ends the thread.
            isRunnable = false;
            resetDelayThrottlerForPerfDbDown();
            resetDelayThrottlerForPerfDbUp();
            if (workerThread != null) {
                workerThread.interrupt();
            }
            Log.log(Message.SERVICE_STOPPED, SERVICE_NAME);
        } else {
            Log.logDebug(logger, "Dual db is not supported. Skip stopping." + SERVICE_NAME);
        }
    }

    @Override
    public void run() {
        // Reset each time the thread starts, so stopping and restarting the service forgets any
        // earlier outage.
        isPerfDbDownBefore = false;
        isRestartTried = false;
        perfDbDownTime = 0L;
        while (isRunnable) {
            try {
                // The first check happens only after one full interval, and an interrupt during
                // the sleep skips that round's check.
                Thread.sleep(MONITOR_INTERVAL_IN_MS);
                checkAndAlertPerfDbState();
            } catch (Throwable t) {
                logger.debug(Thread.currentThread().getName() + " is interrupted! Detail:" + t
                        .toString());
            }
        }
    }

    private void checkAndAlertPerfDbState() {
        try {
            // When OOB is not reported completed, or reading it fails, the round is skipped
            // without touching any state.
            if (!isOobCompleted()) {
                return;
            }

            // A healthy answer clears the restart flag and down counter, and reports recovery only
            // if a down record was made since the thread started.
            if (isPerformanceDbResponding()) {
                isRestartTried = false;
                perfDbDownTime = 0L;
                if (isPerfDbDownBefore) {
                    recordPerfDbUp();
                }
            } else {
                // Check primary or secondary
                if (isPrimary()) {
                    // On the primary an outage is recorded only while the file system accepts
                    // files; otherwise the down state is dropped, so no alert or restart follows.
                    if (isFsRunning()) {
                        recordPerfDbDown();
                    } else {
                        resetDelayThrottlerForPerfDbDown();
                    }
                } else {
                    // A secondary records its own outage only when the primary's database answers
                    // or cannot be asked; when both are down the down state is reset.
                    if (isPrimaryPerfDbResponding()) {
                        recordPerfDbDown();
                    } else {
                        resetDelayThrottlerForPerfDbDown();
                    }
                }
            }

        } catch (Throwable t) {
            logger.error("Unexpected exception:" + Log.backtrace(t));
        }
    }

    /**
     * Logs the throttled up message for this controller's role, then clears the down state so a
     * new outage starts its delays afresh.
     */
    private void recordPerfDbUp() {
        if (isPrimary()) {
            delayLogThrotter.log(Message.PERFORMANCE_DB_IN_PRIMARY_IS_UP.getIdentifier(),
                    getControllerId());
            // Only the primary publishes the PERFORMANCE_DB_UP event, once per recovery.
            if (!isPerfDbUpPublished) {
                Event event = new Event(EventType.PERFORMANCE_DB_UP, null);
                EventService.getInstance().publish(event);
                isPerfDbUpPublished = true;
            }
        } else {
            delayLogThrotter.log(Message.PERFORMANCE_DB_IN_SECONDARY_IS_UP.getIdentifier(),
                    getControllerId());
        }
        resetDelayThrottlerForPerfDbDown();
    }

    /**
     * Besides the delayed message, a support-log copy is written through logEveryFiveMins on every
     * down check.
     */
    private void recordPerfDbDown() {
        if (isPrimary()) {
            delayLogThrotter.log(Message.PERFORMANCE_DB_IN_PRIMARY_IS_DOWN.getIdentifier(),
                    getControllerId());
            LogThrottler.logEveryFiveMins(Message.PERFORMANCE_DB_IN_PRIMARY_IS_DOWN_SUPPORT_LOG,
                    getControllerId());
        } else {
            delayLogThrotter.log(Message.PERFORMANCE_DB_IN_SECONDARY_IS_DOWN.getIdentifier(),
                    getControllerId());
            LogThrottler.logEveryFiveMins(Message.PERFORMANCE_DB_IN_SECONDARY_IS_DOWN_SUPPORT_LOG,
                    getControllerId());
        }
        resetDelayThrottlerForPerfDbUp();
        isPerfDbDownBefore = true;
        isPerfDbUpPublished = false;
        // For example, after seven consecutive down checks at 2 minutes, perfDbDownTime is 14
        // minutes, still below the 30-minute restart delay.
        perfDbDownTime += MONITOR_INTERVAL_IN_MS;

        if (perfDbDownTime >= RESTART_DB_DELAY_IN_MS && !isRestartTried) {
            try {
                // The restart runs while holding the Platform lock, which the inner finally
                // releases even if the restart throws.
                Platform.acquireLock();
                try {
                    Platform.get().restartPostgresPerfDb();
                    Log.log(Message.PERFORMANCE_DB_TRY_RESTART);
                } finally {
                    Platform.releaseLock();
                }
            } catch (Throwable t) {
                logger.error("Failed to restart performance database:" + Log.backtrace(
                        t));
            } finally {
                // Set in finally, so a failed attempt also counts; no second restart follows until
                // a healthy check or a reset clears the flag.
                isRestartTried = true;
            }
        }
    }

    void debug(String message) {
        if (Constants.getDelayLogThrottler()) {
            logger.debug(message);
        }
    }

    protected boolean isDualDb() {
        return Platform.get().isDualDb();
    }

    protected String getControllerId() {
        return HaManager.getControllerId();
    }

    /**
     * The probe runs as a PelvemexTaskWithTimeout with a 15-second limit; any Throwable from
     * startWithTimeOut means down, and both outcomes update cachedPerfDbState.
     */
    protected boolean isPerformanceDbResponding() {
        try {
            // check perf DB by querying perf database
            PelvemexTaskWithTimeout syncTask = new PelvemexTaskWithTimeout() {
                @Override
                public void run() {
                    // The primary reads the current system data point and compares its sample time
                    // with the collector's last live-update time; the secondary only runs a
                    // one-row VD stats query for the current instant, so success alone means up.
                    if (isPrimary()) {
                        Date lastLiveUpdateCollectionTime = null;
                        Date latestPerfSystemCurrentDPTime = null;
                        try {
                            PerfStatsNormalizedSystemDataPoint dp = new GetPerfStatsSystem().systemPerfStatsCurrent();
                            latestPerfSystemCurrentDPTime = dp.sample_ts;
                            lastLiveUpdateCollectionTime = Collector.getCollector().getLastLiveUpdateCollectionTime();
                        } catch (Throwable t) {
                            throw new RuntimeException(t);
                        }
                        // The latest stats should be earlier than last live update
                        // collection time. In some cases, there are discrepancy and
                        // latestPerfSystemCurrentDPTime might be later than then the last live
                        // update collection time due to cpu hang. Therefore, we add a limit to
                        // ignore those cases.
                        if (lastLiveUpdateCollectionTime != null &&
                                latestPerfSystemCurrentDPTime != null &&
                                lastLiveUpdateCollectionTime.getTime() -
                                        latestPerfSystemCurrentDPTime.getTime() > 30L *
                                Collector.LiveUpdateIntervalMilliseconds) {
                            throw new RuntimeException("System performance current data point " +
                                    "is falling far behind Collector, something is wrong in " +
                                    "performance database.");
                        }
                    } else {
                        try {
                            Date date = new Date();
                            new GetPerfStatsVd().vdPerfStats(date, date, DatabaseOperation.Ordering.NONE, 1, null, null);
                        } catch (Throwable t) {
                            throw new RuntimeException(t);
                        }
                    }
                }
            };
            syncTask.startWithTimeOut("Check performance database status",
                    15000L);
        } catch (Throwable t) {
            // Logged through the throttle key registered in getInstance, so repeated failures
            // don't flood the debug log.
            LogThrottler.logDebug(logger, THROTTLED_PERFORMANCE_DB_NOT_RESPONDING_KEY,
                    "Perf-Db is down. Reason: " + t.getMessage());
            cachedPerfDbState.set(false);
            return false;
        }

        cachedPerfDbState.set(true);
        return true;
    }

    protected boolean isFsRunning() {
        return Util.isRealstoreAcceptingFiles();
    }

    protected boolean isPrimary() {
        return HaManager.isPrimary();
    }

    /**
     * A PersistenceException counts as not completed, which makes checkAndAlertPerfDbState skip
     * the round.
     */
    protected boolean isOobCompleted() {
        try {
            return pelvemexSystem.getOobCompleted();
        } catch (PersistenceException pe) {
            logger.error("Get OOB completed failed: " + Log.backtrace(pe));
            return false;
        }
    }

    /**
     * Asks the primary over Thrift; any Thrift exception returns true, so a secondary that cannot
     * reach the primary still records its own outage.
     */
    protected boolean isPrimaryPerfDbResponding() {
        try {
            if (UiServiceFactory.getSystemManagementService().isPrimaryPerfDbResponding()) {
                return true;
            } else {
                return false;
            }
        } catch (PelvemexThriftException e) {
            return true;
        } catch (TException e) {
            return true;
        }
    }

    /**
     * Single-database platforms always get true; only dual-database ones get the latest probe
     * result.
     */
    public boolean getCachedPerfDbState() {
        if (isDualDb()) {
            return cachedPerfDbState.get();
        }

        return true;
    }
}
