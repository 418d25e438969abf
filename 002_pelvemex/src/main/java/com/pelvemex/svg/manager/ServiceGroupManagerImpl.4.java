package com.pelvemex.svg.manager;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SystemConfigKey;
import com.pelvemex.db.SystemConfigValue;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.ipc.generated.ModifySyncReplConfigArgs;
import com.pelvemex.ipc.generated.SyncReplConnectionParameters;
import com.pelvemex.ipc.generated.SyncReplCreateOtherInfo;
import com.pelvemex.ipc.generated.SyncReplErrorCode;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.shared.IpConfig;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityConfig;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.svg.model.capability.quota.QuotaConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfig;
import com.pelvemex.svg.persist.ServiceGroupPersistence;
import com.pelvemex.syncrepl.SyncReplFSException;
import com.pelvemex.syncrepl.model.QuorumServer;
import com.pelvemex.syncrepl.model.SyncReplParticipantInfo;
import com.pelvemex.syncrepl.model.SyncReplVmStoreInfo;
import com.pelvemex.util.HostUtil;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.PelvemexException;
import com.pelvemex.util.Util;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.thrift.TException;

public class ServiceGroupManagerImpl implements ServiceGroupManager, ManagementService, EventSubscriber {
    protected static PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("svg");

    protected static ServiceGroupPersistence persistence;

    private static ReentrantReadWriteLock globalLock = new ReentrantReadWriteLock(true);

    /**
     * To allow only one service group update or sync repl config change at a time, we will use a semaphore per SVG ID.
     */
    protected ConcurrentHashMap<String, Semaphore> serviceGroupSemaphoreMap = new ConcurrentHashMap<>();

    /**
     * The witness is optional: with no sync repl capability or no witness entry, nothing is
     * checked.
     */
    private void validateQuorumServerInfo(GenericServiceGroup genericServiceGroup) throws ServiceGroupException {
        ServiceGroupCapabilityConfig capability = genericServiceGroup.getCapability(ServiceGroupCapabilityType.SYNC_REPL);
        if (capability == null) {
            return;
        }
        SyncReplConfig config = (SyncReplConfig) capability.getConfig();
        QuorumServer quorumServerInfo = config.getQuorumServerInfo();
        if (quorumServerInfo == null) {
            return;
        }
        String ipAddress = quorumServerInfo.getIpAddress();
        String portNumber = quorumServerInfo.getPortNumber();
        String authKey = quorumServerInfo.getAuthKey();
        String name = quorumServerInfo.getName();
        validateQuorumServerAttributes(ipAddress, portNumber, authKey, name);
    }

    private void validateQuorumServerAttributes(String ipAddress, String portNumber, String authKey, String name)
            throws ServiceGroupException {
        validateQuorumServerIPPortAuthkey(ipAddress, portNumber, authKey);
        validateQuorumServerName(name);
    }

    /**
     * The host is checked first, then the port, then the key. A null or non-numeric port gives a
     * NumberFormatException, which is wrapped.
     */
    public static void validateQuorumServerIPPortAuthkey(String ipAddress, String portNumber, String authKey)
            throws ServiceGroupException {
        try {
            HostUtil.validateHost(ipAddress);
        } catch (Exception e) {
            throw new ServiceGroupException("Failed to validate Witness host: " + e.getMessage());
        }
        try {
            int port = Integer.parseInt(portNumber);
            // Witness ports may use the full 1..65535 range, wider than the 1024 and 32767 limits
            // applied to replication ports.
            if (port < 1 || port > 65535) {
                throw new ServiceGroupException("Invalid port number: " + port);
            }
            if (StringUtils.isBlank(authKey)) {
                throw new ServiceGroupException("Authkey of Witness can not be null");
            }
        } catch (NumberFormatException e) {
            throw new ServiceGroupException(e);
        }
    }

    private void validateQuorumServerName(String name) throws ServiceGroupException {
        if (StringUtils.isBlank(name)) {
            throw new ServiceGroupException("Witness name can not be empty");
        }
    }

