package com.pelvemex.svg.manager;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.client.SyncReplService;
import com.pelvemex.ipc.generated.ListSyncReplConfigsInfo;
import com.pelvemex.ipc.generated.QuotaErrorCode;
import com.pelvemex.ipc.generated.QuotaInfo;
import com.pelvemex.ipc.generated.ReplGetGlobalConfigInfo;
import com.pelvemex.ipc.generated.SyncReplCreateOtherInfo;
import com.pelvemex.ipc.generated.SyncReplGetStateInfo;
import com.pelvemex.ipc.generated.UnsetQuotaResult;
import com.pelvemex.quota.QuotaErrorInfoHelper;
import com.pelvemex.shared.IpConfig;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.sm.common.util.DateFormatISO8601;
import com.pelvemex.svg.manager.capability.DefaultCapabilityManager;
import com.pelvemex.svg.manager.rules.SubmountBasedMembershipManager;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupCreatorType;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.svg.model.capability.quota.QuotaConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplAlertThresholdDataModel;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplCapabilityConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfig;
import com.pelvemex.svg.model.rules.SubmountBasedRule;
import com.pelvemex.svg.persist.ServiceGroupPersistence;
import com.pelvemex.syncrepl.model.QuorumServer;
import com.pelvemex.syncrepl.model.SyncReplVmStoreInfo;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.PelvemexException;
import com.pelvemex.util.Util;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;

/**
 * ServiceGroupManager implementation
 */
public class ServiceGroupManagerImpl implements ServiceGroupManager, ManagementService, EventSubscriber {

    protected static PelvemexDebugLogger logger;

    static {
        logger = PelvemexDebugLogger.getLogger("svg");
    }

    private static ReentrantReadWriteLock globalLock;

    static {
        // This is a fair lock, so waiting threads get it in arrival order. It is reentrant, so the
        // recover* methods can take the write lock again while runCrashRecovery holds it. Each
        // lock() needs a matching unlock() to release it fully.
        globalLock = new ReentrantReadWriteLock(true);
    }

    protected static ServiceGroupPersistence persistence;

    /**
     * (Test purpose only) Delete all active ServiceGroups having the given capabilities.
     */
    @Override
    @VisibleForTesting
    public void cleanUpConfigurations(Set<ServiceGroupCapabilityType> capabibities) throws PelvemexException,
            InterruptedException {
        // Only active records are deleted. Each one goes through deleteServiceGroup, not through
        // persistence directly.
        Collection<ServiceGroup> groups = getServiceGroups(capabibities, ServiceGroupManager.IncludeRecordType.ACTIVE_ONLY);
        for (ServiceGroup group : groups) {
            deleteServiceGroup(group.getId());
        }
    }

