/*
 * Builds REST pages of vDisk data from the hypervisor inventory and stored or real-time perf
 * samples. getVDisks first pairs disks with two database snapshots: the newest sample time, and
 * the earliest sample within the seven days before it. It then handles every disk left unpaired
 * with its own queries over the last seven days. It tracks the largest space use and active
 * latency, and only after all disks are built records each disk's gap from those maxima. The two
 * trend methods return a single Stats pack of points for one disk, from the database over a range
 * or from the real-time collector.
 */
package com.pelvemex.broker.impl.v110;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v110.broker.BaseManagedEntityBroker;
import com.pelvemex.api.rest.v110.broker.VdSoProxy;
import com.pelvemex.api.rest.v110.broker.VirtualDiskBroker;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.PageFilterSpec;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.VirtualDisk;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.CommonStat;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.Stats;
import com.pelvemex.collector.RealTimeCollector;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PerfStatsNormalizedDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVdDataPoint;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetPerfStatsVd;
import com.pelvemex.db.transactions.GetPinned;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.util.Log;
import com.pelvemex.vm.Adapter;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Broker to provide data for vDisks.
 */
public class VirtualDiskBrokerImpl extends BaseManagedEntityBroker<VdSoProxy> implements VirtualDiskBroker {
    /**
     * Shared "api" logger; in this class it only records, at debug level, a failure to read the
     * snapshot job map.
     */
    protected static Logger logger = Logger.getLogger("api");

    @Override
    public VdSoProxy getManagedEntity(Uuid meUuid) throws PelvemexException {
        return null;
    }

    @Override
    public List<VdSoProxy> searchManagedEntities(MultivaluedMap<String, String> queryParameters) {
        return null;
    }

