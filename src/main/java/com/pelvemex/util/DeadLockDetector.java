/*
 * Watches the JVM for deadlocked threads on whatever thread runs it. Each pass of an endless loop
 * logs heap and perm-gen figures, sleeps for the interval, and asks the ThreadMXBean which threads
 * are deadlocked. It compares that set with the set from the previous pass. It logs full thread,
 * monitor and synchronizer details for threads that newly entered a deadlock and for threads that
 * left one. Only run() reads and replaces oldIdSet, which carries the state between passes.
 */
package com.pelvemex.util;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class DeadLockDetector implements Runnable {
    private Logger logger;
    private long interval;
    /**
     * Ids of threads found deadlocked on the previous pass, so each pass reports only changes.
     */
    private Set<Long> oldIdSet;

    public DeadLockDetector(Logger logger, long interval) {
        this.logger = logger;
        this.interval = interval;
    }

    
    @Override
    public void run() {
        // Renames the calling thread, so run() expects a thread of its own.
        Thread.currentThread().setName("tt-deadlock-detector");
        logger.info("starting dead lock detector, interval " + interval + " ms");
        
        oldIdSet = new HashSet<Long>();

        ThreadMXBean tbean = ManagementFactory.getThreadMXBean();
        
        while (true) {
        	logger.info(PelvemexSystemDebugBase.getHeapSpaceInfo() + ". " + PelvemexSystemDebugBase.getPermGenSpaceInfo());
            try {
                // An interrupt only cuts the sleep short; the loop has no exit condition and goes
                // on.
                Thread.sleep(interval);
            }
            catch (InterruptedException e) {               
            }

            long[] tids = tbean.findDeadlockedThreads();
            // findDeadlockedThreads returns null when no thread is deadlocked; an empty array lets
            // the set logic below run unchanged.
            if (tids == null) {
                tids = new long[0];
            }
            
            Set<Long> newSet = new HashSet<Long>();
            
            for (long id : tids) {
                newSet.add(id);
            }
            
            // Save a copy of set of new set
            Set<Long> newSet1 = new HashSet<Long>(newSet);            
            // newSet now holds only ids deadlocked now but not on the last pass; newSet1 keeps the
            // full current set.
            newSet.removeAll(oldIdSet);

            
            if (!newSet.isEmpty()) {
                // we found new dead lock threads                
                Log.log(Log.Message.UTIL_DEAD_LOCK, "new dead lock threads found, number:" + newSet.size()); 
                
                long[] addIds = new long[newSet.size()];
                int i = 0;
                
                for (Long l : newSet) {
                    long id = l;
                    addIds[i++] = id;
                }
                
                // Both flags are true so that getLockedMonitors and getLockedSynchronizers carry
                // data for the print helpers.
                ThreadInfo[] infos = tbean.getThreadInfo(addIds, true, true);
                
                for (ThreadInfo ti : infos) {
                    printThreadInfo(logger, ti);
                    printMonitorInfo(logger, ti);
                    printLockInfo(logger, ti.getLockedSynchronizers());
                }
               
           }
           
           newSet1.retainAll(oldIdSet);
           // Example: old {1,2,3}, current {2,3,4}. newSet1 becomes {2,3}, and oldIdSet becomes
           // {1}, the thread whose deadlock cleared.
           oldIdSet.removeAll(newSet1);
           if (!oldIdSet.isEmpty()) {
               Log.log(Log.Message.UTIL_DEAD_LOCK_CLEARED, "dead lock threads cleared, number:" + oldIdSet.size());

               long[] removedIds = new long[oldIdSet.size()];
               int i = 0;

               for (Long l : oldIdSet) {
                   long id = l;
                   removedIds[i++] = id;
               }

               ThreadInfo[] infos = tbean.getThreadInfo(removedIds, true, true);

               for (ThreadInfo ti : infos) {
                   // A cleared thread may have ended, and getThreadInfo then returns null for its
                   // id.
                   if (ti == null) {
                       continue;
                   }
                   printThreadInfo(logger, ti);
                   printMonitorInfo(logger, ti);
                   printLockInfo(logger, ti.getLockedSynchronizers());
               }               
           }
           
           // Rebuilds the full current set: in the example, {4} plus {2,3} gives {2,3,4}.
           newSet.addAll(newSet1);
           
           // save it as the old id set
           oldIdSet = newSet;
        }
    }
    
   private static String INDENT = "    ";
    private static void printThreadInfo(Logger logger, ThreadInfo ti) {
        printThread(logger, ti);
        StackTraceElement[] stacktrace = ti.getStackTrace();
        MonitorInfo[] monitors = ti.getLockedMonitors();

        for (int i = 0; i < stacktrace.length; i++) {
            StackTraceElement ste = stacktrace[i];
            logger.info(INDENT + "at " + ste.toString());
            for (MonitorInfo mi : monitors) {                
                // Each locked monitor goes under the frame whose index equals its locked stack
                // depth; depth 0 is the top frame.
                if (mi.getLockedStackDepth() == i) {
                    logger.info(INDENT + "  - locked " + mi);                    
                }
            }
        }
    }
    
    private static void printThread(Logger logger, ThreadInfo ti) {
        StringBuilder sb = new StringBuilder("\"" + ti.getThreadName() + "\"" + " Id=" + ti.getThreadId() + " in " + ti.getThreadState());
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
        // Printed only when the thread waits on a lock that another thread holds.
        if (ti.getLockOwnerName() != null) {
            logger.info(INDENT + " owned by " + ti.getLockOwnerName() + " Id=" + ti.getLockOwnerId());
        }
    }

    private static void printMonitorInfo(Logger logger, ThreadInfo ti) {
        MonitorInfo[] monitors = ti.getLockedMonitors();
        logger.info(INDENT + "Locked monitors: count = " + monitors.length);
        
        for (MonitorInfo mi : monitors) {
            logger.info(INDENT + "  - " + mi + " locked at ");
            logger.info(INDENT + "      " + mi.getLockedStackDepth() + " " + mi.getLockedStackFrame());
        }
    }

    private static void printLockInfo(Logger logger, LockInfo[] locks) {
        logger.info(INDENT + "Locked synchronizers: count = " + locks.length);
        
        for (LockInfo li : locks) {
            logger.info(INDENT + "  - " + li);
        }
    }

   
}
