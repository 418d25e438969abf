package com.pelvemex.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Throttle state is static and process-wide, keyed by string. Entries are never removed.
 */
public class LogThrottler {
    private static final long ONE_MINUTE_IN_MS = 60L * 1000L;
    private static final long SHORT_TIME = ONE_MINUTE_IN_MS;
    private static final long MEDIUM_TIME = 5 * ONE_MINUTE_IN_MS;
    private static final long LONG_TIME = 10 * ONE_MINUTE_IN_MS;
    private static final long ONE_HOUR = 60 * ONE_MINUTE_IN_MS;
    private static final long ONE_DAY = 24 * ONE_HOUR;
    private static final long ONE_WEEK = 7 * ONE_DAY;

    //Allows multiple intervals with 10 min as default. Does not support very short intervals.
    public enum LogInterval {
        SHORT, MEDIUM, LONG, HOUR, DAY, WEEK
    };

    /**
     * One lock around the read, compare and update in canLog, so two threads cannot both pass for
     * the same window.
     */
    private static Object lock = new Object();
    private static Map<String, LogInterval> lastPublishedInterval = new ConcurrentHashMap<>();
    private static Map<String, Long> lastPublishedTimestamp = new ConcurrentHashMap<>();

    /**
     * Return true if the event should be logged. This needs to maintain time
     * intervals which are different.
     * 
     * return: true if the caller can log the thing. false if not.
     */
    public static boolean canLog(String key) {
        if (key == null) {
            return false;
        }
        synchronized (lock) {
            Long timestamp = lastPublishedTimestamp.get(key);
            // The first call for a key is always allowed and starts its window.
            if (timestamp == null) {// This is the first time.
                timestamp = System.currentTimeMillis();
                lastPublishedTimestamp.put(key, timestamp);
                return true;
            }

            // Get the frequency to lookup the interval map.
            long interval = getInterval(key);// Time before which we cant publish.

            // Strictly after the window. With the default 600,000 ms, a key logged at t is next
            // allowed once now exceeds t + 600000, and the window restarts from then.
            if (System.currentTimeMillis() > (timestamp + interval)) {// Update the timestamp of the last time.
                lastPublishedTimestamp.put(key, System.currentTimeMillis());
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Unregistered keys and LONG both fall through to 10 minutes.
     */
    private static long getInterval(Object key) {
        synchronized (lock) {
            // Get the interval and return appropriate value

            LogInterval interval = lastPublishedInterval.get(key);
            if (interval == null) {
                return LONG_TIME;
            }

            if (LogInterval.SHORT.equals(interval)) {
                return SHORT_TIME;
            }

            if (LogInterval.MEDIUM.equals(interval)) {
                return MEDIUM_TIME;
            }

            if (LogInterval.HOUR.equals(interval)) {
                return ONE_HOUR;
            }

            if (LogInterval.DAY.equals(interval)) {
                return ONE_DAY;
            }

            if (LogInterval.WEEK.equals(interval)) {
                return ONE_WEEK;
            }

            // For other cases return the default.
            return LONG_TIME;
        }
    }

    /**
     * Register an interval for a particular key.
     */
    public static void register(String key, LogInterval interval) {
        synchronized (lock) {
            lastPublishedInterval.put(key, interval);
        }
    }

    /**
     * Throttled by message identifier, so calls with different arguments share one window.
     */
    public static void log(Log.Message m, Object... args) {
        if (canLog(m.getIdentifier())) {
            Log.log(m, args);
        }
    }

    /**
     * Log a debug message only if the caller can log the message.
     * 
     * @param logger
     * @param key
     * @param message
     */
    public static void logDebug(Logger logger, String key, String message) {
        if (canLog(key)) {
            logger.debug(message);
        }
    }

    /**
     * Log a warn message only if the caller can log the message.
     * 
     * @param logger
     * @param key
     * @param message
     */
    public static void logWarn(Logger logger, String key, String message) {
        if (canLog(key)) {
            logger.warn(message);
        }
    }

    /**
     * Log a message only once in an hour
     * 
     * @param m
     * @param args
     */
    public static String logHourly(Log.Message m, Object... args) {
        return logFormattedMessage(m, LogInterval.HOUR, args);
    }

    /**
     * Log a message only once in a day
     * 
     * @param m
     * @param args
     */
    public static String logDaily(Log.Message m, Object... args) {
        return logFormattedMessage(m, LogInterval.DAY, args);
    }

    /**
     * Log a message only once in a week
     * 
     * @param m
     * @param args
     */
    public static String logWeekly(Log.Message m, Object... args) {
        return logFormattedMessage(m, LogInterval.WEEK, args);
    }

    /**
     * Keyed on the formatted text, so each distinct argument set gets its own window. The first
     * interval registered for that text is kept. The text is returned whether or not it was
     * logged.
     */
    private static String logFormattedMessage(Log.Message m, LogInterval interval, Object... args) {
        String output = m.getFormattedMessage(args);
        synchronized (lock) {
            if (lastPublishedInterval.get(output) == null) {
                LogThrottler.register(output, interval);
            }
        }
        if (canLog(output)) {
            Log.log(m, args);
        }
        return output;
    }
}
