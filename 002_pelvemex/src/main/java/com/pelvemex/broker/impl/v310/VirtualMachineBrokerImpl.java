package com.pelvemex.broker.impl.v310;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.ObjectFieldFilter;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v310.ApiSessionContext;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.broker.VirtualMachineBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.PageFilterSpec;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.VirtualMachineFilterSpec;
import com.pelvemex.api.rest.v310.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v310.dto.domain.VmFilterScope;
import com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorType;
import com.pelvemex.api.rest.vcommon.dto.MinMax;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.api.rest.vcommon.dto.warehouse.FilterBy;
import com.pelvemex.api.rest.vcommon.dto.warehouse.SortFilterAttribute;
import com.pelvemex.api.rest.vcommon.dto.warehouse.VmAttribute;
import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.platform.dataTransfer.ReplicationState;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.rposnapshot.model.RPOSnapshot;
import com.pelvemex.util.Log;
import com.pelvemex.util.SystemHealthStatus;
import com.pelvemex.vm.VirtualMachineCapability;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.warehouse.FilterByBooleanField;
import com.pelvemex.warehouse.OffsetBy;
import com.pelvemex.warehouse.OffsetByName;
import com.pelvemex.warehouse.OffsetByPosition;
import com.pelvemex.warehouse.OffsetByUuid;
import com.pelvemex.warehouse.SortBy;
import com.pelvemex.warehouse.Warehouse;
import com.pelvemex.warehouse.WarehouseManagerService;
import com.pelvemex.warehouse.vm.VmFilterByEnumerates;
import com.pelvemex.warehouse.vm.VmFilterByNumericField;
import com.pelvemex.warehouse.vm.VmFilterBySnapshotSchedules;
import com.pelvemex.warehouse.vm.VmFilterByStringField;
import com.pelvemex.warehouse.vm.VmSortBy;
import com.pelvemex.warehouse.vm.VmWarehouseImpl;
import com.pelvemex.warehouse.vm.adapter.VmWarehouseAdapter310Impl;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The warehouse is static and shared by every instance of this broker.
 */
public class VirtualMachineBrokerImpl implements VirtualMachineBroker {

    protected static Logger logger = Logger.getLogger("api");
    private static Warehouse<VirtualMachine> warehouse = new VmWarehouseImpl();
    private static final String BOTH = "both";
    /**
     * Only VM attributes are turned into warehouse filters.
     */
    private static final Class<?>[] applicableFilterAttrTypes = new Class<?>[] { VmAttribute.class };

    private static SnapshotManager snapshotManager = null;

    public WarehouseManagerService getWarehouseManagerService() {
        return WarehouseManagerService.getInstance();
    }

    @Override
    public VmFilterScope getFilterScope(VirtualMachineFilterSpec params) throws Page.PaginationException {
        validateParamsFields(params);
        List<FilterBy> filterList = null;
        VmFilterScope dtoObject = new VmFilterScope();
        // No filters are passed, so the scope covers all VMs.
        com.pelvemex.warehouse.vm.VmFilterScope domainObject = (com.pelvemex.warehouse.vm.VmFilterScope) warehouse
                .getFilterScope(filterList);
        domainObject.adaptToDto(dtoObject);
        return dtoObject;
    }

