/*
 * Management service that, on server start, builds a multiplexed Thrift processor for
 * SystemManagement and UiPhoneHome, binds a socket on port 9091 and sizes the pool from Constants.
 * It then runs the server through ThriftServerRunnable on its own thread, which restarts serve()
 * after a throw. On stop it asks the server to stop if one was created.
 */
package com.pelvemex.ipc.server;

import com.pelvemex.ipc.generated.SystemManagement;
import com.pelvemex.ipc.generated.UiPhoneHome;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import org.apache.thrift.TMultiplexedProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.TTransportFactory;

public class ThriftServerStarter implements ManagementService {
    public static final String SERVICE_NAME = "ThriftServer";

    PelvemexTThreadPoolServer server;
    Thread thriftThread;

    public static final int port = 9091;

    @Override
    public void onServerStart() {
        // spin off server
        final TMultiplexedProcessor processor = new TMultiplexedProcessor();
        // Clients must use a multiplexed protocol with these exact service names, since the
        // processor routes each call by name.
        processor.registerProcessor("SystemManagement",
                new com.pelvemex.ipc.generated.SystemManagement.Processor<>(new SystemManagementHandler()));
        processor.registerProcessor("UiPhoneHome",
                new com.pelvemex.ipc.generated.UiPhoneHome.Processor<>(new UiPhoneHomeHandler()));

        TServerTransport t;
        try {
            t = new TServerSocket(port, Constants.getThriftServerSocketTimeoutInMs());
        } catch (final TTransportException e) {
            Log.log(Log.Message.THRIFT_SERVER_FAILED_TO_START, e.getMessage());
            System.err.println("Failed to start Thrift server on " + port + "!");
            e.printStackTrace(System.err);
            // On bind failure no server is created, so onServerStop only logs.
            return;
        }

        final PelvemexTThreadPoolServer.Args args = new PelvemexTThreadPoolServer.Args(t);
        args.processor(processor);
        args.transportFactory(new TTransportFactory());
        args.inputTransportFactory(new TTransportFactory());
        args.outputTransportFactory(new TTransportFactory());
        args.protocolFactory(new TBinaryProtocol.Factory());
        args.inputProtocolFactory(new TBinaryProtocol.Factory());
        args.outputProtocolFactory(new TBinaryProtocol.Factory());
        // Defaults: no core threads, up to 8 workers, no queue, so a connection is rejected while
        // 8 are busy.
        args.minWorkerThreads(0);
        args.maxWorkerThreads(8);
        args.queueSize = 0;

        int maxPoolSize = Constants.getAsInt("pelvemex.ipc.thrifserver.maxpoolsize");
        // Non-positive configured values fall back to 8.
        if (maxPoolSize <= 0) {
            maxPoolSize = 8;
        }
        int maxQueueSize = Constants.getAsInt("pelvemex.ipc.thrifserver.maxqueuesize");
        // A positive queue size switches to a bounded queue and makes core equal max, because the
        // pool grows past core only when the queue is full. For example, with pool size 8 and
        // queue 20, 8 threads run, 20 connections wait, and the 29th is rejected.
        if (maxQueueSize > 0) {
            args.queueSize = maxQueueSize;
            args.minWorkerThreads(maxPoolSize);
        }
        args.maxWorkerThreads(maxPoolSize);

        server = new PelvemexTThreadPoolServer(args);
        // serve() blocks until stopped, so it runs on a dedicated thread.
        thriftThread = new Thread(new ThriftServerRunnable(port, server), "Thrift Starter Thread");
        thriftThread.start();
    }

    @Override
    public void onServerStop() {
        Log.log(Log.Message.SERVICE_STOPPING, SERVICE_NAME);
        // server stays null if binding failed or onServerStart never ran.
        if (server != null) {
            server.stop();
            Log.log(Log.Message.THRIFT_SERVER_STOPPED);
        }
        Log.log(Log.Message.SERVICE_STOPPED, SERVICE_NAME);
    }
}
