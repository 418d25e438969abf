/*
 * Turns performance stats fetched over the Performance IPC interface into normalized VM and
 * virtual-disk data points. For a full collection, stray-file stats are fetched first. VMs are
 * then queried in batches, and each reply is matched to its VM by position. Every VM's point and
 * each of its disks' points are built and keyed by hypervisor VM uuid and disk key. Provisioned
 * bytes are reconciled last across all disks. The live single-VM and single-disk paths share a
 * short-lived cache of realtime stats keyed by Pelvemex VM id. A hit there saves an IPC round
 * trip.
 */
package com.pelvemex.collector;

import com.pelvemex.db.PerfStatsNormalizedDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVdDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.ipc.generated.Constants;
import com.pelvemex.ipc.generated.Performance;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.ipc.generated.VdPerfStats;
import com.pelvemex.ipc.generated.VmPerfStats;
import com.pelvemex.ipc.generated.VmVdPerfStats;
import com.pelvemex.util.BatchedCollection;
import com.pelvemex.util.TimedMap;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

public class VmPerformanceStatsModule {
    /**
     * Number of Pelvemex ids sent per vmPerfStats call in getAllStats.
     */
    private int batchSize_ = 100;
    private Performance.Iface ipc_;
    private Logger logger_;
    /**
     * Interval argument for the non-realtime requests (the false flag) made by getAllStats and
     * computeStrayStats.
     */
    private long minLongTermIntervalMs_ = 30000L;
    /**
     * Interval argument for the realtime requests (the true flag) made by getVmLiveStatsRpc.
     */
    private long minRealtimeIntervalMs_ = 2000L;
    /**
     * Live stats are cached by VM Pelvemex id and aged by sample_ts, which getVmLiveStatsRpc sets to
     * the fetch time.
     */
    private TimedMap<VmPerfStats> recentVmCurrentPerfStats_ = new TimedMap<VmPerfStats>(new VmPerfStatsConvert(),
            9L);

    /**
     * Tells the TimedMap how to key and date an entry: by Pelvemex VM id and by sample_ts.
     */
    private static class VmPerfStatsConvert implements TimedMap.Convert<VmPerfStats> {
        @Override
        public String key(VmPerfStats val) {
            return val.getVmPelvemexId();
        }

        @Override
        public Date time(VmPerfStats val) {
            return new Date(val.sample_ts);
        }
    }

    VmPerformanceStatsModule(Performance.Iface perf, Logger logger) {
        ipc_ = perf;
        logger_ = logger;
    }

    /**
     * Fills both output maps for the given VMs. Any IPC exception propagates. A reply whose id
     * does not line up with its batch position, or whose disk count differs from the VM's, throws
     * IllegalArgumentException. A VM uuid already present in outVmStats keeps its first point and
     * is only logged.
     */
    public void getAllStats(Date collectionTime, Collection<CollectorVirtualMachine> vms,
            Map<String, PerfStatsNormalizedVmDataPoint> outVmStats,
            Map<String, PerfStatsNormalizedVdDataPoint> outVdStats)
            throws PelvemexThriftException, TException {
        computeStrayStats(collectionTime, outVdStats);
        BatchedCollection<CollectorVirtualMachine> batched = new BatchedCollection<CollectorVirtualMachine>(vms,
                batchSize_);
        List<String> vmIds = new ArrayList<String>();
        List<CollectorVirtualMachine> batch;
        // nextBatch returns null once every VM has been handed out.
        while ((batch = batched.nextBatch()) != null) {
            // The id list is reused across batches, so it is cleared before each one.
            vmIds.clear();
            for (CollectorVirtualMachine vm : batch) {
                vmIds.add(vm.vm().getPelvemexUuid());
            }
            List<VmPerfStats> stats = ipc_.vmPerfStats(vmIds, false, minLongTermIntervalMs_);
            // Replies are assumed to be in request order. The id check below enforces that.
            for (int i = 0; i < stats.size(); ++i) {
                VmPerfStats s = stats.get(i);
                CollectorVirtualMachine vm = batch.get(i);
                if (!s.vmPelvemexId.equals(vm.vm().getPelvemexUuid())) {
                    throw new IllegalArgumentException("Stats vm id doesn't match vm id");
                }

                // Keyed by the hypervisor uuid, not the Pelvemex uuid sent in the request.
                if (!outVmStats.containsKey(vm.vm().uuid())) {
                    makeVmAndVdStats(collectionTime, s, vm, outVmStats, outVdStats);
                } else {
                    logger_.info("Virtual machine key already inserted: " + vm.vm().uuid());
                }
            }
        }
        // Runs only after every batch so that base-disk points from any VM are already in
        // outVdStats.
        computeProvisionedBytes(vms, outVmStats, outVdStats);
    }

