/*
 * Keeps a rolling history of hypervisor samples for each VM, each virtual disk and the system as a
 * whole, and serves them back as the latest value or an average. A daemon timer task calls
 * refreshStats, which asks the StatsSource to refresh and then queries VM and disk stats for every
 * VM the manager lists. It also sums the disk figures into system-wide latency and IO size, then
 * passes the new maps to updateCachedValues. That method and the public getters share the
 * aggregator's lock, so a reader never sees a half-applied update. A source must be set through
 * source() before a refresh can succeed.
 */
package com.pelvemex.vm;

import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.util.CircularStatsBuffer;
import com.pelvemex.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Class to periodically refresh stats from a hypervisor, and keep a history
 * for averaging. Stats are refreshed from the stats source on a single timer
 * thread; the cached values can then be read from multiple threads, either as
 * the latest sample or as an average over the stored samples.
 */
public class VmStatsAggregator {
    
    //log definition
    private static final Logger logger = Logger.getLogger("management");
    
    //log ids
    private static final String REFRESH_ERROR = "refresh_vmstats_error";
    private static final String REFRESH_EXCEPTION_LOG_STACKTRACE = "refresh_vmstats_exception_stacktrace";
    
    static {
        // The two error paths of the timer task use separate throttling keys, registered here with
        // ten-minute and one-day intervals.
        LogThrottler.register(REFRESH_ERROR, LogInterval.TEN_MIN);
        LogThrottler.register(REFRESH_EXCEPTION_LOG_STACKTRACE, LogInterval.DAY);
    }
    
    private VirtualMachineManager vmm_;
    private StatsSource source_;
    /**
     * Copied onto every DiskStats the two disk getters return, including the empty fallback
     * object.
     */
    private boolean normalizeHostLatency_;
    private Logger logger_;
    private Timer refreshTimer_;
    private int queryIntervalSec_;
    /**
     * Capacity given to every CircularStatsBuffer created for the system, VM and disk aggregates.
     */
    private int samples_;

    private SystemStatsAggregate systemStats_;
    /**
     * Keyed by VirtualMachineUtil.virtualDiskKey(vmuuid, diskuuid), the same key refreshStats
     * builds, so getter lookups match the entries a refresh stores.
     */
    private Map<String, DiskStatsAggregate> diskStats_;
    /**
     * Keyed by VM uuid and pruned on each refresh to the VMs that refresh reported.
     */
    private Map<String, VmStatsAggregate> vmStats_;

    /**
     * systemStats_ is created in the constructor and never replaced, so this needs no null check.
     */
    public synchronized VirtualMachineManager.SystemStats currentSystemStats() {
        return systemStats_.current();
    }

    public synchronized VirtualMachineManager.SystemStats systemStats() {
        return systemStats_.average();
    }

    /**
     * When no aggregate exists, because the disk was never reported or was dropped by the last
     * refresh, a new empty DiskStats is returned instead of null.
     */
    public synchronized VirtualDisk.DiskStats currentDiskStats(String vmuuid, String diskuuid) {
        String key = VirtualMachineUtil.virtualDiskKey(vmuuid, diskuuid);
        DiskStatsAggregate agg = diskStats_.get(key);
        VirtualDisk.DiskStats stats;
        if (agg != null) {
            stats = agg.current();
        } else {
            stats = new VirtualDisk.DiskStats();
        }
        stats.normalizeHostLatency = normalizeHostLatency_;
        return stats;
    }

    public synchronized VirtualDisk.DiskStats diskStats(String vmuuid, String diskuuid) {
        String key = VirtualMachineUtil.virtualDiskKey(vmuuid, diskuuid);
        DiskStatsAggregate agg = diskStats_.get(key);
        VirtualDisk.DiskStats stats;
        if (agg != null) {
            stats = agg.average();
        } else {
            stats = new VirtualDisk.DiskStats();
        }
        stats.normalizeHostLatency = normalizeHostLatency_;
        return stats;
    }

    /**
     * Falls back to a new empty VmStats when the VM has no aggregate, as the disk getters do.
     */
    public synchronized VirtualMachine.VmStats currentVmStats(String uuid) {
        VmStatsAggregate agg = vmStats_.get(uuid);
        if (agg != null) {
            return agg.current();
        }
        return new VirtualMachine.VmStats();
    }

    public synchronized VirtualMachine.VmStats getAverageStats(String uuid) {
        VmStatsAggregate agg = vmStats_.get(uuid);
        if (agg != null) {
            return agg.average();
        }
        return new VirtualMachine.VmStats();
    }

