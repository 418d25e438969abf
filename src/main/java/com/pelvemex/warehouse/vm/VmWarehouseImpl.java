package com.pelvemex.warehouse.vm;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.Stats;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.VirtualMachineStat;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.api.rest.vcommon.dto.warehouse.FilterBy;
import com.pelvemex.api.rest.vcommon.dto.warehouse.VmAttribute;
import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.broker.impl.v310.adapter.VirtualMachineApiAdapter;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PerfStatsNormalizedDataPoint;
import com.pelvemex.db.PerfStatsNormalizedReplDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.db.transactions.GetPerfStatsRepl;
import com.pelvemex.db.transactions.GetPerfStatsTopContributors;
import com.pelvemex.db.transactions.GetPerfStatsVm;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.qos.QoSManagerImpl;
import com.pelvemex.qos.model.QoSManager;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.rposnapshot.RPOSnapshotManagerImpl;
import com.pelvemex.rposnapshot.model.RPOSnapshotManager;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.util.Batch;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerfStatsDpCacheHitRatioThroughPutComparator;
import com.pelvemex.util.PerfStatsDpLatencyIopsComparator;
import com.pelvemex.util.PerfStatsDpUsageComparator;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachineManagerUtil;
import com.pelvemex.vm.config.VmConfigManagerImpl;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.warehouse.FilterScope;
import com.pelvemex.warehouse.OffsetBy;
import com.pelvemex.warehouse.OffsetByName;
import com.pelvemex.warehouse.OffsetByPosition;
import com.pelvemex.warehouse.OffsetByUuid;
import com.pelvemex.warehouse.SortBy;
import com.pelvemex.warehouse.Warehouse;
import com.pelvemex.warehouse.WarehouseAdapter;
import com.pelvemex.warehouse.WarehouseManagerService;
import com.pelvemex.warehouse.vm.adapter.VmWarehouseAdapter310Impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Implements functionality of a warehouse for Virtual Machines (VMs).
 * All run-time data structure for VM objects exclusively reside in
 * this class.
 * <br><br>
 *
 * i.e. any other module outside this class, who would like to access
 * VM objects, should do so by calling interfaces defined here. This way,
 * we don't have multiple data structures in multiple modules, making
 * synchronization challenging.
 * <br><br>
 *
 */
public class VmWarehouseImpl implements Warehouse<VirtualMachine>
{
   // ------- static member variables ---------
   private static Logger logger = Logger.getLogger("persist");

   // An object we wait on to get notification for when warehouse has been updated.
   private static Object warehouseUpdateMonitor = new Object();

   // ------- non-static member variables ---------
   /**
    * Cached data structure keyed by Pelvemex UUID. This is the one we expose through rest APIs.
    * We keep this consistent with the data available through Instance UUID based map.
    */
   private static Map<String, VirtualMachine> vmCache = new HashMap<String, VirtualMachine>();

   /**
    * Cache by instance UUID so we can map VM's across ESX hosts.
    */
   Map<String, Set<String>> vmCacheByInstanceUuid = new HashMap<String, Set<String>>();
   /**
    * Set on every cache update and compared against the caller's sinceThen to skip unchanged
    * reads.
    */
   private static Date lastInternalStateChangedTime = new Date();                   // The LastUpdated time for VmCache.
   private static VmFilterScope vmStatFilterScope = new VmFilterScope();            // Needed by UI for rendering charts.
   private static long nonDeletedTotal = 0;
   private WarehouseAdapter vmWarehouseAdapter;

   public VmWarehouseImpl()
   {
      vmWarehouseAdapter = new VmWarehouseAdapter310Impl();
   }

   private static void log(String message)
   {
      logger.debug("Warehouse - " + message);
   }

   /**
    * Notified under the vmCache lock after every full or incremental cache update, so threads
    * waiting on it wake up once new data is in place.
    */
   static public Object getWarehouseUpdateMonitor()
   {
      return warehouseUpdateMonitor;
   }

   // =========================================================================================================================
   // ===================== Warehouse implementation =========================================================================
   // =========================================================================================================================

   public void findItemsWithLatestStats(final Page page, final Date sinceThen,
       final List<FilterBy> filterByList, final SortBy sortBy, final OffsetBy<?> offsetBy, final int limit, final WarehouseAdapter<?, ?> warehouseAdapter) {
    // manualRefresh defaults to false, so this overload never refreshes the warehouse.
    findItemsWithLatestStats(page, sinceThen, filterByList, sortBy, offsetBy, limit, false, warehouseAdapter);
   }

