/*
 * Gives callers a blocking SystemManagement.Iface in which each method is one remote call, and the
 * class keeps no state between calls except the constant service name. Control goes from the
 * caller to a checkout that applies a read timeout, then through a throwaway generated client to
 * the server. The socket is then handed back whatever the outcome. Most methods use
 * SOCKET_TIMEOUT_MS, but setConsoleOobStates and requestJsonDbPush use their own constants from
 * the server handler class, and notifiyUpgrade goes through SystemManagementServiceFactory
 * instead. Arguments and results pass through unchanged, with no checks, retries or caching here.
 */
package com.pelvemex.ipc.client;

import static com.pelvemex.ipc.server.SystemManagementHandler.JSON_DB_PUSH_OP_TIMEOUT_MS;
import static com.pelvemex.ipc.server.SystemManagementHandler.SET_CONSOLE_OOB_STATES_TIMEOUT_MS;
import static com.pelvemex.ipc.server.SystemManagementHandler.SOCKET_TIMEOUT_MS;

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

/**
 * Thin client for the SystemManagement service. Every method follows one pattern. It checks out a
 * pooled protocol bound to SERVICE_NAME with a socket read timeout in milliseconds, and makes
 * exactly one call through a new generated client. It then checks the transport back in from
 * finally, so the pooled socket goes back whether the call returns or throws. Server exceptions
 * such as PelvemexThriftException and NotPrimaryControllerException reach the caller unchanged.
 */
public class SystemManagementService implements SystemManagement.Iface {

    /**
     * Passed as the service name to every checkout in this class, so this one value selects the
     * remote service for all methods.
     */
    private static final String SERVICE_NAME = "SystemManagement";

