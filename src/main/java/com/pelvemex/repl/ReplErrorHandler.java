/*
 * Turns replication error records into throttled log messages, using error descriptions fetched
 * from the replication services. refreshReplErrorCodesCache fills two maps, one for async codes
 * and one for cloud codes, from remote calls, and getReplErrorRecord reads them under cacheLock.
 * On first use for a replication type, processReplErrorRecords registers a default throttle period
 * for each known code of that type. It then looks up each record's description and hands the
 * message to the shared throttler. The caches should be refreshed before processing, since codes
 * missing from a map are logged as not found and their records are dropped.
 */
package com.pelvemex.repl;

import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.CloudReplErrorCode;
import com.pelvemex.ipc.generated.CloudReplErrorFullInfo;
import com.pelvemex.ipc.generated.CloudReplGetErrorInfoReply;
import com.pelvemex.ipc.generated.CloudReplGetErrorInfoRequest;
import com.pelvemex.ipc.generated.ReplErrorCode;
import com.pelvemex.ipc.generated.ReplErrorFullInfo;
import com.pelvemex.repl.common.CommonReplErrorFullInfo;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.MultiValueLogThrottler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

public class ReplErrorHandler {
    protected static Logger logger = Logger.getLogger("repl");
    /**
     * Single throttler shared by async and cloud messages; setupVmLogThrottler registers periods
     * in it and processReplErrorRecords feeds it.
     */
    protected MultiValueLogThrottler vmLogThrottler = new MultiValueLogThrottler();
    /**
     * Set by processReplErrorRecords after the first async setup and never cleared in this class,
     * so async throttle setup runs at most once per handler.
     */
    boolean isAsyncInitialized = false;
    /**
     * Cloud counterpart of isAsyncInitialized, also set once after the first cloud setup.
     */
    boolean isCloudInitialized = false;
    protected static ReplErrorHandler instance;
    /**
     * Guards both error-code maps; a refresh holds it across both remote fetches, so lookups wait
     * until the rebuild finishes.
     */
    protected final Object cacheLock = new Object();
    /**
     * Async error code value mapped to its common description info, rebuilt by
     * initAsyncReplErrorCodesCache.
     */
    protected Map<Integer, CommonReplErrorFullInfo> replConfigErrorRecords = new HashMap<Integer, CommonReplErrorFullInfo>();
    /**
     * Cloud error code value mapped to its common description info, rebuilt by
     * initCloudReplErrorCodesCache.
     */
    protected Map<Integer, CommonReplErrorFullInfo> cloudReplConfigErrorRecords = new HashMap<Integer, CommonReplErrorFullInfo>();

    /**
     * Creates the single instance lazily under the class lock; later calls return the same object.
     */
    public static ReplErrorHandler getInstance() {
        synchronized (ReplErrorHandler.class) {
            if (instance == null) {
                instance = new ReplErrorHandler();
            }
        }
        return instance;
    }

    private ReplErrorHandler() {
    }

    /**
     * One error reported for a VM; the handler reads errorCode and replId directly because the
     * fields are package-private.
     */
    public static class ReplErrorRecord {
        String vmName;
        int errorCode;
        String errorText;
        String errorName;
        String errorDescription;
        String errorDetailedDescription;
        long timestamp;
        long replId;
        ReplicationType replType;

        public ReplErrorRecord(String vmName, int errorCode, String errorStr, String errorName, String errorDescription,
                String errorLongDescription, long timestamp, long replId, ReplicationType replType) {
            super();
            this.vmName = vmName;
            this.errorCode = errorCode;
            this.errorText = errorStr;
            this.errorName = errorName;
            this.errorDescription = errorDescription;
            this.errorDetailedDescription = errorLongDescription;
            this.timestamp = timestamp;
            this.replId = replId;
            this.replType = replType;
        }

        public String getVmName() {
            return vmName;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public ReplicationType getReplType() {
            return replType;
        }
    }

    /**
     * Collects every code of the generated enum for the given type, then gives each code that has
     * cached info a default throttle period from Constants. A type other than CLOUD or ASYNC
     * leaves the list empty, so nothing is registered.
     */
    public void setupVmLogThrottler(ReplicationType replType) {
        List<Integer> errors = new ArrayList<Integer>();
        Log.Message message = null;

        if (replType == ReplicationType.CLOUD) {
            message = Log.Message.CLOUD_REPL_ERROR_CODE_MESSAGE;
            for (CloudReplErrorCode errCode : CloudReplErrorCode.values()) {
                errors.add(errCode.getValue());
            }
        } else if (replType == ReplicationType.ASYNC) {
            message = Log.Message.REPL_ERROR_CODE_MESSAGE;
            for (ReplErrorCode errCode : ReplErrorCode.values()) {
                errors.add(errCode.getValue());
            }
        }

        long defaultTrotthlingTime = Constants.getReplErrorThrottleSystemDefaultPeriodInMs();
        for (Integer errorCode : errors) {
            // Codes absent from the cache are skipped here and logged as not found by
            // getReplErrorRecord, so running this before a refresh registers no periods.
            CommonReplErrorFullInfo replErrorFullInfo = getReplErrorRecord(errorCode, replType);
            if (replErrorFullInfo != null) {
                // format the message for this error code with its description.
                Log.buildFormattedReplMessage(message, errorCode, replErrorFullInfo.getErrorDescription());
                // set default time period for message throttling.
                vmLogThrottler.addThrottlerPeriodInMS(message.getReplErrorKey(errorCode), message,
                        defaultTrotthlingTime);
            }
        }
    }