   @Override
   @SuppressWarnings("rawtypes")
   public void findItemsWithLatestStats(final Page page, final Date sinceThen,
         final List<FilterBy> filterByList, final SortBy sortBy, final OffsetBy<?> offsetBy, final int limit, boolean manualRefresh, final WarehouseAdapter warehouseAdapter) {
      // A failed refresh is logged, and the request is then served from the current cache.
      if (manualRefresh) {
         try {
            WarehouseManagerService.getInstance().refreshWarehouse();
         } catch (Exception ex) {
            logger.debug(Log.backtrace(ex));
            logger.error("flushWarehouseNoPerfData failed. Reason: " + ex.toString());
         }
      }
      // If nothing has changed since the caller's sinceThen, return with the page untouched, not
      // even its totals, so the caller can tell there is nothing new.
      if (sinceThen != null && sinceThen.after(lastInternalStateChangedTime)) {
         return;
      }
      // The absolute total counts deleted VMs too, while the total counts only those not deleted.
      page.setAbsoluteTotal(vmCache.size());
      page.setTotal(nonDeletedTotal);

      List<VirtualMachine> vms = getFilteredItems(filterByList);
      page.setFilteredTotal(vms != null ? new Long(vms.size()) : null);
      sortVms(vms, sortBy);

      if (offsetBy instanceof OffsetByPosition){
         List<VirtualMachine> paginatedVms = getPaginatedItems(vms, ((OffsetByPosition)offsetBy).getOffset(), limit);
         page.setItems(warehouseAdapter.cloneList(paginatedVms, true));
      } else if (offsetBy instanceof OffsetByName) {
         // getPaginatedItemsWithMatch sets both the page offset and atomicInt to the start of the
         // returned batch, so the setOffset after the call keeps that offset.
         final AtomicInteger atomicInt = new AtomicInteger(page.getOffset());
         getPaginatedItemsWithMatch(page, atomicInt, vms, limit, ((OffsetByName)offsetBy).getOffset(), true, warehouseAdapter);
         page.setOffset(atomicInt.get());
      } else if (offsetBy instanceof OffsetByUuid) {
         final AtomicInteger atomicInt = new AtomicInteger(page.getOffset());
         getPaginatedItemsWithMatch(page, atomicInt, vms, limit, ((OffsetByUuid)offsetBy).getOffset(), false, warehouseAdapter);
         page.setOffset(atomicInt.get());
      }
   }

   private void setPageItems(Page page, List<VirtualMachine> vms) {
      if(!CollectionUtils.isEmpty(vms)) {
          page.setItems(vms);
      } else {
          page.setFilteredTotal(null);
      }
  }

