/*
 * Converts service-group records between their persisted form and the in-memory model, in both
 * directions, using only static methods. Loading starts at adaptToServiceGroups, which filters
 * records by soft-delete state through shouldSkipRecord and passes each remaining record to
 * adaptToServiceGroup. That method builds either a FailoverGroup, or a GenericServiceGroup whose
 * membership manager and capability manager are rebuilt from the record's rule and capability
 * list. Several nested-value helpers for sync replication, snapshots, IP settings and quorum
 * servers come in pairs, one per direction. updatePersistedFailoverGroupProperties writes model
 * fields onto an existing record instead of creating one, and the only shared state is the logger
 * and a throttling key registered when the class loads.
 */
package com.pelvemex.svg.persist;

import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.qos.model.VirtualMachineQoSConfig;
import com.pelvemex.qos.persist.PersistedVirtualMachineQoSConfig;
import com.pelvemex.quota.model.QuotaError;
import com.pelvemex.quota.model.QuotaSpaceAccountingMode;
import com.pelvemex.quota.model.QuotaType;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.shared.IpConfig;
import com.pelvemex.svg.manager.capability.DefaultCapabilityManager;
import com.pelvemex.svg.manager.capability.ServiceGroupCapabilityManager;
import com.pelvemex.svg.manager.rules.ServiceGroupMembershipManager;
import com.pelvemex.svg.manager.rules.ServiceGroupRules;
import com.pelvemex.svg.manager.rules.StaticServiceGroupMembershipManager;
import com.pelvemex.svg.manager.rules.SubmountBasedMembershipManager;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.ServiceGroupMember;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityConfig;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.svg.model.capability.qos.QosCapabilityConfig;
import com.pelvemex.svg.model.capability.quota.QuotaAlertThreshold;
import com.pelvemex.svg.model.capability.quota.QuotaCapabilityConfig;
import com.pelvemex.svg.model.capability.quota.QuotaConfig;
import com.pelvemex.svg.model.capability.repl.ReplCapabilityConfig;
import com.pelvemex.svg.model.capability.repl.ReplicationCapabilityConfig;
import com.pelvemex.svg.model.capability.snapshot.ServiceGroupSnapshotSchedule;
import com.pelvemex.svg.model.capability.snapshot.SnapshotCapabilityConfig;
import com.pelvemex.svg.model.capability.snapshot.SnapshotScheduleConfig;
import com.pelvemex.svg.model.capability.srm.SrmCapabilityConfig;
import com.pelvemex.svg.model.capability.srm.SrmFailoverConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplAlertThresholdDataModel;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplCapabilityConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfigState;
import com.pelvemex.svg.model.rules.SubmountBasedRule;
import com.pelvemex.svg.persist.config.PersistedCapability;
import com.pelvemex.svg.persist.config.PersistedQuotaConfig;
import com.pelvemex.svg.persist.config.PersistedReplConfig;
import com.pelvemex.svg.persist.config.PersistedSnapshotSchedule;
import com.pelvemex.svg.persist.config.PersistedSnapshotScheduleConfig;
import com.pelvemex.svg.persist.config.PersistedSrmConfig;
import com.pelvemex.svg.persist.config.PersistedSyncReplConfig;
import com.pelvemex.svg.persist.rules.PersistedSubmountBasedRule;
import com.pelvemex.syncrepl.model.QuorumServer;
import com.pelvemex.syncrepl.model.SyncReplError;
import com.pelvemex.syncrepl.model.SyncReplVmStoreInfo;
import com.pelvemex.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

public class Adapter {
    /**
     * Shared by every adapter method; below it is used only for the throttled debug message logged
     * when a peer filesystem uuid cannot be added.
     */
    protected static Logger logger = Logger.getLogger("svg");

    /**
     * Key under which repeated peer-uuid adaptation failures are throttled; it must be the same
     * key that the static block registers.
     */
    private static final String THROTTLED_SVG_ADAPT_ERROR_KEY = "throttledSvgAdaptErrorKey";
    static {
        // Runs once when the class initializes, so the key is registered with an hourly interval
        // before any static method here can pass it to logDebug.
        LogThrottler.register(THROTTLED_SVG_ADAPT_ERROR_KEY, LogInterval.HOUR);
    }

    /**
     * Default loading path: it delegates with ACTIVE_ONLY, so soft-deleted records are left out of
     * the result.
     */
    public static Collection<ServiceGroup> adaptToServiceGroups(
            Collection<PersistedServiceGroup> persistedGroups) {
        return adaptToServiceGroups(persistedGroups,
                ServiceGroupPersistence.IncludeRecordType.ACTIVE_ONLY);
    }

