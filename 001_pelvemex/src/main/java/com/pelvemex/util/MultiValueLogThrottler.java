package com.pelvemex.util;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * MultiValueLogThrottler is a class to throttle logging of many messages.
 * 
 * What is a LogMessage? A log message has a key and multiple names/targets that
 * are affected (eg. datastore names, vm names)
 * 
 * For every such log message, MultiValuedLogThrottler allows aggregation of the
 * names and return a single log message. It takes a throttling time period.
 * 
 * addThrottlerPeriodInMS sets the period to throttle messages. Attempting to log
 * the same set of messages before this period will not result in any log
 * messages.
 * 
 * clearMessages clears the log between cycles of calling trackLogMessage()s and
 * logMessages();
 * 
 * trackLogMessage track a single log message (an id and object name). Note: an
 * id can be tracked for a different object name.
 * 
 * logMessages logs all of the tracked messages. Note, no name display will be
 * > MAX_NAMES. If the total number of names is > MAX_NAMES, then the logger
 * will truncate out the extra names.
 */

public class MultiValueLogThrottler {
    private Logger logger = Logger.getLogger("util");

    // Note: we display subset of the names, as there can be large number of
    // names which will grow the logger table.
    private static final int MAX_NAMES = 10;

    /**
     * A set per message, so tracking the same name twice for a message keeps one copy.
     */
    private Multimap<Log.Message, String> logMesgToMap = HashMultimap.create();

    private HashMap<Log.Message, ThrottlerData> logMesgThrottler = new HashMap<Log.Message, ThrottlerData>();

    public MultiValueLogThrottler() {

    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Creating a key starts both timestamps at 0. Updating only changes the period and keeps prior
     * timestamps and names.
     */
    public void addThrottlerPeriodInMS(Log.Message key, long value) {
        if (key == null) {
            throw new IllegalArgumentException();
        }

        ThrottlerData data = logMesgThrottler.get(key);
        if (data == null) {
            data = new ThrottlerData(key, value, 0, 0);
        } else {
            data.period = value;
        }

        logger.debug("Add period for " + key.getIdentifier() + ", period(ms): " + data.period);

        logMesgThrottler.put(key, data);
    }

    public long getThrottlerPeriod(Log.Message key) {
        ThrottlerData data = logMesgThrottler.get(key);
        if (data != null) {
            return data.period;
        }
        return 0;
    }

    /**
     * Also drops periods, so trackLogMessage then rejects every key until periods are added again.
     */
    public void clearAll() {
        logMesgToMap.clear();
        logMesgThrottler.clear();
    }

    public void clearMessages() {
        // note, we are not clearing the logMesgThrottler as we want to still be
        // able to lookup!
        logMesgToMap.clear();
    }

    /**
     * A key:objectName
     * 
     * commit key, objectName into log buffer
     */
    public void trackLogMessage(Log.Message key, String objectName) {
        // Null key or name, or a key without a period, is rejected with IllegalArgumentException.
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        if (objectName == null) {
            throw new IllegalArgumentException("objectName is null for key=" + key.getIdentifier());
        }

        ThrottlerData data = logMesgThrottler.get(key);
        if (data == null) {
            throw new IllegalArgumentException("Key has not throttling configuration: " + key.getIdentifier());
        }

        // Marks activity after the last log, which ThrottlerData.canLog requires before logging
        // again.
        data.lastSeenInMs = System.currentTimeMillis();

        // Note that logMesgToMap set of values are per key.
        this.logMesgToMap.put(key, objectName);
    }

    public Collection<String> getAffectedObjects(Log.Message key) {
        return this.logMesgToMap.get(key);
    }

    /**
     * Logs every message that is loggable at the calling time and records
     * when and with which names it was logged.
     */
    public int logMessages() {
        // One timestamp for every message logged in this pass.
        long now = Calendar.getInstance().getTimeInMillis();

        // Per key, get its set of names, truncate to MAX_NAMES if required,
        // and finally log.
        int count = 0;
        for (Log.Message key : getLoggableMessages()) {
            // The cast holds because a HashMultimap returns a Set view.
            Set<String> objects = (Set<String>) this.logMesgToMap.get(key);

            // Update throttler data as we need to log!
            ThrottlerData data = this.logMesgThrottler.get(key);
            data.lastLoggedInMs = now;
            // Copied, because the view empties when clearMessages runs.
            data.lastSeenNames = new HashSet<String>(objects);

            Log.log(key, truncateObjectNames(objects).toString());
            count++;
        }

        return count;
    }

    /**
     * Returns the input itself when it has at most MAX_NAMES entries. Otherwise returns the first
     * 10 in iteration order plus a count line, so 13 names give 10 names and "plus 3 more".
     */
    protected Set<String> truncateObjectNames(Set<String> names) {
        Set<String> result = new LinkedHashSet<String>();
        if (names == null) {
            return result;
        }

        // Note: iterator on the names
        if (names.size() <= MAX_NAMES) {
            return names;
        }

        // Collect first set of content!
        for (String name : names) {
            if (result.size() < MAX_NAMES) {
                result.add(name);
            } else {
                if (names.size() > MAX_NAMES) {
                    result.add("plus " + (names.size() - MAX_NAMES) + " more");
                }
                break;
            }
        }

        return result;
    }

    /**
     * Returns all of the loggable messages at the calling time.
     */
    protected Collection<Log.Message> getLoggableMessages() {
        // Only keys with at least one tracked name and a configured period are considered.
        Collection<Log.Message> res = new HashSet<Log.Message>();

        long now = Calendar.getInstance().getTimeInMillis();

        for (Log.Message key : logMesgToMap.keySet()) {
            Set<String> value = (Set<String>) this.logMesgToMap.get(key);
            if (value.size() > 0) {
                ThrottlerData data = this.logMesgThrottler.get(key);
                if (data != null) {
                    if (data.canLog(now, value)) {
                        res.add(key);
                    }
                }
            }
        }
        return res;
    }

    /**
     * Per-message period and the time and names of its last log.
     */
    class ThrottlerData {
        Log.Message key;
        long period;
        long lastSeenInMs;
        long lastLoggedInMs;
        // names included in the last logged message; new names allow logging
        // again within a 'period'.
        Set<String> lastSeenNames;

        public ThrottlerData(Log.Message key, long period, long lastSeenInMs, long lastLoggedInMs) {
            this.key = key;
            this.period = period;
            this.lastSeenInMs = lastSeenInMs;
            this.lastLoggedInMs = lastLoggedInMs;
            this.lastSeenNames = new HashSet<String>();
        }

        /**
         * Example with period 60000 and a last log at 1000: a check at 61001 logs. A check at
         * 30000 logs only if a name is not in lastSeenNames. Dropped names never trigger a log.
         */
        public boolean canLog(long now, Set<String> names) {
            // if (we were not seen) then exit.
            if (this.lastSeenInMs < this.lastLoggedInMs) {
                return false;
            }

            // if (we've crossed thresholds) then log
            if (this.lastLoggedInMs + this.period < now) {
                return true;
            }

            // if (we have differences in the sets of items) then log
            if (!lastSeenNames.containsAll(names)) {
                return true;
            }

            return false;
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append("ThrottlerData: ");
            buf.append("key=");
            buf.append(this.key.getIdentifier());
            buf.append(", period=");
            buf.append(this.period);
            buf.append(", lastSeenInMs=");
            buf.append(this.lastSeenInMs);
            buf.append(", lastLoggedInMs=");
            buf.append(this.lastLoggedInMs);
            buf.append(", lastSeenNames=");
            buf.append(this.lastSeenNames);
            return buf.toString();
        }
    }
}
