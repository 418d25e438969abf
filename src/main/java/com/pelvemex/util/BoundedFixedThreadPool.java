package com.pelvemex.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A fixed number of threads over a queue of bounded size. A task submitted while the queue is
 * full is rejected with RejectedExecutionException.
 */
public class BoundedFixedThreadPool extends ThreadPoolExecutor {
    public BoundedFixedThreadPool(int threadCount, int queueSize) {
        super(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(queueSize));
    }
}