   /**
    * Picks the top contributor VMs from the historical perf stats, either at the given time
    * or at the peak of the last 7 days when no time is given.
    */
   @Override
   @SuppressWarnings("rawtypes")
   public void findItemsWithStatsAt(final Page page, final Date when,
         final List<FilterBy> filterByList, final SortBy sortBy, final OffsetBy<?> offsetBy, int limit, final WarehouseAdapter warehouseAdapter,  boolean isTopContributorRequest) {

      // Missing association messages logged further below are throttled to one per ten minutes.
      LogThrottler.register(Log.Message.VCACHE_PELVEMEX_UUID_ASSOC_NOT_FOUND_FOR_VM.getIdentifier(), LogInterval.TEN_MIN);

      VmSortBy vmSortBy = (VmSortBy) sortBy;
      if(vmSortBy == null) {
         log("Sort field must be specified! Use iops for now.");
         // With no sort given, VMs are sorted by total IOPS, highest first.
         vmSortBy = new VmSortBy(new VmAttribute("stat.latestSlice.operationsTotalIops"), BaseComparator.Sort.DESC);
      } else {
         log("Sorting on " + vmSortBy.getSortAttribute().getActualAttributeName());
      }

      page.setAbsoluteTotal(vmCache.size());
      page.setTotal(nonDeletedTotal);
      Collection<ServiceGroup> serviceGroups = ServiceGroupManagerImpl.getInstance().getServiceGroups();
      if (serviceGroups == null) {
         serviceGroups = new ArrayList<ServiceGroup>();
      }
      RPOSnapshotManager rpoSnapshotMgr = RPOSnapshotManagerImpl.getInstance();
      QoSManager qosManager = QoSManagerImpl.getInstance();
      Map<String, List<VirtualDisk>> syncVmFlrDiskMap = VmConfigManagerImpl.getInstance().getAllSyncVmFlrConfigs();

      List<VirtualMachine> vmList;

      Util.Metric metric = Util.toMetric(vmSortBy.getSortAttribute().getActualAttributeName());
      DatabaseOperation.Ordering ordering = DatabaseOperation.Ordering.DESCENDING;
      if (vmSortBy.isAscending()) {
         ordering = DatabaseOperation.Ordering.ASCENDING;
      }

      ArrayList<PerfStatsNormalizedVmDataPoint> dps = null;
      try {
         if (when != null) {
            dps = new GetPerfStatsTopContributors().topContributorsAtTime(when, metric, ordering, 0);
         } else {
            Date daysAgo7 = com.pelvemex.util.Util.getTime7DaysAgo();
            dps = new GetPerfStatsTopContributors().topContributorsAtPeak(daysAgo7, null, metric, ordering, 0);
         }
         // With no data points, return with only the totals set. The filtered total and items stay
         // unset.
         if (dps == null) {
            return;
         }

         // Re-sort some metrics with dedicated comparators to order the data points further.
         if (metric == Util.Metric.LATENCY) {
            Comparator<PerfStatsNormalizedDataPoint> comparatorASC = new PerfStatsDpLatencyIopsComparator();
            if (sortBy.isAscending()) {
               Collections.sort(dps, comparatorASC);
            }else {
               Collections.sort(dps, Collections.reverseOrder(comparatorASC));
            }
         }

         // For cache hit ratio the direction is the other way round: an ascending request sorts
         // with the reversed comparator and a descending one with the plain comparator.
         if (metric == Util.Metric.CACHE_HIT_RATIO) {
            Comparator<PerfStatsNormalizedDataPoint> comparatorASC = new PerfStatsDpCacheHitRatioThroughPutComparator();
            if (sortBy.isAscending()) {
               Collections.sort(dps, Collections.reverseOrder(comparatorASC));
            }else {
               Collections.sort(dps, comparatorASC);
            }
         }

         if (metric == Util.Metric.USAGE) {
            Comparator<PerfStatsNormalizedVmDataPoint> comparatorASC = new PerfStatsDpUsageComparator();
            if (sortBy.isAscending()) {
               Collections.sort(dps, comparatorASC);
            }else {
               Collections.sort(dps, Collections.reverseOrder(comparatorASC));
            }
         }

         // This counts every data point, including ones skipped below for an unresolved id and
         // ones beyond the limit.
         page.setFilteredTotal(dps != null ? new Long(dps.size()) : null);

         vmList = new ArrayList<VirtualMachine>();

         List<String> missingVmIds = new ArrayList<String>();
         for (PerfStatsNormalizedVmDataPoint dp : dps) {
            // The VM is looked up by vCenter UUID first. If it is not known, the instance UUID
            // associated with that vCenter UUID is used as the id.
            com.pelvemex.vm.VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(dp.vcenter_uuid);
            String vmId = null;
            if (vm == null) {
               vmId = UuidAssociation.getInstance().getInstanceUuid(dp.vcenter_uuid);
            } else {
               vmId = vm.getPelvemexUuid();
            }
            // A data point whose VM resolves to no id is skipped, unless this is a top contributor
            // request. In that case the vCenter UUID becomes the id, and vm may still be null when
            // it reaches the adapter.
            if (vmId == null) {
               missingVmIds.add(dp.vcenter_uuid);
               if (!isTopContributorRequest) {
                  continue;
               } else {
                  // top contributor requests fall back to the vCenter UUID
                  vmId = dp.vcenter_uuid;
               }
            }

            VirtualMachine domainVM = new VirtualMachine(new Uuid(vmId));
            VirtualMachineApiAdapter.adaptVm(vm, domainVM, null, dp,
                  null, null, SnapshotInventoryImpl.getInstance(), ReplManager.getInstance(), metric, serviceGroups,
                  rpoSnapshotMgr, qosManager, true, isTopContributorRequest, syncVmFlrDiskMap, null);

            vmList.add(domainVM);
            // limit is decremented only after a VM is added, and a limit of 0 or less means no
            // limit. A limit of 3 stops after the third VM that resolves to an id.
            if(limit > 0 && --limit <= 0) {
               break;
            }
         }

         if (CollectionUtils.isNotEmpty(missingVmIds)) {
            LogThrottler.log(Log.Message.VCACHE_PELVEMEX_UUID_ASSOC_NOT_FOUND_FOR_VM,
                  com.pelvemex.util.Util.prettyPrintVmUuIds(missingVmIds));
         }
         page.setItems(warehouseAdapter.cloneList(vmList, true));
      } catch (Exception e) {
         log("Error in findItemsWithStatsAt(). Reason: " + Log.backtrace(e));
         return;
      }
   }

   @Override
   public void findItemsWithFullStats(final Page page, // Output
         final Date sinceThen, final List<FilterBy> filterByList,
         final SortBy sortBy, final OffsetByPosition offsetBy, final int limit, final WarehouseAdapter warehouseAdapter) {
      page.setAbsoluteTotal(vmCache.size());
      page.setTotal(nonDeletedTotal);

      // Get the filtered subset of VMs and set them to the page
      List<VirtualMachine> vms = getFilteredItems(filterByList);
      page.setFilteredTotal(vms != null ? new Long(vms.size()) : null);
      sortVms(vms, sortBy);
      List<VirtualMachine> paginatedVms = getPaginatedItems(vms, offsetBy.getOffset(), limit);
      if(CollectionUtils.isEmpty(paginatedVms)) {
         return;
      }

      // Stats are populated on the list returned by cloneList rather than on paginatedVms, which
      // holds the cached VM objects.
      List<VirtualMachine> cloneVms = vmWarehouseAdapter.cloneList(paginatedVms, false);
      populateShortPollPerformanceStats(cloneVms, sinceThen);
      page.setItems(warehouseAdapter.cloneList(cloneVms, true));
   }

