package com.pelvemex.util;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.pelvemex.util.Log.Message;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A {@code MultiValueLogThrottler} is used for logging messages on a periodic basis without logging at every access. Specifically,
 * you can register your interest in certain log messages, and how frequently you want them logged, and the
 * MultiValueLogThrottler will periodically write the log message in system logs.
 *
 */

//NOT thread safe
public class MultiValueLogThrottler {
    /**
     * Not thread safe, so every call has to come from one thread or use outside locking.
     */
    private Logger logger = Logger.getLogger("util");
    private final static int MAX_NAMES = 10;

    //NOTE this class assumes that a different set of logs should be emitted for every log message id
    //i.e. it would be inconsitent to emit one log item for one object name and another log
    //item for another object name for the same log message id.
    //The data structure is not very efficient - it should be as a 2-dimentional map.
    private Multimap<String, String> logMesgToMap = HashMultimap.create();
    private HashMap<String, ThrottlerData> logMesgThrottler = new HashMap<String, ThrottlerData>();

    public void setLogger(Logger logger)
    {
        this.logger = logger;
    }

    /**
     * Set the throttling period for key.
     * @param message
     * @param newPeriodInMs
     */
    public void addThrottlerPeriodInMS(Message message, long newPeriodInMs)
    {
        addThrottlerPeriodInMS(message.getIdentifier(), message, newPeriodInMs);
    }

    public void addThrottlerPeriodInMS(String key, Message message, long newPeriodInMs)
    {
        if (key == null)
        {
            throw new IllegalArgumentException();
        }

        // For a key that is already registered, only the period changes. The stored message and
        // its timestamps are kept and the message argument is ignored.
        ThrottlerData data = logMesgThrottler.get(key);
        if (data == null)
        {
            data = new ThrottlerData(message, newPeriodInMs, 0L, 0L);
        }
        else
        {
            data.setPeriodInMs(newPeriodInMs);
        }

        logger.debug("Add period for " + message.getIdentifier() + ", period(ms): " +
                newPeriodInMs);
        logMesgThrottler.put(key, data);
    }


    /**
     * Reset the throttler. Clears the logMesgToMap and logMesgThrottler maps.
     */
    public void clearAll()
    {
        logMesgToMap.clear();
        logMesgThrottler.clear();
    }

    /**
     * Reset the messages. Clears the logMesgToMap, but not the logMesgThrottler maps.
     */
    public void clearMessages()
    {
        // Tracked object names are cleared, but the periods stay, so trackLogMessage keeps working
        // without registering again.
        logMesgToMap.clear();
    }

    /**
     * Record the fact that we seen "objectName".
     *
     * Throws IllegalArgumentException if the message is not registered with the MultiValueLogThrottler.
     */
    public void trackLogMessage(Message message, String objectName)
    {
        trackLogMessage(message.getIdentifier(), message, objectName);
    }

    public void trackLogMessage(String key, Message message, String objectName)
    {
        if (key == null)
        {
            throw new IllegalArgumentException("key is null");
        }
        if (objectName == null)
        {
            throw new IllegalArgumentException("objectName is null for key=" + message.getIdentifier());
        }

        ThrottlerData data = logMesgThrottler.get(key);
        // A key must be registered through addThrottlerPeriodInMS before any object can be tracked
        // under it.
        if (data == null)
        {
            throw new IllegalArgumentException("Key has not throttling configuration: " + message.getIdentifier());
        }
        data.setLastSeenInNs(System.nanoTime());
        logMesgToMap.put(key, objectName);
    }

    public Collection<String> getAffectedObjects(Message message)
    {
        return getAffectedObjects(message.getIdentifier());
    }

    public Collection<String> getAffectedObjects(String key)
    {
        // Returns the multimap's view for the key. It is empty, not null, for unknown keys, and it
        // changes as names are tracked or cleared.
        return logMesgToMap.get(key);
    }

    /**
     * Writes log messages for every key in the map whose throttling interval has expired, and records
     * the last logged time and names.
     * @return The number of logs messages logged.
     */
    public int logMessages()
    {
        long now = System.nanoTime();
        int count = 0;

        // The set of loggable keys is worked out before anything is logged, so every key logged in
        // this pass is stamped with the same time.
        for (String key: getLoggableMessages().keySet())
        {
            Set<String> objects = (Set<String>)logMesgToMap.get(key);

            ThrottlerData data = logMesgThrottler.get(key);
            data.setLastLoggedInNs(now);
            // Stores a copy, so later tracking does not change the names recorded for this log.
            data.setLastSeenNames(new HashSet<String>(objects));

            Log.log(data.getKey(), truncateObjectNames(objects).toString());
            count++;
        }

        return count;
    }

    /*
     * Return upto 10 names, followed by a count of the remaining ones
     */
    protected Set<String> truncateObjectNames(Set<String> names)
    {
        Set<String> result = new LinkedHashSet<String>();

        // A set of up to MAX_NAMES names is returned as-is, not copied. Larger sets come back as a
        // new set.
        if (names == null)
        {
            return result;
        }

        if (names.size() <= MAX_NAMES)
        {
            return names;
        }

        // Which names are kept depends on hash-set iteration order. For example, 13 names give 10
        // names followed by "plus 3 more".
        for (String name : names)
        {
            if (result.size() >= MAX_NAMES)
            {
                if (names.size() > MAX_NAMES)
                {
                    result.add("plus " + (names.size() - MAX_NAMES) + " more");
                }
                break;
            }
            else
            {
                result.add(name);
            }
        }

        return result;
    }

    /**
     * Returns all messages that can be logged - i.e. ones that have been seen, but not before the throttling interval.
     * @return a Map from key to message
     */
    protected Map<String,Message> getLoggableMessages()
    {
        Map<String, Message> res = new HashMap<String, Message>();
        long now = System.nanoTime();
        for (String key : logMesgToMap.keySet())
        {
            Set<String> value = (Set<String>)logMesgToMap.get(key);
            // A key is offered only when it has at least one tracked name and a throttling entry.
            // ThrottlerData.canLog then decides whether it can log now.
            if (value.size() > 0)
            {
                ThrottlerData data = logMesgThrottler.get(key);
                if (data == null)
                {
                    //In case that the configuration for this key has been removed, skip it for now.
                    continue;
                }
                if (data.canLog(now, value))
                {
                    res.put(key, data.getKey());
                    logger.trace(" canLog is true");
                }
                else
                {
                    logger.trace(" canLog is false");
                }
            }
        }

        return res;
    }


    /**
     * Returns the live map, so changes made by the caller affect this throttler directly.
     */
    public HashMap<String, ThrottlerData> getLogMesgThrottler() {
        return logMesgThrottler;
    }
}
