package com.pelvemex.management;

/**
 * Holds the time at which a value was last updated.
 */
public interface UpdatableTimestamp {

    /**
     * Implementations must override this exact spelling, setLastUpated.
     */
    void setLastUpated(long lastUpdated);

    long getLastUpdated();
}
