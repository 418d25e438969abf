/*
 * Implements the admin REST broker by forwarding each request to a singleton service: snapshot
 * inventory syncs, collector runs, deletion services, JVM system properties, crash, delay and
 * exception points, and diagnostic dumps. doAdminOperation maps a case-insensitive operation name
 * to a single action and throws for blank or unknown names. Every crash, delay and exception point
 * method passes through doValidation first, which gates it on a configuration flag. The
 * collector-running operations share one static timer that is stopped in finally blocks, so the
 * timing is logged even when the hypervisor refresh fails.
 */
package com.pelvemex.broker.impl.v310;

import com.pelvemex.api.rest.UnsupportedApiException;
import com.pelvemex.api.rest.v310.broker.AdminBroker;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.collector.Collector;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.debug.AdminUtil;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.management.debug.PelvemexSystemDebug;
import com.pelvemex.oms.StorageObjectDeletionService;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.sm.common.diag.ThreadDumper;
import com.pelvemex.sm.common.diag.PelvemexSystemDebugBase;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.SystemPropertiesUtil;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachineManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Class AdminBrokerImpl This is an admin broker class.
 */
public class AdminBrokerImpl implements AdminBroker {

    protected static Logger logger = Logger.getLogger("api");

    /**
     * One timer is shared by every collector-running branch of doAdminOperation across all
     * instances of this class.
     */
    private static PerformanceTimer runCollectorTimer = new PerformanceTimer("runCollector");

    /**
     * Casts the interface returned by getInstance to the implementation to reach the synchronous
     * full-sync method, so getInstance must return a SnapshotInventoryImpl.
     */
    private void runFullSyncOnSnapshotInventory() {
        SnapshotInventory inventory = SnapshotInventoryImpl.getInstance();
        SnapshotInventoryImpl impl = (SnapshotInventoryImpl) inventory;
        impl.runFullSyncSnapshotsFromFileSystemOnceSync();

    }

    private void runIncSyncOnSnapshotInventory() {
        SnapshotInventoryImpl.getInstance().runIncrementalSyncSnapshotsFromFileSystemOnceSync();
    }

    /**
     * Passes the instance UUIDs of every VM the hypervisor layer knows, together with the
     * replication manager, into the snapshot inventory update.
     */
    private void runSnapshotInventoryRefresh() {
        HypervisorMultiplexor multiplexor = HypervisorMultiplexor.getInstance();
        List<String> instanceUuids = multiplexor.getAllVirtualMachineInstanceUuids();
        ReplManager replManager = ReplManager.getInstance();

        SnapshotInventoryImpl.getInstance().updateAllVirtualMachines(instanceUuids, replManager, true);
    }

