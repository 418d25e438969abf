/*
 * Keeps the controller's high-availability state in static fields and answers role queries
 * statically, while each subclass supplies the peer-facing operations for one role. initHAConfig
 * must run first to read whether HA is enabled; until then isHaEnabled reports false unless the
 * fake stub overrides it, so the node looks standalone and primary. becomePrimary and
 * becomeSecondary switch the role and start or stop that role's services, and get() returns the
 * singleton matching the current mode. All three subclasses share one static session cache guarded
 * by pelvemexSessionLock, so cached sessions survive a role change.
 */
package com.pelvemex.ha;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.api.rest.PelvemexSessionCache;
import com.pelvemex.api.rest.SessionValidator;
import com.pelvemex.collector.Collector;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.license.LicenseManager;
import com.pelvemex.management.FakeStub;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.MonitorLog;
import com.pelvemex.platform.Platform;
import com.pelvemex.sm.common.management.PelvemexSession;
import com.pelvemex.sm.common.util.FileUtil;
import com.pelvemex.sm.common.util.LRUCache;
import com.pelvemex.tps.TPS;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.SystemPropertiesUtil;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.rhev.OvfFileDeletionService;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Any H/A public methods are declared in this abstract class. For concrete
 * methods the behavior is determined by whether we are primary, secondary or 
 * in standalone. The determination of primary/secondary/standalone is based on 
 * the saved primary/secondary setting in this class.
 */

public abstract class HaManager implements PelvemexSessionCache, SessionValidator {

    private static final Logger logger = Logger.getLogger("ha");

    /**
     * After the sixth failed read, initHAConfig asks the platform to restart Tomcat; the delay is
     * in milliseconds and is slept after each failed attempt.
     */
    private static final int INIT_RETRY_COUNT = 6;
    private static final int INIT_RETRY_DELAY = 1000; // 1 second

    private static boolean haEnabled;

    /**
     * Role and sync flags are written only through synchronized setters but are read without
     * locking.
     */
    private static boolean _isPrimary = false;
    private static boolean _isSynced = false;

    private static String _peerHostname = null;
    private static String _controllerId = null;

    /**
     * Wall-clock time of the last completed becomePrimary; hasRecentlyTakenOver measures from it,
     * and 0 means this node has not taken over.
     */
    private static long takeOverMs = 0;

    /**
     * Flag file whose existence marks an HA upgrade in progress; its lastModified time is read
     * back as the upgrade start time, so the state survives a restart.
     */
    public static final String UPGRADE_HA_FLAG_FILE_NAME = "/var/run/tomcat/upgrading_ha";

    /**
     * The property is in seconds and is converted to milliseconds: the default 3 * 3600 = 10800 s
     * gives 10,800,000 ms.
     */
    protected static long upgradeHaTimemout = Constants.getAsLong("pelvemex.system.ha_upgrade_timeout.sec", 3 * 3600) * 1000;

    /**
     * Null means the flag file has not been read yet; isUpgradingHa loads it lazily on its first
     * call.
     */
    private static Boolean upgradingHa;
    private static long upgradingHaSetTime;

    private static synchronized void setIsPrimary(boolean isPrimary) {
        _isPrimary = isPrimary;
    }

    public static synchronized void setIsSynced(boolean isSynced) {
        _isSynced = isSynced;
    }

    public static boolean isSynced() {
        return _isSynced;
    }

    /**
     * Changes state only when the file exists; isUpgradingHa resets the fields to false and 0
     * beforehand, so a missing file means no upgrade.
     */
    private static void readUpgradingHaFlag() {
        File flagFile = new File(UPGRADE_HA_FLAG_FILE_NAME);
        if (flagFile.exists()) {
            upgradingHa = true;
            upgradingHaSetTime = flagFile.lastModified();
        }
    }

    /**
     * Deletes any old file, then touches a new one with upgradingHaSetTime, so the file's
     * lastModified is what readUpgradingHaFlag later takes as the start time. Failures are logged
     * at info and not rethrown, leaving the in-memory flag set.
     */
    private static void setUpgradingHaFlag() {
        File flagFile = new File(UPGRADE_HA_FLAG_FILE_NAME);
        if (flagFile.exists()) {
            try {
                flagFile.delete();
            } catch (Exception e) {
                logger.info("Failed to delete existing upgrading HA flag. Error:" + e.getMessage());
            }
        }
        try {
            FileUtil.touch(flagFile, upgradingHaSetTime);
        } catch (Exception e) {
            logger.info("Failed to set upgrading HA flag. Error:" + e.getMessage());
        }
    }

