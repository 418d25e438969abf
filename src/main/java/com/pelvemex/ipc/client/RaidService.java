/*
 * Client for the Raid Thrift service in which only raidGetGroupList makes a remote call. That call
 * uses ServiceFactory with a fixed 45000 ms read timeout, a fresh Raid.Client and a checkin in a
 * finally block. The other nine Raid.Iface methods throw UnsupportedOperationException without
 * checking out a connection. That exception is unchecked and not a TException, so callers catching
 * only TException will not catch it.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.Raid;
import com.pelvemex.ipc.generated.RaidDeviceInfo;
import com.pelvemex.ipc.generated.RaidGroupInfo;
import com.pelvemex.ipc.generated.RaidGroupList;
import com.pelvemex.ipc.generated.RaidReadSecurityHdrOutput;
import com.pelvemex.ipc.generated.RaidSecurityHdr;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

public class RaidService implements Raid.Iface {

    private static final String SERVICE_NAME = "Raid";
    private static final int SOCKET_READ_TIMEOUT_MS = 45000;

    @Override
    public RaidGroupList raidGetGroupList() throws TException {
        // Checkout precedes the try, so a failed checkout leaves nothing to check in.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_READ_TIMEOUT_MS);
        try {
            return new Raid.Client(p).raidGetGroupList();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public RaidGroupInfo raidGetGroupInfo(long uuid) throws TException {
        // Thrown before any checkout, so no transport is taken or needs returning. Every method
        // below follows the same pattern and ignores its arguments.
        throw new UnsupportedOperationException("This Thrift API is not supported");
    }

    @Override
    public RaidDeviceInfo raidGetDeviceInfo(String devName) throws TException {
        throw new UnsupportedOperationException("This Thrift API is not supported");
    }

    @Override
    public RaidDeviceInfo raidGetDeviceInfoByUuid(long uuid) throws TException {
        throw new UnsupportedOperationException("This Thrift API is not supported");
    }

    @Override
    public int raidFailDevice(long grpUuid, long uuid) throws TException {
        throw new UnsupportedOperationException("This Thrift API is not supported");
    }

    @Override
    public int raidReplaceFailedDevice(long grpUuid, long uuidFailed, String replacementDevice) throws TException {
        throw new UnsupportedOperationException("This Thrift API is not supported");
    }

    @Override
    public int raidWriteRaidHdrs(long grpUuid) throws TException {
        throw new UnsupportedOperationException("This Thrift API is not supported");
    }

    @Override
    public int raidVerifyRaidHdrs(long grpUuid) throws TException {
        throw new UnsupportedOperationException("This Thrift API is not supported");
    }

    @Override
    public int raidWriteSecurityHdr(RaidSecurityHdr secHdr, List<Byte> buf) throws TException {
        throw new UnsupportedOperationException("This Thrift API is not supported");
    }

    @Override
    public RaidReadSecurityHdrOutput raidReadSecurityHdr(RaidSecurityHdr secHdr) throws TException {
        throw new UnsupportedOperationException("This Thrift API is not supported");
    }
}
