package com.pelvemex.util;

import com.pelvemex.job.TaskException;
import com.pelvemex.job.TaskTimeOutException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Task with timeout limitation. If task not completed within limited time: task
 * will be interrupted, related resources will be released and exception will be
 * returned asap.
 * 
 */
public abstract class PelvemexTaskWithTimeout implements Runnable {
    private static Logger logger = Logger.getLogger("util");

    // the executor running this task, if used.
    protected ExecutorService executor = null;

    // the return handler, useful to retrieve output from execution
    protected Future handler = null;

    /**
     * Return the handler. Can be used to retrieve the result from execution.
     */
    public Future getHandler() {
        return handler;
    }

    /**
     * Return the executor. Can be used to query the task status before time
     * out.
     */
    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Start this task in a separate named thread with time out limit.
     * 
     * @param taskName
     * @param timeoutInMs
     * @throws TaskException
     */
    public void startWithTimeOut(String taskName, long timeoutInMs) throws TaskException {
        // Each call builds its own single-thread pool and overwrites the executor and handler
        // fields, so both getters describe only the most recent start.
        executor = Executors.newFixedThreadPool(1, new NamedThreadFactory(
                taskName));
        handler = executor.submit(this);

        try {
            // shutdown() lets the one submitted task run but accepts nothing more, so
            // awaitTermination returns as soon as that task ends instead of waiting out the whole
            // timeout.
            executor.shutdown();
            boolean status = executor.awaitTermination(timeoutInMs,
                    TimeUnit.MILLISECONDS);
            // timeout, so we stop the task execution.
            if (!status) {
                throw new TaskTimeOutException("Task:" + taskName
                        + " timeout!Timeout Setting:" + timeoutInMs + " ms.");
            }
        } catch (InterruptedException t) {
            // The interrupt is logged, re-asserted and reported; the finally block still
            // interrupts the worker.
            logger.debug("Task " + taskName + " got interrupted: ", t);
            Thread.currentThread().interrupt();
            throw new TaskException("Task was interrupted.", t);

        } finally {
            // stop the task in case this is not done, for example, in case
            // timeout.
            executor.shutdownNow();
        }

        // now, check for error in execution.
        try {
            // run() returns nothing, so this only surfaces a failure: an exception thrown inside
            // run() arrives wrapped in ExecutionException.
            handler.get();
        } catch (InterruptedException e) {
            throw new TaskException("Task was interrupted.", e);
        } catch (ExecutionException e) {
            throw new TaskException("Task stopped with exception.", e);
        }
    }
}