    private static void clearUpgradingHaFlag() {
        File flagFile = new File(UPGRADE_HA_FLAG_FILE_NAME);
        if (flagFile.exists()) {
            try {
                flagFile.delete();
            } catch (Exception e) {
                logger.info("Failed to clear upgrading HA flag. Error:" + e.getMessage());
            }
        }
    }

    /**
     * Always false on non-HA systems. The flag expires once older than upgradeHaTimemout: with the
     * default, a flag set 4 hours ago gives 14,400,000 ms > 10,800,000 ms, so it is cleared in
     * memory and on disk and the timeout is logged.
     */
    public static synchronized boolean isUpgradingHa() {
        if (!isHaEnabled()) {
            return false;
        }

        if (upgradingHa == null) {
            upgradingHa = false;
            upgradingHaSetTime = 0;
            readUpgradingHaFlag();
        }
        if (upgradingHa && (Calendar.getInstance().getTimeInMillis() - upgradingHaSetTime) > upgradeHaTimemout) {
            upgradingHa = false;
            upgradingHaSetTime = 0;
            Log.log(Log.Message.HA_UPGRADE_TIMEOUT);
            clearUpgradingHaFlag();
        }
        return upgradingHa;
    }

    /**
     * Ignored when HA is disabled. Setting true records the current time and writes the flag file;
     * false zeroes the time and deletes the file.
     */
    public static synchronized void setUpgradingHa(boolean upgradingHa) {
        if (!isHaEnabled()) {
            return;
        }

        logger.debug("Set upgrading HA flag: " + upgradingHa);
        HaManager.upgradingHa = upgradingHa;
        if (upgradingHa) {
            upgradingHaSetTime = Calendar.getInstance().getTimeInMillis();
            setUpgradingHaFlag();
        } else {
            upgradingHaSetTime = 0;
            clearUpgradingHaFlag();
        }
    }

    public static long getTakeOverMs() {
        return takeOverMs;
    }

    /**
     * Returns true only when synced and the platform cleared the config sync error; a failed clear
     * throws ExecFailedException instead of returning false.
     */
    public static boolean updateConfigSync() throws ExecFailedException {
        if (isSynced()) {
            clearConfigSyncError();
            logger.debug("updateConfigSync(): we are synced, and cleared ConfigSyncError successfully");
            return true;
        }

        logger.debug("updateConfigSync(): did not clear ConfigSyncError because we are not yet synced");
        return false;
    }

    /**
     * The platform lock is released in finally, so a throwing clear does not leave it held.
     */
    public static void clearConfigSyncError() throws ExecFailedException {
        Platform.acquireLock();
        try {
            Platform.get().clearConfigSyncError();
        } finally {
            Platform.releaseLock();
        }
    }

    /**
     * Breaks out on the first successful read. A failure sleeps one second before the next try,
     * the sixth failure requests a Tomcat restart under the platform lock, and if every attempt
     * fails haEnabled keeps its previous value.
     */
    public static void initHAConfig() {
        logger.info("initializing by reading HA mode");

        int count = 1;
        while (count <= INIT_RETRY_COUNT) {
            try {
                haEnabled = Platform.get().isHaEnabled();
                Log.log(Log.Message.HA_GET_HA_ENABLED_MODE, haEnabled);
                break;
            } catch (Throwable tx) {
                if (count == INIT_RETRY_COUNT) {
                    Log.log(Log.Message.HA_GET_HA_ENABLED_FAILED_RESTART_TOMCAT, Log.backtrace(tx));
                    Platform.acquireLock();
                    try {
                        Platform.get().restartTomcat();
                    } catch (ExecFailedException e) {
                        logger.error("Restart tomcat failed:" + Log.backtrace(e));
                    } finally {
                        Platform.releaseLock();
                    }
                } else {
                    Log.log(Log.Message.HA_GET_HA_ENABLED_FAILED, count, Log.backtrace(tx));
                }
            }

            // Reached only after a failed attempt, since success breaks out above; an interrupt is
            // swallowed and the loop goes on.
            try {
                Thread.sleep(INIT_RETRY_DELAY);
            } catch (InterruptedException e) {
            }
            count++;
        }
    }

