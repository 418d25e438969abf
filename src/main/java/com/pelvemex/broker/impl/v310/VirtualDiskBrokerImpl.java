/*
 * Each request maps onto one backend. Page listing builds sort, offset and filter objects from the
 * spec and hands them to the shared VD warehouse. Trend requests first translate the Pelvemex VM
 * id to an instance UUID, and pin and unpin check the VM and disk before the flash operation. Both
 * warehouses are static fields created once when the class loads and are shared by every instance.
 * Trend responses carry a single Stats pack as the page's only item, latency points pass through
 * AbnormalLatencyFilter, and the VM's pinned state is read from the VM warehouse and stamped onto
 * each data point.
 */
package com.pelvemex.broker.impl.v310;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v310.ApiSessionContext;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.VirtualDiskBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.PageFilterSpec;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.VirtualDiskFilterSpec;
import com.pelvemex.api.rest.v310.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.CommonStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.Stats;
import com.pelvemex.api.rest.vcommon.dto.MinMax;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiCredentials;
import com.pelvemex.api.rest.vcommon.dto.warehouse.FilterBy;
import com.pelvemex.api.rest.vcommon.dto.warehouse.SortFilterAttribute;
import com.pelvemex.api.rest.vcommon.dto.warehouse.VdAttribute;
import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.collector.RealTimeCollector;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PerfStatsNormalizedVdDataPoint;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetPerfStatsVd;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.management.PelvemexSystemManagedObjects;
import com.pelvemex.platform.dataTransfer.InParamSo;
import com.pelvemex.util.Log;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualDisk;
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
import com.pelvemex.warehouse.vd.adapter.VdWarehouseAdapter310Impl;
import com.pelvemex.warehouse.vm.VmWarehouseImpl;
import com.pelvemex.warehouse.vm.adapter.VmWarehouseAdapter310Impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Broker for v310 virtual-disk requests. Listing uses the VD warehouse. Trend data comes from the
 * perf-stats database or the real-time collector. Pin and unpin go through
 * PelvemexSystemManagedObjects.
 */
public class VirtualDiskBrokerImpl implements VirtualDiskBroker {

	private static Logger logger = Logger.getLogger("api");
	/**
	 * vdWarehouse serves disk listing and filter scope; the VM warehouse below is read only to
	 * find a VM's pinned state for trend data.
	 */
	private static Warehouse vdWarehouse;
	private static Warehouse<VirtualMachine>  warehouse;
	static {
		vdWarehouse  = new VdWarehouseImpl();
		warehouse  = new VmWarehouseImpl();
	}
    
    /**
     * Only filter attributes of these types become filters in buildFilterList; any other attribute
     * in the spec is skipped.
     */
    private static final Class<?>[] applicableFilterAttrTypes = new Class<?>[] { VdAttribute.class };

