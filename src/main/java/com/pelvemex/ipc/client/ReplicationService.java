/*
 * Client-side implementation of the generated Replication Thrift interface. Each operation except
 * shutdownRealstoreReplManager borrows a protocol from ServiceFactory under the "Replication"
 * service name, wraps it in a new generated Replication.Client, forwards its arguments unchanged
 * and returns the server's reply. A finally block then checks the protocol's transport back in,
 * whether the remote call returned or threw, so a failed call does not keep a pooled connection
 * checked out. Apart from a shared logger the class keeps no state between calls, so connection
 * reuse and concurrency limits are decided by ServiceFactory. getReplState is the only method that
 * inspects its input and the server's output before returning.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.CloudReplCleanupRestoreRequest;
import com.pelvemex.ipc.generated.CloudReplGetRestoreStatusRequest;
import com.pelvemex.ipc.generated.CloudReplInitiateRestoreRequest;
import com.pelvemex.ipc.generated.CloudReplVMRestoreReply;
import com.pelvemex.ipc.generated.ReplCreateDestinationInfo;
import com.pelvemex.ipc.generated.ReplCreateSourceConfigInfo;
import com.pelvemex.ipc.generated.ReplErrorCode;
import com.pelvemex.ipc.generated.ReplErrorFullInfo;
import com.pelvemex.ipc.generated.ReplGetDestinationInfo;
import com.pelvemex.ipc.generated.ReplGetGlobalConfigInfo;
import com.pelvemex.ipc.generated.ReplGetStateInfo;
import com.pelvemex.ipc.generated.ReplGetStatsInfo;
import com.pelvemex.ipc.generated.ReplGetStatsInfo2;
import com.pelvemex.ipc.generated.ReplGetStatusOnly;
import com.pelvemex.ipc.generated.ReplInternalStatsResult;
import com.pelvemex.ipc.generated.ReplListDestinationsInfo;
import com.pelvemex.ipc.generated.ReplListVmConfigsInfo;
import com.pelvemex.ipc.generated.ReplSrcAuthenticationInfo;
import com.pelvemex.ipc.generated.ReplTestBandwidthInfo;
import com.pelvemex.ipc.generated.Replication;
import com.pelvemex.ipc.generated.SnapshotGlobalId;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

/**
 * Implementing Replication.Iface lets callers use this class wherever the generated interface is
 * expected. Because each method checks out and releases its own protocol, one instance can be
 * shared without holding a connection between calls.
 */
public class ReplicationService implements Replication.Iface {

    /**
     * Static logger on the "ipc" category, shared by all instances; only getReplState and
     * createReplSourceConfig write to it.
     */
    private static Logger logger = Logger.getLogger("ipc");
    /**
     * Key handed to ServiceFactory on every checkout in this class, so all calls draw on the same
     * service's connections.
     */
    private static final String SERVICE_NAME = "Replication";