    /**
     * Tracks each record in the throttler and returns whatever logMessages reports. Any type other
     * than CLOUD takes the async message and cache. Records whose code has no cached info are
     * dropped.
     */
    public int processReplErrorRecords(List<ReplErrorRecord> errors, ReplicationType replType) {
        Log.Message message;
        if (replType == ReplicationType.CLOUD) {
            message = Log.Message.CLOUD_REPL_ERROR_CODE_MESSAGE;
            if (isCloudInitialized == false) {
                setupVmLogThrottler(replType);
                isCloudInitialized = true;
            }
        } else {
            message = Log.Message.REPL_ERROR_CODE_MESSAGE;
            if (isAsyncInitialized == false) {
                setupVmLogThrottler(replType);
                isAsyncInitialized = true;
            }
        }
        for (ReplErrorRecord errRecord : errors) {
            CommonReplErrorFullInfo replErrorFullInfo = getReplErrorRecord(errRecord.errorCode, replType);
            if (replErrorFullInfo != null) {
                String vmName = errRecord.getVmName();
                if (StringUtils.isBlank(vmName)) {
                    // Blank names get a placeholder built from replId, e.g. replId 42 gives
                    // "Unknown VM name (replId:42)".
                    vmName = "Unknown VM name (replId:" + errRecord.replId + ")";
                }
                Log.buildFormattedReplMessage(message, errRecord.errorCode, replErrorFullInfo.getErrorDescription());
                // Tracked under the same per-code key that setupVmLogThrottler gave a throttle
                // period.
                vmLogThrottler.trackLogMessage(message.getReplErrorKey(errRecord.errorCode), message, vmName);
            }
        }
        return vmLogThrottler.logMessages();
    }

    /**
     * Logs each migration error at once, without the throttler, taking descriptions from the async
     * error-code cache; records with unknown codes are skipped.
     */
    public void processMigrationErrorRecords(List<ReplErrorRecord> errors) {
        for (ReplErrorRecord errRecord : errors) {
            CommonReplErrorFullInfo replErrorFullInfo = getReplErrorRecord(errRecord.errorCode, ReplicationType.ASYNC);
            if (replErrorFullInfo != null) {
                String vmName = errRecord.getVmName();
                if (StringUtils.isBlank(vmName)) {
                    vmName = "Unknown VM name (replId:" + errRecord.replId + ")";
                }
                Log.log(Log.Message.SNAP_MIGRATION_ERROR_CODE_MESSAGE, new Object[]{Integer.valueOf(errRecord.errorCode),
                        vmName, replErrorFullInfo.getErrorDescription()});
            }
        }
    }

    /**
     * Reads under cacheLock so it never sees a map mid-rebuild; a miss is logged with the code as
     * text. Any type other than ASYNC or CLOUD returns null without logging.
     */
    public CommonReplErrorFullInfo getReplErrorRecord(int errorCode, ReplicationType replType) {
        CommonReplErrorFullInfo ret = null;
        if (replType == ReplicationType.ASYNC) {
            synchronized (cacheLock) {
                ret = replConfigErrorRecords.get(new Integer(errorCode));
            }
            if (ret == null) {
                Log.log(Log.Message.REPL_ERR_CODE_NOT_FOUND_ERROR, new Object[]{String.valueOf(errorCode)});
            }
        } else if (replType == ReplicationType.CLOUD) {
            synchronized (cacheLock) {
                ret = cloudReplConfigErrorRecords.get(new Integer(errorCode));
            }
            if (ret == null) {
                Log.log(Log.Message.CLOUD_REPL_ERR_CODE_NOT_FOUND_ERROR, new Object[]{String.valueOf(errorCode)});
            }
        }
        return ret;
    }

    /**
     * Rebuilds both caches while holding cacheLock; each map is cleared first, so a failed fetch
     * leaves that map empty until the next refresh.
     */
    public void refreshReplErrorCodesCache() {
        synchronized (cacheLock) {
            initAsyncReplErrorCodesCache();
            initCloudReplErrorCodesCache();
        }
    }