	/**
	 * An invalid numeric filter makes buildFilterList throw PaginationException before the
	 * warehouse is queried, so no partial page is returned.
	 */
	@Override
	public Page getVDisks(VirtualDiskFilterSpec params) throws Page.PaginationException {

		Page page = new Page(params);

		boolean hasNoError = false;
		long startAt = System.currentTimeMillis();

		SortBy sortBy = null;
		final VdAttribute sortedAttribute = new VdAttribute(params.getSortedBy());
		if (sortedAttribute != null) {
			sortBy = new VdSortBy(sortedAttribute, BaseComparator.Sort.toSortType(params.getSortOrder()));
		}

		OffsetBy<?> offsetBy = null;
		// The offset value is interpreted by offset type: POSITION needs an Integer, while NAME
		// and UUID use the value's string form; any other type leaves offsetBy null.
		switch (params.getOffsetType()) {
		case POSITION:
			offsetBy = new OffsetByPosition((Integer)params.getOffsetValue());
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
		hasNoError = buildFilterList(params, page, filterByList);

		if (hasNoError) {
			// The warehouse fills the page in place, so next and previous URLs are computed only
			// after this call.
			vdWarehouse.findItemsWithLatestStats(page, params.getSince(), filterByList, sortBy, offsetBy, params.getLimit(), params.isRefresh(), new VdWarehouseAdapter310Impl());
			page.calculateNextUrl(params);
			page.calculatePrevUrl(params);
		}

		long timeSpan = System.currentTimeMillis() - startAt;
		logger.debug("Warehouse getVds() completed in " + timeSpan + " ms");

		// The reported time covers building the sort, offset and filters as well as the warehouse
		// query.
		page.setCompletedIn(timeSpan);
		return page;
	}

	@Override
	public com.pelvemex.api.rest.v310.dto.domain.CommonStatFilterScope getFilterScope(VirtualDiskFilterSpec params) {
		List<FilterBy> filterList = null;
		com.pelvemex.api.rest.v310.dto.domain.CommonStatFilterScope dtoObject  = new  com.pelvemex.api.rest.v310.dto.domain.CommonStatFilterScope();
		// The warehouse is asked for its scope with no filter list; the domain result is cast to
		// the warehouse scope type and copied into a new v310 DTO.
		com.pelvemex.warehouse.CommonStatFilterScope domainObject = (com.pelvemex.warehouse.CommonStatFilterScope)vdWarehouse.getFilterScope(filterList);
		domainObject.adaptToDto(dtoObject);
		return dtoObject;
	}

	@Override
	public Page getTrendData(String vmId, String vdiskId, VirtualDiskFilterSpec params) {
		Page page = new Page(params);
		// The Pelvemex UUID is kept because the pinned lookup and the log messages use it. The stats
		// queries need the instance UUID.
		String pelvemexUuid = vmId;
		// When no instance UUID is associated, the failure is logged and the page is returned with
		// no items, carrying only its completed time.
		vmId = UuidAssociation.getInstance().getInstanceUuid(vmId);
		if (vmId == null) {
			Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, pelvemexUuid);
		}
		long startFindTime = System.currentTimeMillis();
		if (vmId != null) {
			List<CommonStat> dataPoints = new ArrayList<CommonStat>();
			Stats<CommonStat> slicePack = new Stats<CommonStat>();

			String metricName = params.getMetric();
			Util.Metric metric = Util.toMetric(metricName);
			// Pinned state is read from the VM warehouse by Pelvemex UUID, not by instance UUID.
			final boolean isPinned = isVmPinned(pelvemexUuid);
			try {
				// Rows for this one VM disk between since and until come back in ascending time
				// order.
				List<PerfStatsNormalizedVdDataPoint> vdPerfStats = (new GetPerfStatsVd()).vdPerfStats(params.getSince(), params.getUntil(), DatabaseOperation.Ordering.ASCENDING, 0, vmId, vdiskId);
				dataPoints = convertToVDiskPerfSlice(vdPerfStats, metric, isPinned);
			} catch (PersistenceException e) {
				Log.log(Log.Message.UI_GET_TREND_DATA_FAILED_PERSISTENCE_EXCEPTION, e.getMessage(), VirtualMachineUtil.virtualDiskKey(vmId, vdiskId));
				// On a persistence failure the page is returned without items and without a
				// completed time.
				return page;
			}

			// Only latency series are screened for abnormal values; other metrics keep every
			// point.
			if (metric.equals(Util.Metric.LATENCY)) {
				dataPoints = (List<CommonStat>) AbnormalLatencyFilter.filterOutAbnormalLatencies(dataPoints);
			}

			// An empty series is logged only when the VM still exists, and the throttler limits
			// the message to a daily interval per disk key.
			if (CollectionUtils.isEmpty(dataPoints) && VirtualMachineUtil.hasVirtualMachineByUuid(vmId)) {
				// Only log this message if the virtual machine exists (i.e., not deleted).
				LogThrottler.logMessage(Log.Message.UI_GET_TREND_DATA_FAILED_NULL_DATA_POINTS, LogInterval.DAY, VirtualMachineUtil.virtualDiskKey(vmId, vdiskId));
			}

			// Even an empty list is set, so the page always holds one Stats item once the id
			// mapping succeeds.
			slicePack.setSortedStats(dataPoints);
			page.setItems(Collections.singletonList(slicePack));
		}

		page.setCompletedIn(System.currentTimeMillis() - startFindTime);
		return page;
	}