    public static Collection<ServiceGroup> adaptToServiceGroups(
            Collection<PersistedServiceGroup> persistedGroups,
            ServiceGroupPersistence.IncludeRecordType recordType) {
        Collection<ServiceGroup> groups = new ArrayList<>();

        // A null or empty input yields an empty collection, never null.
        if (!CollectionUtils.isEmpty(persistedGroups)) {
            for (PersistedServiceGroup psg : persistedGroups) {
                // Filtering happens before adaptation, so skipped records are never converted. For
                // example, a soft-deleted record is dropped here under ACTIVE_ONLY but kept under
                // DELETED_ONLY.
                if (shouldSkipRecord(psg, recordType)) {
                    continue;
                }
                // The result is added without a null check, so a record whose class matches
                // neither branch of adaptToServiceGroup adds a null entry to the returned
                // collection.
                ServiceGroup group = adaptToServiceGroup(psg);
                groups.add(group);
            }
        }

        return groups;
    }

    /**
     * Builds a model group from one persisted record according to its runtime class. A failover
     * record becomes a FailoverGroup with its members and peer uuids restored, and a generic
     * record becomes a GenericServiceGroup with rebuilt rule and capability managers. A record of
     * any other class returns null.
     */
    public static ServiceGroup adaptToServiceGroup(PersistedServiceGroup psg) {
        // The assertion runs only when assertions are enabled; otherwise a null record fails at
        // the getClass call below with a NullPointerException.
        assert psg != null: "Persisted service group is null when attempting to adapt to a model service group.";

        ServiceGroup group = null;

        // The test passes when PersistedFailoverGroup is assignable to the record's runtime class,
        // which holds for a record whose class is exactly PersistedFailoverGroup.
        if (psg.getClass().isAssignableFrom(PersistedFailoverGroup.class)) {
            PersistedFailoverGroup pfg = (PersistedFailoverGroup) psg;
            // The constructor takes the replication and failover fields. Identity, timestamps, the
            // deletion flag and the remaining failover fields are not constructor arguments, so
            // the setters that follow copy them.
            group = new FailoverGroup(
                    pfg.getName(),
                    pfg.getDescription(),
                    pfg.getTag(),
                    pfg.getSourceSubdir(),
                    pfg.getDestSubdir(),
                    pfg.getLiveDestSubdir(),
                    pfg.getCreatorType(),
                    pfg.getState(),
                    pfg.getReplConfigLagThresholdMin(),
                    pfg.isReplConfigDisabled(),
                    pfg.isReplConfigPaused(),
                    pfg.getReplLinkId(),
                    pfg.isHfsEnabled());
            group.setCreateTime(pfg.getCreateTime());
            // Mirrors the record's soft-delete flag, the same flag shouldSkipRecord reads, onto
            // the model group.
            group.setDeleted(psg.isSoftDeleted());
            group.setId(psg.getId());
            ((FailoverGroup) group).setLastReplicatedSnapshotIdsMap(((PersistedFailoverGroup) psg).getLastReplicatedSnapshotIdsMap());
            ((FailoverGroup) group).setUpdateTime(psg.getUpdateTime());
            ((FailoverGroup)group).setSrmTargetKey(pfg.getSrmTargetKey());
            ((FailoverGroup)group).setLocalFilesystemUuid(pfg.getLocalFilesystemUuid());
            ((FailoverGroup) group).setLatestStatsId(pfg.getLatestStatsId());
            ((FailoverGroup) group).setSyncOnceInvokedTimeMs(pfg.getSyncOnceInvokedTimeMs());

            // Restore members:
            if (CollectionUtils.isNotEmpty(pfg.getMembers())) {
                // Members are gathered first and then handed over in a single addMembers call, not
                // added one at a time.
                Collection<ServiceGroupMember> membersToAdd = new ArrayList<>();
                for (PersistedServiceGroupMember m : pfg.getMembers()) {
                    // Each member keeps its id, type and instance uuid; see
                    // adaptToServiceGroupMember.
                    ServiceGroupMember member = adaptToServiceGroupMember(m);
                    membersToAdd.add(member);

                }
                group.addMembers(membersToAdd);
            }

            // Restore peer filesystem uuids:
            if (CollectionUtils.isNotEmpty(pfg.getPeerFilesystemUuids())) {
                for (String uuid : pfg.getPeerFilesystemUuids()) {
                    // Each uuid is added inside its own try block, so a ServiceGroupException for
                    // one uuid is logged and the loop continues with the rest. The failing uuid is
                    // left out of the model group.
                    try {
                        ((FailoverGroup) group).addPeerFilesystemUuid(uuid);
                    } catch (ServiceGroupException e) {
                        // Logged at debug level through the throttler, using the key registered in
                        // the static block, with the exception's backtrace appended.
                        LogThrottler.logDebug(
                                logger,
                                THROTTLED_SVG_ADAPT_ERROR_KEY,
                                "Error adapting peerFilesystem uuid: "
                                        + Log.backtrace(e));
                    }
                }
            }
        } else if (psg.getClass().isAssignableFrom(PersistedGenericServiceGroup.class)) {
            PersistedGenericServiceGroup persistedGenericServiceGroup = (PersistedGenericServiceGroup) psg;
            // Both managers are built before the group because the GenericServiceGroup constructor
            // takes them as arguments. Either may be null when the persisted rule type or
            // capability manager type is not handled.
            ServiceGroupMembershipManager ruleManager =
                    createRuleManagerFromPersistence(persistedGenericServiceGroup);
            ServiceGroupCapabilityManager capabilityManager =
                    createCapabilityManagerFromPersistence(persistedGenericServiceGroup);

            group = new GenericServiceGroup(
                    persistedGenericServiceGroup.getId(),
                    persistedGenericServiceGroup.getName(),
                    persistedGenericServiceGroup.getDescription(),
                    persistedGenericServiceGroup.getTag(),
                    persistedGenericServiceGroup.getUpdateTime(),
                    persistedGenericServiceGroup.getCreatorType(),
                    ruleManager,
                    capabilityManager,
                    psg.isSoftDeleted(),
                    psg.getLastNameDescriptionChangeTimestamp());
            // Create time is not a constructor argument, unlike update time, so it is set
            // afterwards.
            group.setCreateTime(persistedGenericServiceGroup.getCreateTime());
        }

        return group;
    }

