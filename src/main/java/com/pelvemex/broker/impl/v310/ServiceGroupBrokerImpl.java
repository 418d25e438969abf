/*
 * Serves service group REST calls: it validates API DTOs, converts them with
 * ServiceGroupApiAdapter and delegates to manager singletons reached through overridable getters.
 * Create and update validate the DTO, require a running filesystem, then branch to an SRM, sync
 * repl or generic path. Listing can long-poll on the monitor of a shared listener for
 * SERVICE_GROUP_CHANGED events, and most writes call
 * ServiceGroupManagerImpl.postServiceGroupChangedEvent once they succeed. Sync repl commands first
 * pass checkSyncReplOperationSupported and turn manager error codes into exceptions or error
 * lists, while quota calls map manager exceptions onto API exceptions.
 */
package com.pelvemex.broker.impl.v310;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v310.ApiSessionContext;
import com.pelvemex.api.rest.v310.broker.ServiceGroupBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.CollectionChangeRequest;
import com.pelvemex.api.rest.v310.dto.MissingLicenseException;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.Page.PaginationException;
import com.pelvemex.api.rest.v310.dto.PageFilterSpec;
import com.pelvemex.api.rest.v310.dto.ServiceGroupPageFilterSpec;
import com.pelvemex.api.rest.v310.dto.ServiceGroupPageFilterSpec.MembershipType;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.UnsupportedModelException;
import com.pelvemex.api.rest.v310.dto.UnsupportedOperationException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.ValidationException.ValidationExceptionType;
import com.pelvemex.api.rest.v310.dto.domain.QuorumServerInfo;
import com.pelvemex.api.rest.v310.dto.domain.ServiceGroup;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.dto.domain.beans.common.IpConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.QuotaStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.Stats;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.SyncReplStats;
import com.pelvemex.api.rest.v310.dto.domain.beans.quota.QuotaPolicy;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role.PelvemexInternalRole;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.svg.PolicyConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.svg.ServiceGroupOperationStatus;
import com.pelvemex.api.rest.v310.dto.domain.beans.svg.ServiceGroupRules;
import com.pelvemex.api.rest.v310.dto.domain.beans.svg.SvgDownloadableReportFilter;
import com.pelvemex.api.rest.v310.dto.domain.beans.svg.SvgStatsDownloadableReportFilter;
import com.pelvemex.api.rest.v310.dto.domain.beans.svg.srm.SrmConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.SyncReplAlertThreshold;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.SyncReplConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.SyncReplPolicy;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.SyncReplTestResult;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.SyncReplMakePrimaryRequest;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.SyncReplPauseResumeRequest;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.SyncReplVmstoreInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineQoSConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v310.resource.ServiceGroupResource;
import com.pelvemex.api.rest.v310.resource.ServiceGroupResource.CapabilityType;
import com.pelvemex.broker.impl.v310.adapter.ServiceGroupApiAdapter;
import com.pelvemex.collector.Collector;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.db.PerfStatsNormalizedSvgDataPoint;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.generated.SyncReplErrorCode;
import com.pelvemex.job.JobService;
import com.pelvemex.job.JobTarget;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.license.LicenseManager;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.recovery.RecoveryException;
import com.pelvemex.recovery.RecoveryManager;
import com.pelvemex.recovery.RecoveryManagerImpl;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplicationType;
import com.pelvemex.rposnapshot.RPOSnapshotManagerImpl;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.manager.rules.ServiceGroupRules.ServiceGroupMembershipManagerType;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroupCapabilityAlreadyExistsException;
import com.pelvemex.svg.model.ServiceGroupCapabilityNotFoundException;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.ServiceGroupManager.IncludeRecordType;
import com.pelvemex.svg.model.ServiceGroupMember;
import com.pelvemex.svg.model.ServiceGroupNotFoundException;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.svg.model.capability.quota.QuotaConfig;
import com.pelvemex.svg.persist.ServiceGroupPersistenceImpl;
import com.pelvemex.syncrepl.SyncReplFSException;
import com.pelvemex.syncrepl.model.QuorumServer;
import com.pelvemex.syncrepl.model.SyncReplError;
import com.pelvemex.util.HostUtil;
import com.pelvemex.util.Log;
import com.pelvemex.util.Log.Message;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.v310.Adapter;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.warehouse.Warehouse;
import com.pelvemex.warehouse.vm.VmWarehouseImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Service group broker implementation.
 */
public class ServiceGroupBrokerImpl implements ServiceGroupBroker {

    /**
     * Message prefix for a sync repl config whose VM store list does not hold two entries; the
     * caller appends the actual size, so a list of three entries ends the text with "is 3".
     */
    public static final String PLEASE_SPECIFY_EXACTLY_2_VMSTORES_INFORMATION_IN_SYNCHRONOUS_REPLICATION_CONFIGURATION_THE_NUMBER_OF_GIVEN_VMSTORES_IS = "Please specify exactly 2 VMstores information in synchronous replication configuration. The number of given VMstores is ";
    /**
     * Message start for a submount that contains a slash; validateSubmount appends an example of
     * the expected relative form.
     */
    public static final String PLEASE_PROVIDE_THE_RELATIVE_PATH_OF_THE_SUBMOUNT_TO = "Please provide the relative path of the submount to";
    public static final String CAN_NOT_HAVE_EMPTY_SUBMOUNT_IN_THE_SYNCHRONOUS_REPLICATION_CONFIGURATION = "Can not have empty submount in the synchronous replication configuration.";
    /**
     * Used by validateServiceGroupRuleDto whenever rules are present but the submount is blank,
     * for any kind of group and not only sync repl ones.
     */
    public static final String CAN_NOT_HAVE_EMPTY_VALUE_IN_THE_SERVICE_GROUP_RULE = "Can not have empty value in service group rule.";

    /**
     * Shared by every instance and by the nested change monitor; messages go to the logger
     * category named "api".
     */
    protected static Logger logger = Logger.getLogger("api");
    /**
     * One static warehouse shared by all broker instances and passed to ServiceGroupApiAdapter
     * each time a domain group is converted to an API DTO.
     */
    private static Warehouse<?> vmWarehouse = new VmWarehouseImpl();

    /**
     * Counts change-monitor wakeups across the process; it only feeds the debug message built in
     * SvgChangeMonitor.isRelevantEvent.
     */
    private static AtomicInteger svgEventCount = new AtomicInteger(0);

    /**
     * Debug point keys handed to CrashpointManagerImpl.debugPoint. Where an operation uses a pair,
     * the BEFORE key is hit at entry and the AFTER key only after the work succeeded, since any
     * exception thrown in between skips the AFTER call.
     */
    public static final String DELAYPOINT_CREATE_BEFORE = "com.pelvemex.broker.impl.v310.ServiceGroupBrokerImpl.create.before";
    public static final String DELAYPOINT_CREATE_AFTER = "com.pelvemex.broker.impl.v310.ServiceGroupBrokerImpl.create.after";
    public static final String DELAYPOINT_DOWNLOADURL_BEFORE = "com.pelvemex.broker.impl.v310.ServiceGroupBrokerImpl.downloadurl.before";
    public static final String DELAYPOINT_DOWNLOADURL_AFTER = "com.pelvemex.broker.impl.v310.ServiceGroupBrokerImpl.downloadurl.after";
    public static final String DELAYPOINT_DELETE_BEFORE = "com.pelvemex.broker.impl.v310.ServiceGroupBrokerImpl.delete.before";
    public static final String DELAYPOINT_DELETE_AFTER = "com.pelvemex.broker.impl.v310.ServiceGroupBrokerImpl.delete.after";
    public static final String DELAYPOINT_UPDATE_BEFORE = "com.pelvemex.broker.impl.v310.ServiceGroupBrokerImpl.update.before";
    public static final String DELAYPOINT_UPDATE_AFTER = "com.pelvemex.broker.impl.v310.ServiceGroupBrokerImpl.update.after";
    public static final String DELAYPOINT_PAUSE_BEFORE = "com.pelvemex.broker.impl.v310.ServiceGroupBrokerImpl.pause.before";
    public static final String DELAYPOINT_PAUSE_AFTER = "com.pelvemex.broker.impl.v310.ServiceGroupBrokerImpl.pause.after";
    public static final String DELAYPOINT_RESUME_BEFORE = "com.pelvemex.broker.impl.v310.ServiceGroupBrokerImpl.resume.before";
    public static final String DELAYPOINT_RESUME_AFTER = "com.pelvemex.broker.impl.v310.ServiceGroupBrokerImpl.resume.after";
    public static final String DELAYPOINT_MAKEPRIMARY_BEFORE = "com.pelvemex.broker.impl.v310.ServiceGroupBrokerImpl.makeprimary.before";
    public static final String DELAYPOINT_MAKEPRIMARY_AFTER = "com.pelvemex.broker.impl.v310.ServiceGroupBrokerImpl.makeprimary.after";
    public static final String DELAYPOINT_CREATEQUOTA_BEFORE = "com.pelvemex.broker.impl.v310.ServiceGroupBrokerImpl.createquota.before";
    public static final String DELAYPOINT_CREATEQUOTA_AFTER = "com.pelvemex.broker.impl.v310.ServiceGroupBrokerImpl.createquota.after";
    public static final String DELAYPOINT_UPDATEQUOTA_BEFORE = "com.pelvemex.broker.impl.v310.ServiceGroupBrokerImpl.updatequota.before";
    public static final String DELAYPOINT_UPDATEQUOTA_AFTER = "com.pelvemex.broker.impl.v310.ServiceGroupBrokerImpl.updatequota.after";
    public static final String DELAYPOINT_DELETEQUOTA_BEFORE = "com.pelvemex.broker.impl.v310.ServiceGroupBrokerImpl.deletequota.before";
    public static final String DELAYPOINT_DELETEQUOTA_AFTER = "com.pelvemex.broker.impl.v310.ServiceGroupBrokerImpl.deletequota.after";

