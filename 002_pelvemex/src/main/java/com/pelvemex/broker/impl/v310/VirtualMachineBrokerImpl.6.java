package com.pelvemex.broker.impl.v310;

import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.broker.VirtualMachineBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.EntityTargetType;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.PageFilterSpec;
import com.pelvemex.api.rest.v310.dto.Task;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.domain.Snapshot;
import com.pelvemex.api.rest.v310.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v310.dto.domain.beans.HighFrequencySnapshotConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.histogram.VirtualMachineHistogram;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineCloneSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineQoSConfig;
import com.pelvemex.api.rest.v310.resource.VirtualMachineCloneUtil;
import com.pelvemex.broker.impl.v310.adapter.VirtualMachineApiAdapter;
import com.pelvemex.collector.SnapshotInventoryNotReadyException;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.histogram.HistogramManagerImpl;
import com.pelvemex.histogram.model.Histogram;
import com.pelvemex.histogram.model.HistogramManager;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotFormat;
import com.pelvemex.ipc.generated.SnapshotKind;
import com.pelvemex.job.JobService;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.qos.model.QoSConfigException;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.rposnapshot.model.RPOSnapshot;
import com.pelvemex.rposnapshot.model.RPOSnapshotException;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.util.Log;
import com.pelvemex.vm.VirtualMachineCapability;
import com.pelvemex.vm.VirtualMachineType;
import com.pelvemex.vm.vcenter.SnapshotPelvemexUuid;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.warehouse.OffsetBy;
import com.pelvemex.warehouse.OffsetByPosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Serves the v310 REST calls for VM histograms, clone snapshot checks, high frequency snapshot
 * settings and QoS settings by delegating to singleton managers.
 */
public class VirtualMachineBrokerImpl implements VirtualMachineBroker {
    /**
     * Logs to the shared "api" logger rather than a per-class logger.
     */
    protected static Logger logger = Logger.getLogger("api");

    @Override
    public Page getHistograms(PageFilterSpec params) throws PelvemexException {
        Page page = new Page(params);
        long startAt = System.currentTimeMillis();

        OffsetBy<?> offsetBy = null;
        switch (params.getOffsetType()) {
        case POSITION:
            // The offset value is parsed from its string form, so a non-numeric value raises
            // NumberFormatException before any histogram is read.
            offsetBy = new OffsetByPosition(Integer.valueOf(params.getOffsetValue().toString()));
            break;
        default:
            break;
        }
        int offset = (Integer) offsetBy.getOffset();
        int limit = params.getLimit();
        HistogramManager histogramManager = HistogramManagerImpl.getInstance();

        List<Histogram> histograms = histogramManager.getVmHistograms();
        // The full VM histogram list is fetched and then sliced here; paging happens in memory.
        List<VirtualMachineHistogram> histogramDtos = adaptHistograms(histograms, offset, limit);

        page.setItems(histogramDtos);
        // Total and filtered total both count only the items in this page, not every VM histogram.
        page.setTotal(page.getItems() != null ? Long.valueOf((long) page.getItems().size()) : null);
        page.setFilteredTotal(page.getTotal());
        page.calculateNextUrl(params);
        page.calculatePrevUrl(params);

        long timeSpan = (System.currentTimeMillis() - startAt);
        // The items list is never null here, because adaptHistograms always returns a new list.
        logger.debug("getHistograms() completed in " + timeSpan + " ms and got " + page.getItems().size() + " histograms");
        page.setCompletedIn(timeSpan);

        return page;
    }