    /**
     * Rebuilds the capability manager for a generic group. For the DEFAULT type it walks the
     * persisted capability list, converts each config to its model capability config keyed by
     * capability type, and wraps the map in a DefaultCapabilityManager. Any other manager type
     * yields null.
     */
    private static ServiceGroupCapabilityManager createCapabilityManagerFromPersistence(
            PersistedGenericServiceGroup persistedGenericServiceGroup) {

        ServiceGroupCapabilityManager.CapabilityManagerType capabilityManagerType =
                persistedGenericServiceGroup.getCapabilityManagerType();

        // Switching on a null enum throws NullPointerException, so the persisted capability
        // manager type must be set.
        switch (capabilityManagerType) {
        case DEFAULT:
            // LinkedHashMap keeps the capabilities in the order of the persisted list. If two
            // entries share a type, the later config replaces the earlier one, but the key keeps
            // its first position.
            Map<ServiceGroupCapabilityType, ServiceGroupCapabilityConfig> capabilityMap =
                    new LinkedHashMap<>();
            // The list is iterated without a null check, so a DEFAULT group must carry a non-null
            // capability list. An empty list gives a manager with an empty map.
            List<PersistedCapability> capabilities = persistedGenericServiceGroup.getCapabilities();

            for (PersistedCapability capability : capabilities) {
                ServiceGroupCapabilityType type = capability.getType();

                // Each case casts the stored config to the persisted class for its type, so a
                // config stored under the wrong type fails with ClassCastException.
                switch (type) {
                case REPLICATION:
                    PersistedReplConfig persistedReplConfig =
                            (PersistedReplConfig) capability.getConfig();
                    ReplCapabilityConfig replCapabilityConfig =
                            new ReplCapabilityConfig(
                                    persistedReplConfig.getType(),
                                    persistedReplConfig.isSource(),
                                    persistedReplConfig.getReplicationPathId(),
                                    persistedReplConfig.getAlertThresholdMinutes(),
                                    persistedReplConfig.isReplicateParentsRequested(),
                                    persistedReplConfig.isDisabled());
                    // The repl config is wrapped once more in ReplicationCapabilityConfig before
                    // it is stored.
                    capabilityMap.put(type, new ReplicationCapabilityConfig(replCapabilityConfig));
                    break;

                case SNAPSHOT:
                    PersistedSnapshotScheduleConfig persistedSnapshotScheduleConfig =
                            (PersistedSnapshotScheduleConfig) capability.getConfig();
                    // Delegates to adaptToSnapshotScheduleConfig, which returns null for a null
                    // persisted config, so the snapshot capability may wrap null.
                    SnapshotScheduleConfig snapshotScheduleConfig =
                            adaptToSnapshotScheduleConfig(persistedSnapshotScheduleConfig);
                    capabilityMap.put(type, new SnapshotCapabilityConfig(snapshotScheduleConfig));
                    break;

                case SRM:
                    PersistedSrmConfig persistedSrmConfig =
                            (PersistedSrmConfig) capability.getConfig();

                    // The failover config takes the state as its enum name string and the tag from
                    // the owning group, not from the SRM record. getState must be non-null, or
                    // name() throws.
                    SrmFailoverConfig srmFailoverConfig =
                            new SrmFailoverConfig(
                                    persistedSrmConfig.getSourceSubdir(),
                                    persistedSrmConfig.getDestSubdir(),
                                    persistedSrmConfig.getLiveDestSubdir(),
                                    persistedSrmConfig.getState().name(),
                                    persistedSrmConfig.getSrmTargetKey(),
                                    persistedGenericServiceGroup.getTag());

                    // The same subdirectories, state and target key are passed again alongside the
                    // failover config. They come together with the replication and filesystem
                    // fields that only the capability config holds.
                    SrmCapabilityConfig srmCapabilityConfig =
                            new SrmCapabilityConfig(
                                    srmFailoverConfig,
                                    persistedSrmConfig.getSourceSubdir(),
                                    persistedSrmConfig.getDestSubdir(),
                                    persistedSrmConfig.getLiveDestSubdir(),
                                    persistedSrmConfig.getState(),
                                    persistedSrmConfig.getReplConfigLagThresholdMin(),
                                    persistedSrmConfig.isReplConfigDisabled(),
                                    persistedSrmConfig.isReplConfigPaused(),
                                    persistedSrmConfig.getReplLinkId(),
                                    persistedSrmConfig.getSrmTargetKey(),
                                    persistedSrmConfig.getLocalFilesystemUuid(),
                                    persistedSrmConfig.getLatestStatsId(),
                                    persistedSrmConfig.getSyncOnceInvokedTimeMs(),
                                    persistedSrmConfig.getPeerFilesystemUuids(),
                                    persistedSrmConfig.isHfsEnabled());

                    capabilityMap.put(type, srmCapabilityConfig);
                    break;

                case SYNC_REPL:
                    PersistedSyncReplConfig persistedSyncReplConfig =
                            (PersistedSyncReplConfig) capability.getConfig();

                    // Nested values go through the null-tolerant helpers below, but the alert
                    // threshold is read directly, four times plus its timestamp. A sync-repl
                    // record must therefore carry a non-null alert threshold.
                    SyncReplConfig syncReplConfig =
                            new SyncReplConfig(
                                    persistedSyncReplConfig.getSyncReplId(),
                                    adaptToSyncReplVmStoreInfo(persistedSyncReplConfig.getThisVmStoreInfo()),
                                    adaptToSyncReplVmStoreInfos(persistedSyncReplConfig.getOtherVmStoresInfo()),
                                    adaptToIpConfig(persistedSyncReplConfig.getClusterIpConfig()),
                                    adaptToQuorumServerInfo(persistedSyncReplConfig.getQuorumServerInfo()),
                                    persistedSyncReplConfig.getLastUpdatedTimestamp(),
                                    persistedSyncReplConfig.getDatastoreUuidFromFs(),
                                    new SyncReplAlertThresholdDataModel(persistedSyncReplConfig.getAlertThreshold().getSyncReplErrorAlertInitialDelayInSecs(),
                                            persistedSyncReplConfig.getAlertThreshold().getSyncReplErrorAlertIntervalInSecs(),
                                            persistedSyncReplConfig.getAlertThreshold().getSyncReplOutOfSyncAlertInitialDelayInSecs(),
                                            persistedSyncReplConfig.getAlertThreshold().getSyncReplOutOfSyncAlertIntervalInSecs(),
                                            persistedSyncReplConfig.getAlertThreshold().getLastUpdatedTimestamp()),
                                    persistedSyncReplConfig.getVersion());

                    SyncReplCapabilityConfig syncReplCapabilityConfig =
                            new SyncReplCapabilityConfig(syncReplConfig);
                    // The capability is stored before its state is set. The map holds the same
                    // object, so the setState call below still shows through the manager.
                    capabilityMap.put(type, syncReplCapabilityConfig);
                    // A record with no persisted state leaves the capability's state unset.
                    if (persistedSyncReplConfig.getState() != null) {
                        SyncReplError error = null;
                        PersistedSyncReplError pError = persistedSyncReplConfig.getState().getPersistedSyncReplError();
                        if (pError != null)
                        {
                            // The error is built with the persisted code, and setters copy the
                            // remaining text fields. With no persisted error, the state carries a
                            // null error.
                            error = new SyncReplError("", "", pError.getErrorCode());
                            error.setErrorDetailedDescription(pError.getErrorDetailDescription());
                            error.setErrorName(pError.getErrorName());
                            error.setErrorShortDescription(pError.getErrorShortDescription());
                            error.setErrorText(pError.getErrorText());
                        }
                        // The persisted timestamp goes to Date(long), which reads it as
                        // milliseconds since the epoch. The datastore uuid comes from the config,
                        // not from the state.
                        SyncReplConfigState state = new SyncReplConfigState(
                                new Date(persistedSyncReplConfig.getState().getTimestamp()),
                                persistedSyncReplConfig.getState().isPrimary(),
                                persistedSyncReplConfig.getState().getState(),
                                error,
                                persistedSyncReplConfig.getDatastoreUuidFromFs());
                        syncReplCapabilityConfig.setState(state);
                    }
                    break;

                case QOS:
                    PersistedVirtualMachineQoSConfig persistedQosConfig =
                            (PersistedVirtualMachineQoSConfig) capability.getConfig();
                    // Only the minimum and maximum normalized IOPS come from the record; the first
                    // two constructor arguments are passed as null.
                    VirtualMachineQoSConfig qosConfig =
                            new VirtualMachineQoSConfig(null, null,
                                    persistedQosConfig.getMinNormalizedIops(),
                                    persistedQosConfig.getMaxNormalizedIops());
                    QosCapabilityConfig qosCapabilityConfig = new QosCapabilityConfig(qosConfig);
                    capabilityMap.put(type, qosCapabilityConfig);
                    break;

                case QUOTA:
                    PersistedQuotaConfig persistedQuotaConfig =
                            (PersistedQuotaConfig) capability.getConfig();

                    // Quota type and accounting mode are mapped between enums by constant name, so
                    // valueOf throws IllegalArgumentException if a persisted name has no model
                    // counterpart. A null error maps to null, but the alert threshold must be
                    // non-null.
                    QuotaConfig quotaConfig =
                            new QuotaConfig(
                                    QuotaType.valueOf(persistedQuotaConfig.getQuotaType().name()),
                                    QuotaSpaceAccountingMode.valueOf(persistedQuotaConfig.getQuotaSpaceAccountingMode().name()),
                                            persistedQuotaConfig.getLimitGiB(),
                                    adapterToQuotaAlertThreshold(persistedQuotaConfig.getAlertThreshold()),
                                    adaptToQuotaError(persistedQuotaConfig.getError()),
                                    persistedQuotaConfig.getLastUpdatedTimestamp());

                    QuotaCapabilityConfig quotaCapabilityConfig =
                            new QuotaCapabilityConfig(quotaConfig);
                    capabilityMap.put(type, quotaCapabilityConfig);
                    break;

                // An unhandled capability type is skipped, adding no map entry and not failing the
                // load.
                default:
                    // don't throw exception - just ignore
                    continue;
                }
            }

            return new DefaultCapabilityManager(capabilityMap);

        default:
            // Any capability manager type other than DEFAULT yields no manager.
            return null;
        }
    }

