/*
 * Caches two sizes read from server services and derives a provisioned percentage from them. Each
 * cached getter refetches when its value is unset or its last successful refresh is over ten
 * minutes old. On a TException it logs and returns the previous value. The cache fields are static
 * but the getters lock the instance, so callers sharing getInstance keep refreshes serialized.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.util.Log;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;

public class ServiceUtils {
    private static final Logger logger = Logger.getLogger("collector");
    private static ServiceUtils defaultInstance = new ServiceUtils();

    /**
     * Gets the global instance.
     *
     * @return the global instance.
     */
    public static ServiceUtils getInstance() { return defaultInstance; }

    /**
     * Milliseconds (600000), matching the System.currentTimeMillis differences it is compared
     * with.
     */
    private final int TEN_MINUTES = 10 * 60 * 1000;

    /**
     * -1 means never fetched; a cached 0 also forces a refetch on every call.
     */
    private static long useableDiskSizeCache = -1;
    private static long useableDiskSizeCacheLastRefresh = 0;

    public synchronized long getUsableDiskSizeCached() {
        long now = System.currentTimeMillis();

        boolean refresh = false;
        if (useableDiskSizeCache == -1 || useableDiskSizeCache == 0) {
            refresh = true;
        }
        if (now - useableDiskSizeCacheLastRefresh > TEN_MINUTES) {
            refresh = true;
        }

        if (refresh) {
            try {
                useableDiskSizeCache = ServiceFactory.getSystemConfigurationService().getUsableDiskSize();
                // The timestamp moves only on success, so a failed fetch is retried on the next
                // call.
                useableDiskSizeCacheLastRefresh = now;
            } catch (TException e) {
                Log.log(Log.Message.STATS_REFRESH_USABLE_DISK_FAILED, new Object[] { e.getMessage() });
            }
        }
        return useableDiskSizeCache;
    }

    private static long provisionedSizeCache = 0;
    private static long provisionedSizeCacheLastRefresh = 0;

    public synchronized long getProvisionedSizeCached() {
        long now = System.currentTimeMillis();

        boolean refresh = false;
        if (provisionedSizeCache == 0) {
            refresh = true;
        }
        if (now - provisionedSizeCacheLastRefresh > TEN_MINUTES) {
            refresh = true;
        }

        if (refresh) {
            try {
                provisionedSizeCache = ServiceFactory.getPerformanceService().getProvisionedSize();
                provisionedSizeCacheLastRefresh = now;
            } catch (TException e) {
                Log.log(Log.Message.STATS_REFRESH_PROVISIONED_SIZE_FAILED, new Object[] { e.getMessage() });
            }
        }
        return provisionedSizeCache;
    }

    protected ServiceUtils() { }

    public int getProvisionedPercentCached() {
        // Float math avoids integer division: provisioned 250 over usable 1000 gives 0.25 times
        // 100, so 25; an unset or zero size yields 0.
        float provisioned = getProvisionedSizeCached();
        float usable = getUsableDiskSizeCached();
        int percent = 0;
        if (usable != 0 && usable != -1 && provisioned != 0) {
            percent = (int) ((provisioned / usable) * 100);
        }
        return percent;
    }
}