    @Override
    public Page getVms(VirtualMachineFilterSpec params) throws PelvemexException {
        validateParamsFields(params);

        // Any request that is not limited to live VMs needs the performance database, so it fails
        // early when that database is down.
        if (PageFilterSpec.IncludeFlagType.NOT_FOUND != params.getDeleted() && SystemHealthStatus.isPerfDbDown()) {
            throw new PelvemexException("Performance database is not accessible.");
        }

        Page page = new Page(params);
        long startAt = System.currentTimeMillis();

        PageFilterSpec.PaginationQueryType queryType = params.getQueryType();
        // Top-contributor queries need a TOP_DOCS query type and a sortedBy value that maps to a
        // metric; otherwise the latest-stats or full-stats path is used.
        boolean getTopContributors = (queryType != null
                && (queryType == PageFilterSpec.PaginationQueryType.TOP_DOCS_BY_LATEST_TIME
                        || queryType == PageFilterSpec.PaginationQueryType.TOP_DOCS_BY_TIME))
                && (!StringUtils.isBlank(params.getSortedBy())
                        && Util.toMetric(params.getSortedBy()) != Util.Metric.NONE);

        SortBy sortBy = null;
        VmAttribute sortedAttribute = new VmAttribute(params.getSortedBy());
        BaseComparator.Sort sortOrder = BaseComparator.Sort.toSortType(params.getSortOrder());
        if (sortedAttribute != null) {
            sortBy = new VmSortBy(sortedAttribute, sortOrder);
        }

        OffsetBy<?> offsetBy = null;
        switch (params.getOffsetType()) {
        case POSITION:
            // The position offset must be an integer; other text throws NumberFormatException.
            offsetBy = new OffsetByPosition(Integer.valueOf(params.getOffsetValue().toString()));
            break;
        case NAME:
            offsetBy = new OffsetByName(params.getOffsetValue().toString());
            break;
        case UUID:
            offsetBy = new OffsetByUuid(params.getOffsetValue().toString());
            break;
        default:
            break;
        }

        Date since = params.getSince();
        List<FilterBy> filterByList = new ArrayList<FilterBy>();
        boolean hasNoError = buildFilterList(params, page, filterByList);
        if (hasNoError) {
            if (getTopContributors) {
                warehouse.findItemsWithStatsAt(page, since, filterByList, sortBy, offsetBy, params.getLimit(),
                        new VmWarehouseAdapter310Impl(), true);
            } else if (!params.getAllStats()) {
                // Long poll: wait for warehouse updates until items are found or the timeout runs out
                long longPollTimeout = params.getTimeout();
                long startTime = System.currentTimeMillis();
                do {
                    // The list is rebuilt on each pass because buildFilterList only appends, and a
                    // missing "until" is re-taken as the current time, so VMs updated during the
                    // wait fall inside the range.
                    filterByList = new ArrayList<FilterBy>();
                    hasNoError = buildFilterList(params, page, filterByList);
                    if (!hasNoError) {
                        break;
                    }

                    warehouse.findItemsWithLatestStats(page, since, filterByList, sortBy, offsetBy, params.getLimit(),
                            params.isRefresh(), new VmWarehouseAdapter310Impl());
                    // A timeout of zero or less means a single query with no waiting, and any
                    // non-empty page is returned at once.
                    if (longPollTimeout <= 0 || !page.getItems().isEmpty()) {
                        break;
                    }

                    // Object.wait requires holding the monitor, hence the synchronized block; the
                    // wait ends on a warehouse update notification or after the remaining timeout,
                    // and an interrupt just leads to another query.
                    Object monitor = VmWarehouseImpl.getWarehouseUpdateMonitor();
                    synchronized (monitor) {
                        try {
                            monitor.wait(longPollTimeout);
                        } catch (InterruptedException e) {
                        }
                    }

                    longPollTimeout -= System.currentTimeMillis() - startTime;
                } while (longPollTimeout > 0);
            } else {
                // This path casts the offset to a position offset, so only a position offset or
                // none is accepted here; a name or UUID offset makes the cast throw
                // ClassCastException.
                warehouse.findItemsWithFullStats(page, params.getSince(), filterByList, sortBy,
                        (OffsetByPosition) offsetBy, params.getLimit(), new VmWarehouseAdapter310Impl());
            }

            page.calculateNextUrl(params);
            page.calculatePrevUrl(params);

            long timeSpan = System.currentTimeMillis() - startAt;
            logger.debug("Warehouse getVms() completed in " + timeSpan + " ms and got " + page.getItems().size()
                    + " VMs");
            // Fields are stripped after the count is logged, so the log shows the full item count.
            if (ObjectFieldFilter.hasFilter()) {
                ObjectFieldFilter.get().strip(page);
            }
            page.setCompletedIn(timeSpan);
        }

        return page;
    }