    /**
     * Brings the SyncRepl service groups in SM into sync with the SyncRepl configs in FS, then syncs the quota
     * configuration to FS.
     */
    public void runCrashRecovery() throws Exception {
        try {
            globalLock.writeLock().lock();

            logger.info("CrashRecovery starts.");
            PerformanceTimer timer = new PerformanceTimer("CrashRecovery");
            timer.start();

            // list all syncrepl configs known to FS
            ArrayList<GenericServiceGroup> fsSGs = new ArrayList<>();
            SyncReplService syncReplService = (SyncReplService) ServiceFactory.getSyncReplService();
            ListSyncReplConfigsInfo configsInfo = syncReplService.listSyncReplConfigs();
            List<Long> ids = configsInfo.getReplIds();

            // Adapt into SVG-friendly data format
            if (CollectionUtils.isNotEmpty(ids)) {
                List<SyncReplGetStateInfo> stateInfos = syncReplService.getSyncReplState(ids);
                for (SyncReplGetStateInfo fsConfig : stateInfos) {
                    assertSyncReplGetStateInfo(fsConfig);
                    GenericServiceGroup serviceGroup = adaptFsConfigToServiceGroup(fsConfig);
                    fsSGs.add(serviceGroup);
                }
            }

            // Sort both lists so that binary search can be used.
            Collections.sort(fsSGs, new SyncReplServiceGroupComparator());
            // The groups are copied into a new list so that sorting does not reorder the
            // collection that getSyncReplServiceGroups returned.
            List<GenericServiceGroup> smSGs = new ArrayList<>(getSyncReplServiceGroups());
            Collections.sort(smSGs, new SyncReplServiceGroupComparator());
            for (GenericServiceGroup fsSG : fsSGs) {
                // Skipped groups get no creation or update recovery. They still take part in the
                // deletion check below.
                if (shouldSkipRecovery(fsSG)) {
                    logger.debug("Skip recovery processing due to missing property from service group: " + fsSG);
                    continue;
                }
                // Both lists are sorted with this same comparator, so a search by SyncRepl
                // submount is valid. A negative index means SM has no group on this submount: FS
                // holds a config that SM never recorded.
                int foundIndex = Collections.binarySearch(smSGs, fsSG, new SyncReplServiceGroupComparator());
                if (foundIndex < 0) {
                    recoverFromCreationFailure(fsSG);
                } else {
                    GenericServiceGroup smSG = smSGs.get(foundIndex);
                    recoverFromUpdateFailureIfNeeded(fsSG, smSG);
                }
            }

            // Second pass over SM groups: any submount that FS no longer reports is treated as an
            // interrupted deletion. fsSGs still holds the groups skipped above, so a matching SM
            // group is kept, not deleted.
            for (GenericServiceGroup smSG : smSGs) {
                int foundIndex = Collections.binarySearch(fsSGs, smSG, new SyncReplServiceGroupComparator());
                if (foundIndex < 0) {
                    recoverFromDeletionFailure(smSG);
                }
            }

            // Quota sync runs after SyncRepl reconciliation, inside the same write lock.
            syncQuotaConfigToFs();

            timer.stop();
            logger.info("CrashRecovery ends.");
            logger.debug(timer);
        } finally {
            globalLock.writeLock().unlock();
        }
    }

    /**
     * Sync SVGs with quota capability and quota config from SM to FS. All quotas on the FS not found in SM will be removed.
     */
    @VisibleForTesting
    protected void syncQuotaConfigToFs() throws Exception {
        Collection<GenericServiceGroup> svgsWithQuota = getServiceGroupByCapability(ServiceGroupCapabilityType.QUOTA);
        Map<String, QuotaInfo> dirToQuotaInfoMap = getQuotaInfoMapFromFs();

        if (CollectionUtils.isNotEmpty(svgsWithQuota)) {
            for (GenericServiceGroup gsg : svgsWithQuota) {
                try {
                    QuotaConfig quotaConfig = gsg.getQuotaConfig();
                    if (quotaConfig != null) {
                        // Matched entries are removed here, so after the loop the map holds only
                        // FS quotas with no SM group. The unset loop below relies on this.
                        QuotaInfo quotaInfo = dirToQuotaInfoMap.remove(gsg.getSubmount());
                        if (quotaInfo == null) {
                            // Set up a new quota
                            handleSubmountRule(gsg);
                            try {
                                updateQuotaConfig(gsg.getId(), quotaConfig, true);
                            } catch (Throwable e) {
                                // If FS rejects the new quota, the config is dropped from SM so
                                // both sides agree there is no quota. The rethrow reaches the
                                // per-group catch, which logs and moves on to the next group.
                                logger.debug("Failed to apply the quota policy to FS. Clear the poliy in SM instead.");
                                gsg.removeQuotaConfig();
                                getServiceGroupPersistence().updateGenericServiceGroup(gsg);
                                // The exception is rethrown after SM is corrected, so the failure
                                // is still reported against this submount.
                                throw e;
                            }
                        } else {
                            logger.debug("Found corresponding quota info from FS for the service group " + gsg.getId()
                                    + " on submount " + gsg.getSubmount());
                            if (!isQuotaConfigAndQuotaInfoEqual(quotaConfig, quotaInfo)) {
                                // Update the quota limit to match the quota config
                                try {
                                    updateQuotaConfig(gsg.getId(), quotaConfig, true);
                                } catch (Throwable e) {
                                    logger.debug("Failed to update the quota policy in FS to match the value in SM. Update the value in SM instead.");
                                    // If FS rejects the update, SM takes FS's limit instead,
                                    // converted from bytes to GiB and cast to long.
                                    quotaConfig.setLimitGiB((long) Util.convertBytesToGiB(quotaInfo.getLimit()));
                                    getServiceGroupPersistence().updateGenericServiceGroup(gsg);
                                    throw e;
                                }
                            }
                        }
                    } else {
                        logger.debug("The service group " + gsg.getId() + " on submount " + gsg.getSubmount()
                                + " has Quota capability without quota config.");
                    }
                } catch (Throwable e) {
                    // A failure for one group is logged and does not stop the sync of the
                    // remaining groups.
                    logger.error("Failed to recreate/update quota configuration during synchronization."
                            + Log.backtrace(e));
                    Log.log(Log.Message.QUOTA_SYNCHRONIZATION_ERROR, new Object[]{gsg.getSubmount()});
                }
            }
        }

        // Whatever is left in the map are FS quotas with no SM group that claims their submount.
        if (CollectionUtils.isNotEmpty(dirToQuotaInfoMap.keySet())) {
            // Remove all quotas on FS not found in SM
            logger.debug("Remove quota from: " + dirToQuotaInfoMap.keySet().toString());
            for (String submount : dirToQuotaInfoMap.keySet()) {
                try {
                    UnsetQuotaResult result = getQuotaService().unsetQuota(submount);
                    // "Directory not found" and "quota not found" count as success, because the
                    // quota is already gone from FS.
                    if (result.errorCode != QuotaErrorCode.QuotaErrNoError
                            && result.errorCode != QuotaErrorCode.QuotaErrDirNotFound
                            && result.errorCode != QuotaErrorCode.QuotaErrNotFound) {
                        throw new ServiceGroupException(
                                QuotaErrorInfoHelper.getInstance().getErrorDescription(result.errorCode));
                    }
                } catch (Throwable e) {
                    logger.error("Failed to remove quota configuration during synchronization." + Log.backtrace(e));
                    Log.log(Log.Message.QUOTA_SYNCHRONIZATION_ERROR, new Object[]{submount});
                }
            }
        }
    }