	/**
	 * Converts rows in order, tagging each slice with a VIRTUAL_DISK Uuid built from the row's
	 * disk uuid and the same pinned flag.
	 */
	private List<CommonStat> convertToVDiskPerfSlice(List<PerfStatsNormalizedVdDataPoint> vms, final Util.Metric metric, final boolean isPinned) {
		List<CommonStat> s = new ArrayList<CommonStat>();
		Iterator<PerfStatsNormalizedVdDataPoint> itr = vms.iterator();
		while (itr.hasNext()) {
			final PerfStatsNormalizedVdDataPoint dp = itr.next();
			s.add(dp.createVDiskPerfSlice310(dp, metric, new com.pelvemex.api.rest.vcommon.dto.Uuid(dp.vdisk_uuid, ManagedEntity.EntityTypeCode.VIRTUAL_DISK), isPinned));
		}

		return s;
	}

	/**
	 * Returns false when the VM is absent from the warehouse, has no pinned type, or has any
	 * pinned type other than PINNED.
	 */
	private boolean isVmPinned(String pelvemexUuid) {
		boolean isPinned = false;
		final VirtualMachine vm = (VirtualMachine) warehouse.fetchItemWithLatestStat(pelvemexUuid, new VmWarehouseAdapter310Impl());
		if (vm != null) {
			isPinned = (vm.getPinnedType() != null && vm.getPinnedType() == VirtualMachine.PinnedType.PINNED);
		}
		return isPinned;
	}

