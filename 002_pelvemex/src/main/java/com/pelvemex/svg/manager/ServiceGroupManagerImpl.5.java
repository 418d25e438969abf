package com.pelvemex.svg.manager;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.qos.model.VirtualMachineQoSConfig;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.shared.IpConfig;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.ServiceGroupMember;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.svg.model.capability.quota.QuotaConfig;
import com.pelvemex.svg.model.capability.snapshot.SnapshotScheduleConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplAlertThresholdDataModel;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfig;
import com.pelvemex.svg.persist.ServiceGroupPersistence;
import com.pelvemex.syncrepl.model.QuorumServer;
import com.pelvemex.syncrepl.model.SyncReplVmStoreInfo;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.PelvemexException;
import com.pelvemex.vm.vcenter.UuidAssociation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;

public class ServiceGroupManagerImpl implements ServiceGroupManager, ManagementService, EventSubscriber {
    protected static PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("svg");

    protected static ServiceGroupPersistence persistence;

    protected ConcurrentHashMap<String, Semaphore> serviceGroupSemaphoreMap = new ConcurrentHashMap<>();

    /**
     * Both svgInDb and newGroup are cast to GenericServiceGroup, so validateUpdateRequest must run
     * first to reject failover groups. Cluster IP changes are recorded under their own key and are
     * also folded into isSyncReplConfigChanged.
     */
    private Map<String, Boolean> checkConfigurationChagedStatus(SyncReplConfig oldConfig, SyncReplConfig newConfig,
            ServiceGroup svgInDb, GenericServiceGroup newGroup) {
        Map<String, Boolean> configChangedStatus = new HashMap<>();
        configChangedStatus.put("isSyncReplConfigChanged", isSyncReplConfigChanged(oldConfig, newConfig));
        configChangedStatus.put("isClusterIpChanged", isClusterIpChanged(oldConfig, newConfig));
        configChangedStatus.put("isQoSPolicyChanged", isQoSPolicyChanged((GenericServiceGroup) svgInDb, newGroup));
        configChangedStatus.put("isSnapshotScheduleChanged", isSnapshotScheduleChanged((GenericServiceGroup) svgInDb, newGroup));
        configChangedStatus.put("isServiceGroupAttributesChanged",
                isServiceGroupAttributesChanged(svgInDb, newGroup));
        configChangedStatus.put("isSyncReplAlertThresholdChanged",
                isAlertThresholdChanged(oldConfig, newConfig));

        return configChangedStatus;
    }

    private boolean ifConfigChanged(Map<String, Boolean> configChangedStatus, List<String> configNames) {
        for (String configName : configNames) {
            // Every name in configNames must be one of the six keys put by
            // checkConfigurationChagedStatus. Any other name maps to null, and unboxing that null
            // throws a NullPointerException.
            if (configChangedStatus.get(configName)) {
                return true;
            }
        }
        return false;
    }

    private boolean isServiceGroupAttributesChanged(ServiceGroup oldSvg, GenericServiceGroup newSvg) {

        if (isAttributeChanged(oldSvg.getName(), newSvg.getName())) {
            logger.debug("SG name has changed from " + oldSvg.getName() + " to " + newSvg.getName());
            return true;
        }

        if (isStringAttributeChanged(oldSvg.getDescription(), newSvg.getDescription())) {
            logger.debug("SG description has changed from " + oldSvg.getDescription() + " to " + newSvg
                    .getDescription());
            return true;
        }

        if (isAttributeChanged(oldSvg.getCreatorType(), newSvg.getCreatorType())) {
            logger.debug("SG creatorType has changed from " + oldSvg.getCreatorType() + " to " + newSvg
                    .getCreatorType());
            return true;
        }

        return false;
    }

    /**
     * This is null-safe equality: two nulls are equal, and one null is a change. Otherwise
     * o1.equals decides.
     */
    private boolean isAttributeChanged(Object o1, Object o2) {
        if (o1 == null && o2 == null) {
            return false;
        }

        if ((o1 == null && o2 != null) || (o1 != null && o2 == null)) {
            return true;
        }
        return !o1.equals(o2);
    }

