/*
 * Routes replication calls to one of two IPC services from ServiceFactory: an asynchronous
 * replication service and a cloud replication service. The path is chosen by a ReplicationType, a
 * ReplicationTypeFilter or whether a ReplLink has a cloud destination. Each method builds the
 * request for the chosen service, sends it, and turns the service-specific error codes and info
 * records into the Common* types, so callers can handle both paths in one way. The object keeps no
 * state beyond static loggers and one lazily created shared instance. Failures surface in three
 * ways, depending on the method: a null return when no reply arrives, a TException passed through,
 * or any Throwable logged through Log.log and rethrown as PelvemexException.
 */
package com.pelvemex.ipc.client;

import com.google.common.collect.Lists;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.ipc.generated.CloudReplCreateDestinationReply;
import com.pelvemex.ipc.generated.CloudReplCreateDestinationRequest;
import com.pelvemex.ipc.generated.CloudReplCreateSourceConfigReply;
import com.pelvemex.ipc.generated.CloudReplCreateSourceConfigReq;
import com.pelvemex.ipc.generated.CloudReplDeleteConfigReply;
import com.pelvemex.ipc.generated.CloudReplDeleteConfigRequest;
import com.pelvemex.ipc.generated.CloudReplDeleteDestinationReq;
import com.pelvemex.ipc.generated.CloudReplDeletionDestinationReply;
import com.pelvemex.ipc.generated.CloudReplDestStatsFilter;
import com.pelvemex.ipc.generated.CloudReplDestStatsReply;
import com.pelvemex.ipc.generated.CloudReplDestStatsRequest;
import com.pelvemex.ipc.generated.CloudReplDestinationInfo;
import com.pelvemex.ipc.generated.CloudReplDestinationParams;
import com.pelvemex.ipc.generated.CloudReplErrorCode;
import com.pelvemex.ipc.generated.CloudReplGetDestinationsReply;
import com.pelvemex.ipc.generated.CloudReplGetDestinationsRequest;
import com.pelvemex.ipc.generated.CloudReplGetIncomingPauseStateReply;
import com.pelvemex.ipc.generated.CloudReplGetOutgoingPauseStateReply;
import com.pelvemex.ipc.generated.CloudReplGetStateInfo;
import com.pelvemex.ipc.generated.CloudReplGetStatsInfo;
import com.pelvemex.ipc.generated.CloudReplGetStatusOnly;
import com.pelvemex.ipc.generated.CloudReplGetVMStoresReply;
import com.pelvemex.ipc.generated.CloudReplGetVMStoresRequest;
import com.pelvemex.ipc.generated.CloudReplListDestinationsInfo;
import com.pelvemex.ipc.generated.CloudReplListVmConfigsInfo;
import com.pelvemex.ipc.generated.CloudReplModifyDestinationReply;
import com.pelvemex.ipc.generated.CloudReplModifyDestinationRequest;
import com.pelvemex.ipc.generated.CloudReplPauseDestinationReply;
import com.pelvemex.ipc.generated.CloudReplPauseDestinationReq;
import com.pelvemex.ipc.generated.CloudReplPauseIncomingReply;
import com.pelvemex.ipc.generated.CloudReplPauseIncomingReq;
import com.pelvemex.ipc.generated.CloudReplPauseOutgoingReply;
import com.pelvemex.ipc.generated.CloudReplPauseOutgoingReq;
import com.pelvemex.ipc.generated.CloudReplPauseVmsReply;
import com.pelvemex.ipc.generated.CloudReplPauseVmsRequest;
import com.pelvemex.ipc.generated.CloudReplSnapshotFilter;
import com.pelvemex.ipc.generated.CloudReplStateReply;
import com.pelvemex.ipc.generated.CloudReplStateRequest;
import com.pelvemex.ipc.generated.CloudReplTestDestinationReply;
import com.pelvemex.ipc.generated.CloudReplTestDestinationRequest;
import com.pelvemex.ipc.generated.CloudReplVMSnapshotRestoreReply;
import com.pelvemex.ipc.generated.CloudReplVMSnapshotRestoreRequest;
import com.pelvemex.ipc.generated.CloudReplVMStoreInfo;
import com.pelvemex.ipc.generated.CloudReplVmStatusReply;
import com.pelvemex.ipc.generated.CloudReplVmStatusRequest;
import com.pelvemex.ipc.generated.ReplCreateDestinationInfo;
import com.pelvemex.ipc.generated.ReplCreateSourceConfigInfo;
import com.pelvemex.ipc.generated.ReplErrorCode;
import com.pelvemex.ipc.generated.ReplGetDestinationInfo;
import com.pelvemex.ipc.generated.ReplGetGlobalConfigInfo;
import com.pelvemex.ipc.generated.ReplGetStateInfo;
import com.pelvemex.ipc.generated.ReplGetStatsInfo;
import com.pelvemex.ipc.generated.ReplGetStatusOnly;
import com.pelvemex.ipc.generated.ReplListDestinationsInfo;
import com.pelvemex.ipc.generated.ReplListVmConfigsInfo;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplSmFlagsHelper;
import com.pelvemex.repl.ReplThrottleManager;
import com.pelvemex.repl.ReplicationException;
import com.pelvemex.repl.ReplicationType;
import com.pelvemex.repl.ReplicationTypeFilter;
import com.pelvemex.repl.common.CommonReplConfigInfo;
import com.pelvemex.repl.common.CommonReplDestinationInfo;
import com.pelvemex.repl.common.CommonReplDestinationListInfo;
import com.pelvemex.repl.common.CommonReplErrorCode;
import com.pelvemex.repl.common.CommonReplGetStateInfo;
import com.pelvemex.repl.common.CommonReplGetStatsInfo;
import com.pelvemex.repl.common.CommonReplGetStatusOnly;
import com.pelvemex.repl.common.CommonReplListVmConfigsInfo;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Provides API to mux different IPC clients for replication
 */
