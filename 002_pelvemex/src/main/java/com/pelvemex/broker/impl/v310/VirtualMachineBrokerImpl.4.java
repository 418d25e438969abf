package com.pelvemex.broker.impl.v310;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.BrokerImplInfo;
import com.pelvemex.api.rest.v310.broker.VirtualMachineBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.MultiErrorPelvemexException;
import com.pelvemex.api.rest.v310.dto.Task;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.VirtualMachineStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineCloneSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineDownloadableReportFilter;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineStatDownloadableReportFilter;
import com.pelvemex.api.rest.v310.resource.VirtualMachineCloneUtil;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.broker.impl.v310.adapter.VirtualMachineReplConfigAdapter;
import com.pelvemex.db.PerfStatsNormalizedReplDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.repl.ReplicationType;
import com.pelvemex.util.Log;
import com.pelvemex.vm.VirtualMachineCapability;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.azeckoski.reflectutils.ReflectUtils;

/**
 * Provides implementation of VirtualMachineBroker interface.
 */
public class VirtualMachineBrokerImpl
        implements VirtualMachineBroker {
    protected static Logger logger = Logger.getLogger("api");

    /**
     * Resolves the instance uuid, runs every validation before anything is changed, then applies
     * the full set in one ReplManager call.
     */
    protected void smartReplaceReplicationConfigs(String vmPelvemexUuid, List<VirtualMachineReplicationConfig> newReplConfigs,
            boolean refreshWarehouse) throws PelvemexException {
        String vmId = getUuidAssociation().getInstanceUuid(vmPelvemexUuid);
        ReplManager rm = getReplManager();

        validateReplicationConfigs(newReplConfigs);
        // Validate hypervisor type supports replication to the cloud.
        validateVmHypervisorTypeSupportsCloudReplication(vmId, newReplConfigs);
        validateScheduleInfoCount(newReplConfigs);
        validateScheduleInfo(vmId, newReplConfigs);
        validateDisableSetting(newReplConfigs);
        try {
            rm.smartReplaceReplConfigsForVm(vmId, newReplConfigs, refreshWarehouse);
        } catch (MultiErrorPelvemexException e) {
            throw e;
        } catch (Exception e) {
            logger.debug(Log.backtrace(e));
            throw new PelvemexException(e.getMessage());
        }
    }

    /**
     * Rejects the whole list if any config is flagged as system default.
     */
    private void validateSystemDefaultSetting(List<VirtualMachineReplicationConfig> newReplConfigs)
            throws PelvemexException {
        if (CollectionUtils.isNotEmpty(newReplConfigs)) {
            for (VirtualMachineReplicationConfig config : newReplConfigs) {
                if (config.getIsSystemDefault()) {
                    throw new IllegalArgumentException(
                            "Invalid input newReplConfigs.  Resetting replication of one or more VM configurations to system default is not permitted in this API.  Please use updateReplicationConfigToDefault instead.");
                }
            }
        }
    }

    /**
     * An empty list or a config with a blank path fails at once with IllegalArgumentException.
     * Duplicate links, unknown links and links whose destination id is not positive are all
     * collected first. They are then thrown together as one MultiErrorPelvemexException, ordered
     * duplicates, not found, bad destination.
     */
    private void validateReplicationConfigs(List<VirtualMachineReplicationConfig> newReplConfigs)
            throws PelvemexException {
        if (CollectionUtils.isEmpty(newReplConfigs)) {
            throw new IllegalArgumentException(
                    "Invalid input newReplConfigs. At least one new Virtual Machine replication configuration should be specified.");
        }
        Map<String, Boolean> replLinkIdMap = Maps.newHashMap();
        List<String> duplicateLinks = Lists.newArrayList();
        List<String> badReplLinks = Lists.newArrayList();
        List<String> replLinksWithBadDestId = Lists.newArrayList();
        List<PelvemexError> errors = Lists.newArrayList();

        for (VirtualMachineReplicationConfig config : newReplConfigs) {
            validateSingleReplicationConfig(config, badReplLinks, replLinksWithBadDestId, replLinkIdMap, duplicateLinks);
        }
        if (CollectionUtils.isNotEmpty(duplicateLinks)) {
            for (String link : duplicateLinks) {
                PelvemexError error = PelvemexError.getError(ErrorCodes.DUPLICATE_REPL_LINK_FOUND, link);
                error.setTargetId(link);
                errors.add(error);
            }
        }
        if (CollectionUtils.isNotEmpty(badReplLinks)) {
            for (String link : badReplLinks) {
                PelvemexError error = PelvemexError.getError(ErrorCodes.RESOURCE_NOT_FOUND, "replication path", link);
                error.setTargetId(link);
                errors.add(error);
            }
        }
        if (CollectionUtils.isNotEmpty(replLinksWithBadDestId)) {
            for (String link : replLinksWithBadDestId) {
                PelvemexError error = PelvemexError.getError(ErrorCodes.INVALID_REPL_PATH_DEST_ID, "replication path", link);
                error.setTargetId(link);
                errors.add(error);
            }
        }
        if (CollectionUtils.isNotEmpty(errors)) {
            MultiErrorPelvemexException mte = new MultiErrorPelvemexException("Invalid input newReplConfigs. Multiple errors.");
            mte.setErrors(errors);
            throw mte;
        }
    }

    private void validateSingleReplicationConfig(VirtualMachineReplicationConfig newReplConfig,
            List<String> badReplLinks, List<String> replLinksWithBadDestId, Map<String, Boolean>  replLinkIdMap,
            List<String> duplicateLinks)
            throws PelvemexException {
        if (isBlankReplicationPath(newReplConfig)) {
            throw new IllegalArgumentException("Invalid input newReplConfig. Replication path is required.");
        }
        String replLinkId = newReplConfig.getPath().getId();
        // Only the first occurrence of a link id is looked up. Each later repeat adds another
        // duplicate entry, so three configs on one link give two duplicate errors.
        if (replLinkIdMap.containsKey(replLinkId)) {
            duplicateLinks.add(replLinkId);
        } else {
            replLinkIdMap.put(replLinkId, true);
            ReplManager rm = getReplManager();
            ReplLink replLink = rm.findReplLink(replLinkId);
            if (replLink == null) {
                badReplLinks.add(replLinkId);
            } else {
                long destId = replLink.getReplDestId();
                // A destination id of zero or below is reported as an invalid path, not as a
                // missing one.
                if (destId <= 0) {
                    replLinksWithBadDestId.add(replLinkId);
                }
            }
        }
    }

    public void validateMaxOutgoingReplications(List<VirtualMachineReplicationConfig> newReplConfigs)
            throws PelvemexException {
        int outgoingCloudReplPerVmCount = 0;
        int outgoingReplPerVmCount = 0;
        ReplicationType replType = null;
        int maxAsyncReplPerVm = ReplManager.MAX_OUTGOING_REPLICATION_PER_VM;
        int maxCloudReplPerVm = ReplManager.MAX_OUTGOING_CLOUD_REPLICATION_PER_VM;

        // Counting is skipped when the list is no longer than either limit, because then neither
        // limit can be exceeded.
        if (CollectionUtils.isNotEmpty(newReplConfigs)
                && (newReplConfigs.size() > maxAsyncReplPerVm || newReplConfigs.size() > maxCloudReplPerVm)) {
            for (VirtualMachineReplicationConfig newConfig : newReplConfigs) {
                if ((newConfig != null) && (newConfig.getPath() != null) && (newConfig.getPath().getId() != null)) {
                    String replLinkId = newConfig.getPath().getId();
                    replType = com.pelvemex.repl.ReplManager.getInstance().getDestinationReplicationType(replLinkId);
                }
                // Only CLOUD and ASYNC destinations count toward a limit; links of any other type
                // are ignored.
                if (ReplicationType.CLOUD == replType) {
                    outgoingCloudReplPerVmCount++;
                } else if (ReplicationType.ASYNC == replType) {
                    outgoingReplPerVmCount++;
                }
            }
            if (outgoingReplPerVmCount > maxAsyncReplPerVm) {
                throw new ValidationException(ValidationException.ValidationExceptionType.LIMIT_REACHED,
                        "Invalid input. Maximum number of outgoing replications permitted per VM is " + maxAsyncReplPerVm + ".");
            }
            if (outgoingCloudReplPerVmCount > maxCloudReplPerVm) {
                throw new ValidationException(ValidationException.ValidationExceptionType.LIMIT_REACHED,
                        "Invalid input. Maximum number of outgoing cloud replications permitted per VM is " + maxCloudReplPerVm + ".");
            }
        }
    }

    /**
     * All configs must share the disabled flag of the first one. An empty or null list passes.
     */
    private void validateDisableSetting(List<VirtualMachineReplicationConfig> newReplConfigs)
            throws PelvemexException {
        if (CollectionUtils.isNotEmpty(newReplConfigs)) {
            boolean isDisabled = newReplConfigs.get(0).getIsDisabled();
            for (VirtualMachineReplicationConfig config : newReplConfigs) {
                if (isDisabled != config.getIsDisabled()) {
                    throw new IllegalArgumentException(
                            "Invalid input newReplConfigs.  Enabling/Disabling individual replication VM configurations is not permitted in this API");
                }
            }
        }
    }


    private boolean containBlankReplicationPath(List<VirtualMachineReplicationConfig> vmReplConfigs) {
        boolean containBlank = false;
        for (VirtualMachineReplicationConfig config : vmReplConfigs) {
            if (isBlankReplicationPath(config)) {
                containBlank = true;
                break;
            }
        }
        return containBlank;
    }

    /**
     * A null config, a null path or a blank path id all count as blank.
     */
    private boolean isBlankReplicationPath(VirtualMachineReplicationConfig vmReplConfig) {
        if (vmReplConfig == null || vmReplConfig.getPath() == null || StringUtils.isBlank(vmReplConfig.getPath().getId())) {
            return true;
        }
        return false;
    }

    @Override
    public void updateSnapshotScheduleToDefault(List<String> pelvemexUUIDs) throws PelvemexException, IOException {
        // The snapshot capability is checked for every VM before any schedule is changed.
        validateVmsAllowServiceGroupPolicyChange(pelvemexUUIDs,
                VirtualMachineCapability.VirtualMachineCapabilityType.SNAPSHOT, true);
        getSnapshotManager().updateSnapshotScheduleToDefault(pelvemexUUIDs, true);
    }

    private List<VirtualMachineStat> convertToVMPerfSlice(List<PerfStatsNormalizedVmDataPoint> vms, Util.Metric metric,
            boolean isTopContributorRequest, boolean isPinned, List<PerfStatsNormalizedReplDataPoint> replDps) {
        List<VirtualMachineStat> s = new ArrayList<VirtualMachineStat>();

        Iterator<PerfStatsNormalizedVmDataPoint> itr = vms.iterator();
        // Groups replication points by sample timestamp so each VM point gets the ones from the
        // same moment. A VM point with no matching timestamp is passed null, not an empty list.
        Map<Date, List<PerfStatsNormalizedReplDataPoint>> replDpsByTime = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(replDps)) {
            for (PerfStatsNormalizedReplDataPoint replDp : replDps) {
                if (!replDpsByTime.containsKey(replDp.sample_ts)) {
                    replDpsByTime.put(replDp.sample_ts, Lists.<PerfStatsNormalizedReplDataPoint> newArrayList());
                }
                replDpsByTime.get(replDp.sample_ts).add(replDp);
            }
        }
        while (itr.hasNext()) {
            PerfStatsNormalizedVmDataPoint dp = itr.next();
            // Output keeps the order of the VM data points.
            s.add(dp.createVMPerfSlice310(dp, metric, new Uuid(dp.vcenter_uuid, ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE), isTopContributorRequest,
                    isPinned, replDpsByTime.get(dp.sample_ts)));
        }
        return s;
    }

    @Override
    public void updateReplConfig(VirtualMachine vm, VirtualMachineReplicationConfig newReplConfig,
            Set<String> propertiesToBeUpdated) throws PelvemexException {
        // Null inputs or an empty property set make this a no-op, not an error.
        if ((vm == null) || (newReplConfig == null) || (propertiesToBeUpdated == null) || propertiesToBeUpdated.isEmpty()) {
            return;
        }
        logger.debug(newReplConfig);

        if ((vm.getUuid() == null) || StringUtils.isBlank(vm.getUuid().getUuid())) {
            throw new PelvemexException("Unable to update replication configuration for VM '" + vm.getVmware().getName()
                    + "'.  The VM is missing a Pelvemex Uuid.");
        }
        assertNotDeleted(vm);

        String pelvemexUuid = vm.getUuid().getUuid();
        // Checked before any lookup, so a VM whose replication is controlled by a service group
        // policy is refused up front.
        validateVmsAllowServiceGroupPolicyChange(Collections.singletonList(pelvemexUuid),
                VirtualMachineCapability.VirtualMachineCapabilityType.REPLICATION, false);

        ReplManager rm = getReplManager();

        String instanceUuid = getUuidAssociation().getInstanceUuid(pelvemexUuid);
        if (instanceUuid == null) {
            Log.log(com.pelvemex.util.Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, new Object[]{pelvemexUuid});
            throw new PelvemexException(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC.getFormattedMessage(pelvemexUuid));
        }
        Collection<ReplVmConfiguration> vmConfigs = rm.findAllOutgoingReplVmConfigurationsInDB(instanceUuid);
        // True when the collection is null or empty.
        if (!CollectionUtils.isNotEmpty(vmConfigs)) {
            throw new PelvemexException("Unable to update replication configuration for VM '" + vm.getVmware().getName()
                    + "'.  No existing outgoing replication configuration found.");
        }

        // This call edits a single config. With several outgoing configs the target would be
        // ambiguous, so replaceReplicationConfigs must be used instead.
        if (vmConfigs.size() != 1) {
            throw new IllegalArgumentException("There are more than one existing outgoing replication configurations for VM '"
                    + vm.getVmware().getName() + "'.  Please use replaceReplicationConfigs API to update existing configurations.");
        }
        updateReplConfigProperties(instanceUuid, newReplConfig, propertiesToBeUpdated);
        // The warehouse is refreshed only after every property was applied; any failure above
        // skips it.
        getWarehouseManagerService().refreshVm(Arrays.asList(instanceUuid));
    }

    private void updateReplConfigProperties(String instanceUuid, VirtualMachineReplicationConfig newReplConfig,
            Collection<String> propertiesToBeUpdated) throws PelvemexException {
        ReplConfigVmsImpl rcImpl = new ReplConfigVmsImpl(getReplManager(), instanceUuid, newReplConfig);
        ReflectUtils ru = ReflectUtils.getInstance();
        BrokerImplInfo replImplInfo = new BrokerImplInfo(rcImpl);
        // Path is moved to the front because every setter on the wrapper targets the link id taken
        // from the incoming config's path. Applying the path first puts the VM's config on that
        // link before the other properties are written to it.
        LinkedList<String> rearrangedProperties = new LinkedList<String>(propertiesToBeUpdated);
        if (propertiesToBeUpdated.contains("path")) {
            rearrangedProperties.remove("path");
            // Process path ahead of the other properties.
            rearrangedProperties.addFirst("path");
        }

        for (String aProperty : rearrangedProperties) {
            if (replImplInfo.isSetterImplemented(aProperty)) {
                Object fieldValue = ru.getFieldValue(newReplConfig, aProperty);
                ru.setFieldValue(rcImpl, aProperty, fieldValue);
                // The setters cannot throw checked exceptions, so a failure is parked on the
                // wrapper and read back here. Reading clears it, so each property is checked right
                // after its own setter. The first failure stops the loop, but properties already
                // applied stay applied.
                PelvemexException te = rcImpl.getLastOperationException();
                if (te != null) {
                    throw te;
                }
            } else {
                // Only properties the wrapper overrides a setter for can be updated. Any other
                // name aborts the remaining properties, and earlier ones are not rolled back.
                throw new PelvemexException("Update of property " + aProperty + " is not supported.");
            }
        }
    }

    /**
     * Bean that turns each supported setter into a ReplManager call for one VM and one link.
     * Failures are recorded for updateReplConfigProperties to pick up.
     */
    protected class ReplConfigVmsImpl extends VirtualMachineReplicationConfig {
        private ReplManager replMgr;
        private PelvemexException lastOperationException;
        private String vmId;
        private String replLinkId;

        protected ReplConfigVmsImpl(ReplManager rm, String instanceUuid,
                VirtualMachineReplicationConfig incomingReplConfig) throws PelvemexException {
            super();
            vmId = instanceUuid;
            DatastoreReplicationPath path = incomingReplConfig.getPath();
            replLinkId = (path != null) ? path.getId() : null;
            // The adapter fills this bean from the stored config while replMgr is still null. Any
            // overridden setter it invokes only sets the local field and does not write back to
            // ReplManager; replMgr must stay assigned after this call.
            VirtualMachineReplConfigAdapter
                    .adaptReplicationConfig(rm.findAllOutgoingReplVmConfigurationInDB(vmId, replLinkId), this);
            replMgr = rm;
        }

        @Override
        public void setIsSystemDefault(boolean isSystemDefault) {
            // replMgr is null only while the constructor is still filling the bean.
            if (replMgr != null) {
                try {
                    replMgr.setConfigSystemDefault(vmId, replLinkId, isSystemDefault, false);
                } catch (Exception te) {
                    lastOperationException = new PelvemexException(te.getMessage());
                }
            }
            // The local value is set even when the manager call failed; the failure is reported
            // through getLastOperationException.
            super.setIsSystemDefault(isSystemDefault);
        }

        @Override
        public void setIsDisabled(boolean isDisabled) {
            if (replMgr != null) {
                try {
                    replMgr.setVmCustomConfigDisabled(vmId, replLinkId, isDisabled, true, false);
                } catch (Exception te) {
                    lastOperationException = new PelvemexException(te.getMessage());
                }
            }
            super.setIsDisabled(isDisabled);
        }

        @Override
        public void setIsPaused(boolean enabled) {
            if (replMgr != null) {
                try {
                    replMgr.pauseVmReplication(Collections.singletonList(vmId), replLinkId, enabled, false);
                } catch (Exception te) {
                    lastOperationException = new PelvemexException(te.getMessage());
                }
            }
            super.setIsPaused(enabled);
        }

        @Override
        public void setAlertThresholdMinutes(int lagAlertThresholdInMin) {
            if (replMgr != null) {
                try {
                    replMgr.setLagThresholdInMinutes(vmId, replLinkId, lagAlertThresholdInMin, true,
                            false);
                } catch (Exception te) {
                    lastOperationException = new PelvemexException(te.getMessage());
                }
            }
            super.setAlertThresholdMinutes(lagAlertThresholdInMin);
        }

        @Override
        public void setPath(DatastoreReplicationPath apiReplLink) {
            // Unlike the other setters, the local path changes only after the lookup and update
            // succeed. On failure the previous path is kept.
            if (replMgr != null) {
                try {
                    ReplLink replLink = replMgr.findReplLink(apiReplLink.getId());
                    if (replLink == null) {
                        String link = apiReplLink.getDisplayName();
                        // The error names the display name when present, falling back to the id
                        // when it is null or empty.
                        if ((link == null) || link.isEmpty()) {
                            link = apiReplLink.getId();
                        }
                        throw new PelvemexException("Unable to look up replication destination '" + link + "'.");
                    }
                    replMgr.updatePathForVmReplConfig(Collections.singletonList(vmId), replLink.getId(), true,
                            false);
                    com.pelvemex.repl.v310.Adapter.adaptReplLink(replLink, apiReplLink);
                    super.setPath(apiReplLink);
                } catch (Exception te) {
                    lastOperationException = new PelvemexException(te.getMessage());
                }
            }
        }

        /**
         * Returns the pending failure and resets it, so a later property is not blamed for an
         * earlier error.
         */
        private PelvemexException getLastOperationException() {
            PelvemexException t = lastOperationException;
            lastOperationException = null;
            if (t != null) {
                logger.debug("Update replication configuration failed.  Last update operation:" + Log.backtrace(t));
            }
            return t;
        }
    }

    /**
     * Per-VM failures are returned as errors instead of thrown, so one bad VM does not stop the
     * rest. Each VM is replaced without a warehouse refresh, and the VMs that succeeded are
     * refreshed in one call at the end.
     */
    @Override
    public List<PelvemexError> bulkReplaceReplicationConfigs(List<String> vmPelvemexUuids,
            List<VirtualMachineReplicationConfig> newReplConfigs) {
        ArrayList<String> instanceUuidList = new ArrayList<String>();
        List<PelvemexError> errors = new ArrayList<PelvemexError>();
        int i = 0;
        for (String tUuid : vmPelvemexUuids) {
            try {
                // Incremented before the replace, so the count includes VMs that go on to fail. A
                // line is traced every 50 VMs: at 50, 100, and so on.
                i++;
                if (i % 50 == 0) {
                    logger.trace("bulkUpdateSnapshotSchedule finished preparation for " + i + " VM");
                }
                instanceUuidList.add(replaceReplicationConfigsImpl(tUuid, newReplConfigs, false));
            } catch (IllegalArgumentException ie) {
                errors.add(Resource.createv310ErrorBeanFromErrorMessage(ie.getMessage(), tUuid));
            } catch (ResourceNotFoundException e) {
                errors.add(PelvemexError.getError(ErrorCodes.RESOURCE_NOT_FOUND,
                        VirtualMachine.class.getSimpleName(), tUuid));
            } catch (PelvemexException te) {
                errors.add(Resource.createv310ErrorBeanFromPelvemexException(te, tUuid, te.getMessage()));
            }
        }
        if (instanceUuidList.size() > 0) {
            getWarehouseManagerService().refreshVm(instanceUuidList);
        }
        return errors;
    }

    @Override
    public String createVmListDownloadableUrl(VirtualMachineDownloadableReportFilter filter) throws PelvemexException {
        throw new PelvemexException("Currently, this API is not implemented for VMstore.");
    }

    @Override
    public String createStatsDownloadableUrl(String pelvemexUuid, VirtualMachineStatDownloadableReportFilter filter)
            throws PelvemexException {
        throw new PelvemexException("Currently, this API is not implemented for VMstore.");
    }

    @Override
    public Task createClone(VirtualMachineCloneSpec spec) throws PelvemexException {
        VirtualMachineCloneUtil.CLONE_TYPE type = new VirtualMachineCloneUtil().validateVirtualMachineCloneSpec(spec);

        // Clones from a VM and clones from a snapshot share one path.
        switch (type) {
            case REMOTE_COPY:
                return createRemoteCopy(spec);
            case RESTORE:
                return restore(spec);
            case CLONE_FROM_VM:
            case CLONE_FROM_SNAPSHOT:
                return createCloneInternal(spec);
        }

        // Reached only when validation returns a type not handled above.
        throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA, "Operation not supported");
    }
}