    /**
     * The vmId passed in is a Pelvemex UUID and is mapped to the instance UUID used by the perf
     * tables. When no mapping exists, the page comes back with no items.
     */
    @Override
    public Page getTrendData(String vmId, String vdiskId, PageFilterSpec params) {

        Page page = new Page(params);
        String pelvemexUuid = vmId;
        vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
        if (vmId == null) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, new Object[]{pelvemexUuid});
        }

        long startFindTime = System.currentTimeMillis();
        if (vmId != null) {
            List<CommonStat> dataPoints = new ArrayList<CommonStat>();
            Stats<CommonStat> slicePack = new Stats<CommonStat>();
            // The "metric" query field chooses how each stored point becomes a CommonStat, and
            // whether abnormal latencies are filtered out.
            final String metricName = params.getFieldValueFromQueryMap("metric");
            final Util.Metric metric = Util.toMetric(metricName);
            try {
                // Points come back in ascending time order for the since/until window.
                // convertToVDiskPerfSlice keeps that order, which is why the result can be stored
                // with setSortedStats.
                List<PerfStatsNormalizedVdDataPoint> vdPerfStats = new GetPerfStatsVd().vdPerfStats(params.getSince(),
                        params.getUntil(), DatabaseOperation.Ordering.ASCENDING, 0, vmId, vdiskId);

                dataPoints = convertToVDiskPerfSlice(vdPerfStats, metric);
            } catch (PersistenceException e) {
                // PersistenceException hit. Don't fill in data points.
                Log.log(Log.Message.UI_GET_TREND_DATA_FAILED_PERSISTENCE_EXCEPTION,
                        new Object[]{e.getMessage(), VirtualMachineUtil.virtualDiskKey(vmId, vdiskId)});
                // On a database failure the page is returned straight away with no items and no
                // completion time, unlike the normal path.
                return page;
            }
            // The abnormal-latency filter runs only for the latency metric; other metrics pass
            // every converted point through.
            if (metric.equals(Util.Metric.LATENCY)) {
                dataPoints = (List<CommonStat>) AbnormalLatencyFilter.filterOutAbnormalLatencies(dataPoints);
            }
            // An empty result is logged, at most once a day per disk key, only when the VM is
            // still known to the inventory. Either way an empty Stats pack is still put on the
            // page.
            if (CollectionUtils.isEmpty(dataPoints)) {
                // No data points, although the VM is known.
                if (VirtualMachineUtil.hasVirtualMachineByUuid(vmId)) {
                    LogThrottler.logMessage(Log.Message.UI_GET_TREND_DATA_FAILED_NULL_DATA_POINTS, LogInterval.DAY,
                            VirtualMachineUtil.virtualDiskKey(vmId, vdiskId));
                }
            }

            slicePack.setSortedStats(dataPoints);
            // The page always holds exactly one item, the Stats pack, so callers read the series
            // from the first item.
            page.setItems(Collections.singletonList(slicePack));
        }
        page.setCompletedIn(System.currentTimeMillis() - startFindTime);
        return page;
    }

    /**
     * Maps each stored vDisk point, in list order, to one CommonStat for the chosen metric, tagged
     * with the point's own vdisk UUID.
     */
    private List<CommonStat> convertToVDiskPerfSlice(List<PerfStatsNormalizedVdDataPoint> vms, Util.Metric metric) {
        final List<CommonStat> s = new ArrayList<CommonStat>();
        Iterator<PerfStatsNormalizedVdDataPoint> itr = vms.iterator();
        while (itr.hasNext()) {
            final PerfStatsNormalizedVdDataPoint dp = itr.next();
            s.add(dp.createVDiskPerfSlice(dp, metric, new com.pelvemex.api.rest.v110.dto.Uuid(dp.vdisk_uuid)));
        }
        return s;
    }

    @Override
    public Page getVDisks(PageFilterSpec params) {
        // Each disk reaches the page by one of two paths. If it matches a data point in both
        // database snapshots, it is built in the first loop and removed from hVDiskList. Any disk
        // still left afterwards is built in the fallback loop with its own queries.
        long startFindTime = System.currentTimeMillis();
        final Page page = new Page(params);
        final List<com.pelvemex.api.rest.v110.dto.domain.VirtualDisk> vDiskList = new ArrayList<com.pelvemex.api.rest.v110.dto.domain.VirtualDisk>();

        if (params.isRefresh()) {
            HypervisorMultiplexor.getInstance().refresh();
        }

        Collection<VirtualMachine> allVms = HypervisorMultiplexor.getInstance().allVirtualMachines();
        if (!CollectionUtils.isEmpty(allVms)) {

            // Running maxima over every disk added to vDiskList. They feed
            // setDiffFromMaxUsageAndLatencyForVDisks once the list is complete.
            double maxSpaceUsageSoFar = 0.0;
            double maxLatencySoFar = 0.0;

            Map<String, VirtualMachine> hVmList = null;
            // Mutable map keyed by vm/disk key. Entries are removed as they are matched, so what
            // remains drives the fallback loop.
            final Map<String, com.pelvemex.vm.VirtualDisk> hVDiskList = virtualDiskMap(allVms);

            Map<String, Integer> pinnedVmMap = null;
            try {
                // If the pinned lookups fail, the maps stay null and an error bean is added to the
                // page. The listing still goes on, and null is handed to the Adapter calls.
                pinnedVmMap = new GetPinned().pinnedVm(null);
            } catch (final PersistenceException e) {
                Log.log(Log.Message.UI_GET_PINNED_VM_FAILED, new Object[]{e.toString()});
                final String msg = !StringUtils.isBlank(e.getMessage()) ? e.getMessage() : e.toString();
                page.addError(Resource.createErrorBean(e, Log.Message.UI_GET_PINNED_VM_FAILED.getCode(),
                        "Error getting pinned status for a VM from DB.", Log.Message.UI_GET_PINNED_VM_FAILED
                                .getRuntimeMessageTemplate(), msg));
            }

            Map<String, Integer> pinnedVDiskMap = null;
            try {
                pinnedVDiskMap = new GetPinned().pinnedVd(null, null);
            } catch (final PersistenceException e) {
                Log.log(Log.Message.UI_GET_PINNED_VD_FAILED, new Object[]{e.toString()});
                final String msg = !StringUtils.isBlank(e.getMessage()) ? e.getMessage() : e.toString();
                page.addError(Resource.createErrorBean(e, Log.Message.UI_GET_PINNED_VD_FAILED.getCode(),
                        "Error getting pinned status for a vDisk from DB.", Log.Message.UI_GET_PINNED_VD_FAILED
                                .getRuntimeMessageTemplate(), msg));
            }

            Map<String, List<SnapshotJob>> snapshotJobs = null;
            try {
                // Any failure here leaves snapshotJobs null and is only logged at debug level.
                // Adapter.adaptVm then receives null.
                snapshotJobs = SnapshotManager.getInstance().getAllJobsAsMap();
            } catch (final Exception ex) {
                logger.debug("Failed to getAllJobsAsMap(): " + Log.backtrace(ex));
            }

            // Keyed by vCenter UUID, so each VM is adapted once and the same domain VM object is
            // shared by all of its disks in both loops.
            final Map<String, com.pelvemex.api.rest.v110.dto.domain.VirtualMachine> vDiskVMMap = new HashMap<String, com.pelvemex.api.rest.v110.dto.domain.VirtualMachine>();

            // Get latest db perf stats point.
            try {
                // Descending order with a limit of one and no filters yields the single newest
                // vDisk sample in the database. Only its timestamp is used.
                ArrayList<? extends PerfStatsNormalizedDataPoint> endList = new GetPerfStatsVd()
                        .vdPerfStats(null, null, DatabaseOperation.Ordering.DESCENDING, 1, null, null);
                final Date endTimestamp = extractTimestamp(endList);

                if (endTimestamp != null) {
                    // At least one db perf stats exists.
                    endList = new GetPerfStatsVd()
                            .vdPerfStats(endTimestamp, endTimestamp, DatabaseOperation.Ordering.NONE, 0, null, null);

                    ArrayList<? extends PerfStatsNormalizedDataPoint> startList = null;
                    // The start time is the earliest sample in the seven days up to the end time.
                    // For example, with an end time of day 10 and samples on days 4, 5 and 10, the
                    // window starts at day 3 and day 4 is chosen.
                    startList = new GetPerfStatsVd()
                            .vdPerfStats(com.pelvemex.util.Util.addDays(endTimestamp, -7), endTimestamp,
                                    DatabaseOperation.Ordering.ASCENDING, 1, null, null);
                    final Date startTimestamp = extractTimestamp(startList);
                    // When no start time is found, startList keeps whatever the range query
                    // returned. An empty list leaves hStartDataPoints empty, so the pairing loop
                    // below is skipped.
                    if (startTimestamp != null) {
                        startList = new GetPerfStatsVd().vdPerfStats(startTimestamp, startTimestamp,
                                DatabaseOperation.Ordering.NONE, 0, null, null);
                    }

                    // Keep start data points in a map.
                    final Map<String, PerfStatsNormalizedDataPoint> hStartDataPoints = new HashMap<String, PerfStatsNormalizedDataPoint>(
                            startList == null ? 0 : startList.size());
                    if (startList != null) {
                        for (final PerfStatsNormalizedDataPoint dp : startList) {
                            if (dp != null) {
                                // Start points are indexed by the same key built for end points,
                                // so each end point finds its start counterpart with one map
                                // lookup.
                                final String key = VirtualMachineUtil.buildDataPointMapKey(dp);
                                hStartDataPoints.put(key, dp);
                            }
                        }
                    }

                    // Pairing needs both snapshots. If either is empty, every disk is left in
                    // hVDiskList for the fallback loop.
                    if ((endList != null) && (endList.size() > 0) && (hStartDataPoints.size() > 0)) {
                        // Loop through end data points instead of VM list.
                        for (final PerfStatsNormalizedDataPoint dpEnd : endList) {
                            if (dpEnd != null) {

                                final String vCenterUuid = VirtualMachineUtil.getVCenterUuidFromDataPoint(dpEnd);
                                final String key = VirtualMachineUtil.buildDataPointMapKey(dpEnd);
                                // The same key also indexes hVDiskList. A disk is paired only when
                                // buildDataPointMapKey yields the same string that virtualDiskKey
                                // produced for it in virtualDiskMap.
                                final PerfStatsNormalizedDataPoint dpStart = hStartDataPoints.get(key);

                                if (dpStart != null) {
                                    // Have both start and end ones for this VM.
                                    final com.pelvemex.vm.VirtualDisk legacyVDisk = hVDiskList.get(key);
                                    com.pelvemex.api.rest.v110.dto.domain.VirtualMachine domainVM = vDiskVMMap
                                            .get(vCenterUuid);
                                    // A domain VM is built only the first time a vCenter UUID
                                    // appears with a known disk. Later disks of the same VM reuse
                                    // it.
                                    if ((domainVM == null) && (legacyVDisk != null)) {
                                        // No such VM in the vDisk map yet.
                                        final VirtualMachine vm = legacyVDisk.virtualMachine();

                                        if (vm == null) {
                                            Log.log(Log.Message.UI_SKIPPED_OVER_DISK_NO_PARENT_VM,
                                                    new Object[]{legacyVDisk.toString()});
                                            // A disk without a parent VM is skipped here but stays
                                            // in hVDiskList, so the fallback loop meets it again.
                                            continue;
                                        }

                                        domainVM = new com.pelvemex.api.rest.v110.dto.domain.VirtualMachine(new Uuid(vm
                                                .getPelvemexUuid()));
                                        // The VM is adapted with the end and start points of the
                                        // first of its disks to be paired.
                                        Adapter.adaptVm(vm, domainVM, snapshotJobs, dpEnd, dpStart, pinnedVmMap,
                                                SnapshotInventoryImpl.getInstance(), ReplManager.getInstance());
                                        vDiskVMMap.put(vCenterUuid, domainVM);
                                    }

                                    if ((domainVM != null) && (legacyVDisk != null)) {
                                        final VirtualDisk domainVDisk = new VirtualDisk(new Uuid(legacyVDisk.uuid()));
                                        // The points come from vDisk queries, so the casts to the
                                        // vDisk point type hold for this list.
                                        Adapter.adaptVDisk(legacyVDisk, domainVDisk, domainVM,
                                                (PerfStatsNormalizedVdDataPoint) dpEnd,
                                                (PerfStatsNormalizedVdDataPoint) dpStart, pinnedVDiskMap);
                                        maxSpaceUsageSoFar = setMaxUsageSoFar(domainVDisk.getStat(),
                                                maxSpaceUsageSoFar);
                                        maxLatencySoFar = setMaxLatencySoFar(domainVDisk.getStat(), maxLatencySoFar);
                                        // Removing the paired disk stops the fallback loop from
                                        // adding it a second time.
                                        hVDiskList.remove(key);
                                        vDiskList.add(domainVDisk);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (final PersistenceException e) {
                // A database failure in this block is logged at most every ten minutes. Disks not
                // yet paired are then all built in the fallback loop.
                LogThrottler.logEveryTenMins(Log.Message.UI_GET_VMS_AND_STATS_FAILED, Log.backtrace(e));
            }

            // Here handle vDisk (VM) entries for which there weren't data
            // points
            // O/w the case wouldn't be handled in a general way (e.g. if DB
            // has
            // no points at all).
            final Date daysAgo7 = com.pelvemex.util.Util.getTime7DaysAgo();
            // Handles disks absent from either snapshot, or every disk when the database has no
            // samples. For these disks the seven-day window is measured from now, not from the
            // newest database sample.
            for (final com.pelvemex.vm.VirtualDisk vd : hVDiskList.values()) {
                final com.pelvemex.vm.VirtualMachine vm = vd.virtualMachine();

                if (vm == null) {
                    Log.log(Log.Message.UI_SKIPPED_OVER_DISK_NO_PARENT_VM, new Object[]{vd.toString()});
                    continue;
                }
                // The VM's vCenter UUID keys both the per-disk queries and vDiskVMMap. Without it
                // the disk cannot be queried or grouped, so it is skipped.
                final String vcenter_uuid = vm.uuid();
                if (vcenter_uuid == null) {
                    // Skip VM with null vCenter UUID
                    Log.log(Log.Message.UI_SKIPPED_OVER_DISK_NULL_VCENTER_UUID, new Object[]{vm.name()});
                    continue;
                }

                final String vdisk_uuid = vd.uuid();

                if (vdisk_uuid == null) {
                    // Skip vDisk with null UUID
                    Log.log(Log.Message.UI_SKIPPED_OVER_DISK_NULL_VCENTER_UUID_IN_VM, new Object[]{vm.name()});
                    continue;
                }

                PerfStatsNormalizedVdDataPoint dpStart = null;
                PerfStatsNormalizedVdDataPoint dpEnd = null;
                try {
                    // An open-ended window starting seven days ago, limited to one row. Ascending
                    // order gives the earliest point, and the descending query below gives the
                    // latest.
                    ArrayList<PerfStatsNormalizedVdDataPoint> tmp = new GetPerfStatsVd().vdPerfStats(daysAgo7, null,
                            DatabaseOperation.Ordering.ASCENDING, 1, vcenter_uuid, vdisk_uuid);
                    if ((tmp != null) && (tmp.size() > 0)) {
                        dpStart = tmp.get(0);
                    }

                    tmp = new GetPerfStatsVd().vdPerfStats(daysAgo7, null, DatabaseOperation.Ordering.DESCENDING, 1,
                            vcenter_uuid, vdisk_uuid);
                    if ((tmp != null) && (tmp.size() > 0)) {
                        dpEnd = tmp.get(0);
                    }
                } catch (final PersistenceException e) {
                    Log.log(Log.Message.UI_GET_VDS_FAILED_GET_PERF_STATS_PERSISTENCE_EXCEPTION,
                            new Object[]{e.toString()});
                    final String msg = !StringUtils.isBlank(e.getMessage()) ? e.getMessage() : e.toString();
                    page.addError(Resource.createErrorBean(e,
                            Log.Message.UI_GET_VDS_FAILED_GET_PERF_STATS_PERSISTENCE_EXCEPTION.getCode(),
                            "Error getting perf. data for a vDisk from DB.",
                            Log.Message.UI_GET_VDS_FAILED_GET_PERF_STATS_PERSISTENCE_EXCEPTION.getRuntimeMessageTemplate(),
                            msg));
                }

                com.pelvemex.api.rest.v110.dto.domain.VirtualMachine domainVM = vDiskVMMap.get(vcenter_uuid);
                // The domain VM may already exist from the pairing loop or an earlier fallback
                // disk. Only a new one is adapted with this disk's points.
                if (domainVM == null) {
                    domainVM = new com.pelvemex.api.rest.v110.dto.domain.VirtualMachine(new Uuid(vm.getPelvemexUuid()));
                    Adapter.adaptVm(vm, domainVM, snapshotJobs, dpEnd, dpStart, pinnedVmMap,
                            SnapshotInventoryImpl.getInstance(), ReplManager.getInstance());
                    vDiskVMMap.put(vcenter_uuid, domainVM);
                }

                final VirtualDisk domainVDisk = new VirtualDisk(new Uuid(vd.uuid()));
                Adapter.adaptVDisk(vd, domainVDisk, domainVM, dpEnd, dpStart, pinnedVDiskMap);
                maxSpaceUsageSoFar = setMaxUsageSoFar(domainVDisk.getStat(), maxSpaceUsageSoFar);
                maxLatencySoFar = setMaxLatencySoFar(domainVDisk.getStat(), maxLatencySoFar);
                vDiskList.add(domainVDisk);
            }
            // This must follow both loops: each disk's gap is measured against the maxima over the
            // whole list, which are known only now.
            setDiffFromMaxUsageAndLatencyForVDisks(vDiskList, maxSpaceUsageSoFar, maxLatencySoFar);
        }

        page.setItems(vDiskList);
        // Sorting and purging run on the full list after the maxima gaps are set, so the gaps
        // refer to every disk, not just the returned slice.
        page.sortPurge(params);

        page.setCompletedIn(System.currentTimeMillis() - startFindTime);
        return page;
    }

    /**
     * Indexes each VM's disks and its swap file by virtualDiskKey(VM uuid, disk uuid). A later
     * entry with the same key replaces an earlier one.
     */
    private Map<String, com.pelvemex.vm.VirtualDisk> virtualDiskMap(Collection<VirtualMachine> allVms) {
        final Map<String, com.pelvemex.vm.VirtualDisk> hList = new HashMap<String, com.pelvemex.vm.VirtualDisk>();

        for (final VirtualMachine m : allVms) {
            for (final com.pelvemex.vm.VirtualDisk d : m.disks()) {
                if (d != null) {
                    if ((m.uuid() != null) && (d.uuid() != null)) {
                        final String key = VirtualMachineUtil.virtualDiskKey(m.uuid(), d.uuid());
                        hList.put(key, d);
                    } else {
                        Log.log(Log.Message.UI_SKIPPED_OVER_DISK_NULL_UUID, new Object[]{d.toString()});
                    }
                } else {
                    // A null disk is logged under the VM's uuid, else its name, else its
                    // toString().
                    final String vmName = m.uuid() != null ? m.uuid() : m.name() != null ? m.name() : m.toString();
                    Log.log(Log.Message.UI_SKIPPED_OVER_DISK_NULL_UUID,
                            new Object[]{"VirtualDisk is null or empty for m '" + vmName + "'"});
                }
            }
            final com.pelvemex.vm.VirtualDisk s = m.swapFile();
            if (s != null) {
                final String key = VirtualMachineUtil.virtualDiskKey(m.uuid(), s.uuid());
                hList.put(key, s);
            }
        }
        return hList;
    }

    /**
     * Stores, on every disk's stat, how far its space use and latency fall below the given maxima.
     * An empty or null list leaves nothing to update.
     */
    protected void setDiffFromMaxUsageAndLatencyForVDisks(List<com.pelvemex.api.rest.v110.dto.domain.VirtualDisk> vDisks,
            double maxSpaceUsageSoFar, double maxLatencySoFar) {

        if (!CollectionUtils.isEmpty(vDisks)) {
            for (com.pelvemex.api.rest.v110.dto.domain.VirtualDisk vDisk : vDisks) {
                CommonStat perfSlice = vDisk.getStat();
                updateCommonPerfSliceMaxSpaceUsageInSet(perfSlice, maxSpaceUsageSoFar);
                updateCommonPerfSliceMaxLatencyUsageInSet(perfSlice, maxLatencySoFar);
            }
        }
    }

    protected void updateCommonPerfSliceMaxSpaceUsageInSet(CommonStat perfSlice, double maxSpaceUsageSoFar) {
        // A missing snapshot figure counts as zero, the same rule setMaxUsageSoFar uses. This
        // keeps the totals consistent, so the largest disk's gap is exactly zero.
        final double usedSpacePelvemexSnapshot = perfSlice.getSpaceUsedSnapshotsPelvemexGiB() != null ? perfSlice
                .getSpaceUsedSnapshotsPelvemexGiB() : 0;
        final double totalSpace = usedSpacePelvemexSnapshot + perfSlice.getSpaceUsedGiB();

        // For example, a maximum of 12 GiB and a disk using 5 GiB plus no snapshots gives a gap of
        // 7 GiB.
        final double diff = maxSpaceUsageSoFar - totalSpace;
        perfSlice.setSpaceUsedDifferenceFromMaxInSetGiB(diff);

    }

    protected void updateCommonPerfSliceMaxLatencyUsageInSet(CommonStat perfSlice, double maxLatencySoFar) {
        // An inactive disk counts as zero latency. With a maximum of 3 ms, its gap is the full 3
        // ms.
        final double totalLatency = perfSlice.isInactive() ? 0 : perfSlice.getLatencyTotalMs();
        double diff = maxLatencySoFar - totalLatency;
        perfSlice.setLatencyDifferenceFromMaxInSetMs(diff);
    }

    private double setMaxLatencySoFar(CommonStat perfSlice, double maxLatencySoFar) {
        // Inactive disks are left out of the latency maximum. For example, an active disk at 3 ms
        // and an inactive one at 8 ms give a maximum of 3 ms.
        if (!perfSlice.isInactive()) {
            maxLatencySoFar = Math.max(maxLatencySoFar, perfSlice.getLatencyTotalMs());
        }
        return maxLatencySoFar;
    }

    private double setMaxUsageSoFar(CommonStat perfSlice, double maxSpaceUsageSoFar) {

        final double usedSnapshotSpace = perfSlice.getSpaceUsedSnapshotsPelvemexGiB() == null ? 0 : perfSlice
                .getSpaceUsedSnapshotsPelvemexGiB();
        // For example, 10 GiB used plus 2 GiB of snapshots totals 12 GiB, which becomes the new
        // maximum if it is larger than the one passed in.
        final double totalSpace = usedSnapshotSpace + perfSlice.getSpaceUsedGiB();

        return Math.max(maxSpaceUsageSoFar, totalSpace);
    }

    /**
     * Returns the sample time of the first point, or null for a null or empty list or a null first
     * element. Callers use null to mean no sample exists.
     */
    private static Date extractTimestamp(ArrayList<? extends PerfStatsNormalizedDataPoint> list) {
        if ((list != null) && (list.size() > 0)) {
            final PerfStatsNormalizedDataPoint tmpDp = list.get(0);
            if (tmpDp != null) {
                return tmpDp.sample_ts;
            }
        }

        return null;
    }

    @Override
    public Page getLatestTrendData(String vmId, String vdiskId, PageFilterSpec params) {
        Page page = new Page(params);
        String pelvemexUuid = vmId;
        // As in getTrendData, the id is translated to the instance UUID before querying. Without a
        // mapping the page is returned with no items.
        vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
        if (vmId == null) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, new Object[]{pelvemexUuid});
        }
        long startFindTime = System.currentTimeMillis();
        if (vmId != null) {
            List<CommonStat> dataPoints = new ArrayList<CommonStat>();
            Stats<CommonStat> slicePack = new Stats<CommonStat>();
            final String metricName = params.getFieldValueFromQueryMap("metric");
            final Util.Metric metric = Util.toMetric(metricName);
            // Real-time points are read only while realstore accepts files. Otherwise the page is
            // returned with no items and no completion time.
            if (com.pelvemex.util.Util.isRealstoreAcceptingFiles()) {
                PerfStatsNormalizedVdDataPoint dp = null;
                try {
                    dp = RealTimeCollector.getRealTimeCollector().vdPerfStatsCurrent(vmId, vdiskId);
                } catch (Exception e) {
                    Log.log(Log.Message.UI_GET_REALTIME_TREND_DATA_FAILED_PERSISTENCE_EXCEPTION,
                            new Object[]{e.toString()});
                    // A collector failure returns the page at once, without items or completion
                    // time.
                    return page;
                }

                CommonStat perfSlice = dp.createVDiskPerfSlice(dp, metric, new Uuid(dp.vdisk_uuid));

                // The single current point goes through the same latency filter as stored points,
                // so it may be dropped and leave an empty series.
                if (metric.equals(Util.Metric.LATENCY)) {
                    dataPoints = (List<CommonStat>) AbnormalLatencyFilter
                            .filterOutAbnormalLatencies(Collections.singletonList(perfSlice));
                } else {
                    dataPoints.add(perfSlice);
                }
            } else {
                Log.log(Log.Message.UI_GET_REALTIME_TREND_DATA_FAILED_FS_DOWN, new Object[0]);
                return page;
            }
            slicePack.setSortedStats(dataPoints);
            // As with stored trend data, the page holds one Stats pack, here with at most one
            // point.
            page.setItems(Collections.singletonList(slicePack));
        }
        page.setCompletedIn(System.currentTimeMillis() - startFindTime);
        return page;
    }

}
