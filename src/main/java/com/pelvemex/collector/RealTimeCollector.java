/*
 * Serves current performance points for a VM, one of its virtual disks, or each outgoing
 * replication of a VM, built on demand and cached per key in three TimedMaps. On a cache miss, a
 * point is built from live stats through VmPerformanceStatsModule. The live call is retried once
 * after updating the VM on the filesystem, then the builder falls back to the newest stored row
 * and finally to a bare point holding only identifiers. VM points are enriched with hypervisor
 * CPU, memory and disk stats, and with replication and migration figures read back from raw
 * real-time rows that updateRTReplStats writes from replication service state. VM and disk points
 * are also written to the normalized store, where write failures are only logged, and the three
 * query methods are synchronized on the instance so builds and cache updates run one at a time.
 */
package com.pelvemex.collector;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelvemex.FakeStubs;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PerfStatsNormalizedReplDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVdDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVmRTDataPoint;
import com.pelvemex.db.PerfStatsRawReplDataPoint;
import com.pelvemex.db.PerfStatsRawVmDataPoint;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetPerfStatsRepl;
import com.pelvemex.db.transactions.GetPerfStatsVd;
import com.pelvemex.db.transactions.GetPerfStatsVm;
import com.pelvemex.db.transactions.GetPerfStatsVmRawRealtime;
import com.pelvemex.db.transactions.SetPerfStatsNormalized;
import com.pelvemex.db.transactions.SetPerfStatsRaw;
import com.pelvemex.fs.vm.FilesystemVmUtils;
import com.pelvemex.ipc.client.ReplicationServiceMultiplexor;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.CloudReplBasicStats;
import com.pelvemex.ipc.generated.CloudReplErrorCode;
import com.pelvemex.ipc.generated.CloudReplGetStateInfo;
import com.pelvemex.ipc.generated.Performance;
import com.pelvemex.ipc.generated.ReplBasicStats;
import com.pelvemex.ipc.generated.ReplErrorCode;
import com.pelvemex.ipc.generated.ReplGetStateInfo;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.repl.ReplicationType;
import com.pelvemex.repl.common.CommonReplGetStateInfo;
import com.pelvemex.util.Log;
import com.pelvemex.util.ReplicationUtils;
import com.pelvemex.util.TimedMap;
import com.pelvemex.util.PelvemexResourceUnits;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 *
 * Real-time collector
 * 
 * - exposes current stats for VM, VD or replication
 * 
 */
public class RealTimeCollector {
    /**
     * Freshness limit in milliseconds (9500) for the sample_ts of a raw real-time VM row; a row at
     * least this old is refreshed once before being given up on.
     */
    private final static long NINE_SECONDS_MS = 9500;
    /**
     * 600000 ms; it also sets maxIntervalMs_ and the ten-minute age flag in
     * getNormalizedVmRTDataPoint.
     */
    private final static long TEN_MINUTES_MS = 600000;
    /**
     * Passed as the last argument of every live VM and disk stats call made to vmPerf_.
     */
    private final static long maxIntervalMs_ = TEN_MINUTES_MS; // 10 minutes
    private final static Logger logger = Logger.getLogger("collector");
    
    /**
     * Only the default constructor uses it, handing it to the VmPerformanceStatsModule it creates;
     * the test constructor sets it but keeps the module it is given.
     */
    private Performance.Iface performanceService;
    /**
     * Source of live VM and disk stats; both build methods call it first and fall back to stored
     * rows when it yields no point.
     */
    private VmPerformanceStatsModule vmPerf_;
    /**
     * Per-disk cache keyed through VdConvert by VirtualMachineUtil.virtualDiskKey of VM and disk
     * uuid, so lookups must compose the key the same way.
     */
    private TimedMap<PerfStatsNormalizedVdDataPoint> recentVdQueries_;
    /**
     * Per-VM cache keyed through VmConvert by vcenter_uuid; vmPerfStatsCurrent looks up by the VM
     * uuid it was given.
     */
    private TimedMap<PerfStatsNormalizedVmDataPoint> recentVmQueries_;
    /**
     * Per-replication cache keyed through ReplConvert by the decimal string of replId, matching
     * replId.toString() in replPerfStatsCurrent.
     */
    private TimedMap<PerfStatsNormalizedReplDataPoint> recentReplQueries_;
    /**
     * Lazily created shared instance; the constructors stay public, so further instances with
     * their own caches can still be made.
     */
    private static RealTimeCollector REAL_TIME_COLLECTOR = null;

    /**
     * Synchronized on the class so concurrent first calls create only one shared instance.
     */
    public static synchronized RealTimeCollector getRealTimeCollector() {
        if (REAL_TIME_COLLECTOR == null) {
            REAL_TIME_COLLECTOR = new RealTimeCollector();
        }
        return REAL_TIME_COLLECTOR;
    }

    /**
     * Overridden only to throw, so no instance can be copied through clone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Obtains the performance service from ServiceFactory and wraps it, with the shared collector
     * logger, in a new VmPerformanceStatsModule; each of the three caches gets 9 as its second
     * argument.
     */
    public RealTimeCollector() {
        performanceService = ServiceFactory.getPerformanceService();
        this.vmPerf_ = new VmPerformanceStatsModule(performanceService, logger);
        recentVdQueries_ = new TimedMap<>(new VdConvert(), 9);
        recentVmQueries_ = new TimedMap<>(new VmConvert(), 9);
        recentReplQueries_ = new TimedMap<>(new ReplConvert(), 9);
    }

