package com.pelvemex.recovery;
import com.google.common.collect.Multimap;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v310.ApiSessionContext;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceIp;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.ipc.generated.DRFailoverState;
import com.pelvemex.ipc.generated.ReplGetGlobalConfigInfo;
import com.pelvemex.job.JobTarget;
import com.pelvemex.job.recovery.FailoverWorkflow;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.recovery.model.sra.ReplicationSettings;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.repl.ReplicationType;
import com.pelvemex.repl.common.CommonReplErrorCode;
import com.pelvemex.rposnapshot.RPOSnapshotManagerImpl;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.ServiceGroupMember;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.v310.Adapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;

public class RecoveryManagerImpl extends RecoveryBase implements EventSubscriber, ManagementService, RecoveryManager {

    /**
     * Result of fetching a failover group (service group) and checking whether it is
     * already in the state that the requested operation would lead to.
     */
    protected class FailoverGroupFetchValidationWrapper {
        public FailoverGroup group = null;
        public boolean inExpectedState = false;

        /**
         * True only when a group was found and it already sits in the target state; callers then
         * skip the workflow and report completion.
         */
        public boolean isValidGroupInExpectedState() {
            return (group != null && inExpectedState == true);
        }
    }

    /**
     * jobCompleted set to true means no workflow was started and jobId stays null; otherwise jobId
     * holds the started workflow's job.
     */
    public class FailoverWorkflowResultWrapper {
        public String jobId = null;
        public boolean jobCompleted = false;
    }

