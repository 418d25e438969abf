/*
 * Keeps one process-wide copy of the appliance disk encryption info, or of the error from fetching
 * it, and refreshes it from the platform on demand. update skips work while the stored value is
 * younger than the broker's cache age limit and retries failing platform calls. It then stores
 * either the converted info or a wrapped error through setCache. Readers call getCache, which
 * returns the info or rethrows the stored error.
 */
package com.pelvemex.securevm;

import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceDiskEncryptionInfo;
import com.pelvemex.broker.impl.v310.ApplianceBrokerImpl;
import com.pelvemex.platform.Platform;
import com.pelvemex.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class EncryptionInfoCache {

    // Data
    // ----
    private static class SingletonHolder {
        /**
         * The holder class defers creating the single instance until getInstance is first called.
         */
        private static EncryptionInfoCache ourInstance = new EncryptionInfoCache();
    }

    protected static Logger logger = Logger.getLogger("util");
    private ApplianceDiskEncryptionInfo encryptionInfo;
    private Exception exception;
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();

    /**
     * Time in millis of the last cache update. This is set whenever setCache is called.
     */
    public long lastCacheUpdate;
    /**
     * Static flag marking a refresh in progress. update claims it with getAndSet, so at most one
     * thread fetches at a time.
     */
    private static AtomicBoolean fetchingEncryptionInfo = new AtomicBoolean(false);

    // Constructor
    // -----------
    public static EncryptionInfoCache getInstance() {
        return SingletonHolder.ourInstance;
    }

    private EncryptionInfoCache() {
    }

    public ApplianceDiskEncryptionInfo getCache() throws PelvemexException {
        rwl.readLock().lock();
        try {
            // A stored error takes precedence. Before the first setCache both fields are null, so
            // null is returned.
            if (exception != null) {
                throw new PelvemexException(exception);
            }
            return encryptionInfo;
        } finally {
            rwl.readLock().unlock();
        }
    }

    public void setCache(ApplianceDiskEncryptionInfo encryptionInfo, Exception exception) {
        logger.debug("EncryptionInfoCache: Updating encryption cache with values "+encryptionInfo+" and exception "+exception);
        rwl.writeLock().lock();
        try {
            this.exception = exception;
            this.encryptionInfo = encryptionInfo;
            lastCacheUpdate = System.currentTimeMillis();
        } finally {
            rwl.writeLock().unlock();
        }
    }

    public void update() {
        // A caller that finds a refresh already running returns at once, without waiting for it to
        // finish.
        if (fetchingEncryptionInfo.getAndSet(true)) {
            return;
        }
        try {
            long diff = System.currentTimeMillis() - lastCacheUpdate;
            if (diff < ApplianceBrokerImpl.platformCachesMaxAgeMs) { // Cache is still fresh
                return;
            }
            int platformRetryAttempts = 0;
            ApplianceDiskEncryptionInfo info = null;
            Exception ex = null;
            do {
                try {
                    info = Adapter.toApplianceDiskEncryptionInfoDto(Platform.get().getDiskEncryptionInfo());
                } catch (Exception e) {
                    // continue jumps to the while (true) check and loops again, so the platform is
                    // called up to maxPlatformRetryAttempts plus one times. With a limit of 2, two
                    // failures followed by a success store the info with no error.
                    if (platformRetryAttempts < ApplianceBrokerImpl.maxPlatformRetryAttempts) {
                        platformRetryAttempts++;
                        logger.debug("EncryptionInfoCache: Update call to platform failed. Retrying.");
                        continue;
                    }
                    // Once retries are spent, info is still null, so the cache stores a null info
                    // together with the wrapped, logged error.
                    ex = new PelvemexException(Log.log(Log.Message.OOTB_DISKENCRYPTION_EXEC_EXCEPTION, Util.getMessage(e)));
                }
                setCache(info, ex);
                return;
            } while (true);
        } finally {
            // Clearing the flag in finally lets the next update run even after an early return or
            // an exception.
            fetchingEncryptionInfo.set(false);
        }
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    @VisibleForTesting
    public void setLastCacheUpdate(long ts) {
        // Setting 0 makes the stored value look stale, so the next update fetches again.
        lastCacheUpdate = ts;
    }
}