    /** Constructor for unit test **/
    public RealTimeCollector(VmPerformanceStatsModule vmPerf) {
        // The given module replaces the one the default constructor would build; here the repl
        // cache receives 30 rather than 9 as its second argument.
        this.vmPerf_ = vmPerf;
        performanceService = ServiceFactory.getPerformanceService();
        recentVdQueries_ = new TimedMap<>(new VdConvert(), 9);
        recentVmQueries_ = new TimedMap<>(new VmConvert(), 9);
        recentReplQueries_ = new TimedMap<>(new ReplConvert(), 30);
    }

    /**
     * Supplies cache key and time for a VM point: the key is vcenter_uuid and the time is
     * sample_ts, which the fallback build paths set to the collection time.
     */
    private static class VmConvert implements TimedMap.Convert<PerfStatsNormalizedVmDataPoint> {
        @Override
        public String key(PerfStatsNormalizedVmDataPoint val) {
            return val.vcenter_uuid;
        }

        @Override
        public Date time(PerfStatsNormalizedVmDataPoint val) {
            return val.sample_ts;
        }
    }

    /**
     * Uses the same VirtualMachineUtil.virtualDiskKey composition as the lookup in
     * vdPerfStatsCurrent; changing either side alone would make every lookup miss.
     */
    private static class VdConvert implements TimedMap.Convert<PerfStatsNormalizedVdDataPoint> {
        @Override
        public String key(PerfStatsNormalizedVdDataPoint val) {
            return VirtualMachineUtil.virtualDiskKey(val.vcenter_uuid, val.vdisk_uuid);
        }

        @Override
        public Date time(PerfStatsNormalizedVdDataPoint val) {
            return val.sample_ts;
        }
    }

    /**
     * For replId 42 this yields "42", the same string replId.toString() gives for the lookup in
     * replPerfStatsCurrent.
     */
    private static class ReplConvert implements TimedMap.Convert<PerfStatsNormalizedReplDataPoint> {
        @Override
        public String key(PerfStatsNormalizedReplDataPoint val) {
            return Long.valueOf(val.replId).toString();
        }

        @Override
        public Date time(PerfStatsNormalizedReplDataPoint val) {
            return val.sample_ts;
        }
    }


    /** Real-time vdisk stats; queries the filesystem and falls back to the latest data point in the DB */
    public synchronized PerfStatsNormalizedVdDataPoint vdPerfStatsCurrent(String vmUUID,  String vdUUID) throws PersistenceException {
        PerfStatsNormalizedVdDataPoint aggregateDataPoint = null;
        // A cache hit returns the stored point as is: no live call, TRU computation or database
        // write happens.
        String key = VirtualMachineUtil.virtualDiskKey(vmUUID, vdUUID);
        aggregateDataPoint = recentVdQueries_.lookup(key);
        if (aggregateDataPoint == null) {
            Date collectionTime = new Date();
            // Never null, since the builder falls back to a stored row and then a bare point; a
            // PersistenceException from the stored-row query propagates before anything is cached.
            aggregateDataPoint = buildPerfStatsNormalizedVdDataPoint(vmUUID, vdUUID, collectionTime);
            // stats are now complete, can generate TRU for this datapoint
            PelvemexResourceUnits.getPelvemexResourceUnits().getVdTRU(aggregateDataPoint);
            // Cached before the database write, so a failed write still leaves the point cached
            // and returned.
            recentVdQueries_.insert(aggregateDataPoint);
            // Any write failure is logged with its backtrace and swallowed; the caller still
            // receives the point.
            try {
                new SetPerfStatsNormalized().vdStatsCurrent(aggregateDataPoint);
            } catch (Exception e) {
                Log.log(Log.Message.FAILED_TO_INSERT_CURRENT_VD_STATS_INTO_DB, new Object[]{
                        Log.backtrace(e)});
            }
        }
        return aggregateDataPoint;
    }

    /**
     * Builds a disk point in up to four steps: live stats, one retry after updating the VM on the
     * filesystem, the newest stored row, and a bare point with only VM uuid, disk uuid and time
     * set.
     */
    private PerfStatsNormalizedVdDataPoint buildPerfStatsNormalizedVdDataPoint(String vmUUID,  String vdUUID, Date collectionTime) throws PersistenceException {
        PerfStatsNormalizedVdDataPoint ret = null;
        boolean fsCallFailed = false;
        try {
            // Only an exception triggers the retry below; a null result goes straight to the
            // database fallback.
            ret = vmPerf_.getVdLiveStats(collectionTime, vmUUID, vdUUID, maxIntervalMs_);
        } catch (Exception e) {
            Log.log(Log.Message.STATS_THRIFT_FAILED, 
                    new Object[] { "vdPerfStatsCurrent " + vmUUID + "/" + vdUUID, e.toString() });
            fsCallFailed = true;
        }

        if (fsCallFailed) {
            // update the VM on the filesystem and try once more
            try {
                // updateVmOnFs runs inside the same try, so if it throws, the second live call is
                // skipped and the failure is logged with the second-attempt message.
                FilesystemVmUtils.updateVmOnFs(vmUUID);
                ret = vmPerf_.getVdLiveStats(collectionTime, vmUUID, vdUUID, maxIntervalMs_);
            }
            catch (Exception e) {
                Log.log(Log.Message.STATS_THRIFT_FAILED, 
                        new Object[] { "vdPerfStatsCurrent failed a second time" + vmUUID + "/" + vdUUID, e.toString() });
            }
        }

        if (ret == null) {
            // Null time bounds, descending order and a limit of 1 ask for just the newest stored
            // row for this VM and disk.
            List<PerfStatsNormalizedVdDataPoint> list = new GetPerfStatsVd().vdPerfStats(null, null, DatabaseOperation.Ordering.DESCENDING, 1, vmUUID, vdUUID);
            if (list.size() > 0) {
                ret = list.get(0);
                // The stored row is restamped with the collection time, so the cached and returned
                // point carries the request time, not the row's original sample time.
                ret.sample_ts = collectionTime;
            }
        }
        if (ret == null) {
            // Last resort when neither live stats nor a stored row exist; only identifiers and
            // time are set, other fields keep their defaults.
            ret = new PerfStatsNormalizedVdDataPoint();
            ret.vcenter_uuid = vmUUID;
            ret.vdisk_uuid = vdUUID;
            ret.sample_ts = collectionTime;
        }
        return ret;
    }

