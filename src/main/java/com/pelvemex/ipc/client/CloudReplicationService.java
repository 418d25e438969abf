/*
 * Forwards CloudRepl operations from this process to a remote Thrift service, implementing the
 * generated CloudRepl.Iface so callers can use it wherever that interface is expected. Each method
 * that reaches the service runs the same three steps. It checks out a protocol from ServiceFactory
 * under the name CloudRepl with the configured socket timeout, wraps it in a fresh generated
 * CloudRepl.Client to make the one call, then hands the protocol's transport back from a finally
 * block. The only state kept between calls is the timeout, read once when an instance is built, so
 * these calls need no particular order among themselves. Replies, primitive results and
 * TExceptions from those calls reach the caller exactly as the generated client returns or throws
 * them.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.CloudRepl;
import com.pelvemex.ipc.generated.CloudReplAdoptVMstoreReply;
import com.pelvemex.ipc.generated.CloudReplAdoptVMstoreRequest;
import com.pelvemex.ipc.generated.CloudReplBucketInfoRequest;
import com.pelvemex.ipc.generated.CloudReplCancelJobReply;
import com.pelvemex.ipc.generated.CloudReplCancelJobRequest;
import com.pelvemex.ipc.generated.CloudReplCreateDestinationReply;
import com.pelvemex.ipc.generated.CloudReplCreateDestinationRequest;
import com.pelvemex.ipc.generated.CloudReplCreateSourceConfigReply;
import com.pelvemex.ipc.generated.CloudReplCreateSourceConfigReq;
import com.pelvemex.ipc.generated.CloudReplDeleteConfigReply;
import com.pelvemex.ipc.generated.CloudReplDeleteConfigRequest;
import com.pelvemex.ipc.generated.CloudReplDeleteDestinationReq;
import com.pelvemex.ipc.generated.CloudReplDeleteSnapshotRequest;
import com.pelvemex.ipc.generated.CloudReplDeleteSnapshotsReply;
import com.pelvemex.ipc.generated.CloudReplDeletionDestinationReply;
import com.pelvemex.ipc.generated.CloudReplDestStatsReply;
import com.pelvemex.ipc.generated.CloudReplDestStatsRequest;
import com.pelvemex.ipc.generated.CloudReplDropBucketReply;
import com.pelvemex.ipc.generated.CloudReplDropBucketRequest;
import com.pelvemex.ipc.generated.CloudReplFsckReply;
import com.pelvemex.ipc.generated.CloudReplFsckRequest;
import com.pelvemex.ipc.generated.CloudReplGetAttrSnapshotsReply;
import com.pelvemex.ipc.generated.CloudReplGetAttrSnapshotsRequest;
import com.pelvemex.ipc.generated.CloudReplGetBucketInfoReply;
import com.pelvemex.ipc.generated.CloudReplGetDestinationsReply;
import com.pelvemex.ipc.generated.CloudReplGetDestinationsRequest;
import com.pelvemex.ipc.generated.CloudReplGetErrorInfoReply;
import com.pelvemex.ipc.generated.CloudReplGetErrorInfoRequest;
import com.pelvemex.ipc.generated.CloudReplGetIncomingPauseStateReply;
import com.pelvemex.ipc.generated.CloudReplGetOutgoingPauseStateReply;
import com.pelvemex.ipc.generated.CloudReplGetVMStoresReply;
import com.pelvemex.ipc.generated.CloudReplGetVMStoresRequest;
import com.pelvemex.ipc.generated.CloudReplGetVMstoreOwnershipStatusReply;
import com.pelvemex.ipc.generated.CloudReplGetVMstoreOwnershipStatusRequest;
import com.pelvemex.ipc.generated.CloudReplListBucketsReply;
import com.pelvemex.ipc.generated.CloudReplListDestinationsInfo;
import com.pelvemex.ipc.generated.CloudReplListOwnedVMstoresReply;
import com.pelvemex.ipc.generated.CloudReplListOwnedVMstoresRequest;
import com.pelvemex.ipc.generated.CloudReplListSnapshotsReply;
import com.pelvemex.ipc.generated.CloudReplListSnapshotsRequest;
import com.pelvemex.ipc.generated.CloudReplListVmConfigsInfo;
import com.pelvemex.ipc.generated.CloudReplListVmsReply;
import com.pelvemex.ipc.generated.CloudReplListVmsRequest;
import com.pelvemex.ipc.generated.CloudReplModifyDestinationReply;
import com.pelvemex.ipc.generated.CloudReplModifyDestinationRequest;
import com.pelvemex.ipc.generated.CloudReplModifySourceConfigReply;
import com.pelvemex.ipc.generated.CloudReplModifySourceConfigReq;
import com.pelvemex.ipc.generated.CloudReplNumSnapshotsReply;
import com.pelvemex.ipc.generated.CloudReplNumSnapshotsReq;
import com.pelvemex.ipc.generated.CloudReplPauseDestinationReply;
import com.pelvemex.ipc.generated.CloudReplPauseDestinationReq;
import com.pelvemex.ipc.generated.CloudReplPauseIncomingReply;
import com.pelvemex.ipc.generated.CloudReplPauseIncomingReq;
import com.pelvemex.ipc.generated.CloudReplPauseOutgoingReply;
import com.pelvemex.ipc.generated.CloudReplPauseOutgoingReq;
import com.pelvemex.ipc.generated.CloudReplPauseVmsReply;
import com.pelvemex.ipc.generated.CloudReplPauseVmsRequest;
import com.pelvemex.ipc.generated.CloudReplReplicateSnapshotsReply;
import com.pelvemex.ipc.generated.CloudReplReplicateSnapshotsRequest;
import com.pelvemex.ipc.generated.CloudReplRotateAekReply;
import com.pelvemex.ipc.generated.CloudReplRotateAekRequest;
import com.pelvemex.ipc.generated.CloudReplStateReply;
import com.pelvemex.ipc.generated.CloudReplStateRequest;
import com.pelvemex.ipc.generated.CloudReplTestDestinationReply;
import com.pelvemex.ipc.generated.CloudReplTestDestinationRequest;
import com.pelvemex.ipc.generated.CloudReplUnAdoptVMstoreReply;
import com.pelvemex.ipc.generated.CloudReplUnAdoptVMstoreRequest;
import com.pelvemex.ipc.generated.CloudReplVMSnapshotRestoreReply;
import com.pelvemex.ipc.generated.CloudReplVMSnapshotRestoreRequest;
import com.pelvemex.ipc.generated.CloudReplVmStatusReply;
import com.pelvemex.ipc.generated.CloudReplVmStatusRequest;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

/**
 * Holds no connection or client of its own, only the service name and timeout, so any number of
 * calls can be made through one instance without carrying anything from one call into the next.
 */