    /**
     * Recomputes each VM's provisioned_bytes as the sum over its disks and swap. Synthetic disks
     * are zeroed and left out of the sum. A disk with a base disk takes the base's
     * provisioned_bytes. Example: a child disk reporting 2 GiB on a 10 GiB base becomes 10 GiB,
     * and its VM total gains 10 GiB. Every VM and disk passed in is expected to have an entry in
     * the maps.
     */
    public void computeProvisionedBytes(Collection<CollectorVirtualMachine> vms,
            Map<String, PerfStatsNormalizedVmDataPoint> outVmStats,
            Map<String, PerfStatsNormalizedVdDataPoint> outVdStats) {
        for (CollectorVirtualMachine vm : vms) {
            PerfStatsNormalizedVmDataPoint vmStats = outVmStats.get(vm.vm().uuid());
            vmStats.provisioned_bytes = 0;
            for (CollectorVirtualMachine.Disk d : vm.disksAndSwap()) {
                PerfStatsNormalizedVdDataPoint vdStats = outVdStats.get(d.disk().getKey());
                if (d.disk().synthetic()) {
                    vdStats.provisioned_bytes = 0L;
                } else {
                    // A disk with a base disk takes over the base disk's provisioned size
                    VirtualDisk base = d.disk().baseDisk();
                    if (d.disk().baseDisk() != null) {
                        PerfStatsNormalizedVdDataPoint baseStats = outVdStats.get(base.getKey());
                        vdStats.provisioned_bytes = baseStats.provisioned_bytes;
                    }
                    vmStats.provisioned_bytes += vdStats.provisioned_bytes;
                }
            }
        }
    }

    /**
     * Returns null when the cached or fetched sample covers a longer interval than maxIntervalMs.
     * Falls back to the VMWARE hypervisor type when no VM is found for the uuid. Unlike disk
     * points, provisioned_bytes comes straight from spaceUsedMaxProvisionedBytes with no fallback.
     */
    public PerfStatsNormalizedVmDataPoint getVmLiveStats(Date collectionTime, String vmInstanceId, long maxIntervalMs)
            throws PelvemexThriftException,
            TException {
        VmPerfStats vmstats = getVmLiveStatsRpc(vmInstanceId);
        if (vmstats.total.intervalLengthMs > maxIntervalMs) {
            return null;
        }

        VirtualMachine vm = VirtualMachineUtil.getVirtualMachineByUuid(vmInstanceId);
        HypervisorType hvType = HypervisorType.VMWARE;
        if (vm != null) {
            hvType = vm.getHypervisorType();
        }

        PerfStatsNormalizedVmDataPoint liveVmStatsDp = makeVmStats(collectionTime, vmInstanceId, hvType, vmstats);
        liveVmStatsDp.provisioned_bytes = vmstats.total.spaceUsedMaxProvisionedBytes;
        return liveVmStatsDp;
    }

    /**
     * Linear search of the VM's disks by id. Returns null when the disk is absent or its sample
     * interval exceeds maxIntervalMs. The vCenter side is read from the hypervisor's current disk
     * stats rather than the collected ones.
     */
    public PerfStatsNormalizedVdDataPoint getVdLiveStats(Date collectionTime, String vmInstanceId, String diskId,
            long maxIntervalMs) throws PelvemexThriftException,
            TException {
        VmPerfStats vmstats = getVmLiveStatsRpc(vmInstanceId);
        VdPerfStats stats = null;

        for (VdPerfStats d : vmstats.disks) {
            if (d.diskId.equals(diskId)) {
                stats = d;
                break;
            }
        }
        if (stats == null) {
            return null;
        }

        if (stats.stats.intervalLengthMs > maxIntervalMs) {
            return null;
        }

        VirtualDisk.DiskStats vcStats = VirtualMachineUtil.getStatsForDiskCurrent(HypervisorMultiplexor.getInstance(),
                vmInstanceId, diskId);

        return makeDiskStats(collectionTime, vmInstanceId, stats, vcStats);
    }

