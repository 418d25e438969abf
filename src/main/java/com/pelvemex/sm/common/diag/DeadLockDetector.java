/*
 * Runnable that wakes every interval milliseconds, asks the platform ThreadMXBean for deadlocked
 * threads, and logs each change against the set seen on the previous pass. Each pass first logs
 * heap and memory pool figures from PelvemexSystemDebugBase, then sleeps, then compares thread
 * ids. Threads newly deadlocked and threads that have left the deadlock are each reported through
 * Log.log and dumped to the logger with stack, monitors and synchronizers. The thread that runs it
 * is renamed, and the loop ends only when that thread is interrupted during its sleep.
 */
package com.pelvemex.sm.common.diag;

import com.pelvemex.util.Log;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * After some interval, check for dead lock threads and log what they are waiting.
 *
 */
public class DeadLockDetector implements Runnable {
    private static String INDENT = "    ";

    private Logger logger;
    private long interval;

    /**
     * Thread ids found deadlocked in the previous check.
     */
    private Set<Long> oldIdSet;

    /**
     * interval is the sleep between checks in milliseconds and is passed straight to Thread.sleep,
     * so it must not be negative.
     */
    public DeadLockDetector(Logger logger, long interval) {
        this.logger = logger;
        this.interval = interval;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("tt-deadlock-detector");
        logger.info("starting dead lock detector, interval " + interval + " ms");

        // Starts each run with an empty set, so every deadlock found on the first pass counts as
        // new.
        this.oldIdSet = new HashSet<Long>();

        ThreadMXBean tbean = ManagementFactory.getThreadMXBean();
        // Runs until interrupted: the web application's shutdown interrupts it.
        for (;;) {
            // Memory figures are logged before the sleep, so one line goes out at start and then
            // one per cycle.
            logger.info(PelvemexSystemDebugBase.getHeapSpaceInfo() + ". " + PelvemexSystemDebugBase.getPermGenSpaceInfo());

            // sleep
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                // Returning is the only exit from the loop; the interrupt is consumed here and not
                // restored.
                return;
            }

            // get current dead lock thread ids
            long[] tids = tbean.findDeadlockedThreads();
            // findDeadlockedThreads returns null rather than an empty array when no thread is
            // deadlocked.
            if (tids == null) {
                tids = new long[0];
            }

            // compare with previous caches
            Set<Long> newSet = new HashSet<Long>();
            for (long id : tids) {
                newSet.add(id);
            }
            // Copy of the full current set, taken before newSet is reduced to the ids that were
            // not deadlocked last time.
            Set<Long> stillDeadIds = new HashSet<Long>(newSet);
            newSet.removeAll(oldIdSet);
            if (!newSet.isEmpty()) {
                Log.log(Log.Message.UTIL_DEAD_LOCK, new Object[]{"new dead lock threads found, number:"
                        + newSet.size()});
                long addIds[] = new long[newSet.size()];
                int index = 0;
                for (long id : newSet) {
                    addIds[index++] = id;
                }
                // Both flags true ask for locked monitors and locked synchronizers, which the
                // three print helpers read.
                ThreadInfo infos[] = tbean.getThreadInfo(addIds, true, true);
                for (ThreadInfo ti : infos) {
                    printThreadInfo(logger, ti);
                    printMonitorInfo(logger, ti);
                    printLockInfo(logger, ti.getLockedSynchronizers());
                }
            }
            // Ids deadlocked both last time and now are kept apart; removing them from oldIdSet
            // leaves only cleared ids. Example: old {1,2}, current {2,3}: new {3}, still {2},
            // cleared {1}.
            stillDeadIds.retainAll(oldIdSet);
            oldIdSet.removeAll(stillDeadIds);
            if (!oldIdSet.isEmpty()) {
                Log.log(Log.Message.UTIL_DEAD_LOCK_CLEARED, new Object[]{"dead lock threads cleared, number:"
                        + oldIdSet.size()});
                long removedIds[] = new long[oldIdSet.size()];
                int index = 0;
                for (long id : oldIdSet) {
                    removedIds[index++] = id;
                }
                ThreadInfo infos[] = tbean.getThreadInfo(removedIds, true, true);
                for (ThreadInfo ti : infos) {
                    // A cleared thread may have ended, and getThreadInfo returns null for a thread
                    // that is no longer alive.
                    if (ti == null) {
                        continue;
                    }
                    printThreadInfo(logger, ti);
                    printMonitorInfo(logger, ti);
                    printLockInfo(logger, ti.getLockedSynchronizers());
                }
            }
            // retain set
            newSet.addAll(stillDeadIds);
            // newSet holds the new ids plus the still-deadlocked ones, which is the whole current
            // set ({3,2} in the example), and becomes the baseline for the next pass.
            oldIdSet = newSet;
        }
    }

    /**
     * Prints the thread header, then each stack frame followed by any monitors locked at that
     * frame's depth, like a thread dump.
     */
    private static void printThreadInfo(Logger logger, ThreadInfo ti) {
        // print thread information
        printThread(logger, ti);

        // print stack trace with locks
        StackTraceElement[] stacktrace = ti.getStackTrace();
        MonitorInfo[] monitors = ti.getLockedMonitors();
        for (int i = 0; i < stacktrace.length; i++) {
            StackTraceElement ste = stacktrace[i];
            logger.info(INDENT + "at " + ste.toString());
            for (MonitorInfo mi : monitors) {
                // A monitor whose depth is -1 has no stack frame and matches no frame here; it
                // still appears in printMonitorInfo.
                if (mi.getLockedStackDepth() == i) {
                    logger.info(INDENT + "  - locked " + mi);
                }
            }
        }
    }

    private static void printThread(Logger logger, ThreadInfo ti) {
        StringBuilder sb = new StringBuilder("\"" + ti.getThreadName() + "\"" + " Id="
                + ti.getThreadId() + " in " + ti.getThreadState());
        if (ti.getLockName() != null) {
            sb.append(" on lock=" + ti.getLockName());
        }
        if (ti.isSuspended()) {
            sb.append(" (suspended)");
        }
        if (ti.isInNative()) {
            sb.append(" (running in native)");
        }
        logger.info(sb.toString());
        // The owner name is null unless the thread is blocked or waiting on a lock that another
        // thread holds.
        if (ti.getLockOwnerName() != null) {
            logger.info(INDENT + " owned by " + ti.getLockOwnerName() + " Id="
                    + ti.getLockOwnerId());
        }
    }

    /**
     * Lists every monitor the thread holds with the stack depth and frame where it was taken.
     */
    private static void printMonitorInfo(Logger logger, ThreadInfo ti) {
        MonitorInfo[] monitors = ti.getLockedMonitors();
        logger.info(INDENT + "Locked monitors: count = " + monitors.length);
        for (MonitorInfo mi : monitors) {
            logger.info(INDENT + "  - " + mi + " locked at ");
            logger.info(INDENT + "      " + mi.getLockedStackDepth() + " "
                    + mi.getLockedStackFrame());
        }

    }

    private static void printLockInfo(Logger logger, LockInfo[] locks) {
        logger.info(INDENT + "Locked synchronizers: count = " + locks.length);
        for (LockInfo li : locks) {
            logger.info(INDENT + "  - " + li);
        }
    }
}
