/*
 * Serves the v300 virtual machine REST calls: paged VM search with filters, single-VM lookup,
 * historical and real-time trend statistics, snapshot schedule resets, and replication
 * configuration create, update and delete. A search request is turned into a sort, an offset and a
 * list of warehouse filters, then handed to one shared VM warehouse; one query mode long-polls on
 * the warehouse update monitor until items appear or the timeout runs out. Most per-VM calls first
 * map the incoming pelvemex uuid to an instance id through UuidAssociation, and return empty, log
 * or throw when no mapping exists. Several calls are passed unchanged to a static v110 broker
 * instance. Replication updates go through an inner config subclass whose setters call ReplManager
 * and store any failure, which the caller reads back and rethrows after each property.
 */
package com.pelvemex.broker.impl.v300;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelvemex.api.rest.ApiSessionContext;
import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v110.broker.BaseManagedEntityBroker;
import com.pelvemex.api.rest.v110.broker.BrokerImplInfo;
import com.pelvemex.api.rest.v110.broker.VmSoProxy;
import com.pelvemex.api.rest.v110.dto.FilterScope;
import com.pelvemex.api.rest.v110.dto.Task;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineDownloadableReportFilter;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineStatDownloadableReportFilter;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.Stats;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.VirtualMachineStat;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.VirtualMachineCloneSpec;
import com.pelvemex.api.rest.v300.ErrorCodes;
import com.pelvemex.api.rest.v300.broker.VirtualMachineBroker;
import com.pelvemex.api.rest.v300.dto.Page;
import com.pelvemex.api.rest.v300.dto.PageFilterSpec;
import com.pelvemex.api.rest.v300.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v300.dto.domain.VmFilterScope;
import com.pelvemex.api.rest.v300.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.api.rest.vcommon.dto.MinMax;
import com.pelvemex.api.rest.vcommon.dto.warehouse.FilterBy;
import com.pelvemex.api.rest.vcommon.dto.warehouse.VmAttribute;
import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.broker.impl.v110.AbnormalLatencyFilter;
import com.pelvemex.broker.impl.v300.adapter.VirtualMachineReplConfigAdapter;
import com.pelvemex.broker.impl.v310.adapter.PageAdapter;
import com.pelvemex.collector.RealTimeCollector;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PerfStatsNormalizedReplDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetPerfStatsRepl;
import com.pelvemex.db.transactions.GetPerfStatsVm;
import com.pelvemex.db.transactions.GetPinned;
import com.pelvemex.job.JobTarget;
import com.pelvemex.job.NonSchedule;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.platform.dataTransfer.ReplicationState;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.util.Log;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.vm.Adapter;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.warehouse.FilterByBooleanField;
import com.pelvemex.warehouse.OffsetBy;
import com.pelvemex.warehouse.OffsetByName;
import com.pelvemex.warehouse.OffsetByPosition;
import com.pelvemex.warehouse.OffsetByUuid;
import com.pelvemex.warehouse.SortBy;
import com.pelvemex.warehouse.Warehouse;
import com.pelvemex.warehouse.vm.VmFilterByEnumerates;
import com.pelvemex.warehouse.vm.VmFilterByNumericField;
import com.pelvemex.warehouse.vm.VmFilterBySnapshotSchedules;
import com.pelvemex.warehouse.vm.VmFilterByStringField;
import com.pelvemex.warehouse.vm.VmSortBy;
import com.pelvemex.warehouse.vm.VmWarehouseImpl;
import com.pelvemex.warehouse.vm.adapter.VmWarehouseAdapter300Impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.azeckoski.reflectutils.ReflectUtils;

/**
 * VM broker implementation (v300 search APIs).
 *
 */
public class VirtualMachineBrokerImpl extends BaseManagedEntityBroker<VmSoProxy> implements VirtualMachineBroker {

    /**
     * Logger named "api", shared by every instance; the inner replication config class also writes
     * its failure backtraces here.
     */
    protected static Logger logger = Logger.getLogger("api");

    // create a temp v110 broker instance to serve some requests
    static com.pelvemex.broker.impl.v110.VirtualMachineBrokerImpl v110Broker = new com.pelvemex.broker.impl.v110.VirtualMachineBrokerImpl();

    /**
     * One warehouse shared by every instance of this broker; the search, filter scope and
     * single-VM lookups all query it, and the long-poll search waits on VmWarehouseImpl's update
     * monitor rather than on this object.
     */
    private static Warehouse warehouse = new VmWarehouseImpl();

    /*
     * special keyword for filters with two values.
     */
    private static final String BOTH = "both";

    /**
     * Asks the warehouse for its VM filter scope and copies the domain values into a v300
     * VmFilterScope through adaptToDto; the cast assumes the warehouse hands back the VM-specific
     * domain scope type, and the params argument is not read.
     */
    @Override
    public VmFilterScope getFilterScope(PageFilterSpec params) {
        List<FilterBy> filterList = null; // TODO: Implement this
        VmFilterScope dtoObject = new VmFilterScope();
        com.pelvemex.warehouse.vm.VmFilterScope domainObject = (com.pelvemex.warehouse.vm.VmFilterScope) warehouse.getFilterScope(filterList);
        domainObject.adaptToDto(dtoObject);

        return dtoObject;
    }