    /**
     * Copies the threshold percents, initial delay, interval and timestamp. The argument is
     * dereferenced without a null check, so callers must pass a threshold.
     */
    public static QuotaAlertThreshold adapterToQuotaAlertThreshold( PersistedQuotaAlertThreshold persistedAlertThreshold) {
        return new QuotaAlertThreshold(persistedAlertThreshold.getQuotaAlertThresholdsPercent(),
                        persistedAlertThreshold.getQuotaAlertThresholdInitialDelayInSecs(),
                        persistedAlertThreshold.getQuotaAlertThresholdIntervalInSecs(),
                        persistedAlertThreshold.getLastUpdatedTimestamp());
    }

    /**
     * Returns null for a null input, so a quota with no recorded error round-trips as null.
     */
    public static QuotaError adaptToQuotaError( PersistedQuotaError persistedQuotaError) {

        QuotaError quotaError = null;

        if (persistedQuotaError != null ) {

            quotaError =
                    new QuotaError(
                            persistedQuotaError.getErrorCode(),
                            persistedQuotaError.getErrorName(),
                            persistedQuotaError.getErrorDescription(),
                            persistedQuotaError.getErrorText(),
                            persistedQuotaError.getThresholdPercentExceeded(),
                            persistedQuotaError.getActualUsagePercent(),
                            persistedQuotaError.getLastUpdatedTimestamp());

            // The initial timestamp is not a constructor argument, so it is copied separately and
            // stays distinct from the last-updated timestamp.
            quotaError.setInitialTimestamp(persistedQuotaError.getInitialTimestamp());

        }
        return quotaError;
    }