    /**
     * Cache-first lookup: on a miss, a one-id realtime request is made. The result is stamped with
     * the local fetch time before insertion, so cache age runs from the fetch. A null reply is
     * returned without being cached. The assert only runs when assertions are enabled.
     */
    private VmPerfStats getVmLiveStatsRpc(String vmInstanceId) throws PelvemexThriftException,
            TException {
        String vmPelvemexUuid = UuidAssociation.getInstance().getPelvemexUuid(vmInstanceId);
        assert StringUtils.isNotBlank(vmPelvemexUuid) : "vm pelvemex uuid is not found for instance uuid:" + vmInstanceId;

        VmPerfStats stats = recentVmCurrentPerfStats_.lookup(vmPelvemexUuid);
        if (stats == null) {
            List<String> vmIds = new ArrayList<String>();
            vmIds.add(vmPelvemexUuid);
            List<VmPerfStats> statlist = ipc_.vmPerfStats(vmIds, true, minRealtimeIntervalMs_);
            stats = statlist.get(0);
            if (stats != null) {
                stats.sample_ts = System.currentTimeMillis();
                recentVmCurrentPerfStats_.insert(stats);
            }
        }
        return stats;
    }

    /**
     * Builds the VM point, stores it, then builds each reported disk's point and stores it under
     * the matching disk's key. Each disk's point is folded into the VM point with addVcenterStats.
     * The VM-level vCenter stats are set inside the disk loop, so they are only applied when at
     * least one disk is reported.
     */
    private void makeVmAndVdStats(Date collectionTime, VmPerfStats in, CollectorVirtualMachine vm,
            Map<String, PerfStatsNormalizedVmDataPoint> outVmStats,
            Map<String, PerfStatsNormalizedVdDataPoint> outVdStats) {
        PerfStatsNormalizedVmDataPoint vmStats = makeVmStats(collectionTime, vm.vm().uuid(),
                vm.vm().getHypervisorType(), in);
        outVmStats.put(vm.vm().uuid(), vmStats);
        if (in.disks.size() != vm.disksAndSwap().size()) {
            throw new IllegalArgumentException("Disk counts don't match");
        }
        for (VdPerfStats s : in.disks) {
            CollectorVirtualMachine.Disk d = vm.disk(s.diskId);

            VirtualDisk.DiskStats vcStats = d.disk().diskPerformance();
            PerfStatsNormalizedVdDataPoint diskStats = makeDiskStats(collectionTime, vm.vm().uuid(), s, vcStats);
            outVdStats.put(d.disk().getKey(), diskStats);

            vmStats.addVcenterStats(diskStats, vm.vm().getHypervisorType());

            VirtualMachine.VmStats vmVcStats = vm.vm().vmPerformance();
            vmStats.setVCenterStats(vmVcStats.cpuUsage, vmVcStats.cpuSwapWait, vmVcStats.cpuReady,
                    vmVcStats.cpuUsageMhz, vmVcStats.memoryUsageMB, vmVcStats.memoryUsagePercent);
        }
        // Recalculated once, after all disk stats have been folded in.
        vmStats.recalculate(vm.vm().getHypervisorType());
    }

