/*
 * Serves virtual-disk data for the v300 API. getVDisks turns a PageFilterSpec into sort, offset
 * and filter objects, queries a shared VdWarehouseImpl through a v310 page, and converts the
 * result back. getTrendData reads stored per-disk performance points from the database, while
 * getLatestTrendData takes one current point from RealTimeCollector. Both trend methods first map
 * the caller's VM id to an instance uuid, turn each point into a CommonStat for the requested
 * metric, and drop abnormal latencies when the metric is LATENCY. Managed-entity lookup and search
 * go to the v110 broker.
 */
package com.pelvemex.broker.impl.v300;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v110.broker.BaseManagedEntityBroker;
import com.pelvemex.api.rest.v110.broker.VdSoProxy;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.CommonStat;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.Stats;
import com.pelvemex.api.rest.v300.ErrorCodes;
import com.pelvemex.api.rest.v300.broker.VirtualDiskBroker;
import com.pelvemex.api.rest.v300.dto.Page;
import com.pelvemex.api.rest.v300.dto.PageFilterSpec;
import com.pelvemex.api.rest.v300.dto.domain.CommonStatFilterScope;
import com.pelvemex.api.rest.vcommon.dto.MinMax;
import com.pelvemex.api.rest.vcommon.dto.warehouse.FilterBy;
import com.pelvemex.api.rest.vcommon.dto.warehouse.VdAttribute;
import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.broker.impl.v110.AbnormalLatencyFilter;
import com.pelvemex.broker.impl.v310.adapter.PageAdapter;
import com.pelvemex.collector.RealTimeCollector;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PerfStatsNormalizedVdDataPoint;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetPerfStatsVd;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.util.Log;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.warehouse.FilterByBooleanField;
import com.pelvemex.warehouse.OffsetBy;
import com.pelvemex.warehouse.OffsetByName;
import com.pelvemex.warehouse.OffsetByPosition;
import com.pelvemex.warehouse.OffsetByUuid;
import com.pelvemex.warehouse.SortBy;
import com.pelvemex.warehouse.Warehouse;
import com.pelvemex.warehouse.vd.VdFilterByNumericField;
import com.pelvemex.warehouse.vd.VdFilterByStringField;
import com.pelvemex.warehouse.vd.VdSortBy;
import com.pelvemex.warehouse.vd.VdWarehouseImpl;
import com.pelvemex.warehouse.vd.adapter.VdWarehouseAdapter300Impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class VirtualDiskBrokerImpl extends BaseManagedEntityBroker<VdSoProxy>
        implements VirtualDiskBroker {

    private static Logger logger = Logger.getLogger("api");
    /**
     * Static, so one warehouse instance serves every broker instance and call.
     */
    private static Warehouse vdWarehouse = new VdWarehouseImpl();

    // hook to the V110 versions for unchanged implementations of methods in interface
    private static com.pelvemex.broker.impl.v110.VirtualDiskBrokerImpl v110Broker
            = new com.pelvemex.broker.impl.v110.VirtualDiskBrokerImpl();

    /**
     * Returns a {@link Page} of virtual disks based on the filter params, sort
     * by column, etc. specified.
     */
    @Override
    public Page getVDisks(PageFilterSpec params) {
        // The page is created up front so parse errors and results can both be attached to it.
        Page page = new Page(params);
        boolean hasError = false;

        long startAt = System.currentTimeMillis();

        SortBy sortBy = null;
        final VdAttribute sortedAttribute = new VdAttribute(params.getSortedBy());
        if (sortedAttribute != null) {
            // The sort order from the request is converted with BaseComparator.Sort.toSortType.
            sortBy = new VdSortBy(sortedAttribute,
                    BaseComparator.Sort.toSortType(params.getSortOrder()));
        }

        OffsetBy<?> offsetBy = null;
        // The offset type picks how paging resumes. A POSITION value is cast to Integer, while
        // NAME and UUID values use toString. Any other type leaves offsetBy null.
        switch (params.getOffsetType()) {
        case POSITION:
            offsetBy = new OffsetByPosition(((Integer) params.getOffsetValue()).intValue());
            break;
        case NAME:
            offsetBy = new OffsetByName(params.getOffsetValue().toString());
            break;
        case UUID:
            offsetBy = new OffsetByUuid(params.getOffsetValue().toString());
            break;
        default:
        }

        List<FilterBy> filterByList = new ArrayList<FilterBy>();
        // Filter by start and end time
        Date since = params.getSince();
        Date until = params.getUntil();
        // A time filter is added only when at least one bound is given. A missing since becomes
        // the epoch and a missing until becomes now, so since=10:00 alone filters lastUpdatedTime
        // from 10:00 to the current time.
        if (since != null || until != null) {
            // Lower Range missing => set to 0
            // Upper Range missing => set to now
            if (since == null)
                since = new Date(0);
            if (until == null)
                until = new Date();
            MinMax minMax = new MinMax(Long.valueOf(since.getTime()), Long.valueOf(until.getTime()));
            filterByList.add(new VdFilterByNumericField(new VdAttribute(
                    "lastUpdatedTime"), minMax));
        }

        // Each "filter" query value is expected in the form name=value.
        final List<String> filterParams = params.getQParams().get("filter");
        if (filterParams != null) {
            for (String filter : filterParams) {
                String[] nameValue = filter.split("=");
                // A value holding another "=" splits into more than two parts and is skipped
                // without an error; for example "name=a=b" gives three parts.
                if (nameValue.length == 2) {
                    // These attributes match as string filters.
                    if ("instanceUuid".equals(nameValue[0])
                            || "path".equals(nameValue[0])
                            || "name".equals(nameValue[0])
                            || "vmName".equals(nameValue[0])
                            || "vmUuid.uuid".equals(nameValue[0])
                            || "datastoreUuid.uuid".equals(nameValue[0])
                            || "path".equals(nameValue[0])) {
                        filterByList.add(new VdFilterByStringField(new VdAttribute(nameValue[0]),
                                nameValue[1]));
                    } else if ("isAutoAligned".equals(nameValue[0])
                            || "isPinned".equals(nameValue[0])
                            || "isSynthetic".equals(nameValue[0])) {
                        // BOTH means the flag is not filtered at all.
                        if ("BOTH".equalsIgnoreCase(nameValue[1])) {
                            continue;
                        }
                        // parseBoolean makes any value other than a case-insensitive "true" false.
                        boolean state = Boolean.parseBoolean(nameValue[1]);
                        FilterByBooleanField enumerate = new FilterByBooleanField(new VdAttribute(
                                nameValue[0]), state);
                        filterByList.add(enumerate);

                    } else {
                        // Any other attribute is read as a numeric range "min:max", so
                        // "size=10:20" gives MinMax(10.0, 20.0). A value without ":" throws an
                        // index exception that the catch below handles.
                        String[] valuePair = nameValue[1].split(":");
                        double min = 0;
                        double max = 0;
                        try {
                            min = Double.parseDouble(valuePair[0]);
                            max = Double.parseDouble(valuePair[1]);
                            MinMax minMax = new MinMax(Double.valueOf(min), Double.valueOf(max));
                            filterByList.add(new VdFilterByNumericField(new VdAttribute(
                                    nameValue[0]), minMax));
                        } catch (Exception e) {
                            Log.log(ErrorCodes.INVALID_NUMERIC_FILTER, e.toString());
                            // Uses the exception message when it is not blank, otherwise its
                            // toString.
                            final String msg = !StringUtils.isBlank(e.getMessage()) ? e.getMessage()
                                    : e.toString();
                            page.addError(Resource.createErrorBean(e,
                                    ErrorCodes.INVALID_NUMERIC_FILTER, msg));
                            hasError = true;
                            // Stops reading the remaining filters. hasError then skips the
                            // warehouse query, so the page carries only the error.
                            break;
                        }
                    }
                }
            }
        }

        if (!hasError) {
            // The warehouse works on v310 pages, so the page is converted, filled by
            // findItemsWithLatestStats, and converted back. The raw since from params is passed,
            // not the defaulted bound.
            com.pelvemex.api.rest.v310.dto.Page v310Page = PageAdapter.adaptV300PageToV310Page(page);
            vdWarehouse.findItemsWithLatestStats(v310Page, params.getSince(), filterByList, sortBy, offsetBy,
                    params.getLimit(), params.isRefresh(), new VdWarehouseAdapter300Impl());
            page = PageAdapter.adaptV310PageToV300Page(v310Page);

            // Next and previous URLs are worked out from params only after the page holds its
            // items.
            page.calculateNextUrl(params);
            page.calculatePrevUrl(params);
        }

        // Elapsed time is recorded even when an error skipped the query.
        long timeSpan = System.currentTimeMillis() - startAt;
        logger.debug("Warehouse getVds() completed in " + timeSpan + " ms");
        page.setCompletedIn(timeSpan);
        return page;
    }

    @Override
    public CommonStatFilterScope getFilterScope(PageFilterSpec params) {
        List<FilterBy> filterList = null;
        CommonStatFilterScope dtoObject = new CommonStatFilterScope();
        // filterList is null here, so no request parameters reach the warehouse; the returned
        // domain scope is cast and copied into the DTO by adaptToDto.
        com.pelvemex.warehouse.CommonStatFilterScope domainObject = (com.pelvemex.warehouse.CommonStatFilterScope) vdWarehouse.getFilterScope(filterList);
        domainObject.adaptToDto(dtoObject);
        return dtoObject;
    }

    /**
     * Returns the performance trend data of a virtual disk for the requested metric
     */
    @Override
    public Page getTrendData(String vmId, String vdiskId, PageFilterSpec params) {
        Page page = new Page(params);

        // The incoming id is kept for the log message because vmId is overwritten by the lookup.
        String pelvemexUuid = vmId;
        vmId = UuidAssociation.getInstance().getInstanceUuid(vmId);
        // When no instance uuid is found, the page is returned with no items.
        if (vmId == null) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, new Object[]{pelvemexUuid});
        }
        long startFindTime = System.currentTimeMillis();
        if (vmId != null) {

            List<CommonStat> dataPoints = new ArrayList<CommonStat>();
            Stats<CommonStat> slicePack = new Stats<CommonStat>();

            String metricName = params.getFieldValueFromQueryMap("metric");
            // The metric name comes from the "metric" query field.
            Util.Metric metric = Util.toMetric(metricName);

            try {
                // Points for this VM and disk in the since/until window are read in ascending time
                // order.
                List<PerfStatsNormalizedVdDataPoint> vdPerfStats = new GetPerfStatsVd().vdPerfStats(
                        params.getSince(), params.getUntil(), DatabaseOperation.Ordering.ASCENDING, 0, vmId, vdiskId);
                dataPoints = convertToVDiskPerfSlice(vdPerfStats, metric);
            } catch (PersistenceException e) {
                Log.log(Log.Message.UI_GET_TREND_DATA_FAILED_PERSISTENCE_EXCEPTION, new Object[]{e.getMessage(),
                        VirtualMachineUtil.virtualDiskKey(vmId, vdiskId)});
                // On a database failure the page is returned with no items and without a
                // completion time.
                return page;
            }
            if (metric.equals(Util.Metric.LATENCY)) {
                dataPoints = (List<CommonStat>) AbnormalLatencyFilter.filterOutAbnormalLatencies(dataPoints);
            }

            // An empty result is logged through LogThrottler with a daily interval, and only while
            // the VM is still known.
            if (CollectionUtils.isEmpty(dataPoints)
                    && VirtualMachineUtil.hasVirtualMachineByUuid(vmId)) {
                LogThrottler.logMessage(Log.Message.UI_GET_TREND_DATA_FAILED_NULL_DATA_POINTS,
                        LogInterval.DAY, VirtualMachineUtil.virtualDiskKey(vmId, vdiskId));
            }

            slicePack.setSortedStats(dataPoints);
            // The single Stats wrapper is the page's only item.
            page.setItems(Collections.singletonList(slicePack));
        }
        page.setCompletedIn(System.currentTimeMillis() - startFindTime);
        return page;
    }

    /**
     * Convert a list of PerfStatsNormalizedVdDataPoint to a list of CommonStat
     */
    private List<CommonStat> convertToVDiskPerfSlice(List<PerfStatsNormalizedVdDataPoint> vms,
            Util.Metric metric) {
        // Produces one CommonStat per data point in the same order, tagged with the point's
        // vdisk_uuid.
        List<CommonStat> s = new ArrayList<CommonStat>();
        Iterator<PerfStatsNormalizedVdDataPoint> itr = vms.iterator();
        while (itr.hasNext()) {
            PerfStatsNormalizedVdDataPoint dp = itr.next();
            s.add(dp.createVDiskPerfSlice(dp, metric, new Uuid(dp.vdisk_uuid)));
        }
        return s;
    }

    /**
     * Returns the current real-time performance data of a virtual disk for the requested metric
     */
    @Override
    public Page getLatestTrendData(String vmId, String vdiskId, PageFilterSpec params) {
        Page page = new Page(params);

        String pelvemexUuid = vmId;
        vmId = UuidAssociation.getInstance().getInstanceUuid(vmId);
        if (vmId == null) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, new Object[]{pelvemexUuid});
        }
        long startFindTime = System.currentTimeMillis();

        if (vmId != null) {
            List<CommonStat> dataPoints = new ArrayList<CommonStat>();
            Stats<CommonStat> slicePack = new Stats<CommonStat>();

            Util.Metric metric = Util.toMetric(params.getFieldValueFromQueryMap("metric"));

            // Real-time data is not read when the realstore is not accepting files; the page comes
            // back empty.
            if (!com.pelvemex.util.Util.isRealstoreAcceptingFiles()) {
                Log.log(Log.Message.UI_GET_REALTIME_TREND_DATA_FAILED_FS_DOWN, new Object[0]);
                return page;
            }

            PerfStatsNormalizedVdDataPoint dp = null;
            try {
                // Any exception from the collector is logged and yields an empty page.
                dp = RealTimeCollector.getRealTimeCollector().vdPerfStatsCurrent(vmId, vdiskId);
            } catch (Exception e) {
                Log.log(Log.Message.UI_GET_REALTIME_TREND_DATA_FAILED_PERSISTENCE_EXCEPTION, new Object[]{e.toString()});
                return page;
            }
            CommonStat perfSlice = dp.createVDiskPerfSlice(dp, metric, new Uuid(dp.vdisk_uuid));
            if (metric.equals(Util.Metric.LATENCY)) {
                // The one slice is wrapped in a list because the latency filter works on
                // collections.
                dataPoints = (List<CommonStat>) AbnormalLatencyFilter.filterOutAbnormalLatencies(Collections
                        .singletonList(perfSlice));
            } else {
                dataPoints.add(perfSlice);
            }
            slicePack.setSortedStats(dataPoints);
            page.setItems(Collections.singletonList(slicePack));
        }
        page.setCompletedIn(System.currentTimeMillis() - startFindTime);
        return page;
    }

    // *************************************************************
    // hooks to unchanged implementations
    // *************************************************************

    @Override
    public VdSoProxy getManagedEntity(Uuid meUuid) throws PelvemexException {
        // Delegates to the shared v110 broker.
        return v110Broker.getManagedEntity(meUuid);
    }

    @Override
    public List<VdSoProxy> searchManagedEntities(MultivaluedMap<String, String> queryParameters) {
        return v110Broker.searchManagedEntities(queryParameters);
    }
}