    /** Real-time vm stats; queries the filesystem and falls back to the latest data point in the DB */
    public synchronized PerfStatsNormalizedVmDataPoint vmPerfStatsCurrent(String vmUUID) throws PersistenceException {
        PerfStatsNormalizedVmDataPoint aggregateDataPoint = null;
        // The whole body is wrapped so a PersistenceException from building, reading raw real-time
        // rows or refreshing replication stats is logged through LogThrottler.logEveryTenMins and
        // rethrown.
        try {
            aggregateDataPoint = recentVmQueries_.lookup(vmUUID);
            if (aggregateDataPoint == null) {

                Date collectionTime = new Date();
                // Never null; same fallback chain as the disk builder.
                aggregateDataPoint = buildPerfStatsNormalizedVmDataPoint(vmUUID, collectionTime);
                // stats are now complete, can generate TRU for this datapoint
                PelvemexResourceUnits.getPelvemexResourceUnits().getVmTRU(
                        aggregateDataPoint);

                // A VM unknown to the hypervisor layer still gets a point: hypervisor stats come
                // from a default VmStats, and the disk and replication steps below are skipped.
                VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(vmUUID);
                VirtualMachine.VmStats vmStats;
                if (vm != null) {
                    vmStats = vm.currentVmPerformance();
                } else
                    vmStats = new VirtualMachine.VmStats();
                aggregateDataPoint.setVCenterStats(
                        vmStats.cpuUsage, vmStats.cpuSwapWait, vmStats.cpuReady,
                        vmStats.cpuUsageMhz, vmStats.memoryUsageMB, vmStats.memoryUsagePercent);
                if (vm != null) {
                    Collection<VirtualDisk> disks = vm.disks();
                    for (VirtualDisk vd : disks) {
                        // One disk point per hypervisor disk, stamped with the VM point's
                        // sample_ts and folded into the VM point with the hypervisor type; these
                        // disk points are neither cached nor stored on their own.
                        PerfStatsNormalizedVdDataPoint vdData = new PerfStatsNormalizedVdDataPoint();
                        vdData.sample_ts = aggregateDataPoint.sample_ts;
                        vdData.vcenter_uuid = vmUUID;
                        vdData.vdisk_uuid = vd.uuid();
                        VirtualDisk.DiskStats diskStats = vd.currentDiskPerformance();
                        vdData.setVCenterStats(diskStats);
                        aggregateDataPoint.addVcenterStats(vdData,
                                vm.getHypervisorType());
                    }
                }

                if(vm != null) {
                    // May refresh raw replication rows and reread them; null means no fresh enough
                    // row was found even after one refresh, and the replication fields then keep
                    // whatever the build produced.
                    PerfStatsNormalizedVmRTDataPoint latestNormalizedVmPerfData = getNormalizedVmRTDataPoint(vm);
                    if (latestNormalizedVmPerfData != null) {
                        // The raw row must normalize successfully before its fifteen replication
                        // and migration fields replace the point's values; on failure none are
                        // copied.
                        boolean normalizedStatus = latestNormalizedVmPerfData.normalize();
                        if(normalizedStatus) {
                            aggregateDataPoint.src_repl_total_bytes_remaining = latestNormalizedVmPerfData.src_repl_total_bytes_remaining;
                            aggregateDataPoint.src_repl_logical_throughput = latestNormalizedVmPerfData.src_repl_logical_throughput;
                            aggregateDataPoint.src_repl_physical_throughput = latestNormalizedVmPerfData.src_repl_physical_throughput;
                            aggregateDataPoint.dst_repl_total_bytes_remaining = latestNormalizedVmPerfData.dst_repl_total_bytes_remaining;
                            aggregateDataPoint.dst_repl_logical_throughput = latestNormalizedVmPerfData.dst_repl_logical_throughput;
                            aggregateDataPoint.dst_repl_physical_throughput = latestNormalizedVmPerfData.dst_repl_physical_throughput;

                            aggregateDataPoint.src_oneshot_repl_total_bytes_remaining = latestNormalizedVmPerfData.src_oneshot_repl_total_bytes_remaining;
                            aggregateDataPoint.src_oneshot_repl_logical_throughput = latestNormalizedVmPerfData.src_oneshot_repl_logical_throughput;
                            aggregateDataPoint.src_oneshot_repl_physical_throughput = latestNormalizedVmPerfData.src_oneshot_repl_physical_throughput;
                            aggregateDataPoint.dst_oneshot_repl_total_bytes_remaining = latestNormalizedVmPerfData.dst_oneshot_repl_total_bytes_remaining;
                            aggregateDataPoint.dst_oneshot_repl_logical_throughput = latestNormalizedVmPerfData.dst_oneshot_repl_logical_throughput;
                            aggregateDataPoint.dst_oneshot_repl_physical_throughput = latestNormalizedVmPerfData.dst_oneshot_repl_physical_throughput;

                            aggregateDataPoint.src_migration_total_bytes_remaining = latestNormalizedVmPerfData.src_migration_total_bytes_remaining;
                            aggregateDataPoint.src_migration_logical_throughput = latestNormalizedVmPerfData.src_migration_logical_throughput;
                            aggregateDataPoint.src_migration_physical_throughput = latestNormalizedVmPerfData.src_migration_physical_throughput;

                            // Logs the five copied groups, each as remaining bytes, logical and
                            // physical throughput formatted by ReplicationUtils.toString.
                            logger.debug("RealTimeCollector: src, " + ReplicationUtils.toString(
                                    aggregateDataPoint.src_repl_total_bytes_remaining,
                                    aggregateDataPoint.src_repl_logical_throughput,
                                    aggregateDataPoint.src_repl_physical_throughput) + ", dest, " + ReplicationUtils.toString(
                                    aggregateDataPoint.dst_repl_total_bytes_remaining,
                                    aggregateDataPoint.dst_repl_logical_throughput,
                                    aggregateDataPoint.dst_repl_physical_throughput) + ", src oneshot, " + ReplicationUtils.toString(
                                    aggregateDataPoint.src_oneshot_repl_total_bytes_remaining,
                                    aggregateDataPoint.src_oneshot_repl_logical_throughput,
                                    aggregateDataPoint.src_oneshot_repl_physical_throughput) + ", dst oneshot, " + ReplicationUtils.toString(
                                    aggregateDataPoint.dst_oneshot_repl_total_bytes_remaining,
                                    aggregateDataPoint.dst_oneshot_repl_logical_throughput,
                                    aggregateDataPoint.dst_oneshot_repl_physical_throughput) + ", src migration, " + ReplicationUtils.toString(
                                    aggregateDataPoint.src_migration_total_bytes_remaining,
                                    aggregateDataPoint.src_migration_logical_throughput,
                                    aggregateDataPoint.src_migration_physical_throughput));
                        }
                    }
                }
                // Cached before the database write, as in the disk path, so a failed write is only
                // logged.
                recentVmQueries_.insert(aggregateDataPoint);
                try {
                    new SetPerfStatsNormalized().vmStatsCurrent(aggregateDataPoint);
                } catch (Exception e) {
                    Log.log(Log.Message.FAILED_TO_INSERT_CURRENT_VM_STATS_INTO_DB, new Object[]{
                            Log.backtrace(e)});
                }
            }
            return aggregateDataPoint;

        } catch (PersistenceException e) {
            // Because the insert comes after every step that can throw this exception, nothing is
            // cached when building or the replication refresh fails with a persistence error.
            LogThrottler.logEveryTenMins(Log.Message.STATS_DB_FAILED, "vmPerfStatsCurrent VM",
                    e.toString());
            throw e;
        }
    }