    /**
     * Long-poll listener for service group changes; getServiceGroups waits on the monitor object
     * it exposes.
     */
    private static class SvgChangeMonitor extends ChangeMonitor {

        protected SvgChangeMonitor() throws FailedToSetupLongPollException {
            super();
        }

        /**
         * Subscribes with a filter that selects only SERVICE_GROUP_CHANGED and a null handback,
         * and always returns true.
         */
        @Override
        protected boolean setup() {
            EventSelector filter = new EventSelector();
            filter.select(EventType.SERVICE_GROUP_CHANGED);
            EventService.getInstance().subscribe(this, filter, null);
            return true;
        }

        /**
         * Treats every delivered event as relevant. The counter is bumped while the debug text is
         * built, and string concatenation runs whatever the log level, so svgEventCount grows on
         * each event even when debug logging is off.
         */
        @Override
        protected boolean isRelevantEvent(Event event, Object handback) {
            logger.debug(getClass().getSimpleName() + " awaken by " + event.getType().name() + "(svgEventCount = " + svgEventCount.addAndGet(1) + ")");
            return true;
        }
    }

    /**
     * Set once by the static block below; it stays null if construction throws
     * FailedToSetupLongPollException.
     */
    protected static SvgChangeMonitor svgChangeMonitor;

    static {
        // A setup failure is logged at debug level only, so class initialisation still completes.
        try {
            svgChangeMonitor = new SvgChangeMonitor();
        } catch (ChangeMonitor.FailedToSetupLongPollException e) {
            logger.debug("Unable to setup long pool.", e);
        }
    }

    /**
     * These getters return process-wide singletons; being non-static and non-final, they can be
     * overridden by a subclass to supply other managers.
     */
    protected RecoveryManager getRecoveryManager() {
        return RecoveryManagerImpl.getInstance();
    }

    @VisibleForTesting
    public ServiceGroupManager getServiceGroupManager() {
        return ServiceGroupManagerImpl.getInstance();
    }

    public SnapshotManager getSnapshotManager() {
        return SnapshotManager.getInstance();
    }

    protected ReplManager getReplManager() {
        return ReplManager.getInstance();
    }

    protected JobService getJobService() {
        return JobService.getInstance();
    }

    protected HypervisorMultiplexor getHypervisorMultiplexor() {
        return HypervisorMultiplexor.getInstance();
    }

