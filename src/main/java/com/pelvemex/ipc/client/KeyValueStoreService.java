/*
 * Forwards the four KeyValueStore operations to the Thrift server, building a fresh generated
 * client for each call. Every method checks out a protocol from ServiceFactory with the same
 * socket timeout and makes one remote call. It then returns the transport in a finally block, so a
 * server error or transport failure still hands the connection back.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.KeyValueIterationResult;
import com.pelvemex.ipc.generated.KeyValueReadResult;
import com.pelvemex.ipc.generated.KeyValueStore;
import com.pelvemex.ipc.generated.KeyValueUpdateResult;
import com.pelvemex.util.Constants;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

public class KeyValueStoreService implements KeyValueStore.Iface {
    private static final String SERVICE_NAME = "KeyValueStore";
    /**
     * Static final, so pelvemex.thriftserver.socket.timeout.ms is read once when the class
     * initializes, falling back to 60000 ms. Later property changes reach neither existing nor new
     * instances.
     */
    private static final int SOCKET_TIMEOUT_MS = Constants.getAsInt("pelvemex.thriftserver.socket.timeout.ms", 60000);

    @Override
    public KeyValueUpdateResult put(String databaseName, List<String> keys, List<String> values,
            List<Long> versions) throws TException {
        // Checkout stays outside the try, so if it throws, no checkin runs for a connection that
        // was never obtained.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // Keys, values and versions go to the server as given; no length, pairing or null
            // checks happen on this side.
            return new KeyValueStore.Client(p).put(databaseName, keys, values, versions);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public KeyValueReadResult get(String databaseName, List<String> keysToGet) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // Same checkout, call and checkin sequence as put, with only the database name and key
            // list sent.
            return new KeyValueStore.Client(p).get(databaseName, keysToGet);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public KeyValueUpdateResult remove(String databaseName, List<String> keysToRemove) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new KeyValueStore.Client(p).remove(databaseName, keysToRemove);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public KeyValueIterationResult iterate(String databaseName, long cookie) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new KeyValueStore.Client(p).iterate(databaseName, cookie);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }
}