    /**
     * Returns one point per outgoing replication of the VM, in the order
     * findOutgoingReplVmConfigurations yields them; no configurations give an empty list. Unlike
     * the VM and disk paths, these points are cached but never written to the normalized store.
     */
    public synchronized List<PerfStatsNormalizedReplDataPoint> replPerfStatsCurrent(String vmInstanceUuid,
                                                                                    String pelvemexUuid,
                                                                                    List<String> filteredReplDestinations)
            throws PersistenceException {
        List<PerfStatsNormalizedReplDataPoint> aggregateDataPoints = Lists.newArrayList();
        try {
            Collection<ReplVmConfiguration> outReplConfigs = this.getReplManager()
                    .findOutgoingReplVmConfigurations(vmInstanceUuid);
            if(CollectionUtils.isNotEmpty(outReplConfigs)) {
                for(ReplVmConfiguration config : outReplConfigs) {
                    Long replId = config.getReplId();
                    // A null or empty filter keeps every replication; otherwise a configuration is
                    // kept only when its link id is in the list.
                    if(CollectionUtils.isNotEmpty(filteredReplDestinations)) {
                        // skip unwanted replications
                        if(!filteredReplDestinations.contains(config.getReplLink())) continue;
                    }
                    ReplLink link = this.getReplManager().findReplLink(config.getReplLink());
                    // With assertions disabled, a missing link skips the configuration instead of
                    // failing.
                    assert (link != null) : "ReplLink should not be null. Id = " + config.getReplLink();
                    if (link == null) continue;
                    Long replDestId = link.getReplDestId();
                    PerfStatsNormalizedReplDataPoint aggregateDataPoint = null;
                    // The cache key is the replication id string, matching ReplConvert; a hit is
                    // reused without rebuilding.
                    aggregateDataPoint = recentReplQueries_.lookup(replId.toString());
                    if (aggregateDataPoint == null) {
                        Date collectionTime = new Date();
                        // Never null per the builder's contract; a PersistenceException from its
                        // stored-row query aborts the whole list.
                        aggregateDataPoint = buildPerfStatsNormalizedReplDataPoint(vmInstanceUuid, pelvemexUuid,
                                replId, replDestId, collectionTime);
                    }
                    logger.debug("RealTimeCollector: src, "
                            + ReplicationUtils.toString(
                                    aggregateDataPoint.src_repl_total_bytes_remaining,
                                    aggregateDataPoint.src_repl_logical_throughput,
                                    aggregateDataPoint.src_repl_physical_throughput));
                    aggregateDataPoints.add(aggregateDataPoint);
                    // Inserted on every pass, hits included; a reused point goes back in with its
                    // original sample_ts, since ReplConvert takes the time from that field.
                    recentReplQueries_.insert(aggregateDataPoint);
                }
            }
            return aggregateDataPoints;
        } catch (PersistenceException e) {
            // Logged through the throttler and rethrown; points gathered for earlier replications
            // are dropped with the exception.
            LogThrottler.logEveryTenMins(Log.Message.STATS_DB_FAILED, "vmPerfStatsCurrent VM",
                    e.toString());
            throw e;
        }
    }