    public static boolean isHaEnabled() {
        // When the fake stub flag is set, its result replaces the real mode.
        if (FakeStub.FAKE_HA_IS_ENABLED) {
            return FakeStub.FAKE_HA_IS_ENABLED_RESULT;
        }

        return haEnabled;
    }

    /**
     * Non-HA systems are always primary and never secondary, so getRole reports primary there.
     */
    public static boolean isPrimary() {
        return isHaEnabled() ? _isPrimary : true;
    }

    public static boolean isSecondary() {
        return isHaEnabled() ? !_isPrimary : false;
    }

    public static String getRole() {
        return isPrimary() ? "primary" : "secondary";
    }

    @VisibleForTesting
    public static SyncDataWithKVStore getSyncDataWithKVStoreInstance() {
        return SyncDataWithKVStore.getInstance();
    }

    /**
     * Runs only on a real transition: on non-HA the sentOnce flag lets just the first call
     * through, and on HA only a node not already primary proceeds, so repeated calls do not
     * restart services. Each startup step is wrapped so one failure is logged and the rest still
     * run.
     */
    public static synchronized void becomePrimary() {
        logger.trace("HaManager becomePrimary() called");
        boolean publishEvent = false;
        if (!isHaEnabled()) {
            if (!sentOnce) {
                logger.debug("publishing a primary event on non-HA system");
                publishEvent = true;
                sentOnce = true;
            }
        } else if (!isPrimary()) {
            logger.debug("publishing a primary event on HA system");
            publishEvent = true;
        }

        if (!publishEvent) {
            return;
        }

        try {
            SystemPropertiesUtil.getInstance().loadAndSetCustomProperties();
        } catch (Exception e) {
            Log.log(Log.Message.UTIL_SERVICE_STARTUP_FAILED, "SystemPropertiesUtil", Log.backtrace(e));
        }

        try {
            UuidAssociation.getInstance().onServerStart();
        } catch (Exception e) {
            Log.log(Log.Message.UTIL_SERVICE_STARTUP_FAILED, "UuidAssociationService", Log.backtrace(e));
        }

        try {
            LicenseManager.getInstance().updateLicenseMap();
        } catch (Exception e) {
            Log.log(Log.Message.LICENSE_EVAL_INITIALIZATION_ALERT, "LicenseManagerService", Log.backtrace(e));
        }

        try {
           PersistenceService.getInstance().initCache();
        } catch (Exception e) {
            Log.log(Log.Message.UTIL_SERVICE_STARTUP_FAILED, "PersistenceService.getInstance().initCache()",
                    Log.backtrace(e));
        }

        // Set HaManager state to primary
        setIsPrimary(true);
        setIsSynced(true);

        // Publish the event indicating that the local controller is primary
        Event event = new Event(EventType.HA_BECOME_PRIMARY, null, EventPriority.HIGH);
        // The event is published after the primary and synced flags are set, and before the
        // monitor, sync, collector, hypervisor, TPS and OVF services below are started.
        EventService.getInstance().publish(event);

        try {
            // MonitorLog is started here only when the alert service property is false; it
            // defaults to true.
            if (!alertSvcEnabled) {
                MonitorLog.getInstance().start();
            }
        } catch (Exception e) {
            Log.log(Log.Message.UTIL_SERVICE_STARTUP_FAILED, "MonitorLogService", Log.backtrace(e));
        }

        try {
            getSyncDataWithKVStoreInstance().start();
        } catch (Exception e) {
            Log.log(Log.Message.UTIL_SERVICE_STARTUP_FAILED, "getSyncDataWithKVStoreInstance().start()",
                    Log.backtrace(e));
        }

        try {
            Collector.getCollector().start();
        } catch (Exception e) {
            Log.log(Log.Message.UTIL_SERVICE_STARTUP_FAILED, "CollectorService", Log.backtrace(e));
        }

        try {
            HypervisorMultiplexor.getInstance().becomePrimary();
        } catch (Exception e) {
            Log.log(Log.Message.UTIL_SERVICE_STARTUP_FAILED,
                    "HypervisorMultiplexor.getInstance().becomePrimary()", Log.backtrace(e));
        }

        try {
            TPS.getInstance().start();
        } catch (Exception e) {
            Log.log(Log.Message.UTIL_SERVICE_STARTUP_FAILED, "TpsService", Log.backtrace(e));
        }

        try {
            OvfFileDeletionService.getInstance().onServerStart();
        } catch (Exception e) {
            Log.log(Log.Message.UTIL_SERVICE_STARTUP_FAILED, "OvfFileDeletionService", Log.backtrace(e));
        }

        // Stamped last, so the five-second window of hasRecentlyTakenOver starts once every
        // startup step has been attempted.
        takeOverMs = System.currentTimeMillis();
    }