    /**
     * Null, empty and whitespace-only descriptions all count as the same value. For example, null
     * against "  " is no change. Name and creator type use isAttributeChanged instead, so there
     * null against "" is a change.
     */
    private boolean isStringAttributeChanged(String s1, String s2) {
        if (StringUtils.isBlank(s1) && StringUtils.isBlank(s2)) {
            return false;
        }
        if (StringUtils.isBlank(s1) && !StringUtils.isBlank(s2)) {
            return true;
        }

        if (!StringUtils.isBlank(s1) && StringUtils.isBlank(s2)) {
            return true;
        }

        if (s1.equals(s2)) {
            return false;
        }

        return true;
    }

    /**
     * The stored and new QoS support flags are compared first. When both groups support QoS, both
     * configs must be non-null, and only the max and min normalized IOPS are compared.
     */
    private boolean isQoSPolicyChanged(GenericServiceGroup oldSvg, GenericServiceGroup newSvg) {
        if (!oldSvg.isSupported(ServiceGroupCapabilityType.QOS) && !newSvg.isSupported(
                ServiceGroupCapabilityType.QOS)) {
            return false;
        }

        if (oldSvg.isSupported(ServiceGroupCapabilityType.QOS) != newSvg.isSupported(
                ServiceGroupCapabilityType.QOS)) {
            return true;
        }

        VirtualMachineQoSConfig oldConfig = oldSvg.getQoSConfig();
        VirtualMachineQoSConfig newConfig = newSvg.getQoSConfig();
        return oldConfig.getMaxNormalizedIops() != newConfig.getMaxNormalizedIops() ||
                oldConfig.getMinNormalizedIops() != newConfig.getMinNormalizedIops();
    }

    /**
     * Schedules are compared with equals only when both groups support snapshots. Gaining or
     * losing support counts as a change.
     */
    private boolean isSnapshotScheduleChanged(GenericServiceGroup oldSvg, GenericServiceGroup newSvg) {
        if (!oldSvg.isSupported(ServiceGroupCapabilityType.SNAPSHOT) && !newSvg.isSupported(
                ServiceGroupCapabilityType.SNAPSHOT)) {
            return false;
        }

        if (oldSvg.isSupported(ServiceGroupCapabilityType.SNAPSHOT) != newSvg.isSupported(
                ServiceGroupCapabilityType.SNAPSHOT)) {
            return true;
        }

        SnapshotScheduleConfig oldSnapshotScheduleConfig = oldSvg.getSnapshotSchedule();
        SnapshotScheduleConfig newSnapshotScheduleConfig = newSvg.getSnapshotSchedule();

        if (oldSnapshotScheduleConfig.equals(newSnapshotScheduleConfig)) {
            return false;
        }
        return true;
    }

    /**
     * Only quota type, accounting mode, limit and alert threshold are compared. Two nulls mean no
     * change, and exactly one null means a change.
     */
    private boolean isQuotaConfigChanged(QuotaConfig oldConfig, QuotaConfig newConfig) {
        if (oldConfig == null && newConfig == null) {
            logger.debug("Both old and new quota configs are null.");
            return false;
        } else if (oldConfig != null && newConfig != null) {
            logger.debug("Old quota config: " + oldConfig.toString());
            logger.debug("New quota config: " + newConfig.toString());

            return !new EqualsBuilder()
                    .append(oldConfig.getQuotaType(), newConfig.getQuotaType())
                    .append(oldConfig.getQuotaSpaceAccountingMode(), newConfig.getQuotaSpaceAccountingMode())
                    .append(oldConfig.getLimitGiB(), newConfig.getLimitGiB())
                    .append(oldConfig.getAlertThreshold(), newConfig.getAlertThreshold())
                    .isEquals();
        } else {
            logger.debug("Either old or new quota config is null.");
            return true;
        }
    }

    /**
     * This logs the error and raises the cluster IP failure message. It does not rethrow e, so the
     * caller carries on.
     */
    private void handleClusterIpConfigurationError(final Throwable e, final String svgName)
            throws ServiceGroupException {
        logger.error(e.toString());
        logger.debug(Log.backtrace(e));

        Log.log(Log.Message.SYNC_REPL_CLUSTER_IP_CONFIG_FAILURE, svgName);
    }