    @Override
    public ReplGetGlobalConfigInfo getGlobalConfig() throws TException {
        // The checkout happens before the try block. If checkoutProtocol itself throws, the
        // finally block is never entered, so there is no transport to check in. Every forwarding
        // method below follows the same pattern.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // A fresh generated client is bound to the borrowed protocol for this one call and is
            // dropped afterwards. Only the protocol's transport outlives the call, and it goes
            // back to the factory.
            return new Replication.Client(p).getGlobalConfig();
        } finally {
            // The transport, not the protocol, is returned. This runs after a normal return and
            // also when the server or transport raises a TException, which then still reaches the
            // caller.
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public String getLocalAuthkey() throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Replication.Client(p).getLocalAuthkey();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public ReplErrorCode setLocalAuthkey(String localAuthkey) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Replication.Client(p).setLocalAuthkey(localAuthkey);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public ReplErrorCode setReplDestinationThrottle(long destId, long throttle) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // Destination id and throttle are passed straight through with no range check here, so
            // any validation of the throttle value is left to the server.
            return new Replication.Client(p).setReplDestinationThrottle(destId, throttle);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public ReplListDestinationsInfo listReplDestinations() throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Replication.Client(p).listReplDestinations();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<ReplGetDestinationInfo> getReplDestinations(List<Long> destIds) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // The id list is forwarded as given, including null or empty. The returned list comes
            // straight from the server without being checked or copied.
            return new Replication.Client(p).getReplDestinations(destIds);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<ReplErrorCode> deleteReplDestinations(List<Long> destIds) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Replication.Client(p).deleteReplDestinations(destIds);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public ReplErrorCode modifyReplDestination(long destId, String newDestHost,
                                               String newAuthKey, String newSourceIpAddress,
                                               int destPortNumber) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // Five arguments are forwarded in declaration order. Three of them are Strings, so
            // swapping any two would still compile; the order must match the generated client's
            // signature.
            return new Replication.Client(p).modifyReplDestination(destId,
                    newDestHost, newAuthKey, newSourceIpAddress, destPortNumber);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public ReplListVmConfigsInfo listReplConfigs() throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Replication.Client(p).listReplConfigs();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<ReplErrorCode> deleteReplConfigs(List<Long> replIds) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Replication.Client(p).deleteReplConfigs(replIds);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<ReplErrorCode> replPauseVms(List<Long> replIds, boolean pause) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // A single boolean serves both directions: true pauses and false resumes, as in the
            // other replPause methods.
            return new Replication.Client(p).replPauseVms(replIds, pause);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<ReplErrorCode> replPauseDestinations(List<Long> destIds,
                                                     boolean pause) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Replication.Client(p).replPauseDestinations(destIds, pause);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public ReplErrorCode replPauseOutgoing(boolean pause) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Replication.Client(p).replPauseOutgoing(pause);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public ReplErrorCode replPauseIncoming(boolean pause) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Replication.Client(p).replPauseIncoming(pause);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<ReplGetStateInfo> getReplState(List<Long> replIds) throws TException {
        // CollectionUtils.isEmpty treats null and a zero-size list alike. Either one returns a new
        // mutable empty list without contacting the server, so no connection is checked out for an
        // empty request.
        if (CollectionUtils.isEmpty(replIds)) {
            logger.debug("getReplState got null or empty replIds ");
            return new ArrayList<>();
        }

        // Declared outside the try so the transport is checked in before the server's result is
        // examined.
        List<ReplGetStateInfo> configs = null;
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // Reached only when replIds holds at least one element. For example, a one-element
            // list is sent exactly as given.
            configs = new Replication.Client(p).getReplState(replIds);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
        // A null or empty reply from the server becomes a null return, unlike empty input, which
        // yields an empty list. Callers must therefore handle both null and an empty list.
        if (CollectionUtils.isEmpty(configs)) {
            // replIds.get(0) cannot fail here, because the earlier check guarantees at least one
            // element. Only the first id is logged, even when several were requested.
            logger.warn("GetReplState return null or empty list from FS for replId: " + replIds.get(0));
            return null;
        }
        return configs;
    }

    @Override
    public ReplGetStatsInfo getReplStatsAll() throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Replication.Client(p).getReplStatsAll();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public ReplInternalStatsResult getInternalStats() throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Replication.Client(p).getInternalStats();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<ReplGetStatsInfo> getReplStatsDest(List<Long> destIds) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // Unlike getReplState, a null or empty destIds list is sent to the server as is, and
            // whatever comes back is returned unchanged.
            return new Replication.Client(p).getReplStatsDest(destIds);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public ReplErrorCode testReplDestination(String destHost, String authKey,
                                             String sourceIpAddress, int destPortNumber,
                                             boolean failIfDestinationDiskEncryptionNotEnabled) throws TException {
        // This is the only checkout in the class that uses the two-argument overload, passing
        // 30000 in addition to the service name. How that argument is applied is decided inside
        // ServiceFactory.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, 30000);
        try {
            // The final boolean is forwarded to the server, which decides whether a destination
            // without disk encryption counts as a failure.
            return new Replication.Client(p).testReplDestination(
                    destHost, authKey, sourceIpAddress, destPortNumber, failIfDestinationDiskEncryptionNotEnabled);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public ReplErrorCode modifyReplSourceConfig(long replId, String newVmName) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // Only the VM name can be changed through this call. The replication id selects which
            // source config is modified.
            return new Replication.Client(p).modifyReplSourceConfig(replId, newVmName);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public String getReplInternalState() throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Replication.Client(p).getReplInternalState();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public ReplGetStatsInfo2 getReplStatsAll2() throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Replication.Client(p).getReplStatsAll2();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<ReplErrorCode> getReplErrorCodes(List<Long> replIds) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // Both a null id list and a null reply pass through unchanged. No empty-input short
            // cut applies here, unlike getReplState.
            return new Replication.Client(p).getReplErrorCodes(replIds);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<ReplErrorFullInfo> getErrorInfo() throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Replication.Client(p).getErrorInfo();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public ReplErrorCode setServerPortNumber(int serverPortNumber) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Replication.Client(p).setServerPortNumber(serverPortNumber);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public ReplErrorCode shutdownRealstoreReplManager(String password) throws TException {
        // Throws immediately, without checking out a protocol, so the password is never sent and
        // no connection is used. Callers get a TException instead of a ReplErrorCode.
        throw new TException("Operation not supported from System Management");
    }

    @Override
    public ReplCreateSourceConfigInfo createOneShotSourceConfigWithSnapshotId(long snapshotId, long destId, String destinationDirectory) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // This overload identifies the snapshot by a plain long id. The next method uses a
            // SnapshotGlobalId instead; both forward to different server operations with the same
            // destination arguments.
            return new Replication.Client(p).createOneShotSourceConfigWithSnapshotId(snapshotId, destId, destinationDirectory);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public ReplCreateSourceConfigInfo createOneShotSourceConfig(SnapshotGlobalId snapshotGlobalId, long destId, String destinationDirectory) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Replication.Client(p).createOneShotSourceConfig(snapshotGlobalId, destId, destinationDirectory);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public ReplTestBandwidthInfo testReplDestinationBandwidth(String destHost, String authKey,
                                                              String sourceIpAddress, int destPortNumber) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // Uses the default checkout, unlike testReplDestination above, even though both take
            // the same first four connection arguments.
            return new Replication.Client(p).testReplDestinationBandwidth(destHost, authKey, sourceIpAddress, destPortNumber);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }
    
    @Override
    public ReplErrorCode failoverVm(List<Long> replIds) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // The whole id list is sent in one request and the server answers with a single
            // ReplErrorCode, not one code per id.
            return new Replication.Client(p).failoverVm(replIds);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }
    
    @Override
    public ReplErrorCode restoreReplication(List<Long> replIds) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // Like failoverVm, it sends all ids in one request and gets one error code back.
            return new Replication.Client(p).restoreReplication(replIds);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

	@Override
	public List<ReplGetStatusOnly> getReplStatusOnly(List<Long> replIds)
			throws TException {
		TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // Assigning the result to a local before returning does not change ordering. The value
            // is computed first, then the finally block checks the transport in, then the value is
            // returned.
            List<ReplGetStatusOnly> result = new Replication.Client(p).getReplStatusOnly(replIds);
			return result;
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
	}
	
	@Override
    public ReplErrorCode configureFailover(long replId,
                                           String failoverGroupId,
                                           String failoverGroupName,
                                           String sourceGroupDir,
                                           String destGroupDir,
                                           String groupSrmTargetKey,
                                           String vmDir)
                                                   throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // Seven arguments, six of them Strings, are forwarded positionally. Their order must
            // match the generated client exactly, because a transposed pair would compile and
            // reach the server silently.
            return new Replication.Client(p).configureFailover(replId,
                    failoverGroupId,
                    failoverGroupName,
                    sourceGroupDir,
                    destGroupDir,
                    groupSrmTargetKey,
                    vmDir);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }
    