    /**
     * Has no result, so a normal return is the only sign of success; the only failures declared
     * are PelvemexThriftException and TException.
     */
    @Override
    public void becomePrimary() throws PelvemexThriftException, TException {
        // The checkout sits before try on purpose: if it throws there is no protocol to hand back,
        // and a finally block around it would dereference a null p.
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // The generated client is built for each call with p as both its input and output
            // protocol and is dropped afterwards; only the transport under it is handed back for
            // reuse.
            new SystemManagement.Client(p).becomePrimary();
        } finally {
            // Checkin takes the transport rather than the protocol, so the per-call protocol and
            // client wrappers are simply discarded here.
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * Same shape as becomePrimary: no arguments, no result, and any reported failure arrives as an
     * exception.
     */
    @Override
    public void updateConfigSync() throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            new SystemManagement.Client(p).updateConfigSync();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * All five values are Strings forwarded in exactly this order, so swapping two of them, say ip
     * and netmask, still compiles but sends the wrong fields; nothing is validated or trimmed
     * here.
     */
    @Override
    public void setAdminNetworkConfig(String hostname, String ip, String netmask, String gateway, String vlanId)
            throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            new SystemManagement.Client(p).setAdminNetworkConfig(hostname, ip, netmask, gateway, vlanId);
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * Both flags travel together in one call, so this class offers no way to send one without also
     * restating the other.
     */
    @Override
    public void setConsoleOobStates(boolean isEulaAccepted, boolean isConsoleOobCompleted)
            throws PelvemexThriftException, TException {
        // The timeout comes from SET_CONSOLE_OOB_STATES_TIMEOUT_MS on the server handler class, so
        // this call and that class read one constant; a reply slower than that value surfaces as a
        // TException from the socket read.
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SET_CONSOLE_OOB_STATES_TIMEOUT_MS);
        try {
            new SystemManagement.Client(p).setConsoleOobStates(isEulaAccepted, isConsoleOobCompleted);
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * Each admin network getter is its own round trip on its own checkout, so reading hostname,
     * ip, netmask, gateway and VLAN id costs five checkouts, and the values can reflect different
     * moments if the settings change in between.
     */
    @Override
    public String getAdminNetworkHostname() throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).getAdminNetworkHostname();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * Returns the server's string unchanged; nothing here parses it into an address type.
     */
    @Override
    public String getAdminNetworkIp() throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).getAdminNetworkIp();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public String getAdminNetworkNetmask() throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).getAdminNetworkNetmask();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public String getAdminNetworkGateway() throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).getAdminNetworkGateway();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * The VLAN id comes back as a String, matching the String parameter of setAdminNetworkConfig,
     * so no numeric conversion happens on either path through this class.
     */
    @Override
    public String getAdminNetworkVlanId() throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).getAdminNetworkVlanId();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * Unlike setConsoleOobStates, which sends both flags in one call with its own timeout, each
     * flag is read back by a separate call using SOCKET_TIMEOUT_MS.
     */
    @Override
    public boolean isEulaAccepted() throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).isEulaAccepted();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public boolean isConsoleOobCompleted() throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).isConsoleOobCompleted();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * The result is a primitive boolean, so a transport failure cannot be mistaken for false; it
     * surfaces as a TException instead.
     */
    @Override
    public boolean isUiServerPrimary() throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).isUiServerPrimary();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * One of the methods that also declare NotPrimaryControllerException; it passes through
     * untouched, so callers can handle it apart from PelvemexThriftException.
     */
    @Override
    public String currentConfiguration() throws PelvemexThriftException, NotPrimaryControllerException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).currentConfiguration();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * fromTime is forwarded as given with no range check; its unit and meaning are left entirely
     * to the server.
     */
    @Override
    public String getStorageObjectRecords(long fromTime) throws PelvemexThriftException, NotPrimaryControllerException,
            TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).getStorageObjectRecords(fromTime);
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * Same contract as getStorageObjectRecords: one long in, one String out, and
     * NotPrimaryControllerException passed through.
     */
    @Override
    public String getJobProgressRecords(long fromTime) throws PelvemexThriftException, NotPrimaryControllerException,
            TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).getJobProgressRecords(fromTime);
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public String currentPinningStatus() throws PelvemexThriftException, NotPrimaryControllerException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).currentPinningStatus();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * The whole content comes back as one String in a single reply; there is no paging or
     * streaming here.
     */
    @Override
    public String currentTuningVariableFile() throws PelvemexThriftException, NotPrimaryControllerException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).currentTuningVariableFile();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public String currentVCenterCache() throws PelvemexThriftException, NotPrimaryControllerException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).currentVCenterCache();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * md5 is handed to the generated client as it is, and the returned list of buffers is the one
     * built when the reply was read.
     */
    @Override
    public List<ByteBuffer> currentVCenterCacheBlob(ByteBuffer md5) throws PelvemexThriftException,
            NotPrimaryControllerException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).currentVCenterCacheBlob(md5);
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * Both numbers are forwarded unchanged; this class neither remembers the last sequence or
     * generation number nor advances them, so any polling caller must track both itself.
     */
    @Override
    public String notifications(int minSequenceNumber, long databaseGenerationNumber) throws PelvemexThriftException,
            TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).notifications(minSequenceNumber, databaseGenerationNumber);
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * The json text is sent as-is; nothing here parses it, so malformed JSON can only be caught on
     * the server side.
     */
    @Override
    public void pushConfigurationChange(String json) throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            new SystemManagement.Client(p).pushConfigurationChange(json);
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * Same contract as pushConfigurationChange: a JSON string is forwarded untouched and no result
     * comes back.
     */
    @Override
    public void pushPinningStatus(String json) throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            new SystemManagement.Client(p).pushPinningStatus(json);
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void pushTuningVariables(String json) throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            new SystemManagement.Client(p).pushTuningVariables(json);
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void pushNotificationChange(String json) throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            new SystemManagement.Client(p).pushNotificationChange(json);
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * Same contract as the other push methods; purgeCurrentSession below takes only an id rather
     * than a document.
     */
    @Override
    public void pushCurrentSession(String json) throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            new SystemManagement.Client(p).pushCurrentSession(json);
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * sessionId is forwarded unchanged; no lookup or format check happens here.
     */
    @Override
    public void purgeCurrentSession(String sessionId) throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            new SystemManagement.Client(p).purgeCurrentSession(sessionId);
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * The reply has to arrive within SOCKET_TIMEOUT_MS like any other call here; nothing in this
     * class waits for or checks anything after that reply.
     */
    @Override
    public void restartTomcat() throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            new SystemManagement.Client(p).restartTomcat();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void notifySyncReplClusterIpChange() throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            new SystemManagement.Client(p).notifySyncReplClusterIpChange();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public String phoneHomeReportInventory() throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).phoneHomeReportInventory();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * datapointType, beginTime and endTime are forwarded in that order, with no check that
     * beginTime is not after endTime.
     */
    @Override
    public String getPerformanceDataPointsFromPeer(int datapointType, long beginTime, long endTime)
            throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).getPerformanceDataPointsFromPeer(datapointType, beginTime, endTime);
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * Returns the list read from the reply; an empty list and a thrown exception are distinct
     * outcomes for the caller.
     */
    @Override
    public List<String> getUnfinsihedWorkflows() throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).getUnfinsihedWorkflows();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public boolean requestJsonDbPush() throws PelvemexThriftException, TException {
        // Uses JSON_DB_PUSH_OP_TIMEOUT_MS from the server handler class instead of
        // SOCKET_TIMEOUT_MS, so this one call may wait a different length of time for its boolean
        // reply.
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, JSON_DB_PUSH_OP_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).requestJsonDbPush();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * fileIds is serialized during the call itself, so changes the caller makes to the list after
     * this returns do not reach the server.
     */
    @Override
    public void updatePelvemexIdOnMakeLive(String pelvemexId, List<Long> fileIds) throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            new SystemManagement.Client(p).updatePelvemexIdOnMakeLive(pelvemexId, fileIds);
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * The whole list arrives in one reply; there is no paging here.
     */
    @Override
    public List<VirtualMachineUpdate> allVirtualMachines() throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).allVirtualMachines();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public RealstoreSummary getRealstoreSummaryData() throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).getRealstoreSummaryData();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * Both bounds are forwarded as given, with no check of their order.
     */
    @Override
    public String getDeletedVmRecords(long beginTime, long endTime) throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).getDeletedVmRecords(beginTime, endTime);
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * records is sent as one String; the boolean result comes straight from the server and is not
     * interpreted here.
     */
    @Override
    public boolean addDeletedVmRecords(String records) throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).addDeletedVmRecords(records);
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * Paired with clearCrashPoint, which takes only the name, and clearAllCrashPoints, which takes
     * nothing; the count is forwarded without any sign check.
     */
    @Override
    public void setCrashPoint(String crashPointName, int crashPointCount) throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            new SystemManagement.Client(p).setCrashPoint(crashPointName, crashPointCount);
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void clearCrashPoint(String crashPointName) throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            new SystemManagement.Client(p).clearCrashPoint(crashPointName);
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void clearAllCrashPoints() throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            new SystemManagement.Client(p).clearAllCrashPoints();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * delayPointTimeMs is an int forwarded unchanged, with no check here for zero or negative
     * values.
     */
    @Override
    public void setDelayPoint(String delayPointName, int delayPointTimeMs) throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            new SystemManagement.Client(p).setDelayPoint(delayPointName, delayPointTimeMs);
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void clearDelayPoint(String delayPointName) throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            new SystemManagement.Client(p).clearDelayPoint(delayPointName);
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void clearAllDelayPoints() throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            new SystemManagement.Client(p).clearAllDelayPoints();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * startTime is forwarded unchanged; getOldVdPerfStats below follows the same contract.
     */
    @Override
    public String getOldVmPerfStats(long startTime) throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).getOldVmPerfStats(startTime);
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public String getOldVdPerfStats(long startTime) throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).getOldVdPerfStats(startTime);
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public boolean isPrimaryPerfDbResponding() throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).isPrimaryPerfDbResponding();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<QosPrincipal> allQosPrincipals() throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).allQosPrincipals();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public String getSnapshotsRecords(long beginTime, long endTime) throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).getSnapshotsRecords(beginTime, endTime);
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * startSeq is passed unchanged and this class keeps no cursor, so callers track the next
     * sequence themselves; the two phase timer methods below behave the same way.
     */
    @Override
    public String getVmPersistentRecords(long startSeq) throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).getVmPersistentRecords(startSeq);
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public String getPhaseTimersRecords(long startSeq) throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).getPhaseTimersRecords(startSeq);
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public String getPhaseTimerStats(long startSeq) throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).getPhaseTimerStats(startSeq);
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * The column name is sent as a plain String; nothing here checks it against any list of names.
     */
    @Override
    public void clearLastSyncedPoint(String lastSyncedPointColumnName) throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            new SystemManagement.Client(p).clearLastSyncedPoint(lastSyncedPointColumnName);
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * A single boolean is sent, and this class gives no meaning of its own to true or false.
     */
    @Override
    public void requestReplicationEnable(boolean incomingOutgoing) throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            new SystemManagement.Client(p).requestReplicationEnable(incomingOutgoing);
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * Declares NotPrimaryControllerException, as every current* read in this class does.
     */
    @Override
    public String getGlobalVars() throws PelvemexThriftException, NotPrimaryControllerException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new SystemManagement.Client(p).getGlobalVars();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

	@Override
	public String notifiyUpgrade(String eventMsgId) throws PelvemexThriftException, TException {
		// Checks out from SystemManagementServiceFactory with no timeout argument, unlike every
		// other method in this class, so the read timeout is whatever that factory applies.
		TProtocol p = SystemManagementServiceFactory.checkoutProtocol(SERVICE_NAME);
		try {
			return new SystemManagement.Client(p).notifiyUpgrade(eventMsgId);
		} finally {
			// Checks the transport back into the same factory it came from, keeping checkout and
			// checkin paired within one factory.
			SystemManagementServiceFactory.checkinProtocol(p.getTransport());
		}
	}
}
