/*
 * Serves the v310 REST calls on virtual machines by turning each request, keyed by a pelvemexUuid,
 * into calls on singleton managers for the warehouse, replication, snapshot jobs, high frequency
 * snapshots, QoS, histograms, clones and migration, then adapting the results into DTOs or a Page.
 * Lookups usually first map the pelvemexUuid to an instance uuid through UuidAssociation and raise
 * ResourceNotFoundException when no mapping exists. Replication and snapshot policy changes pass
 * validateVmsAllowServiceGroupPolicyChange before anything is written, and many end with a
 * warehouse refresh of the touched VMs. The static warehouse and the lazily cached snapshotManager
 * are shared by every instance.
 */
package com.pelvemex.broker.impl.v310;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.ObjectFieldFilter;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v310.ApiSessionContext;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.BrokerImplInfo;
import com.pelvemex.api.rest.v310.broker.VirtualMachineBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.ConnectionException;
import com.pelvemex.api.rest.v310.dto.EntityTargetType;
import com.pelvemex.api.rest.v310.dto.FilterScope;
import com.pelvemex.api.rest.v310.dto.FilterSpec;
import com.pelvemex.api.rest.v310.dto.MultiErrorPelvemexException;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.PageFilterSpec;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.PolicyErrorStatFilterSpec;
import com.pelvemex.api.rest.v310.dto.Task;
import com.pelvemex.api.rest.v310.dto.TaskFilterSpec;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.ValidationException.ValidationExceptionType;
import com.pelvemex.api.rest.v310.dto.VirtualMachineFilterSpec;
import com.pelvemex.api.rest.v310.dto.domain.Snapshot;
import com.pelvemex.api.rest.v310.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v310.dto.domain.VmFilterScope;
import com.pelvemex.api.rest.v310.dto.domain.beans.HighFrequencySnapshotConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorType;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.dto.domain.beans.histogram.VirtualMachineHistogram;
import com.pelvemex.api.rest.v310.dto.domain.beans.migration.VirtualMachineMigrationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.Stats;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.VirtualMachineStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineBackupScheduleInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.TestRelocateVmsInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineAffinityRule;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineCloneSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineDownloadableReportFilter;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineQoSConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineRelocateSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineStatDownloadableReportFilter;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSyncSpec;
import com.pelvemex.api.rest.v310.resource.VirtualMachineCloneUtil;
import com.pelvemex.api.rest.vcommon.dto.MinMax;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.api.rest.vcommon.dto.PelvemexWarning;
import com.pelvemex.api.rest.vcommon.dto.PelvemexWarningException;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiCredentials;
import com.pelvemex.api.rest.vcommon.dto.warehouse.FilterBy;
import com.pelvemex.api.rest.vcommon.dto.warehouse.SortFilterAttribute;
import com.pelvemex.api.rest.vcommon.dto.warehouse.VmAttribute;
import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.api.sorting.comparator.ComparatorReflectUtil;
import com.pelvemex.api.sorting.comparator.InvalidParameterValueException;
import com.pelvemex.broker.impl.v310.adapter.VirtualMachineApiAdapter;
import com.pelvemex.broker.impl.v310.adapter.VirtualMachineReplConfigAdapter;
import com.pelvemex.collector.Collector;
import com.pelvemex.collector.RealTimeCollector;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.collector.SnapshotInventoryNotReadyException;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PerfStatsNormalizedReplDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetPerfStatsRepl;
import com.pelvemex.db.transactions.GetPerfStatsVm;
import com.pelvemex.histogram.HistogramManagerImpl;
import com.pelvemex.histogram.model.Histogram;
import com.pelvemex.histogram.model.HistogramManager;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.client.ThriftServerCommunicationException;
import com.pelvemex.ipc.generated.Performance;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotFormat;
import com.pelvemex.ipc.generated.SnapshotKind;
import com.pelvemex.ipc.generated.VirtualMachineFileFlags;
import com.pelvemex.job.JobService;
import com.pelvemex.job.NonSchedule;
import com.pelvemex.job.TaskException;
import com.pelvemex.job.relocate.RelocateVmOffloadWorkflow;
import com.pelvemex.job.relocate.RelocateVmWorkflow;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.runtime.WorkflowResult;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.job.syncvm.model.SyncVmParam;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.management.PelvemexSystemManagedObjects;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.platform.config.ApplianceManagerImpl;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.dataTransfer.GetSnapshotFilter;
import com.pelvemex.platform.dataTransfer.InParamSo;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.platform.dataTransfer.ReplicationState;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.qos.QoSManagerImpl;
import com.pelvemex.qos.model.QoSConfigException;
import com.pelvemex.qos.model.QoSManager;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.rbac.model.UserRole;
import com.pelvemex.recovery.RecoveryManager;
import com.pelvemex.recovery.RecoveryManagerImpl;
import com.pelvemex.repl.RemoteCopyManager;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.repl.ReplicationType;
import com.pelvemex.repl.common.CommonReplErrorCode;
import com.pelvemex.rposnapshot.RPOSnapshotManagerImpl;
import com.pelvemex.rposnapshot.model.RPOSnapshot;
import com.pelvemex.rposnapshot.model.RPOSnapshotException;
import com.pelvemex.rposnapshot.model.RPOSnapshotManager;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.SystemHealthStatus;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.SharedDiskMode;
import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachineCapability;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineType;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.config.VmConfigException;
import com.pelvemex.vm.config.VmConfigManagerImpl;
import com.pelvemex.vm.v310.Adapter;
import com.pelvemex.vm.vcenter.SnapshotPelvemexUuid;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.transport.TTransportException;
import org.azeckoski.reflectutils.ReflectUtils;
import org.joda.time.DateTime;

/**
 * The outer class holds no instance fields, only the static ones below. The public and protected
 * getXxx accessors wrap manager singletons, so a subclass that overrides one changes every method
 * that goes through that accessor. Code that calls getInstance() directly, such as
 * SnapshotManager.getInstance() in createSnapshotSchedule, keeps using the real singleton.
 */
public class VirtualMachineBrokerImpl implements VirtualMachineBroker {

    // Logging
    protected static Logger logger = Logger.getLogger("api");
    /**
     * Shared by every broker instance and every request. getVms, getVm and isVmPinned all read
     * through it, and the long poll in getVms waits on the monitor that VmWarehouseImpl hands out
     * for its updates.
     */
    private static Warehouse<VirtualMachine> warehouse = new VmWarehouseImpl();
    /**
     * Filter value, matched ignoring case, that asks for both states of a BOOLEAN attribute. No
     * filter is added for that attribute, and for isDeleted it also drops the default
     * isDeleted=false filter.
     */
    private static final String BOTH = "both";
    /**
     * Attribute types that buildFilterList turns into filters. A SortFilterAttribute not
     * applicable to VmAttribute is skipped without error.
     */
    private static final Class<?>[] applicableFilterAttrTypes = new Class<?>[] { VmAttribute.class };

    /**
     * Lazily filled by getSnapshotManager and replaceable through setSnapshotManager. Being
     * static, one replacement affects all instances until it is reset.
     */
    private static SnapshotManager snapshotManager = null;

    /**
     * Refreshes after a change go through this accessor. It fetches the WarehouseManagerService
     * singleton on each call rather than caching it.
     */
    public WarehouseManagerService getWarehouseManagerService() {
        return WarehouseManagerService.getInstance();
    }

    @Override
    public VmFilterScope getFilterScope(VirtualMachineFilterSpec params) throws Page.PaginationException {
        validateParamsFields(params);
        List<FilterBy> filterList = null;
        VmFilterScope dtoObject = new VmFilterScope();
        com.pelvemex.warehouse.vm.VmFilterScope domainObject = (com.pelvemex.warehouse.vm.VmFilterScope) warehouse
                .getFilterScope(filterList);
        domainObject.adaptToDto(dtoObject);
        return dtoObject;
    }

    /**
     * Runs one of three warehouse queries into a Page. Top contributors are fetched when the query
     * type is a TOP_DOCS variant sorted by a metric; otherwise a long-polled latest-stats query
     * runs unless all stats are asked for, in which case a full-stats query runs. Filters come
     * from buildFilterList, and paging links, field stripping and the elapsed time are added after
     * the query filled the page.
     */
    @Override
    public Page getVms(VirtualMachineFilterSpec params) throws PelvemexException {
        validateParamsFields(params);

        // A request whose deleted flag is anything other than NOT_FOUND is refused while
        // SystemHealthStatus reports the performance database down. A NOT_FOUND request goes on
        // even then.
        if (PageFilterSpec.IncludeFlagType.NOT_FOUND != params.getDeleted() && SystemHealthStatus.isPerfDbDown()) {
            throw new PelvemexException("Performance database is not accessible.");
        }

        Page page = new Page(params);
        // startAt measures the whole call, long-poll waits included, and becomes completedIn.
        long startAt = System.currentTimeMillis();

        PageFilterSpec.PaginationQueryType queryType = params.getQueryType();
        // Example: queryType TOP_DOCS_BY_TIME with sortedBy naming a metric gives true. The same
        // type with a blank sortedBy, or with a field that Util.toMetric maps to NONE, gives false
        // and falls through to the latest-stats branch.
        boolean getTopContributors = (queryType != null
                && (queryType == PageFilterSpec.PaginationQueryType.TOP_DOCS_BY_LATEST_TIME
                        || queryType == PageFilterSpec.PaginationQueryType.TOP_DOCS_BY_TIME))
                && (!StringUtils.isBlank(params.getSortedBy())
                        && Util.toMetric(params.getSortedBy()) != Util.Metric.NONE);

        SortBy sortBy = null;
        // The sort attribute is built from sortedBy as given, blank or not, and the order string
        // is mapped by BaseComparator.Sort.toSortType.
        VmAttribute sortedAttribute = new VmAttribute(params.getSortedBy());
        BaseComparator.Sort sortOrder = BaseComparator.Sort.toSortType(params.getSortOrder());
        if (sortedAttribute != null) {
            sortBy = new VmSortBy(sortedAttribute, sortOrder);
        }

        OffsetBy<?> offsetBy = null;
        // Only POSITION, NAME and UUID offsets produce an OffsetBy; any other type leaves it null.
        // A POSITION value is parsed through toString and Integer.valueOf, so a non-numeric value
        // throws NumberFormatException out of this method.
        switch (params.getOffsetType()) {
        case POSITION:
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

        // since is read once and passed unchanged to every branch, including each pass of the long
        // poll.
        Date since = params.getSince();
        List<FilterBy> filterByList = new ArrayList<FilterBy>();
        // The filter list built here serves the top-contributor and full-stats branches; the
        // long-poll branch rebuilds it on every pass.
        boolean hasNoError = buildFilterList(params, page, filterByList);
        if (hasNoError) {
            if (getTopContributors) {
                // Top contributors take a single query at the since date with sortBy and the
                // offset, with no waiting.
                warehouse.findItemsWithStatsAt(page, since, filterByList, sortBy, offsetBy, params.getLimit(),
                        new VmWarehouseAdapter310Impl(), true);
            } else if (!params.getAllStats()) {
                // Long poll: wait for warehouse updates until items are found or the timeout runs out
                long longPollTimeout = params.getTimeout();
                // startTime anchors the remaining-time computation at the end of each pass, so the
                // total wait stays near params.getTimeout() however often the monitor wakes.
                long startTime = System.currentTimeMillis();
                do {
                    // Rebuilding the list each pass matters when only since is set:
                    // buildFilterList then uses a new Date() as the upper bound, so each pass sees
                    // VMs updated up to the moment of that query.
                    filterByList = new ArrayList<FilterBy>();
                    hasNoError = buildFilterList(params, page, filterByList);
                    if (!hasNoError) {
                        break;
                    }

                    warehouse.findItemsWithLatestStats(page, since, filterByList, sortBy, offsetBy, params.getLimit(),
                            params.isRefresh(), new VmWarehouseAdapter310Impl());
                    // A timeout of zero or less gives exactly one query. Otherwise the loop ends
                    // as soon as a query returns at least one VM.
                    if (longPollTimeout <= 0 || !page.getItems().isEmpty()) {
                        break;
                    }

                    // wait releases the monitor and returns on a notify or after longPollTimeout
                    // ms; an InterruptedException is swallowed and the loop just recomputes the
                    // remaining time. longPollTimeout is always positive here, so wait(0), which
                    // would block indefinitely, is not reached.
                    Object monitor = VmWarehouseImpl.getWarehouseUpdateMonitor();
                    synchronized (monitor) {
                        try {
                            monitor.wait(longPollTimeout);
                        } catch (InterruptedException e) {
                        }
                    }

                    // Example: timeout 30000 ms with 12000 ms elapsed since startTime leaves 18000
                    // ms for the next wait. Once elapsed time reaches the timeout the value is
                    // zero or less, and the loop exits without querying again after that wake.
                    longPollTimeout = params.getTimeout() - (System.currentTimeMillis() - startTime);
                } while (longPollTimeout > 0);
            } else {
                // Full stats take an OffsetByPosition, so this cast needs offsetBy to be null or a
                // position offset; a NAME or UUID offset makes it throw ClassCastException.
                warehouse.findItemsWithFullStats(page, params.getSince(), filterByList, sortBy,
                        (OffsetByPosition) offsetBy, params.getLimit(), new VmWarehouseAdapter310Impl());
            }

            // Next and previous links are derived from params together with the page's state after
            // the query filled it.
            page.calculateNextUrl(params);
            page.calculatePrevUrl(params);

            long timeSpan = System.currentTimeMillis() - startAt;
            logger.debug("Warehouse getVms() completed in " + timeSpan + " ms and got " + page.getItems().size()
                    + " VMs");
            // When the request carries an ObjectFieldFilter, the filtered fields are stripped from
            // the page items before it is returned.
            if (ObjectFieldFilter.hasFilter()) {
                ObjectFieldFilter.get().strip(page);
            }
            page.setCompletedIn(timeSpan);
        }

        return page;
    }

    /**
     * Appends to filterByList one FilterBy per usable filter attribute of params, plus a
     * time-window filter and, unless turned off, an isDeleted filter. A malformed numeric range
     * throws PaginationException; every other path returns true.
     */
    private boolean buildFilterList(PageFilterSpec params, Page page, List<FilterBy> filterByList)
            throws Page.PaginationException {
        Date since = params.getSince();
        Date until = params.getUntil();
        // A time window is added when either bound is set, on lastUpdatedTime in epoch
        // milliseconds. Example: since at 1000 ms with no until becomes the range 1000 to the
        // current time; with only until, the range starts at epoch 0. With neither bound no time
        // filter is added.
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
        // By default only non-deleted VMs are returned: the isDeleted filter is added with false
        // unless the request gives isDeleted as true, selecting deleted VMs only, or as both,
        // which removes the filter.
        boolean addIsDeletedFilter = true;
        boolean isDeletedValue = false;

        List<SortFilterAttribute> filterAttributes = params.getFilterAttributeList();
        for (SortFilterAttribute filterAttr : filterAttributes) {
            // Attributes of other types are skipped silently.
            if (!SortFilterAttribute.isAttributeApplicable(filterAttr, applicableFilterAttrTypes)) {
                continue;
            }

            String attributeName = filterAttr.getAttributeName();
            String attributeValue = filterAttr.getAttributeStringValue();
            FilterBy.FilterByFieldType filterByType = filterAttr.getAttributeFilterByType();
            // A blank value means the attribute is not filtered at all.
            if (StringUtils.isBlank(attributeValue)) {
                continue;
            }
            switch (filterByType) {
            case STRING: {
                filterByList.add(new VmFilterByStringField(filterAttr, attributeValue));
                break;
            }
            case BOOLEAN: {
                // For any BOOLEAN attribute, both adds no filter; only for isDeleted does it also
                // cancel the default filter.
                if (BOTH.equalsIgnoreCase(attributeValue)) {
                    if ("isDeleted".equals(attributeName)) {
                        addIsDeletedFilter = false;
                    }
                } else {
                    // Boolean.parseBoolean is true only for true in any letter case, so a value
                    // such as yes or 1 filters for false. isDeleted is held back and added once
                    // after the loop; other attributes get their filter now.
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
                // Values are comma separated and trimmed; a display name is mapped to its enum
                // constant name, and any other token is kept as trimmed. Example: Running, vmware,
                // foo becomes RUNNING, VMWARE and foo. The set drops duplicates, so paused,PAUSED
                // yields one entry.
                Set<String> enumStates = new HashSet<String>();
                for (String enumState : attributeValue.split(",")) {
                    enumState = enumState.trim();
                    if ("Not configured".equalsIgnoreCase(enumState)) {
                        enumState = ReplicationState.NOT_CONFIGURED.name();
                    } else if ("Paused".equalsIgnoreCase(enumState)) {
                        enumState = ReplicationState.PAUSED.name();
                    } else if ("Running".equalsIgnoreCase(enumState)) {
                        enumState = ReplicationState.RUNNING.name();
                    }

                    // This second mapping runs on every token, also on one the first mapping
                    // already replaced. A replaced ReplicationState name never equals a hypervisor
                    // name, so a token changes at most once.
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

            // Unlike ENUM, schedule tokens are neither trimmed nor mapped, so sched1, sched2 gives
            // sched1 and the second name with a leading space.
            case ENUM_SNAPSHOT_SCHEDULES: {
                Set<String> states = new HashSet<String>();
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
                // Both bounds are parsed as doubles. Example: 10:20.5 gives MinMax(10.0, 20.5). A
                // value without a colon, such as 10, fails on valuePair[1] with
                // ArrayIndexOutOfBoundsException, and a non-number fails in parseDouble; both are
                // logged and rethrown as PaginationException INVALID_NUMERIC_FILTER. Parts after
                // the second are ignored.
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
                    // The exception message is used when present, else its toString, so an index
                    // error still yields readable text.
                    String msg = StringUtils.isBlank(e.getMessage()) ? e.toString() : e.getMessage();
                    throw new Page.PaginationException(ErrorCodes.INVALID_NUMERIC_FILTER, msg);
                }
                break;
            }
            }
        }

        // The isDeleted filter goes last, after all attribute filters.
        if (addIsDeletedFilter) {
            FilterByBooleanField boolFilter = new FilterByBooleanField(new VmAttribute("isDeleted"), isDeletedValue);
            filterByList.add(boolFilter);
        }

        return true;
    }

    /**
     * Resolves the VM in two steps: the pelvemexUuid must have an instance uuid in
     * UuidAssociation, and the warehouse must hold an item for it. A miss in either throws
     * ResourceNotFoundException, so callers receive a non-null VM or an exception. The item
     * carries the latest stats and is stripped by any active ObjectFieldFilter.
     */
    @Override
    public VirtualMachine getVm(String pelvemexUuid) throws ResourceNotFoundException {
        String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
        if (vmId == null) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, new Object[] { pelvemexUuid });
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }
        VirtualMachine vm = new VirtualMachine(new Uuid(pelvemexUuid, ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE));
        // The warehouse is keyed by the pelvemexUuid here, not by the instance uuid just looked
        // up.
        vm = (VirtualMachine) warehouse.fetchItemWithLatestStat(pelvemexUuid, new VmWarehouseAdapter310Impl());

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

        // Unlike getVm, an unknown pelvemexUuid gives an empty list after logging, not an
        // exception.
        String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
        if (vmId == null) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, new Object[] { pelvemexUuid });
            return vmDtos;
        }