    @Override
    public ReplErrorCode reverseReplication(List<Long> replIds,
                                            long replDestinationid,
                                            String failoverGroupSourceDir,
                                            String failoverGroupDestDir,
                                            String failoverGroupSrmTargetKey)
                                                    throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // The destination id sits between the id list and three Strings. As with
            // configureFailover, the String order is not checked by the compiler against meaning.
            return new Replication.Client(p).reverseReplication(replIds,
                    replDestinationid,
                    failoverGroupSourceDir,
                    failoverGroupDestDir,
                    failoverGroupSrmTargetKey);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }
    
    @Override
    public ReplListVmConfigsInfo listReplConfigsByFailoverGroup(String failoverGroupId)
            throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // The group id string is forwarded unchanged, and the same ReplListVmConfigsInfo type
            // as listReplConfigs is returned, scoped to that group.
            return new Replication.Client(p).listReplConfigsByFailoverGroup(failoverGroupId);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }
    
    @Override
    public ReplErrorCode hideReplConfig(long replId,
                                        boolean hide)
                                                throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // The boolean both hides and unhides: true hides the config and false reveals it
            // again.
            return new Replication.Client(p).hideReplConfig(replId, hide);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }    
    
    @Override
    public ReplErrorCode setReplDestinationSMFlags(long destId, long flags) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // The flags value replaces whatever the server holds for the destination. Compare
            // updateReplFlags, which takes separate enable and disable masks.
            return new Replication.Client(p).setReplDestinationSMFlags(destId, flags);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public ReplErrorCode setReplVmSMFlags(long replId, long flags) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Replication.Client(p).setReplVmSMFlags(replId, flags);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public ReplErrorCode updateReplFlags(long replId, long enableFlags, long disableFlags) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // Enable and disable masks are sent as separate longs in this order, so the server can
            // set some bits and clear others in one call.
            return new Replication.Client(p).updateReplFlags(replId, enableFlags, disableFlags);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
	public ReplCreateDestinationInfo createReplDestination(String destHost,
			String authKey, long throttle, String sourceIpAddress,
			int destPortNumber, long SMFlags) throws TException {
		TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
		try {
			// Six arguments are forwarded in declared order. The throttle and SMFlags longs are
			// adjacent to Strings and an int, so positional mistakes would compile.
			return new Replication.Client(p).createReplDestination(destHost, authKey, throttle, sourceIpAddress, destPortNumber, SMFlags);
		} finally {
			ServiceFactory.checkinProtocol(p.getTransport());
		}
	}
	
	@Override
	public ReplCreateSourceConfigInfo createReplSourceConfig(String vmPelvemexUuid,
			long destId, String vmName, String vcenterInstanceUUID, long SMFlags, boolean enabledInFilesystem)
			throws TException {
		TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
		try {
            // Logged inside the try, before the client is built, so the message appears even when
            // the remote call then fails. The transport is still checked in.
            logger.debug("vmPelvemexId: " + vmPelvemexUuid + ", enabledInFilesystem: " + enabledInFilesystem);
			return new Replication.Client(p).createReplSourceConfig(vmPelvemexUuid, destId, vmName, vcenterInstanceUUID, SMFlags, enabledInFilesystem);
		} finally {
			ServiceFactory.checkinProtocol(p.getTransport());
		}
	}

	@Override
	public ReplErrorCode beginRemoteOffloadAndSetAuthInfo(List<ReplSrcAuthenticationInfo> replSrcAuthenticationInfo) throws TException {
		TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
		try {
			// The list of authentication entries is forwarded whole. The matching endRemoteOffload
			// takes only source IP strings.
			return new Replication.Client(p).beginRemoteOffloadAndSetAuthInfo(replSrcAuthenticationInfo);
		} finally {
			ServiceFactory.checkinProtocol(p.getTransport());
		}
	}

	@Override
	public ReplErrorCode endRemoteOffload(List<String> replSrcIps) throws TException {
		TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
		try {
			// Each restore, offload and replication call here checks out its own connection, so
			// nothing stays held between a begin call and its matching end call.
			return new Replication.Client(p).endRemoteOffload(replSrcIps);
		} finally {
			ServiceFactory.checkinProtocol(p.getTransport());
		}
	}

	@Override
	public CloudReplVMRestoreReply initiateRestore(CloudReplInitiateRestoreRequest req) throws TException {
		TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
		try {
			// initiateRestore, getRestoreStatus and cleanupRestore each send one request object
			// and all return CloudReplVMRestoreReply. Polling status between initiate and cleanup
			// borrows a fresh connection each time.
			return new Replication.Client(p).initiateRestore(req);
		} finally {
			ServiceFactory.checkinProtocol(p.getTransport());
		}
	}

	@Override
	public CloudReplVMRestoreReply getRestoreStatus(CloudReplGetRestoreStatusRequest req) throws TException {
		TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
		try {
			// Each status request is a separate round trip that opens and releases its own
			// transport, so repeated polling does not accumulate checked-out connections.
			return new Replication.Client(p).getRestoreStatus(req);
		} finally {
			ServiceFactory.checkinProtocol(p.getTransport());
		}
	}

	@Override
	public CloudReplVMRestoreReply cleanupRestore(CloudReplCleanupRestoreRequest req) throws TException {
		TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
		try {
			// Like the other restore calls, this one forwards the request unchanged and checks the
			// transport in even if the server raises.
			return new Replication.Client(p).cleanupRestore(req);
		} finally {
			ServiceFactory.checkinProtocol(p.getTransport());
		}
	}
}
