/*
 * Schedules a RotateLogTask at a fixed rate on a single-thread scheduler held by an eagerly
 * created singleton. A scheduled flag, guarded by the instance monitor, makes repeated start or
 * destroy calls no-ops.
 */
package com.pelvemex.platform;

import com.pelvemex.util.Constants;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * LogRotator: Rotates the log file by splitting into the current file plus a backup file
 */
public class LogRotator {
    private static final Logger logger = Logger.getLogger("monitor");

    private static final LogRotator instance = new LogRotator();
    private boolean scheduled = false;
    private int logMonitoringIntervalMins;
    private ScheduledExecutorService scheduledTask;

    private LogRotator() {
        scheduledTask = null;
        // The interval is in minutes, with 15 passed to Constants as the default; the first check
        // runs one interval after start.
        logMonitoringIntervalMins = Constants.getAsInt("snmp.log.size.check.interval", 15);
    }

    public static LogRotator getInstance() {
        return instance;
    }

    public synchronized void start() {
        if (scheduled) {
            logger.debug("LogRotator: start(): already scheduled");
            return;
        }
        scheduledTask = Executors.newScheduledThreadPool(1);
        scheduledTask.scheduleAtFixedRate(new RotateLogTask(), logMonitoringIntervalMins, logMonitoringIntervalMins, TimeUnit.MINUTES);
        scheduled = true;
        logger.debug("LogRotator: start(): scheduled successfully");
    }

    public synchronized void destroy() {
        if (!scheduled) {
            logger.debug("LogRotator: destroy(): already unscheduled");
            return;
        }
        // Shutdown cancels further periodic runs, and the next start builds a new executor.
        scheduledTask.shutdown();
        scheduled = false;
        logger.debug("LogRotator: destroy(): Cancelled log rotator");
    }
}
