/*
 * Package-private client for the Performance Thrift service, exposing system-wide and per-VM
 * performance figures through the generated Performance.Iface. Each method checks out a protocol
 * from ServiceFactory by service name alone. Unlike the quota, key-value, RAID and phone-home
 * clients here, it passes no explicit timeout. A new Performance.Client wraps each checkout and
 * makes one remote call. The transport goes back in a finally block whether that call returns or
 * throws.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.Performance;
import com.pelvemex.ipc.generated.SystemPerfStats;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.ipc.generated.VirtualDisk;
import com.pelvemex.ipc.generated.VmPerfStats;
import com.pelvemex.ipc.generated.VmVdPerfStats;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

class PerformanceService implements Performance.Iface {
    private static final String SERVICE_NAME = "Performance";

    @Override
    public int getCurrentIOPS() throws TException {
        // Checkout happens before the try, so a failed checkout throws straight to the caller
        // without any checkin.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // The value comes straight from the server; nothing is cached, so every call costs one
            // round trip.
            return new Performance.Client(p).getCurrentIOPS();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public long getCurrentThroughput() throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Performance.Client(p).getCurrentThroughput();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public SystemPerfStats getSystemPerfStats() throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Performance.Client(p).getSystemPerfStats();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * PelvemexThriftException is declared next to TException, so server-reported errors can be
     * caught apart from transport failures.
     */
    @Override
    public long getFileId(String path) throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Performance.Client(p).getFileId(path);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<Long> bytesInBottomNthPercentile(List<VirtualDisk> vdIds, double percentile) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Performance.Client(p).bytesInBottomNthPercentile(vdIds, percentile);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public long getProvisionedSize() throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Performance.Client(p).getProvisionedSize();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<VmPerfStats> vmPerfStats(List<String> vmPelvemexUUIDs, boolean realtimeStats, long endWallTime)
            throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Performance.Client(p).vmPerfStats(vmPelvemexUUIDs, realtimeStats, endWallTime);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public VmVdPerfStats strayFileStats(boolean realtimeStats, long endWallTime) throws PelvemexThriftException,
            TException {
        // Takes no VM list, unlike vmPerfStats, and returns a single VmVdPerfStats object rather
        // than a list.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Performance.Client(p).strayFileStats(realtimeStats, endWallTime);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public double getFlashBytesPerLogicalByte() throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Performance.Client(p).getFlashBytesPerLogicalByte();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }
}