    /**
     * Convert failover group to primary and reverse its replication.
     *
     * @param group the failover group to convert
     * @param replicationSettings settings sent by the SRA, may be null
     */
    protected void convertFailoverGroupToPrimary(FailoverGroup group, ReplicationSettings replicationSettings) throws RecoveryException {
        ReplVmConfiguration replConfig = null;
        ReplLink replLink = null;
        String syntheticGroupDestinationIp = "";
        List<VirtualMachine> groupVms = new ArrayList<>();

        logDebugMessage("Performing reverse replication: converting failover group to primary");
        // Fetch the latest repl configs for all the group members.
        // Reverse replication is attempted along the existing repl settings first. If no repl link is found,
        // look for an available path to replicate on.
        Map<String, ReplVmConfiguration> realTimeIncomingReplVmConfigByPelvemexUuidMap = getReplManager()
                .fetchLatestFilesystemIncomingReplConfigsWithPelvemexUuidKeys();
        Multimap<String, ReplVmConfiguration> realTimeOutgoingReplVmConfigByPelvemexUuidMap = getReplManager()
                .fetchLatestFilesystemOutgoingReplConfigsWithPelvemexUuidKeys();

        if (CollectionUtils.isNotEmpty(group.getAllMembers())) {
            // Existing failover group: look for a repl config of one of its members to reuse its path.
            Iterator<ServiceGroupMember> iter =  group.getAllMembers().iterator();
            while (iter.hasNext()) {
                ServiceGroupMember member = iter.next();
                VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(member.getInstanceUuid());
                if (vm != null) {
                    // groupVms only gets members visited before the loop below breaks on the first
                    // member with a repl config, so later members are never added here.
                    groupVms.add(vm);
                }

                // This replaces any config kept from the previous member, so only the current
                // member's configs decide whether the loop stops.
                replConfig = realTimeIncomingReplVmConfigByPelvemexUuidMap.get(member.getId());
                if (replConfig == null) {
                    // No incoming config: fall back to the member's outgoing configs, stopping at the
                    // first enabled SRM one (otherwise the last one examined is kept).
                    Collection<ReplVmConfiguration> replConfigs = realTimeOutgoingReplVmConfigByPelvemexUuidMap
                            .get(member.getId());
                    if (CollectionUtils.isNotEmpty(replConfigs)) {
                        for (ReplVmConfiguration candidateConfig : replConfigs) {
                            replConfig = candidateConfig;
                            if (ReplManager.isEnabledSrmReplConfig(candidateConfig)) {
                                break;
                            }
                        }
                    }
                }

                if (replConfig != null) {
                    logDebugMessage("Found an existing outgoing repl config for failover group '" + group.getId() +
                            "' while converting it to FailoverPrimary.  Will use this repl config '" +
                            replConfig.getReplId() + "'.");
                    break;
                }
            }

            if (replConfig == null) {
                logDebugMessage("Failed to find an incoming repl vm configuration for group " + group.getId()
                        + " while converting the group to FailoverPrimary");
            } else {
                logDebugMessage("Found existing repl config for group " + group.getId() +
                        ". ReplConfig Info {replId:'" + replConfig.getReplId() + "'" +
                        ", replLinkId:'" + replConfig.getReplLink() + "'" +
                        ", isSource:'" + Boolean.toString(replConfig.isSource()) + "'" +
                        ", sourceIpAddressFromSource:'" + replConfig.getSourceIpAddressFromSource() + "'}"
                );
                // The source IP as seen from the old source becomes the destination of the
                // reversed replication.
                syntheticGroupDestinationIp = replConfig.getSourceIpAddressFromSource();
                if (StringUtils.isNotBlank(syntheticGroupDestinationIp)) {
                    Collection<ReplLink> replLinks = getReplManager()
                            .getReplLinksByDestinationIp(syntheticGroupDestinationIp);
                    if (CollectionUtils.isNotEmpty(replLinks)) {
                        // When several links share this destination IP, the first one the
                        // collection returns is used.
                        replLink = replLinks.iterator().next();
                    }
                }

                if (replLink == null) {
                    logDebugMessage("Unable to locate candidate repl config with the required destination IP '" +
                            syntheticGroupDestinationIp + "'.");
                }
            }
        } else {
            // Note: Allowed to fall through to create a new replLink if this code path reached on an "empty"
            // group.
            logDebugMessage("Converting a empty failover group " + group.getId() + " to FailoverPrimary.");
        }

        // Reached when the group is empty, no member has a config, the config has a blank source
        // IP, or no link targets that IP.
        if (replLink == null) {
            // Get the appliance data IP addresses to use as the source of a new repl link
            List<ApplianceIp> dataIPs = Util.getApplianceDataIps();

            // The global config supplies the auth key and port; defaults are used if it is unavailable.
            ReplGetGlobalConfigInfo globalConfig = null;
            try {
                globalConfig = getReplManager().getGlobalConfig();
            } catch (PelvemexException e1) {
                logDebugMessage("Unable to retrieve repl global config for synthetic failover group " + group.getId()
                        + ". Exception: " + Log.backtrace(e1));
            }

            String destinationAuthKey = "";
            // These defaults apply only when the global config could not be fetched.
            int destinationPort = 1304;
            if (globalConfig != null) {
                destinationAuthKey = globalConfig.getLocalAuthkey();
                destinationPort = globalConfig.getServerPortNumber();
            } else {
                logDebugMessage("Replication global config is not found. " +
                        "Using default values: {'destinationAuthKey':'***','destinationPort':" + destinationPort + "}");
            }

            // Find a local data IP that can reach the destination.
            String dataIpToUse = null;
            logDebugMessage("Looking for a replication link IP to use as a source IP for service group '" +
                    group.getId() + "'.");
            if (CollectionUtils.isNotEmpty(dataIPs)) {
                logDebugMessage("Found " + dataIPs.size() + " replication links to verify as " +
                        "the source IP for the service group.");
                CommonReplErrorCode errorCode;
                // Each data IP is tried in turn; the first that tests without error becomes the
                // source, and a PelvemexException only skips that IP.
                for (ApplianceIp appIp : dataIPs) {
                    String sourceIpAddress = appIp.getIp();
                    try {
                        errorCode = ReplManager.getInstance().testReplDestination(syntheticGroupDestinationIp,
                                destinationAuthKey, sourceIpAddress, destinationPort, false);
                        if (errorCode.isNoError()) {
                            dataIpToUse = sourceIpAddress;
                            logDebugMessage("Sucessfully tested and will use Repl IP '" + dataIpToUse +
                                    "' for the new destination link for service group '" + group.getId() + "'.");
                            break;
                        }
                    } catch (PelvemexException e) {
                        logDebugMessage("Failed to locate a replication link IP to use as the source IP for service " +
                                "group '" + group.getId() + "', reason: " + e.toString());
                    }
                }
            }

            // Throwing here leaves the group unchanged, since no group field has been set yet.
            if (dataIpToUse == null) {
                String errorMessage = "Unable to find a valid data IP on this appliance to use as replication source IP while processing service group " +
                        group.getName() + " with ID " + group.getId() +
                        ". Please verify replication and network connectivity between source and destination vmstores";
                logDebugMessage(errorMessage + ".  Unable to obtain the appliance data IP.");
                throw new RecoveryException(errorMessage);
            }

            // Quartz-style cron expressions: the peak window runs 08:00 to 18:00, Monday to
            // Friday.
            String startTime = "0 0 8 ? * mon-fri";
            String endTime = "0 0 18 ? * mon-fri";
            long peakBandwidth = 10;
            long nonPeakBandwith = 99999;

            // Create the repl link using the locally identified local IP address and given destination IP address.
            try {
                replLink = getReplManager().createReplLink(syntheticGroupDestinationIp, dataIpToUse,
                        syntheticGroupDestinationIp, destinationPort, destinationAuthKey, false,
                        startTime, endTime, peakBandwidth, nonPeakBandwith);
                if (replLink == null) {
                    String nullReplLinkError = "Failed to create repl link for groupId " + group.getId() +
                            " for reverse replication.";
                    logDebugMessage(nullReplLinkError);
                    throw new RecoveryException(nullReplLinkError);
                }

                Log.log(Log.Message.SRA_REVERSE_REPLICATION_CREATE_REPL_LINK_COMPLETE_FOR_NEW_PRIMARY_GROUP_EVENT,
                        new Object[]{group.getId(), replLink.toString()});

                debugPoint("convertFailoverGroupToPrimary:createReplLink");
            } catch (PelvemexException e) {
                String errorMessage = "Unable to create replication path for synthetic failover group " + group.getId();
                logDebugMessage(errorMessage + ". Exception: " + Log.backtrace(e));
                throw new RecoveryException(errorMessage);
            }
        }

        // Update the failover group with the destination repl link.  Later updateFailoverGroup will be invoked with
        // the updated information.
        group.setReplLinkId(replLink.getId());

        // Also update FO group state
        if (group.getState() == DRFailoverState.FailoverPrimary) {
            logger.warn("Group " + group.getName() + " with ID " + group.getId() +
                    " is already in FailoverPrimary state.");
        } else {
            // The SrmTargetKey is regenerated only on an actual transition, and the reverse
            // replication below sends whichever key the group then holds.
            group.setState(DRFailoverState.FailoverPrimary);

            // A new SrmTargetKey is generated when the group becomes FailoverPrimary; otherwise the
            // existing key is kept.
            String srmTargetKey = UUID.randomUUID().toString();
            logDebugMessage(String.format("Generated SrmTargetKey for " +
                    "failover group during FailoverPrimary group conversion: {groupId: %s, srmTargetKey: %s}",
                    group.getId(), srmTargetKey));
            group.setSrmTargetKey(srmTargetKey);
        }

        // When an SRM group is moved to FailoverPrimary state, the live destination directory
        // becomes the source directory of the group.
        group.setSourceSubdir(group.getLiveDestSubdir());
        // This must run after the copy above, or the former live destination directory would be
        // lost; the reverse call below reads the new source subdir.
        group.setLiveDestSubdir("");

        // Reset the srm tag for this group.
        group.setTag("");

        // Reverse replication runs before the group is persisted; if it fails, the group is not updated.
        List<Long> replIds = getReplIds(group, realTimeIncomingReplVmConfigByPelvemexUuidMap);
        try {
            // Failure here throws before updateFailoverGroup, so the in-memory changes above are
            // never persisted.
            CommonReplErrorCode replErrCode = getReplManager().getReplicationServiceMultiplexor()
                    .reverseAsyncReplication(replIds, replLink.getReplDestId(), group.getSourceSubdir(),
                            group.getDestSubdir(), group.getSrmTargetKey());

            String errMsg = null;
            if (!replErrCode.isNoError()) {
                errMsg = Log.log(Log.Message.SRA_REVERSE_REPLICATION_FAILED,
                        new Object[]{StringUtils.join(replIds, ","), group.toString(),
                        ReplManager.getInstance().getErrorCodeMessage(replErrCode, true, ReplicationType.ASYNC)});
            }
            // With assertions enabled this fails at once; without them, the check below still
            // throws the same message.
            assert (errMsg == null) : errMsg;
            if (errMsg != null) {
                logDebugMessage(errMsg);
                throw new RecoveryException(errMsg);
            }

            Log.log(Log.Message.SRA_REVERSE_REPLICATION_CONFIGURED_FAILOVER_FOR_NEW_PRIMARY_GROUP_EVENT,
                    new Object[]{group.toString(), replLink.toString()});

            debugPoint("convertFailoverGroupToPrimary:reverseReplication");
            logDebugMessage("completed refresh replication for groupId " + group.getId());
        } catch (TException e) {
            // A blank exception message falls back to toString so the failure log always carries
            // text.
            String exceptionMsg = (StringUtils.isNotBlank(e.getMessage()))? e.getMessage() : e.toString();
            Log.log(Log.Message.SRA_REVERSE_REPLICATION_FAILED,
                    new Object[]{StringUtils.join(replIds, ","), group.toString(), exceptionMsg});
            Log.backtrace(e);
            throw new RecoveryException(e);
        }

        try {
            debugPoint("convertFailoverGroupToPrimary:updateFailoverGroup");

            logDebugMessage("Reverse replication converted failover group "
                    + group.getId() + " to FailoverPrimary.");

            // Update SLO setting for the failover group based on the values sent by the SRA.
            List<VirtualMachineSnapshotSchedule> newSnapshotSchedules = null;
            if (replicationSettings != null) {
                // hfsEnabled is stored before the branches below, which read it back through
                // group.isHfsEnabled().
                boolean hfsEnabled = (replicationSettings != null)? replicationSettings.isHfsEnabled():false;
                group.setHfsEnabled(hfsEnabled);

                String enabledStr = (hfsEnabled)? "enabling" : "disabling";
                logDebugMessage("Reverse replication is " + enabledStr +
                        " high frequency snapshot configuration for the failover group members");

                // Compare the requested snapshot schedules with the current ones
                newSnapshotSchedules = replicationSettings.getSnapshotSchedules();
                List<SnapshotJob> groupSnapshotJobs =
                        getSnapshotManager().getJobsByTargetIdAndType(
                                new JobTarget(group.getId(), 4));
                List<VirtualMachineSnapshotSchedule> currentSnapshotSchedules =
                        Adapter.toSnapshotSchedules(groupSnapshotJobs);
                boolean updateSchedule = false;
                // An empty requested list with hfs disabled still triggers an update, so
                // updateServiceGroupSchedules receives the empty list.
                if ((newSnapshotSchedules.size() == 0 ) || hfsEnabled) {
                    // No requested schedule or HighFrequencySnapshotConfig set to true: always update.
                    updateSchedule = true;
                } else if (newSnapshotSchedules.size() != currentSnapshotSchedules.size()) {
                    updateSchedule = true;
                } else {
                    for (int i = 0; i < newSnapshotSchedules.size(); i++) {
                        if (newSnapshotSchedules.get(i) != currentSnapshotSchedules.get(i)) {
                            updateSchedule = true;
                            break;
                        }
                    }
                }

                if (updateSchedule == true) {
                    logDebugMessage("Service group " + group.getId() +
                            " has snapshotSchedule changed, so its job schedule needs update");
                    for (VirtualMachineSnapshotSchedule schedule : newSnapshotSchedules) {
                        logDebugMessage("ReplicationSettings is: " + schedule.toString());
                    }

                    // The lag threshold is changed only on the hfs path; the SRM-schedule path
                    // leaves it as it was.
                    if (!hfsEnabled) {
                        // If hfs is disabled, we use snapshot schedules sent by SRM.
                        getSnapshotManager().updateServiceGroupSchedules(
                                newSnapshotSchedules, group.getId(), group.isHfsEnabled());
                    } else {
                        // If hfs is enabled, use the high frequency defaults.
                        group.setReplConfigLagThresholdMin(RPOSnapshotManagerImpl.HIGH_FREQUENCY_DEFAULT_RPO_IN_MIN);
                        // Make update to every group VMs
                        if (CollectionUtils.isNotEmpty(group.getAllMembers())) {
                            for (ServiceGroupMember member: group.getAllMembers()) {
                                VirtualMachine vm =
                                        getHypervisorMultiplexor().virtualMachineByUuid(member.getInstanceUuid());
                                if (vm != null) {
                                    // Members whose VM cannot be resolved are logged and skipped,
                                    // and the rest are still updated.
                                    updateSrmHfsConfiguration(group.getId(), group.isHfsEnabled(), vm);
                                } else {
                                    logDebugMessage(
                                            "service group member : " + member.getInstanceUuid() + "is not found.");
                                }
                            }
                        }
                    }
                } else {
                    logDebugMessage("Service group " + group.getId() + " has no snapshotSchedule changed");
                }
            } else {
                // With no SRA settings, the group's own snapshot jobs serve as a template for each
                // member VM.
                List<SnapshotJob> groupSnapshotJobs = null;
                try {
                    groupSnapshotJobs =
                            getSnapshotManager().fetchOrGenerateSnapshotJobsForServiceGroup(
                                    group.getId(), true,
                                    RbacManagerImpl.getInstance().getInternalOpAuditEventUserName());
                } catch (IOException e1) {
                    // The IOException is only logged, and the null job list then skips all per-VM
                    // scheduling.
                    logDebugMessage("Failed to update service group level snapshot schedules for groupId " +
                            group.getId());
                }

                // Only the VMs collected while looking for a repl config are scheduled here.
                if (groupSnapshotJobs != null && CollectionUtils.isNotEmpty(groupVms)) {
                    List<String> vmIdsFailedToSchedule = new ArrayList<>();
                    Set<String> vmIdsForWarehouseRefresh = new HashSet<>();
                    for (VirtualMachine vm : groupVms) {
                        try {
                            getSnapshotManager().saveSnapshotJobsForVmFromTemplate(groupSnapshotJobs, vm,
                                    RbacManagerImpl.getInstance().getInternalOpAuditEventUserName(), false);
                            vmIdsForWarehouseRefresh.add(vm.uuid());
                        } catch (IOException e) {
                            vmIdsFailedToSchedule.add(vm.uuid());
                        } finally {
                            // Runs after every VM, success or failure, and each call passes every
                            // VM that has succeeded so far.
                            getReplManager().updateWarehouse(vmIdsForWarehouseRefresh);
                        }
                        // Runs even when saving that VM's snapshot jobs failed.
                        updateSrmHfsConfiguration(group.getId(), group.isHfsEnabled(), vm);
                    }

                    if (CollectionUtils.isNotEmpty(vmIdsFailedToSchedule)) {
                        logger.error("Reverse replication failed to configure snapshot schedules for the group " +
                                group.getId() + " members: " + StringUtils.join(vmIdsFailedToSchedule, ","));
                    } else {
                        logDebugMessage("Updated failover group " + group.getId() + " members snapshot schedules " +
                                "after becoming a FailoverPrimary group during reverse replication.");
                    }
                }
            }
            // The group is persisted only after reverse replication and schedule updates succeed;
            // any exception in this block is wrapped as a RecoveryException.
            getServiceGroupManager().updateFailoverGroup(group);
        } catch (Exception e) {
            logDebugMessage("Failed to update service group level snapshot schedules for groupId " + group.getId());
            throw new RecoveryException(e);
        }
    }