    private boolean buildFilterList(PageFilterSpec params, Page page, List<FilterBy> filterByList)
            throws Page.PaginationException {
        Date since = params.getSince();
        Date until = params.getUntil();
        // A range given at one end only is closed with the epoch or the current time, e.g. only
        // "since" gives [since, now] in milliseconds on lastUpdatedTime.
        if (since != null || until != null) {
            if (since == null) {
                since = new Date(0);
            }
            if (until == null) {
                until = new Date();
            }
            com.pelvemex.api.rest.vcommon.dto.MinMax minMax;
            minMax = new com.pelvemex.api.rest.vcommon.dto.MinMax(Long.valueOf(since.getTime()),
                    Long.valueOf(until.getTime()));
            filterByList.add(new VmFilterByNumericField(new VmAttribute("lastUpdatedTime"), minMax));
        }
        // Unless the request says otherwise, an isDeleted=false filter is appended at the end so
        // deleted VMs are left out; "both" drops that filter, and "true" or "false" only change
        // its value.
        boolean addIsDeletedFilter = true;
        boolean isDeletedValue = false;

        List<SortFilterAttribute> filterAttributes = params.getFilterAttributeList();
        // Only VM attributes with a non-blank value add filters; others are skipped.
        for (SortFilterAttribute filterAttr : filterAttributes) {
            if (!SortFilterAttribute.isAttributeApplicable(filterAttr, applicableFilterAttrTypes)) {
                continue;
            }

            String attributeName = filterAttr.getAttributeName();
            String attributeValue = filterAttr.getAttributeStringValue();
            FilterBy.FilterByFieldType filterByType = filterAttr.getAttributeFilterByType();
            if (StringUtils.isBlank(attributeValue)) {
                continue;
            }
            switch (filterByType) {
            case STRING: {
                filterByList.add(new VmFilterByStringField(filterAttr, attributeValue));
                break;
            }
            case BOOLEAN: {
                // "both" on any other boolean attribute adds no filter at all.
                if (BOTH.equalsIgnoreCase(attributeValue)) {
                    if ("isDeleted".equals(attributeName)) {
                        addIsDeletedFilter = false;
                    }
                } else {
                    // Boolean.parseBoolean treats anything but a case-insensitive "true" as false,
                    // so a typo filters for false.
                    boolean state = Boolean.parseBoolean(attributeValue);
                    if ("isDeleted".equals(attributeName)) {
                        isDeletedValue = state;
                    } else {
                        FilterByBooleanField boolFilter = new FilterByBooleanField(filterAttr, state);
                        filterByList.add(boolFilter);
                    }
                }
                break;
            }
            case ENUM: {
                Set<String> enumStates = new HashSet<String>();
                // Values are comma separated and trimmed, and known display labels are mapped to
                // enum names, e.g. "Paused, vmware" gives {PAUSED, VMWARE}; other values pass
                // through trimmed but with their case unchanged, and the set drops duplicates.
                for (String enumState : attributeValue.split(",")) {
                    enumState = enumState.trim();
                    if ("Not configured".equalsIgnoreCase(enumState)) {
                        enumState = ReplicationState.NOT_CONFIGURED.name();
                    } else if ("Paused".equalsIgnoreCase(enumState)) {
                        enumState = ReplicationState.PAUSED.name();
                    } else if ("Running".equalsIgnoreCase(enumState)) {
                        enumState = ReplicationState.RUNNING.name();
                    }

                    if ("VMWARE".equalsIgnoreCase(enumState)) {
                        enumState = HypervisorType.VMWARE.name();
                    } else if ("RHEV".equalsIgnoreCase(enumState)) {
                        enumState = HypervisorType.RHEV.name();
                    } else if ("HYPERV".equalsIgnoreCase(enumState)) {
                        enumState = HypervisorType.HYPERV.name();
                    } else if ("GENERIC".equalsIgnoreCase(enumState)) {
                        enumState = HypervisorType.GENERIC.name();
                    }

                    enumStates.add(enumState);
                }
                VmFilterByEnumerates<String> enumerate = new VmFilterByEnumerates<String>(filterAttr, enumStates);
                filterByList.add(enumerate);
                break;
            }

            case ENUM_SNAPSHOT_SCHEDULES: {
                Set<String> states = new HashSet<String>();
                // Unlike ENUM, these values are not trimmed, so "a, b" gives "a" and " b".
                for (String scheduleEnumState : attributeValue.split(",")) {
                    states.add(scheduleEnumState);
                }
                VmFilterBySnapshotSchedules<String> enumBySchedule = new VmFilterBySnapshotSchedules<String>(filterAttr,
                        states);
                filterByList.add(enumBySchedule);

                break;
            }

            default: {
                // Numeric range given as "min:max"
                String[] valuePair = attributeValue.split(":");
                double min = 0.0;
                double max = 0.0;
                try {
                    min = Double.parseDouble(valuePair[0]);
                    max = Double.parseDouble(valuePair[1]);

                    com.pelvemex.api.rest.vcommon.dto.MinMax minMax;
                    minMax = new com.pelvemex.api.rest.vcommon.dto.MinMax(Double.valueOf(min), Double.valueOf(max));
                    filterByList.add(new VmFilterByNumericField(filterAttr, minMax));
                } catch (Exception e) {
                    Log.log(ErrorCodes.INVALID_NUMERIC_FILTER, e.toString());
                    // Some exceptions carry no message, so the exception's own text is used to
                    // keep the error readable.
                    String msg = StringUtils.isBlank(e.getMessage()) ? e.toString() : e.getMessage();
                    throw new Page.PaginationException(ErrorCodes.INVALID_NUMERIC_FILTER, msg);
                }
                break;
            }
            }
        }

        if (addIsDeletedFilter) {
            FilterByBooleanField boolFilter = new FilterByBooleanField(new VmAttribute("isDeleted"), isDeletedValue);
            filterByList.add(boolFilter);
        }

        // Invalid input throws instead, so any return is true.
        return true;
    }