    /**
     * provisioned_bytes uses spaceUsedMaxProvisionedBytes when it is positive, and otherwise
     * spaceUsedMaxFileSizeBytes. Example: 0 provisioned with a 4 GiB max file size gives 4 GiB.
     * recalculate runs last, after the vCenter stats are attached.
     */
    private PerfStatsNormalizedVdDataPoint makeDiskStats(Date collectionTime, String vmInstanceId, VdPerfStats stats,
            VirtualDisk.DiskStats vcStats) {
        PerfStatsNormalizedVdDataPoint ret = new PerfStatsNormalizedVdDataPoint();
        convertFsToGenericDp(collectionTime, stats.stats, ret);
        ret.vdisk_uuid = stats.diskId;
        ret.vcenter_uuid = vmInstanceId;
        ret.pinning_written_bytes = stats.stats.spaceUsedPinningWrittenBytes;
        ret.snapshot_only_written_bytes = stats.stats.logicalSpaceUsedSnapshotOnly;
        ret.snapshot_only_written_physical_bytes = stats.stats.physicalSpaceUsedSnapshotOnly;
        ret.live_mapped_bytes = stats.stats.logicalMappedSpaceUsedLive;
        ret.aligned_bytes_written_ps = stats.stats.throughputAlignedWriteBps;
        ret.aligned_bytes_read_ps = stats.stats.throughputAlignedReadBps;
        ret.compressed_space_used_live = stats.stats.compressedSpaceUsedLive;
        ret.compressed_space_used_snapshot_only = stats.stats.compressedSpaceUsedSnapshotOnly;
        if (stats.stats.spaceUsedMaxProvisionedBytes > 0) {
            ret.provisioned_bytes = stats.stats.spaceUsedMaxProvisionedBytes;
        } else {
            ret.provisioned_bytes = stats.stats.spaceUsedMaxFileSizeBytes;
        }
        ret.setVCenterStats(vcStats);
        ret.recalculate();
        return ret;
    }

    /**
     * recalculate runs before numThickProvisionedFiles and the four unshared-space fields are
     * copied, so it sees their default values.
     */
    private PerfStatsNormalizedVmDataPoint makeVmStats(Date collectionTime, String instanceId, HypervisorType hvType,
            VmPerfStats vm) {
        PerfStatsNormalizedVmDataPoint ret = new PerfStatsNormalizedVmDataPoint();
        convertFsToGenericDp(collectionTime, vm.total, ret);
        ret.vcenter_uuid = instanceId;
        ret.pinning_written_bytes = vm.total.spaceUsedPinningWrittenBytes;
        ret.snapshot_only_written_bytes = vm.total.logicalSpaceUsedSnapshotOnly;
        ret.snapshot_only_written_physical_bytes = vm.total.physicalSpaceUsedSnapshotOnly;
        ret.aligned_bytes_written_ps = vm.total.throughputAlignedWriteBps;
        ret.aligned_bytes_read_ps = vm.total.throughputAlignedReadBps;
        ret.live_mapped_bytes = vm.total.logicalMappedSpaceUsedLive;
        ret.compressed_space_used_live = vm.total.compressedSpaceUsedLive;
        ret.compressed_space_used_snapshot_only = vm.total.compressedSpaceUsedSnapshotOnly;
        ret.recalculate(hvType);
        ret.numThickProvisionedFiles = vm.total.numThickProvisionedFiles;
        ret.logical_space_used_live_unshared = vm.total.logicalSpaceUsedLiveUnshared;
        ret.logical_space_used_snapshot_only_unshared = vm.total.logicalSpaceUsedSnapshotOnlyUnshared;
        ret.physical_space_used_live_unshared = vm.total.physicalSpaceUsedLiveUnshared;
        ret.physical_space_used_snapshot_only_unshared = vm.total.physicalSpaceUsedSnapshotOnlyUnshared;
        return ret;
    }