    /**
     * Creates a new {@code FailoverWorkflow} object.
     *
     * @param groupId The failover group ID.
     * @param type The workflow type.
     * @return {@code FailoverWorkflow} object.
     * @throws RecoveryException if the workflow cannot be created
     */
    protected FailoverWorkflow getFailoverWorkflow(String groupId, FailoverWorkflow.Type type) throws RecoveryException {
        // Captures the calling thread's API session so the workflow runs under the requesting
        // session.
        ApiSessionContext ctx = ApiSessionContext.getApiSessionContext();
        try {
            return new FailoverWorkflow(groupId, type, ctx);
        } catch (ServiceGroupException e) {
            throw new RecoveryException(e);
        }
    }

    @Override
    public FailoverWorkflowResultWrapper testFailoverStart(String groupId) throws RecoveryException {
        // Refresh the recovery environment before the operation
        refreshRecoveryEnvironment(groupId, "testFailoverStart");

        // Lock acquired to guard against concurrent failover group changes
        ServiceGroupManager.lock.lock();
        // The try begins right after the lock is taken, so every return and exception path,
        // including the early one, releases it.
        try {

            FailoverWorkflowResultWrapper resultWrapper = new FailoverWorkflowResultWrapper();

            FailoverGroupFetchValidationWrapper operationValidation = fetchAndValidateFailoverGroup(
                    groupId, DRFailoverState.FailoverInTestFailover, DRFailoverState.FailoverNormalSecondary, true,
                    "testFailoverStart");
            // The group is already test-failed-over, so no new job is started and jobId stays
            // null.
            if (operationValidation.isValidGroupInExpectedState() == true) {
                resultWrapper.jobCompleted = true;
                return resultWrapper;
            }

            // Perform operation.
            int groupMemberSize = operationValidation.group.getAllMembers().size();
            logDebugMessage("Performing failover on test failover group '" + groupId + "' " +
                    "containing " + groupMemberSize + " members.");
            resultWrapper.jobId = performFailoverOperation(groupId, FailoverWorkflow.Type.FAILOVER_TEST);
            logDebugMessage("Completed performing test failover on failover group '" + groupId + "'.");

            debugPoint("testFailoverStart:performFailoverOperation");

            return resultWrapper;
        } finally {
            // Unlock
            ServiceGroupManager.lock.unlock();
        }
    }

