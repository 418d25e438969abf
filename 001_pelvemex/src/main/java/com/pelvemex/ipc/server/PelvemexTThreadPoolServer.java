/*
 * Runs a Thrift server that accepts client connections in one loop and hands each connection to a
 * worker in a ThreadPoolExecutor. The worker keeps serving requests on that connection until the
 * connection closes or the server stops. The constructor sizes the pool and picks its queue from
 * Args. serve() listens, accepts and submits until stop() sets the shared volatile stopped_ flag
 * and interrupts the transport; it then shuts the pool down and waits up to the stop timeout.
 * Workers read stopped_ between requests, so one stop() ends both the accept loop and the
 * per-connection loops, while the getters and printExcutorStats expose pool counters for
 * monitoring and debug logging.
 */
package com.pelvemex.ipc.server;

import com.pelvemex.management.debug.ThreadDumper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class PelvemexTThreadPoolServer extends TServer {

    public static final Logger LOGGER = Logger.getLogger("management");
    /**
     * Number of active workers above which serve() logs pool stats before each submit; see
     * canLog().
     */
    private static final int ACTIVE_JOB_THRESHOLD = 6;

    /**
     * Builder options for the constructor. The two setters return this so calls can be chained,
     * while stopTimeoutVal, stopTimeoutUnit and queueSize are assigned as fields directly.
     */
    public static class Args extends AbstractServerArgs<Args> {
        public int minWorkerThreads = 8;
        public int maxWorkerThreads = Integer.MAX_VALUE;
        public int stopTimeoutVal = 60;
        /**
         * 0 selects a SynchronousQueue, which holds no waiting tasks; a positive value selects a
         * LinkedBlockingQueue bounded to that many waiting connections.
         */
        public int queueSize = 0;
        public TimeUnit stopTimeoutUnit = TimeUnit.SECONDS;

        public Args(TServerTransport transport) {
            super(transport);
        }

        public Args minWorkerThreads(int n) {
            minWorkerThreads = n;
            return this;
        }

        public Args maxWorkerThreads(int n) {
            maxWorkerThreads = n;
            return this;
        }
    }

    /**
     * Created once in the constructor and shared by serve(), the stats getters and canLog().
     */
    private ThreadPoolExecutor executorService_;
    /**
     * Volatile because stop() writes it on another thread while the accept loop and every worker
     * read it.
     */
    private volatile boolean stopped_;
    private final TimeUnit stopTimeoutUnit;
    private final long stopTimeoutVal;

    public PelvemexTThreadPoolServer(Args args) {
        super(args);

        LOGGER.debug("PelvemexTThreadPoolServer queueSize is " + args.queueSize);

        BlockingQueue<Runnable> executorQueue;
        // With a SynchronousQueue, execute() succeeds only if an idle worker takes the task or a
        // new thread can start below maxWorkerThreads; otherwise it throws
        // RejectedExecutionException, which serve() counts. For example, with min 0 and max 5, a
        // sixth concurrent connection is rejected.
        if (args.queueSize == 0) {
            executorQueue = new SynchronousQueue<Runnable>();
        } else {
            executorQueue = new LinkedBlockingQueue<Runnable>(args.queueSize);
        }

        stopTimeoutUnit = args.stopTimeoutUnit;
        stopTimeoutVal = args.stopTimeoutVal;
        // Threads above the core size exit after 60 idle seconds. ThreadPoolExecutor throws
        // IllegalArgumentException here if max is smaller than min or is zero.
        executorService_ = new ThreadPoolExecutor(args.minWorkerThreads, args.maxWorkerThreads, 60, TimeUnit.SECONDS,
                executorQueue);
    }

    public int getActiveCount() {
        return executorService_.getActiveCount();
    }

    public int getMaximumPoolSize() {
        return executorService_.getMaximumPoolSize();
    }

    public int getQueueSize() {
        return executorService_.getQueue().size();
    }

    /**
     * Always 0 for a SynchronousQueue; for a LinkedBlockingQueue it is the configured bound minus
     * the number waiting.
     */
    public int getQueueRemainingCapacity() {
        return executorService_.getQueue().remainingCapacity();
    }

    public String printExcutorStats() {
        StringBuilder buf = new StringBuilder();
        buf.append("corePoolSize: ");
        buf.append(executorService_.getCorePoolSize());
        buf.append(", poolSize: ");
        buf.append(executorService_.getPoolSize());
        buf.append(", largestPoolSize: ");
        buf.append(executorService_.getLargestPoolSize());
        buf.append(", maxPoolSize: ");
        buf.append(executorService_.getMaximumPoolSize());
        buf.append(", activeCount: ");
        buf.append(executorService_.getActiveCount());
        buf.append(", queueSize: ");
        buf.append(executorService_.getQueue().size());
        return buf.toString();
    }

    @Override
    public void serve() {
        try {
            serverTransport_.listen();
        } catch (TTransportException ttx) {
            LOGGER.error("Error occurred during listening.", ttx);
            // A listen failure returns before setServing(true), so the server never reports itself
            // as serving.
            return;
        }

        // Cleared here so serve() can run again after an earlier stop().
        stopped_ = false;
        setServing(true);
        // Counts rejected, transport and unexpected failures over the whole serve() call; it only
        // feeds log messages and never ends the loop.
        int failureCount = 0;
        while (!stopped_) {
            try {
                TTransport client = serverTransport_.accept();
                WorkerProcess wp = new WorkerProcess(client);
                // Stats are logged only when more than ACTIVE_JOB_THRESHOLD workers are busy, for
                // example with 7 active connections.
                if (canLog()) {
                    LOGGER.debug("Before: " + printExcutorStats() + ", failureCount: " + failureCount);
                }
                executorService_.execute(wp);
            } catch (RejectedExecutionException ree) {
                LOGGER.debug(printExcutorStats());
                // After stop(), the interrupted accept surfaces as an exception, and this check
                // keeps that expected exit from being counted or warned about.
                if (!stopped_) {
                    ++failureCount;
                    LOGGER.warn("Execution rejected. Failure count: " + failureCount, ree);
                }
            } catch (TTransportException ttx) {
                LOGGER.debug(printExcutorStats());
                if (!stopped_) {
                    ++failureCount;
                    LOGGER.warn("Transport error occurred during acceptance of message. Failure count: " + failureCount,
                            ttx);
                }
            } catch (Throwable e) {
                LOGGER.debug(printExcutorStats());
                if (!stopped_) {
                    ++failureCount;
                    LOGGER.warn("Unexpected error. Failure count: " + failureCount, e);
                }
            }
        }

        // Blocks new submissions; running workers finish their current process() call and then see
        // stopped_.
        executorService_.shutdown();

        // With the default of 60 seconds this is 60000 ms.
        long timeoutMS = stopTimeoutUnit.toMillis(stopTimeoutVal);
        long now = System.currentTimeMillis();
        // An interrupt does not abandon the wait: the elapsed time is subtracted and the wait
        // resumes. For example, if the wait is interrupted after 10000 of 60000 ms, the next wait
        // is 50000 ms. The loop ends on the first wait that returns, whether or not all workers
        // finished, or once the budget goes negative.
        while (timeoutMS >= 0) {
            try {
                executorService_.awaitTermination(timeoutMS, TimeUnit.MILLISECONDS);
                break;
            } catch (InterruptedException ix) {
                long newnow = System.currentTimeMillis();
                timeoutMS -= (newnow - now);
                now = newnow;
            }
        }
        setServing(false);
    }

    @Override
    public void stop() {
        // Set before the interrupt, so the exception raised in the accept loop already sees
        // stopped_ and is not counted as a failure.
        stopped_ = true;
        serverTransport_.interrupt();
    }

    /**
     * Submitted once per accepted connection; it builds that connection's transports and closes
     * them when done.
     */
    private class WorkerProcess implements Runnable {

        /**
         * Client that this services.
         */
        private TTransport client_;

        private WorkerProcess(TTransport client) {
            client_ = client;
        }

        /**
         * Processes requests from the client until it is done or the server is stopped.
         */
        @Override
        public void run() {
            TProcessor processor = null;
            TTransport inputTransport = null;
            TTransport outputTransport = null;
            TProtocol inputProtocol = null;
            TProtocol outputProtocol = null;

            try {
                // Processor, transports and protocols come from the factories held by TServer, so
                // each connection gets its own input and output pair.
                processor = processorFactory_.getProcessor(client_);
                inputTransport = inputTransportFactory_.getTransport(client_);
                outputTransport = outputTransportFactory_.getTransport(client_);
                inputProtocol = inputProtocolFactory_.getProtocol(inputTransport);
                outputProtocol = outputProtocolFactory_.getProtocol(outputTransport);

                // we check stopped_ first to make sure we're not supposed to be shutting
                // down. this is necessary for graceful shutdown.
                while (!stopped_ && processor.process(inputProtocol, outputProtocol)) {
                }
            } catch (TTransportException ttx) {
                // Client died, just move on
            } catch (TException tx) {
                LOGGER.error("Thrift error occurred during processing of message.", tx);
            } catch (Exception x) {
                LOGGER.error("Error occurred during processing of message.", x);
            }

            // Runs after every catch path, and the null checks cover a factory failure before a
            // transport was created.
            if (inputTransport != null) {
                inputTransport.close();
            }
            if (outputTransport != null) {
                outputTransport.close();
            }
        }
    }

    /**
     * True only when more than 6 workers are running: 6 busy gives false, 7 gives true.
     */
    public boolean canLog() {
        return executorService_.getActiveCount() > ACTIVE_JOB_THRESHOLD;
    }

    @SuppressWarnings("unused")
    private String dumpCurrentThread() {
        StringWriter sw = new StringWriter();
        // The Throwable is never thrown; it only captures the calling stack, which printStackTrace
        // renders into the StringWriter.
        new Throwable("").printStackTrace(new PrintWriter(sw));
        String stackTrace = sw.toString();
        return stackTrace;
    }

    @SuppressWarnings("unused")
    private String dumpThreads() {
        ThreadMXBean tbean = ManagementFactory.getThreadMXBean();
        // Passing true twice includes locked monitors and ownable synchronizers in each ThreadInfo
        // before ThreadDumper formats it.
        ThreadInfo[] infos = tbean.dumpAllThreads(true, true);
        StringBuilder sb = new StringBuilder();

        sb.append("\n\n");
        for (ThreadInfo info : infos) {
            sb.append("\n");
            sb.append(ThreadDumper.dump(info));
        }

        return sb.toString();
    }
}