    /**
     * Creates a group that carries an SRM config. The alert threshold is fixed on the DTO before
     * adapting, so the domain group is built with the adjusted value from
     * getUserOrLargestGapAlertThreshold. Snapshot schedules are written for the new id only when
     * high-frequency snapshots are off.
     */
    protected String createSrmServiceGroup(ServiceGroup svg) throws PelvemexException, IOException {
        // create SRM service group
        String createdGroupId = null;
        boolean hfsEnabled = svg.getProtectionPolicy() != null ? svg.getProtectionPolicy().isHighFrequencySnapshotEnabled() : false;

        if (svg.getReplConfig() != null) {
            int alertThresholdInMin = getUserOrLargestGapAlertThreshold(svg.getReplConfig(), svg.getSnapshotSchedules(), hfsEnabled);
            svg.getReplConfig().setAlertThresholdMinutes(alertThresholdInMin);
        }
        com.pelvemex.svg.model.ServiceGroup domainServiceGroup = ServiceGroupApiAdapter.adaptToServiceGroupDomain(svg);
        // ServiceGroupException from the manager means the request content was rejected and
        // becomes INVALID_DATA; Thrift, filesystem and internal failures become a plain
        // PelvemexException.
        try {
            createdGroupId = getServiceGroupManager().createServiceGroup(domainServiceGroup);
        } catch (ServiceGroupException e) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, Util.getMessage(e), e);
        } catch (com.pelvemex.util.PelvemexException | TException | SyncReplFSException e) {
            throw new PelvemexException(e);
        }

        if (!hfsEnabled) {
            getSnapshotManager().updateServiceGroupSchedules(svg.getSnapshotSchedules(), createdGroupId, hfsEnabled);
        }

        // The SRM path asks the recovery manager to refresh VM membership asynchronously and posts
        // no change event itself, so this returns before membership has been updated.
        getRecoveryManager().updateVmMembershipAsynchronously();

        return createdGroupId;
    }

    /**
     * Runs the model and license check before anything is adapted or stored, so an unsupported
     * system fails with no side effects. Exception mapping matches createSrmServiceGroup.
     */
    protected String createSyncReplServiceGroup(ServiceGroup svg) throws PelvemexException {
        String createdGroupId = null;
        checkSyncReplOperationSupported();

        com.pelvemex.svg.model.ServiceGroup domainServiceGroup = ServiceGroupApiAdapter.adaptToServiceGroupDomain(svg);
        try {
            createdGroupId = getServiceGroupManager().createServiceGroup(domainServiceGroup);
        } catch (ServiceGroupException e) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, Util.getMessage(e), e);
        } catch (com.pelvemex.util.PelvemexException | TException | SyncReplFSException e) {
            throw new PelvemexException(e);
        }

        ServiceGroupManagerImpl.postServiceGroupChangedEvent();

        return createdGroupId;
    }

    /**
     * Path for groups with neither a non-empty SRM config nor a sync repl policy; it creates the
     * group and then posts the service-group-changed event.
     */
    protected String createGenericServiceGroup(ServiceGroup svg) throws PelvemexException {
        String createdGroupId = null;

        com.pelvemex.svg.model.ServiceGroup domainServiceGroup = ServiceGroupApiAdapter.adaptToServiceGroupDomain(svg);
        try {
            createdGroupId = getServiceGroupManager().createServiceGroup(domainServiceGroup);
        } catch (ServiceGroupException e) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, Util.getMessage(e), e);
        } catch (com.pelvemex.util.PelvemexException | TException | SyncReplFSException e) {
            throw new PelvemexException(e);
        }

        ServiceGroupManagerImpl.postServiceGroupChangedEvent();

        return createdGroupId;
    }

    /**
     * DTO validation runs before the filesystem check, so a malformed request is reported as a
     * validation error even while the filesystem is down. The branch order gives SRM priority: a
     * DTO with both a non-empty SRM config and a sync repl policy is created as an SRM group.
     */
    @Override
    public String createServiceGroup(ServiceGroup svg)
            throws ValidationException, PelvemexException, UnsupportedModelException, MissingLicenseException, IOException {
        CrashpointManagerImpl.getInstance().debugPoint(DELAYPOINT_CREATE_BEFORE);
        String createdGroupId = null;

        validateServiceGroupDto(svg);

        if (!com.pelvemex.util.Util.isFileSystemRunning()) {
            throw new PelvemexException("Filesystem is not running. create service group operation is not allowed.");
        }

        SrmConfig srmConfig = svg.getSrmConfig();

        // SRM service group
        if (srmConfig != null && !srmConfig.isEmpty()) {
            createdGroupId = createSrmServiceGroup(svg);
        }

        // Sync repl service group
        else if (svg.getSyncReplPolicy() != null) {
            createdGroupId = createSyncReplServiceGroup(svg);
        }

        // generic service group creation
        else {
            createdGroupId = createGenericServiceGroup(svg);
        }

        CrashpointManagerImpl.getInstance().debugPoint(DELAYPOINT_CREATE_AFTER);

        return createdGroupId;
    }

    /**
     * Runs the per-feature validators in a fixed order and stops at the first ValidationException.
     * validateSyncReplVmStoreInfo also fills in a null primary flag, so this call can change the
     * DTO it is given. testSyncReplConfig reuses it too.
     */
    @VisibleForTesting
    public void validateServiceGroupDto(ServiceGroup svg) throws ValidationException {
        validateSrmDto(svg);

        validateSyncReplDto(svg);

        validateSnapshotDto(svg);

        validateReplicationDto(svg);

        validateQosDto(svg);

        validateServiceGroupRuleDto(svg);
    }

    private void validateQosDto(ServiceGroup svg) throws ValidationException {
    }

    private void validateReplicationDto(ServiceGroup svg) throws ValidationException {
    }

    private void validateSnapshotDto(ServiceGroup svg) throws ValidationException {
    }

    /**
     * Rejects an SRM group whose replication link points to a cloud destination. Nothing is
     * checked when the SRM config is missing or empty, or when the repl config has no path, and a
     * null replication type from the manager is let through.
     */
    private void validateSrmDto(ServiceGroup dto) throws ValidationException {
        if (dto.getSrmConfig() != null && !dto.getSrmConfig().isEmpty()) {
            String replLinkId = "";
            if (dto.getReplConfig() != null && dto.getReplConfig().getPath() != null) {
                replLinkId = dto.getReplConfig().getPath().getId();
                ReplManager replMgr = ReplManager.getInstance();
                ReplicationType replType = replMgr.getDestinationReplicationType(replLinkId);
                if (replType != null && replType == ReplicationType.CLOUD) {
                    throw new ValidationException(ValidationExceptionType.INVALID_DATA, "SRM replication to cloud is not supported.");
                }
            }
        }
    }

    /**
     * Applies to every group kind: rules may be omitted, but rules that are present must name a
     * non-blank submount, so a submount of only spaces is rejected.
     */
    private void validateServiceGroupRuleDto(ServiceGroup svg) throws ValidationException {
        if (svg.getRules() != null && StringUtils.isBlank(svg.getRules().getSubmount())) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA,
                    CAN_NOT_HAVE_EMPTY_VALUE_IN_THE_SERVICE_GROUP_RULE + " Please specify the value in the service group rule.");
        }
    }

    /**
     * Only runs when a sync repl policy with a config is present. Checks run in this order and the
     * first failure wins: VM stores, cluster IP, quorum server, submount, then alert thresholds.
     */
    private void validateSyncReplDto(ServiceGroup svg) throws ValidationException {
        if (svg.getSyncReplPolicy() == null || svg.getSyncReplPolicy().getSyncReplConfig() == null) {
            return;
        }

        SyncReplConfig syncReplConfig = svg.getSyncReplPolicy().getSyncReplConfig();

        List<SyncReplVmstoreInfo> vmStoreInfos = syncReplConfig.getSyncReplVmstores();

        validateSyncReplVmStoreInfo(vmStoreInfos);

        IpConfig clusterIp = syncReplConfig.getClusterIpConfig();

        validateSyncReplClusterIpConfig(clusterIp);

        QuorumServerInfo quorumServerInfo = syncReplConfig.getQuorumServer();

        validateQuorumServerInfo(quorumServerInfo);

        validateSubmount(svg);

        SyncReplAlertThreshold alertThreshold = svg.getSyncReplPolicy().getAlertThreshold();

        validateSyncReplAlertThreshold(alertThreshold);

    }

    /**
     * A missing threshold object is accepted. Initial delays must be at least 1 minute; repeat
     * intervals must be 0, meaning no repeat, or at least 1. For example an interval of 0 passes,
     * -1 fails, and an initial delay of 0 fails.
     */
    private void validateSyncReplAlertThreshold(SyncReplAlertThreshold alertThreshold) throws ValidationException {
        if (alertThreshold == null) {
            return;
        }
        if (alertThreshold.getErrorAlertInitialDelayInMinutes() < 1) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA,
                    "The minimum value for error alert initial delay is 1 minute. Please set a values in range.");
        }
        if (alertThreshold.getErrorAlertIntervalInMinutes() < 1 && alertThreshold.getErrorAlertIntervalInMinutes() != 0) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA,
                    "The minimum value for error alert interval is 1 minute. You can also set it to 0 to disable repeating alert. Please set a values in range.");
        }
        if (alertThreshold.getOutOfSyncAlertInitialDelayInMinutes() < 1) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA,
                    "The minimum value for syncing alert initial delay is 1 minute. Please set a values in range.");
        }
        if (alertThreshold.getOutOfSyncAlertIntervalInMinutes() < 1 && alertThreshold.getOutOfSyncAlertIntervalInMinutes() != 0) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA,
                    "The minimum value for syncing alert interval is 1 minute. You can also set it to 0 to disable repeating alert. Please set a values in range.");
        }

    }

    /**
     * Sync repl groups must carry rules, unlike the general rule check in
     * validateServiceGroupRuleDto where rules are optional; after that the submount must be
     * non-blank and contain no slash.
     */
    private void validateSubmount(ServiceGroup svg) throws ValidationException {
        ServiceGroupRules rules = svg.getRules();
        if (rules == null) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA,
                    "Can not have empty service group rules. Please add a submount based rules in the synchronous replication service group.");
        }
        String submount = rules.getSubmount();

        if (StringUtils.isBlank(submount)) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, CAN_NOT_HAVE_EMPTY_SUBMOUNT_IN_THE_SYNCHRONOUS_REPLICATION_CONFIGURATION
                    + ". Please specify the submount you want to protect with synchronous replication.");
        }

        // The submount must be a single name relative to /pelvemex. Any slash is rejected, so "foo"
        // passes but "/pelvemex/foo" and "foo/bar" do not.
        if (submount.contains("/")) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, PLEASE_PROVIDE_THE_RELATIVE_PATH_OF_THE_SUBMOUNT_TO
                    + " /pelvemex: e.g. if the path is /pelvemex/foo, please provide 'foo'.");
        }

    }

    private void validateQuorumServerInfo(QuorumServerInfo quorumServerInfo) {
    }

    /**
     * A null cluster IP is rejected; any exception from HostUtil.validateIpConfig, checked or not,
     * is rethrown as INVALID_DATA with its message and cause kept.
     */
    private void validateSyncReplClusterIpConfig(IpConfig clusterIp) throws ValidationException {
        if (clusterIp == null) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA,
                    "Can not have empty cluster IP in the synchronous replication configuration");
        }
        try {
            HostUtil.validateIpConfig(clusterIp.getIpAddress(), clusterIp.getGateway(), clusterIp.getNetmask(), clusterIp.getVlanId());
        } catch (Exception e) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, Util.getMessage(e), e);
        }
    }

    /**
     * Requires exactly two VM store entries with exactly one marked primary. A null
     * createAsPrimary is written back as false on the DTO, so [true, null] passes with one primary
     * and leaves [true, false] behind, while [null, null] fails with no primary. Each entry's IP,
     * port and auth key are checked first, and any exception there becomes INVALID_DATA.
     */
    private void validateSyncReplVmStoreInfo(List<SyncReplVmstoreInfo> vmStoreInfos) throws ValidationException {
        if (vmStoreInfos == null) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA,
                    "Can not have empty VM store information in synchronous replication configuration.");
        }
        if (vmStoreInfos.size() != 2) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA,
                    PLEASE_SPECIFY_EXACTLY_2_VMSTORES_INFORMATION_IN_SYNCHRONOUS_REPLICATION_CONFIGURATION_THE_NUMBER_OF_GIVEN_VMSTORES_IS
                            + vmStoreInfos.size());
        }

        int numberOfPrimary = 0;
        for (SyncReplVmstoreInfo info : vmStoreInfos) {
            try {
                ServiceGroupManagerImpl.validateSyncReplVmStoreInfoAttributes(info.getIpAddress(), info.getPortNumber(), info.getAuthKey());
            } catch (Exception e) {
                throw new ValidationException(ValidationExceptionType.INVALID_DATA, Util.getMessage(e), e);
            }
            if (info.getCreateAsPrimary() == null) {
                info.setCreateAsPrimary(false);
            }
            if (info.getCreateAsPrimary()) {
                numberOfPrimary++;
            }
        }

        if (numberOfPrimary == 0) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA,
                    "Can not find any primary in synchronous replication configuration. Please make sure you specify one primary VMstore.");
        } else if (numberOfPrimary > 1) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA,
                    "Can not have more than 1 primary in synchronous replication configuration. Please make sure there is one and only one primary VMstore in your configuration.");
        }
    }

    /**
     * Returns the incoming threshold unchanged for a null schedule or one with source retention
     * -1; otherwise defers to Util.getAlertThresholdLargestGapInMin with the running value.
     */
    private int getAlertThresholdLargestGapInMin(VirtualMachineSnapshotSchedule schedule, int largestGapThresholdInMin) {
        if (schedule == null || schedule.getRetentionSourceMinutes() == -1) {
            return largestGapThresholdInMin;
        }
        return Util.getAlertThresholdLargestGapInMin(schedule, largestGapThresholdInMin);
    }

    /**
     * Picks the replication alert threshold in minutes. With high-frequency snapshots on, the
     * result is HIGH_FREQUENCY_DEFAULT_RPO_IN_MIN unless the user asked for less, in which case
     * the smaller user value wins. Otherwise the user value is raised to the largest-gap threshold
     * when that is higher: user 30 with gap 60 gives 60, user 90 with gap 60 gives 90.
     */
    private int getUserOrLargestGapAlertThreshold(
            VirtualMachineReplicationConfig replConfig,
            List<VirtualMachineSnapshotSchedule> snapshotSchedules, boolean hfsEnabled) {

        // -1 stands for no user threshold when replConfig is null; on the non-high-frequency path
        // getLargestGapThreshold also returns -1 then, so the result stays -1.
        int alertThresholdInMin = replConfig == null ? -1 : replConfig.getAlertThresholdMinutes();
        if (hfsEnabled) {
            alertThresholdInMin = RPOSnapshotManagerImpl.HIGH_FREQUENCY_DEFAULT_RPO_IN_MIN;
            if (replConfig != null && replConfig.getAlertThresholdMinutes() < alertThresholdInMin) {
                alertThresholdInMin = replConfig.getAlertThresholdMinutes();
            }

        } else {
            int largestGapThreshold = getLargestGapThreshold(replConfig, snapshotSchedules);
            if (alertThresholdInMin < largestGapThreshold) {
                alertThresholdInMin = largestGapThreshold;
            }
        }
        return alertThresholdInMin;
    }

    /**
     * Builds one page of service groups, optionally as a long poll. With a since time the first
     * query runs at once; without one the query is left to the second pass. A positive timeout
     * with no items found waits for a change and queries again, and completedIn covers the whole
     * call, wait included.
     */
    @Override
    public Page getServiceGroups(ServiceGroupPageFilterSpec params) throws IOException {

        Date now = new Date();
        Page page = new Page(params);

        Date since = params.getSince();
        long timeoutMs = params.getTimeout();
        boolean isLongPoll = timeoutMs > 0;
        boolean performSecondQuery = false;

        // Shared between the first and second query; the helper adds the parsed capability names
        // into it, and being a set, the repeated adds on the second query change nothing.
        Set<ServiceGroupResource.CapabilityType> capabilitySet = new HashSet<>();
        if (since != null) {
            findServiceGroups(page, params, capabilitySet, since);
        } else {
            performSecondQuery = true;
        }
        // Example: since set, timeout 30000 ms, nothing newer found, so the thread waits up to 30
        // s. A change after 5 s ends the wait early, and with no capability filter the settle loop
        // then waits in 1200 ms windows until one passes quietly before the second query runs.
        if (isLongPoll && page.getItems().isEmpty()) {
            performSecondQuery = true;

            // Wait for a service group change event.
            // Note that the long poll might return spurious.
            Object monitor = svgChangeMonitor.getMonitor();
            // Object.wait here and in waitForSubsequentChanges requires holding this lock; wait
            // releases it while waiting, so other threads can synchronize on the monitor in the
            // meantime.
            synchronized (monitor) {
                long startMonitorTime = System.currentTimeMillis();
                // Wait for a change.
                try {
                    monitor.wait(timeoutMs);
                    // If no CapabilityType filter and there is time left on the wait,
                    // keep waiting until subsequent changes settle.
                    if (CollectionUtils.isEmpty(params.getCapabilities()) && System.currentTimeMillis() - startMonitorTime < timeoutMs) {
                        waitForSubsequentChanges(1200L);
                    }
                } catch (InterruptedException e) {
                    // Interrupted; keep going with the subsequent search.
                }
            }
        }
        // True when there was no since time or when the long poll found nothing at first; the
        // second query sets the items, totals and counts again, replacing what the first query
        // set.
        if (performSecondQuery) {
            // Perform subsequent find svg's operation.
            findServiceGroups(page, params, capabilitySet, since);
        }

        long elapsedTime = System.currentTimeMillis() - now.getTime();
        page.setCompletedIn(elapsedTime);

        return page;
    }

    /**
     * Turns the requested capability names into enum values and runs the query.
     * CapabilityType.valueOf throws IllegalArgumentException for a name that matches no constant
     * exactly, case included; a null list leaves the set untouched, which is empty on the first
     * call.
     */
    private void findServiceGroups(Page page, ServiceGroupPageFilterSpec params, Set<CapabilityType> capabilitySet, Date since) throws IOException {

        List<String> capabilities = params.getCapabilities();
        if (capabilities == null) {
            findServiceGroups(page, params, since, capabilitySet);
        } else {
            for (String capability : capabilities) {
                capabilitySet.add(CapabilityType.valueOf(capability));
            }
            findServiceGroups(page, params, since, capabilitySet);
        }
    }

    /**
     * Settle loop: each wait of shortTimeout ms that ends early, from a notify or a spurious
     * wake-up, starts another full window, so it returns only after one whole window passes
     * without a wake-up. The caller must hold the monitor lock, as getServiceGroups does, or
     * Object.wait throws IllegalMonitorStateException.
     */
    private void waitForSubsequentChanges(long shortTimeout) throws InterruptedException {
        // Wait for a short period of time, and if an event comes in, restart the wait from scratch.
        Object monitor = svgChangeMonitor.getMonitor();
        long startWaitTime = System.currentTimeMillis();
        monitor.wait(shortTimeout);
        if (System.currentTimeMillis() - startWaitTime < shortTimeout) {
            waitForSubsequentChanges(shortTimeout);
        }
    }

    /**
     * Fills the page. The deleted flag picks which records the filtered query returns, while
     * totals come from a separate query over active and deleted groups: absoluteTotal counts all
     * of them and total only the active ones, whatever the filters. filteredTotal is the size of
     * the list that survived the membership and since filters.
     */
    private void findServiceGroups(Page page, ServiceGroupPageFilterSpec params, Date since, Set<ServiceGroupResource.CapabilityType> capabilities) throws IOException {
        if (params.isRefresh()) {
            getServiceGroupManager().refresh();
        }

        IncludeRecordType recordType = IncludeRecordType.ACTIVE_ONLY;
        // TRUE means deleted only and BOTH means active plus deleted; any other value keeps the
        // active-only default.
        switch (params.getDeleted()) {
        case TRUE:
            recordType = IncludeRecordType.DELETED_ONLY;
            break;
        case BOTH:
            recordType = IncludeRecordType.BOTH;
            break;
        default:
            break;
        }

        // Queried with BOTH regardless of the deleted filter so the totals describe every stored
        // group; a null result counts as zero for both totals.
        Collection<com.pelvemex.svg.model.ServiceGroup> allSGs = getServiceGroupManager().getServiceGroups(IncludeRecordType.BOTH);
        long absoluteTotal = allSGs == null ? 0 : allSGs.size();
        long total = 0;
        if (allSGs != null) {
            for (com.pelvemex.svg.model.ServiceGroup sg : allSGs) {
                if (!sg.isDeleted()) {
                    total++;
                }
            }
        }

        Collection<com.pelvemex.svg.model.ServiceGroup> serviceGroups =
                getServiceGroupManager().getServiceGroups(ServiceGroupApiAdapter.adaptToModelCapabilityType(capabilities), recordType);

        List<ServiceGroup> dtos = new ArrayList<>();
        for (com.pelvemex.svg.model.ServiceGroup domainGroup : serviceGroups) {

            if (!adhereToPageFilterSpec(domainGroup, params)) {
                continue;
            }

            ServiceGroup dto = ServiceGroupApiAdapter.adaptToServiceGroupApi(domainGroup, vmWarehouse, true, since);

            // Drops groups last updated strictly before since: with since at 1000 ms, a group
            // updated at 999 ms is skipped and one at 1000 ms is kept. Groups with no update time
            // are always kept.
            if (since != null && dto.getLastUpdatedTime() != null && dto.getLastUpdatedTime().getMillis() < since.getTime()) {
                continue;
            }

            dtos.add(dto);

            logSyncReplServiceGroup(dto);
        }

        page.setAbsoluteTotal(absoluteTotal);
        page.setItems(dtos);
        // Sorting and offset trimming happen after all filtering, so paging applies to the
        // filtered list.
        page.sortPurgeByOffset(params);
        page.setTotal(total);
        page.setFilteredTotal((long) dtos.size());
    }

    /**
     * Returns false only on a membership-type mismatch; any other desired type, null included,
     * accepts every group. Each group must be a GenericServiceGroup, since the cast is
     * unconditional, and a group without a membership manager counts as STATIC.
     */
    private boolean adhereToPageFilterSpec(com.pelvemex.svg.model.ServiceGroup domainServiceGroup, ServiceGroupPageFilterSpec params) {
        MembershipType desiredMembershipType = params.getMembershipType();
        ServiceGroupMembershipManagerType domainMembershipType = ServiceGroupMembershipManagerType.STATIC;

        if (((GenericServiceGroup) domainServiceGroup).getMembershipManager() != null) {
            domainMembershipType = ((GenericServiceGroup) domainServiceGroup).getMembershipManager().getType();
        }

        // filter by membership type
        if (desiredMembershipType == MembershipType.STATIC && domainMembershipType != ServiceGroupMembershipManagerType.STATIC) {
            logger.debug("Skipping service group that is not of static membership type: " + domainServiceGroup.getId());
            return false;
        }
        if (desiredMembershipType == MembershipType.DIRECTORY && domainMembershipType != ServiceGroupMembershipManagerType.SUBMOUNT_BASED) {
            logger.debug("Skipping service group that is not of directory membership type: " + domainServiceGroup.getId());
            return false;
        }

        return true;
    }

    /**
     * Debug trace of the sync repl parts of a DTO; each null part prints as Name=null instead of
     * throwing.
     */
    private void logSyncReplServiceGroup(ServiceGroup dto) {
        SyncReplPolicy policy = dto.getSyncReplPolicy();
        if (policy == null) {
            logger.debug("SyncRepl policy is null");
        } else {
            String alertThreshold = policy.getAlertThreshold() == null ? "AlertThreshold=null" : policy.getAlertThreshold().toString();
            String syncReplConfig = policy.getSyncReplConfig() == null ? "SyncReplConfig=null" : policy.getSyncReplConfig().toString();
            String syncReplStateInfo = policy.getSyncReplStateInfo() == null ? "SyncReplStateInfo=null" : policy.getSyncReplStateInfo().toString();
            logger.debug("Retrieved single service group " + dto.getName() + ":{" + alertThreshold + ";" + syncReplConfig + ";" + syncReplStateInfo + "}");
        }
    }

    /**
     * Collects the snapshot jobs whose target is this group id with target type 4 and converts
     * each with Adapter.toSnapshotSchedule; no matching jobs give an empty list, never null.
     */
    @Override
    public List<VirtualMachineSnapshotSchedule> getSnapshotSchedules(String groupId) throws IOException {
        List<SnapshotJob> targetJobs = getSnapshotManager().getJobsByTargetIdAndType(new JobTarget(groupId, 4));

        List<VirtualMachineSnapshotSchedule> snapshotSchedules = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(targetJobs)) {
            for (SnapshotJob job : targetJobs) {
                VirtualMachineSnapshotSchedule schedule = Adapter.toSnapshotSchedule(job);
                snapshotSchedules.add(schedule);
            }
        }
        return snapshotSchedules;
    }

    /**
     * Unlike the list call, no since filter applies and the adapter gets a null since; a missing
     * id gives ResourceNotFoundException.
     */
    @Override
    public ServiceGroup getServiceGroup(String groupId) throws ResourceNotFoundException, PelvemexException, IOException {
        com.pelvemex.svg.model.ServiceGroup domainServiceGroup = getServiceGroupManager().getServiceGroup(groupId);

        if (domainServiceGroup == null) {
            throw new ResourceNotFoundException(ServiceGroup.class.getSimpleName(), groupId);
        }

        ServiceGroup dto = ServiceGroupApiAdapter.adaptToServiceGroupApi(domainServiceGroup, vmWarehouse, true, null);

        logSyncReplServiceGroup(dto);

        return dto;
    }

    /**
     * Puts every member on one page; this method applies no filter, sort or offset itself, the
     * spec only reaches the Page constructor.
     */
    @Override
    public Page getServiceGroupMembers(String groupId, PageFilterSpec params) {
        Page page = new Page(params);
        Collection<ServiceGroupMember> domainServiceGroupMembers = getServiceGroupManager().getServiceGroupMembers(groupId);

        List<com.pelvemex.api.rest.v310.dto.domain.beans.svg.ServiceGroupMember> members =
                ServiceGroupApiAdapter.adaptToServiceGroupMembersApi(domainServiceGroupMembers, groupId);

        page.setItems(members);

        return page;
    }

    /**
     * Updates an SRM group by comparing the request with the stored group. Only changed fields are
     * sent down, with -1 for an unchanged threshold and null for an unchanged link or destination
     * directory, and the recovery layer is told which ones changed. The request must carry a uuid
     * and a name, as both are dereferenced.
     */
    protected void updateSrmServiceGroup(ServiceGroup svg) throws PelvemexException, IOException {
        boolean hfsEnabled = svg.getProtectionPolicy() != null
                ? svg.getProtectionPolicy().isHighFrequencySnapshotEnabled() : false;
        int newAlertThresholdInMin = getUserOrLargestGapAlertThreshold(
                svg.getReplConfig(), svg.getSnapshotSchedules(), hfsEnabled);
        String newSvgName = svg.getName();
        String newDestSubdir = svg.getSrmConfig() != null ? svg.getSrmConfig().getDestDir() : null;
        String newReplLinkId = svg.getReplConfig() != null && svg.getReplConfig().getPath() != null ? svg.getReplConfig().getPath()
                .getId() : null;
        String groupId = svg.getUuid().getUuid();

        // A missing stored group is reported as an INVALID_DATA validation error rather than as
        // not-found.
        ServiceGroup svgInDb = null;
        try {
            svgInDb = getServiceGroup(svg.getUuid().getUuid());
        } catch (ResourceNotFoundException e) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, Util.getMessage(e), e);
        }
        String existingReplLinkId = svgInDb != null && svgInDb.getReplConfig() != null && svgInDb.getReplConfig().getPath() != null ? svgInDb
                .getReplConfig().getPath().getId() : null;
        String existingDestDir = svgInDb != null && svgInDb.getSrmConfig() != null ? svgInDb.getSrmConfig().getDestDir() : null;
        String existingSvgName = svgInDb != null && svgInDb.getName() != null ? svgInDb.getName() : null;
        int existingAlertThresholdInMin = svgInDb != null && svgInDb.getReplConfig() != null ? svgInDb.getReplConfig()
                .getAlertThresholdMinutes() : -1;
        boolean existingHfsEnabled = false;
        if (svgInDb != null && svgInDb.getProtectionPolicy() != null) {
            existingHfsEnabled = svgInDb.getProtectionPolicy().isHighFrequencySnapshotEnabled();
        }

        // Example: stored threshold 60 and new 60 leaves the flag false and sends -1; stored 60
        // and new 90 sends 90.
        boolean alertThresholdChanged = false;
        if (existingAlertThresholdInMin != newAlertThresholdInMin) {
            alertThresholdChanged = true;
            logger.debug("Update alertThresholdInMin from " + existingAlertThresholdInMin + " to " + newAlertThresholdInMin +
                    " for service group " + groupId);
        } else {
            newAlertThresholdInMin = -1;
        }

        boolean replLinkChanged = false;
        // A blank new link never counts as a change, so a request cannot clear an existing link
        // this way; the same holds for the destination directory below.
        if (StringUtils.isNotBlank(newReplLinkId) && (StringUtils.isBlank(existingReplLinkId) || !existingReplLinkId.equals(newReplLinkId))) {
            replLinkChanged = true;
            logger.debug("Update replLink from " + existingReplLinkId + " to " + newReplLinkId + " for service group " + groupId);
        } else {
            newReplLinkId = null;
        }

        boolean destDirChanged = false;
        if (StringUtils.isNotBlank(newDestSubdir) && (StringUtils.isBlank(existingDestDir) || !existingDestDir.equals(newDestSubdir))) {
            destDirChanged = true;
            logger.debug("Update destSubDir from  " + existingDestDir + " to  " + newDestSubdir + " for service group " + groupId);
        } else {
            newDestSubdir = null;
        }

        boolean svgNameChanged = false;
        if (!newSvgName.equals(existingSvgName)) {
            svgNameChanged = true;
            logger.debug("Update name from  " + existingSvgName + " to  " + newSvgName + " for service group " + groupId);
        }

        boolean hfsEnabledStateChanged = false;
        // Turning high-frequency snapshots on first deletes the group's snapshot schedules, before
        // the group itself is updated, and a failure there stops the whole update. Turning them
        // off deletes nothing here.
        if (existingHfsEnabled != hfsEnabled) {
            hfsEnabledStateChanged = true;
            if (hfsEnabled) {
                try {
                    ServiceGroupManagerImpl.getInstance().deleteServiceGroupSnapshotSchedules(groupId);
                } catch (Throwable e) {
                    logger.debug("Error deleting snapshot schedules for service group " + groupId + ":" + Log.backtrace(e));
                    throw new PelvemexException(e);
                }
            }
            logger.debug("Update highFrequencySnapshotEnabled from  " + existingHfsEnabled + " to  " + hfsEnabled + " for service group "
                    + groupId);
        }

        // update SVG layer
        if (alertThresholdChanged || destDirChanged || replLinkChanged || svgNameChanged || hfsEnabledStateChanged) {
            // The group layer is updated before the recovery layer, and both run only if at least
            // one tracked field changed; name and description always go down as sent.
            try {
                getServiceGroupManager().updateServiceGroup(groupId, svg.getName(), svg.getDescription(), newDestSubdir,
                        newAlertThresholdInMin, newReplLinkId, hfsEnabled);
            } catch (ServiceGroupException e) {
                throw new PelvemexException(e);
            }

            // update recovery layer
            try {
                getRecoveryManager().updateFilesystemReplConfigs(groupId, replLinkChanged, destDirChanged, alertThresholdChanged,
                        svgNameChanged);
            } catch (RecoveryException e) {
                throw new PelvemexException(e);
            }
        }

        // update the snapshot schedules
        getSnapshotManager().updateServiceGroupSchedules(svg.getSnapshotSchedules(), groupId, hfsEnabled);

        // Schedules were replaced from the request just before this on every call, unlike on
        // creation. Each member id is then mapped to a VM instance uuid, and only VMs the
        // hypervisor layer can find get their high-frequency setting pushed; unknown members are
        // skipped.
        if (CollectionUtils.isNotEmpty(svg.getMembers())) {
            for (com.pelvemex.api.rest.v310.dto.domain.beans.svg.ServiceGroupMember member : svg.getMembers()) {
                String vmInstanceUuid = UuidAssociation.getInstance().getInstanceUuid(member.getMemberId());
                VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(vmInstanceUuid);
                if (vm != null) {
                    getRecoveryManager().updateSrmHfsConfiguration(groupId, hfsEnabled, vm);
                }
            }
        }
    }

    /**
     * Checks sync repl support only when the request carries a sync repl policy, then hands the
     * adapted group to the manager; each checked failure keeps its message in the
     * PelvemexException.
     */
    protected void updateGenericServiceGroup(ServiceGroup svg, com.pelvemex.svg.model.ServiceGroup domainServiceGroup) throws PelvemexException {
        if (svg.getSyncReplPolicy() != null) {
            checkSyncReplOperationSupported();
        }
        try {
            getServiceGroupManager().updateGenericServiceGroup((GenericServiceGroup) domainServiceGroup);
        } catch (com.pelvemex.util.PelvemexException | TException | SyncReplFSException | InterruptedException e) {
            throw new PelvemexException(Util.getMessage(e), e);
        }
    }

    /**
     * A domain group adapted as FailoverGroup takes the SRM path and everything else the generic
     * one. After success, all threads waiting on the persistence update monitor are woken and a
     * change event is posted.
     */
    @Override
    public void updateServiceGroup(ServiceGroup svg) throws ValidationException, PelvemexException, UnsupportedModelException,
            MissingLicenseException, IOException {
        CrashpointManagerImpl.getInstance().debugPoint(DELAYPOINT_UPDATE_BEFORE);

        validateServiceGroupDto(svg);

        if (!com.pelvemex.util.Util.isFileSystemRunning()) {
            throw new PelvemexException("Filesystem is not running. update service group operation is not allowed.");
        }

        com.pelvemex.svg.model.ServiceGroup domainServiceGroup = null;
        domainServiceGroup = ServiceGroupApiAdapter.adaptToServiceGroupDomain(svg);

        if (domainServiceGroup instanceof FailoverGroup) {
            updateSrmServiceGroup(svg);
        } else {
            updateGenericServiceGroup(svg, domainServiceGroup);
        }
        CrashpointManagerImpl.getInstance().debugPoint(DELAYPOINT_UPDATE_AFTER);

        Object monitor = ServiceGroupPersistenceImpl.getServiceGroupUpdateMonitor();
        // notifyAll is only legal while holding the monitor, hence the synchronized block.
        synchronized (monitor) {
            monitor.notifyAll();
        }

        ServiceGroupManagerImpl.postServiceGroupChangedEvent();
    }

    /**
     * Starts from the user threshold and lets each schedule with source retention adjust it
     * through getAlertThresholdLargestGapInMin, passing the running value on; schedules with
     * retention -1 are skipped. A null repl config returns -1, and no schedules return the user
     * value unchanged.
     */
    private int getLargestGapThreshold(VirtualMachineReplicationConfig replConfig, List<VirtualMachineSnapshotSchedule> snapshotSchedules) {
        int largestGapThresholdMin = -1;

        if (replConfig == null) {
            return largestGapThresholdMin;
        }

        largestGapThresholdMin = replConfig.getAlertThresholdMinutes();

        if (CollectionUtils.isNotEmpty(snapshotSchedules)) {
            for (VirtualMachineSnapshotSchedule schedule : snapshotSchedules) {
                if (schedule.getRetentionSourceMinutes() == -1) {
                    continue; // skip schedules without source retention
                }
                largestGapThresholdMin = getAlertThresholdLargestGapInMin(schedule, largestGapThresholdMin);
            }
        }

        return largestGapThresholdMin;
    }

    /**
     * Plain delete: it does not ask to reuse the cluster IP and does not force the delete.
     */
    @Override
    public ServiceGroup deleteServiceGroup(String groupId) throws PelvemexException, ResourceNotFoundException, IOException {
        return deleteServiceGroup(groupId, false /* Don't reuse cluster IP. */, false /* Do not force delete. */);
    }

    /**
     * A null result from the manager means no such group and becomes ResourceNotFoundException;
     * the change event is posted only after a successful delete, and the returned DTO is built
     * from the deleted domain object.
     */
    @Override
    public ServiceGroup deleteServiceGroup(String groupId, boolean reuseClusterIp, boolean isForced) throws PelvemexException, IOException {
        com.pelvemex.svg.model.ServiceGroup domainServiceGroup = null;
        try {
            domainServiceGroup = getServiceGroupManager().deleteServiceGroup(groupId, reuseClusterIp, isForced);
        } catch (com.pelvemex.util.PelvemexException | InterruptedException e) {
            throw new PelvemexException(e);
        }

        if (domainServiceGroup == null) {
            throw new ResourceNotFoundException(ServiceGroup.class.getSimpleName(), groupId);
        }

        ServiceGroupManagerImpl.postServiceGroupChangedEvent();

        return ServiceGroupApiAdapter.adaptToServiceGroupApi(domainServiceGroup, vmWarehouse);
    }

    @Override
    public void updatePolicyConfig(String svgId, PolicyConfig policyConfig) throws PelvemexException, ResourceNotFoundException {
        // This UnsupportedOperationException is the API DTO type imported above, not java.lang's.
        // It is thrown as a checked PelvemexException subtype to REST callers.
        throw new UnsupportedOperationException("This method is not implemented for VMstore.");
    }

    @Override
    public PolicyConfig getPolicyConfig(String svgId) throws PelvemexException, ResourceNotFoundException {
        throw new UnsupportedOperationException("This method is not implemented for VMstore.");
    }

    @Override
    public void updateRules(String svgId, ServiceGroupRules rules) throws PelvemexException, ResourceNotFoundException {
        throw new UnsupportedOperationException("This method is not implemented for VMstore.");
    }

    @Override
    public void updateGroupsPrioritiesHigher(String svgId, CollectionChangeRequest payload) throws PelvemexException, ResourceNotFoundException {
        throw new UnsupportedOperationException("This method is not implemented for VMstore.");
    }

    @Override
    public void updateStaticMembers(String svgId, CollectionChangeRequest payload) throws PelvemexException, ResourceNotFoundException {
        throw new UnsupportedOperationException("This method is not implemented for VMstore.");
    }

    /**
     * Reports that this broker takes SRM configs, matching the SRM paths in create and update.
     */
    @Override
    public boolean acceptsSrmConfig() {
        return true;
    }

    @Override
    public String createSvgListDownloadableUrl(SvgDownloadableReportFilter config) throws PelvemexException {
        throw new UnsupportedOperationException("This method is not implemented for VMstore.");
    }

    @Override
    public String createStatsDownloadableUrl(String uuid, SvgStatsDownloadableReportFilter config) throws PelvemexException {
        throw new UnsupportedOperationException("This method is not implemented for VMstore.");
    }

    @Override
    public void applyPolicy(String svgId) throws PelvemexException, ResourceNotFoundException {
        throw new UnsupportedOperationException("This method is not implemented for VMstore.");
    }

    @Override
    public ServiceGroupOperationStatus getServiceGroupOperationStatus(String svgId) throws PelvemexException, ResourceNotFoundException {
        throw new UnsupportedOperationException("This method is not implemented for VMstore.");
    }

    @Override
    public void updateQoSConfig(String svgId, VirtualMachineQoSConfig qosConfig) throws PelvemexException, ResourceNotFoundException {
        throw new UnsupportedOperationException("This method is not implemented for VMstore.");
    }

    @Override
    public VirtualMachineQoSConfig getQoSConfig(String svgId) throws PelvemexException, ResourceNotFoundException {
        throw new UnsupportedOperationException("This method is not implemented for VMstore.");
    }

    @Override
    public void applyQoS(String svgId) throws PelvemexException, ResourceNotFoundException {
        throw new UnsupportedOperationException("This method is not implemented for VMstore.");
    }

    @Override
    public ServiceGroupOperationStatus getServiceGroupQoSOperationStatus(String svgId) throws PelvemexException, ResourceNotFoundException {
        throw new UnsupportedOperationException("This method is not implemented for VMstore.");
    }

    /**
     * Labels for error messages; FAILOVER, PAUSE and RESUME start with a space, so SYNC_REPL +
     * FAILOVER reads "Synchronous Replication Failover".
     */
    public static final String SYNC_REPL = "Synchronous Replication".intern();
    public static final String FAILOVER = " Failover".intern();

    /**
     * Needs model support and a license, then a non-blank new primary IP. The manager result goes
     * through checkResultThrowOnError, so a failed switch-over surfaces as a PelvemexException.
     * IllegalArgumentException from the manager becomes INVALID_DATA; Thrift and interrupt
     * failures keep only the message, not the cause.
     */
    @Override
    public void makeSyncReplPrimary(String svgId, SyncReplMakePrimaryRequest request)
            throws ValidationException, PelvemexException, UnsupportedModelException, MissingLicenseException, ServiceGroupException {
        checkSyncReplOperationSupported();
        try {
            String newPrimaryIp = request.getNewPrimaryIp();
            if (StringUtils.isBlank(newPrimaryIp)) {
                throw new ValidationException(ValidationExceptionType.INVALID_DATA,
                        "Can not have empty new primary IP address, please provide the IP in the request body.");
            }
            SyncReplError result = getServiceGroupManager().makePrimary(svgId, newPrimaryIp);
            checkResultThrowOnError(SYNC_REPL + FAILOVER, result);
            CrashpointManagerImpl.getInstance().debugPoint(DELAYPOINT_MAKEPRIMARY_AFTER);
        } catch (TException | InterruptedException e) {
            String message = Util.getMessage(e);
            logger.error(message);
            logger.debug(Log.backtrace(e));
            throw new PelvemexException(message);
        } catch (IllegalArgumentException iae) {
            String message = Util.getMessage(iae);
            logger.error(message);
            logger.debug(Log.backtrace(iae));
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, message);
        }
    }

    /**
     * Success is detected by comparing the result's error code string with the name of
     * SyncReplErrNoError; any other code is logged and thrown with the operation label, the code
     * and the detailed description in the message text.
     */
    protected void checkResultThrowOnError(String operation, SyncReplError result) throws PelvemexException {
        if (SyncReplErrorCode.SyncReplErrNoError.name().equals(result.getErrorCode())) {
            return;
        }
        String message = "Operation '" + operation + "' can't be successfully finished. Reason: Error code is '" + result.getErrorCode()
                + "' and potential root cause is '" + result.getErrorDetailedDescription() + "'";
        logger.error(message);
        throw new PelvemexException(message);
    }

    public static final String PAUSE = " Pause".intern();

    /**
     * The BEFORE debug point fires ahead of the support check, so it is hit even when the model or
     * license check rejects the call.
     */
    @Override
    public void pauseSyncReplConfig(String svgId) throws PelvemexException, UnsupportedModelException, MissingLicenseException {
        CrashpointManagerImpl.getInstance().debugPoint(DELAYPOINT_PAUSE_BEFORE);
        checkSyncReplOperationSupported();
        try {
            // A non-success code from the manager surfaces as PelvemexException via
            // checkResultThrowOnError. ServiceGroupException becomes INVALID_DATA. The AFTER debug
            // point fires only on success.
            SyncReplError error = getServiceGroupManager().pauseSyncRepl(svgId);
            checkResultThrowOnError(SYNC_REPL + PAUSE, error);
            CrashpointManagerImpl.getInstance().debugPoint(DELAYPOINT_PAUSE_AFTER);

        } catch (ServiceGroupException ex) {
            logger.error(ex.toString());
            logger.debug(Log.backtrace(ex));
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, Util.getMessage(ex), ex);
        } catch (InterruptedException | TException e) {
            throw new PelvemexException(e);
        }
    }

    public static final String RESUME = " Resume".intern();

    /**
     * Mirror of pauseSyncReplConfig using the manager's resume call and the Resume label, with the
     * same exception mapping and debug point order.
     */
    @Override
    public void resumeSyncReplConfig(String svgId) throws PelvemexException, UnsupportedModelException, MissingLicenseException {
        CrashpointManagerImpl.getInstance().debugPoint(DELAYPOINT_RESUME_BEFORE);
        checkSyncReplOperationSupported();
        try {
            SyncReplError error = getServiceGroupManager().resumeSyncRepl(svgId);
            checkResultThrowOnError(SYNC_REPL + RESUME, error);
            CrashpointManagerImpl.getInstance().debugPoint(DELAYPOINT_RESUME_AFTER);

        } catch (ServiceGroupException ex) {
            logger.error(ex.toString());
            logger.debug(Log.backtrace(ex));
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, Util.getMessage(ex), ex);
        } catch (InterruptedException | TException e) {
            throw new PelvemexException(e);
        }
    }

    /**
     * Pauses through the manager's all-groups call. Here a ServiceGroupException becomes a plain
     * PelvemexException, unlike the single-group pause, which reports it as INVALID_DATA.
     */
    @Override
    public List<PelvemexError> pauseSelectedSyncReplConfig(SyncReplPauseResumeRequest pauseRequest) throws PelvemexException, UnsupportedModelException, MissingLicenseException {
        checkSyncReplOperationSupported();
        List<SyncReplError> result = null;
        try {
            // Returns one PelvemexError per SyncReplError reported by the manager, and an empty list
            // when there are none.
            result = getServiceGroupManager().pauseAllSyncRepl();
        } catch (ServiceGroupException ex) {
            logger.error(ex.toString());
            logger.debug(Log.backtrace(ex));
            throw new PelvemexException(ex);
        }
        return getPelvemexErrorList(result);
    }

    /**
     * Same as the pause variant, calling resumeAllSyncRepl and converting each reported error
     * through getPelvemexErrorList.
     */
    @Override
    public List<PelvemexError> resumeSelectedSyncReplConfig(SyncReplPauseResumeRequest resumeRequest) throws PelvemexException, UnsupportedModelException, MissingLicenseException {
        checkSyncReplOperationSupported();
        List<SyncReplError> result = null;
        try {
            result = getServiceGroupManager().resumeAllSyncRepl();
        } catch (ServiceGroupException ex) {
            logger.error(ex.toString());
            logger.debug(Log.backtrace(ex));
            throw new PelvemexException(ex);
        }
        return getPelvemexErrorList(result);
    }

    /**
     * Validation errors and ServiceGroupException do not escape: they come back as a result
     * holding one SyncReplErrFailed entry whose three description fields all carry the exception
     * message. Only Thrift failures are thrown. On the normal path the manager's single result,
     * success or not, is wrapped the same way, so a returned result always holds exactly one
     * entry.
     */
    @Override
    public SyncReplTestResult testSyncReplConfig(ServiceGroup svg)
            throws ValidationException, PelvemexException, UnsupportedModelException, MissingLicenseException {
        checkSyncReplOperationSupported();
        SyncReplTestResult result = null;
        com.pelvemex.svg.model.ServiceGroup domainServiceGroup = null;
        try {
            validateServiceGroupDto(svg);
            domainServiceGroup = ServiceGroupApiAdapter.adaptToServiceGroupDomain(svg);
            SyncReplError testResult = getServiceGroupManager().testSyncReplConfig(domainServiceGroup);
            result = getTestResult(testResult);
        } catch (ValidationException | ServiceGroupException ex) {
            result = new SyncReplTestResult();
            List<com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.SyncReplError> errors = new ArrayList<>();
            errors.add(new com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.SyncReplError(SyncReplErrorCode.SyncReplErrFailed.name(),
                    SyncReplErrorCode.SyncReplErrFailed.name(), ex.getMessage(), ex.getMessage(), ex.getMessage()));
            result.setSyncReplErrors(errors);
        } catch (TException te) {
            logger.debug(Log.backtrace(te));
            throw new PelvemexException(te);
        }
        return result;
    }

    /**
     * Same contract as testSyncReplConfig for a quorum server: address, port and auth key are
     * checked by ServiceGroupManagerImpl before the domain model is built, and a
     * ServiceGroupException comes back as a one-entry SyncReplErrFailed result.
     */
    @Override
    public SyncReplTestResult testQuorumServer(QuorumServerInfo qs) throws PelvemexException {
        checkSyncReplOperationSupported();
        SyncReplTestResult result = null;
        try {
            ServiceGroupManagerImpl.validateQuorumServerIPPortAuthkey(qs.getIpAddress(), qs.getPortNumber(), qs.getAuthKey());
            QuorumServer qsModel = ServiceGroupApiAdapter.adaptToQuorumServerDomain(qs);
            SyncReplError testResult = getServiceGroupManager().testQuorumServer(qsModel);
            result = getTestResult(testResult);
        } catch (ServiceGroupException ex) {
            result = new SyncReplTestResult();
            List<com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.SyncReplError> errors = new ArrayList<>();
            errors.add(new com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.SyncReplError(SyncReplErrorCode.SyncReplErrFailed.name(),
                    SyncReplErrorCode.SyncReplErrFailed.name(), ex.getMessage(), ex.getMessage(), ex.getMessage()));
            result.setSyncReplErrors(errors);
        } catch (TException te) {
            logger.debug(Log.backtrace(te));
            throw new PelvemexException(te);
        }
        return result;
    }

    /**
     * Copies the five fields of the domain error one to one into a single-entry API result.
     */
    private SyncReplTestResult getTestResult(SyncReplError testResult) {
        SyncReplTestResult result;
        result = new SyncReplTestResult();
        List<com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.SyncReplError> errors = new ArrayList<>();
        errors.add(new com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.SyncReplError(testResult.getErrorCode(), testResult.getErrorName(),
                testResult.getErrorShortDescription(), testResult.getErrorDetailedDescription(), testResult.getErrorText()));
        result.setSyncReplErrors(errors);
        return result;
    }

    /**
     * The short description fills both the constructor's second argument and the message; cause
     * details join the detailed description and raw text with a colon, so "timeout" and "no reply"
     * give "timeout:no reply".
     */
    private PelvemexError getPelvemexError(SyncReplError error) {
        PelvemexError pelvemexError = new PelvemexError(error.getErrorCode(), error.getErrorShortDescription());
        pelvemexError.setTargetId(error.getServiceGroupId());
        pelvemexError.setTargetName(error.getServiceGroupName());
        pelvemexError.setTitle(error.getErrorName());
        pelvemexError.setMessage(error.getErrorShortDescription());
        pelvemexError.setCauseDetails(error.getErrorDetailedDescription() + ":" + error.getErrorText());
        return pelvemexError;
    }

    /**
     * Keeps the manager's order, one PelvemexError per input entry; an empty input gives an empty
     * list.
     */
    private List<PelvemexError> getPelvemexErrorList(List<SyncReplError> ret) {
        List<PelvemexError> retList = new ArrayList<>();
        for (SyncReplError error : ret) {
            retList.add(getPelvemexError(error));
        }
        return retList;
    }

    /**
     * The model check runs first, so a system that is both unsupported and unlicensed gets
     * UnsupportedModelException. If reading the hardware model fails, the failure is logged at
     * debug level and a null model is passed to the license manager.
     */
    @VisibleForTesting
    public void checkSyncReplOperationSupported() throws UnsupportedModelException, MissingLicenseException {
        String platform = null;
        try {
            platform = getPlatformManager().getHardwareModel();
        } catch (ExecFailedException e) {
            logger.debug(e.toString());
        }
        if (!getLicenseManager().isModelSupportedSyncRepl(platform)) {
            throw new UnsupportedModelException("Current model does not support Synchronous Replication. Please pick a different model.");
        } else if (!getLicenseManager().isSyncReplSupportedbyLicense()) {
            throw new MissingLicenseException("Support of Synchronous Replication feature requires Synchronous Replication license. Please contact Pelvemex on how to acquire one.");
        }

        return;
    }

    @VisibleForTesting
    public LicenseManager getLicenseManager() {
        return LicenseManager.getInstance();
    }

    @VisibleForTesting
    public Platform getPlatformManager() {
        return Platform.get();
    }

    /**
     * Returns not-found unless the id names a generic group with the SYNC_REPL capability. Since,
     * until, offset and limit go straight to the stats query for this one id. The page always
     * holds exactly one Stats item wrapping all data points, so total and filteredTotal are both 1
     * however many points there are.
     */
    @Override
    public Page getSyncReplTrendData(String svgId, PageFilterSpec filterSpec)
            throws ResourceNotFoundException, PelvemexException {
        if (!isSyncReplGroupExist(svgId)) {
            throw new ResourceNotFoundException(ServiceGroup.class.getSimpleName(), svgId);
        }
        Page page = new Page(filterSpec);

        long startFindTime = System.currentTimeMillis();

        List<SyncReplStats> dataPoints = new ArrayList<>();
        try {
            Map<String, List<PerfStatsNormalizedSvgDataPoint>> svgIdToDataPointsMap = getServiceGroupManager()
                    .getServiceGroupStats(Arrays.asList(svgId),
                            filterSpec.getSince(), filterSpec.getUntil(),
                            filterSpec.getOffset(), filterSpec.getLimit());

            List<PerfStatsNormalizedSvgDataPoint> domainDataPoints = svgIdToDataPointsMap.get(svgId);

            if (CollectionUtils.isNotEmpty(domainDataPoints)) {
                for (PerfStatsNormalizedSvgDataPoint domainDataPoint : domainDataPoints) {
                    dataPoints.add(ServiceGroupApiAdapter.adaptSyncReplStats(domainDataPoint, null));
                }
            }
        } catch (ServiceGroupException e) {
            Log.log(Message.UI_GET_TREND_DATA_FAILED, Util.getMessage(e) + " for service group id: " + svgId);
            throw new PelvemexException(e);
        }

        Stats<SyncReplStats> slicePack = new Stats<SyncReplStats>();
        slicePack.setSortedStats(dataPoints);
        page.setItems(Collections.singletonList(slicePack));
        page.setTotal(page.getItems() != null ? new Long(page.getItems().size()) : null);
        page.setFilteredTotal(page.getTotal());
        page.setCompletedIn(System.currentTimeMillis() - startFindTime);
        return page;

    }

    /**
     * Live counterpart of getSyncReplTrendData with the same existence check, returning one
     * current data point from the collector inside a single Stats item. A realstore not accepting
     * files fails before the collector is asked, and any collector exception is logged and
     * wrapped.
     */
    @Override
    public Page getLatestSyncReplTrendData(String svgId, PageFilterSpec params)
            throws ResourceNotFoundException, PaginationException, PelvemexException {
        if (!isSyncReplGroupExist(svgId)) {
            throw new ResourceNotFoundException(ServiceGroup.class.getSimpleName(), svgId);
        }
        Page page = new Page(params);

        long startFindTime = System.currentTimeMillis();

        // Fail early if the realstore is not accepting files.
        if (!com.pelvemex.util.Util.isRealstoreAcceptingFiles()) {
            Log.log(Message.UI_GET_REALTIME_TREND_DATA_FAILED_FS_DOWN);
            throw new PelvemexException(Message.UI_GET_REALTIME_TREND_DATA_FAILED_FS_DOWN.getMessage());
        }

        PerfStatsNormalizedSvgDataPoint dp = null;
        try {
            dp = Collector.getCollector().getLiveNormalizedSvgDataPoint(svgId);
        } catch (Exception e) {
            Log.log(Message.UI_GET_REALTIME_TREND_DATA_FAILED_PERSISTENCE_EXCEPTION,
                    Util.getMessage(e) + " for service group id: " + svgId);
            throw new PelvemexException(e);
        }

        List<SyncReplStats> dataPoints = new ArrayList<>();
        SyncReplStats perfSlice = ServiceGroupApiAdapter.adaptSyncReplStats(dp, null);
        dataPoints.add(perfSlice);

        Stats<SyncReplStats> slicePack = new Stats<SyncReplStats>();
        slicePack.setSortedStats(dataPoints);
        page.setItems(Collections.singletonList(slicePack));
        page.setCompletedIn(System.currentTimeMillis() - startFindTime);
        return page;

    }

    /**
     * True only for a non-null id naming a GenericServiceGroup whose capabilities include
     * SYNC_REPL; other group types and null ids give false.
     */
    private boolean isSyncReplGroupExist(String svgId) {
        boolean syncReplGroupFound = false;
        if (svgId != null) {
            com.pelvemex.svg.model.ServiceGroup domainServiceGroup = getServiceGroupManager().getServiceGroup(svgId);
            if (domainServiceGroup != null && domainServiceGroup instanceof GenericServiceGroup) {
                GenericServiceGroup genericServiceGroup = (GenericServiceGroup) domainServiceGroup;
                List<ServiceGroupCapabilityType> types = genericServiceGroup.getAllCapabilities();
                if (CollectionUtils.isNotEmpty(types) && types.contains(ServiceGroupCapabilityType.SYNC_REPL)) {
                    syncReplGroupFound = true;
                }
            }
        }
        return syncReplGroupFound;
    }

    /**
     * Unlike the trend calls, this only needs the group to exist; it must be a
     * GenericServiceGroup, as the cast is unconditional.
     */
    @Override
    public QuotaPolicy getQuotaPolicy(String svgId) throws ResourceNotFoundException, PelvemexException {
        com.pelvemex.svg.model.ServiceGroup domainServiceGroup = getServiceGroupManager().getServiceGroup(svgId);

        if (domainServiceGroup == null) {
            throw new ResourceNotFoundException(ServiceGroup.class.getSimpleName(), svgId);
        }

        return ServiceGroupApiAdapter.adaptToQuotaPolicyApi(svgId,
                                                ((GenericServiceGroup) domainServiceGroup).getQuotaConfig(), true, null);

    }


    /**
     * The change event is posted only after the manager accepts the config. Not-found maps to
     * ResourceNotFoundException and an existing quota to a fixed message; internal exceptions keep
     * only their message, and anything else is wrapped whole.
     */
    @Override
    public void createQuotaPolicy(String svgId, QuotaPolicy quotaPolicy)
            throws ResourceNotFoundException, PelvemexException {
        CrashpointManagerImpl.getInstance().debugPoint(DELAYPOINT_CREATEQUOTA_BEFORE);
        com.pelvemex.svg.model.capability.quota.QuotaConfig domainQuotaConfig =
                    ServiceGroupApiAdapter.adaptToQuotaConfigDomain(quotaPolicy);
        try {
            getServiceGroupManager().createQuotaConfig(svgId, domainQuotaConfig);
            ServiceGroupManagerImpl.postServiceGroupChangedEvent();
        } catch (ServiceGroupNotFoundException e) {
            throw new ResourceNotFoundException(ServiceGroup.class.getSimpleName(), svgId);
        } catch (ServiceGroupCapabilityAlreadyExistsException e) {
            throw new PelvemexException("Quota policy already exists.");
        } catch (com.pelvemex.util.PelvemexException e) {
            throw new PelvemexException(Util.getMessage(e));
        } catch (Exception e) {
            throw new PelvemexException(e);
        }
        CrashpointManagerImpl.getInstance().debugPoint(DELAYPOINT_CREATEQUOTA_AFTER);
    }


    /**
     * Same mapping as createQuotaPolicy, except that a missing quota capability reports "Quota
     * policy not found.".
     */
    @Override
    public void updateQuotaPolicy(String svgId, QuotaPolicy quotaPolicy)
            throws ResourceNotFoundException, PelvemexException {
        CrashpointManagerImpl.getInstance().debugPoint(DELAYPOINT_UPDATEQUOTA_BEFORE);
        com.pelvemex.svg.model.capability.quota.QuotaConfig domainQuotaConfig =
                    ServiceGroupApiAdapter.adaptToQuotaConfigDomain(quotaPolicy);
        try {
            getServiceGroupManager().updateQuotaConfig(svgId, domainQuotaConfig);
            ServiceGroupManagerImpl.postServiceGroupChangedEvent();
        } catch (ServiceGroupNotFoundException e) {
            throw new ResourceNotFoundException(ServiceGroup.class.getSimpleName(), svgId);
        } catch (ServiceGroupCapabilityNotFoundException e) {
            throw new PelvemexException("Quota policy not found.");
        } catch (com.pelvemex.util.PelvemexException e) {
            throw new PelvemexException(Util.getMessage(e));
        } catch (Exception e) {
            throw new PelvemexException(e);
        }
        CrashpointManagerImpl.getInstance().debugPoint(DELAYPOINT_UPDATEQUOTA_AFTER);
    }

    /**
     * Deletes the quota capability, posts the change event and returns the removed config in API
     * form; the AFTER debug point is skipped on any failure.
     */
    @Override
    public QuotaPolicy deleteQuotaPolicy(String svgId)
            throws ResourceNotFoundException, PelvemexException {
        CrashpointManagerImpl.getInstance().debugPoint(DELAYPOINT_DELETEQUOTA_BEFORE);

        QuotaPolicy quotaPolicy = null;
        try {
            QuotaConfig quotaConfig = getServiceGroupManager().deleteQuotaConfig(svgId);
            ServiceGroupManagerImpl.postServiceGroupChangedEvent();
            quotaPolicy =
                    ServiceGroupApiAdapter.adaptToQuotaPolicyApi(svgId, quotaConfig, false, null);
        } catch (ServiceGroupNotFoundException e) {
            throw new ResourceNotFoundException(ServiceGroup.class.getSimpleName(), svgId);
        } catch (ServiceGroupCapabilityNotFoundException e) {
            throw new PelvemexException("Quota policy not found.");
        } catch (com.pelvemex.util.PelvemexException e) {
            throw new PelvemexException(Util.getMessage(e));
        } catch (Exception e) {
            throw new PelvemexException(e);
        }

        CrashpointManagerImpl.getInstance().debugPoint(DELAYPOINT_DELETEQUOTA_AFTER);
        return quotaPolicy;
    }


    /**
     * Same shape as getSyncReplTrendData but gated on the QUOTA capability and converting points
     * with adaptQuotaStats; the page holds one Stats item, so both totals are 1.
     */
    @Override
    public Page getQuotaTrendData(String svgId, PageFilterSpec filterSpec)
            throws ResourceNotFoundException, PelvemexException {
        if (!isQuotaExist(svgId)) {
            throw new ResourceNotFoundException(ServiceGroup.class.getSimpleName(), svgId);
        }
        Page page = new Page(filterSpec);

        long startFindTime = System.currentTimeMillis();

        List<QuotaStat> dataPoints = new ArrayList<>();
        try {
            Map<String, List<PerfStatsNormalizedSvgDataPoint>> svgIdToDataPointsMap = getServiceGroupManager()
                    .getServiceGroupStats(Arrays.asList(svgId),
                            filterSpec.getSince(), filterSpec.getUntil(),
                            filterSpec.getOffset(), filterSpec.getLimit());

            List<PerfStatsNormalizedSvgDataPoint> domainDataPoints = svgIdToDataPointsMap.get(svgId);

            if (CollectionUtils.isNotEmpty(domainDataPoints)) {
                for (PerfStatsNormalizedSvgDataPoint domainDataPoint : domainDataPoints) {
                    dataPoints.add(ServiceGroupApiAdapter.adaptQuotaStats(domainDataPoint, null));
                }
            }
        } catch (ServiceGroupException e) {
            Log.log(Message.UI_GET_TREND_DATA_FAILED,
                    Util.getMessage(e) + " for service group id: " + svgId);
            throw new PelvemexException(e);
        }

        Stats<QuotaStat> slicePack = new Stats<QuotaStat>();
        slicePack.setSortedStats(dataPoints);
        page.setItems(Collections.singletonList(slicePack));
        page.setTotal(page.getItems() != null ? new Long(page.getItems().size()) : null);
        page.setFilteredTotal(page.getTotal());
        page.setCompletedIn(System.currentTimeMillis() - startFindTime);
        return page;

    }

    /**
     * True only for a non-null id naming a GenericServiceGroup whose capabilities include QUOTA.
     */
    private boolean isQuotaExist(String svgId) {
        boolean quotaFound = false;
        if (svgId != null) {
            com.pelvemex.svg.model.ServiceGroup domainServiceGroup = getServiceGroupManager().getServiceGroup(svgId);
            if (domainServiceGroup != null && domainServiceGroup instanceof GenericServiceGroup) {
                GenericServiceGroup genericServiceGroup = (GenericServiceGroup) domainServiceGroup;
                List<ServiceGroupCapabilityType> types = genericServiceGroup.getAllCapabilities();
                if (CollectionUtils.isNotEmpty(types) && types.contains(ServiceGroupCapabilityType.QUOTA)) {
                    quotaFound = true;
                }
            }
        }
        return quotaFound;
    }

    /**
     * Compares the session's role name with the internal role's name; a session with no role name
     * compares false.
     */
    private boolean isPelvemexInternalRole() {
        String userRoleName = ApiSessionContext.getApiSessionContext().getApiSessionRole();
        return PelvemexInternalRole.getInstance().getRoleName().equals(userRoleName);
    }

    @SuppressWarnings("unused")
    private void validateUserPrivilegesForQuotaPolicy() throws ValidationException {
        if (!isPelvemexInternalRole()) {
            throw new ValidationException(ValidationExceptionType.INSUFFICIENT_PRIVILEGES,
                    "User does not have sufficient privileges to perform Quota Poli");
        }
    }

    @Override
    public SyncReplTestResult testQuorumServerOnTgc(String vmStoreUuid, QuorumServerInfo qs)
            throws PelvemexException, UnsupportedModelException, MissingLicenseException {
        throw new UnsupportedOperationException("This method is not implemented for VMstore.");
    }
}