    @Override
    public FailoverWorkflowResultWrapper failover(String groupId) throws RecoveryException {
        // Refresh the recovery environment before the operation
        refreshRecoveryEnvironment(groupId, "failover");

        // Lock acquired to guard against concurrent failover group changes
        ServiceGroupManager.lock.lock();
        try {
            FailoverWorkflowResultWrapper resultWrapper = new FailoverWorkflowResultWrapper();
            FailoverGroupFetchValidationWrapper operationValidation = new FailoverGroupFetchValidationWrapper();

            // The direct lookup stands in when certification testing is enabled; validation is
            // then skipped and the workflow always runs.
            FailoverGroup group = (FailoverGroup) getServiceGroupManager().getServiceGroup(groupId);

            operationValidation.group = group;
            operationValidation.inExpectedState = true;

            if (!Constants.isVMwareCertificationTestingEnabled()) {
                operationValidation = fetchAndValidateFailoverGroup(
                        groupId, DRFailoverState.FailoverPromotedSecondary, DRFailoverState.FailoverNormalSecondary,
                        true, "failover");

                // An already promoted group returns as completed without starting a new job.
                if (operationValidation.isValidGroupInExpectedState() == true) {
                    resultWrapper.jobCompleted = true;
                    return resultWrapper;
                }
            }

            // Audit the failover directory used by this group
            Log.log(Log.Message.RECOVERY_CONFIGURE_FAILOVER_DIR_AUDIT,
                    new Object[]{groupId, operationValidation.group.getDestSubdir()});

            // Perform operation.
            int groupMemberSize = operationValidation.group.getAllMembers().size();
            // operationValidation.group here is either the validated group or the one looked up
            // directly above.
            logDebugMessage("Performing failover on failover group '" + groupId + "' " +
                    "containing " + groupMemberSize + " members.");
            resultWrapper.jobId = performFailoverOperation(groupId, FailoverWorkflow.Type.FAILOVER);
            logDebugMessage("Completed performing failover on failover group '" + groupId + "'.");

            debugPoint("failover:performFailoverOperation");

            return resultWrapper;
        } finally {
            // Unlock
            ServiceGroupManager.lock.unlock();
        }
    }
}