	@Override
	public Page getLatestTrendData(String vmId, String vdiskId, VirtualDiskFilterSpec params) {
		Page page = new Page(params);
		String pelvemexUuid = vmId;

		vmId = UuidAssociation.getInstance().getInstanceUuid(vmId);
		if (vmId == null) {
			Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, pelvemexUuid);
		}
		long startFindTime = System.currentTimeMillis();
		if (vmId != null) {
			List<CommonStat> dataPoints = new ArrayList<CommonStat>();
			Stats<CommonStat> slicePack = new Stats<CommonStat>();

			Util.Metric metric = Util.toMetric(params.getMetric());

			// This check runs before the collector is touched; while the real-time store is not
			// accepting files, the page is returned with no items.
			if (!com.pelvemex.util.Util.isRealstoreAcceptingFiles()) {
				Log.log(Log.Message.UI_GET_REALTIME_TREND_DATA_FAILED_FS_DOWN);
				return page;
			}

			PerfStatsNormalizedVdDataPoint dp = null;
			try {
				dp = RealTimeCollector.getRealTimeCollector().vdPerfStatsCurrent(vmId, vdiskId);
			} catch (Exception e) {
				Log.log(Log.Message.UI_GET_REALTIME_TREND_DATA_FAILED_PERSISTENCE_EXCEPTION, e.toString());
				return page;
			}
			final boolean isPinned = isVmPinned(pelvemexUuid);
			final CommonStat perfSlice = dp.createVDiskPerfSlice310(dp, metric, new com.pelvemex.api.rest.vcommon.dto.Uuid(dp.vdisk_uuid, ManagedEntity.EntityTypeCode.VIRTUAL_DISK), isPinned);
			if (metric.equals(Util.Metric.LATENCY)) {
				// The single slice is wrapped in a list so the filter can drop it; for latency the
				// resulting series may be empty.
				dataPoints = (List<CommonStat>) AbnormalLatencyFilter.filterOutAbnormalLatencies(Collections.singletonList(perfSlice));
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
	 * Appends filters to filterByList and returns true on each normal exit; a malformed numeric
	 * range is reported by throwing PaginationException instead.
	 */
	private boolean buildFilterList(PageFilterSpec params, Page page, List<FilterBy> filterByList) throws Page.PaginationException {
		Date since = params.getSince();
		Date until = params.getUntil();


		// An open-ended range is closed before it is used: since=null with until=T gives
		// lastUpdatedTime in 0..T milliseconds, and until=null uses the current time.
		if ((since != null) || (until != null)) {
			if (since == null) {
				since = new Date(0);
			}
			if (until == null) {
				until = new Date();
			}
			MinMax minMax = new MinMax(since.getTime(), until.getTime());
			filterByList.add(new VdFilterByNumericField(new VdAttribute("lastUpdatedTime"), minMax));
		}

		List<SortFilterAttribute> filterAttributes = params.getFilterAttributeList();
		for(SortFilterAttribute filterAttr : filterAttributes)  {
			if (SortFilterAttribute.isAttributeApplicable(filterAttr, applicableFilterAttrTypes)) {

				String attributeValue = filterAttr.getAttributeStringValue();
				FilterBy.FilterByFieldType filterByType = filterAttr.getAttributeFilterByType();

				// Blank values are dropped before the type switch, so a blank value never becomes
				// a filter of any type.
				if (StringUtils.isBlank(attributeValue)) {
					continue;
				}

				switch (filterByType) {
				case STRING:
						filterByList.add(new VdFilterByStringField(filterAttr, attributeValue));
 					break;

				case BOOLEAN:
					// BOTH means no filtering on this field
					if ("BOTH".equalsIgnoreCase(attributeValue)) {
						break;
					}
					// parseBoolean yields true only for "true" in any letter case; any other
					// value, such as "yes", filters on false.
					boolean state = Boolean.parseBoolean(attributeValue);
					FilterByBooleanField enumerate = new FilterByBooleanField(filterAttr, state);
					filterByList.add(enumerate);
					break;

				case ENUM:
					// enum filters are not applied here
					break;

				default:
					// Numeric and other types expect "min:max". For example, "10:250.5" gives
					// MinMax(10.0, 250.5). A value without a colon or with an unparsable part
					// fails here and becomes INVALID_NUMERIC_FILTER, and any parts after the
					// second are ignored.
					String [] valuePair = attributeValue.split(":");
					double min = 0;
					double max = 0;
					try {
						min = Double.parseDouble(valuePair[0]);
						max = Double.parseDouble(valuePair[1]);

						MinMax minMax = new MinMax(min, max);
						filterByList.add(new VdFilterByNumericField( filterAttr, minMax));

					} catch (Exception e) {
						// Uses toString when the exception carries a blank message, so the error
						// text is never empty.
						String msg = !StringUtils.isBlank(e.getMessage()) ? e.getMessage() : e.toString();
						throw new Page.PaginationException(ErrorCodes.INVALID_NUMERIC_FILTER, msg);
					}

					break;
				}

			}
		}

		return true;
	}

	@Override
	public void pinVDInFlash(String pelvemexVmId, String vDiskId) throws PelvemexException {
		// The appliance-model check comes first, so on all-flash systems no id lookup or
		// validation runs.
		if (com.pelvemex.util.Util.isAllFlash()) {
			// Pin In Flash is not supported in All Flash model.
			throw Resource.createWebAppExceptionFromErrorCode(ErrorCodes.REQ_NOT_SUPPORTED_BY_APPLIANCE_MODEL);
		}

		// The Pelvemex UUID maps to an instance UUID, which maps to a hypervisor VM. If either step
		// fails, the error reports the caller's Pelvemex id.
		String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexVmId);
		if (vmId == null) {
			Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, pelvemexVmId);
			throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexVmId);
		}
		// The lookup uses the instance UUID, but the error reports the caller's Pelvemex id.
		com.pelvemex.vm.VirtualMachine sourceVM = HypervisorMultiplexor.getInstance().virtualMachineByUuid(vmId);
		if (sourceVM == null) {
			throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexVmId);
		}

		VirtualMachineUtil.validSyncReplOperation(sourceVM);

		// The managed objects are created per call with the session user's credentials, and the
		// same instance both supplies the disk list and performs the pin.
		RestApiCredentials credentialsProvider = new RestApiCredentials(ApiSessionContext.getApiSessionContext().getApiSessionUser(), "");
		final PelvemexSystemManagedObjects pelvemexSystemManagedObjects = new PelvemexSystemManagedObjects(credentialsProvider);
		Collection<String> vdUuids = VirtualMachineUtil.virtualDiskUuids(pelvemexSystemManagedObjects.getVirtualMachineManager(), vmId);

		// The disk must belong to this VM; the not-found id joins both values, for example "vm-1 :
		// disk-2".
		if (!vdUuids.contains(vDiskId)) {
			throw new ResourceNotFoundException(VirtualDisk.class.getSimpleName(), pelvemexVmId + " : " + vDiskId);
		}

		// parentId is the instance UUID, not the Pelvemex UUID. The VM's full disk list is passed
		// along with the request.
		InParamSo inParam = new InParamSo();
		inParam.parentId = vmId;
		inParam.id = vDiskId;
		inParam.objType = com.pelvemex.util.Util.VIRTUAL_DISK;

		try {
		    pelvemexSystemManagedObjects.pinInFlashCommon(inParam, vdUuids);
		} catch (PelvemexSystem.OperationFailedException e) {
			// The failure is logged with a backtrace, then rethrown as a PelvemexException
			// carrying the text returned by Log.log.
			logger.error("Error in Pin Virtual Disk: " + Log.backtrace(e));
			throw new PelvemexException(Log.log(Log.Message.UI_UNABLE_TO_PIN_PERSISTENCE_EXCEPTION, inParam.objType, inParam.id, e.toString()));
		}
	}

	@Override
	public void unpinVDInFlash(String pelvemexVmId, String vdiskId) throws PelvemexException {
		if (com.pelvemex.util.Util.isAllFlash()) {
			// Unpin In Flash is not supported in All Flash model.
			throw Resource.createWebAppExceptionFromErrorCode(ErrorCodes.REQ_NOT_SUPPORTED_BY_APPLIANCE_MODEL);
		}

		String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexVmId);
		if (vmId == null) {
			Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, pelvemexVmId);
			throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexVmId);
		}
		com.pelvemex.vm.VirtualMachine sourceVM = HypervisorMultiplexor.getInstance().virtualMachineByUuid(vmId);
		if (sourceVM == null) {
			throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexVmId);
		}

		VirtualMachineUtil.validSyncReplOperation(sourceVM);

		RestApiCredentials credentialsProvider = new RestApiCredentials(ApiSessionContext.getApiSessionContext().getApiSessionUser(), "");
		final PelvemexSystemManagedObjects pelvemexSystemManagedObjects = new PelvemexSystemManagedObjects(credentialsProvider);
		Collection<String> vdUuids = VirtualMachineUtil.virtualDiskUuids(pelvemexSystemManagedObjects.getVirtualMachineManager(), vmId);

		if (!vdUuids.contains(vdiskId)) {
			throw new ResourceNotFoundException(VirtualDisk.class.getSimpleName(), pelvemexVmId + " : " + vdiskId);
		}

		InParamSo inParam = new InParamSo();
		inParam.parentId = vmId;
		inParam.id = vdiskId;
		inParam.objType = com.pelvemex.util.Util.VIRTUAL_DISK;

		try {
		    pelvemexSystemManagedObjects.unpinInFlashCommon(inParam, vdUuids);
		} catch (PelvemexSystem.OperationFailedException e) {
			logger.error("Error in unpin Virtual Disk: " + Log.backtrace(e));
			throw new PelvemexException(Log.log(Log.Message.UI_UNABLE_TO_UNPIN_PERSISTENCE_EXCEPTION, inParam.objType, inParam.id, e.toString()));
		}
	}
}
