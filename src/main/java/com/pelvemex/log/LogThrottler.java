/*
 * Rate-limits logging per string key. A message goes out only when no timestamp is recorded for
 * its key, or when more time has passed since the recorded one than the key's interval. Two static
 * maps hold each key's interval and last publish time, and one lock makes the read-compare-write
 * in canLog atomic across threads. Callers either register a key and use canLog or the plain log
 * methods, or use the logEvery and logMessage variants, which register the key with the given
 * interval on first use. Unregistered keys are throttled at ten minutes.
 */
package com.pelvemex.log;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * LogThrottler helps logging of some statements at predefined interval instead
 * of once per occurrence either by registering a logging interval for a key or
 * specifying it explicitly. Uses com.pelvemex.util.Log for logging the messages.
 *
 */
public class LogThrottler {

    private static final long ONE_MINUTE_IN_MS = 1 * 60 * 1000;

    private static final long ONE_MINUTE = 1 * 60 * 1000;
    private static final long FIVE_MINUTES = 5 * 60 * 1000;
    private static final long TEN_MINUTES = 10 * 60 * 1000;
    private static final long ONE_HOUR = 60 * 60 * 1000;
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;
    private static final long ONE_WEEK = 7 * 24 * 60 * 60 * 1000;
    /**
     * Used for ONE_TIME keys: elapsed time never exceeds Long.MAX_VALUE, so after the first
     * publish the key never logs again until its timestamp is removed.
     */
    private static final long ONE_TIME = Long.MAX_VALUE;

    /**
     * Guards compound updates across both maps; the maps are concurrent only for single
     * operations.
     */
    private static Object lock = new Object();
    /**
     * Within this class, entries are removed only by removeAll, so one entry stays for each
     * distinct key.
     */
    private static Map<String, LogInterval> lastPublishedInterval = new ConcurrentHashMap<String, LogInterval>();
    /**
     * Last publish time in epoch milliseconds per key; entries are cleared by
     * removeFromPublishedTimestamp and removeAll.
     */
    private static Map<String, Long> lastPublishedTimestamp = new ConcurrentHashMap<String, Long>();

    /**
     * Check if the log should be published at this time or not.
     */
    public static boolean canLog(String key) {
        // By default, if the key is not found in the map lastPublishedTimestamp,
        // it will be put in the map except when explicitly set to not updateTimestamp
        // in another canLog method
        return canLog(key, true);
    }