    // Allows actual data source to query all VM and Disk stats on demand, and
    // individual stats as needed. Calling all methods on this interface
    // should be synchronized by the caller.
    public static interface StatsSource {
        /**
         * Called once per refresh cycle, before the per-VM and per-disk getters below.
         */
        public void refreshAllStats() throws VirtualMachineManager.RefreshError;
        public VirtualMachine.VmStats getVmStats(String uuid)
                throws VirtualMachineManager.RefreshError;
        public VirtualDisk.DiskStats getDiskStats(String vmuuid, String diskuuid)
                throws VirtualMachineManager.RefreshError;
    }


    // Stats are refreshed on a timer thread every queryIntervalSec seconds,
    // starting right after construction. samples specifies how many samples
    // of a single stat are kept for averaging.
    public VmStatsAggregator(VirtualMachineManager vmm,
            int queryIntervalSec,
            int samples,
            boolean normalizeHostLatency,
            Logger logger) {
        vmm_ = vmm;
        queryIntervalSec_ = queryIntervalSec;
        samples_ = samples;
        normalizeHostLatency_ = normalizeHostLatency;
        logger_ = logger;
        // Aggregates and maps are built before start(), because the timer task reads them.
        systemStats_ = new SystemStatsAggregate(samples_);
        vmStats_ = new HashMap<>();
        diskStats_ = new HashMap<>();
        start();
    }

    // Sets the stats source that is used to actually query stats. Refreshing
    // fails until a source has been set.
    public void source(StatsSource source) {
        source_ = source;

    }

    // Schedules the periodic refresh on a daemon timer thread.
    private void start() {
        // The second argument makes the timer thread a daemon, so it does not keep the JVM alive.
        refreshTimer_ = new Timer("VmStatsAggregator for " + vmm_.managerName(), true);
        // Seconds are converted to milliseconds and used as both initial delay and period, so with
        // 20 the first run comes 20000 ms after construction and then every 20000 ms.
        // Timer.schedule rejects a period of zero or less, so queryIntervalSec must be positive.
        refreshTimer_.schedule(
                new RefreshTimerTask(), queryIntervalSec_ * 1000, queryIntervalSec_ * 1000);
    }

    public void stop() {
        // A cancelled Timer cannot schedule again, and nothing here recreates it, so refreshing
        // stays stopped for this instance.
        refreshTimer_.cancel();
    }

    private class RefreshTimerTask extends TimerTask {

        @Override
        public void run() {
            // Every exception is caught here because an exception escaping a TimerTask kills the
            // Timer thread and cancels all later runs.
            try {
                refreshStats();
            } catch (VirtualMachineManager.RefreshError e) {
                LogThrottler.logError(logger_, REFRESH_ERROR, "Get stats from hyperviosr failed: " + e.getMessage() + " " + Log.backtrace(e));
            } catch (Exception e) {
                LogThrottler.logError(logger_, REFRESH_EXCEPTION_LOG_STACKTRACE, "Get stats from hyperviosr failed: " + e.getMessage() + " " + Log.backtrace(e));
            }
        }
    }

