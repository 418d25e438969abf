/*
 * Forwards getFilesystemUUID to SuperBlockSvc. It checks out a protocol from ServiceFactory
 * without a timeout, calls a new client, and checks the transport back in from a finally block.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.SuperBlockSvc;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

/**
 * Provides access to the {@link SuperBlockSvc} Thrift interface.
 */
public class SuperBlockService implements SuperBlockSvc.Iface {
    private static final String SERVICE_NAME = "SuperBlockSvc";

    @Override
    public String getFilesystemUUID() throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new SuperBlockSvc.Client(p).getFilesystemUUID();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }
}
