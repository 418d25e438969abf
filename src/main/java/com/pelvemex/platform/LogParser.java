/*
 * Runs a ParseLogTask over the log file on a fixed schedule through a single eagerly created
 * singleton. Construction registers two throttled log keys and reads the monitoring interval, in
 * seconds, from the snmp.log.monitoring.interval constant. start first gives the task one
 * synchronous pass over the ".backup" copy of the configured log file when that copy exists, then
 * schedules the same task instance at the fixed rate; destroy shuts the scheduler down. The
 * scheduled flag, guarded by the instance monitor, turns repeated start or destroy calls into
 * no-ops.
 */
package com.pelvemex.platform;

import com.pelvemex.util.Constants;
import com.pelvemex.util.LogThrottler;
import com.pelvemex.util.PerformanceTimer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * LogParser: Opens the log file periodically and goes through each line of the log, sends the alert info to
 * the SNMP agent if it is of interest
 */
public class LogParser {
    private static final Logger logger = Logger.getLogger("monitor");

    private ScheduledExecutorService scheduledParser;
    private long logMonitoringInterval;
    private boolean scheduled = false;

    public static PerformanceTimer processLogTimer = new PerformanceTimer("processLogTimer");
    public static PerformanceTimer processLogLineTimer = new PerformanceTimer("processAlert");

    private static final LogParser instance = new LogParser();

    public static LogParser getInstance() {
        return instance;
    }

    private LogParser() {
        scheduledParser = null;
        LogThrottler.register("LogParser.processLogTimer", LogThrottler.LogInterval.LONG);
        LogThrottler.register("LogParser.processLogLineTimer", LogThrottler.LogInterval.LONG);
        logMonitoringInterval = Constants.getAsLong("snmp.log.monitoring.interval");
    }

    public synchronized void start() {
        if (scheduled) {
            logger.debug("LogParser: start(): already scheduled");
            return;
        }

        // The backup pass and every scheduled run use this one task object.
        ParseLogTask parseLogTask = new ParseLogTask();

        // try to read the backup file if exists
        try {
            // With the default path this is /var/log/pelvemex/event/event.log.backup.
            String backupFileName = Constants.get("log.file.path", "/var/log/pelvemex/event/event.log") + ".backup";
            Path backupFilePath = Paths.get(backupFileName);
            if (Files.exists(backupFilePath)) {
                parseLogTask.readLog(backupFileName);
            }
        } catch (Throwable e) {
            logger.error("Exception while reading backup log file", e);
        }

        // continue on with the current log file
        scheduledParser = Executors.newScheduledThreadPool(1);
        // The first run comes one full interval after start, for example 30 seconds later when the
        // interval is 30.
        scheduledParser.scheduleAtFixedRate(parseLogTask, logMonitoringInterval, logMonitoringInterval, TimeUnit.SECONDS);
        scheduled = true;
        logger.debug("LogParser: start(): scheduled successfully");
    }

    public synchronized void destroy() {
        if (!scheduled) {
            logger.debug("LogParser: destroy(): already unscheduled");
            return;
        }
        // Periodic runs stop after shutdown; the next start builds a fresh executor, so the parser
        // can be restarted.
        scheduledParser.shutdown();
        scheduled = false;
        logger.debug("LogParser: destroy(): Cancelled log monitor");
    }

    static final int MAX_MESSAGES = 10;

}
