/*
 * Bundles a log message key with a throttling period, last-seen and last-logged times in
 * nanoseconds, and a set of names, each stored exactly as passed to the constructor.
 */
package com.pelvemex.tps;

import com.pelvemex.util.Log;

import java.util.Set;

/**
 * class of objects in information in Throttler
 */
public class TpsThrottlerData
{
    private Log.Message key;
    private long periodInNs;
    private long lastSeenInNs;
    private long lastLoggedInNs;
    private Set<String> lastSeenNames;

    public TpsThrottlerData(
            Log.Message key,
            long periodInNs,
            long lastSeenInNs,
            long lastLoggedInNs,
            Set<String> lastSeenNames)
    {
        this.key = key;
        this.periodInNs = periodInNs;
        this.lastSeenInNs = lastSeenInNs;
        this.lastLoggedInNs = lastLoggedInNs;
        this.lastSeenNames = lastSeenNames;
    }
}
