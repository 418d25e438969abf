/*
 * Client-side Eviction.Iface in which only allowedBytesInSystem and desiredBytesInSystem reach the
 * remote service; each other method throws UnsupportedOperationException without contacting it.
 * The two forwarding methods check out a protocol from ServiceFactory and build a fresh
 * Eviction.Client on it for a single call. They then check the transport back in within finally.
 * No state is kept between calls.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.Eviction;
import com.pelvemex.ipc.generated.EvictionGroup;
import com.pelvemex.ipc.generated.PelvemexThriftException;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

public class EvictionService implements Eviction.Iface {
	/**
	 * Name under which each checkout asks ServiceFactory for a protocol.
	 */
	private static final String SERVICE_NAME = "Eviction";
    /**
     * 840000 ms is 14 minutes, passed with every checkout.
     */
    private static final int SOCKET_TIMEOUT_MS = 840000;

    @Override
	public void evictAllFiles() throws TException {
        // The exception is unchecked, so it needs no throws entry. It is raised before any
        // checkout, so no transport is taken.
        throw new UnsupportedOperationException("This Thrift API is not supported");
	}

    @Override
	public List<String> evictionGroups() throws TException {
        throw new UnsupportedOperationException("This Thrift API is not supported");
	}

    @Override
	public EvictionGroup evictionGroup(String id) throws PelvemexThriftException, TException {
        throw new UnsupportedOperationException("This Thrift API is not supported");
	}

    @Override
	public void setReservedBytes(String id, long reservedBytes) throws PelvemexThriftException, TException {
        throw new UnsupportedOperationException("This Thrift API is not supported");
	}

    @Override
	public void evictFile(long file) throws PelvemexThriftException, TException {
        throw new UnsupportedOperationException("This Thrift API is not supported");
	}

    @Override
	public void testSetAllowedBytesInSystem(long allowedBytesInSystem) throws PelvemexThriftException,
			TException {
        throw new UnsupportedOperationException("This Thrift API is not supported");
	}

    @Override
	public void testSetDesiredBytesInSystem(long desired) throws PelvemexThriftException,
			TException {
        throw new UnsupportedOperationException("This Thrift API is not supported");
	}

    @Override
	public long bytesInSystem() throws PelvemexThriftException, TException {
        throw new UnsupportedOperationException("This Thrift API is not supported");
	}

    @Override
	public long allowedBytesInSystem() throws PelvemexThriftException, TException {
        // If checkout throws, the try below is never entered and nothing is checked in.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new Eviction.Client(p).allowedBytesInSystem();
        } finally {
            // Runs on success and when the call throws PelvemexThriftException or TException, so
            // the transport is always returned once checked out.
            ServiceFactory.checkinProtocol(p.getTransport());
        }
	}

    @Override
	public long desiredBytesInSystem() throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // Same checkout, call and checkin sequence as allowedBytesInSystem, with a new Client
            // for this call.
            return new Eviction.Client(p).desiredBytesInSystem();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
	}

    @Override
	public String virtualDiskEvictionGroup(String vmPelvemexId, String diskId)
			throws PelvemexThriftException, TException {
        throw new UnsupportedOperationException("This Thrift API is not supported");
	}

    @Override
	public void slowClock(long msAfterEachRange) throws PelvemexThriftException, TException {
        throw new UnsupportedOperationException("This Thrift API is not supported");
	}

    @Override
	public void setBlockRangeAccessCounts(
			long fid, long start, long size, int accessCount)
			throws PelvemexThriftException, TException {
        throw new UnsupportedOperationException("This Thrift API is not supported");
	}
}
