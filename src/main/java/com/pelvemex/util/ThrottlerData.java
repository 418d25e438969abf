/*
 * Holds the throttling state for one message in nanoseconds and decides in canLog whether the
 * message may be logged now. The constructor and setPeriodInMs convert milliseconds by multiplying
 * by 1,000,000, while the other setters store nanoseconds as given. canLog only reads this state;
 * lastSeenInNs, lastLoggedInNs and lastSeenNames change only through the setters.
 */
package com.pelvemex.util;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Throttling state for a log message: logging is allowed once per period,
 * or earlier when a new object is affected.
 */
public class ThrottlerData {

    private Logger logger = Logger.getLogger("util");
    private Log.Message key;
    private long periodInNs;
    private long lastSeenInNs;
    private long lastLoggedInNs;
    // Use the names to remember the previous statistics
    private Set<String> lastSeenNames;

    public ThrottlerData(Log.Message key, long period, long lastSeenInMs, long lastLoggedInMs) {
        this.key = key;
        periodInNs = period * 1000000;
        lastSeenInNs = lastSeenInMs * 1000000;
        lastLoggedInNs = lastLoggedInMs * 1000000;
        lastSeenNames = new HashSet<String>();
    }

    public void setPeriodInMs(long periodInMs) {
        periodInNs = periodInMs * 1000000;
    }

    boolean canLog(long nowInNs, Set<String> names) {
        logger.trace("nowInNs: " + nowInNs);

        // If the message was last seen before it was last logged, nothing is logged, whatever the
        // time or the names.
        if (lastSeenInNs < lastLoggedInNs) {
            logger.trace(" lastSeenInNs is younger than lastLoggedInNs");
            return false;
        }

        // Passes only when strictly more than one period has elapsed: with lastLoggedInNs 0 and
        // periodInNs 5,000,000,000, a nowInNs of 6,000,000,000 gives 1,000,000,000 and returns
        // true, while a nowInNs of 5,000,000,000 gives 0 and falls through to the name check.
        if ((nowInNs - lastLoggedInNs - periodInNs) > 0) {
            logger.trace(" message has passed the waiting period.");
            return true;
        }

        // A new object is affected
        if (!lastSeenNames.containsAll(names)) {
            logger.trace("affected new object");
            return true;
        }

        // Reached when still inside the period and every name is already known, which includes an
        // empty names set.
        return false;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("ThrottlerData: ");
        buf.append("key=");
        buf.append(key.getIdentifier());
        buf.append(", periodInNs=");
        buf.append(periodInNs);
        buf.append(", lastSeenInMs=");
        buf.append(lastSeenInNs);
        buf.append(", lastLoggedInNs=");
        buf.append(lastLoggedInNs);
        buf.append(", lastSeenNames=");
        buf.append(lastSeenNames);
        return buf.toString();
    }

    public Log.Message getKey() {
        return key;
    }

    public void setKey(Log.Message key) {
        this.key = key;
    }

    public long getPeriodInNs() {
        return periodInNs;
    }

    public void setPeriodInNs(long periodInNs) {
        this.periodInNs = periodInNs;
    }

    public long getLastSeenInNs() {
        return lastSeenInNs;
    }

    public void setLastSeenInNs(long lastSeenInNs) {
        this.lastSeenInNs = lastSeenInNs;
    }

    public long getLastLoggedInNs() {
        return lastLoggedInNs;
    }

    public void setLastLoggedInNs(long lastLoggedInNs) {
        this.lastLoggedInNs = lastLoggedInNs;
    }

    /**
     * Returns the live set, so changes made through it change this state directly.
     */
    public Set<String> getLastSeenNames() {
        return lastSeenNames;
    }

    public void setLastSeenNames(Set<String> lastSeenNames) {
        this.lastSeenNames = lastSeenNames;
    }
}