    public void refreshStats() throws VirtualMachineManager.RefreshError {
        // Throwing before any work leaves the cached aggregates exactly as they were.
        if (source_ == null) {
            throw new VirtualMachineManager.ProcessingError(
                    "Connection not set", new NullPointerException());
        }
        // A failed bulk refresh is only logged at debug level; the per-VM queries below still run
        // against whatever data the source holds.
        try {
            source_.refreshAllStats();
        } catch (Exception e) {
            logger.debug("Refresh all stats for manager - " + vmm_.displayName()  + "failed! " + Log.backtrace(e));
        }
        Map<String, VirtualDisk.DiskStats> diskStats = new HashMap<>();
        Map<String, VirtualMachine.VmStats> vmStats = new HashMap<>();
        VirtualMachineManager.SystemStats systemStats = new VirtualMachineManager.SystemStats();
        // Running totals over every disk of every VM queried successfully in this cycle, used only
        // to derive the system figures.
        VirtualDisk.DiskStats cstats = new VirtualDisk.DiskStats();
        Collection<VirtualMachine> vms = vmm_.allVirtualMachines();
        for (VirtualMachine vm : vms) {
            // VM stats are stored before the disk loop, so a disk query failure keeps the VM entry
            // and any disks already stored but skips that VM's remaining disks.
            try {
                VirtualMachine.VmStats vmstat = source_.getVmStats(vm.uuid());
                vmStats.put(vm.uuid(), vmstat);

                for (VirtualDisk d : vm.disks()) {
                    VirtualDisk.DiskStats dstat = source_.getDiskStats(vm.uuid(), d.uuid());
                    String key = VirtualMachineUtil.virtualDiskKey(vm.uuid(), d.uuid());
                    diskStats.put(key, dstat);
                    cstats.readKBps += dstat.readKBps;
                    cstats.readLatency += dstat.readLatency;
                    cstats.readOps += dstat.readOps;
                    cstats.writeKBps += dstat.writeKBps;
                    cstats.writeLatency += dstat.writeLatency;
                    cstats.writeOps += dstat.writeOps;
                }
            } catch (Exception e) {
                // Skip VMs whose stats can't be queried
            }
        }

        systemStats.averageLatency = 0;
        systemStats.averageIoSize = 0;

        // Guards the division when no disk reported any operations; both figures then stay 0.
        // Example: latencies 30 + 50 over ops 4 + 6 = 10 give averageLatency 8, and KBps 60 + 20 =
        // 80, times 1024 = 81920, over 10 give averageIoSize 8192.
        if (cstats.readOps + cstats.writeOps > 0) {
            systemStats.averageLatency = (cstats.readLatency + cstats.writeLatency)
                    / (cstats.readOps + cstats.writeOps);
            systemStats.averageIoSize = (cstats.readKBps + cstats.writeKBps) * 1024
                    / (cstats.readOps + cstats.writeOps);
        }

        // All source queries run without the lock, which is taken only for this merge, so readers
        // are not blocked while the source is queried.
        updateCachedValues(systemStats, vmStats, diskStats);
    }

    
    private synchronized void updateCachedValues(VirtualMachineManager.SystemStats newSystemStats,
            Map<String, VirtualMachine.VmStats> newVmStats,
            Map<String, VirtualDisk.DiskStats> newDiskStats) {

        // A system sample is added on every refresh that gets this far, including the zeros from a
        // cycle with no disk operations.
        systemStats_.addSample(newSystemStats);

        // A VM seen for the first time gets a new aggregate whose history starts with this sample.
        for (String uuid : newVmStats.keySet()) {
            VmStatsAggregate agg = null;
            if (!vmStats_.containsKey(uuid)) {
                agg = new VmStatsAggregate(samples_);
                vmStats_.put(uuid, agg);
            } else {
                agg = vmStats_.get(uuid);
            }
            agg.addSample(newVmStats.get(uuid));
        }

        // Removes VMs missing from this refresh, so a VM whose query failed once loses its history
        // and restarts from one sample.
        Iterator<Map.Entry<String, VmStatsAggregate>> vmStatsItr = vmStats_.entrySet().iterator();
        while (vmStatsItr.hasNext()) {
            Map.Entry<String, VmStatsAggregate> vmStatsEntry = vmStatsItr.next();
            if (newVmStats.get(vmStatsEntry.getKey()) == null) {
                vmStatsItr.remove();
            }
        }

        for (String uuid : newDiskStats.keySet()) {
            DiskStatsAggregate agg = null;
            if (!diskStats_.containsKey(uuid)) {
                agg = new DiskStatsAggregate(samples_);
                diskStats_.put(uuid, agg);
            } else {
                agg = diskStats_.get(uuid);
            }
            agg.addSample(newDiskStats.get(uuid));
        }

        Iterator<Map.Entry<String, DiskStatsAggregate>> diskStatsItr = diskStats_.entrySet().iterator();
        while (diskStatsItr.hasNext()) {
            Map.Entry<String, DiskStatsAggregate> diskStatsEntry = diskStatsItr.next();
            // Disks absent from this refresh are removed. A disk whose source returned null is
            // removed here too, even though addSample skipped it.
            if (newDiskStats.get(diskStatsEntry.getKey()) == null) {
                diskStatsItr.remove();
            }
        }
    }

    /**
     * One buffer per system field, fed once per refresh through updateCachedValues.
     */
    private class SystemStatsAggregate {
        private CircularStatsBuffer averageLatency_;
        private CircularStatsBuffer averageIoSize_;

        SystemStatsAggregate(int samples) {
            averageLatency_ = new CircularStatsBuffer(samples);
            averageIoSize_ = new CircularStatsBuffer(samples);
        }

        public void addSample(VirtualMachineManager.SystemStats stats) {
            averageLatency_.add(stats.averageLatency);
            averageIoSize_.add(stats.averageIoSize);
        }

        public VirtualMachineManager.SystemStats current() {
            VirtualMachineManager.SystemStats ret = new VirtualMachineManager.SystemStats();
            ret.averageLatency = averageLatency_.getLatestValue();
            ret.averageIoSize = averageIoSize_.getLatestValue();
            return ret;
        }

        public VirtualMachineManager.SystemStats average() {
            VirtualMachineManager.SystemStats ret = new VirtualMachineManager.SystemStats();
            ret.averageLatency = averageLatency_.calculateAverage();
            ret.averageIoSize = averageIoSize_.calculateAverage();
            return ret;
        }

    }