    private boolean isQuotaConfigAndQuotaInfoEqual(QuotaConfig quotaConfig, QuotaInfo quotaInfo) {
        // Only the limit is compared, and in GiB. Other QuotaInfo fields do not trigger an update.
        if (quotaConfig.getLimitGiB() != Util.convertBytesToGiB(quotaInfo.getLimit())) {
            return false;
        }
        return true;
    }

    /**
     * ServiceGroup exists in SM but not in FS. This might be due to FS side deletion failure from last crash. Cleanup
     * SM configuration.
     */
    private void recoverFromDeletionFailure(GenericServiceGroup smSG) {
        try {
            globalLock.writeLock().lock();

            try {
                logger.info("Found a deleted SyncRepl config with SG name: " + smSG.getName());
                // Remove the cluster IP and the service group record
                removeClusterIp(smSG.getSyncReplConfig());
                persistence.deleteServiceGroup(smSG.getId());
                // Remove the persisted SyncRepl files
                getSyncReplPersistenceService().deleteSyncReplFiles(smSG.getSyncReplSubmount());
            } catch (Throwable e) {
                logger.error("Failed to recover from deletion failure from crash." + Log.backtrace(e));
                // Errors are logged and not rethrown, so one failed group does not abort recovery
                // of the others.
                Log.log(Log.Message.SYNCREPL_DELETION_RECOVERY_ERROR, new Object[]{smSG.getName()});
            }
        } finally {
            globalLock.writeLock().unlock();
        }
    }

    /**
     * Check FS side configuration changes against the service group in DB, cluster ip change will be updated on FS
     * side, other changes will be updated on SM side.
     */
    private void recoverFromUpdateFailureIfNeeded(GenericServiceGroup fsSG, GenericServiceGroup smSG) {
        try {
            globalLock.writeLock().lock();

            // The arguments go in the order SM then FS here, and FS then SM in the next call.
            boolean isFsConfigChanged = isSyncReplVmStoreInfoChanged(smSG.getSyncReplConfig(),
                    fsSG.getSyncReplConfig());
            boolean isClusterIpChanged = isClusterIpChanged(fsSG.getSyncReplConfig(), smSG.getSyncReplConfig());
            boolean isSGAttributesChanged = isServiceGroupAttributesChanged(fsSG, smSG);

            try {
                logger.info("Examining discovered SG " + smSG.getName() + " for possible update.");
                // A cluster IP change takes precedence: it is pushed to FS and the FS view is
                // persisted. Other differences are only persisted to SM.
                if (isClusterIpChanged) {
                    logger.debug("Cluster IP has changed, push config and persist into DB.");
                    updateClusterIp(smSG.getSyncReplConfig(), fsSG.getSyncReplConfig());
                    persistRecoveredSyncReplServiceGroup(fsSG, smSG);
                } else if (isFsConfigChanged || isSGAttributesChanged) {
                    logger.debug("FsConfig or SG attribute has changed, persist into DB.");
                    persistRecoveredSyncReplServiceGroup(fsSG, smSG);
                }
            } catch (Throwable e) {
                logger.error("Failed to recover from update failure." + Log.backtrace(e));
                Log.log(Log.Message.SYNCREPL_UPDATE_RECOVERY_ERROR, new Object[]{smSG.getName()});
            }
        } finally {
            globalLock.writeLock().unlock();
        }
    }