   @Override
   public FilterScope getFilterScope(List<FilterBy> filterList) {
      // The same scope object is returned whatever the filters, and it is built over the whole
      // cache.
      synchronized(vmCache) {
         return vmStatFilterScope;
      }
   }

   /**
    * Replaces the entire cache with the given VMs.
    *
    * @param pelvemexUuidVmMap
    */
   public void updateCache(Map<String, VirtualMachine> pelvemexUuidVmMap) {
      // Update the cache
      synchronized(vmCache){
         if(pelvemexUuidVmMap != null) {
            // carry over config changed timestamps from the cached VMs
            retainConfigDeleteTimestamps(pelvemexUuidVmMap);

            // retainConfigDeleteTimestamps has to run before these clears, because it reads the
            // old vmCache and vmCacheByInstanceUuid to find the previous timestamps.
            vmCache.clear();
            vmCacheByInstanceUuid.clear();
            vmCache.putAll(pelvemexUuidVmMap);
            // A full refresh starts a new filter scope, so ranges from VMs that are gone are
            // dropped.
            updateFilterScope(vmCache, true);
            vmCacheByInstanceUuid.putAll(buildVmCacheByInstanceUuid(vmCache));
            lastInternalStateChangedTime = new Date();
         }

         synchronized(warehouseUpdateMonitor){
            try {
               warehouseUpdateMonitor.notifyAll();
            } catch (Exception t) {
               log("Error notifying warehouseUpdateMonitor. Reason: " + Log.backtrace(t));
            }
         }
      }
   }

   public void incrementalCacheUpdate(Map<String, VirtualMachine> pelvemexUuidVmMap) {
      synchronized(vmCache){
         if(pelvemexUuidVmMap != null) {

            // carry over config changed timestamps from the cached VMs
            retainConfigDeleteTimestamps(pelvemexUuidVmMap);

            // Drop every cached Pelvemex UUID recorded for the incoming VM's instance UUID before
            // putAll. That way a VM that has moved to another vCenter under a new Pelvemex UUID is
            // not listed twice. If one of the removed UUIDs is also in the batch, putAll adds it
            // back.
            for (VirtualMachine vm : pelvemexUuidVmMap.values()) {
               // We have to use Pelvemex UUID as the cache key and take care of the situation where
               // virtual machine has been VMotion'ed across vCenters:
               // remove all Pelvemex UUIDs cached for the VM's instance UUID before the new
               // entries are added.
               Set<String> vmPelvemexUuidSet = null;
               String instanceUuid = Util.getVmInstanceUuid(vm);
               if (instanceUuid != null) {
                  vmPelvemexUuidSet = vmCacheByInstanceUuid.get(instanceUuid);
               }
               if (vmPelvemexUuidSet != null)
               {
                  // The vm has been vmotioned so remove earlier associated pelvemex UUD's
                  for(String pelvemexUuid: vmPelvemexUuidSet) {
                     vmCache.remove(pelvemexUuid);
                  }
               }
            }

            vmCache.putAll(pelvemexUuidVmMap);
            // putAll replaces the whole Pelvemex UUID set for each instance UUID in the batch with
            // the set built from the batch alone.
            vmCacheByInstanceUuid.putAll(buildVmCacheByInstanceUuid(pelvemexUuidVmMap));
            // The scope is not reset here, so ranges only grow. nonDeletedTotal is then recounted
            // over the whole cache.
            updateFilterScope(pelvemexUuidVmMap, false);
            nonDeletedTotal = 0;
            for (VirtualMachine cachedVm : vmCache.values()) {
               if (!cachedVm.getIsDeleted()) {
                  nonDeletedTotal++;
               }
            }
         }

         lastInternalStateChangedTime = new Date();

         synchronized(warehouseUpdateMonitor){
            try {
               warehouseUpdateMonitor.notifyAll();
            } catch (Exception t) {
               log("Error notifying warehouseUpdateMonitor. Reason: " + Log.backtrace(t));
            }
         }
      }
   }