    /**
     * Same fallback chain as the disk builder without the disk uuid: live stats, one retry after
     * updateVmOnFs, the newest stored row restamped with the collection time, then a bare point
     * with only VM uuid and time.
     */
    private PerfStatsNormalizedVmDataPoint buildPerfStatsNormalizedVmDataPoint(String vmUUID, Date collectionTime) throws PersistenceException {
        PerfStatsNormalizedVmDataPoint ret = null;
        boolean fsCallFailed = false;
        try {
            // Only an exception triggers the retry; a null result goes straight to the stored-row
            // query.
            ret = vmPerf_.getVmLiveStats(collectionTime, vmUUID, maxIntervalMs_);            
        } catch (Exception e) {
            Log.log(Log.Message.STATS_THRIFT_FAILED, 
                    new Object[] { "vmPerfStatsCurrent " + vmUUID, e.toString() });
            fsCallFailed = true;
        }

        if (fsCallFailed) {
            // update the VM on the filesystem and try once more
            try {
                FilesystemVmUtils.updateVmOnFs(vmUUID);
                ret = vmPerf_.getVmLiveStats(collectionTime, vmUUID, maxIntervalMs_);
            }
            catch (Exception e) {
                Log.log(Log.Message.STATS_THRIFT_FAILED, 
                        new Object[] { "vmPerfStatsCurrent failed a second time" + vmUUID, e.toString() });
            }
        }

        if (ret == null) {
            // now find last data point
            List<PerfStatsNormalizedVmDataPoint> list = new GetPerfStatsVm().vmPerfStats(null, null, DatabaseOperation.Ordering.DESCENDING, 1, vmUUID);
            if (list.size() > 0) {
                ret = list.get(0);
                ret.sample_ts = collectionTime;
            }
        }
        if (ret == null) {
            ret = new PerfStatsNormalizedVmDataPoint();
            ret.sample_ts = collectionTime;
            ret.vcenter_uuid = vmUUID;
        }
        return ret;
    }

    /**
     * Never returns null. pelvemex_uuid falls back from the argument, to the uuid association, to
     * the VM instance uuid, so it is never blank.
     */
    private PerfStatsNormalizedReplDataPoint buildPerfStatsNormalizedReplDataPoint(String vmInstanceUuid, String pelvemexUuid,
                                                                                   Long replId, Long replDestId,
                                                                                   Date collectionTime)
            throws PersistenceException {
        // Only identifiers, the collection time and isRealtime are set before normalize() decides
        // whether this point is kept.
        PerfStatsNormalizedReplDataPoint ret = new PerfStatsNormalizedReplDataPoint();
        ret.vcenter_uuid = vmInstanceUuid;
        ret.sample_ts = collectionTime;
        ret.replId = replId;
        ret.replDestinationId = replDestId;
        ret.isRealtime = true;
        ret.pelvemex_uuid = pelvemexUuid;
        // Example: a blank argument with no association on record leaves pelvemex_uuid equal to
        // vmInstanceUuid after the second check.
        if (StringUtils.isBlank(ret.pelvemex_uuid)) {
            ret.pelvemex_uuid = UuidAssociation.getInstance().getPelvemexUuid(vmInstanceUuid);
        }
        if (StringUtils.isBlank(ret.pelvemex_uuid)) {
            ret.pelvemex_uuid = vmInstanceUuid;
        }
        // A point that cannot normalize is replaced wholesale by the newest DB row for this VM and
        // replId. replDestinationId, isRealtime and pelvemex_uuid then come from that row. With no
        // row, the unnormalized point is returned.
        boolean normalize = ret.normalize();
        if (!normalize) {
            // now find last data point
            GetPerfStatsRepl getPerfStatsReplQuery = new GetPerfStatsRepl();
            // replId must be non-null because of longValue(); replPerfStatsCurrent passes the id
            // from a replication configuration.
            List<PerfStatsNormalizedReplDataPoint> list = getPerfStatsReplQuery.replPerfStats(null, null, DatabaseOperation.Ordering.DESCENDING, 1, vmInstanceUuid, replId.longValue());
            if (list.size() > 0) {
                ret = list.get(0);
                // Restamped with the collection time, like the VM and disk fallbacks, so the
                // returned point carries the request time.
                ret.sample_ts = collectionTime;
            }
        }
        return ret;
    }