    /**
     * With updateTimestamp false the check is read-only: a key with no timestamp then returns true
     * on every call.
     */
    public static boolean canLog(String key, boolean updateTimestamp) {
        // A null key is always suppressed.
        if (key == null) {
            return false;
        }

        synchronized (lock) {
            Long timestamp = lastPublishedTimestamp.get(key);
            if (timestamp == null) {
                timestamp = System.currentTimeMillis();
                if (updateTimestamp) {
                    lastPublishedTimestamp.put(key, timestamp);
                }
                return true;
            } else {
                long interval = getInterval(key);
                // The comparison is strictly greater. For a TEN_MIN key published at t=0, a call
                // at t=600,000 ms is suppressed, while one at t=600,001 publishes and resets the
                // timestamp.
                if (System.currentTimeMillis() - timestamp > interval) {
                    if (updateTimestamp) {
                        lastPublishedTimestamp.put(key, System.currentTimeMillis());
                    }
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Gets the logging interval corresponding to a key.
     *
     * @param key key
     * @return logging interval
     */
    private static long getInterval(String key) {
        // The lock is reentrant, so calling this from inside canLog's synchronized block does not
        // deadlock.
        synchronized (lock) {
            LogInterval interval = lastPublishedInterval.get(key);
            
            if (interval == null) {
                return TEN_MINUTES;
            }

            if (LogInterval.ONE_MIN.equals(interval)) {
                return ONE_MINUTE;
            } else if (LogInterval.FIVE_MIN.equals(interval)) {
                return FIVE_MINUTES;
            } else if (LogInterval.HOUR.equals(interval)) {
                return ONE_HOUR;
            } else if (LogInterval.DAY.equals(interval)) {
                return ONE_DAY;
            } else if (LogInterval.WEEK.equals(interval)) {
                return ONE_WEEK;
            } else if (LogInterval.TEN_MIN.equals(interval)) {
                return TEN_MINUTES;
            } else {
                // Only ONE_TIME reaches this branch, since every other constant is matched above.
                return ONE_TIME;
            }
        }
    }

    /**
     * Register a key with its logging interval.
     *
     * @param key key
     * @param interval log interval
     */
    public static void register(String key, LogInterval interval) {
        synchronized (lock) {
            // Overwrites any earlier interval; an existing timestamp is kept, so the new interval
            // counts from the last publish.
            lastPublishedInterval.put(key, interval);
        }
    }

    /**
     * Logs the message through com.pelvemex.util.Log only if its identifier is
     * allowed to log at this time; returns null otherwise.
     */
    public static String log(Log.Message m, Object... args) {
        // Throttles on the message identifier, so every call for the same message shares one slot
        // whatever its arguments; returns null when suppressed.
        if (canLog(m.getIdentifier())) {
            return Log.log(m, args);
        } else {
            return null;
        }
    }

    public static String logWithDetails(String key, Log.Message m, Object[] args, AlertMessage.AlertState state, String sourceObjId,
            String affected, String action) {
        // Throttling uses the caller's key, not the message identifier.
        if (canLog(key)) {
            return Log.logWithDetails(m, args, state, sourceObjId, affected, action);
        } else {
            return null;
        }
    }

    public static void logInfo(Logger rootLogger, String key, String logInfo) {
        if (canLog(key)) {
            Log.logInfo(rootLogger, logInfo);
        }
    }

    public static void logDebug(Logger rootLogger, String key, String logDebug) {
        if (canLog(key)) {
            Log.logDebug(rootLogger, logDebug);
        }
    }

    public static void logWarn(Logger rootLogger, String key, String logWarn) {
        if (canLog(key)) {
            // Writes directly to the given logger, unlike logInfo and logDebug, which go through
            // Log.
            rootLogger.warn(logWarn);
        }
    }

    public static void logError(Logger rootLogger, String key, String logError) {
        if (canLog(key)) {
            rootLogger.error(logError);
        }
    }

    public static String logEveryTenMins(Log.Message m, Object... args) {
        return logFormattedMessage(m, LogInterval.TEN_MIN, args);
    }

    public static String logEveryTenMins(String key, Log.Message m, Object... args) {
        return logFormattedMessage(key, m, LogInterval.TEN_MIN, args);
    }

    public static String logEveryFiveMins(Log.Message m, Object... args) {
        return logFormattedMessage(m, LogInterval.FIVE_MIN, args);
    }

    public static String logEveryFiveMins(String key, Log.Message m, Object... args) {
        return logFormattedMessage(key, m, LogInterval.FIVE_MIN, args);
    }

    public static String logHourly(Log.Message m, Object... args) {
        return logFormattedMessage(m, LogInterval.HOUR, args);
    }

    public static String logHourly(String key, Log.Message m, Object... args) {
        return logFormattedMessage(key, m, LogInterval.HOUR, args);
    }

    public static String logDaily(String key, Log.Message m, Object... args) {
        return logFormattedMessage(key, m, LogInterval.DAY, args);
    }

    public static String logDaily(Log.Message m, Object... args) {
        return logFormattedMessage(m, LogInterval.DAY, args);
    }

    public static String logWeekly(Log.Message m, Object... args) {
        return logFormattedMessage(m, LogInterval.WEEK, args);
    }

    public static String logWeekly(String key, Log.Message m, Object... args) {
        return logFormattedMessage(key, m, LogInterval.WEEK, args);
    }

    public static String logOneTime(String key, Log.Message m, Object... args) {
        return logFormattedMessage(key, m, LogInterval.ONE_TIME, args);
    }

    private static String logFormattedMessage(Log.Message m, LogInterval interval, Object... args) {
        return logFormattedMessage(null, m, interval, args);
    }

    private static String logFormattedMessage(String key, Log.Message m, LogInterval interval, Object... args) {
        // Without an explicit key the formatted text is the key, so the same message with
        // different arguments is throttled separately, and each distinct text adds map entries.
        String output = (key != null ? key : m.getFormattedMessage(args));

        // registering it here so that keys don't need to be registered explicitly
        synchronized (lock) {
            // Registers only when absent, so the first interval seen for a key wins; a later call
            // with a different interval keeps the original.
            if (lastPublishedInterval.get(output) == null) {
                register(output, interval);
            }
        }

        if (canLog(output)) {
            Log.log(m, args);
        }

        // Returns the formatted text even when the log was suppressed, unlike log(), which returns
        // null.
        return m.getFormattedMessage(args);
    }

    public static String logMessage(Log.Message m, LogInterval interval, Object... args) {
        return logFormattedMessage(m, interval, args);
    }

    public static String logMessage(String key, Log.Message m, LogInterval interval, Object... args) {
        return logFormattedMessage(key, m, interval, args);
    }

    public static int getSizeLastPubTs() {
        return lastPublishedTimestamp.size();
    }

    public static int getSizeLastPubInterval() {
        return lastPublishedInterval.size();
    }

    public static Map<String, LogInterval> getLastPublishedInterval() {
        // Returns the internal map itself, so changes made by the caller affect throttling.
        return lastPublishedInterval;
    }

    public static Map<String, Long> getLastPublishedTimestamp() {
        return lastPublishedTimestamp;
    }

    public static void removeFromPublishedTimestamp(String key) {
        // Runs without the lock. Afterwards the next canLog for the key returns true, while its
        // interval stays registered.
        lastPublishedTimestamp.remove(key);
    }

    @VisibleForTesting
    public static void removeAll() {
        synchronized (lock) {
            lastPublishedInterval.clear();
            lastPublishedTimestamp.clear();
        }
    }
}
