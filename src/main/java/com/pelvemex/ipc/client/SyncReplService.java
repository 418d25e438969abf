/*
 * Client-side proxy for the SyncRepl Thrift service. Each interface method borrows a protocol from
 * ServiceFactory under the name "SyncRepl" with this instance's socket timeout, wraps it in a
 * fresh generated SyncRepl.Client, forwards its arguments unchanged and returns the server's
 * reply. The borrowed transport is handed back in a finally block, so it is returned whether the
 * call succeeds or throws TException. Apart from the timeout read at construction, the methods
 * share no state. The class enforces no order between calls such as create, modify, pause and
 * delete.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.CreateSyncReplConfigResult;
import com.pelvemex.ipc.generated.CreateSyncReplDestConfigArgs;
import com.pelvemex.ipc.generated.CreateSyncReplSourceConfigArgs;
import com.pelvemex.ipc.generated.ListSyncReplConfigsInfo;
import com.pelvemex.ipc.generated.ListSyncReplIgnoreOsns;
import com.pelvemex.ipc.generated.ModifySyncReplConfigArgs;
import com.pelvemex.ipc.generated.SyncRepl;
import com.pelvemex.ipc.generated.SyncReplCheckIntegrityInfo;
import com.pelvemex.ipc.generated.SyncReplConnectionParameters;
import com.pelvemex.ipc.generated.SyncReplErrorCode;
import com.pelvemex.ipc.generated.SyncReplErrorFullInfo;
import com.pelvemex.ipc.generated.SyncReplGetStateInfo;
import com.pelvemex.ipc.generated.SyncReplIgnoreSecondaryOsnAction;
import com.pelvemex.ipc.generated.SyncReplIntentLogResult;
import com.pelvemex.ipc.generated.SyncReplPawMapResult;
import com.pelvemex.ipc.generated.SyncReplTestInfo;
import com.pelvemex.ipc.generated.SyncReplVersionInfo;
import com.pelvemex.ipc.generated.TestQuorumServerConfigArgs;
import com.pelvemex.util.Constants;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

/**
 * Public and implementing the generated interface, so code outside this package can hold a
 * SyncRepl.Iface and get this remote-forwarding implementation.
 */
public class SyncReplService implements SyncRepl.Iface {

    /**
     * ServiceFactory picks the connection by this name, so changing it redirects every call in
     * this class to a different service entry.
     */
    private static final String SERVICE_NAME = "SyncRepl";

    /**
     * Read from Constants once, when the instance is constructed, and passed to every checkout
     * below. If the setting is absent, the default is 23 * 1000 = 23000, which the key's .ms
     * suffix reads as 23 seconds. It is per instance and never reassigned in this class.
     */
    private int socketTimeOut = Constants.getAsInt("pelvemex.syncrepl.thrift.timeout.ms", 23 * 1000);