    private void persistRecoveredSyncReplServiceGroup(GenericServiceGroup fsSG, GenericServiceGroup smSG)
            throws ServiceGroupException {
        // Add timestamp for SG with duplicated name.
        giveUniqueNameIfNeeded(fsSG);
        // Use same id for the restored service group.
        fsSG.setId(smSG.getId());
        persistence.updateGenericServiceGroup(fsSG);
    }

    /**
     * ServiceGroup exists in FS but not in SM. This might be due to SM side creation failure from last crash. SM will
     * create the cluster IP and persist the service group.
     */
    private void recoverFromCreationFailure(GenericServiceGroup fsSG) {
        try {
            globalLock.writeLock().lock();

            logger.info("Found a new SyncRepl config with SG name: " + fsSG.getName());
            try {
                createClusterIp(fsSG.getSyncReplConfig());
            } catch (Throwable e) {
                logger.error("Failed to create cluster IP in crash recovery." + Log.backtrace(e));
                Log.log(Log.Message.SYNCREPL_CREATE_RECOVERY_CLUSTER_IP_ERROR, new Object[]{fsSG.getName()});
                // Returns before persisting, so SM never records a group without its cluster IP.
                // The FS config stays unmatched and is retried on the next recovery.
                return;
            }
            try {
                giveUniqueNameIfNeeded(fsSG);
                // The SyncRepl files are created only after the record is persisted. If persisting
                // throws, no files are created.
                persistence.createServiceGroup(fsSG);
                // Persist the SyncRepl files
                getSyncReplPersistenceService().createSyncReplFiles(fsSG.getSyncReplSubmount());
            } catch (Throwable e) {
                logger.error("Failed to persist SG creation in crash recovery." + Log.backtrace(e));
                Log.log(Log.Message.SYNCREPL_CREATE_RECOVERY_PERSISTENCE_ERROR, new Object[]{fsSG.getName()});
            }
        } finally {
            globalLock.writeLock().unlock();
        }
    }

    private void giveUniqueNameIfNeeded(GenericServiceGroup fsSG) {
        if (doesNameExistForSyncReplServiceGroup(fsSG)) {
            // A timestamp suffix is added only when a different SyncRepl group already uses this
            // name.
            fsSG.setName(fsSG.getName() + "-Recovered-"
                    + DateFormatISO8601.TIMESTAMP_AS_SERVICE_GROUP_NAME.format(Long.valueOf(Calendar.getInstance()
                    .getTimeInMillis())));
        }
    }

    private boolean doesNameExistForSyncReplServiceGroup(GenericServiceGroup fsSG) {
        Collection<GenericServiceGroup> sgs = getSyncReplServiceGroups();
        for (GenericServiceGroup sg : sgs) {
            // A group with the same submount is this group itself, so it does not count as a name
            // clash.
            if (sg.getName().equals(fsSG.getName()) && !sg.getSyncReplSubmount().equals(fsSG.getSyncReplSubmount())) {
                return true;
            }
        }
        return false;
    }