    /**
     * Fetches async error infos from the replication service and keys them by code value. Infos
     * without a code are logged, naming the error when it has a name, and skipped; a later info
     * with the same code replaces an earlier one.
     */
    private void initAsyncReplErrorCodesCache() {
        try {
            replConfigErrorRecords.clear();
            List<ReplErrorFullInfo> replErrorFullInfos = ServiceFactory.getReplicationService().getErrorInfo();
            if (CollectionUtils.isNotEmpty(replErrorFullInfos)) {
                for (ReplErrorFullInfo errorInfo : replErrorFullInfos) {
                    if (errorInfo.errorCode == null) {
                        if (errorInfo.errorName != null) {
                            Log.log(Log.Message.REPL_ERR_CODE_NOT_FOUND_ERROR,
                                    new Object[]{"Null repl error code returned from file system for info: "
                                    + errorInfo.errorName});
                        } else {
                            Log.log(Log.Message.REPL_ERR_CODE_NOT_FOUND_ERROR,
                                    new Object[]{"Null repl error code returned from file system."});
                        }
                    } else { // add to repl error codes map
                        replConfigErrorRecords.put(new Integer(errorInfo.errorCode.getValue()),
                                adaptAsyncReplErrorFullInfo(errorInfo));
                    }
                }
            } else {
                Log.log(Log.Message.REPL_FS_ERROR_INFOS_NOT_FOUND_ERROR,
                        new Object[]{"Null or empty repl error info returned from file system."});
            }
        } catch (TException e) { // if failed to retrieve error list
            // A Thrift failure leaves the map as cleared above.
            Log.log(Log.Message.REPL_FS_ERROR_INFOS_NOT_FOUND_ERROR, new Object[]{e.toString()});
        }
    }

    /**
     * Null in gives null out; otherwise the generated async info is wrapped in the common type.
     */
    private CommonReplErrorFullInfo adaptAsyncReplErrorFullInfo(ReplErrorFullInfo replErrorFullInfo) {
        if (replErrorFullInfo == null) {
            return null;
        }
        return new CommonReplErrorFullInfo(replErrorFullInfo);
    }

    /**
     * Same wrapping as the async adapter, for the generated cloud info.
     */
    private CommonReplErrorFullInfo adaptCloudReplErrorFullInfo(CloudReplErrorFullInfo replErrorFullInfo) {
        if (replErrorFullInfo == null) {
            return null;
        }
        return new CommonReplErrorFullInfo(replErrorFullInfo);
    }

    /**
     * Same rebuild as the async cache, but through a request and reply call; a null reply and an
     * empty list are logged with the same message.
     */
    private void initCloudReplErrorCodesCache() {
        try {
            cloudReplConfigErrorRecords.clear();
            CloudReplGetErrorInfoRequest req = new CloudReplGetErrorInfoRequest();
            CloudReplGetErrorInfoReply reply = (ServiceFactory.getCloudReplicationService()).getErrorInfo(req);
            if (reply != null) {
                List<CloudReplErrorFullInfo> replErrorFullInfos = reply.getInfos();
                if (CollectionUtils.isNotEmpty(replErrorFullInfos)) {
                    for (CloudReplErrorFullInfo errorInfo : replErrorFullInfos) {
                        if (errorInfo.errorCode == null) {
                            if (errorInfo.errorName != null) {
                                Log.log(Log.Message.CLOUD_REPL_ERR_CODE_NOT_FOUND_ERROR,
                                        new Object[]{"Null repl error code returned from file system for info: "
                                        + errorInfo.errorName});
                            } else {
                                Log.log(Log.Message.CLOUD_REPL_ERR_CODE_NOT_FOUND_ERROR,
                                        new Object[]{"Null repl error code returned from file system."});
                            }
                        } else { // add to repl error codes map
                            cloudReplConfigErrorRecords.put(new Integer(errorInfo.errorCode.getValue()),
                                    adaptCloudReplErrorFullInfo(errorInfo));
                        }
                    }
                } else {
                    Log.log(Log.Message.CLOUD_REPL_FS_ERROR_INFOS_NOT_FOUND_ERROR,
                            new Object[]{"Null or empty repl error info returned from file system."});
                }
            } else {
                Log.log(Log.Message.CLOUD_REPL_FS_ERROR_INFOS_NOT_FOUND_ERROR,
                        new Object[]{"Null or empty repl error info returned from file system."});
            }
        } catch (TException e) { // if failed to retrieve error list
            Log.log(Log.Message.CLOUD_REPL_FS_ERROR_INFOS_NOT_FOUND_ERROR, new Object[]{e.toString()});
        }
    }
}
