/*
 * Serves the SystemManagement Thrift interface that peer controllers use for high-availability
 * work. Through it a peer pulls configuration, pinning status, notifications, sessions, and
 * performance, snapshot and VM records from this node, and pushes the same kinds of state back. It
 * also exposes a few direct admin, crash-point and delay-point controls. Most methods share one
 * shape: a PhaseTimer brackets the call for logging, a PerformanceTimer measures the work, and a
 * run that takes too long against a millisecond limit raises a support alert through
 * generateSupportAlert. Most failures are caught as Throwable and rewrapped as
 * PelvemexThriftException. Methods that serve primary-only data call assertIsPrimary first, and
 * the brokers and system objects are built once in the constructor and shared by every call.
 */
package com.pelvemex.ipc.server;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.pelvemex.api.rest.v310.broker.ApplianceBroker;
import com.pelvemex.api.rest.v310.broker.DatastoreBroker;
import com.pelvemex.api.rest.v310.dto.domain.License;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceOperationalInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.DatastoreStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.ReplicationStat;
import com.pelvemex.broker.impl.v310.ApplianceBrokerImpl;
import com.pelvemex.broker.impl.v310.DatastoreBrokerImpl;
import com.pelvemex.collector.Collector;
import com.pelvemex.collector.CollectorVirtualMachine;
import com.pelvemex.crashpoints.CrashpointManager;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DeletedVmRecord;
import com.pelvemex.db.JobProgressDBRepository;
import com.pelvemex.db.OldVdPerfStatContainer;
import com.pelvemex.db.OldVmPerfStatContainer;
import com.pelvemex.db.SnapshotAttributesDataPoint;
import com.pelvemex.db.VmPersistentRecord;
import com.pelvemex.db.phasetimer.PhaseTimerRecord;
import com.pelvemex.db.phasetimer.PhaseTimerStatsPack;
import com.pelvemex.db.transactions.GetDeletedVms;
import com.pelvemex.db.transactions.GetGlobalVars;
import com.pelvemex.db.transactions.GetOldVdPerfStats;
import com.pelvemex.db.transactions.GetOldVmPerfStats;
import com.pelvemex.db.transactions.GetPhaseTimerStats;
import com.pelvemex.db.transactions.GetSnapshotAttributesDataPointForSync;
import com.pelvemex.db.transactions.GetVmPersistentRecords;
import com.pelvemex.db.transactions.SetLastSyncedPoints;
import com.pelvemex.fs.vm.FilesystemVirtualMachines;
import com.pelvemex.ha.HaManager;
import com.pelvemex.ha.SyncData;
import com.pelvemex.ipc.generated.NotPrimaryControllerException;
import com.pelvemex.ipc.generated.QosPrincipal;
import com.pelvemex.ipc.generated.RealstoreSummary;
import com.pelvemex.ipc.generated.SystemManagement;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.ipc.generated.VirtualMachineUpdate;
import com.pelvemex.job.JobService;
import com.pelvemex.license.LicenseManager;
import com.pelvemex.management.DefaultPelvemexSystemCredentialsProvider;
import com.pelvemex.management.PelvemexPerformanceDataPoints;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.management.PelvemexSystemManagedObjects;
import com.pelvemex.management.PelvemexSystemNotifications;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repository.impl.DBStorageObjRelationRepository;
import com.pelvemex.repository.impl.DBStorageObjectRepository;
import com.pelvemex.shared.IpConfig;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.tps.ReportInventory;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceDbMonitorService;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.PelvemexException;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * SystemManagement service implementation.
 */
public class SystemManagementHandler implements SystemManagement.Iface {
    /**
     * Every PhaseTimer in this handler writes through this "management" logger, and the slow-call
     * debug lines use it as well.
     */
    private static final Logger logger = Logger.getLogger("management");

    // Application services
    private PelvemexSystem pelvemexSystem = new PelvemexSystem();
    /**
     * Read only by phoneHomeReportInventory, which serializes its reports to JSON.
     */
    private ReportInventory reportInventory = new ReportInventory();
    /**
     * This field and the four below it are assigned once in the constructor and then reused by
     * every request this handler serves.
     */
    private PelvemexSystemManagedObjects pelvemexSystemManagedObjects;
    private PelvemexPerformanceDataPoints pelvemexPerformanceDataPoints;
    private PelvemexSystemNotifications pelvemexSystemNotifications;
    private DatastoreBroker datastoreBroker;
    private ApplianceBroker applianceBroker;
    /**
     * Process-wide singleton. The six crash-point and delay-point methods near the end hand their
     * arguments to it with no timer, role check or exception wrapping.
     */
    private CrashpointManager crashpointManager = CrashpointManagerImpl.getInstance();

    /**
     * Gives each become-primary Timer thread a distinct name: the first call makes
     * "become-primary1", the second "become-primary2", and so on.
     */
    private AtomicInteger timerId = new AtomicInteger();

    /**
     * 150 * 1000 = 150,000 ms, or 150 seconds. Only requestJsonDbPush compares against it, so a
     * JSON DB push may run longer than the socket limit below without raising an alert.
     */
    public static final int JSON_DB_PUSH_OP_TIMEOUT_MS = 150 * 1000;
    /**
     * 60 * 1000 = 60,000 ms. This is the alert threshold for most sync calls. The handler never
     * aborts work at this limit; it only logs and raises a support alert after the call has
     * finished.
     */
    public static final int SOCKET_TIMEOUT_MS = 60 * 1000;
    public static final int SET_CONSOLE_OOB_STATES_TIMEOUT_MS = 120 * 1000;
    
    /**
     * Constructs an instance of the SystemManagement service.
     */
    public SystemManagementHandler() {
        // The hypervisor multiplexor singleton is the VirtualMachineManager handed to the
        // managed-objects service.
        final VirtualMachineManager vmManager = HypervisorMultiplexor.getInstance();
        // Pinning status reads and pushes go through this object, built with the default
        // credentials provider and the VM manager above.
        pelvemexSystemManagedObjects = new PelvemexSystemManagedObjects(new DefaultPelvemexSystemCredentialsProvider(), vmManager);
        pelvemexPerformanceDataPoints = new PelvemexPerformanceDataPoints();
        pelvemexSystemNotifications = new PelvemexSystemNotifications();
        // Read by getRealstoreSummaryData and populateRealstoreSummary, always with the datastore
        // and appliance name "default".
        datastoreBroker = new DatastoreBrokerImpl();
        applianceBroker = new ApplianceBrokerImpl();
    }

    /**
     * Reads the HA role at the moment of each call, not at construction, so a node that changes
     * role starts or stops passing this check on its next request. The dedicated exception type
     * lets a caller tell a role mismatch apart from other failures.
     */
    private void assertIsPrimary() throws NotPrimaryControllerException {
        if (!HaManager.isPrimary()) {
            throw new NotPrimaryControllerException("System management is not on the primary controller");
        }
    }