    // validate cluster ip configuartion.
    private void validateClusterIpConfig(GenericServiceGroup genericServiceGroup) throws ServiceGroupException {
        // The caller must have checked that the sync repl capability exists; otherwise getConfig
        // is called on null.
        ServiceGroupCapabilityConfig capability = genericServiceGroup.getCapability(ServiceGroupCapabilityType.SYNC_REPL);
        SyncReplConfig config = (SyncReplConfig) capability.getConfig();
        IpConfig clusterIpConfig = config.getClusterIpConfig();
        try {
            if (clusterIpConfig == null) {
                throw new Exception("Can not have empty cluster IP in synchronous replication configuration.");
            }
            HostUtil.validateIpConfig(clusterIpConfig.getIpAddress(), clusterIpConfig.getGateway(),
                    clusterIpConfig.getNetmask(), clusterIpConfig.getVlanId());
            validateClusterIpGoodForSyncRepl(clusterIpConfig, genericServiceGroup.getId());
        } catch (Throwable ex) {
            throw new ServiceGroupException(ex);
        }
    }

    /*
     * Validation for Sync Replication:
     * 1. Both primary and secondary information should have values for Sync Replication.
     * 2. Check if the incoming private ip and port belong to this VMstore and the port is not already in use.
     * 3. Check if the ips belong to this local or peer are unique.
     */
    private void validateVmStoreInfo(GenericServiceGroup genericServiceGroup) throws ServiceGroupException {
        ServiceGroupCapabilityConfig capability = genericServiceGroup.getCapability(ServiceGroupCapabilityType.SYNC_REPL);
        SyncReplConfig config = (SyncReplConfig) capability.getConfig();
        SyncReplVmStoreInfo thisVmStoreInfo = config.getThisVmStoreInfo();
        List<SyncReplVmStoreInfo> otherVmStoreInfo = config.getOtherVmStoresInfo();
        // A local entry and at least one peer are required.
        if (thisVmStoreInfo == null || otherVmStoreInfo.size() == 0) {
            throw new ServiceGroupException("Please specify at least 2 VMstore information.");
        }

        // 2. check if the replication IP and port are valid settings for local & peer vmstore
        validateSyncReplVmStoreInfo(thisVmStoreInfo, true);
        for (SyncReplVmStoreInfo info : otherVmStoreInfo) {
            validateSyncReplVmStoreInfo(info, false);
        }
        // 3. check if the IP addresses in the configuration are unique
        if (thisVmStoreInfo.getIpAddress().equals(otherVmStoreInfo.iterator().next().getIpAddress())) {
            throw new ServiceGroupException("Primary and secondary VMstore can not have the same IP address., "
                    + "please enter unique IP address for each VMstore.");
        }
    }

    /*
     * Validate if the service groups contains syncrepl capability.
     */
    private void validateSyncReplCapability(GenericServiceGroup genericServiceGroup) throws ServiceGroupException {
        ServiceGroupCapabilityConfig capability = genericServiceGroup.getCapability(ServiceGroupCapabilityType.SYNC_REPL);
        if (capability == null) {
            throw new ServiceGroupException("ServiceGroup " + genericServiceGroup.getName()
                    + " does not have synchronous replication capability, please add the capability in your service group.");
        }
    }

    /*
     * Validate if the incoming service group's cluster IP is unique.
     */
    private void validateClusterIpGoodForSyncRepl(IpConfig clusterIpConfig, String svgId) throws ServiceGroupException {
        // This reads the current service group list without refreshing it from persistence.
        Collection<GenericServiceGroup> syncReplServiceGroups = getSyncReplServiceGroups();
        for (GenericServiceGroup sg : syncReplServiceGroups) {
            SyncReplConfig config = sg.getSyncReplConfig();
            // The group being validated is skipped by ID, so an update that keeps its own cluster
            // IP passes.
            if (config.getClusterIpConfig().getIpAddress().equals(clusterIpConfig.getIpAddress())
                    && !sg.getId().equals(svgId)) {
                throw new ServiceGroupException("This cluster IP " + clusterIpConfig.getIpAddress()
                        + " is already used by service group " + sg.getName() + ", please pick another IP address.");
            }
        }
    }

    @VisibleForTesting
    @Override
    public Collection<GenericServiceGroup> getSyncReplServiceGroups() {
        return getServiceGroupByCapability(ServiceGroupCapabilityType.SYNC_REPL);
    }

    @Override
    public Collection<GenericServiceGroup> getServiceGroupByCapability(ServiceGroupCapabilityType type) {
        return filterServiceGroupByCapability(getServiceGroups(), type);
    }