    private class VmStatsAggregate {
        private CircularStatsBuffer cpuReady;
        private CircularStatsBuffer cpuSwapWait;
        private CircularStatsBuffer cpuUsage;
        private CircularStatsBuffer cpuUsageMHz;
        private CircularStatsBuffer memoryUsagePct;
        private CircularStatsBuffer memoryUsageMiB;

        public VmStatsAggregate(int samples) {
            cpuReady = new CircularStatsBuffer(samples);
            cpuSwapWait = new CircularStatsBuffer(samples);
            cpuUsage = new CircularStatsBuffer(samples);
            cpuUsageMHz = new CircularStatsBuffer(samples);
            memoryUsagePct = new CircularStatsBuffer(samples);
            memoryUsageMiB = new CircularStatsBuffer(samples);
        }

        public void addSample(VirtualMachine.VmStats stats) {
            cpuReady.add(stats.cpuReady);
            cpuSwapWait.add(stats.cpuSwapWait);
            cpuUsage.add(stats.cpuUsage);
            cpuUsageMHz.add(stats.cpuUsageMhz);
            memoryUsagePct.add(stats.memoryUsagePercent);
            // memoryUsageMB is cast to long before it enters the buffer.
            memoryUsageMiB.add((long) stats.memoryUsageMB);
        }

        public VirtualMachine.VmStats current() {
            VirtualMachine.VmStats ret = new VirtualMachine.VmStats();
            ret.cpuReady = cpuReady.getLatestValue();
            ret.cpuSwapWait = cpuSwapWait.getLatestValue();
            ret.cpuUsage = cpuUsage.getLatestValue();
            ret.cpuUsageMhz = cpuUsageMHz.getLatestValue();
            // memoryUsagePercent is an int field, so the buffer's value is narrowed with a cast,
            // here and in average().
            ret.memoryUsagePercent = (int) memoryUsagePct.getLatestValue();
            ret.memoryUsageMB = memoryUsageMiB.getLatestValue();
            return ret;
        }

        public VirtualMachine.VmStats average() {
            VirtualMachine.VmStats ret = new VirtualMachine.VmStats();
            ret.cpuReady = cpuReady.calculateAverage();
            ret.cpuSwapWait = cpuSwapWait.calculateAverage();
            ret.cpuUsage = cpuUsage.calculateAverage();
            ret.cpuUsageMhz = cpuUsageMHz.calculateAverage();
            ret.memoryUsagePercent = (int) memoryUsagePct.calculateAverage();
            ret.memoryUsageMB = memoryUsageMiB.calculateAverage();
            return ret;
        }
    }

    /**
     * Tracks the same six fields that refreshStats sums into its totals, one buffer each.
     */
    private class DiskStatsAggregate {
        private CircularStatsBuffer readKBps_;
        private CircularStatsBuffer readLatency_;
        private CircularStatsBuffer readOps_;
        private CircularStatsBuffer writeKBps_;
        private CircularStatsBuffer writeLatency_;
        private CircularStatsBuffer writeOps_;

        public DiskStatsAggregate(int samples) {
            readKBps_ = new CircularStatsBuffer(samples);
            readLatency_ = new CircularStatsBuffer(samples);
            readOps_ = new CircularStatsBuffer(samples);
            writeKBps_ = new CircularStatsBuffer(samples);
            writeLatency_ = new CircularStatsBuffer(samples);
            writeOps_ = new CircularStatsBuffer(samples);
        }

        public VirtualDisk.DiskStats current() {
            VirtualDisk.DiskStats ret = new VirtualDisk.DiskStats();
            ret.readKBps = readKBps_.getLatestValue();
            ret.readLatency = readLatency_.getLatestValue();
            ret.readOps = readOps_.getLatestValue();
            ret.writeKBps = writeKBps_.getLatestValue();
            ret.writeLatency = writeLatency_.getLatestValue();
            ret.writeOps = writeOps_.getLatestValue();
            return ret;
        }

        public VirtualDisk.DiskStats average() {
            VirtualDisk.DiskStats ret = new VirtualDisk.DiskStats();
            ret.readKBps = readKBps_.calculateAverage();
            ret.readLatency = readLatency_.calculateAverage();
            ret.readOps = readOps_.calculateAverage();
            ret.writeKBps = writeKBps_.calculateAverage();
            ret.writeLatency = writeLatency_.calculateAverage();
            ret.writeOps = writeOps_.calculateAverage();
            return ret;
        }

        public void addSample(VirtualDisk.DiskStats stats) {

            // A null sample leaves all six buffers unchanged rather than adding values for only
            // some fields.
            if (stats == null) return;
            readKBps_.add(stats.readKBps);
            readLatency_.add(stats.readLatency);
            readOps_.add(stats.readOps);
            writeKBps_.add(stats.writeKBps);
            writeLatency_.add(stats.writeLatency);
            writeOps_.add(stats.writeOps);
        }
    }
}