    @Override
    public void becomePrimary() throws PelvemexThriftException, TException {
        try {
            // The second argument makes the Timer thread a daemon. A take-over still pending on it
            // therefore does not by itself keep the JVM alive.
            Timer timer = new Timer("become-primary" + timerId.incrementAndGet(), true);
            // The take-over runs about 5 ms later on the timer thread, and this method returns as
            // soon as it is scheduled. Only a failure to create or schedule the timer reaches the
            // caller; errors inside BecomePrimaryTask are not reported back through this call. The
            // task is given its own Timer.
            timer.schedule(new BecomePrimaryTask(timer), 5);
            logger.trace("Scheduled become primary task");
        } catch (Throwable e) {
            throw new PelvemexThriftException("Unable to schedule a take over: " + e.toString());
        }
    }

    @Override
    public void updateConfigSync() throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:updateConfigSync");

        pTimer.nextPhase("start");
        try {
            // Any Throwable from clearing the config-sync flag is logged at debug and then
            // rethrown as PelvemexThriftException carrying its toString text.
            HaManager.updateConfigSync();
        } catch (Throwable e) {
            logger.debug("updateConfigSync(): we are synced but failed clear ConfigSyncError");
            throw new PelvemexThriftException("Unable to update config sync flag: " + e.toString());
        } finally {
            pTimer.done();
        }
    }

    @Override
    public void setAdminNetworkConfig(String hostname, String ip, String netmask, String gateway, String vlanId)
            throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:setAdminNetworkConfig");

        pTimer.nextPhase("start");
        try {
            // All five network fields and a literal true are passed in one call; the handler does
            // no validation of its own before delegating.
            pelvemexSystem.setAdminIpConfiguration(hostname, ip, netmask, gateway, vlanId, true);
        } catch (Throwable e) {
            // Uses the bare message when there is one and falls back to toString otherwise. For
            // example, an exception with a null message still produces non-null text naming its
            // class, instead of a Thrift exception with no text at all.
            if (e.getMessage() != null) {
                throw new PelvemexThriftException(e.getMessage());
            } else {
                throw new PelvemexThriftException(e.toString());
            }
        } finally {
            pTimer.done();
        }
    }

    @Override
    public void setConsoleOobStates(boolean isEulaAccepted, boolean isConsoleOobCompleted)
            throws PelvemexThriftException, TException {

        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:setConsoleOobStates");
        pTimer.nextPhase("start");
        try {
            // Both flags are passed together in one call, so the caller must supply the current
            // value of whichever flag it does not mean to change.
            pelvemexSystem.setConsoleStates(isEulaAccepted, isConsoleOobCompleted);
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error in setConsoleOobStatus: " + e.toString());
        } finally {
            pTimer.done();
        }
    }

    @Override
    public String getAdminNetworkHostname() throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:getAdminNetworkHostname");

        pTimer.nextPhase("start");
        try {
            // Each admin getter follows the same pattern: read one value from PelvemexSystem, and
            // wrap any failure with a prefix that names the method. None of them checks the HA
            // role.
            return pelvemexSystem.getAdminHostname();
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error in getAdminNetworkHostname: " + e.toString());
        } finally {
            pTimer.done();
        }
    }

    @Override
    public String getAdminNetworkIp() throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:getAdminNetworkIp");

        pTimer.nextPhase("start");
        try {
            return pelvemexSystem.getAdminIp();
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error in getAdminNetworkIp: " + e.toString());
        } finally {
            pTimer.done();
        }
    }

    @Override
    public String getAdminNetworkNetmask() throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:getAdminNetworkNetmask");

        pTimer.nextPhase("start");
        try {
            return pelvemexSystem.getAdminNetmask();
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error in getAdminNetworkNetmask: " + e.toString());
        } finally {
            pTimer.done();
        }
    }

    @Override
    public String getAdminNetworkGateway() throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:getAdminNetworkGateway");

        pTimer.nextPhase("start");
        try {
            return pelvemexSystem.getAdminGateway();
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error in getAdminNetworkGateway: " + e.toString());
        } finally {
            pTimer.done();
        }
    }

    @Override
    public String getAdminNetworkVlanId() throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:getAdminNetworkVlanId");

        pTimer.nextPhase("start");
        try {
            return pelvemexSystem.getAdminVlanId();
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error in getAdminNetworkVlanId: " + e.toString());
        } finally {
            pTimer.done();
        }
    }

    @Override
    public boolean isEulaAccepted() throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:isEulaAccepted");

        pTimer.nextPhase("start");
        try {
            return pelvemexSystem.isEulaAccepted();
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error in isEulaAccepted: " + e.toString());
        } finally {
            pTimer.done();
        }
    }

    @Override
    public boolean isConsoleOobCompleted() throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:isConsoleOobCompleted");

        pTimer.nextPhase("start");
        try {
            return pelvemexSystem.isConsoleOobCompleted();
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error in isConsoleOobCompleted: " + e.toString());
        } finally {
            pTimer.done();
        }
    }

    @Override
    public boolean isUiServerPrimary() throws PelvemexThriftException, TException {
        // Reports the role directly, with no PhaseTimer and no wrapping. Unlike assertIsPrimary,
        // it answers false on a non-primary node instead of throwing.
        return HaManager.isPrimary();
    }

    @Override
    public String currentConfiguration() throws PelvemexThriftException, NotPrimaryControllerException, TException {
        // The primary check runs before the try block, so the caller receives
        // NotPrimaryControllerException itself rather than a wrapped PelvemexThriftException.
        assertIsPrimary();

        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:currentConfiguration");

        pTimer.nextPhase("start");
        PerformanceTimer timer = new PerformanceTimer("ha-currentConfigurationTimer-timer");
        try {
            timer.start();
            // The PerformanceTimer covers both fetching the configuration and serializing it to
            // JSON. Peers apply this JSON through pushConfigurationChange.
            return pelvemexSystem.getSystemConfiguration().toJson();
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error in currentConfiguration: " + e.toString());
        } finally {
            timer.stop();
            // Uses >=, so a call lasting exactly 60,000 ms raises an alert. For example, 61,200 ms
            // raises "ha-currentConfiguration" with "61200" and "60000". The finally block does
            // not change the returned value or the thrown exception.
            if (timer.getLast() >= SOCKET_TIMEOUT_MS) {
                logger.debug(timer.toString());
                generateSupportAlert("ha-currentConfiguration", timer.getLast(), SOCKET_TIMEOUT_MS);
            }
            pTimer.done();
        }
    }

    @Override
    public String getStorageObjectRecords(long fromTime) throws PelvemexThriftException, NotPrimaryControllerException,
            TException {
        // The phase-timer name includes the requested start time, so log lines from different sync
        // windows can be told apart.
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:getStorageObjectRecords:" + fromTime);

        pTimer.nextPhase("start");
        // The role check comes after the PhaseTimer is created and before the try block. A
        // non-primary caller therefore receives NotPrimaryControllerException unwrapped.
        assertIsPrimary();
        PerformanceTimer timer = new PerformanceTimer("ha-getStorageObjectRecordsForSync-timer");
        // The limit is read from configuration on every call, with a default of 3000. It is passed
        // to the repository together with fromTime.
        int maxLimit = Constants.getAsInt("ha.sync.data.approx.limit.for.storage.objects", 3000);
        try {
            timer.start();

            List<Map<String, String>> recordsFromDb =
                    getStorageObjectRepository().getAllStorageObjectContentsFromTime(fromTime, maxLimit);
            // CollectionUtils.isNotEmpty is false for both null and empty lists, so either case
            // returns an empty string instead of a JSON document. The caller must treat "" as
            // meaning there are no records.
            if (!CollectionUtils.isNotEmpty(recordsFromDb)) {
                return "";
            }

            // wrap the retrieved records for json conversion.
            PelvemexSystem.ComplexObjectForJson<Map<String, String>> jsonRecords =
                    new PelvemexSystem.ComplexObjectForJson<>(recordsFromDb);
            return new Gson().toJson(jsonRecords);
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error in getStorageObjectRecordsForSync: " + e.toString());
        } finally {
            timer.stop();
            if (timer.getLast() >= SOCKET_TIMEOUT_MS) {
                logger.debug(timer.toString());
                generateSupportAlert("ha-getStorageObjectRecordsForSync", timer.getLast(), SOCKET_TIMEOUT_MS);
            }
            pTimer.done();
        }
    }

    @Override
    public String getJobProgressRecords(long fromTime) throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:getJobProgressRecords:" + fromTime);

        pTimer.nextPhase("start");
        PerformanceTimer timer = new PerformanceTimer("ha-getJobProgressRecordsForSync-timer");
        // Uses its own configuration key, also with a default of 3000. Unlike the storage-object
        // variant, this method does not check for the primary role and answers on any node.
        int maxLimit = Constants.getAsInt("ha.sync.data.approx.limit.for.job.progress", 3000);
        try {
            timer.start();
            List<Map<String, String>> recordsFromDb =
                    getJobProgressRepository().getAllJobProgressFromTime(fromTime, maxLimit);
            if (!CollectionUtils.isNotEmpty(recordsFromDb)) {
                return "";
            }

            // wrap the retrieved records for json conversion.
            PelvemexSystem.ComplexObjectForJson<Map<String, String>> jsonRecords =
                    new PelvemexSystem.ComplexObjectForJson<>(recordsFromDb);
            return new Gson().toJson(jsonRecords);
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error in getJobProgressRecordsForSync: " + e.toString());
        } finally {
            timer.stop();
            if (timer.getLast() >= SOCKET_TIMEOUT_MS) {
                logger.debug(timer.toString());
                generateSupportAlert("ha-getJobProgressRecordsForSync", timer.getLast(), SOCKET_TIMEOUT_MS);
            }
            pTimer.done();
        }
    }

    @Override
    public String currentPinningStatus() throws PelvemexThriftException, NotPrimaryControllerException, TException {
        assertIsPrimary();

        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:currentPinningStatus");

        pTimer.nextPhase("start");
        PerformanceTimer timer = new PerformanceTimer("ha-currentPinningStatus-timer");
        try {
            timer.start();
            // Serves the pinning status as JSON; the counterpart on the receiving side is
            // pushPinningStatus.
            return pelvemexSystemManagedObjects.getPinningStatus().toJson();
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error in currentPinningStatus: " + e.toString());
        } finally {
            timer.stop();
            if (timer.getLast() >= SOCKET_TIMEOUT_MS) {
                logger.debug(timer.toString());
                generateSupportAlert("ha-currentPinningStatus", timer.getLast(), SOCKET_TIMEOUT_MS);
            }
            pTimer.done();
        }
    }
    
    
    @Override
    public String currentTuningVariableFile() throws PelvemexThriftException, NotPrimaryControllerException, TException {
        // Only the role check has any effect. A primary node always answers with an empty string.
        assertIsPrimary();

        return "";
    }

    @Override
    public String currentVCenterCache() throws PelvemexThriftException, NotPrimaryControllerException, TException {
        assertIsPrimary();

        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:currentVCenterCache");

        pTimer.nextPhase("start");
        // After the role check, a primary always answers with an empty string.
        String s = "";
        pTimer.done();
        return s;
    }

    @Override
    public List<ByteBuffer> currentVCenterCacheBlob(ByteBuffer md5) throws PelvemexThriftException,
            NotPrimaryControllerException, TException {
        assertIsPrimary();

        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:currentVCenterCacheBlob");

        pTimer.nextPhase("start");
        try {
            // A primary node answers with a new empty list, whatever md5 value is passed in.
            return new ArrayList<ByteBuffer>();
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error in currentVCenterCacheBlob: " + e.toString());
        } finally {
            pTimer.done();
        }
    }

    @Override
    public String notifications(int minSequenceNumber, long databaseGenerationNumber) throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:notifications:" + minSequenceNumber);

        pTimer.nextPhase("start");
        PerformanceTimer timer = new PerformanceTimer("ha-notifications-timer");
        try {
            timer.start();
            // Both the minimum sequence number and the database generation number are passed
            // through unchanged. No role check is made here.
            return pelvemexSystemNotifications.getNotifications(minSequenceNumber, databaseGenerationNumber);
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error in notifications: " + e.toString());
        } finally {
            timer.stop();
            if (timer.getLast() >= SOCKET_TIMEOUT_MS) {
                logger.debug(timer.toString());
                generateSupportAlert("ha-notifications", timer.getLast(), SOCKET_TIMEOUT_MS);
            }
            pTimer.done();
        }
    }

    @Override
    public void pushConfigurationChange(String json) throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:pushConfigurationChange");

        pTimer.nextPhase("start");
        PerformanceTimer timer = new PerformanceTimer("ha-pushConfigurationChange-timer");
        try {
            timer.start();
            // Applies configuration JSON received from a peer; it is the receiving side of
            // currentConfiguration.
            pelvemexSystem.setSystemConfiguration(json);
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error in pushConfigurationChange: " + e.toString());
        } finally {
            timer.stop();
            if (timer.getLast() >= SOCKET_TIMEOUT_MS) {
                logger.debug(timer.toString());
                generateSupportAlert("ha-pushConfigurationChange", timer.getLast(), SOCKET_TIMEOUT_MS);
            }
            pTimer.done();
        }
    }

    @Override
    public void pushPinningStatus(String json) throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:pushPinningStatus");

        pTimer.nextPhase("start");
        PerformanceTimer timer = new PerformanceTimer("ha-pushPinningStatus-timer");
        try {
            timer.start();
            // Applies pinning JSON from a peer, mirroring currentPinningStatus.
            pelvemexSystemManagedObjects.pushPinningStatus(json);
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error in pushPinningStatus: " + e.toString());
        } finally {
            timer.stop();
            if (timer.getLast() >= SOCKET_TIMEOUT_MS) {
                logger.debug(timer.toString());
                generateSupportAlert("ha-pushPinningStatus", timer.getLast(), SOCKET_TIMEOUT_MS);
            }
            pTimer.done();
        }
    }

    @Override
    public void pushTuningVariables(String json) throws PelvemexThriftException, TException {
        // Returns at once, with no timer and no alert, which matches currentTuningVariableFile
        // always serving "".
        return;
    }

    @Override
    public void pushNotificationChange(String json) throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:pushNotificationChange");

        pTimer.nextPhase("start");
        PerformanceTimer timer = new PerformanceTimer("ha-pushNotificationChange-timer");
        try {
            timer.start();
            // Applies notification JSON from a peer; the notifications method serves the same data
            // to peers.
            pelvemexSystemNotifications.pushNotifications(json);
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error in pushNotificationChange: " + e.toString());
        } finally {
            timer.stop();
            if (timer.getLast() >= SOCKET_TIMEOUT_MS) {
                logger.debug(timer.toString());
                generateSupportAlert("ha-pushNotificationChange", timer.getLast(), SOCKET_TIMEOUT_MS);
            }
            pTimer.done();
        }
    }

    @Override
    public void pushCurrentSession(String json) throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:pushCurrentSession");

        pTimer.nextPhase("start");
        PerformanceTimer timer = new PerformanceTimer("ha-pushCurrentSession-timer");
        try {
            timer.start();
            // Stores the session JSON on the HaManager instance. purgeCurrentSession removes a
            // session by its id through the same instance.
            HaManager.get().storePelvemexSession(json);
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error in pushCurrentSession: " + e.toString());
        } finally {
            timer.stop();
            if (timer.getLast() >= SOCKET_TIMEOUT_MS) {
                logger.debug(timer.toString());
                generateSupportAlert("ha-pushCurrentSession", timer.getLast(), SOCKET_TIMEOUT_MS);
            }
            pTimer.done();
        }
    }

    @Override
    public void purgeCurrentSession(String sessionId) throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:purgeCurrentSessionk");

        pTimer.nextPhase("start");
        PerformanceTimer timer = new PerformanceTimer("ha-purgeCurrentSession-timer");
        try {
            timer.start();
            // Removal is keyed by sessionId alone; the JSON stored by pushCurrentSession is not
            // needed here.
            HaManager.get().removePelvemexSession(sessionId);
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error in purgeCurrentSession: " + e.toString());
        } finally {
            timer.stop();
            if (timer.getLast() >= SOCKET_TIMEOUT_MS) {
                logger.debug(timer.toString());
                generateSupportAlert("ha-purgeCurrentSession", timer.getLast(), SOCKET_TIMEOUT_MS);
            }
            pTimer.done();
        }
    }

    @Override
    public void restartTomcat() throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:restartTomcat");

        pTimer.nextPhase("start");
        try {
            // The string "SystemManagement" is passed to restartService alongside the Tomcat
            // service name.
            pelvemexSystem.restartService(PelvemexSystem.SERVICE_NAME_TOMCAT, "SystemManagement");
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error in restartTomcat: " + e.toString());
        } finally {
            pTimer.done();
        }
    }

    @Override
    public void notifySyncReplClusterIpChange() throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:notifySyncReplClusterIpChange");

        pTimer.nextPhase("Received cluster IP change notification from Primary.");
        // Only PelvemexException from the push is handled. Anything thrown by getInstance or
        // getAllClusterIps propagates unwrapped.
        try {
            // The cluster IPs are read from the local service-group manager and then pushed back
            // through that same manager.
            ServiceGroupManagerImpl serviceGroupManager = ServiceGroupManagerImpl.getInstance();
            Set<IpConfig> clusterIps = serviceGroupManager.getAllClusterIps();
            // Pushing an empty set is skipped. A PelvemexException from the push is logged and
            // raised as a system message. It is not returned to the primary, so this call still
            // completes normally.
            if (!clusterIps.isEmpty()) {
                // Apply the received IPs locally
                try {
                    serviceGroupManager.pushAllClusterIp(clusterIps);
                } catch (PelvemexException e) {
                    logger.error(e);
                    logger.debug(Log.backtrace(e));
                    Log.log(Log.Message.SYNC_REPL_CLUSTER_IP_CONFIG_FAILURE_ON_HA_SYNC_SECONDARY);
                }
            }
            // Builds the log list with a trailing separator. For example, two addresses A and B
            // produce "A, B, ", and an empty set produces an empty list.
            StringBuilder sb = new StringBuilder();
            for (IpConfig ip : clusterIps) {
                sb.append(ip.getIpAddress() + ", ");
            }
            logger.info("Successfully applied the cluster IPs received from primary: " + sb.toString());
        } finally {
            pTimer.done();
        }
    }

    @Override
    public String phoneHomeReportInventory() throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:phoneHomeReportInventory");

        pTimer.nextPhase("start");
        PerformanceTimer timer = new PerformanceTimer("ha-phoneHomeReportInventory-timer");
        try {
            timer.start();
            // There is no catch here, so a failure from reports() or Gson leaves as its own type
            // instead of being wrapped in PelvemexThriftException.
            return new Gson().toJson(reportInventory.reports());
        } finally {
            timer.stop();
            // This method uses a strict >, so a run of exactly 60,000 ms does not raise an alert.
            // Most other methods here use >=.
            if (timer.getLast() > SOCKET_TIMEOUT_MS) {
                logger.debug(timer.toString());
                generateSupportAlert("ha-phoneHomeReportInventory", timer.getLast(), SOCKET_TIMEOUT_MS);
            }
            pTimer.done();
        }
    }

    @Override
    public String getPerformanceDataPointsFromPeer(int datapointType, long beginTime, long endTime)
            throws PelvemexThriftException, TException {
        // Converts the wire integer into an enum constant. A code outside 1 to 7, for example 8,
        // maps to null and is rejected before any timer starts.
        final PerformanceDataPointType dpType = PerformanceDataPointType.toPerformanceDataPointType(datapointType);
        if (dpType == null) {
            throw new PelvemexThriftException("Error in getPerformanceDataPointsFromPeer. Unknown datapointType value "
                    + datapointType + ".");
        }

        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:getPerformanceDataPointsFromPeer:" + beginTime);

        pTimer.nextPhase("start");
        // Enum toString returns the constant name, so VM_PERF_STATS gives the timer name
        // "ha-VM_PERF_STATS-PerformanceDataPoints-timer". The same name labels the support alert.
        String timerName = "ha-" + dpType.toString() + "-PerformanceDataPoints-timer";
        PerformanceTimer timer = new PerformanceTimer(timerName);
        try {
            timer.start();
            // Each of the seven types is sent to its own getter with the same time range, and the
            // getter's JSON string is returned as-is.
            switch (dpType) {
            case SYSTEM_PERF_STATS:
                return pelvemexPerformanceDataPoints.getSystemPerformanceDataPoints(beginTime, endTime);
            case VM_PERF_STATS:
                return pelvemexPerformanceDataPoints.getVmPerformanceDataPoints(beginTime, endTime);
            case VDISK_PERF_STATS:
                return pelvemexPerformanceDataPoints.getVdiskPerformanceDataPoints(beginTime, endTime);
            case REPL_PERF_STATS:
                return pelvemexPerformanceDataPoints.getReplPerformanceDataPoints(beginTime, endTime);
            case VM_CHANGE_RATE:
                return pelvemexPerformanceDataPoints.getVmChangeRateDataPoints(beginTime, endTime);
            case SVG_PERF_STATS:
                return pelvemexPerformanceDataPoints.getSvgPerformanceDataPoints(beginTime, endTime);
            case HOST_PERF_STATS:
                return pelvemexPerformanceDataPoints.getHostPerformanceDataPoints(beginTime, endTime);
            default:
                break;
            }

            throw new PelvemexThriftException(
                    "Error in getPerformanceDataPointsFromPeer: Unknown datapointType value " + dpType);
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error in getPerformanceDataPointsFromPeer: " + e.toString());
        } finally {
            timer.stop();
            if (timer.getLast() > SOCKET_TIMEOUT_MS) {
                logger.debug(timer.toString());
                generateSupportAlert(timerName, timer.getLast(), SOCKET_TIMEOUT_MS);
            }
            pTimer.done();
        }
    }

    @Override
    public List<String> getUnfinsihedWorkflows() throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:getUnfinsihedWorkflows");

        pTimer.nextPhase("start");
        // Only a secondary node serves unfinished workflows. On any other role the call skips
        // straight to the "not a secondary node" exception below.
        if (HaManager.isSecondary()) {
            PerformanceTimer timer = new PerformanceTimer("ha-getUnfinsihedWorkflows-timer");
            try {
                timer.start();
                return JobService.getInstance().getUnfinsihedWorkflows();
            } catch (IOException e) {
                logger.debug("ioex:" + Log.backtrace(e));
                throw new PelvemexThriftException(
                        "ioexception caught on peer:" + e.getClass().getName() + ":" + e.getMessage());
            } finally {
                timer.stop();
                if (timer.getLast() >= SOCKET_TIMEOUT_MS) {
                    logger.debug(timer.toString());
                    // The timer's own name serves as the operation label in the alert.
                    generateSupportAlert(timer.getName(), timer.getLast(), SOCKET_TIMEOUT_MS);
                }
                pTimer.done();
            }
        }

        throw new PelvemexThriftException("not a secondary node");
    }

    @Override
    public boolean requestJsonDbPush() {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:requestJsonDbPush");

        pTimer.nextPhase("start");
        // A push happens only when HA is enabled and this node is primary. On any other node the
        // method reports success without doing anything.
        if (HaManager.isHaEnabled() && HaManager.isPrimary()) {
            PerformanceTimer timer = new PerformanceTimer("ha-requestJsonDbPush-timer");
            try {
                timer.start();
                logger.debug("got request from peer to pushJsonDbToSecondary.");
                // Returns the push result as-is; false means the delta push reported failure.
                // There is no catch, and the method declares no checked exceptions, so only
                // unchecked errors can escape.
                boolean status = SyncData.getInstance().pushJsonDbDeltaToSecondary();
                logger.debug("pushJsonDbToSecondary op status: " + status);
                return status;
            } finally {
                timer.stop();
                // Measured against the 150-second limit rather than the socket limit. A 120-second
                // push therefore raises no alert, while a 151-second push does.
                if (timer.getLast() >= JSON_DB_PUSH_OP_TIMEOUT_MS) {
                    logger.debug(timer.toString());
                    generateSupportAlert(timer.getName(), timer.getLast(), JSON_DB_PUSH_OP_TIMEOUT_MS);
                }
                pTimer.done();
            }
        } else {
            return true;
        }
    }

    //
    // From UUID Association
    //

    @Deprecated
    @Override
    public void updatePelvemexIdOnMakeLive(String pelvemexId, List<Long> fileIds) throws PelvemexThriftException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:updatePelvemexIdOnMakeLive");

        pTimer.nextPhase("start");
        try {
            // Passes the id and the file id list straight to the UUID association singleton; any
            // failure is wrapped with this method's name.
            UuidAssociation.getInstance().makeLive(pelvemexId, fileIds);
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error in updatePelvemexIdOnMakeLive: " + e.toString());
        } finally {
            pTimer.done();
        }
    }

    //
    // From Collector
    //

    @Override
    public List<VirtualMachineUpdate> allVirtualMachines() throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:allVirtualMachines");

        pTimer.nextPhase("start");
        try {
            // Takes the VMs returned by a single runOnce call on the collector and converts them
            // to Thrift update records. The answer therefore depends on whatever that call gathers
            // at request time.
            Collection<CollectorVirtualMachine> vms = Collector.getCollector().runOnce();
            return FilesystemVirtualMachines.getInstance().virtualMachinesToUpdates(vms);
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error in allVirtualMachines: " + e.toString());
        } finally {
            pTimer.done();
        }
    }

    @Override
    public String getDeletedVmRecords(long beginTime, long endTime) throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:getDeletedVmRecords:" + beginTime);

        pTimer.nextPhase("start");
        PerformanceTimer timer = new PerformanceTimer("ha-deletedVmRecords-timer");
        try {
            timer.start();

            // Two limits apply. The query is capped at UPPER_DATA_LIMIT rows, and the helper then
            // trims the list to ROUGH_DATA_LIMIT before serializing it. The long arguments are
            // converted to Date for the query.
            List<DeletedVmRecord> list = new GetDeletedVms(new Date(beginTime), new Date(endTime),
                    PelvemexPerformanceDataPoints.UPPER_DATA_LIMIT, false).execute();
            return new PelvemexPerformanceDataPoints.DeletedVmRecordHelper(list)
                    .truncateToFit(PelvemexPerformanceDataPoints.ROUGH_DATA_LIMIT).toJson();
        } catch (Throwable e) {
            // Only the message is kept, not the exception class. This differs from
            // setAdminNetworkConfig, which falls back to toString when there is no message.
            throw new PelvemexThriftException(e.getMessage());
        } finally {
            timer.stop();
            if (timer.getLast() >= SOCKET_TIMEOUT_MS) {
                logger.debug(timer.toString());
                generateSupportAlert(timer.getName(), timer.getLast(), SOCKET_TIMEOUT_MS);
            }
            pTimer.done();
        }
    }

    /**
     * Returns all vm perf records beginning at a specific time
     */
    @Override
    public String getOldVmPerfStats(long startTime) throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:getOldVmPerfStats:" + startTime);

        pTimer.nextPhase("start");
        PerformanceTimer timer = new PerformanceTimer("ha-getOldVmPerfStats-timer");
        try {
            timer.start();
            // Reads every record from startTime onward with no row cap passed in, then serializes
            // the container directly without trimming.
            final OldVmPerfStatContainer container = new GetOldVmPerfStats(new Date(startTime)).execute();
            return container.toJson();
        } catch (Throwable e) {
            throw new PelvemexThriftException(e.getMessage());
        } finally {
            timer.stop();
            if (timer.getLast() >= SOCKET_TIMEOUT_MS) {
                logger.debug(timer.toString());
                generateSupportAlert(timer.getName(), timer.getLast(), SOCKET_TIMEOUT_MS);
            }
            pTimer.done();
        }
    }

    /**
     * Returns all vdisk perf records beginning at a specific time
     */
    @Override
    public String getOldVdPerfStats(long startTime) throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:getOldVdPerfStats:" + startTime);

        pTimer.nextPhase("start");
        PerformanceTimer timer = new PerformanceTimer("ha-getOldVdPerfStats-timer");
        try {
            timer.start();
            // The vdisk counterpart of getOldVmPerfStats: the same start-time query, also without
            // a cap or trimming.
            final OldVdPerfStatContainer container = new GetOldVdPerfStats(new Date(startTime)).execute();
            return container.toJson();
        } catch (Throwable e) {
            throw new PelvemexThriftException(e.getMessage());
        } finally {
            timer.stop();
            if (timer.getLast() >= SOCKET_TIMEOUT_MS) {
                logger.debug(timer.toString());
                generateSupportAlert(timer.getName(), timer.getLast(), SOCKET_TIMEOUT_MS);
            }
            pTimer.done();
        }
    }

    @Override
    public boolean addDeletedVmRecords(String records) throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:addDeletedVmRecords");

        pTimer.nextPhase("start");
        PerformanceTimer timer = new PerformanceTimer("ha-addDeletedVmRecords-timer");
        // Starts at 0, so the method can only answer true after the update returns a positive
        // timestamp.
        long latestTimestamp = 0;
        try {
            timer.start();
            // There is no catch, so a failure while parsing or storing the records escapes without
            // being wrapped.
            latestTimestamp = pelvemexPerformanceDataPoints.updateDeletedVmRecords(records);
        } finally {
            timer.stop();
            if (timer.getLast() >= SOCKET_TIMEOUT_MS) {
                logger.debug(timer.toString());
                generateSupportAlert(timer.getName(), timer.getLast(), SOCKET_TIMEOUT_MS);
            }
            pTimer.done();
        }

        // The boolean reports whether the update returned a positive timestamp. A return of 0 or
        // any negative value gives false.
        if (latestTimestamp > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps the datastore performance summary to an instance of RealstoreSummary.
     */
    protected RealstoreSummary populateRealstoreSummary(DatastoreStat perfSummary)
            throws com.pelvemex.api.rest.v310.dto.PelvemexException {
        // A null slice returns null at once, before any timer or broker call.
        if (perfSummary == null) {
            return null;
        }
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:populateRealstoreSummary");

        pTimer.nextPhase("start");
        try {
            final RealstoreSummary summary = new RealstoreSummary();

            // Platform values come from the "default" appliance. The summary's date is that
            // sample's time in milliseconds, not the time of this call.
            final ApplianceOperationalInfo platformStatus = applianceBroker.getOperationalInfo("default");
            summary.date = platformStatus.getSampleTime().getMillis();

            // Platform
            summary.numUnreadAlerts = platformStatus.getAlertsUnreadCount();
            summary.uptime = platformStatus.getUptime();
            summary.urgentMessage = platformStatus.getUrgentMessage();

            // Datastore perfs.
            summary.mrp = Util.toPrimitive(perfSummary.getPerformanceReservePinned());
            summary.arp = Util.toPrimitive(perfSummary.getPerformanceReserveAutoAllocated());
            summary.orphanedSpace = Util.toPrimitive(perfSummary.getSpaceUsedOtherGiB());
            summary.pelvemexSnapshotSpace = Util.toPrimitive(perfSummary.getSpaceUsedSnapshotsPelvemexGiB());
            summary.vmwareSnapshot = Util.toPrimitive(perfSummary.getSpaceUsedSnapshotsHypervisorGiB());
            summary.liveDataSpace = Util.toPrimitive(perfSummary.getSpaceUsedLiveGiB());
            summary.remainingSpace = Util.toPrimitive(perfSummary.getSpaceRemainingPhysicalGiB());
            summary.provisionedPercent = Util.toPrimitive(perfSummary.getSpaceProvisionedPercent());
            summary.daysTillFull = Util.toPrimitive(perfSummary.getSpaceRemainingDays());

            summary.throughput = Util.toPrimitive(perfSummary.getThroughputTotalMBps());
            summary.lowThroughput = Util.toPrimitive(perfSummary.getThroughputInWeekMinimumMBps());
            summary.highThroughput = Util.toPrimitive(perfSummary.getThroughputInWeekMaximumMBps());

            summary.iops = Util.toPrimitive(perfSummary.getOperationsTotalIops());
            summary.lowIops = Util.toPrimitive(perfSummary.getOperationsInWeekMinimumIops());
            summary.highIops = Util.toPrimitive(perfSummary.getOperationsInWeekMaximumIops());

            summary.latency = Util.toPrimitive(Double.valueOf(perfSummary.getLatencyTotalMs()));
            summary.hostLatency = Util.toPrimitive(perfSummary.getLatencyHostMs());
            summary.networkLatency = Util.toPrimitive(perfSummary.getLatencyNetworkMs());
            summary.fsLatency = Util.toPrimitive(perfSummary.getLatencyStorageMs());
            summary.diskLatency = Util.toPrimitive(perfSummary.getLatencyDiskMs());
            summary.cacheHitRatio = Util.toPrimitive(perfSummary.getFlashHitPercent());

            summary.mirrorLatency = Util.toPrimitive(perfSummary.getLatencyMirrorMs());
            summary.mirrorReadLatency = Util.toPrimitive(perfSummary.getLatencyMirrorReadMs());
            summary.mirrorWriteLatency = Util.toPrimitive(perfSummary.getLatencyMirrorWriteMs());
            summary.mirrorWriteNetworkLatency = Util.toPrimitive(perfSummary.getLatencyMirrorWriteNetworkMs());

            final ReplicationStat incomingRepl = perfSummary.getReplicationIncoming();
            // When the incoming statistics are absent, the five incoming fields keep whatever
            // values a new RealstoreSummary starts with.
            if (incomingRepl != null) {
                summary.replIncomingCount = Util.toPrimitive(incomingRepl.getPathCount());
                summary.replDstLogicalThroughput = Util.toPrimitive(incomingRepl.getThroughputLogicalMBps());
                summary.replDstPhysicalThroughput = Util.toPrimitive(incomingRepl.getThroughputPhysicalMBps());
                summary.replDstLogicalReplicatedPerDay = Util.toPrimitive(incomingRepl.getThroughputLogicalMBpday());
                summary.replDstPhysicalReplicatedPerDay = Util.toPrimitive(incomingRepl.getThroughputPhysicalMBpday());
            }

            final ReplicationStat outgoingRepl = perfSummary.getReplicationOutgoing();
            // The same rule applies to the six outgoing fields when getReplicationOutgoing returns
            // null.
            if (outgoingRepl != null) {
                summary.replOutgoingCount = Util.toPrimitive(outgoingRepl.getPathCount());
                summary.replBytesRemaining = Util.toPrimitive(outgoingRepl.getBytesRemainingMB());
                summary.replSrcLogicalThroughput = Util.toPrimitive(outgoingRepl.getThroughputLogicalMBps());
                summary.replSrcPhysicalThroughput = Util.toPrimitive(outgoingRepl.getThroughputPhysicalMBps());
                summary.replSrcLogicalReplicatedPerDay = Util.toPrimitive(outgoingRepl.getThroughputLogicalMBpday());
                summary.replSrcPhysicalReplicatedPerDay = Util.toPrimitive(outgoingRepl.getThroughputPhysicalMBpday());
            }

            // The link count is the sum of the two path counts. For example, 2 incoming and 3
            // outgoing give 5. If one side was absent, its starting value is used in the sum.
            summary.replLinkCount = summary.replIncomingCount + summary.replOutgoingCount;
            return summary;
        } finally {
            pTimer.done();
        }
    }

    @Override
    public RealstoreSummary getRealstoreSummaryData() throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:getRealstoreSummaryData");

        pTimer.nextPhase("start");
        try {
            // The slice is read for the "default" datastore, and populateRealstoreSummary turns a
            // null slice into a null result.
            DatastoreStat summary = datastoreBroker.getDatastorePerfSlice("default");
            return populateRealstoreSummary(summary);
        } catch (com.pelvemex.api.rest.v310.dto.PelvemexException e) {
            throw new PelvemexThriftException("Unable to get datastore performance summary: " + e.toString());
        } finally {
            pTimer.done();
        }
    }

    @Override
    public void setCrashPoint(
            String crashPointName, int crashPointCount) throws PelvemexThriftException, TException {
        // Passes the name and count straight to the crash-point manager, with no role check and no
        // exception wrapping; the five calls below do the same.
        crashpointManager.setCrashPoint(crashPointName, crashPointCount);
    }

    @Override
    public void clearCrashPoint(String crashPointName) throws PelvemexThriftException, TException {
        crashpointManager.clearCrashPoint(crashPointName);
    }

    @Override
    public void clearAllCrashPoints() throws PelvemexThriftException, TException {
        crashpointManager.clearAllCrashPoints();
    }

    @Override
    public void setDelayPoint(String delayPointName, int delayPointMs) throws PelvemexThriftException, TException {
        // The delay is passed in milliseconds, exactly as received.
        crashpointManager.setDelayPoint(delayPointName, delayPointMs);
    }

    @Override
    public void clearDelayPoint(String delayPointName) throws PelvemexThriftException, TException {
        crashpointManager.clearDelayPoint(delayPointName);
    }

    @Override
    public void clearAllDelayPoints() throws PelvemexThriftException, TException {
        crashpointManager.clearAllDelayPoints();
    }

    /**
     * Logs the HA timeout message with three strings. For example, ("ha-notifications", 61234,
     * 60000) gives "ha-notifications", "61234" and "60000". The method is protected, so a subclass
     * can replace how alerts are raised.
     */
    protected void generateSupportAlert(String operation, long timeTaken, long timeout) {
        Log.log(Log.Message.HA_SYNC_OPERATION_EXCEEDS_THRIFT_TIMEOUT, operation, Long.toString(timeTaken),
                Long.toString(timeout));
    }
    /**
     * These codes travel over Thrift as plain ints, numbered 1 to 7.
     */
    public static enum PerformanceDataPointType {
        SYSTEM_PERF_STATS(1),
        VM_PERF_STATS(2),
        VDISK_PERF_STATS(3),
        REPL_PERF_STATS(4),
        VM_CHANGE_RATE(5),
        SVG_PERF_STATS(6),
        HOST_PERF_STATS(7);

        private final int value;

        PerformanceDataPointType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * This lookup repeats the constructor values case by case. A new constant needs both a
         * value and a matching case here; without the case, lookup returns null and
         * getPerformanceDataPointsFromPeer rejects it.
         */
        public static PerformanceDataPointType toPerformanceDataPointType(int value) {
            switch (value) {
            case 1:
                return SYSTEM_PERF_STATS;
            case 2:
                return VM_PERF_STATS;
            case 3:
                return VDISK_PERF_STATS;
            case 4:
                return REPL_PERF_STATS;
            case 5:
                return VM_CHANGE_RATE;
            case 6:
                return SVG_PERF_STATS;
            case 7:
                return HOST_PERF_STATS;
            default:
                return null;
            }
        }
    }

    @Override
    public boolean isPrimaryPerfDbResponding() throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:getRealstoreSummaryData");

        pTimer.nextPhase("start");
        try {
            // The monitor service's value is returned as-is. Any failure leaves unwrapped because
            // there is no catch.
            return PerformanceDbMonitorService.getInstance().getCachedPerfDbState();
        } finally {
            pTimer.done();
        }
    }

    @Override
    public String getSnapshotsRecords(
            long beginTime, long endTime) throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:getSnapshotsRecords");

        pTimer.nextPhase("start");
        PerformanceTimer timer = new PerformanceTimer("ha-snapshotsRecords-timer");
        try {
            timer.start();

            // Unlike the deleted-VM query, the time bounds are passed as longs rather than Date.
            // The list is trimmed with the snapshot-specific limit ROUGH_DATA_LIMIT_FOR_SNAPSHOTS
            // instead of ROUGH_DATA_LIMIT.
            List<SnapshotAttributesDataPoint> list = new GetSnapshotAttributesDataPointForSync(beginTime, endTime,
                    PelvemexPerformanceDataPoints.UPPER_DATA_LIMIT, true).execute();
            return new PelvemexPerformanceDataPoints.SnapshotsRecordHelper(list)
                    .truncateToFit(PelvemexPerformanceDataPoints.ROUGH_DATA_LIMIT_FOR_SNAPSHOTS).toJson();
        } catch (Throwable e) {
            throw new PelvemexThriftException(e.getMessage());
        } finally {
            timer.stop();
            if (timer.getLast() >= SOCKET_TIMEOUT_MS) {
                logger.debug(timer.toString());
                generateSupportAlert(timer.getName(), timer.getLast(), SOCKET_TIMEOUT_MS);
            }
            pTimer.done();
        }
    }

    @Override
    public List<QosPrincipal> allQosPrincipals() throws PelvemexThriftException, TException {
        // Returns null rather than a list, with no timer or role check.
        return null;
    }

    @Override
    public String getVmPersistentRecords(long startSeq) throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:getVmPersistentRecords:" + startSeq);

        pTimer.nextPhase("start");
        PerformanceTimer timer = new PerformanceTimer("ha-VmPersistentRecords-timer");
        try {
            timer.start();

            // Records after startSeq are capped at UPPER_DATA_LIMIT, and the helper serializes
            // them without any truncateToFit step.
            List<VmPersistentRecord> list = new GetVmPersistentRecords()
                    .getLatestRecordsForSync(startSeq, PelvemexPerformanceDataPoints.UPPER_DATA_LIMIT);
            return new PelvemexPerformanceDataPoints.VmPersistentRecordHelper(list).toJson();
        } catch (Throwable e) {
            throw new PelvemexThriftException(e.getMessage());
        } finally {
            timer.stop();
            if (timer.getLast() >= SOCKET_TIMEOUT_MS) {
                logger.debug(timer.toString());
                generateSupportAlert(timer.getName(), timer.getLast(), SOCKET_TIMEOUT_MS);
            }
            pTimer.done();
        }
    }

    @Override
    public String getPhaseTimersRecords(long startSeq) throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:getPhaseTimersRecords:" + startSeq);

        pTimer.nextPhase("start");
        PerformanceTimer timer = new PerformanceTimer("ha-PhaseTimersRecords-timer");
        try {
            timer.start();

            // No row cap is passed to the query; the list is only trimmed afterwards, to
            // ROUGH_DATA_LIMIT.
            List<PhaseTimerRecord> list = new GetPhaseTimerStats().getInfoRecordsAfterId(startSeq);
            return new PelvemexPerformanceDataPoints.PhaseTimersRecordHelper(list)
                    .truncateToFit(PelvemexPerformanceDataPoints.ROUGH_DATA_LIMIT).toJson();
        } catch (Throwable e) {
            throw new PelvemexThriftException(e.getMessage());
        } finally {
            timer.stop();
            if (timer.getLast() >= SOCKET_TIMEOUT_MS) {
                logger.debug(timer.toString());
                generateSupportAlert(timer.getName(), timer.getLast(), SOCKET_TIMEOUT_MS);
            }
            pTimer.done();
        }
    }

    @Override
    public String getPhaseTimerStats(long startSeq) throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:getPhaseTimerStats:" + startSeq);

        pTimer.nextPhase("start");
        PerformanceTimer timer = new PerformanceTimer("ha-PhaseTimerStats-timer");
        try {
            timer.start();

            Map<String, String> filters = new HashMap<>();
            // The sequence is filtered as a string. For example, startSeq 42 becomes the filter
            // value "42".
            filters.put(GetPhaseTimerStats.FILTER_STATS_ID, "" + startSeq);

            // Two caps are passed, the second twenty times the first. If UPPER_DATA_LIMIT were
            // 500, the second cap would be 10,000. Timer and phase datapoints are then combined
            // and trimmed together.
            PhaseTimerStatsPack datapoints = new GetPhaseTimerStats().getDatapoints(filters, false,
                    PelvemexPerformanceDataPoints.UPPER_DATA_LIMIT, 20 * PelvemexPerformanceDataPoints.UPPER_DATA_LIMIT);
            return new PelvemexPerformanceDataPoints.PhaseTimerDataPoints(datapoints.getTimerDps(),
                    datapoints.getPhaseDps()).truncateToFit(PelvemexPerformanceDataPoints.ROUGH_DATA_LIMIT).toJson();
        } catch (Throwable e) {
            throw new PelvemexThriftException(e.getMessage());
        } finally {
            timer.stop();
            if (timer.getLast() >= SOCKET_TIMEOUT_MS) {
                logger.debug(timer.toString());
                generateSupportAlert(timer.getName(), timer.getLast(), SOCKET_TIMEOUT_MS);
            }
            pTimer.done();
        }
    }

    /**
     * Protected, so a subclass can supply a different repository to getStorageObjectRecords. The
     * singleton is returned under the DBStorageObjectRepository type.
     */
    protected DBStorageObjectRepository getStorageObjectRepository() {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:getStorageObjectRepository");

        pTimer.nextPhase("start");
        try {
            return DBStorageObjRelationRepository.getInstance();
        } finally {
            pTimer.done();
        }
    }


    /**
     * The same override point, here for getJobProgressRecords.
     */
    protected JobProgressDBRepository getJobProgressRepository() {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:getJobProgressRepository");

        pTimer.nextPhase("start");
        try {
            return JobProgressDBRepository.getInstance();
        } finally {
            pTimer.done();
        }
    }

    @Override
    public void clearLastSyncedPoint(String lastSyncedPointColumnName) throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:clearLastSyncedPoint");

        pTimer.nextPhase("start");
        PerformanceTimer timer = new PerformanceTimer("ha-clearLastSyncedPoint-timer");
        try {
            timer.start();

            // An unrecognized column name maps to null here.
            SetLastSyncedPoints.SyncedObjectType syncdObejctType =
                    SetLastSyncedPoints.SyncedObjectType.fromString(lastSyncedPointColumnName);
            // When the JVM runs with assertions enabled, this throws AssertionError before the
            // explicit check below. The catch wraps that error too, with the same message text.
            assert syncdObejctType != null : "Unsupported SyncedObjectType: " + lastSyncedPointColumnName;
            if (syncdObejctType == null) {
                // This becomes a PelvemexThriftException carrying only this message, through the
                // catch below.
                throw new IllegalArgumentException("Unsupported SyncedObjectType: " + lastSyncedPointColumnName);
            }

            // Passes the original column-name string rather than the parsed enum, which at this
            // point has only served as validation.
            SyncData.getInstance().clearLastSyncedPoint(lastSyncedPointColumnName);
        } catch (Throwable e) {
            throw new PelvemexThriftException(e.getMessage());
        } finally {
            timer.stop();
            if (timer.getLast() >= SOCKET_TIMEOUT_MS) {
                logger.debug(timer.toString());
                generateSupportAlert(timer.getName(), timer.getLast(), SOCKET_TIMEOUT_MS);
            }
            pTimer.done();
        }
    }

    @Override
    public void requestReplicationEnable(boolean incomingOutgoing) throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:requestReplicationEnable");

        pTimer.nextPhase("start");
        PerformanceTimer timer = new PerformanceTimer("ha-requestReplicationEnable-timer");
        try {
            // This check is inside the try block. A NotPrimaryControllerException is therefore
            // rewrapped as a PelvemexThriftException carrying its message, instead of reaching the
            // caller as its own type.
            assertIsPrimary();

            // Without a valid replication license, pause replication in the requested direction.
            if (!LicenseManager.getInstance().checkHasValidLicenseForFeature(License.LicenseFeatureType.REPL)) {
                // true selects incoming replication and false selects outgoing. The false argument
                // is passed in both branches.
                if (incomingOutgoing) {
                    ReplManager.getInstance().pauseIncoming(false);
                } else {
                    ReplManager.getInstance().pauseOutgoing(false);
                }
                // The audit record names the direction as "incoming" or "outgoing" alongside the
                // fixed string "REMOTEODX".
                Log.log(Log.Message.REPLICATION_ENABLE_AUDIT, incomingOutgoing ? "incoming" : "outgoing", "REMOTEODX");
            }
        } catch (Throwable e) {
            throw new PelvemexThriftException(e.getMessage());
        } finally {
            timer.stop();
            if (timer.getLast() >= SOCKET_TIMEOUT_MS) {
                logger.debug(timer.toString());
                generateSupportAlert(timer.getName(), timer.getLast(), SOCKET_TIMEOUT_MS);
            }
            pTimer.done();
        }
    }

    @Override
    public String notifiyUpgrade(String eventMsgId) throws PelvemexThriftException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:notifiyUpgrade");

        pTimer.nextPhase("start");
        try {
            // Only these two event ids change the upgrading flag: the first sets it and the second
            // clears it. Any other id, including null, leaves it as it was, since equals is called
            // on the literal. The method always returns "".
            if ("LOG-UPGRADEHA-0004".equals(eventMsgId)) {
                HaManager.setUpgradingHa(true);
            } else if ("LOG-UPGRADEHA-0008".equals(eventMsgId)) {
                HaManager.setUpgradingHa(false);
            }
            return "";
        } finally {
            pTimer.done();
        }
    }

    @Override
    public String getGlobalVars() throws PelvemexThriftException, NotPrimaryControllerException, TException {
        PhaseTimer pTimer = new PhaseTimer(logger, "smHandler:getGlobalVars");
        pTimer.nextPhase("start");

        // Called outside the try block, so a non-primary caller receives
        // NotPrimaryControllerException itself.
        assertIsPrimary();
        PerformanceTimer timer = new PerformanceTimer("ha-globalVars-timer");
        try {
            timer.start();

            // Reads a fixed list of six keys from the configuration database. The resulting map is
            // serialized as a single JSON object.
            Map<String, String> globalVars = new GetGlobalVars(Lists.newArrayList(
                    "SPACE_ACCOUNTING_MODE",
                    "REPL_DS_CONFIG_UPDATE_TS_MS",
                    "user_msgs_last_read_ts",
                    "support_msgs_last_read_ts",
                    "alerts_last_read_timestamp",
                    "support_log_last_read_ts"), DatabaseOperation.DatabaseId.ConfigurationDatabase).execute();

            return new Gson().toJson(globalVars);
        } catch (Throwable e) {
            throw new PelvemexThriftException(e.getMessage());
        } finally {
            timer.stop();
            // Unlike the other sync methods, a slow run here only writes a debug line and raises
            // no support alert.
            if (timer.getLast() >= SOCKET_TIMEOUT_MS) {
                logger.debug(timer.toString());
            }
            pTimer.done();
        }
    }
}