    /**
     * Runs a paged VM search and returns a v300 Page; when a filter fails to parse, the returned
     * page carries only the error, because the query, URL and timing steps are all skipped.
     */
    @Override
    public Page getVms(PageFilterSpec params) {
        // Logs the time spent in each named phase; done is reached on both the success and the
        // filter-error path.
        PhaseTimer timer = new PhaseTimer(logger, "v300-getVms");
        Page page = new Page(params);

        // Start of the whole call, used for the completedIn value, so that value includes any
        // long-poll waiting.
        long startAt = System.currentTimeMillis();

        com.pelvemex.api.rest.v110.dto.PageFilterSpec.PaginationQueryType queryType = params.getQueryType();
        // True only when the query type is one of the two TOP_DOCS kinds and sortedBy names a real
        // metric; for example TOP_DOCS_BY_TIME with a sortedBy that maps to Util.Metric.NONE gives
        // false, and the request falls to the latest-stats branch instead.
        boolean getTopContributors = (queryType != null
                && (queryType == com.pelvemex.api.rest.v110.dto.PageFilterSpec.PaginationQueryType.TOP_DOCS_BY_LATEST_TIME
                        || queryType == com.pelvemex.api.rest.v110.dto.PageFilterSpec.PaginationQueryType.TOP_DOCS_BY_TIME))
                && !StringUtils.isBlank(params.getSortedBy())
                && Util.toMetric(params.getSortedBy()) != Util.Metric.NONE;

        SortBy sortBy = null;
        // The sort attribute is built from whatever sortedBy holds, paired with the order parsed
        // by toSortType, and wrapped in a VmSortBy for the warehouse.
        VmAttribute sortedAttribute = new VmAttribute(params.getSortedBy());
        BaseComparator.Sort sortOrder = BaseComparator.Sort.toSortType(params.getSortOrder());
        if (sortedAttribute != null) {
            sortBy = new VmSortBy(sortedAttribute, sortOrder);
        }

        OffsetBy<?> offsetBy = null;
        // The offset value is read through toString, so a POSITION offset must be an integer
        // string or Integer.valueOf throws NumberFormatException out of getVms; any other offset
        // type leaves offsetBy null.
        switch (params.getOffsetType()) {
        case POSITION:
            // For example an offset value of "40" becomes OffsetByPosition(40).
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

        // since is handed to the warehouse separately, on top of the lastUpdatedTime range filter
        // that buildFilterList derives from the same value.
        Date since = params.getSince();
        List<FilterBy> filterByList = new ArrayList<>();
        // This first build validates the filters; when it returns false the error is already
        // stored on page and nothing is queried.
        boolean hasNoError = buildFilterList(params, page, filterByList);
        if (hasNoError) {
            // Adapt to v310 page
            com.pelvemex.api.rest.v310.dto.Page v310Page = PageAdapter.adaptV300PageToV310Page(page);

            if (getTopContributors) {
                timer.nextPhase("find item with stats");
                // Top-contributor mode ranks items by their stats at a point in time, using the
                // sort and offset built above.
                warehouse.findItemsWithStatsAt(v310Page, since, filterByList, sortBy, offsetBy, params.getLimit(),
                        new VmWarehouseAdapter300Impl(), true);
            } else if (!params.getAllStats()) {
                // Latest-stats mode may long-poll: with a positive timeout and no matching items
                // it waits for the warehouse to change and queries again.
                timer.nextPhase("find item with latest stats");
                // TODO longPollTimeout may need a max value
                long longPollTimeout = params.getTimeout();
                // Start of the polling budget; each remaining wait is the requested timeout minus
                // the time elapsed since here.
                long startTime = System.currentTimeMillis();
                // The filter list is rebuilt on every pass because an open-ended until is filled
                // with the current time in buildFilterList. Each poll therefore covers data that
                // arrived while waiting. The loop ends on a zero or negative timeout, on a
                // non-empty page, on a filter error, or on an interrupt.
                do {
                    filterByList = new ArrayList<>();
                    hasNoError = buildFilterList(params, page, filterByList);
                    if (!hasNoError) {
                        break;
                    }
                    // Each pass fills the same v310Page, so the page left when the loop ends holds
                    // the results of the last query only.
                    warehouse.findItemsWithLatestStats(v310Page, since, filterByList, sortBy, offsetBy, params.getLimit(),
                            params.isRefresh(), new VmWarehouseAdapter300Impl());
                    // If longPollTimeout is zero we exit the loop
                    if (longPollTimeout <= 0) {
                        break;
                    }

                    // If the response contains items we exit the loop
                    if (!v310Page.getItems().isEmpty()) {
                        break;
                    }

                    // wait for the warehouse update monitor to signal and
                    // continue
                    Object monitor = VmWarehouseImpl.getWarehouseUpdateMonitor();
                    synchronized (monitor) {
                        try {
                            // Returns on a notify, on the timeout, or spuriously; in every case
                            // the loop queries again while budget remains.
                            monitor.wait(longPollTimeout);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag for the caller and leaves the loop with
                            // whatever the last query produced, which is an empty page at this
                            // point.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                    // adjust the timeout for the next iteration
                    longPollTimeout = params.getTimeout() - (System.currentTimeMillis() - startTime);
                } while (longPollTimeout > 0);
            } else {
                timer.nextPhase("find item with full stats");
                // Full-stats mode only accepts a position offset or none: the cast throws
                // ClassCastException for a NAME or UUID offset, while a null offset passes
                // through.
                warehouse.findItemsWithFullStats(v310Page, params.getSince(), filterByList, sortBy, (OffsetByPosition) offsetBy,
                        params.getLimit(), new VmWarehouseAdapter300Impl());
            }

            timer.nextPhase("calculate next url");
            // page is replaced by the converted v310 page, and the next and previous links are
            // then derived from the original request parameters.
            page = PageAdapter.adaptV310PageToV300Page(v310Page);
            page.calculateNextUrl(params);
            page.calculatePrevUrl(params);

            // Measured from the start of getVms, so it covers filter building, every poll and the
            // page conversion.
            long timeSpan = System.currentTimeMillis() - startAt;
            logger.debug("Warehouse getVms() completed in " + timeSpan + " ms");
            page.setCompletedIn(timeSpan);
        }
        timer.done();
        return page;
    }

    /**
     * Turns since and until plus each "filter" query value into warehouse filters appended to
     * filterByList, ending with the default isDeleted filter; returns false and stores an error on
     * page only when a numeric range fails to parse.
     */
    @SuppressWarnings("unchecked")
    private boolean buildFilterList(PageFilterSpec params, Page page, List<FilterBy> filterByList) {
        // Handle since and until, if needed
        Date since = params.getSince();
        Date until = params.getUntil();
        // A window is added when either bound is given; a missing since becomes the epoch and a
        // missing until becomes the current time, so only since gives since..now and only until
        // gives epoch..until.
        if (since != null || until != null) {
            if (since == null) {
                since = new Date(0);
            }
            if (until == null) {
                // Because this is the current time, each long-poll pass that rebuilds the filters
                // moves the window's upper end forward.
                until = new Date();
            }
            // Both bounds are epoch milliseconds and are matched against the VM's lastUpdatedTime.
            MinMax minMax = new MinMax(since.getTime(), until.getTime());
            filterByList.add(new VmFilterByNumericField(new VmAttribute("lastUpdatedTime"), minMax));
        }
        boolean addIsDeletedFilter = true;
        boolean isDeletedValue = false;

        // The "filter" parameter may repeat, and each value has the form name=value.
        List<String> filterParams = params.getQParams().get("filter");
        if (filterParams != null) {
            for (String filter : filterParams) {
                // A value that itself contains "=" splits into more than two parts and the filter
                // is silently dropped; "name=" also splits to one part, since split discards
                // trailing empty strings, and is dropped.
                String[] nameValue = filter.split("=");
                if (nameValue.length != 2) {
                    continue;
                }

                // String-valued fields
                if ("snapshot.cloneFromSnapshot".equals(nameValue[0])
                        || "vmware.host".equals(nameValue[0])
                        || "vmware.hypervisorPath".equals(nameValue[0])
                        || "vmware.name".equals(nameValue[0])
                        || "replication.replDestination".equals(nameValue[0])
                        || "replication.replSource".equals(nameValue[0])
                        || "vmware.vcenterName".equals(nameValue[0])
                        || "stat.latestSlice.uuid.uuid".equals(nameValue[0])
                        || "uuid.uuid".equals(nameValue[0])
                        || "serviceGroup.name".equals(nameValue[0])
                        || "serviceGroup.groupId".equals(nameValue[0])
                        || "vmware.instanceUuid".equals(nameValue[0])
                        || "vmware.mor".equals(nameValue[0])
                        || "vmware.hypervisorType".equals(nameValue[0])
                        || "vmware.configurationFilepath".equals(nameValue[0])
                        || "vmware.virtualDiskExtentPath".equals(nameValue[0])
                        || "vmware.folderPath".equals(nameValue[0])
                        || "vmware.ip".equals(nameValue[0])
                        || "vmware.storageContainer".equals(nameValue[0])
                        || "replication.preferredDestinationId".equals(nameValue[0])
                        || "supportMode".equals(nameValue[0])
                        || "diskFormatDescription".equals(nameValue[0])
                        || "pinnedType".equals(nameValue[0])
                        || "vmstoreName".equals(nameValue[0])
                        ) {
                    // String fields are matched against the raw value text exactly as given.
                    filterByList.add(new VmFilterByStringField(new VmAttribute(nameValue[0]), nameValue[1]));
                    continue;
                }

                // Comma-separated values become a set, so duplicates collapse; "a,b,a" yields {a,
                // b}.
                if ("snapshot.schedulesInternal".equals(nameValue[0])) {
                    Set<String> states = new HashSet<>();
                    for (String state : nameValue[1].split(",")) {
                        states.add(state);
                    }
                    VmFilterBySnapshotSchedules<String> enumerate = new VmFilterBySnapshotSchedules<>(new VmAttribute(nameValue[0]), states);
                    filterByList.add(enumerate);
                } else if ("isLive".equals(nameValue[0]) || "isDeleted".equals(nameValue[0]) || "vmware.isPowered".equals(nameValue[0])
                        || "vmware.isTemplate".equals(nameValue[0]) || "vmware.hasSnapshots".equals(nameValue[0])
                        || "snapshot.useDefaultSystemSchedule".equals(nameValue[0])
                        || "serviceGroup.syncReplStateInfo.isPrimary".equals(nameValue[0])
                        || "serviceGroup.syncReplEnabled".equals(nameValue[0])
                        || "replication.isEnabled".equals(nameValue[0])) {
                    // "both", in any case, means no filter on this field; for isDeleted it also
                    // stops the default isDeleted filter, whatever other isDeleted entries say.
                    if (BOTH.equalsIgnoreCase(nameValue[1])) {
                        if ("isDeleted".equals(nameValue[0])) {
                            addIsDeletedFilter = false;
                        }
                        continue;
                    }

                    // Boolean.parseBoolean gives true only for "true" ignoring case, so "yes" or
                    // "1" filter for false.
                    boolean state = Boolean.parseBoolean(nameValue[1]);
                    // isDeleted is held back and added once at the end, so when it repeats the
                    // last value wins, unless some entry said "both".
                    if ("isDeleted".equals(nameValue[0])) {
                        isDeletedValue = state;
                    } else {
                        FilterByBooleanField boolFilter = new FilterByBooleanField(new VmAttribute(nameValue[0]), state);
                        filterByList.add(boolFilter);
                    }
                } else if ("replication.replicationState".equals(nameValue[0])) {
                    // Three display labels are mapped to ReplicationState names
                    // case-insensitively; other tokens pass through unchanged, so "running,PAUSED"
                    // becomes {RUNNING, PAUSED}.
                    Set<String> states = new HashSet<>();
                    for (String state : nameValue[1].split(",")) {
                        if ("Not configured".equalsIgnoreCase(state)) {
                            state = ReplicationState.NOT_CONFIGURED.name();
                        } else if ("Paused".equalsIgnoreCase(state)) {
                            state = ReplicationState.PAUSED.name();
                        } else if ("Running".equalsIgnoreCase(state)) {
                            state = ReplicationState.RUNNING.name();
                        }
                        states.add(state);
                    }
                    VmFilterByEnumerates<String> enumerate = new VmFilterByEnumerates<>(new VmAttribute(nameValue[0]), states);
                    filterByList.add(enumerate);
                } else {
                    // Every other name is treated as a numeric range "min:max"; "size=10:20"
                    // becomes MinMax(10.0, 20.0).
                    String[] valuePair = nameValue[1].split(":");
                    double min = 0;
                    double max = 0;
                    try {
                        // A value without a colon fails with ArrayIndexOutOfBoundsException and a
                        // non-number with NumberFormatException; both land in the catch below.
                        min = Double.parseDouble(valuePair[0]);
                        max = Double.parseDouble(valuePair[1]);

                        MinMax minMax = new MinMax(min, max);
                        filterByList.add(new VmFilterByNumericField(new VmAttribute(nameValue[0]), minMax));
                    } catch (Exception e) {
                        Log.log(ErrorCodes.INVALID_NUMERIC_FILTER, e.toString());
                        // Falls back to the exception's toString when it has no message, so the
                        // client always gets some text.
                        String msg = !StringUtils.isBlank(e.getMessage()) ? e.getMessage() : e.toString();
                        page.addError(Resource.createErrorBean(e, ErrorCodes.INVALID_NUMERIC_FILTER, msg));
                        // Stops at the first bad range; filters already appended stay in the list,
                        // but callers stop once they see false.
                        return false;
                    }
                }
            }
        }
        // Unless filter is overwritten set isDeleted = false by default
        if (addIsDeletedFilter) {
            // Unless an isDeleted entry said "both", exactly one isDeleted filter is added, false
            // by default, so deleted VMs are left out unless asked for.
            FilterByBooleanField boolFilter = new FilterByBooleanField(new VmAttribute("isDeleted"), isDeletedValue);
            filterByList.add(boolFilter);
        }
        return true;
    }

    /**
     * Returns the warehouse's latest-stat view of one VM, or null when the uuid has no instance id
     * or the hypervisor does not know the VM.
     */
    @Override
    public VirtualMachine getVm(String pelvemexUuid) {
        // check if we can find the vm in inventory
        String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
        if (vmId == null) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, pelvemexUuid);
            return null;
        }

        VirtualMachine vm = new VirtualMachine(new Uuid(pelvemexUuid));
        com.pelvemex.vm.VirtualMachine legacyVm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(vmId);
        if (legacyVm != null) {
            Map<String, List<SnapshotJob>> snapshotJobs = null;
            // Failures of the job and pinned-VM lookups are only logged and do not stop the
            // lookup.
            try {
                snapshotJobs = SnapshotManager.getInstance().getAllJobsAsMap();
            } catch (Exception ex) {
                logger.debug("Failed to getAllJobsAsMap(): " + Log.backtrace(ex));
            }

            Map<String, Integer> pinnedVmMap = null;
            try {
                pinnedVmMap = new GetPinned().pinnedVm(null);
            } catch (PersistenceException e) {
                Log.log(Log.Message.UI_GET_PINNED_VM_FAILED, e.toString());
            }

            // The warehouse is keyed by the hypervisor VM's own pelvemex uuid, and the cast
            // assumes the v300 adapter returns a v300 VirtualMachine.
            vm = (VirtualMachine) warehouse.fetchItemWithLatestStat(legacyVm.getPelvemexUuid(), new VmWarehouseAdapter300Impl());
            return vm;
        }
        return null;
    }

    /**
     * Returns minimal DTOs for the parent VMs that are not replicated, as reported by the
     * preferred replication config lookup; the list is empty when the uuid has no instance id.
     */
    @Override
    public List<VirtualMachine> getParentVmsNotReplicated(String pelvemexUuid) {
        List<VirtualMachine> vmDtos = new ArrayList<>();
        String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
        if (vmId == null) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, pelvemexUuid);
            return vmDtos;
        }

