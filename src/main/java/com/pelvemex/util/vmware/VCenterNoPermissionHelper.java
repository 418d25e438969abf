package com.pelvemex.util.vmware;

import com.pelvemex.log.LogThrottler;
import com.pelvemex.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class VCenterNoPermissionHelper {

    private static final long PUBLISH_INTERVAL_IN_MS = 3600000; // 1 hour
    /**
     * Keyed by privilege id only, and entries are never removed, so the map grows with each
     * distinct id seen.
     */
    private static Map<String, Long> lastPublishedTimestamp = new HashMap<>();
    private static final Logger logger = Logger.getLogger("vcentercache");

    /**
     * Return whether the no-permission error can be logged by throttling only once an 1 hour. Only the first call for
     * any given privilege id will return true for 1 hour.
     *
     * @return true if this is the first call within the last hour for this NoPermission.
     */
    private static synchronized boolean canLogNoPermissionError(String privilegeId) {
        // A null privilege id never passes the throttle; only the debug message is written.
        if (privilegeId == null) {
            return false;
        }

        Long timestamp = lastPublishedTimestamp.get(privilegeId);
        if (timestamp == null) {
            timestamp = System.currentTimeMillis();
            lastPublishedTimestamp.put(privilegeId, timestamp);
            return true;
        }
        // The comparison is strict and the window restarts at each publish. Logged at t=0, the
        // next publish needs t > 3600000 ms.
        if (System.currentTimeMillis() > timestamp + PUBLISH_INTERVAL_IN_MS) {
            lastPublishedTimestamp.put(privilegeId, System.currentTimeMillis());
            return true;
        }
        return false;
    }

    /**
     * Logs the no permission error at most once an hour per privilege id; the debug message is always logged.
     */
    public static void logNoPermissionErrorThrottling(String operationName, String privilegeId) {
        // Different operations that share a privilege id also share one hourly slot.
        if (canLogNoPermissionError(privilegeId)) {
            Log.log(Log.Message.WF_NO_PERMISSION, operationName, privilegeId);
        }
        logDebugNoPermissionError(operationName, privilegeId);
    }

    public static void logNoPermissionErrorThrottling(String operationName, String vmNameOrId, String privilegeId) {
        if (canLogNoPermissionError(privilegeId)) {
            Log.log(Log.Message.WF_NO_PERMISSION_WITH_VM_INFO, operationName, vmNameOrId, privilegeId);
        }
        logDebugNoPermissionError(operationName, privilegeId, vmNameOrId);
    }

    /**
     * Logs the no permission error through the hourly log throttler.
     */
    public static void logNoPermissionError(String operationName, String privilegeId) {
        // This variant relies on LogThrottler and neither reads nor updates the timestamp map.
        LogThrottler.logHourly(Log.Message.WF_NO_PERMISSION, operationName, privilegeId);
        logDebugNoPermissionError(operationName, privilegeId);
    }

    public static void logNoPermissionError(String operationName, String vmNameOrId, String privilegeId) {
        // This variant logs on every call, without throttling.
        Log.log(Log.Message.WF_NO_PERMISSION_WITH_VM_INFO, operationName, vmNameOrId, privilegeId);
        logDebugNoPermissionError(operationName, privilegeId, vmNameOrId);
    }

    public static void logDebugNoPermissionError(String operationName, String privilegeId) {
        String formattedMessage = Log.Message.WF_NO_PERMISSION.getFormattedMessage(operationName, privilegeId);
        logger.debug(formattedMessage);
    }

    public static void logDebugNoPermissionError(String operationName, String privilegeId, String vmNameOrId) {
        String formattedMessage = Log.Message.WF_NO_PERMISSION.getFormattedMessage(operationName, privilegeId);
        logger.debug(formattedMessage + " Affected VM: " + vmNameOrId);
    }
}