    @Override
    public void doAdminOperation(String ops) throws PelvemexException, UnsupportedApiException {
        // A blank value covers null, empty and whitespace-only strings.
        if (StringUtils.isBlank(ops)) {
            throw new PelvemexException("Operation string is null or empty");
        }

        // Names are matched ignoring case, and each branch returns, so only one action runs per
        // call; a name that matches no branch reaches the exception at the end.
        if (ops.equalsIgnoreCase("runSnapshotIncSync")) {
            runIncSyncOnSnapshotInventory();
            return;
        }

        if (ops.equalsIgnoreCase("runSnapshotFullSync")) {
            runFullSyncOnSnapshotInventory();
            return;
        }

        if (ops.equalsIgnoreCase("fillSevenDaysStatsDB")) {
            // The utility's own checked exception is logged with its backtrace and then wrapped in
            // the API exception type.
            try {
                AdminUtil.fillStatsTables();
            } catch (com.pelvemex.util.PelvemexException e) {
                logger.error(Log.backtrace(e));
                throw new PelvemexException(e);
            }
            return;
        }

        // The hypervisor cache is refreshed first, and a refresh failure throws before the
        // collector is touched; the finally block still stops and logs the timer.
        if (ops.equalsIgnoreCase("runCollectorTrue")) {
            try {
                runCollectorTimer.start();
                try {
                    VirtualMachineManager multiplexor = HypervisorMultiplexor.getInstance();
                    multiplexor.refresh();
                } catch (VirtualMachineManager.RefreshError e) {
                    throw new PelvemexException(PelvemexSystem.OperationFailedException.createInstance("runCollector.",
                            Log.Message.VCACHE_REFRESH_FAILED, "all", e));
                }

                // Unlike runCollectorFalse, this branch stops the collector and then calls runOnce
                // instead of starting it.
                Collector.getCollector().stop();
                Collector.getCollector().runOnce();
                logger.debug("runCollector finishes.");
            } finally {
                runCollectorTimer.stop();
                logger.debug(runCollectorTimer.toString());
            }
            return;
        }

        // Same refresh step as runCollectorTrue, but the collector is started and collectorGo is
        // called.
        if (ops.equalsIgnoreCase("runCollectorFalse")) {
            try {
                runCollectorTimer.start();
                try {
                    VirtualMachineManager multiplexor = HypervisorMultiplexor.getInstance();
                    multiplexor.refresh();
                } catch (VirtualMachineManager.RefreshError e) {
                    throw new PelvemexException(PelvemexSystem.OperationFailedException.createInstance("runCollector.",
                            Log.Message.VCACHE_REFRESH_FAILED, "all", e));
                }

                Collector.getCollector().start();
                Collector.getCollector().collectorGo();
                logger.debug("runCollector finishes.");
            } finally {
                runCollectorTimer.stop();
                logger.debug(runCollectorTimer.toString());
            }
            return;
        }

        // Skips the hypervisor refresh and only starts the collector and calls collectorGo.
        if (ops.equalsIgnoreCase("runOnlyCollectorFalse")) {
            try {
                runCollectorTimer.start();
                Collector.getCollector().start();
                Collector.getCollector().collectorGo();
                logger.debug("runCollector finishes.");
            } finally {
                runCollectorTimer.stop();
                logger.debug(runCollectorTimer.toString());
            }
            return;
        }

        if (ops.equalsIgnoreCase("runSnapshotDeletionService")) {
            // Deletion runs are requested by publishing a low-priority event rather than by
            // calling a service directly; what runs depends on the event's subscribers.
            Event event = new Event(EventType.SNAPSHOT_DELETION_RUN_NOW, EventPriority.LOW);
            EventService.getInstance().publish(event);
            return;
        }

        if (ops.equalsIgnoreCase("runCloudSnapshotDeletionService")) {
            Event event = new Event(EventType.CLOUD_SNAPSHOT_DELETION_RUN_NOW, EventPriority.LOW);
            EventService.getInstance().publish(event);
            return;
        }

        if(ops.equalsIgnoreCase("runStorageObjectDeletionService")) {
            StorageObjectDeletionService.getInstance().startDeletionService(true);
            return;
        }

        if (ops.equalsIgnoreCase("runSnapshotInventoryBuilder")) {
            Collector.getCollector().runSnapshotInventoryBuilderNow();
            return;
        }

        if (ops.equalsIgnoreCase("runSnapshotInventoryRefresh")) {
            // The full filesystem sync runs before the per-VM inventory update, so the update
            // happens after the sync.
            runFullSyncOnSnapshotInventory();
            runSnapshotInventoryRefresh();
            return;
        }

        throw new PelvemexException("Operation - " + ops + " is not supported!");
    }