    /**
     * Refreshes raw real-time rows for one VM from replication service state at time ts: one raw
     * repl row per outgoing async or cloud replication, then one raw VM row combining incoming
     * replication, outgoing migrations, incoming cloud restores and the outgoing points.
     * getNormalizedVmRTDataPoint calls it before rereading the newest raw VM row.
     */
    private void updateRTReplStats(Date ts, String vmInstanceUuid, String pelvemexUuid) throws PersistenceException {
        // update all outgoing repls
        Map <Long, Long> asyncOutReplIds = Maps.newHashMap();
        // Both maps go from replication id to destination id and are filled according to isCloud;
        // a repeated id keeps only the last destination seen.
        Map <Long, Long> cloudOutReplIds = Maps.newHashMap();
        Collection<ReplVmConfiguration> configs = this.getReplManager().findOutgoingReplVmConfigurations(vmInstanceUuid);
        if(CollectionUtils.isNotEmpty(configs)) {
            for (ReplVmConfiguration config : configs) {
                 ReplLink link = this.getReplManager().findReplLink(config.getReplLink());
                 assert(link != null) : "ReplLink should not be null. Id = " + config.getReplLink();
                 if(link != null) {
                     if(config.isCloud()) {
                         cloudOutReplIds.put(config.getReplId(), link.getReplDestId());
                     } else {
                         asyncOutReplIds.put(config.getReplId(), link.getReplDestId());
                     }
                 }
            }
        }

        // incoming repl
        Long inReplId = null;
        // At most one incoming replication is considered; none leaves inReplId null, which
        // getReplStats turns into empty stats.
        ReplVmConfiguration config = this.getReplManager().findIncomingReplVmConfiguration(vmInstanceUuid);
        if(config != null) {
            inReplId = config.getReplId();
        }

        // migration stats
        Set<Long> outMigrationIds = Sets.newHashSet();
        // Only migration ids are kept here; their stats are summed later by getMigrationStats.
        Map<String, ReplVmConfiguration> migrationConfigs = ReplManager.getInstance().findOutgoingMigrationVmConfigurationByInstanceUuid(vmInstanceUuid);
        if (MapUtils.isNotEmpty(migrationConfigs)) {
            for (ReplVmConfiguration migrationConfig : migrationConfigs.values()) {
                outMigrationIds.add(migrationConfig.getReplId());
            }
        }

        // cloud restore stats
        Set<Long> inCloudRestoreIds = Sets.newHashSet();
        // Ids of every incoming cloud restore, summed later by getCloudReplStats(Set).
        Collection<ReplVmConfiguration> cloudRestoreConfigs = getReplManager().findAllIncomingCloudRestoreVmConfigurations(vmInstanceUuid);
        if(CollectionUtils.isNotEmpty(cloudRestoreConfigs)) {
            for (ReplVmConfiguration cloudRestoreConfig : cloudRestoreConfigs) {
                inCloudRestoreIds.add(cloudRestoreConfig.getReplId());
            }
        }

        // fake the replication stats when fake replication is enabled
        if(FakeStubs.isFakeReplication()) {
            // Adds a random id mapped to a random destination id, both from Util.genRandomLong, to
            // the async map.
            asyncOutReplIds.put(Util.genRandomLong(new Random(), true, 10), Util.genRandomLong(new Random(), true, 10));
            // inReplId becomes the first key in the HashMap's iteration order, which is the random
            // id only when no real async replication was found.
            inReplId = asyncOutReplIds.keySet().iterator().next();
        }

        // Aggregate repl stats for individual active outgoing replication
        List<PerfStatsRawReplDataPoint> outgoingReplDataPoints = Lists.newArrayList();
        for (Map.Entry<Long, Long> replEntry : asyncOutReplIds.entrySet()) {
            Long outReplId = replEntry.getKey();
            Long outReplDestId = replEntry.getValue();
            // An error or missing stats give an empty ReplBasicStats, so a row is still written
            // for each id.
            ReplBasicStats outReplStats = getReplStats(outReplId);
            PerfStatsRawReplDataPoint replDp = new PerfStatsRawReplDataPoint(ts, vmInstanceUuid,
                    pelvemexUuid, outReplId, outReplDestId, outReplStats);
            // Each raw row is written before the next replication is queried; a
            // PersistenceException stops the loop and leaves earlier rows stored.
            new SetPerfStatsRaw().replStatsRealtime(replDp);
            outgoingReplDataPoints.add(replDp);
        }

        // Aggregate repl stats for individual active outgoing cloud replication
        for (Map.Entry<Long, Long> replEntry : cloudOutReplIds.entrySet()) {
            Long cloudOutReplId = replEntry.getKey();
            Long cloudOutReplDestId = replEntry.getValue();
            // Cloud ids use the CLOUD state query, and the raw row constructor takes
            // CloudReplBasicStats here.
            CloudReplBasicStats cloudOutReplStats = getCloudReplStats(cloudOutReplId);
            PerfStatsRawReplDataPoint replDp = new PerfStatsRawReplDataPoint(ts, vmInstanceUuid,
                    pelvemexUuid, cloudOutReplId, cloudOutReplDestId, cloudOutReplStats);
            new SetPerfStatsRaw().replStatsRealtime(replDp);
            outgoingReplDataPoints.add(replDp);
        }

        // The incoming replication also goes through the ASYNC state query; a null id yields empty
        // stats without a service call.
        ReplBasicStats inReplStats = getReplStats(inReplId);
        ReplBasicStats outMigrationStats = getMigrationStats(outMigrationIds);
        // Passed twice to the VM row constructor, filling the two stats slots between incoming
        // replication and migration.
        ReplBasicStats emptyReplStats = new ReplBasicStats();

        // aggregate cloud restore stats
        CloudReplBasicStats incomingCloudRestoreStats = getCloudReplStats(inCloudRestoreIds);
        PerfStatsRawVmDataPoint dp = new PerfStatsRawVmDataPoint(ts, vmInstanceUuid, null,
                inReplStats, emptyReplStats, emptyReplStats, outMigrationStats, incomingCloudRestoreStats);

        // normalize this dp with the outgoing repl data points
        dp.normalizeReplDataPoints(outgoingReplDataPoints);
        // The outgoing points are folded into the VM row by normalizeReplDataPoints before it is
        // written; getNormalizedVmRTDataPoint then rereads the newest raw VM row.
        new SetPerfStatsRaw().vmStatsRealtime(dp);
    }

