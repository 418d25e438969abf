package com.pelvemex.svg.manager;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.ipc.generated.SyncReplErrorCode;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.JobTarget;
import com.pelvemex.rposnapshot.RPOSnapshotManagerImpl;
import com.pelvemex.rposnapshot.model.RPOSnapshotException;
import com.pelvemex.rposnapshot.model.RPOSnapshotManager;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.sm.common.util.LRUCache;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.ServiceGroupMember;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfigState;
import com.pelvemex.svg.persist.ReplGroupStats;
import com.pelvemex.svg.persist.ServiceGroupPersistence;
import com.pelvemex.svg.persist.SyncReplPersistanceService;
import com.pelvemex.syncrepl.model.SyncReplError;
import com.pelvemex.syncrepl.model.SyncReplVmStoreInfo;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.PelvemexException;
import com.pelvemex.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.thrift.TException;

/**
 * Service group manager. Delete and failover operations for one id run one at a time through a
 * per-id semaphore, taken while holding the global read lock. The state maps below are plain
 * HashMaps and are changed here only under stateLock.
 */
public class ServiceGroupManagerImpl
    implements ServiceGroupManager, ManagementService, EventSubscriber
{
    protected static PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("svg");

    protected static ServiceGroupPersistence persistence;

    /**
     * Lock guarding the service group state maps.
     */
    protected static final Object stateLock = new Object();

    /**
     * Fair mode, so waiting threads acquire in roughly arrival order. The operations here take
     * only the read lock, so they exclude write-lock holders but not each other; exclusion per id
     * comes from the semaphores.
     */
    private static ReentrantReadWriteLock globalLock = new ReentrantReadWriteLock(true);

    /**
     * Tracks locks on ids to ensure that only one operation is allowed at a time.
     */
    protected ConcurrentHashMap<String, Semaphore> serviceGroupSemaphoreMap = new ConcurrentHashMap<>();

    /**
     * Keeps a cache of the state for each service group.
     */
    protected Map<String, LRUCache<Long, SyncReplConfigState>> svgStates = new HashMap<>();

    /**
     * The latest state for each service group
     */
    protected Map<String, SyncReplConfigState> latestSvgStates = new HashMap<>();

    /**
     * The latest state for each sync repl submount
     */
    protected Map<String, SyncReplConfigState> latestSvgStatesBySubmounts = new HashMap<>();

    /**
     * Removes the sync repl configuration, its submount files and the cluster IP, then the
     * persisted record and the cached state. Returns null when the group isn't found or isn't a
     * GenericServiceGroup. A cluster IP failure is raised as a ServiceGroupException only after
     * the record is already deleted.
     */
    protected ServiceGroup deleteSyncReplServiceGroup(String id, boolean softDelete, boolean reuseClusterIp, boolean isForced)
        throws PelvemexException, InterruptedException
    {
        Semaphore semaphore = getServiceGroupSemaphore(id);
        boolean isClusterIpRemovalFailed = false;
        String clusterIpErrorMessage = null;
        SyncReplErrorCode errorCode = null;
        try {
            globalLock.readLock().lock();
            semaphore.acquire();
            // A soft delete only looks at active records; a hard delete also finds records that
            // were already soft-deleted.
            ServiceGroup domainServiceGroup = getServiceGroup(id, softDelete ? IncludeRecordType.ACTIVE_ONLY : IncludeRecordType.BOTH);
            if (domainServiceGroup == null) {
                return null;
            }
            SyncReplConfig syncReplConfig = domainServiceGroup.getSyncReplConfig();
            logger.debug("Received deleteServiceGroup request for service group ID=" + id);
            if (!(domainServiceGroup instanceof GenericServiceGroup)) {
                logger.error("Can not find this SyncRepl service group: " + domainServiceGroup);
                return null;
            }
            GenericServiceGroup gServiceGroup = (GenericServiceGroup) domainServiceGroup;
            if (gServiceGroup.isSupported(ServiceGroupCapabilityType.SYNC_REPL)) {
                boolean primaryAttempted = false;
                SyncReplConfigState state = null;
                try {
                    state = getSyncReplState(gServiceGroup);
                    // On the primary the submount files are deleted before the configuration is
                    // removed. primaryAttempted stays false if that delete throws, so the delete
                    // is tried again after the removal below.
                    if ((state!=null)&&(state.getIsPrimary())) {
                        SyncReplPersistanceService.getInstance()
                                                  .deleteSyncReplFiles(gServiceGroup.getSyncReplSubmount());
                        primaryAttempted = true;
                    }
                } catch (Exception e) {
                    logger.debug("Deletion of sync repl submount " + gServiceGroup.getSyncReplSubmount() + " failed");
                }

                // Throws for any code other than no-error, not-configured and unsafe-to-convert.
                // The returned code decides below whether the cluster IP may be reused.
                errorCode = removeSyncReplConfig(gServiceGroup);
                CrashpointManagerImpl.getInstance()
                                     .debugPoint("com.pelvemex.svg.mgr.ServiceGroupManagerImpl.postRemoveSyncReplConfig");

                if (!primaryAttempted) {
                    try {
                        SyncReplPersistanceService.getInstance()
                                                  .deleteSyncReplFiles(gServiceGroup.getSyncReplSubmount());
                    } catch (Exception e) {
                        logger.debug("Deletion of sync repl submount " + gServiceGroup.getSyncReplSubmount() + " failed");
                    }
                }
            }

            // Remove cluster IP and update the networks.
            try {
                // When the file system reports the cluster IP can't safely become a data IP, it is
                // removed without reuse unless the delete is forced.
                if (errorCode == SyncReplErrorCode.SyncReplErrUnsafeToConvertClusterIpToDataIp && !isForced) {
                    reuseClusterIp = false;
                }
                removeClusterIp(syncReplConfig, reuseClusterIp);
            } catch (Throwable e) {
                // A cluster IP removal failure doesn't stop the deletion; it is reported once the
                // service group has been removed.
                isClusterIpRemovalFailed = true;
                logger.error(Log.backtrace(e));
                // Retry once without reuse so the IP is at least removed; the message then tells
                // the user to reconfigure the data IP by hand.
                if (reuseClusterIp) {
                    try {
                        removeClusterIp(syncReplConfig, false);
                        clusterIpErrorMessage =
                            "Synchronous Replication configuration was deleted successfully but system wasn't able to reuse the cluster IP. "
                                + "Please reconfigure the Data IP via the VMstore UI and please reconfigure the NFS client to use a valid data IP. "
                                + "Error message from platform was : " + e.getMessage();
                        logger.info(clusterIpErrorMessage);
                    } catch (Throwable t) {
                        logger.error(Log.backtrace(t));
                        Log.log(Log.Message.SYNC_REPL_CLUSTER_IP_CONFIG_FAILURE, gServiceGroup.getName());
                        clusterIpErrorMessage =
                            "Synchronous Replication configuration was deleted successfully but there was a problem removing cluster IP, please contact support. "
                                + "Error message from platform was : " + t.getMessage();
                        logger.error(clusterIpErrorMessage);
                    }
                } else {
                    Log.log(Log.Message.SYNC_REPL_CLUSTER_IP_CONFIG_FAILURE, gServiceGroup.getName());
                    clusterIpErrorMessage =
                        "Synchronous Replication configuration was deleted successfully but there was a problem removing cluster IP, please contact support. "
                            + "Error message from platform was : " + e.getMessage();
                    logger.error(clusterIpErrorMessage);
                }
            }
            CrashpointManagerImpl.getInstance()
                                 .debugPoint("com.pelvemex.svg.manager.ServiceGroupManagerImpl.SyncReplDeletionCrashAfterClusterIp");
            // From here on the group returned by persistence is used; the state cleanup below
            // reads its submount.
            domainServiceGroup = persistence.deleteServiceGroup(id, softDelete);
            CrashpointManagerImpl.getInstance()
                                 .debugPoint("com.pelvemex.svg.manager.ServiceGroupManagerImpl.SyncReplDeleteCrashAfterPersistence");
            // The entry is removed while this thread still holds the semaphore; the finally block
            // releases that same instance.
            serviceGroupSemaphoreMap.remove(id);

            // remove state
            synchronized (stateLock) {
                // All three maps are cleared together under stateLock. The submount map is keyed
                // by submount, not by id.
                svgStates.remove(id);
                latestSvgStates.remove(id);
                latestSvgStatesBySubmounts.remove(((GenericServiceGroup) domainServiceGroup).getSyncReplSubmount());
            }

            // Remove this SVG's submount from the sync repl persistence service.
            getSyncReplPersistenceService().removeSubmountForSyncRepl(
                ((GenericServiceGroup) domainServiceGroup).getSyncReplSubmount());

            // Tell the users about cluster IP problems
            if (isClusterIpRemovalFailed) {
                // Thrown only after the record and state are gone, so the group no longer exists
                // when the caller sees this.
                throw new ServiceGroupException(clusterIpErrorMessage);
            }
            return domainServiceGroup;
        } catch (PelvemexException | InterruptedException e) {
            logger.debug(Log.backtrace(e));
            logger.error("Deleting SyncRepl service group failed, please retry. " + ExceptionUtils.getMessage(e));
            throw e;
        } finally {
            // Released in the reverse order of acquisition.
            semaphore.release();
            globalLock.readLock().unlock();
        }
    }

    /**
     * A missing configuration counts as success. One id is sent, so exactly one error code is
     * expected back.
     */
    private SyncReplErrorCode removeSyncReplConfig(GenericServiceGroup domainServiceGroup)
        throws ServiceGroupException
    {
        SyncReplConfig syncReplConfig = domainServiceGroup.getSyncReplConfig();
        if (syncReplConfig == null) {
            logger.debug("Trying to remove a synchronous replication configuration that doesn't exist.");
            return SyncReplErrorCode.SyncReplErrNoError;
        }

        List<Long> ids = new ArrayList<Long>();
        long syncReplId = syncReplConfig.getSyncReplId();
        ids.add(syncReplId);

        List<SyncReplErrorCode> errors = null;
        try {
            errors = getSyncReplService().deleteSyncReplConfigs(ids);
        } catch (TException e) {
            logger.error("Failed to remove SyncRepl config. Service Group Name=" + domainServiceGroup.getName() + ". "
                + Log.backtrace(e));
            throw new ServiceGroupException(e);
        }
        if (errors.size() != 1) {
            logger.error("File system error: returned more than 1 error code.");
            throw new ServiceGroupException("File system error: returned more than 1 error code.");
        }
        StringBuilder sb = new StringBuilder("");
        SyncReplErrorCode errorCode = errors.get(0);
        // Skip known scenarios and move on
        if (!errorCode.equals(SyncReplErrorCode.SyncReplErrNoError) && !errorCode.equals(SyncReplErrorCode.SyncReplErrNotConfigured)&& !errorCode.equals(SyncReplErrorCode.SyncReplErrUnsafeToConvertClusterIpToDataIp) ) {
            sb.append("Failed to delete the synchronous replication configuration with ID " + ids.get(0)
                + " with error code" + errorCode.toString() + "; ");
        }
        String error = sb.toString();
        if (!error.isEmpty()) {
            throw new ServiceGroupException(error);
        }
        CrashpointManagerImpl.getInstance()
                             .debugPoint("com.pelvemex.svg.manager.ServiceGroupManagerImpl.SyncReplDeletionCrashBeforeClusterIp");
        return errorCode;
    }

    /**
     * Same locking and lookup rules as the sync repl delete. The quota policy is removed before
     * the persisted record, so a failure there leaves the record in place.
     */
    protected ServiceGroup deleteGenericServiceGroup(String id, boolean softDelete)
        throws PelvemexException, InterruptedException
    {
        Semaphore semaphore = getServiceGroupSemaphore(id);
        try {
            globalLock.readLock().lock();
            semaphore.acquire();
            ServiceGroup domainServiceGroup = getServiceGroup(id, softDelete ? IncludeRecordType.ACTIVE_ONLY : IncludeRecordType.BOTH);
            if (domainServiceGroup == null) {
                return null;
            }
            logger.debug("Received deleteServiceGroup request for service group ID=" + id);
            if (!(domainServiceGroup instanceof GenericServiceGroup)) {
                logger.error("Can not find this generic service group: " + domainServiceGroup);
                return null;
            }
            domainServiceGroup = (GenericServiceGroup) domainServiceGroup;
            deleteGenericServiceGroupPoliciesWithoutLocking((GenericServiceGroup) domainServiceGroup);

            domainServiceGroup = persistence.deleteServiceGroup(id, softDelete);
            CrashpointManagerImpl.getInstance()
                                 .debugPoint("com.pelvemex.svg.manager.ServiceGroupManagerImpl.ServiceGroupDeleteCrashAfterPersistence");
            serviceGroupSemaphoreMap.remove(id);
            return domainServiceGroup;
        } catch (PelvemexException | InterruptedException e) {
            logger.debug(Log.backtrace(e));
            logger.error("Deleting service group failed, please retry. " + ExceptionUtils.getMessage(e));
            throw e;
        } finally {
            semaphore.release();
            globalLock.readLock().unlock();
        }
    }

    /**
     * Callers must already hold the group's semaphore and the global read lock. A null group is a
     * no-op.
     */
    private void deleteGenericServiceGroupPoliciesWithoutLocking(GenericServiceGroup gsg)
        throws PelvemexException
    {
        if (gsg == null) {
            return;
        }
        String errMsg = null;
        try {
            if (gsg.getQuotaConfig() != null) {
                // Set before the call so the thrown exception names the step that failed.
                errMsg = "Unable to remove quota policy.";
                deleteQuotaConfigWithoutLocking(gsg.getId());
            }
        } catch (TException | PelvemexThriftException e) {
            logger.debug(Log.backtrace(e));
            throw new ServiceGroupException(errMsg);
        }
    }

    /**
     * Delete all snapshot jobs which target the service group in question or its members.
     */
    @Override
    public void deleteServiceGroupSnapshotSchedules(String groupId)
        throws ServiceGroupException
    {
        // High frequency snapshot failures are collected per member and logged once, so one
        // member's failure doesn't stop the rest. An IOException aborts the whole operation.
        List<String> failedPelvemexUuids = new ArrayList<>();
        try {
            // Delete all snapshot jobs which target the service group.
            getSnapshotManager()
                               .deleteJobs(new JobTarget(groupId, 4), true);

            // Delete all snapshot jobs which target members of the service group.
            ServiceGroup domainServiceGroup = getServiceGroup(groupId);
            // Jobs targeting the group itself are deleted even when the group is missing or has no
            // members.
            if (domainServiceGroup == null ||
                CollectionUtils.isEmpty(domainServiceGroup.getAllMembers())) {
                return;
            }
            RPOSnapshotManager rpoMgr = RPOSnapshotManagerImpl.getInstance();
            for (ServiceGroupMember member : domainServiceGroup.getAllMembers()) {
                // Delete all snapshot jobs which target this member.
                getSnapshotManager()
                                   .deleteAllSnapshotJobsWithTarget(new JobTarget(member.getInstanceUuid(), 1));

                // Also delete the high frequency snapshots of this member.
                String pelvemexUuid = member.getId();
                try {
                    rpoMgr.deleteHighFrequencySnapshots(pelvemexUuid);
                } catch (RPOSnapshotException e) {
                    failedPelvemexUuids.add(pelvemexUuid);
                }
            }
            if (CollectionUtils.isNotEmpty(failedPelvemexUuids)) {
                String failedInstanceUuidsStr = Util.listToString(failedPelvemexUuids, "", 15);
                Log.log(Log.Message.RECOVERY_DELETE_HFS_SNAPSHOT_FAILED, failedInstanceUuidsStr, groupId);
            }

        } catch (IOException e) {
            logger.debug("Error deleting snapshot schedules for service group " + groupId + ":" + Log.backtrace(e));
            throw new ServiceGroupException("Delete snapshot schedules failed for service group: "
                + com.pelvemex.api.rest.util.Util.getMessage(e));
        }
    }

    @Override
    @VisibleForTesting
    public Collection<ServiceGroupMember> getServiceGroupMembers(String id)
    {
        // Expects the id of an existing group.
        ServiceGroup group = persistence.getServiceGroup(id);
        return group.getAllMembers();
    }

    @Override
    public ServiceGroup lookupServiceGroup(String memberPelvemexUuid)
    {
        // Blank ids return null without scanning. Every group and member is scanned, and the first
        // group containing a member whose getId() matches is returned.
        if (StringUtils.isBlank(memberPelvemexUuid)) {
            return null;
        }
        Collection<ServiceGroup> groups = persistence.getServiceGroups();
        for (ServiceGroup group : groups) {
            Collection<ServiceGroupMember> members = group.getAllMembers();
            if (CollectionUtils.isNotEmpty(members)) {
                for (ServiceGroupMember member : members) {
                    if (member.getId().equals(memberPelvemexUuid)) {
                        return group;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public ServiceGroup lookupServiceGroupByInstanceUuid(String memberInstanceUuid)
    {
        // Same scan as lookupServiceGroup, matched by instance UUID instead.
        if (StringUtils.isBlank(memberInstanceUuid)) {
            return null;
        }

        Collection<ServiceGroup> groups = persistence.getServiceGroups();
        for (ServiceGroup group : groups) {
            Collection<ServiceGroupMember> members = group.getAllMembers();
            if (CollectionUtils.isNotEmpty(members)) {
                for (ServiceGroupMember member : members) {
                    if (member.getInstanceUuid().equals(memberInstanceUuid)) {
                        return group;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public String getLatestReplStatsIdForGroup(String groupId)
    {
        return persistence.getLatestReplStatsIdForGroup(groupId);
    }

    @Override
    @VisibleForTesting
    public ReplGroupStats saveReplGroupStats(ReplGroupStats replGroupStats)
        throws ServiceGroupException
    {
        return persistence.saveReplGroupStats(replGroupStats);
    }

    @Override
    @VisibleForTesting
    public ReplGroupStats deleteReplGroupStats(String statsId)
        throws ServiceGroupException
    {
        return persistence.deleteReplGroupStats(statsId);
    }

    @Override
    public List<ReplGroupStats> getReplGroupStatsByGroup(String groupId)
    {
        return persistence.getReplGroupStatsByGroup(groupId);
    }

    @Override
    @VisibleForTesting
    public ReplGroupStats getReplGroupStats(String statsId)
    {
        return persistence.getReplGroupStats(statsId);
    }

    @Override
    public ReplGroupStats getCompletedReplGroupStats(String statsId)
    {
        return persistence.getCompletedReplGroupStats(statsId);
    }

    @Override
    @VisibleForTesting
    public Collection<ReplGroupStats> getReplGroupStats()
    {
        return persistence.getReplGroupStats();
    }

    @Override
    @VisibleForTesting
    public SyncReplError makePrimary(String svgId, String newPrimaryIp)
        throws TException, InterruptedException, ServiceGroupException
    {
        // Failover. A failed or partial failover is returned as a SyncReplError rather than
        // thrown; exceptions are logged and rethrown.
        logger.debug("Received makePrimary request for service group: ID" + svgId + ", newPrimaryIp=" + newPrimaryIp);
        Semaphore semaphore = getServiceGroupSemaphore(svgId);
        try {
            globalLock.readLock().lock();
            semaphore.acquire();
            validateSyncReplFailoverRequest(svgId, newPrimaryIp);

            GenericServiceGroup sg = (GenericServiceGroup) getServiceGroup(svgId);
            if (sg == null) {
                throw new IllegalArgumentException("Could not find servicegroup");
            }

            boolean amINewPrimary = false;
            try {
                // An IP unknown to the configuration is reported as an IllegalArgumentException,
                // like a missing group.
                amINewPrimary = amINewPrimary(sg.getSyncReplConfig(), newPrimaryIp);
            } catch(ServiceGroupException ex) {
                throw new IllegalArgumentException(ex.getMessage());
            }

            // These asserts are checked only when the JVM runs with assertions enabled.
            assert (!sg.isFailoverGroup()) : "sg is not instanceof GenericServiceGroup";
            assert (sg.getSyncReplConfig() != null) : "sg is not syncrepl group";

            SyncReplConfigState getSyncReplConfigState = getSyncReplState(sg);
            assert (getSyncReplConfigState != null) : "getSyncReplConfigState is null";
            // Captured before the failover so the polling below can detect the primary flip.
            boolean previousIsPrimary = getSyncReplConfigState.getIsPrimary();
            logger.debug("svgId: " + svgId + ", previous isPrimary: " + previousIsPrimary);

            SyncReplErrorCode result = getSyncReplService().failoverSyncReplConfig(
                sg.getSyncReplConfig().getSyncReplId(), amINewPrimary);
            // A no-op failover is reported as success without polling.
            if (result == SyncReplErrorCode.SyncReplErrFailoverIsNoOp) {
                // failover is noop, bail and return success
                logger.debug("noop and return success");
                SyncReplError noError = new SyncReplError(svgId, sg.getName(),
                        SyncReplErrorCode.SyncReplErrNoError.name());
                return noError;
            }
            if (result != SyncReplErrorCode.SyncReplErrNoError) {
                logger.debug("FS returned unsuccessful error code: " + result);
                SyncReplError ret = ServiceGroupHelper.adaptSyncReplError(sg, result);
                return ret;
            }

            // Poll the state every 500ms until the primary change has been reported and the group
            // is in sync after at least maxGoodRetry polls.
            int maxRetry = Constants.getAsInt("pelvemex.syncrepl.failover.retry.max.limit", 30) * 2;
            // Both limits are configured in seconds and doubled for 500 ms polls. With the
            // defaults of 30 and 10: 60 polls (about 30 s) and a threshold of 20, so success needs
            // the flip plus IN_SYNC on poll 21 or later (about 10.5 s in).
            int maxGoodRetry = Constants.getAsInt("pelvemex.syncrepl.failover.retry.max.good.limit", 10) * 2;
            logger.debug("maxRetry: " + maxRetry + ", maxGoodRetry: " + maxGoodRetry);
            // Holds the state from the last poll inside the loop. The partial error message uses
            // it, not the re-read after the loop.
            String state = null;
            for (int i = 0; i < maxRetry; i++) {
                getSyncReplConfigState = getSyncReplState(sg);
                assert (getSyncReplConfigState != null) : "getSyncReplConfigState is null";
                boolean isPrimary = getSyncReplConfigState.getIsPrimary();
                state = getSyncReplConfigState.getState();
                logger.debug("i: " + i + "svgId: " + svgId + ", isPrimary: " + isPrimary + ", state: " + state);
                if (previousIsPrimary != isPrimary) {
                    if (SyncReplConfigState.IN_SYNC.equals(state)&&i>maxGoodRetry) {
                        logger.debug("makePrimary was successful.");
                        SyncReplError noError = new SyncReplError(svgId, sg.getName(),
                                SyncReplErrorCode.SyncReplErrNoError.name());

                        // persist results of the latest call to getState
                        persistServiceGroupStates(Collections.singletonMap(svgId, getSyncReplConfigState));

                        return noError;
                    }
                }
                try {
                    // An interrupt doesn't end polling; the loop runs its full count.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Ignored; keep polling.
                }
            }
            // One last read after the loop. A primary flip that never confirmed IN_SYNC gives the
            // partial error; no flip gives the plain failover error.
            getSyncReplConfigState = getSyncReplState(sg);
            if (getSyncReplConfigState != null) {
                boolean isPrimary = getSyncReplConfigState.getIsPrimary();
                if (previousIsPrimary != isPrimary) {
                    String message = Log.log(Log.Message.SYNCREPL_FAILOVER_PARTIAL_ERROR,
                        new Object[] { sg.getName(), state });
                    logger.debug(message);
                    SyncReplError error = new SyncReplError(svgId, sg.getName(),
                            SyncReplErrorCode.SyncReplErrFailed.name(),
                            SyncReplErrorCode.SyncReplErrFailed.name(), message, message, message);
                    return error;
                }
            }
            String message = Log.log(Log.Message.SYNCREPL_FAILOVER_ERROR, new Object[] { sg.getName() });
            logger.debug(message);
            SyncReplError error = new SyncReplError(svgId, sg.getName(), SyncReplErrorCode.SyncReplErrFailed.name(),
                    SyncReplErrorCode.SyncReplErrFailed.name(), message, message, message);
            return error;

        } catch (TException | InterruptedException | ServiceGroupException e) {
            logger.debug(Log.backtrace(e));
            logger.error("SyncRepl makePrimary failed, please retry. " + ExceptionUtils.getMessage(e));
            throw e;
        } finally {
            semaphore.release();
            globalLock.readLock().unlock();
        }
    }

    @VisibleForTesting
    protected boolean amINewPrimary(SyncReplConfig config, String newPrimaryIp)
        throws ServiceGroupException
    {
        // IPs compare case-insensitively. This VMstore is checked first, so true means this node
        // becomes primary. An IP found in neither place throws.
        if (config.getThisVmStoreInfo().getIpAddress().equalsIgnoreCase(newPrimaryIp)) {
            return true;
        }
        for (SyncReplVmStoreInfo vms : config.getOtherVmStoresInfo()) {
            if (vms.getIpAddress().equalsIgnoreCase(newPrimaryIp)) {
                return false;
            }
        }
        throw new ServiceGroupException(
            "Can not find this new primary IP " + newPrimaryIp + " in the synchronous replication configuration.");
    }

}
