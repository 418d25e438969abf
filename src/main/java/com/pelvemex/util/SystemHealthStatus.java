package com.pelvemex.util;

/**
 * Provides access to the system health status
 */
public class SystemHealthStatus {
    /**
     * Returns true when the cached performance database state says it is not responding.
     */
    public static boolean isPerfDbDown() {
        boolean isPerfDbResponding = PerformanceDbMonitorService.getInstance().getCachedPerfDbState();
        return !isPerfDbResponding;
    }
}