    /**
     * Sums stats across all cloud restores. A null or empty set gives all-zero stats. Entries with
     * an error code or without stats are skipped. A PelvemexException is logged, and whatever was
     * summed so far is returned.
     */
    private CloudReplBasicStats getCloudReplStats(Set<Long> replIds) {
        CloudReplBasicStats cloudReplStats = new CloudReplBasicStats();

        if (CollectionUtils.isNotEmpty(replIds)) {
            try {
                // add up stats across all cloud restores
                List<Long> replIdList = new ArrayList<>(replIds);

                List<CloudReplGetStateInfo> cloudReplStates = ReplicationServiceMultiplexor
                        .getInstance()
                        .getCloudReplStates(replIdList);
                // Results are read by position: entry i of cloudReplStates is taken to belong to
                // replIdList.get(i), so the service must answer in request order with one entry
                // per id.
                for (int i = 0; i < replIdList.size(); i++) {
                    CloudReplGetStateInfo cloudReplState = cloudReplStates.get(i);
                    if (CloudReplErrorCode.CloudReplErrNoError.equals(cloudReplState.getErrorCode())) {
                        if (cloudReplState.getStats() != null) {
                            CloudReplBasicStats curStats = cloudReplState.getStats();
                            // Example: two restores with 100 and 50 logical bytes remaining sum to
                            // 150; restores that report an error add nothing.
                            cloudReplStats.compressedDataBytesReplicated += curStats.compressedDataBytesReplicated;
                            cloudReplStats.logicalBytesRemaining += curStats.logicalBytesRemaining;
                            cloudReplStats.logicalBytesReplicated += curStats.logicalBytesReplicated;
                            cloudReplStats.logicalBytesReplicatedPostDedup += curStats.logicalBytesReplicatedPostDedup;
                            cloudReplStats.physicalBytesReplicated += curStats.physicalBytesReplicated;
                        } else {
                            logger.debug("Restore cloud snapshot replication state object is null for replId: "
                                    + replIdList.get(i));
                        }
                    }
                }
            } catch (PelvemexException ex) {
                Log.log(Log.Message.STATS_REQUESTING_STATS_THRIFT_FAILED,
                        new Object[]{com.pelvemex.api.rest.util.Util.getMessage(ex)});
            }
        }

        return cloudReplStats;
    }

    /**
     * A null replId, an error code or missing stats all give an empty ReplBasicStats. A
     * PelvemexException is logged, not thrown.
     */
    private ReplBasicStats getReplStats(Long replId) {
        // Starts empty so every failure path returns a usable object instead of null.
        ReplBasicStats replStats = new ReplBasicStats();
        if(replId != null) {
            try {
                CommonReplGetStateInfo commonReplState = this.getReplManager().getReplState(replId, ReplicationType.ASYNC, false);
                if(commonReplState.getErrorCode().isNoError()) {
                    if (commonReplState.getReplBasicStats() != null) {
                        replStats = commonReplState.getReplBasicStats();
                    } else {
                        logger.debug("Outgoing replication state object is null for VM: " + replId);
                    }
                }
            } catch (PelvemexException ex) {
                Log.log(Log.Message.STATS_REQUESTING_STATS_THRIFT_FAILED, new Object[]{ex.toString()});
            }
        }
        return replStats;
    }

    /**
     * Cloud counterpart of getReplStats, used for each outgoing cloud replication: it uses the
     * CLOUD state query, and a null id, an error code, missing stats or a logged PelvemexException
     * all give an empty CloudReplBasicStats.
     */
    private CloudReplBasicStats getCloudReplStats(Long replId) {
        CloudReplBasicStats replStats = new CloudReplBasicStats();
        if(replId != null) {
            try {
                CommonReplGetStateInfo commonReplState = this.getReplManager().getReplState(replId, ReplicationType.CLOUD, false);
                if(commonReplState.getErrorCode().isNoError()) {
                    if (commonReplState.getCloudReplBasicStats() != null) {
                        replStats = commonReplState.getCloudReplBasicStats();
                    } else {
                        logger.debug("Outgoing cloud replication state object is null for VM: " + replId);
                    }
                }
            } catch (PelvemexException ex) {
                Log.log(Log.Message.STATS_REQUESTING_STATS_THRIFT_FAILED,
                        new Object[]{com.pelvemex.api.rest.util.Util.getMessage(ex)});
            }
        }
        return replStats;
    }