public class ReplicationServiceMultiplexor {

    /**
     * Category logger named "ipc". Only getReplState writes to it, and only when the caller passes
     * doLog as true.
     */
    private static Logger logger = Logger.getLogger("ipc");

    /**
     * Debug logger used by createReplSourceConfig and getReplState. getReplState writes its
     * converted state lists here at debug2 whatever doLog is.
     */
    private static PelvemexDebugLogger tLogger = PelvemexDebugLogger.getLogger("replServiceMultiplexor");

    /**
     * Shared instance, created on first use in getInstance and read and written under the class
     * lock.
     */
    private static ReplicationServiceMultiplexor instance;

    /**
     * Every call takes the class lock, so only the first caller constructs the object and all
     * later callers get the same one. Each caller passes through the synchronized block before it
     * reads the field, so it sees the stored reference.
     */
    public static ReplicationServiceMultiplexor getInstance() {
        synchronized (ReplicationServiceMultiplexor.class) {
            if (instance == null) {
                instance = new ReplicationServiceMultiplexor();
            }
        }
        return instance;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Common Start
    ////////////////////////////////////////////////////////////////////////////////////////////

    public CommonReplErrorCode replPauseOutgoing(boolean pause) throws TException {
        // Wraps whatever code the async service returns, with no null check here. Compare the
        // cloud variants below, which return null when no code comes back.
        ReplErrorCode errorCode = ServiceFactory.getReplicationService().replPauseOutgoing(pause);
        return new CommonReplErrorCode(errorCode);
    }

    public CommonReplErrorCode replPauseIncoming(boolean pause) throws TException {
        ReplErrorCode errorCode = ServiceFactory.getReplicationService().replPauseIncoming(pause);
        return new CommonReplErrorCode(errorCode);
    }

    /**
     * Returns null when the cloud service gives no reply or the reply has no error code. Otherwise
     * the numeric value of the code is tagged as CLOUD in the common type.
     */
    public CommonReplErrorCode replPauseOutgoingCloud(boolean pause) throws TException {
        CloudReplPauseOutgoingReq req = new CloudReplPauseOutgoingReq(pause);
        CloudReplPauseOutgoingReply reply = ServiceFactory.getCloudReplicationService().pauseAllOutgoing(req);
        if (reply != null) {
            CloudReplErrorCode error = reply.errorCode;
            if (error != null) {
                return new CommonReplErrorCode(ReplicationType.CLOUD, error.getValue());
            }
        }
        return null;
    }

    /**
     * Mirrors replPauseOutgoingCloud for incoming traffic: null for a missing reply or code,
     * otherwise the code's value tagged as CLOUD.
     */
    public CommonReplErrorCode replPauseIncomingCloud(boolean pause) throws TException {
        CloudReplPauseIncomingReq req = new CloudReplPauseIncomingReq(pause);
        CloudReplPauseIncomingReply reply = ServiceFactory.getCloudReplicationService().pauseAllIncoming(req);
        if (reply != null) {
            CloudReplErrorCode error = reply.errorCode;
            if (error != null) {
                return new CommonReplErrorCode(ReplicationType.CLOUD, error.getValue());
            }
        }
        return null;
    }

    /**
     * Returns the paused flag only when the reply's code is CloudReplErrNoError. A missing reply,
     * a missing code or any other code gives false, so a false result does not distinguish "not
     * paused" from "could not be read".
     */
    public boolean replPauseIncomingCloudStatus() throws TException {
        CloudReplGetIncomingPauseStateReply reply = ServiceFactory.getCloudReplicationService().getIncomingPauseState();
        if (reply != null) {
            CloudReplErrorCode error = reply.errorCode;
            if (error != null && error == CloudReplErrorCode.CloudReplErrNoError) {
                return reply.incomingPaused;
            }
        }
        return false;
    }

    /**
     * Same rule as the incoming status check: the outgoing flag is read only on
     * CloudReplErrNoError, and false is returned in every other case.
     */
    public boolean replPauseOutgoingCloudStatus() throws TException {
        CloudReplGetOutgoingPauseStateReply reply = ServiceFactory.getCloudReplicationService().getOutgoingPauseState();
        if (reply != null) {
            CloudReplErrorCode error = reply.errorCode;
            if (error != null && error == CloudReplErrorCode.CloudReplErrNoError) {
                return reply.outgoingPaused;
            }
        }
        return false;
    }

    /**
     * Lists the ids of the replication configurations matching the filter.
     */
    public List<Long> listReplConfigs(ReplicationTypeFilter filter) throws TException {
        // Switching on a null filter throws NullPointerException, as the Java language requires
        // for enum switches. A filter value not listed below returns null.
        switch(filter) {
            case ASYNC: return listAsyncReplConfigs();
            case CLOUD: return listCloudReplConfigs();
            // Async ids come before cloud ids, and a null or empty list from either side is
            // skipped. For example, async [4, 7] and cloud null give [4, 7]. When both sides are
            // null the result is a new empty list, not null.
            case ASYNC_AND_CLOUD:
                List<Long> replIds = Lists.newArrayList();
                List<Long> asyncReplIds  = listAsyncReplConfigs();
                List<Long> cloudReplIds  = listCloudReplConfigs();
                if (CollectionUtils.isNotEmpty(asyncReplIds)) {
                    replIds.addAll(asyncReplIds);
                }
                if (CollectionUtils.isNotEmpty(cloudReplIds)) {
                    replIds.addAll(cloudReplIds);
                }
                return replIds;

            default: return null;
        }
    }

    /**
     * Deletes the replication destination associated with the replication link.
     */
    public CommonReplErrorCode deleteReplDestination(ReplLink replLink) throws PelvemexException {
        // The id is read before the try block, so a null replLink throws NullPointerException
        // straight to the caller instead of a wrapped PelvemexException.
        long destId = replLink.getReplDestId();
        try {
            // The delete helpers take a list, so the single id is sent as a one-element list.
            ArrayList<Long> destIds = new ArrayList();
            destIds.add(destId);

            CommonReplErrorCode errors = null;
            if (replLink.isCloudDestination()) {
                errors = deleteCloudReplDestination(destIds);
            } else {
                errors = deleteAsyncReplDestination(destIds);
            }

            // A null here means the helper got no reply or an empty code list. This exception is
            // thrown inside the try block, so the catch below logs it and rethrows it with the
            // logged text, which embeds this message.
            if (errors == null) {
                throw new PelvemexException("Operation failed due to invalid result returned from filesystem.");
            }

            return errors;
        } catch (Throwable t) {
            String message = Log.log(Log.Message.REPL_FILESYSTEM_ERROR,
                    "Failed to delete replication destination, destId: " + destId + ", message: " + t.toString());
            throw new PelvemexException(message);
       }
    }

    /**
     * Pauses or unpauses the specified replication destination.
     */
    public CommonReplErrorCode replPauseDestination(long destId, boolean pause, ReplicationType type) throws PelvemexException {
        try {
            ArrayList<Long> destIds = new ArrayList();
            destIds.add(destId);

            List<CommonReplErrorCode> errors = null;
            // Only ASYNC selects the async service. Any other value, null included, takes the
            // cloud branch.
            if (type == ReplicationType.ASYNC) {
                errors = adaptAsyncReplErrorCodeList(ServiceFactory.getReplicationService().replPauseDestinations(destIds, pause));
            } else {
                CloudReplPauseDestinationReq req = new CloudReplPauseDestinationReq();
                req.destIds = destIds;
                req.pause = pause;
                CloudReplPauseDestinationReply reply = ServiceFactory.getCloudReplicationService().pauseDestinations(req);
                // A missing cloud reply is treated as failure. Like every other throw in this try
                // block, it is caught and rewrapped by the catch below.
                if (reply == null) {
                    throw new PelvemexException("Operation failed due to invalid result returned from filesystem.");
                }
                errors = adaptCloudReplErrorCodeList(reply.errorCodes);
            }

            // A null or empty list is rejected. Because exactly one id was sent, only the first
            // code is returned.
            if (!CollectionUtils.isNotEmpty(errors)) {
                throw new PelvemexException("Operation failed due to invalid result returned from filesystem.");
            }

            return errors.get(0);
        } catch (Throwable t) {
            String message = Log.log(Log.Message.REPL_FILESYSTEM_ERROR,
                "Failed to pause replication destination, destId: " + destId + ", message: " + t.toString());
            throw new PelvemexException(message);
        }
    }

    /**
     * Deletes the specified asynchronous or cloud replication configurations.
     */
    public List<CommonReplErrorCode> deleteReplConfigs(List<Long> replIds, ReplicationType type) throws TException {
        // ASYNC goes to the async service. Any other type, null included, falls through to the
        // cloud request. For the async result, adaptAsyncReplErrorCodeList returns null when the
        // service returns null.
        if (type == ReplicationType.ASYNC) {
            List<ReplErrorCode> errorCodeList = ServiceFactory.getReplicationService().deleteReplConfigs(replIds);
            return adaptAsyncReplErrorCodeList(errorCodeList);
        }
        CloudReplDeleteConfigRequest req = new CloudReplDeleteConfigRequest();
        req.replIds = replIds;
        CloudReplDeleteConfigReply reply = ServiceFactory.getCloudReplicationService().deleteReplConfigs(req);
        // No cloud reply gives null. A reply with a null code list also gives null, through
        // adaptCloudReplErrorCodeList.
        if (reply == null) {
            return null;
        }
        return adaptCloudReplErrorCodeList(reply.errorCodes);
    }

    /**
     * Creates a replication configuration for asynchronous or cloud replication.
     */
    public CommonReplConfigInfo createReplSourceConfig(String vmPelvemexUuid, long destId, String vmName, String vcenterInstanceUuid, long smFlags,
            boolean enabledInFilesystem, ReplicationType type) throws TException {

        tLogger.debug("vmPelvemexId: " + vmPelvemexUuid + ", enabledInFilesystem: " + enabledInFilesystem);
        // Any type other than ASYNC, null included, builds the cloud request. On either path a
        // missing reply falls through to the final null return.
        if (type == ReplicationType.ASYNC) {
            ReplCreateSourceConfigInfo asyncConfigInfo = ServiceFactory.getReplicationService().createReplSourceConfig(
                    vmPelvemexUuid, destId, vmName, vcenterInstanceUuid, smFlags, enabledInFilesystem);

            if (asyncConfigInfo != null) {
                // The async reply carries both the error code and the new configuration id. The
                // two are kept together so the caller can check the code before using the id.
                return new CommonReplConfigInfo(new CommonReplErrorCode(asyncConfigInfo.errorCode), asyncConfigInfo.replId);
            }
        } else {
            CloudReplCreateSourceConfigReq req = new CloudReplCreateSourceConfigReq();
            req.destId = destId;
            // In the cloud request, enabledInFilesystem becomes enabled and vmPelvemexUuid becomes
            // vmId.
            req.enabled = enabledInFilesystem;
            req.smFlags = smFlags;
            req.vcenterInstanceUUID = vcenterInstanceUuid;
            req.vmId = vmPelvemexUuid;
            req.vmName = vmName;

            CloudReplCreateSourceConfigReply reply = ServiceFactory.getCloudReplicationService().createReplSourceConfig(req);
            if (reply != null) {
                // The cloud reply is read the same way: its error code and replId are copied into
                // the common result.
                return new CommonReplConfigInfo(new CommonReplErrorCode(reply.getErrorCode()), reply.replId);
            }
        }

        return null;
    }

    /**
     * Lists the configured replication destinations.
     */
    public CommonReplDestinationListInfo listReplDestinations(ReplicationType type) throws TException {

        // Stays null unless the type is ASYNC or CLOUD and that service replies. The type is
        // stored in the result so callers know which id space the destination ids belong to.
        CommonReplDestinationListInfo result = null;
        if (type == ReplicationType.ASYNC) {
            ReplListDestinationsInfo destinations = ServiceFactory.getReplicationService().listReplDestinations();
            if (destinations != null) {
                result = new CommonReplDestinationListInfo(new CommonReplErrorCode(destinations.getErrorCode()),
                        destinations.replDestinationIds, type);
            }
        } else if (type == ReplicationType.CLOUD) {
            CloudReplListDestinationsInfo reply = ServiceFactory.getCloudReplicationService().listDestinations();
            if (reply != null) {
                result = new CommonReplDestinationListInfo(new CommonReplErrorCode(reply.getErrorCode()), reply.destIds, type);
            }
        }
        return result;
    }

    /**
     * Pauses or unpauses replication of the specified virtual machines.
     */
    public List<CommonReplErrorCode> replPauseVms(List<Long> replIds, boolean pause, ReplicationType type) throws TException {
        // Any type other than ASYNC goes to the cloud service. A missing cloud reply returns null,
        // while a reply with codes is converted by adaptCloudReplErrorCodeList.
        if (type == ReplicationType.ASYNC) {
            List<ReplErrorCode> errors = ServiceFactory.getReplicationService().replPauseVms(replIds, pause);
            return adaptAsyncReplErrorCodeList(errors);
        }

        CloudReplPauseVmsRequest req = new CloudReplPauseVmsRequest();
        req.pause = pause;
        req.replIds = replIds;
        CloudReplPauseVmsReply reply = ServiceFactory.getCloudReplicationService().replPauseVms(req);
        if (reply != null) {
            return adaptCloudReplErrorCodeList(reply.getErrorCodes());
        }
        return null;
    }

    /**
     * Async-only pass-through. The generated global configuration record is returned as is,
     * without conversion to a common type.
     */
    public ReplGetGlobalConfigInfo getGlobalConfig() throws TException {
        return ServiceFactory.getReplicationService().getGlobalConfig();
    }

    /**
     * Forwards the bandwidth value unchanged to the async service and wraps the returned code.
     */
    public CommonReplErrorCode setAsyncReplDestinationThrottle(long destId, int bandWidth) throws TException {
        ReplErrorCode errorCode = ServiceFactory.getReplicationService().setReplDestinationThrottle(destId, bandWidth);
        return new CommonReplErrorCode(errorCode);
    }

    /**
     * The async service takes a list of ids, so one id is sent and the first record is returned. A
     * null or empty result throws, and like any other failure it is logged and rethrown from the
     * catch.
     */
    public ReplGetDestinationInfo getAsyncReplDestination(long destId) throws PelvemexException {
        try {
            ArrayList<Long> destIds = new ArrayList<Long>();
            destIds.add(destId);
            List<ReplGetDestinationInfo> result = ServiceFactory.getReplicationService().getReplDestinations(destIds);
            if (!CollectionUtils.isNotEmpty(result)) {
                throw new PelvemexException("Operation failed due to invalid result returned from filesystem.");
            }
            return result.get(0);
        } catch (Throwable t) {
            String message = Log.log(Log.Message.REPL_FILESYSTEM_ERROR,
                    "Failed to get replication destination, destId: " + destId + ", message: " + t.toString());
            throw new PelvemexException(message);
        }
    }

    /**
     * Async-only setter. The service's code is wrapped with no null check.
     */
    public CommonReplErrorCode setAsyncLocalAuthkey(String localAuthkey) throws TException {
        ReplErrorCode errorCode = ServiceFactory.getReplicationService().setLocalAuthkey(localAuthkey);
        return new CommonReplErrorCode(errorCode);
    }

    /**
     * Async-only setter for the server port number. The port is forwarded unchanged.
     */
    public CommonReplErrorCode setAsyncServerPortNumber(int serverPortNumber) throws TException {
        ReplErrorCode errorCode = ServiceFactory.getReplicationService().setServerPortNumber(serverPortNumber);
        return new CommonReplErrorCode(errorCode);
    }

    /**
     * Each argument goes unchanged, in the same order, to the async service's destination test.
     * The flag named errorIfDiskEncryptionNoEnabled is passed as given.
     */
    public CommonReplErrorCode testAsyncReplDestination(String destHost, String authKey, String sourceIpAddress,  int destPort,
            boolean errorIfDiskEncryptionNoEnabled) throws TException {
        ReplErrorCode errorCode = ServiceFactory.getReplicationService().testReplDestination(destHost, authKey, sourceIpAddress, destPort,
                errorIfDiskEncryptionNoEnabled);
        return new CommonReplErrorCode(errorCode);
    }

    /**
     * Async-only. Sends the whole id list and failover-group strings in one call, and the service
     * answers with a single code for the batch.
     */
    public CommonReplErrorCode reverseAsyncReplication(List<Long> replIds, long replDestinationid, String failoverGroupSourceDir,
            String failoverGroupDestDir, String failoverGroupSrmTargetKey) throws TException {
        ReplErrorCode errorCode = ServiceFactory.getReplicationService().reverseReplication(replIds, replDestinationid, failoverGroupSourceDir,
                failoverGroupDestDir, failoverGroupSrmTargetKey);
        return new CommonReplErrorCode(errorCode);
    }

    /**
     * Async-only. Forwards the new host, key, source address and port for the given destination,
     * and wraps the single returned code.
     */
    public CommonReplErrorCode modifyAsyncReplDestination(long destId, String newDestHost, String newAuthKey, String newSourceIpAddress,
            int newDestPortNumber) throws TException {
        ReplErrorCode errorCode = ServiceFactory.getReplicationService().modifyReplDestination(destId, newDestHost,
                newAuthKey, newSourceIpAddress, newDestPortNumber);
        return new CommonReplErrorCode(errorCode);
    }

    /**
     * A null input returns null, while an empty input returns a new empty list, so callers can
     * tell "no reply" from "no codes". For example, [c1, c2] becomes two common codes in the same
     * order.
     */
    public List<CommonReplErrorCode> adaptAsyncReplErrorCodeList(List<ReplErrorCode> errors) {
        if (errors == null) {
            return null;
        } else {
            List<CommonReplErrorCode> commonErrors = Lists.newArrayList();
            if (CollectionUtils.isNotEmpty(errors)) {
                for (ReplErrorCode error : errors) {
                    commonErrors.add(new CommonReplErrorCode(error));
                }
            }
            return commonErrors;
        }
    }

    /**
     * Called only by createReplDestination, which passes the bandwidth it computed as the
     * throttle. A missing reply from the async service gives null.
     */
    private CommonReplDestinationInfo createAsyncReplDestination(String destHost, String authKey,
            long throttle, String sourceIpAddress,  int destPortNumber, long SMFlags) throws TException {
        ReplCreateDestinationInfo configInfo = ServiceFactory.getReplicationService().createReplDestination(
                destHost, authKey, throttle, sourceIpAddress, destPortNumber, SMFlags);
        if (configInfo != null) {
            return new CommonReplDestinationInfo(new CommonReplErrorCode(configInfo.getErrorCode()), configInfo.destinationId);
        }
        return null;

    }

    /**
     * Async-only. The one-shot configuration is keyed by a snapshot id and a destination
     * directory, and a missing reply gives null.
     */
    public CommonReplConfigInfo createOneShotSourceConfig(SnapshotGlobalId snapshotGlobalId, long destId, String destinationDirectory) throws TException {
      ReplCreateSourceConfigInfo configInfo = ServiceFactory.getReplicationService().createOneShotSourceConfig(snapshotGlobalId,
              destId, destinationDirectory);
      if (configInfo != null) {
          return   new CommonReplConfigInfo(new CommonReplErrorCode(configInfo.getErrorCode()), configInfo.getReplId());
      }
      return null;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Common End
    ////////////////////////////////////////////////////////////////////////////////////////////

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Cloud Replication Start
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Tests the specified destination parameters.
     */
    public CommonReplErrorCode testCloudDestination(CloudReplTestDestinationRequest req) throws TException {
        // The caller builds the request. The reply's error code is wrapped directly into the
        // common type.
        CloudReplTestDestinationReply reply = ServiceFactory.getCloudReplicationService().testDestination(req);
        return new CommonReplErrorCode(reply.errorCode);
    }

    /**
     * Called only by createReplDestination's cloud branch. It returns the new destination id with
     * its code, or null when there is no reply.
     */
    private CommonReplDestinationInfo createCloudReplDestination(CloudReplCreateDestinationRequest req) throws TException {
        CloudReplCreateDestinationReply reply = ServiceFactory.getCloudReplicationService().createDestination(req);
        if (reply != null) {
            return new CommonReplDestinationInfo(
                    new CommonReplErrorCode(reply.getErrorCode()),
                    reply.getDestId());
        }
        return null;
    }

    /**
     * Modifies the specified replication destination.
     */
    public CommonReplErrorCode modifyCloudReplDestination(long destId, CloudReplDestinationParams destParams) throws TException {
        // The destination parameters are placed whole into the request's DestParams field. A
        // missing reply returns null.
        CloudReplModifyDestinationRequest req = new CloudReplModifyDestinationRequest();
        req.destId = destId;
        req.DestParams = destParams;
        CloudReplModifyDestinationReply reply = ServiceFactory.getCloudReplicationService().modifyDestination(req);
        if (reply != null) {
            return new CommonReplErrorCode(reply.errorCode);
        }
        return null;
    }

    /**
     * Obtains the parameters of a replication destination.
     */
    public CloudReplDestinationInfo getCloudReplDestination(long destId) throws PelvemexException {
       // One id is sent as a list. A missing reply or an empty info list throws inside the try
       // block, so the catch logs it and rethrows it with its destination id.
       try {
            ArrayList<Long> destIds = new ArrayList<Long>();
            destIds.add(destId);
            CloudReplGetDestinationsRequest req = new CloudReplGetDestinationsRequest();
            req.destIds = destIds;
            CloudReplGetDestinationsReply reply = ServiceFactory.getCloudReplicationService().getDestinations(req);
            if (reply == null || !CollectionUtils.isNotEmpty(reply.infos)) {
                throw new PelvemexException("Operation failed due to invalid result returned from filesystem.");
            }
            return reply.infos.get(0);
        } catch (Throwable t) {
            String message = Log.log(Log.Message.REPL_FILESYSTEM_ERROR,
                    "Failed to get cloud replication destination, destId: " + destId + ", message: " + t.toString());
            throw new PelvemexException(message);
       }
    }

    /**
     * Same contract as the async adapter. Null maps to null, empty maps to a new empty list, and
     * each cloud code is converted in order.
     */
    public List<CommonReplErrorCode> adaptCloudReplErrorCodeList(List<CloudReplErrorCode> errors) {
        if (errors == null) {
            return null;
        } else {
            List<CommonReplErrorCode> commonErrors = Lists.newArrayList();
            if (CollectionUtils.isNotEmpty(errors)) {
                for (CloudReplErrorCode error : errors) {
                    commonErrors.add(new CommonReplErrorCode(error));
                }
            }
            return commonErrors;
        }
    }

    /**
     * Initiates a cloud snapshot restore for a virtual machine.
     */
    public CommonReplConfigInfo restoreCloudSnapshot(String vmId, String vmName, String pelvemexUuid, SnapshotGlobalId snapshotGlobalId,
            String uploaderFsUuid, long destId, long retentionMinutes) throws TException {
        // The snapshot filter ties the restore to a destination and to the uploader filesystem id.
        CloudReplSnapshotFilter filter = new CloudReplSnapshotFilter();
        filter.destId = destId;
        filter.uploaderFsUuid = uploaderFsUuid;

        // The generated constructor takes the identifiers in the order pelvemexUuid, vmName, vmId,
        // which is the reverse of this method's parameter order. Keep each argument in its
        // position when editing, because all three are Strings and a swap would still compile.
        CloudReplVMSnapshotRestoreRequest req = new CloudReplVMSnapshotRestoreRequest(filter, pelvemexUuid, vmName, vmId,
                ReplSmFlagsHelper.CLOUD_SNAPSHOT_RESTORE_FLAGS, snapshotGlobalId, retentionMinutes);

        // A missing reply gives null. Otherwise the restore's error code and the replId it created
        // are returned together.
        CloudReplVMSnapshotRestoreReply reply = ServiceFactory.getCloudReplicationService().vmSnapshotRestore(req);
        if (reply != null) {
            return new CommonReplConfigInfo(new CommonReplErrorCode(reply.errorCode), reply.replId);
        }
        return null;
    }

    /**
     * Obtains information about VMstores at a destination
     */
    public List<CloudReplVMStoreInfo> getVMstoresAtDestination(long cloudReplDestId) throws ReplicationException {
        // Ids of zero or below are rejected before any IPC call. For example, 0 fails here with
        // the id in the message.
        if (cloudReplDestId <= 0) {
            throw new ReplicationException("Invalid cloud replication destination Id: " + cloudReplDestId);
        }

        CloudReplGetVMStoresReply reply = null;
        try {
            CloudReplGetVMStoresRequest request = new CloudReplGetVMStoresRequest();
            request.setDestId(cloudReplDestId);
            reply = ServiceFactory.getCloudReplicationService().getVMStoresAtDestination(request);
        } catch(Throwable t) {
            throw new ReplicationException("Failed to retrieve vmstores information from the cloud destination ( id = " +
                    cloudReplDestId + " ). Error: " + t.toString());
        }

        // Both a missing reply and any code other than CloudReplErrNoError are failures. With no
        // reply the message shows "null", otherwise it shows the code's name.
        if (reply == null || CloudReplErrorCode.CloudReplErrNoError != reply.getErrorCode()) {
            String error = (reply == null) ? "null" : reply.getErrorCode().toString();
            throw new ReplicationException("Failed to retrieve vmstores information from the cloud destination ( id = " +
                    cloudReplDestId + " ). Error: " + error);
        }

        return reply.getVmstores();
    }

    /**
     * Obtains the state of the specified cloud replication.
     */
    public CloudReplStateReply getState(long replId) throws PelvemexException {
        try {
            // Arrays.asList gives a fixed-size one-element list. The reply is returned raw, and
            // failures are logged with Util.getMessage rather than toString.
            CloudReplStateRequest req =
                    new CloudReplStateRequest(Arrays.asList(replId));
            return ServiceFactory.getCloudReplicationService().getState(req);
        } catch (Throwable t) {
            String message = Log.log(Log.Message.REPL_FILESYSTEM_ERROR,
                    "Failed to get replication state, replId: " + replId + ", message: " + Util.getMessage(t));
            throw new PelvemexException(message);
        }

    }

    /**
     * Obtains the states of the specified cloud replications.
     */
    public List<CloudReplGetStateInfo> getCloudReplStates(List<Long> replIds) throws PelvemexException {

        try {
            // Any failure, including a missing reply when its states are read, is rethrown as a
            // PelvemexException with the original text appended. Nothing is logged here.
            CloudReplStateReply reply = ServiceFactory.getCloudReplicationService().getState(new CloudReplStateRequest(replIds));
            return reply.getReplStates();
        } catch (Throwable t) {
            throw new PelvemexException("Failed to retrieve cloud replication state: " + t.toString());
        }

    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Cloud Replication End
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    private CommonReplErrorCode deleteAsyncReplDestination(List<Long> destIds) throws TException {
        // Only the first code is used, since deleteReplDestination sends one id. A null or empty
        // list gives null, which that caller turns into an exception.
        List<ReplErrorCode> errors = ServiceFactory.getReplicationService().deleteReplDestinations(destIds);
        if (CollectionUtils.isNotEmpty(errors)) {
            return new CommonReplErrorCode(ReplicationType.ASYNC, errors.get(0).getValue());
        }
        return null;
    }

    /**
     * The request's destId field takes the whole list. A missing reply or an empty code list gives
     * null, and otherwise the first code's value is tagged as CLOUD.
     */
    private CommonReplErrorCode deleteCloudReplDestination(List<Long> destIds) throws TException {
        CloudReplDeleteDestinationReq req = new CloudReplDeleteDestinationReq();
        req.destId = destIds;
        CloudReplDeletionDestinationReply reply = ServiceFactory.getCloudReplicationService().deleteReplDestinations(req);
        if ( reply != null) {
            List<CloudReplErrorCode> errors = reply.errorCodes;
            if (CollectionUtils.isNotEmpty(errors)) {
                return new CommonReplErrorCode(ReplicationType.CLOUD, errors.get(0).getValue());
            }
        }
        return null;
    }

    /**
     * Returns the reply's id list as given. With no reply the result is null, which the
     * filter-based listReplConfigs treats as empty.
     */
    private List<Long> listAsyncReplConfigs() throws TException {
        ReplListVmConfigsInfo vmConfigs = ServiceFactory.getReplicationService().listReplConfigs();
        if (vmConfigs == null) {
            return null;
        }
        return vmConfigs.replIds;
    }

    /**
     * Cloud counterpart: the reply's replIds are returned as given, or null when there is no
     * reply.
     */
    private List<Long> listCloudReplConfigs() throws TException {
        CloudReplListVmConfigsInfo vmConfigs = ServiceFactory.getCloudReplicationService().listConfigs();
        if (vmConfigs == null) {
            return null;
        }
        return vmConfigs.replIds;
    }

    public CommonReplDestinationInfo createReplDestination(ReplLink replLink) throws PelvemexException {

        // A bandwidth of 0 is sent when the link has no throttle or the throttle is disabled.
        // Otherwise the non-peak value is used unless the throttle manager reports a peak window
        // at the current time. For example, with non-peak 100 and peak 40, a call during the peak
        // window passes 40. This computation sits outside the try block, so its failures reach the
        // caller unwrapped rather than as PelvemexException.
        long bandwidth = 0;
        if (replLink.getThrottle() != null && replLink.getThrottle().isEnable()) {
            bandwidth = replLink.getThrottle().getNonPeakBandwidth();
            boolean usePeakBandwidth = ReplThrottleManager.getInstance().checkUsePeakBandwidth(replLink, Calendar.getInstance());
            if (usePeakBandwidth) {
                bandwidth = replLink.getThrottle().getPeakBandwidth();
            }
        }

        CommonReplDestinationInfo commonReplDestinationInfo = null;

       try {
            if (replLink.isCloudDestination()) {
                // The cloud branch does not take the computed bandwidth: ReplManager builds the
                // destination parameters from the link, and the repository id comes from the
                // link's cloud destination.
                CloudReplDestinationParams destParams = ReplManager.getInstance().createCloudDestinationParams(replLink);
                CloudReplCreateDestinationRequest req = new CloudReplCreateDestinationRequest(destParams, replLink.getCloudReplLinkDestination()
                        .getRepoId());
                commonReplDestinationInfo = createCloudReplDestination(req);
            } else {
                // Async destinations take the link's addresses, key, port and SM flags together
                // with the bandwidth chosen above as the throttle.
                commonReplDestinationInfo = createAsyncReplDestination(replLink.getDestinationIp(), replLink.getDestinationAuthKey(), bandwidth,
                        replLink.getSourceIp(), replLink.getDestinationPort(), replLink.getSmFlags());
            }
            // A helper's null result is returned as is here, unlike deleteReplDestination, which
            // turns null into an exception.
            return commonReplDestinationInfo;
        } catch (Throwable t) {
            String message = Log.log(Log.Message.REPL_FILESYSTEM_ERROR,
                    "Failed to create replication destination, replLink: " + replLink.toString() + ", message: " + t.toString());
            throw new PelvemexException(message);
       }
    }

    /**
     * Unlike the filter overload, this one keeps the service's error code with the ids. Types
     * other than ASYNC or CLOUD, and missing replies, give null.
     */
    public CommonReplListVmConfigsInfo listReplConfigs(ReplicationType type) throws TException  {

        CommonReplListVmConfigsInfo result = null;
        if (type == ReplicationType.ASYNC) {
            ReplListVmConfigsInfo vmConfigs = ServiceFactory.getReplicationService().listReplConfigs();
            if (vmConfigs != null) {
                result = new CommonReplListVmConfigsInfo(new CommonReplErrorCode(vmConfigs.getErrorCode()), vmConfigs.replIds, type);
            }
        } else if (type == ReplicationType.CLOUD) {
            CloudReplListVmConfigsInfo cloudVmConfigs = ServiceFactory.getCloudReplicationService().listConfigs();
            if (cloudVmConfigs != null) {
                result = new CommonReplListVmConfigsInfo(new CommonReplErrorCode(cloudVmConfigs.getErrorCode()), cloudVmConfigs.replIds, type);
            }
        }
        return result;
    }

    /**
     * Null records are skipped, so the result can be shorter than replIds: three ids answered with
     * [r1, null, r3] give two entries. A type other than ASYNC or CLOUD returns an empty list.
     * Each record is passed whole into the common type along with its wrapped code.
     */
    public List<CommonReplGetStatusOnly> getReplStatusOnly(List<Long> replIds, ReplicationType replicationType) throws PelvemexException {
        List<CommonReplGetStatusOnly> result = new ArrayList<CommonReplGetStatusOnly>();
        try {
            if (replicationType == ReplicationType.ASYNC) {
                List<ReplGetStatusOnly> resultReplGetStatusOnly = ServiceFactory.getReplicationService().getReplStatusOnly(replIds);
                for (ReplGetStatusOnly record : resultReplGetStatusOnly) {
                    if (record == null) {
                        continue;
                    }
                    result.add(new CommonReplGetStatusOnly(new CommonReplErrorCode(record.getErrorCode()), record));
                }
            } else if (replicationType == ReplicationType.CLOUD) {
                // The cloud service answers through a reply object whose infos list is iterated.
                // Any exception while reading it is caught below and rethrown as PelvemexException
                // naming the type and ids.
                CloudReplVmStatusRequest crvsr = new CloudReplVmStatusRequest(replIds);
                CloudReplVmStatusReply vmStatusReply = ServiceFactory.getCloudReplicationService().vmStatus(crvsr);
                List<CloudReplGetStatusOnly> resultCloudReplGetStatusOnly = vmStatusReply.getInfos();
                for (CloudReplGetStatusOnly record : resultCloudReplGetStatusOnly) {
                    if (record == null) {
                        continue;
                    }
                    result.add(new CommonReplGetStatusOnly(new CommonReplErrorCode(record.getErrorCode()), record));
                }
            }
       return result;
        } catch (Throwable t) {
            String message = Log.log(Log.Message.REPL_FILESYSTEM_ERROR,
                    "Failed to get " +  replicationType.name() +" replication config for replId: "+ StringUtils.join(replIds,", ") + ", message: "
            + t.toString());
            throw new PelvemexException(message);
        }
    }

    /**
     * For each service, null records are skipped and each remaining record's code, stats and
     * status become one common entry. doLog controls only the "ipc" id log line, while the
     * converted result always goes to the debug logger at debug2. Other types return an empty
     * list.
     */
    public List<CommonReplGetStateInfo> getReplState(List<Long> replIds, ReplicationType replicationType, boolean doLog) throws PelvemexException {
         List<CommonReplGetStateInfo> result = new ArrayList<CommonReplGetStateInfo>();
         try {
             if (replicationType == ReplicationType.ASYNC) {
                  List<ReplGetStateInfo> resultReplGetStateInfo = ServiceFactory.getReplicationService().getReplState(replIds);
                  for (ReplGetStateInfo record : resultReplGetStateInfo) {
                      if (record == null) {
                          continue;
                      }
                      result.add(new CommonReplGetStateInfo(new CommonReplErrorCode(record.getErrorCode()), record.getStats(), record.getStatus()));
                  }
                  if (doLog) {
                      logger.debug("ASYNC replIds: " + ArrayUtils.toString(replIds));
                  }
                  tLogger.debug2("Async repl state info : " + ArrayUtils.toString(result));
              } else if (replicationType == ReplicationType.CLOUD) {
                  // The cloud request carries the same id list. Each non-null state record in the
                  // reply is converted in the order the reply gives.
                  CloudReplStateRequest req = new CloudReplStateRequest(replIds);
                  CloudReplStateReply reply = ServiceFactory.getCloudReplicationService().getState(req);
                  List<CloudReplGetStateInfo> replStates = reply.getReplStates();
                  for (CloudReplGetStateInfo record : replStates) {
                      if (record == null) {
                          continue;
                      }
                      result.add(new CommonReplGetStateInfo(new CommonReplErrorCode(record.getErrorCode()), record.getStats(), record.getStatus()));
                  }
                  if (doLog) {
                      logger.debug("CLOUD replIds: " + ArrayUtils.toString(replIds));
                  }
                  tLogger.debug2("Cloud repl state info : " + ArrayUtils.toString(result));
              }
             return result;
         } catch (Throwable t) {
             String message = Log.log(Log.Message.REPL_FILESYSTEM_ERROR,
                    "Failed to get " +  replicationType.name() +" repication state for replIds: "+ StringUtils.join(replIds,", ") + ", message: "
            + t.toString());
            throw new PelvemexException(message);
         }
     }

    /**
     * Keyed by destination ids rather than replication ids. Null records are skipped, and types
     * other than ASYNC or CLOUD return an empty list.
     */
    public List<CommonReplGetStatsInfo> getReplStatsDest(List<Long> destIds, ReplicationType replicationType) throws PelvemexException {
        List<CommonReplGetStatsInfo> result = new ArrayList<CommonReplGetStatsInfo>();
        try {
            if (replicationType == ReplicationType.ASYNC) {
                List<ReplGetStatsInfo> resultReplGetStatsInfo = ServiceFactory.getReplicationService().getReplStatsDest(destIds);
                for (ReplGetStatsInfo record : resultReplGetStatsInfo) {
                    if (record == null) {
                        continue;
                    }
                    result.add(new CommonReplGetStatsInfo(new CommonReplErrorCode(record.getErrorCode()), record));
                }
            } else if (replicationType == ReplicationType.CLOUD) {
                // The cloud request uses the GET_OUTGOING_DEST_STATS filter, so only outgoing
                // destination stats are asked for.
                CloudReplDestStatsRequest req = new CloudReplDestStatsRequest(destIds, CloudReplDestStatsFilter.GET_OUTGOING_DEST_STATS);
                CloudReplDestStatsReply reply = ServiceFactory.getCloudReplicationService().getStatsDest(req);
                List<CloudReplGetStatsInfo> replStats = reply.getDestStatsInfo();
                for (CloudReplGetStatsInfo record : replStats) {
                    if (record == null) {
                        continue;
                    }
                    result.add(new CommonReplGetStatsInfo(new CommonReplErrorCode(record.getErrorCode()), record));
                }
            }

            return result;
        } catch (Throwable t) {
            String message = Log.log(Log.Message.REPL_FILESYSTEM_ERROR,
                    "Failed to get " +  replicationType.name() +" repication stats for destination Ids: "+ StringUtils.join(destIds,", ") + ", message: "
            + Log.backtrace(t));
            throw new PelvemexException(message);
       }
    }
}
