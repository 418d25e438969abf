/*
 * Starts and stops the Thrift endpoint that serves SnmpAgentHandler. onServerStart opens a socket
 * on port 9094, sizes the worker pool from Constants and runs the blocking serve loop on its own
 * thread. The runner restarts serve after each failure and calls doubleFault when the failure
 * comes within 60 seconds of the last start.
 */
package com.pelvemex.ipc.server;

import com.pelvemex.ipc.generated.SnmpAgent;
import com.pelvemex.platform.Platform;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import java.util.Date;

import org.apache.thrift.TMultiplexedProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.TTransportFactory;

public class ThriftServer implements ManagementService {
    /**
     * server stays null until onServerStart gets past socket creation, and onServerStop does
     * nothing while it is null.
     */
    PelvemexTThreadPoolServer server;
    Thread thriftThread;
    public final static int port = 9094;
    private static ThriftServer theInstance;

    /**
     * Synchronized lazy creation, so concurrent first callers still get one shared instance.
     */
    public synchronized static ThriftServer getInstance() {
        if (theInstance == null) {
            theInstance = new ThriftServer();
        }

        return theInstance;
    }

    @Override
    public void onServerStart() {
        TMultiplexedProcessor processor = new TMultiplexedProcessor();
        // One handler instance serves every worker thread, and clients must address it by the
        // multiplexed name "SnmpAgent".
        processor.registerProcessor("SnmpAgent", new SnmpAgent.Processor<SnmpAgent.Iface>(new SnmpAgentHandler()));

        TServerSocket socket;
        try {
            socket = new TServerSocket(port, Constants.getThriftServerSocketTimeoutInMs());
        } catch (TTransportException e) {
            Log.log(Log.Message.THRIFT_SERVER_FAILED_TO_START, e.getMessage());
            return;
        }

        PelvemexTThreadPoolServer.Args args = new PelvemexTThreadPoolServer.Args(socket);
        args.processor(processor);
        args.transportFactory(new TTransportFactory());
        args.inputTransportFactory(new TTransportFactory());
        args.outputTransportFactory(new TTransportFactory());
        args.protocolFactory(new TBinaryProtocol.Factory());
        args.inputProtocolFactory(new TBinaryProtocol.Factory());
        args.outputProtocolFactory(new TBinaryProtocol.Factory());
        // These are defaults; maxWorkerThreads is always replaced below. Example: with maxpoolsize
        // 0 and maxqueuesize 0 the result is min 0, max 5, queue 0; with 3 and 20 it is min 3, max
        // 3, queue 20.
        args.minWorkerThreads(0);
        args.maxWorkerThreads(8);
        args.queueSize = 0;

        int maxPoolSize = Constants.getAsInt("pelvemex.ipc.thrifserver.maxpoolsize");
        if (maxPoolSize <= 0) {
            maxPoolSize = 5; // default 5
        }

        int maxQueueSize = Constants.getAsInt("pelvemex.ipc.thrifserver.maxqueuesize");
        if (maxQueueSize > 0) {
            args.queueSize = maxQueueSize;
            args.minWorkerThreads(maxPoolSize);
        }
        args.maxWorkerThreads(maxPoolSize);
        server = new PelvemexTThreadPoolServer(args);
        // serve blocks, so it runs on a separate thread and onServerStart can return.
        thriftThread = new Thread(new ThriftServerRunnable(port, server), "Thrift Starter Thread");
        thriftThread.start();
    }

    @Override
    public void onServerStop() {
        if (server != null) {
            server.stop();
            Log.log(Log.Message.THRIFT_SERVER_STOPPED);
        }
    }

    private class ThriftServerRunnable implements Runnable {
        int port;
        PelvemexTThreadPoolServer server;
        Date lastRestartAttempt;
        static final long minimumLiveTime = 60 * 1000; // 60s

        public ThriftServerRunnable(int port, PelvemexTThreadPoolServer server) {
            this.port = port;
            this.server = server;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    Log.log(Log.Message.THRIFT_SERVER_STARTED, port);
                    lastRestartAttempt = new Date();

                    // A normal return from serve ends this thread; only a thrown failure loops
                    // back to serve again.
                    server.serve();
                    return;
                } catch (Throwable t) {
                    Log.log(Log.Message.THRIFT_SERVER_UNCAUGHT_EXCEPTION, t.getClass().getName() + ":" + t.getMessage(),
                            Log.backtrace(t));
                    Date currentTime = new Date();
                    long elapsed = currentTime.getTime() - lastRestartAttempt.getTime();
                    // Example: a failure 10 s after start gives 10000 < 60000 and triggers
                    // doubleFault; after 90 s the failure is only logged. The loop retries serve
                    // in both cases.
                    if (elapsed < minimumLiveTime) {
                        doubleFault();
                    }
                }
            }
        }

        private void doubleFault() {
            Log.log(Log.Message.THRIFT_SERVER_DOUBLE_FAULT);
            Platform.get().stopSnmpAgent();
        }
    }
}