   /**
    * Every VM must have a latest stat and a QoS config. Only the space savings factor is checked
    * for null.
    */
   private void updateFilterScope(Map<String, VirtualMachine> cache, boolean isFullRefresh) {
      if (isFullRefresh) {
         vmStatFilterScope = new VmFilterScope();
      }

      // Counted from scratch on each call, over the map that is passed in.
      nonDeletedTotal = 0;
      for (VirtualMachine vm : cache.values())
      {
         VirtualMachineStat stats = vm.getLatestStat();
         vmStatFilterScope.getOperationsTotalIops().update(stats.getOperationsTotalIops());
         vmStatFilterScope.getThroughputTotalMBps().update(stats.getThroughputTotalMBps());
         vmStatFilterScope.getLatencyTotalMs().update(stats.getLatencyTotalMs());
         vmStatFilterScope.getSpaceUsed().update(stats.getSpaceUsedPhysicalGiB());
         vmStatFilterScope.getNormalizedTotalIops().update(stats.getNormalizedTotalIops());
         vmStatFilterScope.getMinNormalizedIops().update(vm.getQosConfig().getMinNormalizedIops());
         vmStatFilterScope.getMaxNormalizedIops().update(vm.getQosConfig().getMaxNormalizedIops());

         vmStatFilterScope.getLatencyHostMs().update(stats.getLatencyHostMs());
         vmStatFilterScope.getNetworkLatency().update(stats.getLatencyNetworkMs());
         vmStatFilterScope.getLatencyStorageMs().update(stats.getLatencyStorageMs());
         vmStatFilterScope.getLatencyDiskMs().update(stats.getLatencyDiskMs());
         vmStatFilterScope.getLatencyContentionMs().update(stats.getLatencyContentionMs());
         vmStatFilterScope.getLatencyFlashMs().update(stats.getLatencyFlashMs());
         vmStatFilterScope.getLatencyThrottleMs().update(stats.getLatencyThrottleMs());
         vmStatFilterScope.getFlashHitPercent().update(stats.getFlashHitPercent());
         vmStatFilterScope.getSpaceProvisioned().update(stats.getSpaceProvisionedGiB());
         vmStatFilterScope.getSpaceUsedSnapshotsHypervisorGiB().update(stats.getSpaceUsedSnapshotsHypervisorGiB());
         vmStatFilterScope.getSpaceUsedSnapshotsPelvemexGiB().update(stats.getSpaceUsedSnapshotsPelvemexGiB());
         vmStatFilterScope.getSpaceUsedChangeGiB().update(stats.getSpaceUsedChangeGiB());
         vmStatFilterScope.getSpaceUsedChangePercent().update(stats.getSpaceUsedChangePercent());
         vmStatFilterScope.getSpaceUsedChangeMBPerDay().update(stats.getChangeMBPerDay());
         vmStatFilterScope.getPerformanceReserveActual().update(stats.getPerformanceReserveActual());
         vmStatFilterScope.getPerformanceReserveChange().update(stats.getPerformanceReserveChange());
         vmStatFilterScope.getPerformanceReserveChangePercent().update(stats.getPerformanceReserveChangePercent());
         vmStatFilterScope.getIoAlignedPercent().update(stats.getIoAlignedPercent());
         if (stats.getSpaceSavingsFactor() != null) {
            vmStatFilterScope.getSpaceSavingsFactor().update(stats.getSpaceSavingsFactor());
         }
         vmStatFilterScope.getLiveLogicalFootprint().update(stats.getLiveLogicalFootprint());
         vmStatFilterScope.getCompressionFactor().update(stats.getCompressionFactor());
         vmStatFilterScope.getCloneDedupFactor().update(stats.getCloneDedupeFactor());
         vmStatFilterScope.getSpaceUsedChangedPercent().update(stats.getSpaceUsedChangePercent());
         vmStatFilterScope.getCpuPercent().update(stats.getCpuPercent());
         vmStatFilterScope.getReadyPercent().update(stats.getReadyPercent());
         vmStatFilterScope.getSwapWaitPercent().update(stats.getSwapWaitPercent());
         vmStatFilterScope.getLatencyMirrorMs().update(stats.getLatencyMirrorMs());
         vmStatFilterScope.getLatencyMirrorReadMs().update(stats.getLatencyMirrorReadMs());
         vmStatFilterScope.getLatencyMirrorWriteMs().update(stats.getLatencyMirrorWriteMs());
         vmStatFilterScope.getLatencyMirrorWriteNetworkMs().update(stats.getLatencyMirrorWriteNetworkMs());

         if (!vm.getIsDeleted()) {
            nonDeletedTotal++;
         }
      }
   }
   /**
    * Returns the cached VMs that match all of the given filters.
    * @param filterByList
    */
   @Override
   public List<VirtualMachine> getFilteredItems(final List<FilterBy> filterByList) {
      List<VirtualMachine> result;
      // A VM is kept only if every filter matches. A null or empty filter list returns every
      // cached VM. The list is new, but the VMs in it are the cached objects.
      synchronized(vmCache) {
         result = new ArrayList<VirtualMachine>();
         for (VirtualMachine vm: vmCache.values()) {
            // Filter the VM based on some criteria
            boolean included = true;
            if(!CollectionUtils.isEmpty(filterByList)) {
               for (FilterBy filter : filterByList) {
                  included = filter.isMatching(vm);
                  if(!included) {
                     break;
                  }
               }
            }
            if(included) {
               result.add(vm);
            }
         }
         return result;
      }
   }

