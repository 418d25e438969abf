package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.AddCapacityErrorInfo;
import com.pelvemex.ipc.generated.ControllerInfo;
import com.pelvemex.ipc.generated.IpmiLanInfo;
import com.pelvemex.ipc.generated.NetBondInfo;
import com.pelvemex.ipc.generated.PlatformInfo;
import com.pelvemex.ipc.generated.PlatformManagement;
import com.pelvemex.ipc.generated.RaidDiskInfo;
import com.pelvemex.ipc.generated.PelvemexThriftException;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

/**
 * Client-side implementation of PlatformManagement. Each call checks out a protocol from
 * PlatformServiceFactory for SERVICE_NAME, makes one call on a fresh Client, and checks the
 * transport back in.
 */
public class SystemHardwareService implements PlatformManagement.Iface {
    private static final String SERVICE_NAME = "PlatformManagement";
    /**
     * Socket read timeout for ordinary calls: 120000 ms is 2 minutes.
     */
    private static final int SOCKET_READ_TIMEOUT_MS = 120000;
    /**
     * Longer read timeout of 180000 ms (3 minutes), used by expandCapacity and the IPMI and
     * password-sync calls.
     */
    private static final int SOCKET_READ_TIMEOUT_MS_EXPANSION = 180000;

    @Override
    public PlatformInfo getPlatformInfo() throws PelvemexThriftException, TException {
        // Checkout sits outside the try, so if checkout throws there is nothing to check back in.
        TProtocol protocol = PlatformServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_READ_TIMEOUT_MS);
        try {
            return new PlatformManagement.Client(protocol).getPlatformInfo();
        } finally {
            // Runs in finally so the transport goes back to the factory even when the remote call
            // throws.
            PlatformServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    @Override
    public List<NetBondInfo> getNetBondInfo() throws PelvemexThriftException, TException {
        TProtocol protocol = PlatformServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_READ_TIMEOUT_MS);
        try {
            return new PlatformManagement.Client(protocol).getNetBondInfo();
        } finally {
            PlatformServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    @Override
    public ControllerInfo getPeerControllerInfo() throws PelvemexThriftException, TException {
        TProtocol protocol = PlatformServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_READ_TIMEOUT_MS);
        try {
            return new PlatformManagement.Client(protocol).getPeerControllerInfo();
        } finally {
            PlatformServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    @Override
    public List<NetBondInfo> getPeerBondInfo() throws PelvemexThriftException, TException {
        TProtocol protocol = PlatformServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_READ_TIMEOUT_MS);
        try {
            return new PlatformManagement.Client(protocol).getPeerBondInfo();
        } finally {
            PlatformServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    @Override
    public List<RaidDiskInfo> getPeerRaidDiskInfo() throws PelvemexThriftException, TException {
        TProtocol protocol = PlatformServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_READ_TIMEOUT_MS);
        try {
            return new PlatformManagement.Client(protocol).getPeerRaidDiskInfo();
        } finally {
            PlatformServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    @Override
    public int prepareDiskForPeer(short enclosure, short slot) throws PelvemexThriftException {
        // Rejected locally without contacting the service, so callers always get
        // PelvemexThriftException here.
        throw new PelvemexThriftException("Operation not supported");
    }

    @Override
    public int hotplugEvent(String event) throws PelvemexThriftException {
        throw new PelvemexThriftException("Operation not supported");
    }

    @Override
    public void setUpgradeTimeout(int timeout) throws PelvemexThriftException, TException {
        TProtocol protocol = PlatformServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_READ_TIMEOUT_MS);
        try {
            new PlatformManagement.Client(protocol).setUpgradeTimeout(timeout);
        } finally {
            PlatformServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    @Override
    public void setAutoPower(boolean enableAutoPower) throws PelvemexThriftException, TException {
        // Rejected locally without contacting the service. getAutoPower below behaves the same.
        throw new PelvemexThriftException("Operation is not supported at this level");
    }

    public List<String> getGroupListWrapper() throws PelvemexThriftException, TException {
        return null;
    }

    @Override
    public boolean getAutoPower() throws PelvemexThriftException, TException {
        throw new PelvemexThriftException("Operation is not supported at this level");
    }

    @Override
    public AddCapacityErrorInfo expandCapacity(boolean overwrite, int testPoint, int timeOutMs) throws PelvemexThriftException, TException {
        // The socket timeout here limits the wait for a reply. timeOutMs is passed to the service
        // as an argument and is not checked against it.
        TProtocol protocol = PlatformServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_READ_TIMEOUT_MS_EXPANSION);
        try {
            return new PlatformManagement.Client(protocol).expandCapacity(overwrite, testPoint, timeOutMs);
        } finally {
            PlatformServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    @Override
    public List<IpmiLanInfo> getIpmiLanInfo() throws PelvemexThriftException, TException {
        TProtocol protocol = PlatformServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_READ_TIMEOUT_MS_EXPANSION);
        try {
            return new PlatformManagement.Client(protocol).getIpmiLanInfo();
        } finally {
            PlatformServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }
    @Override
    public IpmiLanInfo getPeerIpmiLanInfo() throws PelvemexThriftException, TException {
        TProtocol protocol = PlatformServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_READ_TIMEOUT_MS_EXPANSION);
        try {
            return new PlatformManagement.Client(protocol).getPeerIpmiLanInfo();
        } finally {
            PlatformServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    @Override
    public boolean getPeerPasswordSyncStatus() throws PelvemexThriftException, TException {
        TProtocol protocol = PlatformServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_READ_TIMEOUT_MS_EXPANSION);
        try {
            return new PlatformManagement.Client(protocol).getPeerPasswordSyncStatus();
        } finally {
            PlatformServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }
}