    @Override
    public VirtualMachineHistogram getHistogram(String uuid) throws ResourceNotFoundException {
        HistogramManager histogramManager = HistogramManagerImpl.getInstance();

        /*
         * Resolve the given uuid to a pelvemex uuid.
         */
        String vmPelvemexUuid = UuidAssociation.getInstance().getPelvemexUuid(uuid);

        // The lookup uses the resolved pelvemex uuid, so the not-found error below names that uuid
        // rather than the one the caller passed.
        Histogram histogram = histogramManager.getVmHistogram(vmPelvemexUuid);
        if (histogram == null) {
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), vmPelvemexUuid);
        }

        VirtualMachineHistogram histogramDto = adaptHistogram(histogram);

        return histogramDto;
    }

    /**
     * Returns the HistogramManager instance
     *
     * @return HistogramManager
     */
    public HistogramManager getHistogramManager() {
        return HistogramManagerImpl.getInstance();
    }

    /**
     * Returns the slice [offset, offset + limit) clipped to the list size.
     */
    private List<VirtualMachineHistogram> adaptHistograms(List<Histogram> histograms, int offset, int limit) {
        // Compute "fromIndex" & "toIndex"
        int from = offset;

        // For example, offset 20, limit 10 and 25 histograms give indexes 20 to 24, so five items;
        // an offset at or past the end gives an empty list.
        int to = Math.min((from + limit), histograms.size());

        List<VirtualMachineHistogram> vmHistogramDtos = new ArrayList<>();
        for (int i = from; i < to; i++) {
            VirtualMachineHistogram vmHistogramDto = adaptHistogram(histograms.get(i));
            vmHistogramDtos.add(vmHistogramDto);
        }
        return vmHistogramDtos;
    }

    private VirtualMachineHistogram adaptHistogram(Histogram histogram) {
        VirtualMachineHistogram vmHistogramDto = new VirtualMachineHistogram();
        // Sample time is carried across as epoch millis into a Joda DateTime in the default time
        // zone.
        vmHistogramDto.setSampleTime(new DateTime(histogram.getSampleTime().getTime()));
        vmHistogramDto.setPelvemexId(histogram.getPelvemexId());
        vmHistogramDto.setBlockHistogram(histogram.getBlockHistogram());
        vmHistogramDto.setLiveLogicalBlocksInFlash(histogram.getLiveLogicalBlocksInFlash());
        vmHistogramDto.setLiveLogicalBlocksTotal(histogram.getLiveLogicalBlocksTotal());
        vmHistogramDto.setBytesCountedAgainstGroup(histogram.getBytesCountedAgainstGroup());
        return vmHistogramDto;
    }

    /**
     * Returns the JobService instance
     *
     * @return JobService
     */
    public JobService getJobService() {
        return JobService.getInstance();
    }

    /**
     * With no job type given, the progress is reported as a clone job.
     */
    private void getJobProgress(String workflowId, Task task, EntityTargetType type, List<String> ids) {
        getJobProgress(workflowId, task, type, ids, JobType.CLONE);
    }

    private void getJobProgress(String workflowId, Task task, EntityTargetType type, List<String> ids, JobType jobType) {
        JobProgress progress = getJobService().getJobProgress(workflowId);
        // When the job service has no record of the workflow, a QUEUED placeholder is built so the
        // task is still filled in; target ids are set only for VM targets.
        if (progress == null) {
            logger.debug("Clone create complete but was unable to return the clone progress for " + ids + ".");
            progress = new JobProgress(workflowId);
            progress.setJobState(JobState.QUEUED);
            progress.setJobType(jobType);
            if (type == EntityTargetType.VM) {
                progress.setTargetVmIds(ids);
            }
            progress.setStatus("completed clone from vm");
        }
        // The reported progress must carry the workflow id the caller asked about.
        if (progress.getWorkflowId() == null) {
            progress.setWorkflowId(workflowId);
        }
        Task.TaskType taskType = com.pelvemex.job.v310.Adapter.getTaskType(jobType);
        com.pelvemex.job.v310.Adapter.adaptJobProgressToTask(task, progress, getSnapshotManager().getJobService(), type, taskType);
    }

    /**
     * @param snapshotId  snapshot global id
     * @return the snapshot format if the snapshot is found and validates, else null
     * @throws PersistenceException
     * @throws SnapshotInventoryNotReadyException
     * @throws com.pelvemex.api.rest.v310.dto.UnsupportedOperationException
     */
    protected SnapshotFormat validateAndGetSnapshotFormat (SnapshotGlobalIdWrapper snapshotId)
            throws PersistenceException, SnapshotInventoryNotReadyException,
            com.pelvemex.api.rest.v310.dto.UnsupportedOperationException {
        // Null means the snapshot attributes were not found; synchronous replication snapshots are
        // rejected before their format is read.
        SnapshotFormat ret = null;
        SnapshotAttributes snapshotAttributes =  getSnapshotInventory().getSnapshotAttributes(snapshotId);
        if (snapshotAttributes != null) {
            if (ServiceGroupManagerImpl.getInstance().isSyncReplIdValid(snapshotAttributes.getSyncReplId())) {
                throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException("SyncVm is unsupported on Synchrounous Replication snapshot, in this release.");
            }
            ret = snapshotAttributes.getSnapshotFormatInfo().snapshotFormat;
        }
        return ret;
    }

    /**
     * Maps a snapshot id from a clone or restore request to its global id, rejecting snapshot
     * kinds that cannot be cloned. A blank id and an unknown snapshot both return a placeholder
     * built from an empty id and -1 instead of throwing.
     */
    protected SnapshotGlobalIdWrapper validateSnapshotIdForClone (String snapId, boolean  preservePelvemexUuid, boolean isRestore) throws PelvemexException {
        SnapshotGlobalIdWrapper snapshotId;
        SnapshotGlobalIdWrapper id = new SnapshotGlobalIdWrapper("", -1L);
        if (StringUtils.isNotBlank(snapId)) {
            String specSnapshotId = snapId;
            snapshotId = id;
            String snapshotError = null;
            try {
                // A malformed id raises IllegalArgumentException here, which the first catch turns
                // into ResourceNotFoundException; that catch must stay ahead of the general one.
                SnapshotPelvemexUuid snapPelvemexUuid = new SnapshotPelvemexUuid(specSnapshotId);
                snapshotId = getSnapshotInventory().getSnapshotGlobalIdToSnapshotId(snapPelvemexUuid);
                SnapshotAttributes snapshotAttributes = getSnapshotInventory().getSnapshotAttributes(snapshotId);
                if (snapshotAttributes != null) {
                    // Anything thrown in this block other than IllegalArgumentException is caught
                    // below and rewrapped as a clone-create failure, so only its message text
                    // reaches the caller.
                    if (snapshotAttributes.getSnapshotKind() == SnapshotKind.VAAI_GENERATED_SNAPSHOT) {
                        throw new Exception("Clone from a VAAI snapshot is not supported.");
                    }

                    if (snapshotAttributes.getSnapshotKind() == SnapshotKind.HYPERV_SHARE_SNAPSHOT) {
                        throw new PelvemexException("Clone from a Hyper-V share snapshot is not supported.");
                    }

                    if (snapshotAttributes.getSnapshotKind() == SnapshotKind.ODX_GENERATED_SNAPSHOT) {
                        throw new PelvemexException("Clone from a ODX share snapshot is not supported.");
                    }

                    if (snapshotAttributes.getSnapshotKind() == SnapshotKind.SYNCREPL_RESYNC_SNAPSHOT) {
                        throw new PelvemexException("Clone from a Synchronous Replication Resync snapshot is not supported.");
                    }

                    // Keeping the source pelvemex uuid is allowed only when cloning from a replica
                    // snapshot.
                    if (preservePelvemexUuid && !snapshotAttributes.isReplica) {
                        throw new Exception("Clone from a non-replicated snapshot to preserve a Pelvemex Uuid is not supported.");
                    }

                    /*
                    * Restore allows partial snapshots; clone does not.
                    */
                    if (!isRestore) {
                        boolean isPartial = false;
                        // Partial snapshot is not supported for remote copy.
                        try {
                            // The partial check takes the caller's string id, not the resolved
                            // global id; its failures are reduced to their message.
                            isPartial = getSnapshotInventory().isPartialSnapshot(specSnapshotId);
                        } catch (Exception ex) {
                            throw new PelvemexException(ex.getMessage());
                        }
                        if(!VirtualMachineCloneUtil.checkAllowSnapshotIncompleteVm(VirtualMachineCloneUtil.CLONE_TYPE.REMOTE_COPY, isPartial)) {
                            throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException("Partial snapshot is not supported by this API. Please use \"restore\" API.");
                        }
                    }
                    else {
                        // To prevent any kind of restore on syncRepl snapshots in this release.
                        if (ServiceGroupManagerImpl.getInstance().isSyncReplIdValid(snapshotAttributes.getSyncReplId())){
                            throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException("Restore is not permitted on Sync Repl snapshot in this release");
                        }
                    }
                    // Verify for restore/clone, is this supported or not.
                    com.pelvemex.util.Util.syncReplSnapshotOpValidity(snapshotAttributes.getSyncReplId());
                }
                else {
                    // A snapshot with no attributes yields the placeholder rather than an error.
                    snapshotId = new SnapshotGlobalIdWrapper("", -1L);
                }
            } catch (IllegalArgumentException ex) {
                logger.debug("Clone from snapshot operation received an invalid snapshotId: " + specSnapshotId + ", " + Log.backtrace(ex));
                Log.log(Log.Message.RESOURCE_NOT_FOUND, new Object[]{Snapshot.class.getSimpleName(), specSnapshotId});
                throw new ResourceNotFoundException(Snapshot.class.getSimpleName(), specSnapshotId);
            } catch (Exception e) {
                logger.debug("Clone from snapshot failed: " + Log.backtrace(e));
                snapshotError = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
                throw new PelvemexException(Log.log(Log.Message.UI_CLONE_CREATE_FAILED, new Object[]{snapshotError}));
            }
        }
        else {
            snapshotId = id;
        }
        return snapshotId;
    }

    /**
     * The first non-null hypervisor section wins, in the order VMware, RHEV, Hyper-V, generic;
     * null if none is set.
     */
    private String getTargetVmName(VirtualMachineCloneSpec spec) {
        String targetVmName = null;
        if (spec.getVmware() != null) {
            targetVmName = spec.getVmware().getCloneVmName();
        } else if (spec.getRhev() != null) {
            targetVmName = spec.getRhev().getCloneVmName();
        } else if (spec.getHyperv() != null) {
            targetVmName = spec.getHyperv().getCloneVmName();
        } else if (spec.getGeneric() != null) {
          targetVmName = spec.getGeneric().getCloneVmName();
        }
        return targetVmName;
    }

    /**
     * Same precedence as getTargetVmName. Hyper-V and generic targets carry only a file share, and
     * generic sets no host name. Returns null if no section is set.
     */
    private CloneDestParam adaptToCloneDestParam(VirtualMachineCloneSpec spec) {
        CloneDestParam destParam = null;
        if (spec.getVmware() != null) {
            destParam = new CloneDestParam(spec.getVmware().getDatastoreName(), spec.getVmware().getFolderMoref(),
                    spec.getVmware().getHostClusterMoref());
            destParam.setvCenterHostName(spec.getVmware().getvCenterName());
        } else if (spec.getRhev() != null) {
            destParam = new CloneDestParam(spec.getRhev().getStorageDomainName(), null, spec.getRhev().getClusterId());
            destParam.setvCenterHostName(spec.getRhev().getRhevmName());
        } else if (spec.getHyperv() != null) {
            destParam = new CloneDestParam(spec.getHyperv().getFileShare(), null, null);
            destParam.setvCenterHostName(spec.getHyperv().getHyperVName());
        } else if (spec.getGeneric() != null) {
          destParam = new CloneDestParam(spec.getGeneric().getFileShare(), null, null);
        }
        return destParam;
    }

    @Override
    public void updateHighFrequencySnapshotConfig(String pelvemexUuid, HighFrequencySnapshotConfig highFreqSnapConfigUpdates, Set<String> propertiesUpdateList)
            throws PelvemexException {
        // Validate service group policy
        boolean doCapabilityCheck = false;
        // Capability checks run only when the update enables high frequency snapshots; disabling
        // skips them.
        if ((highFreqSnapConfigUpdates != null) && highFreqSnapConfigUpdates.getIsEnabled()) {
            doCapabilityCheck = true;
        }
        validateVmsAllowServiceGroupPolicyChange(
                Collections.singletonList(pelvemexUuid),
                VirtualMachineCapability.VirtualMachineCapabilityType.SNAPSHOT,
                doCapabilityCheck);

        // Validate that the VM exists
        com.pelvemex.util.Util.validateHasVmByPelvemexUuid(pelvemexUuid, true, doCapabilityCheck); /* doLinkedCloneCheck, doCapabilityCheck */
        assertNotDeleted(pelvemexUuid);
        com.pelvemex.vm.VirtualMachine sourceVM = getHypervisorMultiplexor()
                .virtualMachineByUuid(getUuidAssociation().getInstanceUuid(pelvemexUuid));
        // Java assertions run only when enabled in the JVM, so this is not a runtime guard in
        // normal use.
        assert(sourceVM != null) : "Should have a non-null VM by pelvemex Uuid '" + pelvemexUuid + "' after passing non-null vm validations.";
        validateUpdateHighFrequencySnapshotConfigUpdates(highFreqSnapConfigUpdates, propertiesUpdateList, sourceVM);

        // Verify all validations passed, update the snapshot config
        String instanceUuid = sourceVM.uuid();

        RPOSnapshot rpoSnapshot = getRPOSnapshotManager().getRPOSnapshot(pelvemexUuid);

        // Enabling acts only when there is no config or the existing one is pending delete; an
        // already enabled VM falls through to the refresh unchanged.
        if (highFreqSnapConfigUpdates.getIsEnabled() &&
                ((rpoSnapshot == null) || (rpoSnapshot.isPendingDelete()))) {
            /*
             * Enable high frequency snapshots if there is no rpo snapshot
             * or it has a pending delete.
             */
            try {
                // The manager is enabled before the config is persisted, so a save failure below
                // is reported after enabling has already happened.
                getRPOSnapshotManager().enableHighFrequencySnapshots(pelvemexUuid, true);
            } catch (RPOSnapshotException e) {
                throw new PelvemexException(Log.log(Log.Message.UI_ENABLE_HIGH_FREQUENCY_STATE_FAILED, new Object[]{e.getMessage()}));
            }

            // Persist high frequency snapshot config details for the VM being updated
            rpoSnapshot = new RPOSnapshot(pelvemexUuid, instanceUuid, sourceVM.getHypervisorType());

            try {
                getRPOSnapshotManager().saveRPOSnapshot(rpoSnapshot);
            } catch (RPOSnapshotException e) {
                logger.error("Enable high frequency snapshot persistence for VM " + pelvemexUuid
                        + " failed, reason: " + e.toString());
                String errMsg = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage()
                        : "Error saving high frequency snapshot info for VM " + pelvemexUuid;
                throw new PelvemexException(errMsg);
            }
        }
        else if (!highFreqSnapConfigUpdates.getIsEnabled()) {
            if (rpoSnapshot != null) {
                /*
                 * Disable high frequency snapshots if there is a rpo snapshot.
                 */
                try {
                    getRPOSnapshotManager().deleteHighFrequencySnapshots(pelvemexUuid);
                } catch (RPOSnapshotException e) {
                    throw new PelvemexException(Log.log(Log.Message.UI_DISABLE_HIGH_FREQUENCY_STATE_FAILED, new Object[]{e.getMessage()}));
                }
            } else {
                /*
                 * Nothing to disable, there is no rpo snapshot.
                 * Log a message and complete normally.
                 */
                Log.log(Log.Message.UI_DISABLE_HIGH_FREQUENCY_NO_CONFIGS_FOUND, new Object[]{sourceVM.name(), pelvemexUuid});
            }
        }

        // The warehouse refresh runs on every path that reaches here, keyed by the instance uuid,
        // not the pelvemex uuid.
        List<String> idsToBeRefreshed = Arrays.asList(instanceUuid);
        // Tell the WarehouseManager to refresh this VM
        getWarehouseManagerService().refreshVm(idsToBeRefreshed);
    }

    @Override
    public void updateQoSConfig(String pelvemexUuid, VirtualMachineQoSConfig qosConfig, Set<String> updateList) throws PelvemexException, ValidationException {
        // Resolution is two-step, pelvemex uuid to instance uuid to VM; each failure names the uuid
        // that failed to resolve.
        String vmInstanceUUID = getUuidAssociation().getInstanceUuid(pelvemexUuid);
        if (StringUtils.isBlank(vmInstanceUUID)) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, new Object[]{pelvemexUuid});
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }
        com.pelvemex.vm.VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(vmInstanceUUID);
        if (vm == null) {
            Log.log(Log.Message.RESOURCE_NOT_FOUND, new Object[]{VirtualMachine.class.getSimpleName(), vmInstanceUUID});
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), vmInstanceUUID);
        }
        // QoS settings can be changed only on live VMs.
        if (!vm.syntheticType().isLiveVM()) {
            throw new ValidationException(ValidationException.ValidationExceptionType.NON_LIVE_VM_UPDATE,
                    Log.log(Log.Message.USER_ACTION_UPDATE_NON_LIVE_VM_QOS_SETTINGS_NOT_SUPPORTED, new Object[]{vm.name()}));
        }
        com.pelvemex.qos.model.VirtualMachineQoSConfig qosConfigModel = VirtualMachineApiAdapter.adaptQoSApiToModel(pelvemexUuid,
                vm.uuid(), qosConfig);
        try {
            getQoSManager().updateQoSForConfigs(qosConfigModel, updateList);
        } catch (QoSConfigException e) {
            // Falls back to toString when the exception has no message, so the error text is never
            // blank.
            String exceptionMsg = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
            String pelvemexError = "Update QoS config for VM '" + pelvemexUuid + "' failed, reason: " + exceptionMsg;
            logger.error(pelvemexError);
            throw new PelvemexException(pelvemexError);
        }
    }

    /**
     * Perform all validations required to check, if the high frequency snapshot config can be updated for this vm.
     *
     * @param highFreqSnapshotConfig
     * @param propertiesToBeUpdated
     * @param sourceVM
     */
    protected void validateUpdateHighFrequencySnapshotConfigUpdates(
            HighFrequencySnapshotConfig highFreqSnapshotConfig,
            Set<String> propertiesToBeUpdated,
            com.pelvemex.vm.VirtualMachine sourceVM)
            throws PelvemexException {
        // Validate virtual machine type
        com.pelvemex.util.Util.validateOperationPermittedOnVm(sourceVM, VirtualMachineCapability.VirtualMachineCapabilityType.HIGH_FREQUENCY_SNAPSHOT);
        /*
         * Validate each of the field in the update list against the value in the user action object.
         */
        for (String prop: propertiesToBeUpdated) {
            if (prop.equalsIgnoreCase("isEnabled")) {
                if (highFreqSnapshotConfig.getIsEnabled()) {
                    String err = null;
                    // Validations for asking to enable
                    if(!getRPOSnapshotManager().allowRPOSnapshots()) {
                        err = Log.log(Log.Message.USER_ACTION_UPDATE_SNAPSHOT_INFO_RPO_VM_MAX_VALIDATION_ERROR,
                                new Object[]{Integer.valueOf(getRPOSnapshotManager().getRPOSnapshotVmMax())});
                        logger.debug(err);
                        throw new ValidationException(ValidationException.ValidationExceptionType.LIMIT_REACHED, err);
                    }

                    // High frequency snapshots need an outgoing async replication config for the
                    // VM that is present and not disabled.
                    ReplVmConfiguration replVmConfig = getReplManager().findFirstAsyncOutgoingReplVmConfigurationInDB(sourceVM.uuid());
                    if ((replVmConfig == null)|| replVmConfig.isDisabled()) {
                        err = Log.log(Log.Message.USER_ACTION_UPDATE_HIGH_FREQ_SNAP_REPL_CONFIG_REQUIRED_ERROR, new Object[]{sourceVM.getPelvemexUuid()});
                        logger.debug(err);
                        throw new ValidationException(ValidationException.ValidationExceptionType.DEPENDENCY_CONFIG_REQUIRED, err);
                    }

                    // These checks require a live VM that is not a template.
                    if (sourceVM.syntheticType() != VirtualMachineType.LIVE) {
                        err = Log.log(Log.Message.USER_ACTION_UPDATE_SNAPSHOT_INFO_RPO_LIVE_VM_REQUIRED_ERROR, new Object[]{sourceVM.name(), sourceVM.getPelvemexUuid()});
                        logger.debug(err);
                        throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA,
                                ErrorCodes.INVALID_UPDATE_HIGH_FREQ_SNAP_NON_LIVE_VM_NOT_SUPPORTED,
                                err);
                    }

                    if (sourceVM.template()) {
                        err = Log.log(Log.Message.USER_ACTION_UPDATE_VM_TEMPLATE_FOR_HFS_ERROR, new Object[]{sourceVM.name(), sourceVM.getPelvemexUuid()});
                        logger.debug(err);
                        throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA,
                                ErrorCodes.INVALID_UPDATE_HIGH_FREQ_SNAP_ON_VM_TEMLATE_NOT_SUPPORTED,
                                err);
                    }
                }
            }
        }
    }
}