    /**
     * Unlike getSyncReplServiceGroups, this reloads the groups from persistence before filtering.
     */
    public Collection<GenericServiceGroup> refreshAndGetSyncReplServiceGroups() {
        return filterServiceGroupByCapability(persistence.refreshAndGetServiceGroups(),
                ServiceGroupCapabilityType.SYNC_REPL);
    }

    private Collection<GenericServiceGroup> filterServiceGroupByCapability(Collection<ServiceGroup> source,
            ServiceGroupCapabilityType type) {
        List<GenericServiceGroup> ret = new ArrayList<GenericServiceGroup>();
        for (ServiceGroup sg : source) {
            // Groups that are not GenericServiceGroup are never returned, whatever their
            // capabilities.
            if (sg instanceof GenericServiceGroup) {
                List<ServiceGroupCapabilityType> allTypes = ((GenericServiceGroup) sg).getAllCapabilities();
                if (allTypes.contains(type)) {
                    ret.add((GenericServiceGroup) sg);
                }
            }
        }
        return ret;
    }

    /*
     * Validates the replication IP, port and passphrase, checks that the port is not the
     * replication listening port and, for the local VMstore, that the IP belongs to this host.
     *
     * @throws ServiceGroupException
     */
    private void validateSyncReplVmStoreInfo(SyncReplParticipantInfo vmStoreInfo, boolean isLocalIp)
            throws ServiceGroupException {
        try {
            validateSyncReplVmStoreInfoAttributes(vmStoreInfo.getIpAddress(), vmStoreInfo.getPortNumber(),
                    vmStoreInfo.getAuthKey());
            validateSyncReplPort(vmStoreInfo.getPortNumber());
        } catch (Throwable e) {
            throw new ServiceGroupException(e);
        }
        // The host check runs only after the format checks have passed.
        if (isLocalIp && !Util.isCurrentHost(vmStoreInfo.getIpAddress())) {
            throw new ServiceGroupException("This replication IP does not belong to the local VmStore: "
                    + vmStoreInfo.getIpAddress() + ", please pick an IP address that is configured on this VMstore.");
        }
    }

    /**
     * This check validates the format of replication IP and port..
     */
    public static void validateSyncReplVmStoreInfoAttributes(String ip, String port, String authkey) throws Exception {
        HostUtil.validateHost(ip);
        // The port must be a number between 1024 and 32767.
        HostUtil.validatePortRange(port, 1024, 32767);
        if (StringUtils.isBlank(authkey)) {
            throw new Exception("Can not have empty passphrase for vmstore: " + ip);
        }
    }

    /*
     * At this point, the IP at endPoint is valid but needs to make sure that the port that is used is against the rules.
     * This port should not be the one used for listening to the replication.
     */
    @VisibleForTesting
    public void validateSyncReplPort(String port) throws ValidationException {
        SystemConfigValue value = new SystemConfigValue(port);
        PelvemexSystem pelvemexSystem = new PelvemexSystem();
        try {
            // A port equal to the configured local replication listening port is rejected; for
            // example, with that port set to 9999, "9999" fails as DUPLICATED_CONFIGURATION.
            if (pelvemexSystem.systemConfigEquals(SystemConfigKey.REPLICATION_LOCAL_SERVER_PORT, value)) {
                String message = Log.log(Log.Message.UI_SYNC_REPL_TEST_FAILED_PORT_IN_USE, port);
                throw new ValidationException(ValidationException.ValidationExceptionType.DUPLICATED_CONFIGURATION,
                        message);
            }
        } catch (PersistenceException e) {
            String message = Log.log(Log.Message.UI_SYNC_REPL_TEST_FAILED_ERROR_READ_CONFIG, port, e.getMessage());
            logger.error(message, e);
            throw new ValidationException(ValidationException.ValidationExceptionType.DEPENDENCY_CONFIG_REQUIRED,
                    message);
        }
    }

    @VisibleForTesting
    @Override
    public void updateServiceGroup(String groupId, String name, String description, String destSubdir,
            int alertLagThreshold, String replLinkId, boolean hfsEnabled) throws ServiceGroupException {
        logger.debug("Received updateServiceGroup request for service group ID= " + groupId + ", name=" + name);
        doesServiceGroupExist(groupId, name);
        persistence.updateServiceGroup(groupId, name, description, destSubdir, alertLagThreshold, replLinkId,
                hfsEnabled);
    }

