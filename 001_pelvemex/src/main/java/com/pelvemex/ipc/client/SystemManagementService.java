/*
 * Client-side implementation of the generated SystemManagement interface that forwards some of its
 * calls to a remote System Management service. Each forwarding method checks out a multiplexed
 * protocol for the "SystemManagement" service from SystemManagementServiceFactory, wraps it in a
 * new generated SystemManagement.Client, makes exactly one remote call, and checks the transport
 * back in from a finally block. The class has no fields besides the service-name constant, so
 * instances are interchangeable and all connection state lives in the factory's socket pool.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.NotPrimaryControllerException;
import com.pelvemex.ipc.generated.QosPrincipal;
import com.pelvemex.ipc.generated.RealstoreSummary;
import com.pelvemex.ipc.generated.SystemManagement;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.ipc.generated.VirtualMachineUpdate;

import java.nio.ByteBuffer;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

class SystemManagementService implements SystemManagement.Iface {
	/**
	 * Passed to the factory as the multiplexing service name, which TMultiplexedProtocol attaches
	 * to every outgoing message so the receiving side can route the call; a different string would
	 * address a different service.
	 */
	private static final String SERVICE_NAME = "SystemManagement";

	@Override
	public void becomePrimary() throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not implemented.");
	}

	public void becomeSecondary() throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not implemented.");
	}

	@Override
	public void updateConfigSync() throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not implemented.");
	}

	@Override
	public void setAdminNetworkConfig(String hostname, String ip, String netmask, String gateway, String vlanId)
			throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not implemented.");
	}

	@Override
	public void setConsoleOobStates(boolean isEulaAccepted, boolean isConsoleOobCompleted) throws PelvemexThriftException,
			TException {
		throw new PelvemexThriftException("Not implemented.");
	}

	@Override
	public String getAdminNetworkHostname() throws PelvemexThriftException, TException {
		// Checkout stays outside the try: if it throws, for example
		// ThriftServerCommunicationException when the host is unset or unreachable, the finally
		// block is never entered, so no check-in is attempted with a null p. The one-argument
		// checkout applies the default 23000 ms read timeout.
		TProtocol p = SystemManagementServiceFactory.checkoutProtocol(SERVICE_NAME);
		try {
			// A fresh client is built per call, so no client object stays tied to a socket after
			// it is checked in; the declared PelvemexThriftException and any TException from the
			// transport reach the caller unchanged once the finally block has run.
			return new SystemManagement.Client(p).getAdminNetworkHostname();
		} finally {
			// getTransport on the multiplexed protocol yields the TSocket the checkout created,
			// which _checkinProtocol casts back to reach the pooled Socket. Being in finally, this
			// runs on success and failure alike, and because check-in logs and swallows its own
			// errors it never replaces the call's result or exception.
			SystemManagementServiceFactory.checkinProtocol(p.getTransport());
		}
	}

	@Override
	public String getAdminNetworkIp() throws PelvemexThriftException, TException {
		// Same checkout, call, check-in sequence as getAdminNetworkHostname, returning the admin
		// network IP string from the reply.
		TProtocol p = SystemManagementServiceFactory.checkoutProtocol(SERVICE_NAME);
		try {
			return new SystemManagement.Client(p).getAdminNetworkIp();
		} finally {
			SystemManagementServiceFactory.checkinProtocol(p.getTransport());
		}
	}

	@Override
	public String getAdminNetworkNetmask() throws PelvemexThriftException, TException {
		// Same pattern; the netmask string is returned exactly as the remote side sends it, with
		// no parsing here.
		TProtocol p = SystemManagementServiceFactory.checkoutProtocol(SERVICE_NAME);
		try {
			return new SystemManagement.Client(p).getAdminNetworkNetmask();
		} finally {
			SystemManagementServiceFactory.checkinProtocol(p.getTransport());
		}
	}

	@Override
	public String getAdminNetworkGateway() throws PelvemexThriftException, TException {
		// Same pattern for the gateway string, again with the default read timeout.
		TProtocol p = SystemManagementServiceFactory.checkoutProtocol(SERVICE_NAME);
		try {
			return new SystemManagement.Client(p).getAdminNetworkGateway();
		} finally {
			SystemManagementServiceFactory.checkinProtocol(p.getTransport());
		}
	}

	@Override
	public String getAdminNetworkVlanId() throws PelvemexThriftException, TException {
		// Same pattern; the VLAN id comes back as a String, not a number, so any conversion is
		// left to the caller.
		TProtocol p = SystemManagementServiceFactory.checkoutProtocol(SERVICE_NAME);
		try {
			return new SystemManagement.Client(p).getAdminNetworkVlanId();
		} finally {
			SystemManagementServiceFactory.checkinProtocol(p.getTransport());
		}
	}

	@Override
	public boolean isEulaAccepted() throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not implemented.");
	}

	@Override
	public boolean isConsoleOobCompleted() throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not implemented.");
	}

	@Override
	public boolean isUiServerPrimary() throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not implemented.");
	}

	@Override
	public String currentConfiguration() throws PelvemexThriftException, NotPrimaryControllerException, TException {
		throw new PelvemexThriftException("Not implemented.");
	}

	@Override
	public String currentPinningStatus() throws PelvemexThriftException, NotPrimaryControllerException, TException {
		throw new PelvemexThriftException("Not implemented.");
	}

	@Override
	public String currentTuningVariableFile() throws PelvemexThriftException, NotPrimaryControllerException, TException {
		throw new PelvemexThriftException("Not implemented.");
	}

	@Override
	public String currentVCenterCache() throws PelvemexThriftException, NotPrimaryControllerException, TException {
		throw new PelvemexThriftException("Not implemented.");
	}

	@Override
	public List<ByteBuffer> currentVCenterCacheBlob(ByteBuffer md5) throws PelvemexThriftException,
			NotPrimaryControllerException, TException {
		throw new PelvemexThriftException("Not implemented.");
	}

	@Override
	public String notifications(int minSequenceNumber, long databaseGenerationNumber) throws PelvemexThriftException,
			TException {
		throw new PelvemexThriftException("Not implemented.");
	}

	@Override
	public void pushConfigurationChange(String json) throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not implemented.");
	}

	@Override
	public void pushPinningStatus(String json) throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not implemented.");
	}

	@Override
	public void pushTuningVariables(String json) throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not implemented.");
	}

	@Override
	public void pushNotificationChange(String json) throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not implemented.");
	}

	@Override
	public void pushCurrentSession(String json) throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not implemented.");
	}

	@Override
	public void purgeCurrentSession(String sessionId) throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not implemented.");
	}

	@Override
	public void restartTomcat() throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not implemented.");
	}

	@Override
	public void notifySyncReplClusterIpChange() throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not implemented.");
	}

	@Override
	public String phoneHomeReportInventory() throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not implemented.");
	}

	@Override
	public String getPerformanceDataPointsFromPeer(int datapointType, long beginTime, long endTime)
			throws PelvemexThriftException, TException {
		// beginTime and endTime are sent unchanged, with no ordering or range check here. The
		// default 23000 ms read timeout also applies to this time-range query: if the reply takes
		// longer, the read times out and the caller sees a TTransportException, while the finally
		// block still checks the socket in.
		TProtocol p = SystemManagementServiceFactory.checkoutProtocol(SERVICE_NAME);
		try {
			return new SystemManagement.Client(p).getPerformanceDataPointsFromPeer(datapointType, beginTime, endTime);
		} finally {
			SystemManagementServiceFactory.checkinProtocol(p.getTransport());
		}
	}

	@Override
	public List<String> getUnfinsihedWorkflows() throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not implemented.");
	}

	@Override
	public boolean requestJsonDbPush() throws PelvemexThriftException, TException {
		TProtocol p = SystemManagementServiceFactory.checkoutProtocol(SERVICE_NAME);
		try {
			// The boolean comes straight from the remote reply; a failed call surfaces as an
			// exception, never as false, and this method does not retry.
			return new SystemManagement.Client(p).requestJsonDbPush();
		} finally {
			SystemManagementServiceFactory.checkinProtocol(p.getTransport());
		}
	}

	@Override
	public RealstoreSummary getRealstoreSummaryData() throws PelvemexThriftException, TException {
		TProtocol p = SystemManagementServiceFactory.checkoutProtocol(SERVICE_NAME);
		try {
			// Returns the generated RealstoreSummary struct deserialized from the reply; a fresh
			// object is built on each call.
			return new SystemManagement.Client(p).getRealstoreSummaryData();
		} finally {
			SystemManagementServiceFactory.checkinProtocol(p.getTransport());
		}
	}

	@Override
	public String getDeletedVmRecords(long beginTime, long endTime) throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not implemented.");
	}
	
	@Override
	public boolean addDeletedVmRecords(String records) throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not implemented.");
	}
	
	@Override
	public void updatePelvemexIdOnMakeLive(String pelvemexId, List<Long> fileIds) throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not implemented.");
	}

	@Override
	public String getVmPersistentRecords(long startSeqNum) throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not implemented.");
	}

	@Override
	public List<VirtualMachineUpdate> allVirtualMachines() throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not Implemented");
	}
	
	@Override
	public void setCrashPoint(String crashPointName, int crashPointCount) throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not Implemented");		
	}
	
	@Override
	public void clearCrashPoint(String crashPointName) throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not Implemented");		
	}
	
	@Override
	public void clearAllCrashPoints() throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not Implemented");		
	}

	@Override
	public void setDelayPoint(String delayPointName, int delayPointCount) throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not Implemented");
	}

	@Override
	public void clearDelayPoint(String delayPointName) throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not Implemented");
	}

	@Override
	public void clearAllDelayPoints() throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not Implemented");
	}

	@Override
	public String getOldVmPerfStats(long startTime) throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not implemented.");
	}
	
	@Override
	public String getOldVdPerfStats(long startTime) throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not implemented.");
	}

	@Override
	public boolean isPrimaryPerfDbResponding() throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not Implemented");
	}
	
	@Override
	public String getSnapshotsRecords(long beginTime, long endTime) throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not Implemented");
	}

	@Override
	public List<QosPrincipal> allQosPrincipals() throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not Implemented");
	}
	
	@Override
	public String getPhaseTimersRecords(long startSeq) throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not Implemented");
	}

	@Override
	public String getPhaseTimerStats(long startSeq) throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not Implemented");
	}
	
	@Override
	public String getStorageObjectRecords(long fromTime) throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not Implemented");
	}
	
	@Override
	public String getJobProgressRecords(long fromTime) throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not Implemented");
	}

	@Override
	public void clearLastSyncedPoint(String lastSyncedPointColumnName) throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not Implemented");
	}

	@Override
	public void requestReplicationEnable(boolean incomingOutgoing) throws PelvemexThriftException, TException {
		throw new PelvemexThriftException("Not Implemented");
	}

	@Override
	public String notifiyUpgrade(String eventMsgId) throws PelvemexThriftException, TException {
		TProtocol p = SystemManagementServiceFactory.checkoutProtocol(SERVICE_NAME);
		try {
			// eventMsgId is forwarded as is and the remote reply string is returned unaltered,
			// using the same pooled checkout and finally check-in as the other forwarding methods.
			return new SystemManagement.Client(p).notifiyUpgrade(eventMsgId);
		} finally {
			SystemManagementServiceFactory.checkinProtocol(p.getTransport());
		}
	}

	@Override
	public String getGlobalVars() throws PelvemexThriftException, NotPrimaryControllerException, TException {
		throw new PelvemexThriftException("Not implemented.");
	}
}