    /**
     * Maps the persisted rule type to a membership manager. STATIC needs no rule data,
     * SUBMOUNT_BASED rebuilds its rule from the stored submount, and any other type yields null. A
     * null rule type throws NullPointerException at the switch.
     */
    private static ServiceGroupMembershipManager createRuleManagerFromPersistence(
            PersistedGenericServiceGroup persistedGenericServiceGroup) {
        ServiceGroupRules.ServiceGroupMembershipManagerType ruleType =
                persistedGenericServiceGroup.getRuleType();
        switch (ruleType) {
        case STATIC:
            return new StaticServiceGroupMembershipManager();
        case SUBMOUNT_BASED:
            // The stored rule is cast to PersistedSubmountBasedRule, so a SUBMOUNT_BASED group
            // must persist a rule of that class.
            SubmountBasedRule rule =
                    new SubmountBasedRule(((PersistedSubmountBasedRule)
                            persistedGenericServiceGroup.getRule()).getSubmount());
            return new SubmountBasedMembershipManager(rule);
        default:
            return null;
        }
    }

    /**
     * Copies the member id, type and instance uuid one to one; adaptToPersistedServiceGroupMember
     * is the reverse.
     */
    public static ServiceGroupMember adaptToServiceGroupMember(PersistedServiceGroupMember m) {
        return new ServiceGroupMember(m.getMemberId(), m.getType(), m.getInstanceUuid());
    }