    @Override
    public List<SyncReplErrorFullInfo> getSyncReplErrorInfo() throws TException {
        // Checkout stays outside the try. If checkout throws, nothing was borrowed, and the
        // finally block never runs with p unset.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            // A new client object is built around the borrowed protocol for each call and dropped
            // afterwards, so no client state carries over between requests.
            return new SyncRepl.Client(p).getSyncReplErrorInfo();
        } finally {
            // The transport, not the protocol wrapper, goes back to ServiceFactory. This runs
            // after the return value is computed or after a TException, so a failed call does not
            // keep the checked-out transport.
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public SyncReplVersionInfo getSyncReplVersionInfo() throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new SyncRepl.Client(p).getSyncReplVersionInfo();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public int getSyncReplServerPortNumber() throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            // The port comes back as a primitive int straight from the server. Nothing is cached,
            // so each call makes a round trip.
            return new SyncRepl.Client(p).getSyncReplServerPortNumber();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public SyncReplErrorCode setSyncReplServerPortNumber(int serverPortNumber) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            // serverPortNumber is sent as given, with no range check on this side. The returned
            // SyncReplErrorCode is the only report of whether the server accepted it.
            return new SyncRepl.Client(p).setSyncReplServerPortNumber(serverPortNumber);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public SyncReplTestInfo testSyncReplSourceConfig(CreateSyncReplSourceConfigArgs createArgs) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            // The source test answers with a SyncReplTestInfo, while the destination test below
            // returns only a SyncReplErrorCode. Callers must handle the two result types
            // differently.
            return new SyncRepl.Client(p).testSyncReplSourceConfig(createArgs);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public SyncReplErrorCode testSyncReplDestConfig(CreateSyncReplDestConfigArgs createArgs) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new SyncRepl.Client(p).testSyncReplDestConfig(createArgs);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public CreateSyncReplConfigResult createSyncReplSourceConfig(CreateSyncReplSourceConfigArgs createArgs)
            throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            // Takes the same argument type as testSyncReplSourceConfig, so one args object can be
            // tested first and then used to create the config.
            return new SyncRepl.Client(p).createSyncReplSourceConfig(createArgs);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public CreateSyncReplConfigResult createSyncReplDestConfig(CreateSyncReplDestConfigArgs createArgs)
            throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            // Mirrors the source variant for destination configs. It uses the same argument type
            // as testSyncReplDestConfig.
            return new SyncRepl.Client(p).createSyncReplDestConfig(createArgs);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public SyncReplErrorCode modifySyncReplConfig(long replId, ModifySyncReplConfigArgs modifyArgs) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            // replId selects the config, and modifyArgs is forwarded without being inspected or
            // merged here.
            return new SyncRepl.Client(p).modifySyncReplConfig(replId, modifyArgs);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public ListSyncReplConfigsInfo listSyncReplConfigs() throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new SyncRepl.Client(p).listSyncReplConfigs();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<SyncReplGetStateInfo> getSyncReplState(List<Long> replIds) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            // The id list is sent as is. An empty list still makes a full round trip, and any
            // pairing of returned states with ids comes from the server's reply.
            return new SyncRepl.Client(p).getSyncReplState(replIds);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<SyncReplErrorCode> deleteSyncReplConfigs(List<Long> replIds) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            // Returns the server's list of codes. Nothing here matches entries back to replIds, so
            // callers relying on positions rely on the server's ordering.
            return new SyncRepl.Client(p).deleteSyncReplConfigs(replIds);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<SyncReplErrorCode> pauseSyncReplConfigs(List<Long> replIds, boolean pause) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            // One pause flag goes with the whole id list. Treating some ids one way and others
            // another way takes separate calls.
            return new SyncRepl.Client(p).pauseSyncReplConfigs(replIds, pause);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public SyncReplErrorCode systemDisableSyncReplConfig(long replId, boolean disable) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            // The disable flag and replId are forwarded unchanged. The outcome is reported only
            // through the returned SyncReplErrorCode.
            return new SyncRepl.Client(p).systemDisableSyncReplConfig(replId, disable);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public SyncReplErrorCode failoverSyncReplConfig(long replId, boolean localNodeShouldBePrimary) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            // localNodeShouldBePrimary is passed through as a single boolean for the one config
            // named by replId.
            return new SyncRepl.Client(p).failoverSyncReplConfig(replId, localNodeShouldBePrimary);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public String getSyncReplInternalState(long replId, boolean verbose) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            // The verbose flag is forwarded, and the reply is a plain String rather than a
            // structured result.
            return new SyncRepl.Client(p).getSyncReplInternalState(replId, verbose);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public SyncReplPawMapResult getSyncReplPawMapState(long replId) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            // Queries one config by replId and returns the generated SyncReplPawMapResult without
            // any processing.
            return new SyncRepl.Client(p).getSyncReplPawMapState(replId);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public SyncReplIntentLogResult getSyncReplActiveIntentLog(long replId) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            // The active and persistent intent-log calls return the same SyncReplIntentLogResult
            // type. Only the remote method chosen differs.
            return new SyncRepl.Client(p).getSyncReplActiveIntentLog(replId);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public SyncReplIntentLogResult getSyncReplPersistentIntentLog(long replId) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new SyncRepl.Client(p).getSyncReplPersistentIntentLog(replId);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public SyncReplErrorCode clobberConnection(long replId) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            // Only replId is sent. The server's SyncReplErrorCode is returned directly.
            return new SyncRepl.Client(p).clobberConnection(replId);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public SyncReplErrorCode clobberQsConnection(long replId) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            // Same shape as clobberConnection, but it invokes the separate clobberQsConnection
            // remote method.
            return new SyncRepl.Client(p).clobberQsConnection(replId);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public SyncReplErrorCode resyncFile(String filePath) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            // Identified by file path alone, with no replId. The path string is forwarded
            // unmodified.
            return new SyncRepl.Client(p).resyncFile(filePath);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public SyncReplCheckIntegrityInfo checkIntegrity(long replId, List<String> filePaths) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            // replId and the list of paths are forwarded together in one request. An empty path
            // list is still sent.
            return new SyncRepl.Client(p).checkIntegrity(replId, filePaths);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public SyncReplErrorCode testSyncReplConnectionParams(SyncReplConnectionParameters connParams) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new SyncRepl.Client(p).testSyncReplConnectionParams(connParams);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public SyncReplErrorCode testQuorumServerConfig(TestQuorumServerConfigArgs qsConfig) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            return new SyncRepl.Client(p).testQuorumServerConfig(qsConfig);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public SyncReplErrorCode ignoreOsnOnSecondary(SyncReplIgnoreSecondaryOsnAction action, long replId,
            int clusterGenerationNum, long localSequenceNum) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            // The four arguments are forwarded in the declared order: action, replId,
            // clusterGenerationNum, localSequenceNum.
            return new SyncRepl.Client(p).ignoreOsnOnSecondary(action, replId, clusterGenerationNum, localSequenceNum);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public ListSyncReplIgnoreOsns listIgnoredOsns(long replId) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            // Reads the ignored entries for one replId. The result is the generated
            // ListSyncReplIgnoreOsns object as received.
            return new SyncRepl.Client(p).listIgnoredOsns(replId);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public SyncReplErrorCode setResyncCheckpoint(long replId, long fileId, long snapshotId, long offset)
            throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            // replId, fileId, snapshotId and offset are all long, so swapping two of them still
            // compiles. Argument order must match the declaration exactly.
            return new SyncRepl.Client(p).setResyncCheckpoint(replId, fileId, snapshotId, offset);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }
}
