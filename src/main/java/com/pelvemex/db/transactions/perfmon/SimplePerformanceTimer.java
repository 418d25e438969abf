package com.pelvemex.db.transactions.perfmon;

/**
 * A lightweight performance timer which can be used to measure database query execution times.
 * The code simply needs to call start before a transaction and stop after a transaction completes.
 *
 */
public class SimplePerformanceTimer {
    private String name;
    private long start = 0;
    /**
     * Most recent duration in microseconds; stays 0 until the first enabled stop.
     */
    protected long last = 0;
    private boolean enabled = true;

    /**
     * Constructor that names the performance timer considering the type of a performance timed transaction.
     *
     * @param name type of database transaction.
     */
    public SimplePerformanceTimer(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * While disabled, start and stop do nothing, so getLast keeps returning the previous
     * measurement.
     */
    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    /**
     * Start recording the performance time
     */
    public void start() {
        if (!isEnabled()) {
            return;
        }

        // nanoTime is monotonic and only meaningful as a difference between two readings.
        start = System.nanoTime();
    }

    /**
     * Stop recording performance time
     */
    public void stop() {
        if (!isEnabled()) {
            return;
        }

        // Truncates to whole microseconds: 1,999 ns gives 1. A stop without an earlier start
        // measures from 0.
        last = (System.nanoTime() - start) / 1000;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the time in microseconds for the operation.
     * @return the time for the operation
     */
    public long getLast() {
        return last;
    }
}