        List<com.pelvemex.vm.VirtualMachine> parentsNotReplicated = new ArrayList<>();
        // parentsNotReplicated starts empty and is filled by this call, which also returns the
        // preferred config.
        ReplVmConfiguration preferredConfig = getReplManager().getPreferredReplVmConfiguration(vmId, parentsNotReplicated);

        for (com.pelvemex.vm.VirtualMachine vm : parentsNotReplicated) {
            VirtualMachine vmDto = new VirtualMachine(new Uuid(vm.getPelvemexUuid()));

            // Each DTO carries only the instance id, the name, a disabled replication flag and the
            // preferred destination taken from the same preferred config.
            vmDto.getVmware().setInstanceUuids(Collections.singletonList(vm.uuid()));
            vmDto.getVmware().setName(vm.name());
            vmDto.getReplication().setIsEnabled(false);
            String preferredDestination = getReplManager().getPreferredReplDestination(preferredConfig);
            vmDto.getReplication().setPreferredDestinationId(preferredDestination);

            vmDtos.add(vmDto);
        }
        return vmDtos;
    }

    /*---------------------------------------------------------------------------------------------------
     * Below APIs may be applicable to v300 search as well. Need to review. 
     * Ideally these should be removed once v300 search API is full implemented. 
     * Call the corresponding v110 broker call to get/set/update data
     ---------------------------------------------------------------------------------------------------*/
    @Override
    public VmSoProxy getManagedEntity(Uuid meUuid) throws PelvemexException {
        // Passed unchanged to the shared v110 broker, as are the search, update and clone calls
        // below.
        return v110Broker.getManagedEntity(meUuid);
    }

    @Override
    public List<VmSoProxy> searchManagedEntities(MultivaluedMap<String, String> queryParameters) {
        return v110Broker.searchManagedEntities(queryParameters);
    }

    /**
     * Removes every replication config of the VM and then applies the system default to it; throws
     * when the uuid has no instance id.
     */
    @Override
    public void deleteReplConfig(String pelvemexUuid) throws PelvemexException {
        ReplManager rm = getReplManager();
        String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
        if (vmId == null) {
            throw new PelvemexException(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC.getFormattedMessage(pelvemexUuid));
        }

        // TODO: Check whether we need isManualRequested parameter.
        getReplManager().removeAllConfigsOfVm(vmId, true, false, false);
        // Runs after the removal, so the default is applied to a VM that has no configs left.
        rm.applySystemDefaultConfiguration(Lists.newArrayList(vmId));
    }

    /**
     * Deletes one outgoing replication config by id and reapplies the system default to its VM; a
     * system-default config is refused, and an id with no config only produces a debug log.
     */
    @Override
    public void deleteReplConfig(long replConfigId) throws PelvemexException {
        ReplManager rm = getReplManager();
        ReplVmConfiguration config = rm.findReplVmConfigurationByReplId(ReplManager.ReplVmConfigurationType.OUTGOING, replConfigId);
        // A null lookup result is not an error here; removal is still attempted.
        if (config != null && config.isSystemDefault()) {
            throw new PelvemexException(Log.Message.USER_ACTION_DELETE_DEFAULT_REPLICATION_CONFIG.getFormattedMessage());
        }

        logger.info("deleting replConfig: " + replConfigId);
        // TODO: Check whether we need isManualRequested parameter.
        ReplVmConfiguration deletedConfig = getReplManager().removeReplConfig(replConfigId, false, false);
        String vmName = "unknown";
        if (deletedConfig != null) {
            // One-shot configs are named in the audit log by their destination directory, the
            // others by VM name.
            if (deletedConfig.isOneShot()) {
                vmName = deletedConfig.getOneShotDestDir();
            } else {
                vmName = deletedConfig.getVmName();
            }
            Log.log(Log.Message.USER_ACTION_DELETE_REPL_CONFIG, ApiSessionContext.getApiSessionContext().getApiSessionUser(), vmName);

            // The default is reapplied through the removed config's vcenter instance uuid.
            getReplManager().applySystemDefaultConfiguration(Lists.newArrayList(deletedConfig.getVcenterInstanceUuid()));
        } else {
            logger.debug("Failed to delete because cannot find any ReplVmConfiguration for replId: " + replConfigId);
        }

    }

    /**
     * Creates an outgoing replication config for one VM and returns it as a DTO tagged with the
     * caller's uuid; throws on an unknown uuid, a VM missing from the warehouse, an existing
     * one-shot config, a missing path on an enabled config, or an existing config with a zero
     * replication id that is not disabled.
     */
    @Override
    public VirtualMachineReplicationConfig createReplConfig(VirtualMachineReplicationConfig newCfg, String pelvemexUuid) throws PelvemexException {
        ReplManager rm = getReplManager();

        // check if we can find the instance uuid in inventory
        String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
        if (vmId == null) {
            throw new PelvemexException(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC.getFormattedMessage(pelvemexUuid));
        }

        // get associated vm name
        VirtualMachine vm = getVm(pelvemexUuid);
        if (vm == null) {
            throw new PelvemexException("Unable to create the replication configuration for VM with id '" + vmId
                    + "'.  The VM id does not match any of the VMs in inventory.");
        }
        String vmName = vm.getVmware().getName();

        // find out if VM already has a oneshot configuration.
        if (rm.getOneshotIncomingReplVmConfigurations(vmId).size() > 0) {
            throw new PelvemexException("Unable to create the replication configuration for VM '" + vmName
                    + "'.  The VM id has an existing oneshot replication configuration.");
        }
        // Only a disabled config may omit the path; it is then created with an empty link id.
        if (!newCfg.getIsDisabled() && newCfg.getPath() == null) {
            throw new PelvemexException("Replication path is missing. Unable to configure replication for VM '" + vmName + "'.");
        }

        // The default outgoing config is removed first, so the database lookup that follows
        // decides between creating a config and reusing an existing one.
        ReplVmConfiguration vmDefaultConfig = rm.findDefaultOutgoingReplVmConfiguration(vmId);

        if (vmDefaultConfig != null) {
            List<String> vmIds = new ArrayList<>();
            vmIds.add(vmDefaultConfig.getVcenterInstanceUuid());
            rm.removeVmReplConfig(vmIds, false);
        }
        ReplVmConfiguration createdRc = rm.findAllOutgoingReplVmConfigurationInDB(vmId);
        VirtualMachineReplicationConfig result = null;

        if (createdRc == null) {
            // invoke createVmReplConfig to create the replication config.
            String replLinkId = "";
            if (newCfg.getPath() != null) {
                replLinkId = newCfg.getPath().getId();
            }

            // Called only when no outgoing config exists; the request's link id, alert threshold,
            // parent replication choice, system-default and disabled flags are passed through.
            rm.createVmReplConfig(vmId,
                    false,
                    replLinkId,
                    newCfg.getAlertThresholdMinutes(),
                    newCfg.isReplicateParentsRequested(),
                    newCfg.getIsSystemDefault(),
                    newCfg.getIsDisabled(),
                    false,
                    true,
                    Collections.EMPTY_LIST);
        } else if (createdRc.getReplId() == 0 && !createdRc.isDisabled()) {
            throw new PelvemexException("Unable to create the replication configuration for VM '" + vmName
                    + "'.  It has already been configured and has an invalid configuration Id.");
        }

        if (createdRc == null) {
            // After creation the config is read back as the VM's custom outgoing config and
            // adapted into the result.
            createdRc = rm.findCustomOutgoingReplVmConfiguration(vmId);
        }
        result = new VirtualMachineReplicationConfig();
        VirtualMachineReplConfigAdapter.adaptReplicationConfig(createdRc, result);
        result.setVmUuidReference(pelvemexUuid);

        return result;
    }

    /**
     * Returns a page with one Stats item of historical points between since and until; the page is
     * left empty when the uuid has no instance id or the stats query fails.
     */
    @Override
    public Page getTrendData(String pelvemexUuid, PageFilterSpec params) {
        Page page = new Page(params);
        List<VirtualMachineStat> dataPoints = new ArrayList<>();
        Stats<VirtualMachineStat> slicePack = new Stats<>();

        // check if we can find the vm in inventory
        String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
        if (vmId == null) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, pelvemexUuid);
            return page;
        }
        long startFindTime = System.currentTimeMillis();
        if (vmId != null) {
            String metricName = params.getFieldValueFromQueryMap("metric");
            // The "metric" query field picks which values each slice carries.
            Util.Metric metric = Util.toMetric(metricName);

            List<PerfStatsNormalizedVmDataPoint> tmpVm = null;
            List<PerfStatsNormalizedReplDataPoint> replDps = null;
            try {
                // All VM points in the window are read in ascending time; replication points are
                // read only for the ALL, BYTES_REMAINING and REPLICATION_RATE metrics, and those
                // use the page offset and limit.
                tmpVm = new GetPerfStatsVm().vmPerfStats(params.getSince(), params.getUntil(), DatabaseOperation.Ordering.ASCENDING, 0, vmId);
                if (metric == Util.Metric.ALL || metric == Util.Metric.BYTES_REMAINING || metric == Util.Metric.REPLICATION_RATE) {
                    replDps = new GetPerfStatsRepl().replPerfStats(params.getSince(), params.getUntil(), DatabaseOperation.Ordering.ASCENDING,// set least recent
                            page.getOffset(), page.getLimit(), vmId, null);
                }
                // VM and replication points are joined by sample time.
                dataPoints = convertToVMPerfSlice(tmpVm, metric, replDps);
            } catch (PersistenceException e) {
                Log.log(Log.Message.UI_GET_TREND_DATA_FAILED_PERSISTENCE_EXCEPTION, e.toString(), vmId);
                return page;
            }

            // TODO do this work in the database (UI PERF TAG)
            if (metric.equals(Util.Metric.LATENCY)) {
                // For latency, abnormal values are removed before the page is filled.
                dataPoints = (List<VirtualMachineStat>) AbnormalLatencyFilter.filterOutAbnormalLatencies(dataPoints);
            }
            if (CollectionUtils.isEmpty(dataPoints)) {
                // An empty result is logged only when the VM still exists, and the log is
                // throttled at a daily interval.
                if (VirtualMachineUtil.hasVirtualMachineByUuid(vmId)) {
                    LogThrottler.logMessage(Log.Message.UI_GET_TREND_DATA_FAILED_NULL_DATA_POINTS, LogInterval.DAY, vmId);
                }
            }
            slicePack.setSortedStats(dataPoints);

            // The page always holds one Stats item here, even when it has no points.
            page.setItems(Collections.singletonList(slicePack));
        }
        // Timed from after the uuid lookup.
        page.setCompletedIn(System.currentTimeMillis() - startFindTime);
        return page;
    }

    public ReplManager getReplManager() {
        // Every ReplManager instance this class uses comes from this accessor; snapshot and
        // hypervisor calls use the getInstance methods directly.
        return ReplManager.getInstance();
    }

    public HypervisorMultiplexor getHypervisorMultiplexor() {
        return HypervisorMultiplexor.getInstance();
    }

    public SnapshotManager getSnapshotManager() {
        return SnapshotManager.getInstance();
    }

    public SnapshotInventory getSnapshotInventory() {
        return SnapshotInventoryImpl.getInstance();
    }

    public UuidAssociation getUuidAssociation() {
        return UuidAssociation.getInstance();
    }

    @Override
    public void updateVm(VirtualMachine incomingVmWithNewValues, Set<String> propertiesToBeUpdated) throws PelvemexException {
        v110Broker.updateVm(incomingVmWithNewValues, propertiesToBeUpdated);
    }

    @Override
    public void updateSnapshotSchedule(VirtualMachine vm, VirtualMachineSnapshotSchedule ssSchedule, Set<String> propertiesTobeUpdated)
            throws PelvemexException {
        // Only VMs with live data may get a snapshot schedule.
        if (!vm.getIsLive()) {
            throw new PelvemexException("Unable to update snapshot schedule for VM '" + vm.getVmware().getName()
                    + "'.  Cannot set a snapshot schedule for VMs that do not contain live data.");
        }

        SnapshotJob snapshotJob = Adapter.toSnapshotJob(ssSchedule, vm);
        try {
            // The job is stored, refreshed and published under the session user, with the
            // lowercase schedule type name.
            SnapshotManager.getInstance().addAndUpdateJobsAndRefreshAndPublishEvent(Collections.singletonList(snapshotJob),
                    ApiSessionContext.getApiSessionContext().getApiSessionUser(), ssSchedule.getType().name().toLowerCase(), true);
        } catch (IOException e) {
            logger.debug("error creating schedule:" + Log.backtrace(e));
            throw new PelvemexException("Set snapshot schedule failed: " + e.toString());
        }

        // The lag check runs only for a system-default schedule that is a real schedule;
        // NonSchedule.INSTANCE is compared by identity.
        if (ssSchedule.getIsSystemDefaultSchedule() && (snapshotJob.getSchedule() != NonSchedule.INSTANCE)) {
            // a retention of -1 marks a non-active schedule
            boolean isActiveSchedule = ssSchedule.getRetentionSourceMinutes() != -1;
            String lagWarning = com.pelvemex.util.Util.getScheduleLagWarnings(ssSchedule.getType(), ssSchedule.getCronExpressions(),
                    isActiveSchedule);
            if (lagWarning != null) {
                // Thrown after the job has already been stored, so the caller gets the warning
                // while the schedule stays saved.
                throw new PelvemexException(lagWarning);
            }
        }
    }

    /**
     * Returns a page with one Stats item holding the current real-time point; the page is left
     * empty when the uuid has no instance id, the filesystem is not accepting files, or the
     * collector throws.
     */
    @Override
    public Page getLatestTrendData(String pelvemexUuid, PageFilterSpec params) {
        // check if we can find the vm in inventory
        String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
        Page page = new Page(params);

        if (vmId == null) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, pelvemexUuid);
        }
        List<VirtualMachineStat> dataPoints = new ArrayList<>();
        Stats<VirtualMachineStat> slicePack = new Stats<>();

        long startFindTime = System.currentTimeMillis();
        if (vmId != null) {

            Util.Metric metric = Util.toMetric(params.getFieldValueFromQueryMap("metric"));

            // if not writeable fail alert and return
            if (!com.pelvemex.util.Util.isRealstoreAcceptingFiles()) {
                Log.log(Log.Message.UI_GET_REALTIME_TREND_DATA_FAILED_FS_DOWN);
                return page;
            }
            PerfStatsNormalizedVmDataPoint dp = null;
            List<PerfStatsNormalizedReplDataPoint> replDps = null;
            try {
                // The current VM point comes from the real-time collector; replication points are
                // added only for the ALL, BYTES_REMAINING and REPLICATION_RATE metrics, as in the
                // historical trend call.
                dp = RealTimeCollector.getRealTimeCollector().vmPerfStatsCurrent(vmId);
                if (metric == Util.Metric.ALL || metric == Util.Metric.BYTES_REMAINING || metric == Util.Metric.REPLICATION_RATE) {
                    replDps = RealTimeCollector.getRealTimeCollector().replPerfStatsCurrent(vmId, pelvemexUuid, null);
                }
            } catch (Exception e) {
                Log.log(Log.Message.UI_GET_REALTIME_TREND_DATA_FAILED_PERSISTENCE_EXCEPTION, e.toString());
                return page;
            }

            // One slice is built from the single current point, with its replication points
            // attached.
            VirtualMachineStat perfSlice = dp.createVMPerfSlice(dp, metric, new Uuid(dp.vcenter_uuid), replDps);

            if (metric.equals(Util.Metric.LATENCY)) {
                // For latency the one point may be filtered out, leaving an empty Stats item.
                dataPoints = (List<VirtualMachineStat>) AbnormalLatencyFilter.filterOutAbnormalLatencies(Collections.singletonList(perfSlice));
            } else {
                dataPoints.add(perfSlice);
            }
            slicePack.setSortedStats(dataPoints);

            page.setItems(Collections.singletonList(slicePack));
        }
        page.setCompletedIn(System.currentTimeMillis() - startFindTime);
        return page;
    }

    /**
     * Resets the given VMs to the default snapshot schedule by deleting their per-period jobs,
     * then refreshes the warehouse and audits each change; VMs whose type forbids snapshots are
     * skipped and make the call throw at the end.
     */
    @Override
    public void updateSnapshotScheduleToDefault(List<String> pelvemexUUIDs) throws PelvemexException {
        Set<String> syntheticVMUuids = new HashSet<>();
        List<String> vmUUIDs = new ArrayList<>();

        // check if we can find the pelvemex uuids in inventory
        List<String> unmatchedPelvemexUuids = new ArrayList<>();
        // Unmapped uuids are collected and logged together; they are not part of the reset.
        for (String pelvemexUuid : pelvemexUUIDs) {
            String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
            if (vmId != null) {
                vmUUIDs.add(vmId);
            } else {
                unmatchedPelvemexUuids.add(pelvemexUuid);
            }
        }
        if (unmatchedPelvemexUuids.size() > 0) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC,
                    com.pelvemex.util.Util.listToString(unmatchedPelvemexUuids, "", 10));
        }

        // These checks run on the mapped ids only, so a request in which no uuid maps reaches the
        // size check with zero.
        com.pelvemex.util.Util.checkNotNull("uuids", vmUUIDs);
        com.pelvemex.util.Util.checkGreaterThanZero("request size", vmUUIDs.size());
        for (int i = 0; i < vmUUIDs.size(); i++) {
            String id = vmUUIDs.get(i);
            com.pelvemex.util.Util.checkNotNull("uuid " + i, id);

            com.pelvemex.vm.VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(id);
            // A VM whose type forbids snapshots is set aside; a VM the hypervisor does not know is
            // not set aside and is still reset.
            if (vm != null && !vm.syntheticType().snapshotAllowed()) {
                syntheticVMUuids.add(id);
            }
        }

        logger.debug("request reset to default for vm (list) with size:" + vmUUIDs.size() + ":"
                + com.pelvemex.util.Util.printableString(vmUUIDs, 32));
        List<SnapshotJob> weeklyJobs = new ArrayList<>();
        for (String uuid : vmUUIDs) {
            if (syntheticVMUuids.contains(uuid)) {
                continue;
            }

            // Each period's job id is the period name, an underscore and the instance id, so an id
            // "abc" yields jobs "Weekly_abc", "Daily_abc", "Hourly_abc", "Monthly_abc" and
            // "Quarterly_abc" for deletion.
            JobTarget target = new JobTarget(uuid, 1);
            SnapshotJob job = new SnapshotJob();
            job.setId("Weekly_" + uuid.toString());
            job.setTarget(target);
            weeklyJobs.add(job);
        }

        List<SnapshotJob> dailyJobs = new ArrayList<>();
        for (String uuid : vmUUIDs) {
            if (syntheticVMUuids.contains(uuid)) {
                continue;
            }

            JobTarget target = new JobTarget(uuid, 1);
            SnapshotJob job = new SnapshotJob();
            job.setId("Daily_" + uuid.toString());
            job.setTarget(target);
            dailyJobs.add(job);
        }

        List<SnapshotJob> hourlyJobs = new ArrayList<>();
        for (String uuid : vmUUIDs) {
            if (syntheticVMUuids.contains(uuid)) {
                continue;
            }

            JobTarget target = new JobTarget(uuid, 1);
            SnapshotJob job = new SnapshotJob();
            job.setId("Hourly_" + uuid.toString());
            job.setTarget(target);
            hourlyJobs.add(job);
        }

        List<SnapshotJob> monthlyJobs = new ArrayList<>();
        for (String uuid : vmUUIDs) {
            if (syntheticVMUuids.contains(uuid)) {
                continue;
            }

            JobTarget target = new JobTarget(uuid, 1);
            SnapshotJob job = new SnapshotJob();
            job.setId("Monthly_" + uuid.toString());
            job.setTarget(target);
            monthlyJobs.add(job);
        }

        List<SnapshotJob> quarterlyJobs = new ArrayList<>();
        for (String uuid : vmUUIDs) {
            if (syntheticVMUuids.contains(uuid)) {
                continue;
            }

            JobTarget target = new JobTarget(uuid, 1);
            SnapshotJob job = new SnapshotJob();
            job.setId("Quarterly_" + uuid.toString());
            job.setTarget(target);
            quarterlyJobs.add(job);
        }

        try {
            // Deleted in the order weekly, daily, hourly, quarterly, monthly; an IOException stops
            // the remaining deletions and is rethrown as a PelvemexException.
            SnapshotManager.getInstance().deleteJobs(weeklyJobs, false);
            SnapshotManager.getInstance().deleteJobs(dailyJobs, false);
            SnapshotManager.getInstance().deleteJobs(hourlyJobs, false);
            SnapshotManager.getInstance().deleteJobs(quarterlyJobs, false);
            SnapshotManager.getInstance().deleteJobs(monthlyJobs, false);
        } catch (IOException ioex) {
            logger.debug("Error resetting schedule:" + Log.backtrace(ioex));
            throw new PelvemexException("Reset snapshot schedule failed: " + ioex.toString());
        }

        // The warehouse is refreshed for every mapped id, including the ones set aside.
        if (!vmUUIDs.isEmpty()) {
            // get warehouse updated with the fact that we switched to the default schedule.
            SnapshotManager.getInstance().getWarehouseManagerService().refreshVm(vmUUIDs);
            SnapshotManager.getInstance().getWarehouseManagerService().updateWarehouseOnVmConfigeDeleted(vmUUIDs);
        }

        // Audit entries are written only for VMs the hypervisor knows that were not set aside.
        for (String uuid : vmUUIDs) {
            com.pelvemex.vm.VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(uuid);
            if (vm != null && !syntheticVMUuids.contains(uuid)) {
                Log.log(Log.Message.USER_ACTION_SNAPSHOT_SCHEDULE_DEFAULT, ApiSessionContext.getApiSessionContext().getApiSessionUser(),
                        vm.name());
            }
        }

        // Thrown after the other VMs were already reset, so part of the request has taken effect
        // when the caller sees this failure.
        if (syntheticVMUuids.size() > 0) {
            throw new PelvemexException(
                    "Set snapshot schedule failed: cannot set snapshot schedule to default for VMs that do not contain live data");
        }
    }

    @Override
    public Task createClone(String vmId, VirtualMachineCloneSpec vmCloneSpec) throws PelvemexException {
        return v110Broker.createClone(vmId, vmCloneSpec);
    }

    /**
     * Joins VM points with replication points that share the same sample time; the output keeps
     * the VM points' order.
     */
    private List<VirtualMachineStat> convertToVMPerfSlice(List<PerfStatsNormalizedVmDataPoint> vms, Util.Metric metric,
            List<PerfStatsNormalizedReplDataPoint> replDps) {
        List<VirtualMachineStat> s = new ArrayList<>();
        Iterator<PerfStatsNormalizedVmDataPoint> itr = vms.iterator();

        // Groups the replication points by their Date timestamp, so several points at one instant
        // stay together in one list.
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
            // Example: replication points at t1, t1 and t2 with VM points at t1 and t3 give a t1
            // slice with two replication points and a t3 slice with null.
            s.add(dp.createVMPerfSlice(dp, metric, new Uuid(dp.vcenter_uuid), replDpsByTime.get(dp.sample_ts)));
        }
        return s;
    }

    @Override
    public void updateReplConfig(VirtualMachine vm, VirtualMachineReplicationConfig newReplConfig,
            Set<String> propertiesToBeUpdated) throws PelvemexException {
        // Any missing argument or an empty property set makes the call a silent no-op.
        if (vm == null || newReplConfig == null || propertiesToBeUpdated == null || propertiesToBeUpdated.isEmpty()) {
            return;
        }

        String pelvemexUuid = vm.getUuid().getValue();
        String instanceUuid = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);

        ReplManager rm = getReplManager();
        Collection<ReplVmConfiguration> vmConfigs = rm.findAllOutgoingReplVmConfigurationsInDB(instanceUuid);

        // The VM must have exactly one outgoing config; none and several are both rejected.
        if (!CollectionUtils.isNotEmpty(vmConfigs)) {
            throw new PelvemexException("Unable to update replication configuration for VM '" + vm.getVmware().getName()
                    + "'.  No existing outgoing replication configuration found.");
        } else if (vmConfigs.size() != 1) {
            throw new PelvemexException("There are more than one existing outgoing replication configurations for VM '" + vm.getVmware().getName()
                    + "'.  Please use replaceReplicationConfigs API to update existing configurations.");
        }
        updateReplConfigProperties(pelvemexUuid, newReplConfig, propertiesToBeUpdated);
    }

    // update one property at a time.
    private void updateReplConfigProperties(String pelvemexUuid, VirtualMachineReplicationConfig newReplConfig,
            Collection<String> propertiesToBeUpdated) throws PelvemexException {
        // The constructor loads the VM's stored config, so property setters act on that config.
        ReplConfigVmsImpl rcImpl = new ReplConfigVmsImpl(getReplManager(), pelvemexUuid, newReplConfig);
        ReflectUtils ru = ReflectUtils.getInstance();
        // even though rcImpl is replication config impl, but we could still reuse
        // the getter/setter implementation info in broker for VM's replication config.
        BrokerImplInfo replImplInfo = new BrokerImplInfo(rcImpl);

        for (String aProperty : propertiesToBeUpdated) {
            // Properties are applied in the set's iteration order; an unsupported name throws, and
            // the properties applied before it stay applied.
            if (replImplInfo.isSetterImplemented(aProperty)) {
                // The value is read from the request DTO by field name and written through
                // rcImpl's setter, which is what calls ReplManager.
                Object fieldValue = ru.getFieldValue(newReplConfig, aProperty);
                ru.setFieldValue(rcImpl, aProperty, fieldValue);
                // The setters cannot throw a checked PelvemexException, so they store it instead. It
                // is read back and rethrown right after each property, so it is tied to the
                // property that caused it.
                PelvemexException te = rcImpl.getLastOperationException();
                if (te != null) {
                    throw te;
                }
            } else {
                throw new PelvemexException("Update of property " + aProperty + " is not supported.");
            }
        }
    }

    // consolidate all the operations on a single vm's replication config together
    protected class ReplConfigVmsImpl extends VirtualMachineReplicationConfig {

        /**
         * Assigned only at the end of the constructor, so any setter the adapter calls while
         * copying the stored config in updates only the inherited fields and does not reach
         * ReplManager.
         */
        private ReplManager replMgr;
        /**
         * Holds only the most recent failure; it is cleared when read.
         */
        private PelvemexException lastOperationException;
        private String vmId;
        /**
         * May be null when the request has no path; it is passed to every ReplManager call to
         * select the config of this link.
         */
        private String replLinkId;

        // retrieve the ReplVmConfiguration for the vm.
        protected ReplConfigVmsImpl(ReplManager rm, String pelvemexUuid, VirtualMachineReplicationConfig incomingReplConfig)
                throws PelvemexException {
            // An unmapped uuid is both logged and thrown.
            this.vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
            if (this.vmId == null) {
                Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, pelvemexUuid);
                throw new PelvemexException(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC.getFormattedMessage(pelvemexUuid));
            }
            DatastoreReplicationPath path = incomingReplConfig.getPath();
            this.replLinkId = (path != null ? path.getId() : null);
            //construct existing replication config for this vm using replLinkId.
            ReplVmConfiguration vmConfig = rm.findAllOutgoingReplVmConfigurationInDB(vmId, replLinkId);
            VirtualMachineReplConfigAdapter.adaptReplicationConfig(vmConfig, this);
            this.replMgr = rm;
        }

        @Override
        public void setIsSystemDefault(boolean isSystemDefault) {
            // Each setter calls ReplManager first, stores a failure instead of throwing, then
            // updates the inherited field anyway.
            if (this.replMgr != null) {
                try {
                    replMgr.setConfigSystemDefault(vmId, replLinkId, isSystemDefault, true);
                } catch (PelvemexException te) {
                    lastOperationException = te;
                }
            }
            super.setIsSystemDefault(isSystemDefault);
        }

        @Override
        public void setIsDisabled(boolean isDisabled) {
            if (this.replMgr != null) {
                try {
                    replMgr.setVmCustomConfigDisabled(vmId, replLinkId, isDisabled, true, true);
                } catch (PelvemexException te) {
                    lastOperationException = te;
                }
            }
            super.setIsDisabled(isDisabled);
        }

        @Override
        public void setIsPaused(boolean enabled) {
            if (this.replMgr != null) {
                try {
                    // The pause flag is applied through a one-element VM list.
                    replMgr.pauseVmReplication(Collections.singletonList(vmId), replLinkId, enabled, true);
                } catch (PelvemexException te) {
                    lastOperationException = te;
                }
            }
            super.setIsPaused(enabled);
        }

        @Override
        public void setAlertThresholdMinutes(int lagAlertThresholdInMin) {
            if (this.replMgr != null) {
                try {
                    replMgr.setLagThresholdInMinutes(vmId, replLinkId, lagAlertThresholdInMin, true, true);
                } catch (PelvemexException te) {
                    lastOperationException = te;
                }
            }
            super.setAlertThresholdMinutes(lagAlertThresholdInMin);
        }

        @Override
        public void setPath(DatastoreReplicationPath apiReplLink) {
            // Unlike the other setters, the inherited path is set only when the ReplManager update
            // succeeds.
            if (replMgr != null) {
                try {
                    // check if the destination is known
                    ReplLink replLink = replMgr.findReplLink(apiReplLink.getId());
                    if (replLink == null) {
                        String link = apiReplLink.getDisplayName();
                        // The error message names the link by display name, falling back to the id
                        // when the name is null or empty.
                        if (link == null || link.isEmpty()) {
                            link = apiReplLink.getId();
                        }
                        throw new PelvemexException("Unable to look up replication destination '" + link + "'.");
                    }

                    replMgr.updatePathForVmReplConfig(Collections.singletonList(vmId), replLink.getId(), true, true);

                    // The API link object is filled from the found link before it is stored.
                    com.pelvemex.repl.Adapter.adaptReplLink(replLink, apiReplLink);

                    super.setPath(apiReplLink);

                } catch (PelvemexException te) {
                    lastOperationException = te;
                }
            }
        }

        /**
         * Reads and clears the stored failure so each one is reported once, logging its backtrace
         * when present.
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

    @Override
    public FilterScope getFilterScope() {
        // Always returns null; VM scope data comes only from the PageFilterSpec overload.
        return null;
    }

    @Override
    public String createVmListDownloadableUrl(VirtualMachineDownloadableReportFilter filter) throws PelvemexException {
        // Always throws, as does the stats report variant below, so neither downloadable report
        // URL is available through this broker.
        throw new PelvemexException("This method is not implemented for VMstore.");
    }

    @Override
    public String createStatsDownloadableUrl(String pelvemexUuid, VirtualMachineStatDownloadableReportFilter filter) throws PelvemexException {
        throw new PelvemexException("This method is not implemented for VMstore.");
    }

}
