package com.pelvemex.svg.manager;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.crashpoints.CrashpointManager;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.ipc.generated.QuotaErrorCode;
import com.pelvemex.ipc.generated.QuotaSpaceAccountingMode;
import com.pelvemex.ipc.generated.QuotaType;
import com.pelvemex.ipc.generated.SetQuotaResult;
import com.pelvemex.ipc.generated.SyncReplCreateOtherInfo;
import com.pelvemex.ipc.generated.SyncReplGetStateInfo;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.ipc.generated.UnsetQuotaResult;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.quota.QuotaErrorInfoHelper;
import com.pelvemex.shared.IpConfig;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupCapabilityAlreadyExistsException;
import com.pelvemex.svg.model.ServiceGroupCapabilityNotFoundException;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.ServiceGroupNotFoundException;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.svg.model.capability.quota.QuotaConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfigState;
import com.pelvemex.svg.persist.ServiceGroupPersistence;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.PelvemexException;
import com.pelvemex.util.Util;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.vcenter.UuidAssociation;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.thrift.TException;

public class ServiceGroupManagerImpl implements ServiceGroupManager, ManagementService, EventSubscriber {
    protected static PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("svg");
    protected static ServiceGroupPersistence persistence;
    protected static final Object stateLock = new Object();

    /**
     * Fair mode makes waiting threads get the lock in arrival order. Quota operations take only
     * the read lock, so they run alongside each other and are excluded only while a writer holds
     * the write lock.
     */
    private static ReentrantReadWriteLock globalLock = new ReentrantReadWriteLock(true);

    // Latest SyncRepl states by submount
    protected Map<String, SyncReplConfigState> latestSvgStatesBySubmounts = new HashMap<>();

    /**
     * This task makes up to retryNumber attempts (default 4). Before each attempt it waits without
     * limit, in 10-second steps, until the FS accepts files. A failed attempt is followed by a
     * retryInterval sleep (default 30 s), even after the last one, so with the defaults up to 4 ×
     * 30 = 120 s is spent in retry sleeps. An interrupted sleep is only logged, and the loop
     * carries on.
     */
    class ServiceGroupCrashRecoveryTask implements Runnable {

        @Override
        public void run() {
            boolean isCompleted = false;
            int retryNumber = Constants.getAsInt("pelvemex.syncrepl.recovery.retry.number", 4);
            int retryInterval = Constants.getAsInt("pelvemex.syncrepl.recovery.retry.interval.in.seconds", 30);

            for (int i = 0; i < retryNumber; i++) {

                logger.info(" run: retry# = " + i + "/" + retryNumber + ", retryInterval = " + retryInterval);

                // Wait for FS thrift to come up
                while (!Util.isRealstoreAcceptingFiles()) {
                    try {
                        logger.info("FS thrift isn't ready, sleep for 10 seconds...");
                        Thread.sleep(10 * 1000L);
                    } catch (Throwable e) {
                        logger.error("ServiceGroupCrashRecoveryTask was waiting for FS Thrift to come up but the sleep was interrupted in Retry #"
                                + i + ": " + Log.backtrace(e));
                    }
                }

                try {
                    getInstance().runCrashRecovery();
                    isCompleted = true;
                } catch (Throwable e) {
                    logger.error("ServiceGroupCrashRecoveryTask failed in Retry #" + i + ": " + Log.backtrace(e));
                }

                if (isCompleted) {
                    break;
                }

                try {
                    Thread.sleep(retryInterval * 1000L);
                } catch (Throwable e) {
                    logger.error("ServiceGroupCrashRecoveryTask sleep interrupted in Retry #" + i + ": "
                            + Log.backtrace(e));
                }
            }

            if (isCompleted) {
                logger.info("SyncRepl service group recovery thread is completed.");
            } else {
                logger.info("SyncRepl service group recovery thread failed.");
            }
        }
    }

    /**
     * Holds an auth key and a port as set at construction. There are no setters.
     */
    public static class AuthkeyPortCombo {
        private String authkey;
        private String port;

        public AuthkeyPortCombo(String authkey, String port) {
            this.authkey = authkey;
            this.port = port;
        }

        public String getAuthkey() {
            return authkey;
        }

        public String getPort() {
            return port;
        }
    }

