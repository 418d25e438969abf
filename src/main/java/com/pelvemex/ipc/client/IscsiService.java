package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.Iscsi;
import com.pelvemex.ipc.generated.TargetList;
import com.pelvemex.ipc.generated.TargetProperties;
import com.pelvemex.ipc.generated.VolumeCreateRequest;
import com.pelvemex.ipc.generated.VolumeList;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

/**
 * Delegating methods check out a protocol from ServiceFactory under "Iscsi" and check the
 * transport back in from a finally block. tgtdRestarted answers locally and makes no remote call.
 */
public class IscsiService implements Iscsi.Iface {

    private static final String SERVICE_NAME = "Iscsi";

    // Socket read timeout for calls to the iSCSI service.
    private static final int SOCKET_READ_TIMEOUT_MS = 140 * 60 * 100;

    /** Get thrift client from factory and delegate */
    @Override
    public long createVolume(VolumeCreateRequest volCreateReq) throws TException {
        // SOCKET_READ_TIMEOUT_MS is 140 * 60 * 100 = 840,000 ms, i.e. 14 minutes. It equals
        // FileOperationsService's timeout but is declared separately, so changing one leaves the
        // other as it is.
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_READ_TIMEOUT_MS);
        try {
            return new Iscsi.Client(p).createVolume(volCreateReq);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /** Not delegated; always reports that tgtd has not restarted. */
    @Override
    public boolean tgtdRestarted() throws TException {
        return false;
    }

    /** Get thrift client from factory and delegate */
    @Override
    public long deleteVolume(String volName) throws TException {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_READ_TIMEOUT_MS);
        try {
            // The volume is addressed by name, and the service's long result is returned as is.
            return new Iscsi.Client(p).deleteVolume(volName);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /** Get thrift client from factory and delegate */
    @Override
    public long getVolumeId(String volName) throws TException {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_READ_TIMEOUT_MS);
        try {
            return new Iscsi.Client(p).getVolumeId(volName);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /** Get thrift client from factory and delegate */
    @Override
    public VolumeList listVolumes(long targetId) throws TException {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_READ_TIMEOUT_MS);
        try {
            // The volumes are selected by a numeric targetId rather than by name.
            return new Iscsi.Client(p).listVolumes(targetId);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /** Get thrift client from factory and delegate */
    @Override
    public TargetList listTargets() throws TException {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_READ_TIMEOUT_MS);
        try {
            return new Iscsi.Client(p).listTargets();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public long createTarget(TargetProperties targetProperties) throws TException {
        // Not implemented.
        return 0;
    }

    @Override
    public long deleteTarget(String targetName) throws TException {
        // Not implemented.
        return 0;
    }

}
