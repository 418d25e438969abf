/*
 * Client for the RaidMuxer Thrift service with a fixed 45000 ms socket read timeout that is not
 * read from configuration. addShelves and getExpansionHistory each check out a protocol from
 * ServiceFactory and call through a fresh RaidMuxer.Client. Both return the transport in a finally
 * block.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.AddCapacityErrorInfo;
import com.pelvemex.ipc.generated.ExpansionHistory;
import com.pelvemex.ipc.generated.RaidMuxer;
import com.pelvemex.ipc.generated.ShelfConfig;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

public class RaidMuxerService implements RaidMuxer.Iface {

    private static final String SERVICE_NAME = "RaidMuxer";
    /**
     * Compile-time constant, so changing the timeout means editing and rebuilding this class.
     */
    private static final int SOCKET_READ_TIMEOUT_MS = 45000;

    @Override
    public AddCapacityErrorInfo addShelves(List<ShelfConfig> shelfConfigs, boolean verifyMetadata,
            boolean sysadminSerialLocked) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_READ_TIMEOUT_MS);
        try {
            // shelfConfigs and both flags reach the server unchanged, and the returned
            // AddCapacityErrorInfo is handed back as received.
            return new RaidMuxer.Client(p).addShelves(shelfConfigs, verifyMetadata, sysadminSerialLocked);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public ExpansionHistory getExpansionHistory(long groupUuid) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_READ_TIMEOUT_MS);
        try {
            return new RaidMuxer.Client(p).getExpansionHistory(groupUuid);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public AddCapacityErrorInfo addDevicesToGroup(long groupToModifyUuid, boolean sysadminSerialLocked)
            throws TException {
        return null;
    }
}