    @Override
    public VirtualMachine getVm(String pelvemexUuid) throws ResourceNotFoundException {
        // A UUID with no instance association is logged and reported as not found.
        String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
        if (vmId == null) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, new Object[] { pelvemexUuid });
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }
        VirtualMachine vm = new VirtualMachine(new Uuid(pelvemexUuid, ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE));
        vm = (VirtualMachine) warehouse.fetchItemWithLatestStat(pelvemexUuid, new VmWarehouseAdapter310Impl());

        // The association can exist while the warehouse has no item for it, which is also reported
        // as not found.
        if (vm == null) {
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }

        if (ObjectFieldFilter.hasFilter()) {
            ObjectFieldFilter.get().strip(vm);
        }
        return vm;
    }

    /**
     * Returns the parent VMs of the given VM that are not replicated.
     *
     * @param pelvemexUuid
     *            the VM whose parents are looked up
     * @return list of parent VMs not replicated
     */
    @Override
    public List<VirtualMachine> getParentVmsNotReplicated(String pelvemexUuid) {
        List<VirtualMachine> vmDtos = new ArrayList<VirtualMachine>();

        // An unknown UUID gives an empty list rather than an error.
        String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
        if (vmId == null) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, new Object[] { pelvemexUuid });
            return vmDtos;
        }

        List<com.pelvemex.vm.VirtualMachine> parentsNotReplicated = new ArrayList<com.pelvemex.vm.VirtualMachine>();
        // The call fills parentsNotReplicated as an output list.
        ReplVmConfiguration preferredConfig = getReplManager().getPreferredReplVmConfiguration(vmId,
                parentsNotReplicated);
        for (com.pelvemex.vm.VirtualMachine vm : parentsNotReplicated) {
            // Each parent is returned with replication disabled and the preferred destination of
            // the given VM's configuration.
            VirtualMachine vmDto = new VirtualMachine(new Uuid(vm.getPelvemexUuid()));
            vmDto.getVmware().setInstanceUuids(Collections.singletonList(vm.uuid()));
            vmDto.getVmware().setName(vm.name());
            vmDto.getReplication().setIsEnabled(false);
            String preferredDestination = getReplManager().getPreferredReplDestination(preferredConfig);
            vmDto.getReplication().setPreferredDestinationId(preferredDestination);
            vmDtos.add(vmDto);
        }
        return vmDtos;
    }

    @Override
    public void deleteReplConfig(String pelvemexUuid, boolean incomingOnly) throws PelvemexException {
        // The service group policy check comes before any lookup, so a refused VM fails even when
        // it is unknown.
        validateVmsAllowServiceGroupPolicyChange(Collections.singletonList(pelvemexUuid),
                VirtualMachineCapability.VirtualMachineCapabilityType.REPLICATION, false);

        ReplManager rm = getReplManager();
        String vmId = getUuidAssociation().getInstanceUuid(pelvemexUuid);
        if (StringUtils.isBlank(vmId)) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, new Object[] { pelvemexUuid });
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }
        try {
            // Configurations in an SRM failover group are refused in either direction before
            // anything is removed.
            ReplVmConfiguration incomingReplConfig = getReplManager().findIncomingReplVmConfiguration(vmId);
            if (incomingReplConfig != null && StringUtils.isNotBlank(incomingReplConfig.getFailoverGroupId())) {
                throw new PelvemexException("VM (" + pelvemexUuid
                        + " ) has incoming replication configuration belongs to a SRM service group that cannot be deleted.");
            }
            ReplVmConfiguration outgoingReplConfig = getReplManager().findOutgoingReplVmConfiguration(vmId);
            if (outgoingReplConfig != null && StringUtils.isNotBlank(outgoingReplConfig.getFailoverGroupId())) {
                throw new PelvemexException("VM (" + pelvemexUuid
                        + " ) has outgoing replication configuration belongs to a SRM service group that cannot be deleted.");
            }
            if (incomingOnly) {
                // A migration configuration is not deleted here and is reported the same way as a
                // missing one.
                if (incomingReplConfig != null && !incomingReplConfig.isMigration()) {
                    getReplManager().removeReplConfig(incomingReplConfig.getReplId(), false, true);
                } else {
                    throw new PelvemexException("VM (" + pelvemexUuid
                            + " ) does not have any incoming replication configurations to delete.");
                }
            } else {
                // The high-frequency snapshot setting is removed together with all of the VM's
                // replication configurations.
                getReplManager().removeAllConfigsOfVm(vmId, true, false, true);
                // Remove high frequency snapshot configuration as well
                RPOSnapshot rpoSnapshot = getRPOSnapshotManager().getRPOSnapshot(pelvemexUuid);
                if (rpoSnapshot != null) {
                    getRPOSnapshotManager().deleteRPOSnapshot(pelvemexUuid, false);
                    logger.debug("Deleted high frequency snapshot configuration for VM '" + pelvemexUuid
                            + "' during replication configuration.");
                }
            }
        } catch (PelvemexException e) {
            // Refresh the VM in the warehouse
            getWarehouseManagerService().refreshVm(Arrays.asList(new String[] { vmId }));
            logger.debug(Log.backtrace(e));
            throw e;
        } catch (Exception e) {
            logger.debug(Log.backtrace(e));
            throw new PelvemexException(e.getMessage());
        }
        Collection<String> vmIds = new ArrayList<String>();
        vmIds.add(vmId);
        try {
            // Default replication is applied again to the VM once its configurations are gone.
            rm.pickupDefaultReplicationForSpecificVMs(vmIds);
        } catch (Exception e) {
            throw new PelvemexException(e.getMessage());
        }
    }

    @Override
    public void deleteReplConfig(String pelvemexUuid, long replConfigId) throws PelvemexException {
        validateVmsAllowServiceGroupPolicyChange(Collections.singletonList(pelvemexUuid),
                VirtualMachineCapability.VirtualMachineCapabilityType.REPLICATION, false);

        String vmId = getUuidAssociation().getInstanceUuid(pelvemexUuid);
        if (StringUtils.isBlank(vmId)) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, new Object[] { pelvemexUuid });
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }

        // Outside an API session, the action is audited under the internal operation user.
        String userName = ApiSessionContext.getApiSessionContext() != null
                ? ApiSessionContext.getApiSessionContext().getApiSessionUser()
                : RbacManagerImpl.getInstance().getInternalOpAuditEventUserName();

        // Validate Replication config id is associated to the VM
        ReplManager rm = getReplManager();
        // The id is looked up as outgoing first and as incoming only if no outgoing match exists;
        // either must belong to this VM and lie outside any failover group.
        ReplVmConfiguration outgoingConfig = rm
                .findReplVmConfigurationByReplId(ReplManager.ReplVmConfigurationType.OUTGOING, replConfigId);
        if (outgoingConfig != null) {
            if (outgoingConfig.isSystemDefault()) {
                // Replication configurations set as default can't be deleted.
                Log.log(Log.Message.VM_CANNOT_DELETE_DEFAULT_REPLICATION_CONFIG,
                        new Object[] { Long.valueOf(replConfigId), pelvemexUuid });
                throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA,
                        Log.Message.VM_CANNOT_DELETE_DEFAULT_REPLICATION_CONFIG.getFormattedMessage());
            } else if (!vmId.equals(outgoingConfig.getVcenterInstanceUuid())
                    || StringUtils.isNotBlank(outgoingConfig.getFailoverGroupId())) {
                throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA,
                        Log.Message.VM_DELETE_INVALID_REPLICATION_CONFIG_ID_ON_VM
                                .getFormattedMessage(Long.valueOf(replConfigId), pelvemexUuid));
            }
        } else {
            ReplVmConfiguration incomingConfig = rm
                    .findReplVmConfigurationByReplId(ReplManager.ReplVmConfigurationType.INCOMING, replConfigId);
            if (incomingConfig != null) {
                if (!vmId.equals(incomingConfig.getVcenterInstanceUuid())
                        || StringUtils.isNotBlank(incomingConfig.getFailoverGroupId())) {
                    Log.log(Log.Message.VM_DELETE_INVALID_REPLICATION_CONFIG_ID_ON_VM,
                            new Object[] { Long.valueOf(replConfigId), pelvemexUuid });
                    throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA,
                            Log.Message.VM_DELETE_INVALID_REPLICATION_CONFIG_ID_ON_VM
                                    .getFormattedMessage(Long.valueOf(replConfigId), pelvemexUuid));
                }

                // Migration configurations cannot be deleted by id.
                if (incomingConfig.isMigration()) {
                    throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA,
                            Log.Message.VM_DELETE_INVALID_REPLICATION_CONFIG_ID_ON_VM
                                    .getFormattedMessage(Long.valueOf(replConfigId), pelvemexUuid));
                }
            }
        }
        logger.info("deleting replConfig: " + replConfigId);

        // Remove the config.
        ReplVmConfiguration deletedConfig;
        try {
            deletedConfig = rm.removeReplConfig(replConfigId, false, true);
            // Remove high frequency snapshot configuration as well
            if (pelvemexUuid != null) {
                RPOSnapshot rpoSnapshot = getRPOSnapshotManager().getRPOSnapshot(pelvemexUuid);
                if (rpoSnapshot != null) {
                    getRPOSnapshotManager().deleteRPOSnapshot(pelvemexUuid, false);
                    logger.debug("Deleted high frequency snapshot configuration for VM '" + pelvemexUuid
                            + "' during replication configuration deletion for replId '" + replConfigId + "'.");
                }
            }
        } catch (Exception e) {
            throw new PelvemexException(e.getMessage());
        }
        String vmName = "unknown";
        if (deletedConfig != null) {
            if (deletedConfig.isOneShot()) {
                // A one-shot configuration is audited by its destination directory instead of a VM
                // name.
                vmName = deletedConfig.getOneShotDestDir();
            } else {
                vmName = deletedConfig.getVmName();
            }
            Log.log(Log.Message.USER_ACTION_DELETE_REPL_CONFIG, new Object[] { userName, vmName });
            Collection<String> vmIds = new ArrayList<String>();
            // Default replication is applied again to the VM that owned the deleted configuration.
            vmIds.add(deletedConfig.getVcenterInstanceUuid());
            try {
                rm.pickupDefaultReplicationForSpecificVMs(vmIds);
            } catch (Exception e) {
                throw new PelvemexException(e.getMessage());
            }
        } else {
            // An id matching neither direction reaches removeReplConfig, and a null result is
            // reported here.
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA,
                    "ReplVmConfiguration was not found by replId: " + replConfigId + " for the VM.");
        }
    }

}