    /**
     * Checks run in this order: exists, not a failover group, same submount, sync replication
     * config not removed, createAsPrimary unchanged. Adding a sync replication config to a group
     * that had none is allowed. The stored submount must be non-null.
     */
    private void validateUpdateRequest(GenericServiceGroup newGroup, ServiceGroup svgInDb)
            throws ServiceGroupException {
        if (svgInDb == null) {
            logger.debug("Validation failed because service group is not found in DB. id=" + newGroup.getId() + ", " +
                    "name=" + newGroup.getName());
            throw new ServiceGroupException("Can not find this service group to update: id=" + newGroup.getId() + ", " +
                    "name=" + newGroup.getName() + ". Please make sure the service group does exist.");
        }

        if (svgInDb.isFailoverGroup()) {
            logger.debug("Validation failed because service group type is not expected. id=" + newGroup.getId() + "," +
                    " name=" + newGroup.getName());
            throw new ServiceGroupException("Can not update a non-generic service group with a generic service group:" +
                    " id=" + newGroup.getId() + ". Please make sure you " +
                    "are updating the compatible service group.");
        }

        // A group that is not a failover group is treated as generic here.
        String oldSubmount = ((GenericServiceGroup) svgInDb).getSubmount();
        String newSubmount = newGroup.getSubmount();
        if (!oldSubmount.equals(newSubmount)) {
            logger.debug("Validation failed because user is trying to change submount, which is an unsupported " +
                    "operation.");
            throw new ServiceGroupException("Can not modify service group submount. Please delete this service group " +
                    "and create a new one.");
        }

        if (svgInDb.getSyncReplConfig() != null && newGroup.getSyncReplConfig() == null) {
            logger.debug("Validation failed because user is trying to illegally remove Synchronous Replication " +
                    "configuration.");
            throw new ServiceGroupException("Removing the Synchronous Replication configuration from the service " +
                    "group is not allowed, please delete this " + "service group and create a new one.");
        }

        // This keeps this VMstore's createAsPrimary flag stable, which the assertion in
        // isSyncReplVmStoreInfoChanged relies on.
        if (svgInDb.getSyncReplConfig() != null && newGroup.getSyncReplConfig() != null &&
                svgInDb.getSyncReplConfig().getThisVmStoreInfo().getCreateAsPrimary() != newGroup.getSyncReplConfig()
                        .getThisVmStoreInfo().getCreateAsPrimary()) {
            logger.debug("Validation failed because user is trying to change the createAsPrimary flag which is not " +
                    "allowed in update API.");
            throw new ServiceGroupException("Can not change the createAsPrimary flag through update API.");
        }
    }

    /**
     * If either config is null, the result is false, so adding sync replication is not reported
     * here.
     */
    private boolean isSyncReplConfigChanged(SyncReplConfig oldConfig, SyncReplConfig newConfig) {
        if (oldConfig == null || newConfig == null) {
            // Nothing to compare unless both configs are present.
            return false;
        }

        if (isSyncReplVmStoreInfoChanged(oldConfig, newConfig) || isClusterIpChanged(oldConfig, newConfig)) {
            return true;
        }

        final QuorumServer oldQuorumServer = oldConfig.getQuorumServerInfo();
        final QuorumServer newQuorumServer = newConfig.getQuorumServerInfo();

        // Two null quorum servers mean no change. A non-null old server against a null new one is
        // a change, because equals(null) is false.
        if ((oldQuorumServer == null && newQuorumServer != null) ||
                (oldQuorumServer != null && !oldQuorumServer.equals(newQuorumServer))) {
            return true;
        }

        return false;
    }

