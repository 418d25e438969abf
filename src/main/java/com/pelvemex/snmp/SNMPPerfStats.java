/*
 * Collects SNMP counters for MIB queries and for traps sent and dropped, plus peak trap rate and
 * queue size, and logs them to the "stats" logger. Each update and clear holds the shared lock
 * object, so concurrent increments are not lost. printStats reads the fields without that lock.
 */
package com.pelvemex.snmp;

import org.apache.log4j.Logger;

public class SNMPPerfStats {
    protected static Logger logger = Logger.getLogger("stats");

    protected final Object lock = new Object();
    protected long totalMibQuery;
    protected long totalTrapSent;
    protected long maxTrapRatePerMin;
    protected long totalTrapDropped;
    protected long maxTrapQueueMax;

    public void clear() {
        synchronized (lock) {
            totalMibQuery = 0;
            totalTrapSent = 0;
            totalTrapDropped = 0;
            maxTrapRatePerMin = 0;
            maxTrapQueueMax = 0;
        }
    }

    public void incTrapSentCount() {
        synchronized (lock) { totalTrapSent++; }
    }

    public void incTrapDroppedCount() {
        synchronized (lock) { totalTrapDropped++; }
    }

    public void incMibQueryCount() {
        synchronized (lock) { totalMibQuery++; }
    }

    /**
     * Keeps only the highest rate seen since the last clear: reporting 120 and then 80 leaves 120.
     */
    public void updateMaxTrapRate(long rate) {
        synchronized (lock) {
            if (rate > maxTrapRatePerMin) {
                maxTrapRatePerMin = rate;
            }
        }
    }

    /**
     * Writes one info line per counter between a header line and a footer line.
     */
    public void printStats() {
        logger.info("=== SNMP Performance Stats ===");

        logger.info("   Total MIB query: " + totalMibQuery);
        logger.info("   Total traps sent: " + totalTrapSent);
        logger.info("   Max traps throughtput per minute: " + maxTrapRatePerMin);
        logger.info("   Total traps dropped: " + totalTrapDropped);
        logger.info("   Max traps queue size: " + maxTrapQueueMax);

        logger.info("=== END ===");
    }

}