    /**
     * Copies model failover-group fields onto an existing persisted record in place. Fields not
     * set here, such as id, description, timestamps, the soft-delete flag and the replicated
     * snapshot id map, keep their persisted values.
     */
    public static void updatePersistedFailoverGroupProperties(PersistedFailoverGroup pfg,
            FailoverGroup fog) {
        // A null member collection leaves the stored members unchanged, while an empty one
        // replaces them with an empty list.
        if (fog.getAllMembers() != null) {
            pfg.setMembers(adaptToPersistedServiceGroupMembers(fog.getAllMembers()));
        }
        pfg.setReplConfigDisabled(fog.isReplConfigDisabled());
        pfg.setReplConfigLagThresholdMin(fog.getReplConfigLagThresholdMin());
        pfg.setReplLinkId(fog.getReplLinkId());
        pfg.setDestSubdir(fog.getDestSubdir());
        pfg.setLiveDestSubdir(fog.getLiveDestSubdir());
        pfg.setSourceSubdir(fog.getSourceSubdir());
        pfg.setState(fog.getState());
        pfg.setLocalFilesystemUuid(fog.getLocalFilesystemUuid());
        pfg.setTag(fog.getTag());
        pfg.setSrmTargetKey(fog.getSrmTargetKey());
        pfg.setCreatorType(fog.getCreatorType());
        pfg.setLatestStatsId(fog.getLatestStatsId());
        pfg.setSyncOnceInvokedTimeMs(fog.getSyncOnceInvokedTimeMs());
        pfg.setHfsEnabled(fog.isHfsEnabled());
        pfg.setName(fog.getName());

        // Peer uuids are written only when the model has at least one. Going from two uuids on the
        // model to none therefore leaves the two persisted uuids in place.
        if (CollectionUtils.isNotEmpty(fog.getPeerFileSystemUuids())) {
            pfg.setPeerFilesystemUuids(adaptToPersistedPeerFilesystemUuids(fog
                    .getPeerFileSystemUuids()));
        }
    }

