/*
 * Converts service groups between the v310 REST DTOs and the internal domain model, in both
 * directions. It also fills the outgoing DTO with state read from snapshot, replication,
 * UUID-association and service-group managers. A DTO with a non-empty SRM config becomes a
 * FailoverGroup; any other DTO becomes a GenericServiceGroup whose features are attached as
 * capabilities. Going outward, adaptToServiceGroupApi takes the matching branch and delegates each
 * section to the smaller adapters. Those adapters derive replication lag, sync-repl state,
 * statistics and quota policy. Quota input is checked by validateQuotaConfig before
 * adaptToQuotaConfigDomain builds the domain object.
 */
package com.pelvemex.broker.impl.v310.adapter;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.ValidationException.ValidationExceptionType;
import com.pelvemex.api.rest.v310.dto.domain.QuorumServerInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.QuotaStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.Stats;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.SyncReplStats;
import com.pelvemex.api.rest.v310.dto.domain.beans.quota.QuotaPolicy;
import com.pelvemex.api.rest.v310.dto.domain.beans.quota.QuotaSpaceAccountingMode;
import com.pelvemex.api.rest.v310.dto.domain.beans.quota.QuotaType;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.svg.ProtectionPolicy;
import com.pelvemex.api.rest.v310.dto.domain.beans.svg.ServiceGroupRules;
import com.pelvemex.api.rest.v310.dto.domain.beans.svg.srm.SrmConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.SyncReplAlertThreshold;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.SyncReplConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.SyncReplPolicy;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.SyncReplResyncStats;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.SyncReplStateInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.SyncReplStateInfo.SyncReplState;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.QuorumServerStateInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.QuorumServerStateInfo.QuorumServerState;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.SyncReplError;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.SyncReplVmstoreInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineQoSConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule.SnapshotConsistency;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType;
import com.pelvemex.api.rest.v310.resource.ServiceGroupResource.CapabilityType;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.db.PerfStatsNormalizedSvgDataPoint;
import com.pelvemex.ipc.generated.DRFailoverState;
import com.pelvemex.ipc.generated.SyncReplConfigStatus;
import com.pelvemex.job.JobTarget;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.quota.model.QuotaError;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.shared.IpConfig;
import com.pelvemex.sm.common.util.FileUtil;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.manager.capability.DefaultCapabilityManager;
import com.pelvemex.svg.manager.capability.ServiceGroupCapabilityManager;
import com.pelvemex.svg.manager.rules.ServiceGroupMembershipManager;
import com.pelvemex.svg.manager.rules.SubmountBasedMembershipManager;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupCreatorType;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.ServiceGroupMember;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityConfig;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.svg.model.capability.qos.QosCapabilityConfig;
import com.pelvemex.svg.model.capability.quota.QuotaAlertThreshold;
import com.pelvemex.svg.model.capability.quota.QuotaConfig;
import com.pelvemex.svg.model.capability.repl.ReplCapabilityConfig;
import com.pelvemex.svg.model.capability.snapshot.ServiceGroupSnapshotSchedule;
import com.pelvemex.svg.model.capability.snapshot.ServiceGroupSnapshotSchedule.ServiceGroupSnapshotConsistency;
import com.pelvemex.svg.model.capability.snapshot.ServiceGroupSnapshotSchedule.ServiceGroupSnapshotScheduleType;
import com.pelvemex.svg.model.capability.snapshot.SnapshotCapabilityConfig;
import com.pelvemex.svg.model.capability.snapshot.SnapshotScheduleConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplAlertThresholdDataModel;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplCapabilityConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfigState;
import com.pelvemex.svg.model.rules.SubmountBasedRule;
import com.pelvemex.syncrepl.model.QuorumServer;
import com.pelvemex.syncrepl.model.SyncReplVmStoreInfo;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.vm.Snapshot;
import com.pelvemex.vm.v310.Adapter;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.warehouse.Warehouse;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class ServiceGroupApiAdapter {
    /**
     * Shared by every method here; it logs unknown capability types, statistics query failures and
     * missing data points.
     */
    protected static Logger logger = Logger.getLogger("svg");
	/**
	 * Cached snapshot manager. It stays null until getSnapshotManager fills it or a caller injects
	 * one with setSnapshotManager.
	 */
	protected static SnapshotManager mgr = null;
	/**
	 * Smallest quota limit validateQuotaConfig accepts: a limit of 4 GiB is rejected, while 5 GiB
	 * passes.
	 */
	private static final int MIN_QUOTA_LIMIT_GIB = 5;

	/**
	 * Lazily fetches the SnapshotManager singleton on first use and returns the cached reference
	 * afterwards, unless setSnapshotManager has replaced it.
	 */
	protected static SnapshotManager getSnapshotManager() {
		if (mgr == null) {
		    mgr = SnapshotManager.getInstance();
		}
		return mgr;
	}

	@VisibleForTesting
	public static void setSnapshotManager(SnapshotManager snapshotMgr) {
		// Overwrites the cache directly. Passing null makes the next getSnapshotManager call fetch
		// the singleton again.
		mgr = snapshotMgr;
	}

	protected static ReplManager getReplManager() {
		// Not cached, unlike the snapshot manager; the ReplManager singleton is requested on every
		// call.
		return ReplManager.getInstance();
	}

	protected static SnapshotInventory getSnapshotInventory() {
		// updateServiceGroupReplicationState reads snapshots through this accessor, whereas
		// adaptToServiceGroupApi hands SnapshotInventoryImpl.getInstance() straight to the
		// replication adapter.
		return SnapshotInventoryImpl.getInstance();
	}

	protected static UuidAssociation getUuidAssociation() {
		// Used by the replication-state calculation. adaptToServiceGroupApi and
		// adaptToServiceGroupMemberDomain call UuidAssociation.getInstance() directly instead.
		return UuidAssociation.getInstance();
	}

    /**
     * Picks the domain type from the SRM config. A present, non-empty SRM config yields a
     * FailoverGroup built from SRM and replication fields plus members. Otherwise a
     * GenericServiceGroup is built with a capability manager, an optional submount membership
     * rule, and SYNC_REPL, QOS and SNAPSHOT capabilities for each DTO section present. A
     * ValidationException is thrown only on the sync-repl path, when rules, the submount or the
     * vmstore list are unusable.
     */
    public static ServiceGroup adaptToServiceGroupDomain(com.pelvemex.api.rest.v310.dto.domain.ServiceGroup dto) throws ValidationException {
        ServiceGroup domain = null;
        // A missing creator type defaults to USER_CREATED. A present one must match an enum
        // constant exactly, or Enum.valueOf throws IllegalArgumentException.
        ServiceGroupCreatorType creatorType = ServiceGroupCreatorType.USER_CREATED;
        if (dto.getCreatorType() != null) {
            creatorType = ServiceGroupCreatorType.valueOf(dto.getCreatorType());
        }
        // Both null and isEmpty() send the DTO down the generic-group branch, even if it carries
        // other SRM-looking fields.
        if (dto.getSrmConfig() != null && !dto.getSrmConfig().isEmpty()) {
            // FailoverNone is assumed when the SRM config names no state; a named state must match
            // a DRFailoverState constant.
            DRFailoverState failoverState = DRFailoverState.FailoverNone;
            if (dto.getSrmConfig().getFailoverState() != null) {
                failoverState = DRFailoverState.valueOf(dto.getSrmConfig().getFailoverState());
            }
            // read repl configuration from dto only if it is supplied;
            // by default replication is disabled and paused.
            int replConfigLagThresholdMin = -1;
            boolean replConfigDisabled = true;
            boolean replConfigPaused = true;
            String replLinkId = "";
            if (dto.getReplConfig() != null) {
                // Each value is taken from the DTO as is, replacing the defaults above. The path
                // id is read only when a path object is present.
                replConfigLagThresholdMin = dto.getReplConfig().getAlertThresholdMinutes();
                replConfigDisabled = dto.getReplConfig().getIsDisabled();
                replConfigPaused = dto.getReplConfig().getIsPaused();
                if (dto.getReplConfig().getPath() != null) {
                    replLinkId = dto.getReplConfig().getPath().getId();
                }
            }

            // High-frequency snapshots count as off when the DTO has no protection policy at all.
            boolean isHfsEnabled = dto.getProtectionPolicy() != null ? dto.getProtectionPolicy().isHighFrequencySnapshotEnabled() : false;
            // Members and id are applied after construction, so the group exists before addMembers
            // is called on it.
            domain = new FailoverGroup(dto.getName(), dto.getDescription(), dto.getSrmConfig().getTag(),
                    dto.getSrmConfig().getSourceDir(), dto.getSrmConfig().getDestDir(), dto.getSrmConfig().getLiveDestDir(),
                    creatorType, failoverState, replConfigLagThresholdMin, replConfigDisabled, replConfigPaused, replLinkId, isHfsEnabled);

            Collection<ServiceGroupMember> domainMembers = new ArrayList<>();
            // Members are converted only when the list is non-empty. Conversion also resolves each
            // member's instance UUID when the DTO omits it.
            if (CollectionUtils.isNotEmpty(dto.getMembers())) {
                domainMembers = adaptToServiceGroupMemberDomain(dto.getMembers());
                domain.addMembers(domainMembers);
            }

            // A null UUID object or a blank value leaves the id as the constructor set it; only a
            // non-blank value overrides it.
            if (dto.getUuid() != null && StringUtils.isNotBlank(dto.getUuid().getUuid())) {
                domain.setId(dto.getUuid().getUuid());
            }
        } else {
            // For generic groups a missing UUID object passes a null id to the constructor instead
            // of failing.
            Uuid uuid = dto.getUuid();
            // The current time and the DTO's deleted flag are passed in; all capabilities and
            // membership are attached in the steps that follow.
            domain = new GenericServiceGroup(uuid == null ? null : uuid.getUuid(), dto.getName(), dto.getDescription(),
                null, new Date(), creatorType, null, null, dto.getIsDeleted(), 0L);

            // Both the config and the threshold come from the same sync-repl policy, so both are
            // null when the policy is absent.
            SyncReplConfig syncReplConfig = dto.getSyncReplPolicy() == null ? null : dto.getSyncReplPolicy().getSyncReplConfig();
            SyncReplAlertThreshold syncReplAlertThreshold = dto.getSyncReplPolicy() == null ? null : dto.getSyncReplPolicy().getAlertThreshold();
            VirtualMachineQoSConfig qosConfig = dto.getQosConfig();
            VirtualMachineReplicationConfig replConfig = dto.getReplConfig();
            ProtectionPolicy protectionPolicy = dto.getProtectionPolicy();
            SrmConfig srmConfig = dto.getSrmConfig();

            ServiceGroupMembershipManager membershipManager = null;
            ServiceGroupCapabilityManager capabilityManager = null;
            // Starts with an empty map. It must be installed on the group before the sync-repl
            // step, which adds to this manager and then reads the config back through the group.
            capabilityManager = new DefaultCapabilityManager(new LinkedHashMap<ServiceGroupCapabilityType, ServiceGroupCapabilityConfig>());

            ((GenericServiceGroup) domain).setCapabilityManager(capabilityManager);

            ServiceGroupRules rules = dto.getRules();
            // A membership manager is created only when rules carry a submount. The path is
            // normalized first, so equivalent spellings of the same path yield the same rule.
            if (rules != null && rules.getSubmount() != null) {
                SubmountBasedRule rule = new SubmountBasedRule(FileUtil.normalizePath(dto.getRules().getSubmount()));
                membershipManager = new SubmountBasedMembershipManager(rule);
                ((GenericServiceGroup) domain).setMembershipManager(membershipManager);
            }

            // Sync-repl requires rules with a submount. Rules and submount are checked before the
            // vmstore list is examined, so those two errors take precedence.
            if (syncReplConfig != null) {
                if (rules == null) {
                    throw new ValidationException(ValidationExceptionType.INVALID_DATA,
                            "Can not have empty rules for service group: " + dto.getName());
                }
                if (rules.getSubmount() == null) {
                    throw new ValidationException(ValidationExceptionType.INVALID_DATA,
                            "Can not have empty path for SyncRepl configuration for service group: " + dto.getName());
                }

                List<SyncReplVmStoreInfo> vmStoreModelList = null;
                // findPrimary either throws or returns a list of at least two entries whose first
                // entry is the local vmstore.
                vmStoreModelList = findPrimary(syncReplConfig);

                // Splits the list: the local entry becomes this vmstore and the remainder becomes
                // the peer list. For input [A, B] where B is local, findPrimary gives [B, A], so
                // thisVmstore is B and the peers are [A].
                SyncReplVmStoreInfo thisVmstore = vmStoreModelList.remove(0);

                // A quorum server whose IP, port and auth key are all null is treated like no
                // quorum server and stored as null.
                QuorumServerInfo quorumServer = syncReplConfig.getQuorumServer();
                // The cluster IP config and last-updated time are dereferenced without checks, so
                // a sync-repl DTO must supply both or a NullPointerException follows.
                com.pelvemex.svg.model.capability.syncrepl.SyncReplConfig configModel =
                        new com.pelvemex.svg.model.capability.syncrepl.SyncReplConfig(
                                -1,
                                thisVmstore,
                                vmStoreModelList,
                                new IpConfig(
                                        syncReplConfig.getClusterIpConfig().getIpAddress(),
                                        syncReplConfig.getClusterIpConfig().getNetmask(),
                                        syncReplConfig.getClusterIpConfig().getGateway(),
                                        syncReplConfig.getClusterIpConfig().getVlanId()),
                                        quorumServer == null || isEmpty(quorumServer) ? null : new QuorumServer(
                                                quorumServer.getIpAddress(),
                                                quorumServer.getPortNumber(),
                                                quorumServer.getAuthKey(),
                                                quorumServer.getName()),
                                                syncReplConfig.getLastUpdatedTime().getMillis(),
                                                null,
                                                new SyncReplAlertThresholdDataModel(),
                                                null);

                SyncReplCapabilityConfig syncReplCapabilityConfig = new SyncReplCapabilityConfig(configModel);
                capabilityManager.addCapability(ServiceGroupCapabilityType.SYNC_REPL, syncReplCapabilityConfig);
                // Without a DTO threshold a default model is stored. Otherwise each minute value
                // is multiplied by 60 into seconds; for example, a 15-minute initial error delay
                // is stored as 900.
                if(domain.getSyncReplConfig() != null && syncReplAlertThreshold == null) {
                    SyncReplAlertThresholdDataModel syncReplAlertThresholdDataModel = new SyncReplAlertThresholdDataModel();
                    domain.getSyncReplConfig().setAlertThreshold(syncReplAlertThresholdDataModel);
                } else {
                    SyncReplAlertThresholdDataModel syncReplAlertThresholdDataModel = new SyncReplAlertThresholdDataModel(
                            syncReplAlertThreshold.getErrorAlertInitialDelayInMinutes() * 60,
                            syncReplAlertThreshold.getErrorAlertIntervalInMinutes() * 60,
                            syncReplAlertThreshold.getOutOfSyncAlertInitialDelayInMinutes() * 60,
                            syncReplAlertThreshold.getOutOfSyncAlertIntervalInMinutes() * 60,
                            syncReplAlertThreshold.getLastUpdatedTime().getMillis());
                    domain.getSyncReplConfig().setAlertThreshold(syncReplAlertThresholdDataModel);
                }
            }

            // Only the minimum and maximum normalized IOPS travel from the DTO into the QoS model;
            // the two leading constructor arguments are null.
            if (qosConfig != null) {
                com.pelvemex.qos.model.VirtualMachineQoSConfig qosModel =
                        new com.pelvemex.qos.model.VirtualMachineQoSConfig(
                                null,
                                null,
                                qosConfig.getMinNormalizedIops(),
                                qosConfig.getMaxNormalizedIops());

                ((GenericServiceGroup) domain).addCapability(
                        ServiceGroupCapabilityType.QOS,
                        new QosCapabilityConfig(qosModel));
            }

            if (protectionPolicy != null) {
                // The whole protection policy, including its default-schedule flag, is turned into
                // one SNAPSHOT capability.
                SnapshotScheduleConfig snapshotScheduleConfig = adaptToServiceGroupSnapshotSchedule(protectionPolicy);
                ((GenericServiceGroup) domain).addCapability(
                    ServiceGroupCapabilityType.SNAPSHOT,
                    new SnapshotCapabilityConfig(snapshotScheduleConfig));
            }
        }

        return domain;
    }

    /**
     * Wraps each DTO schedule in a ServiceGroupSnapshotSchedule in list order. A null or empty
     * schedule list yields an empty list rather than null, so the capability always has a list to
     * hold.
     */
    private static SnapshotScheduleConfig adaptToServiceGroupSnapshotSchedule(ProtectionPolicy protectionPolicy) {
        if (protectionPolicy == null) {
            return null;
        }

        List<ServiceGroupSnapshotSchedule> serviceGroupSnapshotScheduleList = new ArrayList<ServiceGroupSnapshotSchedule>();
        if (protectionPolicy.getSnapshotSchedules() != null && !protectionPolicy.getSnapshotSchedules().isEmpty()) {
            for (VirtualMachineSnapshotSchedule snapshotSchedule : protectionPolicy.getSnapshotSchedules()) {
                serviceGroupSnapshotScheduleList.add(new ServiceGroupSnapshotSchedule(snapshotSchedule));
            }
        }
        return new SnapshotScheduleConfig(protectionPolicy.isSystemDefaultSnapshotSchedule(), serviceGroupSnapshotScheduleList);
    }

    /**
     * The quorum name is ignored here. A quorum entry carrying only a name still counts as empty
     * and is dropped by the caller.
     */
    private static boolean isEmpty(QuorumServerInfo quorumServer) {
        if (quorumServer == null) {
            return true;
        }
        return quorumServer.getIpAddress() == null && quorumServer.getAuthKey() == null && quorumServer.getPortNumber() == null;
    }

    /**
     * Converts the DTO vmstores into models and moves the entry whose IP belongs to this host to
     * the front. It needs at least two entries, and one of them must match the current host. If
     * several entries match the current host, the last one examined ends up at index 0.
     */
    private static List<SyncReplVmStoreInfo> findPrimary(SyncReplConfig syncReplConfig) throws ValidationException {
        List<SyncReplVmStoreInfo> ret = new ArrayList<>();

        List<SyncReplVmstoreInfo> vmStoreInfos = syncReplConfig.getSyncReplVmstores();
        if (vmStoreInfos != null && vmStoreInfos.size() >= 2) {
            boolean findMe = false;
            // Collects every configured IP, comma separated, so the error below can show the user
            // which addresses were checked.
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for (int i = 0; i < vmStoreInfos.size(); i++) {
                SyncReplVmstoreInfo info = vmStoreInfos.get(i);
                sb.append(info.getIpAddress());
                if (i != vmStoreInfos.size() -1) {
                    sb.append(", ");
                }
                // A null createAsPrimary flag is read as false.
                boolean createAsPrimary = info.getCreateAsPrimary() != null ? info.getCreateAsPrimary().booleanValue() : false;
                if(Util.isCurrentHost(info.getIpAddress())) {
                    findMe = true;
                    // Inserting at index 0 keeps the local store first while peers keep their
                    // relative input order behind it.
                    ret.add(0, new SyncReplVmStoreInfo(info.getIpAddress(), info.getPortNumber(), info.getAuthKey(), createAsPrimary));
                } else {
                    ret.add(new SyncReplVmStoreInfo(info.getIpAddress(), info.getPortNumber(), info.getAuthKey(), createAsPrimary));
                }
            }
            sb.append("]");
            // Reached after the full scan, so the error message lists every IP, not just those
            // seen before a failure.
            if (!findMe) {
                throw new ValidationException(ValidationExceptionType.INVALID_DATA,
                        "The SyncRepl configuration does not contain current VMstore IP. The IPs in configuration are " + sb.toString());
            }

            return ret;
        }

        // Reached when the list is null or has fewer than two entries; a one-store configuration
        // is rejected here.
        throw new ValidationException(ValidationExceptionType.INVALID_DATA,
                "Please specify at least 2 VMstore information in the synchronous replication configuration.");
    }

	/**
	 * Convenience overload with statistics off and no start date; sync-repl statistics are skipped
	 * entirely.
	 */
	public static com.pelvemex.api.rest.v310.dto.domain.ServiceGroup adaptToServiceGroupApi(ServiceGroup domain, Warehouse vmWarehouse)
		    throws IOException {
        return adaptToServiceGroupApi(domain, vmWarehouse, false, null);
	}

	/**
	 * Builds the REST DTO. Common fields are filled first, then a FailoverGroup- or
	 * GenericServiceGroup-specific section, then creation and update times. includeStats and since
	 * affect only the sync-repl statistics of generic groups.
	 */
	public static com.pelvemex.api.rest.v310.dto.domain.ServiceGroup adaptToServiceGroupApi(ServiceGroup domain, Warehouse vmWarehouse,
	                                                                                      boolean includeStats, Date since)
	        throws IOException {
    	com.pelvemex.api.rest.v310.dto.domain.ServiceGroup dto = new com.pelvemex.api.rest.v310.dto.domain.ServiceGroup();
    	dto.setName(domain.getName());
    	dto.setDescription(domain.getDescription());
    	// The creator type must be non-null, because its enum name is read without a check.
    	dto.setCreatorType(domain.getCreatorType().name());
    	dto.setUuid(new Uuid(domain.getId(), ManagedEntity.EntityTypeCode.SERVICE_GROUP));
    	dto.setIsDeleted(domain.isDeleted());

        if (domain instanceof FailoverGroup) {
        // Failover-group members are converted first because the replication lookups below use
        // their ids.
        List<com.pelvemex.api.rest.v310.dto.domain.beans.svg.ServiceGroupMember> members = adaptToServiceGroupMembersApi(
                domain.getAllMembers(), domain.getId());
            dto.setMembers(members);

            // Snapshot jobs are looked up by a job target made from the group id and a fixed type
            // code. Each job becomes a schedule; the list is set even when empty.
            List<SnapshotJob> targetJobs = getSnapshotManager().getJobsByTargetIdAndType(
                new JobTarget(domain.getId(), 4));
            List<VirtualMachineSnapshotSchedule> snapshotSchedules = new ArrayList<VirtualMachineSnapshotSchedule>();
            if (CollectionUtils.isNotEmpty(targetJobs)) {
                for (SnapshotJob job : targetJobs) {
                    VirtualMachineSnapshotSchedule schedule = Adapter.toSnapshotSchedule(job);
                    snapshotSchedules.add(schedule);
                }
            }
            dto.setSnapshotSchedules(snapshotSchedules);

            FailoverGroup domainFog = (FailoverGroup) domain;
            ProtectionPolicy protectionPolicy = new ProtectionPolicy();
            // For failover groups the protection policy carries only the high-frequency snapshot
            // flag; no schedules are copied into it.
            protectionPolicy.setHighFrequencySnapshotEnabled(domainFog.isHfsEnabled());
            dto.setProtectionPolicy(protectionPolicy);

        	// add SRM config section
        	SrmConfig srmConfig = new SrmConfig();
        	srmConfig.setDestDir(domainFog.getDestSubdir());
        	srmConfig.setSourceDir(domainFog.getSourceSubdir());
        	srmConfig.setLiveDestDir(domainFog.getLiveDestSubdir());
        	srmConfig.setFailoverState(domainFog.getState().name());
        	srmConfig.setTag(domainFog.getTag());
            dto.setSrmConfig(srmConfig);

        	// add repl config section
            VirtualMachineReplicationConfig dtoReplConfig = null;
            PelvemexError lastReplError = null;
            // With members, replication settings come from the members' VM replication
            // configurations. Without members, they come from the values stored on the group
            // itself.
            if (!members.isEmpty()) {
            	// the replication configuration is read from the first member
                String memberId = members.get(0).getMemberId();
                // An unresolved instance UUID is only logged. The null value is still passed to
                // the lookups that follow.
                String instanceUuid = UuidAssociation.getInstance().getInstanceUuid(memberId);
                if (instanceUuid == null) {
                    Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, memberId);
                }
                // Prefers the first enabled outgoing configuration stored in the database and
                // falls back to any outgoing configuration for the same VM.
                ReplVmConfiguration replVmConfig = getReplManager().findFirstEnabledOutgoingReplVmConfigurationInDB(instanceUuid);
                if (replVmConfig == null) {
                    replVmConfig = getReplManager().findOutgoingReplVmConfiguration(instanceUuid);
                }
                if (replVmConfig != null) {
                    dtoReplConfig = com.pelvemex.repl.v310.Adapter.adaptReplConfig(replVmConfig, SnapshotInventoryImpl.getInstance());
                }
                
                // find the first error from repl configurations
                List<String> vmIds = new ArrayList<>();
                // Every member contributes its instance UUID to the error search, not just the
                // first, and blank UUIDs are skipped.
                for (com.pelvemex.api.rest.v310.dto.domain.beans.svg.ServiceGroupMember member: members) {
                    instanceUuid = UuidAssociation.getInstance().getInstanceUuid(member.getMemberId());
                    if (StringUtils.isNotBlank(instanceUuid)) {
                        vmIds.add(instanceUuid);
                    }
                }
                // Only the first configuration with errors is reported. Its error code is
                // stringified into the DTO's code field.
                replVmConfig = getReplManager().findFirstRepVmConfigurationWithErrorsByVmIds(vmIds);
                if (replVmConfig != null) {
                    lastReplError = new PelvemexError();
                    lastReplError.setCauseDetails(replVmConfig.getErrorDetailedDescription());
                    lastReplError.setMessage(replVmConfig.getErrorDescription());
                    lastReplError.setCode(String.valueOf(replVmConfig.getErrorCode()));
                    lastReplError.setTitle(replVmConfig.getErrorText());
                    // The VM whose configuration has the error.
                    lastReplError.setTargetId(replVmConfig.getVcenterInstanceUuid());
                }
            } else {
                // The stored lag threshold, disabled flag and paused flag are copied into the DTO.
                // The source flag is set only for FailoverNone and FailoverPrimary; other states
                // leave it as constructed.
                dtoReplConfig = new VirtualMachineReplicationConfig();
                dtoReplConfig.setAlertThresholdMinutes(domainFog.getReplConfigLagThresholdMin());
                dtoReplConfig.setIsDisabled(domainFog.isReplConfigDisabled());
                dtoReplConfig.setIsPaused(domainFog.isReplConfigPaused());
                if (domainFog.getState() == DRFailoverState.FailoverNone || domainFog.getState() == DRFailoverState.FailoverPrimary) {
                    dtoReplConfig.setIsSource(true);
                }
            }
            if (lastReplError != null) {
                dto.setLastReplError(lastReplError);
            }
            // Guarantees a non-null replication config, so the path can be attached below. It also
            // keeps updateServiceGroupReplicationState from returning early on its null check.
            if (dtoReplConfig == null) {
                dtoReplConfig = new VirtualMachineReplicationConfig();
            }
            // The path is attached only when the stored link id resolves to a known link.
            ReplLink replLink = getReplManager().findReplLink(domainFog.getReplLinkId());
            if (replLink != null) {
                DatastoreReplicationPath dtoReplLink = com.pelvemex.repl.v310.Adapter.adaptReplLink(replLink);
                dtoReplConfig.setPath(dtoReplLink);
            }
            dto.setReplConfig(dtoReplConfig);

            // update the service group replication lag status from its members
            updateServiceGroupReplicationState(dto, vmWarehouse);
        } else if (domain instanceof GenericServiceGroup) {
            GenericServiceGroup genericServiceGroup = (GenericServiceGroup) domain;
            // Starts the DTO's last-update time from the name and description change timestamp;
            // capability timestamps are folded in below.
            dto.setLastNameDescriptionChangedTime(
                    new DateTime(genericServiceGroup.getLastNameDescriptionChangeTimestamp()));
            com.pelvemex.api.rest.util.Util.calculateAndSetLastUpdateTime(dto, dto.getLastNameDescriptionChangedTime());
            List<ServiceGroupCapabilityType> types = genericServiceGroup.getAllCapabilities();
            // Each capability present on the group fills one DTO section. SRM is skipped, and
            // unknown types are only logged.
            for (ServiceGroupCapabilityType type : types) {
                switch (type) {
                    case QOS:
                        // The QoS model is read through a cast, so a QOS capability must hold a
                        // qos-model config.
                        VirtualMachineQoSConfig dtoQosConfig = adaptToDto(
                                (com.pelvemex.qos.model.VirtualMachineQoSConfig) genericServiceGroup
                                        .getCapability(ServiceGroupCapabilityType.QOS).getConfig());
                        dto.setQosConfig(dtoQosConfig);
                        break;
                    case REPLICATION:
                        VirtualMachineReplicationConfig dtoReplConfig = adaptToDto((ReplCapabilityConfig) genericServiceGroup
                                        .getCapability(ServiceGroupCapabilityType.REPLICATION).getConfig());
                        dto.setReplConfig(dtoReplConfig);
                        break;
                    case SNAPSHOT:
                        ProtectionPolicy protectionPolicy = adaptToProtectionPolicy(
                                (SnapshotScheduleConfig) genericServiceGroup.getCapability(
                                        ServiceGroupCapabilityType.SNAPSHOT).getConfig()
                        );
                        dto.setProtectionPolicy(protectionPolicy);
                        break;
                    case SYNC_REPL:
                        com.pelvemex.svg.model.capability.syncrepl.SyncReplConfig syncReplConfig = (com.pelvemex.svg.model.capability.syncrepl.SyncReplConfig) genericServiceGroup
                                .getCapability(ServiceGroupCapabilityType.SYNC_REPL).getConfig();
                        // The DTO policy is created lazily, so it exists even when the config
                        // converts to null.
                        SyncReplConfig dtoSyncReplConfig = adaptToDto(syncReplConfig);
                        if (dto.getSyncReplPolicy() == null) {
                            dto.setSyncReplPolicy(new SyncReplPolicy());
                        }

                        if (dtoSyncReplConfig != null) {
                            dto.getSyncReplPolicy().setSyncReplConfig(dtoSyncReplConfig);
                            com.pelvemex.api.rest.util.Util.calulateAndSetLastUpdateTime(dto.getSyncReplPolicy(), dtoSyncReplConfig.getLastUpdatedTime());
                        }

                        // The live state from the service-group manager is preferred; the helper
                        // derives one from the domain object only when the manager has none.
                        SyncReplConfigState syncReplStateInfo = getServiceGroupManager().getSyncReplConfigState(domain.getId());
                        if (syncReplStateInfo == null) {
                            syncReplStateInfo = ServiceGroupHelper.getSyncReplConfigState(domain);
                        }

                        if (syncReplStateInfo != null) {
                            dto.getSyncReplPolicy().setSyncReplStateInfo(
                                    adaptSyncReplConfigStateInfo(genericServiceGroup, syncReplStateInfo));
                            com.pelvemex.api.rest.util.Util.calulateAndSetLastUpdateTime(dto.getSyncReplPolicy(), dto.getSyncReplPolicy().getSyncReplStateInfo().getLastUpdatedTime());

                        }
                        // Statistics are fetched only on request. The offset and limit passed here
                        // are replaced inside when since is null.
                        if (includeStats) {
                            populateGenericServiceGroupStats(dto, since, 0, 0);
                            if (dto.getSyncReplPolicy().getSyncReplStats() != null) {
                                com.pelvemex.api.rest.util.Util.calulateAndSetLastUpdateTime(dto.getSyncReplPolicy(), dto.getSyncReplPolicy().getSyncReplStats().getLastUpdatedTime());
                            }
                        }

                        if(domain.getUpdateTime() != null) {
                            com.pelvemex.api.rest.util.Util.calulateAndSetLastUpdateTime(dto, domain.getUpdateTime().getTime());
                        }

                        // The alert threshold is dereferenced without a check. Its stored second
                        // values are converted back to minutes for the DTO.
                        SyncReplAlertThresholdDataModel alertThresholdDataModel = syncReplConfig.getAlertThreshold();
                        SyncReplAlertThreshold dtoAlertThreashold =
                                new SyncReplAlertThreshold(
                                        Util.convertSecondsToMinutes(alertThresholdDataModel.getSyncReplErrorAlertInitialDelayInSecs()),
                                        Util.convertSecondsToMinutes(alertThresholdDataModel.getSyncReplErrorAlertIntervalInSecs()),
                                        Util.convertSecondsToMinutes(alertThresholdDataModel.getSyncReplOutOfSyncAlertInitialDelayInSecs()),
                                        Util.convertSecondsToMinutes(alertThresholdDataModel.getSyncReplOutOfSyncAlertIntervalInSecs()),
                                        new DateTime(alertThresholdDataModel.getLastUpdatedTimestamp()));
                        // The timestamp is passed to the constructor and also set explicitly; both
                        // carry the same value.
                        dtoAlertThreashold.setLastUpdatedTime(new DateTime(alertThresholdDataModel.getLastUpdatedTimestamp()));
                        dto.getSyncReplPolicy().setAlertThreshold(dtoAlertThreashold);
                        // The policy's time is folded in first and then folded into the group DTO,
                        // so the group time reflects every sync-repl part.
                        com.pelvemex.api.rest.util.Util.calulateAndSetLastUpdateTime(dto.getSyncReplPolicy(), dto.getSyncReplPolicy().getAlertThreshold().getLastUpdatedTime());
                        com.pelvemex.api.rest.util.Util.calculateAndSetLastUpdateTime(dto, dto.getSyncReplPolicy().getLastUpdatedTime());
                        break;
                    // SRM settings of generic groups are not exposed in this DTO.
                    case SRM:
                        break;
                    case QUOTA:
                        // Quota statistics are always requested here with no start date, so the
                        // quota section carries the latest data point regardless of includeStats.
                        QuotaPolicy dtoQuotaPolicy = adaptToQuotaPolicyApi(genericServiceGroup.getId(), (QuotaConfig)genericServiceGroup.getCapability(type).getConfig(), true, null);
                        dto.setQuotaPolicy(dtoQuotaPolicy);
                        com.pelvemex.api.rest.util.Util.calculateAndSetLastUpdateTime(dto, dto.getQuotaPolicy().getLastUpdatedTime());
                        break;
                    default:
                        // Logs and continues, so one unrecognized type does not stop the remaining
                        // capabilities from being adapted.
                        logger.error("Failed to recognize this enum:" + type + ", this type is ignored.");
                }
            }

            // Members of generic groups come from the rule-based membership manager and are marked
            // non-static. Members and memberCount are set only when at least one member matches.
            ServiceGroupMembershipManager membershipMgr = ((GenericServiceGroup) domain).getMembershipManager();
            if (membershipMgr != null) {
                Collection<ServiceGroupMember> svgMembers = membershipMgr.getAllMembers();
                if (CollectionUtils.isNotEmpty(svgMembers)) {
                    List<com.pelvemex.api.rest.v310.dto.domain.beans.svg.ServiceGroupMember> members = new ArrayList<>();
                    for (ServiceGroupMember member: svgMembers) {
                        com.pelvemex.api.rest.v310.dto.domain.beans.svg.ServiceGroupMember dtoSvgMember = new com.pelvemex.api.rest.v310.dto.domain.beans.svg.ServiceGroupMember();
                        dtoSvgMember.setGroupId(dto.getUuid().getValue());
                        dtoSvgMember.setMemberId(member.getId());
                        dtoSvgMember.setInstanceUuid(member.getInstanceUuid());
                        dtoSvgMember.setMemberType(member.getType().name());
                        dtoSvgMember.setStatic(false);
                        members.add(dtoSvgMember);
                    }
                    dto.setMembers(members);
                    dto.setMemberCount(members.size());
                }
            }

            // set dto for rules
            ServiceGroupRules ruleDto = adaptToServiceGroupRulesDto(genericServiceGroup.getServiceGroupRules());
            // Set even when the group has no submount rule; in that case the DTO holds an empty
            // rules object.
            dto.setRules(ruleDto);
        }
		// Creation time is copied only when the domain has one.
		if (domain.getCreateTime() != null) {
			dto.setCreateTime(new org.joda.time.DateTime(domain.getCreateTime()));
		}

		// Without a stored update time the current time is folded in, so the DTO always gets some
		// last-update value.
		long lastUpdatedDateTime = System.currentTimeMillis();
		if(domain.getUpdateTime() != null) {
			lastUpdatedDateTime = domain.getUpdateTime().getTime();
		}
		com.pelvemex.api.rest.util.Util.calulateAndSetLastUpdateTime(dto, lastUpdatedDateTime);
		return dto;
    }

    /**
     * Fills the DTO's sync-repl statistics from normalized service-group data points. The result
     * is one slice per point, plus the DTO's last-update time from the newest sample. Failures of
     * the manager are logged, not thrown, and leave an empty stats container behind.
     */
    private static void populateGenericServiceGroupStats(com.pelvemex.api.rest.v310.dto.domain.ServiceGroup svgDto, Date startDate, int offset, int limit) {
        try {
            String groupId = svgDto.getUuid().getValue();
            // without a start date only the latest data point is fetched
            if (startDate == null) {
                // Without a start date the query asks for the single newest point, whatever offset
                // and limit the caller passed.
                offset = 0;
                limit = 1;
            }
            // The end is clamped to the start when the start lies in the future, so the queried
            // range is never inverted.
            Date queryEndDate = new Date();
            if(startDate != null && queryEndDate.before(startDate)) {
                queryEndDate = startDate;
            }

            if (svgDto.getSyncReplPolicy() == null) {
                svgDto.setSyncReplPolicy(new SyncReplPolicy());
            }
            // A fresh container replaces any earlier one, so repeated calls do not pile up slices.
            svgDto.getSyncReplPolicy().setSyncReplStats(new Stats<SyncReplStats>());

            // The manager answers for a list of groups keyed by id; here the list holds only this
            // group.
            Map<String, List<PerfStatsNormalizedSvgDataPoint>> svgIdToDataPointsMap = getServiceGroupManager().getServiceGroupStats(
                    Arrays.asList(groupId), startDate, queryEndDate, offset, limit);
            List<PerfStatsNormalizedSvgDataPoint> dataPoints = svgIdToDataPointsMap.get(groupId);

            // The fallback runs only with a start date; without one, the query above already asked
            // for the newest point.
            if (CollectionUtils.isEmpty(dataPoints) && startDate != null) {
                // if no dataPoints found for given time range we fetch the latest point
                Map<String, PerfStatsNormalizedSvgDataPoint> svgIdToDataPointMap = getServiceGroupManager().getLatestServiceGroupStats(
                        Arrays.asList(groupId));
                PerfStatsNormalizedSvgDataPoint dataPoint = svgIdToDataPointMap.get(groupId);
                if (dataPoint != null) {
                    dataPoints = new ArrayList<>();
                    dataPoints.add(dataPoint);
                }
            }

            if (CollectionUtils.isNotEmpty(dataPoints)) {
                Date endDate = null;
                // Each slice starts and ends at its sample time, because no start date is passed
                // to the slice adapter. endDate keeps the newest sample even if points arrive
                // unordered.
                for (int i = 0; i < dataPoints.size(); i++) {
                    PerfStatsNormalizedSvgDataPoint endPoint = dataPoints.get(i);
                    svgDto.getSyncReplPolicy().getSyncReplStats().addSlice(adaptSyncReplStats(endPoint, null));
                    if (endDate == null || endPoint.sample_ts.after(endDate)) {
                        endDate = endPoint.sample_ts;
                    }
                }
                if (endDate != null) {
                    // The DTO's last-update time is set from the newest sample found.
                    svgDto.calulateAndSetLastUpdateTime(endDate.getTime());
                }
            } else {
                logger.debug("No data point found for service group: " + groupId);
            }
        } catch (ServiceGroupException e) {
            logger.error(e.toString());
            logger.debug(Log.backtrace(e));
        }
    }

    /**
     * Same query, clamp and fallback steps as the sync-repl statistics, but the slices go into the
     * quota policy's stats. The last-update time is set on the policy, not on the group DTO.
     */
    private static void populateQuotaStats(String svgId, QuotaPolicy quotaPolicyDto, Date startDate, int offset, int limit) {
        try {
            // without a start date only the latest data point is fetched
            if (startDate == null) {
                offset = 0;
                limit = 1;
            }
            Date queryEndDate = new Date();
            if(startDate != null && queryEndDate.before(startDate)) {
                queryEndDate = startDate;
            }

            if (quotaPolicyDto == null) {
                quotaPolicyDto = new QuotaPolicy();
            }
            // Replaces any stats already on the policy before the query runs.
            quotaPolicyDto.setQuotaStats(new Stats<QuotaStat>());
            Map<String, List<PerfStatsNormalizedSvgDataPoint>> svgIdToDataPointsMap = getServiceGroupManager().getServiceGroupStats(
                    Arrays.asList(svgId), startDate, queryEndDate, offset, limit);
            List<PerfStatsNormalizedSvgDataPoint> dataPoints = svgIdToDataPointsMap.get(svgId);

            if (CollectionUtils.isEmpty(dataPoints) && startDate != null) {
                // if no dataPoints found for given time range we fetch the latest point
                Map<String, PerfStatsNormalizedSvgDataPoint> svgIdToDataPointMap = getServiceGroupManager().getLatestServiceGroupStats(
                        Arrays.asList(svgId));
                PerfStatsNormalizedSvgDataPoint dataPoint = svgIdToDataPointMap.get(svgId);
                if (dataPoint != null) {
                    dataPoints = new ArrayList<>();
                    dataPoints.add(dataPoint);
                }
            }

            if (CollectionUtils.isNotEmpty(dataPoints)) {
                Date endDate = null;
                for (int i = 0; i < dataPoints.size(); i++) {
                    PerfStatsNormalizedSvgDataPoint endPoint = dataPoints.get(i);
                    // Slices are quota views of the same normalized data points used for sync-repl
                    // statistics.
                    quotaPolicyDto.getQuotaStats().addSlice(adaptQuotaStats(endPoint, null));
                    if (endDate == null || endPoint.sample_ts.after(endDate)) {
                        endDate = endPoint.sample_ts;
                    }
                }
                if (endDate != null) {
                    com.pelvemex.api.rest.util.Util.calulateAndSetLastUpdateTime(quotaPolicyDto, endDate.getTime());
                }
            } else {
                logger.debug("No data point found for service group: " + svgId);
            }
        } catch (ServiceGroupException e) {
            logger.error(e.toString());
            logger.debug(Log.backtrace(e));
        }
    }

    /**
     * Maps each model capability type to the REST enum one to one. An unmapped value fails the
     * assertion when assertions are on, and otherwise throws IllegalArgumentException.
     */
    public static CapabilityType adaptToDtoCapabilityType(ServiceGroupCapabilityType modelType) {
        switch (modelType) {
            case SYNC_REPL:
                return CapabilityType.SYNC_REPL;
            case QOS:
                return CapabilityType.QOS;
            case REPLICATION:
                return CapabilityType.REPLICATION;
            case SNAPSHOT:
                return CapabilityType.SNAPSHOT;
            case SRM:
                return CapabilityType.SRM;
            case QUOTA:
                return CapabilityType.QUOTA;
            default:
                assert (false) : "unexpected capability type: " + modelType;
                throw new IllegalArgumentException("Unrecognized capability type: " + modelType.name());
        }
    }

    public static Set<CapabilityType> adaptToDtoCapabilityType(Set<ServiceGroupCapabilityType> modelTypes) {
        // Set semantics mean duplicates cannot occur; iteration order of the result is not
        // defined.
        Set<CapabilityType> ret = new HashSet<>();
        for (ServiceGroupCapabilityType modelType : modelTypes) {
            ret.add(adaptToDtoCapabilityType(modelType));
        }
        return ret;
    }

    /**
     * Reverse mapping of adaptToDtoCapabilityType. An unmapped value throws
     * IllegalArgumentException without an assertion.
     */
    public static ServiceGroupCapabilityType adaptToModelCapabilityType(CapabilityType dtoType) {
        switch(dtoType) {
            case QOS:
                return ServiceGroupCapabilityType.QOS;
            case REPLICATION:
                return ServiceGroupCapabilityType.REPLICATION;
            case SRM:
                return ServiceGroupCapabilityType.SRM;
            case SNAPSHOT:
                return ServiceGroupCapabilityType.SNAPSHOT;
            case SYNC_REPL:
                return ServiceGroupCapabilityType.SYNC_REPL;
            case QUOTA:
                return ServiceGroupCapabilityType.QUOTA;
            default:
                throw new IllegalArgumentException("Unrecognized capability type: " + dtoType.name());
        }
    }

    public static Set<ServiceGroupCapabilityType> adaptToModelCapabilityType(Set<CapabilityType> dtoTypes) {
        Set<ServiceGroupCapabilityType> ret = new HashSet<>();
        for (CapabilityType dtoType : dtoTypes) {
            ret.add(adaptToModelCapabilityType(dtoType));
        }
        return ret;
    }

    /**
     * Only submount rules carry data. Any other rule type, or null, since instanceof is false for
     * null, yields an empty rules DTO.
     */
    private static ServiceGroupRules adaptToServiceGroupRulesDto(com.pelvemex.svg.manager.rules.ServiceGroupRules domainRules) {
        ServiceGroupRules ruleDto = new ServiceGroupRules();
        if (domainRules instanceof SubmountBasedRule) {
            ruleDto.setSubmount(((SubmountBasedRule) domainRules).getSubmount());
        }
        return ruleDto;
    }

    /**
     * The default-schedule flag is always copied. Schedules are set only when the list is
     * non-empty; otherwise the DTO field keeps its constructed value.
     */
    private static ProtectionPolicy adaptToProtectionPolicy(SnapshotScheduleConfig config) {
        if (config == null) {
            return null;
        }
        ProtectionPolicy protectionPolicy = new com.pelvemex.api.rest.v310.dto.domain.beans.svg.ProtectionPolicy();
        protectionPolicy.setSystemDefaultSnapshotSchedule(config.getSystemDefaultSnapshotSchedule());

        if (config.getSnapshotSchedules() != null && !config.getSnapshotSchedules().isEmpty()) {
            List<VirtualMachineSnapshotSchedule> virtualMachineSnapshotSchedules = new ArrayList<>();
            for (ServiceGroupSnapshotSchedule serviceGroupSnapshotSchedule : config.getSnapshotSchedules()) {
                virtualMachineSnapshotSchedules.add(adaptToVirtualMachineSnapshotSchedule(serviceGroupSnapshotSchedule));
            }
            protectionPolicy.setSnapshotSchedules(virtualMachineSnapshotSchedules);
        }
        return protectionPolicy;
    }

    /**
     * Copies name, type, consistency, cron expressions and both retention periods. A null type or
     * consistency makes the enum switch in the helper throw NullPointerException.
     */
    private static VirtualMachineSnapshotSchedule adaptToVirtualMachineSnapshotSchedule(ServiceGroupSnapshotSchedule snapshotSchedule) {
        if (snapshotSchedule == null) {
            return null;
        }
        VirtualMachineSnapshotSchedule virtualMachineSnapshotSchedule = new VirtualMachineSnapshotSchedule();
        virtualMachineSnapshotSchedule.setName(snapshotSchedule.getName());
        virtualMachineSnapshotSchedule.setType(adaptToVirtualMachineSnapshotScheduleType(snapshotSchedule.getType()));
        virtualMachineSnapshotSchedule.setConsistency(adaptToVirtualMachineSnapshotConsistency(snapshotSchedule.getConsistency()));
        virtualMachineSnapshotSchedule.setCronExpressions(snapshotSchedule.getCronExpressions());
        virtualMachineSnapshotSchedule.setRetentionSourceMinutes(snapshotSchedule.getRetentionSourceMinutes());
        virtualMachineSnapshotSchedule.setRetentionDestinationMinutes(snapshotSchedule.getRetentionDestinationMinutes());
        return virtualMachineSnapshotSchedule;
    }

    /**
     * A null type throws NullPointerException at the switch. An unlisted constant fails the
     * assertion when assertions are on, and returns null otherwise.
     */
    public static ServiceGroupSnapshotScheduleType adaptToServiceGroupSnapshotScheduleType(VirtualMachineSnapshotScheduleType type) {
        switch (type) {
            case HOURLY:
                return ServiceGroupSnapshotScheduleType.HOURLY;

            case DAILY:
                return ServiceGroupSnapshotScheduleType.DAILY;

            case WEEKLY:
                return ServiceGroupSnapshotScheduleType.WEEKLY;

            case MONTHLY:
                return ServiceGroupSnapshotScheduleType.MONTHLY;

            case QUARTERLY:
                return ServiceGroupSnapshotScheduleType.QUARTERLY;

            case CUSTOM:
                return ServiceGroupSnapshotScheduleType.CUSTOM;

            default:
                assert (false) : "Unknown VirtualMachineSnapshotScheduleType" + type;
                return null;
        }
    }

    /**
     * Unlike the schedule-type mapping, an unlisted constant quietly returns null with no
     * assertion.
     */
    public static ServiceGroupSnapshotConsistency adaptToServiceGroupSnapshotConsistency(SnapshotConsistency snapshotConsistency) {
        switch (snapshotConsistency) {
            case CRASH_CONSISTENT:
                return ServiceGroupSnapshotConsistency.CRASH_CONSISTENT;

            case VM_CONSISTENT:
                return ServiceGroupSnapshotConsistency.VM_CONSISTENT;

            case APP_CONSISTENT:
                return ServiceGroupSnapshotConsistency.APP_CONSISTENT;

            default:
                return null;
        }
    }

    /**
     * Inverse of adaptToServiceGroupSnapshotScheduleType, with the same assertion and null
     * fallback.
     */
    public static VirtualMachineSnapshotScheduleType adaptToVirtualMachineSnapshotScheduleType(ServiceGroupSnapshotScheduleType type) {
        switch (type) {
            case HOURLY:
                return VirtualMachineSnapshotScheduleType.HOURLY;

            case DAILY:
                return VirtualMachineSnapshotScheduleType.DAILY;

            case WEEKLY:
                return VirtualMachineSnapshotScheduleType.WEEKLY;

            case MONTHLY:
                return VirtualMachineSnapshotScheduleType.MONTHLY;

            case QUARTERLY:
                return VirtualMachineSnapshotScheduleType.QUARTERLY;

            case CUSTOM:
                return VirtualMachineSnapshotScheduleType.CUSTOM;

            default:
                assert (false) : "Unknown ServiceGroupSnapshotScheduleType" + type;
                return null;
        }
    }

    /**
     * Inverse of adaptToServiceGroupSnapshotConsistency; unlisted values map to null.
     */
    public static SnapshotConsistency adaptToVirtualMachineSnapshotConsistency(ServiceGroupSnapshotConsistency snapshotConsistency) {
        switch (snapshotConsistency) {
            case CRASH_CONSISTENT:
                return SnapshotConsistency.CRASH_CONSISTENT;

            case VM_CONSISTENT:
                return SnapshotConsistency.VM_CONSISTENT;

            case APP_CONSISTENT:
                return SnapshotConsistency.APP_CONSISTENT;

            default:
                return null;
        }
    }

    private static VirtualMachineReplicationConfig adaptToDto(ReplCapabilityConfig config) {
        return null;
    }

    private static VirtualMachineQoSConfig adaptToDto(
            com.pelvemex.qos.model.VirtualMachineQoSConfig config) {
        // Only the two IOPS bounds come from the model; the third DTO argument is fixed to false.
        return new VirtualMachineQoSConfig(
                config.getMinNormalizedIops(),
                config.getMaxNormalizedIops(),
                false);
    }

    /**
     * Rebuilds the REST sync-repl config with peer vmstores first and this vmstore appended last.
     * For a model with this store B and peers [A], the DTO list is [A, B]. The model's other
     * stores, this store and cluster IP config must be non-null here.
     */
    private static SyncReplConfig adaptToDto(
            com.pelvemex.svg.model.capability.syncrepl.SyncReplConfig syncReplConfig) {
        if (syncReplConfig == null) {
            return null;
        }
        List<SyncReplVmStoreInfo> vmStoreInfos = syncReplConfig.getOtherVmStoresInfo();
        List<SyncReplVmstoreInfo> dtoVmStoreInfos = new ArrayList<>();
        for (SyncReplVmStoreInfo domainVmStoreInfo : vmStoreInfos) {
            dtoVmStoreInfos.add(
                    new SyncReplVmstoreInfo(
                            domainVmStoreInfo.getIpAddress(),
                            domainVmStoreInfo.getPortNumber(),
                            domainVmStoreInfo.getAuthKey(),
                            domainVmStoreInfo.getCreateAsPrimary()));
        }

        // build this vmstore information from domain object
        SyncReplVmStoreInfo vmStoreInfo = syncReplConfig.getThisVmStoreInfo();
        SyncReplVmstoreInfo dtoVmStoreInfo = new SyncReplVmstoreInfo(
                vmStoreInfo.getIpAddress(),
                vmStoreInfo.getPortNumber(),
                vmStoreInfo.getAuthKey(),
                vmStoreInfo.getCreateAsPrimary());
        dtoVmStoreInfos.add(dtoVmStoreInfo);

        // build IP configuration
        IpConfig ipConfig = syncReplConfig.getClusterIpConfig();
        com.pelvemex.api.rest.v310.dto.domain.beans.common.IpConfig dtoIpConfig =
            new com.pelvemex.api.rest.v310.dto.domain.beans.common.IpConfig(ipConfig.getIpAddress(), ipConfig.getNetmask(), ipConfig.getGateway(), ipConfig.getVlanId());

        // build quorum server connection information
        QuorumServer quorumServerInfo = syncReplConfig.getQuorumServerInfo();
        // A quorum model that reports itself empty is shown as no quorum server.
        QuorumServerInfo dtoQuorumServer = quorumServerInfo == null || quorumServerInfo.isEmpty() ? null : new QuorumServerInfo(
                quorumServerInfo.getIpAddress(), quorumServerInfo.getPortNumber(), quorumServerInfo.getAuthKey(), quorumServerInfo.getName());

        // put everything together
        SyncReplConfig dtoSyncReplConfig = new SyncReplConfig(dtoVmStoreInfos, dtoQuorumServer, dtoIpConfig);
        // The stored epoch milliseconds become the DTO timestamp, and the datastore UUID from the
        // file system is passed through.
        dtoSyncReplConfig.setLastUpdatedTime(new DateTime(syncReplConfig.getLastUpdatedTimestamp()));
        dtoSyncReplConfig.setDatastoreUuidFromFs(syncReplConfig.getDatastoreUuidFromFs());

        return dtoSyncReplConfig;
    }

	/**
	 * Enum values cross layers by constant name. A name missing in the REST enums makes valueOf
	 * throw IllegalArgumentException.
	 */
	private static com.pelvemex.api.rest.v310.dto.domain.beans.quota.QuotaConfig adaptToDto(QuotaConfig quotaConfig) {
		if (quotaConfig == null) {
			return null;
		}

		com.pelvemex.api.rest.v310.dto.domain.beans.quota.QuotaConfig dtoQuotaConfig = new com.pelvemex.api.rest.v310.dto.domain.beans.quota.QuotaConfig(
				QuotaType.valueOf(quotaConfig.getQuotaType().name()),
				QuotaSpaceAccountingMode.valueOf(quotaConfig.getQuotaSpaceAccountingMode().name()),
				quotaConfig.getLimitGiB());

		dtoQuotaConfig.setLastUpdatedTime(new DateTime(quotaConfig.getLastUpdatedTimestamp()));
		return dtoQuotaConfig;
	}

	/**
	 * Sets the DTO's replication lag status from its members' snapshots. It acts only for groups
	 * in FailoverPrimary or FailoverPrimaryPreparingToFailOver with at least one member. A
	 * positive value is the minutes past the RPO threshold, or the minutes since replication was
	 * configured. Negative values mark in-sync, within-threshold or no-data outcomes.
	 */
	protected static void updateServiceGroupReplicationState(com.pelvemex.api.rest.v310.dto.domain.ServiceGroup svg,
			Warehouse vmWarehouse) {
		// Exits silently when the DTO lacks SRM or replication sections, so callers must fill both
		// before calling.
		if (svg.getSrmConfig() == null || svg.getSrmConfig().isEmpty() || svg.getReplConfig() == null) {
			return;
		}
		// Enum.valueOf throws IllegalArgumentException on an unknown state name rather than
		// returning null.
		DRFailoverState state = DRFailoverState.valueOf(svg.getSrmConfig().getFailoverState());
		// update replication state
		if (state == null || (state != DRFailoverState.FailoverPrimary && state != DRFailoverState.FailoverPrimaryPreparingToFailOver)) {
			return;
		}
		// The RPO threshold in minutes against which each member's replication age is measured.
		int alertThresholdMinutes = svg.getReplConfig().getAlertThresholdMinutes();

		// update lagstatus only if svg member is available
		if (CollectionUtils.isNotEmpty(svg.getMembers())) {
			// maxMinutesExceedingRPO tracks the worst lag among members with replicated snapshots.
			// minReplConfigCreateTime tracks the oldest replication setup among members with none;
			// the first takes precedence when both are set.
			Long maxMinutesExceedingRPO = null;
			Long minReplConfigCreateTime = null;
			// find latest replicated snapshot from all members of svg
			for (com.pelvemex.api.rest.v310.dto.domain.beans.svg.ServiceGroupMember member : svg.getMembers()) {
				String instanceUuid = getUuidAssociation().getInstanceUuid(member.getMemberId());
				// get latest replicated snapshot time
				Date latestReplicatedSnapshotCreationDate = getSnapshotInventory().getLatestReplicatedSnapshotCreationTime(instanceUuid);
				// -1 marks a missing snapshot, so the branches below can tell the no-data cases
				// apart.
				long latestReplicatedSnapshotCreationTime = latestReplicatedSnapshotCreationDate != null ? latestReplicatedSnapshotCreationDate
						.getTime() : -1;

				// get latest snapshot time
				Snapshot snapshot = getSnapshotInventory().getLatestSnapshot(instanceUuid);
				long latestSnapshotCreationTime = snapshot != null ? snapshot.getCreateDate().getTime() : -1;

				// A member without any snapshot leaves the running maximum as earlier members
				// set it.
				if (latestReplicatedSnapshotCreationTime == -1 && latestSnapshotCreationTime == -1) {
					// no snapshot on source or replica yet
				} else if (isReplicaUptodate(latestReplicatedSnapshotCreationTime, latestSnapshotCreationTime)) {
					// i.e replica and source are in same state considered as replica in-sync
					maxMinutesExceedingRPO = 0L;
				} else if (latestReplicatedSnapshotCreationTime > 0) {
					// a replicated snapshot exists but is older than the latest source snapshot,
					// so calculate how many minutes the RPO is exceeded by.
					long minutesExceedingRPO = getMinutesExceedingRPO(latestReplicatedSnapshotCreationTime, alertThresholdMinutes);

					// Keeps the largest value, which may be negative when every lagging member is
					// still within the threshold. For example, values of -15 and 10 leave 10.
					if (maxMinutesExceedingRPO == null || maxMinutesExceedingRPO < minutesExceedingRPO) {
						// this means relative to other vms it may be exceeding more.
						maxMinutesExceedingRPO = new Long(minutesExceedingRPO);
					}
				} else {
					// this means we don't have any repl snapshot for this VM;
					// remember the earliest creation time of its outgoing replication configuration.
					ReplVmConfiguration replVmConfig = getReplManager().findOutgoingReplVmConfiguration(instanceUuid);
					if (replVmConfig != null) {
						// Keeps the oldest creation time among members that have no
						// replicated snapshot yet.
						if (minReplConfigCreateTime == null || replVmConfig.getCreateTime().getTime() < minReplConfigCreateTime) {
							// Only reached when no replicated snapshot exists for the member and
							// its outgoing configuration is found.
							minReplConfigCreateTime = new Long(replVmConfig.getCreateTime().getTime());
						}
					}
				}
			}

			// Priority: a lag from replicated snapshots wins. Otherwise the time since the oldest
			// replication setup is reported, and -2 is reported when neither was found.
			if (maxMinutesExceedingRPO != null) {
				if (maxMinutesExceedingRPO > 0) {
					// RPO exceeded: report the minutes it is exceeded by.
					svg.setReplicationLagStatus(maxMinutesExceedingRPO);
				} else if (maxMinutesExceedingRPO == 0) {
					// replica is in sync
					svg.setReplicationLagStatus(-4L);
				} else {
					// replication is behind the source but still within the RPO
					svg.setReplicationLagStatus(-3L);
				}
			} else if (minReplConfigCreateTime != null) {
				// no replicated snapshot yet: report minutes since replication was configured.
				long elapsedTime = System.currentTimeMillis() - minReplConfigCreateTime;
				// Truncates to whole minutes; for example, 125,000 ms elapsed reports 2.
				long minutesRPO = TimeUnit.MILLISECONDS.toMinutes(elapsedTime);
				svg.setReplicationLagStatus(minutesRPO);
			} else {
				svg.setReplicationLagStatus(-2L);
			}
		}
	}

	/**
	 * Returns minutes since the last replicated snapshot minus the threshold, or -1 for a
	 * non-positive time. For example, a snapshot 90 minutes old against a 60-minute threshold
	 * gives 30; one 45 minutes old gives -15. The division truncates, so 59.9 minutes counts as
	 * 59.
	 */
	private static long getMinutesExceedingRPO(long latestReplicatedSnapshotCreationTime, int alertThresholdMinutes) {
		long minutesExceedingRPO = -1;
		if (latestReplicatedSnapshotCreationTime > 0) {
			// calculate approx minutes passed from latest replicated snapshot creation time to current time
			long elapsedMinutes = (System.currentTimeMillis() - latestReplicatedSnapshotCreationTime) / (60 * 1000);
			// minutes beyond the RPO threshold; negative while still within it.
			minutesExceedingRPO = elapsedMinutes - alertThresholdMinutes;
		}
		return minutesExceedingRPO;
	}

	/**
	 * Returns true when both snapshot times are positive and equal.
	 */
	private static boolean isReplicaUptodate(long latestReplicatedSnapshotCreationTime, long latestSnapshotCreationTime) {
		// i.e replica and source are in same state considered as replica in-sync
		if (latestReplicatedSnapshotCreationTime > 0 && latestSnapshotCreationTime > 0) {
			return latestReplicatedSnapshotCreationTime == latestSnapshotCreationTime;
		}
		return false;
	}

    /**
     * Converts domain members into REST members that all share the given group id. A null or empty
     * collection yields an empty list, never null.
     */
    public static List<com.pelvemex.api.rest.v310.dto.domain.beans.svg.ServiceGroupMember> adaptToServiceGroupMembersApi(
            Collection<ServiceGroupMember> domains, String groupId) {
        List<com.pelvemex.api.rest.v310.dto.domain.beans.svg.ServiceGroupMember> dtos = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(domains)) {
            for (ServiceGroupMember domain: domains) {
                com.pelvemex.api.rest.v310.dto.domain.beans.svg.ServiceGroupMember dto = new com.pelvemex.api.rest.v310.dto.domain.beans.svg.ServiceGroupMember();
                dto.setMemberId(domain.getId());
                dto.setMemberType(domain.getType().name());
                dto.setGroupId(groupId);
                dto.setInstanceUuid(domain.getInstanceUuid());
                dtos.add(dto);
            }
        }
        return dtos;
    }

    /**
     * Member types must match enum constant names, or valueOf throws. A blank instance UUID is
     * looked up from the member id, and the lookup result may still be null.
     */
    public static Collection<ServiceGroupMember> adaptToServiceGroupMemberDomain(
            List<com.pelvemex.api.rest.v310.dto.domain.beans.svg.ServiceGroupMember> dtos) {
        Collection<ServiceGroupMember> domainMembers = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(dtos)) {
            for (com.pelvemex.api.rest.v310.dto.domain.beans.svg.ServiceGroupMember dto: dtos) {
                ServiceGroupMember.Type memberType = ServiceGroupMember.Type.valueOf(dto.getMemberType());
                String vmInstanceUuid = StringUtils.isNotBlank(dto.getInstanceUuid()) ? dto.getInstanceUuid()
                        : UuidAssociation.getInstance().getInstanceUuid(dto.getMemberId());
                ServiceGroupMember domainMember = new ServiceGroupMember(dto.getMemberId(), memberType, vmInstanceUuid);
                domainMembers.add(domainMember);
            }
        }
        return domainMembers;
    }

    /**
     * Builds the REST sync-repl state. The local vmstore and the first peer with a different IP
     * become primary or secondary depending on the state's primary flag. The local host name is
     * attached only to the local entry. Error, resync, peer-connection and quorum details are also
     * copied from the state.
     */
    public static SyncReplStateInfo adaptSyncReplConfigStateInfo(GenericServiceGroup genericServiceGroup, SyncReplConfigState state) {
        SyncReplStateInfo configState = new SyncReplStateInfo();
        configState.setIsPrimary(state.getIsPrimary());
        String hostname;
        try {
            // A failing host name lookup falls back to "unknown" instead of aborting the
            // conversion.
            hostname = Platform.get().getHostname();
        } catch (ExecFailedException e) {
            hostname = "unknown";
        }
        configState.setHost(hostname);

        assert (genericServiceGroup != null) : "GenericServiceGroup genericServiceGroup is null.";
        // Stays "unknown" unless the SYNC_REPL capability and its local vmstore are present.
        String localReplIp = "unknown";
        ServiceGroupCapabilityConfig capability = genericServiceGroup.getCapability(ServiceGroupCapabilityType.SYNC_REPL);
        SyncReplVmstoreInfo primarySyncReplInfo = null;
        SyncReplVmstoreInfo secondarySyncReplInfo = null;

        if (capability != null) {
            com.pelvemex.svg.model.capability.syncrepl.SyncReplConfig config =
                    (com.pelvemex.svg.model.capability.syncrepl.SyncReplConfig) capability.getConfig();
            if (config != null) {
                SyncReplVmStoreInfo thisVmStoreInfo = config.getThisVmStoreInfo();
                if (thisVmStoreInfo != null) {
                    localReplIp = thisVmStoreInfo.getIpAddress();
                }
                SyncReplVmStoreInfo otherVmstoreInfo = null;
                if (CollectionUtils.isNotEmpty(config.getOtherVmStoresInfo())) {
                    for (SyncReplVmStoreInfo info: config.getOtherVmStoresInfo()) {
                        // The first peer whose IP differs from the local one is used; further
                        // peers are ignored.
                        if (!info.getIpAddress().equals(thisVmStoreInfo.getIpAddress())) {
                            otherVmstoreInfo = info;
                            break;
                        }
                    }
                }

                // On the primary the local store is primary and the peer is secondary; otherwise
                // the roles are swapped.
                if (configState.getIsPrimary()) {
                    if (thisVmStoreInfo != null) {
                        primarySyncReplInfo = new SyncReplVmstoreInfo(thisVmStoreInfo.getIpAddress(),
                                thisVmStoreInfo.getPortNumber(),
                                thisVmStoreInfo.getAuthKey(),
                                thisVmStoreInfo.getCreateAsPrimary());
                        primarySyncReplInfo.setHost(hostname);
                    }
                    if (otherVmstoreInfo != null) {
                        secondarySyncReplInfo = new SyncReplVmstoreInfo(otherVmstoreInfo.getIpAddress(),
                                otherVmstoreInfo.getPortNumber(),
                                otherVmstoreInfo.getAuthKey(),
                                otherVmstoreInfo.getCreateAsPrimary());
                    }
                } else {
                    if (otherVmstoreInfo != null) {
                        primarySyncReplInfo = new SyncReplVmstoreInfo(otherVmstoreInfo.getIpAddress(),
                                otherVmstoreInfo.getPortNumber(),
                                otherVmstoreInfo.getAuthKey(),
                                otherVmstoreInfo.getCreateAsPrimary());
                    }

                    if (thisVmStoreInfo != null) {
                        secondarySyncReplInfo = new SyncReplVmstoreInfo(thisVmStoreInfo.getIpAddress(),
                                thisVmStoreInfo.getPortNumber(),
                                thisVmStoreInfo.getAuthKey(),
                                thisVmStoreInfo.getCreateAsPrimary());
                        secondarySyncReplInfo.setHost(hostname);
                    }
                }

                if (primarySyncReplInfo != null) {
                    configState.setPrimaryInfo(primarySyncReplInfo);
                }

                if (secondarySyncReplInfo != null) {
                    configState.setSecondaryInfo(secondarySyncReplInfo);
                }
            }
        }
        assert (StringUtils.isNotBlank(localReplIp)) : "localReplIp is empty or null";
        configState.setLocalReplicationIp(localReplIp);
        // The state string must name a SyncReplConfigStatus constant, or valueOf inside
        // adaptSyncReplState throws.
        configState.setState(adaptSyncReplState(state.getState()));
        configState.setError(adaptSyncReplError(state.getError()));
        configState.setLastUpdatedTime(new DateTime(state.getLastUpdatedTime()));
        // Resync stats reuse the state's own timestamp and fold it into the state DTO's
        // last-update time.
        if (state.getResyncStats() != null) {
            SyncReplResyncStats resyncStats = new SyncReplResyncStats();
            resyncStats.setResyncTotalLogicalBytes(state.getResyncStats().getResyncTotalLogicalBytes());
            resyncStats.setResyncLogicalBytesRemaining(state.getResyncStats().getResyncLogicalBytesRemaining());
            resyncStats.setResyncEstimateSecondsRemaining(state.getResyncStats().getResyncEstimateSecondsRemaining());
            resyncStats.setLastUpdatedTime(new DateTime(state.getLastUpdatedTime()));
            configState.setResyncStats(resyncStats);
            com.pelvemex.api.rest.util.Util.calulateAndSetLastUpdateTime(configState, resyncStats.getLastUpdatedTime());
        }

        configState.setIsConnectedToPeer(state.isConnectedToPeer());
        if (state.getQuorumServerState() != null) {
            QuorumServerState qsState = null;
            // Connection states map one to one; any other value is reported as UNKNOWN instead of
            // failing.
            switch (state.getQuorumServerState().getQuorumServerConnectionState()) {
            case CONNECTED:
                qsState = QuorumServerState.CONNECTED;
                break;
            case DISCONNECTED:
                qsState = QuorumServerState.DISCONNECTED;
                break;
            case UNKNOWN:
                qsState = QuorumServerState.UNKNOWN;
                break;
            default:
                qsState = QuorumServerState.UNKNOWN;
            }
            configState.setQuorumServerStateInfo(new QuorumServerStateInfo(qsState, adaptSyncReplError(state.getQuorumServerState().getQuorumServerError())));
        }

        return configState;
    }

    /**
     * An unknown string throws IllegalArgumentException from valueOf. An unlisted constant asserts
     * when assertions are on, and otherwise maps to ERROR.
     */
    public static SyncReplState adaptSyncReplState(String state) {
        switch (SyncReplConfigStatus.valueOf(state)) {
            case In_Sync:
                return SyncReplState.IN_SYNC;
            case Paused:
                return SyncReplState.PAUSED;
            case Resyncing:
                return SyncReplState.RESYNCING;
            case Error:
                return SyncReplState.ERROR;
            case Initializing:
                return SyncReplState.INITIALIZING;
            case Unknown:
                return SyncReplState.UNKNOWN;
            default:
                assert(false) : "unexpected status: " + state;
                return SyncReplState.ERROR;
        }
    }

    /**
     * A null model error stays null; otherwise code, name, both descriptions and text are copied
     * in order.
     */
    public static SyncReplError adaptSyncReplError(com.pelvemex.syncrepl.model.SyncReplError modelError) {
        if (modelError == null) {
            return null;
        }

        return new SyncReplError(
            modelError.getErrorCode(),
            modelError.getErrorName(),
            modelError.getErrorShortDescription(),
            modelError.getErrorDetailedDescription(),
            modelError.getErrorText());
    }

    /**
     * Without a start date the slice is a single instant at the sample time. The data point then
     * fills the metric values into the slice.
     */
    public static SyncReplStats adaptSyncReplStats(PerfStatsNormalizedSvgDataPoint currentDataPoint, Date startDate) {
        if (currentDataPoint == null) {
            return null;
        }

        // without a start date the slice starts at the sample time
        Date start = (startDate != null) ? startDate : currentDataPoint.sample_ts;

        SyncReplStats stats = new SyncReplStats(start, currentDataPoint.sample_ts);
        currentDataPoint.populateSyncReplStatsForREST310(stats);
        return stats;
    }

    /**
     * Quota counterpart of adaptSyncReplStats, with the same start-date rule.
     */
    public static QuotaStat adaptQuotaStats(PerfStatsNormalizedSvgDataPoint currentDataPoint, Date startDate) {
        if (currentDataPoint == null) {
            return null;
        }

        // without a start date the slice starts at the sample time
        Date start = (startDate != null) ? startDate : currentDataPoint.sample_ts;

        QuotaStat stats = new QuotaStat(start, currentDataPoint.sample_ts);
        currentDataPoint.populateQuotaStatsForREST310(stats);
        return stats;
    }

    /**
     * Builds the quota policy from the config, an optional alert threshold and an optional error.
     * Each part's timestamp is folded into the policy's last-update time, and statistics are added
     * on request. A null config returns null.
     */
    public static QuotaPolicy adaptToQuotaPolicyApi(String svgId, QuotaConfig quotaConfig, boolean includeStats, Date since) {
        QuotaPolicy dtoQuotaPolicy = null;
        if (quotaConfig != null) {
            dtoQuotaPolicy = new QuotaPolicy();

            com.pelvemex.api.rest.v310.dto.domain.beans.quota.QuotaConfig dtoQuotaConfig = adaptToDto(quotaConfig);
            if (dtoQuotaConfig != null) {
                dtoQuotaPolicy.setQuotaConfig(dtoQuotaConfig);
                com.pelvemex.api.rest.util.Util.calulateAndSetLastUpdateTime(dtoQuotaPolicy, dtoQuotaConfig.getLastUpdatedTime());
            }

            QuotaAlertThreshold quotaAlertThreshold = quotaConfig.getAlertThreshold();
            if (quotaAlertThreshold != null) {
                com.pelvemex.api.rest.v310.dto.domain.beans.quota.QuotaAlertThreshold dtoQuotaAlertThreshold =
                        new com.pelvemex.api.rest.v310.dto.domain.beans.quota.QuotaAlertThreshold(
                        quotaAlertThreshold.getAlertThresholdsPercent(),
                        Util.convertSecondsToMinutes(quotaAlertThreshold.getAlertThresholdIntervalInSecs()),
                        new DateTime(quotaAlertThreshold.getLastUpdatedTimestamp()));
                dtoQuotaPolicy.setQuotaAlertThreshold(dtoQuotaAlertThreshold);
                com.pelvemex.api.rest.util.Util.calulateAndSetLastUpdateTime(dtoQuotaPolicy, dtoQuotaAlertThreshold.getLastUpdatedTime());
            }

            QuotaError quotaError = quotaConfig.getQuotaError();
            if (quotaError != null) {
                com.pelvemex.api.rest.v310.dto.domain.beans.quota.QuotaError dtoQuotaError =
                        new com.pelvemex.api.rest.v310.dto.domain.beans.quota.QuotaError(
                        quotaError.getErrorCode(),
                        quotaError.getErrorName(),
                        quotaError.getErrorDescription(),
                        quotaError.getErrorText(),
                        quotaError.getThresholdPercentExceeded(),
                        quotaError.getActualUsagePercent());
                dtoQuotaError.setLastUpdatedTime(new DateTime(quotaError.getLastUpdatedTimestamp()));

                // The single model error is wrapped in a one-element list, since the DTO holds a
                // list of errors.
                List<com.pelvemex.api.rest.v310.dto.domain.beans.quota.QuotaError> dtoQuotaErrors =
                        new ArrayList<com.pelvemex.api.rest.v310.dto.domain.beans.quota.QuotaError>();
                dtoQuotaErrors.add(dtoQuotaError);
                dtoQuotaPolicy.setQuotaErrors(dtoQuotaErrors);
                com.pelvemex.api.rest.util.Util.calulateAndSetLastUpdateTime(dtoQuotaPolicy, dtoQuotaError.getLastUpdatedTime());
            }
            // dtoQuotaConfig is non-null here because the config itself is non-null. The raw
            // timestamp is folded in again only when non-zero.
            com.pelvemex.api.rest.util.Util.calulateAndSetLastUpdateTime(dtoQuotaPolicy, dtoQuotaConfig.getLastUpdatedTime());
            if (quotaConfig.getLastUpdatedTimestamp() != 0L) {
                com.pelvemex.api.rest.util.Util.calulateAndSetLastUpdateTime(dtoQuotaPolicy, quotaConfig.getLastUpdatedTimestamp());
            }

            if (includeStats) {
                // Offset and limit are zero; populateQuotaStats replaces them when since is null.
                populateQuotaStats(svgId, dtoQuotaPolicy, since, 0, 0);
            }
        }
        return dtoQuotaPolicy;
    }

    /**
     * Validation runs first and may rewrite the threshold percentages, so the domain threshold is
     * built from the rounded values. The domain config is stamped with the current time.
     */
    public static QuotaConfig adaptToQuotaConfigDomain(QuotaPolicy dtoQuotaPolicy) throws ValidationException {
        validateQuotaConfig(dtoQuotaPolicy);

        QuotaConfig domainQuotaConfig = null;
        if (dtoQuotaPolicy != null && dtoQuotaPolicy.getQuotaConfig() != null) {
            com.pelvemex.api.rest.v310.dto.domain.beans.quota.QuotaConfig dtoQuotaConfig = dtoQuotaPolicy.getQuotaConfig();
            QuotaAlertThreshold domainQuotaAlertThreshold = adaptToQuotaAlertThresholdDomain(dtoQuotaPolicy.getQuotaAlertThreshold());

            domainQuotaConfig = new QuotaConfig(
                    com.pelvemex.quota.model.QuotaType.valueOf(dtoQuotaConfig.getQuotaType().name()),
                    com.pelvemex.quota.model.QuotaSpaceAccountingMode.valueOf(dtoQuotaConfig.getQuotaSpaceAccountingMode().name()),
                    dtoQuotaConfig.getLimitGiB() == null ? 0L: dtoQuotaConfig.getLimitGiB(),
                    domainQuotaAlertThreshold,
                    null,
                    System.currentTimeMillis());
        }
        return domainQuotaConfig;
    }

    /**
     * Requires a config, a limit of at least MIN_QUOTA_LIMIT_GIB, an alert threshold with a valid
     * interval, and exactly two percentages between 0 and 100. On success the percentages are
     * replaced in place with two-decimal rounded values.
     */
    private static void validateQuotaConfig(QuotaPolicy quotaPolicy) throws ValidationException {
        if (quotaPolicy == null || quotaPolicy.getQuotaConfig() == null) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, "The quota configuration must be specified.");
        }

        Long limitGiB = quotaPolicy.getQuotaConfig().getLimitGiB();
        if (limitGiB == null) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA,
                    "The quota limit must be specified.");
        } else if (limitGiB < MIN_QUOTA_LIMIT_GIB) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA,
                    "The quota limit: " + limitGiB + " GiB is less than the minimum value " + MIN_QUOTA_LIMIT_GIB + " GiB");
        }

        com.pelvemex.api.rest.v310.dto.domain.beans.quota.QuotaAlertThreshold alertThreshold = quotaPolicy.getQuotaAlertThreshold();
        if (alertThreshold != null) {
            // The interval must be non-negative and fit in an int once converted to seconds.
            // 35791394 minutes is the largest value accepted, since one more gives 2147483700
            // seconds.
            long alertThresholdInterval = alertThreshold.getAlertThresholdIntervalInMinutes();
            if ((alertThresholdInterval < 0) || alertThresholdInterval * 60 > Integer.MAX_VALUE)
                throw new ValidationException(ValidationExceptionType.INVALID_DATA,
                  "The value for quota threshold alert interval is invalid.");
        } else {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA,
                    "Quota threshold alert is not specified.");
        }

        // Exactly two thresholds are required; a null, empty, one-element or three-element list is
        // rejected.
        List<Double> alertThresholdsPercent = alertThreshold.getAlertThresholdsPercent();
        if (CollectionUtils.isEmpty(alertThresholdsPercent) || alertThresholdsPercent.size() != 2) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA,
                    "Two quota alert threshold values must be specified.");
        }

        List<Double> augmentedAlertThresholdsPercent = new ArrayList<Double>();
        for (Double threshold : alertThresholdsPercent) {
            // Rounds half up to two decimals before the range check. For example, 79.999 becomes
            // 80.0, and 100.004 rounds to 100.0 and passes.
            threshold = new BigDecimal(threshold).setScale(2, RoundingMode.HALF_UP).doubleValue();
            augmentedAlertThresholdsPercent.add(threshold);

            if ((threshold < 0) || (threshold > 100)) {
                throw new ValidationException(ValidationExceptionType.INVALID_DATA,
                        "Quota alert threshold values must be between 0 and 100.");
            }
        }

        // The rounded list replaces the caller's list on the DTO, which adaptToQuotaConfigDomain
        // then reads.
        alertThreshold.setAlertThresholdsPercent(augmentedAlertThresholdsPercent);
    }

    /**
     * Minutes are multiplied by 60 into seconds; for example, 30 becomes 1800. The timestamp is
     * the current time, and a null DTO yields null.
     */
    public static QuotaAlertThreshold adaptToQuotaAlertThresholdDomain(com.pelvemex.api.rest.v310.dto.domain.beans.quota.QuotaAlertThreshold dtoQuotaAlertThreshold) {
        QuotaAlertThreshold domainQuotaAlertThreshold = null;
        if (dtoQuotaAlertThreshold != null) {
            domainQuotaAlertThreshold = new QuotaAlertThreshold(
                    dtoQuotaAlertThreshold.getAlertThresholdsPercent(),
                    0,
                    dtoQuotaAlertThreshold.getAlertThresholdIntervalInMinutes() * 60, // convert to seconds
                    System.currentTimeMillis());
        }
        return domainQuotaAlertThreshold;
    }

    /**
     * Package-visible cache of the service-group manager, filled lazily or injected through the
     * setter.
     */
    static ServiceGroupManager svgMgrImpl;

    @VisibleForTesting
    public static ServiceGroupManager getServiceGroupManager() {
        if (svgMgrImpl == null) {
            svgMgrImpl = ServiceGroupManagerImpl.getInstance();
        }
        return svgMgrImpl;
    }

    @VisibleForTesting
    public static void setServiceGroupManager(ServiceGroupManager instance) {
        // Replaces the cache; passing null makes the next getter call fetch the singleton again.
        svgMgrImpl = instance;
    }

    /**
     * @param qs nullable
     */
    public static QuorumServer adaptToQuorumServerDomain(QuorumServerInfo qs) {
        if (qs == null) {
            return null;
        }
        // All four fields are copied as given. Unlike the inbound group conversion, a quorum
        // server with all fields null is not mapped to null.
        return new QuorumServer(qs.getIpAddress(), qs.getPortNumber(), qs.getAuthKey(), qs.getName());
    }
}
