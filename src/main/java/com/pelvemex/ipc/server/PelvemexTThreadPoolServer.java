/*
 * Thrift server in which serve() accepts connections on one thread and hands each to a
 * ThreadPoolExecutor worker. Each WorkerProcess runs the processor request after request until the
 * client disconnects or stopped_ is seen. A rejected or failed accept raises a failure count, and
 * when that count reaches 10 or 20 an event asking for a Tomcat thread dump is published. stop()
 * sets the volatile flag and interrupts the transport. serve() then shuts the pool down and waits
 * up to the stop timeout before clearing the serving state. Args carries the pool sizes, queue
 * size and stop timeout into the constructor.
 */
package com.pelvemex.ipc.server;

import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.sm.common.diag.ThreadDumper;
import com.pelvemex.util.PelvemexDebugLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class PelvemexTThreadPoolServer extends TServer {
    /**
     * Core implementation of a server that must be run on a single thread, but
     * spawns worker threads to handle client connections.
     */

    public static final PelvemexDebugLogger LOGGER = PelvemexDebugLogger.getLogger("management");
    /**
     * canLog logs executor stats before a dispatch only when more than this many workers are
     * active, for example 7 active but not 6.
     */
    private static final int ACTIVE_JOB_THRESHOLD = 6;
    /**
     * Static, so it is shared by all instances; each constructor adds 10 and 20 again, and the set
     * ignores the duplicates.
     */
    private static final Set<Integer> failureCountTriggerList = new HashSet<>();
    /**
     * Runs one WorkerProcess per accepted connection; it is built in the constructor and shut down
     * at the end of serve().
     */
    private ThreadPoolExecutor executorService_;

    @SuppressWarnings("boxing")
    public PelvemexTThreadPoolServer(final Args args) {
        super(args);
        failureCountTriggerList.add(10);
        failureCountTriggerList.add(20);
        LOGGER.debug("PelvemexTThreadPoolServer queueSize is " + args.queueSize);
        BlockingQueue<Runnable> executorQueue;
        // With size 0 a SynchronousQueue holds no tasks, so each connection goes straight to an
        // idle or new thread, and once maxWorkerThreads are busy execute throws
        // RejectedExecutionException. A positive size buffers that many connections, but the
        // executor only adds threads beyond minWorkerThreads when the queue is full.
        if (args.queueSize == 0) {
            executorQueue = new SynchronousQueue<>();
        } else {
            executorQueue = new LinkedBlockingQueue<>(args.queueSize);
        }
        stopTimeoutUnit = args.stopTimeoutUnit;

        stopTimeoutVal = args.stopTimeoutVal;

        // Threads above minWorkerThreads exit after 60 seconds idle.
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
     * Always 0 for the SynchronousQueue; for the bounded queue it is queueSize minus the
     * connections waiting.
     */
    public int getQueueRemainingCapacity() {
        return executorService_.getQueue().remainingCapacity();
    }

    /**
     * One-line snapshot of the pool, written to the debug logs in serve().
     */
    private String printExecutorStats() {
        final StringBuilder buf = new StringBuilder();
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

    public void serve() {
        try {
            // If binding fails, serve() returns before serving starts, which ends the
            // ThriftServerRunnable thread.
            serverTransport_.listen();
        } catch (final TTransportException ttx) {
            LOGGER.error("Error occurred during listening. StackTrace: " + ExceptionUtils.getStackTrace(ttx));
            return;
        }

        stopped_ = false;
        setServing(true);

        // Counts rejected, transport-failed and unexpected accepts for this serve() call, and is
        // never lowered. It is checked on each accepted connection, so an event is published for
        // every connection accepted while the count equals 10 or 20.
        int failureCount = 0;
        while (!stopped_) {
            TTransport client = null;
            try {
                client = serverTransport_.accept();
                // Created before execute; if execute rejects it, the catch closes the client
                // instead.
                final WorkerProcess wp = new WorkerProcess(client);
                if (canLog()) {
                    LOGGER.debug("Before: " + printExecutorStats() + ", failureCount: " + failureCount);
                }
                checkFailureCountAndGenerateThreadDump(failureCount);
                // Sits between accept and execute, so anything it throws lands in a catch below
                // that closes the client and counts a failure.
                CrashpointManagerImpl.getInstance()
                        .exceptionPoint("com.pelvemex.ipc.server.PelvemexTThreadPoolServer.exceptionPoint");
                executorService_.execute(wp);
            } catch (final RejectedExecutionException ree) {
                if (client != null) {
                    client.close();
                }
                LOGGER.debug(printExecutorStats());
                // Failures seen after stop() are not counted, because the interrupt from stop() is
                // expected to break accept.
                if (!stopped_) {
                    ++failureCount;
                    LOGGER.warn("Execution rejected. Failure count: " + failureCount + ". StackTrace: "
                            + ExceptionUtils.getStackTrace(ree));
                }
            } catch (final TTransportException ttx) {
                // When accept itself fails, client is still null, so only the count and the log
                // change.
                if (client != null) {
                    client.close();
                }
                LOGGER.debug5(printExecutorStats());
                if (!stopped_) {
                    ++failureCount;
                    LOGGER.debug5("Transport error occurred during acceptance of message. Failure count: "
                            + failureCount + ". StackTrace: " + ExceptionUtils.getStackTrace(ttx));
                }
            } catch (Throwable e) {
                if (client != null) {
                    client.close();
                }
                LOGGER.debug(printExecutorStats());
                if (!stopped_) {
                    ++failureCount;
                    LOGGER.warn("Unexpected error. Failure count: " + failureCount + ". StackTrace: "
                            + ExceptionUtils.getStackTrace(e));
                }
            }
        }

        // Shut down the executor service so no new tasks are accepted
        executorService_.shutdown();

        // Loop until awaitTermination finally does return without a interrupted
        // exception. If we don't do this, then we'll shut down prematurely. We
        // want
        // to let the executorService clear its task queue, closing client
        // sockets
        // appropriately.
        long timeoutMS = stopTimeoutUnit.toMillis(stopTimeoutVal);
        long now = System.currentTimeMillis();
        // Each interrupt subtracts the elapsed time and waits again for the rest. For example, a
        // 60 s timeout interrupted after 15 s retries with 45 s. The loop ends on a normal return
        // or when the remaining time goes negative.
        while (timeoutMS >= 0) {
            try {
                executorService_.awaitTermination(timeoutMS, TimeUnit.MILLISECONDS);
                break;
            } catch (final InterruptedException ix) {
                final long newnow = System.currentTimeMillis();
                timeoutMS -= (newnow - now);
                now = newnow;
            }
        }

        // Reached after workers finish or the stop timeout has been used up.
        setServing(false);
    }

    public void stop() {
        // The flag is set before the interrupt, so the exception from the interrupted accept sees
        // stopped_ true, is not counted, and ends the loop.
        stopped_ = true;
        serverTransport_.interrupt();
    }

    /**
     * One per accepted connection, run on a pool thread; it reads the server's shared stopped_
     * flag and factories.
     */
    private class WorkerProcess implements Runnable {

        /**
         * Client that this services.
         */
        private TTransport client_;

        /**
         * Default constructor.
         *
         * @param client
         *            Transport to process
         */
        private WorkerProcess(final TTransport client) {
            client_ = client;
        }

        /**
         * Loops on processing a client forever
         */
        public void run() {
            TProcessor processor = null;
            TTransport inputTransport = null;
            TTransport outputTransport = null;
            TProtocol inputProtocol = null;
            TProtocol outputProtocol = null;

            try {
                // The processor, both transports and both protocols are built per connection over
                // the same client transport.
                processor = processorFactory_.getProcessor(client_);
                inputTransport = inputTransportFactory_.getTransport(client_);
                outputTransport = outputTransportFactory_.getTransport(client_);
                inputProtocol = inputProtocolFactory_.getProtocol(inputTransport);
                outputProtocol = outputProtocolFactory_.getProtocol(outputTransport);

                // Handles one request per call until the client ends the connection or a stop is
                // seen between requests.
                while (!stopped_) {
                    // Each call reads one request and writes its reply. stopped_ is checked only
                    // between calls, so a worker blocked reading keeps its thread until the client
                    // sends or disconnects.
                    processor.process(inputProtocol, outputProtocol);
                }
            } catch (final TTransportException ttx) {
                // Client died, just move on
            } catch (final TException tx) {
                LOGGER.error("Thrift error occurred during processing of message.", tx);
            } catch (final Exception x) {
                LOGGER.error("Error occurred during processing of message.", x);
            }

            // Both wrappers are closed after a normal loop exit and after each caught exception.
            if (inputTransport != null) {
                inputTransport.close();
            }

            if (outputTransport != null) {
                outputTransport.close();
            }
        }
    }

    /**
     * Builder for the constructor. Its defaults are 8 core threads, an unbounded maximum, a
     * 60-second stop timeout and queue size 0 (SynchronousQueue). queueSize and the timeout fields
     * have no fluent setter and are assigned directly.
     */
    public static class Args extends org.apache.thrift.server.TServer.AbstractServerArgs<Args> {
        public int minWorkerThreads = 8;
        public int maxWorkerThreads = Integer.MAX_VALUE;
        public int stopTimeoutVal = 60;
        public int queueSize = 0;
        public TimeUnit stopTimeoutUnit = TimeUnit.SECONDS;

        public Args(final TServerTransport transport) {
            super(transport);
        }

        public Args minWorkerThreads(final int n) {
            minWorkerThreads = n;
            return this;
        }

        public Args maxWorkerThreads(final int n) {
            maxWorkerThreads = n;
            return this;
        }

    }

    /**
     * Copied from Args in the constructor and used only by serve() to bound the shutdown wait.
     */
    private final TimeUnit stopTimeoutUnit;

    private final long stopTimeoutVal;

    /**
     * Volatile because stop() writes it from another thread while the accept loop and the workers
     * read it.
     */
    private volatile boolean stopped_;

    public boolean canLog() {
        return (executorService_.getActiveCount() > ACTIVE_JOB_THRESHOLD);
    }

    private String dumpCurrentThread() {
        final StringWriter sw = new StringWriter();
        final PrintWriter out = new PrintWriter(sw);
        (new Throwable("")).printStackTrace(out);
        final String stackTrace = sw.toString();

        return stackTrace;
    }

    private String dumpThreads() {
        final ThreadMXBean tbean = ManagementFactory.getThreadMXBean();
        final ThreadInfo[] infos = tbean.dumpAllThreads(true, true);
        final StringBuilder sb = new StringBuilder();
        sb.append("\n\n");
        for (final ThreadInfo info : infos) {
            sb.append("\n");
            sb.append(ThreadDumper.dump(info));
        }
        return sb.toString();
    }

    private boolean canGenerateThreadDump(final int failureCount) {
        if (failureCountTriggerList.contains(failureCount)) {
            return true;
        }
        return false;
    }

    /**
     * Package-private; returns whether an event was published. The event names
     * "PelvemexTThreadPoolServer.server()" as its source.
     */
    boolean checkFailureCountAndGenerateThreadDump(final int failureCount) {
        if (canGenerateThreadDump(failureCount)) {
            // Request a Tomcat thread dump through an event.
            final Event event = new Event(EventType.GENERATE_TOMCAT_THREADDUMP,
                    PelvemexTThreadPoolServer.class.getSimpleName() + ".server()", EventPriority.HIGH);
            EventService.getInstance().publish(event);
            return true;
        }
        return false;
    }
}