    /*
     * Build a SyncRepl service group from the state reported by FS
     */
    private GenericServiceGroup adaptFsConfigToServiceGroup(SyncReplGetStateInfo fsConfig) throws TException {

        // One timestamp is used as the group's update time for everything built in this call.
        Date updateTime = new Date();

        SyncReplCreateOtherInfo otherInfo = fsConfig.getOtherCreateInfo();
        // Type of service group creator
        ServiceGroupCreatorType creatorType = ServiceGroupCreatorType.USER_CREATED;
        // A blank or unrecognised creator type falls back to USER_CREATED, because valueOf throws
        // for names that are not constants of the enum.
        if (StringUtils.isNotBlank(otherInfo.getServiceGroupCreatorType())) {
            try {
                creatorType = ServiceGroupCreatorType.valueOf(otherInfo.getServiceGroupCreatorType());
            } catch (Exception e) {
                logger.debug("Unable to convert " + otherInfo.getServiceGroupCreatorType()
                        + " to the corresponding enum type.");
            }
        }

        // The id is left null here. The update path copies in the SM id before persisting.
        GenericServiceGroup smSG = new GenericServiceGroup(
                null,
                otherInfo.serviceGroupName,
                otherInfo.serviceGroupDescription,
                null,
                updateTime,
                creatorType,
                new SubmountBasedMembershipManager(new SubmountBasedRule(fsConfig.datastoreDir)),
                new DefaultCapabilityManager(new LinkedHashMap<>()));

        long thisSyncReplId = fsConfig.replId; // always assume that replId from FS is right.
        boolean thisCreatedAsPrimary = otherInfo.createAsPrimary;

        AuthkeyPortCombo portAndAuthkey;
        try {
            portAndAuthkey = getLocalSyncReplPortAndAuthkey();
        } catch (TException e) {
            logger.error("Failed to retrieve local syncrepl port and authkey for service group adaption on replID "
                    + fsConfig.replId + ": " + Log.backtrace(e));
            Log.log(Log.Message.SYNCREPL_RECOVERY_CONFIG_RETRIEVAL_ERROR, new Object[]{Long.valueOf(fsConfig.replId)});
            throw e;
        }
        String thisPortNumber = portAndAuthkey.getPort();
        String thisAuthKey = portAndAuthkey.getAuthkey();
        String thisIpAddress = getMyIpAddress(fsConfig);
        SyncReplVmStoreInfo thisSyncReplVmStoreInfo = new SyncReplVmStoreInfo(
                thisIpAddress, thisPortNumber, thisAuthKey, thisCreatedAsPrimary);

        // The peer's role is always the opposite of the local one.
        boolean peerCreatedAsPrimary = !thisCreatedAsPrimary;

        String thatAuthKey = getPeerAuthKey(fsConfig);
        String thatIpAddress = getPeerIp(fsConfig);
        String thatPortNumber = getPeerPortNumber(fsConfig);
        String.valueOf(fsConfig.connectionParameters.destVmstorePortNumber);
        SyncReplVmStoreInfo thatSyncReplVmStoreInfo = new SyncReplVmStoreInfo(
                thatIpAddress, thatPortNumber, thatAuthKey, peerCreatedAsPrimary);

        List<SyncReplVmStoreInfo> others = new ArrayList<>();
        others.add(thatSyncReplVmStoreInfo);

        String clusterIp = otherInfo.clusterIpAddressForCreate;
        String gateway = otherInfo.clusterGatewayForCreate;
        String netmask = otherInfo.clusterNetmaskForCreate;
        String vlan = otherInfo.clusterVlanIdForCreate;

        String quorumIp = fsConfig.connectionParameters.quorumServerIpAddress;
        String quorumPort = String.valueOf(fsConfig.connectionParameters.quorumServerPort);
        String quorumAuthKey = fsConfig.connectionParameters.quorumServerAuthkey;
        String quorumName = otherInfo.getQuorumServerName();

        String datastoreUuid = fsConfig.getDatastoreUUID();

        int syncReplErrorAlertInitialDelayInSecond = otherInfo.errorAlertInitialDelayInSeconds;
        int syncReplErrorAlertIntervalInSecond = otherInfo.errorAlertIntervalInSeconds;
        int syncReplOutOfSyncAlertInitialDelayInSecond = otherInfo.outOfSyncAlertInitialDelayInSeconds;
        int syncReplOutOfSyncAlertIntervalInSecond = otherInfo.outOfSyncAlertIntervalInSeconds;

        SyncReplAlertThresholdDataModel syncReplAlertThresholdDataModel = new SyncReplAlertThresholdDataModel(
                syncReplErrorAlertInitialDelayInSecond, syncReplErrorAlertIntervalInSecond,
                syncReplOutOfSyncAlertInitialDelayInSecond, syncReplOutOfSyncAlertIntervalInSecond,
                System.currentTimeMillis());

        QuorumServer quorum = new QuorumServer(
                quorumIp,
                quorumPort,
                quorumAuthKey,
                quorumName);
        IpConfig clusterIpConfig = new IpConfig(clusterIp, netmask, gateway, vlan);

        SyncReplConfig syncReplConfig = new SyncReplConfig(
                thisSyncReplId,
                thisSyncReplVmStoreInfo,
                others,
                clusterIpConfig,
                quorum,
                0L,
                datastoreUuid,
                syncReplAlertThresholdDataModel,
                null);

        // now populate GenericServiceGroup with whatever we discovered in FS Config
        smSG.addCapability(ServiceGroupCapabilityType.SYNC_REPL, new SyncReplCapabilityConfig(syncReplConfig));

        return smSG;
    }

