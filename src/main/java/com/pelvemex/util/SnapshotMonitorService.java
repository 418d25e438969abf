/*
 * Runs a background worker, only on the HA primary, that regularly drains the
 * expired-but-not-deleted snapshot records kept by SnapshotDeletionService and logs a capped batch
 * of them. onServerStart starts a daemon thread running run(). Each pass of that loop sleeps one
 * interval, copies the recorded entries, clears the service's record and logs the copy if it is
 * not empty. onServerStop clears isRunnable, which the loop checks only at the top of each pass,
 * so the worker ends after its current sleep and pass. The processing flag tells callers whether a
 * pass is under way.
 */
package com.pelvemex.util;

import com.pelvemex.ha.HaManager;
import com.pelvemex.job.snapshot.SnapshotDeletionService;
import com.pelvemex.sm.common.management.ManagementService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Checks if there are any snapshots that are eligible for deletion
 * due to expired date but are not getting deleted due to dependency on other resources.
 * If any not-deleted snapshots are detected, they are logged once per check interval.
 */
public class SnapshotMonitorService implements ManagementService, Runnable {

    public static final String SERVICE_NAME = "SnapshotMonitorService";
    private static Logger logger = Logger.getLogger("job");

    private static SnapshotMonitorService instance;

    private Thread workerThread;
    /**
     * Volatile so that the worker thread sees the change made by onServerStop from another thread.
     */
    private volatile boolean isRunnable = false;

    /**
     * True only while a pass is checking and logging; false while the worker sleeps.
     */
    private AtomicBoolean processing = new AtomicBoolean(false);
    private AtomicBoolean serviceStarted = new AtomicBoolean(false);

    /**
     * Interval between passes, read once when the class loads from a property given in seconds; a
     * value of 600 gives 600000 ms.
     */
    protected static long EXP_SS_NOT_DEL_CHECK_INTERVAL_MS
        = Constants.getAsLong("expired.snapshots.not.deleted.report.interval.seconds") * 1000L;

    public static synchronized SnapshotMonitorService getInstance() {
        if (instance == null) {
            instance = new SnapshotMonitorService();
        }
        return instance;
    }

    private SnapshotMonitorService() {
    }

    public synchronized boolean isMonitorProcessing() {
        return processing.get();
    }

    @Override
    public void run() {

        while (isRunnable) {
            processing.set(false);
            try {
                Thread.sleep(EXP_SS_NOT_DEL_CHECK_INTERVAL_MS);
            } catch (InterruptedException e) {
                // An interrupt only ends the sleep early; the loop goes on to a pass and keeps
                // running until isRunnable is false.
                logger.info("snapshots-monitor get interrupted:" + Log.backtrace(e));
            }
            processing.set(true);

            SnapshotDeletionService snapshotDelService = SnapshotDeletionService.getInstance();

            // Copying before clearing means each pass logs only entries recorded since the
            // previous clear, and later changes in the service do not alter the list being logged.
            Collection<SnapshotDeletionService.ExpiredSnapshotNotDeletedInfo> expSsNotDelList =
                    new ArrayList<SnapshotDeletionService.ExpiredSnapshotNotDeletedInfo>(snapshotDelService.getExpiredSnapshotsNotDeleted());
            snapshotDelService.clearExpiredSnapshotsNotDeletedMap();

            if (CollectionUtils.isNotEmpty(expSsNotDelList)) {
                Iterator<SnapshotDeletionService.ExpiredSnapshotNotDeletedInfo> iter = expSsNotDelList.iterator();
                List<String> expSsNotDelInfos = new ArrayList<String>();

                int limit = 100;
                int count = 0;
                while (iter.hasNext()) {
                    SnapshotDeletionService.ExpiredSnapshotNotDeletedInfo expSsNotDel = iter.next();
                    expSsNotDelInfos.add(expSsNotDel.toString());
                    // The entry is added before this check, so counts 0 through 100 each add one
                    // string and at most limit + 1 strings are collected.
                    if (count == limit) {
                        break;
                    }
                    count++;
                }
                Log.log(Log.Message.EXPIRED_SNAPSHOTS_NOT_DELETED_FOR_DEPENDCY_REASONS,
                        new Object[]{Util.printableString(expSsNotDelInfos, limit)});
            }
        }
    }

    @Override
    public void onServerStart() throws Exception {
        if (isHAPrimary() && (!serviceStarted.get())) {
            Log.log(Log.Message.SERVICE_STARTING, new Object[]{SnapshotMonitorService.SERVICE_NAME});
            workerThread = new Thread(this);
            workerThread.setName("snapshots-monitor");
            workerThread.setDaemon(true);
            // isRunnable is set before start so that the new thread does not see false and exit at
            // once.
            isRunnable = true;
            workerThread.start();
            serviceStarted.set(true);
            Log.log(Log.Message.SERVICE_STARTED, new Object[]{SnapshotMonitorService.SERVICE_NAME});
        }
    }

    @Override
    public void onServerStop() throws Exception {
        if (isHAPrimary()) {
            Log.log(Log.Message.SERVICE_STOPPING, new Object[]{SnapshotMonitorService.SERVICE_NAME});
            isRunnable = false;
            Log.log(Log.Message.SERVICE_STOPPED, new Object[]{SnapshotMonitorService.SERVICE_NAME});
        }
    }

    protected boolean isHAPrimary() {
        return HaManager.isPrimary();
    }
}