   /**
    * Removes the VM cached under an old Pelvemex UUID after the VM's
    * Pelvemex UUID has changed.
    *
    * @param pelvemexUuid
    */
   public void removeVmWithOldPelvemexUuid(String pelvemexUuid) {
      if (StringUtils.isNotBlank(pelvemexUuid)) {
         synchronized(vmCache){
            if(vmCache.containsKey(pelvemexUuid)) {
               vmCache.remove(pelvemexUuid);
            }
         }
      }
   }

   private void sortVms(List<VirtualMachine> vms, SortBy sortBy) {
      // An empty list, or a missing or empty sort, leaves the order unchanged.
      if (vms.isEmpty() || sortBy == null || sortBy.isEmpty()) {
         return;
      }

      Comparator<VirtualMachine> comparator = getComparator(sortBy);
      if (comparator == null) {
         return;
      }

      Collections.sort(vms, comparator);
   }

   /**
    * A negative start is treated as 0, and a count of 0 or less means everything from the start.
    * With 25 VMs, start 20 and count 10, items 20 to 24 are returned. Start 30 gives an empty
    * list. The result is a subList view over vms.
    */
   private List<VirtualMachine> getPaginatedItems(List<VirtualMachine> vms, int itemStartIndex, int count) {
      if (itemStartIndex < 0) {
         itemStartIndex = 0;
      }
      int itemEndIndex = vms.size();
      if (count > 0)
      {
         itemEndIndex = Math.min(itemStartIndex + count, vms.size());
      }
      if (itemStartIndex >= itemEndIndex)
      {
         return new ArrayList<VirtualMachine>();
      }
      return vms.subList(itemStartIndex, itemEndIndex);
   }

   /**
    * Walks vms in batches of count and returns the first batch that holds a match, setting the
    * offset to the start of that batch. With count 10 and the first match at index 23, the third
    * batch is returned with offset 20. With no match, the first batch is returned with offset 0
    * and offsetMatchFound false. If vms is empty, no items are set.
    */
   private void getPaginatedItemsWithMatch(Page page, final AtomicInteger offset, List<VirtualMachine> vms, int count, String matchPattern, boolean matchNameOrUuid, WarehouseAdapter warehouseAdapter) {
      // Assuming that the vms collection contains all VMs (and not just the single page full)
      int pageCount = 0;
      List<VirtualMachine> list2Return = null;
      boolean matchFound = false;

      String lcMatchPattern = matchPattern.toLowerCase();

      Batch<VirtualMachine> batch = new Batch<VirtualMachine>(vms, count);
      while(batch.hasNext()) {
         List<VirtualMachine> list = batch.next();
         if(pageCount == 0) {
            list2Return = list;
         }

         for (VirtualMachine vm : list) {
            // Name matching is a case-insensitive substring match, and VMs with an empty name are
            // passed over. UUID matching is exact and case-sensitive.
            if (matchNameOrUuid) {
               String name = vm.getVmware() != null ? vm.getVmware().getName() : null;
               if (!StringUtils.isEmpty(name)) {
                  // we want any match - case insensitive
                  matchFound = (name.toLowerCase().indexOf(lcMatchPattern) != -1);
               }
            } else {
               // match pelvemex Uuid exactly!
               matchFound = matchPattern.equals(vm.getUuid().getUuid());
            }
            if (matchFound) {
               list2Return = list;
               break;
            }
         }

         if(matchFound) {
            break;
         }

         pageCount++;
      }

      if(!matchFound) {
         pageCount = 0;
      }

      page.setOffsetMatchFound(matchFound);
      if (list2Return != null) {
         page.setItems(warehouseAdapter.cloneList(list2Return, true));
         page.setOffset(pageCount * count);
         offset.set(pageCount * count);
      }
   }