    protected Semaphore getServiceGroupSemaphore(String svgID) {
        Semaphore newSvgSemaphore = new Semaphore(1);
        // putIfAbsent makes racing callers for the same ID share one semaphore; the caller that
        // loses the race drops its new one and uses the stored one.
        Semaphore svgSemaphore = serviceGroupSemaphoreMap.putIfAbsent(svgID, newSvgSemaphore);
        if (svgSemaphore == null) {
            return newSvgSemaphore;
        }
        return svgSemaphore;
    }

    @Override
    public void updateGenericServiceGroup(GenericServiceGroup newGroup)
            throws TException, SyncReplFSException, PelvemexException, InterruptedException {
        logger.debug("Received updateGenericServiceGroup request for service group: " + newGroup);
        String existingID = newGroup.getId();
        Semaphore semaphore = getServiceGroupSemaphore(existingID);
        try {
            // The fair read lock is taken before the per-group semaphore and both are released in
            // the finally block, so updates to different groups run side by side while anything
            // holding the write side of globalLock waits for all of them.
            globalLock.readLock().lock();
            // At most one update per group ID proceeds at a time, because every caller gets the
            // same single-permit semaphore for that ID.
            semaphore.acquire();

            ServiceGroup svgInDb = getServiceGroup(existingID);
            newGroup.setId(existingID);

            serviceGroupPersistValidation(newGroup);
            validateGenericServiceGroup(newGroup, true);

            // check client error
            validateUpdateRequest(newGroup, svgInDb);
            SyncReplConfig oldSyncReplConfig = svgInDb.getSyncReplConfig();
            SyncReplConfig newSyncReplConfig = newGroup.getSyncReplConfig();
            long syncReplId = -1;
            SyncReplParticipantInfo quorum = null;
            // The sync repl capability can be neither added nor removed through an update; an
            // update goes on only when both the stored and the incoming group have it, or neither
            // does.
            if (((oldSyncReplConfig == null) && (newSyncReplConfig != null))
                    || ((oldSyncReplConfig != null) && (newSyncReplConfig == null))) {
                throw new ServiceGroupException(
                        "Can not add/delete syncrepl config from existing service group");
            }

            if ((oldSyncReplConfig != null) && (newSyncReplConfig != null)) {
                // The stored syncReplId and version always replace whatever the request carries,
                // so an update cannot retarget another sync repl instance.
                syncReplId = oldSyncReplConfig.getSyncReplId();
                newGroup.getSyncReplConfig().setSyncReplId(syncReplId);
                newGroup.getSyncReplConfig().setVersion(oldSyncReplConfig.getVersion());
                quorum = newSyncReplConfig.getQuorumServerInfo();
                // The timestamp never moves backwards; for example, stored 2000 and incoming 1500
                // leaves 2000.
                if (oldSyncReplConfig.getLastUpdatedTimestamp() > newSyncReplConfig.getLastUpdatedTimestamp()) {
                    // Keep the newer, stored timestamp
                    newSyncReplConfig.setLastUpdatedTimestamp(oldSyncReplConfig.getLastUpdatedTimestamp());
                }
            }

            // A key missing from this map is treated as unchanged wherever it is read below.
            Map<String, Boolean> configChangedStatus = checkConfigurationChagedStatus(oldSyncReplConfig,
                    newSyncReplConfig, svgInDb, newGroup);

            //First persist the fs/cluster IP changes & then persist the Json.

            // Update FS and Cluster IP Changes. This is a no-op unless the sync repl config,
            // cluster IP, service group attributes or sync repl alert thresholds changed.
            syncReplFSChanges(configChangedStatus, newGroup, syncReplId, oldSyncReplConfig, newSyncReplConfig, svgInDb,
                    quorum);

            // Check if service group attribute or sync replication configs are changed, if so, persist into the DB
            if (configChangedStatus.get("isSyncReplAlertThresholdChanged") != null
                    && configChangedStatus.get("isSyncReplAlertThresholdChanged").booleanValue()) {
                // The alert threshold timestamp is set before persisting, so the stored JSON
                // carries the change time.
                newSyncReplConfig.getAlertThreshold().setLastUpdatedTimestamp(System.currentTimeMillis());
            }
            List<String> configNamesForDb = new ArrayList<>();
            configNamesForDb.add("isServiceGroupAttributesChanged");
            configNamesForDb.add("isSyncReplConfigChanged");
            configNamesForDb.add("isQoSPolicyChanged");
            configNamesForDb.add("isSnapshotScheduleChanged");
            configNamesForDb.add("isSyncReplAlertThresholdChanged");
            if (ifConfigChanged(configChangedStatus, configNamesForDb)) {
                logger.debug("Trying to persist new ServiceGroup config into JSON DB.");
                try {
                    // A stored quota config always overrides the request's. If none is stored, any
                    // quota config in the request is persisted as is.
                    QuotaConfig quotaConfig = svgInDb.getQuotaConfig();
                    if (quotaConfig != null) {
                        // Copy if exist quota config, we do not allow changes to quota config within an update SVG call
                        newGroup.setQuotaConfig(quotaConfig);
                    }
                    persistence.updateGenericServiceGroup(newGroup);
                    CrashpointManagerImpl.getInstance().debugPoint(
                            "com.pelvemex.svg.manager.ServiceGroupManagerImpl.SyncReplUpdateCrashAfterPersistence");
                } catch (Throwable ex) {
                    // The rollback reapplies the stored group's config to the file system and
                    // recreates the old cluster IP, but only for the parts flagged as changed.
                    logger.debug("Failed to persist updated SG. trying to undo FS and cluster IP.");
                    // try to rollback the FS changes (by reapplying old config)
                    if ((configChangedStatus.get("isSyncReplConfigChanged") != null)
                            && configChangedStatus.get("isSyncReplConfigChanged").booleanValue()) {
                        // We might fail in case FS is also down
                        updateFsSyncReplConfig((GenericServiceGroup) svgInDb, syncReplId, quorum);
                    }
                    // If changed , try to revert back to old ips
                    if ((configChangedStatus.get("isClusterIpChanged") != null)
                            && configChangedStatus.get("isClusterIpChanged").booleanValue()) {
                        // We might fail in case CLI is also down
                        createClusterIp(oldSyncReplConfig);
                    }
                    // Throw the original exception regardless of whether the Rollback was successful or not
                    throw ex;
                }
                logger.debug("Persisting new ServiceGroup config was successful...");
            }
        } catch (TException | SyncReplFSException | PelvemexException | InterruptedException e) {
            logger.debug(Log.backtrace(e));
            logger.error("Updating service group config failed, please retry. " + ExceptionUtils.getMessage(e));
            throw e;
        } finally {
            semaphore.release();
            globalLock.readLock().unlock();
        }
    }


