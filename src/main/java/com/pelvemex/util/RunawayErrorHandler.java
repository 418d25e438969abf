/*
 * Handles uncaught exceptions by logging the thread name, exception class and message, memory
 * figures when the error is exactly an OutOfMemoryError, and at most MAX_FRAMES stack frames at
 * warn level.
 */
package com.pelvemex.util;

import org.apache.log4j.Logger;

public class RunawayErrorHandler implements Thread.UncaughtExceptionHandler {

    private static final int MAX_FRAMES = 16;
    /**
     * Divisor for the memory figures. Integer division truncates, so 1.5 MB is logged as 1MB.
     */
    private static final long MB = 1024 * 1024;

    private static Logger logger = Logger.getLogger("util");

    private Runtime runtime;

    public RunawayErrorHandler() {
        runtime = Runtime.getRuntime();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.log(Log.Message.UTIL_UNCAUGHT_EXCPTION, (t.getName() + ":" + e.getClass().getName() + ":" + e.getMessage()));
        // Comparing classes with equals matches OutOfMemoryError itself but not its subclasses.
        if (e.getClass().equals(OutOfMemoryError.class)) {
            logger.info("total memory:" + (runtime.totalMemory() / MB) + "MB, free memory:" + (runtime.freeMemory() / MB) + "MB, max memory:" + (runtime.maxMemory() / MB) + "MB");
        }

        logger.warn("caught unhandled exception for thread:" + t.getName() + ":" + e.getClass().getName() + ":" + e.getMessage());
        StackTraceElement[] traces = e.getStackTrace();
        if (traces != null && traces.length > 0) {
            for (int i = 0; i < traces.length; ++i) {
                // With 20 frames, frames 0 to 15 are logged, then "..." is written and the loop
                // stops.
                if (i >= MAX_FRAMES) {
                    logger.warn("...");
                    break;
                }

                logger.warn(traces[i]);
            }
        } else {
            logger.debug("No stack trace available");
        }
    }

}