public class CloudReplicationService implements CloudRepl.Iface {
    private static Logger logger = Logger.getLogger("ipc");
    /**
     * Key handed to ServiceFactory.checkoutProtocol on every call; it selects which service's
     * protocol is checked out, so changing it redirects all of these calls together.
     */
    private static final String SERVICE_NAME = "CloudRepl";
    /**
     * Milliseconds, judging by the property key; assigned only in the constructor and passed
     * unchanged to every checkout.
     */
    private int socketTimeOut;
    public CloudReplicationService() {
        // The key and 45000 (45 seconds in milliseconds) go to Constants.getAsInt once, so a
        // changed setting only affects instances built after the change.
        socketTimeOut = Constants.getAsInt("pelvemex.cloudrepl.thrift.timeout.ms", 45000);
    }

    /**
     * The request is sent as given, with no checks here, and the decoded reply comes back
     * unchanged.
     */
    @Override
    public CloudReplGetErrorInfoReply getErrorInfo(CloudReplGetErrorInfoRequest cloudReplStateRequest) throws TException {
        // Checkout sits before the try so that if it throws, the finally block never runs with no
        // protocol to hand back, and the checkout error reaches the caller as it was.
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            // A new generated client per call ties it to this checked-out protocol only; no client
            // object survives past the return.
            return new CloudRepl.Client(protocol).getErrorInfo(cloudReplStateRequest);
        } finally {
            // Runs whether the remote call returned or threw, so a failed call still returns its
            // transport; it is the transport, not the protocol, that ServiceFactory takes back.
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * Same checkout, call and check-in sequence; whatever status the reply carries is left for the
     * caller to read.
     */
    @Override
    public CloudReplCreateDestinationReply createDestination(CloudReplCreateDestinationRequest req) throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).createDestination(req);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * A remote failure surfaces as a TException only after the finally block has already handed
     * the transport back.
     */
    @Override
    public CloudReplModifyDestinationReply modifyDestination(CloudReplModifyDestinationRequest req) throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).modifyDestination(req);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * Nothing here inspects the request before it is written to the service.
     */
    @Override
    public CloudReplGetDestinationsReply getDestinations(CloudReplGetDestinationsRequest req) throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).getDestinations(req);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * Uses the same socketTimeOut as every other call here; no per-call timeout is set for a
     * destination test.
     */
    @Override
    public CloudReplTestDestinationReply testDestination(CloudReplTestDestinationRequest req) throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).testDestination(req);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * The reply is returned exactly as the generated client decodes it.
     */
    @Override
    public CloudReplListVmsReply listVms(CloudReplListVmsRequest req) throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).listVms(req);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * Any filtering of which snapshots are listed is carried entirely by the request object;
     * nothing is added here.
     */
    @Override
    public CloudReplListSnapshotsReply listSnapshots(CloudReplListSnapshotsRequest req) throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).listSnapshots(req);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * Request and reply pass straight through, the same as the other calls.
     */
    @Override
    public CloudReplGetAttrSnapshotsReply getAttrSnapshots(CloudReplGetAttrSnapshotsRequest req) throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).getAttrSnapshots(req);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * Takes no request, so the generated client sends a call with no arguments.
     */
    @Override
    public CloudReplListDestinationsInfo listDestinations() throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).listDestinations();
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * The method name and its request and reply type names differ; they are kept exactly as
     * CloudRepl.Iface declares them.
     */
    @Override
    public CloudReplDeletionDestinationReply deleteReplDestinations(CloudReplDeleteDestinationReq req) throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).deleteReplDestinations(req);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * Pausing is done remotely; no pause state is recorded in this class.
     */
    @Override
    public CloudReplPauseDestinationReply pauseDestinations(CloudReplPauseDestinationReq req) throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).pauseDestinations(req);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * Passes the configuration request through unchanged and returns the service's reply.
     */
    @Override
    public CloudReplCreateSourceConfigReply createReplSourceConfig(CloudReplCreateSourceConfigReq replSourceConfigReq) throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).createReplSourceConfig(replSourceConfigReq);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * Has the same shape as createReplSourceConfig, with its own request and reply types.
     */
    @Override
    public CloudReplModifySourceConfigReply modifyReplSourceConfig(CloudReplModifySourceConfigReq req) throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).modifyReplSourceConfig(req);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * Takes no request, like listDestinations, and returns the service's decoded info object.
     */
    @Override
    public CloudReplListVmConfigsInfo listConfigs() throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).listConfigs();
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * The parameter name is kept as declared; it is a CloudReplVmStatusRequest and is forwarded as
     * is.
     */
    @Override
    public CloudReplVmStatusReply vmStatus(CloudReplVmStatusRequest cloudReplVmStateRequest) throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).vmStatus(cloudReplVmStateRequest);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * A TException here means the outcome is unknown to this class; the transport is still handed
     * back.
     */
    @Override
    public CloudReplDeleteConfigReply deleteReplConfigs(CloudReplDeleteConfigRequest replDeleteConfigsReq) throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).deleteReplConfigs(replDeleteConfigsReq);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * Forwarded without change; the reply's content is interpreted only by the caller.
     */
    @Override
    public CloudReplPauseVmsReply replPauseVms(CloudReplPauseVmsRequest req) throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).replPauseVms(req);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * The request goes out unchanged, just as in getErrorInfo.
     */
    @Override
    public CloudReplStateReply getState(CloudReplStateRequest cloudReplStateRequest) throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).getState(cloudReplStateRequest);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * Deletion happens on the service side; this method only relays the request and reply.
     */
    @Override
    public CloudReplDeleteSnapshotsReply deleteSnapshots(CloudReplDeleteSnapshotRequest replDeleteSnapshotRequest) throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).deleteSnapshots(replDeleteSnapshotRequest);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * A restore request passes through under the same socket timeout as a short query.
     */
    @Override
    public CloudReplVMSnapshotRestoreReply vmSnapshotRestore(CloudReplVMSnapshotRestoreRequest req) throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).vmSnapshotRestore(req);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * Forwarded like any other call; nothing here tracks which jobs exist.
     */
    @Override
    public CloudReplCancelJobReply cancelJob(CloudReplCancelJobRequest req) throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).cancelJob(req);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * The reply type is CloudReplDestStatsReply, returned as decoded.
     */
    @Override
    public CloudReplDestStatsReply getStatsDest(CloudReplDestStatsRequest req) throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).getStatsDest(req);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * Forwards the request unchanged and returns the service's reply.
     */
    @Override
    public CloudReplReplicateSnapshotsReply replicateSnapshots(CloudReplReplicateSnapshotsRequest req) throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).replicateSnapshots(req);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * Forwarded like the rest, so a long check is bounded only by whatever socketTimeOut means to
     * ServiceFactory.
     */
    @Override
    public CloudReplFsckReply fsck(CloudReplFsckRequest req) throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).fsck(req);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * Request and reply pass straight through.
     */
    @Override
    public CloudReplRotateAekReply rotateAek(CloudReplRotateAekRequest replRotateAekReq) throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).rotateAek(replRotateAekReq);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * Forwards the request; the resulting state can be read back later through
     * getIncomingPauseState.
     */
    @Override
    public CloudReplPauseIncomingReply pauseAllIncoming(CloudReplPauseIncomingReq replPauseReq) throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).pauseAllIncoming(replPauseReq);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * Mirror of pauseAllIncoming for the outgoing direction; the state can be read back through
     * getOutgoingPauseState.
     */
    @Override
    public CloudReplPauseOutgoingReply pauseAllOutgoing(CloudReplPauseOutgoingReq replPauseReq) throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).pauseAllOutgoing(replPauseReq);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * Returns a reply object, unlike getNumSnapshotManagedByVMStore below, which returns a bare
     * long.
     */
    @Override
    public CloudReplNumSnapshotsReply numSnapshots(CloudReplNumSnapshotsReq req) throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).numSnapshots(req);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * The long from the service is returned directly; there is no reply wrapper to inspect.
     */
    @Override
    public long getNumSnapshotManagedByVMStore() throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).getNumSnapshotManagedByVMStore();
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * Takes no request and returns the service's reply to a no-argument call.
     */
    @Override
    public CloudReplGetIncomingPauseStateReply getIncomingPauseState() throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).getIncomingPauseState();
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * Same as getIncomingPauseState for the outgoing direction.
     */
    @Override
    public CloudReplGetOutgoingPauseStateReply getOutgoingPauseState() throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).getOutgoingPauseState();
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * Returns the service's string unchanged; nothing here parses it.
     */
    @Override
    public String dumpCloudReplLocalMetadata() throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).dumpCloudReplLocalMetadata();
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * Like dumpCloudReplLocalMetadata, returns a plain string straight from the service.
     */
    @Override
    public String printCloudSnapshots() throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).printCloudSnapshots();
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * The request goes out unchanged and the decoded reply is returned.
     */
    @Override
    public CloudReplGetVMStoresReply getVMStoresAtDestination(CloudReplGetVMStoresRequest req) throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).getVMStoresAtDestination(req);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * A no-argument call whose reply object is returned as is.
     */
    @Override
    public CloudReplListBucketsReply listBucketIds() throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).listBucketIds();
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * Forwards the bucket request and returns the decoded reply.
     */
    @Override
    public CloudReplGetBucketInfoReply getBucketInfo(CloudReplBucketInfoRequest req) throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).getBucketInfo(req);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * The reply type is CloudReplDropBucketReply, returned as decoded.
     */
    @Override
    public CloudReplDropBucketReply dropBucketInfo(CloudReplDropBucketRequest req) throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).dropBucketInfo(req);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * Returns the service's long directly, with no wrapper.
     */
    @Override
    public long verifyAndReclaimSpace() throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).verifyAndReclaimSpace();
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }


    /**
     * Forwards the adopt request and returns the reply.
     */
    @Override
    public CloudReplAdoptVMstoreReply adoptVMstore(
            CloudReplAdoptVMstoreRequest req)
            throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).adoptVMstore(req);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * Reverses adoptVMstore through the same pass-through pattern, with its own request and reply
     * types.
     */
    @Override
    public CloudReplUnAdoptVMstoreReply unAdoptVMstore(
            CloudReplUnAdoptVMstoreRequest req)
            throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).unAdoptVMstore(req);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * Ownership status comes entirely from the service; this class caches nothing.
     */
    @Override
    public CloudReplGetVMstoreOwnershipStatusReply getVMstoreOwnershipStatus(
            CloudReplGetVMstoreOwnershipStatusRequest req)
            throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).getVMstoreOwnershipStatus(req);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }
    
    /**
     * Forwards the request and returns the decoded reply.
     */
    @Override
    public CloudReplListOwnedVMstoresReply listOwnedVMstores(
        CloudReplListOwnedVMstoresRequest req)
        throws TException{
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).listOwnedVMstores(req);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    /**
     * The four arguments go to the generated client in the order received, and its boolean result
     * is returned unchanged.
     */
    @Override
    public boolean verifyCloudSnapshotTable(long destId,
            String uploaderFSUUID, String vmId, SnapshotGlobalId snapshotGlobalId) throws TException {
        TProtocol protocol = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new CloudRepl.Client(protocol).verifyCloudSnapshotTable(destId, uploaderFSUUID, vmId, snapshotGlobalId);
        } finally {
            ServiceFactory.checkinProtocol(protocol.getTransport());
        }
    }

    @Override
    public List<String> listOwnershipObjects(long destId, String uploaderFSUUID) throws TException {
        return new ArrayList<>();
    }
}