    private String getPeerPortNumber(SyncReplGetStateInfo fsConfig) {
        // A zero or negative live port falls back to the partner port recorded at creation.
        if (fsConfig.connectionParameters.destVmstorePortNumber <= 0) {
            SyncReplCreateOtherInfo otherInfo = fsConfig.getOtherCreateInfo();
            return String.valueOf(otherInfo.partnerPortForCreate);
        } else {
            return String.valueOf(fsConfig.connectionParameters.destVmstorePortNumber);
        }
    }

    private String getPeerAuthKey(SyncReplGetStateInfo fsConfig) {
        // The live connection value is preferred. When it is null or blank, the value recorded at
        // creation is used. getMyIpAddress and getPeerIp follow the same rule.
        if (fsConfig.connectionParameters != null && !StringUtils.isBlank(fsConfig.connectionParameters.destAuthkey)) {
            return fsConfig.connectionParameters.destAuthkey;
        } else {
            SyncReplCreateOtherInfo otherInfo = fsConfig.getOtherCreateInfo();
            return otherInfo.partnerAuthKeyForCreate;
        }
    }

    private String getMyIpAddress(SyncReplGetStateInfo fsConfig) {
        if (fsConfig.connectionParameters != null && !StringUtils.isBlank(fsConfig.connectionParameters.sourceIpAddress)) {
            return fsConfig.connectionParameters.sourceIpAddress;
        } else {
            SyncReplCreateOtherInfo otherInfo = fsConfig.getOtherCreateInfo();
            return otherInfo.myIpAddressForCreate;
        }
    }

    private String getPeerIp(SyncReplGetStateInfo fsConfig) {
        if (fsConfig.connectionParameters != null
                && !StringUtils.isBlank(fsConfig.connectionParameters.destVmstoreIpAddress)) {
            return fsConfig.connectionParameters.destVmstoreIpAddress;
        } else {
            SyncReplCreateOtherInfo otherInfo = fsConfig.getOtherCreateInfo();
            return otherInfo.partnerIpAddressForCreate;
        }
    }

    private AuthkeyPortCombo getLocalSyncReplPortAndAuthkey() throws TException {
        ReplGetGlobalConfigInfo configInfo = ServiceFactory.getReplicationService().getGlobalConfig();
        int syncReplPort = configInfo.getSyncReplServerPortNumber();
        logger.debug("FS returns portnumber=" + syncReplPort);

        // Fall back to the default port when FS reports 0.
        if (syncReplPort == 0) {
            syncReplPort = Util.DEFAULT_SYNC_REPL_DESTINATION_PORT;
        }
        String portNumber = String.valueOf(syncReplPort);

        AuthkeyPortCombo ret = new AuthkeyPortCombo(configInfo.getLocalAuthkey(), portNumber);
        return ret;
    }

    /**
     * Simple class for returning authkey and portnumber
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
     * Simple class for sorting/binary searching of syncrepl service groups (using its sync repl submount)
     */
    public static class SyncReplServiceGroupComparator implements Comparator<GenericServiceGroup> {
        @Override
        public int compare(GenericServiceGroup o1, GenericServiceGroup o2) {
            // These assertions run only when the JVM enables assertions. Without them, the
            // comparison still calls getSyncReplSubmount on both groups.
            assert o1.isSupported(ServiceGroupCapabilityType.SYNC_REPL);
            assert o2.isSupported(ServiceGroupCapabilityType.SYNC_REPL);

            // Groups with equal submounts compare as equal. The recovery lists are assumed to hold
            // one group per submount, because binarySearch may return any of several equal
            // entries.
            return o1.getSyncReplSubmount().compareTo(o2.getSyncReplSubmount());
        }
    }
}
