package com.pelvemex.util;

/**
 * Utility class for a performance metric.
 */
public class PerfMetricInfo {
    // Caution: do not forget to modify synchronized methods when you change
    // the member variables of this class.
    int  numOfSamples;
    long latestValue;
    long sum;

    /**
     * Uses integer division that truncates, e.g. a sum of 10 over 4 samples gives 2. With no
     * samples it returns 0. latestValue is not reset.
     */
    public synchronized long getAverageAndReset() {
        if (numOfSamples > 0) {
            long average = sum / numOfSamples;
            sum = 0;
            numOfSamples = 0;
            return average;
        }
        else {
            return 0L;
        }
    }

    public synchronized long getLatestValue() {
        return latestValue;
    }

    /**
     * Synchronized together with getAverageAndReset so that a sample is never split across two
     * averages.
     */
    public synchronized void add(long value) {
        ++numOfSamples;
        sum += value;
        latestValue = value;
    }

    @Override
    public String toString() {
        return com.pelvemex.api.rest.util.Util.toString(this);
    }
}
