/*
 * Serves the SnmpAgent Thrift processor from a PelvemexTThreadPoolServer on a localhost port the
 * OS picks, and calls it through SnmpAgentService, whose factory points at that port. The server
 * runs on its own thread, and the finally block always stops it. The handler's static
 * timeZoneFetched flag is shared with the server thread, so it is cleared before the first call.
 * The test then checks that notifications is refused until getJvmTimeZoneId has been called, and
 * that this call sets the flag.
 */
package com.pelvemex.ipc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.ipc.generated.SnmpAgent;
import com.pelvemex.ipc.server.PelvemexTThreadPoolServer;
import com.pelvemex.ipc.server.SnmpAgentHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.TimeZone;

import org.apache.thrift.TMultiplexedProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;
import org.junit.Test;

/**
 * The SNMP agent's Thrift service as the management server reaches it: SnmpAgentService over a
 * pooled socket and a multiplexed protocol, to the agent's server and SnmpAgentHandler.
 */
public class SnmpAgentServiceTest {

    @Test
    public void callsReachTheAgentHandlerOverASocket() throws Exception {
        TMultiplexedProcessor processor = new TMultiplexedProcessor();
        // The multiplexed processor sends each call to the processor registered under the service
        // name the call carries, here "SnmpAgent".
        processor.registerProcessor("SnmpAgent", new SnmpAgent.Processor<SnmpAgent.Iface>(new SnmpAgentHandler()));
        // Port 0 lets the OS choose a free port; the real port is read back from the bound server
        // socket when the client is built.
        TServerSocket socket = new TServerSocket(new InetSocketAddress("localhost", 0));
        PelvemexTThreadPoolServer.Args args = new PelvemexTThreadPoolServer.Args(socket);
        args.processor(processor);
        args.protocolFactory(new TBinaryProtocol.Factory());
        args.minWorkerThreads(1);
        // A one-unit stop timeout keeps server.stop() in the finally block short.
        args.stopTimeoutVal = 1;
        final PelvemexTThreadPoolServer server = new PelvemexTThreadPoolServer(args);
        Thread serving = new Thread(server::serve, "thrift-test-server");
        // As a daemon, the serving thread cannot keep the test JVM alive if stop() does not end
        // serve().
        serving.setDaemon(true);
        serving.start();
        try {
            SnmpAgent.Iface agent = new SnmpAgentService(new LocalFactory(socket.getServerSocket().getLocalPort()));

            // The agent answers nothing before its time zone has been asked for; the refusal comes
            // back as the declared exception.
            SnmpAgentHandler.timeZoneFetched.set(false);
            // If notifications returns normally, fail() ends the test; only the declared
            // PelvemexThriftException carrying the time-zone message passes.
            try {
                agent.notifications(0, 0);
                fail("notifications answered before getJvmTimeZoneId");
            } catch (PelvemexThriftException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("time zone API must be invoked first"));
            }
            // This call must come after the refusal check, because it sets the flag that lets the
            // agent answer later calls.
            assertEquals(TimeZone.getDefault().getID(), agent.getJvmTimeZoneId());
            assertTrue(SnmpAgentHandler.timeZoneFetched.get());
        } finally {
            server.stop();
        }
    }

    /**
     * Points the inherited hostname and port fields at the test server, and reports I/O and
     * transport failures as the exception's own toString.
     */
    private static class LocalFactory extends ThriftServiceFactory {
        LocalFactory(int port) {
            this.hostname = "localhost";
            this.port = port;
        }

        @Override
        protected String getErrorMessage(IOException e) {
            return e.toString();
        }

        @Override
        protected String getErrorMessage(TTransportException e) {
            return e.toString();
        }
    }
}
