package com.pelvemex.broker.impl.v310;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v310.ApiSessionContext;
import com.pelvemex.api.rest.v310.broker.VirtualMachineBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.ValidationException.ValidationExceptionType;
import com.pelvemex.api.rest.v310.dto.VirtualMachineFilterSpec;
import com.pelvemex.api.rest.v310.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.Stats;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.VirtualMachineStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType;
import com.pelvemex.broker.impl.v310.adapter.VirtualMachineReplConfigAdapter;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PerfStatsNormalizedReplDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetPerfStatsRepl;
import com.pelvemex.db.transactions.GetPerfStatsVm;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.qos.QoSManagerImpl;
import com.pelvemex.qos.model.QoSManager;
import com.pelvemex.recovery.RecoveryManager;
import com.pelvemex.recovery.RecoveryManagerImpl;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.rposnapshot.RPOSnapshotManagerImpl;
import com.pelvemex.rposnapshot.model.RPOSnapshotManager;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachineCapability;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.v310.Adapter;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.warehouse.Warehouse;
import com.pelvemex.warehouse.vm.VmWarehouseImpl;
import com.pelvemex.warehouse.vm.adapter.VmWarehouseAdapter310Impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class VirtualMachineBrokerImpl implements VirtualMachineBroker {

    // Logging
    protected static Logger logger = Logger.getLogger("api");

    private static Warehouse<VirtualMachine> warehouse = new VmWarehouseImpl();

    private static SnapshotManager snapshotManager = null;

    @Override
    public VirtualMachineReplicationConfig createReplConfig(VirtualMachineReplicationConfig newCfg, String pelvemexUuid) throws PelvemexException {
        logger.debug(newCfg);
        validateVmsAllowServiceGroupPolicyChange(Collections.singletonList(pelvemexUuid),
            VirtualMachineCapability.VirtualMachineCapabilityType.REPLICATION, true);
        ReplManager rm = getReplManager();

        String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
        if (vmId == null) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, new Object[]{pelvemexUuid});
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }

        VirtualMachine vm = getVm(pelvemexUuid);
        if (vm == null) {
            // Reject a new configuration while any oneshot incoming replication configuration
            // exists for this VM.
            throw new PelvemexException("Unable to create the replication configuration for VM with id '" + vmId
                + "'.  The VM id does not match any of the VMs in inventory.");
        }
        String vmName = vm.getVmware().getName();

        if (rm.getOneshotIncomingReplVmConfigurations(vmId).size() > 0) {
            throw new PelvemexException("Unable to create the replication configuration for VM '" + vmName
                + "'.  The VM id has an existing oneshot replication configuration.");
        }
        // A path may be left out only when the configuration is created disabled.
        if (!newCfg.getIsDisabled() && newCfg.getPath() == null) {
            throw new PelvemexException("Replication path is missing. Unable to configure replication for VM '" + vmName + "'.");
        }

        // a default outgoing configuration is replaced by the new one
        ReplVmConfiguration vmDefaultConfig = rm.findDefaultOutgoingReplVmConfiguration(vmId);
        // A default outgoing configuration is removed before the lookup below, so that lookup sees
        // only what is left.
        if (vmDefaultConfig != null) {
            List<String> vmIds = new ArrayList<>();
            vmIds.add(vmDefaultConfig.getVcenterInstanceUuid());
            try {
                rm.removeVmReplConfig(vmIds, false);
            } catch (Exception e) {
                throw new PelvemexException(e.getMessage());
            }
        }

        // When an outgoing configuration remains, nothing is created and the existing one is
        // returned.
        ReplVmConfiguration createdRc = rm.findAllOutgoingReplVmConfigurationInDB(vmId);
        VirtualMachineReplicationConfig result = null;
        if (createdRc == null) {
            // Stays empty only when no path was given, which the check above allows only for a
            // disabled configuration.
            String replLinkId = "";
            if (newCfg.getPath() != null) {
                replLinkId = newCfg.getPath().getId();
            }
            try {
                rm.createVmReplConfig(vmId, newCfg.isTgcServiceGroupDefault(), replLinkId,
                    newCfg.getAlertThresholdMinutes(), newCfg.isReplicateParentsRequested(),
                    newCfg.getIsSystemDefault(), newCfg.getIsDisabled(), false, false, Collections.emptyList());
                // Pausing is a separate step and needs the configuration created just above.
                if (newCfg.getIsPaused()) {
                    rm.pauseVmReplication(Collections.singletonList(vmId), replLinkId, true, false);
                }
            } catch (Exception e) {
                // Only the message of the failure is kept.
                throw new PelvemexException(e.getMessage());
            }
        } else if (createdRc.getReplId() == 0L && !createdRc.isDisabled()) {
            throw new PelvemexException("Unable to create the replication configuration for VM '" + vmName
                + "'.  It has already been configured and has an invalid configuration Id.");
        }

        // Read the configuration back so the result reflects what the manager stored.
        if (createdRc == null) {
            createdRc = rm.findCustomOutgoingReplVmConfiguration(vmId);
        }
        result = new VirtualMachineReplicationConfig();
        VirtualMachineReplConfigAdapter.adaptReplicationConfig(createdRc, result);
        result.setVmUuidReference(pelvemexUuid);
        // Refresh the cached VM so later reads include the new configuration.
        getWarehouseManagerService().refreshVm(Arrays.asList(vmId));
        return result;
    }

    @Override
    public Page getTrendData(String pelvemexUuid, VirtualMachineFilterSpec params) throws ResourceNotFoundException, Page.PaginationException {
        validateParamsFields(params);
        Page page = new Page(params);
        List<VirtualMachineStat> dataPoints = new ArrayList<>();
        Stats<VirtualMachineStat> slicePack = new Stats<>();

        String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
        if (vmId == null) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, new Object[]{pelvemexUuid});
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }

        // The reported time covers only the queries and the conversion, not the validation above.
        long startFindTime = System.currentTimeMillis();
        if (vmId != null) {
            String metricName = params.getMetric();
            Util.Metric metric = Util.toMetric(metricName);
            boolean isPinned = isVmPinned(pelvemexUuid);
            try {
                List<PerfStatsNormalizedVmDataPoint> tmpVm = new GetPerfStatsVm().vmPerfStats(params.getSince(), params.getUntil(),
                    DatabaseOperation.Ordering.ASCENDING, page.getOffset(), page.getLimit(), vmId);
                // Stays null for metrics that do not use replication data.
                List<PerfStatsNormalizedReplDataPoint> replDps = null;
                // replication data points are only needed for replication metrics
                if (metric == Util.Metric.ALL || metric == Util.Metric.BYTES_REMAINING
                    || metric == Util.Metric.REPLICATION_RATE) {
                    replDps = getHistoricReplDataPoints(page, metric, vmId, params);
                }
                dataPoints = convertToVMPerfSlice(tmpVm, metric, false, isPinned, replDps);
            } catch (PersistenceException e) {
                Log.log(Log.Message.UI_GET_TREND_DATA_FAILED_PERSISTENCE_EXCEPTION, new Object[]{e.toString(), vmId});
                // A database failure gives a page with no items instead of an exception.
                return page;
            }
            if (metric.equals(Util.Metric.LATENCY)) {
                dataPoints = (List<VirtualMachineStat>) AbnormalLatencyFilter.filterOutAbnormalLatencies(dataPoints);
            }
            // Logged only when the VM still exists, and at most once a day per VM.
            if (CollectionUtils.isEmpty(dataPoints) && VirtualMachineUtil.hasVirtualMachineByUuid(vmId)) {
                LogThrottler.logMessage(Log.Message.UI_GET_TREND_DATA_FAILED_NULL_DATA_POINTS, LogInterval.DAY, vmId);
            }
            slicePack.setSortedStats(dataPoints);
            // The page always holds a single stats pack with every data point.
            page.setItems(Collections.singletonList(slicePack));
        }
        page.setCompletedIn(System.currentTimeMillis() - startFindTime);
        return page;
    }

    /**
     * A single replication destination wins over the list of link ids. If neither is set, the list
     * is empty.
     */
    public List<String> getReplDestinationsFromFilterSpec(VirtualMachineFilterSpec params) {
        List<String> filteredReplLinkIds = Lists.newArrayList();
        if (StringUtils.isNotBlank(params.getReplDestination())) {
            filteredReplLinkIds.add(params.getReplDestination());
        } else if (CollectionUtils.isNotEmpty(params.getReplLinkIds())) {
            filteredReplLinkIds.addAll(params.getReplLinkIds());
        }
        return filteredReplLinkIds;
    }

    protected List<PerfStatsNormalizedReplDataPoint> getHistoricReplDataPoints(Page page, Util.Metric metric, String vmId,
            VirtualMachineFilterSpec params) throws PersistenceException {
        // map repl link ids to their destination ids
        List<Long> filteredReplDestinationIds = Lists.transform(getReplDestinationsFromFilterSpec(params),
            new Function<String, Long>() {
                @Override
                public Long apply(String input) {
                    if (StringUtils.isNotBlank(input)) {
                        ReplLink link = getReplManager().findReplLink(input);
                        if (link != null) {
                            return link.getReplDestId();
                        }
                    }
                    return null;
                }
            });
        return new GetPerfStatsRepl().replPerfStatsByDestinationIds(params.getSince(), params.getUntil(),
            DatabaseOperation.Ordering.ASCENDING, page.getOffset(), page.getLimit(), vmId, filteredReplDestinationIds);
    }

    private boolean isVmPinned(String pelvemexUuid) {
        boolean isPinned = false;
        VirtualMachine vm = (VirtualMachine) warehouse.fetchItemWithLatestStat(pelvemexUuid, new VmWarehouseAdapter310Impl());
        if (vm != null) {
            isPinned = vm.getPinnedType() != null && vm.getPinnedType() == VirtualMachine.PinnedType.PINNED;
        }
        return isPinned;
    }

    public ReplManager getReplManager() {
        return ReplManager.getInstance();
    }

    public HypervisorMultiplexor getHypervisorMultiplexor() {
        return HypervisorMultiplexor.getInstance();
    }

    /**
     * Cached after first use. setSnapshotManager can replace the cached value. The schedule
     * methods below call SnapshotManager.getInstance() directly and do not read it.
     */
    public SnapshotManager getSnapshotManager() {
        if (snapshotManager == null) {
            snapshotManager = SnapshotManager.getInstance();
        }
        return snapshotManager;
    }

    protected static void setSnapshotManager(SnapshotManager mgr) {
        snapshotManager = mgr;
    }

    public SnapshotInventory getSnapshotInventory() {
        return SnapshotInventoryImpl.getInstance();
    }

    public UuidAssociation getUuidAssociation() {
        return UuidAssociation.getInstance();
    }

    public RecoveryManager getRecoveryManager() {
        return RecoveryManagerImpl.getInstance();
    }

    public RPOSnapshotManager getRPOSnapshotManager() {
        return RPOSnapshotManagerImpl.getInstance();
    }

    public QoSManager getQoSManager() {
        return QoSManagerImpl.getInstance();
    }


    @Override
    public void updateVm(VirtualMachine incomingVmWithNewValues, Set<String> propertiesToBeUpdated) throws PelvemexException {
        throw new PelvemexException("Sorry, implementation missing.");
    }


    @Override
    public VirtualMachineSnapshotSchedule createSnapshotSchedule(VirtualMachine vm, VirtualMachineSnapshotSchedule newSnapshotSchedule) throws PelvemexException {

        validateVmForSnapshotScheduleOperations(vm, newSnapshotSchedule, true);
        try {
            String vmId = getUuidAssociation().getInstanceUuid(vm.getUuid().getUuid());
            validateSnapshotSchedule(vmId, newSnapshotSchedule, true);
        } catch (IOException e) {
            throw new PelvemexException(e);
        }

        SnapshotJob snapshotJob = Adapter.toSnapshotJob(newSnapshotSchedule, vm);
        try {
            // Empty when there is no API session context. The assert is checked only when the JVM
            // runs with assertions enabled.
            String userName = (ApiSessionContext.getApiSessionContext() != null ? ApiSessionContext.getApiSessionContext().getApiSessionUser() : StringUtils.EMPTY);
            assert StringUtils.isNotBlank(userName) : "API userName must not be blank";
            SnapshotManager.getInstance().addAndUpdateJobs(snapshotJob, newSnapshotSchedule.getType(), userName);
        } catch (IOException e) {
            logger.debug("error creating schedule:"+ Log.backtrace(e));
            throw new PelvemexException("Create snapshot schedule failed: "+ Util.getMessage(e));
        }

        return Adapter.toSnapshotSchedule(snapshotJob);
    }

    @Override
    public void deleteSnapshotSchedule(VirtualMachine vm, String scheduleName) throws PelvemexException {
        try {

            validateVmForSnapshotScheduleOperations(vm, null, false);

            String vmInstanceUuid = getUuidAssociation().getInstanceUuid(vm.getUuid().getUuid());
            if (StringUtils.isBlank(vmInstanceUuid)) {
                throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                    "VM instanceUuid not found for the VM with specified pelvemexUuid " + vm.getUuid());
            }

            // add the _vmUuid to the schedule name for validate and search
            if ( scheduleName!= null && scheduleName.indexOf("_")==-1 ){
                scheduleName = scheduleName + "_" + vmInstanceUuid;
            }

            // Runs with the suffixed name, before the schedule is looked up.
            validateSnapshotScheduleInUse(scheduleName, vmInstanceUuid);

            List<SnapshotJob> customJobs = SnapshotManager.getInstance().getCustomSnapshotJobsForVm(vmInstanceUuid);

            if (CollectionUtils.isEmpty(customJobs)) {
                throw new ValidationException(ValidationExceptionType.INVALID_DATA,
                    "Cannot find the snapshot schedule with name " + scheduleName);
            }

            SnapshotJob jobToDelete = null;

            for (SnapshotJob job : customJobs) {
                // The schedule id must match the suffixed name exactly.
                if (job.getId().equals(scheduleName)) {
                    jobToDelete = job;
                    break;
                }
            }

            if (jobToDelete == null) {
                throw new ValidationException(ValidationExceptionType.INVALID_DATA,
                    "Cannot find the snapshot schedule with name " + scheduleName);
            }

            SnapshotManager.getInstance().deleteJob(jobToDelete);
        } catch (ValidationException e) {
            // Rethrown unchanged so the generic handler below does not wrap it.
            throw e;
        } catch (Exception e ) {
            logger.debug("error deleting schedule:"+ Log.backtrace(e));
            throw new PelvemexException("Delete snapshot schedule failed: "+ Util.getMessage(e));
        }
    }

    private void validateSnapshotSchedule(String vmId, VirtualMachineSnapshotSchedule newSnapshotSchedule, boolean isCreate) throws PelvemexException, IOException {
        // Both limits default to 5 when the constant is not set.
        int maxCustom = Constants.getAsInt("pelvemex.snapshot.schedule.custom.max", 5);
        int maxEnable = Constants.getAsInt("pelvemex.snapshot.schedule.enabled.max", 5);
        if (newSnapshotSchedule == null) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, "Snapshot schedule is missing");
        }
        if (newSnapshotSchedule.getType() == null) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, "Snapshot schedule type is missing");
        }
        if (isCreate) {
            if (newSnapshotSchedule.getType() != VirtualMachineSnapshotScheduleType.CUSTOM) {
                throw new ValidationException(
                    ValidationExceptionType.FEATURE_NOT_SUPPORTED,
                    "Creation of snapshot schedule of any types other than CUSTOM is not supported.");
            } else if (newSnapshotSchedule.getIsSystemDefaultSchedule()) {
                throw new ValidationException(ValidationExceptionType.INVALID_PROPERTIES,
                    "Snapshot schedule of type CUSTOM cannot be a system default schedule.");
            } else if (StringUtils.isBlank(newSnapshotSchedule.getName())) {
                throw new ValidationException(ValidationExceptionType.INVALID_DATA, "Snapshot schedule name is missing or blank.");
            }

            String name = newSnapshotSchedule.getName();
            // The name is split into HOURLY, DAILY, WEEKLY, MONTHLY and QUARTERLY, and each is
            // compared without regard to case.
            String[] allPredefinedValues = StringUtils.splitByWholeSeparator("HOURLY, DAILY, WEEKLY, MONTHLY, QUARTERLY",
                ", ");
            for (String s : allPredefinedValues) {
                if (name.equalsIgnoreCase(s)) {
                    throw new ValidationException(
                        ValidationExceptionType.INVALID_DATA,
                        "HOURLY, DAILY, WEEKLY, MONTHLY, QUARTERLY, CUSTOM are pre-defined scheduled names (case insensitive).  Please select a different name.");
                }
            }
            // Names with '_' are refused here because delete treats an '_' in a name as an
            // existing uuid suffix.
            if ( name.indexOf("_")!=-1){
                throw new ValidationException(ValidationExceptionType.INVALID_DATA, "Snapshot schedule name cannot contain '_' character");
            }

            // Filled in by the count call: index 0 holds the custom schedule count and index 1 the
            // enabled schedule count.
            int[] countResult = {0, 0};
            SnapshotJob duplicate = countCustomAndEnableSchedule(vmId, name, countResult);

            if (countResult[0] >= maxCustom) {
                throw new ValidationException(ValidationExceptionType.LIMIT_REACHED, "Maximum number of snapshot schedule of type CUSTOM per VM is reached.");
            } else if (countResult[1] >= maxEnable && newSnapshotSchedule.getRetentionSourceMinutes() != -1) {
                throw new ValidationException(ValidationExceptionType.LIMIT_REACHED, "Maximum number of enable snapshot schedule per VM is reached.");
            } else if (duplicate != null) {
                throw new ValidationException(ValidationExceptionType.DUPLICATED_CONFIGURATION,
                    "There is already a snapshot schedule with the same name.  Please select a different name.");
            }
        } else {
            if (newSnapshotSchedule.getType() == VirtualMachineSnapshotScheduleType.CUSTOM && newSnapshotSchedule.getIsSystemDefaultSchedule()) {
                throw new ValidationException(ValidationExceptionType.INVALID_PROPERTIES,
                    "Snapshot schedule of type CUSTOM cannot be a system default schedule.");
            }
            String name = newSnapshotSchedule.getName();
            if (newSnapshotSchedule.getType() == VirtualMachineSnapshotScheduleType.CUSTOM) {
                if (StringUtils.isBlank(name)) {
                    throw new ValidationException(ValidationExceptionType.INVALID_DATA, "Snapshot schedule name is missing or blank.");
                } else if ( name.indexOf("_")>=1){
                    name = name.substring(0,name.indexOf("_"));
                }
            } else {
                // Non-custom schedules are looked up by their type's base name.
                name = getVirtualMachineSnapshotScheduleTypePrefix(newSnapshotSchedule.getType());
            }

            int[] countResult = {0, 0};
            SnapshotJob duplicate = countCustomAndEnableSchedule(vmId, name, countResult);

            // Updating a custom schedule requires an existing schedule with that name.
            if (duplicate == null && newSnapshotSchedule.getType() == VirtualMachineSnapshotScheduleType.CUSTOM) {
                throw new ValidationException(ValidationExceptionType.INVALID_DATA, "Cannot find a snapshot schedule with specified name.");
            } else if (countResult[1] >= maxEnable && newSnapshotSchedule.getRetentionSourceMinutes() != -1) {
                if (duplicate == null) {
                    throw new ValidationException(ValidationExceptionType.LIMIT_REACHED, "Maximum number of enable snapshot schedule per VM is reached.");
                } else if (duplicate.getRetentionMinutes() == -1) {
                    throw new ValidationException(ValidationExceptionType.LIMIT_REACHED, "Maximum number of enable snapshot schedule per VM is reached.");
                }
            }
        }

    }

    /**
     * Returns the base name without its trailing '_', so "Daily_" gives "Daily". Returns null for
     * CUSTOM and any other type not listed.
     */
    private String getVirtualMachineSnapshotScheduleTypePrefix(VirtualMachineSnapshotScheduleType type) {
        switch (type) {
            case DAILY: {
                return "Daily_".substring(0, "Daily_".length()-1);
            }
            case HOURLY: {
                return "Hourly_".substring(0, "Hourly_".length()-1);
            }
            case WEEKLY: {
                return "Weekly_".substring(0, "Weekly_".length()-1);
            }
            case MONTHLY: {
                return "Monthly_".substring(0, "Monthly_".length()-1);
            }
            case QUARTERLY: {
                return "Quarterly_".substring(0, "Quarterly_".length()-1);
            }
            default: {
                return null;
            }
        }
    }


}