    private void syncReplFSChanges(Map<String, Boolean> configChangedStatus, GenericServiceGroup newGroup,
            long syncReplId, SyncReplConfig oldSyncReplConfig, SyncReplConfig newSyncReplConfig,
            ServiceGroup svgInDb, SyncReplParticipantInfo quorum)
            throws TException, SyncReplFSException, ServiceGroupException, PelvemexException {
        // First change config on FS and then cluster IP.
        if ((oldSyncReplConfig != null) && (newSyncReplConfig != null)) {
            List<String> configNamesForFS = new ArrayList<>();
            configNamesForFS.add("isSyncReplConfigChanged");
            configNamesForFS.add("isClusterIpChanged");
            configNamesForFS.add("isServiceGroupAttributesChanged");
            configNamesForFS.add("isSyncReplAlertThresholdChanged");
            // A change to attributes or alert thresholds alone also pushes the whole config to the
            // file system, since the FS config carries name, description and thresholds.
            if (ifConfigChanged(configChangedStatus, configNamesForFS)) {
                SyncReplErrorCode errorCode = updateFsSyncReplConfig(newGroup, syncReplId, quorum);

                // Any code other than SyncReplErrNoError aborts before the cluster IP is touched.
                if (!errorCode.equals(SyncReplErrorCode.SyncReplErrNoError)) {
                    throw new SyncReplFSException(errorCode);
                }
                CrashpointManagerImpl.getInstance().debugPoint(
                        "com.pelvemex.svg.manager.ServiceGroupManagerImpl.SyncReplUpdateCrashBeforeClusterIp");
                // The cluster IP changes only after the file system has accepted the new config.
                // If the IP change fails, the file system gets the stored group's config again and
                // the error is rethrown, so nothing reaches the DB.
                if ((configChangedStatus.get("isClusterIpChanged") != null)
                        && configChangedStatus.get("isClusterIpChanged").booleanValue()) {
                    try {
                        logger.debug(
                                "Trying to update cluster IP config with new config: "
                                        + newSyncReplConfig.getClusterIpConfig()
                                        + "; old config: " + oldSyncReplConfig.getClusterIpConfig());
                        updateClusterIp(oldSyncReplConfig, newSyncReplConfig);
                        logger.debug("Cluster IP config update was successful.");
                    } catch (Throwable e) {
                        // We might fail in case CLI is also down
                        // Handle the error, then try to rollback the FS changes (by reapplying old config)
                        handleClusterIpConfigurationError(e, svgInDb.getName());
                        updateFsSyncReplConfig((GenericServiceGroup) svgInDb, syncReplId, quorum);
                        throw e;
                    }
                }
                CrashpointManagerImpl.getInstance().debugPoint(
                        "com.pelvemex.svg.manager.ServiceGroupManagerImpl.SyncReplUpdateCrashAfterClusterIp");
                // if sync replication config or cluster ip is changed,
                // sync replication config time stamp should change as well.
                newSyncReplConfig.setLastUpdatedTimestamp(System.currentTimeMillis());
            }
        }
    }