        List<com.pelvemex.vm.VirtualMachine> parentsNotReplicated = new ArrayList<com.pelvemex.vm.VirtualMachine>();
        // parentsNotReplicated is an out-parameter filled by the replication manager while it
        // picks the preferred configuration. The returned configuration is used only to compute
        // each parent's preferred destination.
        ReplVmConfiguration preferredConfig = getReplManager().getPreferredReplVmConfiguration(vmId,
                parentsNotReplicated);
        for (com.pelvemex.vm.VirtualMachine vm : parentsNotReplicated) {
            // Each parent becomes a minimal DTO: uuid, a one-element instance uuid list, name and
            // replication marked disabled; other fields keep their defaults.
            VirtualMachine vmDto = new VirtualMachine(new Uuid(vm.getPelvemexUuid()));
            vmDto.getVmware().setInstanceUuids(Collections.singletonList(vm.uuid()));
            vmDto.getVmware().setName(vm.name());
            vmDto.getReplication().setIsEnabled(false);
            // The destination depends only on preferredConfig, so every parent in the list gets
            // the same value.
            String preferredDestination = getReplManager().getPreferredReplDestination(preferredConfig);
            vmDto.getReplication().setPreferredDestinationId(preferredDestination);
            vmDtos.add(vmDto);
        }
        return vmDtos;
    }

    /**
     * Deletes replication configuration of one VM. With incomingOnly only its non-migration
     * incoming configuration goes; otherwise all its configurations and its high frequency
     * snapshot configuration go. Either way default replication is then picked up again for the
     * VM. A configuration tied to a failover group, incoming or outgoing, blocks both modes.
     */
    @Override
    public void deleteReplConfig(String pelvemexUuid, boolean incomingOnly) throws PelvemexException {
        // The service-group check runs first with isCreate false, so the VM's capability is not
        // validated. It rejects VMs managed by a service group before anything else is looked up.
        validateVmsAllowServiceGroupPolicyChange(Collections.singletonList(pelvemexUuid),
                VirtualMachineCapability.VirtualMachineCapabilityType.REPLICATION, false);

        ReplManager rm = getReplManager();
        // The policy check skips uuids without an instance uuid, so for an unknown VM the
        // not-found error comes from the check below.
        String vmId = getUuidAssociation().getInstanceUuid(pelvemexUuid);
        // A blank instance uuid is treated like a missing one.
        if (StringUtils.isBlank(vmId)) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, new Object[] { pelvemexUuid });
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }
        try {
            // Both directions are checked even when incomingOnly is true, so an outgoing
            // configuration in a failover group also blocks deleting the incoming one.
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
                // A migration configuration is left alone: with incomingOnly, a VM whose only
                // incoming configuration is a migration gets the same error as one with none.
                if (incomingReplConfig != null && !incomingReplConfig.isMigration()) {
                    getReplManager().removeReplConfig(incomingReplConfig.getReplId(), false, true);
                } else {
                    throw new PelvemexException("VM (" + pelvemexUuid
                            + " ) does not have any incoming replication configurations to delete.");
                }
            } else {
                // All configurations of the VM are removed first; the RPO snapshot configuration
                // is then deleted only when one exists, so its absence is not an error.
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
            // The same exception object is rethrown after the warehouse refresh above, so callers
            // see the original type and message.
            logger.debug(Log.backtrace(e));
            throw e;
        } catch (Exception e) {
            // Any other failure loses its type and cause here; only its message travels on in a
            // new PelvemexException.
            logger.debug(Log.backtrace(e));
            throw new PelvemexException(e.getMessage());
        }
        // Default replication is picked up again for this VM in both modes. The call follows the
        // try, and every catch rethrows, so it is skipped whenever the removal failed.
        Collection<String> vmIds = new ArrayList<String>();
        vmIds.add(vmId);
        try {
            rm.pickupDefaultReplicationForSpecificVMs(vmIds);
        } catch (Exception e) {
            throw new PelvemexException(e.getMessage());
        }
    }

    /**
     * Deletes one replication configuration by id after proving it belongs to this VM. An outgoing
     * match must not be the system default, must belong to the VM's instance uuid and must have no
     * failover group; an incoming match must also not be a migration. If removal of an id found in
     * neither direction returns null, a ValidationException reports it as not found. Success
     * audits the deletion and picks up default replication for the configuration's VM.
     */
    @Override
    public void deleteReplConfig(String pelvemexUuid, long replConfigId) throws PelvemexException {
        validateVmsAllowServiceGroupPolicyChange(Collections.singletonList(pelvemexUuid),
                VirtualMachineCapability.VirtualMachineCapabilityType.REPLICATION, false);

        String vmId = getUuidAssociation().getInstanceUuid(pelvemexUuid);
        if (StringUtils.isBlank(vmId)) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, new Object[] { pelvemexUuid });
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }

        // The audit name is the API session user, or the internal audit user name when there is no
        // session context.
        String userName = ApiSessionContext.getApiSessionContext() != null
                ? ApiSessionContext.getApiSessionContext().getApiSessionUser()
                : RbacManagerImpl.getInstance().getInternalOpAuditEventUserName();

        // Validate Replication config id is associated to the VM
        ReplManager rm = getReplManager();
        // The outgoing direction is looked up first; the incoming one is consulted only when no
        // outgoing configuration has this id.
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
                // A configuration of another VM and one managed by a failover group get the same
                // INVALID_DATA error, naming the id and pelvemexUuid.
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

                // A matching incoming migration configuration is refused here;
                // deleteMigrationConfigIncoming is the method that removes those.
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
            // The boolean arguments match those in the incomingOnly path of the other
            // deleteReplConfig. Any failure, in the removal or the RPO cleanup, is rethrown as a
            // PelvemexException carrying only the message.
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
            // For the audit entry a one-shot configuration is identified by its destination
            // directory, any other by its VM name.
            if (deletedConfig.isOneShot()) {
                vmName = deletedConfig.getOneShotDestDir();
            } else {
                vmName = deletedConfig.getVmName();
            }
            Log.log(Log.Message.USER_ACTION_DELETE_REPL_CONFIG, new Object[] { userName, vmName });
            Collection<String> vmIds = new ArrayList<String>();
            // Default pickup uses the instance uuid recorded in the deleted configuration, which
            // the checks above tied to this VM when the configuration was found in either
            // direction.
            vmIds.add(deletedConfig.getVcenterInstanceUuid());
            try {
                rm.pickupDefaultReplicationForSpecificVMs(vmIds);
            } catch (Exception e) {
                throw new PelvemexException(e.getMessage());
            }
        } else {
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA,
                    "ReplVmConfiguration was not found by replId: " + replConfigId + " for the VM.");
        }
    }

    /**
     * Creates an outgoing replication configuration for a VM, first removing any default outgoing
     * one, and returns the stored configuration adapted to the API form with the VM reference set.
     * An outgoing configuration already in the database is returned as stored, without newCfg
     * being applied, unless its id is 0 while it is enabled, which fails.
     */
    @Override
    public VirtualMachineReplicationConfig createReplConfig(VirtualMachineReplicationConfig newCfg, String pelvemexUuid) throws PelvemexException {
        logger.debug(newCfg);
        // isCreate true makes the policy check also validate that the VM permits replication.
        validateVmsAllowServiceGroupPolicyChange(Collections.singletonList(pelvemexUuid),
            VirtualMachineCapability.VirtualMachineCapabilityType.REPLICATION, true);
        ReplManager rm = getReplManager();

        // The association check comes after the policy check, which skips uuids without an
        // instance uuid, so the not-found error for an unknown VM comes from here.
        String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
        if (vmId == null) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, new Object[]{pelvemexUuid});
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }

        // getVm throws rather than returning null, so a VM missing from the warehouse ends the
        // call with ResourceNotFoundException here.
        VirtualMachine vm = getVm(pelvemexUuid);
        if (vm == null) {
            throw new PelvemexException("Unable to create the replication configuration for VM with id '" + vmId
                + "'.  The VM id does not match any of the VMs in inventory.");
        }
        String vmName = vm.getVmware().getName();

        // Any one-shot incoming configuration blocks creation.
        if (rm.getOneshotIncomingReplVmConfigurations(vmId).size() > 0) {
            throw new PelvemexException("Unable to create the replication configuration for VM '" + vmName
                + "'.  The VM id has an existing oneshot replication configuration.");
        }
        // A path is required only for an enabled configuration; a disabled one may be created
        // without a path and then keeps replLinkId as the empty string.
        if (!newCfg.getIsDisabled() && newCfg.getPath() == null) {
            throw new PelvemexException("Replication path is missing. Unable to configure replication for VM '" + vmName + "'.");
        }

        // a default outgoing configuration is replaced by the new one
        ReplVmConfiguration vmDefaultConfig = rm.findDefaultOutgoingReplVmConfiguration(vmId);
        // The default configuration is removed before anything is created; if that removal fails,
        // the call ends with nothing created.
        if (vmDefaultConfig != null) {
            List<String> vmIds = new ArrayList<>();
            vmIds.add(vmDefaultConfig.getVcenterInstanceUuid());
            try {
                rm.removeVmReplConfig(vmIds, false);
            } catch (Exception e) {
                throw new PelvemexException(e.getMessage());
            }
        }

        ReplVmConfiguration createdRc = rm.findAllOutgoingReplVmConfigurationInDB(vmId);
        VirtualMachineReplicationConfig result = null;
        if (createdRc == null) {
            String replLinkId = "";
            if (newCfg.getPath() != null) {
                replLinkId = newCfg.getPath().getId();
            }
            try {
                // The new configuration takes the path id, threshold, parent, default and disabled
                // flags from newCfg. Pausing is a second call, so a failure there leaves the
                // configuration created but not paused; both failures surface as PelvemexException
                // with the message only.
                rm.createVmReplConfig(vmId, newCfg.isTgcServiceGroupDefault(), replLinkId,
                    newCfg.getAlertThresholdMinutes(), newCfg.isReplicateParentsRequested(),
                    newCfg.getIsSystemDefault(), newCfg.getIsDisabled(), false, false, Collections.emptyList());
                if (newCfg.getIsPaused()) {
                    rm.pauseVmReplication(Collections.singletonList(vmId), replLinkId, true, false);
                }
            } catch (Exception e) {
                throw new PelvemexException(e.getMessage());
            }
        } else if (createdRc.getReplId() == 0L && !createdRc.isDisabled()) {
            // An existing configuration with id 0 that is not disabled is refused; a disabled one
            // with id 0 is returned as is.
            throw new PelvemexException("Unable to create the replication configuration for VM '" + vmName
                + "'.  It has already been configured and has an invalid configuration Id.");
        }

        // After a fresh creation the stored configuration is read back as the custom outgoing one;
        // an existing configuration found above is used directly.
        if (createdRc == null) {
            createdRc = rm.findCustomOutgoingReplVmConfiguration(vmId);
        }
        result = new VirtualMachineReplicationConfig();
        // The result reflects the stored configuration, not newCfg; the VM reference and a
        // warehouse refresh by instance uuid follow the adaptation.
        VirtualMachineReplConfigAdapter.adaptReplicationConfig(createdRc, result);
        result.setVmUuidReference(pelvemexUuid);
        getWarehouseManagerService().refreshVm(Arrays.asList(vmId));
        return result;
    }

    /**
     * Returns historical stats for one VM from the performance database as a Page holding one
     * Stats item. VM data points are read ascending within since and until, using the page's
     * offset and limit, and joined with replication points when the metric needs them. A
     * PersistenceException is logged and answered with the page as built so far, without items or
     * completedIn.
     */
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

        long startFindTime = System.currentTimeMillis();
        if (vmId != null) {
            String metricName = params.getMetric();
            Util.Metric metric = Util.toMetric(metricName);
            // Pinned state comes from the warehouse before the query and is applied to every data
            // point.
            boolean isPinned = isVmPinned(pelvemexUuid);
            try {
                // The page's offset and limit go straight into the database query, so paging
                // happens there, not in memory.
                List<PerfStatsNormalizedVmDataPoint> tmpVm = new GetPerfStatsVm().vmPerfStats(params.getSince(), params.getUntil(),
                    DatabaseOperation.Ordering.ASCENDING, page.getOffset(), page.getLimit(), vmId);
                List<PerfStatsNormalizedReplDataPoint> replDps = null;
                // replication data points are only needed for replication metrics
                if (metric == Util.Metric.ALL || metric == Util.Metric.BYTES_REMAINING
                    || metric == Util.Metric.REPLICATION_RATE) {
                    // Only ALL, BYTES_REMAINING and REPLICATION_RATE need replication points; for
                    // other metrics replDps stays null and no replication data is attached.
                    replDps = getHistoricReplDataPoints(page, metric, vmId, params);
                }
                dataPoints = convertToVMPerfSlice(tmpVm, metric, false, isPinned, replDps);
            } catch (PersistenceException e) {
                Log.log(Log.Message.UI_GET_TREND_DATA_FAILED_PERSISTENCE_EXCEPTION, new Object[]{e.toString(), vmId});
                return page;
            }
            // For LATENCY the list is replaced by AbnormalLatencyFilter's result, cast back to
            // VirtualMachineStat.
            if (metric.equals(Util.Metric.LATENCY)) {
                dataPoints = (List<VirtualMachineStat>) AbnormalLatencyFilter.filterOutAbnormalLatencies(dataPoints);
            }
            // An empty result for a VM that still exists is logged through LogThrottler with
            // LogInterval.DAY for this vmId, so repeated polls do not repeat the message each
            // time.
            if (CollectionUtils.isEmpty(dataPoints) && VirtualMachineUtil.hasVirtualMachineByUuid(vmId)) {
                LogThrottler.logMessage(Log.Message.UI_GET_TREND_DATA_FAILED_NULL_DATA_POINTS, LogInterval.DAY, vmId);
            }
            // Even an empty list yields one Stats item, so the page has exactly one element on
            // this path.
            slicePack.setSortedStats(dataPoints);
            page.setItems(Collections.singletonList(slicePack));
        }
        page.setCompletedIn(System.currentTimeMillis() - startFindTime);
        return page;
    }

    /**
     * A single replDestination takes precedence over the replLinkIds list; with neither, the
     * result is empty. Example: replDestination L1 and replLinkIds [L2, L3] give [L1].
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

    /**
     * Maps the requested replication link ids to destination ids and reads replication points for
     * the VM with the same time range, order, offset and limit as the VM query. Lists.transform
     * returns a lazy view, so the ReplManager lookup runs whenever an element is read, and a blank
     * or unknown link id appears as a null element rather than being dropped.
     */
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

    /**
     * A VM missing from the warehouse counts as not pinned; only PinnedType.PINNED gives true.
     */
    private boolean isVmPinned(String pelvemexUuid) {
        boolean isPinned = false;
        VirtualMachine vm = (VirtualMachine) warehouse.fetchItemWithLatestStat(pelvemexUuid, new VmWarehouseAdapter310Impl());
        if (vm != null) {
            isPinned = vm.getPinnedType() != null && vm.getPinnedType() == VirtualMachine.PinnedType.PINNED;
        }
        return isPinned;
    }

    /**
     * Each accessor below fetches its singleton anew on every call, except getSnapshotManager,
     * which caches.
     */
    public ReplManager getReplManager() {
        return ReplManager.getInstance();
    }

    public HypervisorMultiplexor getHypervisorMultiplexor() {
        return HypervisorMultiplexor.getInstance();
    }

    /**
     * The first call caches SnapshotManager.getInstance() in the static field; after
     * setSnapshotManager(null) the next call looks it up again.
     */
    public SnapshotManager getSnapshotManager() {
        if (snapshotManager == null) {
            snapshotManager = SnapshotManager.getInstance();
        }
        return snapshotManager;
    }

    /**
     * Replaces the shared cache for all broker instances. Methods that call
     * SnapshotManager.getInstance() directly, such as createSnapshotSchedule,
     * deleteSnapshotSchedule and bulkUpdateSnapshotSchedule, are not affected.
     */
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


    /**
     * Creates a CUSTOM snapshot schedule for one VM: validates the VM and the schedule, converts
     * it to a SnapshotJob, stores it with the session user and returns the job adapted back to a
     * schedule. The VM checks run first, so a deleted or non-live VM fails before the schedule
     * itself is examined.
     */
    @Override
    public VirtualMachineSnapshotSchedule createSnapshotSchedule(VirtualMachine vm, VirtualMachineSnapshotSchedule newSnapshotSchedule) throws PelvemexException {

        validateVmForSnapshotScheduleOperations(vm, newSnapshotSchedule, true);
        try {
            // Schedule validation needs the instance uuid because stored job ids end with it; an
            // IOException while listing jobs becomes a PelvemexException.
            String vmId = getUuidAssociation().getInstanceUuid(vm.getUuid().getUuid());
            validateSnapshotSchedule(vmId, newSnapshotSchedule, true);
        } catch (IOException e) {
            throw new PelvemexException(e);
        }

        SnapshotJob snapshotJob = Adapter.toSnapshotJob(newSnapshotSchedule, vm);
        try {
            // The user name comes from the API session, or is empty without one. The assert runs
            // only when assertions are enabled; without them an empty name is passed on.
            String userName = (ApiSessionContext.getApiSessionContext() != null ? ApiSessionContext.getApiSessionContext().getApiSessionUser() : StringUtils.EMPTY);
            assert StringUtils.isNotBlank(userName) : "API userName must not be blank";
            SnapshotManager.getInstance().addAndUpdateJobs(snapshotJob, newSnapshotSchedule.getType(), userName);
        } catch (IOException e) {
            logger.debug("error creating schedule:"+ Log.backtrace(e));
            throw new PelvemexException("Create snapshot schedule failed: "+ Util.getMessage(e));
        }

        // The response is built from the SnapshotJob, not from newSnapshotSchedule.
        return Adapter.toSnapshotSchedule(snapshotJob);
    }

    /**
     * Deletes one custom snapshot schedule of a VM by name. Schedule ids take the form
     * name_instanceUuid, so a name without an underscore is completed first; example: nightly for
     * instance uuid abc becomes nightly_abc, while a name already containing an underscore is used
     * unchanged. A schedule still used by a replication configuration, or missing among the VM's
     * custom jobs, is refused.
     */
    @Override
    public void deleteSnapshotSchedule(VirtualMachine vm, String scheduleName) throws PelvemexException {
        try {

            // A null schedule turns off the capability, consistency and disk checks in the VM
            // validation, leaving the deletion, uuid, existence, service-group and live-data
            // checks.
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

            // The in-use check runs before the job search, so a referenced name fails with IN_USE
            // before it is looked up among the custom jobs.
            validateSnapshotScheduleInUse(scheduleName, vmInstanceUuid);

            // Only the VM's custom jobs are searched; a name matching none of them gives
            // INVALID_DATA.
            List<SnapshotJob> customJobs = SnapshotManager.getInstance().getCustomSnapshotJobsForVm(vmInstanceUuid);

            if (CollectionUtils.isEmpty(customJobs)) {
                throw new ValidationException(ValidationExceptionType.INVALID_DATA,
                    "Cannot find the snapshot schedule with name " + scheduleName);
            }

            SnapshotJob jobToDelete = null;

            // Ids are compared exactly, so letter case must match.
            for (SnapshotJob job : customJobs) {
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
            // ValidationException passes through unchanged; every other failure is logged and
            // wrapped with a Delete snapshot schedule failed prefix.
            throw e;
        } catch (Exception e ) {
            logger.debug("error deleting schedule:"+ Log.backtrace(e));
            throw new PelvemexException("Delete snapshot schedule failed: "+ Util.getMessage(e));
        }
    }

    /**
     * Checks a schedule against naming rules and per-VM limits read from Constants, defaulting to
     * 5 custom and 5 enabled schedules. Create accepts only a new CUSTOM, non-default schedule
     * with a free, non-predefined name without underscores. Update needs a CUSTOM schedule to
     * exist and keeps the enabled count within its limit. A retention source of -1 exempts the
     * request from the enabled limit.
     */
    private void validateSnapshotSchedule(String vmId, VirtualMachineSnapshotSchedule newSnapshotSchedule, boolean isCreate) throws PelvemexException, IOException {
        int maxCustom = Constants.getAsInt("pelvemex.snapshot.schedule.custom.max", 5);
        int maxEnable = Constants.getAsInt("pelvemex.snapshot.schedule.enabled.max", 5);
        if (newSnapshotSchedule == null) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, "Snapshot schedule is missing");
        }
        if (newSnapshotSchedule.getType() == null) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, "Snapshot schedule type is missing");
        }
        // Create example with the defaults: a VM already holding 5 custom schedules gets
        // LIMIT_REACHED even for a schedule with retention source -1. With 4 custom but 5 enabled,
        // a new schedule with retention source other than -1 also gets LIMIT_REACHED, while one
        // with -1 goes on to the duplicate check.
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
            // Predefined names are rejected ignoring case, so a custom schedule called daily is
            // refused.
            String[] allPredefinedValues = StringUtils.splitByWholeSeparator("HOURLY, DAILY, WEEKLY, MONTHLY, QUARTERLY",
                ", ");
            for (String s : allPredefinedValues) {
                if (name.equalsIgnoreCase(s)) {
                    throw new ValidationException(
                        ValidationExceptionType.INVALID_DATA,
                        "HOURLY, DAILY, WEEKLY, MONTHLY, QUARTERLY, CUSTOM are pre-defined scheduled names (case insensitive).  Please select a different name.");
                }
            }
            // An underscore would break the name_instanceUuid id form that
            // countCustomAndEnableSchedule splits on.
            if ( name.indexOf("_")!=-1){
                throw new ValidationException(ValidationExceptionType.INVALID_DATA, "Snapshot schedule name cannot contain '_' character");
            }

            int[] countResult = {0, 0};
            // countResult is filled in place: index 0 counts custom schedules of the VM, index 1
            // its enabled ones, and duplicate is the VM's job whose name part equals name exactly.
            SnapshotJob duplicate = countCustomAndEnableSchedule(vmId, name, countResult);

            // Limits are checked before the duplicate, so a VM at the custom limit gets
            // LIMIT_REACHED even for a name that already exists.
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
                // Predefined types are looked up by their stored prefix; example: DAILY gives
                // Daily.
                name = getVirtualMachineSnapshotScheduleTypePrefix(newSnapshotSchedule.getType());
            }

            int[] countResult = {0, 0};
            SnapshotJob duplicate = countCustomAndEnableSchedule(vmId, name, countResult);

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
     * Returns each literal without its last character, dropping the trailing underscore; example:
     * Daily_ has length 6, and substring(0, 5) gives Daily. CUSTOM and any other type give null.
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

	// snapshot schedules

	/*
	 * Counts the VM's custom (non predefined) schedules into countResult[0] and its
	 * schedules with retention enabled into countResult[1].
	 * Returns the VM's snapshot job with the given schedule name, if any.
	 */
	private SnapshotJob countCustomAndEnableSchedule(String vmId, String scheduleName, int[] countResult) throws IOException, ValidationException {
		try {
			// Every stored job of every VM is scanned, so the cost grows with all jobs on the
			// system, not just this VM's.
			List<SnapshotJob> snapshotJobs = SnapshotManager.getInstance().getAllJobs();
			SnapshotJob duplicateJob = null;
			for (SnapshotJob job : snapshotJobs) {
				String scheduleId = job.getId();
				// Token 0 is read as the schedule name and token 1 as the instance uuid, so job
				// ids are taken to have the form name_uuid. The VM part is compared ignoring case,
				// the name exactly. Example: id Daily_ABC with vmId abc counts toward this VM, is
				// not counted as custom, and counts as enabled when its retention is not -1.
				String[] tokens = StringUtils.splitByWholeSeparator(scheduleId, "_");
				// Return the snapshot job with the same name as the given schedule
				if (scheduleName.equals(tokens[0]) && vmId.equalsIgnoreCase(tokens[1])) {
					// There is no break, so with several matching jobs the last one in the list is
					// returned.
					duplicateJob = job;
				}

				if (vmId.equalsIgnoreCase(tokens[1])) {
					// A name counts as predefined when its upper-cased form is one of this list's
					// names; e.g. "daily" becomes "DAILY", which is found, so it is not counted,
					// while "nightly" is counted as custom.
					if (!Arrays.asList("HOURLY", "DAILY", "WEEKLY", "MONTHLY", "QUARTERLY").contains(tokens[0].toUpperCase())) {
						countResult[0]++;
					}
					if (job.getRetentionMinutes() != -1) {
						countResult[1]++;
					}
				}
			}
            return duplicateJob;
    	} catch (IOException e) {
    		logger.debug("Failed to getAllJobsAsMap(): " + Log.backtrace(e));
    		throw e;
    	}
    }

	/**
	 * Checks that a VM can take a snapshot schedule change, in this order: not deleted, has a
	 * pelvemexUuid, a GENERIC hypervisor is not asked for APP_CONSISTENT or VM_CONSISTENT, the VM
	 * exists with a disk check when retention source is kept, the service-group policy allows it,
	 * and it holds live data.
	 */
	protected void validateVmForSnapshotScheduleOperations(VirtualMachine vm, VirtualMachineSnapshotSchedule ssSchedule, boolean isCreate) throws PelvemexException {
		assertNotDeleted(vm);

		if (vm.getUuid() == null || StringUtils.isBlank(vm.getUuid().getUuid())) {
			throw new PelvemexException("Unable to update snapshot schedule for VM '" + vm.getVmware().getName() +
					"'.  The VM is missing a Pelvemex Uuid.");
		}

		final String pelvemexUuid = vm.getUuid().getUuid();

		boolean checkCapability = false;
		if (ssSchedule != null) {
			// The capability check is requested only when both retention values differ from -1;
			// example: source 60 and destination -1 gives false.
			if (ssSchedule.getRetentionDestinationMinutes() != -1 &&
					ssSchedule.getRetentionSourceMinutes() != -1) {
				checkCapability = true;
			}

			// The consistency check applies only when the DTO has vmware details carrying the
			// hypervisor type; a VM without them skips it.
			if (vm.getVmware() != null && vm.getVmware().getHypervisorType() == HypervisorType.GENERIC
					&& (ssSchedule.getConsistency() == VirtualMachineSnapshotSchedule.SnapshotConsistency.APP_CONSISTENT
							|| ssSchedule.getConsistency() == VirtualMachineSnapshotSchedule.SnapshotConsistency.VM_CONSISTENT)) {
				com.pelvemex.api.rest.v310.dto.UnsupportedOperationException ex = new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException(
						"App consistent snapshots are not supported by Generic VM.");
				// Log.log returns the formatted text, which is written again at debug level; the
				// exception keeps its fixed message.
				logger.debug(Log.log(Log.Message.UNSUPPORTED_SNAPSHOT_OPERATION, vm.getVmware().getHypervisorType(), ssSchedule.getConsistency(),
						vm.getUuid()));
				throw ex;
			}
		}

		// doRequireDiskCheck supplies the second flag and isCreate is passed through as the third.
		com.pelvemex.util.Util.validateHasVmByPelvemexUuid(pelvemexUuid, doRequireDiskCheck(ssSchedule), isCreate);
		validateVmsAllowServiceGroupPolicyChange(Collections.singletonList(pelvemexUuid), VirtualMachineCapability.VirtualMachineCapabilityType.SNAPSHOT, checkCapability);
		// The live-data check comes last, so a non-live VM may first fail one of the shared
		// validations above.
		if (!vm.getIsLive()) {
			throw new PelvemexException(
					"Unable to update snapshot schedule for VM '" + vm.getVmware().getName() +
					"'.  Cannot set a snapshot schedule for a VM that do not contain live data.");
		}
	}

	/**
	 * True only for a non-null schedule whose retention source is not -1; example: -1 or a null
	 * schedule gives false.
	 */
	public boolean doRequireDiskCheck(VirtualMachineSnapshotSchedule ssSchedule) {
        boolean doRequiredDiskCheck = false;
        if (ssSchedule != null) {
            if (ssSchedule.getRetentionSourceMinutes() != -1) {
                doRequiredDiskCheck = true;
            }
        }

        return doRequiredDiskCheck;
    }

	/*
	 * createSnapshotJob for the vm and sched
	 * @param propertiesTobeUpdated is ignored
	 *
	 */
	@Override
	public void updateSnapshotSchedule(
			VirtualMachine vm,
			VirtualMachineSnapshotSchedule ssSchedule,
			Set<String> propertiesTobeUpdated)
					throws PelvemexException, PelvemexWarningException {
		// The returned job is dropped; only exceptions report the outcome, including a
		// PelvemexWarningException after the job was stored.
		updateSnapshotScheduleImpl(vm, ssSchedule, false/*adaptJobOnly*/);
	}

	/**
	 * Validates one schedule change for a VM and converts it to a SnapshotJob. The job is stored
	 * only when adaptJobOnly is false, leaving storage to the caller in bulk mode. A job whose
	 * schedule is NonSchedule.INSTANCE is first checked against replication configurations that
	 * use it.
	 */
	protected SnapshotJob updateSnapshotScheduleImpl(
			VirtualMachine vm,
			VirtualMachineSnapshotSchedule ssSchedule,
			boolean adaptJobOnly) throws PelvemexException, PelvemexWarningException {

		validateVmForSnapshotScheduleOperations(vm, ssSchedule, false);
		// Stays "" only if the lookup throws, and in that case the method leaves through the
		// PelvemexException.
		String vmInstanceUuid = "";
        try {
            // The instance uuid feeds both the schedule validation and the in-use check, since
            // stored ids end with it.
            vmInstanceUuid = getUuidAssociation().getInstanceUuid(vm.getUuid().getUuid());
            validateSnapshotSchedule(vmInstanceUuid, ssSchedule, false);
		} catch (IOException e) {
			throw new PelvemexException(e);
		}

		SnapshotJob snapshotJob = Adapter.toSnapshotJob(ssSchedule, vm);
		// Only a job with NonSchedule gets the in-use check; a job that keeps a schedule may stay
		// referenced by replication.
		if ( NonSchedule.INSTANCE.equals( snapshotJob.getSchedule() ) ) {
			validateSnapshotScheduleInUse( snapshotJob.getId(), vmInstanceUuid );
		}

		// Add snapshot job only if
		// a. it is individual updateSnapshotSchedule call.
		// or
		// b. it is ssSchedules belong to
		// bulkUpdateSnapshotSchedule call, and all validations have been passed.
		if (!adaptJobOnly) {
			try {
				// Same session-user rule as createSnapshotSchedule, but here the cached
				// getSnapshotManager() is used, so setSnapshotManager affects this path.
				final String userName = ApiSessionContext.getApiSessionContext() != null ? ApiSessionContext.getApiSessionContext().getApiSessionUser() : "";
	            assert StringUtils.isNotBlank(userName) : "API userName must not be blank";
	            getSnapshotManager().addAndUpdateJobs(snapshotJob, ssSchedule.getType(), userName);
			} catch (IOException e) {
				logger.debug("error creating schedule:" + Log.backtrace(e));
				throw new PelvemexException("Set snapshot schedule failed: " + Util.getMessage(e));
			}
		}

		// For a system default schedule that is not NonSchedule, the lag warning is raised after
		// the job has been stored in single mode. A PelvemexWarningException therefore does not mean
		// the update failed, but the caller gets no job back.
		if (ssSchedule.getIsSystemDefaultSchedule() && snapshotJob.getSchedule() != NonSchedule.INSTANCE) {
			String lagWarning = com.pelvemex.util.Util.getScheduleLagWarnings(ssSchedule);
			if (lagWarning != null) {
				throw new PelvemexWarningException(lagWarning);
			}
		}

		return snapshotJob;
	}

	@VisibleForTesting
	void validateSnapshotScheduleInUse( final String scheduleName, final String vmInstanceUuid ) throws ValidationException {
		if ( getSnapshotManager().checkIfScheduleisInUse(scheduleName, vmInstanceUuid) ) {
			throw new ValidationException(ValidationException.ValidationExceptionType.IN_USE, "Snapshot schedule is in use by at least one of the VM's replicationConfigs. ");
		}
	}

	/**
	 * Set the schedules of the VMs and return the collected errors and warnings.
	 * */
	@Override
	public Map<String, List<?>> bulkUpdateSnapshotSchedule(
			List<String> vmPelvemexUuids,
			List<VirtualMachineSnapshotSchedule> newSnapshotSchedules) {

		// The result map has the keys error and warning; both lists are present even when empty.
		Map<String, List<?>> results = new HashMap<>();
		List<PelvemexError> errors = new ArrayList<>();
		List<PelvemexWarning> warnings = new ArrayList<>();

		// All five predefined types are pre-filled and a CUSTOM list is added when first needed;
		// every type in the map, even one with an empty list, is passed to addAndUpdateJobs after the loop.
		Map<VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType, List<SnapshotJob>> snapshotJobsByType = new HashMap<>();
		snapshotJobsByType.put(VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.HOURLY, new ArrayList<SnapshotJob>());
		snapshotJobsByType.put(VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.DAILY, new ArrayList<SnapshotJob>());
		snapshotJobsByType.put(VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.WEEKLY, new ArrayList<SnapshotJob>());
		snapshotJobsByType.put(VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.MONTHLY, new ArrayList<SnapshotJob>());
		snapshotJobsByType.put(VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.QUARTERLY, new ArrayList<SnapshotJob>());
		Map<VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType, Boolean> warningScheduleTypeMap = new HashMap<>();

		// i only drives a trace line every 50 VMs.
		int i = 0;
		for (String tUuid : vmPelvemexUuids) {
			i++;
			if (i % 50 == 0) {
				logger.trace("bulkUpdateSnapshotSchedule finished preparation for " + i + " VM");
			}
			try {
				// A VM that cannot be found adds one error and skips all its schedules; other VMs
				// continue.
				VirtualMachine vm = getVm(tUuid);

				for (VirtualMachineSnapshotSchedule ssSchedule : newSnapshotSchedules) {
					try {
						// adaptJobOnly true validates and converts without storing; jobs are
						// grouped by schedule type and stored after the loop, one call per type.
						SnapshotJob snapshotJob = updateSnapshotScheduleImpl(
								vm,
								ssSchedule,
								true/*adaptJobOnly*/);

						snapshotJobsByType.computeIfAbsent(ssSchedule.getType(), type -> new ArrayList<SnapshotJob>()).add(snapshotJob);
					} catch (PelvemexWarningException we) {
						// The job passed validation and only the lag warning kept it from being
						// returned, so it is adapted again here and stored with the others.
						try {
							snapshotJobsByType.computeIfAbsent(ssSchedule.getType(), type -> new ArrayList<SnapshotJob>())
									.add(Adapter.toSnapshotJob(ssSchedule, vm));
						} catch (Exception ex) {
							errors.add(Resource.createv310ErrorBeanFromErrorMessage(ex.getMessage(), tUuid));
						}
						// Only record once for each schedule type
						if (warningScheduleTypeMap.get(ssSchedule.getType()) == null) {
							String lagWarning = com.pelvemex.util.Util.getScheduleLagWarnings(ssSchedule);
							if (lagWarning != null) {
								PelvemexWarning pelvemexWarning = new PelvemexWarning(lagWarning);
								warnings.add(pelvemexWarning);
								warningScheduleTypeMap.put(ssSchedule.getType(), Boolean.TRUE);
							}
						}
					} catch (PelvemexException e) {
						// A failing schedule adds an error for its VM; the VM's other schedules
						// still run.
						errors.add(Resource.createv310ErrorBeanFromPelvemexException(e, tUuid, null));
					}
				}
			} catch (ResourceNotFoundException rnfe) {
				errors.add(Resource.createv310ErrorBeanFromPelvemexException(rnfe, tUuid, "VM cannot be found"));
			}
		}
		// Without a session context the internal audit user is named, unlike
		// createSnapshotSchedule, which falls back to an empty name.
		String userName = ApiSessionContext.getApiSessionContext() == null
				? RbacManagerImpl.getInstance().getInternalOpAuditEventUserName()
				: ApiSessionContext.getApiSessionContext().getApiSessionUser();

		// Each type's list is stored in its own call. An IOException for one type adds an error
		// with no target id and the remaining types are still stored, so types stored earlier stay
		// saved.
		for (VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType scheduleType : snapshotJobsByType.keySet()) {
			try {
				List<SnapshotJob> snapshotJobs = snapshotJobsByType.get(scheduleType);
				SnapshotManager.getInstance().addAndUpdateJobs(snapshotJobs, scheduleType, userName);
			} catch (IOException e) {
				logger.debug("error creating schedule: " + Log.backtrace(e));
				errors.add(Resource.createv310ErrorBeanFromErrorMessage(e.toString(), ""));
			}
		}

		results.put("error", errors);
		results.put("warning", warnings);
		return results;
	}

	/**
	 * Return a page holding the current real-time stats of the VM.
	 *
	 */
	@Override
	public Page getLatestTrendData(String pelvemexUuid, VirtualMachineFilterSpec params) throws ResourceNotFoundException, Page.PaginationException {

		validateParamsFields(params);
		// Same uuid mapping as getTrendData, but the Page here holds at most one data point, read
		// from the real-time collector instead of the database.
		String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
		if (vmId == null) {
			Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, pelvemexUuid);
			throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
		}

        Page page = new Page(params);
        List<VirtualMachineStat> dataPoints = new ArrayList<VirtualMachineStat>();
        Stats<VirtualMachineStat> slicePack = new Stats<VirtualMachineStat>();

        long startFindTime = System.currentTimeMillis();

        if (vmId != null) {

			Util.Metric metric = Util.toMetric(params.getMetric());

			// Real-time trend data failures are logged and answered with the
			// empty page instead of an exception.
			if (!com.pelvemex.util.Util.isRealstoreAcceptingFiles()) {
				Log.log(Log.Message.UI_GET_REALTIME_TREND_DATA_FAILED_FS_DOWN);
				return page;
			}

			PerfStatsNormalizedVmDataPoint dp = null;
			List<PerfStatsNormalizedReplDataPoint> replDps = null;
			try {
				// The current VM point comes from RealTimeCollector; any exception while reading
				// it or the replication points is logged and answered with a page without items.
				dp = RealTimeCollector.getRealTimeCollector().vmPerfStatsCurrent(vmId);

				// We need to fetch Repl stats as well when metric is all,
				// BYTES_REMAINING and REPLICATION_RATE
				if (metric == Util.Metric.ALL || metric == Util.Metric.BYTES_REMAINING || metric == Util.Metric.REPLICATION_RATE) {
					// Unlike getTrendData, link ids stay ids and are filtered: blank ids and ids
					// with no ReplLink are dropped, so replPerfStatsCurrent receives only known
					// links. Example: [L1, blank, unknown] becomes [L1].
					List<String> filteredReplDest = Lists.newArrayList(Iterables.filter(getReplDestinationsFromFilterSpec(params),
						new Predicate<String>(){
						   @Override
						   public boolean apply(String input) {
							   if (StringUtils.isNotBlank(input)
									   && getReplManager().findReplLink(input) != null) {
								   return true;
							   }
							   return false;
						   }
					   }));

					replDps = RealTimeCollector.getRealTimeCollector().replPerfStatsCurrent(vmId, pelvemexUuid, filteredReplDest);
				}
			} catch (Exception e) {
				Log.log(Log.Message.UI_GET_REALTIME_TREND_DATA_FAILED_PERSISTENCE_EXCEPTION, e.toString());
				return page;
			}

			// Pinned state is read from the warehouse after the collector call.
			boolean isPinned = isVmPinned(pelvemexUuid);
			Uuid uuid = new Uuid(dp.vcenter_uuid, ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE);
			// createVMPerfSlice310 is called with null in place of a data point and false for top
			// contributors; the replication points are passed as read, possibly null.
			VirtualMachineStat perfSlice = dp.createVMPerfSlice310(null, metric, uuid, false, isPinned, replDps);

			// For LATENCY the single slice goes through AbnormalLatencyFilter, whose result
			// replaces the list; other metrics keep the slice as it is.
			if (metric.equals(Util.Metric.LATENCY)) {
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
     * Resets VMs to the system default replication configuration in two phases. Each VM is checked
     * and, unless it already has a default outgoing configuration, stripped of all its
     * configurations; then default replication is picked up for the stripped VMs together and
     * verified. A VM with any incoming configuration stops the whole call with
     * IllegalArgumentException.
     */
    @Override
    public void resetReplicationConfigToDefault(List<String> vmPelvemexUuids) throws PelvemexException {

        // The policy check runs on the whole list before anything changes, so one VM managed by a
        // service group rejects the entire request.
        validateVmsAllowServiceGroupPolicyChange(vmPelvemexUuids, VirtualMachineCapability.VirtualMachineCapabilityType.REPLICATION, false);

        ReplManager rm = getReplManager();
        Collection<String> vmIds = Lists.newArrayList();
        if (vmPelvemexUuids.isEmpty()) {
        	throw new IllegalArgumentException("Invalid input vmPelvemexUuids. At least one Virtual Machine id should be specified.");
        }
        // #1 validate each vm (conditions for successful pickup of default replication)
        for (String pelvemexUuid : vmPelvemexUuids) {
        	String vmId =  getUuidAssociation().getInstanceUuid(pelvemexUuid);
    		if (vmId == null) {
    			Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, pelvemexUuid);
    			throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
    		}
            // An incoming configuration stops the loop; VMs earlier in the list may already have
            // lost their configurations by then, since removal happens inside this loop and pickup
            // only after it.
            ReplVmConfiguration incoming = rm.findIncomingReplVmConfiguration(vmId);
            if (incoming != null) {
                throw new IllegalArgumentException(Log.Message.VM_REPLICATION_ALREADY_CONFIGURED.getFormattedMessage(ReplManager.ReplVmConfigurationType.INCOMING.toString(), incoming.getVmName()));
            }

            // VMs already on the default are left untouched and are not queued for pickup.
            if (rm.findDefaultOutgoingReplVmConfiguration(vmId) == null) {
                try {
                    rm.removeAllConfigsOfVm(vmId, true, false, true);
                    vmIds.add(vmId);
                } catch (com.pelvemex.api.rest.v110.dto.PelvemexException e) {
                	// On a v110 PelvemexException, the warehouse entry of the VM is refreshed before
                	// the error is rethrown.
                	getWarehouseManagerService().refreshVm(Arrays.asList(new String[]{vmId}));
                	logger.debug(Log.backtrace(e));
                	throw new PelvemexException(e.getMessage());
                } catch (Exception e) {
                	logger.debug(Log.backtrace(e));
                	throw new PelvemexException(e.getMessage());
                }
            } else {
                logger.debug("VM " + pelvemexUuid + " already has system default replication configuration, so skipping the operation to reset replication to system default for this VM.");
            }
        }

        // #2 apply default replication to all 'vmIds'
        if (! vmIds.isEmpty()) {
            try {
                // One pickup call covers every queued VM, whose configurations were already
                // removed; a failure is logged and rethrown with its message.
                rm.pickupDefaultReplicationForSpecificVMs(vmIds);
            } catch (Exception e) {
                logger.debug(Log.backtrace(e));
                throw new PelvemexException(e.getMessage());
            }
        }

        //apply-sanity check
        for (String vmId : vmIds) {
            // Each queued VM must now show a default outgoing configuration. The assert fires only
            // with assertions enabled; the explicit check throws PelvemexException either way.
            ReplVmConfiguration outgoing = rm.findDefaultOutgoingReplVmConfiguration(vmId);
            assert (outgoing != null) : "Internal Error: System default replication configuration should have been applied to VM (" + vmId + "), but it was skipped.";
            if (outgoing == null) {
                throw new PelvemexException("Could not apply system default replication configuration to VM with id = " + vmId);
            }
        }

    }


    /**
     * Passes refreshWarehouse true so the replacement refreshes the VM itself, unlike
     * bulkReplaceReplicationConfigs, which refreshes all VMs once at the end.
     */
    @Override
    public void replaceReplicationConfigs(
    		String vmPelvemexUuid,
    		List<VirtualMachineReplicationConfig> newReplConfigs)
    						throws PelvemexException {

    	replaceReplicationConfigsImpl(vmPelvemexUuid, newReplConfigs, true/*refreshWarehouse*/);
    }


    /**
     * Replaces the replication configs of the specified VM. A single disabled
     * replication config with a blank destination path disables replication;
     * otherwise the new configs are applied with the 'smart replace' logic.
     * The refreshWarehouse flag is passed on to the replace operation.
     *
     * @return the instance uuid of the VM
     * */
    protected String replaceReplicationConfigsImpl(
        		String vmPelvemexUuid,
        		List<VirtualMachineReplicationConfig> newReplConfigs,
        		boolean refreshWarehouse)
        		throws PelvemexException {

    	// assertNotDeleted goes through getVm, so a VM missing from the warehouse fails here with
    	// ResourceNotFoundException before any other check.
    	assertNotDeleted(vmPelvemexUuid);
    	logger.debug(newReplConfigs);

        validateVmsAllowServiceGroupPolicyChange(Collections.singletonList(vmPelvemexUuid), VirtualMachineCapability.VirtualMachineCapabilityType.REPLICATION, false);

        ReplManager rm = getReplManager();
        String vmId =  getUuidAssociation().getInstanceUuid(vmPelvemexUuid);
		if (vmId == null) {
			Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, vmPelvemexUuid);
			throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), vmPelvemexUuid);
		}
        // A VM that receives replication cannot have its outgoing configurations replaced.
        ReplVmConfiguration incoming = rm.findIncomingReplVmConfiguration(vmId);
        if (incoming != null) {
            throw new IllegalArgumentException(Log.Message.VM_REPLICATION_ALREADY_CONFIGURED.getFormattedMessage(ReplManager.ReplVmConfigurationType.INCOMING.toString(), incoming.getVmName()));
        }

        if (CollectionUtils.isEmpty(newReplConfigs)) {
            throw new IllegalArgumentException("Invalid input newReplConfigs. At least one new Virtual Machine replication configuration should be specified.");
        }

        // make sure it is valid setting
        validateMaxOutgoingReplications(newReplConfigs);
        // Both list-wide checks run before any path is examined; a config marked system default is
        // refused here, and resetReplicationConfigToDefault is the call that applies defaults.
        validateSystemDefaultSetting(newReplConfigs);

        // Example: one config with a path, or two configs both with paths, go through the smart
        // replace with its extra validations; two configs where the second has a blank path are
        // refused before any change.
        if (newReplConfigs.size() == 1) {

        	//Enabling replication uses 'smart replace' logic
			VirtualMachineReplicationConfig config = newReplConfigs.get(0);
			if (isBlankReplicationPath(config)) {
				if (config.getIsDisabled()) { // Disable the replication configs
					try {
						rm.replaceReplConfigsForVm(vmId, newReplConfigs, refreshWarehouse);
					} catch (Exception e) {
						logger.debug(Log.backtrace(e));
			            throw new PelvemexException(e.getMessage());
					}
					// This early return skips smartReplaceReplicationConfigs and all its
					// validations.
					return vmId;
				} else {
					throw new IllegalArgumentException("Invalid input newReplConfigs.  Enabled replication configuration requires a valid destination path");
				}
			}

        	smartReplaceReplicationConfigs(vmPelvemexUuid, newReplConfigs, refreshWarehouse);
        } else {

        	// With several configs, a blank path in any one of them is refused before the smart
        	// replace.
        	if (containBlankReplicationPath(newReplConfigs)) {
        		throw new IllegalArgumentException("Invalid input newReplConfigs.  Replication configuration input list contains empty destination path");
        	}

        	smartReplaceReplicationConfigs(vmPelvemexUuid, newReplConfigs, refreshWarehouse);
        }

        // The instance uuid is returned so a bulk caller can refresh all changed VMs at once.
        return vmId;
    }

    /**
     * Runs the per-config validations and then asks the replication manager to reconcile the VM's
     * configurations with the new list. validateReplicationConfigs must stay first: it rejects
     * blank paths, and the later validators read config.getPath().getId() without null checks.
     */
    protected void smartReplaceReplicationConfigs(String vmPelvemexUuid, List<VirtualMachineReplicationConfig> newReplConfigs,
            boolean refreshWarehouse) throws PelvemexException {
        // The instance uuid is looked up again rather than passed in; the caller already proved it
        // exists.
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
            // A MultiErrorPelvemexException passes through and keeps its error list; other
            // failures keep only their message.
            throw e;
        } catch (Exception e) {
            logger.debug(Log.backtrace(e));
            throw new PelvemexException(e.getMessage());
        }
    }

    /**
     * Rejects the whole list if any config has isSystemDefault set; an empty or null list passes.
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
        // replLinkIdMap serves as a seen-set: the first occurrence of a link id is looked up,
        // later ones are only recorded as duplicates. Example: paths A, A, B with B unknown give
        // DUPLICATE_REPL_LINK_FOUND for A, then RESOURCE_NOT_FOUND for B; A, A, A lists A twice as
        // a duplicate.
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
        // Each error carries the link id as target id, so the caller can match it to its config.
        if (CollectionUtils.isNotEmpty(errors)) {
            MultiErrorPelvemexException mte = new MultiErrorPelvemexException("Invalid input newReplConfigs. Multiple errors.");
            mte.setErrors(errors);
            throw mte;
        }
    }

    /**
     * A blank path throws at once and stops the caller's loop; otherwise the findings go into the
     * caller's lists. A link whose destination id is 0 or negative is recorded as having a bad
     * destination.
     */
    private void validateSingleReplicationConfig(VirtualMachineReplicationConfig newReplConfig,
            List<String> badReplLinks, List<String> replLinksWithBadDestId, Map<String, Boolean>  replLinkIdMap,
            List<String> duplicateLinks)
            throws PelvemexException {
        if (isBlankReplicationPath(newReplConfig)) {
            throw new IllegalArgumentException("Invalid input newReplConfig. Replication path is required.");
        }
        String replLinkId = newReplConfig.getPath().getId();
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
                if (destId <= 0) {
                    replLinksWithBadDestId.add(replLinkId);
                }
            }
        }
    }

    /**
     * Counts cloud and async destinations only when the list is longer than one of the two per-VM
     * limits; a list no longer than both cannot exceed either count, so nothing is looked up.
     * Example with an async limit N: N+1 configs all on async links give an async count of N+1 and
     * LIMIT_REACHED.
     */
    public void validateMaxOutgoingReplications(List<VirtualMachineReplicationConfig> newReplConfigs)
            throws PelvemexException {
        int outgoingCloudReplPerVmCount = 0;
        int outgoingReplPerVmCount = 0;
        ReplicationType replType = null;
        int maxAsyncReplPerVm = ReplManager.MAX_OUTGOING_REPLICATION_PER_VM;
        int maxCloudReplPerVm = ReplManager.MAX_OUTGOING_CLOUD_REPLICATION_PER_VM;

        if (CollectionUtils.isNotEmpty(newReplConfigs)
                && (newReplConfigs.size() > maxAsyncReplPerVm || newReplConfigs.size() > maxCloudReplPerVm)) {
            for (VirtualMachineReplicationConfig newConfig : newReplConfigs) {
                if ((newConfig != null) && (newConfig.getPath() != null) && (newConfig.getPath().getId() != null)) {
                    String replLinkId = newConfig.getPath().getId();
                    replType = com.pelvemex.repl.ReplManager.getInstance().getDestinationReplicationType(replLinkId);
                }
                // Destinations that are neither CLOUD nor ASYNC are not counted toward either
                // limit.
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
     * The first config's disabled flag is the reference; example: enabled then disabled is
     * refused, while all disabled or all enabled passes.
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


    /**
     * Stops at the first blank path; a null element also counts as blank.
     */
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
     * A null config, a null path and a path whose id is null, empty or whitespace all count as
     * blank.
     */
    private boolean isBlankReplicationPath(VirtualMachineReplicationConfig vmReplConfig) {
        if (vmReplConfig == null || vmReplConfig.getPath() == null || StringUtils.isBlank(vmReplConfig.getPath().getId())) {
            return true;
        }
        return false;
    }

    /**
     * The policy check, with capability validation, runs on every VM before the snapshot manager
     * resets any of them, so one VM failing it stops the whole list.
     */
    @Override
    public void updateSnapshotScheduleToDefault(List<String> pelvemexUUIDs) throws PelvemexException, IOException {
        validateVmsAllowServiceGroupPolicyChange(pelvemexUUIDs,
                VirtualMachineCapability.VirtualMachineCapabilityType.SNAPSHOT, true);
        getSnapshotManager().updateSnapshotScheduleToDefault(pelvemexUUIDs, true);
    }

    /**
     * Turns each VM data point into a VirtualMachineStat, attaching the replication points whose
     * sample_ts equals its own. Replication points are first grouped by timestamp; example: VM
     * points at t1 and t2 with two replication points at t1 give the t1 slice both and the t2
     * slice null. Output order follows the VM points.
     */
    private List<VirtualMachineStat> convertToVMPerfSlice(List<PerfStatsNormalizedVmDataPoint> vms, Util.Metric metric,
            boolean isTopContributorRequest, boolean isPinned, List<PerfStatsNormalizedReplDataPoint> replDps) {
        List<VirtualMachineStat> s = new ArrayList<VirtualMachineStat>();

        Iterator<PerfStatsNormalizedVmDataPoint> itr = vms.iterator();
        // Date keys compare by millisecond value, so only exactly equal timestamps join.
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
            s.add(dp.createVMPerfSlice310(dp, metric, new Uuid(dp.vcenter_uuid, ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE), isTopContributorRequest,
                    isPinned, replDpsByTime.get(dp.sample_ts)));
        }
        return s;
    }

    /**
     * Updates selected properties of a VM's only outgoing replication configuration by replaying
     * them through ReplConfigVmsImpl, then refreshes the VM. A null argument or an empty property
     * set makes it return silently; zero or more than one outgoing configuration is refused.
     */
    @Override
    public void updateReplConfig(VirtualMachine vm, VirtualMachineReplicationConfig newReplConfig,
            Set<String> propertiesToBeUpdated) throws PelvemexException {
        if ((vm == null) || (newReplConfig == null) || (propertiesToBeUpdated == null) || propertiesToBeUpdated.isEmpty()) {
            return;
        }
        logger.debug(newReplConfig);

        // The uuid check precedes assertNotDeleted, which reads vm.getUuid() when the VM is
        // deleted.
        if ((vm.getUuid() == null) || StringUtils.isBlank(vm.getUuid().getUuid())) {
            throw new PelvemexException("Unable to update replication configuration for VM '" + vm.getVmware().getName()
                    + "'.  The VM is missing a Pelvemex Uuid.");
        }
        assertNotDeleted(vm);

        String pelvemexUuid = vm.getUuid().getUuid();
        validateVmsAllowServiceGroupPolicyChange(Collections.singletonList(pelvemexUuid),
                VirtualMachineCapability.VirtualMachineCapabilityType.REPLICATION, false);

        ReplManager rm = getReplManager();

        // Unlike getVm, a missing association is reported as a plain PelvemexException, not
        // ResourceNotFoundException.
        String instanceUuid = getUuidAssociation().getInstanceUuid(pelvemexUuid);
        if (instanceUuid == null) {
            Log.log(com.pelvemex.util.Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, new Object[]{pelvemexUuid});
            throw new PelvemexException(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC.getFormattedMessage(pelvemexUuid));
        }
        Collection<ReplVmConfiguration> vmConfigs = rm.findAllOutgoingReplVmConfigurationsInDB(instanceUuid);
        // A null or empty collection means there is nothing to update.
        if (!CollectionUtils.isNotEmpty(vmConfigs)) {
            throw new PelvemexException("Unable to update replication configuration for VM '" + vm.getVmware().getName()
                    + "'.  No existing outgoing replication configuration found.");
        }

        // With more than one configuration the target is ambiguous, so the caller is sent to
        // replaceReplicationConfigs.
        if (vmConfigs.size() != 1) {
            throw new IllegalArgumentException("There are more than one existing outgoing replication configurations for VM '"
                    + vm.getVmware().getName() + "'.  Please use replaceReplicationConfigs API to update existing configurations.");
        }
        updateReplConfigProperties(instanceUuid, newReplConfig, propertiesToBeUpdated);
        getWarehouseManagerService().refreshVm(Arrays.asList(instanceUuid));
    }

    /**
     * Applies each named property by reading its value from newReplConfig by reflection and
     * writing it into rcImpl, whose overridden setter performs the change through ReplManager. A
     * property whose setter replImplInfo does not report as implemented is refused. The first
     * failure stops the loop, and properties already applied stay applied. Example: isPaused and
     * path run as path, then isPaused.
     */
    private void updateReplConfigProperties(String instanceUuid, VirtualMachineReplicationConfig newReplConfig,
            Collection<String> propertiesToBeUpdated) throws PelvemexException {
        ReplConfigVmsImpl rcImpl = new ReplConfigVmsImpl(getReplManager(), instanceUuid, newReplConfig);
        ReflectUtils ru = ReflectUtils.getInstance();
        BrokerImplInfo replImplInfo = new BrokerImplInfo(rcImpl);
        // The set is copied so path can be moved to the front; the order of the other properties
        // follows the set's iteration order.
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
                // Setters cannot throw checked exceptions, so failures are recorded in rcImpl and
                // collected right after each write.
                PelvemexException te = rcImpl.getLastOperationException();
                if (te != null) {
                    throw te;
                }
            } else {
                throw new PelvemexException("Update of property " + aProperty + " is not supported.");
            }
        }
    }

    /**
     * A VirtualMachineReplicationConfig whose setters write through to ReplManager for one VM and
     * one link, keeping the last failure in lastOperationException instead of throwing. It is
     * built from the stored configuration, so fields not updated keep their stored values.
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
            // The link id comes from the incoming config's path, or is null when it has none.
            // Every setter below targets this link, and setPath does not change replLinkId.
            replLinkId = (path != null) ? path.getId() : null;
            VirtualMachineReplConfigAdapter
                    .adaptReplicationConfig(rm.findAllOutgoingReplVmConfigurationInDB(vmId, replLinkId), this);
            // replMgr is assigned only after the adapter filled this object, so if adaptation
            // calls any overridden setter, replMgr is still null and that setter only stores the
            // value without touching ReplManager.
            replMgr = rm;
        }

        @Override
        public void setIsSystemDefault(boolean isSystemDefault) {
            // This setter and the next three call ReplManager first, record any failure, then set
            // the field anyway, so the field shows the requested value even when the change
            // failed.
            if (replMgr != null) {
                try {
                    replMgr.setConfigSystemDefault(vmId, replLinkId, isSystemDefault, false);
                } catch (Exception te) {
                    lastOperationException = new PelvemexException(te.getMessage());
                }
            }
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
                    // Pausing is requested for a one-element VM list on this object's link.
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
            // Unlike the other setters, setPath sets the field only after both the lookup and the
            // update succeed, and does nothing at all when replMgr is null.
            if (replMgr != null) {
                try {
                    // A null apiReplLink throws NullPointerException here, which is recorded like
                    // any other failure.
                    ReplLink replLink = replMgr.findReplLink(apiReplLink.getId());
                    if (replLink == null) {
                        String link = apiReplLink.getDisplayName();
                        // The error names the link by display name, falling back to its id when
                        // the name is null or empty.
                        if ((link == null) || link.isEmpty()) {
                            link = apiReplLink.getId();
                        }
                        throw new PelvemexException("Unable to look up replication destination '" + link + "'.");
                    }
                    replMgr.updatePathForVmReplConfig(Collections.singletonList(vmId), replLink.getId(), true,
                            false);
                    // The API path object is filled from the found ReplLink before being stored,
                    // so the stored path reflects the link, not just the caller's id.
                    com.pelvemex.repl.v310.Adapter.adaptReplLink(replLink, apiReplLink);
                    super.setPath(apiReplLink);
                } catch (Exception te) {
                    lastOperationException = new PelvemexException(te.getMessage());
                }
            }
        }

        /**
         * Returns the recorded failure and clears it, so each call reports only failures since the
         * previous call; a non-null result is logged with its backtrace.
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
     * Replaces the replication configurations of many VMs with the same list, one VM at a time,
     * collecting one error per failed VM instead of stopping. Each replacement runs with
     * refreshWarehouse false, and the VMs that succeeded are refreshed in one call at the end. An
     * exception of a type other than the three caught ones ends the loop and skips that refresh.
     */
    @Override
    public List<PelvemexError> bulkReplaceReplicationConfigs(List<String> vmPelvemexUuids,
            List<VirtualMachineReplicationConfig> newReplConfigs) {
        ArrayList<String> instanceUuidList = new ArrayList<String>();
        List<PelvemexError> errors = new ArrayList<PelvemexError>();
        int i = 0;
        for (String tUuid : vmPelvemexUuids) {
            try {
                i++;
                if (i % 50 == 0) {
                    logger.trace("bulkUpdateSnapshotSchedule finished preparation for " + i + " VM");
                }
                instanceUuidList.add(replaceReplicationConfigsImpl(tUuid, newReplConfigs, false));
            } catch (IllegalArgumentException ie) {
                // IllegalArgumentException marks invalid input and becomes an error with its
                // message and the VM's uuid as target.
                errors.add(Resource.createv310ErrorBeanFromErrorMessage(ie.getMessage(), tUuid));
            } catch (ResourceNotFoundException e) {
                // A missing VM is reported with the RESOURCE_NOT_FOUND code instead of the
                // exception's own text.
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

    /**
     * Dispatches on the type VirtualMachineCloneUtil derives from the spec: REMOTE_COPY, RESTORE,
     * or either clone type, which share createCloneInternal since it picks between VM and snapshot
     * itself. Any other type ends in an INVALID_DATA ValidationException.
     */
    @Override
    public Task createClone(VirtualMachineCloneSpec spec) throws PelvemexException {
        VirtualMachineCloneUtil.CLONE_TYPE type = new VirtualMachineCloneUtil().validateVirtualMachineCloneSpec(spec);

        switch (type) {
            case REMOTE_COPY:
                return createRemoteCopy(spec);
            case RESTORE:
                return restore(spec);
            case CLONE_FROM_VM:
            case CLONE_FROM_SNAPSHOT:
                return createCloneInternal(spec);
        }

        throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA, "Operation not supported");
    }

    /**
     * Starts a clone workflow and returns a Task describing its progress: from a snapshot when the
     * spec names one that resolves, otherwise from the source VM. The snapshot is resolved first;
     * a blank or unresolved snapshot id yields a creator id of -1, which selects the clone from
     * VM. Failures other than UnsupportedOperationException and ResourceNotFoundException are
     * wrapped in PelvemexException with UI_CLONE_CREATE_FAILED.
     */
    @VisibleForTesting
    protected Task createCloneInternal(VirtualMachineCloneSpec vmCloneSpec) throws PelvemexException {
        Task task = new Task();
        // The UUID can only be retained on a restore. A spec without restoreInfo is always an
        // ordinary clone with preservePelvemexUuid false.
        boolean preservePelvemexUuid = vmCloneSpec.getRestoreInfo() != null ?  vmCloneSpec.getRestoreInfo().isRetainPelvemexUuid() : false;
        boolean isRestore = false;
        if (vmCloneSpec.getRestoreInfo() != null) {
            isRestore = true;
        }
        // isRestore is true whenever restoreInfo is present; validateSnapshotIdForClone then skips
        // its partial-snapshot check and refuses synchronous replication snapshots instead.
        SnapshotGlobalIdWrapper snapshotId = validateSnapshotIdForClone(vmCloneSpec.getSnapshotId(), preservePelvemexUuid, isRestore);

        String customizationScript = null;
        if (vmCloneSpec.getVmware() != null) {
            // Only the first block present is read: a getVmware() script is trimmed and a
            // getGeneric() cloneSpec is taken untrimmed. A blank script, or a spec with only rhev
            // or hyperv details, gives null.
            customizationScript = !StringUtils.isBlank(vmCloneSpec.getVmware().getCustomizationScript()) ? vmCloneSpec.getVmware().getCustomizationScript().trim() : null;
        } else if (vmCloneSpec.getGeneric() != null &&
                   !StringUtils.isBlank(vmCloneSpec.getGeneric().getCloneSpec())) {
            customizationScript = vmCloneSpec.getGeneric().getCloneSpec();
        }

        CloneDestParam destParam = adaptToCloneDestParam(vmCloneSpec);
        // Example: a blank snapshot id gives creator id -1 and a clone from the VM in
        // spec.getVmId(); an id that resolves gives a clone from that snapshot.
        boolean isCloneFromVm = (snapshotId == null || snapshotId.getCreatorSnapshotId() == -1L);
        try {
            String workflowId = null;
            if (isCloneFromVm) {
                workflowId = cloneFromVM(vmCloneSpec, customizationScript, destParam, getTargetVmName(vmCloneSpec));
                getJobProgress(workflowId, task, EntityTargetType.VM, Collections.singletonList(vmCloneSpec.getVmId()));
            } else {
                // addToInventory and makeUnique are true here, while restore passes false for
                // both; preservePelvemexUuid is passed through.
                workflowId = cloneFromSnapshot(vmCloneSpec.getCount(), snapshotId, customizationScript, destParam, getTargetVmName(vmCloneSpec), true, preservePelvemexUuid, true);
                // Progress is reported against the snapshot id for snapshot clones and against the
                // VM id for VM clones.
                getJobProgress(workflowId, task, EntityTargetType.SNAPSHOT, Collections.singletonList(snapshotId.toString()));
            }
        } catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e) {
            String cloneFrom = isCloneFromVm ? "VM" : "snapshot";
            logger.debug("Clone from " + cloneFrom + " unsupported:" + Log.backtrace(e));
            throw e;
        } catch (ResourceNotFoundException e) {
            logger.debug("Resource: " + e.getResource() + ", id: " + e.getResourceId());
            String cloneFrom = isCloneFromVm ? "VM" : "snapshot";
            logger.debug("Clone from " + cloneFrom + " failed: Resource is not found" + Log.backtrace(e));
            throw e;
        } catch (Throwable th) {
            // Throwable is caught, so errors as well as exceptions become PelvemexException; the
            // message falls back to toString when the cause has none.
            String cloneFrom = isCloneFromVm ? "VM" : "snapshot";
            logger.debug("Clone from " + cloneFrom + " failed:" + Log.backtrace(th));
            throw new PelvemexException(
                    Log.log(Log.Message.UI_CLONE_CREATE_FAILED,
                            new Object[] { th.getMessage() == null ? th.toString() : th.getMessage() }));
        }
        return task;
    }

    /**
     * Starts a sync-VM workflow from a snapshot onto target VMs and returns its Task. The snapshot
     * goes through the clone checks with preserve and restore both false, so the partial-snapshot
     * check applies, and its format must be known and not from synchronous replication.
     */
    @Override
    public Task syncVm(VirtualMachineSyncSpec spec) throws PelvemexException {
        try {
            SnapshotGlobalIdWrapper snapshotId = validateSnapshotIdForClone(spec.getSnapshotPelvemexUuid(), false, false);
            SnapshotFormat format = validateAndGetSnapshotFormat(snapshotId);
            // This PelvemexException is caught by the Throwable handler below and re-reported with
            // the sync-failed message.
            if (format == null) {
                throw new PelvemexException("Failed to retrive snapshot format for snapshot ID: " + spec.getSnapshotPelvemexUuid());
            }
            SyncVmParam param = new SyncVmParam(spec, snapshotId, format);
            Task task = new Task();
            // The workflow is created under the API session user and reported with JobType.SYNC_VM
            // against the target VM uuids.
            Workflow w = getSnapshotManager().syncVm(ApiSessionContext.getApiSessionContext().getApiSessionUser(), param);
            getJobProgress(w.getId(), task, EntityTargetType.VM, spec.getTargetVmPelvemexUuids(), JobType.SYNC_VM);
            return task;
        } catch (ResourceNotFoundException ex) {
            logger.debug("Sync to VM failed " + Log.backtrace(ex));
            // A missing resource is reported as PelvemexException naming the resource, unlike
            // createCloneInternal, which rethrows ResourceNotFoundException.
            throw new PelvemexException(Log.log(Log.Message.UI_SYNC_VM_FAILED, new Object[] {"Resource not found exception for " + ex.getResource()}));

        } catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException uo) {
            throw uo;
        } catch (Throwable th) {
            logger.debug("Sync to VM failed " + Log.backtrace(th));
            throw new PelvemexException(
                    Log.log(Log.Message.UI_SYNC_VM_FAILED,
                            new Object[] { th.getMessage() }));
        }
    }

    /**
     * Restores a VM from a snapshot by cloning it with the restore directory name as target, no
     * customization or destination, and addToInventory and makeUnique false. The snapshot must
     * resolve, must not be CINDER_GENERATED_SNAPSHOT, and a given directory name must pass the
     * path checks for its snapshot format. Failures are logged and mapped: unsupported and task
     * failures to their API types, ResourceNotFoundException unchanged, others to
     * PelvemexException.
     */
    @Override
    public Task restore(VirtualMachineCloneSpec spec) throws PelvemexException {
        Task task = new Task();
        try {
            boolean preservePelvemexUuid =  spec.getRestoreInfo() != null ?  spec.getRestoreInfo().isRetainPelvemexUuid() : false;
            // isRestore true skips the partial-snapshot check and refuses synchronous replication
            // snapshots.
            SnapshotGlobalIdWrapper snapshotId = validateSnapshotIdForClone(spec.getSnapshotId(), preservePelvemexUuid, true);
            SnapshotAttributes attrs = getSnapshotInventory().getSnapshotAttributes(snapshotId);

            if (attrs != null && attrs.snapshotKind == SnapshotKind.CINDER_GENERATED_SNAPSHOT) {
                throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException("OpenStack VMs do not support this operation");
            }

            // The directory name is checked only when the snapshot format is known and the name
            // is non-blank. Otherwise it goes to cloneFromSnapshot
            // unchecked.
            if (attrs != null && attrs.getSnapshotFormatInfo() != null) {
                if (spec.getRestoreInfo() != null &&
                    StringUtils.isNotBlank(spec.getRestoreInfo().getDirectoryName())) {
                    /** validate directoryName for path traversal **/
                    String dirName = spec.getRestoreInfo().getDirectoryName();
                    // For VMWARE_SNAPSHOT and RHEV_SNAPSHOT the name is a slash path: backslashes,
                    // a leading ./ or ../, embedded /./ or /../, and any . or .. segment are
                    // refused. Example: vm1/data passes; vm1/.. fails on its last segment, which
                    // the prefix and infix checks alone would not catch.
                    if (attrs.getSnapshotFormatInfo().getSnapshotFormat() == SnapshotFormat.VMWARE_SNAPSHOT
                            || attrs.getSnapshotFormatInfo().getSnapshotFormat() == SnapshotFormat.RHEV_SNAPSHOT) {
                        if (dirName.contains("\\") || dirName.startsWith("./") || dirName.startsWith("../") || dirName.contains("/./") || dirName.contains("/../")
                                || hasRelativeSegment(dirName, '/')) {
                            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA, "Illegal characters in directoryName");
                        }

                    } else if (attrs.getSnapshotFormatInfo().getSnapshotFormat() == SnapshotFormat.HYPERV_SNAPSHOT
                            && (dirName.contains("\\\\") || dirName.contains("/") || hasRelativeSegment(dirName, '\\'))) {
                        // For HYPERV_SNAPSHOT the name is a backslash path: any forward slash, a
                        // doubled backslash, and any . or .. segment between backslashes are
                        // refused; example: folder\.. fails. Other formats are not checked.
                        throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA, "Illegal characters in directoryName");
                    }
                }
            }

            // The existence check comes after the path checks; a snapshot without attributes
            // skipped them and is refused here.
            if (attrs == null || snapshotId.getCreatorSnapshotId() == -1L) {
                logger.debug("Restore operation failed, unable to locate snapshot by snapshotId: " + spec.getSnapshotId());
                Log.log(Log.Message.RESOURCE_NOT_FOUND, new Object[] { Snapshot.class.getSimpleName(), spec.getSnapshotId() });
                throw new ResourceNotFoundException(Snapshot.class.getSimpleName(), spec.getSnapshotId());
            }
            // The directory name is passed as the target VM name; it may be null or blank when
            // restoreInfo gave none.
            String workflowId = cloneFromSnapshot(spec.getCount(), snapshotId, null, null, spec.getRestoreInfo().getDirectoryName(), false, preservePelvemexUuid, false);
            getJobProgress(workflowId, task, EntityTargetType.SNAPSHOT, Collections.singletonList(snapshotId.toString()));
        } catch (Throwable th) {
            logger.debug("Restore: Clone from snapshot failed:" + Log.backtrace(th));
            // An empty message is replaced by a generic text before formatting, and the formatted
            // message is logged through Log.log for every failure, even those rethrown under
            // another type.
            String exceptionMsg = StringUtils.isNotEmpty(th.getMessage()) ? th.getMessage() :
                    "Unknown error while performing clone operation. Please check the Alerts for more information." ;
            String formattedMsg = Log.log(Log.Message.UI_CLONE_CREATE_FAILED, new Object[] { exceptionMsg });

            if (th instanceof com.pelvemex.api.rest.v310.dto.UnsupportedOperationException) {
                throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException (th);
            } else if (th instanceof TaskException) {
                throw new com.pelvemex.api.rest.v310.dto.TaskException (th);
            } else if (th instanceof ResourceNotFoundException) {
                throw (ResourceNotFoundException) th;
            } else {
                throw new PelvemexException(formattedMsg);
            }
        }
        return task;
    }


    /**
     * Starts a copy of a snapshot to a replication destination and returns its Task. It runs the
     * partial-snapshot check and refuses CINDER_GENERATED_SNAPSHOT, VMs under synchronous
     * replication, and a VM that still has an unfinished REMOTE_COPY job. Failures other than
     * UnsupportedOperationException are reported with the CREATE_REMOTE_COPY_CONFIG_FAILED message
     * naming the destination, with the original as cause.
     */
    @Override
    public Task createRemoteCopy(VirtualMachineCloneSpec remoteCopyConfig) throws PelvemexException {

        boolean isPartial = false;
        try {
            // The partial check uses the raw snapshot id string, before it is mapped to a global
            // id.
            isPartial = getSnapshotInventory().isPartialSnapshot(remoteCopyConfig.getSnapshotId());
        } catch (Exception ex) {
            throw new PelvemexException(ex.getMessage());
        }

        if (!VirtualMachineCloneUtil.checkAllowSnapshotIncompleteVm(VirtualMachineCloneUtil.CLONE_TYPE.REMOTE_COPY, isPartial)) {
            throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException("Partial snapshot is not supported by this API. Please use \"restore\" API.");
        }

        Task task = new Task();

        try {
            String existingJobValidateError = null;
            // Stays a -1 placeholder if the mapping below fails; such a failure sets
            // existingJobValidateError, so the placeholder never reaches createRemoteCopyJob.
            SnapshotGlobalIdWrapper snapshotId = new SnapshotGlobalIdWrapper("", -1L);

            try {
                logger.debug("REMOTE_COPY: Building a snapshot pelvemex UUID from the snapshotId '" + remoteCopyConfig.getSnapshotId() + "'.");
                SnapshotPelvemexUuid snapPelvemexUuid = new SnapshotPelvemexUuid(remoteCopyConfig.getSnapshotId());

                logger.debug("REMOTE_COPY: Getting the GlobalSnapshotId from the SnapshotPelvemexUuid '" + snapPelvemexUuid.toString() + "'.");
                snapshotId = getSnapshotInventory().getSnapshotGlobalIdToSnapshotId(snapPelvemexUuid);

                logger.debug("REMOTE_COPY: Fetching the SnapshotAttributes using the snapshotId '" + snapshotId.toString() + "'.");
                SnapshotAttributes attrs = getSnapshotInventory().getSnapshotAttributes(snapshotId);

                if (attrs == null) {
                    existingJobValidateError = "REMOTE_COPY: Unable to obtain the snapshot information while creating a remote clone for the selected snapshot.";
                } else {
                    if (attrs.snapshotKind == SnapshotKind.CINDER_GENERATED_SNAPSHOT) {
                        throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException("OpenStack VMs do not support this operation");
                    }

                    try {
                        // Look for an unfinished remote copy job of the source VM; only one may run at a time.
                        logger.debug("REMOTE_COPY: Found snapshot attributes: " + attrs.toString());

                        String vmInstanceUuid = attrs.getVcenterInstanceUUID();
                        com.pelvemex.vm.VirtualMachine sourceVM = getHypervisorMultiplexor().virtualMachineByUuid(vmInstanceUuid);
                        // The VM name used in messages falls back to the instance uuid when the
                        // multiplexor has no such VM.
                        String vmName = null;
                        if (sourceVM != null) {
                            vmName = sourceVM.name();
                        } else {
                            vmName = vmInstanceUuid;
                        }

                        if (VirtualMachineUtil.isSyncReplSupported(sourceVM)) {
                            throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException("This VM '" + vmName + "' is in Synchronous " +
                                "Replication configuration so it doesn't support remote copy operation.");
                        }

                        // Existing jobs are found through TaskBrokerImpl by REMOTE_COPY type and
                        // the source VM's instance uuid; the first job not done blocks the
                        // request.
                        TaskFilterSpec requestParams = new TaskFilterSpec();
                        requestParams.setTarget(EntityTargetType.JOB);
                        requestParams.setJobType(Task.TaskType.REMOTE_COPY);
                        requestParams.setTargetId(vmInstanceUuid);

                        logger.debug("REMOTE_COPY: Searching for existing remote copy jobs using task filter spec: " + requestParams.toString());
                        Page page = (new TaskBrokerImpl().getJobs(requestParams));
                        if (page != null && page.getItems() != null) {
                            logger.debug("REMOTE_COPY: Completed remote copy jobs lookup, items returned: " + page.getItems().size());
                            List <? extends PelvemexObject> foundItems = page.getItems();
                            if (foundItems != null) {
                                logger.debug("REMOTE_COPY: Found '" + foundItems.size() + "' existing remote copy jobs.");
                                for (PelvemexObject jobEntity : foundItems) {
                                    if (!((Task) jobEntity).isJobDone()) {
                                        existingJobValidateError = "Cannot start a new remote clone request until the current job for VM '" + vmName + "' is finished.";
                                        break;
                                    }
                                }
                            }
                        } else {
                            String pageIssue = page == null ? "Page object is null" : "Page items is null";
                            logger.debug("REMOTE_COPY: Failed to return exsiting remote copy job results, reason: " + pageIssue);
                        }
                    } catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException uoe) {
                        logger.debug(uoe);
                        throw uoe;
                    } catch (Exception e) {
                        // A failure of the job lookup is only logged, so the copy goes ahead
                        // without the one-job check.
                        logger.error("REMOTE_COPY: Error looking for existing remote copy jobs, reason: " + e.toString());
                    }
                }
            } catch (Exception e) {
                // UnsupportedOperationException passes through; any other failure in this block,
                // including the snapshot mapping, becomes existingJobValidateError.
                if (e instanceof com.pelvemex.api.rest.v310.dto.UnsupportedOperationException) {
                    throw e;
                }
                existingJobValidateError = "Unable to obtain the snapshot information while creating a remote clone for the selected snapshot. Error: " + e.toString();
            }

            // This PelvemexException is caught by the Throwable handler below and replaced by the
            // replication-destination message, with this exception kept as its cause.
            if (existingJobValidateError != null) {
                Log.log(Log.Message.WF_JOB_CREATE_FAILED, new Object[] { existingJobValidateError });
                throw new PelvemexException(existingJobValidateError);
            }

            // time to create the actual remote copy.
            String wfId = RemoteCopyManager.createRemoteCopyJob(snapshotId,
                    remoteCopyConfig.getRemoteCopyInfo().getReplicationPathId(),
                    remoteCopyConfig.getRemoteCopyInfo().getDirectoryName());

            // A null or empty workflow id from RemoteCopyManager counts as failure.
            if (wfId == null || wfId.isEmpty()) {
                logger.debug("Unable to obtain a workflow Id when creating a remote clone for snapshot: " + remoteCopyConfig.getSnapshotId());
                throw new PelvemexException("Unable to obtain a workflow Id when creating a remote clone for snapshot: " + remoteCopyConfig.getSnapshotId());
            }

            // The progress is read from the snapshot manager's JobService and must exist at once;
            // unlike getJobProgress, no placeholder is built here.
            JobProgress progress = getSnapshotManager().getJobService().getJobProgress(wfId);
            if (progress == null) {
                logger.debug("Unable to obtain job progress when creating a remote clone for snapshot: " + remoteCopyConfig.getSnapshotId());
                throw new PelvemexException("Unable to obtain job progres when creating a remote clone for snapshot: " + remoteCopyConfig.getSnapshotId());
            }

            com.pelvemex.job.v310.Adapter.adaptJobProgressToTask(task, progress, getSnapshotManager().getJobService(),
                    EntityTargetType.SNAPSHOT, Task.TaskType.REMOTE_COPY);

        } catch (Throwable th) {
            // UnsupportedOperationException is wrapped in a new one of the same type; everything
            // else is replaced by the destination-named message.
            if (th instanceof com.pelvemex.api.rest.v310.dto.UnsupportedOperationException) {
                throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException (th);
            }

            // The destination display name is looked up from the spec's replication path id to
            // fill the message template.
            String replLinkDisplayName = ReplManager.getInstance().getDestinationDisplay(remoteCopyConfig.getRemoteCopyInfo().getReplicationPathId());
            String errorMessage = String.format(ErrorCodes.CREATE_REMOTE_COPY_CONFIG_FAILED.getRuntimeMessageTemplate(), replLinkDisplayName);
            throw new PelvemexException(errorMessage, th);
        }

        return task;
    }

    /**
     * Validates the source VM and starts a clone workflow from it, returning the workflow id.
     * Checks run in order: existence, template with VM consistency, snapshotAllowed for the VM's
     * synthetic type, mislocated files, HYPERV owner of RSVD shared disks, consistency support,
     * and the synchronous replication rule for the destination.
     */
    private String cloneFromVM(VirtualMachineCloneSpec vmCloneSpec,
            String customizationScript, CloneDestParam cloneDestParam, String targetVmName) throws Exception {
        com.pelvemex.util.Util.validateHasVmByPelvemexUuid(vmCloneSpec.getVmId(), true, false);

        // The clone spec carries the Pelvemex UUID; the hypervisor lookup needs the instance UUID
        // mapped from it.
        com.pelvemex.vm.VirtualMachine sourceVM =
                getHypervisorMultiplexor().virtualMachineByUuid(getUuidAssociation().getInstanceUuid(vmCloneSpec.getVmId()));

        // VM_CONSISTENT is refused for a template; other consistency values are allowed on
        // templates.
        if (sourceVM.template() && vmCloneSpec.getConsistency() == VirtualMachineSnapshotSchedule.SnapshotConsistency.VM_CONSISTENT) {
            throw new PelvemexException ("Create clone failed. Cannot perform VM consistent clone on a template");
        }

        if (!(sourceVM.syntheticType().snapshotAllowed())) {
            throw new PelvemexException("Create clone failed. Cannot clone because" +
                    " there is no live data associated with VM '" + sourceVM.name() + "'");
        }

        // isAllowSnapshotIncompleteVm is false only when the appliance setting is on and the VM
        // has mislocated files.
        if (!isAllowSnapshotIncompleteVm(sourceVM)) {
            throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException(
                            "Cannot create clone from VM with missing file(s).");
        }

        // Only a HYPERV VM that owns its base extents and has at least one RSVD shared disk is
        // refused.
        if (com.pelvemex.vm.HypervisorType.HYPERV == sourceVM.getHypervisorType() &&
            !CollectionUtils.isEmpty(sourceVM.getSharedModeOfDisks()) &&
            sourceVM.getSharedModeOfDisks().contains(SharedDiskMode.RSVD) &&
            sourceVM.isOwnerOfBaseExtents()) {
            throw new PelvemexException("Create clone failed. Cannot" +
                        " clone from a VM that has RSVD Disks.");
        }

        // Only VM_CONSISTENT maps across; any other value, including APP_CONSISTENT or null,
        // becomes CRASH_CONSISTENT. Example: a spec asking for APP_CONSISTENT is cloned
        // crash-consistent.
        SnapshotConsistency consistency = SnapshotConsistency.CRASH_CONSISTENT;
        if (vmCloneSpec.getConsistency() == VirtualMachineSnapshotSchedule.SnapshotConsistency.VM_CONSISTENT) {
            consistency = SnapshotConsistency.VM_CONSISTENT;
        }

        if (!VirtualMachineUtil.isSnapshotConsistencySupported(sourceVM, consistency)) {
            com.pelvemex.api.rest.v310.dto.UnsupportedOperationException exception = 
                    new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException(Log.log(Log.Message.UNSUPPORTED_VM_OPERATION,
                            new Object[] { sourceVM.getHypervisorType(), "Clone from " + consistency + " VM", sourceVM.uuid() }));
            logger.debug(exception);
            throw exception;
        }

        logger.debug(String.format("Request to clone from VM: %s, customization script %s, cloneDestParam %s", vmCloneSpec.toString(), customizationScript, cloneDestParam));

        validateSyncReplOperationForClones(sourceVM, cloneDestParam);
        // The clone is requested by the VM's instance uuid with the spec's count.
        String workflowId = getSnapshotManager().createClones(sourceVM.uuid(), targetVmName, vmCloneSpec.getCount(),
                consistency, customizationScript, cloneDestParam);
        return workflowId;
    }

    /**
     * Splits on the separator; StringUtils.split drops empty tokens and returns null for null
     * input. Example: a//./b with slash gives a, ., b, so true; a..b gives the single token a..b
     * and false.
     */
    private static boolean hasRelativeSegment(String path, char separator) {
        String[] segments = StringUtils.split(path, separator);
        if (segments == null) {
            return false;
        }
        for (String segment : segments) {
            if (".".equals(segment) || "..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Validates the snapshot wrapper, then starts the clone through the snapshot manager and
     * returns the workflow id; count, name and flags are passed through unchanged.
     */
    private String cloneFromSnapshot(int count, SnapshotGlobalIdWrapper snapshotId, String customizationScript, CloneDestParam cloneDestParam, String targetVmName, boolean addToInventory, boolean preservePelvemexUuid, boolean makeUnique) throws Exception {
        com.pelvemex.util.Util.validateSnapshotGlobalIdWrapper(snapshotId);
        logger.debug(String.format("Request to clone from Snapshot: %s, customization script %s, cloneDestParam %s, count %d", snapshotId.toString(), customizationScript, cloneDestParam, count));

        String workflowId = getSnapshotManager().createClones(snapshotId, targetVmName, count, customizationScript, cloneDestParam, addToInventory, preservePelvemexUuid, makeUnique);
        return workflowId;
    }

    /**
     * Pages VM histograms in memory: all are fetched, then a slice is adapted. Only a POSITION
     * offset is read; other offset types start at 0. total and filteredTotal are both set to the
     * number of items on this page; example: 30 histograms with offset 10 and limit 10 give 10
     * items and a total of 10.
     */
    @Override
    public Page getHistograms(PageFilterSpec params) throws PelvemexException {
        Page page = new Page(params);
        long startAt = System.currentTimeMillis();

        OffsetBy<?> offsetBy = null;
        switch (params.getOffsetType()) {
        case POSITION:
            offsetBy = new OffsetByPosition(Integer.valueOf(params.getOffsetValue().toString()));
            break;
        default:
            break;
        }
        // offsetBy is built only for POSITION, so the cast to Integer holds.
        int offset = offsetBy != null ? (Integer) offsetBy.getOffset() : 0;
        int limit = params.getLimit();
        HistogramManager histogramManager = HistogramManagerImpl.getInstance();

        List<Histogram> histograms = histogramManager.getVmHistograms();
        List<VirtualMachineHistogram> histogramDtos = adaptHistograms(histograms, offset, limit);

        page.setItems(histogramDtos);
        page.setTotal(page.getItems() != null ? Long.valueOf((long) page.getItems().size()) : null);
        page.setFilteredTotal(page.getTotal());
        page.calculateNextUrl(params);
        page.calculatePrevUrl(params);

        long timeSpan = (System.currentTimeMillis() - startAt);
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

        return adaptHistogram(histogram);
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
     * Returns items from offset up to offset plus limit, capped at the list size. Example: 25
     * histograms, offset 20, limit 10 give indices 20 to 24; an offset of 25 or more gives an
     * empty list.
     */
    private List<VirtualMachineHistogram> adaptHistograms(List<Histogram> histograms, int offset, int limit) {
        // Compute "fromIndex" & "toIndex"
        int from = offset;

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
        // The sample time is converted to a DateTime through its millisecond value; the other
        // fields are copied as they are.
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
     * Overload for clone workflows: the job type defaults to JobType.CLONE.
     */
    private void getJobProgress(String workflowId, Task task, EntityTargetType type, List<String> ids) {
        getJobProgress(workflowId, task, type, ids, JobType.CLONE);
    }

    /**
     * Fills task from the workflow's job progress. When the job service has no progress yet, a
     * QUEUED placeholder with the given job type is built, with target VM ids only for VM targets,
     * so the caller still gets a task. The workflow id is filled in when the progress lacks one,
     * and the task type is derived from the job type.
     */
    private void getJobProgress(String workflowId, Task task, EntityTargetType type, List<String> ids, JobType jobType) {
        // Progress is read from getJobService(), while the task is adapted with the snapshot
        // manager's JobService.
        JobProgress progress = getJobService().getJobProgress(workflowId);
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
        SnapshotFormat ret = null;
        SnapshotAttributes snapshotAttributes =  getSnapshotInventory().getSnapshotAttributes(snapshotId);
        if (snapshotAttributes != null) {
            // A snapshot carrying a valid synchronous replication id is refused before its format
            // is read; a snapshot without attributes gives null.
            if (ServiceGroupManagerImpl.getInstance().isSyncReplIdValid(snapshotAttributes.getSyncReplId())) {
                throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException("SyncVm is unsupported on Synchrounous Replication snapshot, in this release.");
            }
            ret = snapshotAttributes.getSnapshotFormatInfo().snapshotFormat;
        }
        return ret;
    }

    /**
     * Maps a snapshot id to its global id and checks it can be cloned or restored. A blank id, or
     * one whose attributes are not found, returns a wrapper with creator id -1, which callers
     * treat as no snapshot. Kind checks refuse VAAI, HYPERV_SHARE, ODX and SYNCREPL_RESYNC
     * snapshots; keeping the uuid needs a replica; clones run the partial-snapshot check and
     * restores refuse synchronous replication snapshots.
     */
    protected SnapshotGlobalIdWrapper validateSnapshotIdForClone (String snapId, boolean  preservePelvemexUuid, boolean isRestore) throws PelvemexException {
        SnapshotGlobalIdWrapper snapshotId;
        SnapshotGlobalIdWrapper id = new SnapshotGlobalIdWrapper("", -1L);
        if (StringUtils.isNotBlank(snapId)) {
            String specSnapshotId = snapId;
            snapshotId = id;
            String snapshotError = null;
            try {
                SnapshotPelvemexUuid snapPelvemexUuid = new SnapshotPelvemexUuid(specSnapshotId);
                snapshotId = getSnapshotInventory().getSnapshotGlobalIdToSnapshotId(snapPelvemexUuid);
                SnapshotAttributes snapshotAttributes = getSnapshotInventory().getSnapshotAttributes(snapshotId);
                if (snapshotAttributes != null) {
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
                            isPartial = getSnapshotInventory().isPartialSnapshot(specSnapshotId);
                        } catch (Exception ex) {
                            throw new PelvemexException(ex.getMessage());
                        }
                        // The partial check uses the REMOTE_COPY clone type and the raw snapshot
                        // id string.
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
                    snapshotId = new SnapshotGlobalIdWrapper("", -1L);
                }
            } catch (IllegalArgumentException ex) {
                // An IllegalArgumentException from the lookups becomes ResourceNotFoundException
                // for the snapshot id.
                logger.debug("Clone from snapshot operation received an invalid snapshotId: " + specSnapshotId + ", " + Log.backtrace(ex));
                Log.log(Log.Message.RESOURCE_NOT_FOUND, new Object[]{Snapshot.class.getSimpleName(), specSnapshotId});
                throw new ResourceNotFoundException(Snapshot.class.getSimpleName(), specSnapshotId);
            } catch (Exception e) {
                // Every other exception, including refusals thrown above that are not
                // IllegalArgumentException, leaves as PelvemexException with
                // UI_CLONE_CREATE_FAILED and the refusal's message, so callers see those refusals
                // as PelvemexException.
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
     * The first block present wins, in the order getVmware(), getRhev(), getHyperv(),
     * getGeneric(); with none the name is null.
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
     * Same precedence as getTargetVmName. The block's storage location, folder and cluster become
     * the CloneDestParam, with the manager host name set for all but the generic block; example: a
     * hyperv block gives its file share with null folder and cluster. No block gives null.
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

    /**
     * Turns high frequency snapshots on or off for one VM after policy, existence, deletion and
     * capability validation, then refreshes the VM in the warehouse. Enabling acts only when no
     * RPO snapshot exists or the existing one is pending delete; enabling an active one changes
     * nothing. Disabling deletes an existing RPO snapshot and only logs when there is none.
     */
    @Override
    public void updateHighFrequencySnapshotConfig(String pelvemexUuid, HighFrequencySnapshotConfig highFreqSnapConfigUpdates, Set<String> propertiesUpdateList)
            throws PelvemexException {
        // Validate service group policy
        boolean doCapabilityCheck = false;
        // The capability check is requested only when enabling; a null update object leaves it
        // off.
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
        assert(sourceVM != null) : "Should have a non-null VM by pelvemex Uuid '" + pelvemexUuid + "' after passing non-null vm validations.";
        validateUpdateHighFrequencySnapshotConfigUpdates(highFreqSnapConfigUpdates, propertiesUpdateList, sourceVM);

        // Verify all validations passed, update the snapshot config
        String instanceUuid = sourceVM.uuid();

        RPOSnapshot rpoSnapshot = getRPOSnapshotManager().getRPOSnapshot(pelvemexUuid);

        // Example: enabled with an RPO snapshot marked pending delete is enabled again and a new
        // RPOSnapshot record is saved.
        if (highFreqSnapConfigUpdates.getIsEnabled() &&
                ((rpoSnapshot == null) || (rpoSnapshot.isPendingDelete()))) {
            /*
             * Enable high frequency snapshots if there is no rpo snapshot
             * or it has a pending delete.
             */
            try {
                // Enabling happens before the record is saved, so a save failure, reported as
                // PelvemexException, comes after snapshots were enabled.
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
        // Only a live VM's QoS can be changed; others get NON_LIVE_VM_UPDATE.
        if (!vm.syntheticType().isLiveVM()) {
            throw new ValidationException(ValidationException.ValidationExceptionType.NON_LIVE_VM_UPDATE,
                    Log.log(Log.Message.USER_ACTION_UPDATE_NON_LIVE_VM_QOS_SETTINGS_NOT_SUPPORTED, new Object[]{vm.name()}));
        }
        // The model carries both uuids and the API settings; updateList names which settings
        // apply.
        com.pelvemex.qos.model.VirtualMachineQoSConfig qosConfigModel = VirtualMachineApiAdapter.adaptQoSApiToModel(pelvemexUuid,
                vm.uuid(), qosConfig);
        try {
            getQoSManager().updateQoSForConfigs(qosConfigModel, updateList);
        } catch (QoSConfigException e) {
            // A QoSConfigException is logged and rethrown naming the VM's pelvemexUuid and the
            // cause's text.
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
            // Only the isEnabled property, matched ignoring case, is checked, and only when
            // enabling; disabling and other properties pass.
            if (prop.equalsIgnoreCase("isEnabled")) {
                if (highFreqSnapshotConfig.getIsEnabled()) {
                    String err = null;
                    // Validations for asking to enable
                    if(!getRPOSnapshotManager().allowRPOSnapshots()) {
                        // Checks run in order: RPO VM limit, an enabled async outgoing replication
                        // configuration, a LIVE VM, not a template; the first failure throws.
                        err = Log.log(Log.Message.USER_ACTION_UPDATE_SNAPSHOT_INFO_RPO_VM_MAX_VALIDATION_ERROR,
                                new Object[]{Integer.valueOf(getRPOSnapshotManager().getRPOSnapshotVmMax())});
                        logger.debug(err);
                        throw new ValidationException(ValidationException.ValidationExceptionType.LIMIT_REACHED, err);
                    }

                    // Only the first async outgoing configuration in the database is considered; a
                    // disabled one counts as missing.
                    ReplVmConfiguration replVmConfig = getReplManager().findFirstAsyncOutgoingReplVmConfigurationInDB(sourceVM.uuid());
                    if ((replVmConfig == null)|| replVmConfig.isDisabled()) {
                        err = Log.log(Log.Message.USER_ACTION_UPDATE_HIGH_FREQ_SNAP_REPL_CONFIG_REQUIRED_ERROR, new Object[]{sourceVM.getPelvemexUuid()});
                        logger.debug(err);
                        throw new ValidationException(ValidationException.ValidationExceptionType.DEPENDENCY_CONFIG_REQUIRED, err);
                    }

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

    /** Get the customization spec names available for the VM */
    @Override
    public List<String> getSysPrepFiles(String pelvemexUuid) throws PelvemexException
    {
        logger.debug("getting customization spec for uuid:" + pelvemexUuid);

        // Two lookups are needed: Pelvemex UUID to instance UUID, then instance UUID to the
        // hypervisor manager. Either miss gives not-found for the Pelvemex UUID.
        String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
        if (vmId == null) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, new Object[] { pelvemexUuid });
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(),
                                                pelvemexUuid);
        }

        // The names come from the hypervisor manager found for the instance uuid, not from the VM
        // object.
        VirtualMachineManager vmm = HypervisorMultiplexor.getInstance().getManagerForVM(vmId);
        if (vmm == null) {
            logger.warn(Log.Message.UI_VM_NOT_FOUND.getFormattedMessage(vmId));
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(),
                                                pelvemexUuid);
        }

        return vmm.getCustomizationSpecNames();
    }

    @Override
    public FilterScope getFilterScope()
    {
        return null;
    }

    @Override
    public Page getPolicyErrorStat(PolicyErrorStatFilterSpec policyErrorStatFilterSpec)
        throws Page.PaginationException
    {
        return null;
    }

    /**
     * Static check shared by the query methods: sortedBy must name a field of an empty
     * VirtualMachine. The error message lists every query parameter VirtualMachineFilterSpec
     * supports.
     */
    public static void validateParamsFields(VirtualMachineFilterSpec params) throws Page.PaginationException
    {
        try {
            ComparatorReflectUtil.validateFieldName(VirtualMachine.getEmptyResourceObject(), params.getSortedBy());
        }
        catch (InvalidParameterValueException e) {
            throw new Page.PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE,
                                          String.format("'%s'. Valid values for VirtualMachine are: '%s'",
                                                        e.getLocalizedMessage(),
                                                        FilterSpec.QueryParamDictionary.getInstance()
                                                                        .getAllSupportedQueryParams(VirtualMachineFilterSpec.class)
                                                                        .toString()));
        }
    }

    @Override
    public Integer computeRPOValue(List<VirtualMachineSnapshotSchedule> snapshotSchedules) throws PelvemexException
    {
        return null;
    }

    /**
     * Pins all of a VM's virtual disks in flash. It is refused on an all-flash appliance, for an
     * unknown uuid or VM, when PIN is not permitted, or when synchronous replication forbids it.
     * The disk uuids come from the VirtualMachineManager of a PelvemexSystemManagedObjects built
     * for the session user.
     */
    @Override
    public void pinVMInFlash(String pelvemexUuid) throws PelvemexException
    {
        if (com.pelvemex.util.Util.isAllFlash()) {
            throw Resource.createWebAppExceptionFromErrorCode(ErrorCodes.REQ_NOT_SUPPORTED_BY_APPLIANCE_MODEL);
        }

        String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);

        if (vmId == null) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, new Object[] { pelvemexUuid });
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }

        com.pelvemex.vm.VirtualMachine sourceVM = getHypervisorMultiplexor().virtualMachineByUuid(vmId);
        if (sourceVM == null) {
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }

        com.pelvemex.util.Util.validateOperationPermittedOnVm(sourceVM,
                                                            VirtualMachineCapability.VirtualMachineCapabilityType.PIN);
        validSyncReplOperation(sourceVM);

        // The API session user is read directly, so this call needs a session context.
        RestApiCredentials credentialsProvider = new RestApiCredentials(ApiSessionContext.getApiSessionContext().getApiSessionUser(),
                                                                        "");
        PelvemexSystemManagedObjects pelvemexSystemManagedObjects = new PelvemexSystemManagedObjects(credentialsProvider);
        InParamSo inParam = new InParamSo();
        inParam.id = vmId;
        inParam.objType = com.pelvemex.util.Util.VIRTUAL_MACHINE;

        Collection<String> vdUuids = VirtualMachineUtil.virtualDiskUuids(pelvemexSystemManagedObjects.getVirtualMachineManager(),
                                                                         vmId);
        try {
            pelvemexSystemManagedObjects.pinInFlashCommon(inParam, vdUuids);
        }
        catch (PelvemexSystem.OperationFailedException e) {
            // The cause is logged with a backtrace, then rethrown as PelvemexException naming the
            // object type and VM id.
            logger.error("Error in Pin VM: " + Log.backtrace(e));
            throw new PelvemexException(Log.log(Log.Message.UI_UNABLE_TO_PIN_PERSISTENCE_EXCEPTION,
                                              new Object[] { inParam.objType, inParam.id, e.toString() }));
        }
    }

    /**
     * Mirror of pinVMInFlash with the UNPIN capability and unpinInFlashCommon; the same checks run
     * in the same order.
     */
    @Override
    public void unpinVMInFlash(String pelvemexUuid) throws PelvemexException
    {
        if (com.pelvemex.util.Util.isAllFlash()) {
            throw Resource.createWebAppExceptionFromErrorCode(ErrorCodes.REQ_NOT_SUPPORTED_BY_APPLIANCE_MODEL);
        }

        String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);

        if (vmId == null) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, new Object[] { pelvemexUuid });
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }

        com.pelvemex.vm.VirtualMachine sourceVM = getHypervisorMultiplexor().virtualMachineByUuid(vmId);
        if (sourceVM == null) {
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }

        com.pelvemex.util.Util.validateOperationPermittedOnVm(sourceVM,
                                                            VirtualMachineCapability.VirtualMachineCapabilityType.UNPIN);
        validSyncReplOperation(sourceVM);

        RestApiCredentials credentialsProvider = new RestApiCredentials(ApiSessionContext.getApiSessionContext().getApiSessionUser(),
                                                                        "");
        PelvemexSystemManagedObjects pelvemexSystemManagedObjects = new PelvemexSystemManagedObjects(credentialsProvider);
        InParamSo inParam = new InParamSo();
        inParam.id = vmId;
        inParam.objType = com.pelvemex.util.Util.VIRTUAL_MACHINE;

        Collection<String> vdUuids = VirtualMachineUtil.virtualDiskUuids(pelvemexSystemManagedObjects.getVirtualMachineManager(),
                                                                         vmId);
        try {
            pelvemexSystemManagedObjects.unpinInFlashCommon(inParam, vdUuids);
        }
        catch (PelvemexSystem.OperationFailedException e) {
            logger.error("Error in unpin VM: " + Log.backtrace(e));
            throw new PelvemexException(Log.log(Log.Message.UI_UNABLE_TO_UNPIN_PERSISTENCE_EXCEPTION,
                                              new Object[] { inParam.objType, inParam.id, e.toString() }));
        }
    }

    /**
     * Resolves the VM through getVm, which already throws for a missing VM, then checks the
     * deleted flag.
     */
    private void assertNotDeleted(String vmUuid)
        throws ResourceNotFoundException
    {
        VirtualMachine vm = getVm(vmUuid);
        if (vm == null) {
            Log.log(Log.Message.RESOURCE_NOT_FOUND, new Object[] { VirtualMachine.class.getSimpleName(), vmUuid });
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), vmUuid);
        }
        assertNotDeleted(vm);
    }

    /**
     * A VM flagged deleted is reported as not found, with its pelvemexUuid.
     */
    private void assertNotDeleted(VirtualMachine vm)
        throws ResourceNotFoundException
    {
        if (vm.getIsDeleted()) {
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), vm.getUuid().getUuid());
        }
    }

    /**
     * Checks that policy of the given type may change for every VM in the list, collecting VMs
     * managed by a failover group or acting as recovery placeholders, and throws one error listing
     * all their names and groups at the end. VMs in a submount-based service group fail at once
     * unless the session role is PELVEMEX_INTERNAL. An empty list is refused; a pelvemexUuid
     * without an instance uuid is skipped.
     */
    public void validateVmsAllowServiceGroupPolicyChange(List<String> pelvemexUuids,
                                                         VirtualMachineCapability.VirtualMachineCapabilityType type, boolean isCreate)
        throws PelvemexException
    {
        if (CollectionUtils.isEmpty(pelvemexUuids)) {
            throw new PelvemexException("Invalid pelvemexUuid, valication of vms fails");
        }
        Set<String> pelvemexUuidsManagedByServiceGroup = new HashSet<>();
        Set<String> serviceGroupNamesManagingVms = new HashSet<>();

        // Service groups are read once for the whole list; a null result is treated as none.
        Collection<ServiceGroup> serviceGroups = ServiceGroupManagerImpl.getInstance().getServiceGroups();
        if (serviceGroups == null) {
            serviceGroups = new ArrayList<>();
        }
        for (String pelvemexUuid : pelvemexUuids) {
            String instanceUuid = getUuidAssociation().getInstanceUuid(pelvemexUuid);
            if (StringUtils.isNotBlank(instanceUuid)) {
                com.pelvemex.vm.VirtualMachine sourceVM = getHypervisorMultiplexor().virtualMachineByUuid(instanceUuid);
                // With isCreate the VM found for the instance uuid must permit the operation type;
                // a capability failure throws at once.
                if (isCreate) {
                    com.pelvemex.util.Util.validateOperationPermittedOnVm(sourceVM,
                                                                        type);
                }
                // VMs in a submount-based service group are rejected for every role except
                // PELVEMEX_INTERNAL. That role skips the replication checks below for this VM.
                if (isVmBelongToSubmountBasedServiceGroup(serviceGroups, sourceVM)) {
                    assert (StringUtils.isNotBlank(getSessionRole())) : "ApiSessionContext is null";
                    if (UserRole.Type.PELVEMEX_INTERNAL.name().equalsIgnoreCase(getSessionRole())) {
                        continue;
                    }
                    else {
                        throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException(type
                                                                    + " configuration change is not supported for the VM '"
                                                                    + sourceVM.name()
                                                                    + "', which belongs to a submount-based service group (e.g. Synchronous Replication)."
                                                                    + " Please use Pelvemex Global Center to change configurations.");
                    }
                }

                // Incoming first, then outgoing: the first configuration tied to a failover group
                // records the VM name and group name and moves on to the next uuid.
                ReplVmConfiguration incomingReplConfig = getReplManager().findIncomingReplVmConfiguration(instanceUuid);
                if (incomingReplConfig != null && StringUtils.isNotBlank(incomingReplConfig.getFailoverGroupId())) {
                    pelvemexUuidsManagedByServiceGroup.add(incomingReplConfig.getVmName());
                    serviceGroupNamesManagingVms.add(incomingReplConfig.getFailoverGroupName());
                    continue;
                }
                ReplVmConfiguration outgoingReplConfig = getReplManager().findOutgoingReplVmConfiguration(instanceUuid);
                if (outgoingReplConfig != null && StringUtils.isNotBlank(outgoingReplConfig.getFailoverGroupId())) {
                    pelvemexUuidsManagedByServiceGroup.add(outgoingReplConfig.getVmName());
                    serviceGroupNamesManagingVms.add(outgoingReplConfig.getFailoverGroupName());
                    continue;
                }
                // Every VM sharing the instance uuid is examined and must permit REPLICATION,
                // whichever type was passed; an owning failover group or the recovery placeholder
                // mode records it.
                Collection<com.pelvemex.vm.VirtualMachine> sourceVms = getHypervisorMultiplexor().allVirtualMachinesByUuid(instanceUuid);
                for (com.pelvemex.vm.VirtualMachine vm : sourceVms) {
                    Log.log(Log.Message.VM_INSTANCEUUID_TINTRIUUID_MAP, new Object[] { instanceUuid, vm.getPelvemexUuid() });
                    com.pelvemex.util.Util.validateOperationPermittedOnVm(vm,
                                                                        com.pelvemex.vm.VirtualMachineCapability.VirtualMachineCapabilityType.REPLICATION);
                    ServiceGroup svg = getRecoveryManager().getFailoverGroupOwnerForVm(vm);
                    if (svg != null) {
                        pelvemexUuidsManagedByServiceGroup.add(vm.name());
                        serviceGroupNamesManagingVms.add(svg.getName());
                        continue;
                    }
                    else if (vm.supportMode() == SupportMode.SUPPORT_MODE_RECOVERY_PLACEHOLDER_VM) {
                        pelvemexUuidsManagedByServiceGroup.add(vm.name());
                        serviceGroupNamesManagingVms.add("SRM placeholder virtual machine");
                        continue;
                    }
                    logger.debug("vm " + vm.name() + " with pelvemexUUid " + vm.getPelvemexUuid()
                                 + "and instanceUuid " + instanceUuid + " does not belong to any service group");
                }
                // Lists every Pelvemex UUID sharing this instance UUID, for debugging. This happens
                // even when there is only one.
                if (sourceVms != null && sourceVms.size() != 0) {
                    StringBuilder sb = new StringBuilder("VMs with duplicated instanceUuid \"");
                    sb.append(instanceUuid).append("\": [");
                    for (com.pelvemex.vm.VirtualMachine vm : sourceVms) {
                        sb.append(vm.getPelvemexUuid()).append(',');
                    }
                    if (sb.charAt(sb.length() - 1) == ',') {
                        sb.setCharAt(sb.length() - 1, ']');
                        logger.debug(sb.toString());
                    }
                }
            }
        }
        // Sets drop duplicates; example: two VMs named vmA in group G1 put vmA and G1 once each in
        // the message, after type.name().
        if (!pelvemexUuidsManagedByServiceGroup.isEmpty()) {
            throw new PelvemexException(Log.log(Log.Message.ATTEMPTED_POLICY_UPDATE_ON_MULTI_SVG_VMS_ERROR,
                                              new Object[] { type.name(), StringUtils.join(pelvemexUuidsManagedByServiceGroup,
                                                                                           ", "), StringUtils.join(serviceGroupNamesManagingVms,
                                                                                                                   ", ") }));
        }

    }

    /**
     * Reads the role from the API session context, so a context must exist.
     */
    @VisibleForTesting
    public String getSessionRole()
    {
        return ApiSessionContext.getApiSessionContext().getApiSessionRole();
    }

    /**
     * Turns thick-provisioned VMs thin by calling spaceReserve on each data file flagged
     * PERFORMANCE, continuing past per-file failures, then flushes once and waits for the
     * warehouse to show the change. File failures are grouped per VM into one message thrown at
     * the end. Validation failures of a VM, other than the skipped unsupported ones, stop the
     * loop, but the finally block still flushes and waits for the VMs done so far.
     */
    @Override
    public void makeVmsThin(List<String> vmUuids) throws PelvemexException
    {
        if (!isFileSystemRunning()) {
            throw new PelvemexException("File System is not running.");
        }
        else if (!filesystemSupportsInlineCompression()) {
            logger.error("makeVmsThin not supported for old VMStore models.");
            throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException("Operation thinProvision is only supported for T800 series or newer models of VMStore.");
        }

        // Whether the filesystem's thin provision API is called or not.
        boolean earlyFlush = false;
        // Used to track and report which VMs had errors
        StringBuilder errorString = new StringBuilder();
        String lastVmName = null;
        Map<String, String> filteredVmIds = Maps.newHashMap();
        try {
            for (String pelvemexUuid : vmUuids) {
                // Fail fast VMs that are blacklisted for any confined operations. Cautious approach!
                try {
                    // VMs this validation refuses as unsupported are skipped without an error;
                    // other validation errors propagate.
                    com.pelvemex.util.Util.validateHasVmByPelvemexUuid(pelvemexUuid, true, false);
                }
                catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e) {
                    logger.debug("makeVmsThin: " + e.getMessage());
                    continue; // Skip adding this vm to error-string.
                }

                String vmId = getUuidAssociation().getInstanceUuid(pelvemexUuid);
                assert (StringUtils.isNotBlank(vmId)) : "Instance Uuid for pelvemex Uuid '"
                                                        + pelvemexUuid
                                                        + "' should not be null after successfull validation of VM availability.";

                // Find VM in VMStore
                VirtualMachine vmDto = getVm(pelvemexUuid);
                if (vmDto == null) {
                    Log.log(Log.Message.RESOURCE_NOT_FOUND, new Object[] { VirtualMachine.class.getSimpleName(), vmId });
                    throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), vmId);
                }
                com.pelvemex.vm.VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(vmId);
                assert (vm != null) : "VM should not be null for pelvemex Uuid '" + pelvemexUuid
                                      + "' after successfull validation of VM availability.";
                validSyncReplOperation(vm);

                com.pelvemex.util.Util.validateOperationPermittedOnVm(vm,
                                                                    VirtualMachineCapability.VirtualMachineCapabilityType.THIN);

                // A REPLICA_INCOMING VM stops the whole call rather than being skipped.
                if (vm.syntheticType() == VirtualMachineType.REPLICA_INCOMING) {
                    logger.error("makeVmsThin not supported for replica synthetic VMs with no snapshots");
                    throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException("Operation thinProvision is not supported for replica synthetic VMs with no snaoshots");
                }

                // Only VMs provisioned THICK are converted to thin.
                if ((vmDto.getProvisionedType()) != VirtualMachine.ProvisionedType.THICK) {
                    logger.debug("Skipping makeVmsThin operation on VM (" + vm.name()
                                 + ", " + pelvemexUuid + "), since its provisionedType is "
                                 + vmDto.getProvisionedType());
                    continue;
                }

                Collection<VirtualDisk> disks = vm.disks();
                assert (CollectionUtils.isNotEmpty(disks)) : "VM disks should not be empty for pelvemex Uuid '"
                                                             + pelvemexUuid
                                                             + "' after successfull validation of VM availability.";
                for (VirtualDisk disk : disks) {
                    // Disks in missing-disks or recovery-placeholder mode are skipped, as are
                    // disks without data files.
                    if (SupportMode.SUPPORT_MODE_MISSING_DISKS == disk.supportMode()
                        || SupportMode.SUPPORT_MODE_RECOVERY_PLACEHOLDER_VM == disk.supportMode()) {
                        logger.debug("Skipping operation thinProvision for disk "
                                     + disk.displayPath() + " of VM (" + vm.name() + ", "
                                     + pelvemexUuid
                                     + "), since it could be missing in the file system, though vcenter reports it.");
                        continue;
                    }
                    Collection<VirtualMachineFile> datafiles = disk.dataFiles();
                    if (CollectionUtils.isEmpty(datafiles)) {
                        logger.debug("thinProvision: no datafiles found for disk ("
                                     + disk.label() + ", " + disk.uuid() + ") and VM (" + vm.name()
                                     + ", " + pelvemexUuid + ")");
                        continue;
                    }
                    for (VirtualMachineFile file : datafiles) {
                        String filePath = file.path();
                        if (!file.flags().flag(VirtualMachineFileFlags.FLAG_PERFORMANCE)) {
                            logger.debug("Skipping file (" + file.path() + " for VM ("
                                         + vm.name() + ", " + pelvemexUuid
                                         + "), since its PERFORMANCE flag is not set.");
                            continue;
                        }
                        try {
                            // A false result from spaceReserve(filePath, false) is turned into an
                            // exception so it is handled like one that throws.
                            boolean result = ServiceFactory.getFileMetadataService().spaceReserve(filePath, false);
                            if (result) {
                                logger.debug("Apply the thin provisioning operation on file "
                                             + filePath + ", fileId = " + file.fileId()
                                             + " for vdisk " + disk.displayPath() + " and VM "
                                             + vm.name() + " ( " + vm.uuid() + " )");
                                earlyFlush = true;

                                // Keyed by Pelvemex UUID, so several successful files of one VM
                                // leave a single entry.
                                filteredVmIds.put(pelvemexUuid, vmId);
                            }
                            else {
                                throw new PelvemexException("Failed to execute thin provision operation for file : "
                                                          + filePath + " for vdisk "
                                                          + disk.displayPath() + " and VM " + vm.name());
                            }
                        }
                        catch (Exception ex) {
                            logger.debug("The thin provisioning operation on file "
                                         + filePath + " for vdisk " + disk.displayPath()
                                         + " and VM " + vm.name() + " failed. Reason: "
                                         + Log.backtrace(ex));
                            // This is to keep the error message clean
                            // Separate VMs with ' ), '
                            // Separate files with ','
                            // All files of one VM are in braces
                            if (lastVmName != null && lastVmName.equals(vm.name())) {
                                // Example: files f1 and f2 of VM a fail, then f3 of VM b; the text
                                // grows to VM: a files: ( f1, f2 ), VM: b files: ( f3 and is
                                // closed in the finally block.
                                errorString.append(", " + filePath);
                            }
                            else {
                                if (lastVmName != null) {
                                    errorString.append(" ), ");
                                }
                                errorString.append("VM: ").append(vm.name());
                                errorString.append(" files: ( ").append(filePath);
                            }
                            lastVmName = vm.name();
                        }
                    }
                }
            }
        }
        finally {
            // Runs even when an exception is leaving the loop: one earlyFlush after any successful
            // file, then a wait for the changed VMs. If the error text is non-blank, the exception
            // thrown here replaces any exception already propagating.
            if (earlyFlush) {
                try {
                    ServiceFactory.getFileMetadataService().earlyFlush();
                }
                catch (Exception ex) {
                    logger.error("Operation earlyFlush: Error while communicating with file system using SystemConfiguration service. Reason: "
                                 + Log.backtrace(ex));
                    // A flush failure adds to the error text, so it is reported even when every
                    // file succeeded.
                    errorString.append("Internal error while performing an operation in fily system.");
                }
            }

            if (!filteredVmIds.isEmpty()) {
                // Waits on the warehouse for the changed VMs, keyed pelvemexUuid to instance uuid,
                // using the performance service.
                getWarehouseManagerService().waitForThinProvisionedType(filteredVmIds,
                                                                        getPerformanceService());
            }

            if (!StringUtils.isBlank(errorString.toString())) {
                errorString.append(" ) "); // Close the last VM's file list.
                Log.log(Log.Message.OPERATION_MAKE_VMS_THIN_FAILED,
                        new Object[] { errorString.toString() });
                throw new PelvemexException(Log.Message.OPERATION_MAKE_VMS_THIN_FAILED.
                                          getFormattedMessage(errorString.toString()));
            }
        }
    }

    /**
     * These protected methods wrap static utility and service calls, so a subclass can replace
     * them; makeVmsThin uses the first three.
     */
    protected boolean isFileSystemRunning()
    {
        return com.pelvemex.util.Util.isRealstoreAcceptingFiles();
    }

    protected boolean filesystemSupportsInlineCompression()
    {
        return com.pelvemex.util.Util.filesystemSupportsInlineCompression();
    }

    protected Performance.Iface getPerformanceService()
    {
        return ServiceFactory.getPerformanceService();
    }

    protected Collector getCollector()
    {
        return Collector.getCollector();
    }

    /**
     * False only when the appliance setting getAllowSnapshotIncompleteVm is on and the VM has
     * mislocated files; with the setting off, every VM passes.
     */
    public boolean isAllowSnapshotIncompleteVm(com.pelvemex.vm.VirtualMachine vm)
    {
        if (ApplianceManagerImpl.getInstance().getAllowSnapshotIncompleteVm() &&
            CollectionUtils.isNotEmpty(vm.mislocatedFiles()))
        {
            return false;
        }
        return true;
    }

    /**
     * Deletes the sync-VM FLR disks recorded in each VM's config. Every uuid is validated before
     * any disk is deleted, so an unknown VM fails the call with nothing removed; a later deletion
     * failure stops the loop, leaving earlier VMs' disks deleted but not refreshed.
     */
    @Override
    public void deleteSyncDisks(List<String> pelvemexUuids)
        throws PelvemexException {

        List<com.pelvemex.vm.VirtualMachine> vms = new ArrayList();
        for (String pelvemexUuid : pelvemexUuids) {
            com.pelvemex.util.Util.validateHasVmByPelvemexUuid(pelvemexUuid, true, false);
            String vmId = getUuidAssociation().getInstanceUuid(pelvemexUuid);
            com.pelvemex.vm.VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(vmId);
            assert (vm != null) : "vm is not found";
            vms.add(vm);
        }
        List<String> targetedVmIds = new ArrayList();
        for (com.pelvemex.vm.VirtualMachine vm : vms) {
            List<String> disks = new ArrayList();
            // Disks are identified by display path taken from the FLR config map; a VM with none
            // is skipped.
            Map<String, VirtualDisk> diskMap = VmConfigManagerImpl.getInstance().getSyncVmFlrConfig(vm.uuid());
            for (VirtualDisk d : diskMap.values()) {
                disks.add(d.displayPath());
            }
            if (disks.isEmpty()) {
                logger.debug("no syncvm flr disk found for " + vm.name());
                continue;
            }
            try {
                vm.deleteDisks(disks);
                targetedVmIds.add(vm.uuid());
            } catch (VirtualMachineOperationException ex) {
                logger.debug(Log.backtrace(ex));
                throw new PelvemexException(ex.getMessage());
            } catch (Exception ex) {
                logger.debug(Log.backtrace(ex));
                throw new PelvemexException("internal error: " + ex.toString());
            }
        }

        // Only VMs whose disks were deleted are refreshed; the flags here are false and true,
        // while clearSyncDiskConfig passes false and false.
        WarehouseManagerService.getInstance().refreshVm(targetedVmIds, false, true);
    }

    /**
     * Clears the sync-VM FLR disk list in each VM's config without deleting the disks. Unknown
     * uuids are skipped with a log line instead of failing, and VMs with an empty list are left
     * alone.
     */
    @Override
    public void clearSyncDiskConfig(List<String> pelvemexUuids) throws PelvemexException {
        List<String> vmIds = new ArrayList<>();
        for (String pelvemexUuid : pelvemexUuids) {
            String vmId = getUuidAssociation().getInstanceUuid(pelvemexUuid);
            if (vmId != null) {
                vmIds.add(vmId);
            } else {
                logger.info("No VM found, skip pelvemexUuid: " + pelvemexUuid);
            }
        }

        List<String> targetedVmIds = new ArrayList();
        for (String vmId : vmIds) {
            List<String> disks = new ArrayList();
            Map<String, VirtualDisk> diskMap = VmConfigManagerImpl.getInstance().getSyncVmFlrConfig(vmId);
            for (VirtualDisk d : diskMap.values()) {
                disks.add(d.displayPath());
            }
            if (disks.isEmpty()) {
                logger.debug("no syncvm flr disk found for " + vmId);
                continue;
            }
            try {
                // An empty list replaces the stored disks; the first failure stops the loop and
                // skips the refresh.
                VmConfigManagerImpl.getInstance().updateSyncVmFlrConfig(vmId, new ArrayList<>(), true);
                targetedVmIds.add(vmId);
            } catch (VmConfigException ex) {
                logger.debug(Log.backtrace(ex));
                throw new PelvemexException(ex.getMessage());
            } catch (Exception ex) {
                logger.debug(Log.backtrace(ex));
                throw new PelvemexException("internal error: " + ex.toString());
            }
        }

        WarehouseManagerService.getInstance().refreshVm(targetedVmIds, false, false);
    }

    @Override
    public List<Task> relocate(List<VirtualMachineRelocateSpec> specs)
        throws PelvemexException {
        throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException("Not Supported on VMstore.");
    }

    /**
     * Starts a relocation workflow for one VM and returns its Task. The destination comes from the
     * VMWARE spec's datastore or the HYPERV spec's UNC path; any other hypervisor leaves it blank,
     * which is refused. The workflow runs through JobService.doWorkflow, and a last known
     * exception on its current step fails the call.
     */
    @Override
    @SuppressWarnings("checkstyle:avoidhiding")
    public Task relocate(String pelvemexUuid, VirtualMachineRelocateSpec spec)
        throws PelvemexException {
        final String vmId = getUuidAssociation().getInstanceUuid(pelvemexUuid);
        if (StringUtils.isBlank(vmId)) {
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }
        final com.pelvemex.vm.VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(vmId);
        if (vm == null) {
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }

        try {
            String destination = null;
            boolean offload = false;
            // check type of spec
            if (com.pelvemex.vm.HypervisorType.VMWARE.equals(vm.getHypervisorType())) {
                destination = spec.getVmwareSpec().getDatastore();
                offload = spec.getVmwareSpec().getOffload();
            } else if (com.pelvemex.vm.HypervisorType.HYPERV.equals(vm.getHypervisorType())) {
                destination = spec.getHypervSpec().getUncPath();
                offload = spec.getHypervSpec().getOffload();
                // A HYPERV VM with any RSVD shared disk is refused, whether or not it owns the
                // base extents, unlike cloneFromVM.
                if (CollectionUtils.isNotEmpty(vm.getSharedModeOfDisks())
                        && vm.getSharedModeOfDisks().contains(SharedDiskMode.RSVD)) {
                    String errorDetail = Log.log(Log.Message.RELOCATE_VM_FAILED,
                            vm.name(),
                            vm.uuid(),
                            destination,
                            "Cannot relocate a vm that has Hyper-V shared disks.");
                    throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException(errorDetail);
                }
            }

            if (StringUtils.isBlank(destination)) {
                throw new IllegalArgumentException("datastore attribute is invalid for id: " + pelvemexUuid);
            }

            RelocateVmWorkflow wf = null;
            try {
                // A null workflow is refused below as unsupported for this VM's type.
                wf = vm.createRelocateVmWorkflow(destination, offload, spec.getExpireInSeconds());
                // For an offload with a VMWARE spec the workflow is cast to
                // RelocateVmOffloadWorkflow to pass the destination replication IPs.
                if (offload && spec.getVmwareSpec() != null) {
                    ((RelocateVmOffloadWorkflow) wf).setDestReplIps(spec.getVmwareSpec().getDestReplIps());
                }
                logger.debug(wf);
            } catch (VirtualMachineManager.ConnectionError e) {
                String errorDetail = Log.log(Log.Message.RELOCATE_VM_CONFIG_ERROR, vm.name(), vm.uuid(), destination,
                        e.getMessage());
                throw new ConnectionException(errorDetail);
            }
            if (wf == null) {
                // The type shown is the synthetic type, or the hypervisor type when the VM has
                // none.
                String type = vm.syntheticType() != null ? vm.syntheticType().name() : vm.getHypervisorType().name();
                throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException(
                        "Operation is not supported for VM of type " + type + " and id: " + pelvemexUuid);
            }

            // res is only checked for null; the failure itself is read from the workflow's current
            // step.
            WorkflowResult res = JobService.getInstance().doWorkflow(wf, System.currentTimeMillis(), false, true);
            if (res != null && wf.current() != null && wf.current().getLastKnownException() != null) {
                throw new VirtualMachineOperationException(wf.current().getLastKnownException().getMessage());
            }

            Task task = new Task();
            getJobProgress(wf.getId(), task, EntityTargetType.VM, Collections.singletonList(pelvemexUuid));

            return task;
        } catch (Exception e) {
            // ConnectionException, UnsupportedOperationException, ResourceNotFoundException and
            // IllegalArgumentException keep their type; any other exception is wrapped in
            // PelvemexException.
            logger.debug(Log.backtrace(e));
            if (e instanceof ConnectionException) {
                throw (ConnectionException) e;
            } else if (e instanceof com.pelvemex.api.rest.v310.dto.UnsupportedOperationException) {
                throw (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException) e;
            } else if (e instanceof ResourceNotFoundException) {
                throw (ResourceNotFoundException) e;
            } else if (e instanceof IllegalArgumentException) {
                throw (IllegalArgumentException) e;
            } else {
                throw new PelvemexException(e);
            }
        }
    }

    /**
     * Sets up snapshot migration for a VM: tests the destination, creates a migration link, then a
     * migration configuration covering the pelvemexUuids of the non-deleted snapshots the filter
     * returns plus the VM's current one. A VM that already has a migration configuration is
     * refused. If creating the configuration fails, the new link is removed again before the error
     * is rethrown.
     */
    @Override
    @SuppressWarnings({"all"})
    public void createMigrationConfig(String pelvemexUuid, VirtualMachineMigrationConfig config)
        throws PelvemexException {
        // validateVmExistence already maps the uuid, so the lookup below repeats it.
        validateVmExistence(pelvemexUuid);
        validateMigrationConfig(config);

        String vmInstanceUuid = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
        if (vmInstanceUuid == null) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, pelvemexUuid);
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }

        // A null or blank source IP is replaced by the empty string before testing and link
        // creation.
        if (StringUtils.isBlank(config.getSourceIP())) {
            config.setSourceIP("");
        }

        ReplManager rm = getReplManager();
        Map<String, ReplVmConfiguration> migrationConfigs =
            rm.findOutgoingMigrationVmConfigurationByInstanceUuid(vmInstanceUuid);
        if (MapUtils.isNotEmpty(migrationConfigs)) {
            throw new ValidationException(ValidationException.ValidationExceptionType.DUPLICATED_CONFIGURATION,
                "Snapshot migration has already been configured for this VM.");
        }

        CommonReplErrorCode errorCode = null;
        try {
            // A thrown exception becomes a PelvemexException with its message; a returned error
            // code is turned into a message for ReplicationType.ASYNC below.
            errorCode = rm.testReplDestination(config.getDestinationAddress(), config.getDestinationPassphrase(),
                config.getSourceIP(), config.getDestinationPort(), false);
        } catch (Exception e) {
            throw new PelvemexException(e.getMessage());
        }

        if (!errorCode.isNoError()) {
            throw new PelvemexException(rm.getErrorCodeMessage(errorCode, true, ReplicationType.ASYNC));
        }

        ReplLink migrationLink = null;
        try {
            migrationLink = rm.createMigrationLink("Migration " + config.getDestinationAddress(),
                config.getSourceIP(),
                config.getDestinationAddress(), config.getDestinationPort(), config.getDestinationPassphrase(),
                false, null, null, -1, -1);
        } catch (Exception e) {
            // throwException never returns normally, so past this try migrationLink is non-null.
            throwException("Create migration link failed.", e);
        }

        try {
            // The filter sets the pelvemexUuid, the instance uuid and isDeleted NO; the
            // pelvemexUuids of the snapshots it returns are collected into a set, so repeats
            // collapse.
            GetSnapshotFilter getSnapshotFilter = new GetSnapshotFilter();
            getSnapshotFilter.setVmPelvemexUuid(pelvemexUuid);
            String isDeleted = "NO";
            getSnapshotFilter.setIsDeleted(Collections.singletonList(isDeleted));
            // also find by VM instance UUID
            getSnapshotFilter.setVmInstanceUuid(vmInstanceUuid);
            List<SnapshotAttributes> allSnapshots = getSnapshotInventory()
                .getSnapshotAttributesPreservePelvemexUuid(getSnapshotFilter);
            Set<String> vmPelvemexUuids = Sets.newHashSet();
            for (SnapshotAttributes snapshot : allSnapshots) {
                vmPelvemexUuids.add(snapshot.getVmId());
            }
            String activePelvemexUuid = UuidAssociation.getInstance().getPelvemexUuid(vmInstanceUuid);
            // The VM's current pelvemex uuid is added even when no snapshot carries it. It is
            // skipped when blank or equal to the instance uuid.
            if (StringUtils.isNotBlank(activePelvemexUuid) && !activePelvemexUuid.equals(vmInstanceUuid)) {
                vmPelvemexUuids.add(activePelvemexUuid);
            }
            rm.createVmMigrationConfig(vmInstanceUuid, vmPelvemexUuids, migrationLink.getId());
        } catch (Exception e) {
            try {
                // A cleanup failure is only logged; the caller sees the original error, passed
                // through throwException.
                ReplLink deleted = rm.removeReplLink(migrationLink.getId());
                assert (deleted.isMigration()) : "The deleted replication link should be with migration smFlags.";
            } catch (Exception ex) {
                logger.error("Clean up migration link failed: " + Log.backtrace(ex));
            }
            throwException(null, e);
        }
    }

    /*
     * Checks if the output of e.getCause() is ThriftServerCommunicationException or TTransportException
     */
    private boolean isConnectionException(Exception e) {
        Throwable throwable = e.getCause();
        return (throwable != null) && (throwable instanceof ThriftServerCommunicationException
            || throwable instanceof TTransportException);
    }

    /**
     * Always throws ConnectionException; with a message, a fixed sentence about the file system is
     * appended.
     */
    private void throwConnectionException(String message, Exception e)
        throws PelvemexException {
        if (message != null) {
            throw new ConnectionException(message + " File system is not accessible or busy.", e);
        } else {
            throw new ConnectionException(e);
        }
    }

    /*
     * Connection failures are thrown as ConnectionException.
     * Otherwise, if message is not null, then throw PelvemexException(message, e)
     * If message is null, then throw PelvemexException(e)
     */
    private void throwException(String message, Exception e)
        throws PelvemexException {

        // The return after this call is not reached, since throwConnectionException always throws.
        if (isConnectionException(e)) {
            throwConnectionException(message, e);
            return;
        }

        if (message != null) {
            throw new PelvemexException(message, e);
        } else {
            throw new PelvemexException(e);
        }
    }

    /**
     * Deletes one incoming migration configuration by id after the policy check. The id must exist
     * as an incoming configuration, belong to this VM's instance uuid and be a migration one.
     * Every failure inside, including those validation errors and ResourceNotFoundException, is
     * rethrown as a plain PelvemexException with the message.
     */
    @Override
    @SuppressWarnings("all")
    public void deleteMigrationConfigIncoming(String pelvemexUuid, long migrationConfigId)
        throws PelvemexException {

        validateVmsAllowServiceGroupPolicyChange(Collections.singletonList(pelvemexUuid),
            VirtualMachineCapability.VirtualMachineCapabilityType.REPLICATION,
            false);

        ReplManager rm = getReplManager();
        String vmId = null;
        try {
            vmId = getUuidAssociation().getInstanceUuid(pelvemexUuid);
            if (vmId == null) {
                Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, pelvemexUuid);
                throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
            }

            ReplVmConfiguration incomingConfig =
                rm.findReplVmConfigurationByReplId(ReplManager.ReplVmConfigurationType.INCOMING,
                    migrationConfigId);
            if (incomingConfig == null) {
                throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA,
                    Log.Message.USER_ACTION_DELETE_INVALID_MIGRATION_CONFIG_ID_ON_VM.getFormattedMessage(
                        migrationConfigId, pelvemexUuid));

            }

            if (!vmId.equals(incomingConfig.getVcenterInstanceUuid())) {
                throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA,
                    Log.Message.USER_ACTION_DELETE_INVALID_MIGRATION_CONFIG_ID_ON_VM.getFormattedMessage(
                        migrationConfigId, pelvemexUuid));
            }

            if (!incomingConfig.isMigration()) {
                throw new ValidationException(
                    ValidationException.ValidationExceptionType.INVALID_DATA,
                    Log.Message.USER_ACTION_DELETE_INVALID_MIGRATION_CONFIG_ID_ON_VM.getFormattedMessage(
                        migrationConfigId, pelvemexUuid));
            }

            // The flags passed here are true and false, the reverse of the non-migration removals
            // in deleteReplConfig.
            getReplManager().removeReplConfig(incomingConfig.getReplId(), true, false);
        } catch (Exception e) {
            logger.debug(Log.backtrace(e));
            throw new PelvemexException(e.getMessage());
        }
    }

    /**
     * Removes every outgoing migration configuration of a VM and then the migration link of the
     * first one; a VM without any returns quietly. No policy check runs here. If removing a
     * configuration throws a v110 PelvemexException, the link is still removed on a best-effort
     * basis before the error is rethrown.
     */
    @Override
    @SuppressWarnings({"all"})
    public void deleteMigrationConfig(String pelvemexUuid) throws PelvemexException {

        String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
        if (vmId == null) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, pelvemexUuid);
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }
        ReplManager rm = getReplManager();
        Map<String, ReplVmConfiguration> migrationConfigs =
            rm.findOutgoingMigrationVmConfigurationByInstanceUuid(vmId);
        if (MapUtils.isNotEmpty(migrationConfigs)) {
            // Only the first configuration's link is looked up and removed.
            String replLinkUuid = migrationConfigs.values().iterator().next().getReplLink();
            ReplLink link = rm.findMigrationLink(replLinkUuid);
            // The asserts here run only when assertions are enabled.
            assert (link.isMigration()) : "The migration link to delete should be with migration smFlags.";

            try {
                for (ReplVmConfiguration migrationConfig : migrationConfigs.values()) {
                    assert (((migrationConfig.isMigration())))
                        : "The migration configuration to delete should be with migration smFlags.";
                    rm.removeReplConfig(migrationConfig.getReplId(), true, false);
                }
            } catch (com.pelvemex.api.rest.v110.dto.PelvemexException e) {
                try {
                    rm.removeReplLink(replLinkUuid);
                } catch (com.pelvemex.api.rest.v110.dto.PelvemexException ex) {
                    logger.error("Delete migration link failed:" + Log.backtrace(ex));
                }
                throw new PelvemexException(e.getMessage());
            }

            try {
                rm.removeReplLink(replLinkUuid);
            } catch (com.pelvemex.api.rest.v110.dto.PelvemexException e) {
                throw new PelvemexException(e.getMessage());
            }
        }
    }

    /**
     * Reports all missing fields in one error. Example: a blank address and a null port give the
     * text Following properties (destinationAddress,destinationPort) in migration configuration
     * are required.
     */
    private void validateMigrationConfig(VirtualMachineMigrationConfig config) throws ValidationException {
        if (config == null) {
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA,
                "VirtualMachineMigrationConfig is null.");
        }

        List<String> missingProperties = Lists.newArrayList();
        if (StringUtils.isBlank(config.getDestinationAddress())) {
            missingProperties.add("destinationAddress");
        }

        if (StringUtils.isBlank(config.getDestinationPassphrase())) {
            missingProperties.add("destinationPassphrase");
        }

        if (config.getDestinationPort() == null) {
            missingProperties.add("destinationPort");
        }

        if (CollectionUtils.isNotEmpty(missingProperties)) {
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                String.format("Following properties (%s) in migration configuration are required.",
                    StringUtils.join(missingProperties, ",")));
        }
    }

    /**
     * Fails when the pelvemex uuid has no instance uuid association, then also resolves the VM
     * through getVm.
     */
    private void validateVmExistence(String pelvemexUuid) throws ResourceNotFoundException {
        String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
        if (vmId == null) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, pelvemexUuid);
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }

        getVm(pelvemexUuid);
    }

    @Override
    public void updateAffinityRule(String pelvemexUuid, VirtualMachineAffinityRule rules)
        throws PelvemexException {
        throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException("Not supported on VMstore");
    }

    @Override
    public Integer getNumberOfReplicationConfigurations(String vmPelvemexUuid) throws PelvemexException {
        throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException("Not supported on VMstore");
    }

    @VisibleForTesting
    public boolean isVmBelongToSyncRepl(Collection<ServiceGroup> serviceGroups, com.pelvemex.vm.VirtualMachine vm) {
        return ServiceGroupHelper.isVmBelongToSyncRepl(serviceGroups, vm);
    }

    /**
     * True when ServiceGroupHelper finds at least one service group matching the VM by submount.
     */
    @VisibleForTesting
    public boolean isVmBelongToSubmountBasedServiceGroup(Collection<ServiceGroup> serviceGroups,
            com.pelvemex.vm.VirtualMachine vm) {
        final Set<ServiceGroup> matchedServiceGroups = ServiceGroupHelper.getAllServiceGroupsBySubmount(serviceGroups,
                vm);
        return CollectionUtils.isNotEmpty(matchedServiceGroups);
    }

    /**
     * Delegates to VirtualMachineUtil, which throws UnsupportedOperationException when synchronous
     * replication forbids the operation on this VM.
     */
    @VisibleForTesting
    public void validSyncReplOperation(com.pelvemex.vm.VirtualMachine vm)
            throws com.pelvemex.api.rest.v310.dto.UnsupportedOperationException {
        VirtualMachineUtil.validSyncReplOperation(vm);
    }

    @VisibleForTesting
    public void validateSyncReplOperationForClones(com.pelvemex.vm.VirtualMachine vm,
            CloneDestParam cloneDestParam) throws com.pelvemex.api.rest.v310.dto.UnsupportedOperationException {
        VirtualMachineUtil.validateSyncReplOperationForClones(vm, cloneDestParam);
    }

    /**
     * Rejects cloud replication destinations for synthetic VMs and for VMs from
     * hypervisors other than VMware and Hyper-V.
     */
    public void validateVmHypervisorTypeSupportsCloudReplication(String vmId,
                                                                 List<VirtualMachineReplicationConfig> newReplConfigs) throws ResourceNotFoundException, MultiErrorPelvemexException {
        com.pelvemex.vm.VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(vmId);

        if (vm == null) {
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), vmId);
        }
        List<PelvemexError> errors = Lists.newArrayList();
        com.pelvemex.vm.HypervisorType hypervisorType = vm.getHypervisorType();
        // && binds tighter than ||, so the test reads (neither VMWARE nor HYPERV) or (neither LIVE
        // nor SHARED_LIVE). Example: a LIVE HYPERV VM skips the loop; a LIVE VM of another
        // hypervisor, or a non-live VMWARE VM, gets one error per config on a CLOUD link.
        if (!com.pelvemex.vm.HypervisorType.VMWARE.equals(hypervisorType)
                && !com.pelvemex.vm.HypervisorType.HYPERV.equals(hypervisorType)
                || !VirtualMachineType.LIVE.equals(vm.syntheticType())
                && !VirtualMachineType.SHARED_LIVE.equals(vm.syntheticType())) {

            for (VirtualMachineReplicationConfig config : newReplConfigs) {

                // config.getPath() is read without a null check; smartReplaceReplicationConfigs
                // has already refused blank paths.
                String replLinkId = config.getPath().getId();
                ReplicationType replType = ReplManager.getInstance().getDestinationReplicationType(replLinkId);
                if (replType == ReplicationType.CLOUD) {
                    PelvemexError error;
                    // When both reasons apply, the synthetic-VM message is the one used.
                    if (!VirtualMachineType.LIVE.equals(vm.syntheticType())
                            && !VirtualMachineType.SHARED_LIVE.equals(vm.syntheticType())) {
                        error = PelvemexError.getError(
                                ErrorCodes.UNSUPPORTED_OPERATION,
                                "Cannot set replication configuration to cloud replication destination for Synthetic VM. ");
                    } else {
                        error = PelvemexError.getError(
                                ErrorCodes.UNSUPPORTED_OPERATION,
                                "Cannot set replication configuration to cloud replication destination for VM from "
                                        + hypervisorType + " hypervisor. ");
                    }
                    error.setTargetId(replLinkId);

                    errors.add(error);
                }

            }
        }

        if (CollectionUtils.isNotEmpty(errors)) {
            MultiErrorPelvemexException mte = new MultiErrorPelvemexException("Invalid input newReplConfigs. Multiple errors.");
            mte.setErrors(errors);
            throw mte;
        }
    }

    /**
     * Each config on a CLOUD link must carry exactly one backup schedule; none or more than one is
     * an error tied to that link. Example: two CLOUD configs with zero and two schedules give two
     * errors.
     */
    public void validateScheduleInfoCount(List<VirtualMachineReplicationConfig> newReplConfigs) throws MultiErrorPelvemexException {
        List<PelvemexError> errors = Lists.newArrayList();

        for (VirtualMachineReplicationConfig config : newReplConfigs) {

            String replLinkId = config.getPath().getId();
            ReplicationType replType = ReplManager.getInstance().getDestinationReplicationType(replLinkId);

            if (replType == ReplicationType.CLOUD) {
                List<VirtualMachineBackupScheduleInfo> vmScheduleInfoList = config.getBackupScheduleInfo();
                int numOfBackupScheduleSupported = 1;

                PelvemexError error = null;

                if (CollectionUtils.isNotEmpty(vmScheduleInfoList)) {      // If vmScheduleInfoList is not empty
                    int scheduleSize = vmScheduleInfoList.size();

                    if (scheduleSize > numOfBackupScheduleSupported) {
                        error = PelvemexError.getError(ErrorCodes.INVALID_CREATE_REPL_CONFIG_REQUEST,
                                "maximum number of schedule supported on Replication Configuration are " + numOfBackupScheduleSupported);
                    }
                } else {    // If vmScheduleInfoList is null/empty
                    error = PelvemexError.getError(ErrorCodes.INVALID_CREATE_REPL_CONFIG_REQUEST,
                            "cannot configure Replication to cloud destination without a backup schedule. ");
                }

                if (error != null) {
                    error.setTargetId(replLinkId);
                    errors.add(error);
                }
            }
        }

        if (CollectionUtils.isNotEmpty(errors)) {
            MultiErrorPelvemexException mte = new MultiErrorPelvemexException("Invalid input newReplConfigs. Multiple errors.");
            mte.setErrors(errors);
            throw mte;
        }
    }

    /**
     * Package access; for each CLOUD config, validateBackupSchedule checks that the named
     * schedules exist on the VM, and its error, at most one per config, is collected with the link
     * id as target.
     */
    void validateScheduleInfo(String vmId, List<VirtualMachineReplicationConfig> newReplConfigs) throws MultiErrorPelvemexException, PelvemexException {
        List<PelvemexError> errors = Lists.newArrayList();

        //validate schedule names if the replication configuration is CLOUD
        for (VirtualMachineReplicationConfig config : newReplConfigs) {
            PelvemexError error;
            error = null;

            String replLinkId = config.getPath().getId();
            ReplicationType replType = ReplManager.getInstance().getDestinationReplicationType(replLinkId);
            if (replType == ReplicationType.CLOUD) {
                List<VirtualMachineBackupScheduleInfo> vmScheduleInfoList = config.getBackupScheduleInfo();
                error = validateBackupSchedule(vmId, vmScheduleInfoList);

                if (error != null) {
                    error.setTargetId(replLinkId);
                    errors.add(error);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(errors)) {
            MultiErrorPelvemexException mte = new MultiErrorPelvemexException("Invalid input newReplConfigs. Multiple errors.");
            mte.setErrors(errors);
            throw mte;
        }
    }

    /**
     * Returns null when every named schedule exists among the VM's stored jobs that have a
     * schedule, else an error for the first one that does not. A null or empty list returns null
     * here; validateScheduleInfoCount reports that case. A VM with no job entry at all throws
     * instead of returning an error.
     */
    public PelvemexError validateBackupSchedule(String vmId, List<VirtualMachineBackupScheduleInfo> vmScheduleInfoList)
            throws PelvemexException {
        if (vmScheduleInfoList == null || vmScheduleInfoList.isEmpty()) {
            return null;
        }
        Map<String, List<SnapshotJob>> snapshotJobsMap = new HashMap<String, List<SnapshotJob>>();
        try {
            snapshotJobsMap = SnapshotManager.getInstance().getAllJobsAsMap();
        } catch (Exception e) {
            // Any failure fetching jobs is rethrown as a PelvemexException, so callers handle one
            // exception type.
            throw new PelvemexException("Failed to retrieve snapshot schedules on VM. " + Util.getMessage(e));
        }

        // Jobs are grouped by instance uuid; jobs whose schedule is NonSchedule are left out, so
        // such a schedule name counts as not defined.
        List<SnapshotJob> snapshotJobsList = snapshotJobsMap.get(vmId);
        List<String> snapshotNameList = Lists.newArrayList();
        if (snapshotJobsList == null) {
            String exceptionMsg = Log.log(Log.Message.REPL_SYNTHETIC_SNAPSHOT_JOBS_ERROR);
            throw new PelvemexException(exceptionMsg);
        }

        for (SnapshotJob snapshotJob : snapshotJobsList) {
            if (snapshotJob.getSchedule() != NonSchedule.INSTANCE) {
                snapshotNameList.add(snapshotJob.getId());
            }
        }

        for (VirtualMachineBackupScheduleInfo backupVmSchedule : vmScheduleInfoList) {
            String backupVmScheduleName = backupVmSchedule.getScheduleName();
            if (StringUtils.isEmpty(backupVmScheduleName)) {
                return PelvemexError.getError(ErrorCodes.INVALID_CREATE_REPL_CONFIG_REQUEST,
                        "schedule name is null/empty for the replication configuration");
            }
            // Names are completed to the stored id form; example: nightly for vmId abc is looked
            // up as nightly_abc, while nightly_abc stays as given.
            if (!backupVmSchedule.getScheduleName().endsWith("_" + vmId)) {
                backupVmScheduleName = backupVmScheduleName.concat("_" + vmId);
            }

            if (!snapshotNameList.contains(backupVmScheduleName)) {
                return PelvemexError.getError(ErrorCodes.INVALID_CREATE_REPL_CONFIG_REQUEST,
                        "Invalid input newReplConfigs. Schedule " + backupVmScheduleName + " not defined for the VM");
            }
        }
        return null;
    }

    @Override
    public List<TestRelocateVmsInfo> testRelocateVms(List<VirtualMachineRelocateSpec> specs) throws PelvemexException {
        throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException("Not Supported on VMstore.");
    }

}
