/*
 * Lends pooled sockets, connected on demand and wrapped for multiplexed binary Thrift calls, and
 * takes them back afterwards. A checkout borrows a socket, sets its read timeout, connects it if
 * needed and wraps it in TSocket, TBinaryProtocol and TMultiplexedProtocol tagged with the service
 * name. setHost and a subclass-set port must come first.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public abstract class ThriftServiceFactory {
    protected static Logger logger_thrift = Logger.getLogger("thrift.general");

    /**
     * Both must be set before any checkout, since a null hostname or a zero port makes
     * getTransport throw; port has no setter here, so a subclass assigns it.
     */
    protected String hostname = null;
    protected int port = 0;

    /**
     * One pool per factory instance, so sockets borrowed through one instance must go back to the
     * same instance.
     */
    private SocketPool POOL = new SocketPool(new SocketObjectFactory());

    /**
     * The one-argument checkout uses this for both the read timeout and, when a fresh socket is
     * connected, the connect timeout: 23000 ms each.
     */
    public static final int SOCKET_TIMEOUT_MS = 23000;

    public void setHost(String name) {
        hostname = name;
        logger_thrift.trace("Setting Thrift server host to " + hostname);
    }

    private TSocket getTransport(int socketTimeoutMs) {
        Socket socketFromPool = null;
        boolean createSuccess = false;

        if (hostname == null || port == 0) {
            throw new ThriftServerCommunicationException(
                    "Did you forget to initialize hostname and port of Thrift server?");
        }

        try {
            // If borrowObject throws, socketFromPool stays null and nothing is returned; if
            // setSoTimeout throws, the borrowed socket goes back before rethrowing.
            socketFromPool = POOL.borrowObject();
            socketFromPool.setSoTimeout(socketTimeoutMs);
        } catch (Exception borrowException) {
            try {
                if (socketFromPool != null) {
                    POOL.returnObject(socketFromPool);
                }
            } catch (Exception e) {
                Log.handleUnexpected(logger_thrift, e);
                throw new RuntimeException(e);
            }

            // Throw the original exception.
            Log.handleUnexpected(logger_thrift, borrowException);
            throw new RuntimeException(borrowException);
        }

        try {
            // Sockets that are already connected skip this step, and a fresh connect is bounded by
            // the same timeout as reads.
            if (!socketFromPool.isConnected()) {
                socketFromPool.connect(new InetSocketAddress(hostname, port), socketTimeoutMs);
            }
            TSocket tsocket = new TSocket(socketFromPool);
            // Set only once the TSocket exists, so the finally block returns a socket to the pool
            // only when the wrap fails.
            createSuccess = true;
            return tsocket;
        } catch (IOException e) {
            Log.handleUnexpected(logger_thrift, e);
            throw new ThriftServerCommunicationException(getErrorMessage(e));
        } catch (TTransportException e) {
            Log.handleUnexpected(logger_thrift, e);
            throw new ThriftServerCommunicationException(getErrorMessage(e));
        } finally {
            if (!createSuccess) {
                try {
                    POOL.returnObject(socketFromPool);
                } catch (Exception e) {
                    Log.handleUnexpected(logger_thrift, e);
                    throw new RuntimeException(e);
                }
            }
        }
    }

    protected TProtocol _checkoutProtocol(String serviceName) {
        TSocket transport = getTransport(SOCKET_TIMEOUT_MS);
        TBinaryProtocol protocol = new TBinaryProtocol(transport);
        return new TMultiplexedProtocol(protocol, serviceName);
    }

    protected TProtocol _checkoutProtocol(String serviceName, int socketTimeoutMs) {
        TSocket transport = getTransport(socketTimeoutMs);
        TBinaryProtocol protocol = new TBinaryProtocol(transport);
        return new TMultiplexedProtocol(protocol, serviceName);
    }

    protected void _checkinProtocol(TTransport transport) {
        try {
            // The cast assumes a transport from this factory; any failure, a bad cast included, is
            // only logged, so a caller's finally block does not throw.
            POOL.returnObject(((TSocket) transport).getSocket());
        } catch (Exception e) {
            Log.handleUnexpected(logger_thrift, e);
        }
    }

    protected abstract String getErrorMessage(IOException e);

    protected abstract String getErrorMessage(TTransportException e);
}