    /**
     * Copies the shared counters into a data point and derives per-op latency and normalized IOPS.
     * Latency is total ns divided by the op count and then by 1000, truncated to int. Example:
     * 5,000,000 ns over 1,000 write ops gives 5,000 ns, which is 5 µs. Zero ops gives 0.
     */
    private void convertFsToGenericDp(Date collectionTime, VmVdPerfStats in, PerfStatsNormalizedDataPoint out) {
        out.sample_ts = collectionTime;
        out.write_bytes_ps = in.throughputWriteBps;
        out.read_bytes_ps = in.throughputReadBps;
        out.cache_read_bytes_ps = in.throughputCacheReadBps;
        out.write_iops = in.operationsWriteIops;
        out.read_iops = in.operationsReadIops;
        out.write_iops_extent = in.operationsExtentWriteIops;
        out.read_iops_extent = in.operationsExtentReadIops;
        out.live_vmware_snapshot_bytes = in.logicalSpaceUsedHypervisorSnapshotLive;
        out.live_vmware_snapshot_physical_bytes = in.physicalSpaceUsedHypervisorSnapshotLive;
        out.write_latency_po_us = 0;
        if (in.operationsWriteOps > 0) {
            out.write_latency_po_us = (int) (in.latencyWriteNs / in.operationsWriteOps / 1000);
        }
        out.read_latency_po_us = 0;
        if (in.operationsReadOps > 0) {
            out.read_latency_po_us = (int) (in.latencyReadNs / in.operationsReadOps / 1000);
        }
        out.live_bytes = in.logicalSpaceUsedLive;
        out.live_physical_bytes = in.physicalSpaceUsedLive;
        out.compression_factor = in.compressionFactor;
        out.clone_dedup_factor = in.cloneDedupFactor;
        out.dedup_factor = in.dedupFactor;
        out.logical_unique_space_used = in.logicalUniqueSpaceUsed;
        out.bytes_in_flash = in.flashBytes;

        out.drpc_read_ops = in.operationsReadOps;
        out.drpc_read_ns = in.latencyReadNs;
        out.drpc_read_wait_ns = in.latencyReadWaitNs;
        out.drpc_read_nfs_ns = in.latencyReadNfsNs;
        out.drealstore_file_read_hdd_ns = in.latencyReadHddNs;

        out.drpc_write_ops = in.operationsWriteOps;
        out.drpc_write_ns = in.latencyWriteNs;
        out.drpc_write_wait_ns = in.latencyWriteWaitNs;
        out.drpc_write_nfs_ns = in.latencyWriteNfsNs;

        out.drpc_read_send_qns = in.latencyReadSendQNs;
        out.drpc_read_max_qns = in.latencyReadMaxQNs;
        out.drpc_read_admit_qns = in.latencyReadAdmitQNs;

        out.drpc_write_send_qns = in.latencyWriteSendQNs;
        out.drpc_write_max_qns = in.latencyWriteMaxQNs;
        out.drpc_write_admit_qns = in.latencyWriteAdmitQNs;

        out.norm_operations_read_ops = in.normOperationsReadOps;
        out.norm_operations_write_ops = in.normOperationsWriteOps;
        // Example: 3,000 normalized read ops over 30,000 ms is 30 s, which gives 100 IOPS. A zero
        // or negative interval leaves the raw op count in the IOPS field.
        double durationSeconds = in.getIntervalLengthMs() / 1000.0;
        out.norm_read_iops = durationSeconds > 0 ? (int) (in.normOperationsReadOps / durationSeconds) : in.normOperationsReadOps;
        out.norm_write_iops = durationSeconds > 0 ? (int) (in.normOperationsWriteOps / durationSeconds) : in.normOperationsWriteOps;

        out.drpc_read_mirror_overhead_ns = in.latencyReadMirrorOverheadNs;
        out.drpc_write_mirror_overhead_ns = in.latencyWriteMirrorOverheadNs;
        out.drpc_write_mirror_rtt_ns = in.latencyWriteMirrorRttNs;

        out.dread_ops_mirrored = in.operationsMirrorReadOps;
        out.dwrite_ops_mirrored = in.operationsMirrorWriteOps;
    }

    /**
     * Stores the stats for files that belong to no VM disk under the fixed key "StrayFileStats",
     * using the default VM and disk ids from Constants. They are counted as 0 provisioned bytes
     * and get no vCenter stats or recalculate.
     */
    private void computeStrayStats(Date collectionTime, Map<String, PerfStatsNormalizedVdDataPoint> outVdStats)
            throws PelvemexThriftException, TException {
        PerfStatsNormalizedVdDataPoint dp = new PerfStatsNormalizedVdDataPoint();
        dp.vcenter_uuid = Constants.DefaultVirtualDisk.vm_id;
        dp.vdisk_uuid = Constants.DefaultVirtualDisk.vdisk_id;
        VmVdPerfStats stats = ipc_.strayFileStats(false, minLongTermIntervalMs_);
        convertFsToGenericDp(collectionTime, stats, dp);
        dp.provisioned_bytes = 0;
        dp.pinning_written_bytes = stats.spaceUsedPinningWrittenBytes;
        dp.snapshot_only_written_bytes = stats.logicalSpaceUsedSnapshotOnly;
        dp.snapshot_only_written_physical_bytes = stats.physicalSpaceUsedSnapshotOnly;
        dp.live_mapped_bytes = stats.logicalMappedSpaceUsedLive;
        dp.aligned_bytes_written_ps = stats.throughputAlignedWriteBps;
        dp.aligned_bytes_read_ps = stats.throughputAlignedReadBps;
        outVdStats.put("StrayFileStats", dp);
    }
}