    /**
     * This returns true only when the id is valid, a group with that replication id exists, and
     * its state says it is not primary. In every other case it returns false.
     */
    public boolean isSyncReplSecondary(long syncReplId) {
        if (isSyncReplIdValid(syncReplId)) {
            Map<Long, ServiceGroup> svgs = getReplIdToServiceGroupMap(getSyncReplServiceGroups());
            if (svgs != null) {
                ServiceGroup gsvg = svgs.get(syncReplId);
                if (gsvg != null) {
                    SyncReplConfigState s = getSyncReplConfigState(gsvg.getId());
                    if (s != null) {
                        return !s.getIsPrimary();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Holds a timestamp and a remaining byte count as set at construction. There are no setters.
     */
    public static class RemainingBytesTimeCombo {
        private long timestamp;
        private long remainingBytes;

        public RemainingBytesTimeCombo(long timestamp, long remainingBytes) {
            this.timestamp = timestamp;
            this.remainingBytes = remainingBytes;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public long getRemainingBytes() {
            return remainingBytes;
        }
    }

    /**
     * Groups are ordered by the text of their SyncRepl submount. The asserts are checked only when
     * assertions are enabled.
     */
    public static class SyncReplServiceGroupComparator implements Comparator<GenericServiceGroup> {
        @Override
        public int compare(GenericServiceGroup o1, GenericServiceGroup o2) {
            assert o1.isSupported(ServiceGroupCapabilityType.SYNC_REPL);
            assert o2.isSupported(ServiceGroupCapabilityType.SYNC_REPL);
            return o1.getSyncReplSubmount().compareTo(o2.getSyncReplSubmount());
        }
    }

    /**
     * Check fields in syncReplGetStateInfo requested from FS.
     */
    private void assertSyncReplGetStateInfo(SyncReplGetStateInfo fsSyncReplGetStateInfo) {
        assert (fsSyncReplGetStateInfo != null) : "No SyncReplGetStateInfo is returned by FS";
        assert (StringUtils.isNotBlank(fsSyncReplGetStateInfo.getDatastoreDir())) : "No SyncRepl submount is returned by FS";

        SyncReplCreateOtherInfo otherCreateInfo = fsSyncReplGetStateInfo.getOtherCreateInfo();
        assert (otherCreateInfo != null) : "SyncReplCreateOtherInfo from FS is null!";

        assert (StringUtils.isNotBlank(otherCreateInfo.getServiceGroupName())) : "No service group name is returned by FS";
        assert (StringUtils.isNotBlank(otherCreateInfo.getServiceGroupCreatorType())) : "No service group creator type is returned by FS";
        assert (StringUtils.isNotBlank(otherCreateInfo.getClusterIpAddressForCreate())) : "No cluster IP returned by FS";
    }

    /*
     * Should skip recovery if any required fields are missing
     */
    private boolean shouldSkipRecovery(GenericServiceGroup fsSvg) {

        if (fsSvg == null) {
            logger.debug("Service group instance is null");
            return true;
        }

        if (StringUtils.isBlank(fsSvg.getSyncReplSubmount())) {
            logger.debug("No SyncRepl submount is specified");
            return true;
        }

        if (StringUtils.isBlank(fsSvg.getName())) {
            logger.debug("No service group name is specified");
            return true;
        }

        if (fsSvg.getCreatorType() == null) {
            logger.debug("No service group creator type is specified");
            return true;
        }

        SyncReplConfig syncReplConfig = fsSvg.getSyncReplConfig();
        if (syncReplConfig == null) {
            logger.debug("No SyncReplConfig is specified");
            return true;
        }

        IpConfig clusterIpConfig = syncReplConfig.getClusterIpConfig();
        if (clusterIpConfig == null) {
            logger.debug("No ClusterIpConfig is specified");
            return true;
        }

        if (StringUtils.isBlank(clusterIpConfig.getIpAddress())) {
            logger.debug("No cluster IP is specified");
            return true;
        }

        return false;
    }

    @Override
    public void createQuotaConfig(String svgId, QuotaConfig quotaConfig) throws ServiceGroupNotFoundException,
            ServiceGroupCapabilityAlreadyExistsException, PelvemexException, InterruptedException, TException,
            PelvemexThriftException {
        Semaphore semaphore = getServiceGroupSemaphore(svgId);
        // The global read lock is taken before the per-group semaphore. Work on one service group
        // is serialized by its semaphore, while different groups proceed in parallel.
        try {
            globalLock.readLock().lock();
            semaphore.acquire();
            createQuotaConfigWithoutLocking(svgId, quotaConfig);
        } catch (PelvemexException | InterruptedException e) {
            logger.debug(Log.backtrace(e));
            logger.error("Creating quota config failed, please retry. " + ExceptionUtils.getMessage(e));
            throw e;
        } finally {
            semaphore.release();
            globalLock.readLock().unlock();
        }
    }

    private void createQuotaConfigWithoutLocking(String svgId, QuotaConfig quotaConfig)
            throws ServiceGroupNotFoundException, ServiceGroupCapabilityAlreadyExistsException, PelvemexException,
            TException, PelvemexThriftException {

        ServiceGroup svg = getServiceGroup(svgId);
        if (svg == null) {
            throw new ServiceGroupNotFoundException();
        }

        GenericServiceGroup gsg = (GenericServiceGroup) svg;
        if (gsg.getQuotaConfig() != null) {
            throw new ServiceGroupCapabilityAlreadyExistsException();
        }

        // The config is persisted before the FS call, so a crash between the two leaves a stored
        // quota that recovery can see. The crashpoints around setQuota let tests stop at exactly
        // those two moments.
        gsg.setQuotaConfig(quotaConfig);
        persistence.updateGenericServiceGroup(gsg);

        try {
            CrashpointManagerImpl.getInstance()
                    .debugPoint("com.pelvemex.broker.impl.v310.ServiceGroupManagerImpl.createquota.beforefs");
            SetQuotaResult result = getQuotaService().setQuota(gsg.getSubmount(),
                    adaptToFsType(quotaConfig.getQuotaType()),
                    adaptToFsType(quotaConfig.getQuotaSpaceAccountingMode()),
                    (long) (quotaConfig.getLimitGiB() * Util.GIGA_BYTE));
            CrashpointManagerImpl.getInstance()
                    .debugPoint("com.pelvemex.broker.impl.v310.ServiceGroupManagerImpl.createquota.afterfs");
            if (result.errorCode != QuotaErrorCode.QuotaErrNoError) {
                String errorSuffix = "";
                if (result.errorCode == QuotaErrorCode.QuotaErrLimitTooSmall) {
                    // For this error the FS reports the current directory size in result.limit. It
                    // is shown in whole GiB so the caller knows the smallest limit that would fit.
                    errorSuffix = "The current directory size is " + (long) (result.limit / Util.GIGA_BYTE) + " GiB.";
                }
                throw new ServiceGroupException(QuotaErrorInfoHelper.getInstance().getErrorDescription(result.errorCode)
                        + ". " + errorSuffix);
            }

            // The FS may adjust the limit it actually applied. result.limit is in bytes and is cut
            // down to whole GiB here, so a value between 10 and 11 GiB is stored as 10. Any
            // difference is written back so the stored config matches what the FS enforces.
            long appliedLimit = (long) (result.limit / Util.GIGA_BYTE);
            if (appliedLimit != quotaConfig.getLimitGiB()) {
                quotaConfig.setLimitGiB(appliedLimit);
                persistence.updateGenericServiceGroup(gsg);
            }
        } catch (Exception e) {
            gsg.removeQuotaConfig();
            persistence.updateGenericServiceGroup(gsg);
            throw e;
        }
    }

    /**
     * Only HARD maps to an FS type. Any other value, including null, throws, and the caller's
     * catch then rolls back the stored config.
     */
    private static QuotaType adaptToFsType(com.pelvemex.quota.model.QuotaType modelQuotaType)
            throws ServiceGroupException {
        if (com.pelvemex.quota.model.QuotaType.HARD == modelQuotaType) {
            return QuotaType.QUOTA_TYPE_HARD;
        }
        logger.debug("Unsupported quota type: " + modelQuotaType);
        throw new ServiceGroupException("Unsupported quota type: " + modelQuotaType);
    }

    private static QuotaSpaceAccountingMode adaptToFsType(
            com.pelvemex.quota.model.QuotaSpaceAccountingMode modelQuotaSpaceAccountingMode) throws ServiceGroupException {
        // Only LOGICAL is mapped. Anything else, null included, throws.
        if (com.pelvemex.quota.model.QuotaSpaceAccountingMode.LOGICAL == modelQuotaSpaceAccountingMode) {
            return QuotaSpaceAccountingMode.QUOTA_SAM_LOGICAL;
        }
        logger.debug("Unsupported quota accounting mode: " + modelQuotaSpaceAccountingMode);
        throw new ServiceGroupException("Unsupported quota accounting mode: " + modelQuotaSpaceAccountingMode);
    }

    @Override
    public void updateQuotaConfig(String svgId, QuotaConfig quotaConfig) throws ServiceGroupNotFoundException,
            ServiceGroupCapabilityNotFoundException, PelvemexException, InterruptedException, TException,
            PelvemexThriftException {
        Semaphore semaphore = getServiceGroupSemaphore(svgId);
        try {
            globalLock.readLock().lock();
            semaphore.acquire();
            updateQuotaConfigWithoutLocking(svgId, quotaConfig, false);
        } catch (PelvemexException | InterruptedException e) {
            logger.debug(Log.backtrace(e));
            logger.error("Updating quota config failed, please retry. " + ExceptionUtils.getMessage(e));
            throw e;
        } finally {
            semaphore.release();
            globalLock.readLock().unlock();
        }
    }

    /**
     * Unit test only force option is used to force quota set to FS
     */
    @VisibleForTesting
    protected void updateQuotaConfig(String svgId, QuotaConfig quotaConfig, boolean force)
            throws ServiceGroupNotFoundException, ServiceGroupCapabilityNotFoundException, PelvemexException,
            InterruptedException, TException, PelvemexThriftException {
        Semaphore semaphore = getServiceGroupSemaphore(svgId);
        try {
            globalLock.readLock().lock();
            semaphore.acquire();
            updateQuotaConfigWithoutLocking(svgId, quotaConfig, force);
        } catch (PelvemexException | InterruptedException e) {
            logger.debug(Log.backtrace(e));
            logger.error("Updating quota config failed, please retry. " + ExceptionUtils.getMessage(e));
            throw e;
        } finally {
            semaphore.release();
            globalLock.readLock().unlock();
        }
    }

    private void updateQuotaConfigWithoutLocking(String svgId, QuotaConfig quotaConfig, boolean force)
            throws ServiceGroupNotFoundException, ServiceGroupCapabilityNotFoundException, PelvemexException, TException,
            PelvemexThriftException {

        ServiceGroup svg = getServiceGroup(svgId);
        if (svg == null) {
            throw new ServiceGroupNotFoundException();
        }
        GenericServiceGroup gsg = (GenericServiceGroup) svg;

        QuotaConfig oldQuotaConfig = gsg.getQuotaConfig();
        if (gsg.getQuotaConfig() == null) {
            throw new ServiceGroupCapabilityNotFoundException();
        }

        // Without force, an unchanged config returns here before anything is persisted or sent to
        // the FS.
        if (!force && !isQuotaConfigChanged(oldQuotaConfig, quotaConfig)) {
            // Not changed: nothing to update
            logger.debug("No need to update quota config with the same values.");
            return;
        }

        // keep the existing quota error on update
        quotaConfig.setQuotaError(oldQuotaConfig.getQuotaError());

        gsg.setQuotaConfig(quotaConfig);

        // Persist the new quota config before applying it in FS
        persistence.updateGenericServiceGroup(gsg);
        try {
            CrashpointManagerImpl.getInstance()
                    .debugPoint("com.pelvemex.broker.impl.v310.ServiceGroupManagerImpl.updatequota.beforefs");
            SetQuotaResult result = getQuotaService().setQuota(gsg.getSubmount(),
                    adaptToFsType(quotaConfig.getQuotaType()),
                    adaptToFsType(quotaConfig.getQuotaSpaceAccountingMode()),
                    (long) (quotaConfig.getLimitGiB() * Util.GIGA_BYTE));
            CrashpointManagerImpl.getInstance()
                    .debugPoint("com.pelvemex.broker.impl.v310.ServiceGroupManagerImpl.updatequota.afterfs");
            if (result.errorCode != QuotaErrorCode.QuotaErrNoError) {
                String errorSuffix = "";
                if (result.errorCode == QuotaErrorCode.QuotaErrLimitTooSmall) {
                    errorSuffix = "The current directory size is " + (long) (result.limit / Util.GIGA_BYTE) + " GiB.";
                }
                throw new ServiceGroupException(QuotaErrorInfoHelper.getInstance().getErrorDescription(result.errorCode)
                        + ". " + errorSuffix);
            }

            // If quota limit adjusted by FS, persist new quota limit
            long appliedLimit = (long) (result.limit / Util.GIGA_BYTE);
            if (appliedLimit != quotaConfig.getLimitGiB()) {
                quotaConfig.setLimitGiB(appliedLimit);
                persistence.updateGenericServiceGroup(gsg);
            }
        } catch (Exception e) {
            // On any failure, the previous config object, including its quota error, is restored
            // and persisted. The stored state then matches what the FS had before this call.
            gsg.setQuotaConfig(oldQuotaConfig);
            persistence.updateGenericServiceGroup(gsg);
            throw e;
        }
    }

    @Override
    public QuotaConfig deleteQuotaConfig(String svgId) throws ServiceGroupNotFoundException,
            ServiceGroupCapabilityNotFoundException, PelvemexException, InterruptedException, TException,
            PelvemexThriftException {
        Semaphore semaphore = getServiceGroupSemaphore(svgId);
        try {
            globalLock.readLock().lock();
            semaphore.acquire();
            return deleteQuotaConfigWithoutLocking(svgId);
        } catch (PelvemexException | InterruptedException e) {
            logger.debug(Log.backtrace(e));
            logger.error("Deleting quota config failed, please retry. " + ExceptionUtils.getMessage(e));
            throw e;
        } finally {
            semaphore.release();
            globalLock.readLock().unlock();
        }
    }

    private QuotaConfig deleteQuotaConfigWithoutLocking(String svgId) throws ServiceGroupNotFoundException,
            ServiceGroupCapabilityNotFoundException, PelvemexException, TException, PelvemexThriftException {

        ServiceGroup svg = getServiceGroup(svgId);
        if (svg == null) {
            throw new ServiceGroupNotFoundException();
        }
        GenericServiceGroup gsg = (GenericServiceGroup) svg;

        QuotaConfig existingQuotaConfig = gsg.getQuotaConfig();
        // The config read above is kept so it can be returned to the caller and restored if the FS
        // call fails.
        if (gsg.getQuotaConfig() == null) {
            throw new ServiceGroupCapabilityNotFoundException();
        }
        // remove and persist the quota config before unsetting it in FS.
        gsg.removeQuotaConfig();
        persistence.updateGenericServiceGroup(gsg);
        try {
            CrashpointManagerImpl.getInstance()
                    .debugPoint("com.pelvemex.broker.impl.v310.ServiceGroupManagerImpl.deletequota.beforefs");
            UnsetQuotaResult result = getQuotaService().unsetQuota(gsg.getSubmount());
            CrashpointManagerImpl.getInstance()
                    .debugPoint("com.pelvemex.broker.impl.v310.ServiceGroupManagerImpl.deletequota.afterfs");
            // A missing directory or a missing quota means nothing is left to unset, so these
            // count as success, the same as no error.
            if (result.errorCode != QuotaErrorCode.QuotaErrNoError
                    && result.errorCode != QuotaErrorCode.QuotaErrDirNotFound
                    && result.errorCode != QuotaErrorCode.QuotaErrNotFound) {
                throw new ServiceGroupException(QuotaErrorInfoHelper.getInstance().getErrorDescription(result.errorCode));
            }
            return existingQuotaConfig;
        } catch (Exception e) {
            gsg.setQuotaConfig(existingQuotaConfig);
            persistence.updateGenericServiceGroup(gsg);
            throw e;
        }
    }

    public boolean isSyncReplSubmount(String submount) {

        // Note that file system submount path is prefixed with "/pelvemex"
        // while the broker internally is not
        synchronized (stateLock) {
            // The cached states are keyed by the relative path without the "/pelvemex" prefix, so
            // the path is converted before the lookup. Access to the map is guarded by stateLock.
            if (latestSvgStatesBySubmounts.containsKey(ServiceGroupHelper.getRelativePath(submount))) {
                return true;
            }
        }

        // This is the fallback when no state is cached. A group submount such as "abc/" has its
        // trailing slash removed and is compared as "/pelvemex/abc" against the given path.
        Collection<GenericServiceGroup> serviceGroups = getSyncReplServiceGroups();
        Iterator<GenericServiceGroup> i = serviceGroups.iterator();
        while (i.hasNext()) {
            GenericServiceGroup currentServiceGroup = i.next();
            String relativePath = VirtualMachineUtil
                    .removeTrailingSlash(currentServiceGroup.getSyncReplSubmount());
            if (("/pelvemex/" + relativePath).equals(submount)) {

                return true;
            }
        }

        return false;
    }

    @VisibleForTesting
    protected UuidAssociation getUuidAssociation() {
        return UuidAssociation.getInstance();
    }

    protected CrashpointManager getCrashPoint() {
        return CrashpointManagerImpl.getInstance();
    }

    /**
     * When hourly is true, logging is throttled per group id. The error-state alert check runs for
     * every entry either way.
     */
    public void logSyncReplStates(Map<String, SyncReplConfigState> states, boolean hourly) {
        for (Map.Entry<String, SyncReplConfigState> stateEntry : states.entrySet()) {
            String svgId = stateEntry.getKey();
            SyncReplConfigState state = stateEntry.getValue();

            if (hourly){
                LogThrottler.logHourly(svgId, Log.Message.SYNC_REPL_SVG_STATES, svgId, state);
            } else {
                logger.debug("Retrieved SG states: ID = " + svgId + "; State = "  + state);
            }
            logSyncReplErrorStateAlert(svgId, state);
        }
    }
}