    /**
     * Does nothing on non-HA or when already secondary. Unlike becomePrimary, the steps are not
     * wrapped, so an exception stops the sequence with the node still marked primary; the primary
     * flag is cleared only after services stop, and the collector is prepared again last.
     */
    public static synchronized void becomeSecondary() {
        logger.debug("HaManager becomeSecondary() called");

        if (!isHaEnabled()) {
            return;
        }

        if (isSecondary()) {
            return;
        }

        SyncDataWithKVStore.getInstance().stop();
        setIsSynced(false);

        // stop the collector service
        Collector.getCollector().stop();

        HypervisorMultiplexor.getInstance().becomeSecondary();

        TPS.getInstance().destroy();

        if (!alertSvcEnabled) {
            MonitorLog.getInstance().destroy();
        }
        setIsPrimary(false);

        Collector.getCollector().prepare();
    }

    /**
     * Chooses the singleton for the current mode on each call, so a held result does not follow a
     * later role change.
     */
    public static HaManager get() {
        if (!isHaEnabled()) {
            return HaManagerForStandalone.getInstance();
        }
        if (isPrimary()) {
            return HaManagerForPrimary.getInstance();
        } else {
            return HaManagerForSecondary.getInstance();
        }
    }

    /**
     * Returns the field when set; otherwise reads the ha.peer.hostname constant and falls back to
     * localhost if that lookup throws.
     */
    public static String getPeerHostname() {
        if (_peerHostname != null) {
            return _peerHostname;
        }

        String hostname = null;
        try {
            hostname = Constants.get("ha.peer.hostname");
        } catch (Exception e) {
            logger.debug("getPeerHostname: defaulting to localhost: " + e.getMessage());
            hostname = "localhost";
        }
        return hostname;
    }


    /**
     * Caches the platform's answer only on success; a failure logs and returns UnknownController,
     * and the next call asks the platform again.
     */
    public static String getControllerId() {
        if (_controllerId != null) {
            return _controllerId;
        }

        try {
            String cid = Platform.get().getControllerId();
            _controllerId = cid;
            return cid;
        } catch (ExecFailedException e) {
            Log.log(Log.Message.HA_GET_CONTROLLER_ID_FAILED, e.getMessage());
            return "UnknownController";
        }
    }

    //////////////////////////    Session Management  //////////////////////////
    public void storePelvemexSession(String json) {
        // Deserializes and defers to the object overload, so a subclass override of that overload,
        // such as the primary's peer push, applies here too.
        PelvemexSession session = PelvemexSession.fromJson(json);
        storePelvemexSession(session);
    }

    /**
     * Guards every read and write of the session map, which is keyed by session id with capacity
     * 50000; the primary subclass checks it for evicted keys.
     */
    static Object pelvemexSessionLock = new Object();
    static LRUCache<String, PelvemexSession> pelvemexSessionMap = new LRUCache<String, PelvemexSession>( 50000 );
    /**
     * Lets a non-HA system run the becomePrimary startup only once.
     */
    private static boolean sentOnce;
    /**
     * When true, the default, becomePrimary and becomeSecondary neither start nor destroy
     * MonitorLog.
     */
    private static final Boolean alertSvcEnabled = Constants.getAsBoolean("pelvemex.alert.service.enabled", true);

