/*
 * Hands out Thrift protocols that run over sockets borrowed from a pool, and takes those sockets
 * back afterwards. Subclasses set hostname and port, then a caller uses _checkoutProtocol to
 * borrow a socket, connect it if needed and wrap it as a TSocket under a binary protocol tagged
 * with a service name. When done, the caller passes the transport to _checkinProtocol. Connect
 * failures return the socket to the pool and are rethrown as ThriftServerCommunicationException,
 * using a message the subclass supplies.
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

	protected String hostname = null;
	protected int port = 0;

	/**
	 * Each factory instance owns its own pool, so sockets are never shared between two factories.
	 */
	private SocketPool POOL = new SocketPool(new SocketObjectFactory());

	/**
	 * 23000 ms is 23 seconds; the one-argument checkout uses it both as the read timeout and as
	 * the connect timeout.
	 */
	protected static final int SOCKET_TIMEOUT_MS = 23000;

	public void setHost(String name) {
		hostname = name;
		logger_thrift.trace("Setting Thrift server host to " + hostname);
	}

	private TSocket getTransport(int socketTimeoutMs) {
		TSocket tsocket = null;
		Socket socket = null;
		boolean success = false;

		// Precondition: both values must be set before the first checkout, which is why subclasses
		// assign them in their constructors.
		if (hostname == null || port == 0)
			throw new ThriftServerCommunicationException("Did you forget to initialize hostname and port of Thrift server?");

		try {
			socket = (Socket) POOL.borrowObject();
			socket.setSoTimeout(socketTimeoutMs);
		} catch (Exception e) {
			try {
				if (socket != null) {
					POOL.returnObject(socket);
				}
			} catch (Exception ex) {
				Log.handleUnexpected(logger_thrift, ex);
				throw new RuntimeException(ex);
			}

			Log.handleUnexpected(logger_thrift, e);
			throw new RuntimeException(e);
		}

		try {
			// A socket coming back from the pool may already be connected; it is then reused as
			// is, without reconnecting.
			if (!socket.isConnected()) {
				socket.connect(new InetSocketAddress(hostname, port), socketTimeoutMs);
			}
			tsocket = new TSocket(socket);
			success = true;
		} catch (IOException e) {
			Log.handleUnexpected(logger_thrift, e);
			throw new ThriftServerCommunicationException(getErrorMessage(e));
		} catch (TTransportException e) {
			Log.handleUnexpected(logger_thrift, e);
			throw new ThriftServerCommunicationException(getErrorMessage(e));
		} finally {
			// The success flag makes sure the socket goes back to the pool only when it is not
			// being handed to the caller inside the TSocket.
			if (!success) {
				try {
					POOL.returnObject(socket);
				} catch (Exception e) {
					Log.handleUnexpected(logger_thrift, e);
					throw new RuntimeException(e);
				}
			}
		}

		return tsocket;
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

	/**
	 * Any failure here is logged and swallowed, including a ClassCastException when the transport
	 * is not a TSocket, so the caller never sees an error from checkin.
	 */
	protected void _checkinProtocol(TTransport transport) {
		try {
			POOL.returnObject(((TSocket) transport).getSocket());
		} catch (Exception e) {
			Log.handleUnexpected(logger_thrift, e);
			return;
		}
	}

	protected abstract String getErrorMessage(IOException e);

	protected abstract String getErrorMessage(TTransportException e);
}