   @SuppressWarnings("unchecked")
   public void populateShortPollPerformanceStats(List<? extends PelvemexObject> vms, Date perfSince) {
      Date daysAgo7 = com.pelvemex.util.Util.getTime7DaysAgo();
      // Look back at most 7 days. A missing or older sinceThen becomes 7 days ago.
      if (perfSince == null || perfSince.before(daysAgo7)) {
         perfSince = daysAgo7; // look back at most 7 days
      }
      List<VirtualMachine> virtualMachines = (List<VirtualMachine>)vms;
      Date endPerfSince= Calendar.getInstance().getTime();
      ArrayList<String> uuids = new ArrayList<String>();
      HashMap<String, VirtualMachine> instanceUuidVmMap = new HashMap<String, VirtualMachine>();
      for (VirtualMachine vm : virtualMachines) {
         // A VM without instance UUIDs is left out of the query and keeps its current stat.
         // Otherwise its first instance UUID is the lookup key, and its stat is replaced with an
         // empty one before slices are added.
         if(vm.getVmware() == null || CollectionUtils.isEmpty(vm.getVmware().getInstanceUuids())) {
            continue;
         }
         String vmId = vm.getVmware().getInstanceUuids().get(0);
         uuids.add(vmId);
         instanceUuidVmMap.put(vmId, vm);
         vm.setStat(new Stats<VirtualMachineStat>());
         vm.getStat().setCommonUuid(vm.getUuid());
      }
      try {
         // null is passed instead of an empty UUID list.
         List<PerfStatsNormalizedVmDataPoint> points = new GetPerfStatsVm().groupVmPerfStats(perfSince, endPerfSince, DatabaseOperation.Ordering.DESCENDING, 0, uuids.isEmpty() ? null : uuids);

         List<PerfStatsNormalizedReplDataPoint> replPoints = new GetPerfStatsRepl().groupReplPerfStatsByVm(perfSince, endPerfSince, DatabaseOperation.Ordering.DESCENDING, 0, uuids.isEmpty() ? null : uuids);
         // Replication points are grouped by VM and then by sample time, so each VM data point
         // below can pick up the replication points taken at the same time.
         Map<String, Map<Date, List<PerfStatsNormalizedReplDataPoint>>> replPointsByVmId = Maps.newHashMap();
         for (PerfStatsNormalizedReplDataPoint repl : replPoints) {
            Map<Date, List<PerfStatsNormalizedReplDataPoint>> vmReplPointsByTime = replPointsByVmId.get(repl.vcenter_uuid);
            if (vmReplPointsByTime == null) {
               vmReplPointsByTime = Maps.newHashMap();
               replPointsByVmId.put(repl.vcenter_uuid, vmReplPointsByTime);
            }
            List<PerfStatsNormalizedReplDataPoint> list = vmReplPointsByTime.get(repl.sample_ts);
            if (list == null) {
               list = Lists.newArrayList();
               vmReplPointsByTime.put(repl.sample_ts, list);
            }
            list.add(repl);
         }

         for (PerfStatsNormalizedVmDataPoint p : points) {
            VirtualMachine vm = instanceUuidVmMap.get(p.vcenter_uuid);
            List<PerfStatsNormalizedReplDataPoint> vmReplDps = null;
            Map<Date, List<PerfStatsNormalizedReplDataPoint>> vmReplDpsByTime = replPointsByVmId.get(p.vcenter_uuid);
            if (vmReplDpsByTime != null) {
               vmReplDps = vmReplDpsByTime.get(p.sample_ts);
            }
            vm.getStat().addSlice(p.createVMPerfSlice310(p, Util.Metric.ALL, vm.getUuid(), false, false, vmReplDps));
         }

      } catch (Exception ex) {
         // Any failure is only logged at debug level. Slices added before the failure stay, and
         // the rest of the VMs keep empty stats.
         logger.debug(Log.backtrace(ex));
      }
   }

   private Comparator<VirtualMachine> getComparator(SortBy sortBy) {
      if (sortBy == null) {
         return null;
      }

      return new VmComparator(sortBy.getSortAttribute().getActualAttributeName(), sortBy.getSortOrder().name());
   }

   @Override
   @SuppressWarnings("rawtypes")
   public Object fetchItemWithLatestStat(String pelvemexUuid, final WarehouseAdapter warehouseAdapter) {
      Object result = null;
      if(!StringUtils.isEmpty(pelvemexUuid)) {
         synchronized (vmCache) {
            // The clone is made while holding the lock, so it reflects one consistent cache state.
            VirtualMachine vm = vmCache.get(pelvemexUuid);
            if(vm != null) {
               result = warehouseAdapter.clone(vm);
            }
         }
      }
      return result;
   }

   /**
    * Updates the config changed time of the deleted VMs and posts a single
    * config changed event for all of them.
    *
    * @param vmPelvemexUuids - may be null, in which case nothing is done
    */
   @Override
   public void onVmConfigDeleted(List<String> vmPelvemexUuids) {
      if (vmPelvemexUuids != null) {
         // batch all updates into one event keyed by instance UUID
         Map<String, Long> instanceUuidToTimestampMap = new HashMap<String, Long>();
         // One timestamp is shared by every VM in the batch, and the batch is posted as a single
         // event.
         long currentTimestamp = System.currentTimeMillis();
         for (String vmPelvemexUuid : vmPelvemexUuids) {
            // The lock is taken per VM, so other cache updates can run between entries.
            synchronized (vmCache) {
               VirtualMachine vm = vmCache.get(vmPelvemexUuid);
               if (vm != null) {
                  vm.updateLastConfigChangedTime(currentTimestamp);
                  instanceUuidToTimestampMap.put(UuidAssociation.getInstance().getInstanceUuid(vmPelvemexUuid), currentTimestamp);
               }
            }
         }
         // No event is posted when none of the given VMs are cached.
         if (!instanceUuidToTimestampMap.isEmpty()) {
            VirtualMachineManagerUtil.postVmConfigChangedEvent(instanceUuidToTimestampMap);
         }
      }
   }