    /**
     * Peer VMstores are compared as a set, so order is ignored: [A,B] and [B,A] count as
     * unchanged. Duplicates are not counted: [A,A,B] and [A,B,B] have the same size and contain
     * each other, so they also count as unchanged.
     */
    private boolean isSyncReplVmStoreInfoChanged(SyncReplConfig oldConfig, SyncReplConfig newConfig) {
        if (oldConfig == null || newConfig == null) {
            return false;
        }

        SyncReplVmStoreInfo oldThisVmStore = oldConfig.getThisVmStoreInfo();
        SyncReplVmStoreInfo newThisVmStore = newConfig.getThisVmStoreInfo();

        // Assertions run only with -ea. validateUpdateRequest already rejects a change to this
        // VMstore's createAsPrimary flag.
        assert (oldThisVmStore.getCreateAsPrimary() ==
                newThisVmStore.getCreateAsPrimary()) : "Current VMstore's createdAsPrimary boolean has been changed. " +
                "Something went wrong!";

        if (!oldThisVmStore.equals(newThisVmStore)) {
            logger.debug("Current Vmstore config has been changed: oldThisVmStore = " + oldThisVmStore
                    .toString() + "; newThisVmStore = " + newThisVmStore.toString());
            return true;
        }

        List<SyncReplVmStoreInfo> oldOtherVmStore = oldConfig.getOtherVmStoresInfo();
        List<SyncReplVmStoreInfo> newOtherVmStore = newConfig.getOtherVmStoresInfo();

        // When assertions are enabled, both peer lists must be non-empty, or get(0) throws.
        assert (oldOtherVmStore.get(0).getCreateAsPrimary() == newOtherVmStore.get(0).getCreateAsPrimary()) : "Peer " +
                "VMstore's createdAsPrimary boolean has been changed. Something went wrong!";

        if (oldOtherVmStore.size() != newOtherVmStore.size()) {
            logger.debug("Number of VMstore on the other side has changed from " + oldOtherVmStore
                    .size() + " to " + newOtherVmStore.size());
            return true;
        } else {

            for (SyncReplVmStoreInfo oldVmStoreInfo : oldOtherVmStore) {
                if (!newOtherVmStore.contains(oldVmStoreInfo)) {
                    logger.debug("oldVmStoreInfo is missing from new VMstore info from the other side: " + oldVmStoreInfo);
                    return true;
                }
            }
            for (SyncReplVmStoreInfo newVmStoreInfo : newOtherVmStore) {
                if (!oldOtherVmStore.contains(newVmStoreInfo)) {
                    logger.debug("There is an additional vmstore info: " + newVmStoreInfo);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isAlertThresholdChanged(SyncReplConfig oldConfig, SyncReplConfig newConfig) {
        // A threshold that is added, removed or differs by equals counts as a change.
        if (oldConfig == null || newConfig == null) {
            // Nothing to compare unless both configs are present.
            return false;
        }

        SyncReplAlertThresholdDataModel oldThresholdModel = oldConfig.getAlertThreshold();
        SyncReplAlertThresholdDataModel newThresholdModel = newConfig.getAlertThreshold();

        if (oldThresholdModel == null && newThresholdModel == null) {
            return false;
        } else if (oldThresholdModel == null && newThresholdModel != null) {
            return true;
        } else if (oldThresholdModel != null && newThresholdModel == null) {
            return true;
        } else if (!oldThresholdModel.equals(newThresholdModel)) {
            return true;
        }

        return false;
    }

    private boolean isClusterIpChanged(SyncReplConfig oldConfig, SyncReplConfig newConfig) {
        if (oldConfig == null || newConfig == null) {
            // Nothing to compare unless both configs are present.
            return false;
        }
        // The stored cluster IP config must be non-null. A new null config counts as a change.
        IpConfig oldIpConfig = oldConfig.getClusterIpConfig();
        IpConfig newIpConfig = newConfig.getClusterIpConfig();
        if (!oldIpConfig.equals(newIpConfig)) {
            logger.debug(
                    "Cluster IP config has changed from " + oldIpConfig.toString() + " to " + newIpConfig.toString());
            return true;
        }
        return false;
    }

    /**
     * Update a failover group in database.
     *
     * @param fog failoverGroup
     */
    @Override
    @VisibleForTesting
    public void updateFailoverGroup(FailoverGroup fog) throws ServiceGroupException {
        // The null check comes before the lock assertion so that fog.toString is never called on
        // null. The lock requirement is enforced only when assertions are enabled.
        if (fog == null) {
            throw new ServiceGroupException("Failed to update. Failover group is empty.");
        }
        // Ensure FailoverGroup updates are guarded by the common lock.
        assert lock.isHeldByCurrentThread() :
                "Attempt to update " + "FailoverGroup " + fog
                        .toString() + " without Service Group Manager lock held.";
        persistence.updateFailoverGroup(fog);
    }

    @Override
    public ServiceGroup deleteServiceGroup(String id, boolean reUseTegileClusterIpAddress, boolean forceDelete) throws PelvemexException,
            InterruptedException {
        // Public deletes are always soft. Only the protected overload can hard-delete.
        return deleteServiceGroup(id, true, reUseTegileClusterIpAddress, forceDelete);
    }

    @Override
    @VisibleForTesting
    public ServiceGroup deleteServiceGroup(String id) throws PelvemexException, InterruptedException {
        // Soft delete, without reusing the cluster IP address and without forcing.
        return deleteServiceGroup(id, true, false, false);
    }

    protected ServiceGroup deleteSrmServiceGroup(String id, boolean soft) throws PelvemexException,
            InterruptedException {
        try {
            // A soft delete looks up only active records. A hard delete also finds records of the
            // other type, so a group that was already soft-deleted can still be removed.
            ServiceGroup domainServiceGroup = getServiceGroup(id,
                    soft ? ServiceGroupManager.IncludeRecordType.ACTIVE_ONLY
                            : ServiceGroupManager.IncludeRecordType.BOTH);
            if (domainServiceGroup == null) {
                return null;
            }

            try {
                // A failure to delete snapshot schedules is logged and swallowed, so the group
                // record is still deleted.
                logger.debug("Deleting service group " + id + " snapshot schedules.");
                deleteServiceGroupSnapshotSchedules(id);
            } catch (Throwable e) {
                logger.debug("Error deleting snapshot schedules for service group " + id + ":" + Log.backtrace(e));
            }
            domainServiceGroup = persistence.deleteServiceGroup(id, soft);
            // The group's semaphore is dropped only after the persistence delete returns without
            // throwing.
            serviceGroupSemaphoreMap.remove(id);

            if (domainServiceGroup != null && CollectionUtils.isNotEmpty(domainServiceGroup.getAllMembers())) {
                List<String> vmIds = new ArrayList<>();

                for (ServiceGroupMember member : domainServiceGroup.getAllMembers()) {
                    // Members whose ID has no instance UUID are logged and skipped. Replication
                    // configs are removed only for the members that map.
                    String vmId = UuidAssociation.getInstance().getInstanceUuid(member.getId());
                    if (vmId == null) {
                        Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, member.getId());
                    } else {
                        vmIds.add(vmId);
                    }
                }

                if (CollectionUtils.isNotEmpty(vmIds)) {
                    try {
                        logger.debug("Deleting repl configs for service group " + id);
                        getReplManager().removeAllReplConfigsForVmIds(vmIds);
                    } catch (com.pelvemex.api.rest.v110.dto.PelvemexException e) {
                        logger.error("Unable to disable replication configuration for service group members"
                                + " after deleting group " + id);
                    }
                }
            } else {
                logger.debug("No members or service group found for Id " + id + " to clean up repl configs.");
            }

            return domainServiceGroup;
        } catch (PelvemexException e) {
            logger.debug(Log.backtrace(e));
            logger.error("System configuration failed, please either retry or notify support, " + e.toString());
            throw e;
        }
    }

    protected ServiceGroup deleteServiceGroup(String id, boolean soft, boolean reuseTegileClusterIpAddress,
            boolean forceDelete) throws PelvemexException, InterruptedException {
        ServiceGroup domainServiceGroup = getServiceGroup(id,
                soft ? ServiceGroupManager.IncludeRecordType.ACTIVE_ONLY
                        : ServiceGroupManager.IncludeRecordType.BOTH);
        if (domainServiceGroup == null) {
            return null;
        }

        // This is an exact class match, not instanceof. A subclass of either type falls through to
        // the error branch and returns null without deleting anything.
        if (domainServiceGroup.getClass().equals(GenericServiceGroup.class)) {
            // A generic group that has a sync replication config takes the sync replication delete
            // path and receives the cluster IP and force flags. The other paths take only the soft
            // flag.
            if (domainServiceGroup.getSyncReplConfig() != null) {
                return deleteSyncReplServiceGroup(id, soft, reuseTegileClusterIpAddress, forceDelete);
            } else {
                return deleteGenericServiceGroup(id, soft);
            }
        } else if (domainServiceGroup.getClass().equals(FailoverGroup.class)) {
            return deleteSrmServiceGroup(id, soft);
        } else {
            logger.error("Can not find this service group type: " + domainServiceGroup);
            return null;
        }
    }

}
