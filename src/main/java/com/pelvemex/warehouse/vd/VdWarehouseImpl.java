/*
 * Keeps a static in-memory map of virtual disks shared by every instance, with updates and
 * filtering synchronized on the map itself, and answers paged queries against it. Full and
 * incremental updates patch or replace the map, then rebuild the aggregated filter scope and stamp
 * lastInternalStateChangedTime under the same lock. A query can first refresh the warehouse,
 * rejects a validTime later than that stamp, records totals on the Page, filters and sorts a fresh
 * list, then pages it from a numeric position or by jumping to the batch holding a name or uuid
 * match. Result items come from the caller's WarehouseAdapter.
 */
package com.pelvemex.warehouse.vd;

import com.google.common.collect.Lists;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.domain.VirtualDisk;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.CommonStat;
import com.pelvemex.api.rest.vcommon.dto.warehouse.FilterBy;
import com.pelvemex.util.Batch;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.warehouse.CommonStatFilterScope;
import com.pelvemex.warehouse.FilterScope;
import com.pelvemex.warehouse.OffsetBy;
import com.pelvemex.warehouse.OffsetByName;
import com.pelvemex.warehouse.OffsetByPosition;
import com.pelvemex.warehouse.OffsetByUuid;
import com.pelvemex.warehouse.SortBy;
import com.pelvemex.warehouse.Warehouse;
import com.pelvemex.warehouse.WarehouseAdapter;
import com.pelvemex.warehouse.WarehouseManagerService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class VdWarehouseImpl implements Warehouse<VirtualDisk> {

    private static Logger logger = Logger.getLogger("server");

    /**
     * Also serves as the lock object. Incremental removal looks entries up by generateVDiskKey, so
     * an entry is found only if the caller stored it under that same key.
     */
    protected static Map<String, VirtualDisk> vdCache = new HashMap<>();

    /**
     * Replaced with a new instance on each rebuild rather than cleared, so a scope already handed
     * out keeps the values it had.
     */
    private static CommonStatFilterScope filterScope = new CommonStatFilterScope();

    // The times when changes have taken place to the internal state.
    // NOTE: we don't say "external state" because the dates/times that external
    // users want
    // are heavily dependent upon the type of item that they care about.
    protected static Date lastInternalStateChangedTime = new Date();

    /**
     * Delegates with forceRefresh set to false.
     */
    public void findItemsWithLatestStats(Page page, Date validTime, List<FilterBy> filters, SortBy sortBy,
                                         OffsetBy<?> offsetBy, int limit, WarehouseAdapter adapter) {

        findItemsWithLatestStats(page, validTime, filters, sortBy, offsetBy, limit, false, adapter);
    }

    @Override
    public void findItemsWithLatestStats(Page page, Date validTime, List<FilterBy> filters, SortBy sortBy,
                                         OffsetBy<?> offsetBy, int limit, boolean forceRefresh, WarehouseAdapter adapter) {
        if (forceRefresh) {
            try {
                //cached refresh, before validTime check
                WarehouseManagerService.getInstance().refreshWarehouse();
            } catch (Exception ex) {
                // A failed refresh is only logged at debug level, and the query then runs on
                // whatever the cache holds.
                logger.debug("flushWarehouseNoPerfData failed. Reason: " + ex.toString());
            }

        }

        // @TODO: For proper support of validTime, WE NEED TO KEEP A S
        // SEPARATE CACHE FOR
        // EACH CALL TO UpdateCache! In other words, a single call to
        // UpdateCache(...)
        // that returned "File 1, File 2, File 3" (and reported the time that
        // the
        // data was taken)
        // would be totally blocked by another UpdateCache(...) call with File 4
        // and File 5...
        if (validTime != null && validTime.after(lastInternalStateChangedTime)) {
            // We don't support time-traveling into the future.
            return;
        }

        // Totals are taken after the optional refresh; absolute and total both count the whole
        // cache, while filteredTotal counts only disks passing every filter.
        page.setAbsoluteTotal(vdCache.size());  // after refreshWarehouse
        page.setTotal(vdCache != null ? new Long(vdCache.size()) : null);
        List<VirtualDisk> vds = getFilteredItems(filters);
        page.setFilteredTotal(vds != null ? new Long(vds.size()) : null);

        // Sorting reorders only the fresh list from getFilteredItems, leaving the cache untouched,
        // and both paging modes rely on this order.
        sortVds(vds, sortBy);

        // Position paging slices from a fixed index; name and uuid paging return the batch holding
        // the first match. Any other offset, including null, leaves the page items unset.
        if (offsetBy instanceof OffsetByPosition) {
            getPaginatedItems(page, vds, ((OffsetByPosition) offsetBy).getOffset(), limit, true, adapter);
        } else if (offsetBy instanceof OffsetByName) {
            // The match helper reports the offset of the batch it chose through this counter,
            // seeded with the page's current offset; if it picks nothing, the seed is written back
            // unchanged.
            AtomicInteger atomicInt = new AtomicInteger(page.getOffset());
            // Name matching is a case-insensitive substring test.
            getPaginatedItemsWithMatch(page, atomicInt, vds, limit, ((OffsetByName) offsetBy).getOffset(), true, adapter);
            page.setOffset(atomicInt.get());
        } else if (offsetBy instanceof OffsetByUuid) {
            AtomicInteger atomicInt = new AtomicInteger(page.getOffset());
            // Uuid matching is exact and case-sensitive.
            getPaginatedItemsWithMatch(page, atomicInt, vds, limit, ((OffsetByUuid) offsetBy).getOffset(), false, adapter);
            page.setOffset(atomicInt.get());
        }
    }

    /**
     * An empty or null copy leaves the page's items as they were and sets filteredTotal to null
     * instead.
     */
    private void setPageItems(Page page, List<VirtualDisk> vDisks) {
        if (!CollectionUtils.isEmpty(vDisks)) {
            page.setItems(vDisks);
        } else {
            page.setFilteredTotal(null);
        }
    }

    @Override
    public void findItemsWithFullStats(Page page, Date validTime, List<FilterBy> filters, SortBy sortBy, OffsetByPosition offsetBy, int limit, WarehouseAdapter adapter) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public FilterScope getFilterScope(List<FilterBy> filters) {
        // Locking here makes a caller wait for any scope rebuild in progress, but the returned
        // scope is then read without the lock.
        synchronized (vdCache) {
            return filterScope;
        }
    }

    /**
     * A null map changes nothing, including the timestamp; an empty map empties the cache.
     */
    public void updateCache(Map<String, VirtualDisk> disks) {
        synchronized (vdCache) {
            if (disks != null) {
                // Clearing and refilling inside one synchronized block means readers never see a
                // mix of old and new disks.
                vdCache.clear();
                vdCache.putAll(disks);

                updateFilterScope();

                // Update the last-modified time to indicate that we've been
                // changed!
                lastInternalStateChangedTime = new Date();
            }
        }
    }

    /**
     * Combines the instance uuid, which UuidAssociation resolves from the disk's VM registration
     * uuid, with the disk's own uuid. Returns null when the registration uuid is blank or has no
     * instance uuid; otherwise getUuid() must be non-null. The key follows the current
     * association, so the same disk can get a different key after the association changes.
     */
    public String generateVDiskKey(VirtualDisk virtualDisk) {
        // vmUuid is registration ID

        String vmPelvemexUuidString = virtualDisk.getVmUuid() != null ? virtualDisk.getVmUuid().getUuid() : null;
        if (StringUtils.isBlank(vmPelvemexUuidString)) {
            return null;
        }

        // instance uuid
        String vmInstanceUuid = UuidAssociation.getInstance().getInstanceUuid(vmPelvemexUuidString);
        if (StringUtils.isBlank(vmInstanceUuid)) {
            return null;
        }

        // vDisk path
        String vdiskKey = VirtualMachineUtil.virtualDiskKey(vmInstanceUuid, virtualDisk.getUuid().getUuid());
        return vdiskKey;
    }


    /**
     * Updates the internal cached list, adding new
     * <code>virtualDisk</code>'s and removing existing ones for VM uuids passed in.
     *
     * @param vmInstanceUuids - set of VM instance uuids
     * @param disks          - set of Virtual Disk
     */
    public void incrementalCacheUpdate(Collection<String> vmInstanceUuids, Map<String, VirtualDisk> disks) {

        logger.debug("vmIds: " + (vmInstanceUuids != null ? vmInstanceUuids.toString() : "null"));

        // A null map skips everything, including the removals for the listed VMs.
        synchronized (vdCache) {
            if (disks != null) {
                List<VirtualDisk> toBeRemovedDisks = new ArrayList<>();
                // Matching disks are collected first and removed afterwards, because removing from
                // a HashMap while iterating its values() throws ConcurrentModificationException.
                if (vmInstanceUuids != null) {
                    for (VirtualDisk d : vdCache.values()) {
                        String vdiskKey = generateVDiskKey(d);
                        // A disk whose key cannot be built is never removed here, even when its VM
                        // is listed.
                        if (vdiskKey != null && d.getInstanceUuid() != null && vmInstanceUuids.contains(d.getInstanceUuid())) {
                            toBeRemovedDisks.add(d);
                        }
                    }
                }
                for (VirtualDisk d : toBeRemovedDisks) {
                    logger.debug("disk removed: " + d.getVmName() + "-" + d.getName());
                    // The key is regenerated, so an entry stored under some other key stays in the
                    // cache.
                    vdCache.remove(generateVDiskKey(d));
                }

                // Adding after removal matters: if a new disk has the same key as a removed one,
                // the new value survives. E.g. VMs {A}, cache {d1 of A, d2 of B}, map {k3: d3}
                // gives d2 and d3.
                vdCache.putAll(disks);

                for (VirtualDisk d : disks.values()) {
                    logger.debug("disk added: " + d.getVmName() + "-" + d.getName());
                }

                updateFilterScope();

                // Update the last-modified time to indicate that we've been
                // changed!
                lastInternalStateChangedTime = new Date();
            }
        }
    }

    /**
     * Cleaning vd with old instance uuid. Note, vd path kept the same so cleaning
     * after refresh round.
     *
     * @param oldInstanceUuid - old Instance UUID
     */
    public void removeVdWithOldVmInstanceUuid(String oldInstanceUuid) {
        // Removes cached disks whose instance uuid equals oldInstanceUuid and whose key still
        // resolves; a disk with a null key is skipped and stays. The filter scope and
        // lastInternalStateChangedTime are left as they were.
        synchronized (vdCache) {
            List<String> diskToRmv = Lists.newArrayList();
            for (VirtualDisk d : vdCache.values()) {
                if (d.getInstanceUuid() != null && d.getInstanceUuid().equals(oldInstanceUuid)) {
                    String vdKey = generateVDiskKey(d);
                    if (vdKey == null) {
                        continue;
                    }
                    diskToRmv.add(vdKey);
                }
            }

            for (String vdKey : diskToRmv) {
                // The containsKey check limits the log line to entries that were actually present.
                if (vdCache.containsKey(vdKey)) {
                    vdCache.remove(vdKey);
                    logger.debug("disk " + vdKey + " with old VM instanceUuid removed");
                }
            }
        }
    }

    /**
     * Callers must hold the vdCache lock, as both update methods do. Every cached disk needs a
     * non-null stat, since getStat() is used without a check; an empty cache leaves the scope
     * freshly constructed.
     */
    protected void updateFilterScope() {
        filterScope = new CommonStatFilterScope();

        for (VirtualDisk vd : vdCache.values()) {
            CommonStat stats = vd.getStat();
            filterScope.getOperationsTotalIops().update(stats.getOperationsTotalIops());
            filterScope.getThroughputTotalMBps().update(stats.getThroughputTotalMBps());
            filterScope.getLatencyTotalMs().update(stats.getLatencyTotalMs());
            filterScope.getSpaceUsed().update(stats.getSpaceUsedGiB());
            filterScope.getSpaceUsedPhysical().update(stats.getSpaceUsedPhysicalGiB());
            filterScope.getLatencyHostMs().update(stats.getLatencyHostMs());
            filterScope.getNetworkLatency().update(stats.getLatencyNetworkMs());
            filterScope.getLatencyStorageMs().update(stats.getLatencyStorageMs());
            filterScope.getLatencyDiskMs().update(stats.getLatencyDiskMs());
            filterScope.getLatencyContentionMs().update(stats.getLatencyContentionMs());
            filterScope.getLatencyThrottleMs().update(stats.getLatencyThrottleMs());
            filterScope.getFlashHitPercent().update(stats.getFlashHitPercent());
            filterScope.getSpaceProvisioned().update(stats.getSpaceProvisionedGiB());

            filterScope.getSpaceUsedSnapshotsHypervisorGiB().update(stats.getSpaceUsedSnapshotsHypervisorGiB());
            filterScope.getSpaceUsedSnapshotsHypervisorPhysicalGiB().update(stats.getSpaceUsedSnapshotsHypervisorPhysicalGiB());
            filterScope.getSpaceUsedSnapshotsPelvemexGiB().update(stats.getSpaceUsedSnapshotsPelvemexGiB());
            filterScope.getSpaceUsedSnapshotsPelvemexPhysicalGiB().update(stats.getSpaceUsedSnapshotsPelvemexPhysicalGiB());
            filterScope.getSpaceUsedChangeGiB().update(stats.getSpaceUsedChangeGiB());
            filterScope.getSpaceUsedChangePercent().update(stats.getSpaceUsedChangePercent());

            filterScope.getPerformanceReserveActual().update(stats.getPerformanceReserveActual());
            filterScope.getPerformanceReserveChange().update(stats.getPerformanceReserveChange());
            filterScope.getPerformanceReserveChangePercent().update(stats.getPerformanceReserveChangePercent());
            filterScope.getIoAlignedPercent().update(stats.getIoAlignedPercent());

            filterScope.getLatencyMirrorMs().update(stats.getLatencyMirrorMs());
            filterScope.getLatencyMirrorReadMs().update(stats.getLatencyMirrorReadMs());
            filterScope.getLatencyMirrorWriteMs().update(stats.getLatencyMirrorWriteMs());
            filterScope.getLatencyMirrorWriteNetworkMs().update(stats.getLatencyMirrorWriteNetworkMs());
        }
    }

    /**
     * Builds a new list under the lock holding the cached disk objects themselves, so changing one
     * changes the cache. A disk must pass every filter; null or empty filters return all disks, in
     * map iteration order.
     */
    @Override
    public List<VirtualDisk> getFilteredItems(List<FilterBy> filters) {
        List<VirtualDisk> result;

        synchronized (vdCache) {
            result = new ArrayList<VirtualDisk>();
            for (VirtualDisk vd : vdCache.values()) {
                boolean included = true;
                if (!CollectionUtils.isEmpty(filters)) {
                    for (Iterator iterator = filters.iterator(); iterator.hasNext(); ) {
                        FilterBy filter = (FilterBy) iterator.next();
                        // The assignment keeps the last filter's result, and the loop stops at the
                        // first filter that fails.
                        if (!(included = filter.isMatching(vd))) {
                            break;
                        }
                    }
                }
                if (included) {
                    result.add(vd);
                }
            }
        }
        return result;
    }


    /**
     * With nothing to sort, an empty sort spec or no comparator, the list keeps its iteration
     * order.
     */
    private void sortVds(List<VirtualDisk> vds, SortBy sortBy) {
        if (vds.isEmpty() || sortBy == null) {
            return;
        }

        if (sortBy.isEmpty()) {
            return;
        }

        Comparator<VirtualDisk> comparator = getComparator(sortBy);
        if (comparator == null) {
            return;
        }

        // Collections.sort is stable, so disks that compare equal keep their relative order.
        Collections.sort(vds, comparator);
    }

    private Comparator<VirtualDisk> getComparator(SortBy sortBy) {
        if (sortBy == null) {
            return null;
        }
        // sortVds has already checked isEmpty, so the attribute name and order are non-null here;
        // the enum constant's name is passed as the order string.
        return new VdComparator(sortBy.getSortAttribute().getActualAttributeName(), sortBy.getSortOrder().name());
    }

    /**
     * Clamps a negative start to zero; a count of zero or less runs to the end of the list. E.g.
     * 25 disks, start 20, count 10: end = min(30, 25) = 25, giving items 20 to 24; start 30 gives
     * an empty page.
     */
    private Page getPaginatedItems(Page page, List<VirtualDisk> vds, int itemStartIndex, int count, boolean deepCopy, WarehouseAdapter adapter) {
        if (itemStartIndex < 0) {
            itemStartIndex = 0;
        }

        int itemEndIndex = vds.size();
        if (count > 0) {
            itemEndIndex = Math.min(itemStartIndex + count, vds.size());
        }

        // An empty slice sets an empty item list and leaves filteredTotal as it was.
        if (itemStartIndex >= itemEndIndex) {
            page.setItems(new ArrayList<>());
            return page;
        }

        // Caller can ask for a shallow listCopy only when it does not care about
        // the stat information, such as
        // when the call is to get the topContributor or getting a part of the list for VMs in one host/pool
        // It should not be used for any call that returns a list of items.

        setPageItems(page, adapter.cloneList(vds.subList(itemStartIndex, itemEndIndex), deepCopy));
        return page;
    }

    /**
     * Walks the sorted list in the batches Batch yields for size count and returns the first batch
     * that holds a match, or the first batch when none does. The offset becomes batch index times
     * count; e.g. count 10 with the match in the third batch gives offset 20.
     */
    private Page getPaginatedItemsWithMatch(Page page, AtomicInteger offset, List<VirtualDisk> vds, int count, String matchPattern, boolean matchNameOffset, WarehouseAdapter adapter) {

        int pageCount = 0;
        List<VirtualDisk> list2Return = null;
        boolean matchFound = false;
        Batch<VirtualDisk> b = new Batch<>(vds, count);
        // matchPattern must be non-null; it is lowercased once for the name comparisons.
        String lcMatchPattern = matchPattern.toLowerCase();
        while (b.hasNext()) {
            List<VirtualDisk> list = b.next();
            // The first batch is kept as the fallback result when no batch matches.
            if (pageCount == 0) {
                list2Return = list;
            }
            for (VirtualDisk vd : list) {
                // The match search criteria can either be name pattern matching => SearchOffsetByName,
                // or exact match of vm or vd UUID => SearchOffsetByUuid
                if (matchNameOffset) {
                    String vmName = vd.getVmName();
                    String vDiskName = vd.getName();
                    // The VM name is tested first, and the disk's own name only when the VM name
                    // is empty; e.g. VM "db01", disk "data", pattern "data" does not match.
                    if (!StringUtils.isEmpty(vmName)) {
                        matchFound = (vmName.toLowerCase().indexOf(lcMatchPattern) != -1);
                    } else if (!StringUtils.isEmpty(vDiskName)) {
                        matchFound = (vDiskName.toLowerCase().indexOf(lcMatchPattern) != -1);
                    }
                } else {
                    // Matches either the VM registration uuid or the disk uuid.
                    matchFound = (vd.getVmUuid() != null && matchPattern.equals(vd.getVmUuid().getUuid())) ||
                            (vd.getUuid() != null && matchPattern.equals(vd.getUuid().getUuid()));
                }

                if (matchFound) {
                    list2Return = list;
                    break;
                }
            }

            if (matchFound) {
                break;
            }
            pageCount++;
        }

        // In case a match was not found, point to the first page...
        if (!matchFound) {
            pageCount = 0;
        }

        page.setOffsetMatchFound(matchFound);

        // list2Return stays null only when no batch was produced, and then the page items and
        // offset are left unchanged.
        if (list2Return != null) {
            // The return list can always be deep copy as it is supposed to be returned to external
            // caller for internal callers, caller should provide their own version of VdAdapater.cloneList
            page.setItems(adapter.cloneList(list2Return, true));
            page.setOffset(pageCount * count);
            offset.set(pageCount * count);
        }

        return page;
    }

    @Override
    public void findItemsWithStatsAt(Page page, Date validTime, List<FilterBy> filters, SortBy sortBy, OffsetBy<?> offsetBy, int limit, WarehouseAdapter warehouseAdapter, boolean topContributorRequest) {

    }

    @Deprecated
    private VirtualDisk cloneVd(VirtualDisk vd, boolean deepCopy) {
        VirtualDisk copy = new VirtualDisk();

        copy.setDatastoreUuid(vd.getDatastoreUuid());
        copy.setInstanceUuid(vd.getInstanceUuid());
        copy.setIsAutoAligned(vd.getIsAutoAligned());
        copy.setIsPinned(vd.getIsPinned());
        copy.setIsSynthetic(vd.getIsSynthetic());
        copy.setLastUpdatedTime(vd.getLastUpdatedTime());
        copy.setLocalAlias(vd.getLocalAlias());
        copy.setName(vd.getName());
        copy.setDisplayName(vd.getDisplayName());
        copy.setPath(vd.getPath());
        copy.setUuid(vd.getUuid());
        copy.setVmName(vd.getVmName());
        copy.setVmUuid(vd.getVmUuid());

        if (deepCopy) {
            copy.setStat(vd.getStat());
        }

        return copy;
    }

    @Override
    public Object fetchItemWithLatestStat(String uuid, WarehouseAdapter warehouseAdapter) {
        return null;
    }

    @Override
    public void onVmConfigDeleted(List<String> vmPelvemexUuids) {

    }


}