    /**
     * Null or empty input gives an empty list; the order follows the collection's iteration order.
     */
    public static List<PersistedServiceGroupMember> adaptToPersistedServiceGroupMembers(
            Collection<ServiceGroupMember> members) {
        List<PersistedServiceGroupMember> psgMembers = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(members)) {
            for (ServiceGroupMember member : members) {
                psgMembers.add(adaptToPersistedServiceGroupMember(member));
            }
        }
        return psgMembers;
    }

    /**
     * Reverse of adaptToServiceGroupMember: the member's getId value becomes the persisted
     * member's id.
     */
    public static PersistedServiceGroupMember adaptToPersistedServiceGroupMember(
            ServiceGroupMember member) {
        return new PersistedServiceGroupMember(member.getId(), member.getType(),
                        member.getInstanceUuid());
    }

    /**
     * Copies the uuids into a new ArrayList in iteration order, so later changes to the model's
     * collection do not reach the record. Null gives an empty list.
     */
    public static List<String> adaptToPersistedPeerFilesystemUuids(Collection<String> uuids) {
        List<String> pUuids = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(uuids)) {
            for (String uuid : uuids) {
                pUuids.add(uuid);
            }
        }
        return pUuids;
    }

    /**
     * Clone the ReplGroupStats objects into list.
     */
    public static List<ReplGroupStats> cloneReplGroupStats(List<ReplGroupStats> origCopies) {
        // Each element is replaced by its own clone() result, cast back to ReplGroupStats. Null or
        // empty input gives an empty list, and a null element throws NullPointerException.
        List<ReplGroupStats> cloneCopies = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(origCopies)) {
            for (ReplGroupStats origCopy : origCopies) {
                cloneCopies.add((ReplGroupStats) origCopy.clone());
            }
        }

        return cloneCopies;
    }

    /**
     * Returns true if the record should be skipped because of the include record
     * type.
     */
    public static boolean shouldSkipRecord(PersistedServiceGroup psg,
            ServiceGroupPersistence.IncludeRecordType recordType) {

        // Records are kept by default; only the two cases below mark one for skipping.
        boolean shouldSkip = false;

        // A null record type is treated like ACTIVE_ONLY, so soft-deleted records are skipped.
        if (recordType == null ||
                recordType == ServiceGroupPersistence.IncludeRecordType.ACTIVE_ONLY) {

            if (psg.isSoftDeleted()) {
                shouldSkip = true;
            }

        } else if ((recordType == ServiceGroupPersistence.IncludeRecordType.DELETED_ONLY) &&
                !psg.isSoftDeleted()) {
            // DELETED_ONLY keeps only soft-deleted records, and any record type other than these
            // skips nothing, so every record is returned.
            shouldSkip = true;
        }

        return shouldSkip;
    }

    /**
     * Convenience method to convert from the domain IncludeRecordType to the
     * persistence record type.
     */
    public static ServiceGroupPersistence.IncludeRecordType
            adaptToPersistenceIncludeRecordType(ServiceGroupManager.IncludeRecordType domainRecordType) {
        // Null passes through as null, which shouldSkipRecord then treats as ACTIVE_ONLY.
        if (domainRecordType == null) {
            return null;
        }

        // The mapping is by constant name, so valueOf throws IllegalArgumentException for a domain
        // constant with no same-named persistence constant.
        return ServiceGroupPersistence.IncludeRecordType.valueOf(domainRecordType.name());
    }

    /**
     * Null maps to null. Otherwise the address, port, auth key and create-as-primary flag are
     * copied; adaptToSyncReplVmStoreInfo is the reverse.
     */
    public static PersistedSyncReplVmStoreInfo adaptToPersistedSyncReplVmStoreInfo(
            SyncReplVmStoreInfo vmStoreInfo) {
        if (vmStoreInfo == null) {
            return null;
        }

        return new PersistedSyncReplVmStoreInfo(
                vmStoreInfo.getIpAddress(),
                vmStoreInfo.getPortNumber(),
                vmStoreInfo.getAuthKey(),
                vmStoreInfo.getCreateAsPrimary());
    }

    public static List<PersistedSyncReplVmStoreInfo> adaptToPersistedSyncReplVmStoreInfos(
            List<SyncReplVmStoreInfo> vmStoreInfos) {
        // Unlike the member helpers, a null list maps to null, not to an empty list. Null elements
        // become null entries through the single-item helper.
        if (vmStoreInfos == null) {
            return null;
        }

        List<PersistedSyncReplVmStoreInfo> persistedSyncReplVmStoreInfos = new ArrayList<>();

        for (SyncReplVmStoreInfo syncReplVmStoreInfo : vmStoreInfos) {
            persistedSyncReplVmStoreInfos.add(adaptToPersistedSyncReplVmStoreInfo(syncReplVmStoreInfo));
        }

        return persistedSyncReplVmStoreInfos;
    }

    public static PersistedSnapshotScheduleConfig adaptToPersistedSnapshotScheduleConfig(
            SnapshotScheduleConfig snapshotScheduleConfig) {
        if (snapshotScheduleConfig == null) {
            return null;
        }

        // The schedule list is iterated directly, so it must be non-null. Each model schedule is
        // wrapped through the PersistedSnapshotSchedule constructor that takes it.
        List<PersistedSnapshotSchedule> snapshotSchedules = new ArrayList<PersistedSnapshotSchedule>();

        for (ServiceGroupSnapshotSchedule serviceGroupSnapshotSchedule : snapshotScheduleConfig.getSnapshotSchedules()) {
            snapshotSchedules.add(new PersistedSnapshotSchedule(serviceGroupSnapshotSchedule));
        }

        return new PersistedSnapshotScheduleConfig(
                snapshotScheduleConfig.getSystemDefaultSnapshotSchedule(),
                snapshotSchedules);
    }

    /**
     * Mirror of adaptToPersistedSnapshotScheduleConfig. Null in gives null out, the system default
     * schedule goes straight to the constructor, and each persisted schedule is rebuilt through a
     * ServiceGroupSnapshotSchedule constructor.
     */
    public static SnapshotScheduleConfig adaptToSnapshotScheduleConfig(
            PersistedSnapshotScheduleConfig persistedSnapshotScheduleConfig) {
        if (persistedSnapshotScheduleConfig == null) {
            return null;
        }

        List<ServiceGroupSnapshotSchedule> snapshotSchedules = new ArrayList<ServiceGroupSnapshotSchedule>();

        // The persisted schedule list must be non-null for the same reason as in the reverse
        // helper.
        for (PersistedSnapshotSchedule serviceGroupSnapshotSchedule : persistedSnapshotScheduleConfig.getSnapshotSchedules()) {
            snapshotSchedules.add(new ServiceGroupSnapshotSchedule(serviceGroupSnapshotSchedule));
        }

        return new SnapshotScheduleConfig(
                persistedSnapshotScheduleConfig.getSystemDefaultSnapshotSchedule(),
                snapshotSchedules);
    }

    /**
     * Null maps to null. The address, netmask, gateway and VLAN id are copied field by field;
     * adaptToIpConfig is the reverse.
     */
    public static PersistedIpConfig adaptToPersistedIpConfig(IpConfig clusterIpConfig) {
        if (clusterIpConfig == null) {
            return null;
        }

        return new PersistedIpConfig(
                clusterIpConfig.getIpAddress(),
                clusterIpConfig.getNetmask(),
                clusterIpConfig.getGateway(),
                clusterIpConfig.getVlanId());
    }

    /**
     * Null maps to null. The address, port, auth key and name map one to one;
     * adaptToQuorumServerInfo is the reverse.
     */
    public static PersistedQuorumServerInfo adaptToPersistedQuorumServerInfo(
            QuorumServer quorumServerInfo) {
        if (quorumServerInfo == null) {
            return null;
        }

        return new PersistedQuorumServerInfo(
                quorumServerInfo.getIpAddress(),
                quorumServerInfo.getPortNumber(),
                quorumServerInfo.getAuthKey(),
                quorumServerInfo.getName());
    }

    /**
     * Used for the sync-repl config's own store; null in gives null out, and the four fields match
     * the persisted helper.
     */
    public static SyncReplVmStoreInfo adaptToSyncReplVmStoreInfo(
            PersistedSyncReplVmStoreInfo persistedVmStoreInfo) {
        if (persistedVmStoreInfo == null) {
            return null;
        }

        return new SyncReplVmStoreInfo(
                persistedVmStoreInfo.getIpAddress(),
                persistedVmStoreInfo.getPortNumber(),
                persistedVmStoreInfo.getAuthKey(),
                persistedVmStoreInfo.getCreateAsPrimary());
    }

    public static List<SyncReplVmStoreInfo> adaptToSyncReplVmStoreInfos(
            List<PersistedSyncReplVmStoreInfo> persistedVmStoreInfos) {
        // A null list stays null, so SyncReplConfig can receive null for the other stores.
        if (persistedVmStoreInfos == null) {
            return null;
        }

        List<SyncReplVmStoreInfo> syncReplVmStoreInfos = new ArrayList<SyncReplVmStoreInfo>();

        for (PersistedSyncReplVmStoreInfo persistedSyncReplVmStoreInfo : persistedVmStoreInfos) {
            syncReplVmStoreInfos.add(adaptToSyncReplVmStoreInfo(persistedSyncReplVmStoreInfo));
        }

        return syncReplVmStoreInfos;
    }

    /**
     * Reverse of adaptToPersistedIpConfig; a missing cluster IP config stays null in the model.
     */
    public static IpConfig adaptToIpConfig(PersistedIpConfig persistedClusterIpConfig) {
        if (persistedClusterIpConfig == null) {
            return null;
        }

        return new IpConfig(
                persistedClusterIpConfig.getIpAddress(),
                persistedClusterIpConfig.getNetmask(),
                persistedClusterIpConfig.getGateway(),
                persistedClusterIpConfig.getVlanId());
    }

    /**
     * Reverse of adaptToPersistedQuorumServerInfo; a missing quorum server stays null in the
     * model.
     */
    public static QuorumServer adaptToQuorumServerInfo(
            PersistedQuorumServerInfo persistedQuorumServerInfo) {
        if (persistedQuorumServerInfo == null) {
            return null;
        }

        return new QuorumServer(
                persistedQuorumServerInfo.getIpAddress(),
                persistedQuorumServerInfo.getPortNumber(),
                persistedQuorumServerInfo.getAuthKey(),
                persistedQuorumServerInfo.getName());
    }

}