    @Override
    public void setSystemProperty(String key, String value, boolean persist) throws UnsupportedApiException, ValidationException, IOException {
        // Key and value must both be non-blank. With persist, the pair goes to the custom
        // properties store and the running JVM's properties are not set; without it, only this
        // JVM's System properties change.
        if (StringUtils.isBlank(key)) {
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA, "key is empty or null");
        }
        if (StringUtils.isBlank(value)) {
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA, "value is empty or null");
        }
        if (persist) {
            Map<String, String> map = new HashMap<String, String>();
            map.put(key, value);
            SystemPropertiesUtil.getInstance().saveCustomProperties(map);
        } else {
            System.setProperty(key, value);
        }
    }

    @Override
    public String getSystemProperty(String key) throws UnsupportedApiException {
        return System.getProperty(key);
    }

    @Override
    public void clearSystemProperty(String key, boolean persist) throws UnsupportedApiException, ValidationException, IOException {
        if (StringUtils.isBlank(key)) {
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA, "key is empty or null");
        }
        // A persisted clear saves the key with a null value in the custom properties map; a
        // non-persisted clear removes it only from this JVM's System properties.
        if (persist) {
            Map<String, String> map = new HashMap<String, String>();
            map.put(key, null);
            SystemPropertiesUtil.getInstance().saveCustomProperties(map);
        } else {
            System.clearProperty(key);
        }
    }

    @Override
    public void setCrashPoint(String crashPointName) throws UnsupportedApiException {
        // Crash, delay and exception points are available only when pelvemex.restapi.internal.enable
        // is true, which defaults to false.
        doValidation();
        CrashpointManagerImpl.getInstance().setCrashPoint(crashPointName);
    }

    @Override
    public void setCrashPoint(String crashPointName, Integer crashPointCount) throws UnsupportedApiException {
        doValidation();
        CrashpointManagerImpl.getInstance().setCrashPoint(crashPointName, crashPointCount);
    }

    @Override
    public void setDelayPoint(String delayPointName, Integer delayPointTimeMs) throws UnsupportedApiException {
        doValidation();
        CrashpointManagerImpl.getInstance().setDelayPoint(delayPointName, delayPointTimeMs);
    }

    @Override
    public void setExceptionPoint(String excPointName, String exceptionName) throws PelvemexException, UnsupportedApiException {
        doValidation();
        // Validation runs before the input check, so a disabled internal API is reported ahead of
        // blank names, and both names must be non-blank to set the point.
        if (StringUtils.isNotBlank(exceptionName) && StringUtils.isNotBlank(excPointName)) {
            CrashpointManagerImpl.getInstance().setExceptionPoint(excPointName, exceptionName);
        } else
            throw new PelvemexException("Invalid input, exception point and exception name can't be null");
    }

    @Override
    public void clearCrashPoint(String crashPointName) throws UnsupportedApiException {
        doValidation();
        CrashpointManagerImpl.getInstance().clearCrashPoint(crashPointName);
    }

    @Override
    public void clearDelayPoint(String delayPointName) throws UnsupportedApiException {
        doValidation();
        CrashpointManagerImpl.getInstance().clearDelayPoint(delayPointName);
    }

    @Override
    public void clearExceptionPoint(String excPointName) throws UnsupportedApiException {
        doValidation();
        CrashpointManagerImpl.getInstance().clearExceptionPoint(excPointName);
    }

    @Override
    public void clearAllCrashPoints() throws UnsupportedApiException {
        doValidation();
        CrashpointManagerImpl.getInstance().clearAllCrashPoints();
    }

    @Override
    public void clearAllDelayPoints() throws UnsupportedApiException {
        doValidation();
        CrashpointManagerImpl.getInstance().clearAllDelayPoints();
    }

    private void doValidation() throws UnsupportedApiException {
        // The flag is read on every call and defaults to false when unset.
        boolean internalApiEnabled = Constants.getAsBoolean("pelvemex.restapi.internal.enable", Boolean.FALSE);
        if (!internalApiEnabled) {
            throw new UnsupportedApiException("Internal REST API for Recommendation is disabled.");
        }
    }

    @Override
    public String getThreadDump() throws UnsupportedApiException {
        return ThreadDumper.dumpThreadsToFile();
    }

    @Override
    public String getHeapDump() throws UnsupportedApiException {
        // The heap dump goes to the directory named by ui.log.directory.path, and the string
        // returned by dumpHeap is passed back to the caller.
        String logDirectory = Constants.get("ui.log.directory.path");
        return new PelvemexSystemDebugBase().dumpHeap(logDirectory);
    }

    @Override
    public String runGarbageCollection() throws UnsupportedApiException {
        // Any exception is logged and produces an empty-string result instead of reaching the
        // caller.
        try {
            return new PelvemexSystemDebugBase().runGarbageCollection();
        } catch (Exception e) {
            logger.error("Garbage collection execution failed: " + e.toString());
        }
        return "";
    }

    @Override
    public void runCollector(boolean manual) throws UnsupportedApiException, PelvemexException {
        // Any failure, whatever its cause, is wrapped as a runCollector operation failure with the
        // VCACHE_REFRESH_FAILED message.
        try {
            getPelvemexSystemDebug().runCollector(manual);
        } catch (Exception e) {
            throw new PelvemexException(PelvemexSystem.OperationFailedException.createInstance("runCollector.",
                    Log.Message.VCACHE_REFRESH_FAILED, "all", e));
        }
    }

    /**
     * Returns a new debug object on each call; being protected, it can be overridden by a subclass
     * to supply a different PelvemexSystemDebug.
     */
    protected PelvemexSystemDebug getPelvemexSystemDebug() {
        return new PelvemexSystemDebug();
    }

    @Override
    public void refreshVmstore(String vmstoreUuid) throws PelvemexException, UnsupportedApiException {
        // Always throws, whatever UUID is given.
        throw new UnsupportedApiException("Internal REST API for Recommendation is disabled.");

    }
}