    /**
     * Sums ASYNC stats over all outgoing migrations; a null or empty set returns empty stats
     * without a service call. Example: two migrations with 10 and 30 physical bytes replicated
     * give 40.
     */
    private ReplBasicStats getMigrationStats(Set<Long> replIds) {
        ReplBasicStats replStats = new ReplBasicStats();
        if (CollectionUtils.isNotEmpty(replIds)) {
            try {
                // add up stats across all migrations
                List<Long> replIdList = new ArrayList<>(replIds);
                List<CommonReplGetStateInfo> replStates = this.getReplManager().getReplStates(replIdList, ReplicationType.ASYNC);
                // States are read by position, so replStates.get(i) must belong to
                // replIdList.get(i).
                for (int i = 0; i < replIdList.size(); i++) {
                    CommonReplGetStateInfo commonReplState = replStates.get(i);
                    // convert the common state info into the thrift generated datatype
                    ReplGetStateInfo replState = new ReplGetStateInfo(ReplErrorCode.findByValue(commonReplState.getErrorCode().getValue()),
                            commonReplState.getReplBasicStats(),
                            commonReplState.getReplStatusInfo());
                    if (ReplErrorCode.ReplErrNoError.equals(replState.getErrorCode())) {
                        if (replState.getStats() != null) {
                            ReplBasicStats oneStats = replState.getStats();
                            replStats.compressedDataBytesReplicated += oneStats.compressedDataBytesReplicated;
                            replStats.logicalBytesRemaining += oneStats.logicalBytesRemaining;
                            replStats.logicalBytesReplicated += oneStats.logicalBytesReplicated;
                            replStats.logicalBytesReplicatedPostDedup += oneStats.logicalBytesReplicatedPostDedup;
                            replStats.physicalBytesReplicated += oneStats.physicalBytesReplicated;
                        } else {
                            logger.debug("Outgoing replication state object is null for replId: " + replIdList.get(i));
                        }
                    }
                }
            } catch (PelvemexException ex) {
                // Logged, not thrown; the stats summed before the exception are returned.
                Log.log(Log.Message.STATS_REQUESTING_STATS_THRIFT_FAILED, new Object[]{ex.toString()});
            }
        }

        return replStats;
    }

   /**
    * Reads the newest raw real-time VM row and returns it only when it has both start and end raw
    * data and its sample_ts is under 9500 ms old. Otherwise it refreshes the raw replication rows
    * once, reads again and returns null if the test still fails. Example: a row stamped 3 s ago is
    * returned at once; one stamped 20 s ago triggers updateRTReplStats, and a reread row still 20
    * s old gives null. The instance lock is reentrant, so calling this from vmPerfStatsCurrent
    * does not block.
    */
   private synchronized PerfStatsNormalizedVmRTDataPoint getNormalizedVmRTDataPoint(VirtualMachine vm) throws PersistenceException {

        int retry = 0;
        while(true) {
            PerfStatsNormalizedVmRTDataPoint dp = new GetPerfStatsVmRawRealtime().latest(vm.uuid());
            Date now = Calendar.getInstance().getTime();
            // The VM's uuid is written into the row's vcenter_uuid before the checks run.
            dp.vcenter_uuid = vm.uuid();
            boolean endTs9SecondsFresh = false;
            boolean endTs10MinutesFresh = false;
            if(dp.endRawData != null) {
                // Age is measured from the row's sample_ts; the checks only require endRawData to
                // be non-null, not any field inside it.
                Date endTs = dp.sample_ts;
                endTs9SecondsFresh = (now.getTime() - endTs.getTime()) < NINE_SECONDS_MS;
                endTs10MinutesFresh = (now.getTime() - endTs.getTime()) < TEN_MINUTES_MS;
            }
            if(dp.endRawData != null && dp.startRawData != null && endTs9SecondsFresh) {
                return dp;
            }

            // On the second pass nothing is refreshed, so each call makes at most two reads and
            // one refresh.
            if(retry > 0) return null; // only retry once
            // refresh the repl stats and try again
            if(dp.endRawData != null && endTs10MinutesFresh) {
                // A PersistenceException from the refresh propagates out of this method to
                // vmPerfStatsCurrent.
                updateRTReplStats(now, vm.uuid(), vm.getPelvemexUuid());
            }
            else {
                updateRTReplStats(now, vm.uuid(), vm.getPelvemexUuid());
            }
            retry++;
        }
    }

    /**
     * Indirection that lets tests substitute the replication manager; the default returns the
     * process-wide ReplManager instance.
     */
    @VisibleForTesting
    ReplManager getReplManager() {
        return ReplManager.getInstance();
    }

    /**
     * Exposes every cached replication point to tests through TimedMap.lookupAll.
     */
    @VisibleForTesting
    List<PerfStatsNormalizedReplDataPoint> getCachedNormalizedReplDataPoints() {
        return recentReplQueries_.lookupAll();
    }
}