    @Override
    public boolean isSessionValid(HttpSession incomingSession) {
        // Valid only when the container session id is non-empty and is a key in the cache; a null
        // or empty id returns false without taking the lock.
        boolean result = false;
        String incomingSessionAuthVal = incomingSession.getId();
        if (incomingSessionAuthVal != null && !incomingSessionAuthVal.isEmpty()) {
            synchronized (pelvemexSessionLock) {
                if (pelvemexSessionMap.containsKey(incomingSessionAuthVal)) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public PelvemexSession getPelvemexSession(String sessionId) {
        synchronized (pelvemexSessionLock) {
            return pelvemexSessionMap.get(sessionId);
        }
    }

    @Override
    public boolean hasRecentlyTakenOver() {
        // True within 5000 ms of the last takeover; while takeOverMs is still 0 this is false.
        return (System.currentTimeMillis() - takeOverMs) < 5000;
    }

    @Override
    public void storePelvemexSession(PelvemexSession session) {
        // Null sessions are ignored. This base version only caches locally under getId; the
        // primary override also notifies the peer.
        if (session == null) {
            return;
        }

        if (isSecondary()) {
            logger.debug("Saving session with username = " + session.getUsername() + ", lastAccessedTime = "
                                 + session.getLastAccessedTime());
        }

        // Note: this method is called on even when the entry is updated, not just when it is
        // added to the map. So don't post events here as it will end up in multiple posts.
        synchronized (pelvemexSessionLock) {
            pelvemexSessionMap.put(session.getId(), session);
        }
    }

    @Override
    public PelvemexSession getMostRecentPelvemexSession() {
        // Linear scan under the lock; the strict comparison keeps the first session seen on a tie,
        // and an empty cache returns null.
        PelvemexSession latestPelvemexSession = null;

        synchronized (pelvemexSessionLock) {
            for (PelvemexSession pelvemexSession : pelvemexSessionMap.values()) {
                if (latestPelvemexSession == null ||
                        (latestPelvemexSession.getLastAccessedTime() < pelvemexSession.getLastAccessedTime())) {
                    latestPelvemexSession = pelvemexSession;
                }
            }
        }
        return latestPelvemexSession;
    }

    @Override
    public void removePelvemexSession(String sessionId) {
        synchronized (pelvemexSessionLock) {
            pelvemexSessionMap.remove(sessionId);
        }
    }

    @Override
    public String getUser(String sessionId) {
        // Null when no session is cached under this id; getRole(sessionId) follows the same
        // pattern.
        String userName = null;
        PelvemexSession ts = getPelvemexSession(sessionId);
        if (ts != null) {
            userName = ts.getUsername();
        }
        return userName;
    }

    @Override
    public String getRole(String sessionId) {
        String role = null;
        PelvemexSession ts = getPelvemexSession(sessionId);
        if (ts != null) {
            role = ts.getRole();
        }
        return role;
    }

    @Override
    public long getCreationTimes(String sessionId) {
        // Returns 0 when no session is cached under this id.
        long creationTime = 0;
        PelvemexSession ts = getPelvemexSession(sessionId);
        if (ts != null) {
            creationTime = ts.getCreationTime();
        }
        return creationTime;
    }

    public abstract void pushConfigurationChange(String jsonConfiguration) throws PelvemexThriftException, TException;

    public abstract void pushNotificationChange(String jsonNotification) throws PelvemexThriftException, TException;

    public abstract void stopSnmpAgent() throws PelvemexThriftException, TException;

    public abstract void pushPinningStatus(String json) throws PelvemexThriftException, TException;

    /**
     * Base behaviour for the secondary and standalone roles; the primary overrides it to send the
     * session to the peer.
     */
    public void pushCurrentSession(PelvemexSession session) {
        // No-op
    }

    @Override
    public List<PelvemexSession> getPelvemexSessions() {

        // Returns a new list filled under the lock, so callers can iterate it without holding
        // pelvemexSessionLock.
        List<PelvemexSession> sessions = new ArrayList<>();

        synchronized (pelvemexSessionLock) {
            sessions.addAll(pelvemexSessionMap.values());
        }

        return sessions;
    }

    /**
     * Matches on getPelvemexSessionId, not the map key getId, and returns the first match.
     * StringUtils.equals treats two nulls as equal.
     */
    @Override
    public PelvemexSession getSessionByExternalId(String externalSessionId) {
        List<PelvemexSession> sessions = getPelvemexSessions();
        if (sessions != null) {
            for (PelvemexSession tSession : sessions) {
                if (StringUtils.equals(tSession.getPelvemexSessionId(), externalSessionId)) {
                    return tSession;
                }
            }
        }
        return null;
    }

    public abstract void restartTomcat() throws PelvemexThriftException, TException;

    public abstract void onDatastoreIpAddressChange();

}