   /**
    * this method is used by both updateCache and incrementalCacheUpdate methods..
    */
   protected void retainConfigDeleteTimestamps(Map<String, VirtualMachine> newPelvemexUuidVmMap) {
      // The previous copy of each incoming VM is found by Pelvemex UUID. If there is none, it is
      // found through the instance UUID index, using the first Pelvemex UUID that is still cached.
      // The later of the two config changed times wins. A missing old time, or one at or before
      // the epoch, leaves the new VM unchanged. With an old time of 5000 ms and a new one of 3000
      // ms, the result is 5000. With an old time of 5000 and no new time, the result is 5000.
      if (newPelvemexUuidVmMap != null) {
         Set<String> pelvemexUuidKeys = newPelvemexUuidVmMap.keySet();
         VirtualMachine oldVm = null;
         VirtualMachine newVm = null;
         for (String pelvemexUuid : pelvemexUuidKeys) {
            synchronized (vmCache) {
               newVm = newPelvemexUuidVmMap.get(pelvemexUuid);
               oldVm = vmCache.get(pelvemexUuid);
               // When VM identity changes, lets replicate the timestamp from the old PelvemexUuid to the new identity
               if (oldVm == null) {
                  // lets cross check with Instance UUID to find if A VM object is there with a different pelvemexUuid
                  String instanceUuid = Util.getVmInstanceUuid(newVm);
                  Set<String> pelvemexUuidSet = null;
                  if (instanceUuid != null) {
                     pelvemexUuidSet = vmCacheByInstanceUuid.get(instanceUuid);
                  }
                  if (pelvemexUuidSet != null)
                  {
                     for(String vmPelvemexUuid : pelvemexUuidSet) {
                        oldVm = vmCache.get(vmPelvemexUuid);
                        if (oldVm != null) {
                           break;
                        }
                     }
                  }
               }
               if (oldVm != null && newVm != null) {
                  DateTime oldTimestamp = oldVm.getLastConfigChangedTime();
                  DateTime newTimestamp = newVm.getLastConfigChangedTime();
                  // if old timestamp is null - we cannot do anything!
                  // if old timestamp is non null but new timestamp is null, lets promote new timestamp
                  // if both are non null, lets use whichever is higher!
                  if (oldTimestamp != null && oldTimestamp.getMillis() > 0) {
                     if (newTimestamp == null) {
                        // do not overwrite the last config changed time with null
                        newVm.setLastConfigChangedTime(oldTimestamp);
                     } else {
                        if (oldTimestamp.getMillis() > newTimestamp.getMillis()) {
                           newVm.setLastConfigChangedTime(oldTimestamp);
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Using instnce uuid as the key we lookup the corresponding tinri uuid for use when
    * we need to remove concatenated vm's
    *
    * @param vmCache virtual machine map keyed using pelvemex uuid
    * @return map mappig instance uuid to a pelvemex uuid
    */
   private Map<String, Set<String>> buildVmCacheByInstanceUuid(Map<String, VirtualMachine> vmCache) {
       // Only VMs with a vmware section and a non-empty instance UUID list are indexed. A VM
       // without a vmware section ends up with a null instance UUID and is logged and skipped.
       // Several Pelvemex UUIDs can share one instance UUID.
       Map<String, Set<String>> vmCacheByInstanceUuid = new HashMap<String, Set<String>>();

       for (VirtualMachine vm : vmCache.values()) {
          String pelvemexUuid = vm.getUuid().getUuid();
          String instanceUuid = null;
          if(vm.getVmware() == null) {
             // do nothing - we allow standalone vm's to go in without an instance UUID!
          } else {
             if(CollectionUtils.isEmpty(vm.getVmware().getInstanceUuids())) {
                // a VM with an empty list of instance uuids is skipped
                continue;
             }
             instanceUuid = Util.getVmInstanceUuid(vm);
          }

          if(instanceUuid == null) {
             // this is possible as we allow VMs with null list of InstanceUuids
             // just note this in the log
             logger.warn("VM '" + pelvemexUuid + "' has instanceUuid=null.");
             continue;
          }
          Set<String> pelvemexUuids = vmCacheByInstanceUuid.get(instanceUuid);
          if(pelvemexUuids == null) {
             pelvemexUuids = new HashSet<String>();
             vmCacheByInstanceUuid.put(instanceUuid, pelvemexUuids);
          }
          pelvemexUuids.add(pelvemexUuid);
       }
       return vmCacheByInstanceUuid;
    }

   /**
    * Returns a new list, so callers can change it without touching the cache.
    */
   @VisibleForTesting
   protected List<VirtualMachine> getVmCacheObjects() {
      ArrayList<VirtualMachine> results = new ArrayList<VirtualMachine>();
      results.addAll(vmCache.values());
      return results;
   }
}