    /**
     * Preconditions: at least one peer entry, a cluster IP config and an alert threshold. Peer and
     * witness ports must be numeric, or parseInt throws NumberFormatException.
     */
    private SyncReplErrorCode updateFsSyncReplConfig(GenericServiceGroup sg, long syncReplId,
            SyncReplParticipantInfo quorum) throws TException {
        SyncReplConfig config = sg.getSyncReplConfig();

        // Only the first replication peer is used.
        SyncReplConnectionParameters conParam = new SyncReplConnectionParameters(
                config.getThisVmStoreInfo().getIpAddress(), config.getOtherVmStoresInfo().get(0).getIpAddress(),
                Integer.parseInt(config.getOtherVmStoresInfo().get(0).getPortNumber()),
                config.getOtherVmStoresInfo().get(0).getAuthKey(), config.getClusterIpConfig().getIpAddress(),
                quorum == null ? null : quorum.getIpAddress(), quorum == null ? 0 : Integer.parseInt(quorum.getPortNumber()),
                quorum == null ? null : quorum.getAuthKey());

        String myIp = config.getThisVmStoreInfo().getIpAddress();
        String peerIp = config.getOtherVmStoresInfo().get(0).getIpAddress();
        String peerAuthkey = config.getOtherVmStoresInfo().get(0).getAuthKey();
        int peerPort = Integer.parseInt(config.getOtherVmStoresInfo().get(0).getPortNumber());

        // The witness name comes from sg's own config, while the witness endpoint comes from the
        // quorum argument. With no witness in sg the name sent is an empty string.
        SyncReplCreateOtherInfo otherInfo = new SyncReplCreateOtherInfo(sg.getName(), sg.getDescription(),
                sg.getCreatorType().name(), config.isPrimary(), config.getClusterIpConfig().getIpAddress(),
                config.getClusterIpConfig().getNetmask(), config.getClusterIpConfig().getGateway(),
                config.getClusterIpConfig().getVlanId(),
                config.getAlertThreshold().getSyncReplErrorAlertInitialDelayInSecs(),
                config.getAlertThreshold().getSyncReplErrorAlertIntervalInSecs(),
                config.getAlertThreshold().getSyncReplOutOfSyncAlertInitialDelayInSecs(),
                config.getAlertThreshold().getSyncReplOutOfSyncAlertIntervalInSecs(),
                myIp,
                peerIp,
                peerAuthkey,
                peerPort,
                config.getQuorumServerInfo() == null ? "" : config.getQuorumServerInfo().getName());
        ModifySyncReplConfigArgs modArgs = new ModifySyncReplConfigArgs(conParam, otherInfo);
        SyncReplErrorCode errorCode = getSyncReplService().modifySyncReplConfig(syncReplId, modArgs);
        return errorCode;
    }
}
